package edu.mit.compbio.flynet;

import java.util.ArrayList;
import java.util.Random;

import weka.classifiers.functions.Logistic;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Perform logistic regression to extract weights from different edge features.
 * We perform k-fold cross validation for a large number of iterations, and
 * average the weights over all folds.
 *
 */
public class SupervisedLearning {
  private ArrayList<Edge> edges_ = null;
  private int numEdges_ = -1;
  private Network redfly_ = null;
  private Instances instances_ = null;
  private int numPositives_ = -1;
  private double posWeight_;
  private double negWeight_;
  /**
   * The fixed seed makes the splits repeatable across runs; random_ is shared by all repetitions,
   * so each one shuffles differently.
   */
  private int randomSeed_ = 2;
  private Random random_ = null;
  private int folds_ = 10;
  /**
   * 1000 repetitions of 10 folds fit 10,000 classifiers and write 10,000 lines to coeffsCV.txt.
   */
  private int numRepeatsCV_ = 1000;

  ArrayList<double[]> coeffsCV_ = null; // contains the logistic regression weights
                                        // for each fold and each repetition;
                                        // its size will be
                                        // (folds_ x numRepeatsCV_), and
                                        // each entry will be an array of
                                        // the intercept followed by one
                                        // weight per feature


  public SupervisedLearning() {
    random_ = new Random(randomSeed_);
  }


  /**
   * @return average logistic regression coefficients over all cross
   * validation folds
   */
  public double[] run(ArrayList<Edge> edges) {
    redfly_ = new Network(); // Redfly file is the gold standard (ground truth)
    // This relative path is resolved against the working directory, and the file is reloaded on
    // every call.
    redfly_.load("../networks/redfly.txt", false);
    redfly_.setName("redfly.txt");
    edges_ = edges;
    numEdges_ = edges_.size();

    coeffsCV_ = new ArrayList<double[]>();
      
    Flynet.println("Running "+numRepeatsCV_+" iteration(s) of "+folds_+"-fold cross validation ...");
    // build instances object
    createInstances();

    // run given number of iterations of cross validation
    for(int i=0; i<numRepeatsCV_; i++) {
      crossValidation(i);
    }

    // to inspect
    writeCoeffsCV();

    // compute average coefficients
    int numCoeffs = coeffsCV_.get(0).length;
    double avgCoeffs[] = new double[numCoeffs];
    for(int c=0; c<numCoeffs; c++) {
      avgCoeffs[c] = 0.0;
    }
    for(int i=0; i<coeffsCV_.size(); i++) {
      for(int c=0; c<numCoeffs; c++) {
        avgCoeffs[c] += coeffsCV_.get(i)[c];
      }
    }
    // divide each by N (the number of cross validation folds)
    for(int c=0; c<numCoeffs; c++) {
      // The divisor is every stored fold of every repetition, for example 10 x 1000 = 10,000.
      avgCoeffs[c] /= (double) coeffsCV_.size();
    }
    Flynet.println("Avgerage coefficients from cross validation:");
    // Index 0 is the intercept, and the rest follow the attribute order in createInstances, so
    // getFeatures must return values in that same order.
    Flynet.println("Intercept  \t" + avgCoeffs[0]);
    Flynet.println("Motif      \t" + avgCoeffs[1]);
    Flynet.println("Chip       \t" + avgCoeffs[2]);
    Flynet.println("ChromatinTC\t" + avgCoeffs[3]);
    Flynet.println("ChromatinCL\t" + avgCoeffs[4]);
    Flynet.println("Microarray \t" + avgCoeffs[5]);
    Flynet.println("RnaSeq     \t" + avgCoeffs[6]);
    Flynet.println("");
    return avgCoeffs; 
  }


