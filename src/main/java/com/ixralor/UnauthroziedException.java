/*
 * Checked exception; PleaseWait reports it but shows no error toast for it.
 */
package com.ixralor;

public class UnauthroziedException extends Exception {

	private static final long serialVersionUID = 1L;
	
}
