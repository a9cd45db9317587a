package net.fenlalor.xml.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import java.util.List;

/**
 * Maps to <item>: one sample. Unset fields stay null so they are not written;
 * cells and urls are only present in a detail answer.
 */
@XStreamAlias(value = "item")
public class ItemBean {
	private String time;
	private String measureNo;
	private String tube;
	private String shelf;
	private String result;
	private String recheck;
	private String status;
	private List<CellItemBean> cells;
	private List<UrlBean> urls;

	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}

	public String getMeasureNo() {
		return measureNo;
	}

	public String getTube() {
		return tube;
	}

	public String getShelf() {
		return shelf;
	}

	public String getResult() {
		return result;
	}

	public String getRecheck() {
		return recheck;
	}

	public String getStatus() {
		return status;
	}

	public List<CellItemBean> getCells() {
		return cells;
	}

	public List<UrlBean> getUrls() {
		return urls;
	}
}
