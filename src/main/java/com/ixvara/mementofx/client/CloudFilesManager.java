/*
 * Runs cloud file transfers for libraries on one background daemon thread. needUpload records an
 * upload task for each local file in the database's task map, keyed by file UID, and then calls
 * run. run submits a ManagerTask, which handles every task still in the QUEUE state. Each upload
 * posts a multipart request with retries, sends progress events, and either removes its task or
 * marks it ERROR. Because the executor has a single thread, runs never overlap.
 */
package com.ixvara.mementofx.client;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.MultipartContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.ExponentialBackOff;
import com.google.common.net.UrlEscapers;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.CloudFileTaskItem;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

import org.apache.commons.io.FileUtils;

public enum CloudFilesManager {
    GET;

    private static final Logger log = Logger.getLogger(CloudFilesManager.class.getName());

    /**
     * The single thread keeps tasks in order. The daemon flag lets the JVM exit while the thread
     * is idle.
     */
    private ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
            final Thread t = new Thread(r, "cloud-files-manager");
        t.setDaemon(true);
        return t;
    });

    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    private CloudFilesManager() {}

    public void needUpload(String libUUID, List<FieldValueModel3.LocalFileModel3> localFileModels) {
        localFileModels.stream().forEach(lf -> {
            // The file path is resolved under the local files root, using the model's relative
            // mPath.
            final File file = new File(FilesFieldControllerBase.getLocalFilesRootDir().getPath() + File.separator + lf.mPath);
            Database.DB.cloudFilesTasks().put(lf.mUID, new CloudFileTaskItem(libUUID, lf, file));
            // Records, for this library and field number, which UID the file path was uploaded
            // under.
            Database.DB.uploadedFilesIds(libUUID, lf.mFieldNumber).put(file.getPath(), lf.mUID);
        });
        run();
    }

    public void run() {
        // Nothing is submitted when the task map is empty, which avoids an empty pass.
        if (!Database.DB.cloudFilesTasks().isEmpty()) {
            exec.submit(new ManagerTask());
        }
    }

    public void stop()  {
        // After shutdown the executor accepts no new work, so a later run() submission is rejected
        // with RejectedExecutionException.
        exec.shutdown();
    }

    private static class ManagerTask extends Task {
        /**
         * The last percentage sent for the current file, so that repeated progress callbacks only
         * post an event when the whole percent changes.
         */
        private long lastSendStatusPercent;

        @Override
        protected Object call() throws Exception {
            // Only QUEUE tasks are picked, so tasks left in ERROR or RUNNING are not retried by
            // later runs.
            Database.DB.cloudFilesTasks().values().stream()
                    .filter(t -> t.getState() == CloudFileTaskItem.TaskState.QUEUE)
                    .forEach(t -> {
                        if (t.getType() == CloudFileTaskItem.TaskType.UPLOAD) {
                            uploadFileTask(t);
                        } else {
                            downloadFileTask(t);
                        }
                    });
            // The service is started once after every queued task has been handled.
            final GetStorageService service = new GetStorageService();
            service.start();

            return null;
        }

        private void downloadFileTask(final CloudFileTaskItem taskItem) {

        }

        /**
         * Integer percent of the bytes sent. Example: 512 of 2048 bytes gives 25. An event is only
         * posted if this differs from the last one sent, and the return value tells whether it was
         * posted.
         */
        private boolean sendFileUploadingStatus(final CloudFileTaskItem taskItem, long transferred, final long size) {
            final long percent = (transferred  * 100) / size;
            if (percent != lastSendStatusPercent) {
                final String text = CommonStrings.getString("status.uploading_file") + " " + taskItem.getFile().getName()
                        + " " + percent + "%" + " ( " + FileUtils.byteCountToDisplaySize(transferred) + " / "
                        + FileUtils.byteCountToDisplaySize(size) + " )";
                lastSendStatusPercent = percent;
                MementoApp.postEvent(new LibraryOperationEvent(taskItem.getLibUUID(), true, text));
                return true;
            }
            return false;
        }

        private void uploadFileTask(final CloudFileTaskItem taskItem) {
            final File file = taskItem.getFile();
            // File.length is 0 for an empty or missing file; taking at least 1 keeps the percent
            // division from dividing by zero.
            final long fileSize = Math.max(taskItem.getFile().length(), 1);
            // Resetting to -1 makes sure the 0% event just below is always posted for each new
            // file.
            lastSendStatusPercent = -1;
            log.info("Began upload file (" + taskItem.getLocalFileModel().mUID + "): " + file.getPath() + " size " + fileSize);
            sendFileUploadingStatus(taskItem, 0, fileSize);

            // The task is marked RUNNING before the transfer starts.
            changeTaskState(taskItem, CloudFileTaskItem.TaskState.RUNNING);
            final FileUploadContent fileContent = new FileUploadContent(URLConnection.guessContentTypeFromName(file.getName()), file);
            // The progress callback reports transferred bytes against the size clamped above.
            fileContent.setUploadProgress(bytes -> sendFileUploadingStatus(taskItem, bytes, fileSize));

            HttpResponse response = null;

            final MultipartFormDataContent multipart = new MultipartFormDataContent();
            multipart.addPart(new MultipartContent.Part(fileContent), "file", file.getName());

            HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory();
            try {
                final String uploadURL = MementoAPI.GET.getMementoServerUrl()
                        + "/blob/upload2?uid=" + taskItem.getLocalFileModel().mUID.toString()
                        + "&lib=" + UrlEscapers.urlFormParameterEscaper().escape(Base64.getEncoder().encodeToString(taskItem.getLibUUID().getBytes()));
                final HttpRequest request =
                        requestFactory.buildPostRequest(new GenericUrl(uploadURL), multipart);
                // Both unsuccessful responses and IO errors are retried with exponential backoff,
                // up to 5 retries, each with a 60-second read timeout.
                request.setUnsuccessfulResponseHandler(new HttpBackOffUnsuccessfulResponseHandler(new ExponentialBackOff()));
                request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(new ExponentialBackOff()));
                request.setReadTimeout(60000);
                request.setNumberOfRetries(5);
                response = request.execute();
                response.getStatusCode();
                log.info("File upload successfully");
                // A task is removed only after execute returns without throwing; any exception
                // instead leaves the task in the map as ERROR.
                removeTask(taskItem);
            } catch (Exception e) {
                log.log(Level.WARNING, "Can't upload file", e);
                changeTaskState(taskItem, CloudFileTaskItem.TaskState.ERROR);
            } finally {
                if (response != null) {
                    try {
                        response.disconnect();
                    } catch (IOException ignore) {}
                }
                // Sync-complete is posted for the library in every case, success or error.
                LibraryOperationEvent.postSyncComplete(taskItem.getLibUUID());
            }
        }

        private void changeTaskState(final CloudFileTaskItem taskItem, final CloudFileTaskItem.TaskState state) {
            // The stored item is replaced by a copy with the new state, under the same UID key.
            Database.DB.cloudFilesTasks().put(taskItem.getLocalFileModel().mUID, new CloudFileTaskItem(taskItem, state));
        }

        private void removeTask(final CloudFileTaskItem taskItem) {
            Database.DB.cloudFilesTasks().remove(taskItem.getLocalFileModel().mUID);
        }
    }

}
