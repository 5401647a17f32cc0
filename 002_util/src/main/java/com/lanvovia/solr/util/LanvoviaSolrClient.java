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

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.client.solrj.impl.HttpClientConfigurer;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.impl.Krb5HttpClientConfigurer;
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

public class LanvoviaSolrClient implements Serializable {
	private final CloudSolrServer cloudSolrClient;
	private final SolrConfigBean solrConfig;
	private UserGroupInformation ugi;
	private Boolean enableStreaming = false;

	public void enableStreaming(Boolean enableStreaming) {
		this.enableStreaming = enableStreaming;
	}

	protected CloudSolrServer getCloudSolrClient() {
		return this.cloudSolrClient;
	}

	public void setParalleUpdates() {
		this.cloudSolrClient.setParallelUpdates(true);
	}

	public void setIdField(String idField) {
		this.cloudSolrClient.setIdField(idField);
	}

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This method constructs Solr Client based on given solrConfig
	 * 
	 * @param solrConfig
	 * @param collectionName
	 * @throws SnyperException
	 */
	public LanvoviaSolrClient(SolrConfigBean solrConfig, String collectionName, String zkHostString) throws SnyperException {
		this.solrConfig = solrConfig;
		if (zkHostString == null) {
			zkHostString = solrConfig.getZookeeperConfigBean().getServers();
		}
		switch (solrConfig.getAuthType()) {
		case KERBEROS:
			KerberosSecurityUtil.clearExistingSSLProps();
			Properties props = System.getProperties();
			LOGGER.info("Setting up kerberos current props - {}", props);
			KerberosBean kerberosBean = solrConfig.getKerberosBean();
			System.setProperty("java.security.auth.login.config", kerberosBean.getJaasConfFilePath());
			try {
				ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(solrConfig.getKerberosBean().getPrincipal(),
						solrConfig.getKerberosBean().getKeyTabPath());
				LOGGER.info("ugi successful-{}", ugi.isFromKeytab());
			} catch (Exception ex) {
				LOGGER.error("Error getting ugi", ex);
			}
			break;
		case KERBEROS_WITH_TRUSTSTORE:
			KerberosSecurityUtil.clearExistingSSLProps();
			props = System.getProperties();
			LOGGER.info("Setting up kerberos current props - {}", props);
			KrbWithTruststoreBean bean = solrConfig.getKerberosWithTruststoreBean();
			System.setProperty("java.security.auth.login.config", bean.getJaasConfFilePath());
			System.setProperty("javax.net.ssl.trustStore", bean.getTrustStorePath());
			System.setProperty("javax.net.ssl.trustStorePassword", bean.getTrustStorePassword());
			HttpClientUtil.setConfigurer(new Krb5HttpClientConfigurer());
			try {
				ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(
						solrConfig.getKerberosWithTruststoreBean().getPrincipal(), solrConfig.getKerberosWithTruststoreBean().getKeyTabPath());
			} catch (Exception ex) {
				LOGGER.error("Error getting ugi", ex);
			}
			break;
		case SSL:
			KerberosSecurityUtil.clearExistingSSLProps();
			props = System.getProperties();
			LOGGER.info("Setting up kerberos current props - {}", props);
			SSLConfigBean sslbean = solrConfig.getSslBean();
			System.setProperty("javax.net.ssl.trustStore", sslbean.getTruststoreLocation());
			System.setProperty("javax.net.ssl.trustStorePassword", sslbean.getTruststorePassword());
			break;
		case NOAUTH:			
			HttpClientUtil.setConfigurer(new HttpClientConfigurer());
			ugi = null;
			break;
		default:
			throw new SnyperException(solrConfig.getAuthType() + " type of authentication not supported");
		}
		
		CloudSolrServer client2 = null;
		
		if (ugi != null) {
			try {
				LOGGER.info("Getting Client as ugi");
				String zkclient2 = zkHostString;
				client2 = ugi.doAs(new PrivilegedExceptionAction<CloudSolrServer>() {
					public CloudSolrServer run() {

						HttpClientUtil.setConfigurer(new Krb5HttpClientConfigurer());
						CloudSolrServer client = new CloudSolrServer(zkclient2);
						if (collectionName != null) {
							client.setDefaultCollection(collectionName);
						}
						client.setZkClientTimeout(solrConfig.getZookeeperConfigBean().getConnectionTimeout());
						client.setZkConnectTimeout(solrConfig.getZookeeperConfigBean().getConnectionTimeout());
						client.connect();
						return client;
					}
				});
			} catch (IOException | InterruptedException ex) {
				LOGGER.error("Error while obtaining connection from UGI:", ex);
				throw new SnyperException(ex);
			}
		} else {
			client2 = new CloudSolrServer(zkHostString);
			if (collectionName != null) {
				client2.setDefaultCollection(collectionName);
			}
			client2.setZkClientTimeout(solrConfig.getZookeeperConfigBean().getConnectionTimeout());
			client2.setZkConnectTimeout(solrConfig.getZookeeperConfigBean().getConnectionTimeout());
			client2.connect();
		}		
		this.cloudSolrClient = client2;
	}

