// Replacement for the barcode library's scanner (ZBar names): hands the decoding on to ZXing's QRCodeReader.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class ImageScanner {
	private final QRCodeReader reader = new QRCodeReader();
	private SymbolSet results = new SymbolSet();

	/** ZBar's scan density has no counterpart in ZXing, so it is not used. */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Returns the number of symbols found: 1 for a decoded QR code, else 0. */
	public int scanImage(Image image) {
		results = new SymbolSet();
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data,
					image.width, image.height, 0, 0, image.width, image.height, false);
			// ZBar reads every enabled barcode type and may return several symbols, while ZXing's
			// QRCodeReader yields at most one QR code.
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			results.symbols.add(new Symbol(result.getText()));
		} catch (ReaderException e) {
			// nothing found in this frame
		} finally {
			reader.reset();
		}
		return results.symbols.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
