/*
 * Keeps one ServidorFidelidad in a field for the whole JUnit run: testRunStarted starts it from
 * the stubs/servidor folder and testRunFinished stops that same instance, so both callbacks must
 * fire once and in that order.
 */
import java.io.File;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

// Arranca un servidor sustituto nuevo antes de las pruebas y lo para después (surefire, pom.xml).
public class ArranqueServidor extends RunListener {

	private ServidorFidelidad servidor;

	@Override
	public void testRunStarted(Description descripcion) throws Exception {
		// The path is relative, so it resolves against the working directory the tests run in.
		servidor = ServidorFidelidad.arrancar(new File("stubs/servidor"));
	}

	@Override
	public void testRunFinished(Result resultado) {
		servidor.parar();
	}
}
