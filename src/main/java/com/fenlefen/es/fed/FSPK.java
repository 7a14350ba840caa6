package com.fenlefen.es.fed;

import com.fenlefen.es.ESPK;

/**
 An internal class, not for the use of clients of this package -- instances
 of this class uniquely identify entities from a given non-root provider

 */
public class FSPK implements ESPK {

	final String id; // this is a uuid for the composite 
	final ESPK realPK;
        private String stringVal;
	
	public FSPK(String id,ESPK realPK){
		this.id = id;
		this.realPK = realPK;
	}
	
        public String toString(){
		// Built on first use and then cached. This is sound because id and realPK are final.
		if(stringVal==null) stringVal = id+":"+realPK;
                return stringVal;
        }

	public boolean equals(Object other){
		if(other instanceof FSPK){
			FSPK ofspk = (FSPK)other;
			// Equal underlying keys from different composites stay distinct, so both parts must
			// match.
			return realPK.equals(ofspk.realPK) && id.equals(ofspk.id) ;
		}
		return false;
	}

	public int hashCode(){
		return id.hashCode()+realPK.hashCode();
	}
}
