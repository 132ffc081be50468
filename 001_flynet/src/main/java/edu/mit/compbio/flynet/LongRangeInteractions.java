/*
 * Scores a gene pair 1 when the loaded network joins them in either direction and 0 otherwise,
 * ignoring stored weights.
 */
package edu.mit.compbio.flynet;

public class LongRangeInteractions extends Network implements FunctionalDataset {
	
	public void load(String filename) { load(filename, false); }
	
	public boolean contains(Node gene) {
		return getNodes().containsKey(gene.getLabel());
	}
	
	public double functionalRelation(Node gene1, Node gene2) {
		
		// These edges are only lookup keys; contains matches them by labels, so the weight 1.0
		// plays no part.
		Edge forward = new Edge(gene1, gene2, 1.0);
		Edge reverse = new Edge(gene2, gene1, 1.0);
		if (!contains(forward) && !contains(reverse)) return 0.0;
		else return 1.0;
	}
}
