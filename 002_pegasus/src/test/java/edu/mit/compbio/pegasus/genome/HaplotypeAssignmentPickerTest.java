/*
 * Runs HaplotypeAssignmentPicker on small VCFs and checks the per-input assigned and omitted files
 * and the master VCF of compound records. Each run uses sample S1 and seed 7. Assigned records
 * carry FORMAT GT:GTORI:PGTA, and the tests read the chosen genotype from PGTA. Overlapping
 * variants must land on opposite haplotypes, or be merged into one compound record whose INFO
 * lists its members. Records of one phase set keep their relative phase. The last two tests build
 * the picker directly so that its PegasusException can be asserted.
 */
package edu.mit.compbio.pegasus.genome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.mit.compbio.pegasus.util.PegasusException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs HaplotypeAssignmentPicker through main on VCFs written here. The random choices depend on
 * the seed, so the checks compare haplotypes between records rather than fixed genotypes.
 */
class HaplotypeAssignmentPickerTest {

    /**
     * Meta lines shared by every test VCF; they declare GT and the HP phase-set field.
     */
    private static final String META = "##fileformat=VCFv4.2\n"
        + "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">\n"
        + "##FORMAT=<ID=HP,Number=.,Type=String,Description=\"Phase set\">\n";
    private static final String COLUMNS = "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT";

    @TempDir
    Path dir;

    /**
     * Writes a VCF where each contig gets a length-1000 header line. Spaces become tabs, so
     * samples and records can be written with spaces.
     */
    private String vcf(String name, String contigs, String samples, String... records) throws IOException {
        StringBuilder text = new StringBuilder(META);
        for (String contig : contigs.split(" ")) {
            text.append("##contig=<ID=").append(contig).append(",length=1000>\n");
        }
        text.append(COLUMNS).append('\t').append(samples.replace(' ', '\t')).append('\n');
        for (String record : records) {
            text.append(record.replace(' ', '\t')).append('\n');
        }
        Path file = dir.resolve(name);
        Files.writeString(file, text);
        return file.toString();
    }

    /**
     * Creates the output directory, then runs with -sampleName S1, -seed 7 and -outputDir,
     * followed by the test's own options and inputs.
     */
    private void run(String... args) throws IOException {
        Files.createDirectories(dir.resolve("out"));
        List<String> all = new ArrayList<>(Arrays.asList("-sampleName", "S1", "-seed", "7",
            "-outputDir", dir.resolve("out").toString()));
        all.addAll(Arrays.asList(args));
        HaplotypeAssignmentPicker.main(all.toArray(new String[0]));
    }

    private List<String> lines(String name) throws IOException {
        return Files.readAllLines(dir.resolve("out").resolve(name));
    }

    /** Records of an output file by ID, as their columns. */
    private Map<String, String[]> records(String name) throws IOException {
        // The map is keyed by the ID column, so records with ID "." overwrite one another. A
        // LinkedHashMap keeps file order, which the keySet comparisons rely on.
        Map<String, String[]> byId = new LinkedHashMap<>();
        for (String line : lines(name)) {
            if (!line.startsWith("#")) {
                String[] fields = line.split("\t");
                byId.put(fields[2], fields);
            }
        }
        return byId;
    }

    /** PGTA of the sample column: the assigned genotype. */
    private static String pgta(String[] record, int column) {
        // PGTA is the third subfield because the assigned FORMAT is GT:GTORI:PGTA.
        return record[column].split(":")[2];
    }

    /** The haplotype (0 or 1) that carries the ALT allele of a heterozygous assignment. */
    private static int altHaplotype(String genotype) {
        // For example, "0|1" gives 1 and "1|0" gives 0.
        return genotype.charAt(0) == '0' ? 1 : 0;
    }

