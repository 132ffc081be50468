/*
 * Checks that SplitReadsByVariantOverlap sends each read of a haplotype BAM to either a
 * var_overlap or a no_var_overlap BAM, judging overlap by the position the master VCF gives for
 * that haplotype. writeInputs builds the VCF and two small BAMs. The tests run main with and
 * without an output directory, with a sample the VCF lacks, and with a VCF that lists contigs in
 * another order than the BAMs, and assertSplit compares the read names in each output.
 */
package edu.mit.compbio.pegasus.sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs SplitReadsByVariantOverlap through main on two coordinate-sorted BAMs, whose contigs carry
 * the haplotype suffix, and a master VCF that places each variant on both haplotypes.
 */
public class SplitReadsByVariantOverlapTest {
    @TempDir
    Path dir;

    /**
     * Shared path of the master VCF; the last test rewrites the file at this path.
     */
    private String vcf;
    private String hapOneBam;
    private String hapTwoBam;

    @BeforeEach
    void writeInputs() throws IOException {
        // chr1: 1 bp variant at 100 on hap one and 102 on hap two, homozygous one at 225/227.
        // chr2: 1 bp variant at 500 on hap one and 440 on hap two.
        vcf = dir.resolve("out.master.vcf").toString();
        Files.writeString(dir.resolve("out.master.vcf"),
            "##fileformat=VCFv4.2\n"
            + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\n"
            + "chr1\t100\t.\tA\tG\t.\tPASS\tS1_HAP_ONE_POS=100;S1_HAP_TWO_POS=102\tGT\t0|1\n"
            + "chr1\t225\t.\tA\tG\t.\tPASS\tS1_HAP_ONE_POS=225;S1_HAP_TWO_POS=227\tGT\t1|1\n"
            + "chr2\t500\t.\tC\tT\t.\tPASS\tS1_HAP_ONE_POS=500;S1_HAP_TWO_POS=440\tGT\t1|0\n");
        // a3 starts just past hap one's variant but covers hap two's position; a4 spans 225 only
        // with its deletion; b6 covers 440 but not 500, a6 500 but not 440.
        hapOneBam = writeBam("hap1.bam", "hap_one",
            "chr1 a1 10 50M", "chr1 a2 80 50M", "chr1 a3 101 50M", "chr1 a4 200 20M10D20M",
            "chr2 a5 300 50M", "chr2 a6 480 50M");
        hapTwoBam = writeBam("hap2.bam", "hap_two",
            "chr1 b1 10 50M", "chr1 b2 60 50M", "chr1 b3 103 50M", "chr1 b4 200 50M",
            "chr2 b5 300 50M", "chr2 b6 400 50M");
    }

