package com.lorvafen.stone.common;

/**
 * 시스템 상태 체크
 */
public class SystemChecker {

	/**
	 * 실서버
	 */
	public static final int REAL = 0;

	/**
	 * 개발서버
	 */
	public static final int DEV = 1;

	/**
	 * 로컬 개발서버
	 */
	public static final int LOCAL = 2;

	/**
	 * 시스템 환경값
	 */
	private static int current = LOCAL;

	/**
	 * 운영
	 */
	private static boolean bReal = false;

	/**
	 * 개발
	 */
	private static boolean bDev = false;

	/**
	 * 로컬개발
	 */
	private static boolean bLocal = false;

	static {
		String serverLevel = System.getProperties().getProperty("system_check");
		// server.info takes priority over system_check when both are set.
		String serverInfo = System.getProperties().getProperty("server.info");

		if (serverInfo == null) {
			// Without server.info, system_check is used as given, and a missing value means real
			// (0).
			if (serverLevel == null) {
				serverLevel = "0";
			}
		} else {
			// dev maps to 1 and local to 2. Any other server.info value means real.
			if (serverInfo.equals("dev")) {
				serverLevel = "1";
			} else if (serverInfo.equals("local")) {
				serverLevel = "2";
			} else {
				serverLevel = "0";
			}
		}

		// system_check must be an integer string, or class initialisation fails. Values other than
		// 0 to 2 leave all three flags false, and getCurrentName reports "real".
		current = Integer.parseInt(serverLevel);

		bReal = (current == REAL);
		bDev = (current == DEV);
		bLocal = (current == LOCAL);
	}

	/**
	 * 현재 시스템 환경값을 얻어온다.
	 *
	 * @return 시스템구분 환경값
	 */
	public static int getCurrent() {
		return current;
	}

	/**
	 * 현재 시스템 환경값을 문자열로 얻어온다.
	 * @return 시스템환경값 문자열
	 */
	public static String getCurrentName() {
		switch (current) {
		case REAL:
			return "real";
		case DEV:
			return "dev";
		case LOCAL:
			return "local";
		default:
			return "real";
		}
	}

	/**
	 * 실서버 여부
	 *
	 * @return 실서버 여부
	 */
	public static boolean isReal() {
		return bReal;
	}

	/**
	 * 개발서버 여부
	 *
	 * @return 개발서버 여부
	 */
	public static boolean isDev() {
		return bDev;
	}

	/**
	 * 로컬개발서버 여부
	 *
	 * @return 로컬개발서버 여부
	 */
	public static boolean isLocal() {
		return bLocal;
	}
}
