/*
 * Screen that sends a user name and password for this device to the service, and on a success
 * reply stores them in Global and through Util. onCreate shows the device's ANDROID_ID inside the
 * label text; onClickOK checks the fields, calls AccesoWS.sf_CambioTerminal synchronously and
 * closes the screen.
 */
package es.quaroria.icard;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class CambioTerminal extends Activity {
	
	private final String modulo = "CaTe";
	Util utl;
	Global g;
	private AccesoWS accWS;

	/**
	 * The helpers are built in the constructor, before onCreate runs, with this activity as their
	 * context.
	 */
	public CambioTerminal() {
		utl = new Util(this);
		g = Global.getInstance();
		accWS = new AccesoWS(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String texto;
		TextView lbltexto;
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cambioterminal);
		
		lbltexto=(TextView) findViewById(R.id.lbltexto);
		texto = lbltexto.getText().toString();
		// Replaces every xxxx placeholder in the label's layout text with the uppercased
		// ANDROID_ID.
		texto = texto.replace("xxxx",Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID).toUpperCase());
		lbltexto.setText(texto);
		
	}
	
	public void onClickOK(View boton) {
		EditText tBox;
		String usuario, password;
		String respuesta;
		
		/* Comprueba Nombre de usuario */
		tBox = (EditText) findViewById(R.id.txtUsuario);
		if (tBox.getText().length()==0) {
			Toast.makeText(getBaseContext(), "Debe rellenar el usuario.",
					Toast.LENGTH_LONG).show();
			return;
		}
		// User names are uppercased and trimmed, while passwords are only trimmed, so the stored
		// password keeps its case.
		usuario = tBox.getText().toString().toUpperCase().trim();

		/* Comprueba Password */
		tBox = (EditText) findViewById(R.id.txtPassword);
		if (tBox.getText().length()==0) {
			Toast.makeText(getBaseContext(), "Debe rellenar el password.",
					Toast.LENGTH_LONG).show();
			return;
		}
		password = tBox.getText().toString().trim();

		respuesta = accWS.sf_CambioTerminal(usuario, password);

		// Success means the marker appears anywhere in the reply; an empty or error reply takes
		// the else branch.
		if (respuesta.indexOf("<RES>OK</RES>") != -1) {

			g.setUsuario(usuario);
			g.setPassword(password);
			utl.guardarDatosUsuario(usuario, password);
			Toast.makeText(this, "Cambio realizado. Reinicie la aplicación", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "Fallo al realizar el cambio.", Toast.LENGTH_LONG)
					.show();
		}
		
		// RESULT_OK is set whether or not the change succeeded; only onClickCANCEL reports
		// RESULT_CANCELED.
		this.setResult(RESULT_OK);
		finish();

	}
	
	public void onClickCANCEL(View boton) {
		
		this.setResult(RESULT_CANCELED);
		finish();
	}

}
