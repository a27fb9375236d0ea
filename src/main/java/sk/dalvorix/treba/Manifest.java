/*
 * Holds the custom message permission name as a compile-time constant.
 */
package sk.dalvorix.treba;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="sk.dalvorix.treba.permission.C2D_MESSAGE";
    } 
}
