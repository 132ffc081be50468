package edu.mit.compbio.pegasus.sam;

import com.google.common.base.Strings;
import com.google.common.collect.PeekingIterator;

import edu.mit.compbio.pegasus.util.Pair;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ContigMatcher class is designed to interpret a pair of SAMSequenceDictionaries and 
 * determine the appropriate mapping between them based on string prefixes. 
 * 
 * In addition, it contains static methods to consume reads from a pair of haplotype
 * SAM files up to a given locus.
 * 
 */
public class ContigMatcher {

    // create a logger.
    private static Logger log = LoggerFactory.getLogger(ContigMatcher.class);
  
    /**
     * The buildContigMap() method is a utility routine for transforming headers
     * such that contigs are referenced consistently under
     * different naming schemes where a common string sufffix is used.
     * 
     * @param sequences The list of sequences from a single file's header.
     * @return An ordered map of representative prefixes to contigs.
     */
    private static LinkedHashMap buildContigMap(List sequences) {
        
        // Keys are the names with the suffix shared by all names cut off, in header order.
        // Example: 1_hap1, 2_hap1, X_hap1 share the suffix _hap1 and give keys 1, 2, X.
        LinkedHashMap contigMap = new LinkedHashMap(sequences.size());
        
        // A single name is its own common suffix and would leave an empty key, so it maps to
        // itself. An empty dictionary gives an empty map.
        if (sequences.size() > 1) {
            String commonSuffix = null;
                        
            for (SAMSequenceRecord c : (List<SAMSequenceRecord>) sequences) {
                if (commonSuffix == null) {
                    commonSuffix = c.getSequenceName();
                }
                else {
                    commonSuffix = Strings.commonSuffix(commonSuffix, c.getSequenceName());
                }
            }

            for (SAMSequenceRecord c : (List<SAMSequenceRecord>) sequences) {
                final String name = c.getSequenceName();
                // Every name ends with commonSuffix, so the cut is never negative, and distinct
                // names keep distinct keys.
                String prefix = name.substring(0, name.length() - commonSuffix.length());
                contigMap.put(prefix, name);
            }
        } else if (sequences.size() == 1) {
            String name = ((SAMSequenceRecord) sequences.get(0)).getSequenceName();
            contigMap.put(name, name);
        }
        
        return contigMap;
    }

    /**
     * The matchContigs() method is designed to pair contig names from two sequence
     * dictionaries. The assumption made here is that the documents which produced these
     * sequence dictionaries will have contigs referenced under distinct prefixes. Moreover,
     * we assume this is best achieved with a shared suffix of characters following a 
     * forked prefix tree. For example, in the haploytypes used for CHT: HAP1_1, ..., HAP1_22,
     * HAP1_X, HAP2_1, ..., etc.
     * 
     * This is used to determine a single ordering of the contigs output.
     * 
     * @param sd1 Sequence dictionary the first file's header
     * @param sd2 Sequence dictionary the second file's header
     * @return An ordered map of common prefixes to pairs of contig names.
     */
    public static final LinkedHashMap matchContigs(SAMSequenceDictionary sd1, 
                                                   SAMSequenceDictionary sd2) {
        
        // grab the headers from both files.
        List s1 = sd1.getSequences();        
        List s2 = sd2.getSequences();
        
        LinkedHashMap contigs1 = buildContigMap(s1);
        LinkedHashMap contigs2 = buildContigMap(s2);
        
        int maxCount = Math.max(contigs1.size(), contigs2.size());
        
        LinkedHashMap orderedContigs = new LinkedHashMap(maxCount);
        
        // Both key sets must hold the same prefixes, order aside; the pairs follow the first
        // dictionary's order.
        if (CollectionUtils.isEqualCollection(contigs1.keySet(), contigs2.keySet())) {
            LinkedHashMap result = new LinkedHashMap(contigs1.size());
            
            for (Object k : contigs1.keySet()) {
                result.put(k, new Pair(contigs1.get(k), contigs2.get(k)));
                log.debug("Found contig set: {}, {} , {}", k, contigs1.get(k), contigs2.get(k));
            }
            
            return result;
        } 
        else { // This is not allowed under these assumptions.
            throw new IllegalArgumentException("contigs from the haplotypes lack common prefixes");
        }
    }
        
    /**
     * Count the reads preceding a particular locus's start position that reside on a common
     * contig. Position values are reported in 1-base coordinates.
     * Starts iterating on a given PeekingIterator from the next value.
     * The PeekingIterator is consumed as a side-effect.
     * 
     * @param iter A PeekingIterator for a BAM/SAM file.
     * @param sref A contig identifier
     * @param position The position of start coordinate
     * @return The count of previously mapped reads.
     */
    public static int countReadsBefore(PeekingIterator iter, String sref, int position) {
        int count = 0;
        // Relies on coordinate-sorted input. The first read on another contig, or one ending at or
        // after position, stops the scan and stays unconsumed for the next call. Unmapped reads
        // are counted wherever they appear.
        while (iter.hasNext()) {
            SAMRecord rec = (SAMRecord)iter.peek();
            
            // The unclipped end includes soft-clipped bases, so a read whose clipping reaches
            // position is not counted.
            if (rec.getReadUnmappedFlag() || 
                (rec.getReferenceName().equals(sref) && rec.getUnclippedEnd() < position)) {
                ++count;
                iter.next();
            }
            else {
                break;
            }
        }
        return count;
    }
    
    /**
     * Collect the reads on a common contig that start at or before a particular locus
     * position. Position values are reported in 1-base coordinates.
     * Starts iterating on a given PeekingIterator from the next value.
     * The PeekingIterator is consumed as a side-effect.
     * 
     * @param iter A PeekingIterator for a BAM/SAM file.
     * @param sref A contig identifier
     * @param position The position of start coordinate
     * @return A pair of the collected reads and the furthest alignment end among them.
     */ 
    public static Pair collectReadsBefore(PeekingIterator iter, String sref, int position) {        
        // Holds the furthest alignment end seen; it stays 0 when nothing is
        // collected.
        int maxEnd = 0;
        List records = new LinkedList();
        
        while (iter.hasNext()) {
            SAMRecord rec = (SAMRecord)iter.peek();
            
            // Uses the alignment start, so a read starting exactly at position is collected and
            // clipping is not considered.
            if (rec.getReadUnmappedFlag() || 
                (rec.getReferenceName().equals(sref) && rec.getAlignmentStart() <= position)) {
                maxEnd = Math.max(maxEnd, rec.getAlignmentEnd());
                records.add(iter.next());
            }
            else {
                break;
            }
        }
        
        return new Pair(records, maxEnd);
    }
}
