/*
 * Holds a friend request for XStream: the ids, names and face urls of both people are written as
 * attributes of the element, while time and messageCode become child elements.
 */
package net.fenlalor.xml.bean;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Maps to <friend>: a friend request, the people as attributes.
 */
public class AddFriendBean {
	/**
	 * Every field starts as an empty string rather than null, so unset values are still written,
	 * empty, instead of being left out as XStream does with null fields.
	 */
	@XStreamAsAttribute
	private String from = "";
	@XStreamAsAttribute
	private String to = "";
	@XStreamAsAttribute
	private String fromName = "";
	@XStreamAsAttribute
	private String toName = "";
	@XStreamAsAttribute
	private String fromFaceUrl = "";
	@XStreamAsAttribute
	private String toFaceUrl = "";
	private String time = "";
	private String messageCode = "";

	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFromName() {
		return fromName;
	}
	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}

	public String getFromFaceUrl() {
		return fromFaceUrl;
	}
	public void setFromFaceUrl(String fromFaceUrl) {
		this.fromFaceUrl = fromFaceUrl;
	}

	public void setToFaceUrl(String toFaceUrl) {
		this.toFaceUrl = toFaceUrl;
	}

	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}

	public String getMessageCode() {
		return messageCode;
	}
	public void setMessageCode(String messageCode) {
		this.messageCode = messageCode;
	}
}