	public LanvoviaSolrClient(SolrConfigBean solrConfig, String collectionName) throws SnyperException {
		this(solrConfig, collectionName, null);
	}

	@Deprecated
	public LanvoviaSolrClient(String zkHost) {
		solrConfig = null;
		ugi = null;
		cloudSolrClient = new CloudSolrServer(zkHost);
	}

	@Deprecated
	public LanvoviaSolrClient(String zkHost, String collection) {
		solrConfig = null;
		ugi = null;
		cloudSolrClient = new CloudSolrServer(zkHost);
		cloudSolrClient.setDefaultCollection(collection);
		cloudSolrClient.connect();
	}

	public void setDefaultCollection(String collection) {
		cloudSolrClient.setDefaultCollection(collection);
	}

	@Deprecated
	public void connect() {
		cloudSolrClient.connect();
	}

	public QueryResponse queryKerberized(SolrConfigBean solrConfig, SolrParams params) throws IOException, SolrServerException {
		QueryResponse response = null;
		try {
			Object obj = ugi.doAs(new PrivilegedExceptionAction<Object>() {

				public Object run() {
					try {
						return cloudSolrClient.query(params);
					} catch (SolrServerException ex) {
						LOGGER.error("Error while querying using UGI :", ex);
						return ex;
					}
				}
			});
			if (obj instanceof SolrServerException) {
				throw (SolrServerException) obj;
			} else if (obj instanceof IOException) {
				throw (IOException) obj;
			} else
				return (QueryResponse) obj;
		} catch (InterruptedException ex) {
			LOGGER.error(ex);
		}
		return response;
	}

	public QueryResponse query(SolrParams params) throws SolrServerException, IOException {
		if (ugi == null) {
			return cloudSolrClient.query(params);
		} else {
			return this.queryKerberized(solrConfig, params);
		}
	}

	public NamedList<Object> request(UpdateRequest request) throws SolrServerException, IOException {
		if (ugi == null) {
			return cloudSolrClient.request(request);
		} else {
			try {
				return (NamedList<Object>) ugi.doAs(new PrivilegedExceptionAction<NamedList<Object>>() {
					public NamedList<Object> run() {
						try {
							return cloudSolrClient.request(request);
						} catch (SolrServerException | IOException ex) {
							LOGGER.error("Error while requesting using UGI :", ex);
						}
						return null;
					}
				});
			} catch (InterruptedException ex) {
				LOGGER.error("Error while requesting using UGI :", ex);
			}
			return null;
		}
	}

	public String getDefaultCollection() {
		return cloudSolrClient.getDefaultCollection();
	}

	public ZkStateReader getZkStateReader() {
		return cloudSolrClient.getZkStateReader();
	}

	public Collection<Slice> getCollections(LanvoviaSolrClient client, String coreName) {
		return client.getZkStateReader().getClusterState().getCollection(coreName).getActiveSlices();
	}

	public UpdateResponse deleteByQuery(String query, int commitWithinMs) throws SolrServerException, IOException {
		if (ugi == null) {
			return cloudSolrClient.deleteByQuery(query, commitWithinMs);
		} else {
			try {
				return (UpdateResponse) ugi.doAs(new PrivilegedExceptionAction<UpdateResponse>() {
					public UpdateResponse run() {
						try {
							return cloudSolrClient.deleteByQuery(query, commitWithinMs);
						} catch (SolrServerException | IOException ex) {
							LOGGER.error("Error while requesting using UGI :", ex);
						}
						return null;
					}
				});
			} catch (InterruptedException ex) {
				LOGGER.error("Error while requesting using UGI :", ex);
			}
			return null;
		}
	}

	public UpdateResponse commit() throws SolrServerException, IOException {
		if (ugi == null) {
			return cloudSolrClient.commit();
		} else {
			try {
				return (UpdateResponse) ugi.doAs(new PrivilegedExceptionAction<UpdateResponse>() {
					public UpdateResponse run() {
						try {
							return cloudSolrClient.commit();
						} catch (SolrServerException | IOException ex) {
							LOGGER.error("Error while requesting using UGI :", ex);
						}
						return null;
					}
				});
			} catch (InterruptedException ex) {
				LOGGER.error("Error while requesting using UGI :", ex);
			}
			return null;
		}
	}

