/*
 * Immutable holder for one list row: the file name of an image already on the phone, a name and a
 * description, all read by CustomBaseAdapter.
 */
package es.quaroria.icard;

// Una fila de la lista de comercios, promociones o productos

public class RowItem {

	private String imagen;	// Nombre de la imagen descargada
	private String nombre;
	private String desc;

	public RowItem(String imagen, String nombre, String desc) {
		this.imagen = imagen;
		this.nombre = nombre;
		this.desc = desc;
	}

	public String getImagen() {
		return imagen;
	}

	public String getNombre() {
		return nombre;
	}

	public String getDesc() {
		return desc;
	}
}
