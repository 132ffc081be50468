/*
 * Scores every TF-to-target pair from six evidence features and saves the pairs as a ranked
 * network. In supervised mode run first builds features on the REDfly gene lists and learns
 * logistic coefficients from them. It then repeats the build on the full gene lists and applies
 * those coefficients. loadInputDatasets replaces every data field, so each pass starts from fresh
 * data, and coeffs_ is the only state carried between passes.
 */
package edu.mit.compbio.flynet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public class FlynetInference {
  
  private boolean supervised_ = false;

  private Network chip_ = null;
  private Network motif_ = null;

  private GeneExpression chromatinTC_ = null;
  private GeneExpression chromatinCL_ = null;
  private GeneExpression rnaSeq_ = null;
  private GeneExpression microarray_ = null;

  private Network network_ = null;

  /**
   * Holds the intercept at index 0, then one coefficient per feature in generateFeatures order. It
   * is read only when supervised_ is true.
   */
  private double[] coeffs_ = null;


  //******** PUBLIC METHODS **********
  
  public void run() {
    supervised_ = Settings.generateSup_;

    if (supervised_) {
      //First, run with reference data and learn the feature coefficients
      loadInputDatasets(true);
      generateFeatures();
      runSupervisedLearning();
      generateNetwork("integrativeSupervised_redfly.txt");
    }

    //Run again with TF+target genes in the entire gene universe
    loadInputDatasets(false);
    generateFeatures();

    if (supervised_) {
      generateNetwork("integrativeSupervised.txt");
    } else {
      generateNetwork("integrativeUnsupervised.txt");
    }
  }

  

  //******** PRIVATE METHODS **********

  private void loadInputDatasets(boolean redflyUniverseOnly) {
    Settings.networkDir_ = "resources/input_data";
    String tfFile, tgFile;
    if (redflyUniverseOnly) {
      tfFile = "../networks/redfly_tfs.txt";
      tgFile = "../networks/redfly_tgs.txt";
    } else {
      tfFile = "tf.txt";
      tgFile = "tg.txt";
    }

    network_ = new Network();
    network_.loadNodes(tfFile, tgFile);

    chip_ = new Network();
    chip_.load("chip_net.txt", true);
    chip_.setName("Chip");

    motif_ = new Network();
    motif_.load("motif_regnet_highestconf.txt", true);
    motif_.setName("Motif");

    chromatinTC_ = new GeneExpression(true);
    chromatinTC_.load("chrom-tc.txt");
    chromatinTC_.setName("ChromatinTC");

    chromatinCL_ = new GeneExpression(true);
    chromatinCL_.load("chrom-cl.txt");
    chromatinCL_.setName("ChromatinCL");

    rnaSeq_ = new GeneExpression(true);
    rnaSeq_.load("rnaseq.txt");
    rnaSeq_.setName("RNAseq");

    microarray_ = new GeneExpression(true);
    microarray_.load("microarray.txt");
    microarray_.setName("Microarray");
  }

  private void generateFeatures() {
    Flynet.println("Computing input features...\n");

    HashSet<Node> regulators = network_.getRegulators();
    HashSet<Node> targets = network_.getTargets();

    //Create potential edges and compute their features
    for (Iterator<Node> regIter = regulators.iterator(); regIter.hasNext();) {
      Node tf = regIter.next();
      for (Iterator<Node> targetIter = targets.iterator(); targetIter.hasNext();) {
        Node target = targetIter.next();
        // Reference equality skips self-pairs: n regulators and m targets give n*m candidates
        // minus the nodes found in both sets.
        if (tf == target) {
          continue;
        }
        // The feature order is fixed and must match the learned coefficient order: motif, ChIP,
        // chromatin time course, chromatin cell line, microarray, RNA-seq.
        int numFeatures = 6;
        double[] features = new double[numFeatures];
        features[0] = motifWeight(tf, target);
        features[1] = chipWeight(tf, target);
        features[2] = correlation(tf, target, chromatinTC_);
        features[3] = correlation(tf, target, chromatinCL_);
        features[4] = correlation(tf, target, microarray_);
        features[5] = correlation(tf, target, rnaSeq_);
        
        // The -1.0 weight is a placeholder that generateNetwork overwrites.
        Edge edge = new Edge(tf, target, -1.0);
        edge.setFeatures(features);
        network_.getEdges().add(edge);
      }
    }
  }

  private void runSupervisedLearning() {
    SupervisedLearning learner = new SupervisedLearning();
    coeffs_ = learner.run(network_.getEdges());
  }

  private void generateNetwork(String filename) {
    Flynet.println("Generating integrative network ...");

    ArrayList<Edge> edges = network_.getEdges();
    for (int i = 0; i < edges.size(); i++) {
      double[] features = edges.get(i).getFeatures();
      double weight = 0.0;
      // The unsupervised weight is the plain mean of the features, with missing values counted as
      // Settings.missingValue_. For example, 0.9, 0.1 and four values of 0.5 give 0.5.
      if (!supervised_) {
        for (int f = 0; f < features.length; f++) {
          weight += features[f];
        }
        weight /= (double) features.length;

      } else {
        //Logistic regression: intercept in coeffs_[0], feature coefficients follow
        double z = coeffs_[0];
        for (int f = 0; f < features.length; f++) {
          // This multiplies in place, so after scoring each edge's stored features hold
          // coefficient-weighted values. A z of 0 gives a weight of 0.5, and z = 2 gives about
          // 0.88.
          features[f] *= coeffs_[f+1];
          z += features[f];
        }
        weight = 1.0 / (1.0 + Math.exp(-z));
      }

      edges.get(i).setWeight(weight);
    }
    
    //Sort edges and produce output    
    Collections.sort(network_.getEdges());
    Flynet.println("Saving network: " + filename);
    network_.save(filename);
  }

  /**
   * ChIP evidence is binary, 0.95 when the edge exists and 0.05 when it does not. It counts only
   * for a TF with at least one outgoing ChIP edge; any other TF gets the missing value.
   */
  private double chipWeight(Node tf, Node target) {
    Node chipTf = chip_.getNodes().get(tf.getLabel());
    if (chipTf == null  ||  chipTf.getOutgoingEdges().size() == 0) {
      return Settings.missingValue_;
    }
    Edge edge = chip_.getEdge(tf.getLabel(), target.getLabel());
    if (edge != null) {
      return 0.95;
    } else {
      return 0.05;
    }
  }

  /**
   * An absent TF, target or edge all yield the missing value rather than zero.
   */
  private double motifWeight(Node tf, Node target) {
    Node motifTf = motif_.getNodes().get(tf.getLabel());
    if (motifTf == null) {
      return Settings.missingValue_;
    }
    Node motifTarget = motif_.getNodes().get(target.getLabel());
    if (motifTarget == null) {
      return Settings.missingValue_;
    }
    Edge edge = motif_.getEdge(tf.getLabel(), target.getLabel());
    if (edge != null) {
      return edge.getWeight();
    } else {
      return Settings.missingValue_;
    }
  }

  private double correlation(Node tf, Node target, GeneExpression dataset) {
    if (dataset.contains(tf)  &&  dataset.contains(target)) {
      return dataset.functionalRelation(tf, target);
    } else {
      return Settings.missingValue_;
    }
  }

}
