/*
 * A named policy that keeps an ordered list of filter numbers and a Target holding its forward
 * targets. The four-argument constructor builds it from stored properties, create makes a fresh
 * one, toProperties writes it back and copy duplicates it. addFilters, removeFilters and moveToEnd
 * edit the filter list by number. Policies sort by name, so name must be non-null, which the
 * properties constructor enforces.
 */
package com.britevio.events;

import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class Policy implements Comparable {


   public static String NAME_KEY        = "NAME";
   public static String IS_ACTIVE_KEY = "IS_ACTIVE";
   public static String DESCRIPTION_KEY = "DESCRIPTION";
   public static String POLICY_VERSION_KEY = "POLICY_VERSION";
   public static String FILTER_LIST_KEY    = "FILTER_LIST";
   
   public boolean active = true;
   
   public String name    = null;
   public String description = null;
   public String policyVersion = "1.0";
   public String groupName = null;
   /**
    * Loaded sorted ascending by the properties constructor; addFilters and moveToEnd append at the
    * end.
    */
   public ArrayList<Integer> filterIds = new ArrayList<Integer>();
   public ArrayList<Integer> disabledIds = new ArrayList<Integer>();
   public String version = null;
   public Target target = null;
   
   public void setActive(boolean value){
   	active = value;
   }
   
   public boolean isActive(){
   	return active;
   }
   
   /**
    * Appends a new forward target to the target and returns it, so target must already exist.
    */
   public ForwardTarget findFilter(){
   	return target.addFilter(null);
   }
   
   /**
    * getFilterNumber returns an Integer, so remove uses the object overload and drops the first
    * equal number rather than an index. For example, moving 5 in [3, 5, 7] gives [3, 7, 5].
    */
   public void moveToEnd(Filter filter){
	   if(filterIds.contains(filter.getFilterNumber())){
	      filterIds.remove(filter.getFilterNumber());
	      filterIds.add(filter.getFilterNumber());
	   }
   }
   
   /**
    * Returns a copy, so callers cannot change the policy's own list.
    */
   public List<Integer> getFilterIds(){
        return new ArrayList<Integer>(filterIds);
   }

   public static Policy create(){
   	  Policy retval = new Policy();
      // The name is a prefix plus the current time in milliseconds. The new policy starts
      // inactive, with no filter numbers and a freshly created target.
      retval.name = new StringBuilder(StringDecoder.decode("")).append(System.currentTimeMillis()).toString();
      retval.active = false;
	  retval.description = "";
	  retval.policyVersion = "1.0";
	  retval.groupName = "";
	  retval.version = "1.0";
	  retval.filterIds.clear();
 	  retval.target = Target.create();
      return retval;
   }
    
   public boolean isDisabled(Integer value){
      return disabledIds.contains(value);
   }
   
   public void removeFilter(ForwardTarget fwd){
      target.removeFilter(fwd);
   }
   /**
    * Builds the result from other and ignores this object. filterIds gets a new list, and the
    * target gets a new list holding the same forward-target objects, plus the same id and
    * description.
    */
   public Policy copy(Policy other){
      Policy retval = new Policy();
	  retval.name = other.name;
	  retval.active = other.active;
	  retval.description = other.description;
	  retval.policyVersion = other.policyVersion;
	  retval.groupName = other.groupName;
	  retval.version = other.version;
	  retval.filterIds = new ArrayList<Integer>();
	  retval.filterIds.addAll(other.filterIds);
	  retval.target = new Target();
	  retval.target.targetId = other.getTarget().targetId;
	  retval.target.description = other.getTarget().description;
	  retval.target.filters = new ArrayList(other.getTarget().getFilters());
	  return retval;
   } 
    
   public int compareTo(Policy other){
     return name.compareTo(other.name);
   } 

   public int compareTo(Object other){
     return compareTo((Policy)other);
   }

   public Policy(){
   }

   public Target getTarget(){
     return target;
   }
   
    public Properties toProperties(){
     	   Properties properties =  new Properties();
       	   properties.setProperty(NAME_KEY,this.name);
       	   properties.setProperty(IS_ACTIVE_KEY, active+"");
       	   properties.setProperty(POLICY_VERSION_KEY, this.policyVersion);
       	   properties.setProperty(DESCRIPTION_KEY,this.description);
       	   // List.toString gives text such as "[1, 2, 3]", which three replacements adjust before
       	   // it is stored as the filter list.
       	   String filters = filterIds.toString();
       	   filters = filters.replace(StringDecoder.decode(""),"");
       	   filters = filters.replace(StringDecoder.decode(""),"");
       	   filters = filters.replace(StringDecoder.decode(""),"");
       	   properties.setProperty(FILTER_LIST_KEY,filters);
     	   return properties;     
     }
     
     /**
      * Removes one occurrence of each listed filter's number, where present.
      */
     public void removeFilters(ArrayList<Filter> list){ 
         for(int i=0;i<list.size();++i){
             if(filterIds.contains(list.get(i).getFilterNumber()))
                filterIds.remove(list.get(i).getFilterNumber());
         } 
     }

     /**
      * Appends only numbers not already present, so repeated calls add no duplicates.
      */
     public void addFilters(ArrayList<Filter> list){ 
         for(int i=0;i<list.size();++i){
            if(!filterIds.contains(list.get(i).getFilterNumber()))
            	filterIds.add(list.get(i).getFilterNumber());
         } 
     }
     
   /**
    * Collects the distinct trimmed names from the rawNames of every users-type forward target,
    * keeping them in first-seen order.
    */
   public List listTokens(){
      ArrayList result = new ArrayList();
      for(Iterator it = target.getFilters().iterator(); it.hasNext(); ){
         ForwardTarget filter = (ForwardTarget)it.next();
         if(filter.type.equals(ForwardTarget.usersType)){
            String[] names = filter.rawNames.split(StringDecoder.decode(""));
            for(int i=0;i<names.length;++i){
            	String name = names[i].trim();
            	if(!result.contains(name))
            	   result.add(name);
            }
         }
      } 
      return result;
   }

   public Policy(String groupName, Properties properties, Properties targetProperties, ArrayList filtersProperties){
	  name = properties.getProperty(NAME_KEY);
	  String activestr = properties.getProperty(IS_ACTIVE_KEY);
	  // active stays true unless IS_ACTIVE is present and equals a fixed word, ignoring case.
	  if((activestr != null) && activestr.equalsIgnoreCase(StringDecoder.decode("")))
			active = false;
	  if(name == null)
		throw new com.britevio.errors.FatalException(StringDecoder.decode(""));
	  this.description = properties.getProperty(DESCRIPTION_KEY, "");	  
	  this.policyVersion = properties.getProperty(POLICY_VERSION_KEY, "1.0");
	  this.groupName = groupName;
	  String filters = properties.getProperty(FILTER_LIST_KEY);
	  if( (filters != null) && (filters.trim().length() > 0)){
	     // Each piece is trimmed and parsed as an integer, so a non-numeric entry throws
	     // NumberFormatException. The ids are then sorted ascending.
	     String[] filterArr = filters.split(StringDecoder.decode(""));
	     for(int i=0;i<filterArr.length;++i){
	     	Integer id = Integer.valueOf(filterArr[i].trim());
	     	filterIds.add(id);
	     }
	     Collections.sort(filterIds);
	  }
	  this.version = properties.getProperty("VERSION");
	  // The target is built from its own properties plus one Properties object per forward target.
	  target = Target.fromProperties(targetProperties,filtersProperties);
   }
}
