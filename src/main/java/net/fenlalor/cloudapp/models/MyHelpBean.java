/*
 * Pairs a HelpBean with two flags: whether it was sent offline, and whether an offline send that
 * failed should be resent. The fields are public and also have getters and setters, so both routes
 * read and write the same state.
 */
package net.fenlalor.cloudapp.models;

import net.fenlalor.xml.bean.HelpBean;

/**
 * 封装对应的helpbean的一些额外的信息，如是否是脱机发送的小红点信息HelpBean>xml
 * 
 */
public class MyHelpBean {
	/**
	 * 小红点发送XML bean
	 */
	public HelpBean helpBean;

	/**
	 * 否是脱机发送
	 */
	public boolean isOffline;

	/**
	 * 若是脱机发送，未成功发送的，是否需要重发
	 */
	public boolean needResend;

	/**
	 * Keeps the given HelpBean reference as it is, with no copy and no null check.
	 */
	public MyHelpBean(HelpBean helpBean, boolean isOffline, boolean needResend) {
		super();
		this.helpBean = helpBean;
		this.isOffline = isOffline;
		this.needResend = needResend;
	}

	public HelpBean getHelpBean() {
		return helpBean;
	}

	public void setHelpBean(HelpBean helpBean) {
		this.helpBean = helpBean;
	}

	public boolean isOffline() {
		return isOffline;
	}

	public void setOffline(boolean isOffline) {
		this.isOffline = isOffline;
	}

	public boolean isNeedResend() {
		return needResend;
	}

	public void setNeedResend(boolean needResend) {
		this.needResend = needResend;
	}

}
