package edu.mit.compbio.pegasus.genome;

import cern.colt.map.OpenIntIntHashMap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import edu.mit.compbio.pegasus.util.Pair;
import htsjdk.samtools.util.CoordMath;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HaplotypeAssignmentPicker
{
	private static Logger LOG = LoggerFactory.getLogger(HaplotypeAssignmentPicker.class);

	private static String closeErrorMessage = "Error closing i/o resource";

	private static String debugTraceKey = "debugTrace";
	private static String BRUTE_FORCE_KEY = "bruteForce";
	private static String SAMPLE_NAME_KEY = "sampleName";
	private static String seedKey = "seed";
	private static String seedTimeKey = "seedTime";
	private static String refPrefixKey = "refPrefix";

	private Random random = new Random();

	/**
	 * This counts pairs of overlapping, non-omitted heterozygous entries whose chosen orders put
	 * their alternate alleles on the same haplotype. Entries must be in ascending start order.
	 * Fewer than two entries gives 0.
	 */
	private static int countConflicts(List input)
	{
		if(input.size() < 2)
			return 0;

		int conflictCount = 0;
		ArrayList<Pair> upstream = new ArrayList();
		for(Iterator i = input.iterator(); i.hasNext(); )
		{
			Pair next = (Pair)i.next();
			VariantCandidate candidate = (VariantCandidate)next.getFirst();
			SortOrder candidateOrder = (SortOrder)next.getSecond();
			if(candidateOrder == SortOrder.OMITTED || !candidate.genotype.isHeterozygous())
				continue;

			for(Iterator j = upstream.iterator(); j.hasNext(); )
			{
				Pair check = (Pair)j.next();
				VariantCandidate checkCandidate = (VariantCandidate)check.getFirst();
				// Input is sorted by start, so an upstream entry ending before this start cannot
				// overlap any later entry.
				if(candidate.start > checkCandidate.end)
				{
					j.remove();
				}
				else if(CoordMath.overlaps(candidate.start, candidate.end, checkCandidate.start, checkCandidate.end))
				{
					SortOrder checkOrder = (SortOrder)check.getSecond();

					// Only pairs that are both heterozygous are compared
					if(!checkCandidate.genotype.isHeterozygous() || !candidate.genotype.isHeterozygous())
						continue;

					// True when this order puts allele 0 on the first haplotype. In VCF_ORDER that
					// means the first allele index is 0. In REVERSE_VCF_ORDER it means the second
					// allele index is 0.
					boolean reversed = checkOrder == SortOrder.VCF_ORDER && checkCandidate.genotype.getAlleleIndex(0) == 0 ||
										checkOrder == SortOrder.REVERSE_VCF_ORDER && checkCandidate.genotype.getAlleleIndex(1) == 0;

					// A conflict is counted when both overlapping heterozygous sites put the
					// reference allele on the same haplotype, so their alternate alleles land
					// together. For example, two overlapping 0/1 sites both in VCF_ORDER both have
					// the reference first, so `mismatch` is false and the count rises by one.
					boolean mismatch = reversed ^ (candidateOrder == SortOrder.VCF_ORDER && candidate.genotype.getAlleleIndex(0) == 0 ||
										candidateOrder == SortOrder.REVERSE_VCF_ORDER && candidate.genotype.getAlleleIndex(1) == 0);

					if(!mismatch)
						conflictCount++;
				}
			}

			upstream.add(next);
		}

		return conflictCount;
	}

	/**
	 * Returns null for an empty list. Conflicts are counted only over entries from `start` up to
	 * the first candidate's length, so all candidates are expected to share that length. Ties at
	 * the lowest count are broken with `random`.
	 */
	private OrderCandidate selectBest(List input, int start)
	{
		if(input.isEmpty())
			return null;
		else if(input.size() == 1)
			return (OrderCandidate)input.get(0);

		// Tie break randomly
		ArrayList<OrderCandidate> best = new ArrayList();
		Iterator i = input.iterator();
		OrderCandidate firstMatch = (OrderCandidate)i.next();
		best.add(firstMatch);
		int length = firstMatch.entries.size();
		int bestCount = countConflicts(firstMatch.entries.subList(start, length));

		while(i.hasNext())
		{
			OrderCandidate next = (OrderCandidate)i.next();

			int currentCount = countConflicts(next.entries.subList(start, length));

			if(currentCount == bestCount)
			{
				best.add(next);
			}
			else if(currentCount < bestCount)
			{
				best.clear();
				best.add(next);
				bestCount = currentCount;
			}
		}

		if(best.size() == 1)
			return (OrderCandidate)best.get(0);
		else
			return (OrderCandidate)best.get(random.nextInt(best.size()));
	}

	/**
	 * The first pass groups overlapping variants into haplotype blocks. The second pass extends
	 * every surviving assignment by omitting each candidate or placing it in VCF or reverse order.
	 * Branches are kept per orientation path inside a block and reduced to the best few outside.
	 */
	private OrderCandidate assignHaplotypes(Segment segment, HashMap<SampleReads, SortOrder> directional)
	{
		// Pick a best set of haplotypes based on heterozygous genotype consistency
		LinkedHashSet<VariantCandidate> currentVariants = new LinkedHashSet();	// All candidates still in the active set
		LinkedHashSet<VariantCandidate> phasedVariants = new LinkedHashSet();	// Candidates waiting outside any block
		HashBasedTable<VariantCandidate, SampleReads, Integer> phasedIndices =
			HashBasedTable.create();	// Phasing order index for each variant and sample
		HashMap<VariantCandidate, HaplotypeBlock> haplotypeBlock =
			new HashMap<VariantCandidate, HaplotypeBlock>();	// Maps a variant candidate to its haplotype block

		for(VariantCandidate current: (Collection<VariantCandidate>)segment.variantsByStart.values())
		{
			// Get all currently active variants that overlap this candidate, as well as the waiting ones
			LinkedHashSet<VariantCandidate> overlapPhaseSet = new LinkedHashSet();
			LinkedHashSet<VariantCandidate> overlapWaitSet = new LinkedHashSet();
			LinkedHashSet<HaplotypeBlock> nonRedundantBlocks = new LinkedHashSet();
			for(Iterator<VariantCandidate> i = currentVariants.iterator(); i.hasNext(); )
			{
				VariantCandidate overlapVariant = i.next();

				if(!CoordMath.overlaps(overlapVariant.lowBound, overlapVariant.highBound, current.lowBound,
					current.highBound))
				{
					// Drop anything that ends before this candidate starts
					if(overlapVariant.highBound < current.start)
					{
						i.remove();

						if(phasedIndices.containsRow(overlapVariant))
							phasedIndices.row(overlapVariant).clear();
					}

					continue;
				}

				overlapPhaseSet.add(overlapVariant);
				nonRedundantBlocks.add(haplotypeBlock.get(overlapVariant));
			}

			// We also check the waiting set
			for(Iterator<VariantCandidate> i = phasedVariants.iterator(); i.hasNext(); )
			{
				VariantCandidate overlapVariant = i.next();

				if(!CoordMath.overlaps(overlapVariant.lowBound, overlapVariant.highBound, current.lowBound,
					current.highBound))
				{
					// Drop anything that ends before this candidate starts
					if(overlapVariant.highBound < current.start)
					{
						i.remove();

						if(phasedIndices.containsRow(overlapVariant))
							phasedIndices.row(overlapVariant).clear();
					}

					continue;
				}

				overlapWaitSet.add(overlapVariant);
			}

			// If nothing overlaps, the candidate waits outside any block
			if(overlapPhaseSet.isEmpty() && overlapWaitSet.isEmpty())
			{
				phasedVariants.add(current);
				continue;
			}

			// For homozygous entries, we create a block directly
			if(current.genotype.isHomozygous())
			{
				// The block covers the candidate's whole range
				TreeMap<Integer, Integer> contiguousMap = new TreeMap();
				contiguousMap.put(current.lowBound, current.highBound);

				if(nonRedundantBlocks.isEmpty())
				{
					LinkedHashSet<VariantCandidate> shuntedVariants = new LinkedHashSet();
					shuntedVariants.addAll(overlapWaitSet);
					createBlock(current, shuntedVariants, contiguousMap, haplotypeBlock);
				}
				else
				{
					mergeBlocks(nonRedundantBlocks, current, overlapWaitSet, contiguousMap, haplotypeBlock);
				}
			}
			else
			{
				// Heterozygous sites weigh 1. Non-homozygous, non-heterozygous sites weigh 2.
				// Homozygous current sites never reach this branch.
				int currentWeight = current.genotype.isHeterozygous() ? 1 : 2;

				// We then have to manually phase the candidate using existing data if possible;
				// otherwise we let the new candidate start a new block
				TreeSet<Integer> candidateSwitches = new TreeSet();
				TreeMap<Integer, Integer> candidateCost = new TreeMap();
				ListMultimap<Integer, VariantCandidate> candidateBlock =
					MultimapBuilder.treeKeys().arrayListValues(1).build();
				for(VariantCandidate overlapVariant: overlapPhaseSet)
				{
					// Extract phasing data and check for mismatches
					boolean phaseFail = false;
					if(overlapVariant.genotype.hasAttribute("HP"))
					{
						String[] phasedTag = stripCommonPrefix(overlapVariant.genotype.getAttribute("HP"));
						// Only a leading tag value of "1" means VCF order. Any other value,
						// including a missing element after prefix stripping, means reverse order.
						boolean reverseOrder = !phasedTag[0].equals("1");
						int tagIndex = reverseOrder ? SortOrder.REVERSE_VCF_ORDER.ordinal() :
							SortOrder.VCF_ORDER.ordinal();
						SampleReads sample = (SampleReads)segment.sampleByVariant.get(overlapVariant);
						if(!phasedIndices.contains(current, sample))
						{
							phasedIndices.put(current, sample, tagIndex);
						}
						else if(phasedIndices.get(current, sample) != tagIndex)
						{
							phaseFail = true;
							// Once the tags disagree, the sum of the two ordinals is stored
							// instead of either order. Later tags are compared against that value.
							phasedIndices.put(current, sample, SortOrder.REVERSE_VCF_ORDER.ordinal() +
								SortOrder.VCF_ORDER.ordinal());
						}
					}
					if(current.genotype.hasAttribute("HP"))
					{
						String[] phasedTag = stripCommonPrefix(current.genotype.getAttribute("HP"));
						boolean reverseOrder = !phasedTag[0].equals("1");
						int tagIndex = reverseOrder ? SortOrder.REVERSE_VCF_ORDER.ordinal() :
							SortOrder.VCF_ORDER.ordinal();
						// The sample comes from `overlapVariant` here too, so the tag of `current`
						// is stored under the overlap's row and the overlap's sample.
						SampleReads sample = (SampleReads)segment.sampleByVariant.get(overlapVariant);
						if(!phasedIndices.contains(overlapVariant, sample))
						{
							phasedIndices.put(overlapVariant, sample, tagIndex);
						}
						else if(phasedIndices.get(overlapVariant, sample) != tagIndex)
						{
							phaseFail = true;
							phasedIndices.put(overlapVariant, sample, SortOrder.REVERSE_VCF_ORDER.ordinal() +
								SortOrder.VCF_ORDER.ordinal());
						}
					}

					// Homozygous or inconsistently phased overlaps block any additional processing there
					if(overlapVariant.genotype.isHomozygous() || phaseFail)
					{
						// Mark the entire overlap uncrossable
						int windowStart = Math.max(overlapVariant.lowBound, current.lowBound);
						int windowEnd = Math.min(overlapVariant.highBound, current.highBound);
						for(int i = windowStart; i <= windowEnd; i++)
						{
							candidateSwitches.add(i);
							candidateBlock.put(i, overlapVariant);
							candidateCost.put(i, 3);
						}
					}
					else
					{
						int secondWeight = overlapVariant.genotype.isHeterozygous() ? 1 : 2;
						int windowStart = Math.max(overlapVariant.lowBound, current.lowBound);
						int windowEnd = Math.min(overlapVariant.highBound, current.highBound);

						for(int i = windowStart; i <= windowEnd; i++)
						{
							candidateBlock.put(i, overlapVariant);

							if(!candidateCost.containsKey(i))
								candidateCost.put(i, currentWeight + secondWeight);
							else
								candidateCost.put(i, candidateCost.get(i) + secondWeight);

							// Positions with a combined weight above 2 are break sites
							if(candidateCost.get(i) > 2)
								candidateSwitches.add(i);
						}
					}
				}

				// Waiting candidates that reach a break site move into the active set
				LinkedHashSet<VariantCandidate> removeSet = new LinkedHashSet();
				for(VariantCandidate overlapVariant: overlapWaitSet)
				{
					// Extract phasing data and check for mismatches
					boolean phaseFail = false;
					if(overlapVariant.genotype.hasAttribute("HP"))
					{
						String[] phasedTag = stripCommonPrefix(overlapVariant.genotype.getAttribute("HP"));
						boolean reverseOrder = !phasedTag[0].equals("1");
						int tagIndex = reverseOrder ? SortOrder.REVERSE_VCF_ORDER.ordinal() :
							SortOrder.VCF_ORDER.ordinal();
						SampleReads sample = (SampleReads)segment.sampleByVariant.get(overlapVariant);
						if(!phasedIndices.contains(current, sample))
						{
							phasedIndices.put(current, sample, tagIndex);
						}
						else if(phasedIndices.get(current, sample) != tagIndex)
						{
							phaseFail = true;
							phasedIndices.put(current, sample, SortOrder.REVERSE_VCF_ORDER.ordinal() +
								SortOrder.VCF_ORDER.ordinal());
						}
					}
					if(current.genotype.hasAttribute("HP"))
					{
						String[] phasedTag = stripCommonPrefix(current.genotype.getAttribute("HP"));
						boolean reverseOrder = !phasedTag[0].equals("1");
						int tagIndex = reverseOrder ? SortOrder.REVERSE_VCF_ORDER.ordinal() :
							SortOrder.VCF_ORDER.ordinal();
						SampleReads sample = (SampleReads)segment.sampleByVariant.get(overlapVariant);
						if(!phasedIndices.contains(overlapVariant, sample))
						{
							phasedIndices.put(overlapVariant, sample, tagIndex);
						}
						else if(phasedIndices.get(overlapVariant, sample) != tagIndex)
						{
							phaseFail = true;
							phasedIndices.put(overlapVariant, sample, SortOrder.REVERSE_VCF_ORDER.ordinal() +
								SortOrder.VCF_ORDER.ordinal());
						}
					}

					// Homozygous or inconsistently phased overlaps block any additional processing there
					if(overlapVariant.genotype.isHomozygous() || phaseFail)
					{
						// Mark the entire overlap uncrossable
						int windowStart = Math.max(overlapVariant.lowBound, current.lowBound);
						int windowEnd = Math.min(overlapVariant.highBound, current.highBound);
						for(int i = windowStart; i <= windowEnd; i++)
						{
							candidateSwitches.add(i);
							candidateBlock.put(i, overlapVariant);
							candidateCost.put(i, 3);
						}

						// Move it from the waiting set into the active set
						phasedVariants.remove(overlapVariant);
						currentVariants.add(overlapVariant);
						removeSet.add(overlapVariant);
					}
					else
					{
						int secondWeight = overlapVariant.genotype.isHeterozygous() ? 1 : 2;
						int windowStart = Math.max(overlapVariant.lowBound, current.lowBound);
						int windowEnd = Math.min(overlapVariant.highBound, current.highBound);

						int maxWeight = 0;
						for(int i = windowStart; i <= windowEnd; i++)
						{
							candidateBlock.put(i, overlapVariant);

							if(!candidateCost.containsKey(i))
								candidateCost.put(i, currentWeight + secondWeight);
							else
								candidateCost.put(i, candidateCost.get(i) + secondWeight);

							// Positions with a combined weight above 2 are break sites
							maxWeight = Math.max(maxWeight, candidateCost.get(i));
							if(candidateCost.get(i) > 2)
								candidateSwitches.add(i);
						}

						// If we can be recombined, then the site must be fully added to the active space
						if(maxWeight > 2)
						{
							currentVariants.add(overlapVariant);
							phasedVariants.remove(overlapVariant);
							removeSet.add(overlapVariant);
						}
					}
				}

				// Without break sites the candidate waits outside any block
				if(candidateSwitches.isEmpty())
				{
					phasedVariants.add(current);
				}
				else
				{
					// Collapse the break sites into contiguous ranges
					LinkedHashSet<VariantCandidate> shuntedVariants = new LinkedHashSet();
					TreeMap<Integer, Integer> contiguousMap = new TreeMap();
					int currentPos = (Integer)candidateSwitches.first();
					// Starting one below the first position makes the first iteration extend the
					// run instead of emitting an empty range. Break sites {5,6,7,10} become {5→7,
					// 10→10}.
					int previousPos = currentPos - 1;
					for(Integer nextPos: candidateSwitches)
					{
						shuntedVariants.addAll(candidateBlock.get(nextPos));
						if(nextPos != previousPos + 1)
						{
							contiguousMap.put(currentPos, previousPos);
							currentPos = nextPos;
							previousPos = nextPos;
						}
						else
						{
							previousPos++;
						}
					}
					contiguousMap.put(currentPos, previousPos);

					// Create a new block unless an overlapping block exists, in which case merge into it
					if(nonRedundantBlocks.isEmpty())
					{
						createBlock(current, shuntedVariants, contiguousMap, haplotypeBlock);
					}
					else
					{
						mergeBlocks(nonRedundantBlocks, current, removeSet, contiguousMap, haplotypeBlock);
					}

					// Once in a block, the candidate joins the active set
					currentVariants.add(current);
				}
			}
		}

		ArrayList<LinkedHashMultimap<String, OrderCandidate>> candidateList =
			new ArrayList<LinkedHashMultimap<String, OrderCandidate>>();
		int haplotypeCount = segment.haplotypeCount;

		// Start from an empty assignment
		OrderCandidate nullCandidate = new OrderCandidate(this, new Pair(
			new OpenIntIntHashMap(), new OpenIntIntHashMap()), new HaplotypeScore(this, segment.phasedMask));
		LinkedHashMultimap<String, OrderCandidate> initial = LinkedHashMultimap.create();
		initial.put("", nullCandidate);
		candidateList.add(initial);

		LinkedHashMultimap<String, OrderCandidate> previous = initial;
		int offset = 0;
		HaplotypeBlock block = null;
		LinkedHashSet<VariantCandidate> blockHash = null;
		for(Integer position: (Set<Integer>)segment.variantsByStart.keySet())
		{
			List<VariantCandidate> positionCandidate = (List<VariantCandidate>)segment.variantsByStart.get(position);

			// Candidates outside any block come first, block members after them
			LinkedList<VariantCandidate> remainElements = new LinkedList();
			LinkedList<VariantCandidate> blockElements = new LinkedList();
			for(VariantCandidate candidate: positionCandidate)
			{
				if(haplotypeBlock.containsKey(candidate))
					blockElements.add(candidate);
				else
					remainElements.add(candidate);
			}
			remainElements.addAll(blockElements);

			for(VariantCandidate candidate: remainElements)
			{
				LinkedHashMultimap<String, OrderCandidate> currentMap = LinkedHashMultimap.create();
				boolean blockFlipped = false;

				// Candidates collected at the last site of a block, added after all keys are processed
				LinkedList<OrderCandidate> omittedList = new LinkedList();
				LinkedList<OrderCandidate> vcfList = new LinkedList();
				LinkedList<OrderCandidate> reverseList = new LinkedList();
				for(String key: previous.keySet())
				{
					LinkedList<OrderCandidate> previousOmittedList = new LinkedList();
					LinkedList<OrderCandidate> previousVcfList = new LinkedList();
					LinkedList<OrderCandidate> previousReverseList = new LinkedList();
					for(OrderCandidate entry: previous.get(key))
					{
						// Omitting the candidate is always an option
						OrderCandidate omittedCopy = new OrderCandidate(this, entry);
						omittedCopy.entries.add(new Pair(candidate, SortOrder.OMITTED));
						// Omitting a masked variant takes its weight off the score, so omission is
						// penalized there.
						if(segment.phasedMask[candidate.index])
							omittedCopy.score.weights[candidate.index] -= Double.valueOf(candidate.variant.getWeight());
						addBestCandidate(previousOmittedList, omittedCopy);

						// Orders to try: [0] VCF order, [1] reverse order
						boolean[] failureState = new boolean[2];
						failureState[0] = true;
						failureState[1] = candidate.genotype.isCalled() && !candidate.genotype.isHomozygous();
						SampleReads currentSample = (SampleReads)segment.sampleByVariant.get(candidate);
						if(directional.containsKey(currentSample))
						{
							SortOrder dirOrder = directional.get(currentSample);
							if(dirOrder == SortOrder.VCF_ORDER)
							{
								failureState[1] = false;
							}
							else if(dirOrder == SortOrder.REVERSE_VCF_ORDER)
							{
								failureState[0] = false;
								failureState[1] = true;
							}
						}

						if(failureState[0])
						{
							OrderCandidate vcfCopy = new OrderCandidate(this, entry);
							vcfCopy.entries.add(new Pair(candidate, SortOrder.VCF_ORDER));
							boolean result = placeCandidate(candidate, true, haplotypeCount,
								vcfCopy.chosen, false, false);
							// When placement fails, this order is dropped for this entry.
							if(result)
							{
								vcfCopy.score.counts[candidate.index]++;
								addBestCandidate(previousVcfList, vcfCopy);
							}
						}
						if(failureState[1])
						{
							OrderCandidate reverseCopy = new OrderCandidate(this, entry);
							reverseCopy.entries.add(new Pair(candidate, SortOrder.REVERSE_VCF_ORDER));
							boolean result = placeCandidate(candidate, false, haplotypeCount,
								reverseCopy.chosen, false, false);
							if(result)
							{
								reverseCopy.score.counts[candidate.index]++;
								addBestCandidate(previousReverseList, reverseCopy);
							}
						}
					}

					// While a haplotype block is open, candidates stay keyed by their order path so
					// that every orientation is kept until the last site of the block
					boolean blockMatch = haplotypeBlock.containsKey(candidate) || block != null;
					// The block is finished only after its last member has been removed from
					// `blockHash`. So the reset happens on the next candidate's pass.
					boolean blockDone = (block != null) && blockHash.isEmpty();
					if(blockMatch && !blockDone)
					{
						if(!haplotypeBlock.containsKey(candidate))
						{
							for(OrderCandidate omittedCandidate: previousOmittedList)
								currentMap.put(key, omittedCandidate);
							for(OrderCandidate vcfCandidate: previousVcfList)
								currentMap.put(key, vcfCandidate);
							for(OrderCandidate reverseCandidate: previousReverseList)
								currentMap.put(key, reverseCandidate);
							continue;
						}

						if(block == null)
						{
							block = haplotypeBlock.get(candidate);
							blockHash = new LinkedHashSet<VariantCandidate>(block.variants);
						}

						// The last unconsumed member of the block. Its extensions from every key
						// are gathered and put under "" after the key loop, which collapses the
						// block's branches back to one key.
						if(blockHash.size() == 1 && blockHash.contains(candidate))
						{
							// Last site of the block
							blockFlipped = true;
							addBestCandidates(omittedList, previousOmittedList);
							addBestCandidates(vcfList, previousVcfList);
							addBestCandidates(reverseList, previousReverseList);
							continue;
						}

						for(OrderCandidate omittedCandidate: previousOmittedList)
						{
							String newKey = key.isEmpty() ? SortOrder.OMITTED.toString() :
								key + ":" + SortOrder.OMITTED.toString();
							currentMap.put(newKey, omittedCandidate);
						}
						for(OrderCandidate vcfCandidate: previousVcfList)
						{
							String newKey = key.isEmpty() ? SortOrder.VCF_ORDER.toString() :
								key + ":" + SortOrder.VCF_ORDER.toString();
							currentMap.put(newKey, vcfCandidate);
						}
						for(OrderCandidate reverseCandidate: previousReverseList)
						{
							String newKey = key.isEmpty() ? SortOrder.REVERSE_VCF_ORDER.toString() :
								key + ":" + SortOrder.REVERSE_VCF_ORDER.toString();
							currentMap.put(newKey, reverseCandidate);
						}
						continue;
					}

					// Outside a block, each of the three lists shrinks to one candidate, so at
					// most three survive under "". `selectBest` counts conflicts only from
					// `offset`. Entries added since the last collapse, including a whole block,
					// are weighed. The shared earlier prefix is not.
					if(!previousOmittedList.isEmpty())
						currentMap.put("", selectBest(previousOmittedList, offset));
					if(!previousVcfList.isEmpty())
						currentMap.put("", selectBest(previousVcfList, offset));
					if(!previousReverseList.isEmpty())
						currentMap.put("", selectBest(previousReverseList, offset));
					// Every list holds one entry per candidate so far, so this is the entry count
					// after this step. It becomes the start of the next conflict count.
					offset = currentMap.values().iterator().next().entries.size();

					// Always reset at the ends
					if(blockDone)
					{
						block = null;
						blockHash = null;
					}
				}

				// These are added once, after every key has contributed, so the block's branches
				// all end under "".
				if(blockFlipped)
				{
					for(OrderCandidate omittedCandidate: omittedList)
						currentMap.put("", omittedCandidate);
					for(OrderCandidate vcfCandidate: vcfList)
						currentMap.put("", vcfCandidate);
					for(OrderCandidate reverseCandidate: reverseList)
						currentMap.put("", reverseCandidate);
				}

				// Take away position from the block
				if(blockHash != null && blockHash.contains(candidate))
					blockHash.remove(candidate);

				previous = currentMap;
				candidateList.add(currentMap);
			}
		}

		// Keep the best scoring candidates of the last step
		Iterator<OrderCandidate> finalIt = candidateList.get(candidateList.size() - 1).values().iterator();
		ArrayList<OrderCandidate> resultList = new ArrayList();
		resultList.add(finalIt.next());
		HaplotypeScore current = resultList.get(0).score;
		while(finalIt.hasNext())
		{
			OrderCandidate scoreCandidate = finalIt.next();
			int result = scoreCandidate.score.compare(current);
			if(result == 0)
			{
				resultList.add(scoreCandidate);
			}
			else if(result > 0)
			{
				resultList.clear();
				resultList.add(scoreCandidate);
				current = scoreCandidate.score;
			}
		}

		// Break remaining ties by fewest conflicts, then randomly
		return selectBest(resultList, 0);
	}

}
