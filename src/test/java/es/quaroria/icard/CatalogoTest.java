/*
 * Follows the catalog button of a merchant card through the screens it opens, checking each
 * intent's action and extras against the server data for the chosen device: a category picker, a
 * web link, a product list, a product page with its image viewer, info and sharing, and the
 * single-category shortcut.
 */
package es.quaroria.icard;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

// Catálogo
public class CatalogoTest extends PruebaApp {

	@Test
	public void variasCategoriasLlevanASusProductosOALaWeb() {
		dispositivo("dev-ana", "ANA");
		SeleccionCategoria sel = abre(SeleccionCategoria.class, desdeTarjeta("C1", R.id.catalogo));
		ViewGroup filas = (ViewGroup) sel.findViewById(R.id.Layout1);
		// The server lists three categories for this device; row 2 links to a web page and row 0
		// to its products.
		assertEquals(3, filas.getChildCount());
		assertEquals("Bollería", ((TextView) filas.getChildAt(1).findViewById(R.id.lblCategoria1)).getText().toString());

		filas.getChildAt(2).findViewById(R.id.btnCategoria).performClick();
		Intent web = siguiente(sel);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://tienda.fidelidad.example/sol"), web.getData());

		filas.getChildAt(0).findViewById(R.id.btnCategoria).performClick();
		ListaItems lista = abre(ListaItems.class, siguiente(sel));
		ListView lv = (ListView) lista.findViewById(R.id.list);
		assertEquals(2, lv.getAdapter().getCount());
		// No row view is passed, so the chosen product must follow from position 1 alone, giving
		// the second product.
		lv.performItemClick(null, 1, 1);
		Intent producto = siguiente(lista);
		assertEquals("P2", producto.getStringExtra("idProducto"));

		MostrarProducto p = abre(MostrarProducto.class, producto);
		muestra("pan_gr.png", p.findViewById(R.id.imgProducto));
		pulsa(p, R.id.imgProducto);
		Intent imagen = siguiente(p);
		assertEquals("image/*", imagen.getType());
		// Only the file name is compared, since the full path depends on where images are stored.
		assertEquals("pan_gr.png", imagen.getData().getLastPathSegment());
		pulsa(p, R.id.btInfoProducto);
		assertEquals("Centeno integral", siguiente(p).getStringExtra("datos"));
		pulsa(p, R.id.iButWhatsapp);
		Intent compartir = siguiente(p);
		assertEquals("com.whatsapp", compartir.getPackage());
		assertEquals("Hogaza de centeno", compartir.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void unaCategoriaAbreSusProductosDirectamente() {
		dispositivo("dev-luis", "LUIS");
		// With a single category the picker is skipped and the button launches the product list
		// directly.
		Intent i = desdeTarjeta("C2", R.id.catalogo);
		assertEquals("es.quaroria.icard.ListaItems", i.getAction());
		assertEquals("Libros", i.getStringExtra("categoria"));
	}
}
