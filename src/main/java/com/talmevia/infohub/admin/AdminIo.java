package com.talmevia.infohub.admin;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The background pool admin saves run on: a single daemon worker over an
 * unbounded queue.
 */
final class AdminIo {

	/** One worker, started only when a task is first queued, idle-exit after 30s. */
	private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS,
		new LinkedBlockingQueue<>(),
		runnable -> {
			// Daemon, so a queued or running save never keeps the JVM from shutting down.
			Thread thread = new Thread(runnable, "InfoHub-AdminSave");
			thread.setDaemon(true);
			return thread;
		});

	private AdminIo() {
	}

	/**
	 * One worker over an unbounded queue runs saves one at a time, in the order they were queued.
	 */
	static Executor executor() {
		return EXECUTOR;
	}
}
