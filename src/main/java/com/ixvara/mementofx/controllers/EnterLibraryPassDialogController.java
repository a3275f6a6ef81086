package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.utils.MD5;
import com.ixvara.mementofx.crypto.LibraryCryptManager;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class EnterLibraryPassDialogController extends VBox {
    public TextField pass;
    public Label invalidPass;

    private String targetHash;

    public void setTargetHash(String targetHash) {
        this.targetHash = targetHash;
    }

    public String getPass() {
        return pass.getText();
    }

    public boolean checkPass(){
        // the stored hash covers the first 16 chars of the password padded with the crypt manager's class name
        boolean check = targetHash.equals(MD5.getInstance().hashString((pass.getText() + LibraryCryptManager.class.getName()).substring(0, 16)));
        // The error label is visible only after a failed check.
        invalidPass.setVisible(!check);
        return check;
    }
}
