/*
 * Runs the supplier, then the function on its result, as two asynchronous stages; join blocks for
 * the final value or rethrows a stage's failure wrapped in CompletionException.
 */
package com.example;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

/** supplier and function are hooked by hook_future_patterns of the test config. */
public class Async implements BiFunction<Supplier<Object>, Function<Object, Object>, Object> {
	public Object apply(Supplier<Object> s, Function<Object, Object> f) {
		return CompletableFuture.supplyAsync(supplier(s)).thenApplyAsync(function(f)).join();
	}

	/**
	 * Returns its argument unchanged.
	 */
	public static Supplier supplier(Supplier s) {
		return s;
	}

	public static Function function(Function f) {
		return f;
	}
}
