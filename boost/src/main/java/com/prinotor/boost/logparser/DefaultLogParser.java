/*
 * Turns a log file line or a Log4j event into a BoostMessage. parseLogFileLine matches the line
 * layout (numeric id, date, time with fraction, optional offset, bracketed header, dash, message),
 * stores the id, converts date and time to epoch milliseconds and hands the message part to
 * parseLogMessage. parseLogEntry takes the message text and timestamp straight from the event
 * instead. parseLogMessage splits the message into space-separated key:value pairs, maps known
 * keys onto fixed properties and unknown keys onto custom ones, and rejects the entry unless url,
 * d, c and ua all appeared. Most values are URL-decoded as UTF-8, and tags are normalized per tag.
 */
package com.prinotor.boost.logparser;

import com.prinotor.boost.exceptions.InvalidLogEntryException;
import com.prinotor.boost.msg.BoostMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Default log parser for UTF-8 encoded logs
 */
public class DefaultLogParser implements LogParser {

    /**
     * Separates tags inside the t value, both when splitting the input and when joining the
     * normalized output.
     */
    private static final String EXTERNAL_TAG_SEPARATOR=",";

    /**
     * Logs are in UTF-8
     */
    public static final String EXTERNAL_LOG_ENCODING = "UTF-8";

    private static Logger log = Logger.getLogger(DefaultLogParser.class);

    /**
     * Parse a request attribute string
     * @param pattern Pattern of the attribute (e.g. query param 'q')
     * @param entry Log entry which is parsed
     * @param optional If attribute is optional or not
     * @param decode If the attribute value should be URL decoded
     * @return Parsed attribute value
     * @throws InvalidLogEntryException
     */
    private String parseAttribute(String pattern, String entry, Boolean optional, boolean decode) throws InvalidLogEntryException {
        // The pattern is compiled on every call, and only its first match, found with find, is
        // used.
        Pattern pat = Pattern.compile(pattern);
        Matcher m = pat.matcher(entry);
        // Group 1 holds the value, so the pattern needs at least one capturing group; a match
        // whose group 1 is empty or did not take part counts as missing, just like no match at
        // all.
        if (m.find()) {
            if (m.group(1) != null && m.group(1).length() > 0) {
                if (decode) {
                    return decode(m.group(1));
                } else {
                    return m.group(1);
                }
            } else {
                if (!optional) {
                    throw new InvalidLogEntryException("Attribute '" + pattern + "' is empty, but required!");
                } else {
                    log.warn("Value of attribute '" + pattern + "' is empty, but attribute is optional, hence will be ignored.");
                }
            }
        } else {
            if (!optional) {
                throw new InvalidLogEntryException("Unable to read attribute '" + pattern + "' from log entry");
            } else {
                log.info("Unable to read attribute '" + pattern + "' from log entry, but optional, hence will be ignored.");
            }
        }
        // Reached only for optional attributes that were absent or empty, so callers must handle
        // null.
        return null;
    }

    /**
     * Decode string
     */
    private String decode(String s) {
        try {
            // Percent escapes are read as UTF-8 bytes and '+' becomes a space, e.g. 'a%20b+c'
            // decodes to 'a b c'.
            return URLDecoder.decode(s, EXTERNAL_LOG_ENCODING);
        } catch (UnsupportedEncodingException e) {
            // This fallback decodes with the platform default encoding and runs only if UTF-8 is
            // reported as unsupported.
            return URLDecoder.decode(s);
        }
    }

    /**
     * @see com.prinotor.boost.logparser.LogParser#parseLogEntry(LoggingEvent)
     */
    public BoostMessage parseLogEntry(LoggingEvent le) throws InvalidLogEntryException {
        // The message object is parsed through its toString form, and the event's own timestamp is
        // used rather than any time written in the text.
        String message = le.getMessage().toString();
        long timestamp = le.getTimeStamp();

        // A fresh message object is filled here, while parseLogFileLine fills the object its
        // caller passes in.
        return parseLogMessage(message, new BoostMessage(), timestamp);
    }

