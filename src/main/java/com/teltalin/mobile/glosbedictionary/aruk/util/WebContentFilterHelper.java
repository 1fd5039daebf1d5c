/*
 * Turns markup in web text into HTML tags: "<strong" openings and closings become "<b" ones, then
 * runs of three asterisks become alternating b tags and runs of three apostrophes alternating i
 * tags, e.g. "x***y***" becomes "x<b>y</b>".
 */
package com.teltalin.mobile.glosbedictionary.aruk.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebContentFilterHelper {
	/**
	 * Each pattern matches exactly three characters, so a run of six gives two matches, an opening
	 * tag directly followed by a closing one.
	 */
	private static final Pattern boldPattern = Pattern.compile("\\*{3}");
	private static final Pattern italicPattern = Pattern
			.compile("'{3}");

	public static String filterWebContent(String textToFilter) {
		String result = textToFilter;
		// Only the tag-name prefix is replaced, so attributes and the closing bracket stay, e.g.
		// "<strong class=x>" becomes "<b class=x>".
		result = result.replace("<strong", "<b").replace("</strong", "</b");
		result = replaceSectionWithTag(result, "b", boldPattern);
		result = replaceSectionWithTag(result, "i", italicPattern);
		return result;
	}

	/**
	 * Copies the text between matches and swaps each match for a tag, alternating opening and
	 * closing and starting with opening; an odd number of matches leaves the last tag open.
	 */
	private static String replaceSectionWithTag(final String textToFilter,
			final String tag, final Pattern pattern) {
		StringBuilder processedText = new StringBuilder();
		Matcher matcher = pattern.matcher(textToFilter);
		int oldIdx = 0;
		boolean filterStarted = false;
		while (matcher.find()) {
			if(!(matcher.start()==0 && oldIdx==0)){
				processedText.append(textToFilter, oldIdx, matcher.start());
			}
			processedText.append("<");
			if(filterStarted){
				processedText.append("/");
			}
			processedText.append(tag).append(">");
			oldIdx = matcher.end();
			if (!filterStarted) {
				filterStarted = true;
			} else {
				filterStarted = false;
			}
		}
		if (oldIdx < textToFilter.length()) {
			processedText.append(textToFilter, oldIdx, textToFilter.length());
		}
		return processedText.toString();
	}

}
