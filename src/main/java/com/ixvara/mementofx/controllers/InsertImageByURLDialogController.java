/*
 * Downloads an image from a typed address into a temporary file and hands that file to a callback
 * supplied by the caller. search() passes the text field's value to a reusable background Service
 * and restarts it. The Service's running state drives the progress indicator, the address label
 * and the OK-disable binding, while a failure fills the not-found label, which is visible only
 * while it has text. init must be called before a download can succeed, because the success
 * handler calls the stored listener.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.resources.CommonStrings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;

public class InsertImageByURLDialogController extends VBox implements Initializable {

    public TextField url;

    public ProgressIndicator progress;
    public Label notFoundLabel;
    public Label urlLabel;

    private DownloadImageByURLService downloadService = new DownloadImageByURLService();
    private Consumer<File> findListener;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The progress indicator shows only while a download runs, and the address label takes its
        // place at all other times.
        progress.visibleProperty().bind(downloadService.runningProperty());
        urlLabel.visibleProperty().bind(progress.visibleProperty().not());

        // Runs on the FX thread after the task returns. findListener stays null until init is
        // called.
        downloadService.setOnSucceeded(e -> findListener.accept(downloadService.getValue()));
        downloadService.setOnFailed(this::onFailFind);

        // Visibility follows the text, so setting the text to null or empty hides the message and
        // stops it from disabling OK.
        notFoundLabel.visibleProperty().bind(notFoundLabel.textProperty().isNotEmpty());

        // Any edit clears an earlier error, so a past failure does not keep OK disabled.
        url.textProperty().addListener((observable, oldValue, newValue) -> notFoundLabel.setText(null));

        url.requestFocus();
    }

    public void init(Consumer<File> findListener) {
        this.findListener = findListener;
    }

    private void onFailFind(WorkerStateEvent workerStateEvent) {
        notFoundLabel.setText(CommonStrings.getString("image.insert.error"));
    }

    /**
     * OK stays disabled while a download runs or while an error message is visible.
     */
    public BooleanBinding getDisableOK() {
        return Bindings.or(downloadService.runningProperty(),
                notFoundLabel.visibleProperty());
    }

    public void search() {
        notFoundLabel.setText(null);
        // restart cancels any download still running and starts a new task that reads the current
        // text.
        downloadService.setUrl(url.getText()).restart();
    }

    public static class DownloadImageByURLService extends Service<File> {

        /**
         * Set before restart. Each task reads it when it calls the server.
         */
        private String url;

        public DownloadImageByURLService setUrl(String url) {
            this.url = url;
            return this;
        }

        @Override
        protected Task<File> createTask() {
            return new Task<>() {
                @Override
                protected File call() throws Exception {
                    // The temp file is created before the request. A non-successful response, or a
                    // task cancelled during the copy, deletes it and throws IOException, so the
                    // Service fails and onFailFind runs.
                    File file = File.createTempFile("image_", ".jpg");

                    OkHttpClient client = HttpClientHelper.okClient;
                    Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                    if (response.isSuccessful()) {
                        try(BufferedInputStream bis = new BufferedInputStream(response.body().byteStream());
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file), 1024)) {
                            IOUtils.copy(bis, bos);
                        }

                        // If a restart cancels this task during the copy, the finished file is
                        // thrown away rather than returned.
                        if (!isCancelled()) {
                            return file;
                        }
                    }

                    file.delete();
                    throw new IOException();
                }
            };
        }
    }
}
