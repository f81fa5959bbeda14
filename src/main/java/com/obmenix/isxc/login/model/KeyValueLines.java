package com.obmenix.isxc.login.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a server answer made of KEY:VALUE lines.
 */
final class KeyValueLines {
	private KeyValueLines() {
	}

	/**
	 * Splits each line at its first ':' and trims both sides; lines without ':' are skipped and the
	 * first line of a repeated key wins.
	 *
	 * @param text may be null
	 */
	static Map<String, String> parse(String text) {
		Map<String, String> values = new HashMap<String, String>();
		if (text != null) {
			for (String line : text.split("\r?\n")) {
				int colon = line.indexOf(':');
				if (colon > 0 && !values.containsKey(line.substring(0, colon).trim())) {
					values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
		}
		return values;
	}
}
