/*
 * Opens the promotions list from card C1 and follows a promotion to its page: the identify, info
 * and share buttons launch intents built from the server data, a used-up promotion hides the
 * identify button and shows a stamp, and MostrarDatos shows the title and text it is given.
 */
package es.quaroria.icard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

// Promociones
public class PromocionesTest extends PruebaApp {

	private Intent promocion(int posicion) {
		ListaItems lista = abre(ListaItems.class, desdeTarjeta("C1", R.id.promociones));
		ListView lv = (ListView) lista.findViewById(R.id.list);
		assertEquals(2, lv.getAdapter().getCount());
		// Passes the real row view along with position and ID, both equal to the position.
		lv.performItemClick(lv.getAdapter().getView(posicion, null, lv), posicion, posicion);
		return siguiente(lista);
	}

	@Test
	public void promocionSeMuestraYSeIdentifica() {
		dispositivo("dev-ana", "ANA");
		Intent i = promocion(0);
		assertEquals("PR1", i.getStringExtra("idPromo"));
		MostrarPromocion p = abre(MostrarPromocion.class, i);
		muestra("promo_gr.png", p.findViewById(R.id.imgPromocion));
		// Opened from the list, the page hides the home button; ServicioTest sees it shown when
		// the page comes from a notification.
		assertFalse(visible(p, R.id.btInicio));
		assertFalse(visible(p, R.id.imgLocUtilizado));

		pulsa(p, R.id.btIdentPromo);
		// The ID joins the upper-cased device ID and the promotion code with a dash.
		assertEquals("DEV-ANA-PR1", siguiente(p).getStringExtra("id"));
		pulsa(p, R.id.btInfoPromo);
		Intent info = siguiente(p);
		assertEquals("2x1 en barras", info.getStringExtra("titulo"));
		assertEquals("Los lunes", info.getStringExtra("datos"));

		pulsa(p, R.id.iButTwitter);
		Intent compartir = siguiente(p);
		assertEquals(Intent.ACTION_SEND, compartir.getAction());
		assertEquals("com.twitter.android", compartir.getPackage());
		assertEquals("Dos barras por el precio de una", compartir.getStringExtra(Intent.EXTRA_TEXT));
		pulsa(p, R.id.iButWhatsapp);
		assertEquals("com.whatsapp", siguiente(p).getPackage());

		// From here Robolectric throws when no activity can take an intent, as on a phone without
		// the sharing app, and the page answers with this toast.
		shadowOf(app).checkActivities(true);
		pulsa(p, R.id.iButWhatsapp);
		assertEquals(".Error:2", toast());
	}

	@Test
	public void promocionAgotadaOcultaElBotonYMuestraElSello() {
		dispositivo("dev-ana", "ANA");
		MostrarPromocion p = abre(MostrarPromocion.class, promocion(1));
		assertFalse(visible(p, R.id.btIdentPromo));
		assertTrue(visible(p, R.id.imgLocUtilizado));
	}

	@Test
	public void datosMuestraTituloYTexto() {
		MostrarDatos d = abre(MostrarDatos.class, new Intent().putExtra("titulo", "Título").putExtra("datos", "Texto"));
		assertEquals("Título", ((TextView) d.findViewById(R.id.titulo)).getText().toString());
		assertEquals("Texto", ((TextView) d.findViewById(R.id.datos)).getText().toString());
	}
}
