// Sustituto de ksoap2 (no lo sirve ningún registro): el texto del resultado.
package org.ksoap2.serialization;

public class SoapPrimitive {

	private final String valor;

	/**
	 * Takes only the text; ksoap2's constructor also takes a namespace and a name.
	 */
	public SoapPrimitive(String valor) {
		this.valor = valor;
	}

	@Override
	public String toString() {
		return valor;
	}
}
