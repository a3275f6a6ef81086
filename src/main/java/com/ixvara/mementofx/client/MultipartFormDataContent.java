package com.ixvara.mementofx.client;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.MultipartContent;

/**
 * A multipart/form-data body for an HTML-form style upload: each part is sent as a named form
 * field carrying a file name.
 */
public class MultipartFormDataContent extends MultipartContent {

    public MultipartFormDataContent() {
        // The form-data type has to carry the same boundary that separates the parts, so it is
        // taken from this content when the type is set.
        setMediaType(new HttpMediaType("multipart/form-data").setParameter("boundary", getBoundary()));
    }

    public MultipartFormDataContent addPart(Part part, String name, String fileName) {
        // A new HttpHeaders sets Accept-Encoding to gzip; clearing it leaves only
        // Content-Disposition in the part headers.
        part.setHeaders(new HttpHeaders().setAcceptEncoding(null).set("Content-Disposition",
                "form-data; name=\"" + name + "\"; filename=\"" + fileName + "\""));
        // Each call adds one more part after the earlier ones.
        addPart(part);
        return this;
    }
}
