// Replacement for org.ksoap2.SoapEnvelope (ksoap2 is not served), written from its callers in app.diary.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public int version;
	public String encodingStyle;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
