/*
 * Covers the account screens: NuevoRegistro registers a new device user or shows the current one,
 * CambioTerminal moves an account to this device, and releasing the device deletes the account.
 * Outcomes are checked in the credentials Util stores on the phone and, through
 * usuarioDelTerminal, in what the server reports for the device.
 */
package es.quaroria.icard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

// Registro, cambio y liberación de terminal
public class RegistroTest extends PruebaApp {

	private String usuarioDelTerminal() {
		// Asks the server who owns this device and reads USU inside the MSG element; empty when
		// nobody does.
		return new Util(app).getTagValue("USU", new Util(app).dameElemento("MSG", new AccesoWS(app).sf_compruebaUsuario()));
	}

	@Test
	public void registroGuardaUsuarioYTerminal() {
		dispositivo("dev-reg-nuevo", "");
		NuevoRegistro r = abre(NuevoRegistro.class, null);
		// Lower case and a trailing space: the name is stored trimmed and upper-cased, while the
		// password is kept as typed.
		escribe(r, R.id.txtUsuario, "regnuevo ");
		escribe(r, R.id.txtPassword, "secreto");
		escribe(r, R.id.txtEdad, "40");
		escribe(r, R.id.txtCodPostal, "41001");
		pulsa(r, R.id.mujer);
		pulsa(r, R.id.buttonOK);

		assertTrue(r.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		assertArrayEquals(new String[] { "REGNUEVO", "secreto" }, new Util(app).obtenerDatosUsuario());
		assertEquals("REGNUEVO", usuarioDelTerminal());
	}

	@Test
	public void registroPideElPrimerCampoVacioYAvisaDelFallo() {
		dispositivo("dev-reg-fallo", "");
		NuevoRegistro r = abre(NuevoRegistro.class, null);
		// Empty fields are reported one at a time, the first missing one first.
		pulsa(r, R.id.buttonOK);
		assertEquals("Debe rellenar el usuario.", toast());
		escribe(r, R.id.txtUsuario, "ANA");
		escribe(r, R.id.txtPassword, "otra");
		escribe(r, R.id.txtEdad, "30");
		pulsa(r, R.id.buttonOK);
		assertEquals("Debe rellenar el código postal.", toast());

		escribe(r, R.id.txtCodPostal, "28001");
		pulsa(r, R.id.buttonOK);
		// The server refuses this user; the screen stays open and nothing is stored.
		assertEquals("Fallo al registrar el usuario.", toast());
		assertFalse(r.isFinishing());
		assertEquals("", new Util(app).obtenerDatosUsuario()[0]);
	}

	@Test
	public void usuarioRegistradoVeSuNombreBloqueado() {
		dispositivo("dev-ana", "ANA");
		// The password field is filled from Global, and the name field is locked for an existing
		// user.
		g.setPassword("CLAVE1");
		NuevoRegistro r = abre(NuevoRegistro.class, null);
		EditText usuario = (EditText) r.findViewById(R.id.txtUsuario);
		assertEquals("ANA", usuario.getText().toString());
		assertFalse(usuario.isEnabled());
		assertEquals("CLAVE1", ((EditText) r.findViewById(R.id.txtPassword)).getText().toString());

		pulsa(r, R.id.lblCambioTerminal);
		assertEquals("es.quaroria.icard.CambioTerminal", siguiente(r).getAction());
	}

	@Test
	public void cambioDeTerminalPasaLaCuentaAEsteTelefono() {
		dispositivo("dev-cambio-nuevo", "");
		CambioTerminal c = abre(CambioTerminal.class, null);
		String texto = ((TextView) c.findViewById(R.id.lbltexto)).getText().toString();
		// The text shows this device's ID and no longer contains xxxx.
		assertTrue(texto.contains("DEV-CAMBIO-NUEVO") && !texto.contains("xxxx"));

		pulsa(c, R.id.buttonOK);
		assertEquals("Debe rellenar el usuario.", toast());
		escribe(c, R.id.txtUsuario, "cambio");
		pulsa(c, R.id.buttonOK);
		assertEquals("Debe rellenar el password.", toast());

		escribe(c, R.id.txtPassword, "mala");
		pulsa(c, R.id.buttonOK);
		assertEquals("Fallo al realizar el cambio.", toast());

		// A fresh screen is opened for the good attempt.
		c = abre(CambioTerminal.class, null);
		escribe(c, R.id.txtUsuario, "cambio");
		escribe(c, R.id.txtPassword, "clave11");
		pulsa(c, R.id.buttonOK);
		assertEquals("Cambio realizado. Reinicie la aplicación", toast());
		assertTrue(c.isFinishing());
		assertArrayEquals(new String[] { "CAMBIO", "clave11" }, new Util(app).obtenerDatosUsuario());
		assertEquals("CAMBIO", usuarioDelTerminal());
	}

	@Test
	public void liberarTerminalEliminaLaCuenta() throws Exception {
		dispositivo("dev-libre", "LIBRE");
		NuevoRegistro r = abre(NuevoRegistro.class, null);
		pulsa(r, R.id.lblLiberarTerminal);
		// acepta waits for the confirming toast, and the assert repeats the check because acepta
		// gives up silently.
		acepta(() -> "Cuenta eliminada".equals(toast()));
		assertEquals("Cuenta eliminada", toast());
		assertEquals("", usuarioDelTerminal());

		// A second release finds no account left and fails.
		pulsa(r, R.id.lblLiberarTerminal);
		acepta(() -> "Error al eliminar la cuenta".equals(toast()));
		assertEquals("Error al eliminar la cuenta", toast());
	}
}
