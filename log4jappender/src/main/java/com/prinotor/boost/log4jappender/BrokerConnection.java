/*
 * Keeps one JMS connection, session and producer open for a tracking domain, on a daemon thread
 * that the constructor starts. The thread retries initConnection every 3 seconds until it
 * succeeds, then only waits in 500 ms steps. When the broker reports an exception, the listener
 * closes the connection, nulls the session and producer and clears the connected flag, which sends
 * the thread back to reconnecting. Other threads read the session and producer through the
 * getters, which give null while no connection is up. requestStop makes the thread leave its loops
 * and close its JMS objects.
 */
package com.prinotor.boost.log4jappender;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class BrokerConnection extends Thread {

    private static Logger log = Logger.getLogger(BrokerConnection.class);
    
    /* Operating variables */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Set true only at the end of initConnection and set false only by the exception listener; the
     * loops read it to choose between connecting and waiting.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    
    /* Connection details */
    private String domain;
    private String channel;
    private String password;
    private String username;
    private String url;
    /**
     * Volatile because the connection thread or the listener writes these fields while other
     * threads read them through the getters.
     */
    private volatile Connection jmsConnection = null;
    private volatile Session jmsSession = null;
    private volatile MessageProducer jmsProducer = null;
    
    public BrokerConnection(BrokerConfiguration config) {
        // This thread may lock, so lets be a daemon so we won't cause blocking
        // at shutdown
        this.setDaemon(true);
        
        this.domain = config.getDomain();
        this.channel = config.getChannel();
        this.url = config.getUrl();
        this.username = config.getUsername();
        this.password = config.getPassword();
        this.setName("Boost:BrokerConnection[" + this.domain + "]");
        // Started last, so the thread sees every field already assigned.
        this.start();
    }
    
    /**
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        getBrokerConnection();
    }
    
    /**
     * Request this connection to stop.
     */
    public void requestStop() {
        log.info("Broker connection (domain=" + this.domain + "): stop requested");

        this.stopRequested.set(true);
    }
    
    /**
     * Connect to the broker
     */
    private void getBrokerConnection() {
        while(true) {
            if(stopRequested.get()) {
                break;
            }

            // Loop until we're connected. Every loop we try to connect
            // and if we can not, we wait 3 seconds. 
            while(!this.connected.get()) {
                // Stop is checked at each turn, so a stop takes effect after the current attempt
                // or sleep.
                if(stopRequested.get()) {
                    break;
                }
                try {
                    this.initConnection();
                } catch(JMSException e) {
                    log.debug(e, e);
                    log.warn(
                        "Unable to connect to broker: " + this.url + 
                        " (Domain: " + this.domain + ")"
                    );
                    // Close what the failed attempt has opened
                    if(this.jmsConnection != null) {
                        try {
                            this.jmsConnection.close();
                        } catch(JMSException e2) {
                            log.debug(e2, e2);
                        }
                    }
                    this.yield();

                    // Waits 3000 ms before the next attempt, so an unreachable broker is not
                    // retried in a tight loop.
                    sleeper(3000);
                    continue;
                }
            }

            // Nothing is done while connected. The loop only waits, in 500 ms steps, for the
            // listener to clear the flag or for a stop request.
            while(this.connected.get()) {
                if(stopRequested.get()) {
                    break;
                }

                // Don't hog the CPU while we wait.
                this.yield();
                sleeper(500);
            }
        }

        // Reached only after a stop request. The connection is closed first, then the producer and
        // the session, all inside one try.
        try {
            this.jmsConnection.close();
            this.jmsProducer.close();
            this.jmsSession.close();
        } catch(Exception e) {
            log.error(e, e);
        }
    }
    
    /**
     * An interrupt ends the sleep early, and the thread's interrupt flag is restored rather than
     * swallowed.
     */
    private void sleeper(Integer howLong) {
        try {
            Thread.sleep(howLong);
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch(Exception e) {
            log.error(e, e);
        }
    }
    
    /** 
     * @return the JMS connection  
     */
    public Connection getConnection() {
        return this.jmsConnection;
    }
    
    /** 
     * @return the MessageProducer  
     */
    public MessageProducer getMessageProducer() {
        return this.jmsProducer;
    }
    
    /**
     * @return the session
     */
    public Session getSession() {
        return this.jmsSession;
    }
    
    /**
     * Init the JMS session
     * @throws JMSException
     */
    private synchronized void initConnection() throws JMSException {
        log.warn(
            "DEBUG: Opening connection: " + this.url + " (channel " + 
            this.channel + ") for domain: " + this.domain
        );

        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(this.url);
        this.jmsConnection = connectionFactory.createConnection(this.username, this.password);

        String hostname = "unknown";
        try {
            hostname = InetAddress.getLocalHost().getCanonicalHostName();
        } catch(Exception e) {
            log.error(e, e);
        }
		long threadId = Thread.currentThread().getId();
        // This runs on the connection thread, so the thread id makes the client ID differ between
        // instances for the same domain on one host. For example, domain "sales" on "host1" in
        // thread 42 ends in "sales@host1[tid:42]".
        this.jmsConnection.setClientID("Yanel-realm:" + this.domain + "@" + hostname + "[tid:" + Long.toString(threadId) + "]");

        /* On a connection exception the connection is closed and the state
         * is reset, so that the connection thread reconnects.
         */
        this.jmsConnection.setExceptionListener(new ExceptionListener() {
            @Override
            public void onException(JMSException e) {
                log.error("Broker connection exception: " + e);
                try {
                    jmsConnection.close();
                } catch(JMSException e2) {
                    // Closing a broken connection may fail; the state is reset anyway
                } finally {
                    // Clearing the fields makes getSession return null until a reconnect, which
                    // ActiveMQAppender.dispatch reports as an unsent message.
                    jmsConnection = null;
                    jmsSession = null;
                    jmsProducer = null;
                    connected.set(false);
                }
            }
        });
        this.jmsConnection.start();

        // A non-transacted, auto-acknowledge session; the producer sends to the queue named by the
        // channel.
        this.jmsSession = this.jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        this.jmsProducer = this.jmsSession.createProducer(this.jmsSession.createQueue(this.channel));

        log.info("Connected to the message broker for domain: " + this.domain);
        // Set last, so the flag turns true only once the session and producer exist.
        this.connected.set(true);
    }
}
