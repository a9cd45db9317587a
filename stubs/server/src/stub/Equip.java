package stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.Server.Fail;
import stub.Server.Req;
import stub.Server.Router;

/**
 * Devices: registration (hospital from Areas, model from data/device_types), the devices each user
 * follows, log-in of a device by the code it shows, and what the device stand-in uploads: sample
 * pictures, warnings and quality-control results, served as lots (data/qc_lots) with statistics and records.
 * A device's picture is its model's (data/device_img).
 */
class Equip {
	static class Device {
		final String id = Server.nextId();
		String serial, hospitalName, typeName, cover;
	}

	private static final Map<String, Device> devices = new HashMap<String, Device>(); // serial -> device
	private static final Map<String, Map<String, String>> follows = new HashMap<String, Map<String, String>>(); // user -> serial -> name
	private static final Map<String, String> logins = new HashMap<String, String>(); // serial + " " + code -> user ("" until confirmed)
	private static final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private static final List<Object[]> qc = new ArrayList<Object[]>(); // {serial, lot, day, {cell -> value}}
	private static final List<Object[]> warnings = new ArrayList<Object[]>(); // {serial, day, {warningId, time, warningCode, reason}}

	/** The caller's account when certified (verifyType "1"), else 508. */
	private static Accounts.Account certified(Req q) {
		Accounts.Account a = q.me();
		if (!"1".equals(a.profile.get("verifyType"))) throw new Fail("508", "未通过认证");
		return a;
	}

	private static synchronized Map<String, String> follows(String user) {
		Map<String, String> m = follows.get(user);
		if (m == null) follows.put(user, m = new LinkedHashMap<String, String>());
		return m;
	}

