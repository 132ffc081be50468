/*
 * Holds state for a run of sites: min and max position, one non-reference flag per haplotype, a
 * sorted map and an insertion-ordered member set. The constructor sets nothing, so both positions
 * start at 0.
 */
package edu.mit.compbio.pegasus.genome;

import java.util.LinkedHashSet;
import java.util.TreeMap;

final class SiteAccumulator{
    int              minPos;
    int              maxPos;
    boolean          hapOneNonRef = false;
    boolean          hapTwoNonRef = false;
    TreeMap          entriesByPos = new TreeMap();
    LinkedHashSet    members = new LinkedHashSet();
    private HaplotypeAssignmentPicker picker;

    SiteAccumulator(HaplotypeAssignmentPicker picker){}
}
