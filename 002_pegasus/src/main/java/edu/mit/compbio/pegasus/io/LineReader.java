package edu.mit.compbio.pegasus.io;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.io.LineIterator;

/**
 * LineReader implements a variation of the Iterator interface which is
 * particularly suited for reading from text files. It allows looking ahead
 * at the next line via the peek() method. It wraps a {@link
 * org.apache.commons.io.LineIterator LineIterator} with a {@link
 * PeekingIterator}.
 */
public final class LineReader implements PeekingIterator<String>
{
    
    private LineIterator lineIterator = null;
    private PeekingIterator peekingIterator = null;
    
    /**
     * The peeking wrapper reads from lineIterator, so once a line has been peeked it is held by
     * peekingIterator, not by lineIterator.
     */
    public LineReader(Reader reader) {
        this.lineIterator = new LineIterator(reader);
        this.peekingIterator = Iterators.peekingIterator(lineIterator);
    }
    
    public LineReader(String fileName) throws FileNotFoundException {
        // No charset is passed, so the file is decoded with the platform default.
        this(new BufferedReader(new InputStreamReader(new FileInputStream(fileName))));
    }
    
    @Override
    public final boolean hasNext() {
        return peekingIterator.hasNext();
    }
    
    /**
     * Return the current line without advancing the iterator.
     */
    public final String peekLine() {
        // Repeated calls return the same line until next() or nextLine() consumes it; at end of
        // input this throws NoSuchElementException.
        return (String)peekingIterator.peek();
    }
    
    /**
     * Get the next line.
     * No lines will be skipped.
     */
    public final String nextLine() {
        return nextLineValue();
    }
    
    /**
     * Get the next line and increment the iterator state.
     *
     * @return the next line.
     */
    private String nextLineValue() {
        return (String)peekingIterator.next();
    }
    
    @Override
    public final void remove() {
        lineIterator.remove();
    }
    
    public final void close() {
        // A line already peeked stays buffered and can still be returned after close.
        lineIterator.close();
    }
    
    @Override
    public final String next() {
        return this.nextLine();
    }
    
    @Override
    public final String peek() {
        return this.peekLine();
    }
}
