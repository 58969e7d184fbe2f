/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package in.normeto;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "in.normeto.permission.C2D_MESSAGE";
    }
}
