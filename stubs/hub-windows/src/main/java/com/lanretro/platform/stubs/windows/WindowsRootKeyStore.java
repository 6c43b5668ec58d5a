/*
 * Holds trusted certificates in one insertion-ordered, synchronized map that each load clears and
 * refills, so entries set after a load are dropped by the next one. Its contents come only from
 * files: when the JDK has no cacerts file and the property is unset or blank, the store is empty.
 */
package com.lanretro.platform.stubs.windows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Windows "Windows-ROOT" certificate store: trusted certificate entries only.
 * load() ignores the stream it is given (Windows reads the system store, not a file) and fills
 * the store with the JDK's trusted certificates ({@code java.home/lib/security/cacerts}) and the
 * certificates in the files named by the system property {@code windows.root.certs} (PEM or DER,
 * separated by the path separator), such as the stand-in servers' self-signed ones. Entries set
 * later are kept in memory and read back like the loaded ones.
 */
public class WindowsRootKeyStore extends KeyStoreSpi {

    /** System property naming extra certificate files to trust. */
    public static final String EXTRA_CERTS_PROPERTY = "windows.root.certs";

    private final Map<String, Certificate> entries = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        entries.clear();
        File cacerts = new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");
        if (cacerts.isFile()) {
            try (InputStream in = new FileInputStream(cacerts)) {
                KeyStore jdkStore = KeyStore.getInstance(KeyStore.getDefaultType());
                jdkStore.load(in, null);
                for (Enumeration<String> aliases = jdkStore.aliases(); aliases.hasMoreElements(); ) {
                    String alias = aliases.nextElement();
                    Certificate cert = jdkStore.getCertificate(alias);
                    if (cert != null) {
                        entries.put(alias, cert);
                    }
                }
            } catch (KeyStoreException ex) {
                throw new IOException("Unable to read " + cacerts, ex);
            }
        }
        String extra = System.getProperty(EXTRA_CERTS_PROPERTY);
        if (extra != null && !extra.isBlank()) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (String path : extra.split(File.pathSeparator)) {
                if (path.isBlank()) {
                    continue;
                }
                try (InputStream in = new FileInputStream(path.trim())) {
                    int n = 0;
                    for (Certificate cert : factory.generateCertificates(in)) {
                        entries.put("standin:" + new File(path.trim()).getName() + ":" + n++, cert);
                    }
                }
            }
        }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        throw new IOException("The Windows-ROOT store is saved by the system, not to a stream");
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return entries.get(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        Certificate cert = entries.get(alias);
        return cert instanceof X509Certificate ? ((X509Certificate) cert).getNotBefore() : null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Windows-ROOT holds trusted certificates only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Windows-ROOT holds trusted certificates only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        entries.put(alias, cert);
    }

    @Override
    public void engineDeleteEntry(String alias) {
        // Removing an alias changes only this in-memory map, whereas SunMSCAPI's Windows-ROOT
        // store removes the certificate from the Windows system store.
        entries.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        synchronized (entries) {
            return Collections.enumeration(new java.util.ArrayList<>(entries.keySet()));
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return entries.containsKey(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        synchronized (entries) {
            for (Map.Entry<String, Certificate> entry : entries.entrySet()) {
                if (entry.getValue().equals(cert)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}
