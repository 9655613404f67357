package com.prinotor.boost.logparser;

import com.prinotor.boost.exceptions.InvalidLogEntryException;
import com.prinotor.boost.msg.BoostMessage;

import org.apache.log4j.spi.LoggingEvent;

/**
 * This class parses a log file and turnes entries into BoostMessages
 */
public interface LogParser {

    /**
     * Parse a Log4j entry
     * @param le Event
     * @return BoostMessage
     */
    BoostMessage parseLogEntry(LoggingEvent le) throws InvalidLogEntryException;

    /**
     * Parse a Log4j log from file (all on one line)
     * @param logline Single line in a log file
     * @param mm BoostMessage
     */
    void parseLogFileLine(String logline, BoostMessage mm) throws InvalidLogEntryException;
}
