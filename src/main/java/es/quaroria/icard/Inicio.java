package es.quaroria.icard;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// Pantalla inicial: comprueba el usuario y muestra la lista de comercios

public class Inicio extends Activity implements
AdapterView.OnItemClickListener {

	ListView listView;
	List<RowItem> rowItems;
	Global g = Global.getInstance();
	Util utl = new Util(this);
	AccesoWS accWS = new AccesoWS(this);
	
	boolean unSoloComercio = false;
	String[] idComercios;
	String[] nombreImagenesComercio;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.inicio);

		Log.d("ICARD", "Inicio App");
		try{
			// The notID extra comes from a notification launch. When the extras are missing, the
			// exception is swallowed and nothing is cancelled.
			int notID = getIntent().getExtras().getInt("notID");
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(notID);
		}catch(Exception e){}
		
		// Obtiene la IP del servidor Wico
		g.setIPwico(accWS.IPServidorWico());
		Log.d("ICARD", "IP Wico:"+ g.getIPwico());

		// Every later call needs the server IP, so the screen closes without it.
		if(g.getIPwico().length()==0) {
			Log.d("ICARD", "IP Wico no encontrada");
			Toast.makeText(getBaseContext(), "Error al obtener IP Servidor", Toast.LENGTH_LONG).show();
			finish(); 
			return;
		}
		
		// Identificador del dispositivo:
		g.setDeviceID(Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID).toUpperCase());

		// Comprueba que está asociado a algún usuario
		if(CompruebaUsuario()){
			// Se usa un AlarmManager para lanzar el servicio periodicamente
			long currTime = System.currentTimeMillis(); 
			// The update interval is compared with milliseconds and passed to setRepeating, so it
			// is in ms. Example: 60000 restarts the alarm after more than 180000 ms without a
			// service run.
			if(currTime - g.getTiempoUltimaEjecServicio() > (g.getUpdateInterval() * 3)){
				Log.d("ICARD", "Inicia la alarma");
				// El servicio no esta vivo. Lo ponemos en marcha cada n segundos
				Intent serviceIntent = new Intent(Inicio.this, ServicioiCard.class);
				// Stops any instance started directly, so only the alarm drives the service from
				// here on.
				stopService(serviceIntent);	// Lo paramos por si estaba vivo y se habia mandado en modo startService();
				PendingIntent pintent = PendingIntent.getService(Inicio.this, 0, serviceIntent, 0);
				AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
				// Cancels an earlier alarm with the same PendingIntent so only one repeating alarm
				// exists. A trigger time of 0 is already past, so the first run fires at once.
				alarm.cancel(pintent);
				alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, g.getUpdateInterval(), pintent);
			}
			
		} else {
			// Muestra el formulario de registro
			Log.d("ICARD", "No registrado");
			Intent i = new Intent("es.quaroria.icard.NuevoRegistro");
			int request_Code = 1;
			startActivityForResult(i, request_Code);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// When onCreate jumped straight to TarjetaComercio, returning here closes this screen
		// instead of showing an empty list.
		if(unSoloComercio)
			finish();
	}

	/**
	 * Returns false when MSG can't be parsed or on a version rejection. Otherwise it returns true,
	 * including when registration is launched or the shop list fails to parse.
	 */
	private boolean CompruebaUsuario() {
		boolean compruebaUsuarioOK = false;
		String respuesta = accWS.sf_compruebaUsuario();
		String res = "";
		// Parsea la respuesta
		Element ele = utl.dameElemento("MSG", respuesta);
		if(ele != null){
			res = utl.getTagValue("RES", ele);
			if(res.equals("OK")){
				// OJO!!!: Se pasan los datos del usuario a mayusculas.
				g.setUsuario(utl.getTagValue("USU", ele).toUpperCase());
				g.setPassword(utl.getTagValue("PASS", ele).toUpperCase());
				
				// Obtiene la lista de comercios.
				respuesta = accWS.sf_dameComercios();
				
				ele = utl.dameElemento("MSG", respuesta);
				if(ele == null){
					Toast.makeText(getBaseContext(), "Error al recibir lista de comercios.", Toast.LENGTH_LONG).show();
					Log.d("ICARD", "Error en lista de comercios");
					return true;
				}else{
					res = utl.getTagValue("RES", ele);
					if(res.equals("OK")){
						// Buscamos la seccion de comercios
						Element el1 = utl.dameElemento("COMERCIOS", respuesta);
						NodeList listaComercios = el1.getElementsByTagName("COMERCIO");
						unSoloComercio = false;
						// More than one shop shows the list. Exactly one opens that shop's card.
						// None opens TarjetaComercio with an empty id.
						if(listaComercios.getLength()>1){
							Log.d("ICARD", "Varios comercios");
							PintaImagenes(listaComercios);
						}else if(listaComercios.getLength()==1){
							Log.d("ICARD", "Un solo comercio");
							// Si solo hay un comercio, saltamos directamente
							unSoloComercio = true;
							Intent j = new Intent("es.quaroria.icard.TarjetaComercio");
							j.putExtra("comercio", utl.getTagValue("ID", (Element) listaComercios.item(0)));
							startActivity(j);
						}else{
							Log.d("ICARD", "Sin comercio");
							// Abrimos directamente la Lista de comercios para que el usuario se afilie		        	
							unSoloComercio = true;
							Intent j = new Intent("es.quaroria.icard.TarjetaComercio");
							j.putExtra("comercio", "");
							startActivity(j);
						}
					}else{
						Log.d("ICARD", "Error en lista de comercios:" +res);
						// Abrimos directamente la Lista de comercios para que el usuario se afilie
						Intent j = new Intent("es.quaroria.icard.TarjetaComercio");
						j.putExtra("comercio", "");
						startActivity(j);
					}
				}
			}else{	
				if(res.indexOf("VERSION INCORRECTA")!=-1){
					Log.d("ICARD", "VERSION INCORRECTA");
					Toast.makeText(getBaseContext(), "Debe actualizar la versión de la App", Toast.LENGTH_LONG).show();
					return false;
				}
	
				Log.d("ICARD", "Error en la compr. de usuario:" +res);
				Toast.makeText(getBaseContext(), "Error en la compr. de usuario:" +res, Toast.LENGTH_LONG).show();

				// Muestra el formulario de registro
				Intent i = new Intent("es.quaroria.icard.NuevoRegistro");
				int request_Code = 1;
				startActivityForResult(i, request_Code);
			}
			compruebaUsuarioOK = true;
		}else{
			Toast.makeText(getBaseContext(), "Error en la compr. de usuario", Toast.LENGTH_LONG).show();
			Log.d("ICARD", "Error en la compr. del usuario:" + res);
		}
		return compruebaUsuarioOK;
	}

	private void PintaImagenes(NodeList listaComercios){
		// Arrays run parallel to rowItems, so a list position indexes them directly.
		idComercios = new String[listaComercios.getLength()];
		nombreImagenesComercio = new String[listaComercios.getLength()];
		rowItems = new ArrayList<RowItem>();
	    for (int i=0; i<listaComercios.getLength(); i++) {
	    	RowItem item = new RowItem(utl.getTagValue("IMAGEN_LOGO", (Element) listaComercios.item(i)), 
	    					utl.getTagValue("NOMBRE", (Element) listaComercios.item(i)),
	    					utl.getTagValue("DESC", (Element) listaComercios.item(i)));
	    	rowItems.add(item);
	    	
	    	idComercios[i] = utl.getTagValue("ID", (Element) listaComercios.item(i));
	    	nombreImagenesComercio[i] =  utl.getTagValue("IMAGEN_LOGO", (Element) listaComercios.item(i));
		}

		listView = (ListView) findViewById(R.id.listInicio);
		CustomBaseAdapter adapter = new CustomBaseAdapter(this, rowItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try{
			// Elegimos uno de los comercios: abrimos su tarjeta
			Intent j = new Intent("es.quaroria.icard.TarjetaComercio");
			j.putExtra("comercio", idComercios[position]);
			startActivity(j);
		}catch (Exception e){

		}
	}
		
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 0:
            break;
        // Request 1 is registration. On success the check runs again; otherwise the app screen
        // closes.
        case 1:
            if (resultCode == RESULT_OK) {
            	// Vuelve a lanzar la comprobacion de usuario registrado
        		// En este caso ya esta registrado
				CompruebaUsuario();
            } else {
            	finish();
            }
            break;
        }
    }

}