	public UpdateResponse commit(String collection) throws SolrServerException, IOException {
		return commit();	
	}

	public void shutdown() {
		if (ugi == null) {
			cloudSolrClient.shutdown();
		} else {
			try {
				ugi.doAs(new PrivilegedExceptionAction<Void>() {
					public Void run() {
						cloudSolrClient.shutdown();
						return null;
					}
				});
			} catch (InterruptedException | IOException ex) {
				LOGGER.error("Error while closing using UGI :", ex);
			}
		}
	}

	public static interface ExecuteOnSolrDocs<T> {
		public T execute(SolrDocumentList docs, Map<String, Object> params);
	}

	public enum QUERY_STATUS {
		COMPLETED, ERROR, INCOMPLETE
	}

	public QUERY_STATUS queryAndExecute(SolrQuery query, String core, String uniqueKey, Map<String, Object> params, ExecuteOnSolrDocs function, long maxDocs) throws SolrServerException, IOException {
		QueryResponse response = null;
		String cursorMark = "*";
		LOGGER.info("Executing query Begin [{}]", query);
		Long totalSolrTimeInMilli = 0L;
		Long totalExecuteTimeInMilli = 0L;
		query.addSort(uniqueKey, SolrQuery.ORDER.asc);
		query.setStart(0);
		query.setRows(10000);
		Long numFound = 0L;
		Long totalRecods = 0L;
		long currentMaxDocs = maxDocs;
		String previousCursorMark;
		do {
			Long batchBeginTime = System.nanoTime();
			query.set("cursorMark", cursorMark);
			query.set("collection", core);
			if (ugi == null) {
				response = cloudSolrClient.query(query);
			} else {
				try {
					response = (QueryResponse) ugi.doAs(new PrivilegedExceptionAction<QueryResponse>() {
						public QueryResponse run() {
							try {
								return cloudSolrClient.query(query);
							} catch (SolrServerException ex) {
								LOGGER.error("Error while query data ", ex);
							}
							return null;
						}
					});
				} catch (IOException | InterruptedException ex) {
					LOGGER.error("Error while query data ", ex);
					return QUERY_STATUS.ERROR;
				}
			}
			if (response == null || response.getResults() == null) {
				LOGGER.warn("Response is null");
				return QUERY_STATUS.ERROR;
			}
			numFound = response.getResults().getNumFound();
			long toMillis = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - batchBeginTime));
			totalSolrTimeInMilli += toMillis;
			SolrDocumentList results = response.getResults();
			totalRecods += results.size();
			function.execute(results, params);
			long toMillisExecuteBatch = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - batchBeginTime));
			totalExecuteTimeInMilli += toMillisExecuteBatch;
			LOGGER.debug("Execute query [{}] Num found [{}] Current batch info Records [{}] Time breakdown in milli solr time - [{}] batch execute time - [{}]", query, numFound, response.getResults().size(), toMillis, toMillisExecuteBatch);
			// currentMaxDocs holds the documents still allowed after the previous batches
			if (currentMaxDocs > -1 && results.size() > currentMaxDocs) {
				LOGGER.warn("Query [{}] exceeded maxDocs of {}, not querying more documents", query, maxDocs);
				return QUERY_STATUS.INCOMPLETE;
			} else {
				currentMaxDocs -= results.size();
			}
			previousCursorMark = cursorMark;
			cursorMark = response.getNextCursorMark();
		} while (!cursorMark.equals(previousCursorMark));
		LOGGER.debug("Execute query complete [{}]  Total Solr Operation Num found [{}] Records Retrieved [{}] Time breakdown in milli solr time - [{}] batch execute time - [{}]", query, numFound, totalRecods, totalSolrTimeInMilli, totalExecuteTimeInMilli);
		return QUERY_STATUS.COMPLETED;
	}

	@Deprecated
	public void queryAndExecute(String queryString, List<String> cores, String uniqueKey, Map<String, Object> params, ExecuteOnSolrDocs function) throws SolrServerException, IOException {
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
			StringBuilder core = new StringBuilder();
			Iterator<String> iterator = cores.iterator();
			for (; iterator.hasNext();) {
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
					response = (QueryResponse) ugi.doAs(new PrivilegedExceptionAction<QueryResponse>() {
						public QueryResponse run() {
							try {
								return cloudSolrClient.query(query);
							} catch (SolrServerException ex) {
								LOGGER.error("Error while query data ", ex);
							}
							return null;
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
			function.execute(results, params);
			previousCursorMark = cursorMark;
			cursorMark = response.getNextCursorMark();
		} while (!cursorMark.equals(previousCursorMark));
	}

	public boolean isReplicaActive(Replica replica) {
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

	public SolrDocumentList bulkKeysQuery(String[] idsToQuery, String collectionName) throws SolrServerException, IOException {
		Integer totalEvents = idsToQuery.length;
		SolrDocumentList results = new SolrDocumentList();
		SolrQuery parameters = new SolrQuery();
		parameters.setRequestHandler("/get");
		parameters.set("collection", collectionName);
		int start = 0;
		int end = 1000;
		int offset = 1000;
		long startTime = System.currentTimeMillis();
		LOGGER.debug("Total Events in the Batch:{} Start time:{} ", totalEvents, startTime);
		while (true) {
			if (end > totalEvents) {
				end = totalEvents;
			}
			String[] subList = Arrays.copyOfRange(idsToQuery, start, end);
			LOGGER.debug("Query for Size:{}", subList.length);
			parameters.set("id", subList);
			LOGGER.debug("parameters:{}", parameters);
			QueryResponse query1 = cloudSolrClient.query(parameters);
			LOGGER.trace("query:{}", query1);
			Iterator<Map.Entry<String, Object>> iterateDocuments = query1.getResponse().iterator();
			if (iterateDocuments.hasNext()) {
				Map.Entry<String, Object> eachValue = iterateDocuments.next();
				Object value = eachValue.getValue();
				if (value instanceof SolrDocumentList) {
					results.addAll((Collection<? extends SolrDocument>) value);
				} else if (value instanceof SolrDocument) {
					results.add((SolrDocument) value);
				}
			}
			if (end == totalEvents) {
				LOGGER.debug("End Time :{}", (System.currentTimeMillis() - startTime));
				return results;
			}
			start = end;
			end += offset;
		}
	}

	public LanvoviaSolrClient.QUERY_STATUS applyOnReplicas(String collection) {
		LOGGER.debug("Applying replicas on collection {}", collection);
		DocCollection collection1 = cloudSolrClient.getZkStateReader().getClusterState().getCollection(collection);
		Collection<Slice> activeSlices = collection1.getActiveSlices();
		Set<String> nodes = cloudSolrClient.getZkStateReader().getClusterState().getLiveNodes();
		List<String> liveNodes = new ArrayList<>(nodes);
		int i = 0;
		for (Slice activeSlice : activeSlices) {
			Collection<Replica> replicas = activeSlice.getReplicas();
			if (replicas.size() == 1) {
				for (Replica replica : replicas) {
					if (liveNodes.contains(replica.getNodeName())) {
						LOGGER.trace("Replica already present on {}", replica.getNodeName());
						LOGGER.info("Move replica Task fired for collection{} activeslice{} on Node {} ", collection, activeSlice, liveNodes.get(0));
						MoveReplicaTask.addReplicaToCollection(collection, activeSlice, liveNodes.get(i % liveNodes.size()), cloudSolrClient);
						i++;
					}
				}
			}
		}
		return null;
	}

	public void unloadShards(String collection) {
		LOGGER.debug("Start Unloading Shards from COLLECTION - {} ", collection);
		Collection<Slice> activeSlices = cloudSolrClient.getZkStateReader().getClusterState().getCollection(collection).getActiveSlices();
		for (Slice activeSlice : activeSlices) {
			Collection<Replica> replicas = activeSlice.getReplicas();
			for (Replica replica : replicas) {
				String core_name = replica.getStr("core");
				String base_url = replica.getStr("base_url");
				HttpSolrServer secClient = new HttpSolrServer(base_url);
				try {
					LOGGER.debug(" {} {} ", base_url, core_name);
					CoreAdminRequest.unloadCore(core_name, false, secClient);
					secClient.shutdown();
				} catch (Exception ex) {
					LOGGER.error("Error in unload", ex);
				}
			}

		}
		LOGGER.debug("Unloading Shards COMPLETE and collection deleted");
	}

	public static boolean isReplicaDown(Replica replica) {
		return !replica.getStr("state").equalsIgnoreCase("active");
	}

	public static String getCoreName(Replica replica) {
		return replica.getStr("core");
	}

	public static boolean isPossibleAnalysisError(Exception e) {
		return (e instanceof CloudSolrServer.RouteException && e.getMessage().contains("possible analysis error"));
	}

}
