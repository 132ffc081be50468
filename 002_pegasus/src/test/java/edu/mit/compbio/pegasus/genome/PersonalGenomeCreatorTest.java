/*
 * Builds a personal genome from a two-contig reference and a phased one-sample master VCF by
 * calling PersonalGenomeCreator.main. It then checks the haplotype FASTAs, the chain files and the
 * position-annotated master VCF against sequences and positions the test works out for itself, and
 * finally runs HaplotypeVerifier.main on the output. writeInputs gives every test new inputs in
 * its own temporary directory, and createGenome fills the out directory. readFasta and readChains
 * read that output back, and expectedHaplotype and lift are the models it is compared with.
 */
package edu.mit.compbio.pegasus.genome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import htsjdk.samtools.reference.FastaSequenceIndexCreator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * Builds a personal genome through PersonalGenomeCreator.main from a two-contig reference and a
 * phased master VCF, then checks it with HaplotypeVerifier.main.
 */
public class PersonalGenomeCreatorTest {
	/**
	 * 130 bases, 60 on the first line and 70 on the second, the length the .fai entry gives for
	 * chr1.
	 */
	private static final String CHR1 = "GCTAAAGACAATTACATAACATACACGTCAGCACGAAACTTGTTGGCCCAGTGTGAATCG"
			+ "CTTAAGGGTTAAGTAAGTGTGATGCATACGCCTTTACTTGCTGTGTCCACCCCATCGGACTGGCATTTTT";
	/**
	 * 101 bases, the length the .fai entry records for chr2.
	 */
	private static final String CHR2 = "ATTACACTCAGAAACAGAACTCGGGTAATTTTGACAGGTCACGCAGAGGCGCGCCCTCCT"
			+ "GAAGTGCGTGGACACTCGCTATGAATCTCTGATTTACCCAC";
	// SNPs, an insertion and a deletion on each haplotype. The last chr1 variant ends one base
	// before the contig's end, the last chr2 variant at its end. chr3 has no FASTA.
	private static final String[] VARIANTS = {
			"chr1 10 A C 0|1", "chr1 20 C G 1|0", "chr1 30 A ATT 1|0", "chr1 40 TTG T 0|1",
			"chr1 50 A ATT 0|1", "chr1 60 GCTT G 1|0", "chr1 70 T A 1|1", "chr1 129 T A 1|0",
			"chr2 5 C G 0|1", "chr2 50 C CTT 1|0", "chr2 80 TAT T 0|1", "chr2 101 C G 1|0",
			"chr3 5 A G 0|1"};

	/**
	 * JUnit makes a new directory for each test, so one test's output never reaches another.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void writeInputs() throws IOException {
		Files.createDirectories(dir.resolve("ref"));
		Files.createDirectories(dir.resolve("out"));
		// Lines hold 60 bases, so chr1 takes lines of 60, 60 and 10 bases and chr2 lines of 60 and
		// 41.
		Files.writeString(dir.resolve("ref/ref.fa"), ">chr1\n" + CHR1.substring(0, 60) + "\n" + CHR1.substring(60, 120)
				+ "\n" + CHR1.substring(120) + "\n>chr2\n" + CHR2.substring(0, 60) + "\n" + CHR2.substring(60) + "\n");
		// The columns are name, length, byte offset of the first base, bases per line and bytes
		// per line; chr2 starts at 145 = 6 for ">chr1\n" + 130 bases + 3 newlines + 6 for
		// ">chr2\n".
		Files.writeString(dir.resolve("ref/ref.fa.fai"), "chr1\t130\t6\t60\t61\nchr2\t101\t145\t60\t61\n");
		StringBuilder vcf = new StringBuilder("##fileformat=VCFv4.1\n"
				+ "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">\n"
				+ "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\n");
		for (String variant : VARIANTS) {
			String[] f = variant.split(" ");
			// Each "contig pos ref alt gt" entry becomes a tab-separated record with empty ID,
			// QUAL and INFO, FILTER PASS and the genotype under sample S1.
			vcf.append(String.join("\t", f[0], f[1], ".", f[2], f[3], ".", "PASS", ".", "GT", f[4])).append('\n');
		}
		Files.writeString(dir.resolve("master.vcf"), vcf.toString());
	}

	private void createGenome(String mode) {
		// chr3 is requested although the reference has no such contig.
		PersonalGenomeCreator.main(new String[] {"-refName", "ref", "-sampleName", "S1",
				"-refDir", dir.resolve("ref").toString(), "-refFiles", "ref.fa",
				"-outputMasterVCF", "out.master.vcf", "-outputDir", dir.resolve("out").toString(),
				mode, dir.resolve("master.vcf").toString(), "-contigs", "chr1", "chr2", "chr3"});
	}

	/** The reference with the haplotype's alleles put in, as the master VCF says. */
	private static String expectedHaplotype(String contig, String ref, int hap) {
		StringBuilder seq = new StringBuilder();
		int next = 0;
		for (String variant : VARIANTS) {
			String[] f = variant.split(" ");
			if (f[0].equals(contig)) {
				int pos = Integer.parseInt(f[1]) - 1;
				// In a genotype "a|b", haplotype 0 reads character 0 and haplotype 1 reads
				// character 2; a '1' puts in ALT, anything else keeps REF.
				seq.append(ref, next, pos).append(f[4].charAt(2 * hap) == '1' ? f[3] : f[2]);
				// Skips the REF bases, so "chr1 40 TTG T 0|1" on haplotype 1 appends T at 0-based
				// 39 and resumes at 42, two bases shorter; a contig's variants must come in order
				// without overlap, or append gets a start past its end.
				next = pos + f[2].length();
			}
		}
		return seq.append(ref.substring(next)).toString();
	}

