/*
 * Lists the columns of a phased-variant text line, each with its header label. PhasedVariant reads
 * every field by the constant's ordinal, so reordering or inserting constants changes which column
 * each field is taken from.
 */
package edu.mit.compbio.pegasus.datatypes.var;

public enum InputColumn {
    
    CONTIG("contig"),
    START("PS"),
    ID("ID"),
    REF("REF"),
    HAP_ONE_ALLELE("ALLELE_HAP_ONE"),
    HAP_TWO_ALLELE("ALLELE_HAP_TWO"),
    GENOTYPE("GT"),
    HAP_ONE_COUNT("COUNT_HAP_ONE"),
    HAP_TWO_COUNT("COUNT_HAP_TWO"),
    HAP_ONE_POS("POS_HAP_ONE"),
    HAP_TWO_POS("POS_HAP_TWO"),
    HAP_ONE_QNAMES("READ_NAMES_HAP_ONE"),
    HAP_TWO_QNAMES("READ_NAMES_HAP_TWO"),
    /**
     * INFO has ordinal 13, so CONTIG through INFO are the 14 base columns. The constants after it
     * are read only from lines that carry the extra columns.
     */
    INFO("INFO"),
    COUNT_UNCERTAIN("COUNT_UNCERTAIN"),
    COUNT_LOW_QUAL("COUNT_LOW_QUAL"),
    READ_NAMES_UNCERTAIN("READ_NAMES_UNCERTAIN"),
    READ_NAMES_LOW_QUAL("READ_NAMES_LOW_QUAL"),
    SNP_NUM_A("SNP_NUM_A"),
    SNP_NUM_C("SNP_NUM_C"),
    SNP_NUM_G("SNP_NUM_G"),
    SNP_NUM_T("SNP_NUM_T"),
    SNP_NUM_N("SNP_NUM_N");
    
    private final String label;
    
    private InputColumn(String label) {
        this.label = label;
    }
    
    @Override
    public final String toString() {
        return label;
    }
    
}
