/*
 * Read-only info grid for a library descriptor. It shows the owner's display name, creation and
 * update times in the default locale's long date and medium time style, the size in readable
 * units, the file count and a public address. option must run before copyLibraryAddress, because
 * the copy reads the descriptor stored there.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.db.Database;

import java.text.DateFormat;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class LibraryInfoController extends GridPane {

    @FXML
    Label address;
    @FXML
    Label author;
    @FXML
    Label created;
    @FXML
    Label modified;
    @FXML
    Label size;
    @FXML
    Label filesCount;
    private LibraryDescriptor3 descriptor;

    public void option(LibraryDescriptor3 descriptor) {
        this.descriptor = descriptor;

        author.setText(Database.DB.getUserProfile(descriptor.mOwner).getDisplayNameFull());
        // Both times are read as milliseconds since the epoch, which is what the Date constructor
        // expects.
        created.setText(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(new Date(descriptor.mCreateTime)));
        modified.setText(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(new Date(descriptor.mUpdateTime)));
        // byteCountToDisplaySize rounds down to whole units. For example, 1,572,864 bytes shows as
        // 1 MB.
        size.setText(FileUtils.byteCountToDisplaySize(descriptor.mSize));
        filesCount.setText(String.valueOf(descriptor.mFilesCount));

        address.setText(getAddress(descriptor));
    }

    /**
     * Prefers the owner-and-alias form over the short-code form. If both the alias and the short
     * code are empty, it returns null, and the address label shows nothing.
     */
    public String getAddress(LibraryDescriptor3 descriptor) {
        if (!StringUtils.isEmpty(descriptor.mModel.mAlias)) {
            return "http://libs.example/" + descriptor.mOwner + "/" + descriptor.mModel.mAlias;
        } else if (!StringUtils.isEmpty(descriptor.mModel.mShorter)) {
            return "http://libs.example/s/" + descriptor.mModel.mShorter;
        } else {
            return null;
        }
    }

    public void copyLibraryAddress(ActionEvent actionEvent) {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(getAddress(descriptor));
        clipboard.setContent(content);
    }
}
