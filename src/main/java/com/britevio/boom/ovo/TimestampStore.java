/*
 * Persists a Properties map and a timestamp in one file per state name, which OVOMsi uses to
 * remember which ids it sent at the latest start time. The constructor loads the file and recovers
 * the timestamp from it, and save rewrites the whole file from memory. loadAll builds one store
 * for each file in a directory whose name ends with EXTENSION, keyed by the name without the
 * extension.
 */
package com.britevio.boom.ovo;

import com.britevio.log.FileLogger;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class TimestampStore {
    public static final String EXTENSION = "";
    protected File file = null;
    protected FileOutputStream output = null;
    protected Properties properties = new Properties();
    /**
     * Stays 0 when the file is missing, empty or unreadable, so any event with a positive start
     * time counts as newer.
     */
    protected long timestamp = 0L;

    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            this.output.close();
        }
        catch (Throwable throwable) {
            // empty catch block
        }
    }

    public void save() {
        try {
            // Each save truncates the file and writes all current properties. An IOException
            // prints the stack trace and ends the process with status 2.
            this.output = new FileOutputStream(this.file);
            this.properties.store(this.output, "");
            try {
                this.output.close();
            }
            catch (Throwable throwable) {
                // empty catch block
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            System.exit(2);
            return;
        }
    }

    public static Map<String, TimestampStore> loadAll() {
        HashMap<String, TimestampStore> lastStates = new HashMap<>();
        File[] children = new File("").listFiles();
        for (int i = 0; i < children.length; ++i) {
            File f = children[i];
            String name = f.getName();
            if (!name.endsWith(EXTENSION)) continue;
            // Removing the extension yields the state name, to which the constructor appends it
            // again, so each key reopens its own file.
            name = name.replace(EXTENSION, "");
            TimestampStore s = new TimestampStore(name);
            lastStates.put(name, s);
        }
        return lastStates;
    }

    public Properties getProperties() {
        return this.properties;
    }

    public void setTimestamp(long t) {
        this.timestamp = t;
    }

    public TimestampStore(String stateName) {
        this.file = new File(stateName + EXTENSION);
        if (this.file.exists()) {
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(this.file);
                this.properties.load(fin);
                if (this.properties.size() > 0) {
                    // The timestamp is read from whichever value the iterator yields first. OVOMsi
                    // writes the same time into every value, so any entry gives the same number.
                    String value = (String)this.properties.values().iterator().next();
                    this.timestamp = Long.parseLong(value);
                }
            }
            catch (FileNotFoundException ex) {
                // Load failures are logged and leave empty properties and a timestamp of 0.
                FileLogger.log(1, stateName + StringDecoder.decode("") + StringDecoder.decode(""), ex);
            }
            catch (IOException ex) {
                FileLogger.log(1, stateName + StringDecoder.decode("") + StringDecoder.decode(""), ex);
            }
            finally {
                try {
                    fin.close();
                }
                catch (Throwable throwable) {}
            }
        }
    }
}
