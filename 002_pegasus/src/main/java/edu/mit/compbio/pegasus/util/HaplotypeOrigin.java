package edu.mit.compbio.pegasus.util;

/**
 * HaplotypeOrigin Enum is used to handle transient labels for haplotypes.
 */
public enum HaplotypeOrigin {
    /**
     * MATERNAL shares index 0 with HAP_ONE, and PATERNAL shares index 1 with HAP_TWO.
     */
    HAP_ONE("hap_one", 0), HAP_TWO("hap_two", 1), MATERNAL("maternal", 0), PATERNAL("paternal", 1);
    public final String label;
    public final int haplotypeIndex;
  
    private HaplotypeOrigin(String label, int i) {
        this.label = label;
        this.haplotypeIndex = i;
    }
  
    @Override
    public final String toString() {
        return this.label;
    }
}
