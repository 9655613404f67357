package com.prinotor.boost.log4jappender;

import com.prinotor.boost.exceptions.InvalidLogEntryException;
import com.prinotor.boost.logparser.DefaultLogParser;
import com.prinotor.boost.logparser.LogParser;
import com.prinotor.boost.msg.BoostMessage;

import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A ActiveMQ log4j Appender
 */
public class ActiveMQAppender extends AppenderSkeleton {

    private static Logger log = Logger.getLogger(ActiveMQAppender.class);
    public final static String LOG_ENCODING = "UTF-8";

    private String url;
    private String truststore;
    private String keystorepassword;
    private String queuedirParam;
    private String queuedir;
    private String realmsConfig;
    private String sleepParam;
    

    /**
     * Keyed by domain. brokerConnections gets one entry per key here, so a domain with a
     * connection always has a configuration.
     */
    private Map<String, BrokerConfiguration> brokerConfigs;
    private Map<String, BrokerConnection> brokerConnections;

    private LogParser logParser = new DefaultLogParser();
    private LocalQueueHandler lqh = null;    
    private PersistentQueue<LoggingEvent> queue = null;
    
    /**
     * @see org.apache.log4j.spi.OptionHandler#activateOptions()
     */
    @Override
    public void activateOptions() {
        super.activateOptions();
        log.info("Initializing Prinotor Boost Appender");

        // Returning here leaves queue null, which turns append and close into no-ops.
        if(url == null || url.length() == 0) {
            log.fatal("It will not be possible to connect - no broker URL set!");
            return;
        } else {
            configure();
        }
        // Must follow configure, which computes queuedir.
        queue = new PersistentQueue<LoggingEvent>(queuedir);
        // This value is kept when queueinterval is unset or not an integer, and the parse error is
        // logged.
        int sleep_interval = 90000;
        try {
            sleep_interval = Integer.valueOf(sleepParam);
        } catch(Exception e) {
            log.error(e, e);
        }
        lqh = new LocalQueueHandler(queue, this, sleep_interval);

    	brokerConnections = new HashMap<String, BrokerConnection>();
    	for(Map.Entry<String, BrokerConfiguration> en : brokerConfigs.entrySet()) {
    	    String domain = en.getKey();
    	    log.info("Trying to open broker connection for domain: " + domain);
    	    BrokerConnection broker = new BrokerConnection(en.getValue());
    	    brokerConnections.put(domain, broker);
    	}
    }

    /**
     * Configure this appender
     */
    private void configure() {
        ConfigurationHandler config = new ConfigurationHandler();

        /* If we have SSL, trustStore must be set */
        if (url.indexOf("ssl://") < 0) {
            log.warn(
                "Broker URL '" + url + "' does not contain any SSL connections, " +
                "hence we do not have to read the properties 'trustStore' and " +
                "'keyStorePassword'. For privacy reasons it's strongly " +
                "recommended to use SSL though."
            );
        } else {
            config.setTruststore(truststore);
            config.setKeystorePassword(keystorepassword);
        }
        this.brokerConfigs = config.getBrokerConfigs(realmsConfig, url);
        this.queuedir = config.getQueueDir(queuedirParam);

    }

    /**
     * Append a message to the message broker.
     */
    @Override
    protected void append(LoggingEvent le) {
        // Nothing to send to or queue in if the activation stopped early
        if (queue == null) {
            return;
        }
        try {
            // A false return and any exception, including a parse failure, both put the event into
            // the local disk queue.
            if(!dispatch(le)) {
                queueEvent(le);  
            }
        } catch(Exception e) {
            log.error(e, e);
            queueEvent(le);
        }
        return;
    }

