// Replacement for the pinyin library's tone type (obfuscated name): hands on to pinyin4j's HanyuPinyinToneType.
package net.sourceforge.a.a;

import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class c_2 {
	/** WITHOUT_TONE */
	public static final c_2 b = new c_2(HanyuPinyinToneType.WITHOUT_TONE);

	final HanyuPinyinToneType type;

	private c_2(HanyuPinyinToneType type) {
		this.type = type;
	}
}
