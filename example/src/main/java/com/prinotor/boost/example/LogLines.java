package com.prinotor.boost.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The application's part: logs each line of standard input to the logger 'tracking',
 * whose appenders are configured by -Dlog4j.configuration
 */
public class LogLines {

    public static void main(String[] args) throws IOException {
        Logger tracking = Logger.getLogger("tracking");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            tracking.info(line);
        }
        // Closes the appenders
        LogManager.shutdown();
    }
}
