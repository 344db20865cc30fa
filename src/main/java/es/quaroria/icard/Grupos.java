/*
 * Shows the current user's group from the web service and lets them act on it. onCreate fetches
 * the group data once and chooses one of three screens. With no group there is only a create
 * button. The group's admin sees checkboxes plus add and delete buttons. Other members get only a
 * delete button, which removes themselves. onCreate stores idGrupo, usuAdm and administrador, and
 * MuestraUsuarios, onClickEliminar and the dialog listeners read them later. Each web-service
 * action shows the returned text in a Toast and then finishes the activity.
 */
package es.quaroria.icard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Grupos extends Activity{
	// Muestra un dialogo con la lista de usuarios pertenecientes al grupo actual.
	// Si el usuario es el administrador, puede eliminar usuarios.
	// Tambien puede crear un grupo, o añadir usuarios al grupo existente.
	private final String modulo="Grp";
	private AccesoWS accWS = new AccesoWS(this);
	Global g = Global.getInstance();
	Util utl = new Util(this);
	/**
	 * Number of fixed user rows. The loops look up views tagged usr1..usr20 and chk1..chk20 and
	 * expect all of them to exist. A group with more than 20 users shows only the first 20.
	 */
	private final int MAX_USUS = 20; 
	
	/**
	 * Set in onCreate from the GRUPO element. The add and delete calls read it later, so it stays
	 * empty when the user has no group.
	 */
	String idGrupo="";
	String nomGrupo="";
	/**
	 * True only when USU_ADM equals the logged-in user. onClickEliminar uses it to choose between
	 * removing checked users and leaving the group.
	 */
	boolean administrador=false;
	String usuAdm = "";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grupos);
		
		String datosGrupo = accWS.sf_datosGrupo();
		try{
			// The only test is whether the text "<RES>OK" appears anywhere in the response. Any
			// other response, including a service error, is shown as the no-group screen.
			if(datosGrupo.indexOf("<RES>OK")==-1){
				// Sin grupo: se muestra solo el boton de crear grupo
				OcultaUsuarios();
				((TextView)findViewById(R.id.idGrupo)).setVisibility(TextView.INVISIBLE);
				((Button) findViewById(R.id.buttonAnadirUsuario)).setVisibility(Button.INVISIBLE);
				((Button) findViewById(R.id.buttonCrearGrupo)).setVisibility(Button.VISIBLE);
				((Button) findViewById(R.id.buttonEliminar)).setVisibility(Button.INVISIBLE);
			} else {
				// Parsea los datos del grupo
				Element ele = utl.dameElemento("GRUPO", datosGrupo);
				idGrupo = utl.getTagValue("ID_GRUPO", ele);
				nomGrupo = utl.getTagValue("NOM_GRUPO", ele);
				// Must be assigned before MuestraUsuarios runs, because that method compares each
				// row against this field to colour the admin red.
				usuAdm = utl.getTagValue("USU_ADM", ele);
				TextView txt = (TextView)findViewById(R.id.idGrupo);
				txt.setText(nomGrupo);
				
				// Exact, case-sensitive string comparison against the user stored in the Global
				// singleton.
				if(usuAdm.equals(g.getUsuario())) {
					administrador = true;
					MuestraUsuarios(datosGrupo, true);	// Muestra los checkBox para poder seleccionarlos
					((Button) findViewById(R.id.buttonAnadirUsuario)).setVisibility(Button.VISIBLE);
					((Button) findViewById(R.id.buttonCrearGrupo)).setVisibility(Button.INVISIBLE);
					((Button) findViewById(R.id.buttonEliminar)).setVisibility(Button.VISIBLE);
					
				} else {
					// Solo el nombre del administrador y el resto de Usuarios
					administrador = false;
					// Non-admins still get the Eliminar button, but for them it removes only
					// themselves from the group.
					MuestraUsuarios(datosGrupo, false);	// Sin checkbox
					((Button) findViewById(R.id.buttonAnadirUsuario)).setVisibility(Button.INVISIBLE);
					((Button) findViewById(R.id.buttonCrearGrupo)).setVisibility(Button.INVISIBLE);
					((Button) findViewById(R.id.buttonEliminar)).setVisibility(Button.VISIBLE);
				}
			}
			
		}catch(Exception e){
			// Any exception while parsing, such as a missing GRUPO element, ends the activity with
			// the code "Grp.Error:1".
			Toast.makeText(this, modulo + ".Error:1", Toast.LENGTH_LONG).show();
			finish(); return;
		}
	}

	/**
	 * Muestra o no el checkbox para seleccionar el usuario a borrar
	 */
	private void MuestraUsuarios(String datosUsus, boolean administrador) {
		ScrollView scr = (ScrollView)findViewById(R.id.scrollView3);

		// Any exception is swallowed, so rows updated before the failure keep their new state and
		// the rest keep their layout state.
		try{
			Element ele = utl.dameElemento("USUARIOS", datosUsus);
			NodeList usus = ele.getElementsByTagName("USUARIO");
			
			// Example: with 3 USUARIO nodes, rows 1-3 are filled and shown and rows 4-20 are
			// hidden.
			for(int i=0;i<MAX_USUS;i++){
				// Tags are 1-based, so i=0 looks up "usr1" and "chk1".
				TextView usu = (TextView)scr.findViewWithTag("usr" + String.valueOf(i + 1));
				CheckBox chk = (CheckBox)scr.findViewWithTag("chk" + String.valueOf(i + 1));
				if(i < usus.getLength()) {
					Node valor = usus.item(i);
					
					// The row text is the value of the first child node, which is the USUARIO
					// element's text.
					usu.setText(valor.getChildNodes().item(0).getNodeValue());
					// El administrador se resalta en rojo
					if(usuAdm.equals(valor.getChildNodes().item(0).getNodeValue())){
						usu.setTextColor(Color.RED); 
					}
					usu.setVisibility(TextView.VISIBLE);
					// This parameter shadows the field of the same name, so the checkbox
					// visibility follows the argument.
					if(administrador) chk.setVisibility(CheckBox.VISIBLE); else chk.setVisibility(CheckBox.INVISIBLE);
				} else {
					usu.setVisibility(TextView.INVISIBLE);
					chk.setVisibility(CheckBox.INVISIBLE);
				}
			}			
		}catch(Exception e){
			
		}
	}

	/**
	 * Used only on the no-group screen, to hide all 20 user rows and checkboxes.
	 */
	private void OcultaUsuarios( ) {
		ScrollView scr = (ScrollView)findViewById(R.id.scrollView3);
		
		for(int i=0;i<MAX_USUS;i++){
			TextView usu = (TextView)scr.findViewWithTag("usr" + String.valueOf(i + 1));
			CheckBox chk = (CheckBox)scr.findViewWithTag("chk" + String.valueOf(i + 1));
			usu.setVisibility(TextView.INVISIBLE);
			chk.setVisibility(CheckBox.INVISIBLE);
		}
	}

	public void onClickCrearGrupo(View v){
		// Id 0 builds the create-group dialog in onCreateDialog. Activity.showDialog calls
		// onCreateDialog only the first time for an id and then reuses the dialog.
		showDialog(0);
	}
	
	public void onClickAnadirUsuario(View v){
		showDialog(1);
	}

	/**
	 * The admin removes every checked user. Anyone else removes themselves.
	 */
	public void onClickEliminar(View v){
		ScrollView scr = (ScrollView)findViewById(R.id.scrollView3);
		if(administrador){
			String usuarios = "";
			for(int i=0;i<MAX_USUS;i++){
				TextView usu = (TextView)scr.findViewWithTag("usr" + String.valueOf(i + 1));
				CheckBox chk = (CheckBox)scr.findViewWithTag("chk" + String.valueOf(i + 1));
				
				// The visibility check skips hidden rows even if their checkbox is checked.
				if(usu.getVisibility() == TextView.VISIBLE && chk.isChecked())
					usuarios += "," + usu.getText();
			}
			if (usuarios.length()>0) {
				// Example: checked rows ANA and LUIS build ",ANA,LUIS", and dropping the first
				// character gives "ANA,LUIS". With nothing checked, no call is made and the
				// activity stays open.
				usuarios = usuarios.substring(1);
				String res = accWS.sf_borrarUsuariosGrupo(idGrupo, usuarios);
				Toast.makeText(getApplicationContext(), res, Toast.LENGTH_SHORT).show();		
				finish(); return;
			}
		} else {
			// El usuario se borra a si mismo del grupo
			String res = accWS.sf_borrarmeDelGrupo();
			Toast.makeText(getApplicationContext(), res, Toast.LENGTH_SHORT).show();		
			finish(); return;
		}
	}
	

    @Override
    protected Dialog onCreateDialog(int id) {
       // Ids other than 0 and 1 return null.
       Dialog dialog = null;
       switch(id) {
       // Nuevo grupo
       case 0:
          // Construye un AlertDialog
          AlertDialog.Builder build = new AlertDialog.Builder(this);
          // Lo inflamos con un layout
          LayoutInflater inflater = getLayoutInflater();
          build.setIcon(R.drawable.ic_launcher);
          build.setTitle("Nombre del grupo:");
          // Inflated without a parent and held as final so the positive-button listener can read
          // the text field later.
          final View view =  inflater.inflate(R.layout.dialogo_pregunta,  null);
          build.setView(view);
          build.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int button) {
                TextView txtView = (TextView) view.findViewById(R.id.pregunta);
                String nombre = txtView.getText().toString();
                // An empty name makes no service call. The dialog simply closes and the activity
                // stays open.
                if(nombre.length()>0){
                	// The name is upper-cased before sending, in the same way Inicio upper-cases
                	// the stored user.
                	String res = accWS.sf_creaGrupo(nombre.toUpperCase());
                	Toast.makeText(getApplicationContext(), res, Toast.LENGTH_SHORT).show();
                	finish(); return;
                }

             }
          });
          build.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int button) {
              }
           });
          dialog = build.create();
       break;
          
       // Anadir usuario
       case 1:
          // Construye un AlertDialog
          AlertDialog.Builder build2 = new AlertDialog.Builder(this);
          // Lo inflamos con un layout
          LayoutInflater inflater2 = getLayoutInflater();
          build2.setIcon(R.drawable.ic_launcher);
          build2.setTitle("Nombre del usuario:");
          final View view2 =  inflater2.inflate(R.layout.dialogo_pregunta,  null);
          build2.setView(view2);
          build2.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int button) {
                TextView txtView = (TextView) view2.findViewById(R.id.pregunta);
                String nombre = txtView.getText().toString();
                if(nombre.length()>0){
                	// Uses idGrupo saved in onCreate, so this dialog is only reachable from the
                	// admin screen.
                	String res = accWS.sf_anadirUsuarioGrupo(idGrupo, nombre.toUpperCase());
                	Toast.makeText(getApplicationContext(), res, Toast.LENGTH_SHORT).show();
                	finish(); return;
                }

             }
          });
          build2.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int button) {
              }
           });
          dialog = build2.create();
       break;

       }
       return dialog;
    }

}