    @Test
    void deletionOverlappingSnpEndsOnTheOtherHaplotypeAsOneCompoundRecord() throws IOException {
        // S1 is the middle sample, at column 10. The deletion m2 covers bases 20–23, so it
        // overlaps the SNP m3 at 22.
        String input = vcf("m.vcf", "chr1", "S0 S1 S2",
            "chr1 10 m1 A G 50 PASS . GT 1/1 0/1 0/0",
            "chr1 20 m2 ACGT A 40 PASS . GT 0/1 0/1 1/1",
            "chr1 22 m3 G T 30 PASS . GT 0/0 0/1 0/1",
            "chr1 50 g1 ACG A 50 PASS . GT 0/0 1|0 0/0",
            "chr1 50 g2 A AT 50 PASS . GT 0/0 1|0 0/0",
            "chr1 51 g3 C G 40 PASS . GT 0/0 0|1 0/0");

        run(input);

        Map<String, String[]> assigned = records("m.assigned.vcf");
        assertEquals(altHaplotype(pgta(assigned.get("m2"), 10)), 1 - altHaplotype(pgta(assigned.get("m3"), 10)));
        // The other samples keep their GT, as GTORI too, and get no assignment.
        assertEquals("GT:GTORI:PGTA", assigned.get("m1")[8]);
        assertEquals("1/1:1/1:.", assigned.get("m1")[9]);
        assertEquals("0/0:0/0:.", assigned.get("m1")[11]);

        // The master file holds only S1, and its last four lines are the column header followed by
        // m1, the m2/m3 compound and the position-50 compound.
        List<String> master = lines("master.S1.hap_asgn.vcf");
        assertEquals(COLUMNS + "\tS1", master.get(master.size() - 4));
        List<String[]> records = new ArrayList<>();
        for (String line : master.subList(master.size() - 3, master.size())) {
            records.add(line.split("\t"));
        }
        assertEquals("m1", records.get(0)[2]);
        assertEquals(10, records.get(0).length);
        String[] compound = records.get(1);
        // The compound takes m2's REF ACGT at 20. Replacing base 22 (G) with m3's T gives the
        // allele ACTT, and m2's deletion gives A.
        assertEquals(Arrays.asList("chr1", "20", "ACGT"), Arrays.asList(compound[0], compound[1], compound[3]));
        assertEquals(new HashSet<>(Arrays.asList("ACTT", "A")), new HashSet<>(Arrays.asList(compound[4].split(","))));
        assertTrue(compound[7].startsWith("CMPND_VAR_IDS=m2,m3;CMPND_VAR_POS=20,22;"), compound[7]);
        assertEquals("1/2:1/2", compound[9]);
        // Two length-changing alleles at one position on one haplotype, the SNP on the other.
        String[] sameStart = records.get(2);
        // On one haplotype, g1 turns ACG into A and g2 then inserts T, giving AT. On the other
        // haplotype, g3 changes base 51 from C to G, giving AGG.
        assertEquals(Arrays.asList("50", "ACG", "AT,AGG", "1/2:1/2"),
            Arrays.asList(sameStart[1], sameStart[3], sameStart[4], sameStart[9]));
    }

