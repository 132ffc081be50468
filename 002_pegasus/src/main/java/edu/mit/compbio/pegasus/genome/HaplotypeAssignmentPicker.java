/*
 * Turns one sample's genotypes from one or more indexed VCF inputs into haplotype assignments, one
 * contig at a time. main parses the options and builds the picker, whose constructor writes the
 * master VCF header. runAssignment then opens the readers, copies each input's header into its
 * assigned and omitted outputs, fixes the contig order and calls assignContig for each contig.
 * assignContig merges records from all inputs by start into locus groups, and assignVariantGroup
 * orders each record's alleles onto the two haplotypes. Results go to the per-input outputs and,
 * as single or compound records, to the master VCF; reader positions, the seeded generator and the
 * ID counter are shared throughout.
 */
package edu.mit.compbio.pegasus.genome;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Sets;

import edu.mit.compbio.pegasus.datatypes.var.IndexedVcfReader;
import edu.mit.compbio.pegasus.datatypes.var.VcfColumn;
import edu.mit.compbio.pegasus.datatypes.var.VcfHeaderLines;
import edu.mit.compbio.pegasus.io.LineReader;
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
import htsjdk.variant.vcf.VCFFormatHeaderLine;
import htsjdk.variant.vcf.VCFHeaderVersion;
import htsjdk.variant.vcf.VCFInfoHeaderLine;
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
import cern.colt.map.OpenIntIntHashMap;
import ch.qos.logback.classic.Level;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.TreeMultimap;
import edu.mit.compbio.pegasus.datatypes.var.Genotype;
import edu.mit.compbio.pegasus.datatypes.var.SampleGenotype;
import edu.mit.compbio.pegasus.datatypes.var.VcfRecord;
import edu.mit.compbio.pegasus.util.HaplotypeOrigin;
import edu.mit.compbio.pegasus.util.Triple;
import htsjdk.samtools.util.CoordMath;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import lombok.SneakyThrows;
import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.Parser;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.ALT;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.CHROM;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.FILTER;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.FIRST_SAMPLE;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.FORMAT;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.ID;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.INFO;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.POS;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.QUAL;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.REF;

/**
 * Assigns the variants of one or more VCFs to haplotypes and writes the
 * assigned, omitted and compound variant records.
 * Command-line entry point that turns one sample's genotypes from one or more input VCFs into
 * haplotype assignments, writing the results to an output directory.
 * Assigns the candidate variants of a phasing group to haplotypes. Constrained candidate sets are
 * searched exhaustively over omission, VCF order and reverse order. The rest are then placed
 * greedily into whatever room that search leaves.
 */
public class HaplotypeAssignmentPicker {

	private static Logger LOG = LoggerFactory.getLogger(HaplotypeAssignmentPicker.class);

	/**
	 * Message logged when closing a reader or FASTA file fails; such failures are logged and never
	 * rethrown.
	 */
	private static String closeErrorMessage = "Error closing i/o resource";
    /**
     * Platform line separator from GenomicUtils, used in log messages and between the records
     * joined for the master VCF.
     */
    private static String lineSeparator = GenomicUtils.lineSeparator;
    
	/**
	 * Usage line built once in the static block: the jar invocation, the options, then one or more
	 * input VCF paths.
	 */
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
	/**
	 * Option names. main passes most options as literal strings; only seedKey, seedTimeKey and
	 * BRUTE_FORCE_KEY are read from these fields.
	 */
	private static String debugTraceKey = "debugTrace";
	
	private static String BRUTE_FORCE_KEY = "bruteForce";
	
	private static String SAMPLE_NAME_KEY = "sampleName";

	/**
	 * seed and seedTime form a required option group in main, so the parser accepts a command line
	 * only when exactly one of them is given.
	 */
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
	/**
	 * refFiles and refPrefix share an option group in main, so at most one may be given. refFiles
	 * names files under refDir, while refPrefix makes loadFastaReferences search refDir by name
	 * pattern.
	 */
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
	/**
	 * Starting seed in main. -seed replaces it with the given number and -seedTime with the
	 * current time in milliseconds.
	 */
	private static long defaultSeed = 137;
	
	private static boolean updateGenotypesByDefault = true;
	
	private static boolean enabled2 = true;
	private static boolean useQualByDefault = true;
	private static boolean useFilePriorityByDefault = true;
/********	end primitive variables	********/

/********	start default String sequences	********/	
	private static int defaultStartValue = 1;
	/**
	 * Default prefix of generated IDs, replaced when -idPrefix is passed.
	 */
	private static String programName = "Pegasus";
	/**
	 * Placed between the ID prefix and the counter in the IDs of compound records.
	 */
	private static String compoundLabel = "Compound";
	/**
	 * Zero-pads the ID counter to eight digits, so 42 becomes "00000042"; a counter with more than
	 * eight digits keeps all of them.
	 */
	private static DecimalFormat ID_FORMAT = new DecimalFormat("00000000");
	private static String baseSeparator = ".";
	private static String extensionSeparator = ".";
	
	/**
	 * Output names: an input "s1.vcf" gives "s1.omitted.vcf" and "s1.assigned.vcf" in the output
	 * directory, and the default master file is "master.", the sample name, then ".hap_asgn.vcf".
	 */
	private static String omittedSuffix = ".omitted.vcf";
	private static String assignedSuffix = ".assigned.vcf";
	private static String masterPrefix = "master.";
	private static String haplotypeAssignmentSuffix = ".hap_asgn.vcf";
/********	end String sequences	********/

	private static String colon = ":";
	private static String emptyString = "";

	private static int wrapWidth = 62;
	
	/**
	 * Filler base that appendReferenceBase writes over a gap when no FASTA sequence is loaded for
	 * the contig.
	 */
	private static char noCallBase = 'N';
/********	end default primitive variables	********/

/********	start seedable random number generator	********/
	/**
	 * Defaults for a picker; main overwrites generateIds, nextIdNumber and idPrefix after
	 * construction, and sets bruteForce only when the flag is given.
	 */
	private boolean bruteForce = false;
	/**
	 * Shared by every random tie-break and orientation draw. runAssignment reseeds it, so the same
	 * seed and inputs repeat the same choices in the same order.
	 */
	private Random random = new Random();
/********	end seedable random number generator	********/

/********	start id generator flags/params	********/
	private boolean generateIds = true;
	private int nextIdNumber = 1;
	private String idPrefix = "Pegasus";
	
	/**
	 * Matched exactly against each input's column header to find sampleIndexes, and used as the
	 * only sample name of the merged master header.
	 */
	private String sampleName;
/********	end id generator flags/params	********/

	/** The number of input VCF files being combined
	 */
	private int fileCount;
	
	/**
	 * One flag per input, set by loadPhasedContig when that file's first genotype with an HP field
	 * is read. Once it is set, assignContig collects the file's HP maxima up front for each later
	 * contig.
	 */
	private boolean[] hasHpTags;

	/**
	 * When true, formatRecord replaces the leading GT of the assigned sample with the new
	 * assignment; the original GT is kept in GTORI either way.
	 */
	private boolean updateGenotypes = true;
	/**
	 * Starting value of every file's qualityUsed flag for each variant group.
	 */
	boolean useQuality = true;
	boolean useFilePriority = true;
	
/********	start i/o fields	********/
	private String[] inputVcfPaths;
	private String outputDir;
	/**
	 * File name of the master VCF inside outputDir; the constructor writes its header and
	 * assignContig appends each contig's records.
	 */
	private String masterVcfName;

	/**
	 * Output paths parallel to inputVcfPaths. Their headers are written once, then assignContig
	 * reopens them in append mode for every contig.
	 */
	private String[] omittedPaths;
	private String[] assignedPaths;

	/**
	 * One reader per input, opened by runAssignment and closed in its finally block. Their read
	 * positions are shared state moved by collectVariants, collectHaplotypeMaxima and
	 * seekVcfRecord, so the order of those calls matters.
	 */
	private IndexedVcfReader[] readers;
/********	end i/o fields	********/

	/**
	 * Parallel to readers: the sample column read from each file.
	 * The sample's offset from the first sample column, not its absolute column. The second sample
	 * column is stored as 1.
	 */
	private int[] sampleIndexes;
	
	/** Number of overlapping SNPs. */
	private int snpOverlapCount = 0;
	
	/** Number of overlapping indels. */
	private int indelOverlapCount = 0;

/********	start reference sequence lookup tables	********/
	private LinkedHashMap contigMap = null;
	
/********	end reference sequence lookup tables	********/

	public HaplotypeAssignmentPicker(String sampleName, String[] inputVcfPaths, String outputDir, String masterVcfName, boolean useQuality, boolean useFilePriority) {
		super();
		// The master header is written before anything else, so outputDir must exist and every
		// input VCF must be readable when the picker is constructed.
		this.sampleName = sampleName;
		this.inputVcfPaths = inputVcfPaths;
		this.outputDir = outputDir;
		this.masterVcfName = masterVcfName;
		// fileCount sizes every per-input array used later: hasHpTags, the writers, the buffers
		// and the quality flags.
		this.fileCount = inputVcfPaths.length;
		
		// All false at first; loadPhasedContig sets a file's flag when its first HP-tagged
		// genotype is read.
		this.hasHpTags = new boolean[fileCount];
		
		this.useQuality = useQuality;
		this.useFilePriority = useFilePriority;

		/* Make header for merged VCF file */
		this.writeMergedHeader();
	}

	/**	Sets whether the program generates new ids or uses the id from the specified file
	 */
	private void setSourceSettings(boolean generateIds, int idStartNumber, String idPrefix) {
		// Sets the ID settings read by formatRecord and buildCompoundRecords; main assigns the
		// same three fields directly.
		this.generateIds = generateIds;
		this.nextIdNumber = idStartNumber;
		this.idPrefix = idPrefix;		
	}

