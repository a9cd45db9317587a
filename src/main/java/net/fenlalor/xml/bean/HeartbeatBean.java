/*
 * Holds only the device id, written as an attribute of the element.
 */
package net.fenlalor.xml.bean;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Maps to <heartbeating>.
 */
public class HeartbeatBean {
	@XStreamAsAttribute
	private String device;
}
