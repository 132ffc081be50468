package edu.mit.compbio.pegasus.genome;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Sets;

import edu.mit.compbio.pegasus.datatypes.var.IndexedVcfReader;
import edu.mit.compbio.pegasus.datatypes.var.VcfColumn;
import edu.mit.compbio.pegasus.datatypes.var.VcfHeaderLines;
import edu.mit.compbio.pegasus.io.BufferedReaderI;
import edu.mit.compbio.pegasus.util.GenomicUtils;
import edu.mit.compbio.pegasus.util.Pair;
import edu.mit.compbio.pegasus.util.PegasusException;

import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.reference.FastaSequenceIndex;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.variant.variantcontext.writer.VariantContextWriter;
import htsjdk.variant.variantcontext.writer.VariantContextWriterBuilder;
import htsjdk.variant.vcf.VCFFileReader;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HaplotypeAssignmentPicker {

	private static Logger LOG = LoggerFactory.getLogger(HaplotypeAssignmentPicker.class);

	private static String closeErrorMessage = "Error closing i/o resource";
    private static String lineSeparator = GenomicUtils.lineSeparator;
    
	private static String usageText;
	static	{
		String scriptName = "java -jar HaplotypeAssignmentProgram.jar";
		StringBuffer bldr = new StringBuffer();
		bldr.append(scriptName);
		bldr.append(" [OPTION]... <input_vcf_filename>...");
		usageText = bldr.toString();
	}
	
/*------	var specific options	------*/
	private static String debugOption = "debug";
	private static String debugTraceKey = "debugTrace";
	
	private static String BRUTE_FORCE_KEY = "bruteForce";
	
	private static String SAMPLE_NAME_KEY = "sampleName";

	private static String seedKey = "seed";
	private static String seedTimeKey = "seedTime";
	
	private static String contigsOption = "contigs";
	private static String OUTPUT_DIR_KEY = "outputDir";
	private static String outputMasterVcfOption = "outputMasterVCF";	// If specified, the name of the master VCF output file.
	/** If false (default), use reported qual. values when selecting between duplicate entries.
	 */
	private static String noUseQualOption = "noUseQual";
	/** If false (default), use file ordering as a secondary priority order when selecting between 
	 * duplicate entries if not specified or the quality values were equal
	 */
	private static String noUseFilePriorityOption = "noUseFilePriority";
	/** If false (default), update the genotypes with original genotype info before writing the
	 * master VCF file
	 */
	private static String noUpdateGenotypeOption = "noUpdateGenotype";
	
	/* Relevant options for Reference Sequences */
	private static String refDirOption = "refDir";
	private static String refFilesOption = "refFiles";
	private static String refPrefixKey = "refPrefix";
/*------	end var specific options	------*/

    /*------	id generation options	------*/
	/** Boolean, generate new sequential IDs for record IDs that are '.' or non-unique
	 */
	private static String noGenerateIdsOption = "noGenerateIDs";

	/** 	The integer id to start numbering from.
	 */
	private static String idStartNumberOption = "idStartNumber";
	/** 	String, the prefix for the integer id
	 */
	private static String idPrefixOption = "idPrefix";
    /*------	end id generation options	------*/

/********	start default primitive variables	********/
	private static final boolean throwGuard = false;
	private static long defaultSeed = 137;
	
	private static boolean enabledByDefault = true;
	
	private static boolean enabled2 = true;
	private static boolean useQualByDefault = true;
	private static boolean useFilePriorityByDefault = true;
/********	end primitive variables	********/

/********	start default String sequences	********/	
	private static int defaultStartValue = 1;
	private static String programName = "Pegasus";
	private static String compoundLabel = "Compound";
	/**
	 * At least eight digits, zero-padded: 42 formats as "00000042".
	 */
	private static DecimalFormat ID_FORMAT = new DecimalFormat("00000000");
	private static String baseSeparator = ".";
	private static String extensionSeparator = ".";
	
	private static String omittedSuffix = ".omitted.vcf";
	private static String assignedSuffix = ".assigned.vcf";
	private static String masterPrefix = "master.";
	private static String haplotypeAssignmentSuffix = ".hap_asgn.vcf";
/********	end String sequences	********/

	private static String colon = ":";
	private static String emptyString = "";

	private static int wrapWidth = 62;
	
	private static char noCallBase = 'N';
/********	end default primitive variables	********/

/********	start seedable random number generator	********/
	private boolean bruteForce = false;
	private Random random = new Random();
/********	end seedable random number generator	********/

/********	start id generator flags/params	********/
	private boolean generateIds = true;
	private int filePriority = 1;
	private String idPrefix = "Pegasus";
	
	private String sampleName;
/********	end id generator flags/params	********/

	/** The number of input VCF files being combined
	 */
	private int fileCount;
	
	private boolean[] filesDone;

	private boolean enabled = true;
	boolean generateIds2 = true;
	boolean updateGenotypes = true;
	
/********	start i/o fields	********/
	private String[] inputVcfPaths;
	private String outputDir;
	private String masterVcfName;

	private String[] omittedPaths;
	private String[] assignedPaths;

	private IndexedVcfReader[] readers;
/********	end i/o fields	********/

	private int[] fileIndexes;
	
	private int assignedCount = 0;
	
	private int indelOverlapCount = 0;

/********	start reference sequence lookup tables	********/
	private LinkedHashMap contigMap = null;
	
/********	end reference sequence lookup tables	********/

	public HaplotypeAssignmentPicker(String sampleName, String[] inputVcfPaths, String outputDir, String masterVcfName, boolean generateIds, boolean updateGenotypes) {
		// Building the object writes the master VCF header at once, so the master file in
		// outputDir is created or overwritten here even if nothing else runs.
		super();
		this.sampleName = sampleName;
		this.inputVcfPaths = inputVcfPaths;
		this.outputDir = outputDir;
		this.masterVcfName = masterVcfName;
		this.fileCount = inputVcfPaths.length;
		
		this.filesDone = new boolean[fileCount];
		
		this.generateIds2 = generateIds;
		this.updateGenotypes = updateGenotypes;

		/* Make header for merged VCF file */
		this.writeMergedHeader();
	}

	/**	Sets whether the program generates new ids or uses the id from the specified file
	 */
	private void setSourceSettings(boolean generateIds, int filePriority, String idPrefix) {
		this.generateIds = generateIds;
		this.filePriority = filePriority;
		this.idPrefix = idPrefix;		
	}

	/** Reads the indexes of the FASTA reference files.
	 *  Chromosome/Contig names are read from the FASTA Index file for each file
	 */
	private void loadFastaReferences(String dir, String[] fileNames, String prefix) {
		/* Load all the fasta files w/ references to the chromosomes/contigs. */
		List list = new ArrayList();		/* list of File instances */
		// With no file names given, every file in dir matching prefix*extension is used, for each
		// known FASTA extension.
		if (fileNames == null) {
			for (int i = 0; i < PersonalGenomeCreator.FASTA_EXTENSIONS.length; i++) {
				list.addAll(FileUtils.listFiles(new File(dir), new WildcardFileFilter(
						prefix + '*' + PersonalGenomeCreator.FASTA_EXTENSIONS[i]), null));
			}
			// The process exits when nothing matches; it does not return an empty map.
			if (list.isEmpty()) {
				LOG.error("No Reference FASTA files found matching {}*{} in directory: {}", prefix,
						Arrays.toString(PersonalGenomeCreator.FASTA_EXTENSIONS), dir);
				System.exit(-1);
			} else {
				LOG.info("Found FASTA files:{}{}", lineSeparator, StringUtils.join(list, lineSeparator));
			}
		} else {
			for (String fileName : fileNames) {
				list.add(new File(dir, fileName));
			}
		}

		/* Make sure all the specified files have Fasta Index files. */
		File faFile;
		String faPath;
		// All ".fai" files are checked before any FASTA is opened, so an exit here leaves no open
		// files behind.
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			faFile = (File) iter.next();
			faPath = faFile.getAbsolutePath() + ".fai";

			if (!new File(faPath).exists()) {
				LOG.error(
						"Unable to find an index file:{}{}{}for the reference FASTA file:{}{}{}"
								+ "An index may be generated with \"samtools faidx\"", lineSeparator, faPath, lineSeparator,
						lineSeparator, faFile.getPath(), lineSeparator);
				System.exit(-1);
			}
		}

		File indexFile;
		List contigIndex;
		IndexedFastaSequenceFile fastaFile;
		FastaSequenceIndex index;
		// Maps each contig name to a Pair of (open indexed FASTA, second value of the index pair),
		// in index order across files.
		LinkedHashMap map = new LinkedHashMap();
		try {
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				faFile = (File) iter.next();
				/* chromsomeIndex contains chromosome, sequence-length pairs in the order listed in the index */
				contigIndex = PersonalGenomeCreator.readFastaIndex(indexFile = new File(faFile.getAbsolutePath() + ".fai"));
				/* Open Fasta as an indexed file */
				index = new FastaSequenceIndex(indexFile);
				fastaFile = new IndexedFastaSequenceFile(faFile, index);
				/* Add each (chr, IndexedFastaFile) key-value pair to the map */
				for (Iterator iter2 = contigIndex.iterator(); iter2.hasNext();) {
					Pair pair = (Pair) iter2.next();
					// A contig listed in two FASTA files ends the process, so every contig maps to
					// exactly one file.
					if (!map.containsKey(pair.getFirst())) {
						map.put(pair.getFirst(), new Pair(fastaFile, pair.getSecond()));
					} else {
						LOG.error("Multiple FASTA files for chromosome/contig: {}{}{}{}{}",
								pair.getFirst(), lineSeparator, map.get(pair.getFirst()).toString(), lineSeparator, faFile.getPath());
						System.exit(-1);
					}
				}
			}
		} catch (IOException | ParseException ex) {
			LOG.error("Error reading from FASTA index file: {}", ex);
			/* In case of error, need to close all FASTA files */
			for (Iterator iter = map.values().iterator(); iter.hasNext();) {
				try {
					((IndexedFastaSequenceFile) ((Pair) iter.next()).getFirst()).close();
				} catch (IOException e) {
					LOG.error(closeErrorMessage, ex);
				}
			}
			System.exit(-1);
		}
		// contigMap is replaced only when every index loaded; error paths exit before this line.
		this.contigMap = map;
	}

	/** Writes the header of the master VCF file: a copy of the header of the single input file,
	 * or else the merged headers of all input files with the compound annotation lines added.
	 */	
	private void writeMergedHeader() {
		try {
			File outputFile = new File(this.outputDir, this.masterVcfName);
			// A single input has its header copied verbatim, so the compound INFO and FORMAT lines
			// added below appear only with several inputs.
			if (this.inputVcfPaths.length == 1) {
				/* Copy header from the one input file */
				final IndexedVcfReader reader = new IndexedVcfReader(this.inputVcfPaths[0]);
				final BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
				try {
					for (Iterator iter = reader.getHeaderLines().iterator(); iter.hasNext();) {
						writer.write((String)iter.next());
						writer.newLine();					
					}
				} finally {
					reader.close();
					writer.close();
				}
			} else {
				List fileList = new ArrayList(this.inputVcfPaths.length);
				SAMSequenceDictionary dict = null;
				List sampleNames = new ArrayList();
				// The merged header carries one sample column, sampleName, whatever samples the
				// inputs hold.
				sampleNames.add(this.sampleName);
				for (int i = 0; i < this.inputVcfPaths.length; i++) {
					final VCFFileReader reader = new VCFFileReader(new File(this.inputVcfPaths[i]), false);
					final VCFHeader header; 
					try {
						header = reader.getFileHeader();
					} finally {
						reader.close();
					}
					// The dictionary starts from the first file's; later files only append contigs
					// not yet present, so the first file's order is kept.
					if (dict == null) dict = header.getSequenceDictionary();
					else {
						/* Add any new sequences to the dictionary */
						for (Iterator iter = header.getSequenceDictionary().getSequences().iterator(); iter.hasNext();) {
							SAMSequenceRecord record = (SAMSequenceRecord) iter.next();
							if (dict.getSequence(record.getSequenceName()) == null) {
								dict.addSequence(record);
							}
						}
					}
					fileList.add(reader.getFileHeader());
				}
				final VariantContextWriterBuilder builder = new VariantContextWriterBuilder();
				builder.setOutputFile(outputFile);
				builder.setReferenceDictionary(dict);
				// Drops the builder's default options, so only the output file and dictionary set
				// here apply.
				builder.clearOptions();
				final VariantContextWriter writer = builder.build();
				try {
					final VCFHeader mergedHeader = new VCFHeader(
							VCFUtils.smartMergeHeaders(fileList, false),
							sampleNames
					);
					/* TODO: modify header to indicate what the actual content per column will be
					 * e.g. what subfields are present in INFO field
					 * 		what subfields are present in each GENOTYPE field
					 */
					mergedHeader.addMetaDataLine(new VCFHeaderLine(VcfColumn.INFO.toString(), VcfHeaderLines.compoundIdsHeader));
					mergedHeader.addMetaDataLine(new VCFHeaderLine(VcfColumn.INFO.toString(), VcfHeaderLines.compoundPosHeader));
					mergedHeader.addMetaDataLine(new VCFHeaderLine(VcfColumn.INFO.toString(), VcfHeaderLines.compoundGtsHeader));
					mergedHeader.addMetaDataLine(new VCFHeaderLine(VcfColumn.INFO.toString(), VcfHeaderLines.compoundQualsHeader));
					mergedHeader.addMetaDataLine(new VCFHeaderLine(VcfColumn.INFO.toString(), VcfHeaderLines.compoundPhaseSetsHeader));
					mergedHeader.addMetaDataLine(new VCFHeaderLine(VcfColumn.FORMAT.toString(), VcfHeaderLines.gtOriginalHeader));
					mergedHeader.addMetaDataLine(new VCFHeaderLine(VcfColumn.FORMAT.toString(), VcfHeaderLines.pgtaHeader));
					
					writer.writeHeader(mergedHeader);
				}
				finally {
					writer.close();
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private void setBruteForceMode(boolean bruteForce) {
		this.bruteForce = bruteForce;
	}

/*************  Start Getter/Setter Methods *********************/
	public final void setFastaContigs(LinkedHashMap contigMap) {
		this.contigMap = contigMap;
	}
	
	/** Opens a reader for each VCF path; if any file cannot be found, throws an exception
	 * listing the missing files.
	 */
	private static IndexedVcfReader[] openVcfFiles(String[] paths) {
		try {
			// Missing files are collected rather than failing on the first one, so a single
			// exception names them all.
			LinkedList errList = null;
			IndexedVcfReader[] readers = new IndexedVcfReader[paths.length];
			for (int i = 0; i < paths.length; i++) {
				try {
					readers[i] = new IndexedVcfReader(paths[i]);
				} catch (FileNotFoundException ex) {
					if (errList == null) {
						errList = new LinkedList();
					}
					errList.add(new Pair(paths[i], ex));
				}
			}
			if (errList != null) {
				StringBuffer bldr = new StringBuffer(
						new StringBuilder("The following VCF file(s) could not be found:").append(lineSeparator).toString());
				for (Iterator iter = errList.iterator(); iter.hasNext();) {
					bldr.append((String) ((Pair) iter.next()).getFirst() + lineSeparator);
				}
				// The cause attached is the exception of the first missing file only.
				throw new PegasusException(bldr.toString(), (Throwable) ((Pair) errList.getFirst()).getSecond());
			}
			return readers;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Returns {omitted path, assigned path} in outputDir for one input VCF. A trailing ".vcf" is
	 * dropped first: "/data/s1.vcf" gives outputDir/s1.omitted.vcf and outputDir/s1.assigned.vcf.
	 */
	private String[] outputPathsFor(String vcfPath) {
		File vcf = new File(vcfPath);
		String vcfName = vcf.getName();
		int length = vcfName.length();
		// Only an exact ".vcf" ending is stripped, so "s1.vcf.gz" keeps its whole name as the
		// base.
		if (vcfName.endsWith(".vcf")) {
			vcfName = vcfName.substring(0, length - 4);
		}
		String vcfBaseName = vcfName;
		StringBuffer bldr = new StringBuffer();
		bldr.append(this.outputDir).append(File.separator).append(vcfBaseName).append(omittedSuffix);
		String outputPath = bldr.toString();
		bldr.setLength(0);
		bldr.append(this.outputDir).append(File.separator).append(vcfBaseName).append(assignedSuffix);
		String assignedPath = bldr.toString();
		return new String[]{outputPath, assignedPath};
	}

	/**
	 * Needs this.readers opened in the same order as inputVcfPaths, because header i is copied
	 * into the output files of path i.
	 */
	private void writeOutputHeaders() {
		try {
			this.omittedPaths = new String[this.inputVcfPaths.length];
			this.assignedPaths = new String[this.inputVcfPaths.length];
		
			LinkedList errList = null;	/* list of filname, exception pairs */
			
			/* Copy in the header of each VCF file to the omitted and assigned VCF files for that source. */
		
			for (int i = 0; i < this.inputVcfPaths.length; i++) {
				String[] paths = this.outputPathsFor(this.inputVcfPaths[i]);
				this.omittedPaths[i] = paths[0];
				this.assignedPaths[i] = paths[1];
				
				// The same header lines go into both the omitted and the assigned file of a
				// source.
				ImmutableList headerList = this.readers[i].getHeaderLines();
				try {
					FileUtils.writeLines(new File(this.omittedPaths[i]), headerList);
				} catch (IOException ex) {
					LOG.error("Error while opening/writing VCF Header lines to omitted VCF File: {}", this.omittedPaths[i]);
					if (errList == null) {
						errList = new LinkedList();
					}
					errList.add(new Pair(this.omittedPaths[i], ex));
				}
				try {
					FileUtils.writeLines(new File(this.assignedPaths[i]), headerList);
				} catch (IOException ex) {
					LOG.error("Error while opening/writing VCF Header lines to assigned VCF File: {}", this.assignedPaths[i]);
					if (errList == null) {
						errList = new LinkedList();
					}
					errList.add(new Pair(this.assignedPaths[i], ex));
				}
			}
			if (errList != null) {
				StringBuffer bldr = new StringBuffer(
						new StringBuilder("Errors occured writing headers for the following VCF file(s):").append(lineSeparator).toString());
				for (Iterator iter = errList.iterator(); iter.hasNext();) {
					bldr.append((String) ((Pair) iter.next()).getFirst() + lineSeparator);
				}
				// A write failure does not stop the loop; every failed path is listed, and the
				// first failure is the cause.
				throw new PegasusException(bldr.toString(), (Throwable) ((Pair) errList.getFirst()).getSecond());
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/** Returns the chromosome/contig names to process: the order of the first VCF file, with the
	 * contigs found only in the other files placed consistently with the order of those files.
	 */
	private String[] sortContigs() {
		try {
			// Insertion order matters: this set becomes the contig order of the first file.
			LinkedHashSet chrSet = new LinkedHashSet();
			
			IndexedVcfReader reader;
			BufferedReaderI lineReader;
		
			String line, chr;
			String[] fields;
			String prevChr = emptyString;
			/* Scan the first VCF file, and add each new chromosome to the result list */
			reader = this.readers[0];
			// The scan starts from the start of the file, header included; header lines are
			// skipped below.
			reader.seekTo(0);
			lineReader = reader.getLineReader();
			while (lineReader.hasNext()) {
				line = lineReader.nextLine();
				if (line.startsWith("##")) {
					continue;	/* Ignore header lines */
				} else if (line.startsWith("#CHROM\t")) continue;	/* TODO: assert that the column header matches the expected header */
				// A limit of 2 splits only at the first tab, which is enough to reach CHROM.
				fields = StringUtils.split(line, "\t", 2);
				// A contig is recorded when its first run of records begins; a later run of the
				// same contig does not move it.
				if (!fields[VcfColumn.CHROM.ordinal()].equals(prevChr) && !chrSet.contains(fields[VcfColumn.CHROM.ordinal()])) {
					chrSet.add(fields[VcfColumn.CHROM.ordinal()]);
					prevChr = fields[VcfColumn.CHROM.ordinal()];
				}
			}

			/* Collect the order relations between the chromosomes of all other files */
			reader.seekTo(0);
			// unsortedSet holds contigs missing from the first file. predecessorMap maps such a
			// contig to every contig seen before it in some other file. successorMap maps every
			// contig to all contigs seen after it. Multimap values act as sets, so repeats across
			// files collapse.
			HashSet unsortedSet = new HashSet();
			LinkedHashMultimap predecessorMap = LinkedHashMultimap.create();
			LinkedHashMultimap successorMap = LinkedHashMultimap.create();
			for (int j = 1; j < this.readers.length; j++) {
				
				/* Obtain the order of chromosomes for this VCF file */
				reader = this.readers[j];
				reader.seekTo(0);
				lineReader = reader.getLineReader();
				
				prevChr = emptyString;
				LinkedList order = new LinkedList();
				LinkedList seenItems = new LinkedList();
				while (lineReader.hasNext()) {
					line = lineReader.nextLine();

					if (line.startsWith("##")) continue;	/* Ignore header lines */
					else if (line.startsWith("#CHROM\t")) continue;	/* TODO: assert that the column header matches the expected header */

					fields = StringUtils.split(line, "\t", 2);
					// Consecutive records on the same contig count as one occurrence.
					if (fields[VcfColumn.CHROM.ordinal()].equals(prevChr)) continue;
					
					chr = fields[VcfColumn.CHROM.ordinal()];
					// Predecessors are stored only for contigs missing from the first file; those
					// from the first file are already ordered.
					if (!chrSet.contains(chr)) {
						unsortedSet.add(chr);
						if (!order.isEmpty()) {
							// order holds every contig seen earlier in this file, first-file
							// contigs included.
							predecessorMap.putAll(chr, order);
						}
					}
					/* Record chr as a successor of every chromosome seen earlier in this file */
					Iterator seenIter = seenItems.iterator();
					while (seenIter.hasNext()) {
						String seenStr = (String) seenIter.next();
						successorMap.put(seenStr, chr);
					}
					// order and seenItems grow together, so both hold the contigs seen so far in
					// this file.
					order.add(chr);
					seenItems.add(chr);
					prevChr = fields[VcfColumn.CHROM.ordinal()];
				}
			}
			
			// When every contig appears in the first file, its order is returned unchanged.
			if (!unsortedSet.isEmpty()) {
				/* Merge the chromosomes missing from the first file into its order; conflicting orders are an error */
				LinkedHashSet workingChrSet = new LinkedHashSet();
				// addSet holds the first-file contigs not yet placed; each is removed as it is
				// appended to workingChrSet.
				Set addSet = new LinkedHashSet(chrSet);

				Iterator workingIter = addSet.iterator();
				
				boolean interrupt = false;
				
				Set nodesToAdd;
				// Each round places the missing contigs that fit before the next first-file
				// contig, then appends that contig. The first round starts empty, so missing
				// contigs without predecessors come before the first file's first contig.
				while (workingIter.hasNext() && !interrupt) {
					
					/* Add the next set if possible
					 * i.e. if all its predecessors have been added & all its successors have not yet been added */
					nodesToAdd = new LinkedHashSet();
					
					String node;
					for (Iterator iter = unsortedSet.iterator(); iter.hasNext();) {
						node = (String) iter.next();
						// A candidate needs every predecessor already placed and every successor
						// still in addSet, that is, a first-file contig not yet placed.
						if (workingChrSet.containsAll(predecessorMap.get(node))
								&& (addSet.containsAll(successorMap.get(node)))) {
							/* if node is satisfied, and still needs to be added */
							nodesToAdd.add(node);
						}
					}

					Set nodeSet;
					while (!nodesToAdd.isEmpty()) {
						// Ties are broken by String order, since the TreeSet sets the order in
						// which the survivors are added.
						TreeSet sortedNodes = new TreeSet(nodesToAdd);
						for (Iterator iter = nodesToAdd.iterator(); iter.hasNext();) {
							node = (String) iter.next();
							if (!Collections.disjoint(nodeSet = predecessorMap.get(node), nodesToAdd)) {
								/* A node with a predecessor among the candidates has to wait for it */
								sortedNodes.remove(node);
							}
							/* Successors of a candidate have to wait for it as well */
							sortedNodes.removeAll(Sets.intersection(nodeSet = successorMap.get(node), nodesToAdd));
						}
						if (sortedNodes.isEmpty()) {
							/* No candidate can be placed: the files order these contigs inconsistently */
							throw new PegasusException("Conflicting orderings of contigs in VCF files for contigs: "
									+ StringUtils.join(nodesToAdd, ","));
						}
						// Placed contigs leave unsortedSet, so later rounds do not reconsider
						// them.
						workingChrSet.addAll(sortedNodes);
						unsortedSet.removeAll(sortedNodes);
					}
					/* Continue with the next chromosome in the order of the first file */
					if (workingIter.hasNext()) {
						workingChrSet.add((String) workingIter.next());
						workingIter.remove();
						continue;
					}
					interrupt = true;
				}
				// The merged order replaces the first file's order.
				chrSet = workingChrSet;
			}
			
			int i = 0;
			String[] chrArray = new String[chrSet.size()];
			for (Iterator chrIter = chrSet.iterator(); chrIter.hasNext(); i++) {
				chrArray[i] = (String) chrIter.next();
			}
			return chrArray;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

}