    /**
     * Each read is "contig name start cigar", given in coordinate order, since the header declares
     * coordinate sort and the writer is told the input is presorted.
     */
    private String writeBam(String name, String hap, String... reads) {
        SAMFileHeader header = new SAMFileHeader();
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        header.addSequence(new SAMSequenceRecord("chr1_S1_" + hap, 1000));
        header.addSequence(new SAMSequenceRecord("chr2_S1_" + hap, 1000));
        File file = dir.resolve(name).toFile();
        SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, true, file);
        for (String read : reads) {
            String[] f = read.split(" ");
            SAMRecord rec = new SAMRecord(header);
            rec.setReferenceName(f[0] + "_S1_" + hap);
            rec.setReadName(f[1]);
            rec.setAlignmentStart(Integer.parseInt(f[2]));
            rec.setCigarString(f[3]);
            // Bases and qualities match the read length of the CIGAR, e.g. 40 for 20M10D20M, which
            // spans 50 reference bases.
            rec.setReadString("A".repeat(rec.getCigar().getReadLength()));
            rec.setBaseQualityString("I".repeat(rec.getCigar().getReadLength()));
            writer.addAlignment(rec);
        }
        writer.close();
        return file.getPath();
    }

    private static String readNames(Path bam) throws IOException {
        List<String> names = new ArrayList<>();
        try (SamReader reader = SamReaderFactory.makeDefault().open(bam.toFile())) {
            for (SAMRecord rec : reader) {
                names.add(rec.getReadName());
            }
        }
        // Names in file order, comma-joined.
        return String.join(",", names);
    }

    private static void assertSplit(Path outDir) throws IOException {
        // a2 (80-129) covers 100 and a6 (480-529) covers 500; a3 (101-150) covers hap two's 102
        // but not hap one's 100; a4 (200-249) passes 225 inside its deletion at 220-229.
        assertEquals("a2,a6", readNames(outDir.resolve("hap1.var_overlap.bam")));
        assertEquals("a1,a3,a4,a5", readNames(outDir.resolve("hap1.no_var_overlap.bam")));
        // b2 (60-109) covers 102, b4 (200-249) covers 227 and b6 (400-449) covers 440; b3
        // (103-152) just misses 102.
        assertEquals("b2,b4,b6", readNames(outDir.resolve("hap2.var_overlap.bam")));
        assertEquals("b1,b3,b5", readNames(outDir.resolve("hap2.no_var_overlap.bam")));
    }

    @Test
    void splitsReadsOfBothHaplotypesNextToTheirInputs() throws IOException {
        SplitReadsByVariantOverlap.main(new String[] {"-vcfFile", vcf, "-sampleName", "S1",
            "-inputHapOneBAM", hapOneBam, "-inputHapTwoBAM", hapTwoBam});
        // Without -outputDir the outputs go beside each input, named from its base, e.g. hap1.bam
        // to hap1.var_overlap.bam.
        assertSplit(dir);
    }

    @Test
    void writesIntoTheOutputDir() throws IOException {
        Path out = Files.createDirectory(dir.resolve("sout"));
        SplitReadsByVariantOverlap.main(new String[] {"-vcfFile", vcf, "-sampleName", "S1",
            "-inputHapOneBAM", hapOneBam, "-inputHapTwoBAM", hapTwoBam, "-outputDir", out.toString()});
        assertSplit(out);
    }

    @Test
    void missingSampleFailsTheRun() throws IOException, InterruptedException {
        // main exits on the failure, so it runs in its own JVM to read the exit status.
        Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), SplitReadsByVariantOverlap.class.getName(),
            "-vcfFile", vcf, "-sampleName", "S2", "-inputHapOneBAM", hapOneBam, "-inputHapTwoBAM", hapTwoBam)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // S2 is not in the VCF, and the test expects a nonzero exit status for it.
        assertNotEquals(0, run.waitFor());
    }

    @Test
    void findsTheVariantsOfAContigTheVcfListsBeforeTheBamsFirstContig() throws IOException {
        // Seeking chr1 passes over chr2, whose 123 records fill more than one read buffer, so the
        // seek back to chr2 goes through the index built on the way.
        StringBuilder text = new StringBuilder("##fileformat=VCFv4.2\n"
            + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\n"
            + "chr2\t500\t.\tC\tT\t.\tPASS\tS1_HAP_ONE_POS=500;S1_HAP_TWO_POS=440\tGT\t1|0\n");
        // Adds 122 chr2 records at 600-721 on both haplotypes, past the last chr2 read, which ends
        // at 529, so the expected split is unchanged.
        for (int pos = 600; pos < 722; pos++) {
            text.append("chr2\t" + pos + "\t.\tC\tT\t.\tPASS\tS1_HAP_ONE_POS=" + pos + ";S1_HAP_TWO_POS=" + pos + "\tGT\t1|0\n");
        }
        text.append("chr1\t100\t.\tA\tG\t.\tPASS\tS1_HAP_ONE_POS=100;S1_HAP_TWO_POS=102\tGT\t0|1\n"
            + "chr1\t225\t.\tA\tG\t.\tPASS\tS1_HAP_ONE_POS=225;S1_HAP_TWO_POS=227\tGT\t1|1\n");
        Files.writeString(dir.resolve("out.master.vcf"), text);
        SplitReadsByVariantOverlap.main(new String[] {"-vcfFile", vcf, "-sampleName", "S1",
            "-inputHapOneBAM", hapOneBam, "-inputHapTwoBAM", hapTwoBam});
        assertSplit(dir);
    }
}
