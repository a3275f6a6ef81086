/*
 * A tree table row that only swaps in CenterTreeTableRowSkin as its default skin.
 */
package com.ixvara.mementofx.ui.controls;

import com.ixvara.mementofx.ui.skins.CenterTreeTableRowSkin;

import javafx.scene.control.Skin;
import javafx.scene.control.TreeTableRow;

public class CenterTreeTableRow<T> extends TreeTableRow<T> {
   @Override
   protected Skin<?> createDefaultSkin() {
      return new CenterTreeTableRowSkin<>(this);
   }
}
