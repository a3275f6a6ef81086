/*
 * Background JavaFX service that checks a GitHub repository URL and fetches the JavaScript
 * libraries it lists. setUrl must be called before the service starts. Each run validates the URL,
 * builds a Repository with the GitHub icon, requests its contents listing through the GitHub API,
 * and returns the repository paired with the parsed libraries. Failures become the task's
 * exception, carrying a localized message.
 */
package com.ixvara.mementofx.script.repos;

import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.util.Pair;

/** Сервис добавления репозитория с гитхаба */
public class AddGitHubRepositoryService extends Service<Pair<LoadRepositoriesService.Repository, List<LoadRepositoriesService.JavaScriptLibrary>>> {
    private String url;

    public AddGitHubRepositoryService setUrl(String url){
        this.url = url;
        return this;
    }

    @Override
    protected Task<Pair<LoadRepositoriesService.Repository, List<LoadRepositoriesService.JavaScriptLibrary>>> createTask() {
        return new Task<Pair<LoadRepositoriesService.Repository, List<LoadRepositoriesService.JavaScriptLibrary>>>() {
            @Override
            protected Pair<LoadRepositoriesService.Repository, List<LoadRepositoriesService.JavaScriptLibrary>> call() throws Exception {
                URI uri = new URI(url);
                // Only https URLs on github.com whose path has at least owner and repository
                // segments pass. For example, a path of just /owner splits into one segment and is
                // rejected, while /owner/repo/lib passes. This guarantees the two segments that
                // getContentURL reads.
                if (!"github.com".equals(uri.getHost()) || !"https".equals(uri.getScheme()) || uri.getPath().substring(1).split(Pattern.quote("/")).length < 2){
                    throw new IOException(CommonStrings.getString("script.js_libraries.repo.error.location"));
                }
                LoadRepositoriesService.Repository repo = new LoadRepositoriesService.Repository(url, LoadRepositoriesService.GITHUB_ICON);
                HttpResponse response = null;
                try {
                    response = HttpClientHelper.get(repo.getContentURL());
                    if (response.isSuccessStatusCode()){
                        return new Pair<LoadRepositoriesService.Repository, List<LoadRepositoriesService.JavaScriptLibrary>>(repo, LoadRepositoriesService.parseRepositoryContent(response.parseAsString()));
                    }
                } catch (HttpResponseException e) {
                    // An HTTP error thrown by the client becomes an IOException that carries its
                    // status message.
                    throw new IOException(String.format(CommonStrings.getString("script.js_libraries.repo.error.not_found"), e.getStatusMessage()));
                }
                // Reached when a response came back without a success status.
                throw new IOException(String.format(CommonStrings.getString("script.js_libraries.repo.error.not_found"), response.getStatusMessage()));
            }
        };
    }
}
