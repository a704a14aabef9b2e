// Replacement for the pinyin library's ü spelling type (obfuscated name): hands on to pinyin4j's HanyuPinyinVCharType.
package net.sourceforge.a.a;

import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class d_2 {
	/** WITH_V */
	public static final d_2 b = new d_2(HanyuPinyinVCharType.WITH_V);

	final HanyuPinyinVCharType type;

	private d_2(HanyuPinyinVCharType type) {
		this.type = type;
	}
}
