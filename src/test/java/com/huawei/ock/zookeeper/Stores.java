package com.huawei.ock.zookeeper;

/**
 * Test stores and KMC key file under src/test/resources, and the system properties that name them.
 * The stores' password is "changeit"; ENCRYPTED is it encrypted with openssl for domain 0.
 */
final class Stores {
    static final String DIR = "src/test/resources/";

    static final String ENCRYPTED = "U2FsdGVkX18YqvnCZ2qcjeGLPLgKJZcNjjCS3PtupRo=";

    static final String SUPERUSER = "zookeeper.X509AuthenticationProvider.superUser";

    private static final String[] PROPERTIES = {"kmc.key.file", SUPERUSER,
        "zookeeper.ssl.keyStore.location", "zookeeper.ssl.keyStore.password",
        "zookeeper.ssl.trustStore.location", "zookeeper.ssl.trustStore.password"};

    /**
     * No instances.
     */
    private Stores() {
    }

    /**
     * Points KMC at the test key file and ZooKeeper at the server key store and the trust store.
     *
     * @param password the store password as written in the settings.
     */
    static void set(String password) {
        System.setProperty("kmc.key.file", DIR + "kmc.key");
        System.setProperty("zookeeper.ssl.keyStore.location", DIR + "server.p12");
        System.setProperty("zookeeper.ssl.keyStore.password", password);
        System.setProperty("zookeeper.ssl.trustStore.location", DIR + "trust.p12");
        System.setProperty("zookeeper.ssl.trustStore.password", password);
    }

    /**
     * Clears the properties that set() and the tests write, and any others given.
     *
     * @param others more property names.
     */
    static void clear(String... others) {
        for (String name : PROPERTIES) {
            System.clearProperty(name);
        }
        for (String name : others) {
            System.clearProperty(name);
        }
    }
}
// vim: et ts=4 sw=4
