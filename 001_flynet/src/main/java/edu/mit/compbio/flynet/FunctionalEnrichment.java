/*
 * Tests whether target genes that share regulators in the integrative networks are more
 * functionally related than chance predicts. run picks a dataset by name, ignoring case. Each
 * compute method loads the networks, then loads its dataset, then sets the randomization count and
 * co-regulation threshold in Settings. It then scores the supervised network followed by the
 * unsupervised one. Each score is the mean relation over co-regulated target pairs, divided by
 * that mean pooled over randomized copies of the same network.
 */
package edu.mit.compbio.flynet;

import java.util.ArrayList;
import java.util.HashSet;

public class FunctionalEnrichment {
  
  private Network integrativeSup_ = null;
  private Network integrativeUnsup_ = null;
  private Network chip_ = null;
  private Network motif_ = null;
  private Network redfly_ = null;

  private FunctionalDataset functionalDataset_ = null;


  //******** PUBLIC METHODS **********

  public void run(String type) {
    if (type.equalsIgnoreCase("GO")) {
      computeEnrichmentGO();
    } else if (type.equalsIgnoreCase("ImaGO")) {
      computeEnrichmentImaGO();
    } else if (type.equalsIgnoreCase("devExpr")) {
      computeEnrichmentDevExpression();
    } else if (type.equalsIgnoreCase("PPI")) {
      computeEnrichmentPPI();
    } else if (type.equalsIgnoreCase("HiC")) {
      computeEnrichmentHiCLongRange();
    } else {
      throw new RuntimeException("ERROR: Unknown enrichment type: " + type);
    }
  }

  public void computeEnrichmentGO() {
    loadNetworks();

    // This must follow loadNetworks, which leaves networkDir_ on the networks folder;
    // GeneAnnotation.load builds its path from networkDir_.
    Settings.networkDir_ = "resources/functional_enrichment";
    functionalDataset_ = new GeneAnnotation();
    functionalDataset_.load("go.txt");
    functionalDataset_.setName("GO");

    Flynet.println("");

    // Both globals are read during computeEnrichment, so they must be set before it runs.
    Settings.numRandomized_ = 10;
    Settings.coregulationThreshold_ = 0.50; //0.5 = at least 50% of the TFs are shared by each TG pair
    

    computeEnrichment();
  }

  public void computeEnrichmentImaGO() {
    loadNetworks();

    Settings.networkDir_ = "resources/functional_enrichment";
    functionalDataset_ = new GeneAnnotation();
    functionalDataset_.load("imago.txt");
    functionalDataset_.setName("ImaGO");

    Flynet.println("");

    Settings.numRandomized_ = 10;
    Settings.coregulationThreshold_ = 0.50; //0.5 = at least 50% of the TFs are shared by each TG pair
    

    computeEnrichment();
  }

  public void computeEnrichmentDevExpression() {
    loadNetworks();

    Settings.networkDir_ = "resources/functional_enrichment";
    functionalDataset_ = new GeneExpression(false);
    functionalDataset_.load("rnaseq2.txt");
    functionalDataset_.setName("devExpression");
    
    Flynet.println("");

    Settings.numRandomized_ = 10;
    Settings.coregulationThreshold_ = 0.50; //0.5 = at least 50% of the TFs are shared by each TG pair
    

    computeEnrichment();
  }

  public void computeEnrichmentPPI() {
    loadNetworks();

    Settings.networkDir_ = "resources/functional_enrichment";
    functionalDataset_ = new InteractionDataset();
    functionalDataset_.load("ppi.txt");
    functionalDataset_.setName("PPI");

    Flynet.println("");

    Settings.numRandomized_ = 100;
    Settings.coregulationThreshold_ = 0.25; //0.25 = at least 25% of the TFs are shared by each TG pair

    computeEnrichment();
  }

  public void computeEnrichmentHiCLongRange() {
    loadNetworks();

    Settings.networkDir_ = "resources/functional_enrichment/HiC";
    functionalDataset_ = new InteractionDataset();
    functionalDataset_.load("long_range_interactions.txt");
    functionalDataset_.setName("HiC_long_range_interactions");

    Flynet.println("");

    Settings.numRandomized_ = 10;
    Settings.coregulationThreshold_ = 0.25; //0.25 = at least 25% of the TFs are shared by each TG pair

    computeEnrichment();
  }

  
  /**
   * Only the two integrative networks are scored. Each call randomizes and then resets its
   * network, so scoring again needs a fresh loadNetworks.
   */
  public void computeEnrichment() {
    computeFunctionalEnrichment(integrativeSup_, functionalDataset_);
    computeFunctionalEnrichment(integrativeUnsup_, functionalDataset_);
  }

  

