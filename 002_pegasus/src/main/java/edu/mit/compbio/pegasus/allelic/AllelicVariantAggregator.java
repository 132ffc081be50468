/*
 * Aggregates per-variant haplotype read counts from a VarCov file over larger units chosen on the
 * command line: BED regions, groups of variant ids, or narrowPeak lines that list their own
 * variants. main parses the options, builds one instance holding the VarCov path and a
 * PhaseSetPolicy, sets its key and token fields, and calls at most one write method. Each path
 * parses VarCov lines into PhasedVariant objects, collects the variants of each unit and passes
 * them to buildPhaseRegions, which sums them through aggregateRegion into one or more
 * AnnotatedRegion results according to the policy. Results go to a region file and, in peak modes,
 * to a rewritten peak file; peak modes then log a tab-separated summary.
 */
package edu.mit.compbio.pegasus.allelic;

import cern.jet.random.Binomial;
import cern.jet.random.engine.DRand;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import edu.mit.compbio.pegasus.datatypes.AnnotatedRegion;
import edu.mit.compbio.pegasus.datatypes.var.PhasedVariant;
import edu.mit.compbio.pegasus.io.LineReader;
import edu.mit.compbio.pegasus.util.GenomicUtils;
import edu.mit.compbio.pegasus.util.HaplotypeOrigin;
import edu.mit.compbio.pegasus.util.Pair;

import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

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
 * Instance state is the VarCov path, the phase-set policy and the read-key and motif-token
 * strings; main fills it in before calling a single write method, and no method changes it
 * afterwards.
 */
public class AllelicVariantAggregator {
	private static Logger logger = LoggerFactory.getLogger(AllelicCountGenerator.class);
	private static String closeErrorMessage = "Error closing i/o resource";
	private static String lineSeparator = GenomicUtils.lineSeparator;
	
	/**
	 * Passed to HelpFormatter as the syntax header when the command line fails to parse or carries
	 * a bad argument.
	 */
	private static String usageText = "java -cp Pegasus.jar " + 
		"edu.mit.compbio.pegasus.allelic.AllelicVariantAggregator [OPTION]... " + 
			"-aggType <Aggregation Type> <aggregation specific options>" + 
				lineSeparator + "where "  + "aggregation_type is one of: REGION, RSID, " + 
				"ANY_HET_PEAK, PHASED_HET_PEAK, DISRUPTED_MOTIF_PEAK"+ lineSeparator + 
				"and the aggregation specific options are:" + lineSeparator + "REGION " + 
				"-inputRegionBEDFile <region_BED_filename> -inputVarCovFile <var_cov_filename> -outputRegionFile <output_filename>" +
					lineSeparator + "RSID -inputRSIDFile <RSID_group_filename> -inputVarCovFile <var_cov_filename> -outputRegionFile <output_filename>" +
						lineSeparator + "<ANY_HET_PEAK | PHASED_HET_PEAK | DISRUPTED_MOTIF_PEAK> -inputNarrowPeakFile <peak_filename> " +
						"-inputVarCovFile <var_cov_filename> -outputPeakFile <peak_output_filename> -outputRegionFile <region_output_filename>" ;
	
	/**
	 * These strings are both the flag names registered in buildOptions and the keys main looks
	 * values up with, so renaming one renames the flag for both.
	 */
	private static String aggTypeOption = "aggType";
	private static String varCovFileOption = "inputVarCovFile";
	private static String regionBedFileOption = "inputRegionBEDFile";
	private static String rsidFileOption = "inputRSIDFile";
	private static String narrowPeakFileOption = "inputNarrowPeakFile";
	private static String outputZeroCountsOption = "outputZeroCounts";
	private static String outputRegionFileOption = "outputRegionFile";
	private static String outputPeakFileOption = "outputPeakFile";
	private static String bestPhaseSetOption = "reportBestPhaseSet";
	private static String allPhaseSetsOption = "reportAllPhaseSets";
	private static String hapOneRawReadsKeyOption = "hapOneRawReadsKey";
	private static String hapTwoRawReadsKeyOption= "hapTwoRawReadsKey";
	private static String matRawReadsKeyOption = "matRawReadsKey";
	private static String patRawReadsKeyOption = "patRawReadsKey";
	private static String motifHapOneDirTokenOption = "motifHapOneDirToken";
	private static String motifHapTwoDirTokenOption = "motifHapTwoDirToken";
	
	
	/**
	 * Default column keys for the raw read counts; with useMatPat main switches to the MAT and PAT
	 * names unless an explicit key option is given.
	 */
	private static String hapOneRawReadsColumn = "HAP_ONE_RAW_READS";
	private static String hapTwoRawReadsColumn = "HAP_TWO_RAW_READS";
	private static String patRawReadsColumn = "PAT_RAW_READS";
	private static String matRawReadsColumn = "MAT_RAW_READS";
	
	/**
	 * Zero-based column indexes in a tab-split narrowPeak line: columns 10 and 11 are overwritten
	 * with aggregated haplotype counts, column 14 holds how many variants the line lists, and each
	 * listed variant then fills a block of 10 columns starting at column 15.
	 */
	private static final int hapOneCountColumn = 10;
	private static final int variantCountColumn = 14;
	private static final int variantBlockWidth = 10;
	private static final int hapTwoCountColumn = 11;
	/**
	 * Read only by writeDisruptedMotifPeaks: column 12 holds the motif direction token, or "."
	 * when unset, and column 13 the count string given to computeImbalance.
	 */
	private static int motifDirColumn = 12;
	private static int motifScoreColumn =13;
	
	/**
	 * ALL_PHASED sums every phased variant of a unit into a single region; main falls back to it
	 * when neither phase-set flag is given.
	 */
	private static final PhaseSetPolicy defaultPhaseMode = PhaseSetPolicy.ALL_PHASED;
	private static final boolean strictPhasing = false;
	private static final boolean verboseOutput = false; 
	/**
	 * Compared with the one-tailed binomial probability of the minority haplotype count; the peak
	 * methods use <= except writeAnyHetPeaks, which uses <.
	 */
	private static final double significanceThreshold = 0.05;
	
	private String varCovPath = null;
	/**
	 * Read only by writeRegionOverlaps; when false, BED regions whose aggregated counts sum to
	 * zero are not written.
	 */
	private boolean outputZeroCounts = false;
	private boolean emitAll;
	
	private String hapOneReadsKey = hapOneRawReadsColumn;
	private String hapTwoReadsKey = hapTwoRawReadsColumn;
	/**
	 * A motif direction equal to this token is treated as the haplotype-one direction by the
	 * mis-annotation test; any other non-"." value counts as the other direction.
	 */
	private String motifHapOneDirToken = HaplotypeOrigin.HAP_ONE.label;
	private String defaultKey;
	private PhaseSetPolicy phaseMode;
	/**
	 * The info-field tag that phaseSetStart searches for.
	 */
	private String phaseSetTag;
	private String motifHapTwoDirToken = HaplotypeOrigin.HAP_TWO.label;
	
	
	
	/**
	 * phaseMode is first given the default and then overwritten, so the argument is the value
	 * kept.
	 */
	private AllelicVariantAggregator(String varCovPath, PhaseSetPolicy phaseMode) {
		phaseSetTag = "HP";
		this.phaseMode = defaultPhaseMode;
		this.varCovPath = varCovPath;
		this.phaseMode  = phaseMode;
	}
	
	
	
	/**
	 * Reads a BED file into htsjdk Intervals, turning the 0-based start into a 1-based one:
	 * "chr1\t99\t200\tpeakA" becomes chr1:100-200 named peakA. Each line needs at least four
	 * tab-separated columns, or an ArrayIndexOutOfBounds or NumberFormatException ends the read.
	 */
	private static List readIntervals(String regionBEDPath) throws IOException {
		List intervals = new ArrayList();
		
		String line;
		String[] splits;
		Interval p;
		BufferedReader peakReader = new BufferedReader(new FileReader(regionBEDPath));
		
		
		try {
			while ((line = peakReader.readLine()) != null) {
				splits = line.split("\t");
				// The false argument marks the interval as forward strand; the fourth BED column
				// becomes its name.
				p = new Interval(splits[0], Integer.parseInt(splits[1]) + 1, Integer.parseInt(splits[2]), false, splits[3]);
				intervals.add(p);
			}
		}finally {
			peakReader.close();
		}
		
		return intervals;
	}
	
	
	/**
	 * Sums allele imbalance over ";"-separated "hapOne:hapTwo" entries. A negative count means
	 * that side has no value, so the other side is added whole; otherwise the absolute difference
	 * is added. "5:3;-1:4" gives 2 + 4 = 6. A non-numeric entry such as "." throws
	 * NumberFormatException.
	 */
	private static double computeImbalance(String countStr) {
			
		double imbalance = 0.0d, hapOneCount, hapTwoCount;
		String[] counts = countStr.split(";");
		String[] c;
		
		for(String cnt: counts) {
			c = cnt.split(":");
			hapOneCount = Double.valueOf(c[0]);
			hapTwoCount = Double.valueOf(c[1]);
			if(hapOneCount < 0) {
				imbalance += hapTwoCount;
			} else if (hapTwoCount < 0){
				imbalance += hapOneCount;
			} else {
				imbalance+=Math.abs(hapOneCount - hapTwoCount);
			}
		}
		
		return imbalance;
	}
	/**
	 * Reads lines of the form "groupId<TAB>member;member;..." into group id to member ids. Only
	 * the text before the first comma of each member is kept, so "rs12,A,G" keeps "rs12". The
	 * LinkedHashMultimap keeps groups in file order and drops a member repeated in the same group.
	 */
	private static LinkedHashMultimap readRsidGroups(String rsidPath) throws IOException {
		
		LinkedHashMultimap<String, String> rsidGroups = LinkedHashMultimap.create();
		String line;
		String[] splits; 
		BufferedReader rsidReader = new BufferedReader(new FileReader(rsidPath));
		
		try {
			while ((line = rsidReader.readLine()) != null) {
				splits = line.split("\t");
				String[] members = splits[1].split(";");
				for (String member : members) {
					String[] elts = member.split(",");
					rsidGroups.put(splits[0],  elts[0]);
				}
				
			}
		} catch (IOException t) {
			// A read failure is only logged, and the groups read up to that point are returned.
			logger.error("I/O Exception reading rsID group file", t);
		}	
		finally {
			try {
				rsidReader.close();
			} catch (IOException e1) {
				logger.error(closeErrorMessage, e1);
			}
		}
		
		return rsidGroups;
	}
	
	
	
	
	/**
	 * Returns PhasedVariant objects in file order. With phasedRequired set, variants that are not
	 * phased are dropped here, so later steps only see phased ones.
	 */
	private static List readVariants(String varCovPath, boolean phasedRequired) throws IOException {
		List variants = new ArrayList();
		BufferedReader varCovReader = null;
		String line;
		PhasedVariant variant;
		
		try {
			varCovReader = new BufferedReader(new FileReader(varCovPath));
		
			while ((line = varCovReader.readLine()) != null) {
				// Any line starting with the header text is skipped, wherever it appears in the
				// file.
				if (line.startsWith(PhasedVariant.header))
					continue;
				variant =  new PhasedVariant(line);
				if (phasedRequired && ! variant.isPhased())
					continue;
				variants.add(variant);
			}
		} finally {
			if (varCovReader != null)
				varCovReader.close();
		}
		
		return variants;
	}
	
	
	
