/*
 * Holds a list of BaseRecord events with a count and a timestamp, both zero when constructed.
 */
package com.britevio.a.export;

import com.britevio.alarm.BaseRecord;

import java.util.ArrayList;
import java.util.List;

public class EventLog {
	public int count;
	public long timestamp;
    public List<BaseRecord> events = new ArrayList<BaseRecord>();
	public EventLog(){
		count = 0;
		timestamp = 0;
	}
}
