/*
 * Runs TarjetaComercio under Robolectric for merchant C1 and checks its title and background, then
 * presses each of the five buttons in turn: its image must turn from red to green, the action from
 * siguiente must be the package plus destinos at the same index, and pause then resume must bring
 * red back.
 */
package es.quaroria.icard;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// La tarjeta de un comercio
public class TarjetaTest extends PruebaApp {

	/**
	 * Reads the single pixel at (10,10), so every button image must be a BitmapDrawable larger
	 * than 10 pixels each way.
	 */
	private int color(TarjetaComercio t, int id) {
		ImageView img = (ImageView) t.findViewById(id);
		return ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(10, 10);
	}

	@Test
	public void tarjetaMuestraElComercioYSusBotonesCambianDeColor() {
		dispositivo("dev-ana", "ANA");
		ActivityController<TarjetaComercio> control = Robolectric.buildActivity(TarjetaComercio.class, tarjeta("C1")).setup();
		TarjetaComercio t = control.get();
		assertEquals("Panadería Sol", t.getTitle().toString());
		muestra("fondo_sol.png", t.findViewById(R.id.imgFondoComercio));

		int[] botones = { R.id.catalogo, R.id.promociones, R.id.puntos, R.id.grupos, R.id.usuario };
		String[] destinos = { "SeleccionCategoria", "ListaItems", "Puntos", "Grupos", "Mostrar_ID" };
		for (int i = 0; i < botones.length; i++) {
			assertEquals(Color.rgb(200, 40, 40), color(t, botones[i]));
			pulsa(t, botones[i]);
			assertEquals(Color.rgb(40, 160, 60), color(t, botones[i]));
			assertEquals("es.quaroria.icard." + destinos[i], siguiente(t).getAction());
			control.pause().resume();
			assertEquals(Color.rgb(200, 40, 40), color(t, botones[i]));
		}
	}
}
