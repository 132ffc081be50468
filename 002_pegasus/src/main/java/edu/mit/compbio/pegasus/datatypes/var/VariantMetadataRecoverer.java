/*
 * Copies per-site metadata from a supporting VCF into a main VCF and writes the result as a new
 * VCF. recoverMetadata first reads the main file once to map each chromosome name to an integer
 * code. It then reopens the main file, merges the "##" header lines of both files, and walks both
 * files forward together, comparing positions by chromosome code and then by position. When a main
 * record has a supporting record with the same chromosome, position and REF, and the allele or
 * genotype check passes, the supporting ID, QUAL, FILTER, INFO and FORMAT/sample values fill in or
 * extend the main record. Every other main record is written unchanged. The supporting file is
 * only read forward, so its records must follow the main file's chromosome order with ascending
 * positions, or some matches are skipped.
 */
package edu.mit.compbio.pegasus.datatypes.var;

import com.google.common.collect.ImmutableList;

import edu.mit.compbio.pegasus.io.LineReader;
import edu.mit.compbio.pegasus.util.PegasusException;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;

public final class VariantMetadataRecoverer {

	/**
	 * Gives each chromosome a code 1, 2, 3... in the order it first appears in the records, and
	 * requires each chromosome to form one contiguous block. For example, chr1, chr1, chr2 gives
	 * {chr1=1, chr2=2}, while chr1, chr2, chr1 prints the offending line and ends the process with
	 * status -1.
	 */
	public static Map buildChromosomeIndex(IndexedVcfReader reader) {
		HashMap chromosomeIndex = new HashMap();
		int nextChromosomeCode = 1;
		String prevChromosome = "";
		
		LineReader lineReader = reader.getLineReader();
		while (lineReader.hasNext()) {
			String line = lineReader.nextLine();
			// A limit of 2 cuts off only the first column, so the rest of the line is not split.
			String[] columns = StringUtils.split(line, "\t", 2);
			String chromName = columns[0];
			
			if (!chromosomeIndex.containsKey(chromName)) {
				chromosomeIndex.put(chromName, nextChromosomeCode++);
				prevChromosome = chromName;
			} else if (!chromName.equals(prevChromosome)) {
				System.err.println("Chromosomes/Contigs are out of order in main VCF file. Chromosome/contig " + chromName + " occurs both before and after chromosome/contig " + prevChromosome + ":\n" + line);
				System.exit(-1);
			}
		}
		
		return chromosomeIndex;
	}
	
	/**
	 * Strips a leading "chr" or "Chr", maps X, Y and MT to 23, 24 and 25, and parses anything else
	 * as a decimal integer. For example, "chr7" gives 7 and "ChrX" gives 23. A name such as "chrM"
	 * or "GL000192.1" makes Integer.valueOf throw NumberFormatException.
	 */
	private static int chromosomeToNumber(String chromosome) {
		if (chromosome.startsWith("chr") || chromosome.startsWith("Chr")) {
			chromosome = chromosome.substring(3);
		}
		
		if (chromosome.equals("X")) {
			return 23;
		}
		
		if (chromosome.equals("Y")) {
			return 24;
		}
		
		if (chromosome.equals("MT")) {
			return 25;
		}
		
		return Integer.valueOf(chromosome);
	}
	
	public static void main(String[] args) {
		recoverMetadata(args);
	}
	
