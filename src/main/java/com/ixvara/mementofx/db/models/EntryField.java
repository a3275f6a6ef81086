/*
 * Pairs a field template with its parsed content for one entry. It keeps the stored value model,
 * which supplies author and time, and the list of remote files. Content is read from the stored
 * JSON on load. createModel serializes it back and adds the controller's local file list when the
 * controller handles files. Remote file bookkeeping is separate from the content and is trimmed by
 * path.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class EntryField implements Comparable<EntryField> {
    private FieldTemplate template;
    private FieldContent content;
    /**
     * Null means no remote files are known; the lookup and trim methods then do nothing.
     */
    private List<FieldValueModel3.RemoteFileModel3> remoteFiles;
    //когда идет конвертация из модели, на самом деле копируем некоторые поля из нее, чтоб
    //сохранить их для записи в базу
    private FieldValueModel3 modelSource;

    /**
     * Used only by the factories, which set every field they need.
     */
    private EntryField() {
    }

    /**
     * No stored model and no remote files, so createModel produces a value without author or time.
     */
    public EntryField(FieldTemplate template, FieldContent content) {
        this.template = template;
        this.content = content;
    }

    /**
     * Content is parsed from the stored JSON, and the stored model is kept so createModel can
     * carry over its author and time.
     */
    public static EntryField create(FieldTemplate template, FieldValueModel3 mEntryFieldValue) {
        EntryField ef = new EntryField();
        ef.template = template;
        ef.content = ModelUtils.gson.fromJson(mEntryFieldValue.mContent, FieldContent.class);
        ef.remoteFiles = mEntryFieldValue.getRemoteFiles();
        ef.modelSource = mEntryFieldValue;
        return ef;
    }

    /**
     * The stored model is built from the default content, with no author or time.
     */
    public static EntryField createDefault(FieldTemplate template) {
        EntryField ef = new EntryField();
        ef.template = template;
        ef.content = template.getController().createDefaultEmptyContent(template);
        ef.modelSource = new FieldValueModel3(template.getNumber(), ModelUtils.gson.toJson(ef.content));
        return ef;
    }

    /**
     * Replaces the stored model too, so the earlier author and time are dropped on the next save,
     * while remote files are kept.
     */
    public void replaceContent(FieldContent newContent) {
        this.content = newContent;
        this.modelSource = new FieldValueModel3(template.getNumber(), ModelUtils.gson.toJson(newContent));
    }

    /**
     * Content is always serialized again, so any edits made to content in place are saved. Only
     * author and time are reused from the stored model.
     */
    public FieldValueModel3 createModel() {
        //возьмем JSON из контрола
        FieldValueModel3 model = new FieldValueModel3(template.getNumber(), ModelUtils.gson.toJson(content));
        if (modelSource != null) {
            model.author = modelSource.author;
            model.mTime = modelSource.mTime;
        }
        model.mRemoteFiles = remoteFiles;
        //сами файлы из контрола
        if (template.getController() instanceof FilesFieldControllerBase) {
            // Local files are listed by the files controller from this field, not taken from the
            // stored model.
            model.mFiles = ((FilesFieldControllerBase)template.getController()).createLocalFileModels(this);
        }
        return model;
    }

    /**
     * Поиск информации об удаленном файле
     */
    public FieldValueModel3.RemoteFileModel3 findRemoteFile(String filePath) {
        // Exact path match, returning the first hit.
        if (remoteFiles == null) return null;
        return remoteFiles.stream().filter(t -> t.mPath.equals(filePath)).findFirst().orElse(null);
    }

    //очистка удаленных файлов, которых уже нет
    public void clearRemoteFiles(Set<String> paths) {
        if (remoteFiles == null) return;
        // Keeps only the remote files whose paths are still in the given set.
        this.remoteFiles = remoteFiles.stream().filter(t -> paths.contains(t.mPath)).collect(Collectors.toList());
    }

    /**
     * Очистка всего списка удаленных файлов
     */
    public void clearAllRemoteFiles() {
        this.remoteFiles = null;
    }

    public FieldControllerBase getController() {
        return this.template.getController();
    }

    public FieldTemplate getTemplate() {
        return template;
    }

    public FieldContent getContent() {
        return this.content;
    }

    public int getNumber() {
        return this.template.getNumber();
    }

    public String getStringValue() {
        return template.getController().getStringValue(this);
    }

    public Object getObjectValue() {
        return template.getController().getObjectValue(this);
    }

    //пустое значение или нет
    public boolean isEmptyValue() {
        return template.getController().isEmptyValue(this);
    }

    @Override
    public int compareTo(EntryField entryField) {
        // Field order follows template order, which sorted field streams rely on.
        return this.template.compareTo(entryField.getTemplate());
    }

    public Object getAttribute() {
        return template.getController().getAttributes(this.content);
    }

    public void setAttributes(Object attr) {
        template.getController().setAttributes(content, attr);
    }

    public String getLibUUID() {
        return this.template.getLibUUID();
    }

    /**
     * Restores the content reference only; the stored model and remote files stay as they are.
     */
    public void rollback(FieldContent oldContent) {
        this.content = oldContent;
    }
}
