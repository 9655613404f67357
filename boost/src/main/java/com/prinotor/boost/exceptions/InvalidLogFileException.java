/*
 * Checked exception for a log file that cannot be opened or read; the constructor prefixes the
 * message with a fixed label.
 */
package com.prinotor.boost.exceptions;

/**
 * Invalid log file exception
 */
public class InvalidLogFileException extends Exception {

    public InvalidLogFileException(String msg) {
        super("Invalid log file: " + msg);
    }

}
