/*
 * Checks the identification screen reached from the user button of card C1: the ID passed is the
 * upper-cased device ID, the screen shows user, device and a numeric account, and draws a QR code
 * sized to the screen.
 */
package es.quaroria.icard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

// Mostrar mi identificador
public class IdentificacionTest extends PruebaApp {

	@Test
	public void muestraUsuarioIdYSuCodigoQR() {
		dispositivo("dev-ana", "ANA");
		Intent i = desdeTarjeta("C1", R.id.usuario);
		assertEquals("DEV-ANA", i.getStringExtra("id"));
		Mostrar_ID m = abre(Mostrar_ID.class, i);

		assertEquals("ANA", ((TextView) m.findViewById(R.id.Usuario)).getText().toString());
		assertEquals("DEV-ANA", ((TextView) m.findViewById(R.id.device)).getText().toString());
		assertTrue(((TextView) m.findViewById(R.id.Cuenta)).getText().toString().matches("\\d+"));
		Bitmap qr = ((BitmapDrawable) ((ImageView) m.findViewById(R.id.imageQR)).getDrawable()).getBitmap();
		DisplayMetrics pantalla = m.getResources().getDisplayMetrics();
		// The side is three quarters of the shorter screen side, multiplied before the integer
		// division: a 480 by 800 screen gives 480 * 3 / 4 = 360.
		assertEquals(Math.min(pantalla.widthPixels, pantalla.heightPixels) * 3 / 4, qr.getWidth());
		// The top-left corner lies in the white margin ZXing leaves around the code.
		assertEquals(Color.WHITE, qr.getPixel(0, 0));
		boolean negro = false;
		// A black pixel anywhere on the diagonal is enough to show a code was drawn, not just a
		// white square.
		for (int x = 0; x < qr.getWidth(); x++)
			negro |= qr.getPixel(x, x) == Color.BLACK;
		assertTrue(negro);

		pulsa(m, R.id.datosRegistro);
		assertEquals("es.quaroria.icard.NuevoRegistro", siguiente(m).getAction());
	}
}
