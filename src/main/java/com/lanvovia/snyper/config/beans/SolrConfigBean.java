/*
 * Top-level client configuration. authType picks which of the three credential beans applies, and
 * the ZooKeeper bean says where the SolrCloud cluster state is found. The tests fill only the bean
 * that matches authType and leave the others null, and nothing in this class checks that the
 * matching one is set.
 */
package com.lanvovia.snyper.config.beans;

import com.lanvovia.snyper.authentication.beans.KerberosBean;
import com.lanvovia.snyper.authentication.beans.KrbWithTruststoreBean;

import java.io.Serializable;

public class SolrConfigBean implements Serializable {

    /**
     * Names of collections the wider program works with; nothing in this class uses them.
     */
    public static enum COLLECTION_NAME {
        LOOKUP, ENTITYMETADATA, WATCHLIST, RISKSCORE, DAILYVIOLATIONSUMMARY, WHITELIST, ACTIVITY, TPI,
        IPMAPPING, CONTROLCORE, VIOLATIONCONTROLCORE, VIOLATION, ENTITYRELATION, USERS;
    }

    /**
     * KERBEROS pairs with kerberosBean, KERBEROS_WITH_TRUSTSTORE with kerberosWithTruststoreBean,
     * SSL with sslBean, and NOAUTH with none of them.
     */
    public static enum AUTH_TYPE {
        KERBEROS, KERBEROS_WITH_TRUSTSTORE, SSL, NOAUTH;
    }

    private AUTH_TYPE authType;
    private ZookeeperConfigBean zookeeperConfigBean;
    private KerberosBean kerberosBean;
    private KrbWithTruststoreBean kerberosWithTruststoreBean;
    private SSLConfigBean sslBean;

    public AUTH_TYPE getAuthType() {
        return authType;
    }

    public void setAuthType(AUTH_TYPE authType) {
        this.authType = authType;
    }

    public ZookeeperConfigBean getZookeeperConfigBean() {
        return zookeeperConfigBean;
    }

    public void setZookeeperConfigBean(ZookeeperConfigBean zookeeperConfigBean) {
        this.zookeeperConfigBean = zookeeperConfigBean;
    }

    public KerberosBean getKerberosBean() {
        return kerberosBean;
    }

    public void setKerberosBean(KerberosBean kerberosBean) {
        this.kerberosBean = kerberosBean;
    }

    public KrbWithTruststoreBean getKerberosWithTruststoreBean() {
        return kerberosWithTruststoreBean;
    }

    public void setKerberosWithTruststoreBean(KrbWithTruststoreBean kerberosWithTruststoreBean) {
        this.kerberosWithTruststoreBean = kerberosWithTruststoreBean;
    }

    public SSLConfigBean getSslBean() {
        return sslBean;
    }

    public void setSslBean(SSLConfigBean sslBean) {
        this.sslBean = sslBean;
    }
}