	/**
	 * Parses the options and then performs the whole merge in one pass. Every failure path ends
	 * the process with status -1, except a missing main file during indexing and errors while
	 * closing files, which are only printed.
	 */
	private static void recoverMetadata(String[] args) {
		String mainVcfFilename = null;
		String supportingVcfFilename = null;
		String outputVcfFilename = null;
		
		// When this is false, any site with the same chromosome, position and REF is merged,
		// whatever the alternate alleles or genotypes are.
		boolean altAlleleMatching = true;		
		
		// Each recovery switch is on by default, and its matching "no..." option turns it off
		// independently of the others.
		boolean recoveryOfID = true;
		boolean recoveryOfQual = true;
		boolean recoveryOfFilter = true;
		boolean recoveryOfInfo = true;
		boolean recoveryOfFormatAndSamples = true;
		
		Options options = new Options();
		options.addOption("noAltAlleleMatch", false, "don't require that alternate alleles are consistent");
		options.addOption("noID", false, "don't update/recover rsIDs");
		options.addOption("noQual", false, "don't update/recover quality scores");
		options.addOption("noFilter", false, "don't update/recover filter values");
		options.addOption("noInfo", false, "don't update/recover the info field");
		options.addOption("noFormatAndSamples", false, "don't update/recover the format and sample fields");				
		
		CommandLineParser parser = new BasicParser();
		try {
			CommandLine cmd = parser.parse(options, args);
			altAlleleMatching = !cmd.hasOption("noAltAlleleMatch");
			recoveryOfID = !cmd.hasOption("noID");
			recoveryOfQual = !cmd.hasOption("noQual");
			recoveryOfFilter = !cmd.hasOption("noFilter");
			recoveryOfInfo = !cmd.hasOption("noInfo");
			recoveryOfFormatAndSamples = !cmd.hasOption("noFormatAndSamples");
		
			// Exactly three non-option arguments are required, in the order main, supporting,
			// output. Any other count prints usage and exits.
			if (cmd.getArgs().length == 3) {
				mainVcfFilename = cmd.getArgs()[0];
				supportingVcfFilename = cmd.getArgs()[1];
				outputVcfFilename = cmd.getArgs()[2];
			} else {
				HelpFormatter help = new HelpFormatter();
				help.printHelp("java -jar RecoverVariantMetadata.jar [OPTION]... <main_filename> <supporting_filename> <output_filename>", options);
				System.exit(-1);
			}
		} catch (ParseException ex) {
			System.err.println("Error parsing command line arguments");
			ex.printStackTrace();
			System.exit(-1);
		}
		
		/*
		 * Index chromosomes in main VCF file.
		 */
		
		IndexedVcfReader mainReader = null;
		Map mainChromosomeIndex = null;
		// This first pass uses its own reader, which is always closed in the finally block. If the
		// main file is missing, only the stack trace is printed here, and the second open below
		// fails with the same exception.
		try {
			mainReader = new IndexedVcfReader(mainVcfFilename);
			mainChromosomeIndex = VariantRecovery.indexChromosomes(mainReader);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} finally {
			if (mainReader != null) {
				try {
					mainReader.close();
				} catch (IOException ex) {
					System.err.println("WARNING: Error closing main VCF File: " + mainVcfFilename);
					ex.printStackTrace();
				}
			}
		}
		
		IndexedVcfReader supportingReader = null;
		BufferedWriter writer = null;
		// The reset ensures the finally block below closes only a reader opened in this block. If
		// opening fails, the reader already closed above is not touched again.
		mainReader = null;
		try {
			// A new reader is opened because the one used for indexing has been closed, so the
			// merge starts again from the first record.
			mainReader = new IndexedVcfReader(mainVcfFilename);
			supportingReader = new IndexedVcfReader(supportingVcfFilename);
			writer = new BufferedWriter(new FileWriter(outputVcfFilename));
			
			/*
			 * Check to see if the VCF column headers are not compatible (i.e. 
			 * different samples will be called into the output file).
			 */
			String[] mainColumns = StringUtils.split(mainReader.getColumnHeader(), '\t');
			String[] supportingColumns = StringUtils.split(supportingReader.getColumnHeader(), '\t');
			// The comparison runs only when both files have columns beyond INFO, so sites-only
			// files skip it. On a mismatch the process exits with status -1 after the output file
			// has been created but before anything is written to it.
			if (mainColumns.length > VcfColumn.FORMAT.ordinal() && supportingColumns.length > VcfColumn.FORMAT.ordinal()) {
				if (!Arrays.deepEquals(mainColumns, supportingColumns)) {
					System.out.println("VCF Files have different header columns, samples may differ");
					System.out.println("Main VCF Header:");
					System.out.println(mainReader.getColumnHeader());
					System.out.println("Supporting VCF Header:");
					System.out.println(supportingReader.getColumnHeader());
					System.exit(-1);
				}
			}
			
			LineReader mainReaderIterator = mainReader.getLineReader();
			LineReader supportingReaderIterator = supportingReader.getLineReader();
			// Maps a header type (the text before the first '=', for example "##INFO") to an
			// insertion-ordered map from ID to the full line. "##INFO=<ID=DP,Number=1,...>" is
			// stored under "##INFO" and "DP". A line without "<ID=", such as
			// "##fileformat=VCFv4.2", uses the whole line as its own ID.
			LinkedHashMap headerLines = new LinkedHashMap();
			
			for (String line : (ImmutableList<String>) mainReader.getHeaderLines()) {
				// The "#CHROM" column header line is not stored here; it is written separately
				// after the meta lines.
				if (!line.startsWith("##")) { continue; }
				int equalSignPos = line.indexOf("=");
				// Main-file "##" lines that contain no '=' are dropped, whereas the supporting
				// loop below keeps such lines.
				if (equalSignPos == -1) { continue; }
				
				String headerType = line.substring(0, equalSignPos);
				int idPosition = line.indexOf("<ID=", equalSignPos);
				String idString;
				if (idPosition == -1) {
					idString = line;
				} else {
					int idEndPosition = line.indexOf(',', idPosition);
					// With no comma after the ID, the ID runs to the line's last character minus
					// one, which drops the closing '>'. For example, "##contig=<ID=chr1>" gives
					// "chr1".
					if (idEndPosition == -1) {
						idString = line.substring(idPosition + 4, line.length() - 1);
					} else {
						idString = line.substring(idPosition + 4, idEndPosition);
					}
				}
				if (!headerLines.containsKey(headerType)) {
					headerLines.put(headerType, new LinkedHashMap());
				}
				LinkedHashMap typeHeaderLines = (LinkedHashMap) headerLines.get(headerType);
				// A repeated ID within the main file replaces the stored line but keeps its
				// original position, because LinkedHashMap keeps insertion order for existing
				// keys.
				typeHeaderLines.put(idString, line);
			}
			
			// Supporting lines are only added for a type or ID not already present, so main-file
			// definitions always win, and new ones are appended after main's lines of the same
			// type.
			for (String line : (ImmutableList<String>) supportingReader.getHeaderLines()) {
				if (!line.startsWith("##")) { continue; }
				int equalSignPos = line.indexOf("=");
				// A "##" line without '=' becomes its own type and ID, so an identical line from
				// the supporting file is written only once.
				if (equalSignPos == -1) {
					if (!headerLines.containsKey(line)) {
						headerLines.put(line, new LinkedHashMap());
						LinkedHashMap typeHeaderLines = (LinkedHashMap) headerLines.get(line);
						typeHeaderLines.put(line, line);
					}
					continue;
				}
				
				String headerType = line.substring(0, equalSignPos);
				int idPosition = line.indexOf("<ID=", equalSignPos);
				String idString;
				if (idPosition == -1) {
					idString = line;
				} else {
					int idEndPosition = line.indexOf(',', idPosition);
					if (idEndPosition == -1) {
						idString = line.substring(idPosition + 4, line.length() - 1);
					} else {
						idString = line.substring(idPosition + 4, idEndPosition);
					}
				}
				
				if (!headerLines.containsKey(headerType)) {
					headerLines.put(headerType, new LinkedHashMap());
					LinkedHashMap typeHeaderLines = (LinkedHashMap) headerLines.get(headerType);
					
					typeHeaderLines.put(idString, line);
					continue;
				} else {
					LinkedHashMap typeHeaderLines = (LinkedHashMap) headerLines.get(headerType);
					if (!typeHeaderLines.containsKey(idString)) {
						typeHeaderLines.put(idString, line);
					}
				}
			}
			
			// Lines come out grouped by header type, in the order each type first appeared, main
			// file first.
			for (Iterator typeIt = headerLines.values().iterator(); typeIt.hasNext();) {
				LinkedHashMap typeHeaderLines = (LinkedHashMap) typeIt.next();
				for (Iterator lineIt = typeHeaderLines.values().iterator(); lineIt.hasNext();) {
					String line = (String) lineIt.next();
					writer.write(line);
					writer.newLine();
				}
			}
			
			// Write column header
			writer.write(mainReader.getColumnHeader());
			writer.newLine();
			
			// Prime the supporting side with its first record whose chromosome is also in the main
			// file. If none is found, supportingChromosome stays -1 and no main record can match.
			// supportingRecord stays null only when the supporting file has no records at all.
			VcfRecord supportingRecord = null;
			int supportingChromosome = -1;
			while (supportingReaderIterator.hasNext() && supportingChromosome < 0) {
				supportingRecord = new VcfRecord(supportingReaderIterator.nextLine());
				if (mainChromosomeIndex.containsKey(supportingRecord.getChrom())) {
					supportingChromosome = (Integer) mainChromosomeIndex.get(supportingRecord.getChrom());
				}
			}
			
			while (mainReaderIterator.hasNext()) {
				if (supportingRecord == null) {
					// If the supporting file has no records,
					// just output the rest of the main VCF file as is.
					writer.write(mainReaderIterator.nextLine());
					writer.newLine();
				} else {
					VcfRecord mainRecord = new VcfRecord(mainReaderIterator.nextLine());
					
					// The lookup assumes every main chromosome is in the index built from the same
					// file.
					int mainChromosome = (Integer) mainChromosomeIndex.get(mainRecord.getChrom());
					int mainPosition = Integer.valueOf(mainRecord.getPosition());
					
					// Advance the supporting line until we hit a supporting record
					// that could match the current main record
					
					// Advance past supporting chromosomes until we match or surpass the main chromosome
					while (supportingChromosome < mainChromosome && supportingReaderIterator.hasNext()) {
						supportingRecord = new VcfRecord(supportingReaderIterator.nextLine());
						if (mainChromosomeIndex.containsKey(supportingRecord.getChrom())) {
							supportingChromosome = (Integer) mainChromosomeIndex.get(supportingRecord.getChrom());
						} else {
							supportingChromosome = -1;
						}
					}
					// Read again here because the chromosome loop may have replaced
					// supportingRecord.
					int supportingPosition = Integer.valueOf(supportingRecord.getPosition());
					
					// Advance past supporting positions until we match or surpass the main position
					while (supportingChromosome == mainChromosome && supportingPosition < mainPosition && supportingReaderIterator.hasNext()) {
						supportingRecord = new VcfRecord(supportingReaderIterator.nextLine());
						if (mainChromosomeIndex.containsKey(supportingRecord.getChrom())) {
							supportingChromosome = (Integer) mainChromosomeIndex.get(supportingRecord.getChrom());
							supportingPosition = Integer.valueOf(supportingRecord.getPosition());
						} else {
							// The position is not updated here; the -1 code alone ends the loop
							// because it no longer equals mainChromosome.
							supportingChromosome = -1;
						}
					}
					
					// REF must match as an exact string; a site with a differing REF is treated as
					// unmatched and passes through unchanged.
					if (supportingChromosome == mainChromosome &&
						supportingPosition == mainPosition &&
						supportingRecord.getRefAllele().equals(mainRecord.getRefAllele())) {
						HashSet mainAlleles = new HashSet(mainRecord.getAlleles());
						// True when every allele returned for the supporting record is among the
						// main record's alleles. For example, main A,G,T with supporting G passes,
						// and supporting C fails.
						boolean altAlleleCheck = mainAlleles.containsAll(supportingRecord.getAlleles());
						
						// For a single sample in both files the genotypes are compared instead of the
						// site alleles. The supporting genotype alleles must all appear in the main
						// genotype, and the two lists must have the same count. Inside this branch
						// the length is always 1, so the condition below reduces to
						// !altAlleleMatching || genotypeCheck.
						if (mainRecord.getSampleColumns() != null && mainRecord.getSampleColumns().length == 1 && supportingRecord.getSampleColumns() != null) {
							boolean genotypeCheck = true;
							SampleGenotype mainGeno = new SampleGenotype(mainRecord.getFormat(), mainRecord.getSample(0), mainRecord.getAlleles());
							SampleGenotype supportingGeno = new SampleGenotype(supportingRecord.getFormat(), supportingRecord.getSample(0), supportingRecord.getAlleles());
							
							HashSet mainGenoAlleles = new HashSet(mainGeno.getAlleleStrings());
							genotypeCheck = genotypeCheck && mainGenoAlleles.containsAll(supportingGeno.getAlleleStrings());
							// Requiring equal counts, on top of the subset test, stops a
							// supporting genotype that lists fewer allele strings from matching.
							// Main A,G against supporting G,A passes, but main A,G against
							// supporting G alone fails.
							genotypeCheck = genotypeCheck && (mainGeno.getAlleleStrings().size() == supportingGeno.getAlleleStrings().size());
							
							if (!altAlleleMatching ||
								((mainRecord.getSampleColumns().length == 1 && genotypeCheck) ||
								(mainRecord.getSampleColumns().length != 1 && altAlleleCheck))
								) {
								// Output the merged record
								String[] fields = StringUtils.split(mainRecord.getRawLine(), '\t');
								// ID is filled only when main has none (".") and is never
								// overwritten.
								if (recoveryOfID && mainRecord.getVariantId().equals(".")) {
									fields[VcfColumn.ID.ordinal()] = supportingRecord.getVariantId();
								}
								if (recoveryOfQual && mainRecord.getQualityScore().equals(".")) {
									fields[VcfColumn.QUAL.ordinal()] = supportingRecord.getQualityScore();
								}
								// FILTER is replaced whenever main is anything other than exactly
								// "PASS", including "." or a failing filter name. The supporting
								// value is copied as it stands.
								if (recoveryOfFilter && !mainRecord.getFilter().equals("PASS")) {
									fields[VcfColumn.FILTER.ordinal()] = supportingRecord.getFilter();
								}
								// If the main INFO is ".", the supporting INFO is taken whole.
								// Otherwise only the supporting keys absent from main are
								// appended, and main values always win. For example, DP=10;AF=0.5
								// plus DP=12;MQ=60 gives DP=10;AF=0.5;MQ=60. A supporting flag
								// without '=' is appended as a flag, without '='.
								if (recoveryOfInfo && !supportingRecord.getInfo().equals(".")) {
									if (mainRecord.getInfo().equals(".")) {
										fields[VcfColumn.INFO.ordinal()] = supportingRecord.getInfo();
									} else {
										String[] mainInfoFields = StringUtils.split(mainRecord.getInfo(), ';');
										String[] supportingInfoFields = StringUtils.split(supportingRecord.getInfo(), ';');
										LinkedHashMap mainInfoAttribs = new LinkedHashMap();
										LinkedHashMap supportingInfoAttribs = new LinkedHashMap();
										
										// Flags (keys without '=') are stored with an empty value,
										// which is how the loop below tells them apart when it
										// re-emits them.
										for (String field : mainInfoFields) {
											int equalSignPos = field.indexOf('=');
											if (equalSignPos == -1) {
												mainInfoAttribs.put(field, "");
											} else {
												mainInfoAttribs.put(field.substring(0, equalSignPos), field.substring(equalSignPos + 1));
											}
										}
										
										for (String field : supportingInfoFields) {
											int equalSignPos = field.indexOf('=');
											if (equalSignPos == -1) {
												supportingInfoAttribs.put(field, "");
											} else {
												supportingInfoAttribs.put(field.substring(0, equalSignPos), field.substring(equalSignPos + 1));
											}
										}
										
										StringBuffer newInfoAttribs = new StringBuffer();
										for (Iterator supportingAttribIt = supportingInfoAttribs.entrySet().iterator(); supportingAttribIt.hasNext();) {
											Map.Entry supportingAttrib = (Map.Entry) supportingAttribIt.next();
											String supportingAttribKey = (String) supportingAttrib.getKey();
											if (!mainInfoAttribs.containsKey(supportingAttribKey)) {
												newInfoAttribs.append(';').append(supportingAttribKey).append(((String) supportingAttrib.getValue()).isEmpty() ? "" : "=" + supportingAttrib.getValue());
											}
										}
										// The new keys are appended to main's original INFO text,
										// so main's own order and formatting are kept unchanged.
										fields[VcfColumn.INFO.ordinal()] = fields[VcfColumn.INFO.ordinal()] + newInfoAttribs.toString();
									}
								}
								// Supporting FORMAT keys missing from main are appended to FORMAT,
								// and their values are appended to each sample column in the same
								// order. For example, main "GT:DP" and supporting "GT:AD:DP:GQ"
								// give extras AD and GQ at indexes 1 and 3. The supporting sample
								// "0/1:5,3:8:30" then adds ":5,3:30" to main's sample, and FORMAT
								// becomes "GT:DP:AD:GQ".
								if (recoveryOfFormatAndSamples) {
									// Check to see if supporting VCF has any attributes not in the main VCF.
									// If yes, add them to the main sample columns, and add to the format field.
									String[] mainAttribs = StringUtils.split(mainRecord.getFormat(), ':');
									for (String mainSampleCol : mainRecord.getSampleColumns()) {
										String[] attribValues = StringUtils.split(mainSampleCol, ':');
									}
									
									String[] supportingFormat = StringUtils.split(supportingRecord.getFormat(), ':');
									LinkedHashSet mainAttribSet = new LinkedHashSet();
									for (String attrib : mainAttribs) {
										mainAttribSet.add(attrib);
									}
									
									LinkedHashSet supportingExtraAttribs = new LinkedHashSet();
									// Holds the supporting FORMAT index of each extra key, in the
									// same order as supportingExtraAttribs, so values can be
									// picked from each supporting sample by position.
									LinkedList supportingExtraAttribIndexes = new LinkedList();
									for (int i = 0; i < supportingFormat.length; i++) {
										String attrib = supportingFormat[i];
										if (!mainAttribSet.contains(attrib)) {
											supportingExtraAttribs.add(supportingFormat[i]);
											supportingExtraAttribIndexes.add(i);
										}
									}
									
									if (!supportingExtraAttribs.isEmpty()) {
										fields[VcfColumn.FORMAT.ordinal()] = fields[VcfColumn.FORMAT.ordinal()] + ':' + StringUtils.join(supportingExtraAttribs, ':');
										for (int i = 0; i < mainRecord.getSampleColumns().length; i++) {
											String supportingSampleCol = supportingRecord.getSampleColumns()[i];
											// splitPreserveAllTokens keeps empty values so that
											// positions line up with the FORMAT keys.
											String[] supportingSampleAttribVals = StringUtils.splitPreserveAllTokens(supportingSampleCol, ':');
											StringBuffer newSampleBuffer = new StringBuffer();
											
											for (Iterator attribIndexIt = supportingExtraAttribIndexes.iterator(); attribIndexIt.hasNext();) {
												Integer attribIndex = (Integer) attribIndexIt.next();
												// A supporting sample with fewer values than its
												// FORMAT keys has no value for the trailing extras;
												// those are skipped rather than read past the end of
												// the array.
												if (attribIndex < supportingSampleAttribVals.length) {
													newSampleBuffer.append(':').append(supportingSampleAttribVals[attribIndex]);
												}
											}
											
											fields[VcfColumn.FIRST_SAMPLE.ordinal() + i] = fields[VcfColumn.FIRST_SAMPLE.ordinal() + i] + newSampleBuffer.toString();
										}
									}
								}
														
								// The line terminator is written once after this if/else for every
								// branch.
								writer.write(StringUtils.join(fields, '\t'));
							} else {
								// A mismatch is reported on standard output, and the main record
								// is still written so the output keeps every main line.
								System.out.println("Alternate alleles don't match:");								
								System.out.println("Main variant: " + mainRecord.getRawLine());
								System.out.println("Supp variant: " + supportingRecord.getRawLine());
								writer.write(mainRecord.getRawLine()); // Output the main record unmodified
							}
						} else {
							// With several samples, or none in either file, only the site-level
							// allele subset test is used, and FORMAT is copied only between sample
							// columns.
							if (!altAlleleMatching || altAlleleCheck) {
								// Output the merged record
								String[] fields = StringUtils.split(mainRecord.getRawLine(), '\t');
								if (recoveryOfID && mainRecord.getVariantId().equals(".")) {
									fields[VcfColumn.ID.ordinal()] = supportingRecord.getVariantId();
								}
								if (recoveryOfQual && mainRecord.getQualityScore().equals(".")) {
									fields[VcfColumn.QUAL.ordinal()] = supportingRecord.getQualityScore();
								}
								if (recoveryOfFilter && !mainRecord.getFilter().equals("PASS")) {
									fields[VcfColumn.FILTER.ordinal()] = supportingRecord.getFilter();
								}
								if (recoveryOfInfo && !supportingRecord.getInfo().equals(".")) {
									if (mainRecord.getInfo().equals(".")) {
										fields[VcfColumn.INFO.ordinal()] = supportingRecord.getInfo();
									} else {
										String[] mainInfoFields = StringUtils.split(mainRecord.getInfo(), ';');
										String[] supportingInfoFields = StringUtils.split(supportingRecord.getInfo(), ';');
										LinkedHashMap mainInfoAttribs = new LinkedHashMap();
										LinkedHashMap supportingInfoAttribs = new LinkedHashMap();
										for (String field : mainInfoFields) {
											int equalSignPos = field.indexOf('=');
											if (equalSignPos == -1) {
												mainInfoAttribs.put(field, "");
											} else {
												mainInfoAttribs.put(field.substring(0, equalSignPos), field.substring(equalSignPos + 1));
											}
										}
										for (String field : supportingInfoFields) {
											int equalSignPos = field.indexOf('=');
											if (equalSignPos == -1) {
												supportingInfoAttribs.put(field, "");
											} else {
												supportingInfoAttribs.put(field.substring(0, equalSignPos), field.substring(equalSignPos + 1));
											}
										}
										
										StringBuffer newInfoAttribs = new StringBuffer();
										for (Iterator supportingAttribIt = supportingInfoAttribs.entrySet().iterator(); supportingAttribIt.hasNext();) {
											Map.Entry supportingAttrib = (Map.Entry) supportingAttribIt.next();
											String supportingAttribKey = (String) supportingAttrib.getKey();
											if (!mainInfoAttribs.containsKey(supportingAttribKey)) {
												newInfoAttribs.append(';').append(supportingAttribKey).append(((String) supportingAttrib.getValue()).isEmpty() ? "" : "=" + supportingAttrib.getValue());
											}
										}
										fields[VcfColumn.INFO.ordinal()] = fields[VcfColumn.INFO.ordinal()] + newInfoAttribs.toString();
									}
								}
								// Both records must have sample columns here, since this branch
								// also handles sites-only files. Sample i of main takes values
								// from sample i of supporting, which relies on the header
								// comparison above having found identical sample columns.
								if (recoveryOfFormatAndSamples && mainRecord.getSampleColumns() != null && supportingRecord.getSampleColumns() != null) {
									// Check to see if supporting VCF has any attributes not in the main VCF.
									// If yes, add them to the main sample column, and add to the format field.
									String[] mainAttribs = StringUtils.split(mainRecord.getFormat(), ':');
									for (String mainSampleCol : mainRecord.getSampleColumns()) {
										String[] attribValues = StringUtils.split(mainSampleCol, ':');
									}
									
									String[] supportingFormat = StringUtils.split(supportingRecord.getFormat(), ':');
									LinkedHashSet mainAttribSet = new LinkedHashSet();
									for (String attrib : mainAttribs) {
										mainAttribSet.add(attrib);
									}
									
									LinkedHashSet supportingExtraAttribs = new LinkedHashSet();
									LinkedList supportingExtraAttribIndexes = new LinkedList();
									for (int i = 0; i < supportingFormat.length; i++) {
										String attrib = supportingFormat[i];
										if (!mainAttribSet.contains(attrib)) {
											supportingExtraAttribs.add(supportingFormat[i]);
											supportingExtraAttribIndexes.add(i);
										}
									}
									
									if (!supportingExtraAttribs.isEmpty()) {
										fields[VcfColumn.FORMAT.ordinal()] = fields[VcfColumn.FORMAT.ordinal()] + ':' + StringUtils.join(supportingExtraAttribs, ':');
										for (int i = 0; i < mainRecord.getSampleColumns().length; i++) {
											String supportingSampleCol = supportingRecord.getSampleColumns()[i];
											String[] supportingSampleAttribVals = StringUtils.splitPreserveAllTokens(supportingSampleCol, ':');
											StringBuffer newSampleBuffer = new StringBuffer();
											
											for (Iterator attribIndexIt = supportingExtraAttribIndexes.iterator(); attribIndexIt.hasNext();) {
												Integer attribIndex = (Integer) attribIndexIt.next();
												if (attribIndex < supportingSampleAttribVals.length) {
													newSampleBuffer.append(':').append(supportingSampleAttribVals[attribIndex]);
												}
											}
											fields[VcfColumn.FIRST_SAMPLE.ordinal() + i] = fields[VcfColumn.FIRST_SAMPLE.ordinal() + i] + newSampleBuffer.toString();
										}
									}
								}								
								writer.write(StringUtils.join(fields, '\t'));
							} else {
								System.out.println("Alternate alleles don't match:");
								System.out.println("Main variant: " + mainRecord.getRawLine());
								System.out.println("Supp variant: " + supportingRecord.getRawLine());
								writer.write(mainRecord.getRawLine()); // Output the main record unmodified
							}
						}
					} else {
						// No supporting record at this site, or REF differs.
						writer.write(mainRecord.getRawLine()); // Output the main record unmodified
					}
				}
				
				writer.newLine();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			System.exit(-1);
		} catch (PegasusException ex) {
			ex.printStackTrace();
			System.exit(-1);
		} finally {
			// Closing the BufferedWriter flushes its buffer, so output from the normal path is
			// complete only after this. Each close has its own try so a failure still lets the
			// other files close.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (mainReader != null) {
				try {
					mainReader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (supportingReader != null) {
				try {
					supportingReader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}		
		}
	}
}