  /** 
   * Create a Weka 'Instances' object containing all of the original data.
   */
  private void createInstances() {

    // define attributes
    Attribute motif = new Attribute("motif");
    Attribute chip = new Attribute("chip");
    Attribute chromatinTC = new Attribute("chromatinTC");
    Attribute chromatinCL = new Attribute("chromatinCL");
    Attribute microarray = new Attribute("microarray");
    Attribute rnaSeq = new Attribute("rnaSeq");
    
    // "1" is listed first because Weka's Logistic uses the last class as reference; coefficients
    // then describe the odds of a gold standard edge.
    FastVector classVal = new FastVector(2);
    classVal.addElement("1");
    classVal.addElement("0");
    Attribute classLabel = new Attribute("RedFly", classVal);

    // define fast vector of attributes
    FastVector attributes = new FastVector(7);
    attributes.addElement(motif);
    attributes.addElement(chip);
    attributes.addElement(chromatinTC);
    attributes.addElement(chromatinCL);
    attributes.addElement(microarray);
    attributes.addElement(rnaSeq);
    // The class label must stay last, because setClassIndex below and the labelling loop both use
    // size()-1.
    attributes.addElement(classLabel);

    instances_ = new Instances("RedFly", attributes, numEdges_);
    instances_.setClassIndex(attributes.size()-1);

    numPositives_ = 0;
    for(int i=0; i<numEdges_; i++) {
      double[] features = edges_.get(i).getFeatures();
      // Each edge must supply exactly six features, in attribute order.
      assert(features.length == attributes.size()-1);

      // create instance
      Instance instance = new Instance(attributes.size());
      for(int f=0; f<features.length; f++) {
        instance.setValue((Attribute)attributes.elementAt(f), features[f]);
      }
      if(redfly_.contains(edges_.get(i))) {
        instance.setValue((Attribute)attributes.elementAt(attributes.size()-1), "1");
        numPositives_++;
      } else {
        instance.setValue((Attribute)attributes.elementAt(attributes.size()-1), "0");  
      }
      // add to global collection of instances
      instances_.add(instance);
    }
    assert(instances_.numInstances() == numEdges_);

    // weight positives and negatives so that both classes carry the same
    // total weight
    posWeight_ = 1.0 - (double) numPositives_/numEdges_;
    negWeight_ = (double) numPositives_/numEdges_;

    // apply the weights to all instances
    for(int i=0; i<instances_.numInstances(); i++) {
      Instance inst = instances_.instance(i);
      if(isPositive(inst)) {
        inst.setWeight(posWeight_);
      } else {
        inst.setWeight(negWeight_);
      }
    }
  }
    

  /**
   * Performs one round of stratified k-fold cross validation, storing the
   * logistic regression coefficients learned on each fold.
   */
  private void crossValidation(int iteration) {
    // Each repetition shuffles and stratifies its own set, built from instances_.
    Instances learningSet = new Instances(instances_);
    // randomize instances
    learningSet.randomize(random_);
    // stratify the data
    learningSet.stratify(folds_);

    // for each fold
    for(int n=0; n<folds_; n++) {
      Instances train = learningSet.trainCV(folds_, n);
      Instances test = learningSet.testCV(folds_, n);
      assert(isBalanced(test));
      assert(isBalanced(train));
      
      Logistic classifier = new Logistic();
      // With ridge 0 the fit is unpenalised maximum likelihood, so separable data can give very
      // large coefficients.
      classifier.setRidge(0.0); // no ridge penalty
      
      // build classifier
      try {
        classifier.buildClassifier(train);
      } catch (Exception e) {
        Flynet.error(e);
      }

      double[] coeffs = coeffsAsVector(classifier.coefficients());
      coeffsCV_.add(coeffs);
    }
  }


  /*
   * Returns a double[] of length numAttributes, each including regression weight
   *
   * @param coeffs  numAttributes x 1 array of regression weights
   * @return vectorized coeffs
   */
  private double[] coeffsAsVector(double[][] coeffs) {
    // coefficients() has one row per attribute plus the intercept row 0, and one column per
    // non-reference class; with two classes each row holds one value.
    double[] vect = new double[coeffs.length];
    for(int i=0; i<coeffs.length; i++) {
      assert(coeffs[i].length == 1);
      vect[i] = coeffs[i][0];
    }
    return vect;
  }


