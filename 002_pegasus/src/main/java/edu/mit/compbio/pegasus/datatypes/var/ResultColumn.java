/*
 * Labels the columns of the per-variant result table that PhasedVariant.toBedLine writes, in the
 * same order: BED coordinates, haplotype counts and alleles, p-value, FDR, fractions, rsID and
 * phasing block details.
 */
package edu.mit.compbio.pegasus.datatypes.var;

public enum ResultColumn {
    
    CHROM("chromosome"),
    START("start"),
    END("end"),
    HAP_ONE_COUNT("Allele1.Reads.count"),
    HAP_TWO_COUNT("Allele2.Reads.count"),
    HAP_ONE_ALLELE("Allele1"),
    HAP_TWO_ALLELE("Allele2"),
    PVAL("P.Values"),
    FDR("FDR"),
    HAP_ONE_FRAC("Fraction.Allele1"),
    HAP_TWO_FRAC("Fraction.Allele2"),
    FRAC_DIFF("Fraction.Difference"),
    ID("rsID"),
    PHASING_START("Phasing.Block.Start"),
    PHASING_ORIENTATION("Phasing.Orientation");

    private final String label;

    private ResultColumn(String label) {
        this.label = label;
    }

    @Override
    public final String toString() {
        return label;
    }

}
