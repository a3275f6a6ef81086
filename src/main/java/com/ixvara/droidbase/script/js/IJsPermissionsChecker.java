package com.ixvara.droidbase.script.js;

import java.io.File;

/**
 * Answers whether the running script may touch a file or the network.
 */
public interface IJsPermissionsChecker {
    boolean canRead(File file);
    boolean canWrite(File file);
    /**
     * One answer for all network use; no host or URL is passed.
     */
    boolean canNetwork();
}