	/**
	 * Builds chromosome to (start to variant) TreeMaps so that a unit's variants can be found by
	 * key lookup or by a start-position range.
	 */
	private static TreeMap indexVariants(List variants) {
		
		TreeMap byChrom = new TreeMap();
		PhasedVariant variant;
		TreeMap byPosition;
		String chrom;
		for (Object o: variants) {
			
			variant = (PhasedVariant) o;
			
			chrom = variant.interval.getSequence();
			
			if (byChrom.containsKey(chrom))
				byPosition = (TreeMap) byChrom.get(chrom);
			else {
				byPosition = new TreeMap();
				byChrom.put(chrom, byPosition);
			}
			// Two variants on the same chromosome with the same start share one key, and the later
			// one read replaces the earlier.
			byPosition.put(variant.interval.getStart(), variant);
			
		}
		
		return byChrom;
			
	}
	
	
	/**
	 * Gives the amount to subtract from a haplotype total for a read name that appears on several
	 * variants of one region. readCount is incremented once per variant, so it ends equal to
	 * variantCount and the result is n - 1. Each such read name is logged at info level.
	 */
	private double multiVariantCorrection(String readName, boolean hapOne, Collection variants) {
		
		logger.info("Multi-Variant Read: {}", readName);
		double countCorrection;
		double variantCount =  (double) variants.size(), readCount = 0;
		
		for (Object o : variants) {
			PhasedVariant variant = (PhasedVariant) o;
			
			Map variantMap = variant.infoMap;
			readCount++;
			
		}
		
		// For a read seen on 3 variants the correction is 3 - 3/3 = 2, so the region total keeps
		// one count for that read.
		countCorrection = readCount - (readCount / variantCount);
		
		return countCorrection;
		
		
	}
	
	/**
	 * Finds the phase set key of a phased variant. The value after "HP=" runs to the next ';' or
	 * the end of info; its comma-separated parts are reduced to their common prefix, which must
	 * begin with an integer, read up to the first '-', so "HP=1200,1200" gives 1200 and
	 * "HP=7-1,7-2" gives 7. Without the tag, or with a prefix that does not begin with an
	 * integer, the variant's own start is used, so it forms a set of its own unless
	 * another set has the same number.
	 */
	private int phaseSetStart(PhasedVariant p) {
		
		int phaseSetStart;
		
		// indexOf takes the first occurrence of the tag text anywhere in the info string, and the
		// value is taken to begin right after it plus one character for "=".
		int phaseSetIdx = p.info.indexOf(phaseSetTag);
		
		if (phaseSetIdx  == -1) {
			phaseSetStart = p.interval.getStart();
		} else {
			int phaseSetEnd = p.info.indexOf(';', phaseSetIdx );
			if (phaseSetEnd == -1)
				phaseSetStart = phaseSetIdx + phaseSetTag.length() + "=".length();
			else
				phaseSetStart = phaseSetIdx + phaseSetTag.length() + "=".length();
			
			String phaseSet = "";
			if (phaseSetEnd == -1)
				phaseSet = p.info.substring(phaseSetStart);
			else 
				phaseSet = p.info.substring(phaseSetStart, phaseSetEnd);
		
			// StringUtils.split drops empty pieces, and a prefix with no leading digits makes
			// hasNextInt false. The shared prefix can end inside a number: "HP=120,125" has the
			// prefix "12", so the key is 12.
			String commonPrefix = StringUtils.getCommonPrefix(StringUtils.split(phaseSet, ','));	
			Scanner prefixScanner = new Scanner(commonPrefix).useDelimiter("-");
				
			if (prefixScanner.hasNextInt())
				phaseSetStart = prefixScanner.nextInt();
			else {
				phaseSetStart = p.interval.getStart();
				logger.warn("Common Prefix of Phase Set, {}, did not start with an int, using variant start. VarCovLine: {}{}", phaseSet, lineSeparator, p.toLine(false));
			}
			
		}
		
		return phaseSetStart;
			
	}
	/**
	 * Sums the haplotype counts of the phased variants in the set into one region; unphased
	 * variants are skipped and do not widen the interval.
	 */
	private AnnotatedRegion aggregateRegion (Set variants) {
		
		AnnotatedRegion r = new AnnotatedRegion();
		
		// Sentinels that the first phased variant replaces; they are never used when no phased
		// variant is present, because the empty case sets its own interval below.
		int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
		// Insertion order makes the first chromosome seen the one that names the region interval.
		Set chroms = new LinkedHashSet();

		Map readCounts = new HashMap();
		// Map each read name to the variants carrying it, per haplotype; a name that is already a
		// key when a later variant is added is recorded as a multi-variant read.
		Multimap hapOneReads = HashMultimap.create(), hapTwoReads= HashMultimap.create();
		Set multiHapOneReadNames = new HashSet(), multiHapTwoReadNames = new HashSet();
		
		for (Object o : variants) {
			PhasedVariant p = (PhasedVariant) o;
		
			if (! p.isPhased())
					continue;
			
			r.variants.add(p);
			chroms.add(p.interval.getSequence());
			start = Math.min(start,p.interval.getStart());
			end = Math.max(end, p.interval.getEnd());
			
			r.hapOneCount +=  p.hapOneCount;
			r.hapTwoCount +=  p.hapTwoCount;
			readCounts.put(p, new Pair(p.hapOneCount, p.hapTwoCount));
			
			for (String hapOneRead : p.hapOneReads) {
				r.hapOneReads.add(hapOneRead);
				
				// The check comes before put, so the first variant carrying a read does not mark
				// it; only the second and later ones do.
				if (hapOneReads.containsKey(hapOneRead) )
					multiHapOneReadNames.add(hapOneRead);
				
				hapOneReads.put(hapOneRead, p);
				
			}
			
			for (String hapTwoRead : p.hapTwoReads) {
				r.hapTwoReads.add(hapTwoRead);
				if (hapTwoReads.containsKey(hapTwoRead) )
					multiHapTwoReadNames.add(hapTwoRead);
				
				hapTwoReads.put(hapTwoRead, p);
			}
			
			
		}
		
		
		// Each read name found on n variants lowers the haplotype total by n - 1 through
		// multiVariantCorrection, so counts of 4 and 5 on two variants that share one read give 8
		// rather than 9.
		for (Object o  : multiHapOneReadNames) {
			String readName = (String) o;
			double readCorrection = multiVariantCorrection(readName, true, hapOneReads.get(readName));
			r.hapOneCount -= readCorrection;
		}
		
		for (Object o  : multiHapTwoReadNames) {
			String readName = (String) o;
			double readCorrection = multiVariantCorrection(readName, false, hapTwoReads.get(readName));
			r.hapTwoCount -= readCorrection;
		}
		
		// With no phased variant the counts stay 0 and the interval is an unnamed 1..1
		// placeholder.
		if ( r.variants.size() > 0) 
			r.interval = new Interval((String) chroms.iterator().next(), start, end);
		else
			r.interval = new Interval("", 1, 1);
		
		// Variants from several chromosomes are only logged; the interval still takes the first
		// chromosome with the smallest start and largest end over all of them.
		if (chroms.size() > 1) {
			logger.info("Warning: Variants from multiple chromosomes for region: {}", r.toString());
			
		}
		
		return r;
	}
	
