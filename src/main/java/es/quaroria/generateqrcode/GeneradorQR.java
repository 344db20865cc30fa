/*
 * Encodes a text with ZXing's QRCodeWriter into a BitMatrix of lado by lado modules, then copies
 * it into an ARGB_8888 Bitmap, with set modules black and the rest white.
 */
package es.quaroria.generateqrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

// Genera el codigo QR de un texto como imagen cuadrada, negro sobre blanco

public class GeneradorQR {

	public Bitmap DameImagenQR(String texto, int lado) throws WriterException {
		BitMatrix matriz = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, lado, lado);
		// Row-major buffer: pixel (x, y) sits at y * lado + x, so with lado 3 the point (2, 1)
		// lands at index 5, and setPixels below reads it back with the same stride lado.
		int[] pixeles = new int[lado * lado];
		for (int y = 0; y < lado; y++)
			for (int x = 0; x < lado; x++)
				pixeles[y * lado + x] = matriz.get(x, y) ? Color.BLACK : Color.WHITE;
		Bitmap bmp = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
		bmp.setPixels(pixeles, 0, lado, 0, 0, lado, lado);
		return bmp;
	}
}
