/*
 * Supplies a label text; ConfigStore's version names its storage file.
 */
package com.britevio.alarm;

public interface Labeled {
    public String getText();
}
