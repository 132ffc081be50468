package edu.mit.compbio.pegasus.allelic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import edu.mit.compbio.pegasus.datatypes.var.PhasedVariant;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * Each aggregation type run through main on a VarCov file in AllelicCountGenerator's layout:
 * rs1 and rs2 are phased in one phase set and share the hap-one read 1_r1, rs3 is unphased, the variant at chr1:500
 * has no ID, rs5 leans to haplotype two, rs6 is balanced.
 */
class AllelicVariantAggregatorTest {

	@TempDir
	Path dir;

	private static final String[] VARIANTS = {
		"chr1\t100\trs1\tA\tA\tG\t0|1\t8\t1\t100\t100\t1_r1@1_r2@1_r3@1_r4@1_r5@1_r6@1_r7@1_r8\t1_r20\tHP=90-1,90-2",
		"chr1\t150\trs2\tC\tC\tT\t1|0\t3\t0\t150\t150\t1_r1@1_r9@1_r10\t.\tHP=90-2,90-1",
		"chr1\t300\trs3\tG\tG\tA\t0/1\t6\t0\t300\t300\t1_u1@1_u2@1_u3@1_u4@1_u5@1_u6\t.\t.",
		"chr1\t500\t.\tT\tT\tC\t0|1\t2\t3\t500\t500\t1_a1@1_a2\t1_b1@1_b2@1_b3\t.",
		"chr2\t100\trs5\tA\tA\tC\t0|1\t1\t6\t100\t100\t1_c1\t1_d1@1_d2@1_d3@1_d4@1_d5@1_d6\t.",
		"chr3\t100\trs6\tG\tG\tT\t0|1\t1\t1\t100\t100\t1_e1\t1_f1\tHP=100-1,100-2" };

	private static final String RS1_RS2 = "10.0\t1.0\t2\trs1,8.0,1.0;rs2,3.0,0.0\t"
		+ "1_r1@1_r2@1_r3@1_r4@1_r5@1_r6@1_r7@1_r8@1_r9@1_r10\t1_r20";
	private static final String NO_ID = "2.0\t3.0\t1\tchr1_500,2.0,3.0\t1_a1@1_a2\t1_b1@1_b2@1_b3";
	private static final String RS5 = "1.0\t6.0\t1\trs5,1.0,6.0\t1_c1\t1_d1@1_d2@1_d3@1_d4@1_d5@1_d6";

	private String write(String name, String... lines) throws IOException {
		return Files.write(dir.resolve(name), Arrays.asList(lines)).toString();
	}

	private String varCov() throws IOException {
		String[] lines = new String[VARIANTS.length + 1];
		lines[0] = PhasedVariant.header;
		System.arraycopy(VARIANTS, 0, lines, 1, VARIANTS.length);
		return write("s1_gm.varcov", lines);
	}

	private String peak(String chrom, int start, int end, String motifDir, String counts, String... blocks) {
		StringBuilder b = new StringBuilder(String.join("\t", chrom, String.valueOf(start), String.valueOf(end),
			"p", "100", ".", "5.0", "3.0", "2.0", "50", "0", "0", motifDir, counts, String.valueOf(blocks.length)));
		for (String variant : blocks)
			b.append("\t" + variant.replace(':', '\t') + "\tx\tx\tx\tx\tx\tx\tx\tx");
		return b.toString();
	}

	private String[] peaks(String p1Dir, String p3Dir, String p4Dir) {
		return new String[] {
			peak("chr1", 80, 200, p1Dir, "8:1;3:0", "chr1:100", "chr1:150"),
			peak("chr1", 280, 320, ".", "6:0", "chr1:300"),
			peak("chr1", 480, 520, p3Dir, "2:3", "chr1:500"),
			peak("chr2", 50, 150, p4Dir, "1:6", "chr2:100") };
	}

	private List<String> read(String name) throws IOException {
		return Files.readAllLines(dir.resolve(name));
	}

