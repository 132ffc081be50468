package edu.mit.compbio.pegasus.genome;

import com.google.common.base.Strings;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import edu.mit.compbio.pegasus.datatypes.var.Genotype;
import edu.mit.compbio.pegasus.datatypes.var.SampleGenotype;
import edu.mit.compbio.pegasus.datatypes.var.VcfColumn;
import edu.mit.compbio.pegasus.util.Pair;
import edu.mit.compbio.pegasus.util.Triple;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks haplotype assignments for variant genotypes and writes them into VCF records.
 */
public class HaplotypeAssignmentPicker {
	private static Logger LOG = LoggerFactory.getLogger(HaplotypeAssignmentPicker.class);
	private static String closeErrorMessage = "Error closing i/o resource";
	private static String debugTraceKey = "debugTrace";
	private static String BRUTE_FORCE_KEY = "bruteForce";
	private static String SAMPLE_NAME_KEY = "sampleName";
	private static String noUseFilePriorityOption = "noUseFilePriority";

	private static DecimalFormat ID_FORMAT = new DecimalFormat("00000000");

	private boolean bruteForce = false;
	private Random random = new Random();

	private boolean generateIds = true;
	private int filePriority = 1;
	private String idPrefix = "Pegasus";

	private boolean enabled = true;

	private void assignVariantGroup(LocusGroup group, boolean[] mask) {
		if (group.sitesByStart.size() == 1) {
			SampleReads reads = group.sitesByStart.values().iterator().next();
			assignRandomOrder(reads);
			return;
		}
		LOG.debug("Assigning variant group {}:{}-{} in {} phase sets",
				group.sitesByStart.values().iterator().next().candidates.values().iterator().next().variant.getChromosome(),
				group.start, group.end, group.sitesByStart.size());
		if (!bruteForce) {
			assignPhaseBlock(group, mask);
			return;
		}
		// Sites with one read set and no overlapping alleles are placed one by one; the rest are searched together
		ListMultimap<Integer,SampleReads> simple, ambiguous;
		simple = MultimapBuilder.treeKeys().arrayListValues(1).build();
		ambiguous = MultimapBuilder.treeKeys().arrayListValues(1).build();
		for (Integer start : group.sitesByStart.keySet()) {
			List<SampleReads> list = group.sitesByStart.get(start);
			if (list.size() == 1) {
				SampleReads reads = list.get(0);
				boolean found = false;
				// A read set whose candidates repeat a key cannot be placed alone, so it goes to
				// the joint search.
				if (reads.candidates.size() != reads.candidates.keySet().size()) {
					found = true;
				} else {
					outer_loop: for (VariantCandidate candidate : reads.candidates.values()) {
						for (int pos = 0; pos < candidate.variant.getRef().length(); pos++) {
							int start2 = candidate.start + pos;
							List<VariantCandidate> list2 = group.alleleIndex.get(start2);
							// More than one candidate covering a reference base means overlapping
							// alleles, which also forces the joint search.
							if (list2.size() > 1) {
								found = true;
								break outer_loop;
							}
						}
					}
				}
				if (found) {
					ambiguous.put(start, list.get(0));
				} else {
					simple.put(start, list.get(0));
				}
			} else {
				for (SampleReads reads : list) {
					ambiguous.put(start, reads);
				}
			}
		}
		Pair<ListMultimap<Integer,SampleReads>,ListMultimap<Integer,SampleReads>> temp; 
		temp = new Pair<>(simple, ambiguous);
		simple = temp.getFirst();
		ambiguous = temp.getSecond();
		// Both arrays hold one slot per position from group.start to group.end inclusive; for
		// example, start 100 and end 104 give 5 slots. Index 0 is group.start.
		Triple<Integer,boolean[],boolean[]> base = new Triple<>(group.start, 
				new boolean[group.end - group.start + 1], new boolean[group.end - group.start + 1]);
		int i = 0;
		if (!ambiguous.isEmpty()) {
			Pair<List<SortOrder>, Long> answer;
			answer = searchAssignments(ambiguous, base, mask);
			for (SampleReads reads : ambiguous.values()) {
				// The answer list is read by position, so its entries must follow the iteration
				// order of ambiguous.values().
				SortOrder answer2 = answer.getFirst().get(i++);
				for (VariantCandidate candidate : reads.candidates.values()) {
					Genotype newGt;
					// Omitted read sets become no-calls and are never entered into overlapSites.
					if (answer2 == SortOrder.OMITTED) {
						newGt = new Genotype(false, new LinkedList<Integer>());
						newGt.markNoCall();
					} else {
						if (answer2 == SortOrder.VCF_ORDER) {
							if (reads.candidates.size() == 1) {
								newGt = new Genotype(false, candidate.genotype.getAlleleIndices());
							} else {
								// With several candidates in one read set, an HP value starting
								// with "1" keeps the VCF allele order under VCF_ORDER. Any other
								// value reverses it, and REVERSE_VCF_ORDER does the opposite. This
								// keeps every candidate of the set on the same haplotype
								// orientation.
								String[] field = stripCommonPrefix(candidate.genotype.getField("HP"));
								if (field[0].equals("1")) {
									newGt = new Genotype(true, candidate.genotype.getAlleleIndices());
								} else {
									List<Integer> indices = candidate.genotype.copyAlleleIndices();
									Collections.reverse(indices);
									newGt = new Genotype(true, indices);
								}
							}
						} else if (answer2 == SortOrder.REVERSE_VCF_ORDER) {
							if (reads.candidates.size() == 1) {
								List<Integer> indices = candidate.genotype.copyAlleleIndices();
								Collections.reverse(indices);
								newGt = new Genotype(false, indices);
							} else {
								String[] field = stripCommonPrefix(candidate.genotype.getField("HP"));
								if (field[0].equals("1")) {
									List<Integer> indices = candidate.genotype.copyAlleleIndices();
									Collections.reverse(indices);
									newGt = new Genotype(true, indices);
								} else {
									newGt = new Genotype(true, candidate.genotype.getAlleleIndices());
								}
							}
						} else {
							// The search may only return OMITTED, VCF_ORDER or REVERSE_VCF_ORDER
							// for these sites.
							throw new AssertionError("Haplotype Assignment failure for constrained variant");
						}
						for (int pos = 0; pos < candidate.variant.getRef().length(); pos++) {
							int start2 = candidate.start + pos;
							group.overlapSites.put(start2, candidate);
						}
					}
					candidate.assignment = newGt;
				}
			}
		}
		for (Map.Entry<Integer,SampleReads> entry : simple.entries()) {
			SampleReads reads = entry.getValue();
			int firstPos = base.getFirst();
			Triple<Integer,boolean[],boolean[]> order1, order2;
			// Each orientation is tried on its own copy of base, so a failed trial leaves base
			// untouched. Only the chosen copy is written back.
			order1 = new Triple<>(firstPos, 
					ArrayUtils.clone(base.getSecond()), ArrayUtils.clone(base.getThird()));
			boolean ok1 = placeCandidates2(reads.candidates.values(), true, order1, false, false);
			order2 = new Triple<>(firstPos,
					ArrayUtils.clone(base.getSecond()), ArrayUtils.clone(base.getThird()));
			boolean ok2 = placeCandidates2(reads.candidates.values(), false, order2, false, false);
			SortOrder sortOrder;
			if (!(ok1 || ok2)) {
				throw new AssertionError("Haplotype Assignment failure for underconstrained variant");
			} else if (ok1 && ok2) {
				// When both orientations fit, one is picked at random.
				boolean bool0 = random.nextBoolean();
				if (bool0) {
					sortOrder = SortOrder.VCF_ORDER;
					System.arraycopy(order1.getSecond(), 0, base.getSecond(), 0, base.getSecond().length);
					System.arraycopy(order1.getThird(), 0, base.getThird(), 0, base.getThird().length);
				} else {
					sortOrder = SortOrder.REVERSE_VCF_ORDER;
					System.arraycopy(order2.getSecond(), 0, base.getSecond(), 0, base.getSecond().length);
					System.arraycopy(order2.getThird(), 0, base.getThird(), 0, base.getThird().length);
				}
			} else if (ok1) {
				sortOrder = SortOrder.VCF_ORDER;
				System.arraycopy(order1.getSecond(), 0, base.getSecond(), 0, base.getSecond().length);
				System.arraycopy(order1.getThird(), 0, base.getThird(), 0, base.getThird().length);
			} else {
				sortOrder = SortOrder.REVERSE_VCF_ORDER;
				System.arraycopy(order2.getSecond(), 0, base.getSecond(), 0, base.getSecond().length);
				System.arraycopy(order2.getThird(), 0, base.getThird(), 0, base.getThird().length);
			}
			for (VariantCandidate candidate : reads.candidates.values()) {
				Genotype newGt;
				if (sortOrder == SortOrder.VCF_ORDER) {
					if (reads.candidates.size() == 1) {
						// A lone candidate keeps its original phased flag here. The joint-search
						// path above always writes it unphased.
						newGt = new Genotype(candidate.genotype.isPhased(), candidate.genotype.getAlleleIndices());
					} else {
						String[] field = stripCommonPrefix(candidate.genotype.getField("HP"));
						if (field[0].equals("1")) {
							newGt = new Genotype(true, candidate.genotype.getAlleleIndices());
						} else {
							List<Integer> indices = candidate.genotype.copyAlleleIndices();
							Collections.reverse(indices);
							newGt = new Genotype(true, indices);
						}
					}
				} else {
					if (reads.candidates.size() == 1) {
						List<Integer> indices = new ArrayList<Integer>(candidate.genotype.copyAlleleIndices());
						Collections.reverse(indices);
						newGt = new Genotype(candidate.genotype.isPhased(), indices);
					} else {
						String[] field = stripCommonPrefix(candidate.genotype.getField("HP"));
						if (field[0].equals("1")) {
							List<Integer> indices = candidate.genotype.copyAlleleIndices();
							Collections.reverse(indices);
							newGt = new Genotype(true, indices);
						} else {
							newGt = new Genotype(true, candidate.genotype.getAlleleIndices());
						}
					}
				}
				candidate.assignment = newGt;
				for (int pos = 0; pos < candidate.variant.getRef().length(); pos++) {
					int start2 = candidate.start + pos;
					group.overlapSites.put(start2, candidate);
				}
			}
		}
	}

