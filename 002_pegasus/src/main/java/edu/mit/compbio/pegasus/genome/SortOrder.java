/*
 * Three sort order settings. allOrders returns a copy of the values array, which callers can
 * change freely.
 */
package edu.mit.compbio.pegasus.genome;

/**
 * Enumerated sort order settings.
 */
public enum SortOrder{
    OMITTED, VCF_ORDER, REVERSE_VCF_ORDER;

    public static SortOrder[] allOrders() { return SortOrder.values().clone(); }

    private static SortOrder parse(String arg){
        return Enum.valueOf(SortOrder.class, arg);
    }
}
