/*
 * Wraps SolrJ collection-admin requests (create collection, add replica, create shard, reload) so
 * they can be run as a Hadoop user when the client carries one. It also holds two static lookup
 * tables keyed by collection enum names. Each nested class builds its SolrJ request in a
 * constructor, optionally adjusts it through setters, and sends it in process or processAsync.
 * Those methods send it directly to the client's cloud Solr client when getUgi() is null, and
 * otherwise inside UserGroupInformation.doAs. SolrJ responses are wrapped in
 * LanvoviaCollectionAdminResponse.
 */
package com.lanvovia.solr.util;

import com.lanvovia.snyper.config.beans.SolrConfigBean;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.response.CollectionAdminResponse;

public class LanvoviaCollectionAdminRequest {

    /**
     * @return the CORE_TO_SCHEMA_MAP
     */
    public static Map<String, String> getCORE_TO_SCHEMA_MAP() {
        return CORE_TO_SCHEMA_MAP;
    }

    /**
     * @return the CORE_TO_UNIQUE_KEY
     */
    public static Map<String, String> getCORE_TO_UNIQUE_KEY() {
        return CORE_TO_UNIQUE_KEY;
    }

    /**
     * Maps each collection enum name to a schema name, built by a HashMap subclass whose instance
     * initializer runs the puts. Values need not match the key: RISKSCORE maps to "riskscorecard".
     * CONTROLCORE and VIOLATIONCONTROLCORE share "eeocontrolcore", so the mapping cannot be
     * inverted without losing one key.
     */
    private static final Map<String, String> CORE_TO_SCHEMA_MAP = new HashMap<String, String>() {
        {
            put(SolrConfigBean.COLLECTION_NAME.LOOKUP.name(), "lookup");
            put(SolrConfigBean.COLLECTION_NAME.ENTITYMETADATA.name(), "entitymetadata");
            put(SolrConfigBean.COLLECTION_NAME.WATCHLIST.name(), "watchlist");
            put(SolrConfigBean.COLLECTION_NAME.RISKSCORE.name(), "riskscorecard");
            put(SolrConfigBean.COLLECTION_NAME.DAILYVIOLATIONSUMMARY.name(), "dailyviolationsummary");
            put(SolrConfigBean.COLLECTION_NAME.WHITELIST.name(), "whitelist");
            put(SolrConfigBean.COLLECTION_NAME.ACTIVITY.name(), "activity");
            put(SolrConfigBean.COLLECTION_NAME.TPI.name(), "tpi");
            put(SolrConfigBean.COLLECTION_NAME.IPMAPPING.name(), "ipmapping");
            put(SolrConfigBean.COLLECTION_NAME.CONTROLCORE.name(), "eeocontrolcore");
            put(SolrConfigBean.COLLECTION_NAME.VIOLATIONCONTROLCORE.name(), "eeocontrolcore");
            put(SolrConfigBean.COLLECTION_NAME.VIOLATION.name(), "violation");
            put(SolrConfigBean.COLLECTION_NAME.ENTITYRELATION.name(), "entityrelation");
            put(SolrConfigBean.COLLECTION_NAME.USERS.name(), "users");
        }
    };

    /**
     * Maps each collection enum name to the field name used as that collection's unique key.
     * Several collections share "id", and both control-core entries use "collectionname".
     */
    private static final Map<String, String> CORE_TO_UNIQUE_KEY = new HashMap<String, String>() {
        {
            put(SolrConfigBean.COLLECTION_NAME.LOOKUP.name(), "lookupuniquekey");
            put(SolrConfigBean.COLLECTION_NAME.ENTITYMETADATA.name(), "entityname");
            put(SolrConfigBean.COLLECTION_NAME.WATCHLIST.name(), "watchlistuniquekey");
            put(SolrConfigBean.COLLECTION_NAME.RISKSCORE.name(), "id");
            put(SolrConfigBean.COLLECTION_NAME.DAILYVIOLATIONSUMMARY.name(), "id");
            put(SolrConfigBean.COLLECTION_NAME.WHITELIST.name(), "id");
            put(SolrConfigBean.COLLECTION_NAME.ACTIVITY.name(), "eventid");
            put(SolrConfigBean.COLLECTION_NAME.TPI.name(), "tpi_srckey");
            put(SolrConfigBean.COLLECTION_NAME.IPMAPPING.name(), "id");
            put(SolrConfigBean.COLLECTION_NAME.CONTROLCORE.name(), "collectionname");
            put(SolrConfigBean.COLLECTION_NAME.VIOLATIONCONTROLCORE.name(), "collectionname");
            put(SolrConfigBean.COLLECTION_NAME.VIOLATION.name(), "policyuniqkey");
            put(SolrConfigBean.COLLECTION_NAME.ENTITYRELATION.name(), "accountresourceipkey");
            put(SolrConfigBean.COLLECTION_NAME.USERS.name(), "useruniquekey");
        }
    };

