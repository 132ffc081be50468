/*
 * Runs each command-line mode end to end through the run helper. A test writes small tab-separated
 * inputs at relative paths, calls Flynet.run, reads the output back and compares it with values
 * worked out by hand. All paths resolve against the working directory, so the tests share and
 * overwrite the same resources folders, and runAndRead deletes the expected output first. The last
 * two tests call genome and expression classes directly instead of a mode.
 */
package edu.mit.compbio.flynet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import edu.mit.compbio.flynet.genome.FlyBase;
import edu.mit.compbio.flynet.genome.Genome;
import edu.mit.compbio.flynet.misc.ExpressionDatasetParser;

/**
 * One test per mode, each run through Flynet.run in the working directory (target/test-work, see
 * the pom), which holds the inputs the test writes.
 */
public class FlynetTest {

  //******** HELPERS **********

  private static void write(String path, String... lines) throws IOException {
    // Creates missing parent folders, so inputs can go into resources trees that do not exist yet.
    Path p = Paths.get(path);
    if (p.getParent() != null) Files.createDirectories(p.getParent());
    Files.write(p, Arrays.asList(lines));
  }

  private static List<String> read(String path) throws IOException {
    return Files.readAllLines(Paths.get(path));
  }

  /** As Flynet.main joins it, without the System.exit of Flynet.error. */
  private static void run(String... args) {
    // A fresh Flynet per call, stored in Settings.flynet_ before run.
    Flynet flynet = new Flynet();
    Settings.flynet_ = flynet;
    flynet.run(args);
  }

  /** Deletes the output, runs Flynet and returns the lines of the output. */
  private static List<String> runAndRead(String output, String... args) throws IOException {
    // Without the delete, a file left by an earlier run would pass even if the mode wrote nothing.
    Files.deleteIfExists(Paths.get(output));
    run(args);
    return read(output);
  }

  private static String stdout(Runnable action) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // The original stream is restored in finally, so a throwing action cannot leave System.out
    // redirected.
    System.setOut(new PrintStream(buffer, true));
    try {
      action.run();
    } finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  /**
   * For outputs where equal weights leave the order open, e.g. TF2→G1 and TF2→G2, both at 0.42667.
   */
  private static List<String> sorted(List<String> lines) {
    List<String> copy = new ArrayList<String>(lines);
    Collections.sort(copy);
    return copy;
  }

  private static void assertRanked(List<String> lines) {
    for (int i = 1; i < lines.size(); i++) {
      assertTrue(Double.parseDouble(lines.get(i - 1).split("\t")[2]) >= Double.parseDouble(lines.get(i).split("\t")[2]),
          "not ranked by weight at line " + (i + 1));
    }
  }


  //******** MODES **********

  @Test
  void unsupervisedNetworkAveragesTheSixFeatures() throws IOException {
    // The weight is the mean of the six feature columns: TF1→G1 gives (0.8 + 0.95 + 4 × 0.64) / 6
    // = 0.71833, and TF2→G3 has only its motif, 0.6 / 6 = 0.1.
    String dir = "resources/input_data/";
    write(dir + "tf.txt", "TF1", "TF2");
    write(dir + "tg.txt", "TF1", "G1", "G2", "G3");
    write(dir + "chip_net.txt", "tf\ttarget", "TF1\tG1", "TF1\tG2");
    write(dir + "motif_regnet_highestconf.txt", "tf\ttarget\tweight", "TF1\tG1\t0.8", "TF2\tG3\t0.6");
    // Identical profiles in all four datasets make the four correlation columns agree. TF1
    // (1,2,3,4) against G1 (1,2,4,3) has squared rank differences summing to 2, so 1 − 6·2/(4·15)
    // = 0.8, squared 0.64. TF2 is TF1 reversed, so TF2→TF1 gets 1.
    for (String name : new String[] {"chrom-tc", "chrom-cl", "rnaseq", "microarray"}) {
      write(dir + name + ".txt", "gene\ts1\ts2\ts3\ts4", "TF1\t1\t2\t3\t4", "TF2\t4\t3\t2\t1", "G1\t1\t2\t4\t3",
          "G2\t2\t1\t3\t4", "G3\t5\t5\t5\t5");
    }

    List<String> lines = runAndRead("integrativeUnsupervised.txt", "--generateUnsup");

    // motif, chip, then the squared rank correlations of chromatinTC, chromatinCL, microarray, RNAseq
    String r2 = "\t0.64000\t0.64000\t0.64000\t0.64000";
    // G3's constant profile yields 0 in every correlation column.
    String none = "\t0.00000\t0.00000\t0.00000\t0.00000";
    // TF1 is also a target, so TF2→TF1 is expected but TF1→TF1 is not.
    assertEquals(sorted(Arrays.asList(
        "TF1\tG1\t0.71833\t0.80000\t0.95000" + r2,
        "TF1\tG2\t0.58500\t0.00000\t0.95000" + r2,
        "TF1\tG3\t0.00833\t0.00000\t0.05000" + none,
        "TF2\tTF1\t0.66667\t0.00000\t0.00000\t1.00000\t1.00000\t1.00000\t1.00000",
        "TF2\tG1\t0.42667\t0.00000\t0.00000" + r2,
        "TF2\tG2\t0.42667\t0.00000\t0.00000" + r2,
        "TF2\tG3\t0.10000\t0.60000\t0.00000" + none)), sorted(lines));
    // Sorting hid the file order, so the ranking is checked on the raw lines.
    assertRanked(lines);
  }

