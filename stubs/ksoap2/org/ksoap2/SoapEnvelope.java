// Sustituto de ksoap2 (no lo sirve ningún registro): solo lo que llama AccesoWS.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER12 = 120;
	public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

	public final int version;

	/**
	 * Only stores the version, while ksoap2's constructor also sets the envelope and encoding
	 * namespaces from it.
	 */
	public SoapEnvelope(int version) {
		this.version = version;
	}
}