    @Test
    void recordsOfOnePhaseSetAreFlippedTogether() throws IOException {
        // a1, a2 and a4 carry their ALT on phase 7-2, written in either order; the deletion a3
        // overlaps a4. The deletion a5 overlaps a6 of its own phase set, whose a7 lies beyond b1.
        // p1 has a PGTA key but no value for it.
        String input = vcf("hp.vcf", "chr1", "S1",
            "chr1 10 a1 A G 50 PASS . GT:HP 0|1:7-1,7-2",
            "chr1 15 a2 C T 50 PASS . GT:HP 1|0:7-2,7-1",
            "chr1 20 a3 ACGT A 60 PASS . GT 0/1",
            "chr1 22 a4 G T 30 PASS . GT:HP 0|1:7-1,7-2",
            "chr1 40 a5 ACGT A 50 PASS . GT:HP 1|0:9-1,9-2",
            "chr1 41 a6 C T 50 PASS . GT:HP 0|1:9-1,9-2",
            "chr1 50 b1 G A 50 PASS . GT 0/1",
            "chr1 60 a7 C T 50 PASS . GT:HP 1|0:9-1,9-2",
            "chr1 80 p1 G C 50 PASS . GT:PGTA 0/1");

        // a1 and a2 list their HP phases in opposite order but both put ALT on phase 7-2, so they
        // must share a genotype with a4. a3 must go opposite, and p1 still gets three subfields.
        run(input);

        Map<String, String[]> assigned = records("hp.assigned.vcf");
        String setGenotype = pgta(assigned.get("a1"), 9);
        assertEquals(setGenotype, pgta(assigned.get("a2"), 9));
        assertEquals(setGenotype, pgta(assigned.get("a4"), 9));
        assertEquals(1 - altHaplotype(setGenotype), altHaplotype(pgta(assigned.get("a3"), 9)));
        assertEquals(pgta(assigned.get("a5"), 9), pgta(assigned.get("a7"), 9));
        assertEquals("GT:GTORI:PGTA", assigned.get("p1")[8]);
        assertEquals(3, assigned.get("p1")[9].split(":").length);
        assertTrue(records("hp.omitted.vcf").isEmpty());
        assertTrue(lines("master.S1.hap_asgn.vcf").stream().anyMatch(l -> l.contains("CMPND_VAR_IDS=a5,a6;")));
    }

    /**
     * The run goes on a separate thread with a 60-second limit, so a hang fails this test instead
     * of stalling the suite.
     */
    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void twoInputFilesWithTheirOwnContigs() throws IOException {
        // The deletion d1 covers chr2 bases 10–13, and s1 at chr2:12 lies in the other file, so
        // the compound joins records from both inputs.
        String first = vcf("a.vcf", "chr1 chr2", "S1",
            "chr1 10 . A G 50 PASS . GT 0/1",
            "chr2 10 d1 ACGT A 50 PASS . GT 0/1",
            "chr2 40 . C T 50 PASS . GT 0/0",
            "chr2 45 . G A 50 PASS . GT ./.");
        // The sample is the second column here; the only HP record is the file's last one.
        String second = vcf("b.vcf", "chr2 chr4 chr5", "S9 S1",
            "chr2 12 s1 G T 20 PASS . GT 1/1 0/1",
            "chr4 10 . A G 50 PASS . GT 0/1 1/1",
            "chr5 10 h1 C T 50 PASS . GT:HP 0|0:. 1|0:5-1,5-2");

        run(first, second);

        List<String> contigs = new ArrayList<>();
        List<String> contigLines = new ArrayList<>();
        List<String> info = new ArrayList<>();
        for (String line : lines("master.S1.hap_asgn.vcf")) {
            if (line.startsWith("##contig=<ID=")) {
                // 13 is the length of "##contig=<ID=", so the substring is the contig name up to
                // the first comma.
                contigLines.add(line.substring(13, line.indexOf(',')));
            } else if (line.startsWith("##INFO=<ID=CMPND_VAR_") || line.startsWith("##FORMAT=<ID=GTORI")
                || line.startsWith("##FORMAT=<ID=PGTA")) {
                info.add(line.substring(0, line.indexOf(',')));
            } else if (!line.startsWith("#")) {
                contigs.add(line.split("\t")[0]);
            }
        }
        assertEquals(Arrays.asList("chr1", "chr2", "chr4", "chr5"), contigs);
        assertEquals(contigs, contigLines);
        assertEquals(new HashSet<>(Arrays.asList("##INFO=<ID=CMPND_VAR_IDS", "##INFO=<ID=CMPND_VAR_POS",
            "##INFO=<ID=CMPND_VAR_GTS", "##INFO=<ID=CMPND_VAR_QUALS", "##INFO=<ID=CMPND_VAR_PHASE_SETS",
            "##FORMAT=<ID=GTORI", "##FORMAT=<ID=PGTA")), new HashSet<>(info));
        assertTrue(lines("master.S1.hap_asgn.vcf").stream().anyMatch(l -> l.contains("CMPND_VAR_IDS=d1,s1")));

        Map<String, String[]> assigned = records("b.assigned.vcf");
        // d1 and s1 must carry ALT on opposite haplotypes. h1's phased 1|0 is kept, while the
        // other sample S9, at column 9, gets ".".
        assertEquals(altHaplotype(pgta(records("a.assigned.vcf").get("d1"), 9)), 1 - altHaplotype(pgta(assigned.get("s1"), 10)));
        assertEquals("1|0", pgta(assigned.get("h1"), 10));
        assertEquals(".", pgta(assigned.get("h1"), 9));
        List<String> omitted = lines("a.omitted.vcf");
        // The 0/0 and ./. records carry no ALT for S1, so they go unchanged to the omitted file as
        // its last two lines.
        assertEquals("chr2\t40\t.\tC\tT\t50\tPASS\t.\tGT\t0/0", omitted.get(omitted.size() - 2));
        assertEquals("chr2\t45\t.\tG\tA\t50\tPASS\t.\tGT\t./.", omitted.get(omitted.size() - 1));
    }

