/*
 * Holds a <notify> message with a device attribute, an ItemBean child and a shelfend child
 * element.
 */
package net.fenlalor.xml.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias(value="notify")
public class StatusNotifyBean {
	@XStreamAsAttribute
	private String device;
	private ItemBean item;
	/**
	 * Starts as "-1" when built with new. It is kept as a String, so any text from the peer passes
	 * through unparsed.
	 */
	private String shelfend = "-1";
	public String getDevice() {
		return device;
	}
	public void setDevice(String device) {
		this.device = device;
	}
	public ItemBean getItem() {
		return item;
	}
	public void setItem(ItemBean item) {
		this.item = item;
	}
	public String getShelfend() {
		return shelfend;
	}
	public void setShelfend(String shelfend) {
		this.shelfend = shelfend;
	}


}
