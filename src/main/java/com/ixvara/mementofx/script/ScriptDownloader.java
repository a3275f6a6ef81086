/*
 * Keeps a disk cache of remote script files under the app directory's scripts folder, laid out by
 * URL host and path, and downloads a file only when it is missing. Downloads run on one shared
 * background thread, and the caller waits up to ten seconds; timeouts, errors and unsuccessful
 * responses are logged and reported as a null reader. refresh clears both script library caches
 * and deletes the cached file so the next read downloads it again.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;

/**
 * Helper for download scripts
 */
public class ScriptDownloader {

    private static final Logger log = Logger.getLogger(ScriptDownloader.class.getName());

    /**
     * A single-thread executor, so downloads from all instances run one at a time.
     */
    public static ExecutorService downloadService = Executors.newSingleThreadExecutor();
    private OkHttpClient client = HttpClientHelper.okClient;

    private File getScriptRepositoryDir(){
        return new File(SystemUtils.getAppDir()+"/scripts");
    }

    /**
     * The file lives at scripts/<host>/<directory part from FilenameUtils.getPath with each "/"
     * turned into "_">/<last path segment>.
     */
    private File getScriptFile(String url){
        URI uri = URI.create(url);
        File repositoryDir = getScriptRepositoryDir();
        File scriptsRootPath = new File(repositoryDir, uri.getHost());
        File scriptDir = new File(scriptsRootPath, FilenameUtils.getPath(uri.getPath()).replaceAll(Pattern.quote("/"), "_"));
        File scriptFile = new File(scriptDir, FilenameUtils.getName(uri.getPath()));
        // The normalized absolute path must stay inside the scripts directory, so URL paths
        // containing ".." cannot place files elsewhere.
        Path basePath = repositoryDir.toPath().toAbsolutePath().normalize();
        if(!scriptFile.toPath().toAbsolutePath().normalize().startsWith(basePath)){
            throw new IllegalArgumentException("Invalid script url: " + url);
        }
        return scriptFile;
    }

    /**
     * Returns a reader on the cached file, or null when the download fails, times out or gets a
     * non-success status.
     */
    public InputStreamReader getScriptReader(String url) throws IOException {
        File file = getScriptFile(url);
        if(file.exists()){
            return new InputStreamReader(new FileInputStream(file));
        } else {
            // Parent directories are created before downloading so the response can be written
            // straight to the file.
            if(!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            Future<Response> future = downloadService.submit(() -> {
                log.info("Begin download script from url: " + url);
                Request request = new Request.Builder().url(url).build();
                return client.newCall(request).execute();
            });
            Response response;
            try {
                // Timeout, interruption and exceptions thrown by the call itself all end up here
                // and yield null.
                response = future.get(10, TimeUnit.SECONDS);
            } catch (Exception ex) {
                log.log(Level.SEVERE, "Can't download script from url: " + url, ex);
                return null;
            }
            if(response.isSuccessful()){
                log.info("Successful download script from url: " + url);
                // The whole body is read as a string and written to the cache file; the reader is
                // then opened on that file.
                FileUtils.write(file, response.body().string());
                response.body().close();
                return new InputStreamReader(new FileInputStream(file));
            } else {
                log.log(Level.SEVERE, "Can't download script from url: " + url + " response: "+response.code());
                return null;
            }
        }
    }

    /**
     * Script library caches are cleared before the file is deleted, so later loads must read the
     * script afresh.
     */
    public void refresh(String url){
        TriggersManager.INSTANCE.clearScriptLibraryCache(url);
        JavaScriptFieldEvaluator.clearScriptLibraryCache(url);
        File file = getScriptFile(url);
        if(file.exists()){
            file.delete();
        }
    }

}