    /**
     * @param message Boost message
     * @param mm Boost message object
     * @param timestamp Timestamp of logging event
     * @return BoostMessage object as filled from parsed log message
     * @throws InvalidLogEntryException
     */
    private BoostMessage parseLogMessage(String message, BoostMessage mm, long timestamp) throws InvalidLogEntryException {
        log.debug("Parse message: " + message);

        // Get current timezone offset (including daylight saving time)
        long timezoneOffset = TimeZone.getDefault().getOffset((new Date()).getTime());
        // The offset is only logged; the occurrence stored below is the timestamp as given, with
        // no adjustment.
        log.debug("Current local timezone offset to UTC is (in millis): " + timezoneOffset);

        log.debug("Timestamp (UTC): " + timestamp + " (" + new Date(timestamp) + "), Timezone offset: " + timezoneOffset);
        // occurrence holds epoch milliseconds as a decimal string, e.g. "1331000000000".
        mm.setStringProperty("occurrence", "" + timestamp);

        // Required fields
        boolean urlParsed = false;
        // Together with urlParsed, these flags record which of the four required keys appeared;
        // the check after the loop needs all four.
        boolean domainParsed = false;
        boolean cookieParsed = false;
        boolean userAgentParsed = false;

        // Tokens are split on single spaces, so a value cannot hold a raw space; doubled spaces
        // produce empty tokens that fail the pair check and are only warned about.
        String[] pairs = message.split(" ");
        for (int i = 0; i < pairs.length; ++i) {
            String[] kv = pairs[i].split(":");
            if (kv.length == 2) {
                String key = kv[0];
                String value = kv[1];
                log.debug("Pair: " + key + " - " + value);

                // pt, ra, sid and http-status are stored as given; every other value is
                // URL-decoded first.
                if (key.equals("url")) {
                    urlParsed = true;
                    mm.setStringProperty("url", decode(value));
                } else if (key.equals("d")) {
                    domainParsed = true;
                    // The domain goes to its own setter instead of a string property.
                    mm.setDomain(decode(value));
                } else if (key.equals("c")) {
                    cookieParsed = true;
                    mm.setStringProperty("cookie", decode(value));
                } else if (key.equals("ua")) {
                    userAgentParsed = true;
                    mm.setStringProperty("userAgent", decode(value));
                } else if (key.equals("pt")) {
                    mm.setStringProperty("pagetype", value);
                } else if (key.equals("ra")) {
                    mm.setStringProperty("requestaction", value);
                } else if (key.equals("sid")) {
                    mm.setStringProperty("sessionid", value);
                } else if (key.equals("ref")) {
                    mm.setStringProperty("referer", decode(value));
                } else if (key.equals("u")) {
                    mm.setStringProperty("username", decode(value));
                } else if (key.equals("ip")) {
                    mm.setStringProperty("ip", decode(value));
                } else if (key.equals("http-status")) {
                    mm.setStringProperty("httpStatus", value);
                } else if (key.equals("t")) {
                    // The t value is decoded here as a whole and then again per tag inside
                    // normalizeTags.
                    mm.setStringProperty("tags", normalizeTags(decode(value)));
                } else {
                    // An unknown key is stored twice: as a string property named with the
                    // customProfileField_ prefix, and as a custom property under the bare key.
                    mm.setStringProperty("customProfileField_" + key, decode(value));
                    mm.setCustomProperty(key, decode(value));
                }
            } else {
                log.warn("String '" + pairs[i] + "' does not seems to be a key value pair!");
            }
        }

        // If any required key is missing, the whole entry is rejected, even though other fields
        // were already set on mm.
        if (urlParsed && domainParsed && cookieParsed && userAgentParsed) {
            return mm;
        } else {
            throw new InvalidLogEntryException("One of the required attributes was empty!");
        }
    }

    /**
     * Decodes each comma separated tag and returns a comma separated list of trimmed, URL encoded tags
     *
     * Example input (URL encoded): %20,%28,%20,%29,%20,%5C,%20,%C3%97,%20,%C3%B7,%20,%C3%9C%C3%A4%C3%96%C3%B6%C3%9F%20
     * Example input (plain): x,/,to,cart,where,book,avc,sdfgf,fd
     */
    private String normalizeTags(String tagsFlat) {
        boolean decodeTags = true;
        // split drops trailing empty strings, so 'a,b,' yields two tags, while 'a,,b' keeps an
        // empty middle tag that comes out as 'a,,b'.
        String tagsRaw[]=tagsFlat.split(EXTERNAL_TAG_SEPARATOR);
        String tags[]=new String[tagsRaw.length];
        String tagsConcat="";
        for(int x=0;x<tagsRaw.length;x++) {
            String tag = tagsRaw[x];
            try {
                if ( decodeTags ) {
                    // Decoding is always on here, and together with the trim and re-encode below
                    // it normalizes each tag, e.g. ' to cart' becomes 'to+cart', because
                    // URLEncoder writes a space as '+'.
                    tag = URLDecoder.decode(tag, EXTERNAL_LOG_ENCODING);
                }
                tags[x] = URLEncoder.encode(tag.trim(), EXTERNAL_LOG_ENCODING);
            } catch ( UnsupportedEncodingException usee ) {
                log.error("Unable to decode or encode Tag! : "+usee.getMessage());
            }
            // A separator is added only once the result is non-empty, so an empty first tag leaves
            // no leading comma: ',a' gives 'a'.
            if ( tagsConcat.length()>0 ) {
                tagsConcat+=EXTERNAL_TAG_SEPARATOR;
            }
            tagsConcat+=tags[x];
        }
        // An empty input splits into one empty tag, so the result is an empty string.
        return tagsConcat;
    }