  //******** PRIVATE METHODS **********

  private void loadNetworks() {

    Settings.networkDir_ = "resources/networks/integrative";

    integrativeSup_ = new Network();
    integrativeSup_.load("flynet_supervised_0.6.txt", false);
    integrativeSup_.setName("IntegrativeSup");

    integrativeUnsup_ = new Network();
    integrativeUnsup_.load("flynet_unsupervised_0.02.txt", false);
    integrativeUnsup_.setName("IntegrativeUnsup");

    Settings.networkDir_ = "resources/networks/physical";

    chip_ = new Network();
    chip_.load("chip_net.txt", true);
    chip_.setName("Chip");

    motif_ = new Network();
    motif_.load("motif_net.txt", false);
    motif_.setName("Motif");

    Settings.networkDir_ = "resources/networks";

    redfly_ = new Network();
    redfly_.load("redfly.txt", false);
    redfly_.setName("REDfly");
  }

  /**
   * Writes the observed values to <network>_<dataset>.txt and the pooled random values to
   * <network>_<dataset>_randomized.txt. It returns the observed mean over the random mean, so 0.30
   * over 0.10 gives 3.0.
   */
  private double computeFunctionalEnrichment(Network network, FunctionalDataset dataset) {
    Flynet.println("Computing functional enrichment: " + network.getName() + "_" + dataset.getName());

    if (network.getNumEdges() == 0) {
      throw new RuntimeException("The network has no edges (maybe the network has been deleted because it was"
          + " previously used and randomized by computeFunctionalEnrichment()");
    }

    //Compute functional relation on original network
    ArrayList<Double> functionalRelation = computeFunctionalRelation(network, dataset);
    double networkAvg = mean(functionalRelation);
    FileExport writer = new FileExport(network.getName() + "_" + dataset.getName() + ".txt");
    writer.print(functionalRelation);
    writer.close();

    //Compute functional relation on randomized networks
    ArrayList<Double> functionalRelationRandom = new ArrayList<Double>();
    System.out.print("Randomization: ");
    for (int i = 0; i < Settings.numRandomized_; i++) {
      System.out.print(".");
      // Each pass randomizes the network as the previous pass left it. Pooling all values weights
      // each pass by how many qualifying pairs it yields.
      network.randomize();
      ArrayList<Double> nextRandom = computeFunctionalRelation(network, dataset);
      functionalRelationRandom.addAll(nextRandom);
    }
    System.out.print("\n");
    double randomAvg = mean(functionalRelationRandom);
    writer = new FileExport(network.getName() + "_" + dataset.getName() + "_randomized.txt");
    writer.print(functionalRelationRandom);
    writer.close();

    //Compute enrichment ratio observed / randomized
    double enrichment = networkAvg / randomAvg;
    Flynet.println("Enrichment:\t" + enrichment + "\n");
    network.initialize(); //"delete" network to make sure we reload original data

    return enrichment;
  }

  private double sum(ArrayList<Double> vect) {
    double sum = 0.0;
    for (int i = 0; i < vect.size(); i++) {
      sum += vect.get(i).doubleValue();
    }

    return sum;
  }

  private double mean(ArrayList<Double> vect) {
    return sum(vect) / vect.size();
  }

  /**
   * Each unordered target pair is scored once (i < j). A pair is kept only if both genes are in
   * the dataset, their regulator sets have a Jaccard index strictly above coregulationThreshold_,
   * and the score is not NaN.
   */
  private ArrayList<Double> computeFunctionalRelation(Network network, FunctionalDataset dataset) {
    ArrayList<Double> functionalRelation = new ArrayList<Double>();

    //Get target genes of the network
    Node[] targets = network.getTargets().toArray(new Node[1]);

    //For all pairs of target genes contained in the dataset
    for (int i = 0; i < targets.length - 1; i++) {
      if (dataset.contains(targets[i])) {
        for (int j = i + 1; j < targets.length; j++) {
          if (dataset.contains(targets[j])) {
            // Regulator sets {A,B,C} and {B,C,D} share 2 of 4, a Jaccard index of 0.5. The pair is
            // excluded at a 0.50 threshold because the test is strict, and included at 0.25.
            HashSet<String> regulators_i = targets[i].getRegulators();
            HashSet<String> regulators_j = targets[j].getRegulators();

            //Only consider gene pairs whose regulator overlap exceeds the co-regulation threshold
            if (NetworkUtil.jaccardIndex(regulators_i, regulators_j) > Settings.coregulationThreshold_) {
              double f = dataset.functionalRelation(targets[i], targets[j]);

              if (!Double.isNaN(f)) {
                functionalRelation.add(f);
              }
            }
          }
        }
      }
    }
    
    return functionalRelation;
  }

}
