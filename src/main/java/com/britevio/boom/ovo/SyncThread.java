/*
 * Runs a background thread that repeatedly connects to a remote agent on Constants.portAgent over
 * encrypted streams and logs in. Each round it pulls message data with a fixed sequence of
 * commands and hands it to the OVOMsi store. It then tells the agent through an AgentClient to
 * acknowledge, archive or delete those messages, depending on messageMode. The socket is kept from
 * one round to the next and dropped on failure, and online and offline notices go to the store as
 * ordinary events. The constructor builds a host fingerprint and calls System.exit unless
 * checkLicense returns 1. The static helpers derive a license value and a key age in days from a
 * license string.
 */
package com.britevio.boom.ovo;

import com.britevio.alarm.Constants;
import com.britevio.alarm.PropertyBag;
import com.britevio.alarm.TextCodec;
import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;
import com.britevio.log.FileLogger;

import unnamed.StringDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.zip.Adler32;

public class SyncThread extends Thread {

	/**
	 * Null before the first round and after any failed round; connectAndSync opens a new socket
	 * only while this is null and otherwise reuses it.
	 */
	private Socket socket = null;
	/**
	 * Set on each new connection, so the first failure after it logs once and sends one offline
	 * notice; it is then cleared so later failures send nothing more.
	 */
	private boolean needsNotify = true;
	/**
	 * Once a GETARCHIVED exchange throws, this becomes true and is never reset here, so later
	 * rounds skip that command.
	 */
	private boolean archiveFailed = false;
	protected String host = null;
	public String login = null;
	protected String token = null;

	/**
	 * Cuts the pause between rounds in run short, and is cleared as soon as it is seen.
	 */
	private boolean stopRequested = false;
	private ArrayList<Tag> commands = new ArrayList<Tag>();

	private static final String CMD_GET_ARCHIVED = "GETARCHIVED";

	private static final String CMD_GET_UPDATE_DELETED = "GETUPDATEDELETED";
	private static final String CMD_GET_PENDING = "GETPENDING";

	/**
	 * These static values are compared against messageMode. Delete and archive modes both send
	 * CMD_ACKN_MSG for fetched messages, since the test is messageMode < ackMode. Deleted or acked
	 * ids go out as a delete or archive command, and only ackMode passes archived ids to
	 * store.onAcknowledged.
	 */
	public static int deleteMode = 0;
	public static int archiveMode = 1;
	public static int ackMode = 2;

	public static final String CMD_GET_ACTIVE_MESSAGES_EXT = "GETACTIVEMESSAGES_EXT";
	public static final String CMD_GET_ACKN_MESSAGES_EXT = "GETACKNMESSAGES_EXT";

	public static final String CMD_GET_ACTIVE_MESSAGES_EXT_ZIP = "GETACTIVEMESSAGES_EXT_ZIP";
	public static final String CMD_GET_ACKN_MESSAGES_EXT_ZIP = "GETACKNMESSAGES_EXT_ZIP";

	public static final String CMD_GET_UPDATE_NEW_EXT = "GETUPDATENEW_EXT";
	public static final String CMD_GET_UPDATE_UPDATED_EXT = "GETUPDATEUPDATED_EXT";

	public static final String CMD_GET_ACKN_IDS_A = "GET_ACKN_IDSA";
	public static final String CMD_GET_ACKN_IDS_B = "GET_ACKN_IDSB";
	public static final String CMD_VALIDATE = "VALIDATE_CMD";
	private static final String CMD_GET_UPDATE_DELETED_B = "GETUPDATEDELETEDB";

	/**
	 * Set by run only after the loop ends and the socket close has been tried; clearing running
	 * from outside ends that loop.
	 */
	public boolean finished = false;
	public boolean running = true;

	private static final String pingCommand = "PING";

	private AgentClient notifier = null;
	private OVOMsi store = null;

	/**
	 * When true, connectAndSync skips the CMD_CLEAR_PENDING exchange at the end of each round.
	 */
	public static boolean clearDisabled = false;

	private boolean ready = true;

	public int messageMode = archiveMode;
	/**
	 * Selects the B variants of the acked-ids and deleted-ids commands.
	 */
	private boolean altAckIds = false;
	/**
	 * With the value 0, checkLicense masks its check to 0, and 0 - 0 equals checkValues[3] (0), so
	 * its early return is not taken.
	 */
	private static int baseOffset = 0;

