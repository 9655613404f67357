/*
 * Sends log4j events to an ActiveMQ broker, keeping one JMS connection per tracking domain.
 * activateOptions checks the broker URL, reads per-domain broker settings from the realms file,
 * and opens and starts a connection for each domain. append parses each event into a BoostMessage
 * and finds its domain. It then opens a fresh session on that domain's connection, sends the
 * message as a MapMessage to the "rawEvents" queue and closes the session. A missing connection,
 * or a failed session creation, closes and reopens the connections of all domains before one more
 * try; other failures are logged and the event is dropped, with nothing buffered for later.
 */
package com.prinotor.boost.log4jappender;

import com.prinotor.boost.logparser.DefaultLogParser;
import com.prinotor.boost.logparser.LogParser;
import com.prinotor.boost.msg.BoostMessage;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ConnectionFailedException;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * log4j appender for ActiveMQ
 */
public class ActiveMQAppenderV2 extends AppenderSkeleton {

    private static Logger log = Logger.getLogger(ActiveMQAppenderV2.class);

    /**
     * Created in activateOptions, so append relies on activation having run first.
     */
    private LogParser logParser;

    private String brokerUrl;
    private String truststorePath;
    private String keystorePassword;
    private String realmsConfigPath;

    /**
     * Filled from the realms file on the first initJMSConnections call and kept across reconnects;
     * jmsConnections holds only the domains whose connection opened and started.
     */
    private Map<String, BrokerConfiguration> brokerConfigs;
    private Map<String, Connection> jmsConnections;

    /**
     * Name of the queue every message goes to, whatever its domain.
     */
    private static final String CHANNEL_ID = "rawEvents";

    /**
     * @see org.apache.log4j.spi.OptionHandler#activateOptions()
     */
    @Override
    public void activateOptions() {
        log.warn("DEBUG: Activate options at startup of this log4j appender...");
        super.activateOptions();

        this.logParser = new DefaultLogParser();

        // Without a broker URL no configuration is read and no connection is opened, so
        // brokerConfigs and jmsConnections stay null.
        if (!validateConfigurationParameters()) {
            return;
        }
        // Passing false makes initJMSConnections read the realms file before connecting.
        initJMSConnections(false);
    }

    /**
     * @see org.apache.log4j.Appender#append(org.apache.log4j.spi.LoggingEvent)
     */
    protected void append(LoggingEvent le) {
        // Any failure ends here, including an event without a domain: it is logged and the event
        // is lost.
        try {
            sendToActiveMQ(le);
        } catch(Exception e) {
            log.error("Could not send logging event '" + le.getMessage().toString() + "' as message " + "to ActiveMQ!");
            log.error(e, e);
        }
    }

    /**
     * We do not require a layout
     */
    public boolean requiresLayout(){
        log.warn("DEBUG: We do not require a layout.");
        return false;
    }

    /**
     * Close all already opened ActiveMQ connections
     *
     * @see org.apache.log4j.Appender#close()
     */
    public void close(){
        log.warn("DEBUG: Close ActiveMQ connections...");
        // None were opened if the activation stopped early
        if (jmsConnections == null) {
            return;
        }
        for(Map.Entry<String, Connection> entry: jmsConnections.entrySet()) {
            String domain = entry.getKey();
            Connection jmsConnection = entry.getValue();
            log.warn("DEBUG: Trying to close JMS connection for domain '" + domain + "'.");
            try {
                jmsConnection.close();
            } catch (Exception e) {
                log.error(e, e);
            }
        }
    }

