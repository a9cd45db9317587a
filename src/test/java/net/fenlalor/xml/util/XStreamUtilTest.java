/*
 * Converts StreamXMLBean trees to and from XML bodies wrapped in a fenlalor element. Chat, help
 * and friend messages are round-tripped through convertBeanToXML and convertXMLtoBean. Bodies
 * written by a peer, and the request, connect, requestdetail and items forms used with the device,
 * are checked field by field. The xml helper removes whitespace between tags, so expected strings
 * can be compared exactly whatever indentation the converter adds.
 */
package net.fenlalor.xml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.fenlalor.xml.bean.AddFriendBean;
import net.fenlalor.xml.bean.ChatBean;
import net.fenlalor.xml.bean.ConnectBean;
import net.fenlalor.xml.bean.HelpBean;
import net.fenlalor.xml.bean.ItemBean;
import net.fenlalor.xml.bean.ItemsBean;
import net.fenlalor.xml.bean.RequestBean;
import net.fenlalor.xml.bean.RequestDetailBean;
import net.fenlalor.xml.bean.StreamXMLBean;

import org.junit.Test;

/** The <fenlalor> bodies the app exchanges over XMPP. */
public class XStreamUtilTest {

	private static String xml(StreamXMLBean bean) {
		// Only whitespace between a > and the next < is removed; text such as "你好 <b>&" keeps its
		// space because, once escaped, it holds no raw < or >.
		return XStreamUtil.convertBeanToXML(bean).replaceAll(">\\s+<", "><");
	}

	@Test
	public void chatRoundTrip() {
		ChatBean chat = new ChatBean();
		chat.setFrom("20");
		chat.setFromName("张三");
		chat.setTo("7");
		chat.setType(1);
		chat.setContent("你好 <b>&");
		chat.setContentType(2);
		chat.setVoiceLength(5);
		chat.setDirection(1);
		chat.setDialogid("d1");
		StreamXMLBean bean = new StreamXMLBean();
		bean.setChat(chat);
		String body = xml(bean);
		// from, to and fromName are attributes, written in that order; type is also an attribute,
		// while voiceLength is a child element.
		assertTrue(body, body.startsWith("<fenlalor><chat from=\"20\" to=\"7\" fromName=\"张三\""));
		assertTrue(body, body.contains("type=\"1\"") && body.contains("<voiceLength>5</voiceLength>"));

		// The content with <, > and & comes back unchanged, so it was escaped on the way out and
		// unescaped on the way in.
		ChatBean back = XStreamUtil.convertXMLtoBean(body).getChat();
		assertEquals("张三", back.getFromName());
		assertEquals("你好 <b>&", back.getContent());
		assertEquals(1, back.getType());
		assertEquals(2, back.getContentType());
		assertEquals(5, back.getVoiceLength());
		assertEquals("d1", back.getDialogid());
	}

	@Test
	public void chatFromPeer() {
		// A peer's body may carry fields the round trip never sets, such as sessionCode and the
		// @@@@-joined thumbnails and urls, which are read back as single strings.
		StreamXMLBean bean = XStreamUtil.convertXMLtoBean("<fenlalor><chat from=\"3\" to=\"9\" fromName=\"李四\" toName=\"\""
				+ " fromFaceUrl=\"/f.gif\" toFaceUrl=\"\" type=\"0\"><time>2015-03-09 18:19:00</time><sessionCode>s</sessionCode>"
				+ "<content>hi</content><contentType>1</contentType><thumbnails>t1@@@@t2</thumbnails><urls>u1@@@@u2</urls>"
				+ "<voiceLength>0</voiceLength><direction>1</direction><dialogid>12</dialogid></chat></fenlalor>");
		ChatBean chat = bean.getChat();
		// Only the element present in the body is filled; help stays null.
		assertNull(bean.getHelp());
		assertEquals("3", chat.getFrom());
		assertEquals("/f.gif", chat.getFromFaceUrl());
		assertEquals("t1@@@@t2", chat.getThumbnails());
		assertEquals("12", chat.getDialogid());
		assertEquals(1, chat.getDirection());
	}

	@Test
	public void helpFromPeerWithEmptyElements() {
		// Self-closing empty elements such as <title /> and <bestreply /> still parse: the empty
		// bestreply reads as 0, and the empty thumbnails give a null array.
		HelpBean help = XStreamUtil.convertXMLtoBean("<fenlalor><help from=\"20\" to=\"1\" fromName=\"show\""
				+ " fromFaceUrl=\"/UserFace/default/pic16.gif\" toName=\"\" toFaceUrl=\"\" type=\"0\"><direction>1</direction>"
				+ "<time>2015-03-09 18:19:00</time><text>iiill</text><title /><thumbnails /><urls /><voiceLength>0</voiceLength>"
				+ "<contentType>0</contentType><helpCode>62d2</helpCode><replyCode>ee2a</replyCode><sessionCode>cde2</sessionCode>"
				+ "<helpUserId /><helpUserName /><helpUserFaceUrl /><bestreply /></help></fenlalor>").getHelp();
		assertEquals("20", help.getFrom());
		assertEquals("iiill", help.getText());
		assertEquals("62d2", help.getHelpCode());
		assertEquals(0, help.getBestreply());
		assertNull(help.getThumbnailArray());
	}

