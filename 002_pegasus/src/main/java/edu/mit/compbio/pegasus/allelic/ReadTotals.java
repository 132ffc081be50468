package edu.mit.compbio.pegasus.allelic;

/**
 * Per-variant totals over both haplotypes, summed over all variants. AllelicCountGenerator
 * increments them and logs them in its summary. Each starts at 0.
 */
class ReadTotals {

    // variants with seven or more reads assigned to a haplotype
    int hom7xVariants = 0;
    int phasedHet7xVariants = 0;
    int unphasedHet7xVariants = 0;

    // reads aligned to both haplotypes, and those of them matching on both
    int homSnpBothHaps = 0;
    int homSnpBothMatched = 0;
    int phasedHetSnpBothHaps = 0;
    int phasedHetSnpBothMatched = 0;
    int unphasedHetSnpBothHaps = 0;
    int unphasedHetSnpBothMatched = 0;
    int homIndelBothHaps = 0;
    int homIndelBothMatched = 0;
    int phasedHetIndelBothHaps = 0;
    int phasedHetIndelBothMatched = 0;
    int unphasedHetIndelBothHaps = 0;
    int unphasedHetIndelBothMatched = 0;

    /**
     * @param generator the generator whose variants these totals tally
     */
    ReadTotals(AllelicCountGenerator generator) {
    }
}
