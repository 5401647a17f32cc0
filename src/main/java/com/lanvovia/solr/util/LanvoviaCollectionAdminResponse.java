/*
 * Wraps a SolrJ collection-admin response and passes each query straight through to it: the
 * success flag, the status list for each collection, the status map for each core, and its string
 * form.
 */
package com.lanvovia.solr.util;

import java.util.Map;

import org.apache.solr.client.solrj.response.CollectionAdminResponse;
import org.apache.solr.common.util.NamedList;

public class LanvoviaCollectionAdminResponse {

    /**
     * Every accessor reads this single response; the wrapper adds no state or conversion of its
     * own.
     */
    private final CollectionAdminResponse response;

    public LanvoviaCollectionAdminResponse(CollectionAdminResponse response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response.isSuccess();
    }

    public NamedList<NamedList<Object>> getCollectionStatus() {
        return response.getCollectionStatus();
    }

    public Map<String, NamedList<Integer>> getCollectionCoresStatus() {
        return response.getCollectionCoresStatus();
    }

    @Override
    public String toString() {
        return response.toString();
    }

}
