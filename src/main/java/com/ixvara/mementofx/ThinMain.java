package com.ixvara.mementofx;

/**
 * Starts the THIN build flavour: the same program with the thin build type set before launch.
 */
public class ThinMain {

    public static void main(String[] args) {
        // Set before Main.main so the whole run sees the THIN type.
        MementoBuild.type = MementoBuild.MementoBuildType.THIN;
        Main.main(args);
    }
}
