/*
 * Splits the reads of two coordinate-sorted haplotype BAM files into "variant overlap" and "no
 * variant overlap" BAM files, using one sample's variants from an indexed VCF. main parses the
 * options and builds the splitter. run opens the VCF reader, both BAM readers and four BAM
 * writers, pairs the contigs of the two BAMs by their names without the shared suffix, processes
 * each pair, and closes everything in a finally block. Within a contig, the VCF and both read
 * streams advance in step: reads that end before the next variant go straight to the no-overlap
 * file, while reads that reach a variant are tested against the per-haplotype intervals of the
 * queued variants. The peeking iterators and the VCF line reader keep their position between
 * contigs, so each contig's pass starts where the previous one stopped.
 */
package edu.mit.compbio.pegasus.sam;

import com.google.common.base.Strings;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import edu.mit.compbio.pegasus.datatypes.var.IndexedVcfReader;
import edu.mit.compbio.pegasus.datatypes.var.SampleGenotype;
import edu.mit.compbio.pegasus.datatypes.var.VariantRecovery;
import edu.mit.compbio.pegasus.datatypes.var.VcfRecord;
import edu.mit.compbio.pegasus.io.LineReader;
import edu.mit.compbio.pegasus.util.GenomicUtils;
import edu.mit.compbio.pegasus.util.HaplotypeOrigin;
import edu.mit.compbio.pegasus.util.Pair;
import edu.mit.compbio.pegasus.util.PegasusException;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.BlockCompressedStreamConstants;
import htsjdk.samtools.util.CoordMath;
import htsjdk.samtools.util.Interval;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Split reads from two haplotypes into overlap and no-overlap files.
 * Variants are read in from a VCF file, and if no variants present in the
 * sample of interest, then the reads are sent to the no-overlap file. */
public class SplitReadsByVariantOverlap {
    private static Logger LOG = LoggerFactory.getLogger(SplitReadsByVariantOverlap.class);
    private static String CLOSE_ERROR_MESSAGE = "Error closing i/o resource";
    private static String LINE_SEPARATOR = GenomicUtils.lineSeparator;


    private static String USAGE = "java -jar SplitReadsByVariantOverlap.jar [OPTION]...";
    private static final String VCF_FILE_OPT = "vcfFile";
    private static final String SAMPLE_NAME_OPT = "sampleName";
    private static final String HAP_ONE_BAM_OPT = "inputHapOneBAM";
    private static final String HAP_TWO_BAM_OPT = "inputHapTwoBAM";
    private static final String MATERNAL_BAM_OPT = "inputMaternalBAM";
    private static final String PATERNAL_BAM_OPT = "inputPaternalBAM";
    private static final String HAP_ONE_POS_KEY_OPT = "hapOnePosKey";
    private static final String HAP_TWO_POS_KEY_OPT = "hapTwoPosKey";
    private static final String MATERNAL_POS_KEY_OPT = "maternalPosKey";
    private static final String PATERNAL_POS_KEY_OPT = "paternalPosKey";
    private static String OUTPUT_DIR_OPT = "outputDir";
    private static String IGNORE_HOMOZYGOUS_OPT = "ignoreHomozygous";
    private static String VERBOSE_READ_LOGGING_OPT = "verboseReadLogging";

    /**
     * Every output BAM is written at the BGZF default compression level.
     */
    private static final int COMPRESSION_LEVEL = BlockCompressedStreamConstants.DEFAULT_COMPRESSION_LEVEL;

    /**
     * Joins read names into a single comma-separated log line when verbose read logging is on.
     */
    private static final char SEPARATOR = ',';

    /**
     * Inserted between an input BAM's base name and ".bam" to form the output names; for example,
     * "s1.bam" gives "s1.var_overlap.bam" and "s1.no_var_overlap.bam".
     */
    private static String VAR_OVERLAP_SUFFIX = ".var_overlap";
    private static String NO_VAR_OVERLAP_SUFFIX = ".no_var_overlap";

    private static boolean unusedFlagA = false;
    private static boolean unusedFlagB = false;

    /*
     * Fields initialized through constructor
     */
    private String vcfPath;
    /**
     * Used twice: to find the sample's genotype column in the VCF, and to build default position
     * keys when none are given.
     */
    private String sampleName;
    /**
     * Set when the maternal BAM option was used; it only selects the MATERNAL/PATERNAL labels
     * instead of HAP_ONE/HAP_TWO for the default position keys.
     */
    private boolean useMaternal;
    /*
     * These are haplotype one and two assigned in order to
     * the parameters hapOneBamPath and hapTwoBamPath.
     */
    private String hapOneBamPath;
    private String hapTwoBamPath;

    /**
     * The four output paths are fixed in the constructor and opened as writers in openResources.
     */
    private String hapOneVarOverlapPath;
    private String hapTwoVarOverlapPath;
    private String hapOneNoVarOverlapPath;
    private String hapTwoNoVarOverlapPath;

    private IndexedVcfReader vcfReader = null;
    /**
     * Stays -1 until openResources finds the sample in the VCF header; every genotype lookup in
     * processContig and collectVariants reads this column.
     */
    private int sampleIndex = -1;

    private SamReader hapOneReader = null;
    private SamReader hapTwoReader = null;

    /**
     * Both iterators are shared by every contig pass; peek lets a loop stop at the first read that
     * belongs elsewhere without consuming it.
     */
    private PeekingIterator hapOneIterator = null;
    private PeekingIterator hapTwoIterator = null;

    /**
     * Each input read is written to exactly one of its haplotype's two writers: the var writer
     * when an aligned block touches a variant interval, otherwise the no-var writer.
     */
    private SAMFileWriter hapOneVarWriter = null;
    private SAMFileWriter hapTwoVarWriter = null;
    private SAMFileWriter hapOneNoVarWriter = null;
    private SAMFileWriter hapTwoNoVarWriter = null;

    /**
     * These are the INFO keys handed to GenomicUtils.variantInterval, so each haplotype's variant
     * coordinates can differ from the VCF position.
     */
    private String hapOneKey = null;
    private String hapTwoKey = null;

    private boolean ignoreHomozygous = false;
    private boolean verboseLogging = false; 

    /**
     * Maps each contig name without its common suffix to a Pair of the full hap-one and hap-two
     * names; the insertion order follows hap one's sequence dictionary and sets the processing
     * order.
     */
    private LinkedHashMap /*String, Pair <String, String> */ contigPairs;