	/**
	 * Returns (label, AnnotatedRegion) pairs for one unit. ALL_PHASED gives one pair labelled with
	 * the policy name even when nothing is phased; the other policies group phased variants by
	 * phaseSetStart key, so a unit with no phased variant yields an empty list.
	 */
	private List buildPhaseRegions (Set variants) {
				
		List regions = new LinkedList();
		
		// aggregateRegion itself skips variants that are not phased, so the whole set can be
		// passed.
		if (phaseMode == PhaseSetPolicy.ALL_PHASED) {
		
			AnnotatedRegion r = aggregateRegion(variants);
			
			Pair ra = new Pair(phaseMode.toString(), r);
			regions.add(ra);
		
		} else {
			
			PhasedVariant p;
			// The TreeSet visits phase-set keys in ascending order, which fixes the output order
			// for ALL_PHASE_SETS and which key wins an exact tie for BEST_PHASE_SET.
			TreeSet<Integer> phaseSetStarts = new TreeSet();
			LinkedHashMultimap<Integer, PhasedVariant> variantsByPhaseSet = LinkedHashMultimap.create();
			
			for (Object o: variants) {
				
				p = (PhasedVariant) o;
				
				if ( p.isPhased()) {
	
						int phaseStart = phaseSetStart(p);
						phaseSetStarts.add(phaseStart);
						variantsByPhaseSet.put(phaseStart, p);
	
				}
			}
			
			// minPValue starts at 1.0 and maxReadCount at 0, so a set whose p-value is 1.0 can
			// still be chosen when it has reads; a set with p of 1.0 and no reads is never chosen.
			double maxReadCount = 0, pValue, minPValue = 1.0;
			
			for (int phaseStart : phaseSetStarts) {
				
				AnnotatedRegion r = aggregateRegion(variantsByPhaseSet.get(phaseStart));
				
				
				// Every phase set is reported, labelled with its key, and no p-value is computed.
				if (phaseMode == PhaseSetPolicy.ALL_PHASE_SETS) {
					
					Pair ra = new Pair(String.valueOf(phaseStart), r);
					regions.add(ra);
					continue;
				}
				pValue = GenomicUtils.binomialPValue(r.hapOneCount, r.hapTwoCount, false);
				
				// keep the most significant phase set, ties broken by the larger read count
				if (  (pValue < minPValue) || (pValue == minPValue && (r.hapOneCount + r.hapTwoCount) > maxReadCount) ) {
					maxReadCount = r.hapOneCount + r.hapTwoCount;
					minPValue = pValue;
					
					// Any policy besides ALL_PHASED and ALL_PHASE_SETS keeps at most one pair, the
					// best set so far.
					regions.clear();
					Pair ra = new Pair(String.valueOf(phaseStart), r);
					regions.add(ra);
				}
			}
		}
		
		return regions;
	}
	
	/**
	 * Collects the variants whose start lies in [start, end] of the interval, both ends inclusive,
	 * in ascending start order; an unindexed chromosome (null map) gives an empty set.
	 */
	private static Set variantsInInterval(Interval p, TreeMap chromMap) {
		Set variants = new LinkedHashSet();
		NavigableMap<Integer,PhasedVariant> subMap = null;
		
		if (chromMap != null) {
			
			subMap = chromMap.headMap(p.getEnd(), true);
			
			if (subMap != null) {
			
				subMap =  subMap.tailMap(p.getStart(), true);
				
				for (PhasedVariant v : subMap.values()) {
						variants.add(v);
				} 
			}
		}
		return variants;
	}
	
	/**
	 * Ranks only variants that are not phased by the one-tailed binomial probability of the
	 * minority count at p = 0.5, and returns ((minP, minVariant), (maxP, maxVariant)). An empty
	 * input, or one with only phased variants, gives (Double.MAX_VALUE, null) and (0.0, null).
	 */
	private static Pair extremeBinomialVariants(Set variants) {
		double binomialP, curMinBinomialP = Double.MAX_VALUE, curMaxBinomialP = 0d, totalReadCount;
		Binomial b;
		PhasedVariant minVariant = null , maxVariant = null;
		
		for (Object o : variants) {
			PhasedVariant v = (PhasedVariant) o;
				
			// Phased variants are skipped; their counts belong to the phased region.
			if (v.isPhased()) 
				continue;
			
			totalReadCount = v.hapOneCount + v.hapTwoCount;
			b = new Binomial( (int) Math.round(totalReadCount), 0.5, new DRand());
			// Counts are rounded before use. For 9 and 1 reads, n = 10 and cdf(1) = 11/1024 ≈
			// 0.0107; for 5 and 5, cdf(5) ≈ 0.623.
			binomialP = b.cdf((int) Math.min(Math.round(v.hapOneCount), Math.round(v.hapTwoCount)));
			if (binomialP < curMinBinomialP) {
				curMinBinomialP = binomialP;
				minVariant = v;
			}
			
			if (binomialP > curMaxBinomialP) {
				curMaxBinomialP = binomialP;
				maxVariant = v;
			}
		}
	
		return new Pair( new Pair(curMinBinomialP, minVariant), new Pair(curMaxBinomialP, maxVariant));
	}
	
	// left tracks the variant most biased toward haplotype one, right toward haplotype two
	private static Pair extremeVariantPair(AnnotatedRegion r) {
		// Starts with the first variant in both slots. For the left slot a haplotype-one-leaning
		// variant always displaces one that does not lean that way; among such variants the
		// smaller p wins, and a tie goes to more reads. Without such a variant, a balanced one
		// displaces a haplotype-two-leaning one, a smaller balanced one displaces a larger one,
		// and a less significant haplotype-two-leaning one displaces a more significant one. For
		// A(6,1), B(2,5), C(3,3) the result is left A, right B.
		Pair extremePair;
		Binomial b;
		double curBinomialP;
		double leftBinomialP = Double.MAX_VALUE, rightBinomialP = Double.MAX_VALUE;
		PhasedVariant leftVariant = null, rightVariant = null;
		
		for (PhasedVariant v : r.variants) {
			b = new Binomial((int) Math.round(v.hapOneCount + v.hapTwoCount), 0.5, new DRand());
			curBinomialP  = b.cdf((int) Math.min(Math.round(v.hapOneCount), Math.round(v.hapTwoCount)));
			
			// Left-slot update; the branch below for the right slot mirrors it with the haplotypes
			// swapped.
			if (leftVariant != null) {
		
			if (v.hapOneCount > v.hapTwoCount) {
				if (leftVariant.hapOneCount > leftVariant.hapTwoCount) {
					if (curBinomialP < leftBinomialP || (curBinomialP == leftBinomialP && v.hapOneCount + v.hapTwoCount > leftVariant.hapOneCount + leftVariant.hapTwoCount)) {
						leftVariant = v;
						leftBinomialP = curBinomialP;
					}
				} else {
					leftVariant = v;
					leftBinomialP = curBinomialP;
					
				}
			} else if ((leftVariant.hapOneCount == leftVariant.hapTwoCount && v.hapOneCount == v.hapTwoCount
						&& v.hapOneCount + v.hapTwoCount < leftVariant.hapOneCount + leftVariant.hapTwoCount)
					|| (leftVariant.hapOneCount < leftVariant.hapTwoCount && (v.hapOneCount == v.hapTwoCount || curBinomialP > leftBinomialP))) {
				leftVariant = v;
				leftBinomialP = curBinomialP;
			}
			
			} else {//leftVariant is null
				leftVariant = v;
				leftBinomialP = curBinomialP;
			}
			
			// Right slot: the same rules as the left one with hapOne and hapTwo exchanged.
			if (rightVariant != null) {
			
			if (v.hapTwoCount > v.hapOneCount) {
				if (rightVariant.hapTwoCount > rightVariant.hapOneCount) {
					if (curBinomialP < rightBinomialP || (curBinomialP == rightBinomialP && v.hapOneCount + v.hapTwoCount > rightVariant.hapOneCount + rightVariant.hapTwoCount)) {
						rightVariant = v;
						rightBinomialP = curBinomialP;
					}
				} else {
					rightVariant = v;
					rightBinomialP = curBinomialP;
					
				}
			} else if ((rightVariant.hapOneCount == rightVariant.hapTwoCount && v.hapOneCount == v.hapTwoCount
						&& v.hapOneCount + v.hapTwoCount < rightVariant.hapOneCount + rightVariant.hapTwoCount)
					|| (rightVariant.hapOneCount > rightVariant.hapTwoCount && (v.hapOneCount == v.hapTwoCount || curBinomialP > rightBinomialP))) {
				rightVariant = v;
				rightBinomialP = curBinomialP;
			}
			
			} else {//rightVariant is null
				rightVariant = v;
				rightBinomialP = curBinomialP;
			}
		}
		
		// With no variants in the region both slots stay null with p Double.MAX_VALUE; callers
		// here only pass regions with two or more variants.
		Pair leftVariantPair = new Pair(leftBinomialP, leftVariant);
		Pair rightVariantPair = new Pair(rightBinomialP, rightVariant);
			
		extremePair = new Pair(leftVariantPair, rightVariantPair);
		return extremePair;
	}
	
