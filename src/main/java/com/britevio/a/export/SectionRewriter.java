/*
 * Rewrites sectioned text files, either one file or every matching file of a directory, into a
 * sibling output directory. main reads the options, opens the log writer and either runs an
 * external command per file and exits, or picks one of two paths. In delete mode each file goes
 * through processOne, then rewriteTo, loadFile, buildOutput and writeLines; otherwise each goes
 * through rewriteFile, then rewriteInPlace, loadFile, merge and writeLines. loadFile must run
 * first on a fresh instance, because the later steps read the three section vectors it fills and
 * write to the markerWriter it opens. The static directories and writers are shared by every
 * instance, and rebuildSection and rebuildLines pick a rule table by reflection from each line's
 * first word.
 */
package com.britevio.a.export;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.FutureTask;

import javax.swing.JFileChooser;

import unnamed.StringDecoder;

/**
 * Rewrites sectioned text files line by line. Each line's first word selects
 * a rule table (a static String[] field of this class, looked up by name) that
 * describes how the line is rewritten.
 */
public class SectionRewriter {
	/**
	 * Rows read before the first body marker; loadFile keeps adding here until a marker switches
	 * the target vector.
	 */
	public Vector lines = new Vector();
	/**
	 * Head of the output: buildOutput replaces it with lines, while merge appends kept rows of
	 * lines into it.
	 */
	public Vector prefixLines = new Vector();

	/**
	 * Rows from a trailer marker onward; a later body marker switches loadFile back to bodyLines,
	 * so both sections can be interleaved in the file.
	 */
	public Vector trailerLines = new Vector();
	/**
	 * Rows from a body marker onward, the marker row itself included.
	 */
	public Vector bodyLines = new Vector();
	/**
	 * Created empty by the constructor; buildOutput makes it an alias of bodyLines, while merge
	 * fills it through rebuildLines.
	 */
	public Vector headerLines;
	/**
	 * Created empty by the constructor; buildOutput makes it an alias of trailerLines, while merge
	 * fills it through rebuildSection.
	 */
	public Vector footerLines;
	/**
	 * Most recent block joined under a non-matching section; extractBlock resets it on every call
	 * and falls back to it when the found block is short.
	 */
	private String lastBlock;

	// =======================
	// Options/files globals
	// =======================
	// appended to the output directory name
	public static String suffix = "";
	/**
	 * Only logFile has an initializer here; inputDir and outputDir stay null until main assigns
	 * them, so the static processing methods must not run before that.
	 */
	private static File inputDir, outputDir, logFile = new File(StringDecoder
			.decode(""));
	// receives the body lines of every loaded file
	private static BufferedWriter logWriter = null;

	// selects processOne/copyMatchingFiles instead of rewriteFile
	private static boolean deleteMode = false;

	/**
	 * Recreated by main in directory rewrite mode and filled with the body text of every file
	 * through tempWriter.
	 */
	public static File tempFile = new File(StringDecoder.decode(""));
	/**
	 * Recreated and seeded by main in delete mode; each loadFile reopens it for appending and
	 * buildOutput adds one entry per file.
	 */
	public static File markerFile = new File(StringDecoder.decode(""));
	/**
	 * Stays null unless main's directory rewrite branch opens it, which is why loadFile tests it
	 * before writing.
	 */
	public static BufferedWriter tempWriter = null;
	/**
	 * Replaced by each loadFile call with a new appending writer; rewriteTo closes it after
	 * buildOutput has written its entry.
	 */
	public static BufferedWriter markerWriter = null;
	public static HashMap ruleCache = new HashMap();

	// maps a line key to the name of its rule table
	public static HashMap ruleAliases = new HashMap();

	// rule tables; their names are looked up by reflection, so they must stay
	public static String[] abstract_;
	public static String[] enum_;
	public static String[] const_;
	public static String[] strictfp_;
	public static String[] void_;
	public static String[] throws_;
	public static String[] extends_;
	public static String[] switch_;
	public static String[] else_;
	public static String[] try_;
	public static String[] static_;
	public static String[] null_;
	public static String[] private_;
	public static String[] native_;
	public static String[] this_;
	public static String[] boolean_;
	public static String[] default_;
	public static String[] for_;
	public static String[] interface_;
	public static String[] do_;
	public static String[] char_;
	public static String[] volatile_;
	public static String[] while_;
	public static String[] super_;
	public static String[] throw_;
	public static String[] return_;
	public static String[] false_;
	public static String[] true_;
	public static String[] byte_;

