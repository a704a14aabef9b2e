package com.c.a.c;

import java.util.Comparator;

public final class d_2 {

	/**
	 * Builds a key such as "pic.png_100x200" from the URI and the target size.
	 */
	public static String a(String imageUri, com.c.a.b.a.e targetSize) {
		return new StringBuilder(imageUri)
				.append("_")
				.append(targetSize.a()).append("x").append(targetSize.b())
				.toString();
	}

	/**
	 * Compares only the text before the last "_", so keys for the same URI at different sizes
	 * compare equal.
	 */
	public static Comparator<String> a() {
		return new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				String imageUri1 = lhs.substring(0, lhs.lastIndexOf("_"));
				String imageUri2 = rhs.substring(0, rhs.lastIndexOf("_"));
				return imageUri1.compareTo(imageUri2);
			}
		};
	}
}
