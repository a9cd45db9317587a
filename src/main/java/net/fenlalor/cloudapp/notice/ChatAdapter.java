/*
 * Feeds a list view with chat messages from a shared List<ChatBean>, choosing one of four row
 * layouts by direction (outgoing or incoming) and by whether the content is a picture. getView
 * finds or inflates the row, builds a ViewHolder through buildHolder, tags the bubble with its row
 * position and hands filling to bindViewData. bindViewData loads the avatar and the text, voice,
 * picture or link content, and wires click and long-click handlers. A long press opens a
 * four-entry quick action bar whose delete and revoke entries run MyAsyncDeleteMessage, which
 * removes that position from the shared list and refreshes the rows.
 */
package net.fenlalor.cloudapp.notice;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.moment.DynamicActivity;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.DateUtil;
import net.fenlalor.cloudapp.tool.ImageLoader;
import net.fenlalor.cloudapp.tool.OpenUrlFunction;
import net.fenlalor.cloudapp.view.QuickAction;
import net.fenlalor.cloudapp.view.QuickActionBar;
import net.fenlalor.cloudapp.view.QuickActionWidget;
import net.fenlalor.cloudapp.view.RoundImageView;
import net.fenlalor.cloudapp.view.WebViewActivity;
import net.fenlalor.xml.bean.ChatBean;

public class ChatAdapter extends BaseAdapter {

	private static final int DELAY_NEWMSG = 2000;
	/**
	 * The caller's list object itself is stored, so removals made here also change the caller's
	 * list.
	 */
	private List<ChatBean> messageList = null;

	private LayoutInflater mInflater;
	private Context mContext;

	/**
	 * Replaced by a new bar on every long press; only the most recent one is kept.
	 */
	private QuickActionWidget mBar;
	/**
	 * When this equals "group", incoming rows show the sender's name above the bubble.
	 */
	private String type;

	public ChatAdapter(Context context, List<ChatBean> messageList, String type) {
		mContext = context;
		this.messageList = messageList;
		this.type = type;
	}

	/**
	 * doInBackground does no work and returns true, so onPostExecute removes the item at position
	 * and refreshes the rows. position is the index read from the bubble's tag when the long press
	 * happened.
	 */
	protected class MyAsyncDeleteMessage extends AsyncTask<Void, Void, Boolean> {

		private int position;
		private String type;