    /**
     * Transform log4j event to ActiveMQ message and send it
     *
     * @param le logging event
     */
    private void sendToActiveMQ(LoggingEvent le) throws Exception {
        BoostMessage boostMsg = logParser.parseLogEntry(le);

        String domain = boostMsg.getDomain();
        // An event without a domain throws, so append reports it as an error.
        if (domain == null) {
            throw new Exception("Logging event '" + le.getMessage().toString() + "' has no domain set!");
        }
        // A domain absent from the realms file is dropped at debug level only. This differs from a
        // configured domain without a connection, which makes getSession try to reconnect.
        if (brokerConfigs.containsKey(domain) == false) {
            log.debug("No broker configuration for domain '" + domain + "' exists. Please check 'realms.xml' to verify whether this is correct.");
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Try to send logging event '" + le.getMessage().toString() + "' as message to ActiveMQ...");
        }
        // A new session is opened for each event and closed once its message is sent, so no
        // session is shared between calls.
        Session jmsSession = getSession(domain);
        if (jmsSession != null) {
            MapMessage mapMsg = jmsSession.createMapMessage();
            boostMsg.writeMapMessage(mapMsg);
            // The producer is created for this one message, on the "rawEvents" queue of this
            // session.
            MessageProducer jmsProducer = jmsSession.createProducer(jmsSession.createQueue(CHANNEL_ID));
            jmsProducer.send(mapMsg);
            jmsSession.close();
        } else {
            // A null session means no connection could be had even after reconnecting, so the
            // event is only logged.
            log.warn("No JMS session for domain '" + domain + "' available, hence ignore sending logging event '"
                    + le.getMessage().toString() + "'!");
        }
    }

    /**
     * Validate log4j properties
     * @return false if no broker URL is set
     */
    private boolean validateConfigurationParameters() {
        // Only the URL is required; the other settings are merely logged and any of them may still
        // be null here.
        if (brokerUrl == null || brokerUrl.length() == 0) {
            log.fatal("It will not be possible to connect to ActiveMQ broker, because no broker URL set!");
            return false;
        } else {
            log.warn("DEBUG: Broker URL: " + brokerUrl);

            log.warn("DEBUG: Truststore path: " + truststorePath);
            // The password itself is never written to the log
            log.warn("DEBUG: Keystore password: " + (keystorePassword != null ? "********" : null));

            log.warn("DEBUG: Realms configuration path: " + realmsConfigPath);
        }
        return true;
    }

    public void setUrl(String url) {
        this.brokerUrl = url;
    }

    public void setTruststore(String truststore) {
        this.truststorePath = truststore;
    }

    public void setKeystorepassword(String keystorepassword) {
        this.keystorePassword = keystorepassword;
    }

    /**
     * @param realmsconfig Realms configuration file path
     */
    public void setRealmsconfig(String realmsconfig) {
        this.realmsConfigPath = realmsconfig;
    }

    /**
     * Get JMS session for given domain
     *
     * @param domain Domain name
     */
    private Session getSession(String domain) {
        // This call may itself close and reopen all connections when the domain has none.
        Connection jmsConnection = getConnection(domain);

        try {
            if (jmsConnection != null) {
                // A non-transacted, auto-acknowledge session, so each send takes effect at once
                // without a commit.
                return jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            } else {
                log.warn("No JMS connection exists for domain '" + domain + "' (Maybe ActiveMQ is/was not running)!");
                return null;
            }
        } catch (ConnectionFailedException e) {
            log.error("Connection to ActiveMQ for domain '" + domain + "' failed. Maybe ActiveMQ is/was not running! " +
                    "Try to re-establish connection...");
            try {
                initJMSConnections(true);

                jmsConnection = getConnection(domain);

                if (jmsConnection != null) {
                    return jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                } else {
                    log.warn("Still no connection to ActiveMQ available...");
                    return null;
                }
            } catch (Exception exc) {
                log.error(exc, exc);
                return null;
            }
        } catch (Exception e) {
            // Any other failure is logged and yields null, which sendToActiveMQ treats as no
            // session available.
            log.error(e, e);
            return null;
        }
    }