	// each variant takes varWidth columns after the count column; the key is chrom_start
	private  static final LinkedHashSet parseVariantKeys(String peakLine, int countColumn, int blockWidth) {
		
		LinkedHashSet variantKeys = new LinkedHashSet();
		
		String chrom;
		String start;
		int numVariants;
		String[] splits;

		splits = peakLine.split("\t");
		
		// The variant count comes from column 14 of the line, and the static constants define the
		// layout.
		numVariants = Integer.parseInt(splits[variantCountColumn]);
	
		int varStart = variantCountColumn;
		int varWidth = variantBlockWidth;
		int chromOffset = 1;
		int startOffset = chromOffset + 1;
		
		for (int i = 0; i < numVariants; i++) {
			
			// Variant i's block starts at column 15 + 10i, its chromosome is the block's first
			// column and its start the second: i = 1 reads columns 25 and 26.
			int variantOffset = varStart + (i * varWidth);
			
			chrom = splits[variantOffset + chromOffset];
			
			start = splits[variantOffset + startOffset];
			
			// The key uses the start text as written, and partitionVariants parses it as an int
			// for lookup, so it must match the PhasedVariant start exactly. A repeated key
			// collapses into one entry, and first-seen order is kept.
			variantKeys.add(chrom + "_" + start);
		}
		return variantKeys;
		
	}
	
	
	/**
	 * Resolves "chrom_start" keys against the chromosome/start index and splits the hits into
	 * phased and unphased sets, both in key order; keys with no indexed variant are dropped.
	 */
	private static Pair partitionVariants(Set variantKeys, TreeMap variantMap) {
		
		String variantKey;
		
		String chrom;
		int chromEndIdx, pos;
		TreeMap<Integer, PhasedVariant> varChromMap;
		
		
		Set<PhasedVariant> phasedVariants = new LinkedHashSet(variantKeys.size());
		Set<PhasedVariant> unphasedVariants = new LinkedHashSet(variantKeys.size());
		
		
		
		for (Object o: variantKeys) {
			variantKey = (String) o;
			// The chromosome is the text before the first "_", and the rest must parse as an int,
			// so "chr1_12345" gives chr1 and 12345.
			chromEndIdx = variantKey.indexOf("_");
			chrom = variantKey.substring(0, chromEndIdx);
			pos = Integer.parseInt(variantKey.substring(chromEndIdx + 1));
			
			
			if (variantMap.containsKey(chrom)) {
				varChromMap= (TreeMap) variantMap.get(chrom);
				PhasedVariant r  = varChromMap.get(pos);
				
				// A key whose chromosome or start is not in the index contributes nothing to
				// either set.
				if (r != null) {
					if (r.isPhased()) {
						
						phasedVariants.add(r);
					}
					else {
						unphasedVariants.add(r);
					}
					
				}
			}
		}
		return new Pair(phasedVariants, unphasedVariants);
	}

	
	/**
	 * For each narrowPeak line, sums the phased variants it lists into regions, writes each region
	 * with reads and a copy of the peak line carrying the new counts, and tallies how often the
	 * region's majority haplotype disagrees with the line's motif direction. The tallies are
	 * logged as one summary line at the end.
	 */
	private void writeDisruptedMotifPeaks(String inputNarrowPeakPath, String outputPeakPath, String outputRegionPath) {
		
		// Lowers the htsjdk global log level to WARNING for the rest of the run.
		Log.setGlobalLogLevel(Log.LogLevel.WARNING);
		String line;
		BufferedReader peakReader = null;
		
		BufferedWriter peakWriter= null;
		BufferedWriter aggregateRegionWriter = null;
		
		
		int nAllelicPeaks = 0;
		
		
		String fileBase;
		String fileTag;
		
		
		
		File narrowPeakFile = new File(inputNarrowPeakPath);
		String narrowPeakFileNoLeader = narrowPeakFile.getName(); 
		
		// The file name must contain at least two dots: "ctcf.rep1.narrowPeak" gives base "ctcf"
		// and tag "rep1"; with fewer dots substring throws.
		int dotIdx1 = narrowPeakFileNoLeader.indexOf(".");
		int dotIdx2 = narrowPeakFileNoLeader.indexOf(".", dotIdx1 + 1);
		
		fileBase = narrowPeakFileNoLeader.substring(0, dotIdx1);
		fileTag  = narrowPeakFileNoLeader.substring(dotIdx1 + 1, dotIdx2);
		
		// The sample is the text between the last "/" of the VarCov path and the next "_gm", so
		// "/d/sampleA_gm_counts.txt" gives "sampleA"; without "_gm" substring throws.
		int sampleIdxStart = varCovPath.lastIndexOf("/");
		int sampleIdxEnd = varCovPath.indexOf("_gm", sampleIdxStart + 1);
		String sample = varCovPath.substring(sampleIdxStart + 1, sampleIdxEnd);
		
		
		TreeMap variantMap = null;
		
		try {
		
			
			logger.info("parsing variants");
			// If reading fails the run stops here, before any output file is opened.
			variantMap = indexVariants(readVariants(varCovPath, true));
			
		} catch (IOException e2) {
			throw new UncheckedIOException(e2);
			
		}
		
		try {
			
			
			// The three files are opened only after the variants have been indexed.
			peakReader = new BufferedReader(new FileReader(inputNarrowPeakPath));
			peakWriter = new BufferedWriter(new FileWriter(outputPeakPath));
			aggregateRegionWriter = new BufferedWriter(new FileWriter(outputRegionPath));
			
			List phaseRegions;
			String[] splits;
			
			Set variantKeys;
			AnnotatedRegion a;
			double binomialP;
			
			Pair phasedRegion;
			
			Binomial b;
			int regionPeakSpanningErrors = 0;
			int regionPeakSpanningHighSupportErrors = 0;
			int regionPeakCountHighSupport = 0;
			int regionPeakSpanningSignificantErrors = 0;
			int regionPeakCountSignificant = 0;
			
			// imbalance sums, divided by the matching peak counts below
			double regionAverageImbalanceHighSupportError = 0.0d;
			double regionAverageImbalanceHighSupportNoError = 0.0d;
			double regionAverageImbalanceSignificantError = 0.0d;
			double regionAverageImbalanceSignificantNoError = 0.0d;
			
			double regionPeakSupportError = 0.0d;
			double regionPeakSupportNoError = 0.0d;
			double regionPeakSupportSignificantError = 0.0d;
			double regionPeakSupportSignificantNoError = 0.0d;
			
			// Only phased variants were indexed, so the unphased half of each partition is empty
			// here.
			while ((line = peakReader.readLine()) != null) {
				
				variantKeys = parseVariantKeys(line, variantCountColumn, variantBlockWidth);
				phaseRegions = buildPhaseRegions((Set) partitionVariants(variantKeys, variantMap).getFirst());
				
				for (Object o1 : phaseRegions) {
					phasedRegion = (Pair) o1;
					
					a = (AnnotatedRegion) phasedRegion.getSecond();
					double assignedReadCount = a.hapOneCount + a.hapTwoCount;
					// A region with no assigned reads writes nothing and is not counted in any
					// tally.
					if (assignedReadCount > 0) {
						aggregateRegionWriter.write(a.toString());
						aggregateRegionWriter.newLine();
						
						// The line is split again for each region, so in ALL_PHASE_SETS mode one
						// peak can produce several output lines with different counts.
						splits = line.split("\t");
						
						splits[hapOneCountColumn] = String.valueOf(a.hapOneCount);
						splits[hapTwoCountColumn] = String.valueOf(a.hapTwoCount);
						peakWriter.write(StringUtils.join(splits, '\t'));
						peakWriter.newLine();
						
						
						nAllelicPeaks++;
						
						binomialP = 1.0;
						// Fewer than 7 reads leaves binomialP at 1.0, so only high-support peaks
						// can be significant. A 7:0 split gives cdf(0) = 1/128 ≈ 0.0078 and counts
						// as significant; a 6:1 split gives 8/128 = 0.0625 and does not.
						if (assignedReadCount >= 7) {
							regionPeakCountHighSupport++;
							b = new Binomial((int) Math.round(assignedReadCount), 0.5, new DRand());
							binomialP = b.cdf((int) Math.min(Math.round(a.hapOneCount), Math.round(a.hapTwoCount)));
							
							if (binomialP <= significanceThreshold)
								regionPeakCountSignificant++;
						}
						
						// Such a peak has already been written and counted in the allelic,
						// high-support and significant totals, but stays out of the error and
						// no-error tallies.
						if (splits[motifDirColumn].equals(".")) {
							logger.error("Motif direction is not set for peak: " + line );
							continue;
							}
						
						// Throws NumberFormatException if the count column holds anything other
						// than "hap:hap" entries separated by ";".
						double readImbalance = computeImbalance(splits[motifScoreColumn]);
						
						boolean mis_annotation = false;
						// Set when the motif direction equals the haplotype-one token and
						// haplotype one has more reads, or when it is any other token and
						// haplotype two has more; equal counts never set it.
						if ((splits[motifDirColumn].equals(motifHapOneDirToken) && (a.hapOneCount > a.hapTwoCount)) ||
								(!splits[motifDirColumn].equals(motifHapOneDirToken) && (a.hapTwoCount > a.hapOneCount)))
							mis_annotation = true;
						
						// The high-support and significant no-error sums are kept separately; a
						// significant peak is always high-support as well, because binomialP stays
						// 1.0 below 7 reads.
						if (mis_annotation == false ){
							
							if (assignedReadCount >= 7) {
								regionAverageImbalanceHighSupportNoError += readImbalance;
								regionPeakSupportNoError += 1;
							}
							
							if (binomialP <= significanceThreshold) {
								regionAverageImbalanceSignificantNoError += readImbalance;
								regionPeakSupportSignificantNoError += 1;
							}
							
						} else {
							// Every mis-annotated peak counts as an error, but its imbalance
							// enters the averages only at 7 or more reads.
							regionPeakSpanningErrors++;
							if(assignedReadCount >= 7) {
								regionPeakSpanningHighSupportErrors++;
								regionAverageImbalanceHighSupportError += readImbalance;
								regionPeakSupportError += 1;
								
								if (binomialP <= significanceThreshold) {	
									regionPeakSpanningSignificantErrors++;
									regionAverageImbalanceSignificantError += readImbalance;
									regionPeakSupportSignificantError += 1;
								}
								
							}
							
						}
							
					}
						
				}
				
			}
			
			// Percentages of peaks in each class with a mis-annotation; when a class is empty its
			// numerator is also 0, so the double division gives NaN rather than throwing.
			double fractionSpanningError = 100.0 * regionPeakSpanningErrors / nAllelicPeaks;
			
			double fractionHighSupportSpanningError = 100.0 * regionPeakSpanningHighSupportErrors / regionPeakCountHighSupport;
			
			double fractionSignificantSpanningError = 100.0 * regionPeakSpanningSignificantErrors / regionPeakCountSignificant;
			
			// The sums become averages over their peak counts, and -1 marks a class with no peaks.
			if (regionPeakSupportError > 0) {
				regionAverageImbalanceHighSupportError = regionAverageImbalanceHighSupportError / regionPeakSupportError;
			} else
				regionAverageImbalanceHighSupportError = -1;
			
			if (regionPeakSupportNoError > 0) {
				regionAverageImbalanceHighSupportNoError = regionAverageImbalanceHighSupportNoError / regionPeakSupportNoError;
			} else
				regionAverageImbalanceHighSupportNoError = -1;
			
			
			if (regionPeakSupportSignificantError > 0) {
				regionAverageImbalanceSignificantError = regionAverageImbalanceSignificantError / regionPeakSupportSignificantError;
			} else
				regionAverageImbalanceSignificantError = -1;
			
			if (regionPeakSupportSignificantNoError > 0) {
				regionAverageImbalanceSignificantNoError = regionAverageImbalanceSignificantNoError / regionPeakSupportSignificantNoError;
			} else
				regionAverageImbalanceSignificantNoError = -1;
			

			
			// The summary's column order is fixed: base, tag, sample, three error/total count
			// pairs, three percentages, then the high-support and significant averages, each as
			// no-error then error.
			StringBuffer logMessage = new StringBuffer();
			
			logMessage.append(fileBase + "\t" + fileTag + "\t" + sample);
			logMessage.append("\t" + regionPeakSpanningErrors + "\t" + nAllelicPeaks);
			logMessage.append("\t" + regionPeakSpanningHighSupportErrors + "\t" + regionPeakCountHighSupport);
			logMessage.append("\t" + regionPeakSpanningSignificantErrors + "\t" + regionPeakCountSignificant);
			logMessage.append("\t" + fractionSpanningError + "\t" + fractionHighSupportSpanningError + "\t" + fractionSignificantSpanningError);
			logMessage.append("\t" + regionAverageImbalanceHighSupportNoError + "\t" + regionAverageImbalanceHighSupportError);
			logMessage.append("\t" + regionAverageImbalanceSignificantNoError + "\t" + regionAverageImbalanceSignificantError);
			
			logger.info(logMessage.toString());
			
			
			
		} catch (IOException e1) {
			throw new UncheckedIOException(e1);
		}finally {
			// Each close has its own try, so a failure closing one file still lets the other two
			// close.
			try {
				if (peakReader != null)
					peakReader.close();
			} catch (IOException e) {
				logger.error(closeErrorMessage, e);
			}
			
			try {
				if (peakWriter != null)
					peakWriter.close();
			} catch (IOException e) {
				logger.error(closeErrorMessage, e);
			}
			
			try {
				if (aggregateRegionWriter != null)
					aggregateRegionWriter.close();
			} catch (IOException e) {
				logger.error(closeErrorMessage, e);
			}
		}
		return;
	}

	
	
