/*
 * Merges tab-delimited per-variant files, each expected to be ordered by contig and then position,
 * into one file in one of three row formats chosen on the command line. main picks the format and
 * an optional contig order, builds an instance holding the mode, delimiter and order, and passes
 * the file list to mergeReplicates. mergeReplicates folds the inputs in one at a time, so each
 * mergeFiles call combines the running result with the next replicate. mergeFiles walks both files
 * in step like a sorted merge, peeking at one line from each and consuming only the line it
 * writes. Rows at the same contig and position are combined by the mode's merge method; any other
 * row goes through formatUnmatched, which in BCM mode pads per-replicate count columns.
 */
package edu.mit.compbio.pegasus.allelic;


import edu.mit.compbio.pegasus.datatypes.var.PhasedVariant;
import edu.mit.compbio.pegasus.datatypes.var.ResultColumn;
import edu.mit.compbio.pegasus.datatypes.var.InputColumn;
import edu.mit.compbio.pegasus.io.LineReader;
import edu.mit.compbio.pegasus.util.GenomicUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Program to merge coverage output files of several replicates into one file. More than two
 * replicates are merged pairwise through temporary files.
 */
public class VarCovMerger {
	private static Logger log = LoggerFactory.getLogger(VarCovMerger.class);
	
	/**
	 * Positional arguments are read as one or more inputs followed by exactly one output; main
	 * takes the last positional argument as the output file.
	 */
	private static String usage = "java -cp Pegasus.jar edu.mit.compbio.pegasus.allelic.VarCovMerger [OPTION]... <input filename 1> <input filename 2> ... <output filename>";

	/* Option Strings */
	private static final String CONTIGS_OPT = "contigs";
	/**
	 * Neither of these two format flags selects DEFAULT_INPUT; they share an option group, so at
	 * most one can be given.
	 */
	private static final String SNP_COV_OPT = "inputSNPCov";
	private static final String BCM_COV_OPT = "inputBCMCov";

	/**
	 * Writes at least one and at most two fraction digits: 0 gives "0.0", 5 gives "5.0", 0.34375
	 * gives "0.34".
	 */
	private static DecimalFormat decimalFormat = new DecimalFormat("0.0#");

	/**
	 * The ";" in LIST_SEP splits INFO entries in mergeInfo, while the ";" in GROUP_SEP splits
	 * per-replicate count pairs in the merged-counts column; the two are kept apart even though
	 * they hold the same text.
	 */
	private static final String LIST_SEP = ";";
	private static final String MERGED_COUNTS_TAG = "MERGED_COUNTS";
	private static final String COUNT_SEP = ":";
	private static final String GROUP_SEP = ";";
	/**
	 * Evaluates to "0.0:0.0", the count pair written for a replicate that has no row at a
	 * position.
	 */
	private static final String ZERO_COUNTS = decimalFormat.format(0) + COUNT_SEP + decimalFormat.format(0);
	
	/**
	 * Set once in the constructor; every formatting and merge switch branches on it.
	 */
	private InputMode inputMode;
	
	/**
	 * Field separator for both splitting input lines and joining output lines, so output keeps the
	 * input's column layout.
	 */
	private String delimiter;
	
	/**
	 * Stays null unless -contigs is given; when set, it ranks contigs by list position, overriding
	 * GenomicUtils.chromosomeToIndex for contigs that are listed.
	 */
	private ArrayList contigOrder = null;

	
	/**
	 * Keeps the shared leading text once, then joins both remainders with "_": "rep1" and "rep2"
	 * share "rep", giving "rep1_2". Identical ids give "id_" because both remainders are empty.
	 */
	private static String mergeIds(String id1, String id2) {
		String prefix = StringUtils.getCommonPrefix(id1, id2); 
		String mergedId = prefix + id1.substring(prefix.length()) + "_" + id2.substring(prefix.length());
		
		return mergedId;
	}

	/**
	 * Combines two ";"-separated INFO strings by finding their shared leading text, so entries
	 * common to both appear only once.
	 */
	private static String mergeInfo(String info1, String info2) {
		String prefix = StringUtils.getCommonPrefix(info1, info2); 
		String infoSuffix;
		int startMergedInfo = prefix.length();
		int lastSepInResult = prefix.lastIndexOf(LIST_SEP);
		
		// When info2 is a prefix of info1, info1 already contains everything; identical strings
		// also land here and give info1.
		if (startMergedInfo == info2.length()) {
			infoSuffix = info1;
		} else if (startMergedInfo == info1.length()) {
			infoSuffix = info2;
		} else if (startMergedInfo == 0) {
			if (info1.equals(".")) infoSuffix = info2;
			else if (info2.equals(".")) infoSuffix = info1;
			else infoSuffix = info1 + LIST_SEP + info2;
		} else {
			// The shared prefix covers complete entries up to its last ";", so info2's text from
			// that separator on is appended. For "A=1;B=2" and "A=1;C=3" the prefix is "A=1;" with
			// ";" at index 3, info2.substring(3) is ";C=3", and the result is "A=1;B=2;C=3". A
			// partial prefix without ";", as in "AB" and "AC", gives "AB;AC".
			String addedInfo = (lastSepInResult != -1) ? info2.substring(lastSepInResult) : LIST_SEP + info2;
			infoSuffix = info1 + addedInfo;
		}		
		
		return infoSuffix;
	}

	/**
	 * Both strings must hold whole numbers; Integer.valueOf throws NumberFormatException on text
	 * such as "1.5" or ".". The sum comes back as a string because callers store it straight into
	 * a row.
	 */
	private static String addCounts(String count1String, String count2String) {
		int count1 = Integer.valueOf(count1String);
		int count2 = Integer.valueOf(count2String);
		int addedCounts = count1 + count2;
		
		return String.valueOf(addedCounts);
	}

