/*
 * Declares a single-method contract that implementations fulfil by returning a directory as a
 * File.
 */
package com.beldetia.dif.pivot.spi;

import java.io.File;

public interface CacheDirectoryProvider {
    File getDirectory();
}
