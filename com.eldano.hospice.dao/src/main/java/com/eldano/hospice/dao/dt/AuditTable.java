/*
 * Plain bean holding one audit entry: an id plus table, table key, updating user, update date and
 * event values. Each field is read and written through a matching getter and setter, with no
 * validation or defaults, so every field starts null.
 */
package com.eldano.hospice.dao.dt;

import java.util.Date;

/**
 * AuditTable
 * 
 */
public class AuditTable 
{
	  private String id;
      private String  atTable; 
      private String  atTableKey; 
      private String  atUpdatedUser; 
      private Date  atUpdatedDate; 
      private String  atEvent; 
      
      public String getId()
      {
          return id;
      }
  
      public void setId( String id )
      {
          this.id = id;
      }
      
      public String getAtTable()
      {
          return atTable;
      }
  
      public void setAtTable( String atTable )
      {
          this.atTable = atTable;
      }
      
      public String getAtTableKey()
      {
          return atTableKey;
      }
  
      public void setAtTableKey( String atTableKey )
      {
          this.atTableKey = atTableKey;
      }
      
      public String getAtUpdatedUser()
      {
          return atUpdatedUser;
      }
  
      public void setAtUpdatedUser( String atUpdatedUser )
      {
          this.atUpdatedUser = atUpdatedUser;
      }
      
      public Date getAtUpdatedDate()
      {
          return atUpdatedDate;
      }
  
      /**
       * The setter keeps the caller's Date reference rather than a copy, so later changes to that
       * Date object show through the getter.
       */
      public void setAtUpdatedDate( Date atUpdatedDate )
      {
          this.atUpdatedDate = atUpdatedDate;
      }
      
      public String getAtEvent()
      {
          return atEvent;
      }
  
      public void setAtEvent( String atEvent )
      {
          this.atEvent = atEvent;
      }
}
