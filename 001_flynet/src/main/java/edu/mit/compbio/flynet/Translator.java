package edu.mit.compbio.flynet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Singleton that maps gene labels (FBgns, CGs, symbols, secondary IDs) to primary FBgns. It is
 * loaded once from the annotation file.
 */
public class Translator
{
	private static Translator instance_ = null;
	
	String fbgnNamesFile_ = "resources/flybase/fbgn_annotation_ID_fb_2010_03.tsv";
	int numHeaderLinesFbgnNamesFile_ = 5;
	
	private HashMap<String, String> cg2fb_ = null;
	private HashMap<String, String> fb2cg_ = null;
	
	private HashMap<String, ArrayList<String>> secondaryCg2fb_ = null;
	private HashMap<String, ArrayList<String>> secondaryFb2fb_ = null;
	
	private HashMap<String, ArrayList<String>> customSymbol2fb_ = null;
	
	private LinkedHashSet<String> secondary2uniqueFbgn_ = null;
	private LinkedHashSet<String> secondary2multipleFbgns_ = null;
	private LinkedHashSet<String> notFound_ = null;
	
	
	/**
	 * The first call reads the whole annotation file. Later calls share the same maps and warning
	 * sets.
	 */
	public static Translator getInstance() {
		if(instance_ == null) {
			instance_ = new Translator();
		}
		return instance_;
	}
	
	private Translator() {
		initializeHashMaps();
	}
	
	/**
	 * Each set starts with a header label, so printWarnings subtracts 1 from every size.
	 * LinkedHashSet keeps the first-seen order and records a repeated label once.
	 */
	public void clearWarningLists() {
		secondary2uniqueFbgn_ = new LinkedHashSet<String>();
		secondary2multipleFbgns_ = new LinkedHashSet<String>();
		notFound_ = new LinkedHashSet<String>();
		notFound_.add("Not_found:");
		secondary2uniqueFbgn_.add("Mapped_to_unique_FBgn:");
		secondary2multipleFbgns_.add("Mapped_to_multiple_FBgns:");
	}
	
	/**
	 * An FBgn is primary only if it came from an annotation row whose CG column starts with CG or
	 * CR.
	 */
	public boolean isPrimaryFbgn(String fbgn) {
		return fb2cg_.containsKey(fbgn) == true;
	}

	/**
	 * An empty list counts as primary.
	 */
	public boolean isPrimaryFbgn(ArrayList<String> fbgn) {
		for(int i = 0 ; i < fbgn.size() ; i++)
			if(isPrimaryFbgn(fbgn.get(i)) == false)
				return false;
		return true;
	}
	

	
	// returns
	//  - FBgns itself, if it already is a primary FBgn
	//  - list of primary FBgns it maps to if the label is any valid synodym
	//  - null if the label is not valid
	public ArrayList<String> toPrimaryFBgn(String label) {
		ArrayList<String> fbgns = null;
		// Lookup order matters: primary FBgn, then CG or symbol, then custom symbol, secondary CG,
		// secondary FBgn. Only the last three record warnings.
		if(isPrimaryFbgn(label)) {
			fbgns = new ArrayList<String>();
			fbgns.add(label);
		}
		else if(cg2fb_.containsKey(label)) {
			fbgns = new ArrayList<String>();
			fbgns.add(cg2fb_.get(label));
		}
		else {
			// These lists belong to the maps, so a caller that modifies the result changes later
			// lookups.
			if(customSymbol2fb_.containsKey(label))
				fbgns = customSymbol2fb_.get(label);
			else if(secondaryCg2fb_.containsKey(label))
				fbgns = secondaryCg2fb_.get(label);
			else if(secondaryFb2fb_.containsKey(label))
				fbgns = secondaryFb2fb_.get(label);
			if(fbgns == null)
				notFound_.add(label);
			else if(fbgns.size() == 1)
				secondary2uniqueFbgn_.add(label);
			else if(fbgns.size() > 1)
				secondary2multipleFbgns_.add(label);
			else
				assert(false);
		}
		return fbgns;
	}
	
