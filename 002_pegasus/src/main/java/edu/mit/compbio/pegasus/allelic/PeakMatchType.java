package edu.mit.compbio.pegasus.allelic;

/** The type of match that is required on some peak */
enum PeakMatchType {
	REGION,
	RSID,
	ANY_HET_PEAK,
	PHASED_HET_PEAK,
	DISRUPTED_MOTIF_PEAK
}
