/*
 * Gives each test class its own cluster, started before the class and shut down after it. Helpers
 * build client configurations aimed at that cluster, index and count documents, and wait on
 * ZooKeeper-visible state. The cluster is held in a static field, so it and everything created in
 * it are shared by all tests of one class. config() must run after startCluster because it reads
 * the ZooKeeper address from the running cluster. index and count both key documents by
 * accountresourcekey, which is how tests keep their data apart.
 */
package com.lanvovia.solr.util;

import com.lanvovia.snyper.authentication.beans.KerberosBean;
import com.lanvovia.snyper.config.beans.SolrConfigBean;
import com.lanvovia.snyper.config.beans.ZookeeperConfigBean;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.cloud.AbstractDistribZkTestBase;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrInputDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import static org.junit.Assert.assertEquals;

/**
 * One real 2-node SolrCloud (Solr 6.6.6 on Jetty with a real ZooKeeper, in this JVM) per test class,
 * with the activity configset uploaded as "activity".
 */
public abstract class SolrCloudTestBase {

    protected static MiniSolrCloudCluster cluster;

    @BeforeClass
    public static void startCluster() throws Exception {
        cluster = new MiniSolrCloudCluster(2, Files.createTempDirectory("solr"), JettyConfig.builder().setContext("/solr").build());
        // The configset path is relative, so the tests must run with the project root as working
        // directory.
        cluster.uploadConfigDir(new File("configsets/activity/conf"), "activity");
        // Connecting the cluster's own client up front lets tests call waitForState and read its
        // ZkStateReader straight away.
        cluster.getSolrClient().connect();
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        cluster.shutdown();
    }

    protected static SolrConfigBean config(SolrConfigBean.AUTH_TYPE authType) {
        ZookeeperConfigBean zookeeper = new ZookeeperConfigBean();
        zookeeper.setServers(cluster.getZkServer().getZkAddress());
        // Every test client gets a 15000 ms ZooKeeper connection timeout.
        zookeeper.setConnectionTimeout(15000);
        SolrConfigBean config = new SolrConfigBean();
        config.setAuthType(authType);
        config.setZookeeperConfigBean(zookeeper);
        return config;
    }

    /**
     * No KDC here: Hadoop keeps its simple authentication, so the keytab login answers the current user
     * and the client takes its ugi.doAs branches. Krb5HttpClientConfigurer only needs a readable JAAS file.
     */
    protected static <T extends KerberosBean> T kerberos(T bean) throws Exception {
        // Each call writes a new temporary JAAS file with one Krb5LoginModule entry named
        // SolrTest.
        Path jaas = Files.createTempFile("jaas", ".conf");
        Files.write(jaas, Collections.singletonList("SolrTest {\n com.sun.security.auth.module.Krb5LoginModule required;\n};"));
        bean.setJaasConfFilePath(jaas.toString());
        bean.setPrincipal("solr/localhost@EXAMPLE.COM");
        // The keytab path sits next to the JAAS file, but no file is created there; the
        // failed-login test relies on its absence.
        bean.setKeyTabPath(jaas.getParent().resolve("solr.keytab").toString());
        return bean;
    }

    protected static SolrConfigBean kerberosConfig() throws Exception {
        SolrConfigBean config = config(SolrConfigBean.AUTH_TYPE.KERBEROS);
        config.setKerberosBean(kerberos(new KerberosBean()));
        return config;
    }

    /** Waits up to 10 s for this JVM to hold expected open ZooKeeper clients of the server on port, then asserts it. */
    protected static void assertZooKeeperClients(long expected, int port) throws InterruptedException {
        // Rechecks until the count matches, so a connection whose thread is still closing does not
        // fail the assertion too early.
        for (int wait = 0; zooKeeperClients(port) != expected && wait < 100; wait++) {
            Thread.sleep(100);
        }
        assertEquals(expected, zooKeeperClients(port));
    }

    protected static long zooKeeperClients(int port) {
        // Counts live threads named like ZooKeeper client send threads, which end in the server's
        // address in parentheses. For example, a name ending ":2181)" counts toward port 2181
        // only.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().contains("-SendThread(") && t.getName().endsWith(":" + port + ")")).count();
    }

    protected static void waitForCollection(String collection) throws Exception {
        // Waits with verbose output off and failure on timeout on, so the test fails if replicas
        // are not active within 90 s.
        AbstractDistribZkTestBase.waitForRecoveriesToFinish(collection, cluster.getSolrClient().getZkStateReader(), false, true, 90);
    }

    /** Indexes count documents eventid=prefix+i, accountresourcekey=prefix, and commits. */
    protected static void index(LanvoviaSolrClient client, String collection, String prefix, int count) throws Exception {
        UpdateRequest update = new UpdateRequest();
        for (int i = 0; i < count; i++) {
            SolrInputDocument doc = LanvoviaSolrClient.getSolrInputDocument();
            doc.addField("eventid", prefix + i);
            doc.addField("accountresourcekey", prefix);
            // eventtime gets the int i, which the streaming test reads back as a long.
            doc.addField("eventtime", i);
            doc.addField("eventdata", "data " + i);
            doc.addField("eventdata_3", "more " + i);
            update.add(doc);
        }
        // The collection parameter sends the update to the named collection, not to the client's
        // default one.
        update.setParam("collection", collection);
        client.request(update);
        // Commits so counts and queries see the documents at once.
        client.commit(collection);
    }

    protected static long count(LanvoviaSolrClient client, String collection, String prefix) throws Exception {
        SolrQuery query = new SolrQuery("accountresourcekey:" + prefix);
        query.set("collection", collection);
        // Returns numFound, the total number of matches, not the size of the returned page.
        return client.query(query).getResults().getNumFound();
    }
}
