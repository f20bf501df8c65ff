/*
 * Holds a policy's enabled, new and filter settings and a list of Schedule entries parsed from
 * text; subclasses define how enabling is applied. The range list starts null, so parseSchedule
 * must run before isActiveAt can return true.
 */
package com.britevio.alarm;

import com.britevio.log.FileLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SchedulePolicy {
	public static String enabledPolicyName = "POLICY_ENABLED";
	public static String disableSchedulePolicyName = "POLICY_DISABLE_SCHEDULE";
	public static String notNewKey = "POLICY_NOT_NEW";
	public static String filtersKey = "POLICY_FILTERS";

	protected boolean enabled = true;
	protected List<Schedule> ranges = null;
	protected String scheduleText = null;
	protected boolean newFlag = true;
	protected String filterText = null;

	public boolean isEnabled() {
		return enabled;
	}

	public String getScheduleText() {
		return scheduleText;
	}

	public SchedulePolicy() {
		super();

		scheduleText = null;
	}

	/**
	 * Any one matching entry makes the policy active; with no entries it is never active.
	 */
	public boolean isActiveAt(long testTime) {
		if (ranges == null || ranges.size() == 0) {
			return false;
		}

		Iterator iter = ranges.iterator();
		while (iter.hasNext()) {
			Schedule entry = (Schedule) iter.next();
			if (entry.isActiveAt(testTime)) {
				return true;
			}
		}

		return false;
	}

	public void parseSchedule(String schedule) {
		// Text shorter than three characters is ignored and leaves scheduleText and ranges
		// unchanged.
		if (schedule == null || schedule.length() < 3) {
			return;
		}

		scheduleText = schedule;

		String[] scheduleSet = schedule.split(unnamed.StringDecoder.decode(""));
		for (int x = 0; x < scheduleSet.length; x++) {
			// A piece that fails to parse is logged and skipped, and the other pieces are still
			// added; ranges is never cleared, so repeated calls append to the earlier entries.
			try {
				Schedule scheduleEntry = new Schedule(scheduleSet[x]);
				if (ranges == null) {
					ranges = new ArrayList<Schedule>();
				}
				((List) ranges).add(scheduleEntry);
			} catch (Throwable thr) {
				FileLogger.log(3, unnamed.StringDecoder.decode(""), thr);
			}
		}
	}

	protected abstract void setEnabled(boolean value);

	public void setNewFlag(boolean value) {
		newFlag = value;
	}

	/**
	 * newFlag starts true, so a fresh policy reports false here until setNewFlag(false) is called.
	 */
	public boolean isNotNew() {
		return !newFlag;
	}

	public String getFilterText() {
		return filterText;
	}

	public void setFilterText(String text) {
		this.filterText = text;
	}

	public void setScheduleText(String text) {
		this.scheduleText = text;
	}
}