	public static int debugLevel = 3;

	/**
	 * Static, so the value from the most recently built thread is the one checkLicense uses for
	 * all threads.
	 */
	private static String hostFingerprint = "";

	// licensing

	private static int cachedCheck = -1;
	static String licenseKey = "";

	/**
	 * Only index 2 (value 2) and index 3 (value 0) are read, as a start index into class-name
	 * bytes and as an expected masked value.
	 */
	private static int[] checkValues = { 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 2,
			20, 22, 10, 1, 1, 22, 3, 4, 2 };

	/**
	 * Builds one event with priority 5, a random state id, and start and end times both taken from
	 * the store's state for host and login. It then sends that event through the same store path
	 * as fetched messages.
	 */
	private void sendOfflineNotice() {

		PropertyBag b = new PropertyBag();

		b.state = UUID.randomUUID().toString();

		b.startTime = this.store.getState(host, login).getTimestamp();
		b.endTime = this.store.getState(host, login).getTimestamp();

		b.source = "BOOM_SERVER";

		b.agentHost = host;

		b.priority = 5;
		b.message = "boom server is offline";

		b.subject = "BOOM Server";

		b.displayName = StringDecoder.decode("") + host + StringDecoder.decode("");

		b.identifier =  StringDecoder.decode("") + host + StringDecoder.decode("");

		b.node = host;

		ArrayList<PropertyBag> aBags = new ArrayList<PropertyBag>();

		aBags.add(b);

		store.sendEvents(aBags, host, this);

	}

	private void processCommands() {

		for (Iterator iter = commands.iterator(); iter.hasNext();) {

			Tag t = (Tag) iter.next();

		}

	}

