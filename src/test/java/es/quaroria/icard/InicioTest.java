/*
 * Starts Inicio with different device IDs and checks where it leads: the merchant list, a single
 * card, an empty card, the registration screen, or a toast for a user without merchants, an
 * outdated version or an unreachable server. The user in Global starts empty in each test, so
 * Inicio has to fetch it itself.
 */
package es.quaroria.icard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

// Arranque de la app
public class InicioTest extends PruebaApp {

	@Test
	public void variosComerciosMuestraLaListaYAbreElElegido() {
		dispositivo("dev-ana", "");
		Inicio inicio = abre(Inicio.class, null);

		ListView lista = (ListView) inicio.findViewById(R.id.listInicio);
		assertEquals(2, lista.getAdapter().getCount());
		// Builds the row through the adapter, so the check works whether or not the ListView has
		// laid it out.
		View fila = lista.getAdapter().getView(1, null, lista);
		assertEquals("Librería Luna", ((TextView) fila.findViewById(R.id.title)).getText().toString());
		assertEquals("Libros y papelería", ((TextView) fila.findViewById(R.id.desc)).getText().toString());
		muestra("logo_luna.png", fila.findViewById(R.id.icon));
		assertEquals("ANA", g.getUsuario());

		// Opening Inicio also schedules the repeating alarm that starts ServicioiCard every
		// UPDATE_INTERVAL.
		ScheduledAlarm alarma = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(Global.UPDATE_INTERVAL, alarma.getIntervalMs());
		assertEquals(ServicioiCard.class.getName(),
				shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName());

		// Position 1 is the second merchant, whose card opens with code C2.
		lista.performItemClick(fila, 1, 1);
		Intent tarjeta = siguiente(inicio);
		assertEquals("es.quaroria.icard.TarjetaComercio", tarjeta.getAction());
		assertEquals("C2", tarjeta.getStringExtra("comercio"));
	}

	@Test
	public void unComercioAbreSuTarjetaYNingunoUnaVacia() {
		dispositivo("dev-luis", "");
		Inicio inicio = abre(Inicio.class, null);
		assertEquals("C2", siguiente(inicio).getStringExtra("comercio"));
		// With a single merchant Inicio hands over to its card and closes.
		assertTrue(inicio.isFinishing());

		dispositivo("dev-eva", "");
		inicio = abre(Inicio.class, null);
		// Having no merchant still opens a card, with an empty code.
		assertEquals("", siguiente(inicio).getStringExtra("comercio"));
	}

	@Test
	public void terminalDesconocidoPideRegistroYDespuesVuelveAComprobar() {
		dispositivo("dev-inicio-nuevo", "");
		Inicio inicio = abre(Inicio.class, null);
		assertEquals("Error en la compr. de usuario:NO REGISTRADO", toast());
		Intent registro = siguiente(inicio);
		assertEquals("es.quaroria.icard.NuevoRegistro", registro.getAction());

		// Registers the user directly on the server, as the registration screen would, before
		// reporting RESULT_OK back to Inicio, which then checks the device again and finds the
		// user.
		new AccesoWS(app).sf_registraUsuario("INICIONUEVO", "clave", "30", "M", "28001");
		shadowOf(inicio).receiveResult(registro, Activity.RESULT_OK, null);
		assertEquals("INICIONUEVO", g.getUsuario());
		assertEquals("", siguiente(inicio).getStringExtra("comercio"));

		dispositivo("dev-inicio-otro", "");
		inicio = abre(Inicio.class, null);
		// Cancelling registration closes Inicio.
		shadowOf(inicio).receiveResult(siguiente(inicio), Activity.RESULT_CANCELED, null);
		assertTrue(inicio.isFinishing());
	}

	@Test
	public void registradoSinListaDeComerciosAvisaSinPedirRegistro() {
		dispositivo("dev-huerfano", "");
		Inicio inicio = abre(Inicio.class, null);
		assertEquals("Error al recibir lista de comercios.", toast());
		// A registered user with no merchant list gets only the toast and is not sent to
		// registration.
		assertNull(siguiente(inicio));
	}

	@Test
	public void versionAntiguaSeRechaza() {
		dispositivo("dev-ana", "");
		// Lowers the installed version code so Inicio refuses to continue.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("es.quaroria.icard").versionCode = 1;
		abre(Inicio.class, null);
		assertEquals("Debe actualizar la versión de la App", toast());
	}

	@Test
	public void sinDireccionDelServidorAvisaYCierra() throws Exception {
		// URLwico is private, so reflection swaps it on the shared Global instance; the finally
		// block puts back both it and the previous handler, or later tests would keep the broken
		// address.
		Field url = Global.class.getDeclaredField("URLwico");
		url.setAccessible(true);
		String real = (String) url.get(g);
		// Un hilo que muere en segundo plano cierra la app en el teléfono.
		List<Throwable> caidas = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler previo = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions from background threads would otherwise go unseen here; collecting them lets
		// the test require that none was thrown.
		Thread.setDefaultUncaughtExceptionHandler((hilo, e) -> caidas.add(e));
		try {
			// Two addresses that give no server IP: each must end in the same toast, a closed
			// screen and no next activity.
			for (String sinIP : new String[] { "http://www.fidelidad.example/NoExiste.aspx", "http://127.0.0.1:1/DameServidor.aspx" }) {
				url.set(g, sinIP);
				Inicio inicio = abre(Inicio.class, null);
				assertEquals("Error al obtener IP Servidor", toast());
				assertTrue(inicio.isFinishing());
				assertNull(siguiente(inicio));
			}
			assertEquals(List.of(), caidas);
		} finally {
			url.set(g, real);
			Thread.setDefaultUncaughtExceptionHandler(previo);
		}
	}
}
