package edu.mit.compbio.pegasus.genome;

import cern.colt.map.OpenIntIntHashMap;

import com.google.common.base.Strings;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

import edu.mit.compbio.pegasus.datatypes.var.Genotype;
import edu.mit.compbio.pegasus.datatypes.var.IndexedVcfReader;
import edu.mit.compbio.pegasus.datatypes.var.SampleGenotype;
import edu.mit.compbio.pegasus.datatypes.var.VcfRecord;
import edu.mit.compbio.pegasus.io.LineReader;
import edu.mit.compbio.pegasus.util.GenomicUtils;
import edu.mit.compbio.pegasus.util.HaplotypeOrigin;
import edu.mit.compbio.pegasus.util.Pair;
import edu.mit.compbio.pegasus.util.PegasusException;
import edu.mit.compbio.pegasus.util.Triple;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HaplotypeAssignmentPicker {
    private static Logger LOG = LoggerFactory.getLogger(HaplotypeAssignmentPicker.class);
    private static String closeErrorMessage = "Error closing i/o resource";
    private static String lineSeparator = GenomicUtils.lineSeparator;
    private static String debugTraceKey = "debugTrace";
    private static String SAMPLE_NAME_KEY = "sampleName";
    private static String seedTimeKey = "seedTime";
    private static String noUseFilePriorityOption = "noUseFilePriority";
    private static String refPrefixKey = "refPrefix";
    private static boolean enabled2 = true;
    private boolean[] filesDone;
    private IndexedVcfReader[] readers;
    /**
     * Parallel to readers: the sample column read from each file.
     */
    private int[] fileIndexes;
    private LinkedHashMap contigMap = null;

    private Pair collectVariants(int fileIndex, String contig) {
        List good = new LinkedList();
        List bad = new LinkedList();
        IndexedVcfReader reader = this.readers[fileIndex];
        LineReader lineReader = reader.getLineReader();
        VariantCandidate firstCandidate = null;

        // Skip records until one carries a non-reference, non-missing genotype. Skipped records
        // get a no-call so that every record read has an assignment.
        while(firstCandidate == null && reader.isNextRecordFor(contig)) {
            VcfRecord variant = new VcfRecord(lineReader.nextLine());
            String format = variant.getFormat();
            SampleGenotype genotype = null;
            if(format.equals("GT") || format.startsWith("GT:")) {
                genotype = new SampleGenotype(variant.getFormat(), variant.getSample(this.fileIndexes[fileIndex]), variant.getAlleles());
            } else {
                LOG.warn("Ignoring Variant because FORMAT doesn't start with genotype {}", variant.getRawLine());
            }

            VariantCandidate currentCandidate = new VariantCandidate(this, fileIndex, variant, genotype);
            if(genotype != null && !genotype.isAllMissing() && !genotype.isAllReference()) {
                good.add(currentCandidate);
                firstCandidate = currentCandidate;
            } else {
                currentCandidate.assignment = new Genotype(false, new LinkedList());
                currentCandidate.assignment.markNoCall();
                bad.add(currentCandidate);
            }
        }

        if(firstCandidate != null) {
            // Collect every further record at the same start as the first good candidate, so one
            // call returns one locus.
            while(reader.isNextRecordAt(contig, firstCandidate.start)) {
                VcfRecord variant = new VcfRecord(lineReader.nextLine());
                SampleGenotype genotype = new SampleGenotype(variant.getFormat(), variant.getSample(this.fileIndexes[fileIndex]), variant.getAlleles());
                VariantCandidate currentCandidate = new VariantCandidate(this, fileIndex, variant, genotype);
                if(!genotype.isAllMissing() && !genotype.isAllReference()) {
                    boolean ignoreVariant = false;

                    Iterator gbIter = good.iterator();
                    while(gbIter.hasNext()) {
                        VariantCandidate g = (VariantCandidate)gbIter.next();
                        // A record is a duplicate when its alleles, its allele indices (order
                        // ignored) and its phasing all match a kept candidate.
                        if(CollectionUtils.isEqualCollection(currentCandidate.variant.getAlleles(), g.variant.getAlleles()) && CollectionUtils.isEqualCollection(currentCandidate.genotype.getAlleleIndices(), g.genotype.getAlleleIndices()) && currentCandidate.genotype.isPhased() == g.genotype.isPhased()) {
                            LOG.warn("WARNING: Ignoring duplicate variant:{}{}", lineSeparator, currentCandidate.variant.getRawLine());
                            ignoreVariant = true;
                            currentCandidate.assignment = new Genotype(false, new LinkedList());
                            currentCandidate.assignment.markNoCall();
                            bad.add(currentCandidate);
                            break;
                        }
                    }

                    if(!ignoreVariant) {
                        good.add(currentCandidate);
                    }
                } else {
                    currentCandidate.assignment = new Genotype(false, new LinkedList());
                    currentCandidate.assignment.markNoCall();
                    bad.add(currentCandidate);
                }
            }
        }

        // First holds the usable candidates and second holds the no-call ones. An empty first list
        // means the contig has no usable records left.
        return new Pair(good, bad);
    }

    private static String getHaplotypePrefix(SampleGenotype genotype) {
        String hpTag;
        // Example: HP "3-1,3-2" gives "3-". A missing HP tag gives null.
        return (hpTag = genotype.getField("HP")) != null?StringUtils.getCommonPrefix(StringUtils.split(hpTag, ',')):null;
    }

    private TreeMap collectHaplotypeMaxima(int fileIndex, String contig) {
        TreeMap indexMaximum = new TreeMap();

        boolean seekSuccessful;
        try {
            seekSuccessful = this.readers[fileIndex].seekToLocus(contig);
        } catch (IOException e) {
            throw new PegasusException("Error reading VCF, " + this.readers[fileIndex].getFilePath() + " to contig: " + contig, e);
        }

        if(seekSuccessful) {
            Pair itr = this.collectVariants(fileIndex, contig);
            List variantCandidates = (List)itr.getFirst();

            // Runs locus by locus until the contig is used up, keeping the largest end seen for
            // each HP prefix.
            while(!variantCandidates.isEmpty()) {
                Iterator candidateIt = variantCandidates.iterator();

                while(candidateIt.hasNext()) {
                    VariantCandidate c = (VariantCandidate)candidateIt.next();
                    String tag;
                    if((tag = getHaplotypePrefix(c.genotype)) != null) {
                        if(indexMaximum.containsKey(tag)) {
                            int currentEnd = ((Integer)indexMaximum.get(tag)).intValue();
                            if(c.end > currentEnd) {
                                indexMaximum.put(tag, c.end);
                            }
                        } else {
                            indexMaximum.put(tag, c.end);
                        }
                    }
                }

                itr = this.collectVariants(fileIndex, contig);
                variantCandidates = (List)itr.getFirst();
            }
        }

        return indexMaximum;
    }

    private static boolean hasHaplotypeTag(SampleGenotype genotype) {
        return genotype.hasField("HP");
    }

    private static boolean seekVcfRecord(IndexedVcfReader reader, String chrom, String key) {
        boolean seekSuccessful;
        try {
            seekSuccessful = reader.seekToLocus(chrom);
        } catch (IOException e) {
            throw new PegasusException("Error reading from VCF file: " + reader.getFilePath(), e);
        }

        if(seekSuccessful) {
            LineReader lineReader = reader.getLineReader();

            // The tab after the name keeps a contig such as chr1 from matching chr10 lines.
            while(lineReader.hasNext() && lineReader.peekLine().startsWith(chrom + '\t') && !lineReader.peekLine().equals(key)) {
                lineReader.nextLine();
            }

            return lineReader.peekLine().equals(key);
        } else {
            return false;
        }
    }

    private boolean loadPhasedContig(int fileIndex, SampleGenotype genotype, TreeMap[] phaseMax, String contig) {
        // filesDone makes the full-contig scan happen at most once per file.
        if(!this.filesDone[fileIndex] && genotype.hasField("HP")) {
            this.filesDone[fileIndex] = true;
            // Remember the current line so the reader can be returned to it after the whole contig
            // is scanned for HP maxima.
            String startLine = this.readers[fileIndex].getLineReader().peekLine();
            phaseMax[fileIndex] = this.collectHaplotypeMaxima(fileIndex, contig);
            boolean seekSuccess;
            // seekVcfRecord matches whole lines, so the reader stops at the first line equal to
            // startLine.
            if(!(seekSuccess = seekVcfRecord(this.readers[fileIndex], contig, startLine))) {
                throw new PegasusException("Error reading VCF after scanning phasing assignments");
            } else {
                return true;
            }
        } else {
            return false;
        }
    }


    /**
     * Extends intContig, the reference bases starting at startPos, to cover this variant's REF.
     * Returns true only when N padding was used.
     */
    private boolean appendReferenceBase(int startPos, VcfRecord vcf, StringBuffer intContig) {
        boolean referenceBaseUsed = false;
        int relativePos = vcf.getPosition() - startPos;
        String ref = vcf.getRefAllele();
        int refLen = ref.length();
        int assignLen = refLen;
        if(relativePos < intContig.length()) {
            if(relativePos + refLen > intContig.length()) {
                intContig.replace(relativePos, relativePos + refLen, ref);
                assignLen = intContig.length() - relativePos;
            }

            if(!ref.substring(0, assignLen).equals(intContig.substring(relativePos, relativePos + assignLen))) {
                throw new PegasusException("Reference sequence for variant doesn\'t match overlapped variants:" + lineSeparator + "Variant: " + vcf.getRawLine() + lineSeparator + "Reference sequence starting at pos " + startPos + ": " + intContig.toString());
            }
        } else if(relativePos == intContig.length()) {
            intContig.append(ref);
        } else {
            String subseq;
            if(this.contigMap != null && this.contigMap.containsKey(vcf.getChrom())) {
                int prefixEnd = startPos + intContig.length();
                int prefixStart = vcf.getPosition() - 1;
                // htsjdk takes 1-based inclusive bounds. This fetches the bases from just after
                // the current end up to just before the variant, filling the gap.
                subseq = new String(((IndexedFastaSequenceFile)((Pair)this.contigMap.get(vcf.getChrom())).getFirst()).getSubsequenceAt(vcf.getChrom(), prefixEnd, prefixStart).getBases());
                intContig.append(subseq);
            } else {
                // With no reference sequence for the contig, the gap is padded with N, and the
                // caller is told so through the return value.
                intContig.append(StringUtils.repeat('N', relativePos - intContig.length()));
                referenceBaseUsed = true;
            }

            intContig.append(ref);
        }

        return referenceBaseUsed;
    }

    private static Pair computeVariantSpan(VcfRecord vcf, SampleGenotype genotype) {
        int start = vcf.getPosition();
        int end = vcf.getPosition() + vcf.getRefAllele().length() - 1;
        // Records whose alleles are all one base long keep the raw REF span.
        if(vcf.getMaxAlleleLength() > 1) {
            String h0 = genotype.alleleString(HaplotypeOrigin.HAP_ONE.ordinal());
            String h1 = genotype.alleleString(HaplotypeOrigin.HAP_TWO.ordinal());
            // Trim the bases that REF and both haplotype alleles share, so the span covers only
            // the changed bases. Example: POS 100, REF ATG, alleles ACG and ATG give prefix A and
            // suffix G, so the span is 101..101.
            String prefix = Strings.commonPrefix(Strings.commonPrefix(vcf.getRefAllele(), h0), h1);
            String refStripped = vcf.getRefAllele().substring(prefix.length());
            String h0Stripped = h0.substring(prefix.length());
            String h1Stripped = h1.substring(prefix.length());
            String suffix = Strings.commonSuffix(Strings.commonSuffix(refStripped, h0Stripped), h1Stripped);
            int startOffset = prefix.length();
            int endReduce = suffix.length();
            start += startOffset;
            end -= endReduce;
        }

        return new Pair(Integer.valueOf(start), Integer.valueOf(end));
    }

    private static boolean hasAmbiguousPositions(SiteIndex index, LocusGroup group) {
        // byStart.size() counts entries while keySet() counts distinct starts, so a difference
        // means two candidates share a start.
        if(index.byStart.size() != index.byStart.keySet().size()) {
            return true;
        } else {
            Iterator candidateIt = index.byStart.values().iterator();

            while(candidateIt.hasNext()) {
                VariantCandidate c = (VariantCandidate)candidateIt.next();

                for(int i = 0; i < c.variant.getRefAllele().length(); ++i) {
                    int pos = c.start + i;
                    // Any REF position holding more than one entry in the group's allele index
                    // makes the site ambiguous.
                    if(group.alleleIndex.get(pos).size() > 1) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    private Pair partitionByUniqueness(LocusGroup group) {
        ListMultimap uniqueIndex = MultimapBuilder.treeKeys().arrayListValues(1).build();
        ListMultimap duplicateIndex = MultimapBuilder.treeKeys().arrayListValues(1).build();
        Iterator posIt = group.sitesByStart.keySet().iterator();

        while(true) {
            while(posIt.hasNext()) {
                Integer pos = (Integer)posIt.next();
                List overlappingSites = group.sitesByStart.get(pos);
                // A single site with ambiguous positions goes to uniqueIndex together with the
                // positions that have several sites. The rest go to duplicateIndex.
                if(overlappingSites.size() == 1) {
                    SiteIndex index = (SiteIndex)overlappingSites.get(0);
                    boolean isDuplicate = hasAmbiguousPositions(index, group);

                    if(isDuplicate) {
                        uniqueIndex.put(pos, overlappingSites.get(0));
                    } else {
                        duplicateIndex.put(pos, overlappingSites.get(0));
                    }
                } else {
                    Iterator siteIt = overlappingSites.iterator();

                    while(siteIt.hasNext()) {
                        SiteIndex index = (SiteIndex)siteIt.next();
                        uniqueIndex.put(pos, index);
                    }
                }
            }

            // The loop runs only once; the return ends it after every position is sorted.
            return new Pair(duplicateIndex, uniqueIndex);
        }
    }

    /**
     * Example: "3-1,3-2" gives ["1", "2"].
     */
    private static String[] stripCommonPrefix(String phasing) {
        String prefix = StringUtils.getCommonPrefix(StringUtils.split(phasing, ','));
        int prefixLen = prefix.length();
        String[] rv = new String[StringUtils.split(phasing, ',').length];

        int charIndex;
        for(charIndex = 0; charIndex < rv.length; ++charIndex) {
            rv[charIndex] = StringUtils.split(phasing, ',')[charIndex].substring(prefixLen);
        }

        return rv;
    }

    /**
     * Claims the positions of {@code allele} in {@code alleleIdx}; returns false without marking anything
     * if one of the checked positions is already claimed.
     */
    private static boolean claimAlleleSpan(OpenIntIntHashMap alleleIdx, int startOffset, String ref, String allele, boolean isHomozygous, boolean isPartitioned, int noCommonPrefixPadding, int noCommonSuffixPadding) {
        boolean succeeded = true;
        int commonPrefix = Math.min(ref.length(), allele.length()) - noCommonSuffixPadding;
        int commonSuffix = Math.min(ref.length(), allele.length()) - noCommonPrefixPadding;
        commonPrefix = Math.min(commonPrefix, Strings.commonPrefix(ref, allele).length());
        // The suffix is measured after the prefix is removed, so the two never count the same
        // base. Example: ATG against ACG gives prefix 1 and suffix 1.
        commonSuffix = Math.min(commonSuffix, Strings.commonSuffix(ref.substring(commonPrefix), allele.substring(commonPrefix)).length());
        int k;
        if(isHomozygous) {
            for(k = 0; k < commonPrefix; ++k) {
                // OpenIntIntHashMap.get returns 0 for a key that was never put, so unclaimed
                // positions read as 0.
                if(alleleIdx.get(startOffset + k) > 0) {
                    succeeded = false;
                    break;
                }
            }

            for(k = ref.length() - commonSuffix; k < ref.length(); ++k) {
                if(alleleIdx.get(startOffset + k) > 0) {
                    succeeded = false;
                    break;
                }
            }
        }

        for(k = commonPrefix; k < ref.length() - commonSuffix; ++k) {
            if(alleleIdx.get(startOffset + k) > 0) {
                succeeded = false;
                break;
            }
        }

        if(succeeded) {
            if(isHomozygous || isPartitioned) {
                for(k = 0; k < commonPrefix; ++k) {
                    alleleIdx.put(startOffset + k, 1);
                }

                for(k = ref.length() - commonSuffix; k < ref.length(); ++k) {
                    alleleIdx.put(startOffset + k, 1);
                }
            }

            for(k = commonPrefix; k < ref.length() - commonSuffix; ++k) {
                alleleIdx.put(startOffset + k, 1);
            }
        }

        return succeeded;
    }

    /**
     * Same rules as the map version. Every offset startOffset + k must fall inside the array.
     */
    private static boolean claimAlleleSpan(boolean[] alleleIdx, int startOffset, String ref, String allele, boolean isHomozygous, boolean isPartitioned, int noCommonPrefixPadding, int noCommonSuffixPadding) {
        boolean succeeded = true;
        int commonPrefix = Math.min(ref.length(), allele.length()) - noCommonSuffixPadding;
        int commonSuffix = Math.min(ref.length(), allele.length()) - noCommonPrefixPadding;
        commonPrefix = Math.min(commonPrefix, Strings.commonPrefix(ref, allele).length());
        commonSuffix = Math.min(commonSuffix, Strings.commonSuffix(ref.substring(commonPrefix), allele.substring(commonPrefix)).length());
        int k;
        if(isHomozygous) {
            for(k = 0; k < commonPrefix; ++k) {
                if(alleleIdx[startOffset + k]) {
                    succeeded = false;
                    break;
                }
            }

            for(k = ref.length() - commonSuffix; k < ref.length(); ++k) {
                if(alleleIdx[startOffset + k]) {
                    succeeded = false;
                    break;
                }
            }
        }

        for(k = commonPrefix; k < ref.length() - commonSuffix; ++k) {
            if(alleleIdx[startOffset + k]) {
                succeeded = false;
                break;
            }
        }

        if(succeeded) {
            if(isHomozygous || isPartitioned) {
                for(k = 0; k < commonPrefix; ++k) {
                    alleleIdx[startOffset + k] = true;
                }

                for(k = ref.length() - commonSuffix; k < ref.length(); ++k) {
                    alleleIdx[startOffset + k] = true;
                }
            }

            for(k = commonPrefix; k < ref.length() - commonSuffix; ++k) {
                alleleIdx[startOffset + k] = true;
            }
        }

        return succeeded;
    }

    private boolean placeCandidate(VariantCandidate candidate, boolean reverse, int startPos, Pair alleleIdx, boolean isHomozygous, boolean isPartitioned) {
        LinkedList candidates = new LinkedList();
        candidates.add(candidate);
        // The isHomozygous and isPartitioned arguments are not forwarded here; false is passed for
        // both.
        return this.placeCandidates(candidates, reverse, new Triple(Integer.valueOf(startPos), alleleIdx.getFirst(), alleleIdx.getSecond()), false, false);
    }

    private boolean placeCandidate2(VariantCandidate candidate, boolean reverse, int startPos, Pair alleleIdx, boolean isHomozygous, boolean isPartitioned) {
        LinkedList candidates = new LinkedList();
        candidates.add(candidate);
        return this.placeCandidates2(candidates, reverse, new Triple(Integer.valueOf(startPos), alleleIdx.getFirst(), alleleIdx.getSecond()), isHomozygous, isPartitioned);
    }

    private boolean placeCandidates(Collection candidates, boolean reverse, Triple alleleIdx, boolean isHomozygous, boolean isPartitioned) {
        boolean succeeded = true;
        Iterator candidatesIt = candidates.iterator();

        while(candidatesIt.hasNext()) {
            VariantCandidate candidate = (VariantCandidate)candidatesIt.next();
            String ref = candidate.variant.getRefAllele();
            // These paddings cap how much shared prefix and suffix claimAlleleSpan may trim.
            int noCommonPrefixPadding = candidate.lowBound - candidate.start;
            int noCommonSuffixPadding = candidate.end - candidate.highBound;
            String[] phasing = null;
            boolean rcNeeded = false;
            if(candidate.genotype.hasField("HP")) {
                phasing = stripCommonPrefix(candidate.genotype.getField("HP"));
                // Only the first HP entry, after the shared prefix is stripped, decides whether
                // the haplotype order is swapped.
                rcNeeded = rcNeeded ^ !phasing[0].equals("1");
            }

            for(int i = 0; i <= 1; ++i) {
                // With neither reverse nor rcNeeded set, i == 0 reads haplotype index 1. Either
                // flag alone makes i map straight to the haplotype index, and both together cancel
                // out.
                int hapIndex = reverse ^ rcNeeded?i:1 - i;
                // Only non-reference alleles (index > 0) claim positions. Reference or missing
                // haplotypes leave both indexes untouched.
                if(candidate.genotype.alleleIndex(hapIndex) > 0) {
                    String allele = candidate.genotype.alleleString(hapIndex);
                    // Output for i == 0 goes to the Triple's second element, and output for i == 1
                    // goes to its third.
                    OpenIntIntHashMap idxToFill = i == 0?(OpenIntIntHashMap)alleleIdx.getSecond():(OpenIntIntHashMap)alleleIdx.getThird();
                    // After one claim fails, no later allele or candidate claims anything.
                    // Positions claimed before the failure stay marked.
                    if(succeeded) {
                        succeeded = claimAlleleSpan(idxToFill, candidate.start - ((Integer)alleleIdx.getFirst()).intValue(), ref, allele, isHomozygous, isPartitioned, noCommonPrefixPadding, noCommonSuffixPadding);
                    }

                    if(!succeeded) {
                        break;
                    }
                }
            }
        }

        return succeeded;
    }

    private boolean placeCandidates2(Collection candidates, boolean reverse, Triple alleleIdx, boolean isHomozygous, boolean isPartitioned) {
        boolean succeeded = true;
        Iterator candidatesIt = candidates.iterator();

        while(candidatesIt.hasNext()) {
            VariantCandidate candidate = (VariantCandidate)candidatesIt.next();
            String ref = candidate.variant.getRefAllele();
            int noCommonPrefixPadding = candidate.lowBound - candidate.start;
            int noCommonSuffixPadding = candidate.end - candidate.highBound;
            String[] phasing = null;
            boolean rcNeeded = false;
            if(candidate.genotype.hasField("HP")) {
                phasing = stripCommonPrefix(candidate.genotype.getField("HP"));
                rcNeeded = rcNeeded ^ !phasing[0].equals("1");
            }

            for(int i = 0; i <= 1; ++i) {
                int hapIndex = reverse ^ rcNeeded?i:1 - i;
                if(candidate.genotype.alleleIndex(hapIndex) > 0) {
                    String allele = candidate.genotype.alleleString(hapIndex);
                    boolean[] idxToFill = i == 0?(boolean[])alleleIdx.getSecond():(boolean[])alleleIdx.getThird();
                    if(succeeded) {
                        succeeded = claimAlleleSpan(idxToFill, candidate.start - ((Integer)alleleIdx.getFirst()).intValue(), ref, allele, isHomozygous, isPartitioned, noCommonPrefixPadding, noCommonSuffixPadding);
                    }

                    if(!succeeded) {
                        break;
                    }
                }
            }
        }

        return succeeded;
    }

}
