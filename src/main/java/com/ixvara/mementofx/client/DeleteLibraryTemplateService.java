package com.ixvara.mementofx.client;

import com.ixvara.memento.client.results.MementoResultBase;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Deletes a template from the catalog by its id and returns the raw result.
 */
public class DeleteLibraryTemplateService extends Service<MementoResultBase> {

    private long templateId;

    public DeleteLibraryTemplateService(long templateId) {
        this.templateId = templateId;
    }

    @Override
    protected Task<MementoResultBase> createTask() {
        return new Task<MementoResultBase>() {
            @Override
            protected MementoResultBase call() throws Exception {
                // A server error answer fails the task with MementoRequestException; each run of
                // the service asks again with the same id.
                return MementoAPI.GET.deleteCatalogTemplate(templateId);
            }
        };
    }
}
