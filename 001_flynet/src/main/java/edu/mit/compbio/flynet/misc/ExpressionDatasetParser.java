/*
 * Reads expression tables keyed by a target identifier in one column and, for each threshold,
 * writes the targets whose expression change passes it. Each public parse method sets the file
 * layout fields, calls parse to fill expr_, then calls writeDifferentiallyExpressedGenes with
 * groups of repeat columns. These fields are shared state, so they must be set before parse runs.
 * expr_ must be replaced before each new file, because parse adds to whatever the map already
 * holds.
 */
package edu.mit.compbio.flynet.misc;

import edu.mit.compbio.flynet.FileExport;
import edu.mit.compbio.flynet.FileParser;
import edu.mit.compbio.flynet.Flynet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Selects differentially expressed genes from microarray gene expression
 * datasets
 */
public class ExpressionDatasetParser {

	private String filename_ = null;
	private String tf_ = null;
	private int numHeaderLines_ = -1;
	private int numCols_ = -1;
	private int targetCol_ = -1;
	private ArrayList<Integer> exprCols_ = null;
	/**
	 * Maps each target to one list per expression column. A target that appears on several rows
	 * gets one value per row in each list, so its lists grow in step.
	 */
	private HashMap<String, ArrayList<ArrayList<Double>>> expr_ = null;
	/**
	 * One output file is written per threshold. With 0, every target with a non-NaN group median
	 * is kept, since mu >= 0 or mu <= 0 always holds for a number.
	 */
	private double[] thresholds_ = new double[] {0, 0.7, 1.0, 1.5};

	public ExpressionDatasetParser() {
	}

	public void parseBiniou() {

		expr_ = new HashMap<String, ArrayList<ArrayList<Double>>>();

		filename_ = "resources_private/Verhagen/biniou/biniou_expr.txt";
		tf_ = "FBgn0045759";
		numHeaderLines_ = 1;
		numCols_ = 12;
		targetCol_ = 1;
		exprCols_ = new ArrayList<Integer>();
		// The column groups below are 1-based positions within exprCols_, not file columns: group
		// {1} is file column 4 and {9} is file column 12.
		for (int i = 4; i <= 12; i++) exprCols_.add(i);
		parse();
		String filename = "resources_private/Verhagen/biniou/biniou_loss";
		int[][] lossCols = new int[][] {{1}, {2}, {3}, {4}, {5}, {6}};
		writeDifferentiallyExpressedGenes(lossCols, filename);
		filename = "resources_private/Verhagen/biniou/biniou_gain";
		int[][] gainCols = new int[][] {{7}, {8}, {9}};
		writeDifferentiallyExpressedGenes(gainCols, filename);
	}

	public void parseTwist() {

		expr_ = new HashMap<String, ArrayList<ArrayList<Double>>>();
		
		filename_ = "resources_private/Verhagen/twist/twist_loss_cDNA.txt";
		tf_ = "FBgn0003900";
		numHeaderLines_ = 2;
		numCols_ = 19;
		targetCol_ = 3;		
		exprCols_ = new ArrayList<Integer>();
		for (int i = 4; i <= 19; i++) exprCols_.add(i);
		parse();
		String filename = "resources_private/Verhagen/twist/twist_loss_cDNA";
		// Each group of four positions is treated as repeats. The median over each column's probes
		// is found first, then the median of those four values is tested.
		int[][] lossCols = new int[][] {{1,2,3,4}, {5,6,7,8}, {9,10,11,12}, {13,14,15,16}};
		writeDifferentiallyExpressedGenes(lossCols, filename);
		
		// tf_ is not reset here, so all three outputs carry the same tf_ value.
		expr_ = new HashMap<String, ArrayList<ArrayList<Double>>>();		
		filename_ = "resources_private/Verhagen/twist/twist_loss_indac.txt";
		numHeaderLines_ = 3;
		numCols_ = 20;
		targetCol_ = 4;		
		exprCols_ = new ArrayList<Integer>();
		for (int i = 5; i <= 20; i++) exprCols_.add(i);
		parse();
		filename = "resources_private/Verhagen/twist/twist_loss_indac";
		// lossCols fits here too because this file also has 16 expression columns (file columns
		// 5..20).
		writeDifferentiallyExpressedGenes(lossCols, filename);
		
		expr_ = new HashMap<String, ArrayList<ArrayList<Double>>>();		
		filename_ = "resources_private/Verhagen/twist/twist_gain.txt";
		numHeaderLines_ = 3;
		numCols_ = 16;
		targetCol_ = 4;		
		exprCols_ = new ArrayList<Integer>();
		for (int i = 5; i <= 16; i++) exprCols_.add(i);
		parse();
		filename = "resources_private/Verhagen/twist/twist_gain";
		int[][] gainCols = new int[][] {{1,2,3,4}, {5,6,7,8}, {9,10,11,12}};
		writeDifferentiallyExpressedGenes(gainCols, filename);
	}

