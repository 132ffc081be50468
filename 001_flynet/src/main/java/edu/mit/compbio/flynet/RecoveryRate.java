package edu.mit.compbio.flynet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Scores ranked networks against a gold standard: for each cutoff it writes how many gold standard
 * edges each network holds among its top edges, next to the count expected by chance.
 */
public class RecoveryRate {
  private Network goldStandard_ = null;
  private ArrayList<Network> networks_ = null;

  
  /**
   * Read in the set of networks, sort them, and construct the RecoveryRate
   * object.
   */
  public RecoveryRate() {
    // load the gold standard network
    goldStandard_ = new Network();
    goldStandard_.loadEdgesAboveThreshold(Settings.goldStandardNetwork_, 1.0, false);
    if(Settings.tgFile_!=null) {
      // This runs before the target file is saved, so targets listed only in the target file are
      // also used to restrict the other networks.
      goldStandard_.loadNodes(Settings.tgFile_, false); // add all nodes from the target file
    }
    
    // save the tfs and tgs of the gold standard network for use when loading the other networks
    String tffile = Flynet.insertBeforeFileExtension(Settings.goldStandardNetwork_, "_tfs");
    String tgfile = Flynet.insertBeforeFileExtension(Settings.goldStandardNetwork_, "_tgs");
    // These files must be written before the loop below, because loadSubnet reads them to restrict
    // each network to the gold standard's regulators and targets.
    goldStandard_.saveRegulators(Settings.networkDir_+"/"+tffile);
    goldStandard_.saveTargets(Settings.networkDir_+"/"+tgfile);

    // load the remaining nets
    networks_ = new ArrayList<Network>();
    String[] fileList = Settings.argFileList_;
    for(int i=0; i<fileList.length; i++) {
      Network net = new Network();
      net.loadSubnet(fileList[i], tffile, tgfile,
                     false); // restricted to the tfs and tgs of the gold standard
      // run() reads getEdge(k) as the k-th ranked edge, so each network must be sorted here.
      Collections.sort(net.getEdges());
      networks_.add(net);
    }
  }


  /**
   * Nothing is loaded or sorted here; run() treats index order as rank, so each network's edges
   * must already be in rank order.
   */
  public RecoveryRate(Network goldStandard, ArrayList<Network> networks) {
    goldStandard_ = goldStandard;
    networks_ = networks;
  }


  /**
   * Run the tests
   */
  public void run() {
    // write out a label for each column, and open file
    String filename = Settings.networkDir_+"/"+Flynet.insertBeforeFileExtension(goldStandard_.getName(), "_recovery");
    Flynet.println("Writing recovery rates to file: "+filename);
    FileExport writer = new FileExport(filename);
    writeFileHeader(writer);

		int numPossibleEdges = computeNumPossibleEdges();
		int[] numRecovered = new int[networks_.size()];
		for(int i=0; i<networks_.size(); i++) {
			numRecovered[i] = 0;
		}
    // One row per possible edge; if there are no possible edges, only the header is written.
    for(int k=0; k<numPossibleEdges; k++) {
      // write out fraction of edges used
      String nextLine = "";
			// For example, with 1000 possible edges, k=49 gives 0.05.
			double fractionConsidered = (double) (k+1) / (double) numPossibleEdges;
      nextLine += fractionConsidered +"\t"; 
      
      // write out number of gold standard edges recovered for each network
      for(int i=0; i<networks_.size(); i++) {
        // A network with fewer than k+1 edges keeps repeating its last count.
        if(networks_.get(i).getNumEdges() > k) {
          Edge edge = networks_.get(i).getEdge(k);
          if(goldStandard_.contains(edge)) {
            numRecovered[i]++;
          }
        }
        // Counts are cumulative: row k holds the gold standard edges among the top k+1 edges.
        nextLine += numRecovered[i] +"\t"; 
      }
        
      // write out number of gold standard edges recovered at the same rate by random selection (from the set of all possible edges)
      double expectedByChance = ((double) goldStandard_.getNumEdges()) * fractionConsidered;
        
      nextLine += expectedByChance;
      writer.println(nextLine);
    }
    writer.close();
  }


  /*
   * Writes the descriptive header for each column in the file.
   */
  private void writeFileHeader(FileExport writer) {
    // The column order must match the rows written by run(): fraction, then one column per network
    // in list order, then Random.
    String header = "#";
    header += "Fraction_considered";
    for(int i=0; i<networks_.size(); i++) {
      header += "\t"+ networks_.get(i).getName();
    }
    header += "\t" + "Random";
    writer.println(header);      
  }


