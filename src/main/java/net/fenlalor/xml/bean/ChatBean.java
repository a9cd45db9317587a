/*
 * Carries one chat message for XStream: sender, receiver and type are attributes of the element,
 * while the time, session, content with its media fields, direction and dialog id are child
 * elements. It is a plain holder with a getter and setter for each field. Strings start empty and
 * ints start at zero, so a fresh bean still writes every attribute and element.
 */
package net.fenlalor.xml.bean;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Maps to <chat>: the sender and receiver as attributes, the message as child elements.
 * type: 0 one-to-one, 1 group.
 */
public class ChatBean {
	/**
	 * From here up to type, the annotated fields become attributes; the fields after type have no
	 * annotation and are written as child elements.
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
	/**
	 * Starts at 0, so a bean whose type is never set goes out as a one-to-one message.
	 */
	@XStreamAsAttribute
	private int type = 0;
	private String time = "";
	private String sessionCode = "";
	private String content = "";
	private int contentType = 0;
	private String thumbnails = "";
	private String urls = "";
	private int voiceLength = 0;
	private int direction = 0;
	private String dialogid = "";

	/**
	 * The accessors make no checks; setting a string to null makes XStream leave that attribute or
	 * element out.
	 */
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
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

	public String getToName() {
		return toName;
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

	public String getToFaceUrl() {
		return toFaceUrl;
	}
	public void setToFaceUrl(String toFaceUrl) {
		this.toFaceUrl = toFaceUrl;
	}

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}

	public String getSessionCode() {
		return sessionCode;
	}
	public void setSessionCode(String sessionCode) {
		this.sessionCode = sessionCode;
	}

	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}

	public int getContentType() {
		return contentType;
	}
	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public String getThumbnails() {
		return thumbnails;
	}
	public void setThumbnails(String thumbnails) {
		this.thumbnails = thumbnails;
	}

	public String getUrls() {
		return urls;
	}
	public void setUrls(String urls) {
		this.urls = urls;
	}

	public int getVoiceLength() {
		return voiceLength;
	}
	public void setVoiceLength(int voiceLength) {
		this.voiceLength = voiceLength;
	}

	public int getDirection() {
		return direction;
	}
	public void setDirection(int direction) {
		this.direction = direction;
	}

	public String getDialogid() {
		return dialogid;
	}
	public void setDialogid(String dialogid) {
		this.dialogid = dialogid;
	}
}
