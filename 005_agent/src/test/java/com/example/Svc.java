package com.example;

import java.util.function.Function;

/** run is a service of the test config. */
public class Svc implements Function<Runnable, Object> {
	public Object apply(Runnable body) {
		return run(body);
	}

	public Object run(Runnable body) {
		body.run();
		return "done";
	}
}
