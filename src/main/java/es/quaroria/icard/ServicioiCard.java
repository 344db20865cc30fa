/*
 * Background service that the repeating alarm starts again and again. onCreate loads the stored
 * user into the Global singleton and looks up the server IP. Each start records its time, syncs
 * the local images with the server's list at most once every two minutes, and then checks for a
 * pending notice to show as a notification. Image downloads run in AsyncTasks that save files
 * through Util, while deletion of images the server no longer lists happens right away.
 */
package es.quaroria.icard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServicioiCard extends Service{

    /**
     * 1000*60*2 = 120000 ms.
     */
    static final int CHEQUEO_IMAGENES = 1000*60*2;		// Comprobamos imagenes cada 2'
	
	String usuario;
	String password;
	long tiempoUltimaLlamadaWS,tiempoUltimoChequeoImagenes;	              
	String imagenAGrabar;
	private final String modulo="Serv";
	Util utl = new Util(this);
	Global g = Global.getInstance();
	/**
	 * Used as the notification ID, so successive notices don't replace one another until the
	 * counter wraps.
	 */
	int notificationID=1;
	private static final String NAMESPACE = "http://tempuri.org/";
	private AccesoWS accWS = new AccesoWS(this); 

	String resultadoRegistro = "";
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    Log.d("ICARD", "onCreate service");
	    
	    String[] leido = utl.obtenerDatosUsuario();
	    // An empty user name means no one is registered; Global is then left unfilled and no IP is
	    // fetched here.
	    if (leido[0].length()!= 0){
	    	// El usuario está registrado. Las variables estaticas ya las puede
	    	// inicializar.
	    	g.setUsuario(leido[0].toUpperCase());
	    	g.setPassword(leido[1]);

	     	// Identificamos el dispositivo mediante su ANDROID_ID
	    	g.setDeviceID(Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID).toUpperCase());
	    	Log.d("ICARD", "onCreate usuario:" + g.getUsuario());

	    	Log.d("ICARD", "onCreate ip:" + g.getIPwico());
	    	Log.d("ICARD", "onCreate device:" + g.getDeviceID());
	    	try{
		       	g.setIPwico(accWS.IPServidorWico());
			    if (g.getIPwico().length()==0){
			    	Toast.makeText(this, "Serv.Error:1", Toast.LENGTH_LONG).show();
				    Log.d("ICARD", "onCreate ERROR 1");
			    }
			    else{
			        tiempoUltimaLlamadaWS = System.currentTimeMillis();
			        // The extra CHEQUEO_IMAGENES+10 ms makes the first start run the image check.
			        // Created at T, the check time is T-120010, and a start at T+5 gives a
			        // difference of 120015, which is more than 120000.
			        tiempoUltimoChequeoImagenes = tiempoUltimaLlamadaWS - CHEQUEO_IMAGENES - 10;
			    }
			}
	    	catch(Exception e){
		    	Toast.makeText(this, "Serv.Error:4", Toast.LENGTH_LONG).show();
			}
	    }
	    else{
	    	Log.d("ICARD", "onCreate Fallo al identificar uUsuario.");
 	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("ICARD", "onStartCommand service");
		Log.d("ICARD", "onStartCommand usuario:" + g.getUsuario());
        // Retries the IP lookup when onCreate failed or skipped it.
        if (g.getIPwico().length()== 0)
        	g.setIPwico(accWS.IPServidorWico());
		Log.d("ICARD", "onStartCommand ip:" + g.getIPwico());

	    g.setTiempoUltimaEjecServicio(System.currentTimeMillis());
			        
    	// ¿Ha transcurrido el tiempo para volver a comprobar imagenes?
        if ((System.currentTimeMillis() - tiempoUltimoChequeoImagenes)>CHEQUEO_IMAGENES){
        	compruebaImagenes();
        	tiempoUltimoChequeoImagenes=System.currentTimeMillis();
        };

		compruebaAvisos();
        // If the system kills the service it is not recreated; the next alarm starts it again.
        return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("ICARD", "onDestroy service");
	}

	/**
	 * Fetches one pending notice and shows it as a notification, then reports it as seen. Every
	 * exception is swallowed and the result is always true.
	 */
	private boolean compruebaAvisos(){
		try{
			Log.d("ICARD", "entra en compruebaAvisos, id=" + g.getDeviceID());
			
			String res = accWS.sf_compruebaAvisos();
			Log.d("ICARD", "compruebaAvisos, RES=" + res.substring(0, 30));

			// The OK marker must appear after the first character of the response; otherwise
			// nothing is done.
			if (res.indexOf("<RES>OK")>0){
				Log.d("ICARD", "RES=OK");
				
				Element ele = utl.dameElemento("MSG",res);
				if (utl.getTagValue("FNC",ele).equals("AVISO_PARTICULAR")){
					Log.d("ICARD", "AVISO_PARTICULAR");
					
					Intent i = new Intent(this, Inicio.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("notID", notificationID);

					// Request code 0 with FLAG_UPDATE_CURRENT makes every private notice share one
					// PendingIntent, whose notID extra is replaced by the newest.
					PendingIntent pending = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

					String textoCorto = utl.getTagValue("TEXTO_CORTO", ele); 
					String textoLargo = utl.getTagValue("TEXTO_LARGO", ele);
					Log.d("ICARD", "textoCorto=" + textoCorto);
					
					NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			        Notification notif = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker("Aviso").setWhen(System.currentTimeMillis())
			        		.setContentTitle(textoCorto).setContentText(textoLargo).setContentIntent(pending).build();
			        notif.defaults |= Notification.DEFAULT_SOUND;

					nm.notify(notificationID,notif);

					// Reports the private notice as seen by its ID_AVISO.
					accWS.sf_avisoVisto("PARTICULAR",utl.getTagValue("ID_AVISO",ele),"","");
				}
				else if (utl.getTagValue("FNC",ele).equals("AVISO_PROMO")){
					Intent i = new Intent(this, MostrarPromocion.class);
					
					String idPromo = utl.getTagValue("ID",ele);
					String descripcion = utl.getTagValue("DESC",ele);
					// The whole response is passed on so MostrarPromocion can read the promotion
					// from it.
					i.putExtra("datosPromos", res);
					i.putExtra("idPromo",idPromo);
					i.putExtra("notID", notificationID);
					
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// The request code is notificationID and the flags are 0, so each promotion
					// gets its own PendingIntent until the counter wraps.
					PendingIntent pending = PendingIntent.getActivity(this, notificationID, i, 0);

					NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			        Notification notif = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker("Promoción.").setWhen(System.currentTimeMillis())
			        		.setContentTitle("Promoción").setContentText(descripcion).setContentIntent(pending).build();
			        notif.defaults |= Notification.DEFAULT_SOUND;
					nm.notify(notificationID,notif);
					
					// Avisamos al servicio web para que deje constancia de que ya se ha visto
					// y no vuelve a enviar el mensaje.
					accWS.sf_avisoVisto("PROMO",utl.getTagValue("NUM_AVISO",ele),utl.getTagValue("ID_COMERCIO",ele),idPromo);

				}
				// Counts up after every OK response, even when FNC matches neither case. 9998
				// becomes 9999 and is reset to 1, so IDs stay in the range 1 to 9998.
				notificationID++;
				if (notificationID>=9999) notificationID=1;
			}
		} 
		catch (Exception exc1){
		}
		return true;
	}
	
	/**
	 * Downloads server images the phone lacks and deletes phone images the server no longer lists;
	 * failures are logged and it always returns true.
	 */
	private boolean compruebaImagenes(){
		try{
	    	Hashtable<String,String> imagenesEnServidor ;
			
			// Obtenemos del servidor la lista de imagenes
	    	String imagenes = accWS.sf_dameImagenes();
	    	imagenesEnServidor = new Hashtable<String,String>();
	    	
			if (imagenes.indexOf("<RES>OK")>0){
				// Cargamos el xml de resultado.
				// ===================================
				// Fabricamos el documento
		        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        dbf.setExpandEntityReferences(false);
		        DocumentBuilder db = dbf.newDocumentBuilder();
		        Document doc = db.parse(new  InputSource(new ByteArrayInputStream(imagenes.getBytes("utf-8"))));

		        doc.getDocumentElement().normalize();
		
		        // Añadimos los ítems al array de imagenes del servidor
		        NodeList listaImagenes = doc.getElementsByTagName("IMAGEN");
				Log.d("ICARD","Im.en Serv:" + Integer.toString(listaImagenes.getLength() - 1));
		        for(int i=0;i<listaImagenes.getLength();i++){
		        	String nombre = utl.getTagValue("NOMBRE", (Element) listaImagenes.item(i));
		        	String url = utl.getTagValue("URL", (Element) listaImagenes.item(i));
		        	// Names with path separators are rejected, so both the saves and the deletes
		        	// stay plain file names.
		        	if (!esNombreFichero(nombre)){
		        		Log.d("ICARD","Nombre de imagen no valido:" + nombre);
		        		continue;
		        	}
		    		// If two entries share a NOMBRE, the later URL wins.
		    		imagenesEnServidor.put(nombre, url);
		        }
	        	// Recuperamos la lista de imagenes del telefono
	         	Hashtable<String,Boolean> imagenesEnTelefono = utl.dameListaImagenes();
				Log.d("ICARD","Im.en Tel:" + Integer.toString(imagenesEnTelefono.size()));
		 
	         	// Comprobamos si hay alguna imagen del servidor
	         	// que no esté en el telefono.	 
	         	Enumeration<String> llaves = imagenesEnServidor.keys(); 
	        	while( llaves.hasMoreElements() ){ 
	        		String im = llaves.nextElement();
	        		// Phone images found on the server are set to true; entries left false after
	        		// this loop are the ones to delete.
	        		if (imagenesEnTelefono.containsKey(im)){
	        			imagenesEnTelefono.put(im, true);
	        		}
	        		else{
	        			// Accedemos al servidor y descargamos la imagen.
	        			Log.d("ICARD","Grabar imagen:" + im);
	        			imagenAGrabar = im;
	        			new DownloadImageTask().execute(im + "http://" + g.getIPwico() + ":83/" + imagenesEnServidor.get(im) + im);
	        		}
	        	}
	
	         	// Comprobamos las imágenes del teléfono que no existen en el servidor
	         	// para poder borrarlas.
	        	llaves = imagenesEnTelefono.keys(); 
	        	while( llaves.hasMoreElements() ){ 
	        		String im = llaves.nextElement();
	        		if (imagenesEnTelefono.get(im)==false){
	            		Log.d("ICARD","Borrar imagen:" + im);
	        			// No se ha encontrado una imagen del telefono en el servidor.
	        			// La podemos borrar.
	        			utl.borraFicheroImagen(im);
	        		}
	        	};
	    	};
		}
		catch(Exception e){
			Log.d("ICARD","Fallo comprobando imagenes:" + e.getMessage());			
		}
       	return true; 
	}

	/**
	 * File.getName equals the input only when it has no separator: "a/b.png" gives "b.png", so it
	 * is rejected.
	 */
	private static boolean esNombreFichero(String nombre) {
		return nombre != null && nombre.length() > 0
				&& !nombre.equals(".") && !nombre.equals("..")
				&& new File(nombre).getName().equals(nombre);
	}

	
	private InputStream DownloadImage(String URL) {        
		InputStream in = null;        
		try {  
			// Separamos nombre y url
			int pos=URL.indexOf("http");
			// -1 means there is no URL, and 0 means the name is empty; both give null.
			if (pos<=0)
				return null;
			String nombre = URL.substring(0,pos);
			String s = URL.substring(pos);

			in = utl.OpenHttpConnection(s); 
			
			if (in==null)
				return null;
			
			utl.grabaFicheroImagen(nombre, in);
			
			in.close();	
		}
		catch (IOException e1) {             
			// Corre en segundo plano: el Toast se muestra desde el hilo principal.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(ServicioiCard.this, "Fallo descargando imagen." + e1.getLocalizedMessage() , Toast.LENGTH_LONG).show();
				}
			});
		}       
		// Returns the stream after it has been closed, or null when no connection was opened;
		// onPostExecute ignores the value.
		return in;   
	}  
	   
	private class DownloadImageTask extends AsyncTask<String, Void, InputStream> {          
		@Override
		protected InputStream doInBackground(String... urls) {              
			// urls[0] trae el nombre de la imagen seguido de su URL.
			return DownloadImage(urls[0]);          
		}          
	  
		@Override
		protected void onPostExecute(InputStream result) {               
		}  
	}
	 
}
