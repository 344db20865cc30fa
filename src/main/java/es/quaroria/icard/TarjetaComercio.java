/*
 * Shows one merchant's card screen. onCreate takes the merchant id from the "comercio" extra, asks
 * the web service for its XML data, and uses the MSG element for the window title and a background
 * image read from local storage. Each button turns its icon green and starts another screen by
 * action name. The promotion and catalogue screens get the whole XML reply, the points screen gets
 * the merchant id, and onResume turns every icon red again.
 */
package es.quaroria.icard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TarjetaComercio extends Activity {

	/**
	 * Both helpers get the activity itself as their context; g is the shared Global instance, used
	 * here only for the device ID.
	 */
	Global g = Global.getInstance();
	Util utl = new Util(this);
	AccesoWS accWS = new AccesoWS(this);
	/**
	 * Raw XML reply from sf_dameDatosComercio, set once in onCreate and passed on unchanged to
	 * later screens; it stays null when the id is empty.
	 */
	String datosComercio;
	String idComercio;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tarjeta_comercio);
		
		Element msg = null;
		boolean hayComercio = false;
		
        idComercio = getIntent().getStringExtra("comercio"); 
        // An empty id skips the web call, so the screen keeps its default title and has no
        // background image.
        if (idComercio.length()>0){
	    	   datosComercio = accWS.sf_dameDatosComercio(idComercio);
			   // The merchant counts as found only when the reply has the OK result tag and a MSG
			   // element can be parsed out of it.
			   if (datosComercio.indexOf("<RES>OK</RES>")>0) {
				   msg=utl.dameElemento("MSG",datosComercio);
				   if (msg != null){
					   hayComercio=true;
					   setTitle(utl.getTagValue("NOMBRE_COMERCIO", msg));
				   }
			   }else{
				   	   // A version rejection closes the screen at once; the return also skips the
				   	   // background step below.
				   	   if (datosComercio.indexOf("<RES>VERSION INCORRECTA</RES>")>0) {
		                     Toast.makeText(this, "Versión no válida. Debe actualizarla", Toast.LENGTH_LONG).show();
		                     finish();
		                     return;
				   	   }				   
			   }
        }
		if (hayComercio){
			ImageView imgFondo = (ImageView)findViewById(R.id.imgFondoComercio);			
			// IMAGEN_FONDO holds a file name under the app's image folder, not a URL, so the image
			// must already have been saved there.
			String imagen=utl.getTagValue("IMAGEN_FONDO", msg);
			imgFondo.setImageBitmap(utl.recuperaFicheroImagen(imagen));
        }			
	}

    @Override
    public void onResume() {
    	super.onResume();
    	// Coming back to the screen turns all five icons red again, undoing the green that a
    	// button click set before it left.
    	ImageView img = (ImageView)findViewById(R.id.catalogo);
    	utl.AsignaImagen(img, R.drawable.catalogo_rojo);
    	img = (ImageView)findViewById(R.id.promociones);
    	utl.AsignaImagen(img, R.drawable.promociones_rojo);
    	img = (ImageView)findViewById(R.id.grupos);
    	utl.AsignaImagen(img, R.drawable.grupos_rojo);
    	img = (ImageView)findViewById(R.id.puntos);
    	utl.AsignaImagen(img, R.drawable.puntos_rojo);
    	img = (ImageView)findViewById(R.id.usuario);
    	utl.AsignaImagen(img, R.drawable.usuario_rojo);    	
    }
	
	private boolean Inicializa() {
		return(true);
	}		
	
	public void btnUsuario_click(View v) {
		
		try{
		   ImageView img = (ImageView)findViewById(R.id.usuario);
		   utl.AsignaImagen(img, R.drawable.usuario_verde);
			   
		   // Opens the ID screen with the device ID from the Global instance.
		   Intent i = new Intent("es.quaroria.icard.Mostrar_ID");
		   i.putExtra("id", g.getDeviceID());	
		   startActivity(i);
			
		}catch(Exception ex){
		   Toast.makeText(this, ".Error:2", Toast.LENGTH_LONG).show();
		}
	}	
	
	public void btnUltPromo_click(View v) {

		try{
			ImageView img = (ImageView)findViewById(R.id.promociones);
			utl.AsignaImagen(img, R.drawable.promociones_verde); 

			Intent i = new Intent("es.quaroria.icard.ListaItems");
		   	   i.putExtra("tipoLista", "PROMO");
			   i.putExtra("datosComercio", datosComercio);	
			   startActivity(i);
		}catch(Exception ex){
		   Toast.makeText(this, ".Error:9", Toast.LENGTH_LONG).show();
		}
	}
	
    public void btnCatalogo_click(View v) {
    	
		try{
			ImageView img = (ImageView)findViewById(R.id.catalogo);
			utl.AsignaImagen(img, R.drawable.catalogo_verde); 
		   // Three cases: two or more CATEGORIA nodes open the category picker; exactly one goes
		   // straight to that category's product list, named by the text of its first child; none,
		   // or data that can't be parsed, does nothing.
		   Element ele = utl.dameElemento("CATEGORIAS",datosComercio); 
		   if (ele != null){
				  NodeList listaItems;  	   	
				  listaItems = ele.getElementsByTagName("CATEGORIA");
				  if (listaItems.getLength()>1){
					   Intent i = new Intent("es.quaroria.icard.SeleccionCategoria");
					   i.putExtra("datosComercio", datosComercio);
					   startActivity(i); 
				  }else{
					  if (listaItems.getLength()==1) {
						   Intent i = new Intent("es.quaroria.icard.ListaItems");
					       i.putExtra("tipoLista", "PRODUCTO");
					       i.putExtra("categoria",listaItems.item(0).getChildNodes().item(0).getNodeValue().toString());
					       i.putExtra("datosComercio", datosComercio);
					       startActivity(i); 
					  }
				  }
		   }
		}catch(Exception ex){
		   Toast.makeText(this, ".Error:9", Toast.LENGTH_LONG).show();
		}
    } 
    
	public void btnGrupo_click(View v) {
		
		try{
		   ImageView img = (ImageView)findViewById(R.id.grupos);
		   utl.AsignaImagen(img, R.drawable.grupos_verde);
		   
		   Intent i = new Intent("es.quaroria.icard.Grupos");
		   startActivity(i); 
			
		}catch(Exception ex){
		   Toast.makeText(this, ".Error:2", Toast.LENGTH_LONG).show();
		}
	}	
    
	public void btnPuntos_click(View v) {
		
		try{
		   ImageView img = (ImageView)findViewById(R.id.puntos);
		   utl.AsignaImagen(img, R.drawable.puntos_verde);
		   
		   Intent i = new Intent("es.quaroria.icard.Puntos");
		   // The points screen gets only the merchant id, not the XML data.
		   i.putExtra("idComercio", idComercio);
		   startActivity(i);
		   
		}catch(Exception ex){
		   Toast.makeText(this, ".Error:2", Toast.LENGTH_LONG).show();
		}
	}	
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 closes this screen unless the result is RESULT_OK; code 0 and any other
		// code are ignored.
		switch (requestCode) {
	       case 0: {break;}			   			  
		   case 1: {if (resultCode!=RESULT_OK){
		                finish();
		            }
			 }break;			
	    }
	}	
}
