/*
 * Holds what a Kerberos login needs: a JAAS configuration file path, a principal and a keytab
 * path. It is serializable, so a SolrConfigBean holding it can be serialized too.
 */
package com.lanvovia.snyper.authentication.beans;

import java.io.Serializable;

public class KerberosBean implements Serializable {

    private String jaasConfFilePath;
    private String principal;
    private String keyTabPath;

    public String getJaasConfFilePath() {
        return jaasConfFilePath;
    }

    public void setJaasConfFilePath(String jaasConfFilePath) {
        this.jaasConfFilePath = jaasConfFilePath;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getKeyTabPath() {
        return keyTabPath;
    }

    public void setKeyTabPath(String keyTabPath) {
        this.keyTabPath = keyTabPath;
    }
}