	private void run(String type, String inputOption, String input, String... more) throws IOException {
		String[] args = {"-aggType", type, "-inputVarCovFile", varCov(), inputOption, input,
			"-outputRegionFile", dir.resolve("regions.out").toString()};
		String[] all = Arrays.copyOf(args, args.length + more.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		AllelicVariantAggregator.main(all);
	}

	@Test
	void regionSumsPhasedVariantsInEachBedRegion() throws IOException {
		String bed = write("r.bed", "chr1\t50\t200\tregA", "chr1\t250\t350\tregB",
			"chr1\t450\t550\tregC", "chr2\t0\t1000\tregD", "chr3\t0\t1000\tregE");
		run("REGION", "-inputRegionBEDFile", bed);

		// regB holds only the unphased rs3, so it has no reads and is left out
		List<String> regions = Arrays.asList("chr1\t51\t200\tregA\t" + RS1_RS2, "chr1\t451\t550\tregC\t" + NO_ID,
			"chr2\t1\t1000\tregD\t" + RS5, "chr3\t1\t1000\tregE\t1.0\t1.0\t1\trs6,1.0,1.0\t1_e1\t1_f1");
		assertEquals(regions, read("regions.out"));

		// rs1 and rs2 form one phase set, and the balanced set of rs6 has p = 1 and is kept
		run("REGION", "-inputRegionBEDFile", bed, "-reportBestPhaseSet");
		assertEquals(regions, read("regions.out"));

		// with -outputZeroCounts regB is written too, keeping all ten fields
		run("REGION", "-inputRegionBEDFile", bed, "-outputZeroCounts");
		List<String> all = new ArrayList<>(regions);
		all.add(1, "chr1\t251\t350\tregB\t0.0\t0.0\t0\t\t\t");
		assertEquals(all, read("regions.out"));

		// a BED file that cannot be read fails the run
		assertThrows(UncheckedIOException.class, () -> run("REGION", "-inputRegionBEDFile", dir.resolve("none.bed").toString()));
	}

	@Test
	void rsidWritesEachGroupOnceAllItsVariantsAreRead() throws IOException {
		// the group named after its member rs1 must not hold the output back, nor must rs3's group,
		// whose member rs9 is never read
		run("RSID", "-inputRSIDFile", write("groups.txt", "rs1\trs1;rs2", "rs3\trs3;rs9", "g2\trs5,0.9"));

		List<String> lines = read("regions.out");
		assertEquals(2, lines.size());
		String[] group = lines.get(0).split("\t");
		assertEquals(Arrays.asList("chr1", "100", "150", ".", "10.0", "1.0", "2"), Arrays.asList(group).subList(0, 7));
		assertEquals(new HashSet<>(Arrays.asList("rs1,8.0,1.0", "rs2,3.0,0.0")), new HashSet<>(Arrays.asList(group[7].split(";"))));
		assertEquals("chr2\t100\t100\t.\t" + RS5, lines.get(1));
	}

	@Test
	void phasedHetPeakWritesPeaksWithPhasedReads() throws IOException {
		run("PHASED_HET_PEAK", "-inputNarrowPeakFile", write("s1.narrowPeak", peaks(".", ".", ".")),
			"-outputPeakFile", dir.resolve("peaks.out").toString());

		// the peak over the unphased rs3 alone is left out
		assertEquals(Arrays.asList("chr1\t100\t150\t.\t" + RS1_RS2, "chr1\t500\t500\t.\t" + NO_ID,
			"chr2\t100\t100\t.\t" + RS5), read("regions.out"));
		String[] in = peaks(".", ".", ".");
		assertEquals(Arrays.asList(in[0].replaceFirst("\t0\t0\t", "\t10.0\t1.0\t"), in[2].replaceFirst("\t0\t0\t", "\t2.0\t3.0\t"),
			in[3].replaceFirst("\t0\t0\t", "\t1.0\t6.0\t")), read("peaks.out"));
	}

	@Test
	void anyHetPeakWritesSignificantPhasedRegionOrUnphasedVariant() throws IOException {
		run("ANY_HET_PEAK", "-inputNarrowPeakFile", write("s1.narrowPeak", peaks(".", ".", ".")),
			"-outputPeakFile", dir.resolve("peaks.out").toString());

		// 10:1 phased and 6:0 unphased pass p < 0.05; 2:3 and 1:6 do not
		assertEquals(Arrays.asList("chr1\t100\t150\t.\t" + RS1_RS2,
			"chr1\t300\t300\t.\t6.0\t0.0\t1\trs3,6.0,0.0\t1_u1@1_u2@1_u3@1_u4@1_u5@1_u6\t"), read("regions.out"));
		String[] in = peaks(".", ".", ".");
		assertEquals(Arrays.asList(in[0].replaceFirst("\t0\t0\t", "\t10.0\t1.0\t"), in[1].replaceFirst("\t0\t0\t", "\t6.0\t0.0\t")),
			read("peaks.out"));
	}

	@Test
	void disruptedMotifPeakCountsReadBiasTowardMotifHaplotypeAsError() throws IOException {
		Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
		ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		root.addAppender(log);
		String[] in = Arrays.copyOf(peaks("plus", "plus", "plus"), 5);
		in[4] = peak("chr3", 50, 150, ".", "1:1", "chr3:100");
		try {
			run("DISRUPTED_MOTIF_PEAK", "-inputNarrowPeakFile", write("s1.tagA.narrowPeak", in),
				"-outputPeakFile", dir.resolve("peaks.out").toString(), "-motifHapOneDirToken", "plus");
		} finally {
			root.detachAppender(log);
		}

		assertEquals(Arrays.asList("chr1\t100\t150\t.\t" + RS1_RS2, "chr1\t500\t500\t.\t" + NO_ID,
			"chr2\t100\t100\t.\t" + RS5, "chr3\t100\t100\t.\t1.0\t1.0\t1\trs6,1.0,1.0\t1_e1\t1_f1"), read("regions.out"));
		assertEquals(4, read("peaks.out").size());
		// 4 peaks with reads, 2 of them with 7 or more, 1 significant; only the 10:1 peak leans to
		// its motif's haplotype, the 2:3 peak has fewer than 7 reads and so stays out of the
		// high-support averages, and the one without direction is left out of the error statistics
		String summary = log.list.get(log.list.size() - 1).getFormattedMessage();
		assertEquals("s1\ttagA\ts1\t1\t4\t1\t2\t1\t1\t25.0\t50.0\t100.0\t5.0\t10.0\t-1.0\t10.0", summary);
	}
}