	@Test
	public void helpRoundTrip() {
		HelpBean help = new HelpBean();
		help.setFrom("5");
		help.setText("求助内容");
		// Two calls give a two-element array after the round trip, so each call adds a thumbnail
		// instead of replacing the last one.
		help.setThumbnail("a.jpg");
		help.setThumbnail("b.jpg");
		help.setReplyToRole(6);
		StreamXMLBean bean = new StreamXMLBean();
		bean.setHelp(help);
		HelpBean back = XStreamUtil.convertXMLtoBean(xml(bean)).getHelp();
		assertEquals("求助内容", back.getText());
		assertEquals(2, back.getThumbnailArray().length);
		assertEquals(6, back.getReplyToRole());
	}

	@Test
	public void friendRoundTripAndPeer() {
		AddFriendBean friend = new AddFriendBean();
		friend.setFrom("1");
		friend.setFromName("王五");
		friend.setTo("2");
		friend.setTime("2015-01-01 10:00:00");
		friend.setMessageCode("abc");
		StreamXMLBean bean = new StreamXMLBean();
		bean.setFriend(friend);
		String body = xml(bean);
		// friend writes its attributes in the same from, to, fromName order as chat.
		assertTrue(body, body.startsWith("<fenlalor><friend from=\"1\" to=\"2\" fromName=\"王五\""));
		assertEquals("abc", XStreamUtil.convertXMLtoBean(body).getFriend().getMessageCode());

		// A peer's friend body with empty name and face attributes still yields the sender's name
		// and the message code.
		AddFriendBean peer = XStreamUtil.convertXMLtoBean("<fenlalor><friend from=\"8\" to=\"2\" fromName=\"赵六\" toName=\"\""
				+ " fromFaceUrl=\"\" toFaceUrl=\"\"><time>t</time><messageCode>m8</messageCode></friend></fenlalor>").getFriend();
		assertEquals("赵六", peer.getFromName());
		assertEquals("m8", peer.getMessageCode());
	}

	@Test
	public void deviceRequestsAreWrittenAsTheDeviceReadsThem() {
		RequestBean request = new RequestBean();
		request.setDevice("E1");
		request.setDay("2015-03-09");
		request.setStart(0);
		request.setEnd(20);
		StreamXMLBean bean = new StreamXMLBean();
		bean.setRequest(request);
		// These forms are compared as whole strings: device is the only attribute, and day, start
		// and end are child elements, with start written even when it is 0.
		assertEquals("<fenlalor><request device=\"E1\"><day>2015-03-09</day><start>0</start><end>20</end></request></fenlalor>",
				xml(bean));

		ConnectBean connect = new ConnectBean();
		connect.setDevice("E1");
		connect.setFromUser("7");
		connect.setMethod("1");
		bean = new StreamXMLBean();
		bean.setConnect(connect);
		// connect carries the user and the method as child elements under the device attribute.
		assertEquals("<fenlalor><connect device=\"E1\"><fromUser>7</fromUser><method>1</method></connect></fenlalor>", xml(bean));

		RequestDetailBean detail = new RequestDetailBean();
		detail.setDevice("E1");
		ItemBean item = new ItemBean();
		item.setTime("20150309101010");
		detail.setItem(item);
		bean = new StreamXMLBean();
		bean.setRequestdetail(detail);
		// requestdetail carries a single item, which holds only its time.
		assertEquals("<fenlalor><requestdetail device=\"E1\"><item><time>20150309101010</time></item></requestdetail></fenlalor>",
				xml(bean));
	}

	@Test
	public void deviceItemsFromPeer() {
		// items holds its item elements as a list in document order; numeric and boolean fields
		// such as measureNo and recheck are kept as strings.
		ItemsBean items = XStreamUtil.convertXMLtoBean("<fenlalor><items device=\"E1\">"
				+ "<item><time>t1</time><measureNo>3</measureNo><tube>1</tube><shelf>2</shelf><result>1</result>"
				+ "<recheck>true</recheck><status>6</status></item>"
				+ "<item><time>t2</time><measureNo>4</measureNo><tube>2</tube><shelf>2</shelf><result>0</result>"
				+ "<recheck>false</recheck><status>3</status></item></items></fenlalor>").getItems();
		assertEquals("E1", items.getDevice());
		List<ItemBean> list = items.getItemList();
		assertEquals(2, list.size());
		assertEquals("3", list.get(0).getMeasureNo());
		assertEquals("true", list.get(0).getRecheck());
		assertEquals("3", list.get(1).getStatus());
		// Without a cells element the list is null, not empty.
		assertNull(list.get(0).getCells());

		// In the detail form, each cell is an element made only of attributes, some of them empty,
		// and each url gives a thumbnail and an original address.
		ItemBean detail = XStreamUtil.convertXMLtoBean("<fenlalor><items device=\"E1\"><item><time>t1</time><cells>"
				+ "<cell name=\"RBC\" pul=\"1\" phpf=\"2\" pimg=\"3\" si=\"\" conv=\"\" arbitr=\"\" result=\"+\" type=\"0\"/>"
				+ "<cell name=\"PRO\" pul=\"\" phpf=\"\" pimg=\"\" si=\"0.3\" conv=\"1\" arbitr=\"2\" result=\"1\" type=\"1\"/>"
				+ "</cells><urls><url thumbnail=\"s.jpg\" original=\"o.jpg\"/></urls></item></items></fenlalor>")
				.getItems().getItemList().get(0);
		assertEquals(2, detail.getCells().size());
		assertEquals("RBC", detail.getCells().get(0).getName());
		assertEquals("0.3", detail.getCells().get(1).getSi());
		assertEquals("o.jpg", detail.getUrls().get(0).getOriginal());
	}
}
