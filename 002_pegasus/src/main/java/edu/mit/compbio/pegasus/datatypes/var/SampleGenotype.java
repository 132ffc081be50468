package edu.mit.compbio.pegasus.datatypes.var;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import edu.mit.compbio.pegasus.util.PegasusException;

/**
 * An object that holds a genotype value and methods to manipulate it.
 */
public final class SampleGenotype {
  private final String formatKeys;
  private final String rawSample;

  private boolean hasGenotype = false;
  private String genotypeString = null;
  private boolean phased = false;
  private boolean hasMultipleAlleles = false;
  private boolean containsReference = false;
  private List alleleIndices = null;
  private List alleleStrings = null;
  private int maxAlleleLength = -1;
  private int minAlleleLength = Integer.MAX_VALUE;
  
  private LinkedHashMap fieldValues = new LinkedHashMap();
  
  
  /**
   * Private. For real genotypes it leaves alleleStrings unset; the public constructor maps the
   * indices to allele text.
   */
  private SampleGenotype(String formatKeys, String rawSampleValue) {
    try {
      this.formatKeys = formatKeys;
      this.rawSample = rawSampleValue;
      
      // GT counts only as the whole FORMAT value or as its first key. The genotype text is the
      // sample value up to its first ':'.
      if (formatKeys.equals("GT")) {
        this.genotypeString = rawSampleValue;
        this.hasGenotype = true;
      } else if (formatKeys.startsWith("GT:")) {
        int ii;
        if ((ii = rawSampleValue.indexOf(':')) == -1) {
          this.genotypeString = rawSampleValue;
        } else {
          this.genotypeString = rawSampleValue.substring(0, ii);
        }
        this.hasGenotype = true;
      } else if (formatKeys.indexOf(":GT") >= 0) {
        // The GT entry must be first.
        throw new PegasusException(new IllegalArgumentException("The first sub-field must always be the genotype if it is present."));
      } else {
        // No genotype in this sample field.
        this.genotypeString = "./.";
        this.hasGenotype = false;
      }
      
      // Parse the sample fields into the map.
      String[] keys = StringUtils.split(formatKeys, ':');
      // An empty subfield keeps its place and is stored as "". Keys without a value get "." and
      // extra values are ignored. Example: FORMAT "GT:DP:GQ" with "0/1:12" gives GQ ".".
      String[] values = StringUtils.splitPreserveAllTokens(rawSampleValue, ':');
      
      // Index the fields from the sample field.  Use '.' as the value if there is none.
      for (int ii = 0; ii < keys.length; ii++) {
        if (values.length > ii) {
          this.fieldValues.put(keys[ii], values[ii]);
        } else {
          this.fieldValues.put(keys[ii], ".");
        }
      }
      
      // Handle special case of no genotype
      if (this.hasGenotype == false) {
        this.alleleIndices = Collections.emptyList();
        this.alleleStrings = Collections.emptyList();
        this.maxAlleleLength = 0;
        this.minAlleleLength = 0;
        return;
      }
      
      // Test for unphased and/or ordering.
      boolean unphased;
      boolean alreadyPhased;
      if (this.genotypeString.indexOf('/') >= 0) {
        unphased = true;
      } else {
        unphased = false;
      }
      if (this.genotypeString.indexOf('|') >= 0) {
        alreadyPhased = true;
      } else {
        alreadyPhased = false;
      }
      // A mix such as "0/1|2" is rejected.
      if (unphased && alreadyPhased) {
        throw new PegasusException(new StringBuilder("Invalid genotype value, \"").append(this.genotypeString)
                                         .append("\", has both phased and unphased delimiters").toString());
      }
      
      // Put the alleles in the list
      String[] alleles = genotypeString.split("[/|]");
      alleleIndices = new ArrayList(alleles.length);
      Set alleleNums = new HashSet();
      for (String rawAllele : alleles) {
        if (rawAllele.equals("*") || rawAllele.equals(".")) {
          // Spanned or missing allele is stored as the missing allele index
          alleleIndices.add(-1);
          alleleNums.add(-1);
        } else {
          try {
            int allele = Integer.parseInt(rawAllele);
            alleleIndices.add(allele);
            alleleNums.add(allele);
          } catch (NumberFormatException nfe) {
            throw new PegasusException(new StringBuilder("Invalid allele value, \"").append(rawAllele)
                                        .append("\", in genotype \"").append(this.genotypeString)
                                        .append("\"").toString());
          }
        }
      }
      
      // Test for multiple alleles in the sample
      if (alleleNums.size() <= 1) {
        this.hasMultipleAlleles = false;
        // We'll say these are phased
        this.phased = true;
      } else {
        this.hasMultipleAlleles = true;
        // If there was a phased delimiter, then use it
        if (alreadyPhased) {
          this.phased = true;
        } else {
          this.phased = false;
        }
      }
      
      // Test for the reference allele
      if (this.hasMultipleAlleles
          && (alleleNums.contains(0))) {
        this.containsReference = true;
      } else {
        this.containsReference = false;
      }
      
      // Leave these unset until we can set them via alleles
      this.maxAlleleLength = 0;
      this.minAlleleLength = 0;
      
      return;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  
  
  /**
   * alleles is the record's allele list, with the reference at 0. Each genotype index selects from
   * it, so an index past its end throws. "*" and "." entries become "*".
   */
  public SampleGenotype(String formatKeys, String rawSampleValue, List alleles) {
    this(formatKeys, rawSampleValue);
    
    int allele;
    this.alleleStrings = new ArrayList(alleleIndices.size());
    for (Object alleleIndex : alleleIndices) {
      allele = ((Integer)alleleIndex).intValue();
      if (allele != -1) {
        String alleleVal = (String)alleles.get(allele);
        alleleStrings.add(alleleVal);
        if (alleleVal.length() > maxAlleleLength) {
          maxAlleleLength = alleleVal.length();
        }
        if (alleleVal.length() < minAlleleLength) {
          minAlleleLength = alleleVal.length();
        }
      } else {
        this.alleleStrings.add("*");
      }
    }
    
    return;
  }
  
  
  
  /**
   * Get the phased flag.
   *
   * @return The field value.
   */
  public final boolean isPhased() {
    return this.phased;
  }
  
  
  
  /**
   * Get the hasMulipleAlleles flag.
   *
   * @return The field value.
   */
  public final boolean hasMultipleAllelesFlag() {
    return this.hasMultipleAlleles;
  }
  
  
  
  /**
   * Get the containsReference flag.
   *
   * @return The field value.
   */
  public final boolean isContainsReference() {
    return this.containsReference;
  }
  
  
  
  /**
   * Get the internal list of allele indices.
   *
   * @return A reference to the indices.
   */
  public final List getAlleleIndices() {
    return this.alleleIndices;
  }
  
  
  
  /**
   * Get a copy of the genotype allele indices.
   * 
   * @return Copy of allele indices, which is empty if there is no genotype.
   */
  public final List copyAlleleIndices() {
    return new ArrayList(alleleIndices);
  }
  
  
  
  /**
   * Get an allele string value.
   *
   * @return The value of the allele
   */
  public final String alleleString(int index) {
    return (String)alleleStrings.get(index);
  }
  
  
  
  /**
   * Get the list of allele string values.
   *
   * @return The list.
   */
  public final List getAlleleStrings() {
    return new ArrayList(alleleStrings);
  }
  
  
  
  /**
   * Test if this is an all missing allele genotype.
   *
   * @return true if all missing alleles, false otherwise.
   */
  public final boolean isAllMissing() {
    for (Object alleleIndex : alleleIndices) {
      int allele = ((Integer)alleleIndex).intValue();
      if (allele != -1) {
        return false;
      }
    }
    // A sample without GT has no indices and gives false, not true.
    if (this.alleleIndices.isEmpty()) {
      return false;
    }
    return true;
  }
  
  
  
  /**
   * Test if this is an all reference allele genotype.
   *
   * @return true if all reference alleles, false otherwise.
   */
  public final boolean isAllReference() {
    for (Object alleleIndex : alleleIndices) {
      int allele = ((Integer)alleleIndex).intValue();
      if (allele != 0) {
        return false;
      }
    }
    // "0/0" gives true; a sample without GT gives false.
    if (this.alleleIndices.isEmpty()) {
      return false;
    }
    return true;
  }
  
  
  
  /**
   * Get the maximum allele character length.
   *
   * @return max allele characters.
   */
  private int getMaxAlleleLength() {
    return this.maxAlleleLength;
  }
  
  
  
  /**
   * Get the minimum allele character length.
   *
   * @return min allele characters.
   */
  private int getMinAlleleLength() {
    return this.minAlleleLength;
  }
  
  
  
  /**
   * Test for the existence of a field.
   *
   * @param fieldName The field to get.
   * @return true if field exists, false otherwise.
   */
  public final boolean hasField(String fieldName) {
    return this.fieldValues.containsKey(fieldName);
  }
  
  
  
  /**
   * Get a field value.
   *
   * @param fieldName The field to get.
   * @return value, or null if the field is absent
   */
  public final String getField(String fieldName) {
    return (String)this.fieldValues.get(fieldName);
  }
  
  
  
  /**
   * Get an allele index.
   *
   * @param alleleNum the allele number to examine.
   * @return The allele index.
   */
  public final int alleleIndex(int alleleNum) {
    // alleleNum is the slot within the genotype. For "1/2", slot 1 gives 2, and a "*" or "." slot
    // gives -1.
    return (Integer)this.alleleIndices.get(alleleNum);
  }
  
  
  
  // Rethrows any exception, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
}
