/*
 * Serves a loaded edge list as a functional dataset: two genes relate by the weight of the edge
 * between them, the forward direction checked first, or 0 when no edge joins them.
 */
package edu.mit.compbio.flynet;

public class InteractionDataset extends Network implements FunctionalDataset {
	
	public void load(String filename) { load(filename, false); }
	
	public boolean contains(Node gene) {
		return getNodes().containsKey(gene.getLabel());
	}
	
	public double functionalRelation(Node gene1, Node gene2) {
		
		Edge forward = getEdge(gene1.getLabel(), gene2.getLabel());
		if (forward != null) return forward.getWeight();
		Edge reverse = getEdge(gene2.getLabel(), gene1.getLabel());
		if (reverse != null) return reverse.getWeight();
		return 0.0;
	}
}