	/**
	 * For each narrowPeak line, builds phased regions from its phased variants and also ranks its
	 * unphased variants individually. Every region gets a diagnostic info log line; regions where
	 * either the phased p or the best unphased p is below the threshold are written, using
	 * whichever of the two is more significant.
	 */
	private void writeAnyHetPeaks(String inputNarrowPeakPath, String outputPeakPath, String outputRegionPath, boolean onlyAllelic) {
		
		Log.setGlobalLogLevel(Log.LogLevel.WARNING);
		String line;
		BufferedReader peakReader = null;
		
		BufferedWriter peakWriter= null;
		BufferedWriter aggregateRegionWriter = null;
		
		
		int nAllelicPeaks = 0;
		
		
		double binomialP;
		double totalReadCount;
		String fileTag;
		
		File narrowPeakFile = new File(inputNarrowPeakPath);
		String narrowPeakFileNoLeader = narrowPeakFile.getName(); 
		
		int sampleIdxStart = varCovPath.lastIndexOf("/");
		int sampleIdxEnd = varCovPath.indexOf("_gm", sampleIdxStart + 1);
		String sample = varCovPath.substring(sampleIdxStart + 1, sampleIdxEnd);
		
		// Names starting with "spp" take the text from index 18 up to the next dot; other names
		// take the text before the first dot; a name without the dot throws.
		if (narrowPeakFileNoLeader.startsWith("spp"))
			fileTag = narrowPeakFileNoLeader.substring(18, narrowPeakFileNoLeader.indexOf(".", 18));
		else
			fileTag  = narrowPeakFileNoLeader.substring(0, narrowPeakFileNoLeader.indexOf("."));
		
		
		double minBinomialP;
		double maxBinomialP;
		
		TreeMap variantMap = null;
		
		try {
		
			
			logger.info("parsing variants");
			// Both phased and unphased variants are indexed, so partitionVariants fills both
			// halves.
			variantMap = indexVariants(readVariants(varCovPath, false));
			
		} catch (IOException e2) {
			throw new UncheckedIOException(e2);
			
		}
		
		try {
			
			
			peakReader = new BufferedReader(new FileReader(inputNarrowPeakPath));
			peakWriter = new BufferedWriter(new FileWriter(outputPeakPath));
			aggregateRegionWriter = new BufferedWriter(new FileWriter(outputRegionPath));
			
			List phaseRegions;
			String[] splits;
			
			
			Set variantKeys;
			Pair phasedPartition;
			AnnotatedRegion a;
			AnnotatedRegion b;
			
			String peakStr;
			
			Binomial binomial;
			
			Pair phasedRegion;
			PhasedVariant minVariant;
			PhasedVariant maxVariant;
			
			int regionPeakCount = 0;
			int regionPeakCountPhased = 0;
			
			// Under ALL_PHASED every peak yields one region, possibly empty, so its unphased
			// variants are still examined; under the other policies a peak with no phased variant
			// yields no regions and no output.
			while ((line = peakReader.readLine()) != null) {
				
				splits = line.split("\t");
				
				variantKeys = parseVariantKeys(line, variantCountColumn, variantBlockWidth);
				phasedPartition = partitionVariants(variantKeys, variantMap);
				

				phaseRegions = buildPhaseRegions((Set) phasedPartition.getFirst());
				
				for (Object o : phaseRegions) {
					phasedRegion = (Pair) o;
					
					b = (AnnotatedRegion) phasedRegion.getSecond();
					totalReadCount = b.hapOneCount + b.hapTwoCount;
					// 0.5 stands for the phased p when the region has no reads, and then
					// phasedRegionStr stays null, which StringUtils.join writes as an empty field.
					binomialP = 0.5;
					
					String phasedRegionStr = null;
					boolean significantRegion = false;
					Pair minMaxPair = null;
					
					
					if (totalReadCount > 0) {
					
						binomial = new Binomial((int) Math.round(totalReadCount), 0.5, new DRand());
						
						binomialP = binomial.cdf((int) Math.min(Math.round(b.hapOneCount), Math.round(b.hapTwoCount)));
					
					// The per-haplotype extremes are only looked up for regions of two or more
					// variants.
					if (b.variants.size() > 1) {
						
						minMaxPair = extremeVariantPair(b);
						
						// Orients the pair by the region's majority: the first reported variant
						// leans the same way as the region, with ties treated as haplotype-one
						// majority.
						if (b.hapOneCount >= b.hapTwoCount) {
							minVariant = ((PhasedVariant) ((Pair) minMaxPair.getFirst()).getSecond());
							minBinomialP = (Double) ((Pair) minMaxPair.getFirst()).getFirst();
	
							maxVariant = ((PhasedVariant) ((Pair) minMaxPair.getSecond()).getSecond());
							maxBinomialP = (Double) ((Pair) minMaxPair.getSecond()).getFirst();
						} else {
						
							minVariant = ((PhasedVariant) ((Pair) minMaxPair.getSecond()).getSecond());
							minBinomialP = (Double) ((Pair) minMaxPair.getSecond()).getFirst();
	
							maxVariant = ((PhasedVariant) ((Pair) minMaxPair.getFirst()).getSecond());
							maxBinomialP = (Double) ((Pair) minMaxPair.getFirst()).getFirst();
						}
						
						phasedRegionStr = StringUtils.join(new String[] {String.valueOf(minVariant.interval.getStart()),   String.valueOf(minVariant.hapOneCount),  String.valueOf(minVariant.hapTwoCount), 
									String.valueOf(minBinomialP), String.valueOf(maxVariant.interval.getStart()),   String.valueOf(maxVariant.hapOneCount),  String.valueOf(maxVariant.hapTwoCount), 
									String.valueOf(maxBinomialP)}, '\t');
							
					} else {
						// Eight "." fields keep the column count of the log line the same as the
						// two-variant form.
						phasedRegionStr = ".\t.\t.\t.\t.\t.\t.\t.";
					}
				}
				
					// most and least significant among the variants that are not phased
					minMaxPair = extremeBinomialVariants((Set) phasedPartition.getSecond());
					minVariant = ((PhasedVariant) ((Pair) minMaxPair.getFirst()).getSecond());
					minBinomialP = (Double) ((Pair) minMaxPair.getFirst()).getFirst();

					maxVariant = ((PhasedVariant) ((Pair) minMaxPair.getSecond()).getSecond());
					maxBinomialP = (Double) ((Pair) minMaxPair.getSecond()).getFirst();
					
					String minVariantStr;
					// A missing variant, as when the peak has no unphased variants, is written as
					// four "." fields.
					if (minVariant != null) {
						minVariantStr = StringUtils.join(new String[] {String.valueOf(minVariant.interval.getStart()),   String.valueOf(minVariant.hapOneCount),  String.valueOf(minVariant.hapTwoCount), 
									String.valueOf(minBinomialP)}, '\t');
					} else {
						minVariantStr = ".\t.\t.\t.";
					}
					
					String maxVariantStr;
					if (maxVariant != null)
						maxVariantStr = StringUtils.join(new String[] {String.valueOf(maxVariant.interval.getStart()),  String.valueOf(maxVariant.hapOneCount),  String.valueOf(maxVariant.hapTwoCount), 
								String.valueOf(maxBinomialP)}, '\t');
					else
						maxVariantStr = ".\t.\t.\t.";
					
					// Phased variant count, haplotype totals and the phased p, or 0.5 when there
					// are no reads.
					String regionStr = StringUtils.join(new String[] {String.valueOf(b.variants.size()), String.valueOf(b.hapOneCount), String.valueOf(b.hapTwoCount), String.valueOf(binomialP)}, '\t');
					
					// Logged for every region whether it is written or not: peak chrom, start and
					// end, the most and least significant unphased variants, the phased summary
					// and the phased extremes.
					peakStr = StringUtils.join(new String[] {splits[0], splits[1], splits[2], minVariantStr, maxVariantStr, regionStr, phasedRegionStr}, '\t');
					
					logger.info(peakStr);
				
					// With no unphased variants minBinomialP is Double.MAX_VALUE, so the decision
					// then rests on the phased p alone, and the phased region is the one reported.
					if ( binomialP < significanceThreshold || minBinomialP < significanceThreshold) 
						significantRegion = true;
					
					if (significantRegion == false)
						continue;
					
					// report the phased region unless a single unphased variant is more significant
					if (binomialP <= minBinomialP) {
						a = b;
					} else {
						// A one-variant region built from the most significant unphased variant;
						// its read sets are the variant's own objects, assigned by reference.
						a = new AnnotatedRegion();
						a.variants.add(minVariant);
						a.hapOneCount += minVariant.hapOneCount;
						a.hapTwoCount += minVariant.hapTwoCount;
						a.hapOneReads = minVariant.hapOneReads;
						a.hapTwoReads = minVariant.hapTwoReads;
						a.interval = new Interval(minVariant.interval.getSequence(), minVariant.interval.getStart(), minVariant.interval.getEnd());
					}
					
					aggregateRegionWriter.write(a.toString());
					aggregateRegionWriter.newLine();
					
					// The peak line is rewritten with the chosen region's counts and variant
					// count, and only the blocks of its variants are kept.
					splits[hapOneCountColumn] = String.valueOf(a.hapOneCount);
					splits[hapTwoCountColumn] = String.valueOf(a.hapTwoCount);
					
					splits[variantCountColumn] = String.valueOf(a.variants.size());
					
					ArrayList<String> thisVarList = new ArrayList(a.variants.size());
					
					// Keys are in the line's block order, so position i in this list picks block i
					// of the line.
					ArrayList<String> regionPeakVars = new ArrayList(variantKeys);
					
					for (PhasedVariant v : a.variants) {
						
						String thisVariantKey = v.interval.getSequence() + "_" + v.interval.getStart();
						
						for (int i = 0; i < regionPeakVars.size(); i++) {
							
							if (regionPeakVars.get(i).equals(thisVariantKey)) {
								// Block i spans columns 15 + 10i through 24 + 10i; i = 2 copies
								// columns 35 to 44. A variant with no matching key adds no block.
								int varIdx = variantCountColumn + 1 + i * variantBlockWidth ;
								thisVarList.add(StringUtils.join(Arrays.copyOfRange(splits, varIdx, varIdx + variantBlockWidth), '\t'));
								break;
							}
						}
					}
					
					String variants = StringUtils.join(thisVarList, '\t');
					
					// Columns 0 to 14 are kept, followed by the selected blocks; any columns after
					// the last original block are dropped.
					peakWriter.write(StringUtils.join(Arrays.copyOfRange(splits, 0, variantCountColumn + 1), '\t') + "\t" + variants);
					peakWriter.newLine();
					
					// nAllelicPeaks and regionPeakCount grow together for each written region, so
					// both log columns hold the same number.
					nAllelicPeaks++;
					
					regionPeakCount++;
					
					// Reference equality tells a phased report from one rebuilt from a single
					// unphased variant.
					if (a == b)
						regionPeakCountPhased++;
						
					}
						
				}
			
			// Summary: tag, sample, written regions twice, and regions reported from phased
			// variants.
			StringBuffer logMessage = new StringBuffer();
			logMessage.append(fileTag + "\t" + sample);
			logMessage.append("\t" + nAllelicPeaks);
			logMessage.append("\t" + regionPeakCount);
			logMessage.append("\t" + regionPeakCountPhased);
			
			logger.info(logMessage.toString());
			
			
			
		} catch (IOException e1) {
			throw new UncheckedIOException(e1);
		}finally {
			try {
				if (peakReader != null)
					peakReader.close();
			} catch (IOException e) {
				logger.error(closeErrorMessage, e);
			}
			
			try {
				if (peakWriter != null)
					peakWriter.close();
			} catch (IOException e) {
				logger.error(closeErrorMessage, e);
			}
			
			try {
				if (aggregateRegionWriter != null)
					aggregateRegionWriter.close();
			} catch (IOException e) {
				logger.error(closeErrorMessage, e);
			}
		}
		return;
	}

