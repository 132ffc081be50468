/*
 * Holds a graph node's label and its own incoming and outgoing edge lists. The add methods reject
 * an edge whose target or source is a different Node object, compared by reference.
 */
package edu.mit.compbio.flynet;

import java.util.ArrayList;
import java.util.HashSet;

public class Node {
	
	private String label_ = null;
	private ArrayList<Edge> incomingEdges_ = null;
	private ArrayList<Edge> outgoingEdges_ = null;
		
	public Node(String label) {
		
		label_ = label;
		incomingEdges_ = new ArrayList<Edge>();
		outgoingEdges_ = new ArrayList<Edge>();
	}
	
	public void addIncomingEdge(Edge e) {
		
		if (e.getTarget() != this) {
			throw new IllegalArgumentException("Not an incoming edge of this TF");
		}
		incomingEdges_.add(e);
	}
	
	public void addOutgoingEdge(Edge e) {
		
		if (e.getTf() != this) {
			throw new IllegalArgumentException("Not an outgoing edge of this TF");
		}
		outgoingEdges_.add(e);
	}
		
	/**
	 * This collects the source labels of incoming edges, so two edges from the same regulator
	 * appear once.
	 */
	public HashSet<String> getRegulators() {
		HashSet<String> tfs = new HashSet<String>();
		for (int i = 0; i < incomingEdges_.size(); i++) {
			tfs.add(incomingEdges_.get(i).getTf().getLabel());
		}
		return tfs;
	}
	
	public String getLabel() { return label_; }
	/**
	 * Changing the label does not re-key any map that holds this node; Network.randomizeNodeLabels
	 * re-inserts it itself.
	 */
	public void setLabel(String label) { label_ = label; }
	/**
	 * Both getters return the live lists, which Network edits directly when it removes edges.
	 */
	public ArrayList<Edge> getIncomingEdges() { return incomingEdges_; }
	public ArrayList<Edge> getOutgoingEdges() { return outgoingEdges_; }
}