  @Test
  void supervisedNetworkRanksTheReferenceEdgesFirst() throws IOException {
    Random random = new Random(1);
    String dir = "resources/input_data/";
    List<String> tfs = new ArrayList<String>();
    List<String> tgs = new ArrayList<String>();
    for (int i = 0; i < 5; i++) tfs.add("TF" + i);
    for (int i = 0; i < 20; i++) tgs.add("G" + i);
    HashSet<String> redfly = new HashSet<String>();
    // TF(i mod 5) → G(2i) for i = 0..9 gives ten distinct edges, two per TF.
    for (int i = 0; i < 10; i++) redfly.add(tfs.get(i % 5) + "\t" + tgs.get(2 * i));
    write("resources/networks/redfly.txt", redfly.toArray(new String[0]));
    write("resources/networks/redfly_tfs.txt", tfs.toArray(new String[0]));
    write("resources/networks/redfly_tgs.txt", tgs.toArray(new String[0]));
    // the whole universe holds one more TF
    tfs.add("TF5");
    // 6 TFs × 20 targets gives the 120 output edges checked below.
    write(dir + "tf.txt", tfs.toArray(new String[0]));
    write(dir + "tg.txt", tgs.toArray(new String[0]));

    // ChIP finds exactly the reference edges; motifs and expression are noise
    List<String> chip = new ArrayList<String>(redfly);
    chip.add(0, "tf\ttarget");
    write(dir + "chip_net.txt", chip.toArray(new String[0]));
    List<String> motif = new ArrayList<String>();
    motif.add("tf\ttarget\tweight");
    for (int i = 0; i < 20; i++) motif.add(tfs.get(random.nextInt(5)) + "\t" + tgs.get(i) + "\t" + random.nextDouble());
    write(dir + "motif_regnet_highestconf.txt", motif.toArray(new String[0]));
    List<String> genes = new ArrayList<String>(tfs);
    genes.addAll(tgs);
    for (String name : new String[] {"chrom-tc", "chrom-cl", "rnaseq", "microarray"}) {
      List<String> profiles = new ArrayList<String>();
      profiles.add("gene\ts1\ts2\ts3\ts4\ts5\ts6");
      for (String gene : genes) {
        String line = gene;
        for (int s = 0; s < 6; s++) line += "\t" + random.nextDouble();
        profiles.add(line);
      }
      write(dir + name + ".txt", profiles.toArray(new String[0]));
    }

    List<String> network = runAndRead("integrativeSupervised.txt", "--generateSup");

    // 1000 repeats of 10-fold cross validation, intercept and six coefficients each
    List<String> coeffs = read("coeffsCV.txt");
    assertEquals(10000, coeffs.size());
    assertEquals(7, coeffs.get(0).split("\t").length);

    List<String> reference = read("integrativeSupervised_redfly.txt");
    // 5 reference TFs × 20 reference targets = 100 lines; TF5 is outside the reference lists.
    assertEquals(100, reference.size());
    HashSet<String> top = new HashSet<String>();
    // Only ChIP separates the reference edges, so they must take the first ten places.
    for (int i = 0; i < 10; i++) top.add(reference.get(i).split("\t")[0] + "\t" + reference.get(i).split("\t")[1]);
    assertEquals(redfly, top);

    assertEquals(120, network.size());
    // Regulator, target and weight, then the six features.
    assertEquals(9, network.get(0).split("\t").length);
    assertRanked(network);
    for (String line : network) {
      double weight = Double.parseDouble(line.split("\t")[2]);
      assertTrue(weight >= 0.0 && weight <= 1.0, line);
    }
  }

