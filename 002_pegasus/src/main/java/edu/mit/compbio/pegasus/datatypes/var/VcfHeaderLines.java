package edu.mit.compbio.pegasus.datatypes.var;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A container for constants related to VCF Header Lines.
 */
public final class VcfHeaderLines {
  
  //----- General constants -----
  private static String vcfSuffix = ".vcf";
  private static char tabChar = '\t';
  private static String metaLinePrefix = "##";
  /**
   * Includes the tab so that only the exact column name "#CHROM" marks the header line.
   */
  private static String headerLinePrefix = "#CHROM\t";
  private static String missingValue = ".";
  private static char listSeparator = ',';
  private static String passFilter = "PASS";


  //----- INFO field contents -----
  private static char infoSeparator = ';';
  private static char valueListSeparator = ',';
  private static char infoKeyValueSeparator = '=';
  /**
   * These patterns must stay declared above the header constants. Static fields initialize in
   * textual order and buildHeaderLine reads them during that initialization, so a null pattern
   * would make class loading fail. matches() tests the whole string, so Number must be one of A,
   * R, G, "." or a run of digits.
   */
  private static String numberTypeRegex = "[ARG\\.]";
  private static String integerRegex = "\\d+";

  //--- Header Line Tags
  
  // Custom tags for associating multiple variants in a compound variant
  private static String compoundIdsKey = "CMPND_VAR_IDS";
  private static String compoundPosKey = "CMPND_VAR_POS";
  private static String compoundGtsKey = "CMPND_VAR_GTS";
  private static String compoundQualsKey = "CMPND_VAR_QUALS";
  private static String compoundPhaseSetsKey = "CMPND_VAR_PHASE_SETS";
  
  // Custom VCF header lines for sub-variant records
  public static final String compoundIdsHeader = buildHeaderLine(compoundIdsKey, 
                                                                 VcfNumber.VARIES.toString(), 
                                                                 VcfType.STRING, 
                                                                 "IDs of the individual variants in this compound variant", 
                                                                 "Pegasus" , "");
  /**
   * Example result: <ID=CMPND_VAR_POS,Number=.,Type=Integer,Description="Positions of the
   * individual variants in this compound variant",Source="Pegasus">. No "##INFO=" prefix is added,
   * and the empty version is left out.
   */
  public static final String compoundPosHeader = buildHeaderLine(compoundPosKey, 
                                                                 VcfNumber.VARIES.toString(), 
                                                                 VcfType.INTEGER, 
                                                                 "Positions of the individual variants in this compound variant", 
                                                                 "Pegasus" , "");
  public static final String compoundGtsHeader = buildHeaderLine(compoundGtsKey, 
                                                                 VcfNumber.VARIES.toString(), 
                                                                 VcfType.STRING, 
                                                                 "Genotype assignments of the individual variants in this compound variant", 
                                                                 "Pegasus" , "");
  public static final String compoundQualsHeader = buildHeaderLine(compoundQualsKey, 
                                                                 VcfNumber.VARIES.toString(), 
                                                                 VcfType.FLOAT, 
                                                                 "Quality scores of the individual variants in this compound variant", 
                                                                 "Pegasus" , "");
  public static final String compoundPhaseSetsHeader = buildHeaderLine(compoundPhaseSetsKey, 
                                                                 VcfNumber.VARIES.toString(), 
                                                                 VcfType.STRING, 
                                                                 "Phase sets of the individual variants in this compound variant", 
                                                                 "Pegasus" , "");
  
  
  //----- FORMAT field contents -----
  private static char formatSeparator = ':';
  private static char genotypeSeparator = ':';   // Same as above, but logically different.
  
  //--- Standard FORMAT tags
  private static String gtKey = "GT";
  private static String depthKey = "DP";
  private static String filterKey = "FT";
  private static String genotypeLikelihoodKey = "GL";
  private static String genotypeLikelihoodExactKey = "GLE";
  private static String phredLikelihoodKey = "PL";
  private static String genotypeProbKey = "GP";
  private static String genotypeQualityKey = "GQ";
  private static String haplotypeQualityKey = "HQ";
  private static String phaseSetKey = "PS";
  private static String phaseQualityKey = "PQ";
  private static String expectedAltCountKey = "EC";
  private static String mappingQualityKey = "MQ";
  private static String phasingKey = "HP";
  
