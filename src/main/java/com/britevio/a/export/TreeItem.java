/*
 * Contract for the name, type and value carried by each tree node.
 */
package com.britevio.a.export;

public interface TreeItem {
public void setName(String name);

public void setType(String type);

public void setValue(Object value);

public String getName();

public String getDisplayName();

public String getType();

public Object getValue();
}
