package edu.mit.compbio.pegasus.allelic;

/** The type of match that is required on some peak */
enum PeakMatchType {
	REGION,
	RSID,
	ANY_HET_PEAK,
	PHASED_HET_PEAK,
	DISRUPTED_MOTIF_PEAK;
	
	/** The type with this name; an unknown name throws IllegalArgumentException */
	static PeakMatchType fromString(String name) {
		return valueOf(name);
	}
}
