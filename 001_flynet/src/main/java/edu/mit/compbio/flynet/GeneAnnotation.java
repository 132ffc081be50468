/*
 * Maps each gene to its set of terms, read from a file with gene and term columns. Two genes are
 * scored by the Jaccard index of their term sets. load must run before contains or
 * functionalRelation.
 */
package edu.mit.compbio.flynet;

import java.util.HashMap;
import java.util.HashSet;

public class GeneAnnotation implements FunctionalDataset {

  private String name_ = null;
  private HashMap<String, HashSet<String>> annotation_ = null;

  @Override
  public void load(String filename) {
    // The default name is the text before the first dot; a filename with no dot makes substring
    // throw.
    name_ = filename.substring(0, filename.indexOf("."));
    annotation_ = new HashMap<String, HashSet<String>>();

    String path = Settings.networkDir_ + "/" + filename;

    Flynet.println("Reading file: " + path);
    FileParser parser = new FileParser(path);
    String[] nextLine = parser.readLine();

    while (nextLine != null) {
      String gene = nextLine[0];
      String term = nextLine[1];
      // Repeated gene-term lines collapse into a single set entry.
      HashSet<String> annot = annotation_.get(gene);
      if (annot == null) {
        annot = new HashSet<String>();
        annotation_.put(gene, annot);
      }
      annot.add(term);

      nextLine = parser.readLine();
    }
    parser.close();
  }

  @Override
  public boolean contains(Node gene) {
    return annotation_.containsKey(gene.getLabel());
  }

  @Override
  public double functionalRelation(Node gene1, Node gene2) {
    // Terms {t1,t2} and {t2,t3} give 1/3. Callers must check contains first, since an unannotated
    // gene throws.
    HashSet<String> terms1 = annotation_.get(gene1.getLabel());
    HashSet<String> terms2 = annotation_.get(gene2.getLabel());
    if (terms1 != null  &&  terms2 != null) {
      return NetworkUtil.jaccardIndex(terms1, terms2);
    } else {
      throw new RuntimeException("One of the given genes is not annotated");
    }
  }

  @Override
  public String getName() {
    return name_;
  }

  @Override
  public void setName(String name) {
    name_ = name;
  }

}
