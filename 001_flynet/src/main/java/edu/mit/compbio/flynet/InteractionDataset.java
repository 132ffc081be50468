package edu.mit.compbio.flynet;

public class InteractionDataset extends Network implements FunctionalDataset {
	
	public void load(String filename) { load(filename, false); }
	
	public boolean contains(Node gene) {
		return getNodes().containsKey(gene.getLabel());
	}
	
	/**
	 * Returns the weight of the edge between the two genes in either direction, checking gene1 ->
	 * gene2 first. Returns 0 if there is no edge.
	 */
	public double functionalRelation(Node gene1, Node gene2) {
		
		Edge ppi1 = getEdge(gene1.getLabel(), gene2.getLabel());
		if (ppi1 != null) return ppi1.getWeight();
		Edge ppi2 = getEdge(gene2.getLabel(), gene1.getLabel());
		if (ppi2 != null) return ppi2.getWeight();
		return 0.0;
	}
}
