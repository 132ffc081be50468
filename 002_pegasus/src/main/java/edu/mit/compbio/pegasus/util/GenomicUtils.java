package edu.mit.compbio.pegasus.util;

import cern.jet.random.Binomial;
import cern.jet.random.engine.DRand;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Sets;

import edu.mit.compbio.pegasus.datatypes.var.SampleGenotype;
import edu.mit.compbio.pegasus.datatypes.var.VcfRecord;

import htsjdk.samtools.util.Interval;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

// VCF util functions.
public final class GenomicUtils {
    
    private static String closeErrorMessage = "Error closing i/o resource";
    
    public static final String lineSeparator = System.lineSeparator();
    
    private static String chrPrefix = "chr";
    private static String xChrom = "X";
    private static String yChrom = "Y";
    private static String mChrom = "M";
    private static String mtChrom = "MT";
    private static int xIndex = 23;
    private static int yIndex = 24;
    private static int mIndex = 25;
    private static int mtIndex = 26;
    
    // constants for position key
    private static String sortedTag = "SORTED";
    private static String separator = "_";
    private static String posTag = "POS";
    
    // constants for Phred Log scores
    private static double minQuality = -10.0;
    private static double maxQuality = 30.0;
    private static double mismatchQuality = 13.03;
    
    private static final int pseudocount = 1;
    
    /**
     * A leading "chr" is dropped in any case. Then X gives 23, Y gives 24, M and MT give 25,
     * digits parse as they are, and anything else gives -1. Example: chrX gives 23, chr7 gives 7,
     * chrUn gives -1.
     */
    public static final int chromosomeToIndex(String chrIdentifier) {
        int index = -1;
        if (chrIdentifier.toLowerCase().startsWith(chrPrefix)) {
            chrIdentifier = chrIdentifier.substring(chrPrefix.length());
        }
        try {
            if (chrIdentifier.toUpperCase().equals(xChrom)) {
                return xIndex;
            } else if (chrIdentifier.toUpperCase().equals(yChrom)) {
                return yIndex;
            } else if (chrIdentifier.toUpperCase().equals(mChrom) ||
                       chrIdentifier.toUpperCase().equals(mtChrom)) {
                return mIndex;
            } else {
                return Integer.parseInt(chrIdentifier);
            }
        } catch (NumberFormatException ex) {
            // Chr names not in normal form, give up and move on
            return index;
        }
    }
    
