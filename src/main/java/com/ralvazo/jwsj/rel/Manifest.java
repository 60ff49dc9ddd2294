/*
 * Declares a single permission-name string constant in a nested permission class.
 */
package com.ralvazo.jwsj.rel;

public final class Manifest {
    public static final class permission
    {
        public static final String JPUSH_MESSAGE = "JPUSH_APP_NAME_MARK.permission.JPUSH_MESSAGE";
    }
}