	private String readFasta(String name) throws IOException {
		List<String> lines = Files.readAllLines(dir.resolve("out").resolve(name));
		// The header must be the file name without ".fa", e.g. ">chr1_S1_hap_one".
		assertEquals(">" + name.replace(".fa", ""), lines.get(0));
		return String.join("", lines.subList(1, lines.size()));
	}

	/** Blocks of each chain in a chain file, keyed by "tName tSize qName qSize id". */
	private Map<String, List<int[]>> readChains(String name) throws IOException {
		Map<String, List<int[]>> chains = new HashMap<>();
		List<int[]> blocks = null;
		for (String line : Files.readAllLines(dir.resolve("out").resolve(name))) {
			String[] f = line.split("\\s+");
			if (line.startsWith("chain")) {
				blocks = new ArrayList<>();
				// Header fields run "chain score tName tSize tStrand tStart tEnd qName qSize
				// qStrand qStart qEnd id", hence indexes 2, 3, 7, 8 and 12.
				chains.put(f[2] + " " + f[3] + " " + f[7] + " " + f[8] + " " + f[12], blocks);
			} else if (!line.isEmpty()) {
				// Block lines are "size dt dq"; the last holds only a size and is stored with zero
				// gaps.
				blocks.add(new int[] {Integer.parseInt(f[0]), f.length > 1 ? Integer.parseInt(f[1]) : 0,
						f.length > 1 ? Integer.parseInt(f[2]) : 0});
			}
		}
		return chains;
	}

	/** Maps a 1-based target position through the chain's aligned blocks. */
	private static int lift(List<int[]> blocks, int pos) {
		int t = 0;
		int q = 0;
		for (int[] block : blocks) {
			// t and q count the target and query bases before the current block; with blocks
			// {10,0,2},{20,0,0}, pos 15 misses the first, then t=10, q=12 and the result is
			// 12+15-10=17.
			if (pos <= t + block[0]) {
				return q + pos - t;
			}
			t += block[0] + block[1];
			q += block[0] + block[2];
		}
		// Returned when pos lies past every block.
		return -1;
	}

