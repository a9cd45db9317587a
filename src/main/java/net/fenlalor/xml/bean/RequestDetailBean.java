/*
 * Holds a <requestdetail> message: the device id as an attribute plus one ItemBean child. Both
 * device and item start as null.
 */
package net.fenlalor.xml.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias(value="requestdetail")
public class RequestDetailBean {
	@XStreamAsAttribute
	private String device;
	private ItemBean item;//只有一条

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


}
