/*
 * Checks LogFile and Log4jLogFile by writing small log files into a temporary folder and
 * collecting the entry number that starts each line they yield. A file that does not exist must
 * fail when the reader is constructed.
 */
package com.prinotor.boost.logparser;

import static org.junit.Assert.assertEquals;

import com.prinotor.boost.exceptions.InvalidLogFileException;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading log files
 */
public class LogFilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, int... ids) throws Exception {
        File f = new File(tmp.getRoot(), name);
        List<String> lines = new ArrayList<String>();
        for (int id : ids) {
            // The id becomes both the entry number and the last digit of the seconds, so ids must
            // be single digits; id 3 gives the time 10:00:03,000 +0000 and the url /3.html.
            lines.add(id + " 2026-12-10 10:00:0" + id + ",000 +0000 [INFO]-url:%2F" + id + ".html d:example.org c:abc ua:curl");
        }
        Files.write(f.toPath(), lines);
        return f;
    }

    private List<String> ids(Iterable<String> logFile) {
        List<String> ids = new ArrayList<String>();
        for (String line : logFile) {
            // The first space-separated token of each line is its entry number.
            ids.add(line.split(" ")[0]);
        }
        return ids;
    }

    @Test
    public void rotatedFilesAreReadUpToCutOff() throws Exception {
        File log = write("tracker.log", 4, 5);
        write("tracker.log.1", 3);
        write("tracker.log.2", 1, 2);
        Log4jLogFile logFile = new Log4jLogFile(log.getPath(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-10 10:00:01"));
        // Lines are expected from the current file first, then .1, then .2, with entry 1 from the
        // oldest rotation left out by the cut-off.
        assertEquals(Arrays.asList("4", "5", "3", "2"), ids(logFile));
    }

    @Test
    public void singleFile() throws Exception {
        assertEquals(Arrays.asList("1", "2", "3"), ids(new LogFile(write("tracker.log", 1, 2, 3).getPath())));
    }

    @Test(expected = InvalidLogFileException.class)
    public void missingFile() throws Exception {
        new LogFile(new File(tmp.getRoot(), "missing.log").getPath());
    }
}