	// translates by index (first column = 0)
	// input_file.fbgn -->	inputfile_mapped_c2.tsv
	//							column 2 translated
	//							genes must have unique primary FBgns
	//						inputfile_log_c2.tsv
	//							- FBgn genes which cannot be found in the database (usually because FBgn has been deleted in Flybase)
	//							- non-FBgn genes which map to a unique FBgn (synodyms)
	//							- non-FBgn genes which map to multiple FBgns (hopefully empty list)
	// deleteLines == false: leave the column as it is
	// deleteLines == true:  delete entire row in output file
	public void toPrimaryFBgn(String filename, int column, int numHeaderLines, boolean deleteLines) {
		
		// Only labels from this file end up in the log; warnings gathered during loading are
		// dropped.
		clearWarningLists();
		Flynet.println("Mapping column " + (column + 1) + " to primary FBgns, skipping the first " + numHeaderLines + " lines...");
		Flynet.println("Reading file " + filename + "...");
		
		FileParser parser = new FileParser(filename);
		// The column is 0-based but file names use column + 1, so column 1 gives "_mapped_c2".
		String outputFile = Flynet.insertBeforeFileExtension(filename, "_mapped_c" + (column + 1));
		Flynet.println("Writing file " + outputFile + "...");
		FileExport writer = new FileExport(outputFile);
		int l = 0;
		// copy header lines to output file
		for(int i = 0 ; i < numHeaderLines ; i++) {
			String line = parser.readRawLine();
			writer.println(line);
			l++;
		}
		
		String[] currentLine;
		while((currentLine = parser.readLine()) != null) {
			l++;
			// A row lacking the column aborts the whole translation.
			if(currentLine.length <= column) {
				writer.close();
				parser.close();
				throw new RuntimeException("Translating column " + (column + 1) + ", line " + l
											+ " has only " + currentLine.length + " columns");
			}
			String currentLabel = currentLine[column];
			ArrayList<String> fbgns = toPrimaryFBgn(currentLine[column]);
			// An unknown label either drops the row or is written back unchanged.
			if(fbgns == null) {
				if(deleteLines == true)
					continue;
				else {
					fbgns = new ArrayList<String>();
					fbgns.add(currentLabel);
				}
			}
				
			// One output row per FBgn. A label mapping to two FBgns gives two rows that differ
			// only in this column.
			for(int i = 0 ; i < fbgns.size() ; i++) {
				currentLine[column] = fbgns.get(i);
				writer.println(currentLine);
			}
		}

		writer.close();
		parser.close();
		
		// write log and print warnings just to be aware of them
		String logFile = Flynet.insertBeforeFileExtension(filename, "_log_c" + (column + 1));
		printWarnings(logFile);
	}
	
