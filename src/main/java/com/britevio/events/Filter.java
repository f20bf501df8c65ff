/*
 * Each filter picks one field of an event record by a numeric type and tests that field with a
 * RouteTemplate pattern. parseType turns a stored attribute name into the type. fromProperties and
 * loadProperties build a filter from properties, and toProperties writes one back in the same
 * keys. matchesElement chooses the field for the type and passes it to matches. NODEGROUP (type
 * 21) is handed to ListFilter, whose overriding matches tests list membership instead. Equality
 * and hashing depend only on the filter number.
 */
package com.britevio.events;

import com.britevio.alarm.BaseRecord;
import com.britevio.alarm.PropertyBag;
import com.britevio.alarm.RouteTemplate;
import unnamed.StringDecoder;

import java.util.Properties;

public class Filter {

   public static final String FILTER_NUMBER_KEY = "FILTER_NUMBER"; 
   public static final String NAME_KEY        = "NAME";
   public static final String DESCRIPTION_KEY = "DESCRIPTION"; 
   public static final String ATTRIBUTE_KEY   = "ATTRIBUTE";
   public static final String PATTERN_KEY     = "PATTERN";
  
   public static final String EMPTY_VALUE        = "";
   public static final String APPLICATION_TYPE   = "APPLICATION";
   public static final String GROUP_TYPE         = "GROUP";
   public static final String OBJECT_TYPE        = "OBJECT";
   public static final String HOST_TYPE          = "HOST";
   public static final String SERVICE_TYPE       = "SERVICE";
   public static final String NODEGROUP_TYPE     = "NODEGROUP";
   public static final String SOURCE_TYPE        = "SOURCE"; 
   public static final String TEXT_TYPE          = "TEXT"; 
   
   /**
    * Attribute names indexed by type minus one. The 23 entries cover types 1 through 23, and
    * toProperties reads the ATTRIBUTE value from here.
    */
   public static String[] TYPE_NAMES = {
      EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE,
   	  EMPTY_VALUE
   };
   
   /**
    * Maps an attribute name to a type. The fixed names compare ignoring case: APPLICATION to
    * SERVICE give 1 to 5, NODEGROUP 21, SOURCE 22 and TEXT 23, and 0 means unknown, which callers
    * reject. A null name throws NullPointerException, so callers check for null first.
    */
   static public int parseType(String name){
   	  if(name.equalsIgnoreCase(APPLICATION_TYPE))
   	     return 1;
   	  if(name.equalsIgnoreCase(GROUP_TYPE))
   	     return 2;
   	  if(name.equalsIgnoreCase(OBJECT_TYPE))
   	     return 3;
   	  if(name.equalsIgnoreCase(HOST_TYPE))
   	     return 4;
   	  if(name.equalsIgnoreCase(SERVICE_TYPE))
   	     return 5;
   	  if( (name.startsWith("")) ){
   	  	 // Reads the characters from index 2 on as a slot number offset by 5, so "XX3" gives 3 + 5
   	  	 // = 8, which matchesElement reads as text slot 3. A name that is too short or not numeric
   	  	 // there throws and falls through, so "NODEGROUP" still reaches its own check below.
   	  	 try {
   	        return Integer.parseInt(name.substring(2)) + 5;
   	  	 } catch(Throwable t){
   	  	    //not numbered, check the remaining names
   	  	 }
   	  }
   	  if(name.equalsIgnoreCase(NODEGROUP_TYPE))
      	     return 21;
   	  if(name.equalsIgnoreCase(SOURCE_TYPE))
   	     return 22;
   	  if(name.equalsIgnoreCase(TEXT_TYPE))
   	     return 23;
   	  return 0;
   }

   /**
    * Writes the keys that fromProperties reads. type must be 1 to 23 to index TYPE_NAMES, and
    * name, description and pattern must be non-null because Properties rejects null values.
    */
   public Properties toProperties(){
   	  Properties p = new Properties();
   	  p.setProperty(FILTER_NUMBER_KEY,filterNumber + "");
   	  p.setProperty(NAME_KEY,name);
   	  p.setProperty(DESCRIPTION_KEY,description);
   	  p.setProperty(ATTRIBUTE_KEY, Filter.TYPE_NAMES[type-1]);
   	  p.setProperty(PATTERN_KEY, this.pattern.getSource() );
   	  return p;
   }

