package com.example;

/** Its methods are method steps of the test config, by access level. */
public class Repo implements Runnable {
	static int loaded = 1;

	public Repo() {
	}

	public void run() {
		find();
		prot();
		pkg();
		priv();
	}

	public String find() {
		return "row";
	}

	protected void prot() {
	}

	void pkg() {
	}

	private void priv() {
	}
}
