package com.huawei.ock.zookeeper;

import com.huawei.kmc.common.AppException;
import com.huawei.ock.zookeeper.kmc.util.KmcUtil;

import java.lang.reflect.Field;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.zookeeper.common.ClientX509Util;
import org.apache.zookeeper.common.X509Exception;
import org.apache.zookeeper.common.X509Util;
import org.apache.zookeeper.common.ZKConfig;

/**
 * Supplies a TLSv1.2 SSL context built from the ZooKeeper client SSL settings,
 * with the store passwords decrypted by KMC.
 *
 */
public class SSLContext4Client implements Supplier<SSLContext> {
    private static final Logger logger = Logger.getLogger(SSLContext4Client.class.getName());

    /**
     * according to the Supplier.get() method requires, this method creates an SSLContext object.
     * @return {@link SSLContext} object.
     */
    @Override
    public SSLContext get() {
        X509Util x509Util = new ClientX509Util();
        ZKConfig config = new ZKConfig();
        KeyManager[] keyManagers = getKeyManagers(x509Util, config);
        if (keyManagers == null) {
            throw new NullPointerException();
        }
        TrustManager[] trustManagers = getTrustManagers(x509Util, config);
        if (trustManagers == null) {
            throw new NullPointerException();
        }
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(keyManagers, trustManagers, null);
            return sslContext;
        } catch (NoSuchAlgorithmException | KeyManagementException sslContextInitException) {
            logger.warning(sslContextInitException.getMessage());
            throw new NullPointerException();
        }
    }

    /**
     * Overwrites the internal value of the given string via reflection.
     * @param input input string
     */
    private static void clearString(String input) {
        try {
            Field value = input.getClass().getDeclaredField("value");
            value.setAccessible(true);
            int size = input.length();
            value.set(input, new char[size]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the key managers from the configured key store, decrypting its password with KMC.
     * @param x509Util supplies the SSL property names.
     * @param config configurations of the platform.
     * @return KeyManager[] with the key manager, an empty array if it can't be created,
     * or null if no key store is set or the password can't be decrypted.
     */
    private KeyManager[] getKeyManagers(X509Util x509Util, ZKConfig config) {
        String location = config.getProperty(x509Util.getSslKeystoreLocationProperty(), "");
        String password = config.getProperty(x509Util.getSslKeystorePasswdProperty(), "");
        String type = config.getProperty(x509Util.getSslKeystoreTypeProperty(), "");
        try {
            password = KmcUtil.decrypt(password, 0);

            if (location.isEmpty()) {
                return null;
            }

            try {
                X509KeyManager keyManager = X509Util.createKeyManager(location, password, type);
                return new KeyManager[]{keyManager};
            } catch (X509Exception.KeyManagerException|
                    IllegalArgumentException keyManagerException) {
                return new KeyManager[]{};
            }
        } catch (AppException e) {
            e.printStackTrace();
            return null;
        } finally {
            clearString(password);
        }
    }

    /**
     * Creates the trust managers from the configured trust store, decrypting its password with KMC.
     * @param x509Util supplies the SSL property names.
     * @param config configurations of the platform.
     * @return TrustManager[] with the trust manager, an empty array if it can't be created,
     * or null if no trust store is set.
     */
    private TrustManager[] getTrustManagers(X509Util x509Util, ZKConfig config) {
        String truststoreLocation = config.getProperty(x509Util.getSslTruststoreLocationProperty(), "");
        String truststorePassword = config.getProperty(x509Util.getSslTruststorePasswdProperty(), "");
        String truststoreType = config.getProperty(x509Util.getSslTruststoreTypeProperty());

        try {
            truststorePassword = KmcUtil.decrypt(truststorePassword, 0);
        } catch (AppException e) {
            e.printStackTrace();
        }
        if (truststoreLocation.isEmpty()) {
            return null;
        }

        try {
            // CRL and OCSP are off; server hostname verification follows its setting, on by default
            X509TrustManager trustManager =
                    X509Util.createTrustManager(
                            truststoreLocation,
                            truststorePassword,
                            truststoreType,
                            false,
                            false,
                            config.getBoolean(x509Util.getSslHostnameVerificationEnabledProperty(), true),
                            false);
            return new TrustManager[] {trustManager};
        } catch (X509Exception.TrustManagerException|
                IllegalArgumentException trustManagerException) {
            return new TrustManager[]{};
        }
    }
}
// vim: et ts=4 sw=4
