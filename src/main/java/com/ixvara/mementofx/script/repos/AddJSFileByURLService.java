/*
 * Background service that checks whether a script URL can be fetched before it is added. setUrl
 * must be called before the service starts. The task sends a GET to the URL and, on a successful
 * response, returns the same URL as its value.
 */
package com.ixvara.mementofx.script.repos;

import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.net.UnknownHostException;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import okhttp3.Request;
import okhttp3.Response;

/** Сервис добавления JS файла по URL */
public class AddJSFileByURLService extends Service<String> {
    private String url;

    public AddJSFileByURLService setUrl(String url){
        this.url = url;
        return this;
    }

    @Override
    protected Task<String> createTask() {
        return new Task<String>() {
            @Override
            protected String call() throws Exception {
                // OkHttp rejects a malformed URL here with an IllegalArgumentException, which
                // fails the task.
                Request request = new Request.Builder().url(url).build();
                try{
                    Response response = HttpClientHelper.okClient.newCall(request).execute();
                    if (response.isSuccessful()){
                        response.close();
                        return url;
                    }
                }catch (UnknownHostException ignored) {}
                throw new IOException(CommonStrings.getString("script.js_libraries.error.unknown_host"));
            }
        };
    }
}