	private static Pair<String,String[]> updateFormatTag(String curTagKey, String[] curTagValues,
			String newTagKey, String[] newTagValues) {
		// An empty FORMAT key means there is nothing to merge into, so the new tag and values are
		// used as given.
		if (curTagKey.equals("")) {
			Pair<String,String[]> base = new Pair<>(newTagKey, newTagValues);
			return base;
		}
		String[] shortKeys = StringUtils.split(curTagKey, ':');
		int index = -1;
		for (int i = 0; i < shortKeys.length; i++) {
			if (shortKeys[i].equals(newTagKey)) {
				index = i;
				break;
			}
		}
		String[] updTagValues = new String[curTagValues.length];
		if (index == -1) {
			String dummyValue = "";
			// The new tag always goes right after the first key, normally GT. For example, "GT:DP"
			// plus "PGTA" gives "GT:PGTA:DP".
			if (shortKeys.length > 1) {
				int totalLength = shortKeys[0].length();
				dummyValue = curTagKey.substring(totalLength);
			}
			String updTagKey = shortKeys[0] + ':' + newTagKey + dummyValue;
			for (int i = 0; i < curTagValues.length; i++) {
				String sampleString = curTagValues[i];
				String tempString, allele;
				int colon = sampleString.indexOf(':');
				if (colon == -1) {
					allele = "./.";
					tempString = "";
				} else {
					allele = sampleString.substring(0, colon);
					tempString = sampleString.substring(colon);
				}
				updTagValues[i] = allele + ':' + newTagValues[i] + tempString;
			}
			Pair<String,String[]> result = new Pair<>(updTagKey, updTagValues);
			return result;
		} else {
			for (int i = 0; i < curTagValues.length; i++) {
				int count = StringUtils.countMatches(curTagValues[i], ":");
				// The value already has a field at this index, so it is overwritten in place.
				// Otherwise the value is padded with "." fields before the new one is appended.
				if (count >= index) {
					shortKeys = StringUtils.split(curTagValues[i], ':');
					shortKeys[index] = newTagValues[i];
					updTagValues[i] = StringUtils.join(shortKeys, ':');
				} else {
					int j = index - count;
					updTagValues[i] = curTagValues[i] + StringUtils.repeat(":.", j) + 
						':' + newTagValues[i];
				}
			}
			Pair<String,String[]> result = new Pair<>(curTagKey, updTagValues);
			return result;
		}
	}

