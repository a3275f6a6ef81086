/*
 * Drives the splash screen. It starts the app initialization service, runs the given callback on
 * success and rethrows a failure as a RuntimeException. It also shows the version read from the
 * application properties.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.InitAppService;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;

public class SplashScreenController extends BorderPane{

	public ProgressBar progress;
	public Label version;
	public Label appNameLabel;

	public void init(Runnable onLoadFinished) {
		final InitAppService initAppService = new InitAppService();
		initAppService.start();
		initAppService.setOnSucceeded(event -> onLoadFinished.run());
		initAppService.setOnFailed(event -> {
			// The service's exception is wrapped so the failure surfaces instead of being silently
			// ignored.
			throw new RuntimeException(initAppService.getException());
		});

		version.setText(CommonStrings.getString("version")+ " "+ MementoApp.app.getProperties().getProperty("version"));
	}

}