    /**
     * Holds one SolrJ create-collection request; setters change that same request object, so they
     * must be called before process to take effect.
     */
    public static class Create {

        private final CollectionAdminRequest.Create request;

        /**
         * Starts with an empty request; the collection name, config name and shard settings must
         * be supplied through the setters before process is called.
         */
        public Create() {
            this.request = new CollectionAdminRequest.Create();
        }

        public Create(String collectionName, String configName, int numShards, int replication) {
            this.request = CollectionAdminRequest.createCollection(collectionName, configName, numShards, replication);
        }

        /**
         * Same as the four-argument form, plus a replica placement rule string attached to the
         * request through setRule.
         */
        public Create(String collectionName, String configName, int numShards, int replication, String rule) {
            this.request = CollectionAdminRequest.createCollection(collectionName, configName, numShards, replication).setRule(rule);
        }

        public void setCollectionName(String collectionName) {
            request.setCollectionName(collectionName);
        }

        public void setConfigName(String config) {
            request.setConfigName(config);
        }

        public void setNumShards(Integer numShards) {
            request.setNumShards(numShards);
        }

        public void setReplicationFactor(Integer replicationFactor) {
            request.setReplicationFactor(replicationFactor);
        }

        public void setMaxShardsPerNode(Integer maxShardsPerNode) {
            this.request.setMaxShardsPerNode(maxShardsPerNode);
        }

        public void setRouterName(String routerName) {
            this.request.setRouterName(routerName);
        }

        public void setRouterField(String routerField) {
            this.request.setRouterField(routerField);
        }

        public void setShards(String shards) {
            this.request.setShards(shards);
        }

        public void setCreateNodeSet(String createNodeSet) {
            this.request.setCreateNodeSet(createNodeSet);
        }

        /**
         * Runs the request as-is when the client has no UserGroupInformation, and otherwise inside
         * ugi.doAs so it executes under that user's credentials. Both paths return a wrapped
         * response, and both throw SolrServerException or IOException on failure.
         */
        public LanvoviaCollectionAdminResponse process(LanvoviaSolrClient client) throws SolrServerException, IOException {

            if (client.getUgi() == null) {
                return new LanvoviaCollectionAdminResponse(this.request.process(client.getCloudSolrClient()));
            } else {
                try {
                    UserGroupInformation ugi = client.getUgi();
                    // The action returns the checked exception as a value instead of throwing it.
                    // The code after doAs can then rethrow it with its own type rather than
                    // receiving it wrapped by doAs.
                    Object obj = ugi.doAs((PrivilegedExceptionAction<Object>) () -> {
                        try {
                            return new LanvoviaCollectionAdminResponse(request.process(client.getCloudSolrClient()));
                        } catch (SolrServerException | IOException ex) {
                            return ex;
                        }
                    });

                    // The exception checks must come before the cast below; otherwise a returned
                    // exception would fail with ClassCastException instead of being rethrown.
                    if (obj instanceof SolrServerException) {
                        throw (SolrServerException) obj;
                    }

                    if (obj instanceof IOException) {
                        throw (IOException) obj;
                    }

                    return (LanvoviaCollectionAdminResponse) obj;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SolrServerException(e);
                }
            }
        }
    }

    /**
     * Holds one SolrJ add-replica request for a given collection and shard; it can be sent
     * synchronously through process or asynchronously through processAsync.
     */
    public static class AddReplica {

        private final CollectionAdminRequest.AddReplica addReplica;

        /**
         * No target node is set, so the request leaves node placement to Solr.
         */
        public AddReplica(String collection, String shard) {
            this.addReplica = CollectionAdminRequest.addReplicaToShard(collection, shard);
        }

        public AddReplica(String collection, String shard, String node) {
            this.addReplica = CollectionAdminRequest.addReplicaToShard(collection, shard);
            this.addReplica.setNode(node);
        }

        /**
         * Submits the request asynchronously and returns the request id; the caller polls that id
         * for completion, as MoveReplicaTask does with a request-status request. It uses the same
         * UGI branching and exception-unwrapping scheme as Create.process.
         */
        public String processAsync(LanvoviaSolrClient client) throws SolrServerException, IOException {

            if (client.getUgi() == null) {
                return this.addReplica.processAsync(client.getCloudSolrClient());
            } else {
                try {
                    UserGroupInformation ugi = client.getUgi();
                    Object obj = ugi.doAs((PrivilegedExceptionAction<Object>) () -> {
                        try {
                            return addReplica.processAsync(client.getCloudSolrClient());
                        } catch (SolrServerException | IOException ex) {
                            return ex;
                        }
                    });

                    if (obj instanceof SolrServerException) {
                        throw (SolrServerException) obj;
                    }

                    if (obj instanceof IOException) {
                        throw (IOException) obj;
                    }

                    return (String) obj;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SolrServerException(e);
                }
            }
        }

