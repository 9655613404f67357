/*
 * Checked exception for a log entry that cannot be parsed; the constructor prefixes the message
 * with a fixed label.
 */
package com.prinotor.boost.exceptions;

/**
 * Invalid log entry exception
 */
public class InvalidLogEntryException extends Exception {

    public InvalidLogEntryException(String msg) {
        super("Invalid log entry: " + msg);
    }

}
