/*
 * A NODEGROUP filter that tests membership in a named list, fetched through the static
 * sharedLookup, instead of matching a pattern. Filter.fromProperties hands type 21 here, and
 * Filter.matchesElement reaches this class's matches by overriding.
 */
package com.britevio.events;

import com.britevio.alarm.RouteTemplate;
import unnamed.StringDecoder;

import java.util.Properties;

public class ListFilter extends Filter {
	
   /**
    * Shared by every ListFilter instance; while it is null, every value matches.
    */
   public static StringLookup sharedLookup = null;
   public String listName = "";
	
   public boolean matches(String value){
	   if( (value == null) || (sharedLookup == null))
			return true;
       return sharedLookup.lookup(listName).contains(value);
   }

   public Properties toProperties(){
	  	 Properties p = new Properties();
	  	 p.setProperty(FILTER_NUMBER_KEY,filterNumber + "");
	  	 p.setProperty(NAME_KEY,name);
	  	 p.setProperty(DESCRIPTION_KEY,description);
	  	 p.setProperty(ATTRIBUTE_KEY, Filter.TYPE_NAMES[type-1]);
	  	 // The list name is stored under the pattern key, and fromProperties reads it back into
	  	 // listName.
	  	 p.setProperty(PATTERN_KEY, this.listName);
	  	 return p;
   }
   
   public static Filter fromProperties(Properties properties) {
		ListFilter retval = new ListFilter();
		retval.name = properties.getProperty(NAME_KEY,StringDecoder.decode(""));
		retval.description = properties.getProperty(DESCRIPTION_KEY,EMPTY_VALUE);
		String attributeName = properties.getProperty(ATTRIBUTE_KEY);
		if( null == attributeName){
			throw new RuntimeException(StringDecoder.decode(""));
		}
		retval.type = parseType(attributeName);
	    // If this block throws, the error is dropped and listName keeps its initial value.
	    try {
	    	// the pattern property holds the list name, the pattern itself matches everything
	    	String pattern = "<*>";
       	    retval.pattern = RouteTemplate.cached(pattern);	
       	    retval.listName = properties.getProperty(PATTERN_KEY);
	    } catch(Throwable t){
	    }	
		try{
		    retval.filterNumber = Integer.valueOf(properties.getProperty(FILTER_NUMBER_KEY));		
		} catch(Throwable t){
			throw new RuntimeException(StringDecoder.decode("") + retval.name);
		}
		return retval;
   }
}
