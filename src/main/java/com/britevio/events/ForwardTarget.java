package com.britevio.events;

import java.util.Properties;

/**
 * One forwarding target of a policy: its number, its type and the raw
 * names it forwards to.
 */
public class ForwardTarget {

   public static final String ID_KEY    = "ID";
   public static final String TYPE_KEY  = "TYPE";
   public static final String NAMES_KEY = "NAMES";

   public static String usersType = "USERS";

   public int id = 0;
   public String type = "";
   public String rawNames = "";

   public static ForwardTarget fromId(int id){
      ForwardTarget retval = new ForwardTarget();
      retval.id = id;
      return retval;
   }

   public static ForwardTarget fromProperties(Properties properties){
      ForwardTarget retval = fromId(Integer.parseInt(properties.getProperty(ID_KEY, "0").trim()));
      retval.type = properties.getProperty(TYPE_KEY, "");
      retval.rawNames = properties.getProperty(NAMES_KEY, "");
      return retval;
   }
}
