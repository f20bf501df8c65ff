package com.britevio.alarm;

/**
 * The target of a perf map entry of a policy: the key that a matching value is reported under.
 */
public class TargetRule {

	public String key;

	public TargetRule(String key) {
		this.key = key;
	}
}
