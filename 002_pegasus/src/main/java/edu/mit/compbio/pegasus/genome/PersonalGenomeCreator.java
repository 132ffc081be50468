package edu.mit.compbio.pegasus.genome;

import ch.qos.logback.classic.Level;

import com.google.common.collect.ImmutableList;

import edu.mit.compbio.pegasus.datatypes.var.IndexedVcfReader;
import edu.mit.compbio.pegasus.datatypes.var.SampleGenotype;
import edu.mit.compbio.pegasus.datatypes.var.VcfColumn;
import edu.mit.compbio.pegasus.datatypes.var.VcfHeaderLines;
import edu.mit.compbio.pegasus.datatypes.var.VcfRecord;
import edu.mit.compbio.pegasus.datatypes.var.VcfType;
import edu.mit.compbio.pegasus.io.LineReader;
import edu.mit.compbio.pegasus.util.GenomicUtils;
import edu.mit.compbio.pegasus.util.HaplotypeOrigin;
import edu.mit.compbio.pegasus.util.PegasusException;
import edu.mit.compbio.pegasus.util.Pair;
import edu.mit.compbio.pegasus.util.Triple;

import htsjdk.samtools.reference.FastaSequenceIndex;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.reference.ReferenceSequence;
import htsjdk.variant.vcf.VCFHeaderLine;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersonalGenomeCreator {
	private static Logger logger = LoggerFactory.getLogger(PersonalGenomeCreator.class);
	private static String CLOSE_ERROR_MESSAGE = "Error closing i/o resource";
	private static String lineBreak = GenomicUtils.lineSeparator;
	private static final int LINE_WIDTH = 80;
	
	private static String USAGE = "java -jar PersonalGenomeCreator.jar [OPTION]...";
	private static String MASTER_PREFIX = "master.";
	private static String HAP_ASGN_SUFFIX = ".hap_asgn";
	private static boolean verbose = false;
	
	public static final String[] FASTA_EXTENSIONS = {".fa", ".fasta"};
	private static String FAI_SUFFIX = ".fai";
	private static String nameSeparator = "_";
	private static String FASTA_HEADER_PREFIX = ">";
	private static String contigSeparator = "_";
	private static String haplotypeSeparator = "_";
	private static String CHAIN_INFIX = "to";
	private static String CHAIN_SUFFIX = ".chain";
	private static final int FIRST_CHAIN_INDEX = 1;

	
	
	private static String OPT_USE_MAT_PAT = "useMatPat";
	private static String OPT_INPUT_VCFS = "inputVCFs";
	private static String OPT_INPUT_MASTER_VCF = "inputMasterVCF";
	private static String OPT_REF_NAME = "refName";
	private static String OPT_REF_DIR = "refDir";
	private static String OPT_REF_FILES = "refFiles";
	private static String OPT_REF_PREFIX = "refPrefix";
	private static String OPT_OUTPUT_MASTER_VCF = "outputMasterVCF";
	private static String OPT_OUTPUT_DIR = "outputDir";
	
	private final String masterVcfPath;
	private String[] inputVcfFiles;
	private final String refName;
	private final String sampleName;
	private final String outputMasterVcfName;
	private final String outputDir;
	private final boolean useMatPat;
	private String[] chainFileNames;
	/**
	 * Stays true until the first contig's chain files have been cleared.
	 */
	private boolean needsCleanup = true;
	
	//The contigs/chromosomes to process
	private LinkedHashSet requestedContigs;
	
	//Map FASTA file containing each chromosome/contig 
	private LinkedHashMap fastaByContig;
	
	//counter for chains including non-standard chroms
	private int nextNonStandardChrom = FIRST_CHAIN_INDEX;
	
	
	/**
	 * An empty requestedContigs array means every FASTA contig is processed, filled in later by
	 * generateDiploidGenome. FASTA loading happens here, so this constructor can throw
	 * PegasusException.
	 */
	private PersonalGenomeCreator(String masterVcfPath, String[] inputVcfFiles, String refName,
			 String sampleName, String refDir, String[] refFiles, String refPrefix,
				 String outputMasterVcfName, String outputDir, boolean useMatPat, String[] requestedContigs) {
		this.masterVcfPath = masterVcfPath;
		this.refName = refName;
		this.sampleName = sampleName;
		this.outputMasterVcfName = outputMasterVcfName;
		this.outputDir = outputDir;
		this.useMatPat = useMatPat;
		
		this.requestedContigs = new LinkedHashSet();
		for(String contig: requestedContigs) {
			this.requestedContigs.add(contig);
		}
		
		this.fastaByContig = loadFastaReferences(refDir, refFiles, refPrefix);
		
		//Compute Haplotype names
		String hapAName = "";
		String hapBName = "";
		if(this.useMatPat) {
			hapAName = this.sampleName + "_" + HaplotypeOrigin.MATERNAL;
			hapBName = this.sampleName + "_" + HaplotypeOrigin.PATERNAL;
		}
		else {
			hapAName = this.sampleName + "_" + HaplotypeOrigin.HAP_ONE;
			hapBName = this.sampleName + "_" + HaplotypeOrigin.HAP_TWO;
		}
		
		//Build names for output files
		String hapOneFile = null;
		String hapOneRevFile = null;
		String hapTwoFile = null;
		String hapTwoRevFile = null;
		String betweenFile = null;
		String betweenRevFile = null;
		// For example, refName "ref" and sample "S1" give "ref_to_S1_<origin>.chain" and
		// "S1_<origin>_to_ref.chain". Array order matters because writeDiploidContig reads these
		// by index.
		String[] chainNames = buildChainFileNames(this.refName, hapAName);
		hapOneFile = chainNames[0];
		hapOneRevFile = chainNames[1];
		chainNames = buildChainFileNames(this.refName, hapBName);
		hapTwoFile = chainNames[0];
		hapTwoRevFile = chainNames[1];
		chainNames = buildChainFileNames(hapAName, hapBName);
		betweenFile = chainNames[0];
		betweenRevFile = chainNames[1];

		this.chainFileNames = new String[] {
				hapOneFile, hapOneRevFile, 
				hapTwoFile, hapTwoRevFile, 
				betweenFile, betweenRevFile};
	}

	
	
	/**
	 * Read the name and length of each sequence listed in a FASTA index file
	 */
	public static List readFastaIndex(File indexFile) throws IOException {
		//Read in all the lines of the file
		List indexLines = FileUtils.readLines(indexFile);
		
		List returnList = new ArrayList(indexLines.size());
		
		for(Object next: indexLines) {
			String line = (String) next;
			if(line.length() == 0) {
				continue;
			}
			StringTokenizer tok = new StringTokenizer(line);
			//Extract name
			if (tok.hasMoreTokens()) {
				String name = tok.nextToken();
				//Extract length
				if (tok.hasMoreTokens()) {
					String value = tok.nextToken();
					long len = new Long(value);
					Pair nameLenPair = new Pair(name, len);
					returnList.add(nameLenPair);
				}
				else {
					logger.warn("WARNING: Malformed line in index file: {}{}{}",
								indexFile.getAbsolutePath(), lineBreak, line);
				}
			}
			else {
				//Print to log
				logger.warn("WARNING: Malformed line in index file: {}{}{}",
							indexFile.getAbsolutePath(), lineBreak, line);
			}
		}
		return returnList;
	}
	
	
	/**
	 * Maps each contig name to a Pair of its open IndexedFastaSequenceFile and its Long length.
	 * Contigs from the same FASTA share one reader, which stays open for the caller. Entries are
	 * ordered by chromosome index, not by file or index-line order. Every FASTA needs an index at
	 * its path plus ".fai", or a PegasusException is thrown.
	 */
	public static LinkedHashMap loadFastaReferences(String refDir,
											 String[] refFiles,
											 String refPrefix) {
		
		//Build list of reference files
		List referenceFiles = new ArrayList();
		//Explicit list of files supplied
		if(refFiles != null) {
			for(String refName: refFiles) {
				referenceFiles.add(new File(refDir, refName));
			}
		}
		else {
			//Search directory for files matching prefix
			for(int i = 0; i < FASTA_EXTENSIONS.length; i++) {
				// The null directory filter limits the search to refDir itself, without
				// subdirectories.
				referenceFiles.addAll(FileUtils.listFiles(
									new File(refDir), 
									new WildcardFileFilter(refPrefix + "*" + FASTA_EXTENSIONS[i]), 
									null));
			}
			if(referenceFiles.isEmpty()) {
				logger.error("No FASTA files found matching {}*{} in directory: {}",
							refPrefix, Arrays.toString(FASTA_EXTENSIONS), refDir);
				throw new PegasusException("No FASTA files found");
			}
			else {
				logger.info("Found FASTA files: {}{}", lineBreak, StringUtils.join(referenceFiles, lineBreak));
			}
		}

		
		//Check that indices exist
		for(Object next: referenceFiles) {
			File fasta = (File) next;
			String indexName = fasta.getAbsolutePath() + FAI_SUFFIX;
			File indexFile = new File(indexName);
			if(!indexFile.exists()) {
				logger.error("Unable to find an index file:{}{}{}for the reference FASTA file:{}{}{}" +
								"An index may be generated with \"samtools faidx\"",
								lineBreak, indexName, lineBreak, lineBreak, fasta.getPath(), lineBreak);
				throw new PegasusException("Unable to find FASTA index file: " + indexName);
			}
		}
		
		//Map Chromosomes to chromosome/fasta file pairs
		//NOTE: TreeMap sorts entries as they are entered -- specifically using numerically order
		TreeMap tmpRefMap = new TreeMap();
		//Background contig/chromosome numbering
		int nonStandardNum = 26;
		try {
			for(Object oNext: referenceFiles) {
				File fastaFile = (File) oNext;
				//Extract descriptions
				File indexFile = new File(fastaFile.getAbsolutePath() + FAI_SUFFIX);
				List indexEntries = readFastaIndex(indexFile);

				FastaSequenceIndex fsIndex = new FastaSequenceIndex(indexFile);
				IndexedFastaSequenceFile indexedFastaFile = new IndexedFastaSequenceFile(fastaFile, fsIndex);
				
				for(Object oNextEntry: indexEntries) {
					Pair nextEntry = (Pair) oNextEntry;
					int curChrom = GenomicUtils.chromosomeToIndex((String) nextEntry.getFirst());
					//Non-standard contigs get sequential indices after the standard ones
					if(curChrom == -1) {
						// For example, the second unrecognised contig read gets 27. Recognised
						// contigs keep their own indices and so sort ahead of these.
						curChrom = nonStandardNum++;
					}							
					// Two index lines with the same chromosome index, whether in one file or
					// across files, stop loading with a PegasusException.
					if(tmpRefMap.containsKey(curChrom)) {
						logger.error("ERROR: Multiple FASTA files for chromosome/contig: {}{}{}{}{}",
								nextEntry.getFirst(), lineBreak,
								((Triple) tmpRefMap.get(curChrom)).getFirst().toString(), 
								lineBreak,
								fastaFile.getPath());
						throw new PegasusException("Multiple FASTA files for contig: " + (String) nextEntry.getFirst());
					}
					
					Triple refInfo = new Triple(nextEntry.getFirst(), 
						indexedFastaFile, nextEntry.getSecond());
					tmpRefMap.put(curChrom, refInfo);
				}
			}
		} catch(IOException ioe) {
			logger.error("Error reading from FASTA index file: {}", ioe);
			//Attempt to close files
			for(Object next: tmpRefMap.values()) {
				Triple info = (Triple) next;
				try {
					((IndexedFastaSequenceFile) info.getSecond()).close();
				} catch(IOException ioe2) {
					logger.error(CLOSE_ERROR_MESSAGE, ioe2);
				}
			}
			//Rethrow exception
			throw new PegasusException("Error reading from FASTA file", ioe);
		}
						
		//Copy to return list
		LinkedHashMap fastaMap = new LinkedHashMap();
		// Values come out in TreeMap key order, and the LinkedHashMap keeps that order for later
		// iteration.
		for(Object next: tmpRefMap.values()) {
			Triple info = (Triple) next;
			fastaMap.put(info.getFirst(), new Pair(info.getSecond(), info.getThird()));
		}
		
		return fastaMap;
	}
	
		
		
	/**
	 * Construct the set of haplotypes chain file names
	 * Note that we follow the convention of indicating the reference sequence first
	 * in the from-to construction
	 * 
	 */
	private static String[] buildChainFileNames(String firstSequence, String secondSequence) {
		String nameOne = firstSequence + "_" + CHAIN_INFIX + "_" + secondSequence + CHAIN_SUFFIX;
		String nameTwo = secondSequence + "_" + CHAIN_INFIX + "_" + firstSequence + CHAIN_SUFFIX;
		
		return new String[] {nameOne, nameTwo};
	}
	
	//Uses the instance's sample name and haplotype naming
	private String[] computeChainFileNames() {
		//Compute Haplotype names
		String hapAName = "";
		String hapBName = "";
		if(this.useMatPat) {
			hapAName = this.sampleName + "_" + HaplotypeOrigin.MATERNAL;
			hapBName = this.sampleName + "_" + HaplotypeOrigin.PATERNAL;
		}
		else {
			hapAName = this.sampleName + "_" + HaplotypeOrigin.HAP_ONE;
			hapBName = this.sampleName + "_" + HaplotypeOrigin.HAP_TWO;
		}
		
		// 1. Reference to HAP_1 chain file, 2. Reverse chain file
		// 3. Reference to HAP_2 chain file, 4. Reverse chain file
		// 5. HAP_1 to HAP_2 chain file, 6. Reverse chain file
		String hapOneFile = null;
		String hapOneRevFile = null;
		String hapTwoFile = null;
		String hapTwoRevFile = null;
		String betweenFile = null;
		String betweenRevFile = null;
		String[] chainNames = buildChainFileNames(this.refName, hapAName);
		hapOneFile = chainNames[0];
		hapOneRevFile = chainNames[1];
		chainNames = buildChainFileNames(this.refName, hapBName);
		hapTwoFile = chainNames[0];
		hapTwoRevFile = chainNames[1];
		chainNames = buildChainFileNames(hapAName, hapBName);
		betweenFile = chainNames[0];
		betweenRevFile = chainNames[1];

		return new String[] {
				hapOneFile, hapOneRevFile, 
				hapTwoFile, hapTwoRevFile, 
				betweenFile, betweenRevFile};
	}
	
	
	/**
	 * Generate the modified line to write to the Master VCF file.
	 */
	private String annotateWithPhase(int variantHapOnePos, int variantHapTwoPos, VcfRecord inputRecord) {
		//Split input over TABs
		String[] recordFields = StringUtils.split(inputRecord.getRawLine(), '\t');
		
		//Construct the info item to append to the record
		CharSequence phaseInfoSeq = null;
		if(this.useMatPat) {
			phaseInfoSeq = GenomicUtils.makePositionKey(this.sampleName, HaplotypeOrigin.MATERNAL.toString()) 
						+ '=' + variantHapOnePos + ';'
						+ GenomicUtils.makePositionKey(this.sampleName, HaplotypeOrigin.PATERNAL.toString()) 
						+ '=' + variantHapTwoPos;
		}
		else {
			phaseInfoSeq = GenomicUtils.makePositionKey(this.sampleName, HaplotypeOrigin.HAP_ONE.toString()) 
					+ '=' + variantHapOnePos + ';'
					+ GenomicUtils.makePositionKey(this.sampleName, HaplotypeOrigin.HAP_TWO.toString()) 
					+ '=' + variantHapTwoPos;
		}
		//The phase annotation is written in upper case into the INFO field
		String phaseInfo = phaseInfoSeq.toString().toUpperCase();
		// A lone "." means empty INFO and is replaced rather than appended to.
		if(recordFields[VcfColumn.INFO.ordinal()].equals(".")) {
			recordFields[VcfColumn.INFO.ordinal()] = phaseInfo;
		}
		else {
			recordFields[VcfColumn.INFO.ordinal()] = recordFields[VcfColumn.INFO.ordinal()] +
														 ';' + phaseInfo;
		}

		return StringUtils.join(recordFields, '\t');
	}
	
	/**
	 * Writes numBases bytes of bases starting at startIndex. Lines break every LINE_WIDTH bases,
	 * counted from the start of the FASTA entry rather than from this call. A break is written
	 * only after a full line, so a final partial line is left open and the caller must end the
	 * entry itself, as the suffix step in writeDiploidContig does.
	 */
	private static void writeWrappedBases(BufferedOutputStream bytesWriter, int fastaEntryOffset,
						byte[] bases, int startIndex, int numBases) throws IOException {
		
		//Break segments into LINE_WIDTH base lines
		//fastaEntryOffset is indexed from 1
		//Compute amount remaining on current line
		int remainingOnLine = LINE_WIDTH - ((fastaEntryOffset - 1) % LINE_WIDTH);
		
		//Simplest case
		if(numBases <= remainingOnLine) {
			bytesWriter.write(bases, startIndex, numBases);
			//We exactly filled the current line
			if(numBases == remainingOnLine) {
				bytesWriter.write(lineBreak.getBytes());
			}
			return;
		}

		//Case: More to write than will fit on current line
		//Write out to the end of the current line
		bytesWriter.write(bases, startIndex, remainingOnLine);
		bytesWriter.write(lineBreak.getBytes());

		//Iterate until we are done outputting the sequence
		int baseOffset = remainingOnLine;
		while(baseOffset < (numBases)) {
			//Get the number of bases to write on this iteration
			int readBases = Math.min(LINE_WIDTH, (numBases) - baseOffset);

			//Write the bases to the reference file
			bytesWriter.write(bases, startIndex + baseOffset, readBases);

			//Advance the offset to the next blocks bases
			baseOffset += readBases;

			//If we filled the current line output a line break
			if (readBases == LINE_WIDTH) {
				bytesWriter.write(lineBreak.getBytes());
			}
		}
	}

	
	
	/**
	 * Writes one chain for one contig to the forward file and its mirror to the second file. Each
	 * element of chainListing is a Pair of a target (position, allele) Pair and a query (position,
	 * allele) Pair, in increasing target position. Block lines are "size dt dq"; the reverse file
	 * swaps dt and dq, and swaps the target and query parts of the header.
	 */
	private void writeChainRecords(List chainListing, String contig, String tName, String qName,
					   int tSize, int qSize, Long score, BufferedWriter firstChainWriter, BufferedWriter secondChainWriter)
					   throws IOException {
		String headerOne = null;
		String headerTwo = null;

		StringBuilder buff = new StringBuilder();
		//Set up chain header: Format as follows:
		//chain score tName tSize tStrand tStart tEnd qName qSize qStrand qStart qEnd id
		buff.append(tName).append(" ").append(tSize).append(" + 0").append(" ").append(tSize);
		String tLengthPart = buff.toString();
		buff.setLength(0);
		buff.append(qName).append(" ").append(qSize).append(" + 0").append(" ").append(qSize);
		String qLengthPart = buff.toString();
		//Clear buffer for re-use
		buff.setLength(0);
		//Build the forward header prefix
		buff.append("chain").append(" ").append(score).append(" ").append(tLengthPart).append(" ").
		append(qLengthPart).append(" ");
		String prefix = buff.toString();
		
		String chrom = contig;
		// The length check keeps a bare "chr" as it is instead of reducing it to an empty string.
		if(chrom.startsWith("chr") && chrom.length() >= 4) {
			chrom = chrom.substring(3);
		}

		//Compute a numeric value from the chromosome name;
		//names that are not numbers get sequential values
		int chainId;
		// X, Y and M or MT map to 23, 24 and 25. Other numeric names map to their own number, so
		// "chr7" gives 7.
		try {
			if (chrom.equals("X"))
				chainId = 23;
			else if (chrom.equals("Y"))
				chainId = 24;
			else if (chrom.equals("M") || chrom.equals("MT"))
				chainId = 25;
			else
				chainId = Integer.parseInt(chrom);
		} catch(NumberFormatException ignore) {
			// The counter belongs to the instance and advances on every call with a non-numeric
			// name. Each such call therefore takes the next value, starting from 1.
			chainId = this.nextNonStandardChrom++;
		}

		buff.setLength(0);
		// The score fills the second header field, and this chromosome number fills the last,
		// the chain id.
		headerOne = buff.append(prefix).append(chainId).toString();
		
		buff.setLength(0);
		buff.append("chain").append(" ").append(score).append(" ").append(qLengthPart).append(" ").
		append(tLengthPart).append(" ");
		prefix = buff.toString();
		buff.setLength(0);
		headerTwo = buff.append(prefix).append(chainId).toString();
		
		firstChainWriter.write(headerOne);
		firstChainWriter.newLine();
		secondChainWriter.write(headerTwo);
		secondChainWriter.newLine();
		
		//Return if nothing to write
		if(chainListing.isEmpty()) {
			//Return if nothing to write
			firstChainWriter.write(String.valueOf(tSize));
			firstChainWriter.newLine();
			//Extra new line after each chain
			firstChainWriter.newLine();
			
			//Write out reverse chain
			secondChainWriter.write(String.valueOf(tSize));
			secondChainWriter.newLine();
			//Extra new line after each chain
			secondChainWriter.newLine();

			return;
		}

		Pair currentChainStop = null;
		for(Object next: chainListing) {
			Pair currentChain = (Pair) next;
			Pair tEntry = (Pair) currentChain.getFirst();
			int tStart = (int) tEntry.getFirst();
			String tSeq = (String) tEntry.getSecond();

			Pair qEntry = (Pair) currentChain.getSecond();
			int qStart = (int) qEntry.getFirst();
			String qSeq = (String) qEntry.getSecond();

			String forwardGapLine = null;
			String reverseGapLine = null;
			if (currentChainStop == null) {
				//This is the first gap -- all target bases up to this point are size
				forwardGapLine = tStart + "\t" + (tSeq.length() - 1) + "\t" + (qSeq.length() - 1);
				//Reverse chain
				reverseGapLine = qStart + "\t" + (qSeq.length() - 1) + "\t" + (tSeq.length() - 1);
			}
			else {
				// The block size is the distance from the last base of the previous target allele
				// to this start. For example, a previous "ACG" at 100 followed by an entry at 150
				// gives 150 - 102 = 48.
				int segmentLen = tStart - ((Integer) ((Pair) currentChainStop.getFirst()).getFirst() + 
						(((String) ((Pair) currentChainStop.getFirst()).getSecond()).length() - 1));
				forwardGapLine = segmentLen + "\t" + (tSeq.length() - 1) + "\t" + (qSeq.length() - 1);
				//Reverse chain
				reverseGapLine = segmentLen + "\t" + (qSeq.length() - 1) + "\t" + (tSeq.length() - 1);
			}

			firstChainWriter.write(forwardGapLine);
			firstChainWriter.newLine();
			
			secondChainWriter.write(reverseGapLine);
			secondChainWriter.newLine();
			
			currentChainStop = currentChain;
		}

		//Finish chain by reporting base count between last variant stop and end of chromosome
		int finalGap = tSize - (((Integer) ((Pair) currentChainStop.getFirst()).getFirst() + 
				(((String) ((Pair)currentChainStop.getFirst()).getSecond()).length() - 1)));
		
		//Handle forward chain
		firstChainWriter.write(String.valueOf(finalGap));
		firstChainWriter.newLine();
		//Extra new line after each chain
		firstChainWriter.newLine();

		//Handle reverse chain
		secondChainWriter.write(String.valueOf(finalGap));
		secondChainWriter.newLine();
		//Extra new line after each chain
		secondChainWriter.newLine();
	}
	
	
	/**
	 * Generate the personal genome FASTA sequences for a single chromosome
	 * 
	 * @return Flag indicating whether a multiple alleles were encountered
	 */

	private boolean writeDiploidContig(String curContig, LineReader masterVcfReader,
									IndexedFastaSequenceFile refFasta, long contigSize,
									File hapOneFile, File hapTwoFile, BufferedWriter masterOutputWriter) {
		// Loop invariants: refPos is the 1-based reference position of the next base not yet
		// written. var2hapOnePos and var2hapTwoPos are the 1-based positions the next base will
		// take in each haplotype. All three start equal and drift apart only when allele lengths
		// differ from the reference.
		int refPos = 1;
		int var2hapOnePos = 1;
		int var2hapTwoPos = 1;
		

		boolean hasMultipleAlleleVariants = false;
		
		List hapOneFwdChains = new ArrayList();
		List hapTwoFwdChains = new ArrayList();
		List betweenFwdChains = new ArrayList();

		//Get haplotype pair for chain gen
		String hapOneChainName = chainFileNames[0];
		String hapOneRevChainName = chainFileNames[1];
		String hapTwoChainName = chainFileNames[2];
		String hapTwoRevChainName = chainFileNames[3];
		String betweenChainName = chainFileNames[4];
		String betweenRevChainName = chainFileNames[5];
		
		BufferedWriter hapOneChainWriter = null;
		BufferedWriter hapTwoChainWriter = null;
		BufferedWriter betweenChainWriter = null;
		BufferedWriter hapOneRevWriter = null;
		BufferedWriter hapTwoRevWriter = null;
		BufferedWriter betweenRevWriter = null;
		
		
		//Stream for writing output sequence data
		BufferedOutputStream hapOneStream = null;
		BufferedOutputStream hapTwoStream = null;
		
		// The finally block closes whichever streams and writers were opened, on both success and
		// failure.
		try {
			FileOutputStream fileStream = new FileOutputStream(hapOneFile);
			hapOneStream = new BufferedOutputStream(fileStream);
					
			fileStream = new FileOutputStream(hapTwoFile);
			hapTwoStream = new BufferedOutputStream(fileStream);
			
			// FASTA headers take the form <contig>_<sample>_<origin>, built from the same parts as
			// the output file names in generateDiploidGenome.
			String seqId = curContig + "_" + this.sampleName + "_";
			String hapOneSeqId = "";
			String hapTwoSeqId = "";
			if(this.useMatPat) {
				hapOneSeqId = seqId + HaplotypeOrigin.MATERNAL;
				hapTwoSeqId = seqId + HaplotypeOrigin.PATERNAL;
			}
			else {
				hapOneSeqId = seqId + HaplotypeOrigin.HAP_ONE;
				hapTwoSeqId = seqId + HaplotypeOrigin.HAP_TWO;
			}
			String hapOneIdLine = FASTA_HEADER_PREFIX + hapOneSeqId + lineBreak;
			String hapTwoIdLine = FASTA_HEADER_PREFIX + hapTwoSeqId + lineBreak;
			hapOneStream.write(hapOneIdLine.getBytes());
			hapTwoStream.write(hapTwoIdLine.getBytes());
			
			//Running totals used as the chain scores
			long hapOneSegTotTarget = 0L;
			long hapTwoSegTotTarget = 0L;
			long betweenSegTotTarget = 0L;
			
			// Records for this contig must form one block in the master VCF, sorted by position
			// and not overlapping, because refPos only moves forward past each reference allele.
			// The tab after the name keeps "chr1" from matching "chr10" lines.
			while(masterVcfReader.hasNext() &&
					(masterVcfReader.peekLine().startsWith(curContig + '\t'))) {
				VcfRecord nextRecord = new VcfRecord(masterVcfReader.nextLine());
				SampleGenotype genotypeInfo = new SampleGenotype(nextRecord.getFormat(),
										nextRecord.getSample(0), nextRecord.getAlleles());

				hasMultipleAlleleVariants = hasMultipleAlleleVariants || genotypeInfo.hasMultipleAllelesFlag();
				
				//Get reference sequence from the current position up through the variant
				//Call to IndexedFastaSequenceFile.getSubsequenceAt() is always 1-based
				int refAlleleLength = nextRecord.getRefAllele().length();
				// For example, refPos 1 and a variant at 10 with reference "AC" fetches bases 1 to
				// 11. distFromLastVariant is then 9, so the variant lands 9 bases past the current
				// haplotype position, and refPos becomes 12 afterwards.
				ReferenceSequence seq = refFasta.getSubsequenceAt(curContig, refPos, nextRecord.getPosition() +
						refAlleleLength - 1);
				
				//Array containing requested bytes
				byte[] refBases = seq.getBases();				
				//Length of the segment of sequence between this variant and the last
			    int distFromLastVariant = nextRecord.getPosition() - refPos;

				//Compute haplotype positions of this variant in the outputs and the input master VCF
				int variantHapOnePos = var2hapOnePos + distFromLastVariant;
				int variantHapTwoPos = var2hapTwoPos + distFromLastVariant;
				
				
				
				//Log the haplotype positions of this variant in the master VCF
				String newLine = annotateWithPhase(variantHapOnePos, variantHapTwoPos, nextRecord);
				masterOutputWriter.write(newLine);
				masterOutputWriter.newLine();
				
				//Begin with the haplotype one alleles 
				int alleleIndex = genotypeInfo.alleleIndex(0);
				byte[] hapOneSeq = null;
				int hapOneAlleleLen = -1;
				
				//Keep track of the allele lengths because we need to 
				//subtract them from the total output length -- this is because
				//the difference is indicated in the chain records
				int hapTwoAlleleLen = -1;
								
				//The pair containing the reference position and allele
				Pair startPair = new Pair(nextRecord.getPosition(), nextRecord.getRefAllele());
				
				Pair hapOneStopPair = null; 
				// Allele index 0 is the reference. The whole fetched span, gap plus reference
				// allele, is copied, the haplotype stays in step with the reference, and no chain
				// entry is added.
				if(alleleIndex == 0) {
					//Write the reference bases into the output sequence
					writeWrappedBases(hapOneStream, var2hapOnePos, refBases, 0, refBases.length);
					
					//Update the current haplotype one segment offset 
					var2hapOnePos += refBases.length;
					
					//Update the running total for haplotype one
					hapOneSegTotTarget += refBases.length;
					
					//The end block for haplotype one carries the reference allele
					hapOneStopPair = new Pair(variantHapOnePos, nextRecord.getRefAllele());
					
					//The mutation length for this variant in haplotype one is just the length
					//of the reference allele
					hapOneAlleleLen = refAlleleLength;
					
				} else {
					//Write out the reference at the front
					writeWrappedBases(hapOneStream, var2hapOnePos, refBases, 0, distFromLastVariant);
					
					var2hapOnePos += distFromLastVariant;
					hapOneSegTotTarget += distFromLastVariant;
					
					//Get the variant allele
					String alleleString = genotypeInfo.alleleString(0);
					int alleleLen = alleleString.length();
						
					//Build the end block for haplotype one
					hapOneStopPair = new Pair(variantHapOnePos, alleleString);
					
					//Decrease the running total by the larger of the allele and reference lengths
					hapOneSegTotTarget -= Math.max(alleleLen, refAlleleLength);
					
					//Set the haplotype one allele length
					hapOneAlleleLen = alleleLen;
					
					//Increase the inter-haplotype total
					if(alleleIndex == genotypeInfo.alleleIndex(1)) {
						//The alleles are identical -- we extend the prefix
						betweenSegTotTarget += distFromLastVariant + alleleLen;
					}
					else {
						betweenSegTotTarget += distFromLastVariant - Math.max(alleleLen, -1);
					}
					
					//Stop if the allele sequence is incomplete
					if(alleleString.indexOf('N') != -1) {
						logger.error("ERROR: INCOMPLETE ALLELE SEQUENCES");
						System.exit(-1);
					}

					//Write out the allele bases
					hapOneSeq = alleleString.getBytes();
					writeWrappedBases(hapOneStream, var2hapOnePos, hapOneSeq, 0, hapOneSeq.length);
					
					//Adjust the position pointers after writing out this segment
					var2hapOnePos += hapOneSeq.length;
				}
				
				//Now do haplotype two
				alleleIndex = genotypeInfo.alleleIndex(1);
				
				byte[] hapTwoSeq = null;
				
				//The pair containing the mapping for haplotype two
				Pair hapTwoStopPair = null;
				if(alleleIndex == 0) {
					//Write the reference bases into the output sequence
					writeWrappedBases(hapTwoStream, var2hapTwoPos, refBases, 0, refBases.length);
					
					//Update the current haplotype two segment offset 
					var2hapTwoPos += refBases.length;
					
					//Update the running total for haplotype two
					hapTwoSegTotTarget += refBases.length;
					
					//The end block for haplotype two carries the reference allele
					hapTwoStopPair = new Pair(variantHapTwoPos, nextRecord.getRefAllele());
					
					//The mutation length for this variant in haplotype two is just the length
					//of the reference allele
					hapTwoAlleleLen = refAlleleLength;

				} else {
					//Write out the reference at the front
					writeWrappedBases(hapTwoStream, var2hapTwoPos, refBases, 0, distFromLastVariant);
					
					var2hapTwoPos += distFromLastVariant;
					hapTwoSegTotTarget += distFromLastVariant;
					
					//Get the variant allele
					String alleleString = genotypeInfo.alleleString(1);
					int alleleLen = alleleString.length();
						
					//Build the end block for haplotype two
					hapTwoStopPair = new Pair(variantHapTwoPos, alleleString);

					//Same procedure as for haplotype one
					hapTwoSegTotTarget -= Math.max(alleleLen, refAlleleLength);
					
					//Set the haplotype two allele length
					hapTwoAlleleLen = alleleLen;
					
					
					//Output the allele if it is complete
					if(alleleString.indexOf('N') == -1) {
						hapTwoSeq = alleleString.getBytes();
						writeWrappedBases(hapTwoStream, var2hapTwoPos, hapTwoSeq, 0, hapTwoSeq.length);
						//Adjust the position pointers after writing out this segment
						var2hapTwoPos += hapTwoSeq.length;
					} else if(alleleIndex == genotypeInfo.alleleIndex(0)) {
						//Same allele as haplotype one -- repeat its bases
						writeWrappedBases(hapTwoStream, var2hapTwoPos, hapOneSeq, 0, hapOneSeq.length);
						//Adjust the position pointers after writing out this segment
						var2hapTwoPos += hapOneSeq.length;
					} else {
						 logger.error("ERROR: INCOMPLETE ALLELE SEQUENCES");
						 System.exit(-1);
					}
				}
				
				//Write out chains ONLY if the alleles were different lengths
				if(nextRecord.getRefAllele().length() != hapOneAlleleLen) {
					hapOneFwdChains.add(new Pair(startPair, hapOneStopPair));
				}
				
				if(nextRecord.getRefAllele().length() != hapTwoAlleleLen) {
					hapTwoFwdChains.add(new Pair(startPair, hapTwoStopPair));
				}

				// The stop pairs already carry haplotype coordinates, so haplotype one acts as the
				// target of the between-haplotype chain.
				if(hapOneAlleleLen != hapTwoAlleleLen) {
					betweenFwdChains.add(new Pair(hapOneStopPair, hapTwoStopPair));
				}

				//Advance the chromosome position reference to the base AFTER the current variant
				refPos = nextRecord.getPosition() + nextRecord.getRefAllele().length();
			}
			
			//If some suffix of the chromosome is left output it
			if(refPos <= contigSize) {
				ReferenceSequence refSeq = refFasta.getSubsequenceAt(curContig, refPos, contigSize);
				
				byte[] refSuffix = refSeq.getBases();
				
				//Write to each haplotype
				//Use the envelope writing method to include wraps
				writeWrappedBases(hapOneStream, var2hapOnePos, refSuffix, 0, refSuffix.length);
				writeWrappedBases(hapTwoStream, var2hapTwoPos, refSuffix, 0, refSuffix.length);

				//Increase position pointers to match current length
				refPos += refSuffix.length;
				var2hapOnePos += refSuffix.length;
				var2hapTwoPos += refSuffix.length;
			}
			// Ends each FASTA entry, since writeWrappedBases leaves the last partial line
			// open, also when the last variant reaches the contig's end.
			hapOneStream.write(lineBreak.getBytes());
			hapTwoStream.write(lineBreak.getBytes());
			
			//Clean up old chain files once, on the first call
			if(this.needsCleanup) {
				for(String fileName: this.chainFileNames) {
					File cleanupFile = new File(this.outputDir, fileName);
					if(cleanupFile.exists()) {
						cleanupFile.delete();
					}
				}
				//Do not clean chain files again
				this.needsCleanup = false;
			}
			
			//Open the haplotype one and two chain files
			hapOneChainWriter = new BufferedWriter(new FileWriter(new File(this.outputDir, hapOneChainName), true));
			hapTwoChainWriter = new BufferedWriter(new FileWriter(new File(this.outputDir, hapTwoChainName), true));
			hapOneRevWriter = new BufferedWriter(new FileWriter(new File(this.outputDir, hapOneRevChainName), true));
			hapTwoRevWriter = new BufferedWriter(new FileWriter(new File(this.outputDir, hapTwoRevChainName), true));

			betweenChainWriter = new BufferedWriter(new FileWriter(new File(this.outputDir, betweenChainName), 
					true));
			betweenRevWriter = new BufferedWriter(new FileWriter(new File(this.outputDir, betweenRevChainName), 
					true));
			
			//Call function to output the haplotype one chain records
			this.writeChainRecords(hapOneFwdChains, curContig, curContig,
					hapOneSeqId, refPos - 1, var2hapOnePos - 1, Long.valueOf(hapOneSegTotTarget), 
					hapOneChainWriter, hapOneRevWriter);
			//Call function to output the haplotype two chain records
			this.writeChainRecords(hapTwoFwdChains, curContig, curContig,
					hapTwoSeqId, refPos - 1, var2hapTwoPos - 1, Long.valueOf(hapTwoSegTotTarget), 
					hapTwoChainWriter, hapTwoRevWriter);
			//Call function to output the haplotype one to two chain records
			this.writeChainRecords(betweenFwdChains, curContig, hapOneSeqId,
							 hapTwoSeqId, var2hapOnePos - 1, var2hapTwoPos - 1, 
							 Long.valueOf(betweenSegTotTarget), 
							 betweenChainWriter, betweenRevWriter);

		} catch(IOException ioe) {
			throw new PegasusException("ERROR: I/O error generating diploid contig " + curContig, ioe);
		} finally {
			if(hapOneStream != null) {
				try {
					hapOneStream.close();
				} catch(IOException ioe) {
					logger.error(CLOSE_ERROR_MESSAGE, ioe);
				}
			}
			if(hapTwoStream != null) {
				try {
					hapTwoStream.close();
				} catch(IOException ioe) {
					logger.error(CLOSE_ERROR_MESSAGE, ioe);
				}
			}
			if(hapOneChainWriter != null) {
				try {
					hapOneChainWriter.close();
				} catch(IOException ioe) {
					logger.error(CLOSE_ERROR_MESSAGE, ioe);
				}
			}
			if(hapTwoChainWriter != null) {
				try {
					hapTwoChainWriter.close();
				} catch(IOException ioe) {
					logger.error(CLOSE_ERROR_MESSAGE, ioe);
				}
			}
			if(hapOneRevWriter != null) {
				try {
					hapOneRevWriter.close();
				} catch(IOException ioe) {
					logger.error(CLOSE_ERROR_MESSAGE, ioe);
				}
			}
			if(hapTwoRevWriter != null) {
				try {
					hapTwoRevWriter.close();
				} catch(IOException ioe) {
					logger.error(CLOSE_ERROR_MESSAGE, ioe);
				}
			}
			if(betweenChainWriter != null) {
				try {
					betweenChainWriter.close();
				} catch(IOException ioe) {
					logger.error(CLOSE_ERROR_MESSAGE, ioe);
				}
			}
			if(betweenRevWriter != null) {
				try {
					betweenRevWriter.close();
				} catch(IOException ioe) {
					logger.error(CLOSE_ERROR_MESSAGE, ioe);
				}
			}
		}
		
		return hasMultipleAlleleVariants;
	}
	

	/**
	 * Copies the master VCF header with two added INFO definitions, then walks contigs in master
	 * VCF order. Each requested contig gets two haplotype FASTA files and chain records, and its
	 * records are rewritten with haplotype positions. Records of other contigs are consumed and
	 * not copied. A contig with no VCF records produces no output.
	 */
	private void generateDiploidGenome() {
		IndexedVcfReader masterVcfReader = null;
		BufferedWriter masterVcfWriter = null;
		
		
		try {
			masterVcfReader = new IndexedVcfReader(this.masterVcfPath);
			
			
			//Create a writer for the output Master VCF
			masterVcfWriter = new BufferedWriter(new FileWriter(new File(this.outputDir, this.outputMasterVcfName)));
							
			//Set up haplotype names
			String hapNameOne = "";
			String hapNameTwo = "";
			if(this.useMatPat) {
				hapNameOne = HaplotypeOrigin.MATERNAL.toString();
				hapNameTwo = HaplotypeOrigin.PATERNAL.toString();
			}
			else {
				hapNameOne = HaplotypeOrigin.HAP_ONE.toString();
				hapNameTwo = HaplotypeOrigin.HAP_TWO.toString();
			}

			//Set up INFO header lines
			String firstKey = GenomicUtils.makePositionKey(this.sampleName, hapNameOne);
			String secondKey = GenomicUtils.makePositionKey(this.sampleName, hapNameTwo);
			VCFHeaderLine firstPositionHeaderLine = new VCFHeaderLine(VcfColumn.INFO.toString(),
					VcfHeaderLines.buildHeaderLine(firstKey, "1", VcfType.INTEGER,
														 "Position of the variant in " + hapNameOne, "Pegasus", ""));
			VCFHeaderLine secondPositionHeaderLine = new VCFHeaderLine(VcfColumn.INFO.toString(),
					VcfHeaderLines.buildHeaderLine(secondKey, "1", VcfType.INTEGER,
														 "Position of the variant in " + hapNameTwo, "Pegasus", ""));
			String headerLines = "##" + firstPositionHeaderLine.toString() + lineBreak +
								 "##" + secondPositionHeaderLine.toString() + lineBreak;
			
			boolean positionHeadersPending = true;
			ImmutableList<String> vcfLines = masterVcfReader.getHeaderLines();
			for(String next: vcfLines) {
				//Write out the new INFO header lines
				if(positionHeadersPending &&
					(next.startsWith("##" + VcfColumn.INFO.toString()) || next.startsWith("#CHROM" + '\t'))) {
					//#CHROM marks end of meta info
					masterVcfWriter.write(headerLines);
					positionHeadersPending = false;
				}
				//Put the next into the new master VCF
				masterVcfWriter.write(next);
				masterVcfWriter.newLine();
			}
						
			//List of chromosomes for which to produce sequence
			//Default to using FASTA present
			if(this.requestedContigs.isEmpty()) {
				this.requestedContigs.addAll(this.fastaByContig.keySet());
			}
			
			//Keep track of which requested chromosomes are going to be haploid
			HashSet hapChromIds = new HashSet();
			for(String contig: new ArrayList<String>(this.requestedContigs)) {
				if(this.fastaByContig.containsKey(contig) == false) {
					logger.warn("WARNING: Ignoring chrom/contig {}{}", contig, ", No FASTA file found");
					this.requestedContigs.remove(contig);
					continue;
				}
				else {
					if(contig.equals("Y") || contig.equals("chrY")) {
						logger.info("NOTE: Generating haploid sequence for chrom/contig {}, which appears to be Y chromosome",
									contig);
						hapChromIds.add(contig);
					}

					if(contig.equals("M") || contig.equals("chrM") ||
							   contig.equals("MT") || contig.equals("chrMT")) {
						logger.info("NOTE: Generating haploid sequence for chrom/contig {}, which appears to be mitochondrial chromosome",
								contig);
						hapChromIds.add(contig);
					}
				}
			}

			//Iterate over chromosomes in master VCF
			while(masterVcfReader.getLineReader().hasNext()) {
				String vcfLine = masterVcfReader.getLineReader().peekLine();
				//Parse for chrom
				int tabIndex = vcfLine.indexOf('\t');
				//Parse chromosome name out of line
				String curChrom = vcfLine.substring(0, tabIndex);
				if(requestedContigs.contains(curChrom)) {
					//Get the fasta file for the current chromosome
					Pair fastaEntry = (Pair) this.fastaByContig.get(curChrom);

					String hapOneFastaFile = "";
					String hapTwoFastaFile = "";
					//Get fasta file names
					if(this.useMatPat) {
						hapOneFastaFile = curChrom + "_" + this.sampleName + "_" + HaplotypeOrigin.MATERNAL.toString() 
								+ FASTA_EXTENSIONS[0];
						hapTwoFastaFile = curChrom + "_" + this.sampleName + "_" + HaplotypeOrigin.PATERNAL.toString() 
								+ FASTA_EXTENSIONS[0];
					}
					else {
						hapOneFastaFile = curChrom + "_" + this.sampleName + "_" + HaplotypeOrigin.HAP_ONE.toString() 
								+ FASTA_EXTENSIONS[0];
						hapTwoFastaFile = curChrom + "_" + this.sampleName + "_" + HaplotypeOrigin.HAP_TWO.toString() 
								+ FASTA_EXTENSIONS[0];
					}

					//Create the haplotype output files
					File hapOneFile = new File(this.outputDir, hapOneFastaFile);
					File hapTwoFile = new File(this.outputDir, hapTwoFastaFile);
					logger.info("Generating diploid contig {}", curChrom);
					boolean hasMultipleAlleles = writeDiploidContig(curChrom,
							masterVcfReader.getLineReader(), 
							((IndexedFastaSequenceFile) fastaEntry.getFirst()),
							((Long) fastaEntry.getSecond()).longValue(), hapOneFile, hapTwoFile, masterVcfWriter);
					// A haploid contig keeps only one FASTA file, and only when all its genotypes
					// are homozygous. With any heterozygous genotype, both files stay.
					if(hapChromIds.contains(curChrom)) {
						if(hasMultipleAlleles) {
							logger.warn("Found non-homozygous variant genotypes for haploid contig {}", curChrom);
						} else {
							//Chromosome Y is kept in haplotype two, other haploid contigs in haplotype one
							if((curChrom.equals("Y")) || (curChrom.equals("chrY"))) {
								hapOneFile.delete();
							} else {
								hapTwoFile.delete();
							}
						}
					} else {
						if(!hasMultipleAlleles) {
							//Potential problem in data
							logger.warn("All variants were homozygous for contig {} it may be haploid", curChrom);
						}
					}
				} else {
					//Indicate that the chromosome is being skipped
					logger.info("INFO: Skipping variants from chrom/contig: {}", curChrom);
				}
				
				//Find and skip all variants from the current chromsome
				while(masterVcfReader.getLineReader().hasNext()) {
					String vcfEntry = masterVcfReader.getLineReader().peekLine();
					if(vcfEntry.startsWith(curChrom + '\t')) {
						//Consume all entries matching next chromosome
						masterVcfReader.getLineReader().nextLine();
					} else {
						//Stop skipping
						break;
					}
				}
			}
			logger.info("Done generating diploid genome sequence");
		} catch(PegasusException pe) {
			logger.error("Error during diploid genome creation {}", pe);
			System.exit(-1);
		} catch(IOException ioe) {
			logger.error("IO Error processing VCF files {}", ioe);
			System.exit(-1);
		}
		finally {
			//Close the master vcf reader
			if(masterVcfReader != null) {
				try {
					masterVcfReader.close();
				} catch(IOException ioe) {
					logger.error(CLOSE_ERROR_MESSAGE, ioe);
				}
			}

			if(masterVcfWriter != null) {
				try {
					masterVcfWriter.close();
				} catch(IOException ioe) {
					logger.error(CLOSE_ERROR_MESSAGE, ioe);
				}
			}
		}
	}
	
	
	/**
	 * Builds the same option set that main builds inline.
	 */
	private static Options buildOptions() {
		//Result object containing command-line options
		Options options = null;
		
		//Create options
		Option debug = new Option("debug", false, "Include debugging output in log");
		Option traceDebug = new Option("debugTrace", false, 
				"Include trace-level debugging output in log");
		Option noUseQualOption = new Option("noUseQual", false, "Do NOT use quality scores (if present) " +
				"to produce maximum likelihood assignment of overlapping variants");
		Option noUseFilePriority = new Option("noUseFilePriority", false, "Treat variants from all " +
				"input VCF files equally. Do NOT prioritize inclusion of overlapping variants according " +
				"to order in which VCFs are supplied");
		
		Option seedOption = new Option("seed", true,
				"Seed value for random number generator");
		seedOption.setOptionalArg(false);
		Option seedTimeOption = new Option("seedTime", false,
				"Seed random number generation with system time");
		Option useMatPatOption = new Option(OPT_USE_MAT_PAT, false,
				"Use Maternal and Paternal for haplotype names instead of HapOne/HapTwo");
		Option contigsOption = new Option("contigs", true, "Chromosomes/contigs to process");
		contigsOption.setOptionalArg(false);
		contigsOption.setArgs(Option.UNLIMITED_VALUES);
		
		Option inputVcfOption = new Option(OPT_INPUT_VCFS, true, "Input VCF Filenames");
		inputVcfOption.setOptionalArg(false);
		inputVcfOption.setArgs(Option.UNLIMITED_VALUES);
		
		Option masterVcfOption = new Option (OPT_INPUT_MASTER_VCF, true, "Input Master VCF Filename");
		masterVcfOption.setOptionalArg(false);
		Option refNameOption = new Option(OPT_REF_NAME, true, 
				"Name of reference sequence use to produce haplotypes");
		refNameOption.setOptionalArg(false);
		refNameOption.setRequired(true);
		
		Option sampleNameOption = new Option("sampleName", true,
				"Name of Sample to use to produce haplotypes");
		sampleNameOption.setOptionalArg(false);
		sampleNameOption.setRequired(true);
		
		Option refDirOption = new Option (OPT_REF_DIR, true,
				"Directory where Reference FASTA files are located");
		refDirOption.setOptionalArg(false);
		refDirOption.setRequired(true);
		
		Option refFilesOption = new Option(OPT_REF_FILES, true,
				"Reference Sequence FASTA filename(s)");
		refFilesOption.setOptionalArg(false);
		refFilesOption.setArgs(Option.UNLIMITED_VALUES);

		Option refPrefixOption = new Option(OPT_REF_PREFIX, true,
				"Prefix for Reference Sequence FASTA filenames -- filenames must match <prefix>*.fa");
		refPrefixOption.setOptionalArg(false);
		
		Option outputMasterVcfOption = new Option(OPT_OUTPUT_MASTER_VCF, true,
				"Output Master VCF Filename");
		outputMasterVcfOption.setOptionalArg(false);
		outputMasterVcfOption.setRequired(true);

		Option outputDirOption = new Option(OPT_OUTPUT_DIR, true,
				"Path to directory where output files should be saved");
		outputDirOption.setOptionalArg(false);
		outputDirOption.setRequired(true);
		
		
		//Create option objects
	    options = new Options();
	    OptionGroup debugOptionsGroup = new OptionGroup();
	    debugOptionsGroup.addOption(debug);
	    debugOptionsGroup.addOption(traceDebug);
	    options.addOptionGroup(debugOptionsGroup);
	    
	    OptionGroup randomOptionsGroup = new OptionGroup();
	    randomOptionsGroup.setRequired(false);
	    randomOptionsGroup.addOption(seedOption);
	    randomOptionsGroup.addOption(seedTimeOption);
	    options.addOptionGroup(randomOptionsGroup);
	    
	    options.addOption(noUseQualOption);
	    options.addOption(noUseFilePriority);
	    options.addOption(refNameOption);
	    options.addOption(sampleNameOption);
	    options.addOption(useMatPatOption);
	    options.addOption(contigsOption);
	    options.addOption(inputVcfOption);
	    options.addOption(masterVcfOption);
	    options.addOption(refDirOption);
	    
	    OptionGroup refRequirementGroup = new OptionGroup();
	    //Define it as required because we'll check if either is specified
	    refRequirementGroup.addOption(refFilesOption);
	    refRequirementGroup.addOption(refPrefixOption);
	    refRequirementGroup.setRequired(true);
	    options.addOptionGroup(refRequirementGroup);
	    
	    options.addOption(outputMasterVcfOption);
	    options.addOption(outputDirOption);
	    
	    return options;
	}

	public static void main(String[] cmdLineArgs) {
		PersonalGenomeCreator haplotypeGenerator = null;
		
		//Default values
		long seed = 137L;
		boolean useQuality = true;
		boolean useFilePriority = true;
		boolean useMatPat = false;
		String[] refFiles = null;
		String refPrefix = null;
		String[] contigs = {};
		String[] inputVcfs = null;
		
		Option debug = new Option("debug", false, "Include debugging output in log");
		Option traceDebug = new Option("debugTrace", false, 
				"Include trace-level debugging output in log");
		Option noUseQualOption = new Option("noUseQual", false, "Do NOT use quality scores (if present) " +
				"to produce maximum likelihood assignment of overlapping variants");
		Option noUseFilePriority = new Option("noUseFilePriority", false, "Treat variants from all " +
				"input VCF files equally. Do NOT prioritize inclusion of overlapping variants according " +
				"to order in which VCFs are supplied");
		
		Option seedOption = new Option("seed", true,
				"Seed value for random number generator");
		seedOption.setOptionalArg(false);
		Option seedTimeOption = new Option("seedTime", false,
				"Seed random number generation with system time");
		Option useMatPatOption = new Option(OPT_USE_MAT_PAT, false,
				"Use Maternal and Paternal for haplotype names instead of HapOne/HapTwo");
		Option contigsOption = new Option("contigs", true, "Chromosomes/contigs to process");
		contigsOption.setOptionalArg(false);
		contigsOption.setArgs(Option.UNLIMITED_VALUES);
		
		Option inputVcfOption = new Option(OPT_INPUT_VCFS, true, "Input VCF Filenames");
		inputVcfOption.setOptionalArg(false);
		inputVcfOption.setArgs(Option.UNLIMITED_VALUES);
		
		Option masterVcfOption = new Option (OPT_INPUT_MASTER_VCF, true, "Input Master VCF Filename");
		masterVcfOption.setOptionalArg(false);
		Option refNameOption = new Option(OPT_REF_NAME, true, 
				"Name of reference sequence use to produce haplotypes");
		refNameOption.setOptionalArg(false);
		refNameOption.setRequired(true);
		
		Option sampleNameOption = new Option("sampleName", true,
				"Name of Sample to use to produce haplotypes");
		sampleNameOption.setOptionalArg(false);
		sampleNameOption.setRequired(true);
		
		Option refDirOption = new Option (OPT_REF_DIR, true,
				"Directory where Reference FASTA files are located");
		refDirOption.setOptionalArg(false);
		refDirOption.setRequired(true);
		
		Option refFilesOption = new Option(OPT_REF_FILES, true,
				"Reference Sequence FASTA filename(s)");
		refFilesOption.setOptionalArg(false);
		refFilesOption.setArgs(Option.UNLIMITED_VALUES);

		Option refPrefixOption = new Option(OPT_REF_PREFIX, true,
				"Prefix for Reference Sequence FASTA filenames -- filenames must match <prefix>*.fa");
		refPrefixOption.setOptionalArg(false);
		
		Option outputMasterVcfOption = new Option(OPT_OUTPUT_MASTER_VCF, true,
				"Output Master VCF Filename");
		outputMasterVcfOption.setOptionalArg(false);
		outputMasterVcfOption.setRequired(true);

		Option outputDirOption = new Option(OPT_OUTPUT_DIR, true,
				"Path to directory where output files should be saved");
		outputDirOption.setOptionalArg(false);
		outputDirOption.setRequired(true);
		
		
		//Create option objects
	    Options options = new Options();
	    // The group makes debug and debugTrace mutually exclusive.
	    OptionGroup debugOptionsGroup = new OptionGroup();
	    debugOptionsGroup.addOption(debug);
	    debugOptionsGroup.addOption(traceDebug);
	    options.addOptionGroup(debugOptionsGroup);
	    
	    OptionGroup randomOptionsGroup = new OptionGroup();
	    randomOptionsGroup.setRequired(false);
	    randomOptionsGroup.addOption(seedOption);
	    randomOptionsGroup.addOption(seedTimeOption);
	    options.addOptionGroup(randomOptionsGroup);
	    
	    options.addOption(noUseQualOption);
	    options.addOption(noUseFilePriority);
	    options.addOption(refNameOption);
	    options.addOption(sampleNameOption);
	    options.addOption(useMatPatOption);
	    options.addOption(contigsOption);
	    options.addOption(inputVcfOption);
	    options.addOption(masterVcfOption);
	    options.addOption(refDirOption);
	    
	    // The required group demands exactly one of refFiles or refPrefix. commons-cli rejects
	    // both with a ParseException.
	    OptionGroup refRequirementGroup = new OptionGroup();
	    //Define it as required because we'll check if either is specified
	    refRequirementGroup.addOption(refFilesOption);
	    refRequirementGroup.addOption(refPrefixOption);
	    refRequirementGroup.setRequired(true);
	    options.addOptionGroup(refRequirementGroup);
	    
	    options.addOption(outputMasterVcfOption);
	    options.addOption(outputDirOption);
	    
	    //Create parser instance
	    Parser parser = new BasicParser();
	    //Parse command-line arguments
	    CommandLine inputContainer = null;
	    try {
	    	HelpFormatter helpFormatter = new HelpFormatter();
	    	inputContainer = parser.parse(options, cmdLineArgs);

		    //Adjust logging level if requested
		    if(inputContainer.hasOption("debug")) {
		    	ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
		    	rootLogger.setLevel(Level.DEBUG);
		    }
		    else if(inputContainer.hasOption("debugTrace")) {
		    	ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
		    	rootLogger.setLevel(Level.TRACE);
		    }
		   
		    //Make sure that necessary options have been provided
		    //Check that output directory exists
			String outputDir = inputContainer.getOptionValue(OPT_OUTPUT_DIR);
			if(new File(outputDir).exists() == false) {
				logger.error("Output Directory not found: {}", outputDir);
				System.exit(-1);
			}
		    
			//Reference and sample names
		    String refName = inputContainer.getOptionValue(OPT_REF_NAME);
		    String sampleName = inputContainer.getOptionValue("sampleName");
			
		    //Check for master VCF
		    String masterVcfPath = null;
		    String outputMasterName = null;
		    if(inputContainer.hasOption(OPT_INPUT_MASTER_VCF)) {
			   	//Get master VCF -- check that it at least exists
			   	masterVcfPath = inputContainer.getOptionValue(OPT_INPUT_MASTER_VCF);
			   	if(new File(masterVcfPath).exists() == false) {
			   		logger.error("File not found: {}", masterVcfPath);
			   		System.exit(-1);
			   	}
		    } else {
		    	//Output name needed by haplotype assignment class
				StringBuilder outputMasterBuff = new StringBuilder();
				outputMasterBuff.append(MASTER_PREFIX).append(sampleName).append(HAP_ASGN_SUFFIX)
								.append(".vcf");
				outputMasterName = outputMasterBuff.toString();	
					
				//Update master VCF path
				masterVcfPath = new File(outputDir, outputMasterName).getAbsolutePath();
		    }
		    
		    //Adjust haplotype naming if requested
			if(inputContainer.hasOption(OPT_USE_MAT_PAT)) {
		    	useMatPat = true;
		    }
		    
			//Check contigs
		    if(inputContainer.hasOption("contigs")) {
		    	contigs = inputContainer.getOptionValues("contigs");
		    }
		    
		    //Check if input VCF files were provided
		    if(inputContainer.hasOption(OPT_INPUT_VCFS)) {	    	
			    //Check that input VCF files exist
			    inputVcfs = inputContainer.getOptionValues(OPT_INPUT_VCFS);
			    for(String file: inputVcfs) {
			    	if(new File(file).exists() == false) {
			    		logger.error("File not found: {}", file);
			    		System.exit(-1);
			    	}
			    }
		    }
		    
		    //Check FASTA reference parameters
		    String refDir = inputContainer.getOptionValue(OPT_REF_DIR);
			File refDirFile = new File(refDir);
			if(refDirFile.exists() == false) {
				logger.error("Directory not found: {}", refDir);
				System.exit(-1);
			}
			else if(refDirFile.isDirectory() == false) {
				logger.error("Supplied Reference Directory is a file not a directory: {}", refDir);
				System.exit(-1);
			}
			
			//FASTA files -- must be one or the other will be required, and both should not be specified
			if(inputContainer.hasOption(OPT_REF_FILES)) {
				refFiles = inputContainer.getOptionValues(OPT_REF_FILES);
				
				//Check each individual file
				for(String next: refFiles) {
					File refFile = new File(refDir, next);
					if(refFile.exists() == false) {
						logger.error("File not found: {}", refFile.getPath());
						System.exit(-1);
					}
				}
			}
			else {
				//Read prefix
				refPrefix = inputContainer.getOptionValue(OPT_REF_PREFIX);
			}
			
			//Output master VCF name
			String outputMasterVcfFileName = inputContainer.getOptionValue(OPT_OUTPUT_MASTER_VCF);

							
			//Update information related to haplotype assignment
		    if(inputContainer.hasOption(OPT_INPUT_MASTER_VCF)) { 
		    	//Warn if options not associated with master VCF were specified
		    	if(inputContainer.hasOption("seed")) {
		    		logger.warn("Ignoring option \"{}\" because input Master VCF was provided and haplotype assignment is already complete.",
							 "seed");
		    	}
		    	if(inputContainer.hasOption("seedTime")) {
		    		logger.warn("Ignoring option \"{}\" because input Master VCF was provided and haplotype assignment is already complete.",
							 "seedTime");
		    	}
		    	if(inputContainer.hasOption("noUseQual")) {
		    		logger.warn("Ignoring option \"{}\" because input Master VCF was provided and haplotype assignment is already complete.",
							 "noUseQual");
		    	}
		    	if(inputContainer.hasOption("noUseFilePriority")) {
		    		logger.warn("Ignoring option \"{}\" because input Master VCF was provided and haplotype assignment is already complete.",
							 "noUseFilePriority");
		    	}
		    }
		    else {   	
		    	//Check if we have at least one VCF
			    if(inputContainer.hasOption(OPT_INPUT_VCFS)) { 
			    	//Determine seed value to use
					if(inputContainer.hasOption("seed")) {
						seed = Long.parseLong(inputContainer.getOptionValue("seed"));
					}
					else if(inputContainer.hasOption("seedTime")) {
						seed = System.currentTimeMillis();
					}
					else {
						seed = 137L;
					}
					
					//Does user want to ignore quality scores?
		    		if(inputContainer.hasOption("noUseQual")) {
		    			useQuality = false;
		    		}
					
				    //Set the flag indicating whether alleles from earlier files should take priority if overlapping
				    if(inputContainer.hasOption("noUseFilePriority")) {
				    	useFilePriority = false;
				    }
				}
		    	else {
		    		logger.error("Input VCF(s) required to perform haplotype assignment. " +
		    				"\"{}\" option must be specified.", OPT_INPUT_VCFS);
		    		helpFormatter.printHelp(USAGE, options);
		    		System.exit(-1);
		    	}
		    }
		    

		    //All of the necessary checks have been performed -- proceed with producing the master VCF if necessary
		    logger.info("Command Line Arguments: {}", StringUtils.join(cmdLineArgs, " "));
			try {
				//Create haplotype generator
				haplotypeGenerator = new PersonalGenomeCreator(masterVcfPath, inputVcfs, refName,
														 sampleName, refDir, refFiles, refPrefix,
														 outputMasterVcfFileName, outputDir, 
														 useMatPat, contigs);
			} catch(PegasusException pe) {
				logger.error("{}", pe);
				System.exit(-1);
			}
			
			boolean haplotypeAssignmentSuccess = false;
			
			//Skip haplotype assignment if it is not necessary
			if(inputContainer.hasOption(OPT_INPUT_MASTER_VCF)) {
				haplotypeAssignmentSuccess = true;
			}
			else {
				try {
					logger.info("Generating haplotype assignments");
					HaplotypeAssignmentPicker haplotypeAssigner = new HaplotypeAssignmentPicker(sampleName,
							   inputVcfs, outputDir, outputMasterName, useQuality, 
							   useFilePriority);
					haplotypeAssigner.setFastaContigs(haplotypeGenerator.fastaByContig);
					
					if(contigs.length == 0) {
						// toArray with a zero-length array returns a new array sized to the key
						// set. The generator's own requestedContigs stays empty and is filled the
						// same way in generateDiploidGenome.
						contigs = (String[]) haplotypeGenerator.fastaByContig.keySet().toArray(contigs);		
					}
					haplotypeAssigner.runAssignment(contigs, seed);
					
					logger.info("Done generating haplotype assignments");
					//Indicate success
					haplotypeAssignmentSuccess = true;
					
				} catch(PegasusException pe) {
					logger.error("Error occurred during Haplotype Assignment {}", pe);
					System.exit(-1);
				} catch(IOException ioe) {
					logger.error("Error occurred during Haplotype Assignment {}", ioe);
					System.exit(-1);
				}
			}
			if(haplotypeAssignmentSuccess) {
				haplotypeGenerator.generateDiploidGenome();
			} else {
				logger.error("Error occurred during Haplotype Assignment");
				System.exit(-1);
			}
		    
		    //No errors encountered -- return normally
		    return;

	    } catch(ParseException pe) {
	    	logger.error("Error parsing command line arguments {}", pe);
	    	System.exit(-1);
	    }
	}
}
