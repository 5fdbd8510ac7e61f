/*
 * Checks IpuNoSQLConfig's lookups against two sources: the connections loaded from the
 * configuration file ("mongo" and "mongo_tx") and the maps that centre() builds and feeds to
 * parseIpuConfig. The configuration is static and shared. A connection parsed in one test stays
 * visible to later tests and to the other test classes, which reuse centre() to add their own.
 * Passwords marked "@DES@" are decrypted while parsing, through the class, method and key named in
 * the same connection's configs.
 */
package com.ai.ipu.nosql.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.ai.ipu.nosql.util.NosqlException;
import com.ai.ipu.utils.util.IpuException;
import com.ai.ipu.utils.xml.Dom4jHelper;

public class IpuNoSQLConfigTest {

    /** The map that a configuration centre hands over, read from its XML. */
    public static HashMap<String, Object> centre(String connections) throws Exception {
        // The wrapping root gives Dom4jHelper the shape the parser reads: "connections" maps to a
        // list with one map per connection element, each holding "connection_attr" (name, type)
        // and "connection" (its config and servers children).
        String xml = "<connections>" + connections + "</connections>";
        return new Dom4jHelper(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getAll();
    }

    @Test
    public void settingsFromTheFile() throws Exception {
        assertEquals("mongodb", IpuNoSQLConfig.getConnectionType("mongo"));
        assertEquals("mongo", IpuNoSQLConfig.getConnectionEntity("mongo").get(IpuNoSQLConfig.CONN_NAME));
        assertEquals("127.0.0.1", IpuNoSQLConfig.getConnectionServers("mongo").get(0).get("ip"));
        assertEquals("27017", IpuNoSQLConfig.getConnectionServers("mongo_tx").get(0).get("port"));
        assertEquals("true", IpuNoSQLConfig.getConnectionAttr("mongo_tx", "needTranscation"));
        assertEquals("5", IpuNoSQLConfig.getConnectionDefaultAttr("mongo", "socketTimeout", "5"));
        assertTrue(IpuNoSQLConfig.needTranscation("mongo_tx"));
        assertFalse(IpuNoSQLConfig.needTranscation("mongo"));
        assertNull(IpuNoSQLConfig.getTenantID("mongo"));
        assertEquals("mongo", IpuNoSQLConfig.getFixedConnName("mongo"));
        // An unknown connection name gives null rather than an exception.
        assertNull(IpuNoSQLConfig.getConnectionType("nowhere"));
    }

    @Test
    public void settingsFromAConfigurationCentre() throws Exception {
        // The version config 2.0 stores this connection under "centre_2.0", while callers may go
        // on using the plain name.
        IpuNoSQLConfig.parseIpuConfig(centre("<connection name=\"centre\" type=\"mongodb\">"
                + "<config name=\"version\" value=\"2.0\"/><config name=\"tenantId\" value=\"t1\"/>"
                + "<config name=\"needTranscation\" value=\"true\"/>"
                + "<servers><server ip=\"10.0.0.1\" port=\"27018\"/></servers></connection>"), "centre");
        assertEquals("centre_2.0", IpuNoSQLConfig.getFixedConnName("centre"));
        // A fixed name passed in comes back unchanged, so resolving a name twice gives the same
        // key.
        assertEquals("centre_2.0", IpuNoSQLConfig.getFixedConnName("centre_2.0"));
        assertTrue(IpuNoSQLConfig.getConnectionMap().containsKey("centre_2.0"));
        // Parsing adds to the connections from the file rather than replacing them.
        assertTrue(IpuNoSQLConfig.getConnectionMap().containsKey("mongo"));
        assertEquals("27018", IpuNoSQLConfig.getConnectionServers("centre").get(0).get("port"));
        assertEquals("t1", IpuNoSQLConfig.getTenantID("centre"));
        assertTrue(IpuNoSQLConfig.needTranscation("centre"));
        // A map without a "connections" entry is rejected with IpuException.
        assertThrows(IpuException.class, () -> IpuNoSQLConfig.parseIpuConfig(new HashMap<>(), "centre"));
    }

    @Test
    public void encryptedPassword() throws Exception {
        // Builds the ciphertext in the form the decrypting side reads: DES in ECB mode with PKCS5
        // padding over the UTF-8 key bytes, then Base64; the "@DES@" prefix added below marks that
        // style.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("ipu-key1".getBytes(StandardCharsets.UTF_8), "DES"));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("s3cret".getBytes(StandardCharsets.UTF_8)));
        IpuNoSQLConfig.parseIpuConfig(centre("<connection name=\"secured\" type=\"mongodb\">"
                + "<config name=\"userName\" value=\"ipu\"/><config name=\"encryptedPasswd\" value=\"@DES@" + encrypted + "\"/>"
                + "<config name=\"decryptedClass\" value=\"com.ai.ipu.nosql.util.DecryptUtil\"/>"
                + "<config name=\"decryptedMethod\" value=\"decryptDES\"/><config name=\"decryptedKey\" value=\"ipu-key1\"/>"
                + "<servers><server ip=\"127.0.0.1\" port=\"27017\"/></servers></connection>"), "centre");
        // The clear text is stored under "passwd", not under "encryptedPasswd".
        assertEquals("s3cret", IpuNoSQLConfig.getConnectionAttr("secured", "passwd"));
        assertTrue(IpuNoSQLConfig.isDecrypted("secured"));
        // "mongo" has no encrypted password, so it reports false.
        assertFalse(IpuNoSQLConfig.isDecrypted("mongo"));
    }

    @Test
    public void badPasswordSettings() {
        Map<String, String> attrs = new HashMap<>();
        attrs.put("encryptedPasswd", "@DES@abc");
        // The checks run in order. "@DES@abc" is not valid ciphertext, but the missing
        // decryptedClass fails first. Next comes the missing decryptedMethod, and only with both
        // present does the malformed prefix "@DESabc" (no second "@") surface.
        assertDecryptFails(attrs, NosqlException.IPU_NOSQL_DECRYPTED_CLASS_IS_NULL);
        attrs.put("decryptedClass", "com.ai.ipu.nosql.util.DecryptUtil");
        assertDecryptFails(attrs, NosqlException.IPU_NOSQL_DECRYPTED_METHOD_IS_NULL);
        attrs.put("decryptedMethod", "decryptDES");
        attrs.put("encryptedPasswd", "@DESabc");
        assertDecryptFails(attrs, NosqlException.IPU_NOSQL_ENCRYPTED_PASSWD_STYLE_ERR);
    }

    private static void assertDecryptFails(Map<String, String> attrs, NosqlException expected) {
        // IpuException carries only a message, so the check compares that message with the
        // NosqlException description.
        IpuException e = assertThrows(IpuException.class, () -> IpuNoSQLConfig.decryptPasswd("bad", attrs));
        assertEquals(expected.getDescription(), e.getMessage());
    }
}
