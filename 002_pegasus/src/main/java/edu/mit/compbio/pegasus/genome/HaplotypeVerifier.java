/*
 * Checks, for one sample, that two sets of haplotype FASTA sequences agree with a reference FASTA
 * and a VCF. run parses and checks the command line. The constructor loads the three FASTA sets
 * and opens the indexed VCF. verify then streams the VCF records in file order. For each record on
 * a selected contig it compares the reference allele and each haplotype allele against bases read
 * at the record position and at haplotype positions taken from the INFO field, and it can also
 * compare the stretches between variants. Offsets carried from record to record tie reference and
 * haplotype coordinates together, so each contig's records are expected in position order.
 */
package edu.mit.compbio.pegasus.genome;

import edu.mit.compbio.pegasus.datatypes.var.IndexedVcfReader;
import edu.mit.compbio.pegasus.datatypes.var.SampleGenotype;
import edu.mit.compbio.pegasus.datatypes.var.VcfColumn;
import edu.mit.compbio.pegasus.datatypes.var.VcfRecord;
import edu.mit.compbio.pegasus.io.LineReader;
import edu.mit.compbio.pegasus.util.GenomicUtils;
import edu.mit.compbio.pegasus.util.HaplotypeOrigin;
import edu.mit.compbio.pegasus.util.Pair;
import edu.mit.compbio.pegasus.util.PegasusException;

import htsjdk.samtools.reference.IndexedFastaSequenceFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only a private constructor: run builds instances from parsed arguments, and each instance
 * checks one sample.
 */
public class HaplotypeVerifier {
	
	private static Logger logger = LoggerFactory.getLogger(HaplotypeVerifier.class);
	private static String closeErrorMessage = "Error closing i/o resource {}";
	private static String lineSeparator = System.lineSeparator();
	
	private static boolean verbose = false;
	
	private static String inputVcfOpt="inputVCF";
	private static String hapOneDirOpt="hapOneDir";
	private static String hapOneFilesOpt="hapOneFiles";
	private static String hapOnePrefixOpt="hapOnePrefix";
	private static String hapTwoDirOpt="hapTwoDir";
	private static String hapTwoFilesOpt="hapTwoFiles";
	private static String hapTwoPrefixOpt="hapTwoPrefix";
	private static String verifyVarsOnlyOpt="verifyVarsOnly";
	
	/**
	 * Names the VCF sample column to check; it is also part of the haplotype sequence names and of
	 * the INFO keys that hold haplotype positions.
	 */
	private final String sampleName;
	/**
	 * Picks which HaplotypeOrigin pair names the two haplotypes: MATERNAL/PATERNAL when true,
	 * HAP_ONE/HAP_TWO otherwise.
	 */
	private final boolean useMatPat;
	/**
	 * When true only variant bases are compared, and the sequence between variants is never read.
	 */
	private final boolean verifyVarsOnly;
	
	/**
	 * Holds the contigs to check. If the caller leaves it empty, verify fills it with every
	 * reference key, so empty means all contigs.
	 */
	private LinkedHashSet contigs;
	/**
	 * Maps a contig name to a Pair whose first element is the opened IndexedFastaSequenceFile; the
	 * haplotype maps are keyed by contig_sample_haplotype names instead.
	 */
	private LinkedHashMap refSequences;
	private LinkedHashMap hapOneSequences;
	private LinkedHashMap hapTwoSequences;
	private IndexedVcfReader vcfFile;
	
	/**
	 * Copies the contig names into an insertion-ordered set, so duplicates collapse. It then loads
	 * all three FASTA sets before opening the VCF, and a missing VCF becomes a PegasusException.
	 */
	private HaplotypeVerifier(String sampleName, boolean useMatPat, boolean verifyVarsOnly, 
			String vcfPath, 
			String refDir, String[] refFiles, String refPrefix, 
			String hapOneDir, String[] hapOneFiles, String hapOnePrefix, 
			String hapTwoDir, String[] hapTwoFiles, String hapTwoPrefix,
			String[] contigNames) throws PegasusException
	{
		this.sampleName=sampleName;
		this.useMatPat=useMatPat;
		this.verifyVarsOnly=verifyVarsOnly;
		
		contigs=new LinkedHashSet();
		for (String contig: contigNames) {
			contigs.add(contig);
		}
		
		//Load the reference and haplotype FASTA sequences up front
		refSequences = PersonalGenomeCreator.loadFastaReferences(refDir, refFiles, refPrefix);
		hapOneSequences = PersonalGenomeCreator.loadFastaReferences(hapOneDir, hapOneFiles, hapOnePrefix);
		hapTwoSequences = PersonalGenomeCreator.loadFastaReferences(hapTwoDir, hapTwoFiles, hapTwoPrefix);
		
		try {
			vcfFile = new IndexedVcfReader(vcfPath);
		} catch (FileNotFoundException e) {
			throw new PegasusException("Couldn't find VCF File", e);
		}
	}
	
