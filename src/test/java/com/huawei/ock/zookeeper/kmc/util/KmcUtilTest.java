package com.huawei.ock.zookeeper.kmc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.kmc.common.AppException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * KmcUtil against cipher texts that openssl made with the test key file.
 */
class KmcUtilTest {
    private static final String CHANGEIT_DOMAIN0 = "U2FsdGVkX18YqvnCZ2qcjeGLPLgKJZcNjjCS3PtupRo=";

    private static final String DOMAIN_ONE_DOMAIN1 = "U2FsdGVkX187rnupI6eYTk3oTGvOnWx5H3HjNsEOxDM=";

    /**
     * Clears the key file property.
     */
    @AfterEach
    void clear() {
        System.clearProperty("kmc.key.file");
    }

    /**
     * Each domain decrypts with its own line of the key file.
     *
     * @throws AppException when a decryption fails.
     */
    @Test
    void decryptsWithTheDomainsLine() throws AppException {
        System.setProperty("kmc.key.file", "src/test/resources/kmc.key");
        assertEquals("changeit", KmcUtil.decrypt(CHANGEIT_DOMAIN0, 0));
        assertEquals("domain one", KmcUtil.decrypt(DOMAIN_ONE_DOMAIN1, 1));
    }

    /**
     * No key file, a wrong passphrase, a missing domain and a plain value each throw.
     */
    @Test
    void failuresThrowAppException() {
        assertThrows(AppException.class, () -> KmcUtil.decrypt(CHANGEIT_DOMAIN0, 0));
        System.setProperty("kmc.key.file", "src/test/resources/kmc.key");
        assertThrows(AppException.class, () -> KmcUtil.decrypt(DOMAIN_ONE_DOMAIN1, 0));
        assertThrows(AppException.class, () -> KmcUtil.decrypt(CHANGEIT_DOMAIN0, 2));
        assertThrows(AppException.class, () -> KmcUtil.decrypt("changeit", 0));
    }
}
// vim: et ts=4 sw=4
