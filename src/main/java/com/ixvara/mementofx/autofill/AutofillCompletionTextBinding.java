/*
 * Connects a CustomTextField to one autofill source so that typed text fetches suggestions and
 * shows them in a popup. A suggestion provider built from the source does the lookups, and a
 * progress spinner is placed on the right of the field. The provider's call listener updates the
 * shared haveIcons flag each time a result set arrives, and the popup's cells read that flag when
 * they are drawn. Picking a suggestion writes the product title into the field only when the
 * format is "text".
 */
package com.ixvara.mementofx.autofill;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.controllers.SourceProductListCellController;
import com.ixvara.mementofx.ui.controls.AutoCompletionTextBinding2;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;

import impl.org.controlsfx.skin.AutoCompletePopup;
import impl.org.controlsfx.skin.AutoCompletePopupSkin;

import java.util.Collection;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Skin;

import org.controlsfx.control.textfield.CustomTextField;

public class AutofillCompletionTextBinding extends AutoCompletionTextBinding2<SourceProduct> {
  /**
   * Shared by every cell of the popup; it starts false and changes only when the provider reports
   * a result set.
   */
  private BooleanProperty haveIcons = new SimpleBooleanProperty(false);
  private String format;

  public AutofillCompletionTextBinding(CustomTextField completionTarget,
                                       DesktopAutoFillSourceBase source,
                                       DesktopAutoFillSourceBase.SourceExecutionContext executionContext,
                                       String format) {
    // The format has to be assigned after this(...) because Java requires the constructor call to
    // come first; a binding made through the provider constructor keeps a null format.
    this(completionTarget, source, new AutofillSuggestionProvider(source, executionContext, format));
    this.format = format;
  }

  public AutofillCompletionTextBinding(CustomTextField completionTarget,
              DesktopAutoFillSourceBase source,
              AutofillSuggestionProvider suggestionProvider) {
    // The converter turns a SourceProduct into its title, which is the text used for the product.
    super(completionTarget, suggestionProvider, TextUtils.creteStringConverter(SourceProduct::getTitle));

    // A 16x16 spinner with 5 pixels of right padding, hidden at first, is handed to the base
    // binding through setProgressIndicator.
    ProgressIndicator progress = new ProgressIndicator();
    progress.setMaxSize(16, 16);
    progress.setPadding(new Insets(0, 5, 0, 0));
    progress.setVisible(false);
    completionTarget.setRight(progress);

    setProgressIndicator(progress);
    setDelay(source.getRequestDelay());

    // For example, if any product in the results has an image URL the flag becomes true, and if
    // every URL is null it becomes false.
    suggestionProvider.setCallListener(sourceProducts -> haveIcons.set(isHaveIcons(sourceProducts)));
  }

  private boolean isHaveIcons(Collection<SourceProduct> products) {
    // anyMatch gives false for an empty collection, so an empty result set clears the flag.
    return products.stream().anyMatch(p -> p.getImageURL() != null);
  }

  @Override
  protected AutoCompletePopup createAutoCompletePopup() {
    return new AutoCompletePopup() {
      @Override
      protected Skin<?> createDefaultSkin() {
        // The skin gets the same property object, so cells see the value set by later lookups.
        return new AutofillCompletionTextBinding.AutoCompletePopupSkin2(this, haveIcons);
      }
    };
  }

  private static class AutoCompletePopupSkin2 extends AutoCompletePopupSkin<SourceProduct> {
    public AutoCompletePopupSkin2(AutoCompletePopup<SourceProduct> control, BooleanProperty haveIcons) {
      // The popup skin's node is cast to a ListView, and its cell factory is swapped so that each
      // row is a SourceProductListCell sharing haveIcons.
      super(control);

      ((ListView<SourceProduct>)this.getNode()).setCellFactory(param -> new SourceProductListCell(haveIcons));
    }
  }

  @Override
  protected void completeUserInput(SourceProduct completion) {
    // Writing the constant first keeps a null format from throwing; with a null or non-"text"
    // format a chosen suggestion leaves the field text unchanged.
    if ("text".equals(format)) {
      super.completeUserInput(completion);
    }
  }

      private static class SourceProductListCell extends ListCell<SourceProduct> {
    private BooleanProperty haveIcons;

    public SourceProductListCell(BooleanProperty haveIcons) {
      this.haveIcons = haveIcons;
    }

    @Override
    protected void updateItem(SourceProduct item, boolean empty) {
      super.updateItem(item, empty);

      // Cells are reused, so an empty row clears both text and graphic to drop the old product.
      if (empty) {
        setText(null);
        setGraphic(null);
      } else {
        // The FXML layout is loaded again on each non-empty update, and the icon flag is read at
        // that moment. Text is set to null so that only the loaded layout shows.
        FXMLLoaderHelper<SourceProductListCellController> loader
            = new FXMLLoaderHelper<>("/views/source_product_list_cell.fxml");
        loader.getController().init(item, haveIcons.get());

        setGraphic(loader.getLayout());
        setText(null);
      }
    }
  }
}
