/*
 * Keeps an XMPP chat connection alive in the background and turns incoming chat messages into
 * broadcasts. When the app is not on top or the screen is off, those messages also become
 * status-bar notifications with sound and vibration. Both onCreate and onStartCommand call
 * startMonitorThread, which starts one monitor thread. Each pass of that thread pings the server
 * and checks the HTTP session. When the link is down it reconnects, logs in and re-registers the
 * chat listener, then sleeps 15 seconds. The static thread fields and the field cm are shared
 * between that thread, StopMonitorThread and the connection listener.
 */
package net.fenlalor.cloudapp.notice;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.lrr.LoginActivity;
import net.fenlalor.cloudapp.tool.AutoLoginTask;
import net.fenlalor.cloudapp.tool.CloudHttpClient;
import net.fenlalor.cloudapp.tool.CloudLog;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.XmppTool;
import net.fenlalor.xml.bean.ChatBean;
import net.fenlalor.xml.bean.HelpBean;
import net.fenlalor.xml.bean.StreamXMLBean;
import net.fenlalor.xml.util.XStreamUtil;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;

/*
 * 消息服务，接收聊天消息并发送广播与通知
 */
public class NoticeService extends Service implements MessageListener, ChatManagerListener, PacketListener {

	/**
	 * The monitor thread currently running, or null. It is static and volatile so that
	 * StopMonitorThread and the loop's identity check both see the latest value from any thread.
	 */
	private static volatile Thread monitorThread = null;

	/**
	 * StopMonitorThread sets this and the loop checks it at the top of each pass.
	 * startMonitorThread resets it to false before launching a new thread.
	 */
	private static volatile boolean isThreadStopping = false;

	/**
	 * The ChatManager this service is registered on as a chat listener. Null means no listener is
	 * attached, and the monitor loop registers one on its next pass with a healthy connection.
	 */
	private ChatManager cm = null;

	public String TAG = "NoticeService";

	public static Map<String, Long> presenceMap = Collections.synchronizedMap(new HashMap<String, Long>());

	private PowerManager pm;

	private PowerManager.WakeLock wakeLock;

	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound, so binding returns no interface.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This runs again through onStartCommand, but the null check inside startMonitorThread
		// keeps a second thread from starting.
		startMonitorThread();
		
