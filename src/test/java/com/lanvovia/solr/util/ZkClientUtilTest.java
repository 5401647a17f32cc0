/*
 * Checks ZkClientUtil's config operations against a standalone ZooKeeper server started once for
 * the class. It covers upload through main, existence checks, deletion, and that calls leave no
 * ZooKeeper client open. Each test uses its own config name because the server and its data last
 * across all the class's tests. Uploads read configsets/activity/conf relative to the working
 * directory.
 */
package com.lanvovia.solr.util;

import java.nio.file.Files;

import org.apache.solr.cloud.ZkTestServer;
import org.apache.solr.common.cloud.SolrZkClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Against a real ZooKeeper server in this JVM. */
public class ZkClientUtilTest {

    private static final String CONF = "configsets/activity/conf";
    private static ZkTestServer zookeeper;
    private static String zkHost;

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        zookeeper = new ZkTestServer(Files.createTempDirectory("zk").toString());
        zookeeper.run();
        zkHost = zookeeper.getZkHost();
    }

    @AfterClass
    public static void stopZooKeeper() throws Exception {
        zookeeper.shutdown();
    }

    @Test
    public void mainUploadsTheConfigDirectory() throws Exception {
        // main takes the ZooKeeper address, the config name and the local directory, in that
        // order, and the files must appear under /configs/ plus the name.
        ZkClientUtil.main(new String[]{zkHost, "uploaded", CONF});
        try (SolrZkClient zk = new SolrZkClient(zkHost, 10000)) {
            assertTrue(zk.exists("/configs/uploaded/solrconfig.xml", true));
            assertTrue(zk.exists("/configs/uploaded/schema.xml", true));
        }
    }

    @Test
    public void isConfigExistsOnlyAfterUpload() throws Exception {
        assertFalse(ZkClientUtil.isConfigExists("checked", zkHost));
        ZkClientUtil.uploadConf("checked", zkHost, CONF);
        assertTrue(ZkClientUtil.isConfigExists("checked", zkHost));
    }

    @Test
    public void deleteConfigRemovesOnlyAnExistingConfig() throws Exception {
        ZkClientUtil.uploadConf("deleted", zkHost, CONF);
        assertTrue(ZkClientUtil.deleteConfig("deleted", zkHost));
        assertFalse(ZkClientUtil.isConfigExists("deleted", zkHost));
        // Deleting a name never uploaded must return false rather than throw.
        assertFalse(ZkClientUtil.deleteConfig("missing", zkHost));
    }

    @Test
    public void eachCallClosesItsZooKeeperClient() throws Exception {
        ZkClientUtil.isConfigExists("closed", zkHost);
        ZkClientUtil.uploadConf("closed", zkHost, CONF);
        ZkClientUtil.deleteConfig("closed", zkHost);
        // After the three calls, no client thread for this server may remain, allowing the
        // helper's wait for threads to close.
        SolrCloudTestBase.assertZooKeeperClients(0, zookeeper.getPort());
    }
}
