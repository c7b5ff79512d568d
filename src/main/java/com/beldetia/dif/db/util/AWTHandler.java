/*
 * Single-method contract for handing a Runnable to an implementation to run.
 */
package com.beldetia.dif.db.util;

public interface AWTHandler {

	void invokeInAwtOrLater(Runnable runnable);

}