	/**
	 * A read-name list of "." means empty, so it is dropped rather than joined. "r1" and "r2" give
	 * "r1@r2", "r1" and "." give "r1", and two "." give ".".
	 */
	private static String mergeQnames(String qnames1, String qnames2) {
		String mergedQnames;
		
		if (!qnames1.equals(".") && !qnames2.equals("."))
			mergedQnames = qnames1 + "@" + qnames2;
		else if (qnames1.equals(".")) {
			mergedQnames = qnames2;
		} else mergedQnames = qnames1;
		
		return mergedQnames;
	}
	
	/**
	 * Builds a BCM output row for a position present in only one of the two files. The row gets
	 * the run's merged id, plus a count column in which the missing replicates are filled with
	 * ZERO_COUNTS.
	 */
	private String formatSingleBcm(String[] splitLine, boolean isFirst, String mergedIdString, 
	                int replicateNum) {
	    // Column 15 holds the id, columns 13 and 14 the counts, column 22 the merged counts
	    String[] cols = Arrays.copyOf(splitLine, splitLine.length);
        cols[15] = mergedIdString;
        
        // A first-file row already carrying column 22 holds the counts of every replicate merged
        // so far, so only the missing second replicate's zeros are appended. Otherwise a new
        // column starts with this row's own counts from columns 13 and 14.
        if (isFirst) {
            if (splitLine.length > 22) {
                cols[22] = splitLine[22] + GROUP_SEP + ZERO_COUNTS;
                return StringUtils.join(cols, delimiter);
            } else {
                String countStrings = splitLine[13] + COUNT_SEP + 
                    splitLine[14] + GROUP_SEP + ZERO_COUNTS;
                    
                return StringUtils.join(cols, delimiter) + delimiter + countStrings;
            }
        } else {
            // A second-file row is missing from all replicateNum replicates already merged into
            // the first file, so it gets that many zero pairs before its own counts. With
            // replicateNum 2 and counts "5" and "3", the column is "0.0:0.0;0.0:0.0;5:3".
            String countStrings = 
                StringUtils.repeat(ZERO_COUNTS + GROUP_SEP, replicateNum) + splitLine[13] + 
                    COUNT_SEP + splitLine[14];
                
            return StringUtils.join(cols, delimiter) + delimiter + countStrings;
        }

	}
	
    /**
     * Joins fields with the mode's delimiter so the written row splits back into the same columns.
     */
    private String joinFields(String[] fields) {
        return StringUtils.join(fields, delimiter);
    }
	
    /**
     * Joins fields with the mode's delimiter, just as joinFields does.
     */
    private String joinRow(String[] fields) {
        return StringUtils.join(fields, delimiter);
    }

    /**
     * Given a line from one of the input files, add appropriate columns to make it consistent with
     * the current InputMode.
     * @param splitLine splits from an input line from the one of the files
     * @param isFirst true if line is from the first file
     * @return the line as a tab delimited string consistent with newly added columns
     */
    private String formatUnmatched(String[] splitLine, boolean isFirst, 
                    String reformattedId, int replicateNum) {
        String outLine;
        
        // In DEFAULT_INPUT and SNP_COV an unmatched row needs no extra columns and is written as
        // read; only BCM_COV changes its shape. Any other mode throws IllegalArgumentException.
        switch (this.inputMode) { 
            case DEFAULT_INPUT:
                outLine = StringUtils.join(splitLine, delimiter);            
                break;
            case BCM_COV:
                outLine = formatSingleBcm(splitLine, isFirst, reformattedId,
                    replicateNum);            
                break;
            case SNP_COV: 
                outLine = StringUtils.join(splitLine, delimiter);            
                break;
            default:            
                throw new IllegalArgumentException();
        } 
        
        return outLine;
    }
	
