// Replacement for the image loader library's failure reason (obfuscated name): hands on to Universal Image Loader's FailReason.
package com.c.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

public class b_2 extends FailReason {
	public b_2(FailReason reason) {
		super(reason.getType(), reason.getCause());
	}
}
