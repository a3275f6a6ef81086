/*
 * Background service that builds the list of script repositories and the JavaScript libraries each
 * one offers. The returned map keeps insertion order. It holds a fixed local repository with the
 * embedded moment.min.js, then an empty URLs repository, then one GitHub repository per configured
 * path, each filled by fetching its contents listing from the GitHub API. A repository that fails
 * to load gets an empty list instead of failing the whole run. parseRepositoryContent is also used
 * by AddGitHubRepositoryService.
 */
package com.ixvara.mementofx.script.repos;

import com.google.gson.Gson;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.SystemUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Сервис загрузки репозиториев и их содержимого */
public class LoadRepositoriesService extends Service<Map<LoadRepositoriesService.Repository, List<LoadRepositoriesService.JavaScriptLibrary>>> {
    private static final Logger log = Logger.getLogger(LoadRepositoriesService.class.getName());
    public static final String EMBEDDED_ICON = "/images/toolbar/Folder-16.png";
    public static final String URLS_ICON = "/images/toolbar/geography-filled-16.png";
    public static final String GITHUB_ICON = "/images/toolbar/GitHub-16.png";

    private OkHttpClient httpClient = HttpClientHelper.okClient;

    @Override
    protected Task<Map<Repository, List<JavaScriptLibrary>>> createTask() {
        return new Task<Map<Repository, List<JavaScriptLibrary>>>() {
            @Override
            protected Map<Repository, List<JavaScriptLibrary>> call() {
                return loadRepositories();
            }
        };
    }

    /**
     * The task reads this on its own thread, so it must be set before the service starts. A set
     * keeps duplicate paths out. GitHub repositories appear in the set's iteration order, which a
     * HashSet does not fix.
     */
    private Set<String> repositoriesPaths = new HashSet<>();

    public void setRepositoriesPaths(Set<String> repositoriesPaths) {
        this.repositoriesPaths = repositoriesPaths;
    }

    private Map<Repository, List<JavaScriptLibrary>> loadRepositories(){
        Map<Repository, List<JavaScriptLibrary>> repositories = new LinkedHashMap<>();
        repositories.put(new Repository("Locals", EMBEDDED_ICON), Arrays.asList(new JavaScriptLibrary("moment.min.js", null)));
        repositories.put(new Repository("URLs", URLS_ICON), Collections.emptyList());
        // Repositories are fetched one after another on the task's thread.
        for (String path : repositoriesPaths) {
            Repository repo = new Repository(path, GITHUB_ICON);
            repositories.put(repo, loadRepositoryContent(repo));
        }
        return repositories;
    }

    /**
     * Sends a GET to the contents URL with the app's User-Agent header. A non-success status, or
     * any exception including a path too short to yield a contents URL, is logged as a warning and
     * returns an empty list. Once a response has been received, it is closed in every case.
     */
    private List<JavaScriptLibrary> loadRepositoryContent(Repository repo){
        String contentURL = null;
        try {
            contentURL = repo.getContentURL();
            Request request = new Request.Builder().header("User-Agent", SystemUtils.getUserAgent()).url(contentURL).build();
            Response response = httpClient.newCall(request).execute();
            try{
                if (response.isSuccessful()){
                    return parseRepositoryContent(response.body().string());
                }
                log.log(Level.WARNING, "Can't load repository: " + repo.getTitle() + " content url: " + contentURL + " response: " + response.code() + " " + response.message());
            }finally {
                response.close();
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Can't load repository: " + repo.getTitle() + " content url: " + contentURL, e);
        }
        return Collections.emptyList();
    }

    /**
     * Parses GitHub's contents JSON array and keeps only entries whose name ends in .js. Each kept
     * entry becomes a library whose id is the raw download URL and whose view URL is its HTML
     * page. Gson throws if the JSON is not an array of such items.
     */
    public static List<JavaScriptLibrary> parseRepositoryContent(String contentJson) throws IOException {
        List<GitHubContentItem> content = Arrays.asList(new Gson().fromJson(contentJson, GitHubContentItem[].class));
        List<JavaScriptLibrary> libraries = new ArrayList<>();
        for (GitHubContentItem c : content) {
            if (c.name.endsWith(".js")){
                libraries.add(new JavaScriptLibrary(c.download_url, c.html_url));
            }
        }
        return libraries;
    }
    /**
     * Field names match the keys of GitHub's contents API JSON, and Gson fills them by name.
     */
    public class GitHubContentItem {
        String name;
        String html_url;
        String download_url;
    }
    /**
     * The id doubles as the title. For GitHub entries it is the download URL, and for the local
     * entry it is the bare file name with a null view URL.
     */
    public static class JavaScriptLibrary implements ITitledObject {
        private String id;
        private String viewUrl;

        public JavaScriptLibrary(String id, String viewUrl) {
            this.id = id;
            this.viewUrl = viewUrl;
        }

        public String getId() {
            return id;
        }

        @Override
        public String getTitle() {
            return id;
        }
    }

    public static class Repository implements ITitledObject{
        private String path;
        private String icon;

        public Repository(String path, String icon) {
            this.path = path;
            this.icon = icon;
        }

        @Override
        public String getTitle() {
            return path;
        }

        public String getPath() {
            return path;
        }

        public String getIcon() {
            return icon;
        }

        /**
         * True for any path beginning with https:, which covers repositories added from GitHub
         * URLs but not the Locals and URLs entries.
         */
        public boolean isGithub(){
            return path.startsWith("https:");
        }

        /**
         * Maps a GitHub page URL to its API contents URL. The first two path segments are the
         * owner and the repository, and any further segments form the directory. Example: a path
         * of /owner/repo, with or without a trailing slash, splits into owner and repo because
         * split drops trailing empty parts. The directory is then empty, so the result ends in
         * /repos/owner/repo/contents/. The path must have at least two segments.
         */
        public String getContentURL() throws URISyntaxException {
            URI uri = new URI(path);
            String[] pathSegments = uri.getPath().substring(1).split(Pattern.quote("/"));
            String owner = pathSegments[0];
            String repo = pathSegments[1];
            String dir = pathSegments.length > 2 ? CommonUtils.join("/", Arrays.asList(Arrays.copyOfRange(pathSegments, 2, pathSegments.length))) : "";
            return "https://api.github.com/repos/" + owner + "/" + repo + "/contents/" + dir;
        }
    }
}
