package edu.mit.compbio.pegasus.allelic;

/**
 * Read counters of one haplotype, summed over all variants. AllelicCountGenerator increments them
 * while it scores each read against the alleles, and logs them in its summary. Each starts at 0.
 */
class ReadCounters {

    // SNP bases: low quality, matching the haplotype's allele, matching neither allele, and (het
    // only) matching the other haplotype's allele
    int homSnpLowQual = 0;
    int homSnpMatch = 0;
    int homSnpMismatch = 0;
    int phasedHetSnpLowQual = 0;
    int phasedHetSnpMatch = 0;
    int phasedHetSnpMismatch = 0;
    int phasedHetSnpOppositeAllele = 0;
    int unphasedHetSnpLowQual = 0;
    int unphasedHetSnpMatch = 0;
    int unphasedHetSnpMismatch = 0;
    int unphasedHetSnpOppositeAllele = 0;

    // indel outcomes of a read matched against the haplotype's allele
    int homIndelComplete = 0;
    int homIndelSemiCompleteNonUnique = 0;
    int homIndelMismatchNonUnique = 0;
    int phasedIndelComplete = 0;
    int phasedIndelCompleteUnique = 0;
    int phasedIndelSemiCompleteUnique = 0;
    int phasedIndelMatchUniqueMismatchNonUnique = 0;
    int phasedIndelMismatchUnique = 0;
    int phasedIndelSemiCompleteNonUnique = 0;
    int phasedIndelMismatchNonUnique = 0;
    int unphasedIndelComplete = 0;
    int unphasedIndelCompleteUnique = 0;
    int unphasedIndelSemiCompleteUnique = 0;
    int unphasedIndelMatchUniqueMismatchNonUnique = 0;
    int unphasedIndelMismatchUnique = 0;
    int unphasedIndelSemiCompleteNonUnique = 0;
    int unphasedIndelMismatchNonUnique = 0;

    /**
     * @param generator the generator whose reads these counters tally
     */
    ReadCounters(AllelicCountGenerator generator) {
    }
}
