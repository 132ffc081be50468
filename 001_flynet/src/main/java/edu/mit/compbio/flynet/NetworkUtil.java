package edu.mit.compbio.flynet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Operations on networks and sets of genes. Edges are matched by the labels of their regulator and
 * target, direction included.
 */
public class NetworkUtil {
	
	/**
	 * Returns a new network holding the edges found in both networks, ranked by weight. With
	 * maxWeight an edge gets the larger of its two weights, otherwise its weight in net1.
	 */
	public static Network intersect(Network net1, Network net2, boolean maxWeight) {
		
		Network result = new Network();
		ArrayList<Edge> edges = net1.getEdges();
		for (int i = 0; i < edges.size(); i++) {
			Edge edge = edges.get(i);
			Edge other = net2.getEdge(edge);
			if (other == null) continue;
			double weight = edge.getWeight();
			if (maxWeight && other.getWeight() > weight) weight = other.getWeight();
			result.addEdge(edge.getTf().getLabel(), edge.getTarget().getLabel(), weight);
		}
		Collections.sort(result.getEdges());
		return result;
	}
	
	/**
	 * Returns a new network holding the edges found in either network, ranked by weight. An edge
	 * found in both gets the larger of its two weights with maxWeight, otherwise its weight in net1.
	 */
	public static Network union(Network net1, Network net2, boolean maxWeight) {
		
		Network result = new Network();
		ArrayList<Edge> edges = net1.getEdges();
		for (int i = 0; i < edges.size(); i++) result.addCopyOfEdge(edges.get(i));
		
		edges = net2.getEdges();
		for (int i = 0; i < edges.size(); i++) {
			// Network.addEdge keeps the larger weight of a duplicate edge.
			if (maxWeight || !result.contains(edges.get(i))) result.addCopyOfEdge(edges.get(i));
		}
		Collections.sort(result.getEdges());
		return result;
	}
	
	/**
	 * Jaccard index |A and B| / |A or B|; two empty sets give NaN.
	 */
	public static double jaccardIndex(HashSet<String> set1, HashSet<String> set2) {
		
		HashSet<String> intersection = new HashSet<String>(set1);
		intersection.retainAll(set2);
		HashSet<String> union = new HashSet<String>(set1);
		union.addAll(set2);
		return (double) intersection.size() / (double) union.size();
	}
}
