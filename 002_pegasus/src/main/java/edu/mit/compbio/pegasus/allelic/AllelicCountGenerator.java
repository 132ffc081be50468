package edu.mit.compbio.pegasus.allelic;

import com.google.common.base.Strings;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import edu.mit.compbio.pegasus.datatypes.var.IndexedVcfReader;
import edu.mit.compbio.pegasus.datatypes.var.PhasedVariant;
import edu.mit.compbio.pegasus.datatypes.var.SampleGenotype;
import edu.mit.compbio.pegasus.datatypes.var.VariantRecovery;
import edu.mit.compbio.pegasus.datatypes.var.VcfRecord;
import edu.mit.compbio.pegasus.io.LineReader;
import edu.mit.compbio.pegasus.sam.ContigMatcher;
import edu.mit.compbio.pegasus.util.GenomicUtils;
import edu.mit.compbio.pegasus.util.HaplotypeOrigin;
import edu.mit.compbio.pegasus.util.Pair;
import edu.mit.compbio.pegasus.util.PegasusException;
import edu.mit.compbio.pegasus.util.Triple;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.CoordMath;
import htsjdk.samtools.util.Interval;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance carries a whole run: main fills its configuration fields directly after the private
 * constructor, and run then opens every resource and drives the per-contig loop. The counter
 * fields are never reset, so a second call to run would add to the first run's totals.
 */
public class AllelicCountGenerator {

    private static Logger LOG = LoggerFactory.getLogger(AllelicCountGenerator.class);
    /**
     * Shared by every close attempt in closeResources, which logs a failed close instead of
     * rethrowing so the remaining resources still get closed.
     */
    private static String CLOSE_ERROR_MESSAGE = "Error closing i/o resource";

    /**
     * Placed between the raw VCF line and each read dump in log messages, so each part starts on
     * its own line.
     */
    private static String LOG_MARKER = GenomicUtils.lineSeparator;

    /**
     * Printed by HelpFormatter when the command line fails to parse or mixes the
     * haplotype-numbered and parental BAM options.
     */
    private static String USAGE_TEXT = "java -cp Pegasus.jar edu.mit.compbio.pegasus.allelic.AllelicCountGenerator [OPTION]...";

    /**
     * Names of the command-line options; each string is used both when its Option is built and
     * when main reads it back with hasOption or getOptionValue, so the two uses must stay
     * identical.
     */
    private static final String VCF_FILE_OPTION = "vcfFile";
    private static final String SAMPLE_NAME_OPTION = "sampleName";
    private static final String HAP_ONE_BAM_OPTION = "inputHapOneBAM";
    private static final String HAP_TWO_BAM_OPTION = "inputHapTwoBAM";
    private static final String MATERNAL_BAM_OPTION = "inputMaternalBAM";
    private static final String PATERNAL_BAM_OPTION = "inputPaternalBAM";
    private static String OUTPUT_DIR_OPTION = "outputDir";
    /**
     * The three output file options are each optional, but main exits unless at least one is
     * given; the three SNPCov options that follow are read only when the SNPCov file is requested.
     */
    private static final String VAR_COV_FILE_OPTION = "outputVarCovFile";
    private static final String REMC_FILE_OPTION = "outputREMCFile";
    private static final String SNP_COV_FILE_OPTION = "outputSNPCovFile";
    private static final String SNP_COV_ASSAY_OPTION = "outputSNPCovAssay";
    private static final String SNP_COV_CELL_LINE_OPTION = "outputSNPCovCellLine";
    private static final String SNP_COV_PROCESSING_OPTION = "outputSNPCovProcessing";

    /**
     * Override the VCF key used to find a variant's coordinate on each haplotype; when neither
     * option of a pair is given, the constructor builds the key from the sample name and a
     * haplotype label.
     */
    private static final String HAP_ONE_POS_KEY_OPTION = "hapOnePosKey";
    private static final String HAP_TWO_POS_KEY_OPTION = "hapTwoPosKey";
    private static final String MATERNAL_POS_KEY_OPTION = "maternalPosKey";
    private static final String PATERNAL_POS_KEY_OPTION = "paternalPosKey";

    /**
     * Options without an argument; their presence alone switches on the matching boolean field in
     * main.
     */
    private static String IGNORE_HOMOZYGOUS_OPTION = "ignoreHomozygous";
    private static String OUTPUT_ZERO_COUNTS_OPTION = "outputZeroCounts";
    private static String MISORDERED_VARS_OPTION = "misorderedVars";
    private static String VERBOSE_VAR_COV_OPTION = "verboseVarCov";

    /**
     * These three SNP quality options sit in one OptionGroup, so at most one is accepted; the 14
     * and 20 forms set fixed thresholds and the plain form takes a value checked to lie between 1
     * and 60.
     */
    private static String SNP_QUAL_THRESH_14_OPTION = "snpQualThresh14";
    private static String SNP_QUAL_THRESH_20_OPTION = "snpQualThresh20";
    private static String SNP_QUAL_THRESH_OPTION = "snpQualThresh";

    /**
     * Indel minimum-match options, also grouped so at most one applies; the value ends up in
     * indelMatchMinQualThreshold, which hasSufficientSupport and the het indel gates compare
     * summed base qualities against.
     */
    private static String INDEL_MATCH_MIN_QUAL_THRESH_OPTION = "indelMatchMinQualThresh";
    private static String INDEL_MATCH_MIN_QUAL_THRESH_14_OPTION = "indelMatchMinQualThresh14";
    private static String INDEL_MATCH_MIN_QUAL_THRESH_20_OPTION = "indelMatchMinQualThresh20";
    private static String USE_INDEL_MISMATCH_MAX_OPTION = "useIndelMismatchMax";
    /**
     * Parsed by main into indelMismatchMaxQualThreshold with the same 14, 20 or positive-value
     * scheme as the match threshold.
     */
    private static String INDEL_MISMATCH_MAX_QUAL_THRESH_OPTION = "indelMismatchMaxQualThresh";
    private static String INDEL_MISMATCH_MAX_QUAL_THRESH_14_OPTION = "indelMismatchMaxQualThresh14";
    private static String INDEL_MISMATCH_MAX_QUAL_THRESH_20_OPTION = "indelMismatchMaxQualThresh20";
    /**
     * Accepted by main only above 0.5 and up to 1.0; it becomes the fraction of overlapped quality
     * that matching quality must exceed in hasSufficientSupport.
     */
    private static String INDEL_FRACTION_MATCH_QUALITY_THRESH_OPTION = "indelFractionMatchQualityThresh";
    /**
     * Accepted in the same range above 0.5 up to 1.0; run turns it into the two log10 cutoffs used
     * by the tie-breaking indel scorers.
     */
    private static String INDEL_TIE_BREAK_PROBABILITY_OPTION = "indelTieBreakProbabilityThreshold";
    /**
     * Presence of this flag sets breakIndelTies to false.
     */
    private static String NO_BREAK_HET_INDEL_TIES_OPTION = "noBreakHetIndelTies";

    private static boolean RESERVED_FLAG_M = false;
    private static boolean RESERVED_FLAG_N = false;
    private static boolean RESERVED_FLAG_O = false;
    private static boolean RESERVED_FLAG_P = false;

    /**
     * Bounds on a user SNP threshold: main accepts values from 1 to 60. DEFAULT_MIN_QUAL also
     * appears in the error messages for the indel thresholds, whose own check is only that the
     * value is greater than zero.
     */
    private static int DEFAULT_MIN_QUAL = 1;
    private static int DEFAULT_MAX_QUAL = 60;
    /**
     * Fixed thresholds behind the snpQualThresh14 and snpQualThresh20 flags; 14 is also the SNP
     * default when no flag is given.
     */
    private static int DEFAULT_SNP_QUAL_14 = 14;
    private static int DEFAULT_SNP_QUAL_20 = 20;
    /**
     * Default for both indel thresholds; the 20-valued indel flags set a literal 20 in main
     * instead of a constant.
     */
    private static int DEFAULT_INDEL_QUAL_14 = 14;
    private static boolean DEFAULT_USE_MISMATCH_MAX = false;
    /**
     * Serves twice: as the default match-quality fraction, and as the exclusive lower bound main
     * enforces on both the fraction option and the tie-break probability option.
     */
    private static double DEFAULT_FRACTION_THRESHOLD = 0.5;
    /**
     * Tie breaking for het indels is on unless noBreakHetIndelTies is given.
     */
    private static boolean DEFAULT_BREAK_TIES = true;
    /**
     * Default tie-break probability; Math.log10(0.95) is about -0.0223, the upper cutoff a paired
     * read's log10 score must reach to be given to haplotype one.
     */
    private static double DEFAULT_TIE_PROBABILITY = 0.95;

    /**
     * Tab-separated header of the REMC file, written once before any lines from toBedLine.
     */
    private static final String OUTPUT_HEADER = StringUtils.join
        (new String[] {"chromosome", "start", "end", "Allele1.Reads.count", "Allele2.Reads.count",
                       "Allele1", "Allele2", "P.Values", "FDR", "Fraction.Allele1",
                       "Fraction.Allele2","Fraction.Difference","rsID","Phasing.Block.Start",
                       "Phasing.Orientation"}, "\t");
    /**
     * Phasing orientation written to REMC lines: positive by default, negative when the first
     * comma-separated HP entry does not end with the character 1.
     */
    private static final String POSITIVE_STRAND = "+1";
    private static final String NEGATIVE_STRAND = "-1";

    /**
     * Sentinel returned by scoreBaseAtPosition when no aligned base of the read lies on the
     * position; callers skip a read whose base is this value.
     */
    private static final char NO_BASE = 'X';
    /**
     * Written as the base call when both alignments of a paired read pass quality but report
     * different bases.
     */
    private static final char AMBIGUOUS_BASE = 'N';
    private static final int ALLELE_NONE_INDEX = 0;
    private static final int ALLELE_ONE_INDEX = 1;
    private static final int ALLELE_TWO_INDEX = 2;

    /**
     * Set once by the constructor and read in run when opening inputs and outputs; the output
     * names are resolved inside outputDirectory.
     */
    private String vcfPath;
    private String sampleName;
    /**
     * True when main saw the maternal BAM option; it picks the default position keys in the
     * constructor and the M and P labels in SNPCov output.
     */
    private boolean useMaternalPaternal;
    private String hapOneBamPath;
    private String hapTwoBamPath;
    private String outputDirectory;
    private String varCovFileName;
    private String snpCovFileName;
    private String remcFileName;

    /**
     * Base quality below which a SNP base is counted as low quality; main may replace the default
     * of 14 with 20 or a value from 1 to 60, so it is always at least 1.
     */
    private int snpQualThreshold = DEFAULT_SNP_QUAL_14;
    /**
     * Minimum summed quality of matching bases for indel support; always positive, which
     * hasSufficientSupport relies on so that a zero match sum fails before any division.
     */
    private int indelMatchMinQualThreshold = DEFAULT_INDEL_QUAL_14;
    private boolean useIndelMismatchMax = DEFAULT_USE_MISMATCH_MAX;
    private int indelMismatchMaxQualThreshold = DEFAULT_INDEL_QUAL_14;
    /**
     * Matching quality must make up strictly more than this fraction of all overlapped quality in
     * hasSufficientSupport; the default 0.5 means matches must outweigh mismatches.
     */
    private double indelFractionMatchQualityThreshold = DEFAULT_FRACTION_THRESHOLD;
    private double indelTieBreakProbabilityThreshold = DEFAULT_TIE_PROBABILITY;
    /**
     * Initialized from the default probability because field initializers run before main can
     * change indelTieBreakProbabilityThreshold; run recomputes both log10 cutoffs once
     * configuration is done.
     */
    private double log10TieBreakProbability =
        Math.log10(indelTieBreakProbabilityThreshold);
    /**
     * Lower cutoff, derived from the upper one through GenomicUtils.logDifference with 0.0; a
     * log10 score at or below it assigns a tied read to haplotype two.
     */
    private double log10TieBreakComplement =
        GenomicUtils.logDifference(0.0, log10TieBreakProbability);
    private boolean breakIndelTies = DEFAULT_BREAK_TIES;
    /**
     * When set, variants whose genotype lacks the multiple-alleles flag are skipped both in the
     * misordering scan and in processContig, so the two passes see the same variants.
     */
    private boolean ignoreHomozygous = false;
    /**
     * When set, variants are written even if no read was credited to either haplotype.
     */
    private boolean outputZeroCounts = false;
    /**
     * Allows variants whose haplotype coordinates go backwards along the VCF; it enables the
     * offset scan, the read buckets and the wider purge window in processContig, and turns off the
     * out-of-order exception.
     */
    private boolean misorderedVars = false;
    /**
     * Passed to PhasedVariant.toLine and used to add the extra header for VarCov output.
     */
    private boolean verboseVarCov = false;

    /**
     * Opened in run and closed in closeResources; its line reader is shared by the offset scan,
     * the contig loop in run and processContig, which all advance the same position.
     */
    private IndexedVcfReader vcfReader = null;
    /**
     * Column of the sample within VCF records, found in run; it stays -1 until then, and every
     * SampleGenotype is built from this column.
     */
    private int sampleColumnIndex = -1;
    /**
     * BAM readers for the two haplotypes, each queried one contig at a time through the BAM index.
     */
    private SamReader hapOneReader = null;
    private SamReader hapTwoReader = null;

    /**
     * VCF keys resolved by the constructor and passed to GenomicUtils.variantInterval to place
     * each variant on its haplotype.
     */
    private String hapOnePosKey;
    private String hapTwoPosKey;

    /**
     * Each writer stays null unless its file name was given; processContig writes only to non-null
     * writers and closeResources closes only those.
     */
    private BufferedWriter varCovWriter;
    private BufferedWriter remcWriter;
    private BufferedWriter snpCovWriter;
    /**
     * Constant column values for SNPCov records; main replaces the dot defaults only when the
     * matching options are given.
     */
    private String snpCovAssay = ".";
    private String snpCovCellLine = ".";
    private String snpCovProcessing = ".";

    /**
     * Maps each VCF contig name to a Pair of the matching sequence names in the hap one and hap
     * two BAM headers; VCF contigs absent from it are skipped with a warning.
     */
    private LinkedHashMap contigPairs;
    /**
     * Largest backward step of variant starts per contig, filled only when misorderedVars is set;
     * processContig reads it only under the same flag, so it may stay null otherwise.
     */
    private HashMap negativeOffsets = null;

    // read counters accumulated over all variants, per haplotype and in total
    private ReadCounters hapOneCounters = new ReadCounters(this);
    private ReadCounters hapTwoCounters = new ReadCounters(this);
    /**
     * totalCounters tallies reads seen on both haplotypes and variants with at least 7 credited
     * reads, while the two ReadCounters receive the per-alignment classifications made on their
     * own haplotype, each side of a paired read included.
     */
    private ReadTotals totalCounters = new ReadTotals(this);

    /**
     * Stores paths and names only; files are opened in run. A null position key falls back to a
     * key built from the sample name and a haplotype label: maternal/paternal when
     * useMaternalPaternal is set, otherwise hap one/hap two.
     */
    private AllelicCountGenerator(String vcfPath,
                                  String sampleName,
                                  boolean useMaternalPaternal,
                                  String hapOnePosKey,
                                  String hapTwoPosKey,
                                  String hapOneBamPath,
                                  String hapTwoBamPath,
                                  String outputDirectory,
                                  String varCovFileName,
                                  String snpCovFileName,
                                  String remcFileName) {
        // Only stores configuration; nothing is checked here, so a bad path or absent sample
        // surfaces later as an exception from run.
        this.vcfPath = vcfPath;
        this.sampleName = sampleName;
        this.useMaternalPaternal = useMaternalPaternal;
        this.hapOneBamPath = hapOneBamPath;
        this.hapTwoBamPath = hapTwoBamPath;
        this.outputDirectory = outputDirectory;
        this.varCovFileName = varCovFileName;
        this.snpCovFileName = snpCovFileName;
        this.remcFileName = remcFileName;
        if (hapOnePosKey != null) {
            this.hapOnePosKey = hapOnePosKey;
        } else {
            if (this.useMaternalPaternal) {
                this.hapOnePosKey =
                    GenomicUtils.makePositionKey
                    (sampleName, HaplotypeOrigin.MATERNAL.label);
            } else {
                this.hapOnePosKey =
                    GenomicUtils.makePositionKey
                    (sampleName, HaplotypeOrigin.HAP_ONE.label);
            }
        }
        if (hapTwoPosKey != null) {
            this.hapTwoPosKey = hapTwoPosKey;
        } else {
            if (this.useMaternalPaternal) {
                this.hapTwoPosKey =
                    GenomicUtils.makePositionKey
                    (sampleName, HaplotypeOrigin.PATERNAL.label);
            } else {
                this.hapTwoPosKey =
                    GenomicUtils.makePositionKey
                    (sampleName, HaplotypeOrigin.HAP_TWO.label);
            }
        }
    }

    /**
     * Walks through VCF file and computes largest offset for misordered
     * vars on each contig for sorting order of genomic and haplotype
     * coordinates.
     */
    private HashMap computeNegativeOffsets(IndexedVcfReader vcfReader)
        throws PegasusException, IOException {
        // Keyed by contig name; each value is the largest amount by which a variant's start fell
        // behind the furthest start already seen on the same haplotype within that contig, zero if
        // none did.
        HashMap offsets = new HashMap();
        LineReader lineReader = vcfReader.getLineReader();
        // An empty VCF body leaves the map empty and skips the rewind below.
        if (lineReader.hasNext()) {
            // Peeks the first record without consuming it, only to remember which contig to seek
            // back to once the scan has read every line.
            VcfRecord vcfRecord =
                new VcfRecord(lineReader.peekLine());
            String startingContig = vcfRecord.getChrom();
            String contig = null;

            // Running state for the current contig: maxOffset is its answer so far, the two max
            // starts are the furthest starts seen per haplotype, and misordering with
            // misorderedStart track one backward run for the debug log.
            int maxOffset = 0;
            int maxHapOneStart = 0;
            int maxHapTwoStart = 0;
            int misorderedStart = 0;
            boolean misordering = false;

            // Consumes every record in the file, so the reader must be rewound afterwards before
            // processContig can read anything.
            while (lineReader.hasNext()) {
                vcfRecord =
                    new VcfRecord(lineReader.nextLine());
                if (contig == null) {
                    contig = vcfRecord.getChrom();
                } else if (!vcfRecord.getChrom().equals(contig)) {
                    LOG.debug("contig {}, misordered block size {}",
                              contig, maxOffset);
                    offsets.put(contig, maxOffset);
                    maxOffset = 0;
                    contig = vcfRecord.getChrom();
                    maxHapOneStart = 0;
                    maxHapTwoStart = 0;
                }
                // create genotype for sample
                SampleGenotype genotype =
                    new SampleGenotype(vcfRecord.getFormat(),
                                       vcfRecord.getSample
                                       (sampleColumnIndex),
                                       vcfRecord.getAlleles());

                // Uses the same homozygous filter as processContig, so offsets are measured over
                // exactly the variants that will be processed.
                if (ignoreHomozygous && !genotype.hasMultipleAllelesFlag()) {
                    continue;
                }
                // Coordinates on each haplotype come from the genotype and that haplotype's
                // position key, so they can differ from the VCF position and from each other.
                Interval hapOneInterval = GenomicUtils.variantInterval
                    (vcfRecord, genotype,
                     HaplotypeOrigin.HAP_ONE, hapOnePosKey,
                     vcfRecord.getChrom());
                Interval hapTwoInterval = GenomicUtils.variantInterval
                    (vcfRecord, genotype,
                     HaplotypeOrigin.HAP_TWO, hapTwoPosKey,
                     vcfRecord.getChrom());

                // How far this variant lies behind the furthest start seen, taking the worse
                // haplotype: with maxHapOneStart 1000 and a start of 940, and maxHapTwoStart 500
                // with a start of 510, the offset is max(60, -10) = 60. A variant in order gives
                // zero or less.
                int offset =
                    Math.max(maxHapOneStart - hapOneInterval.getStart(),
                             maxHapTwoStart - hapTwoInterval.getStart());
                // Marks the first backward variant of a run so a later debug message can report
                // the span.
                if (offset > 0 && !misordering) {
                    misordering = true;
                    misorderedStart = vcfRecord.getPosition();
                }
                if (offset > maxOffset) {
                    maxOffset = offset;
                }

                // A start beyond the running maximum ends any backward run and moves the maximum
                // forward; an equal start neither ends a run nor moves it.
                if (hapOneInterval.getStart() > maxHapOneStart) {
                    if (misordering) {
                        LOG.debug("Misordered variants {}:{}-{}",
                                  vcfRecord.getChrom(), misorderedStart,
                                  vcfRecord.getPosition());
                        misordering = false;
                    }
                    maxHapOneStart = hapOneInterval.getStart();
                }
                if (hapTwoInterval.getStart() > maxHapTwoStart) {
                    if (misordering) {
                        LOG.debug("Misordered variants {}:{}-{}",
                                  vcfRecord.getChrom(), misorderedStart,
                                  vcfRecord.getPosition());
                        misordering = false;
                    }
                    maxHapTwoStart = hapTwoInterval.getStart();
                }
            }
            // Stores the last contig, which the loop never sees a change after; contig is set by
            // the first record even when that record is then skipped as homozygous.
            LOG.debug("prev contig {}, negative offset {}", contig, maxOffset);
            offsets.put(contig, maxOffset);
            // Call seekToLocus so we can resume normal processing
            if (!vcfReader.seekToLocus(startingContig)) {
                throw new PegasusException
                    ("Error reading from VCF after check for misordered varaints");
            }
        }
        return offsets;
    }

