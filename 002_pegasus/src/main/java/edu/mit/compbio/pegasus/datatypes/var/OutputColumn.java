/*
 * Names the columns of a per-SNP output record, each with its header label.
 * PhasedVariant.toSnpRecord writes its fields in this order from CHROM through SNPCOV_INFO.
 */
package edu.mit.compbio.pegasus.datatypes.var;

public enum OutputColumn {
    
    CHROM("CHROM"),
    POS("POS"),
    ID("ID"),
    NUM_A("NUM_A"),
    NUM_C("NUM_C"),
    NUM_G("NUM_G"),
    NUM_T("NUM_T"),
    NUM_N("NUM_N"),
    REF("REF"),
    HAP_ONE_ALLELE("HAP_ONE_ALLELE"),
    HAP_TWO_ALLELE("HAP_TWO_ALLELE"),
    HAP_ONE_STATE("HAP_ONE_STATE"),
    HAP_TWO_STATE("HAP_TWO_STATE"),
    HAP_ONE_COUNT("HAP_ONE_COUNT"),
    HAP_TWO_COUNT("HAP_TWO_COUNT"),
    ASSAY("ASSAY"),
    CELL_LINE("CELL_LINE"),
    /**
     * PROC is the one constant whose label, 'PROCESSING', differs from its name.
     */
    PROC("PROCESSING"),
    VCF_INFO("VCF_INFO"),
    HAP_ONE_QNAMES("HAP_ONE_QNAMES"),
    HAP_TWO_QNAMES("HAP_TWO_QNAMES"),
    SNPCOV_INFO("SNPCOV_INFO"),
    MERGED_COUNTS("MERGED_COUNTS");
    
    private final String label;
    
    private OutputColumn(String label) {
        this.label = label;
    }
    
    @Override
    public final String toString() {
      return label;
    }
    
}
