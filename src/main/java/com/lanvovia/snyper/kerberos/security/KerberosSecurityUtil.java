package com.lanvovia.snyper.kerberos.security;

import java.util.ArrayList;

public class KerberosSecurityUtil {

    /**
     * Removes the javax.net.ssl.* system properties that an earlier client set, so that each auth type starts from none.
     */
    public static void clearExistingSSLProps() {
        // Walks a copy of the key set, so clearing entries never changes the collection being
        // iterated.
        for (Object key : new ArrayList<>(System.getProperties().keySet())) {
            if (key.toString().startsWith("javax.net.ssl.")) {
                System.clearProperty(key.toString());
            }
        }
    }
}
