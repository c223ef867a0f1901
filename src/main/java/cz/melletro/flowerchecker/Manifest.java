/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package cz.melletro.flowerchecker;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "cz.melletro.flowerchecker.permission.C2D_MESSAGE";
    }
}
