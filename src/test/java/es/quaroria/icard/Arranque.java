/*
 * Walks at most two screens: it builds the launcher activity, prints its title, its visible text
 * tree and any toast, then resolves the next started intent to an activity class and builds that
 * one the same way. muestra does the printing by recursing through the view hierarchy.
 */
package es.quaroria.icard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Arranca la app como la lanzaria el usuario, en Robolectric (no es una prueba: surefire no la
 * ejecuta salvo con -Dtest=Arranque). El ANDROID_ID del dispositivo sale de -Ddispositivo.
 * Muestra la pantalla de inicio y aquella a la que pasa.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Test
	public void arranca() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, System.getProperty("dispositivo", "dev-ana"));
		// The same intent a home screen would send, so Inicio sees a real launch.
		Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("es.quaroria.icard");
		Activity actual = Robolectric.buildActivity(Inicio.class, lanzador).setup().get();
		for (int paso = 0; actual != null && paso < 2; paso++) {
			System.out.println("== Pantalla " + actual.getClass().getSimpleName() + ": " + actual.getTitle()
					+ (actual.isFinishing() ? " (cerrada)" : ""));
			muestra(actual.getWindow().getDecorView(), "   ");
			// Reset after printing so a toast from this screen is not reported again for the next
			// one.
			if (ShadowToast.shownToastCount() > 0)
				System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
			Intent siguiente = shadowOf(actual).getNextStartedActivity();
			// Cleared first so the loop ends when no activity was started.
			actual = null;
			if (siguiente != null) {
				// The intent may carry only an action, so the package manager maps it to the
				// declared activity class name before it is built.
				Class<?> clase = Class.forName(RuntimeEnvironment.getApplication().getPackageManager()
						.resolveActivity(siguiente, 0).activityInfo.name);
				System.out.println("-> pasa a " + clase.getSimpleName() + " " + siguiente.getExtras());
				actual = Robolectric.buildActivity(clase.asSubclass(Activity.class), siguiente).setup().get();
			}
		}
	}

	/**
	 * Hidden views and everything below them are skipped. A TextView, buttons and edit fields
	 * included, prints its text, or its hint when the text is empty. A ListView prints every
	 * adapter row, built fresh through getView instead of its attached children, one level deeper
	 * by appending "- " to the indent; other groups recurse with the same indent.
	 */
	private static void muestra(View v, String sangria) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence texto = ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() : ((TextView) v).getHint();
			if (texto != null)
				System.out.println(sangria + texto);
		}
		if (v instanceof ListView) {
			ListView lista = (ListView) v;
			for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getCount(); i++)
				muestra(lista.getAdapter().getView(i, null, lista), sangria + "- ");
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				muestra(((ViewGroup) v).getChildAt(i), sangria);
	}
}
