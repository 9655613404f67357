/*
 * Runs HTTPAppenderV1 against an in-process HTTP server that records each request and answers the
 * first with 500 and every later one with 200. The posted bodies are parsed back with
 * DefaultLogParser to check that the lines and their order survive, that a failed bulk is posted
 * again, and that an event logged just before close is still sent.
 */
package com.prinotor.boost.log4jappender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.prinotor.boost.logparser.DefaultLogParser;
import com.prinotor.boost.msg.BoostMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HTTPAppenderV1, configured as log4j does, against an HTTP server of the test
 */
public class HTTPAppenderV1Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Logger tracking = Logger.getLogger("tracking");
    private HttpServer server;

    /**
     * Requests received, each as its status, Authorization header and body
     */
    private BlockingQueue<String[]> requests = new LinkedBlockingQueue<String[]>();

    /**
     * Removing the appenders closes any still attached; stop(0) ends the server without waiting.
     */
    @After
    public void tearDown() {
        tracking.removeAllAppenders();
        if (server != null) {
            server.stop(0);
        }
    }

    private String[] nextRequest() throws InterruptedException {
        String[] request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(request);
        return request;
    }

    /**
     * The posted lines must be in the format parseLogFileLine reads: entry number, timestamp with
     * offset, level and fields.
     */
    private void assertLine(String line, String url) throws Exception {
        BoostMessage bm = new BoostMessage();
        new DefaultLogParser().parseLogFileLine(line, bm);
        assertEquals(url, bm.getStringProperty("url"));
        assertEquals("example.org", bm.getDomain());
    }

    @Test
    public void eventsArePostedAndRetriedAfterFailure() throws Exception {
        final AtomicInteger count = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The first request fails
            int status = count.incrementAndGet() == 1 ? 500 : 200;
            // Status, Authorization header and body are stored in that order because the test
            // reads them back by index.
            requests.add(new String[] { "" + status, exchange.getRequestHeaders().getFirst("Authorization"), body });
            // A length of -1 sends the response without a body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();

        HTTPAppenderV1 appender = new HTTPAppenderV1();
        appender.setBaseurl("http://localhost:" + server.getAddress().getPort() + "/events");
        appender.setRealmsconfig(ActiveMQAppendersTest.realms(tmp));
        appender.setIdlewaittime("1000");
        // With a 500 ms retry interval the second request follows the failed one well inside the
        // 10 second wait of nextRequest.
        appender.setFailureretryInterval("500");
        appender.setMaxqueuecapacity("10");
        appender.setMaxbulksize(10);
        appender.activateOptions();
        tracking.setAdditivity(false);
        tracking.addAppender(appender);
        // Both events are logged while the sender waits idle, so that they go in one bulk
        Thread.sleep(300);

        tracking.info("url:%2Fa.html d:example.org c:abc ua:curl");
        tracking.info("url:%2Fb.html d:example.org c:abc ua:curl");

        String[] failed = nextRequest();
        assertEquals("500", failed[0]);
        String[] sent = nextRequest();
        assertEquals("200", sent[0]);
        // The failed request already carried both lines, and the retry resends the same two
        // because sendBulk leaves events queued when their request fails.
        assertEquals(2, failed[2].split("\n").length);
        // Credentials come from realm example's jms_user u and jms_password p, sent as Basic with
        // the Base64 of 'u:p'.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("u:p".getBytes(StandardCharsets.UTF_8)), sent[1]);
        String[] lines = sent[2].split("\n");
        assertEquals(2, lines.length);
        assertLine(lines[0], "/a.html");
        assertLine(lines[1], "/b.html");

        // Logged just before shutdown: sent on close
        tracking.info("url:%2Fc.html d:example.org c:abc ua:curl");
        appender.close();
        // trim drops the newline that ends each posted line.
        assertLine(nextRequest()[2].trim(), "/c.html");
    }

    @Test
    public void closesAfterActivationWithoutBaseUrl() throws Exception {
        HTTPAppenderV1 appender = new HTTPAppenderV1();
        appender.setRealmsconfig(ActiveMQAppendersTest.realms(tmp));
        appender.activateOptions();
        appender.close();
    }
}
