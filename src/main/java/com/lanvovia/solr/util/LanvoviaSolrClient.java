/*
 * Wraps one SolrCloud client and picks how it authenticates from a SolrConfigBean: Kerberos,
 * Kerberos with a truststore, SSL truststore only, or none. The chosen mode sets JVM-wide system
 * properties and, for Kerberos, logs in from a keytab. Each request method then either calls the
 * client directly or runs the call inside ugi.doAs, depending on whether ugi is null. The batch
 * helpers page through large results, with a cursor mark or with an /export stream, and hand each
 * batch to an ExecuteOnSolrDocs callback, reporting a QUERY_STATUS. Cluster helpers add replicas,
 * unload cores, delete a collection and fetch documents by id in chunks.
 */
package com.lanvovia.solr.util;

import com.lanvovia.snyper.authentication.beans.KerberosBean;
import com.lanvovia.snyper.authentication.beans.KrbWithTruststoreBean;
import com.lanvovia.snyper.common.SnyperException;
import com.lanvovia.snyper.config.beans.SSLConfigBean;
import com.lanvovia.snyper.config.beans.SolrConfigBean;
import com.lanvovia.snyper.kerberos.security.KerberosSecurityUtil;

import java.io.IOException;
import java.io.Serializable;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpClientConfigurer;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.impl.Krb5HttpClientConfigurer;
import org.apache.solr.client.solrj.io.SolrClientCache;
import org.apache.solr.client.solrj.io.Tuple;
import org.apache.solr.client.solrj.io.stream.CloudSolrStream;
import org.apache.solr.client.solrj.io.stream.StreamContext;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.cloud.DocCollection;
import org.apache.solr.common.cloud.Replica;
import org.apache.solr.common.cloud.Slice;
import org.apache.solr.common.cloud.ZkStateReader;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;

/**
 * Reusable client for Solr that works in kerberized environment.
 * Do not instantiate multiple clients but instantiate once and reuse for whole duration of program.
 * Provides queryAndExecute which simplifies querying large result sets.
 */
public class LanvoviaSolrClient implements Serializable {

    /**
     * Built and, on most paths, connected once in a constructor, then shared by every method here;
     * shutdown closes it for good.
     */
    private final CloudSolrClient cloudSolrClient;
    /**
     * Null when either deprecated constructor is used, so streaming queries, which read the
     * ZooKeeper servers from it, only work on clients built from a SolrConfigBean.
     */
    private final SolrConfigBean solrConfig;
    /**
     * Chooses between the /export stream and cursor paging in queryAndExecute; it is unboxed
     * there, so it must not be set to null.
     */
    private Boolean enableStreaming = false;

    protected CloudSolrClient getCloudSolrClient() {
        return cloudSolrClient;
    }

    /**
     * Reads cluster state through the client passed in, not through this instance, and returns
     * only the active slices of the named collection.
     */
    public Collection<Slice> getCollections(final LanvoviaSolrClient lanvoviaSolrClient, final String coreName) {
        return lanvoviaSolrClient.getZkStateReader().getClusterState().getCollection(coreName).getActiveSlices();

    }

    /**
     * Every caller in this class is given a raw-typed instance, calls it once per batch with the
     * same params map, and ignores the return value.
     */
    public interface ExecuteOnSolrDocs<T> {
        /**
         * Interface representing function which can be applied on each {@code List<SolrDocument>} obtained from Solr.
         */
        T execute(SolrDocumentList solrDocs, Map<String, Object> params);
    }

    public interface ExecuteOnReplica<R> {
        /**
         * Interface representing function which can be applied on each shard.
         */
        R execute(Map<String, Object> params);
    }

    /**
     * COMPLETED means every batch was handed to the callback; ERROR means a request or stream
     * failed and was logged; INCOMPLETE means the maxDocs limit was passed and paging stopped
     * early.
     */
    public static enum QUERY_STATUS {
        COMPLETED,
        ERROR,
        INCOMPLETE;
    }