    /**
     * Stores the paths and flags, then derives output paths and position keys; nothing is opened
     * until run calls openResources.
     */
    private SplitReadsByVariantOverlap(String vcfPath, String sampleName,
                                       boolean useMaternal,
                                       String hapOneKey, String hapTwoKey,
                                       String hapOneBamPath, String hapTwoBamPath,
                                       String outputDir, boolean ignoreHomozygous,
                                       boolean verboseLogging) {
        this.vcfPath = vcfPath;
        this.sampleName = sampleName;
        this.useMaternal = useMaternal;
        this.hapOneBamPath = hapOneBamPath;
        this.hapTwoBamPath = hapTwoBamPath;

        String parent1;
        String parent2;
        // With no output directory, each haplotype's outputs go next to its own input; a bare name
        // such as "x.bam" has no parent, so it gets an empty prefix and its outputs land in the
        // working directory.
        if (outputDir != null) {
            parent1 = outputDir + File.separator;
            parent2 = outputDir + File.separator;
        } else {
            parent1 = new File(hapOneBamPath).getParent() != null ?
                           new File(hapOneBamPath).getParent() + File.separator : "";
            parent2 = new File(hapTwoBamPath).getParent() != null ?
                           new File(hapTwoBamPath).getParent() + File.separator : "";
        }

        // Guava strips only the last extension; for example, "/data/s1.hap1.bam" with no outputDir
        // becomes "/data/s1.hap1.var_overlap.bam".
        this.hapOneVarOverlapPath = parent1 + Files.getNameWithoutExtension(hapOneBamPath) +
                                    VAR_OVERLAP_SUFFIX + ".bam";
        this.hapTwoVarOverlapPath = parent2 + Files.getNameWithoutExtension(hapTwoBamPath) +
                                    VAR_OVERLAP_SUFFIX + ".bam";
        this.hapOneNoVarOverlapPath = parent1 + Files.getNameWithoutExtension(hapOneBamPath) +
                                    NO_VAR_OVERLAP_SUFFIX + ".bam";
        this.hapTwoNoVarOverlapPath = parent2 + Files.getNameWithoutExtension(hapTwoBamPath) +
                                    NO_VAR_OVERLAP_SUFFIX + ".bam";

        // An explicit key from the command line wins; otherwise the key is built from the sample
        // name plus the haplotype label chosen by useMaternal.
        if (hapOneKey != null) {
            this.hapOneKey = hapOneKey;
        } else if (this.useMaternal) {
            this.hapOneKey = GenomicUtils.makePositionKey(sampleName, HaplotypeOrigin.MATERNAL.label);
        } else {
            this.hapOneKey = GenomicUtils.makePositionKey(sampleName, HaplotypeOrigin.HAP_ONE.label);
        }
        if (hapTwoKey != null) {
            this.hapTwoKey = hapTwoKey;
        } else if (this.useMaternal) {
            this.hapTwoKey = GenomicUtils.makePositionKey(sampleName, HaplotypeOrigin.PATERNAL.label);        
        } else {
            this.hapTwoKey = GenomicUtils.makePositionKey(sampleName, HaplotypeOrigin.HAP_TWO.label);
        }

        this.ignoreHomozygous = ignoreHomozygous;
        this.verboseLogging = verboseLogging;
    }


    private void openResources() throws PegasusException {
        /*
         * Open the VCF file.
         */
        try {
            // The VCF is opened first so that a missing file or missing sample fails before any
            // BAM reader or output file is created.
            vcfReader = new IndexedVcfReader(vcfPath);
            sampleIndex = vcfReader.sampleIndex(sampleName);
            if (sampleIndex == -1) {
                throw new PegasusException("Couldn't find sample, " + sampleName + ", in VCF header:\n" + 
                                           vcfReader.getColumnHeader());
            }
        } catch (FileNotFoundException e) {
            throw new PegasusException("VCF File not found", e);
        }
        int sampleColumn = vcfReader.sampleIndex(sampleName);
        if (sampleColumn == -1) {
            throw new PegasusException("Couldn't find sample name " + sampleName + " in VCF file with header " +
                                        vcfReader.getColumnHeader());
        }

        /*
         * Open the BAM files.
         */
        SamReaderFactory readerFactory =
            SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);
        // SILENT validation stringency keeps malformed records from raising validation errors
        // while the inputs are read.
        hapOneReader = readerFactory.open(new File(hapOneBamPath));
        hapTwoReader = readerFactory.open(new File(hapTwoBamPath));

        // Wrapped in peeking iterators so drainReadsBefore and processContig can inspect the next
        // read before deciding whether to take it.
        hapOneIterator = Iterators.peekingIterator(hapOneReader.iterator());
        hapTwoIterator = Iterators.peekingIterator(hapTwoReader.iterator());

        SAMFileHeader hapOneHeader = hapOneReader.getFileHeader();
        SAMFileHeader hapTwoHeader = hapTwoReader.getFileHeader();

        // This must run before the writers are built: it can rewrite a "sorted" header to
        // coordinate order, and the writers below take these same header objects.
        checkSortOrder(hapOneHeader);
        checkSortOrder(hapTwoHeader);

        SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();
        // The second argument declares the records presorted, so the writers keep them in arrival
        // order; this relies on the reads being written in coordinate order.
        hapOneVarWriter = writerFactory.makeBAMWriter(hapOneHeader,
                                                        true,
                                                        new File(hapOneVarOverlapPath),
                                                        COMPRESSION_LEVEL);
        hapTwoVarWriter = writerFactory.makeBAMWriter(hapTwoHeader,
                                                        true,
                                                        new File(hapTwoVarOverlapPath),
                                                        COMPRESSION_LEVEL);
        hapOneNoVarWriter = writerFactory.makeBAMWriter(hapOneHeader,
                                                        true,
                                                        new File(hapOneNoVarOverlapPath),
                                                        COMPRESSION_LEVEL);
        hapTwoNoVarWriter = writerFactory.makeBAMWriter(hapTwoHeader,
                                                        true,
                                                        new File(hapTwoNoVarOverlapPath),
                                                        COMPRESSION_LEVEL);
    }

    private void closeResources() {
        // Every resource is null-checked because openResources may fail partway and leave later
        // fields unset.
        if (vcfReader != null) {
            try {
                vcfReader.close();
            } catch (IOException e) {
                // Close failures on readers are logged rather than thrown, so the remaining
                // resources still get closed.
                LOG.error(CLOSE_ERROR_MESSAGE, e);
            }
        }
        if (hapOneReader != null) {
            try {
                hapOneReader.close();
            } catch (IOException e) {
                LOG.error(CLOSE_ERROR_MESSAGE, e);
            }
        }
        if (hapTwoReader != null) {
            try {
                hapTwoReader.close();
            } catch (IOException e) {
                LOG.error(CLOSE_ERROR_MESSAGE, e);
            }
        }

        // Closing a BAM writer finishes its output file, so these closes are what make the outputs
        // complete.
        if (hapOneVarWriter != null) {
            hapOneVarWriter.close();
        }
        if (hapOneNoVarWriter != null) {
            hapOneNoVarWriter.close();
        }
        if (hapTwoVarWriter != null) {
            hapTwoVarWriter.close();
        }
        if (hapTwoNoVarWriter != null) {
            hapTwoNoVarWriter.close();
        }
    }
 
    private static void checkSortOrder(SAMFileHeader header) throws PegasusException {
        // Accepts a missing-or-not check in three steps: no SO tag throws; "sorted" in any case is
        // treated as coordinate and written back to the header; any other value except
        // "coordinate" (case-insensitive) throws. For example, "Coordinate" passes unchanged and
        // "queryname" throws.
        String sortOrder = header.getAttribute(SAMFileHeader.SORT_ORDER_TAG);
        if (sortOrder == null) {
            throw new PegasusException("Input SAM/BAM file must be sorted by coordinate, but sort order is not present in file header");
        } else if (sortOrder.equalsIgnoreCase("sorted")) {
            header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        } else if (!sortOrder.equalsIgnoreCase(SAMFileHeader.SortOrder.coordinate.toString())) {
            throw new PegasusException("Input SAM/BAM file must be sorted by coordinate, but the header specified a sort order of " + sortOrder);
        }
    }

    /**
     * Maps each contig name, with the suffix common to all names removed, to its full name.
     */
    private static LinkedHashMap buildContigMap(List contigs) {
        // Sized to the contig count; keys are the names with the common suffix removed, and values
        // are the full names.
        LinkedHashMap contigMap = new LinkedHashMap(contigs.size());
        // A single contig maps to itself, because its common suffix would be the whole name and
        // leave an empty key; an empty dictionary reaches get(0) and throws
        // IndexOutOfBoundsException.
        if (contigs.size() > 1) {
            String commonName = ((SAMSequenceRecord) contigs.iterator().next()).getSequenceName();
            for (Iterator it = contigs.iterator(); it.hasNext();) {
                SAMSequenceRecord curr = (SAMSequenceRecord) it.next();
                String name = curr.getSequenceName();
                // The running suffix shrinks to what every name shares; for example, "chr1_mat"
                // and "chr2_mat" give "_mat", and the keys become "chr1" and "chr2", while "chr1"
                // and "chr11" share "1" and give "chr" and "chr1".
                commonName = Strings.commonSuffix(commonName, name);
            }

            for (Iterator it = contigs.iterator(); it.hasNext();) {
                SAMSequenceRecord curr = (SAMSequenceRecord) it.next();
                String name = curr.getSequenceName();
                // All names end with commonName, so cutting its length off the end leaves the
                // distinct prefix.
                String canonicalName = name.substring(0, name.length() - commonName.length());
                contigMap.put(canonicalName, name);
            }
        } else {
            String name = ((SAMSequenceRecord) contigs.get(0)).getSequenceName();
            contigMap.put(name, name);
        }
        return contigMap;
    }

    /**
     * Pairs up the contigs of both haplotypes by their names without the common suffix.
     */
    private void loadContigs() {

        // Both dictionaries come from the headers opened in openResources, which must therefore
        // run first.
        SAMSequenceDictionary hapOneDict = hapOneReader.getFileHeader().getSequenceDictionary();
        SAMSequenceDictionary hapTwoDict = hapTwoReader.getFileHeader().getSequenceDictionary();

        LinkedHashMap hapOneContigs = buildContigMap(hapOneDict.getSequences());
        LinkedHashMap hapTwoContigs = buildContigMap(hapTwoDict.getSequences());

        // The key sets are compared without regard to order; pairing happens only when both BAMs
        // yield exactly the same stripped names.
        if (CollectionUtils.isEqualCollection(hapOneContigs.keySet(), hapTwoContigs.keySet())) {
            contigPairs = new LinkedHashMap(hapOneContigs.size());
            // Iterating hap one's keys makes hap one's dictionary order the order in which run
            // processes contigs.
            for (Iterator it = hapOneContigs.keySet().iterator(); it.hasNext();) {
                String name = (String) it.next();
                contigPairs.put(name, new Pair(hapOneContigs.get(name),
                                               hapTwoContigs.get(name)));
                LOG.debug("Found contig set: {}, {} , {}",
                          name, hapOneContigs.get(name), hapTwoContigs.get(name));
            }
        } else {
            throw new IllegalArgumentException("contigs from the haplotypes lack common prefixes or differ in number");
        }
    }

    /**
     * Takes reads off the iterator and writes them until a mapped read is on another contig
     * or ends at or after beforePos. Unmapped reads are always taken.
     * @param iterator PeekingIterator<SAMRecord>
     * @param contig contig the mapped reads must be on
     * @param beforePos - position to clear out to (read must end before this position to be removed)
     * @param writer SAMFileWriter the removed reads are written to
     * @return names of the removed reads
     */
    private static List drainReadsBefore(PeekingIterator iterator, String contig, int beforePos, SAMFileWriter writer) {
        // We're going to add reads to a list for logging and debugging purpose
        List drainedReads = new ArrayList();

        // A read is consumed only after it has been written; the break leaves the stopping read in
        // the iterator for the next caller. For example, with contig chr1 and beforePos 1000, a
        // chr1 read whose unclipped end is 999 is written, and one ending at 1000 stops the loop.
        while (iterator.hasNext()) {
            SAMRecord read = (SAMRecord) iterator.peek();
            // Unmapped reads never stop the drain, so any that sit between mapped reads are
            // flushed to the same writer; with beforePos Integer.MAX_VALUE, every mapped read left
            // on the contig is drained.
            if (!read.getReadUnmappedFlag()
                && (!read.getReferenceName().equals(contig)
                || read.getUnclippedEnd() >= beforePos)) {
                break;
            }
            writer.addAlignment(read);
            // Only names are kept, for the verbose comparison of what each haplotype drained.
            drainedReads.add(read.getReadName());
            iterator.next();
        }

        return drainedReads;
    }

    /**
     * Collect variants. Like ContigMatcher.collectReadsBefore, but stops once a variant starts
     * after the given position on both haplotypes or lies on another contig.
     * @param lineReader
     * @param contig
     * @param hapOneMaxStart last start position of interest on haplotype one
     * @param hapTwoMaxStart last start position of interest on haplotype two
     */
    private List collectVariants(LineReader lineReader, String contig,
                                             int hapOneMaxStart, int hapTwoMaxStart) {
        // A linked list is used because processContig appends these to its queue in VCF order.
        List variants = new LinkedList();

        // The line is only peeked; it is consumed once the record is accepted or skipped, so the
        // first record outside the window stays in the reader for the next call.
        while (lineReader.hasNext()) {
            String line = lineReader.peekLine();
            // Parsing the record with its genotype happens on every peek, so a record left in the
            // reader is parsed again on the next call.
            VcfRecord record = new VcfRecord(line);
            SampleGenotype genotype = new SampleGenotype(record.getFormat(),
                                                         record.getSample(sampleIndex),
                                                         record.getAlleles());

            // Skip the line if we are ignoring homozygous variants and the variant is homozygous
            if (ignoreHomozygous && !genotype.hasMultipleAllelesFlag()) {
                // A skipped homozygous record is consumed so that the loop advances past it.
                lineReader.nextLine();
                continue;
            }

            // Each haplotype gets its own interval, computed from its position key, since the same
            // variant can sit at different coordinates on the two haplotypes.
            Interval intervalHapOne = GenomicUtils.variantInterval(record,
                                                               genotype,
                                                               HaplotypeOrigin.HAP_ONE,
                                                               hapOneKey,
                                                               contig);
            Interval intervalHapTwo = GenomicUtils.variantInterval(record,
                                                               genotype,
                                                               HaplotypeOrigin.HAP_TWO,
                                                               hapTwoKey,
                                                               contig);


            // Stop collecting variants once you see that both start positions are outside the window
            if (record.getChrom().equals(contig) && 
                (intervalHapOne.getStart() <= hapOneMaxStart || intervalHapTwo.getStart() <= hapTwoMaxStart)) {
                /* Note in the logic above we are only checking the start of the variant with the start of the read.
                   If the variant end is less than the read start we can even short circuit but for now, for the
                   sake of simplicity we will set that aside. 
                */    
                variants.add(new VariantRecovery(record,
                                                 genotype,
                                                 intervalHapOne,
                                                 intervalHapTwo));
                // The record is consumed only after it joins the list.
                lineReader.nextLine(); 
            } else {
                // Stops at the first record on another contig, or one that starts past the window
                // on both haplotypes. For example, with max starts 500 and 480, a variant at 510
                // on hap one and 470 on hap two is still kept.
                break;
            }
        }

        return variants;
    }

    private static void evictPassedVariants(List variants, TreeMap hapOneArrivedVariants, TreeMap hapTwoArrivedVariants,
                                            int nextHapOneStart, int nextHapTwoStart) {

        /*
         * Drop leading variants that end before the next read start on both haplotypes.
         */
        for (Iterator it = variants.iterator(); it.hasNext();) {
            // The queue is in VCF order, so the scan stops at the first variant still needed on
            // either haplotype; passed variants behind it stay until a later call.
            VariantRecovery vr = (VariantRecovery) it.next();
            // A variant is dropped only when it ends before the next read start on both
            // haplotypes. For example, with next starts 1000 and 990, ends 950/980 are evicted,
            // while ends 950/995 stop the scan.
            if (vr.hapOneInterval.getEnd() < nextHapOneStart && vr.hapTwoInterval.getEnd() < nextHapTwoStart) {
                // The maps are keyed by interval start, so removal goes by start.
                hapOneArrivedVariants.remove(vr.hapOneInterval.getStart());
                hapTwoArrivedVariants.remove(vr.hapTwoInterval.getStart());
                it.remove(); // removes the variant on the iterator which also removes the one in the original variants list
            } else {
                break;
            }
        }
    }

    private static Pair splitReadsByOverlap(List reads, Collection variants, HaplotypeOrigin hapOrigin,
                                            SAMFileWriter overlapWriter, SAMFileWriter noOverlapWriter) {
        // The returned lists hold the records themselves, in input order, for the verbose logging
        // in processContig.
        List readsWithVars = new LinkedList();
        List readsWithoutVars = new LinkedList();

        for (Iterator itReads = reads.iterator(); itReads.hasNext();) {
            SAMRecord read = (SAMRecord) itReads.next();
            // Only aligned blocks are tested, so deletions or skipped regions between blocks never
            // count as touching a variant.
            List areas = read.getAlignmentBlocks();
            boolean hasVar = false;
            // Once a block hits a variant, the remaining blocks are skipped.
            for (Iterator itAreas = areas.iterator(); itAreas.hasNext() && !hasVar;) {
                AlignmentBlock area = (AlignmentBlock) itAreas.next();

                // The end is inclusive: a block starting at 100 with length 50 ends at 149, which
                // matches the closed intervals CoordMath.overlaps compares.
                int areaEnd = area.getReferenceStart() + area.getLength() - 1;
                for (Iterator itVars = variants.iterator(); itVars.hasNext();) {
                    VariantRecovery vr = (VariantRecovery) itVars.next();

                    // Haplotype one and maternal reads use the hap-one interval, the others the hap-two interval
                    Interval varInt = hapOrigin == HaplotypeOrigin.HAP_ONE
                                       || hapOrigin == HaplotypeOrigin.MATERNAL ?
                                      vr.hapOneInterval :
                                      vr.hapTwoInterval;
                    if (CoordMath.overlaps(area.getReferenceStart(),
                                           areaEnd,
                                           varInt.getStart(),
                                           varInt.getEnd())) {
                        hasVar = true;
                        break;
                    }
                }
            }
            // Each read goes to exactly one writer, in the order it was collected, which keeps the
            // presorted outputs in coordinate order.
            if (hasVar) {
                overlapWriter.addAlignment(read);
                readsWithVars.add(read);
            } else {
                noOverlapWriter.addAlignment(read);
                readsWithoutVars.add(read);
            }
        }

        return new Pair(readsWithVars, readsWithoutVars);
    }


    /**
     * Returns the names seen only in hap one and those seen only in hap two; for example, [a,b,c]
     * and [b,d] give ([a,c],[d]).
     */
    private static Pair diffReadNames(List hapOneReadNames, List hapTwoReadNames) {
        // The set collapses repeated hap-one names; each hap-two name removes at most one match,
        // so hap one [b] and hap two [b,b] leave [b] on the hap-two side.
        LinkedHashSet uniqueHapOneReadsSet = new LinkedHashSet(hapOneReadNames);
        List uniqueHapTwoReadsList = new ArrayList(hapTwoReadNames);
        // The loop stops early once every hap-one name is matched, and any hap-two names not yet
        // visited stay in the result.
        for (Iterator it = uniqueHapTwoReadsList.iterator(); it.hasNext() && !uniqueHapOneReadsSet.isEmpty();) {
            String curr = (String) it.next();
            if (uniqueHapOneReadsSet.contains(curr)) {
                uniqueHapOneReadsSet.remove(curr);
                it.remove();
            }
        }
        List uniqueHapOneReadsList = new ArrayList(uniqueHapOneReadsSet.size());
        uniqueHapOneReadsList.addAll(uniqueHapOneReadsSet);
        return new Pair(uniqueHapOneReadsList, uniqueHapTwoReadsList);
    }

    private static void logUniqueReads(List uniqueHapOneReadsList, List uniqueHapTwoReadsList) {
        // Nothing is logged when both sides agree; otherwise counts and comma-joined names are
        // logged for each side, including an empty side.
        if (uniqueHapOneReadsList.size() > 0 || uniqueHapTwoReadsList.size() > 0) {
            LOG.info("# reads unique to hap one: {}", uniqueHapOneReadsList.size());
            LOG.info(StringUtils.join(uniqueHapOneReadsList, SEPARATOR));
            LOG.info("# reads unique to hap two: {}", uniqueHapTwoReadsList.size());
            LOG.info(StringUtils.join(uniqueHapTwoReadsList, SEPARATOR));
        }
    }

    private void processContig(String contig) throws PegasusException {

        // See if the VCF file has variants in this contig.
        boolean varsForChr = false;
        try {
            // The boolean says whether the VCF has records for this contig; an IOException while
            // seeking becomes a PegasusException.
            varsForChr = vcfReader.seekToLocus(contig);
        } catch(IOException e) {
            throw new PegasusException("Error reading VCF file to contig " + contig, e);
        }

        // contig is the suffix-stripped key, and each BAM is matched on its own full contig name.
        Pair haplotypeSubContigPair = (Pair) contigPairs.get(contig);
        String hapOneSubContig = (String) haplotypeSubContigPair.getFirst();
        String hapTwoSubContig = (String) haplotypeSubContigPair.getSecond();

        // With no variants, every read left on the contig, plus any interleaved unmapped reads,
        // goes to the no-overlap files.
        if (!varsForChr) {
            LOG.warn("No variants found for contig {}", contig);

            List hapOneReadNames = drainReadsBefore(hapOneIterator, hapOneSubContig, Integer.MAX_VALUE, hapOneNoVarWriter);
            List hapTwoReadNames = drainReadsBefore(hapTwoIterator, hapTwoSubContig, Integer.MAX_VALUE, hapTwoNoVarWriter);

            if (verboseLogging) {
                Pair uniqueReads = diffReadNames(hapOneReadNames, hapTwoReadNames);
                logUniqueReads((List)uniqueReads.getFirst(), (List)uniqueReads.getSecond());
            }

            return;
        }

        /*
         * Indexes for finding variants - create three:
         *   (ordered queue of variants)
         *     This is a linked list of variants in start coordinate order tied to hap. one coor.
         *   TreeMap from hap. one's start coordinate to position
         *   TreeMap from hap. two's start coordinate to position
         *
         *   As we flush the queue, stop using its items as keys.  (And everything will be sorted.
         *     Problems occur if two variants vie for the same start coordinate on a haplotype.
         */
        LinkedList variantsQueue = new LinkedList();
        // Keyed by each haplotype's variant start; their values are what splitReadsByOverlap
        // tests, in start order for that haplotype.
        TreeMap hapOneArrivedVariants = new TreeMap();
        TreeMap hapTwoArrivedVariants = new TreeMap();

        // Starting at 0 means the "ends before the next read" skip cannot drop any variant before
        // the first reads are seen.
        int nextHapOneStart = 0;
        int nextHapTwoStart = 0;

        LineReader lineReader = vcfReader.getLineReader();
        VariantRecovery nextVariant;
        // Set when the VCF runs out for this contig or neither BAM has reads left here; the loop
        // then ends and run moves to the next contig.
        boolean killSwitch = false;
        while (!killSwitch) {

            nextVariant = null;
            // When the queue is empty, records are consumed until one usable variant is found for
            // this contig.
            if (variantsQueue.isEmpty()) {
                /*
                 * The queue is empty - read the next usable variant out of the VCF file.
                 */
                boolean foundVariant = false;
                while (vcfReader.isNextRecordFor(contig) && !foundVariant) {
                    // Unlike collectVariants, this consumes the line at once, so skipped records
                    // are never revisited.
                    String line = lineReader.nextLine();
                    VcfRecord record = new VcfRecord(line);
                    SampleGenotype genotype = new SampleGenotype(record.getFormat(),
                                                                 record.getSample(sampleIndex),
                                                                 record.getAlleles());
                    // Skip the line if we are ignoring homozygous variants and the variant is homozygous
                    if (ignoreHomozygous && !genotype.hasMultipleAllelesFlag()) {
                        continue;
                    }

                    Interval intervalHapOne = GenomicUtils.variantInterval(record,
                                                                  genotype,
                                                                  HaplotypeOrigin.HAP_ONE,
                                                                  hapOneKey,
                                                                  contig);
                    Interval intervalHapTwo = GenomicUtils.variantInterval(record,
                                                                  genotype,
                                                                  HaplotypeOrigin.HAP_TWO,
                                                                  hapTwoKey,
                                                                  contig);

                    // Skip variants that end before the next read start on both haplotypes
                    if (intervalHapOne.getEnd() < nextHapOneStart && intervalHapTwo.getEnd() < nextHapTwoStart) {
                        continue;
                    }

                    foundVariant = true;
                    nextVariant = new VariantRecovery(record,
                                                      genotype,
                                                      intervalHapOne,
                                                      intervalHapTwo);
                    // Registered in both maps and the queue, so splitReadsByOverlap sees it and
                    // eviction can later remove it from all three.
                    hapOneArrivedVariants.put(intervalHapOne.getStart(), nextVariant);
                    hapTwoArrivedVariants.put(intervalHapTwo.getStart(), nextVariant);
                    variantsQueue.add(nextVariant);


                    /*
                     * Write the reads that end before the variant start to the no-overlap files.
                     */
                    List hapOneReadNames = drainReadsBefore(hapOneIterator, hapOneSubContig, nextVariant.hapOneInterval.getStart(), hapOneNoVarWriter);
                    List hapTwoReadNames = drainReadsBefore(hapTwoIterator, hapTwoSubContig, nextVariant.hapTwoInterval.getStart(), hapTwoNoVarWriter);

                    if (verboseLogging) {
                        Pair uniqueReads = diffReadNames(hapOneReadNames, hapTwoReadNames);
                        logUniqueReads((List)uniqueReads.getFirst(), (List)uniqueReads.getSecond());
                    }
                }
            } else {
                // With variants already queued, the head of the queue is the one that drives this
                // round.
                nextVariant = (VariantRecovery) variantsQueue.getFirst();
            }

            /*
             * If you still don't have a next variant, you've reached the end of the VCF
             * Drain the remaining reads in the Hap1 and Hap2 BAM and write them to their
             * respective no_var_overlap BAM files
             */
            if (nextVariant == null) {
                List hapOneReadNames = drainReadsBefore(hapOneIterator, hapOneSubContig, Integer.MAX_VALUE, hapOneNoVarWriter);
                List hapTwoReadNames = drainReadsBefore(hapTwoIterator, hapTwoSubContig, Integer.MAX_VALUE, hapTwoNoVarWriter);

                if (verboseLogging) {
                    Pair uniqueReads = diffReadNames(hapOneReadNames, hapTwoReadNames);
                    logUniqueReads((List)uniqueReads.getFirst(), (List)uniqueReads.getSecond());
                }

                killSwitch = true;
                continue;
            }

            // An unmapped read at the head counts as more work, because collecting or draining
            // will still take it.
            boolean hapOneMore = hapOneIterator.hasNext() 
                    && (((SAMRecord) hapOneIterator.peek()).getReadUnmappedFlag()
                    || ((SAMRecord) hapOneIterator.peek()).getReferenceName().equals(hapOneSubContig));
            boolean hapTwoMore = hapTwoIterator.hasNext() 
                    && (((SAMRecord) hapTwoIterator.peek()).getReadUnmappedFlag() 
                    || ((SAMRecord) hapTwoIterator.peek()).getReferenceName().equals(hapTwoSubContig));

            /*
             * If neither haplotype has reads left on this contig, stop.
             */
            if (!hapOneMore && !hapTwoMore) {
                killSwitch = true;
                continue;
            }

            /*
             * Use the next variant to collect reads from each haplotype.
             */
            Pair hapOneCollectedReadsPair = ContigMatcher.collectReadsBefore(hapOneIterator, hapOneSubContig, nextVariant.hapOneInterval.getEnd());
            Pair hapTwoCollectedReadsPair = ContigMatcher.collectReadsBefore(hapTwoIterator, hapTwoSubContig, nextVariant.hapTwoInterval.getEnd());


            /*
             * Only go on if either haplotype collected reads.
             */
            if (((Integer) hapOneCollectedReadsPair.getSecond()).intValue() > 0 || 
                ((Integer) hapTwoCollectedReadsPair.getSecond()).intValue() > 0) {

                /*
                 * If you've got reads, go out and collect the variants.
                 */
                List newVariants = collectVariants(lineReader,
                                                         contig,
                                                         ((Integer) hapOneCollectedReadsPair.getSecond()).intValue(),
                                                         ((Integer) hapTwoCollectedReadsPair.getSecond()).intValue());
                // New variants are appended behind the focus variant and registered in both maps
                // before splitting, so the reads are tested against every arrived variant.
                variantsQueue.addAll(newVariants);
                /*
                 * Add both hapOne and hapTwo arrived variants to their variantstart -> variant tree map
                 */
                for (Iterator it = newVariants.iterator(); it.hasNext();) {
                    VariantRecovery v = (VariantRecovery) it.next();
                    hapOneArrivedVariants.put(v.hapOneInterval.getStart(), v);
                    hapTwoArrivedVariants.put(v.hapTwoInterval.getStart(), v);
                }

                // Passing the map values means hap-one reads are tested against every arrived
                // variant, ordered by hap-one start.
                Pair hapOneReadOverlapPair = splitReadsByOverlap((List) hapOneCollectedReadsPair.getFirst(),
                                                                 hapOneArrivedVariants.values(),
                                                                 HaplotypeOrigin.HAP_ONE,
                                                                 hapOneVarWriter,
                                                                 hapOneNoVarWriter);
                Pair hapTwoReadOverlapPair = splitReadsByOverlap((List) hapTwoCollectedReadsPair.getFirst(),
                                                                 hapTwoArrivedVariants.values(),
                                                                 HaplotypeOrigin.HAP_TWO,
                                                                 hapTwoVarWriter,
                                                                 hapTwoNoVarWriter);

                /*
                 * Logging
                 */
                if (verboseLogging) {
                    // Verbose mode logs the names that overlap variants in both haplotypes, then
                    // the names that failed to overlap on only one side.
                    LinkedHashSet includedHapOneReads = new LinkedHashSet(((List) hapOneReadOverlapPair.getFirst()).size());
                    LinkedHashSet includedHapTwoReads = new LinkedHashSet(((List) hapTwoReadOverlapPair.getFirst()).size());
                    for (Iterator it = ((List) hapOneReadOverlapPair.getFirst()).iterator(); it.hasNext();) {
                        SAMRecord record = (SAMRecord) it.next();
                        includedHapOneReads.add(record.getReadName());
                    }
                    for (Iterator it = ((List) hapTwoReadOverlapPair.getFirst()).iterator(); it.hasNext();) {
                        SAMRecord record = (SAMRecord) it.next();
                        includedHapTwoReads.add(record.getReadName());
                    }
                    // Reads that overlap variants in both haplotypes
                    Sets.SetView intersection = Sets.intersection(includedHapOneReads, includedHapTwoReads);
                    LOG.info("# reads aligned overlapping variants in both haplotypes: {}", intersection.size());
                    LOG.info(StringUtils.join(intersection, SEPARATOR));

                    List excludedHapOneReads = new ArrayList(((List) hapOneReadOverlapPair.getSecond()).size());
                    List excludedHapTwoReads = new ArrayList(((List) hapTwoReadOverlapPair.getSecond()).size());
                    for (Iterator it = ((List) hapOneReadOverlapPair.getSecond()).iterator(); it.hasNext();){
                        SAMRecord record = (SAMRecord) it.next();
                        excludedHapOneReads.add(record.getReadName());
                    }
                    for (Iterator it = ((List) hapTwoReadOverlapPair.getSecond()).iterator(); it.hasNext();){
                        SAMRecord record = (SAMRecord) it.next();
                        excludedHapTwoReads.add(record.getReadName());
                    }

                    // Reads that do not overlap variants in both haplotypes
                    Pair uniqueReads = diffReadNames(excludedHapOneReads, excludedHapTwoReads);
                    logUniqueReads((List)uniqueReads.getFirst(), (List)uniqueReads.getSecond());
                }

            }

            // The next read start on each haplotype is used by eviction; when the next read is
            // gone or belongs elsewhere, Integer.MAX_VALUE makes every queued variant count as
            // passed on that side.
            nextHapOneStart = hapOneIterator.hasNext() 
                    && ((SAMRecord)hapOneIterator.peek()).getReferenceName().equals(hapOneSubContig) ?
                        ((SAMRecord) hapOneIterator.peek()).getAlignmentStart() : Integer.MAX_VALUE;
            nextHapTwoStart = hapTwoIterator.hasNext() 
                    && ((SAMRecord)hapTwoIterator.peek()).getReferenceName().equals(hapTwoSubContig) ?
                        ((SAMRecord) hapTwoIterator.peek()).getAlignmentStart() : Integer.MAX_VALUE;

            /*
             * We've now used nextVariant - remove it.
             */
            variantsQueue.remove(); // This removes the first element in the list which should be nextVariant
            // Removing by start also drops any other variant stored under the same start key.
            hapOneArrivedVariants.remove(nextVariant.hapOneInterval.getStart());
            hapTwoArrivedVariants.remove(nextVariant.hapTwoInterval.getStart());
            /*
             * Drop queued variants that end before the next read on both haplotypes.
             */
            evictPassedVariants(variantsQueue, hapOneArrivedVariants, hapTwoArrivedVariants,
                                nextHapOneStart, nextHapTwoStart);
        }
    }

    private void run() throws PegasusException {
        // openResources must come before loadContigs, which reads the BAM headers; the finally
        // block closes whatever was opened, even when a contig fails.
        try {
            openResources();
            loadContigs();
            /*
             * Process each contig pair in turn.
             */
            for (Iterator it = contigPairs.keySet().iterator(); it.hasNext();) {
                String contig = (String) it.next();
                LOG.info("Checking contig {}", contig);
                processContig(contig);
            }
            LOG.info("Done");
        } finally {
            closeResources();
        }
    }

    /**
     * Every option is built here, each with a required argument unless it is a flag.
     */
    private static Options buildOptions() {
        Option vcfFileOpt = new Option(VCF_FILE_OPT, true, "Filename for input VCF file");
        vcfFileOpt.setOptionalArg(false);
        vcfFileOpt.setRequired(true);

        Option sampleNameOpt = new Option(SAMPLE_NAME_OPT, true, "Sample Name");
        sampleNameOpt.setOptionalArg(false);
        sampleNameOpt.setRequired(true);

        Option hapOneBamOpt = new Option(HAP_ONE_BAM_OPT, true, "Filename for input BAM for haplotype one");
        hapOneBamOpt.setOptionalArg(false);
        Option hapTwoBamOpt = new Option(HAP_TWO_BAM_OPT, true, "Filename for input BAM for haplotype two");
        hapTwoBamOpt.setOptionalArg(false);

        Option maternalBamOpt = new Option(MATERNAL_BAM_OPT, true, "Filename for input BAM for maternal haplotype");
        maternalBamOpt.setOptionalArg(false);
        Option paternalBamOpt = new Option(PATERNAL_BAM_OPT, true, "Filename for input BAM for paternal haplotype");
        paternalBamOpt.setOptionalArg(false);

        Option outputDirOpt = new Option(OUTPUT_DIR_OPT, true, "Path to directory where output files should be saved");
        outputDirOpt.setOptionalArg(false);
        outputDirOpt.setRequired(false);

        Option hapOnePosKeyOpt = new Option(HAP_ONE_POS_KEY_OPT, true, "Key for INFO field in VCF for genomic coordinate in haplotype one");
        hapOnePosKeyOpt.setOptionalArg(false);
        Option hapTwoPosKeyOpt = new Option(HAP_TWO_POS_KEY_OPT, true, "Key for INFO field in VCF for genomic coordinate in haplotype two");
        hapTwoPosKeyOpt.setOptionalArg(false);

        Option maternalHapPosKeyOpt = new Option(MATERNAL_POS_KEY_OPT, true, "Key for INFO field in VCF for genomic coordinate in maternal haplotype");
        maternalHapPosKeyOpt.setOptionalArg(false);
        Option paternalHapPosKeyOpt = new Option(PATERNAL_POS_KEY_OPT, true, "Key for INFO field in VCF for genomic coordinate in paternal haplotype");
        paternalHapPosKeyOpt.setOptionalArg(false);

        Option ignoreHomozygousOpt = new Option(IGNORE_HOMOZYGOUS_OPT, false, "Ignore variants that are homozygous while checking for overlaps");
        Option verboseReadLoggingOpt = new Option(VERBOSE_READ_LOGGING_OPT, false, "Add verbose logging info for reads");

        Options options = new Options();
        options.addOption(vcfFileOpt);
        options.addOption(sampleNameOpt);

        // Commons CLI lets only one option per group be chosen; this required group means exactly
        // one of the hap-one or maternal BAM options must be given, and the next group works the
        // same way for the second haplotype.
        OptionGroup hapOneGroupOpt = new OptionGroup();
        hapOneGroupOpt.addOption(hapOneBamOpt);
        hapOneGroupOpt.addOption(maternalBamOpt);
        hapOneGroupOpt.setRequired(true);
        options.addOptionGroup(hapOneGroupOpt);

        OptionGroup hapTwoGroupOpt = new OptionGroup(); 
        hapTwoGroupOpt.addOption(hapTwoBamOpt);
        hapTwoGroupOpt.addOption(paternalBamOpt);
        hapTwoGroupOpt.setRequired(true);
        options.addOptionGroup(hapTwoGroupOpt);

        options.addOption(outputDirOpt);

        // The position-key groups are optional but still allow only one choice each; without one,
        // the constructor builds a default key.
        OptionGroup hapOnePosKeyGroup = new OptionGroup();
        hapOnePosKeyGroup.addOption(hapOnePosKeyOpt);        
        hapOnePosKeyGroup.addOption(maternalHapPosKeyOpt);
        hapOnePosKeyGroup.setRequired(false);
        options.addOptionGroup(hapOnePosKeyGroup);

        OptionGroup hapTwoPosKeyGroup = new OptionGroup();
        hapTwoPosKeyGroup.addOption(hapTwoPosKeyOpt);        
        hapTwoPosKeyGroup.addOption(paternalHapPosKeyOpt);
        hapTwoPosKeyGroup.setRequired(false);
        options.addOptionGroup(hapTwoPosKeyGroup);

        options.addOption(ignoreHomozygousOpt);
        options.addOption(verboseReadLoggingOpt);

        return options;
    }

    public static void main(String[] args) {
        Options options = buildOptions();
        /*
         * Initialize any optional parameters.
         */
        String outputDirPath = null;
        String hapOnePosKey = null;
        String hapTwoPosKey = null;
        boolean ignoreHomozygous = false;
        boolean verboseLogging = false;        

        // Parse failures, including a missing required group or two options from one group, raise
        // ParseException and are handled at the end of main.
        Parser parser = new BasicParser();
        HelpFormatter hf = new HelpFormatter();
        try {
            CommandLine line = parser.parse(options, args);
            /*
             * Grab the required VCF file and sample name here.
             */
            String vcfFilePath = line.getOptionValue(VCF_FILE_OPT);
            String sampleName = line.getOptionValue(SAMPLE_NAME_OPT);

            /*
             * Can't mix HapOne/HapTwo inputs with Maternal/Paternal inputs,
             * Use exclusive or operator to check
             */
            if ((line.hasOption(HAP_ONE_BAM_OPT)) ^ (line.hasOption(HAP_TWO_BAM_OPT))) {
                hf.printHelp(USAGE, options);
                LOG.error("Options used to specify input and output files should use the haplotypes HapOne and HapTwo, "
                        + "or Maternal and Paternal, not a combination");
                System.exit(-1);
            }

            String hapOneBamPath, hapTwoBamPath;
            boolean useMaternal;
            // useMaternal follows only the first haplotype's option; the check above guarantees
            // the second side uses the same naming.
            if (line.hasOption(HAP_ONE_BAM_OPT)) {
                hapOneBamPath = line.getOptionValue(HAP_ONE_BAM_OPT);
                useMaternal = false;
            } else {
                hapOneBamPath = line.getOptionValue(MATERNAL_BAM_OPT);
                useMaternal = true;
            }

            if (line.hasOption(HAP_TWO_BAM_OPT)) {
                hapTwoBamPath = line.getOptionValue(HAP_TWO_BAM_OPT);
            } else {
                hapTwoBamPath = line.getOptionValue(PATERNAL_BAM_OPT);
            }

            // The output directory must already exist and be a directory; nothing here creates it.
            if (line.hasOption(OUTPUT_DIR_OPT)) {
                outputDirPath = line.getOptionValue(OUTPUT_DIR_OPT);
                File outputDirFile = new File(outputDirPath);
                if (!outputDirFile.exists()) {
                    LOG.error("Output Directory not found: {}", outputDirPath);
                    System.exit(-1);
                } else if (!outputDirFile.isDirectory()) {
                    LOG.error("Supplied Output Directory is a file not a directory: {}", outputDirPath);
                    System.exit(-1);
                }
            }

            // Can specify a Hap One position key (INFO field in VCF that tells you
            // the offset on hapOne where the variant is located) 
            // Or a maternal position key
            if (line.hasOption(HAP_ONE_POS_KEY_OPT)) {
                hapOnePosKey = line.getOptionValue(HAP_ONE_POS_KEY_OPT);
            } else if (line.hasOption(MATERNAL_POS_KEY_OPT)) {
                hapOnePosKey = line.getOptionValue(MATERNAL_POS_KEY_OPT);
            }

            // Can specify a Hap two position key (INFO field in VCF that tells you
            // the offset on hapTwo where the variant is located)
            // Or a paternal position key
            if (line.hasOption(HAP_TWO_POS_KEY_OPT)) {
                hapTwoPosKey = line.getOptionValue(HAP_TWO_POS_KEY_OPT);
            } else if (line.hasOption(PATERNAL_POS_KEY_OPT)) {
                hapTwoPosKey = line.getOptionValue(PATERNAL_POS_KEY_OPT);
            }

            if (line.hasOption(IGNORE_HOMOZYGOUS_OPT)) {
                ignoreHomozygous = true;
            }

            if (line.hasOption(VERBOSE_READ_LOGGING_OPT)) {
                verboseLogging = true;
            }

            // Errors from setup or processing arrive as PegasusException and end the program with
            // status -1 after logging.
            try {
                LOG.info("Command Line Arguments: {}", StringUtils.join(args, " "));

                // Note: if the outputDirPath is null that's okay, the constructor will
                // handle it
                SplitReadsByVariantOverlap splitter = new SplitReadsByVariantOverlap(vcfFilePath, sampleName,
                                                                                     useMaternal, hapOnePosKey,
                                                                                     hapTwoPosKey, hapOneBamPath,
                                                                                     hapTwoBamPath, outputDirPath,
                                                                                     ignoreHomozygous, verboseLogging);
                splitter.run();
            } catch (PegasusException e) {
                LOG.error("PegasusException: ", e);
                System.exit(-1);
            }

        } catch (ParseException exp) {
            // Parse errors go to both stderr and the log, then usage help is printed before
            // exiting.
            System.err.println("Error parsing command line");
            LOG.error("Error parsing command line: ", exp);
            hf.printHelp(USAGE, options);
            System.exit(-1);
        }
    }
}
