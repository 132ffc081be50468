/*
 * Checks VarCovMerger.main in each of its input modes by writing replicate files to a temporary
 * directory and comparing the output file line by line. In every call the input paths come before
 * the output path, and any mode option is placed first; only -contigs comes after the output path.
 * The merge results show the rules: counts of a site found in several files are added, read names
 * are joined with "@", and rows come out sorted by contig and then by position. A single input is
 * copied unchanged.
 */
package edu.mit.compbio.pegasus.allelic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.mit.compbio.pegasus.util.GenomicUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs VarCovMerger through main on files in the layouts AllelicCountGenerator writes: the SNPCov
 * result table with its header (default mode), the VarCov file with its header (-inputSNPCov) and
 * the headerless per-SNP records (-inputBCMCov).
 */
class VarCovMergerTest {

    /**
     * Fourteen VarCov columns, one for each field that varCov() builds.
     */
    private static final String MAIN_HEADER = "#CONTIG\tPOS\tID\tREF\tALLELE_HAP_ONE\tALLELE_HAP_TWO"
        + "\tGT\tCOUNT_HAP_ONE\tCOUNT_HAP_TWO\tPOS_HAP_ONE\tPOS_HAP_TWO\tREAD_NAMES_HAP_ONE"
        + "\tREAD_NAMES_HAP_TWO\tINFO";

    /**
     * The nine extra columns of a verbose VarCov file; when one input carries them, the merged
     * file takes this header.
     */
    private static final String VERBOSE_HEADER = MAIN_HEADER + "\tCOUNT_UNCERTAIN\tCOUNT_LOW_QUAL"
        + "\tREAD_NAMES_UNCERTAIN\tREAD_NAMES_LOW_QUAL\tSNP_NUM_A\tSNP_NUM_C\tSNP_NUM_G\tSNP_NUM_T\tSNP_NUM_N";

    /**
     * Fifteen columns of the SNPCov result table, with one row per SNP.
     */
    private static final String RESULT_HEADER = "chromosome\tstart\tend\tAllele1.Reads.count"
        + "\tAllele2.Reads.count\tAllele1\tAllele2\tP.Values\tFDR\tFraction.Allele1"
        + "\tFraction.Allele2\tFraction.Difference\trsID\tPhasing.Block.Start\tPhasing.Orientation";

    @TempDir
    Path dir;

    private String write(String name, String... lines) throws IOException {
        Path file = dir.resolve(name);
        Files.write(file, Arrays.asList(lines));
        return file.toString();
    }

    private static String row(String... fields) {
        return String.join("\t", fields);
    }

    /**
     * Builds a VarCov row where the ID is "rs" plus the position, the position fills both
     * haplotype position columns, and the hap-two read names and INFO are ".".
     */
    private static String varCov(String contig, String pos, String one, String two, String reads) {
        return row(contig, pos, "rs" + pos, "A", "A", "G", "0|1", one, two, pos, pos, reads, ".", ".");
    }

    @Test
    void defaultModeMergesResultRowsWithTheirOwnPValue() throws IOException {
        // rs1 appears in both files, so its counts add to 5+7=12 and 3+3=6. Its fractions are
        // recomputed as 12/18 → 0.67 and 6/18 → 0.33, and its FDR becomes ".". Rows found in only
        // one file keep their own p-value and "NA".
        String in1 = write("a.txt", RESULT_HEADER,
            row("chr1", "99", "100", "5", "3", "A", "G", "0.7265625", "NA", "0.62", "0.38", "0.25", "rs1", "99", "+1"),
            row("chr1", "299", "300", "2", "2", "C", "T", "1.0", "NA", "0.5", "0.5", "0", "rs3", "299", "+1"));
        String in2 = write("b.txt", RESULT_HEADER,
            row("chr1", "99", "100", "7", "3", "A", "G", "0.34375", "NA", "0.7", "0.3", "0.4", "rs1", "99", "+1"),
            row("chr2", "49", "50", "4", "0", "G", "A", "0.125", "NA", "1", "0", "1", "rs5", "49", "-1"));
        String out = dir.resolve("out").toString();

        VarCovMerger.main(new String[] {in1, in2, out});

        // The expected p-value is computed with the same helper, so the test does not depend on
        // the printed digits of the binomial test.
        String pValue = String.valueOf(GenomicUtils.binomialPValue(12, 6, false));
        assertEquals(Arrays.asList(RESULT_HEADER,
            row("chr1", "99", "100", "12", "6", "A", "G", pValue, ".", "0.67", "0.33", "0.33", "rs1", "99", "+1"),
            row("chr1", "299", "300", "2", "2", "C", "T", "1.0", "NA", "0.5", "0.5", "0", "rs3", "299", "+1"),
            row("chr2", "49", "50", "4", "0", "G", "A", "0.125", "NA", "1", "0", "1", "rs5", "49", "-1")),
            Files.readAllLines(Path.of(out)));
    }

