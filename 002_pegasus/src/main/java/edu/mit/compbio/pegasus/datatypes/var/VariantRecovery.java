package edu.mit.compbio.pegasus.datatypes.var;

import edu.mit.compbio.pegasus.io.LineReader;
import edu.mit.compbio.pegasus.util.PegasusException;

import htsjdk.samtools.util.Interval;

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

/**
 * Holds a variant record with its sample genotype and genome intervals,
 * and recovers variant metadata from a supporting VCF file.
 */
public class VariantRecovery {
	public VcfRecord variant;
	public SampleGenotype genotype;
	public Interval hapOneInterval; /* The genome interval of the variant on haplotype one */
	public Interval hapTwoInterval; /* The genome interval of the variant on haplotype two */
		
	public VariantRecovery(VcfRecord variant, SampleGenotype genotype, Interval hapOneInterval, Interval hapTwoInterval) {
		this.variant = variant;
		this.genotype = genotype;
		this.hapOneInterval = hapOneInterval;
		this.hapTwoInterval = hapTwoInterval;		
	}
		
	public VariantRecovery() {}
	
	
	/**
	 * Returns a mapping of chromosome names to indices in order of their first appearance in an indexed VCF file
	 * @param iVcf An indexed VCF file reader
	 * @return A mapping from chromosome names to integers
	 */
	public static Map indexChromosomes(IndexedVcfReader iVcf) {
		
		// Indices start at 1. The merge uses -1 for a support chromosome that is not in this map,
		// so it can never equal a real index.
		int chromIndex = 1;
		LineReader lreader = iVcf.getLineReader();
		String chromosome = "";
		String variantLine;
		HashMap chroms = new HashMap();
		
		while (lreader.hasNext()) {
			variantLine = lreader.next();
			// Only the first column is needed, so the split stops after one tab and the rest of
			// the line stays whole.
			String[] lineParts = StringUtils.split(variantLine, "\t", 2);
			String currentChromosome = lineParts[0];
			
			// insert the next chromosome name into the index
			if (!chroms.containsKey(currentChromosome)) {
				chroms.put(currentChromosome, Integer.valueOf(chromIndex));
				chromIndex ++;
				chromosome = currentChromosome;
			}
			
			// otherwise, file may not be sorted properly
			else if (!currentChromosome.equals(chromosome)) {
				System.err.println("Chromosomes/Contigs are out of order in main VCF file. Chromosome/contig "+currentChromosome+" occurs both before and after chromosome/contig "+ chromosome+":\n"+variantLine);
				// Ends the program with no return value, so callers never get a partial map.
				System.exit(-1);
			}
		}

		return chroms;
	}
	
	/*
	 * Returns the "rank" of an human chromosome, from 1 to 25. 
	 * For example 10 for Chr10, 23 for ChrX, 25 for ChrMT, and so on.
	 * The argument is case sensitive and may start with Chr or chr or (only) the number or letter: X, Y MT.
	 */
	private static int chromosomeRank(String chromosomeId) {
		// Only a "chr" or "Chr" prefix is removed. Any other non-numeric name, such as "M" or
		// "chrUn", makes Integer.valueOf throw NumberFormatException.
		int rank;
		if(chromosomeId.startsWith("chr") || chromosomeId.startsWith("Chr")) {
			chromosomeId = chromosomeId.substring(3);
		}
		if (chromosomeId.equals("X")) {
			rank = 23;
		} else if (chromosomeId.equals("Y")) {
			rank =24;
		} else if (chromosomeId.equals("MT")) {
			rank =25;
		} else {
			rank = Integer.valueOf(chromosomeId).intValue();
		}
		return rank;
	}
	
	
	
