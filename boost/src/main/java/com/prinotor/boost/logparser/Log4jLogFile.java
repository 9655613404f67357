/*
 * Iterates over the lines of a rotated log4j file set that are newer than a cut-off date. It reads
 * the base file first, then prefix.1, prefix.2 and so on. The constructor opens the base file, and
 * from then on openFile and skipToNext call each other: skipToNext reads one line ahead into
 * current, skipping lines whose first timestamp is at or before the cut-off, and when a file runs
 * out it opens the next index. Once outdated lines have been skipped inside a file, no later file
 * is opened. next returns the line read ahead and then advances, so hasNext reports the state left
 * by the last advance.
 */
package com.prinotor.boost.logparser;

import com.prinotor.boost.exceptions.InvalidLogFileException;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Log4j log file stored in directory
 */
public class Log4jLogFile implements Iterator<String>, Iterable<String> {

    private static Logger log = Logger.getLogger(Log4jLogFile.class);

    /**
     * The timestamp is found anywhere in a line with find, and DATE_FORMAT then parses the matched
     * text.
     */
    private static String DATE_PATTERN = "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2},[0-9]{3}";

    private static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";

    /**
     * The scanner reads the file currently open; openFile replaces it each time it moves to the
     * next index.
     */
    private Scanner scanner;

    /**
     * File prefix (tracker.log, record.log etc.)
     */
    private String prefix;

    /**
     * Cut-off date
     */
    private Date timestamp;

    /**
     * Pattern to match timestamp
     */
    private Pattern timepat;

    /**
     * Current/next line
     */
    private String current;

    /**
     * Name of current file
     */
    private String current_file;

    /**
     * Number of current line
     */
    private int current_line;

    /**
     * Index of log file (tracker.log.1, tracker.log.2 etc.)
     */
    private int lf_index = 0;

    /**
     * Need to know if we're at the last log file
     */
    private boolean last_file = false;

    /**
     * Set by skipToNext after each advance; it is false once no further line will be produced.
     */
    private boolean has_next = false;

    /**
     * Create a log4j log object which merges multiple log files (tracker.log.1, tracker.log.2 etc.)
     * @param prefix File prefix (tracker.log, record.log etc.)
     * @param timestamp Cut-off date
     */
    public Log4jLogFile(String prefix, Date timestamp) throws InvalidLogFileException {
        this.prefix = prefix;
        log.info("Ignore all entries older than: " + timestamp);
        this.timestamp = timestamp;
        this.timepat = Pattern.compile(Log4jLogFile.DATE_PATTERN);
        // If the base file cannot be opened, the constructor throws; a later file that cannot be
        // opened just ends the iteration.
        openFile(getFilename(prefix, 0));
    }

    /**
     * Open log4j file for reading
     */
    private void openFile(String logfile) throws InvalidLogFileException {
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
        if (!exists)
            throw new InvalidLogFileException("Can't read from " + logfile + " (File does not exist).");
        if (!readable)
            throw new InvalidLogFileException("Can't read from " + logfile + " (File is not readable).");
        try {
            scanner = new Scanner(f);
        } catch (FileNotFoundException e) {
            throw new InvalidLogFileException("Can't read from " + logfile + " (FileNotFoundException).");
        }
        // The counter starts at 1 and rises with every line read, so it holds 2 once the first
        // line has been read.
        current_line = 1;
        current_file = logfile;
        // Reading ahead right away makes hasNext valid as soon as the file is open; this can
        // recurse into later files.
        skipToNext();
    }

    /**
     * Scan to next line
     */
    private void skipToNext() {
        if (scanner.hasNextLine()) {
            current = scanner.nextLine();
            ++current_line;

            // skip those lines with timestamps older than the stoptime
            while (isOutdated(current) && scanner.hasNextLine()) {
                // Any skipped outdated line marks this file as the last one, so later indexes are
                // never opened.
                last_file = true;
                current = scanner.nextLine();
                ++current_line;
            }

            // When the file ends on an outdated line, that line is dropped and the call recurses,
            // reaching the branch below that either opens the next file or stops.
            if (!scanner.hasNextLine() && isOutdated(current)) {
                has_next = false;
                skipToNext();
            } else {
                has_next = true;
            }
        } else {
            // The scanner is closed before any later file is opened.
            scanner.close();
            if (!last_file) {
                try {
                    ++lf_index;
                    // Any failure to open prefix.N, such as a missing file, ends the iteration
                    // quietly instead of throwing.
                    openFile(getFilename(prefix, lf_index));
                } catch (Exception e) {
                    last_file = true;
                    has_next = false;
                }
            } else {
                has_next = false;
            }
        }
    }

    /**
     * @return true, if the given log entry is older than this.timestamp
     */
    private boolean isOutdated(String e) {
        // A line with no timestamp, or one that cannot be parsed, counts as current, so lines
        // without a timestamp are kept.
        Matcher m = timepat.matcher(e);
        if (m.find()) {
            // A new formatter is built on every call, and it parses in the default timezone.
            DateFormat formatter = new SimpleDateFormat(Log4jLogFile.DATE_FORMAT);
            Date date;
            try {
                date = formatter.parse(m.group());
            }
            catch (Exception ex) {
                // TODO: Throw proper exception!
                log.debug("Found invalid log entry in logfile, skipping it!");
                return false;
            }
            // The comparison is inclusive: an entry stamped exactly at the cut-off counts as
            // outdated.
            if (date.getTime() <= this.timestamp.getTime()) {
                return true;
            }
            return false;
        }
        // TODO: Throw proper exception!
        log.warn("Found invalid entry in logfile, skipping it!");
        return false;
    }

    /**
     * @return timestamp of current log entry
     */
    public Date getTimestamp() {
        // current is the line that the next call to next will return, not the one last returned.
        Matcher m = timepat.matcher(current);
        if (m.find()) {
            DateFormat formatter = new SimpleDateFormat(Log4jLogFile.DATE_FORMAT);
            try {
                Date date = formatter.parse(m.group());
                return date;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Falls back to epoch zero when current has no parseable timestamp.
        return new Date(0);
    }

    /**
     * Compile filename
     */
    private String getFilename(String prefix, int index) {
        // Index 0 is the bare prefix, e.g. tracker.log, and index 2 gives tracker.log.2.
        if (index == 0 ) {
            return prefix;
        } else {
            return prefix + "." + index;
        }
    }

    public boolean hasNext() {
        return has_next;
    }

    public String next() {
        // Returns the line read ahead and reads the next one, so trouble opening a later file only
        // shows as hasNext turning false.
        String result = current;
        skipToNext();
        return result;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public Iterator<String> iterator() {
        // Returns itself, so the lines can be walked only once.
        return this;
    }

    public String getCurrentFile() {
        return this.current_file;
    }

    public int getCurrentLine() {
        return this.current_line;
    }
}