  /**
   * @return true if the instance has positive label (i.e., "1")
   */
  private boolean isPositive(Instance instance) {
    String label = instance.stringValue(instance.classIndex());
    return label.equals("1");
  }

  
  /**
   * @return true if a data set is balanced, false otherwise
   */
  private boolean isBalanced(Instances set) {
    // For example, a 100-instance fold from 1000 edges with 50 positives expects 5.0, and numP
    // must differ from it by less than 1.
    double expectedNumPositives = ((double) (set.numInstances() *
                                            numPositives_)) / ((double)
                                                                  numEdges_);

    int numP = 0;
    double weightP = 0;
    double weightN = 0;
    for(int i=0; i<set.numInstances(); i++) {
      if(isPositive(set.instance(i))) {
        numP++;
        weightP += set.instance(i).weight();
      } else {
        weightN += set.instance(i).weight();
      }
    }
    double delta = Math.abs(weightP - weightN);

    if(Math.abs(expectedNumPositives - numP) >= 1) { // if there are > 1
                                                     // positives greater or
                                                     // fewer of the expected
      return false;
    } else if(delta >= posWeight_) {               // if the positive and
                                                    // negative edge weights are
                                                    // not equal within the
                                                    // current weight of an
                                                    // individual positive edge
      return false;
    } else {
      return true;
    }
  }

  
  private void writeCoeffsCV() {
    // One tab-separated line per fold, intercept first, written to the working directory.
    FileExport writer = new FileExport("coeffsCV.txt");
    for(int i=0; i<coeffsCV_.size(); i++) {
      double[] coeffs = coeffsCV_.get(i);
      String line = Double.toString(coeffs[0]);
      for(int c=1; c<coeffs.length; c++) {
        line += "\t"+ Double.toString(coeffs[c]);
      }
      writer.println(line);
    }
    writer.close();
  }


  
  // TEST
  public void tests() {

    // The data here are 90 negatives at -1..-90 and 10 positives at 1..10, fully separated by
    // sign. This method overwrites folds_, numPositives_, numEdges_ and posWeight_, which
    // isBalanced reads.
    Attribute one = new Attribute("one");

    FastVector fvClassVal = new FastVector(2);
    // The class order is the reverse of createInstances, so coefficient signs here are flipped
    // relative to run().
    fvClassVal.addElement("0");
    fvClassVal.addElement("1");
    Attribute classLabel = new Attribute("Class", fvClassVal);

    FastVector attributes = new FastVector();

    attributes.addElement(one);
    attributes.addElement(classLabel);

    Instances learningSet = new Instances("Learning", attributes, 10);
    learningSet.setClassIndex(attributes.size()-1);

    // add instances
    int numInstances = 100;
    int folds = 10;
    folds_ = folds;
    numPositives_ = 10;
    numEdges_ = numInstances;
    posWeight_ = 1.0 - (double) numPositives_/numInstances;
    double negWeight = (double) numPositives_/numInstances;
    // negative
    for(int i=0; i<(numInstances-numPositives_); i++) {
      Instance negInstance = new Instance(attributes.size());
      negInstance.setValue((Attribute)attributes.elementAt(0), -(i + 1));
      negInstance.setValue((Attribute)attributes.elementAt(attributes.size()-1),
                           "0");
      negInstance.setWeight(negWeight);
      learningSet.add(negInstance);
    }

    // positive
    for(int i=0; i<numPositives_; i++) {
      Instance posInstance = new Instance(attributes.size());
      posInstance.setValue((Attribute)attributes.elementAt(0), i+1);
      posInstance.setValue((Attribute)attributes.elementAt(attributes.size()-1),
                           "1");
      posInstance.setWeight(posWeight_);
      learningSet.add(posInstance);
    }

    learningSet.randomize(new Random(randomSeed_));
    learningSet.stratify(folds);

    Logistic classifier = new Logistic();
    classifier.setRidge(0.0); // no ridge penalty

    for(int n=0; n<folds; n++) {
      Instances train = learningSet.trainCV(folds, n);
      Instances test = learningSet.testCV(folds, n);
      assert(isBalanced(test));
      assert(isBalanced(train));
    }
    // Build classifier
    try {
      classifier.buildClassifier(learningSet);
      double label = classifier.classifyInstance(learningSet.instance(0)); // to see whether this causes an error
      double[][] coeffs = classifier.coefficients(); // to see whether this causes an error
      System.out.println(classifier.toString());
      System.out.println();
    } catch (Exception e) {
      Flynet.error(e);
    }
    
  }
  
  
}
