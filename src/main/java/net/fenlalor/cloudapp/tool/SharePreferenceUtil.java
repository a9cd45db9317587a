/*
 * Keeps the signed-in user's password, email, nickname, id, head photo number and token in one
 * private SharedPreferences file whose name the caller chooses, each under a fixed key. Every
 * setter writes through the same Editor and commits synchronously before returning. Getters read
 * straight from the preferences and fall back to a default when the key is absent.
 */
package net.fenlalor.cloudapp.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 类的功能描述: SharePreference 操作相关的工具类
 */
public class SharePreferenceUtil {

    private SharedPreferences sp;
    /**
     * Created once in the constructor and reused by every setter; each setter commits at once, so
     * no write waits on a later call.
     */
    private SharedPreferences.Editor editor;


    /**
     * SharePreference的构造函数
     * @param context   上下文对象
     * @param prefName  SharePreference的名字
     */
	public SharePreferenceUtil(Context context,String prefName){
		sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		editor = sp.edit();
	}
	
	/** 存密码*/
	public void setPasswd(String passwd) {
		editor.putString("passwd", passwd);
		editor.commit();
	}
	/** 取密码*/
	public String getPasswd() {
		return sp.getString("passwd", "");
	}
	/** 存邮箱*/
	public void setEmail(String email) {
		editor.putString("email", email);
		editor.commit();
	}
	/** 取邮箱*/
	public String getEmail() {
		return sp.getString("email", "");
	}
	/** 获取本地用户昵称*/
	public String getNickName() {
		return sp.getString("nickname", "");
	}
	/** 存储本地用户昵称*/
	public void setNickName(String nickname) {
		editor.putString("nickname", nickname);
		editor.commit();
	}
	/** 获取本地用户Id*/
	public int getId() {
		// Gives -1 when no id has been stored.
		return sp.getInt("id", -1);
	}
	/** 存储本地用户id*/
	public void setId(int id) {
		editor.putInt("id", id);
		editor.commit();
	}
	/** 获取本地用户头像*/
	public Integer getHeadPhoto() {
		// Boxes the stored int, which defaults to 0.
		return sp.getInt("headPhoto", 0);
	}
	/** 存储本地用户头像*/
	public void setHeadPhoto(int headPhoto) {
		editor.putInt("headPhoto", headPhoto);
		editor.commit();
	}
	/** 存token*/
	public void setToken(String token) {
		editor.putString("token", token);
		editor.commit();
	}
	/** 取token*/
	public String getToken() {
		return sp.getString("token", "");
	}
	
	/**
	 * Removes every key in this preferences file, including any written by other code under the
	 * same file name, then commits.
	 */
	public void clear() {
		editor.clear();
		editor.commit();
	}
	
}
