/*
 * Wraps one VCF record with a sample genotype, its index and the reference span it covers, plus an
 * optional assigned genotype. A SNP's bounds are its own span. For other variants the picker
 * computes the bounds from the record and genotype, and a reversed result becomes a
 * one-position-wide window. Bounds, snp and reversed are fixed at construction, while assignment
 * and id can change.
 */
package edu.mit.compbio.pegasus.genome;

import edu.mit.compbio.pegasus.datatypes.var.Genotype;
import edu.mit.compbio.pegasus.datatypes.var.SampleGenotype;
import edu.mit.compbio.pegasus.datatypes.var.VcfRecord;
import edu.mit.compbio.pegasus.util.Pair;

import org.apache.commons.collections4.ListUtils;

final class VariantSpan{
    final int                   index;
    final VcfRecord             variant;
    final SampleGenotype        genotype;
    Genotype                    assignment;
    String                      id;
    final int                   start;
    final int                   end;
    final int                   lowBound;
    final int                   highBound;
    final boolean               snp;
    final boolean               reversed;
    private HaplotypeAssignmentPicker picker;

    public VariantSpan(HaplotypeAssignmentPicker picker, int index, VcfRecord variant, SampleGenotype genotype){
        this.index = index;
        this.variant = variant;
        this.genotype = genotype;
        this.id = variant.getVariantId();
        this.start = variant.getPosition();
        // This is the inclusive end of the reference allele: position 200 with ref TA gives 201.
        this.end = this.start + variant.getRefAllele().length() - 1;
        // A span counts as a SNP when its longest allele has length 1.
        this.snp = variant.getMaxAlleleLength() == 1;

        // Non-SNP spans come from the picker; a low bound above the high bound marks a reversed span.
        if (this.snp){
            this.lowBound = this.start;
            this.highBound = this.end;
            this.reversed = false;
        }else{
            Pair span = picker.computeVariantSpan(variant, genotype);
            int lowValue = (Integer)span.getFirst();
            int highValue = (Integer)span.getSecond();
            // A reversed span keeps only the pair of positions just below the low value: low 150
            // and high 140 give lowBound 149 and highBound 150.
            if (lowValue > highValue){
                this.reversed = true;
                this.lowBound = lowValue - 1;
                this.highBound = this.lowBound + 1;
            }else{
                this.reversed = false;
                this.lowBound = lowValue;
                this.highBound = highValue;
            }
        }
    }

    private boolean hasAssignment(){
        if (assignment != null) return true;

        return false;
    }

    private boolean matchesAssignment(){
        if (assignment != null) {
            // Both sides missing counts as a match.
            if (genotype.isAllMissing() && assignment.isMissing()) return true;

            // Otherwise the allele index lists must match element by element, in order.
            return ListUtils.isEqualList(genotype.getAlleleIndices(), assignment.getAlleles());
        }

        return false;
    }
}
