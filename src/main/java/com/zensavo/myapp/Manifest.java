/*
 * Holds the app's custom permission name as a string constant.
 */
package com.zensavo.myapp;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.zensavo.myapp.permission.JPUSH_MESSAGE";
    }
}
