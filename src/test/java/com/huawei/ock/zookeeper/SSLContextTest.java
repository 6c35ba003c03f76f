package com.huawei.ock.zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * How the client and server contexts treat store passwords that KMC can't decrypt.
 */
class SSLContextTest {
    /**
     * Clears the system properties that a test set.
     */
    @AfterEach
    void clear() {
        Stores.clear();
    }

    /**
     * The client builds no context from a plain password or without a key store.
     */
    @Test
    void clientRefusesPlainPasswordAndMissingKeyStore() {
        Stores.set("changeit");
        assertThrows(NullPointerException.class, () -> new SSLContext4Client().get());
        Stores.set(Stores.ENCRYPTED);
        System.clearProperty("zookeeper.ssl.keyStore.location");
        assertThrows(NullPointerException.class, () -> new SSLContext4Client().get());
    }

    /**
     * The server goes on with a password that KMC can't decrypt, as written.
     */
    @Test
    void serverUsesPlainPassword() {
        Stores.set("changeit");
        assertEquals("TLSv1.2", new SSLContext4Server().get().getProtocol());
    }
}
// vim: et ts=4 sw=4
