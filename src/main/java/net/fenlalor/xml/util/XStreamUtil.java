/*
 * Converts StreamXMLBean envelopes between objects and XML or JSON using XStream. A static block
 * configures one shared XML instance once, with aliases, attribute mappings, an implicit
 * collection, an int converter and a type allow-list; convertXMLtoBean and convertBeanToXML both
 * use it. Each JSON method builds a fresh instance per call that relies on bean annotations
 * instead of those mappings. Each conversion also prints its text to standard output through
 * print.
 */
package net.fenlalor.xml.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.IntConverter;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.io.json.JsonHierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.XppDomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;

import net.fenlalor.xml.bean.AddFriendBean;
import net.fenlalor.xml.bean.CellItemBean;
import net.fenlalor.xml.bean.ChatBean;
import net.fenlalor.xml.bean.ConnectBean;
import net.fenlalor.xml.bean.HeartbeatBean;
import net.fenlalor.xml.bean.HelpBean;
import net.fenlalor.xml.bean.ItemBean;
import net.fenlalor.xml.bean.ItemsBean;
import net.fenlalor.xml.bean.ParamBean;
import net.fenlalor.xml.bean.RequestBean;
import net.fenlalor.xml.bean.RequestDetailBean;
import net.fenlalor.xml.bean.StatusNotifyBean;
import net.fenlalor.xml.bean.StreamXMLBean;
import net.fenlalor.xml.bean.UrlBean;
import net.fenlalor.xml.bean.checkBean;

import org.apache.log4j.Logger;

public class XStreamUtil {

    private static XStream xstream = new XStream(new XppDomDriver());
    static {
        // Set before any method can run a parse, so no fromXML on this instance sees the default
        // permissions.
        restrictTypes(xstream);
        xstream.alias("fenlalor", StreamXMLBean.class);

        xstream.alias("cell", CellItemBean.class);
        xstream.alias("item", ItemBean.class);
        xstream.alias("param", ParamBean.class);
        xstream.alias("request", RequestBean.class);
        xstream.alias("requestdetail", RequestDetailBean.class);
        xstream.alias("connect", ConnectBean.class);
        xstream.alias("url", UrlBean.class);

        // Each entry of ItemsBean.itemList is written straight under <items>, with no wrapping
        // list element.
        xstream.addImplicitCollection(ItemsBean.class, "itemList");

        xstream.useAttributeFor(CellItemBean.class, "name");
        xstream.useAttributeFor(CellItemBean.class, "pul");
        xstream.useAttributeFor(CellItemBean.class, "phpf");
        xstream.useAttributeFor(CellItemBean.class, "pimg");
        xstream.useAttributeFor(CellItemBean.class, "si");
        xstream.useAttributeFor(CellItemBean.class, "conv");
        xstream.useAttributeFor(CellItemBean.class, "arbitr");
        xstream.useAttributeFor(CellItemBean.class, "result");
        xstream.useAttributeFor(CellItemBean.class, "type");

        xstream.useAttributeFor(checkBean.class, "number");
        xstream.useAttributeFor(checkBean.class, "start");
        xstream.useAttributeFor(checkBean.class, "end");
        xstream.useAttributeFor(checkBean.class, "device");

        xstream.useAttributeFor(HeartbeatBean.class, "device");
        xstream.useAttributeFor(ItemsBean.class, "device");
        xstream.useAttributeFor(RequestBean.class, "device");
        xstream.useAttributeFor(RequestDetailBean.class, "device");
        xstream.useAttributeFor(ConnectBean.class, "device");
        xstream.useAttributeFor(StatusNotifyBean.class, "device");

        xstream.useAttributeFor(ChatBean.class, "from");
        xstream.useAttributeFor(ChatBean.class, "to");
        xstream.useAttributeFor(ChatBean.class, "fromName");
        xstream.useAttributeFor(ChatBean.class, "toName");
        xstream.useAttributeFor(ChatBean.class, "fromFaceUrl");
        xstream.useAttributeFor(ChatBean.class, "toFaceUrl");
        xstream.useAttributeFor(ChatBean.class, "type");

        xstream.useAttributeFor(HelpBean.class, "from");
        xstream.useAttributeFor(HelpBean.class, "to");
        xstream.useAttributeFor(HelpBean.class, "fromName");
        xstream.useAttributeFor(HelpBean.class, "toName");
        xstream.useAttributeFor(HelpBean.class, "fromFaceUrl");
        xstream.useAttributeFor(HelpBean.class, "toFaceUrl");
        xstream.useAttributeFor(HelpBean.class, "type");

        xstream.useAttributeFor(AddFriendBean.class, "from");
        xstream.useAttributeFor(AddFriendBean.class, "to");
        xstream.useAttributeFor(AddFriendBean.class, "fromName");
        xstream.useAttributeFor(AddFriendBean.class, "toName");
        xstream.useAttributeFor(AddFriendBean.class, "fromFaceUrl");
        xstream.useAttributeFor(AddFriendBean.class, "toFaceUrl");

        xstream.useAttributeFor(UrlBean.class, "thumbnail");
        xstream.useAttributeFor(UrlBean.class, "original");

        // An empty int element, such as <bestreply /> from a peer, reads as 0.
        xstream.registerConverter(new IntConverter() {
            // For example, "" returns 0, while "7" goes to the standard parse and returns 7; text
            // that is neither still throws.
            public Object fromString(String str) {
                return str.length() == 0 ? Integer.valueOf(0) : super.fromString(str);
            }
        });

    }