		public MyAsyncDeleteMessage(String type, int position) {
			this.position = position;
			this.type = type;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				messageList.remove(position);
				notifyDataSetChanged();
			}
		}
	}

	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {

		String date = DateUtil.getChatTime(messageList.get(position).getTime());
		String jid = "";
		String msg = messageList.get(position).getContent();

		boolean from_me = false;
        // A message counts as ours only when its direction equals the OUT value; every other value
        // is laid out as incoming.
        if (messageList.get(position).getDirection()== GlobalConst.MessageDirection.OUT.getValue()) {
            from_me = true;
        }

		jid = messageList.get(position).getFrom();

		int delivery_status = 0;

		final ChatBean chat = messageList.get(position);

		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final ViewHolder viewHolder;
		// The recycled view is used only when it carries a tag under the hash of the recipient;
		// otherwise a fresh layout is inflated from direction and content type.
		if (convertView != null
				&& convertView.getTag(chat.getTo().hashCode()) != null) {
			viewHolder = (ViewHolder) convertView.getTag(chat.getTo()
					.hashCode());
		} else {
			if (from_me) {
				if(chat.getContentType()==GlobalConst.MessageContentType.PICTURE.getValue()){
					convertView =  mInflater.inflate(R.layout.chat_item_pic_right,
							parent, false);
				}else {
					convertView =  mInflater.inflate(R.layout.chat_item_right,
							parent, false);
				}
			} else {
				if(chat.getContentType()==GlobalConst.MessageContentType.PICTURE.getValue()){
					convertView =  mInflater.inflate(R.layout.chat_item_pic_left,
							parent, false);
				}else {
					convertView =  mInflater.inflate(R.layout.chat_item_left, null);
				}
			}
			// The holder is built for this message's content type, so picture rows get only the
			// image view and not the text, voice or link views.
			viewHolder = buildHolder(convertView,chat.getContentType());
			convertView.setTag(chat.getTo().hashCode());

		}

		// group chats show the sender's name on incoming messages
		if (!from_me&&"group".equals(type)) {
			viewHolder.userName.setVisibility(View.VISIBLE);
			viewHolder.userName.setText(chat.getFromName());
		}

		// The row index stored here is parsed back in the long-click handler to choose which item
		// to delete or revoke.
		viewHolder.relativeLayout1.setTag(position);
		bindViewData(viewHolder, date, from_me, jid, chat, delivery_status);
		viewHolder.time.setText(date);
		return convertView;
	}

	private void markAsReadDelayed(final int id, int delay) {

		// The Handler is created on the calling thread, so markAsRead runs on that thread's looper
		// after delay milliseconds.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				markAsRead(id);
			}
		}, delay);

	}

	private void markAsRead(final int id) {

	}

	private void bindViewData(final ViewHolder holder, String date,
			boolean from_me, String from, final ChatBean chat,
			final int delivery_status) {
		System.out.println(chat.getFromFaceUrl());
		// A new ImageLoader is created for every bound row to show the sender's face in the round
		// avatar.
		ImageLoader avaterLoader = new ImageLoader(mContext);
		avaterLoader.DisplayImage(chat.getFromFaceUrl(), holder.avatar);
		holder.avatar.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("userId", chat.getFrom());
				intent.setClass(mContext, DynamicActivity.class);
				mContext.startActivity(intent);			
			}
			
		});

		try {
			// Picture rows never look up linkView, so it is null for them and must be checked
			// before hiding it.
			if(holder.linkView!=null){
				holder.linkView.setVisibility(View.GONE);
			}

			// Non-text messages get content-specific views and a tap handler; plain text goes to
			// the else branch and only gets the long-press menu.
			if(chat.getContentType()!=GlobalConst.MessageContentType.TEXT.getValue()){
			

			if(chat.getContentType()==GlobalConst.MessageContentType.PICTURE.getValue()){

				String path =chat.getThumbnails(); 
				ImageLoader  lodaer = new ImageLoader(mContext);
				lodaer.DisplayImage(path, holder.iv_sendPicture);


			}else if(chat.getContentType()==GlobalConst.MessageContentType.VOICE.getValue()){
				
				String msgViewLength = "";
				holder.voiceTime.setText(chat.getVoiceLength() + "\"");
				holder.voiceTime.setVisibility(View.VISIBLE);
				
				// The loop runs voiceLength/2 + 1 times and adds two spaces each time, so a
				// 5-second clip gives 3 runs and 6 spaces, making longer clips draw wider bubbles.
				for (int i = 0; i < (chat.getVoiceLength()/2)+1; i++) {
					msgViewLength += "  ";
				}
				holder.content.setText(msgViewLength);
				holder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing, 0);
			
			}else if(chat.getContentType()==GlobalConst.MessageContentType.LINK.getValue()){
				holder.linkView.setVisibility(View.VISIBLE);
				ImageLoader  lodaer = new ImageLoader(mContext);
				lodaer.DisplayImage(chat.getThumbnails(), holder.linkImage);
				holder.linkContent.setText(chat.getContent());
			}else{
				holder.content.setText(chat.getContent());
			}
			
			holder.relativeLayout1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=null;
					if(chat.getContentType()==GlobalConst.MessageContentType.LINK.getValue()){
						// SendToActivity sends the shared item as shareType:shareId in urls.
						String[] ref = chat.getUrls().split(":");
						// For urls "a:b", refType becomes "a" and refId becomes "b"; text after a
						// second colon is dropped.
						intent = new Intent(mContext,WebViewActivity.class);
						intent.putExtra("refId", ref[1]);
						intent.putExtra("refType", ref[0]);
						intent.putExtra("isCollected", "");
						intent.putExtra("fromPage", "");
						intent.putExtra("thumbnail", "");
						intent.putExtra("title"	,	CommonUtils.trunkContent(chat.getContent()));
					}else{
						intent = OpenUrlFunction.openUrl(mContext, chat.getUrls());
					}
					// OpenUrlFunction.openUrl may give back null, in which case the tap does
					// nothing.
					if(intent!=null){

						mContext.startActivity(intent);
						return;
					}
				}
			});
			}else{
				// Text goes through convertNormalStringToSpannableString so its markup is shown as
				// spans rather than raw characters.
				holder.content.setText(CommonUtils.convertNormalStringToSpannableString(mContext, chat.getContent(),false));
			}
			
			holder.relativeLayout1.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// The tag was set in getView to the row's position, so this index is fixed at
					// the moment of the long press.
					final int currentPosition = Integer.parseInt(v.getTag().toString());
					mBar = new QuickActionBar(mContext);
					mBar.addQuickAction(new QuickAction(mContext,R.string.chat_copy));
					mBar.addQuickAction(new QuickAction(mContext,R.string.chat_forward));
					mBar.addQuickAction(new QuickAction(mContext,R.string.chat_delete));
					mBar.addQuickAction(new QuickAction(mContext,R.string.chat_revoke));
					mBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
						public void onQuickActionClicked(QuickActionWidget widget,
								int position) {
							// Positions follow the order the actions were added: 0 copy, 1
							// forward, 2 delete, 3 revoke.
							if(position == 0){
								// Gets a handle to the clipboard service.
								ClipboardManager clipboard = (ClipboardManager) mContext
										.getSystemService(Context.CLIPBOARD_SERVICE);
								// Creates a new text clip to put on the clipboard
								ClipData clip = ClipData.newPlainText(
										"chatCopyValue", chat.getContent());
								// Set the clipboard's primary clip.
								clipboard.setPrimaryClip(clip);
							}else if(position == 1){
								// Forwarding passes content type, text, thumbnail and urls so
								// SendToActivity can rebuild the same message.
								Intent intent = new Intent(mContext, SendToActivity.class);
								intent.putExtra("contentType", chat.getContentType());
								intent.putExtra("content", chat.getContent());
								intent.putExtra("thumbUrl", chat.getThumbnails());
								intent.putExtra("url", chat.getUrls());
								mContext.startActivity(intent);
							}else if(position == 2){
								// Delete and revoke take the same path; the type string is stored
								// by the task but does not change what it removes.
								new MyAsyncDeleteMessage("delete", currentPosition).execute();
							}else if(position == 3){
								new MyAsyncDeleteMessage("revoke", currentPosition).execute();
							}

						}
					});
					
					mBar.show(v);
					return true;
				}
			});
		} catch (Exception e) {
		}

		holder.time.setText(date);
	}

	/**
	 * Looks up views shared by all four layouts, then either the picture view or the text, voice
	 * and link views; fields for the other kind stay null.
	 */
	private ViewHolder buildHolder(View convertView,int type) {
		ViewHolder holder = new ViewHolder();
		holder.time = (TextView) convertView.findViewById(R.id.datetime);

		holder.avatar = (RoundImageView) convertView.findViewById(R.id.icon);
		holder.relativeLayout1 = (RelativeLayout) convertView
				.findViewById(R.id.relativeLayout1);
		
		holder.userName = (TextView) convertView.findViewById(R.id.user_name);
		
		if(type==GlobalConst.MessageContentType.PICTURE.getValue()){
			holder.iv_sendPicture =(ImageView)convertView.findViewById(R.id.iv_sendPicture);
		}else {
			holder.content = (TextView) convertView.findViewById(R.id.textView2);
			holder.voiceTime = (TextView) convertView.findViewById(R.id.voice_time);
			holder.linkView = convertView.findViewById(R.id.chat_link_view);
			holder.linkImage = (ImageView) convertView.findViewById(R.id.link_image);
			holder.linkContent = (TextView) convertView.findViewById(R.id.link_content);
		}

		return holder;
	}

	/**
	 * Caches the row's child views so binding does not repeat findViewById lookups.
	 */
	private static class ViewHolder {
		TextView content;
		TextView time;
		TextView userName;
		RoundImageView avatar;
		RelativeLayout relativeLayout1;
		TextView voiceTime;
		ImageView iv_sendPicture;
		View linkView;
		ImageView linkImage;
		TextView linkContent;
	}


	
	/**
	 * Reads the live list size, so a removal shows as one row fewer after notifyDataSetChanged.
	 */
	public int getCount() {		
		return messageList.size();
	}

	
	public Object getItem(int position) {		
		return messageList.get(position);
	}


	public long getItemId(int position) {
		
		return 0;
	}







}
