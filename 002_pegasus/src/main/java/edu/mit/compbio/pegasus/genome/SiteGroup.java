/*
 * Merges variant spans into one group, built from a pair of sites and then grown one site at a
 * time. It keeps the union of the sites' start and end and of the min and max index values passed
 * in, lists sites by start, maps each site to its SiteIndex and counts how many sites came from
 * each index. It also records whether any genotype is phased, how many spans are reversed, and
 * per-site-index flags for whether quality scores may be used.
 */
package edu.mit.compbio.pegasus.genome;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

final class SiteGroup {
    int                 start = -1;
    int                 end = -1;
    int                 minIndex = -1;
    int                 maxIndex = -1;
    boolean             hasPhased = false;
    private int         reversedCount = 0;
    ListMultimap<Integer, VariantSpan> sitesByStart;
    LinkedHashSet<SiteIndex> groups;
    LinkedHashMap<VariantSpan, SiteIndex> siteGroups;
    HashMap<SiteIndex, Integer> groupCounts;
    boolean[]           qualityUsed;
    private HaplotypeAssignmentPicker picker;

    public SiteGroup(HaplotypeAssignmentPicker picker, VariantSpan site1, SiteIndex index1, int min1, int max1, VariantSpan site2, SiteIndex index2, int min2, int max2, boolean[] fileQualityUsed){
        this.start = Math.min(site1.start, site2.start);
        this.end = Math.max(site1.end, site2.end);
        this.minIndex = Math.min(min1, min2);
        this.maxIndex = Math.max(max1, max2);
        this.sitesByStart = MultimapBuilder.treeKeys().arrayListValues(1).build();
        this.sitesByStart.put(site1.start, site1);
        this.sitesByStart.put(site2.start, site2);
        this.groups = new LinkedHashSet();
        this.groups.add(index1);
        this.groups.add(index2);
        this.siteGroups = new LinkedHashMap();
        this.siteGroups.put(site1, index1);
        this.siteGroups.put(site2, index2);
        this.groupCounts = new HashMap();
        // When both sites share an index, that index gets a single count of 2 rather than two
        // entries of 1.
        if (index1 == index2)
            this.groupCounts.put(index1, 2);
        else{
            this.groupCounts.put(index1, 1);
            this.groupCounts.put(index2, 1);
        }

        // Either phased genotype sets hasPhased.
        if (site1.genotype.isPhased() || site2.genotype.isPhased()) this.hasPhased = true;
        if (site1.reversed) this.reversedCount ++;
        if (site2.reversed) this.reversedCount ++;

        // Only the length comes from fileQualityUsed, not its values. The flags are set solely by
        // picker.useQuality and the sites' own quality fields.
        this.qualityUsed = new boolean[fileQualityUsed.length];
           // Every flag starts at useQuality and is cleared for sites whose quality is ".". Each
           // site index must be below fileQualityUsed.length.
           Arrays.fill(this.qualityUsed, picker.useQuality);
           if (site1.variant.getQualityScore().equals("."))
               qualityUsed[site1.index] = false;
           if (site2.variant.getQualityScore().equals("."))
               qualityUsed[site2.index] = false;
    }

    /**
     * Widens the bounds by taking the min and max against the current values, so a group starting
     * at 100 gains start 95 from a site at 95. Re-adding a site replaces its SiteIndex mapping,
     * but it still adds another sitesByStart entry and raises the count.
     */
    public final void addSite(VariantSpan site, SiteIndex index, int min, int max){
        this.start = Math.min(this.start, site.start);
        this.end = Math.max(this.end, site.end);
        this.minIndex = Math.min(this.minIndex, min);
        this.maxIndex = Math.max(this.maxIndex, max);
        this.sitesByStart.put(site.start, site);
        this.groups.add(index);
        this.siteGroups.put(site, index);
        // A new index starts at 1; a known index is incremented.
        if (this.groupCounts.containsKey(index)){
            int count = this.groupCounts.get(index).intValue() + 1;
            this.groupCounts.put(index, count);
        }else
            this.groupCounts.put(index, 1);
        // Once set, hasPhased stays set.
        this.hasPhased = this.hasPhased || site.genotype.isPhased();
        if (site.reversed) this.reversedCount ++;

        // A flag can only be cleared here. A site with a real quality leaves the flag as the
        // constructor set it.
        if (site.variant.getQualityScore().equals("."))
           qualityUsed[site.index] = false;

    }
}
