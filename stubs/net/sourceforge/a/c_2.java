// Replacement for the pinyin library's converter (obfuscated name): hands on to pinyin4j's PinyinHelper.
package net.sourceforge.a;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class c_2 {
	/** toHanyuPinyinStringArray: the readings of ch, or null when it has none. */
	public static String[] a(char ch, net.sourceforge.a.a.b_2 format) throws net.sourceforge.a.a.a.a_2 {
		try {
			return PinyinHelper.toHanyuPinyinStringArray(ch, format.format);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			throw new net.sourceforge.a.a.a.a_2(e.getMessage());
		}
	}
}
