package com.telvolin.mtsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telvolin.assessment.R;
import com.telvolin.mtsonline.ui.AutActivity;
import com.telvolin.mtsonline.ui.LoadActivity;
import com.telvolin.mtsonline.ui.LoginActivity;
import com.telvolin.mtsonline.ui.ScanQRcodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Scanning the test number from the login screen, and the deep link.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanAndLinkTest {

	/** Opens the scanner from the login screen and lets its preview and focus start. */
	private ScanQRcodeActivity openScanner() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_scanQR).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ScanQRcodeActivity.class.getName(), next.getComponent().getClassName());
		ScanQRcodeActivity scan = Robolectric.buildActivity(ScanQRcodeActivity.class, next).setup().get();
		SurfaceView surface = scan.findViewById(R.id.qrcode_sv);
		// The holder callbacks are called by hand, at 540x960, so the scanner opens its camera and
		// starts the preview.
		scan.surfaceCreated(surface.getHolder());
		scan.surfaceChanged(surface.getHolder(), 0, 540, 960);
		return scan;
	}

	/** Focuses and hands the camera a preview frame (NV21) showing a QR code of text. */
	private static void showCode(ScanQRcodeActivity scan, String text) throws Exception {
		// The activity's private camera field, read by reflection; the frame has to match this
		// camera's preview size.
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// The code is a square as large as the shorter side and is placed at the frame's top-left
		// corner.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(w, h), Math.min(w, h));
		// NV21 holds a full-size luma plane followed by quarter-size chroma, hence w*h*3/2 bytes;
		// 640x480, for example, gives 460800. Filling with 255 gives a white luma background.
		byte[] frame = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Only luma bytes are written; pixel (x, y) sits at y*w + x in row-major
					// order.
					frame[y * w + x] = 0;
				}
			}
		}
		// The focus timer asks the camera, on the main thread, to focus every 1.5 s once the
		// preview runs.
		long end = System.currentTimeMillis() + 5000;
		while (!shadowOf(camera).hasRequestedAutoFocus() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Reports a successful focus before the frame arrives, then idles the main looper so
		// whatever the preview callback posted there runs before the test asserts.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		shadowOf(camera).invokePreviewCallback(frame);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String errorShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null means no error is showing; an empty string means a dialog is showing that has no
		// alert message view.
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		TextView message = dialog.findViewById(R.id.alert_msg);
		return message == null ? "" : message.getText().toString();
	}

	@Test
	public void scannedJoinLinkGivesTestNumberToLogin() throws Exception {
		ScanQRcodeActivity scan = openScanner();
		showCode(scan, "https://exam.example/join?testNumber=AB12CD34&lang=en");
		Intent next = shadowOf(scan).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The testNumber value arrives lower-cased, and the scanner finishes after handing it on.
		assertEquals("ab12cd34", next.getStringExtra("testcode"));
		assertTrue(scan.isFinishing());
	}

	/** The shapes of QR text: JSON with an 8-character testNumber; anything else shows the error. */
	@Test
	public void qrTextShapes() throws Exception {
		ScanQRcodeActivity scan = openScanner();
		// Each text must fail: a 7-character testNumber in JSON, a link with only a 4-digit
		// testnumber, and plain text.
		String[] wrong = {"{\"testNumber\":\"1234567\"}", "http://exam.example/?testnumber=1234", "hello"};
		for (String text : wrong) {
			showCode(scan, text);
			assertNull(text, shadowOf(scan).getNextStartedActivity());
			// The QR text serves as the assertion message, so a failure names the text that broke.
			assertEquals(text, scan.getString(R.string.qrcode_qrcodeerror), errorShown());
			// Dismissing the error lets scanning go on.
			ShadowDialog.getLatestDialog().findViewById(R.id.alert_negativebutton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After the errors, the same scanner still accepts a well-formed code and passes the 8
		// digits on unchanged.
		showCode(scan, "{\"testNumber\":\"87654321\"}");
		assertEquals("87654321", shadowOf(scan).getNextStartedActivity().getStringExtra("testcode"));
	}

	@Test
	public void deepLinkStartsLoadWithTestNumber() {
		// AutActivity reads the link's lower-case testnumber, hands it to LoadActivity as testcode
		// and finishes.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mtsonline://join?testnumber=12345678"));
		link.setClass(RuntimeEnvironment.getApplication(), AutActivity.class);
		AutActivity aut = Robolectric.buildActivity(AutActivity.class, link).setup().get();
		Intent next = shadowOf(aut).getNextStartedActivity();
		assertEquals(LoadActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("12345678", next.getStringExtra("testcode"));
		assertTrue(aut.isFinishing());
	}
}
