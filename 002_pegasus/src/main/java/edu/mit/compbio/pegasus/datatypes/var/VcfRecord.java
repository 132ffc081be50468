package edu.mit.compbio.pegasus.datatypes.var;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import edu.mit.compbio.pegasus.util.PegasusException;

/**
 * An 8 column VCF record for a variant.
 */
public final class VcfRecord {
  
  private final String rawLine;
  /**
   * Stays 0 unless the line constructor sets it; the field constructor leaves it at 0.
   */
  private int lineType = 0;
  
  private String chrom = null;
  private int position = -1;
  private String variantId = null;
  private String refAllele = null;
  private String altAlleles = null;
  private List alleles = null;              // Alelles, including ref.
  private int maxAlleleLength = 1;
  private String qualityScore = null;
  private String filter = null;
  private String info = null;
  private String format = null;
  private String[] sampleColumns = null;
  
  private LinkedHashMap infoMap = null;
  
  
  
  /**
   * Construct from field values.
   */
  private VcfRecord(String chrom, int position, String variantId, List alleles, String qualityScore, String filter,
                    String info, String format, String[] sampleColumns) {
    // Rebuilds rawLine from the fields so getRawLine matches the parsed form. alleles, format and
    // sampleColumns must be non-null, since all three are read below.
    this.chrom = chrom;
    this.position = position;
    this.variantId = variantId;
    this.alleles = alleles;
    // An empty list gives REF "." and a max length of 0.
    if (alleles.size() > 0) {
      this.refAllele = (String)(alleles.get(0));
      this.maxAlleleLength = this.refAllele.length();
    } else {
      this.refAllele = ".";
      this.maxAlleleLength = 0;
    }
    
    // Example: alleles ["A","TT","G"] give ALT "TT,G" and max length 2. A single allele gives ALT
    // ".".
    if (alleles.size() > 1) {
      String[] alts = new String[alleles.size() - 1];
      for (int ii = 1; ii < alleles.size(); ii++) {
        String alt = (String)(alleles.get(ii));
        alts[ii-1] = alt;
        if (alt.length() > maxAlleleLength) {
          maxAlleleLength = alt.length();
        }
      }
      this.altAlleles = StringUtils.join(alts, ',');
    } else {
      this.altAlleles = ".";
    }
    this.qualityScore = qualityScore;
    this.filter = filter;
    this.info = info;
    this.format = format;
    this.sampleColumns = sampleColumns;
    
    StringBuffer lineBuf = new StringBuffer();
    lineBuf.append(chrom + '\t' + position + '\t'
                   + variantId + '\t' + this.refAllele + '\t' 
                   + this.altAlleles + '\t' + qualityScore + '\t' 
                   + filter + '\t' + info);
    // FORMAT is written when it is not "." or when samples follow, since sample columns need a
    // FORMAT column before them.
    if (!format.equals(".") || sampleColumns.length > 0) {
      lineBuf.append("\t" + format);
      if (sampleColumns.length > 0) {
        lineBuf.append("\t" + StringUtils.join(sampleColumns, '\t'));
      }
    }
    this.rawLine = lineBuf.toString();
  }
  
  
  
  /**
   * Construct from a raw line.
   *
   * @param line The line to parse into a variant.
   */
  public VcfRecord(String line) {
    this.rawLine = line;
    // Header lines keep only rawLine. chrom, alleles and the other fields stay null, and position
    // stays -1.
    if (this.rawLine.startsWith("##")) {
      this.lineType = LineType.META_HEADER;
      return;
    } else if (this.rawLine.startsWith("#CHROM\t")) {
      this.lineType = LineType.COLUMN_HEADER;
      return;
    } else {
      this.lineType = LineType.VARIANT;
      this.parseFields();
    }
  }
  
  
  