    /**
     * Dispatch the log entry from the log4j event to the appropriate handler.
     * 
     * We parse the event and send a message to the corresponding broker connection.
     * If the message can not be sent, then false will be returned.
     * 
     * @param le the event with the logging parameters
     * @return True if the message has been sent, false if not.
     */
    boolean dispatch(LoggingEvent le) throws Exception {
        BoostMessage bm = logParser.parseLogEntry(le);
        String domain = bm.getStringProperty("domain");
        // Returning true marks the event as handled, so events without a domain or broker are
        // dropped instead of queued.
        if (domain == null) {
            log.warn("Logging event '" + le.getMessage().toString() + "' has no domain set!");
            return true;
        }
        if (brokerConnections.containsKey(domain) == false) {
            log.warn("No ActiveMQ broker connection exists for logging event '" + le.getMessage().toString()
                    + "' with domain '" + domain + "', hence ignore this logging event!");
            return true;
        }

        BrokerConnection broker = brokerConnections.get(domain);

        Session jmsSession = broker.getSession();
        // There is no session yet; returning false makes append queue the event.
        if (jmsSession == null) {
            return false;
        }

        // Signing happens before the map message is built. The hmac property then travels with the
        // other properties but is not part of the signed text itself.
        processLogEntry(bm);

        MapMessage mm = jmsSession.createMapMessage();
        bm.writeMapMessage(mm);
        MessageProducer jmsProducer = broker.getMessageProducer();
        jmsProducer.send(mm);
        return true;
    }

    /**
     * Queue the logevent to disk.
     * @param le the logging event to queue
     */
    private void queueEvent(LoggingEvent le) {
        queue.append(le);
    }
    
    /**
     * Process the log entry ( e.g. hash it )
     * 
     * @param bm the log entry
     * @throws JMSException if an unexpected JMS error occurs
     * @throws InvalidLogEntryException if the log entry can not be signed
     */
    void processLogEntry (BoostMessage bm) throws JMSException, InvalidLogEntryException {
        String domain = bm.getStringProperty("domain");
        SecretKey realmKey = brokerConfigs.get(domain).getKey();
        // A domain without a key is sent unsigned.
        if (realmKey == null) {
            return;
        }

        try {
            byte[] hmac = bm.hmac(realmKey);
            String encodedHmac = Base64.encodeBase64String(hmac);
            bm.setStringProperty(
                "hmac", encodedHmac
            );
        } catch (InvalidKeyException e) {
            // An invalid key is logged and the message is still sent unsigned. A missing MAC
            // algorithm throws instead, and the event gets queued.
            log.warn(
                "Unable to sign messages for domain '" + domain + "', " +
                "because key is invalid!"
                );
            log.debug(e, e);
        }
    }

    /**
     * Close our message broker connection.
     * This method will close all connections.
     */
    public void close() {
        log.info("Closing JMS connections.");
        if (this.queue == null) {
            return;
        }
        
        // The local queue handler was built around queue, so it is stopped before the queue is
        // closed.
        this.lqh.requestStop();
        this.queue.close();

        for (Map.Entry<String, BrokerConnection> en : brokerConnections.entrySet()) {
            BrokerConnection broker = en.getValue();
            // The connection is taken before the stop request and may be null.
            Connection jmsConnection = broker.getConnection();
            broker.requestStop();

            try {
                if (jmsConnection != null) {
                    jmsConnection.close();
                }
            } catch (JMSException e) {
                log.error(
                    "Unable to close the connection to the MOM; " +
                    "there might be stale sessions now!"
                );
                log.error(e, e);
            }
        }
    }

    /**
     * We do not need layout
     */
    public boolean requiresLayout() {
        // The parser reads the event message itself, so no layout is applied.
        return false;
    }
    
    /**
     * log4j calls these setters for the appender properties of matching names (url, realmsconfig,
     * truststore, queueinterval, keystorepassword, queuedir) before activateOptions.
     */
    public void setUrl(String url) {
        this.url = url;
    }
    
    public void setRealmsconfig(String realmsconfig) {
        this.realmsConfig = realmsconfig;
    }
    
    public void setTruststore(String truststore) {
        this.truststore = truststore;
    }
    
    public void setQueueinterval(String queueinterval) {
        this.sleepParam = queueinterval;
    }
    
    public void setKeystorepassword(String keystorepassword) {
        this.keystorepassword = keystorepassword;
    }
    
    public void setQueuedir(String queuedirParam) {
        this.queuedirParam = queuedirParam;
    }    
    
}
