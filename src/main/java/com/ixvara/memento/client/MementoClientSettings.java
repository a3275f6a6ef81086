/*
 * Holds client settings in a single shared instance: the server URL, which is set together with
 * the template engine version, and static fields for the client id and an optional debug logger.
 */
package com.ixvara.memento.client;

public class MementoClientSettings {

    public static interface IMementoClientDebugLogger{
        void debug(String message);
    }

    public static final String MEMENTO_SERVER_URL_LOCAL = "http://localhost:8888/ms";
    public static final String MEMENTO_SERVER_URL_TEST = "http://templates-server.example/ms";
    public static final String MEMENTO_SERVER_PROTOCOL = "1";

    private static MementoClientSettings _instance = new MementoClientSettings();

    public static MementoClientSettings getInstance() {
        return _instance;
    }

    private String serverURL;

    public String getServerURL() {
        return serverURL;
    }

    /**
     * Also overwrites the static TEMPLATE_ENGINE_VERSION, so the version is global rather than
     * held by this instance.
     */
    public void setServerURL(String serverURL, int templateEngineVersion) {
        this.serverURL = serverURL;
        MementoClientSettings.TEMPLATE_ENGINE_VERSION = templateEngineVersion;
    }

    public static String MEMENTO_CLIENT_ID = "android-1";
    public static int TEMPLATE_ENGINE_VERSION;
    /**
     * Null until assigned, so callers must check it before logging.
     */
    public static IMementoClientDebugLogger debugLogger;


}
