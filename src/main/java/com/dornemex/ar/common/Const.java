/*
 * Holds app-wide constants: the server host and port, a preferences name and a timeout action
 * string.
 */
package com.dornemex.ar.common;

public class Const {

	//服务器地址相关
	public static final String IP = "arquery.example";
	public static final int PORT = 8800;
	public static final String PREFS_NAME = "ar_k3Query";
	public static final String TIMEOUT_ACTION= "com.dornemex.k3.timeout";
}
