package net.fenlalor.xml.bean;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Check range of a device, all attributes.
 */
public class checkBean {
	@XStreamAsAttribute
	private String number;
	@XStreamAsAttribute
	private String start;
	@XStreamAsAttribute
	private String end;
	@XStreamAsAttribute
	private String device;
}