    /**
     * Merge two lines from a DEFAULT_INPUT result.
     * @param splitFirstLine line from the first input file broken into fields
     * @param splitSecondLine line from the second input file broken into fields
     * @return the merged line
     */
    private String mergeResultRows(String[] splitFirstLine, String[] splitSecondLine) {
        //Fields that should be the same are only checked with a warning; data of the first line is kept
        String endStr1 = splitFirstLine[ResultColumn.END.ordinal()];
        String countOne1 = splitFirstLine[ResultColumn.HAP_ONE_COUNT.ordinal()];
        String countTwo1 = splitFirstLine[ResultColumn.HAP_TWO_COUNT.ordinal()];
        String allele1 = splitFirstLine[ResultColumn.HAP_ONE_ALLELE.ordinal()];
        String allele2 = splitFirstLine[ResultColumn.HAP_TWO_ALLELE.ordinal()];
        String id1 = splitFirstLine[ResultColumn.ID.ordinal()];
        String phasingStart1 = splitFirstLine[ResultColumn.PHASING_START.ordinal()];
        String phasingOrientation1 = splitFirstLine[ResultColumn.PHASING_ORIENTATION.ordinal()];

        String endStr2 = splitSecondLine[ResultColumn.END.ordinal()];
        String countOne2 = splitSecondLine[ResultColumn.HAP_ONE_COUNT.ordinal()];
        String countTwo2 = splitSecondLine[ResultColumn.HAP_TWO_COUNT.ordinal()];
        String allele1_2 = splitSecondLine[ResultColumn.HAP_ONE_ALLELE.ordinal()];
        String allele2_2 = splitSecondLine[ResultColumn.HAP_TWO_ALLELE.ordinal()];
        String id2 = splitSecondLine[ResultColumn.ID.ordinal()];
        String phasingStart2 = splitSecondLine[ResultColumn.PHASING_START.ordinal()];
        String phasingOrientation2 = splitSecondLine[ResultColumn.PHASING_ORIENTATION.ordinal()];
        
        // A mismatch in the fields that should agree is only logged; the merge still goes ahead
        // and keeps the first row's values for them.
        if (!endStr1.equals(endStr2) || !allele1.equals(allele1_2) || !allele2.equals(allele2_2)
                || !id1.equals(id2) || !phasingStart1.equals(phasingStart2)
                || !phasingOrientation1.equals(phasingOrientation2)) {
            log.warn("One or more fields expected to match don't (end, Allele1, Allele2, rsID, Phasing.Block.Start, Phasing.Orientation):{}{}{}{}",
                GenomicUtils.lineSeparator, StringUtils.join(splitFirstLine, delimiter), 
                GenomicUtils.lineSeparator, StringUtils.join(splitSecondLine, delimiter));
        }
        
        // Every column not overwritten below, such as contig, position and alleles, comes from the
        // first row.
        String[] splitMergedLine = Arrays.copyOf(splitFirstLine, splitFirstLine.length);
        // The counts in this format must be whole numbers, because addCounts parses them as int.
        int mergedCountOne = Integer.valueOf(addCounts(countOne1, countOne2));
        int mergedCountTwo = Integer.valueOf(addCounts(countTwo1, countTwo2));
        // The total is held as a double so the divisions below are floating point.
        double totalCount = mergedCountOne + mergedCountTwo;
        double fracOne = 0.0;
        double fracTwo = 0.0;
        double fracDiff = 0.0;
        String pValString = "NA";
        
        // With zero reads in both rows, the fractions and their difference stay 0.0, written
        // "0.0", and the p-value is written as "NA" rather than computed.
        if (totalCount > 0) {
            fracOne = (double)mergedCountOne/totalCount;
            fracTwo = (double)mergedCountTwo/totalCount;
            fracDiff = fracOne - fracTwo;
            
            // The p-value is the two-sided binomial one that the rows being merged carry. For
            // example, counts 3 and 7 give 2 * P(X <= 3) for n = 10, which is 0.34375, with
            // fractions "0.3", "0.7" and difference "-0.4".
            double pVal = GenomicUtils.binomialPValue(mergedCountOne, mergedCountTwo, false);
            pValString = String.valueOf(pVal);
        }
        
        splitMergedLine[ResultColumn.HAP_ONE_COUNT.ordinal()] = String.valueOf(mergedCountOne);
        splitMergedLine[ResultColumn.HAP_TWO_COUNT.ordinal()] = String.valueOf(mergedCountTwo);
        splitMergedLine[ResultColumn.PVAL.ordinal()] = pValString;
        // The FDR is written as "." rather than taken from either input row.
        splitMergedLine[ResultColumn.FDR.ordinal()] = ".";
        // The fractions pass through decimalFormat and keep at most two decimals, so 1/3 is
        // written "0.33".
        splitMergedLine[ResultColumn.HAP_ONE_FRAC.ordinal()] = decimalFormat.format(fracOne);
        splitMergedLine[ResultColumn.HAP_TWO_FRAC.ordinal()] = decimalFormat.format(fracTwo);
        splitMergedLine[ResultColumn.FRAC_DIFF.ordinal()] = decimalFormat.format(fracDiff);

        return StringUtils.join(splitMergedLine, delimiter);
    }
	
