/*
 * Genomic interval with start, end and an optional confidence, where -1 marks an unset field. It
 * provides containment, length, a start-order comparator and a check that a list is sorted by
 * start.
 */
package edu.mit.compbio.flynet.genome;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class Region implements Serializable
{
	// UID for serialization
	private static final long serialVersionUID = 1L;
	
	public static class CompareStart implements Comparator<Region>
	{
		public int compare(Region region1, Region region2) {
			return region1.getStart() - region2.getStart();
		}
	}
	
	protected int start_ = -1;
	protected int end_ = -1;
	
	protected double confidence_ = -1;
	
	
	public Region() {
		
	}
	public Region(int start, int end) {
		setRegion(start, end);
	}
	public Region(int start, int end, double confidence) {
		setRegion(start, end);
		confidence_ = confidence;
	}

	
	public void setRegion(int start, int end) {
		start_ = start;
		end_ = end;
		// Checked only when assertions are enabled, and only after the fields are already set.
		assert(start < end);
	}
	
	/**
	 * Both ends inclusive: [10,20] contains [10,20] and [12,15], but not [5,15].
	 */
	public boolean contains(Region region) {
		if(start_ <= region.getStart() && region.getEnd() <= end_)
			return true;
		return false;
	}

	/**
	 * True when starts never decrease; empty and one-element lists count as sorted.
	 */
	public static boolean isSorted(ArrayList<Region> regions) {
		for(int i = 0 ; i < regions.size() - 1 ; i++)
			if(regions.get(i).getStart() > regions.get(i + 1).getStart())
				return false;
		return true;
	}
	
	public int getStart() {
		return start_;
	}
	
	public int getEnd() {
		return end_;
	}

	public double getConfidence() {
		return confidence_;
	}

	/**
	 * Difference of end and start, e.g. 20 for [10,30].
	 */
	public int getLength() {
		return end_ - start_;
	}
}
