/*
 * Builds masking rules from ConfPIIMask and applies them to log sink packs and SQL bind
 * parameters. update rebuilds each rule set only when its configured id list string changes. It
 * builds the new collection fully before assigning it to the static field, so lookups see either
 * the old or the new set, never a partial one. Log sink rules are grouped by category and applied
 * in configuration order. A SQL parameter is swapped whole for the configured replacement when any
 * pattern matches it, and the outcome is cached per statement and value.
 */
package valvadex.agent.pii;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPIIMask;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.HashUtil;
import valvadex.util.IntLinkedSet;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class PiiMask {
	static StringKeyLinkedMap<List<PiiItem>> table = new StringKeyLinkedMap<List<PiiItem>>();

	static List<Pattern> sqlMask = new ArrayList<Pattern>();

	static String confLogSink = "";

	public static void update() {
		updateLogSink();
		updateSql();
	}

	private static void updateLogSink() {
		String val = StringUtil.trimToEmpty(ConfPIIMask.pii_mask_logsink_items);
		if (val.equals(confLogSink)) {
			return;
		}
		confLogSink = val;
		// Overriding create supplies an empty list, so intern can hand back a list for a category
		// seen for the first time.
		StringKeyLinkedMap<List<PiiItem>> tmp = new StringKeyLinkedMap<List<PiiItem>>() {
			@Override
			protected List<PiiItem> create(String key) {
				return new ArrayList<PiiItem>();
			}
		};

		String[] ids = StringUtil.tokenizer(val, ",");
		for (String id : ids) {
			String category = ConfPIIMask.getLogSinkProperty(id, "category");
			String pattern = ConfPIIMask.getLogSinkProperty(id, "pattern");
			String field = ConfPIIMask.getLogSinkProperty(id, "field");
			String replace = ConfPIIMask.getLogSinkProperty(id, "replace");
			// Category and pattern are required; an empty field is allowed and makes the item mask
			// the content.
			if (StringUtil.isEmpty(category) || StringUtil.isEmpty(pattern)) {
				Logger.println("logsink pii config for [" + id + "] is empty or invalid");
				continue;
			}
			// Items without their own mask fall back to the shared logsink replacement.
			if (StringUtil.isEmpty(replace)) {
				replace = ConfPIIMask.pii_mask_logsink_replace;
			}
			tmp.intern(category).add(new PiiItem(field, pattern, replace));
		}
		table = tmp;
	}

	static String confSql = "";

	public static void updateSql() {
		String val = StringUtil.trimToEmpty(ConfPIIMask.pii_mask_sql_items);
		if (val.equals(confSql)) {
			return;
		}
		confSql = val;
		List<Pattern> tmp = new ArrayList<Pattern>();
		String[] ids = StringUtil.tokenizer(val, ",");
		for (String id : ids) {
			String pattern = ConfPIIMask.getSqlProperty(id, "pattern");
			if (StringUtil.isEmpty(pattern)) {
				Logger.println("sql pii config for [" + id + "] is empty or invalid");
				continue;
			}
			tmp.add(Pattern.compile(pattern));
		}
		sqlMask = tmp;
	}

	public static void parseLogSink(LogSinkPack p) {
		// Packs whose category has no rules are left untouched.
		List<PiiItem> list = table.get(p.category);
		if (list == null) {
			return;
		}
		for (PiiItem pm : list) {
			pm.mask(p);
		}
	}

	/**
	 * Four bounded caches of at most 5000 keys each; P1 and P2 parameters keep separate match and
	 * no-match sets.
	 */
	private static IntLinkedSet sql_p1_has = new IntLinkedSet().setMax(5000);
	private static IntLinkedSet sql_p1_not = new IntLinkedSet().setMax(5000);
	private static IntLinkedSet sql_p2_has = new IntLinkedSet().setMax(5000);
	private static IntLinkedSet sql_p2_not = new IntLinkedSet().setMax(5000);

	public static String parseSqlP1(int sqlHash, String param) {
		// With no patterns or an empty value, the parameter is returned as is and the caches are
		// not touched.
		if (sqlMask.size() == 0 || StringUtil.isEmpty(param)) {
			return param;
		}
		return exec(sqlHash, param, sql_p1_has, sql_p1_not);

	}

	public static String parseSqlP2(int sqlHash, String param) {
		if (sqlMask.size() == 0 || StringUtil.isEmpty(param)) {
			return param;
		}
		return exec(sqlHash, param, sql_p2_has, sql_p2_not);
	}

	// Match results are cached per SQL hash and parameter value, so each value of a statement is checked against the patterns only once
	private static String exec(int sqlHash, String param, IntLinkedSet sql_has, IntLinkedSet sql_not) {
		// The key mixes the statement hash with the value hash, so the same value under a
		// different statement is checked again.
		int key = sqlHash * 31 + HashUtil.hash(param);
		if (sql_not.contains(key)) {
			return param;
		}

		if (sql_has.contains(key)) {
			return ConfPIIMask.pii_mask_sql_replace;
		}

		// A parameter is masked only if a pattern matches its whole text, and then the whole value
		// is replaced, not just a part.
		for (Pattern m : sqlMask) {
			if (m.matcher(param).matches()) {
				sql_has.put(key);
				return ConfPIIMask.pii_mask_sql_replace;
			}
		}
		// Misses are cached too, so a repeated harmless value skips the pattern loop on later
		// calls.
		sql_not.put(key);
		return param;

	}

}
