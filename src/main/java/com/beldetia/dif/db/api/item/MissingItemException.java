/*
 * Unchecked exception that carries only a message string.
 */
package com.beldetia.dif.db.api.item;

public class MissingItemException extends RuntimeException {

    public MissingItemException(String msg) {
        super(msg);
    }
}
