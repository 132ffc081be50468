package edu.mit.compbio.pegasus.datatypes.var;

import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

import edu.mit.compbio.pegasus.io.LineReader;

/**
 * A specialized reader for indexing VCFs and seeking to named loci within it.
 *
 * <p>The index is built only as needed without any prior processing.  So the
 *   basic usage is:</p>
 *
 * <ul><li> Construct on a file path
 *     <li> Optionally seek to a locus
 *     <li> Optionally get the raw line reader
 *   </ul>
 */
public final class IndexedVcfReader implements Closeable {
  private final String filePath;
  private FileInputStream inputStream;
  private FileChannel channel;
  private BufferedReader reader;
  private LineReader lineReader;
  private final ImmutableList headerLines;
  private final String columnHeader;
  
  /**
   * Values are byte offsets into the file, stored as Long. seekTo takes them as positions on a
   * freshly opened channel.
   */
  private TreeMap chromOffsets = new TreeMap();       // Positions w/i file indexed by chrom name
  /**
   * An entry is added only when the chromosome name changes between consecutive records, so each
   * name maps to the chromosome seen just before it.
   */
  private TreeMap prevChromosomes = new TreeMap();    // Map chrom name -> previous chrom in VCF
  /**
   * Values are the POS column text, not parsed integers, so checks against them compare strings.
   */
  private TreeMap chromPositions = new TreeMap();     // Position recorded for each chromosome
  

  
  /**
   * Construct to load a VCF file.
   *
   * @param path The VCF file to load.
   */
  public IndexedVcfReader(String path) throws FileNotFoundException {
    try {
      this.filePath = path;
      this.inputStream = new FileInputStream(path);
      this.channel = inputStream.getChannel();
      this.reader = new BufferedReader(new InputStreamReader(inputStream));
      this.lineReader = new LineReader(reader);
      
      // Get the header info if there is any.
      String peekedLine;
      ImmutableList.Builder builder = ImmutableList.builder();
      String columnHeaderValue = null;
      // Meta lines are peeked before they are consumed, so the first line that is not a meta line
      // stays available for the checks below.
      if (lineReader.hasNext()) {
        peekedLine = lineReader.peekLine();
        
        while ((peekedLine != null) && peekedLine.startsWith("##")) {
          builder.add(lineReader.nextLine());
          if (lineReader.hasNext()) {
            peekedLine = lineReader.peekLine();
          } else {
            peekedLine = null;
          }
        }
        
        // Get any column header line
        if ((peekedLine != null) && peekedLine.startsWith("#CHROM\t")) {
          columnHeaderValue = lineReader.nextLine();
          builder.add(columnHeaderValue);
          
          // Position at the first record
          if (lineReader.hasNext()) {
            peekedLine = lineReader.peekLine();
          }
        }
      }
      
      // An empty file gives an empty list and a null column header.
      this.headerLines = builder.build();
      this.columnHeader = columnHeaderValue;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  
  
  /**
   * Get the path, if any, of the file loaded.
   *
   * @return The path name or null if none.
   */
  public final String getFilePath() {
    return this.filePath;
  }
  
  
  
  /**
   * Get the position is the file read channel.
   *
   * @return The position.
   */
  private long getPosition() {
    try {
      // BufferedReader reads ahead, so the channel position marks the end of the last buffer fill,
      // not the start of the line being peeked.
      return this.channel.position();
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  
  
  /** 
   * Seek to a give position in the file channel and set the reader.
   *
   * @param position The position to seek to.
   */
  public final void seekTo(long position) {
    try {
      // A new stream, channel and reader are built because the old BufferedReader still holds
      // characters read before the seek and would return them.
      this.reader.close();
      this.channel.close();
      this.inputStream = new FileInputStream(this.filePath);
      this.channel = this.inputStream.getChannel();
      this.channel.position(position);
      this.reader = new BufferedReader(new InputStreamReader(this.inputStream));
      this.lineReader = new LineReader(this.reader);
      
      // Flush any line
      if (position != 0) {
        lineReader.nextLine();
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  
  
  /**
   * Get the LineReader for the file.
   *
   * @return The LineReader.
   */
  public final LineReader getLineReader() {
    return this.lineReader;
  }
  

  
  /**
   * Get the meta header lines.
   *
   * @return The header lines.
   */
  public final ImmutableList getHeaderLines() {
    return this.headerLines;
  }
  
  
  
  /**
   * Get the column header line.
   *
   * @return The column header line.
   */
  public final String getColumnHeader() {
    return this.columnHeader;
  }
  
  
  
  /**
   * Close the input file.
   */
  @Override
  public final void close() throws IOException {
    try {
      reader.close();
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  
  
  /**
   * Get the index of a sample from the column header.
   *
   * @return The index or -1 if none.
   */
  public final int sampleIndex(String sampleName) {
    int ii;
    String[] columns;
    
    // Needs a column header; without one the split yields null. The result counts from the first
    // sample column, so the first sample name returns 0.
    columns = StringUtils.split(columnHeader, '\t');
    for (ii = VcfColumn.FIRST_SAMPLE.ordinal(); ii < columns.length; ii++) {
      if (columns[ii].equals(sampleName)) {
        return ii - VcfColumn.FIRST_SAMPLE.ordinal();
      }
    }
    return -1;
  }
  
  
  
  /**
   * Test if the next record is for the named chromosome.
   *
   * @param chrom The chrom name to look for.
   */
  public final boolean isNextRecordFor(String chrom) {
    // The trailing tab keeps "chr1" from matching records for "chr10".
    if (lineReader.hasNext() && (lineReader.peekLine().startsWith(chrom + '\t'))) {
      return true;
    }
    return false;
  }
  
  
  
  /**
   * Test if the next record is for the given chrom position.
   *
   * @param chrom The chrom name to look for.
   * @param position The position to look for.
   */
  public final boolean isNextRecordAt(String chrom, int position) {
    // The position is matched as text, so a record written as "0100" does not match 100.
    if (lineReader.hasNext() && (lineReader.peekLine().startsWith(chrom + '\t' + position + '\t'))) {
      return true;
    }
    return false;
  }
  
  
  
  /**
   * Position the reader to start a locus.  Build the index if not available.
   *
   * @param locus the locus name to seek.
   */
  public final boolean seekToLocus(String locus) throws IOException {
    // The scan below stops only on a line for the locus or at end of file, so a true result means
    // the next line belongs to the locus.
    try {
      boolean hasChromIndex;
      long chromStart = 0;
      long linePos = 0;
      String[] fields;
      String chrom;
      String pos;
      String prevChrom;
      String line = null;
      
      // Do we have the index for the chrom?
      hasChromIndex = chromOffsets.containsKey(locus);
      if (hasChromIndex) {
        // Try the known position
        seekTo((Long)(chromOffsets.get(locus)));
        
        // OK, check if we are good.
        boolean needsBackup = false;
        // A stored offset can land past the start of the locus, because it was taken at a buffer
        // boundary and the first line after a seek is dropped. Each branch catches one such case:
        // end of file, on the locus but not at the recorded record, or on the locus with nothing
        // recorded.
        if (!lineReader.hasNext()) {
          // We are at the end of the file.  Back up if possible.
          needsBackup = true;
        } else if ((chromPositions.containsKey(locus))
                   && (lineReader.peekLine().startsWith(locus + '\t'))
                   && (!lineReader.peekLine().startsWith(locus + '\t' + (String)(chromPositions.get(locus)) + '\t'))) {
          // The recorded record for the locus is not here.
          // Backup if we can.
          needsBackup = true;
        } else if ((!chromPositions.containsKey(locus))
                   && (lineReader.peekLine().startsWith(locus + '\t'))) {
          // The reader is on our chrom, but there is no known
          // position.  Backup if we can.
          needsBackup = true;
        }
        
        // Backup a chrom if needed
        if (needsBackup) {
          // Backing up one chromosome starts the scan earlier. If that still lands on the locus or
          // at end of file, only a scan from the start is sure to reach its first record.
          if ((prevChromosomes.get(locus) != null) 
              && (chromOffsets.containsKey(prevChromosomes.get(locus)))) {
            prevChrom = (String)(prevChromosomes.get(locus));
            seekTo((Long)(chromOffsets.get(prevChrom)));
            
            // Too far
            if (!lineReader.hasNext()) {
              // We are at the end of the file, so start over.
              seekTo(0);
            } else if (lineReader.peekLine().startsWith(locus + '\t')) {
              // The reader is on our chrom
              // Seek to the beginning.
              seekTo(0);
            }
          } else {
            // No previous chrom index, so seek to the beginning.
            seekTo(0);
          }
        }
      } else {
        // No known chrom index, so start at the beginning.
        seekTo(0);
      }
      
      // Are we all set?
      chromStart = 0;
      linePos = 0;
      prevChrom = null;
      // Entries are added only on a lookup with no index. A lookup served from the index adds
      // nothing.
      while (lineReader.hasNext() && !lineReader.peekLine().startsWith(locus + '\t')) {
        // Just keep reading until we get to the locus.
        if (!hasChromIndex) {
          line = lineReader.peekLine();
          // The column header is skipped here; it is reached only when the scan starts at offset
          // 0.
          if (!line.startsWith("#CHROM\t")) {
            fields = StringUtils.split(line, "\t", 3);
            if ((fields != null) && (fields.length > 2)) {
              chrom = fields[VcfColumn.CHROM.ordinal()];
              if ((prevChrom != null) && (!chrom.equals(prevChrom))) {
                prevChromosomes.put(chrom, prevChrom);
              }
              // Only the first record seen for a chromosome is kept, so its entries refer to where
              // the chromosome starts.
              chromOffsets.putIfAbsent(chrom, chromStart);
              pos = fields[VcfColumn.POS.ordinal()];
              chromPositions.putIfAbsent(chrom, pos);
              prevChrom = chrom;
            }
          }
          // Index as we go, keeping the previous channel position as the start. It is moved on
          // only after the line is indexed, as it is for the locus below, so a chromosome's start
          // is taken from before the read that brought in its first record.
          if (linePos != channel.position()) {
            chromStart = linePos;
            linePos = channel.position();
          }
        }
        lineReader.nextLine();
      }
      
      // Index the partial locus if it wasn't previously available
      if (!hasChromIndex) {
        // For the locus itself the scan stops at its first record, so its entry holds that
        // record's position.
        if ((lineReader.hasNext()) && (lineReader.peekLine().startsWith(locus + '\t'))) {
          line = lineReader.peekLine();
          fields = StringUtils.split(line, "\t", 3);
          if ((fields != null) && (fields.length > 2)) {
            pos = fields[VcfColumn.POS.ordinal()];
            chromPositions.put(locus, pos);
          }
          if (prevChrom != null) {
            prevChromosomes.put(locus, prevChrom);
          }
          chromOffsets.put(locus, chromStart);
        }
      }
      
      
      return lineReader.hasNext();
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  
  
  // Rethrows any exception, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Erasure makes the cast unchecked, so the original exception propagates unwrapped, checked or
    // not. Callers write "throw rethrow(...)" only so the compiler sees the branch end.
    throw (T) thrown;
  }

}