    @Test
    void overlappingPhasedDeletionsKeepTheMostVariants() throws IOException {
        // b1 and b4 fit on the haplotype opposite b3; b2 overlaps all three and is the one left out.
        // The insertion c2 falls inside the deletion c1 on both haplotypes, so c1 is left out.
        String input = vcf("pd.vcf", "chr1", "S1",
            "chr1 13 b1 TT T 60 PASS . GT 0|1",
            "chr1 13 b2 TTA T . PASS . GT 0|1",
            "chr1 14 b3 TA T 30 PASS . GT 0/1",
            "chr1 14 b4 TATG T . PASS . GT 0|1",
            "chr1 30 c1 TTAT T 40 PASS . GT 1|0",
            "chr1 32 c2 A AT 50 PASS . GT 1/1");

        // b1 covers 13–14, b2 covers 13–15, b3 covers 14–15 and b4 covers 14–17. Leaving out only
        // b2 keeps three of the four, and c1 is the one left out of its pair.
        run(input);

        assertEquals(Arrays.asList("b1", "b3", "b4", "c2"), new ArrayList<>(records("pd.assigned.vcf").keySet()));
        assertEquals(Arrays.asList("b2", "c1"), new ArrayList<>(records("pd.omitted.vcf").keySet()));
    }

    @Test
    void bruteForceSearchKeepsBothPhaseSets() throws IOException {
        // Phase sets 7 and 8 both put their ALT on their first phase, and a4 overlaps b1.
        String input = vcf("bf.vcf", "chr1", "S1",
            "chr1 10 a1 A G 50 PASS . GT:HP 1|0:7-1,7-2",
            "chr1 20 b1 ACGT A 60 PASS . GT:HP 1|0:8-1,8-2",
            "chr1 22 a4 G T 30 PASS . GT:HP 1|0:7-1,7-2",
            "chr1 30 b2 C T 50 PASS . GT:HP 0|1:8-1,8-2");

        // -bruteForce is placed before the input. Phase set 7 must stay on one haplotype, b1 and
        // b2 must split, and a4 must go opposite b1.
        run("-bruteForce", input);

        Map<String, String[]> assigned = records("bf.assigned.vcf");
        assertEquals(4, assigned.size());
        assertEquals(pgta(assigned.get("a1"), 9), pgta(assigned.get("a4"), 9));
        assertNotEquals(pgta(assigned.get("b1"), 9), pgta(assigned.get("b2"), 9));
        assertEquals(1 - altHaplotype(pgta(assigned.get("a4"), 9)), altHaplotype(pgta(assigned.get("b1"), 9)));
        assertTrue(lines("master.S1.hap_asgn.vcf").stream()
            .anyMatch(l -> l.contains("CMPND_VAR_IDS=b1,a4;") && l.contains("CMPND_VAR_PHASE_SETS=8-1,8-2,7-1,7-2")));
    }

