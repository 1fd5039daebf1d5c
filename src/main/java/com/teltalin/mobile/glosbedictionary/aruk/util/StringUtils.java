/*
 * Formats values for display: byte counts and second counts become short unit strings, dictionary
 * entry fields (gender, part of speech, pronunciation) become one localized line, streams become
 * strings and strings become MD5 hex. convertFieldsToString builds each section in a scratch
 * builder through the private comma-join helper and keeps the section only if it came out
 * non-empty, with "; " between kept sections. All methods are static and share no state.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util;

import android.os.Build;

import com.teltalin.mobile.glosbedictionary.aruk.R;
import com.teltalin.mobile.glosbedictionary.aruk.model.AdditionalFields;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class StringUtils {

	private static final long KB = 1024;
	private static final long MB = 1024 * 1024;
	private static final long GB = 1024 * 1024 * 1024;
	/**
	 * The first factor is cast to long because 1024 to the fourth power, 1099511627776, overflows
	 * int arithmetic; the GB product, 1073741824, still fits in an int.
	 */
	private static final long TB = ((long) 1024) * 1024 * 1024 * 1024;

	/**
	 * Time units are in seconds, matching the input of printTimeHumanReadable.
	 */
	private static final long MINUTE = 60;
	private static final long HOUR = 60 * MINUTE;

	/**
	 * Picks the largest unit not above the value and prints two decimals, e.g. 1536 is below MB,
	 * so it is divided by KB to give "1.50 KB"; negative values fall into the byte branch, and the
	 * decimal separator follows the default locale.
	 */
	public static String printBytesHumanReadable(long valueToFormat) {
		long divider = 1;
		String humanReadableEquivallent = "B";
		if (valueToFormat < KB) {
			divider = 1;
			humanReadableEquivallent = "B";
		} else if (valueToFormat < MB) {
			divider = KB;
			humanReadableEquivallent = "KB";
		} else if (valueToFormat < GB) {
			divider = MB;
			humanReadableEquivallent = "MB";
		} else if (valueToFormat < TB) {
			divider = GB;
			humanReadableEquivallent = "GB";
		} else {
			divider = TB;
			humanReadableEquivallent = "TB";
		}
		double valueInNewUnits = valueToFormat / (double) divider;
		return String.format("%.2f %s", valueInNewUnits, humanReadableEquivallent);
	}

	/**
	 * Reads the whole stream into a string with the platform default charset and closes it, also
	 * when a read throws.
	 */
	public static String toString(InputStream is) throws IOException {
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[8192];
		int read;

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		try {
			// read returns -1 only at end of stream, and each pass appends just the count it
			// filled, not the whole buffer.
			while ((read = reader.read(buffer)) >= 0)
				builder.append(buffer, 0, read);
		} finally {
			reader.close();
		}

		return builder.toString();
	}

	/**
	 * Returns null for null input and "" when no field has content; e.g. gender ["m"] and part of
	 * speech ["noun"] give the localized gender label + ": (m); " + the localized part-of-speech
	 * label + ": (noun)".
	 */
	public static String convertFieldsToString(AdditionalFields additionalFields) {
		if (additionalFields == null) {
			return null;
		}
		StringBuilder resultBuilder = new StringBuilder();
		resultBuilder.length();
		StringBuilder tmpBuilder = new StringBuilder();

		convertCollectionToCommaDelimitedString(tmpBuilder, additionalFields.getGender(), ": (", ")");
		if (tmpBuilder.length() > 0) {
			resultBuilder.append(InfrastructureUtil.getLocalizedString(R.string.gender));
			resultBuilder.append(tmpBuilder.toString());
		}

		// The scratch builder is cleared before reuse, and the earlier result length tells whether
		// a "; " separator is needed before this section.
		tmpBuilder.delete(0, tmpBuilder.length());
		int oldResultLength = resultBuilder.length();
		convertCollectionToCommaDelimitedString(tmpBuilder, additionalFields.getPartOfSpeech(), ": (", ")");
		if (tmpBuilder.length() > 0) {
			if (oldResultLength > 0) {
				resultBuilder.append("; ");
			}
			resultBuilder.append(InfrastructureUtil.getLocalizedString(R.string.partOfSpeech));
			resultBuilder.append(tmpBuilder.toString());
		}

		oldResultLength = resultBuilder.length();
		// The pronunciation section is built only on API level 11 or later; on older devices it is
		// left out entirely.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			tmpBuilder.delete(0, tmpBuilder.length());
			convertCollectionToCommaDelimitedString(tmpBuilder, additionalFields.getIpa(), "(IPA [", "])");
			// When IPA already wrote text, the SAMPA prefix starts with ", ", giving e.g. "(IPA
			// [a]), (SAMPA [b])".
			convertCollectionToCommaDelimitedString(tmpBuilder, additionalFields.getSampa(),
					tmpBuilder.length() > 0 ? ", (SAMPA [" : "(SAMPA [", "])");
			
			if (tmpBuilder.length() > 0) {
				if (oldResultLength > 0) {
					resultBuilder.append("; ");
				}
				resultBuilder.append(InfrastructureUtil.getCurrentContext().getResources().getString(R.string.pronunciation));
				// The colon is added here because the IPA and SAMPA prefixes, unlike the gender
				// and part-of-speech ones, do not start with ": ".
				resultBuilder.append(": ");
				resultBuilder.append(tmpBuilder.toString());
			}

		}

		return resultBuilder.toString();
	}

	/**
	 * Appends prefix, the elements joined by ", " and the postfix, e.g. ["m", "f"] with ": (" and
	 * ")" gives ": (m, f)"; it does nothing for null or empty lists, and the prefix, and with it
	 * the postfix, is written only when the first element has non-whitespace text.
	 */
	private static void convertCollectionToCommaDelimitedString(final StringBuilder appendTo, List<String> elements,
			String prefix, String postfix) {
		if (elements == null || elements.isEmpty())
			return;

		boolean injectedPrefix = false;
		boolean previousAppended = false;
		for (String string : elements) {
			if (!previousAppended && string.trim().length() > 0) {
				appendTo.append(prefix);
				injectedPrefix = true;
			}
			if (previousAppended)
				appendTo.append(", ");

			appendTo.append(string);
			previousAppended = true;
		}
		if (injectedPrefix)
			appendTo.append(postfix);
	}

	/**
	 * Splits seconds into hours, minutes and seconds, e.g. 3725 gives "1 h 2 m 5 s"; the
	 * comparisons are strict, so exactly 3600 gives "60 m 0 s" and exactly 60 gives "60 s".
	 */
	public static String printTimeHumanReadable(long valueToFormat) {
		StringBuilder timeStringBuilder = new StringBuilder();

		long remaining = valueToFormat;

		if (remaining > HOUR) {
			timeStringBuilder.append(remaining / HOUR);
			timeStringBuilder.append(" h");
			remaining %= HOUR;
		}
		if (timeStringBuilder.length() > 0) {
			timeStringBuilder.append(" ");
		}

		if (remaining > MINUTE) {
			timeStringBuilder.append(remaining / MINUTE);
			timeStringBuilder.append(" m");
			remaining %= MINUTE;
		}
		// The last-character check avoids a double space when hours were written but minutes were
		// not, e.g. 3605 gives "1 h 5 s".
		if (timeStringBuilder.length() > 0 && timeStringBuilder.charAt(timeStringBuilder.length() - 1) != ' ') {
			timeStringBuilder.append(" ");
		}

		timeStringBuilder.append(remaining);
		timeStringBuilder.append(" s");

		return timeStringBuilder.toString();
	}

	/**
	 * Hashes the string's bytes in the default charset and returns 32 lowercase hex digits, or
	 * null after reporting to analytics when MD5 is unavailable.
	 */
	public static String MD5(String string) {
		MessageDigest digester = null;
		try {
			digester = MessageDigest.getInstance("MD5");
			byte[] md5Digest = digester.digest(string.getBytes());
			StringBuffer md5 = new StringBuffer();
			for (int i = 0; i < md5Digest.length; i++) {
				// ORing with 0x100 forces three hex digits, and the substring drops the leading 1,
				// so every byte gives exactly two digits, e.g. 0x0A becomes "10a" and then "0a".
				md5.append(Integer.toHexString(0xFF & md5Digest[i] | 0x100).substring(1, 3));
			}

			return md5.toString();
		} catch (NoSuchAlgorithmException e) {
			EasyTracker.getTracker().sendException(
					"No md5 hashing algorithm available", e, true);
		}

		return null;
	}

}
