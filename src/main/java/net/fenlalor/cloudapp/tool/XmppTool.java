/*
 * Holds a single process-wide XMPP connection in a static field. getConnection creates it lazily
 * over TCP with TLS required and automatic reconnection off. login authenticates it only while it
 * is connected and not yet authenticated. After that, presence, ping, offline messages and the
 * chat manager all use the same shared connection. closeConnection disconnects and clears it so
 * the next getConnection builds a fresh one, and a failed login closes it the same way.
 */
package net.fenlalor.cloudapp.tool;

import java.util.List;

import net.fenlalor.cloudapp.config.config;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.jivesoftware.smackx.ping.PingManager;

public class XmppTool {

    private static XMPPConnection con = null;

    private static Thread monitorThread = null;

    //打开Connection
    private static synchronized void openConnection(){
        try {
            // 创建连接
            ConnectionConfiguration configuration = new ConnectionConfiguration(config.MESSAGE_CENTER_IP, config.MESSAGE_CENTER_PORT);
            // With reconnection off, a dropped link stays down; isConnected reports false until
            // closeConnection and getConnection make a new connection.
            configuration.setReconnectionAllowed(false);
            // 使用TLS加密
            configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            // 是否发送登录状态
            configuration.setSendPresence(false);
            // 登录之前，是否获取联系人列表,false的话，可以提高登录速度
            configuration.setRosterLoadedAtLogin(false);
            // 设置调试
            configuration.setDebuggerEnabled(true);
            con = new XMPPTCPConnection(configuration);
            // If connect throws, con is still set but unconnected, and getConnection will return
            // it as is until closeConnection clears it.
            con.connect();
        } catch (Exception xe) {
            xe.printStackTrace();
        }
    }
    public static boolean isConnected(){
        return con == null ? false : con.isConnected();
    }
    public static boolean isAuthenticated() {
        // False when there is no connection or it is not connected, without asking for
        // authentication state.
        return isConnected() && con != null ? con.isAuthenticated() : false;
    }
    //获取Connection，如果为空，则重新连接
    public static synchronized XMPPConnection getConnection() {
        if(con == null){
            openConnection();
        }
        return con;
    }
    //释放Connection
    public static void closeConnection(){
        if(isConnected()){
            try {
                con.disconnect();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
        // Cleared even when not connected, so the next getConnection always builds a new
        // connection.
        con = null;
    }
    //Connection登陆
    public static boolean login(String userName,String password){
        // Returns false without trying when there is no connection, it is disconnected or it is
        // already authenticated.
        if(con != null && con.isConnected() && !con.isAuthenticated()){
            // 登录
            try {
                con.login(userName, password);
                return true;
            } catch (Exception e) {
                closeConnection();
                e.printStackTrace();
            }
        }
        return false;
    }
    //心跳
    public static boolean pingServer() throws Exception{
        PingManager pm = PingManager.getInstanceFor(con);
        return pm.pingMyServer();
    }
    //send presence
    public static void sendOnlinePrecence(){
        if(con != null && con.isConnected() && con.isAuthenticated()){
            try {
                Presence presence = new Presence(Presence.Type.available);
                con.sendPacket(presence);
                System.out.println("send presence:" + presence.toXML().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //获取离线消息
    public static List<Message> getOfflineMessages(){
        List<Message> messages = null;
        OfflineMessageManager offlineManager = new OfflineMessageManager(con);
        try {
            messages = offlineManager.getMessages();
            // Deleting after fetching stops the server from delivering the same messages again; if
            // either step throws, null is returned and any fetched messages are dropped.
            offlineManager.deleteMessages();
        } catch (Exception e) {
            e.printStackTrace();
            messages = null;
        }
        return messages;
    }

    public static ChatManager getChatManager(){
        // The manager is tied to the current connection, so callers need a new one after the
        // connection is replaced.
        return ChatManager.getInstanceFor(con);
    }

}
