/*
 * Manages Solr config sets stored in ZooKeeper: checking whether a named config exists, uploading
 * a local directory as one, and deleting one. Each method opens its own SolrZkClient with a 10000
 * ms timeout, works through ZkConfigManager, and closes the client in finally, even when the call
 * throws. main takes three arguments and runs only the upload.
 */
package com.lanvovia.solr.util;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkConfigManager;
import org.apache.zookeeper.KeeperException;

/**
 * Usage: ./ZkClientUtil zookeeper configName configDirectory
 */
public class ZkClientUtil {
    public static boolean isConfigExists(String configName, String zookeeper) throws IOException {

        boolean exists = false;

        SolrZkClient szk = new SolrZkClient(zookeeper, 10000);
        ZkConfigManager zkConfig = new ZkConfigManager(szk);
        try {
            // Lists every config name in ZooKeeper and checks for an exact string match.
            exists = zkConfig.listConfigs().contains(configName);
        } finally {
            szk.close();
        }
        return exists;

    }

    public static boolean uploadConf(String configName, String zookeeper, String configDirectory) throws IOException {
        // Raises the ZooKeeper client's jute.maxbuffer to 500000000 bytes before the client is
        // created, so large config files can be written. The setting is process-wide.
        System.setProperty("jute.maxbuffer", "500000000");

        SolrZkClient szk = new SolrZkClient(zookeeper, 10000);
        ZkConfigManager zkConfig = new ZkConfigManager(szk);

        System.out.println(" uploading ");
        try {
            zkConfig.uploadConfigDir(Paths.get(configDirectory), configName);
        } finally {
            szk.close();
        }

        // Returns false whether or not the upload succeeded; failure shows up only as an
        // IOException.
        return false;
    }

    public static boolean deleteConfig(String configName, String zookeeper) throws IOException, InterruptedException, KeeperException {

        boolean exists = false;
        SolrZkClient szk = new SolrZkClient(zookeeper, 10000);
        ZkConfigManager zkConfig = new ZkConfigManager(szk);
        try {
            // The result reports whether the config existed before this call, so true means it was
            // found and then deleted.
            exists = zkConfig.configExists(configName);
            if (exists) {
                zkConfig.deleteConfigDir(configName);

            }
        } finally {
            szk.close();
        }

        return exists;
    }

    public static void main(String[] args) {

        // The usage message is printed and the process exits with -1 unless exactly three
        // arguments (zookeeper address, config name, config directory) are given.
        if (args.length != 3) {
            System.out.println("./ZkClientUtil zookeeper activity configDirectory");
            System.exit(-1);
        }
        String zookeeper, configName, configDirectory;

        zookeeper = args[0];
        configName = args[1];
        configDirectory = args[2];

        System.out.println(" ****************** params sent ***************** ");
        System.out.println(" zookeeper " + zookeeper);
        System.out.println(" configName " + configName);
        System.out.println(" configDirectory " + configDirectory);

        try {
            uploadConf(configName, zookeeper, configDirectory);
        } catch (IOException ex) {
            // An upload failure is only printed, so main still returns normally.
            System.out.println(" exception occured " + ex);
        }
    }

}
