package net.fenlalor.xml.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Maps to <url>: one image of a sample.
 */
@XStreamAlias(value = "url")
public class UrlBean {
	@XStreamAsAttribute
	private String thumbnail;
	@XStreamAsAttribute
	private String original;

	public String getOriginal() {
		return original;
	}
}
