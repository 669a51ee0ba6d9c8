package com.talmevia.infohub.admin;

import java.util.function.Supplier;

/**
 * The one lock all saves take, so two saves never run at once. Reentrant,
 * being a plain monitor.
 */
public final class AdminSaveLock {

	private static final Object LOCK = new Object();

	private AdminSaveLock() {
	}

	public static void run(Runnable action) {
		// A plain monitor, so a save that nests run inside call cannot deadlock itself.
		synchronized (LOCK) {
			action.run();
		}
	}

	public static <T> T call(Supplier<T> action) {
		synchronized (LOCK) {
			return action.get();
		}
	}
}
