/*
 * Keeps the program's configuration in public static fields that other classes read directly.
 * initializeJsap() must run before parseArguments() or printUsage(), because both use the JSAP
 * parser it builds and stores in jsap_. parseArguments() copies each parsed flag into its field,
 * so an absent flag takes the default registered in initializeJsap(). On a parse error it prints
 * the messages and the usage and throws instead. The fields after the options group are not on the
 * command line and keep their initial values unless other code assigns them.
 */
package edu.mit.compbio.flynet;

import java.util.Iterator;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.UnflaggedOption;

/**
 * Global settings, filled from the command line by parseArguments(). Each call of parseArguments()
 * sets every option field anew, so nothing carries over from an earlier command line.
 */
public class Settings {

  /**
   * Holds the running program; nothing in this class assigns it, and FlynetTest.run sets it before
   * each run.
   */
  public static Flynet flynet_ = null;

  //******** MODES (the first one set runs, see Flynet.run) **********

  public static boolean generateUnsup_ = false;
  public static boolean generateSup_ = false;
  public static boolean computeRecoveryRates_ = false;
  /** Type of functional enrichment (GO, ImaGO, devExpr, PPI or HiC); null = not asked */
  public static String computeEnrichment_ = null;
  public static boolean computeIntersection_ = false;
  public static boolean computeUnion_ = false;
  /** Fraction of top edges kept by --trunc; -1.0 = not given */
  public static double cutoff_ = -1.0;
  public static boolean filter_ = false;
  /**
   * Set by the --fbgn switch, whose id differs from this field's name.
   */
  public static boolean cleanFBgns_ = false;
  public static boolean runTest_ = false;

  //******** OPTIONS **********

  /** Folder that every network and list file is read from */
  public static String networkDir_ = ".";
  /** The file names given after the options */
  public static String[] argFileList_ = new String[0];
  /**
   * Stays null without --goldStandardNetwork, because parseArguments reads it with a null default.
   */
  public static String goldStandardNetwork_ = null;
  /** Target list added to the gold standard's targets; null = none */
  public static String tgFile_ = null;
  /** Edges below this weight are not loaded; -1.0 = not given, all edges are loaded */
  public static double wmin_ = -1.0;
  /** Column translated by --fbgn, 0-based */
  public static int argColumn_ = 0;
  public static int argNumHeaderLines_ = 0;
  /** --fbgn drops the rows whose label is not found instead of keeping them unchanged */
  public static boolean argDelete_ = false;
  /** Value of a feature with no data (FlynetInference) */
  public static double missingValue_ = 0.0;

  //******** SET BY THE CODE (not on the command line) **********

  public static int numRandomized_ = 10;
  public static double coregulationThreshold_ = 0.5;
  /** Read by genome.Genome when it is created */
  public static boolean considerOnlyMainChromosomes_ = false;
  public static String considerOnlyOneChromosome_ = null;

  /**
   * Null until initializeJsap(); parseArguments and printUsage dereference it, so calling either
   * one first throws NullPointerException.
   */
  private static JSAP jsap_ = null;


  //******** PUBLIC METHODS **********