  //--- Pegasus-introduced header tags.
  private static char alleleListSeparator = ',';
  private static String cardinalityOne = "1";
  private static int zeroValue = 0;
  
  // Genotype in the ordering assigned by Pegasus, and the original genotype.
  private static String pgtaKey = "PGTA";
  private static String gtOriginalKey = "GTORI";
  
  /**
   * With no source or version this gives <ID=PGTA,Number=1,Type=String,Description="Genotype
   * displayed in the ordering assigned by Pegasus">.
   */
  public static final String pgtaHeader = buildHeaderLine(pgtaKey, cardinalityOne, VcfType.STRING, "Genotype displayed in the ordering assigned by Pegasus", "", "");
  public static final String gtOriginalHeader = buildHeaderLine(gtOriginalKey, cardinalityOne, VcfType.STRING, "Genotype in VCF prior to processing by Pegasus", "", "");
  
  
  // Copy number and quality tags
  private static String copyNumberKey = "CN";
  private static String copyNumberQualityKey = "CNQ";
  private static String copyNumberLikelihoodKey = "CNL";
  private static String neighborQualityKey = "NQ";
  
  // Haplotype tags
  private static String haplotypeSetKey = "HAP";
  private static String alleleHaplotypeKey = "AHAP";
  
  
  //----- Genotype field contents -----
  private static char unphasedSeparator = '/';
  private static char phasedSeparator = '|';
  private static int missingAlleleIndex = -1;
  private static int refAlleleIndex = 0;
  private static int firstAltIndex = 1;
  private static String spannedAllele = "*";
  private static String missingAllele = ".";
  
  //----- Column layout -----
  private static int firstColumnIndex = 0;
  /**
   * Counts the fixed columns CHROM through INFO, which come before the FORMAT column.
   */
  private static int vcfFixedColumnCount = 8;
  
  //----- Functions and other support -----
  /** 
   * Form an INFO, FORMAT, or contig line for a VCF header
   */
  private static String buildHeaderLine(String id, String number, VcfType type, String description) {
    
    // The overloads pass "" rather than null. Source may be null, but version must not be, since
    // isEmpty is called on it directly.
    return buildHeaderLine(id, number, type, description, "", "");
  }

  /**
   * Form an INFO, FORMAT, or contig line for a VCF header with a source.
   */
  private static String buildHeaderLine(String id, String number, VcfType type, String description, String source) {
      
    return buildHeaderLine(id, number, type, description, source, "");
  }

  /**
   * Form an INFO, FORMAT, or contig line for a VCF header
   */
  public static final String buildHeaderLine(String id, String number, VcfType type, String description,  String source, String version) {
    
		// Number must be an integer or in the list: A, R, G, .
		Matcher mr = Pattern.compile(numberTypeRegex).matcher(number);
		// "2" or "A" passes. "AB", "-1" or an empty string throws, with an empty message.
		Matcher mi = Pattern.compile(integerRegex).matcher(number);
		if (!mr.matches() && !mi.matches() ) {
		  throw new IllegalArgumentException("");
		}
		
		// ID, description and source are inserted verbatim; quotes and commas are not escaped.
		StringBuffer headerLine = new StringBuffer("<ID=" + id + ",Number=" + number + ",Type=" + type.toString() + ",Description=\"" + description + "\"");
		
		// If a source is given, record the source
		if (source != null && !source.isEmpty())
			headerLine.append(",Source=\"" + source + "\"");
		
		// If a version is given, put it in
		if (!version.isEmpty())
			headerLine.append(",Version=\"" + version + "\"");
				
		// Always put the > in to end the list
		headerLine.append(">");
		
		return headerLine.toString();
  }
  
  
  public VcfHeaderLines() {
  }
  
  
  
}
