/*
 * Entry point that hands the command-line arguments to the JavaFX launcher for MementoApp.
 */
package com.ixvara.mementofx;

import javafx.application.Application;

public class Main {

    public static void main(String[] args) {
        Application.launch(MementoApp.class, args);
    }
}