	@Test
	void masterVcfModeWritesHaplotypesChainsAndPositions() throws IOException {
		createGenome("-inputMasterVCF");

		String[] refs = {CHR1, CHR2};
		String[] contigs = {"chr1", "chr2"};
		String[] haps = {"S1_hap_one", "S1_hap_two"};
		Map<String, String> seqs = new HashMap<>();
		for (int c = 0; c < 2; c++) {
			// The reference is stored under the bare contig name, so index 0 of names finds it
			// below.
			seqs.put(contigs[c], refs[c]);
			for (int h = 0; h < 2; h++) {
				String seq = readFasta(contigs[c] + "_" + haps[h] + ".fa");
				assertEquals(expectedHaplotype(contigs[c], refs[c], h), seq, contigs[c] + " " + haps[h]);
				seqs.put(contigs[c] + "_" + haps[h], seq);
			}
		}
		assertFalse(Files.exists(dir.resolve("out/chr3_S1_hap_one.fa")));

		// Chains in each direction between the reference and each haplotype, and between the haplotypes.
		String[][] pairs = {{"ref", haps[0]}, {"ref", haps[1]}, {haps[0], haps[1]}};
		Map<String, Map<String, List<int[]>>> chainFiles = new HashMap<>();
		for (String[] pair : pairs) {
			// Both directions are read, keyed "from>to" and named "from_to_to.chain".
			chainFiles.put(pair[0] + ">" + pair[1], readChains(pair[0] + "_to_" + pair[1] + ".chain"));
			chainFiles.put(pair[1] + ">" + pair[0], readChains(pair[1] + "_to_" + pair[0] + ".chain"));
		}

		List<String> out = Files.readAllLines(dir.resolve("out/out.master.vcf"));
		assertTrue(out.contains("##INFO=<ID=S1_HAP_ONE_POS,Number=1,Type=Integer,"
				+ "Description=\"Position of the variant in hap_one\",Source=\"Pegasus\">"));
		assertTrue(out.contains("##INFO=<ID=S1_HAP_TWO_POS,Number=1,Type=Integer,"
				+ "Description=\"Position of the variant in hap_two\",Source=\"Pegasus\">"));
		List<String> records = out.stream().filter(l -> !l.startsWith("#")).toList();
		// The chr3 record is left out, so 12 of the 13 remain, in input order.
		assertEquals(VARIANTS.length - 1, records.size());
		for (int i = 0; i < records.size(); i++) {
			String[] f = records.get(i).split("\t");
			String[] v = VARIANTS[i].split(" ");
			// Compares CHROM, POS, REF, ALT and the sample's GT with the input entry.
			assertEquals(List.of(v[0], v[1], v[2], v[3], v[4]), List.of(f[0], f[1], f[3], f[4], f[9]));
			String[] info = f[7].split(";");
			assertTrue(info[0].startsWith("S1_HAP_ONE_POS=") && info[1].startsWith("S1_HAP_TWO_POS="), f[7]);
			// 15 is the length of both "S1_HAP_ONE_POS=" and "S1_HAP_TWO_POS=".
			int[] pos = {Integer.parseInt(f[1]), Integer.parseInt(info[0].substring(15)),
					Integer.parseInt(info[1].substring(15))};
			String[] names = {f[0], f[0] + "_" + haps[0], f[0] + "_" + haps[1]};
			// Index 0 is the reference, 1 haplotype one and 2 haplotype two, in names, pos and
			// alleles alike.
			String[] alleles = {v[2], v[4].charAt(0) == '1' ? v[3] : v[2], v[4].charAt(2) == '1' ? v[3] : v[2]};
			for (int h = 1; h <= 2; h++) {
				// Each haplotype must carry its own allele at the position the record gives for
				// it.
				assertTrue(seqs.get(names[h]).startsWith(alleles[h], pos[h] - 1), records.get(i));
			}
			// Each chain, numbered by its contig, maps the variant's position from one sequence to the
			// other, and its last base to the other's last base.
			int[][] ends = {{0, 1}, {0, 2}, {1, 2}};
			for (int p = 0; p < 3; p++) {
				for (int d = 0; d < 2; d++) {
					int a = ends[p][d];
					int b = ends[p][1 - d];
					String key = pairs[p][d] + ">" + pairs[p][1 - d];
					int aSize = seqs.get(names[a]).length();
					int bSize = seqs.get(names[b]).length();
					// The chain for contig chrN has id N, the source sequence as target and the
					// other as query, each with its full length.
					List<int[]> blocks = chainFiles.get(key).get(names[a] + " " + aSize + " " + names[b] + " " + bSize
							+ " " + f[0].substring(3));
					assertNotNull(blocks, key + " " + f[0]);
					assertEquals(pos[b], lift(blocks, pos[a]), key + " " + records.get(i));
					// The source's last base, lifted, must land on the other sequence's last base.
					assertEquals(bSize, lift(blocks, aSize), key);
				}
			}
		}
	}

