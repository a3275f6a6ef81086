/*
 * Root of the column style hierarchy: it holds an optional cell background color and defines the
 * JSON round trip and the property-sheet list that each subclass extends by calling super first.
 * fromJson picks the concrete class from the stored simple class name and then lets that instance
 * parse the rest. Because of this, toJson's type entry must name a class in this package.
 */
package com.ixvara.mementofx.reports.styles;

import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import org.controlsfx.control.PropertySheet;
import org.json.JSONObject;

import static com.ixvara.resources.CommonStrings.getString;

public class ColumnPropertiesBase {

    private Color backgroundColor = null;

    public ColumnPropertiesBase() {
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public static ColumnPropertiesBase fromJson(JSONObject json) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        String type = (String) json.get("type");
        // The named class needs a public no-argument constructor. An unknown name throws
        // ClassNotFoundException, and a missing type key makes json.get throw.
        ColumnPropertiesBase p = (ColumnPropertiesBase)Class.forName("com.ixvara.mementofx.reports.styles." + type).newInstance();
        (p).parseJson(json);
        return p;
    }

    public JSONObject toJson() {
        // A null background color is put as null, which JSONObject.put treats as removing the key.
        // parseJson then finds no key and restores null.
        return new JSONObject()
                .put("type", getClass().getSimpleName())
                .put("cell_color", getBackgroundColor() != null ? ColorUtils.colorToInt(getBackgroundColor()) : null);
    }

    protected void parseJson(JSONObject json) {
        backgroundColor = json.keySet().contains("cell_color") ? ColorUtils.colorFromInt(json.getInt("cell_color")) : null;
    }

    public List<PropertySheet.Item> createPropertySheetItems(){
        ArrayList<PropertySheet.Item> items = new ArrayList<>();
        items.add(BeanUtils.createBeanProperty(this, "backgroundColor", getString("report.property.column.backgroundColor")));
        return items;
    }
}
