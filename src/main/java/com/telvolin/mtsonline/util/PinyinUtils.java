/*
 * Turns text into a lowercase, tone-free pinyin string. First, its first character may be swapped
 * through charOverrides or two fixed two-character prefixes. Then each CJK character becomes its
 * first pinyin4j reading, ASCII letters are kept in lowercase, and any other character is kept as
 * is unless it comes first.
 */
package com.telvolin.mtsonline.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.HashMap;
import java.util.Map;

public class PinyinUtils {
	/**
	 * Keys are the first character's code as lowercase hex, in the form Integer.toHexString
	 * produces. A match replaces only that first character before conversion, so its replacement's
	 * first reading is used.
	 */
	public static Map<String, Character> charOverrides = new HashMap<String, Character>();
	static {
		charOverrides.put("8d3e", '甲');
		charOverrides.put("5355", '善');
		charOverrides.put("6c88", '深');
		charOverrides.put("4ec7", '求');
		charOverrides.put("89e3", '谢');
		charOverrides.put("7fdf", '宅');
		charOverrides.put("67e5", '乍');
		charOverrides.put("66fe", '增');
		charOverrides.put("665f", '成');
		charOverrides.put("4e50", '月');
		charOverrides.put("533a", '欧');
		charOverrides.put("51af", '逢');
		charOverrides.put("7e41", '婆');
		charOverrides.put("957f", '账');
		charOverrides.put("77f3", '时');
		charOverrides.put("67cf", '摆');
		charOverrides.put("6734", '普');
		charOverrides.put("7f2a", '秒');
	}

	/**
	 * src must be non-empty, because characters[0] is read unguarded. CJK characters in
	 * U+4E00..U+9FA5 give their first reading. ASCII letters are appended and the whole result
	 * lowercased. Any other first character makes the result start with "#", e.g. "1abc" -> "#abc".
	 */
	public static String toPinyin(String src) {
		char[] characters = src.toCharArray();

		// The output is lowercase with no tone marks, and ü is written as "v".
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		String result = "";
		int length = characters.length;
		try {
			String charHex = Integer.toHexString(characters[0]);
			if (charOverrides.containsKey(charHex)) {
				characters[0] = charOverrides.get(charHex);
				// The swapped character is also printed to standard output.
				System.out.println(characters[0]);
			}
			// These prefixes replace the leading character(s) before conversion; startsWith
			// guarantees characters[1] exists.
			if (src.startsWith("尉迟"))
				characters[0] = '玉';
			if (src.startsWith("万俟")) {
				characters[0] = '莫';
				characters[1] = '奇';
			}
			for (int i = 0; i < length; i++) {
				if (Character.toString(characters[i]).matches("[\\u4E00-\\u9FA5]+")) {
					// pinyin4j returns every reading of the character, and only the first is used.
					// It returns null for a character it has no reading for.
					String[] temp = PinyinHelper.toHanyuPinyinStringArray(characters[i], format);
					if (temp != null) {
						result = result + temp[0];
					} else {
						// This one code point without a library reading becomes "bu"; other such
						// characters add nothing.
						if (characters[i] == '\u5ded') {
							result = result + "bu";
						}
					}
				} else {
					if ((characters[i] >= 'A' && characters[i] <= 'Z') || (characters[i] >= 'a' && characters[i] <= 'z')) {
						result = result + Character.toString(characters[i]);
						// The whole result is lowercased again, but earlier pinyin is already
						// lowercase, so in effect only the new letter changes.
						result = result.toLowerCase();
					} else {
						// 都不是的话就拼接字符
						result = result + Character.toString(characters[i]);
						if (i == 0) {
							result = "#";
						}
					}
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// On this exception, the text converted so far is returned.
			e.printStackTrace();
		}
		return result;
	}
}
