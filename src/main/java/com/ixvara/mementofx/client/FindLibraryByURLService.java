/*
 * Resolves a library URL to its cloud descriptor on a background task. The server maps the
 * URL-safe-encoded address to a library UUID, and a rights call for that UUID then yields the
 * descriptor. setUrl must be called before the service starts.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.URIUtils;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.client.HttpResponseException;

public class FindLibraryByURLService extends Service<LibraryDescriptor3> {
    private String url;

    public FindLibraryByURLService setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    protected Task<LibraryDescriptor3> createTask() {
        return new Task<LibraryDescriptor3>() {
            @Override
            protected LibraryDescriptor3 call() throws Exception {
                OkHttpClient client = HttpClientHelper.okClient;
                Request request = new Request.Builder().
                        url(MementoAPI.GET.getMementoServerUrl() + "/get_lib_uuid?uri=" + URIUtils.encodeURLSafe(url)).build();
                final Response response = client.newCall(request).execute();
                // A non-success status fails the task with an HttpResponseException that carries
                // the status code and message.
                if (response.isSuccessful()) {
                    // On success the whole body text is taken as the library UUID.
                    String libUUID = response.body().string();
                    return MementoAPI.GET.getRights(libUUID).getDescriptor();
                }
                else throw new HttpResponseException(response.code(), response.message());
            }
        };
    }
}
