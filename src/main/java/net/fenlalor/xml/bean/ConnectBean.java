/*
 * Holds a connect request for XStream: device is written as an attribute, fromUser and method as
 * child elements; it only has setters.
 */
package net.fenlalor.xml.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Maps to <connect>: asks the device to connect to fromUser.
 */
@XStreamAlias(value = "connect")
public class ConnectBean {
	/**
	 * Fields start as null, so any left unset are omitted from the XML.
	 */
	@XStreamAsAttribute
	private String device;
	private String fromUser;
	private String method;

	public void setDevice(String device) {
		this.device = device;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	public void setMethod(String method) {
		this.method = method;
	}
}
