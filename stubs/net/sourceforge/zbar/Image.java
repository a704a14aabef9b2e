// Replacement for the barcode library's image (ZBar names): holds a grey (Y800) frame for ImageScanner.
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	byte[] data;

	/**
	 * The format argument is ignored here, while ZBar's Image stores it.
	 */
	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	/** The first width*height bytes are the luma plane (an NV21 frame starts with it). */
	public void setData(byte[] data) {
		this.data = data;
	}
}
