/*
 * Checks PiiMask against the test config's masking rules: log-sink text is masked by the rule of
 * its category, and SQL parameters are replaced when their index and value match a rule.
 */
package valvadex.agent.pii;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
import valvadex.lang.pack.LogSinkPack;

class PiiMaskTest {
	static {
		// Loads the configuration before PiiMask is first used.
		Configure.getInstance();
	}

	private static LogSinkPack mask(String category, String content) {
		LogSinkPack p = new LogSinkPack();
		p.category = category;
		p.content = content;
		// Every pack gets the same phone field, so the user case can show fields masked while the
		// content stays.
		p.fields.put("phone", "call 555-1234");
		PiiMask.parseLogSink(p);
		return p;
	}

	@Test
	void logSinkItemsMaskTheirCategory() {
		// Only pay masks the card number; the other category returns the same text unchanged.
		assertEquals("card 1234-12**-5***-0*** paid", mask("pay", "card 1234-1234-5678-0526 paid").content);
		assertEquals("to #o#@host", mask("mail", "to bob@host").content);
		LogSinkPack user = mask("user", "call 555-1234");
		assertEquals("call XXX", user.fields.getText("phone"));
		// The user category masked the field but left identical content untouched.
		assertEquals("call 555-1234", user.content);
		assertEquals("card 1234-1234-5678-0526", mask("other", "card 1234-1234-5678-0526").content);
	}

	@Test
	void sqlParametersThatMatchAreReplaced() {
		assertEquals("###", PiiMask.parseSqlP1(1, "900101-1234567"));
		assertEquals("bob", PiiMask.parseSqlP1(2, "bob"));
		assertEquals("###", PiiMask.parseSqlP2(3, "900101-1234567"));
		assertEquals("bob", PiiMask.parseSqlP2(4, "bob"));
		assertEquals("###", PiiMask.parseSqlP1(2, "800101-1234567"));
		assertEquals("bob", PiiMask.parseSqlP1(1, "bob"));
	}
}
