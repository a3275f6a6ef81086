/*
 * Supplies localized UI strings from the app's resource bundle, which is read once when the
 * provider is built, and hands plural forms to TextUtils. A key missing from the bundle is logged
 * as a warning and the key itself is returned, so the UI shows the raw name instead of failing.
 */
package com.ixvara.mementofx.resources;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.IStringResourceProvider;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class CommonStringResourcesProvider implements IStringResourceProvider {
    private static final Logger log = Logger.getLogger(MementoApp.class.getName());

    private ResourceBundle bundle;

    public CommonStringResourcesProvider() {
        bundle = UIUtils.getStringResourceBundle();
    }

    @Override
    public String getString(String name) {
        try {
            return bundle.getString(name);
        } catch (MissingResourceException e) {
            log.warning(e.getMessage());
            return name;
        }
    }

    @Override
    public String getPlural(String key, int number) {
        return TextUtils.plural(key, number);
    }
}