   /**
    * Picks the record field chosen by type and tests it with matches, which dispatches to the
    * ListFilter override for list filters. Types without a case give false, as do slot types 6 to
    * 21 on a record that is not a PropertyBag.
    */
   public boolean matchesElement(BaseRecord element){
		boolean matches = false;
		switch(type){
		case 1:
		    matches = matches(element.getApplication());
		    break;
		case 2: //group
			matches = matches(element.getGroup());
			break;
		case 3: //object
			matches = matches(element.getObject());
			break;
	    case 4: //host
	    	matches = matches(element.getAgentHost());
	    	break;
	    case 5: //service
	    	matches = matches(element.getDisplayName());
	    	break;
	    case 22: //source
	    	matches = matches(element.getSource());
	    	break;
	    case 23:
	    	matches = matches(element.getMessage());
	    	break;
	    default:
	       // Text slots exist only on PropertyBag records. Type n + 5 reads slot n, so 6 reads
	       // getText1 and 21 reads getText16.
	       if( element instanceof PropertyBag){
	          PropertyBag props = (PropertyBag)element;
	          switch(type){
	          case 6:
	        	matches = matches(props.getText1());
	        	break;
			  case 7:
			     matches = matches(props.getText2());
			     break;
			  case 8:
			     matches = matches(props.getText3());
			     break;
			  case 9:
			  	 matches = matches(props.getText4());
			  	 break;
			  case 10:
			  	 matches = matches(props.getText5());
			  	 break;
			  case 11:
			  	 matches = matches(props.getText6());
			  	 break;
			  case 12:
			  	 matches = matches(props.getText7());
			  	 break;
			  case 13:
			  	 matches = matches(props.getText8());
			  	 break;
			  case 14:
			  	 matches = matches(props.getText9());
			  	 break;
			  case 15:
			  	 matches = matches(props.getText10());
			  	 break;
			  case 16:
			  	 matches = matches(props.getText11());
			  	 break;
			  case 17:
			  	 matches = matches(props.getText12());
			  	 break;
			  case 18:
			  	 matches = matches(props.getText13());
			  	 break;
			  case 19:
			  	 matches = matches(props.getText14());
			  	 break;
			  case 20:
			  	 matches = matches(props.getText15());
			  	 break;
			  case 21:
			  	 matches = matches(props.getText16());
			  	 break;
	          }
	       }
		}
		return matches;
	}

	protected String name = null;
	protected String description = null;
	protected int type = 0;
	/**
	 * Identity used by equals, hashCode and Policy's filter-number lists; it stays 0 unless
	 * fromProperties sets it.
	 */
	protected Integer filterNumber = 0;
	/**
	 * matches dereferences this, so it must be set before any match.
	 */
	protected RouteTemplate pattern = null;
	
    /**
     * A null field value never matches.
     */
    public boolean matches(String value){
    	if(value == null)
    		return false;
	    return pattern.matches(value);
	}
    
    public Integer getFilterNumber(){
    	return filterNumber;
    }
    
    public int getType(){
    	return type;
    }

	/**
	 * Builds a filter from stored properties, giving name and description defaults. It throws
	 * RuntimeException when the attribute is missing or unknown, when the pattern cannot be built,
	 * or when the filter number is missing or not an integer.
	 */
	public static Filter fromProperties(Properties properties) {
		Filter retval = new Filter();
		retval.name = properties.getProperty(NAME_KEY,StringDecoder.decode(""));
		retval.description = properties.getProperty(DESCRIPTION_KEY,EMPTY_VALUE);
		String attributeName = properties.getProperty(ATTRIBUTE_KEY);
		if( null == attributeName){
			throw new RuntimeException(StringDecoder.decode(""));
		}
		retval.type = parseType(attributeName);
		if(retval.type == 0){
			throw new RuntimeException(StringDecoder.decode("") + attributeName);
		}
		// NODEGROUP filters are rebuilt from the same properties as a ListFilter, and what was
		// parsed here is dropped.
		if(retval.type == 21){
			return ListFilter.fromProperties(properties);
		}		
	    try {
 	    	String pattern = properties.getProperty(PATTERN_KEY);
       	    retval.pattern = RouteTemplate.cached(pattern);	    	
	    } catch(Throwable t){
	    	throw new RuntimeException(StringDecoder.decode("") + retval.name);
	    }
	
		// A missing key gives Integer.valueOf a null, which throws NumberFormatException; it is
		// rethrown with the filter name.
		try{
		    retval.filterNumber = Integer.valueOf(properties.getProperty(FILTER_NUMBER_KEY));		
		} catch(Throwable t){
			throw new RuntimeException(StringDecoder.decode("") + retval.name);
		}
		return retval;
	}

	protected Filter(){
	}

	public String toString(){
		return name;
	}
	
	/**
	 * Reloads name, description, type and pattern into this object in place. It keeps the current
	 * filter number, and name gets no default when the key is absent.
	 */
	public void loadProperties(Properties value){
		name = value.getProperty(NAME_KEY);
		description = value.getProperty(DESCRIPTION_KEY,EMPTY_VALUE); 
		String attributeName = value.getProperty(ATTRIBUTE_KEY);
		if( null == attributeName){
			throw new RuntimeException(StringDecoder.decode(""));
		}
		type = parseType(attributeName);
		if(type == 0){
			throw new RuntimeException(StringDecoder.decode("") + attributeName);
		}
		try{
			String pattern = value.getProperty(PATTERN_KEY);
			this.pattern = RouteTemplate.cached(pattern);
		} catch(Throwable t){
			throw new RuntimeException(StringDecoder.decode("") + name);
		}
	}

	/**
	 * Filters with equal filter numbers are equal whatever their names, types or patterns.
	 * hashCode returns that same number, so hashed collections agree with equals.
	 */
	public boolean equals(Object o) {
		if(!(o instanceof Filter))
			return false;
		if(this.filterNumber.intValue() == ((Filter)o).filterNumber.intValue() )
			return true;		
		else
			return false;
	}

	public int hashCode() {
		return filterNumber.intValue();
	}
}
