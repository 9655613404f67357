/*
 * Buffers log4j events meant for Boost in an in-memory queue, and a background sender thread
 * receives the same queue. The log4j configuration calls the setters first. Then activateOptions
 * checks the base URL and the realms file, loads the realm map keyed by domain, and starts the
 * sender with the parsed limits. Each appended event is parsed for its domain, and only domains
 * found in the realm map are queued. When the queue is full, the oldest event is dropped to make
 * room. close stops the sender.
 */
package com.prinotor.boost.log4jappender;

import com.prinotor.boost.logparser.DefaultLogParser;
import com.prinotor.boost.logparser.LogParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Log4j appender for pushing/sending log entries to Boost via HTTP
 */
public class HTTPAppenderV1 extends AppenderSkeleton {

    /**
     * The appender's own diagnostics go to a Log4j 2 API logger, not through this log4j 1
     * appender.
     */
    private static Logger log = LogManager.getLogger(HTTPAppenderV1.class);

    private String brokerBaseUrl;
    /**
     * Numeric settings are kept as raw strings and parsed by the getters below on each use. A
     * missing or unparsable value falls back to a default.
     */
    private String capacity;
    private String idleWaitTime;
    private String failureRetryInterval;
    private String realmsConfigPath;

    /**
     * Maps a domain to its realm settings. The domain is the realm's user-tracking-domain-id, or
     * its id when that attribute is absent. The map stays null if activation returns before
     * loading it.
     */
    private Map<String, RealmConfig> realmConfigs;

    private int connectionTimeout = -1;
    private int socketTimeout = -1;
    private int maxBulkSize = 3;

    /**
     * Shared with the sender thread. append adds at the tail and, when the queue is full, removes
     * the oldest event at the head.
     */
    private Queue<LoggingEvent> queue;
    private HTTPSenderThread httpSender;

    private LogParser logParser;

     /**
     * @see org.apache.log4j.AppenderSkeleton#activateOptions()
     */
    public void activateOptions() {
        log.warn("DEBUG: Activate options at startup of this log4j appender...");
        super.activateOptions();

        // Each early return leaves the parser, realm map and queue null and starts no sender.
        if (brokerBaseUrl == null || brokerBaseUrl.length() == 0) {
            log.fatal("It will not be possible to connect to Boost, because no base URL set!");
            return;
        }

        log.warn("DEBUG: Boost base URL: " + brokerBaseUrl);

        if (realmsConfigPath == null || realmsConfigPath.length() == 0) {
            log.fatal("It will not be possible to send messages to Boost, because no realms configuration set!");
            return;
        } else {
            // The path must name an existing regular file, so a directory or a missing path stops
            // activation.
            File realmsConfigFile = new File(realmsConfigPath);
            if (!realmsConfigFile.isFile()) {
                log.fatal("No such realms configuration '" + realmsConfigPath + "'!");
                return;
            }
            log.warn("DEBUG: Realms configuration: " + realmsConfigPath);
            realmConfigs = getRealmConfigs(realmsConfigPath);
        }

        logParser = new DefaultLogParser();

        queue = new ConcurrentLinkedQueue<LoggingEvent>();
        // Capacity, retry interval and idle wait are parsed once here for the sender. append
        // parses capacity again on every call from the same string, so both sides see the same
        // value.
        httpSender = new HTTPSenderThread(brokerBaseUrl, queue, this.getMaxCapacity(), this.getFailureRetryInterval(), this.getIdleWaitTime(), realmConfigs, connectionTimeout, socketTimeout, maxBulkSize);
        httpSender.start();
    }

    private int getMaxCapacity() {
        // Used when capacity is unset or not an integer. For example "ten" throws
        // NumberFormatException, which is logged, and 3 is returned.
        final int DEFAULT_CAPACITY = 3;
        if (capacity == null) {
            log.warn("No maximum capacity has been configured, hence use '" + DEFAULT_CAPACITY + "' as default.");
            return DEFAULT_CAPACITY;
        }

        try {
            return new Integer(capacity).intValue();
        } catch (Exception e) {
            log.error(e, e);
            return DEFAULT_CAPACITY;
        }
    }

    private int getIdleWaitTime() {
        final int DEFAULT_IDLE_WAIT_TIME = 10000; // NOTE: 10 seconds
        if (idleWaitTime == null) {
            log.warn("No idle wait time has been configured, hence use '" + DEFAULT_IDLE_WAIT_TIME + "' as default.");
            return DEFAULT_IDLE_WAIT_TIME;
        }
        try {
            return new Integer(idleWaitTime).intValue();
        } catch (Exception e) {
            log.error(e, e);
            return DEFAULT_IDLE_WAIT_TIME;
        }
    }