    /**
     * Merge two lines from a BCM_COV input file. 
     * @param splitFirstLine line from the first input file broken into fields
     * @param splitSecondLine line from the second input file broken into fields
     * @return the merged line or two lines if the reference and alt can't be matched
     */
    private String mergeBcmRows(String[] splitFirstLine, String[] splitSecondLine, 
                    String mergedIdString, int replicateNum) {
        String outLine;
        String[] cols;
        String allele1, allele2;
        int allele1Len, allele2Len, refLen;
        
        // The longest of column 8 and columns 9 and 10 is compared between the two rows to decide
        // whether they can be merged. Example: "A","G","C" has a maximum of 1 and "AT","A","G" a
        // maximum of 2, so those rows are not merged.
        allele1 = splitFirstLine[9];
        allele2 = splitFirstLine[10];
        refLen = splitFirstLine[8].length();
        allele1Len = allele1.length();
        allele2Len = allele2.length();
        int firstMaxLen = Math.max(Math.max(allele1Len, allele2Len), refLen);
        // This is the same array, not a copy, so the reads below see the original fields.
        String[] splitFirstLineDup = splitFirstLine;
        
        allele1 = splitSecondLine[9];
        allele2 = splitSecondLine[10];
        refLen = splitSecondLine[8].length();
        allele1Len = allele1.length();
        allele2Len = allele2.length();
        int secondMaxLen = Math.max(Math.max(allele1Len, allele2Len), refLen);
        String[] splitSecondDup = splitSecondLine;
        
        // The merged row always has 23 columns, with slots beyond the first row's length filled
        // with "" so a shorter row still joins to a full-width line. A first row longer than 23
        // fields makes the arraycopy throw.
        cols = new String[23];
        Arrays.fill(cols, "");    
        System.arraycopy(splitFirstLine, 0, cols, 0, splitFirstLine.length);
        // Every BCM row in one mergeFiles run is stamped with the same merged id.
        cols[15] = mergedIdString;
        
        /* NOTE: rows with different maximum reference/alt lengths are not merged,
           they are reported out individually.
        */       
        if (firstMaxLen == secondMaxLen) {
            // Columns 3 to 7 are summed as integers, so each must parse with Integer.valueOf in
            // both rows.
            cols[3] = 
                String.valueOf(Integer.valueOf(splitFirstLineDup[3]) + 
                    Integer.valueOf(splitSecondDup[3]));
            cols[4] = 
                String.valueOf(Integer.valueOf(splitFirstLineDup[4]) + 
                    Integer.valueOf(splitSecondDup[4]));
            cols[5] = 
                String.valueOf(Integer.valueOf(splitFirstLineDup[5]) + 
                    Integer.valueOf(splitSecondDup[5]));
            cols[6] = 
                String.valueOf(Integer.valueOf(splitFirstLineDup[6]) + 
                    Integer.valueOf(splitSecondDup[6]));
            cols[7] = 
                String.valueOf(Integer.valueOf(splitFirstLineDup[7]) + 
                    Integer.valueOf(splitSecondDup[7]));
            // Columns 13 and 14 may hold decimals, so they are summed as doubles and formatted:
            // "2" and "3.5" give "5.5", and "2" and "3" give "5.0".
            cols[13] = 
                decimalFormat.format(Double.valueOf(splitFirstLineDup[13]) + 
                    Double.valueOf(splitSecondDup[13]));
            cols[14] = 
                decimalFormat.format(Double.valueOf(splitFirstLineDup[14]) + 
                    Double.valueOf(splitSecondDup[14]));
            // Column 18 is merged entry by entry with mergeInfo, and only when both rows have it;
            // otherwise the first row's value, or "", stays.
            if (splitFirstLineDup.length > 18 && splitSecondDup.length > 18) {
                cols[18] = mergeInfo(splitFirstLineDup[18], splitSecondDup[18]);
            } 
            // Columns 19 and 20 are joined with "@" when both are non-empty, and otherwise
            // concatenated, which keeps whichever one is non-empty. They are changed only when
            // both rows have more than 20 fields.
            if (splitFirstLineDup.length > 20 && splitSecondDup.length > 20) {
                if (splitFirstLineDup[19].length() > 0 && splitSecondDup[19].length() > 0) {
                    cols[19] = splitFirstLineDup[19] + "@" + splitSecondDup[19];
                } else {
                    cols[19] = splitFirstLineDup[19] + splitSecondDup[19];
                }
                if (splitFirstLineDup[20].length() > 0 && splitSecondDup[20].length() > 0) {
                    cols[20] = splitFirstLineDup[20] + "@" + splitSecondDup[20];
                } else {
                    cols[20] = splitFirstLineDup[20] + splitSecondDup[20];
                }
            }
            if (splitFirstLineDup.length > 21 && splitSecondDup.length > 21) {
                cols[21] = mergeInfo(splitFirstLineDup[21], splitSecondDup[21]);
            } 
            // Column 22 records each replicate's own count pair. A first row that already has it,
            // from an earlier merge, gets the second row's pair appended. Otherwise the column is
            // started with the tag: counts "4","6" and "1","2" give "MERGED_COUNTS=4:6;1:2".
            if (splitFirstLineDup.length > 22) {
                cols[22] = splitFirstLineDup[22] + GROUP_SEP + 
                    splitSecondDup[13] + COUNT_SEP + 
                    splitSecondDup[14];
            } else {
                cols[22] = MERGED_COUNTS_TAG + "=" + splitFirstLineDup[13] + COUNT_SEP + 
                    splitFirstLineDup[14] + GROUP_SEP + splitSecondDup[13] + COUNT_SEP + 
                    splitSecondDup[14];
            }
        
            outLine = StringUtils.join(cols, delimiter);
        } else {
            // Rows whose lengths differ are both written, the one with the smaller maximum length
            // first, each padded as an unmatched row of its own file. The two lines come back as
            // one string joined by System.lineSeparator, and the caller adds the final line break.
            if (firstMaxLen < secondMaxLen) {
                String outLineFirst =  formatUnmatched(splitFirstLineDup, true, mergedIdString, replicateNum);
                String outLineSecond = formatUnmatched(splitSecondLine, false, mergedIdString, replicateNum);
            
                outLine = outLineFirst + System.lineSeparator() + outLineSecond;
            } else {
                String outLineFirst =  formatUnmatched(splitSecondDup, false, mergedIdString, replicateNum);
                String outLineSecond = formatUnmatched(splitFirstLine, true, mergedIdString, replicateNum);
            
                outLine = outLineFirst + System.lineSeparator() + outLineSecond;
            }
        }
        
        return outLine;
    }
	
