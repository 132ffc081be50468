package edu.mit.compbio.pegasus.datatypes;

import edu.mit.compbio.pegasus.datatypes.var.PhasedVariant;

import htsjdk.samtools.util.Interval;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.apache.commons.lang3.StringUtils;

/** A region annotated with overlapping variants and peaks */
public final class AnnotatedRegion {
	private static String infoSeparator = ";";
		
	/** The sequence name, start position, end position, and name of the region */
	public Interval interval = null;
	
	/** The haplotype one read total of the region */
	public double hapOneCount = 0;
	
	/** The haplotype two read total of the region */
	public double hapTwoCount = 0;
	
	/** The phased variants falling in the region */
	public LinkedHashSet<PhasedVariant> variants = new LinkedHashSet<PhasedVariant>();
	
	/** The haplotype one read names of the region's variants */
	public LinkedHashSet hapOneReads = new LinkedHashSet();
		
	/** The haplotype two read names of the region's variants */
	public LinkedHashSet hapTwoReads = new LinkedHashSet();
		
	/** Return a single line of the BED file that represents the region */
	@Override
	public final String toString() {
		// The variant column is the count, a tab, then one name,hapOneCount,hapTwoCount entry per
		// variant, each ending in ';'.
		StringBuffer varString = new StringBuffer();
		varString.append(variants.size()+"\t");
		PhasedVariant variant;
		for (Iterator var = variants.iterator(); var.hasNext();) {
			variant  = (PhasedVariant)var.next();
			String varName = variant.interval.getName();
			// A variant named "." gets a name built from its position, for example chr1_12345.
			if (variant.interval.getName().equals(".")) {
				varName = variant.interval.getSequence()+"_"+variant.interval.getStart(); // name on demand
			}
			varString.append(varName+","+variant.hapOneCount+","+variant.hapTwoCount+";");
		}
		// Removes the ';' after the last variant entry; with no variants the entries stay empty.
		if (variants.size() > 0)
			varString.deleteCharAt(varString.length()-1);
		// A null or empty region name is written as ".".
		String name = ((interval.getName() == null || interval.getName().isEmpty()) ? "." : interval.getName());
		// Nine parts joined by tabs, ten fields since the variant part holds a tab: sequence, start,
		// end, name, hapOneCount, hapTwoCount, variants, then hapOneReads and hapTwoReads, each
		// joined with '@'.
		return StringUtils.join(new String[] {interval.getSequence(), String.valueOf(interval.getStart()), String.valueOf(interval.getEnd()), name, String.valueOf(hapOneCount), String.valueOf(hapTwoCount), varString.toString(), StringUtils.join(hapOneReads, "@"), StringUtils.join(hapTwoReads, "@")}, '\t');
				
	}
}
