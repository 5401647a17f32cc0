/*
 * Checked exception built from either a message or a wrapped cause, which getCause() then returns.
 */
package com.lanvovia.snyper.common;

public class SnyperException extends Exception {

    public SnyperException(String message) {
        super(message);
    }

    public SnyperException(Throwable cause) {
        super(cause);
    }
}
