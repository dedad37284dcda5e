/*
 * Exposes one permission name as a compile-time string constant.
 */
package com.ralvalio.ui.ui;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="org.securityhealth.mobileapp.permission.C2D_MESSAGE";
    }
}
