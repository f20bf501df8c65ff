/*
 * Plain mutable holder for the name, type and value of one tree node; the display name is simply
 * the name.
 */
package com.britevio.a.export;

public class SimpleItem implements TreeItem {
private String name = null;
private String type = null;
/**
 * Any object is accepted, but XmlTreeCodec writes the value only when it is a String.
 */
private Object value = null;

@Override
public Object getValue() {
	return value;
}

@Override
public String getName() {
	return name;
}

@Override
public String getType() {
	return type;
}

public SimpleItem(String name, String type, Object value) {
	this.name = name;
	this.type = type;
	this.value = value;
}

@Override
public void setValue(Object value) {
	this.value = value;
}

@Override
public void setName(String name) {
	this.name = name;
}

@Override
public String getDisplayName() {
	return getName();
}

@Override
public void setType(String type) {
	this.type = type;
}

}