    /**
     * The hand-written .fai gives name, length, byte offset, bases per line and bytes per line.
     * chr2's offset is 6, the length of ">chr2\n", and chr1's is 6+10+1+6=23.
     */
    @Test
    void referenceFastaSetsTheContigOrder() throws IOException {
        // chr2 comes first in the FASTA; the phase set spans a gap filled from chr1's sequence.
        String chr1 = "TTTTTTTTTAGGGGCTTTTACGTTTTTTTTT";
        String chr2 = "CCCCGCCCCC";
        Files.writeString(dir.resolve("ref.fa"), ">chr2\n" + chr2 + "\n>chr1\n" + chr1 + "\n");
        Files.writeString(dir.resolve("ref.fa.fai"), "chr2\t" + chr2.length() + "\t6\t" + chr2.length() + "\t"
            + (chr2.length() + 1) + "\nchr1\t" + chr1.length() + "\t23\t" + chr1.length() + "\t" + (chr1.length() + 1) + "\n");
        String input = vcf("r.vcf", "chr1 chr2", "S1",
            "chr1 10 a1 A G 50 PASS . GT:HP 0|1:7-1,7-2",
            "chr1 15 a2 C T 50 PASS . GT:HP 1|0:7-2,7-1",
            "chr1 20 a3 ACGT A 60 PASS . GT 0/1",
            "chr1 22 a4 G T 30 PASS . GT:HP 0|1:7-1,7-2",
            "chr2 5 z1 G A 50 PASS . GT 0/1");

        // -outputMasterVCF names the master file m.vcf. z1 comes first because chr2 leads the
        // FASTA, and the compound gets a generated ID.
        run("-refDir", dir.toString(), "-refFiles", "ref.fa", "-outputMasterVCF", "m.vcf", input);

        List<String> ids = new ArrayList<>();
        for (String line : lines("m.vcf")) {
            if (!line.startsWith("#")) {
                ids.add(line.split("\t")[2]);
            }
        }
        assertEquals(Arrays.asList("z1", "a1", "a2", "Pegasus" + "Compound00000001"), ids);
    }

    @Test
    void overlappingRecordsThatDisagreeOnTheReferenceStopTheRun() throws IOException {
        // x2 gives T for base 22, which x1 gives as G, and runs on past x1's end.
        String input = vcf("mm.vcf", "chr1", "S1",
            "chr1 20 x1 ACGT A 50 PASS . GT 0/1",
            "chr1 22 x2 TTTT T 40 PASS . GT 0/1");
        Files.createDirectories(dir.resolve("out"));
        // The picker is built and run directly instead of through main, so the PegasusException
        // reaches assertThrows.
        HaplotypeAssignmentPicker picker = new HaplotypeAssignmentPicker("S1", new String[] {input},
            dir.resolve("out").toString(), "master.vcf", true, true);

        assertThrows(PegasusException.class, () -> picker.runAssignment(null, 7));
    }

    @Test
    void missingSampleStopsTheRun() throws IOException {
        // The VCF's only sample is S2, while the picker is asked for S1.
        String input = vcf("x.vcf", "chr1", "S2", "chr1 10 . A G 50 PASS . GT 0/1");
        Files.createDirectories(dir.resolve("out"));
        HaplotypeAssignmentPicker picker = new HaplotypeAssignmentPicker("S1", new String[] {input},
            dir.resolve("out").toString(), "master.vcf", true, true);

        // main runs the same call and exits on this exception.
        assertThrows(PegasusException.class, () -> picker.runAssignment(null, 7));
    }
}
