/*
 * Stand-in for jsc.util.Rank of Java Statistical Classes (JSC), which no package registry serves.
 * Only what Flynet calls: the ranks of a sample, rank 1 for the smallest value, values equal
 * within the tolerance sharing their average rank.
 */
package jsc.util;

import java.util.Arrays;
import java.util.Comparator;

public class Rank {

  private final double[] ranks;

  public Rank(double[] data, double tolerance) {
    int n = data.length;
    Integer[] order = new Integer[n];
    for (int i = 0; i < n; i++)
      order[i] = i;
    Arrays.sort(order, Comparator.comparingDouble(i -> data[i]));

    ranks = new double[n];
    int first = 0;
    while (first < n) {
      int last = first;
      while (last + 1 < n && data[order[last + 1]] - data[order[first]] <= tolerance)
        last++;
      double averageRank = (first + last) / 2.0 + 1;
      for (int k = first; k <= last; k++)
        ranks[order[k]] = averageRank;
      first = last + 1;
    }
  }

  public double[] getRanks() {
    return ranks;
  }
}