	static {
		// Every table holds seven entries, and the shown code reads only indexes 5 and 6: index 5
		// is the replacement text, where an empty entry drops the row, and index 6 goes into the
		// replaceFirst pattern.
		abstract_ = new String[] { "", "", "", "", "",
				StringDecoder.decode(""), StringDecoder.decode("") };
		enum_ = new String[] { "", "", "", "", "", "",
				StringDecoder.decode("") };
		const_ = new String[] { "", "", "", "", "", "",
				StringDecoder.decode("") };
		strictfp_ = new String[] { "", "", "", "", "", "", "" };
		void_ = new String[] { "", "", "", "", "", "", "" };
		throws_ = new String[] { "", "", "", "", "", "",
				StringDecoder.decode("") };
		extends_ = new String[] { "", "", "", "", "", "", "" };
		switch_ = new String[] { "", "", "", "", "", "", "" };
		else_ = new String[] { "", "", "", "", "",
				StringDecoder.decode(""), StringDecoder.decode("") };
		try_ = new String[] { "", "", "", "", "",
				StringDecoder.decode(""), StringDecoder.decode("") };
		static_ = new String[] { "", "", "", "", "", "", "" };
		null_ = new String[] { "", "", "", "", "",
				StringDecoder.decode(""), StringDecoder.decode("") };
		private_ = new String[] { "", "", "", "", "", "", "" };
		native_ = new String[] { "", "", "", "", "", "", "" };
		this_ = new String[] { "", "", "", "", "", "", "" };
		boolean_ = new String[] { "", "", "", "", "", "", "" };
		default_ = new String[] { "", "", "", "", "", "", "" };
		for_ = new String[] { "", "", "", "", "",
				StringDecoder.decode(""), StringDecoder.decode("") };
		interface_ = new String[] { "", "", "", "", "", "", "" };
		do_ = new String[] { "", "", "", "", "", "", "" };
		char_ = new String[] { "", "", "", "", "", "", "" };
		volatile_ = new String[] { "", "", "", "", "", "", "" };
		while_ = new String[] { "", "", "", "", "",
				StringDecoder.decode(""), StringDecoder.decode("") };
		super_ = new String[] { "", "", "", "", "", "",
				StringDecoder.decode("") };
		throw_ = new String[] { "", "", "", "", "",
				StringDecoder.decode(""), StringDecoder.decode("") };
		return_ = new String[] { "", "", "", "", "", "", "" };
		false_ = new String[] { "", "", "", "", "", "", "" };
		true_ = new String[] { "", "", "", "", "",
				StringDecoder.decode(""), StringDecoder.decode("") };
		byte_ = new String[] { "", "", "", "", "", "", "" };
		// Makes the index 6 entry of a table an alias key; rebuildSection and rebuildLines swap a
		// matching line key for the mapped name before the reflective field lookup.
		ruleAliases.put(enum_[6], enum_[5]);
		ruleAliases.put(while_[6], while_[5]);
	}