	/** Reads the indexes of the FASTA reference files.
	 *  Chromosome/Contig names are read from the FASTA Index file for each file
	 */
	private void loadFastaReferences(String dir, String[] fileNames, String prefix) {
		/* Load all the fasta files w/ references to the chromosomes/contigs. */
		List list = new ArrayList();		/* list of File instances */
		// Without file names, refDir is searched for names made of prefix, any text and one of
		// PersonalGenomeCreator's FASTA extensions. Subdirectories are not searched because the
		// directory filter is null, and finding no file ends the program.
		if (fileNames == null) {
			for (int i = 0; i < PersonalGenomeCreator.FASTA_EXTENSIONS.length; i++) {
				list.addAll(FileUtils.listFiles(new File(dir), new WildcardFileFilter(
						prefix + '*' + PersonalGenomeCreator.FASTA_EXTENSIONS[i]), null));
			}
			if (list.isEmpty()) {
				LOG.error("No Reference FASTA files found matching {}*{} in directory: {}", prefix,
						Arrays.toString(PersonalGenomeCreator.FASTA_EXTENSIONS), dir);
				System.exit(-1);
			} else {
				LOG.info("Found FASTA files:{}{}", lineSeparator, StringUtils.join(list, lineSeparator));
			}
		} else {
			// Named files are resolved against dir; main has already checked that each of them
			// exists.
			for (String fileName : fileNames) {
				list.add(new File(dir, fileName));
			}
		}

		/* Make sure all the specified files have Fasta Index files. */
		File faFile;
		String faPath;
		// Every file's ".fai" index is checked before any file is opened, so a missing index ends
		// the program with nothing left open.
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
		LinkedHashMap map = new LinkedHashMap();
		try {
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				faFile = (File) iter.next();
				/* chromsomeIndex contains chromosome, sequence-length pairs in the order listed in the index */
				contigIndex = PersonalGenomeCreator.readFastaIndex(indexFile = new File(faFile.getAbsolutePath() + ".fai"));
				/* Open Fasta as an indexed file */
				index = new FastaSequenceIndex(indexFile);
				// Every contig listed in a file's index maps to the same open file object, paired
				// with the second value read from that index entry.
				fastaFile = new IndexedFastaSequenceFile(faFile, index);
				/* Add each (chr, IndexedFastaFile) key-value pair to the map */
				for (Iterator iter2 = contigIndex.iterator(); iter2.hasNext();) {
					Pair pair = (Pair) iter2.next();
					// A contig listed in two FASTA files ends the program, so each contig name has
					// exactly one source file.
					if (!map.containsKey(pair.getFirst())) {
						map.put(pair.getFirst(), new Pair(fastaFile, pair.getSecond()));
					} else {
						LOG.error("Multiple FASTA files for chromosome/contig: {}{}{}{}{}",
								pair.getFirst(), lineSeparator, map.get(pair.getFirst()).toString(), lineSeparator, faFile.getPath());
						System.exit(-1);
					}
				}
			}
		} catch (IOException ex) {
			LOG.error("Error reading from FASTA index file: {}", ex);
			/* In case of error, need to close all FASTA files */
			for (Iterator iter = map.values().iterator(); iter.hasNext();) {
				// Only files whose contigs already reached the map are closed here; a file opened
				// in the failing step is not in the map.
				try {
					((IndexedFastaSequenceFile) ((Pair) iter.next()).getFirst()).close();
				} catch (IOException e) {
					LOG.error(closeErrorMessage, ex);
				}
			}
			System.exit(-1);
		}
		// The map is stored only after every file loaded. Its key order, file order then index
		// order, becomes the contig order in runAssignment when no -contigs option is given.
		this.contigMap = map;
	}

	/** Writes the header of the master VCF file: a copy of the header of the single input file,
	 * or else the merged headers of all input files with the compound annotation lines added.
	 */	
	private void writeMergedHeader() {
		try {
			// The master file is created or overwritten in outputDir under masterVcfName.
			File outputFile = new File(this.outputDir, this.masterVcfName);
			// A single input has its header copied, so the compound INFO and FORMAT lines added
			// below appear only with several inputs. Its column header keeps only the sample's
			// column, the one the records carry.
			if (this.inputVcfPaths.length == 1) {
				/* Copy header from the one input file */
				final IndexedVcfReader reader = new IndexedVcfReader(this.inputVcfPaths[0]);
				BufferedWriter writer = null;
				try {
					writer = new BufferedWriter(new FileWriter(outputFile));
					// Every header line of the single input is copied unchanged, apart from the
					// column header handled below.
					for (Iterator iter = reader.getHeaderLines().iterator(); iter.hasNext();) {
						String line = (String)iter.next();
						if (line.startsWith("#CHROM\t")) {
							line = StringUtils.join(StringUtils.split(line, '\t'), '\t', 0, VcfColumn.FIRST_SAMPLE.ordinal()) + '\t' + this.sampleName;
						}
						writer.write(line);
						writer.newLine();					
					}
				} finally {
					reader.close();
					if (writer != null) writer.close();
				}
			} else {
				List fileList = new ArrayList(this.inputVcfPaths.length);
				SAMSequenceDictionary dict = null;
				List sampleNames = new ArrayList();
				sampleNames.add(this.sampleName);
				for (int i = 0; i < this.inputVcfPaths.length; i++) {
					// With several inputs, each header is read through htsjdk without requiring an
					// index, and the reader is closed once the header is taken.
					final VCFFileReader reader = new VCFFileReader(new File(this.inputVcfPaths[i]), false);
					final VCFHeader header; 
					try {
						header = reader.getFileHeader();
					} finally {
						reader.close();
					}
					// The first file's sequence dictionary is the base. Later files only add
					// sequences whose names it lacks, so for a repeated name the earliest file's
					// record is kept.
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
				// clearOptions removes the builder's default options before the writer is built,
				// so only the header is written here.
				builder.clearOptions();
				final VariantContextWriter writer = builder.build();
				try {
					// smartMergeHeaders combines the meta lines of all inputs; the merged header
					// names only the chosen sample, matching the single sample column of the
					// master records.
					final VCFHeader mergedHeader = new VCFHeader(
							VCFUtils.smartMergeHeaders(fileList, false),
							sampleNames
					);
					/* TODO: modify header to indicate what the actual content per column will be
					 * e.g. what subfields are present in INFO field
					 * 		what subfields are present in each GENOTYPE field
					 */
					mergedHeader.addMetaDataLine(new VCFInfoHeaderLine(VcfHeaderLines.compoundIdsHeader, VCFHeaderVersion.VCF4_2));
					mergedHeader.addMetaDataLine(new VCFInfoHeaderLine(VcfHeaderLines.compoundPosHeader, VCFHeaderVersion.VCF4_2));
					mergedHeader.addMetaDataLine(new VCFInfoHeaderLine(VcfHeaderLines.compoundGtsHeader, VCFHeaderVersion.VCF4_2));
					mergedHeader.addMetaDataLine(new VCFInfoHeaderLine(VcfHeaderLines.compoundQualsHeader, VCFHeaderVersion.VCF4_2));
					mergedHeader.addMetaDataLine(new VCFInfoHeaderLine(VcfHeaderLines.compoundPhaseSetsHeader, VCFHeaderVersion.VCF4_2));
					mergedHeader.addMetaDataLine(new VCFFormatHeaderLine(VcfHeaderLines.gtOriginalHeader, VCFHeaderVersion.VCF4_2));
					mergedHeader.addMetaDataLine(new VCFFormatHeaderLine(VcfHeaderLines.pgtaHeader, VCFHeaderVersion.VCF4_2));
					// Five INFO lines and two FORMAT lines from VcfHeaderLines were added above,
					// all tagged VCF 4.2, before the merged dictionary is set on the header too.
					mergedHeader.setSequenceDictionary(dict);
					
					writer.writeHeader(mergedHeader);
				}
				finally {
					writer.close();
				}
			}
		} catch (Throwable thrown) {
			// Any failure, checked or not, is rethrown unchanged through sneakyThrow, so the
			// constructor passes I/O errors on without declaring them.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Selects the exhaustive search in assignVariantGroup instead of assignPhaseBlock; main sets
	 * the field directly.
	 */
	private void setBruteForceMode(boolean bruteForce) {
		this.bruteForce = bruteForce;
	}

/*************  Start Getter/Setter Methods *********************/
	public final void setFastaContigs(LinkedHashMap contigMap) {
		// Replaces the contig map. appendReferenceBase casts each value to a Pair whose first
		// element is an IndexedFastaSequenceFile, the shape loadFastaReferences builds.
		this.contigMap = contigMap;
	}
	
	/** Opens a reader for each VCF path; if any file cannot be found, throws an exception
	 * listing the missing files.
	 */
	private static IndexedVcfReader[] openVcfFiles(String[] paths) {
		try {
			LinkedList errList = null;
			IndexedVcfReader[] readers = new IndexedVcfReader[paths.length];
			for (int i = 0; i < paths.length; i++) {
				try {
					// A missing file is recorded and the loop goes on, so the message lists every
					// missing input, not just the first.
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
				// Readers that did open are closed before the exception leaves.
				for (IndexedVcfReader reader : readers) {
					if (reader != null) reader.close();
				}
				// The first missing file's exception becomes the cause of the thrown exception.
				throw new PegasusException(bldr.toString(), (Throwable) ((Pair) errList.getFirst()).getSecond());
			}
			return readers;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	private String[] outputPathsFor(String vcfPath) {
		File vcf = new File(vcfPath);
		String vcfName = vcf.getName();
		int length = vcfName.length();
		// Only a trailing ".vcf" is removed: "/in/s1.vcf" gives base "s1", while "s1.vcf.gz" keeps
		// its whole name and yields "s1.vcf.gz.omitted.vcf".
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
		// Index 0 holds the omitted path and index 1 the assigned path.
		return new String[]{outputPath, assignedPath};
	}

	private void writeOutputHeaders() {
		try {
			this.omittedPaths = new String[this.inputVcfPaths.length];
			this.assignedPaths = new String[this.inputVcfPaths.length];
		
			LinkedList errList = null;	/* list of filname, exception pairs */
			
			/* Copy in the header of each VCF file to the omitted and assigned VCF files for that source. */
		
			for (int i = 0; i < this.inputVcfPaths.length; i++) {
				// Each input's header is written to both of its outputs, replacing earlier
				// content; the readers must already be open.
				String[] paths = this.outputPathsFor(this.inputVcfPaths[i]);
				this.omittedPaths[i] = paths[0];
				this.assignedPaths[i] = paths[1];
				
				ImmutableList headerList = this.readers[i].getHeaderLines();
				try {
					FileUtils.writeLines(new File(this.omittedPaths[i]), headerList);
				} catch (IOException ex) {
					LOG.error("Error while opening/writing VCF Header lines to omitted VCF File: {}", this.omittedPaths[i]);
					// Write failures are collected so every failing path is reported in one
					// PegasusException whose cause is the first failure.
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
			LinkedHashSet chrSet = new LinkedHashSet();
			
			IndexedVcfReader reader;
			LineReader lineReader;
		
			String line, chr;
			String[] fields;
			String prevChr = emptyString;
			/* Scan the first VCF file, and add each new chromosome to the result list */
			reader = this.readers[0];
			// Rewinds to the start of the first file. Contigs are listed in order of first
			// appearance, and a contig that appears again later is not added twice.
			reader.seekTo(0);
			lineReader = reader.getLineReader();
			while (lineReader.hasNext()) {
				line = lineReader.nextLine();
				if (line.startsWith("##")) {
					continue;	/* Ignore header lines */
				} else if (line.startsWith("#CHROM\t")) continue;	/* TODO: assert that the column header matches the expected header */
				// Splitting with a limit of 2 keeps only CHROM as its own field, which is all this
				// scan needs.
				fields = StringUtils.split(line, "\t", 2);
				if (!fields[VcfColumn.CHROM.ordinal()].equals(prevChr) && !chrSet.contains(fields[VcfColumn.CHROM.ordinal()])) {
					chrSet.add(fields[VcfColumn.CHROM.ordinal()]);
					prevChr = fields[VcfColumn.CHROM.ordinal()];
				}
			}

			/* Collect the order relations between the chromosomes of all other files */
			reader.seekTo(0);
			HashSet unsortedSet = new HashSet();
			LinkedHashMultimap predecessorMap = LinkedHashMultimap.create();
			LinkedHashMultimap successorMap = LinkedHashMultimap.create();
			// For every other file, a contig absent from the first file gets every contig seen
			// before it in that file as a predecessor, and every contig is recorded as a successor
			// of all contigs seen before it.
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
					if (fields[VcfColumn.CHROM.ordinal()].equals(prevChr)) continue;
					
					chr = fields[VcfColumn.CHROM.ordinal()];
					if (!chrSet.contains(chr)) {
						unsortedSet.add(chr);
						if (!order.isEmpty()) {
							predecessorMap.putAll(chr, order);
						}
					}
					/* Record chr as a successor of every chromosome seen earlier in this file */
					Iterator seenIter = seenItems.iterator();
					while (seenIter.hasNext()) {
						String seenStr = (String) seenIter.next();
						successorMap.put(seenStr, chr);
					}
					order.add(chr);
					seenItems.add(chr);
					prevChr = fields[VcfColumn.CHROM.ordinal()];
				}
			}
			
			// Example: first file chr1, chr2; second file chr1, chrX, chr2. chrX gets predecessor
			// chr1 and successor chr2. The first round places nothing and appends chr1, the next
			// places chrX, the next appends chr2, giving chr1, chrX, chr2.
			if (!unsortedSet.isEmpty()) {
				/* Merge the chromosomes missing from the first file into its order; conflicting orders are an error */
				LinkedHashSet workingChrSet = new LinkedHashSet();
				// addSet is a copy of the first file's order, consumed one contig per round that
				// places no missing contig.
				Set addSet = new LinkedHashSet(chrSet);

				Iterator workingIter = addSet.iterator();
				
				boolean interrupt = false;
				
				Set nodesToAdd;
				// Each round places the missing contigs that fit before the next first-file
				// contig, then appends that contig. The first round starts empty, so missing
				// contigs without predecessors come before the first file's first contig, and a
				// last round after the first file's last contig places the ones that follow it.
				while (!interrupt) {
					
					/* Add the next set if possible
					 * i.e. if all its predecessors have been added & all its successors have not yet been added */
					nodesToAdd = new LinkedHashSet();
					
					String node;
					for (Iterator iter = unsortedSet.iterator(); iter.hasNext();) {
						node = (String) iter.next();
						// A candidate needs every predecessor already placed and no successor
						// placed yet.
						if (workingChrSet.containsAll(predecessorMap.get(node))
								&& (Collections.disjoint(workingChrSet, successorMap.get(node)))) {
							/* if node is satisfied, and still needs to be added */
							nodesToAdd.add(node);
						}
					}

					Set nodeSet;
					// placed tells whether this round added a missing contig, which decides
					// between another round and taking the next contig of the first file.
					boolean placed = !nodesToAdd.isEmpty();
					while (!nodesToAdd.isEmpty()) {
						// Contigs placed in the same step enter workingChrSet in TreeSet string
						// order, so "chr10" is placed before "chr2".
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
						workingChrSet.addAll(sortedNodes);
						unsortedSet.removeAll(sortedNodes);
						nodesToAdd.removeAll(sortedNodes);
					}
					/* Contigs placed now may free their successors: look again before moving on */
					if (placed) continue;
					/* Continue with the next chromosome in the order of the first file */
					if (workingIter.hasNext()) {
						workingChrSet.add((String) workingIter.next());
						workingIter.remove();
						continue;
					}
					interrupt = true;
				}
				chrSet = workingChrSet;
			}
			
			// chrSet's insertion order is the returned order.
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


    /**
     * Reads the next batch of records for contig from the file's current position. Records before
     * the first usable one (GT-led FORMAT, genotype neither all missing nor all reference) are
     * rejected. Every later record at that first start then joins the batch unless it repeats one
     * already there. Returns Pair(usable list, rejected list), and the usable list is empty once
     * the contig has no usable record left. Each call consumes one start position, so callers call
     * it again until that list comes back empty.
     */
    private Pair collectVariants(int fileIndex, String contig) {
        List good = new LinkedList();
        List bad = new LinkedList();
        IndexedVcfReader reader = this.readers[fileIndex];
        LineReader lineReader = reader.getLineReader();
        VariantSpan firstCandidate = null;

        while(firstCandidate == null && reader.isNextRecordFor(contig)) {
            VcfRecord variant = new VcfRecord(lineReader.nextLine());
            String format = variant.getFormat();
            SampleGenotype genotype = null;
            // Only a FORMAT whose first key is GT yields a genotype; other records stay as
            // rejected records with a null genotype.
            if(format.equals("GT") || format.startsWith("GT:")) {
                genotype = new SampleGenotype(variant.getFormat(), variant.getSample(this.sampleIndexes[fileIndex]), variant.getAlleles());
            } else {
                LOG.warn("Ignoring Variant because FORMAT doesn't start with genotype {}", variant.getRawLine());
            }

            // The span is built even without a genotype, so a rejected record can still be written
            // unchanged to the omitted output.
            VariantSpan currentCandidate = new VariantSpan(this, fileIndex, variant, genotype);
            if(genotype != null && !genotype.isAllMissing() && !genotype.isAllReference()) {
                good.add(currentCandidate);
                firstCandidate = currentCandidate;
            } else {
                // Rejected records carry a no-call assignment.
                currentCandidate.assignment = new Genotype(false, new LinkedList());
                currentCandidate.assignment.markNoCall();
                bad.add(currentCandidate);
            }
        }

        if(firstCandidate != null) {
            // Only records at exactly the first usable record's start join this batch; the next
            // start is left for the next call.
            while(reader.isNextRecordAt(contig, firstCandidate.start)) {
                VcfRecord variant = new VcfRecord(lineReader.nextLine());
                SampleGenotype genotype = new SampleGenotype(variant.getFormat(), variant.getSample(this.sampleIndexes[fileIndex]), variant.getAlleles());
                VariantSpan currentCandidate = new VariantSpan(this, fileIndex, variant, genotype);
                if(!genotype.isAllMissing() && !genotype.isAllReference()) {
                    boolean ignoreVariant = false;

                    Iterator gbIter = good.iterator();
                    while(gbIter.hasNext()) {
                        VariantSpan g = (VariantSpan)gbIter.next();
                        // Duplicates match on allele lists and on allele index multisets, ignoring
                        // order, plus phasing. So 0/1 and 1/0 over the same alleles, both
                        // unphased, count as duplicates, and the later one is rejected with a
                        // warning.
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

        return new Pair(good, bad);
    }


    /**
     * Common prefix of the comma-separated HP values, or null when there is no HP field. "7-1,7-2"
     * gives "7-", and a single value is returned whole. This prefix keys the per-file maxima and
     * the keyed sites of a locus group.
     */
    private static String getHaplotypePrefix(SampleGenotype genotype) {
        String hpTag;
        return (hpTag = genotype.getField("HP")) != null?StringUtils.getCommonPrefix(StringUtils.split(hpTag, ',')):null;
    }


    /**
     * Maps each HP prefix on the contig to the largest end among usable records carrying it; ends
     * 120 and 340 under "7-" give 340. It reads the contig from its start through collectVariants
     * and leaves the reader past it, so callers must reposition the reader afterwards.
     */
    private TreeMap collectHaplotypeMaxima(int fileIndex, String contig) {
        TreeMap indexMaximum = new TreeMap();

        boolean seekSuccessful;
        try {
            // A contig missing from the file yields an empty map.
            seekSuccessful = this.readers[fileIndex].seekToLocus(contig);
        } catch (IOException e) {
            throw new PegasusException("Error reading VCF, " + this.readers[fileIndex].getFilePath() + " to contig: " + contig, e);
        }

        if(seekSuccessful) {
            Pair itr = this.collectVariants(fileIndex, contig);
            List variantCandidates = (List)itr.getFirst();

            // Rejected records are ignored here; only the usable batches contribute ends.
            while(!variantCandidates.isEmpty()) {
                Iterator candidateIt = variantCandidates.iterator();

                while(candidateIt.hasNext()) {
                    VariantSpan c = (VariantSpan)candidateIt.next();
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


    /**
     * Positions the reader on the first line of chrom equal to key and returns true. It returns
     * false at the first line of another contig or when the contig is absent. The match is on the
     * whole raw line, so an identical earlier line is found first.
     */
    private static boolean seekVcfRecord(IndexedVcfReader reader, String chrom, String key) {
        boolean seekSuccessful;
        try {
            seekSuccessful = reader.seekToLocus(chrom);
        } catch (IOException e) {
            throw new PegasusException("Error reading from VCF file: " + reader.getFilePath(), e);
        }

        if(seekSuccessful) {
            LineReader lineReader = reader.getLineReader();

            while(lineReader.hasNext() && lineReader.peekLine().startsWith(chrom + '\t') && !lineReader.peekLine().equals(key)) {
                lineReader.nextLine();
            }

            return lineReader.peekLine().equals(key);
        } else {
            return false;
        }
    }


    /**
     * Returns true only when this call ran the full-contig scan and filled phaseMax[fileIndex].
     * False means the file's flag was already set or this genotype has no HP field.
     */
    private boolean loadPhasedContig(int fileIndex, SampleGenotype genotype, TreeMap[] phaseMax, String contig) {
        // hasHpTags makes the full-contig scan happen at most once per file.
        if(!this.hasHpTags[fileIndex] && genotype.hasField("HP")) {
            this.hasHpTags[fileIndex] = true;
            // Remember the current line so the reader can be returned to it after the whole contig
            // is scanned for HP maxima. At the end of the file there is none, and the scan ends
            // there again.
            LineReader lineReader = this.readers[fileIndex].getLineReader();
            String startLine = lineReader.hasNext() ? lineReader.peekLine() : null;
            phaseMax[fileIndex] = this.collectHaplotypeMaxima(fileIndex, contig);
            boolean seekSuccess;
            if(startLine != null && !(seekSuccess = seekVcfRecord(this.readers[fileIndex], contig, startLine))) {
                throw new PegasusException("Error reading VCF after scanning phasing assignments");
            } else {
                return true;
            }
        } else {
            return false;
        }
    }



    /**
     * Extends intContig, the reference bases from startPos on, so that it covers vcf's REF. A REF
     * starting inside the sequence must agree with what is there, and its tail past the end is
     * appended. One starting right at the end is appended whole. One starting past the end first
     * gets the gap filled from the FASTA map, or with 'N' when the contig has no FASTA entry.
     * Returns true only in that 'N' case.
     */
    private boolean appendReferenceBase(int startPos, VcfRecord vcf, StringBuffer intContig) {
        boolean referenceBaseUsed = false;
        int relativePos = vcf.getPosition() - startPos;
        String ref = vcf.getRefAllele();
        int refLen = ref.length();
        int assignLen = refLen;
        if(relativePos < intContig.length()) {
            // Example: startPos 100, intContig "ACGT" covering 100-103, REF "GTAA" at 102.
            // relativePos is 2 and assignLen 2, so "AA" is appended and "GT" is compared with the
            // bases at 102-103.
            if(relativePos + refLen > intContig.length()) {
                assignLen = intContig.length() - relativePos;
                intContig.append(ref.substring(assignLen));
            }

            // A disagreement means two overlapping records state different reference bases, which
            // ends assignment with an exception.
            if(!ref.substring(0, assignLen).equals(intContig.substring(relativePos, relativePos + assignLen))) {
                throw new PegasusException("Reference sequence for variant doesn\'t match overlapped variants:" + lineSeparator + "Variant: " + vcf.getRawLine() + lineSeparator + "Reference sequence starting at pos " + startPos + ": " + intContig.toString());
            }
        } else if(relativePos == intContig.length()) {
            intContig.append(ref);
        } else {
            String subseq;
            if(this.contigMap != null && this.contigMap.containsKey(vcf.getChrom())) {
                // The gap runs from the first uncovered position, startPos plus the current
                // length, to the base just before the record; getSubsequenceAt takes both ends
                // inclusively as 1-based positions.
                int prefixEnd = startPos + intContig.length();
                int prefixStart = vcf.getPosition() - 1;
                subseq = new String(((IndexedFastaSequenceFile)((Pair)this.contigMap.get(vcf.getChrom())).getFirst()).getSubsequenceAt(vcf.getChrom(), prefixEnd, prefixStart).getBases());
                intContig.append(subseq);
            } else {
                intContig.append(StringUtils.repeat(noCallBase, relativePos - intContig.length()));
                referenceBaseUsed = true;
            }

            intContig.append(ref);
        }

        return referenceBaseUsed;
    }


    /**
     * Reference span of the record after trimming the bases that REF and both of the sample's
     * alleles share; trimming applies only when some allele is longer than one base. Example: REF
     * "AT" at 100 with alleles "AT" and "ATTT": the shared prefix is "AT", so start becomes 102
     * while end stays 101, an empty span for a pure insertion.
     */
    static Pair computeVariantSpan(VcfRecord vcf, SampleGenotype genotype) {
        int start = vcf.getPosition();
        int end = vcf.getPosition() + vcf.getRefAllele().length() - 1;
        if(vcf.getMaxAlleleLength() > 1) {
            String h0 = genotype.alleleString(HaplotypeOrigin.HAP_ONE.ordinal());
            String h1 = genotype.alleleString(HaplotypeOrigin.HAP_TWO.ordinal());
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


    /**
     * True when two candidates of the index share a start, since the multimap then holds more
     * values than keys, or when any reference position of a candidate has more than one entry in
     * the group's alleleIndex.
     */
    private static boolean hasAmbiguousPositions(SiteIndex index, LocusGroup group) {
        if(index.byStart.size() != index.byStart.keySet().size()) {
            return true;
        } else {
            Iterator candidateIt = index.byStart.values().iterator();

            while(candidateIt.hasNext()) {
                VariantSpan c = (VariantSpan)candidateIt.next();

                for(int i = 0; i < c.variant.getRefAllele().length(); ++i) {
                    int pos = c.start + i;
                    if(group.alleleIndex.get(pos).size() > 1) {
                        return true;
                    }
                }
            }

            return false;
        }
    }


    /**
     * Returns a pair. The second map holds every site index at a start shared with another index,
     * plus lone indexes for which hasAmbiguousPositions is true; the first holds the remaining
     * lone indexes. The outer loop runs once and returns.
     */
    private Pair partitionByUniqueness(LocusGroup group) {
        ListMultimap uniqueIndex = MultimapBuilder.treeKeys().arrayListValues(1).build();
        ListMultimap duplicateIndex = MultimapBuilder.treeKeys().arrayListValues(1).build();
        Iterator posIt = group.sitesByStart.keySet().iterator();

        while(true) {
            while(posIt.hasNext()) {
                Integer pos = (Integer)posIt.next();
                List overlappingSites = group.sitesByStart.get(pos);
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

            return new Pair(duplicateIndex, uniqueIndex);
        }
    }


    /**
     * Splits an HP value on commas and removes the common prefix from each part, so "7-1,7-2"
     * gives ["1","2"]. Callers treat a first part of "1" as the genotype already in the wanted
     * order and anything else as reversed. A single value is its own prefix, so it leaves one
     * empty string.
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
        // Shared prefix and suffix of ref and allele are not treated as changed, but each trim is
        // capped by the shorter length minus a padding. With zero padding, ref "ACG" and allele
        // "ATG" give prefix 1 and suffix 1, so only offset 1 is checked and claimed.
        int commonPrefix = Math.min(ref.length(), allele.length()) - noCommonSuffixPadding;
        int commonSuffix = Math.min(ref.length(), allele.length()) - noCommonPrefixPadding;
        commonPrefix = Math.min(commonPrefix, Strings.commonPrefix(ref, allele).length());
        commonSuffix = Math.min(commonSuffix, Strings.commonSuffix(ref.substring(commonPrefix), allele.substring(commonPrefix)).length());
        int k;
        // Homozygous placement also needs the shared flanks to be free.
        if(isHomozygous) {
            for(k = 0; k < commonPrefix; ++k) {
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

        // The changed core is checked in every case. An unclaimed position reads as 0, because
        // OpenIntIntHashMap returns 0 for absent keys.
        for(k = commonPrefix; k < ref.length() - commonSuffix; ++k) {
            if(alleleIdx.get(startOffset + k) > 0) {
                succeeded = false;
                break;
            }
        }

        // An insertion changes no reference base, so it claims none; but it cannot go between two
        // claimed bases, e.g. inside a deletion on this haplotype.
        k = startOffset + commonPrefix;
        if(commonPrefix == ref.length() - commonSuffix && alleleIdx.get(k - 1) > 0 && alleleIdx.get(k) > 0) {
            succeeded = false;
        }

        // Nothing is written unless every check passed, so a refused claim leaves the map
        // unchanged. Flanks are marked only for homozygous or partitioned placement.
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
     * Same claim on a boolean array indexed by offset from the group start. The insertion test
     * also requires both neighbours to lie inside the array, so it never refuses an insertion at
     * either edge.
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

        k = startOffset + commonPrefix;
        if(commonPrefix == ref.length() - commonSuffix && k > 0 && k < alleleIdx.length && alleleIdx[k - 1] && alleleIdx[k]) {
            succeeded = false;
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


    /**
     * Places one candidate through placeCandidatesInMaps with the homozygous and partitioned
     * checks off. alleleIdx is the pair of haplotype maps, and startPos is the group start that
     * their offsets count from.
     */
    private boolean placeCandidateInMaps(VariantSpan candidate, boolean reverse, int startPos, Pair alleleIdx, boolean isHomozygous, boolean isPartitioned) {
        LinkedList candidates = new LinkedList();
        candidates.add(candidate);
        return this.placeCandidatesInMaps(candidates, reverse, new Triple(Integer.valueOf(startPos), alleleIdx.getFirst(), alleleIdx.getSecond()), false, false);
    }


    /**
     * Array counterpart of the method above; it passes its flags on unchanged.
     */
    private boolean placeCandidateInArrays(VariantSpan candidate, boolean reverse, int startPos, Pair alleleIdx, boolean isHomozygous, boolean isPartitioned) {
        LinkedList candidates = new LinkedList();
        candidates.add(candidate);
        return this.placeCandidatesInArrays(candidates, reverse, new Triple(Integer.valueOf(startPos), alleleIdx.getFirst(), alleleIdx.getSecond()), isHomozygous, isPartitioned);
    }


    /**
     * Claims every candidate's non-reference alleles on the two haplotype maps, stopping at the
     * first refusal. Claims made before a refusal stay in place, so callers pass copies that they
     * can drop.
     */
    private boolean placeCandidatesInMaps(Collection candidates, boolean reverse, Triple alleleIdx, boolean isHomozygous, boolean isPartitioned) {
        boolean succeeded = true;
        Iterator candidatesIt = candidates.iterator();

        while(candidatesIt.hasNext()) {
            VariantSpan candidate = (VariantSpan)candidatesIt.next();
            String ref = candidate.variant.getRefAllele();
            // Paddings taken from the candidate's bounds cap how much shared prefix and suffix
            // claimAlleleSpan trims.
            int noCommonPrefixPadding = candidate.lowBound - candidate.start;
            int noCommonSuffixPadding = candidate.end - candidate.highBound;
            String[] phasing = null;
            boolean rcNeeded = false;
            if(candidate.genotype.hasField("HP")) {
                phasing = stripCommonPrefix(candidate.genotype.getField("HP"));
                // An HP tag whose first stripped part is not "1" flips the orientation.
                rcNeeded = rcNeeded ^ !phasing[0].equals("1");
            }

            for(int i = 0; i <= 1; ++i) {
                // When reverse XOR the flip is true, allele i goes to haplotype map i; otherwise
                // allele 1-i does. Callers pass true for VCF order and false for reverse order.
                int hapIndex = reverse ^ rcNeeded?i:1 - i;
                // Reference alleles claim nothing.
                if(candidate.genotype.alleleIndex(hapIndex) > 0) {
                    String allele = candidate.genotype.alleleString(hapIndex);
                    OpenIntIntHashMap idxToFill = i == 0?(OpenIntIntHashMap)alleleIdx.getSecond():(OpenIntIntHashMap)alleleIdx.getThird();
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


    /**
     * Same as the map version, on boolean arrays.
     */
    private boolean placeCandidatesInArrays(Collection candidates, boolean reverse, Triple alleleIdx, boolean isHomozygous, boolean isPartitioned) {
        boolean succeeded = true;
        Iterator candidatesIt = candidates.iterator();

        while(candidatesIt.hasNext()) {
            VariantSpan candidate = (VariantSpan)candidatesIt.next();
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


    /**
     * Splits groups by whether their closed [start, end] interval overlaps the given one.
     * CoordMath.overlaps counts shared endpoints, so 10-20 and 20-30 overlap. Returns
     * (overlapping, others).
     */
    private static Pair partitionByOverlap(LinkedHashSet set, int start, int end)
    {
        LinkedHashSet one = new LinkedHashSet();
        LinkedHashSet two = new LinkedHashSet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext())
        {
            SiteGroup segment = (SiteGroup)iterator.next();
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
     * Sweeps candidates in start order and joins those whose bounds overlap into SiteGroups.
     * current holds open groups and pending holds single candidates with no partner yet. An open
     * group that a later candidate does not overlap and starts past is finished. A pending
     * candidate is made standalone when a candidate that joined no open group starts past its high
     * bound. Returns (finished groups, standalone candidates).
     */
    private Pair assignOverlappingReads(ListMultimap vars, HashMap map, boolean[] qualityUsed)
    {
        LinkedList standalone = new LinkedList();
        LinkedList finished = new LinkedList();
        LinkedHashSet current = new LinkedHashSet();
        LinkedList pending = new LinkedList();
        // vars is keyed by start in a tree, so values arrive in start order; the finishing and
        // standalone rules depend on it.
        for (VariantSpan candidate : (Collection<VariantSpan>) vars.values())
        {
            Pair pair = partitionByOverlap(current, candidate.lowBound, candidate.highBound);
            for (SiteGroup seg2 : (LinkedHashSet<SiteGroup>) pair.getSecond())
            {
                // finalize segments
                if (candidate.start > seg2.end)
                {
                    finished.add(seg2);
                    current.remove(seg2);
                }
            }
            // A candidate touching several open groups merges them into the first, carrying each
            // moved site with its old group's start and end, then adds itself and pulls in pending
            // candidates that overlap the merged group.
            if (!((LinkedHashSet) pair.getFirst()).isEmpty())
            {
                Iterator iter = ((LinkedHashSet) pair.getFirst()).iterator();
                SiteGroup primary = (SiteGroup) iter.next();
                while (iter.hasNext())
                {
                    SiteGroup ss = (SiteGroup) iter.next();
                    for (VariantSpan vc : ss.sitesByStart.values())
                    {
                        primary.addSite(vc, (SiteIndex) map.get(vc), ss.start, ss.end);
                    }
                    current.remove(ss);
                }
                primary.addSite(candidate, (SiteIndex) map.get(candidate), candidate.lowBound, candidate.highBound);
                // append pending variants that overlap
                Iterator iterator = pending.iterator();
                while (iterator.hasNext())
                {
                    VariantSpan p = (VariantSpan) iterator.next();
                    if (CoordMath.overlaps(p.lowBound, p.highBound, primary.start, primary.end))
                    {
                        primary.addSite(p, (SiteIndex) map.get(p), p.lowBound, p.highBound);
                        iterator.remove();
                    }
                }
            }
            else
            {
                // does this pending overlap?
                SiteGroup primary = null;
                Iterator iterator2 = pending.iterator();
                while (iterator2.hasNext())
                {
                    VariantSpan p = (VariantSpan) iterator2.next();
                    if (CoordMath.overlaps(p.lowBound, p.highBound, candidate.lowBound, candidate.highBound))
                    {
                        if (primary == null)
                        {
                            // The first overlapping pending candidate and the current one form a
                            // new group; any later overlapping pending candidate joins it.
                            primary = new SiteGroup(this, p, (SiteIndex)map.get(p), p.lowBound, p.highBound,
                                    candidate, (SiteIndex) map.get(candidate), candidate.lowBound, candidate.highBound,
                                    qualityUsed);
                        }
                        else
                        {
                            primary.addSite(p, (SiteIndex) map.get(p), p.lowBound, p.highBound);
                        }
                        iterator2.remove();
                    }
                    else
                    {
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
                    pending.add(candidate);
                }
                else
                {
                    current.add(primary);
                }
            }
        }
        // Whatever is still pending had no partner, and whatever is still open is done.
        standalone.addAll(pending);
        pending.clear();
        finished.addAll(current);
        current.clear();
        return new Pair(finished, standalone);
    }


    /**
     * Stores on candidate the genotype for the given order. OMITTED gives a no-call. Without HP,
     * VCF order keeps the allele indices and reverse order reverses them. With HP, the first
     * stripped part and the order decide together. An order outside these cases without HP raises
     * AssertionError.
     */
    private void assignHaplotypeOrder(SiteIndex sampleReads, VariantSpan candidate, SortOrder sortOrder)
    {
        Genotype assign;
        if (sortOrder == SortOrder.OMITTED)
        {
            assign = new Genotype(false, new LinkedList());
            assign.markNoCall();
        }
        else
        {
            // phase
            boolean containsField = candidate.genotype.hasField("HP");
            int total = sampleReads.byStart.size();
            // The result counts as phased when its site index holds several variants, or when the
            // input genotype was already phased.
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
                    throw new AssertionError("Haplotype Assignment failure for constrained variant");
                }
            }
            else
            {
                String parts[] = stripCommonPrefix(candidate.genotype.getField("HP"));
                // Example: HP parts ["2","1"] with VCF_ORDER give inOrder false, so the indices
                // are reversed; with REVERSE_VCF_ORDER they are kept. HP-tagged results are always
                // phased.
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
     * Orients a site index without any search. A lone unphased genotype is flipped on a coin and a
     * lone phased one is kept. Several members share one coin, and each is kept or reversed by its
     * HP tag, which preserves their relative phase.
     */
    private void assignRandomOrder(SiteIndex sampleReads)
    {
        if (sampleReads.byStart.size() == 1)
        {
            VariantSpan var = sampleReads.byStart.values().iterator().next();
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

            Iterator entries = sampleReads.byStart.values().iterator();
            for (; entries.hasNext(); )
            {
                VariantSpan vc = (VariantSpan) entries.next();
                // existing phasing order from the HP field
                SampleGenotype sg = vc.genotype;
                String parts[] = stripCommonPrefix(sg.getField("HP"));
                // Example: with the coin true, a member whose first part is "1" is reversed and
                // any other is kept; with the coin false it is the other way round.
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


    /**
     * Builds a block holding vc and overlap. minPos is the first range's start and maxPos the end
     * of the last-starting range, and every member is mapped to the block in blockForVariant.
     * hapOneNonRef and hapTwoNonRef are set when some phased member has a non-reference allele on
     * that haplotype.
     */
    private SiteAccumulator createBlock(VariantSpan vc, LinkedHashSet overlap, TreeMap boundaries, HashMap blockForVariant)
    {
        SiteAccumulator block = new SiteAccumulator(this);
        block.minPos = (int) boundaries.firstKey();
        block.maxPos = (int) boundaries.lastEntry().getValue();
        block.members.addAll(overlap);
        block.members.add(vc);
        block.entriesByPos.putAll(boundaries);
        for (VariantSpan variantCandidate : (LinkedHashSet<VariantSpan>) block.members)
        {
            blockForVariant.put(variantCandidate, block);
            if (variantCandidate.genotype.isPhased())
            {
                if (!block.hapOneNonRef && variantCandidate.genotype.alleleIndex(HaplotypeOrigin.HAP_ONE.ordinal()) != 0)
                    block.hapOneNonRef = true;
                if (!block.hapTwoNonRef && variantCandidate.genotype.alleleIndex(HaplotypeOrigin.HAP_TWO.ordinal()) != 0)
                    block.hapTwoNonRef = true;
            }
        }
        return block;
    }


    /**
     * Merges all blocks into one, or reuses the only one, then adds overlap and vc and folds the
     * new ranges into entriesByPos. blocks must not be empty. Every member of a new merged block
     * is remapped, so blockForVariant never points at a block merged away.
     */
    private SiteAccumulator mergeBlocks(LinkedHashSet blocks, VariantSpan vc, LinkedHashSet overlap, TreeMap boundaries, HashMap blockForVariant)
    {
        SiteAccumulator merged;
        // merge all blocks into one single block
        if (blocks.size() > 1)
        {
            merged = new SiteAccumulator(this);
            merged.minPos = Integer.MAX_VALUE;
            merged.maxPos = Integer.MIN_VALUE;
            for (SiteAccumulator block : (LinkedHashSet<SiteAccumulator>) blocks)
            {
                if (block.minPos < merged.minPos) merged.minPos = block.minPos;
                if (block.maxPos > merged.maxPos) merged.maxPos = block.maxPos;
                merged.members.addAll(block.members);
                merged.entriesByPos.putAll(block.entriesByPos);
                if (block.hapOneNonRef) merged.hapOneNonRef = true;
                if (block.hapTwoNonRef) merged.hapTwoNonRef = true;
            }
            for (VariantSpan variantCandidate : (LinkedHashSet<VariantSpan>) merged.members)
            {
                blockForVariant.put(variantCandidate, merged);
            }
        }
        else
        {
            merged = (SiteAccumulator) blocks.iterator().next();
        }

        // handle overlap members
        for (VariantSpan variantCandidate : (LinkedHashSet<VariantSpan>) overlap)
        {
            merged.members.addAll(overlap);
            blockForVariant.put(variantCandidate, merged);
            if (variantCandidate.genotype.isPhased())
            {
                if (!merged.hapOneNonRef && variantCandidate.genotype.alleleIndex(HaplotypeOrigin.HAP_ONE.ordinal()) != 0)
                    merged.hapOneNonRef = true;
                if (!merged.hapTwoNonRef && variantCandidate.genotype.alleleIndex(HaplotypeOrigin.HAP_TWO.ordinal()) != 0)
                    merged.hapTwoNonRef = true;
            }
        }
        merged.members.add(vc);
        blockForVariant.put(vc, merged);

        int start = (int) boundaries.firstKey();
        int end = (int) boundaries.lastEntry().getValue();
        if (start < merged.minPos) merged.minPos = start;
        if (end > merged.maxPos) merged.maxPos = end;
        // vc's own flags count only when it is phased, as for the other members.
        if (vc.genotype.isPhased())
        {
            if (!merged.hapOneNonRef && vc.genotype.alleleIndex(HaplotypeOrigin.HAP_ONE.ordinal()) != 0)
                merged.hapOneNonRef = true;
            if (!merged.hapTwoNonRef && vc.genotype.alleleIndex(HaplotypeOrigin.HAP_TWO.ordinal()) != 0)
                merged.hapTwoNonRef = true;
        }
        // update the coverage for haplotype block boundaries
        // if a new boundary does not overlap with existing boundaries, add it as is
        // otherwise merge with the overlapping boundaries
        for (Map.Entry entry : (Set<Map.Entry>) boundaries.entrySet())
        {
            // Example: entries {10→15, 20→25} and new range 14→21. lowerKey(14) is 10, the submap
            // from 10 to 21 holds both entries, both overlap, so they are replaced by 10→25.
            // Starting from lowerKey catches a range that begins before the new one.
            Integer lowOverlap = (Integer)merged.entriesByPos.lowerKey((int)entry.getKey());
            int left = lowOverlap == null ? 0 : lowOverlap.intValue();
            NavigableMap<Integer, Integer> navigableMap = merged.entriesByPos.subMap(left, true, (int)entry.getValue(), true);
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
                merged.entriesByPos.put((int)entry.getKey(), (int)entry.getValue());
            }
            else
            {
                for (Integer key : overlapKeys) {merged.entriesByPos.remove((int)key);}
                merged.entriesByPos.put(newStart, newEnd);
            }
        }
        blockForVariant.put(vc, merged);
        return merged;
    }


    /**
     * Sweeps a SiteGroup in start order and records which variants share a haplotype block.
     * Variants in blocks form the primary set; unlinked ones stay open until something overlaps
     * them. A phased variant with any overlap makes or extends a block, while an unphased one does
     * so only where the overlap has break sites, positions whose combined weight exceeds 2.
     * Returns the variant to block map.
     */
    private HashMap assignReadsToBlocks(SiteGroup segment)
    {
        LinkedHashSet currentlyOverlapping = new LinkedHashSet();
        LinkedHashSet openVariants = new LinkedHashSet();
        HashBasedTable hapMap = HashBasedTable.create();
        HashMap result = new HashMap();
        for (VariantSpan vc : segment.sitesByStart.values())
        {
            LinkedHashSet workingSet = new LinkedHashSet();
            LinkedHashSet musers = new LinkedHashSet();
            LinkedHashSet blocks = new LinkedHashSet();
            Iterator iterator = currentlyOverlapping.iterator();
            while (iterator.hasNext())
            {
                VariantSpan p = (VariantSpan) iterator.next();
                if (CoordMath.overlaps(p.lowBound, p.highBound, vc.lowBound, vc.highBound))
                {
                    workingSet.add(p);
                    blocks.add(result.get(p));
                }
                else
                {
                    // A primary variant whose high bound lies before vc's start cannot overlap
                    // later variants, since they come in start order, so it is dropped together
                    // with its recorded HP orders.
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
                VariantSpan p = (VariantSpan) iterator.next();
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
            if ((workingSet.isEmpty() && musers.isEmpty()))
            {
                // nothing overlaps yet: keep as open variant
                openVariants.add(vc);
            }
            else
            {
                // A phased variant with any overlap goes into a block over its whole bounds,
                // without weighing positions.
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
                    // vc and the open variants it linked join the primary set, as below.
                    openVariants.removeAll(musers);
                    currentlyOverlapping.addAll(musers);
                    currentlyOverlapping.add(vc);
                }
                else
                {
                    // Weight is 1 for a genotype containing the reference allele and 2 otherwise;
                    // a phased or conflicting overlap scores 3 outright. A het vc (1) over an
                    // unphased hom-alt variant (2) scores 3 at each shared position, a break site,
                    // while two hets score 2 and stay unlinked.
                    int total = vc.genotype.isContainsReference() ? 1 : 2;
                    TreeSet range = new TreeSet();
                    TreeMap score = new TreeMap();
                    // variants covering each position of the overlap
                    ListMultimap<Integer, VariantSpan> hap1 = MultimapBuilder.treeKeys().arrayListValues(1).build();
                    Iterator<VariantSpan> iter = workingSet.iterator();
                    while (iter.hasNext())
                    {
                        VariantSpan var = iter.next();
                        boolean conflicts = false;
                        // check for phase and record
                        if (var.genotype.hasField("HP"))
                        {
                            String[] parts = stripCommonPrefix(var.genotype.getField("HP"));
                            int order = !parts[0].equals("1") ? SortOrder.REVERSE_VCF_ORDER.ordinal() : SortOrder.VCF_ORDER.ordinal();
                            SiteIndex sr = segment.siteGroups.get(var);
                            // hapMap keeps one order per (variant, site index). A second,
                            // different order marks the pair with the sum of both ordinals, and
                            // the overlap is then treated as conflicting.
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
                            String[] parts = stripCommonPrefix(vc.genotype.getField("HP"));
                            int order = !parts[0].equals("1") ? SortOrder.REVERSE_VCF_ORDER.ordinal() : SortOrder.VCF_ORDER.ordinal();
                            SiteIndex sr = segment.siteGroups.get(var);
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
                        VariantSpan var = iter.next();

                        boolean conflicts = false;
                        // check for phase and record
                        if (var.genotype.hasField("HP"))
                        {
                            String parts[] = stripCommonPrefix(var.genotype.getField("HP"));
                            int order = !parts[0].equals("1") ? SortOrder.REVERSE_VCF_ORDER.ordinal() : SortOrder.VCF_ORDER.ordinal();
                            SiteIndex sr = segment.siteGroups.get(var);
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
                            SiteIndex sr = segment.siteGroups.get(var);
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
                            // An open variant whose weight exceeds 2 anywhere is promoted into the
                            // primary set and handed to mergeBlocks.
                            if (max > 2)
                            {
                                // promote var to primary
                                openVariants.remove(var);
                                currentlyOverlapping.add(var);
                                justPhased.add(var);
                            }
                        }
                    }

                    // Without break sites vc stays open and may still be linked by a later
                    // variant.
                    if (range.isEmpty())
                    {
                        openVariants.add(vc);
                    }
                    else
                    {
                        LinkedHashSet accun = new LinkedHashSet();
                        // Break sites are joined into runs: {5,6,7,10} gives ranges 5→7 and 10→10.
                        int pointer1 = (Integer) range.first();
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
                        bounds.put(pointer1, pointer2);

                        if (blocks.isEmpty())
                        {
                            // new block
                            createBlock(vc, accun, bounds, result);
                        }
                        else
                        {
                            // When merging, only the promoted open variants join the block; a new
                            // block instead takes every covering variant.
                            mergeBlocks(blocks, vc, justPhased, bounds, result);
                        }
                        currentlyOverlapping.add(vc);
                    }
                }
            }
        }
        return result;
    }


    /**
     * Keeps list as the set of equally best states: an empty list takes the candidate, a higher
     * score replaces the list, an equal one is appended and a lower one dropped.
     */
    private static void addBestCandidate(LinkedList list, AssignmentState candidate)
    {
        if (list.isEmpty())
        {
            list.add(candidate);
            return;
        }
        int compare = candidate.score.compare(((AssignmentState) list.getFirst()).score);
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


    /**
     * Bulk form that compares only the first of candidates, so candidates must already hold equal
     * scores, as lists built by addBestCandidate do.
     */
    private static void addBestCandidates(LinkedList list, LinkedList candidates)
    {
        if (list.isEmpty())
        {
            list.addAll(candidates);
            return;
        }
        if (candidates.isEmpty())
            return;
        int compare = ((AssignmentState) candidates.getFirst()).score.compare(((AssignmentState) list.getFirst()).score);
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


	/**
	 * Counts overlapping pairs of heterozygous, non-omitted entries that put the reference allele
	 * on the same haplotype, and so both alternate alleles on the other one. Input must be in
	 * start order, because entries ending before the current start leave upstream for good.
	 */
	private static int countConflicts(List input)
	{
		if(input.size() < 2)
			return 0;

		int conflictCount = 0;
		ArrayList<Pair> upstream = new ArrayList();
		for(Iterator i = input.iterator(); i.hasNext(); )
		{
			Pair next = (Pair)i.next();
			VariantSpan candidate = (VariantSpan)next.getFirst();
			SortOrder candidateOrder = (SortOrder)next.getSecond();
			// Omitted entries and genotypes without a reference allele are skipped and never join
			// upstream.
			if(candidateOrder == SortOrder.OMITTED || !candidate.genotype.isContainsReference())
				continue;

			for(Iterator j = upstream.iterator(); j.hasNext(); )
			{
				Pair check = (Pair)j.next();
				VariantSpan checkCandidate = (VariantSpan)check.getFirst();
				// An entry ending before the current start overlaps no later entry either, so it
				// is dropped.
				if(candidate.start > checkCandidate.end)
				{
					j.remove();
				}
				else if(CoordMath.overlaps(candidate.start, candidate.end, checkCandidate.start, checkCandidate.end))
				{
					SortOrder checkOrder = (SortOrder)check.getSecond();

					// Only pairs that are both heterozygous are compared
					if(!checkCandidate.genotype.isContainsReference() || !candidate.genotype.isContainsReference())
						continue;

					// reversed is true when the checked entry's order puts its reference allele
					// first. Two overlapping 0/1 entries both in VCF order have the reference
					// first, so mismatch is false and one conflict is counted; reversing either
					// one removes it.
					boolean reversed = checkOrder == SortOrder.VCF_ORDER && checkCandidate.genotype.alleleIndex(0) == 0 ||
										checkOrder == SortOrder.REVERSE_VCF_ORDER && checkCandidate.genotype.alleleIndex(1) == 0;

					boolean mismatch = reversed ^ (candidateOrder == SortOrder.VCF_ORDER && candidate.genotype.alleleIndex(0) == 0 ||
										candidateOrder == SortOrder.REVERSE_VCF_ORDER && candidate.genotype.alleleIndex(1) == 0);

					if(!mismatch)
						conflictCount++;
				}
			}

			upstream.add(next);
		}

		return conflictCount;
	}


	/**
	 * Chooses, among equally scored states, the one with fewest conflicts over entries from index
	 * start onward, and breaks remaining ties randomly. Each draw shifts later draws for the same
	 * seed; a lone state or a lone winner draws nothing.
	 */
	private AssignmentState selectBest(List input, int start)
	{
		if(input.isEmpty())
			return null;
		else if(input.size() == 1)
			return (AssignmentState)input.get(0);

		// Tie break randomly
		ArrayList<AssignmentState> best = new ArrayList();
		Iterator i = input.iterator();
		AssignmentState firstMatch = (AssignmentState)i.next();
		best.add(firstMatch);
		// All states are cut at the first state's length; callers pass states built over the same
		// candidates, so the lengths agree.
		int length = firstMatch.entries.size();
		int bestCount = countConflicts(firstMatch.entries.subList(start, length));

		while(i.hasNext())
		{
			AssignmentState next = (AssignmentState)i.next();

			int currentCount = countConflicts(next.entries.subList(start, length));

			if(currentCount == bestCount)
			{
				best.add(next);
			}
			else if(currentCount < bestCount)
			{
				best.clear();
				best.add(next);
				bestCount = currentCount;
			}
		}

		if(best.size() == 1)
			return best.get(0);
		else
			return best.get(random.nextInt(best.size()));
	}


	/**
	 * Finds the best orientation of every candidate in segment, honoring orders forced in
	 * directional. First it links candidates into haplotype blocks, as assignReadsToBlocks does.
	 * Then it sweeps candidates in start order, extending every kept state by omission, VCF order
	 * or reverse order. Outside blocks only the best state per option survives; inside one, states
	 * stay apart by their order path until the block's last member. The last step's best scores
	 * are then tie-broken by conflicts and finally at random.
	 */
	private AssignmentState assignHaplotypes(SiteGroup segment, HashMap<SiteIndex, SortOrder> directional)
	{
		// Pick a best set of haplotypes based on heterozygous genotype consistency
		LinkedHashSet<VariantSpan> currentVariants = new LinkedHashSet();	// All candidates still in the active set
		LinkedHashSet<VariantSpan> waitingVariants = new LinkedHashSet();	// Candidates waiting outside any block
		HashBasedTable<VariantSpan, SiteIndex, Integer> phasedIndices =
			HashBasedTable.create();	// Phasing order index for each variant and sample
		HashMap<VariantSpan, SiteAccumulator> haplotypeBlock =
			new HashMap<VariantSpan, SiteAccumulator>();	// Maps a variant candidate to its haplotype block

		for(VariantSpan current: segment.sitesByStart.values())
		{
			// Get all currently active variants that overlap this candidate, as well as the waiting ones
			LinkedHashSet<VariantSpan> overlapPhaseSet = new LinkedHashSet();
			LinkedHashSet<VariantSpan> overlapWaitSet = new LinkedHashSet();
			// Blocks of the overlapping active variants; when there are several, they are merged
			// into one as the candidate joins.
			LinkedHashSet<SiteAccumulator> nonRedundantBlocks = new LinkedHashSet();
			for(Iterator<VariantSpan> i = currentVariants.iterator(); i.hasNext(); )
			{
				VariantSpan overlapVariant = i.next();

				if(!CoordMath.overlaps(overlapVariant.lowBound, overlapVariant.highBound, current.lowBound,
					current.highBound))
				{
					// Drop anything that ends before this candidate starts
					if(overlapVariant.highBound < current.start)
					{
						i.remove();

						// Orders recorded for a variant that can no longer overlap anything are
						// dropped with it.
						if(phasedIndices.containsRow(overlapVariant))
							phasedIndices.row(overlapVariant).clear();
					}

					continue;
				}

				overlapPhaseSet.add(overlapVariant);
				nonRedundantBlocks.add(haplotypeBlock.get(overlapVariant));
			}

			// We also check the waiting set
			for(Iterator<VariantSpan> i = waitingVariants.iterator(); i.hasNext(); )
			{
				VariantSpan overlapVariant = i.next();

				if(!CoordMath.overlaps(overlapVariant.lowBound, overlapVariant.highBound, current.lowBound,
					current.highBound))
				{
					// Drop anything that ends before this candidate starts
					if(overlapVariant.highBound < current.start)
					{
						i.remove();

						if(phasedIndices.containsRow(overlapVariant))
							phasedIndices.row(overlapVariant).clear();
					}

					continue;
				}

				overlapWaitSet.add(overlapVariant);
			}

			// If nothing overlaps, the candidate waits outside any block
			if(overlapPhaseSet.isEmpty() && overlapWaitSet.isEmpty())
			{
				waitingVariants.add(current);
				continue;
			}

			// For homozygous entries, we create a block directly
			if(current.genotype.isPhased())
			{
				// The block covers the candidate's whole range
				TreeMap<Integer, Integer> contiguousMap = new TreeMap();
				contiguousMap.put(current.lowBound, current.highBound);

				if(nonRedundantBlocks.isEmpty())
				{
					LinkedHashSet<VariantSpan> shuntedVariants = new LinkedHashSet();
					shuntedVariants.addAll(overlapWaitSet);
					createBlock(current, shuntedVariants, contiguousMap, haplotypeBlock);
				}
				else
				{
					mergeBlocks(nonRedundantBlocks, current, overlapWaitSet, contiguousMap, haplotypeBlock);
				}

				// The candidate and the waiting variants it shunted join the active set
				waitingVariants.removeAll(overlapWaitSet);
				currentVariants.addAll(overlapWaitSet);
				currentVariants.add(current);
			}
			else
			{
				// Same weights as in assignReadsToBlocks: 1 with a reference allele, 2 without, 3
				// for a phased or conflicting overlap; any position weighing above 2 is a break
				// site.
				int currentWeight = current.genotype.isContainsReference() ? 1 : 2;

				// We then have to manually phase the candidate using existing data if possible;
				// otherwise we let the new candidate start a new block
				TreeSet<Integer> candidateSwitches = new TreeSet();
				TreeMap<Integer, Integer> candidateCost = new TreeMap();
				ListMultimap<Integer, VariantSpan> candidateBlock =
					MultimapBuilder.treeKeys().arrayListValues(1).build();
				for(VariantSpan overlapVariant: overlapPhaseSet)
				{
					// Extract phasing data and check for mismatches
					boolean phaseFail = false;
					if(overlapVariant.genotype.hasField("HP"))
					{
						String[] phasedTag = stripCommonPrefix(overlapVariant.genotype.getField("HP"));
						boolean reverseOrder = !phasedTag[0].equals("1");
						int tagIndex = reverseOrder ? SortOrder.REVERSE_VCF_ORDER.ordinal() :
							SortOrder.VCF_ORDER.ordinal();
						SiteIndex sample = segment.siteGroups.get(overlapVariant);
						// The first HP order seen for a (variant, site index) pair is kept. A
						// different later one marks the pair with the sum of both ordinals and
						// counts as a phase failure.
						if(!phasedIndices.contains(current, sample))
						{
							phasedIndices.put(current, sample, tagIndex);
						}
						else if(phasedIndices.get(current, sample) != tagIndex)
						{
							phaseFail = true;
							phasedIndices.put(current, sample, SortOrder.REVERSE_VCF_ORDER.ordinal() +
								SortOrder.VCF_ORDER.ordinal());
						}
					}
					if(current.genotype.hasField("HP"))
					{
						String[] phasedTag = stripCommonPrefix(current.genotype.getField("HP"));
						boolean reverseOrder = !phasedTag[0].equals("1");
						int tagIndex = reverseOrder ? SortOrder.REVERSE_VCF_ORDER.ordinal() :
							SortOrder.VCF_ORDER.ordinal();
						SiteIndex sample = segment.siteGroups.get(overlapVariant);
						if(!phasedIndices.contains(overlapVariant, sample))
						{
							phasedIndices.put(overlapVariant, sample, tagIndex);
						}
						else if(phasedIndices.get(overlapVariant, sample) != tagIndex)
						{
							phaseFail = true;
							phasedIndices.put(overlapVariant, sample, SortOrder.REVERSE_VCF_ORDER.ordinal() +
								SortOrder.VCF_ORDER.ordinal());
						}
					}

					// Homozygous or inconsistently phased overlaps block any additional processing there
					if(overlapVariant.genotype.isPhased() || phaseFail)
					{
						// Mark the entire overlap uncrossable
						int windowStart = Math.max(overlapVariant.lowBound, current.lowBound);
						int windowEnd = Math.min(overlapVariant.highBound, current.highBound);
						for(int i = windowStart; i <= windowEnd; i++)
						{
							candidateSwitches.add(i);
							candidateBlock.put(i, overlapVariant);
							candidateCost.put(i, 3);
						}
					}
					else
					{
						int secondWeight = overlapVariant.genotype.isContainsReference() ? 1 : 2;
						int windowStart = Math.max(overlapVariant.lowBound, current.lowBound);
						int windowEnd = Math.min(overlapVariant.highBound, current.highBound);

						for(int i = windowStart; i <= windowEnd; i++)
						{
							candidateBlock.put(i, overlapVariant);

							if(!candidateCost.containsKey(i))
								candidateCost.put(i, currentWeight + secondWeight);
							else
								candidateCost.put(i, candidateCost.get(i) + secondWeight);

							// Positions with a combined weight above 2 are break sites
							if(candidateCost.get(i) > 2)
								candidateSwitches.add(i);
						}
					}
				}

				// Waiting candidates that reach a break site move into the active set
				LinkedHashSet<VariantSpan> removeSet = new LinkedHashSet();
				// removeSet records the waiting variants moved into the active set here; only
				// these join when the candidate is merged into existing blocks.
				for(VariantSpan overlapVariant: overlapWaitSet)
				{
					// Extract phasing data and check for mismatches
					boolean phaseFail = false;
					if(overlapVariant.genotype.hasField("HP"))
					{
						String[] phasedTag = stripCommonPrefix(overlapVariant.genotype.getField("HP"));
						boolean reverseOrder = !phasedTag[0].equals("1");
						int tagIndex = reverseOrder ? SortOrder.REVERSE_VCF_ORDER.ordinal() :
							SortOrder.VCF_ORDER.ordinal();
						SiteIndex sample = segment.siteGroups.get(overlapVariant);
						if(!phasedIndices.contains(current, sample))
						{
							phasedIndices.put(current, sample, tagIndex);
						}
						else if(phasedIndices.get(current, sample) != tagIndex)
						{
							phaseFail = true;
							phasedIndices.put(current, sample, SortOrder.REVERSE_VCF_ORDER.ordinal() +
								SortOrder.VCF_ORDER.ordinal());
						}
					}
					if(current.genotype.hasField("HP"))
					{
						String[] phasedTag = stripCommonPrefix(current.genotype.getField("HP"));
						boolean reverseOrder = !phasedTag[0].equals("1");
						int tagIndex = reverseOrder ? SortOrder.REVERSE_VCF_ORDER.ordinal() :
							SortOrder.VCF_ORDER.ordinal();
						SiteIndex sample = segment.siteGroups.get(overlapVariant);
						if(!phasedIndices.contains(overlapVariant, sample))
						{
							phasedIndices.put(overlapVariant, sample, tagIndex);
						}
						else if(phasedIndices.get(overlapVariant, sample) != tagIndex)
						{
							phaseFail = true;
							phasedIndices.put(overlapVariant, sample, SortOrder.REVERSE_VCF_ORDER.ordinal() +
								SortOrder.VCF_ORDER.ordinal());
						}
					}

					// Homozygous or inconsistently phased overlaps block any additional processing there
					if(overlapVariant.genotype.isPhased() || phaseFail)
					{
						// Mark the entire overlap uncrossable
						int windowStart = Math.max(overlapVariant.lowBound, current.lowBound);
						int windowEnd = Math.min(overlapVariant.highBound, current.highBound);
						for(int i = windowStart; i <= windowEnd; i++)
						{
							candidateSwitches.add(i);
							candidateBlock.put(i, overlapVariant);
							candidateCost.put(i, 3);
						}

						// Move it from the waiting set into the active set
						waitingVariants.remove(overlapVariant);
						currentVariants.add(overlapVariant);
						removeSet.add(overlapVariant);
					}
					else
					{
						int secondWeight = overlapVariant.genotype.isContainsReference() ? 1 : 2;
						int windowStart = Math.max(overlapVariant.lowBound, current.lowBound);
						int windowEnd = Math.min(overlapVariant.highBound, current.highBound);

						int maxWeight = 0;
						for(int i = windowStart; i <= windowEnd; i++)
						{
							candidateBlock.put(i, overlapVariant);

							if(!candidateCost.containsKey(i))
								candidateCost.put(i, currentWeight + secondWeight);
							else
								candidateCost.put(i, candidateCost.get(i) + secondWeight);

							// Positions with a combined weight above 2 are break sites
							maxWeight = Math.max(maxWeight, candidateCost.get(i));
							if(candidateCost.get(i) > 2)
								candidateSwitches.add(i);
						}

						// If we can be recombined, then the site must be fully added to the active space
						if(maxWeight > 2)
						{
							currentVariants.add(overlapVariant);
							waitingVariants.remove(overlapVariant);
							removeSet.add(overlapVariant);
						}
					}
				}

				// Without break sites the candidate waits outside any block
				if(candidateSwitches.isEmpty())
				{
					waitingVariants.add(current);
				}
				else
				{
					// Collapse the break sites into contiguous ranges
					LinkedHashSet<VariantSpan> shuntedVariants = new LinkedHashSet();
					TreeMap<Integer, Integer> contiguousMap = new TreeMap();
					// Break sites are joined into runs as in assignReadsToBlocks, and every
					// variant covering a break site is gathered for a new block.
					int currentPos = candidateSwitches.first();
					int previousPos = currentPos - 1;
					for(Integer nextPos: candidateSwitches)
					{
						shuntedVariants.addAll(candidateBlock.get(nextPos));
						if(nextPos != previousPos + 1)
						{
							contiguousMap.put(currentPos, previousPos);
							currentPos = nextPos;
							previousPos = nextPos;
						}
						else
						{
							previousPos++;
						}
					}
					contiguousMap.put(currentPos, previousPos);

					// Create a new block unless an overlapping block exists, in which case merge into it
					if(nonRedundantBlocks.isEmpty())
					{
						createBlock(current, shuntedVariants, contiguousMap, haplotypeBlock);
					}
					else
					{
						// When merging, only the waiting variants moved into the active set join,
						// not every covering variant.
						mergeBlocks(nonRedundantBlocks, current, removeSet, contiguousMap, haplotypeBlock);
					}

					// Once in a block, the candidate joins the active set
					currentVariants.add(current);
				}
			}
		}

		ArrayList<LinkedHashMultimap<String, AssignmentState>> candidateList =
			new ArrayList<LinkedHashMultimap<String, AssignmentState>>();
		int segmentStart = segment.start;

		// Start from an empty assignment
		AssignmentState nullCandidate = new AssignmentState(this, new Pair(
			new OpenIntIntHashMap(), new OpenIntIntHashMap()), new HaplotypeScore(this, segment.qualityUsed));
		LinkedHashMultimap<String, AssignmentState> initial = LinkedHashMultimap.create();
		// The search starts from one empty state under the empty key. Its two maps are the
		// haplotype occupancies that placeCandidateInMaps fills.
		initial.put("", nullCandidate);
		candidateList.add(initial);

		LinkedHashMultimap<String, AssignmentState> previous = initial;
		// offset is the entry count at the last collapse; selectBest compares conflicts only over
		// entries added since then.
		int offset = 0;
		// block and blockHash describe the haplotype block being swept and are null outside one.
		SiteAccumulator block = null;
		LinkedHashSet<VariantSpan> blockHash = null;
		for(Integer position: segment.sitesByStart.keySet())
		{
			List<VariantSpan> positionCandidate = segment.sitesByStart.get(position);

			// Candidates outside any block come first, block members after them
			LinkedList<VariantSpan> remainElements = new LinkedList();
			LinkedList<VariantSpan> blockElements = new LinkedList();
			for(VariantSpan candidate: positionCandidate)
			{
				if(haplotypeBlock.containsKey(candidate))
					blockElements.add(candidate);
				else
					remainElements.add(candidate);
			}
			// At one start, candidates outside any block go first, so they are collapsed before a
			// block opens at that position.
			remainElements.addAll(blockElements);

			for(VariantSpan candidate: remainElements)
			{
				// Each candidate makes a new step, and previous always refers to the map of the
				// last step.
				LinkedHashMultimap<String, AssignmentState> currentMap = LinkedHashMultimap.create();
				boolean blockEnded = false;

				// Candidates collected at the last site of a block, added after all keys are processed
				LinkedList<AssignmentState> omittedList = new LinkedList();
				// Pools of the best states across all keys, used only at a block's last member.
				LinkedList<AssignmentState> vcfList = new LinkedList();
				LinkedList<AssignmentState> reverseList = new LinkedList();
				for(String key: previous.keySet())
				{
					LinkedList<AssignmentState> previousOmittedList = new LinkedList();
					LinkedList<AssignmentState> previousVcfList = new LinkedList();
					LinkedList<AssignmentState> previousReverseList = new LinkedList();
					for(AssignmentState entry: previous.get(key))
					{
						// Omitting the candidate is always an option
						AssignmentState omittedCopy = new AssignmentState(this, entry);
						omittedCopy.entries.add(new Pair(candidate, SortOrder.OMITTED));
						// Omission lowers the file's weight by the candidate's QUAL when quality
						// is used for that file, so omitting a high-quality record costs more.
						if(segment.qualityUsed[candidate.index])
							omittedCopy.score.weights[candidate.index] -= Double.valueOf(candidate.variant.getQualityScore());
						addBestCandidate(previousOmittedList, omittedCopy);

						// Orders to try: [0] VCF order, [1] reverse order
						boolean[] tryOrder = new boolean[2];
						tryOrder[0] = true;
						// Reverse order is tried only for an unphased genotype with
						// hasMultipleAllelesFlag set, unless directional forces an order:
						// VCF_ORDER rules reverse out, and REVERSE_VCF_ORDER allows reverse only.
						tryOrder[1] = candidate.genotype.hasMultipleAllelesFlag() && !candidate.genotype.isPhased();
						SiteIndex currentSample = segment.siteGroups.get(candidate);
						if(directional.containsKey(currentSample))
						{
							SortOrder dirOrder = directional.get(currentSample);
							if(dirOrder == SortOrder.VCF_ORDER)
							{
								tryOrder[1] = false;
							}
							else if(dirOrder == SortOrder.REVERSE_VCF_ORDER)
							{
								tryOrder[0] = false;
								tryOrder[1] = true;
							}
						}

						if(tryOrder[0])
						{
							AssignmentState vcfCopy = new AssignmentState(this, entry);
							vcfCopy.entries.add(new Pair(candidate, SortOrder.VCF_ORDER));
							// A state keeps the VCF branch only if its alleles fit the occupancy,
							// and success adds one to the file's count.
							boolean result = placeCandidateInMaps(candidate, true, segmentStart,
								vcfCopy.counts, false, false);
							if(result)
							{
								vcfCopy.score.counts[candidate.index]++;
								addBestCandidate(previousVcfList, vcfCopy);
							}
						}
						// Reverse placement works on its own copy of the state, independent of the
						// VCF branch.
						if(tryOrder[1])
						{
							AssignmentState reverseCopy = new AssignmentState(this, entry);
							reverseCopy.entries.add(new Pair(candidate, SortOrder.REVERSE_VCF_ORDER));
							boolean result = placeCandidateInMaps(candidate, false, segmentStart,
								reverseCopy.counts, false, false);
							if(result)
							{
								reverseCopy.score.counts[candidate.index]++;
								addBestCandidate(previousReverseList, reverseCopy);
							}
						}
					}

					// While a haplotype block is open, candidates stay keyed by their order path so
					// that every orientation is kept until the last site of the block
					boolean blockMatch = haplotypeBlock.containsKey(candidate) || block != null;
					// blockHash holds block members not yet visited; once it is empty the open
					// block is closed and states collapse under the empty key again.
					boolean blockDone = (block != null) && blockHash.isEmpty();
					if(blockMatch && !blockDone)
					{
						// A candidate outside the open block keeps every state under its current
						// key without extending the path.
						if(!haplotypeBlock.containsKey(candidate))
						{
							for(AssignmentState omittedCandidate: previousOmittedList)
								currentMap.put(key, omittedCandidate);
							for(AssignmentState vcfCandidate: previousVcfList)
								currentMap.put(key, vcfCandidate);
							for(AssignmentState reverseCandidate: previousReverseList)
								currentMap.put(key, reverseCandidate);
							continue;
						}

						if(block == null)
						{
							block = haplotypeBlock.get(candidate);
							blockHash = new LinkedHashSet<VariantSpan>(block.members);
						}

						// At the block's last member, the best states of every path are pooled per
						// option and put under the empty key after all keys are processed.
						if(blockHash.size() == 1 && blockHash.contains(candidate))
						{
							// Last site of the block
							blockEnded = true;
							addBestCandidates(omittedList, previousOmittedList);
							addBestCandidates(vcfList, previousVcfList);
							addBestCandidates(reverseList, previousReverseList);
							continue;
						}

						for(AssignmentState omittedCandidate: previousOmittedList)
						{
							// Inside a block the key grows by the order's toString, joined with
							// ':', so different orientation paths are never compared with each
							// other before the block ends.
							String newKey = key.isEmpty() ? SortOrder.OMITTED.toString() :
								key + ":" + SortOrder.OMITTED.toString();
							currentMap.put(newKey, omittedCandidate);
						}
						for(AssignmentState vcfCandidate: previousVcfList)
						{
							String newKey = key.isEmpty() ? SortOrder.VCF_ORDER.toString() :
								key + ":" + SortOrder.VCF_ORDER.toString();
							currentMap.put(newKey, vcfCandidate);
						}
						for(AssignmentState reverseCandidate: previousReverseList)
						{
							String newKey = key.isEmpty() ? SortOrder.REVERSE_VCF_ORDER.toString() :
								key + ":" + SortOrder.REVERSE_VCF_ORDER.toString();
							currentMap.put(newKey, reverseCandidate);
						}
						continue;
					}

					// Outside a block, the best of each option is picked by conflicts since
					// offset, so at most three states go on to the next step.
					if(!previousOmittedList.isEmpty())
						currentMap.put("", selectBest(previousOmittedList, offset));
					if(!previousVcfList.isEmpty())
						currentMap.put("", selectBest(previousVcfList, offset));
					if(!previousReverseList.isEmpty())
						currentMap.put("", selectBest(previousReverseList, offset));
					// offset moves to the entry count of the states just collapsed, all of which
					// have the same length.
					offset = currentMap.values().iterator().next().entries.size();

					// Always reset at the ends
					if(blockDone)
					{
						block = null;
						blockHash = null;
					}
				}

				if(blockEnded)
				{
					for(AssignmentState omittedCandidate: omittedList)
						currentMap.put("", omittedCandidate);
					for(AssignmentState vcfCandidate: vcfList)
						currentMap.put("", vcfCandidate);
					for(AssignmentState reverseCandidate: reverseList)
						currentMap.put("", reverseCandidate);
				}

				// Take away position from the block
				if(blockHash != null && blockHash.contains(candidate))
					blockHash.remove(candidate);

				previous = currentMap;
				// candidateList keeps every step, but only the last one is read at the end.
				candidateList.add(currentMap);
			}
		}

		// Keep the best scoring candidates of the last step
		Iterator<AssignmentState> finalIt = candidateList.get(candidateList.size() - 1).values().iterator();
		ArrayList<AssignmentState> resultList = new ArrayList();
		resultList.add(finalIt.next());
		HaplotypeScore current = resultList.get(0).score;
		while(finalIt.hasNext())
		{
			AssignmentState scoreCandidate = finalIt.next();
			int result = scoreCandidate.score.compare(current);
			if(result == 0)
			{
				resultList.add(scoreCandidate);
			}
			else if(result > 0)
			{
				resultList.clear();
				resultList.add(scoreCandidate);
				current = scoreCandidate.score;
			}
		}

		// Break remaining ties by fewest conflicts, then randomly
		return selectBest(resultList, 0);
	}


	/**
	 * Assigns every candidate of one SiteGroup. Site indexes holding more than one candidate of
	 * the group tie those candidates to one orientation, so the path depends on how many there
	 * are: none, one index making up the whole group, or several, whose orientations are
	 * enumerated. Members of each index outside the group then get that index's orientation.
	 */
	@SneakyThrows
	private void assignOverlapGroup(SiteGroup locusGroup) {
		//Multiple execution paths with different methods of assigning haplotypes based on
		//the size and complexity of the overlap group.
		List<SiteIndex> multiGroups = new ArrayList<>();
		for(Map.Entry<SiteIndex,Integer> en : locusGroup.groupCounts.entrySet()) {
			if(en.getValue() > 1) {
				multiGroups.add(en.getKey());
			} 
		}

		HashMap<SiteIndex,SortOrder> preexisting = new HashMap<>();
		if(multiGroups.isEmpty()) {
			// With no multi index nothing is forced, so one unconstrained search decides every
			// candidate.
			AssignmentState assignment = assignHaplotypes(locusGroup,preexisting);
			for(Pair<VariantSpan,SortOrder> en : assignment.entries) {
				VariantSpan span = en.getFirst();
				SortOrder order = en.getSecond();
				SiteIndex sampleReads = locusGroup.siteGroups.get(span); 
				assignHaplotypeOrder(sampleReads,span,order);
				if(sampleReads.byStart.size() > 1) { //need to affect the overlap positions
					SortOrder nonConflictOrder = SortOrder.OMITTED;
					if(order != SortOrder.OMITTED) {
						nonConflictOrder = order;
					} else{ //Randomly Chosen
						// An omitted span gives its index's other members a random orientation.
						if(random.nextBoolean()) {
							nonConflictOrder = SortOrder.VCF_ORDER;
						}else {
							nonConflictOrder = SortOrder.REVERSE_VCF_ORDER;
						}
					}
					for(VariantSpan span2 : sampleReads.byStart.values()) {
						if(span2 == span) continue;
						assignHaplotypeOrder(sampleReads,span2,nonConflictOrder);
					}
				}
			}
		}else if(locusGroup.groups.size() == 1) {
			//Trivial case where there is only 1 group
			SiteIndex single = locusGroup.groups.iterator().next();
			// The only index is pinned to VCF order; a coin then flips every non-omitted
			// assignment, so both orientations remain possible.
			SortOrder order = SortOrder.VCF_ORDER;
			preexisting.put(single,order);
			AssignmentState assignment = assignHaplotypes(locusGroup,preexisting);
			boolean swap = random.nextBoolean();
			for(Pair<VariantSpan,SortOrder> en : assignment.entries) {
				VariantSpan span = en.getFirst();
				SortOrder assign = en.getSecond();
				if(!preexisting.containsKey(single)) {
					throw new PegasusException("Multiple VPS's when there should only be one");
				}else if(assign != SortOrder.OMITTED && assign != order) {
					throw new PegasusException("Assignment Type doesn't match prespecified assignment type");
				}else if(swap && assign != SortOrder.OMITTED) {
					//This forces us to take the best solution with the opposite set of assignments
					//of the prespecified variants.
					if(order == SortOrder.VCF_ORDER) {
						assignHaplotypeOrder(single,span,SortOrder.REVERSE_VCF_ORDER);
					}else {
						assignHaplotypeOrder(single,span,SortOrder.VCF_ORDER);
					}
				}else {
					assignHaplotypeOrder(single,span,assign);
				}
			}
			// Members of the index outside this group follow the same orientation as those inside.
			if(single.byStart.size() > 1) {
				for(VariantSpan span : single.byStart.values()) {
					if(!locusGroup.siteGroups.containsKey(span)) {
						assignHaplotypeOrder(single,span,swap ? SortOrder.REVERSE_VCF_ORDER : order);
					}
				}
			}
		}else {
			int numMulti = multiGroups.size();
			// More than 62 multi indexes are refused, which keeps 2 to that power within a long.
			if(numMulti > 62) {
				throw new PegasusException("Variant Overlap Group has more than 63 phase sets with multiple variants: " + 
						locusGroup.start + "-" + locusGroup.end);
			}
			// Keyed by state, each with the bit assignment that produced it.
			LinkedHashMap<AssignmentState,char[]> bestSolutions = new LinkedHashMap<>();
			HaplotypeScore bestScore = null;
			// When no site of the group is phased, flipping every order is treated as equivalent, so
			// only half the combinations are tried. The leftmost bit stays '0', and the random
			// swap below restores the other half. For example, numMulti=3 tries i=0..7 when
			// hasPhased is set and i=0..3 otherwise.
			long maxAssignment = locusGroup.hasPhased ? (long) Math.pow(2,numMulti) - 1 : (long) (Math.pow(2,numMulti-1) - 1);
			for(long i=0; i <= maxAssignment; i++) {
				// i is written as zero-padded binary, one digit per multi index: with numMulti 4,
				// i=5 gives "0101", so indexes 1 and 3 get VCF order and 0 and 2 reverse order.
				String format = "%0"+numMulti+"d";
				String asString = String.format(format,new BigInteger(Long.toBinaryString(i)));
				char[] assignments = asString.toCharArray();
				
				for(int k=0; k < assignments.length; k++) {
					if(assignments[k] == '1') {
						preexisting.put(multiGroups.get(k),SortOrder.VCF_ORDER);
					}else {
						preexisting.put(multiGroups.get(k),SortOrder.REVERSE_VCF_ORDER);
					}
				}
				// Each combination runs a full search with those orders forced through
				// directional.
				AssignmentState assignment = assignHaplotypes(locusGroup,preexisting);
				if(bestScore == null) {
					bestSolutions.put(assignment,assignments);
					bestScore = assignment.score;
					continue;
				}
				int compare = assignment.score.compare(bestScore);
				if(compare == 0) {
					bestSolutions.put(assignment,assignments);
				}else if(compare > 0) {
					bestSolutions.clear();
					bestSolutions.put(assignment,assignments);
					bestScore = assignment.score;
				}
			}
			ArrayList<AssignmentState> bestSolutionsList = new ArrayList<>();
			bestSolutionsList.addAll(bestSolutions.keySet());
			// Equal-scoring combinations go to selectBest, which compares conflicts and then
			// draws.
			AssignmentState chosen = selectBest(bestSolutionsList,0);
			HashMap<SiteIndex,SortOrder> resolved = new HashMap<SiteIndex,SortOrder>();
			// The chosen state's bits give the resolved order of each multi index.
			char[] assignments = bestSolutions.get(chosen);
			for(int k=0; k < assignments.length; k++) {
				if(assignments[k] == '1') {
					resolved.put(multiGroups.get(k), SortOrder.VCF_ORDER);
				}else {
					resolved.put(multiGroups.get(k),SortOrder.REVERSE_VCF_ORDER);
				}
			}
			for(Pair<VariantSpan,SortOrder> en : chosen.entries) {
				VariantSpan span = en.getFirst();
				SortOrder assign = en.getSecond();
				SiteIndex single = locusGroup.siteGroups.get(span);
				// Indexes with one candidate in the group take their order from the chosen state,
				// unless that candidate was omitted.
				boolean partOfMulti = (locusGroup.groupCounts.get(single) > 1);
				if(!resolved.containsKey(single)) {
					if(partOfMulti) {
						//This should never happen because we should have chosen a valid set of haplotype parings
						throw new PegasusException("Multi Var VPS assignment missing");
					}
					if(assign != SortOrder.OMITTED) {
						resolved.put(single,assign);
					}
				}else if(assign != SortOrder.OMITTED && assign != resolved.get(single)) {
					//This should never happen
					throw new PegasusException("Assignment Type doesn't match prespecified assignment type");
				}
			}
			// The swap is only drawn for groups without phased sites, because only those skipped the
			// mirrored half of the search. The resolved group orders and each span order below are
			// flipped together, so they stay consistent.
			boolean swap = false;
			if(locusGroup.hasPhased == false) {
				swap = random.nextBoolean();
				if(swap == true) {
					for(Map.Entry<SiteIndex,SortOrder> en : resolved.entrySet()) {
						if(en.getValue() == SortOrder.VCF_ORDER) {
							en.setValue(SortOrder.REVERSE_VCF_ORDER);
						}else {
							en.setValue(SortOrder.VCF_ORDER);
						}
					}
				}
			}
			for(Pair<VariantSpan,SortOrder> en : chosen.entries) {
				VariantSpan span = en.getFirst();
				SortOrder order = en.getSecond();
				SiteIndex sampleReads = locusGroup.siteGroups.get(span); 
				if(swap && order != SortOrder.OMITTED) {
					SortOrder flipped = null;
					if(order == SortOrder.VCF_ORDER) {
						flipped = SortOrder.REVERSE_VCF_ORDER;
					}else {
						flipped = SortOrder.VCF_ORDER;
					}
					assignHaplotypeOrder(sampleReads,span,flipped);
				}else {
					assignHaplotypeOrder(sampleReads,span,order);
				}
			}
			// Every index's members outside this group take the resolved order, or a random one
			// when nothing was resolved for the index.
			for(SiteIndex group : locusGroup.groups) {
				SortOrder order = SortOrder.OMITTED;
				if(resolved.containsKey(group)) {
					order = resolved.get(group);
				}else {
					//Randomly Chosen
					if(random.nextBoolean()) {
						order = SortOrder.VCF_ORDER;
					}else {
						order = SortOrder.REVERSE_VCF_ORDER;
					}
				}
				for(VariantSpan span2 : group.byStart.values()) {
					if(!locusGroup.siteGroups.containsKey(span2)) {
						assignHaplotypeOrder(group,span2,order);
					}
				}
			}
		}
	}


	/**
	 * Assigns a set of SiteGroups linked by shared site indexes. For each group it precomputes the
	 * best state for every orientation combination of the shared indexes it holds, keyed by bit
	 * string. It then enumerates combinations over all shared indexes, sums the matching state
	 * scores of every group and keeps the best, breaking ties by total conflicts and then at
	 * random. The chosen states are applied, and remaining members follow their index.
	 */
	@SneakyThrows
	private void assignMultipleGroups(LinkedHashSet<SiteGroup> overlapGroups , LinkedHashSet<SiteIndex> nonTrivialGroups) {
		HashMap<SiteGroup,LinkedHashMap<SiteIndex,Integer>> siteHapPos = new HashMap<>();
		HashMap<SiteGroup,LinkedHashMap<String,AssignmentState>> siteStates = new HashMap<>();
		for(SiteGroup site : overlapGroups) {
			LinkedHashMap<SiteIndex,Integer> inSite = new LinkedHashMap<>();
			ArrayList<SiteIndex> intersect = new ArrayList<>();
			for(SiteIndex group : site.groups) {
				if(nonTrivialGroups.contains(group)) {
					intersect.add(group);
					// Local bit positions follow the order of site.groups, counting only shared
					// indexes.
					inSite.put(group, intersect.size()-1);
				}
			}
			siteHapPos.put(site, inSite);
			LinkedHashMap<String,AssignmentState> localStates = new LinkedHashMap<>();
			// Each group runs 2^k searches for its k shared indexes.
			long maxAssignment = (long) (Math.pow(2,inSite.size()))-1;
			for(long i=0; i <= maxAssignment; i++) {
				String format = "%0"+inSite.size()+"d";
				String asString = String.format(format,new BigInteger(Long.toBinaryString(i)));
				char[] bits = asString.toCharArray();
				HashMap<SiteIndex,SortOrder> preexisting = new HashMap<SiteIndex,SortOrder>();
				for(int k=0; k < bits.length; k++) {
					if(bits[k] == '1') {
						preexisting.put(intersect.get(k),SortOrder.VCF_ORDER);
					}else {
						preexisting.put(intersect.get(k),SortOrder.REVERSE_VCF_ORDER);
					}
				}
				AssignmentState assignment = assignHaplotypes(site,preexisting);
				localStates.put(asString,assignment);
			}
			siteStates.put(site,localStates);
		}
		// The global loop runs 2^n times for n shared indexes, reusing the precomputed states
		// instead of searching again.
		long maxSingleAssignment = (long) (Math.pow(2,nonTrivialGroups.size()))-1;
		ArrayList<Pair<List<AssignmentState>,char[]>> bestSolutions = new ArrayList<>();
		HaplotypeScore bestScore = null;
		for(long i=0; i <= maxSingleAssignment; i++) {
			String format = "%0"+nonTrivialGroups.size()+"d";
			String asString = String.format(format,new BigInteger(Long.toBinaryString(i)));
			char[] bits = asString.toCharArray();
			// The combined score starts empty with the first group's quality flags and adds each
			// group's weights and counts file by file.
			HaplotypeScore siteScore = new HaplotypeScore(this, overlapGroups.iterator().next().qualityUsed);
			ArrayList<AssignmentState> assignments = new ArrayList<>();
			for(SiteGroup site : overlapGroups) {
				LinkedHashMap<String,AssignmentState> localStates = siteStates.get(site);
				LinkedHashMap<SiteIndex,Integer> localMap = siteHapPos.get(site);
				char[] localBits = new char[localMap.size()];
				int itr = 0;
				// Example: shared indexes [A, B, C] and a group whose groups order gives C
				// position 0 and A position 1. Global bits "100" set A to '1' and C to '0', so the
				// local key is "01".
				for(SiteIndex group : nonTrivialGroups) {
					if(localMap.containsKey(group)) {
						localBits[localMap.get(group)] = bits[itr];
					}
					itr++;
				}
				String localString = new String(localBits);
				AssignmentState localState = localStates.get(localString);
				assignments.add(localState);
				HaplotypeScore localScore = localState.score;
				for(int c=0; c < localScore.weights.length; c++) {
					siteScore.weights[c] += localScore.weights[c];
					siteScore.counts[c] += localScore.counts[c];
				}
			}
			if(bestScore == null) {
				bestScore = siteScore;
				bestSolutions.add(new Pair<>(assignments,bits));
			}else {
				int compare = siteScore.compare(bestScore);
				if(compare == 0) {
					bestSolutions.add(new Pair<>(assignments,bits));
				}else if(compare > 0) {
					bestSolutions.clear();
					bestSolutions.add(new Pair<>(assignments,bits));
					bestScore = siteScore;
				}
			}
		}
		if(bestSolutions.isEmpty()) {
			throw new PegasusException("No valid haplotype assignment found for Multiple Overlap Group");
		}
		Pair<List<AssignmentState>,char[]> bestSolution = null;
		if(bestSolutions.size() == 1) {
			bestSolution = bestSolutions.get(0);
		}else {
			// Ties in combined score go to the fewest conflicts summed over every group's chosen
			// state, then to a random draw.
			ArrayList<Pair<List<AssignmentState>,char[]>> fewestConflicts = new ArrayList<>();
			Iterator<Pair<List<AssignmentState>,char[]>> setItr = bestSolutions.iterator();
			Pair<List<AssignmentState>,char[]> highestFloor = setItr.next();
			int floorConflicts = 0;
			for(AssignmentState sitePairs : highestFloor.getFirst()) {
				floorConflicts += countConflicts(sitePairs.entries);
			}
			fewestConflicts.add(highestFloor);
			while(setItr.hasNext()) {
				Pair<List<AssignmentState>,char[]> currentValue = setItr.next();
				int currConflicts = 0;
				for(AssignmentState sitePairs : currentValue.getFirst()) {
					currConflicts += countConflicts(sitePairs.entries);
				}
				if( currConflicts == floorConflicts) {
					fewestConflicts.add(currentValue);
				}else if(currConflicts < floorConflicts) {
					fewestConflicts.clear();
					fewestConflicts.add(currentValue);
					floorConflicts = currConflicts;
				}
			}
			if(fewestConflicts.size() == 1) {
				bestSolution = fewestConflicts.get(0);
			}else {
				bestSolution = fewestConflicts.get(random.nextInt(fewestConflicts.size()));
			}
		}
		int index = 0;
		List<AssignmentState> states = bestSolution.getFirst();
		HashMap<SiteIndex,SortOrder> pass = new HashMap<>();
		char[] mainBits = bestSolution.getSecond(); 
		
		index = 0;
		for(SiteIndex site : nonTrivialGroups) {
			if(mainBits[index] == '1') {
				pass.put(site,SortOrder.VCF_ORDER);
			}else {
				pass.put(site,SortOrder.REVERSE_VCF_ORDER);
			}
			index++;
		}
		
		index = 0;
		for(SiteGroup site : overlapGroups) {
			AssignmentState state = states.get(index);
			for(Pair<VariantSpan,SortOrder> en : state.entries) {
				VariantSpan span = en.getFirst();
				SortOrder order = en.getSecond();
				SiteIndex sampleReads = site.siteGroups.get(span);
				boolean isNontrivial = nonTrivialGroups.contains(sampleReads);
				// Indexes that are not shared take the first non-omitted order seen in the chosen
				// states.
				if(!pass.containsKey(sampleReads)) {
					if(isNontrivial) {
						//This should never happen because we should have chosen a valid set of haplotype parings
						throw new PegasusException("Multi VOG VPS assignment missing");
					}
					if(order != SortOrder.OMITTED) {
						pass.put(sampleReads,order);
					}
				}else if(order != SortOrder.OMITTED && order != pass.get(sampleReads)) {
					//This should never happen
					throw new PegasusException("Assignment Type doesn't match prespecified assignment type");
				}
			}
			index++;
		}

		//resolve overlapping haplotypes
		LinkedHashSet<SiteIndex> overlappingVps = new LinkedHashSet<>();
		HashSet<VariantSpan> resolved = new HashSet<>();
		index = 0;
		for(SiteGroup site : overlapGroups) {
			AssignmentState state = states.get(index);
			for(Pair<VariantSpan,SortOrder> en : state.entries) {
				VariantSpan span = en.getFirst();
				SortOrder order = en.getSecond();
				SiteIndex sampleReads = site.siteGroups.get(span); 
				if(sampleReads.byStart.size() > 1) { //need to affect the overlap positions
					overlappingVps.add(sampleReads);
				}
				assignHaplotypeOrder(sampleReads,span,order);
				resolved.add(span);
				
			}
			index++;
		}
		// Indexes with several variants hand their order to members that no state assigned, or a
		// random one if none was fixed.
		for(SiteIndex sampleReads : overlappingVps) {
			SortOrder order = SortOrder.OMITTED;
			if(pass.containsKey(sampleReads)) {
				order = pass.get(sampleReads);
			}else {
				//Randomly Chosen
				if(random.nextBoolean()) {
					order = SortOrder.VCF_ORDER;
				}else {
					order = SortOrder.REVERSE_VCF_ORDER;
				}
			}
			for(VariantSpan span : sampleReads.byStart.values()) {
				if(!resolved.contains(span)) {
					assignHaplotypeOrder(sampleReads,span,order);
				}
			}
		}
	}


	/**
	 * Default assignment for a locus group with several site indexes. Overlapping candidates are
	 * split into SiteGroups, and groups sharing a site index are merged into one set so their
	 * orientations are solved together. Each set is solved once, through assignOverlapGroup for a
	 * lone group or assignMultipleGroups otherwise. Indexes in no group get assignRandomOrder, and
	 * overlapSites is then filled for every assigned candidate.
	 */
	@SneakyThrows
	private void assignPhaseBlock(LocusGroup locusGroup, boolean[] qualityUsed) {
		//Insert all the positions in a searchable map
		ListMultimap<Integer,VariantSpan> byPosition = MultimapBuilder
				.treeKeys()
				.arrayListValues(1)
				.<Integer, VariantSpan>build();
		HashMap<VariantSpan,SiteIndex> originGroup = new HashMap<>();
		for(SiteIndex site : locusGroup.sitesByStart.values()) {
			for(VariantSpan variant : site.byStart.values()) {
				// Keyed by start in a tree so that assignOverlappingReads sees candidates in start
				// order.
				byPosition.put(Integer.valueOf(variant.start),variant);
				originGroup.put(variant, site);
			}
		}
		Pair<LinkedList<SiteGroup>,LinkedList<VariantSpan>> segments = this.assignOverlappingReads(byPosition,originGroup,qualityUsed);
		ArrayListMultimap<SiteIndex,SiteGroup> overlapGroups = ArrayListMultimap.create();
		LinkedHashMap<SiteGroup,LinkedHashSet<SiteGroup>> active = new LinkedHashMap<>();
		
		for(SiteGroup site : segments.getFirst()) {
			LinkedHashSet<SiteGroup> siteSet = new LinkedHashSet<>();
			siteSet.add(site);
			active.put(site,siteSet);
			for(SiteIndex group : site.groups) {
				overlapGroups.put(group, site);
			}
		}
		LinkedHashSet<SiteIndex> nonTrivialGroups = new LinkedHashSet<SiteIndex>();
		for(SiteIndex group : locusGroup.sitesByStart.values()) {
			if(!overlapGroups.containsKey(group)) continue;
			List<SiteGroup> possibleGroups = overlapGroups.get(group);
			if(possibleGroups.size() <= 1) continue;
			// An index found in several SiteGroups merges those groups' sets; all their members
			// then point at the first set, joining them like connected components.
			nonTrivialGroups.add(group);
			LinkedHashSet<LinkedHashSet<SiteGroup>> grouped = new LinkedHashSet<LinkedHashSet<SiteGroup>>();
			for(SiteGroup site : possibleGroups) {
				grouped.add(active.get(site));
			}
			Iterator<LinkedHashSet<SiteGroup>> itr2 = grouped.iterator();
			LinkedHashSet<SiteGroup> start = itr2.next();
			while(itr2.hasNext()) {
				LinkedHashSet<SiteGroup> oset = itr2.next();
				start.addAll(oset);
				for(SiteGroup site : oset) {
					active.put(site, start);
				}
			}
		}
		
		LinkedHashSet<LinkedHashSet<SiteGroup>> finished = new LinkedHashSet<>();
		
		for(SiteIndex group : locusGroup.sitesByStart.values()) {
			if(!overlapGroups.containsKey(group)) {
				assignRandomOrder(group);
				continue;
			}
			List<SiteGroup> possibleGroups = overlapGroups.get(group);
			SiteGroup overlapGroup = possibleGroups.get(0);
			LinkedHashSet<SiteGroup> assignedGroup = active.get(overlapGroup);
			// finished keeps a merged set from being solved again through another of its indexes.
			if( finished.contains(assignedGroup)) continue;
			if(assignedGroup.size() == 1) {
				SiteGroup assignedSite = assignedGroup.iterator().next();
				this.assignOverlapGroup(assignedSite);
			}else {
				// Same cap as in assignOverlapGroup, here on the shared indexes enumerated by
				// assignMultipleGroups.
				if(nonTrivialGroups.size() > 62) {
					throw new PegasusException("More than 63 variant phase sets have variants in multiple overlap groups : " 
							+ locusGroup.start + "-" + locusGroup.end);
				}
				this.assignMultipleGroups(assignedGroup, nonTrivialGroups);
			}
			finished.add(assignedGroup);
		}
		
		//Now correct all the overlap positions
		int l;
		for(VariantSpan position : locusGroup.variants) {
			// Omitted candidates claim no positions.
			if(position.assignment.isMissing()) continue;
			for(l = 0; l < position.variant.getRefAllele().length(); l++) {
				int currentPos = position.start+l;
				locusGroup.overlapSites.put(currentPos, position);
			}
		}
	}


    /**
     * Picks the order with the best score among the non-null entries of orders. Ties first go to
     * orders that put this candidate's reference allele on the other haplotype from where the next
     * candidate's chosen order puts its own, when both are heterozygous; omissions stay in that
     * pool. Remaining ties are drawn at random. Returns the winning branch's order list with the
     * choice put in front, plus the best score, or null when every order is null.
     */
    private Pair chooseOrder(LinkedHashMap orders, VariantSpan firstCandidate, VariantSpan secondCandidate) {
        HaplotypeScore maxScore = null;
        ArrayList<SortOrder> maxOrders = new ArrayList<SortOrder>(SortOrder.allOrders().length);
        for (Object obj : orders.keySet()) {
            SortOrder order = (SortOrder) obj;
            if (orders.get(order) != null) {
                HaplotypeScore currentScore = (HaplotypeScore) ((Pair) orders.get(order)).getSecond();
                if (maxScore == null) {
                    maxScore = currentScore;
                    maxOrders.clear();
                    maxOrders.add(order);
                } else {
                    // compare above zero means a strictly better score, so earlier ties are
                    // dropped. Equal to zero adds another tie.
                    if (currentScore.compare(maxScore) > 0) {
                        maxScore = currentScore;
                        maxOrders.clear();
                        maxOrders.add(order);
                    } else if (currentScore.compare(maxScore) == 0) {
                        maxOrders.add(order);
                    }
                }
            }
        }

        SortOrder curOrder = null;
        if (maxScore == null) {
            return null;
        } else {
            // Randomly break ties between orderings that have the exact same score
            if (maxOrders.size() == 1) {
                curOrder = maxOrders.get(0); // There is only one candidate ordering
            } else {
                if (secondCandidate != null){
                    if (firstCandidate.genotype.isContainsReference() && secondCandidate.genotype.isContainsReference()) {
                        // Keep omissions and orders that put the reference allele on the other haplotype than the next candidate does
                        ArrayList<SortOrder> equalScoreWithRefFlip = new ArrayList<SortOrder>(SortOrder.allOrders().length);
                        for (SortOrder candidate : maxOrders) {
                            SortOrder firstOrder = (SortOrder) ((List) ((Pair) orders.get(candidate)).getFirst()).get(0);
                            if (!(candidate == SortOrder.OMITTED || firstOrder == SortOrder.OMITTED)) {
                                // Example: both are 0/1 and the next took VCF order, putting its
                                // reference first. VCF order here would do the same, so it is
                                // dropped; reverse order puts the reference second and is kept.
                                boolean curRefFlipped = (candidate == SortOrder.VCF_ORDER && firstCandidate.genotype.alleleIndex(0) == 0) || (candidate == SortOrder.REVERSE_VCF_ORDER && firstCandidate.genotype.alleleIndex(1) == 0);
                                boolean otherRefFlipped = (firstOrder == SortOrder.VCF_ORDER && secondCandidate.genotype.alleleIndex(0) == 0) || (firstOrder == SortOrder.REVERSE_VCF_ORDER && secondCandidate.genotype.alleleIndex(1) == 0);
                                if (curRefFlipped ^ otherRefFlipped) {
                                    equalScoreWithRefFlip.add(candidate);
                                }
                                continue;
                            }
                            equalScoreWithRefFlip.add(candidate);
                        }
                        if (equalScoreWithRefFlip.isEmpty()) {
                            // When no tie passes the reference rule, the draw uses all tied
                            // orders.
                            curOrder = maxOrders.get(random.nextInt(maxOrders.size()));
                        } else if (equalScoreWithRefFlip.size() == 1) {
                            curOrder = equalScoreWithRefFlip.get(0);
                        } else {
                            curOrder = equalScoreWithRefFlip.get(random.nextInt(equalScoreWithRefFlip.size()));
                        }
                    } else {
                        curOrder = maxOrders.get(random.nextInt(maxOrders.size()));
                    }
                } else {
                    // When there is no second candidate to place
                    curOrder = maxOrders.get(random.nextInt(maxOrders.size()));
                }
            }
            // The winning branch's list is changed in place; no other branch uses it afterwards.
            Pair res = new Pair(((Pair) orders.get(curOrder)).getFirst(), maxScore);
            ((List) res.getFirst()).add(0, curOrder);
            return res;
        }
    }


    /**
     * Exhaustive depth-first search over the candidate sets in toPlace, taken in key order. Each
     * set is omitted, placed in VCF order or placed in reverse order, and the rest is searched
     * under each choice. place holds the two haplotype occupancies, and the winner's copies are
     * written back into them. Returns the chosen orders, one per set in toPlace.values() order,
     * with the score; work grows up to threefold per set.
     */
    private Pair searchAssignments(ListMultimap toPlace, Triple place, boolean[] qualityUsed) {
        if (toPlace.isEmpty()) {
            // The leaf builds a fresh score, and each level adds to it on the way back up.
            return new Pair(new ArrayList<SortOrder>(), new HaplotypeScore(this, qualityUsed));
        } else {
            // Take the next candidate set
            Integer key = (Integer) toPlace.keySet().iterator().next();
            // The head set is removed for the recursion and put back at the front of its key
            // before returning, so callers and sibling branches see toPlace unchanged.
            SiteIndex candidateSet = (SiteIndex) toPlace.get(key).get(0);
            VariantSpan firstCandidate = candidateSet.byStart.values().iterator().next();
            toPlace.remove(key, candidateSet);
            VariantSpan nextCandidate = null;
            // The next set's first variant feeds chooseOrder's tie rule.
            if (!toPlace.isEmpty()) {
                nextCandidate = (VariantSpan) ((SiteIndex) toPlace.get(((Integer) toPlace.keySet().iterator().next())).get(0)).byStart.values().iterator().next();
            }
            // Try each order, including omission
            int nextAvailable = (Integer) place.getFirst();
            if (candidateSet.byStart.size() == 1) {
                // A lone unphased genotype with hasMultipleAllelesFlag set tries all three
                // options.
                if (firstCandidate.genotype.hasMultipleAllelesFlag() && !firstCandidate.genotype.isPhased()) {
                    LinkedHashMap orders = new LinkedHashMap();
                    // Each branch gets clones because placeCandidatesInArrays writes into the arrays.
                    // Only the winner's arrays are copied back, and the first element is never copied
                    // back.
                    Triple omittedPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) place.getSecond()), ArrayUtils.clone((boolean[]) place.getThird()));
                    Pair omittedResults = searchAssignments(toPlace, omittedPlace, qualityUsed);
                    // Omission costs the candidate's quality only for files set in
                    // qualityUsed. Every leaf builds a fresh score, so this adjustment
                    // touches only this branch's score.
                    if (qualityUsed[firstCandidate.index]) {
                        ((HaplotypeScore) omittedResults.getSecond()).weights[firstCandidate.index] = ((HaplotypeScore) omittedResults.getSecond()).weights[firstCandidate.index] - Double.valueOf(firstCandidate.variant.getQualityScore());
                    }
                    orders.put(SortOrder.OMITTED, omittedResults);
                    Triple forwardPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) place.getSecond()), ArrayUtils.clone((boolean[]) place.getThird()));
                    // Each branch works on its own clones, so sibling branches never see each
                    // other's claims.
                    boolean curPlaced = placeCandidatesInArrays(candidateSet.byStart.values(), true, forwardPlace, false, false);
                    if (curPlaced) {
                        Pair vcfOrderResults = searchAssignments(toPlace, forwardPlace, qualityUsed);
                        ((HaplotypeScore) vcfOrderResults.getSecond()).counts[firstCandidate.index] = ((HaplotypeScore) vcfOrderResults.getSecond()).counts[firstCandidate.index] + 1;
                        orders.put(SortOrder.VCF_ORDER, vcfOrderResults);
                    } else {
                        orders.put(SortOrder.VCF_ORDER, null);
                    }
                    Triple revPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) place.getSecond()), ArrayUtils.clone((boolean[]) place.getThird()));
                    boolean curPlacedRev = placeCandidatesInArrays(candidateSet.byStart.values(), false, revPlace, false, false);
                    if (curPlacedRev) {
                        Pair revOrderResult = searchAssignments(toPlace, revPlace, qualityUsed);
                        ((HaplotypeScore) revOrderResult.getSecond()).counts[firstCandidate.index] = ((HaplotypeScore) revOrderResult.getSecond()).counts[firstCandidate.index] + 1;
                        orders.put(SortOrder.REVERSE_VCF_ORDER, revOrderResult);
                    } else {
                        orders.put(SortOrder.REVERSE_VCF_ORDER, null);
                    }
                    // Restores toPlace before choosing, so the caller's iteration finds the set
                    // again.
                    toPlace.get(key).add(0, candidateSet);
                    Pair bestResult = chooseOrder(orders, firstCandidate, nextCandidate);
                    // Only the chosen branch's occupancy is copied back into place.
                    if (((List) bestResult.getFirst()).get(0) == SortOrder.OMITTED) {
                        System.arraycopy(omittedPlace.getSecond(), 0, place.getSecond(), 0, ((boolean[]) place.getSecond()).length);
                        System.arraycopy(omittedPlace.getThird(), 0, place.getThird(), 0, ((boolean[]) place.getThird()).length);
                    } else if (((List) bestResult.getFirst()).get(0) == SortOrder.VCF_ORDER) {
                        System.arraycopy(forwardPlace.getSecond(), 0, place.getSecond(), 0, ((boolean[]) place.getSecond()).length);
                        System.arraycopy(forwardPlace.getThird(), 0, place.getThird(), 0, ((boolean[]) place.getThird()).length);
                    } else if (((List) bestResult.getFirst()).get(0) == SortOrder.REVERSE_VCF_ORDER) {
                        System.arraycopy(revPlace.getSecond(), 0, place.getSecond(), 0, ((boolean[]) place.getSecond()).length);
                        System.arraycopy(revPlace.getThird(), 0, place.getThird(), 0, ((boolean[]) place.getThird()).length);
                    }
                    return bestResult;
                } else {
                    // Any other lone genotype tries omission and VCF order only; reverse is
                    // recorded as impossible.
                    LinkedHashMap orders = new LinkedHashMap(SortOrder.allOrders().length);
                    Triple omittedPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) place.getSecond()), ArrayUtils.clone((boolean[]) place.getThird()));
                    Pair omittedResults = searchAssignments(toPlace, omittedPlace, qualityUsed);
                    if (qualityUsed[firstCandidate.index]) {
                        ((HaplotypeScore) omittedResults.getSecond()).weights[firstCandidate.index] = ((HaplotypeScore) omittedResults.getSecond()).weights[firstCandidate.index] - Double.valueOf(firstCandidate.variant.getQualityScore());
                    }
                    orders.put(SortOrder.OMITTED, omittedResults);
                    Triple forwardPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) place.getSecond()), ArrayUtils.clone((boolean[]) place.getThird()));
                    boolean curPlaced = placeCandidatesInArrays(candidateSet.byStart.values(), true, forwardPlace, false, false);
                    if (curPlaced) {
                        Pair vcfOrderResults = searchAssignments(toPlace, forwardPlace, qualityUsed);
                        ((HaplotypeScore) vcfOrderResults.getSecond()).counts[firstCandidate.index] = ((HaplotypeScore) vcfOrderResults.getSecond()).counts[firstCandidate.index] + 1;
                        orders.put(SortOrder.VCF_ORDER, vcfOrderResults);
                    } else {
                        orders.put(SortOrder.VCF_ORDER, null);
                    }
                    orders.put(SortOrder.REVERSE_VCF_ORDER, null);
                    Pair bestResult = chooseOrder(orders, firstCandidate, nextCandidate);
                    if (((List) bestResult.getFirst()).get(0) == SortOrder.OMITTED) {
                        System.arraycopy(omittedPlace.getSecond(), 0, place.getSecond(), 0, ((boolean[]) place.getSecond()).length);
                        System.arraycopy(omittedPlace.getThird(), 0, place.getThird(), 0, ((boolean[]) place.getThird()).length);
                    } else if (((List) bestResult.getFirst()).get(0) == SortOrder.VCF_ORDER) {
                        System.arraycopy(forwardPlace.getSecond(), 0, place.getSecond(), 0, ((boolean[]) place.getSecond()).length);
                        System.arraycopy(forwardPlace.getThird(), 0, place.getThird(), 0, ((boolean[]) place.getThird()).length);
                    }
                    toPlace.get(key).add(0, candidateSet);
                    return bestResult;
                }
            } else {
                // A set with several variants is placed as a whole, and a successful placement
                // adds the set's size to the count.
                LinkedHashMap orders = new LinkedHashMap();
                Triple omittedPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) place.getSecond()), ArrayUtils.clone((boolean[]) place.getThird()));
                Pair omittedResults = searchAssignments(toPlace, omittedPlace, qualityUsed);
                // Every candidate's quality is charged to the file index of firstCandidate.
                if (qualityUsed[firstCandidate.index]) {
                    // Remove the quality of every omitted candidate from the score
                    for (VariantSpan allele : candidateSet.byStart.values()) {
                        ((HaplotypeScore) omittedResults.getSecond()).weights[firstCandidate.index] = ((HaplotypeScore) omittedResults.getSecond()).weights[firstCandidate.index] - Double.valueOf(allele.variant.getQualityScore());
                    }
                }
                orders.put(SortOrder.OMITTED, omittedResults);
                Triple forwardPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) place.getSecond()), ArrayUtils.clone((boolean[]) place.getThird()));
                boolean curPlaced = placeCandidatesInArrays(candidateSet.byStart.values(), true, forwardPlace, false, false);
                if (curPlaced) {
                    Pair vcfOrderResult = searchAssignments(toPlace, forwardPlace, qualityUsed);
                    ((HaplotypeScore) vcfOrderResult.getSecond()).counts[firstCandidate.index] = ((HaplotypeScore) vcfOrderResult.getSecond()).counts[firstCandidate.index] + candidateSet.byStart.size();
                    if (qualityUsed[firstCandidate.index]) {
                        for (Object allele : candidateSet.byStart.values()) {
                        }
                    }
                    orders.put(SortOrder.VCF_ORDER, vcfOrderResult);
                } else {
                    orders.put(SortOrder.VCF_ORDER, null);
                }
                Triple revPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) place.getSecond()), ArrayUtils.clone((boolean[]) place.getThird()));
                boolean curPlacedRev = placeCandidatesInArrays(candidateSet.byStart.values(), false, revPlace, false, false);
                if (curPlacedRev) {
                    Pair revOrderResult = searchAssignments(toPlace, revPlace, qualityUsed);
                    ((HaplotypeScore) revOrderResult.getSecond()).counts[firstCandidate.index] = ((HaplotypeScore) revOrderResult.getSecond()).counts[firstCandidate.index] + candidateSet.byStart.size();

                    if (qualityUsed[firstCandidate.index]) {
                        for (Object allele : candidateSet.byStart.values()) {
                        }
                    }

                    orders.put(SortOrder.REVERSE_VCF_ORDER, revOrderResult);
                } else {
                    orders.put(SortOrder.REVERSE_VCF_ORDER, null);
                }
                toPlace.get(key).add(0, candidateSet);
                Pair bestResult = chooseOrder(orders, firstCandidate, nextCandidate);
                if (((List) bestResult.getFirst()).get(0) == SortOrder.OMITTED) {
                    System.arraycopy(omittedPlace.getSecond(), 0, place.getSecond(), 0, ((boolean[]) place.getSecond()).length);
                    System.arraycopy(omittedPlace.getThird(), 0, place.getThird(), 0, ((boolean[]) place.getThird()).length);
                } else if (((List) bestResult.getFirst()).get(0) == SortOrder.VCF_ORDER) {
                    System.arraycopy(forwardPlace.getSecond(), 0, place.getSecond(), 0, ((boolean[]) place.getSecond()).length);
                    System.arraycopy(forwardPlace.getThird(), 0, place.getThird(), 0, ((boolean[]) place.getThird()).length);
                } else if (((List) bestResult.getFirst()).get(0) == SortOrder.REVERSE_VCF_ORDER) {
                    System.arraycopy(revPlace.getSecond(), 0, place.getSecond(), 0, ((boolean[]) place.getSecond()).length);
                    System.arraycopy(revPlace.getThird(), 0, place.getThird(), 0, ((boolean[]) place.getThird()).length);
                }
                return bestResult;
            }
        }
    }


    /**
     * Splits the group's candidate sets into constrained and unconstrained, searches the first,
     * then places the second greedily. The chosen genotype is stored on each candidate, and
     * overlapSites is filled for every placed base.
     */
    private void assignHaplotypes(LocusGroup curGroup, boolean[] qualityUsed) {
        ListMultimap unknownHaplotypeToPlace = MultimapBuilder.treeKeys().arrayListValues(1).build();
        ListMultimap nonOverlappingToPlace = MultimapBuilder.treeKeys().arrayListValues(1).build();
        for (Integer curPos : curGroup.sitesByStart.keySet()) {
            List cur = curGroup.sitesByStart.get(curPos);
            if (cur.size() == 1) {
                SiteIndex curSet = (SiteIndex) cur.get(0);
                boolean overlapping = false;
                // Two members sharing a start make the set constrained, as does any covered
                // position held by several variants in alleleIndex.
                if (curSet.byStart.size() != curSet.byStart.keySet().size()) {
                    overlapping = true;
                } else {
                    // A candidate overlaps when any position it covers holds more than one variant
                    for (VariantSpan candidate : curSet.byStart.values()) {
                        for (int i = 0; i < candidate.variant.getRefAllele().length(); i++) {
                            int curOverlappingVar = candidate.start + i;
                            // alleleIndex must hold an entry for every offset a candidate's
                            // reference covers.
                            if (curGroup.alleleIndex.get(curOverlappingVar).size() > 1) {
                                overlapping = true;
                                break;
                            }
                        }
                        if (overlapping) {
                            break;
                        }
                    }
                }
                if (overlapping) {
                    // Constrained sets are searched; unconstrained ones are placed one by one
                    // afterwards, into the room the search left.
                    unknownHaplotypeToPlace.put(curPos, cur.get(0));
                } else {
                    nonOverlappingToPlace.put(curPos, cur.get(0));
                }
                continue;
            }
            // Positions holding several site indexes are always searched.
            for (SiteIndex curSet : (List<SiteIndex>) cur) {
                unknownHaplotypeToPlace.put(curPos, curSet);
            }
        }
        Pair initSplits = new Pair(nonOverlappingToPlace, unknownHaplotypeToPlace);
        ListMultimap toPlaceUnconstrained = (ListMultimap) initSplits.getFirst();
        ListMultimap toPlace = (ListMultimap) initSplits.getSecond();

        // Construct State
        Triple state = new Triple(curGroup.start, new boolean[curGroup.end - curGroup.start + 1], new boolean[curGroup.end - curGroup.start + 1]);
        // Handle constrained variants by searching over their orders
        int curIndex = 0;
        if (!toPlace.isEmpty()) {
            Pair toPlaceResult = searchAssignments(toPlace, state, qualityUsed);
            // The search lists one order per set in toPlace.values() order, the order it took
            // them, so curIndex walks both together.
            for (SiteIndex t : (Collection<SiteIndex>) toPlace.values()) {
                SortOrder order = (SortOrder) ((List) toPlaceResult.getFirst()).get(curIndex);
                for (VariantSpan ts : t.byStart.values()) {
                    Genotype curGenotype;
                    if (order == SortOrder.OMITTED) {
                        // An omitted candidate becomes a no-call and is left out of
                        // overlapSites.
                        curGenotype = new Genotype(false, new LinkedList());
                        curGenotype.markNoCall();
                    } else {
                        if (order == SortOrder.VCF_ORDER) {
                            if (t.byStart.size() == 1) {
                                curGenotype = new Genotype(false, ts.genotype.getAlleleIndices());
                            } else {
                                // In a multi-member set, each member's HP tag decides whether VCF
                                // order keeps or reverses its indices.
                                String[] phasing = stripCommonPrefix(ts.genotype.getField("HP"));
                                if (phasing[0].equals("1")) {
                                    curGenotype = new Genotype(true, ts.genotype.getAlleleIndices());
                                } else {
                                    List vcfOrderAlleles = ts.genotype.copyAlleleIndices();
                                    Collections.reverse(vcfOrderAlleles);
                                    curGenotype = new Genotype(true, vcfOrderAlleles);
                                }
                            }
                        } else if (order == SortOrder.REVERSE_VCF_ORDER) {
                            if (t.byStart.size() == 1) {
                                List alleleIndices = ts.genotype.copyAlleleIndices();
                                Collections.reverse(alleleIndices);
                                curGenotype = new Genotype(false, alleleIndices);
                            } else {
                                String[] phasing = stripCommonPrefix(ts.genotype.getField("HP"));
                                if (phasing[0].equals("1")) {
                                    List alleleIndices = ts.genotype.copyAlleleIndices();
                                    Collections.reverse(alleleIndices);
                                    curGenotype = new Genotype(true, alleleIndices);
                                } else {
                                    curGenotype = new Genotype(true, ts.genotype.getAlleleIndices());
                                }
                            }
                        } else {
                            throw new AssertionError("Haplotype Assignment failure for constrained variant");
                        }
                        for (int i = 0; i < ts.variant.getRefAllele().length(); i++) {
                            curGroup.overlapSites.put(ts.start + i, ts);
                        }
                    }
                    ts.assignment = curGenotype;
                }
                curIndex++;
            }
        }

        // Handle underconstrained variants
        for (Map.Entry t2 : (Collection<Map.Entry>) toPlaceUnconstrained.entries()) {
            SiteIndex t = (SiteIndex) t2.getValue();
            int nextAvailable = (Integer) state.getFirst();
            // Forward Orientation
            Triple forwardPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) state.getSecond()), ArrayUtils.clone((boolean[]) state.getThird()));
            boolean forwardPlaced = placeCandidatesInMaps(t.byStart.values(), true, forwardPlace, false, false);
            // Reverse Orientation test
            Triple revPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) state.getSecond()), ArrayUtils.clone((boolean[]) state.getThird()));
            boolean revPlaced = placeCandidatesInMaps(t.byStart.values(), false, revPlace, false, false);
            SortOrder bestOrder;
            // When both orientations fit, a coin picks one, and the chosen copy becomes the
            // occupancy for later sets.
            if (forwardPlaced || revPlaced) {
                if (forwardPlaced && revPlaced) {
                    boolean sampleFlag = this.random.nextBoolean();
                    if (sampleFlag) {
                        bestOrder = SortOrder.VCF_ORDER;
                        System.arraycopy(forwardPlace.getSecond(), 0, state.getSecond(), 0, ((boolean[]) state.getSecond()).length);
                        System.arraycopy(forwardPlace.getThird(), 0, state.getThird(), 0, ((boolean[]) state.getThird()).length);
                    } else {
                        bestOrder = SortOrder.REVERSE_VCF_ORDER;
                        System.arraycopy(revPlace.getSecond(), 0, state.getSecond(), 0, ((boolean[]) state.getSecond()).length);
                        System.arraycopy(revPlace.getThird(), 0, state.getThird(), 0, ((boolean[]) state.getThird()).length);
                    }
                } else if (forwardPlaced) {
                    bestOrder = SortOrder.VCF_ORDER;
                    System.arraycopy(forwardPlace.getSecond(), 0, state.getSecond(), 0, ((boolean[]) state.getSecond()).length);
                    System.arraycopy(forwardPlace.getThird(), 0, state.getThird(), 0, ((boolean[]) state.getThird()).length);
                } else {
                    bestOrder = SortOrder.REVERSE_VCF_ORDER;
                    System.arraycopy(revPlace.getSecond(), 0, state.getSecond(), 0, ((boolean[]) state.getSecond()).length);
                    System.arraycopy(revPlace.getThird(), 0, state.getThird(), 0, ((boolean[]) state.getThird()).length);
                }
                for (VariantSpan ts2 : t.byStart.values()) {
                    Genotype curGenotype2;
                    if (bestOrder == SortOrder.VCF_ORDER) {
                        if (t.byStart.size() == 1) {
                            curGenotype2 = new Genotype(ts2.genotype.isPhased(), ts2.genotype.getAlleleIndices());
                        } else {
                            String[] phasing2 = stripCommonPrefix(ts2.genotype.getField("HP"));
                            if (phasing2[0].equals("1")) {
                                curGenotype2 = new Genotype(true, ts2.genotype.getAlleleIndices());
                            } else {
                                List vcfOrderAlleles2 = ts2.genotype.copyAlleleIndices();
                                Collections.reverse(vcfOrderAlleles2);
                                curGenotype2 = new Genotype(true, vcfOrderAlleles2);
                            }
                        }
                    } else {
                        List bestOrderAlleles;
                        if (t.byStart.size() == 1) {
                            bestOrderAlleles = new ArrayList(ts2.genotype.copyAlleleIndices());
                            Collections.reverse(bestOrderAlleles);
                            curGenotype2 = new Genotype(ts2.genotype.isPhased(), bestOrderAlleles);
                        } else {
                            String[] phasing3 = stripCommonPrefix(ts2.genotype.getField("HP"));
                            if (phasing3[0].equals("1")) {
                                bestOrderAlleles = ts2.genotype.copyAlleleIndices();
                                Collections.reverse(bestOrderAlleles);
                                curGenotype2 = new Genotype(true, bestOrderAlleles);
                            } else {
                                curGenotype2 = new Genotype(true, ts2.genotype.getAlleleIndices());
                            }
                        }
                    }
                    ts2.assignment = curGenotype2;
                    for (int i2 = 0; i2 < ts2.variant.getRefAllele().length(); i2++) {
                        curGroup.overlapSites.put(ts2.start + i2, ts2);
                    }
                }
            } else {
                throw new AssertionError("Haplotype Assignment failure for underconstrained variant");
            }
        }
    }


	/**
	 * Dispatches a locus group: one site index gets assignRandomOrder, several go to
	 * assignPhaseBlock by default, and with bruteForce set the search below runs instead.
	 */
	private void assignVariantGroup(LocusGroup group, boolean[] qualityUsed) {
		if (group.sitesByStart.size() == 1) {
			SiteIndex reads = group.sitesByStart.values().iterator().next();
			assignRandomOrder(reads);
			// Overlapping members of the one phase set still become one compound record.
			for (VariantSpan candidate : reads.byStart.values())
				for (int pos = 0; pos < candidate.variant.getRefAllele().length(); pos++)
					group.overlapSites.put(candidate.start + pos, candidate);
			return;
		}
		LOG.debug("Assigning variant group {}:{}-{} in {} phase sets",
				group.sitesByStart.values().iterator().next().byStart.values().iterator().next().variant.getChrom(),
				group.start, group.end, group.sitesByStart.size());
		if (!bruteForce) {
			assignPhaseBlock(group, qualityUsed);
			return;
		}
		// Sites with one read set and no overlapping alleles are placed one by one; the rest are searched together
		ListMultimap<Integer,SiteIndex> simple, ambiguous;
		simple = MultimapBuilder.treeKeys().arrayListValues(1).build();
		ambiguous = MultimapBuilder.treeKeys().arrayListValues(1).build();
		for (Integer start : group.sitesByStart.keySet()) {
			List<SiteIndex> list = group.sitesByStart.get(start);
			if (list.size() == 1) {
				SiteIndex reads = list.get(0);
				boolean found = false;
				// Same split as in assignHaplotypes: a lone index is ambiguous if two members
				// share a start or a covered position holds several variants in alleleIndex;
				// positions with several indexes are always ambiguous.
				if (reads.byStart.size() != reads.byStart.keySet().size()) {
					found = true;
				} else {
					outer_loop: for (VariantSpan candidate : reads.byStart.values()) {
						for (int pos = 0; pos < candidate.variant.getRefAllele().length(); pos++) {
							int start2 = candidate.start + pos;
							Collection list2 = group.alleleIndex.get(start2);
							if (list2.size() > 1) {
								found = true;
								break outer_loop;
							}
						}
					}
				}
				if (found) {
					ambiguous.put(start, list.get(0));
				} else {
					simple.put(start, list.get(0));
				}
			} else {
				for (SiteIndex reads : list) {
					ambiguous.put(start, reads);
				}
			}
		}
		// The occupancy arrays cover group.start through group.end, one boolean per position on
		// each haplotype.
		Triple<Integer,boolean[],boolean[]> base = new Triple<>(group.start, 
				new boolean[group.end - group.start + 1], new boolean[group.end - group.start + 1]);
		int i = 0;
		if (!ambiguous.isEmpty()) {
			Pair<List<SortOrder>, HaplotypeScore> answer;
			// Orders come back in ambiguous.values() order, which the loop below follows with i.
			answer = searchAssignments(ambiguous, base, qualityUsed);
			for (SiteIndex reads : ambiguous.values()) {
				SortOrder chosenOrder = answer.getFirst().get(i++);
				for (VariantSpan candidate : reads.byStart.values()) {
					Genotype newGt;
					if (chosenOrder == SortOrder.OMITTED) {
						newGt = new Genotype(false, new LinkedList<Integer>());
						newGt.markNoCall();
					} else {
						if (chosenOrder == SortOrder.VCF_ORDER) {
							if (reads.byStart.size() == 1) {
								newGt = new Genotype(false, candidate.genotype.getAlleleIndices());
							} else {
								String[] field = stripCommonPrefix(candidate.genotype.getField("HP"));
								if (field[0].equals("1")) {
									newGt = new Genotype(true, candidate.genotype.getAlleleIndices());
								} else {
									List<Integer> indices = candidate.genotype.copyAlleleIndices();
									Collections.reverse(indices);
									newGt = new Genotype(true, indices);
								}
							}
						} else if (chosenOrder == SortOrder.REVERSE_VCF_ORDER) {
							if (reads.byStart.size() == 1) {
								List<Integer> indices = candidate.genotype.copyAlleleIndices();
								Collections.reverse(indices);
								newGt = new Genotype(false, indices);
							} else {
								String[] field = stripCommonPrefix(candidate.genotype.getField("HP"));
								if (field[0].equals("1")) {
									List<Integer> indices = candidate.genotype.copyAlleleIndices();
									Collections.reverse(indices);
									newGt = new Genotype(true, indices);
								} else {
									newGt = new Genotype(true, candidate.genotype.getAlleleIndices());
								}
							}
						} else {
							throw new AssertionError("Haplotype Assignment failure for constrained variant");
						}
						for (int pos = 0; pos < candidate.variant.getRefAllele().length(); pos++) {
							int start2 = candidate.start + pos;
							group.overlapSites.put(start2, candidate);
						}
					}
					candidate.assignment = newGt;
				}
			}
		}
		// Simple indexes are placed after the search, each tried in both orientations on copies of
		// the current occupancy. A coin picks when both fit, and AssertionError is raised when
		// neither does.
		for (Map.Entry<Integer,SiteIndex> entry : simple.entries()) {
			SiteIndex reads = entry.getValue();
			int firstPos = base.getFirst();
			Triple<Integer,boolean[],boolean[]> order1, order2;
			order1 = new Triple<>(firstPos, 
					ArrayUtils.clone(base.getSecond()), ArrayUtils.clone(base.getThird()));
			// ok1 and ok2 come from separate copies, so testing one orientation never affects the
			// other.
			boolean ok1 = placeCandidatesInArrays(reads.byStart.values(), true, order1, false, false);
			order2 = new Triple<>(firstPos,
					ArrayUtils.clone(base.getSecond()), ArrayUtils.clone(base.getThird()));
			boolean ok2 = placeCandidatesInArrays(reads.byStart.values(), false, order2, false, false);
			SortOrder sortOrder;
			if (!(ok1 || ok2)) {
				throw new AssertionError("Haplotype Assignment failure for underconstrained variant");
			} else if (ok1 && ok2) {
				boolean useVcfOrder = random.nextBoolean();
				if (useVcfOrder) {
					sortOrder = SortOrder.VCF_ORDER;
					System.arraycopy(order1.getSecond(), 0, base.getSecond(), 0, base.getSecond().length);
					System.arraycopy(order1.getThird(), 0, base.getThird(), 0, base.getThird().length);
				} else {
					sortOrder = SortOrder.REVERSE_VCF_ORDER;
					System.arraycopy(order2.getSecond(), 0, base.getSecond(), 0, base.getSecond().length);
					System.arraycopy(order2.getThird(), 0, base.getThird(), 0, base.getThird().length);
				}
			} else if (ok1) {
				sortOrder = SortOrder.VCF_ORDER;
				System.arraycopy(order1.getSecond(), 0, base.getSecond(), 0, base.getSecond().length);
				System.arraycopy(order1.getThird(), 0, base.getThird(), 0, base.getThird().length);
			} else {
				sortOrder = SortOrder.REVERSE_VCF_ORDER;
				System.arraycopy(order2.getSecond(), 0, base.getSecond(), 0, base.getSecond().length);
				System.arraycopy(order2.getThird(), 0, base.getThird(), 0, base.getThird().length);
			}
			for (VariantSpan candidate : reads.byStart.values()) {
				Genotype newGt;
				if (sortOrder == SortOrder.VCF_ORDER) {
					if (reads.byStart.size() == 1) {
						// A lone simple genotype keeps its own phased flag, while lone searched
						// ones above are marked unphased.
						newGt = new Genotype(candidate.genotype.isPhased(), candidate.genotype.getAlleleIndices());
					} else {
						String[] field = stripCommonPrefix(candidate.genotype.getField("HP"));
						if (field[0].equals("1")) {
							newGt = new Genotype(true, candidate.genotype.getAlleleIndices());
						} else {
							List<Integer> indices = candidate.genotype.copyAlleleIndices();
							Collections.reverse(indices);
							newGt = new Genotype(true, indices);
						}
					}
				} else {
					if (reads.byStart.size() == 1) {
						List<Integer> indices = new ArrayList<Integer>(candidate.genotype.copyAlleleIndices());
						Collections.reverse(indices);
						newGt = new Genotype(candidate.genotype.isPhased(), indices);
					} else {
						String[] field = stripCommonPrefix(candidate.genotype.getField("HP"));
						if (field[0].equals("1")) {
							List<Integer> indices = candidate.genotype.copyAlleleIndices();
							Collections.reverse(indices);
							newGt = new Genotype(true, indices);
						} else {
							newGt = new Genotype(true, candidate.genotype.getAlleleIndices());
						}
					}
				}
				candidate.assignment = newGt;
				for (int pos = 0; pos < candidate.variant.getRefAllele().length(); pos++) {
					int start2 = candidate.start + pos;
					group.overlapSites.put(start2, candidate);
				}
			}
		}
	}


	/**
	 * Adds newTagKey to a FORMAT key string and its values to each sample string, or replaces the
	 * values when the key is already there. An empty current key returns the new key and values
	 * unchanged.
	 */
	private static Pair<String,String[]> updateFormatTag(String curTagKey, String[] curTagValues,
			String newTagKey, String[] newTagValues) {
		if (curTagKey.equals("")) {
			return new Pair<>(newTagKey, newTagValues);
		}
		String[] shortKeys = StringUtils.split(curTagKey, ':');
		int index = -1;
		for (int i = 0; i < shortKeys.length; i++) {
			if (shortKeys[i].equals(newTagKey)) {
				index = i;
				break;
			}
		}
		String[] updTagValues = new String[curTagValues.length];
		// An absent key is inserted right after the first key: FORMAT "GT:DP" with sample "0/1:12"
		// and new key PGTA with value "1|0" gives "GT:PGTA:DP" and "0/1:1|0:12".
		if (index == -1) {
			String dummyValue = "";
			if (shortKeys.length > 1) {
				int totalLength = shortKeys[0].length();
				dummyValue = curTagKey.substring(totalLength);
			}
			String updTagKey = shortKeys[0] + ':' + newTagKey + dummyValue;
			for (int i = 0; i < curTagValues.length; i++) {
				String sampleString = curTagValues[i];
				String tempString, allele;
				int colon = sampleString.indexOf(':');
				if (colon == -1) {
					allele = sampleString;
					tempString = "";
				} else {
					allele = sampleString.substring(0, colon);
					tempString = sampleString.substring(colon);
				}
				updTagValues[i] = allele + ':' + newTagValues[i] + tempString;
			}
			Pair<String,String[]> result = new Pair<>(updTagKey, updTagValues);
			return result;
		} else {
			for (int i = 0; i < curTagValues.length; i++) {
				int count = StringUtils.countMatches(curTagValues[i], ":");
				// A sample with too few fields is padded with "." values: key index 3 and sample
				// "0/1:5" give "0/1:5:.:" followed by the new value.
				if (count >= index) {
					shortKeys = StringUtils.split(curTagValues[i], ':');
					shortKeys[index] = newTagValues[i];
					updTagValues[i] = StringUtils.join(shortKeys, ':');
				} else {
					int j = index - count - 1;
					updTagValues[i] = curTagValues[i] + StringUtils.repeat(":.", j) + 
						':' + newTagValues[i];
				}
			}
			Pair<String,String[]> result = new Pair<>(curTagKey, updTagValues);
			return result;
		}
	}


	/**
	 * Keeps all sample columns; used for the per-input assigned output.
	 */
	private String formatRecord(VariantSpan candidate, int assignIndex) {
		return formatRecord(candidate, assignIndex, false);
	}


	/**
	 * Rewrites a record for output. For a GT-led FORMAT it adds PGTA, the new assignment for the
	 * assigned sample and "." for the rest, and GTORI, each sample's original GT. It then sets the
	 * ID, generating one for "." when enabled, and with singleSample keeps only the assigned
	 * sample's column.
	 */
	private String formatRecord(VariantSpan candidate, int assignIndex, boolean singleSample) {
		String[] fields = StringUtils.split(candidate.variant.getRawLine(), '\t');
		String curTagStr = fields[VcfColumn.FORMAT.ordinal()];
		// Records without a GT-led FORMAT keep their sample columns; only their ID may change.
		if (curTagStr.equals("GT") || curTagStr.startsWith("GT:")) {
			String[] origGts = new String[candidate.variant.getSampleColumns().length];
			String[] newGts = new String[candidate.variant.getSampleColumns().length];
			for (int i = 0; i < candidate.variant.getSampleColumns().length; i++) {
				int fieldIndex = VcfColumn.FIRST_SAMPLE.ordinal() + i;
				// assignIndex is the sample's offset from the first sample column, as stored in
				// sampleIndexes.
				if (i == assignIndex) {
					newGts[i] = candidate.assignment.toString();
					origGts[i] = candidate.genotype.getField("GT");
				} else {
					newGts[i] = "."; 
					String curValStr = fields[fieldIndex];
					int colon = curValStr.indexOf(':');
					if (colon == -1) {
						origGts[i] = curValStr;
					} else {
						origGts[i] = curValStr.substring(0, colon);
					}
				}
			}
			String[] newValArray;
			Pair<String,String[]> result;
			result = updateFormatTag(curTagStr, candidate.variant.getSampleColumns(),
					"PGTA", newGts);
			curTagStr = result.getFirst();
			newValArray = result.getSecond();
			// PGTA is added first and GTORI second, and each lands right after GT, so "GT:DP"
			// becomes "GT:GTORI:PGTA:DP".
			result = updateFormatTag(curTagStr, newValArray, "GTORI", origGts);
			curTagStr = result.getFirst();
			newValArray = result.getSecond();
			fields[VcfColumn.FORMAT.ordinal()] = curTagStr;
			for (int i = 0; i < candidate.variant.getSampleColumns().length; i++) {
				int fieldIndex = VcfColumn.FIRST_SAMPLE.ordinal() + i;
				// For the assigned sample, the leading GT is replaced by the new assignment while
				// the rest of its fields are kept. This happens only when updateGenotypes is set.
				if (i == assignIndex && updateGenotypes) {
					int colon = newValArray[i].indexOf(':');
					fields[fieldIndex] = newGts[i] + newValArray[i].substring(colon);
				} else {
					fields[fieldIndex] = newValArray[i];
				}
			}
		}
		boolean idSet = true;
		if (candidate.id.equals(".")) {
			idSet = false;
		} 
		if (!idSet && generateIds) {
			// Generated IDs are the prefix plus an 8-digit counter; nextIdNumber 1 gives
			// "Pegasus00000001". The counter advances once per generated ID. The ID is stored on
			// the candidate, so later calls reuse it.
			candidate.id = idPrefix + ID_FORMAT.format(nextIdNumber++);
		}
		// assignContig formats each candidate for its input's output before writing the master
		// records, so both outputs carry the same generated ID.
		fields[VcfColumn.ID.ordinal()] = candidate.id;
		if (singleSample && candidate.variant.getSampleColumns().length>1) {
			int fieldIndex = VcfColumn.FIRST_SAMPLE.ordinal() + assignIndex;
			// Fixed columns up to FORMAT plus the one sample column, matching the master header's
			// single sample.
			return StringUtils.join(fields, '\t', 0, VcfColumn.FIRST_SAMPLE.ordinal()) + '\t' + fields[fieldIndex];
		}
		return StringUtils.join(fields, '\t');
	}


	/**
	 * Cuts from template, which begins at position start, the span from the smallest candidate
	 * start to the largest end. With start 100 and candidates 102-104 and 103-107 it returns the
	 * bases of 102-107. candidates must not be empty.
	 */
	private static String extractRegion(String template, int start, Set<VariantSpan> candidates) {
		Iterator<VariantSpan> iter = candidates.iterator();
		VariantSpan first = iter.next();
		int min = first.start;
		int max = first.end;
		while (iter.hasNext()) {
			VariantSpan candidate = iter.next();
			min = Math.min(min, candidate.start);
			max = Math.max(max, candidate.end);
		}
		return template.substring(min-start, max-start+1);
	}

	
	/**
	 * Builds the two haplotype sequences of a compound record from basis, the reference region.
	 * Candidates are taken in group.variants order, and positions are counted from offset.
	 * Same-length alleles are substituted at once; length-changing ones are applied afterwards,
	 * with coordinates shifted by the changes already made on that haplotype.
	 */
	private static Pair<String,String> buildPhasedSequences(LocusGroup group, Set<VariantSpan> candidates,
			String basis, int offset) {
		StringBuffer A, B;
		A = new StringBuffer(basis);
		B = new StringBuffer(basis);
		// Each applied length-changing allele as {reference end of its replaced part, length
		// change}; it shifts the alleles that start at or after that end on its haplotype.
		List<int[]> shiftsA = new LinkedList<int[]>();
		List<int[]> shiftsB = new LinkedList<int[]>();
		Set<String> encoded = new HashSet<String>();
		List<VariantSpan> deferred = new LinkedList<VariantSpan>();
		for (VariantSpan candidate : group.variants) {
			if (!candidates.contains(candidate)) {
				continue;
			}
			String refString = candidate.variant.getRefAllele();
			int refLen = refString.length();
			int indexA = candidate.assignment.getAllele(0);
			int indexB = candidate.assignment.getAllele(1);
			String nextStringA = candidate.variant.getAllele(indexA);
			String nextStringB = candidate.variant.getAllele(indexB);
			int candLenA = nextStringA.length();
			int candLenB = nextStringB.length();
			// Substitutions all come before any length change, so their unshifted positions are
			// still correct when applied.
			if (candLenA != refLen || candLenB != refLen) {
				deferred.add(candidate);
			} else {
				int locus = candidate.start - offset;
				if (indexA > 0) {
					A.replace(locus, locus+refLen, nextStringA);
				}
				if (indexB > 0) {
					B.replace(locus, locus+refLen, nextStringB);
				}
			}
			String alleleKey = candidate.assignment.toString();
			encoded.add(alleleKey);
		}
		if (!deferred.isEmpty()) {
			// apply length-changing alleles, each shifted by those already applied before it
			for (Object o2 : deferred) {
				VariantSpan candidate = (VariantSpan) o2;
				// Omitted candidates change neither sequence.
				if (candidate.assignment.isMissing()) {
					continue;
				}
				int locus = candidate.start - offset;
				String refString = candidate.variant.getRefAllele();
				int refLen = refString.length();
				// Margins from the candidate's bounds cap the shared prefix and suffix that are
				// trimmed, as in claimAlleleSpan.
				int offset0 = candidate.lowBound - candidate.start;
				int offset2 = candidate.end - candidate.highBound;
				int indexA = candidate.assignment.getAllele(0);
				if (indexA > 0) {
					String altString1 = candidate.variant.getAllele(indexA);
					int delta = altString1.length() - refLen;
					int off2 = Math.min(refString.length(), altString1.length())
							- offset2;
					int off0 = Math.min(refString.length(), altString1.length())
							- offset0;
					// Only the middle part that differs from ref is replaced, with shared prefix
					// and suffix trimmed. The trim is capped by the innerStart/innerEnd margins.
					// For example, ref "AT" and alt "ATTT" with zero margins give off1 = 2 and
					// off3 = 0, so "TT" is inserted at start+2 and later alleles on A shift by 2.
					int off1 = Strings.commonPrefix(refString, altString1).length();
					off1 = Math.min(off2, off1);
					String subRef = refString.substring(off1);
					String subAlt = altString1.substring(off1);
					int off3 = Strings.commonSuffix(subRef, subAlt).length();
					off3 = Math.min(off0, off3);
					String temp = subAlt.substring(0, subAlt.length()-off3); 
					int start = locus;
					// Example with zero margins: ref "ACG" and alt "A" at offset 0 delete "CG" and
					// record {3, -2}; a later allele whose trimmed start is at or past offset 3
					// then moves 2 bases left.
					for (int[] shift : shiftsA) if (shift[0] <= locus+off1) start += shift[1];
					A.replace(start+off1, start+refLen-off3, temp);
					shiftsA.add(new int[]{locus+refLen-off3, delta});
				}
				int indexB = candidate.assignment.getAllele(1);
				if (indexB > 0) {
					String altString1 = candidate.variant.getAllele(indexB);
					int delta = altString1.length() - refLen;
					int off2 = Math.min(refString.length(), altString1.length())
							- offset2;
					int off0 = Math.min(refString.length(), altString1.length())
							- offset0;
					int off1 = Strings.commonPrefix(refString, altString1).length();
					off1 = Math.min(off2, off1);
					String subRef = refString.substring(off1);
					String subAlt = altString1.substring(off1);
					int off3 = Strings.commonSuffix(subRef, subAlt).length();
					off3 = Math.min(off0, off3);
					String temp = subAlt.substring(0, subAlt.length()-off3); 
					int start = locus;
					for (int[] shift : shiftsB) if (shift[0] <= locus+off1) start += shift[1];
					B.replace(start+off1, start+refLen-off3, temp);
					shiftsB.add(new int[]{locus+refLen-off3, delta});
				}
			}
		}
		return new Pair<String,String>(A.toString(), B.toString());
	}


	/**
	 * Builds the INFO field of a compound record with one comma-separated entry per selected
	 * candidate: IDs, starts and new genotypes always, QUALs only when some candidate has a QUAL
	 * other than ".", and HP values only when some candidate has an HP field. Two candidates give,
	 * for example, "CMPND_VAR_IDS=rs1,.;CMPND_VAR_POS=100,102;" followed by the genotypes.
	 */
	private String buildCompoundHeader(LocusGroup group, Set<VariantSpan> candidates) {
		List<String> ids, positions, genotypes, qual, phase;
		ids = new LinkedList<String>();
		positions = new LinkedList<String>();
		genotypes = new LinkedList<String>();
		qual = new LinkedList<String>();
		phase = new LinkedList<String>();
		boolean qualSet = false;
		boolean phaseSet = false;
		// All lists stay parallel, one entry per selected candidate in group.variants order.
		// Candidate IDs are used as stored and may be ".".
		for (VariantSpan candidate : group.variants) {
			if (!candidates.contains(candidate)) {
				continue;
			}
			ids.add(candidate.id);
			positions.add(String.valueOf(candidate.start));
			genotypes.add(candidate.assignment.toString());
			qual.add(candidate.variant.getQualityScore());
			// One numeric QUAL is enough to write the whole list, with "." kept for the others.
			qualSet = qualSet || !candidate.variant.getQualityScore().equals(".");
			SampleGenotype genotype = candidate.genotype;
			if (genotype.hasField("HP")) {
				phase.add(candidate.genotype.getField("HP"));
				phaseSet = true;
			} else {
				phase.add(".");
			}
		}
		StringBuffer buf = new StringBuffer();
		buf.append("CMPND_VAR_IDS=" + StringUtils.join(ids, ','));
		buf.append(';');
		buf.append("CMPND_VAR_POS=" + StringUtils.join(positions, ','));
		buf.append(';');
		buf.append("CMPND_VAR_GTS=" + StringUtils.join(genotypes, ','));
		if (qualSet) {
			buf.append(';');
			buf.append("CMPND_VAR_QUALS=" + StringUtils.join(qual, ','));
		}
		if (phaseSet) {
			buf.append(';');
			buf.append("CMPND_VAR_PHASE_SETS=" + StringUtils.join(phase, ','));
		}
		return buf.toString();
	}


    /**
     * Formats the given compound variant group as VCF records.
     *
     * @param group     Compound variant from which to build the output
     *                  records
     * @return A String holding the output VCF records.
     */

    private String buildCompoundRecords(LocusGroup group)
    {
        // overlapSites holds several candidates at some position exactly when its size exceeds its
        // key count. Without such a position every assigned candidate is written as its own
        // single-sample record.
        boolean hasHaplotypeAssignments =
            (group.overlapSites.size() >
                group.overlapSites.keySet().size());

        if(!hasHaplotypeAssignments)
        {
            List records = new ArrayList(group.variants.size());

            for(VariantSpan variant :
                group.variants)
            {
                if(variant.assignment.isMissing())
                {
                    // Skip variants that were not assigned
                    continue;
                }

                records.add(formatRecord(variant,
                    sampleIndexes[variant.index], true));
            }

            return StringUtils.join(records, lineSeparator);
        }

        // Organize the haplotype groups, merging groups that share
        // variants into a single collection.

        LinkedHashSet mergedGroups = new LinkedHashSet();
        HashMap groupLookup = new HashMap();

        // Candidates sharing a position are joined into sets: positions 101 {a,b}, 103 {b,c} and
        // 110 {d,e} give {a,b,c} and {d,e}.
        for(Integer groupKey :
            group.overlapSites.keySet())
        {
            Collection haplotypeMembers = group.overlapSites.get(groupKey);

            // A position held by one candidate links nothing.
            if(haplotypeMembers.size() <= 1)
            {
                // Not a true haplotype grouping: only one member
                continue;
            }

            // Find a place to put this group: either an existing
            // collection, or a brand new one...

            LinkedHashSet selectedGroup = null;
            LinkedHashSet mergeTargets = new LinkedHashSet();

            for(VariantSpan v : (Collection<VariantSpan>)haplotypeMembers)
            {
                if(groupLookup.containsKey(v))
                {
                    mergeTargets.add(groupLookup.get(v));
                }
            }

            // When members already sit in several sets, those sets are merged into the first
            // found, and every member's lookup is redirected to it.
            if(mergeTargets.isEmpty())
            {
                // No matches: create a new collection
                selectedGroup = new LinkedHashSet(haplotypeMembers);
                mergedGroups.add(selectedGroup);

                for(VariantSpan v :
                    (Collection<VariantSpan>)haplotypeMembers)
                {
                    groupLookup.put(v, selectedGroup);
                }

                continue;
            }
            else if(mergeTargets.size() == 1)
            {
                // Perfect: only one collection with any number of matches
                selectedGroup =
                    (LinkedHashSet)mergeTargets.iterator().next();
            }
            else
            {
                // Uh-oh. Match to multiple groups. Merge all groups into
                // "selectedGroup", then handle the current group as before

                Iterator iterator = mergeTargets.iterator();
                selectedGroup = (LinkedHashSet)iterator.next();

                while(iterator.hasNext())
                {
                    // Grab all of the members of this iteration's group
                    LinkedHashSet extraGroup =
                        (LinkedHashSet)iterator.next();

                    // Merge it into last
                    selectedGroup.addAll(extraGroup);

                    // Remove this group from the overall list
                    mergedGroups.remove(extraGroup);

                    // Fix the lookup for this group
                    for(VariantSpan v :
                        (LinkedHashSet<VariantSpan>)extraGroup)
                    {
                        groupLookup.put(v, selectedGroup);
                    }
                }
            }

            // The selected group may not yet contain all of the members
            // of this group

            for(VariantSpan v : (Collection<VariantSpan>)haplotypeMembers)
            {
                if(!selectedGroup.contains(v))
                {
                    selectedGroup.add(v);
                    groupLookup.put(v, selectedGroup);
                }
            }
        }

        // Records come out in group.variants order: single records as their candidates come, and
        // each compound record at its set's first member.
        List records = new ArrayList();
        HashSet outputHaplotypes = new HashSet();

        for(VariantSpan variant :
            group.variants)
        {
            if(variant.assignment.isMissing())
            {
                // Skip variants that were not assigned
                continue;
            }

            if(!groupLookup.containsKey(variant))
            {
                // Dump variants that aren't part of a haplotype
                records.add(formatRecord(variant, sampleIndexes[variant.index],
                    true));
                continue;
            }

            LinkedHashSet vGroup = (LinkedHashSet)groupLookup.get(variant);

            // Only one compound record is written per merged set. It is placed at whichever member
            // comes first in group.variants order, and outputHaplotypes marks the rest so they are
            // skipped.
            if(!outputHaplotypes.contains(variant))
            {
                // Start building the complex variant

                String[] columns =
                    new String[VcfColumn.columns().length];

                columns[CHROM.ordinal()] =
                    variant.variant.getChrom();
                // POS is the start of the set's first member in group.variants order.
                columns[POS.ordinal()] = String.valueOf(variant.start);
                // nextIdNumber is a field, so compound IDs keep counting across contigs. With the
                // default prefix and counter 7 the ID is "PegasusCompound00000007".
                columns[ID.ordinal()] =
                    idPrefix + compoundLabel +
                        ID_FORMAT.format(nextIdNumber++);
                columns[QUAL.ordinal()] = ".";
                columns[FILTER.ordinal()] = ".";
                // Compound records have the fixed FORMAT GT:PGTA and no QUAL or FILTER.
                columns[FORMAT.ordinal()] = "GT:PGTA";

                // Now build the REF/ALT allele fields

                String regionSequence = extractRegion(group.refSequence,
                    group.start, vGroup);
                // REF is the reference region from the set's smallest start to its largest end.
                columns[REF.ordinal()] = regionSequence;

                String genotype;

                Pair alleles =
                    buildPhasedSequences(group, vGroup, regionSequence,
                        Integer.valueOf(variant.start));

                // The genotype comes from comparing both haplotypes with REF: "0/1" when the first
                // equals it, "1/0" when only the second does, "1|1" when both match each other but
                // not REF, otherwise "1/2" with both as ALT.
                if(alleles.getFirst().equals(regionSequence))
                {
                    // First sequence matches REF
                    genotype = "0" + '/' + "1";
                    columns[ALT.ordinal()] =
                        (String)alleles.getSecond();
                }
                else if(alleles.getSecond().equals(regionSequence))
                {
                    // Second sequence matches REF
                    genotype = "1" + '/' + "0";
                    columns[ALT.ordinal()] =
                        (String)alleles.getFirst();
                }
                else
                {
                    if(alleles.getFirst().equals(alleles.getSecond()))
                    {
                        // Both sequences are the same and differ from REF:
                        // hom alt (non-ref)
                        genotype = "1" + '|' + "1";
                        columns[ALT.ordinal()] =
                            (String)alleles.getFirst();
                    }
                    else
                    {
                        // Everything is different: het alt
                        genotype = "1" + '/' + "2";
                        columns[ALT.ordinal()] =
                            (String)alleles.getFirst() + ',' +
                                (String)alleles.getSecond();
                    }
                }

                // GT and PGTA carry the same value.
                columns[FIRST_SAMPLE.ordinal()] =
                    genotype + ':' + genotype;


                // Lastly, the INFO fields

                columns[INFO.ordinal()] =
                    buildCompoundHeader(group, vGroup);

                records.add(StringUtils.join(columns, '\t'));

                // All members are marked so the set is written once.
                outputHaplotypes.addAll(vGroup);
            }
        }

        return StringUtils.join(records, lineSeparator);
    }


    /**
     * Assigns variants to one of the diploid sequences using the haplotype
     * local sample maxima assignments.
     *
     * @param contig            Chromosome/contig name to extract.
     */

    private void assignContig(String contig)
    {
        // Outputs are opened in append mode because their headers were written earlier; each
        // contig adds after what earlier contigs wrote.
        try
        {
            BufferedWriter writer = null;
            // One omitted and one assigned writer per input, indexed like readers.
            BufferedWriter[] omittedWriter = new BufferedWriter[fileCount];
            BufferedWriter[] assignedWriter = new BufferedWriter[fileCount];

            try
            {
                File masterFile = new File(outputDir, masterVcfName);

                FileWriter fWriter = new FileWriter(masterFile, true);
                writer = new BufferedWriter(fWriter);

                for(int i = 0; i < fileCount; i++)
                {
                    omittedWriter[i] =
                        new BufferedWriter(new FileWriter(omittedPaths[i], true));

                    assignedWriter[i] =
                        new BufferedWriter(new FileWriter(assignedPaths[i], true));
                }

                // Get ready to start assigning some haplotypes. First the maps

                TreeMap[] localSampleMax = new TreeMap[fileCount];

                for(int i = 0; i < fileCount; i++)
                {
                    // Maxima are collected up front only for files flagged in hasHpTags. Other
                    // files load theirs lazily through loadPhasedContig as their records are read.
                    if(hasHpTags[i])
                    {
                        localSampleMax[i] = collectHaplotypeMaxima(i, contig);
                    }
                }

                // Initialize some of the collections that track various options
                // Includes potential SNPs and unused indels

                TreeMultimap buffer = TreeMultimap.create();
                // Per file, the current batch of usable records at one start; buffer maps each
                // batch's start to its file index.
                List []potentialSnpsByFile = new List[readers.length];
                LinkedList []unusedIndels = new LinkedList[fileCount];

                for(int i = 0; i < fileCount; i++)
                {
                    unusedIndels[i] = new LinkedList();
                }

                // Set once any input has the contig; used only to log a contig with no records.
                boolean matchingContig = false;

                // Every file is positioned on the contig and its first batch loaded; a file
                // without the contig stays out of the buffer.
                for(int i = 0; i < fileCount; i++)
                {
                    IndexedVcfReader reader = readers[i];

                    // Find variants for this file

                    if(!readers[i].seekToLocus(contig))
                    {
                        continue;
                    }
                    else
                    {
                        matchingContig = true;
                    }

                    try
                    {
                        // Lets the exception from collectVariants() be
                        // caught below
                        if(false)
                        {
                            throw (PegasusException)null;
                        }

                        Pair variants =
                            collectVariants(i, contig);

                        potentialSnpsByFile[i] = (List)variants.getFirst();

                        if(!potentialSnpsByFile[i].isEmpty())
                        {
                            // Save a copy of the start position
                            buffer.put(((VariantSpan)potentialSnpsByFile[i]
                                .get(0)).start, i);

                            // Pre-load the haplotype map for this file

                            if(!hasHpTags[i])
                            {
                                // Reaching the first HP-tagged record here runs the maxima scan
                                // before any of this file's records is grouped.
                                Iterator iterator =
                                    potentialSnpsByFile[i].iterator();

                                while(iterator.hasNext())
                                {
                                    VariantSpan record =
                                        (VariantSpan)iterator.next();

                                    if(loadPhasedContig(i, record.genotype,
                                        localSampleMax, contig))
                                    {
                                        // Stop at the first record that
                                        // loads the map
                                        break;
                                    }
                                }
                            }
                        }

                        // Rejected records wait in unusedIndels so they can be written to the
                        // omitted output in position order.
                        unusedIndels[i].addAll((Collection)variants.getSecond());
                    }
                    catch(PegasusException e)
                    {
                        throw new PegasusException(
                            "Error reading from VCF File: " + reader.getFilePath(),
                            e);
                    }
                }

                if(!matchingContig)
                {
                    LOG.info("No variants found for contig {}", contig);
                }

                // By this point the unused indels are collected.

                while(!buffer.isEmpty())
                {
                    // TreeMultimap sorts keys and values, so the smallest start comes first and,
                    // among equal starts, the lowest file index, the earliest input on the command
                    // line.
                    int fileIndex = (Integer)buffer.get(
                        (Integer)buffer.keySet().first()).first();
                    VariantSpan startRecord = (VariantSpan)
                        potentialSnpsByFile[fileIndex].get(0);

                    // loadPhasedContig runs before each record is added, because addKeyedSite
                    // looks up that file's maxima by HP prefix.
                    if(!hasHpTags[fileIndex])
                    {
                        loadPhasedContig(fileIndex, startRecord.genotype,
                            localSampleMax, contig);
                    }

                    // The group begins with the span of the batch's first record.
                    LocusGroup group = new LocusGroup(this,
                        startRecord.start, startRecord.end);

                    boolean[] qualityUsed = new boolean[fileCount];
                    // Every file starts at useQuality. A file is cleared as soon as any of its
                    // grouped variants has a QUAL of ".".
                    Arrays.fill(qualityUsed, useQuality);

                    // Starts as the start record's REF and is extended by appendReferenceBase for
                    // each later overlapping record. It is stored on the group only once the group
                    // is complete.
                    StringBuffer longestRef =
                        new StringBuffer(startRecord.variant.getRefAllele());

                    group.variants.add(startRecord);

                    SampleGenotype genotype =
                        startRecord.genotype;

                    if(genotype.hasField("HP"))
                    {
                        String hpInterval =
                            getHaplotypePrefix(startRecord.genotype);
                        // An HP-tagged record joins a keyed site under its prefix, passing the
                        // largest end that prefix reaches on the contig; other records go through
                        // addSite.
                        group.addKeyedSite(startRecord, hpInterval,
                            (Integer)localSampleMax[fileIndex].get(hpInterval));
                    }
                    else
                    {
                        group.addSite(startRecord);
                    }

                    qualityUsed[fileIndex] = qualityUsed[fileIndex] &&
                        !startRecord.variant.getQualityScore().equals(".");

                    // Overlap counters change only when the first batch holds more than one
                    // record, and then the start record counts too. A batch of two SNPs adds 2 to
                    // snpOverlapCount, while a lone record adds nothing.
                    if(potentialSnpsByFile[fileIndex].size() > 1)
                    {
                        // This file has more than one variant at the start
                        // position. Add them all to the group.

                        if(startRecord.snp)
                        {
                            snpOverlapCount++;
                        }
                        else
                        {
                            indelOverlapCount++;
                        }

                        for(int i = 1;
                            i < potentialSnpsByFile[fileIndex].size(); i++)
                        {
                            VariantSpan nextVariant =
                                (VariantSpan)potentialSnpsByFile[fileIndex]
                                    .get(i);

                            if(nextVariant.snp)
                            {
                                snpOverlapCount++;
                            }
                            else
                            {
                                indelOverlapCount++;
                            }

                            if(!hasHpTags[fileIndex])
                            {
                                loadPhasedContig(fileIndex, nextVariant.genotype,
                                    localSampleMax, contig);
                            }

                            group.variants.add(nextVariant);

                            SampleGenotype loopGenotype =
                                nextVariant.genotype;

                            if(loopGenotype.hasField("HP"))
                            {
                                String nextInterval =
                                    getHaplotypePrefix(nextVariant.genotype);
                                group.addKeyedSite(nextVariant,
                                    nextInterval,
                                    (Integer)localSampleMax[fileIndex]
                                        .get(nextInterval));
                            }
                            else
                            {
                                group.addSite(nextVariant);
                            }

                            qualityUsed[fileIndex] = qualityUsed[fileIndex] &&
                                !nextVariant.variant.getQualityScore().equals(".");

                            // Each added record extends the group's reference sequence, and
                            // mismatching reference bases throw.
                            appendReferenceBase(group.start,
                                nextVariant.variant, longestRef);
                        }
                    }

                    // Get a reference to the entire list of potential SNPs
                    // for this fileIndex.

                    Pair variants =
                        collectVariants(fileIndex, contig);

                    // Remove the old potential SNP list and pointer from
                    // the buffer, refill the buffer, and replace the old list

                    buffer.remove(startRecord.start, fileIndex);

                    // The file's next batch replaces the used one, and the buffer gets its start
                    // only if the batch has records.
                    if(!((List)variants.getFirst()).isEmpty())
                    {
                        buffer.put(((VariantSpan)((List)variants.getFirst())
                            .get(0)).start, fileIndex);
                    }

                    potentialSnpsByFile[fileIndex] = (List)variants.getFirst();
                    unusedIndels[fileIndex].addAll((Collection)variants.getSecond());

                    // Batches keep joining while the smallest buffered start is within group.end,
                    // which is read again on every round.
                    while(!buffer.isEmpty() &&
                        (Integer)buffer.keySet().first() <= group.end)
                    {
                        int loopModBP = (Integer)buffer.keySet().first();
                        fileIndex = (Integer)buffer.get(loopModBP).first();

                        // The whole batch of that file joins the group.
                        for(int i = 0; i < potentialSnpsByFile[fileIndex].size(); i++)
                        {
                            VariantSpan nextVariant =
                                (VariantSpan)potentialSnpsByFile[fileIndex]
                                    .get(i);

                            // Count overlapping SNPs and indels
                            if(nextVariant.snp)
                            {
                                snpOverlapCount++;
                            }
                            else
                            {
                                indelOverlapCount++;
                            }

                            if(!hasHpTags[fileIndex])
                            {
                                loadPhasedContig(fileIndex, nextVariant.genotype,
                                    localSampleMax, contig);
                            }

                            group.variants.add(nextVariant);

                            SampleGenotype genotype2 =
                                nextVariant.genotype;

                            if(genotype2.hasField("HP"))
                            {
                                String nextInterval =
                                    getHaplotypePrefix(nextVariant.genotype);
                                group.addKeyedSite(nextVariant,
                                    nextInterval,
                                    (Integer)localSampleMax[fileIndex]
                                        .get(nextInterval));
                            }
                            else
                            {
                                group.addSite(nextVariant);
                            }

                            qualityUsed[fileIndex] = qualityUsed[fileIndex] &&
                                !nextVariant.variant.getQualityScore().equals(".");

                            appendReferenceBase(group.start,
                                nextVariant.variant, longestRef);

                        }

                        // Get a reference to the entire list of potential SNPs
                        // for this fileIndex.

                        variants = collectVariants(fileIndex, contig);

                        // Remove the old potential SNP list and pointer from
                        // the buffer, refill the buffer, and replace the old list

                        buffer.remove(loopModBP, fileIndex);

                        if(!((List)variants.getFirst()).isEmpty())
                        {
                            buffer.put(((VariantSpan)((List)variants.getFirst())
                                .get(0)).start, fileIndex);
                        }

                        potentialSnpsByFile[fileIndex] =
                            (List)variants.getFirst();
                        unusedIndels[fileIndex].addAll(
                            (Collection)variants.getSecond());
                    }

                    // Variant group is assembled, so the longest possible ref
                    // allele sequence is known. Save that sequence.

                    group.refSequence = longestRef.toString();

                    // Assignment runs only after every overlapping batch has joined.
                    assignVariantGroup(group, qualityUsed);

                    for(VariantSpan v :
                        group.variants)
                    {
                        // Queued indels from the same file with a start at or before this variant
                        // are flushed first, which keeps the omitted file in position order. The
                        // loop stops at the first later indel, which then waits for a later
                        // variant or for the loop after the buffer is empty.
                        if(v.assignment.isMissing())
                        {
                            // Process this site's potential indels by printing
                            // out all indels that occur before it.

                            while(!unusedIndels[v.index].isEmpty())
                            {
                                if(((VariantSpan)unusedIndels[v.index]
                                    .getFirst()).start <= v.start)
                                {
                                    VariantSpan pastIndel =
                                        (VariantSpan)unusedIndels[v.index]
                                            .getFirst();

                                    omittedWriter[v.index].write(
                                        pastIndel.variant.getRawLine());
                                    omittedWriter[v.index].newLine();

                                    // Don't forget to remove the last one
                                    unusedIndels[v.index].removeFirst();
                                }
                                else
                                {
                                    break;
                                }
                            }

                            omittedWriter[v.index].write(
                                v.variant.getRawLine());
                            omittedWriter[v.index].newLine();
                        }
                        else
                        {
                            // Assigned records go to their input's assigned output with all sample
                            // columns.
                            assignedWriter[v.index].write(
                                formatRecord(v, sampleIndexes[v.index]));
                            assignedWriter[v.index].newLine();
                        }
                    }

                    // The master output receives the group's records after the per-input lines, so
                    // IDs generated there are reused.
                    writer.write(buildCompoundRecords(group));
                    writer.newLine();
                }

                // Rejected records still queued after the last group are written to the omitted
                // outputs at the end of the contig.
                for(int i = 0; i < fileCount; i++)
                {
                    for(Iterator it = unusedIndels[i].iterator();
                        it.hasNext(); )
                    {
                        VariantSpan us = (VariantSpan)it.next();

                        omittedWriter[i].write(
                            us.variant.getRawLine());
                        omittedWriter[i].newLine();
                    }
                }
            }
            catch(IOException e)
            {
                // An IOException from any write becomes a PegasusException naming the contig.
                throw new PegasusException("Error while assigning variants on chromosome/contig " +
                    contig, e);
            }
            finally
            {
                // Close errors are logged and never replace an exception already on its way out.
                if(writer != null)
                {
                    try
                    {
                        writer.close();
                    }
                    catch(IOException e)
                    {
                        LOG.error("Error closing master VCF File: {}{}{}",
                            masterVcfName, lineSeparator, e);
                    }
                }

                for(int i = 0; i < fileCount; i++)
                {
                    if(omittedWriter[i] != null)
                    {
                        try
                        {
                            omittedWriter[i].close();
                        }
                        catch(IOException ioe)
                        {
                            LOG.error("Error closing VCF File: {}{}{}",
                                omittedPaths[i], lineSeparator, ioe);
                        }
                    }

                    if(assignedWriter[i] != null)
                    {
                        try
                        {
                            assignedWriter[i].close();
                        }
                        catch(IOException ioe)
                        {
                            LOG.error("Error closing VCF File: {}{}{}",
                                assignedPaths[i], lineSeparator, ioe);
                        }
                    }
                }
            }
        }
        catch(Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Opens the input VCF files, writes the headers of the output files and
     * assigns each contig in turn.
     *
     * @param contigs           An ordered array of chromosome/contig names
     *                          to extract.
     * @param seedNumber        Seed number used to initialize the random
     *                          number generator.
     */

    public final void runAssignment(String[] contigs, long seedNumber) throws IOException
    {
        try
        {
            // Open all of the files for parsing

            readers = openVcfFiles(inputVcfPaths);
            // Readers are closed in the finally block below, whatever happens after they open.
            try
            {
            omittedPaths = new String[inputVcfPaths.length];
            assignedPaths = new String[inputVcfPaths.length];

            for(int i = 0; i < inputVcfPaths.length; i++)
            {
                String inputVcfPath = inputVcfPaths[i];

                File vf = new File(inputVcfPath);

                String fileName = vf.getName();
                String baseFileNameWithoutVcfExt;

                // Same naming as outputPathsFor: only a trailing ".vcf" is dropped.
                if(fileName.endsWith(".vcf"))
                {
                    baseFileNameWithoutVcfExt =
                        fileName.substring(0, fileName.length() - 4);
                }
                else
                {
                    baseFileNameWithoutVcfExt = fileName;
                }

                String omittedFileName = outputDir + File.separator +
                    baseFileNameWithoutVcfExt + omittedSuffix;
                String assignedFileName = outputDir + File.separator +
                    baseFileNameWithoutVcfExt + assignedSuffix;

                omittedPaths[i] = omittedFileName;
                assignedPaths[i] = assignedFileName;
            }


            // Initialize all of the output VCF files by copying the
            // header from each input VCF file.

            LinkedList fileProblems = null;

            // Each output starts from a copy of its input's header, overwriting earlier content;
            // failures are gathered and reported together.
            for(int i = 0; i < inputVcfPaths.length; i++)
            {
                ImmutableList header = readers[i].getHeaderLines();

                try
                {
                    FileUtils.writeLines(new File(omittedPaths[i]), header);
                }
                catch(IOException fe)
                {
                    if(fileProblems == null)
                    {
                        fileProblems = new LinkedList();
                    }
                    LOG.error("Error while opening/writing VCF Header lines " +
                        "to omitted VCF File: {}", omittedPaths[i]);
                    fileProblems.add(new Pair(omittedPaths[i], fe));
                }

                try
                {
                    FileUtils.writeLines(new File(assignedPaths[i]), header);
                }
                catch(IOException fe)
                {
                    if(fileProblems == null)
                    {
                        fileProblems = new LinkedList();
                    }
                    LOG.error("Error while opening/writing VCF Header lines " +
                        "to assigned VCF File: {}", assignedPaths[i]);
                    fileProblems.add(new Pair(assignedPaths[i], fe));
                }
            }

            if(fileProblems != null)
            {
                StringBuffer message = new StringBuffer(
                    "Errors occured writing headers for the following VCF file(s):" +
                        lineSeparator);

                for(Pair outFile : (LinkedList<Pair>)fileProblems)
                {
                    message.append((String)outFile.getFirst() + lineSeparator);
                }

                throw new PegasusException(message.toString(),
                    (Throwable)((Pair)fileProblems.getFirst()).getSecond());
            }

            // Contig order is -contigs as given, else the loaded FASTA order, else the order
            // merged from the VCFs by sortContigs.
            if(contigs == null)
            {
                // No contigs were specified: get a list of ALL contigs so the
                // assignment algorithm can iterate over them all.

                if(contigMap != null)
                {
                    // Keys of the FASTA map, in file order then index order.
                    contigs = (String[])contigMap.keySet().toArray(new String[0]);
                }
                else
                {
                    try
                    {
                        // Lets the IOException from sortContigs() be
                        // caught below
                        if(false)
                        {
                            throw (IOException)null;
                        }

                        contigs = sortContigs();
                    }
                    catch(IOException e)
                    {
                        throw new PegasusException(
                            "Error getting contigs from VCFs", e);
                    }
                }
            }

                // Find the sample's column in each input file

                sampleIndexes = new int[fileCount];

                // A sample missing from any input stops the run before any contig is processed.
                for(int i = 0; i < fileCount; i++)
                {
                    String vcfHeader =
                        readers[i].getColumnHeader();
                    String[] columns = StringUtils.split(vcfHeader, '\t');
                    boolean found = false;

                    for(int j = FIRST_SAMPLE.ordinal();
                        j < columns.length; j++)
                    {
                        String sampleNameIter = columns[j];

                        if(sampleNameIter.equals(sampleName))
                        {
                            sampleIndexes[i] = j - FIRST_SAMPLE.ordinal();
                            found = true;
                            break;
                        }
                    }

                    if(!found)
                    {
                        throw new PegasusException("Unable to find sample column " +
                            sampleName + " in input VCF file " +
                            readers[i].getFilePath());
                    }
                }

                // Seeding just before the contig loop makes every draw depend only on the seed and
                // the inputs; a -seedTime run can be repeated by passing the logged seed to -seed.
                random.setSeed(seedNumber);
                LOG.info("Seeding random number generator: {}", seedNumber);

                for(String contig : contigs)
                {
                    LOG.info("Starting assignment for chrom/contig {}",
                        contig);

                    assignContig(contig);
                }

                LOG.info("Haplotype assignment complete.");
                // Both counters grow in assignContig for every record grouped from a batch of more
                // than one record or pulled into a group after its first batch.
                LOG.info("Num overlapping SNPs {}", snpOverlapCount);
                LOG.info("Num overlapping indels {}", indelOverlapCount);
            }
            finally
            {
                for(IndexedVcfReader reader : readers)
                {
                    try
                    {
                        // Lets the IOException from close() be caught below
                        if(false)
                        {
                            throw (IOException)null;
                        }

                        if(reader != null)
                        {
                            reader.close();
                        }
                    }
                    catch(IOException e)
                    {
                        LOG.error(closeErrorMessage, e);
                    }
                }
            }
        }
        catch(Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }


	/**
	 * Builds the same option set as main: debug and debugTrace exclude each other, exactly one of
	 * seed and seedTime is required, refFiles and refPrefix exclude each other, and sampleName and
	 * outputDir are required.
	 */
	private static Options buildOptions() {
		Option debugOption = new Option("debug", false, "Include debugging output in log");

		Option debugTraceOption = new Option("debugTrace", false, "Include trace-level debugging output in log");

		Option bruteForceOption = new Option(BRUTE_FORCE_KEY, false, "Use brute force method for haplotype assignments");

		Option sampleNameOption = new Option("sampleName", true, "Name of Sample to use to produce haplotypes");
		sampleNameOption.setOptionalArg(false);
		sampleNameOption.setRequired(true);

		Option seedOption = new Option(seedKey, true, "Seed value for random number generator");
		seedOption.setOptionalArg(false);
		
		Option seedTimeOption = new Option(seedTimeKey, false, "Seed random number generation with system time");

		Option contigsOption = new Option("contigs", true, "Chromosomes/Contigs to process");
		contigsOption.setOptionalArg(false);
		contigsOption.setArgs(Option.UNLIMITED_VALUES);
		
		Option outputDirOption = new Option("outputDir", true, "Path to directory where output files should be saved");
		outputDirOption.setOptionalArg(false);
		outputDirOption.setRequired(true);

		Option outputMasterVcfOption = new Option("outputMasterVCF", true, "Output Master VCF Filename");
		outputMasterVcfOption.setOptionalArg(false);
		outputMasterVcfOption.setRequired(false);

		Option noUseQualOption = new Option("noUseQual", false, 
				"Do NOT use quality scores (if present) to produce maximum likelihood assignment of overlapping variants"); 

		Option noUseFilePriorityOption = new Option("noUseFilePriority", false, 
				"Treat variants from all input VCF files equally. Do NOT prioritize inclusion of overlapping variants "
				+ "according to order in which VCFs are supplied");

		Option refDirOption = new Option("refDir", true, 
				"Directory where Reference FASTA files are located");

		Option refFilesOption = new Option("refFiles", true, "Reference Sequence FASTA filename(s)");
		refFilesOption.setArgs(Option.UNLIMITED_VALUES);
		
		Option refPrefixOption = new Option("refPrefix", true, 
				"Prefix for Reference Sequence FASTA filenames -- "
				+ "filenames must match <prefix>*.fa");
		refPrefixOption.setOptionalArg(false);
		
		Option noGenerateIdsOption = new Option("noGenerateIDs", false, 
				"Do NOT generate IDs for variants missing IDs");
		
		Option idPrefixOption = new Option("idPrefix", true, "Prefix to use for generated variant IDs");

		Option idStartNumberOption = new Option("idStartNumber", true, "Number to use for the first generated variant ID");

		Options options = new Options();
		OptionGroup debugGroup = new OptionGroup();
		debugGroup.addOption(debugOption);
		debugGroup.addOption(debugTraceOption);
		options.addOptionGroup(debugGroup);
		options.addOption(bruteForceOption);
		options.addOption(sampleNameOption);
		
		OptionGroup seedGroup = new OptionGroup();
		seedGroup.setRequired(true);
		seedGroup.addOption(seedOption);
		seedGroup.addOption(seedTimeOption);
		options.addOptionGroup(seedGroup);
		
		options.addOption(contigsOption);
		options.addOption(outputDirOption);
		options.addOption(outputMasterVcfOption);
		options.addOption(noUseQualOption);
		options.addOption(noUseFilePriorityOption);
		options.addOption(noGenerateIdsOption);
		options.addOption(idPrefixOption);
		options.addOption(idStartNumberOption);
		options.addOption(refDirOption);
		
		OptionGroup refGroup = new OptionGroup();
		refGroup.addOption(refFilesOption);
		refGroup.addOption(refPrefixOption);
		options.addOptionGroup(refGroup);
		return options;
	}

	
	/**
	 * Parses options and input paths, checks directories and reference files, builds the picker,
	 * applies the ID and brute-force settings, loads FASTA references when asked, then runs
	 * assignment. Parse, PegasusException, I/O and number errors are logged and exit with -1, and
	 * the directory and file checks exit the same way.
	 */
	public static void main(final String[] args) {
		
		/* Parse command line arguments */
		boolean bruteForce = false;
		String[] inputVcfFilenames = null;
		String sampleName; 
		long systemSeed = defaultSeed;
		String[] processedContigs = null;
		File outputDir;
		String outputDirName = ".";
		String masterVcfName;
		String refDirName = ".";
		String refPrefix = null;
		boolean loadReferences = false;
		String[] refFileNames = null;
		
		/* filePriority assigns preference of inclusion of overlapping variants from a file 
		 * dependent on the ordering of the files as input at the command-line
		 * */
		boolean useFilePriority = true;
		
		/* useQuality enables maximum likelihood assignment of overlapping variants based on quality scores */
		boolean useQuality = true;
		
		boolean generateIds = true;
		int idStartNumber = defaultStartValue;
		String idPrefix = programName;
		
		Option debugOption = new Option("debug", false, "Include debugging output in log");
		Option debugTraceOption = new Option("debugTrace", false, "Include trace-level debugging output in log");
		Option bruteForceOption = new Option(BRUTE_FORCE_KEY, false, "Use brute force method for haplotype assignments");
		Option sampleNameOption = new Option("sampleName", true, "Name of Sample to use to produce haplotypes");
		sampleNameOption.setOptionalArg(false);
		sampleNameOption.setRequired(true);

		Option seedOption = new Option(seedKey, true, "Seed value for random number generator");
		seedOption.setOptionalArg(false);
		Option seedTimeOption = new Option(seedTimeKey, false, "Seed random number generation with system time");

		Option contigsOption = new Option("contigs", true, "Chromosomes/Contigs to process");
		contigsOption.setOptionalArg(false);
		contigsOption.setArgs(Option.UNLIMITED_VALUES);
		
		Option outputDirOption = new Option("outputDir", true, "Path to directory where output files should be saved");
		outputDirOption.setOptionalArg(false);
		outputDirOption.setRequired(true);

		Option outputMasterVcfOption = new Option("outputMasterVCF", true, "Output Master VCF Filename");
		outputMasterVcfOption.setOptionalArg(false);
		outputMasterVcfOption.setRequired(false);

		Option noUseQualOption = new Option("noUseQual", false, 
				"Do NOT use quality scores (if present) to produce maximum likelihood assignment of overlapping variants"); 
		
		Option noUseFilePriorityOption = new Option("noUseFilePriority", false, 
				"Treat variants from all input VCF files equally. Do NOT prioritize inclusion of overlapping variants "
				+ "according to order in which VCFs are supplied");
		
		Option refDirOption = new Option("refDir", true, 
				"Directory where Reference FASTA files are located");
		Option refFilesOption = new Option("refFiles", true, "Reference Sequence FASTA filename(s)");
		refFilesOption.setArgs(Option.UNLIMITED_VALUES);
		Option refPrefixOption = new Option("refPrefix", true, 
				"Prefix for Reference Sequence FASTA filenames -- "
				+ "filenames must match <prefix>*.fa");
		refPrefixOption.setOptionalArg(false);
		
		Option noGenerateIdsOption = new Option("noGenerateIDs", false, 
				"Do NOT generate IDs for variants missing IDs");
		Option idPrefixOption = new Option("idPrefix", true, "Prefix to use for generated variant IDs");
		Option idStartNumberOption = new Option("idStartNumber", true, "Number to use for the first generated variant ID");

		Options options = new Options();
		OptionGroup debugGroup = new OptionGroup();
		debugGroup.addOption(debugOption);
		debugGroup.addOption(debugTraceOption);
		options.addOptionGroup(debugGroup);
		options.addOption(bruteForceOption);
		options.addOption(sampleNameOption);
		
		OptionGroup seedGroup = new OptionGroup();
		seedGroup.setRequired(true);
		seedGroup.addOption(seedOption);
		seedGroup.addOption(seedTimeOption);
		options.addOptionGroup(seedGroup);
		
		options.addOption(contigsOption);
		options.addOption(outputDirOption);
		options.addOption(outputMasterVcfOption);
		options.addOption(noUseQualOption);
		options.addOption(noUseFilePriorityOption);
		
		options.addOption(noGenerateIdsOption);
		options.addOption(idPrefixOption);
		options.addOption(idStartNumberOption);
		options.addOption(refDirOption);
		
		OptionGroup refGroup = new OptionGroup();
		refGroup.addOption(refFilesOption);
		refGroup.addOption(refPrefixOption);
		options.addOptionGroup(refGroup);
		
		// Parse the program arguments
		Parser parser = new BasicParser();
		CommandLine line;
		HaplotypeAssignmentPicker picker;

		
		// BasicParser throws ParseException when a required option or group is missing, before any
		// check below.
		try {
			HelpFormatter formatter = new HelpFormatter();
			// parse the command line arguments
			line = parser.parse( options, args);
			
			//set debug level
			ch.qos.logback.classic.Logger root;
			// debug is tested first, but the option group already lets only one of debug and
			// debugTrace be given.
			if (line.hasOption("debug")) {
				root = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
				root.setLevel(Level.DEBUG);
			} else if (line.hasOption("debugTrace")) {
				root = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
				root.setLevel(Level.TRACE);
			}
			
			//get brute force
			if (line.hasOption(BRUTE_FORCE_KEY)) {
				bruteForce = true;
			}
			
			//get sample name
			sampleName = line.getOptionValue("sampleName");
			
			//get seed
			if (line.hasOption(seedKey)) {
				// A non-numeric seed raises NumberFormatException, handled by the last catch
				// below.
				systemSeed = Long.parseLong(line.getOptionValue(seedKey));
			} else if (line.hasOption(seedTimeKey)) {
				// seed with system time
				systemSeed = System.currentTimeMillis();
			} else {
				formatter.printHelp( "java -jar HaplotypeAssignmentProgram.jar [OPTION]... <input_vcf_filename>...", options );
				LOG.error("No option specified for seeding random number generator");
				System.exit(-1);
			}
			
			//get contigs if any
			if (line.hasOption("contigs")) {
				processedContigs = line.getOptionValues("contigs");
			}
			
			//get output dir, check existence and that it is a directory
			if (line.hasOption("outputDir")) {
				// outputDir is required, so this branch always runs for a parsed command line.
				outputDirName = line.getOptionValue("outputDir");
				outputDir = new File(outputDirName);
				if (!outputDir.exists()) {
					LOG.error("Output Directory not found: {}", outputDirName);
					System.exit(-1);
				} else if (!outputDir.isDirectory()) {
					LOG.error("Supplied Output Directory is not a directory: {}", outputDirName);
					System.exit(-1);
				}
			}
			
			//get master VCF name if any
			if (line.hasOption("outputMasterVCF")) {
				masterVcfName = line.getOptionValue("outputMasterVCF");
			} else {
				// Default master name: sample "s1" gives "master.s1.hap_asgn.vcf".
				masterVcfName = masterPrefix + sampleName + haplotypeAssignmentSuffix;
			}
			
			if (line.hasOption("noUseQual")) {
				useQuality = false;
			}
			
			if (line.hasOption("noUseFilePriority")) {
				useFilePriority = false;
			}
			
			//get refDir name
			if (line.hasOption("refDir")) {
				refDirName = line.getOptionValue("refDir");
				File refDir = new File(refDirName);
				if (!refDir.exists()) {
					LOG.error("Directory not found: {}", refDirName);
					System.exit(-1);
				} else if (!refDir.isDirectory()) {
					LOG.error("Supplied Reference Directory is a file not a directory: {}", refDirName);
					System.exit(-1);
				}
			}

			//get reference files
			if (line.hasOption("refFiles")) {
				// Reference files are resolved against refDir, which is "." unless -refDir is
				// given.
				refFileNames = line.getOptionValues("refFiles");
				for (String refFileName : refFileNames) {
					File refFile = new File(refDirName, refFileName);

					if (!refFile.exists()) {
						LOG.error("File not found: {}", refFile.getPath());
						System.exit(-1);
					} 
				}
				// Either reference option sets loadReferences; refDir alone loads nothing.
				loadReferences = true;
			} else if (line.hasOption("refPrefix")) {
				refPrefix = line.getOptionValue("refPrefix");
				loadReferences = true;
			}
			
			if (line.hasOption("noGenerateIDs")) {
				generateIds = false;
			}
			
			if (line.hasOption("idStartNumber")) {
				// A non-numeric start number also ends in the NumberFormatException handler.
				idStartNumber = Integer.parseInt(line.getOptionValue("idStartNumber"));
			}

			if (line.hasOption("idPrefix")) {
				idPrefix = line.getOptionValue("idPrefix");
			}

			//all the rest of the arguments are required, and treated as input_vcf_filenames
			int numRemaining = line.getArgs().length;
			if (numRemaining > 0) {
				// Every argument left after the options is an input VCF path.
				inputVcfFilenames = line.getArgs();
			} else {
				formatter.printHelp( "java -jar HaplotypeAssignmentProgram.jar [OPTION]... <input_vcf_filename>...", options );
				LOG.error("No input VCF files specified, check usage");
				System.exit(-1);
			}
			
			LOG.info("Command Line Arguments: {}", StringUtils.join(args, " "));
			
			//if arguments parsed successfully, call haplotype assignment program
			picker = new HaplotypeAssignmentPicker(sampleName, inputVcfFilenames, 
					outputDirName, masterVcfName, useQuality, useFilePriority);
			
			if (bruteForce) {
				picker.bruteForce = bruteForce;
			}
			
			// ID settings are applied after construction and before runAssignment, the first step
			// that formats records.
			picker.generateIds = generateIds;
			picker.nextIdNumber = idStartNumber;
			picker.idPrefix = idPrefix;
				
			// References load after construction, so the master header never depends on them.
			if (loadReferences) {
				picker.loadFastaReferences(refDirName, refFileNames, refPrefix);
			}
			// sneakyThrow lets exceptions leave runAssignment unwrapped, so the matching catch
			// below handles them.
			picker.runAssignment(processedContigs, systemSeed);
		} catch( ParseException e ) {
			LOG.error("Error parsing command line arguments {}", e);
			System.exit(-1);
		} catch (PegasusException e) {
			LOG.error("Error assigning haplotypes {}", e);
			System.exit(-1);
		} catch (IOException e) {
			LOG.error("Error opening specified files {}", e);
			System.exit(-1);
		} catch (NumberFormatException e) {
			LOG.error("Error parsing a number {}", e);
			System.exit(-1);
		}
	}


	/* Span of the variant on the reference, trimmed of the bases that the reference and both haplotype alleles share */
	static Pair getVariantInterval(HaplotypeAssignmentPicker picker, VcfRecord variant, SampleGenotype genotype) {
		// Example: REF "ACG" at 200 with alleles "ACG" and "ATG" shares prefix "A" and suffix "G",
		// so the span is 201 to 201. Trimming runs whenever the record lists more than one allele.
		int start = variant.getPosition();
		int end = variant.getPosition() + variant.getRefAllele().length() - 1;
		if (variant.getAlleles().size() > 1) {
			String hapOneAllele = genotype.alleleString(HaplotypeOrigin.HAP_ONE.ordinal());
			String hapTwoAllele = genotype.alleleString(HaplotypeOrigin.HAP_TWO.ordinal());
			String sharedPrefix = Strings.commonPrefix(Strings.commonPrefix(variant.getRefAllele(), hapOneAllele), hapTwoAllele);
			String refRest = variant.getRefAllele().substring(sharedPrefix.length());
			String hapOneRest = hapOneAllele.substring(sharedPrefix.length());
			String hapTwoRest = hapTwoAllele.substring(sharedPrefix.length());
			String sharedSuffix = Strings.commonSuffix(Strings.commonSuffix(refRest, hapOneRest), hapTwoRest);
			start += sharedPrefix.length();
			end -= sharedSuffix.length();
		}
		return new Pair(start, end);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception pass without a throws clause; callers write
		// throw sneakyThrow(t) so the compiler sees the branch end there.
		throw (T) thrown;
	}
}