    /**
     * Pair reads with the same name on each haplotype. Unpaired reads
     * are returned in hapOneOnly and hapTwoOnly lists. Paired reads are
     * returned as a list of pairs.
     *
     * @param hapOneAlignments list of SAMRecords for haplotype one
     * @param hapTwoAlignments list of SAMRecords for haplotype two
     * @return Triple with elements (hapOneOnly, hapTwoOnly, Paired)
     */
    private static Triple pairReads(LinkedList hapOneAlignments,
                                    LinkedList hapTwoAlignments) {
        // Hap two reads keyed by a mate prefix plus read name, so the two mates of one template,
        // which share a name, stay distinct: a second-of-pair read gets 2_, a first-of-pair or
        // unpaired read gets 1_. Insertion order keeps hapTwoOnly in input order.
        LinkedHashMap hapTwoNames = new LinkedHashMap(hapTwoAlignments.size());
        LinkedList paired = new LinkedList();
        LinkedList hapTwoOnly = new LinkedList();
        LinkedList hapOneOnly = new LinkedList();

        for (Object o : hapTwoAlignments) {
            SAMRecord read = (SAMRecord)o;
            String readName =
                (read.getReadPairedFlag() && !read.getFirstOfPairFlag())?
                "2_" : "1_";
            readName += read.getReadName();
            // A later hap two record with the same key replaces the earlier one in the map.
            hapTwoNames.put(readName, read);
        }
        for (Object o : hapOneAlignments) {
            SAMRecord read = (SAMRecord)o;
            String readName =
                (read.getReadPairedFlag() && !read.getFirstOfPairFlag())?
                "2_" : "1_";
            readName += read.getReadName();
            // A hap one read pairs with the hap two read holding the same key; removing the key
            // after pairing lets each hap two read pair at most once, and a second hap one record
            // with that key goes to hapOneOnly.
            if (!hapTwoNames.containsKey(readName)) {
                hapOneOnly.add(read);
            } else {
                paired.add(new Pair(read, hapTwoNames.get(readName)));
                hapTwoNames.remove(readName);
            }
        }
        // those remaining in hapTwoNames should be added to only list
        for (Object o : hapTwoNames.values()) {
            SAMRecord read = (SAMRecord)o;
            hapTwoOnly.add(read);
        }

        // First element holds SAMRecords found only on hap one, second those found only on hap
        // two, third Pair objects with the hap one record first.
        return new Triple(hapOneOnly, hapTwoOnly, paired);
    }

    /**
     * Reads the base a read aligns at one haplotype coordinate and classifies it into counters,
     * returning a Triple of (matches alleleOne, upper-cased base, base quality). alleleOne is the
     * allele expected on the read's own haplotype and alleleTwo the other haplotype's. If no
     * alignment block covers the position, a deletion or skip included, the result is (false,
     * NO_BASE, 0) and no counter changes.
     */
    private Triple scoreBaseAtPosition
        (SAMRecord read,
         int position,
         char alleleOne,
         char alleleTwo,
         boolean phased,
         ReadCounters counters) {

        // The homozygous callers pass the same base twice, which routes every classification to
        // the hom counters.
        boolean homozygous = (alleleOne == alleleTwo);

        boolean matchesSNP = false;
        char readBase = NO_BASE;
        int qual = 0;

        // Cheap rejection on the read's overall aligned span before walking its blocks.
        if (CoordMath.overlaps
            (read.getAlignmentStart(), read.getAlignmentEnd(),
             position, position)) {
            // iterate over alignment blocks
            List alignmentBlocks = read.getAlignmentBlocks();
            // Alignment blocks of one read do not overlap on the reference, so at most one block
            // supplies the base.
            for (Object ab0 : alignmentBlocks) {
                AlignmentBlock ab = (AlignmentBlock)ab0;
                // Inclusive reference end of the block; a block of length 5 starting at 100 ends
                // at 104.
                int abEnd = ab.getReferenceStart() + ab.getLength() - 1;
                if (!CoordMath.overlaps
                    (ab.getReferenceStart(), abEnd, position, position)) {
                    continue;
                }
                // Converts the block's 1-based read start to a 0-based index into the read bases,
                // then steps by the distance from the block start: read start 11, reference start
                // 100 and position 103 give 10 + 3 = 13.
                int readOffset = ab.getReadStart() - 1
                    + (position - ab.getReferenceStart());
                readBase =
                    Character.toUpperCase((char)read.getReadBases()[readOffset]);
                // Raw Phred quality of that base, returned to the caller even when it is below the
                // threshold.
                qual = read.getBaseQualities()[readOffset];

                // A low-quality base is tallied as low quality and matchesSNP stays false even if
                // the base equals the allele; callers recheck the returned quality themselves.
                if (qual < snpQualThreshold) {
                    // base quality too low
                    if (homozygous) {
                        counters.homSnpLowQual++;
                    } else if (phased) {
                        counters.phasedHetSnpLowQual++;
                    } else {
                        counters.unphasedHetSnpLowQual++;
                    }
                } else {
                    // Both sides are upper-cased, so lower-case read bases or alleles still match.
                    if (readBase == Character.toUpperCase(alleleOne)) {
                        matchesSNP = true;
                        // read matches first allele
                        if (homozygous) {
                            counters.homSnpMatch++;
                        } else if (phased) {
                            counters.phasedHetSnpMatch++;
                        } else {
                            counters.unphasedHetSnpMatch++;
                        }
                    } else {
                        // read doesn't match first allele
                        if (homozygous) {
                            counters.homSnpMismatch++;
                        } else if (phased) {
                            // For heterozygous sites a non-matching base is split into one equal
                            // to the other haplotype's allele and one matching neither; homozygous
                            // sites record only a mismatch.
                            if (readBase == Character.toUpperCase(alleleTwo)) {
                                counters.phasedHetSnpOppositeAllele++; // matches the other allele
                            } else {
                                counters.phasedHetSnpMismatch++; // matches neither allele
                            }
                        } else {
                            if (readBase == Character.toUpperCase(alleleTwo)) {
                                counters.unphasedHetSnpOppositeAllele++; // matches the other allele
                            } else {
                                counters.unphasedHetSnpMismatch++; // matches neither allele
                            }
                        }
                    }
                }
            } // end of loop over alignment blocks
        } // end of check for overlap with the read

        return new Triple(matchesSNP, readBase, qual);
    }

    /**
     * Determines whether an allele matches a read across a region containing the allele.
     * Inputs specify a prefix and suffix of the allele that it shares with the other
     * haplotype's allele; the bases between them are unique to this allele.
     *
     * @param read SAMRecord read to dig for matches; nothing is counted if it
     *             doesn't overlap the region
     * @param regionStart start position of region containing known/matching
     *                    bases and potential unique bases
     * @param regionEnd   end position of region
     * @param prefixLengthExcluded Allele length accounted for by matching bases
     *                    at the prefix
     * @param suffixLengthExcluded Allele length accounted for by matching bases
     *                    at the suffix
     * @param alleleOne Allele of the haplotype the read is aligned to
     * @param alleleTwo Allele of the other haplotype at the same variant
     * @param phased boolean to indicate whether haplotype assignment is certain for the variant
     * @param counters ReadCounters collection of counts that is incremented to summarize
     *                 matching
     * @return a Pair containing a Pair of the number of bases matching the allele and the
     *         number of bases overlapped, each for the prefix, internal region, and suffix.
     *         The second Pair contains the sum of base qualities matching and mismatching the allele.
     */
    private static Pair scoreAlleleAcrossRead
        (SAMRecord read,
         int regionStart,
         int regionEnd,
         int prefixLengthExcluded,
         int suffixLengthExcluded,
         String alleleOne,
         String alleleTwo,
         boolean phased,
         ReadCounters counters) {

        // Homozygous here means both allele strings are equal; the homozygous indel callers pass
        // the same string twice and the whole allele length as the prefix, so every overlapped
        // base lands in the prefix segment.
        boolean homozygous = alleleOne.equals(alleleTwo);
        // Number of allele bases between the shared prefix and suffix: for a region 200 to 205
        // with prefix 1 and suffix 2 it is 205 - 2 - 201 + 1 = 3, the allele offsets 1 to 3.
        int uniqueBaseCount = regionEnd - suffixLengthExcluded
            - (regionStart + prefixLengthExcluded) + 1;

        // Per-segment tallies: MatchCount counts matching bases, MatchTotal counts overlapped
        // bases, and the two quality sums split the overlapped bases' qualities into matching and
        // mismatching.
        int prefixMatchCount = 0;
        int prefixMatchTotal = 0;
        int prefixMatchQualSum = 0;
        int prefixMismatchQualSum = 0;
        int uniqueMatchCount = 0;
        int uniqueMatchTotal = 0;
        int uniqueMatchQualSum = 0;
        int uniqueMismatchQualSum = 0;
        int suffixMatchCount = 0;
        int suffixMatchTotal = 0;
        int suffixMatchQualSum = 0;
        int suffixMismatchQualSum = 0;

        // A read not touching the region leaves every tally at zero and changes no counter, which
        // callers detect through zero totals.
        if (CoordMath.overlaps
            (read.getAlignmentStart(), read.getAlignmentEnd(),
             regionStart, regionEnd)) {

            List alignmentBlocks = read.getAlignmentBlocks();

            StringBuffer readPrefix = new StringBuffer();
            StringBuffer readUnique = new StringBuffer();
            StringBuffer readSuffix = new StringBuffer();
            StringBuffer alleleOnePrefix = new StringBuffer();
            StringBuffer alleleOneUnique = new StringBuffer();
            StringBuffer alleleOneSuffix = new StringBuffer();

            for (Object ab0 : alignmentBlocks) {
                // iterate over alignment blocks
                AlignmentBlock ab = (AlignmentBlock)ab0;
                int abEnd = ab.getReferenceStart() + ab.getLength() - 1;
                if (!CoordMath.overlaps
                    (ab.getReferenceStart(), abEnd, regionStart, regionEnd)) {
                    continue;
                }
                // 0-based read indexes of the first and last block bases inside the region. For a
                // block at reference 198 of length 10 with read start 5 and region 200 to 205:
                // start 4 + 2 = 6, end 4 + min(7, 9) = 11, so six bases.
                int abReadStart = ab.getReadStart() - 1
                    + Math.max(regionStart - ab.getReferenceStart(), 0);
                int abReadEnd = ab.getReadStart() - 1
                    + Math.min(regionEnd - ab.getReferenceStart(), ab.getLength() - 1);
                int abLength = abReadEnd - abReadStart + 1;
                // Allele offset of the block's first overlapped base; 0 when the block begins at
                // or before the region start, as in the example above, so region bases 200 to 205
                // map to allele offsets 0 to 5.
                int abOffset = Math.max(ab.getReferenceStart() - regionStart, 0);
                int abLengthTrim = Math.min(abLength-1, 0);

                // Relies on the region being no longer than alleleOne, since each overlapped base
                // is compared with the allele character at the same offset from the region start.
                for (int i=0; i<abLength; i++) {
                    char readBase =
                        Character.toUpperCase((char)read.getReadBases()[abReadStart+i]);
                    int qual = read.getBaseQualities()[abReadStart+i];
                    boolean match =
                        readBase == Character.toUpperCase(alleleOne.charAt(abOffset+i));
                    // Offsets below the prefix length count toward the shared prefix, offsets at
                    // or past prefix plus unique count toward the shared suffix, and the rest
                    // toward the unique segment.
                    if (abOffset+i < prefixLengthExcluded) {
                        prefixMatchTotal++;
                        readPrefix.append(readBase);
                        alleleOnePrefix.append(alleleOne.charAt(abOffset+i));
                        if (match) {
                            prefixMatchCount++;
                            prefixMatchQualSum += qual;
                        } else {
                            prefixMismatchQualSum += qual;
                        }
                    } else if (abOffset+i >= prefixLengthExcluded+uniqueBaseCount) {
                        suffixMatchTotal++;
                        readSuffix.append(readBase);
                        alleleOneSuffix.append(alleleOne.charAt(abOffset+i));
                        if (match) {
                            suffixMatchCount++;
                            suffixMatchQualSum += qual;
                        } else {
                            suffixMismatchQualSum += qual;
                        }
                    } else {
                        uniqueMatchTotal++;
                        readUnique.append(readBase);
                        alleleOneUnique.append(alleleOne.charAt(abOffset+i));
                        if (match) {
                            uniqueMatchCount++;
                            uniqueMatchQualSum += qual;
                        } else {
                            uniqueMismatchQualSum += qual;
                        }
                    }
                }
            } // end of loop over alignment blocks

            // A segment with nothing overlapped counts as fully matched here, so a read touching
            // only unique bases still has externalMatch true.
            boolean externalMatch = (prefixMatchTotal == prefixMatchCount) &&
                (suffixMatchTotal == suffixMatchCount);
            boolean internalMatch = (uniqueMatchTotal == uniqueMatchCount);

            int aggregateMatchCount = prefixMatchCount + uniqueMatchCount + suffixMatchCount;

            // Every allele base matched, meaning the read spans the whole allele without error;
            // this is checked before the partial classes below.
            if (aggregateMatchCount == alleleOne.length()) {
                // Complete allele match
                if (homozygous) {
                    counters.homIndelComplete++;
                } else if (phased) {
                    counters.phasedIndelComplete++;
                } else {
                    counters.unphasedIndelComplete++;
                }
            } else if (internalMatch && externalMatch) {
                // All overlapped bases match
                if (uniqueMatchCount == uniqueBaseCount && uniqueBaseCount > 0) {
                    // Matches entire unique internal segment
                    if (homozygous) {
                        // With the prefix set to the whole allele, as the homozygous callers do,
                        // no base can fall in the unique segment, so these unique-segment branches
                        // are not reached from them.
                        throw new IllegalArgumentException
                            ("Homozygous indel alleles shouldn't have unique bases");
                    } else if (phased) {
                        counters.phasedIndelCompleteUnique++;
                    } else {
                        counters.unphasedIndelCompleteUnique++;
                    }
                } else if (uniqueMatchCount > 0) {
                    // Matches at least one base of unique internal segment
                    if (homozygous) {
                        throw new IllegalArgumentException
                            ("Homozygous indel alleles shouldn't have unique bases");
                    } else if (phased) {
                        counters.phasedIndelSemiCompleteUnique++;
                    } else {
                        counters.unphasedIndelSemiCompleteUnique++;
                    }
                } else if ((prefixMatchCount + suffixMatchCount) > 0) {
                    // Matches at least one base in the external prefix/suffix
                    if (homozygous) {
                        // Homozygous reads that match everything they overlap but fall short of
                        // the whole allele land here.
                        counters.homIndelSemiCompleteNonUnique++;
                    } else if (phased) {
                        counters.phasedIndelSemiCompleteNonUnique++;
                    } else {
                        counters.unphasedIndelSemiCompleteNonUnique++;
                    }
                }
            } else if (internalMatch && uniqueMatchCount > 0) {
                // Internal match to at least one base, without an external match
                if (homozygous) {
                    throw new IllegalArgumentException
                        ("Homozygous indel alleles shouldn't have unique bases");
                }
                // Every overlapped unique base matched, but some prefix or suffix base did not.
                if (phased) {
                    counters.phasedIndelMatchUniqueMismatchNonUnique++;
                } else {
                    counters.unphasedIndelMatchUniqueMismatchNonUnique++;
                }
            } else if (uniqueMatchTotal > 0) {
                // Overlaps the unique internal segment with a mismatch there
                if (homozygous) {
                    throw new IllegalArgumentException
                        ("Homozygous indel alleles shouldn't have unique bases");
                }
                // At least one unique base mismatched; the unique segment decides this class
                // whatever the flanks show.
                if (phased) {
                    counters.phasedIndelMismatchUnique++;
                } else {
                    counters.unphasedIndelMismatchUnique++;
                }
            } else { // mismatches outside the unique segment
                // Remaining case: a mismatch in the prefix or suffix with no unique base
                // overlapped.
                if (homozygous) {
                    counters.homIndelMismatchNonUnique++;
                } else if (phased) {
                    counters.phasedIndelMismatchNonUnique++;
                } else {
                    counters.unphasedIndelMismatchNonUnique++;
                }
            }
        } // end of check for overlap with the read
        // Every array is ordered prefix, unique, suffix; callers read first.first for match
        // counts, first.second for overlapped counts, second.first for matching quality sums and
        // second.second for mismatching ones. A read reaching the region only across a gap in its
        // alignment touches no allele base, passes every branch above without a counter change and
        // returns zero totals.
        int[] matches = {prefixMatchCount, uniqueMatchCount, suffixMatchCount};
        int[] totals = {prefixMatchTotal, uniqueMatchTotal, suffixMatchTotal};
        int[] qualSums = {prefixMatchQualSum, uniqueMatchQualSum, suffixMatchQualSum};
        int[] qualDiffs = {prefixMismatchQualSum, uniqueMismatchQualSum, suffixMismatchQualSum};
        Pair countPair = new Pair(matches, totals);
        Pair qualPair = new Pair(qualSums, qualDiffs);
        return new Pair(countPair, qualPair);
    }