  @Test
  void recoveryRatesCountTheGoldStandardEdgesAmongTheTopEdges() throws IOException {
    write("rec_gold.txt", "A\tx", "A\ty", "B\tz");
    // C is no regulator of the gold standard, so its edge is left out
    write("rec_net1.txt", "A\tx\t0.9", "B\tx\t0.8", "A\ty\t0.7", "B\tz\t0.1", "C\tx\t0.95");
    // Once C is dropped, net1 ranks A→x, B→x, A→y, B→z, so its top 1 to 4 edges hold 1, 1, 2 and 3
    // gold edges, and it stays at 3 after that. net2 hits with B→z and misses with A→z, so it
    // stays at 1.
    write("rec_net2.txt", "B\tz\t0.9", "A\tz\t0.5");
    write("rec_tg.txt", "w");

    // Random expects 3 gold edges × fraction, e.g. 3 × 0.5 = 1.5; the output name comes from the
    // gold standard file.
    List<String> rates = runAndRead("rec_gold_recovery.txt", "--computeRecoveryRates", "--goldStandardNetwork",
        "rec_gold.txt", "rec_net1.txt", "rec_net2.txt");

    // 2 TFs x 3 targets = 6 possible edges
    assertEquals(Arrays.asList(
        "#Fraction_considered\trec_net1.txt\trec_net2.txt\tRandom",
        "0.16666666666666666\t1\t1\t0.5",
        "0.3333333333333333\t1\t1\t1.0",
        "0.5\t2\t1\t1.5",
        "0.6666666666666666\t3\t1\t2.0",
        "0.8333333333333334\t3\t1\t2.5",
        "1.0\t3\t1\t3.0"), rates);

    // the target list adds target w: 2 x 4 = 8 possible edges
    rates = runAndRead("rec_gold_recovery.txt", "--computeRecoveryRates", "--goldStandardNetwork", "rec_gold.txt",
        "--tgFile", "rec_tg.txt", "rec_net1.txt");
    // A header plus one row per possible edge. Row 3/8 = 0.375 has 2 of net1's top 3 edges in the
    // gold standard, against 3 × 0.375 = 1.125 at random.
    assertEquals(9, rates.size());
    assertEquals("0.375\t2\t1.125", rates.get(3));
  }

  @Test
  void enrichmentScoresCoregulatedTargetPairs() throws IOException {
    // g1 and g2 share all their regulators in the supervised network, g1 and g3 in the unsupervised one
    write("resources/networks/integrative/flynet_supervised_0.6.txt", "T1\tg1\t0.9", "T1\tg2\t0.8",
        "T2\tg1\t0.7", "T2\tg2\t0.6", "T2\tg3\t0.5", "T3\tg3\t0.3");
    write("resources/networks/integrative/flynet_unsupervised_0.02.txt", "T1\tg1\t0.9", "T1\tg3\t0.8",
        "T2\tg2\t0.1");
    write("resources/networks/physical/chip_net.txt", "tf\ttarget", "T1\tg1");
    write("resources/networks/physical/motif_net.txt", "T1\tg1\t0.5");
    write("resources/networks/redfly.txt", "T1\tg1");
    write("resources/functional_enrichment/go.txt", "g1\tGO:1", "g1\tGO:2", "g2\tGO:1", "g3\tGO:3");
    // runAndRead clears only the main output, so this delete lets the existence check prove a
    // fresh write.
    Files.deleteIfExists(Paths.get("IntegrativeSup_GO_randomized.txt"));

    // The expected values equal the Jaccard index of the pair's GO sets: g1 {GO:1, GO:2} with g2
    // {GO:1} gives 1/2, and g1 with g3 {GO:3} gives 0.
    List<String> sup = runAndRead("IntegrativeSup_GO.txt", "--computeEnrichment", "GO");

    assertEquals(Arrays.asList("0.5"), sup);
    assertEquals(Arrays.asList("0.0"), read("IntegrativeUnsup_GO.txt"));
    assertTrue(Files.exists(Paths.get("IntegrativeSup_GO_randomized.txt")));
  }