	@Test
	void inputVcfsModeBuildsTheGenomeFromTheAssignedMasterVcf() throws IOException {
		// The picker keeps phased genotypes as they are, so the haplotypes are the same as above.
		createGenome("-inputVCFs");

		// The -inputVCFs mode leaves its assigned master VCF in the output directory.
		assertTrue(Files.exists(dir.resolve("out/master.S1.hap_asgn.vcf")));
		for (String contig : List.of("chr1", "chr2")) {
			String ref = contig.equals("chr1") ? CHR1 : CHR2;
			assertEquals(expectedHaplotype(contig, ref, 0), readFasta(contig + "_S1_hap_one.fa"));
			assertEquals(expectedHaplotype(contig, ref, 1), readFasta(contig + "_S1_hap_two.fa"));
		}
		List<String> records = Files.readAllLines(dir.resolve("out/out.master.vcf")).stream()
				.filter(l -> !l.startsWith("#")).toList();
		// chr3 is dropped here as well.
		assertEquals(VARIANTS.length - 1, records.size());
		assertTrue(records.stream().allMatch(l -> l.contains("S1_HAP_ONE_POS=")), records.toString());
	}

	@Test
	void verifierMatchesTheCreatedGenomeAndReportsAChangedBase() throws Exception {
		createGenome("-inputMasterVCF");
		Path out = dir.resolve("out");
		List<String> hapOneFiles = List.of("chr1_S1_hap_one.fa", "chr2_S1_hap_one.fa");
		List<String> hapTwoFiles = List.of("chr1_S1_hap_two.fa", "chr2_S1_hap_two.fa");
		for (String name : List.of(hapOneFiles.get(0), hapOneFiles.get(1), hapTwoFiles.get(0), hapTwoFiles.get(1))) {
			// Writes a .fai beside each haplotype FASTA; true overwrites any existing one.
			FastaSequenceIndexCreator.create(out.resolve(name), true);
		}
		List<String> args = new ArrayList<>(List.of("-inputVCF", out.resolve("out.master.vcf").toString(),
				"-sampleName", "S1", "-refDir", dir.resolve("ref").toString(), "-refFiles", "ref.fa",
				"-hapOneDir", out.toString(), "-hapOneFiles"));
		args.addAll(hapOneFiles);
		args.addAll(List.of("-hapTwoDir", out.toString(), "-hapTwoFiles"));
		args.addAll(hapTwoFiles);

		Logger logger = (Logger) LoggerFactory.getLogger(HaplotypeVerifier.class);
		ListAppender<ILoggingEvent> events = new ListAppender<>();
		// A logback appender drops events until it is started.
		events.start();
		logger.addAppender(events);
		try {
			HaplotypeVerifier.main(args.toArray(new String[0]));
			assertTrue(events.list.stream().noneMatch(e -> e.getLevel() == Level.ERROR));
			// 12 is the number of records left after chr3 is dropped.
			assertTrue(events.list.stream().anyMatch(e -> e.getFormattedMessage()
					.equals("Total matched:12\tTotal incorrect:0\tTotal Num Swapped:0")));

			// One base between the chr1 variants at 10 and 20 changed in haplotype two
			Path hapTwo = out.resolve("chr1_S1_hap_two.fa");
			String fasta = Files.readString(hapTwo);
			// Offset 14 in the first sequence line is position 15; before it hap two has only the
			// SNP at 10, so this is reference position 15 too, and a one-base swap keeps the .fai
			// offsets valid.
			int at = fasta.indexOf('\n') + 15;
			// A becomes C and any other base becomes A, so the base always changes.
			Files.writeString(hapTwo, fasta.substring(0, at) + (fasta.charAt(at) == 'A' ? 'C' : 'A')
					+ fasta.substring(at + 1));
			// Only the second run's events are counted.
			events.list.clear();
			HaplotypeVerifier.main(args.toArray(new String[0]));
			List<String> errors = events.list.stream().filter(e -> e.getLevel() == Level.ERROR)
					.map(ILoggingEvent::getFormattedMessage).toList();
			assertEquals(1, errors.size(), errors.toString());
			assertTrue(errors.get(0).startsWith("Error matching ref/hap two sequence between variants"));
			assertTrue(errors.get(0).endsWith("chr1:11-19\nchr1_S1_hap_two:11-19"), errors.get(0));
		} finally {
			// Detached in finally so the appender does not keep collecting for later tests in the
			// same JVM.
			logger.detachAppender(events);
		}
	}
}
