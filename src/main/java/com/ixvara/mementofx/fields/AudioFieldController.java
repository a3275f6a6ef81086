/*
 * Field controller for audio files: it gives the field type's code and title key, adds audio and
 * catch-all extension filters to the inherited file chooser, and accepts a file list only when
 * every file reports an audio content type.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.util.List;

import javafx.stage.FileChooser;

public class AudioFieldController extends FileFieldController {

    @Override
    public String getCode() {
        return "ft_audio";
    }

    @Override
    public String getTitle() {
        return "field.type.audio";
    }

    @Override
    protected void customizeFileChooser(FileChooser fileChooser) {
        // Base chooser setup runs first, and these filters are appended after it.
        super.customizeFileChooser(fileChooser);
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(CommonStrings.getString("files.audio"), "*.mp3", "*.ogg", "*.3gp", "*.wav", "*.mid"),
                new FileChooser.ExtensionFilter(CommonStrings.getString("files.all"), "*.*"));
    }

    @Override
    protected boolean isFilesSupported(List<File> files) {
        for(File file : files) {
            String ct = getFileContentType(file);
            // A substring test, so a type such as "audio/mpeg" passes.
            if(ct == null ||  !ct.contains("audio")) { return false; }
        }
        return true;
    }
}
