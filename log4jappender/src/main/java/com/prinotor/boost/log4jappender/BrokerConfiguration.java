/*
 * Holds the connection details ConfigurationHandler reads for one tracking domain: broker URL,
 * queue name, JMS credentials and an optional HMAC key. The values are set once in the constructor
 * and read through package-private getters.
 */
package com.prinotor.boost.log4jappender;

import javax.crypto.SecretKey;

/**
 * Storage class for ActiveMQ connection details
 */
public class BrokerConfiguration {

    private String domain;
    private String url;
    private String user;
    private String passwd;
    private String channel;
    /**
     * Null when the realm has no authkey or its key could not be decoded.
     */
    private SecretKey key;
    
    BrokerConfiguration(String domain, String url, String channel, String user, String passwd, SecretKey key) {
        this.domain = domain;
        this.url = url;
        this.user = user;
        this.passwd = passwd;
        this.channel = channel;
        this.key = key;
    }
    
    String getDomain() {
        return this.domain;
    }
    
    String getUrl() {
        return this.url;
    }
    
    String getUsername() {
        return this.user;
    }
    
    String getPassword() {
        return this.passwd;
    }
    
    String getChannel() {
        return this.channel;
    }
    
    SecretKey getKey() {
        return this.key;
    }
    
}
