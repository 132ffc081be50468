package edu.mit.compbio.pegasus.genome;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import edu.mit.compbio.pegasus.datatypes.var.Genotype;
import edu.mit.compbio.pegasus.util.Pair;
import edu.mit.compbio.pegasus.util.Triple;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assigns the candidate variants of a phasing group to haplotypes. Constrained candidate sets are
 * searched exhaustively over omission, VCF order and reverse order. The rest are then placed
 * greedily into whatever room that search leaves.
 */
public class HaplotypeAssignmentPicker {

    private static Logger LOG = LoggerFactory.getLogger(HaplotypeAssignmentPicker.class);

    private static String closeErrorMessage = "Error closing i/o resource";
    private static String debugTraceKey = "debugTrace";
    private static String BRUTE_FORCE_KEY = "bruteForce";
    private static String SAMPLE_NAME_KEY = "sampleName";
    private static String noUseFilePriorityOption = "noUseFilePriority";
    /**
     * Unseeded, so tie breaks, and with them the assigned genotypes, can differ from run to run on
     * the same input.
     */
    private Random random = new Random();

    /**
     * Picks the best-scoring order for one candidate set. A null map value marks an order that
     * could not be placed. The result pairs the order list, with the chosen order at its head, and
     * the winning score.
     */
    private Pair chooseOrder(LinkedHashMap orders, VariantCandidate firstCandidate, VariantCandidate secondCandidate) {
        AssignmentScore maxScore = null;
        ArrayList<AlleleOrder> maxOrders = new ArrayList<AlleleOrder>(AlleleOrder.allOrders().length);
        for (Object obj : orders.keySet()) {
            AlleleOrder order = (AlleleOrder) obj;
            if (orders.get(order) != null) {
                AssignmentScore currentScore = (AssignmentScore) ((Pair) orders.get(order)).getSecond();
                if (maxScore == null) {
                    maxScore = currentScore;
                    maxOrders.clear();
                    maxOrders.add(order);
                } else {
                    // compareWith above zero means a strictly better score, so earlier ties are
                    // dropped. Equal to zero adds another tie.
                    if (currentScore.compareWith(maxScore) > 0) {
                        maxScore = currentScore;
                        maxOrders.clear();
                        maxOrders.add(order);
                    } else if (currentScore.compareWith(maxScore) == 0) {
                        maxOrders.add(order);
                    }
                }
            }
        }

        AlleleOrder curOrder = null;
        // Only reached when every entry is null. searchAssignments always supplies a non-null
        // OMITTED entry, so it never gets null from here.
        if (maxScore == null) {
            return null;
        } else {
            // Randomly break ties between orderings that have the exact same score
            if (maxOrders.size() == 1) {
                curOrder = maxOrders.get(0); // There is only one candidate ordering
            } else {
                if (secondCandidate != null){
                    if (firstCandidate.genotype.isContainsReference() && secondCandidate.genotype.isContainsReference()) {
                        // Keep omissions and orders that put the reference allele on the other haplotype than the next candidate does
                        ArrayList<AlleleOrder> equalScoreWithRefFlip = new ArrayList<AlleleOrder>(AlleleOrder.allOrders().length);
                        for (AlleleOrder candidate : maxOrders) {
                            // Head of that branch's list is the order chosen for the next
                            // candidate. The list is non-empty because a non-null second candidate
                            // means another set was still left to place.
                            AlleleOrder firstOrder = (AlleleOrder) ((List) ((Pair) orders.get(candidate)).getFirst()).get(0);
                            if (!(candidate == AlleleOrder.OMITTED || firstOrder == AlleleOrder.OMITTED)) {
                                boolean curRefFlipped = (candidate == AlleleOrder.VCF_ORDER && firstCandidate.genotype.alleleIndex(0) == 0) || (candidate == AlleleOrder.REVERSE_VCF_ORDER && firstCandidate.genotype.alleleIndex(1) == 0);
                                boolean otherRefFlipped = (firstOrder == AlleleOrder.VCF_ORDER && secondCandidate.genotype.alleleIndex(0) == 0) || (firstOrder == AlleleOrder.REVERSE_VCF_ORDER && secondCandidate.genotype.alleleIndex(1) == 0);
                                // Each flag is true when the order puts the reference allele
                                // (index 0) first. The XOR keeps only orders where the two
                                // candidates put the reference first differently.
                                if (curRefFlipped ^ otherRefFlipped) {
                                    equalScoreWithRefFlip.add(candidate);
                                }
                                continue;
                            }
                            equalScoreWithRefFlip.add(candidate);
                        }
                        // The filter can reject every tie, so fall back to a random pick among all
                        // of them.
                        if (equalScoreWithRefFlip.isEmpty()) {
                            curOrder = maxOrders.get(random.nextInt(maxOrders.size()));
                        } else if (equalScoreWithRefFlip.size() == 1) {
                            curOrder = equalScoreWithRefFlip.get(0);
                        } else {
                            curOrder = equalScoreWithRefFlip.get(random.nextInt(equalScoreWithRefFlip.size()));
                        }
                    } else {
                        curOrder = maxOrders.get(random.nextInt(maxOrders.size()));
                    }
                } else {
                    // When there is no second candidate to place
                    curOrder = maxOrders.get(random.nextInt(maxOrders.size()));
                }
            }
            // Reuses the winning branch's list and prepends to it. Lists therefore grow from the
            // deepest candidate upward and end in placement order.
            Pair res = new Pair(((Pair) orders.get(curOrder)).getFirst(), maxScore);
            ((List) res.getFirst()).add(0, curOrder);
            return res;
        }
    }

