/*
 * Mutable static settings and input caches that the whole SDK reads and writes directly, without
 * synchronization. SERVER_URL can be reassigned at runtime before any request uses it.
 */
package com.belbevo.dysdk;

/**
 * DYSDK
 * SDK的全局设置与缓存
 */
public class DYSDK {
	// 账号服务器地址, 测试与启动时指向本机
	public static String SERVER_URL = "https://YOUR_DAYU_SERVER/";

	// 游客密码的解密密钥, 与账号服务器相同
	public static final String GUEST_PASS_KEY = "YOUR_GUEST_PASS_KEY";

	// 登录输入缓存
	public static String CACHE_NAME = "";
	public static String CACHE_PASS = "";
	public static boolean CACHE_IS_PHONE = false;

	// 渠道名
	public static String CHANNEL_NAME = "";

	// 实名认证缓存
	public static String CACHE_AUTH_NAME = "";
	public static String CACHE_AUTH_ID = "";

	// 获取验证码的冷却截止时间(ms)
	public static long VERIFY_TICK_END = 0;
}
