/*
 * Loads an expression table with one row per gene, a label followed by numeric values, optionally
 * replaces each profile by its ranks, and stores each gene's sum and sum of squares.
 * functionalRelation combines those stored sums with a single pass over products to return the
 * squared Pearson correlation of two genes. When ranks are used, it is the squared correlation of
 * the ranks. load must run before contains or functionalRelation, because both maps stay null
 * until then.
 */
package edu.mit.compbio.flynet;

import java.util.HashMap;
import java.util.Iterator;

import jsc.util.Rank;

public class GeneExpression implements FunctionalDataset {

	private String name_ = null;
	private HashMap<String, double[]> profiles_ = null;
	private int numMeasurements_ = -1;

	/**
	 * Per gene, index 0 holds the sum of the profile and index 1 the sum of squares, as filled by
	 * initializeSums.
	 */
	private HashMap<String, double[]> sums_ = null;
	private boolean rankTransform_ = false;
	
	public GeneExpression(boolean rankTransform) {
		rankTransform_ = rankTransform;
	}

	public void load(String filename) {
		loadData(filename);
		// Ranking must happen before the sums are built, so that the sums describe the ranked
		// values that functionalRelation later multiplies.
		if (rankTransform_) rankTransformData();
		initializeSums();
		Flynet.println(profiles_.size() + "\tgene profiles");
		Flynet.println(numMeasurements_ + "\tvalues each\n");
	}
	
	public boolean contains(Node gene) {
		return profiles_.containsKey(gene.getLabel());
	}
	
	public double functionalRelation(Node gene1, Node gene2) {

		double[] profile1 = profiles_.get(gene1.getLabel());
		double[] profile2 = profiles_.get(gene2.getLabel());
		double[] sum1 = sums_.get(gene1.getLabel());
		double[] sum2 = sums_.get(gene2.getLabel());
		
		if (profile1 == null || profile2 == null) throw new RuntimeException("One of the given genes is not part of this dataset");
		
		double sumOfProducts = 0.0;
		for (int i = 0; i < numMeasurements_; i++) sumOfProducts += profile1[i] * profile2[i];
		// The numerator is n times the covariance and each denominator is n times a variance, so
		// the ratio is r squared. For [1,2,3] and [2,4,6]: products sum to 28, num = 28 - 6*12/3 =
		// 4, den1 = 14 - 36/3 = 2, den2 = 56 - 144/3 = 8, giving 16/16 = 1.
		double num = sumOfProducts - sum1[0]*sum2[0]/numMeasurements_;
		double den1 = sum1[1] - sum1[0]*sum1[0]/numMeasurements_;
		double den2 = sum2[1] - sum2[0]*sum2[0]/numMeasurements_;
		// A constant profile has zero variance, so it gets a relation of 0 instead of a division
		// by zero.
		if (den1 == 0.0 || den2 == 0.0) return 0.0;
		return num*num/(den1*den2);
	}
	
	private void loadData(String filename) {

		// The dataset name is the text before the first '.', so "liver.txt" gives "liver"; a
		// filename with no '.' makes substring throw.
		name_ = filename.substring(0, filename.indexOf("."));
		profiles_ = new HashMap<String, double[]>();
		
		String path = Settings.networkDir_ + "/" + filename;
		Flynet.println("Reading file: " + path);
		FileParser parser = new FileParser(path);
		
		// read header
		String[] nextLine = parser.readLine();
		
		// read gene profiles
		nextLine = parser.readLine();
		// The first data row fixes the column count that every later row must match; the header
		// row read just before is discarded.
		numMeasurements_ = nextLine.length-1;
		while(nextLine != null) {
			
			if (numMeasurements_ != nextLine.length-1) {
				throw new IllegalArgumentException("The expression profiles must " +
														"all have the same length");
			}
			
			String gene = nextLine[0];
			if (profiles_.get(gene) != null) {
				throw new IllegalArgumentException("A gene must have a single profile");
			}
			double[] expr = new double[numMeasurements_];
			for (int i = 0; i < numMeasurements_; i++) {
				expr[i] = Double.parseDouble(nextLine[i+1]);
			}
			profiles_.put(gene, expr);
			nextLine = parser.readLine();
		}
		parser.close();
	}
	
	private void initializeSums() {
		sums_ = new HashMap<String, double[]>();
		Iterator<String> iter = profiles_.keySet().iterator();
		while (iter.hasNext()) {
			// sum and sum of squares of the profile
			String gene = iter.next();
			double[] expr = profiles_.get(gene);
			double[] sum = new double[2];
			sum[0]= 0.0; sum[1] = 0.0;
			for (int i = 0; i < numMeasurements_; i++) {
				sum[0] += expr[i]; sum[1] += expr[i]*expr[i];
			}
			sums_.put(gene, sum);
		}
	}
	
	private void rankTransformData() {
		Iterator<double[]> iter = profiles_.values().iterator();
		while (iter.hasNext()) {
			double[] profile = iter.next();
			Rank rank = new Rank(profile, 0.0);
			double[] rankedValues = rank.getRanks();
			assert rankedValues.length == numMeasurements_;
			// The ranks overwrite the arrays stored in profiles_, so the raw values are gone after
			// this.
			for (int i = 0; i < numMeasurements_; i++) profile[i] = rankedValues[i];
		}
	}
	
	public void setName(String name) { name_ = name; }
	public String getName() { return name_; }
}
