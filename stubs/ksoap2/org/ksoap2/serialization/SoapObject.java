// Sustituto de ksoap2 (no lo sirve ningún registro): la petición, una operación con sus parámetros.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	final String namespace;
	final String name;
	/**
	 * Values become text at once; ksoap2 keeps each value object in a PropertyInfo.
	 */
	final List<String[]> propiedades = new ArrayList<String[]>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	// El valor se envía como texto; null viaja como elemento nil.
	public SoapObject addProperty(String name, Object value) {
		propiedades.add(new String[] { name, value == null ? null : value.toString() });
		return this;
	}
}
