package com.ixvara.mementofx.controllers;

import javafx.scene.control.Menu;

/**
 * A content controller of the main window that fills the main menu's Edit, Data and View menus;
 * the menus are cleared before each call.
 */
public interface IMainMenuCustomizer {
    /**
     * Only the items added here show, since earlier ones are already removed.
     */
    void customizeMainMenu(Menu editMenu, Menu dataMenu, Menu viewMenu);
}
