/*
 * Builds two small BAM files, one per haplotype, of 20-base reads over all-T contigs carrying
 * planted variants. It writes a matching VCF, runs AllelicCountGenerator.main on them, and checks
 * the VarCov, SNPCov and REMC outputs line by line. Each VCF record sets S1_HAP_ONE_POS and
 * S1_HAP_TWO_POS to its own position, since the haplotype sequences share coordinates. A read name
 * present in both BAMs stands for a read aligned to both haplotypes.
 */
package edu.mit.compbio.pegasus.allelic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AllelicCountGeneratorTest {

    private static final int LENGTH = 200;

    @TempDir
    Path dir;

    private static SAMFileHeader header(String hap) {
        SAMFileHeader header = new SAMFileHeader();
        // Coordinate order is needed for the BAM index the factory is asked to create.
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        header.addSequence(new SAMSequenceRecord("chr1_S1_" + hap, LENGTH));
        header.addSequence(new SAMSequenceRecord("chr2_S1_" + hap, LENGTH));
        return header;
    }

    private static char[] sequence() {
        // Index 0 is unused, so bases[p] is the base at 1-based position p, matching alignment
        // starts.
        char[] bases = new char[LENGTH + 1];
        Arrays.fill(bases, 'T');
        return bases;
    }

    /** A 20-base read taken from the sequence at start; base qualities 30, or 5 at lowQualPos. */
    private static SAMRecord read(SAMFileHeader header, String contig, String name,
                                  char[] bases, int start, int lowQualPos) {
        // A lowQualPos of −1 matches no position, which leaves every quality at 30.
        SAMRecord read = new SAMRecord(header);
        read.setReadName(name);
        read.setReferenceName(contig);
        read.setAlignmentStart(start);
        read.setCigarString("20M");
        read.setMappingQuality(60);
        byte[] readBases = new byte[20];
        byte[] quals = new byte[20];
        for (int i = 0; i < 20; i++) {
            readBases[i] = (byte)bases[start + i];
            quals[i] = (byte)(start + i == lowQualPos ? 5 : 30);
        }
        read.setReadBases(readBases);
        read.setBaseQualities(quals);
        return read;
    }

    @Test
    void countsReadsOfBothHaplotypesIntoVarCovSnpCovAndRemc() throws Exception {
        char[] hapOne = sequence();
        char[] hapTwo = sequence();
        char[] hapOneChr2 = sequence();
        char[] hapTwoChr2 = sequence();
        hapOne[50] = 'A';                     // phased het SNP A>G 0|1
        hapTwo[50] = 'G';
        hapOne[150] = 'A';                    // het deletion AC>A 0|1
        hapOne[151] = 'C';
        hapTwo[150] = 'A';
        hapOneChr2[30] = 'A';                 // unphased het SNP C>A 1/0
        hapTwoChr2[30] = 'C';                 // (hom SNP C>T at 100 reads the filler T)

        SAMFileHeader headerOne = header("hap_one");
        SAMFileHeader headerTwo = header("hap_two");
        // With presorted=false, makeBAMWriter sorts the records itself, so alignments below are
        // added out of order.
        SAMFileWriterFactory factory = new SAMFileWriterFactory().setCreateIndex(true);
        try (SAMFileWriter one = factory.makeBAMWriter(headerOne, false, dir.resolve("hap1.bam").toFile());
             SAMFileWriter two = factory.makeBAMWriter(headerTwo, false, dir.resolve("hap2.bam").toFile())) {
            String contigOne = "chr1_S1_hap_one";
            String contigTwo = "chr1_S1_hap_two";
            // a0 to a2 start at 40 to 42 and, being 20 bases long, cover position 50. With "both",
            // hap one has four A reads, and b0 and b1 give hap two its two G reads: the 4 and 2 in
            // the outputs.
            for (int i = 0; i < 3; i++) {
                one.addAlignment(read(headerOne, contigOne, "a" + i, hapOne, 40 + i, -1));
            }
            // "low" covers 50 with base quality 5 there, so it lands in the low-quality column
            // rather than in the counts.
            one.addAlignment(read(headerOne, contigOne, "low", hapOne, 45, 50));
            // aligned to both haplotypes, carrying the hap-one base
            one.addAlignment(read(headerOne, contigOne, "both", hapOne, 41, -1));
            two.addAlignment(read(headerTwo, contigTwo, "both", hapOne, 41, -1));
            for (int i = 0; i < 2; i++) {
                two.addAlignment(read(headerTwo, contigTwo, "b" + i, hapTwo, 42 + i, -1));
                // h0 and h1 cover position 100 with T, giving two hap-one reads for the hom SNP
                // and none on hap two.
                one.addAlignment(read(headerOne, contigOne, "h" + i, hapOne, 90 + i, -1));
                one.addAlignment(read(headerOne, contigOne, "i" + i, hapOne, 140 + i, -1));
            }
            // j0 covers 150 and 151 with A then T, the deletion allele, giving hap two its one
            // read.
            two.addAlignment(read(headerTwo, contigTwo, "j0", hapTwo, 135, -1));
            // aligned to both haplotypes, matching the deletion's unique base and the shared one
            one.addAlignment(read(headerOne, contigOne, "both2", hapOne, 141, -1));
            two.addAlignment(read(headerTwo, contigTwo, "both2", hapOne, 141, -1));
            one.addAlignment(read(headerOne, "chr2_S1_hap_one", "k0", hapOneChr2, 20, -1));
            // k1 has quality 5 at position 30, so chr2's line counts 1 hap-one read and 0 hap-two
            // reads.
            two.addAlignment(read(headerTwo, "chr2_S1_hap_two", "k1", hapTwoChr2, 21, 30));
        }
        // %1$d repeats the single argument, so both haplotype positions equal the VCF position.
        String info = "\tPASS\tS1_HAP_ONE_POS=%1$d;S1_HAP_TWO_POS=%1$d\t";
        Files.write(dir.resolve("master.vcf"), List.of(
            "##fileformat=VCFv4.1",
            "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1",
            "chr1\t50\trs1\tA\tG\t." + String.format(info, 50) + "GT:HP\t0|1:45-1,45-2",
            "chr1\t100\trs2\tC\tT\t." + String.format(info, 100) + "GT\t1|1",
            "chr1\t150\trs3\tAC\tA\t." + String.format(info, 150) + "GT:HP\t0|1:1,2",
            "chr2\t30\trs4\tC\tA\t." + String.format(info, 30) + "GT\t1/0"));

        AllelicCountGenerator.main(new String[] {
            "-vcfFile", dir.resolve("master.vcf").toString(), "-sampleName", "S1",
            "-inputHapOneBAM", dir.resolve("hap1.bam").toString(),
            "-inputHapTwoBAM", dir.resolve("hap2.bam").toString(),
            "-outputDir", dir.toString(), "-outputVarCovFile", "s1.varcov", "-verboseVarCov",
            "-outputSNPCovFile", "s1.snpcov", "-outputSNPCovAssay", "DNase",
            "-outputSNPCovCellLine", "GM12878", "-outputSNPCovProcessing", "raw",
            "-outputREMCFile", "s1.remc"});

        List<String> varCov = Files.readAllLines(dir.resolve("s1.varcov"));
        // A header plus one line per VCF record.
        assertEquals(5, varCov.size());
        assertEquals("chr1\t50\trs1\tA\tA\tG\t0|1\t4\t2\t50\t50\t1_a0@1_a1@1_a2@1_both\t1_b0@1_b1"
                     + "\tHP=45-1,45-2\t0\t1\t.\t1_low\t4\t0\t2\t0\t0", varCov.get(1));
        assertEquals("chr1\t100\trs2\tC\tT\tT\t1|1\t2\t0\t100\t100\t1_h0@1_h1\t.\t.\t0\t0\t.\t.\t0\t0\t0\t2\t0",
                     varCov.get(2));
        assertEquals("chr1\t150\trs3\tAC\tAC\tA\t0|1\t2\t1\t150\t150\t1_i0@1_i1\t1_j0\t.\t1\t0\t1_both2\t.\t0\t0\t0\t0\t0",
                     varCov.get(3));
        assertEquals("chr2\t30\trs4\tC\tA\tC\t1/0\t1\t0\t30\t30\t1_k0\t.\t.\t0\t1\t.\t1_k1\t1\t0\t0\t0\t0",
                     varCov.get(4));

        List<String> snpCov = Files.readAllLines(dir.resolve("s1.snpcov"));
        // Four lines and no header line; the last one is rs4.
        assertEquals(4, snpCov.size());
        assertEquals("chr1\t50\trs1\t4\t0\t2\t0\t0\tA\tA\tG\tL\tR\t4\t2\tDNase\tGM12878\traw\t."
                     + "\t1_a0@1_a1@1_a2@1_both\t1_b0@1_b1\t.", snpCov.get(0));
        assertEquals("chr2\t30\trs4\t1\t0\t0\t0\t0\tC\tA\tC\tA\tA\t1\t0\tDNase\tGM12878\traw\t.\t1_k0\t\t.",
                     snpCov.get(3));

        List<String> remc = Files.readAllLines(dir.resolve("s1.remc"));
        assertEquals(5, remc.size());
        assertEquals("chromosome", remc.get(0).split("\t")[0]);
        // Start 49 and end 50 give position 50 in zero-based half-open form, and the two-base rs3
        // spans 149 to 151. The first 0.67 and 0.33 agree with 4/6 and 2/6.
        assertEquals("chr1\t49\t50\t4\t2\tA\tG\t0.6875000000000002\tNA\t0.67\t0.33\t0.33\trs1\t44\t+1",
                     remc.get(1));
        assertEquals("chr1\t149\t151\t2\t1\tAC\tA\t1.0\tNA\t0.67\t0.33\t0.33\trs3\t149\t+1", remc.get(3));
    }
}
