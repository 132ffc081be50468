/*
 * Holds a directed regulator-to-target graph: nodes keyed by label, a flat edge list, and sets of
 * nodes acting as regulators and as targets. Each edge is also kept on its source's outgoing list
 * and its target's incoming list, and getEdge searches only the target's incoming list, so every
 * add and remove must keep all three lists in step. Loading reads two- or three-column rows, drops
 * self loops and edges below the minimum weight, merges duplicates by keeping the larger weight,
 * then sorts the edge list. Node files can limit loading to listed regulators and targets, and
 * filter and the remove methods prune the graph afterward.
 */
package edu.mit.compbio.flynet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class Network {
	
	private String name_ = null;
	private HashMap<String, Node> nodes_ = null;
	private ArrayList<Edge> edges_ = null;
	private HashSet<Node> regulators_ = null;
	private HashSet<Node> targets_ = null;
	/**
	 * The value -1E12 means no threshold; load checks for it to choose its message. initialize
	 * does not reset it, so a threshold set once stays in force for later loads on the same
	 * object.
	 */
	private double minEdgeWeight_ = -1E12;
	private int numMultiEdgesRemoved_ = 0;
	private int numSelfEdgesRemoved_ = 0;
	
	public Network() {
		initialize();
	}
	
	public Network(String name) {
		initialize();
		name_ = name;
	}
	
	/**
	 * Replaces every collection and resets both counters but keeps the name and the minimum
	 * weight.
	 */
	public void initialize() {
		nodes_ = new HashMap<String, Node>();
		edges_ = new ArrayList<Edge>();
		regulators_ = new HashSet<Node>();
		targets_ = new HashSet<Node>();
		numMultiEdgesRemoved_ = 0;
		numSelfEdgesRemoved_ = 0;
	}
	
	public void loadEdgesAboveThreshold(String filename,
			double minWeight, boolean header) {
		minEdgeWeight_ = minWeight;
		load(filename, header);
	}
	
	/**
	 * A row "a b 0.5" adds a->b with weight 0.5, a row "a b" uses weight 1.0, and "a a 2" only
	 * counts a self loop. Any other column count closes the parser and throws.
	 */
	public void load(String filename, boolean header) {
		
		initialize();
		name_ = filename;
		
		String path = Settings.networkDir_ + "/" + filename;
		Flynet.println("Reading file: " + path);
		FileParser parser = new FileParser(path);
		
		// read first line, skip it if it is a header
		String[] nextLine = parser.readLine();
		if (header) nextLine = parser.readLine();
		
		while (nextLine != null) {

			if (nextLine.length == 3) {
				addEdge(nextLine[0], nextLine[1], Double.parseDouble(nextLine[2]));
			}
			else if (nextLine.length == 2) {
				addEdge(nextLine[0], nextLine[1], 1.0);
			}
			else {
				parser.close();
				throw new RuntimeException("Parse error at line "
						+ parser.getLineCounter() + ": expected two or "
						+ "three columns");
			}
			nextLine = parser.readLine();
		}
		
		parser.close();
		// Sorting uses Edge's natural ordering and happens once, after all rows are in.
		Collections.sort(edges_);
		
		Flynet.println(regulators_.size() + "\tTFs");
		Flynet.println(targets_.size() + "\ttarget genes (may also be TFs)");
		if (minEdgeWeight_ == -1E12) {
			Flynet.println(edges_.size() + "\tunique edges (no minimal weight specified)");
		}
		else {
			Flynet.println(edges_.size() + "\tunique edges (minimal weight considered: "
				+ minEdgeWeight_ + ")");
		}
		if (numMultiEdgesRemoved_ > 0) {
			Flynet.println(numMultiEdgesRemoved_ + "\tmulti edges have been removed");
		}
		if (numSelfEdgesRemoved_ > 0) {
			Flynet.println(numSelfEdgesRemoved_ + "\tself loops have been removed");
		}
		Flynet.println("");
	}
	
	/**
	 * The node files are read first, so each edge row is kept only if its source is a listed
	 * regulator and its target a listed target. Rows that are skipped are not counted in any
	 * total.
	 */
	public void loadSubnet(String filename, String regulatorFile,
								String targetFile, boolean header) {
			
		initialize();
		name_ = filename;
		loadNodes(regulatorFile, targetFile);
		
		String path = Settings.networkDir_ + "/" + filename;
		Flynet.println("Reading file: " + path);
		FileParser parser = new FileParser(path);
		
		// read first line, skip it if it is a header
		String[] nextLine = parser.readLine();
		if (header) nextLine = parser.readLine();
		
		while (nextLine != null) {

			if (nextLine.length == 3) {
				
				// Unlike load, this never creates nodes.
				addEdgeBetweenExistingNodes(nextLine[0], nextLine[1], 
										Double.parseDouble(nextLine[2]));
			}
			else if (nextLine.length == 2) {
				addEdgeBetweenExistingNodes(nextLine[0], nextLine[1], 1.0);
			}
			else {
				parser.close();
				throw new RuntimeException("Parse error at line "
						+ parser.getLineCounter() + ": expected two or three"
						+ " columns");
			}
			nextLine = parser.readLine();
		}
		
		parser.close();
		Collections.sort(edges_);
		
		Flynet.println(regulators_.size() + "\tTFs");
		Flynet.println(targets_.size() + "\ttarget genes (may also be TFs)");
		if (minEdgeWeight_ == -1E12) {
			Flynet.println(edges_.size() + "\tunique edges (no minimal weight specified)");
		}
		else {
			Flynet.println(edges_.size() + "\tunique edges (minimal weight considered: "
					+ minEdgeWeight_ + ")");
		}
		if (numMultiEdgesRemoved_ > 0) {
			Flynet.println(numMultiEdgesRemoved_ + "\tmulti edges have been removed");
		}
		if (numSelfEdgesRemoved_ > 0) {
			Flynet.println(numSelfEdgesRemoved_ + "\tself loops have been removed");
		}
		Flynet.println("");
	}
	
	/**
	 * Regulators are read before targets, and a label listed in both files shares one Node that
	 * sits in both sets.
	 */
	public void loadNodes(String regulatorFile, String targetFile) {
		loadNodes(regulatorFile, true);
		loadNodes(targetFile, false);
		
		Flynet.println(regulators_.size() + "\tTFs");
		Flynet.println(targets_.size() + "\ttarget genes (may also be TFs)\n");
	}

	public void printInfo() {
		Flynet.println(regulators_.size() + "\tTFs");
		Flynet.println(targets_.size() + "\ttarget genes (may also be TFs)");
		Flynet.println(edges_.size() + "\tedges");
		Flynet.println("");
	}

	/**
	 * Every row must have exactly one column. A repeated label reuses its existing Node, and
	 * adding it to a set again changes nothing.
	 */
	public void loadNodes(String filename, boolean isRegulator) {

		String path = Settings.networkDir_ + "/" + filename;
		Flynet.println("Reading file: " + path);
		FileParser parser = new FileParser(path);
		
		String[] nextLine = parser.readLine();
		while (nextLine != null) {
			
			if (nextLine.length == 1) {
				
				Node node = nodes_.get(nextLine[0]);
				if (node == null) {
					node = new Node(nextLine[0]);
					nodes_.put(nextLine[0], node);
				}
				if (isRegulator) regulators_.add(node);
				else targets_.add(node);
			}
			else {
				parser.close();
				throw new RuntimeException("Parse error at line "
						+ parser.getLineCounter() + ": expected one column");
			}
			nextLine = parser.readLine();
		}		
		parser.close();
	}
	
	/**
	 * Removes all nodes (and their associated edges) from the network that do not appear in the
	 * given node sets.
	 */
	public void filter(String regulatorFile, String targetFile) {
		
		// A throwaway network is used only to parse the two node files into label maps and role
		// sets.
		Network filter = new Network();
		filter.loadNodes(regulatorFile, targetFile);
		HashMap<String, Node> filterNodes = filter.getNodes();
		HashSet<Node> filterTargets = filter.getTargets();
		HashSet<Node> filterRegulators = filter.getRegulators();
		
		// The nodes are copied to an array first because the remove methods delete keys from
		// nodes_ during the loop.
		Node[] nodeArray = nodes_.values().toArray(new Node[0]);
		for (int i = 0; i < nodeArray.length; i++) {
			
			String label = nodeArray[i].getLabel();
			Node filterNode = filterNodes.get(label);
			// A label absent from the files loses everything, one not listed as a target loses
			// only its incoming edges, and one not listed as a regulator loses only its outgoing
			// edges. A label listed in both keeps all its edges.
			if (filterNode == null) {
				removeNode(label);
			}
			else if (!filterTargets.contains(filterNode)) {
				removeTarget(label);
			}
			else if (!filterRegulators.contains(filterNode)) {
				removeRegulator(label);
			}
		}
	}

	/**
	 * Order matters for the map: removeRegulator still sees the node in targets_ and keeps it in
	 * nodes_, then removeTarget no longer finds it in regulators_ and deletes its key.
	 */
	public void removeNode(String label) {
		removeRegulator(label);
		removeTarget(label);
	}
	
	public void removeRegulator(String label) {
		Node node = nodes_.get(label);
		if (node == null) return;
		// The node stays reachable by label while it still acts as a target.
		if (!targets_.contains(node)) nodes_.remove(label);
		regulators_.remove(node);
		ArrayList<Edge> outgoingEdges = node.getOutgoingEdges();
		// The node's own list is passed to removeAll before it is cleared, so the flat edge list
		// loses exactly these edges.
		edges_.removeAll(outgoingEdges);
		// The targets hold these edges too, and getEdge looks them up there.
		for (int i = 0; i < outgoingEdges.size(); i++) {
			outgoingEdges.get(i).getTarget().getIncomingEdges().remove(outgoingEdges.get(i));
		}
		outgoingEdges.clear();
	}
	
	public void removeTarget(String label) {
		Node node = nodes_.get(label);
		if (node == null) return;
		if (!regulators_.contains(node)) nodes_.remove(label);
		targets_.remove(node);
		ArrayList<Edge> incomingEdges = node.getIncomingEdges();
		// This mirrors removeRegulator: each incoming edge also leaves its source's outgoing list,
		// then the node's list is emptied.
		edges_.removeAll(incomingEdges);
		for (int i = 0; i < incomingEdges.size(); i++) {
			incomingEdges.get(i).getTf().getOutgoingEdges().remove(incomingEdges.get(i));
		}
		incomingEdges.clear();
	}
	
	public void save(String filename) {
		
		FileExport writer = new FileExport(filename);
		// Every number is written with exactly five decimals and no grouping, so 1234.5 is written
		// as "1234.50000".
		DecimalFormat fiveDec = new DecimalFormat("0.00000");
		fiveDec.setGroupingUsed(false);
		
		for (int i = 0; i < edges_.size(); i++) {
			Edge edge = edges_.get(i);
			
			// Each line is source, target and weight, then any feature values, all separated by
			// tabs.
			String str = edge.getTf().getLabel() + "\t" + edge.getTarget().getLabel() 
												+ "\t" + fiveDec.format(edge.getWeight());
			double[] features = edge.getFeatures();
			if (features != null) {
				for (int f = 0; f < features.length; f++) str += "\t" + fiveDec.format(features[f]);
			}
			writer.println(str);
		}
		writer.close();
	}
	
	public void saveRegulators(String filename) {
		FileExport writer = new FileExport(filename);
		Iterator<Node> iter = regulators_.iterator();
		while (iter.hasNext()) writer.println(iter.next().getLabel());
		writer.close();
	}
	
	public void saveTargets(String filename) {
		FileExport writer = new FileExport(filename);
		Iterator<Node> iter = targets_.iterator();
		while (iter.hasNext()) writer.println(iter.next().getLabel());
		writer.close();
	}
	
	public boolean contains(Edge edge) {
		Edge thisEdge = getEdge(edge);
		if (thisEdge == null) return false;
		else return true;
	}
	
	public Edge getEdge(Edge edge) {
		return getEdge(edge.getTf().getLabel(),  edge.getTarget().getLabel());
	}
	
	/**
	 * The lookup scans the target's incoming edges in insertion order and returns the first edge
	 * whose source label matches. It returns null if the target label is unknown.
	 */
	public Edge getEdge(String regulatorId, String targetId) {
		
		Node target = nodes_.get(targetId);
		if (target == null) return null;
		ArrayList<Edge> incomingEdges = target.getIncomingEdges();
		for (int i = 0; i < incomingEdges.size(); i++) {
			if (incomingEdges.get(i).getTf().getLabel().equals(regulatorId)) {
				return incomingEdges.get(i);
			}
		}
		return null;
	}
	
	public void addCopyOfEdge(Edge edge) {
		addEdge(edge.getTf().getLabel(), edge.getTarget().getLabel(), edge.getWeight());
	}
	
	public void addEdge(String tfLabel, String targetLabel, double weight) {
		
		// A self loop is counted and dropped before any node is created, so a label seen only in
		// self loops never becomes a node.
		if (tfLabel.equals(targetLabel)) {
			numSelfEdgesRemoved_ ++;
			return;
		}
		
		Node tf = getOrCreateNode(tfLabel);
		Node target = getOrCreateNode(targetLabel);
		addEdge(tf, target, weight);
	}
	
	public void addEdgeBetweenExistingNodes(String tfLabel,
						String targetLabel, double weight) {
		
		if (tfLabel.equals(targetLabel)) {
			numSelfEdgesRemoved_ ++;
			return;
		}
		
		Node tf = nodes_.get(tfLabel);
		// Endpoints that were not loaded with the right role cause the row to be dropped silently.
		if (tf == null || !regulators_.contains(tf)) return;
		Node target = nodes_.get(targetLabel);
		if (target == null || !targets_.contains(target)) return;
		addEdge(tf, target, weight);
	}
	
	public void addEdge(Node tf, Node target, double weight) {
		
		// Edges below the threshold are dropped without being counted.
		if (weight < minEdgeWeight_) return;
		Edge edge = new Edge(tf, target, weight);
		
		Edge existingEdge = getEdge(edge);
		// A repeated pair keeps the larger weight and counts as one removed multi edge. For
		// example, a->b 0.3 followed by a->b 0.7 leaves one edge with weight 0.7 and a count of 1.
		if (existingEdge != null) {
			if(existingEdge.getWeight() < weight) existingEdge.setWeight(weight);
			numMultiEdgesRemoved_ ++;
			return;
		}
		
		// A new edge must reach the flat list, both node lists and both role sets, or later
		// lookups and removals would miss it.
		edges_.add(edge);
		target.addIncomingEdge(edge);
		tf.addOutgoingEdge(edge);
		regulators_.add(tf);
		targets_.add(target);
	}
	
	/**
	 * Labels are shuffled separately among regulators and among targets with no outgoing edges.
	 * This keeps the graph's shape and each role while reassigning gene names.
	 */
	public void randomize() {
		
		HashSet<Node> notRegulators = new HashSet<Node>();
		Iterator<Node> iter = targets_.iterator();
		while (iter.hasNext()) {
			Node gene = iter.next();
			if (gene.getOutgoingEdges().size() == 0) {
				notRegulators.add(gene);
			}
		}
		// The assert checks that the two groups cover every node; it runs only with assertions
		// enabled.
		assert notRegulators.size() + regulators_.size() == nodes_.size();
		randomizeNodeLabels(regulators_);
		randomizeNodeLabels(notRegulators);
	}
	
	private Node getOrCreateNode(String label) {
		Node node = nodes_.get(label);
		if (node == null) {
			node = new Node(label);
			nodes_.put(label, node);
		}
		return node;
	}
	
	public void randomizeNodeLabels(HashSet<Node> nodes) {
		
		ArrayList<String> randomizedLabels = new ArrayList<String>();
		Iterator<Node> iter = nodes.iterator();
		while (iter.hasNext()) randomizedLabels.add(iter.next().getLabel());
		// Shuffling, then walking the set in the same iteration order, pairs each node with a
		// random label from the same set. For example, {x, y} can become node x labelled y and
		// node y labelled x.
		Collections.shuffle(randomizedLabels);
		
		int i = 0;
		iter = nodes.iterator();
		// The labels only trade places within the set, so re-keying each node replaces every old key.
		while (iter.hasNext()) {
			Node node = iter.next();
			// Node does not override hashCode, so a changed label leaves the HashSet membership
			// intact.
			node.setLabel(randomizedLabels.get(i++));
			nodes_.put(node.getLabel(), node);
		}
	}
	
	public void setName(String name) { name_ = name; }
	public String getName() { return name_; }
	public HashMap<String, Node> getNodes() { return nodes_; }
	public ArrayList<Edge> getEdges() { return edges_; }
	public HashSet<Node> getRegulators() { return regulators_; }
	public HashSet<Node> getTargets() { return targets_; }
	public int getNumEdges() { return edges_.size(); }
	public Edge getEdge(int i) { return edges_.get(i); }
}
