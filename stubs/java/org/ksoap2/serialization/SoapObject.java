// Replacement for org.ksoap2.serialization.SoapObject (ksoap2 is not served), written from its callers in app.diary.
// A property value is a primitive (String when read from an answer, String/Integer/Long when sent) or a nested SoapObject.
// An empty element read from an answer is an empty SoapObject named "anyType", printed as "anyType{}".
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {

	String namespace;
	String name;
	final ArrayList<String> propertyNames = new ArrayList<String>();
	final ArrayList<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public void addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
	}

	public Object getProperty(int index) {
		return propertyValues.get(index);
	}

	/** The first property of that name, or null if there is none. */
	public Object getProperty(String name) {
		int index = propertyNames.indexOf(name);
		return index < 0 ? null : propertyValues.get(index);
	}

	/** The first property of that name, or "" if there is none. */
	public Object getPropertySafely(String name) {
		Object value = getProperty(name);
		return value == null ? "" : value;
	}

	public int getPropertyCount() {
		return propertyValues.size();
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(name + "{");
		for (int i = 0; i < propertyValues.size(); i++) {
			buf.append(propertyNames.get(i)).append("=").append(propertyValues.get(i)).append("; ");
		}
		return buf.append("}").toString();
	}
}
