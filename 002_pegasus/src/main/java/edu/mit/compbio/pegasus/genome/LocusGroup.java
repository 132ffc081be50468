/*
 * Collects the variant sites of one locus. It keeps a site index per start position and an
 * optional key lookup that merges sites sharing a key into one index. It also maps each
 * reference-allele position to the raw VCF lines covering it. Adding a site can only widen end, to
 * the last base of the site's reference allele; start is never changed after construction.
 */
package edu.mit.compbio.pegasus.genome;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;

import edu.mit.compbio.pegasus.datatypes.var.VcfRecord;

import java.util.HashMap;
import java.util.LinkedHashSet;

final class LocusGroup{
    int                 start = -1;
    int                 end = -1;
    String              refSequence = "";
    LinkedHashSet<VariantSpan> variants = new LinkedHashSet<>();
    ListMultimap<Integer, SiteIndex> sitesByStart;
    private HashMap     sitesByKey;
    Multimap            alleleIndex = HashMultimap.create();
    Multimap<Integer, VariantSpan> overlapSites = LinkedHashMultimap.create();
    private HaplotypeAssignmentPicker picker;

    public LocusGroup(HaplotypeAssignmentPicker picker, int start, int end) {
        this.picker = picker;
        this.start = start;
        this.end = end;
        this.sitesByStart = MultimapBuilder.treeKeys().arrayListValues(1).build();
        this.sitesByKey = new HashMap();
    }

    private void extendEnd(VcfRecord site){
        // This is the last reference base, position + ref length - 1: position 100 with ref ACG
        // gives 102. The end only grows.
        int newEnd = site.getPosition() + site.getRefAllele().length() - 1;

        if (newEnd > this.end) this.end = newEnd;
    }

    private void indexAlleles(VcfRecord site){
        for (int i=0; i < site.getRefAllele().length(); i++){
            int position = site.getPosition() + i;
            // HashMultimap stores a given line at a given position once, even if the same site is
            // indexed again.
            this.alleleIndex.put(position, site.getRawLine());
        }
    }

    /**
     * Each call makes a new single-site index, so two sites at one start give two indexes under
     * that key.
     */
    public final void addSite(VariantSpan site){
        SiteIndex index = new SiteIndex(this.picker, site.start, site.end);
        index.addSite(site);
        this.sitesByStart.put(site.start, index);
        extendEnd(site.variant);
        indexAlleles(site.variant);
    }

    /**
     * Sites with the same key share the index created by the first of them, with the end given at
     * that time. Later calls with that key widen the group only through extendEnd, not through
     * their end argument.
     */
    public final void addKeyedSite(VariantSpan site, String key, int end){
        if (this.sitesByKey.containsKey(key)){
            SiteIndex index = (SiteIndex)sitesByKey.get(key);
            index.addSite(site);
        }else{
            SiteIndex newIndex = new SiteIndex(this.picker, site.start, end);
            newIndex.addSite(site);
            this.sitesByStart.put(site.start, newIndex);
            this.sitesByKey.put(key, newIndex);

            if (end > this.end) this.end = end;
        }

        extendEnd(site.variant);
        indexAlleles(site.variant);
    }

    /**
     * True when some position holds more than one span, because total entries then exceed distinct
     * keys: two spans at 100 and one at 105 give 3 > 2.
     */
    public final boolean hasOverlap(){
        if (this.overlapSites.size() > this.overlapSites.keySet().size()) return true;

        return false;
    }
}