	/**
	 * Compute the total number of edges that predictions were made for.  This is
	 * equal to the number of regulators (TFs) times the number of targets
	 * (TGs), minus those regulators that are targets (since self-regulation is
	 * not considered)
	 *
	 * @return number of possible edges
	 */
	private int computeNumPossibleEdges() {
		HashSet<Node> regulators = goldStandard_.getRegulators();
		// count number of regulators which are also targets
		int numRegulatorsThatAreTargets = 0;
		Iterator<Node> iter = regulators.iterator();
		while(iter.hasNext()) {
			Node tf = iter.next();
			// Only incoming edges in the gold standard count here. For example, 10 regulators, 500
			// targets and 3 regulated regulators give 4997.
			if(tf.getIncomingEdges().size() > 0) { // regulator is also a target of some other protein
				numRegulatorsThatAreTargets++;
			}
		}

		return (((regulators.size()*goldStandard_.getTargets().size())) - numRegulatorsThatAreTargets);
	}


  /**
   * For the unsupervised and supervised networks, counts the gold standard
   * edges among the top k edges by their support from chip, motif, both or
   * neither, and writes the cumulative counts for each k to a file.
   */
  private void fractionPhysicallySupported() {
    Network unsup = networks_.get(0); // warning: this assumes that the networks are in this order!
    Network sup = networks_.get(1);
    Network chip = networks_.get(2);
    Network motif = networks_.get(3);

    Flynet.println("Computing fraction of edges supported by chip, motif, or both ...");
    Flynet.println("IMPORTANT: Networks must be given in the right order!");
    Flynet.println("Type\tPassed as argument (should match the type of network)");
    Flynet.println("Unsup\t"+ unsup.getName());
    Flynet.println("Sup\t"+ sup.getName());
    Flynet.println("Chip\t"+ chip.getName());
    Flynet.println("Motif\t"+ motif.getName());

    // assert that both networks have the same number of edges
    int numEdges = unsup.getNumEdges();
    // Checked only when assertions are enabled; sup.getEdge(k) below needs at least numEdges
    // edges.
    assert(sup.getNumEdges() == numEdges);
    
    // chip, chip-and-motif, motif, neither
    int[] unsup_count = new int[4];
    int[] sup_count = new int[4];
    for(int i=0; i<4; i++) {
      unsup_count[i] = 0;
      sup_count[i] = 0;
    }

    // Written to the working directory, not networkDir_.
    String filename = "fractionPhysicallySupported.tsv";
    
    // open writer
    Flynet.println("Writing fraction of physically supported edges to file: "+filename);
    FileExport writer = new FileExport(filename);
    // write header
    String header = "#Fraction_considered";
    // for each combination of modalities
    header += "\tunsup_chip";
    header += "\tunsup_chipAndMotif";
    header += "\tunsup_motif";
    header += "\tunsup_rest";
    header += "\tsup_chip";
    header += "\tsup_chipAndMotif";
    header += "\tsup_motif"; 
    header += "\tsup_rest";
    writer.println(header);

    // for each edge
    int numPossibleEdges = computeNumPossibleEdges();
    // Rows follow the edge count of unsup, while the fraction is taken over all possible edges.
    for(int k=0; k<numEdges; k++) {

      // add count for edge to its modality category
      Edge edge = unsup.getEdge(k);
      if(goldStandard_.contains(edge)) {
        double chipWeight = chip.getEdge(edge).getWeight();
        double motifWeight = motif.getEdge(edge).getWeight();
        // The category index selects the column: 0 chip, 1 chipAndMotif, 2 motif, 3 rest, as in
        // the header.
        int category = getCategory(chipWeight > 0.999999,
                                   motifWeight > 0.100001);
        unsup_count[category] += 1;
      }      
      edge = sup.getEdge(k);
      if(goldStandard_.contains(edge)) {
        double chipWeight = chip.getEdge(edge).getWeight();
        double motifWeight = motif.getEdge(edge).getWeight();
        int category = getCategory(chipWeight > 0.999999,
                                   motifWeight > 0.100001);
        sup_count[category] += 1;
      }
      
      // write out fraction of edges used
      String nextLine = "";
			double fractionConsidered = (double) (k+1) / (double) numPossibleEdges;
      nextLine += fractionConsidered;

      // for each combination of modalities
      for(int c=0; c<4; c++) {
        nextLine += "\t"+ unsup_count[c];
      }
      for(int c=0; c<4; c++) {
        nextLine += "\t"+ sup_count[c];
      }
      
      // write line
      writer.println(nextLine);
    }
    
    // close writer
    writer.close();
  }

 
  /*
   * Used by fractionPhysicallySupported(.) to return the appropriate zero-indexed category
   * for a given set of modality specifications.
   */
  private int getCategory(boolean isChip, boolean isMotif) {
    // Both signals are tested first so that an edge with chip and motif support goes to 1, not 0.
    if      (isChip && isMotif) {
      return 1;
    } else if(isChip) {
      return 0;
    } else if(isMotif) {
      return 2;
    } else {
      return 3;
    }
  }

}
