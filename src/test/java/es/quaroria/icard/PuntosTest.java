/*
 * Opens the points screen from a merchant card, checks the totals and gift rows from the server,
 * then claims a gift: the click opens a confirmation, acepta waits for the background answer, and
 * the screen updates the points and lists the claimed gift with its locator.
 */
package es.quaroria.icard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

// Puntos y regalos
public class PuntosTest extends PruebaApp {

	private Puntos abrePuntos(String comercio) {
		return abre(Puntos.class, desdeTarjeta(comercio, R.id.puntos));
	}

	private String texto(Puntos p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	private TextView regalo(Puntos p, int fila, int id) {
		return (TextView) ((ViewGroup) p.findViewById(R.id.lyRegalos)).getChildAt(fila).findViewById(id);
	}

	@Test
	public void canjearUnRegaloAlcanzableDaUnLocalizador() throws Exception {
		dispositivo("dev-pepe", "PEPE");
		Puntos p = abrePuntos("C1");
		// Own 150 plus group 60 gives the total of 210.
		assertEquals("150", texto(p, R.id.txtPuntosPropios));
		assertEquals("60", texto(p, R.id.txtPuntosGrupo));
		assertEquals("210", texto(p, R.id.txtPuntosTotales));
		TextView cafe = regalo(p, 0, R.id.txtTextoRegalo);
		assertEquals(Color.GREEN, cafe.getCurrentTextColor());
		assertTrue(cafe.isClickable());
		assertEquals("30 días", regalo(p, 0, R.id.txtCaducidadRegalo).getText().toString());
		// The second gift costs more than the points held, so it shows red and takes no clicks.
		assertEquals(Color.RED, regalo(p, 1, R.id.txtTextoRegalo).getCurrentTextColor());
		assertFalse(regalo(p, 1, R.id.txtTextoRegalo).isClickable());

		cafe.performClick();
		ViewGroup conseguidos = (ViewGroup) p.findViewById(R.id.lyRegalosConseguidos);
		// Waits until the claimed gift's row appears.
		acepta(() -> conseguidos.getChildCount() == 1);
		assertEquals("50", texto(p, R.id.txtPuntosPropios));
		// Claiming took 100 own points: 150 minus 100 leaves 50, and 50 plus the unchanged 60
		// gives 110.
		assertEquals("110", texto(p, R.id.txtPuntosTotales));
		TextView localizador = (TextView) conseguidos.getChildAt(0).findViewById(R.id.txtTextoRegaloConseguido);
		assertEquals("Café gratis", localizador.getText().toString());

		localizador.performClick();
		Intent id = siguiente(p);
		assertEquals("es.quaroria.icard.Mostrar_ID", id.getAction());
		// The row's content description carries the locator, joined with the device ID and the
		// gift's text.
		assertEquals("DEV-PEPE-" + localizador.getContentDescription() + "@Café gratis", id.getStringExtra("id"));
	}

	@Test
	public void regaloInalcanzableMuestraLaNegativaDelServidor() throws Exception {
		dispositivo("dev-ana", "ANA");
		Puntos p = abrePuntos("C1");
		// Calls the handler directly, as the row itself is not clickable, to reach the server's
		// refusal.
		p.click_RegaloDisponible(regalo(p, 1, R.id.txtTextoRegalo));
		acepta(() -> toast() != null);
		assertEquals("PUNTOS INSUFICIENTES", toast());
		// The comma is replaced so the check holds whichever grouping separator the locale uses.
		assertEquals("1.200", texto(p, R.id.txtPuntosPropios).replace(',', '.'));
	}
}
