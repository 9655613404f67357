/*
 * Runs ActiveMQAppender and ActiveMQAppenderV2 against an embedded in-memory broker, attaching
 * them to the 'tracking' logger and reading the resulting map messages from the rawEvents queue
 * with a separate consumer. The tests cover realm filtering, HMAC signing, reconnection after a
 * broker restart, delivery of events queued on disk while no broker listens, and reading back a
 * queue entry that cannot be deserialised. tearDown closes the appenders before the consumer
 * connection and the broker.
 */
package com.prinotor.boost.log4jappender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both ActiveMQ appenders, configured as log4j does, against an embedded broker
 */
public class ActiveMQAppendersTest {

    /**
     * Base64 text of the HMAC key; realms() writes it as the authkey of realm example, and the
     * signing test decodes it to recompute the MAC.
     */
    static final String KEY = "c2VjcmV0LWtleQ==";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Logger tracking = Logger.getLogger("tracking");
    private BrokerService broker;
    private Connection consumerConnection;

    /**
     * Removing the appenders closes them while the broker is still up; the consumer connection
     * goes next and the broker last.
     */
    @After
    public void tearDown() throws Exception {
        tracking.removeAllAppenders();
        if (consumerConnection != null) {
            consumerConnection.close();
        }
        if (broker != null) {
            broker.stop();
        }
    }

    /**
     * Start an embedded broker
     * @return its URL
     */
    private String startBroker(String uri) throws Exception {
        broker = new BrokerService();
        // Without persistence or JMX each test gets a fresh in-memory broker with no stored
        // messages.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        TransportConnector connector = broker.addConnector(uri);
        broker.start();
        broker.waitUntilStarted();
        // With port 0 the connector binds a free port; the publishable string holds that real
        // port, which reconnectsWhenTheBrokerIsBack reuses to restart on the same address.
        return connector.getPublishableConnectString();
    }

    /**
     * @param otherDomains further realms, each named by its domain
     */
    static String realms(TemporaryFolder tmp, String... otherDomains) throws Exception {
        // TemporaryFolder refuses a name that already exists, so realms() can be called once per
        // test. Only realm example has a tracking domain and a key; the other realms carry just
        // JMS credentials and an id.
        File realms = tmp.newFile("realms.xml");
        String xml = "<realms>\n"
                + "  <realm id=\"example\" user-tracking-domain-id=\"example.org\" authkey=\"" + KEY + "\" jms_user=\"u\" jms_password=\"p\"/>\n";
        for (String domain : otherDomains) {
            xml += "  <realm id=\"" + domain + "\" jms_user=\"u\" jms_password=\"p\"/>\n";
        }
        Files.write(realms.toPath(), (xml + "</realms>\n").getBytes(StandardCharsets.UTF_8));
        return realms.getPath();
    }

    private void attach(Appender appender) {
        // Additivity off keeps tracking events away from the root logger's appenders.
        tracking.setAdditivity(false);
        tracking.addAppender(appender);
    }

    private void attachActiveMQAppender(String url, String queuedir) throws Exception {
        ActiveMQAppender appender = new ActiveMQAppender();
        appender.setUrl(url);
        appender.setRealmsconfig(realms(tmp));
        appender.setQueuedir(queuedir);
        appender.setQueueinterval("1000");
        appender.activateOptions();
        attach(appender);
    }

    private void attachActiveMQAppenderV2(String url, String realms) {
        ActiveMQAppenderV2 appender = new ActiveMQAppenderV2();
        appender.setUrl(url);
        appender.setRealmsconfig(realms);
        appender.activateOptions();
        attach(appender);
    }

    private int producerCount() throws Exception {
        // Counts producers on the broker's rawEvents destination, which is how the tests see
        // whether an appender holds an open producer.
        return (int) broker.getDestination(new ActiveMQQueue("rawEvents")).getDestinationStatistics().getProducers().getCount();
    }

