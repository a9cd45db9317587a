/*
 * Acts as the single root object that XStreamUtil converts to and from XML and JSON. A sender sets
 * the field for its message kind and leaves the rest null. After parsing, fields whose elements
 * are absent stay null, so the message kind shows as whichever getter returns a value.
 */
package net.fenlalor.xml.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Root <fenlalor> envelope. Each field holds one kind of message, and its element name is the
 * field name, for example <heartbeating> and <friend>.
 */
@XStreamAlias(value = "fenlalor")
public class StreamXMLBean {

    /**
     * ItemsBean's itemList is registered as an implicit collection in XStreamUtil, so its entries
     * appear directly inside <items>.
     */
    private ItemsBean items;
    private RequestBean request;
    private HeartbeatBean heartbeating;
    private StatusNotifyBean notify;
    private ChatBean chat;
    private HelpBean help;
    private ConnectBean connect;
    private RequestDetailBean requestdetail;
    private AddFriendBean friend;

    public ItemsBean getItems() {
        return items;
    }

    public void setItems(ItemsBean items) {
        this.items = items;
    }

    public RequestBean getRequest() {
        return request;
    }

    public void setRequest(RequestBean request) {
        this.request = request;
    }

    public HeartbeatBean getHeartbeating() {
        return heartbeating;
    }

    public void setHeartbeating(HeartbeatBean heartbeating) {
        this.heartbeating = heartbeating;
    }

    public StatusNotifyBean getNotify() {
        return notify;
    }

    public void setNotify(StatusNotifyBean notify) {
        this.notify = notify;
    }

    public ChatBean getChat() {
        return chat;
    }

    public void setChat(ChatBean chat) {
        this.chat = chat;
    }

    public HelpBean getHelp() {
        return help;
    }

    public void setHelp(HelpBean help) {
        this.help = help;
    }

    public ConnectBean getConnect() {
        return connect;
    }

    public void setConnect(ConnectBean connect) {
        this.connect = connect;
    }

    public RequestDetailBean getRequestdetail() {
        return requestdetail;
    }

    public void setRequestdetail(RequestDetailBean requestdetail) {
        this.requestdetail = requestdetail;
    }

    public AddFriendBean getFriend() {
        return friend;
    }

    public void setFriend(AddFriendBean friend) {
        this.friend = friend;
    }

    @Override
    public String toString() {
        // Only items, request, heartbeating, notify and chat are printed; help, connect,
        // requestdetail and friend do not appear in the text that XStreamUtil prints after
        // parsing.
        return "StreamXMLBean [items=" + items + ", request=" + request + ", heartbeating=" + heartbeating + ", notify=" + notify + ", chat=" + chat + " ]";
    }

}
