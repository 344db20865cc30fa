/*
 * Shows the customer's points at one business, the gifts they can redeem and the gift locators
 * they already have. onCreate logs the visit, fetches the points XML for the "idComercio" extra
 * and passes it to DibujaPantalla, closing the screen if the fetch or the drawing fails. Tapping
 * an affordable gift stores its text in Regalo and opens a confirmation dialog. That dialog's
 * background thread asks AccesoWS for a locator and redraws the screen from the reply. Tapping an
 * obtained gift opens Mostrar_ID with a code built from the device id, the locator and the gift
 * text.
 */
package es.quaroria.icard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.quaroria.generateqrcode.GeneradorQR;

import java.text.DecimalFormat;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Puntos extends Activity {

	private final String modulo="Puntos";
	Util utl=new Util(this);
	Global g=Global.getInstance();
	
	GeneradorQR genQR=new GeneradorQR();
	AccesoWS	accWS=new AccesoWS(this);
	String LocalizadorRegalo="";
	String Regalo="";
	String idComercio="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState );
		setContentView(R.layout.puntos );

		idComercio=getIntent().getStringExtra("idComercio");

		accWS.sf_registraActividad("CONSULTA_PUNTOS", idComercio, "","","","");

		String datosPuntos=accWS.sf_dameDatosPuntos(idComercio);
		// The screen is drawn only when the reply contains "<RES>OK"; otherwise it closes at once.
		if(datosPuntos.indexOf("<RES>OK")!=-1 ){
	    	if(!DibujaPantalla(datosPuntos)){
	    		this.finish();
	    	}
		}else{
    		this.finish();			
		}
        
	}  

	@Override
	public void onResume() {
		super.onResume();		

	}       
	
	/**
	 * Returns true only when every step succeeds, including parsing all numbers; any exception
	 * gives false and callers then close the screen. The XML must hold MSG with PPROPIOS and
	 * PGRUPO, plus the REGALOS and LOCALIZADORES lists.
	 */
	private boolean DibujaPantalla(String datosPuntos)
	{
		boolean res=false;
		try{
			RelativeLayout lyLinea;
			Element ele=utl.dameElemento("MSG", datosPuntos);
			int pPropios=Integer.parseInt(utl.getTagValue("PPROPIOS", ele));
			int pGrupo=Integer.parseInt(utl.getTagValue("PGRUPO", ele));
			// Own and group points are added, e.g. 1200 own and 300 group make 1500, and every
			// gift is compared against this total.
			int pTotales=pPropios+pGrupo;
			// Groups thousands with the locale's separator, so 1500 shows as 1,500 or 1.500.
			DecimalFormat df = new DecimalFormat("###,###");
			
			TextView txtView = (TextView) findViewById(R.id.txtPuntosPropios);		
        	txtView.setText(df.format(pPropios));
			txtView = (TextView) findViewById(R.id.txtPuntosGrupo);		
        	txtView.setText(df.format(pGrupo));
			txtView = (TextView) findViewById(R.id.txtPuntosTotales);		
        	txtView.setText(df.format(pTotales));
			
			ViewGroup scv = (ViewGroup)findViewById(R.id.lyRegalos);
			// Both lists are cleared first because this method runs again after a redemption, and
			// the old rows would otherwise stay.
			scv.removeAllViews(); 
			ele=utl.dameElemento("REGALOS", datosPuntos);
			NodeList regalos= ele.getElementsByTagName("REGALO");
			for (int i=0; i < regalos.getLength(); i++) {
	        	lyLinea=AnadeLineaRegalo(); 
	        	
	        	// Pinta los puntos requeridos para el regalo
	        	int puntos=Integer.parseInt(utl.getTagValue("PUNTOS",(Element) regalos.item(i)));
	        	txtView=(TextView) lyLinea.findViewById(R.id.txtPuntosRegalo);
        		txtView.setText(df.format(puntos));
        		// A gift needing 1500 points shows green with a 1500 total and red with 1499.
        		if(pTotales>=puntos)
        			txtView.setTextColor(Color.GREEN);        	        		
        		else
        			txtView.setTextColor(Color.RED);
  	        		
  	        		// Pinta la descripción del regalo	
        		txtView = (TextView) lyLinea.findViewById(R.id.txtTextoRegalo);
        		txtView.setText(utl.getTagValue("TEXTO",(Element) regalos.item(i)));
        		if(pTotales>=puntos){
        			txtView.setTextColor(Color.GREEN);        	        		
            		// Only affordable gift texts respond to taps, which lead to
            		// click_RegaloDisponible.
            		txtView.setClickable(true);
        		}else{
        			txtView.setTextColor(Color.RED);
            		txtView.setClickable(false);
        		}            		
        		
        		// Pinta la caducidad del regalo
        		txtView = (TextView) lyLinea.findViewById(R.id.txtCaducidadRegalo);
        		txtView.setText(utl.getTagValue("CADUCIDAD",(Element) regalos.item(i))+" días");            		
        		if(pTotales>=puntos)
        			txtView.setTextColor(Color.GREEN);
        		else
        			txtView.setTextColor(Color.RED);
			}
			
			// Regalos conseguidos
			scv = (ViewGroup)findViewById(R.id.lyRegalosConseguidos);
			scv.removeAllViews(); 
			ele=utl.dameElemento("LOCALIZADORES", datosPuntos);
			NodeList localizadores= ele.getElementsByTagName("LOCALIZADOR");
			for (int i=0; i < localizadores.getLength(); i++) {
	        	lyLinea=AnadeLineaRegaloConseguido(); 
	        	txtView = (TextView) lyLinea.findViewById(R.id.txtTextoRegaloConseguido);
	        	txtView.setText(utl.getTagValue("TEXTO",(Element) localizadores.item(i)));
	        	// The locator number is kept in the content description so click_RegaloConseguido
	        	// can read it from the tapped view.
	        	txtView.setContentDescription(utl.getTagValue("NUMERO",(Element) localizadores.item(i)));
	        	txtView = (TextView) lyLinea.findViewById(R.id.txtCaducidadRegaloConseguido);
	        	txtView.setText(utl.getTagValue("CADUCA",(Element) localizadores.item(i)));            		
			}
			// Resetea la situación de la posible notificación.
			try
			{
				// A missing extras bundle is caught here, so the notification step cannot make the
				// whole drawing fail.
				Bundle b=this.getIntent().getExtras();
				int notID=b.getInt("notID");
				NotificationManager nm=(NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
				nm.cancel(notID);
			}
			catch(Exception e){}
        
			res=true;
        }catch(Exception e){	
        }
		return res;
	}
	
	private RelativeLayout AnadeLineaRegalo()
	{
		LayoutInflater inflater =LayoutInflater.from(this);
		// Each row is inflated without a parent and then added to its container, so the returned
		// row is already on screen.
		RelativeLayout relativeLayout=(RelativeLayout) inflater.inflate(R.layout.regalo_disponible, null, false);

		ViewGroup scv = (ViewGroup)findViewById(R.id.lyRegalos);
		scv.addView(relativeLayout);
		return relativeLayout;
	}

	private RelativeLayout AnadeLineaRegaloConseguido()
	{
		LayoutInflater inflater =LayoutInflater.from(this);
		RelativeLayout relativeLayout;
		relativeLayout = (RelativeLayout) inflater.inflate(R.layout.regalo_conseguido, null, false);

		ViewGroup scv = (ViewGroup)findViewById(R.id.lyRegalosConseguidos);
		scv.addView(relativeLayout);
		return relativeLayout;
	}
	
	public void click_RegaloDisponible(View v) 
	{
		// The gift text itself is what identifies the gift to the web service; the confirmation
		// thread reads it later.
		Regalo=((TextView) v).getText().toString();
		showDialog(2);
	}
	
	public void click_RegaloConseguido(View v) 
	{
		LocalizadorRegalo=((TextView) v).getContentDescription().toString();
		try{	 	
		Intent i = new Intent("es.quaroria.icard.Mostrar_ID");
		// En este extra se obtiene el id actual.
		i.putExtra("id",g.getDeviceID()+"-"+LocalizadorRegalo+"@"+((TextView) v).getText().toString());
		startActivity(i);
		}catch(Exception e){			
			Toast.makeText(this, ".Error:2", Toast.LENGTH_LONG).show();        		
		}
	}
	

	@Override
	protected Dialog onCreateDialog(int id) 
	{ 
		Dialog dialog; 
		switch(id) 
		{ 
			// Ids 1 and 2 build the same confirmation dialog; any other id gets null.
			case 1:
			case 2:
				AlertDialog.Builder build = new AlertDialog.Builder(this); 
				build.setIcon(R.drawable.ic_launcher); 
				build.setTitle("Mensaje."); 
				build.setMessage("Confirme que quiere canjear el regalo");	         
				build.setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
				{	public void onClick(DialogInterface dialog, int boton)
				{	    	
				    ProgressDialog pd = ProgressDialog.show(Puntos.this, "Procesando", "Espere unos segundos...", true, false);
				    	 Thread thread = new Thread() {
				             public void run() {
									// Runs off the UI thread, and the redemption is logged before
									// the locator is requested.
									accWS.sf_registraActividad("RESERVA_REGALO", idComercio, Regalo,"","","");
  		       						final String res=accWS.sf_dameLocalizadorRegalo(idComercio, Regalo);
	       							Element ele=utl.dameElemento("MSG", res);
	       							if (ele!=null){
	       								final String resp=utl.getTagValue("RES", ele);
	       								if (resp.equals("OK"))
	       		       						runOnUiThread(new Runnable() {
												public void run() {
		       										// The reply is drawn as a full points screen, so it
		       										// must carry the same sections as the initial data.
		       										if(!DibujaPantalla(res)){
		       								    		finish();
		       								    	}
												}
											});
	       								else
	       									runOnUiThread(new Runnable() {
												public void run() {
													// A non-OK RES value is shown to the user as the
													// toast text.
													Toast.makeText(getApplicationContext(),resp, Toast.LENGTH_SHORT).show();
												}
											});
	       					        	  
	       							}else{
	       								runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(getApplicationContext(),"Fallo al obtener el localizadoor.", Toast.LENGTH_SHORT).show();
											}
										});
	       								// Only a missing MSG element closes the screen.
	       								finish();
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
			    dialog = build.create(); 
			    break; 
			default: 
			    dialog = null; 
		} 
		return dialog;		
	}


}