    /**
     * Wait until the appender's broker connection is up, i.e. its producer is registered
     */
    private void waitForProducer() throws Exception {
        // Polls up to 100 times at 100 ms, so for at most about ten seconds, then waits another
        // 200 ms before returning.
        for (int i = 0; i < 100 && producerCount() == 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
    }

    private MessageConsumer consumer(String url) throws Exception {
        // Kept in the field so that tearDown closes it.
        consumerConnection = new ActiveMQConnectionFactory(url).createConnection();
        consumerConnection.start();
        Session session = consumerConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        return session.createConsumer(session.createQueue("rawEvents"));
    }

    /**
     * Receive the next event and check its URL
     */
    private MapMessage receive(String url, String path) throws Exception {
        // Waits at most five seconds; a null result fails the assertion.
        MapMessage mm = (MapMessage) consumer(url).receive(5000);
        assertNotNull(mm);
        assertEquals(path, mm.getString("url"));
        return mm;
    }

    @Test
    public void v2SendsEventsOfConfiguredRealms() throws Exception {
        String url = startBroker("tcp://localhost:0");
        // Only example.org has a realm here, so the event for other.org is expected to be dropped
        // and /c.html to arrive second.
        attachActiveMQAppenderV2(url, realms(tmp));

        tracking.info("url:%2Fa.html d:example.org c:abc ua:curl%2F8.0");
        tracking.info("url:%2Fb.html d:other.org c:abc ua:curl");
        tracking.info("url:%2Fc.html d:example.org c:def ua:curl");

        MessageConsumer consumer = consumer(url);
        MapMessage first = (MapMessage) consumer.receive(10000);
        assertEquals("/a.html", first.getString("url"));
        assertEquals("example.org", first.getString("domain"));
        assertEquals("abc", first.getString("cookie"));
        assertEquals("curl/8.0", first.getString("userAgent"));
        MapMessage second = (MapMessage) consumer.receive(10000);
        assertEquals("/c.html", second.getString("url"));
        assertNull(consumer.receive(1000));
        // The producer of each event is closed after sending
        assertEquals(0, producerCount());
    }

    @Test
    public void v2KeepsSendingAfterReopeningItsConnections() throws Exception {
        String url = startBroker("tcp://localhost:0");
        // The client ID of realm other.org is taken, so its connection fails and each of its events reopens all
        Connection taken = new ActiveMQConnectionFactory(url).createConnection();
        // This ID must equal the one the appender sets for realm other.org, built from the realm
        // id and the canonical local host name, for that realm's connection to fail.
        taken.setClientID("Yanel-realm:other.org@" + InetAddress.getLocalHost().getCanonicalHostName());
        taken.start();
        attachActiveMQAppenderV2(url, realms(tmp, "other.org"));

        tracking.info("url:%2Fa.html d:other.org c:abc ua:curl");
        tracking.info("url:%2Fb.html d:example.org c:abc ua:curl");
        receive(url, "/b.html");
    }

    @Test
    public void appendersWithoutBrokerUrlIgnoreEventsAndClose() throws Exception {
        // With a null URL both appenders must accept a tracking line and a non-tracking line and
        // then close without throwing.
        attachActiveMQAppender(null, tmp.newFolder("queue").getPath());
        // Without a URL the realms are not read
        attachActiveMQAppenderV2(null, null);

        tracking.info("url:%2Fa.html d:example.org c:abc ua:curl");
        tracking.info("no tracking entry");
        tracking.removeAllAppenders();
    }

    @Test
    public void signedEventIsSentOnceConnected() throws Exception {
        String url = startBroker("tcp://localhost:0");
        attachActiveMQAppender(url, tmp.newFolder("queue").getPath());

        // Logging only after the producer is registered makes the event go out over an open
        // connection.
        waitForProducer();
        tracking.info("url:%2Fa.html d:example.org c:abc ua:curl");

        MapMessage mm = receive(url, "/a.html");
        // Copying every map field into a TreeMap sorts them by name, the order in which
        // BoostMessage.hmac signs properties.
        TreeMap<String, String> fields = new TreeMap<String, String>();
        for (Object name : Collections.list(mm.getMapNames())) {
            fields.put((String) name, mm.getString((String) name));
        }
        // The hmac field is removed first because it is not part of the signed content.
        String hmac = fields.remove("hmac");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(KEY), "HmacSHA1"));
        for (String name : fields.keySet()) {
            mac.update((name + "=" + fields.get(name) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // The hmac field is expected to be the Base64 form of HMAC-SHA1 over 'name=value' plus a
        // newline for each remaining field.
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal()), hmac);
    }

    @Test
    public void reconnectsWhenTheBrokerIsBack() throws Exception {
        String url = startBroker("tcp://localhost:0");
        attachActiveMQAppender(url, tmp.newFolder("queue").getPath());
        waitForProducer();
        // The broker is stopped and a new one started on the same URL; the second wait checks that
        // the appender's producer has come back before logging.
        broker.stop();
        broker.waitUntilStopped();
        startBroker(url);
        waitForProducer();

        tracking.info("url:%2Fa.html d:example.org c:abc ua:curl");
        receive(url, "/a.html");
    }

    @Test
    public void eventsQueuedWhileBrokerIsAwayAreSentLater() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port that is free but has no listener, so
        // the appender starts without a broker and must keep the events in queuedir.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String queuedir = tmp.newFolder("queue").getPath();
        attachActiveMQAppender("tcp://localhost:" + port, queuedir);

        tracking.info("url:%2Fa.html d:example.org c:abc ua:curl");
        tracking.info("no tracking entry");
        tracking.info("url:%2Fb.html d:example.org c:abc ua:curl");
        String url = startBroker("tcp://localhost:" + port);

        // The queue handler starts 30 seconds after the appender
        MessageConsumer consumer = consumer(url);
        // The 45 second wait covers the handler's start delay plus the sending.
        assertEquals("/a.html", ((MapMessage) consumer.receive(45000)).getString("url"));
        assertEquals("/b.html", ((MapMessage) consumer.receive(10000)).getString("url"));
        // Nothing else, and the handler ends its round meanwhile
        assertNull(consumer.receive(2000));

        // The appender is closed before the directory is reopened as a PersistentQueue; an empty
        // iterator means the sent entries were removed from disk and the non-tracking line was not
        // left behind.
        tracking.removeAllAppenders();
        PersistentQueue<LoggingEvent> queue = new PersistentQueue<LoggingEvent>(queuedir);
        assertFalse(queue.retrieve().hasNext());
        queue.close();
    }

    /**
     * A queued entry that can not be read back
     */
    static class Unreadable implements Serializable {
        /**
         * Deserialising this class always throws, so its stored bytes can be written but never
         * read back.
         */
        private void readObject(ObjectInputStream in) throws IOException {
            throw new InvalidObjectException("unreadable");
        }
    }

    @Test
    public void queueIteratorClosesAfterAnUnreadableEntry() throws Exception {
        PersistentQueue<Object> queue = new PersistentQueue<Object>(tmp.newFolder("queue").getPath());
        queue.append(new Unreadable());
        PersistentQueueIterator<Object> entries = queue.retrieve();
        // The iterator is expected to yield null for the entry it cannot read rather than throw.
        assertNull(entries.next());
        entries.close();
        queue.close();
    }
}
