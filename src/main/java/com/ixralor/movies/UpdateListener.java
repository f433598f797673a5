/*
 * Listener for a total length and a current progress value, with no-op defaults.
 */
package com.ixralor.movies;

public class UpdateListener {
	public void fileLenght(long lenght) {}
	public void current(int current) {}
}
