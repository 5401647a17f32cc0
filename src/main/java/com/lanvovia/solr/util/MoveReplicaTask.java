/*
 * Adds a replica of one shard on a chosen node and blocks until Solr reports the asynchronous
 * request finished. It submits an add-replica request with processAsync, then polls its status by
 * request id, sleeping 10 seconds between polls through applyRest. Polling stops on COMPLETED,
 * FAILED or NOT_FOUND, or when the thread is interrupted. The elapsed time is then logged in whole
 * seconds.
 */
package com.lanvovia.solr.util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.response.RequestStatusState;
import org.apache.solr.common.cloud.Slice;

public class MoveReplicaTask {

    public String collection;
    public Slice slice;
    public String targetNode;
    public LanvoviaSolrClient client;
    protected static final Logger LOGGER = LogManager.getLogger();

    /**
     * Takes a CloudSolrClient directly, so no UGI wrapping happens here. IOException and
     * SolrServerException are logged and not rethrown, so the caller cannot tell success from
     * failure.
     */
    public static void addReplicaToCollection(String collection, Slice slice, String targetNode, CloudSolrClient client) {
        try {
            long startTime = System.nanoTime();
            LOGGER.debug("Firing add replica on {}  {} ", collection, slice.getName());

            CollectionAdminRequest.AddReplica addReplicaToShard = CollectionAdminRequest.addReplicaToShard(collection, slice.getName());
            addReplicaToShard.setNode(targetNode);
            // The returned id is the only handle for tracking the request; each status poll below
            // builds a new request from it.
            String requestId = addReplicaToShard.processAsync(client);
            boolean done = false;
            // poll the async request until it reports completion or failure
            do {
                CollectionAdminRequest.RequestStatus requestStatus = CollectionAdminRequest.requestStatus(requestId);
                CollectionAdminRequest.RequestStatusResponse response = requestStatus.process(client);

                RequestStatusState status = response.getRequestStatus();

                String reason = "Request Status :" + status.toString();
                if (status.equals(RequestStatusState.COMPLETED)) {
                    done = true;
                    LOGGER.trace("req status {} for c - {} s - {}  ", status, collection, slice.getName());
                } else if (status.equals(RequestStatusState.FAILED) || status.equals(RequestStatusState.NOT_FOUND)) {
                    done = true;
                    LOGGER.error("req status {} for c - {} s - {} ", status, collection, slice.getName());
                } else {
                    LOGGER.trace("req status {} for c - {} s - {} ", status, collection, slice.getName());
                    // Any other state (for example still running or submitted) waits 10 seconds
                    // before the next poll.
                    MoveReplicaTask.applyRest(reason, 10L);
                } 
            } while (!done && !Thread.currentThread().isInterrupted());
            // The duration is truncated to whole seconds, so 9.9 seconds is logged as 9.
            long toSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startTime);
            LOGGER.info("Time taken to add replica {} for collection {} ", toSeconds,collection);
        } catch (IOException | SolrServerException t) {
            LOGGER.error("Error adding replica for c - {} s - {} ", collection, slice.getName(), t);
         }
    }

    /**
     * Sleeps for the given number of seconds and logs before and after. seconds must not be null,
     * since it is unboxed for the multiplication; 10 becomes 10000 ms.
     */
    public static void applyRest(String reason, Long seconds) {
        LOGGER.info("BEGIN REST after - {} ", reason);
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException ex) {
            LOGGER.error("Error in timeout", ex);
            // Restores the interrupt status cleared by the caught InterruptedException, which lets
            // callers' loops detect the interrupt.
            Thread.currentThread().interrupt();
        }
        LOGGER.info("Finished REST after - {} ", reason);
    }

}
