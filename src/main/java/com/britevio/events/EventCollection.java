/*
 * Keeps a list of records and fifteen counters alongside it: for each level from 1 to 5, the
 * number of flagged, pending and idle records. Each mutating method passes every record it adds or
 * removes through adjustCounter with +1 or -1. The counters therefore match the list only while
 * changes go through these methods. add with a whole EventCollection sums its counters instead of
 * reclassifying records. The highest and lowest methods read only the counters, while the AtLevel
 * methods rescan the list. Records whose level is 0 or below, or above 5, are stored but not
 * counted.
 */
package com.britevio.events;

import com.britevio.alarm.BaseRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Collection of events that keeps per-level counts of flagged, pending
 * and idle events.
 */
public class EventCollection implements Collection {

	/**
	 * Each counter holds the number of records in that state at the level in its suffix,
	 * classified when the record was added or removed.
	 */
	protected int flaggedLevel1;
	protected int pendingLevel3;
	protected int flaggedLevel4;
	protected int idleLevel3;
	protected int flaggedLevel3;
	
	private static final long serialVersionUID = -6216572062607195730L;
	protected int idleLevel5;
	protected int flaggedLevel5;
	protected int pendingLevel1;
	/**
	 * Always an ArrayList from the constructor, so duplicates are kept and each copy is counted
	 * separately.
	 */
	private List<BaseRecord> events;
	protected int idleLevel2;
	protected int pendingLevel5;
	protected int idleLevel1;
	protected int pendingLevel2;
	protected int flaggedLevel2;
	protected int idleLevel4;
	protected int pendingLevel4;
	
	public boolean isEmpty() {
		return events.isEmpty();
	}

	public void clear() {
		events.clear();
		// Resets every counter so the counters match the now-empty list.
		this.idleLevel1 = this.idleLevel2 = this.idleLevel3 = this.idleLevel4 = this.idleLevel5 = 0;
		this.flaggedLevel1 = this.flaggedLevel2 = this.flaggedLevel3 = this.flaggedLevel4 = this.flaggedLevel5 = 0;
		this.pendingLevel1 = this.pendingLevel2 = this.pendingLevel3 = this.pendingLevel4 = this.pendingLevel5 = 0;
	}

	public boolean retainAll(Collection c) {
		// Copies the list and strips c's elements, leaving only the records to drop. For example,
		// [a,b,a,c] with c={a} leaves [b,c]; removeAll then deletes b and c and decrements their
		// counters.
		ArrayList others = new ArrayList(events);
		others.removeAll(c);
		return removeAll(others);
	}
	
	public boolean containsAny(Collection otherCollection) {
		// Returns at the first element found here; an empty argument yields false.
		for (Iterator iter = otherCollection.iterator(); iter.hasNext();) {
			 if(events.contains(iter.next()))
				 return true;	
		}
		return false;
	}
	
	/**
	 * returns the level number of the highest level which has pending events
	 * in this collection, but no higher levels.
	 * For practical purposes, if there is no pending event level > 0, this
	 * method returns 0.
	 * @see lowestPendingLevel()
	 */
	public int highestPendingLevel() {
		int result = 0;
		// Checks from level 5 downward, so the first nonzero counter wins; pendingLevel2=1 and
		// pendingLevel4=3 give 4, while lowestPendingLevel gives 2.
		if (pendingLevel5 > 0)
			result = 5;
		else if (pendingLevel4 > 0)
			result = 4;
		else if (pendingLevel3 > 0)
			result = 3;
		else if (pendingLevel2 > 0)
			result = 2;
		else if (pendingLevel1 > 0)
			result = 1;
		return result;
	}

	/**
	 * returns the lowest level number which has idle events in this collection.
	 * If there is no idle event at any level, this method returns 0.
	 */
	public int lowestIdleLevel() {
		int result = 0;
		// Checks from level 1 upward, so the first nonzero idle counter gives the result.
		if (idleLevel1 > 0)
			result = 1;
		else if (idleLevel2 > 0)
			result = 2;
		else if (idleLevel3 > 0)
			result = 3;
		else if (idleLevel4 > 0)
			result = 4;
		else if (idleLevel5 > 0)
			result = 5;
		return result;
	}
	
	public int highestIdleLevel() {
		// Mirror of lowestIdleLevel, scanning from level 5 down and returning 0 when no idle
		// counter is set.
		int result = 0;
		if (idleLevel5 > 0)
			result = 5;
		else if (idleLevel4 > 0)
			result = 4;
		else if (idleLevel3 > 0)
			result = 3;
		else if (idleLevel2 > 0)
			result = 2;
		else if (idleLevel1 > 0)
			result = 1;
		return result;
	}
	
