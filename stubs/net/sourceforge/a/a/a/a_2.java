// Replacement for the pinyin library's bad-format exception (obfuscated name): carries pinyin4j's BadHanyuPinyinOutputFormatCombination message.
package net.sourceforge.a.a.a;

public class a_2 extends Exception {
	public a_2(String message) {
		super(message);
	}
}
