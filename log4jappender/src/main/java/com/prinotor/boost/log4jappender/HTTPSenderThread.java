package com.prinotor.boost.log4jappender;

import com.prinotor.boost.logparser.DefaultLogParser;
import com.prinotor.boost.logparser.LogParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends the queued logging events to Boost via HTTP POST, in bulks per domain
 */
public class HTTPSenderThread extends Thread {

    private static Logger log = LogManager.getLogger(HTTPSenderThread.class);

    /**
     * Date format of the log lines as read by DefaultLogParser#parseLogFileLine
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS Z";

    private final AtomicBoolean stopRequested = new AtomicBoolean(false);

    private String baseUrl;
    private Queue<LoggingEvent> queue;
    private int failureRetryInterval;
    private int idleWaitTime;
    private Map<String, RealmConfig> realmConfigs;
    private int connectionTimeout;
    private int socketTimeout;
    private int maxBulkSize;

    private LogParser logParser = new DefaultLogParser();

    /**
     * Running number of the sent log lines
     */
    private long lineNumber = 0;

    /**
     * @param maxCapacity Maximum number of queued events (enforced by the appender)
     * @param connectionTimeout Connect timeout in millis, negative for Java's default
     * @param socketTimeout Read timeout in millis, negative for Java's default
     */
    public HTTPSenderThread(String baseUrl, Queue<LoggingEvent> queue, int maxCapacity, int failureRetryInterval, int idleWaitTime, Map<String, RealmConfig> realmConfigs, int connectionTimeout, int socketTimeout, int maxBulkSize) {
        // Daemon, so a sender still running does not keep the JVM alive.
        this.setDaemon(true);
        this.setName("Boost:HTTPSenderThread[" + baseUrl + "]");
        this.baseUrl = baseUrl;
        this.queue = queue;
        this.failureRetryInterval = failureRetryInterval;
        this.idleWaitTime = idleWaitTime;
        this.realmConfigs = realmConfigs;
        this.connectionTimeout = connectionTimeout;
        this.socketTimeout = socketTimeout;
        this.maxBulkSize = maxBulkSize;
    }

    /**
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        // An empty queue waits idleWaitTime and a failed bulk waits failureRetryInterval. After a
        // successful bulk the loop continues at once.
        while (!stopRequested.get()) {
            if (queue.isEmpty()) {
                sleeper(idleWaitTime);
            } else if (!sendBulk()) {
                sleeper(failureRetryInterval);
            }
        }

        // Last attempt to send what is still queued
        while (!queue.isEmpty()) {
            // After a stop the queue is drained without retry waits, ending at the first failure.
            if (!sendBulk()) {
                break;
            }
        }
    }

    /**
     * Stop sending and wait until the remaining events have been sent (or failed)
     */
    public void stopSending() {
        log.info("HTTP sender (" + baseUrl + "): stop requested");
        stopRequested.set(true);
        // The interrupt cuts short an idle or retry sleep.
        this.interrupt();
        try {
            // join has no limit, so the caller waits for the drain, bounded only by the HTTP
            // timeouts.
            this.join();
        } catch (InterruptedException e) {
            log.error(e, e);
        }
    }

    private void sleeper(int howLong) {
        try {
            Thread.sleep(howLong);
        } catch (InterruptedException e) {
            // Woken up by stopSending()
        }
    }

    /**
     * Send up to maxBulkSize events from the head of the queue, one request per domain.
     * Events which have been sent are removed from the queue.
     * @return true if all requests succeeded
     */
    private boolean sendBulk() {
        Map<String, List<LoggingEvent>> bulks = new LinkedHashMap<String, List<LoggingEvent>>();
        Iterator<LoggingEvent> it = queue.iterator();
        // Events stay in the queue while they are sent and are grouped per domain in first-seen
        // order. For a queue [a1, b1, a2] and a bulk size of 3, domain a gets one POST with a1 and
        // a2, then domain b one POST with b1.
        for (int i = 0; i < maxBulkSize && it.hasNext(); i++) {
            LoggingEvent le = it.next();
            try {
                String domain = logParser.parseLogEntry(le).getDomain();
                if (!bulks.containsKey(domain)) {
                    bulks.put(domain, new ArrayList<LoggingEvent>());
                }
                bulks.get(domain).add(le);
            } catch (Exception e) {
                log.error(e, e);
                // An event whose domain cannot be parsed is dropped.
                queue.remove(le);
            }
        }

        for (Map.Entry<String, List<LoggingEvent>> bulk : bulks.entrySet()) {
            try {
                post(realmConfigs.get(bulk.getKey()), bulk.getValue());
                // Only events confirmed sent are removed. Bulks sent earlier in the same call stay
                // removed even if a later one fails.
                queue.removeAll(bulk.getValue());
            } catch (IOException e) {
                log.error("Could not send " + bulk.getValue().size() + " logging event(s) of domain '" + bulk.getKey() + "' to Boost via HTTP '" + baseUrl + "', hence they stay queued: " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * POST the events as log lines
     * @throws IOException if the request fails or is not answered with 2xx
     */
    private void post(RealmConfig realm, List<LoggingEvent> events) throws IOException {
        // A new formatter is made for each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        StringBuilder body = new StringBuilder();
        for (LoggingEvent le : events) {
            // Each line reads "<number> <date> [<level>]-<message>".
            body.append(++lineNumber).append(" ").append(formatter.format(new Date(le.getTimeStamp())))
                .append(" [").append(le.getLevel()).append("]-").append(le.getMessage()).append("\n");
        }

        HttpURLConnection con = (HttpURLConnection) new URL(baseUrl).openConnection();
        try {
            // Negative values are skipped because HttpURLConnection rejects them, while 0 means no
            // timeout.
            if (connectionTimeout >= 0) {
                con.setConnectTimeout(connectionTimeout);
            }
            if (socketTimeout >= 0) {
                con.setReadTimeout(socketTimeout);
            }
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            String credentials = realm.getUsername() + ":" + realm.getPassword();
            // HTTP Basic authentication over "user:password", encoded as UTF-8 and then Base64.
            con.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String(credentials.getBytes(StandardCharsets.UTF_8)));
            con.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            OutputStream out = con.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();

            // Reading the status completes the request. Any non-2xx status becomes an IOException,
            // so the bulk stays queued.
            int status = con.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP status " + status);
            }
            log.debug(events.size() + " logging event(s) sent to Boost: " + baseUrl);
        } finally {
            con.disconnect();
        }
    }
}