	public boolean removeAll(Collection c) {
		// Decrements before removing, while the records are still in the list. Each occurrence
		// that matches c is decremented once, just as List.removeAll drops every occurrence.
		for (Iterator iter = events.iterator(); iter.hasNext();) {
			Object o = iter.next();
			if (c.contains(o))
				adjustCounter(o, -1);
		}
		return events.removeAll(c);
	}

	public Collection<BaseRecord> pendingAtLevel(int level) {
		// Scans the records' current state rather than the counters, and takes every
		// unacknowledged record at the level, flagged ones included.
		Collection result = new ArrayList();			
		for (int i = 0; i < events.size(); i++) {
			BaseRecord e = events.get(i);
			if (!e.isAcknowledged() && e.getLevel() == level)  {
				result.add(e);
			}
		}
		return result;
	}
	
	public Collection<BaseRecord> idleAtLevel(int level) {
		// Uses the same test as the idle counters: acknowledged and not flagged.
		Collection result = new ArrayList();			
		for (int i = 0; i < events.size(); i++) {
			BaseRecord e = events.get(i);
			if (e.isAcknowledged() && !e.isFlagged() && e.getLevel() == level) {
				result.add(e);
			}
		}
		return result;
	}

	public boolean contains(Object o) {
		return events.contains(o);
	}
		
	public boolean addFiltered(Object o, Filter f) {
		
		boolean result = false;
		// With a filter, a collection's records are added one at a time if they match; without a
		// filter, the whole collection goes through add and its counters are summed.
		if (o instanceof EventCollection) {
			if (f != null) {
				EventCollection ec2 = (EventCollection)o;
				for (int i = 0; i < ec2.events.size(); i++) {
					BaseRecord e = (BaseRecord)ec2.events.get(i);
					if (f.matchesElement(e))
						result |= add(e);
				}
			} else
				result = add(o);
		} else if (f == null || f.matchesElement((BaseRecord)o)) {
			// Any other object is cast to BaseRecord, both when the filter checks it and when add
			// stores it.
			result = add(o);
		}
		return result;
	}
	
	/**
	 * Non-record objects are ignored. Flagged is checked before acknowledgement, so a flagged
	 * record that is not yet acknowledged counts as flagged, not pending.
	 */
	private void adjustCounter(Object o, int direction) {
		if (o instanceof BaseRecord) {
			BaseRecord e = (BaseRecord)o;
			// Levels 0 and below change no counter.
			if (e.getLevel() <= 0)
				return;
			if (e.isFlagged()) {			
				switch (e.getLevel()) {
					case 1: flaggedLevel1 += direction;
						 break;
					case 2: flaggedLevel2 += direction;
						break;
					case 3: flaggedLevel3 += direction;
						break;
					case 4: flaggedLevel4 += direction;
						break;							
					// Level 5 falls through into default, which only breaks, so nothing is counted
					// twice; levels above 5 reach default and change nothing.
					case 5: flaggedLevel5 += direction;
					default:
						break;
				}
			} else if (!e.isAcknowledged()) {
				switch (e.getLevel()) {
				case 1: pendingLevel1 += direction;
					 break;
				case 2: pendingLevel2 += direction;
					 break;
				case 3: pendingLevel3 += direction;
					break;
				case 4: pendingLevel4 += direction;
					break;							
				case 5: pendingLevel5 += direction;
				default:
					break;
				}
			} else {					
				switch (e.getLevel()) {
					case 1: idleLevel1 += direction;
						 break;
					case 2: idleLevel2 += direction;
						break;
					case 3: idleLevel3 += direction;
						break;
					case 4: idleLevel4 += direction;
						break;							
					case 5: idleLevel5 += direction;
					default:
						break;
				}					
			}

		}		
	}
	
	public Object[] toArray() {
		return events.toArray();
	}
	
	/**
	 * returns the level number of the highest level which has flagged events
	 * in this collection, but no higher levels.
	 * For practical purposes, if there is no flagged event level > 0, this 
	 * method returns 0.
	 * @see lowestFlaggedLevel()
	 */
	public int highestFlaggedLevel() {
		int result = 0;
		if (flaggedLevel5 > 0)
			result = 5;
		else if (flaggedLevel4 > 0)
			result = 4;
		else if (flaggedLevel3 > 0)
			result = 3;
		else if (flaggedLevel2 > 0)
			result = 2;
		else if (flaggedLevel1 > 0)
			result = 1;
		return result;
	}

	/**
	 * Scans upward from level 1; returns 0 when no pending counter is set.
	 */
	public int lowestPendingLevel() {
		int result = 0;
		if (pendingLevel1 > 0)
			result = 1;
		else if (pendingLevel2 > 0)
			result = 2;
		else if (pendingLevel3 > 0)
			result = 3;
		else if (pendingLevel4 > 0)
			result = 4;
		else if (pendingLevel5 > 0)
			result = 5;
		return result;
	}