	/**
	 * Streams VarCov lines once and emits one or more aggregated regions for each group as soon as
	 * all of its members have been read. Regions are written in the order their entries were
	 * queued, held back behind any group placeholder still waiting.
	 */
	private void writeRsidRegions(LinkedHashMultimap rsidGroups, LineReader variantReader, BufferedWriter rsidRegionWriter) throws IOException {

		// Inverts the groups into member id to group ids, because one variant id can belong to
		// several groups.
		HashMultimap<String, String> rsidMap = HashMultimap.create();
		
		for (Object o: rsidGroups.entries()) { 
			Map.Entry< String,  String> mm = (Map.Entry< String,  String>) o;
			rsidMap.put(mm.getValue(), mm.getKey());
		}
		
		
		HashMultimap<String, PhasedVariant> rsidVariants = HashMultimap.create();
		LinkedHashMultimap<String, AnnotatedRegion> rsidRegions = LinkedHashMultimap.create();

		
		PhasedVariant variant;
		while (variantReader.hasNext()) {
			String line = variantReader.nextLine();
			if (line.startsWith(PhasedVariant.header))
				continue;
			variant = new PhasedVariant(line);
			
			// placeholder keeps output in input order until the group is complete
			if (rsidGroups.containsKey(variant.variantId))
				rsidRegions.put(variant.variantId,  null);
			
			// The variant is added to every group that lists it.
			for (String rsid : rsidMap.get(variant.variantId)) {
				
				rsidVariants.put(rsid, variant);
			
				Set variants = rsidVariants.get(rsid);	
				Set rsidGroupVariants = rsidGroups.get(rsid);
				
				// Matching size is the quick test; containsAll then confirms that the ids
				// collected cover the group's members, as for group G = {rs1, rs2}, which
				// completes when rs2 arrives after rs1.
				if (variants.size() == rsidGroupVariants.size()) {
					
					Set<String> variantNames = new HashSet(variants.size());
					
					for (Object v : variants) {
						String vName = ((PhasedVariant) v).variantId;
						variantNames.add(vName);
					}
					
					if (variantNames.containsAll(rsidGroupVariants)) {
						
						// the group is complete: its placeholder, if it has one, stops holding the output back
						rsidRegions.remove(rsid, null);
					
						// All collected variants are passed, phased or not; aggregateRegion drops
						// the ones that are not phased.
						List phaseRegions = buildPhaseRegions(variants);
						
						for (Object o : phaseRegions) {
							
							Pair p = (Pair) o;
							AnnotatedRegion a = (AnnotatedRegion) p.getSecond();
							// Regions are queued under the id of the variant that completed the
							// group, not under the group id, and the group's collected variants
							// are cleared once a region is produced.
							rsidRegions.put(variant.variantId, a);
							rsidVariants.removeAll(rsid);
						}
					}
				}
				
			}
			
			// Iterating the entries of the LinkedHashMultimap follows insertion order, and
			// iterator.remove drops each entry once it is written.
			Iterator<Map.Entry<String, AnnotatedRegion>> iterator = rsidRegions.entries().iterator();
			AnnotatedRegion a;
			Map.Entry<String, AnnotatedRegion> me;
			
			
			
			// Finished regions are written from the front of the insertion order; writing stops at
			// the first placeholder, so every region queued behind it waits, at the latest until the
			// end of the file.
			while (iterator.hasNext()) {
				me = iterator.next();
				a = me.getValue();
				if (a == null)
					break;
				rsidRegionWriter.write(a.toString());
				rsidRegionWriter.newLine();
				iterator.remove();
			}
		}
		
		// A placeholder whose group never completed, or whose id was read after its group, still
		// holds regions back; they are written now in the same order.
		for (AnnotatedRegion a : rsidRegions.values()) {
			if (a != null) {
				rsidRegionWriter.write(a.toString());
				rsidRegionWriter.newLine();
			}
		}
	
	}
	
	
	/**
	 * Reads the group file, then streams the VarCov file through writeRsidRegions into the output;
	 * an IOException ends the run as UncheckedIOException.
	 */
	private void runRsidAggregation(String rsidFilename, String rsidRegionFilename) {
		Log.setGlobalLogLevel(Log.LogLevel.WARNING);
		LinkedHashMultimap<String, String> rsidGroups;
		BufferedWriter rsidRegionWriter = null;
		
		LineReader variantReader = null;
		
		try {
			// The output file is created before either input is read, so a missing input still
			// leaves an empty output behind.
			rsidRegionWriter = new BufferedWriter(new FileWriter(rsidRegionFilename));
			
			rsidGroups = readRsidGroups(rsidFilename);
			variantReader = new LineReader(varCovPath);
		
			writeRsidRegions(rsidGroups, variantReader, rsidRegionWriter);
			
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}finally {
			try {
				if (rsidRegionWriter != null)
					rsidRegionWriter.close();
				if (variantReader != null)
					variantReader.close();
			} catch (IOException e) {
				logger.error(closeErrorMessage, e);
			}
		}
		
		
		
	}

