package com.ixvara.droidbase.script.js;

/**
 * Implemented by a script's top-level scope; script objects that reach files or the network ask it
 * for the permissions of the running script.
 */
public interface IJsPermissionsCheckerGetter {
    IJsPermissionsChecker getPermissionsChecker();
}
