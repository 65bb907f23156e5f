package com.example;

import java.util.function.BiFunction;

/** The library class that the test weaving jar merges into. */
public class Target implements BiFunction<String, Integer, String> {
	private final String name;

	public Target(String name) {
		this.name = name;
	}

	public String apply(String who, Integer times) {
		return greet(who, times);
	}

	public String greet(String who, int times) {
		return name + " greets " + who + " x" + times;
	}
}
