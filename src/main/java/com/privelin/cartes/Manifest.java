/*
 * Holds this package's C2D_MESSAGE permission name as a compile-time constant.
 */
package com.privelin.cartes;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.privelin.cartes.permission.C2D_MESSAGE";
    }
}
