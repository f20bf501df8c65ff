/*
 * A FileFilter that accepts files whose bare name, not the full path, starts with the given
 * prefix.
 */
package com.britevio.a.export;

import java.io.File;
import java.io.FileFilter;

public class PrefixFileFilter implements FileFilter {
    private String prefix = null;
    public PrefixFileFilter(String p) { prefix = p; }
    public boolean accept(File file) {
        return file.getName().startsWith(prefix);
    }
}
