/*
 * Drives the Grupos screen opened from card C1 for devices in different roles: no group,
 * administrator, a full group and plain member. Rows and checkboxes are found by tag inside
 * scrollView3, name prompts are answered through the latest dialog, and every change is checked
 * again on a freshly opened screen so the result comes from the server.
 */
package es.quaroria.icard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

// Grupos
public class GruposTest extends PruebaApp {

	private Grupos grupos(String dispositivo, String usuario) {
		dispositivo(dispositivo, usuario);
		return abre(Grupos.class, desdeTarjeta("C1", R.id.grupos));
	}

	/**
	 * Slots are numbered from 1 and tagged usr1, usr2 and so on; unused slots stay in the layout
	 * hidden, so isShown is false rather than the lookup returning null.
	 */
	private TextView fila(Grupos gr, int n) {
		return (TextView) gr.findViewById(R.id.scrollView3).findViewWithTag("usr" + n);
	}

	private CheckBox marca(Grupos gr, int n) {
		return (CheckBox) gr.findViewById(R.id.scrollView3).findViewWithTag("chk" + n);
	}

	private void nombre(String texto) throws Exception {
		((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.pregunta)).setText(texto);
		// The supplier is true at once, so acepta idles the main looper a single time and returns;
		// the toast checked next must already be posted by then.
		acepta(() -> true);
	}

	@Test
	public void sinGrupoSoloSePuedeCrearUno() throws Exception {
		Grupos gr = grupos("dev-solo", "SOLO");
		assertTrue(visible(gr, R.id.buttonCrearGrupo));
		assertFalse(visible(gr, R.id.buttonAnadirUsuario) || visible(gr, R.id.buttonEliminar));
		assertFalse(fila(gr, 20).isShown() || marca(gr, 20).isShown());

		pulsa(gr, R.id.buttonCrearGrupo);
		// An empty name shows no toast and does not close the screen.
		nombre("");
		assertNull(toast());
		assertFalse(gr.isFinishing());
		pulsa(gr, R.id.buttonCrearGrupo);
		// The name is stored upper-cased, as the toast and the reopened screen show.
		nombre("amigos");
		assertEquals("Grupo AMIGOS creado.", toast());
		assertEquals("AMIGOS", ((TextView) grupos("dev-solo", "SOLO").findViewById(R.id.idGrupo)).getText().toString());
	}

	@Test
	public void administradorAnadeYBorraUsuariosMarcados() throws Exception {
		Grupos gr = grupos("dev-maria", "MARIA");
		assertEquals("FAMILIA", ((TextView) gr.findViewById(R.id.idGrupo)).getText().toString());
		assertEquals(Color.RED, fila(gr, 1).getCurrentTextColor());
		assertEquals("ROSA", fila(gr, 3).getText().toString());
		assertTrue(marca(gr, 3).isShown());
		assertFalse(fila(gr, 4).isShown());

		// Only checked rows are deleted, and the toast reports how many.
		marca(gr, 3).setChecked(true);
		pulsa(gr, R.id.buttonEliminar);
		assertEquals("1 usuarios borrados del grupo.", toast());
		gr = grupos("dev-maria", "MARIA");
		assertFalse(fila(gr, 3).isShown());

		pulsa(gr, R.id.buttonAnadirUsuario);
		nombre("nuevosocio");
		assertEquals("Usuario NUEVOSOCIO añadido al grupo.", toast());
		// The new member takes the freed third slot.
		assertEquals("NUEVOSOCIO", fila(grupos("dev-maria", "MARIA"), 3).getText().toString());
	}

	@Test
	public void elVigesimoMiembroMarcadoSeBorra() {
		// Twenty members fill every slot, so this checks that the last one can also be checked and
		// deleted.
		Grupos gr = grupos("dev-jefe", "JEFE");
		assertEquals("SOCIO20", fila(gr, 20).getText().toString());
		marca(gr, 20).setChecked(true);
		pulsa(gr, R.id.buttonEliminar);
		assertEquals("1 usuarios borrados del grupo.", toast());
		assertFalse(fila(grupos("dev-jefe", "JEFE"), 20).isShown());
	}

	@Test
	public void miembroSinCasillasSeBorraASiMismo() {
		Grupos gr = grupos("dev-paco", "PACO");
		assertTrue(fila(gr, 2).isShown());
		// A plain member gets no checkboxes and no add button; the delete button then removes the
		// member itself.
		assertFalse(marca(gr, 2).isShown() || visible(gr, R.id.buttonAnadirUsuario));
		pulsa(gr, R.id.buttonEliminar);
		assertEquals("Ha salido del grupo VECINOS.", toast());
		assertFalse(visible(grupos("dev-paco", "PACO"), R.id.buttonEliminar));
	}
}