	/**
	 * Reads the 1-based inclusive range start..end and upper-cases it, so lowercase FASTA bases
	 * compare equal to VCF alleles.
	 */
	private static String readBases(IndexedFastaSequenceFile fasta, String sequenceName, int start, int end) {
		StringBuffer buf=new StringBuffer(end-start+1);
		for (byte base : fasta.getSubsequenceAt(sequenceName,start,end).getBases())
			buf.append(Character.toUpperCase((char) base));
		return buf.toString();
	}
	
	/**
	 * Logs an error, without counting or recording anything, for each haplotype whose bases differ
	 * from the reference. Both checks run, so one call can log two errors.
	 */
	private static void reportMismatch(String refBases, String hapOneBases, String hapTwoBases, String chrom, String hapOneKey, String hapTwoKey, int refPos, int hapOnePos, int hapTwoPos, int refEnd, int hapOneEnd, int hapTwoEnd) {
		if (!(refBases.equals(hapOneBases))) {
			logger.error("Error matching ref/hap one sequence between variants:{}{}:{}-{}{}{}:{}-{}", lineSeparator, chrom, refPos, refEnd, lineSeparator, hapOneKey, hapOnePos, hapOneEnd);
		}
		if (!(refBases.equals(hapTwoBases))) {
			logger.error("Error matching ref/hap two sequence between variants:{}{}:{}-{}{}{}:{}-{}", lineSeparator, chrom, refPos, refEnd, lineSeparator, hapTwoKey, hapTwoPos, hapTwoEnd);
		}
		
	}
	
