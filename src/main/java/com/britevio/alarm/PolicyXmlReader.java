package com.britevio.alarm;

/**
 * Reads the duration and version values of policy files.
 */
public class PolicyXmlReader {

	/**
	 * Parses a duration: a number of minutes with 'm' ("5m"), or a bare number,
	 * which counts seconds when bareSeconds is set and minutes when it is not.
	 * @return the duration in seconds, -1 when the text is no duration
	 */
	public static int parseDuration(String text, boolean bareSeconds) {
		if (text == null) {
			return -1;
		}
		String number = text.trim();
		int factor = bareSeconds ? 1 : 60;
		if (number.endsWith("m")) {
			number = number.substring(0, number.length() - 1).trim();
			factor = 60;
		}
		try {
			int value = Integer.parseInt(number);
			return value < 0 ? -1 : value * factor;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Turns a version such as "1.2" or "2.0.13" into a number that sorts as the
	 * versions do: each of the first three parts counts as three digits.
	 * @return the number, -1 when the text is no version
	 */
	public static int parseVersion(String version) {
		if (version == null) {
			return -1;
		}
		String[] parts = version.trim().split("\\.");
		int result = 0;
		try {
			for (int i = 0; i < 3; i++) {
				int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
				if (part < 0 || part > 999) {
					return -1;
				}
				result = result * 1000 + part;
			}
		} catch (NumberFormatException e) {
			return -1;
		}
		return parts.length > 3 ? -1 : result;
	}
}
