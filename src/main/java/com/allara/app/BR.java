/*
 * Declares a public class whose only member is the static int constant _all, fixed at zero.
 */
package com.allara.app;

public class BR {
    public static final int _all = 0;
}