    /**
     * Merge two lines from a SNP_COV input file. 
     * @param splitFirstLine line from the first input file broken into fields
     * @param splitSecondLine line from the second input file broken into fields
     * @return the merged line
     */
    private String mergeInputRows(String[] splitFirstLine, String[] splitSecondLine) {
        //SNPCoverage merged input
        //id, ref, alleles, genotype and positions are expected to match
        String rsId1 = splitFirstLine[InputColumn.ID.ordinal()];
        String refAllele1 = splitFirstLine[InputColumn.REF.ordinal()];                            
        String allele1_1 = splitFirstLine[InputColumn.HAP_ONE_ALLELE.ordinal()];
        String allele2_1 = splitFirstLine[InputColumn.HAP_TWO_ALLELE.ordinal()];
        String countOne1 = splitFirstLine[InputColumn.HAP_ONE_COUNT.ordinal()];
        String countTwo1 = splitFirstLine[InputColumn.HAP_TWO_COUNT.ordinal()];
        String genotype1 = splitFirstLine[InputColumn.GENOTYPE.ordinal()];
        String haploPos1_1 = splitFirstLine[InputColumn.HAP_ONE_POS.ordinal()];
        String haploPos2_1 = splitFirstLine[InputColumn.HAP_TWO_POS.ordinal()];
        String qNames1_1 = splitFirstLine[InputColumn.HAP_ONE_QNAMES.ordinal()];
        String qNames2_1 = splitFirstLine[InputColumn.HAP_TWO_QNAMES.ordinal()];
        String info1 = splitFirstLine[InputColumn.INFO.ordinal()];
        // Lines with more than PhasedVariant.baseColumnCount columns carry extra count and
        // read-name columns; a shorter line contributes "0" for each count and "." for each
        // read-name list.
        boolean isLongFormat1 = (splitFirstLine.length > PhasedVariant.baseColumnCount);
        String countUncertain1 = (isLongFormat1) ? splitFirstLine[InputColumn.COUNT_UNCERTAIN.ordinal()] : "0";
        String countLowQual1 = (isLongFormat1) ? splitFirstLine[InputColumn.COUNT_LOW_QUAL.ordinal()] : "0";
        String readNamesUncertain1 = (isLongFormat1) ? splitFirstLine[InputColumn.READ_NAMES_UNCERTAIN.ordinal()] : ".";
        String readNamesLowQual1 = (isLongFormat1) ? splitFirstLine[InputColumn.READ_NAMES_LOW_QUAL.ordinal()] : ".";
        String snpNumA1 = (isLongFormat1) ? splitFirstLine[InputColumn.SNP_NUM_A.ordinal()] : "0";
        String snpNumC1 = (isLongFormat1) ? splitFirstLine[InputColumn.SNP_NUM_C.ordinal()] : "0";
        String snpNumG1 = (isLongFormat1) ? splitFirstLine[InputColumn.SNP_NUM_G.ordinal()] : "0";
        String snpNumT1 = (isLongFormat1) ? splitFirstLine[InputColumn.SNP_NUM_T.ordinal()] : "0";
        String snpNumN1 = (isLongFormat1) ? splitFirstLine[InputColumn.SNP_NUM_N.ordinal()] : "0";

        String rsId2 = splitSecondLine[InputColumn.ID.ordinal()];
        String refAllele2 = splitSecondLine[InputColumn.REF.ordinal()];                            
        String allele1_2 = splitSecondLine[InputColumn.HAP_ONE_ALLELE.ordinal()];
        String allele2_2 = splitSecondLine[InputColumn.HAP_TWO_ALLELE.ordinal()];
        String countOne2 = splitSecondLine[InputColumn.HAP_ONE_COUNT.ordinal()];
        String countTwo2 = splitSecondLine[InputColumn.HAP_TWO_COUNT.ordinal()];
        String genotype2 = splitSecondLine[InputColumn.GENOTYPE.ordinal()];
        String haploPos1_2 = splitSecondLine[InputColumn.HAP_ONE_POS.ordinal()];
        String haploPos2_2 = splitSecondLine[InputColumn.HAP_TWO_POS.ordinal()];
        String qNames1_2 = splitSecondLine[InputColumn.HAP_ONE_QNAMES.ordinal()];
        String qNames2_2 = splitSecondLine[InputColumn.HAP_TWO_QNAMES.ordinal()];
        String info2 = splitSecondLine[InputColumn.INFO.ordinal()];
        boolean isLongFormat2 = (splitSecondLine.length > PhasedVariant.baseColumnCount);
        String countUncertain2 = (isLongFormat2) ? splitSecondLine[InputColumn.COUNT_UNCERTAIN.ordinal()] : "0";
        String countLowQual2 = (isLongFormat2) ? splitSecondLine[InputColumn.COUNT_LOW_QUAL.ordinal()] : "0";
        String readNamesUncertain2 = (isLongFormat2) ? splitSecondLine[InputColumn.READ_NAMES_UNCERTAIN.ordinal()] : ".";
        String readNamesLowQual2 = (isLongFormat2) ? splitSecondLine[InputColumn.READ_NAMES_LOW_QUAL.ordinal()] : ".";
        String snpNumA2 = (isLongFormat2) ? splitSecondLine[InputColumn.SNP_NUM_A.ordinal()] : "0";
        String snpNumC2 = (isLongFormat2) ? splitSecondLine[InputColumn.SNP_NUM_C.ordinal()] : "0";
        String snpNumG2 = (isLongFormat2) ? splitSecondLine[InputColumn.SNP_NUM_G.ordinal()] : "0";
        String snpNumT2 = (isLongFormat2) ? splitSecondLine[InputColumn.SNP_NUM_T.ordinal()] : "0";
        String snpNumN2 = (isLongFormat2) ? splitSecondLine[InputColumn.SNP_NUM_N.ordinal()] : "0";

        // As in mergeResultRows, fields that differ are only logged, and the first row's values
        // are kept.
        if (!rsId1.equals(rsId2) || !refAllele1.equals(refAllele2) || !allele1_1.equals(allele1_2) 
                || !allele2_1.equals(allele2_2) || !genotype1.equals(genotype2) 
                || !haploPos1_1.equals(haploPos1_2) || !haploPos2_1.equals(haploPos2_2)) {
            log.warn("One or more fields expected to match don't (id, ref, allele_hap_one, allele_hap_two, genotype, pos_hap_one, pos_hap_two):{}{}{}{}",
                GenomicUtils.lineSeparator, StringUtils.join(splitFirstLine, delimiter), 
                GenomicUtils.lineSeparator, StringUtils.join(splitSecondLine, delimiter));
        }
        
        // The copy has the longer row's length, so long-format columns fit even when only the
        // second row has them. Padding slots start as null, which StringUtils.join writes as empty
        // fields unless they are set below.
        String[] splitMergedLine = Arrays.copyOf(splitFirstLine, Math.max(splitFirstLine.length, splitSecondLine.length));
        // Haplotype counts are parsed as doubles because they may be fractional in this format.
        double mergedCountOne = Double.valueOf(countOne1) + Double.valueOf(countOne2);
        double mergedCountTwo = Double.valueOf(countTwo1) + Double.valueOf(countTwo2);
        long roundedCountOne = Math.round(mergedCountOne);
        long roundedCountTwo = Math.round(mergedCountTwo);
        String mergedCountOneString;
        String mergedCountTwoString;
        // Base counts go through addCounts, so they must be whole numbers; a short row contributes
        // "0" to each.
        String mergedCountA = addCounts(snpNumA1, snpNumA2);
        String mergedCountC = addCounts(snpNumC1, snpNumC2);
        String mergedCountG = addCounts(snpNumG1, snpNumG2);
        String mergedCountT = addCounts(snpNumT1, snpNumT2);
        String mergedCountN = addCounts(snpNumN1, snpNumN2);
        
        // A whole-number sum is written without decimals, and any other sum goes through
        // decimalFormat. For example, 2.5 + 1.5 = 4.0 is written "4", 2.25 + 1 = 3.25 is written
        // "3.25", and 1.333 + 1 is written "2.33".
        if (roundedCountOne == mergedCountOne) mergedCountOneString = String.valueOf(roundedCountOne);
        else mergedCountOneString = decimalFormat.format(mergedCountOne);
        if (roundedCountTwo == mergedCountTwo) mergedCountTwoString = String.valueOf(roundedCountTwo);
        else mergedCountTwoString = decimalFormat.format(mergedCountTwo);
        
        splitMergedLine[InputColumn.HAP_ONE_COUNT.ordinal()] = mergedCountOneString;
        splitMergedLine[InputColumn.HAP_TWO_COUNT.ordinal()] = mergedCountTwoString;
        // Read-name lists are concatenated with "@", with "." lists dropped, so each merged row
        // keeps the read names of both replicates.
        splitMergedLine[InputColumn.HAP_ONE_QNAMES.ordinal()] = mergeQnames(qNames1_1, qNames1_2);
        splitMergedLine[InputColumn.HAP_TWO_QNAMES.ordinal()] = mergeQnames(qNames2_1, qNames2_2);
        // INFO is merged entry by entry, so shared leading entries appear once.
        splitMergedLine[InputColumn.INFO.ordinal()] = mergeInfo(info1, info2);
        
        // The long-format columns are written if either row has them; the short row adds zeros and
        // "." lists, so the merged row always matches the longer layout.
        if (isLongFormat1 || isLongFormat2) {
            splitMergedLine[InputColumn.COUNT_UNCERTAIN.ordinal()] = addCounts(countUncertain1, countUncertain2);
            splitMergedLine[InputColumn.COUNT_LOW_QUAL.ordinal()] = addCounts(countLowQual1, countLowQual2);
            splitMergedLine[InputColumn.READ_NAMES_UNCERTAIN.ordinal()] = mergeQnames(readNamesUncertain1, readNamesUncertain2);
            splitMergedLine[InputColumn.READ_NAMES_LOW_QUAL.ordinal()] = mergeQnames(readNamesLowQual1, readNamesLowQual2);
            splitMergedLine[InputColumn.SNP_NUM_A.ordinal()] = mergedCountA;
            splitMergedLine[InputColumn.SNP_NUM_C.ordinal()] = mergedCountC;
            splitMergedLine[InputColumn.SNP_NUM_G.ordinal()] = mergedCountG;
            splitMergedLine[InputColumn.SNP_NUM_T.ordinal()] = mergedCountT;
            splitMergedLine[InputColumn.SNP_NUM_N.ordinal()] = mergedCountN;
        }

        return StringUtils.join(splitMergedLine, delimiter);
    }