	private String formatRecord(VariantCandidate candidate, int assignIndex) {
		return formatRecord(candidate, assignIndex, false);
	}

	private String formatRecord(VariantCandidate candidate, int assignIndex, boolean singleSample) {
		String[] fields = StringUtils.split(candidate.variant.getLine(), '\t');
		String curTagStr = fields[VcfColumn.FORMAT.ordinal()];
		// Records whose FORMAT does not start with GT get no PGTA/GTORI tags; only their ID column
		// may change.
		if (curTagStr.equals("GT") || curTagStr.startsWith("GT:")) {
			String[] origGts = new String[candidate.variant.getSampleFields().length];
			String[] newGts = new String[candidate.variant.getSampleFields().length];
			for (int i = 0; i < candidate.variant.getSampleFields().length; i++) {
				int fieldIndex = VcfColumn.FIRST_SAMPLE.ordinal() + i;
				if (i == assignIndex) {
					newGts[i] = candidate.assignment.toString();
					origGts[i] = candidate.genotype.getField("GT");
				} else {
					// Samples other than the assigned one get "." for PGTA and keep their own GT
					// as GTORI.
					newGts[i] = "."; 
					String curValStr = fields[fieldIndex];
					int colon = curValStr.indexOf(':');
					if (colon == -1) {
						origGts[i] = ".";
					} else {
						origGts[i] = curValStr.substring(0, colon);
					}
				}
			}
			String[] newValArray;
			Pair<String,String[]> result;
			result = updateFormatTag(curTagStr, candidate.variant.getSampleFields(),
					"PGTA", newGts);
			curTagStr = result.getFirst();
			newValArray = result.getSecond();
			// Both tags are inserted after GT, so the result is ordered GT:GTORI:PGTA:..., for
			// example "GT:GTORI:PGTA:DP".
			result = updateFormatTag(curTagStr, newValArray, "GTORI", origGts);
			curTagStr = result.getFirst();
			newValArray = result.getSecond();
			fields[VcfColumn.FORMAT.ordinal()] = curTagStr;
			for (int i = 0; i < candidate.variant.getSampleFields().length; i++) {
				int fieldIndex = VcfColumn.FIRST_SAMPLE.ordinal() + i;
				// For the assigned sample, the leading GT is replaced by the new assignment while
				// the rest of its fields are kept. This happens only when enabled.
				if (i == assignIndex && enabled) {
					int colon = newValArray[i].indexOf(':');
					fields[fieldIndex] = newGts[i] + newValArray[i].substring(colon);
				} else {
					fields[fieldIndex] = newValArray[i];
				}
			}
		}
		boolean idSet = true;
		if (candidate.id.equals(".")) {
			idSet = false;
		} 
		if (!idSet && generateIds) {
			// Generated IDs are the prefix plus an 8-digit counter; filePriority 1 gives
			// "Pegasus00000001". The counter advances once per generated ID. The ID is stored on
			// the candidate, so later calls reuse it.
			candidate.id = idPrefix + ID_FORMAT.format(filePriority++);
		}
		fields[VcfColumn.ID.ordinal()] = candidate.id;
		// In single-sample mode, only the assigned sample's column follows the fixed columns.
		if (singleSample && candidate.variant.getSampleFields().length>1) {
			int fieldIndex = VcfColumn.FIRST_SAMPLE.ordinal() + assignIndex;
			return StringUtils.join(fields, '\t', 0, VcfColumn.FIRST_SAMPLE.ordinal()) + '\t' + fields[fieldIndex];
		}
		return StringUtils.join(fields, '\t');
	}

