/*
 * Reads GFF lines through FileParser and extracts coordinates, the chromosome name and key=value
 * entries of the ninth column. readLineGff must succeed before the other getters are used, since
 * they all read the line it stored.
 */
package edu.mit.compbio.flynet.genome;

import edu.mit.compbio.flynet.FileParser;
import edu.mit.compbio.flynet.Flynet;

public class ParserGff extends FileParser
{
	String[] currentLine_ = null;
	
	/**
	 * Zero-based indices of the GFF columns used: sequence name, start, end and attributes.
	 */
	private final static int CHROMOSOME = 0; // "CHROM"
	private final static int START = 3;      // "START"
	private final static int END = 4;        // "END"
	private final static int FEATURES = 8;   // "FEATURES"
	
	
	public ParserGff(String filename) {
		super(filename);
		
	}
	
	public boolean readLineGff(Region region) {
		currentLine_ = readLine();
		
		if(currentLine_ == null)
			return false;
		
		// a GFF line has 9 columns
		assert(currentLine_.length == 9);

		// Start and end are stored as given; a non-numeric field throws NumberFormatException.
		int start = Integer.parseInt(currentLine_[START]);
		int end = Integer.parseInt(currentLine_[END]);
		region.setRegion(start, end);
		
		return true;
	}
	
	/**
	 * Finds the key, checks that the next character is '=', and returns the text up to the next
	 * ';', dropping surrounding quotes; in ID="g1"; the value starts at 4 after the quote and ends
	 * at 6 before it, giving g1.
	 */
	public String getFeature(String key) {
		
		String featureStr = currentLine_[FEATURES];
		int index = featureStr.indexOf(key);
		if(index == -1)
			Flynet.error(new RuntimeException("Key '" + key + "' not found in the features of line " + lineCounter_));
		if(featureStr.charAt(index + key.length()) != '=')
			Flynet.error(new RuntimeException("Key '" + key + "' not followed by '=' in line " + lineCounter_));
		int start = index + key.length() + 1;
		int end = featureStr.indexOf(';', start);
		if(end == -1)
			Flynet.error(new RuntimeException("Feature of key '" + key + "' not delimited by ';' in line " + lineCounter_));
		
		// omit '"' symbols if present
		if(featureStr.charAt(start) == '"') start++;
		if(featureStr.charAt(end - 1) == '"') end--;
		
		return featureStr.substring(start, end);
	}

	/**
	 * Reads a comma-separated key:value entry inside a feature; for feature a:1,b:2 with subkey b,
	 * start is 6 and, with no later comma, end is 7, returning 2.
	 */
	public String getSubFeature(String key, String subkey) {

		String feature = getFeature(key);
		int index = feature.indexOf(subkey);
		if(index == -1)
			Flynet.error(new RuntimeException("Subkey '" + subkey + "' not found in the subfeatures of line " + lineCounter_));
		if(feature.charAt(index + subkey.length()) != ':')
			Flynet.error(new RuntimeException("Subkey '" + subkey
							+ "' not followed by ':' in line " + lineCounter_));
		int start = index + subkey.length() + 1;
		int end = feature.indexOf(',', start);
		// look for next feature, if this one was the last, take the remaining string up to and including its last character
		if(end == -1)
			end = feature.length();
		
		// omit '"' symbols if present
		if(feature.charAt(end - 1) == '"') end--;
		
		return feature.substring(start, end);
	}
	
	
	public String getChromosomeString() {
		return currentLine_[CHROMOSOME];
	}
	
	public String[] getCurrentLine() {
		return currentLine_;
	}
}