    /**
     * Adds a second replica for each active slice of the collection that has exactly one replica,
     * choosing the target node round-robin from the live nodes other than the one already holding
     * that replica.
     */
    public QUERY_STATUS applyOnReplicas(final String core) {
        LOGGER.debug("Applying replicas on collection {}", core);
        final DocCollection docCollection = cloudSolrClient.getZkStateReader().getClusterState().getCollection(core);
        final Collection<Slice> activeSlices = docCollection.getActiveSlices();
        int i = 0;
        for (Slice activeSlice : activeSlices) {
            Collection<Replica> replicas = activeSlice.getReplicas();
            // Slices with zero replicas or with two or more replicas are skipped, so calling this
            // again after replicas have been added does nothing for those slices.
            if (replicas.size() == 1) {
                for (Replica replica : replicas) {
                    // The live node set is re-read for every replica, so nodes that join or leave
                    // between iterations are taken into account.
                    Set<String> nodes = cloudSolrClient.getZkStateReader().getClusterState().getLiveNodes();
                    List<String> liveNodes = new ArrayList<String>(nodes);
                    // A move needs at least one other live node, and the current node must itself
                    // be live; otherwise the slice is skipped and the counter i does not advance.
                    if (liveNodes.size() > 1 && liveNodes.contains(replica.getNodeName())) {
                        LOGGER.info("Replica already present on {}", replica.getNodeName());
                        liveNodes.remove(replica.getNodeName());
                        LOGGER.debug("Move replica Task fired for collection{} activeslice{} on Node {}", core, activeSlice, liveNodes.get(i % liveNodes.size()));
                        // i counts only the moves that are actually fired. With live nodes A, B, C
                        // and single replicas on A, B and A, the candidates are [B,C], [A,C] and
                        // [B,C], and i = 0, 1, 2 picks B, C and B.
                        MoveReplicaTask.addReplicaToCollection(core, activeSlice, liveNodes.get(i % liveNodes.size()), cloudSolrClient);
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Affects only later calls to queryAndExecute; true selects the /export stream path and false
     * selects cursor paging.
     */
    public void enableStreaming(Boolean enableStreaming) {
        this.enableStreaming = enableStreaming;
    }

    public void setParalleUpdates() {
        cloudSolrClient.setParallelUpdates(true);
    }

    public void setIdField(final String idField) {
        cloudSolrClient.setIdField(idField);
    }

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Null means no Kerberos login was made, so requests go straight to the client; when set, each
     * request is wrapped in doAs so it runs with the keytab identity.
     */
    private UserGroupInformation ugi;

    /**
     * If zkHostString is null, the ZooKeeper servers come from the config. The auth type sets
     * system properties for the whole JVM, so a second client built with different settings
     * changes them for the first as well. A SnyperException is thrown for a failed login, a failed
     * connection or an unsupported auth type.
     */
    public LanvoviaSolrClient(final SolrConfigBean solrConfig, final String collection, String zkHostString) throws SnyperException {
        CloudSolrClient newClient;
        this.solrConfig = solrConfig;

        if(zkHostString == null) {
            zkHostString = solrConfig.getZookeeperConfigBean().getServers();
        }

        switch (solrConfig.getAuthType()) {
            case KERBEROS:
                // Existing SSL properties are cleared first, so settings left by an earlier client
                // do not mix with the new ones.
                KerberosSecurityUtil.clearExistingSSLProps();
                Properties props = System.getProperties();
                LOGGER.info("Setting up kerberos, current props - {}", props);
                KerberosBean kerberosBean = solrConfig.getKerberosBean();
                System.setProperty("java.security.auth.login.config", kerberosBean.getJaasConfFilePath());
                try {
                    // The Kerberos principal and keytab come from the config; any failure to log
                    // in is logged and rethrown as a SnyperException before a client is built.
                    ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(solrConfig.getKerberosBean().getPrincipal(), solrConfig.getKerberosBean().getKeyTabPath());
                    LOGGER.info("ugi successful-{}", ugi.isFromKeytab());
                } catch (Exception ex) {
                    LOGGER.error("Error getting ugi", ex);
                    throw new SnyperException(ex);
                }
                break;

            case KERBEROS_WITH_TRUSTSTORE:

                KerberosSecurityUtil.clearExistingSSLProps();
                props = System.getProperties();
                LOGGER.info("Setting up kerberos+ssl , current props - {}", props);
                KrbWithTruststoreBean bean = solrConfig.getKerberosWithTruststoreBean();
                System.setProperty("java.security.auth.login.config", bean.getJaasConfFilePath());
                // The truststore path and password are set as JVM system properties, so every TLS
                // connection in the process uses them.
                System.setProperty("javax.net.ssl.trustStore", bean.getTrustStorePath());
                System.setProperty("javax.net.ssl.trustStorePassword", bean.getTrustStorePassword());
                // HttpClientUtil holds the configurer statically, so it applies to every HTTP
                // client that SolrJ builds afterwards, not just this one.
                HttpClientUtil.setConfigurer(new Krb5HttpClientConfigurer());
                try {
                    ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(solrConfig.getKerberosWithTruststoreBean().getPrincipal(), solrConfig.getKerberosWithTruststoreBean().getKeyTabPath());
                } catch (Exception ex) {
                    LOGGER.error("Error getting ugi", ex);
                    throw new SnyperException(ex);
                }
                break;

            case SSL:

                KerberosSecurityUtil.clearExistingSSLProps();
                props = System.getProperties();
                LOGGER.info("Setting up ssl , current props - {}", props);
                SSLConfigBean sslbean = solrConfig.getSslBean();
                // SSL alone does no login, so ugi keeps its default null and the client is built
                // on the plain builder path below.
                System.setProperty("javax.net.ssl.trustStore", sslbean.getTruststoreLocation());
                System.setProperty("javax.net.ssl.trustStorePassword", sslbean.getTruststorePassword());
                break;

            //No Kerberos
            case NOAUTH:
                // The default configurer is restored, so Kerberos settings from an earlier client
                // do not apply to clients created after this point.
                HttpClientUtil.setConfigurer(new HttpClientConfigurer());
                ugi = null;
                break;

            default:
                // Reached for any auth type not listed above; no client is created.
                throw new SnyperException(solrConfig.getAuthType() + " type of authentication not supported");
        }

        if (ugi != null) {
            try {
                LOGGER.info("Getting Client as ugi");
                final String zkHost = zkHostString;
                newClient = ugi.doAs(new PrivilegedExceptionAction<CloudSolrClient>() {
                    @Override
                    public CloudSolrClient run() {
                        // The Kerberos configurer is set again inside doAs, so the client and its
                        // connection to ZooKeeper are created under the keytab identity.
                        HttpClientUtil.setConfigurer(new Krb5HttpClientConfigurer());
                        CloudSolrClient client = new CloudSolrClient(zkHost);
                        if (collection != null) {
                            client.setDefaultCollection(collection);
                        }
                        client.setZkClientTimeout(solrConfig.getZookeeperConfigBean().getConnectionTimeout());
                        client.setZkConnectTimeout(solrConfig.getZookeeperConfigBean().getConnectionTimeout());
                        // This connect call takes no timeout, unlike the 10-second limit on the
                        // non-Kerberos path below.
                        client.connect();
                        return client;
                    }
                });
            } catch (IOException | InterruptedException ex) {
                LOGGER.error("Error while obtaining connection from UGI:", ex);
                throw new SnyperException(ex);
            }
        } else {
            try {
                // Any exception from building the client is wrapped in a SnyperException; the
                // ZooKeeper timeouts are applied only after building.
                newClient = new CloudSolrClient.Builder().withZkHost(zkHostString).build();
            } catch (Exception ex) {
                LOGGER.error("Error while obtaining connection zookeeper:", ex);
                throw new SnyperException(ex);
            }
            if (collection != null) {
                newClient.setDefaultCollection(collection);
            }
            newClient.setZkClientTimeout(solrConfig.getZookeeperConfigBean().getConnectionTimeout());
            newClient.setZkConnectTimeout(solrConfig.getZookeeperConfigBean().getConnectionTimeout());
            try {
                // Waits at most 10 seconds for the cluster state; a timeout or an interrupt
                // becomes a SnyperException.
                newClient.connect(10l, TimeUnit.SECONDS);
            } catch (TimeoutException | InterruptedException ex) {
                LOGGER.error("Error while obtaining connection zookeeper:", ex);
                throw new SnyperException(ex);
            }
        }
        // Assigned only after every earlier step has succeeded, so a constructed object always
        // holds a usable client.
        this.cloudSolrClient = newClient;
    }

    /**
     * Passes a null host, so the ZooKeeper servers come from the config.
     */
    public LanvoviaSolrClient(final SolrConfigBean solrConfig, final String collection) throws SnyperException {
        this(solrConfig, collection, null);
    }

    /**
     * Avoid using this constructor at any cost.
     *
     * @param zkHost
     */
    @Deprecated
    public LanvoviaSolrClient(final String zkHost) {
        // Leaves solrConfig and ugi null and does not connect. Requests go to the client directly,
        // and the first request connects it lazily.
        this.solrConfig = null;
        this.ugi = null;
        this.cloudSolrClient = new CloudSolrClient(zkHost);
    }

    /**
     * Avoid using this constructor at any cost.
     *
     * @param zkHost
     * @param collection
     */
    @Deprecated
    public LanvoviaSolrClient(final String zkHost, final String collection) {
        this.solrConfig = null;
        this.ugi = null;
        this.cloudSolrClient = new CloudSolrClient(zkHost);
        this.cloudSolrClient.setDefaultCollection(collection);
        // Unlike the one-argument form, this connects at once, so an unreachable ensemble fails
        // here rather than on the first request.
        this.cloudSolrClient.connect();
    }

    public void setDefaultCollection(final String defaultCollection) {
        this.cloudSolrClient.setDefaultCollection(defaultCollection);
    }

    /**
     * Establish connection to Solr server using a Zookeeper ensemble which hosts Solr configuration and collection statistics
     */
    @Deprecated
    public void connect() {
        this.cloudSolrClient.connect();
    }

    /**
     * Runs a POST query inside doAs and needs a non-null ugi. The solrConfig argument is not read.
     */
    public QueryResponse queryKerberized(final SolrConfigBean solrConfig, final SolrParams params) throws IOException, SolrServerException {

        Object obj;
        try {
            obj = ugi.doAs(new PrivilegedExceptionAction<Object>() {
                @Override
                public Object run() {

                    try {
                        return cloudSolrClient.query(params, SolrRequest.METHOD.POST);
                    } catch (SolrServerException | IOException ex) {
                        LOGGER.error("Error while querying using UGI :", ex);
                        // The checked exception is returned as a value instead of thrown from run,
                        // so it can be rethrown below with its own type.
                        return ex;
                    }

                }
            });
        } catch (InterruptedException ex) {
            LOGGER.error(ex);
            // The interrupt flag is restored before the interrupt is wrapped, so callers further
            // up can still see it.
            Thread.currentThread().interrupt();
            throw new SolrServerException(ex);
        }
        // Anything that is not one of the two exception types is taken to be the query response.
        if (obj instanceof SolrServerException) {
            throw (SolrServerException) obj;
        } else if (obj instanceof IOException) {
            throw (IOException) obj;
        } else {
            return (QueryResponse) obj;
        }
    }

    /**
     * Both branches send the query as POST, so long parameter lists are not limited by URL length.
     */
    public QueryResponse query(final SolrParams params) throws SolrServerException, IOException {
        if (ugi == null) {
            return cloudSolrClient.query(params, SolrRequest.METHOD.POST);
        } else {
            return queryKerberized(solrConfig, params);
        }
    }

    /**
     * Uses the same pattern as the query methods: errors from inside doAs come back as values and
     * are rethrown by resultOrThrow.
     */
    public NamedList<Object> request(final UpdateRequest request) throws SolrServerException, IOException {
        Object result;
        if (ugi == null) {
            return cloudSolrClient.request(request);
        } else {
            try {
                result = ugi.doAs(new PrivilegedExceptionAction<Object>() {
                    @Override
                    public Object run() {
                        try {
                            return cloudSolrClient.request(request);
                        } catch (SolrServerException | IOException ex) {
                            LOGGER.error("Error while requesting using UGI :", ex);
                            return ex;
                        }
                    }
                });
            } catch (InterruptedException ex) {
                LOGGER.error("Error while requesting using UGI :", ex);
                Thread.currentThread().interrupt();
                throw new SolrServerException(ex);
            }
        }
        return resultOrThrow(result);
    }

    public String getDefaultCollection() {
        return this.cloudSolrClient.getDefaultCollection();
    }

    public ZkStateReader getZkStateReader() {
        return this.cloudSolrClient.getZkStateReader();
    }

    /**
     * commitWithinMs asks Solr to make the deletion visible within that many milliseconds, without
     * a separate commit call.
     */
    public UpdateResponse deleteByQuery(final String query, final int commitWithinMs) throws SolrServerException, IOException {
        Object result;
        if (ugi == null) {
            return this.cloudSolrClient.deleteByQuery(query, commitWithinMs);
        } else {
            try {
                result = ugi.doAs(new PrivilegedExceptionAction<Object>() {
                    @Override
                    public Object run() {
                        try {
                            return cloudSolrClient.deleteByQuery(query, commitWithinMs);
                        } catch (SolrServerException | IOException ex) {
                            LOGGER.error("Error while requesting using UGI :", ex);
                            return ex;
                        }
                    }
                });
            } catch (InterruptedException ex) {
                LOGGER.error("Error while requesting using UGI :", ex);
                Thread.currentThread().interrupt();
                throw new SolrServerException(ex);
            }
        }
        return resultOrThrow(result);
    }

    /**
     * Commits to the default collection; on the Kerberos path the result is unwrapped right away
     * instead of through a local variable.
     */
    public UpdateResponse commit() throws SolrServerException, IOException {
        if (ugi == null) {
            return cloudSolrClient.commit();
        } else {
            try {
                return resultOrThrow(ugi.doAs(new PrivilegedExceptionAction<Object>() {
                    @Override
                    public Object run() {
                        try {
                            return cloudSolrClient.commit();
                        } catch (SolrServerException | IOException ex) {
                            LOGGER.error("Error while requesting using UGI :", ex);
                            return ex;
                        }
                    }
                }));
            } catch (InterruptedException ex) {
                LOGGER.error("Error while requesting using UGI :", ex);
                Thread.currentThread().interrupt();
                throw new SolrServerException(ex);
            }
        }
    }

    /**
     * Returns the result of a request run inside ugi.doAs, or throws the exception that the request returned instead.
     */
    @SuppressWarnings("unchecked")
    private static <T> T resultOrThrow(Object obj) throws SolrServerException, IOException {
        // Any other value, including null, is returned through an unchecked cast, so a wrong type
        // shows up as a ClassCastException at the caller's assignment.
        if (obj instanceof SolrServerException) {
            throw (SolrServerException) obj;
        } else if (obj instanceof IOException) {
            throw (IOException) obj;
        }
        return (T) obj;
    }

    /**
     * Commits the named collection rather than the default one.
     */
    public UpdateResponse commit(final String name) throws SolrServerException, IOException {
        Object result;
        if (ugi == null) {
            return this.cloudSolrClient.commit(name);
        } else {
            try {
                result = ugi.doAs(new PrivilegedExceptionAction<Object>() {
                    @Override
                    public Object run() {
                        try {
                            return cloudSolrClient.commit(name);
                        } catch (SolrServerException | IOException ex) {
                            LOGGER.error("Error while requesting using UGI :", ex);
                            return ex;
                        }
                    }
                });
            } catch (InterruptedException ex) {
                LOGGER.error("Error while requesting using UGI :", ex);
                Thread.currentThread().interrupt();
                throw new SolrServerException(ex);
            }
        }
        return resultOrThrow(result);
    }

    /**
     * Closes the cloudSolrClient instance. Further use of the object can yield unwanted errors.
     */
    public void shutdown() {
        // Close errors are only logged, never thrown, so this can run during cleanup without
        // masking an earlier exception.
        if (ugi == null) {
            try {
                this.cloudSolrClient.close();
            } catch (IOException ex) {
                LOGGER.error("Error while closing :", ex);
            }
        } else {

            try {
                ugi.doAs(new PrivilegedExceptionAction<Void>() {
                    @Override
                    public Void run() throws IOException {
                        cloudSolrClient.close();
                        return null;
                    }
                });
            } catch (InterruptedException | IOException ex) {
                LOGGER.error("Error while closing using UGI :", ex);
            }
        }
    }

    /**
     * Reads every match through a CloudSolrStream on the /export handler and groups tuples into
     * SolrDocumentList batches for the callback. maxDocs of -1 means no limit. An IOException
     * yields ERROR, while exceptions thrown by the callback propagate to the caller.
     */
    public QUERY_STATUS queryActivityStreamAndExecute(final SolrQuery query, final String core, final String uniqueKey
            , final Map<String, Object> params, final ExecuteOnSolrDocs function, final long maxDocs) {
        Long totalSolrTimeInMilli = 0l;
        Long totalExecuteTimeInMilli = 0l;
        Long totalRecords = 0l;
        try {
            // streamming connection
            query.set("fl", "accountresourcekey,eventtime,eventid,accountresourcekey,eventdata,"
                    + "eventdata_1,eventdata_2,eventdata_3,eventdata_4,eventdata_5,"
                    + "eventdata_6,eventdata_7,eventdata_8,eventdata_9,eventdata_10");
            // Any fl set by the caller is replaced by the fixed field list above, and the default
            // search field and /export handler are forced here.
            query.set("df", "defaultenrichedevent");
            query.set("qt", "/export");

            // Connects through the ZooKeeper servers in the config, not the host given to the
            // constructor.
            CloudSolrStream cstream = new CloudSolrStream(solrConfig.getZookeeperConfigBean().getServers(), core, query);
            List<Tuple> solrResultTuple = new ArrayList();
//init strem
            SolrClientCache cache = new SolrClientCache();
            // The SolrClientCache lets the stream reuse its per-shard clients; it is closed
            // together with the stream in the finally block.
            StreamContext streamContext = new StreamContext();
            streamContext.setSolrClientCache(cache);
            cstream.setStreamContext(streamContext);
            int count = 0;
            try {
                cstream.open();
                Long batchBeginTime = System.nanoTime();
                while (true) {
                    // Reset on every read, so the Solr time logged for a batch covers the last
                    // read plus the conversion, not every read in the batch.
                    batchBeginTime = System.nanoTime();
                    Tuple tuple = cstream.read();

                    // The EOF tuple is a marker, not a document; it is never added, and it flushes
                    // any tuples still buffered.
                    if (tuple.EOF) {
                        LOGGER.trace("Query Export complete all records fetched {} ", count);
                        if (!solrResultTuple.isEmpty()) {
                            LOGGER.trace("Executing remaining batch... {} ", solrResultTuple.size());
                            SolrDocumentList list = new SolrDocumentList();

                            // Each tuple's field map is copied key by key into a new SolrDocument.
                            for (Tuple stuple : solrResultTuple) {
                                SolrDocument doc = new SolrDocument();
                                Set<String> fieldNames = stuple.fields.keySet();
                                for (String fieldName : fieldNames) {
                                    doc.put(fieldName, stuple.fields.get(fieldName));
                                }
                                list.add(doc);
                            }
                            final long toMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - batchBeginTime);
                            totalSolrTimeInMilli = totalSolrTimeInMilli + toMillis;

                            final long execBeginTime = System.nanoTime();

                            // On this final batch the count is updated before the callback runs,
                            // whereas the 10K path below updates it after.
                            totalRecords = totalRecords + list.size();

                            // The batch reaches the callback before the limit is checked, so the
                            // documents that push the total past maxDocs are still processed.
                            function.execute(list, params);
                            //max records protection
                            if (maxDocs != -1L && totalRecords > maxDocs) {
                                LOGGER.warn("Query [{}] exceeded maxDocs of {}, not querying more documents", query, maxDocs);
                                return QUERY_STATUS.INCOMPLETE;
                            }

                            final long toMillisExecuteBatch = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - execBeginTime);
                            totalExecuteTimeInMilli = totalExecuteTimeInMilli + toMillisExecuteBatch;
                            LOGGER.debug("Execute query [{}]  Current batch info Records [{}] Time breakdown in milli solr time - [{}] batch execute time - [{}]",
                                    query, list.size(), toMillis, toMillisExecuteBatch);
                            // The buffer is cleared after each flush, so no tuple is passed to the
                            // callback twice.
                            solrResultTuple.clear();

                        }
                        // The loop exits only on EOF; an empty result set ends here without the
                        // callback ever being called.
                        break;
                    }
                    solrResultTuple.add(tuple);
                    // count is checked before it is incremented, so the first flush holds 10001
                    // tuples (count 0 to 10000), and later flushes hold 10000 each, at counts
                    // 20000, 30000 and so on.
                    if (count != 0 && count % 10000 == 0) {
                        LOGGER.trace("Stream  reached 10K docs , executing batch");
                        SolrDocumentList list = new SolrDocumentList();

                        for (Tuple stuple : solrResultTuple) {
                            SolrDocument doc = new SolrDocument();
                            Set<String> fieldNames = stuple.fields.keySet();
                            for (String fieldName : fieldNames) {
                                doc.put(fieldName, stuple.fields.get(fieldName));
                            }
                            list.add(doc);
                        }
                        final long toMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - batchBeginTime);
                        totalSolrTimeInMilli = totalSolrTimeInMilli + toMillis;
                        final long execBeginTime = System.nanoTime();
                        // Any exception from the callback leaves the loop, but the finally block
                        // still closes the stream and the cache.
                        function.execute(list, params);
                        totalRecords = totalRecords + list.size();

                        //max records protection
                        if (maxDocs != -1L && totalRecords > maxDocs) {
                            LOGGER.warn("Query [{}] exceeded maxDocs of {}, not querying more documents", query, maxDocs);
                            return QUERY_STATUS.INCOMPLETE;
                        }

                        final long toMillisExecuteBatch = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - execBeginTime);
                        totalExecuteTimeInMilli = totalExecuteTimeInMilli + toMillisExecuteBatch;
                        LOGGER.debug("Execute query [{}]  Current batch info Records [{}] Time breakdown in milli solr time - [{}] batch execute time - [{}]",
                                query, list.size(), toMillis, toMillisExecuteBatch);
                        solrResultTuple.clear();

                    }
                    count++;
                }
            } finally {
                // Always runs, even on the INCOMPLETE return paths inside the loop.
                cstream.close();
                cache.close();
            }
        } catch (IOException ex) {
            // Only IOException is turned into a status; SolrServerException is not thrown on this
            // path.
            ex.printStackTrace();
            return QUERY_STATUS.ERROR;
        }
        LOGGER.debug("Execute query complete [{}]  Total Solr Operation Records Retrieved [{}] Time breakdown in milli solr time - [{}] batch execute time - [{}]",
                query, totalRecords, totalSolrTimeInMilli, totalExecuteTimeInMilli);

        return QUERY_STATUS.COMPLETED;
    }

    /**
     * Does the given query on the collection and applies the given function to the results.
     * If the query returns large number of records, it automatically splits in different requests and records are brought in as batches.
     * Each batch is subjected to the given function.
     *
     * @param query
     * @param core
     * @param uniqueKey
     * @param function
     * @throws SolrServerException
     * @throws IOException
     */
    public QUERY_STATUS queryAndExecute(final SolrQuery query, final String core, final String uniqueKey,
                                        final Map<String, Object> params, final ExecuteOnSolrDocs function, final long maxDocs) throws SolrServerException, IOException {
        // Both paths change the caller's SolrQuery: rows, sort and collection-related parameters
        // are set on it.
        LOGGER.info("Executing query Begin [{}] using streaming  ? {} ", query, enableStreaming);

        if (enableStreaming) {
            // addSort appends the unique key to any sort already on the query, so it acts as a
            // final tiebreaker.
            query.setRows(10000);
            query.addSort(uniqueKey, SolrQuery.ORDER.asc);
            return queryActivityStreamAndExecute(query, core, uniqueKey, params, function, maxDocs);
        }

        // The arguments are passed in a different order than this method's own parameters.
        return queryCursorMarker(query, uniqueKey, core, function, params, maxDocs);

    }

    /**
     * Pages through the results with Solr cursor marks, 10000 rows per request. Each page goes to
     * the callback, and paging stops when the cursor stops moving or maxDocs is passed. Outside
     * Kerberos, request errors are thrown; inside doAs they return ERROR instead.
     */
    public QUERY_STATUS queryCursorMarker(SolrQuery query, String uniqueKey, String core,
                                          ExecuteOnSolrDocs function,
                                          Map<String, Object> params, final long maxDocs)
            throws SolrServerException, IOException {
        QueryResponse response = null;
        // The cursor mark "*" asks Solr for the first page.
        String cursorMark = "*";
        //TODO: protect huge jobs, a job cannot process more then runtime.batch size * runtime.batch.throughput
        query.setRows(10000);
        /*we dont deal with header so we start from 0.*/
        Long totalSolrTimeInMilli = 0l;
        Long totalExecuteTimeInMilli = 0l;
        Long numFound = 0l;
        Long totalRecords = 0l;
        // Solr cursor paging needs a sort that includes the unique key; without it the request is
        // rejected.
        query.addSort(uniqueKey, SolrQuery.ORDER.asc);
        // Solr cursor paging also needs start to be 0.
        query.setStart(0);

        String previousCursorMark;
        do {
            Long batchBeginTime = System.nanoTime();
            // cursorMark and collection are reset on every pass, so the same query object carries
            // the position from one request to the next.
            query.set("cursorMark", cursorMark);
            query.set("collection", core);
            if (ugi == null) {
                response = cloudSolrClient.query(query);
            } else {
                try {
                    // A SolrServerException inside doAs becomes a null response, which is then
                    // reported as ERROR by the check below.
                    response = ugi.doAs(new PrivilegedExceptionAction<QueryResponse>() {
                        @Override
                        public QueryResponse run() throws IOException {
                            try {
                                return cloudSolrClient.query(query);
                            } catch (SolrServerException ex) {
                                LOGGER.error("Error while query data ", ex);
                                return null;
                            }
                        }
                    });
                } catch (IOException | InterruptedException ex) {
                    LOGGER.error("Error while query data ", ex);
                    return QUERY_STATUS.ERROR;
                }
            }
            // Covers both a failed Kerberos request and a response with no result list.
            if (response == null || response.getResults() == null) {
                LOGGER.warn("Response is null");
                return QUERY_STATUS.ERROR;
            }
            numFound = response.getResults().getNumFound();
            final long toMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - batchBeginTime);
            totalSolrTimeInMilli = totalSolrTimeInMilli + toMillis;

            SolrDocumentList results = response.getResults();
            totalRecords = totalRecords + results.size();
            final long execBeginTime = System.nanoTime();
            // Every page reaches the callback, including a final page that may be empty.
            function.execute(results, params);
            final long toMillisExecuteBatch = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - execBeginTime);
            totalExecuteTimeInMilli = totalExecuteTimeInMilli + toMillisExecuteBatch;
            LOGGER.debug("Execute query [{}] Num found [{}] totalRecords [{}] Current batch info Records [{}] Time breakdown in milli solr time - [{}] batch execute time - [{}]",
                    query, numFound, totalRecords, response.getResults().size(), toMillis, toMillisExecuteBatch);

            //max records protection
            if (maxDocs != -1L && totalRecords > maxDocs) {
                // The check runs after the callback, so with maxDocs 15000 the first page (total
                // 10000) passes, and the second page (total 20000) is still processed before
                // INCOMPLETE is returned.
                LOGGER.warn("Query [{}] exceeded maxDocs of {}, not querying more documents", query, maxDocs);
                return QUERY_STATUS.INCOMPLETE;
            }

            previousCursorMark = cursorMark;
            // Solr returns the same mark it was sent once no results remain. With 25000 matches
            // there are requests returning 10000, 10000, 5000 and then 0 documents, and only the
            // fourth returns an unchanged mark.
            cursorMark = response.getNextCursorMark();
        } while (!cursorMark.equals(previousCursorMark));

