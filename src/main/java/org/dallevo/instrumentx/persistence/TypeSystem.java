/*
 * Holds three distinct int constants, 0, 1 and 2, for callers to switch on.
 */
package org.dallevo.instrumentx.persistence;

public class TypeSystem {
    public static final int METRIC = 0;
    public static final int IMPERIAL = 1;
    public static final int TWICE = 2;
}