    /**
     * The mergeOrderedSets() method merges a list of LinkedHashSets of
     * ordered contig names into a single ordering. The assumption within the
     * context of this code is that all inbound orderings are in concordance
     * with one another along the positions of shared names.
     *
     * If all sets hold the same names, a copy of the first set is returned; if
     * the sets that lack no name of the others agree, a copy of one of them is
     * returned. Otherwise the
     * names missing from some sets are placed using the before/after
     * relations collected from all sets, with the largest set as base.
     *
     * An IllegalArgumentException is thrown if any elements are ordered
     * differently in the inbound sets.
     *
     * @param contigSets The list of LinkedHashSets of contig names.
     * @return The merged ordering of contig names.
     */
    private static final LinkedHashSet mergeOrderedSets(List contigSets) {
        // An empty list gives an empty set; a single set is returned as a copy.
        if (contigSets.size() == 0) {
            return new LinkedHashSet();
        } else if (contigSets.size() == 1) {
            return new LinkedHashSet((Collection) contigSets.get(0));
        }

        LinkedHashSet orderedSet = new LinkedHashSet();
        
        // Holds the indexes of sets marked as lacking a name that another set holds: set i when it
        // lacks names of set 0 or of another set, and 0 when set 0 lacks names of set i.
        HashSet didAppend = new HashSet();
        
        // Every set is compared against set 0. maxIndex separately tracks the largest set, which
        // later becomes the base.
        LinkedHashSet firstSet = (LinkedHashSet)contigSets.get(0);
        
        int maxLength = firstSet.size(), maxIndex = 0;
        
        for (int i = 1; i < contigSets.size(); i++) {
            LinkedHashSet listI = (LinkedHashSet)contigSets.get(i);
            // Both are live views; orderedSet copies their names in first-seen order.
            Sets.SetView oneDiff = Sets.difference(firstSet, listI);
            Sets.SetView twoDiff = Sets.difference(listI, firstSet);

            // check for false-postives, add differences in stable-way.
            if (!oneDiff.isEmpty()) {
                didAppend.add(i);
                orderedSet.addAll(oneDiff);
            }
            if (!twoDiff.isEmpty()) {
                didAppend.add(0);
                orderedSet.addAll(twoDiff);
            }                
            
            if (listI.size() > maxLength) {
                maxLength = listI.size();
                maxIndex = i;
            }     
        }
        // orderedSet now holds every name some set lacks, so a set without all of them is marked.
        for (int i = 1; i < contigSets.size(); i++) {
            if (!((LinkedHashSet)contigSets.get(i)).containsAll(orderedSet)) {
                didAppend.add(i);
            }
        }

        // Nothing differed, so every set holds exactly the names of set 0 and only their order can
        // disagree. The String[] casts require the elements to be Strings.
        if (orderedSet.isEmpty()) {
            // handle the case where the sets are the same. This ONLY works if the
            // a single order was a given to the values.
            String[] fundamental = (String[])(firstSet.toArray(new String[0]));

            for (int i = 1; i < contigSets.size(); i++) {
                if (!Arrays.equals(fundamental, ((LinkedHashSet)contigSets.get(i)).toArray(new String[0]))) {
                   throw new IllegalArgumentException("Elements are ordered differently in sets:\n" + 
                                                      Arrays.toString(fundamental) + "\n" + 
                                                      Arrays.toString(((LinkedHashSet)contigSets.get(i)).toArray(new String[0])));
                }
            }
            
            // got here, so just return a copy.
            return new LinkedHashSet(firstSet);
        }
        
        // early bail-out if not union is made.
        if (didAppend.size() < contigSets.size()) {
            
            // Reached when some set was never marked, that is, holds every name. Example: sets
            // [a,b,c] and [a,c] mark only set 1, so set 0 stays unmarked and [a,b,c] is returned;
            // sets [a,c] and [a,b,c] mark only set 0, and [a,b,c] is returned as well.
            String[] fundamental = null;
            
            for (int i = 0; i < contigSets.size(); i++) {
                // foundamental will be null.. unless something's wrong.
                if (!didAppend.contains(i)) {
                    if (fundamental == null) {
                        fundamental = (String[])(((LinkedHashSet)contigSets.get(i)).toArray(new String[0]));
                    }
                    else if (!Arrays.equals(fundamental, ((LinkedHashSet)contigSets.get(i)).toArray(new String[0]))) {
                       throw new IllegalArgumentException("Elements are ordered differently in sets:\n" + 
                                                          Arrays.toString(fundamental) + "\n" + 
                                                          Arrays.toString(((LinkedHashSet)contigSets.get(i)).toArray(new String[0])));
                    }
                }
            }
            
            // got here, so just return a copy.
            return new LinkedHashSet(Arrays.asList(fundamental));
        }
                
        // For each name that some set lacks, beforeMap lists the names preceding it and afterMap
        // the names following it, across all sets that hold it. A pair seen in both directions
        // throws.
        LinkedHashMultimap beforeMap = LinkedHashMultimap.create();
        LinkedHashMultimap afterMap = LinkedHashMultimap.create();
        
        for (Iterator iOne = orderedSet.iterator(); iOne.hasNext();) {
            String chrOne = (String)iOne.next();
            
            for (Iterator j = contigSets.iterator(); j.hasNext();) {
                LinkedHashSet contigSet = (LinkedHashSet)j.next();
                
                if (!contigSet.contains(chrOne)) {
                    continue;
                }
                else {
                    boolean afterOrigin = false;
                    
                    for (Iterator k = contigSet.iterator(); k.hasNext();) {
                        String chrTwo = (String)k.next();
                        
                        if (chrTwo.equals(chrOne)) {
                            afterOrigin = true;
                        } else if (afterOrigin) {
                            if (beforeMap.containsEntry(chrOne, chrTwo)) {
                                throw new IllegalArgumentException("Elements " + chrOne + 
                                                                   " and " + chrTwo + " are ordered differently in sets");
                            } else {
                                afterMap.put(chrOne, chrTwo);
                            }
                        } else {
                            if (afterMap.containsEntry(chrOne, chrTwo)) {
                                throw new IllegalArgumentException("Elements " + chrOne + 
                                                                   " and " + chrTwo + " are ordered differently in sets");
                            } else {
                                beforeMap.put(chrOne, chrTwo);
                            }
                        }
                    }
                }
            }
        }
        
        // set difference as we are popping elements 
        LinkedHashSet diff = new LinkedHashSet(orderedSet);

        LinkedHashSet topoSorted = new LinkedHashSet();
        // take a copy of the largest set as base
        LinkedHashSet base = new LinkedHashSet((Collection) contigSets.get(maxIndex));
        // Base is consumed front to back through baseIterator. A name in diff becomes a candidate
        // once all its predecessors are placed and none of its successors is placed yet.
        Iterator baseIterator = base.iterator();

        boolean finalized = false;
        LinkedHashSet candidates = null;

        while (!finalized) {
            candidates = new LinkedHashSet();

            for (Iterator iOne = diff.iterator(); iOne.hasNext();) {
                String chrOne = (String)iOne.next();
                
                if (!topoSorted.containsAll(beforeMap.get(chrOne)) ||
                    !Collections.disjoint(topoSorted, afterMap.get(chrOne))) {
                    continue;
                } else {
                    candidates.add(chrOne);
                }
            }

            boolean placed = !candidates.isEmpty();
            while (!candidates.isEmpty()) {
                LinkedHashSet inserts = new LinkedHashSet(candidates);
                
                for (Iterator i = candidates.iterator(); i.hasNext();) {
                    String chrOne = (String)i.next();

                    // Drops any candidate that must come after another candidate, by either map.
                    // If none remain, the orderings conflict.
                    if (!Collections.disjoint(beforeMap.get(chrOne), candidates)) {
                        inserts.remove(chrOne);
                    }                     
                    
                    inserts.removeAll(Sets.intersection(afterMap.get(chrOne), candidates));
                }
                
                if (inserts.isEmpty()) {
                    throw new IllegalArgumentException("Conflicting orderings of contigs in contigSets: " + 
                                                                            StringUtils.join(candidates, ","));
                }
                else if (inserts.size() != 1) {
                    
                    // try to sort these... in the event they look like chromosome names
                    boolean allChromosomal = true;
                    // Ties are sorted by chromosomeToIndex when every name is chromosome-like with an
                    // index of its own (M and MT share one), and alphabetically otherwise. Example:
                    // chr10, chr2, chrX give chr2, chr10, chrX rather than chr10, chr2, chrX.
                    TreeMap sublist = new TreeMap();
                    for (Iterator i = inserts.iterator(); i.hasNext();) {
                        String chrom = (String)i.next();
                        int idx = chromosomeToIndex(chrom);
                        if (idx != -1 && !sublist.containsKey(idx)) {
                            sublist.put(idx, chrom);
                        }
                        else {
                            allChromosomal = false;
                            break;
                        }
                    }
                    
                    if (allChromosomal) {
                        topoSorted.addAll(sublist.values());
                    }
                    else {
                        topoSorted.addAll(new TreeSet(inserts));
                    }
                } 
                else {
                    topoSorted.addAll(inserts);
                }

                diff.removeAll(inserts);
                candidates.removeAll(inserts);
            }
            // Names placed now may free their successors: look again before moving on.
            if (placed) continue;

            // Names of base that are absent from orderedSet are emitted in base order; the loop
            // ends when base is exhausted.
            if (baseIterator.hasNext()) {
                String chrDef = (String)baseIterator.next();
                
                if (!orderedSet.contains(chrDef)) {
                    topoSorted.add(chrDef);
                }
                baseIterator.remove();
            } else {
                finalized = true;
            }
        }
        
        return topoSorted;
    }  

