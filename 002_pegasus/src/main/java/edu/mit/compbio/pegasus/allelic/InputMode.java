package edu.mit.compbio.pegasus.allelic;

/** The format of the coverage files that VarCovMerger merges */
enum InputMode {
	DEFAULT_INPUT, // Result table (chromosome, start, end, counts, p-value...)
	BCM_COV, // Per-SNP rows with base counts and merged-count column
	SNP_COV // Phased-variant (VarCov) rows
}
