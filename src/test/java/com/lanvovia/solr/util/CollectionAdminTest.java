/*
 * Exercises the collection admin requests and replica helpers of LanvoviaSolrClient against the
 * two-node cluster that SolrCloudTestBase starts. connect() opens one NOAUTH client and records
 * the live node names once, and tests that place replicas pick nodes 0 and 1 from that list. Each
 * test creates its own collection under a distinct name, because the cluster and every collection
 * made in it last for the whole class. Assertions read collection state back through the client's
 * ZkStateReader. Waits go through the cluster's own client with a 90 s limit.
 */
package com.lanvovia.solr.util;

import com.lanvovia.snyper.config.beans.SolrConfigBean.AUTH_TYPE;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.response.RequestStatusState;
import org.apache.solr.common.cloud.CollectionStatePredicate;
import org.apache.solr.common.cloud.DocCollection;
import org.apache.solr.common.cloud.Replica;
import org.apache.solr.common.cloud.Slice;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class CollectionAdminTest extends SolrCloudTestBase {

    private static LanvoviaSolrClient client;
    /**
     * Live node names as the cluster state gave them at startup; with two nodes, get(0) and get(1)
     * are different nodes.
     */
    private static List<String> nodes;

    @BeforeClass
    public static void connect() throws Exception {
        client = new LanvoviaSolrClient(config(AUTH_TYPE.NOAUTH), null);
        nodes = new ArrayList<>(client.getZkStateReader().getClusterState().getLiveNodes());
    }

    /**
     * Reads the client's current view of cluster state, so it returns null when the collection is
     * absent from that view.
     */
    private static DocCollection collection(String name) {
        return client.getZkStateReader().getClusterState().getCollectionOrNull(name);
    }

    /**
     * Waits through the test cluster's own client, not the client under test, and fails once 90 s
     * pass without the predicate holding.
     */
    private static void waitFor(String name, CollectionStatePredicate predicate) throws Exception {
        cluster.getSolrClient().waitForState(name, 90, TimeUnit.SECONDS, predicate);
    }

    /**
     * Checks the response succeeded and has one status entry and one core entry per expected core.
     * Each core name must begin with the collection name plus an underscore. It then waits for
     * recoveries so later reads see active replicas.
     */
    private static void assertCreated(LanvoviaCollectionAdminResponse response, String name, int cores) throws Exception {
        assertTrue(response.toString(), response.isSuccess());
        assertEquals(cores, response.getCollectionStatus().size());
        assertEquals(cores, response.getCollectionCoresStatus().size());
        response.getCollectionCoresStatus().keySet().forEach(core -> assertTrue(core, core.startsWith(name + "_")));
        waitForCollection(name);
    }

    /**
     * Builds a create request with the implicit router. Shards are named in a comma-separated
     * list, each gets one replica, and maxShardsPerNode caps how many shards one node may host.
     */
    private static LanvoviaCollectionAdminRequest.Create implicit(String name, String shards, int maxShardsPerNode) {
        LanvoviaCollectionAdminRequest.Create create = new LanvoviaCollectionAdminRequest.Create();
        create.setCollectionName(name);
        create.setConfigName("activity");
        create.setReplicationFactor(1);
        create.setRouterName("implicit");
        create.setShards(shards);
        create.setMaxShardsPerNode(maxShardsPerNode);
        return create;
    }

    @Test
    public void createInEachForm() throws Exception {
        // Two shards times one replica gives the two cores asserted, and the slice count confirms
        // that the 2 was taken as the shard count.
        assertCreated(new LanvoviaCollectionAdminRequest.Create("plain", "activity", 2, 1).process(client), "plain", 2);
        assertEquals(2, collection("plain").getSlices().size());

        // One shard with two replicas under a rule allowing fewer than two replicas of a shard per
        // node. The two cores must therefore land on both nodes, which the node set checks.
        assertCreated(new LanvoviaCollectionAdminRequest.Create("ruled", "activity", 1, 2, "shard:*,replica:<2,node:*").process(client), "ruled", 2);
        assertNotNull(collection("ruled").get("rule"));
        HashSet<String> ruledNodes = new HashSet<>();
        collection("ruled").getReplicas().forEach(r -> ruledNodes.add(r.getNodeName()));
        assertEquals(2, ruledNodes.size());

        LanvoviaCollectionAdminRequest.Create create = new LanvoviaCollectionAdminRequest.Create();
        create.setCollectionName("filled");
        create.setConfigName("activity");
        create.setNumShards(1);
        create.setReplicationFactor(2);
        // The setter-built form is sent through a separate Kerberos-configured client and must
        // still create two cores for one shard with replication factor 2.
        assertCreated(create.process(new LanvoviaSolrClient(kerberosConfig(), null)), "filled", 2);
        assertEquals(2, collection("filled").getReplicas().size());
    }

    @Test
    public void createOptionsReachSolr() throws Exception {
        // maxShardsPerNode 3 lets both implicit shards sit on one node, and createNodeSet then
        // forces that node: every replica must end up on nodes.get(0).
        LanvoviaCollectionAdminRequest.Create create = implicit("routed", "east,west", 3);
        create.setRouterField("accountresourcekey");
        create.setCreateNodeSet(nodes.get(0));
        assertCreated(create.process(client), "routed", 2);
        DocCollection routed = collection("routed");
        // The router settings come back as a map inside the collection state. Its name and field
        // entries show that both setter values reached Solr.
        Map<?, ?> router = (Map<?, ?>) routed.get("router");
        assertEquals("implicit", router.get("name"));
        assertEquals("accountresourcekey", router.get("field"));
        assertNotNull(routed.getSlice("east"));
        assertNotNull(routed.getSlice("west"));
        assertEquals(3, routed.getMaxShardsPerNode());
        routed.getReplicas().forEach(r -> assertEquals(nodes.get(0), r.getNodeName()));
    }

    @Test
    public void createShardReloadAndAddReplica() throws Exception {
        // maxShardsPerNode 10 leaves room for the three shards and their extra replicas below, six
        // cores on two nodes.
        assertCreated(implicit("grown", "a", 10).process(client), "grown", 1);

        // Shards b and c are added through the two CreateShard forms. The wait for three active
        // slices comes before AddReplica targets b and c.
        assertTrue(new LanvoviaCollectionAdminRequest.CreateShard("grown", "b").process(client).isSuccess());
        LanvoviaCollectionAdminRequest.CreateShard createShard = new LanvoviaCollectionAdminRequest.CreateShard();
        createShard.setCollectionName("grown");
        createShard.setShardName("c");
        assertTrue(createShard.process(client).isSuccess());
        waitFor("grown", (live, c) -> c != null && c.getActiveSlices().size() == 3);

        assertTrue(new LanvoviaCollectionAdminRequest.Reload("grown").process(client).isSuccess());

        assertTrue(new LanvoviaCollectionAdminRequest.AddReplica("grown", "a").process(client).isSuccess());
        // processAsync returns a request id instead of a response. The test then polls Solr's
        // request status until COMPLETED, for up to 90 s.
        String requestId = new LanvoviaCollectionAdminRequest.AddReplica("grown", "b").processAsync(client);
        assertEquals(RequestStatusState.COMPLETED, CollectionAdminRequest.requestStatus(requestId).waitFor(client.getCloudSolrClient(), 90));
        // This form names a target node, and the final check confirms that shard c got a replica
        // there.
        assertTrue(new LanvoviaCollectionAdminRequest.AddReplica("grown", "c", nodes.get(1)).process(client).isSuccess());
        // Each shard must reach two replicas: the original one plus the one added above.
        waitFor("grown", (live, c) -> c.getSlice("a").getReplicas().size() == 2 && c.getSlice("b").getReplicas().size() == 2
                && c.getSlice("c").getReplicas().size() == 2);
        assertTrue(collection("grown").getSlice("c").getReplicas().stream().anyMatch(r -> nodes.get(1).equals(r.getNodeName())));
    }

    @Test
    public void applyOnReplicasAddsASecondReplicaOnAnotherNode() throws Exception {
        // Two shards with one replica each. applyOnReplicas must leave every slice with replicas
        // on two distinct nodes, all of them active and none of them down.
        new LanvoviaCollectionAdminRequest.Create("single", "activity", 2, 1).process(client);
        waitForCollection("single");
        client.applyOnReplicas("single");
        waitForCollection("single");
        for (Slice slice : client.getCollections(client, "single")) {
            HashSet<String> onNodes = new HashSet<>();
            for (Replica replica : slice.getReplicas()) {
                onNodes.add(replica.getNodeName());
                assertTrue(client.isReplicaActive(replica));
                assertFalse(LanvoviaSolrClient.isReplicaDown(replica));
                // getCoreName must agree with the core property stored in the replica's state.
                assertEquals(replica.getStr("core"), LanvoviaSolrClient.getCoreName(replica));
            }
            assertEquals(2, onNodes.size());
        }
    }

    /**
     * The 90 s timeout fails the test if adding a replica to a node that is not live hangs instead
     * of returning.
     */
    @Test(timeout = 90000)
    public void addReplicaToANodeThatIsNotLiveEndsWithoutAReplica() throws Exception {
        new LanvoviaCollectionAdminRequest.Create("unmoved", "activity", 1, 1).process(client);
        waitForCollection("unmoved");
        Slice slice = client.getCollections(client, "unmoved").iterator().next();
        // The target is a node name not among the live nodes. Afterwards the collection must still
        // hold only its original replica.
        MoveReplicaTask.addReplicaToCollection("unmoved", slice, "127.0.0.1:1_solr", client.getCloudSolrClient());
        assertEquals(1, collection("unmoved").getReplicas().size());
    }

    @Test
    public void unloadShards() throws Exception {
        new LanvoviaCollectionAdminRequest.Create("unloaded", "activity", 2, 1).process(client);
        new LanvoviaCollectionAdminRequest.Create("kept", "activity", 2, 1).process(client);
        waitForCollection("unloaded");
        waitForCollection("kept");

        // The instance method must make the collection disappear from cluster state. The static
        // form, given the cluster's own client, must empty "kept" of replicas while the collection
        // stays.
        client.unloadShards("unloaded");
        waitFor("unloaded", (live, c) -> c == null);

        LanvoviaSolrClient.unloadShards(cluster.getSolrClient(), "kept");
        waitFor("kept", (live, c) -> c != null && c.getReplicas().isEmpty());
        assertNotNull(collection("kept"));
    }
}
