/*
 * Adds a truststore file path and its password to the Kerberos settings for the
 * KERBEROS_WITH_TRUSTSTORE auth type. After a client is built with this bean, the tests expect
 * javax.net.ssl.trustStore to equal this path.
 */
package com.lanvovia.snyper.authentication.beans;

public class KrbWithTruststoreBean extends KerberosBean {

    private String trustStorePath;
    private String trustStorePassword;

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }
}
