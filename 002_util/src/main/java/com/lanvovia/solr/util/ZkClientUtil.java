package com.lanvovia.solr.util;

import java.io.IOException;

import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkConfigManager;

public class ZkClientUtil {

	public static boolean isConfigExists(String configName, String zookeeper) throws IOException {
		boolean exists = false;
		SolrZkClient szk = new SolrZkClient(zookeeper, 10000);
		ZkConfigManager zkConfig = new ZkConfigManager(szk);
		exists = zkConfig.configExists(configName);
		return exists;
	}

	public static boolean deleteConfig(String configName, String zookeeper) throws IOException {
		boolean exists = false;
		SolrZkClient szk = new SolrZkClient(zookeeper, 10000);
		ZkConfigManager zkConfig = new ZkConfigManager(szk);
		exists = zkConfig.configExists(configName);
		if (exists) {
			zkConfig.deleteConfigDir(configName);

		}
		return exists;
	}

}
