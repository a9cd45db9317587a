package stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.Server.Fail;
import stub.Server.Req;
import stub.Server.Router;

/**
 * Study: articles, categories, question banks and questions, cell pictures (data files study_*), and each user's
 * exams: the questions handed out, the answers sent, the score worked out from them.
 */
class Study {
	static final String IMG = "/study/img/";
	static final int RANDOM = 5; // questions in a random practice

	static class Exam {
		final String id = Server.nextId(), user, bankId, name, typeName;
		final List<String[]> questions;
		final Map<String, String> answers = new HashMap<String, String>(); // question id -> letters
		long finished; // order of finishing, 0 while open

		Exam(String user, String bankId, String name, String typeName, List<String[]> questions) {
			this.user = user;
			this.bankId = bankId;
			this.name = name;
			this.typeName = typeName;
			this.questions = questions;
		}

		String score() {
			int right = 0;
			for (String[] q : questions)
				if (q[3].equals(answers.get(q[0]))) right++;
			return String.valueOf(Math.round(100.0 * right / questions.size()));
		}

		Map<String, Object> row() {
			return Server.map("id", id, "typeName", typeName, "examName", name, "finishedQuestion", String.valueOf(answers.size()),
					"totalQuestion", String.valueOf(questions.size()), "scroe", score());
		}
	}

	private static final List<Exam> exams = new ArrayList<Exam>();
	private static final Map<String, Integer> reads = new HashMap<String, Integer>();
	private static long finishSeq;

	static synchronized int reads(String articleId) {
		Integer n = reads.get(articleId);
		return n == null ? 0 : n;
	}

	/** An article as the lists send it, or null; with read, one more reading is counted (the article page). */
	static synchronized Map<String, Object> article(String id, boolean read) throws Exception {
		for (String[] a : Server.data("study_articles"))
			if (a[0].equals(id)) {
				if (read) reads.put(id, reads(id) + 1);
				return Server.map("id", a[0], "title", a[4], "delHtmlTagContent", a[5], "createtime", a[2],
						"imgSrc", a[3].isEmpty() ? "" : IMG + a[3], "readNum", String.valueOf(reads(id)));
			}
		return null;
	}

	/** Newest first; tag "" for all. */
	private static List<Object> articles(String tag, int pageNo, int pageSize) throws Exception {
		List<String[]> all = Server.data("study_articles");
		all.sort((a, b) -> b[2].compareTo(a[2]));
		List<Object> page = new ArrayList<Object>();
		for (String[] a : all)
			if (tag.isEmpty() || a[1].equals(tag)) page.add(article(a[0], false));
		return page(page, pageNo, pageSize);
	}

	private static List<Object> page(List<Object> rows, int pageNo, int pageSize) {
		int from = Math.min(rows.size(), pageNo * pageSize);
		return new ArrayList<Object>(rows.subList(from, Math.min(rows.size(), from + pageSize)));
	}

	private static int num(String s, int otherwise) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static String[] find(String file, String id) throws Exception {
		for (String[] r : Server.data(file))
			if (r[0].equals(id)) return r;
		throw new Fail("502", "不存在");
	}

	/** The user's open exam of this bank, else a new one; bank "-1" is a new random practice of category type. */
	private static synchronized Exam open(String user, String bankId, String type) throws Exception {
		List<String[]> questions = new ArrayList<String[]>();
		if (bankId.equals("-1")) {
			for (String[] q : Server.data("study_questions")) {
				String[] bank = find("study_exams", q[1]);
				if (bank[3].equals("-1") && (type.equals("-1") || bank[1].equals(type))) questions.add(q);
			}
			Collections.shuffle(questions);
			Exam e = new Exam(user, bankId, "随机练习", "随机练习", new ArrayList<String[]>(questions.subList(0, Math.min(RANDOM, questions.size()))));
			exams.add(e);
			return e;
		}
		for (Exam e : exams)
			if (e.user.equals(user) && e.bankId.equals(bankId) && e.finished == 0) return e;
		String[] bank = find("study_exams", bankId);
		for (String[] q : Server.data("study_questions"))
			if (q[1].equals(bankId)) questions.add(q);
		Exam e = new Exam(user, bankId, bank[4], find("study_types", bank[1])[1], questions);
		exams.add(e);
		return e;
	}

	private static synchronized Exam mine(Req q) {
		String user = q.me().userId;
		for (Exam e : exams)
			if (e.id.equals(q.p("userExamId")) && e.user.equals(user)) return e;
		throw new Fail("502", "没有这次答题");
	}

