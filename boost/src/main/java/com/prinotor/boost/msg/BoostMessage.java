package com.prinotor.boost.msg;

import com.prinotor.boost.exceptions.InvalidLogEntryException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * A tracking event as parsed from a log entry
 */
public class BoostMessage {

    /**
     * Name of the string property which holds the domain
     */
    private static final String DOMAIN = "domain";

    /**
     * String properties, sorted by name
     */
    private Map<String, String> stringProperties = new TreeMap<String, String>();

    /**
     * Custom properties are neither written to map messages nor included in the HMAC.
     */
    private Map<String, String> customProperties = new HashMap<String, String>();

    public void setStringProperty(String name, String value) {
        stringProperties.put(name, value);
    }

    /**
     * @return Value of the property or null if not set
     */
    public String getStringProperty(String name) {
        return stringProperties.get(name);
    }

    public void setDomain(String domain) {
        setStringProperty(DOMAIN, domain);
    }

    public String getDomain() {
        return getStringProperty(DOMAIN);
    }

    public void setCustomProperty(String name, String value) {
        customProperties.put(name, value);
    }

    /**
     * Write all string properties into a JMS map message
     * @param mm Map message
     */
    public void writeMapMessage(MapMessage mm) throws JMSException {
        for (Map.Entry<String, String> en : stringProperties.entrySet()) {
            mm.setString(en.getKey(), en.getValue());
        }
    }

    /**
     * Sign the string properties (in name order, each as 'name=value' and a newline, UTF-8)
     * @param key Secret key, its algorithm is used for the MAC
     * @return HMAC of the string properties
     */
    public byte[] hmac(SecretKey key) throws InvalidKeyException, InvalidLogEntryException {
        Mac mac;
        try {
            // The key's algorithm name selects the MAC, for example a key made for "HmacSHA256".
            mac = Mac.getInstance(key.getAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidLogEntryException("No MAC algorithm '" + key.getAlgorithm() + "': " + e.getMessage());
        }
        // A key unsuitable for the algorithm makes init throw InvalidKeyException to the caller.
        mac.init(key);
        for (Map.Entry<String, String> en : stringProperties.entrySet()) {
            // TreeMap order makes the input repeatable: {url=/a, domain=x} signs
            // "domain=x\nurl=/a\n". A null value is signed as the text "null".
            mac.update((en.getKey() + "=" + en.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return mac.doFinal();
    }
}
