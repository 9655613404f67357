/*
 * Checks DefaultLogParser by parsing log file lines into fresh BoostMessage objects and reading
 * back their string properties, and by parsing a log4j LoggingEvent directly. A valid line carries
 * an entry number, a timestamp with an optional zone offset, a level and percent-encoded fields. A
 * line that lacks this header, or any of the url, d, c or ua fields, must raise
 * InvalidLogEntryException.
 */
package com.prinotor.boost.logparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.prinotor.boost.exceptions.InvalidLogEntryException;
import com.prinotor.boost.msg.BoostMessage;

import java.time.Instant;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * Parsing tracking log entries
 */
public class DefaultLogParserTest {

    private DefaultLogParser parser = new DefaultLogParser();

    /**
     * Each call fills a new message, so no property carries over from an earlier line.
     */
    private BoostMessage parseLine(String line) throws InvalidLogEntryException {
        BoostMessage bm = new BoostMessage();
        parser.parseLogFileLine(line, bm);
        return bm;
    }

    @Test
    public void logFileLines() throws Exception {
        BoostMessage bm = parseLine("7 2026-12-10 12:30:00,123 +0100 [INFO]-url:%2Fa.html d:example.org c:abc ua:curl%2F8.0");
        assertEquals("7", bm.getStringProperty("LOG_ENTRY_ID"));
        // The +0100 offset turns 12:30:00,123 local time into 11:30:00.123 UTC, and occurrence
        // holds that instant as epoch milliseconds in decimal text.
        assertEquals("" + Instant.parse("2026-12-10T11:30:00.123Z").toEpochMilli(), bm.getStringProperty("occurrence"));
        // Field values are percent-decoded, so %2F becomes '/'; the short keys d, c and ua land in
        // domain, cookie and userAgent.
        assertEquals("/a.html", bm.getStringProperty("url"));
        assertEquals("example.org", bm.getDomain());
        assertEquals("abc", bm.getStringProperty("cookie"));
        assertEquals("curl/8.0", bm.getStringProperty("userAgent"));

        // A line without a zone offset must still parse.
        assertEquals("/b.html", parseLine("8 2026-12-10 09:00:00,001 [INFO]-url:%2Fb.html d:example.org c:abc ua:curl").getStringProperty("url"));
    }

    @Test
    public void invalidLogFileLines() {
        // The first line lacks the number, timestamp and level header; each of the other lines
        // drops exactly one of url, d, c and ua.
        String[] lines = {
            "url:%2Fa.html d:example.org c:abc ua:curl",
            "7 2026-12-10 12:30:00,123 +0100 [INFO]-d:example.org c:abc ua:curl",
            "7 2026-12-10 12:30:00,123 +0100 [INFO]-url:%2Fa.html c:abc ua:curl",
            "7 2026-12-10 12:30:00,123 +0100 [INFO]-url:%2Fa.html d:example.org ua:curl",
            "7 2026-12-10 12:30:00,123 +0100 [INFO]-url:%2Fa.html d:example.org c:abc"
        };
        for (String line : lines) {
            try {
                parseLine(line);
                fail("Parsed: " + line);
            } catch (InvalidLogEntryException e) {
                // expected
            }
        }
    }

    @Test
    public void loggingEventFields() throws Exception {
        LoggingEvent le = new LoggingEvent(Logger.class.getName(), Logger.getLogger("tracking"), Level.INFO,
                "url:%2Fa%20b.html d:example.org c:abc ua:curl t:%20Big%20Tag%20,small,%C3%9C xy:%C3%A4", null);
        BoostMessage bm = parser.parseLogEntry(le);
        assertEquals("/a b.html", bm.getStringProperty("url"));
        // The expected tags value keeps the comma list, drops the spaces around the first tag,
        // writes its inner space as '+' and keeps the non-ASCII tag percent-encoded.
        assertEquals("Big+Tag,small,%C3%9C", bm.getStringProperty("tags"));
        // A key the parser does not know, here xy, is stored decoded under the customProfileField_
        // prefix.
        assertEquals("ä", bm.getStringProperty("customProfileField_xy"));
        // For a LoggingEvent the occurrence comes from the event's own timestamp, not from text in
        // the message.
        assertEquals("" + le.getTimeStamp(), bm.getStringProperty("occurrence"));
    }
}
