package net.fenlalor.xml.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Maps to <request>: asks the device for the samples of one day, from start to end.
 */
@XStreamAlias(value = "request")
public class RequestBean {
	@XStreamAsAttribute
	private String device;
	private String day;
	private int start = 0;
	private int end = 0;

	public void setDevice(String device) {
		this.device = device;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setEnd(int end) {
		this.end = end;
	}
}
