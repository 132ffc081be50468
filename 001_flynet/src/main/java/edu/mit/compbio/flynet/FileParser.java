package edu.mit.compbio.flynet;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a text file line by line; readLine() splits each line on tabs.
 */
public class FileParser {
  /* Responsible for reading data from a text file */

  BufferedReader reader_ = null;
  /** Number of lines read so far, i.e. the 1-based number of the line read last. */
  protected int lineCounter_ = 0;


  //******** CONSTRUCTORS **********

  public FileParser(String path) {
    // Any failure ends the process through Flynet.error, so later calls never see a null reader_.
    try {
      FileReader fstream = new FileReader(path);
      reader_ = new BufferedReader(fstream);

    } catch (Exception e) {
      Flynet.error(e);
    }
  }


  //******** PUBLIC METHODS **********

  /**
   * Returns the next line split on tabs (trailing empty fields dropped), or null at the end.
   */
  public String[] readLine() {
    String line = readRawLine();
    if (line == null) {
      return null;
    }
    return line.split("\t");
  }

  /**
   * Returns the next line as it is, or null at the end.
   */
  public String readRawLine() {
    String line = null;
    try {
      line = reader_.readLine();
    } catch (IOException e) {
      Flynet.error(e);
    }
    if (line != null) {
      lineCounter_++;
    }
    return line;
  }

  public void skipLines(int numLines) {
    for (int i = 0; i < numLines; i++) {
      readRawLine();
    }
  }

  public int getLineCounter() {
    return lineCounter_;
  }

  public void close() {
    try {
      reader_.close();
    } catch (IOException e) {
      Flynet.error(e);
    }
  }

}