	/**
	 * Scans upward from level 1; returns 0 when no flagged counter is set.
	 */
	public int lowestFlaggedLevel() {
		int result = 0;
		if (flaggedLevel1 > 0)
			result = 1;
		else if (flaggedLevel2 > 0)
			result = 2;
		else if (flaggedLevel3 > 0)
			result = 3;
		else if (flaggedLevel4 > 0)
			result = 4;
		else if (flaggedLevel5 > 0)
			result = 5;
		return result;
	}

	/**
	 * this wrapper only works with EventCollection or BaseRecord types! 
	 * If objects of other types are passed in, an ClassCastException will be thrown!
	 * @deprecated use addAll instead
	 */
	@Deprecated
	public boolean add(Object o) {
		
		boolean result = false;
		if (o instanceof EventCollection) {
			// The other collection's counters are added as they stand rather than by reclassifying
			// its records, so this collection takes over whatever state they recorded.
			EventCollection other = (EventCollection)o;		
			flaggedLevel5 += other.flaggedLevel5;
			flaggedLevel4 += other.flaggedLevel4;
			flaggedLevel3 += other.flaggedLevel3;
			flaggedLevel1 += other.flaggedLevel1;
			flaggedLevel2 += other.flaggedLevel2;
			pendingLevel5 += other.pendingLevel5;
			pendingLevel4 += other.pendingLevel4;
			pendingLevel3 += other.pendingLevel3;
			pendingLevel1 += other.pendingLevel1;
			pendingLevel2 += other.pendingLevel2;
			idleLevel5 += other.idleLevel5;
			idleLevel4 += other.idleLevel4;
			idleLevel3 += other.idleLevel3;
			idleLevel1 += other.idleLevel1;
			idleLevel2 += other.idleLevel2;						
			result = events.addAll(other.events);			
		} else {  
			// The counter is adjusted after the insert; ArrayList.add always returns true.
			result = events.add((BaseRecord)o);
			adjustCounter(o, 1);
		}
		return result;
	}
	
	public Iterator iterator() {
		return events.iterator();
	}
	
	public boolean remove(Object o) {
		// Removes only the first equal element, and the counter is decremented only when something
		// was actually removed.
		boolean result = events.remove(o);

		if (result)
			adjustCounter(o, -1);
		return result;
	}
	
	public Collection<BaseRecord> flaggedAtLevel(int level) {
		// Scans the list with the same flagged test that adjustCounter applies first.
		Collection result = new ArrayList();			
		for (int i = 0; i < events.size(); i++) {
			BaseRecord e = events.get(i);
			if (e.isFlagged() && e.getLevel() == level)  {
				result.add(e);
			}
		}
		return result;
	}
	
	public int idleCountAtLevel(int level) {
		int result = 0;
		// Levels outside 1 to 5 leave result at 0; case 5 is last, so it needs no break.
		switch (level) {
		case 1: result = idleLevel1;
			 break;
		case 2: result = idleLevel2;
			 break;
		case 3: result = idleLevel3;
			 break;
		case 4: result = idleLevel4;
			 break;			
		case 5: result = idleLevel5;			
		}
		return result;		
	}
	
	public boolean containsAll(Collection c) {
		return events.containsAll(c);
	}
	
	public void addAt(int i, Object o) {
		// An index outside 0..size throws from the list before any counter changes.
		events.add(i, (BaseRecord)o);
		adjustCounter(o, 1);
	}
	
	public Object[] toArray(Object[] a) {	
		return events.toArray(a);
	}
	
	public int size() {
		return events.size();
	}

	public Object removeAt(int i) {
		// An out-of-range index throws before the counter is touched; otherwise the returned
		// record is the one removed and decremented.
		Object o = events.remove(i);
		adjustCounter(o, -1);
		return o;
	}
	
	public EventCollection() {
		// Every counter starts at zero, matching the empty list.
		this.events = new ArrayList();
		this.idleLevel3 = 0;
		this.idleLevel2 = 0;
		this.idleLevel1 = 0;
		this.flaggedLevel1 = 0;
		this.flaggedLevel2 = 0;
		this.flaggedLevel3 = 0;
		this.flaggedLevel4 = 0;
		this.flaggedLevel5 = 0;		
		this.pendingLevel1 = 0;
		this.pendingLevel2 = 0;
		this.pendingLevel3 = 0;
		this.pendingLevel4 = 0;
		this.pendingLevel5 = 0;		
	}
	
	/**
	 * ADDs (does NOT replace) all events of the given collection to this collection
	 */	
	public boolean addAll(Collection c) {
		// Each element of c is counted individually after the insert. If c is an EventCollection,
		// its iterator yields its records, so they are reclassified here rather than summed as in
		// add.
		boolean result = events.addAll(c);
		for (Iterator iter = c.iterator(); iter.hasNext();) {
			adjustCounter(iter.next(), 1);
			
		}		
		return result;		
	}
}
