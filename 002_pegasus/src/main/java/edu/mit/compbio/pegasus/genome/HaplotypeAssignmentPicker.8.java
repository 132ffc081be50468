package edu.mit.compbio.pegasus.genome;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.TreeMultimap;

import edu.mit.compbio.pegasus.datatypes.var.Genotype;
import edu.mit.compbio.pegasus.datatypes.var.VcfColumn;
import edu.mit.compbio.pegasus.datatypes.var.VcfReader;
import edu.mit.compbio.pegasus.util.Constants;
import edu.mit.compbio.pegasus.util.Pair;
import edu.mit.compbio.pegasus.util.PegasusException;

import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.ALT;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.CHROM;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.FILTER;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.FIRST_SAMPLE;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.FORMAT;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.ID;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.INFO;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.POS;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.QUAL;
import static edu.mit.compbio.pegasus.datatypes.var.VcfColumn.REF;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assigns the variants of one or more VCFs to haplotypes and writes the
 * assigned, omitted and compound variant records.
 */
public class HaplotypeAssignmentPicker
{
    private static Logger LOG = LoggerFactory.getLogger(
        HaplotypeAssignmentPicker.class);
    private static String closeErrorMessage = "Error closing i/o resource";
    private static String lineSeparator = Constants.NEWLINE;
    private static String debugTraceKey = "debugTrace";
    private static String refPrefixKey = "refPrefix";
    /**
     * Pads to eight digits, so 42 becomes "00000042"; values above eight digits simply print
     * longer.
     */
    private static DecimalFormat ID_FORMAT = new DecimalFormat(
        "00000000");

    private Random random = new Random();
    private int filePriority = 1;       // Counter for compound variant IDs

    private String idPrefix = "Pegasus";     // Prefix for ID
    private String sampleName;          // Sample name to process
    private int fileCount;              // Number of VCF Files
    /**
     * True means the file's haplotype maxima are collected before reading. False means they are
     * loaded from the file's records as they are read.
     */
    private boolean []filesDone;
    /**
     * Starting value of every file's assignable flag for each variant group.
     */
    boolean generateIds2 = true;

    private String[] inputVcfPaths;     // Input VCF File Paths
    private String outputDir;           // Output directory
    private String masterVcfName;       // Name of the master VCF file
    private String []omittedPaths;      // Output path(s) for omitted variants
    private String []assignedPaths;     // Output path(s) for assigned variants
    private VcfReader []readers;        // VCF readers
    /**
     * The sample's offset from the first sample column, not its absolute column. The second sample
     * column is stored as 1.
     */
    private int []fileIndexes;          // Sample column index for each file

    /** Number of overlapping SNPs. */
    private int assignedCount = 0;
    /** Number of overlapping indels. */
    private int indelOverlapCount = 0;

    /**
     * Contigs to process, in order. When null, the contigs are taken from
     * the VCFs.
     */
    private LinkedHashMap contigMap = null;

    /**
     * Formats the given compound variant group as VCF records.
     *
     * @param group     Compound variant from which to build the output
     *                  records
     * @return A String holding the output VCF records.
     */

