package edu.mit.compbio.pegasus.datatypes.var;

/**
 * Type aspect of a description in a VCF meta-information header line.
 */
public enum VcfType {
  /**
   * toString gives the capitalized label written after "Type=", for example "Integer".
   */
  INTEGER("Integer"),
  FLOAT("Float"),
  FLAG("Flag"),
  CHARACTER("Character"),
  STRING("String");
  
  private final String label;
  
  
  // Construct to give it a string.
  VcfType(String label) {
    this.label = label;
  }
  
  
  /**
   * Get the label as a string.
   *
   * @return The label.
   */
  @Override
  public final String toString() {
    return this.label;
  }
}
