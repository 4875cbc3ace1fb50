/*
 * Runs an add-on's delayed, repeating, background and main-thread tasks and stops all of them at
 * shutdown. Delayed and repeating tasks enter the concurrent incoming queue from any thread, and
 * tick() moves them into timed and runs the due ones; tick() changes timed and tick without
 * locking. Background work goes to a small pool created on first use, and main-thread work goes
 * through Minecraft.execute. Once the volatile shutdown flag is set, every handle reports inactive
 * and new calls return INACTIVE.
 */
package dev.priderix.addon;

import dev.priderix.api.Registration;
import dev.priderix.api.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;

/**
 * The per-addon scheduler.
 *
 * <p>Tick tasks run in the order they were scheduled. Background tasks run on
 * a small pool whose threads carry the add-on's own class loader.
 */
final class AddonScheduler implements Scheduler {

	/**
	 * With core and maximum both at two and a queue of 64, two tasks can run and 64 wait; a 67th
	 * submission is rejected.
	 */
	private static final int THREADS = 2;
	private static final int QUEUE = 64;

	private final LoadedAddon addon;

	/** Filled from any thread, drained into {@link #timed} at the start of a tick. */
	private final Queue<Timed> incoming = new ConcurrentLinkedQueue<>();

	private final List<Timed> timed = new ArrayList<>();

	/**
	 * Keeps counting across threads recreated after idle timeout, so thread names are not reused.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger();

	/** Created on first use. */
	private ThreadPoolExecutor pool;

	private volatile boolean shutdown;
	private long tick;

	AddonScheduler(LoadedAddon addon) {
		this.addon = addon;
	}

	private final class Timed implements Registration {

		final Runnable task;
		final int delay;
		final int period;
		/**
		 * -1 until tick() drains the task and sets the real due tick.
		 */
		long due = -1;

		volatile boolean cancelled;
		volatile boolean done;

		Timed(Runnable task, int delay, int period) {
			this.task = task;
			this.delay = delay;
			this.period = period;
		}

		@Override public void cancel() {
			// This only sets a flag; the task is dropped from timed on the next tick.
			cancelled = true;
		}

		@Override public boolean isActive() {
			return !cancelled && !done && !shutdown;
		}
	}

	private final class Once implements Registration {

		final Runnable task;
		volatile Future<?> future;
		volatile boolean cancelled;
		volatile boolean done;

		Once(Runnable task) {
			this.task = task;
		}

		@Override public void cancel() {
			cancelled = true;
			final var running = future;
			// A running background task is interrupted. If cancel races the submit and future is
			// still null, the cancelled check at the start of the task stops it.
			if (running != null) running.cancel(true);
		}

		@Override public boolean isActive() {
			return !cancelled && !done && !shutdown;
		}
	}

	/** Handed out once the scheduler is shut down. */
	static final Registration INACTIVE = new Registration() {
		@Override public void cancel() {
		}
		@Override public boolean isActive() {
			return false;
		}
	};

	/* --------------------------------------------------------- Scheduler API -- */

	@Override public Registration runLater(int ticks, Runnable task) {
		// Negative delays become 0, and period 0 marks a one-shot task.
		return schedule(Math.max(0, ticks), 0, task);
	}

	@Override public Registration runRepeating(int delayTicks, int periodTicks, Runnable task) {
		// A period of 0 or less becomes 1, so the task repeats every tick.
		return schedule(Math.max(0, delayTicks), Math.max(1, periodTicks), task);
	}

	private Registration schedule(int delay, int period, Runnable task) {
		Objects.requireNonNull(task, "task");
		if (shutdown) return INACTIVE;
		final var timed = new Timed(task, delay, period);
		incoming.add(timed);
		return timed;
	}

	@Override public Registration runAsync(Runnable task) {
		Objects.requireNonNull(task, "task");
		if (shutdown) return INACTIVE;

		final var once = new Once(task);
		try {
			once.future = pool().submit(() -> {
				try {
					// Cancellation, shutdown and add-on activity are checked again on the pool
					// thread, because the task may have waited in the queue.
					if (once.cancelled || shutdown || !addon.isActive()) return;

					once.task.run();
				} catch (Throwable t) {
					// Failures after cancel or shutdown, such as those caused by the interrupt,
					// are not reported.
					if (!once.cancelled && !shutdown) {
						onMainThread(() -> AddonManager.reportError(addon, "Hintergrund-Aufgabe", t));
					}
				} finally {
					once.done = true;
				}
			});
		} catch (RejectedExecutionException e) {
			// After shutdownNow the pool rejects work, which is reported as INACTIVE; any other
			// rejection means the queue is full.
			if (shutdown) return INACTIVE;
			throw new IllegalStateException("Zu viele Hintergrund-Aufgaben (höchstens 64 warten)", e);
		}
		return once;
	}

