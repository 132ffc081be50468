/*
 * Region labelled with an FBgn; the no-argument constructor leaves the coordinates at -1 until
 * setRegion is called, as the GFF loader does.
 */
package edu.mit.compbio.flynet.genome;

public class Gene extends Region
{
	// UID for serialization
	private static final long serialVersionUID = 1L;
	
	private String fbgn_ = "";
	
	
	public Gene() {
		
	}
	
	public Gene(int start, int end, String fbgn) {
		super(start, end);
		fbgn_ = fbgn;
	}
	
	
	
	public String getFbgn() {
		return fbgn_;
	}
	public void setFbgn(String fbgn) {
		fbgn_ = fbgn;
	}
}