	/**
	 * For each BED interval, aggregates the indexed variants starting inside it and writes the
	 * resulting regions, each relabelled with the BED interval.
	 */
	private void writeRegionOverlaps(List regionPeaks, TreeMap variantMap, BufferedWriter regionWriter) throws IOException {
		
		Interval p;
		AnnotatedRegion r;
		TreeMap chromMap;
		NavigableMap subMap;
		List regionPairs;
		for (Object o : regionPeaks) {
			
			p = (Interval) o;
			
			chromMap = (TreeMap) variantMap.get(p.getSequence());
			
			Set variants = new LinkedHashSet();
			
			if (chromMap != null) {
				
				// Both ends are inclusive, so a variant starting exactly at the interval's start
				// or end is included.
				subMap = chromMap.headMap(p.getEnd(), true);
				
				if (subMap != null) {
				
					subMap =  subMap.tailMap(p.getStart(), true);
					
					for (Object o1 : subMap.values()) {
							variants.add(o1);
					} 
				}
			}
		
			
			
			regionPairs = buildPhaseRegions(variants);
			
			Pair pr;
			for (Object o1 : regionPairs) {
				
				pr = (Pair) o1;
				
				r = (AnnotatedRegion) pr.getSecond();
				// The BED interval, with its name, replaces the span computed from the variants.
				r.interval = p;
				// Regions with zero reads are written only when outputZeroCounts is set.
				if (outputZeroCounts || (r.hapOneCount + r.hapTwoCount) > 0) {
					regionWriter.write(r.toString());
					regionWriter.newLine();
				}
			}

			
		}
		
	}
	
	
	/**
	 * Reads the BED intervals and the phased variants before creating the output file, so an input
	 * failure leaves no output file.
	 */
	private void writeRegionAggregation(String regionBEDFilename, String regionAggregateFilename) {
		Log.setGlobalLogLevel(Log.LogLevel.WARNING);
		

		BufferedWriter aggregateRegionWriter = null;
		
		try {
	
			
			List regionPeaks = readIntervals(regionBEDFilename);
			
			// Only phased variants are indexed, and BED intervals are given in file order.
			TreeMap variantMap = indexVariants(readVariants(varCovPath, true));
			
			aggregateRegionWriter = new BufferedWriter(new FileWriter(regionAggregateFilename));
			writeRegionOverlaps(regionPeaks, variantMap, aggregateRegionWriter);
			
			
		} catch (IOException e1) {
			throw new UncheckedIOException(e1);
		}finally {
			try {
		
				if (aggregateRegionWriter != null)
					aggregateRegionWriter.close();
			} catch (IOException e) {
				logger.error(closeErrorMessage, e);
			}
		}
		return;	
	}
	
	/**
	 * aggType, inputVarCovFile and outputRegionFile are required, exactly one of the three input
	 * files must be given, and the phase-set flags and the paired read-key flags are mutually
	 * exclusive. The parser does not tie the input option to aggType; main reads the option that
	 * matches the type.
	 */
	private static Options buildOptions() {
		Option aggTypeOption;
		Option inputVarCovOption;
		Option inputRegionBEDOption;
		
		Option inputRSIDOption;
		Option inputNarrowPeakOption;
		

		Option outputRegionOption;
		Option outputPeakOption;
		
		Option outputZeroCountsOption;
		Option useMatPatOption;
		
		Option bestPhaseSetOption;
		Option allPhaseSetsOption;
		Option hapOneRawReadsOption;
		Option hapTwoRawReadsOption;
		Option patRawReadsOption;
		Option matRawReadsOption;
		Option motifHapOneDirTokenOption;
		Option motifHapTwoDirTokenOption;
		
		Options options;
		
		
		
		// The locals share names with the static option-name fields, so the fields are reached
		// through the class name.
		aggTypeOption =  new Option(AllelicVariantAggregator.aggTypeOption, true, "Type of aggregation to perform");
		aggTypeOption.setOptionalArg(false);
		aggTypeOption.setRequired(true);
		
		inputVarCovOption = new Option(AllelicVariantAggregator.varCovFileOption, true, "Input VarCov filename");
		inputVarCovOption.setOptionalArg(false);
		inputVarCovOption.setRequired(true);
	
		
		inputRegionBEDOption = new Option(AllelicVariantAggregator.regionBedFileOption, true, "Input Region BED filename");
		inputRegionBEDOption.setOptionalArg(false);
		
		inputRSIDOption= new Option(AllelicVariantAggregator.rsidFileOption, true, "Input rsID filename");
		inputRSIDOption.setOptionalArg(false);
		
		inputNarrowPeakOption = new Option(AllelicVariantAggregator.narrowPeakFileOption, true, "Input narrowPeak filename");
		inputNarrowPeakOption.setOptionalArg(false);
		
		outputZeroCountsOption = new Option(AllelicVariantAggregator.outputZeroCountsOption, false, "Output entries with zero allelic reads");

		useMatPatOption = new Option("useMatPat", false, "Haplotypes are Maternal and Paternal");
		bestPhaseSetOption = new Option(AllelicVariantAggregator.bestPhaseSetOption, false, "Check for variants assigned to phase sets, report result for best phased set");
		allPhaseSetsOption = new Option(AllelicVariantAggregator.allPhaseSetsOption, false, "Check for variants assigned to phase sets, report result for all phased sets");
		hapOneRawReadsOption = new Option(AllelicVariantAggregator.hapOneRawReadsKeyOption, true, "Key to lookup raw reads counts for hap one");
		hapOneRawReadsOption.setOptionalArg(false);
		hapTwoRawReadsOption = new Option(AllelicVariantAggregator.hapTwoRawReadsKeyOption, true, "Key to lookup raw reads counts for hap two");
		hapTwoRawReadsOption.setOptionalArg(false);
		matRawReadsOption = new Option(AllelicVariantAggregator.matRawReadsKeyOption, true, "Key to lookup raw reads counts for maternal");
		matRawReadsOption.setOptionalArg(false);
		patRawReadsOption = new Option(AllelicVariantAggregator.patRawReadsKeyOption, true, "Key to lookup raw reads counts for paternal");
		patRawReadsOption.setOptionalArg(false);
		motifHapOneDirTokenOption= new Option(AllelicVariantAggregator.motifHapOneDirTokenOption, true, "token to specify motif biased in direction of haplotype one");
		motifHapTwoDirTokenOption = new Option(AllelicVariantAggregator.motifHapTwoDirTokenOption, true, "token to specify motif biased in direction of haplotype two");
		outputRegionOption = new Option(AllelicVariantAggregator.outputRegionFileOption, true, "Output Allelic Region filename");
		outputRegionOption.setOptionalArg(false);
		outputRegionOption.setRequired(true);
		
		// Not marked required; the peak modes read it, and the parser accepts a command without
		// it.
		outputPeakOption = new Option(AllelicVariantAggregator.outputPeakFileOption, true, "Output Allelic narrowPeak filename");
		outputPeakOption.setOptionalArg(false);
		

		options = new Options();
		options.addOption(aggTypeOption);
		
		options.addOption(inputVarCovOption);
	
		// A required OptionGroup makes parse fail unless exactly one of the BED, rsID or
		// narrowPeak inputs is present.
		OptionGroup ag = new OptionGroup();
		ag.addOption(inputRegionBEDOption);
		ag.addOption(inputRSIDOption);
		ag.addOption(inputNarrowPeakOption);
		ag.setRequired(true);
		options.addOptionGroup(ag);
		options.addOption(outputZeroCountsOption);
		options.addOption(useMatPatOption);
		
		options.addOption(motifHapOneDirTokenOption);
		options.addOption(motifHapTwoDirTokenOption);
		
		
		// At most one of the two flags may be given; neither means the default policy.
		OptionGroup phaseMode = new OptionGroup();
		phaseMode.addOption(bestPhaseSetOption);
		phaseMode.addOption(allPhaseSetsOption);
		options.addOptionGroup(phaseMode);
		
		// Haplotype-one and maternal keys are alternatives, as are haplotype-two and paternal
		// below; neither group is required.
		OptionGroup g = new OptionGroup();
		g.addOption(hapOneRawReadsOption);
		g.addOption(matRawReadsOption);
		g.setRequired(false);
		options.addOptionGroup(g);
		
		g = new OptionGroup();
		g.addOption(hapTwoRawReadsOption);
		g.addOption(patRawReadsOption);
		g.setRequired(false);
		options.addOptionGroup(g);
		
		options.addOption(outputRegionOption);
		options.addOption(outputPeakOption);
		
		
		return options;
	}
	
	
	
