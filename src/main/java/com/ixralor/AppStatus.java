/*
 * Empty class with no fields or methods.
 */
package com.ixralor;

public class AppStatus {

}