	/****
	 * Command-line entry point; processes a single file or every matching
	 * file of a directory.
	 */
	public static void main(String[] _functionArguments) {

		// collect the trimmed command-line arguments
		LinkedList options = new LinkedList();
		{
			// options holds trimmed copies in argument order, so an index found in options is also
			// valid in _functionArguments, from which option values are then read untrimmed at
			// index + 1.
			for (int _argIdx = 0; _argIdx < _functionArguments.length; _argIdx++)
				options.add(_functionArguments[_argIdx].trim());
		}
		try {
			// The log is truncated on every run (append is false); a failure leaves logWriter
			// null, which loadFile checks before writing.
			logWriter = new BufferedWriter(new FileWriter(logFile, false));
		} catch (IOException e) {
			e.printStackTrace();
		}

		// suffix for the output directory name
		if (options.contains(StringDecoder.decode(""))) {
			int optionIndex = options.indexOf(StringDecoder.decode(""));
			// An option given as the last argument makes index + 1 run past the array, throwing
			// ArrayIndexOutOfBoundsException out of main.
			String _arg = _functionArguments[optionIndex + 1];
			if (_arg.startsWith("")) {
				System.err.println(StringDecoder.decode(""));
				System.exit(-1);
			} else
				suffix = _arg;
		}

		//
		// run an external command on every file of the given directory
		//
		if (options.contains(StringDecoder.decode(""))
				&& options.contains(StringDecoder.decode(""))) {
			// Each file gets its own command run to completion before the next starts, and
			// System.exit below ends the run, so no later option is handled.
			File[] files;
			int optionIndex = options.indexOf(StringDecoder.decode(""));
			files = new File(_functionArguments[optionIndex + 1]).listFiles(new NoExtensionFilter());
			for (int _idx = 0; _idx < files.length; _idx++) {
				try {
					String _file = files[_idx].getCanonicalPath();
					String[] _command = new String[] {
							StringDecoder.decode(""),
							StringDecoder.decode(""),
							StringDecoder.decode(""),
							StringDecoder.decode("")
									+ _file
									+ StringDecoder.decode("") };
					Process p = Runtime.getRuntime().exec(_command);
					// The output streams are drained before waitFor, so the child cannot stall on
					// a full pipe while this thread waits for it.
					printProcessOutput(p);
					p.waitFor();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			System.exit(0);
		}
		//
		// run an external command on the files of the given directory,
		// skipping two name endings
		//
		if (options.contains(StringDecoder.decode("")) &&
				options.contains(StringDecoder.decode(""))) {
			File[] files;
			int optionIndex = options
					.indexOf(StringDecoder.decode(""));
			files = new File(_functionArguments[optionIndex + 1])
					.listFiles(new NoExtensionFilter());
			for (int _idx = 0; _idx < files.length; _idx++) {
				String _file;
				// Names passing either ending test fall into the empty branch and are skipped;
				// only the others get a command.
				if (((_file = files[_idx].getName()).endsWith(""))
						|| _file.endsWith(StringDecoder.decode(""))) {
				} else {
					try {
						String _path = files[_idx].getCanonicalPath();
						String[] _command = new String[] {
								StringDecoder.decode(""),
								StringDecoder.decode(""),
								StringDecoder.decode(""),
								StringDecoder.decode("") + _path
										+ StringDecoder.decode(""),
								StringDecoder.decode(""),
								StringDecoder.decode("") };
						// The command parts are echoed on one line before the process starts, so
						// the console shows what was run.
						for (int _part = 0; _part < _command.length; _part++)
							System.out.print(_command[_part]
									+ StringDecoder.decode(""));
						Process p = Runtime.getRuntime().exec(_command);
						printProcessOutput(p);
						p.waitFor();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			System.exit(0);
		}
		// ================
		// select the mode
		// ==================
		deleteMode = false;
		// deleteMode routes processing through processOne and copyMatchingFiles instead of
		// rewriteFile.
		if (options.contains(StringDecoder
				.decode(""))) {
			deleteMode = true;
		}

		// ================
		// check the input file (or directory)
		// ==================
		File inputFile = null;
		Vector _multipleFiles = null;
		// The input is chosen in a fixed priority: the single-file option, then the directory
		// option, and otherwise the file chooser dialog.
		if (options.contains(StringDecoder.decode(""))) {
			int optionIndex = options.indexOf(StringDecoder.decode(""));
			inputFile = new File(_functionArguments[optionIndex + 1]);
		} else if (options.contains(StringDecoder.decode(""))) {
			int optionIndex = options.indexOf(StringDecoder.decode(""));
			inputDir = new File(_functionArguments[optionIndex + 1]);
			if (inputDir.exists()) {
				_multipleFiles = new Vector();
				// inputFile ends up as the last candidate and is used only for the null check
				// below; a directory without candidates leaves it null, so main exits with nothing
				// written.
				File[] _candidates = inputDir.listFiles(new NameSuffixFilter(""));
				for (int _idx = 0; _idx < _candidates.length; _idx++) {
					inputFile = _candidates[_idx];
					_multipleFiles.add(inputFile);
				}
			} else {
				System.err.print(StringDecoder.decode("")
						+ _functionArguments[optionIndex + 1] + StringDecoder.decode(""));
				System.exit(0);
			}
		} else
			inputFile = chooseFile();

		// Null when the chooser returns no selection or the directory held no matching file.
		if (inputFile == null)
			System.exit(0);

		if (deleteMode) {

			// The marker file is recreated and given one seed entry before any file is processed;
			// later loadFile calls append to it.
			markerFile.delete();
			try {
				markerFile.createNewFile();
				markerWriter = new BufferedWriter(new FileWriter(markerFile,
						false));
				markerWriter.write(StringDecoder.decode(""));
				markerWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (_multipleFiles != null) {

				// The output directory sits beside the input directory under the input name plus a
				// fixed ending; mkdir creates one level only, so the parent must exist.
				outputDir = new File(inputDir.getParentFile(), inputDir
						.getName()
						+ StringDecoder.decode(""));
				if (!outputDir.exists()) {
					outputDir.mkdir();
				}

				for (int _idx1 = 0; _idx1 < _multipleFiles.size(); _idx1++) {
					File _f = null;
					try {
						_f = (File) _multipleFiles.get(_idx1);
						// Any Throwable from processing makes the file be copied unchanged, so the
						// output directory still receives every candidate.
						processOne(_f);
					} catch (Throwable er) {
						try {
							File _source = new File(_f.getCanonicalPath());
							File _target = new File(outputDir, _source.getName());
							copyFile(_source, _target);
						} catch (Throwable xc) {
							xc.printStackTrace();
						}

					}
				}

				// Runs after the loop, copying the non-candidate files of inputDir as well.
				copyMatchingFiles();
			} else {

				// For a single file the output directory name carries the suffix option between
				// two fixed parts.
				outputDir = new File(inputFile.getParentFile(),
						StringDecoder.decode("") + suffix + StringDecoder.decode(""));
				if (!outputDir.exists()) {
					outputDir.mkdir();
				}

				try {
					processOne(inputFile);
				} catch (Throwable rf) {
					rf.printStackTrace();
					System.err.print(StringDecoder.decode("")
							+ inputFile.getName() + StringDecoder.decode("")
							+ rf.getMessage());
				}
			}

		} else {
			if (_multipleFiles != null) {
				outputDir = new File(inputDir.getParentFile(), inputDir
						.getName()
						+ StringDecoder.decode(""));
				if (!outputDir.exists()) {
					outputDir.mkdir();
				}
				try {
					// The temp file is recreated empty and then opened for appending, so it
					// collects the body text of this run only.
					tempFile.delete();
					tempFile.createNewFile();
					tempWriter = new BufferedWriter(new FileWriter(tempFile,
							true));
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				for (int _idx1 = 0; _idx1 < _multipleFiles.size(); _idx1++) {
					File _f = null;
					try {
						_f = (File) _multipleFiles.get(_idx1);
						// rewriteFile handles IOException itself; runtime failures reach this
						// catch, e.g. a name without an underscore makes its substring call throw,
						// and the file is copied unchanged.
						rewriteFile(_f);
					} catch (Throwable r) {
						r.printStackTrace();
						System.err.print(StringDecoder.decode("")
								+ _f.getName() + StringDecoder.decode("")
								+ r.getMessage());
						System.out.print(StringDecoder.decode("")
								+ _f.getName() + StringDecoder.decode(""));
						try {
							File _source = new File(_f.getCanonicalPath());
							File _target = new File(outputDir, _source.getName());
							copyFile(_source, _target);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				try {
					// Closed once after all files, which flushes the collected body text.
					tempWriter.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			} else {
				outputDir = new File(inputFile.getParentFile(),
						StringDecoder.decode("") + suffix + StringDecoder.decode(""));
				if (!outputDir.exists()) {
					outputDir.mkdir();
				}
				try {
					rewriteFile(inputFile);
				} catch (Throwable rf) {
					rf.printStackTrace();
					System.err.print(StringDecoder.decode("")
							+ inputFile.getName() + StringDecoder.decode("")
							+ rf.getMessage());
				}
			}
		}

		try {
			// The log is closed last, after every file has written its body marker lines.
			logWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts the generated header lines at the given position.
	 */
	public void insertHeaderLines(Vector _lines, int pos) {
		// Each insert at the same pos pushes the earlier ones down, so the four rows end in
		// reverse call order: the row from the last call sits at pos and the one from this first
		// call at pos + 3.
		_lines
				.insertElementAt(StringDecoder.decode("")
						+ suffix + StringDecoder.decode(""), pos);
		_lines
				.insertElementAt(StringDecoder.decode("")
						+ suffix + StringDecoder.decode(""), pos);
		_lines.insertElementAt(StringDecoder.decode("") + suffix
				+ StringDecoder.decode(""), pos);
		_lines.insertElementAt(StringDecoder.decode(""), pos);
	}

	/****
	 * Rewrites one file into outputDir; the output name is the input name up
	 * to its last underscore plus a fixed ending.
	 */
	public static void rewriteFile(File _fileIn) {

		// A fresh instance per file keeps the section vectors of one file out of the next.
		SectionRewriter _rewriter = new SectionRewriter();
		try {
			String _pathIn = _fileIn.getCanonicalPath();
			// The output name cuts the input name at its last underscore, e.g. report_v2.txt
			// becomes report plus the fixed ending; a name without an underscore gives lastIndexOf
			// -1 and substring throws StringIndexOutOfBoundsException, which is not caught here.
			String _pathOut = outputDir.getCanonicalPath() + File.separator
					+ _fileIn.getName().substring(0, _fileIn.getName().lastIndexOf('_'))
					+ StringDecoder.decode("");

			_rewriter.rewriteInPlace(_pathIn, _pathOut);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only headerLines and footerLines are created here; the other section vectors come from their
	 * field initializers.
	 */
	public SectionRewriter() {
		headerLines = new Vector();
		footerLines = new Vector();
	}

	/****
	 * Writes a list of strings to the named file
	 */
	public void writeLines(String _path, Vector _lines) {

		File f = new File(_path);
		try {
			// FileWriter replaces any existing file, and rows are separated by '\n' whatever the
			// platform; errors are only printed, so callers cannot see a failed write.
			BufferedWriter bw = new BufferedWriter(new FileWriter(f));
			for (Iterator iter = _lines.iterator(); iter.hasNext();) {
				bw.write((String) iter.next());
				bw.write('\n');
			}
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * Extracts a logical block whose lines are joined until its closing line.
	 * A preceding block is used instead when the found one has at most 16
	 * characters.
	 */
	public String extractBlock(Vector _lines) {
		String _section = null;
		String block = null;
		// Cleared on every call, so a fallback block never comes from an earlier call.
		lastBlock = "";
		for (int _idx = 0; _idx < _lines.size(); _idx++) {

			String _row = (String) _lines.get(_idx);

			if (_row.trim().length() == 0)
				continue;

			try {
				final String _key;
				// The key is the first word of the trimmed row, or the whole trimmed row when it
				// has no space.
				if (_row.trim().indexOf(' ') != -1)
					_key = _row.trim().substring(0, _row.trim().indexOf(' '));
				else
					_key = _row.trim();

				if (_key.startsWith("") && _section.equalsIgnoreCase(StringDecoder.decode(""))) {
					_section = _key;
					joinBuffer = new StringBuffer();
					// A row not ending with the closing text starts a multi-line block; following
					// rows are appended with a separator up to and including the first one that
					// ends with it.
					if (!_row.trim().endsWith(StringDecoder.decode(""))) {
						joinBuffer.append(_row).append(
								StringDecoder.decode(""));
						for (_row = (String) _lines.get(++_idx); !_row.trim()
								.endsWith(StringDecoder.decode("")); _row = (String) _lines.get(++_idx)) {
							joinBuffer.append(_row).append(
									StringDecoder.decode(""));
						}
						joinBuffer.append(_row);
					} else
						joinBuffer.append(_row);
					block = joinBuffer.toString();
					// Worked choice: a 20-character block is returned as is; a 10-character block
					// with a 30-character lastBlock makes the row at _idx, the block's last row,
					// become a prefix plus lastBlock, and lastBlock is returned.
					if (block != null && block.trim().length() > 16) {
						return block;
					} else if (lastBlock != null && lastBlock.trim().length() > 16) {
						_lines.set(_idx, StringDecoder.decode("")
								+ lastBlock);
						return lastBlock;
					} else {
						return block;
					}
				}

				if (_key.startsWith("")
						&& !_section.equalsIgnoreCase(StringDecoder.decode(""))) {
					StringBuffer buffer = new StringBuffer();
					if (!_row.trim().endsWith(StringDecoder.decode(""))) {
						buffer.append(_row).append(
								StringDecoder.decode(""));
						for (_row = (String) _lines.get(++_idx); !_row.trim()
								.endsWith(StringDecoder.decode("")); _row = (String) _lines.get(++_idx)) {
							buffer.append(_row).append(
									StringDecoder.decode(""));
						}
						buffer.append(_row);
					} else
						buffer.append(_row);
					// Kept as the fallback for a later short block under the matching section.
					lastBlock = buffer.toString();
				} else
					_section = _key;
			} catch (Throwable er) {

			}
		}

		return block;
	}

	/***
	 * Copies the files of inputDir with either of two endings, and those
	 * without a short extension, into outputDir.
	 */
	public static void copyMatchingFiles() {
		File[] files = null;

		// Three passes, one per filter; a name accepted by more than one filter is copied again,
		// the later copy replacing the earlier.
		files = inputDir.listFiles(new ExtensionFilter(StringDecoder.decode("")));
		for (int _idx = 0; _idx < files.length; _idx++) {
			try {
				copyFile(files[_idx], new File(outputDir, files[_idx].getName()));
			} catch (IOException e) {
				// A failed copy is reported by name and the pass continues with the next file.
				e.printStackTrace();
				System.err.println(StringDecoder.decode("")
						+ files[_idx].getName()
						+ StringDecoder.decode(""));
			}
		}

		files = inputDir.listFiles(new ExtensionFilter(StringDecoder.decode("")));
		for (int _idx = 0; _idx < files.length; _idx++) {
			try {
				copyFile(files[_idx], new File(outputDir, files[_idx].getName()));
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println(StringDecoder.decode("")
						+ files[_idx].getName()
						+ StringDecoder.decode(""));
			}
		}

		files = inputDir.listFiles(new NoExtensionFilter());
		for (int _idx = 0; _idx < files.length; _idx++) {
			try {
				copyFile(files[_idx], new File(outputDir, files[_idx].getName()));
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println(StringDecoder.decode("")
						+ files[_idx].getName()
						+ StringDecoder.decode(""));
			}
		}
	}

	public static void processOne(File _fileIn) {

		SectionRewriter _rewriter = new SectionRewriter();

		try {
			String _pathIn = _fileIn.getCanonicalPath();
			// Unlike rewriteFile, the output keeps the input file name unchanged.
			String _pathOut = outputDir.getCanonicalPath() + File.separator
					+ _fileIn.getName();

			_rewriter.rewriteTo(_pathIn, _pathOut);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/***
	 * Loads the source file, builds the rewritten lines and writes them to
	 * _pathOut.
	 */
	public void rewriteTo(String _pathIn, String _pathOut) {
		// Opens markerWriter and fills the section vectors that buildOutput reads.
		loadFile(_pathIn, false);
		try {
			Vector _output = buildOutput();
			// Closing here flushes this file's marker entry before the output is written.
			markerWriter.close();

			writeLines(_pathOut, _output);
		} catch (SectionRewriter.NotValidFileException e) {

			System.err.println(StringDecoder.decode("") + _pathIn
					+ StringDecoder.decode(""));
		} catch (IOException e) {
			System.err.println(StringDecoder.decode(""));
		}
	}

	/****
	 * Loads a file and sorts its lines into the leading, body and trailing
	 * sections; body marker lines are also logged and, if forserver is set,
	 * written to tempWriter.
	 */
	public void loadFile(String _pathIn, boolean forserver) {
		try {
			// Append mode keeps the entries already written for earlier files and the seed written
			// by main.
			markerWriter = new BufferedWriter(new FileWriter(markerFile, true));
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Rows start in lines; the target changes only on marker rows, and each marker row is
		// added to the section it opens.
		Vector current = lines;
		File _file = new File(_pathIn);
		StringBuffer bodyText = new StringBuffer();

		if (_file.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(_file));
				String line = null;
				while ((line = br.readLine()) != null) {
					// The body test comes before the trailer test, so a row passing both opens a
					// body section.
					if (line.trim().startsWith(StringDecoder.decode("")) ||
							line.trim().startsWith("")) {
						current = bodyLines;
						if (logWriter != null)
							logWriter.write(line.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
									+ StringDecoder.decode(""));
						// Body text is collected only for rewriteInPlace, which passes true, and
						// goes to tempWriter once after the file is read.
						if (forserver) {
							bodyText
									.append(line.replaceAll(StringDecoder.decode(""), StringDecoder.decode("")) + StringDecoder.decode(""));
						}
					} else if (line.trim().startsWith(StringDecoder.decode(""))) {
						current = trailerLines;
					}
					current.add(line);
				}
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A missing file is only reported; the sections stay empty, so the next step sees no
			// valid first line.
			System.err.println(StringDecoder.decode("") + _pathIn);
		}

		try {
			if (forserver && tempWriter != null)
				tempWriter.write(bodyText.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/****
	 * Builds the output from the loaded sections; throws NotValidFileException when
	 * the first line is not a valid header.
	 */
	public Vector buildOutput() throws SectionRewriter.NotValidFileException {

		Vector _output = new Vector();
		try {
			// lines.get(0) on an empty lines vector throws, and the catch turns that, like any
			// failed header test, into NotValidFileException.
			String _version = (String) lines.get(0);
			if (!_version.trim().startsWith(StringDecoder.decode("")))
				throw new SectionRewriter.NotValidFileException();
		} catch (Throwable xc) {
			throw new SectionRewriter.NotValidFileException();
		}

		// These are aliases, not copies: the removals and inserts below change bodyLines and
		// trailerLines themselves.
		prefixLines = lines;
		footerLines = trailerLines;
		headerLines = bodyLines;

		String block = extractBlock(headerLines);
		// The first body row, with a pattern removed, identifies the file in the marker entry.
		String _id = (String) headerLines.get(0);
		_id = _id.replaceAll(StringDecoder.decode(""), "");
		// Newlines are turned into spaces so the block fits in a single marker line.
		String _flat = block.replace('\n', ' ');
		_flat = _flat.replaceAll(StringDecoder.decode(""), "");

		try {
			markerWriter.write(_id + StringDecoder.decode("") + _flat
					+ StringDecoder.decode(""));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// The rows of the original block are removed and the joined block goes in at index 1,
		// right after the first body row.
		removeBlock(headerLines, "");
		insertAt(headerLines, block, 1);

		removeLinesStartingWith(headerLines, "");
		removeLinesStartingWith(headerLines, "");
		removeLinesStartingWith(headerLines, "");
		removeLinesStartingWith(headerLines, StringDecoder.decode(""));
		// The generated rows go in at index 2, after the joined block.
		insertHeaderLines(headerLines, 2);

		removeLinesStartingWith(footerLines, "");
		removeLinesStartingWith(footerLines, StringDecoder.decode(""));

		normalizeLines(footerLines);

		// Output order is the leading rows, then the rewritten body, then the rewritten trailer.
		_output.addAll(prefixLines);
		_output.addAll(headerLines);
		_output.addAll(footerLines);
		return _output;
	}

	/****
	 * Inserts a single row at the given index
	 */
	public void insertAt(Vector _vectorIn, String _lineIn, int _idx) {
		_vectorIn.insertElementAt(_lineIn, _idx);
	}

	public void removeLinesStartingWith(Vector _lines, String _key) {
		for (Iterator iter = _lines.iterator(); iter.hasNext();) {
			// The iterator's remove avoids a ConcurrentModificationException; the key is matched
			// with fixed text appended, after trimming the row.
			if (iter.next().toString().trim().startsWith(_key
					+ StringDecoder.decode("")))
				iter.remove();
		}
	}

	/****
	 * Removes the first row starting with the key; if that row opens a quote
	 * it does not close, the rows up to the next quote are removed too.
	 */
	public void removeBlock(Vector _lines, String _key) {
		for (Iterator iter = _lines.iterator(); iter.hasNext();) {
			String _row = iter.next().toString().trim();
			if (_row.startsWith(_key + StringDecoder.decode(""))) {
				// A row that contains a quote but lacks the closing ending opens a quoted run: it
				// and the following rows are removed up to and including the next row containing a
				// quote; any other matching row is removed alone.
				if (_row.indexOf('"') != -1 && !_row.endsWith(StringDecoder.decode("")))
					iter.remove();
				else {
					iter.remove();
					// Only the first matching row is handled.
					break;
				}
				_row = iter.next().toString();
				while (_row.indexOf('"') == -1) {
					iter.remove();
					_row = iter.next().toString();
				}
				iter.remove();
				break;
			}
		}
	}

	/****
	 * Inserts fixed rows after matching rows unless they are already present.
	 */
	public void normalizeLines(Vector _vectorIn) {
		// Two independent insertions; the second row carries the suffix option, like the generated
		// header rows.
		insertAfterMatches(_vectorIn, "",
				"",
				StringDecoder.decode(""),
				StringDecoder.decode(""));
		insertAfterMatches(_vectorIn, StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode("")
						+ suffix + StringDecoder.decode(""));
	}

	public static void copyFile(File src, File dest) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dest);
		// Copies in 10 KB chunks until read reports end of stream; dest is overwritten if it
		// exists.
		byte[] buf = new byte[10 * 1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Accepts names without a dot or whose last dot is followed by more than
	 * four characters.
	 */
	public static class NoExtensionFilter implements FilenameFilter {

		public boolean accept(File _dir, String _name) {
			boolean _result = false;
			if (_name.lastIndexOf('.') == -1) {
				_result = true;
			} else if (_name.lastIndexOf('.') < _name.length() - 5) {
				_result = true;
			}

			return _result;
		}
	}

	/**
	 * Accepts names ending with the given text, the same test as NameSuffixFilter.
	 */
	public static class ExtensionFilter implements FilenameFilter {

		public ExtensionFilter(String _endsWith) {
			extension = _endsWith;
		}

		public boolean accept(File _dir, String _name) {
			return _name.endsWith(extension);
		}

		/**
		 * The field initializer runs before the constructor body, so the constructor's value is
		 * the one kept.
		 */
		private String extension = "";
	}

	static public class NameSuffixFilter implements FilenameFilter {
		String suffix = null;

		public NameSuffixFilter(String ending) {
			suffix = ending;
		}

		public boolean accept(File dir, String name) {
			return name.endsWith(suffix);
		}
	}

	public static File chooseFile() {
		JFileChooser _chooser = new JFileChooser();
		_chooser.setMultiSelectionEnabled(false);
		// The dialog's return code is not checked; main treats a null selection as nothing to do.
		_chooser.showOpenDialog(null);

		return _chooser.getSelectedFile();
	}

	private void insertAfterMatches(Vector _lines, String _first, String _second,
			String _present, String _newRow) {
		String _row;
		// Idempotency guard: if any trimmed row already starts with _present, nothing is inserted,
		// so repeated calls add the row at most once.
		for (int m = 0; m < _lines.size(); m++) {
			_row = (String) _lines.get(m);
			if (_row.trim().startsWith(_present))
				// already inserted
				return;
		}

		for (int m = 0; m < _lines.size(); m++) {
			_row = (String) _lines.get(m);
			if (_row.trim().equalsIgnoreCase(_first)
					|| _row.trim().equalsIgnoreCase(_second)) {
				// Worked case: with rows [A, B, A] and _first equal to A, the result is [A, X, B,
				// A, X]; m++ steps past each inserted row so it is not tested again.
				_lines.insertElementAt(_newRow, m + 1);
				m++;
			}
		}

	}

	/****
	 * Builds the output of rewriteInPlace; when the first line marks the file
	 * as not sectioned, its lines are returned as loaded.
	 */
	public Vector merge() throws SectionRewriter.NotValidFileException {
		// _result aliases prefixLines, so the rows added below end up in prefixLines, which is
		// what the final vector copies.
		Vector _result = prefixLines;
		Vector _source = lines;
		// With an empty lines vector this loop never runs, so no NotValidFileException is thrown
		// and the rebuild still goes ahead.
		for (int _idx = 0; _idx < _source.size(); _idx++) {
			String _row = (String) _source.get(_idx);
			if (_idx == 0) {
				if (!_row.trim().startsWith(StringDecoder.decode("")))
					throw new SectionRewriter.NotValidFileException();
				else if (_row.trim().endsWith(StringDecoder.decode(""))) {
					_result.addAll(lines);
					_result.addAll(bodyLines);
					_result.addAll(trailerLines);
					return _result;
				}
				String _id = _row.replaceFirst(StringDecoder.decode(""),
						StringDecoder.decode(""));
				_result.add(_id);
			}
			// Apart from the rewritten first row, only blank rows of the leading section are kept.
			if (_row.trim().length() == 0)
				_result.add(_row);
		}

		// The header is rebuilt from the body rows and the footer from the trailer rows.
		rebuildLines(headerLines, bodyLines);

		rebuildSection(footerLines, trailerLines);
		// The new vector does not lose the rows added above, since those went into prefixLines
		// through the alias.
		_result = new Vector();
		_result.addAll(prefixLines);
		_result.addAll(headerLines);
		_result.addAll(footerLines);
		return _result;

	}

	public StringBuffer joinBuffer;

	public void rewriteInPlace(String _pathIn, String _pathOut) {
		// true makes loadFile send the body text to tempWriter, which main opens only in directory
		// mode.
		loadFile(_pathIn, true);
		try {
			Vector _output = merge();
			writeLines(_pathOut, _output);
		} catch (SectionRewriter.NotValidFileException e) {

			System.err.println(StringDecoder.decode("") + _pathIn
					+ StringDecoder.decode(""));
		}
	}

	/***
	 * Copies the source lines into _target, rewriting each line whose key selects
	 * a rule table; lines with an unknown key are copied unchanged.
	 * 
	 * @param _target
	 *            target lines
	 * @param _source
	 *            source lines
	 */
	private void rebuildSection(Vector _target, Vector _source) {
		String _prevKey = null;
		for (int _idx = 0; _idx < _source.size(); _idx++) {
			String _row = (String) _source.get(_idx);
			if (_row.trim().length() == 0) { // just add whitespace rows
				_target.add(_row);
			} else {
				String _newrow;
				try {
					String _key;
					if (_row.trim().indexOf(' ') != -1)
						_key = _row.trim().substring(0,
								_row.trim().indexOf(' '));
					else
						_key = _row.trim();

					String _ruleId = (String) ruleAliases.get(_key);
					if (_ruleId != null)
						_key = _ruleId;

					// The key must name one of the static String[] fields; any other key throws
					// NoSuchFieldException, and the catch copies the row unchanged. f.get ignores
					// the instance argument for a static field.
					Field f = SectionRewriter.class.getDeclaredField(_key);
					String[] _rule = (String[]) f.get(this);

					// An empty replacement entry drops the row: nothing is added to _target.
					if (_rule[5].length() == 0)
						_prevKey = _key;// ignore keys
					else {
						// The pattern is built around _rule[6] and is read as a regular
						// expression, and _rule[5] as a replacement string, so regex
						// metacharacters or '$' in table entries change the result.
						_newrow = _row.replaceFirst(
								StringDecoder.decode("") + _rule[6]
										+ StringDecoder.decode(""), _rule[5]);
						_target.add(_newrow);
						_prevKey = _key;
					}
				} catch (Throwable tc) {
					_target.add(_row);
				}
			}
		}
		// The fixed rows are inserted only after the whole section is built, so the match rows are
		// already present.
		normalizeLines(_target);

	}

	/***
	 * Copies the source lines into _target like rebuildSection; continued rows of
	 * a selected key are joined into one row inserted at index 1.
	 */
	private void rebuildLines(Vector _target, Vector _source) {
		String _prevKey = null;
		for (int _idx = 0; _idx < _source.size(); _idx++) {

			String _row = (String) _source.get(_idx);

			if (_row.trim().length() == 0) { // just add whitespace rows
				_target.add(_row);
			} else {
				String _key;
				try {
					if (_row.trim().indexOf(' ') != -1)
						_key = _row.trim().substring(0,
								_row.trim().indexOf(' '));
					else
						_key = _row.trim();

					final String _ruleId = (String) ruleAliases.get(_key);
					if (_ruleId != null)
						_key = _ruleId;

					Field f = SectionRewriter.class.getDeclaredField(_key);
					String[] _rule = (String[]) f.get(this);

					// As in rebuildSection, a table with an empty replacement entry drops the row.
					if (_rule[5].length() == 0)
						_prevKey = _key;// ignore keys

					else if (_key.startsWith("")
							&& _prevKey.equalsIgnoreCase(StringDecoder.decode(""))) {
						_prevKey = _key;

						// join the continued rows into one
						joinBuffer = new StringBuffer();
						// Continued rows are consumed here by advancing _idx, so the outer loop
						// resumes after the last joined row.
						if (!_row.trim().endsWith(StringDecoder.decode(""))) {
							joinBuffer.append(_row).append(
									StringDecoder.decode(""));
							for (_row = (String) _source.get(++_idx); !_row
									.trim().endsWith(StringDecoder.decode("")); _row = (String) _source
									.get(++_idx)) {
								joinBuffer.append(_row).append(
										StringDecoder.decode(""));
							}
							joinBuffer.append(_row);
						} else
							joinBuffer.append(_row);
						// The joined row goes in at index 1, after the first target row, rather
						// than at the end.
						_target.add(1, joinBuffer.toString());
					}

					else if (_key.startsWith("")
							&& !_prevKey.equalsIgnoreCase(StringDecoder.decode(""))) {
						_prevKey = _key;
					}
					else {
						String valueOnly = _row.replaceFirst(
								StringDecoder.decode("") + _rule[6]
										+ StringDecoder.decode(""), _rule[5]);
						_target.add(valueOnly);
						_prevKey = _key;
					} 
				} catch (Throwable tc) {
					_target.add(_row);
				}
			}
		}
		{
			// Added only after all rows are built, so index 2 falls after the joined row inserted
			// at index 1.
			insertHeaderLines(_target, 2);
		}

	}

	public static void printProcessOutput(Process _p) {
		try {
			// the error stream is read to its end beside the output, so neither pipe fills up
			FutureTask<byte[]> errors = new FutureTask<byte[]>(_p.getErrorStream()::readAllBytes);
			new Thread(errors).start();
			// Standard output is read to its end on this thread while the helper thread drains the
			// error stream.
			byte[] output = _p.getInputStream().readAllBytes();
			// Blocks until the error stream is fully read.
			byte[] data = errors.get();
			// Both streams are decoded with the platform's default charset; error text is printed,
			// with a prefix, only if it is not blank.
			if (new String(data).trim().length() > 0) {
				System.out.println(StringDecoder.decode("") + new String(data));
			}

			System.out.println(new String(output));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Signals a failed first-line check; rewriteTo and rewriteInPlace catch it and only print a
	 * message with the input path.
	 */
	public static class NotValidFileException extends Exception {
	}
}