    /**
     * Gets allelic read counts for a homozygous SNP variant; a heterozygous
     * variant causes an IllegalArgumentException.
     *
     * @param recovery VariantRecovery object with the VCF record, genotype and
     *                 haplotype intervals of the variant
     * @param hapOneBasicReads list (of SAMRecord) containing reads aligning only
     *                         to haplotype one
     * @param hapTwoBasicReads list (of SAMRecord) containing reads aligning only
     *                         to haplotype two
     * @param pairedReads list (of Pair of SAMRecord) containing reads aligning
     *                    to both haplotypes
     * @return PhasedVariant with variant data and coverage counts
     */
    private PhasedVariant getAllelicCountsForHomSNP
        (VariantRecovery recovery,
         LinkedList hapOneBasicReads,
         LinkedList hapTwoBasicReads,
         LinkedList pairedReads) {

        // Homozygous means the genotype lacks the multiple-alleles flag; processContig calls this
        // method only in that case.
        boolean homozygous = !recovery.genotype.hasMultipleAllelesFlag();
        boolean phased = recovery.genotype.isPhased();
        if (!homozygous) {
            String message = "getAllelicCountsForHomSNP() called for heterozygous SNP";
            LOG.error(message + " " + recovery.variant.getRawLine());
            throw new IllegalArgumentException(message);
        }
        // Hap one's allele string serves for both haplotypes; a SNP uses only its first character.
        String snpCall = recovery.genotype.alleleString(HaplotypeOrigin.HAP_ONE.ordinal());
        char snpBase = snpCall.charAt(0);
        // The same SNP may sit at different positions on the two haplotypes.
        int hapOnePosition = recovery.hapOneInterval.getStart();
        int hapTwoPosition = recovery.hapTwoInterval.getStart();

        // initialize counters
        PhasedVariant counts =
            new PhasedVariant(new Interval(recovery.variant.getChrom(),
                                           recovery.variant.getPosition(),
                                           recovery.variant.getPosition()),
                              recovery.variant.getVariantId(),
                              recovery.variant.getRefAllele(),
                              snpCall, snpCall, hapOnePosition, hapTwoPosition,
                              recovery.genotype.getField("GT"));

        /*
         * process reads unique to haplotype one
         */

        for (Object o : hapOneBasicReads) {
            SAMRecord read = (SAMRecord)o;
            // Scored into hapOneCounters with the same base passed twice, so its classification
            // goes to the hom counters.
            Triple scoredBase =
                scoreBaseAtPosition(read, hapOnePosition,
                                    snpBase, snpBase, phased,
                                    hapOneCounters);
            char readBase = ((Character)scoredBase.getSecond()).charValue();
            if (readBase == NO_BASE) {
                continue; // no base counted from this read
            }
            String qualifiedRead = PhasedVariant.qualifiedReadName(read);
            int quality = ((Integer)scoredBase.getThird()).intValue();
            // Rechecked here because scoreBaseAtPosition returns the base and quality even for
            // low-quality bases; such reads go to the low-quality tally and are left out of the
            // base counts.
            if (quality < snpQualThreshold) {
                counts.lowQualCount++;
                counts.lowQualReads.add(qualifiedRead);
                continue;
            }
            // Read has sufficient quality, process allelic status
            counts.countBase(readBase);
            boolean matchesSNP = ((Boolean)scoredBase.getFirst()).booleanValue();
            // A homozygous allele is identical on both haplotypes, yet a read aligned only to hap
            // one is still credited to hap one; the info log records each such case.
            if (matchesSNP) {
                LOG.info("Homozygous SNP matched by read mapping only to first haplotype {}{}{}{}",
                         LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER, read.toString());
                counts.hapOneCount++;
                counts.hapOneReads.add(qualifiedRead);
            } else {
                // A good-quality base that differs from the homozygous allele is uncertain rather
                // than evidence for either haplotype.
                counts.uncertainCount++;
                counts.uncertainReads.add(qualifiedRead);
            }
        }

        /*
         * process reads unique to haplotype two
         */

        for (Object o : hapTwoBasicReads) {
            SAMRecord read = (SAMRecord)o;
            // Mirror of the loop above for reads aligned only to hap two, counted into
            // hapTwoCounters.
            Triple scoredBase =
                scoreBaseAtPosition(read, hapTwoPosition,
                                    snpBase, snpBase, phased,
                                    hapTwoCounters);
            char readBase = ((Character)scoredBase.getSecond()).charValue();
            if (readBase == NO_BASE) {
                continue; // no base counted from this read
            }
            String qualifiedRead = PhasedVariant.qualifiedReadName(read);
            int phredScore = ((Integer)scoredBase.getThird()).intValue();
            if (phredScore < snpQualThreshold) {
                counts.lowQualCount++;
                counts.lowQualReads.add(qualifiedRead);
                continue;
            }
            // Read has sufficient quality, process allelic status
            counts.countBase(readBase);
            if (((Boolean)scoredBase.getFirst()).booleanValue()) {
                LOG.info("Homozygous SNP matched by read mapping only to second haplotype {}{}{}{}",
                         LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER, read.toString());
                counts.hapTwoCount++;
                counts.hapTwoReads.add(qualifiedRead);
            } else {
                counts.uncertainCount++;
                counts.uncertainReads.add(qualifiedRead);
            }
        }

        /*
         * process reads overlapping specified snp on both haps
         */

        for (Object o : pairedReads) {
            Pair readPair = (Pair)o;
            SAMRecord hapOneRead = (SAMRecord)readPair.getFirst();
            SAMRecord hapTwoRead = (SAMRecord)readPair.getSecond();
            // Each side of a pair is scored at its own haplotype coordinate and into its own
            // haplotype's counters.
            Triple scoredBaseHapOne =
                scoreBaseAtPosition(hapOneRead, hapOnePosition,
                                    snpBase, snpBase, phased,
                                    hapOneCounters);
            Triple scoredBaseHapTwo =
                scoreBaseAtPosition(hapTwoRead, hapTwoPosition,
                                    snpBase, snpBase, phased,
                                    hapTwoCounters);
            boolean hapOneMatch = ((Boolean)scoredBaseHapOne.getFirst()).booleanValue();
            char hapOneBase = ((Character)scoredBaseHapOne.getSecond()).charValue();
            int hapOneQuality = ((Integer)scoredBaseHapOne.getThird()).intValue();
            boolean hapTwoMatch = ((Boolean)scoredBaseHapTwo.getFirst()).booleanValue();
            char hapTwoBase = ((Character)scoredBaseHapTwo.getSecond()).charValue();
            int hapTwoQuality = ((Integer)scoredBaseHapTwo.getThird()).intValue();

            if (hapOneBase == NO_BASE && hapTwoBase == NO_BASE) {
                continue; // this read never overlapped specified base
            }
            // A paired read is reported under its hap one record's qualified name.
            String qualifiedRead = PhasedVariant.qualifiedReadName(hapOneRead);
            // A side whose alignment missed the position has quality 0, and snpQualThreshold is at
            // least 1, so that side is never sufficient and the other side decides alone.
            boolean hapOneSufficient = hapOneQuality >= snpQualThreshold;
            boolean hapTwoSufficient = hapTwoQuality >= snpQualThreshold;
            if (!hapOneSufficient && !hapTwoSufficient) {
                counts.lowQualCount++;
                counts.lowQualReads.add(qualifiedRead);
            } else { // at least one read has sufficient quality, process allelic status
                char baseCall = NO_BASE;
                // With both sides usable the read supports both identical alleles equally, so it
                // can only be uncertain; the base call still records what was read.
                if (hapOneSufficient && hapTwoSufficient) {
                    // Use the base if both alignments agree on it
                    if (hapOneBase == hapTwoBase) {
                        baseCall = hapOneBase;
                    } else {
                        baseCall = AMBIGUOUS_BASE;
                    }
                    // but the read is ambiguous in either case
                    counts.uncertainCount++;
                    counts.uncertainReads.add(qualifiedRead);
                } else if (hapOneSufficient) {
                    baseCall = hapOneBase;
                    if (hapOneMatch) {
                        counts.hapOneCount++;
                        counts.hapOneReads.add(qualifiedRead);
                    } else {
                        counts.uncertainCount++;
                        counts.uncertainReads.add(qualifiedRead);
                    }
                } else {
                    // Resolve reads as above, swapping roles of haplotypes
                    baseCall = hapTwoBase;
                    if (hapTwoMatch) {
                        counts.hapTwoCount++;
                        counts.hapTwoReads.add(qualifiedRead);
                    } else {
                        counts.uncertainCount++;
                        counts.uncertainReads.add(qualifiedRead);
                    }
                }
                if (baseCall != NO_BASE) {
                    counts.countBase(baseCall);
                }
            }

            // Pairs matched on exactly one side are only logged; the rest, matched on both or on
            // neither, add to the both-haplotype totals. Low-quality pairs fall in the neither
            // case because a low-quality base never sets a match.
            if (hapOneMatch ^ hapTwoMatch) {
                LOG.info("Homozygous variant is overlapped on both haplotypes "
                         + "by thesame read, but only matched on one haplotype{}{}{}{}{}{}",
                         LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER,
                         hapOneRead.toString(), LOG_MARKER, hapTwoRead.toString());
            } else {
                totalCounters.homSnpBothHaps++;
                if (hapOneMatch && hapTwoMatch) {
                    LOG.trace("Read aligns and matches SNP in both haplotypes {}",
                              hapOneRead.getReadName());
                    totalCounters.homSnpBothMatched++;
                } else {
                    LOG.trace("Read aligns to SNP in both haplotypes, " +
                              "and doesn't match in either {}",
                              hapOneRead.getReadName());
                }
            }
        }
        return counts;
    }

    /**
     * Generates allelic read counts for a heterozygous SNP; a homozygous
     * variant causes an IllegalArgumentException.
     *
     * @param recovery VariantRecovery object with the VCF record, genotype and
     *                 haplotype intervals of the variant
     * @param hapOneReads LinkedList of SAMRecords that overlap the current region of haplotype one
     *                     without pairing to a read overlapping the other haplotype.
     * @param hapTwoReads LinkedList of SAMRecords that overlap the current region of haplotype two
     *                    without pairing to a read overlapping the other haplotype.
     * @param pairedReads LinkedList of pairs of SAMRecords that overlap the SNP on both haplotypes
     * @return PhasedVariant object containing variant data and allelic counts
     */
    private PhasedVariant getAllelicCountsForHetSNP
        (VariantRecovery recovery,
         LinkedList hapOneReads,
         LinkedList hapTwoReads,
         LinkedList pairedReads) {

        // Mirror of the homozygous guard: this method accepts only genotypes carrying the
        // multiple-alleles flag.
        boolean homozygous = !recovery.genotype.hasMultipleAllelesFlag();
        boolean phased = recovery.genotype.isPhased();
        if (homozygous) {
            String message = "getAllelicCountsForHetSNP() called for homozygous SNP";
            LOG.error(message + " " + recovery.variant.getRawLine());
            throw new IllegalArgumentException(message);
        }

        // Each haplotype's own allele; only the first character is compared, since the variant is
        // a SNP.
        String hapOneSNPCall = recovery.genotype.alleleString(HaplotypeOrigin.HAP_ONE.ordinal());
        String hapTwoSNPCall = recovery.genotype.alleleString(HaplotypeOrigin.HAP_TWO.ordinal());
        char hapOneSNPBase = hapOneSNPCall.charAt(0);
        char hapTwoSNPBase = hapTwoSNPCall.charAt(0);
        int hapOnePosition = recovery.hapOneInterval.getStart();
        int hapTwoPosition = recovery.hapTwoInterval.getStart();

        // initialize counters
        PhasedVariant counts =
            new PhasedVariant(new Interval(recovery.variant.getChrom(),
                                           recovery.variant.getPosition(),
                                           recovery.variant.getPosition()),
                              recovery.variant.getVariantId(),
                              recovery.variant.getRefAllele(),
                              hapOneSNPCall, hapTwoSNPCall, hapOnePosition, hapTwoPosition,
                              recovery.genotype.getField("GT"));

        /*
         * process reads unique to haplotype one
         */

        for (Object object0 : hapOneReads) {
            SAMRecord read = (SAMRecord)object0;
            // The read's own haplotype allele goes first and the other haplotype's second, so an
            // opposite-allele count means the read showed the other haplotype's base.
            Triple scoredBase =
                scoreBaseAtPosition
                (read, hapOnePosition, hapOneSNPBase, hapTwoSNPBase,
                 phased, hapOneCounters);
            char readBase = ((Character)scoredBase.getSecond()).charValue();
            if (readBase == NO_BASE) {
                continue; // doesn't overlap SNP on haplotype one
            }
            String qualifiedRead = PhasedVariant.qualifiedReadName(read);
            int phredScore = ((Integer)scoredBase.getThird()).intValue();
            if (phredScore < snpQualThreshold) {
                counts.lowQualCount++;
                counts.lowQualReads.add(qualifiedRead);
                continue;
            }
            // A good-quality base differing from hap one's allele counts as uncertain even when it
            // equals hap two's allele, because this read aligned only to hap one.
            counts.countBase(readBase);
            if (((Boolean)scoredBase.getFirst()).booleanValue()) {
                // read supports first haplotype
                counts.hapOneCount++;
                counts.hapOneReads.add(qualifiedRead);
            } else {
                counts.uncertainCount++;
                counts.uncertainReads.add(qualifiedRead);
            }
        }

        /*
         * process reads unique to haplotype two
         */

        for (Object object0 : hapTwoReads) {
            SAMRecord read = (SAMRecord)object0;
            // Allele order is swapped relative to the hap one loop, so hap two's allele is the one
            // matched.
            Triple scoredBase =
                scoreBaseAtPosition(read, hapTwoPosition,
                                    hapTwoSNPBase, hapOneSNPBase,
                                    phased, hapTwoCounters);
            char readBase = ((Character)scoredBase.getSecond()).charValue();
            if (readBase == NO_BASE) {
                continue; // doesn't overlap SNP
            }
            String qualifiedRead = PhasedVariant.qualifiedReadName(read);
            int phredScore = ((Integer)scoredBase.getThird()).intValue();
            if (phredScore < snpQualThreshold) {
                counts.lowQualCount++;
                counts.lowQualReads.add(qualifiedRead);
                continue;
            }
            counts.countBase(readBase);
            if (((Boolean)scoredBase.getFirst()).booleanValue()) {
                // read supports second haplotype
                counts.hapTwoCount++;
                counts.hapTwoReads.add(qualifiedRead);
            } else {
                counts.uncertainCount++;
                counts.uncertainReads.add(qualifiedRead);
            }
        }

        /*
         * process reads overlapping specified snp on both haps
         */

        for (Object readPair0 : pairedReads) {
            Pair readPair = (Pair)readPair0;
            SAMRecord hapOneRead = (SAMRecord)readPair.getFirst();
            SAMRecord hapTwoRead = (SAMRecord)readPair.getSecond();
            Triple scoredBaseHapOne =
                scoreBaseAtPosition(hapOneRead, hapOnePosition,
                                    hapOneSNPBase, hapTwoSNPBase,
                                    phased, hapOneCounters);
            Triple scoredBaseHapTwo =
                scoreBaseAtPosition(hapTwoRead, hapTwoPosition,
                                    hapTwoSNPBase, hapOneSNPBase,
                                    phased, hapTwoCounters);
            boolean hapOneMatch = ((Boolean)scoredBaseHapOne.getFirst()).booleanValue();
            char hapOneBase = ((Character)scoredBaseHapOne.getSecond()).charValue();
            int hapOneQuality = ((Integer)scoredBaseHapOne.getThird()).intValue();
            boolean hapTwoMatch = ((Boolean)scoredBaseHapTwo.getFirst()).booleanValue();
            char hapTwoBase = ((Character)scoredBaseHapTwo.getSecond()).charValue();
            int hapTwoQuality = ((Integer)scoredBaseHapTwo.getThird()).intValue();

            if (hapOneBase == NO_BASE && hapTwoBase == NO_BASE) {
                continue; // this read never overlapped specified base
            }
            String qualifiedRead = PhasedVariant.qualifiedReadName(hapOneRead);
            boolean hapOneSufficient = hapOneQuality >= snpQualThreshold;
            boolean hapTwoSufficient = hapTwoQuality >= snpQualThreshold;
            if (!hapOneSufficient && !hapTwoSufficient) {
                counts.lowQualCount++;
                counts.lowQualReads.add(qualifiedRead);
            } else { // at least one read has sufficient quality, process allelic status
                char baseCall = NO_BASE;
                if (hapOneSufficient && hapTwoSufficient) {
                    int callIndex = ALLELE_NONE_INDEX;
                    // Matching on exactly one alignment credits that haplotype: with A on hap one
                    // and G on hap two, a read showing A on both alignments matches only hap one
                    // and is counted there.
                    if (hapOneMatch ^ hapTwoMatch) {
                        // matched on only one haplotype
                        if (hapOneMatch) {
                            baseCall = hapOneBase;
                            counts.hapOneCount++;
                            counts.hapOneReads.add(qualifiedRead);
                        } else {
                            baseCall = hapTwoBase;
                            counts.hapTwoCount++;
                            counts.hapTwoReads.add(qualifiedRead);
                        }
                    } else {
                        // Use the base if both alignments agree on it
                        if (hapOneBase == hapTwoBase) {
                            baseCall = hapOneBase;
                        } else {
                            baseCall = AMBIGUOUS_BASE;
                        }
                        // but the read is ambiguous in either case
                        counts.uncertainCount++;
                        counts.uncertainReads.add(qualifiedRead);

                        // Both-haplotype totals rise only when both sides passed quality and
                        // neither or both matched; one-sided reads and reads decided by one side's
                        // quality are not included.
                        if (recovery.genotype.isPhased()) {
                            totalCounters.phasedHetSnpBothHaps++;
                        } else {
                            totalCounters.unphasedHetSnpBothHaps++;
                        }
                        if (hapOneMatch && hapTwoMatch) {
                            // A read matching two different alleles at once is warned about and
                            // tallied separately as matched on both.
                            LOG.warn("Heterozygous SNP is overlapped and matched on "
                                     + "both haplotypes by the same read{}{}{}{}{}{}",
                                     LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER,
                                     hapOneRead.toString(), LOG_MARKER, hapTwoRead.toString());
                            if (recovery.genotype.isPhased()) {
                                totalCounters.phasedHetSnpBothMatched++;
                            } else {
                                totalCounters.unphasedHetSnpBothMatched++;
                            }
                        }
                    }
                } else if (hapOneSufficient) {
                    // Only hap one's base passed quality: a match credits hap one, and anything
                    // else is uncertain even if the base equals hap two's allele.
                    baseCall = hapOneBase;
                    if (hapOneMatch) {
                        counts.hapOneCount++;
                        counts.hapOneReads.add(qualifiedRead);
                    } else {
                        counts.uncertainCount++;
                        counts.uncertainReads.add(qualifiedRead);
                    }
                } else {
                    // Resolve reads as above, swapping roles of haplotypes
                    baseCall = hapTwoBase;
                    if (hapTwoMatch) {
                        counts.hapTwoCount++;
                        counts.hapTwoReads.add(qualifiedRead);
                    } else {
                        counts.uncertainCount++;
                        counts.uncertainReads.add(qualifiedRead);
                    }
                }
                if (baseCall != NO_BASE) {
                    counts.countBase(baseCall);
                }
            }
        }
        return counts;
    }

    /**
     * True when matching quality reaches indelMatchMinQualThreshold and is strictly more than the
     * configured fraction of all overlapped quality. With threshold 14 and fraction 0.5: good 30,
     * bad 10 passes (0.75); good 20, bad 20 fails (exactly 0.5); good 10, bad 0 fails the minimum.
     * A zero good sum fails the positive minimum first, so 0/0 is never computed.
     */
    private boolean hasSufficientSupport(int goodReadQualSum, int badReadQualSum) {
        return goodReadQualSum >= indelMatchMinQualThreshold &&
            (goodReadQualSum/(double)(goodReadQualSum + badReadQualSum)) > indelFractionMatchQualityThreshold;
    }

    /**
     * Generates allelic read counts for a homozygous indel; a heterozygous
     * variant causes an IllegalArgumentException.
     *
     * @param recovery VariantRecovery object containing VCF variant data
     * @param hapOneReads LinkedList of SAMRecords mapping to the indel region
     *                    of haplotype one without mapping to haplotype two
     * @param hapTwoReads LinkedList of SAMRecords mapping to the indel region
     *                    of haplotype two without mapping to haplotype one
     * @param pairedReads LinkedList of pairs of SAMRecords each containing
     *                    one element mapping to each haplotype
     * @return PhasedVariant object initialized with coverage counts
     */
    private PhasedVariant getAllelicCountsForHomIndel
        (VariantRecovery recovery,
         LinkedList hapOneReads,
         LinkedList hapTwoReads,
         LinkedList pairedReads) {

        boolean homozygous = !recovery.genotype.hasMultipleAllelesFlag();
        boolean phased = recovery.genotype.isPhased();
        if (!homozygous) {
            String message = "getAllelicCountsForHomIndel() called for heterozygous Indel";
            LOG.error(message + " " + recovery.variant.getRawLine());
            throw new IllegalArgumentException(message);
        }
        // One allele string for both haplotypes, passed as both alleles and as the prefix length,
        // so scoreAlleleAcrossRead files every overlapped base under index 0.
        String hapOneIndelCall = recovery.genotype.alleleString(HaplotypeOrigin.HAP_ONE.ordinal());
        int hapOnePosition = recovery.hapOneInterval.getStart();
        int hapTwoPosition = recovery.hapTwoInterval.getStart();

        // initialize counters
        PhasedVariant counts =
            new PhasedVariant(new Interval(recovery.variant.getChrom(),
                                           recovery.variant.getPosition(),
                                           recovery.variant.getPosition() +
                                           recovery.variant.getRefAllele().length() - 1),
                              recovery.variant.getVariantId(),
                              recovery.variant.getRefAllele(),
                              hapOneIndelCall, hapOneIndelCall, hapOnePosition, hapTwoPosition,
                              recovery.genotype.getField("GT"));

        /*
         * process reads unique to haplotype one
         */
        for (Object o : hapOneReads) {
            SAMRecord read = (SAMRecord)o;
            // The region runs from the haplotype start to that haplotype interval's end, so the
            // allele is compared along haplotype coordinates.
            Pair countPair =
                scoreAlleleAcrossRead(read, hapOnePosition, recovery.hapOneInterval.getEnd(),
                                      hapOneIndelCall.length(), 0,
                                      hapOneIndelCall, hapOneIndelCall,
                                      phased, hapOneCounters);
            int[] overlapCounts = (int[])((Pair)countPair.getFirst()).getSecond();
            int[] qualSums = (int[])((Pair)countPair.getSecond()).getFirst();
            int[] qualDiffs = (int[])((Pair)countPair.getSecond()).getSecond();
            String qualifiedRead = PhasedVariant.qualifiedReadName(read);
            // A read that overlaps the region without touching any allele base through its
            // alignment blocks is skipped entirely.
            if (overlapCounts[0] > 0) {
                // read overlaps the indel
                if (hasSufficientSupport(qualSums[0], qualDiffs[0])) {
                    LOG.info("Homozygous Indel matched by read mapping only to first haplotype {}{}{}{}",
                             LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER, read.toString());
                    counts.hapOneCount++;
                    counts.hapOneReads.add(qualifiedRead);
                } else {
                    // Overlapping the allele without enough matching quality counts as low quality
                    // rather than uncertain.
                    counts.lowQualCount++;
                    counts.lowQualReads.add(qualifiedRead);
                }
            }
        }

        /*
         * process reads unique to haplotype two
         */
        for (Object o : hapTwoReads) {
            // Same rule as the hap one loop, with hap two's coordinates and counters.
            SAMRecord read = (SAMRecord)o;
            Pair countPair =
                scoreAlleleAcrossRead(read, hapTwoPosition, recovery.hapTwoInterval.getEnd(),
                                      hapOneIndelCall.length(), 0,
                                      hapOneIndelCall, hapOneIndelCall,
                                      phased, hapTwoCounters);
            int[] overlapCounts = (int[])((Pair)countPair.getFirst()).getSecond();
            int[] qualSums = (int[])((Pair)countPair.getSecond()).getFirst();
            int[] qualDiffs = (int[])((Pair)countPair.getSecond()).getSecond();
            String qualifiedRead = PhasedVariant.qualifiedReadName(read);
            if (overlapCounts[0] > 0) {
                // read overlaps the indel
                if (hasSufficientSupport(qualSums[0], qualDiffs[0])) {
                    LOG.info("Homozygous Indel matched by read mapping only to second haplotype {}{}{}{}",
                             LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER, read.toString());
                    counts.hapTwoCount++;
                    counts.hapTwoReads.add(qualifiedRead);
                } else {
                    counts.lowQualCount++;
                    counts.lowQualReads.add(qualifiedRead);
                }
            }
        }

        /*
         * process reads overlapping specified indel on both haps
         */
        for (Object o : pairedReads) {
            Pair readPair = (Pair)o;
            SAMRecord hapOneRead = (SAMRecord)readPair.getFirst();
            SAMRecord hapTwoRead = (SAMRecord)readPair.getSecond();
            Pair pairCountsOne =
                scoreAlleleAcrossRead(hapOneRead, hapOnePosition, recovery.hapOneInterval.getEnd(),
                                      hapOneIndelCall.length(), 0,
                                      hapOneIndelCall, hapOneIndelCall,
                                      phased, hapOneCounters);
            Pair pairCountsTwo =
                scoreAlleleAcrossRead(hapTwoRead, hapTwoPosition, recovery.hapTwoInterval.getEnd(),
                                      hapOneIndelCall.length(), 0,
                                      hapOneIndelCall, hapOneIndelCall,
                                      phased, hapTwoCounters);
            int[] overlapCountsOne = (int[])((Pair)pairCountsOne.getFirst()).getSecond();
            int[] qualSumsOne = (int[])((Pair)pairCountsOne.getSecond()).getFirst();
            int[] qualDiffsOne = (int[])((Pair)pairCountsOne.getSecond()).getSecond();
            int[] overlapCountsTwo = (int[])((Pair)pairCountsTwo.getFirst()).getSecond();
            int[] qualSumsTwo = (int[])((Pair)pairCountsTwo.getSecond()).getFirst();
            int[] qualDiffsTwo = (int[])((Pair)pairCountsTwo.getSecond()).getSecond();
            // Either side overlapping is enough; a side that does not overlap has zero sums and so
            // never counts as a match.
            if (overlapCountsOne[0] > 0 || overlapCountsTwo[0] > 0) {
                // read overlaps the indel on at least one hap
                boolean hapOneMatch = hasSufficientSupport(qualSumsOne[0], qualDiffsOne[0]);
                boolean hapTwoMatch = hasSufficientSupport(qualSumsTwo[0], qualDiffsTwo[0]);
                String qualifiedRead = PhasedVariant.qualifiedReadName(hapOneRead);

                if (hapOneMatch || hapTwoMatch) {
                    // At least one read good enough to count
                    if (hapOneMatch ^ hapTwoMatch) {
                        LOG.info("Homozygous variant is overlapped on both haplotypes "
                                 + "by thesame read, but only matched on one haplotype{}{}{}{}{}{}",
                                 LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER,
                                 hapOneRead.toString(), LOG_MARKER, hapTwoRead.toString());
                        // A match on one side only credits that haplotype.
                        if (hapOneMatch) {
                            counts.hapOneCount++;
                            counts.hapOneReads.add(qualifiedRead);
                        } else {
                            counts.hapTwoCount++;
                            counts.hapTwoReads.add(qualifiedRead);
                        }
                    } else {
                        // Reaching this branch means both sides passed, and with identical alleles
                        // the read cannot be assigned, so it is uncertain and counted among
                        // both-haplotype reads.
                        counts.uncertainCount++;
                        counts.uncertainReads.add(qualifiedRead);
                        totalCounters.homIndelBothHaps++;
                        if (hapOneMatch && hapTwoMatch) {
                            LOG.trace("Read aligns and matches Indel in both haplotypes {}",
                                      hapOneRead.getReadName());
                            totalCounters.homIndelBothMatched++;
                        } else {
                            LOG.trace("Read aligns to Indel in both haplotypes, " +
                                      "and doesn't match in either {}",
                                      hapOneRead.getReadName());
                        }
                    }
                } else {
                    // Neither read is sufficiently good
                    counts.lowQualCount++;
                    counts.lowQualReads.add(qualifiedRead);
                }
            }
        }
        return counts;
    }

