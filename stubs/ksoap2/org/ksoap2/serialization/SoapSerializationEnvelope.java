// Sustituto de ksoap2 (no lo sirve ningún registro): escribe el sobre SOAP 1.2 de la petición y
// lee el resultado de la respuesta.
package org.ksoap2.serialization;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/**
	 * Never read here, so it changes nothing in the written envelope, unlike ksoap2, where it
	 * alters how the request is serialized.
	 */
	public boolean dotNet;
	private SoapObject salida;
	private Object respuesta;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		salida = (SoapObject) soapObject;
	}

	public Object getResponse() {
		return respuesta;
	}

	public String escribe() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:soap12=\"")
			.append(ENV12).append("\"><soap12:Body>");
		sb.append('<').append(salida.name).append(" xmlns=\"").append(escapa(salida.namespace)).append("\">");
		for (String[] p : salida.propiedades) {
			if (p[1] == null)
				sb.append('<').append(p[0]).append(" xsi:nil=\"true\"/>");
			else
				sb.append('<').append(p[0]).append('>').append(escapa(p[1])).append("</").append(p[0]).append('>');
		}
		sb.append("</").append(salida.name).append("></soap12:Body></soap12:Envelope>");
		return sb.toString();
	}

	// Body > ...Response > ...Result: su texto es la respuesta. Un Fault se lanza con su motivo.
	public void lee(InputStream in) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Element body = (Element) dbf.newDocumentBuilder().parse(in)
				.getElementsByTagNameNS(ENV12, "Body").item(0);
		Element op = primerHijo(body);
		if (op == null)
			throw new SoapFault("Respuesta SOAP vacía");
		if (op.getLocalName().equals("Fault"))
			throw new SoapFault(op.getTextContent().trim());
		Element res = primerHijo(op);
		// Always a SoapPrimitive of the element's text, while ksoap2 can also hand back a
		// SoapObject for structured results.
		respuesta = res == null ? null : new SoapPrimitive(res.getTextContent());
	}

	private static Element primerHijo(Element e) {
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		return null;
	}

	private static String escapa(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
