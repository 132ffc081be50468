/*
 * Writes text output through a buffered file writer opened in the constructor. The print methods
 * append a string, a tab-joined array, or one list element per line. Nothing is guaranteed on disk
 * until close is called. Any I/O failure goes to Flynet.error, which ends the process.
 */
package edu.mit.compbio.flynet;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class FileExport {
  /* Responsible for exporting data to a text file */

  BufferedWriter writer_ = null;

  
  //******** CONSTRUCTORS **********

  public FileExport(String filename) {
    try {
      FileWriter fstream = new FileWriter(filename);
      writer_ = new BufferedWriter(fstream);

    } catch (Exception e) {
      Flynet.error(e);
    }
  }


  //******** PUBLIC METHODS **********

  public void println(String str) {
    print(str + "\n");
  }

  /**
   * An empty array writes nothing, not even a newline; {"a","b"} becomes "a\tb\n".
   */
  public void println(String[] str) {
    if (str.length == 0) {
      return;
    }
    
    String line = str[0];
    for (int i = 1; i < str.length; i++) {
      line += "\t" + str[i];
    }

    println(line);
  }

  public void print(String str) {
    try {
      writer_.write(str);
    } catch (IOException e) {
      Flynet.error(e);
    }
  }

  public void print(ArrayList vect) {
    for (int i = 0; i < vect.size(); i++) {
      println(vect.get(i).toString());
    }
  }

  public void close() {
    try {
      writer_.close();
    } catch (IOException e) {
      Flynet.error(e);
    }
  }

}