        /**
         * Sends the request synchronously and wraps the result. When a UGI is present it goes
         * through doAs, with SolrServerException and IOException passed back as values and
         * rethrown.
         */
        public LanvoviaCollectionAdminResponse process(LanvoviaSolrClient client) throws SolrServerException, IOException {

            if (client.getUgi() == null) {
                return new LanvoviaCollectionAdminResponse(this.addReplica.process(client.getCloudSolrClient()));
            } else {
                try {
                    UserGroupInformation ugi = client.getUgi();
                    Object obj = ugi.doAs((PrivilegedExceptionAction<Object>) () -> {
                        try {
                            return new LanvoviaCollectionAdminResponse(addReplica.process(client.getCloudSolrClient()));
                        } catch (SolrServerException | IOException ex) {
                            return ex;
                        }
                    });

                    if (obj instanceof SolrServerException) {
                        throw (SolrServerException) obj;
                    }

                    if (obj instanceof IOException) {
                        throw (IOException) obj;
                    }

                    return (LanvoviaCollectionAdminResponse) obj;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SolrServerException(e);
                }
            }
        }
    }

    /**
     * Holds one SolrJ create-shard request; the no-argument form needs setCollectionName and
     * setShardName before process.
     */
    public static class CreateShard {

        private final CollectionAdminRequest.CreateShard createShard;

        public CreateShard() {
            this.createShard = new CollectionAdminRequest.CreateShard();
        }

        public CreateShard(String collection, String shard) {
            this.createShard = CollectionAdminRequest.createShard(collection, shard);
        }

        public void setCollectionName(String collectionName) {
            createShard.setCollectionName(collectionName);
        }

        public void setShardName(String shard) {
            createShard.setShardName(shard);
        }

        /**
         * Sends the create-shard request directly or under the client's UGI. It unwraps returned
         * exceptions the same way as the other process methods.
         */
        public LanvoviaCollectionAdminResponse process(LanvoviaSolrClient client) throws SolrServerException, IOException {

            if (client.getUgi() == null) {
                return new LanvoviaCollectionAdminResponse(this.createShard.process(client.getCloudSolrClient()));
            } else {
                try {
                    UserGroupInformation ugi = client.getUgi();
                    Object obj = ugi.doAs((PrivilegedExceptionAction<Object>) () -> {
                        try {
                            return new LanvoviaCollectionAdminResponse(createShard.process(client.getCloudSolrClient()));
                        } catch (SolrServerException | IOException ex) {
                            return ex;
                        }
                    });

                    if (obj instanceof SolrServerException) {
                        throw (SolrServerException) obj;
                    }

                    if (obj instanceof IOException) {
                        throw (IOException) obj;
                    }

                    return (LanvoviaCollectionAdminResponse) obj;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SolrServerException(e);
                }
            }
        }
    }

    /**
     * Holds a reload request for one named collection; it has no setters, so the collection is
     * fixed at construction.
     */
    public static class Reload {

        private final CollectionAdminRequest.Reload reload;

        public Reload(String collection) {
            this.reload = CollectionAdminRequest.reloadCollection(collection);
        }

        /**
         * Sends the reload request directly or inside doAs, and returns the wrapped response or
         * rethrows the original checked exception.
         */
        public LanvoviaCollectionAdminResponse process(LanvoviaSolrClient client) throws SolrServerException, IOException {

            if (client.getUgi() == null) {
                return new LanvoviaCollectionAdminResponse(this.reload.process(client.getCloudSolrClient()));
            } else {
                try {
                    UserGroupInformation ugi = client.getUgi();
                    Object obj = ugi.doAs((PrivilegedExceptionAction<Object>) () -> {
                        try {
                            return new LanvoviaCollectionAdminResponse(reload.process(client.getCloudSolrClient()));
                        } catch (SolrServerException | IOException ex) {
                            return ex;
                        }
                    });

                    if (obj instanceof SolrServerException) {
                        throw (SolrServerException) obj;
                    }

                    if (obj instanceof IOException) {
                        throw (IOException) obj;
                    }

                    return (LanvoviaCollectionAdminResponse) obj;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SolrServerException(e);
                }
            }
        }
    }
}
