/*
 * A FileFilter that accepts files whose bare name, not the full path, ends with the given suffix.
 */
package com.britevio.a.export;

import java.io.File;
import java.io.FileFilter;

public class SuffixFileFilter implements FileFilter {
    private String suffix = null;
    public SuffixFileFilter(String s) { suffix = s; }
    public boolean accept(File file) {
        return file.getName().endsWith(suffix);
    }
}
