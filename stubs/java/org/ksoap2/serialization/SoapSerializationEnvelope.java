// Replacement for org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2 is not served), written from its callers
// in app.diary. Writes the request as a SOAP 1.1 document-literal envelope (.NET style: every element in the method's
// namespace, no type attributes) and reads the answer into SoapObjects. implicitTypes, dotNet and encodingStyle are kept
// but change nothing: the callers always set implicitTypes and dotNet.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public boolean implicitTypes;
	public boolean dotNet;

	private Object bodyOut;
	private SoapObject bodyIn;
	private SoapFault fault;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The first child of the answer's method response element (the "...Result"): a SoapObject when it has child
	 * elements (or is empty), else its text. Null when there is no such child. Throws the answer's soap:Fault.
	 */
	public Object getResponse() throws SoapFault {
		if (fault != null) {
			throw fault;
		}
		if (bodyIn == null || bodyIn.getPropertyCount() == 0) {
			return null;
		}
		return bodyIn.getProperty(0);
	}

	/** Writes the request envelope (UTF-8). Called by HttpTransportSE. */
	public void write(OutputStream out) throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:xsi=\"" + XSI + "\" xmlns:xsd=\"" + XSD + "\" xmlns:soap=\"" + ENV + "\">");
		xml.append("<soap:Body>");
		writeElement(xml, request.name, request, null);
		xml.append("</soap:Body></soap:Envelope>");
		out.write(xml.toString().getBytes("UTF-8"));
	}

	private void writeElement(StringBuilder xml, String name, SoapObject object, String parentNamespace) {
		xml.append("<").append(name);
		if (object.namespace != null && !object.namespace.equals(parentNamespace)) {
			xml.append(" xmlns=\"").append(escape(object.namespace)).append("\"");
		}
		xml.append(">");
		for (int i = 0; i < object.getPropertyCount(); i++) {
			String propertyName = object.propertyNames.get(i);
			Object value = object.getProperty(i);
			if (value instanceof SoapObject) {
				writeElement(xml, propertyName, (SoapObject) value, object.namespace);
			} else if (value == null) {
				xml.append("<").append(propertyName).append(" xsi:nil=\"true\" />");
			} else {
				xml.append("<").append(propertyName).append(">").append(escape(value.toString()))
				.append("</").append(propertyName).append(">");
			}
		}
		xml.append("</").append(name).append(">");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Reads the answer envelope: the Body's first element is the method response or a soap:Fault. Called by HttpTransportSE. */
	public void parse(InputStream in) throws IOException {
		bodyIn = null;
		fault = null;
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
		Element envelope = document.getDocumentElement();
		Element body = envelope == null ? null : firstChild(envelope, "Body");
		if (envelope == null || !"Envelope".equals(envelope.getLocalName()) || body == null) {
			throw new IOException("Not a SOAP envelope");
		}
		Element response = firstChild(body, null);
		if (response == null) {
			return;
		}
		if ("Fault".equals(response.getLocalName()) && ENV.equals(response.getNamespaceURI())) {
			Element code = firstChild(response, "faultcode");
			Element string = firstChild(response, "faultstring");
			fault = new SoapFault(code == null ? null : code.getTextContent(), string == null ? null : string.getTextContent());
		} else {
			bodyIn = readObject(response);
		}
	}

	private static SoapObject readObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				object.addProperty(child.getLocalName(), readValue((Element) child));
			}
		}
		return object;
	}

	/** An element with child elements is a SoapObject, an empty one is an empty "anyType" SoapObject, else its text. */
	private static Object readValue(Element element) {
		if (firstChild(element, null) != null) {
			return readObject(element);
		}
		String text = element.getTextContent();
		if (text.length() == 0) {
			return new SoapObject(element.getNamespaceURI(), "anyType");
		}
		return text;
	}

	/** The first child element, with that local name if one is given. */
	private static Element firstChild(Element parent, String localName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(child.getLocalName()))) {
				return (Element) child;
			}
		}
		return null;
	}
}