    private int getFailureRetryInterval() {
        final int DEFAULT_FAILURE_RETRY_INTERVAL = 60000; // NOTE: 60 seconds
        if (failureRetryInterval == null) {
            log.warn("No failure retry interval has been configured, hence use '" + DEFAULT_FAILURE_RETRY_INTERVAL + "' as default.");
            return DEFAULT_FAILURE_RETRY_INTERVAL;
        }
        try {
            return new Integer(failureRetryInterval).intValue();
        } catch (Exception e) {
            log.error(e, e);
            return DEFAULT_FAILURE_RETRY_INTERVAL;
        }
    }

    /**
     * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
     */
    protected void append(final LoggingEvent le) {
        String domain = null;
        try {
            // Any parse failure drops the event without queueing it. This includes the exception
            // raised on a null parser after an aborted activation.
            domain = logParser.parseLogEntry(le).getDomain();
        } catch (Exception e) {
            log.error(e, e);
            return;
        }

        if (domain == null) {
            log.error("Logging event '" + le.getMessage().toString() + "' has no domain, hence it won't be sent to Boost and also won't be queued.");
            return;
        }

        // Only realms that had both JMS credentials made it into the map, so events of any other
        // domain are discarded here.
        if (!realmConfigs.containsKey(domain)) {
            log.warn("Logging event '" + le.getMessage().toString() + "' of domain '" + domain + "' is not configured for Boost inside realms configuration, hence it won't be sent to Boost and also won't be queued.");
            return;
        }

        try {
            // With capacity 3 and three events queued, 3 - 3 = 0, so the FIFO head, the oldest
            // event, is removed before the new one is added. AppenderSkeleton's synchronized
            // doAppend serializes append calls against each other.
            if (getMaxCapacity() - queue.size() > 0) {
                queue.add(le);
            } else {
                // Remove oldest queued item on stack
                int currentQueueSize = queue.size();
                LoggingEvent nextLE = queue.remove();
                log.warn("Event queue seems to be full (" + currentQueueSize + " events queued), hence event '" + nextLE.getMessage().toString() + "' on top of stack will be dropped and new event '" + le.getMessage().toString() + "' will be queued!");
                queue.add(le);
            }
        } catch (Exception e) {
            log.error("Could not send logging event '" + le.getMessage().toString() + "' to Boost via HTTP '" + brokerBaseUrl + "'!");
            log.error(e, e);
        }
    }

    /**
     * @see org.apache.log4j.Appender#requiresLayout()
     */
    public boolean requiresLayout() {
        log.warn("DEBUG: We do not require a layout.");
        // Events go through the log parser rather than being formatted, so no layout is needed.
        return false;
    }

    /**
     * @see org.apache.log4j.AppenderSkeleton#close()
     */
    public void close() {
        // No sender was started if the activation stopped early
        if (httpSender != null) {
            httpSender.stopSending();
        }
    }

    /**
     * log4j maps each option name onto these setters through bean introspection, so a param named
     * baseurl calls setBaseurl.
     */
    public void setBaseurl(String url) {
        brokerBaseUrl = url;
    }

    public void setConnectiontimeout(int timeout) {
        connectionTimeout = timeout;
    }

    public void setSockettimeout(int timeout) {
        socketTimeout = timeout;
    }

    public void setMaxbulksize(int size) {
        maxBulkSize = size;
    }

    public void setMaxqueuecapacity(String capacity) {
        this.capacity = capacity;
    }

    public void setIdlewaittime(String idleWaitTime) {
        this.idleWaitTime = idleWaitTime;
    }

    public void setFailureretryInterval(String failureRetryInterval) {
        this.failureRetryInterval = failureRetryInterval;
    }

    public void setRealmsconfig(String realmsconfig) {
        realmsConfigPath = realmsconfig;
    }

    /**
     * Get realm configurations
     */
    private Map<String, RealmConfig> getRealmConfigs(String realmsConfigPath) {
        // Reads the realm children of the XML root element. Each realm is kept only if both
        // jms_user and jms_password are present.
        Map<String, RealmConfig> realms = new HashMap<String, RealmConfig>();
        try {
            log.warn("DEBUG: Reading/loading realms configuration file: " + realmsConfigPath);
            DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
            Configuration config = builder.buildFromFile(realmsConfigPath);
            for (Configuration realm : config.getChildren("realm")) {
                String realmID = realm.getAttribute("id");
                // A realm with id "shop" and no user-tracking-domain-id is stored under the key
                // "shop".
                String boostDomain = realm.getAttribute("user-tracking-domain-id", realmID);
                String jmsUser = realm.getAttribute("jms_user", null);
                String jmsPasswd = realm.getAttribute("jms_password", null);
                if (jmsUser != null && jmsPasswd != null) {
                    realms.put(boostDomain, new RealmConfig(realmID, jmsUser, jmsPasswd));
                }
            }
        } catch (Exception e) {
            // A read or parse error is logged, and the realms collected before it, possibly none,
            // are returned. Activation then still starts the sender.
            log.error(e, e);
        }
        return realms;
    }
}
