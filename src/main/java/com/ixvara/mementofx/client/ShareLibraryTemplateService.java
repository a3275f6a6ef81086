/*
 * Shares a library template through the server in a background task, reporting a localized title
 * and progress and success messages that a bound progress view can show.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.controllers.ShareTemplateController;
import com.ixvara.resources.CommonStrings;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class ShareLibraryTemplateService extends Service<Void> {

    private ShareTemplateController.ShareTemplateItem shareTemplateItem;

    public ShareLibraryTemplateService(ShareTemplateController.ShareTemplateItem shareTemplateItem) {
        this.shareTemplateItem = shareTemplateItem;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Title and message are task properties, so any UI bound to them updates as the
                // share proceeds.
                updateTitle(CommonStrings.getString("template.share"));
                updateMessage(CommonStrings.getString("template.share.progress"));

                MementoAPI.GET.shareTemplate(shareTemplateItem);
                // Reached only when shareTemplate returns without throwing, and otherwise the task
                // fails with that exception.
                updateMessage(CommonStrings.getString("template.share.success"));
                return null;
            }
        };
    }
}
