/*
 * Shows a tree of calculation functions read from the bundled XML resource, together with a label
 * that holds the description of the selected function. initialize unmarshals the file through JAXB
 * into FunctionsRoot, then FunctionsGroup, then FunctionItem. It adds one tree node per group,
 * titled through a CommonStrings lookup of the group's name attribute, with one leaf per function
 * below it, and binds the label to the tree selection. Callers check isSelectedFunction before
 * calling getSelectedFunctionTitle.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableBooleanValue;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

public class PutCalcFunctionDialogController extends BorderPane implements Initializable {
    public Label description;
    public TreeView functionsTree;

    public void initialize(URL location, ResourceBundle resources) {
        // An empty TreeItem acts as the common parent of all group nodes.
        functionsTree.setRoot(new TreeItem());
        FunctionsRoot functions = loadFunctions();
        for (FunctionsGroup group : functions.groups) {
            TreeItem groupItem = new TreeItem(CommonStrings.getString(group.name));
            functionsTree.getRoot().getChildren().add(groupItem);
            // Leaves hold FunctionItem objects, which the tree displays through toString, that is,
            // their name attribute.
            groupItem.getChildren().setAll(group.functions.stream().map(f -> new TreeItem(f)).collect(Collectors.toList()));
        }
        // The label shows the function's description when a function leaf is selected. It is null
        // when nothing or a group node is selected, and it is recomputed on each selection change.
        description.textProperty().bind(Bindings.createStringBinding(
                () -> isSelectedFunction().get() ? getSelectedFunction().description : null,
                functionsTree.getSelectionModel().selectedItemProperty()
                ));
    }

    /**
     * JAXB failures are wrapped in an unchecked RuntimeException, so an unreadable or malformed
     * resource makes initialize throw.
     */
    private FunctionsRoot loadFunctions() {
        try {
            JAXBContext context = JAXBContext.newInstance(FunctionsRoot.class);
            Unmarshaller um = context.createUnmarshaller();
            return (FunctionsRoot)um.unmarshal(getClass().getResourceAsStream("/xml/calc_functions.xml"));
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each call builds a new binding that re-evaluates whenever the selected item changes.
     */
    public ObservableBooleanValue isSelectedFunction() {
        return Bindings.createBooleanBinding(() -> getSelectedFunction() != null,
                functionsTree.getSelectionModel().selectedItemProperty());
    }

    /**
     * Group nodes hold String values, so the instanceof check makes them yield null, just as an
     * empty selection does.
     */
    public FunctionItem getSelectedFunction() {
        return functionsTree.getSelectionModel().getSelectedItem() != null &&
                ((TreeItem)functionsTree.getSelectionModel().getSelectedItem()).getValue() instanceof FunctionItem ?
                (FunctionItem)((TreeItem)functionsTree.getSelectionModel().getSelectedItem()).getValue() : null;
    }

    /**
     * Throws NullPointerException when no function leaf is selected.
     */
    public String getSelectedFunctionTitle() {
        return getSelectedFunction().name;
    }

    /**
     * The expected XML is a functions root with repeated group elements that carry a name
     * attribute, each holding f elements whose name attribute is the title.
     */
    @XmlRootElement(name = "functions")
    public static class  FunctionsRoot {
        @XmlElement(name = "group")
        private List<FunctionsGroup> groups;
    }

    @XmlRootElement(name = "group")
    public static class FunctionsGroup {
        @XmlAttribute(name = "name")
        private String name;

        @XmlElement(name = "f")
        private List<FunctionItem> functions;
    }

    @XmlRootElement(name = "f")
    public static class FunctionItem {
        @XmlAttribute(name = "name")
        private String name;

        /**
         * The description is the text content of the f element.
         */
        @XmlValue
        private String description;

        public String toString() {
            return name;
        }
    }
}
