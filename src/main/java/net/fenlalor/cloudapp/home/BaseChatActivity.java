/*
 * Base for chat screens. onCreate loads the current user from the "userInfo" preferences, runs the
 * subclass's initView and then initData, and then calls initXmpp. initXmpp registers two
 * receivers: "net.fenlalor.chat" broadcasts go to onMessageReceive, and "net.fenlalor.xmppready"
 * broadcasts rebuild the chat. The newchat field is a cache shared by createNewChat and
 * createGroupChat. Whichever of them runs first fixes the target until the cache is cleared.
 * onDestroy unregisters both receivers.
 */
package net.fenlalor.cloudapp.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.tool.XmppTool;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;

public abstract class BaseChatActivity extends BaseActivity
{
	/**
	 * Both receivers stay null until initXmpp registers them, which is why onDestroy checks them
	 * before unregistering.
	 */
	protected BroadcastReceiver noticeServiceReceiver = null;
	protected BroadcastReceiver xmppNetworkReceiver = null;
	protected ChatManager chatManager = null;
	/**
	 * This field is cleared only by XmppNetworkReceiver. Until then, both chat factory methods
	 * return the same instance.
	 */
	protected Chat newchat = null;
	protected UserModel currentUser;

	/**
	 * createNewChat reads toUser, so a subclass must set it before that call. If it is still null,
	 * Java string concatenation builds a JID that starts with "null@".
	 */
	protected String toUser, toUserName, toUserFaceUrl;
	protected String pUSERID, pUSERNAME, pUSERFACEURL;

	public abstract void initView();
	public abstract void initData();
	public abstract void onMessageReceive(Context context, Intent intent);

	protected class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onMessageReceive(context, intent);
		}
	}
	
    public class XmppNetworkReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(BaseChatActivity.class.getName(), "接收到xmpp连接状态改变, 重新生成chat");
			// The cache is cleared before createNewChat runs. Otherwise createNewChat would hand
			// back the chat made from the previous connection's manager.
			newchat = null;
			chatManager = XmppTool.getChatManager();
			netWorkReset();
			createNewChat();
		}
	}
    
    @Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		currentUser = new UserModel(sp);
    	
    	pUSERID = GlobalConst.userId;
    	pUSERNAME = currentUser.getName();
    	pUSERFACEURL = currentUser.getHeadImageUrl();
    	
		initView();
		initData();
    	
		// A failure here is only logged. The activity stays open, and chatManager may still be
		// null.
		try {
			initXmpp();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    public void initXmpp() throws Exception
    {
    	// 启动消息监听
		IntentFilter filter = new IntentFilter();// 创建IntentFilter对象
		filter.addAction("net.fenlalor.chat");
		noticeServiceReceiver = new MessageReceiver();
		registerReceiver(noticeServiceReceiver, filter);
		
		IntentFilter filter1 = new IntentFilter();// 创建IntentFilter对象
		filter1.addAction("net.fenlalor.xmppready");
		xmppNetworkReceiver = new XmppNetworkReceiver();
		registerReceiver(xmppNetworkReceiver, filter1);
		
		// Both receivers are already registered at this point. So even when this check throws, a
		// later xmppready broadcast can still fetch a manager and create the chat.
		if (XmppTool.isConnected() == false) {
			Toast.makeText(BaseChatActivity.this, "无法登陆消息中心", Toast.LENGTH_SHORT).show();
			throw new Exception("无法登陆消息中心");
		}
		
		chatManager = XmppTool.getChatManager();
    }
    
    public void netWorkReset()
    {
    	
    }
    
    public Chat createNewChat()
    {
    	if (XmppTool.isAuthenticated() == false) {
			Toast.makeText(BaseChatActivity.this, "无法连接消息中心", Toast.LENGTH_SHORT).show();
			return null;
		}else {
			// If createGroupChat filled the cache earlier, that group chat is returned here as
			// well.
			if (newchat==null) {
				chatManager = XmppTool.getChatManager();
				// For toUser "42", the participant becomes "42@" followed by MESSAGE_CENTER_IP.
				newchat = chatManager.createChat(toUser + "@" + net.fenlalor.cloudapp.config.config.MESSAGE_CENTER_IP, null);
			}
		}
    	
    	return newchat;
    }  
    
    public Chat createGroupChat(String roomId)
    {
    	if (XmppTool.isAuthenticated() == false) {
			Toast.makeText(BaseChatActivity.this, "无法连接消息中心", Toast.LENGTH_SHORT).show();
			return null;
		}else {
			if (newchat==null) {
				chatManager = XmppTool.getChatManager();
				// For roomId "7", the participant becomes "7@broadcast." followed by
				// MESSAGE_CENTER_IP.
				newchat = chatManager.createChat(roomId+"@broadcast."+net.fenlalor.cloudapp.config.config.MESSAGE_CENTER_IP, null);
			}
		}
    	
    	return newchat;
    }  
    
    protected void onDestroy() 
    {
    	// Any failure while unregistering is ignored, so super.onDestroy always runs.
    	try {
			if (noticeServiceReceiver!=null) {
				unregisterReceiver(noticeServiceReceiver);
			}
			if (xmppNetworkReceiver!=null) {
				unregisterReceiver(xmppNetworkReceiver);
			}
		} catch (Exception e) {
		}
    	
    	super.onDestroy();
    }    
    
}
