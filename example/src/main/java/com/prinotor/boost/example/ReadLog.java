package com.prinotor.boost.example;

import com.prinotor.boost.exceptions.InvalidLogEntryException;
import com.prinotor.boost.logparser.DefaultLogParser;
import com.prinotor.boost.logparser.Log4jLogFile;
import com.prinotor.boost.logparser.LogFile;
import com.prinotor.boost.logparser.LogParser;
import com.prinotor.boost.msg.BoostMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads a log file and prints its parsed entries.
 * Usage: ReadLog &lt;file&gt; [&lt;cut-off yyyy-MM-dd HH:mm:ss&gt;]
 * With a cut-off, the file and its rotations (.1, .2, ...) are read up to the cut-off.
 */
public class ReadLog {

    public static void main(String[] args) throws Exception {
        Iterable<String> lines;
        if (args.length > 1) {
            lines = new Log4jLogFile(args[0], new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(args[1]));
        } else {
            lines = new LogFile(args[0]);
        }

        LogParser parser = new DefaultLogParser();
        for (String line : lines) {
            BoostMessage bm = new BoostMessage();
            try {
                parser.parseLogFileLine(line, bm);
                Date occurrence = new Date(Long.parseLong(bm.getStringProperty("occurrence")));
                System.out.println(bm.getStringProperty("LOG_ENTRY_ID") + " " + occurrence + " " + bm.getDomain() + " " + bm.getStringProperty("url"));
            } catch (InvalidLogEntryException e) {
                System.out.println(e.getMessage());
            }
        }
    }
}
