// Replacement for org.ksoap2.SoapFault (ksoap2 is not served): a soap:Fault answer; getMessage() is its faultstring.
package org.ksoap2;

public class SoapFault extends Exception {

	public String faultcode;
	public String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
