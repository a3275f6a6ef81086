/*
 * Runs one command against the server URL held by MementoClientSettings. A subclass names the
 * command, its HTTP method and its parameters. execute turns these into a query string and opens
 * an HttpURLConnection with fixed headers and timeouts. It lets the subclass adjust the connection
 * through customizeConnection, then builds the result from createResultInstance with the status
 * code, the headers and, when the result asks for it, the JSON body.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.memento.client.MementoClientSettings;
import com.ixvara.memento.client.results.MementoResultBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MementoCommandBase<R extends MementoResultBase> {

    public abstract String getCommandName();
    public abstract String getRequestMethod();
    public abstract Map<String, String> getCommandParams();

    private String buildRequestParams() throws UnsupportedEncodingException {
        StringBuilder str = new StringBuilder();
        Map<String, String> commandParams = getCommandParams();
        // Adds the command name to the map that getCommandParams returned, so that method must
        // hand back a mutable map; each shown subclass builds a new HashMap on every call.
        commandParams.put("cmd_name", getCommandName());
        // Entries with null values are dropped, values are URL-encoded as UTF-8 while keys are
        // not, and the order follows the HashMap; e.g. {login=ann, pass="a b"} gives
        // login=ann&pass=a+b&cmd_name=auth in some order.
        for (Map.Entry<String, String> e : commandParams.entrySet()) {
            if (e.getValue() != null) {
                if (str.length() > 0) {
                    str.append("&");
                }
                str.append(e.getKey()).append("=").append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        return str.toString();
    }

    private Map<String, String> getHeaders(HttpURLConnection connection) {
        Map<String, String> headers = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
            // Keeps only the first value of each header; headers with no values are skipped.
            if (e.getValue().size() > 0) {
                headers.put(e.getKey(), e.getValue().get(0));
            }
        }
        return headers;
    }

    protected int getConnectTimeoutMs() {
        return 15000;
    }

    protected int getReadTimeout() {
        return 20000;
    }

    public R execute() throws IOException, JSONException {
        URL url;
        try {
            String strUrl = MementoClientSettings.getInstance().getServerURL();

            String strUrlParams = buildRequestParams();
            if (strUrlParams.length() > 0) {
                strUrl += "?" + strUrlParams;
            }
            url = new URL(strUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        InputStream input = null;
        try {
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod(getRequestMethod());
            connection.setRequestProperty("protocol", "1");
            connection.setRequestProperty("client", MementoClientSettings.MEMENTO_CLIENT_ID);
            String commandName = getCommandName();
            connection.setRequestProperty("cmd", commandName);
            connection.setConnectTimeout(getConnectTimeoutMs());
            connection.setReadTimeout(getReadTimeout());

            if (MementoClientSettings.debugLogger != null) {
                // query parameters may carry passwords or session ids, so they are not logged
                String loggedUrl = url.getProtocol() + "://" + url.getAuthority() + url.getPath();
                MementoClientSettings.debugLogger.debug(getClass().getSimpleName() + " " + getRequestMethod()+" "+loggedUrl+" "+commandName);
            }

            // Runs after the method, headers and timeouts are set and before getResponseCode,
            // which sends the request, so subclasses can still add headers or write a body here.
            customizeConnection(connection);

            int rc = connection.getResponseCode();

            if (MementoClientSettings.debugLogger != null) {
                MementoClientSettings.debugLogger.debug(getClass().getSimpleName()+" response "+rc+" "+connection.getResponseMessage());
            }

            R result = createResultInstance();
            result.setResponseCode(rc);

            Map<String, String> headers = getHeaders(connection);
            result.setHeaders(headers);
            // On a 406 status the error text is taken from the "error" response header.
            if (rc == 406)
                result.setError(headers.get("error"));

            // The result type decides per status code whether a body is read.
            if (result.haveResponseBody(rc)) {
                input = connection.getInputStream();
                parseResultBody(input, connection, result);
            }
            return result;

        } finally {
            // Close failures are ignored so they cannot replace the returned result or an
            // exception already thrown.
            try {  if (input != null) input.close();  } catch (IOException x) {}
        }
    }

    private void parseResultBody(InputStream input, HttpURLConnection connection, R result) throws IOException, JSONException {
        String resultStr = CommonUtils.convertStreamToString(input);

        if (MementoClientSettings.debugLogger != null) {
            MementoClientSettings.debugLogger.debug(getClass().getSimpleName()+" receive\n"+resultStr);
        }

        // The whole body must be one JSON object; anything else throws JSONException here.
        JSONObject object = new JSONObject(resultStr);
        result.setBody(object);
    }

    protected void customizeConnection(HttpURLConnection connection) throws IOException, JSONException {}
    protected abstract R createResultInstance();
}