	/**
	 * Writes three log lines, each beginning with its header label. The counts exclude that label.
	 */
	public void printWarnings(String filename) {
		ArrayList<String[]> log = new ArrayList<String[]>();
		log.add(notFound_.toArray(new String[] {}));
		log.add(secondary2uniqueFbgn_.toArray(new String[] {}));
		log.add(secondary2multipleFbgns_.toArray(new String[] {}));
		
		// write
		System.out.println("Writing file " + filename + "...");
		FileExport writer = new FileExport(filename);
		for(int i = 0 ; i < log.size() ; i++)
			writer.println(log.get(i));
		writer.close();
		
		// print
		Flynet.println("Warnings (see log for details):");
		Flynet.println(notFound_.size() - 1 + "\tnot found");
		Flynet.println(secondary2uniqueFbgn_.size() - 1 + "\tmapped to unique FBgn");
		Flynet.println(secondary2multipleFbgns_.size() - 1 + "\tmapped to multiple FBgns");
	}
	
	
	/**
	 * Columns: symbol 0, FBgn 1, secondary FBgns 2, CG 3, secondary CGs 4. Custom symbols are set
	 * first but are checked at lookup only after primary and CG keys.
	 */
	private void initializeHashMaps()
	{
		cg2fb_ = new HashMap<String, String>();
		fb2cg_ = new HashMap<String, String>();
		secondaryCg2fb_ = new HashMap<String, ArrayList<String>>();
		secondaryFb2fb_ = new HashMap<String, ArrayList<String>>();
		
		// set custom symbols to FBgns
		initializeCustomSymbols();

		// set regular FBgn symbols
		int colSymbol = 0, colFbgn = 1, col2ndFbgn = 2, colCg = 3, col2ndCg = 4;
		
		// The warning sets must exist before any lookup, since toPrimaryFBgn adds to them.
		clearWarningLists();
		
		Flynet.println("Reading annotation file " + fbgnNamesFile_);
		
		// read the annotation file and fill the maps
		FileParser parser = new FileParser(fbgnNamesFile_);
		parser.skipLines(numHeaderLinesFbgnNamesFile_);
		String[] currentLine;
		
		// scan FBgn annotation file for synodyms
		while((currentLine = parser.readLine()) != null) {
			// A skipped row contributes nothing: its FBgn is not primary and its secondary IDs are
			// not indexed.
			if(currentLine[colCg].startsWith("CG") == false && currentLine[colCg].startsWith("CR") == false) {
				continue; // sometimes this strange symbol "Not_cataloged" appears
			}
			String fbgn = currentLine[colFbgn];
			String cg = currentLine[colCg];
			String symbol = currentLine[colSymbol];

			// If a CG or symbol appears in several rows, the last row wins in cg2fb_.
			fb2cg_.put(fbgn, cg);
			cg2fb_.put(cg, fbgn);
			// Symbols share cg2fb_ with CGs, so a symbol equal to another gene's CG overwrites
			// that entry.
			if(cg.equals(symbol) == false) {
				cg2fb_.put(symbol, fbgn);
			}
				
			// add all SECONDARY CGs
			if(currentLine.length >= col2ndCg + 1 && currentLine[col2ndCg].equals("") == false) {
				// secondary CG may have multiple symbols which are separated by comma
				String[] cg2 = currentLine[col2ndCg].split(",");
				// A secondary CG listed by several rows collects all their FBgns in file order.
				// This is how multi-FBgn results arise. Split parts are not trimmed.
				for(int j = 0 ; j < cg2.length ; j++) {
					ArrayList<String> fbgnList = secondaryCg2fb_.get(cg2[j]);
					if(fbgnList == null) {
						fbgnList = new ArrayList<String>();
						fbgnList.add(fbgn);
						secondaryCg2fb_.put(cg2[j], fbgnList);
					}
					else {
						fbgnList.add(fbgn);
					}
				}
			}
			// add ALL SECONDARY FBgns
			if(currentLine[col2ndFbgn].equals("") == false) {
				// secondary FBgn may have multiple symbols which are separated by comma
				String[] fb2 = currentLine[col2ndFbgn].split(",");
				// Same accumulation as for secondary CGs, keyed by the old FBgn.
				for(int j = 0 ; j < fb2.length ; j++) {
					ArrayList<String> fbgnList = secondaryFb2fb_.get(fb2[j]);
					if(fbgnList == null) {
						fbgnList = new ArrayList<String>();
						fbgnList.add(fbgn);
						secondaryFb2fb_.put(fb2[j], fbgnList);
					}
					else {
						fbgnList.add(fbgn);
					}
				}
			}
		}
		parser.close();
	}
	
	
	private void initializeCustomSymbols() {
		// Five hand-set labels, some mapping to two FBgns each.
		customSymbol2fb_ = new HashMap<String, ArrayList<String>>(5);
		
		// AP-1
		String symbol = "AP-1";
		ArrayList<String> ap1 = new ArrayList<String>();
		ap1.add("FBgn0001297");ap1.add("FBgn0001291");
		customSymbol2fb_.put(symbol, ap1);
		
		// Dif/Rel
		symbol = "Dif/Rel";
		ArrayList<String> difrel = new ArrayList<String>();
		difrel.add("FBgn0011274");difrel.add("FBgn0014018");
		customSymbol2fb_.put(symbol, difrel);

		// EcR/usp
		symbol = "EcR/usp";
		ArrayList<String> ecrusp = new ArrayList<String>();
		ecrusp.add("FBgn0000546");ecrusp.add("FBgn0003964");
		customSymbol2fb_.put(symbol, ecrusp);
		
		// TorRE
		symbol = "TorRE";
		ArrayList<String> torre = new ArrayList<String>();
		torre.add("FBgn0021796");
		customSymbol2fb_.put(symbol, torre);
		
		// Deb-A
		symbol = "Deb-A";
		ArrayList<String> deba = new ArrayList<String>();
		deba.add("FBgn0000425");
		customSymbol2fb_.put(symbol, deba);
		
		// collect all custom FBgns (result of the check is not used)
		ArrayList<String> fbgns = new ArrayList<String>();
		fbgns.addAll(ap1);
		fbgns.addAll(difrel);
		fbgns.addAll(ecrusp);
		fbgns.addAll(torre);
		fbgns.addAll(deba);
		isPrimaryFbgn(fbgns);
	}
}
