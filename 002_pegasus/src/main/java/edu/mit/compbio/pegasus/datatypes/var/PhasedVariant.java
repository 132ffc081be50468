/*
 * Represents one variant with two haplotype alleles, per-haplotype read counts and read names,
 * read from or written to a tab-separated line. A row is built either by parsing a line in
 * InputColumn order or from explicit fields. Callers then add to the public counts and read sets,
 * and countBase adds to the per-base tallies. The same state is written three ways: toLine in the
 * header/extraHeader layout it is parsed from, toSnpRecord in OutputColumn order, and toBedLine in
 * ResultColumn order.
 */
package edu.mit.compbio.pegasus.datatypes.var;

import edu.mit.compbio.pegasus.util.GenomicUtils;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.Interval;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class PhasedVariant {
    
    private static String tabDelimiter = "\t";
    private static String tabDelimiter2 = "\t";
    private static String tabDelimiter3 = "\t";
    /**
     * '.' marks an empty field, such as an empty read-name list, both when parsing and in toLine.
     */
    private static String emptyValue = ".";
    private static String naValue = "NA";
    private static String semicolonDelimiter = ";";
    private static String headerPrefix = "#";
    /**
     * Read names inside one column are joined and split on '@'.
     */
    private static String readNameSeparator = "@";
    private static String hapOnePrefix = "1_";
    private static String hapTwoPrefix = "2_";
    
    /**
     * Header for toLine(false): '#' followed by 14 tab-separated names. The first two are 'CONTIG'
     * and 'POS' rather than the InputColumn labels.
     */
    public static final String header = headerPrefix + StringUtils.join(new String[]{ 
            "CONTIG",
            "POS",
            InputColumn.ID.toString(),
            InputColumn.REF.toString(),
            InputColumn.HAP_ONE_ALLELE.toString(),
            InputColumn.HAP_TWO_ALLELE.toString(),
            InputColumn.GENOTYPE.toString(),
            InputColumn.HAP_ONE_COUNT.toString(),
            InputColumn.HAP_TWO_COUNT.toString(),
            InputColumn.HAP_ONE_POS.toString(),
            InputColumn.HAP_TWO_POS.toString(),
            InputColumn.HAP_ONE_QNAMES.toString(),
            InputColumn.HAP_TWO_QNAMES.toString(),
            InputColumn.INFO.toString() }, tabDelimiter);
    
    /**
     * Starts with a tab so it can be appended to header for lines written with toLine(true).
     */
    public static final String extraHeader = tabDelimiter + StringUtils.join(new String[]{
        InputColumn.COUNT_UNCERTAIN.toString(),
        InputColumn.COUNT_LOW_QUAL.toString(),
        InputColumn.READ_NAMES_UNCERTAIN.toString(),
        InputColumn.READ_NAMES_LOW_QUAL.toString(),
        InputColumn.SNP_NUM_A.toString(),
        InputColumn.SNP_NUM_C.toString(),
        InputColumn.SNP_NUM_G.toString(),
        InputColumn.SNP_NUM_T.toString(),
        InputColumn.SNP_NUM_N.toString() }, tabDelimiter);
    
    /**
     * Prints at most two decimals and drops them when zero: 2.5 prints '2.5' and 1.333 prints
     * '1.33'.
     */
    private static String decimalPattern = "#0.##";
    
    private static final DecimalFormat decimalFormat = new DecimalFormat(decimalPattern);
    
    private static final char codeM = 'M';
    private static final char codeP = 'P';
    private static final char codeL = 'L';
    private static final char codeR = 'R';
    private static final char codeA = 'A';
    
    private static int columnOffset13 = 13;
    private static int columnOffset14 = 14;
    private static int columnOffset15 = 15;
    private static int columnOffset18 = 18;
    private static int columnOffset19 = 19;
    private static int columnOffset20 = 20;
    private static int columnOffset21 = 21;
    private static int columnOffset22 = 22;

    /**
     * INFO's ordinal 13 plus one gives 14, the number of base columns a parsed line needs. Any
     * more fields means the extra columns are present.
     */
    public static final int baseColumnCount = InputColumn.INFO.ordinal() + 1;

    //locus
    public final Interval interval;
    //rsID
    public final String variantId;
    private String refAllele;
    private String hapOneAllele;
    private String hapTwoAllele;
    
    /**
     * Counts are doubles so fractional values survive parsing and printing; whole values print
     * without a decimal point.
     */
    public double hapOneCount = 0.0;
    public double hapTwoCount = 0.0;
    public int uncertainCount = 0;
    public int lowQualCount = 0;
    private int snpCountA = 0;
    private int snpCountC = 0;
    private int snpCountG = 0;
    private int snpCountT = 0;
    private int snpCountN = 0;
    
    private String genotype;    //VCF GT
    private int hapOnePos;
    private int hapTwoPos;
    /**
     * Insertion-ordered sets drop duplicate read names and keep the order in which they are
     * written back out.
     */
    public LinkedHashSet<String> hapOneReads = new LinkedHashSet<String>();
    public LinkedHashSet<String> hapTwoReads = new LinkedHashSet<String>();
    public LinkedHashSet uncertainReads = new LinkedHashSet();
    public LinkedHashSet lowQualReads = new LinkedHashSet();
    
    /**
     * Stays '.' unless a parsed line supplies the INFO column.
     */
    public String info = emptyValue;
    public Map infoMap = null;

    public PhasedVariant(String line) {
        // StringUtils.split treats a run of tabs as one separator, so an empty field would shift
        // every later column. This is why empty values are written as '.', which keeps the indexes
        // stable.
        String[] fields = StringUtils.split(line, tabDelimiter);
        refAllele = fields[InputColumn.REF.ordinal()];
        // The START column, labelled PS, is the 1-based variant start; the end is derived from the
        // length of the reference allele.
        int start = Integer.valueOf(fields[InputColumn.START.ordinal()]);
        // For example, start 100 with ref "AT" gives end 101.
        int end = start + refAllele.length() - 1;
        variantId = fields[InputColumn.ID.ordinal()];
        // Positive-strand interval named by the variant ID.
        interval = new Interval(fields[InputColumn.CONTIG.ordinal()], start, end, false, variantId);
        hapOneAllele = fields[InputColumn.HAP_ONE_ALLELE.ordinal()];
        hapTwoAllele = fields[InputColumn.HAP_TWO_ALLELE.ordinal()];
        hapOneCount = Double.valueOf(fields[InputColumn.HAP_ONE_COUNT.ordinal()]);
        hapTwoCount = Double.valueOf(fields[InputColumn.HAP_TWO_COUNT.ordinal()]);
        genotype = fields[InputColumn.GENOTYPE.ordinal()];
        hapOnePos = Integer.valueOf(fields[InputColumn.HAP_ONE_POS.ordinal()]);
        hapTwoPos = Integer.valueOf(fields[InputColumn.HAP_TWO_POS.ordinal()]);
        info = fields[InputColumn.INFO.ordinal()];
        String hapOneNamesStr = fields[InputColumn.HAP_ONE_QNAMES.ordinal()];
        String hapTwoNamesStr = fields[InputColumn.HAP_TWO_QNAMES.ordinal()];
        // A '.' field means no reads. Otherwise the names are split on '@', so 'r1@r2' gives two
        // reads.
        String[] hapOneNames = hapOneNamesStr.equals(emptyValue)? new String[0] : StringUtils.split(hapOneNamesStr, readNameSeparator);
        String[] hapTwoNames = hapTwoNamesStr.equals(emptyValue)? new String[0] : StringUtils.split(hapTwoNamesStr, readNameSeparator);
        hapOneReads = new LinkedHashSet(Arrays.asList(hapOneNames));
        hapTwoReads = new LinkedHashSet(Arrays.asList(hapTwoNames));
        // Only lines with more than 14 fields carry the uncertain/low-quality columns and the base
        // tallies. Shorter lines leave these at zero and empty.
        if (fields.length > baseColumnCount) {
            uncertainCount = Integer.valueOf(fields[InputColumn.COUNT_UNCERTAIN.ordinal()]);
            lowQualCount = Integer.valueOf(fields[InputColumn.COUNT_LOW_QUAL.ordinal()]);
            String uncertainNamesStr = fields[InputColumn.READ_NAMES_UNCERTAIN.ordinal()];
            String lowQualNamesStr = fields[InputColumn.READ_NAMES_LOW_QUAL.ordinal()];
            String[] uncertainNames = uncertainNamesStr.equals(emptyValue)? new String[0] : StringUtils.split(uncertainNamesStr, readNameSeparator);
            String[] lowQualNames = lowQualNamesStr.equals(emptyValue)? new String[0] : StringUtils.split(lowQualNamesStr, readNameSeparator);
            uncertainReads = new LinkedHashSet(Arrays.asList(uncertainNames));
            lowQualReads = new LinkedHashSet(Arrays.asList(lowQualNames));
            snpCountA = Integer.valueOf(fields[InputColumn.SNP_NUM_A.ordinal()]);
            snpCountC = Integer.valueOf(fields[InputColumn.SNP_NUM_C.ordinal()]);
            snpCountG = Integer.valueOf(fields[InputColumn.SNP_NUM_G.ordinal()]);
            snpCountT = Integer.valueOf(fields[InputColumn.SNP_NUM_T.ordinal()]);
            snpCountN = Integer.valueOf(fields[InputColumn.SNP_NUM_N.ordinal()]);
        }        
    }
    
    /**
     * Builds a row without parsed counts: counts, tallies and read sets start at zero or empty and
     * info stays '.', for callers to fill in.
     */
    public PhasedVariant(Interval interval, String variantId, String refAllele, String hapOneAllele, String hapTwoAllele, int hapOnePos, int hapTwoPos, String genotype){
        this.interval = interval;
        this.variantId = variantId;
        this.refAllele = refAllele;
        this.hapOneAllele = hapOneAllele;
        this.hapTwoAllele = hapTwoAllele;
        this.hapOnePos = hapOnePos;
        this.hapTwoPos = hapTwoPos;
        this.genotype = genotype;
    }
    
    /**
     * Reads that are paired but not first-of-pair get '2_'; all others, including unpaired reads,
     * get '1_'. Mate two of 'q1' becomes '2_q1', which keeps both mates distinct in a read set.
     */
    public static final String qualifiedReadName(SAMRecord record){
        String prefix = (record.getReadPairedFlag() && !record.getFirstOfPairFlag()) ? hapTwoPrefix : hapOnePrefix;
        return prefix + record.getReadName();
    }

    /**
     * Tallies one observed base. Only uppercase A, C, G, T and N are counted, and any other
     * character is ignored.
     */
    public final void countBase(char base){
        switch (base){
            case 'A':
                snpCountA++;
                return;
            case 'C':
                snpCountC++;
                return; 
            case 'G':
                snpCountG++;
                return; 
            case 'T':
                snpCountT++;
                return; 
            case 'N':
                snpCountN++;
                return; 
        }
    }
    
    public final boolean isPhased(){
        // VCF genotypes use '|' for phased and '/' for unphased, so '0|1' is phased and '0/1' is
        // not.
        return genotype.contains("|");
    }
    
    @Override
    public final String toString() {
        // Writes only the 14 base columns.
        return toLine(false);
    }
    
    /**
     * Writes the base columns in the header's order, plus the extraHeader columns when printExtra
     * is true, so the line constructor can parse the output back.
     */
    public final String toLine(boolean printExtra) {
        long hapOneCountLong = Math.round(hapOneCount);
        long hapTwoCountLong = Math.round(hapTwoCount);
        // A count that equals its rounded value prints as an integer, so 3.0 gives '3'. Otherwise
        // decimalFormat applies, so 2.5 gives '2.5'.
        String hapOneCountStr = (hapOneCountLong == hapOneCount)? String.valueOf(hapOneCountLong) : decimalFormat.format(hapOneCount);
        String hapTwoCountStr = (hapTwoCountLong == hapTwoCount)? String.valueOf(hapTwoCountLong) : decimalFormat.format(hapTwoCount);
        // An empty read set prints '.' so the column is never empty when parsed.
        String hapOneReadsPrint = hapOneReads.isEmpty()? emptyValue : StringUtils.join(hapOneReads, readNameSeparator);
        String hapTwoReadsPrint = hapTwoReads.isEmpty()? emptyValue : StringUtils.join(hapTwoReads, readNameSeparator);
        String uncertainReadsPrint;
        String lowQualReadsPrint;
        String extraOutput = "";
        if(printExtra){
            uncertainReadsPrint = uncertainReads.isEmpty()? emptyValue : StringUtils.join(uncertainReads, readNameSeparator);
            lowQualReadsPrint = lowQualReads.isEmpty()? emptyValue : StringUtils.join(lowQualReads, readNameSeparator);
            extraOutput = tabDelimiter + StringUtils.join(new String[]{ 
                String.valueOf(uncertainCount),
                String.valueOf(lowQualCount),
                uncertainReadsPrint,
                lowQualReadsPrint,
                String.valueOf(snpCountA),
                String.valueOf(snpCountC),
                String.valueOf(snpCountG),
                String.valueOf(snpCountT),
                String.valueOf(snpCountN) }, tabDelimiter);
        }
        return StringUtils.join(new String[]{ 
                    interval.getSequence(),
                    String.valueOf(interval.getStart()),
                    variantId,
                    refAllele,
                    hapOneAllele,
                    hapTwoAllele,
                    genotype,
                    hapOneCountStr,
                    hapTwoCountStr,
                    String.valueOf(hapOnePos),
                    String.valueOf(hapTwoPos),
                    hapOneReadsPrint,
                    hapTwoReadsPrint,
                    info }, tabDelimiter) + extraOutput;
    }
    
    /**
     * Writes 22 tab-separated fields in OutputColumn order from CHROM through SNPCOV_INFO. Alleles
     * are upper-cased, and the two states, assay, cellLine and processing come from the caller.
     * The VCF_INFO and SNPCOV_INFO slots are written as '.'.
     */
    public final String toSnpRecord(char hapOneState, char hapTwoState, String assay, String cellLine, String processing) {
        long hapOneCountLong = Math.round(hapOneCount);
        long hapTwoCountLong = Math.round(hapTwoCount);
        String hapOneCountStr = (hapOneCountLong == hapOneCount)? String.valueOf(hapOneCountLong) : decimalFormat.format(hapOneCount);
        String hapTwoCountStr = (hapTwoCountLong == hapTwoCount)? String.valueOf(hapTwoCountLong) : decimalFormat.format(hapTwoCount);
        // Unlike toLine, an empty read set here joins to an empty field rather than '.'.
        return StringUtils.join(new String[]{
            interval.getSequence(),
            String.valueOf(interval.getStart()),
            variantId,
            String.valueOf(snpCountA),
            String.valueOf(snpCountC),
            String.valueOf(snpCountG),
            String.valueOf(snpCountT),
            String.valueOf(snpCountN),
            refAllele.toUpperCase(),
            hapOneAllele.toUpperCase(),
            hapTwoAllele.toUpperCase(),
            String.valueOf(hapOneState),
            String.valueOf(hapTwoState),
            hapOneCountStr,
            hapTwoCountStr,
            assay,
            cellLine,
            processing,
            ".",
            StringUtils.join(hapOneReads, readNameSeparator),
            StringUtils.join(hapTwoReads, readNameSeparator),
            "." }, tabDelimiter);
    }
    
    /**
     * Writes one row in ResultColumn order, with the caller's phasing block start and orientation
     * at the end.
     */
    public final String toBedLine(String phasingStart, String phasingOrientation){
        // BED starts are 0-based and BED ends are exclusive, so a 1-based interval 100..101
        // becomes start 99 and end 101.
        String bedStart = String.valueOf(interval.getStart()-1);
        String bedEnd = String.valueOf(interval.getEnd());
        // Counts are rounded to whole numbers here, so 2.5 becomes 3.
        String hapOneCountRounded = String.valueOf(Math.round(hapOneCount));
        String hapTwoCountRounded = String.valueOf(Math.round(hapTwoCount));
        double countSum = hapOneCount + hapTwoCount;
        double hapOneFrac = 0.0;
        double hapTwoFrac = 0.0;
        double fracDiff = 0.0;
        String pval = naValue;
        // With no reads on either haplotype, the fractions stay 0 and the p-value is 'NA'.
        // Otherwise counts of 3 and 1 give fractions 0.75 and 0.25 and a difference of 0.5.
        if(countSum > 0){
            hapOneFrac = hapOneCount / countSum;
            hapTwoFrac = hapTwoCount / countSum;
            fracDiff = hapOneFrac - hapTwoFrac;
            // binomialPValue receives both haplotype counts, and its result is printed
            // unformatted.
            double pvalNum = GenomicUtils.binomialPValue(hapOneCount, hapTwoCount, false);
            pval = String.valueOf(pvalNum);
        }
        // FDR is written as 'NA' and the fractions go through decimalFormat, so 0.3333 prints
        // '0.33'.
        return StringUtils.join(new String[]{
                interval.getSequence(),
                bedStart,
                bedEnd,
                hapOneCountRounded,
                hapTwoCountRounded,
                hapOneAllele,
                hapTwoAllele,
                pval,
                naValue,
                decimalFormat.format(hapOneFrac),
                decimalFormat.format(hapTwoFrac),
                decimalFormat.format(fracDiff),
                variantId,
                phasingStart,
                phasingOrientation}, tabDelimiter);
    }
    
}
