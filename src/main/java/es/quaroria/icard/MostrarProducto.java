/*
 * Shows one product from a catalogue XML passed in the Intent. onCreate rejects a version-error
 * response and logs a CONSULTA_PRODUCTO activity. It then finds the PRODUCTO whose ID equals
 * "idProducto", keeps it in Producto and its DESC in descProducto, and shows the IMAGEN_GR
 * picture. The click handlers read that state: info opens MostrarDatos with DESC and INFO, tapping
 * the image opens the system viewer, and the share buttons pass descProducto to a named app.
 */
package es.quaroria.icard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// Muestra la imagen de un producto del catalogo del comercio

public class MostrarProducto extends Activity {
	ProgressDialog dialogo;
	ImageView img;
	
	private AccesoWS accWS = new AccesoWS(this);
	Util utl = new Util(this);
	Global g = Global.getInstance();
	Element Producto=null;
	String descProducto="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.mostrarproducto);
			
			// Checked before the activity is logged, so a rejected version sends no
			// CONSULTA_PRODUCTO record.
			if(getIntent().getStringExtra("datosCatalogo").indexOf("<RES>VERSION INCORRECTA</RES>")>0){
				Toast.makeText(this,"Versión no válida. Debe actualizarla",Toast.LENGTH_LONG).show();
				finish(); return;
			}
								
			String idComercio = getIntent().getStringExtra("idComercio");
			String idProducto =  getIntent().getStringExtra("idProducto");
		    
			// Log Actividad:
			accWS.sf_registraActividad("CONSULTA_PRODUCTO", idComercio, "", idProducto, "", "");	
				

			// A separate try, so a missing CATALOGO leaves Producto null and leads to the "No hay
			// producto." toast instead of the generic error.
			try{
				Element el1 = utl.dameElemento("CATALOGO", getIntent().getStringExtra("datosCatalogo"));
				NodeList productos = el1.getElementsByTagName("PRODUCTO");
				for (int i=0; i<productos.getLength(); i++){
					// The first PRODUCTO with a matching ID wins, because the loop breaks there.
					if(idProducto.equals(utl.getTagValue("ID", (Element) productos.item(i)))){
						Producto = (Element) productos.item(i);
						break;
					}
				}
			}catch(Exception e){}
			if(Producto != null){
				String cartel = utl.getTagValue("IMAGEN_GR", Producto);
				descProducto = utl.getTagValue("DESC", Producto);
				// An empty value or "-" means there is no image, and the ImageView keeps what the
				// layout gives it.
				if(!cartel.equals("") && !cartel.equals("-")) {
				    ImageView img = (ImageView)findViewById(R.id.imgProducto);
				    img.setImageBitmap(utl.recuperaFicheroImagen(cartel));
				}
			}else{
				Toast.makeText(this, "No hay producto.", Toast.LENGTH_LONG).show();
			}
		}catch(Exception e){
			Toast.makeText(this, ".Error:1",Toast.LENGTH_LONG).show();
		}

	}
	

	public void btnInfoProducto_click(View v) {
		try{
			// Does nothing when no product was found in onCreate.
			if(Producto != null){
				Intent i = new Intent("es.quaroria.icard.MostrarDatos");
				i.putExtra("titulo", utl.getTagValue("DESC",Producto));
				i.putExtra("datos", utl.getTagValue("INFO",Producto));
				startActivity(i);
			}
		}catch(Exception e){
			Toast.makeText(this, ".Error:2",Toast.LENGTH_LONG).show();
		}
	}

	public void imagenProductoClick(View v) {
		// Muestra la imagen en grande
		try{
			if(Producto != null){
				String cartel = utl.getTagValue("IMAGEN_GR", Producto);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(utl.dameFileFicheroImagen(cartel)), "image/*");
				startActivity(intent);
		
			}
		}catch(Exception e){
			Toast.makeText(this, ".Error:2",Toast.LENGTH_LONG).show();
		}
	}

	

	public void btnTwitter_click(View v) {
		// Shares the product's DESC, which stays empty when no product was found.
		utl.compartir("com.twitter.android", descProducto);
	}


	public void btnWhatsapp_click(View v) {
		utl.compartir("com.whatsapp", descProducto);
	}



}