    /**
     * Generates allelic read counts for a homozygous indel, trying to assign
     * reads matching on both haplotypes from the mismatch quality scores.
     */
    private PhasedVariant getAllelicCountsForHomIndelTieBroken
        (VariantRecovery recovery,
         LinkedList hapOneReads,
         LinkedList hapTwoReads,
         LinkedList pairedReads) {

        boolean homozygous = !recovery.genotype.hasMultipleAllelesFlag();
        boolean phased = recovery.genotype.isPhased();
        if (!homozygous) {
            String message = "getAllelicCountsForHomIndel() called for heterozygous Indel";
            LOG.error(message + " " + recovery.variant.getRawLine());
            throw new IllegalArgumentException(message);
        }
        String hapOneIndelCall = recovery.genotype.alleleString(HaplotypeOrigin.HAP_ONE.ordinal());
        int hapOnePosition = recovery.hapOneInterval.getStart();
        int hapTwoPosition = recovery.hapTwoInterval.getStart();

        // initialize counters
        PhasedVariant counts =
            new PhasedVariant(new Interval(recovery.variant.getChrom(),
                                           recovery.variant.getPosition(),
                                           recovery.variant.getPosition() +
                                           recovery.variant.getRefAllele().length() - 1),
                              recovery.variant.getVariantId(),
                              recovery.variant.getRefAllele(),
                              hapOneIndelCall, hapOneIndelCall, hapOnePosition, hapTwoPosition,
                              recovery.genotype.getField("GT"));

        /*
         * process reads unique to haplotype one
         */
        for (Object o : hapOneReads) {
            // Single-haplotype reads here follow exactly the rules of getAllelicCountsForHomIndel;
            // only paired reads passing on both sides are handled differently.
            SAMRecord read = (SAMRecord)o;
            Pair countPair =
                scoreAlleleAcrossRead(read, hapOnePosition, recovery.hapOneInterval.getEnd(),
                                      hapOneIndelCall.length(), 0,
                                      hapOneIndelCall, hapOneIndelCall,
                                      phased, hapOneCounters);
            int[] overlapCounts = (int[])((Pair)countPair.getFirst()).getSecond();
            int[] qualSums = (int[])((Pair)countPair.getSecond()).getFirst();
            int[] qualDiffs = (int[])((Pair)countPair.getSecond()).getSecond();
            String qualifiedRead = PhasedVariant.qualifiedReadName(read);
            if (overlapCounts[0] > 0) {
                // read overlaps the indel
                if (hasSufficientSupport(qualSums[0], qualDiffs[0])) {
                    LOG.info("Homozygous Indel matched by read mapping only to first haplotype {}{}{}{}",
                             LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER, read.toString());
                    counts.hapOneCount++;
                    counts.hapOneReads.add(qualifiedRead);
                } else {
                    counts.lowQualCount++;
                    counts.lowQualReads.add(qualifiedRead);
                }
            }
        }

        /*
         * process reads unique to haplotype two
         */
        for (Object o : hapTwoReads) {
            SAMRecord read = (SAMRecord)o;
            Pair countPair =
                scoreAlleleAcrossRead(read, hapTwoPosition, recovery.hapTwoInterval.getEnd(),
                                      hapOneIndelCall.length(), 0,
                                      hapOneIndelCall, hapOneIndelCall,
                                      phased, hapTwoCounters);
            int[] overlapCounts = (int[])((Pair)countPair.getFirst()).getSecond();
            int[] qualSums = (int[])((Pair)countPair.getSecond()).getFirst();
            int[] qualDiffs = (int[])((Pair)countPair.getSecond()).getSecond();
            String qualifiedRead = PhasedVariant.qualifiedReadName(read);
            if (overlapCounts[0] > 0) {
                // read overlaps the indel
                if (hasSufficientSupport(qualSums[0], qualDiffs[0])) {
                    LOG.info("Homozygous Indel matched by read mapping only to second haplotype {}{}{}{}",
                             LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER, read.toString());
                    counts.hapTwoCount++;
                    counts.hapTwoReads.add(qualifiedRead);
                } else {
                    counts.lowQualCount++;
                    counts.lowQualReads.add(qualifiedRead);
                }
            }
        }

        /*
         * process reads overlapping specified indel on both haps
         */
        for (Object o : pairedReads) {
            Pair readPair = (Pair)o;
            SAMRecord hapOneRead = (SAMRecord)readPair.getFirst();
            SAMRecord hapTwoRead = (SAMRecord)readPair.getSecond();
            Pair pairCountsOne =
                scoreAlleleAcrossRead(hapOneRead, hapOnePosition, recovery.hapOneInterval.getEnd(),
                                      hapOneIndelCall.length(), 0,
                                      hapOneIndelCall, hapOneIndelCall,
                                      phased, hapOneCounters);
            Pair pairCountsTwo =
                scoreAlleleAcrossRead(hapTwoRead, hapTwoPosition, recovery.hapTwoInterval.getEnd(),
                                      hapOneIndelCall.length(), 0,
                                      hapOneIndelCall, hapOneIndelCall,
                                      phased, hapTwoCounters);
            int[] overlapCountsOne = (int[])((Pair)pairCountsOne.getFirst()).getSecond();
            int[] qualSumsOne = (int[])((Pair)pairCountsOne.getSecond()).getFirst();
            int[] qualDiffsOne = (int[])((Pair)pairCountsOne.getSecond()).getSecond();
            int[] overlapCountsTwo = (int[])((Pair)pairCountsTwo.getFirst()).getSecond();
            int[] qualSumsTwo = (int[])((Pair)pairCountsTwo.getSecond()).getFirst();
            int[] qualDiffsTwo = (int[])((Pair)pairCountsTwo.getSecond()).getSecond();
            if (overlapCountsOne[0] > 0 || overlapCountsTwo[0] > 0) {
                // read overlaps the indel on at least one hap
                boolean hapOneMatch = hasSufficientSupport(qualSumsOne[0], qualDiffsOne[0]);
                boolean hapTwoMatch = hasSufficientSupport(qualSumsTwo[0], qualDiffsTwo[0]);
                String qualifiedRead = PhasedVariant.qualifiedReadName(hapOneRead);

                if (hapOneMatch || hapTwoMatch) {
                    // At least one read good enough to count
                    if (hapOneMatch ^ hapTwoMatch) {
                        LOG.info("Homozygous variant is overlapped on both haplotypes "
                                 + "by thesame read, but only matched on one haplotype{}{}{}{}{}{}",
                                 LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER,
                                 hapOneRead.toString(), LOG_MARKER, hapTwoRead.toString());
                        if (hapOneMatch) {
                            counts.hapOneCount++;
                            counts.hapOneReads.add(qualifiedRead);
                        } else {
                            counts.hapTwoCount++;
                            counts.hapTwoReads.add(qualifiedRead);
                        }
                    } else {
                        // Counted as a both-haplotype read whether or not the tie is then broken;
                        // only an unbroken tie adds to homIndelBothMatched.
                        totalCounters.homIndelBothHaps++;
                        if (hapOneMatch && hapTwoMatch) {
                            // matched on both haplotypes, try to break the tie on mismatch qualities
                            boolean brokeTie = false;
                            // A tie break needs some mismatching quality on at least one side; two
                            // flawless alignments stay tied.
                            if (qualDiffsOne[0] > 0 || qualDiffsTwo[0] > 0) {
                                // The two mismatch quality sums are combined by
                                // GenomicUtils.pseudocountLogSum into a log10 score read against
                                // both cutoffs: at or above log10TieBreakProbability gives hap
                                // one, at or below log10TieBreakComplement gives hap two, and
                                // between them the tie stands. With the default 0.95 the upper
                                // cutoff is about -0.0223.
                                double log10ProbCorrect =
                                    GenomicUtils.pseudocountLogSum(qualDiffsOne[0], qualDiffsTwo[0]);
                                if (log10ProbCorrect >= log10TieBreakProbability) {
                                    LOG.trace("Broke tie on mismatches -- read aligns to Hom Indel "
                                              + "in both haplotypes, and assigned to hap one {}",
                                              hapOneRead.getReadName());
                                    counts.hapOneCount++;
                                    counts.hapOneReads.add(qualifiedRead);
                                    brokeTie = true;
                                } else if (log10ProbCorrect <= log10TieBreakComplement) {
                                    LOG.trace("Broke tie on mismatches -- read aligns to Hom Indel "
                                              + "in both haplotypes, and assigned to hap two {}",
                                              hapTwoRead.getReadName());
                                    counts.hapTwoCount++;
                                    counts.hapTwoReads.add(qualifiedRead);
                                    brokeTie = true;
                                }
                            }
                            // An unbroken tie leaves the read uncertain.
                            if (!brokeTie) {
                                LOG.trace("Read aligns and matches Hom Indel in both haplotypes {}",
                                          hapOneRead.getReadName());
                                totalCounters.homIndelBothMatched++;
                                counts.uncertainCount++;
                                counts.uncertainReads.add(qualifiedRead);
                            }
                        } else {
                            LOG.trace("Read aligns to Hom Indel in both haplotypes, " +
                                      "and doesn't match in either {}",
                                      hapOneRead.getReadName());
                            counts.uncertainCount++;
                            counts.uncertainReads.add(qualifiedRead);
                        }
                    }
                } else {
                    // reads fail quality necessary to assign any count
                    counts.lowQualCount++;
                    counts.lowQualReads.add(qualifiedRead);
                }
            }
        }
        return counts;
    }

    /**
     * Generates allelic read counts for a heterozygous indel; a homozygous
     * variant causes an IllegalArgumentException.
     *
     * @param recovery objects containing VCF data and haplotype intervals for variant
     * @param hapOneReads LinkedList of SAMRecords mapping only to haplotype one
     * @param hapTwoReads LinkedList of SAMRecords mapping only to haplotype two
     * @param pairedReads LinkedList of pairs of SAMRecords that overlap the allele
     *                    on both haplotypes
     * @return PhasedVariant object containing variant data and allelic counts
     */
    private PhasedVariant getAllelicCountsForHetIndel
        (VariantRecovery recovery,
         LinkedList hapOneReads,
         LinkedList hapTwoReads,
         LinkedList pairedReads) {

        boolean homozygous = !recovery.genotype.hasMultipleAllelesFlag();
        boolean phased = recovery.genotype.isPhased();
        if (homozygous) {
            String message = "getAllelicCountsForHetIndel() called for homozygous Indel";
            LOG.error(message + " " + recovery.variant.getRawLine());
            throw new IllegalArgumentException(message);
        }

        String hapOneIndelCall = recovery.genotype.alleleString(HaplotypeOrigin.HAP_ONE.ordinal());
        String hapTwoIndelCall = recovery.genotype.alleleString(HaplotypeOrigin.HAP_TWO.ordinal());
        int hapOnePosition = recovery.hapOneInterval.getStart();
        int hapTwoPosition = recovery.hapTwoInterval.getStart();

        // initialize matching variables
        String prefix = Strings.commonPrefix(hapOneIndelCall, hapTwoIndelCall);
        String suffix = Strings.commonSuffix(hapOneIndelCall.substring(prefix.length()),
                                             hapTwoIndelCall.substring(prefix.length()));

        // initialize counters
        PhasedVariant counts =
            new PhasedVariant(new Interval(recovery.variant.getChrom(),
                                           recovery.variant.getPosition(),
                                           recovery.variant.getPosition() +
                                           recovery.variant.getRefAllele().length() - 1),
                              recovery.variant.getVariantId(),
                              recovery.variant.getRefAllele(),
                              hapOneIndelCall, hapTwoIndelCall, hapOnePosition, hapTwoPosition,
                              recovery.genotype.getField("GT"));

        /*
         * process reads unique to haplotype one
         */

        for (Object object0 : hapOneReads) {
            SAMRecord read = (SAMRecord)object0;
            // Passes the shared lengths so bases are filed by segment; the other haplotype's
            // allele only decides whether scoreAlleleAcrossRead treats the call as homozygous.
            Pair pairCounts =
                scoreAlleleAcrossRead(read, hapOnePosition, recovery.hapOneInterval.getEnd(),
                                      prefix.length(), suffix.length(),
                                      hapOneIndelCall, hapTwoIndelCall,
                                      phased, hapOneCounters);
            int[] overlapCounts = (int[])((Pair)pairCounts.getFirst()).getSecond();
            int[] goodReadQuals = (int[])((Pair)pairCounts.getSecond()).getFirst();
            int[] badReadQuals = (int[])((Pair)pairCounts.getSecond()).getSecond();

            // Prefix and suffix quality sums are pooled as the external evidence, while the unique
            // segment at index 1 is judged on its own.
            int externalSequenceMatchesOne = goodReadQuals[0] + goodReadQuals[2];
            int externalSequenceWrongOne = badReadQuals[0] + badReadQuals[2];
            String qualifiedRead = PhasedVariant.qualifiedReadName(read);

            // A read touching no allele base through its blocks is ignored.
            if (overlapCounts[0] + overlapCounts[1] + overlapCounts[2] > 0) {
                // read overlaps some part of the allele
                if (goodReadQuals[1] >= indelMatchMinQualThreshold ||
                    externalSequenceMatchesOne >= indelMatchMinQualThreshold) {
                    // Past the minimum gate, which needs the unique or the external matching
                    // quality to reach the threshold, a read touching unique bases needs unique
                    // support and, if it also touched the flanks, external support as well.
                    if (overlapCounts[1] > 0) { // overlaps unique bases of haplotype one
                        if (hasSufficientSupport(goodReadQuals[1], badReadQuals[1]) &&
                            (overlapCounts[0] + overlapCounts[2] == 0 ||
                             hasSufficientSupport(externalSequenceMatchesOne, externalSequenceWrongOne))) {
                            counts.hapOneCount++;
                            counts.hapOneReads.add(qualifiedRead);
                        } else {
                            counts.uncertainCount++;
                            counts.uncertainReads.add(qualifiedRead);
                        }
                    } else if (hasSufficientSupport(externalSequenceMatchesOne, externalSequenceWrongOne)) {
                        // A read touching only shared prefix or suffix bases is credited to this
                        // haplotype on external support alone.
                        counts.hapOneCount++;
                        counts.hapOneReads.add(qualifiedRead);
                    } else {
                        counts.uncertainCount++;
                        counts.uncertainReads.add(qualifiedRead);
                    }
                } else {
                    // low qual to support anything
                    counts.lowQualCount++;
                    counts.lowQualReads.add(qualifiedRead);
                }
            }
        }

        /*
         * process reads unique to haplotype two
         */

        for (Object object0 : hapTwoReads) {
            SAMRecord read = (SAMRecord)object0;
            // Hap two mirror: its own allele first and hap one's second, with the same shared
            // prefix and suffix lengths.
            Pair pairCounts =
                scoreAlleleAcrossRead(read, hapTwoPosition, recovery.hapTwoInterval.getEnd(),
                                      prefix.length(), suffix.length(),
                                      hapTwoIndelCall, hapOneIndelCall,
                                      phased, hapTwoCounters);
            int[] overlapCounts = (int[])((Pair)pairCounts.getFirst()).getSecond();
            int[] goodReadQuals = (int[])((Pair)pairCounts.getSecond()).getFirst();
            int[] badReadQuals = (int[])((Pair)pairCounts.getSecond()).getSecond();

            int externalSequenceMatchesOne = goodReadQuals[0] + goodReadQuals[2];
            int externalSequenceWrongOne = badReadQuals[0] + badReadQuals[2];
            String qualifiedRead = PhasedVariant.qualifiedReadName(read);

            if (overlapCounts[0] + overlapCounts[1] + overlapCounts[2] > 0) {
                // read overlaps some part of the allele
                if (goodReadQuals[1] >= indelMatchMinQualThreshold ||
                    externalSequenceMatchesOne >= indelMatchMinQualThreshold) {
                    if (overlapCounts[1] > 0) { // overlaps unique bases of haplotype two
                        if (hasSufficientSupport(goodReadQuals[1], badReadQuals[1]) &&
                            (overlapCounts[0] + overlapCounts[2] == 0 ||
                             hasSufficientSupport(externalSequenceMatchesOne, externalSequenceWrongOne))) {
                            counts.hapTwoCount++;
                            counts.hapTwoReads.add(qualifiedRead);
                        } else {
                            counts.uncertainCount++;
                            counts.uncertainReads.add(qualifiedRead);
                        }
                    } else if (hasSufficientSupport(externalSequenceMatchesOne, externalSequenceWrongOne)) {
                        counts.hapTwoCount++;
                        counts.hapTwoReads.add(qualifiedRead);
                    } else {
                        counts.uncertainCount++;
                        counts.uncertainReads.add(qualifiedRead);
                    }
                } else {
                    // low qual to support anything
                    counts.lowQualCount++;
                    counts.lowQualReads.add(qualifiedRead);
                }
            }
        }

        /*
         * process reads overlapping specified indel on both haps
         */

        for (Object object0 : pairedReads) {
            Pair readPair = (Pair)object0;
            SAMRecord hapOneRead = (SAMRecord)readPair.getFirst();
            SAMRecord hapTwoRead = (SAMRecord)readPair.getSecond();
            Pair pairCountsOne =
                scoreAlleleAcrossRead(hapOneRead, hapOnePosition, recovery.hapOneInterval.getEnd(),
                                      prefix.length(), suffix.length(),
                                      hapOneIndelCall, hapTwoIndelCall,
                                      phased, hapOneCounters);
            Pair pairCountsTwo =
                scoreAlleleAcrossRead(hapTwoRead, hapTwoPosition, recovery.hapTwoInterval.getEnd(),
                                      prefix.length(), suffix.length(),
                                      hapTwoIndelCall, hapOneIndelCall,
                                      phased, hapTwoCounters);
            // Match counts are read too, because the tie break below derives unique-segment
            // mismatches as overlapped minus matched.
            int[] matchCountsOne = (int[])((Pair)pairCountsOne.getFirst()).getFirst();
            int[] overlapCountsOne = (int[])((Pair)pairCountsOne.getFirst()).getSecond();
            int[] goodReadQualsOne = (int[])((Pair)pairCountsOne.getSecond()).getFirst();
            int[] badReadQualsOne = (int[])((Pair)pairCountsOne.getSecond()).getSecond();
            int externalSequenceMatchesOne = goodReadQualsOne[0] + goodReadQualsOne[2];
            int externalSequenceWrongOne = badReadQualsOne[0] + badReadQualsOne[2];
            int[] matchCountsTwo = (int[])((Pair)pairCountsTwo.getFirst()).getFirst();
            int[] overlapCountsTwo = (int[])((Pair)pairCountsTwo.getFirst()).getSecond();
            int[] goodReadQualsTwo = (int[])((Pair)pairCountsTwo.getSecond()).getFirst();
            int[] badReadQualsTwo = (int[])((Pair)pairCountsTwo.getSecond()).getSecond();
            int externalSequenceMatchesTwo = goodReadQualsTwo[0] + goodReadQualsTwo[2];
            int externalSequenceWrongTwo = badReadQualsTwo[0] + badReadQualsTwo[2];
            String qualifiedRead = PhasedVariant.qualifiedReadName(hapOneRead);

            // Considered when either alignment touches any allele base.
            if (overlapCountsOne[0] + overlapCountsOne[1] + overlapCountsOne[2] > 0 ||
                overlapCountsTwo[0] + overlapCountsTwo[1] + overlapCountsTwo[2] > 0) {
                // read overlaps some part of the allele of either hap
                if (goodReadQualsOne[1] < indelMatchMinQualThreshold &&
                    externalSequenceMatchesOne < indelMatchMinQualThreshold &&
                    goodReadQualsTwo[1] < indelMatchMinQualThreshold &&
                    externalSequenceMatchesTwo < indelMatchMinQualThreshold) {
                    // low qual on both haplotypes to support anything
                    counts.lowQualCount++;
                    counts.lowQualReads.add(qualifiedRead);
                    // A pair failing the minimum gate on all four quality sums is low quality and
                    // skips the attribution below.
                    continue;
                }
                // ok means a side's evidence supports its haplotype by the same rules as the
                // unpaired loops; veryOk additionally means the support came through unique bases.
                boolean okOne = false;
                boolean okTwo = false;
                boolean veryOkOne = false; // match at internal segment was unique
                boolean veryOkTwo = false; // match at internal segment was unique
                // first check one
                if (overlapCountsOne[1] > 0) { // overlaps unique bases of haplotype one
                    if (hasSufficientSupport(goodReadQualsOne[1], badReadQualsOne[1]) &&
                        (overlapCountsOne[0] + overlapCountsOne[2] == 0 ||
                         hasSufficientSupport(externalSequenceMatchesOne, externalSequenceWrongOne))) {
                        okOne = true;
                        veryOkOne = true;
                    }
                } else if (hasSufficientSupport(externalSequenceMatchesOne, externalSequenceWrongOne)) {
                    okOne = true;
                }
                // then check two
                if (overlapCountsTwo[1] > 0) { // overlaps unique bases of haplotype two
                    if (hasSufficientSupport(goodReadQualsTwo[1], badReadQualsTwo[1]) &&
                        (overlapCountsTwo[0] + overlapCountsTwo[2] == 0 ||
                         hasSufficientSupport(externalSequenceMatchesTwo, externalSequenceWrongTwo))) {
                        okTwo = true;
                        veryOkTwo = true;
                    }
                } else if (hasSufficientSupport(externalSequenceMatchesTwo, externalSequenceWrongTwo)) {
                    okTwo = true;
                }
                // then process status
                if (okOne ^ okTwo) { // if only one was good enough, go with it
                    // Support on exactly one side decides the read.
                    if (okOne) {
                        counts.hapOneCount++;
                        counts.hapOneReads.add(qualifiedRead);
                    } else {
                        counts.hapTwoCount++;
                        counts.hapTwoReads.add(qualifiedRead);
                    }
                } else if (okOne && okTwo && (veryOkOne || veryOkTwo)) {
                    // matched on both haplotypes; break the tie if one haplotype matches
                    // its unique bases without mismatch and with clearly better quality
                    int mismatchesOne = overlapCountsOne[1] - matchCountsOne[1];
                    int mismatchesTwo = overlapCountsTwo[1] - matchCountsTwo[1];
                    // The tie is broken only for a side with at least one matched unique base, no
                    // unique mismatch, a mismatch on the other side, and unique matching quality
                    // ahead by more than indelMatchMinQualThreshold: 60 against 20 with threshold
                    // 14 differs by 40 and gives hap one.
                    if (breakIndelTies && matchCountsOne[1] > 0 && mismatchesOne == 0 && mismatchesTwo > 0 &&
                        (goodReadQualsOne[1] - goodReadQualsTwo[1]) > indelMatchMinQualThreshold) {
                        LOG.info("Heterozygous Indel is overlapped and matched on both haplotypes by the same read -- broke tie {}{}{}{}{}{}",
                                 LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER,
                                 hapOneRead.toString(), LOG_MARKER, hapTwoRead.toString());
                        counts.hapOneCount++;
                        counts.hapOneReads.add(qualifiedRead);
                    } else if (breakIndelTies && matchCountsTwo[1] > 0 && mismatchesTwo == 0 && mismatchesOne > 0 &&
                               (goodReadQualsTwo[1] - goodReadQualsOne[1]) > indelMatchMinQualThreshold) {
                        LOG.info("Heterozygous Indel is overlapped and matched on both haplotypes by the same read -- broke tie {}{}{}{}{}{}",
                                 LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER,
                                 hapOneRead.toString(), LOG_MARKER, hapTwoRead.toString());
                        counts.hapTwoCount++;
                        counts.hapTwoReads.add(qualifiedRead);
                    } else {
                        LOG.warn("Heterozygous Indel is overlapped and matched on both haplotypes by the same read -- tie not broken {}{}{}{}{}{}",
                                 LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER,
                                 hapOneRead.toString(), LOG_MARKER, hapTwoRead.toString());
                        counts.uncertainCount++;
                        counts.uncertainReads.add(qualifiedRead);
                    }
                    // In this branch both the both-haplotype and the both-matched totals rise
                    // whether or not the tie was broken.
                    if (recovery.genotype.isPhased()) {
                        totalCounters.phasedHetIndelBothHaps++;
                        totalCounters.phasedHetIndelBothMatched++;
                    } else {
                        totalCounters.unphasedHetIndelBothHaps++;
                        totalCounters.unphasedHetIndelBothMatched++;
                    }
                } else {
                    // Reached when neither side is supported, or both are supported only through
                    // shared prefix or suffix bases; the read is uncertain and the both-matched
                    // total rises only in the second case.
                    counts.uncertainCount++;
                    counts.uncertainReads.add(qualifiedRead);
                    if (okOne && okTwo) {
                        LOG.warn("Heterozygous Indel is overlapped and common subsequences are matched on "
                                 + "both haplotypes by the same read -- tie not broken {}{}{}{}{}{}",
                                 LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER,
                                 hapOneRead.toString(), LOG_MARKER, hapTwoRead.toString());
                        if (recovery.genotype.isPhased()) {
                            totalCounters.phasedHetIndelBothMatched++;
                        } else {
                            totalCounters.unphasedHetIndelBothMatched++;
                        }
                    }
                    if (recovery.genotype.isPhased()) {
                        totalCounters.phasedHetIndelBothHaps++;
                    } else {
                        totalCounters.unphasedHetIndelBothHaps++;
                    }
                } // process status check
            } // count some matching
        }
        return counts;
    }