	/**
	 * Merge two coverage files.
	 * @param filename1 first input file
	 * @param filename2 second input file
	 * @param outputFileName output file
	 */
	private void mergeFiles(String filename1, String filename2, int replicateNum, String outputFileName) throws IOException {
		// Resources start as null so the finally block closes only those that were opened.
		BufferedWriter writer = null;
		LineReader reader1 = null;
		LineReader reader2 = null;

		try {
			String idString = null;
			String outLine;
			// Each lastXContig holds the contig of the most recent line consumed from that file.
			// Starting as "" means the first line of each file counts as a contig change.
			String lastFirstContig = "";
			String lastSecondContig = "";
			String thisFirstContig = null;
			String thisSecondContig = null;
			// Every contig each file has reached so far. They are used to log the start of a
			// contig once both files have reached it, and to warn when one file reaches a contig
			// the other has already passed.
			LinkedHashSet seenFirstContigs = new LinkedHashSet();
			LinkedHashSet seenSecondContigs = new LinkedHashSet();
				
			reader1 = new LineReader(filename1);
			reader2 = new LineReader(filename2);
			writer = new BufferedWriter(new FileWriter(outputFileName));

			//Write the header from whichever the longest header is (assume it's a superset)
            if (this.inputMode != InputMode.BCM_COV) {
                String header1 = "";
                String header2 = "";
                if (reader1.hasNext()) header1 = reader1.nextLine();
                if (reader2.hasNext()) header2 = reader2.nextLine();
                String outputHeader = (header1.length() >= header2.length()) ? header1 : header2;
                writer.write(outputHeader);
                writer.newLine();
            }
                        
			// Each pass writes exactly one output string and consumes one line from one file, or
			// one line from each when they merge. The loop ends only when both readers are
			// exhausted.
			while (true) {
				if (!reader1.hasNext() && !reader2.hasNext()) {
				    break;
				}
				// peekLine leaves the line unread, so a line that loses the ordering comparison
				// waits for the next pass and isn't skipped.
				String nextFirst = reader1.hasNext() ? reader1.peekLine() : null;
				String nextSecond = reader2.hasNext() ? reader2.peekLine() : null;
                
				// Once one file is exhausted, every remaining line of the other is written as
				// unmatched, while the contig bookkeeping is still updated.
				if (nextFirst == null || nextSecond == null) { 
				    if (nextFirst == null && nextSecond == null) { 
				        log.error("Both lines null");
				        reader1.nextLine();
				        reader2.nextLine();
				        continue;
				    } 
				    if (nextFirst == null) {
				        String[] splitLine = nextSecond.split(delimiter, -1);
				        outLine = formatUnmatched(splitLine, false, idString, replicateNum);
				        if (!splitLine[0].equals(lastSecondContig)) {
				            lastSecondContig = splitLine[0];
				            seenSecondContigs.add(splitLine[0]);
				        }
				        reader2.nextLine();
				    } else {
				        String[] splitLine = nextFirst.split(delimiter, -1);
				        outLine = formatUnmatched(splitLine, true, idString, replicateNum);
				        if (!splitLine[0].equals(lastFirstContig)) {
				            lastFirstContig = splitLine[0];
				            seenFirstContigs.add(splitLine[0]);
				        }
				        reader1.nextLine();
				    }
				    writer.write(outLine);
				    writer.newLine();
				    continue;
				}	
						
				// The limit -1 keeps trailing empty fields, so a line ending in empty columns keeps
				// them all; the BCM code checks lengths for lines written with fewer columns.
				String[] splitFirstLine = nextFirst.split(delimiter, -1);
				String[] splitSecondLine = nextSecond.split(delimiter, -1);
		
				//Determine the id string to use
				if (idString == null && inputMode == InputMode.BCM_COV) {
					idString = StringUtils.getCommonPrefix(splitFirstLine[15], splitSecondLine[15]); 
					idString = idString + splitFirstLine[15].substring(idString.length()) + "_" + splitSecondLine[15].substring(idString.length());
				}
				
                String outLineFirst = null;
                String outLineSecond = null;
                thisFirstContig = splitFirstLine[0];
                thisSecondContig = splitSecondLine[0];
				// On the same contig, column 1 is compared as an integer position; for positions
				// 100 and 250 the first file's line is written alone and the second file's line
				// waits.
				if (thisFirstContig.equals(thisSecondContig)) {
                    int firstPos = Integer.valueOf(splitFirstLine[1]);
                    int secondPos = Integer.valueOf(splitSecondLine[1]);
                    // The "Starting contig" message is logged only once, on whichever file reaches
                    // the contig second. When both files reach it in the same pass, the first
                    // block does not log because seenSecondContigs does not yet hold the contig,
                    // and the second block does.
                    if (!thisFirstContig.equals(lastFirstContig)) { 
                        lastFirstContig = thisFirstContig;
                        
                        seenFirstContigs.add(thisFirstContig);
                        if (seenSecondContigs.contains(thisFirstContig)) log.info("Starting contig {}", thisFirstContig);
                    }
                    if (!thisSecondContig.equals(lastSecondContig)) { 
                        lastSecondContig = thisSecondContig;
                        seenSecondContigs.add(thisSecondContig);
                        if (seenFirstContigs.contains(thisSecondContig)) log.info("Starting contig {}", thisSecondContig);
                    }
                    // Equal positions are merged by the mode's method, and both lines are
                    // consumed. In BCM_COV the result may be two lines when the rows could not be
                    // merged.
                    if (firstPos == secondPos) {
						switch (this.inputMode) { 
						    case DEFAULT_INPUT:
	                            outLineFirst = mergeResultRows(splitFirstLine, splitSecondLine);
	                            break;
	                        case BCM_COV:
	                            outLineFirst = mergeBcmRows(splitFirstLine, splitSecondLine, idString, replicateNum);
	                            break;
	                        case SNP_COV:
	                            outLineFirst = mergeInputRows(splitFirstLine, splitSecondLine);
	                            break;
                            default:            
                                break;
						} 
					
                        reader1.nextLine();
                        reader2.nextLine();
					} else if (firstPos < secondPos) {
						outLineFirst = formatUnmatched(splitFirstLine, true, idString, replicateNum);
                        reader1.nextLine();
					} else {
                        outLineSecond = formatUnmatched(splitSecondLine, false, idString, replicateNum);
                        reader2.nextLine();
					}
				} else {
                    int thisFirstOrder;
                    int thisSecondOrder;
                    int firstAheadCount = 0;
                    int secondAheadCount = 0;
                    
					//Contigs differ between the two lines. A line still on the 'previous' contig
					//is written first; otherwise the contig order decides.
                    if (lastFirstContig != null && thisFirstContig.equals(lastFirstContig)) {
                        secondAheadCount++;
                    } else if (lastSecondContig != null && thisSecondContig.equals(lastSecondContig)) {
                        firstAheadCount++;                            
                    } else { 
                        // When both files have moved to new contigs, they are ranked by their
                        // position in contigOrder if both are listed. Example: with order [chrX,
                        // chr1], a first line on chr1 has rank 1 and a second line on chrX has
                        // rank 0, so the second file's line is written.
                        if (contigOrder != null && contigOrder.contains(thisFirstContig) && contigOrder.contains(thisSecondContig)) {
                            thisFirstOrder = contigOrder.indexOf(thisFirstContig);
                            thisSecondOrder = contigOrder.indexOf(thisSecondContig);
                        } else { 
                            //Warn about order unless we specified a valid order.
                            if (seenSecondContigs.contains(thisFirstContig) || seenFirstContigs.contains(thisSecondContig)) {
                                log.warn("Contigs may be out of order, check output and use -contigs option if necessary: {} {}", 
                                    thisFirstContig, thisSecondContig);
                            }
                        
                            thisFirstOrder = GenomicUtils.chromosomeToIndex(thisFirstContig);
                            thisSecondOrder = GenomicUtils.chromosomeToIndex(thisSecondContig);
                        }
                        
						// Exactly one flag becomes 1, and equal ranks favour the first file.
						firstAheadCount = (thisFirstOrder <= thisSecondOrder) ? 0 : 1;
						secondAheadCount = (thisFirstOrder > thisSecondOrder) ? 0 : 1;						
					} 

                    // A set firstAheadCount means the first file's contig sorts later, so the
                    // second file's line is written and only reader2 advances.
                    if (firstAheadCount > 0) {
                        outLineSecond = formatUnmatched(splitSecondLine, false, idString, replicateNum);
                        if (!thisSecondContig.equals(lastSecondContig)) {
                            lastSecondContig = thisSecondContig;
                            seenSecondContigs.add(thisSecondContig);
                        }
                        reader2.nextLine();
                    } else {
                        outLineFirst = formatUnmatched(splitFirstLine, true, idString, replicateNum);
                        if (!thisFirstContig.equals(lastFirstContig)) { 
                            lastFirstContig = thisFirstContig;
                            seenFirstContigs.add(thisFirstContig);
                        }
                        reader1.nextLine();
                    }
				}

                // Exactly one of the two strings is set in each pass that reaches here, and it is
                // the one written.
                if (outLineFirst != null) {
                    outLine = outLineFirst;
                } else {
                    outLine = outLineSecond; 
                }

                writer.write(outLine);
                writer.newLine();

			}
		} catch (IOException ioEx) {
			// A read or write failure logs the error and ends the whole program with status -1,
			// not just this merge.
			log.error("Error reading/writing files", ioEx);
			System.exit(-1);
		} finally { 
			// Closing the writer also flushes its buffer, so output is complete only after this
			// runs.
			if (writer != null) writer.close();	
			if (reader1 != null) reader1.close();
			if (reader2 != null) reader2.close();
		}
	}

