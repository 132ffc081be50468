/*
 * Common contract for gene datasets: load from file, test membership, and score two genes.
 */
package edu.mit.compbio.flynet;

public interface FunctionalDataset {

  public abstract void load(String filename);

  public abstract boolean contains(Node gene);

  public abstract double functionalRelation(Node gene1, Node gene2);

  public abstract void setName(String name);

  public abstract String getName();
  
}
