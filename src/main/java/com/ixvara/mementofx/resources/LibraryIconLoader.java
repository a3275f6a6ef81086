/*
 * Turns a library's icon reference into a JavaFX Image of the requested square size. An id
 * starting with "own_lib_icon" means the picture is a Base64 blob kept with the library. Ids
 * starting with "inline" carry the Base64 data in the id itself. Legacy "std_lib_icon:" ids are
 * translated through an XML index that is loaded on first use. Every other id is "set:file",
 * resolved under /images/libs_icons/. Any failure is logged and falls back to the default folder
 * icon.
 */
package com.ixvara.mementofx.resources;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.scene.image.Image;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

public enum LibraryIconLoader {
    GET;

    private static final Logger log = Logger.getLogger(LibraryIconLoader.class.getName());

    private static final String DEFAULT_LIBRARY_ICON_PATH = "/images/libs_icons/flat/folder_blue.png";
    public static final String DEFAULT_ICON_ID = "flat:folder_blue.png";
    private static final String OLD_DEAFULT_ICON_PREFIX = "std_lib_icon:";
    public static final String INLINE_ICON = "inline";

    /**
     * Maps legacy index strings to current icon ids. It stays null until the first legacy lookup
     * and is then built once from the bundled XML.
     */
    private Map<String, String> oldIconIndexMap;

    public Image loadLibraryIcon(LibraryDescriptor3 cloudDescriptor, int size) {
        if (cloudDescriptor.mModel.mIcon.startsWith("own_lib_icon")) {
            return decodeCustomIcon(cloudDescriptor.mCustomIcon, size);
        }
        return loadIconById(cloudDescriptor.mModel.mIcon, size);
    }

    public Image loadLibraryIcon(LocalLibrary library, int size) {
        if (library.getIconId().startsWith("own_lib_icon")) {
            return decodeCustomIcon(library.getOptions().mCustomIcon, size);
        }
        return loadIconById(library.getIconId(), size);
    }

    private Image decodeCustomIcon(String iconDataBase64, int size) {
        try {
            byte[] data = Base64.getDecoder().decode(iconDataBase64);
            // The image is scaled to size by size without keeping its aspect ratio, using smooth
            // filtering.
            return new Image(new ByteArrayInputStream(data), size, size, false, true);
        } catch (Exception e) {
            log.log(Level.WARNING, "Can't decode custom icon", e);
            return loadIconById(DEFAULT_ICON_ID, size);
        }
    }

    public Image loadIconById(String iconId, int size) {
        Image image = null;
        try {
            // The prefixes are checked in order and at most one branch applies. For example,
            // "icon_1:star" becomes "icon_1:star.png" and then resolves to
            // /images/libs_icons/icon_1/star.png.
            if (iconId.startsWith(OLD_DEAFULT_ICON_PREFIX)) {
                iconId = getIconIdByOldIndex(iconId);
            } else if (iconId.startsWith("icon_1:") && !iconId.endsWith(".png")) {
                iconId += ".png";
            } else if (iconId.startsWith(INLINE_ICON)) {
                return loadInlineIcon(iconId, size);
            }
            // An id without a ':' makes the path lookup throw, which lands in the fallback below.
            image = new Image(getClass().getResourceAsStream(getIconPathById(iconId)), size, size, false, true);
        } catch (Exception e) {
            log.log(Level.WARNING, "Can't load icon with id \"" + iconId + "\"", e);
            // This check ends the recursion: if the default icon itself fails, null is returned
            // instead of retrying.
            if (!DEFAULT_ICON_ID.equals(iconId)) {
                return loadIconById(DEFAULT_ICON_ID, size);
            }
        }
        return image;
    }

    private Image loadInlineIcon(String iconId, int size) {
        try {
            // Only the text between the first and second ':' is decoded, so "inline:AAAA" decodes
            // "AAAA".
            byte[] data = Base64.getDecoder().decode(iconId.split(":")[1]);
            return new Image(new ByteArrayInputStream(data), size, size, false, true);
        } catch (Exception e) {
            log.log(Level.WARNING, "Can't decode inline icon", e);
            return loadIconById(DEFAULT_ICON_ID, size);
        }
    }

    private String getIconPathById(String iconId) {
        String[] parts = iconId.split(":");
        // For example, DEFAULT_ICON_ID "flat:folder_blue.png" gives the same path as
        // DEFAULT_LIBRARY_ICON_PATH.
        return "/images/libs_icons/" + parts[0] + '/' + parts[1];
    }

    private String getIconIdByOldIndex(String oldIndex) {
        if (oldIconIndexMap == null) {
            createOldIconIndexMap();
        }
        // The text after the first ':' is the lookup key. An index not found in the map yields
        // DEFAULT_ICON_ID instead of failing.
        String iconId = oldIconIndexMap.get(oldIndex.split(":")[1]);
        return iconId != null ? iconId : DEFAULT_ICON_ID;
    }


    private void createOldIconIndexMap() {
        // Collectors.toMap throws if the XML lists the same index twice.
        oldIconIndexMap = loadOldIconIndex().stream().collect(Collectors.toMap(OldIconIndexItem::getIconIndex, OldIconIndexItem::getIconId));
    }

    private List<OldIconIndexItem> loadOldIconIndex() {
        try {
            JAXBContext context = JAXBContext.newInstance(OldIconIndexRoot.class);
            Unmarshaller um = context.createUnmarshaller();
            // JAXB errors are rethrown unchecked. loadIconById catches them and shows the default
            // icon, and because the map stays null, the index load is tried again on the next
            // legacy lookup.
            OldIconIndexRoot indexRoot = (OldIconIndexRoot) um.unmarshal(getClass().getResourceAsStream("/xml/lib_icons_old_index.xml"));
            return indexRoot.icons;
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Together with OldIconIndexItem this mirrors XML shaped as an icons root holding i elements,
     * each with an index attribute and the icon id as its text.
     */
    @XmlRootElement(name = "icons")
    public static class OldIconIndexRoot {
        @XmlElement(name = "i")
        private List<OldIconIndexItem> icons;
    }

    @XmlRootElement(name = "i")
    public static class OldIconIndexItem {
        @XmlAttribute(name = "index")
        private String iconIndex;
        @XmlValue
        private String iconId;

        public String getIconIndex() {
            return iconIndex;
        }

        public String getIconId() {
            return iconId;
        }
    }


}