	/**
	 * candidates must be non-empty, or iter.next() throws. The region is taken relative to start
	 * and includes max end. With start 100 and candidates spanning 103 to 105, the result is
	 * substring(3, 6).
	 */
	private static String extractRegion(String template, int start, Set<VariantCandidate> candidates) {
		Iterator<VariantCandidate> iter = candidates.iterator();
		VariantCandidate first = iter.next();
		int min = first.start;
		int max = first.end;
		while (iter.hasNext()) {
			VariantCandidate candidate = iter.next();
			min = Math.min(min, candidate.start);
			max = Math.max(max, candidate.end);
		}
		String region = template.substring(min-start, max-start+1);
		return region;
	}
	
	/**
	 * A and B are the haplotypes for allele slots 0 and 1, built on basis, whose index 0 is
	 * position offset. Same-length alleles are written first, while coordinates still match basis.
	 */
	private static Pair<String,String> buildPhasedSequences(LocusGroup group, Set<VariantCandidate> candidates,
			String basis, int offset) {
		StringBuffer A, B;
		A = new StringBuffer(basis);
		B = new StringBuffer(basis);
		int shiftA = 0;
		int shiftB = 0;
		Set<String> encoded = new HashSet<String>();
		List<VariantCandidate> deferred = new LinkedList<VariantCandidate>();
		for (VariantCandidate candidate : group.positions) {
			if (!candidates.contains(candidate)) {
				continue;
			}
			String refString = candidate.variant.getRef();
			int refLen = refString.length();
			int indexA = candidate.assignment.getAllele(0);
			int indexB = candidate.assignment.getAllele(1);
			String nextStringA = candidate.variant.getAlleleString(indexA);
			String nextStringB = candidate.variant.getAlleleString(indexB);
			int candLenA = nextStringA.length();
			int candLenB = nextStringB.length();
			// Length-changing alleles are deferred because each one shifts every later coordinate
			// on its haplotype.
			if (candLenA != refLen || candLenB != refLen) {
				deferred.add(candidate);
			} else {
				int locus = candidate.start - offset;
				// Allele index 0 is the reference, which basis already holds.
				if (indexA > 0) {
					A.replace(locus, locus+refLen, nextStringA);
				}
				if (indexB > 0) {
					B.replace(locus, locus+refLen, nextStringB);
				}
			}
			String alleleKey = candidate.assignment.toString();
			encoded.add(alleleKey);
		}
		if (!deferred.isEmpty()) {
			// apply length-changing alleles, tracking how far each haplotype has shifted
			for (Object o2 : deferred) {
				VariantCandidate candidate = (VariantCandidate) o2;
				if (candidate.assignment.isMissing()) {
					continue;
				}
				int locus = candidate.start - offset;
				String refString = candidate.variant.getRef();
				int refLen = refString.length();
				int offset0 = candidate.innerStart - candidate.start;
				int offset2 = candidate.end - candidate.innerEnd;
				int indexA = candidate.assignment.getAllele(0);
				if (indexA > 0) {
					// The shift tracking assumes deferred candidates come in ascending start
					// order. A candidate before an already applied indel would be placed wrongly.
					int start = locus + shiftA;
					String altString1 = candidate.variant.getAlleleString(indexA);
					int delta = altString1.length() - refLen;
					shiftA += delta;
					int off2 = Math.min(refString.length(), altString1.length())
							- offset2;
					int off0 = Math.min(refString.length(), altString1.length())
							- offset0;
					// Only the middle part that differs from ref is replaced, with shared prefix
					// and suffix trimmed. The trim is capped by the innerStart/innerEnd margins.
					// For example, ref "AT" and alt "ATTT" with zero margins give off1 = 2 and
					// off3 = 0, so "TT" is inserted at start+2 and shiftA grows by 2.
					int off1 = Strings.commonPrefix(refString, altString1).length();
					off1 = Math.min(off2, off1);
					String subRef = refString.substring(off1);
					String subAlt = altString1.substring(off1);
					int off3 = Strings.commonSuffix(subRef, subAlt).length();
					off3 = Math.min(off0, off3);
					String temp = subAlt.substring(0, subAlt.length()-off3); 
					A.replace(start+off1, start+refLen-off3, temp);
				}
				int indexB = candidate.assignment.getAllele(1);
				if (indexB > 0) {
					int start = locus + shiftB;
					String altString1 = candidate.variant.getAlleleString(indexB);
					int delta = altString1.length() - refLen;
					shiftB += delta;
					int off2 = Math.min(refString.length(), altString1.length())
							- offset2;
					int off0 = Math.min(refString.length(), altString1.length())
							- offset0;
					int off1 = Strings.commonPrefix(refString, altString1).length();
					off1 = Math.min(off2, off1);
					String subRef = refString.substring(off1);
					String subAlt = altString1.substring(off1);
					int off3 = Strings.commonSuffix(subRef, subAlt).length();
					off3 = Math.min(off0, off3);
					String temp = subAlt.substring(0, subAlt.length()-off3); 
					B.replace(start+off1, start+refLen-off3, temp);
				}
			}
		}
		return new Pair<String,String>(A.toString(), B.toString());
	}