	/**
	 * Returns the raw VCF lines whose alleles could not be matched. Differences between variants
	 * are only logged by reportMismatch and never enter this list.
	 */
	private List verify() throws PegasusException {
		String chrom;
		int varPos;
		
		List mismatches=new ArrayList();
		
		// sampleIdx is counted from the first sample column, and the search starts at
		// FIRST_SAMPLE's ordinal to skip the fixed columns. For example, if the sample is the
		// second sample column, i is that ordinal plus one and sampleIdx is 1.
		int sampleIdx=-1;
		String[] columnNames=StringUtils.split(vcfFile.getColumnHeader(), '\t');
		boolean colFound=false;
		for (int i=VcfColumn.FIRST_SAMPLE.ordinal(); i<columnNames.length; i++) {
			if (columnNames[i].equals(sampleName)) {
				sampleIdx=i-VcfColumn.FIRST_SAMPLE.ordinal();
				colFound=true;
				break;
			}
		}
		
		// Fails before any record is read if no header column equals the sample name exactly.
		if (!colFound) {
			throw new PegasusException("Unable to find sample column "+sampleName+" in input VCF file "+vcfFile.getFilePath());
		}
		
		if (contigs.isEmpty()) {
			contigs.addAll(refSequences.keySet());
		}
		
		String currentChrom=null;
		String hapOneSeqName=null;
		String hapTwoSeqName=null;
		String hapNames[]=null;
		String hapOne=null;
		String hapTwo=null;
		// These hold the 1-based start of the next unchecked stretch on the reference and on each
		// haplotype. A refStart of -1 switches off the between-variant checks until the next
		// contig resets it to 1.
		int hapOneStart=1;
		int hapTwoStart=1;
		int refStart=1;
		IndexedFastaSequenceFile reference=null;
		IndexedFastaSequenceFile hapOneSequence=null;
		IndexedFastaSequenceFile hapTwoSequence=null;
		// Per-contig counters, folded into the totals whenever the contig changes and once more
		// after the loop.
		int numMatched=0;
		int numMismatched=0;
		int numSwapped=0;
		int totalMatched=0;
		int totalMismatched=0;
		int totalSwapped=0;
		
		LineReader lineReader=vcfFile.getLineReader();
		
		while (lineReader.hasNext()) {
			VcfRecord vcfLine=new VcfRecord(lineReader.nextLine());
			
			// Records on unselected contigs are skipped before the contig-change test, so they
			// neither reset offsets nor trigger the end-of-contig check.
			if (!contigs.contains(vcfLine.getChrom())) {
				continue;
			}
			
			// Genotype allele 0 is checked against haplotype one and allele 1 against haplotype
			// two; an unphased genotype may also match the other way round further down.
			SampleGenotype genotype=new SampleGenotype(vcfLine.getFormat(), vcfLine.getSample(sampleIdx), vcfLine.getAlleles());
			hapOne=genotype.alleleString(0);
			hapTwo=genotype.alleleString(1);
			
			// A contig change first closes the previous contig, then reloads the sequence handles
			// and resets the offsets. If a contig's records are not adjacent in the VCF, that
			// contig starts again from position 1 when it reappears.
			if (currentChrom==null || !(vcfLine.getChrom().equals(currentChrom))) {
				chrom = vcfLine.getChrom();
				
				if (currentChrom!=null) {
					if (!verifyVarsOnly) {
						//Special case -- hanging bit between after last block should be the hanging bit after the last variant for that block
						if (refStart>0) {
							// The tail runs from the first unchecked base to the full length of
							// each sequence, so any difference after the last variant is logged
							// here.
							int refEnd=reference.getSequence(currentChrom).length();
							int hapOneEnd=hapOneSequence.getSequence(hapOneSeqName).length();
							int hapTwoEnd=hapTwoSequence.getSequence(hapTwoSeqName).length();
							String refBases=readBases(reference, currentChrom, refStart, refEnd);
							String hapOneBases=readBases(hapOneSequence, hapOneSeqName, hapOneStart, hapOneEnd);
							String hapTwoBases=readBases(hapTwoSequence, hapTwoSeqName, hapTwoStart, hapTwoEnd);
							
							reportMismatch(refBases, hapOneBases, hapTwoBases, currentChrom, hapOneSeqName, hapTwoSeqName, refStart, hapOneStart, hapTwoStart, refEnd, hapOneEnd, hapTwoEnd);
						}
					}
					
					logger.info("Done with {}\tmatched:{}\tincorrect:{}\tswapped:{}", currentChrom, numMatched, numMismatched, numSwapped);
				}
				
				//prepare for new chromosome
				logger.info("Starting {}", chrom);
				currentChrom=chrom;
				
				// Haplotype sequence names join the contig, the sample and the haplotype name with
				// underscores; for example, contig chr2 and sample S1 give chr2_S1_ followed by
				// the HaplotypeOrigin name.
				String genomeNamePrefix=chrom+"_"+sampleName+'_';
				if (useMatPat) {
					hapNames=new String[]{HaplotypeOrigin.MATERNAL.toString(), HaplotypeOrigin.PATERNAL.toString()};
				} else {
					hapNames=new String[]{HaplotypeOrigin.HAP_ONE.toString(), HaplotypeOrigin.HAP_TWO.toString()};
				}
				hapOneSeqName=genomeNamePrefix+hapNames[0];
				hapTwoSeqName=genomeNamePrefix+hapNames[1];
				
				//First element is the indexed FASTA file
				reference=(IndexedFastaSequenceFile) ((Pair) refSequences.get(currentChrom)).getFirst();
				// If a contig is missing from any of the three maps, get returns null and this
				// cast chain throws, so every selected contig must exist in the reference and in
				// both haplotype sets.
				hapOneSequence=(IndexedFastaSequenceFile) ((Pair) hapOneSequences.get(hapOneSeqName)).getFirst();
				hapTwoSequence=(IndexedFastaSequenceFile) ((Pair) hapTwoSequences.get(hapTwoSeqName)).getFirst();
				
				// Offsets restart at 1 on each contig, which also turns window checks back on
				// after a phased mismatch on the previous contig.
				refStart=1;
				hapOneStart=1;
				hapTwoStart=1;
				// On the first contig these counters are still zero; the last contig's counts are
				// added after the loop.
				totalMatched+=numMatched;
				totalMismatched+=numMismatched;
				totalSwapped+=numSwapped;
				numMatched=0;
				numMismatched=0;
				numSwapped=0;
				
			} else if ((numMatched+numMismatched)%10000==0 && numMatched+numMismatched+numSwapped>0) {
				logger.info("Checked {} variants on contig {}", numMatched+numMismatched+numSwapped, currentChrom);
			}
			
			int refLength=vcfLine.getRefAllele().length();
			int hapOneAlleleLength=hapOne.length();
			int hapTwoAlleleLength=hapTwo.length();
			// Both haplotype reads use the longer allele length, so alleles AT and A give
			// maxHapLength 2 for both reads.
			int maxHapLength=Math.max(hapOneAlleleLength, hapTwoAlleleLength);
			
			varPos=vcfLine.getPosition();
			// Gives the inclusive reference end of the variant: position 100 with a 1-base
			// reference allele gives 100, and with a 3-base allele gives 102.
			int refEnd=varPos+refLength-1;
			
			// Each haplotype's own coordinate for this variant comes from INFO under a key built
			// from the sample and haplotype name. A non-integer value ends the whole run with a
			// PegasusException that carries the raw line.
			String hapOnePositionKey=GenomicUtils.makePositionKey(sampleName, hapNames[0]);
			String hapTwoPositionKey=GenomicUtils.makePositionKey(sampleName, hapNames[1]);
			int hapOneVarPos=0;
			int hapTwoVarPos=0;
			try {
				hapOneVarPos=Integer.parseInt(vcfLine.getInfoValue(hapOnePositionKey));
				hapTwoVarPos=Integer.parseInt(vcfLine.getInfoValue(hapTwoPositionKey));
			} catch (NumberFormatException e) {
				throw new PegasusException("Error extracting haplotype start position from variant"+lineSeparator+vcfLine.getRawLine());
			}
			
			// For example, hapOneVarPos 105 with maxHapLength 2 gives hapOneEnd 106.
			int hapOneEnd=hapOneVarPos+maxHapLength-1;
			int hapTwoEnd=hapTwoVarPos+maxHapLength-1;
			
			String refBases, hapOneBases, hapTwoBases;
			
			// Window mode reads from the end of the previous checked variant through this one, so
			// each gap base is compared once. After a phased mismatch refStart is -1, and only the
			// variant bases are read.
			if (!verifyVarsOnly && refStart>0) {
				//Starting/ending bases include entire window between variants, plus padding of each variant
				String refSequence=readBases(reference, currentChrom, refStart, refEnd);
				// Example: refStart 90 and refEnd 100 give an 11-base reference window, and
				// hapOneStart 95 with hapOneEnd 106 gives a 12-base haplotype one window.
				String hapOneWindow=readBases(hapOneSequence, hapOneSeqName, hapOneStart, hapOneEnd);
				String hapTwoWindow=readBases(hapTwoSequence, hapTwoSeqName, hapTwoStart, hapTwoEnd);
				
				
				//Pull out section with padding and match up to the proper variant
				//With substitution or deletion by ref or hap1
				// length of area after padding should match the length of the longer variant
				
				//Variants between window, bases from end of previous variant up to start of next variant
				String windowPrefix=refSequence.substring(0,refSequence.length() - refLength);
				// The last refLength or maxHapLength bases of each window are the variant bases,
				// and the rest is the gap. In the example the reference gap is 90..99 and the
				// haplotype one gap is 95..104, both 10 bases.
				refBases=refSequence.substring(refSequence.length() - refLength);
				String hapOnePrefix=hapOneWindow.substring(0,hapOneWindow.length() - maxHapLength);
				hapOneBases=hapOneWindow.substring(hapOneWindow.length() - maxHapLength);
				String hapTwoPrefix=hapTwoWindow.substring(0,hapTwoWindow.length() - maxHapLength);
				hapTwoBases=hapTwoWindow.substring(hapTwoWindow.length() - maxHapLength);
				
				// Gap differences are logged with ranges ending just before each variant. They are
				// not counted as mismatches and do not move the offsets.
				reportMismatch(windowPrefix, hapOnePrefix, hapTwoPrefix, currentChrom, hapOneSeqName, hapTwoSeqName, refStart, hapOneStart, hapTwoStart, varPos-1, hapOneVarPos-1, hapTwoVarPos-1);
				
			} else {
				// Variant-only mode reads just the variant range at each coordinate, with no gap.
				refBases=readBases(reference, currentChrom, varPos, refEnd);
				hapOneBases=readBases(hapOneSequence, hapOneSeqName, hapOneVarPos, hapOneEnd);
				hapTwoBases=readBases(hapTwoSequence, hapTwoSeqName, hapTwoVarPos, hapTwoEnd);
			}
			
			
			//Match with variant range (don't need to worry about padding now)
			
					
			String hapOneSub=hapOneBases.substring(0, hapOneAlleleLength);
			// Only the first allele-length bases of each read are compared, so the extra bases
			// read up to maxHapLength for a shorter allele are ignored. For example, alleles AT
			// and A compare two bases of haplotype one and one base of haplotype two.
			String hapTwoSub=hapTwoBases.substring(0, hapTwoAlleleLength);
			
			// A record matches only if the reference allele equals the reference bases and each
			// allele equals the start of its own haplotype read.
			if (!(vcfLine.getRefAllele().equals(refBases) && hapOne.equals(hapOneSub) && hapTwo.equals(hapTwoSub))) {
				// A phased genotype fixes which allele goes on which haplotype, so only unphased
				// ones get the swapped comparison.
				if (!genotype.isPhased()) {
					//Check once more for swapped variants
					String hapSwapOneSub = hapOneBases.substring(0,hapTwoAlleleLength);
					// The swapped test compares haplotype two's allele with haplotype one's bases
					// and the other way round, reusing the same reads.
					String hapSwapTwoSub = hapTwoBases.substring(0,hapOneAlleleLength);
					if (!(vcfLine.getRefAllele().equals(refBases) && hapTwo.equals(hapSwapOneSub) && hapOne.equals(hapSwapTwoSub))) {
						// Recorded as a mismatch; unlike the phased case, the offsets are left as
						// they were.
						numMismatched++;
						mismatches.add(vcfLine.getRawLine());
					} else {
						numSwapped++;
						
						//Swapped hap1/2 sequence for next variant
						refStart=refEnd+1;
						// After a swap each haplotype advances by the allele it actually carried.
						// For example, hapOne AT and hapTwo A at haplotype positions 105 and 103
						// move hapOneStart to 106 and hapTwoStart to 105.
						hapOneStart=hapOneVarPos+hapTwoAlleleLength;
						hapTwoStart=hapTwoVarPos+hapOneAlleleLength;
					}
				} else {
					// A phased mismatch is recorded, and the assignment below turns off the
					// between-variant checks for the rest of this contig.
					numMismatched++;
					mismatches.add(vcfLine.getRawLine());
					
					//Haplotype offsets are no longer reliable, so stop checking sequence between variants on this contig
					refStart=-1;
				} 
			} else {
				numMatched++;
				
				// The next window starts right after each variant: with refEnd 100, haplotype
				// positions 105 and 103, and alleles AT and A, the starts become 101, 107 and 104.
				refStart=refEnd+1;
				hapOneStart = hapOneVarPos+hapOneAlleleLength;
				hapTwoStart = hapTwoVarPos+hapTwoAlleleLength;
			}
			
		}
		
		// Checks the tail of the last contig, which the contig-change branch never reaches.
		// contigs.contains is false when no selected record was seen, because currentChrom is then
		// still null.
		if (!verifyVarsOnly && refStart>0 && contigs.contains(currentChrom)) {
			//Special case -- hanging bit between after last block should be the hanging bit after the last variant for that block
			int refEnd=reference.getSequence(currentChrom).length();
			int hapOneEnd=hapOneSequence.getSequence(hapOneSeqName).length();
			int hapTwoEnd=hapTwoSequence.getSequence(hapTwoSeqName).length();
			String refBases=readBases(reference, currentChrom, refStart, refEnd);
			String hapOneBases=readBases(hapOneSequence, hapOneSeqName, hapOneStart, hapOneEnd);
			String hapTwoBases=readBases(hapTwoSequence, hapTwoSeqName, hapTwoStart, hapTwoEnd);
			
			reportMismatch(refBases, hapOneBases, hapTwoBases, currentChrom, hapOneSeqName, hapTwoSeqName, refStart, hapOneStart, hapTwoStart, refEnd, hapOneEnd, hapTwoEnd);
		}
		
		// Adds the last contig's counters, which no contig change folded in.
		totalMatched+=numMatched;
		totalMismatched+=numMismatched;
		totalSwapped+=numSwapped;
		logger.info("\nDone with {}\tmatched:{}\tincorrect:{}", currentChrom, numMatched, numMismatched);
		logger.info("Total matched:{}\tTotal incorrect:{}\tTotal Num Swapped:{}", totalMatched, totalMismatched, totalSwapped);
		
		// Each unmatched raw line is logged again after the summary, in file order.
		if (!mismatches.isEmpty()) {
			logger.error("UNMATCHED VARIANTS:");
			Iterator misMatchIter=mismatches.iterator();
			while (misMatchIter.hasNext()) 
				logger.error(misMatchIter.next().toString());
		}
		
			
		// run ignores this list, so mismatches show only in the log and never change the exit
		// status.
		return mismatches;
	}
	
