/*
 * Composite key made of batchId and assId. Its value equality makes two separately built keys for
 * the same pair match in sets and maps.
 */
package com.eldano.hospice.dao.dt;

import java.io.Serializable;

/**
 *
 * PrevExpListId
 */
public class PrevExpListId implements Serializable
{
	private static final long serialVersionUID = 6455533756158909672L;

	private int batchId;
    
    private String assId;

    public int getBatchId()
    {
        return batchId;
    }

    public void setBatchId( int batchId )
    {
        this.batchId = batchId;
    }

    public String getAssId()
    {
        return assId;
    }

    public void setAssId( String assId )
    {
        this.assId = assId;
    }   
    
    @Override
    public boolean equals( Object other ) 
    {
         if ( (this == other ) ) return true;
		 if ( (other == null ) ) return false;
		 if ( !(other instanceof PrevExpListId) ) return false;
		 PrevExpListId castOther = ( PrevExpListId ) other; 
         
         // assId counts as equal when both values are null, the same reference, or equal strings.
         // A null against a non-null never matches.
         return (this.getBatchId()== castOther.getBatchId()) &&
                 ((this.getAssId()== castOther.getAssId()) ||
                  (this.getAssId()!= null && castOther.getAssId()!= null &&
                     this.getAssId().equals(castOther.getAssId()))
                 )
                 ;
                  
     }
    
   @Override
   public int hashCode() 
   {
         // Starting from 17, each field is folded in with factor 37. For example, batchId 2 and a
         // null assId give 37*17+2 = 631, then 37*631+0 = 23347.
         int result = 17;
         
         result = 37 * result + this.getBatchId();
         result = 37 * result + (getAssId() == null ? 0 : this.getAssId().hashCode());
         return result;
   }   

}
