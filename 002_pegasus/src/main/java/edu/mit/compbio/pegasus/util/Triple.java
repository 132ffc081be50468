/*
 * Holds three values fixed by the constructor and read through getters; equality, hashing and text
 * form all use every component in order.
 */
package edu.mit.compbio.pegasus.util;

/**
 * Immutable Triple tuple class.
 * 
 */
public final class Triple<A, B, C> {
    
    private A first = null;
    private B second = null;
    private C third = null;
    
    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
    
    public final A getFirst() {
        return firstValue();
    }
    
    public final B getSecond() {
        return secondValue();
    }
    
    public final C getThird() {
        return thirdValue();
    }
    
    private A firstValue() {
        return this.first;
    }
    
    private B secondValue() {
        return this.second;
    }
    
    private C thirdValue() {
        return this.third;
    }
    
    @Override
    public final String toString() {
        // Prints as <first,second,third>. Like hashCode and equals, it calls methods on each
        // component, so none may be null.
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(first.toString()).append(",");
        sb.append(second.toString()).append(",");
        sb.append(third.toString()).append(">");
        return sb.toString();
    }
    
    @Override
    public final int hashCode() {
        // Folds the component hashes in order with multiplier 137. Hashes 1, 2 and 3 give
        // 137*80=10960, then 137*10962=1501794, then 137*1501797=205746189.
        int result = 79;
        result = 137 * (result + this.first.hashCode());
        result = 137 * (result + this.second.hashCode());
        result = 137 * (result + this.third.hashCode());
        return result;
    }
    
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } 
        
        // Accepts any Triple whatever its type arguments, so a Pair never equals a Triple.
        if (!(obj instanceof Triple)) {
            return false;
        } 
        
        Triple casted = (Triple)obj;
        
        // All three components must match by position, so Triple(a,b,c) differs from Triple(b,a,c)
        // unless a equals b.
        if (casted.first.equals(this.first) &&
            casted.second.equals(this.second) &&
            casted.third.equals(this.third)) {
            return true;
        }
        else {
            return false;
        }
    }
}
