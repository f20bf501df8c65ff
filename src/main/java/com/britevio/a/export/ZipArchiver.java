/*
 * Packs directory trees into zip archives and extracts them again. zipDirectory and zipTree open a
 * ZipOutputStream, normalise the directory path and hand it to addDirectory. addDirectory recurses
 * and names each entry by stripping a prefix from the file path through addFileRelative, while
 * addFile names its entry from a given prefix plus the file name. unzip walks every entry of an
 * archive, recreating directories and copying file contents through copyStream, which closes both
 * of its streams.
 */
package com.britevio.a.export;

import com.britevio.errors.StorageException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import unnamed.StringDecoder;

public class ZipArchiver {
/**
 * Uncompress a zip file
 * 
 * @param zipFile
 *            The zip file
 * @param outputDir
 *            The output directory
 * @throws IOException
 *             if the zip file cannot be read
 * @throws StorageException
 *             if an output file cannot be created or written
 */
public void unzip(String zipFile, String outputDir) throws IOException, StorageException {

	File dirObj = new File(outputDir);
	if (!dirObj.exists())
		dirObj.mkdirs();
	ZipFile zip = new ZipFile(zipFile);
	// The canonical path gets a trailing separator, so /out is compared as /out/ and a sibling
	// such as /outside fails the startsWith checks below.
	String outputRoot = dirObj.getCanonicalPath();
	if (!outputRoot.endsWith(File.separator))
		outputRoot = outputRoot + File.separator;

	try {
		// Get all entries in the zip file
		for (Enumeration<?> entries = zip.entries(); entries.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			if (entry.isDirectory()) {
				// Assume directories are stored parents first then children.
				File outDir = new File(outputDir, entry.getName());
				// skip entries that would end up outside the output directory
				if (!outDir.getCanonicalPath().startsWith(outputRoot))
					continue;
				outDir.mkdir();
			} else {
				File outFile = new File(outputDir, entry.getName());
				// skip entries that would end up outside the output directory
				if (!outFile.getCanonicalPath().startsWith(outputRoot))
					continue;
				// Parents are created here too, so a file entry extracts even when its directory
				// entry is absent or comes later.
				outFile.getParentFile().mkdirs();
				FileOutputStream outStream = null;
				try{
					// false truncates any existing file at that path.
					outStream = new FileOutputStream(outFile,false);
				}catch(Throwable t){
					try{
						outStream.close();
					}catch(Throwable e){
					
					}
				
					// Output failures are wrapped in StorageException, which keeps them apart from
					// the IOException thrown when the archive itself cannot be read.
					throw new StorageException(t);
				}
			
				try{
					// copyStream closes the entry stream and the buffered stream, which flushes
					// into and closes outStream, so the success path needs no further close.
					copyStream(zip.getInputStream(entry), new BufferedOutputStream(outStream));
				}catch(Throwable t){
					try{
						outStream.close();
					}catch(Throwable e){
					
					}
					throw new StorageException(t);
				}
			}
		}
	} finally {
		// Runs even when a StorageException escapes from an entry.
		zip.close();
	}
}

/**
 * Zips a directory and then unzips an archive, printing any failure.
 */
public static void main(String[] args) {
	ZipArchiver archiver = new ZipArchiver();
	try {
		archiver.zipDirectory(StringDecoder.decode(""), StringDecoder.decode(""));
		archiver.unzip(StringDecoder.decode(""), StringDecoder.decode(""));
	} catch (FileNotFoundException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	} catch (StorageException e) {
		e.printStackTrace();
	}
}

/**
 * Copies in 2048-byte chunks until read reports end of stream, then closes both streams, so the
 * caller must not reuse them. Being synchronized, concurrent unzips on one instance copy entries
 * one at a time.
 */
private synchronized void copyStream(InputStream sourceStream, OutputStream dest) throws IOException {
	int bytesRead = 0;
	byte[] buffer = new byte[2048];

	// while there are more bytes to be read
	while ((bytesRead = sourceStream.read(buffer)) >= 0) {
		// write chunk to destination stream
		dest.write(buffer, 0, bytesRead);
	}
	sourceStream.close();
	dest.close();
}

public void addFile(ZipOutputStream zip, String extractPrefix, File fileToZip) throws FileNotFoundException, IOException {
	int bytesRead = 0;
	byte[] buffer = new byte[2048];
	FileInputStream fileIn = new FileInputStream(fileToZip);
	if (!extractPrefix.endsWith(""))
		extractPrefix = extractPrefix + "";
	// The entry name is the prefix plus the bare file name, so the source file's directories are
	// not kept.
	ZipEntry newEntry = new ZipEntry(extractPrefix + fileToZip.getName());
	try {
		// ZipOutputStream closes any entry still open before starting this one.
		zip.putNextEntry(newEntry);

		// while there are more bytes to be read
		while ((bytesRead = fileIn.read(buffer)) != -1) {
			// write chunk to zip
			zip.write(buffer, 0, bytesRead);
		}
	} finally {
		// Only the input file is closed; the zip stream stays open for more entries and is closed
		// by the caller.
		fileIn.close();
	}
}

public void addFileRelative(ZipOutputStream zip, File fileToZip, String prefix) throws FileNotFoundException, IOException {
	int bytesRead = 0;
	byte[] buffer = new byte[2048];
	FileInputStream fileIn = new FileInputStream(fileToZip);

	// Every occurrence of the prefix is removed; for example, /data/x/a.txt with prefix /data/x/
	// becomes a.txt.
	String entryName = fileToZip.getPath().replace(prefix, "");
	ZipEntry newEntry = new ZipEntry(entryName);
	try {
		zip.putNextEntry(newEntry);

		// while there are more bytes to be read
		while ((bytesRead = fileIn.read(buffer)) != -1) {
			// write chunk to zip
			zip.write(buffer, 0, bytesRead);
		}
	} finally {
		fileIn.close();
	}
}

public void zipTree(String dirPath, String zipPath, File file, File xml) throws FileNotFoundException, IOException {

	ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
	// Both slash forms become the platform separator, and a trailing one is dropped below, so the
	// prefix ends with exactly one separator.
	dirPath = dirPath.replace('\\', File.separatorChar);
	dirPath = dirPath.replace('/', File.separatorChar);

	if (dirPath.endsWith(File.separator)) {
		dirPath = dirPath.substring(0, dirPath.length() - 1);
	}
	String prefix;
	// The single file is named relative to its own parent, so it lands at the archive root under
	// its bare name.
	prefix = file.getParentFile().getPath() + File.separator;

	try {
		addFileRelative(zip, file, prefix);

		// This entry is opened and then closed empty by the putNextEntry inside addFile.
		ZipEntry newEntry = new ZipEntry(StringDecoder.decode(""));
		zip.putNextEntry(newEntry);
		addFile(zip, StringDecoder.decode(""), xml);
		prefix = dirPath + File.separator;
		addDirectory(dirPath, zip, prefix);
	} finally {
		zip.close();
	}
}

public void zipDirectory(String dirPath, String zipPath) throws FileNotFoundException, IOException {
	ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
	dirPath = dirPath.replace('\\', File.separatorChar);
	dirPath = dirPath.replace('/', File.separatorChar);

	if (dirPath.endsWith(File.separator)) {
		dirPath = dirPath.substring(0, dirPath.length() - 1);
	}
	// For example, C:/work/ on Windows becomes C:\work with the prefix C:\work\.
	String prefix = dirPath + File.separator;
	try {
		addDirectory(dirPath, zip, prefix);
	} finally {
		zip.close();
	}
}

/**
 * dirPath must name a readable directory, since File.list returns null otherwise. Each
 * subdirectory gets its own entry and is then recursed into, and files pass the same
 * relativePrefix so all names stay relative to the top directory.
 */
public void addDirectory(String dirPath, ZipOutputStream zip, String relativePrefix) throws FileNotFoundException, IOException {
	File dirObj = new File(dirPath);
	String[] fileList = dirObj.list();
	File srcFile;
	for (int i = 0; i < fileList.length; i++) {
		srcFile = new File(dirObj, fileList[i]);
		if (srcFile.isDirectory()) {
			// dirPath is reassigned to the subdirectory path, but the loop reads only dirObj and
			// fileList, so the new value matters only to the recursive call.
			String entryName = dirPath = srcFile.getPath();
			entryName = entryName.replace(relativePrefix, "");
			ZipEntry newEntry = new ZipEntry(entryName + "");
			zip.putNextEntry(newEntry);
			addDirectory(dirPath, zip, relativePrefix);
		} else {
			addFileRelative(zip, srcFile, relativePrefix);
		}
	}
}
}
