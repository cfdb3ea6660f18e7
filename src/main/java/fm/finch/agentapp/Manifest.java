/*
 * Exposes one permission name, C2D_MESSAGE, as a compile-time string constant.
 */
package fm.finch.agentapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "fm.finch.thtclub.permission.C2D_MESSAGE";
    }
}