	/**
	 * Merge coverage result files
	 * @param filenames List of files to be merged
	 * @param outputFileName output filename
	 */
	private void mergeReplicates(String[] filenames, String outputFileName) throws IOException {
		// Needs at least two names; main never calls with fewer. With exactly two, the files are
		// merged straight into the output file.
		if (filenames.length == 2) { 
			mergeFiles(filenames[0], filenames[1], 1, outputFileName);
			log.info("Done with replicate files 1 - 2");
		} else {		
			// Merging n files takes n-1 steps and n-1 targets: temporary files for all but the
			// last step, and the real output for the last.
			File[] tempFiles = new File[filenames.length-1];			

			for (int i=0; i < tempFiles.length-1; i++) {
				tempFiles[i] = File.createTempFile("PegasusVCM" + i, "tmp");
				// Intermediate results are removed when the JVM exits, not after the step that
				// reads them.
				tempFiles[i].deleteOnExit();
			}
			tempFiles[tempFiles.length-1] = new File(outputFileName);

			// Each step merges the result so far with the next file, and replicateNum i is the
			// number of replicates already folded into that result. For four files: (f0,f1,1)→t0,
			// (t0,f2,2)→t1, (t1,f3,3)→output. Unmatched BCM rows from the new file get one zero
			// pair per earlier replicate.
			mergeFiles(filenames[0], filenames[1], 1, tempFiles[0].getAbsolutePath());
			log.info("Done with replicate files 1 - 2");

			for (int i=2; i < filenames.length; i++) {
				mergeFiles(tempFiles[i-2].getAbsolutePath(), filenames[i], i, tempFiles[i-1].getAbsolutePath());
				log.info("Done with replicate files 1 - {}", i+1);
			}
		}
		
		log.info("Done with all replicates");
	}

