/*
 * Encodes a name, a timestamp and a value as "name|timestamp", then a newline, then the value, and
 * decodes that text back into fields.
 */
package com.britevio.alarm;

public class StampedValue {
    public String name = null;
    public String value = null;
    public long timestamp = 0;

    public static String encode(String value, long timestamp, String name) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(name).append('|').append(timestamp).append('\n').append(value);
        return buffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.name).append('|').append(this.timestamp).append('\n').append(this.value);
        return buffer.toString();
    }

    /**
     * Splits at the first newline and then at the first '|', so the value may contain newlines but
     * the name must contain neither. "load|125\n0.5" gives name "load", timestamp 125 and value
     * "0.5". A stamp that is not a long is tried as a formatted date, and falls back to 0. Text
     * without a newline, or without a '|' before it, yields null.
     */
    public static StampedValue decode(String text) {
        try {
            StampedValue stampedValue = new StampedValue();
            int newline = text.indexOf(10);
            String header = text.substring(0, newline);
            int separator = header.indexOf(124);
            stampedValue.name = header.substring(0, separator);
            String stamp = header.substring(separator + 1);
            stampedValue.value = text.substring(newline + 1);
            try {
                stampedValue.timestamp = Long.parseLong(stamp);
            }
            catch (Throwable parseError) {
                try {
                    stampedValue.timestamp = Constants.timestampFormat.parse(stamp).getTime();
                }
                catch (Throwable dateError) {
                    stampedValue.timestamp = 0;
                }
            }
            return stampedValue;
        }
        catch (Throwable error) {
            return null;
        }
    }
}
