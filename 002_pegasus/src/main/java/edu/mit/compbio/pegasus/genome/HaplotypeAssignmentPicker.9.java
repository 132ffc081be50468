package edu.mit.compbio.pegasus.genome;

import ch.qos.logback.classic.Level;

import com.google.common.base.Strings;

import edu.mit.compbio.pegasus.datatypes.var.Genotype;
import edu.mit.compbio.pegasus.datatypes.var.Variant;
import edu.mit.compbio.pegasus.util.Haplotype;
import edu.mit.compbio.pegasus.util.HaplotypeAssignmentException;
import edu.mit.compbio.pegasus.util.Interval;

import java.io.File;
import java.io.IOException;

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
 * Command-line entry point that turns one sample's genotypes from one or more input VCFs into
 * haplotype assignments, writing the results to an output directory.
 */
public class HaplotypeAssignmentPicker {
	private static Logger LOG = LoggerFactory.getLogger(HaplotypeAssignmentPicker.class);
	private static String closeErrorMessage  = "Error closing i/o resource";
	
	/**
	 * Option names looked up again after parsing, so each must match the name given to its Option
	 * exactly.
	 */
	private static String BRUTE_FORCE_KEY = "bruteForce";
	private static String seedKey = "seed";
	private static String seedTimeKey = "seedTime";
	private static String refPrefixKey = "refPrefix";
	
	/**
	 * Defaults for a picker; main overwrites generateIds, filePriority and idPrefix after
	 * construction, and sets bruteForce only when the flag is given.
	 */
	private boolean bruteForce = false;
	private boolean generateIds = true;
	private int filePriority = 1;
	private String idPrefix = "Pegasus";

	/**
	 * Builds the same option set that main assembles inline, including the required sampleName,
	 * outputDir and seed groups.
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
		// Options in one OptionGroup exclude each other, so passing both debug and debugTrace
		// makes parse throw a ParseException.
		OptionGroup debugGroup = new OptionGroup();
		debugGroup.addOption(debugOption);
		debugGroup.addOption(debugTraceOption);
		options.addOptionGroup(debugGroup);
		options.addOption(bruteForceOption);
		options.addOption(sampleNameOption);
		
		OptionGroup seedGroup = new OptionGroup();
		// Exactly one of seed or seedTime must appear; parse rejects a command line with neither
		// or both.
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
		
		// refFiles and refPrefix exclude each other; the group is optional, so neither may be
		// given and references are then not loaded.
		OptionGroup refGroup = new OptionGroup();
		refGroup.addOption(refFilesOption);
		refGroup.addOption(refPrefixOption);
		options.addOptionGroup(refGroup);
		return options;
	}
	
	/**
	 * Parses arguments, checks paths, then runs the assignment; every failure logs and calls
	 * System.exit(-1), which gives exit status 255 on POSIX systems.
	 */
	public static void main(final String[] args) {
		
		/* Parse command line arguments */
		boolean bruteForce = false;
		String[] inputVcfFilenames = null;
		String sampleName; 
		// Placeholder only; after a successful parse the seed group guarantees this is replaced by
		// the given seed or the current time.
		long systemSeed = 137;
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
		int idStartNumber = 1;
		String idPrefix = "Pegasus";
		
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

		
		try {
			HelpFormatter formatter = new HelpFormatter();
			// parse the command line arguments
			line = parser.parse( options, args);
			
			//set debug level
			ch.qos.logback.classic.Logger root;
			// Checked in this order, but the option group already allows at most one of the two.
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
				// outputDir is required, so this branch always runs after a successful parse.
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
				// Default name is built from the sample, e.g. sample "S1" gives
				// "master.S1.hap_asgn.vcf".
				masterVcfName = "master." + sampleName + ".hap_asgn.vcf";
			}
			
			if (line.hasOption("noUseQual")) {
				useQuality = false;
			}
			
			if (line.hasOption("noUseFilePriority")) {
				useFilePriority = false;
			}
			
			//get refDir name
			if (line.hasOption("refDir")) {
				// Checked before refFiles so that a bad directory is reported before any missing
				// file inside it.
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
				refFileNames = line.getOptionValues("refFiles");
				for (String refFileName : refFileNames) {
					// Reference names are resolved against refDirName, which defaults to "." (the
					// working directory), and only their existence is checked.
					File refFile = new File(refDirName, refFileName);

					if (!refFile.exists()) {
						LOG.error("File not found: {}", refFile.getPath());
						System.exit(-1);
					} 
				}
				loadReferences = true;
			} else if (line.hasOption("refPrefix")) {
				// The prefix is passed on unvalidated; matching files are found later by
				// loadFastaReferences.
				refPrefix = line.getOptionValue("refPrefix");
				loadReferences = true;
			}
			
			if (line.hasOption("noGenerateIDs")) {
				generateIds = false;
			}
			
			if (line.hasOption("idStartNumber")) {
				idStartNumber = Integer.parseInt(line.getOptionValue("idStartNumber"));
			}

			if (line.hasOption("idPrefix")) {
				idPrefix = line.getOptionValue("idPrefix");
			}

			//all the rest of the arguments are required, and treated as input_vcf_filenames
			int numRemaining = line.getArgs().length;
			if (numRemaining > 0) {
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
			
			// Copied only when true, leaving the field default of false otherwise.
			if (bruteForce) {
				picker.bruteForce = bruteForce;
			}
			
			picker.generateIds = generateIds;
			picker.filePriority = idStartNumber;
			picker.idPrefix = idPrefix;
				
			// References must be loaded before runAssignment, which receives only the contigs and
			// seed.
			if (loadReferences) {
				picker.loadFastaReferences(refDirName, refFileNames, refPrefix);
			}
			picker.runAssignment(processedContigs, systemSeed);
		} catch( ParseException e ) {
			LOG.error("Error parsing command line arguments {}", e);
			System.exit(-1);
		} catch (HaplotypeAssignmentException e) {
			LOG.error("Error assigning haplotypes {}", e);
			System.exit(-1);
		} catch (IOException e) {
			LOG.error("Error opening specified files {}", e);
			System.exit(-1);
		}
	}

