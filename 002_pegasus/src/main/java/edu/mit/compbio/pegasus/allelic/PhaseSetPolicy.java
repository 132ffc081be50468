package edu.mit.compbio.pegasus.allelic;

/** The phasing policy to use when calculating statistics */
enum PhaseSetPolicy {
	ALL_PHASED, // All fully phased variants
	BEST_PHASE_SET, // Variants from the best phase set
	ALL_PHASE_SETS // Variants from all phase sets
}