    @Test
    void snpCovModeMergesVarCovRowsAfterTheHeader() throws IOException {
        // chr1:100 is present in both files and merges to 12 and 6. Its read names are joined in
        // file order, giving 1_a@1_b@1_x, and the verbose columns come from the second file.
        // chr1:200 and chrX:10 come only from the second file and keep their extra columns.
        String in1 = write("a.txt", MAIN_HEADER,
            varCov("chr1", "100", "5", "3", "1_a@1_b"),
            varCov("chr1", "300", "2", "2", "1_d"),
            varCov("chr2", "50", "4", "0", "1_e"));
        // the second replicate was counted with -verboseVarCov
        String in2 = write("b.txt", VERBOSE_HEADER,
            varCov("chr1", "100", "7", "3", "1_x") + "\t1\t0\t1_u\t.\t7\t0\t3\t0\t0",
            varCov("chr1", "200", "1", "1", ".") + "\t0\t0\t.\t.\t1\t0\t1\t0\t0",
            varCov("chrX", "10", "1", "0", "1_w") + "\t0\t0\t.\t.\t1\t0\t0\t0\t0");
        String out = dir.resolve("out").toString();

        // -inputSNPCov comes before the inputs, and the output path is the last positional
        // argument.
        VarCovMerger.main(new String[] {"-inputSNPCov", in1, in2, out});

        assertEquals(Arrays.asList(VERBOSE_HEADER,
            varCov("chr1", "100", "12", "6", "1_a@1_b@1_x") + "\t1\t0\t1_u\t.\t7\t0\t3\t0\t0",
            varCov("chr1", "200", "1", "1", ".") + "\t0\t0\t.\t.\t1\t0\t1\t0\t0",
            varCov("chr1", "300", "2", "2", "1_d"),
            varCov("chr2", "50", "4", "0", "1_e"),
            varCov("chrX", "10", "1", "0", "1_w") + "\t0\t0\t.\t.\t1\t0\t0\t0\t0"),
            Files.readAllLines(Path.of(out)));
    }

    @Test
    void contigsOptionSetsTheContigOrder() throws IOException {
        // Lexical order would put chr1 first, but -contigs lists chr2 before chr1, so chr2:10 is
        // written first. chr1:100 still merges to 2+3=5 and 0+1=1.
        String in1 = write("a.txt", MAIN_HEADER,
            varCov("chr2", "10", "1", "1", "1_p"),
            varCov("chr1", "100", "2", "0", "1_r"));
        String in2 = write("b.txt", MAIN_HEADER,
            varCov("chr1", "100", "3", "1", "1_s"));
        String out = dir.resolve("out").toString();

        VarCovMerger.main(new String[] {"-inputSNPCov", in1, in2, out, "-contigs", "chr2", "chr1"});

        assertEquals(Arrays.asList(MAIN_HEADER,
            varCov("chr2", "10", "1", "1", "1_p"),
            varCov("chr1", "100", "5", "1", "1_r@1_s")),
            Files.readAllLines(Path.of(out)));
    }

    /**
     * Builds a headerless per-SNP record of 22 fields: the count in field 3, the haplotype counts
     * in fields 13 and 14, the assay name in field 15 and the read names in field 19.
     */
    private static String snp(String pos, String a, String one, String two, String assay, String reads) {
        return row("chr1", pos, "rs" + pos, a, "0", "0", "0", "0", "A", "A", "G", "L", "R", one, two,
            assay, "GM12878", "proc", ".", reads, "", ".");
    }

    @Test
    void bcmCovModeMergesThreeHeaderlessFilesPairwise() throws IOException {
        // chr1:100 is in all three files, chr1:200 only in the third and chr1:300 only in the
        // first.
        String in1 = write("a.txt", snp("100", "5", "5", "3", "rep1", "1_a"), snp("300", "2", "2", "2", "rep1", "1_d"));
        // rows of in2 and in3 may end in empty columns, here an empty last column
        String in2 = write("b.txt", snp("100", "7", "7", "3", "rep2", "1_x").replaceAll("\\.$", ""));
        String in3 = write("c.txt", snp("100", "1", "1", "1", "rep3", "1_m"),
            snp("200", "1", "1", "0", "rep3", "1_o").replaceAll("\\.$", ""));
        String out = dir.resolve("out").toString();

        // A site in all three files gets its count summed to 5+7+1=13 and its haplotype counts
        // summed to 13.0 and 7.0. It also gets a MERGED_COUNTS= column listing each file's pair. A
        // site missing from some files keeps its own fields and gets a column with 0.0:0.0 for
        // each absent file. Every row's assay becomes rep1_2_3.
        VarCovMerger.main(new String[] {"-inputBCMCov", in1, in2, in3, out});

        assertEquals(Arrays.asList(
            row("chr1", "100", "rs100", "13", "0", "0", "0", "0", "A", "A", "G", "L", "R", "13.0", "7.0",
                "rep1_2_3", "GM12878", "proc", ".", "1_a@1_x@1_m", "", ".", "MERGED_COUNTS=5:3;7:3;1:1"),
            snp("200", "1", "1", "0", "rep1_2_3", "1_o").replaceAll("\\.$", "") + "\t0.0:0.0;0.0:0.0;1:0",
            snp("300", "2", "2", "2", "rep1_2_3", "1_d") + "\t2:2;0.0:0.0;0.0:0.0"),
            Files.readAllLines(Path.of(out)));
    }

    @Test
    void oneInputIsCopied() throws IOException {
        // With one input the output must equal it line for line.
        String in = write("a.txt", snp("100", "5", "5", "3", "rep1", "1_a"));
        String out = dir.resolve("out").toString();

        VarCovMerger.main(new String[] {"-inputBCMCov", in, out});

        assertEquals(Files.readAllLines(Path.of(in)), Files.readAllLines(Path.of(out)));
    }
}
