/*
 * Starts an in-process ZooKeeper server whose TLS client authentication goes through
 * OCKAuthenticationProvider, then connects a Netty TLS client and checks that its session holds
 * the ock id of its certificate and can write and read a node guarded by that id. ZooKeeper reads
 * the system properties when the server, factory and client are built, so all of them are set
 * before those steps.
 */
package com.huawei.ock.zookeeper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.ClientCnxnSocketNetty;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.client.ZKClientConfig;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.NettyServerCnxnFactory;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A ZooKeeper server and client joined to the plug-in as ZooKeeper's settings join them.
 */
class OCKZooKeeperTest {
    /**
     * The test sets these by index, so their order matters: the provider class for scheme ock, ock
     * as the TLS auth provider, the context supplier, then the factory class that createFactory
     * builds.
     */
    private static final String[] SERVER_PROPERTIES = {"zookeeper.authProvider.ock",
        "zookeeper.ssl.authProvider", "zookeeper.ssl.context.supplier.class", "zookeeper.serverCnxnFactory"};

    /**
     * Clears the system properties that the test set.
     */
    @AfterEach
    void clear() {
        // Also drops every property that Stores.set writes.
        Stores.clear(SERVER_PROPERTIES);
    }

    /**
     * The client connects over TLS, gets the ock id of its certificate and reads a node of that ACL.
     *
     * @param dir the server's data directory.
     * @throws Exception when the server or client fails.
     */
    @Test
    void clientAuthenticatesByCertificateAndUsesOckAcl(@TempDir File dir) throws Exception {
        Stores.set(Stores.ENCRYPTED);
        System.setProperty(SERVER_PROPERTIES[0], OCKAuthenticationProvider.class.getName());
        System.setProperty(SERVER_PROPERTIES[1], "ock");
        System.setProperty(SERVER_PROPERTIES[2], SSLContext4Server.class.getName());
        System.setProperty(SERVER_PROPERTIES[3], NettyServerCnxnFactory.class.getName());
        ZooKeeperServer server = new ZooKeeperServer(dir, dir, 3000);
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory();
        // Port 0 lets the system pick a free port, read back by getLocalPort; true makes the
        // factory serve TLS.
        factory.configure(new InetSocketAddress("127.0.0.1", 0), 10, -1, true);
        factory.startup(server);
        ZKClientConfig config = new ZKClientConfig();
        config.setProperty(ZKClientConfig.ZOOKEEPER_CLIENT_CNXN_SOCKET, ClientCnxnSocketNetty.class.getName());
        config.setProperty(ZKClientConfig.SECURE_CLIENT, "true");
        // Points the client at its own supplier instead of the server supplier set as a system
        // property.
        config.setProperty(SERVER_PROPERTIES[2], SSLContext4Client.class.getName());
        CountDownLatch connected = new CountDownLatch(1);
        // Connecting is asynchronous: the watcher opens the latch on SyncConnected, and the test
        // waits up to 30 seconds for it before any request.
        ZooKeeper zk = new ZooKeeper("127.0.0.1:" + factory.getLocalPort(), 10000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        }, config);
        try {
            assertTrue(connected.await(30, TimeUnit.SECONDS));
            // CN=server is expected because the key store that Stores.set names is server.p12.
            assertTrue(zk.whoAmI().stream().anyMatch(
                info -> "ock".equals(info.getAuthScheme()) && "CN=server".equals(info.getUser())));
            // Only the ock id gets permissions, so the read passes only if the session holds that
            // id.
            zk.create("/x", new byte[]{1}, Collections.singletonList(
                    new ACL(ZooDefs.Perms.ALL, new Id("ock", "CN=server"))), CreateMode.PERSISTENT);
            assertArrayEquals(new byte[]{1}, zk.getData("/x", false, null));
        } finally {
            zk.close();
            factory.shutdown();
            server.shutdown();
        }
    }
}
// vim: et ts=4 sw=4