  public static void initializeJsap() {
    // A new parser on each call means a second initializeJsap() replaces the old registrations
    // instead of registering the same ids twice, which JSAP rejects with an exception.
    jsap_ = new JSAP();
    try {
      jsap_.registerParameter(new Switch("generateUnsup", JSAP.NO_SHORTFLAG, "generateUnsup",
          "Infer the unsupervised integrative network."));
      jsap_.registerParameter(new Switch("generateSup", JSAP.NO_SHORTFLAG, "generateSup",
          "Infer the supervised integrative network (coefficients learned on REDfly)."));
      jsap_.registerParameter(new Switch("computeRecoveryRates", JSAP.NO_SHORTFLAG, "computeRecoveryRates",
          "Recovery of the gold standard edges by each of the given networks."));
      // With NO_DEFAULT, an absent --computeEnrichment comes back as null from getString(id,
      // null), the value computeEnrichment_ uses for "not asked"; the type string itself is not
      // checked here.
      jsap_.registerParameter(new FlaggedOption("computeEnrichment", JSAP.STRING_PARSER, JSAP.NO_DEFAULT,
          JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, "computeEnrichment",
          "Functional enrichment of the integrative networks: GO, ImaGO, devExpr, PPI or HiC.").setUsageName("type"));
      jsap_.registerParameter(new Switch("computeIntersection", JSAP.NO_SHORTFLAG, "computeIntersection",
          "Intersection of the given networks, saved as intersection.txt."));
      jsap_.registerParameter(new Switch("computeUnion", JSAP.NO_SHORTFLAG, "computeUnion",
          "Union of the given networks, saved as union.txt."));
      // The default is a string that DOUBLE_PARSER turns into -1.0, the "not given" value of
      // cutoff_. Any other double, including 1.5, passes the parser and is left to the mode to
      // check.
      jsap_.registerParameter(new FlaggedOption("trunc", JSAP.DOUBLE_PARSER, "-1.0",
          JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, "trunc",
          "Cut each given network to this fraction of its top edges.").setUsageName("fraction"));
      jsap_.registerParameter(new Switch("filter", JSAP.NO_SHORTFLAG, "filter",
          "Keep the edges from the TFs in the first file to the targets in the second file, for each further network."));
      jsap_.registerParameter(new Switch("fbgn", JSAP.NO_SHORTFLAG, "fbgn",
          "Map a column of the given file to primary FBgns."));
      jsap_.registerParameter(new Switch("runTest", JSAP.NO_SHORTFLAG, "runTest", "Test switch, exits at once."));

      jsap_.registerParameter(new FlaggedOption("networkDir", JSAP.STRING_PARSER, ".",
          JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, "networkDir",
          "Folder that the networks and gene lists are read from.").setUsageName("dir"));
      jsap_.registerParameter(new FlaggedOption("goldStandardNetwork", JSAP.STRING_PARSER, JSAP.NO_DEFAULT,
          JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, "goldStandardNetwork",
          "Gold standard network (--computeRecoveryRates).").setUsageName("file"));
      jsap_.registerParameter(new FlaggedOption("tgFile", JSAP.STRING_PARSER, JSAP.NO_DEFAULT,
          JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, "tgFile",
          "Target genes added to those of the gold standard (--computeRecoveryRates).").setUsageName("file"));
      // Same -1.0 default as --trunc, read back into wmin_.
      jsap_.registerParameter(new FlaggedOption("wmin", JSAP.DOUBLE_PARSER, "-1.0",
          JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, "wmin",
          "Load only the edges of at least this weight (intersection, union, trunc).").setUsageName("weight"));
      jsap_.registerParameter(new FlaggedOption("argColumn", JSAP.INTEGER_PARSER, "0",
          JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, "argColumn",
          "Column mapped by --fbgn, 0 for the first.").setUsageName("N"));
      jsap_.registerParameter(new FlaggedOption("argNumHeaderLines", JSAP.INTEGER_PARSER, "0",
          JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, "argNumHeaderLines",
          "Header lines copied unchanged by --fbgn.").setUsageName("N"));
      jsap_.registerParameter(new Switch("argDelete", JSAP.NO_SHORTFLAG, "argDelete",
          "--fbgn drops the lines whose label is not found."));
      jsap_.registerParameter(new FlaggedOption("missingValue", JSAP.DOUBLE_PARSER, "0.0",
          JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, "missingValue",
          "Value of a feature with no data (network inference).").setUsageName("value"));
      // GREEDY collects every remaining unflagged token into one list, so all input files go after
      // the options. NOT_REQUIRED lets a command line with no files parse, which the no-mode usage
      // test relies on.
      jsap_.registerParameter(new UnflaggedOption("files", JSAP.STRING_PARSER, JSAP.NO_DEFAULT,
          JSAP.NOT_REQUIRED, JSAP.GREEDY, "Input files of the mode."));

    } catch (Exception e) {
      Flynet.error(e);
    }
  }

  /**
   * On a failed parse nothing is assigned before the throw, so the fields keep the values of the
   * previous call; on success every field below is overwritten.
   */
  public static void parseArguments(String[] args) {
    JSAPResult config = jsap_.parse(args);
    if (!config.success()) {
      for (Iterator errors = config.getErrorMessageIterator(); errors.hasNext();) {
        System.err.println("Error: " + errors.next());
      }
      printUsage();
      // Unknown flags, or values a parser cannot convert such as a non-number after --trunc, end
      // here before any mode runs.
      throw new IllegalArgumentException("Invalid command line arguments");
    }

    generateUnsup_ = config.getBoolean("generateUnsup");
    generateSup_ = config.getBoolean("generateSup");
    computeRecoveryRates_ = config.getBoolean("computeRecoveryRates");
    // Null when absent, since the option has no default.
    computeEnrichment_ = config.getString("computeEnrichment", null);
    computeIntersection_ = config.getBoolean("computeIntersection");
    computeUnion_ = config.getBoolean("computeUnion");
    cutoff_ = config.getDouble("trunc");
    filter_ = config.getBoolean("filter");
    cleanFBgns_ = config.getBoolean("fbgn");
    runTest_ = config.getBoolean("runTest");

    // Never null, because the option's registered default is ".", the current directory.
    networkDir_ = config.getString("networkDir");
    goldStandardNetwork_ = config.getString("goldStandardNetwork", null);
    tgFile_ = config.getString("tgFile", null);
    wmin_ = config.getDouble("wmin");
    argColumn_ = config.getInt("argColumn");
    argNumHeaderLines_ = config.getInt("argNumHeaderLines");
    argDelete_ = config.getBoolean("argDelete");
    missingValue_ = config.getDouble("missingValue");
    // The unflagged "files" list, in command-line order.
    argFileList_ = config.getStringArray("files");
  }

  /**
   * Prints the one-line synopsis from JSAP, then the mode precedence, then JSAP's per-option help;
   * it depends on initializeJsap() having run.
   */
  public static void printUsage() {
    System.out.println("Usage: java -jar Flynet.jar " + jsap_.getUsage());
    System.out.println();
    System.out.println("The first mode given runs: --generateUnsup/--generateSup, --computeRecoveryRates,");
    System.out.println("--computeEnrichment, --computeIntersection/--computeUnion, --trunc, --filter, --fbgn, --runTest.");
    System.out.println();
    System.out.println(jsap_.getHelp());
  }

}
