/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.garveria.zueiras;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.garveria.zueiras.permission.C2D_MESSAGE";
    }
}
