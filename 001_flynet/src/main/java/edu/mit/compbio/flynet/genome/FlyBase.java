/*
 * Fills a Genome from a GFF file: each line becomes a Gene whose FBgn is the line's ID feature,
 * filed under the chromosome named in the first column.
 */
package edu.mit.compbio.flynet.genome;

import java.util.Iterator;

public class FlyBase
{
	Genome genome_ = null;
	
	public FlyBase(Genome genome) {
		genome_ = genome;
	}
	
	public void loadGenes(String filename) {
		ParserGff parser = new ParserGff(filename);
		while(true) {
			Gene gene = new Gene();
			boolean lineRead = parser.readLineGff(gene);
			if(lineRead == false)
				break;
			gene.setFbgn(parser.getFeature("ID"));
			genome_.addGene(parser.getChromosomeString(), gene);
		}
		
		// check if all genes have been sorted in chromosomes
		Iterator<Chromosome> iter = genome_.getChromosomes().values().iterator();
		while(iter.hasNext()) {
			Chromosome chrom = iter.next();
			// Checked only when assertions are enabled; genes keep file order, so this holds only
			// if the file lists each chromosome's genes by ascending start.
			assert(Region.isSorted(chrom.getGenes()));
		}
	}
}
