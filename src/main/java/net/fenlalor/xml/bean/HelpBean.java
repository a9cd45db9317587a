/*
 * Carries one help-request message: sender and receiver details as XML attributes, the rest as
 * child elements, and two multi-value lists packed into single strings. thumbnails and urls each
 * hold entries joined by "@@@@". setThumbnail and setUrl append one entry, setThumbnails and
 * setUrls replace the whole string, and the array getters split it back. The element name <help>
 * comes from the field in StreamXMLBean, since this class declares no alias of its own.
 */
package net.fenlalor.xml.bean;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class HelpBean {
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
    @XStreamAsAttribute
    private int type = 0;

    /**
     * Fields from here down have no attribute annotation and no useAttributeFor entry in
     * XStreamUtil, so each is written as its own child element.
     */
    private int direction = 0;
    private String time = "";
    private String title = "";
    private String text = "";
    private int voiceLength = 0;
    private int contentType = 0;
    private String thumbnails = "";
    private String urls = "";
    private String helpCode = "";
    private String helpUserId = "";
    private String helpUserName = "";
    private String helpUserFaceUrl = "";
    private String replyCode = "";
    private String sessionCode = "";
    /**
     * An empty <bestreply /> element would fail normal int parsing; XStreamUtil's custom
     * IntConverter reads it as 0 instead.
     */
    private int bestreply = 0;
    /**
     * Starts at -1 rather than 0 when the bean is built with new.
     */
    private int replyToRole = -1;

    public String getThumbnails() {
        return thumbnails;
    }

    public String getUrls() {

        return urls;
    }

    /**
     * Returns null, not an empty array, for a null or empty string, so callers must check for
     * null. String.split drops trailing empty entries, so "a@@@@" gives one element, and an entry
     * that itself contains "@@@@" comes back as two.
     */
    public String[] getThumbnailArray() {
        return (thumbnails == null || thumbnails.equals("")) ? null : thumbnails.split("@@@@") ;
    }

    public String[] getUrlArray() {
        return (urls == null || urls.equals("")) ? null : urls.split("@@@@") ;
    }

    public void setThumbnails(String thumbnails) {
        this.thumbnails = thumbnails;
    }

    public void setUrls(String urls) {
        this.urls = urls;
    }

    public void setThumbnail(String thumbnail) {
        if (thumbnails == null || thumbnails.equals("")) {
            this.thumbnails = thumbnail;
        } else {
            this.thumbnails = this.thumbnails + "@@@@" + thumbnail;
        }
    }

    /**
     * Same append rule as setThumbnail, applied to urls; call setUrls("") first to start a fresh
     * list.
     */
    public void setUrl(String url) {
        if (this.urls == null || urls.equals("")) {
            this.urls = url;
        } else {
            this.urls = this.urls + "@@@@" + url;
        }
    }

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

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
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

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getHelpCode() {
        return helpCode;
    }

    public void setHelpCode(String helpCode) {
        this.helpCode = helpCode;
    }

    public String getReplyCode() {
        return replyCode;
    }

    public void setReplyCode(String replyCode) {
        this.replyCode = replyCode;
    }

    public String getSessionCode() {
        return sessionCode;
    }

    public void setSessionCode(String sessionCode) {
        this.sessionCode = sessionCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(int voiceLength) {
        this.voiceLength = voiceLength;
    }

    public String getHelpUserName() {
        return helpUserName;
    }

    public void setHelpUserName(String helpUserName) {
        this.helpUserName = helpUserName;
    }

    public String getHelpUserFaceUrl() {
        return helpUserFaceUrl;
    }

    public void setHelpUserFaceUrl(String helpUserFaceUrl) {
        this.helpUserFaceUrl = helpUserFaceUrl;
    }

    public String getHelpUserId() {
        return helpUserId;
    }

    public void setHelpUserId(String helpUserId) {
        this.helpUserId = helpUserId;
    }

    public int getBestreply() {
        return bestreply;
    }

    public void setBestreply(int bestreply) {
        this.bestreply = bestreply;
    }

    public int getReplyToRole() {
        return replyToRole;
    }

    public void setReplyToRole(int replyToRole) {
        this.replyToRole = replyToRole;
    }

}