    /**
     * Generates allelic read counts for a heterozygous indel, breaking ties for
     * reads matching on both haplotypes from the mismatch quality scores.
     *
     * @param recovery Holds VCF data and haplotype intervals for variant
     * @param hapOneReads LinkedList of SAMRecords mapping only to haplotype one
     * @param hapTwoReads LinkedList of SAMRecords mapping only to haplotype two
     * @param pairedReads LinkedList of pairs of SAMRecords that overlap the allele
     *                    on both haplotypes
     * @return PhasedVariant object containing variant data and allelic counts
     */
    private PhasedVariant getAllelicCountsForHetIndelTieBroken
        (VariantRecovery recovery,
         LinkedList hapOneReads,
         LinkedList hapTwoReads,
         LinkedList pairedReads) {

        boolean homozygous = !recovery.genotype.hasMultipleAllelesFlag();
        boolean phased = recovery.genotype.isPhased();
        if (homozygous) {
            String message = "getAllelicCountsForHetIndel() called for homozygous Indel";
            LOG.error(message + " " + recovery.variant.getRawLine());
            throw new IllegalArgumentException(message);
        }

        // Alleles and the shared prefix and suffix are derived as in getAllelicCountsForHetIndel,
        // and unpaired reads follow the same rules there; only the tie break for paired reads
        // differs.
        String hapOneIndelCall = recovery.genotype.alleleString(HaplotypeOrigin.HAP_ONE.ordinal());
        String hapTwoIndelCall = recovery.genotype.alleleString(HaplotypeOrigin.HAP_TWO.ordinal());
        int hapOnePosition = recovery.hapOneInterval.getStart();
        int hapTwoPosition = recovery.hapTwoInterval.getStart();

        // initialize matching variables
        String prefix = Strings.commonPrefix(hapOneIndelCall, hapTwoIndelCall);
        String suffix = Strings.commonSuffix(hapOneIndelCall.substring(prefix.length()),
                                             hapTwoIndelCall.substring(prefix.length()));

        // initialize counters
        PhasedVariant counts =
            new PhasedVariant(new Interval(recovery.variant.getChrom(),
                                           recovery.variant.getPosition(),
                                           recovery.variant.getPosition() +
                                           recovery.variant.getRefAllele().length() - 1),
                              recovery.variant.getVariantId(),
                              recovery.variant.getRefAllele(),
                              hapOneIndelCall, hapTwoIndelCall, hapOnePosition, hapTwoPosition,
                              recovery.genotype.getField("GT"));

        /*
         * process reads unique to haplotype one
         */

        for (Object object0 : hapOneReads) {
            SAMRecord read = (SAMRecord)object0;
            Pair pairCounts =
                scoreAlleleAcrossRead(read, hapOnePosition, recovery.hapOneInterval.getEnd(),
                                      prefix.length(), suffix.length(),
                                      hapOneIndelCall, hapTwoIndelCall,
                                      phased, hapOneCounters);
            // overlapCounts holds the bases overlapped per segment, while
            // goodReadQuals and badReadQuals hold the matching and mismatching quality sums. Index
            // 0 is the prefix, 1 the unique segment, 2 the suffix.
            int[] overlapCounts = (int[])((Pair)pairCounts.getFirst()).getSecond();
            int[] goodReadQuals = (int[])((Pair)pairCounts.getSecond()).getFirst();
            int[] badReadQuals = (int[])((Pair)pairCounts.getSecond()).getSecond();

            int externalSequenceMatchesOne = goodReadQuals[0] + goodReadQuals[2];
            int externalSequenceWrongOne = badReadQuals[0] + badReadQuals[2];

            String qualifiedRead = PhasedVariant.qualifiedReadName(read);
            if (overlapCounts[0] + overlapCounts[1] + overlapCounts[2] > 0) {
                // read overlaps some part of the allele
                if (goodReadQuals[1] >= indelMatchMinQualThreshold ||
                    externalSequenceMatchesOne >= indelMatchMinQualThreshold) {
                    if (overlapCounts[1] > 0) { // overlaps unique bases of haplotype one
                        if (hasSufficientSupport(goodReadQuals[1], badReadQuals[1]) &&
                            (overlapCounts[0] + overlapCounts[2] == 0 ||
                             hasSufficientSupport(externalSequenceMatchesOne, externalSequenceWrongOne))) {
                            counts.hapOneCount++;
                            counts.hapOneReads.add(qualifiedRead);
                        } else {
                            counts.uncertainCount++;
                            counts.uncertainReads.add(qualifiedRead);
                        }
                    } else if (hasSufficientSupport(externalSequenceMatchesOne, externalSequenceWrongOne)) {
                        counts.hapOneCount++;
                        counts.hapOneReads.add(qualifiedRead);
                    } else {
                        counts.uncertainCount++;
                        counts.uncertainReads.add(qualifiedRead);
                    }
                } else {
                    // low qual to support anything
                    counts.lowQualCount++;
                    counts.lowQualReads.add(qualifiedRead);
                }
            }
        }

        /*
         * process reads unique to haplotype two
         */

        for (Object object0 : hapTwoReads) {
            SAMRecord read = (SAMRecord)object0;
            Pair pairCounts =
                scoreAlleleAcrossRead(read, hapTwoPosition, recovery.hapTwoInterval.getEnd(),
                                      prefix.length(), suffix.length(),
                                      hapTwoIndelCall, hapOneIndelCall,
                                      phased, hapTwoCounters);
            // Same unpacking as the hap one loop, for hap two's alignment of its own allele.
            int[] overlapCounts = (int[])((Pair)pairCounts.getFirst()).getSecond();
            int[] goodReadQuals = (int[])((Pair)pairCounts.getSecond()).getFirst();
            int[] badReadQuals = (int[])((Pair)pairCounts.getSecond()).getSecond();

            int externalSequenceMatchesOne = goodReadQuals[0] + goodReadQuals[2];
            int externalSequenceWrongOne = badReadQuals[0] + badReadQuals[2];
            String qualifiedRead = PhasedVariant.qualifiedReadName(read);

            if (overlapCounts[0] + overlapCounts[1] + overlapCounts[2] > 0) {
                // read overlaps some part of the allele
                if (goodReadQuals[1] >= indelMatchMinQualThreshold ||
                    externalSequenceMatchesOne >= indelMatchMinQualThreshold) {
                    if (overlapCounts[1] > 0) { // overlaps unique bases of haplotype two
                        if (hasSufficientSupport(goodReadQuals[1], badReadQuals[1]) &&
                            (overlapCounts[0] + overlapCounts[2] == 0 ||
                             hasSufficientSupport(externalSequenceMatchesOne, externalSequenceWrongOne))) {
                            counts.hapTwoCount++;
                            counts.hapTwoReads.add(qualifiedRead);
                        } else {
                            counts.uncertainCount++;
                            counts.uncertainReads.add(qualifiedRead);
                        }
                    } else if (hasSufficientSupport(externalSequenceMatchesOne, externalSequenceWrongOne)) {
                        counts.hapTwoCount++;
                        counts.hapTwoReads.add(qualifiedRead);
                    } else {
                        counts.uncertainCount++;
                        counts.uncertainReads.add(qualifiedRead);
                    }
                } else {
                    // low qual to support anything
                    counts.lowQualCount++;
                    counts.lowQualReads.add(qualifiedRead);
                }
            }
        }

        /*
         * process reads overlapping specified indel on both haps
         */

        for (Object object0 : pairedReads) {
            Pair readPair = (Pair)object0;
            SAMRecord hapOneRead = (SAMRecord)readPair.getFirst();
            SAMRecord hapTwoRead = (SAMRecord)readPair.getSecond();
            Pair pairCountsOne =
                scoreAlleleAcrossRead(hapOneRead, hapOnePosition, recovery.hapOneInterval.getEnd(),
                                      prefix.length(), suffix.length(),
                                      hapOneIndelCall, hapTwoIndelCall,
                                      phased, hapOneCounters);
            Pair pairCountsTwo =
                scoreAlleleAcrossRead(hapTwoRead, hapTwoPosition, recovery.hapTwoInterval.getEnd(),
                                      prefix.length(), suffix.length(),
                                      hapTwoIndelCall, hapOneIndelCall,
                                      phased, hapTwoCounters);
            int[] matchCountsOne = (int[])((Pair)pairCountsOne.getFirst()).getFirst();
            int[] overlapCountsOne = (int[])((Pair)pairCountsOne.getFirst()).getSecond();
            int[] goodReadQualsOne = (int[])((Pair)pairCountsOne.getSecond()).getFirst();
            int[] badReadQualsOne = (int[])((Pair)pairCountsOne.getSecond()).getSecond();
            int externalSequenceMatchesOne = goodReadQualsOne[0] + goodReadQualsOne[2];
            int externalSequenceWrongOne = badReadQualsOne[0] + badReadQualsOne[2];
            int[] matchCountsTwo = (int[])((Pair)pairCountsTwo.getFirst()).getFirst();
            int[] overlapCountsTwo = (int[])((Pair)pairCountsTwo.getFirst()).getSecond();
            int[] goodReadQualsTwo = (int[])((Pair)pairCountsTwo.getSecond()).getFirst();
            int[] badReadQualsTwo = (int[])((Pair)pairCountsTwo.getSecond()).getSecond();
            int externalSequenceMatchesTwo = goodReadQualsTwo[0] + goodReadQualsTwo[2];
            int externalSequenceWrongTwo = badReadQualsTwo[0] + badReadQualsTwo[2];
            String qualifiedRead = PhasedVariant.qualifiedReadName(hapOneRead);

            if (overlapCountsOne[0] + overlapCountsOne[1] + overlapCountsOne[2] > 0 ||
                overlapCountsTwo[0] + overlapCountsTwo[1] + overlapCountsTwo[2] > 0) {
                // read overlaps some part of the allele of either hap
                if (goodReadQualsOne[1] < indelMatchMinQualThreshold &&
                    externalSequenceMatchesOne < indelMatchMinQualThreshold &&
                    goodReadQualsTwo[1] < indelMatchMinQualThreshold &&
                    externalSequenceMatchesTwo < indelMatchMinQualThreshold) {
                    // low qual on both haplotypes to support anything
                    counts.lowQualCount++;
                    counts.lowQualReads.add(qualifiedRead);
                    continue;
                }
                // Support flags follow the same rules as the unpaired loops, with veryOk marking
                // support through unique bases.
                boolean okOne = false;
                boolean okTwo = false;
                boolean veryOkOne = false; // match at internal segment was unique
                boolean veryOkTwo = false; // match at internal segment was unique
                // first check one
                if (overlapCountsOne[1] > 0) { // overlaps unique bases of haplotype one
                    if (hasSufficientSupport(goodReadQualsOne[1], badReadQualsOne[1]) &&
                        (overlapCountsOne[0] + overlapCountsOne[2] == 0 ||
                         hasSufficientSupport(externalSequenceMatchesOne, externalSequenceWrongOne))) {
                        okOne = true;
                        veryOkOne = true;
                    }
                } else if (hasSufficientSupport(externalSequenceMatchesOne, externalSequenceWrongOne)) {
                    okOne = true;
                }
                // then check two
                if (overlapCountsTwo[1] > 0) { // overlaps unique bases of haplotype two
                    if (hasSufficientSupport(goodReadQualsTwo[1], badReadQualsTwo[1]) &&
                        (overlapCountsTwo[0] + overlapCountsTwo[2] == 0 ||
                         hasSufficientSupport(externalSequenceMatchesTwo, externalSequenceWrongTwo))) {
                        okTwo = true;
                        veryOkTwo = true;
                    }
                } else if (hasSufficientSupport(externalSequenceMatchesTwo, externalSequenceWrongTwo)) {
                    okTwo = true;
                }
                // then process status
                if (okOne ^ okTwo) { // if only one was good enough, go with it
                    if (okOne) {
                        counts.hapOneCount++;
                        counts.hapOneReads.add(qualifiedRead);
                    } else {
                        counts.hapTwoCount++;
                        counts.hapTwoReads.add(qualifiedRead);
                    }
                } else if (okOne && okTwo && (veryOkOne || veryOkTwo)) {
                    // two alternative read mappings, see if we can break the tie
                    int mismatchesOne = overlapCountsOne[1] - matchCountsOne[1];
                    int mismatchesTwo = overlapCountsTwo[1] - matchCountsTwo[1];
                    // mismatchesOne and mismatchesTwo count the unique-segment mismatches, bases
                    // overlapped minus bases matched.
                    boolean brokeTie = false;
                    // A probabilistic tie break is tried only when enabled and when at least one
                    // side has a unique mismatch; otherwise the read stays uncertain.
                    if (breakIndelTies && ((mismatchesOne + mismatchesTwo) > 0)) {
                        // Combines the two unique-segment mismatch quality sums into a log10
                        // score, compared with the cutoffs run derives from
                        // indelTieBreakProbabilityThreshold; flank qualities do not enter it.
                        double log10ProbCorrect =
                            GenomicUtils.pseudocountLogSum(badReadQualsOne[1],badReadQualsTwo[1]);
                        if (log10ProbCorrect >= log10TieBreakProbability) {
                            // Break tie, assigning to haplotype one
                            LOG.info("Heterozygous Indel is overlapped and matched on both haplotypes by the same read -- broke tie {}{}{}{}{}{}",
                                     LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER,
                                     hapOneRead.toString(), LOG_MARKER, hapTwoRead.toString());
                            counts.hapOneCount++;
                            counts.hapOneReads.add(qualifiedRead);
                            brokeTie = true;
                        } else if (log10ProbCorrect <= log10TieBreakComplement) {
                            // Break tie, assigning to haplotype two
                            LOG.info("Heterozygous Indel is overlapped and matched on both haplotypes by the same read -- broke tie {}{}{}{}{}{}",
                                     LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER,
                                     hapOneRead.toString(), LOG_MARKER, hapTwoRead.toString());
                            counts.hapTwoCount++;
                            counts.hapTwoReads.add(qualifiedRead);
                            brokeTie = true;
                        } else {
                            // not broken, assign to uncertain
                            LOG.warn("Heterozygous Indel is overlapped and matched on both haplotypes by the same read -- tie not broken {}{}{}{}{}{}",
                                     LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER,
                                     hapOneRead.toString(), LOG_MARKER, hapTwoRead.toString());
                            counts.uncertainCount++;
                            counts.uncertainReads.add(qualifiedRead);
                        }
                    } else {
                        // no tie break tried, assign to uncertain
                        counts.uncertainCount++;
                        counts.uncertainReads.add(qualifiedRead);
                    }
                    // The both-haplotype total always rises in this branch, while the both-matched
                    // total rises only when the tie stood.
                    if (recovery.genotype.isPhased()) {
                        totalCounters.phasedHetIndelBothHaps++;
                        if (!brokeTie) {
                            totalCounters.phasedHetIndelBothMatched++;
                        }
                    } else {
                        totalCounters.unphasedHetIndelBothHaps++;
                        if (!brokeTie) {
                            totalCounters.unphasedHetIndelBothMatched++;
                        }
                    }
                } else {
                    // Neither side supported, or both supported only through shared flank bases;
                    // uncertain, with both-matched counted only in the latter case.
                    counts.uncertainCount++;
                    counts.uncertainReads.add(qualifiedRead);
                    if (okOne && okTwo) {
                        LOG.warn("Heterozygous Indel is overlapped and common sunsequences are matched on "
                                 + "both haplotypes by the same read -- tie not broken {}{}{}{}{}{}",
                                 LOG_MARKER, recovery.variant.getRawLine(), LOG_MARKER,
                                 hapOneRead.toString(), LOG_MARKER, hapTwoRead.toString());
                        if (recovery.genotype.isPhased()) {
                            totalCounters.phasedHetIndelBothMatched++;
                        } else {
                            totalCounters.unphasedHetIndelBothMatched++;
                        }
                    }
                    if (recovery.genotype.isPhased()) {
                        totalCounters.phasedHetIndelBothHaps++;
                    } else {
                        totalCounters.unphasedHetIndelBothHaps++;
                    }
                } // process status check
            } // count some matching
        }
        return counts;
    }

