/*
 * Mutable pair of two strings, set through the constructor or the setters; both stay null when the
 * no-argument constructor is used.
 */
package com.talletia.util;

public class StringPair {
	private String first;
	private String second;

	public StringPair() {
		
	}
	
	public StringPair(String first, String second) {
		this.first = first;
		this.second = second;
	}
	
	public void setFirst(String first) {
		this.first = first;
	}

	public String getFirst() {
		return first;
	}

	public void setSecond(String second) {
		this.second = second;
	}

	public String getSecond() {
		return second;
	}

}
