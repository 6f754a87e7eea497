/*
 * Checks the wildcards of PatternMatcher.matches against whole strings: * for any run of
 * characters, ? for any single one, # for a digit, @ for a letter, [...] for a set or range,
 * [!...] for its complement, and a backslash to take the next character literally.
 */
package biz.calvovia.mqausx.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PatternMatcherTest
{
	private static void assertMatches(boolean expected, String pattern, String source)
	{
		assertEquals(pattern + " against " + source, expected, new PatternMatcher().matches(pattern, source));
	}

	@Test
	public void matchesEachWildcard()
	{
		assertMatches(true, "*.example.com", "host.example.com");
		assertMatches(false, "*.example.com", "host.example.org");
		assertMatches(true, "host*", "host.example.com");
		assertMatches(true, "h?st#(@)", "host1(a)");
		assertMatches(false, "host#", "hostx");
		assertMatches(false, "host@", "host1");
		assertMatches(true, "host[1-3]", "host2");
		assertMatches(false, "host[1-3]", "host5");
		assertMatches(true, "host[abc]", "hostc");
		assertMatches(true, "host[!1-3]", "host5");
		assertMatches(false, "host[!1-3]", "host2");
		assertMatches(true, "a\\*b", "a*b");
		assertMatches(false, "a\\*b", "axb");
		assertMatches(false, "host", "host2");
		assertMatches(false, "host2", "host");
		// A pattern must match the whole source, so * has to leave the final 1 for the literal 1
		// and fails on QM2.
		assertMatches(false, "QM*1", "QM2");
		assertMatches(true, "QM*1", "QM21");
		assertMatches(true, "*2", "host2");
		assertMatches(true, "QM*#", "QMA7");
		assertMatches(false, "*#", "hostx");
		assertMatches(true, "*\\*b", "a*b");
	}
}
