/*
 * Static file helpers that empty a directory tree, put environment variable values into a string,
 * and copy one file to another through a 2048-byte buffer.
 */
package com.britevio.a.export;

import com.britevio.alarm.system.OsDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

public class FileUtils {
    public static void deleteRecursively(String directoryName) throws IOException {
        File dir = new File(directoryName);
        // Only the contents are deleted and the named directory itself stays. Subdirectories are
        // emptied before their own delete because File.delete fails on a non-empty directory, and
        // the delete results are not checked.
        if (dir.exists() && dir.isDirectory()) {
            File[] list = dir.listFiles();
            int i = 0;
            while (i < list.length) {
                if (list[i].isFile()) {
                    list[i].delete();
                } else {
                    File directory = list[i];
                    deleteRecursively(directory.getCanonicalPath());
                    list[i].delete();
                }
                i++;
            }
        }
    }
    public static String expandEnvVars(String s) {
        // Each variable name, wrapped in the strings built around key, is replaced everywhere by
        // its value, in the environment map's iteration order. Outside Windows a second form, the
        // name with only a leading string, is replaced too.
        Iterator it = System.getenv().keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            String val = System.getenv(key);
            if (val == null) val = "";
            if (OsDetector.osType == OsDetector.TYPE_WINDOWS ) {
                s = s.replace(unnamed.a.a("")+key+unnamed.a.a(""), val);
            } else {
                s = s.replace(unnamed.a.a("")+key+unnamed.a.a(""), val);
                s = s.replace(unnamed.a.a("")+key, val);
            }
        }
        return s;
    }
    public static void copyFile(File iFile, File oFile) throws IOException {
        FileInputStream in = new FileInputStream(iFile);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(oFile);
            int bytes = -1;
            byte buff[] = new byte[2048];
            // Only the bytes actually read are written, so a short last read copies no stale
            // buffer data.
            while ((bytes = in.read(buff)) != -1 ) {
                out.write(buff, 0, bytes);
            }
        } finally {
            try {
                in.close();
            } catch(Throwable t) {
            }
            try {
                out.close();
            } catch(Throwable t) {
            }
        }
    }
}
