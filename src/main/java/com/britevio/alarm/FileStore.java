/*
 * Binds a name to a file path and creates that file on construction when it is absent; problems
 * are reported through the logger instead of being thrown.
 */
package com.britevio.alarm;

import com.britevio.log.FileLogger;

import java.io.File;
import java.io.IOException;

public class FileStore {
	public String name = null;
	public String path = null;
	public File file = null;

	public FileStore(String name) {
		this.name = name;
		this.path = unnamed.StringDecoder.decode("") + name + unnamed.StringDecoder.decode("");
		file = new File(path);
		if (!file.exists()) {
			try {
				// A creation failure is only logged, so the object still exists and its file may
				// be missing.
				file.createNewFile();
			} catch (IOException e) {
				FileLogger.log(1, unnamed.StringDecoder.decode("") + path);
			}
		}
	}

	public void verifyReadable() {
		if (!file.canRead()) {
			FileLogger.log(1, unnamed.StringDecoder.decode("") + path);
		}
	}
}
