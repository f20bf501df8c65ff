// Stand-in for the OVO management server's Java API (not served by any registry):
// a message for the server, which keeps the fields it is given so that they can be shown.
package com.hp.openview.ib.api.jopc;

import java.util.LinkedHashMap;
import java.util.Map;

public class JOpcServerMessage {

	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public JOpcServerMessage(JOpcConnection connection) {
		fields.put("connection", connection);
	}

	public void setCreationTime(long seconds) {
		fields.put("creationTime", seconds);
	}

	public void setGroup(String group) {
		fields.put("group", group);
	}

	public void setMsgid(String id) {
		fields.put("msgid", id);
	}

	public void setMsgKey(String key) {
		fields.put("msgKey", key);
	}

	public void setMsgKeyRelation(String relation) {
		fields.put("msgKeyRelation", relation);
	}

	public void setMsgtext(String text) {
		fields.put("msgtext", text);
	}

	public void setObject(String object) {
		fields.put("object", object);
	}

	public void setNodename(String node) {
		fields.put("nodename", node);
	}

	public void setApplication(String application) {
		fields.put("application", application);
	}

	public void setMsgLogOnly(long logOnly) {
		fields.put("logOnly", logOnly);
	}

	public void setOptionVar(String options) {
		fields.put("optionVar", options);
	}

	public void setSeverity(long severity) {
		fields.put("severity", severity);
	}

	/** sets a custom message attribute */
	public void setCMA(String name, String value) {
		attributes.put(name, value);
	}

	@Override
	public String toString() {
		return fields + " cma=" + attributes;
	}
}
