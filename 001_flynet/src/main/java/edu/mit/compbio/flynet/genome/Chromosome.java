/*
 * Holds one chromosome's name and its genes in the order they were added, and prints a
 * tab-separated line with the name and the gene count.
 */
package edu.mit.compbio.flynet.genome;

import java.io.Serializable;
import java.util.ArrayList;

public class Chromosome implements Serializable
{
	// UID for serialization
	private static final long serialVersionUID = 1L;
	
	String name_ = "";
	private ArrayList<Gene> genes_ = new ArrayList<Gene>();
	
	
	public Chromosome(String name) {
		name_ = name;
	}
	
	public void addGene(Gene gene) {
		genes_.add(gene);
	}
	
	
	public void printStatistics() {
		String line = name_ + "\t" + genes_.size();
		System.out.println(line);
	}
	
	public String getName() {
		return name_;
	}
	
	/**
	 * Returns the live list, so changes made by callers reach this chromosome.
	 */
	public ArrayList getGenes() {
		return genes_;
	}
}
