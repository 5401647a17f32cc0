/*
 * Truststore file location and password for the SSL auth type. A client built with these values
 * leaves javax.net.ssl.trustStore set to the location, and LanvoviaSolrClientTest asserts this
 * with the JVM's cacerts file.
 */
package com.lanvovia.snyper.config.beans;

import java.io.Serializable;

public class SSLConfigBean implements Serializable {

    private String truststoreLocation;
    private String truststorePassword;

    public String getTruststoreLocation() {
        return truststoreLocation;
    }

    public void setTruststoreLocation(String truststoreLocation) {
        this.truststoreLocation = truststoreLocation;
    }

    public String getTruststorePassword() {
        return truststorePassword;
    }

    public void setTruststorePassword(String truststorePassword) {
        this.truststorePassword = truststorePassword;
    }
}