  /**
   * Parse the VCF record fields.
   */
  private void parseFields() {
    try {
      String[] fields = StringUtils.split(this.rawLine, '\t');
      
      // Check number of fields
      if (fields.length < 8) {
        throw new PegasusException(new StringBuilder("VCF Line has fewer than 8 columns:\n")
                                         .append(this.rawLine).toString());
      }
      
      this.chrom = fields[VcfColumn.CHROM.ordinal()];
      try {
        // A non-integer value, or one beyond int range, is reported with the whole line.
        this.position = Integer.valueOf(fields[VcfColumn.POS.ordinal()]).intValue();
      } catch (NumberFormatException nfe) {
        throw new PegasusException(new StringBuilder("Variant Position is not an integer value:\n").append(this.rawLine).toString(), nfe);
      }
      this.variantId = fields[VcfColumn.ID.ordinal()];
      this.refAllele = fields[VcfColumn.REF.ordinal()];
      this.maxAlleleLength = this.refAllele.length();
      this.altAlleles = fields[VcfColumn.ALT.ordinal()];
      // ALT "." becomes an allele ".", so a parsed record always has at least two alleles.
      if (this.altAlleles.indexOf(',') == -1) {
        // Only one alternate
        this.alleles = new ArrayList(2);
        this.alleles.add(this.refAllele);
        this.alleles.add(this.altAlleles);
        if (this.altAlleles.length() > maxAlleleLength) {
          maxAlleleLength = this.altAlleles.length();
        }
      } else {
        // Multiple alternates
        String[] alts = StringUtils.split(this.altAlleles, ',');
        this.alleles = new ArrayList(alts.length + 1);
        this.alleles.add(this.refAllele);
        for (String alt : alts) {
          this.alleles.add(alt);
          if (alt.length() > maxAlleleLength) {
            maxAlleleLength = alt.length();
          }
        }
      }
      this.qualityScore = fields[VcfColumn.QUAL.ordinal()];
      this.filter = fields[VcfColumn.FILTER.ordinal()];
      this.info = fields[VcfColumn.INFO.ordinal()];
      // With 8 columns, format and sampleColumns stay null; with 9, sampleColumns stays null.
      // Callers check before using samples.
      if (fields.length > 8) {
        this.format = fields[VcfColumn.FORMAT.ordinal()];
        if (fields.length > VcfColumn.FIRST_SAMPLE.ordinal()) {
          // Have samples
          this.sampleColumns = 
            Arrays.copyOfRange(fields, VcfColumn.FIRST_SAMPLE.ordinal(), fields.length);
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  
  
  /**
   * Parse the INFO fields into a map for later lookup by
   * methods.
   */
  private void parseInfo() {
    // Example: "DP=10;DB;K=a=b" maps DP to "10", DB to "" and K to "a". A repeated key keeps its
    // last value, and key order follows the line.
    String[] infoData = StringUtils.split(this.info, ';');
    String[] processed;
    
    this.infoMap = new LinkedHashMap(infoData.length);
    for (int ii = 0; ii < infoData.length; ii++) {
      processed = StringUtils.split(infoData[ii], '=');
      if (processed.length == 1) {
        // Flag or null key
        this.infoMap.put(processed[0],  "");
      } else {
        this.infoMap.put(processed[0], processed[1]);
      }
    }
  }
  
  
  
  /**
   * Get the raw input line used to populate the line.
   *
   * @return The raw line.
   */
  public final String getRawLine() {
    return this.rawLine;
  }
  
  
  
  /**
   * Get the line type of the record.
   *
   * @return The type.
   */
  private int getLineType() {
    return this.lineType;
  }
  
  
  
  /**
   * Get the chromosome name.
   *
   * @return The name.
   */
  public final String getChrom() {
    return this.chrom;
  }
  
  
  
  /**
   * Get the variant position.
   *
   * @return The position.
   */
  public final int getPosition() {
    return this.position;
  }
  
  
  
  /**
   * Get the variant ID.
   *
   * @return The ID.
   */
  public final String getVariantId() {
    return this.variantId;
  }
  
  
  
  /**
   * Get the reference allele value.
   *
   * @return The allele value.
   */
  public final String getRefAllele() {
    return this.refAllele;
  }
  
  
  
  /**
   * Get an allele value.
   *
   * @param alleleIndex the index of the allele, with reference at 0 and alternates follow.
   * @return The allele value.
   */
  public final String getAllele(int alleleIndex) {
    return (String)(this.alleles.get(alleleIndex));
  }
  
  
  
  /**
   * Get the allele values.  The reference allele is always first.
   *
   * @return The allele list.
   */
  public final List getAlleles() {
    return this.alleles;
  }
  
  
  
  /**
   * Get the original alternate allele values.
   *
   * @return The ALT column value.
   */
  private String getAltAlleles() {
    return this.altAlleles;
  }
  
  
  
  /**
   * Get a copy of the alternate alleles as a List of String values.
   * This list is of the original values with the reference allele removed.
   *
   * @return a list of the string values.
   */
  private List getAltAlleleList() {
    if (this.alleles.size() > 1) {
      return new ArrayList(this.alleles.subList(1, this.alleles.size()));
    } else {
      return Collections.emptyList();
    }
  }
  
  
  
  /**
   * Get the original allele values.
   *
   * @return A copy of the alleles.
   */
  private List copyAlleles() {
    return new ArrayList(this.alleles);
  }
  
  
  
  /**
   * Get the max allele character length.
   *
   * @return max chars.
   */
  public final int getMaxAlleleLength() {
    return this.maxAlleleLength;
  }
  
  
  
  /**
   * Get the original quality value.
   *
   * @return The field value.
   */
  public final String getQualityScore() {
    return this.qualityScore;
  }
  
  
  
  /**
   * Get the original filter value.
   *
   * @return The field value.
   */
  public final String getFilter() {
    return this.filter;
  }
  
  
  
  /**
   * Get the original info value.
   *
   * @return The field value.
   */
  public final String getInfo() {
    return this.info;
  }
  
  
  
  /**
   * Get the format column contents.
   *
   * @return The column value.
   */
  public final String getFormat() {
    return this.format;
  }
  
  
  
  /**
   * Get the original samplecolumn strings.
   *
   * @return The array as the source returned.
   */
  public final String[] getSampleColumns() {
    return this.sampleColumns;
  }
  
  
  
  /**
   * Find out if the info column contains a given key.
   *
   * @param key The key for which to look.
   * @return true if the key exists, false otherwise.
   */
  public final boolean hasInfoKey(String key) {
    // The map is built on the first lookup and reused afterward.
    if (this.infoMap == null) {
      this.parseInfo();
    }
    return this.infoMap.containsKey(key);
  }
  
  
  
  /**
   * Get a value from the info field for a given key.
   *
   * @param key The key for the value desired.
   * @return The value if it exists or null otherwise.
   */
  public final String getInfoValue(String key) {
    if (this.infoMap == null) {
      this.parseInfo();
    }
    return (String)this.infoMap.get(key);
  }
  
  
  
  /**
   * Get a sample field value.
   *
   * @param sampleNum The 0-relative sample number.
   * @return The sample values.
   */
  public final String getSample(int sampleNum) {
    try {
      // Check the sample index range.
      if ((sampleNum < 0) || (sampleNum >= sampleColumns.length)) {
        throw new PegasusException(new StringBuilder("Valid sample indices are [0 - ")
                                         .append(this.sampleColumns.length - 1).append("]. Invalid sample index: ")
                                         .append(sampleNum).toString());
      }
      
      return this.sampleColumns[sampleNum];
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  
  
  /**
   * Get a sample field given the column number.
   *
   * @param sampleColumn The 0-relative column number of the sample.
   * @return The sample values.
   */
  private String getSampleColumn(int sampleColumn) {
    try {
      int sampleNum;
      // Converts a whole-line column number to a sample number, so the FIRST_SAMPLE column maps to
      // sample 0.
      sampleNum = sampleColumn - VcfColumn.FIRST_SAMPLE.ordinal();
      // Check the sample column/index range.
      if ((sampleNum < 0) || (sampleNum >= this.sampleColumns.length)) {
        throw new PegasusException(new StringBuilder("Valid sample columns are [")
                                         .append(VcfColumn.FIRST_SAMPLE.ordinal()).append(" - ")
                                         .append(VcfColumn.FIRST_SAMPLE.ordinal()+this.sampleColumns.length-1)
                                         .append("]. Invalid sample column: ").append(sampleColumn).toString());
      }
      
      return this.sampleColumns[sampleNum];
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  
  
  // Rethrows any exception, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
}
