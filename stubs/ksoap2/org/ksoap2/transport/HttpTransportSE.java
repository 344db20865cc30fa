// Sustituto de ksoap2 (no lo sirve ningún registro): envía el sobre por HTTP POST (SOAP 1.2, la
// acción en el tipo de contenido) y lee la respuesta; un error HTTP o un fallo SOAP se lanzan.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws Exception {
		SoapSerializationEnvelope sobre = (SoapSerializationEnvelope) envelope;
		byte[] peticion = sobre.escribe().getBytes("UTF-8");
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
			con.setFixedLengthStreamingMode(peticion.length);
			OutputStream out = con.getOutputStream();
			out.write(peticion);
			out.close();
			int estado = con.getResponseCode();
			InputStream in = estado < 400 ? con.getInputStream() : con.getErrorStream();
			if (in == null)
				throw new IOException("HTTP request failed, HTTP status: " + estado);
			try {
				sobre.lee(in);
			} finally {
				in.close();
			}
			if (estado >= 400)
				throw new IOException("HTTP request failed, HTTP status: " + estado);
		} finally {
			con.disconnect();
		}
	}
}
