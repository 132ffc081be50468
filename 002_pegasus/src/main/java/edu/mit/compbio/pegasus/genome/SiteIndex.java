/*
 * Indexes variant spans by start and by end in sorted key order, and records whether any added
 * span is not a SNP.
 */
package edu.mit.compbio.pegasus.genome;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

import java.util.TreeSet;

final class SiteIndex{
    private int                 lowest;
    private int                 highest;
    private boolean             hasNonSnp = false;
    ListMultimap<Integer, VariantSpan> byStart = MultimapBuilder.treeKeys().arrayListValues(1).build();
    private ListMultimap        byEnd = MultimapBuilder.treeKeys().arrayListValues(1).build();
    private TreeSet             starts = new TreeSet();
    private TreeSet             ends = new TreeSet();
    private HaplotypeAssignmentPicker picker;

    public SiteIndex(HaplotypeAssignmentPicker picker, int low, int high){
        
    }

    /**
     * Spans with an equal start or end stay together under that key in insertion order. Once
     * hasNonSnp is true, it stays true.
     */
    public final void addSite(VariantSpan site){
        this.byStart.put(site.start, site);
        this.byEnd.put(site.end, site);
        this.hasNonSnp = this.hasNonSnp || !site.snp;
    }
}
