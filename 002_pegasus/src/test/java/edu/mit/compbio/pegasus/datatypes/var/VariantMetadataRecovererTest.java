/*
 * Runs VariantMetadataRecoverer.main on a main VCF and a supporting VCF, then checks how a main
 * record that matches a supporting record on contig, position and alleles takes that record's ID,
 * QUAL, FILTER, INFO and FORMAT fields. Where both give the same INFO key, the main file's value
 * is kept, so DP stays at 10. Supporting-only records are not written, and unmatched main records
 * pass through unchanged. Further runs cover -noID, two samples and sites-only files.
 */
package edu.mit.compbio.pegasus.datatypes.var;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VariantMetadataRecovererTest {

  /**
   * The header of a single-sample VCF; the other cases append a sample or cut the header at
   * FORMAT.
   */
  private static final String HEADER = "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1";

  @Test
  void copiesMetadataOfMatchingRecordsAndHonoursOptions(@TempDir Path dir) throws Exception {
    Path main = dir.resolve("main.vcf");
    Path support = dir.resolve("support.vcf");
    Files.write(main, List.of(
        "##fileformat=VCFv4.2",
        "##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Depth\">",
        HEADER,
        "chr1\t100\t.\tA\tG\t.\t.\tDP=10\tGT\t0/1",
        "chr1\t200\t.\tC\tT\t.\t.\t.\tGT\t1/1",
        "chr2\t50\t.\tG\tA\t.\t.\t.\tGT\t0/1",
        "chr2\t80\t.\tT\tC\t.\t.\t.\tGT\t./."));
    Files.write(support, List.of(
        "##fileformat=VCFv4.2",
        "##INFO=<ID=AF,Number=A,Type=Float,Description=\"Allele frequency\">",
        HEADER,
        "chr1\t100\trs1\tA\tG\t50\tPASS\tDP=12;DB;AF=0.5\tGT:GQ\t0/1:99",
        "chr1\t150\trs9\tT\tC\t20\tPASS\tAF=0.1\tGT:GQ\t0/1:10",
        "chr2\t50\trs3\tG\tA\t30\tPASS\tAF=0.2\tGT:AD:GQ\t0/1::40",
        "chr2\t80\trs4\tT\tC\t10\tPASS\tAF=0.3\tGT:GQ\t0/1:5"));

    Path out = dir.resolve("out.vcf");
    VariantMetadataRecoverer.main(new String[] {main.toString(), support.toString(), out.toString()});
    // The supporting file's AF header line is inserted after the main file's meta lines. chr1:150
    // exists only in the supporting file and is absent from the output. chr2:80 keeps its ./.
    // record, while the supporting file has 0/1 there.
    assertEquals(List.of(
        "##fileformat=VCFv4.2",
        "##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Depth\">",
        "##INFO=<ID=AF,Number=A,Type=Float,Description=\"Allele frequency\">",
        HEADER,
        "chr1\t100\trs1\tA\tG\t50\tPASS\tDP=10;DB;AF=0.5\tGT:GQ\t0/1:99",
        "chr1\t200\t.\tC\tT\t.\t.\t.\tGT\t1/1",
        "chr2\t50\trs3\tG\tA\t30\tPASS\tAF=0.2\tGT:AD:GQ\t0/1::40",
        "chr2\t80\t.\tT\tC\t.\t.\t.\tGT\t./."), Files.readAllLines(out));

    Path noId = dir.resolve("noid.vcf");
    // Index 4 is the first record, after three meta lines and the column header. With -noID the ID
    // stays "." while the other fields are still copied.
    VariantMetadataRecoverer.main(new String[] {"-noID", main.toString(), support.toString(), noId.toString()});
    assertEquals("chr1\t100\t.\tA\tG\t50\tPASS\tDP=10;DB;AF=0.5\tGT:GQ\t0/1:99", Files.readAllLines(noId).get(4));

    // With two samples the records are matched on their alleles.
    Path main2 = dir.resolve("main2.vcf");
    Path support2 = dir.resolve("support2.vcf");
    // The main record's INFO holds only DP=10, so the merged INFO becomes DP=10;DB;AF=0.5.
    Files.write(main2, List.of(HEADER + "\tS2", "chr1\t100\t.\tA\tG\t.\t.\tDP=10\tGT\t0/1\t0/0"));
    Files.write(support2, List.of(HEADER + "\tS2", "chr1\t100\trs1\tA\tG\t50\tPASS\tDB;AF=0.5\tGT\t0/1\t0/0"));
    Path out2 = dir.resolve("out2.vcf");
    VariantMetadataRecoverer.main(new String[] {main2.toString(), support2.toString(), out2.toString()});
    assertEquals("chr1\t100\trs1\tA\tG\t50\tPASS\tDP=10;DB;AF=0.5\tGT\t0/1\t0/0", Files.readAllLines(out2).get(1));

    // A sites-only supporting file, with no FORMAT or samples, is matched on the site alleles, both
    // for a sites-only main file and for a main file with a sample.
    String sitesHeader = HEADER.substring(0, HEADER.indexOf("\tFORMAT"));
    Path sites = dir.resolve("sites.vcf");
    Path mainSites = dir.resolve("mainsites.vcf");
    // chr1:200 has ALT A here but T in mainSites, so it does not match and stays unchanged.
    Files.write(sites, List.of(sitesHeader, "chr1\t100\trs1\tA\tG\t50\tPASS\tDB", "chr1\t200\trs2\tC\tA\t40\tPASS\t."));
    Files.write(mainSites, List.of(sitesHeader, "chr1\t100\t.\tA\tG\t.\t.\tDP=10", "chr1\t200\t.\tC\tT\t.\t.\t."));
    Path outSites = dir.resolve("outsites.vcf");
    VariantMetadataRecoverer.main(new String[] {mainSites.toString(), sites.toString(), outSites.toString()});
    assertEquals(List.of(sitesHeader, "chr1\t100\trs1\tA\tG\t50\tPASS\tDP=10;DB", "chr1\t200\t.\tC\tT\t.\t.\t."),
        Files.readAllLines(outSites));
    // When the main file has a sample, its FORMAT and genotype are kept, because the sites-only
    // record has none to give.
    VariantMetadataRecoverer.main(new String[] {main.toString(), sites.toString(), outSites.toString()});
    assertEquals("chr1\t100\trs1\tA\tG\t50\tPASS\tDP=10;DB\tGT\t0/1", Files.readAllLines(outSites).get(3));
    assertEquals("chr1\t200\t.\tC\tT\t.\t.\t.\tGT\t1/1", Files.readAllLines(outSites).get(4));
  }
}