	/**
	 * Builds the same option set that run builds inline. The sample, the VCF and the three
	 * directories are required, and for the reference and each haplotype a required OptionGroup
	 * demands exactly one of a file list or a filename prefix.
	 */
	private static Options buildOptions() {
		Option matPatOption=new Option("useMatPat",false, "Use Maternal and Paternal for haplotype names instead of HapOne/HapTwo");			
		Option verifyVarsOnlyOption=new Option("verifyVarsOnly", false, "Only verify variant sequences, not sequence in between");

		Option contigNamesOption=new Option("contigs", true, "Chromosomes/contigs to process");
		contigNamesOption.setOptionalArg(false);
		// Takes any number of values, which become the contig filter.
		contigNamesOption.setArgs(Option.UNLIMITED_VALUES);

		Option vcfOption=new Option(inputVcfOpt, true, "Input VCF Filename");
		vcfOption.setOptionalArg(false);
		vcfOption.setRequired(true);

		Option sampleNameOption=new Option("sampleName", true, "Name of Sample to check");
		sampleNameOption.setOptionalArg(false);
		sampleNameOption.setRequired(true);
		
		//Reference
		Option refDirOption=new Option("refDir", true, "Directory where Reference FASTA files are located");
		refDirOption.setOptionalArg(false);
		refDirOption.setRequired(true);
		
		Option refFilesOption=new Option("refFiles", true, "Reference Sequence FASTA filename(s)");
		refFilesOption.setOptionalArg(false);
		refFilesOption.setArgs(Option.UNLIMITED_VALUES);
		
		Option refPrefixOption=new Option("refPrefix", true, "Prefix for Reference Sequence FASTA filenames -- filenames must match <prefix>*.fa");
		refPrefixOption.setOptionalArg(false);

		//Haplotype One
		Option hapOneDirOption=new Option("hapOneDir", true, "Directory where Haplotype One FASTA files are located");
		hapOneDirOption.setOptionalArg(false);
		hapOneDirOption.setRequired(true);

		Option hapOneFilesOption=new Option("hapOneFiles", true, "Haplotype One FASTA filename(s)");
		hapOneFilesOption.setOptionalArg(false);
		hapOneFilesOption.setArgs(Option.UNLIMITED_VALUES);
		
		Option hapOnePrefixOption=new Option("hapOnePrefix", true, "Prefix for Haplotype One FASTA filenames -- filenames must match <prefix>*.fa");
		hapOnePrefixOption.setOptionalArg(false);
		
		//Haplotype Two
		Option hapTwoDirOption=new Option("hapTwoDir", true, "Directory where Haplotype Two FASTA files are located");
		hapTwoDirOption.setOptionalArg(false);
		hapTwoDirOption.setRequired(true);

		Option hapTwoFilesOption=new Option("hapTwoFiles", true, "Haplotype Two FASTA filename(s)");
		hapTwoFilesOption.setOptionalArg(false);
		hapTwoFilesOption.setArgs(Option.UNLIMITED_VALUES);
		
		Option hapTwoPrefixOption=new Option("hapTwoPrefix", true, "Prefix for Haplotype Two FASTA filenames -- filenames must match <prefix>*.fa");
		hapTwoPrefixOption.setOptionalArg(false);

		Options options=new Options();
		options.addOption(sampleNameOption);
		options.addOption(matPatOption);
		options.addOption(verifyVarsOnlyOption);
		options.addOption(contigNamesOption);
		options.addOption(vcfOption);

		options.addOption(refDirOption);
		OptionGroup refOptionGroup=new OptionGroup();
		refOptionGroup.addOption(refFilesOption);
		refOptionGroup.addOption(refPrefixOption);
		refOptionGroup.setRequired(true);
		options.addOptionGroup(refOptionGroup);
		
		options.addOption(hapOneDirOption);
		OptionGroup hapOneOptionGroup=new OptionGroup();
		hapOneOptionGroup.addOption(hapOneFilesOption);
		hapOneOptionGroup.addOption(hapOnePrefixOption);
		hapOneOptionGroup.setRequired(true);
		options.addOptionGroup(hapOneOptionGroup);

		options.addOption(hapTwoDirOption);
		OptionGroup hapTwoOptionGroup=new OptionGroup();
		hapTwoOptionGroup.addOption(hapTwoFilesOption);
		hapTwoOptionGroup.addOption(hapTwoPrefixOption);
		hapTwoOptionGroup.setRequired(true);
		options.addOptionGroup(hapTwoOptionGroup);
		
		return options;
	}
	