    /**
     * Recursive search over every remaining candidate set. Each set branches three ways, so 10
     * constrained sets can reach 3^10 = 59049 leaves. The winning branch's occupancy arrays are
     * written back into place.
     */
    private Pair searchAssignments(ListMultimap toPlace, Triple place, boolean[] currentAssignmentState) {
        if (toPlace.isEmpty()) {
            return new Pair(new ArrayList<AlleleOrder>(), new AssignmentScore(this, currentAssignmentState));
        } else {
            // Take the next candidate set
            Integer key = (Integer) toPlace.keySet().iterator().next();
            CandidateSet t = (CandidateSet) toPlace.get(key).get(0);
            VariantCandidate s = (VariantCandidate) t.candidates.values().iterator().next();
            // Removed only for the recursion. It is re-added at index 0 before returning, so
            // sibling branches and the caller see the multimap in its original order.
            toPlace.remove(key, t);
            // Next candidate, used only for tie breaking; null when this set is the last.
            VariantCandidate t0 = null;
            if (!toPlace.isEmpty()) {
                t0 = (VariantCandidate) ((CandidateSet) toPlace.get(((Integer) toPlace.keySet().iterator().next())).get(0)).candidates.values().iterator().next();
            }
            // Try each order, including omission
            int nextAvailable = (Integer) place.getFirst();
            if (t.candidates.size() == 1) {
                // Only unphased genotypes flagged with multiple alleles try both orders. Every
                // other single candidate gets reverse order marked unplaceable.
                if (s.genotype.hasMultipleAllelesFlag() && !s.genotype.isPhased()) {
                    LinkedHashMap orders = new LinkedHashMap();
                    // Each branch gets clones because placeCandidates writes into the arrays. Only
                    // the winner's arrays are copied back, and the first element is never copied
                    // back.
                    Triple omittedPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) place.getSecond()), ArrayUtils.clone((boolean[]) place.getThird()));
                    Pair omittedResults = searchAssignments(toPlace, omittedPlace, currentAssignmentState);
                    // Omission costs the candidate's quality only for files set in
                    // currentAssignmentState. Every leaf builds a fresh score, so this adjustment
                    // touches only this branch's score.
                    if (currentAssignmentState[s.fileIndex]) {
                        ((AssignmentScore) omittedResults.getSecond()).qualityTotals[s.fileIndex] = ((AssignmentScore) omittedResults.getSecond()).qualityTotals[s.fileIndex] - Double.valueOf(s.variant.getQuality());
                    }
                    orders.put(AlleleOrder.OMITTED, omittedResults);
                    Triple forwardPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) place.getSecond()), ArrayUtils.clone((boolean[]) place.getThird()));
                    boolean curPlaced = placeCandidates(t.candidates.values(), true, forwardPlace, false, false);
                    if (curPlaced) {
                        Pair vcfOrderResults = searchAssignments(toPlace, forwardPlace, currentAssignmentState);
                        ((AssignmentScore) vcfOrderResults.getSecond()).placedCounts[s.fileIndex] = ((AssignmentScore) vcfOrderResults.getSecond()).placedCounts[s.fileIndex] + 1;
                        orders.put(AlleleOrder.VCF_ORDER, vcfOrderResults);
                    } else {
                        orders.put(AlleleOrder.VCF_ORDER, null);
                    }
                    Triple revPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) place.getSecond()), ArrayUtils.clone((boolean[]) place.getThird()));
                    boolean curPlacedRev = placeCandidates(t.candidates.values(), false, revPlace, false, false);
                    if (curPlacedRev) {
                        Pair revOrderResult = searchAssignments(toPlace, revPlace, currentAssignmentState);
                        ((AssignmentScore) revOrderResult.getSecond()).placedCounts[s.fileIndex] = ((AssignmentScore) revOrderResult.getSecond()).placedCounts[s.fileIndex] + 1;
                        orders.put(AlleleOrder.REVERSE_VCF_ORDER, revOrderResult);
                    } else {
                        orders.put(AlleleOrder.REVERSE_VCF_ORDER, null);
                    }
                    // Restores the set before choosing; the unphased-only branch restores after.
                    // Either way it happens before return.
                    toPlace.get(key).add(0, t);
                    Pair bestResult = chooseOrder(orders, s, t0);
                    // bestResult is never null here because the OMITTED entry is always present.
                    if (((List) bestResult.getFirst()).get(0) == AlleleOrder.OMITTED) {
                        System.arraycopy(omittedPlace.getSecond(), 0, place.getSecond(), 0, ((boolean[]) place.getSecond()).length);
                        System.arraycopy(omittedPlace.getThird(), 0, place.getThird(), 0, ((boolean[]) place.getThird()).length);
                    } else if (((List) bestResult.getFirst()).get(0) == AlleleOrder.VCF_ORDER) {
                        System.arraycopy(forwardPlace.getSecond(), 0, place.getSecond(), 0, ((boolean[]) place.getSecond()).length);
                        System.arraycopy(forwardPlace.getThird(), 0, place.getThird(), 0, ((boolean[]) place.getThird()).length);
                    } else if (((List) bestResult.getFirst()).get(0) == AlleleOrder.REVERSE_VCF_ORDER) {
                        System.arraycopy(revPlace.getSecond(), 0, place.getSecond(), 0, ((boolean[]) place.getSecond()).length);
                        System.arraycopy(revPlace.getThird(), 0, place.getThird(), 0, ((boolean[]) place.getThird()).length);
                    }
                    return bestResult;
                } else {
                    LinkedHashMap orders = new LinkedHashMap(AlleleOrder.allOrders().length);
                    Triple omittedPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) place.getSecond()), ArrayUtils.clone((boolean[]) place.getThird()));
                    Pair omittedResults = searchAssignments(toPlace, omittedPlace, currentAssignmentState);
                    if (currentAssignmentState[s.fileIndex]) {
                        ((AssignmentScore) omittedResults.getSecond()).qualityTotals[s.fileIndex] = ((AssignmentScore) omittedResults.getSecond()).qualityTotals[s.fileIndex] - Double.valueOf(s.variant.getQuality());
                    }
                    orders.put(AlleleOrder.OMITTED, omittedResults);
                    Triple forwardPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) place.getSecond()), ArrayUtils.clone((boolean[]) place.getThird()));
                    boolean curPlaced = placeCandidates(t.candidates.values(), true, forwardPlace, false, false);
                    if (curPlaced) {
                        Pair vcfOrderResults = searchAssignments(toPlace, forwardPlace, currentAssignmentState);
                        ((AssignmentScore) vcfOrderResults.getSecond()).placedCounts[s.fileIndex] = ((AssignmentScore) vcfOrderResults.getSecond()).placedCounts[s.fileIndex] + 1;
                        orders.put(AlleleOrder.VCF_ORDER, vcfOrderResults);
                    } else {
                        orders.put(AlleleOrder.VCF_ORDER, null);
                    }
                    // Reverse order is never tried here, so chooseOrder can only pick OMITTED or
                    // VCF_ORDER.
                    orders.put(AlleleOrder.REVERSE_VCF_ORDER, null);
                    Pair bestResult = chooseOrder(orders, s, t0);
                    if (((List) bestResult.getFirst()).get(0) == AlleleOrder.OMITTED) {
                        System.arraycopy(omittedPlace.getSecond(), 0, place.getSecond(), 0, ((boolean[]) place.getSecond()).length);
                        System.arraycopy(omittedPlace.getThird(), 0, place.getThird(), 0, ((boolean[]) place.getThird()).length);
                    } else if (((List) bestResult.getFirst()).get(0) == AlleleOrder.VCF_ORDER) {
                        System.arraycopy(forwardPlace.getSecond(), 0, place.getSecond(), 0, ((boolean[]) place.getSecond()).length);
                        System.arraycopy(forwardPlace.getThird(), 0, place.getThird(), 0, ((boolean[]) place.getThird()).length);
                    }
                    toPlace.get(key).add(0, t);
                    return bestResult;
                }
            } else {
                LinkedHashMap orders = new LinkedHashMap();
                Triple omittedPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) place.getSecond()), ArrayUtils.clone((boolean[]) place.getThird()));
                Pair omittedResults = searchAssignments(toPlace, omittedPlace, currentAssignmentState);
                // Every candidate's quality is charged to the file index of the first candidate,
                // s.
                if (currentAssignmentState[s.fileIndex]) {
                    // Remove the quality of every omitted candidate from the score
                    for (VariantCandidate allele : (Collection<VariantCandidate>) t.candidates.values()) {
                        ((AssignmentScore) omittedResults.getSecond()).qualityTotals[s.fileIndex] = ((AssignmentScore) omittedResults.getSecond()).qualityTotals[s.fileIndex] - Double.valueOf(allele.variant.getQuality());
                    }
                }
                orders.put(AlleleOrder.OMITTED, omittedResults);
                Triple forwardPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) place.getSecond()), ArrayUtils.clone((boolean[]) place.getThird()));
                boolean curPlaced = placeCandidates(t.candidates.values(), true, forwardPlace, false, false);
                if (curPlaced) {
                    Pair vcfOrderResult = searchAssignments(toPlace, forwardPlace, currentAssignmentState);
                    ((AssignmentScore) vcfOrderResult.getSecond()).placedCounts[s.fileIndex] = ((AssignmentScore) vcfOrderResult.getSecond()).placedCounts[s.fileIndex] + t.candidates.size();
                    if (currentAssignmentState[s.fileIndex]) {
                        for (Object allele : t.candidates.values()) {
                        }
                    }
                    orders.put(AlleleOrder.VCF_ORDER, vcfOrderResult);
                } else {
                    orders.put(AlleleOrder.VCF_ORDER, null);
                }
                Triple revPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) place.getSecond()), ArrayUtils.clone((boolean[]) place.getThird()));
                boolean curPlacedRev = placeCandidates(t.candidates.values(), false, revPlace, false, false);
                if (curPlacedRev) {
                    Pair revOrderResult = searchAssignments(toPlace, revPlace, currentAssignmentState);
                    ((AssignmentScore) revOrderResult.getSecond()).placedCounts[s.fileIndex] = ((AssignmentScore) revOrderResult.getSecond()).placedCounts[s.fileIndex] + t.candidates.size();

                    if (currentAssignmentState[s.fileIndex]) {
                        for (Object allele : t.candidates.values()) {
                        }
                    }

                    orders.put(AlleleOrder.REVERSE_VCF_ORDER, revOrderResult);
                } else {
                    orders.put(AlleleOrder.REVERSE_VCF_ORDER, null);
                }
                toPlace.get(key).add(0, t);
                Pair bestResult = chooseOrder(orders, s, t0);
                if (((List) bestResult.getFirst()).get(0) == AlleleOrder.OMITTED) {
                    System.arraycopy(omittedPlace.getSecond(), 0, place.getSecond(), 0, ((boolean[]) place.getSecond()).length);
                    System.arraycopy(omittedPlace.getThird(), 0, place.getThird(), 0, ((boolean[]) place.getThird()).length);
                } else if (((List) bestResult.getFirst()).get(0) == AlleleOrder.VCF_ORDER) {
                    System.arraycopy(forwardPlace.getSecond(), 0, place.getSecond(), 0, ((boolean[]) place.getSecond()).length);
                    System.arraycopy(forwardPlace.getThird(), 0, place.getThird(), 0, ((boolean[]) place.getThird()).length);
                } else if (((List) bestResult.getFirst()).get(0) == AlleleOrder.REVERSE_VCF_ORDER) {
                    System.arraycopy(revPlace.getSecond(), 0, place.getSecond(), 0, ((boolean[]) place.getSecond()).length);
                    System.arraycopy(revPlace.getThird(), 0, place.getThird(), 0, ((boolean[]) place.getThird()).length);
                }
                return bestResult;
            }
        }
    }

    /**
     * Splits the group's candidate sets into constrained and unconstrained, searches the first,
     * then places the second greedily. The chosen genotype is stored on each candidate, and
     * assignedByOffset is filled for every placed base.
     */
    private void assignHaplotypes(PhasingGroup curGroup, boolean[] currentAssignmentState) {
        // Tree keys keep positions ascending, which fixes the search order and the order of
        // values() used below.
        ListMultimap unknownHaplotypeToPlace = MultimapBuilder.treeKeys().arrayListValues(1).build();
        ListMultimap nonOverlappingToPlace = MultimapBuilder.treeKeys().arrayListValues(1).build();
        for (Integer curPos : (Set<Integer>) curGroup.candidatesByPosition.keySet()) {
            List cur = curGroup.candidatesByPosition.get(curPos);
            if (cur.size() == 1) {
                CandidateSet curSet = (CandidateSet) cur.get(0);
                boolean overlapping = false;
                // More values than distinct keys means keys repeat within the set, which counts as
                // overlapping.
                if (curSet.candidates.size() != curSet.candidates.keySet().size()) {
                    overlapping = true;
                } else {
                    // A candidate overlaps when any position it covers holds more than one variant
                    for (VariantCandidate candidate : (Collection<VariantCandidate>) curSet.candidates.values()) {
                        for (int i = 0; i < candidate.variant.getReference().length(); i++) {
                            int curOverlappingVar = candidate.offset + i;
                            // overlapsByOffset must hold an entry for every offset a candidate's
                            // reference covers.
                            if (curGroup.overlapsByOffset.get(curOverlappingVar).size() > 1) {
                                overlapping = true;
                                break;
                            }
                        }
                        if (overlapping) {
                            break;
                        }
                    }
                }
                if (overlapping) {
                    unknownHaplotypeToPlace.put(curPos, cur.get(0));
                } else {
                    nonOverlappingToPlace.put(curPos, cur.get(0));
                }
                continue;
            }
            // Positions holding more than one candidate set always go to the search.
            for (CandidateSet curSet : (List<CandidateSet>) cur) {
                unknownHaplotypeToPlace.put(curPos, curSet);
            }
        }
        Pair initSplits = new Pair(nonOverlappingToPlace, unknownHaplotypeToPlace);
        ListMultimap toPlaceUnconstrained = (ListMultimap) initSplits.getFirst();
        ListMultimap toPlace = (ListMultimap) initSplits.getSecond();

        // Construct State
        Triple state = new Triple(curGroup.start, new boolean[curGroup.end - curGroup.start + 1], new boolean[curGroup.end - curGroup.start + 1]);
        // Handle constrained variants by searching over their orders
        int curIndex = 0;
        if (!toPlace.isEmpty()) {
            // The search writes the winner's occupancy into state. Unconstrained sets must come
            // afterwards so they see that occupancy.
            Pair toPlaceResult = searchAssignments(toPlace, state, currentAssignmentState);
            for (CandidateSet t : (Collection<CandidateSet>) toPlace.values()) {
                // curIndex lines up with values() because the search consumes sets in that same
                // order and restores the multimap afterwards.
                AlleleOrder order = (AlleleOrder) ((List) toPlaceResult.getFirst()).get(curIndex);
                for (VariantCandidate ts : (Collection<VariantCandidate>) t.candidates.values()) {
                    Genotype curGenotype;
                    if (order == AlleleOrder.OMITTED) {
                        // An omitted candidate becomes a no-call and is left out of
                        // assignedByOffset.
                        curGenotype = new Genotype(false, new LinkedList());
                        curGenotype.setNoCall();
                    } else {
                        if (order == AlleleOrder.VCF_ORDER) {
                            if (t.candidates.size() == 1) {
                                // A lone constrained candidate is emitted unphased even after an
                                // order is chosen.
                                curGenotype = new Genotype(false, ts.genotype.getAlleleIndices());
                            } else {
                                // For multi-candidate sets, a first stripped HP entry of "1" keeps
                                // the VCF allele order, otherwise it is reversed. Reverse order
                                // applies the opposite rule.
                                String[] phasing = stripCommonPrefix(ts.genotype.getField("HP"));
                                if (phasing[0].equals("1")) {
                                    curGenotype = new Genotype(true, ts.genotype.getAlleleIndices());
                                } else {
                                    List vcfOrderAlleles = ts.genotype.copyAlleleIndices();
                                    Collections.reverse(vcfOrderAlleles);
                                    curGenotype = new Genotype(true, vcfOrderAlleles);
                                }
                            }
                        } else if (order == AlleleOrder.REVERSE_VCF_ORDER) {
                            if (t.candidates.size() == 1) {
                                List alleleIndices = ts.genotype.copyAlleleIndices();
                                Collections.reverse(alleleIndices);
                                curGenotype = new Genotype(false, alleleIndices);
                            } else {
                                String[] phasing = stripCommonPrefix(ts.genotype.getField("HP"));
                                if (phasing[0].equals("1")) {
                                    List alleleIndices = ts.genotype.copyAlleleIndices();
                                    Collections.reverse(alleleIndices);
                                    curGenotype = new Genotype(true, alleleIndices);
                                } else {
                                    curGenotype = new Genotype(true, ts.genotype.getAlleleIndices());
                                }
                            }
                        } else {
                            // Only reachable if the result list holds an order other than the
                            // three handled.
                            throw new AssertionError("Haplotype Assignment failure for constrained variant");
                        }
                        // Every reference base offset maps to this candidate; a later candidate at
                        // the same offset replaces it.
                        for (int i = 0; i < ts.variant.getReference().length(); i++) {
                            curGroup.assignedByOffset.put(ts.offset + i, ts);
                        }
                    }
                    ts.assignedGenotype = curGenotype;
                }
                curIndex++;
            }
        }

        // Handle underconstrained variants
        for (Map.Entry t2 : (Collection<Map.Entry>) toPlaceUnconstrained.entries()) {
            CandidateSet t = (CandidateSet) t2.getValue();
            int nextAvailable = (Integer) state.getFirst();
            // Forward Orientation
            Triple forwardPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) state.getSecond()), ArrayUtils.clone((boolean[]) state.getThird()));
            boolean forwardPlaced = placeCandidates(t.candidates.values(), true, forwardPlace, false, false);
            // Reverse Orientation test
            Triple revPlace = new Triple(nextAvailable, ArrayUtils.clone((boolean[]) state.getSecond()), ArrayUtils.clone((boolean[]) state.getThird()));
            boolean revPlaced = placeCandidates(t.candidates.values(), false, revPlace, false, false);
            AlleleOrder bestOrder;
            if (forwardPlaced || revPlaced) {
                if (forwardPlaced && revPlaced) {
                    // Both orientations fit, so a coin flip decides.
                    boolean sampleFlag = this.random.nextBoolean();
                    if (sampleFlag) {
                        bestOrder = AlleleOrder.VCF_ORDER;
                        System.arraycopy(forwardPlace.getSecond(), 0, state.getSecond(), 0, ((boolean[]) state.getSecond()).length);
                        System.arraycopy(forwardPlace.getThird(), 0, state.getThird(), 0, ((boolean[]) state.getThird()).length);
                    } else {
                        bestOrder = AlleleOrder.REVERSE_VCF_ORDER;
                        System.arraycopy(revPlace.getSecond(), 0, state.getSecond(), 0, ((boolean[]) state.getSecond()).length);
                        System.arraycopy(revPlace.getThird(), 0, state.getThird(), 0, ((boolean[]) state.getThird()).length);
                    }
                } else if (forwardPlaced) {
                    bestOrder = AlleleOrder.VCF_ORDER;
                    System.arraycopy(forwardPlace.getSecond(), 0, state.getSecond(), 0, ((boolean[]) state.getSecond()).length);
                    System.arraycopy(forwardPlace.getThird(), 0, state.getThird(), 0, ((boolean[]) state.getThird()).length);
                } else {
                    bestOrder = AlleleOrder.REVERSE_VCF_ORDER;
                    System.arraycopy(revPlace.getSecond(), 0, state.getSecond(), 0, ((boolean[]) state.getSecond()).length);
                    System.arraycopy(revPlace.getThird(), 0, state.getThird(), 0, ((boolean[]) state.getThird()).length);
                }
                for (VariantCandidate ts2 : (Collection<VariantCandidate>) t.candidates.values()) {
                    Genotype curGenotype2;
                    if (bestOrder == AlleleOrder.VCF_ORDER) {
                        if (t.candidates.size() == 1) {
                            // Unlike the constrained path, a lone candidate keeps its source
                            // phased flag.
                            curGenotype2 = new Genotype(ts2.genotype.isPhased(), ts2.genotype.getAlleleIndices());
                        } else {
                            String[] phasing2 = stripCommonPrefix(ts2.genotype.getField("HP"));
                            if (phasing2[0].equals("1")) {
                                curGenotype2 = new Genotype(true, ts2.genotype.getAlleleIndices());
                            } else {
                                List vcfOrderAlleles2 = ts2.genotype.copyAlleleIndices();
                                Collections.reverse(vcfOrderAlleles2);
                                curGenotype2 = new Genotype(true, vcfOrderAlleles2);
                            }
                        }
                    } else {
                        List bestOrderAlleles;
                        if (t.candidates.size() == 1) {
                            bestOrderAlleles = new ArrayList(ts2.genotype.copyAlleleIndices());
                            Collections.reverse(bestOrderAlleles);
                            curGenotype2 = new Genotype(ts2.genotype.isPhased(), bestOrderAlleles);
                        } else {
                            String[] phasing3 = stripCommonPrefix(ts2.genotype.getField("HP"));
                            if (phasing3[0].equals("1")) {
                                bestOrderAlleles = ts2.genotype.copyAlleleIndices();
                                Collections.reverse(bestOrderAlleles);
                                curGenotype2 = new Genotype(true, bestOrderAlleles);
                            } else {
                                curGenotype2 = new Genotype(true, ts2.genotype.getAlleleIndices());
                            }
                        }
                    }
                    ts2.assignedGenotype = curGenotype2;
                    for (int i2 = 0; i2 < ts2.variant.getReference().length(); i2++) {
                        curGroup.assignedByOffset.put(ts2.offset + i2, ts2);
                    }
                }
            } else {
                // With no omission option, a set that fits in neither orientation aborts the whole
                // group.
                throw new AssertionError("Haplotype Assignment failure for underconstrained variant");
            }
        }
    }

}