	public void parseMef2() {
		
		expr_ = new HashMap<String, ArrayList<ArrayList<Double>>>();

		filename_ = "resources_private/Verhagen/mef2/mef2_loss.txt";
		tf_ = "FBgn0011656";
		numHeaderLines_ = 1;
		numCols_ = 78;
		targetCol_ = 4;
		exprCols_ = new ArrayList<Integer>();
		// Only file columns 55 to 66 of the 78 are read as expression values; the other columns
		// are checked only through the column count.
		for (int i = 55; i <= 66; i++) exprCols_.add(i);
		parse();
		String filename = "resources_private/Verhagen/mef2/mef2_loss";
		int[][] lossCols = new int[][] {{1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9},
				{10}, {11}, {12}};
		writeDifferentiallyExpressedGenes(lossCols, filename);
	}

	/** Reads probes from file */
	private void parse() {

		Flynet.println("Reading file: " + filename_);
		FileParser parser = new FileParser(filename_);
		parser.skipLines(numHeaderLines_);
		// l counts file lines, so after the increment below it equals the 1-based line number of
		// the row just read, as used in the error message.
		int l = numHeaderLines_;
		while (true) {
			String[] line = parser.readLine();
			l++;
			if (line == null) break;
			if (line.length != numCols_)
				throw new RuntimeException("Line " + l + ": expected " +
						numCols_ + " columns, found " + line.length);
			ArrayList<Double> x = new ArrayList<Double>();
			for (int i = 0; i < exprCols_.size(); i++) {
				// exprCols_ holds 1-based file columns, hence the - 1. Only "NA" or an empty field
				// becomes NaN; any other text that is not a number makes parseDouble throw.
				String str = line[exprCols_.get(i) - 1];
				if (str.equalsIgnoreCase("NA") || str.equalsIgnoreCase(""))
					x.add(Double.NaN);
				else
					x.add(Double.parseDouble(str));
			}
			String target = line[targetCol_ - 1];
			if (expr_.containsKey(target)) {
				ArrayList<ArrayList<Double>> expr = expr_.get(target);
				// Rows for a known target append one value to each column list. The indexes line
				// up because x has one entry per exprCols_ entry.
				for (int i = 0; i < expr.size(); i++) {
					expr.get(i).add(x.get(i));
				}
			}
			else {
				ArrayList<ArrayList<Double>> expr = new ArrayList<ArrayList<Double>>();
				expr_.put(target, expr);
				for (int i = 0; i < x.size(); i++) {
					ArrayList<Double> xi = new ArrayList<Double>();
					xi.add(x.get(i));
					expr.add(xi);
				}
			}
		}
	}

	private void writeDifferentiallyExpressedGenes(int[][] cols,
			String filename) {
		for (int i = 0; i < thresholds_.length; i++) {
			writeDifferentiallyExpressedGenes(cols, thresholds_[i], filename);
		}
	}
	
	/**
	 * Writes the targets whose median differential expression reaches the
	 * given threshold in absolute value for at least one group of columns.
	 */
	private void writeDifferentiallyExpressedGenes(int[][] cols,
			double threshold, String filename) {

		DecimalFormat oneDec = new DecimalFormat("0.0");
		// Threshold 0.7 gives the suffix _0.7.txt and 0 gives _0.0.txt, so each threshold gets its
		// own file.
		filename += "_" + oneDec.format(threshold) + ".txt";
		Flynet.println("Writing file " + filename);
		FileExport writer = new FileExport(filename);

		// Output order follows the HashMap iteration, which is not sorted.
		Iterator<String> iter = expr_.keySet().iterator();
		while (iter.hasNext()) {
			String target = iter.next();
			for (int t = 0; t < cols.length; t++) {
				ArrayList<Double> repeats = new ArrayList<Double>();
				for (int k = 0; k < cols[t].length; k++) {
					ArrayList<Double> probes = expr_.get(target).get(
							cols[t][k] - 1);
					double x = median(probes);
					repeats.add(x);
				}
				double mu = median(repeats);
				// A NaN median fails both comparisons, so a group with no values never selects the
				// target. The break writes each target at most once per file.
				if (mu >= threshold || mu <= -threshold) {
					writer.println(tf_ + "\t" + target);
					break;
				}
			}
		}
		writer.close();
	}

	private double mean(ArrayList<Double> x) {
		double mu = 0;
		for (int i = 0; i < x.size(); i++) {
			mu += x.get(i);
		}
		// An empty list gives 0/0, which is NaN, and any NaN entry makes the result NaN.
		return mu / x.size();
	}

	private double median(ArrayList<Double> x) {
		// The list is changed in place, which alters the lists stored in expr_: missing values (NaN)
		// are removed, then it is sorted. A list of only NaN gives NaN.
		// Example: {3,1,2,4} gives (2+3)/2 = 2.5, and {3,NaN,1} gives 2.
		x.removeAll(Collections.singleton(Double.NaN));
		if (x.isEmpty()) return Double.NaN;
		Collections.sort(x);
		if (x.size() % 2 == 1)
			return x.get((x.size() + 1) / 2 - 1);
		else {
			double lower = x.get(x.size() / 2 - 1);
			double upper = x.get(x.size() / 2);
			return (lower + upper) / 2.0;
		}
	}

	private double maxAbs(ArrayList<Double> x) {
		// Starting at 0 means an empty list gives 0. NaN entries never pass the comparison, so
		// they are skipped.
		double max = 0;
		for (int i = 0; i < x.size(); i++) {
			double abs = Math.abs(x.get(i));
			if (abs > max) max = abs;
		}
		return max;
	}
}