        LOGGER.debug("Execute query complete [{}]  Total Solr Operation Num found [{}] Records Retrieved [{}] Time breakdown in milli solr time - [{}] batch execute time - [{}]",
                query, numFound, totalRecords, totalSolrTimeInMilli, totalExecuteTimeInMilli);

        return QUERY_STATUS.COMPLETED;
    }

    /**
     * Does the given query on various cores of the same collection and applies the given function to the results.
     * If the query returns large number of records, it automatically splits in different requests and records are brought in as batches.
     * Each batch is subjected to the given function.
     *
     * @param queryString
     * @param cores
     * @param uniqueKey
     * @param function
     * @throws SolrServerException
     * @throws IOException
     */
    @Deprecated
    public void queryAndExecute(final String queryString, final List<String> cores, final String uniqueKey,
                                final Map<String, Object> params,
                                final ExecuteOnSolrDocs function)
            throws SolrServerException, IOException {
        // Cursor paging across several cores named in one collection parameter, without maxDocs or
        // status. Errors on the Kerberos path and null responses end the method silently, so
        // callers cannot tell a partial run from a full one.
        QueryResponse response = null;
        String cursorMark = "*";
        LOGGER.info("Executing query {}", queryString);
        SolrQuery query = new SolrQuery(queryString);
        query.setRows(10000);

        query.addSort(uniqueKey, SolrQuery.ORDER.asc);
        query.setStart(0);

        String previousCursorMark;
        do {
            query.set("cursorMark", cursorMark);

            // The cores are joined with commas, so ["a","b","c"] becomes "a,b,c"; an empty list
            // gives an empty collection value.
            StringBuilder core = new StringBuilder();
            //TODO: protect huge jobs, a job cannot process more then runtime.batch size * runtime.batch.throughput
            Iterator<String> iterator = cores.iterator();
            while (iterator.hasNext()) {
                String c = iterator.next();
                if (iterator.hasNext()) {
                    core.append(c).append(",");
                } else {
                    core.append(c);
                }
            }
            query.set("collection", core.toString());

            if (ugi == null) {
                response = cloudSolrClient.query(query);
            } else {
                try {
                    response = ugi.doAs(new PrivilegedExceptionAction<QueryResponse>() {
                        @Override
                        public QueryResponse run() throws IOException {
                            try {
                                return cloudSolrClient.query(query);
                            } catch (SolrServerException ex) {
                                LOGGER.error("Error while query data ", ex);
                                return null;
                            }
                        }
                    });
                } catch (IOException | InterruptedException ex) {
                    LOGGER.error("Error while query data ", ex);
                    return;
                }
            }
            if (response == null || response.getResults() == null) {
                LOGGER.warn("Response is null");
                return;
            }

            SolrDocumentList results = response.getResults();
            LOGGER.debug("Total Records retrieved in this batch:" + results.size());
            // As in queryCursorMarker, the last call may receive an empty page before the cursor
            // stops moving.
            function.execute(results,params);

            previousCursorMark = cursorMark;
            cursorMark = response.getNextCursorMark();

        } while (!cursorMark.equals(previousCursorMark));
    }

    public boolean isReplicaActive(Replica replica) {
        // Reads the raw "state" property and compares it to "active", so a replica without that
        // property makes the comparison fail with a NullPointerException.
        String state = (String) replica.get("state");
        if (state.equals("active")) {
            return true;
        } else {
            return false;
        }
    }

    public UserGroupInformation getUgi() {
        return ugi;
    }

    public static SolrInputDocument getSolrInputDocument() {
        return new SolrInputDocument();
    }

    public static void main(final String[] args) throws SolrServerException, IOException, InterruptedException {
    }

    /**
     * Fetches documents by id through the real-time get handler, sending at most 1000 ids per
     * request. Results are collected in request order into one list. This runs directly on the
     * client, without doAs.
     */
    public SolrDocumentList bulkKeysQuery(final String[] idsToQuery, final String collectionName) throws SolrServerException, IOException {
        Integer totalEvents = idsToQuery.length;
        SolrDocumentList results = new SolrDocumentList();
        SolrQuery parameters = new SolrQuery();

        // The request handler and collection are set once, and each chunk replaces only the id
        // values.
        parameters.setRequestHandler("/get");
        parameters.set("collection", collectionName);

        // start and end bound a half-open range of indexes into idsToQuery; offset is the chunk
        // size.
        int start = 0;
        int end = 1000;
        int offset = 1000;//TODO: We can make it configurable
        long startTime = System.currentTimeMillis();
        LOGGER.debug("Total Events in the Batch:{} Start time:{} ", totalEvents, startTime);
        while (true) {
            //Check the array range. If the End Index length is more then the total events, we will take the total events count inplace of end. 
            if (end > totalEvents)
                end = totalEvents;

            //We are taking the subarray to query solr for 1000 ids at a time.
            String[] subList = Arrays.copyOfRange(idsToQuery, start, end);
            LOGGER.debug("Query for Size:{}", subList.length);
            // The id parameter is set to every id in the chunk, replacing the previous chunk's
            // values.
            parameters.set("id", subList);
            LOGGER.debug("parameters:{}", parameters);
            // POST carries up to 1000 ids in the request body rather than in the URL.
            QueryResponse response = cloudSolrClient.query(parameters, SolrRequest.METHOD.POST);
            LOGGER.trace("query:{}", response);
            //The query will return the result within a response object; only its first entry is read,
            //which may be a SolrDocumentList or a single SolrDocument.
            Iterator<Map.Entry<String, Object>> iterateDocuments = response.getResponse().iterator();

            // An empty response adds nothing for this chunk; paging still continues.
            if (iterateDocuments.hasNext()) {
                Map.Entry<String, Object> eachValue = iterateDocuments.next();

                Object value = eachValue.getValue();

                if (value instanceof SolrDocumentList)
                    results.addAll((SolrDocumentList) value);
                else if (value instanceof SolrDocument)
                    results.add((SolrDocument) value);

            }

            // With 2500 ids the ranges are [0,1000), [1000,2000) and [2000,2500), and the method
            // returns after the third. An empty array sends one request with no ids and returns at
            // once.
            if (end == totalEvents) {
                LOGGER.debug("End Time :{}", System.currentTimeMillis() - startTime);
                return results;
            }

            start = end;
            end += offset;

        }


    }

    public static boolean isReplicaDown(final Replica replica) {
        // Compares the replica's enum state, unlike isReplicaActive, which reads the raw state
        // string.
        return replica.getState().equals(Replica.State.DOWN);
    }

    public static String getCoreName(final Replica replica) {
        return replica.getCoreName();
    }

    /**
     * Sends a CoreAdmin UNLOAD to the node of every replica in every active slice, using a
     * separate HTTP client per node. This version does not delete the collection.
     */
    public static void unloadShards(CloudSolrClient cloudSolrClient, String collection) {
        LOGGER.debug("Start Unloading Shards from COLLECTION - {} ", collection);
        final Collection<Slice> activeSlices = cloudSolrClient.getZkStateReader().getClusterState().getCollection(collection).getActiveSlices();
        for (Slice activeSlice : activeSlices) {
            Collection<Replica> replicas = activeSlice.getReplicas();
            for (Replica replica : replicas) {
                // The core name and node URL come from the replica's stored properties.
                String core_name = replica.getStr("core");
                String base_url = replica.getStr("base_url");
                HttpSolrClient secClient = new HttpSolrClient.Builder(base_url).build();
                try {
                    LOGGER.debug(" {} {} ", base_url, core_name);
                    CoreAdminRequest.unloadCore(core_name, secClient);
                    secClient.close();
                } catch (Exception ex) {
                    // A failure on one replica is logged and the loop goes on to the rest.
                    LOGGER.error("Error in unload", ex);
                }
            }
        }
        LOGGER.debug("Unloading Shards COMPLETE and collection deleted");
    }

    /**
     * Unloads every replica core of the active slices through its node, waits ten seconds, and
     * then deletes the collection through the cloud client. Errors are logged, not thrown.
     */
    public void unloadShards(final String collection) {
        LOGGER.debug("Start Unloading Shards from COLLECTION - {} ", collection);
        final Collection<Slice> activeSlices =
                cloudSolrClient.getZkStateReader().getClusterState().getCollection(collection).getActiveSlices();
        for (Slice activeSlice : activeSlices) {
            Collection<Replica> replicas = activeSlice.getReplicas();
            for (Replica replica : replicas) {
                String core_name = replica.getStr("core");
                String base_url = replica.getStr("base_url");

                HttpSolrClient secClient = new HttpSolrClient.Builder(base_url).build();
                try {
                    LOGGER.debug(" {} {} ", base_url, core_name);
                    // Passing false for deleteIndex keeps the index files on disk when the core is
                    // unloaded.
                    CoreAdminRequest.unloadCore(core_name, false, secClient);
                    secClient.close();
                } catch (Exception ex) {
                    LOGGER.error("Error in unload", ex);
                }
            }
        }
        LOGGER.debug("ADDDED THREAD SLEEP TO COMPLETE shard deletion ");
        try {
            // A fixed ten-second wait is given for the unloads to finish before the delete request
            // is sent.
            Thread.sleep(10000);
        } catch (InterruptedException ex) {
            // An interrupt is only logged here, and the collection delete still follows.
            java.util.logging.Logger.getLogger(LanvoviaSolrClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        LOGGER.debug("SLEEP DONE ");
        // after the cores are unloaded, delete the collection.
        CollectionAdminRequest.Delete deleteCollection = CollectionAdminRequest.deleteCollection(collection);
        try {
            // The delete goes through the shared cloud client, so on the Kerberos path it runs
            // outside doAs.
            deleteCollection.process(cloudSolrClient);
        } catch (SolrServerException | IOException ex) {
            LOGGER.error("Error deleting collection");
        }
        LOGGER.debug("Unloading Shards COMPLETE and collection deleted");
    }

    /**
     * helper function to test if this particular exception caused by some collection schema issue
     *
     * @param e
     */
    public static boolean isPossibleAnalysisError(Exception e) {
        // True only for a RouteException whose message contains the given phrase; any other
        // exception type returns false.
        return e instanceof CloudSolrClient.RouteException && e.getMessage()
                .contains("possible analysis error");
    }
}
