package com.britevio.a.export;

import com.britevio.alarm.PolicyXmlReader;

import java.util.Comparator;

public class ReverseRankComparator implements Comparator {
@Override
public int compare(Object a, Object b) {
	// ** swap (i) and (j) to reverse order
	int i = PolicyXmlReader.parseVersion((String) a);
	int j = PolicyXmlReader.parseVersion((String) b);
	return j - i;
}
}
