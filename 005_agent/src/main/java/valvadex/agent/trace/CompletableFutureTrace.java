/*
 * Wraps callbacks and futures so that the TraceContext current when they are wrapped is in force
 * where they later run. Each trace reads the calling thread's context at wrap time. With no
 * context, or a null argument, it returns the argument itself. Each wrapper sets the captured
 * context, runs the original, and restores whatever the running thread had before, even when the
 * original throws.
 */
package valvadex.agent.trace;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Hands the caller's transaction to work that runs on another thread: each trace returns one of the
 * same type that runs the original in the caller's TraceContext, and in the thread's own after it.
 */
public class CompletableFutureTrace {
	public static Supplier trace(Supplier s) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// ctx is captured here on the wrapping thread, not when the lambda runs.
		return ctx == null || s == null ? s : () -> in(ctx, s);
	}

	public static Runnable trace(Runnable r) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Runnable and Consumer return nothing, so they are adapted to a Supplier that returns
		// null in order to reuse in.
		return ctx == null || r == null ? r : () -> in(ctx, () -> {
			r.run();
			return null;
		});
	}

	public static Consumer trace(Consumer c) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		return ctx == null || c == null ? c : t -> in(ctx, () -> {
			c.accept(t);
			return null;
		});
	}

	public static Function trace(Function f) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		return ctx == null || f == null ? f : t -> in(ctx, () -> f.apply(t));
	}

	/** A Future whose get waits in the caller's TraceContext. */
	public static Future trace(Future f) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Only the two get methods switch context; cancel, isCancelled and isDone just delegate.
		return ctx == null || f == null ? f : new Future() {
			public boolean cancel(boolean interrupt) {
				return f.cancel(interrupt);
			}

			public boolean isCancelled() {
				return f.isCancelled();
			}

			public boolean isDone() {
				return f.isDone();
			}

			public Object get() throws InterruptedException, ExecutionException {
				TraceContext prev = TraceContextManager.setLocalContext(ctx);
				try {
					return f.get();
				} finally {
					TraceContextManager.setLocalContext(prev);
				}
			}

			public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
				TraceContext prev = TraceContextManager.setLocalContext(ctx);
				try {
					return f.get(timeout, unit);
				} finally {
					TraceContextManager.setLocalContext(prev);
				}
			}
		};
	}

	private static <T> T in(TraceContext ctx, Supplier<T> body) {
		// setLocalContext returns the previous value, so a wrapper run on a thread already inside
		// another transaction puts that one back in finally.
		TraceContext prev = TraceContextManager.setLocalContext(ctx);
		try {
			return body.get();
		} finally {
			TraceContextManager.setLocalContext(prev);
		}
	}
}
