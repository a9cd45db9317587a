package stub;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import stub.Server.Fail;
import stub.Server.Req;
import stub.Server.Router;

/**
 * Accounts, sessions, verification codes and captcha challenges. The session token is both the
 * JSESSIONID cookie and the login's "code". Every account is also an XMPP account (Xmpp.account).
 */
class Accounts {
	/** The profile keys of the user object (UserModel's keys), in the order they are sent. */
	static final String[] PROFILE = { "name", "headImageUrl", "roleId", "curRank", "verifyType", "phoneNum", "email",
			"provinceId", "provinceName", "cityId", "cityName", "districtId", "districtName", "hospitalId",
			"hospitalName", "departmentId", "departmentName", "birthYear", "birthMonth", "birthDay" };
	static final long SESSION_MS = Long.getLong("stub.session.minutes", 30) * 60000;

	static class Account {
		final String userId = Server.nextId();
		String password;
		final Map<String, String> profile = new LinkedHashMap<String, String>();

		Account() {
			for (String k : PROFILE) profile.put(k, "");
			profile.put("roleId", "3"); // doctor
			profile.put("verifyType", "0"); // not verified
		}

		Map<String, Object> json() {
			Map<String, Object> m = Server.map("userId", userId);
			m.putAll(profile);
			return m;
		}

		/** Sets the password here and on the XMPP server. */
		void setPassword(String password) throws Exception {
			Xmpp.account(userId, password);
			this.password = password;
		}
	}

	private static final Map<String, Account> byId = new HashMap<String, Account>();
	private static final Map<String, Object[]> sessions = new HashMap<String, Object[]>(); // token -> {account, last use}
	private static final Map<String, String> codes = new HashMap<String, String>(); // login name -> code
	private static final Set<String> challenges = new HashSet<String>();
	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, byte[]> images = new HashMap<String, byte[]>(); // uploaded avatars by file name

	/** The content of the multipart part named "file". */
	static byte[] filePart(Req q) throws Exception {
		String type = q.x.getRequestHeaders().getFirst("Content-Type"), body = new String(q.body, "ISO-8859-1");
		String sep = "\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
		for (String part : ("\r\n" + body).split(java.util.regex.Pattern.quote(sep))) {
			int head = part.indexOf("\r\n\r\n");
			if (head > 0 && part.substring(0, head).contains("name=\"file\""))
				return part.substring(head + 4).getBytes("ISO-8859-1");
		}
		throw new Fail("501", "参数错误");
	}

	/** Adds an account made outside registration (staff from reference data). */
	static synchronized void add(Account a) {
		byId.put(a.userId, a);
	}

	static synchronized Account byId(String userId) {
		return byId.get(userId);
	}

	static synchronized java.util.List<Account> all() {
		return new java.util.ArrayList<Account>(byId.values());
	}

	/** The account whose mobile or email is this login name. */
	static synchronized Account byLogin(String login) {
		for (Account a : byId.values())
			if (!login.isEmpty() && (login.equals(a.profile.get("phoneNum")) || login.equals(a.profile.get("email")))) return a;
		return null;
	}

	/** The caller's account while its session lives (each call renews it), else null. */
	static synchronized Account session(Req q) {
		String token = q.cookie("JSESSIONID");
		Object[] s = token == null ? null : sessions.get(token);
		if (s == null) return null;
		long now = System.currentTimeMillis();
		if (now - (Long) s[1] > SESSION_MS) {
			sessions.remove(token);
			return null;
		}
		s[1] = now;
		return (Account) s[0];
	}