    private String buildCompoundRecords(CompoundVariant group)
    {
        // A multimap with more entries than keys has at least one key holding two or more members.
        // Keys {1, 2} with three entries give true; one member per key gives false, and every
        // assigned variant is then written on its own.
        boolean hasHaplotypeAssignments =
            (group.haplotypeGroups.size() >
                group.haplotypeGroups.keySet().size());

        if(!hasHaplotypeAssignments)
        {
            List records = new ArrayList(group.variants.size());

            for(VariantRecord variant :
                (LinkedHashSet<VariantRecord>)group.variants)
            {
                if(variant.assignment.isUnassigned())
                {
                    // Skip variants that were not assigned
                    continue;
                }

                records.add(formatRecord(variant,
                    fileIndexes[variant.index], true));
            }

            return StringUtils.join(records, lineSeparator);
        }

        // Organize the haplotype groups, merging groups that share
        // variants into a single collection.

        LinkedHashSet mergedGroups = new LinkedHashSet();
        // Maps each variant to the merged set that holds it. After each pass every member of every
        // merged set is a key pointing at that set, so groups that share any variant end up as one
        // set.
        HashMap groupLookup = new HashMap();

        for(Integer groupKey :
            (Set<Integer>)group.haplotypeGroups.keySet())
        {
            Collection haplotypeMembers = group.haplotypeGroups.get(groupKey);

            // A key with a single member is not recorded in groupLookup, so that variant is later
            // written as its own record.
            if(haplotypeMembers.size() <= 1)
            {
                // Not a true haplotype grouping: only one member
                continue;
            }

            // Find a place to put this group: either an existing
            // collection, or a brand new one...

            LinkedHashSet selectedGroup = null;
            LinkedHashSet mergeTargets = new LinkedHashSet();

            for(VariantRecord v : (Collection<VariantRecord>)haplotypeMembers)
            {
                if(groupLookup.containsKey(v))
                {
                    mergeTargets.add(groupLookup.get(v));
                }
            }

            if(mergeTargets.isEmpty())
            {
                // No matches: create a new collection
                selectedGroup = new LinkedHashSet(haplotypeMembers);
                mergedGroups.add(selectedGroup);

                for(VariantRecord v :
                    (Collection<VariantRecord>)haplotypeMembers)
                {
                    groupLookup.put(v, selectedGroup);
                }

                continue;
            }
            else if(mergeTargets.size() == 1)
            {
                // Perfect: only one collection with any number of matches
                selectedGroup =
                    (LinkedHashSet)mergeTargets.iterator().next();
            }
            else
            {
                // Uh-oh. Match to multiple groups. Merge all groups into
                // "selectedGroup", then handle the current group as before

                Iterator iterator = mergeTargets.iterator();
                // The first target survives. The others are folded into it and their lookups are
                // repointed, so no variant still points at a discarded set.
                selectedGroup = (LinkedHashSet)iterator.next();

                while(iterator.hasNext())
                {
                    // Grab all of the members of this iteration's group
                    LinkedHashSet extraGroup =
                        (LinkedHashSet)iterator.next();

                    // Merge it into last
                    selectedGroup.addAll(extraGroup);

                    // Remove this group from the overall list
                    mergedGroups.remove(extraGroup);

                    // Fix the lookup for this group
                    for(VariantRecord v :
                        (LinkedHashSet<VariantRecord>)extraGroup)
                    {
                        groupLookup.put(v, selectedGroup);
                    }
                }
            }

            // The selected group may not yet contain all of the members
            // of this group

            for(VariantRecord v : (Collection<VariantRecord>)haplotypeMembers)
            {
                // Adds members not yet in the chosen set. For example, sets {A,B} and {C,D} plus
                // key members {B,C,E} leave one set {A,B,C,D,E}, with every lookup pointing to it.
                if(!selectedGroup.contains(v))
                {
                    selectedGroup.add(v);
                    groupLookup.put(v, selectedGroup);
                }
            }
        }

        List records = new ArrayList();
        HashSet outputHaplotypes = new HashSet();

        for(VariantRecord variant :
            (LinkedHashSet<VariantRecord>)group.variants)
        {
            if(variant.assignment.isUnassigned())
            {
                // Skip variants that were not assigned
                continue;
            }

            // This covers variants with no haplotype key and variants whose key had only one
            // member.
            if(!groupLookup.containsKey(variant))
            {
                // Dump variants that aren't part of a haplotype
                records.add(formatRecord(variant, fileIndexes[variant.index],
                    true));
                continue;
            }

            LinkedHashSet vGroup = (LinkedHashSet)groupLookup.get(variant);

            // Only one compound record is written per merged set. It is placed at whichever member
            // comes first in group.variants order, and line 313 marks the rest so they are
            // skipped.
            if(!outputHaplotypes.contains(variant))
            {
                // Start building the complex variant

                String[] columns =
                    new String[VcfColumn.columns().length];

                columns[CHROM.ordinal()] =
                    variant.variant.getChrom();
                columns[POS.ordinal()] = String.valueOf(variant.start);
                // filePriority is a field, so compound IDs keep counting across contigs. With the
                // default prefix and counter 7 the ID is "PegasusCompound00000007".
                columns[ID.ordinal()] =
                    idPrefix + "Compound" +
                        ID_FORMAT.format(filePriority++);
                columns[QUAL.ordinal()] = ".";
                columns[FILTER.ordinal()] = ".";
                columns[FORMAT.ordinal()] = "GT:PGTA";

                // Now build the REF/ALT allele fields

                String regionSequence = extractRegion(group.refSequence,
                    group.start, vGroup);
                columns[REF.ordinal()] = regionSequence;

                String genotype;

                Pair alleles =
                    buildPhasedSequences(group, vGroup, regionSequence,
                        Integer.valueOf(variant.start));

                // The genotype compares the two phased sequences against REF. A sequence equal to
                // REF becomes allele 0, and the other sequence becomes the ALT.
                if(alleles.getFirst().equals(regionSequence))
                {
                    // First sequence matches REF
                    genotype = "0" + '/' + "1";
                    columns[ALT.ordinal()] =
                        (String)alleles.getSecond();
                }
                else if(alleles.getSecond().equals(regionSequence))
                {
                    // Second sequence matches REF
                    genotype = "1" + '/' + "0";
                    columns[ALT.ordinal()] =
                        (String)alleles.getFirst();
                }
                else
                {
                    // Two equal non-REF sequences give a single ALT and the genotype 1|1.
                    if(alleles.getFirst().equals(alleles.getSecond()))
                    {
                        // Both sequences are the same and differ from REF:
                        // hom alt (non-ref)
                        genotype = "1" + '|' + "1";
                        columns[ALT.ordinal()] =
                            (String)alleles.getFirst();
                    }
                    else
                    {
                        // Everything is different: het alt
                        genotype = "1" + '/' + "2";
                        // Two distinct non-REF sequences give two comma-separated ALTs, in the
                        // order first then second, for genotype 1/2.
                        columns[ALT.ordinal()] =
                            (String)alleles.getFirst() + ',' +
                                (String)alleles.getSecond();
                    }
                }

                // Matches FORMAT "GT:PGTA". The same genotype fills both fields, for example
                // "0/1:0/1".
                columns[FIRST_SAMPLE.ordinal()] =
                    genotype + ':' + genotype;


                // Lastly, the INFO fields

                columns[INFO.ordinal()] =
                    buildCompoundHeader(group, vGroup);

                records.add(StringUtils.join(columns, '\t'));

                outputHaplotypes.addAll(vGroup);
            }
        }

        return StringUtils.join(records, lineSeparator);
    }

