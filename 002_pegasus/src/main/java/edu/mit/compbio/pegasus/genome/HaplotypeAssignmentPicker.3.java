package edu.mit.compbio.pegasus.genome;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import edu.mit.compbio.pegasus.datatypes.var.Genotype;
import edu.mit.compbio.pegasus.datatypes.var.SampleGenotype;
import edu.mit.compbio.pegasus.util.HaplotypeOrigin;
import edu.mit.compbio.pegasus.util.Pair;
import htsjdk.samtools.util.CoordMath;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HaplotypeAssignmentPicker
{
    private static Logger LOG = LoggerFactory.getLogger(HaplotypeAssignmentPicker.class);

    private static String closeErrorMessage = "Error closing i/o resource";
    private static String BRUTE_FORCE_KEY = "bruteForce";
    private static String SAMPLE_NAME_KEY = "sampleName";
    private static String noUseFilePriorityOption = "noUseFilePriority";
    private static boolean enabled2 = true;

    /**
     * Unseeded, so random orders differ between runs.
     */
    private Random random = new Random();

    /**
     * Splits segments by overlap with [start, end] and keeps their order. The first set overlaps,
     * the second does not.
     */
    private static Pair partitionByOverlap(LinkedHashSet set, int start, int end)
    {
        LinkedHashSet one = new LinkedHashSet();
        LinkedHashSet two = new LinkedHashSet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext())
        {
            Segment segment = (Segment)iterator.next();
            if (CoordMath.overlaps(segment.start, segment.end, start, end))
            {
                one.add(segment);
            }
            else
            {
                two.add(segment);
            }
        }
        return new Pair(one, two);
    }

    /**
     * Groups candidates into segments of mutually overlapping variants. Returns the finished
     * segments and the variants that overlapped nothing. A segment or variant counts as passed
     * once a candidate starts after its end, which holds only if vars yields candidates in
     * ascending start order.
     */
    private Pair assignOverlappingReads(ListMultimap vars, HashMap map, boolean[] array)
    {
        LinkedList standalone = new LinkedList();
        LinkedList finished = new LinkedList();
        LinkedHashSet current = new LinkedHashSet();
        LinkedList pending = new LinkedList();
        for (VariantCandidate candidate : (Collection<VariantCandidate>) vars.values())
        {
            Pair pair = partitionByOverlap(current, candidate.lowBound, candidate.highBound);
            // Only non-overlapping segments that end before this candidate can be finalized. Later
            // candidates cannot reach them.
            for (Segment seg2 : (LinkedHashSet<Segment>) pair.getSecond())
            {
                // finalize segments
                if (candidate.start > seg2.end)
                {
                    finished.add(seg2);
                    current.remove(seg2);
                }
            }
            // The first overlapping segment absorbs the others, so a candidate bridging two
            // segments joins them.
            if (!((LinkedHashSet) pair.getFirst()).isEmpty())
            {
                Iterator iter = ((LinkedHashSet) pair.getFirst()).iterator();
                Segment primary = (Segment) iter.next();
                while (iter.hasNext())
                {
                    Segment ss = (Segment) iter.next();
                    for (VariantCandidate vc : (Collection<VariantCandidate>) ss.variants.values())
                    {
                        // Absorbed variants are added with the absorbed segment's bounds, not
                        // their own.
                        primary.addSite(vc, (SampleReads) map.get(vc), ss.start, ss.end);
                    }
                    current.remove(ss);
                }
                primary.addSite(candidate, (SampleReads) map.get(candidate), candidate.lowBound, candidate.highBound);
                // append pending variants that overlap
                Iterator iterator = pending.iterator();
                while (iterator.hasNext())
                {
                    VariantCandidate p = (VariantCandidate) iterator.next();
                    // Pending variants are checked against the grown primary, since the new
                    // candidate may bring them into range.
                    if (CoordMath.overlaps(p.lowBound, p.highBound, primary.start, primary.end))
                    {
                        primary.addSite(p, (SampleReads) map.get(p), p.lowBound, p.highBound);
                        iterator.remove();
                    }
                }
            }
            else
            {
                // does this pending overlap?
                Segment primary = null;
                Iterator iterator2 = pending.iterator();
                while (iterator2.hasNext())
                {
                    VariantCandidate p = (VariantCandidate) iterator2.next();
                    if (CoordMath.overlaps(p.lowBound, p.highBound, candidate.lowBound, candidate.highBound))
                    {
                        if (primary == null)
                        {
                            primary = new Segment(this, p, (SampleReads)map.get(p), p.lowBound, p.highBound,
                                    candidate, (SampleReads) map.get(candidate), candidate.lowBound, candidate.highBound,
                                    array);
                        }
                        else
                        {
                            primary.addSite(p, (SampleReads) map.get(p), p.lowBound, p.highBound);
                        }
                        iterator2.remove();
                    }
                    else
                    {
                        // A pending variant ending before this candidate will never find a
                        // partner.
                        if (candidate.start > p.highBound)
                        {
                            // no later variant can overlap it
                            standalone.add(p);
                            iterator2.remove();
                        }
                    }
                }
                if (primary == null)
                {
                    // A candidate overlapping nothing waits in pending. Only a second overlapping
                    // variant turns it into a segment.
                    pending.add(candidate);
                }
                else
                {
                    current.add(primary);
                }
            }
        }
        // Variants still pending at the end overlapped nothing and count as standalone.
        standalone.addAll(pending);
        pending.clear();
        finished.addAll(current);
        current.clear();
        return new Pair(finished, standalone);
    }

    private void assignHaplotypeOrder(SampleReads sampleReads, VariantCandidate candidate, SortOrder sortOrder)
    {
        Genotype assign;
        // An omitted order yields a no-call with no alleles.
        if (sortOrder == SortOrder.OMITTED)
        {
            assign = new Genotype(false, new LinkedList());
            assign.markNoCall();
        }
        else
        {
            // phase
            boolean containsField = candidate.genotype.hasField("HP");
            int total = sampleReads.candidates.size();
            // A sample with more than one candidate is always marked phased. A lone candidate
            // keeps its own phase flag.
            boolean hasBlock = total > 1 ? true : candidate.genotype.isPhased();
            if (!containsField)
            {
                if (sortOrder == SortOrder.VCF_ORDER)
                {
                    assign = new Genotype(hasBlock, candidate.genotype.getAlleleIndices());
                }
                else if (sortOrder == SortOrder.REVERSE_VCF_ORDER)
                {
                    List list = candidate.genotype.copyAlleleIndices();
                    Collections.reverse(list);
                    assign = new Genotype(hasBlock, list);
                }
                else
                {
                    // Without HP, only the two VCF orders are accepted.
                    throw new AssertionError("Haplotype Assignment failure for constrained variant");
                }
            }
            else
            {
                String parts[] = stripCommonPrefix(candidate.genotype.getField("HP"));
                // An HP whose first part is "1" keeps VCF order unless the reverse order was asked
                // for. An HP starting with anything else is reversed unless the reverse order was
                // asked for. Any order other than REVERSE_VCF_ORDER counts as forward here, so
                // this branch never rejects an order.
                boolean inOrder = (parts[0].equals("1")) ^ (sortOrder == SortOrder.REVERSE_VCF_ORDER);
                if (inOrder)
                {
                    assign = new Genotype(true, candidate.genotype.getAlleleIndices());
                }
                else
                {
                    List list = candidate.genotype.copyAlleleIndices();
                    Collections.reverse(list);
                    assign = new Genotype(true, list);
                }
            }
        }
        candidate.assignment = assign;
    }

    /**
     * A single candidate with no phase gets a random allele order and stays unphased. A
     * multi-sample reads HP from every candidate without first checking that the field exists.
     */
    private void assignRandomOrder(SampleReads sampleReads)
    {
        if (sampleReads.candidates.size() == 1)
        {
            VariantCandidate var = (VariantCandidate) sampleReads.candidates.values().iterator().next();
            if (!var.genotype.isPhased())
            {
                // randomly order
                List list = var.genotype.copyAlleleIndices();
                boolean randomInOrder = random.nextBoolean();
                if (!randomInOrder) Collections.reverse(list);
                var.assignment = new Genotype(false, list);
            }
            else
            {
                // already phased: keep the genotype's order
                var.assignment = new Genotype(true, var.genotype.getAlleleIndices());
            }
        }
        else
        {
            boolean randomInOrder = random.nextBoolean();

            Iterator entries = sampleReads.candidates.values().iterator();
            for (; entries.hasNext(); )
            {
                VariantCandidate vc = (VariantCandidate) entries.next();
                // existing phasing order from the HP field
                SampleGenotype sg = vc.genotype;
                String parts[] = stripCommonPrefix(sg.getField("HP"));
                // One coin flip is shared by all candidates so their relative phase from HP
                // survives. If the flip is true, an HP starting with "1" keeps its order and the
                // others are reversed. If it is false, the reverse holds.
                if (!((!parts[0].equals("1")) ^ randomInOrder))
                {
                    vc.assignment = new Genotype(true, sg.getAlleleIndices());
                }
                else
                {
                    List list = sg.copyAlleleIndices();
                    Collections.reverse(list);
                    vc.assignment = new Genotype(true, list);
                }
            }
        }
    }

    private HaplotypeBlock createBlock(VariantCandidate vc, LinkedHashSet overlap, TreeMap boundaries, HashMap blockForVariant)
    {
        HaplotypeBlock block = new HaplotypeBlock(this);
        block.low = (int) boundaries.firstKey();
        // The high end comes from the range with the highest start. For the disjoint ranges built
        // by assignReadsToBlocks, that is also the highest end.
        block.high = (int) boundaries.lastEntry().getValue();
        block.members.addAll(overlap);
        block.members.add(vc);
        block.boundaries.putAll(boundaries);
        for (VariantCandidate variantCandidate : (LinkedHashSet<VariantCandidate>) block.members)
        {
            blockForVariant.put(variantCandidate, block);
            // Only phased members set the haplotype flags, each when its allele index on that
            // haplotype is not 0.
            if (variantCandidate.genotype.isPhased())
            {
                if (!block.hasHapOne && variantCandidate.genotype.alleleIndex(HaplotypeOrigin.HAP_ONE.ordinal()) != 0)
                    block.hasHapOne = true;
                if (!block.hasHapTwo && variantCandidate.genotype.alleleIndex(HaplotypeOrigin.HAP_TWO.ordinal()) != 0)
                    block.hasHapTwo = true;
            }
        }
        return block;
    }

    /**
     * Joins several blocks into a new one, or extends the single given block in place. Every
     * member is remapped so no variant points to an absorbed block. blocks must not be empty.
     */
    private HaplotypeBlock mergeBlocks(LinkedHashSet blocks, VariantCandidate vc, LinkedHashSet overlap, TreeMap boundaries, HashMap blockForVariant)
    {
        HaplotypeBlock merged;
        // merge all blocks into one single block
        if (blocks.size() > 1)
        {
            merged = new HaplotypeBlock(this);
            merged.low = Integer.MAX_VALUE;
            merged.high = Integer.MIN_VALUE;
            for (HaplotypeBlock block : (LinkedHashSet<HaplotypeBlock>) blocks)
            {
                if (block.low < merged.low) merged.low = block.low;
                if (block.high > merged.high) merged.high = block.high;
                merged.members.addAll(block.members);
                merged.boundaries.putAll(block.boundaries);
                if (block.hasHapOne) merged.hasHapOne = true;
                if (block.hasHapTwo) merged.hasHapTwo = true;
            }
            for (VariantCandidate variantCandidate : (LinkedHashSet<VariantCandidate>) merged.members)
            {
                blockForVariant.put(variantCandidate, merged);
            }
        }
        else
        {
            // A single block is mutated, not copied.
            merged = (HaplotypeBlock) blocks.iterator().next();
        }

        // handle overlap members
        for (VariantCandidate variantCandidate : (LinkedHashSet<VariantCandidate>) overlap)
        {
            merged.members.addAll(overlap);
            blockForVariant.put(variantCandidate, merged);
            if (variantCandidate.genotype.isPhased())
            {
                if (!merged.hasHapOne && variantCandidate.genotype.alleleIndex(HaplotypeOrigin.HAP_ONE.ordinal()) != 0)
                    merged.hasHapOne = true;
                if (!merged.hasHapTwo && variantCandidate.genotype.alleleIndex(HaplotypeOrigin.HAP_TWO.ordinal()) != 0)
                    merged.hasHapTwo = true;
            }
        }
        merged.members.add(vc);
        blockForVariant.put(vc, merged);

        // The block's span widens to cover the new ranges.
        int start = (int) boundaries.firstKey();
        int end = (int) boundaries.lastEntry().getValue();
        if (start < merged.low) merged.low = start;
        if (end > merged.high) merged.high = end;
        if (vc.genotype.isPhased())
        {
            if (!merged.hasHapOne && vc.genotype.alleleIndex(HaplotypeOrigin.HAP_ONE.ordinal()) != 0)
                merged.hasHapOne = true;
            if (!merged.hasHapTwo && vc.genotype.alleleIndex(HaplotypeOrigin.HAP_TWO.ordinal()) != 0)
                merged.hasHapTwo = true;
        }
        // update the coverage for haplotype block boundaries
        // if a new boundary does not overlap with existing boundaries, add it as is
        // otherwise merge with the overlapping boundaries
        for (Map.Entry entry : (Set<Map.Entry>) boundaries.entrySet())
        {
            // A range starting before the new start can still reach into it, so the scan begins at
            // the nearest lower key, or at 0 when there is none.
            Integer lowOverlap = (Integer)merged.boundaries.lowerKey((int)entry.getKey());
            int left = lowOverlap == null ? 0 : lowOverlap.intValue();
            NavigableMap<Integer, Integer> navigableMap = merged.boundaries.subMap(left, true, (int)entry.getValue(), true);
            LinkedHashSet<Integer> overlapKeys = new LinkedHashSet<Integer>();
            int newStart = (int)entry.getKey();
            int newEnd = (int)entry.getValue();
            for (Map.Entry e : navigableMap.entrySet())
            {
                if (CoordMath.overlaps((int)e.getKey(), (int)e.getValue(), (int)entry.getKey(), (int)entry.getValue()))
                {
                    overlapKeys.add((int)e.getKey());
                    if ((int)e.getKey() < newStart) newStart = (int)e.getKey();
                    if ((int)e.getValue() > newEnd) newEnd = (int)e.getValue();
                }
            }
            if (overlapKeys.isEmpty())
            {
                merged.boundaries.put((int)entry.getKey(), (int)entry.getValue());
            }
            else
            {
                for (Integer key : overlapKeys) {merged.boundaries.remove((int)key);}
                merged.boundaries.put(newStart, newEnd);
            }
        }
        blockForVariant.put(vc, merged);
        return merged;
    }

    /**
     * Groups the segment's variants into haplotype blocks. Returns a map from each linked variant
     * to its block. A variant that never links stays absent from the map.
     */
    private HashMap assignReadsToBlocks(Segment segment)
    {
        LinkedHashSet currentlyOverlapping = new LinkedHashSet();
        LinkedHashSet openVariants = new LinkedHashSet();
        HashBasedTable hapMap = HashBasedTable.create();
        HashMap result = new HashMap();
        for (VariantCandidate vc : (Collection<VariantCandidate>) segment.variants.values())
        {
            LinkedHashSet workingSet = new LinkedHashSet();
            LinkedHashSet musers = new LinkedHashSet();
            LinkedHashSet blocks = new LinkedHashSet();
            Iterator iterator = currentlyOverlapping.iterator();
            while (iterator.hasNext())
            {
                VariantCandidate p = (VariantCandidate) iterator.next();
                if (CoordMath.overlaps(p.lowBound, p.highBound, vc.lowBound, vc.highBound))
                {
                    workingSet.add(p);
                    blocks.add(result.get(p));
                }
                else
                {
                    // Variants are walked in ascending order, so one ending before vc starts can
                    // overlap nothing later. Its recorded orders are cleared with it.
                    if (p.highBound < vc.start)
                    {
                        // passed: drop the variant and its recorded orders
                        iterator.remove();
                        if (hapMap.containsRow(p))
                        {
                            Iterator rIter = hapMap.row(p).keySet().iterator();
                            while (rIter.hasNext())
                            {
                                rIter.next();
                                rIter.remove();
                            }
                        }
                    }
                }
            }
            iterator = openVariants.iterator();
            while (iterator.hasNext())
            {
                VariantCandidate p = (VariantCandidate) iterator.next();
                if (CoordMath.overlaps(p.lowBound, p.highBound, vc.lowBound, vc.highBound))
                {
                    musers.add(p);
                }
                else
                {
                    if (p.highBound < vc.start)
                    {
                        // passed: drop the variant and its recorded orders
                        iterator.remove();
                        if (hapMap.containsRow(p))
                        {
                            Iterator rIter = hapMap.row(p).keySet().iterator();
                            while (rIter.hasNext())
                            {
                                rIter.next();
                                rIter.remove();
                            }
                        }
                    }
                }
            }
            // With nothing overlapping, vc waits as an open variant. It may still be linked by a
            // later variant.
            if ((workingSet.isEmpty() && musers.isEmpty()))
            {
                // nothing overlaps yet: keep as open variant
                openVariants.add(vc);
            }
            else
            {
                // A phased variant forms or extends a block from its own range alone, with no
                // scoring.
                if (vc.genotype.isPhased())
                {
                    // generate block from variant and muser
                    TreeMap bounds = new TreeMap();
                    bounds.put(vc.lowBound, vc.highBound);
                    if (blocks.isEmpty())
                    {
                        LinkedHashSet set = new LinkedHashSet();
                        set.addAll(musers);
                        createBlock(vc, set, bounds, result);
                    }
                    else
                    {
                        mergeBlocks(blocks, vc, musers, bounds, result);
                    }
                }
                else
                {
                    int total = vc.genotype.isContainsReference() ? 1 : 2;
                    TreeSet range = new TreeSet();
                    TreeMap score = new TreeMap();
                    // variants covering each position of the overlap
                    ListMultimap<Integer, VariantCandidate> hap1 = MultimapBuilder.treeKeys().arrayListValues(1).build();
                    Iterator<VariantCandidate> iter = workingSet.iterator();
                    while (iter.hasNext())
                    {
                        VariantCandidate var = iter.next();
                        boolean conflicts = false;
                        // check for phase and record
                        if (var.genotype.hasField("HP"))
                        {
                            String[] parts = stripCommonPrefix(var.genotype.getField("HP"));
                            int order = !parts[0].equals("1") ? SortOrder.REVERSE_VCF_ORDER.ordinal() : SortOrder.VCF_ORDER.ordinal();
                            SampleReads sr = (SampleReads)segment.sampleReads.get(var);
                            if (!hapMap.contains(vc, sr))
                            {
                                hapMap.put(vc, sr, order);
                            }
                            else
                            {
                                if ((int)hapMap.get(vc, sr) != order)
                                {
                                    // Two different orders for the same cell mark a conflict. The
                                    // cell then holds the sum of both ordinals, and the overlap is
                                    // treated like a phased one.
                                    hapMap.put(vc, sr, SortOrder.REVERSE_VCF_ORDER.ordinal() + SortOrder.VCF_ORDER.ordinal());
                                    conflicts = true;
                                }
                            }
                        }
                        if (vc.genotype.hasField("HP"))
                        {
                            String[] parts = stripCommonPrefix(vc.genotype.getField("HP"));
                            int order = !parts[0].equals("1") ? SortOrder.REVERSE_VCF_ORDER.ordinal() : SortOrder.VCF_ORDER.ordinal();
                            SampleReads sr = (SampleReads)segment.sampleReads.get(var);
                            if (!hapMap.contains(var, sr))
                            {
                                hapMap.put(var, sr, order);
                            }
                            else
                            {
                                if ((int)hapMap.get(var, sr) != order)
                                {
                                    hapMap.put(var, sr, SortOrder.REVERSE_VCF_ORDER.ordinal() + SortOrder.VCF_ORDER.ordinal());
                                    conflicts = true;
                                }
                            }
                        }
                        if (var.genotype.isPhased() || conflicts)
                        {
                            // phased or conflicting: mark the whole overlap
                            for (int i = Math.max(var.lowBound, vc.lowBound); i <= Math.min(var.highBound, vc.highBound); i++)
                            {
                                range.add(i);
                                hap1.put(i, var);
                                // A phased or conflicting overlap always marks the position,
                                // whatever the sum.
                                score.put(i, 3);
                            }
                        }
                        else
                        {
                            int otherContribution = var.genotype.isContainsReference() ? 1 : 2;
                            // figure overlap range
                            for (int i = Math.max(var.lowBound, vc.lowBound); i <= Math.min(var.highBound, vc.highBound); i++)
                            {
                                hap1.put(i, var);
                                Integer value;
                                if ((value = (Integer) score.get(i)) == null)
                                {
                                    // Score is the sum of contributions at a position: 1 for a
                                    // genotype containing the reference, 2 otherwise. Two such
                                    // variants give 1 + 1 = 2 and do not link. A third, or any
                                    // variant without the reference, pushes the position past 2.
                                    value = total + otherContribution;
                                }
                                else
                                {
                                    value += otherContribution;
                                }
                                score.put(i, value);
                                if (value > 2) range.add(i);
                            }
                        }
                    }
                    LinkedHashSet justPhased = new LinkedHashSet();

                    // handle open variants
                    iter = musers.iterator();
                    while (iter.hasNext())
                    {
                        VariantCandidate var = iter.next();

                        boolean conflicts = false;
                        // check for phase and record
                        if (var.genotype.hasField("HP"))
                        {
                            String parts[] = stripCommonPrefix(var.genotype.getField("HP"));
                            int order = !parts[0].equals("1") ? SortOrder.REVERSE_VCF_ORDER.ordinal() : SortOrder.VCF_ORDER.ordinal();
                            SampleReads sr = (SampleReads)segment.sampleReads.get(var);
                            if (!hapMap.contains(vc, sr))
                            {
                                hapMap.put(vc, sr, order);
                            }
                            else
                            {
                                if ((int)hapMap.get(vc, sr) != order)
                                {
                                    hapMap.put(vc, sr, SortOrder.REVERSE_VCF_ORDER.ordinal() + SortOrder.VCF_ORDER.ordinal());
                                    conflicts = true;
                                }
                            }
                        }
                        if (vc.genotype.hasField("HP"))
                        {
                            String parts[] = stripCommonPrefix(vc.genotype.getField("HP"));
                            int order = !parts[0].equals("1") ? SortOrder.REVERSE_VCF_ORDER.ordinal() : SortOrder.VCF_ORDER.ordinal();
                            SampleReads sr = (SampleReads)segment.sampleReads.get(var);
                            if (!hapMap.contains(var, sr))
                            {
                                hapMap.put(var, sr, order);
                            }
                            else
                            {
                                if ((int)hapMap.get(var, sr) != order)
                                {
                                    hapMap.put(var, sr, SortOrder.REVERSE_VCF_ORDER.ordinal() + SortOrder.VCF_ORDER.ordinal());
                                    conflicts = true;
                                }
                            }
                        }

                        if (var.genotype.isPhased() || conflicts)
                        {
                            // phased or conflicting: mark the whole overlap
                            for (int i = Math.max(var.lowBound, vc.lowBound); i <= Math.min(var.highBound, vc.highBound); i++)
                            {
                                range.add(i);
                                hap1.put(i, var);
                                score.put(i, 3);
                            }
                            // promote var to primary
                            openVariants.remove(var);
                            currentlyOverlapping.add(var);
                            justPhased.add(var);
                        }
                        else
                        {
                            int otherContribution = var.genotype.isContainsReference() ? 1 : 2;
                            // figure overlap range
                            int max = 0;
                            for (int i = Math.max(var.lowBound, vc.lowBound); i <= Math.min(var.highBound, vc.highBound); i++)
                            {
                                hap1.put(i, var);
                                Integer value;
                                if ((value = (Integer) score.get(i)) == null)
                                {
                                    value = total + otherContribution;
                                }
                                else
                                {
                                    value += otherContribution;
                                }
                                if (value > max) max = value;
                                score.put(i, value);
                                if (value > 2)
                                    range.add(i);
                            }
                            // An open variant that pushed any position past 2 leaves openVariants,
                            // so later variants see it as part of a block.
                            if (max > 2)
                            {
                                // promote var to primary
                                openVariants.remove(var);
                                currentlyOverlapping.add(var);
                                justPhased.add(var);
                            }
                        }
                    }

                    if (range.isEmpty())
                    {
                        openVariants.add(vc);
                    }
                    else
                    {
                        LinkedHashSet accun = new LinkedHashSet();
                        int pointer1 = (Integer) range.first();
                        // Starting pointer2 one below the first position lets that position extend
                        // the range. Positions {5,6,7,10,11} become {5→7, 10→11}.
                        int pointer2 = pointer1 - 1;
                        TreeMap bounds = new TreeMap();
                        // collect covering variants and join consecutive positions into ranges
                        for(Integer n : (TreeSet<Integer>)range)
                        {
                            accun.addAll(hap1.get(n));
                            if (n == pointer2 + 1)
                            {
                                pointer2++;
                            }
                            else
                            {
                                // ends last range
                                bounds.put(pointer1, pointer2);
                                pointer1 = pointer2 = n;
                            }
                        }
                        // Closes the range still open after the loop.
                        bounds.put(pointer1, pointer2);

                        if (blocks.isEmpty())
                        {
                            // new block
                            createBlock(vc, accun, bounds, result);
                        }
                        else
                        {
                            // Variants from workingSet already belong to the blocks being merged,
                            // so only the newly promoted open variants are added here. A new block
                            // instead takes every variant covering a marked position.
                            mergeBlocks(blocks, vc, justPhased, bounds, result);
                        }
                        // vc joins the primary set so later variants can link to its block.
                        currentlyOverlapping.add(vc);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Keeps only the best-scoring candidates. A higher score replaces the list, an equal score
     * joins it, and a lower one is dropped. All entries share one score, so comparing against the
     * first is enough.
     */
    private static void addBestCandidate(LinkedList list, OrderCandidate candidate)
    {
        if (list.isEmpty())
        {
            list.add(candidate);
            return;
        }
        int compare = candidate.score.compare(((OrderCandidate) list.getFirst()).score);
        if (compare > 0)
        {
            list.clear();
            list.add(candidate);
        }
        else if (compare == 0)
        {
            list.add(candidate);
        }
    }

    private static void addBestCandidates(LinkedList list, LinkedList candidates)
    {
        if (list.isEmpty())
        {
            list.addAll(candidates);
            return;
        }
        // An empty candidates list leaves the list unchanged.
        if (candidates.isEmpty())
            return;
        // Assumes every entry of candidates has the same score as its first.
        int compare = ((OrderCandidate) candidates.getFirst()).score.compare(((OrderCandidate) list.getFirst()).score);
        if (compare > 0)
        {
            list.clear();
            list.addAll(candidates);
        }
        else if (compare == 0)
        {
            list.addAll(candidates);
        }
    }

}