    /**
     * @see com.prinotor.boost.logparser.LogParser#parseLogFileLine(String, BoostMessage)
     */
    public void parseLogFileLine(String logline, BoostMessage mm) throws InvalidLogEntryException {
        log.info("Parsing log entry: >>" + logline + "<<");

        // Groups are 1 the id, 2 the date, 3 the time with up to six fraction digits, 4 an
        // optional ' +hhmm' offset including its leading space, and 5 the message. The bracketed
        // header may hold letters, digits, spaces and ']', and the message starts right after the
        // first '-' that follows it, e.g. '42 2012-03-05 14:07:09,123 +0100 [main] INFO -url:a
        // d:b' gives 'url:a d:b'. find also accepts text before the id.
        Matcher m = Pattern
                .compile(
                        "([0-9]+) ([0-9]{1,4}-[0-9]{1,2}-[0-9]{1,2}) ([0-9]{1,2}:[0-9]{1,2}:[0-9]{1,2},[0-9]{1,6})( [+-][0-9]{4})? \\[[a-zA-Z0-9 \\]]+-(.+)")
                .matcher(logline);

        if (m.find()) {
            // new log with id number
            try {
                // The id pattern has no length limit, so more than 19 digits overflows a long and
                // is reported as an invalid entry.
                Long id = Long.parseLong(m.group(1));
                mm.setStringProperty("LOG_ENTRY_ID", "" + id);
            } catch (NumberFormatException e) {
                throw new InvalidLogEntryException("Log id has invalid number format.");
            }

            long timestamp = -1;
            String message = null;
            String timezone = null;

            String date = m.group(2);
            String time = m.group(3);
            if (m.groupCount() > 4) {
                // Group 4 is null when the line has no offset, and parseDateTime then builds a
                // pattern without a zone.
                timezone = m.group(4);
                message = m.group(5);
            } else {
                message = m.group(4);
            }

            try {
                Date d = parseDateTime(date, time, timezone);
                // "Convert" to GMT
                Calendar c = Calendar.getInstance();
                // Setting the calendar's zone does not move the instant, so the timestamp equals
                // d.getTime() in epoch milliseconds.
                c.setTimeZone(TimeZone.getTimeZone("UTC"));
                c.setTime(d);
                timestamp = c.getTimeInMillis();
            } catch (ParseException e) {
                throw new InvalidLogEntryException("Log date/time/timezone has invalid number format.");
            }

            // parseLogMessage fills and returns the object it was given, so the caller sees the
            // changes through its own reference; the reassignment itself does not reach the
            // caller.
            mm = parseLogMessage(message, mm, timestamp);
        } else {
            throw new InvalidLogEntryException("Log Entry innot in the correct format. " + logline);
        }
    }

    /**
     * Parse date time
     * @param date Date in format yyyy-MM-dd
     * @param time Time in format hh:mm:ss,s
     * @param timezone Timezone in format z
     * @return Date object
     * @throws ParseException
     */
    public static Date parseDateTime(String date, String time, String timezone) throws ParseException {
        Date ret = null;

        // If the date or the time is blank, null is returned without any parsing.
        if (date != null && time != null && date.trim().length() > 0 && time.trim().length() > 0) {
            String tz = "";
            if (timezone != null) {
                // The zone letter is added only when an offset was captured, e.g. 'yyyy-MM-dd
                // HH:mm:ss,S z' for ' +0100'; without an offset, the time is read in the default
                // timezone.
                tz = " z";
            }
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,S" + tz);
            // S reads the whole fraction as milliseconds, so ',123' becomes 123 ms.
            ret = formatter.parse(date + " " + time + " " + timezone);
        }

        return ret;
    }
}
