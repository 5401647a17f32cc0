/*
 * Tests LanvoviaSolrClient against the shared two-node cluster, covering several areas. These are
 * connection under each auth type and failures that must surface as SnyperException or
 * SolrServerException. They also cover indexing and commit, deletes, cursor-mark paging and
 * streaming through queryAndExecute, bulk id lookup, and shutdown. createActivity builds one
 * NOAUTH client for a two-shard "activity" collection, and every test writes into that same
 * collection, keeping its documents apart by accountresourcekey prefix. Several tests change
 * JVM-wide state (system properties, Hadoop's UGI configuration, Jetty delays) and restore it in
 * finally blocks so later tests start from the usual setup.
 */
package com.lanvovia.solr.util;

import com.lanvovia.snyper.authentication.beans.KrbWithTruststoreBean;
import com.lanvovia.snyper.common.SnyperException;
import com.lanvovia.snyper.config.beans.SSLConfigBean;
import com.lanvovia.snyper.config.beans.SolrConfigBean;
import com.lanvovia.snyper.config.beans.SolrConfigBean.AUTH_TYPE;
import com.lanvovia.snyper.kerberos.security.KerberosSecurityUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LanvoviaSolrClientTest extends SolrCloudTestBase {

    private static LanvoviaSolrClient client;

    @BeforeClass
    public static void createActivity() throws Exception {
        client = new LanvoviaSolrClient(config(AUTH_TYPE.NOAUTH), "activity");
        new LanvoviaCollectionAdminRequest.Create("activity", "activity", 2, 1).process(client);
        waitForCollection("activity");
    }

    /**
     * The cacerts truststore shipped with the running Java installation, which gives the SSL-typed
     * configs a readable file to load.
     */
    private static final String CACERTS = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString();

    /**
     * kerberos() fills the JAAS, principal and keytab fields the subclass inherits, and the
     * truststore fields are added on top.
     */
    private static SolrConfigBean kerberosWithTruststoreConfig() throws Exception {
        SolrConfigBean krbSsl = config(AUTH_TYPE.KERBEROS_WITH_TRUSTSTORE);
        krbSsl.setKerberosWithTruststoreBean(kerberos(new KrbWithTruststoreBean()));
        krbSsl.getKerberosWithTruststoreBean().setTrustStorePath(CACERTS);
        krbSsl.getKerberosWithTruststoreBean().setTrustStorePassword("changeit");
        return krbSsl;
    }

    @Test
    public void connectsWithEveryAuthType() throws Exception {
        // Three documents are indexed first so each client must actually reach Solr and count
        // them, not merely be constructed.
        index(client, "activity", "auth", 3);
        SolrConfigBean ssl = config(AUTH_TYPE.SSL);
        ssl.setSslBean(new SSLConfigBean());
        ssl.getSslBean().setTruststoreLocation(CACERTS);
        ssl.getSslBean().setTruststorePassword("changeit");

        for (SolrConfigBean config : Arrays.asList(config(AUTH_TYPE.NOAUTH), ssl, kerberosConfig(), kerberosWithTruststoreConfig())) {
            LanvoviaSolrClient c = new LanvoviaSolrClient(config, "activity");
            // Only the two KERBEROS-prefixed types must leave a UGI on the client; the type name
            // serves as the failure message.
            assertEquals(config.getAuthType().name(), config.getAuthType().name().startsWith("KERBEROS"), c.getUgi() != null);
            // NOAUTH and KERBEROS must leave javax.net.ssl.trustStore unset, while SSL and
            // KERBEROS_WITH_TRUSTSTORE must set it to CACERTS. Because KERBEROS runs right after
            // SSL in the list, this also checks that a new client clears what the previous one
            // set.
            assertEquals(config.getAuthType() == AUTH_TYPE.NOAUTH || config.getAuthType() == AUTH_TYPE.KERBEROS ? null : CACERTS,
                    System.getProperty("javax.net.ssl.trustStore"));
            assertEquals(3, count(c, "activity", "auth"));
            c.shutdown();
        }
    }

    /** Hadoop's Kerberos authentication on, with no keytab at the bean's path: the login fails. */
    @Test
    public void failedKeytabLoginEndsInSnyperException() throws Exception {
        // The realm and KDC properties give Hadoop's Kerberos setup something to read. Switching
        // hadoop.security.authentication to kerberos turns the keytab login into a real one, which
        // fails because no keytab file exists.
        System.setProperty("java.security.krb5.realm", "EXAMPLE.COM");
        System.setProperty("java.security.krb5.kdc", "localhost");
        Configuration kerberosOn = new Configuration();
        kerberosOn.set("hadoop.security.authentication", "kerberos");
        UserGroupInformation.setConfiguration(kerberosOn);
        try {
            for (SolrConfigBean config : Arrays.asList(kerberosConfig(), kerberosWithTruststoreConfig())) {
                try {
                    new LanvoviaSolrClient(config, "activity");
                    fail(config.getAuthType() + " client built without a login");
                } catch (SnyperException expected) {
                    // The cause must be the IOException from the failed login, carried as the
                    // SnyperException's cause.
                    assertTrue(expected.getCause().toString(), expected.getCause() instanceof IOException);
                }
            }
        } finally {
            // Puts back simple authentication and clears the krb5 and SSL properties, so later
            // Kerberos clients log in without a KDC again.
            UserGroupInformation.setConfiguration(new Configuration());
            System.clearProperty("java.security.krb5.realm");
            System.clearProperty("java.security.krb5.kdc");
            KerberosSecurityUtil.clearExistingSSLProps();
        }
    }

    @Test(expected = SnyperException.class)
    public void zooKeeperWhereNothingListensEndsInSnyperException() throws Exception {
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there. Connecting therefore fails, and the 1000 ms timeout keeps that failure quick.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SolrConfigBean config = config(AUTH_TYPE.NOAUTH);
        config.getZookeeperConfigBean().setServers("localhost:" + port);
        config.getZookeeperConfigBean().setConnectionTimeout(1000);
        new LanvoviaSolrClient(config, "activity");
    }

    @Test
    public void indexCommitAndQueryPlainAndThroughUgi() throws Exception {
        LanvoviaSolrClient krb = new LanvoviaSolrClient(kerberosConfig(), "activity");
        for (LanvoviaSolrClient c : Arrays.asList(client, krb)) {
            // Keys are prefixed per client so the counts from the two passes do not mix.
            String key = c.getUgi() == null ? "plain" : "krb";
            UpdateRequest update = new UpdateRequest();
            SolrInputDocument doc = LanvoviaSolrClient.getSolrInputDocument();
            doc.addField("eventid", key + "1");
            doc.addField("accountresourcekey", key);
            update.add(doc);
            c.request(update);
            // Before a commit the new document is not visible to search, so the count is 0; the
            // commit on "activity" makes it 1.
            assertEquals(0, count(c, "activity", key));
            c.commit("activity");
            assertEquals(1, count(c, "activity", key));
            // The same UpdateRequest is sent again after the document's id is changed in place,
            // which adds a second document. This time the no-argument commit must make it visible,
            // giving 2.
            doc.setField("eventid", key + "2");
            c.request(update);
            c.commit();
            assertEquals(2, count(c, "activity", key));
        }
        krb.shutdown();
    }

    /** Each node answers its next request after 10 s; the client gives up after 1 s. */
    @Test
    public void updatesThroughUgiThrowWhenSolrTimesOut() throws Exception {
        LanvoviaSolrClient krb = new LanvoviaSolrClient(kerberosConfig(), "activity");
        // Sets a 1 s socket read timeout on the HTTP client beneath the Kerberos client.
        HttpClientUtil.setSoTimeout(krb.getCloudSolrClient().getLbClient().getHttpClient(), 1000);
        UpdateRequest commit = new UpdateRequest();
        commit.setAction(AbstractUpdateRequest.ACTION.COMMIT, true, true);
        // Four update paths run on the Kerberos client: a raw commit request, deleteByQuery, and
        // both commit forms.
        List<Callable<Object>> updates = Arrays.asList(() -> krb.request(commit),
                () -> krb.deleteByQuery("accountresourcekey:none", 0), krb::commit, () -> krb.commit("activity"));
        for (Callable<Object> update : updates) {
            // The delay covers only the next request per node, so it is armed again for each
            // update. It is unset in finally so a failed assertion does not leave the nodes slow
            // for later tests.
            cluster.getJettySolrRunners().forEach(jetty -> jetty.getDebugFilter().addDelay("slow", 1, 10000));
            try {
                fail("answered " + update.call());
            } catch (SolrServerException expected) {
                // The failure must trace back to the socket read timeout, not to some other server
                // error.
                assertTrue(expected.toString(), expected.getRootCause() instanceof SocketTimeoutException);
            } finally {
                cluster.getJettySolrRunners().forEach(jetty -> jetty.getDebugFilter().unsetDelay());
            }
        }
        krb.shutdown();
    }

    @Test
    public void deleteByQueryRemovesMatchingDocuments() throws Exception {
        index(client, "activity", "delete", 3);
        index(client, "activity", "keep", 1);
        // Only documents whose accountresourcekey is delete may go; the keep document, in the same
        // collection, must survive.
        client.deleteByQuery("accountresourcekey:delete", 0);
        client.commit("activity");
        assertEquals(0, count(client, "activity", "delete"));
        assertEquals(1, count(client, "activity", "keep"));
    }

    @Test
    public void queryAndExecutePagesWithCursorMark() throws Exception {
        // 10005 matches exceed one page. The first batch must hold 10000 documents and the rest
        // must arrive after the cursor advances, for 10005 in all.
        index(client, "activity", "page", 10005);
        Set<Object> ids = new HashSet<>();
        List<Integer> batches = new ArrayList<>();
        // Ids go into a set, so a document delivered twice across pages would leave the set below
        // 10005.
        LanvoviaSolrClient.ExecuteOnSolrDocs<Void> collect = (docs, params) -> {
            docs.forEach(d -> ids.add(d.get("eventid")));
            batches.add(docs.size());
            return null;
        };
        assertEquals(LanvoviaSolrClient.QUERY_STATUS.COMPLETED,
                client.queryAndExecute(new SolrQuery("accountresourcekey:page"), "activity", "eventid", new HashMap<>(), collect, -1L));
        assertEquals(10005, ids.size());
        assertEquals(10000, (int) batches.get(0));
        assertEquals(10005, batches.stream().mapToInt(Integer::intValue).sum());
        // The last argument caps results: -1 let all pages through as COMPLETED, while 100 against
        // 10005 matches must report INCOMPLETE.
        assertEquals(LanvoviaSolrClient.QUERY_STATUS.INCOMPLETE,
                client.queryAndExecute(new SolrQuery("accountresourcekey:page"), "activity", "eventid", new HashMap<>(), collect, 100L));
    }

    @Test
    public void streamingExportsThroughCloudSolrStream() throws Exception {
        index(client, "activity", "stream", 25);
        // A fresh client, so turning on streaming does not change the shared client the other
        // tests use.
        LanvoviaSolrClient streaming = new LanvoviaSolrClient(config(AUTH_TYPE.NOAUTH), "activity");
        // ZooKeeper client threads are counted before streaming starts. The same count at the end
        // shows the streams closed every ZooKeeper connection they opened, including in the error
        // case.
        long zooKeeperClients = zooKeeperClients(cluster.getZkServer().getPort());
        streaming.enableStreaming(true);
        SolrDocumentList seen = new SolrDocumentList();
        LanvoviaSolrClient.ExecuteOnSolrDocs<Void> collect = (docs, params) -> {
            seen.addAll(docs);
            return null;
        };
        assertEquals(LanvoviaSolrClient.QUERY_STATUS.COMPLETED,
                streaming.queryAndExecute(new SolrQuery("accountresourcekey:stream"), "activity", "eventid", new HashMap<>(), collect, -1L));
        assertEquals(25, seen.size());
        // Streamed documents must carry their stored fields with types intact. index() added
        // eventtime as the int 7, and it comes back as the long 7L.
        SolrDocument doc = seen.stream().filter(d -> "stream7".equals(d.get("eventid"))).findFirst().get();
        assertEquals("more 7", doc.get("eventdata_3"));
        assertEquals(7L, doc.get("eventtime"));
        assertEquals(LanvoviaSolrClient.QUERY_STATUS.INCOMPLETE,
                streaming.queryAndExecute(new SolrQuery("accountresourcekey:stream"), "activity", "eventid", new HashMap<>(), collect, 10L));
        // A collection that does not exist must give ERROR instead of an exception.
        assertEquals(LanvoviaSolrClient.QUERY_STATUS.ERROR,
                streaming.queryAndExecute(new SolrQuery("*:*"), "missing", "eventid", new HashMap<>(), collect, -1L));
        assertZooKeeperClients(zooKeeperClients, cluster.getZkServer().getPort());
        streaming.shutdown();
    }

    @Test
    public void deprecatedQueryAndExecuteSpansCollections() throws Exception {
        // activity2 has one shard. The query multi* matches both prefixes, so the expected set
        // holds four ids from activity and three from activity2.
        new LanvoviaCollectionAdminRequest.Create("activity2", "activity", 1, 1).process(client);
        waitForCollection("activity2");
        index(client, "activity", "multi", 4);
        index(client, "activity2", "multi2_", 3);
        Set<Object> ids = new HashSet<>();
        client.queryAndExecute("accountresourcekey:multi*", Arrays.asList("activity", "activity2"), "eventid", new HashMap<>(),
                (docs, params) -> {
                    docs.forEach(d -> ids.add(d.get("eventid")));
                    return null;
                });
        assertEquals(new HashSet<>(Arrays.asList("multi0", "multi1", "multi2", "multi3", "multi2_0", "multi2_1", "multi2_2")), ids);
    }

    @Test
    public void bulkKeysQueryFindsExistingIdsAcrossBatches() throws Exception {
        // 1200 ids are requested against 1100 indexed. The result must hold exactly the 1100 that
        // exist, with the missing 100 dropped.
        index(client, "activity", "bulk", 1100);
        String[] ids = new String[1200];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = "bulk" + i; // bulk1100 to bulk1199 do not exist; 1000 such ids overflow a GET's 8 KB header
        }
        SolrDocumentList found = client.bulkKeysQuery(ids, "activity");
        assertEquals(1100, found.size());
        // A single-id array must also work and return the stored document with its eventid.
        assertEquals("bulk5", client.bulkKeysQuery(new String[]{"bulk5"}, "activity").get(0).get("eventid"));
    }

    @Test
    public void isPossibleAnalysisErrorTellsAnalysisFailures() throws Exception {
        // A separate client, so setting its id field does not affect the shared one.
        LanvoviaSolrClient routing = new LanvoviaSolrClient(config(AUTH_TYPE.NOAUTH), "activity");
        routing.setIdField("eventid");
        SolrInputDocument doc = LanvoviaSolrClient.getSolrInputDocument();
        doc.addField("eventid", "immense");
        // A single 40000-character term, beyond Lucene's 32766-byte term limit. Solr must reject
        // the document while analysing it, and isPossibleAnalysisError must recognise the
        // resulting exception.
        char[] term = new char[40000];
        Arrays.fill(term, 'x');
        doc.addField("eventdata", new String(term));
        UpdateRequest update = new UpdateRequest();
        update.add(doc);
        try {
            routing.request(update);
            fail("an immense term was indexed");
        } catch (Exception e) {
            assertTrue(e.toString(), LanvoviaSolrClient.isPossibleAnalysisError(e));
        }
        // An IOException whose message merely contains the phrase must not count, so the check is
        // more than a message match.
        assertFalse(LanvoviaSolrClient.isPossibleAnalysisError(new IOException("possible analysis error")));
        routing.shutdown();
    }

    @Test
    public void shutdownClosesTheClient() throws Exception {
        LanvoviaSolrClient closing = new LanvoviaSolrClient(config(AUTH_TYPE.NOAUTH), "activity");
        // The same query that succeeds before shutdown must throw after it.
        assertNotNull(closing.query(new SolrQuery("*:*")));
        closing.shutdown();
        try {
            closing.query(new SolrQuery("*:*"));
            fail("query after shutdown");
        } catch (Exception expected) {
            // the closed client refuses further requests
        }
    }
}
