/*
 * Holds the name of the app's own C2D_MESSAGE permission; because this class shares its name and
 * package with other code, platform permissions there must be written as android.Manifest.
 */
package com.obvonor.spn;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.obvonor.spn.permission.C2D_MESSAGE";
    }
}
