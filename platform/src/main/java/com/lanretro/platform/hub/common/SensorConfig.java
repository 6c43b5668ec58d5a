/*
 * Parses a sensor.xml file once, in the constructor, into a map from name to text of its property
 * elements, and answers the database settings from that map. The URL, user name and stored
 * password getters return the stored text, or null when the property is absent. getPassword builds
 * on getEncryptedPassword: when IsDatabasePasswordEncrypted is true, it decrypts the text with the
 * key from the dbkey system property and falls back to the stored text on any failure.
 */
package com.lanretro.platform.hub.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The database settings of a sensor.xml file: {@code <property name="...">value</property>}
 * elements DatabaseURL, DatabaseUserName, DatabasePassword and IsDatabasePasswordEncrypted. An
 * encrypted password is "Base64(iv):Base64(ciphertext)" under AES/GCM/NoPadding with the key
 * given (Base64) in the dbkey system property, as ConfigureCollector stores it.
 */
public class SensorConfig {

    private static final Logger logger = LoggerFactory.getLogger(SensorConfig.class);

    private final Map<String, String> properties = new HashMap<>();

    public SensorConfig(String xmlFile) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(new File(xmlFile));
        // Finds property elements at any depth, in document order. When a name repeats, the last
        // element wins; an element without a name attribute is stored under "".
        NodeList nodeList = doc.getElementsByTagName("property");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element element = (Element) nodeList.item(i);
            // Trimming drops surrounding whitespace and the line breaks around the element's text.
            properties.put(element.getAttribute("name"), element.getTextContent().trim());
        }
    }

    public String getJdbcUrl() {
        return properties.get("DatabaseURL");
    }

    public String getUsername() {
        return properties.get("DatabaseUserName");
    }

    /**
     * The stored password text, encrypted or not.
     */
    public String getEncryptedPassword() {
        return properties.get("DatabasePassword");
    }

    /**
     * The plain password. If it is stored encrypted and cannot be decrypted (no or a wrong dbkey),
     * the stored text is returned.
     */
    public String getPassword() {
        String stored = getEncryptedPassword();
        // parseBoolean is true only for "true", in any case. A missing or other flag returns the
        // stored text as is, and so does an empty or null password.
        if (!Boolean.parseBoolean(properties.get("IsDatabasePasswordEncrypted")) || StringUtils.isEmpty(stored)) {
            return stored;
        }
        try {
            String dbKey = System.getProperty("dbkey");
            if (StringUtils.isBlank(dbKey)) {
                throw new GeneralSecurityException("No dbkey given");
            }
            // The limit of 2 splits only at the first colon. Text with no colon fails here, and
            // extra colons stay in the ciphertext part, whose Base64 decode then throws.
            String[] parts = stored.split(":", 2);
            if (parts.length != 2) {
                throw new GeneralSecurityException("Stored password is not iv:ciphertext");
            }
            byte[] iv = Base64.getDecoder().decode(parts[0]);
            byte[] encrypted = Base64.getDecoder().decode(parts[1]);
            Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");
            aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(dbKey.trim()), "AES"),
                    new GCMParameterSpec(128, iv));
            return new String(aesCipher.doFinal(encrypted), StandardCharsets.US_ASCII);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            logger.error("getPassword>> Unable to decrypt the database password: {}", ex.getMessage());
            return stored;
        }
    }
}
