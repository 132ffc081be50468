package edu.mit.compbio.pegasus.datatypes.var;

/**
 * The kinds of VCF line. Values are non-zero, since 0 in VcfRecord's lineType means unset.
 */
public final class LineType {
  public static final int META_HEADER = 1;
  public static final int COLUMN_HEADER = 2;
  public static final int VARIANT = 3;
  
  private LineType() {
  }
}
