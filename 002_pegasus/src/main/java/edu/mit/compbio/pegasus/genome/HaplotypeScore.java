/*
 * Scores a haplotype assignment with per-entry counts and weights, and orders scores by them. The
 * present flags given at construction set how many entries there are and which ones have a weight
 * to compare. The picker's useFilePriority flag chooses between an entry-by-entry comparison and a
 * comparison of totals. Copies made through the second constructor get their own count and weight
 * arrays but share the present array with the original.
 */
package edu.mit.compbio.pegasus.genome;

import java.util.Arrays;

final class HaplotypeScore implements java.lang.Comparable {
    final int[]             counts;
    final double[]          weights;
    private boolean[]       present;
    private HaplotypeAssignmentPicker picker;

    /**
     * Returns the difference of the summed counts, so its sign gives the order: counts {2,3}
     * against {4} gives 5 - 4 = 1. On the non-priority path compareTo returns this raw difference,
     * not just -1, 0 or 1.
     */
    private int countDifference(HaplotypeScore other){
        int thisTotal = 0;
        int otherTotal = 0;

        for (int i=0; i < this.counts.length; i++) thisTotal += this.counts[i];
        for (int i=0; i < other.counts.length; i++) otherTotal += other.counts[i];

        return thisTotal - otherTotal;
    }

    /**
     * Unlike countDifference, this reduces the summed weights to -1, 0 or 1.
     */
    private int compareWeights(HaplotypeScore other){
        double thisTotal = 0;
        double otherTotal = 0;

        for (int i=0; i < this.weights.length; i++) thisTotal += this.weights[i];
        for (int i=0; i < other.weights.length; i++) otherTotal += other.weights[i];

        if (thisTotal > otherTotal) return 1;
        else if (thisTotal == otherTotal) return 0;
        else return -1;
    }

    /**
     * With useFilePriority set, entries are compared in order: by weight where both sides are
     * present, by count otherwise. The first difference decides.
     */
    public final int compare(HaplotypeScore other){
        if (this.picker.useFilePriority == true){
            // Only the shared prefix is compared entry by entry. After a tie there, the longer
            // side wins only if one of its extra entries is positive, using the weight for present
            // entries and the count otherwise. Example: this has present {T,F}, weights {0.5,0},
            // counts {0,3}; other has present {T}, weights {0.5}. Entry 0 ties, entry 1 is not
            // present with count 3 > 0, so the result is 1.
            int depth = Math.min(present.length, other.present.length);
    
            for (int i=0; i < depth; i++){
                if (present[i] == true && other.present[i] == true){
                    if (this.weights[i] > other.weights[i]) return 1;
                    if (this.weights[i] < other.weights[i]) return -1;
                }else{
                    if (this.counts[i] > other.counts[i]) return 1;
                    if (this.counts[i] < other.counts[i]) return -1;
                }
            }
    
            if (present.length == other.present.length) return 0;
            else if (present.length > other.present.length){
                for (int i = depth; i < present.length; i++){
                    if ((present[i] == true && weights[i] > 0) || (present[i] == false && counts[i] > 0)) return 1;
                }
    
                return 0;
            }else{
                for (int i = depth; i < other.present.length; i++){
                    if ((other.present[i] == true && other.weights[i] > 0) || (other.present[i] == false && other.counts[i] > 0)) return -1;
                }
    
                return 0;
            }
        }else{
            // Both flags start true, so an empty present array counts as all present.
            boolean thisAllPresent = true;
            boolean thatAllPresent = true;
    
            for (int i=0; i < present.length; i++) thisAllPresent = thisAllPresent && present[i];
            for (int i=0; i < other.present.length; i++) thatAllPresent = thatAllPresent && other.present[i];
    
            int compareVal = 0;
            // Weights decide only when every entry is present on both sides; counts break ties.
            if (thisAllPresent == true && thatAllPresent == true) compareVal = this.compareWeights(other);
            if (compareVal == 0)
                compareVal = this.countDifference(other);
    
            return compareVal;
        }
    }

    @Override
    public final int compareTo(Object o){
        // The raw Comparable type lets any object reach this method, and a non-HaplotypeScore
        // fails the cast with ClassCastException.
        HaplotypeScore other = (HaplotypeScore)o;
        return compare(other);
    }

    /**
     * Gives one zeroed count and weight slot per present flag. The present array is kept rather
     * than copied, so later changes the caller makes to it are seen here.
     */
    public HaplotypeScore(HaplotypeAssignmentPicker picker, boolean[] present){
        this.picker = picker;
        this.counts = new int[present.length];
        this.weights = new double[present.length];

        Arrays.fill(this.counts, 0);
        Arrays.fill(this.weights, 0);
        this.present = present;
    }

    public HaplotypeScore(HaplotypeAssignmentPicker picker, HaplotypeScore old){
        this.picker = picker;
        this.present = old.present;
        this.counts = Arrays.copyOf(old.counts, old.counts.length);
        this.weights = Arrays.copyOf(old.weights, old.weights.length);
    }
}
