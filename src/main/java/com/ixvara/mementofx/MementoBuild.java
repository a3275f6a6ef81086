/*
 * Holds the build variant, which defaults to PRODUCT; each variant carries its own launcher icon
 * resource path.
 */
package com.ixvara.mementofx;

public class MementoBuild {
    public enum MementoBuildType {
        PRODUCT("/images/ui/ic_launcher.png"),
        THIN("/images/customizations/fieldcontrol/ic_launcher.png");

        private String icon;

        MementoBuildType(String icon) {
            this.icon = icon;
        }

        public String getIcon() {
            return icon;
        }
    }

    public static MementoBuildType type = MementoBuildType.PRODUCT;
}
