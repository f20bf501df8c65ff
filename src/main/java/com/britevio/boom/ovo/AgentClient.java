/*
 * Runs one request against an agent server over a fresh encrypted socket and keeps the reply for
 * the caller. A caller calls sendWithArgs or sendWithItems, which store the command, agent id and
 * arguments in fields and then call runExchange. runExchange connects, signs on through handshake,
 * lets dispatch pick the handler for the command, and writes EXIT afterwards. Each handler writes
 * its request and reads the reply into the shared result, success and done fields, which the
 * caller reads through getResult, isSuccess and isDone. Because every request goes through these
 * shared fields, one instance carries one request at a time.
 */
package com.britevio.boom.ovo;

import com.britevio.alarm.AgentRecord;
import com.britevio.alarm.Category;
import com.britevio.alarm.Constants;
import com.britevio.alarm.Handler;
import com.britevio.alarm.Role;
import com.britevio.alarm.TextCodec;
import com.britevio.alarm.User;
import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;
import com.britevio.a.export.ReverseRankComparator;
import com.britevio.log.FileLogger;

import unnamed.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AgentClient {

	/**
	 * Command names are sent as the first encrypted string of a request; dispatch matches the
	 * command field against them exactly and case-sensitively.
	 */
	public static final String CMD_UNDEPLOY = "UNDEPLOY";
	public static final String CMD_ARCH_MSG = "ARCH_MSG";
	public static final String CMD_DELETE_MSG = "DELETE_MSG";
	public static final String CMD_REFRESH_ACKN_MESSAGES = "REFRESH_ACKNMESSAGES";
	public static final String CMD_GET_VERSIONS = "GET_VERSIONS";
	public static final String CMD_GET_ACKN_IDS = "GET_ACKN_IDS";
	public static final String CMD_GET_AGENT_CARDS = "GETAGENTCARDS";
	public static final String CMD_GET_USERS = "GET_USERS";
	public static final String CMD_GET_POLICIES = "GETPOLICIES";
	public static final String CMD_GET_USER_ROLE = "GET_USERRole";
	public static final String CMD_GET_USER_ROLES = "GET_USERROLES";
	public static final String CMD_GET_UI_ITEMS = "GET_UITEMS";
	public static final String CMD_UNDEPLOY_DELAYED = "UNDEPLOY_DELAYED";
	public static final String CMD_CLEAR_PENDING = "CLEAR_PENDING";
	public static final String CMD_GET_PROCESS_USER = "GET_ProcessUSER";
	public static final String CMD_GET_PROCESS_USER_ROLE = "GET_ProcessUSERROLE";
	public static final String CMD_JOB_CREATE_AGENT = "JOB_CREATE_AGENT";
	public static final String CMD_PROCESS_AGENT = "ProcessAGENT";

	public static final String CMD_GET_ANNOT = "GET_ANNOT";
	private static final String CMD_PUT_ANNOT = "PUT_ANNOT";
	private static final String CMD_GET_FILE = "GETFILE";
	private static final String CMD_PUT_FILE = "PUT_FILE";
	private static final String CMD_CREATE_FILE = "CREATE_FILE";
	private static final String CMD_DELETE_FILE = "DELETE_FILE";
	private static final String CMD_RENAME_FILE = "RENAME_FILE";
	private static final String CMD_CREATE_FOLDER = "CREATE_FOLDER";
	private static final String CMD_RENAME_PKG = "RENAME_PKG";
	public static final String CMD_DEPLOYMENT_TRIGGER = "DEPLOYMENT_TRIGGER";
	public static final String CMD_DEPLOYMENT_CANCEL = "DEPLOYMENT_CANCEL";
	public static final String CMD_GET_HELPS = "GET_HELPS";
	public static final String CMD_JOB = "JOB";
	public static final String CMD_DELETE_AGENT = "DELETE_AGENT";
	public static final String CMD_APPROVE_AGENT = "APPROVE_AGENT";
	private static final String CMD_ASSIGNMENT_TREE_UPDATE = "ASSIGNMENTTREEUPDATE";
	private static final String CMD_DELETE_POLICY = "DELETEPOLICY";
	public static final String CMD_GET_ACKN_IDSA = "GET_ACKN_IDSA";

	public static final String CMD_DEPLOY_DELAYED = "DEPLOY_DELAYED";

	private static final String EMPTY = "";

	public static String createVerb = "create";

	public static final String CMD_JAR = "JAR";
	public static final String CMD_UPDATE_AGENT_CARD = "UPDATEAGENTCARD";

	public static final String CMD_AGENT_REDEPLOY = "AGENT_REDEPLOY";
	public static final String CMD_AGENT_RESTART = "AGENT_RESTART";

	private static final String CMD_DELETE = "DELETE";
	private static final String CMD_RENAME_GRP = "RENAME_GRP";
	private static final String CMD_DELETE_GRP = "DELETE_GRP";
	private static final String CMD_MOVE = "MOVE";
	public static final String CMD_DELETE_AGENT_PLAIN = "DELETEAGENT";

	public static String updateVerb = "update";
	public static String deleteVerb = "delete";

	public static final String CMD_UPDATE_POLICY = "UPDATEPOLICY";
	public static final String CMD_POLICY_TREE_UPDATE = "POLICYTREEUPDATE";
	public static final String CMD_GET_ASSIGNMENTS = "GETASSIGNMENTS";
	public static final String CMD_GET_ALL_ASSIGNMENTS = "GET_ALL_ASSIGNMENTS";

	private static final String CMD_UPDATE_ACTION_TREE = "UPDATEACTIONTREE";

	public static final String CMD_UPDATE_ACTION = "UPDATEACTION";
	public static final String CMD_GET_ASSIGNED = "GETASSIGNED";

	public static final String CMD_GET_ACTIONS = "GETACTIONS";

	/**
	 * Set by each send call and read by dispatch and the handlers; dispatch may replace it before
	 * it is written.
	 */
	public String command = null;
	protected String agentId = null;

	/**
	 * Positional arguments whose meaning and required length depend on the handler; only
	 * sendWithArgs sets this, so a later sendWithItems leaves the previous array in place.
	 */
	protected String[] args = null;
	/**
	 * Objects that serialize themselves onto the output stream; only sendWithItems sets this.
	 */
	private Handler[] items = null;

	public static final String CMD_DEPLOY = "DEPLOY";

	public static final String CMD_ACKN_MSG = "ACKN_MSG";

	public static final String CMD_EXIT = "EXIT";

	/**
	 * Reply state of the latest exchange; each send call resets success but not result or done, so
	 * a handler that leaves them alone exposes values from an earlier request.
	 */
	protected Object result = null;
	protected boolean done = false;
	protected boolean success = false;

	protected String host = null;
	protected String userName = null;
	protected String password = null;

	/**
	 * Stores connection details only; no socket is opened until a send call runs.
	 */
	public AgentClient(String host, String userName, String password) {
		super();
		this.host = host;
		this.userName = userName;
		// The password is kept in its TextCodec.encodeOffset form, and handshake sends that form,
		// not the plain text.
		this.password = TextCodec.encodeOffset(password);
	}

	/**
	 * Expects args as policy id, group, local file path and type; writes command, ids, file name,
	 * type and length, then the file bytes, in that order.
	 */
	private void handleUpdatePolicy(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		String policyId = args[0];
		String group = args[1];
		String fullFilePath = args[2];
		String type = args[3];

		os.writeEncryptedString(command);
		os.writeEncryptedString(policyId);
		os.writeEncryptedString(group);

		File f = new File(fullFilePath);

		// The length comes from File.length before the file is opened, so the announced size is
		// whatever the file held at that moment.
		long size = f.length();
		os.writeEncryptedString(f.getName());
		os.writeEncryptedString(type);
		os.writeLong(size);

		try (FileInputStream fis = new FileInputStream(f)) {
			os.writeStream(fis);
		}

		// The reply is a result string followed by a status string; only the status decides
		// success.
		result = is.readEncryptedString();
		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}
		done = true;
	}

	/**
	 * Sends the agent id and, when the first status does not match the decoded marker, collects
	 * the whole reply into one flat list in read order.
	 */
	private void handleGetAssigned(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException {
		os.writeEncryptedString(command);
		os.writeEncryptedString(agentId);

		ArrayList res = new ArrayList();
		String status = is.readEncryptedString();
		if (status.equals(StringDecoder.decode(EMPTY))) {
			return;
		} else {
			// List layout: status, count n, n id and name pairs, an assignment id, count m, m id
			// and name pairs, maxfileversion, count k, k groups of three strings and an int, and a
			// final string.
			res.add(status);

			int policies = is.readInt();
			res.add(policies);
			for (int i = 0; i < policies; i++) {
				String policyid = is.readEncryptedString();
				String policyname = is.readEncryptedString();

				res.add(policyid);
				res.add(policyname);
			}

			String assignmentid = is.readEncryptedString();
			res.add(assignmentid);

			policies = is.readInt();
			res.add(policies);

			for (int i = 0; i < policies; i++) {
				String groupid = is.readEncryptedString();
				String groupname = is.readEncryptedString();

				res.add(groupid);
				res.add(groupname);
			}

			String maxfileversion = is.readEncryptedString();
			res.add(maxfileversion);
			policies = is.readInt();
			res.add(policies);
			// Each entry here is three strings followed by an int, so the list grows by four per
			// entry.
			for (int i = 0; i < policies; i++) {

				String param1 = is.readEncryptedString();
				String param2 = is.readEncryptedString();
				String param3 = is.readEncryptedString();
				int i1 = is.readInt();
				res.add(param1);
				res.add(param2);
				res.add(param3);
				res.add(i1);
			}

			maxfileversion = is.readEncryptedString();
			res.add(maxfileversion);
		}

		result = res;
		success = true;
		done = true;
	}

	/**
	 * True once a handler that sets it has read its reply; no send call clears it, so it stays
	 * true across later exchanges.
	 */
	public boolean isDone() {
		return done;
	}

	/**
	 * Sends args[0], a path and a third string after the command, then reads a result string and a
	 * status.
	 */
	private void handlePolicyTreeUpdate(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		String param1 = args[0];
		String path = args[1];
		String tcl = args[2];

		os.writeEncryptedString(command);
		os.writeEncryptedString(param1);
		os.writeEncryptedString(path);
		os.writeEncryptedString(tcl);

		result = is.readEncryptedString();
		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}

		done = true;

	}

	/**
	 * Shared by the process-user, process-user-role and process-agent commands; sends the agent id
	 * and all items, and reads only a status back.
	 */
	private void handleProcessUserItems(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		os.writeEncryptedString(command);

		os.writeEncryptedString(agentId);

		// send items

		os.writeInt(items.length);

		// The item count is written before the items so the server knows how many self-serialized
		// payloads follow; each Handler decides its own wire format.
		for (int i = 0; i < items.length; i++) {
			Handler item = items[i];
			item.handle(os);

		}

		// result becomes EMPTY on both branches, so callers can only learn the outcome from
		// isSuccess.
		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
			result = EMPTY;
		} else {
			result = EMPTY;
		}

		done = true;

	}

	/**
	 * Writes the constant command name rather than the field, then only the agent id.
	 */
	private void handleCreateFile(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException {
		os.writeEncryptedString(CMD_CREATE_FILE);
		os.writeEncryptedString(agentId);

		String status = is.readEncryptedString();
		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}
		done = true;
	}

	/**
	 * Also serves RENAME_PKG; it writes the command field, so the server sees which of the two was
	 * asked for. args[0] carries the new name.
	 */
	private void handleRenameFile(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException {
		os.writeEncryptedString(command);
		os.writeEncryptedString(agentId);
		os.writeEncryptedString(args[0]);

		String status = is.readEncryptedString();
		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}
		done = true;

	}

	/**
	 * Synchronized so two threads cannot interleave on the shared command, argument and result
	 * fields of this instance. Returns the success flag as left by the handler, or false after any
	 * exception.
	 */
	private synchronized boolean runExchange() {
		Socket s = null;
		int status = 0;
		try {

			// A new connection per request, to the fixed agent port from Constants.
			s = new Socket(host, Constants.portAgent);
			// With linger on and a one-second timeout, close waits up to a second for unsent data
			// such as the final EXIT to go out.
			s.setSoLinger(true, 1);

			EncryptedInputStream is = new EncryptedInputStream(s.getInputStream());
			EncryptedOutputStream os = new EncryptedOutputStream(s.getOutputStream());

			// The server speaks first; its opening string is what handshake inspects.
			String command = is.readEncryptedString();

			// Work is dispatched only when handshake returns 0; a failed sign-on throws instead
			// and lands in the catch below.
			status =handshake(command, os, is);

			if (status==0){
				
				// do the work
				dispatch(is, os);
				// dispose
				os.writeEncryptedString(CMD_EXIT);
			}
			else{
				success=false;
			}
			
		} catch (Throwable e) {
			// Any failure, including handshake exceptions and I/O errors mid-reply, ends the
			// exchange with success false; result and done may hold partial values from the
			// handler.
			success = false;
			FileLogger.log(3, EMPTY, e);
		}

		finally {

			// This logs the command field, which dispatch may have replaced, not the server's
			// opening string.
			FileLogger.log(3, command + StringDecoder.decode(EMPTY));

			// Errors from close are ignored, including the one raised when the socket was never
			// created.
			try {
				s.close();
			} catch (Throwable e) {

			}
		}
		return success;
	}

	/**
	 * Every element of args is an agent id; the count goes out first, then one id per element. A
	 * single status is read, and done and result are not touched.
	 */
	private void handleDeployCancel(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException {

		os.writeEncryptedString(CMD_DEPLOYMENT_CANCEL);

		os.writeInt(args.length);

		for (int i = 0; i < args.length; i++) {
			String agentId = args[i];
			os.writeEncryptedString(agentId);
		}

		String status = is.readEncryptedString();
		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}

	}

	/**
	 * Resets success before the exchange; args keeps whatever an earlier sendWithArgs stored.
	 */
	public boolean sendWithItems(String command, String agent, Handler[] items) {
		this.command = command;
		this.agentId = agent;
		this.items = items;
		this.success = false;

		return runExchange();
	}

	/**
	 * args must be a flat list of triples; a length that is not a multiple of three fails on the
	 * last partial group with an index exception.
	 */
	private void handleDeletePolicy(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		os.writeEncryptedString(CMD_DELETE_POLICY);
		int increment = 3;
		int argCount = args.length;

		// The count sent is whole triples, for example nine args give 3 and three loop passes at
		// indexes 0, 3 and 6.
		os.writeInt(argCount / increment);

		for (int i = 0; i < argCount; i = i + increment) {
			String first = args[i];
			String second = args[i + 1];
			String third = args[i + 2];

			os.writeEncryptedString(first);
			os.writeEncryptedString(second);
			os.writeEncryptedString(third);
		}

		result = is.readEncryptedString();
		String status = is.readEncryptedString();
		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}

		done = true;

	}

	private void handleCreateFolder(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException {
		os.writeEncryptedString(CMD_CREATE_FOLDER);
		os.writeEncryptedString(agentId);

		String status = is.readEncryptedString();
		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}
		done = true;
	}

	/**
	 * Used both for GET_ACKN_IDSA and, with an emptied command, for REFRESH_ACKNMESSAGES; the ids
	 * arrive as one string that is split locally.
	 */
	private void handleAckIds(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {
		os.writeEncryptedString(command);

		String rawIds = is.readEncryptedString();

		// String.split treats this separator as a regular expression, so any regex metacharacters
		// in it take their special meaning.
		String split = StringDecoder.decode(EMPTY);
		String[] lines = rawIds.split(split);

		String status = is.readEncryptedString();
		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}

		done = true;

		// result is set even when the status check fails, so a list is returned on both outcomes.
		result = Arrays.asList(lines);

	}

	/**
	 * Sends the user given in args[0]; the first status chooses whether a Role is read from the
	 * stream or the status text itself becomes the result.
	 */
	private void handleGetUserRole(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {
		os.writeEncryptedString(command);
		os.writeEncryptedString(args[0]);

		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {

			// Role.create supplies the instance and its request method consumes the role data from
			// the stream.
			Role role = Role.create();
			result = role.request(is);
		} else {
			result = status;
		}

		// A second status follows on both branches and alone decides success.
		status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}

		done = true;

	}

	/**
	 * The reply starts with a user count; each User reads its own fields from the stream, so the
	 * count must match what the server sends.
	 */
	private void handleGetUsers(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {
		ArrayList users = new ArrayList();

		os.writeEncryptedString(command);

		int userCount = is.readInt();

		for (int i = 0; i < userCount; i++) {

			User user = new User();

			user.request(is);

			users.add(user);

			FileLogger.log(5, StringDecoder.decode(EMPTY) + user);

		}
		result = users;

		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}

		done = true;

	}

	/**
	 * Sends the agent id, the number of args and each arg, then waits a second before reading the
	 * status.
	 */
	private void handleJob(EncryptedInputStream is, EncryptedOutputStream os)
			throws IOException, InterruptedException {

		os.writeEncryptedString(command);
		os.writeEncryptedString(agentId);

		os.writeInt(args.length);

		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			os.writeEncryptedString(arg);
		}

		// Only RuntimeException is caught; an InterruptedException from the sleep propagates up to
		// runExchange and counts as failure.
		try {
			Thread.sleep(1000);
		} catch (RuntimeException e) {
		}

		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;

			FileLogger.log(3, StringDecoder.decode(EMPTY));
		} else {
			FileLogger.log(3, StringDecoder.decode(EMPTY));
		}

		done = true;

	}

	/**
	 * Streams the server's policy data into a new local file; the File becomes the result only
	 * when the status matches.
	 */
	private void handleGetPolicies(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		os.writeEncryptedString(command);

		// The announced size is read to keep the stream aligned; saveToFile is what consumes the
		// content.
		long size = is.readLong();
		// The path is relative, so the file lands in the working directory, with the current time
		// in milliseconds keeping names distinct between calls.
		File tempf = new File(StringDecoder.decode(EMPTY) + System.currentTimeMillis());
		is.saveToFile(tempf.getCanonicalPath());

		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
			result = tempf;
		}

		done = true;

	}

	/**
	 * Same triple layout and count rule as handleDeletePolicy, under the command in the field.
	 */
	private void handleAssignmentTreeUpdate(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		os.writeEncryptedString(command);
		int increment = 3;
		int argCount = args.length;

		os.writeInt(argCount / increment);

		for (int i = 0; i < argCount; i = i + increment) {
			String first = args[i];
			String second = args[i + 1];
			String third = args[i + 2];

			os.writeEncryptedString(first);
			os.writeEncryptedString(second);
			os.writeEncryptedString(third);
		}

		result = is.readEncryptedString();
		String status = is.readEncryptedString();
		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}

		done = true;

	}

	/**
	 * Returns 0 to let dispatch run; sign-on failures are thrown as RuntimeException instead of
	 * returned as a code.
	 */
	public int handshake(String command, EncryptedOutputStream os,
			EncryptedInputStream is) throws IOException {
		int errorCode = 0;
		// The server's opening string is compared ignoring case.
		if (command.equalsIgnoreCase(StringDecoder.decode(EMPTY))) {
			// sign on
			os.writeEncryptedString(userName);

			{
				// Any prompt other than the expected one aborts before the password is sent.
				String prompt = is.readEncryptedString();
				if (!prompt.equalsIgnoreCase(StringDecoder.decode(EMPTY))) {
					throw new RuntimeException(StringDecoder.decode(EMPTY));
				}
			}
			os.writeEncryptedString(password);

			String status = is.readEncryptedString();
			// The server's status text becomes the exception message, so it appears in the error
			// log written by runExchange.
			if (!status.equals(StringDecoder.decode(EMPTY))) {
				throw new RuntimeException(status);
			}
		}

		else if (command.equalsIgnoreCase(StringDecoder.decode(EMPTY))) {
			FileLogger.log(1, StringDecoder.decode(EMPTY));

			errorCode = 7;
		}

		return errorCode;
	}

	/**
	 * Sends the agent id and exactly one item; only items[0] is used, so items must be set and
	 * non-empty.
	 */
	private void handleUpdateAction(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		os.writeEncryptedString(command);
		os.writeEncryptedString(agentId);
		Handler item = items[0];
		item.handle(os);

		result = is.readEncryptedString();
		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}
		done = true;

	}

	/**
	 * Sends policy and group ids from args and receives a counted list of version strings.
	 */
	protected void handleGetVersions(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		String policyId = args[0];
		String groupId = args[1];
		os.writeEncryptedString(command);
		os.writeEncryptedString(policyId);
		os.writeEncryptedString(groupId);

		int verCount = is.readInt();

		ArrayList versionList = new ArrayList();

		for (int i = 0; i < verCount; i++) {
			String version = is.readEncryptedString();

			versionList.add(version);
		}

		// Sorting happens before the status is read, with ReverseRankComparator defining the
		// order.
		Collections.sort(versionList, new ReverseRankComparator());

		String status = is.readEncryptedString();
		if (status.equals(StringDecoder.decode(EMPTY))) {
			// A matching status with zero versions still sets result to the empty list but reports
			// failure.
			if (verCount == 0) {
				success = false;
			} else {
				success = true;
			}
			result = versionList;
		}

		done = true;

	}

	/**
	 * Sends the agent id and the annotation text from args[0], then reads a single status.
	 */
	private void handlePutAnnot(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		os.writeEncryptedString(command);
		os.writeEncryptedString(agentId);

		String text = args[0];

		os.writeEncryptedString(text);

		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}

		done = true;

	}

	/**
	 * Commands without a branch read and write nothing here, so runExchange goes straight to EXIT
	 * and returns success as false.
	 */
	protected void dispatch(EncryptedInputStream is, EncryptedOutputStream os)
			throws IOException, InterruptedException {
		FileLogger.log(1, command + StringDecoder.decode(EMPTY));

		if (command.equals(CMD_JOB)) {
			handleJob(is, os);
		} else if (command.equals(CMD_GET_AGENT_CARDS)) {

		} else if (command.equals(CMD_GET_POLICIES)) {
			handleGetPolicies(is, os);
		} else if (command.equals(CMD_GET_ASSIGNMENTS)) {

		} else if (command.equals(CMD_GET_ALL_ASSIGNMENTS)) {
			handleGetAllAssignments(is, os);
		} else if (command.equals(CMD_GET_FILE)) {
			handleGetFile(is, os);
		} else if (command.equals(CMD_UPDATE_POLICY)) {
			handleUpdatePolicy(is, os);
		} else if (command.equals(CMD_POLICY_TREE_UPDATE)) {
			handlePolicyTreeUpdate(is, os);
		} else if (command.equals(CMD_ASSIGNMENT_TREE_UPDATE)) {
			handleAssignmentTreeUpdate(is, os);
		} else if (command.equals(CMD_DELETE_POLICY)) {
			handleDeletePolicy(is, os);
		} else if (command.equals(CMD_DEPLOY)) {
			// All four deploy and undeploy commands share this handler; the command name it writes
			// tells the server which one is meant.
			handleDeployPairs(is, os);
		} else if (command.equals(CMD_DEPLOY_DELAYED)) {
			handleDeployPairs(is, os);
		} else if (command.equals(CMD_UNDEPLOY)) {
			handleDeployPairs(is, os);
		} else if (command.equals(CMD_UNDEPLOY_DELAYED)) {
			handleDeployPairs(is, os);
		} else if (command.equals(CMD_ACKN_MSG)) {
			handleMessage(is, os);
		} else if (command.equals(CMD_ARCH_MSG)) {
			handleMessage(is, os);
		} else if (command.equals(CMD_DELETE_MSG)) {
			handleMessage(is, os);
		} else if (command.equals(CMD_GET_ASSIGNED)) {
			handleGetAssigned(is, os);
		} else if (command.equals(CMD_GET_ACTIONS)) {

		} else if (command.equals(CMD_UPDATE_ACTION)) {
			handleUpdateAction(is, os);
		} else if (command.equals(CMD_REFRESH_ACKN_MESSAGES)) {
			// The command is replaced before handleAckIds writes it, so the server receives EMPTY
			// as the command string and the final log line shows EMPTY too.
			command = EMPTY;
			handleAckIds(is, os);
		} else if (command.equals(CMD_GET_ACKN_IDS)) {
			handleGetAckIds(is, os);
		} else if (command.equals(CMD_GET_ACKN_IDSA)) {
			handleAckIds(is, os);
		} else if (command.equals(CMD_GET_HELPS)) {
			handleGetHelps(is, os);
		} else if (command.equals(CMD_GET_VERSIONS)) {
			handleGetVersions(is, os);
		} else if (command.equals(CMD_GET_USERS)) {
			handleGetUsers(is, os);
		} else if (command.equals(CMD_GET_USER_ROLES)) {
			handleGetUserRoles(is, os);
		} else if (command.equals(CMD_GET_UI_ITEMS)) {
			handleGetUiItems(is, os);
		} else if (command.equals(CMD_GET_USER_ROLE)) {
			handleGetUserRole(is, os);
		} else if (command.equals(CMD_GET_PROCESS_USER)
				|| command.equals(CMD_GET_PROCESS_USER_ROLE)
				|| command.equals(CMD_PROCESS_AGENT)) {
			// These three commands share one item-based request format.
			handleProcessUserItems(is, os);
		} else if (command.equals(CMD_GET_ANNOT)) {
			handleGetAnnot(is, os);

		} else if (command.equals(CMD_PUT_ANNOT)) {
			handlePutAnnot(is, os);
		} else if (command.equals(CMD_UPDATE_ACTION_TREE)) {
			handleUpdateActionTree(is, os);
		} else if (command.equals(CMD_PUT_FILE)) {
			handlePutFile(is, os);
		} else if (command.equals(CMD_DELETE_FILE)) {
			handleDeleteFile(is, os);
		} else if (command.equals(CMD_RENAME_FILE)) {
			handleRenameFile(is, os);

		} else if (command.equals(CMD_CREATE_FILE)) {
			handleCreateFile(is, os);
		} else if (command.equals(CMD_CREATE_FOLDER)) {
			handleCreateFolder(is, os);
		} else if (command.equals(CMD_RENAME_PKG)) {
			handleRenameFile(is, os);
		} else if (command.equals(CMD_DEPLOYMENT_TRIGGER)) {
			handleDeploymentTrigger(is, os);
		} else if (command.equals(CMD_DEPLOYMENT_CANCEL)) {
			handleDeployCancel(is, os);
		}

	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * Compares canonical paths, so links and ".." segments are resolved first; for example base
	 * /data/out with target /data/out/../x yields /data/x and fails.
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/outside/f from matching the base
		// /data/out by plain prefix.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	private void extractZip(File fullZip) {

		try {

			ZipInputStream zis = new ZipInputStream(new FileInputStream(fullZip));

			ZipEntry ze = null;
			String fname = EMPTY;
			int size = 0;

			while ((ze = zis.getNextEntry()) != null) {

				fname = ze.getName();
				File nf = new File(fullZip.getParent(), fname);
				if (!isWithin(fullZip.getAbsoluteFile().getParentFile(), nf)) {
					throw new IOException(fname);
				}

				OutputStream fos = new FileOutputStream(nf);

				byte[] bb = new byte[1024];

				while (true)
					if ((size = zis.read(bb)) > 0)
						fos.write(bb, 0, size);
					else
						break;

				fos.close();
			}

			zis.close();

		} catch (IOException e) {
			FileLogger.log(3, EMPTY, e);
		}
	}

	private void handleSchedule(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException {

		os.writeEncryptedString(command);
		os.writeEncryptedString(args[0]);
		os.writeEncryptedString(args[1]);

		int number = Integer.parseInt(args[2]);

		os.writeInt(number);

		result = is.readEncryptedString();
		is.readEncryptedString();
		success = true;

	}

	/**
	 * Sends the agent id and args as key and value pairs, preceded by the pair count.
	 */
	private void handleDeployPairs(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		os.writeEncryptedString(command);

		os.writeEncryptedString(agentId);

		int argCount = args.length;

		// Integer division drops an odd last element from the count; five args give 2.
		int pairs = argCount / 2;

		FileLogger.log(5, StringDecoder.decode(EMPTY) + pairs);

		os.writeInt(pairs);

		// args must have even length; with an odd length this loop reads one past the end and
		// throws.
		for (int i = 0; i < argCount; i = i + 2) {
			String first = args[i];
			String second = args[i + 1];

			os.writeEncryptedString(first);
			os.writeEncryptedString(second);

		}

		result = is.readEncryptedString();
		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		} else {
			success = false;
		}

		done = true;

	}

	/**
	 * Records arrive one by one, each preceded by a true flag, and a false flag ends the list.
	 */
	private void handleGetAllAssignments(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		os.writeEncryptedString(command);

		ArrayList arrayList = new ArrayList();

		while (is.readBoolean()) {

			AgentRecord rec = new AgentRecord();

			// The list stores the value returned by request, not the AgentRecord itself.
			arrayList.add(rec.request(is));

		}

		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;

			result = arrayList;
		}

		done = true;

	}

	/**
	 * Same layout as handleDeployCancel: a count of agent ids then each id, answered by one
	 * string. done and result are left as they were.
	 */
	private void handleDeploymentTrigger(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException {

		os.writeEncryptedString(command);

		os.writeInt(args.length);

		for (int i = 0; i < args.length; i++) {
			String agentId = args[i];
			os.writeEncryptedString(agentId);
		}

		String ackn = is.readEncryptedString();
		if (ackn.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}

	}

	/**
	 * A counted list of categories, each read by Category.request into a fresh map.
	 */
	private void handleGetUiItems(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {
		ArrayList categories = new ArrayList();

		os.writeEncryptedString(command);

		int categoryCount = is.readInt();

		for (int i = 0; i < categoryCount; i++) {

			Category category = new Category(
					new HashMap<>());

			category.request(is);

			categories.add(category);

			FileLogger.log(5, StringDecoder.decode(EMPTY) + category);

		}
		result = categories;

		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}

		done = true;

	}

	/**
	 * Sends the agent id and reads a counted list of annotation strings, which becomes the result
	 * even if the status check fails.
	 */
	private void handleGetAnnot(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		os.writeEncryptedString(command);
		os.writeEncryptedString(agentId);
		int num = is.readInt();

		ArrayList alist = new ArrayList();

		for (int i = 0; i < num; i++) {

			String annotation = is.readEncryptedString();
			alist.add(annotation);

		}
		result = alist;
		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}

		done = true;

	}

	/**
	 * Sends the agent id, then the count and each string of args.
	 */
	private void handleUpdateActionTree(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		os.writeEncryptedString(command);

		os.writeEncryptedString(agentId);

		os.writeInt(args.length);

		for (int i = 0; i < args.length; i++) {
			String file = args[i];
			os.writeEncryptedString(file);
		}

		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}

		done = true;

	}

	/**
	 * Sends the bytes of the local file named in args[0]; no length is written before them here,
	 * unlike handleUpdatePolicy.
	 */
	private void handlePutFile(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException {
		os.writeEncryptedString(CMD_PUT_FILE);
		os.writeEncryptedString(agentId);

		String filename = args[0];

		FileInputStream fis = new FileInputStream(filename);
		os.writeStream(fis);
		fis.close();

		String status = is.readEncryptedString();
		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}
		done = true;

	}

	/**
	 * Reads a counted list of key and value strings; a repeated key keeps its last value because
	 * HashMap.put replaces it.
	 */
	private void handleGetHelps(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		os.writeEncryptedString(command);

		HashMap<String, String> map = new HashMap<>();

		int size = is.readInt();

		for (int i = 0; i < size; i++) {
			String key = is.readEncryptedString();
			String val = is.readEncryptedString();
			map.put(key, val);
		}

		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
			result = map;
		}

		done = true;

	}

	/**
	 * Resets success before the exchange; items keeps whatever an earlier sendWithItems stored.
	 */
	public boolean sendWithArgs(String command, String agent, String[] args) {
		this.command = command;
		this.agentId = agent;
		this.args = args;
		this.success = false;
		return runExchange();
	}

	/**
	 * Joins all args into one string with the decoded separator between them and sends it as a
	 * single field.
	 */
	private void handleMessage(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		os.writeEncryptedString(command);

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			sb.append(arg);
			// The separator goes only between elements, so three args give two separators and none
			// at the end.
			if (i < (args.length - 1)) {
				sb.append(StringDecoder.decode(EMPTY));
			}
		}

		os.writeEncryptedString(sb.toString());

		result = is.readEncryptedString();

		FileLogger.log(5, command + StringDecoder.decode(EMPTY) + result);

		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		} else {
			success = false;
		}

		done = true;

	}

	/**
	 * Message ids arrive one per true flag until a false flag; the list is the result whatever the
	 * status says.
	 */
	private void handleGetAckIds(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		os.writeEncryptedString(command);

		ArrayList alist = new ArrayList();
		String msgId = null;
		while (is.readBoolean()) {

			// receive ids
			msgId = is.readEncryptedString();

			alist.add(msgId);

		}
		result = alist;

		String status = is.readEncryptedString();
		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}

		done = true;

	}

	/**
	 * Writes the constant command name and the agent id; the server's status is the whole reply.
	 */
	private void handleDeleteFile(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException {
		os.writeEncryptedString(CMD_DELETE_FILE);
		os.writeEncryptedString(agentId);

		String status = is.readEncryptedString();
		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}
		done = true;
	}

	/**
	 * The type depends on the command: a List, a File, a HashMap, a String, or null when the
	 * handler set nothing.
	 */
	public Object getResult() {
		return result;
	}

	/**
	 * A counted list of roles, each created by Role.create and filled by its request method.
	 */
	private void handleGetUserRoles(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {

		ArrayList roles = new ArrayList();

		os.writeEncryptedString(command);

		int roleCount = is.readInt();

		for (int i = 0; i < roleCount; i++) {

			Role role = Role.create();
			role.request(is);
			roles.add(role);

			FileLogger.log(5, StringDecoder.decode(EMPTY) + role);

		}
		result = roles;

		String status = is.readEncryptedString();

		if (status.equals(StringDecoder.decode(EMPTY))) {
			success = true;
		}

		done = true;

	}

	/**
	 * Downloads one file named by the server into args[2], recreating any directories given in the
	 * server's file name.
	 */
	private void handleGetFile(EncryptedInputStream is,
			EncryptedOutputStream os) throws IOException, InterruptedException {
		String tab = args[0];
		String group = args[1];
		String outDir = args[2];

		os.writeEncryptedString(CMD_GET_FILE);

		os.writeEncryptedString(tab);
		os.writeEncryptedString(group);

		String filename = is.readEncryptedString();
		long fileSize = is.readLong();

		File savedFile = null;
		if (fileSize >= 0) {

			FileLogger.log(5, StringDecoder.decode(EMPTY) + filename
					+ StringDecoder.decode(EMPTY) + fileSize);

			String baseDir = EMPTY;
			// Splits at the last slash, for example "/a/b/c.txt" gives directory "a/b" after the
			// leading slash is stripped, and file name "c.txt".
			if (filename.indexOf('/') != -1) {
				int pos = filename.lastIndexOf('/');
				baseDir = filename.substring(0, pos);
				filename = filename.substring(pos + 1);
				if (baseDir.startsWith("/"))
					baseDir = baseDir.substring(1);

			}

			// Ensures the output directory ends with a separator so that concatenating baseDir
			// forms a path under it.
			if (!(outDir.endsWith("/")
					|| outDir.endsWith(StringDecoder.decode(EMPTY)))) {
				outDir = outDir + "/";
			}

			File d = new File(outDir + baseDir);
			File f = new File(d, filename);
			// Containment is checked before mkdirs, so no directory is created for a name that
			// points outside outDir.
			if (!isWithin(new File(outDir), f)) {
				throw new IOException(filename);
			}
			if (!d.exists()) {
				d.mkdirs();
			}

			// A positive size streams content into the file; zero leaves an empty file in place of
			// any old one.
			if (fileSize > 0) {
				is.saveToFile(f.getCanonicalPath());
			} else {
				f.delete();
				f.createNewFile();
			}

			savedFile = f;

		} else {
			FileLogger.log(5, StringDecoder.decode(EMPTY) + tab
					+ StringDecoder.decode(EMPTY) + group);

		}

		String status = is.readEncryptedString();
		if (status.equals(StringDecoder.decode(EMPTY))) {
			// A negative size means no file was sent; the result is then null and success false
			// even with a matching status.
			if (fileSize < 0) {
				success = false;
			} else {
				success = true;
			}
			result = savedFile;
		}
		done = true;

	}
}
