package edu.mit.compbio.flynet;

/**
 * Directed edge from a regulator (TF) to a target, with a weight and optional features. The
 * natural ordering ranks the highest weight first.
 */
public class Edge implements Comparable<Edge> {
	
	private Node tf_ = null;
	private Node target_ = null;
	private double weight_ = 0.0;
	/** Null until set; Network.save writes them after the weight when present. */
	private double[] features_ = null;
	
	/**
	 * The nodes are not told about the edge; Network.addEdge registers it with both.
	 */
	public Edge(Node tf, Node target, double weight) {
		
		tf_ = tf;
		target_ = target;
		weight_ = weight;
	}
	
	/**
	 * Descending weight: a higher weight sorts first, equal weights compare equal.
	 */
	public int compareTo(Edge edge) {
		return Double.compare(edge.getWeight(), weight_);
	}
	
	public Node getTf() { return tf_; }
	public Node getTarget() { return target_; }
	public double getWeight() { return weight_; }
	public void setWeight(double weight) { weight_ = weight; }
	public double[] getFeatures() { return features_; }
	public void setFeatures(double[] features) { features_ = features; }
}
