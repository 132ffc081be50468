/*
 * Holds the fly genome as chromosomes keyed by name in a fixed order, a lookup of genes by FBgn,
 * and the set of chromosomes the settings exclude. The constructor reads the static Settings once
 * to build the exclusion set, addGene files each gene into both maps, and printStatistics skips
 * excluded chromosomes. The whole object can be saved and restored with Java serialization, which
 * keeps the exclusion set chosen when it was written.
 */
package edu.mit.compbio.flynet.genome;

import edu.mit.compbio.flynet.Flynet;
import edu.mit.compbio.flynet.Settings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class Genome implements Serializable
{
	// UID for serialization
	private static final long serialVersionUID = 1L;
	
	/**
	 * Insertion-ordered, so statistics list the six main chromosomes first, then the nine others,
	 * then any met later in the input.
	 */
	LinkedHashMap<String, Chromosome>	chromosomes_ = null;
	HashSet<String>						excludedChromosomes_ = null;
	HashMap<String, Gene>				genes_ = null;
	
	public Genome() {
		
		// pre-defined chromosome ordering
		ArrayList<String> mainChromosomes = new ArrayList<String>();
		mainChromosomes.add("2L");mainChromosomes.add("2R");mainChromosomes.add("3L");mainChromosomes.add("3R");mainChromosomes.add("4");mainChromosomes.add("X");
		ArrayList<String> notSoInteresting = new ArrayList<String>();
		notSoInteresting.add("2LHet");notSoInteresting.add("2RHet");notSoInteresting.add("3LHet");notSoInteresting.add("3RHet");notSoInteresting.add("XHet");notSoInteresting.add("YHet");
		notSoInteresting.add("U");notSoInteresting.add("Uextra");notSoInteresting.add("dmel_mitochondrion_genome");
		ArrayList<String> chromosomes = new ArrayList<String>();
		chromosomes.addAll(mainChromosomes);
		chromosomes.addAll(notSoInteresting);
		
		excludedChromosomes_ = new HashSet<String>();
		// With one chromosome chosen, every fixed chromosome except that one is excluded; choosing
		// 3L, for example, excludes the other fourteen, and a name outside the fixed list is
		// reported as an error. Otherwise the nine non-main chromosomes are excluded only when
		// main-only is set, and with neither setting nothing is excluded.
		if(Settings.considerOnlyOneChromosome_ != null) {
			excludedChromosomes_.addAll(chromosomes);
			if(excludedChromosomes_.remove(Settings.considerOnlyOneChromosome_) != true)
				Flynet.error(new RuntimeException("The specified chromosome '"
									+ Settings.considerOnlyOneChromosome_ + "' is not known"));
		}
		// else consider normal chromosomes according to settings
		else if(Settings.considerOnlyMainChromosomes_ == true)
			excludedChromosomes_.addAll(notSoInteresting);
		
		chromosomes_ = new LinkedHashMap<String, Chromosome>();
		for(int i = 0 ; i < chromosomes.size() ; i++) {
			String id = chromosomes.get(i);
			chromosomes_.put(id, new Chromosome(id));
		}

		genes_ = new HashMap<String, Gene>();
	}
	
	/**
	 * Returns null for a name that was never added; addGene relies on this to create chromosomes
	 * met in the input.
	 */
	public Chromosome getChromosome(String id) {
		Chromosome chrom = null;
		try {
			chrom = chromosomes_.get(id);
		} catch(NullPointerException e) {
			Flynet.error(e);
		}
		return chrom;
	}
	
	/**
	 * Each FBgn may be added once. Genes are added even to excluded chromosomes; exclusion only
	 * affects printing. A chromosome outside the fifteen fixed ones is appended after them, and
	 * excluded whenever the settings exclude any chromosome.
	 */
	public void addGene(String chromosome, Gene gene) {
		String fbgn = gene.getFbgn();
		if(genes_.containsKey(fbgn))
			Flynet.error(new RuntimeException("Gene " + fbgn + " has already been added"));
		genes_.put(fbgn, gene);
		if(getChromosome(chromosome) == null) {
			chromosomes_.put(chromosome, new Chromosome(chromosome));
			if(!excludedChromosomes_.isEmpty())
				excludedChromosomes_.add(chromosome);
		}
		// Looked up again because the chromosome may have just been created above.
		getChromosome(chromosome).addGene(gene);
	}
	
	/**
	 * An unknown FBgn is reported through Flynet.error before the map's entry is returned.
	 */
	public Gene getGene(String fbgn) {
		Gene gene = genes_.get(fbgn);
		if(gene == null)
			Flynet.error(new RuntimeException("Unknown gene " + fbgn));
		return genes_.get(fbgn);
	}
	
	
	public void printStatistics() {
		System.out.println();
		System.out.println("Printing genome statistics:");
		System.out.println();
		System.out.println("CHROM\t#GENES");
		System.out.println("-------------");
		Iterator<Chromosome> iter = chromosomes_.values().iterator();
		while(iter.hasNext()) {
			Chromosome chrom = iter.next();
			if(chromosomeIsExcluded(chrom.getName()) == true)
				continue;
			chrom.printStatistics();
		}
	}

	/**
	 * Saves the chromosomes, the gene lookup and the exclusion set together; any I/O failure goes
	 * to Flynet.error.
	 */
	public void writeSerialization(String filename) {
		try {
			System.out.println();
			System.out.println("Writing genome to file " + filename + " ...");
			FileOutputStream		f_out = new FileOutputStream(filename);
			ObjectOutputStream	obj_out = new ObjectOutputStream(f_out);
			obj_out.writeObject(this);
			obj_out.close();
		} catch(Exception e) {
			Flynet.error(e);
		}
	}
	
	/**
	 * On failure the result stays null and the exception goes to Flynet.error; the restored
	 * exclusions are those saved, not the current settings.
	 */
	public static Genome readSerialization(String filename) {
		Genome genome = null;
		try {
			System.out.println();
			System.out.println("Reading genome from file " + filename + " ...");
			FileInputStream		f_in = new FileInputStream(filename);
			ObjectInputStream	obj_in = new ObjectInputStream(f_in);
			genome = (Genome) obj_in.readObject();
			obj_in.close();
		} catch(Exception e) {
			Flynet.error(e);
		}
		return genome;
	}

	
	/**
	 * Only the exclusion set is consulted; excluded chromosomes still hold their genes.
	 */
	public boolean chromosomeIsExcluded(String chromosome) {
		return excludedChromosomes_.contains(chromosome);
	}
	
	public LinkedHashMap<String, Chromosome> getChromosomes() {
		return chromosomes_;
	}
}
