/*
 * Shows one promotion picked from an XML list passed in the launching intent, matched by the
 * "idPromo" extra against each PROMO's ID. onCreate clears the notification that opened it and
 * logs the visit through AccesoWS. It then draws the large image and uses the use counters to
 * decide whether the identification button and the used stamp appear. The matched element is kept
 * in Promocion and its DESC in descPromo. The share, identification and info handlers read these
 * later, so they only act after onCreate has found a match.
 */
package es.quaroria.icard;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MostrarPromocion extends Activity {
	private AccesoWS accWS=new AccesoWS(this);
	Util utl=new Util(this);
	Global g=Global.getInstance();

	TextView mTextField;
	ImageView img;
	String descPromo="";
	String idPromo="";
	ProgressDialog dialogo;
	Element Promocion=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.mostrarpromocion);
			Button btn=(Button) findViewById(R.id.btInicio);
			try
			{
				Bundle b=this.getIntent().getExtras();
				// getExtras() returns null when no extras were sent; the surrounding catch then
				// skips the notification reset and leaves the button as laid out.
				int notID=b.getInt("notID");
				// Reseteamos la notificacion
				NotificationManager nm=(NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
				nm.cancel(notID);
				
				// A positive notID means the screen was opened from a notification, so a button to
				// the start screen is offered.
				if (notID>0)
					btn.setVisibility(View.VISIBLE);
				else
					btn.setVisibility(View.INVISIBLE);
			}
			catch(Exception e){}
			if(getIntent().getStringExtra("datosPromos").indexOf("<VERSION>VERSION INCORRECTA")>0){
				Toast.makeText(this, "Versión no válida. Debe actualizarla", Toast.LENGTH_LONG).show();	    	
				finish();
			}else{
				String idComercio=getIntent().getStringExtra("idComercio");
				String idPromo=getIntent().getStringExtra("idPromo");
				// The visit is logged before parsing, so it is recorded even when no matching
				// promotion is found.
				accWS.sf_registraActividad("CONSULTA_PROMO", idComercio, idPromo,"","","");

				try{
					// Buscamos la promoción indicada.
					NodeList promos= utl.dameElemento("PROMOCIONES", getIntent().getStringExtra("datosPromos")).getElementsByTagName("PROMO");
					for (int i=0; i < promos.getLength(); i++) {
						// The first PROMO whose ID equals idPromo wins; a parse failure leaves
						// Promocion null and ends in the "No hay promoción." toast.
						if(idPromo.equals(utl.getTagValue("ID", (Element) promos.item(i)))){
							// Datos Dinámicos.
							Promocion=(Element) promos.item(i);
							break;
						}
					}
				}catch (Exception e) {}
				// Muestra el cartel de la promoción
				if(Promocion!=null){
					// Cartel de la promoción.
					String cartel=utl.getTagValue("IMAGEN_GR", Promocion);
					descPromo=utl.getTagValue("DESC", Promocion);
		
					// Both empty and "-" mean the promotion has no large image.
					if(!cartel.equals("") && !cartel.equals("-")){
						ImageView img=(ImageView)findViewById(R.id.imgPromocion);
						img.setImageBitmap(utl.recuperaFicheroImagen(cartel));
					}
					
					//Oculta el botón de obtener ID si se han agotado los usos o si el número máximo de usos es 0
					int numMaxUsos=Integer.parseInt(utl.getTagValue("NUM_MAX_USOS",Promocion));
					int numUsos=Integer.parseInt(utl.getTagValue("NUM_USOS",Promocion));
					
					// Example: with a maximum of 3 and 3 uses the button is hidden; a maximum of 0
					// hides it too, since no uses are allowed.
					if(numUsos>=numMaxUsos || numMaxUsos==0){
						TextView txtV=(TextView)findViewById(R.id.btIdentPromo);
						txtV.setVisibility(View.INVISIBLE);	    	
					}
					// The used stamp appears only when a nonzero limit is reached, e.g. 3 of 3,
					// and not for a maximum of 0.
					if(numUsos>=numMaxUsos && numMaxUsos!=0){
						ImageView imgV=(ImageView) findViewById(R.id.imgLocUtilizado);
						imgV.setVisibility(View.VISIBLE);
					}
					
				
				}else{
					Toast.makeText(this, "No hay promoción.",Toast.LENGTH_LONG).show();
				}
			}			
		}catch(Exception e){
			Toast.makeText(this, ".Error:1", Toast.LENGTH_LONG).show();  	
		}
	}

	public void btnWhatsapp_click(View v) 
	{
		utl.compartir("com.whatsapp", descPromo);
	}

	public void btnTwitter_click(View v) 
	{
		utl.compartir("com.twitter.android", descPromo);
	}


	public void btnIdentPromo_click(View v) 
	{
		try{
			if(Promocion!=null){
				Intent i = new Intent("es.quaroria.icard.Mostrar_ID");
				// En este extra se obtiene el id actual.
				i.putExtra("id",g.getDeviceID()+"-"+utl.getTagValue("ID", Promocion));
				startActivity(i);
			}
	 	}catch(Exception e){
			Toast.makeText(this, ".Error:2" , Toast.LENGTH_LONG).show();                	
		}
	}


	public void btnInfoPromo_click(View v) 
	{
		try{
			if(Promocion!=null){
				Intent i = new Intent("es.quaroria.icard.MostrarDatos");
				i.putExtra("titulo",utl.getTagValue("NOMBRE", Promocion));
				i.putExtra("datos",utl.getTagValue("INFO", Promocion));
				startActivity(i);					
			}
	 	}catch(Exception e){
			Toast.makeText(this, ".Error:2", Toast.LENGTH_LONG).show();                	
		}

	}


	public void btnInicio_click(View v) 
	{
		try{
			Bundle b=this.getIntent().getExtras();
			int notID=b.getInt("notID");
			// Follows the rule in onCreate: with a nonzero notification id the start screen is
			// opened, otherwise this screen just closes.
			if (notID!=0){
				Intent i = new Intent(this,Inicio.class);
				startActivity(i);
			}else
				this.finish();
		}catch(Exception e){
			this.finish();
		}
	}


}