	/** A day as the app sends it ("yyyy-M-d", padded or not). */
	static Date day(String s) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d");
			f.setLenient(false);
			return f.parse(s);
		} catch (Exception e) {
			throw new Fail("501", "参数错误");
		}
	}

	static String ymd(Object day) {
		return new SimpleDateFormat("yyyy-MM-dd").format((Date) day);
	}

	/** Lot number -> its rows {lot, level, cell, min, max}, in file order. */
	private static Map<String, List<String[]>> lots() throws Exception {
		Map<String, List<String[]>> m = new LinkedHashMap<String, List<String[]>>();
		for (String[] t : Server.data("qc_lots")) {
			if (!m.containsKey(t[0])) m.put(t[0], new ArrayList<String[]>());
			m.get(t[0]).add(t);
		}
		return m;
	}

	/** The QC results of one device and lot from startDay to endDay, oldest first. */
	private static synchronized List<Object[]> results(String serial, String lot, Req q) {
		Date from = day(q.p("startDay")), to = day(q.p("endDay"));
		List<Object[]> l = new ArrayList<Object[]>();
		for (Object[] r : qc)
			if (r[0].equals(serial) && r[1].equals(lot) && !((Date) r[2]).before(from) && !((Date) r[2]).after(to)) l.add(r);
		l.sort(Comparator.comparing(r -> (Date) r[2]));
		return l;
	}

	private static double value(Object[] result, String cell) {
		return Double.parseDouble(((Map<?, ?>) result[3]).get(cell).toString());
	}

	@SuppressWarnings("unchecked")
	static void routes(Router r) {
		r.get("/rest/device/types", q -> {
			List<Object> l = new ArrayList<Object>();
			for (String[] t : Server.data("device_types")) l.add(Server.map("id", t[0], "name", t[1]));
			return Server.ok(l);
		});
		r.post("/rest/device/register", q -> {
			Accounts.Account a = certified(q);
			Device d = new Device();
			d.serial = q.p("serial").trim();
			for (String[] t : Server.data("device_types")) if (t[0].equals(q.p("type"))) {
				d.typeName = t[1];
				d.cover = t[2];
			}
			try {
				d.hospitalName = Areas.name(q.p("area"), "10");
			} catch (Fail f) {
			}
			if (d.serial.isEmpty() || d.typeName == null || d.hospitalName == null || d.hospitalName.isEmpty())
				throw new Fail("507", "参数错误");
			synchronized (Equip.class) {
				if (devices.containsKey(d.serial)) throw new Fail("505", "该设备已存在");
				devices.put(d.serial, d);
				follows(a.userId).put(d.serial, d.typeName);
			}
			Server.log("device " + d.serial + " registered by " + a.userId + ": " + q.p("description"));
			return Server.ok(null);
		});
		r.get("/rest/device/focusedDevices", q -> {
			List<Object> l = new ArrayList<Object>();
			synchronized (Equip.class) {
				for (Map.Entry<String, String> e : follows(q.me().userId).entrySet()) {
					Device d = devices.get(e.getKey());
					l.add(Server.map("id", d.id, "coverUrl", "http://www.devicecloud.example/rest/device/cover/" + d.cover, "deviceName", e.getValue(), "areaName", d.hospitalName, "serial", d.serial));
				}
			}
			return Server.ok(l);
		});
		r.post("/rest/device/band", q -> {
			Accounts.Account a = certified(q);
			String serial = q.p("serial").trim();
			synchronized (Equip.class) {
				if (!devices.containsKey(serial)) throw new Fail("502", "设备不存在");
				if (follows(a.userId).containsKey(serial)) throw new Fail("505", "已添加过该设备");
				follows(a.userId).put(serial, q.p("deviceName").trim());
			}
			return Server.ok(null);
		});
		r.post("/rest/device/unband", q -> {
			Accounts.Account a = q.me();
			synchronized (Equip.class) {
				if (follows(a.userId).remove(q.p("serial")) == null) throw new Fail("502", "未添加该设备");
			}
			return Server.ok(null);
		});
		// a device shows the code it gets here as "DeviceLogin:<code>,DeviceSerial:<serial>"; a user scans it
		r.post("/stub/device/loginCode", q -> {
			String code = Accounts.hex(4);
			synchronized (Equip.class) {
				logins.put(q.p("serial") + " " + code, "");
			}
			return Server.ok(Server.map("randomCode", code));
		});
		r.post("/rest/device/putDeviceLoginCode", q -> {
			Accounts.Account a = q.me();
			String key = q.p("deviceSerial") + " " + q.p("randomCode");
			synchronized (Equip.class) {
				if (!"".equals(logins.get(key))) throw new Fail("502", "登录码无效");
				logins.put(key, a.userId);
			}
			Server.log("device " + q.p("deviceSerial") + " logged in by " + a.userId);
			return Server.ok(null);
		});
		r.get("/stub/device/login", q -> {
			String user;
			synchronized (Equip.class) {
				user = logins.get(q.p("serial") + " " + q.p("randomCode"));
			}
			if (user == null || user.isEmpty()) throw new Fail("502", "未确认");
			return Server.ok(Server.map("userId", user));
		});
		r.post("/stub/device/image", q -> {
			String name = q.p("serial") + "_" + Accounts.hex(6) + ".png";
			synchronized (Equip.class) {
				images.put(name, q.body);
			}
			return Server.ok(Server.map("url", "http://www.devicecloud.example/rest/device/image/" + name));
		});
		r.get("/rest/device/image/{name}", q -> {
			synchronized (Equip.class) {
				byte[] b = images.get(q.vars.get("name"));
				if (b == null) throw new Fail("404", "no such image");
				return b;
			}
		});
		r.get("/rest/device/cover/{name}", q -> Server.picture("device_img", q.vars.get("name")));
		r.post("/stub/device/warning", q -> {
			Map<String, Object> w = Server.map("warningId", Server.nextId(), "time", q.p("time"), "warningCode", q.p("code"), "reason", q.p("reason"));
			synchronized (Equip.class) {
				warnings.add(new Object[] { q.p("serial"), day(q.p("time").split(" ")[0]), w });
			}
			return Server.ok(null);
		});
		// a device's warnings, newest first: of the days from startDay to endDay and of the code, where given
		r.get("/rest/device/warnings", q -> {
			q.me();
			Date from = q.p("startDay").isEmpty() ? null : day(q.p("startDay")), to = q.p("endDay").isEmpty() ? null : day(q.p("endDay"));
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			synchronized (Equip.class) {
				for (Object[] w : warnings) {
					Map<String, Object> m = (Map<String, Object>) w[2];
					if (w[0].equals(q.p("serial")) && (from == null || !((Date) w[1]).before(from)) && (to == null || !((Date) w[1]).after(to))
							&& (q.p("code").isEmpty() || q.p("code").equals(m.get("warningCode")))) l.add(m);
				}
			}
			l.sort(Comparator.comparing((Map<String, Object> m) -> (String) m.get("time")).reversed());
			return Server.ok(l);
		});
		r.post("/stub/device/qc", q -> {
			List<String[]> cells = lots().get(q.p("lot"));
			Map<String, String> v = new LinkedHashMap<String, String>();
			for (String kv : q.p("values").split(";")) v.put(kv.split("=")[0], kv.split("=")[1]);
			if (cells == null) throw new Fail("502", "批号不存在");
			for (String[] c : cells) Double.parseDouble(v.get(c[2]));
			synchronized (Equip.class) {
				qc.add(new Object[] { q.p("serial"), q.p("lot"), day(q.p("qcDate")), v });
			}
			return Server.ok(null);
		});
		r.get("/rest/lot", q -> {
			q.me();
			Map<String, Object> data = Server.map("lowLot", new ArrayList<Object>(), "highLot", new ArrayList<Object>());
			for (Map.Entry<String, List<String[]>> lot : lots().entrySet()) {
				List<Object[]> rs = results(q.p("serial"), lot.getKey(), q);
				if (rs.isEmpty()) continue;
				List<Object> stats = new ArrayList<Object>();
				for (String[] c : lot.getValue()) {
					double s = 0, s2 = 0, n = rs.size();
					for (Object[] x : rs) {
						s += value(x, c[2]);
						s2 += value(x, c[2]) * value(x, c[2]);
					}
					double avg = s / n, sd = n > 1 ? Math.sqrt(Math.max(0, s2 - n * avg * avg) / (n - 1)) : 0;
					stats.add(Server.map("cellName", c[2], "avgValue", String.format("%.2f", avg), "sdValue", String.format("%.2f", sd),
							"cvValue", String.format("%.2f%%", 100 * sd / avg)));
				}
				String level = lot.getValue().get(0)[1];
				((List<Object>) data.get(level.equals("低值") ? "lowLot" : "highLot")).add(Server.map("lotCode", lot.getKey() + "@" + q.p("serial"),
						"startDateStr", ymd(rs.get(0)[2]), "endDateStr", ymd(rs.get(rs.size() - 1)[2]), "type", level,
						"lotNumber", lot.getKey(), "totalTests", String.valueOf(rs.size()), "statList", stats));
			}
			return Server.ok(data);
		});
		r.get("/rest/lot/record", q -> {
			q.me();
			String[] code = q.p("lotCode").split("@", 2);
			List<String[]> cells = lots().get(code[0]);
			if (cells == null || code.length < 2) throw new Fail("502", "批号不存在");
			List<Object[]> rs = results(code[1], code[0], q);
			List<Object> data = new ArrayList<Object>();
			if (!rs.isEmpty()) for (String[] c : cells) {
				List<Object> records = new ArrayList<Object>();
				for (Object[] x : rs) records.add(Server.map("qcDate", ymd(x[2]), "cellValue", ((Map<?, ?>) x[3]).get(c[2])));
				data.add(Server.map("cellName", c[2], "minValue", c[3], "maxValue", c[4], "recordList", records));
			}
			return Server.ok(data);
		});
	}
}
