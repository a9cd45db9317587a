package net.fenlalor.xml.bean;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import java.util.List;

/**
 * Maps to <items>: the <item> entries sit directly under it.
 */
public class ItemsBean {
	@XStreamAsAttribute
	private String device;
	private List<ItemBean> itemList;

	public String getDevice() {
		return device;
	}

	public List<ItemBean> getItemList() {
		return itemList;
	}
}