	/**
	 * Create an instance that uses a delimiter appropriate for the input mode
	 * @param inputMode the format of the input files
	 */
	private VarCovMerger(InputMode inputMode) {
	    this.inputMode = inputMode;
	    
	    // All three modes use a tab delimiter; for any other mode the delimiter stays null.
	    switch (this.inputMode) { 
            case DEFAULT_INPUT:
                this.delimiter = "\t";
                break;
            case BCM_COV:
                this.delimiter = "\t";
                break;
            case SNP_COV:
                this.delimiter = "\t";
                break;
            default:            
                break;
        } 
	    
	}
	
    /**
     * Create and return the options object for the command line
     * @return Options the options object for the CLI
     */                 
    private static Options buildOptions() {
        Options options; 
        OptionGroup optionGroup;
        
        Option inputSNPCovOpt = new Option(SNP_COV_OPT, false, 
                            "Input is in SNPCov format");
        Option inputBCMCovOpt = new Option(BCM_COV_OPT, false, 
                            "Input is in REMC/BCMCov format");
        // -contigs takes one or more values, each a contig name in the order to be used. Contigs
        // left off the list fall back to chromosomeToIndex.
        Option contigsOpt =  new Option(CONTIGS_OPT, true, 
            "Ordered list of contigs occurring in input files");
        contigsOpt.setOptionalArg(false);
        contigsOpt.setArgs(Option.UNLIMITED_VALUES);
        
        options = new Options();
        options.addOption(contigsOpt);

        // Putting both format options in one group makes parsing fail with a ParseException if
        // both are given.
        optionGroup = new OptionGroup();
        optionGroup.addOption(inputSNPCovOpt);
        optionGroup.addOption(inputBCMCovOpt);

        options.addOptionGroup(optionGroup);        
        
        return options;
    }   	

	/**
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		Options allOptions = buildOptions();			
		CommandLine cmd;
		Parser parser = new BasicParser();
		HelpFormatter help = new HelpFormatter();
		InputMode inputMode; 
        
        try {
            cmd = parser.parse(allOptions, args);
            String[] remainingArgs;
            
            // The BCM flag is checked first; since the option group rejects both flags, at most
            // one is ever present.
            if (cmd.hasOption(BCM_COV_OPT)) {
                inputMode = InputMode.BCM_COV;
            } else if (cmd.hasOption(SNP_COV_OPT)) {
                inputMode = InputMode.SNP_COV;
            } else {
                inputMode = InputMode.DEFAULT_INPUT;
            }
            
            remainingArgs = cmd.getArgs();
                
            // At least two positional arguments are needed: the last is the output, and the rest
            // are inputs.
            if (remainingArgs.length > 1) {
                log.info("Command Line Arguments: {}", StringUtils.join(args, " "));
                
                String[] inputFilenames = Arrays.copyOf(remainingArgs, remainingArgs.length-1);
                String outputFileName = remainingArgs[remainingArgs.length-1];
                
                // A single input needs no merging and is copied byte for byte to the output.
                if (inputFilenames.length > 1) {
                    VarCovMerger instance = new VarCovMerger(inputMode);
                    
                    if (cmd.hasOption(CONTIGS_OPT)) {
                        String[] contigs = cmd.getOptionValues(CONTIGS_OPT);
                        // contigOrder is set before mergeReplicates, because mergeFiles reads it
                        // while ordering lines.
                        instance.contigOrder = new ArrayList(Arrays.asList(contigs));
                    }
                    instance.mergeReplicates(inputFilenames, outputFileName);
                } else {
                    FileUtils.copyFile(new File(inputFilenames[0]), new File(outputFileName));
                    log.info("Only one input file specified -- copying to output file");
                }
                
            } else {
                log.error("At least one input filename and output filename must be specified on the command line");
                // Too few positional arguments prints usage and exits with status -1, with no file
                // opened.
                help.printHelp(usage, allOptions);
                System.exit(-1);
            }
        } catch (ParseException pEx) { 
            log.error("Error parsing command line: ", pEx);
            help.printHelp(usage, allOptions);
            // A bad command line, such as both format flags or -contigs with no value, prints
            // usage and exits with status -1.
            System.exit(-1);
        } catch (IOException ioEx) {
            log.error("Error reading/writing files: ", ioEx);
            System.exit(-1);
        }
	}
}
