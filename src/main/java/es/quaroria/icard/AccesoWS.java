/*
 * Calls operations of a SOAP 1.2 web service on port 83 of the host stored in Global, and can
 * fetch that host from a lookup URL. Each public sf_ method builds a SoapObject named for a server
 * operation, adds properties from its arguments and from Global, stores request, envelope and
 * transport in shared fields, then starts AsyncCallWS and blocks on get() for the reply text. The
 * fields must be set before execute, since doInBackground reads them instead of taking them as
 * parameters. Failures before or around the call give an empty string; failures inside it give the
 * exception message.
 */
package es.quaroria.icard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AccesoWS {

	/**
	 * Transport, request and envelope are rebuilt by every sf_ method and read later by
	 * AsyncCallWS on its worker thread, so one instance holds only the objects of the most recent
	 * call.
	 */
	HttpTransportSE androidHttpTransport;

	private Context contexto;

	SoapObject request; // Objeto Request
	SoapSerializationEnvelope envelope; // Sobre Soap de tipo 1.2
	private static final String NAMESPACE = "http://tempuri.org/";

	/**
	 * Supplies user name, password, device ID and server host at the moment each request is built,
	 * so values set later on the singleton apply to later calls only.
	 */
	Global g = Global.getInstance();

	/**
	 * The context is used only to read this app's own version code from the package manager.
	 */
	public AccesoWS(Context contexto) {
		this.contexto = contexto;
	}

	/**
	 * Sends version code, stored user name, password and device ID, and returns the raw reply
	 * text, or empty if the package lookup or the wait for the task fails.
	 */
	public String sf_compruebaUsuario() {
		String linea = "";
		try {

			request = new SoapObject(NAMESPACE, "sf_compruebaUsuario");

			// Looks up the installed package by its fixed name; if it is not found, the exception
			// lands in the catch below and the method returns empty without contacting the server.
			PackageInfo pInfo = contexto.getPackageManager().getPackageInfo(
					"es.quaroria.icard", 0);
			int version = pInfo.versionCode;

			request.addProperty("version", version);
			request.addProperty("usuario", g.getUsuario());
			request.addProperty("password", g.getPassword());
			request.addProperty("device_id", g.getDeviceID());

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			// Makes ksoap2 format the envelope the way .NET ASMX services expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			// The SOAP action is the namespace plus the operation name and must match the name
			// given to the SoapObject above; get() holds the calling thread until doInBackground
			// finishes.
			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_compruebaUsuario");
			linea = task.get();

		} catch (Exception e) {
			// Catches package lookup failures and InterruptedException or ExecutionException from
			// get(); errors raised by the SOAP call itself do not reach here, because
			// doInBackground returns them as text.
			linea = "";
		}
		return linea;

	}
	
	/**
	 * Asks for the shop list with version, user name and device ID; the device ID goes under the
	 * property name device here, not device_id.
	 */
	public String sf_dameComercios() {
		String linea = "";
		try {

			request = new SoapObject(NAMESPACE, "sf_dameComercios");

			PackageInfo pInfo = contexto.getPackageManager().getPackageInfo(
					"es.quaroria.icard", 0);
			int version = pInfo.versionCode;

			request.addProperty("version", version);
			request.addProperty("usuario", g.getUsuario());
			request.addProperty("device", g.getDeviceID());

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_dameComercios");
			linea = task.get();

		} catch (Exception e) {
			linea = "";
		}
		return linea;

	}
	
	/**
	 * Same as sf_dameComercios, plus the idComercio argument, which is sent as given without
	 * checking.
	 */
	public String sf_dameDatosComercio(String idComercio) {
		String linea = "";
		try {

			request = new SoapObject(NAMESPACE, "sf_dameDatosComercio");

			PackageInfo pInfo = contexto.getPackageManager().getPackageInfo(
					"es.quaroria.icard", 0);
			int version = pInfo.versionCode;

			request.addProperty("version", version);
			request.addProperty("idComercio", idComercio);
			request.addProperty("usuario", g.getUsuario());
			request.addProperty("device", g.getDeviceID());

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_dameDatosComercio");
			linea = task.get();

		} catch (Exception e) {
			linea = "";
		}
		return linea;

	}

	/**
	 * Sends only the stored user name, so unlike the methods above it needs no package lookup and
	 * cannot fail on one.
	 */
	public String sf_dameImagenes() {
		String linea = "";
		try {

			request = new SoapObject(NAMESPACE, "sf_dameImagenes");

			request.addProperty("usuario", g.getUsuario());

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_dameImagenes");
			linea = task.get();

		} catch (Exception e) {
			linea = "";
		}
		return linea;

	}

	/**
	 * Registers a user from the form arguments rather than from Global, taking only the device ID
	 * from there; edad and sexo travel as strings.
	 */
	public String sf_registraUsuario(String usuario, String password,
			String edad, String sexo, String cod_postal) {
		String linea = "";

		try {

			request = new SoapObject(NAMESPACE, "sf_registraUsuario");

			request.addProperty("usuario", usuario);
			request.addProperty("password", password);
			request.addProperty("edad", edad);
			request.addProperty("sexo", sexo);
			request.addProperty("cod_postal", cod_postal);
			request.addProperty("device_id", g.getDeviceID());

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_registraUsuario");
			linea = task.get();

		} catch (Exception e) {
			linea = "";
		}
		return linea;

	}
	
	/**
	 * Sends the given credentials with this device's ID to the operation sf_cambioTerminal, whose
	 * name starts in lowercase unlike this method; CambioTerminal.onClickOK looks for
	 * <RES>OK</RES> in the result.
	 */
	public String sf_CambioTerminal(String usuario, String password) {
		String linea = "";
		try {

			request = new SoapObject(NAMESPACE, "sf_cambioTerminal");
			request.addProperty("usuario", usuario);
			request.addProperty("password", password);
			request.addProperty("device_id", g.getDeviceID());

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_cambioTerminal");
			linea = task.get();

		} catch (Exception e) {
			linea = "";
		}
		
		return linea;

	}
	
	/**
	 * Sends only the device ID; the group, notice, activity and terminal methods below all
	 * identify the caller this way, never by the stored user name or password.
	 */
	public String sf_datosGrupo() {
		String linea = "";
		
		try{
			String myDeviceID = g.getDeviceID();
			
			request = new SoapObject(NAMESPACE, "sf_datosGrupo");
			request.addProperty("device_id", myDeviceID);

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_datosGrupo");
			linea = task.get();
			
			
		}
		catch (Exception e) {
			linea = "";
		}
		return linea;
		
	}

	public String sf_creaGrupo(String nombreGrupo) {
		String linea = "";
		
		try{
			String myDeviceID = g.getDeviceID();
			
			// The server operation is sf_crearGrupo, although the Java method is sf_creaGrupo; the
			// action string below repeats the server name.
			request = new SoapObject(NAMESPACE, "sf_crearGrupo");
			request.addProperty("device_id", myDeviceID);
			request.addProperty("nombre_grupo", nombreGrupo);

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_crearGrupo");
			linea = task.get();
			
			
		}
		catch (Exception e) {
			linea = "";
		}
		return linea;
		
	}
	
	/**
	 * Both arguments are forwarded as strings; nombreUsuario is sent under the property name
	 * nombre_usuario.
	 */
	public String sf_anadirUsuarioGrupo(String id_grupo,String nombreUsuario) {
		String linea = "";
		
		try{
			String myDeviceID = g.getDeviceID();
			
			request = new SoapObject(NAMESPACE, "sf_anadirUsuarioGrupo");
			request.addProperty("device_id", myDeviceID);
			request.addProperty("id_grupo", id_grupo);
			request.addProperty("nombre_usuario", nombreUsuario);

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_anadirUsuarioGrupo");
			linea = task.get();
			
			
		}
		catch (Exception e) {
			linea = "";
		}
		return linea;
		
	}
	
	/**
	 * lista_usuarios is passed through as one string; this code does not split or check it.
	 */
	public String sf_borrarUsuariosGrupo(String id_grupo, String lista_usuarios) {
		String linea = "";
		
		try{
			String myDeviceID = g.getDeviceID();
			
			request = new SoapObject(NAMESPACE, "sf_borrarUsuariosGrupo");
			request.addProperty("device_id", myDeviceID);
			request.addProperty("id_grupo", id_grupo);
			request.addProperty("lista_usuarios", lista_usuarios);

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_borrarUsuariosGrupo");
			linea = task.get();
			
			
		}
		catch (Exception e) {
			linea = "";
		}
		return linea;
		
	}
	
	/**
	 * The request carries only the device ID, so nothing in it names which group is meant.
	 */
	public String sf_borrarmeDelGrupo() {
		String linea = "";
		
		try{
			String myDeviceID = g.getDeviceID();
			
			request = new SoapObject(NAMESPACE, "sf_borrarmeDelGrupo");
			request.addProperty("device_id", myDeviceID);

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_borrarmeDelGrupo");
			linea = task.get();
			
			
		}
		catch (Exception e) {
			linea = "";
		}
		return linea;
		
	}
	
	
	/**
	 * Polls with just the device ID; the reply text is returned unparsed for the caller to
	 * inspect.
	 */
	public String sf_compruebaAvisos() {
		String linea = "";
		try{
			String myDeviceID = g.getDeviceID();
			
			request = new SoapObject(NAMESPACE, "sf_compruebaAvisos");
			request.addProperty("device_id", myDeviceID);

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_compruebaAvisos");
			linea = task.get();
			
			
		}
		catch (Exception e) {
			linea = "";
		}
		
		return linea;
		
	}
	
	/**
	 * tipo is sent as tipoAviso; all four arguments are strings forwarded unchanged.
	 */
	public String sf_avisoVisto(String tipo, String id_aviso, String id_comercio, String id_promo) {
		String linea = "";
		try{
			String myDeviceID = g.getDeviceID();
			
			request = new SoapObject(NAMESPACE, "sf_avisoVisto");
			request.addProperty("device_id", myDeviceID);
			request.addProperty("tipoAviso", tipo);
			request.addProperty("id_aviso", id_aviso);
			request.addProperty("id_comercio", id_comercio);
			request.addProperty("id_promo", id_promo);

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_avisoVisto");
			linea = task.get();
			
			
		}
		catch (Exception e) {
			linea = "";
		}
		
		return linea;
		
	}
	
	/**
	 * The amounts euros and puntos arrive and leave as strings, so their formatting, such as the
	 * decimal separator, is whatever the caller produced.
	 */
	public String sf_registraActividad(String tipoActividad, String id_comercio, String id_promo, String id_producto, String euros, String puntos) {
		
		String linea = "";
		try{
			String myDeviceID = g.getDeviceID();
			
			request = new SoapObject(NAMESPACE, "sf_registraActividad");
			request.addProperty("device_id", myDeviceID);
			request.addProperty("tipoActividad", tipoActividad);
			request.addProperty("id_comercio", id_comercio);
			request.addProperty("id_promo", id_promo);
			request.addProperty("id_producto", id_producto);
			request.addProperty("euros", euros);
			request.addProperty("puntos", puntos);

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_registraActividad");
			linea = task.get();
			
			
		}
		catch (Exception e) {
			linea = "";
		}
		
		return linea;
		
		
	}
	
	
	public String sf_dameDatosPuntos(String id_comercio) {
		String linea = "";
		try{
			String myDeviceID = g.getDeviceID();
			
			request = new SoapObject(NAMESPACE, "sf_dameDatosPuntos");
			request.addProperty("device_id", myDeviceID);
			// The shop ID is sent as idCom here, unlike idComercio or id_comercio in other
			// operations.
			request.addProperty("idCom", id_comercio);

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_dameDatosPuntos");
			linea = task.get();
			
			
		}
		catch (Exception e) {
			linea = "";
		}
		
		return linea;
		
		
	}
	
	
	/**
	 * Sends the device ID, the shop ID as idComercio and the regalo string, and returns the raw
	 * reply.
	 */
	public String sf_dameLocalizadorRegalo(String id_comercio, String regalo) {
		String linea = "";
		try{
			String myDeviceID = g.getDeviceID();
			
			request = new SoapObject(NAMESPACE, "sf_dameLocalizadorRegalo");
			request.addProperty("device_id", myDeviceID);
			
			request.addProperty("idComercio", id_comercio);
			request.addProperty("regalo", regalo);

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_dameLocalizadorRegalo");
			linea = task.get();
			
			
		}
		catch (Exception e) {
			linea = "";
		}
		
		return linea;
		
		
	}
	
	
	/**
	 * Sends only the device ID and, like the others, returns empty if waiting for the task fails.
	 */
	public String sf_liberarTerminal() {
		String linea = "";
		
		try {

			request = new SoapObject(NAMESPACE, "sf_liberarTerminal");

			request.addProperty("device_id", g.getDeviceID());

			// Sobre Soap de tipo 1.2 (SoapEnvelope.VER12)
			envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request); // Request

			// Estableciendo la URL
			// y Timeout (2 segundos)
			androidHttpTransport = new HttpTransportSE("http://" + g.getIPwico()
					+ ":83/ServFidel.asmx", 2000);

			AsyncCallWS task = new AsyncCallWS();
			task.execute(NAMESPACE + "sf_liberarTerminal");
			linea = task.get();

		} catch (Exception e) {
			linea = "";
		}
		return linea;

	}

	/**
	 * Runs AsyncCallIP on the lookup URL from Global, blocks for the text, and returns what lies
	 * between the first <DIR> and the first </DIR>; it does not store the result in Global.
	 */
	public String IPServidorWico() {
		// Se le pide a la URL g.getURLwico() que nos devuelva la IP del servidor
		// Devuelve lo que haya entre <DIR> y </DIR> o bien "" si falla.
		String ip = "";
		try {
			AsyncCallIP task = new AsyncCallIP();
			task.execute(g.getURLwico());
			String linea = task.get();

			// Example: for xx<DIR>abc</DIR>, inicio is 2 and fin is 10, so substring(7, 10) gives
			// abc; the 5 skipped characters are the length of <DIR>.
			int inicio = linea.indexOf("<DIR>");
			if (inicio<0) {return "";}
			
			int fin = linea.indexOf("</DIR>");
			if (fin<0) {return "";}
			
			// If </DIR> occurs before <DIR>, substring throws, and the catch turns that into an
			// empty result.
			return linea.substring(inicio+5, fin);

		} catch (Exception e) {
			ip = "";
		}
		// ip is returned only here, after an exception; the normal paths return directly above.
		return ip;
	}

	/**
	 * Reads the whole body from the stream that Util.OpenHttpConnection returns, joining it into
	 * one string, and answers empty on any IOException from opening or reading.
	 */
	private String DownloadText(String URL) {
		int BUFFER_SIZE = 2000;
		InputStream in = null;

		// Util gets a null context here; only OpenHttpConnection is used from it.
		Util utl = new Util(null);
		
		try {
			in = utl.OpenHttpConnection(URL);
		} catch (IOException e1) {
			return "";
		}
		// Sin respuesta 200 no hay flujo que leer.
		if (in == null)
			return "";

		String str = "";
		InputStreamReader isr = new InputStreamReader(in);
		char[] inputBuffer = new char[BUFFER_SIZE];

		try {
			int charRead;
			// read returns -1 at end of stream, which ends the loop; each chunk holds at most 2000
			// chars, and copyValueOf takes only the charRead ones that were filled.
			while ((charRead = isr.read(inputBuffer)) > 0) {

				String readString = String.copyValueOf(inputBuffer, 0, charRead);

				str += readString;

				inputBuffer = new char[BUFFER_SIZE];

			}

			// Reached only after the loop ends normally; an IOException while reading returns
			// empty before this close.
			in.close();

		} catch (IOException e) {
			return "";
		}

		return str;

	}

	/**
	 * Moves the blocking download off the calling thread; onPostExecute is empty because
	 * IPServidorWico takes the result through get().
	 */
	private class AsyncCallIP extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			return DownloadText(urls[0]);
		}

		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Executes the call prepared in the outer fields; its single parameter is the SOAP action.
	 */
	private class AsyncCallWS extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... soapAction) {
			SoapPrimitive res;
			try {
				// Sends the stored envelope over the stored transport, and ksoap2 places the reply
				// into that same envelope.
				androidHttpTransport.call(soapAction[0], envelope);
				// Expects a simple value; a complex reply makes the cast throw, and the catch
				// below reports it.
				res = (SoapPrimitive) envelope.getResponse();
				
			} catch (Exception e) {
				// Errors come back as the exception message rather than an empty string; callers
				// that search the reply for markers such as <RES>OK</RES> then treat it as
				// failure.
				return e.getMessage();
			}
			// If getResponse gave null, this throws outside the try; get() then raises
			// ExecutionException, and the sf_ method returns empty.
			return res.toString();
		}

		protected void onPostExecute(String result) {

		}

	}

}
