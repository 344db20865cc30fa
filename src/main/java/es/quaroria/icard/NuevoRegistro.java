/*
 * Registers the user, or lets an already registered user change the password, by sending the form
 * to AccesoWS and storing the accepted name and password in Global and through Util. It also
 * offers moving the account to another terminal and releasing this one. The caller learns the
 * outcome from the activity result. It gets RESULT_OK only after a successful registration, and
 * RESULT_CANCELED on cancel or on return from the terminal change screen.
 */
package es.quaroria.icard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import org.w3c.dom.Element;

public class NuevoRegistro extends Activity {

	Util utl=new Util(this);
	Global g=Global.getInstance();

	AccesoWS	accWS=new AccesoWS(this);
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nuevoregistro); 

		// A non-empty stored user name means registration was done before; the name is locked so
		// only the password can change.
		if(g.getUsuario().length()>0){
			// El usuario ya está registrado y entra a cambiar los datos de registro.
			EditText txtBox = (EditText) findViewById(R.id.txtUsuario);
			txtBox.setText(g.getUsuario());
			txtBox.setEnabled(false);
			txtBox = (EditText) findViewById(R.id.txtPassword);
			txtBox.setText(g.getPassword());
		}
		
	}

    public void onClickOK(View boton)
    {
    	String sexo="";
		EditText txtBox = (EditText) findViewById(R.id.txtUsuario);
		// Fields are checked one at a time in screen order (user, password, age, postal code), and
		// only the first empty one is reported.
		if (txtBox.getText().length()==0){
    		Toast.makeText(getBaseContext(), "Debe rellenar el usuario.", Toast.LENGTH_LONG).show();
		}else{
			// Obtiene el nombre del usuario
			String usuario=txtBox.getText().toString().toUpperCase().trim();
			// Obtiene el password
			txtBox = (EditText) findViewById(R.id.txtPassword);
			if (txtBox.getText().length()==0){
	    		Toast.makeText(getBaseContext(), "Debe rellenar el password.", Toast.LENGTH_LONG).show();    				
			}else{				
					String password=txtBox.getText().toString().trim();
					// Obtiene la edad
					txtBox = (EditText) findViewById(R.id.txtEdad);
					if (txtBox.getText().length()==0){
						Toast.makeText(getBaseContext(), "Debe rellenar la edad.", Toast.LENGTH_LONG).show();    				
					}else{
						String edad=txtBox.getText().toString();
						// Obtiene el código postal
						txtBox = (EditText) findViewById(R.id.txtCodPostal);
						if (txtBox.getText().length()==0){
							Toast.makeText(getBaseContext(), "Debe rellenar el código postal.", Toast.LENGTH_LONG).show();    				
						}else{
							String codPostal=txtBox.getText().toString(); 
							// Obtiene el sexo
							RadioButton radioB = (RadioButton) findViewById(R.id.hombre);
							// If neither option is checked, sexo stays empty; if both read as
							// checked, the later check makes it "M".
							if (radioB.isChecked())
							{
								sexo="H";
							}
							radioB = (RadioButton) findViewById(R.id.mujer);
							if (radioB.isChecked())
							{
								sexo="M";
							}
							
							// The device id is stored upper case in Global before the web service
							// call, so it is set even when registration fails.
							g.setDeviceID(Settings.Secure.getString(this.getContentResolver(),
					                Settings.Secure.ANDROID_ID).toUpperCase());
							// Llama al webservice
							String res=accWS.sf_registraUsuario(usuario, password, edad, sexo,codPostal);
							// Any response containing "RES>OK" counts as success; the globals and
							// saved user data change only then.
							if(res.indexOf("RES>OK")!=-1 ){
								// Actualiza el estado de las variables globales de usuario
								g.setUsuario(usuario);
								g.setPassword(password);
								utl.guardarDatosUsuario(usuario, password);
								this.setResult(RESULT_OK);
								// Sale de la actividad de pantalla.
								this.finish(); 
							}else{
								// Muestra el mensaje de que ha fallado el registro.
    							Toast.makeText(getBaseContext(), "Fallo al registrar el usuario.", Toast.LENGTH_LONG).show();								
							}
						}
					}
			}
		}
    }

    public void onClickCANCEL(View boton)
    {
    	this.setResult(RESULT_CANCELED);
    	this.finish();
    }	    

	public void cambioTerminal_click(View txt) 
	{ 		
		Intent i = new Intent("es.quaroria.icard.CambioTerminal");
	    // onActivityResult does not check this request code and reacts to any result.
	    int request_Code = 1;
	    startActivityForResult(i, request_Code);
	}		
	
	public void liberarTerminal_click(View txt) 
	{ 		
		AlertDialog.Builder build = new AlertDialog.Builder(this); 
		build.setIcon(R.drawable.ic_launcher); 
		build.setTitle("Liberar Terminal."); 
		build.setMessage("Se eliminarán los datos del usuario");	         
		build.setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
		{	public void onClick(DialogInterface dialog, int boton)
		{	    	
            final NuevoRegistro registro = NuevoRegistro.this;
		    ProgressDialog pd = ProgressDialog.show(registro, "Procesando", "Espere unos segundos...", true, false);
		    	 Thread thread = new Thread() {
		             public void run() {
		   				// Llama al webservice
		       			String res=accWS.sf_liberarTerminal();
		       			Element ele=utl.dameElemento("MSG", res);
       					if (ele!=null){
       						if (utl.getTagValue("RES", ele).equals("OK"))
       							runOnUiThread(new Runnable() {
       								public void run() {
       									Toast.makeText(getApplicationContext(),"Cuenta eliminada", Toast.LENGTH_SHORT).show();
       								}
       							});
       					    else
       					    	runOnUiThread(new Runnable() {
       					    		public void run() {
       					    			Toast.makeText(getApplicationContext(),"Error al eliminar la cuenta", Toast.LENGTH_SHORT).show();
       					    		}
       					    	});       					        	  
       					}else{
       						runOnUiThread(new Runnable() {
       							public void run() {
       								Toast.makeText(getApplicationContext(),"Fallo al intentar el borrado.", Toast.LENGTH_SHORT).show();
       							}
       						});
       						registro.finish();
       					} 
		   			pd.dismiss();
		   		}
		   	};
		   	 thread.start();
	    	}
	    });
		
	        build.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int boton)
				{
					
				}
			});
			build.create();
			build.show();		
	}		
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Whatever the terminal change screen returns, this screen closes and reports
    	// RESULT_CANCELED to its own caller.
    	this.setResult(RESULT_CANCELED);
    	this.finish();
    }

}
