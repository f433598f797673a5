/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.ixralor.purchase;

public class OldPurchaseMovieOld {
}
