/*
 * Helpers for a lowercase hex MD5 of a string's UTF-8 bytes and for reading flat <tag>value</tag>
 * pairs into a map.
 */
package com.belbevo.dysdk;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DYUtils {
	/**
	 * The backreference \1 requires a matching close tag; the value is either a CDATA section,
	 * which DOTALL lets span lines, or plain text without '<'.
	 */
	private static final Pattern XML_ITEM = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[(.*?)\\]\\]>|([^<]*))</\\1>", Pattern.DOTALL);

	// 32位小写MD5
	public static String getMD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(str.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			// Returns "" instead of throwing when hashing fails.
			return "";
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking stops sign extension, so byte -1 becomes 255 and prints "ff".
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	// 解析<xml><k>v</k>...</xml>
	public static HashMap<String, String> parseXML(String xml) {
		HashMap<String, String> hmData = new HashMap<String, String>();
		Matcher m = XML_ITEM.matcher(xml);
		while (m.find()) {
			// A nested <xml> wrapper never matches because [^<]* stops at its child tags; an <xml>
			// element with plain content does match, and this skip keeps it out of the map.
			if (m.group(1).equals("xml")) {
				continue;
			}
			// Uses the CDATA text when present, else the plain text; with duplicate tags, the last
			// one wins.
			hmData.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		}
		return hmData;
	}
}
