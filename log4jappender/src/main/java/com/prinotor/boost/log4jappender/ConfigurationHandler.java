/*
 * Turns appender settings into JVM SSL properties, a queue directory and per-domain broker
 * configurations. setTruststore and setKeystorePassword write the javax.net.ssl system properties,
 * which affect every SSL connection in the JVM. getQueueDir resolves a directory, falling back to
 * the working directory. getBrokerConfigs parses the realms XML file into one BrokerConfiguration
 * per tracking domain. Problems are logged and met with fallbacks or an empty map rather than
 * exceptions.
 */
package com.prinotor.boost.log4jappender;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Configuration handler class for handling System properties and realm configuration
 */
public class ConfigurationHandler {

    private static Logger log = Logger.getLogger(ConfigurationHandler.class);
    /**
     * Queue name given to every configuration as its channel.
     */
    private static final String QUEUE_ID = "rawEvents";

    /**
     * Decode a Base64 encoded HMAC key
     */
    private SecretKey getMessageKey(String messageKey) {
        // Decodes Base64 text into HmacSHA1 key bytes. Any failure, such as an empty decoded array
        // rejected by SecretKeySpec, is logged and gives null, which callers treat as no key.
        try {
            byte[] encoded = Base64.decodeBase64(messageKey);
            return new SecretKeySpec(encoded, "HmacSHA1");
        } catch (Exception e) {
            log.error(e, e);
        }

        return null;
    }

    /**
     * Set up SSL system properties for Java's SSL implementation
     */
    public void setTruststore(String truststore) {
        if(truststore != null) {
            // Only an existing regular file is installed; a wrong path leaves any truststore set
            // elsewhere in place.
            if(new File(truststore).isFile()){
                System.setProperty("javax.net.ssl.trustStore", truststore);
            } else {
                log.error("No such truststore file: " + truststore);
            }
        } else {
            // With no configured value, an existing javax.net.ssl.trustStore property, for example
            // one given on the command line, is kept and reported.
            log.warn("No trustStore configured inside log4j.properties.");
            if(System.getProperty("javax.net.ssl.trustStore") != null) {
                    log.warn("The trustStore has been set elsewhere: " + 
                        System.getProperty("javax.net.ssl.trustStore")
                    );
            } else {
                log.error("No trustStore configured at all!");
            }
        }
    }

    public void setKeystorePassword(String password) {
        if(password != null) {
            // Set JVM-wide without any check; the password itself is never logged.
            System.setProperty("javax.net.ssl.keyStorePassword", password);
        } else {
            log.warn("No keyStorePassword configured inside log4j properties.");
            if(System.getProperty("javax.net.ssl.keyStorePassword") != null) {
                log.warn("keyStorePassword has been set elsewhere!");
            } else {
                log.error("No keyStorePassword configured at all!");
            }
        }
    }

    /**
     * Get the queue directory, check if it exists and create it if needed.
     * If there are problems, return the working directory
     * @param queuedir the directory to use for persistence
     */
    public String getQueueDir(String queuedir) {
        // A null setting gives the working directory. A path that is not a directory is created
        // with its parents. If creation fails, for example because a regular file already has that
        // name, the working directory is used instead.
        if(queuedir == null) {
            queuedir = System.getProperty("user.dir");
            log.warn("Queue directory is unset, using working directory: " + queuedir);
        }
        File path = new File(queuedir);
        if (path.isDirectory() == false) {
            log.warn("Queue directory path is not actually a directory, fixing.");
            try {
                if(path.mkdirs()) {
                    log.warn("Created queue directory: " + queuedir);
                } else {
                    log.error("Queue directory could not be created! Falling back to the working directory.");
                    queuedir = System.getProperty("user.dir");
                }
            } catch(Exception e) {
                log.error(e, e);
                log.error("Queue directory could not be created! Falling back to the working directory.");
                queuedir = System.getProperty("user.dir");
            }
        }
        if (queuedir.endsWith("/") == false) {
            queuedir = queuedir + File.separator;
        }
        
        log.info("Using queue directory: " + queuedir);

        File dir = new File(queuedir);
        // The result is absolute, so a relative setting such as "queue" resolves against the
        // working directory.
        return dir.getAbsolutePath();
    }
    
    /**
     * Get broker configurations for all realms configured
     * @param realmsConfig the path to the realms file
     * @param brokerUrl the broker URL
     */
    public Map<String, BrokerConfiguration> getBrokerConfigs(String realmsConfig, String brokerUrl) {
        String domain, jms_user, jms_passwd;

        // A missing or non-file path gives an empty map, which leaves the appender with no domain
        // to send to.
        if(realmsConfig == null) { 
            log.fatal("No realms configuration file set: Can't read config.");
            log.fatal("Unable to send messages to message broker. Please fix.");
            return new HashMap<String, BrokerConfiguration>();
        } else if(!new File(realmsConfig).isFile()) {
            log.fatal("No such realms configuration: " + realmsConfig);
            log.fatal("Unable to send messages to message broker. Please fix.");
            return new HashMap<String, BrokerConfiguration>();
        }

        DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
        try {
            // Only realm elements directly under the root of the file are read.
            Configuration config = builder.buildFromFile(realmsConfig);
            Map<String, BrokerConfiguration> realms = new HashMap<String, BrokerConfiguration>();
            for(Configuration realm: config.getChildren("realm")){
                /* realm-id is used as fallback */
                String name = realm.getAttribute("id");
                // getAttribute("id") above has no default, so a realm without an id throws and the
                // catch below discards every realm. As a fallback example, id="a" without
                // user-tracking-domain-id gives domain "a".
                domain = realm.getAttribute("user-tracking-domain-id", name);
                String enc_key = realm.getAttribute("authkey", null);
                jms_user = realm.getAttribute("jms_user", null);
                jms_passwd = realm.getAttribute("jms_password", null);
                
                // A realm lacking either JMS credential is skipped rather than configured without
                // a login.
                if(jms_user == null || jms_passwd == null) {
                    log.warn(
                        "Unable to configure realm '" + domain + "' for Boost, " +
                        "because either 'jms_user' or 'jms_password' are missing!"
                    );
                    continue;
                }
                
                // An authkey that is present but empty skips the realm, while an absent authkey
                // leaves it unsigned with a null key.
                if(enc_key != null) {
                    if(enc_key.length() == 0) {
                        log.warn(
                            "Unable to configure realm '" + domain + "' for Boost, " +
                            "because 'authkey' is set but empty!"
                        );
                        continue;
                    }
                }
                /* A realm associated key is optional */
                SecretKey key = null;
                if(enc_key != null) {
                    key = this.getMessageKey(enc_key);
                }
                // For duplicate domains the first realm in file order wins; later ones only
                // produce a warning.
                if(!realms.containsKey(domain)){
                    BrokerConfiguration bconfig = new BrokerConfiguration(
                        domain, brokerUrl, QUEUE_ID, jms_user, jms_passwd, key
                    );
                    log.info("Realm configured for Boost: " + domain);
                    realms.put(domain, bconfig);
                } else {
                    log.warn(
                        "Found multiple realms with tracking id '" + domain + "', " +
                        "some realms may be ignored or misconfigured!"
                        );
                }  
            }
            return realms;
        } catch (Exception e) {
            // Any parse or attribute error discards all realms read so far and returns an empty
            // map.
            log.fatal("The realms configuration file '" + realmsConfig + "' could not be parsed!");
            log.fatal(e, e);
            return new HashMap<String, BrokerConfiguration>();
        }
    }
    
}
