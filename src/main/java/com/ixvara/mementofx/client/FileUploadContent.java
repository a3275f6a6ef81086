/*
 * HTTP content that streams a file from disk in 64 KB chunks and reports the running byte count to
 * an optional progress callback. Each call to getInputStream opens a fresh stream on the file,
 * which is what lets retries resend the whole file. The length comes from the file size on disk.
 */
package com.ixvara.mementofx.client;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.util.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUploadContent extends AbstractInputStreamContent {

    /**
     * Callback invoked after each chunk with the total bytes written so far; returning true makes
     * writeTo flush the output at that point.
     */
    public interface IFileUploadProgress {
        boolean onUploadProgress(long sendBytes);
    }

    private IFileUploadProgress mUploadProgress;
    private final File file;

    public FileUploadContent(String type, File file) {
        super(type);
        this.file = Preconditions.checkNotNull(file);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        InputStream is = getInputStream();
        int buffer_size = 64*1024;
        long sendBytes = 0;
        byte[] bytes = new byte[buffer_size];
        while (true) {
            // read may return fewer bytes than the buffer holds, so only count bytes are written
            // and counted; -1 marks the end of the file.
            int count = is.read(bytes, 0, buffer_size);
            if (count == -1) {
                break;
            }
            out.write(bytes, 0, count);
            sendBytes += count;
            if (mUploadProgress != null){
                if (mUploadProgress.onUploadProgress(sendBytes)){
                    out.flush();
                }
            }
        }
        //write residual
        out.flush();
        // Closing follows the inherited close-input-stream flag.
        if (getCloseInputStream()) {
            is.close();
        }
    }

    public void setUploadProgress(IFileUploadProgress uploadProgress) {
        this.mUploadProgress = uploadProgress;
    }

    @Override
    public long getLength() {
        return file.length();
    }

    @Override
    public boolean retrySupported() {
        return true;
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    public File getFile() {
        return file;
    }

    /**
     * Overridden only to narrow the return type so calls can be chained.
     */
    public FileUploadContent setType(String type) {
        return (FileUploadContent) super.setType(type);
    }

    public FileUploadContent setCloseInputStream(boolean closeInputStream) {
        return (FileUploadContent) super.setCloseInputStream(closeInputStream);
    }
}