    /**
     * Processes every VCF record of one contig against reads streamed from the two haplotype
     * iterators, which are positioned on the contig in coordinate order; contig0 is the VCF name
     * and the other two the matching BAM sequence names. Reads are held in per-haplotype windows
     * and, with misorderedVars, also in TreeMaps bucketed by alignment end, then paired, scored
     * and written per variant.
     */
    private void processContig
        (String contig0,
         String hapOneContig0,
         String hapTwoContig0,
         PeekingIterator hapOneReadIterator,
         PeekingIterator hapTwoReadIterator) throws PegasusException, IOException {

        // Shared with run and the offset scan; each record consumed here advances the same reader.
        LineReader lineReader = vcfReader.getLineReader();
        // Windows of retained reads in the order the iterators delivered them, which is by
        // alignment start.
        LinkedList hapOneReads = new LinkedList();
        LinkedList hapTwoReads = new LinkedList();
        // Alignment end to list of reads ending there; filled and used only when misorderedVars is
        // set.
        TreeMap hapOneReadBuckets = new TreeMap();
        TreeMap hapTwoReadBuckets = new TreeMap();
        // Starts of the previous processed variant on each haplotype, used to detect backward
        // steps; zero lets the first variant pass.
        int prevHapOneStart = 0;
        int prevHapTwoStart = 0;
        // Purge margin: zero for ordered input, or the contig's largest backward step from
        // computeNegativeOffsets, which keeps reads that a later, further-left variant may still
        // need.
        int negativeOffset = 0;

        if (misorderedVars && negativeOffsets.containsKey(contig0)) {
            negativeOffset = (Integer)negativeOffsets.get(contig0);
        }

        // iterate over vars in VCF iterator
        while (vcfReader.isNextRecordFor(contig0)) {
            VcfRecord vcfRecord =
                new VcfRecord(lineReader.nextLine());

            // check SNP for appropriate attributes
            SampleGenotype genotype =
                new SampleGenotype(vcfRecord.getFormat(),
                                   vcfRecord.getSample(sampleColumnIndex),
                                   vcfRecord.getAlleles());

            // Skipped homozygous variants do not update the previous starts, so the order check
            // compares with the last variant actually considered.
            if (ignoreHomozygous && !genotype.hasMultipleAllelesFlag()) {
                continue;
            }

            Interval hapOneInterval = GenomicUtils.variantInterval
                (vcfRecord, genotype,
                 HaplotypeOrigin.HAP_ONE, hapOnePosKey,
                 contig0);
            Interval hapTwoInterval = GenomicUtils.variantInterval
                (vcfRecord, genotype,
                 HaplotypeOrigin.HAP_TWO, hapTwoPosKey,
                 contig0);

            PhasedVariant counters = null;
            VariantRecovery recovery =
                new VariantRecovery(vcfRecord, genotype, hapOneInterval, hapTwoInterval);

            // check to verify the variants are in the proper order on each haplotype
            boolean outOfOrder =
                hapOneInterval.getStart() < prevHapOneStart ||
                hapTwoInterval.getStart() < prevHapTwoStart;

            int hapOneStart = hapOneInterval.getStart();
            int hapTwoStart = hapTwoInterval.getStart();
            if (!misorderedVars && outOfOrder) {
                throw new PegasusException
                    ("Variants in VCF file are out of order in haplotype positions "
                     + "(and possibly reference position), try running with -misorderedVars command line option");
            }
            if (misorderedVars) {
                // drop read buckets ending before the reach of misordered variants
                hapOneReadBuckets.headMap
                    (hapOneStart-negativeOffset, false).clear();
                hapTwoReadBuckets.headMap
                    (hapTwoStart-negativeOffset, false).clear();
            }
            // purge retained reads that end before the current variant
            Iterator iterator1 = hapOneReads.iterator();
            // Removes only the leading reads that end before the shifted start, stopping at the
            // first that still reaches it; a short read queued behind a longer one stays until the
            // reads ahead of it are gone.
            while (iterator1.hasNext()) {
                SAMRecord read = (SAMRecord)iterator1.next();
                if (read.getAlignmentEnd() < hapOneStart-negativeOffset) {
                    iterator1.remove();
                } else {
                    break;
                }
            }
            Iterator iterator2 = hapTwoReads.iterator();
            while (iterator2.hasNext()) {
                SAMRecord read = (SAMRecord)iterator2.next();
                if (read.getAlignmentEnd() < hapTwoStart-negativeOffset) {
                    iterator2.remove();
                } else {
                    break;
                }
            }

            // Passing over reads left of the variant is done only for ordered input, where no
            // later variant can start further left.
            if (!misorderedVars) {
                // skip reads that are to the left of the variant we're processing now
                ContigMatcher.countReadsBefore
                    (hapOneReadIterator, hapOneContig0, recovery.hapOneInterval.getStart());
                ContigMatcher.countReadsBefore
                    (hapTwoReadIterator, hapTwoContig0, recovery.hapTwoInterval.getStart());
            }
            // retain reads overlapping either end of var currently being processed
            Pair hapOnePair =
                ContigMatcher.collectReadsBefore
                (hapOneReadIterator, hapOneContig0, recovery.hapOneInterval.getEnd());
            Pair hapTwoPair =
                ContigMatcher.collectReadsBefore
                (hapTwoReadIterator, hapTwoContig0, recovery.hapTwoInterval.getEnd());

            // retain reads in memory until sure they won't be reused
            hapOneReads.addAll((LinkedList)hapOnePair.getFirst());
            hapTwoReads.addAll((LinkedList)hapTwoPair.getFirst());

            // Also files each new read under its alignment end, so later variants can select reads
            // by where they end rather than by window order.
            if (misorderedVars) {
                // bucket new reads by alignment end for misordered variants
                for (Object r0 : (LinkedList)hapOnePair.getFirst()) {
                    SAMRecord r = (SAMRecord)r0;
                    if (!hapOneReadBuckets.containsKey(r.getAlignmentEnd())) {
                        hapOneReadBuckets.put(r.getAlignmentEnd(), new LinkedList());
                    }
                    ((LinkedList)hapOneReadBuckets.get(r.getAlignmentEnd())).add(r);
                }
                for (Object r0 : (LinkedList)hapTwoPair.getFirst()) {
                    SAMRecord r = (SAMRecord)r0;
                    if (!hapTwoReadBuckets.containsKey(r.getAlignmentEnd())) {
                        hapTwoReadBuckets.put(r.getAlignmentEnd(), new LinkedList());
                    }
                    ((LinkedList)hapTwoReadBuckets.get(r.getAlignmentEnd())).add(r);
                }
            }

            // With no retained read on either haplotype the variant is skipped unless zero counts
            // are wanted, and the previous starts still advance for the order check.
            if (!outputZeroCounts &&
                hapOneReads.isEmpty() &&
                hapTwoReads.isEmpty()) {
                prevHapOneStart = hapOneStart;
                prevHapTwoStart = hapTwoStart;
                continue;
            }

            //group reads by name as tentative pairs
            Triple pairs;
            // Misordered mode takes reads ending at or after the variant start from the buckets,
            // leaving out reads kept only for variants further left; ordered mode pairs the whole
            // window.
            if (misorderedVars) {
                // take just the reads ending at or after the variant start
                LinkedList hapOneVarReads = new LinkedList();
                LinkedList hapTwoVarReads = new LinkedList();
                for (Object h0 : hapOneReadBuckets.tailMap
                         (hapOneInterval.getStart(), true).values()) {
                    hapOneVarReads.addAll((LinkedList)h0);
                }
                for (Object h0 : hapTwoReadBuckets.tailMap
                         (hapTwoInterval.getStart(), true).values()) {
                    hapTwoVarReads.addAll((LinkedList)h0);
                }
                pairs = pairReads(hapOneVarReads, hapTwoVarReads);
            } else {
                pairs = pairReads(hapOneReads, hapTwoReads);
            }

            LinkedList hapOneBasicReads = (LinkedList)pairs.getFirst();
            LinkedList hapTwoBasicReads = (LinkedList)pairs.getSecond();
            LinkedList pairedReads = (LinkedList)pairs.getThird();

            // An allele longer than one base routes to the indel scorers, which break ties; het
            // versus hom follows the multiple-alleles flag.
            if (recovery.variant.getMaxAlleleLength() > 1) {
                if (recovery.genotype.hasMultipleAllelesFlag()) {
                    counters =
                        getAllelicCountsForHetIndelTieBroken
                        (recovery, hapOneBasicReads, hapTwoBasicReads, pairedReads);
                } else {
                    counters =
                        getAllelicCountsForHomIndelTieBroken
                        (recovery, hapOneBasicReads, hapTwoBasicReads, pairedReads);
                }
            } else {
                if (recovery.genotype.hasMultipleAllelesFlag()) {
                    counters =
                        getAllelicCountsForHetSNP
                        (recovery, hapOneBasicReads, hapTwoBasicReads, pairedReads);
                } else {
                    counters =
                        getAllelicCountsForHomSNP
                        (recovery, hapOneBasicReads, hapTwoBasicReads, pairedReads);
                }
                // Only SNP results carry an HP annotation, stored as HP= followed by the field
                // when it is non-empty.
                String phaseSet = null;
                if (recovery.genotype.hasField("HP")) {
                    phaseSet = recovery.genotype.getField("HP");
                    if (phaseSet != null && phaseSet.length() > 0) {
                        counters.info = new StringBuilder()
                            .append("HP=")
                            .append(phaseSet)
                            .toString();
                    }
                }
            }

            // Uncertain and low-quality reads do not count here: a variant with no read credited
            // to either haplotype is skipped unless zero counts are wanted.
            if (!outputZeroCounts &&
                counters.hapOneCount <= 0 && counters.hapTwoCount <= 0) {
                prevHapOneStart = hapOneStart;
                prevHapTwoStart = hapTwoStart;
                continue;
            }

            // Variants with at least 7 credited reads are tallied by zygosity and phasing for the
            // closing summary.
            if (counters.hapOneCount + counters.hapTwoCount >= 7) {
                if (recovery.genotype.hasMultipleAllelesFlag()) {
                    if (recovery.genotype.isPhased()) {
                        totalCounters.phasedHet7xVariants++;
                    } else {
                        totalCounters.unphasedHet7xVariants++;
                    }
                } else {
                    totalCounters.hom7xVariants++;
                }
            }

            // Write values to file
            try {
                if (varCovWriter != null) {
                    varCovWriter.write(counters.toLine(verboseVarCov));
                    varCovWriter.newLine();
                }
                if (remcWriter != null) {
                    // The default phase block start is the VCF position minus one, a 0-based start
                    // like the REMC start column.
                    String phaseBlockStart = String.valueOf(recovery.variant.getPosition()-1);
                    String phaseOrientation = POSITIVE_STRAND;
                    if (recovery.genotype.hasField("HP")) {
                        String phaseSet = recovery.genotype.getField("HP");
                        // The HP field is split on commas and reduced to the entries' common
                        // prefix, whose last character is dropped before parsing: for entries
                        // 500-1 and 500-2 the prefix 500- becomes 500 and the start 499, with
                        // positive orientation since the first entry ends in 1.
                        String[] phasedAlleles = StringUtils.split(phaseSet,',');
                        String phaseBlock =
                            StringUtils.getCommonPrefix(phasedAlleles);
                        try {
                            // chop off the final character describing the haplotype
                            phaseBlockStart = String.valueOf
                                (Integer.parseInt(phaseBlock.substring(0, phaseBlock.length()-1))-1);
                            if (!phasedAlleles[0].endsWith("1")) {
                                phaseOrientation = NEGATIVE_STRAND;
                            }
                        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                            LOG.error("Error trying to parse phase set start position from " +
                                      phaseSet, e);
                        }
                    }
                    remcWriter.write(counters.toBedLine(phaseBlockStart, phaseOrientation));
                    remcWriter.newLine();
                }
                if (snpCovWriter != null) {
                    // haplotype labels: 'M'/'P' for maternal/paternal, 'L'/'R' otherwise,
                    // 'A' for unphased variants
                    int hapOneLabel;
                    int hapTwoLabel;
                    if (recovery.genotype.isPhased()) {
                        if (useMaternalPaternal) {
                            hapOneLabel = 'M';
                            hapTwoLabel = 'P';
                        } else {
                            hapOneLabel = 'L';
                            hapTwoLabel = 'R';
                        }
                    } else {
                        hapOneLabel = 'A';
                        hapTwoLabel = 'A';
                    }
                    snpCovWriter.write(counters.toSnpRecord
                                     ((char)hapOneLabel, (char)hapTwoLabel,
                                      snpCovAssay, snpCovCellLine, snpCovProcessing));
                    snpCovWriter.newLine();
                }
            } catch (IOException e) {
                throw new PegasusException("Error writing to output file", e);
            }
            // Previous starts advance only after a variant was processed or skipped, ready for the
            // next order check.
            prevHapOneStart = hapOneStart;
            prevHapTwoStart = hapTwoStart;
        }
    }

