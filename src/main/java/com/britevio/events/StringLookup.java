/*
 * Maps a list name to its strings for ListFilter membership tests.
 */
package com.britevio.events;

import java.util.ArrayList;

public interface StringLookup {

   public ArrayList<String> lookup(String listname);   
   
}