	/** Opens a session (cookie) for the account and answers {result, code, data: user}. */
	private static synchronized Map<String, Object> open(Req q, Account a) {
		String token = hex(16);
		sessions.put(token, new Object[] { a, System.currentTimeMillis() });
		q.x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + token + "; Path=/");
		Map<String, Object> m = Server.ok(a.json());
		m.put("code", token);
		return m;
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
	}

	static boolean isMobile(String s) {
		return s.matches("1\\d{10}");
	}

	static boolean isEmail(String s) {
		return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/** Checks the captcha answer to a challenge this server issued (the captcha stand-in's rule). */
	static synchronized boolean captcha(Req q) throws Exception {
		String c = q.p("challenge");
		String v = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(c.getBytes("UTF-8"))));
		return challenges.remove(c) && q.p("validate").equals(v) && q.p("seccode").equals(v + "|jordan");
	}

	/** Makes a verification code for a mobile or email; the real service sends it, we log it. */
	static synchronized void sendCode(String login) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(login, code);
		Server.log("verification code for " + login + ": " + code);
	}

	/** True once for the last code sent to this login name. */
	static synchronized boolean useCode(String login, String code) {
		if (code.isEmpty() || !code.equals(codes.get(login))) return false;
		codes.remove(login);
		return true;
	}

	static void routes(Router r) {
		r.post("/rest/user/login", q -> {
			Account a = byLogin(q.p("email"));
			if (a == null || !a.password.equals(q.p("password"))) throw new Fail("503", "用户名或密码错误");
			return open(q, a);
		});
		r.get("/rest/user/query", q -> Server.ok(q.me().userId));
		r.get("/rest/user/buildverify", q -> {
			String c = hex(16);
			synchronized (Accounts.class) {
				challenges.add(c);
			}
			return Server.ok(Server.map("status", "1", "gt", "medcloud-stub", "challenge", c));
		});
		for (final String by : new String[] { "Mobile", "Email" }) {
			r.post("/rest/user/verify/sendRegisterVerifyBy" + by, q -> {
				String login = q.p(by.toLowerCase());
				if (!(by.equals("Mobile") ? isMobile(login) && captcha(q) : isEmail(login))) throw new Fail("501", "参数错误");
				if (byLogin(login) != null) throw new Fail("505", "该账号已被注册");
				sendCode(login);
				return Server.ok(null);
			});
			r.post("/rest/user/verify/sendFogotVerifyBy" + by, q -> {
				String login = q.p(by.toLowerCase());
				if (!(by.equals("Mobile") ? isMobile(login) && captcha(q) : isEmail(login))) throw new Fail("501", "参数错误");
				if (byLogin(login) == null) throw new Fail("502", "该账号未注册");
				sendCode(login);
				return Server.ok(null);
			});
		}
		r.post("/rest/user/changepaswordwithverify", q -> {
			String login = q.p("email");
			Account a = byLogin(login);
			if (a == null) throw new Fail("502", "该账号未注册");
			if (q.p("newPassword").isEmpty()) throw new Fail("501", "参数错误");
			if (!useCode(login, q.p("verifyCode"))) throw new Fail("506", "验证码错误");
			a.setPassword(q.p("newPassword"));
			return Server.ok(null);
		});
		r.post("/rest/user/updateProfile", q -> {
			Account a = q.me();
			Map<String, String> p = new LinkedHashMap<String, String>();
			for (String[] k : new String[][] { { "province", "1" }, { "city", "2" }, { "district", "3" }, { "hospital", "10" }, { "department", "d" } })
				if (q.params.containsKey(k[0] + "Id")) {
					p.put(k[0] + "Id", q.p(k[0] + "Id"));
					p.put(k[0] + "Name", Areas.name(q.p(k[0] + "Id"), k[1]));
				}
			for (String k : new String[] { "birthYear", "birthMonth", "birthDay" })
				if (q.params.containsKey(k)) p.put(k, q.p(k));
			synchronized (Accounts.class) {
				a.profile.putAll(p);
			}
			return Server.ok(a.json());
		});
		r.post("/rest/user/updateName", q -> {
			Account a = q.me();
			if (q.p("name").trim().isEmpty()) throw new Fail("501", "参数错误");
			a.profile.put("name", q.p("name"));
			return Server.ok(null);
		});
		r.get("/rest/user/checkPassword", q -> {
			if (!q.me().password.equals(q.p("password"))) throw new Fail("503", "原密码错误");
			return Server.ok(null);
		});
		r.post("/rest/user/changeuserpassword", q -> {
			Account a = q.me();
			if (q.p("password").isEmpty()) throw new Fail("501", "参数错误");
			a.setPassword(q.p("password"));
			return Server.ok(null);
		});
		for (final String[] c : new String[][] { { "changeusermobil", "mobile", "phoneNum" }, { "changeuseremail", "email", "email" } }) {
			r.post("/rest/user/" + c[0], q -> {
				Account a = q.me(), other;
				String v = q.p(c[1]);
				if (!(c[1].equals("mobile") ? isMobile(v) : isEmail(v))) throw new Fail("501", "参数错误");
				if ((other = byLogin(v)) != null && other != a) throw new Fail("505", "该账号已被注册");
				if (!useCode(v, q.p("verificationCode"))) throw new Fail("506", "验证码错误");
				a.profile.put(c[2], v);
				return Server.ok(null);
			});
		}
		r.post("/rest/user/validate", q -> {
			Account a = q.me();
			String type = q.p("identityType");
			if (type.equals("1") && !q.p("areaName").isEmpty() && !q.p("userName").isEmpty() && !q.p("studentNo").isEmpty())
				a.profile.put("verifyType", "1"); // a student is checked against the school's roll at once
			else if (type.equals("3")) a.profile.put("verifyType", "2"); // a doctor waits for review
			else throw new Fail("501", "参数错误");
			return Server.ok(null);
		});
		r.post("/rest/fileUpload/uploadHeadImage", q -> {
			Account a = q.me();
			byte[] img = filePart(q);
			String name = a.userId + "_" + hex(4) + ".jpg";
			synchronized (Accounts.class) {
				images.put(name, img);
			}
			a.profile.put("headImageUrl", "http://www.medcloud.example/rest/user/headImage/" + name);
			return Server.ok(Server.map("url", a.profile.get("headImageUrl")));
		});
		r.get("/rest/user/headImage/{name}", q -> {
			synchronized (Accounts.class) {
				byte[] img = images.get(q.vars.get("name"));
				if (img == null) throw new Fail("404", "no such image");
				return img;
			}
		});
		r.post("/rest/user/registerwithverify", q -> {
			String login = q.p("email"), by = q.p("registerBy");
			if (q.p("password").isEmpty() || !(by.equals("mobile") ? isMobile(login) : by.equals("email") && isEmail(login)))
				throw new Fail("501", "参数错误");
			if (byLogin(login) != null) throw new Fail("505", "该账号已被注册");
			if (!useCode(login, q.p("verifyCode"))) throw new Fail("506", "验证码错误");
			Account a = new Account();
			a.profile.put(by.equals("mobile") ? "phoneNum" : "email", login);
			a.profile.put("name", q.p("name"));
			a.setPassword(q.p("password"));
			synchronized (Accounts.class) {
				byId.put(a.userId, a);
			}
			Server.log("registered user " + a.userId + " (" + login + ")");
			return open(q, a);
		});
	}
}
