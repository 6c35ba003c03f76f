package com.huawei.ock.zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * How the client and server contexts treat store passwords that KMC can't decrypt,
 * and the client's check of the server's host.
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
     * The client refuses a trusted server certificate that doesn't name the host it connects to.
     *
     * @throws IOException when the server socket can't be opened.
     */
    @Test
    void clientRefusesServerOfAnotherHost() throws IOException {
        Stores.set(Stores.ENCRYPTED);
        System.setProperty("zookeeper.ssl.keyStore.location", Stores.DIR + "impostor.p12");
        InetAddress host = InetAddress.getLoopbackAddress();
        try (SSLServerSocket server = (SSLServerSocket) new SSLContext4Server().get()
                .getServerSocketFactory().createServerSocket(0, 1, host)) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    ((SSLSocket) socket).startHandshake();
                } catch (IOException expected) {
                    // the client closes the handshake
                }
            }).start();
            try (SSLSocket client = (SSLSocket) new SSLContext4Client().get()
                    .getSocketFactory().createSocket(host, server.getLocalPort())) {
                assertThrows(SSLHandshakeException.class, client::startHandshake);
            }
        }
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