	/**
	 * Parses and checks the arguments, then builds a verifier and runs it. A missing path, a parse
	 * error or a PegasusException logs an error and exits with status -1.
	 */
	private static void run(String[] args) {
		String sampleName, vcfFilepath, refDir, hapOneDir, hapTwoDir;
		boolean useMatPat=false;
		boolean verifyVarsOnly=false;
		String refFiles[]=null, refPrefix=null, hapOneFiles[]=null, hapOnePrefix=null, hapTwoFiles[]=null, hapTwoPrefix=null;
		// Stays empty unless -contigs is given, which makes the verifier check every reference
		// contig.
		String[] contigNames=new String[0];
		
		Option matPatOption=new Option("useMatPat",false, "Use Maternal and Paternal for haplotype names instead of HapOne/HapTwo");			
		Option verifyVarsOnlyOption=new Option("verifyVarsOnly", false, "Only verify variant sequences, not sequence in between");

		Option contigNamesOption=new Option("contigs", true, "Chromosomes/contigs to process");
		contigNamesOption.setOptionalArg(false);
		contigNamesOption.setArgs(Option.UNLIMITED_VALUES);

		Option vcfOption=new Option(inputVcfOpt, true, "Input VCF Filename");
		vcfOption.setOptionalArg(false);
		vcfOption.setRequired(true);

		Option sampleNameOption=new Option("sampleName", true, "Name of Sample to check");
		sampleNameOption.setOptionalArg(false);
		sampleNameOption.setRequired(true);
		
		//Reference
		Option refDirOption=new Option("refDir", true, "Directory where Reference FASTA files are located");
		refDirOption.setOptionalArg(false);
		refDirOption.setRequired(true);
		
		Option refFilesOption=new Option("refFiles", true, "Reference Sequence FASTA filename(s)");
		refFilesOption.setOptionalArg(false);
		refFilesOption.setArgs(Option.UNLIMITED_VALUES);
		
		Option refPrefixOption=new Option("refPrefix", true, "Prefix for Reference Sequence FASTA filenames -- filenames must match <prefix>*.fa");
		refPrefixOption.setOptionalArg(false);

		Option hapOneDirOption=new Option("hapOneDir", true, "Directory where Haplotype One FASTA files are located");
		hapOneDirOption.setOptionalArg(false);
		hapOneDirOption.setRequired(true);

		Option hapOneFilesOption=new Option("hapOneFiles", true, "Haplotype One FASTA filename(s)");
		hapOneFilesOption.setOptionalArg(false);
		hapOneFilesOption.setArgs(Option.UNLIMITED_VALUES);
		
		Option hapOnePrefixOption=new Option("hapOnePrefix", true, "Prefix for Haplotype One FASTA filenames -- filenames must match <prefix>*.fa");
		hapOnePrefixOption.setOptionalArg(false);
		
		Option hapTwoDirOption=new Option("hapTwoDir", true, "Directory where Haplotype Two FASTA files are located");
		hapTwoDirOption.setOptionalArg(false);
		hapTwoDirOption.setRequired(true);

		Option hapTwoFilesOption=new Option("hapTwoFiles", true, "Haplotype Two FASTA filename(s)");
		hapTwoFilesOption.setOptionalArg(false);
		hapTwoFilesOption.setArgs(Option.UNLIMITED_VALUES);
		
		Option hapTwoPrefixOption=new Option("hapTwoPrefix", true, "Prefix for Haplotype Two FASTA filenames -- filenames must match <prefix>*.fa");
		hapTwoPrefixOption.setOptionalArg(false);

		Options options=new Options();
		options.addOption(sampleNameOption);
		options.addOption(matPatOption);
		options.addOption(verifyVarsOnlyOption);
		options.addOption(contigNamesOption);
		options.addOption(vcfOption);

		options.addOption(refDirOption);
		OptionGroup refOptionGroup=new OptionGroup();
		refOptionGroup.addOption(refFilesOption);
		refOptionGroup.addOption(refPrefixOption);
		refOptionGroup.setRequired(true);
		options.addOptionGroup(refOptionGroup);
		
		options.addOption(hapOneDirOption);
		OptionGroup hapOneOptionGroup=new OptionGroup();
		hapOneOptionGroup.addOption(hapOneFilesOption);
		hapOneOptionGroup.addOption(hapOnePrefixOption);
		hapOneOptionGroup.setRequired(true);
		options.addOptionGroup(hapOneOptionGroup);

		options.addOption(hapTwoDirOption);
		OptionGroup hapTwoOptionGroup=new OptionGroup();
		hapTwoOptionGroup.addOption(hapTwoFilesOption);
		hapTwoOptionGroup.addOption(hapTwoPrefixOption);
		hapTwoOptionGroup.setRequired(true);
		options.addOptionGroup(hapTwoOptionGroup);
		
		// BasicParser enforces the required options and groups, so a missing one surfaces as a
		// ParseException.
		Parser parser=new BasicParser();
		
		try {
			
			CommandLine cmdline=parser.parse(options, args);
			
			sampleName = cmdline.getOptionValue(sampleNameOption.getOpt());
			
			vcfFilepath=cmdline.getOptionValue(vcfOption.getOpt());
			// Each path is checked before anything is loaded, so a bad path exits before any FASTA
			// is opened.
			if (!(new File(vcfFilepath).exists())) {
				logger.error("File not found: {}",vcfFilepath);
				System.exit(-1);
			}
			
			if (cmdline.hasOption(matPatOption.getOpt())) {
				useMatPat=true;
			}

			if (cmdline.hasOption(verifyVarsOnlyOption.getOpt())) {
				verifyVarsOnly=true;
			}

			if (cmdline.hasOption(contigNamesOption.getOpt())) {
				contigNames=cmdline.getOptionValues(contigNamesOption.getOpt());
			}
			
			refDir=cmdline.getOptionValue(refDirOption.getOpt());
			File dirFile;
			if (!(dirFile=new File(refDir)).exists()) {
				logger.error("Directory not found: {}",refDir);
				System.exit(-1);
			} else if (!dirFile.isDirectory()) {
				logger.error("Supplied Reference Directory is a file not a directory: {}",refDir);
				System.exit(-1);
			}
			// With a file list, every file must exist under the directory; a prefix is passed on
			// unchecked.
			if (cmdline.hasOption(refFilesOption.getOpt())) {
				refFiles=cmdline.getOptionValues(refFilesOption.getOpt());
				File refFile;
				for (String filename: refFiles) {
					if (!(refFile=new File(refDir, filename)).exists()) {
						logger.error("File not found: {}", refFile.getPath());
						System.exit(-1);
					}
				}
			} else {
				refPrefix=cmdline.getOptionValue(refPrefixOption.getOpt());
			}
			
			hapOneDir=cmdline.getOptionValue(hapOneDirOption.getOpt());
			if (!(dirFile=new File(hapOneDir)).exists()) {
				logger.error("Directory not found: {}",hapOneDir);
				System.exit(-1);
			} else if (!dirFile.isDirectory()) {
				logger.error("Supplied Reference Directory is a file not a directory: {}",hapOneDir);
				System.exit(-1);
			}
			if (cmdline.hasOption(hapOneFilesOption.getOpt())) {
				hapOneFiles=cmdline.getOptionValues(hapOneFilesOption.getOpt());
				File hapOneFile;
				for (String filename: hapOneFiles) {
					if (!(hapOneFile=new File(hapOneDir, filename)).exists()) {
						logger.error("File not found: {}", hapOneFile.getPath());
						System.exit(-1);
					}
				}
			} else {
				hapOnePrefix=cmdline.getOptionValue(hapOnePrefixOption.getOpt());
			}

			hapTwoDir=cmdline.getOptionValue(hapTwoDirOption.getOpt());
			if (!(dirFile=new File(hapTwoDir)).exists()) {
				logger.error("Directory not found: {}",hapTwoDir);
				System.exit(-1);
			} else if (!dirFile.isDirectory()) {
				logger.error("Supplied Reference Directory is a file not a directory: {}",hapTwoDir);
				System.exit(-1);
			}
			if (cmdline.hasOption(hapTwoFilesOption.getOpt())) {
				hapTwoFiles=cmdline.getOptionValues(hapTwoFilesOption.getOpt());
				File hapTwoFile;
				for (String filename: hapTwoFiles) {
					if (!(hapTwoFile=new File(hapTwoDir, filename)).exists()) {
						logger.error("File not found: {}", hapTwoFile.getPath());
						System.exit(-1);
					}
				}
			} else {
				hapTwoPrefix=cmdline.getOptionValue(hapTwoPrefixOption.getOpt());
			}
			
			
			HaplotypeVerifier verifier;
			try {
				// The constructor and verify share one catch, so a load failure and a verification
				// failure end the same way.
				verifier = new HaplotypeVerifier(sampleName, useMatPat, verifyVarsOnly, vcfFilepath, 
						refDir, refFiles, refPrefix, 
						hapOneDir, hapOneFiles, hapOnePrefix, 
						hapTwoDir, hapTwoFiles, hapTwoPrefix,
						contigNames);
				verifier.verify();
			} catch (PegasusException pe) {
				logger.error("{}", pe);
				System.exit(-1);
			}
			
		} catch (ParseException e) {
			logger.error("Error parsing command line arguments {}",e);
			System.exit(-1);
		}
		
	
		
		return;
	}

	/**
	 * Entry point: all the work and every exit path are in run.
	 */
	public static void main(String[] args) {
		run(args);
	}

}
