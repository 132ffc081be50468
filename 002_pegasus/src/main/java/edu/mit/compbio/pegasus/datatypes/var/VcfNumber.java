package edu.mit.compbio.pegasus.datatypes.var;

/**
 * The Number aspect of a description in a VCF meta-information header line.
 */
public enum VcfNumber {
  /**
   * toString gives these symbols, which is the form buildHeaderLine accepts for Number. For
   * example, VARIES gives ".".
   */
  ONE_PER_ALT("A"),             // One value per alternate allele.
  ONE_PER_ALLELE("R"),          // One value per allelle, including reference.
  ONE_PER_GT("G"),              // One per possible genotype.
  VARIES(".");                  // Unknown number of values.
  
  private final String symbol;
  
  
  // Construct to give it a symbol.
  VcfNumber(String symbol) {
    this.symbol = symbol;
  }
  
  
  /**
   * Get the symbol as a string.
   *
   * @return The symbol.
   */
  @Override
  public final String toString() {
    return this.symbol;
  }
}