    /**
     * Assigns variants to one of the diploid sequences using the haplotype
     * local sample maxima assignments.
     *
     * @param contig            Chromosome/contig name to extract.
     */

    private void assignContig(String contig)
    {
        try
        {
            BufferedWriter writer = null;
            BufferedWriter[] omittedWriter = new BufferedWriter[fileCount];
            BufferedWriter[] assignedWriter = new BufferedWriter[fileCount];

            try
            {
                File masterFile = new File(outputDir, masterVcfName);

                // Every output is opened in append mode, so each contig adds to what earlier
                // contigs wrote. The omitted and assigned files already hold their headers from
                // runAssignment.
                FileWriter fWriter = new FileWriter(masterFile, true);
                writer = new BufferedWriter(fWriter);

                for(int i = 0; i < fileCount; i++)
                {
                    omittedWriter[i] =
                        new BufferedWriter(new FileWriter(omittedPaths[i], true));

                    assignedWriter[i] =
                        new BufferedWriter(new FileWriter(assignedPaths[i], true));
                }

                // Get ready to start assigning some haplotypes. First the maps

                TreeMap[] localSampleMax = new TreeMap[fileCount];

                for(int i = 0; i < fileCount; i++)
                {
                    // Maxima are collected up front only for files flagged in filesDone. Other
                    // files load theirs lazily through loadPhasedContig as their records are read.
                    if(filesDone[i])
                    {
                        localSampleMax[i] = collectHaplotypeMaxima(i, contig);
                    }
                }

                // Initialize some of the collections that track various options
                // Includes potential SNPs and unused indels

                TreeMultimap buffer = TreeMultimap.create();
                // Sized by readers.length, while the other per-file arrays use fileCount.
                List []potentialSnpsByFile = new List[readers.length];
                LinkedList []unusedIndels = new LinkedList[fileCount];

                for(int i = 0; i < fileCount; i++)
                {
                    unusedIndels[i] = new LinkedList();
                }

                boolean matchingContig = false;

                for(int i = 0; i < fileCount; i++)
                {
                    VcfReader reader = readers[i];

                    // Find variants for this file

                    if(!readers[i].hasContig(contig))
                    {
                        continue;
                    }
                    else
                    {
                        matchingContig = true;
                    }

                    try
                    {
                        // Lets the exception from collectVariants() be
                        // caught below
                        if(false)
                        {
                            throw (PegasusException)null;
                        }

                        // As used here, the first element is the file's next batch of candidate
                        // records, all at the batch's start. The second holds indels set aside,
                        // which are queued for the omitted file.
                        Pair variants =
                            collectVariants(i, contig);

                        potentialSnpsByFile[i] = (List)variants.getFirst();

                        // A file with an empty batch is left out of the buffer and takes no
                        // further part in this contig. The buffer maps a start position to file
                        // indexes.
                        if(!potentialSnpsByFile[i].isEmpty())
                        {
                            // Save a copy of the start position
                            buffer.put(((VariantRecord)potentialSnpsByFile[i]
                                .get(0)).start, i);

                            // Pre-load the haplotype map for this file

                            if(!filesDone[i])
                            {
                                Iterator iterator =
                                    potentialSnpsByFile[i].iterator();

                                while(iterator.hasNext())
                                {
                                    VariantRecord record =
                                        (VariantRecord)iterator.next();

                                    // Only the first record that reports a successful load is
                                    // needed to pre-load this file's map.
                                    if(loadPhasedContig(i, record.genotype,
                                        localSampleMax, contig))
                                    {
                                        // Stop at the first record that
                                        // loads the map
                                        break;
                                    }
                                }
                            }
                        }

                        unusedIndels[i].addAll((Collection)variants.getSecond());
                    }
                    catch(PegasusException e)
                    {
                        throw new PegasusException(
                            "Error reading from VCF File: " + reader.getPath(),
                            e);
                    }
                }

                // Finding no file with this contig is only logged; the loops below then have
                // nothing to do.
                if(!matchingContig)
                {
                    LOG.info("No variants found for contig {}", contig);
                }

                // By this point the unused indels are collected.

                while(!buffer.isEmpty())
                {
                    // TreeMultimap keeps both keys and values sorted. This picks the smallest
                    // pending start position and, on a tie, the lowest file index. For example,
                    // starts {120: [2], 95: [0, 1]} give file 0 at 95.
                    int fileIndex = (Integer)buffer.get(
                        (Integer)buffer.keySet().first()).first();
                    VariantRecord startRecord = (VariantRecord)
                        potentialSnpsByFile[fileIndex].get(0);

                    if(!filesDone[fileIndex])
                    {
                        loadPhasedContig(fileIndex, startRecord.genotype,
                            localSampleMax, contig);
                    }

                    CompoundVariant group = new CompoundVariant(this,
                        startRecord.start, startRecord.end);

                    boolean[] assignable = new boolean[fileCount];
                    // Every file starts at generateIds2. A file is cleared as soon as any of its
                    // grouped variants has a QUAL of ".".
                    Arrays.fill(assignable, generateIds2);

                    // Starts as the start record's REF and is extended by appendReferenceBase for
                    // each later overlapping record. It is stored on the group only once the group
                    // is complete (line 657).
                    StringBuffer longestRef =
                        new StringBuffer(startRecord.variant.getRefAllele());

                    group.variants.add(startRecord);

                    Genotype genotype =
                        startRecord.genotype;

                    if(genotype.hasField("HP"))
                    {
                        String hpInterval =
                            getHaplotypePrefix(startRecord.genotype);
                        group.addVariant(startRecord, hpInterval,
                            (Integer)localSampleMax[fileIndex].get(hpInterval));
                    }
                    else
                    {
                        group.addVariant(startRecord);
                    }

                    assignable[fileIndex] = assignable[fileIndex] &&
                        !startRecord.variant.getQualityScore().equals(".");

                    // Overlap counters change only when the first batch holds more than one
                    // record, and then the start record counts too. A batch of two SNPs adds 2 to
                    // assignedCount, while a lone record adds nothing.
                    if(potentialSnpsByFile[fileIndex].size() > 1)
                    {
                        // This file has more than one variant at the start
                        // position. Add them all to the group.

                        if(startRecord.snp)
                        {
                            assignedCount++;
                        }
                        else
                        {
                            indelOverlapCount++;
                        }

                        for(int i = 1;
                            i < potentialSnpsByFile[fileIndex].size(); i++)
                        {
                            VariantRecord nextVariant =
                                (VariantRecord)potentialSnpsByFile[fileIndex]
                                    .get(i);

                            if(nextVariant.snp)
                            {
                                assignedCount++;
                            }
                            else
                            {
                                indelOverlapCount++;
                            }

                            if(!filesDone[fileIndex])
                            {
                                loadPhasedContig(fileIndex, nextVariant.genotype,
                                    localSampleMax, contig);
                            }

                            group.variants.add(nextVariant);

                            Genotype loopGenotype =
                                nextVariant.genotype;

                            if(loopGenotype.hasField("HP"))
                            {
                                String nextInterval =
                                    getHaplotypePrefix(nextVariant.genotype);
                                group.addVariant(nextVariant,
                                    nextInterval,
                                    (Integer)localSampleMax[fileIndex]
                                        .get(nextInterval));
                            }
                            else
                            {
                                group.addVariant(nextVariant);
                            }

                            assignable[fileIndex] = assignable[fileIndex] &&
                                !nextVariant.variant.getQualityScore().equals(".");

                            appendReferenceBase(group.start,
                                nextVariant.variant, longestRef);
                        }
                    }

                    // Get a reference to the entire list of potential SNPs
                    // for this fileIndex.

                    Pair variants =
                        collectVariants(fileIndex, contig);

                    // Remove the old potential SNP list and pointer from
                    // the buffer, refill the buffer, and replace the old list

                    buffer.remove(startRecord.start, fileIndex);

                    if(!((List)variants.getFirst()).isEmpty())
                    {
                        buffer.put(((VariantRecord)((List)variants.getFirst())
                            .get(0)).start, fileIndex);
                    }

                    potentialSnpsByFile[fileIndex] = (List)variants.getFirst();
                    unusedIndels[fileIndex].addAll((Collection)variants.getSecond());

                    // Keeps pulling batches from any file whose next start is at or before
                    // group.end, which is read again on each pass. Unlike the first batch, every
                    // record here is counted, even when it is alone in its batch.
                    while(!buffer.isEmpty() &&
                        (Integer)buffer.keySet().first() <= group.end)
                    {
                        int loopModBP = (Integer)buffer.keySet().first();
                        fileIndex = (Integer)buffer.get(loopModBP).first();

                        for(int i = 0; i < potentialSnpsByFile[fileIndex].size(); i++)
                        {
                            VariantRecord nextVariant =
                                (VariantRecord)potentialSnpsByFile[fileIndex]
                                    .get(i);

                            // Count overlapping SNPs and indels
                            if(nextVariant.snp)
                            {
                                assignedCount++;
                            }
                            else
                            {
                                indelOverlapCount++;
                            }

                            if(!filesDone[fileIndex])
                            {
                                loadPhasedContig(fileIndex, nextVariant.genotype,
                                    localSampleMax, contig);
                            }

                            group.variants.add(nextVariant);

                            Genotype genotype2 =
                                nextVariant.genotype;

                            if(genotype2.hasField("HP"))
                            {
                                String nextInterval =
                                    getHaplotypePrefix(nextVariant.genotype);
                                group.addVariant(nextVariant,
                                    nextInterval,
                                    (Integer)localSampleMax[fileIndex]
                                        .get(nextInterval));
                            }
                            else
                            {
                                group.addVariant(nextVariant);
                            }

                            assignable[fileIndex] = assignable[fileIndex] &&
                                !nextVariant.variant.getQualityScore().equals(".");

                            appendReferenceBase(group.start,
                                nextVariant.variant, longestRef);

                        }

                        // Get a reference to the entire list of potential SNPs
                        // for this fileIndex.

                        variants = collectVariants(fileIndex, contig);

                        // Remove the old potential SNP list and pointer from
                        // the buffer, refill the buffer, and replace the old list

                        buffer.remove(loopModBP, fileIndex);

                        if(!((List)variants.getFirst()).isEmpty())
                        {
                            buffer.put(((VariantRecord)((List)variants.getFirst())
                                .get(0)).start, fileIndex);
                        }

                        potentialSnpsByFile[fileIndex] =
                            (List)variants.getFirst();
                        unusedIndels[fileIndex].addAll(
                            (Collection)variants.getSecond());
                    }

                    // Variant group is assembled, so the longest possible ref
                    // allele sequence is known. Save that sequence.

                    group.refSequence = longestRef.toString();

                    // Assignment runs only after refSequence is set, since it needs the full
                    // group.
                    assignVariantGroup(group, assignable);

                    for(VariantRecord v :
                        (LinkedHashSet<VariantRecord>)group.variants)
                    {
                        // Queued indels from the same file with a start at or before this variant
                        // are flushed first, which keeps the omitted file in position order. The
                        // loop stops at the first later indel, which then waits for a later
                        // variant or for line 707.
                        if(v.assignment.isUnassigned())
                        {
                            // Process this site's potential indels by printing
                            // out all indels that occur before it.

                            while(!unusedIndels[v.index].isEmpty())
                            {
                                if(((VariantRecord)unusedIndels[v.index]
                                    .getFirst()).start <= v.start)
                                {
                                    VariantRecord pastIndel =
                                        (VariantRecord)unusedIndels[v.index]
                                            .getFirst();

                                    omittedWriter[v.index].write(
                                        pastIndel.variant.getRawLine());
                                    omittedWriter[v.index].newLine();

                                    // Don't forget to remove the last one
                                    unusedIndels[v.index].removeFirst();
                                }
                                else
                                {
                                    break;
                                }
                            }

                            omittedWriter[v.index].write(
                                v.variant.getRawLine());
                            omittedWriter[v.index].newLine();
                        }
                        else
                        {
                            assignedWriter[v.index].write(
                                formatAssignedRecord(v, fileIndexes[v.index]));
                            assignedWriter[v.index].newLine();
                        }
                    }

                    writer.write(buildCompoundRecords(group));
                    writer.newLine();
                }

                // Indels still queued after the buffer is empty are written after all group output
                // for this contig.
                for(int i = 0; i < fileCount; i++)
                {
                    for(Iterator it = unusedIndels[i].iterator();
                        it.hasNext(); )
                    {
                        VariantRecord us = (VariantRecord)it.next();

                        omittedWriter[i].write(
                            us.variant.getRawLine());
                        omittedWriter[i].newLine();
                    }
                }
            }
            catch(IOException e)
            {
                LOG.error("Error while assigning variants on chromosome/contig " +
                    "{}{}{}", contig, lineSeparator, e);
                return;
            }
            finally
            {
                // Each writer is closed in its own try, so one failed close does not leave the
                // others open. Close failures are only logged.
                if(writer != null)
                {
                    try
                    {
                        writer.close();
                    }
                    catch(IOException e)
                    {
                        LOG.error("Error closing master VCF File: {}{}{}",
                            masterVcfName, lineSeparator, e);
                    }
                }

                for(int i = 0; i < fileCount; i++)
                {
                    if(omittedWriter[i] != null)
                    {
                        try
                        {
                            omittedWriter[i].close();
                        }
                        catch(IOException ioe)
                        {
                            LOG.error("Error closing VCF File: {}{}{}",
                                omittedPaths[i], lineSeparator, ioe);
                        }
                    }

                    if(assignedWriter[i] != null)
                    {
                        try
                        {
                            assignedWriter[i].close();
                        }
                        catch(IOException ioe)
                        {
                            LOG.error("Error closing VCF File: {}{}{}",
                                assignedPaths[i], lineSeparator, ioe);
                        }
                    }
                }
            }
        }
        catch(Throwable thrown)
        {
            // Any other Throwable, PegasusException included, is handed to sneakyThrow and leaves
            // the method.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Opens the input VCF files, writes the headers of the output files and
     * assigns each contig in turn.
     *
     * @param contigs           An ordered array of chromosome/contig names
     *                          to extract.
     * @param seedNumber        Seed number used to initialize the random
     *                          number generator.
     */

    public final void runAssignment(String[] contigs, long seedNumber)
    {
        try
        {
            // Open all of the files for parsing

            readers = openVcfFiles(inputVcfPaths);
            omittedPaths = new String[inputVcfPaths.length];
            assignedPaths = new String[inputVcfPaths.length];

            for(int i = 0; i < inputVcfPaths.length; i++)
            {
                String inputVcfPath = inputVcfPaths[i];

                File vf = new File(inputVcfPath);

                String fileName = vf.getName();
                String baseFileNameWithoutVcfExt;

                // Only a trailing ".vcf" is stripped. "s1.vcf" gives "s1.omitted.vcf", while
                // "s1.vcf.gz" gives "s1.vcf.gz.omitted.vcf".
                if(fileName.endsWith(".vcf"))
                {
                    baseFileNameWithoutVcfExt =
                        fileName.substring(0, fileName.length() - 4);
                }
                else
                {
                    baseFileNameWithoutVcfExt = fileName;
                }

                String omittedFileName = outputDir + File.separator +
                    baseFileNameWithoutVcfExt + ".omitted.vcf";
                String assignedFileName = outputDir + File.separator +
                    baseFileNameWithoutVcfExt + ".assigned.vcf";

                omittedPaths[i] = omittedFileName;
                assignedPaths[i] = assignedFileName;
            }


            // Initialize all of the output VCF files by copying the
            // header from each input VCF file.

            LinkedList fileProblems = null;

            for(int i = 0; i < inputVcfPaths.length; i++)
            {
                ImmutableList header = readers[i].getHeaderLines();

                try
                {
                    // writeLines replaces any existing file. This truncates output from earlier
                    // runs before assignContig appends to it.
                    FileUtils.writeLines(new File(omittedPaths[i]), header);
                }
                catch(IOException fe)
                {
                    // The loop continues after a header failure, so every file is tried before the
                    // PegasusException below is thrown.
                    if(fileProblems == null)
                    {
                        LOG.error("Error while opening/writing VCF Header lines " +
                            "to omitted VCF File: {}", omittedPaths[i]);
                        fileProblems = new LinkedList();
                        fileProblems.add(new Pair(omittedPaths[i], fe));
                    }
                }

                try
                {
                    FileUtils.writeLines(new File(assignedPaths[i]), header);
                }
                catch(IOException fe)
                {
                    if(fileProblems == null)
                    {
                        LOG.error("Error while opening/writing VCF Header lines " +
                            "to assigned VCF File: {}", assignedPaths[i]);
                        fileProblems = new LinkedList();
                        fileProblems.add(new Pair(assignedPaths[i], fe));
                    }
                }
            }

            if(fileProblems != null)
            {
                StringBuffer message = new StringBuffer(
                    "Errors occured writing headers for the following VCF file(s):" +
                        lineSeparator);

                for(Pair outFile : (LinkedList<Pair>)fileProblems)
                {
                    message.append((String)outFile.getFirst() + lineSeparator);
                }

                // The first recorded failure becomes the cause of the thrown exception.
                throw new PegasusException(message.toString(),
                    (Throwable)((Pair)fileProblems.getFirst()).getSecond());
            }

            // Contig order comes from contigMap's insertion order when it is set, and otherwise
            // from sortContigs.
            if(contigs == null)
            {
                // No contigs were specified: get a list of ALL contigs so the
                // assignment algorithm can iterate over them all.

                if(contigMap != null)
                {
                    contigs = (String[])contigMap.keySet().toArray(new String[0]);
                }
                else
                {
                    try
                    {
                        // Lets the IOException from sortContigs() be
                        // caught below
                        if(false)
                        {
                            throw (IOException)null;
                        }

                        contigs = sortContigs();
                    }
                    catch(IOException e)
                    {
                        throw new PegasusException(
                            "Error getting contigs from VCFs", e);
                    }
                }
            }

            try
            {
                // Find the sample's column in each input file

                fileIndexes = new int[fileCount];

                for(int i = 0; i < fileCount; i++)
                {
                    String vcfHeader =
                        readers[i].getColumnHeaderLine();
                    String[] columns = StringUtils.split(vcfHeader, '\t');
                    boolean found = false;

                    // The search starts at the first sample column and takes the first exact,
                    // case-sensitive match. A file lacking the sample stops the run before any
                    // contig is processed.
                    for(int j = FIRST_SAMPLE.ordinal();
                        j < columns.length; j++)
                    {
                        String sampleNameIter = columns[j];

                        if(sampleNameIter.equals(sampleName))
                        {
                            fileIndexes[i] = j - FIRST_SAMPLE.ordinal();
                            found = true;
                            break;
                        }
                    }

                    if(!found)
                    {
                        throw new PegasusException("Unable to find sample column " +
                            sampleName + " in input VCF file " +
                            readers[i].getPath());
                    }
                }

                // Seeded before any contig is processed, so the generator's sequence is fixed for
                // the whole run by seedNumber.
                random.setSeed(seedNumber);
                LOG.info("Seeding random number generator: {}", seedNumber);

                for(String contig : contigs)
                {
                    LOG.info("Starting assignment for chrom/contig {}",
                        contig);

                    assignContig(contig);
                }

                LOG.info("Haplotype assignment complete.");
                // Both counters accumulate over every contig in the run.
                LOG.info("Num overlapping SNPs {}", assignedCount);
                LOG.info("Num overlapping indels {}", indelOverlapCount);
            }
            finally
            {
                // Readers are closed whether or not assignment threw. A null reader is skipped,
                // and a close failure is only logged.
                for(VcfReader reader : readers)
                {
                    try
                    {
                        // Lets the IOException from close() be caught below
                        if(false)
                        {
                            throw (IOException)null;
                        }

                        if(reader != null)
                        {
                            reader.close();
                        }
                    }
                    catch(IOException e)
                    {
                        LOG.error(closeErrorMessage, e);
                    }
                }
            }
        }
        catch(Throwable thrown)
        {
            // Every failure, checked or not, leaves through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }
}
