/*
 * Holds a UUID-identified list of forward targets. create builds a fresh one and fromProperties
 * rebuilds one from stored properties. addFilter numbers each new forward target one past the
 * current highest id. toProperties writes only the id and description.
 */
package com.britevio.events;

import com.britevio.errors.FatalException;
import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.Properties;

public class Target {

   public static final String TARGET_ID_KEY   = "TARGET_ID";
   public static final String DESCRIPTION_KEY = "DESCRIPTION"; 
   public java.util.UUID targetId = null;
   public String description = null;
   public ArrayList filters = null;

   public ArrayList getFilters(){
   	return filters;
   }
  
   public void removeFilter(ForwardTarget filter){
   	  filters.remove(filter);
   }
   
   /**
    * With ids 1 and 4 present the new entry gets 5, and an empty list gives 1. Every element must
    * be a ForwardTarget.
    */
   public ForwardTarget addFilter(String rawnames){
   	  int lastId = 0;
   	  for (Object other : filters)
   	     lastId = Math.max(lastId, ((ForwardTarget)other).id);
   	  ForwardTarget filter = ForwardTarget.fromId(lastId+1);
   	  filters.add(filter);
   	  return filter;
   }

  public Properties toProperties(){
       Properties properties =  new Properties();
   	   properties.setProperty(DESCRIPTION_KEY,description);
   	   properties.setProperty(TARGET_ID_KEY,targetId.toString());
       return properties;
   }

   public Target(){   	
   }

   static public Target fromProperties(java.util.Properties properties,ArrayList filters){
   	  Target retval = new Target();
   	  try {
   		   // A missing or malformed id makes UUID.fromString throw a RuntimeException, which is
   		   // turned into FatalException.
   		   retval.targetId = java.util.UUID.fromString(properties.getProperty(TARGET_ID_KEY));
   	  } catch( RuntimeException t){  
   	       throw new FatalException(StringDecoder.decode(""));
   	  }
   	  retval.description = properties.getProperty(DESCRIPTION_KEY);
   	  if(retval.description == null) retval.description = "";
   	  retval.filters = new ArrayList();
   	  // Each element must be a Properties object, and the forward targets keep the given order.
   	  for(int i=0;i<filters.size();++i){
   	  	 ForwardTarget filter = ForwardTarget.fromProperties((Properties)filters.get(i));
   	  	 retval.filters.add(filter);
   	  }
   	  return retval;
   }
   
   static public Target create() {
   	  Target retval = new Target();         
   	  retval.targetId = java.util.UUID.randomUUID();
      retval.description = "";
      retval.filters = new ArrayList();
   	  return retval;
   }

}
