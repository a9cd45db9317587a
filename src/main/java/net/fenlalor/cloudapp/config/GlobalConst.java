/*
 * Shares process-wide state and defines integer codes for the app. The static login fields are
 * mutable and visible to every class. The enums each give named categories a fixed int through
 * getValue(). Codes come from constructor arguments rather than ordinal(), so reordering constants
 * does not change them. ItemStatusEnum also carries a display label and a static reverse lookup
 * from code to label.
 */
package net.fenlalor.cloudapp.config;

public class GlobalConst {
	// login
	public static String userId = null;
	/**
	 * Static fields start as null and stay shared for the life of the process, so any code that
	 * reads them must handle the case where nothing has been assigned yet.
	 */
	public static String userPass = null;
	public static String clinicSessionId = null;

	// registered
	public static String code = null;

	// 消息中心类型
	public static enum MessageCenterEnum {
		/**
		 * The codes happen to equal declaration order here. Callers still get them from getValue,
		 * so that is not a rule.
		 */
		SYSTEM(0), DIALOG(1), GROUP(2), ADDFRIEND(3), ALL(4), HELP(5);
		private int type;

		private MessageCenterEnum(int type) {
			this.type = type;
		}

		public int getValue() {
			return type;
		}
	}

	// 消息中心所有格式化对象
	public static enum MessageFormatterEnum {
		/**
		 * Several names and codes here, such as DIALOG 1, ALL 4 and HELP 5, match
		 * MessageCenterEnum. They are still different types and cannot be compared directly.
		 */
		JOINGROUP(0), DIALOG(1), COMMENT(2), SHORT(3), ALL(4), HELP(5);
		private int type;

		private MessageFormatterEnum(int type) {
			this.type = type;
		}

		public int getValue() {
			return type;
		}
	}

	// 用户角色
	public static enum UserRole {
		// ADMINISTRATOR
		ADMINISTRATOR(1),
		// ENGINEER
		ENGINEER(2),
		// DOCTOR
		DOCTOR(3),
		// NETWORK
		NETWORK(4),
		// PROFESSOR
		PROFESSOR(5),
		// CALLCENTER
		CALLCENTER(6);

		/**
		 * Role codes start at 1, so 0 matches no role.
		 */
		private int role;

		private UserRole(int role) {
			this.role = role;
		}

		public int getValue() {
			return role;
		}
	}

	// 小组内角色类型
	public static enum GroupRoleEnum {
		// NOTAGREE
		NOTAGREE(-1),
		// GENERAL
		GENERAL(0),
		// ADMINISTRATOR
		ADMINISTRATOR(1),
		// GROUPOWNER
		GROUPOWNER(2);
		/**
		 * Codes run from -1 to 2, so ordinal and value differ. GENERAL has ordinal 1 but value 0.
		 */
		private int role;

		private GroupRoleEnum(int role) {
			this.role = role;
		}

		public int getValue() {
			return role;
		}
	}

	// 项目状态
	public static enum ItemStatusEnum {
		// FAILURE
		FAILURE(0, "失败"),
		// GETSAMPLE
		GETSAMPLE(1, "取样"),
		// CENTRIFUGE
		CENTRIFUGE(2, "离心"),
		// PHOTO
		PHOTO(3, "成像"),
		// FINISHED
		FINISHED(4, "成像完成"),
		// ANALYZE
		ANALYZE(5, "分析"),
		// END
		END(6, "结束");

		private int type;
		private String status;

		private ItemStatusEnum(int type, String status) {
			this.type = type;
			this.status = status;
		}

		/**
		 * This is a linear scan over all seven constants. For example, getStatus(3) returns "成像",
		 * while a code with no match, such as 9, returns an empty string instead of null.
		 */
		public static String getStatus(int type) {
			for (ItemStatusEnum c : ItemStatusEnum.values()) {
				if (c.getValue() == type) {
					return c.getStatus();
				}
			}
			return "";
		}

		public int getValue() {
			return type;
		}

		public String getStatus() {
			return status;
		}
	}

	/**
	 * ARTICLE's value 11 is what the share popup receives as its type string.
	 */
	public static enum TagRefTypeEnum {
		// NOTE
		NOTE(0),
		// IMAGE
		IMAGE(1),
		// cell
		CELL(2),
		// ALBUM
		ALBUM(3),
		// REPORT
		REPORT(4),
		// CIRCLE
		CIRCLE(5),
		// COLLECTION
		COLLECTION(6),
		// DIALOG
		DIALOG(7),
		// VIDEO
		VIDEO(8),
		// AUDIO
		AUDIO(9),
		// ANNEX
		ANNEX(10), 
		// ARTICLE
		ARTICLE(11), 
		// HELP
		HELP(12), 
		// examination
		EXAM(13);
		private int type;

		private TagRefTypeEnum(int type) {
			this.type = type;
		}

		public int getValue() {
			return type;
		}
	}

	// 发信息类型
	public static enum MessageType {
		CHAT(0), GROUP(1), HELP(2);
		private int type;

		private MessageType(int status) {
			this.type = status;
		}

		public int getValue() {
			return type;
		}
	}

	// 消息内容类型
	public static enum MessageContentType {
		TEXT(0), PICTURE(1), VOICE(2), VIDEO(3), LINK(4);
		private int type;

		private MessageContentType(int type) {
			this.type = type;
		}

		public int getValue() {
			return type;
		}
	}

	public static enum MessageDirection {
		/**
		 * IN is 0 and OUT is 1.
		 */
		IN(0), OUT(1);
		private int type;

		private MessageDirection(int status) {
			this.type = status;
		}

		public int getValue() {
			return type;
		}
	}

	// help状态(0表示待回复，1表示已回复，2表示已结束)
	public static enum HelpStatusEnum {
		// WAITING：0
		WAITING(0),
		// SENT:1
		SENT(1),
		// CLOSED:2
		CLOSED(2);
		private int type;

		private HelpStatusEnum(int status) {
			this.type = status;
		}

		public int getValue() {
			return type;
		}
	}

	// comment status
	public static enum CommentStatus {
		// expanded：展开
		EXPANDED(0),
		// unexpanded：未展开
		UNEXPANDED(1);
		private int type;

		private CommentStatus(int status) {
			this.type = status;
		}

		public int getValue() {
			return type;
		}
	}

}
