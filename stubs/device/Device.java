import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The device stand-in: logs on through the backend, then, as an XMPP client on the device account,
 * answers <connect>, <request> and <requestdetail> with <items> from its data file of sample records.
 * At log-on it uploads its quality-control results and warnings and shows the code a user scans to log it
 * in; a sample's pictures are drawn from its sediment counts and uploaded when first asked for.
 * Run: java Device stubs/device/samples.txt (with the stubs' hosts file and trust store).
 */
public class Device {
	static final String DOMAIN = "openfire.medcloud.example";
	static final String[] ITEM = { "time", "measureNo", "tube", "shelf", "result", "recheck", "status" };
	static final String[] CELL = { "name", "pul", "phpf", "pimg", "si", "conv", "arbitr", "result", "type" };
	static String serial;
	static final Map<String, String> cellSets = new HashMap<String, String>();
	static final List<String[]> records = new ArrayList<String[]>(); // ITEM values + cells, newest first
	static final Map<String, List<String>> pictures = new HashMap<String, List<String>>(); // record time -> urls
	static Writer out;
	static XMLStreamReader in;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		List<String[]> qc = new ArrayList<String[]>(), warn = new ArrayList<String[]>();
		for (String l : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			String[] f = l.split("\t", -1);
			if (l.isEmpty() || l.startsWith("#")) continue;
			else if (f[0].equals("serial")) serial = f[1];
			else if (f[0].equals("cells")) cellSets.put(f[1], f[2]);
			else if (f[0].equals("qc")) qc.add(f);
			else if (f[0].equals("warn")) warn.add(f);
			else {
				f[1] = day(f[0]) + " " + f[1];
				records.add(Arrays.copyOfRange(f, 1, f.length));
			}
		}
		records.sort((a, b) -> b[0].compareTo(a[0]));

		String reply = post("/stub/device/logon", "serial=" + serial, null);
		String user = field(reply, "id"), password = field(reply, "password");
		for (String[] f : qc) {
			String r = post("/stub/device/qc", "serial=" + serial + "&lot=" + f[2] + "&values=" + URLEncoder.encode(f[3], "UTF-8") + "&qcDate="
					+ day(f[1]), null);
			if (!field(r, "result").equals("200")) throw new IllegalStateException("QC upload failed: " + r);
		}
		for (String[] f : warn) {
			String r = post("/stub/device/warning", "serial=" + serial + "&code=" + f[3] + "&reason=" + URLEncoder.encode(f[4], "UTF-8") + "&time="
					+ day(f[1]) + " " + f[2], null);
			if (!field(r, "result").equals("200")) throw new IllegalStateException("warning upload failed: " + r);
		}
		System.out.println("DeviceLogin:" + field(post("/stub/device/loginCode", "serial=" + serial, null), "randomCode") + ",DeviceSerial:" + serial);

		Socket plain = new Socket(System.getProperty("stub.ip"), 5222);
		open(plain);
		send("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
		expect("proceed");
		SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, DOMAIN, 5222, true);
		tls.startHandshake();
		open(tls);
		send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
				+ Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8)) + "</auth>");
		expect("success");
		open(tls);
		send("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>device</resource></bind></iq>");
		expect("iq");
		send("<presence/>");
		System.out.println("ready: device " + serial + " is " + user + "@" + DOMAIN + ", " + records.size() + " records");
		for (;;) {
			String[] m = next();
			if (m[0].equals("message") && m[2] != null && m[2].contains("<fenlalor")) answer(m[1], m[2]);
		}
	}

	/** The day OFFSET days from today (yyyy-MM-dd), as the data file gives days. */
	static String day(String offset) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + Long.parseLong(offset) * 86400000L));
	}

	/** POSTs to the backend: a form (query), or bytes of the type with the query in the URL. */
	static String post(String path, String query, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("stub.ip") + path
				+ (body == null ? "" : "?" + query)).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", body == null ? "application/x-www-form-urlencoded" : "image/png");
		c.getOutputStream().write(body == null ? query.getBytes(StandardCharsets.UTF_8) : body);
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Two microscope fields of a record, one dot per particle counted per picture (pimg) of each sediment cell. */
	static List<String> pictures(String[] r) throws Exception {
		List<String> urls = pictures.get(r[0]);
		if (urls != null) return urls;
		urls = new ArrayList<String>();
		List<String[]> sediment = new ArrayList<String[]>();
		for (String cell : cellSets.get(r[7]).split(";")) {
			String[] v = cell.split(",", -1);
			if (v.length == CELL.length && v[8].equals("0") && !v[3].isEmpty()) sediment.add(v);
		}
		for (int field = 0; field < 2 && !sediment.isEmpty(); field++) {
			BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0xF4EFE6));
			g.fillRect(0, 0, 320, 240);
			Random random = new Random((r[0] + field).hashCode());
			for (String[] v : sediment) {
				g.setColor(Color.getHSBColor((v[0].hashCode() & 0xff) / 255f, 0.6f, 0.8f));
				for (int i = Integer.parseInt(v[3]); i > 0; i--) g.fillOval(random.nextInt(312), random.nextInt(232), 8, 8);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			urls.add(field(post("/stub/device/image", "serial=" + serial, png.toByteArray()), "url"));
		}
		pictures.put(r[0], urls);
		return urls;
	}

	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
		if (!m.find()) throw new IllegalStateException("no " + name + " in " + json);
		return m.group(1);
	}

	static void open(Socket s) throws Exception {
		out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
		send("<?xml version='1.0'?><stream:stream to='" + DOMAIN
				+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
		in = XMLInputFactory.newInstance().createXMLStreamReader(s.getInputStream(), "UTF-8");
		in.nextTag();
	}

	static void send(String s) throws Exception {
		out.write(s);
		out.flush();
	}

	/** The next stanza: {name, from, body text or null}. */
	static String[] next() throws Exception {
		String name = null, from = null, body = null;
		for (int depth = 0;;) {
			int e = in.next();
			if (e == XMLStreamConstants.START_ELEMENT) {
				if (++depth == 1) {
					name = in.getLocalName();
					from = in.getAttributeValue(null, "from");
				} else if (depth == 2 && in.getLocalName().equals("body")) {
					body = in.getElementText();
					depth--;
				}
			} else if (e == XMLStreamConstants.END_ELEMENT && --depth <= 0) {
				if (depth < 0) throw new EOFException("stream closed");
				return new String[] { name, from, body };
			}
		}
	}

	static void expect(String name) throws Exception {
		String[] s;
		while (!(s = next())[0].equals(name))
			if (!s[0].equals("features")) throw new IllegalStateException("got " + s[0] + " instead of " + name);
	}

	static void answer(String from, String body) throws Exception {
		Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Element q = (Element) e.getElementsByTagName("*").item(0);
		if (q == null || !serial.equals(q.getAttribute("device"))) return;
		List<String[]> found = new ArrayList<String[]>();
		boolean detail = q.getTagName().equals("requestdetail");
		if (detail) {
			String time = text(q, "time");
			for (String[] r : records) if (r[0].equals(time)) found.add(r);
		} else if (q.getTagName().equals("request") || q.getTagName().equals("connect")) {
			boolean connect = q.getTagName().equals("connect");
			String day = new SimpleDateFormat("yyyy-MM-dd").format(connect ? new Date() : new SimpleDateFormat("yyyy-M-d").parse(text(q, "day")));
			for (String[] r : records) if (r[0].startsWith(day)) found.add(r);
			int end = Math.min(connect ? 15 : Integer.parseInt(text(q, "end")), found.size());
			found = found.subList(Math.min(connect ? 0 : Integer.parseInt(text(q, "start")), end), end);
		} else return;
		StringBuilder b = new StringBuilder("<fenlalor><items device=\"" + esc(serial) + "\">");
		for (String[] r : found) {
			b.append("<item>");
			for (int i = 0; i < ITEM.length; i++) b.append('<').append(ITEM[i]).append('>').append(esc(r[i])).append("</").append(ITEM[i]).append('>');
			if (detail) {
				b.append("<cells>");
				for (String cell : cellSets.get(r[7]).split(";")) {
					String[] v = cell.split(",", -1);
					if (v.length < CELL.length) continue;
					b.append("<cell");
					for (int i = 0; i < CELL.length; i++) b.append(' ').append(CELL[i]).append("=\"").append(esc(v[i])).append('"');
					b.append("/>");
				}
				b.append("</cells>");
				if (!pictures(r).isEmpty()) {
					b.append("<urls>");
					for (String u : pictures(r)) b.append("<url thumbnail=\"").append(esc(u)).append("\" original=\"").append(esc(u)).append("\"/>");
					b.append("</urls>");
				}
			}
			b.append("</item>");
		}
		b.append("</items></fenlalor>");
		send("<message to=\"" + esc(from) + "\" type=\"chat\"><body>" + esc(b.toString()) + "</body></message>");
		System.out.println("answered " + q.getTagName() + " from " + from + " with " + found.size() + " items");
	}

	static String text(Element e, String tag) {
		Node n = e.getElementsByTagName(tag).item(0);
		return n == null ? "" : n.getTextContent().trim();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
