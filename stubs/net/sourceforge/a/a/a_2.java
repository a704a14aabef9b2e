// Replacement for the pinyin library's case type (obfuscated name): hands on to pinyin4j's HanyuPinyinCaseType.
package net.sourceforge.a.a;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;

public class a_2 {
	/** LOWERCASE */
	public static final a_2 b = new a_2(HanyuPinyinCaseType.LOWERCASE);

	final HanyuPinyinCaseType type;

	private a_2(HanyuPinyinCaseType type) {
		this.type = type;
	}
}
