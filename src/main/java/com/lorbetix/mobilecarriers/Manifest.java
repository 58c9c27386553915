/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant for code.
 */
package com.lorbetix.mobilecarriers;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorbetix.mobilecarrierspro.permission.C2D_MESSAGE";
    }
}
