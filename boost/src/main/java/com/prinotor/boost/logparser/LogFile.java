/*
 * Reads a single log file line by line, serving as both the Iterator and the Iterable over its
 * lines. The constructor checks that the file exists and is readable, turning each failure into
 * InvalidLogFileException, and opens a Scanner that hasNext and next then read from directly.
 */
package com.prinotor.boost.logparser;

import com.prinotor.boost.exceptions.InvalidLogFileException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Scanner;

import org.apache.log4j.Logger;

/**
 * A log file stored in a single file
 */
public class LogFile implements Iterator<String>, Iterable<String> {

    private static Logger logger = Logger.getLogger(LogFile.class.getName());

    private Scanner scanner;

    /**
     * Creeate an object, representing a single log
     * @param logfile Name of log file
     */
    public LogFile(String logfile) throws InvalidLogFileException {
        File f = null;
        boolean exists;
        boolean readable;
        try {
            // new File(null) throws NullPointerException, so a null name is reported as an
            // unreadable file.
            f = new File(logfile);
            exists = f.exists();
            readable = f.canRead();
        } catch (NullPointerException e) {
            throw new InvalidLogFileException("Can't read from " + logfile + " (NullPointerException).");
        } catch (SecurityException e) {
            throw new InvalidLogFileException("Can't read from " + logfile + " (SecurityException).");
        }
        // The existence and readability checks give separate messages; the Scanner catch below
        // still covers a file that vanishes after these checks.
        if (!exists) {
            throw new InvalidLogFileException("Can't read from " + logfile + " (File does not exist).");
        }
        if (!readable) {
            throw new InvalidLogFileException("Can't read from " + logfile + " (File is not readable).");
        }
        try {
            logger.info("Read/scan log file: " + f);
            this.scanner = new Scanner(f);
        } catch (FileNotFoundException e) {
            throw new InvalidLogFileException("Can't read from " + logfile + " (FileNotFoundException).");
        }
    }

    public boolean hasNext() {
        return this.scanner.hasNextLine();
    }

    public String next() {
        // Scanner throws NoSuchElementException when no line is left, so callers must check
        // hasNext first.
        return this.scanner.nextLine();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public Iterator<String> iterator() {
        // Returns itself, so a for-each loop consumes lines from the shared scanner, and a second
        // loop continues where the first one stopped.
        return this;
    }
}