	/**
	 * A Throwable thrown by a round is logged and the loop goes on, so a failed connection is
	 * retried about one second later until running is cleared.
	 */
	@Override
	public void run() {

		while (running) {

			try {

				connectAndSync();

			} catch (Throwable a) {

				FileLogger.log(1,"", a);

			}

			try {
				// The pause is ten 100 ms sleeps, so a stop request shortens it to at most about
				// 100 ms.
				for (int i = 0; i < 10; i++) {
					if (stopRequested) {
						stopRequested = false;
						break;
					}
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {

			}

		}

		// The socket may be null here after a failed round; catching Throwable covers the
		// NullPointerException.
		try {
			socket.close();
		} catch (Throwable t) {
		}

		finished = true;

	}

	/**
	 * Uses fresh encrypted wrappers on the current socket and compares the reply
	 * case-insensitively; any exception, including a null socket, yields false.
	 */
	boolean pingServer() {

		boolean result = false;

		try {

			EncryptedInputStream in = new EncryptedInputStream(socket.getInputStream());

			EncryptedOutputStream out = new EncryptedOutputStream(socket.getOutputStream());

			out.writeEncryptedString(pingCommand);

			String lineIn = in.readEncryptedString();

			if (lineIn.equalsIgnoreCase(StringDecoder.decode(""))) {

				result = true;
			}

		} catch (final Throwable a) {

		}

		return result;
	}

	public void connectAndSync() {

		boolean wasNull = false;
		try {

			// A fresh connection reads the peer's greeting directly, while a reused socket first
			// writes PING to prompt one; either reply goes to handshake.
			if (socket == null) {

				wasNull = true;
				socket = new Socket(host, Constants.portAgent);

				// A 30-second read timeout makes a silent peer throw, so the round fails instead
				// of blocking forever.
				socket.setSoTimeout(30 * 1000);

				needsNotify = true;

				sendOnlineNotice();

			}

			EncryptedInputStream in = new EncryptedInputStream(socket.getInputStream());

			EncryptedOutputStream out = new EncryptedOutputStream(socket.getOutputStream());

			if (!wasNull) {

				out.writeEncryptedString(pingCommand);

			}

			String lineIn = in.readEncryptedString();

			// A handshake result of 0 triggers a full fetch of active messages plus acked ids. Any
			// other result, which handshake only ever returns as 7, runs the incremental updates:
			// new, deleted, updated and archived.
			int aHandshake = handshake(lineIn, out, in);

			boolean doAck = false;

			boolean result;

			if (aHandshake == 0) {

				FileLogger.log(1,StringDecoder.decode(""));

				result = handleCommand(CMD_GET_ACTIVE_MESSAGES_EXT_ZIP, out, in);

				FileLogger.log(1,StringDecoder.decode(""));

				if (altAckIds) {
					result = handleCommand(CMD_GET_ACKN_IDS_B, out, in);
				} else {
					result = handleCommand(CMD_GET_ACKN_IDS_A, out, in);
				}

				FileLogger.log(1,StringDecoder.decode(""));

				result = false;

			} else {

				result = handleCommand(CMD_GET_UPDATE_NEW_EXT, out, in);

				doAck = result || doAck;

				if (altAckIds) {

					result = handleCommand(CMD_GET_UPDATE_DELETED_B, out, in);

				} else {

					result = handleCommand(CMD_GET_UPDATE_DELETED, out, in);

				}

				doAck = result || doAck;

				result = handleCommand(CMD_GET_UPDATE_UPDATED_EXT, out, in);
				doAck = result || doAck;

				result = handleCommand(CMD_GET_ARCHIVED, out, in);
				doAck = result || doAck;

			}

			if (!clearDisabled) {

				clearPending(out, in);

			}

		} catch (final Throwable anException) {

			if (needsNotify) {

				FileLogger.log(1,StringDecoder.decode(""), anException);

				sendOfflineNotice();

				needsNotify = false;

			}

			try {
				socket.close();
			} catch (Throwable t) {
			}
			socket = null;

			throw new RuntimeException(StringDecoder.decode(""));

		}

	}

	/**
	 * Each branch writes its command and reads items, each preceded by true, until a false; it
	 * then reads a trailing status string. The method returns true only if at least one item was
	 * accepted or handled. A command matching no branch does no I/O.
	 */
	protected boolean handleCommand(final String cmdIn, final EncryptedOutputStream out, final EncryptedInputStream in)
			throws IOException {

		boolean result = false;

		String lineIn = StringDecoder.decode("");
		int count = 0;
		FileLogger.log(3,StringDecoder.decode("") + cmdIn);

		if (cmdIn.equals(CMD_GET_ACTIVE_MESSAGES_EXT) || cmdIn.equals(CMD_GET_UPDATE_NEW_EXT)) {

			out.writeEncryptedString(cmdIn);

			int mCount = in.readInt();

			FileLogger.log(3,StringDecoder.decode("") + mCount + StringDecoder.decode(""));

			count = 0;
			ArrayList<PropertyBag> aBlock = new ArrayList<PropertyBag>();

			// For the non-zipped active list, a message is kept only if its start time is at or
			// after the state timestamp of its source minus TIME_OFFSET. For example, with a state
			// timestamp T, a message starting at T - 90,000,001 is dropped. New-message updates
			// keep everything.
			boolean onlyValid = cmdIn.equals(CMD_GET_ACTIVE_MESSAGES_EXT);

			while (true) {

				boolean exists = in.readBoolean();

				if (exists) {

					count++;

					PropertyBag b = new PropertyBag();

					String uid = readUid(in, b);

					if (!onlyValid || b.getStartTime() >= timeLeft(uid, login)) {

						aBlock.add(b);
						result = true;

					}

				} else {

					break;

				}

			}

			lineIn = in.readEncryptedString();

			FileLogger.log(3,StringDecoder.decode("") + count + StringDecoder.decode(""));

			List<String> acked = new ArrayList<String>();

			// If sendEvents throws, acked is still the empty list, so the finally block sends no
			// acknowledgement before the RuntimeException escapes.
			try {

				acked = store.sendEvents(aBlock, host, this);

			} catch (Exception a) {

				FileLogger.log(2,"", a);
				throw new RuntimeException(StringDecoder.decode(""));

			} finally {

				if (messageMode < ackMode && acked.size() > 0) {

					getNotifier().sendWithArgs(AgentClient.CMD_ACKN_MSG, null, acked.toArray(new String[0]));

				}

			}

		} else if (cmdIn.equals(CMD_GET_ACTIVE_MESSAGES_EXT_ZIP)) {

			out.writeEncryptedString(cmdIn);

			int rLength = -1;

			count = 0;
			ArrayList<PropertyBag> aBlock = new ArrayList<PropertyBag>();

			// each block is a length-prefixed chunk holding a stream of messages
			while ((rLength = in.readInt()) > 0) {

				byte[] ba = readBlock(in, rLength);

				ByteArrayInputStream bais = new ByteArrayInputStream(ba);
				EncryptedInputStream z = new EncryptedInputStream(bais);

				while (z.readBoolean()) {
					PropertyBag b = new PropertyBag();

					String uid = readUid(z, b);

					if (b.getStartTime() >= timeLeft(uid, login)) {
						aBlock.add(b);
						result = true;
						// Unlike the non-zipped branch, count here counts only the messages kept
						// by the time filter.
						count++;
					}
				}
			}

			lineIn = in.readEncryptedString();

			FileLogger.log(3,StringDecoder.decode("") + count + StringDecoder.decode(""));

			List<String> acked = new ArrayList<String>();

			try {

				acked = store.sendEvents(aBlock, host, this);

			} catch (Exception a) {

				FileLogger.log(2,"", a);
				throw new RuntimeException(StringDecoder.decode(""));

			} finally {

				if (messageMode < ackMode && acked.size() > 0) {

					getNotifier().sendWithArgs(AgentClient.CMD_ACKN_MSG, null, acked.toArray(new String[0]));

				}

			}

		}

		else if (cmdIn.equals(CMD_GET_UPDATE_DELETED) || cmdIn.equals(CMD_GET_UPDATE_DELETED_B)) {

			out.writeEncryptedString(cmdIn);

			String uid;

			ArrayList<String> deleted = new ArrayList<String>();

			while (true) {

				boolean exists = in.readBoolean();

				if (exists) {

					String t = in.readEncryptedString();

					// Each record is a 36-character id followed by status text; a record shorter
					// than 36 characters makes substring throw StringIndexOutOfBoundsException.
					uid = t.substring(0, 36);

					if (!uid.equals(StringDecoder.decode(""))) {
						deleted.add(uid);

						String msg = t.substring(36);

						store.onStatus(uid, msg);
						result = true;

					}

				} else {

					break;

				}

			}

			FileLogger.log(3,StringDecoder.decode("") + deleted.size());

			// Deleted ids are forwarded as archive or delete commands according to mode; ackMode
			// sends nothing here.
			if ((messageMode == archiveMode) && deleted.size() > 0) {

				getNotifier().sendWithArgs(AgentClient.CMD_ARCH_MSG, null, deleted.toArray(new String[0]));

			} else if ((messageMode == deleteMode) && deleted.size() > 0) {

				getNotifier().sendWithArgs(AgentClient.CMD_DELETE_MSG, null, deleted.toArray(new String[0]));

			}

			lineIn = in.readEncryptedString();

		} else if (cmdIn.equals(CMD_GET_UPDATE_UPDATED_EXT)) {

			out.writeEncryptedString(cmdIn);

			PropertyBag aBag = null;

			while (true) {

				boolean exists = in.readBoolean();

				if (exists) {

					aBag = new PropertyBag();
					aBag.read(in);
					result = true;

					// Updated events skip the time filter and go to store.onEvent one at a time.
					store.onEvent(aBag);
				} else {
					break;

				}

			}

			lineIn = in.readEncryptedString();

		} else if (cmdIn.equals(CMD_GET_ACKN_MESSAGES_EXT)) {

			String[] asAcked = new String[0];

			FileLogger.log(3,StringDecoder.decode(""));

			// This branch always requests the A id list, whatever altAckIds says.
			out.writeEncryptedString(CMD_GET_ACKN_IDS_A);

			String t = in.readEncryptedString();

			lineIn = in.readEncryptedString();

			// The reply is split only when it contains a comma, so a reply holding a single id
			// without a comma yields no ids.
			if (t.indexOf(',') != -1) {
				asAcked = t.split(StringDecoder.decode(""));
			}

			FileLogger.log(3,StringDecoder.decode("") + asAcked.length);

			if (messageMode == archiveMode && asAcked.length > 0) {

				getNotifier().sendWithArgs(AgentClient.CMD_ARCH_MSG, null, asAcked);

			} else if (messageMode == deleteMode && asAcked.length > 0) {

				getNotifier().sendWithArgs(AgentClient.CMD_DELETE_MSG, null, asAcked);

			}

		}

		else if (cmdIn.equals(CMD_GET_ACKN_IDS_B) || cmdIn.equals(CMD_GET_ACKN_IDS_A)) {

			String[] asAcked = new String[0];

			FileLogger.log(3,StringDecoder.decode(""));

			out.writeEncryptedString(cmdIn);

			String t = in.readEncryptedString();

			lineIn = in.readEncryptedString();

			if (t.indexOf(',') != -1) {
				asAcked = t.split(StringDecoder.decode(""));
			}

			FileLogger.log(3,StringDecoder.decode("") + asAcked.length);

			if (messageMode == archiveMode && asAcked.length > 0) {

				getNotifier().sendWithArgs(AgentClient.CMD_ARCH_MSG, null, asAcked);

			} else if (messageMode == deleteMode && asAcked.length > 0) {

				getNotifier().sendWithArgs(AgentClient.CMD_DELETE_MSG, null, asAcked);

			}

		}

		else if (cmdIn.equals(CMD_GET_ACKN_MESSAGES_EXT_ZIP)) {

		} else if (cmdIn.equals(CMD_GET_ARCHIVED)) {

			if (!archiveFailed) {

				ArrayList<String> aList = new ArrayList<String>();

				out.writeEncryptedString(cmdIn);

				try {

					while (true) {

						boolean exists = in.readBoolean();

						if (exists) {

							String uid = in.readEncryptedString();

							aList.add(uid);

							result = true;
						} else {
							break;

						}

					}

					if (aList.size() > 0) {

						if (messageMode == ackMode) {

							store.onAcknowledged(aList);

						}

					}

					lineIn = in.readEncryptedString();

				} catch (final Throwable a) {

					archiveFailed = true;

				}

			} else {

				lineIn = StringDecoder.decode("");

			}

		}

		// A trailing status that does not match is only logged at level 3 and does not fail the
		// command.
		if (!lineIn.equals(StringDecoder.decode(""))) {

			FileLogger.log(3,StringDecoder.decode("") + cmdIn);

		}

		return result;

	}

	/**
	 * The stream argument in is not read; the 100 ms sleep follows the exit command.
	 */
	public void sendExit(EncryptedOutputStream out, EncryptedInputStream in) throws IOException {

		out.writeEncryptedString(AgentClient.CMD_EXIT);

		try {
			sleep(100);
		} catch (InterruptedException e) {
		}

	}

	/**
	 * The reply is read so the stream stays in step but is not checked.
	 */
	public void clearPending(EncryptedOutputStream out, EncryptedInputStream in) throws IOException {

		String lineIn = StringDecoder.decode("");

		out.writeEncryptedString(AgentClient.CMD_CLEAR_PENDING);

		lineIn = in.readEncryptedString();

	}

	/**
	 * getBytes uses the platform default charset, so non-ASCII input can give different checksums
	 * on different platforms.
	 */
	public static long adler32(String aString) {
		final Adler32 a = new Adler32();

		a.reset();
		a.update(aString.getBytes());

		long value = a.getValue();

		return value;
	}

	/**
	 * Requires at least 8 bytes in code. Bytes 1, 3, 5 and 7 are weighted 10000, 1000, 100 and 10
	 * against fixed bases. For example, bytes 81, 82, 80, 81 give 20000 + 2000 + 100 + 10 = 22110.
	 * A suffix at index 4 then adds (4 + 2) / 2 = 3, for a total of 22113.
	 */
	public static int codeValue(String code, char suffix) {
		int result = 0;

		byte[] ba = code.getBytes();

		if (result != -7) {

			result += (10000) * (ba[1] - 79);

		}

		if (result != -2) {

			result += (1000) * (ba[3] - 80);

		}

		if (result != -6) {

			result += (100) * (ba[5] - 79);

		}

		if (result != -99) {

			result += (10) * (ba[7] - 80);

		}

		int offset = code.indexOf(suffix);

		// A suffix is counted only when it first appears within indexes 0 to 18.
		if (offset >= 0 && offset < 19) {

			result += (offset + 2) / 2;

		}

		return result;
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192. The buffer shrinks for the last
	 * partial chunk, because readFully fills the whole array. For example, 20000 bytes are read as
	 * 8192, 8192 and 3616.
	 */
	private static byte[] readBlock(EncryptedInputStream in, int length) throws IOException {

		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;

		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			if (n != chunk.length) {
				chunk = new byte[n];
			}
			in.readFully(chunk);
			buffer.write(chunk, 0, n);
			remaining -= n;
		}

		return buffer.toByteArray();
	}

	/**
	 * Fills bag from the stream, then picks the key under which the store state is looked up. That
	 * key is host by default. When the bag's agent host is non-empty and differs from host, it is
	 * a usable agent name if there is one, otherwise the agent host.
	 */
	private String readUid(EncryptedInputStream in, PropertyBag bag) throws IOException {

		bag.read(in);

		String uid = host;

		if (bag.getAgentHost() != null && bag.getAgentHost().length() > 0) {

			if (!bag.getAgentHost().equals(host)) {

				if (bag.getAgentName() != null && bag.getAgentName().length() != 0 && !bag.getAgentName().equals(StringDecoder.decode(""))) {

					uid = bag.getAgentName();

				} else {

					uid = bag.getAgentHost();

				}

			}

		}

		return uid;

	}

	/**
	 * After a matching greeting it sends login and then token, throwing with the peer's own reply
	 * text if the token is rejected. It returns 7 for the other greeting form. Any unmatched
	 * greeting also returns 0.
	 */
	public int handshake(String lineIn, EncryptedOutputStream out, EncryptedInputStream in) throws IOException {

		int result = 0;

		if (lineIn.equalsIgnoreCase(StringDecoder.decode(""))) {

			out.writeEncryptedString(login);
			lineIn = in.readEncryptedString();

			if (lineIn.equalsIgnoreCase(StringDecoder.decode(""))) {

				out.writeEncryptedString(token);
				lineIn = in.readEncryptedString();

				if (!lineIn.equals(StringDecoder.decode(""))) {

					throw new RuntimeException(lineIn);

				}

			} else {

				throw new RuntimeException(StringDecoder.decode(""));

			}

		} else {

			if (lineIn.equalsIgnoreCase(StringDecoder.decode(""))) {

				result = 7;

			}

		}

		return result;

	}

	/**
	 * Returns the earliest start time a fetched message may have; TIME_OFFSET is in milliseconds,
	 * 90,000,000 ms being 25 hours.
	 */
	public long timeLeft(String uid, String login) {

		long result = (store.getState(uid, login).getTimestamp() - TIME_OFFSET);

		return result;

	}

	private static final int TIME_OFFSET = 90000000;

	/**
	 * Mirrors sendOfflineNotice with priority 1; called on each new connection before any command
	 * is sent.
	 */
	private void sendOnlineNotice() {

		PropertyBag b = new PropertyBag();

		b.state = UUID.randomUUID().toString();

		b.startTime = this.store.getState(host, login).getTimestamp();
		b.endTime = this.store.getState(host, login).getTimestamp();

		b.source = "BOOM_SERVER";

		b.agentHost = host;

		b.priority = 1;
		b.message = "boom server is online";

		b.subject = "BOOM Server";

		b.displayName = StringDecoder.decode("") + host + StringDecoder.decode("");

		b.identifier =  StringDecoder.decode("") + host + StringDecoder.decode("");

		b.node = host;

		ArrayList<PropertyBag> aBags = new ArrayList<PropertyBag>();

		aBags.add(b);

		store.sendEvents(aBags, host, this);

	}

	public SyncThread(OVOMsi store, final String threadName, String aHost, String aLogin, String aPass, int mode, boolean altAckIdIn, String aLicense) {

		super(threadName);

		altAckIds = altAckIdIn;

		host = aHost;
		login = aLogin;

		// The AgentClient gets the password as given, while the handshake token is
		// TextCodec.encodeOffset of it.
		notifier = new AgentClient(aHost, aLogin, aPass);

		token = TextCodec.encodeOffset(aPass);

		messageMode = mode;

		this.store = store;

		// Static, so each new thread replaces the license key seen by all threads.
		SyncThread.licenseKey = aLicense;

		FileLogger.log(1, StringDecoder.decode("") + altAckIdIn);

		String localHost = StringDecoder.decode("");
		String peerHost = StringDecoder.decode("");

		// Tries the canonical name, then the plain host name; if both fail, the initial value
		// remains. The peer lookup below follows the same steps.
		try {
			localHost = java.net.InetAddress.getLocalHost().getCanonicalHostName();
		} catch (final Throwable a) {
			try {
				localHost = java.net.InetAddress.getLocalHost().getHostName();
			} catch (final Throwable b) {
					b.printStackTrace();
			}
		}

		try {
			peerHost = java.net.InetAddress.getByName(aHost).getCanonicalHostName();
		} catch (final Throwable a) {
			try {
				peerHost = java.net.InetAddress.getByName(aHost).getHostName();
			} catch (final Throwable b) {
					b.printStackTrace();
			}
		}

		SyncThread.hostFingerprint = localHost + StringDecoder.decode("") + peerHost;

		if (hostFingerprint.indexOf(StringDecoder.decode("")) != -1) {

			FileLogger.log(1,StringDecoder.decode("") + localHost + StringDecoder.decode("") + StringDecoder.decode("") + peerHost
					+ StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode(""));

			// Integer division makes (int) -2000 / 1000 equal -2, the exit status.
			System.exit((int) -2000 / 1000);

		} else {

			// Passing force true makes checkLicense recompute and refresh cachedCheck on every
			// construction; any result other than 1 exits with status -9.
			int checkResult = checkLicense(this, true);

			if (checkResult == 1) {

				int x = (200 + 19 + 34 + checkResult);

				x = x + 1;

			} else {

				FileLogger.log(1,StringDecoder.decode("") + hostFingerprint);

				int x = (200 + 4 + checkResult);

				x = x + 1;

				System.exit(0 - 9);

			}

		}

	}

	/**
	 * Takes the Adler-32 checksum of hosts and collects key characters from index 11 in steps of 2
	 * until one is above '9'. It adds the parsed number and the char code of extra's second
	 * character. For example, digits "1234", checksum 1000 and extra char 'A' (65) give 2299,
	 * whose text is then suffix-tested.
	 */
	public static boolean verifyKey(String hosts, String key, String extra) {

		boolean result = false;

		try {

			long d = adler32(hosts);

			String digits = "";

			// collect the digits at every second position starting at index 11
			for (int i = 11; i < key.length(); i += 2) {

				char al = key.charAt(i);

				if (al > 0x39) {

					break;

				} else {

					digits += al;

				}

			}

			// An empty or non-numeric digit string throws NumberFormatException, which yields
			// false; a short extra throws StringIndexOutOfBoundsException, which is not caught.
			int intDigits = Integer.parseInt(digits);

			long xd = d + intDigits + extra.charAt(1);

			String zkey = new Long(xd).toString();

			result = result || zkey.endsWith(StringDecoder.decode(""));

		} catch (final NumberFormatException a) {

		}

		return result;

	}

	public void setStopRequested(boolean stopRequested) {
		this.stopRequested = stopRequested;
	}

	/**
	 * Sums class-name bytes 2 through 8 plus 429, divides by 7.7 and truncates, then masks the
	 * result with baseOffset before the comparison. With a key present, the result is baseOffset
	 * plus the parsed license value, and that result is cached in cachedCheck.
	 */
	private int checkLicense(final Object obj, boolean force) {

		int result = 0;

		if (force || cachedCheck <= 0) {

			String clsName = obj.getClass().getCanonicalName();

			byte[] bArray = clsName.getBytes();

			int sBase = checkValues[2];

			int aIndex = sBase;
			int checkBase = 0;

			while (aIndex < 9) {
				checkBase += bArray[aIndex++];
			}

			checkBase += 98;
			checkBase += 222 + 109;

			double xx = (checkBase / 7.7);

			int check = (int) xx;
			int dd = 0;

			dd = check & baseOffset;

			if ((dd - baseOffset) != checkValues[3]) {

				return 0;

			}

			if (licenseKey == null) {

				return -404;

			}

			String key = licenseKey;

			if (!key.startsWith(StringDecoder.decode(""))) {

				key = (StringDecoder.decode("")) + key;

			}

			Object[] oa = parseLicense(hostFingerprint, key);

			int ci = ((Integer) oa[0]).intValue();
			long l = ((Long) oa[1]).longValue();

			// The parsed value survives only when it is positive and the key timestamp lies at
			// least one whole day ahead. Because parseLicense divides by days toward zero, a
			// timestamp 12 hours ahead gives 0, and the value is dropped.
			if (Integer.valueOf(ci) <= 0 || l <= 0) {

				l = ((Long) oa[1]).longValue();

				if (l < 0 && ((Integer) oa[0]).intValue() > 0) {

					FileLogger.log(1,StringDecoder.decode("") + l + StringDecoder.decode(""));

				}

				oa[0] = 0;

			} else if (l >= 0 && l < 14) {

				FileLogger.log(1,StringDecoder.decode("") + l + StringDecoder.decode(""));

			}

			result += baseOffset + ((Integer) oa[0]).intValue();

			cachedCheck = result;

		} else {

			result = cachedCheck;

		}

		return result;

	}

	private AgentClient getNotifier() {
		return notifier;
	}

	public void addCommand(Tag t) {
		commands.add(t);
	}

	/**
	 * Requires at least 28 characters. Bytes from index 26 on that are above 0x46 are lowered by
	 * 10, the first two of them are dropped, and the rest is lowercased and parsed by Long.decode.
	 * The Adler-32 checksum of the first 26 characters is then subtracted from that number.
	 */
	public static String decodeKey(String code) {

		String xCode = code.substring(26);

		byte[] bc = xCode.getBytes();

		for (int i = 0; i < bc.length; i++) {

			if (bc[i] > 0x46) {

				bc[i] = (byte) (bc[i] - 10);

			}

		}

		xCode = new String(bc);

		String lString = xCode.substring(2);

		lString = lString.toLowerCase();

		String hexString = StringDecoder.decode("") + lString;

		// Malformed text throws NumberFormatException, which parseLicense catches, setting the
		// value to 0.
		long l = Long.decode(hexString);
		long d = adler32(code.substring(0, 26));

		String negFlag = "";

		l = l - d;

		String zString = new Long(l).toString();

		if (!zString.endsWith(StringDecoder.decode(""))) {

			negFlag = "-";

		}

		return negFlag + l;

	}

	/**
	 * Sends the tag name and value, then reads a count and exactly that many ids; the trailing
	 * status comparison result is discarded.
	 */
	private ArrayList requestIdList(EncryptedInputStream in, EncryptedOutputStream out, Tag t) throws IOException, InterruptedException {

		ArrayList result = null;

		out.writeEncryptedString(t.name);
		out.writeEncryptedString(t.value);

		int iCount = in.readInt();
		ArrayList aList = new ArrayList();

		for (int i = 0; i < iCount; i++) {

			String uid = in.readEncryptedString();

			aList.add(uid);

		}

		result = aList;

		String lineIn = in.readEncryptedString();

		lineIn.equals(StringDecoder.decode(""));

		return result;

	}

	private static final long DAY_IN_MILLISECONDS = (long) (24 * 60 * 60 * 1000);

	// returns { license value, negated age of the key in days }
	public static Object[] parseLicense(String aKey, String code) {

		// The fingerprint is lowercased before verifyKey checksums it. A null code, or one under
		// 40 characters, returns {0, 0} without parsing.
		int value = 0;
		aKey = aKey.toLowerCase();
		long timedif = 0;

		Object[] results = new Object[2];
		results[0] = value;
		results[1] = timedif;

		if (code == null || code.length() < 40) {

			return results;

		}

		String[] xa = code.split(StringDecoder.decode(""));

		String leading = xa[0];
		// A code that splits into fewer than two parts makes this throw
		// ArrayIndexOutOfBoundsException.
		String v = xa[1];

		// The leading part chooses which suffix character codeValue looks for; a leading part
		// matching no branch leaves the value at 0.
		if (verifyKey(aKey, v, leading)) {

			if (leading.equals(StringDecoder.decode(""))) {

				results[0] = codeValue(v, 'L');

			} else if (leading.equals(StringDecoder.decode(""))) {

				results[0] = codeValue(v, 'M');

			} else if (leading.equals(StringDecoder.decode(""))) {

				results[0] = codeValue(v, 'K');

			} else if (leading.equals(StringDecoder.decode(""))) {

				results[0] = codeValue(v, 'X');

			} else if (leading.equals(StringDecoder.decode(""))) {

				results[0] = codeValue(v, 'Y');

			}

		}

		if (((Integer) results[0]).intValue() > 0) {

			try {

				long timeStamp = Long.parseLong(decodeKey(v));

				// The current time is cut to whole seconds, and the difference is truncated to
				// whole days and negated. For example, a timestamp three and a half days ahead
				// gives 3.
				long now = ((System.currentTimeMillis() / 1000) * 1000);

				timedif = now - timeStamp;

				timedif = timedif / DAY_IN_MILLISECONDS;

				results[1] = timedif * -1;

			} catch (final NumberFormatException a) {

				results[0] = 0;

			}

		}

		return results;

	}

}