	static void routes(Router r) {
		r.get("/rest/study/index", q -> Server.ok(Server.map("articleList", articles("", 0, 5))));
		r.get("/rest/study/article/list", q -> Server.ok(Server.map("data", articles(q.p("type"), num(q.p("pageNo"), 0), num(q.p("pageSize"), 15)))));
		r.get("/study/img/{name}", q -> Server.picture("study_img", q.vars.get("name")));
		r.get("/rest/study/image/list", q -> {
			List<Object> rows = new ArrayList<Object>();
			for (String[] i : Server.data("study_images"))
				if (i[1].equals(q.p("type"))) rows.add(Server.map("id", i[0], "thumbnail", IMG + i[2], "name", i[3], "describe", i[4]));
			return Server.ok(Server.map("data", page(rows, num(q.p("pageNo"), 0), num(q.p("pageSize"), 15))));
		});
		// categories that have banks of this style (0 study, 1 practice)
		r.get("/rest/study/studytype", q -> {
			List<Object> rows = new ArrayList<Object>();
			List<String[]> banks = Server.data("study_exams");
			for (String[] t : Server.data("study_types"))
				for (String[] b : banks)
					if (b[1].equals(t[0]) && b[2].equals(q.p("style"))) {
						rows.add(Server.map("id", t[0], "name", t[1]));
						break;
					}
			return Server.ok(rows);
		});
		r.get("/rest/study/examlist", q -> {
			String user = q.me().userId;
			List<Object> rows = new ArrayList<Object>();
			for (String[] b : Server.data("study_exams")) {
				if (!b[1].equals(q.p("type")) || !b[2].equals(q.p("style"))) continue;
				int total = 0, done = 0;
				for (String[] qu : Server.data("study_questions"))
					if (qu[1].equals(b[0])) total++;
				synchronized (Study.class) {
					for (Exam e : exams)
						if (e.user.equals(user) && e.bankId.equals(b[0])) done = e.answers.size();
				}
				rows.add(Server.map("id", b[0], "examName", b[4], "finishedQuestion", String.valueOf(done), "totalQuestion",
						String.valueOf(total), "areaId", b[3]));
			}
			return Server.ok(rows);
		});
		r.get("/rest/study/exam/{id}/detail", q -> {
			Exam e = open(q.me().userId, q.vars.get("id"), q.p("type"));
			List<Object> list = new ArrayList<Object>();
			synchronized (Study.class) {
				for (String[] qu : e.questions) {
					String answer = e.answers.get(qu[0]);
					List<Object> items = new ArrayList<Object>();
					String[] options = qu[7].split("\\|");
					for (int i = 0; i < options.length; i++) {
						boolean picture = options[i].endsWith(".png");
						items.add(Server.map("itemText", picture ? "" : options[i], "itemImages", picture ? IMG + options[i] : "",
								"status", answer != null && answer.indexOf('A' + i) >= 0 ? "1" : "0"));
					}
					list.add(Server.map("userExamId", e.id, "id", qu[0], "questionText", qu[4], "isDone", answer == null ? 0 : 1,
							"type", Integer.valueOf(qu[2]), "questionImages", qu[5].isEmpty() ? "" : IMG + qu[5].replace(",", "@@@@" + IMG),
							"description", qu[6], "itemList", items));
				}
			}
			return Server.ok(Server.map("userQuestionList", list));
		});
		r.post("/rest/study/saveAnswer", q -> {
			Exam e = mine(q);
			synchronized (Study.class) {
				for (String[] qu : e.questions)
					if (qu[0].equals(q.p("questionId")) && q.p("answer").matches("[A-K]+") && e.finished == 0) {
						e.answers.put(qu[0], q.p("answer"));
						return Server.ok(null);
					}
			}
			throw new Fail("507", "参数错误");
		});
		// the result page ends the exam
		r.get("/rest/study/queryResult", q -> {
			Exam e = mine(q);
			synchronized (Study.class) {
				if (e.finished == 0) e.finished = ++finishSeq;
				return Server.ok(Server.map("type", e.typeName, "name", e.name, "score", e.score()));
			}
		});
		// mode 0 open exams, 1 finished ones in the order they were finished
		r.get("/rest/study/finishexamlist", q -> {
			String user = q.me().userId;
			List<Exam> mine = new ArrayList<Exam>();
			synchronized (Study.class) {
				for (Exam e : exams)
					if (e.user.equals(user) && (e.finished != 0) == q.p("mode").equals("1")) mine.add(e);
				Collections.sort(mine, (a, b) -> Long.compare(a.finished, b.finished));
				List<Object> rows = new ArrayList<Object>();
				for (Exam e : mine) rows.add(e.row());
				return Server.ok(rows);
			}
		});
	}
}