		System.out.println("NoticeService started...");
	}

	/**
	 * Does nothing while a monitor thread is recorded. If the connection is already authenticated,
	 * it attaches this service as a packet listener and a new connection listener right away
	 * instead of waiting for the loop.
	 */
	public void startMonitorThread() {
		if (monitorThread == null) {

			Log.i("XmppConnectionMonitorThread", "启动xmpp网络监控进程");
			isThreadStopping = false;
			
			//增加长连接状态监听器
            if (XmppTool.isAuthenticated()) {
            	// A null filter lets every packet reach processPacket.
            	XmppTool.getConnection().addPacketListener(this, null);
            	XmppTool.getConnection().addConnectionListener(new XmppConnectionListener());
			}
			
            monitorThread = new Thread(new XmppConnectionMonitorThread());
            monitorThread.start();
        }
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startMonitorThread();
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // recreation starts the monitor again.
        return START_STICKY;
    }

	/**
	 * 关闭监听线程.
	 */
    public static void StopMonitorThread(){
    	// The stop flag is set first so the loop exits at its next check. The interrupt cuts a
    	// sleep short. Clearing monitorThread also fails the loop's identity check and lets a
    	// later startMonitorThread launch a fresh thread.
    	isThreadStopping = true;
    	if(monitorThread != null){
    		monitorThread.interrupt();
    	}
    	monitorThread = null;
    }
    

	@Override
	public void onDestroy() {
		super.onDestroy();
		StopMonitorThread();
		System.out.println("Notice Service is destroyed");
	}

	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		// Messages in every chat, whether opened locally or by the peer, are routed to
		// processMessage.
		chat.addMessageListener(this);
	}

	@Override
	public void processPacket(Packet packet) {
		if(packet != null)
		{
			System.out.println("received packet:"+packet.toXML().toString());
		}
	}

	/**
	 * Only messages of chat type are handled. The raw body is broadcast first, then parsed into a
	 * StreamXMLBean, which decides on the alert broadcast and on notification. The chat argument
	 * is never read, so the monitor loop passes null for offline messages.
	 */
	@Override
	public void processMessage(Chat chat, Message message) {
		System.out.println("--tags-form--" + message.getFrom());
		System.out.println("--tags-message--" + message.toXML());
		// 确保消息合法
		if (message.getType() == Message.Type.chat) {
			// 聊天网络通知消息
			Intent intent = new Intent();
			// Every chat message goes out on this action, whatever its content, with the raw body
			// and the sender as extras.
			intent.setAction("net.fenlalor.chat");
			intent.putExtra("msg", message.getBody());
			intent.putExtra("from", message.getFrom());
			System.out.println("发送消息广播");
			// 发送聊天消息广播
			sendBroadcast(intent);
			// 通知总线消息
			StreamXMLBean xmlbean = XStreamUtil.convertXMLtoBean(message
					.getBody());
			// The same intent object is reused with a new action, so the alert broadcast carries
			// the same msg and from extras.
			if (xmlbean.getChat() != null || xmlbean.getFriend() != null || xmlbean.getHelp() != null) {
				intent.setAction("net.fenlalor.alert");
				// 发送提醒广播
				sendBroadcast(intent);
			}
			// A message that only holds a friend entry gets the alert broadcast but no
			// notification, sound or vibration.
			if(xmlbean.getChat() != null || xmlbean.getHelp() != null){
				// Notification, sound and vibration happen when either the app is not on top or
				// the screen is off. Any exception from these steps is printed and swallowed.
				try {
					//没有在最顶层打开APP,这里进行声音提醒和系统消息通提提醒
					if(!this.isRunningForeground() || !this.isScreenOn()){
						this.sendNotification(xmlbean);
						this.ring();
						this.vibrator();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
    /** 
     * 播放通知铃声 
     */  
    public MediaPlayer ring() throws Exception,IOException {  
        // Plays the default notification sound once. When the notification stream volume is 0, the
        // player is released without being prepared. Otherwise the completion listener releases it
        // after playback, so the returned player may already be released.
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);  
        MediaPlayer mMediaPlayer = new MediaPlayer();  
        mMediaPlayer.setDataSource(this, alert);  
        final AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);  
        if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {  
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);  
            mMediaPlayer.setLooping(false);  
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mMediaPlayer.prepare();  
            mMediaPlayer.start();  
        } else {
            mMediaPlayer.release();
        }  
        return mMediaPlayer;  
    }  
      
    /** 
     * 震动提醒 
     */  
    public void vibrator() {  
    	Vibrator vibrator;  
        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);  
        // The pattern alternates off and on times in milliseconds: wait 100, vibrate 400, wait
        // 100, vibrate 400. A repeat index of -1 plays it only once.
        long[] pattern = {100, 400, 100, 400};  
        vibrator.vibrate(pattern, -1);   
    }
	
	/*
	 * 消息通知
	 */
	@SuppressWarnings("deprecation")
	public void sendNotification(StreamXMLBean xmlbean) {
		// 状态栏通知
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Group chats post under id 1 and single chats under id 0, so a new message of the same
		// kind replaces the previous entry. Help messages post under the hash of their help code.
		Bitmap iconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
		
		ChatBean chat = xmlbean.getChat();
		HelpBean help = xmlbean.getHelp();
		if (chat != null) {
			// A chat whose type matches neither GROUP nor CHAT posts nothing.
			if (chat.getType() == GlobalConst.MessageType.GROUP.getValue()) {
				Notification mNotification;
				Intent notificationIntent = new Intent(this.getApplicationContext(), GroupChatClient.class); 
				notificationIntent.putExtra("groupId", chat.getTo());
				notificationIntent.putExtra("groupName", chat.getToName());
				// With request code 0 and FLAG_UPDATE_CURRENT, the existing pending intent for
				// this activity keeps its identity but receives the latest group id and name.
				PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification.Builder builder = new Notification.Builder(this)
						.setContentTitle(chat.getToName())
						.setTicker("[健康助手]" + chat.getFromName() + ":" + chat.getContent())
						.setContentText(chat.getFromName() + ":" + chat.getContent())
						.setSmallIcon(R.drawable.ic_launcher)
						.setWhen(System.currentTimeMillis())
						.setContentIntent(intent).setLargeIcon(iconBitmap);
				// getNotification is the deprecated builder call that the annotation covers.
				// FLAG_AUTO_CANCEL removes the entry once the user taps it.
				mNotification = builder.getNotification();
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotificationManager.notify(1, mNotification);
			} else if (chat.getType() == GlobalConst.MessageType.CHAT.getValue()) {
				Notification mNotification;
				Intent notificationIntent = new Intent(this, SingleChatActivity.class);
				notificationIntent.putExtra("toUser", chat.getFrom());
				notificationIntent.putExtra("toUserName", chat.getFromName());
				notificationIntent.putExtra("toUserFaceUrl", chat.getFromFaceUrl());
				PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification.Builder builder = new Notification.Builder(this)
						.setContentTitle(chat.getFromName())
						.setTicker("[健康助手]" + chat.getFromName() + ":" + chat.getContent())
						.setContentText(chat.getContent())
						.setSmallIcon(R.drawable.ic_launcher)
						.setWhen(System.currentTimeMillis())
						.setContentIntent(intent).setLargeIcon(iconBitmap);
				mNotification = builder.getNotification();
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotificationManager.notify(0, mNotification);
			}
		}
		// This is checked independently of chat, so a bean holding both a chat and a help entry
		// posts two notifications.
		if(help != null){
			Notification mNotification;
			Intent notificationIntent = new Intent(this, HelpChatActivity.class);
			notificationIntent.putExtra("helpCode", help.getHelpCode());
			notificationIntent.putExtra("fromUser", help.getFrom());
			notificationIntent.putExtra("fromUserName", help.getFromName());
			// FLAG_CANCEL_CURRENT replaces any existing pending intent for this activity with a
			// new one carrying the current help extras.
			PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			Notification.Builder builder = new Notification.Builder(this)
					.setContentTitle(help.getFromName())
					.setTicker("[健康助手]" + help.getFromName() + ":" + help.getText())
					.setContentText(help.getText())
					.setSmallIcon(R.drawable.ic_launcher)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(intent).setLargeIcon(iconBitmap);
			mNotification = builder.getNotification();
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			// The id comes from the help code's hash. Two messages with the same code replace one
			// entry, while different codes normally stack as separate entries.
			mNotificationManager.notify(help.getHelpCode().hashCode(), mNotification);
		}
	}

	/**
	 * Compares the package of the top activity in the most recent task with this app's package. An
	 * empty package name counts as not in the foreground.
	 */
	private boolean isRunningForeground() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
	        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;     
	        String currentPackageName = cn.getPackageName();     
	        if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(getPackageName()))   
	            return true;     
	        return false;   
	}
	
	/**
	 * Reports whether the screen is on, and processMessage uses it to decide on notification.
	 */
	private boolean isScreenOn()
    {
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }
	
	
	/**
	 * xmpp网络监控线程
	 */
	private class XmppConnectionMonitorThread implements Runnable {
		// 登陆等待时间
		private int logintime = 15000;

		/**
		 * Credentials are read again from GlobalConst on every reconnect pass, so changed values
		 * take effect on the next attempt.
		 */
		private String username;

		private String password;
		
		/**
		 * Counts consecutive failed pings. Any successful ping resets it to 0. At 3 the connection
		 * is closed, and the connection check later in the same pass rebuilds it.
		 */
		private int pingCount = 0;

		/**
		 * On each pass, the loop runs the ping and session checks. It then either sleeps and
		 * continues when the link is connected and authenticated, or rebuilds the connection and
		 * logs in before the sleep at the bottom. The loop ends once the stop flag is set or this
		 * thread is no longer the recorded monitorThread.
		 */
		@Override
		public void run() {
			// 监控线程主要逻辑
			// 1、检查连接可用性
			// 2、检查登陆状态
			// 3、监听活动连接活动
			while (!isThreadStopping && monitorThread == Thread.currentThread()) {
				
				//检查服务器连通性
				try {
					
					// A ping that throws keeps this default of true, so only an explicit false
					// result counts as a failure.
					boolean pingResult = true;
					
					try {
						pingResult = XmppTool.pingServer();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					//连续三次检查失败则关闭连接
					if(!pingResult){
						// Example: a failure, a failure, then a success gives counts of 1, 2, 0
						// and closes nothing. Three failures in a row close the connection on the
						// third pass.
						pingCount++;
						if(pingCount >= 3){
							XmppTool.closeConnection();
							if (cm != null) {
								cm.removeChatListener(NoticeService.this);
							}
							// cm is cleared after closing so the connection check below registers
							// a listener on the new ChatManager.
							cm = null;
						}
					}else{
						pingCount = 0;
					}
					
					//检查当前Session有效性
					CloudLog.e("XmppConnectionMonitorThread","检查session是否有效");
					
					String resultData = HttpUtils.executeHttpGet("https://www.app-server.example/rest/user/query", "");
					// The session counts as invalid when the JSON result field is "504" or when
					// the reply cannot be parsed. In the parse-failure case, the HTTP client is
					// also reset before the automatic login.
					boolean sessionInvalid = false;
					try {
						if("504".equals(new JSONObject(resultData).getString("result"))){
							Log.i("XmppConnectionMonitorThread","session无效,需要重新登录");
							sessionInvalid = true;
						}
					} catch (Exception e) {
						CloudHttpClient.resetHttpClient();
						sessionInvalid = true;
					}
					
					if(sessionInvalid){
						// AutoLoginTask runs asynchronously, so this pass does not wait for it to
						// finish.
						new AutoLoginTask(NoticeService.this).execute();
					}
					
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// 检查连接状态
				try {
					// Healthy path: attach a chat listener if none is held, sleep, and skip the
					// rebuild steps below.
					if (XmppTool.isConnected()&& XmppTool.isAuthenticated()) {
						Log.i("XmppConnectionMonitorThread", "xmpp网络正常");
						//如果长连接正常，则更新监听器
						if (cm == null) {
							cm = XmppTool.getChatManager();
							cm.addChatListener(NoticeService.this);
						}
						try {
							// Interrupts are swallowed here, and the loop condition then sees the
							// stop flag or the cleared monitorThread.
							Thread.sleep(logintime);
						} catch (InterruptedException e) {
						}
						continue;
					}else {
						// Reached only when the connection is not both connected and
						// authenticated. Receivers are told about the fault before the connection
						// is rebuilt.
						Intent intent = new Intent();
						// 通知连接异常
						intent.setAction("net.fenlalor.abnormal");
						sendBroadcast(intent);

					}
					// The packet listener is removed before closing. getConnection is then called
					// again, and the listener is reattached only if isConnected reports true
					// afterwards.
					XmppTool.getConnection().removePacketListener(NoticeService.this);
					XmppTool.closeConnection();
					// 检查连接状态
					if (!XmppTool.isConnected()) {
						Log.i("XmppConnectionMonitorThread", "xmpp正在连接");
						XmppTool.getConnection();
						if (XmppTool.isConnected()) {
							XmppTool.getConnection().addPacketListener(NoticeService.this, null);
						}
					}
					// 检查登陆状态
					username = GlobalConst.userId;
					password = GlobalConst.userPass;
					// With no stored user id or password, this pass skips login and goes straight
					// to the sleep.
					if (!TextUtils.isEmpty(username)	&& !TextUtils.isEmpty(password)) {
						// 为用户设置登陆状态
						Log.i("XmppConnectionMonitorThread", "尝试登陆");
						try {
							if (XmppTool.isConnected()) {
								if (!XmppTool.isAuthenticated()) {
									XmppTool.login(username, password);

									// 离线消息，只处理第一条聊天消息
									List<Message> messages = XmppTool.getOfflineMessages();
									// Only the first chat-type offline message goes through
									// processMessage and may notify. The rest are left
									// unprocessed.
									if (messages != null) {
										for (Message message : messages) {
											if (message.getType() == Message.Type.chat) {											
												NoticeService.this.processMessage(null,message);
												break;
											}
										}
									}

									// 设置通知消息的状态--如果设置用户下线，就无法接收消息
									XmppTool.sendOnlinePrecence();
									// If login did not leave the connection authenticated, it is
									// disconnected with an available presence and a toast is
									// shown. The pass then sleeps and retries, skipping the ready
									// broadcast and the listener setup.
									if (!XmppTool.isAuthenticated()) {
										Presence presence = new Presence(
												Presence.Type.available);
										XmppTool.getConnection().disconnect(
												presence);
										new ToastMessageTask().execute("无法登陆消息中心");
										try {
											Thread.sleep(logintime);
										} catch (InterruptedException e) {
										}
										continue;
									} else {
										// Each successful login adds another connection listener
										// to the connection.
										XmppTool.getConnection().addConnectionListener(new XmppConnectionListener());
										new ToastMessageTask().execute("消息中心登陆成功.");
										Log.i("XmppConnectionMonitorThread", "登陆成功");
									}
								} else {
									Log.i("XmppConnectionMonitorThread", "已经登陆,不需要重复登陆");
								}

								Intent intent1 = new Intent();
								// This is sent both after a fresh login and when the connection
								// was already authenticated, so receivers may get it more than
								// once.
								intent1.setAction("net.fenlalor.xmppready");
								// 发一个广播,提示通知总线消息可以使用了
								sendBroadcast(intent1);

								// The previous ChatManager listener is dropped before registering
								// on the current manager, so chats are not handled twice after a
								// reconnect.
								if (cm != null) {
									cm.removeChatListener(NoticeService.this);
									cm = null;
								}
								cm = XmppTool.getChatManager();
								cm.addChatListener(NoticeService.this);
								Log.i("XmppConnectionMonitorThread","重新设置消息监听成功");

							}
						} catch (Exception e) {
							// 登陆失败
							new ToastMessageTask().execute("无法登陆消息中心");
							// Any login or listener failure only shows a toast and a log entry,
							// and the next pass retries.
							Log.i("XmppConnectionMonitorThread", "登陆失败");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();

				}
				try {
					Thread.sleep(logintime);
				} catch (InterruptedException e) {
				}
			}

		}
	}
	
			  
    /**
     * Only connectionClosedOnError takes action. The other callbacks do nothing or just print.
     */
    private class XmppConnectionListener implements ConnectionListener {
               @Override    
               public void reconnectionFailed(Exception arg0) {    
                   System.out.println("reconnectionFailed");    
               }    
              
               @Override    
               public void reconnectionSuccessful() {    
               }    
      
               @Override    
               public void reconnectingIn(int arg0) {    
               }    
      
               @Override    
               public void connectionClosedOnError(Exception arg0) {    
                   CloudLog.e("XmppConnectionListener", arg0);
                   if(arg0 != null){
                	   // A stack trace containing "conflict" is handled as the account being
                	   // signed in on another phone. The monitor thread is stopped first so the
                	   // loop does not log back in. Then notification 291, which opens
                	   // LoginActivity, is posted before the service and the app exit.
                	   if(CloudLog.getStackTraceString(arg0).contains("conflict")){
                    	   CloudLog.e("XmppConnectionListener", "conflicted...");
                    	 //终止通知线程
                 		NoticeService.StopMonitorThread();
                 		
                    	   Bitmap iconBitmap = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.ic_launcher);
                    		
                   		Intent notificationIntent = new Intent(getBaseContext(), LoginActivity.class);
                   		PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                   		Notification.Builder builder = new Notification.Builder(getBaseContext())
                   				.setContentTitle("账号冲突")
                   				.setTicker("[健康助手]您的账号已在其他手机登陆").setContentText("您的账号已在其他手机登陆,系统自动退出.")
                   				.setSmallIcon(R.drawable.ic_launcher)
                   				.setWhen(System.currentTimeMillis())
                   				.setContentIntent(intent).setLargeIcon(iconBitmap);
                   		Notification mNotification = builder.getNotification();
                   		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                   		NotificationManager mNotificationManager = (NotificationManager)getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
                   		mNotificationManager.notify(291, mNotification);
                   		
                    	   NoticeService.this.stopSelf();
  	          		MobclickAgent.onKillProcess(NoticeService.this);
                  		XXApp.getInstance().exit();
                    }
                   }
               }

			@Override
			public void connected(XMPPConnection connection) {
			}

			@Override
			public void authenticated(XMPPConnection connection) {
			}

			@Override
			public void connectionClosed() {
				 System.out.println("connectionClosed");    
			}    
        }    
	

	/*
	 * Toast提示
	 */
	private class ToastMessageTask extends AsyncTask<String, String, String> {
		/**
		 * doInBackground only passes the first argument through, so the toast is shown from
		 * onPostExecute on the UI thread. This lets the monitor thread raise toasts.
		 */
		String toastMessage;

		@Override
		protected String doInBackground(String... arg0) {
			toastMessage = arg0[0];
			return toastMessage;
		}

		protected void OnProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String s1) {
			Toast toast = null;
			toast = Toast.makeText(getApplicationContext(), s1,
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}
}
