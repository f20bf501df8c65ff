package com.britevio.a.export;

import com.britevio.shared.SEvent;

import java.util.ArrayList;
import java.util.List;

public class EventLog {
	public int count;
	public long timestamp;
    public List<SEvent> events = new ArrayList<SEvent>();
	public EventLog(){
		count = 0;
		timestamp = 0;
	}
}
