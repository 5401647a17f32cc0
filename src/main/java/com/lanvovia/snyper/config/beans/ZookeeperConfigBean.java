/*
 * Connect string and timeout for reaching ZooKeeper. The test base points it at the embedded
 * server with a 15000 ms timeout. One test uses 1000 ms against an unused port so the connection
 * fails fast.
 */
package com.lanvovia.snyper.config.beans;

import java.io.Serializable;

public class ZookeeperConfigBean implements Serializable {

    /** ZooKeeper connect string, for example host1:2181,host2:2181/solr */
    private String servers;
    /** in milliseconds */
    private int connectionTimeout;

    public String getServers() {
        return servers;
    }

    public void setServers(String servers) {
        this.servers = servers;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }
}
