/*
 * Holds one masking rule: the target field, the compiled pattern and the mask with its alignment
 * mode. The constructor reads the mode from the mask: a trailing '$' means right-aligned and a
 * leading '^' means left-aligned, with the marker stripped. Because '$' is checked first, "^ab$"
 * gives mode '$' and mask "^ab". mask applies the rule to a log pack's content or to one named
 * field.
 */
package valvadex.agent.pii;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.lang.pack.LogSinkPack;
import valvadex.util.StringUtil;

public class PiiItem {
	private boolean isContent;
	public String field;
	public String expr;
	public Pattern pattern;
	public String replace;
	public char rp_mode;

	public PiiItem(String field, String pattern, String replace) {
		this.field = field;
		// An empty field name or "content" targets the pack content rather than a named field.
		this.isContent = StringUtil.isEmpty(field) || "content".equals(field);
		this.expr = pattern;
		this.pattern = Pattern.compile(pattern);
		this.replace = replace;
		if (replace.length() < 1) {
			this.replace = replace;
			rp_mode = 0;
		} else if (replace.charAt(replace.length() - 1) == '$') {
			this.replace = replace.substring(0, replace.length() - 1);
			rp_mode = '$';
		} else if (replace.charAt(0) == '^') {
			this.replace = replace.substring(1, replace.length());
			rp_mode = '^';
		} else {
			this.replace = replace;
			rp_mode = 0;
		}
	}

	public void mask(LogSinkPack p) {
		if (isContent) {
			if (StringUtil.isEmpty(p.content)) {
				return;
			}
			Matcher matcher = pattern.matcher(p.content);
			p.content = MatchUtil.replace(matcher, p.content, replace, rp_mode);
		} else {
			String text = p.fields.getText(field);
			if (StringUtil.isEmpty(text)) {
				return;
			}
			Matcher matcher = pattern.matcher(text);
			String newText = MatchUtil.replace(matcher, text, replace, rp_mode);
			// Reference comparison is enough because MatchUtil.replace returns the same String
			// when nothing matched, so the field is rewritten only after an actual replacement.
			if (newText != text) {
				p.fields.put(field, newText);
			}
		}
	}

	/**
	 * Uses matches(), so the whole string must fit the pattern, unlike mask, which replaces every
	 * occurrence found inside the text.
	 */
	public boolean hasMatch(String s) {
		return pattern.matcher(s).matches();
	}

}