	private String buildCompoundHeader(LocusGroup group, Set<VariantCandidate> candidates) {
		List<String> ids, positions, genotypes, qual, phase;
		ids = new LinkedList<String>();
		positions = new LinkedList<String>();
		genotypes = new LinkedList<String>();
		qual = new LinkedList<String>();
		phase = new LinkedList<String>();
		boolean qualSet = false;
		boolean phaseSet = false;
		// All lists stay parallel, one entry per selected candidate in group.positions order.
		// Candidate IDs are used as stored and may be ".".
		for (VariantCandidate candidate : group.positions) {
			if (!candidates.contains(candidate)) {
				continue;
			}
			ids.add(candidate.id);
			positions.add(String.valueOf(candidate.start));
			genotypes.add(candidate.assignment.toString());
			qual.add(candidate.variant.getQual());
			qualSet = qualSet || !candidate.variant.getQual().equals(".");
			SampleGenotype genotype = candidate.genotype;
			if (genotype.hasField("HP")) {
				phase.add(candidate.genotype.getField("HP"));
				phaseSet = true;
			} else {
				phase.add(".");
			}
		}
		StringBuffer buf = new StringBuffer();
		buf.append("CMPND_VAR_IDS=" + StringUtils.join(ids, ','));
		buf.append(';');
		buf.append("CMPND_VAR_POS=" + StringUtils.join(positions, ','));
		buf.append(';');
		buf.append("CMPND_VAR_GTS=" + StringUtils.join(genotypes, ','));
		// QUALS is written only if at least one candidate has a QUAL other than ".". PHASE_SETS is
		// written only if at least one candidate has HP.
		if (qualSet) {
			buf.append(';');
			buf.append("CMPND_VAR_QUALS=" + StringUtils.join(qual, ','));
		}
		if (phaseSet) {
			buf.append(';');
			buf.append("CMPND_VAR_PHASE_SETS=" + StringUtils.join(phase, ','));
		}
		return buf.toString();
	}
}
