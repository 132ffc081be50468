/*
 * Holds one sample's allele indices and whether they are phased, and prints them in VCF GT style.
 * The constructor works out phasing and zygosity from the distinct alleles. markNoCall clears the
 * alleles, so toString then prints './.'.
 */
package edu.mit.compbio.pegasus.datatypes.var;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class Genotype {
    
    private boolean phased = false;
    private boolean homozygous = false;
    
    private List alleles = new ArrayList();

    public Genotype(boolean phased, List alleles) {
        
        this.alleles.addAll(alleles);
        
        HashSet alleleSet = new HashSet();
        alleleSet.addAll(alleles);
        // A list whose only distinct value is -1, such as [-1, -1], is a no-call. An empty list
        // instead falls through and counts as homozygous and phased.
        if (alleleSet.size() == 1 && alleleSet.contains(-1)) {
            markNoCall();
            return;
        }
        
        homozygous = alleleSet.size() <= 1;
        // Homozygous calls always count as phased, so [0, 0] prints as '0|0' whatever flag was
        // passed.
        this.phased = phased || homozygous;
    }
    
    private boolean isPhased() {
        return phased;
    }

    public final int getAllele(int i) {
        return (Integer) alleles.get(i);
    }
    
    public final List getAlleles() {
        return alleles;
    }
    
    private List copyAlleles() {
        return new ArrayList(alleles);
    }
    
    public final void markNoCall() {
        alleles.clear();
        homozygous = true;
        phased = true;
    }
    
    public final boolean isMissing() {
        return alleles.isEmpty();
    }

    @Override
    public final String toString() {
        if (isMissing()) {
            return "./.";
        }
        if (phased) {
            return StringUtils.join(alleles.iterator(), '|'); 
        }
        else {
            return StringUtils.join(alleles.iterator(), '/'); 
        }
    }
    
}