    /**
     * Example: ("s1", "hap_one") gives S1_HAP_ONE_POS. The whole key is upper-cased, so inputs
     * that differ only in case give the same key.
     */
    public static String makePositionKey(String sampleName, String haplotypeName) {                
        StringBuilder sb = new StringBuilder();
        
        sb.append(sampleName).append(separator).append(haplotypeName).append(separator);
        sb.append(posTag);
        
        return sb.toString().toUpperCase();
    }

    /**
     * The variantInterval() method is used to create a genomic interval
     * (containing a start and stop position) for a given variant record in the 
     * VCF model. 
     * 
     * @param rec A VcfRecord instance
     * @param genotype A SampleGenotype instance 
     * @param haplotype An enum mapping to the haplotype index of the allele.
     * @param posKey The INFO key holding the start position
     * @param contig The sequence identifier in the annotation.
     * @return An Interval with begin, end coordinates for the event.
     */
    public static Interval variantInterval(VcfRecord rec, 
                                           SampleGenotype genotype, 
                                           HaplotypeOrigin haplotype, 
                                           String posKey, 
                                           String contig
                                          ) {
        // A non-numeric start throws NumberFormatException. It and the PegasusException below both
        // leave through sneakyThrow unwrapped, so callers can receive PegasusException even though
        // it is not declared.
        try {
            if (rec.hasInfoKey(posKey)) {
                // get the declared start position.
                int start = Integer.parseInt(rec.getInfoValue(posKey));
                int length = genotype.alleleString(haplotype.haplotypeIndex).length();
                
                // The end is inclusive: start 100 with a three-base allele gives 100 to 102.
                Interval interval = new Interval(contig, start, start + length - 1);
                
                return interval;
            }
            else {
                throw new PegasusException("Couldn't find a start coordinate for key " + posKey + 
                                           " for variant:\n" + rec.getRawLine());
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Phred score of the complementary probability. Q=10 means error 0.1, giving -10*log10(0.9),
     * about 0.46. Q=0 gives positive infinity.
     */
    private static double phredComplement(int score) {
        return -10.0*Math.log10(1.0 - Math.pow(10.0, (double)score / -10.0));
    }
    
    /**
     * Returns log10(10^x + 10^y) as max + log10(1 + 10^diff), which avoids underflow. A term more
     * than 30 orders of magnitude smaller is dropped. Example: -1 and -1 give about -0.699.
     */
    private static double logSumPhred(double logX, double logY) {
        double max,diff;
        if (logX > logY) {
            max = logX;
            diff = logY - logX;
        } else {
            max = logY;
            diff = logX - logY;
        }
        if (max == Double.NEGATIVE_INFINITY) {
            return max;
        }	else if (diff < -30.0D) {
            return max;
        } else {
            return max + Math.log10(1.0 + Math.pow(10.0D, diff));
        }   
    }

    public static double logDifference(double logX, double logY) {
        double max,diff;
        if (logX > logY) {
            max = logX;
            diff = logY - logX;
        } else {
            max = logY;
            diff = logX - logY;
        }
        if (max == Double.NEGATIVE_INFINITY) {
            return max;
        }	else if (diff < -30.0D) {
            return max;
        } else {
            return max + Math.log10(1.0 - Math.pow(10.0D, diff));
        }   
    }
    
    /**
     * Adds 1 to each score, then returns log10 of the first term's share of the summed
     * probabilities. Example: 9 and 9 become 10 and 10, giving log10(0.5), about -0.301.
     */
    public static double pseudocountLogSum(double scoreOne, double scoreTwo) {
        double pseudoOne, pseudoTwo;
        pseudoOne = scoreOne + pseudocount;
        pseudoTwo = scoreTwo + pseudocount;
        
        return (pseudoOne - (-10)*logSumPhred(pseudoOne/(-10.0),pseudoTwo/(-10.0)))/-10.0;
    }
    
    /**
     * Phred score of the summed probabilities: 10 and 10 give -10*log10(0.2), about 6.99.
     */
    private static double phredLogSum(double scoreOne, double scoreTwo) {
        return -10.0*logSumPhred(scoreOne/(-10.0),scoreTwo/(-10.0));
    }
   
    /**
     * Get statistical significance of a difference between two counts, using a
     * two-sided binomial test.
     *
     * @param countOne The count of the first allele
     * @param countTwo The count of the second allele
     * @param isNumerator Not used.
     * @return The p-value, fron the two-sided test
     */
    public static double binomialPValue(double countOne, double countTwo, boolean isNumerator) {        
        if (countOne < 0 || countTwo < 0) {
            throw new IllegalArgumentException("Counts passed to getPVal must be non-negative: " + countOne + ", " + countTwo);
        }

        // add integer total
        double countSum = countOne + countTwo;

        // Counts round to the nearest integer, and n is kept at least 1 when small fractions round
        // to 0, such as 0.2 and 0.2. Example: 2 and 8 give n=10 and cdf(2)=56/1024, so p is about
        // 0.109.
        if (countSum > 0) {
            Binomial binomialDist = new Binomial(Math.max((int) Math.round(countSum), 1), 0.5, new DRand());

            // Multiply by two to get the two-sided p-value, capped at 1
            double pvalue = Math.min(1.0, 2 * (binomialDist.cdf((int) Math.min(Math.round(countOne), Math.round(countTwo)))));

            return pvalue;
        }

        // When the sum is 0, default to 1 (no confidence)
        return 1.0;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no ClassCastException occurs and the exception is thrown
        // unchanged.
        throw (T) thrown;
    }
}
