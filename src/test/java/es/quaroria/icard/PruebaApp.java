/*
 * Every test class extends this base under Robolectric. Before each test limpiaGlobal copies the
 * server's images into the app's storage and resets the Global singleton, which outlives single
 * tests; the helpers then set the device, open activities, pop the intents they start, click
 * views, answer dialogs and compare shown images with the server's files.
 */
package es.quaroria.icard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Base de las pruebas: cada una parte de un Global vacío y habla con el servidor sustituto.
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {

	final Application app = RuntimeEnvironment.getApplication();
	final Global g = Global.getInstance();

	@Before
	public void limpiaGlobal() throws Exception {
		descargaImagenes();
		g.setUsuario("");
		g.setPassword("");
		g.setDeviceID("");
		g.setIPwico("127.0.0.1");
		// Placed one unit more than an UPDATE_INTERVAL before time zero, so any elapsed time
		// measured from it already exceeds the interval: at time 0 the difference is
		// UPDATE_INTERVAL + 1.
		g.setTiempoUltimaEjecServicio(-(Global.UPDATE_INTERVAL + 1));
	}

	// El ANDROID_ID del teléfono; con usuario, también lo que Inicio deja en Global.
	void dispositivo(String id, String usuario) {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
		// Global keeps the ID upper-cased, matching the DEV- values the tests expect.
		g.setDeviceID(id.toUpperCase());
		g.setUsuario(usuario);
	}

	<T extends Activity> T abre(Class<T> clase, Intent i) {
		// setup runs create, start and resume, so the screen has done its first load when this
		// returns; the intent may be null.
		return Robolectric.buildActivity(clase, i).setup().get();
	}

	Intent siguiente(Activity a) {
		// Each call takes the oldest started intent off the queue, so a second call returns the
		// next one or null.
		return shadowOf(a).getNextStartedActivity();
	}

	String toast() {
		// Null when no toast has been shown during this test.
		return ShadowToast.getTextOfLatestToast();
	}

	static Intent tarjeta(String comercio) {
		return new Intent("es.quaroria.icard.TarjetaComercio").putExtra("comercio", comercio);
	}

	// Abre la tarjeta del comercio y pulsa uno de sus botones: lo que ese botón lanza.
	Intent desdeTarjeta(String comercio, int boton) {
		TarjetaComercio t = abre(TarjetaComercio.class, tarjeta(comercio));
		pulsa(t, boton);
		return siguiente(t);
	}

	void escribe(Activity a, int id, String texto) {
		((EditText) a.findViewById(id)).setText(texto);
	}

	void pulsa(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	// Pulsa Aceptar en el último diálogo y espera a lo que deje en el hilo principal.
	void acepta(BooleanSupplier hecho) throws InterruptedException {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Up to 250 rounds of running the main looper and sleeping 20 ms, about five seconds,
		// since the dialog's work may finish on another thread; on timeout it returns silently, so
		// callers assert afterwards.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (hecho.getAsBoolean())
				return;
			Thread.sleep(20);
		}
	}

	// La imagen muestra el dibujo del servidor así llamado: falla si no muestra ninguno o es otro.
	void muestra(String nombre, View imagen) {
		BitmapDrawable dibujo = (BitmapDrawable) ((ImageView) imagen).getDrawable();
		assertNotNull(nombre, dibujo);
		Bitmap visto = dibujo.getBitmap();
		assertNotNull(nombre, visto);
		// Only the top-left pixel of the decoded file is compared with the shown bitmap; the path
		// is relative to the working directory.
		assertEquals(BitmapFactory.decodeFile("stubs/servidor/imagenes/" + nombre).getPixel(0, 0), visto.getPixel(0, 0));
	}

	boolean visible(Activity a, int id) {
		// Checks only the view's own flag, unlike isShown, which also looks at its parents.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	// Las imágenes del servidor, como las deja ServicioiCard en el teléfono.
	void descargaImagenes() throws Exception {
		Util utl = new Util(app);
		for (File f : new File("stubs/servidor/imagenes").listFiles())
			try (FileInputStream in = new FileInputStream(f)) {
				// Saved under its own file name, the name the rows and screens later load it by.
				utl.grabaFicheroImagen(f.getName(), in);
			}
	}
}
