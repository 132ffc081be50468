package edu.mit.compbio.pegasus.datatypes.var;

/**
 * The columns of a VCF line. Ordinals are the column indexes, and toString gives the bare name
 * ("INFO", "FORMAT"), also used as header-line keys.
 */
public enum VcfColumn {
  CHROM,
  POS,
  ID,
  REF,
  ALT,
  QUAL,
  FILTER,
  INFO,
  FORMAT,
  FIRST_SAMPLE;
  
  
  /**
   * Get all the columns in file order.
   *
   * @return The columns.
   */
  public static VcfColumn[] columns() {
    return values();
  }
}