    private static Logger log = Logger.getLogger(XStreamUtil.class);

    /**
     * Starts from deny-all, then allows null, primitives, String, any Collection subtype and every
     * class in net.fenlalor.xml.bean. The single "*" wildcard covers that package but not its
     * subpackages, so a bean class placed in a subpackage would make fromXML throw
     * ForbiddenClassException.
     */
    private static void restrictTypes(XStream stream) {
        stream.addPermission(NoTypePermission.NONE);
        stream.addPermission(NullPermission.NULL);
        stream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        stream.allowTypes(new Class[] { String.class });
        stream.allowTypeHierarchy(Collection.class);
        stream.allowTypesByWildcard(new String[] { "net.fenlalor.xml.bean.*" });
    }

    /**
     * Builds a connect envelope and prints its XML; the returned string is discarded.
     */
    public static void testConnectBean() {
        StreamXMLBean xml = new StreamXMLBean();
        ConnectBean connect = new ConnectBean();
        connect.setDevice("2222222222");
        connect.setFromUser("1");
        connect.setMethod("1");
        xml.setConnect(connect);
        convertBeanToXML(xml);
    }

    public static StreamXMLBean convertXMLtoBean(String xml) {
        // The input is parsed twice, once for printing and once for the result. Malformed XML
        // throws from this first parse. A root other than <fenlalor> makes the cast below throw
        // ClassCastException.
        print(xstream.fromXML(xml).toString());
        return (StreamXMLBean) xstream.fromXML(xml);
    }

    /**
     * Serializes the bean twice, once to print and once to return; for an unchanged bean both
     * calls give the same text.
     */
    public static String convertBeanToXML(StreamXMLBean bean) {
        print(xstream.toXML(bean));
        return xstream.toXML(bean);
    }

    /**
     * Reads the annotations on StreamXMLBean and, through autodetection, on each bean class it
     * meets. It does not use the static block's aliases or attribute mappings, so JSON names can
     * differ from the XML ones.
     */
    public static String convertBeanToJson(StreamXMLBean bean) {
        // separate instance so the shared XML converter keeps its driver and aliases
        XStream jsonStream = new XStream(new JsonHierarchicalStreamDriver());
        jsonStream.autodetectAnnotations(true);
        jsonStream.processAnnotations(StreamXMLBean.class);

        // With this driver, toXML produces JSON text. The driver only writes, so no type
        // allow-list is set on it.
        return jsonStream.toXML(bean);
    }

    /**
     * Uses Jettison's mapped JSON reader. Unlike convertBeanToJson, it applies restrictTypes
     * because it deserializes.
     */
    public static StreamXMLBean coonvertJsonToObject(String json) {

        XStream jsonStream = new XStream(new JettisonMappedXmlDriver());
        restrictTypes(jsonStream);
        jsonStream.autodetectAnnotations(true);
        jsonStream.processAnnotations(StreamXMLBean.class);
        // Parses twice, like convertXMLtoBean; bad JSON, or a root that is not an envelope, throws
        // here before the returned parse runs.
        print(((StreamXMLBean) jsonStream.fromXML(json)).toString());
        return (StreamXMLBean) jsonStream.fromXML(json);
    }

    public static void print(String input) {
        final String enter = "\n";
        // The extra newline leaves a blank line after each printed block.
        System.out.println(input + enter);
    }

    /**
     * "&lt;b&gt;" becomes "<b>". Only &lt;, &gt; and &quot; are handled; &amp; and &apos; stay as
     * they are. The patterns hold no regex metacharacters, so replaceAll matches them literally.
     */
    public static String convertCharEscape(String xml) {
        String todo = xml;
        todo = todo.replaceAll("&lt;", "<");
        todo = todo.replaceAll("&gt;", ">");
        todo = todo.replaceAll("&quot;", "\"");
        // Echoes the unescaped text to standard output before returning it.
        System.out.println(todo);
        return todo;
    }

    /*
     * 测试方法
     */
    public static void test() {
        // Sample help message whose empty elements, such as <title /> and <bestreply />, exercise
        // the empty-int converter and the empty String fields.
        String ss = "<fenlalor><help from=\"20\" to=\"1\" fromName=\"show\" fromFaceUrl=\"/UserFace/default/pic16.gif\" toName=\"\" toFaceUrl=\"\" type=\"0\"><direction>1</direction><time>2015-03-09 18:19:00</time><text>iiill</text><title /><thumbnails /><urls /><voiceLength>0</voiceLength><contentType>0</contentType><helpCode>62d21ec0c99f1f2cdde30ef91f292f0b</helpCode><replyCode>ee2a24d6ccae624a41a09313fda5b340</replyCode><sessionCode>cde226bd-1732-4e3e-bba4-2436821fb47e</sessionCode><helpUserId /><helpUserName /><helpUserFaceUrl /><bestreply /></help></fenlalor>";
        print(xstream.fromXML(ss).toString());

    }

    /**
     * Runs only the connect serialization check.
     */
    public static void main(String[] args) {

        testConnectBean();
    }
}
