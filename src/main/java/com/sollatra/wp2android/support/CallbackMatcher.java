/*
 * Builds the result with appendReplacement and appendTail, passing the callback a snapshot of each
 * match.
 */
package com.sollatra.wp2android.support;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each match of a regular expression with what a callback makes of it.
 */
public class CallbackMatcher {

	public interface Callback {
		String foundMatch(MatchResult matchResult);
	}

	private final Pattern pattern;

	public CallbackMatcher(String regex) {
		pattern = Pattern.compile(regex);
	}

	public String replaceMatches(String text, Callback callback) {
		Matcher matcher = pattern.matcher(text);
		StringBuffer result = new StringBuffer();
		// Each replacement is quoted, so a $ or \ in the callback's text stays literal. With regex
		// \d+ and a callback that doubles the number, "a1b22" becomes "a2b44"; text with no match
		// comes back unchanged.
		while (matcher.find()) {
			matcher.appendReplacement(result, Matcher.quoteReplacement(callback.foundMatch(matcher.toMatchResult())));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
