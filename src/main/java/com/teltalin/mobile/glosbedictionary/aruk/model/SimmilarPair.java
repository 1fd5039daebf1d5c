/*
 * Holds two public, mutable strings, from and to, set by the constructor.
 */
package com.teltalin.mobile.glosbedictionary.aruk.model;

public class SimmilarPair {
	public String from;
	public String to;

	public SimmilarPair(String from, String to) {
		this.from = from;
		this.to = to;
	}
}
