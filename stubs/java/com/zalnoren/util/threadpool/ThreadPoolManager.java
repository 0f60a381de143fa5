/*
 * Replacement for the host framework's thread pool: runs each task on a pooled daemon thread that
 * carries the task's name while it runs.
 */
package com.zalnoren.util.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread pool shared by the players
 */
public class ThreadPoolManager {
	/**
	 * Pooled daemon threads, so that they do not prevent the vm's shutdown
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Runs the task on a thread named name
	 */
	public void execute(Runnable task, String name) {
		pool.execute(() -> {
			Thread thread = Thread.currentThread();
			String poolName = thread.getName();
			thread.setName(name);
			try {
				task.run();
			} finally {
				thread.setName(poolName);
			}
		});
	}
}
