/*
 * Command-line entry point. main builds a Flynet, registers it in Settings and calls run, which
 * parses the arguments into Settings statics and dispatches to exactly one task. The network tasks
 * here read their input files from Settings.argFileList_ and write their results with
 * Network.save. Any exception that reaches main, or any call to error, ends the process.
 */
package edu.mit.compbio.flynet;

import java.util.ArrayList;
import java.util.Collections;

/*

MAIN CLASS

*/

public class Flynet {

  //******** STATIC **********

  public static void main(String[] args) {
    try {
      Flynet flynet = new Flynet();
      // The instance is stored statically before run, so code reached from run can find it through
      // Settings.
      Settings.flynet_ = flynet;
      flynet.run(args);
    } catch (Exception e) {
      error(e);
    }
  }

  /**
   * Shared fatal handler: it prints the stack trace and exits with status -1, so callers never
   * resume after it.
   */
  public static void error(Exception e) {
    e.printStackTrace();
    System.exit(-1);
  }

  public static void println(String msg) {
    System.out.println(msg);
  }

  /**
   * Cuts the name at the last dot and always appends ".txt", so "net.tsv" with "_trunc" gives
   * "net_trunc.txt". A dot at index 0 or 1 counts as no extension, so ".net" gives
   * ".net_trunc.txt".
   */
  public static String insertBeforeFileExtension(String filename, String appendix) {
    int index = filename.lastIndexOf('.');
    if (index < 2) {
      index = filename.length(); //if no extension found, insert at the end
    }
    return filename.substring(0, index) + appendix + ".txt";
  }

  
  
  //******** CONSTRUCTORS **********

  public Flynet() {
    Settings.initializeJsap();
  }
  


  //******** PUBLIC METHODS **********

  public void run(String[] args) {
    Settings.parseArguments(args);

    // Branch order sets priority: when several flags are set only the first matching task runs,
    // and usage is printed when none match.
    if (Settings.generateSup_ || Settings.generateUnsup_) {
      FlynetInference flynetInference = new FlynetInference();
      flynetInference.run();

    } else if (Settings.computeRecoveryRates_) {
      RecoveryRate recoveryRate = new RecoveryRate();
      recoveryRate.run();

    } else if (Settings.computeEnrichment_ != null) {
      FunctionalEnrichment enrichment = new FunctionalEnrichment();
      enrichment.run(Settings.computeEnrichment_);

    } else if (Settings.computeIntersection_ || Settings.computeUnion_) {
      networkOperations();

    } else if (Settings.cutoff_ != -1.0) {
      runTruncate();

    } else if (Settings.filter_) {
      runFilter();

    } else if (Settings.cleanFBgns_) {
      cleanFBgns();

    } else if (Settings.runTest_) {
      tests();

    } else {
      Settings.printUsage();
    }
  }

  /**
   * Folds the networks left with pairwise intersect or union, so three files give op(op(n1, n2),
   * n3). The result goes to a fixed file name.
   */
  private void networkOperations() {
    String[] fileList = Settings.argFileList_;
    int numNetworks = fileList.length;
    if (numNetworks < 2) {
      throw new IllegalArgumentException("At least two networks are required");
    }

    ArrayList<Network> networks = new ArrayList<Network>();
    for (int i = 0; i < numNetworks; i++) {
      Network net = new Network();
      // A wmin_ of -1.0 loads every edge; any other value keeps only the edges above it.
      if (Settings.wmin_ == -1.0) {
        net.load(fileList[i], false);
      } else {
        net.loadEdgesAboveThreshold(fileList[i], Settings.wmin_, false);
      }
      networks.add(net);
    }

    String filename = null;
    Network result = null;

    if (Settings.computeIntersection_) {
      result = NetworkUtil.intersect(networks.get(0), networks.get(1), true);
      for (int i = 2; i < numNetworks; i++) {
        result = NetworkUtil.intersect(result, networks.get(i), true);
      }
      filename = "intersection.txt";
      println("Intersection:");

    } else if (Settings.computeUnion_) {
      result = NetworkUtil.union(networks.get(0), networks.get(1), true);
      for (int i = 2; i < numNetworks; i++) {
        result = NetworkUtil.union(result, networks.get(i), true);
      }
      filename = "union.txt";
      println("Union:");
    }

    result.printInfo();
    println("Writing file: " + filename);
    result.save(filename);
  }

  /**
   * The cutoff range is checked only after the message is printed, so a bad value still prints
   * once before the exception.
   */
  private void runTruncate() {
    String[] fileList = Settings.argFileList_;
    if (fileList == null  ||  fileList.length < 1) {
      throw new IllegalArgumentException("Specify at least one network: --trunc <fraction> <net1> <net2> ...");
    }

    System.out.println("Truncating networks to top " + 100*Settings.cutoff_ + "% of total edges...");

    if (Settings.cutoff_ <= 0.0  ||  Settings.cutoff_ > 1.0) {
      throw new IllegalArgumentException("The cutoff must be between 0 and 1");
    }

    for (int i = 0; i < fileList.length; i++) {
      Network net = new Network();
      if (Settings.wmin_ == -1.0) {
        net.load(fileList[i], false);
      } else {
        net.loadEdgesAboveThreshold(fileList[i], Settings.wmin_, false);
      }

      ArrayList<Edge> edges = net.getEdges();

      int numEdgesBefore = edges.size();
      // The kept count is rounded: 1000 edges at 0.25 keep 250, and 5 edges at 0.1 keep round(0.5)
      // = 1.
      int numEdgesAfter = (int) Math.round((double) numEdgesBefore * Settings.cutoff_);

      //shuffle before sorting so that ties end up in random order
      Collections.shuffle(edges);
      // Collections.sort is stable, so equal edges keep their shuffled order and the cut falls
      // randomly among ties. Edge's compareTo decides which edges come first.
      Collections.sort(edges);

      edges.subList(numEdgesAfter, edges.size()).clear();

      assert(net.getNumEdges() == numEdgesAfter);

      println("Num edges after cutoff: " + numEdgesAfter + "\n");

      //save network to file
      String filename = insertBeforeFileExtension(fileList[i], "_trunc");
      net.save(filename);
    }
  }

  /**
   * The first two files are the TF and target lists shared by every network that follows. Each
   * later file is loaded restricted to those lists.
   */
  private void runFilter() {
    String[] fileList = Settings.argFileList_;
    if (fileList == null  ||  fileList.length < 3) {
      throw new IllegalArgumentException("Specify at least three files: --filter <TFs> <targets> <network> ...");
    }

    String tfList = fileList[0];
    String targetList = fileList[1];

    for (int i = 2; i < fileList.length; i++) {
      String inputFile = fileList[i];

      Network net = new Network();
      net.loadSubnet(inputFile, tfList, targetList, false);

      String outputFile = insertBeforeFileExtension(inputFile, "_filtered");
      net.save(outputFile);
    }
  }

  private void cleanFBgns() {
    String[] fileList = Settings.argFileList_;
    if (fileList == null  ||  fileList.length != 1) {
      throw new RuntimeException("You must specify exactly one input file, use: --fbgn <inputfile>");
    }

    Translator translator = Translator.getInstance();
    translator.toPrimaryFBgn(fileList[0], Settings.argColumn_, Settings.argNumHeaderLines_, Settings.argDelete_);
  }

  private void tests() {
    System.exit(0);
  }

}
