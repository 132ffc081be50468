/*
 * Holds one candidate assignment: a label, a list of variant spans each paired with a sort order,
 * a score, and a pair of colt int-to-int count maps. Both constructors clone the two count maps,
 * so each state has its own counts.
 */
package edu.mit.compbio.pegasus.genome;

import cern.colt.map.OpenIntIntHashMap;

import edu.mit.compbio.pegasus.util.Pair;

import java.util.ArrayList;

final class AssignmentState {
    private String              label = "";
    ArrayList<Pair<VariantSpan, SortOrder>> entries = new ArrayList<>();
    HaplotypeScore              score;
    final Pair                  counts;
    private HaplotypeAssignmentPicker picker;

    public AssignmentState(HaplotypeAssignmentPicker picker, Pair countPair, HaplotypeScore score){
        this.counts = new Pair((OpenIntIntHashMap)((OpenIntIntHashMap)countPair.getFirst()).clone(), (OpenIntIntHashMap)((OpenIntIntHashMap)countPair.getSecond()).clone());
        this.score = score;
    }

    /**
     * Copies an existing state. The entry list is new but holds the same pairs, and the score goes
     * through HaplotypeScore's copy constructor, so counts and weights are copied while the
     * present flags stay shared.
     */
    public AssignmentState(HaplotypeAssignmentPicker picker, AssignmentState resultState){
        this.label = resultState.label;
        this.entries.addAll(resultState.entries);
        this.score = new HaplotypeScore(picker, resultState.score);
        
        this.counts = new Pair((OpenIntIntHashMap)((OpenIntIntHashMap)resultState.counts.getFirst()).clone(), (OpenIntIntHashMap)((OpenIntIntHashMap)resultState.counts.getSecond()).clone());
    }
}
