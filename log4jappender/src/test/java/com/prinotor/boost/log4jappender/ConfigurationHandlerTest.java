/*
 * Checks ConfigurationHandler.getBrokerConfigs, which reads a realms XML file into broker
 * configurations keyed by tracking domain, or by realm id when a realm has none. A missing or
 * malformed file is expected to yield an empty map rather than an exception.
 */
package com.prinotor.boost.log4jappender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading the realms configuration
 */
public class ConfigurationHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String file(String content) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    @Test
    public void realmsAreReadByTrackingDomain() throws Exception {
        // Realms nouser, nopassword and emptykey each lack a JMS user, a JMS password or a
        // non-empty key and must be skipped, while first and second share the domain example.org.
        Map<String, BrokerConfiguration> configs = new ConfigurationHandler().getBrokerConfigs(file("<realms>\n"
                + "  <realm id=\"nouser\" jms_password=\"p\"/>\n"
                + "  <realm id=\"nopassword\" jms_user=\"u\"/>\n"
                + "  <realm id=\"emptykey\" authkey=\"\" jms_user=\"u\" jms_password=\"p\"/>\n"
                + "  <realm id=\"plain\" jms_user=\"u\" jms_password=\"p\"/>\n"
                + "  <realm id=\"first\" user-tracking-domain-id=\"example.org\" authkey=\"c2VjcmV0\" jms_user=\"u1\" jms_password=\"p1\"/>\n"
                + "  <realm id=\"second\" user-tracking-domain-id=\"example.org\" jms_user=\"u2\" jms_password=\"p2\"/>\n"
                + "</realms>\n"), "tcp://localhost:61616");

        // Only plain, keyed by its id, and example.org remain.
        assertEquals(2, configs.size());
        assertNull(configs.get("plain").getKey());
        BrokerConfiguration example = configs.get("example.org");
        // Of two realms with the same domain the first one read wins: u1, not u2.
        assertEquals("u1", example.getUsername());
        // A given authkey becomes an HmacSHA1 key, while plain, having none, gets a null key.
        assertEquals("HmacSHA1", example.getKey().getAlgorithm());
        assertEquals("rawEvents", example.getChannel());
    }

    @Test
    public void missingOrBrokenRealmsFileGivesNoRealms() throws Exception {
        ConfigurationHandler config = new ConfigurationHandler();
        assertTrue(config.getBrokerConfigs(tmp.getRoot() + "/missing.xml", "tcp://localhost:61616").isEmpty());
        // A file cut off inside a tag must give an empty map, not an exception.
        assertTrue(config.getBrokerConfigs(file("<realms><realm"), "tcp://localhost:61616").isEmpty());
    }
}