	/**
	 * Parses the command line, configures one aggregator and runs the aggregation named by
	 * aggType; parse and argument errors print usage and exit with -1, while UncheckedIOException
	 * from the run is not caught here.
	 */
	public static void main(String[] args) {

		
		
		String aggregationTypeString = null;
		String varCovPath;
		String inputPeakPath;
		
		
		Options options;
		AllelicVariantAggregator aggregator;
		
		CommandLine line;
		Parser parser = new BasicParser();
		HelpFormatter help = new HelpFormatter();
		
		options = buildOptions();
		try {
			line = parser.parse(options, args);
			
			aggregationTypeString = line.getOptionValue(AllelicVariantAggregator.aggTypeOption);
			PeakMatchType aggregationType = PeakMatchType.fromString(aggregationTypeString);
			
			varCovPath = line.getOptionValue(AllelicVariantAggregator.varCovFileOption);
			
			// The best-phase-set flag is checked first, then the all-phase-sets flag, then the
			// default.
			PhaseSetPolicy phaseMode; 
			if (line.hasOption(AllelicVariantAggregator.bestPhaseSetOption))
				phaseMode = PhaseSetPolicy.BEST_PHASE_SET;
			else if (line.hasOption(AllelicVariantAggregator.allPhaseSetsOption))
				phaseMode = PhaseSetPolicy.ALL_PHASE_SETS;
			else
				phaseMode = AllelicVariantAggregator.defaultPhaseMode;
			
			logger.info("Command Line Arguments: {}", StringUtils.join(args, " "));
			
			aggregator = new AllelicVariantAggregator(varCovPath, phaseMode);
			
			if (line.hasOption(AllelicVariantAggregator.outputZeroCountsOption))
				aggregator.outputZeroCounts =  true;
			
			// useMatPat only replaces a key that no explicit option sets; an explicit key option
			// is applied afterwards in any case.
			if (line.hasOption("useMatPat")) {
				
				if (! line.hasOption(AllelicVariantAggregator.hapOneRawReadsKeyOption) && !line.hasOption(AllelicVariantAggregator.matRawReadsKeyOption))
					aggregator.hapOneReadsKey = matRawReadsColumn;
				if (! line.hasOption(AllelicVariantAggregator.hapTwoRawReadsKeyOption) && ! line.hasOption(AllelicVariantAggregator.patRawReadsKeyOption))
					aggregator.hapTwoReadsKey = patRawReadsColumn;
				
				
			}
			
			// The haplotype key option takes precedence over the maternal or paternal key option,
			// though the option groups already keep them exclusive.
			if (line.hasOption(AllelicVariantAggregator.hapOneRawReadsKeyOption))
				aggregator.hapOneReadsKey = line.getOptionValue(AllelicVariantAggregator.hapOneRawReadsKeyOption);
			else if (line.hasOption(AllelicVariantAggregator.matRawReadsKeyOption))
				aggregator.hapOneReadsKey = line.getOptionValue(AllelicVariantAggregator.matRawReadsKeyOption);
			
			if (line.hasOption(AllelicVariantAggregator.hapTwoRawReadsKeyOption))
				aggregator.hapTwoReadsKey = line.getOptionValue(AllelicVariantAggregator.hapTwoRawReadsKeyOption);
			else if (line.hasOption(AllelicVariantAggregator.patRawReadsKeyOption))
				aggregator.hapTwoReadsKey = line.getOptionValue(AllelicVariantAggregator.patRawReadsKeyOption);
			
			
			if (line.hasOption(AllelicVariantAggregator.motifHapOneDirTokenOption))
				aggregator.motifHapOneDirToken = line.getOptionValue(AllelicVariantAggregator.motifHapOneDirTokenOption); 
			
			if (line.hasOption(AllelicVariantAggregator.motifHapTwoDirTokenOption))
				aggregator.motifHapTwoDirToken = line.getOptionValue(AllelicVariantAggregator.motifHapTwoDirTokenOption);
			
			
			String regionOutputPath;
			String narrowPeakOutputPath;
				
			
			// A type other than REGION, RSID or the three peak types listed here reaches no
			// branch, and nothing is done.
			if (aggregationType == PeakMatchType.REGION) {
				
				
				String regionBedFile = line.getOptionValue(AllelicVariantAggregator.regionBedFileOption);
				regionOutputPath = line.getOptionValue(outputRegionFileOption);
			

				aggregator.writeRegionAggregation(regionBedFile, regionOutputPath);
			
			} else if (aggregationType == PeakMatchType.RSID){
				
				String rsidFile = line.getOptionValue(rsidFileOption);

				regionOutputPath  = line.getOptionValue(outputRegionFileOption);
				
				aggregator.runRsidAggregation(rsidFile, regionOutputPath);
				
			} else {

				inputPeakPath= line.getOptionValue(narrowPeakFileOption);
				
				narrowPeakOutputPath  = line.getOptionValue(outputPeakFileOption);
				regionOutputPath  = line.getOptionValue(outputRegionFileOption);
				
				if (aggregationType == PeakMatchType.PHASED_HET_PEAK) {
					
					aggregator.writePhasedHetPeaks(inputPeakPath, narrowPeakOutputPath, regionOutputPath);
					
				} else if (aggregationType == PeakMatchType.DISRUPTED_MOTIF_PEAK) {
					
					aggregator.writeDisruptedMotifPeaks(inputPeakPath, narrowPeakOutputPath, regionOutputPath);
					
				} else if (aggregationType == PeakMatchType.ANY_HET_PEAK) {
					aggregator.writeAnyHetPeaks(inputPeakPath, narrowPeakOutputPath, regionOutputPath, false);
				} 
				
			}
		} catch (ParseException e) {
			// Parse failures print to stderr, log the exception, show usage and exit with -1.
			System.err.println("Error parsing command line");
			logger.error("Error parsing command line: ", e );
			help.printHelp(AllelicVariantAggregator.usageText, options);
			System.exit(-1);
			
		} catch (IllegalArgumentException e) {
			// Any IllegalArgumentException from the run lands here, including
			// NumberFormatException from a malformed input number, and is reported with the
			// aggregation-type message.
			e.printStackTrace();
			logger.error("aggregation_type is {}", aggregationTypeString);
			logger.error("aggregation_type must be one of: REGION, RSID, ANY_HET_PEAK, PHASED_HET_PEAK, DISRUPTED_MOTIF_PEAK");
			help.printHelp(AllelicVariantAggregator.usageText, options);
			System.exit(-1);
		}
		
	}
	
	
	/**
	 * For each narrowPeak line, sums its phased variants into regions and writes every region that
	 * has reads along with a copy of the line carrying the new counts. It logs the number of
	 * written, high-support and significant regions.
	 */
	private void writePhasedHetPeaks(String inputNarrowPeakFile, String outputNarrowPeakFile, String outputRegionFilename) {
		
		Log.setGlobalLogLevel(Log.LogLevel.WARNING);
		String line;
		BufferedReader peakReader = null;
		BufferedWriter aggregateRegionWriter = null;
		BufferedWriter peakWriter = null;
		AnnotatedRegion r;
		String fileTag; 
		
		File narrowPeakFile = new File(inputNarrowPeakFile);
		String narrowPeakFileNoLeader = narrowPeakFile.getName(); 
		
		int sampleIdxStart = varCovPath.lastIndexOf("/");
		int sampleIdxEnd = varCovPath.indexOf("_gm", sampleIdxStart + 1);
		String sample = varCovPath.substring(sampleIdxStart + 1, sampleIdxEnd);
		
		if (narrowPeakFileNoLeader.startsWith("spp"))
			fileTag = narrowPeakFileNoLeader.substring(18, narrowPeakFileNoLeader.indexOf(".", 18));
		else
			fileTag  = narrowPeakFileNoLeader.substring(0, narrowPeakFileNoLeader.indexOf("."));
		
		TreeMap variantMap = null;
		try {
		
			logger.info("parsing variants");
			// Only phased variants are read, so each peak's regions come from phased variants
			// alone.
			variantMap = indexVariants(readVariants(varCovPath, true));
		} catch (IOException e1) {
			throw new UncheckedIOException(e1);
			
		}
		
		try {
			peakReader = new BufferedReader(new FileReader(inputNarrowPeakFile));
			peakWriter = new BufferedWriter(new FileWriter(outputNarrowPeakFile));
			aggregateRegionWriter = new BufferedWriter(new FileWriter(outputRegionFilename));
			
			List phaseRegions;
			String[] splits;
			Set variantKeys;
			Pair phasedRegion;
			
			Binomial binomial;
			double binomialP;
			double totalReadCount;
			
			int nAllelicPeaks = 0;
			int nHighSupportPeaks = 0;
			int nSignificantPeaks = 0;
			
			while ((line = peakReader.readLine()) != null) {
						
				variantKeys = parseVariantKeys(line, variantCountColumn, variantBlockWidth);
				phaseRegions = buildPhaseRegions((Set) partitionVariants(variantKeys, variantMap).getFirst());
				
				for (Object o1 : phaseRegions) {
					phasedRegion = (Pair) o1;
					
					r = (AnnotatedRegion) phasedRegion.getSecond();
					totalReadCount = r.hapOneCount + r.hapTwoCount;
					
					// Regions with no reads are neither written nor counted; with ALL_PHASE_SETS
					// one peak can add several lines and several counts.
					if (totalReadCount > 0) {
						aggregateRegionWriter.write(r.toString());
						aggregateRegionWriter.newLine();
						
						splits = line.split("\t");
						splits[hapOneCountColumn] = String.valueOf(r.hapOneCount);
						splits[hapTwoCountColumn] = String.valueOf(r.hapTwoCount);
						peakWriter.write(StringUtils.join(splits, '\t'));
						peakWriter.newLine();
						
						nAllelicPeaks++;
						
						// High support means at least 7 reads, and only those regions are tested;
						// a 7:0 split gives p = 1/128 and is significant, a 6:1 split gives 0.0625
						// and is not.
						if (totalReadCount >= 7) {
							nHighSupportPeaks++;
							binomial = new Binomial((int) Math.round(totalReadCount), 0.5, new DRand());
							binomialP = binomial.cdf((int) Math.min(Math.round(r.hapOneCount), Math.round(r.hapTwoCount)));
							
							if (binomialP <= significanceThreshold)
								nSignificantPeaks++;
						}
					}
				}
			}
			
			// Summary line: tag, sample, written regions, high-support regions and significant
			// regions, separated by tabs.
			StringBuffer logMessage = new StringBuffer();
			logMessage.append(fileTag + "\t" + sample);
			logMessage.append("\t" + nAllelicPeaks);
			logMessage.append("\t" + nHighSupportPeaks);
			logMessage.append("\t" + nSignificantPeaks);
			
			logger.info(logMessage.toString());
			
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			try {
				if (peakReader != null)
					peakReader.close();
			} catch (IOException e) {
				logger.error(closeErrorMessage, e);
			}
			
			try {
				if (peakWriter != null)
					peakWriter.close();
			} catch (IOException e) {
				logger.error(closeErrorMessage, e);
			}
			
			try {
				if (aggregateRegionWriter != null)
					aggregateRegionWriter.close();
			} catch (IOException e) {
				logger.error(closeErrorMessage, e);
			}
		}
				
	}

}