    /**
     * Closes each input and output independently, logging failures so one failed close does not
     * stop the rest; the null checks cover resources run never reached. Closing the
     * BufferedWriters flushes their last buffered lines to disk.
     */
    private void closeResources() {
        if (vcfReader != null) {
            try {
                vcfReader.close();
            } catch (IOException e) {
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
        if (varCovWriter != null) {
            try {
                varCovWriter.close();
            } catch (IOException e) {
                LOG.error(CLOSE_ERROR_MESSAGE, e);
            }
        }
        if (remcWriter != null) {
            try {
                remcWriter.close();
            } catch (IOException e) {
                LOG.error(CLOSE_ERROR_MESSAGE, e);
            }
        }
        if (snpCovWriter != null) {
            try {
                snpCovWriter.close();
            } catch (IOException e) {
                LOG.error(CLOSE_ERROR_MESSAGE, e);
            }
        }
    }

    /**
     * Logs the run-wide totals and per-haplotype classifications gathered by the scoring methods;
     * run calls it once after every contig is done.
     */
    private void logCounterSummary() {
        LOG.info("Number of 7x coverage phased het variants: {}", totalCounters.phasedHet7xVariants);
        LOG.info("Number of 7x coverage unphased het variants: {}", totalCounters.unphasedHet7xVariants);
        LOG.info("Number of 7x coverage hom variants: {}", totalCounters.hom7xVariants);
        LOG.info("Number of reads aligning to phased het SNPs in both haplotypes: {}",
                 totalCounters.phasedHetSnpBothHaps);
        LOG.info("Number of reads aligning to UNphased het SNPs in both haplotypes: {}",
                 totalCounters.unphasedHetSnpBothHaps);
        LOG.info("Number of reads aligning to homozygous SNPs in both haplotypes: {}",
                 totalCounters.homSnpBothHaps);
        LOG.info("Number of reads aligning and matching both alleles of phased het SNPs in both haplotypes: {}",
                 totalCounters.phasedHetSnpBothMatched);
        LOG.info("Number of reads aligning and matching both alleles of UNphased het SNPs in both haplotypes: {}",
                 totalCounters.unphasedHetSnpBothMatched);
        LOG.info("Number of reads aligning and matching homozygous SNPs in both haplotypes: {}",
                 totalCounters.homSnpBothMatched);
        LOG.info("Number of reads aligning to phased het Indels in both haplotypes: {}",
                 totalCounters.phasedHetIndelBothHaps);
        LOG.info("Number of reads aligning to UNphased het Indels in both haplotypes: {}",
                 totalCounters.unphasedHetIndelBothHaps);
        LOG.info("Number of reads aligning to homozygous Indels in both haplotypes: {}",
                 totalCounters.homIndelBothHaps);
        LOG.info("Number of reads aligning and matching both alleles of phased het Indels in both haplotypes: {}",
                 totalCounters.phasedHetIndelBothMatched);
        LOG.info("Number of reads aligning and matching both alleles of UNphased het Indels in both haplotypes: {}",
                 totalCounters.unphasedHetIndelBothMatched);
        LOG.info("Number of reads aligning and matching homozygous Indels in both haplotypes: {}",
                 totalCounters.homIndelBothMatched);

        // Per-haplotype lines print tab-separated values in the order named in the message.
        LOG.info("Number of good/opp. allele/mismatch/low-qual hap_one reads aligning to phased het SNPs: {}\t{}\t{}\t{}",
                 hapOneCounters.phasedHetSnpMatch, hapOneCounters.phasedHetSnpOppositeAllele,
                 hapOneCounters.phasedHetSnpMismatch, hapOneCounters.phasedHetSnpLowQual);
        LOG.info("Number of good/opp. allele/mismatch/low-qual hap_two reads aligning to phased het SNPs: {}\t{}\t{}\t{}",
                 hapTwoCounters.phasedHetSnpMatch, hapTwoCounters.phasedHetSnpOppositeAllele,
                 hapTwoCounters.phasedHetSnpMismatch, hapTwoCounters.phasedHetSnpLowQual);
        LOG.info("Number of good/opp. allele/mismatch/low-qual hap_one reads aligning to UNphased het SNPs: {}\t{}\t{}\t{}",
                 hapOneCounters.unphasedHetSnpMatch, hapOneCounters.unphasedHetSnpOppositeAllele,
                 hapOneCounters.unphasedHetSnpMismatch, hapOneCounters.unphasedHetSnpLowQual);
        LOG.info("Number of good/opp. allele/mismatch/low-qual hap_two reads aligning to UNphased het SNPs: {}\t{}\t{}\t{}",
                 hapTwoCounters.unphasedHetSnpMatch, hapTwoCounters.unphasedHetSnpOppositeAllele,
                 hapTwoCounters.unphasedHetSnpMismatch, hapTwoCounters.unphasedHetSnpLowQual);
        LOG.info("Number of good/mismatch hap_one/low-qual reads aligning to hom SNPs: {}\t{}\t{}",
                 hapOneCounters.homSnpMatch, hapOneCounters.homSnpMismatch, hapOneCounters.homSnpLowQual);
        LOG.info("Number of good/mismatch hap_two/low-qual reads aligning to hom SNPs: {}\t{}\t{}",
                 hapTwoCounters.homSnpMatch, hapTwoCounters.homSnpMismatch, hapTwoCounters.homSnpLowQual);
        LOG.info("Number of hap_one reads aligning to phased het indels" +
                 " Complete/Complete-Unique/Semi-Complete-Unique/Match-Unique-Mismatch-Non-Unique" +
                 "/Mismatch-Unique/Semi-Complete-Non-Unique/Mismatch-Non-Unique: {}\t{}\t{}\t{}\t{}\t{}\t{}",
                 hapOneCounters.phasedIndelComplete, hapOneCounters.phasedIndelCompleteUnique,
                 hapOneCounters.phasedIndelSemiCompleteUnique,
                 hapOneCounters.phasedIndelMatchUniqueMismatchNonUnique,
                 hapOneCounters.phasedIndelMismatchUnique,
                 hapOneCounters.phasedIndelSemiCompleteNonUnique,
                 hapOneCounters.phasedIndelMismatchNonUnique);
        LOG.info("Number of hap_two reads aligning to phased het indels" +
                 " Complete/Complete-Unique/Semi-Complete-Unique/Match-Unique-Mismatch-Non-Unique" +
                 "/Mismatch-Unique/Semi-Complete-Non-Unique/Mismatch-Non-Unique: {}\t{}\t{}\t{}\t{}\t{}\t{}",
                 hapTwoCounters.phasedIndelComplete, hapTwoCounters.phasedIndelCompleteUnique,
                 hapTwoCounters.phasedIndelSemiCompleteUnique,
                 hapTwoCounters.phasedIndelMatchUniqueMismatchNonUnique,
                 hapTwoCounters.phasedIndelMismatchUnique,
                 hapTwoCounters.phasedIndelSemiCompleteNonUnique,
                 hapTwoCounters.phasedIndelMismatchNonUnique);
        LOG.info("Number of hap_one reads aligning to UNphased het indels" +
                 " Complete/Complete-Unique/Semi-Complete-Unique/Match-Unique-Mismatch-Non-Unique" +
                 "/Mismatch-Unique/Semi-Complete-Non-Unique/Mismatch-Non-Unique: {}\t{}\t{}\t{}\t{}\t{}\t{}",
                 hapOneCounters.unphasedIndelComplete, hapOneCounters.unphasedIndelCompleteUnique,
                 hapOneCounters.unphasedIndelSemiCompleteUnique,
                 hapOneCounters.unphasedIndelMatchUniqueMismatchNonUnique,
                 hapOneCounters.unphasedIndelMismatchUnique,
                 hapOneCounters.unphasedIndelSemiCompleteNonUnique,
                 hapOneCounters.unphasedIndelMismatchNonUnique);
        LOG.info("Number of hap_two reads aligning to UNphased het indels" +
                 " Complete/Complete-Unique/Semi-Complete-Unique/Match-Unique-Mismatch-Non-Unique" +
                 "/Mismatch-Unique/Semi-Complete-Non-Unique/Mismatch-Non-Unique: {}\t{}\t{}\t{}\t{}\t{}\t{}",
                 hapTwoCounters.unphasedIndelComplete, hapTwoCounters.unphasedIndelCompleteUnique,
                 hapTwoCounters.unphasedIndelSemiCompleteUnique,
                 hapTwoCounters.unphasedIndelMatchUniqueMismatchNonUnique,
                 hapTwoCounters.unphasedIndelMismatchUnique,
                 hapTwoCounters.unphasedIndelSemiCompleteNonUnique,
                 hapTwoCounters.unphasedIndelMismatchNonUnique);
        LOG.info("Number of hap_one reads aligning to homozygous indels" +
                 " Complete/Complete-Unique/Semi-Complete-Non-Unique/Mismatch-Non-Unique: {}\t{}\t{}",
                 hapOneCounters.homIndelComplete, hapOneCounters.homIndelSemiCompleteNonUnique,
                 hapOneCounters.homIndelMismatchNonUnique);
        LOG.info("Number of hap_two reads aligning to homozygous indels" +
                 " Complete/Complete-Unique/Semi-Complete-Non-Unique/Mismatch-Non-Unique: {}\t{}\t{}",
                 hapTwoCounters.homIndelComplete, hapTwoCounters.homIndelSemiCompleteNonUnique,
                 hapTwoCounters.homIndelMismatchNonUnique);
    }

    /**
     * Builds the command line options of the application.
     */
    private static Options buildOptions() {
        Option vcfFileOption = new Option
            (VCF_FILE_OPTION, true,
             "Filename for input VCF file");
        vcfFileOption.setOptionalArg(false);
        // setRequired(true) makes the parser reject a command line without this option, while
        // setOptionalArg(false) demands a value whenever the option appears.
        vcfFileOption.setRequired(true);
        Option sampleNameOption = new Option
            (SAMPLE_NAME_OPTION, true,
             "Sample Name");
        sampleNameOption.setOptionalArg(false);
        sampleNameOption.setRequired(true);
        Option hapOneBamOption = new Option
            (HAP_ONE_BAM_OPTION, true,
             "Filename for input BAM for haplotype one");
        hapOneBamOption.setOptionalArg(false);
        Option hapTwoBamOption = new Option
            (HAP_TWO_BAM_OPTION, true,
             "Filename for input BAM for haplotype two");
        hapTwoBamOption.setOptionalArg(false);
        Option maternalBamOption = new Option
            (MATERNAL_BAM_OPTION, true,
             "Filename for input BAM for maternal haplotype");
        maternalBamOption.setOptionalArg(false);
        Option paternalBamOption = new Option
            (PATERNAL_BAM_OPTION, true,
             "Filename for input BAM for paternal haplotype");
        paternalBamOption.setOptionalArg(false);
        Option outputDirOption = new Option
            (OUTPUT_DIR_OPTION, true,
             "Path to directory where output files should be saved");
        outputDirOption.setOptionalArg(false);
        outputDirOption.setRequired(true);
        Option varCovOption = new Option
            (VAR_COV_FILE_OPTION, true,
             "Filename of VarCov file to save results");
        varCovOption.setOptionalArg(false);
        varCovOption.setRequired(false);
        Option remcOption = new Option
            (REMC_FILE_OPTION, true,
             "Filename of REMC file to save results");
        remcOption.setOptionalArg(false);
        remcOption.setRequired(false);
        Option snpCovOption = new Option
            (SNP_COV_FILE_OPTION, true,
             "Filename of ENCODE SNPCov file to save results");
        snpCovOption.setOptionalArg(false);
        snpCovOption.setRequired(false);
        Option snpCovAssayOption = new Option
            (SNP_COV_ASSAY_OPTION, true,
             "Assay value for ENCODE SNPCov format results");
        snpCovAssayOption.setOptionalArg(false);
        snpCovAssayOption.setRequired(false);
        Option snpCovCellLineOption = new Option
            (SNP_COV_CELL_LINE_OPTION, true,
             "Cell Line value for ENCODE SNPCov format results");
        snpCovCellLineOption.setOptionalArg(false);
        snpCovCellLineOption.setRequired(false);
        Option snpCovProcessingOption = new Option
            (SNP_COV_PROCESSING_OPTION, true,
             "Processing value for ENCODE SNPCov format results");
        snpCovProcessingOption.setOptionalArg(false);
        snpCovProcessingOption.setRequired(false);
        Option hapOnePosKeyOption = new Option
            (HAP_ONE_POS_KEY_OPTION, true,
             "Key for INFO field in VCF for genomic coordinate in haplotype one");
        hapOnePosKeyOption.setOptionalArg(false);
        Option hapTwoPosKeyOption = new Option
            (HAP_TWO_POS_KEY_OPTION, true,
             "Key for INFO field in VCF for genomic coordinate in haplotype two");
        hapTwoPosKeyOption.setOptionalArg(false);
        Option maternalPosKeyOption = new Option
            (MATERNAL_POS_KEY_OPTION, true,
             "Key for INFO field in VCF for genomic coordinate in maternal haplotype");
        maternalPosKeyOption.setOptionalArg(false);
        Option paternalPosKeyOption = new Option
            (PATERNAL_POS_KEY_OPTION, true,
             "Key for INFO field in VCF for genomic coordinate in paternal haplotype");
        paternalPosKeyOption.setOptionalArg(false);
        // Options built with false take no argument and act as flags.
        Option snpQualThresh14Option = new Option
            (SNP_QUAL_THRESH_14_OPTION, false,
             "For SNPs, use a quality threshold corresponding to a base quality of 14, "
             + "which corresponds to a fraction of 0.05 bases that are incorrect");
        Option snpQualThresh20Option = new Option
            (SNP_QUAL_THRESH_20_OPTION, false,
             "For SNPs, use a quality threshold corresponding to a base quality of 20, "
             + "which corresponds to a fraction of 0.01 bases that are incorrect");
        Option snpQualThreshOption = new Option
            (SNP_QUAL_THRESH_OPTION, true,
             "For SNPs, set quality threshold to specified value from 0-60, "
             + "corresponding to -10log_10Pr(base is wrong)");
        snpQualThreshOption.setOptionalArg(false);
        Option indelMatchMinQualThresh14Option = new Option
            (INDEL_MATCH_MIN_QUAL_THRESH_14_OPTION, false,
             "For indels, require the sum of quality scores of matches bases is at "
             + "least 14, which corresponds to a 0.05 chance they are incorrect");
        Option indelMatchMinQualThresh20Option = new Option
            (INDEL_MATCH_MIN_QUAL_THRESH_20_OPTION, false,
             "For indels, require the sum of quality scores of matches bases is at "
             + "least 20, which corresponds to a 0.01 chance they are incorrect");
        Option indelMatchMinQualThreshOption = new Option
            (INDEL_MATCH_MIN_QUAL_THRESH_OPTION, true,
             "For indels, require the sum of quality scores of matched bases be at"
             + " least the specified value, "
             + "corresponding to -10log_10Pr(base is wrong)");
        indelMatchMinQualThreshOption.setOptionalArg(false);
        Option useIndelMismatchMaxOption = new Option
            (USE_INDEL_MISMATCH_MAX_OPTION, false,
             "USe a maximum threshold on the quality scores of bases that mismatch indels");
        Option indelMismatchMaxQualThresh14Option = new Option
            (INDEL_MISMATCH_MAX_QUAL_THRESH_14_OPTION, false,
             "For indels, require the sum of quality scores of matches bases is at "
             + "most 14, which corresponds to a 0.05 chance they are incorrect");
        Option indelMismatchMaxQualThresh20Option = new Option
            (INDEL_MISMATCH_MAX_QUAL_THRESH_20_OPTION, false,
             "For indels, require the sum of quality scores of matches bases is at "
             + "most 20, which corresponds to a 0.01 chance they are incorrect");
        Option indelMismatchMaxQualThreshOption = new Option
            (INDEL_MISMATCH_MAX_QUAL_THRESH_OPTION, true,
             "For indels, require the sum of quality scores of mismatched bases "
             + "be at most the specified, "
             + "corresponding to -10log_10Pr(base is wrong)");
        indelMismatchMaxQualThreshOption.setOptionalArg(false);
        Option indelFractionMatchQualityThreshOption = new Option
            (INDEL_FRACTION_MATCH_QUALITY_THRESH_OPTION, true,
             "For indels, require that the quality scores of the matched bases "
             + "be this fraction of the quality of overlapped bases");
        indelFractionMatchQualityThreshOption.setOptionalArg(false);
        Option noBreakHetIndelTiesOption = new Option
            (NO_BREAK_HET_INDEL_TIES_OPTION, false,
             "Don't try to break ties for indels for reads that align to both haplotypes");
        Option indelTieBreakProbabilityOption = new Option
            (INDEL_TIE_BREAK_PROBABILITY_OPTION, true,
             "For indels, when breaking ties for reads aligned to both haplotypes, "
             + "require the specified probablity (0-1) in one haplotype being correct to "
             + "break the tie.");
        indelTieBreakProbabilityOption.setOptionalArg(false);
        Option ignoreHomozygousOption = new Option
            (IGNORE_HOMOZYGOUS_OPTION, false,
             "Ignore variants that are homozygous while checking for overlaps");
        Option outputZeroCountsOption = new Option
            (OUTPUT_ZERO_COUNTS_OPTION, false,
             "Output variants even if they have no allelic reads");
        Option misorderedVarsOption = new Option
            (MISORDERED_VARS_OPTION, false,
             "Retains reads in memory longer to handle variants that are in "
             + "order in the VCF, but out of order on the haplotypes due to "
             + "liftover, for example");
        Option verboseVarCovOption = new Option
            (VERBOSE_VAR_COV_OPTION, false,
             "Include counts and read names for uncertain and low quality reads"
             + " in VarCov file");

        Options optionSet = new Options();
        optionSet.addOption(vcfFileOption);
        optionSet.addOption(sampleNameOption);
        // An OptionGroup admits at most one of its options, and a required group at least one, so
        // exactly one hap one BAM source must be given; the hap two group works the same way.
        OptionGroup hapOneGroup = new OptionGroup();
        hapOneGroup.addOption(hapOneBamOption);
        hapOneGroup.addOption(maternalBamOption);
        hapOneGroup.setRequired(true);
        optionSet.addOptionGroup(hapOneGroup);
        OptionGroup hapTwoGroup = new OptionGroup();
        hapTwoGroup.addOption(hapTwoBamOption);
        hapTwoGroup.addOption(paternalBamOption);
        hapTwoGroup.setRequired(true);
        optionSet.addOptionGroup(hapTwoGroup);
        optionSet.addOption(outputDirOption);
        optionSet.addOption(varCovOption);
        optionSet.addOption(remcOption);
        optionSet.addOption(snpCovOption);
        optionSet.addOption(snpCovAssayOption);
        optionSet.addOption(snpCovCellLineOption);
        optionSet.addOption(snpCovProcessingOption);
        // Optional groups: at most one SNP quality choice and one indel match choice, and with
        // none the field defaults stand.
        OptionGroup snpQualGroup = new OptionGroup();
        snpQualGroup.addOption(snpQualThresh14Option);
        snpQualGroup.addOption(snpQualThresh20Option);
        snpQualGroup.addOption(snpQualThreshOption);
        optionSet.addOptionGroup(snpQualGroup);
        OptionGroup indelMatchGroup = new OptionGroup();
        indelMatchGroup.addOption(indelMatchMinQualThresh14Option);
        indelMatchGroup.addOption(indelMatchMinQualThresh20Option);
        indelMatchGroup.addOption(indelMatchMinQualThreshOption);
        optionSet.addOptionGroup(indelMatchGroup);
        optionSet.addOption(useIndelMismatchMaxOption);
        OptionGroup indelMismatchGroup = new OptionGroup();
        indelMismatchGroup.addOption(indelMismatchMaxQualThresh14Option);
        indelMismatchGroup.addOption(indelMismatchMaxQualThresh20Option);
        indelMismatchGroup.addOption(indelMismatchMaxQualThreshOption);
        optionSet.addOptionGroup(indelMismatchGroup);
        optionSet.addOption(indelFractionMatchQualityThreshOption);
        optionSet.addOption(noBreakHetIndelTiesOption);
        optionSet.addOption(indelTieBreakProbabilityOption);
        // Position key groups are optional; a missing key is derived by the constructor.
        OptionGroup hapOnePosKeyGroup = new OptionGroup();
        hapOnePosKeyGroup.addOption(hapOnePosKeyOption);
        hapOnePosKeyGroup.addOption(maternalPosKeyOption);
        hapOnePosKeyGroup.setRequired(false);
        optionSet.addOptionGroup(hapOnePosKeyGroup);
        OptionGroup hapTwoPosKeyGroup = new OptionGroup();
        hapTwoPosKeyGroup.addOption(hapTwoPosKeyOption);
        hapTwoPosKeyGroup.addOption(paternalPosKeyOption);
        hapTwoPosKeyGroup.setRequired(false);
        optionSet.addOptionGroup(hapTwoPosKeyGroup);
        optionSet.addOption(ignoreHomozygousOption);
        optionSet.addOption(outputZeroCountsOption);
        optionSet.addOption(misorderedVarsOption);
        optionSet.addOption(verboseVarCovOption);
        return optionSet;
    }

    /**
     * Entry point for AllelicCountGenerator. Parses input parameters and runs the
     * allelic count analysis.
     */
    public static void main(String[] args) {

        // set up and parse command line
        Option vcfFileOption = new Option
            (VCF_FILE_OPTION, true,
             "Filename for input VCF file");
        vcfFileOption.setOptionalArg(false);
        vcfFileOption.setRequired(true);
        Option sampleNameOption = new Option
            (SAMPLE_NAME_OPTION, true,
             "Sample Name");
        sampleNameOption.setOptionalArg(false);
        sampleNameOption.setRequired(true);
        Option hapOneBamOption = new Option
            (HAP_ONE_BAM_OPTION, true,
             "Filename for input BAM for haplotype one");
        hapOneBamOption.setOptionalArg(false);
        Option hapTwoBamOption = new Option
            (HAP_TWO_BAM_OPTION, true,
             "Filename for input BAM for haplotype two");
        hapTwoBamOption.setOptionalArg(false);
        Option maternalBamOption = new Option
            (MATERNAL_BAM_OPTION, true,
             "Filename for input BAM for maternal haplotype");
        maternalBamOption.setOptionalArg(false);
        Option paternalBamOption = new Option
            (PATERNAL_BAM_OPTION, true,
             "Filename for input BAM for paternal haplotype");
        paternalBamOption.setOptionalArg(false);
        Option outputDirOption = new Option
            (OUTPUT_DIR_OPTION, true,
             "Path to directory where output files should be saved");
        outputDirOption.setOptionalArg(false);
        outputDirOption.setRequired(true);
        Option varCovOption = new Option
            (VAR_COV_FILE_OPTION, true,
             "Filename of VarCov file to save results");
        varCovOption.setOptionalArg(false);
        varCovOption.setRequired(false);
        Option remcOption = new Option
            (REMC_FILE_OPTION, true,
             "Filename of REMC file to save results");
        remcOption.setOptionalArg(false);
        remcOption.setRequired(false);
        Option snpCovOption = new Option
            (SNP_COV_FILE_OPTION, true,
             "Filename of ENCODE SNPCov file to save results");
        snpCovOption.setOptionalArg(false);
        snpCovOption.setRequired(false);
        Option snpCovAssayOption = new Option
            (SNP_COV_ASSAY_OPTION, true,
             "Assay value for ENCODE SNPCov format results");
        snpCovAssayOption.setOptionalArg(false);
        snpCovAssayOption.setRequired(false);
        Option snpCovCellLineOption = new Option
            (SNP_COV_CELL_LINE_OPTION, true,
             "Cell Line value for ENCODE SNPCov format results");
        snpCovCellLineOption.setOptionalArg(false);
        snpCovCellLineOption.setRequired(false);
        Option snpCovProcessingOption = new Option
            (SNP_COV_PROCESSING_OPTION, true,
             "Processing value for ENCODE SNPCov format results");
        snpCovProcessingOption.setOptionalArg(false);
        snpCovProcessingOption.setRequired(false);
        Option hapOnePosKeyOption = new Option
            (HAP_ONE_POS_KEY_OPTION, true,
             "Key for INFO field in VCF for genomic coordinate in haplotype one");
        hapOnePosKeyOption.setOptionalArg(false);
        Option hapTwoPosKeyOption = new Option
            (HAP_TWO_POS_KEY_OPTION, true,
             "Key for INFO field in VCF for genomic coordinate in haplotype two");
        hapTwoPosKeyOption.setOptionalArg(false);
        Option maternalPosKeyOption = new Option
            (MATERNAL_POS_KEY_OPTION, true,
             "Key for INFO field in VCF for genomic coordinate in maternal haplotype");
        maternalPosKeyOption.setOptionalArg(false);
        Option paternalPosKeyOption = new Option
            (PATERNAL_POS_KEY_OPTION, true,
             "Key for INFO field in VCF for genomic coordinate in paternal haplotype");
        paternalPosKeyOption.setOptionalArg(false);
        // Like the other flag options here, the 14 and 20 threshold choices take no value.
        Option snpQualThresh14Option = new Option
            (SNP_QUAL_THRESH_14_OPTION, false,
             "For SNPs, use a quality threshold corresponding to a base quality of 14, "
             + "which corresponds to a fraction of 0.05 bases that are incorrect");
        Option snpQualThresh20Option = new Option
            (SNP_QUAL_THRESH_20_OPTION, false,
             "For SNPs, use a quality threshold corresponding to a base quality of 20, "
             + "which corresponds to a fraction of 0.01 bases that are incorrect");
        Option snpQualThreshOption = new Option
            (SNP_QUAL_THRESH_OPTION, true,
             "For SNPs, set quality threshold to specified value from 0-60, "
             + "corresponding to -10log_10Pr(base is wrong)");
        snpQualThreshOption.setOptionalArg(false);
        Option indelMatchMinQualThresh14Option = new Option
            (INDEL_MATCH_MIN_QUAL_THRESH_14_OPTION, false,
             "For indels, require the sum of quality scores of matches bases is at "
             + "least 14, which corresponds to a 0.05 chance they are incorrect");
        Option indelMatchMinQualThresh20Option = new Option
            (INDEL_MATCH_MIN_QUAL_THRESH_20_OPTION, false,
             "For indels, require the sum of quality scores of matches bases is at "
             + "least 20, which corresponds to a 0.01 chance they are incorrect");
        Option indelMatchMinQualThreshOption = new Option
            (INDEL_MATCH_MIN_QUAL_THRESH_OPTION, true,
             "For indels, require the sum of quality scores of matched bases be at"
             + " least the specified value, "
             + "corresponding to -10log_10Pr(base is wrong)");
        indelMatchMinQualThreshOption.setOptionalArg(false);
        Option useIndelMismatchMaxOption = new Option
            (USE_INDEL_MISMATCH_MAX_OPTION, false,
             "USe a maximum threshold on the quality scores of bases that mismatch indels");
        Option indelMismatchMaxQualThresh14Option = new Option
            (INDEL_MISMATCH_MAX_QUAL_THRESH_14_OPTION, false,
             "For indels, require the sum of quality scores of matches bases is at "
             + "most 14, which corresponds to a 0.05 chance they are incorrect");
        Option indelMismatchMaxQualThresh20Option = new Option
            (INDEL_MISMATCH_MAX_QUAL_THRESH_20_OPTION, false,
             "For indels, require the sum of quality scores of matches bases is at "
             + "most 20, which corresponds to a 0.01 chance they are incorrect");
        Option indelMismatchMaxQualThreshOption = new Option
            (INDEL_MISMATCH_MAX_QUAL_THRESH_OPTION, true,
             "For indels, require the sum of quality scores of mismatched bases "
             + "be at most the specified, "
             + "corresponding to -10log_10Pr(base is wrong)");
        indelMismatchMaxQualThreshOption.setOptionalArg(false);
        Option indelFractionMatchQualityThreshOption = new Option
            (INDEL_FRACTION_MATCH_QUALITY_THRESH_OPTION, true,
             "For indels, require that the quality scores of the matched bases "
             + "be this fraction of the quality of overlapped bases");
        indelFractionMatchQualityThreshOption.setOptionalArg(false);
        Option noBreakHetIndelTiesOption = new Option
            (NO_BREAK_HET_INDEL_TIES_OPTION, false,
             "Don't try to break ties for indels for reads that align to both haplotypes");
        Option indelTieBreakProbabilityOption = new Option
            (INDEL_TIE_BREAK_PROBABILITY_OPTION, true,
             "For indels, when breaking ties for reads aligned to both haplotypes, "
             + "require the specified probablity (0-1) in one haplotype being correct to "
             + "break the tie.");
        indelTieBreakProbabilityOption.setOptionalArg(false);
        Option ignoreHomozygousOption = new Option
            (IGNORE_HOMOZYGOUS_OPTION, false,
             "Ignore variants that are homozygous while checking for overlaps");
        Option outputZeroCountsOption = new Option
            (OUTPUT_ZERO_COUNTS_OPTION, false,
             "Output variants even if they have no allelic reads");
        Option misorderedVarsOption = new Option
            (MISORDERED_VARS_OPTION, false,
             "Retains reads in memory longer to handle variants that are in "
             + "order in the VCF, but out of order on the haplotypes due to "
             + "liftover, for example");
        Option verboseVarCovOption = new Option
            (VERBOSE_VAR_COV_OPTION, false,
             "Include counts and read names for uncertain and low quality reads"
             + " in VarCov file");

        // This is the set the parser validates against and the help printout lists.
        Options optionSet = new Options();
        optionSet.addOption(vcfFileOption);
        optionSet.addOption(sampleNameOption);
        // The BAM groups are required, so commons-cli rejects a command line giving neither or
        // both options of a group before main's own checks run.
        OptionGroup hapOneGroup = new OptionGroup();
        hapOneGroup.addOption(hapOneBamOption);
        hapOneGroup.addOption(maternalBamOption);
        hapOneGroup.setRequired(true);
        optionSet.addOptionGroup(hapOneGroup);
        OptionGroup hapTwoGroup = new OptionGroup();
        hapTwoGroup.addOption(hapTwoBamOption);
        hapTwoGroup.addOption(paternalBamOption);
        hapTwoGroup.setRequired(true);
        optionSet.addOptionGroup(hapTwoGroup);
        optionSet.addOption(outputDirOption);
        optionSet.addOption(varCovOption);
        optionSet.addOption(remcOption);
        optionSet.addOption(snpCovOption);
        optionSet.addOption(snpCovAssayOption);
        optionSet.addOption(snpCovCellLineOption);
        optionSet.addOption(snpCovProcessingOption);
        OptionGroup snpQualGroup = new OptionGroup();
        snpQualGroup.addOption(snpQualThresh14Option);
        snpQualGroup.addOption(snpQualThresh20Option);
        snpQualGroup.addOption(snpQualThreshOption);
        optionSet.addOptionGroup(snpQualGroup);
        OptionGroup indelMatchGroup = new OptionGroup();
        indelMatchGroup.addOption(indelMatchMinQualThresh14Option);
        indelMatchGroup.addOption(indelMatchMinQualThresh20Option);
        indelMatchGroup.addOption(indelMatchMinQualThreshOption);
        optionSet.addOptionGroup(indelMatchGroup);
        optionSet.addOption(useIndelMismatchMaxOption);
        OptionGroup indelMismatchGroup = new OptionGroup();
        indelMismatchGroup.addOption(indelMismatchMaxQualThresh14Option);
        indelMismatchGroup.addOption(indelMismatchMaxQualThresh20Option);
        indelMismatchGroup.addOption(indelMismatchMaxQualThreshOption);
        optionSet.addOptionGroup(indelMismatchGroup);
        optionSet.addOption(indelFractionMatchQualityThreshOption);
        optionSet.addOption(noBreakHetIndelTiesOption);
        optionSet.addOption(indelTieBreakProbabilityOption);
        OptionGroup hapOnePosKeyGroup = new OptionGroup();
        hapOnePosKeyGroup.addOption(hapOnePosKeyOption);
        hapOnePosKeyGroup.addOption(maternalPosKeyOption);
        hapOnePosKeyGroup.setRequired(false);
        optionSet.addOptionGroup(hapOnePosKeyGroup);
        OptionGroup hapTwoPosKeyGroup = new OptionGroup();
        hapTwoPosKeyGroup.addOption(hapTwoPosKeyOption);
        hapTwoPosKeyGroup.addOption(paternalPosKeyOption);
        hapTwoPosKeyGroup.setRequired(false);
        optionSet.addOptionGroup(hapTwoPosKeyGroup);
        optionSet.addOption(ignoreHomozygousOption);
        optionSet.addOption(outputZeroCountsOption);
        optionSet.addOption(misorderedVarsOption);
        optionSet.addOption(verboseVarCovOption);

        // Stays null until construction succeeds, so the finally block closes resources only for a
        // constructed instance.
        AllelicCountGenerator coverageSet = null;
        Parser parser = new BasicParser();

        HelpFormatter usageStatement = new HelpFormatter();
        try {
            // Missing required options or two options from one group surface as ParseException,
            // handled at the end of main.
            CommandLine line = parser.parse(optionSet, args);
            String vcfPath = line.getOptionValue(VCF_FILE_OPTION);
            String sampleName = line.getOptionValue(SAMPLE_NAME_OPTION);
            boolean useMaternalPaternal = false;
            String hapOneBamPath;
            String hapTwoBamPath;
            String outputDirectory = null;
            String varCovFileName = null;
            String snpCovFileName = null;
            String remcFileName = null;
            String snpCovAssay = null;
            String snpCovCellLine = null;
            String snpCovProcessing = null;
            String hapOnePosKey = null;
            String hapTwoPosKey = null;

            // The group checks guarantee one option from each BAM pair, so XOR on the two numbered
            // options catches a mix: inputHapOneBAM with inputPaternalBAM makes the first true and
            // the second false.
            if (line.hasOption(HAP_ONE_BAM_OPTION) ^ line.hasOption(HAP_TWO_BAM_OPTION)) {
                usageStatement.printHelp(USAGE_TEXT, optionSet);
                LOG.error("Options used to specify input and output files " +
                          "should use the haplotypes HapOne and HapTwo, " +
                          "or Maternal and Paternal, not a combination");
                System.exit(-1);
            }
            if (line.hasOption(HAP_ONE_BAM_OPTION)) {
                hapOneBamPath = line.getOptionValue(HAP_ONE_BAM_OPTION);
            } else {
                hapOneBamPath = line.getOptionValue(MATERNAL_BAM_OPTION);
                // Set from the hap one side alone; the mix check above makes the hap two side
                // agree.
                useMaternalPaternal = true;
            }
            if (line.hasOption(HAP_TWO_BAM_OPTION)) {
                hapTwoBamPath = line.getOptionValue(HAP_TWO_BAM_OPTION);
            } else {
                hapTwoBamPath = line.getOptionValue(PATERNAL_BAM_OPTION);
            }
            // The directory must already exist and be a directory; output files are created inside
            // it later.
            if (line.hasOption(OUTPUT_DIR_OPTION)) {
                outputDirectory = line.getOptionValue(OUTPUT_DIR_OPTION);
                File outputDir = new File(outputDirectory);
                if (!outputDir.exists()) {
                    LOG.error("Output Directory not found: {}", outputDirectory);
                    System.exit(-1);
                } else if (!outputDir.isDirectory()) {
                    LOG.error("Supplied Output Directory is a file not a directory: {}",
                              outputDirectory);
                    System.exit(-1);
                }
            }
            // At least one of the three outputs is required; SNPCov column values are read only
            // together with the SNPCov file.
            if (!line.hasOption(VAR_COV_FILE_OPTION) &&
                !line.hasOption(SNP_COV_FILE_OPTION) &&
                !line.hasOption(REMC_FILE_OPTION)) {
                LOG.error("At least one output file must be specified");
                System.exit(-1);
            } else {
                if (line.hasOption(VAR_COV_FILE_OPTION)) {
                    varCovFileName = line.getOptionValue(VAR_COV_FILE_OPTION);
                }
                if (line.hasOption(REMC_FILE_OPTION)) {
                    remcFileName = line.getOptionValue(REMC_FILE_OPTION);
                }
                if (line.hasOption(SNP_COV_FILE_OPTION)) {
                    snpCovFileName = line.getOptionValue(SNP_COV_FILE_OPTION);
                    if (line.hasOption(SNP_COV_ASSAY_OPTION)) {
                        snpCovAssay = line.getOptionValue(SNP_COV_ASSAY_OPTION);
                    }
                    if (line.hasOption(SNP_COV_CELL_LINE_OPTION)) {
                        snpCovCellLine = line.getOptionValue(SNP_COV_CELL_LINE_OPTION);
                    }
                    if (line.hasOption(SNP_COV_PROCESSING_OPTION)) {
                        snpCovProcessing = line.getOptionValue(SNP_COV_PROCESSING_OPTION);
                    }
                }
            }
            // A null key after this tells the constructor to derive the default.
            if (line.hasOption(HAP_ONE_POS_KEY_OPTION)) {
                hapOnePosKey = line.getOptionValue(HAP_ONE_POS_KEY_OPTION);
            } else if (line.hasOption(MATERNAL_POS_KEY_OPTION)) {
                hapOnePosKey = line.getOptionValue(MATERNAL_POS_KEY_OPTION);
            }
            if (line.hasOption(HAP_TWO_POS_KEY_OPTION)) {
                hapTwoPosKey = line.getOptionValue(HAP_TWO_POS_KEY_OPTION);
            } else if (line.hasOption(PATERNAL_POS_KEY_OPTION)) {
                hapTwoPosKey = line.getOptionValue(PATERNAL_POS_KEY_OPTION);
            }
            // Set by a caught failure so the exit status is non-zero once the finally block has
            // closed resources.
            boolean failed = false;
            try {
                LOG.info("Command Line Arguments: {}", StringUtils.join(args, " "));
                coverageSet =
                    new AllelicCountGenerator(vcfPath, sampleName, useMaternalPaternal,
                                              hapOnePosKey, hapTwoPosKey,
                                              hapOneBamPath, hapTwoBamPath,
                                              outputDirectory, varCovFileName,
                                              snpCovFileName, remcFileName);
                // Thresholds are applied after construction, overwriting the field defaults; the
                // groups ensure at most one choice per family is present.
                if (line.hasOption(SNP_QUAL_THRESH_14_OPTION)) {
                    coverageSet.snpQualThreshold = DEFAULT_SNP_QUAL_14;
                } else if (line.hasOption(SNP_QUAL_THRESH_20_OPTION)) {
                    coverageSet.snpQualThreshold = DEFAULT_SNP_QUAL_20;
                } else if (line.hasOption(SNP_QUAL_THRESH_OPTION)) {
                    int userThreshold = Integer.parseInt
                        (line.getOptionValue(SNP_QUAL_THRESH_OPTION));
                    // Accepts 1 to 60 inclusive; 0 or 61 logs the range and exits.
                    if (userThreshold > 0 && userThreshold <= DEFAULT_MAX_QUAL) {
                        coverageSet.snpQualThreshold = userThreshold;
                    } else {
                        LOG.error("SNP Quality threshold must be between {} and {}",
                                  DEFAULT_MIN_QUAL, DEFAULT_MAX_QUAL);
                        System.exit(-1);
                    }
                }
                if (line.hasOption(INDEL_MATCH_MIN_QUAL_THRESH_14_OPTION)) {
                    coverageSet.indelMatchMinQualThreshold = DEFAULT_INDEL_QUAL_14;
                } else if (line.hasOption(INDEL_MATCH_MIN_QUAL_THRESH_20_OPTION)) {
                    coverageSet.indelMatchMinQualThreshold = 20;
                } else if (line.hasOption(INDEL_MATCH_MIN_QUAL_THRESH_OPTION)) {
                    int userThreshold = Integer.parseInt
                        (line.getOptionValue(INDEL_MATCH_MIN_QUAL_THRESH_OPTION));
                    // Only positivity is checked for the indel match threshold, which is what
                    // hasSufficientSupport needs to avoid a zero division.
                    if (userThreshold > 0) {
                        coverageSet.indelMatchMinQualThreshold = userThreshold;
                    } else {
                        LOG.error("Indel Match Min Quality threshold must be greater than {}",
                                  DEFAULT_MIN_QUAL);
                        System.exit(-1);
                    }
                }
                if (line.hasOption(USE_INDEL_MISMATCH_MAX_OPTION)) {
                    coverageSet.useIndelMismatchMax = true;
                }
                if (line.hasOption(INDEL_MISMATCH_MAX_QUAL_THRESH_14_OPTION)) {
                    coverageSet.indelMismatchMaxQualThreshold = DEFAULT_INDEL_QUAL_14;
                } else if (line.hasOption(INDEL_MISMATCH_MAX_QUAL_THRESH_20_OPTION)) {
                    coverageSet.indelMismatchMaxQualThreshold = 20;
                } else if (line.hasOption(INDEL_MISMATCH_MAX_QUAL_THRESH_OPTION)) {
                    int userThreshold = Integer.parseInt
                        (line.getOptionValue(INDEL_MISMATCH_MAX_QUAL_THRESH_OPTION));
                    if (userThreshold > 0) {
                        coverageSet.indelMismatchMaxQualThreshold = userThreshold;
                    } else {
                        LOG.error("Indel Mismatch Max Quality threshold must be greater than {}",
                                  DEFAULT_MIN_QUAL);
                        System.exit(-1);
                    }
                }
                if (line.hasOption(INDEL_FRACTION_MATCH_QUALITY_THRESH_OPTION)) {
                    double threshold = Double.parseDouble
                        (line.getOptionValue(INDEL_FRACTION_MATCH_QUALITY_THRESH_OPTION));
                    // Bounds are exclusive at 0.5 and inclusive at 1.0: 0.5 itself is rejected and
                    // 1.0 accepted.
                    if (threshold > DEFAULT_FRACTION_THRESHOLD && threshold <= 1.0) {
                        coverageSet.indelFractionMatchQualityThreshold = threshold;
                    } else {
                        LOG.error("Indel Match Quality fraction must be greater than 0.5 "
                                  + "and less than or equal to 1");
                        System.exit(-1);
                    }
                }
                if (line.hasOption(INDEL_TIE_BREAK_PROBABILITY_OPTION)) {
                    double threshold = Double.parseDouble
                        (line.getOptionValue(INDEL_TIE_BREAK_PROBABILITY_OPTION));
                    if (threshold > DEFAULT_FRACTION_THRESHOLD && threshold <= 1.0) {
                        // Only the probability is stored here; run converts it to the log10
                        // cutoffs before any variant is scored.
                        coverageSet.indelTieBreakProbabilityThreshold = threshold;
                    } else {
                        LOG.error("Indel probability for tie breaks must be greater than 0.5 "
                                  + "and less than or equal to 1");
                        System.exit(-1);
                    }
                }
                if (line.hasOption(NO_BREAK_HET_INDEL_TIES_OPTION)) {
                    coverageSet.breakIndelTies = false;
                }
                if (line.hasOption(IGNORE_HOMOZYGOUS_OPTION)) {
                    coverageSet.ignoreHomozygous = true;
                }
                if (line.hasOption(OUTPUT_ZERO_COUNTS_OPTION)) {
                    coverageSet.outputZeroCounts = true;
                }
                if (line.hasOption(MISORDERED_VARS_OPTION)) {
                    coverageSet.misorderedVars = true;
                }
                if (line.hasOption(VERBOSE_VAR_COV_OPTION)) {
                    coverageSet.verboseVarCov = true;
                }
                // SNPCov column values replace the defaults only when given.
                if (snpCovAssay != null) {
                    coverageSet.snpCovAssay = snpCovAssay;
                }
                if (snpCovCellLine != null) {
                    coverageSet.snpCovCellLine = snpCovCellLine;
                }
                if (snpCovProcessing != null) {
                    coverageSet.snpCovProcessing = snpCovProcessing;
                }
                // Runs the whole analysis; checked exceptions are logged and turn into a failing
                // exit after cleanup.
                coverageSet.run();
            } catch (PegasusException pe) {
                LOG.error("PegasusException: ", pe);
                failed = true;
            } catch (IOException e) {
                LOG.error("I/O Exception: ", e);
                failed = true;
            } finally {
                // Closing happens on success and failure alike; an unchecked exception still
                // propagates after cleanup.
                if (coverageSet != null) {
                    coverageSet.closeResources();
                }
            }
            // A caught failure exits with -1 once the resources are closed.
            if (failed) {
                System.exit(-1);
            }
        } catch (ParseException e) {
            System.err.println("Error parsing command line");
            LOG.error("Error parsing command line: ", e);
            usageStatement.printHelp(USAGE_TEXT, optionSet);
            System.exit(-1);
        }
    }

    /**
     * Opens the VCF, BAMs and writers, optionally scans for misordered variants, matches contigs
     * between the BAM headers, then processes the VCF contig by contig in file order and logs the
     * summary. Everything opened here is left for closeResources, which main calls afterwards.
     */
    private void run() throws PegasusException, IOException {
        // open input vcf and check that SAMPLE id appears
        try {
            vcfReader = new IndexedVcfReader(vcfPath);
            // The sample must appear in the VCF header; otherwise the run stops with the header in
            // the message.
            sampleColumnIndex = vcfReader.sampleIndex(sampleName);
            if (sampleColumnIndex == -1) {
                throw new PegasusException
                    ("Couldn't find sample, " + sampleName + ", in VCF header:\n"
                     + vcfReader.getColumnHeader());
            }
        } catch (FileNotFoundException ex) {
            // A missing VCF surfaces as a PegasusException rather than an IOException.
            throw new PegasusException("VCF File not found", ex);
        }
        int sampleIndex = vcfReader.sampleIndex(sampleName);
        if (sampleIndex == -1) {
            throw new PegasusException
                ("Couldn't find sample name " + sampleName
                 + " in VCF file with header " + vcfReader.getColumnHeader());
        }

        // open input BAM files
        SamReaderFactory readerFactory =
            SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);
        // SILENT validation stringency lets htsjdk read records that fail validation without
        // reporting them.
        hapOneReader = readerFactory.open(new File(hapOneBamPath));
        hapTwoReader = readerFactory.open(new File(hapTwoBamPath));

        // open the output files
        try {
            if (varCovFileName != null) {
                // Each output file is created inside outputDirectory; FileWriter replaces an
                // existing file of that name.
                varCovWriter = new BufferedWriter(new FileWriter(new File(outputDirectory, varCovFileName)));
                // The verbose header is appended on the same line, and toLine receives the same
                // verboseVarCov flag when rows are written.
                varCovWriter.write(PhasedVariant.header);
                if (verboseVarCov) {
                    varCovWriter.write(PhasedVariant.extraHeader);
                }
                varCovWriter.newLine();
            }
            if (snpCovFileName != null) {
                // SNPCov output has no header line.
                snpCovWriter = new BufferedWriter(new FileWriter(new File(outputDirectory, snpCovFileName)));
            }
            if (remcFileName != null) {
                remcWriter = new BufferedWriter(new FileWriter(new File(outputDirectory, remcFileName)));
                remcWriter.write(OUTPUT_HEADER);
                remcWriter.newLine();
            }
        } catch (IOException e) {
            throw new PegasusException("Error opening output file", e);
        }

        // Check for vars out of order
        if (misorderedVars) {
            // Must run before the contig loop because it reads the whole VCF and then rewinds the
            // shared reader.
            negativeOffsets = computeNegativeOffsets(vcfReader);
        }

        // match contigs between the sequence dictionaries of the two bam files
        contigPairs =
            ContigMatcher.matchContigs
            (hapOneReader.getFileHeader().getSequenceDictionary(),
             hapTwoReader.getFileHeader().getSequenceDictionary());

        // Recomputed because main may have changed indelTieBreakProbabilityThreshold after the
        // field initializers ran; with 0.95 the upper cutoff is about -0.0223.
        log10TieBreakProbability =
            Math.log10(indelTieBreakProbabilityThreshold);
        log10TieBreakComplement =
            GenomicUtils.logDifference(0.0, log10TieBreakProbability);

        // outer loop through contigs in VCF file
        while (vcfReader.getLineReader().hasNext()) {
            String vcfLine = vcfReader.getLineReader().peekLine();
            int index = vcfLine.indexOf('\t');
            // A line with no tab has no contig column to read.
            if (index == -1) {
                throw new PegasusException("Error reading contig from VCF Line: " +
                                           vcfLine);
            }
            String contig0 = vcfLine.substring(0, index);
            if (!contigPairs.containsKey(contig0)) {
                LOG.warn("BAM files do not contain reads for contig {}, found in VCF file", contig0);
                // Records for a contig absent from the BAMs are consumed and discarded so the loop
                // moves on.
                while (vcfReader.isNextRecordFor(contig0)) {
                    vcfReader.getLineReader().nextLine();
                }
                continue;
            } else {
                LOG.info("Checking contig {}", contig0);
            }
            // recover the sequence names for the contig
            Pair sequenceNamePair = (Pair)contigPairs.get(contig0);
            String hapOneContig0 = (String)sequenceNamePair.getFirst();
            String hapTwoContig0 = (String)sequenceNamePair.getSecond();
            // Full sequence lengths let each query cover the whole contig.
            int hapOneSequenceLength =
                hapOneReader.getFileHeader().getSequence(hapOneContig0).getSequenceLength();
            int hapTwoSequenceLength =
                hapTwoReader.getFileHeader().getSequence(hapTwoContig0).getSequenceLength();

            SAMRecordIterator hapOneIterator = null;
            SAMRecordIterator hapTwoIterator = null;
            try {
                // With contained false the query returns every read overlapping position 1 to the
                // sequence length, that is all reads on the contig, in coordinate order.
                hapOneIterator = hapOneReader.query
                    (hapOneContig0, 1, hapOneSequenceLength, false);
                hapTwoIterator = hapTwoReader.query
                    (hapTwoContig0, 1, hapTwoSequenceLength, false);
                // Peeking iterators let ContigMatcher inspect the next read without consuming it.
                PeekingIterator peekingHapOneIterator = Iterators.peekingIterator(hapOneIterator);
                PeekingIterator peekingHapTwoIterator = Iterators.peekingIterator(hapTwoIterator);
                // Consumes every VCF record of this contig, so the next peek lands on a new
                // contig.
                processContig(contig0, hapOneContig0, hapTwoContig0, peekingHapOneIterator, peekingHapTwoIterator);
            } finally {
                // htsjdk allows one open iterator per SamReader, so both are closed before the
                // next contig queries again, even when processing throws.
                if (hapOneIterator != null) {
                    hapOneIterator.close();
                }
                if (hapTwoIterator != null) {
                    hapTwoIterator.close();
                }
            }
        }
        // Reached only when every contig completed without an exception.
        logCounterSummary();
        LOG.info("Done");
    }
}
