package com.prilato.billieeilishsong;

/**
 * Hands out request codes for PendingIntents, each one higher than the last within the process.
 * They start above the small fixed codes the screens use for permission and activity results.
 */
public final class RequestCodes {

	private static int lastCode = 1000;

	private RequestCodes() {
	}

	public static synchronized int next() {
		return ++lastCode;
	}
}
