// Sustituto de ksoap2 (no lo sirve ningún registro): el fallo SOAP que devuelve el servidor.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

	/**
	 * Keeps just the message; ksoap2's SoapFault holds code, string and detail fields.
	 */
	public SoapFault(String motivo) {
		super(motivo);
	}
}
