/*
 * greet brackets the target's own greet result, got through OriginMethod.call; the note assignment
 * runs as part of the target's constructor.
 */
package com.example.weaving;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

/** Woven into com.example.Target under that name. */
@Weaving
public class Target {
	public String note;

	public Target(String name) {
		note = "made for " + name;
	}

	public String greet(String who, int times) {
		return "[" + OriginMethod.call() + "]";
	}
}
