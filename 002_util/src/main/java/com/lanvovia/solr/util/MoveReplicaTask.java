package com.lanvovia.solr.util;

import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.response.CollectionAdminResponse;
import org.apache.solr.common.cloud.Slice;

public class MoveReplicaTask {

    public String collection;
    public Slice slice;
    public String targetNode;
    public LanvoviaSolrClient client;
    protected static final Logger LOGGER = LogManager.getLogger();

    public static void addReplicaToCollection(String collection, Slice slice, String targetNode, CloudSolrServer client) {
        try {
            LOGGER.debug("Firing add replica on {}  {} ", collection, slice.getName());
            CollectionAdminRequest.AddReplica addReplicaToShard = new CollectionAdminRequest.AddReplica();
            addReplicaToShard.setCollectionName(collection);
            addReplicaToShard.setShardName(slice.getName());
            addReplicaToShard.setNode(targetNode);
            String id = UUID.randomUUID().toString();
            addReplicaToShard.setAsyncId(id);
            addReplicaToShard.process(client);
            boolean done = false;

            // poll the async request until its status call reports success
            do {
                CollectionAdminRequest.RequestStatus requestStatus = new CollectionAdminRequest.RequestStatus();
                requestStatus.setRequestId(id);
                Boolean requestStatus1 = Boolean.FALSE;
                try {
                    CollectionAdminResponse process1 = requestStatus.process(client);
                    requestStatus1 = process1.isSuccess();
                } catch (SolrServerException | IOException ex) {
                    java.util.logging.Logger.getLogger(MoveReplicaTask.class.getName()).log(Level.SEVERE, null, ex);
                }
                if (requestStatus1.equals(Boolean.TRUE)) {
                    done = true;
                    LOGGER.trace("req status {} for c - {} s - {}  ", requestStatus1, collection, slice.getName());
                } else {
                    LOGGER.trace("req status {} for c - {} s - {} ", requestStatus1, collection, slice.getName());
                    applyRest(requestStatus1.toString(), 10L);
                }
            } while (!done);

        } catch (IOException | SolrServerException e) {
        }

    }

    public static void applyRest(String reason, Long seconds) {
        LOGGER.info("BEGIN REST after - {} ", reason);
        try {
            Thread.sleep(seconds * 1000);
        } catch (InterruptedException ex) {
            LOGGER.error("Error in timeout");
        }
        LOGGER.info("Finished REST after - {} ", reason);
    }

}
