/*
 * Holds two values fixed by the constructor and read through getters; equality, hashing and text
 * form all use both components in order.
 */
package edu.mit.compbio.pegasus.util;

/**
 * Immutable Pair tuple class.
 * 
 */
public final class Pair<A, B> {
    
    private A first = null;
    private B second = null;
    
    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
    
    public final A getFirst() {
        return firstValue();
    }
    
    public final B getSecond() {
        return secondValue();
    }
    
    private A firstValue() {
        return this.first;
    }
    
    private B secondValue() {
        return this.second;
    }

    /**
     * Prints as <first,second>. Like hashCode and equals, it calls methods on both components, so
     * neither may be null.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(first.toString()).append(",");
        sb.append(second.toString()).append(">");
        return sb.toString();
    }
    
    @Override
    public final int hashCode() {
        // Mixes the component hashes in order, so swapping them usually changes the result. Hashes
        // 1 and 2 give 137*80=10960, then 137*10962=1501794.
        int result = 79;
        result = 137 * (result + this.first.hashCode());
        result = 137 * (result + this.second.hashCode());
        return result;
    }
    
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } 
        
        // Matches any Pair whatever its type arguments.
        if (!(obj instanceof Pair)) {
            return false;
        } 
        
        Pair casted = (Pair)obj;
        
        if (casted.first.equals(this.first) &&
            casted.second.equals(this.second)) {
            return true;
        }
        else {
            return false;
        }
    }
}
