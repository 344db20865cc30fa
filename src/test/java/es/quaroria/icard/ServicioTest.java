/*
 * Runs ServicioiCard directly and checks its effects: user and device reloaded into Global, the
 * image folder brought in line with the server, and one notification per start, each opening the
 * right screen. Also covers image names that try to leave their folder and the alarm scheduled
 * when the phone boots.
 */
package es.quaroria.icard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

// El servicio y el arranque del teléfono
public class ServicioTest extends PruebaApp {

	private void registra(String usuario, String password) {
		NuevoRegistro r = abre(NuevoRegistro.class, null);
		escribe(r, R.id.txtUsuario, usuario);
		escribe(r, R.id.txtPassword, password);
		escribe(r, R.id.txtEdad, "33");
		escribe(r, R.id.txtCodPostal, "08001");
		pulsa(r, R.id.buttonOK);
		assertTrue(r.isFinishing());
	}

	@Test
	public void trasRegistrarseElServicioSincronizaImagenesYMuestraLosAvisos() throws Exception {
		dispositivo("dev-noti-nuevo", "");
		// Registering stores the credentials on the phone; limpiaGlobal then empties Global so the
		// service must reload the user itself.
		registra("noti", "clave13");
		limpiaGlobal();
		File carpeta = new File(Environment.getExternalStorageDirectory(), "iCard/imagenes");
		// One server image removed and one unknown file added, to see the service restore the
		// first and delete the second.
		new File(carpeta, "logo_sol.png").delete();
		new File(carpeta, "viejo.png").createNewFile();

		// The second argument of startCommand is the start ID; each later start here brings the
		// next notification.
		ServiceController<ServicioiCard> servicio = Robolectric.buildService(ServicioiCard.class).create().startCommand(0, 1);
		assertEquals("NOTI", g.getUsuario());
		assertEquals("DEV-NOTI-NUEVO", g.getDeviceID());
		assertTrue(new File(carpeta, "logo_sol.png").length() > 0);
		assertFalse(new File(carpeta, "viejo.png").exists());

		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Notification particular = shadowOf(nm).getNotification(1);
		assertEquals("Bienvenido", shadowOf(particular).getContentTitle());
		assertEquals("Gracias por usar la tarjeta", shadowOf(particular).getContentText());
		// The notification's pending intent opens Inicio.
		assertEquals(Inicio.class.getName(), shadowOf(particular.contentIntent).getSavedIntent().getComponent().getClassName());

		servicio.startCommand(0, 2);
		Notification promo = shadowOf(nm).getNotification(2);
		assertEquals("Dos barras por el precio de una", shadowOf(promo).getContentText());
		Intent abrePromo = shadowOf(promo.contentIntent).getSavedIntent();
		assertEquals("PR1", abrePromo.getStringExtra("idPromo"));

		MostrarPromocion p = abre(MostrarPromocion.class, abrePromo);
		// Coming from a notification, the page shows the home button as well as the identify
		// button.
		assertTrue(visible(p, R.id.btInicio) && visible(p, R.id.btIdentPromo));
		pulsa(p, R.id.btInicio);
		assertEquals(Inicio.class.getName(), siguiente(p).getComponent().getClassName());

		servicio.startCommand(0, 3);
		// A third start finds nothing more to show.
		assertNull(shadowOf(nm).getNotification(3));
	}

	@Test
	public void sinRegistroElServicioNoPideAvisos() {
		dispositivo("dev-noti-sin", "");
		Robolectric.buildService(ServicioiCard.class).create().startCommand(0, 1);
		assertEquals("", g.getUsuario());
		// Without a stored user no notifications appear.
		assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
	}

	@Test
	public void imagenConRutaNoSaleDeSuCarpeta() {
		Util utl = new Util(app);
		utl.grabaFicheroImagen("../fuera.png", new ByteArrayInputStream(new byte[] { 1 }));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "iCard/fuera.png").exists());
		// Storing credentials makes sure the target file exists, so the null below comes from the
		// path being refused, not from a missing file.
		utl.guardarDatosUsuario("ANA", "x");
		assertNull(utl.recuperaFicheroImagen("../../../files/registro.dat"));
	}

	@Test
	public void alArrancarElTelefonoSeProgramaElServicio() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		ScheduledAlarm alarma = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(Global.UPDATE_INTERVAL, alarma.getIntervalMs());
		assertEquals(ServicioiCard.class.getName(),
				shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName());
	}
}
