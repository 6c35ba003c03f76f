package com.huawei.ock.zookeeper;

import com.huawei.kmc.common.AppException;
import com.huawei.ock.zookeeper.kmc.util.KmcUtil;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.common.ClientX509Util;
import org.apache.zookeeper.common.X509Exception;
import org.apache.zookeeper.common.X509Util;
import org.apache.zookeeper.common.ZKConfig;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.ServerCnxn;
import org.apache.zookeeper.server.auth.X509AuthenticationProvider;

/**
 * OCK identity authenticator based on
 * org.apache.zookeeper.server.auth.X509AuthenticationProvider.
 * It registers under the scheme "ock" returned by getScheme().
 */
public class OCKAuthenticationProvider extends X509AuthenticationProvider {
    private final X509TrustManager ockTrustManager;

    private final X509KeyManager ockKeyManager;

    /**
     * Builds the key and trust managers from the ZooKeeper client SSL settings,
     * decrypting the store passwords with KMC.
     *
     * @throws X509Exception throw when load file fail.
     */
    public OCKAuthenticationProvider() throws X509Exception {
        ZKConfig conf = new ZKConfig();
        try (X509Util x509Util = new ClientX509Util()) {
            String keyStorePassword = conf.getProperty(
                    x509Util.getSslKeystorePasswdProperty(), "");
            try {
                keyStorePassword = KmcUtil.decrypt(keyStorePassword, 0);
            } catch (AppException e) {
                e.printStackTrace();
            }
            X509KeyManager km = null;
            String keyStoreLocation = conf.getProperty(
                    x509Util.getSslKeystoreLocationProperty(), "");
            String keyStoreType = conf.getProperty(
                    x509Util.getSslKeystoreTypeProperty(), "");
            if (!keyStoreLocation.isEmpty()) {
                try {
                    km = X509Util.createKeyManager(keyStoreLocation, keyStorePassword, keyStoreType);
                } catch (X509Exception.KeyManagerException e) {
                    e.printStackTrace();
                }
            }
            String trustStorePassword = conf.getProperty(
                    x509Util.getSslTruststorePasswdProperty(), "");
            try {
                trustStorePassword = KmcUtil.decrypt(trustStorePassword, 0);
            } catch (AppException e) {
                e.printStackTrace();
            }
            // each unset property parses as false
            boolean crlEnabled = Boolean.parseBoolean(conf.getProperty(
                    x509Util.getSslCrlEnabledProperty()));
            boolean ocspEnabled = Boolean.parseBoolean(conf.getProperty(
                    x509Util.getSslOcspEnabledProperty()));
            boolean hostnameVerificationEnabled = Boolean.parseBoolean(conf.getProperty(x509Util.getSslHostnameVerificationEnabledProperty()));
            X509TrustManager tm = null;
            String truststoreLocation = conf.getProperty(x509Util.getSslTruststoreLocationProperty(), "");
            String truststoreType = conf.getProperty(x509Util.getSslTruststoreTypeProperty());
            if (!truststoreLocation.isEmpty()) {
                try {
                    // client hostname verification is always off here
                    tm = X509Util.createTrustManager(truststoreLocation, trustStorePassword,
                            truststoreType, crlEnabled, ocspEnabled, hostnameVerificationEnabled, false);
                } catch (X509Exception.TrustManagerException e) {
                    e.printStackTrace();
                }
            }
            ockTrustManager = tm;
            ockKeyManager = km;
        }
    }

    static final String ZOOKEEPER_OCK_AUTHENTICATIONPROVIDER_SUPERUSER =
            "zookeeper.X509AuthenticationProvider.superUser";

    public String getScheme() {
        return "ock";
    }

    /**
     * When a client connects, the presented cert is checked against the trust
     * manager. If accepted, the client is considered authenticated and gets an Id
     * of this scheme, plus a "super" Id if it is the configured superuser.
     * If the client is not allowed, return KeeperException.Code.AUTHFAILED
     *
     * @return KeeperException.Code.AUTHFAILED if auth fails
     * KeeperException.Code.OK if auth is success
     */
    public KeeperException.Code handleAuthentication(ServerCnxn cnxn, byte[] authData) {
        X509Certificate[] certChain = null;

        if (cnxn.getClientCertificateChain() instanceof X509Certificate[]) {
            certChain = (X509Certificate[]) cnxn.getClientCertificateChain();
        }

        if (certChain == null || certChain.length == 0) {
            return KeeperException.Code.AUTHFAILED;
        }
        if (ockTrustManager == null) {
            return KeeperException.Code.AUTHFAILED;
        }

        X509Certificate clientCert = certChain[0];

        try {
            ockTrustManager.checkClientTrusted(certChain, clientCert.getPublicKey().getAlgorithm());
        } catch (CertificateException ce) {
            return KeeperException.Code.AUTHFAILED;
        }

        String clientId = getClientId(clientCert);

        if (clientId.equals(System.getProperty(ZOOKEEPER_OCK_AUTHENTICATIONPROVIDER_SUPERUSER))) {
            cnxn.addAuthInfo(new Id("super", clientId));
        }
        Id authInfo = new Id(getScheme(), clientId);
        cnxn.addAuthInfo(authInfo);
        return KeeperException.Code.OK;
    }

    /**
     * An id matches if it equals the ACL expression or is the configured superuser.
     *
     * @return true if ids match.
     */
    public boolean matches(String id, String aclExpr) {
        if (System.getProperty(ZOOKEEPER_OCK_AUTHENTICATIONPROVIDER_SUPERUSER) == null) {
            return id.equals(aclExpr);
        } else {
            return id.equals(System.getProperty(ZOOKEEPER_OCK_AUTHENTICATIONPROVIDER_SUPERUSER)) || id.equals(aclExpr);
        }
    }

    public boolean isAuthenticated() {
        return true;
    }

    /**
     * Determine if the client id is a valid zookeeper client ock scheme after parsing.
     * @param id ock client ID
     * @return boolean status if the id is valid or not.
     */
    @Override
    public boolean isValid(String id) {
        return super.isValid(id);
    }

    /**
     * Returns the client id for the given client certificate.
     * @param clientCert X509 client certificate
     * @return OCK Client ID.
     */
    @Override
    protected String getClientId(X509Certificate clientCert) {
        return super.getClientId(clientCert);
    }

    /**
     *
     * @return X509TrustManager used to check the client certificate chain.
     * @throws X509Exception.TrustManagerException if trust manager not set.
     */
    public X509TrustManager getTrustManager() throws X509Exception.TrustManagerException {
        if (ockTrustManager == null) {
            throw new X509Exception.TrustManagerException("No trust manager available");
        }
        return ockTrustManager;
    }

    /**
     *
     * @return X509KeyManager loaded from the configured key store.
     * @throws X509Exception.KeyManagerException if Key manager not set.
     */
    public X509KeyManager getKeyManager() throws X509Exception.KeyManagerException {
        if (ockKeyManager == null) {
            throw new X509Exception.KeyManagerException("No key manager available");
        }
        return ockKeyManager;
    }
}

// vim: et ts=4 sw=4