	/**
	 * Copies metadata (columns and sample data) from a supporting VCF file into the matching
	 * records of a main VCF file and writes the result to an output file.
	 * @param args command line options and the main, supporting and output file names
	 */
	private static void recoverVariantMetadata(String[] args) {
			
		// Every copy or check is on by default. Each "no..." option turns one of them off.
		String mainFile = null;
		String supportFile = null;
		String outFile = null;
		boolean altAlleleMatching = true;
		boolean rsids = true;
		boolean quals = true;
		boolean filters = true;
		boolean info = true;
		boolean formatAndSamples = true;
		
		Options opts = new Options();
		opts.addOption("noAltAlleleMatch",false,"don't require that alternate alleles are consistent");
		opts.addOption("noID",false,"don't update/recover rsIDs");
		opts.addOption("noQual",false,"don't update/recover quality scores");
		opts.addOption("noFilter",false,"don't update/recover filter values");
		opts.addOption("noInfo",false,"don't update/recover the info field");
		opts.addOption("noFormatAndSamples",false,"don't update/recover the format and sample fields");
		
		CommandLineParser parser = new BasicParser();
		try {
			CommandLine line = parser.parse(opts,args);
			
			altAlleleMatching = !line.hasOption("noAltAlleleMatch");
			rsids = !line.hasOption("noID");
			quals = !line.hasOption("noQual");
			filters = !line.hasOption("noFilter");
			info = !line.hasOption("noInfo");
			formatAndSamples = !line.hasOption("noFormatAndSamples");
			
			// retrieve command line arguments
			if (line.getArgs().length == 3) {
				mainFile = line.getArgs()[0];
				supportFile = line.getArgs()[1];
				outFile = line.getArgs()[2];	
			} else {
				HelpFormatter formatter = new HelpFormatter();
				String command = "java -jar RecoverVariantMetadata.jar [OPTION]... <main_filename> <supporting_filename> <output_filename>";
				formatter.printHelp(command, opts);
				System.exit(-1);	
			}
		} catch (ParseException pex) {
			System.err.println("Error parsing command line arguments");
			pex.printStackTrace();
			System.exit(-1);	
		}
		
		
		/* Index the chromosomes in the main file to set gap distances */
		Map chroms = null;
		
		IndexedVcfReader mainVcf = null;
		// The main file is read twice: once here to fix the chromosome order, then again from the
		// start for the merge.
		try {
			mainVcf = new IndexedVcfReader(mainFile);
			chroms = indexChromosomes(mainVcf); 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (mainVcf != null) {
				try {
					mainVcf.close();
				} catch (IOException e1) {
					System.err.println("WARNING: Error closing main VCF File: "+mainFile);
					e1.printStackTrace();
				}
			}
		}
			
		IndexedVcfReader mVcf = null;
		IndexedVcfReader sVcf = null;
		BufferedWriter mixedWriter = null;
		try {
			/* load the main and supporting file readers */
			mVcf = new IndexedVcfReader(mainFile);
			sVcf = new IndexedVcfReader(supportFile);
			mixedWriter = new BufferedWriter(new FileWriter(outFile));
			
			// check for consistent header columns in main and supporting vcf file
			String[] mainHeaderColumns = StringUtils.split(mVcf.getColumnHeader(),'\t');
			String[] supportHeaderColumns = StringUtils.split(sVcf.getColumnHeader(),'\t');
			
			// Headers are compared only when both have more columns than the FORMAT position, so
			// sites-only files skip it. A difference ends the program with status -1 before any
			// record is written.
			if (mainHeaderColumns.length > VcfColumn.FORMAT.ordinal() && supportHeaderColumns.length > VcfColumn.FORMAT.ordinal() && !Arrays.deepEquals(mainHeaderColumns, supportHeaderColumns)) {
				System.out.println("VCF Files have different header columns, samples may differ");
				System.out.println("Main VCF Header:");
				System.out.println(mVcf.getColumnHeader());
				System.out.println("Supporting VCF Header:");
				System.out.println(sVcf.getColumnHeader());
				System.exit(-1);
			}
			
			LineReader mReader = null;
			LineReader sReader = null;
			VcfRecord mRecord = null;
			VcfRecord sRecord = null;

			mReader = mVcf.getLineReader(); // line reader for the main vcf file
			sReader = sVcf.getLineReader(); // line reader for the support vcf file
			
			// store the comments from both vcf file readers
			LinkedHashMap commentMap = new LinkedHashMap();
			// Main header lines are keyed by the text before the first '=' (the category) and then
			// by ID. A later main line with the same category and ID replaces the earlier one in
			// its original position. Main "##" lines without '=' are not kept.
			for (Iterator mVcfCmts = mVcf.getHeaderLines().iterator(); mVcfCmts.hasNext();) {
				String commentLine = (String)mVcfCmts.next();
				if (commentLine.startsWith("##")) {
					int equalsPos = commentLine.indexOf("=");
					if (equalsPos != -1) {
						String category = commentLine.substring(0,equalsPos);
						// For "##INFO=<ID=DP,Number=1,...>" the ID is "DP". For
						// "##contig=<ID=chr1>" there is no comma, so the final '>' is dropped and
						// the ID is "chr1". Lines without "<ID=" use the whole line as their ID.
						int idPos = commentLine.indexOf("<ID=",equalsPos);
						String id = null;
						if (idPos == -1) {
							id = commentLine;
						} else {
							// the ID ends at the first comma, or before the closing character if there is none
							int commaPos = commentLine.indexOf(',', idPos);
							if (commaPos == -1) {
								// comment is ##comment line of the form <ID=topic>
								id = commentLine.substring(idPos+4,commentLine.length()-1);								 
							} else {
								// comment is ## field <ID=topic, ... >
								id = commentLine.substring(idPos+4,commaPos);
							}
						}
						// store the comment, and possibly the category if it is the first comment of a given type
						if (!commentMap.containsKey(category)) {
							commentMap.put(category, new LinkedHashMap());
						}
						((LinkedHashMap)commentMap.get(category)).put(id, commentLine);		
					}
				}
			}
			// A support line is added only if its category and ID are not already present, so main
			// lines win. New support categories come after main's categories.
			for (Iterator sVcfCmts = sVcf.getHeaderLines().iterator(); sVcfCmts.hasNext();) {
				String commentLine = (String)sVcfCmts.next();
				if (commentLine.startsWith("##")) {
					int equalsPos = commentLine.indexOf("=");
					// if the line doesn't contain an equals sign it is a comment
					//  (hence we will compare based on the entire line)
					if (equalsPos == -1) {
						if (!commentMap.containsKey(commentLine)) {
							commentMap.put(commentLine, new LinkedHashMap());
							((LinkedHashMap)commentMap.get(commentLine)).put(commentLine, commentLine);
						}
					} else {
						String category = commentLine.substring(0,equalsPos);
						int idPos = commentLine.indexOf("<ID=",equalsPos);
						String id = null;
						if (idPos == -1) {
							id = commentLine;
						} else {
							// the ID ends at the first comma, or before the closing character if there is none
							int commaPos = commentLine.indexOf(',', idPos);
							if (commaPos == -1) {
								// comment is ##comment line of the form <ID=topic>
								id = commentLine.substring(idPos+4,commentLine.length()-1);								 
							} else {
								// comment is ## field <ID=topic, ... >
								id = commentLine.substring(idPos+4,commaPos);
							}
						}
						if (!commentMap.containsKey(category)) {
							// store the comment, and possibly the category if it is the first comment of a given type
							commentMap.put(category, new LinkedHashMap());
							((LinkedHashMap)commentMap.get(category)).put(id, commentLine);
						} else {
							// store the comment if this type of comment is not yet present
							if (!((LinkedHashMap)commentMap.get(category)).containsKey(id)) {
								((LinkedHashMap)commentMap.get(category)).put(id, commentLine);
							}
						}
					}
				}
			}
			
			// write the combined comments to output file
			for (Iterator commentTypeIter = commentMap.values().iterator(); commentTypeIter.hasNext();) {
				LinkedHashMap commentTypeMap = (LinkedHashMap)commentTypeIter.next();
				// write the comments for the this comment category
				for (Iterator commentIter = commentTypeMap.values().iterator(); commentIter.hasNext();) {
					String commentLine = (String)commentIter.next();
					mixedWriter.write(commentLine);
					mixedWriter.newLine();
				}
			}
			
			// write the header columns of the main vcf file
			mixedWriter.write(mVcf.getColumnHeader());
			mixedWriter.newLine();
			
			// advance the support vcf to the first record on a chromosome present in the main vcf
			int sChromPos = -1;
			while (sReader.hasNext() && sChromPos < 0) {
				sRecord = new VcfRecord(sReader.next());
				if (chroms.containsKey(sRecord.getChrom())) {
					sChromPos = ((Integer)chroms.get(sRecord.getChrom())).intValue();
				} else {
					sChromPos = -1;
				}
				
			}
			
			// walk through the main vcf file, keeping the support vcf in step by chromosome and position
			while (mReader.hasNext()) {
				// sRecord stays null only when the support file has no data lines. In that case
				// every main line is copied unchanged.
				if (sRecord == null) {
					// still lines left in main, no more in support
					mixedWriter.write(mReader.next());
					mixedWriter.newLine();
					continue;
				}
				
				// write the remaining lines in the main vcf file, with supporting data added if relevant
				mRecord = new VcfRecord(mReader.next());
				// The lookup always succeeds, because the map was built from this same main file.
				int mChromPos = ((Integer)chroms.get(mRecord.getChrom())).intValue();
				int mPos = (Integer.valueOf(mRecord.getPosition())).intValue();
				
				
				// advance index of support VCF to main VCF chromosome
				while (sChromPos < mChromPos && sReader.hasNext()) {
					sRecord = new VcfRecord(sReader.next());
					if (chroms.containsKey(sRecord.getChrom())) {
						sChromPos = ((Integer)chroms.get(sRecord.getChrom())).intValue();
					} else {
						sChromPos = -1;
					}
				}
				
				// advance index of support VCF to main VCF position
				while (sChromPos == mChromPos) {
					int sPos = (Integer.valueOf(sRecord.getPosition())).intValue();
					if (sPos >= mPos || !sReader.hasNext()) {
						break;
					} else {
						sRecord = new VcfRecord(sReader.next());
						if (chroms.containsKey(sRecord.getChrom())) {
							sChromPos = ((Integer)chroms.get(sRecord.getChrom())).intValue();
						} else {
							sChromPos = -1;
						}
					}
				}
				
				// Runs once: every branch ends in break.
				while (true) {
					int sPos = (Integer.valueOf(sRecord.getPosition())).intValue();
					// A match needs the same chromosome, the same position and the same REF
					// allele.
					if (sChromPos == mChromPos && sPos == mPos && sRecord.getRefAllele().equals(mRecord.getRefAllele())) {
						
						boolean allelesMatch = true;
						
						HashSet mainVarAlleles = new HashSet(mRecord.getAlleles()); 
						// True when every support allele is also among the main record's alleles.
						boolean mainHasSupportAlleles = mainVarAlleles.containsAll(sRecord.getAlleles());
						
						// if there is one sample for the variant, then check for consistent genotype as well the consistent positions
						boolean sampleGenotypesMatch = true;
						// With a single sample in both files, genotypes are compared as sets of allele
						// strings plus equal counts, so A/G and G/A match.
						boolean singleSample = mRecord.getSampleColumns() != null && mRecord.getSampleColumns().length == 1 && sRecord.getSampleColumns() != null;
						if (singleSample) {
							SampleGenotype mainGenotype = new SampleGenotype(mRecord.getFormat(),mRecord.getSample(0),mRecord.getAlleles());
							SampleGenotype suppGenotype =  new SampleGenotype(sRecord.getFormat(),sRecord.getSample(0),sRecord.getAlleles());
							HashSet mainVarGenotypeAlleleStrings = new HashSet(mainGenotype.getAlleleStrings());
							sampleGenotypesMatch = mainVarGenotypeAlleleStrings.containsAll(suppGenotype.getAlleleStrings()) && mainGenotype.getAlleleStrings().size() == suppGenotype.getAlleleStrings().size();							
						}
						
						// With allele matching on, single-sample records use the genotype test and
						// records with several samples, or none in either file, use the allele subset
						// test. With it off, any position and REF match is enough.
						allelesMatch = !altAlleleMatching || (singleSample && sampleGenotypesMatch) || (!singleSample && mainHasSupportAlleles);
						
						
						if (allelesMatch) {
							String[] mainRecordColumns = StringUtils.split(mRecord.getRawLine(),'\t');
							
							// copy over fields (such as rsId, qual, and info) that is missing or blank in main vcf file
							if (rsids && mRecord.getVariantId().equals(".")) {
								mainRecordColumns[VcfColumn.ID.ordinal()] = sRecord.getVariantId();
							}
							if (quals && mRecord.getQualityScore().equals(".")) {
								mainRecordColumns[VcfColumn.QUAL.ordinal()] = sRecord.getQualityScore();	
							}
							if (filters && !mRecord.getFilter().equals("PASS")) {
								mainRecordColumns[VcfColumn.FILTER.ordinal()] = sRecord.getFilter();	
							}
							// A support INFO of "." changes nothing. A main INFO of "." is
							// replaced outright. Otherwise only keys missing from main are
							// appended, in support order.
							if (info && !sRecord.getInfo().equals(".")) {
								if (mRecord.getInfo().equals(".")) {
									mainRecordColumns[VcfColumn.INFO.ordinal()] = sRecord.getInfo();
								} else {
									String[] mainInfoArray = StringUtils.split(mRecord.getInfo(),';');
									String[] supportInfoArray = StringUtils.split(sRecord.getInfo(),';');
									LinkedHashMap mainInfo = new LinkedHashMap(); 
									LinkedHashMap supportInfo =  new LinkedHashMap();
									// populate map of key-value pairs for INFO field from the main file
									for (int j = 0; j < mainInfoArray.length; j++) {
										String infoToken = mainInfoArray[j];
										int eqPos = infoToken.indexOf('=');
										if (eqPos == -1) {
											mainInfo.put(infoToken, "");
										} else {
											mainInfo.put(infoToken.substring(0,eqPos),infoToken.substring(eqPos+1));
										}
									}
									// populate map of key-value pairs for INFO field from the supporting file
									for (int j = 0; j < supportInfoArray.length; j++) {
										String infoToken = supportInfoArray[j];
										int eqPos = infoToken.indexOf('=');
										if (eqPos == -1) {
											supportInfo.put(infoToken,"");
										} else {
											supportInfo.put(infoToken.substring(0,eqPos),infoToken.substring(eqPos+1));
										}
									}
									StringBuffer newInfo = new StringBuffer();
									for (Iterator sInfoIter = supportInfo.entrySet().iterator(); sInfoIter.hasNext();) {
										Map.Entry sInfo = (Map.Entry)sInfoIter.next();
										String sInfoKey = (String)sInfo.getKey();
										if (!mainInfo.containsKey(sInfoKey)) {
											newInfo.append(";"+sInfoKey+(((String)sInfo.getValue()).isEmpty() ? "" : "="+sInfo.getValue()));
										}
									}
									// Example: main "DP=10" and support "DP=12;AF=0.5" give
									// "DP=10;AF=0.5".
									mainRecordColumns[VcfColumn.INFO.ordinal()] += newInfo.toString();
								}
							}
							
							
							// add supporting format fields and sample data not present in main
							if (formatAndSamples && mRecord.getSampleColumns() != null && sRecord.getSampleColumns() != null) {
								String[] mainFieldArray = StringUtils.split(mRecord.getFormat(),':');
								for (int j = 0; j < mRecord.getSampleColumns().length; j++) { StringUtils.split(mRecord.getSampleColumns()[j],':'); }
								String[] supportFieldArray = StringUtils.split(sRecord.getFormat(),':');
								LinkedHashSet mainfmtKeys = new LinkedHashSet();
								for (int j = 0; j < mainFieldArray.length; j++) { mainfmtKeys.add(mainFieldArray[j]); }
								LinkedHashSet missingFmts  = new LinkedHashSet();
								LinkedList missingFmtIds = new LinkedList();
								// Positions are stored so each sample value can be taken from the
								// same index in the support sample.
								for (int j = 0; j < supportFieldArray.length; j++) { 
									if (!mainfmtKeys.contains(supportFieldArray[j])) {
										missingFmts.add(supportFieldArray[j]);
										missingFmtIds.add(Integer.valueOf(j));
									}
								}
								
								if (!missingFmts.isEmpty()) {
									// Example: main "GT:DP" and support "GT:AD:DP" give
									// "GT:DP:AD", and each sample gets ":" plus its support AD
									// value.
									mainRecordColumns[VcfColumn.FORMAT.ordinal()] += ':'+StringUtils.join(missingFmts,':');
									// loop over all present samples in main vcf file
									for (int i = 0; i < mRecord.getSampleColumns().length; i++) {
										// Main sample i is paired with support sample i, relying
										// on the matching header columns checked earlier.
										String[] suppSampleArray = StringUtils.splitPreserveAllTokens(sRecord.getSampleColumns()[i],':'); 
										StringBuffer newsample = new StringBuffer();
										// match up missing keys in main with support, and add sample data
										// to the main vcf file format column if the supporting has the format field
										for (Iterator j = missingFmtIds.iterator(); j.hasNext();) {
											int fmtIdx = ((Integer)j.next()).intValue();
											// Support samples with fewer fields than the index
											// contribute nothing for that key.
											if (fmtIdx < suppSampleArray.length) {
												newsample.append(":"+suppSampleArray[fmtIdx]);
											}
										}
										mainRecordColumns[VcfColumn.FIRST_SAMPLE.ordinal()+i] += newsample.toString();
									}
								}
							}
							
							// write the updated main record columns
							mixedWriter.write(StringUtils.join(mainRecordColumns,'\t'));
							mixedWriter.newLine();
							break;
						} else {
							// write the line unchanged (alternate alleles in main and support don't match)
							System.out.println("Alternate alleles don't match:");
							System.out.println("Main variant: "+mRecord.getRawLine());
							System.out.println("Supp variant: "+sRecord.getRawLine());
							mixedWriter.write(mRecord.getRawLine());
							mixedWriter.newLine();
							break;
						}
					} else {
						// write main line unchanged
						mixedWriter.write(mRecord.getRawLine());
						mixedWriter.newLine();
						break;
					}
				}
				
			}
			
			
		} catch (IOException ex) {
			ex.printStackTrace();
			System.exit(-1);
		} catch (PegasusException ex) {
			ex.printStackTrace();
			System.exit(-1);
		} finally {
			if (mixedWriter != null) {
				try {
					mixedWriter.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (mVcf != null) {			
				try {
					mVcf.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (sVcf != null) {
				try {
					sVcf.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}			
			}	
		}
	}

}
