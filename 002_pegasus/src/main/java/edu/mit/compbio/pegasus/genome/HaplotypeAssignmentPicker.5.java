package edu.mit.compbio.pegasus.genome;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import edu.mit.compbio.pegasus.util.Pair;
import edu.mit.compbio.pegasus.util.PegasusException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HaplotypeAssignmentPicker {
	static private Logger LOG = LoggerFactory.getLogger(HaplotypeAssignmentPicker.class);
	static private String closeErrorMessage = "Error closing i/o resource";
	static private String debugTraceKey = "debugTrace";
	static private String BRUTE_FORCE_KEY = "bruteForce";
	static private String SAMPLE_NAME_KEY = "sampleName";
	static private String OUTPUT_DIR_KEY = "outputDir";
	static private String refPrefixKey = "refPrefix";
	static private boolean enabled2 = true;

	/**
	 * The generator is unseeded, so tie-breaks and swaps can differ between runs.
	 */
	private Random random = new Random();

	@SneakyThrows
	private void assignOverlapGroup(SiteGroup locusGroup) {
		//Multiple execution paths with different methods of assigning haplotypes based on
		//the size and complexity of the overlap group.
		List<SampleReads> multiGroups = new ArrayList<>();
		for(Map.Entry<SampleReads,Integer> en : locusGroup.groupCounts.entrySet()) {
			if(en.getValue() > 1) {
				multiGroups.add(en.getKey());
			} 
		}

		HashMap<SampleReads,SortOrder> preexisting = new HashMap<>();
		if(multiGroups.isEmpty()) {
			AssignmentState assignment = assignHaplotypes(locusGroup,preexisting);
			for(Pair<VariantSpan,SortOrder> en : assignment.entries) {
				VariantSpan span = en.getFirst();
				SortOrder order = en.getSecond();
				SampleReads sampleReads = locusGroup.siteGroups.get(span); 
				assignHaplotypeOrder(sampleReads,span,order);
				// The read group also has spans outside this site. They get the same order so the
				// whole group stays on one haplotype, and an OMITTED order is replaced by a random
				// one.
				if(sampleReads.spans.size() > 1) { //need to affect the overlap positions
					SortOrder nonConflictOrder = SortOrder.OMITTED;
					if(order != SortOrder.OMITTED) {
						nonConflictOrder = order;
					} else{ //Randomly Chosen
						if(random.nextBoolean()) {
							nonConflictOrder = SortOrder.VCF_ORDER;
						}else {
							nonConflictOrder = SortOrder.REVERSE_VCF_ORDER;
						}
					}
					for(VariantSpan span2 : sampleReads.spans.values()) {
						if(span2 == span) continue;
						assignHaplotypeOrder(sampleReads,span2,nonConflictOrder);
					}
				}
			}
		}else if(locusGroup.groups.size() == 1) {
			//Trivial case where there is only 1 group
			SampleReads single = locusGroup.groups.iterator().next();
			SortOrder order = SortOrder.VCF_ORDER;
			preexisting.put(single,order);
			AssignmentState assignment = assignHaplotypes(locusGroup,preexisting);
			// With one group, only VCF_ORDER is searched. A coin flip mirrors the assigned spans
			// so both orientations can come out.
			boolean swap = random.nextBoolean();
			for(Pair<VariantSpan,SortOrder> en : assignment.entries) {
				VariantSpan span = en.getFirst();
				SortOrder assign = en.getSecond();
				if(!preexisting.containsKey(single)) {
					throw new PegasusException("Multiple VPS's when there should only be one");
				}else if(assign != SortOrder.OMITTED && assign != order) {
					throw new PegasusException("Assignment Type doesn't match prespecified assignment type");
				}else if(swap && assign != SortOrder.OMITTED) {
					//This forces us to take the best solution with the opposite set of assignments
					//of the prespecified variants.
					if(order == SortOrder.VCF_ORDER) {
						assignHaplotypeOrder(single,span,SortOrder.REVERSE_VCF_ORDER);
					}else {
						assignHaplotypeOrder(single,span,SortOrder.VCF_ORDER);
					}
				}else {
					assignHaplotypeOrder(single,span,assign);
				}
			}
			if(single.spans.size() > 1) {
				for(VariantSpan span : single.spans.values()) {
					if(!locusGroup.siteGroups.containsKey(span)) {
						assignHaplotypeOrder(single,span,order);
					}
				}
			}
		}else {
			int numMulti = multiGroups.size();
			// This cap keeps the combination count within a long; 2^62 is still exact as a double.
			if(numMulti > 62) {
				throw new PegasusException("Variant Overlap Group has more than 63 phase sets with multiple variants: " + 
						locusGroup.start + "-" + locusGroup.end);
			}
			LinkedHashMap<AssignmentState,char[]> bestSolutions = new LinkedHashMap<>();
			HaplotypeScore bestScore = null;
			// When the group is not ambiguous, flipping every order is treated as equivalent, so
			// only half the combinations are tried. The leftmost bit stays '0', and the random
			// swap below restores the other half. For example, numMulti=3 tries i=0..7 when
			// ambiguous and i=0..3 otherwise.
			long maxAssignment = locusGroup.ambiguous ? (long) Math.pow(2,numMulti) - 1 : (long) (Math.pow(2,numMulti-1) - 1);
			for(long i=0; i <= maxAssignment; i++) {
				String format = "%0"+numMulti+"d";
				// Each i is written in binary, read back as a decimal BigInteger and zero-padded
				// to numMulti digits, so char k is the bit for multiGroups k, with the highest bit
				// leftmost. For example, i=5 with numMulti=4 gives "101", which becomes "0101".
				// BigInteger is needed because up to 62 binary digits read as decimal overflow a
				// long.
				String asString = String.format(format,new BigInteger(Long.toBinaryString(i)));
				char[] assignments = asString.toCharArray();
				
				for(int k=0; k < assignments.length; k++) {
					if(assignments[k] == '1') {
						preexisting.put(multiGroups.get(k),SortOrder.VCF_ORDER);
					}else {
						preexisting.put(multiGroups.get(k),SortOrder.REVERSE_VCF_ORDER);
					}
				}
				AssignmentState assignment = assignHaplotypes(locusGroup,preexisting);
				if(bestScore == null) {
					bestSolutions.put(assignment,assignments);
					bestScore = assignment.score;
					continue;
				}
				// A positive result means a better score; equal scores are kept as alternatives.
				int compare = assignment.score.compare(bestScore);
				if(compare == 0) {
					bestSolutions.put(assignment,assignments);
				}else if(compare > 0) {
					bestSolutions.clear();
					bestSolutions.put(assignment,assignments);
					bestScore = assignment.score;
				}
			}
			ArrayList<AssignmentState> bestSolutionsList = new ArrayList<>();
			bestSolutionsList.addAll(bestSolutions.keySet());
			// The list keeps enumeration order from the LinkedHashMap. selectBest picks one of the
			// tied best states.
			AssignmentState chosen = selectBest(bestSolutionsList,0);
			HashMap<SampleReads,SortOrder> resolved = new HashMap<SampleReads,SortOrder>();
			char[] assignments = bestSolutions.get(chosen);
			for(int k=0; k < assignments.length; k++) {
				if(assignments[k] == '1') {
					resolved.put(multiGroups.get(k), SortOrder.VCF_ORDER);
				}else {
					resolved.put(multiGroups.get(k),SortOrder.REVERSE_VCF_ORDER);
				}
			}
			for(Pair<VariantSpan,SortOrder> en : chosen.entries) {
				VariantSpan span = en.getFirst();
				SortOrder assign = en.getSecond();
				SampleReads single = locusGroup.siteGroups.get(span);
				// This is true when the group was one of the enumerated multiGroups, so it must
				// already be in resolved.
				boolean partOfMulti = (locusGroup.groupCounts.get(single) > 1);
				if(!resolved.containsKey(single)) {
					if(partOfMulti) {
						//This should never happen because we should have chosen a valid set of haplotype parings
						throw new PegasusException("Multi Var VPS assignment missing");
					}
					if(assign != SortOrder.OMITTED) {
						resolved.put(single,assign);
					}
				}else if(assign != SortOrder.OMITTED && assign != resolved.get(single)) {
					//This should never happen
					throw new PegasusException("Assignment Type doesn't match prespecified assignment type");
				}
			}
			// The swap is only drawn for non-ambiguous groups, because only those skipped the
			// mirrored half of the search. The resolved group orders and each span order below are
			// flipped together, so they stay consistent.
			boolean swap = false;
			if(locusGroup.ambiguous == false) {
				swap = random.nextBoolean();
				if(swap == true) {
					for(Map.Entry<SampleReads,SortOrder> en : resolved.entrySet()) {
						if(en.getValue() == SortOrder.VCF_ORDER) {
							en.setValue(SortOrder.REVERSE_VCF_ORDER);
						}else {
							en.setValue(SortOrder.VCF_ORDER);
						}
					}
				}
			}
			for(Pair<VariantSpan,SortOrder> en : chosen.entries) {
				VariantSpan span = en.getFirst();
				SortOrder order = en.getSecond();
				SampleReads sampleReads = locusGroup.siteGroups.get(span); 
				if(swap && order != SortOrder.OMITTED) {
					SortOrder orally = null;
					if(order == SortOrder.VCF_ORDER) {
						orally = SortOrder.REVERSE_VCF_ORDER;
					}else {
						orally = SortOrder.VCF_ORDER;
					}
					assignHaplotypeOrder(sampleReads,span,orally);
				}else {
					assignHaplotypeOrder(sampleReads,span,order);
				}
			}
			// Spans of a group that lie outside this site take the group's resolved order. Groups
			// left unresolved get a random one.
			for(SampleReads group : locusGroup.groups) {
				SortOrder order = SortOrder.OMITTED;
				if(resolved.containsKey(group)) {
					order = resolved.get(group);
				}else {
					//Randomly Chosen
					if(random.nextBoolean()) {
						order = SortOrder.VCF_ORDER;
					}else {
						order = SortOrder.REVERSE_VCF_ORDER;
					}
				}
				for(VariantSpan span2 : group.spans.values()) {
					if(!locusGroup.siteGroups.containsKey(span2)) {
						assignHaplotypeOrder(group,span2,order);
					}
				}
			}
		}
	}

	@SneakyThrows
	private void assignMultipleGroups(LinkedHashSet<SiteGroup> overlapGroups , LinkedHashSet<SampleReads> nonTrivialGroups) {
		HashMap<SiteGroup,LinkedHashMap<SampleReads,Integer>> siteHapPos = new HashMap<>();
		HashMap<SiteGroup,LinkedHashMap<String,AssignmentState>> siteStates = new HashMap<>();
		for(SiteGroup site : overlapGroups) {
			LinkedHashMap<SampleReads,Integer> inSite = new LinkedHashMap<>();
			ArrayList<SampleReads> intersect = new ArrayList<>();
			for(SampleReads group : site.groups) {
				if(nonTrivialGroups.contains(group)) {
					intersect.add(group);
					inSite.put(group, intersect.size()-1);
				}
			}
			siteHapPos.put(site, inSite);
			LinkedHashMap<String,AssignmentState> localStates = new LinkedHashMap<>();
			// Every combination of local group orders is scored once per site, keyed by its bit
			// string. For example, 2 groups give the keys "00", "01", "10" and "11".
			long maxAssignment = (long) (Math.pow(2,inSite.size()))-1;
			for(long i=0; i <= maxAssignment; i++) {
				String format = "%0"+inSite.size()+"d";
				String asString = String.format(format,new BigInteger(Long.toBinaryString(i)));
				char[] bits = asString.toCharArray();
				HashMap<SampleReads,SortOrder> preexisting = new HashMap<SampleReads,SortOrder>();
				for(int k=0; k < bits.length; k++) {
					if(bits[k] == '1') {
						preexisting.put(intersect.get(k),SortOrder.VCF_ORDER);
					}else {
						preexisting.put(intersect.get(k),SortOrder.REVERSE_VCF_ORDER);
					}
				}
				AssignmentState assignment = assignHaplotypes(site,preexisting);
				localStates.put(asString,assignment);
			}
			siteStates.put(site,localStates);
		}
		long maxSingleAssignment = (long) (Math.pow(2,nonTrivialGroups.size()))-1;
		ArrayList<Pair<List<AssignmentState>,char[]>> bestSolutions = new ArrayList<>();
		HaplotypeScore bestScore = null;
		for(long i=0; i <= maxSingleAssignment; i++) {
			String format = "%0"+nonTrivialGroups.size()+"d";
			String asString = String.format(format,new BigInteger(Long.toBinaryString(i)));
			char[] bits = asString.toCharArray();
			// This assumes overlapGroups is non-empty. Per-site weights and counts are summed, so
			// all sites must share the same score array length.
			HaplotypeScore siteScore = new HaplotypeScore(this, overlapGroups.iterator().next().unsure);
			ArrayList<AssignmentState> assignments = new ArrayList<>();
			for(SiteGroup site : overlapGroups) {
				LinkedHashMap<String,AssignmentState> localStates = siteStates.get(site);
				LinkedHashMap<SampleReads,Integer> localMap = siteHapPos.get(site);
				char[] localBits = new char[localMap.size()];
				int itr = 0;
				for(SampleReads group : nonTrivialGroups) {
					if(localMap.containsKey(group)) {
						// This projects the global bits onto a site's local key by each group's
						// position in that site. For example, with nonTrivialGroups [A,B,C] and a
						// site holding B and C, the global "101" becomes the local "01".
						localBits[localMap.get(group)] = bits[itr];
					}
					itr++;
				}
				String localString = new String(localBits);
				AssignmentState localState = localStates.get(localString);
				assignments.add(localState);
				HaplotypeScore localScore = localState.score;
				for(int c=0; c < localScore.weights.length; c++) {
					siteScore.weights[c] += localScore.weights[c];
					siteScore.counts[c] += localScore.counts[c];
				}
			}
			if(bestScore == null) {
				bestScore = siteScore;
				bestSolutions.add(new Pair<>(assignments,bits));
			}else {
				int compare = siteScore.compare(bestScore);
				if(compare == 0) {
					bestSolutions.add(new Pair<>(assignments,bits));
				}else if(compare > 0) {
					bestSolutions.clear();
					bestSolutions.add(new Pair<>(assignments,bits));
					bestScore = siteScore;
				}
			}
		}
		if(bestSolutions.isEmpty()) {
			throw new PegasusException("No valid haplotype assignment found for Multiple Overlap Group");
		}
		Pair<List<AssignmentState>,char[]> bestSolution = null;
		if(bestSolutions.size() == 1) {
			bestSolution = bestSolutions.get(0);
		}else {
			// Ties on score are broken by the fewest conflicts summed over all sites. Any tie that
			// remains is broken at random.
			ArrayList<Pair<List<AssignmentState>,char[]>> verySubOpt = new ArrayList<>();
			Iterator<Pair<List<AssignmentState>,char[]>> setItr = bestSolutions.iterator();
			Pair<List<AssignmentState>,char[]> highestFloor = setItr.next();
			int floorConflicts = 0;
			for(AssignmentState sitePairs : highestFloor.getFirst()) {
				floorConflicts += countConflicts(sitePairs.entries);
			}
			verySubOpt.add(highestFloor);
			while(setItr.hasNext()) {
				Pair<List<AssignmentState>,char[]> currentValue = setItr.next();
				int currConflicts = 0;
				for(AssignmentState sitePairs : currentValue.getFirst()) {
					currConflicts += countConflicts(sitePairs.entries);
				}
				if( currConflicts == floorConflicts) {
					verySubOpt.add(currentValue);
				}else if(currConflicts < floorConflicts) {
					verySubOpt.clear();
					verySubOpt.add(currentValue);
					floorConflicts = currConflicts;
				}
			}
			if(verySubOpt.size() == 1) {
				bestSolution = verySubOpt.get(0);
			}else {
				bestSolution = verySubOpt.get(random.nextInt(verySubOpt.size()));
			}
		}
		int index = 0;
		List<AssignmentState> states = bestSolution.getFirst();
		HashMap<SampleReads,SortOrder> pass = new HashMap<>();
		char[] mainBits = bestSolution.getSecond(); 
		
		index = 0;
		// The bits are read in nonTrivialGroups iteration order, the same order used to build them
		// above.
		for(SampleReads site : nonTrivialGroups) {
			if(mainBits[index] == '1') {
				pass.put(site,SortOrder.VCF_ORDER);
			}else {
				pass.put(site,SortOrder.REVERSE_VCF_ORDER);
			}
			index++;
		}
		
		index = 0;
		for(SiteGroup site : overlapGroups) {
			// states was filled in overlapGroups iteration order, so index pairs each site with
			// its own state.
			AssignmentState state = states.get(index);
			for(Pair<VariantSpan,SortOrder> en : state.entries) {
				VariantSpan span = en.getFirst();
				SortOrder order = en.getSecond();
				SampleReads sampleReads = site.siteGroups.get(span);
				boolean isNontrivial = nonTrivialGroups.contains(sampleReads);
				if(!pass.containsKey(sampleReads)) {
					if(isNontrivial) {
						//This should never happen because we should have chosen a valid set of haplotype parings
						throw new PegasusException("Multi VOG VPS assignment missing");
					}
					if(order != SortOrder.OMITTED) {
						pass.put(sampleReads,order);
					}
				}else if(order != SortOrder.OMITTED && order != pass.get(sampleReads)) {
					//This should never happen
					throw new PegasusException("Assignment Type doesn't match prespecified assignment type");
				}
			}
			index++;
		}

		//resolve overlapping haplotypes
		LinkedHashSet<SampleReads> overlappingVps = new LinkedHashSet<>();
		// Spans already set from a site state are recorded here so the pass below only fills a
		// group's remaining spans.
		HashSet<VariantSpan> resolved = new HashSet<>();
		index = 0;
		for(SiteGroup site : overlapGroups) {
			AssignmentState state = states.get(index);
			for(Pair<VariantSpan,SortOrder> en : state.entries) {
				VariantSpan span = en.getFirst();
				SortOrder order = en.getSecond();
				SampleReads sampleReads = site.siteGroups.get(span); 
				if(sampleReads.spans.size() > 1) { //need to affect the overlap positions
					overlappingVps.add(sampleReads);
				}
				assignHaplotypeOrder(sampleReads,span,order);
				resolved.add(span);
				
			}
			index++;
		}
		for(SampleReads sampleReads : overlappingVps) {
			SortOrder order = SortOrder.OMITTED;
			if(pass.containsKey(sampleReads)) {
				order = pass.get(sampleReads);
			}else {
				//Randomly Chosen
				if(random.nextBoolean()) {
					order = SortOrder.VCF_ORDER;
				}else {
					order = SortOrder.REVERSE_VCF_ORDER;
				}
			}
			for(VariantSpan span : sampleReads.spans.values()) {
				if(!resolved.contains(span)) {
					assignHaplotypeOrder(sampleReads,span,order);
				}
			}
		}
	}

	@SneakyThrows
	private void assignPhaseBlock(LocusGroup locusGroup, boolean[] overlap) {
		//Insert all the positions in a searchable map
		ListMultimap<Integer,VariantSpan> byPosition = (ListMultimap<Integer, VariantSpan>) MultimapBuilder
				.treeKeys()
				.arrayListValues(1)
				.build();
		HashMap<VariantSpan,SampleReads> originGroup = new HashMap<>();
		for(SampleReads site : locusGroup.sitesByStart.values()) {
			for(VariantSpan variant : site.spans.values()) {
				byPosition.put(Integer.valueOf(variant.start),variant);
				originGroup.put(variant, site);
			}
		}
		// byPosition is sorted by start through tree keys. arrayListValues(1) only sizes each
		// position's list and does not cap it.
		Pair<LinkedList<SiteGroup>,Integer[]> stack = this.assignOverlappingReads(byPosition,originGroup,overlap);
		ArrayListMultimap<SampleReads,SiteGroup> overlapGroups = ArrayListMultimap.create();
		LinkedHashMap<SiteGroup,LinkedHashSet<SiteGroup>> active = new LinkedHashMap<>();
		
		// Each site starts in its own set. Sites that share a read group are merged below into one
		// set, which every member maps to.
		for(SiteGroup site : stack.getFirst()) {
			LinkedHashSet<SiteGroup> locusGroup2 = new LinkedHashSet<>();
			locusGroup2.add(site);
			active.put(site,locusGroup2);
			for(SampleReads group : site.groups) {
				overlapGroups.put(group, site);
			}
		}
		LinkedHashSet<SampleReads> nonTrivialGroups = new LinkedHashSet<SampleReads>();
		for(SampleReads group : locusGroup.sitesByStart.values()) {
			if(!overlapGroups.containsKey(group)) continue;
			List<SiteGroup> possibleGroups = overlapGroups.get(group);
			// A group found in only one site does not link sites and is not searched jointly.
			if(possibleGroups.size() <= 1) continue;
			nonTrivialGroups.add(group);
			LinkedHashSet<LinkedHashSet<SiteGroup>> grouped = new LinkedHashSet<LinkedHashSet<SiteGroup>>();
			for(SiteGroup site : possibleGroups) {
				grouped.add(active.get(site));
			}
			Iterator<LinkedHashSet<SiteGroup>> itr2 = grouped.iterator();
			// All sets reached through this group merge into the first one, and each moved site is
			// repointed at it.
			LinkedHashSet<SiteGroup> start = (LinkedHashSet<SiteGroup>) itr2.next();
			while(itr2.hasNext()) {
				LinkedHashSet<SiteGroup> oset = itr2.next();
				start.addAll(oset);
				for(SiteGroup site : oset) {
					active.put(site, start);
				}
			}
		}
		
		LinkedHashSet<LinkedHashSet<SiteGroup>> finished = new LinkedHashSet<>();
		
		// finished stops a merged set from being assigned again when a later member group reaches
		// it. Groups in no site just get a random order.
		for(SampleReads group : locusGroup.sitesByStart.values()) {
			if(!overlapGroups.containsKey(group)) {
				assignRandomOrder(group);
				continue;
			}
			List<SiteGroup> possibleGroups = overlapGroups.get(group);
			// Any of the group's sites would do, because all of them now map to the same merged
			// set.
			SiteGroup overlapGroup = possibleGroups.get(0);
			LinkedHashSet<SiteGroup> assignedGroup = active.get(overlapGroup);
			if( finished.contains(assignedGroup)) continue;
			if(assignedGroup.size() == 1) {
				SiteGroup assignedSite = assignedGroup.iterator().next();
				this.assignOverlapGroup(assignedSite);
			}else {
				// This is the same long-range cap as in assignOverlapGroup, applied to the joint
				// search over all nonTrivialGroups.
				if(nonTrivialGroups.size() > 62) {
					throw new PegasusException("More than 63 variant phase sets have variants in multiple overlap groups : " 
							+ locusGroup.start + "-" + locusGroup.end);
				}
				this.assignMultipleGroups(assignedGroup, nonTrivialGroups);
			}
			finished.add(assignedGroup);
		}
		
		//Now correct all the overlap positions
		int l;
		// Every base covered by a non-excluded allele is recorded against its span. For example,
		// start 100 with allele "ACG" records 100, 101 and 102.
		for(VariantSpan position : locusGroup.positions) {
			if(position.assignment.isExcluded()) continue;
			for(l = 0; l < position.variant.getAllele().length(); l++) {
				int currentPos = position.start+l;
				locusGroup.overlapSites.put(currentPos, position);
			}
		}
	}

}
