package com.huawei.ock.zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.common.X509Exception;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.ServerCnxn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * OCKAuthenticationProvider's rules for certificates, ids and ACLs.
 */
class OCKAuthenticationProviderTest {
    /**
     * Clears the system properties that a test set.
     */
    @AfterEach
    void clear() {
        Stores.clear();
    }

    /**
     * Reads the certificate of a test key store.
     *
     * @param store file name under the test resources.
     * @return the certificate chain of its only key, typed as a TLS session gives it.
     * @throws Exception when the store can't be read.
     */
    private static X509Certificate[] chain(String store) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Stores.DIR + store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        Certificate[] chain = keyStore.getCertificateChain(keyStore.aliases().nextElement());
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    /**
     * Authenticates a connection that presents the given chain.
     *
     * @param provider the provider under test.
     * @param chain    the client's certificates, or null.
     * @param expected the code that handleAuthentication must return.
     * @return the connection, to verify the ids it was given.
     */
    private static ServerCnxn connect(OCKAuthenticationProvider provider, X509Certificate[] chain,
            KeeperException.Code expected) {
        ServerCnxn cnxn = mock(ServerCnxn.class);
        when(cnxn.getClientCertificateChain()).thenReturn(chain);
        assertEquals(expected, provider.handleAuthentication(cnxn, null));
        return cnxn;
    }

    /**
     * No certificate and an untrusted one fail; the superuser gets super beside ock.
     *
     * @throws Exception when a test store can't be read.
     */
    @Test
    void handleAuthenticationChecksTheChain() throws Exception {
        Stores.set(Stores.ENCRYPTED);
        System.setProperty(Stores.SUPERUSER, "CN=server");
        OCKAuthenticationProvider provider = new OCKAuthenticationProvider();
        connect(provider, null, KeeperException.Code.AUTHFAILED);
        connect(provider, chain("other.p12"), KeeperException.Code.AUTHFAILED);
        ServerCnxn cnxn = connect(provider, chain("server.p12"), KeeperException.Code.OK);
        verify(cnxn).addAuthInfo(new Id("super", "CN=server"));
        verify(cnxn).addAuthInfo(new Id("ock", "CN=server"));
    }

    /**
     * An id matches its own ACL expression; the superuser matches any.
     *
     * @throws X509Exception never: no stores are set.
     */
    @Test
    void matchesOwnIdOrSuperuser() throws X509Exception {
        OCKAuthenticationProvider provider = new OCKAuthenticationProvider();
        assertTrue(provider.matches("CN=client", "CN=client"));
        assertFalse(provider.matches("CN=client", "CN=other"));
        System.setProperty(Stores.SUPERUSER, "CN=server");
        assertTrue(provider.matches("CN=server", "CN=other"));
    }

    /**
     * Without stores the provider has no managers to hand ZooKeeper.
     *
     * @throws X509Exception never: no stores are set.
     */
    @Test
    void noStoresNoManagers() throws X509Exception {
        OCKAuthenticationProvider provider = new OCKAuthenticationProvider();
        assertThrows(X509Exception.TrustManagerException.class, provider::getTrustManager);
        assertThrows(X509Exception.KeyManagerException.class, provider::getKeyManager);
    }
}
// vim: et ts=4 sw=4