  @Test
  void intersectionAndUnionFoldOverTheNetworks() throws IOException {
    write("ops_n1.txt", "A\tx\t0.9", "A\ty\t0.2", "B\tx\t0.5");
    write("ops_n2.txt", "A\tx\t0.4", "B\tx\t0.7", "C\tz\t0.3");
    // At --wmin 0.45, n1 keeps A→x and B→x, n2 keeps B→x, and n3 keeps both its edges. Only B→x is
    // in all three, at max(0.5, 0.7, 0.6) = 0.7.
    write("ops_n3.txt", "B\tx\t0.6", "C\tz\t0.6");

    // only edges of weight 0.45 or more are loaded; an edge in several networks keeps its largest weight
    assertEquals(Arrays.asList("B\tx\t0.70000"), runAndRead("intersection.txt", "--computeIntersection",
        "--wmin", "0.45", "ops_n1.txt", "ops_n2.txt", "ops_n3.txt"));
    // The union ranks every edge at its largest weight, e.g. A→x at max(0.9, 0.4).
    assertEquals(Arrays.asList("A\tx\t0.90000", "B\tx\t0.70000", "C\tz\t0.60000", "A\ty\t0.20000"),
        runAndRead("union.txt", "--computeUnion", "ops_n1.txt", "ops_n2.txt", "ops_n3.txt"));
  }

  @Test
  void truncKeepsTheTopEdges() throws IOException {
    write("trunc_net.txt", "A\tx\t0.1", "A\ty\t0.9", "B\tx\t0.5", "B\ty\t0.3");

    // Half of four edges keeps the top two, 0.9 and 0.5.
    assertEquals(Arrays.asList("A\ty\t0.90000", "B\tx\t0.50000"),
        runAndRead("trunc_net_trunc.txt", "--trunc", "0.5", "trunc_net.txt"));
  }

  @Test
  void filterKeepsTheEdgesFromListedTfsToListedTargets() throws IOException {
    write("filter_tfs.txt", "A");
    write("filter_tgs.txt", "x", "z");
    // A→y fails the target list and B→x the TF list. A→z has no weight column, comes out at 1.0
    // and ranks above A→x.
    write("filter_net.txt", "A\tx\t0.1", "A\ty\t0.9", "B\tx\t0.5", "A\tz");

    assertEquals(Arrays.asList("A\tz\t1.00000", "A\tx\t0.10000"),
        runAndRead("filter_net_filtered.txt", "--filter", "filter_tfs.txt", "filter_tgs.txt", "filter_net.txt"));
  }

  @Test
  void fbgnMapsAColumnToPrimaryFbgns() throws IOException {
    // FBgn0000001, in twi's third column, maps to twi's FBgn0003900; CG9999, in both the twi and
    // mef rows, maps to both primaries.
    write("resources/flybase/fbgn_annotation_ID_fb_2010_03.tsv", "#", "#", "#", "#", "#",
        "twi\tFBgn0003900\tFBgn0000001,FBgn0000002\tCG2956\tCG9999",
        "bin\tFBgn0045759\t\tCG18647",
        "mef\tFBgn0011656\tFBgn0000003\tCG1429\tCG9999");
    write("fbgn_genes.txt", "value\tid", "1\ttwi", "2\tFBgn0000001", "3\tCG9999", "4\tunknown", "5\tFBgn0045759");

    // --argColumn 1 picks the id column, counted from 0, while the output and log names carry c2;
    // the one header line is copied as it is.
    List<String> mapped = runAndRead("fbgn_genes_mapped_c2.txt", "--fbgn", "--argColumn", "1",
        "--argNumHeaderLines", "1", "fbgn_genes.txt");

    assertEquals(Arrays.asList("value\tid", "1\tFBgn0003900", "2\tFBgn0003900", "3\tFBgn0003900",
        "3\tFBgn0011656", "4\tunknown", "5\tFBgn0045759"), mapped);
    // unknown stays unchanged because --argDelete is off; twi and the primary FBgn0045759 are not
    // logged.
    assertEquals(Arrays.asList("Not_found:\tunknown", "Mapped_to_unique_FBgn:\tFBgn0000001",
        "Mapped_to_multiple_FBgns:\tCG9999"), read("fbgn_genes_log_c2.txt"));
  }