	@Override public Registration runOnMainThread(Runnable task) {
		Objects.requireNonNull(task, "task");
		if (shutdown) return INACTIVE;

		final var once = new Once(task);
		onMainThread(() -> {
			try {
				if (once.cancelled || shutdown || !addon.isActive()) return;

				once.task.run();
			} catch (Throwable t) {
				AddonManager.reportError(addon, "runOnMainThread", t);
			} finally {
				once.done = true;
			}
		});
		return once;
	}

	@Override public boolean isMainThread() {
		final var mc = Minecraft.getInstance();
		// Without a client instance, the check falls back to the thread's name.
		return mc != null ? mc.isSameThread() : "Render thread".equals(Thread.currentThread().getName());
	}

	private void onMainThread(Runnable runnable) {
		final var mc = Minecraft.getInstance();
		// Without a client, the task becomes a zero-delay Timed, which the next tick drains and
		// runs in the same pass.
		if (mc != null) {
			mc.execute(runnable);
		}
		else {
			// No client: hand the task to the next tick.
			incoming.add(new Timed(runnable, 0, 0));
		}
	}

	private synchronized ThreadPoolExecutor pool() {
		if (pool == null) {
			// Characters outside letters, digits, underscore and hyphen are stripped, so an add-on
			// named "My Addon!" yields "MyAddon" in the thread names.
			final var prefix = "Heldix-Addon-" + addon.name().replaceAll("[^A-Za-z0-9_-]", "") + "-";
			pool = new ThreadPoolExecutor(THREADS, THREADS, 30L, TimeUnit.SECONDS,
					new LinkedBlockingQueue<>(QUEUE),
					runnable -> {
						final var thread = new Thread(runnable, prefix + threadNumber.incrementAndGet());
						thread.setDaemon(true);
						// Threads carry the add-on's class loader so that context-loader lookups
						// inside tasks find the add-on's classes.
						if (addon.classLoader != null) thread.setContextClassLoader(addon.classLoader);

						return thread;
					});
			// Core threads die after 30 idle seconds, so an idle add-on holds no threads.
			pool.allowCoreThreadTimeOut(true);
		}
		return pool;
	}

	/* ----------------------------------------------------------------- driver -- */

	/** Runs the tasks that are due. */
	void tick() {
		// The counter advances first: runLater(5) drained at tick 10 gets due 15, and a zero delay
		// runs in the same tick it is drained.
		tick++;

		Timed next;

		while ((next = incoming.poll()) != null) {
			next.due = tick + next.delay;
			timed.add(next);
		}
		if (timed.isEmpty()) return;

		// Looping over a copy lets tasks be removed during the pass; tasks scheduled while it runs
		// land in incoming and wait for the next tick.
		for (final var task : List.copyOf(timed)) {
			if (task.cancelled || shutdown) {
				timed.remove(task);
				continue;
			}
			if (task.due > tick) continue;

			// An inactive add-on ends the pass and leaves the remaining tasks queued.
			if (!addon.isActive()) return;

			try {
				task.task.run();
			} catch (Throwable t) {
				AddonManager.reportError(addon, task.period > 0 ? "runRepeating" : "runLater", t);
			}

			if (task.period > 0 && !task.cancelled) {
				// Repeats count from the tick they ran in, so period 20 run at tick 15 is next due
				// at 35.
				task.due = tick + task.period;
			} else {
				task.done = true;
				timed.remove(task);
			}
		}
	}

	/** Cancels everything. */
	synchronized void shutdown() {
		// A second call does nothing; shutdownNow interrupts background tasks that are still
		// running.
		if (shutdown) return;

		shutdown = true;
		incoming.clear();
		timed.clear();
		if (pool != null) pool.shutdownNow();
	}

	int pending() {
		// Background and main-thread tasks are not counted.
		return timed.size() + incoming.size();
	}
}