    /**
     * Get the JMS connection for the given domain, re-establishing connections if none exists
     */
    private Connection getConnection(String domain) {
        // A configured domain is absent here when its connection failed to open, either at
        // activation or at the last reconnect.
        if (jmsConnections.containsKey(domain)) {
            return jmsConnections.get(domain);
        } else {
            log.error("No connection for domain '" + domain + "'! Maybe ActiveMQ was not running at startup of Yanel. "
                    + "Try to re-establish connection...");
            // This reopens the connections of every domain, not only the missing one. While the
            // broker stays down, each later event for that domain repeats the full reconnect.
            initJMSConnections(true);
            if (jmsConnections.containsKey(domain)) {
                return jmsConnections.get(domain);
            }
            log.warn("Still no connection to ActiveMQ available.");
            return null;
        }
    }

    /**
     * Open JMS connections
     */
    private void initJMSConnections(boolean reInit) {
        if (log.isDebugEnabled()) {
            log.debug("Trying to open connections: " + brokerUrl + " (Channel/Queue: " + CHANNEL_ID + ") for various domains...");
        }

        // On a reconnect the known configurations are kept and every open connection is closed. On
        // the first call, or when no map exists yet, the realms file is read instead.
        if (reInit && jmsConnections != null) {
            log.warn("Trying to re-establish connections, either because ActiveMQ was not running at startup of Yanel, "
                    + "or because ActiveMQ was stopped during runtime.");
            close();
            jmsConnections.clear();
        } else {
            ConfigurationHandler config = getConfigurationHandler();
            brokerConfigs = config.getBrokerConfigs(realmsConfigPath, brokerUrl);
        }

        // One factory serves all domains, because they share the broker URL and differ only in
        // their credentials.
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(brokerUrl);

        // A fresh map replaces the old one, so a domain whose connection fails this round stays
        // absent.
        jmsConnections = new HashMap<String, Connection>();
        for(Map.Entry<String, BrokerConfiguration> entry: brokerConfigs.entrySet()) {
            String domain = entry.getKey();
            BrokerConfiguration brokerConfig = entry.getValue();
            log.debug("Trying to open broker connection for domain: " + domain);

            String username = brokerConfig.getUsername();
            String password = brokerConfig.getPassword();

            Connection jmsConnection = null;
            try {
                jmsConnection = connectionFactory.createConnection(username, password);
                // JMS requires the client ID to be set before any other use of the connection. It
                // combines the domain and this host's name; for example, domain "sales" on "host1"
                // gives an ID ending in "sales@host1".
                jmsConnection.setClientID("Yanel-realm:" + domain + "@" + getHostname());

                jmsConnection.setExceptionListener(new MyExceptionListener());
                jmsConnection.start();

                // Stored only after start succeeded, so the map holds started connections only.
                jmsConnections.put(domain, jmsConnection);
            } catch (JMSException e) {
                if (reInit) {
                    // During a reconnect only the message is logged, which keeps repeated retries
                    // short in the log.
                    log.error(e.getMessage() + " (Domain: '" + domain + "')");
                } else {
                    log.error(e, e);
                }
                // Close what the failed attempt has opened
                if (jmsConnection != null) {
                    try {
                        jmsConnection.close();
                    } catch (JMSException e2) {
                        log.debug(e2, e2);
                    }
                }
            } catch (Exception e) {
                // Other exceptions are logged, and the domain stays without a connection.
                log.error(e, e);
            }
        }
    }

    /**
     * Returns the canonical host name, or "UNKNOWN" when the local host cannot be resolved.
     */
    private String getHostname() {
        String hostname = "UNKNOWN";
        try {
            hostname = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception e) {
            log.error(e, e);
        }
        return hostname;
    }

    /**
     * Configure this appender
     */
    private ConfigurationHandler getConfigurationHandler() {
        ConfigurationHandler config = new ConfigurationHandler();

        /* If we have SSL, trustStore must be set */
        if (brokerUrl.indexOf("ssl://") < 0) {
            log.warn("Broker URL '" + brokerUrl + "' does not contain any SSL connections, " +
                    "hence we do not have to read the properties 'truststore' and " +
                    "'keystorepassword'. For privacy reasons it's strongly " +
                    "recommended to use SSL though.");
        } else {
            config.setTruststore(truststorePath);
            config.setKeystorePassword(keystorePassword);
        }

        return config;
    }

}
