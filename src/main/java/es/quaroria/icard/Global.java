/*
 * Single process-wide holder for the session user, password, device ID, service host and time of
 * the last service run, created lazily by getInstance.
 */
package es.quaroria.icard;

public class Global {

	/*
	 * La variable "UPDATE_INTERVAL" es un intervalo de tiempo en
	 * milisegundos. Por ejemplo 30000 indica 30 segundos.
	 */
	static final int UPDATE_INTERVAL = 60000; // En milisegundos

	private static Global instance;
	/*
	 * La variable "TiempoUltimaEjecServicio" guarda en milisegundos la última
	 * ejecución del servicio.
	 */

	private String IPwico = "";
	private String Usuario = ""; // Nombre de usuario
	private String Password = ""; // Clave del usuario
	private String DeviceID = ""; // Identificador del dispositivo iCard
	/**
	 * Starts at -60001, more than one UPDATE_INTERVAL before time zero, so for any non-negative
	 * time t the gap t minus this value already exceeds the interval.
	 */
	private long TiempoUltimaEjecServicio = -(UPDATE_INTERVAL + 1); // Milisegundos

	/**
	 * Fixed lookup address that IPServidorWico queries; there is no setter, so it can change only
	 * here.
	 */
	private String URLwico = "http://www.fidelidad.example/DameServidor.aspx" ;  // Direccion a la que le pedimos la IP del servidor.

	private Global() {

	}
	
	public int getUpdateInterval() {
		return UPDATE_INTERVAL;
	}

	public void setIPwico(String ipwico) {

		this.IPwico = ipwico;

	}

	public String getIPwico() {

		return this.IPwico;
	}

	public void setUsuario(String nombre) {

		this.Usuario = nombre;

	}

	public String getUsuario() {

		return this.Usuario;
	}

	public void setDeviceID(String id) {

		this.DeviceID = id;

	}

	public String getDeviceID() {

		return this.DeviceID;
	}

	public void setPassword(String password) {

		this.Password = password;

	}

	public String getPassword() {

		return this.Password;
	}

	public void setTiempoUltimaEjecServicio(long tiempo) {
		this.TiempoUltimaEjecServicio = tiempo;

	}

	public long getTiempoUltimaEjecServicio() {
		return this.TiempoUltimaEjecServicio;
	}
	
	public String getURLwico() {
		return this.URLwico;
	}
	
	

	/**
	 * synchronized so that concurrent first calls cannot both see null and create two instances.
	 */
	public static synchronized Global getInstance() {

		if (instance == null) {
			instance = new Global();
		}

		return instance;
	}

}