  @Test
  void noModePrintsTheUsage() {
    // No arguments select no mode, so only the usage is printed.
    assertTrue(stdout(() -> run()).startsWith("Usage: java -jar Flynet.jar"));
  }

  @Test
  void wrongInputsEndInTheCodesOwnMessage() {
    // These inputs end in exceptions rather than a process exit, so their messages can be checked.
    assertEquals("The cutoff must be between 0 and 1",
        assertThrows(IllegalArgumentException.class, () -> run("--trunc", "1.5", "net.txt")).getMessage());
    assertEquals("At least two networks are required",
        assertThrows(IllegalArgumentException.class, () -> run("--computeUnion", "net.txt")).getMessage());
    assertTrue(assertThrows(IllegalArgumentException.class, () -> run("--filter", "tfs.txt", "tgs.txt"))
        .getMessage().startsWith("Specify at least three files"));
    assertEquals("ERROR: Unknown enrichment type: KEGG",
        assertThrows(RuntimeException.class, () -> run("--computeEnrichment", "KEGG")).getMessage());
  }


  //******** LIBRARY CALLS **********

  @Test
  void genomeLoadsFromGffAndSurvivesSerialization() throws IOException {
    // IDs placed first, quoted, after Name, and on chromosome Y exercise the attribute parsing.
    write("genes.gff",
        "2L\tFlyBase\tgene\t100\t200\t.\t+\t.\tID=FBgn0000001;Name=a;",
        "2L\tFlyBase\tgene\t300\t400\t.\t+\t.\tID=\"FBgn0000002\";",
        "X\tFlyBase\tgene\t50\t90\t.\t-\t.\tName=c;ID=FBgn0000003;",
        "Y\tFlyBase\tgene\t10\t20\t.\t+\t.\tID=FBgn0000004;");
    Genome genome = new Genome();
    new FlyBase(genome).loadGenes("genes.gff");
    genome.writeSerialization("genome.ser");

    Genome copy = Genome.readSerialization("genome.ser");

    // The quoted ID resolves, so the quotes are not part of the stored ID.
    assertEquals(300, copy.getGene("FBgn0000002").getStart());
    assertEquals(90, copy.getGene("FBgn0000003").getEnd());
    // Y is none of the fifteen predefined chromosomes
    assertEquals(20, copy.getGene("FBgn0000004").getEnd());
    String statistics = stdout(() -> copy.printStatistics());
    assertTrue(statistics.contains("2L\t2\n") && statistics.contains("X\t1\n") && statistics.contains("Y\t1\n"),
        statistics);
  }

  @Test
  void expressionParserWritesDifferentiallyExpressedTargets() throws IOException {
    // target in column 1, expression in columns 4 to 12 (loss: 4 to 9, gain: 10 to 12)
    String pad = "\tx\tx\t";
    // Padding puts the target in column 1; g1 has a second probe row holding only NA.
    write("resources_private/Verhagen/biniou/biniou_expr.txt", "header",
        "g1" + pad + "2\t2\t2\t2\t2\t2\t2\t2\t2",
        "g1" + pad + "NA\tNA\tNA\tNA\tNA\tNA\tNA\tNA\tNA",
        "g2" + pad + "0.1\t0.1\t0.1\t0.1\t0.1\t0.1\t0.1\t0.1\t0.1",
        "g3" + pad + "-1.2\t0\t0\t0\t0\t0\t0\t0\t-0.8");

    new ExpressionDatasetParser().parseBiniou();

    String out = "resources_private/Verhagen/biniou/";
    // the missing values of g1's second probe are left out, so its median is that of the first probe
    assertEquals(Arrays.asList("FBgn0045759\tg1", "FBgn0045759\tg3"), sorted(read(out + "biniou_loss_1.0.txt")));
    assertEquals(Arrays.asList("FBgn0045759\tg1", "FBgn0045759\tg3"), sorted(read(out + "biniou_gain_0.7.txt")));
    // g2, at 0.1 throughout, is in no file; g3 is in gain_0.7 but not in gain_1.0.
    assertEquals(Arrays.asList("FBgn0045759\tg1"), read(out + "biniou_gain_1.0.txt"));
  }

}