	/* Span of the variant on the reference, trimmed of the bases that the reference and both haplotype alleles share */
	static Interval getVariantInterval(HaplotypeAssignmentPicker picker, Variant variant, Genotype genotype) {
		int start = variant.getPosition();
		// Inclusive end: a 4-base reference at position 100 ends at 103.
		int end = variant.getPosition() + variant.getRef().length() - 1;
		// With a single allele the interval is the whole reference span, untrimmed.
		if (variant.getAlleleCount() > 1) {
			String hapOneAllele = genotype.getAllele(Haplotype.HAP_ONE.ordinal());
			String hapTwoAllele = genotype.getAllele(Haplotype.HAP_TWO.ordinal());
			// The prefix must be shared by all three strings, so it is the common prefix of the
			// pairwise common prefix.
			String sharedPrefix = Strings.commonPrefix(Strings.commonPrefix(variant.getRef(), hapOneAllele), hapTwoAllele);
			// The suffix is taken only from what remains after the prefix, so one base is never
			// trimmed from both ends. E.g. ref "AA" at 100 with alleles "A" and "A": prefix "A",
			// rests "A", "", "", suffix "", giving 101..101 rather than end before start.
			String refRest = variant.getRef().substring(sharedPrefix.length());
			String hapOneRest = hapOneAllele.substring(sharedPrefix.length());
			String hapTwoRest = hapTwoAllele.substring(sharedPrefix.length());
			String sharedSuffix = Strings.commonSuffix(Strings.commonSuffix(refRest, hapOneRest), hapTwoRest);
			start += sharedPrefix.length();
			// When the reference is wholly shared, as with ref "A" at 100 and alleles "A" and
			// "AT", this gives start 101 and end 100, so end can be one less than start.
			end -= sharedSuffix.length();
		}
		return new Interval(start, end);
	}
}
