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

	static synchronized Account byId(String userId) {
		return byId.get(userId);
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
		}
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
