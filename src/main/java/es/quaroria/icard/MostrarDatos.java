/*
 * Shows the "titulo" and "datos" string extras of the launching Intent in two TextViews. On any
 * exception it shows a ".Error:1" toast and leaves the activity open.
 */
package es.quaroria.icard;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

// Muestra un titulo y un texto recibidos en el Intent

public class MostrarDatos extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.mostrardatos);
			
		    TextView txt = (TextView)findViewById(R.id.titulo);
		    txt.setText(getIntent().getStringExtra("titulo"));
		    TextView txt1 = (TextView)findViewById(R.id.datos);
		    txt1.setText(getIntent().getStringExtra("datos"));

		}catch(Exception e){
			Toast.makeText(this, ".Error:1",Toast.LENGTH_LONG).show();
		}
		
	}

}
