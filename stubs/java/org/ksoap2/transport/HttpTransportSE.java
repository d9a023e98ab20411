// Replacement for org.ksoap2.transport.HttpTransportSE (ksoap2 is not served), written from its callers in app.diary.
// call() POSTs the envelope with HttpURLConnection and reads the answer (also the body of an HTTP error, which carries
// a soap:Fault) into the envelope. Transport and parse errors are thrown as IOException.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {

	private String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			OutputStream out = connection.getOutputStream();
			try {
				envelope.write(out);
			} finally {
				out.close();
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
			try {
				envelope.parse(in);
			} catch (IOException e) {
				if (status >= 400) {
					throw new IOException("HTTP request failed, HTTP status: " + status, e);
				}
				throw e;
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
