// Stand-in for the BOOM server, the maker's own server that AgentClient talks to; it is no rebuild of it.
// It listens on this machine at Constants.portAgent, runs the sign-on that AgentClient.handshake expects
// and answers each command of AgentClient.dispatch in the form the client reads, from a small in-memory
// state, over the project's own encrypted streams and Handler classes.
package com.britevio.boom.server;

import com.britevio.alarm.ActionSettings;
import com.britevio.alarm.AgentRecord;
import com.britevio.alarm.Category;
import com.britevio.alarm.Constants;
import com.britevio.alarm.Handler;
import com.britevio.alarm.Role;
import com.britevio.alarm.TextCodec;
import com.britevio.alarm.User;
import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class BoomServer {

	/** the sign-on word, prompt and OK status that the client compares with: hidden words, empty here */
	private static final String WORD = StringDecoder.decode("");

	public final List<User> users = new ArrayList<User>();
	public final List<Role> roles = new ArrayList<Role>();
	public final List<Category> categories = new ArrayList<Category>();
	public final List<AgentRecord> assignments = new ArrayList<AgentRecord>();
	public final List<ActionSettings> actions = new ArrayList<ActionSettings>();
	public final Map<String, List<String>> versions = new LinkedHashMap<String, List<String>>();
	public final Map<String, String> helps = new LinkedHashMap<String, String>();
	public final Map<String, List<String>> annotations = new LinkedHashMap<String, List<String>>();
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	/** the id lists of ACKN_MSG, ARCH_MSG and DELETE_MSG, and the argument lists of the other updates, by command */
	public final Map<String, List<String>> updates = new LinkedHashMap<String, List<String>>();

	private ServerSocket serverSocket;

	/** starts answering on this machine at the given port, one connection after the other */
	public void start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try (Socket socket = serverSocket.accept()) {
					serve(socket);
				} catch (IOException | RuntimeException e) {
					// the client went away or sent what it should not: wait for the next one
				}
			}
		}, "BoomServer");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	private void serve(Socket socket) throws IOException {
		EncryptedOutputStream out = new EncryptedOutputStream(socket.getOutputStream());
		EncryptedInputStream in = new EncryptedInputStream(socket.getInputStream());
		out.writeEncryptedString(WORD);
		String login = in.readEncryptedString();
		out.writeEncryptedString(WORD);
		String password = in.readEncryptedString();
		if (!signOn(login, password)) {
			out.writeEncryptedString("SIGN-ON REFUSED");
			return;
		}
		out.writeEncryptedString(WORD);
		String command;
		while (!(command = in.readEncryptedString()).equals("EXIT")) {
			answer(command, in, out);
		}
	}

	private synchronized boolean signOn(String login, String password) {
		for (User user : users) {
			if (user.login.equalsIgnoreCase(login) && TextCodec.encodeOffset(user.password).equals(password)) {
				return true;
			}
		}
		return false;
	}

	private synchronized void answer(String command, EncryptedInputStream in, EncryptedOutputStream out) throws IOException {
		switch (command) {
		case "GET_USERS":
			writeAll(out, users);
			break;
		case "GET_USERROLES":
			writeAll(out, roles);
			break;
		case "GET_UITEMS":
			writeAll(out, categories);
			break;
		case "GET_USERRole": {
			String roleId = in.readEncryptedString();
			Role found = null;
			for (Role role : roles) {
				if (role.getId().equals(roleId)) {
					found = role;
				}
			}
			if (found == null) {
				out.writeEncryptedString("NO ROLE " + roleId);
				out.writeEncryptedString("NO ROLE " + roleId);
			} else {
				out.writeEncryptedString(WORD);
				found.handle(out);
				out.writeEncryptedString(WORD);
			}
			break;
		}
		case "GET_ALL_ASSIGNMENTS":
			for (AgentRecord record : assignments) {
				out.writeBoolean(true);
				record.handle(out);
			}
			out.writeBoolean(false);
			out.writeEncryptedString(WORD);
			break;
		case "GETASSIGNED": {
			String agentId = in.readEncryptedString();
			List<AgentRecord> assigned = assignmentsOf(agentId);
			if (assigned.isEmpty()) {
				out.writeEncryptedString(WORD);
				break;
			}
			out.writeEncryptedString(agentId);
			out.writeInt(assigned.size());
			for (AgentRecord record : assigned) {
				out.writeEncryptedString(record.getUuidText());
				out.writeEncryptedString(record.getName());
			}
			out.writeEncryptedString(assigned.get(0).getUuidText());
			out.writeInt(0);
			out.writeEncryptedString("");
			out.writeInt(0);
			out.writeEncryptedString("");
			break;
		}
		case "GET_VERSIONS": {
			String policyId = in.readEncryptedString();
			in.readEncryptedString();
			writeStrings(out, versions.getOrDefault(policyId, Collections.<String>emptyList()));
			out.writeEncryptedString(WORD);
			break;
		}
		case "GET_HELPS":
			out.writeInt(helps.size());
			for (Map.Entry<String, String> help : helps.entrySet()) {
				out.writeEncryptedString(help.getKey());
				out.writeEncryptedString(help.getValue());
			}
			out.writeEncryptedString(WORD);
			break;
		case "GET_ANNOT":
			writeStrings(out, annotations.getOrDefault(in.readEncryptedString(), Collections.<String>emptyList()));
			out.writeEncryptedString(WORD);
			break;
		case "PUT_ANNOT": {
			String agentId = in.readEncryptedString();
			annotations.computeIfAbsent(agentId, key -> new ArrayList<String>()).add(in.readEncryptedString());
			out.writeEncryptedString(WORD);
			break;
		}
		case "ACKN_MSG":
		case "ARCH_MSG":
		case "DELETE_MSG": {
			String ids = in.readEncryptedString();
			record(command, ids);
			out.writeEncryptedString(ids);
			out.writeEncryptedString(WORD);
			break;
		}
		case "GET_ACKN_IDS":
			for (String ids : updates.getOrDefault("ACKN_MSG", Collections.<String>emptyList())) {
				out.writeBoolean(true);
				out.writeEncryptedString(ids);
			}
			out.writeBoolean(false);
			out.writeEncryptedString(WORD);
			break;
		case "":
		case "GET_ACKN_IDSA":
			out.writeEncryptedString(String.join(WORD, updates.getOrDefault("ACKN_MSG", Collections.<String>emptyList())));
			out.writeEncryptedString(WORD);
			break;
		case "GETFILE": {
			String tab = in.readEncryptedString();
			String name = in.readEncryptedString() + "/" + tab;
			byte[] data = files.get(name);
			out.writeEncryptedString(data == null ? "" : name);
			out.writeLong(data == null ? -1 : data.length);
			if (data != null && data.length > 0) {
				out.writeBlock(data);
			}
			out.writeEncryptedString(WORD);
			break;
		}
		case "GETPOLICIES": {
			byte[] data = files.getOrDefault("policies", new byte[0]);
			out.writeLong(data.length);
			if (data.length > 0) {
				out.writeBlock(data);
			} else {
				out.writeInt(-1);
			}
			out.writeEncryptedString(WORD);
			break;
		}
		case "PUT_FILE": {
			String agentId = in.readEncryptedString();
			files.put(agentId, readStream(in));
			out.writeEncryptedString(WORD);
			break;
		}
		case "UPDATEPOLICY": {
			String policyId = in.readEncryptedString();
			String group = in.readEncryptedString();
			String name = in.readEncryptedString();
			in.readEncryptedString();
			in.readLong();
			files.put(group + "/" + name, readStream(in));
			out.writeEncryptedString(policyId);
			out.writeEncryptedString(WORD);
			break;
		}
		case "CREATE_FILE":
		case "CREATE_FOLDER":
			files.putIfAbsent(in.readEncryptedString(), new byte[0]);
			out.writeEncryptedString(WORD);
			break;
		case "DELETE_FILE":
			out.writeEncryptedString(files.remove(in.readEncryptedString()) == null ? "NO FILE" : WORD);
			break;
		case "RENAME_FILE":
		case "RENAME_PKG": {
			byte[] data = files.remove(in.readEncryptedString());
			String newName = in.readEncryptedString();
			if (data != null) {
				files.put(newName, data);
			}
			out.writeEncryptedString(data == null ? "NO FILE" : WORD);
			break;
		}
		case "UPDATEACTION": {
			in.readEncryptedString();
			ActionSettings action = ActionSettings.createDefault();
			action.request(in);
			actions.add(action);
			out.writeEncryptedString(action.sessionId);
			out.writeEncryptedString(WORD);
			break;
		}
		case "GET_ProcessUSER":
			in.readEncryptedString();
			for (int count = in.readInt(); count > 0; count--) {
				users.add((User) new User().request(in));
			}
			out.writeEncryptedString(WORD);
			break;
		case "GET_ProcessUSERROLE":
			in.readEncryptedString();
			for (int count = in.readInt(); count > 0; count--) {
				roles.add((Role) Role.create().request(in));
			}
			out.writeEncryptedString(WORD);
			break;
		case "ProcessAGENT":
			in.readEncryptedString();
			for (int count = in.readInt(); count > 0; count--) {
				assignments.add((AgentRecord) new AgentRecord().request(in));
			}
			out.writeEncryptedString(WORD);
			break;
		case "JOB":
		case "UPDATEACTIONTREE":
			record(command, in.readEncryptedString() + ":" + String.join(",", readStrings(in, in.readInt())));
			out.writeEncryptedString(WORD);
			break;
		case "DEPLOY":
		case "DEPLOY_DELAYED":
		case "UNDEPLOY":
		case "UNDEPLOY_DELAYED": {
			String agentId = in.readEncryptedString();
			String pairs = String.join(",", readStrings(in, 2 * in.readInt()));
			record(command, agentId + ":" + pairs);
			out.writeEncryptedString(pairs);
			out.writeEncryptedString(WORD);
			break;
		}
		case "POLICYTREEUPDATE":
		case "ASSIGNMENTTREEUPDATE":
		case "DELETEPOLICY": {
			String arguments = String.join(",", readStrings(in, command.equals("POLICYTREEUPDATE") ? 3 : 3 * in.readInt()));
			record(command, arguments);
			out.writeEncryptedString(arguments);
			out.writeEncryptedString(WORD);
			break;
		}
		case "DEPLOYMENT_TRIGGER":
		case "DEPLOYMENT_CANCEL": {
			List<String> agentIds = readStrings(in, in.readInt());
			record(command, String.join(",", agentIds));
			String status = WORD;
			for (String agentId : agentIds) {
				if (assignmentsOf(agentId).isEmpty()) {
					status = "NO ASSIGNMENT " + agentId;
				}
			}
			out.writeEncryptedString(status);
			break;
		}
		default:
			throw new IOException("unknown command " + command);
		}
	}

	private List<AgentRecord> assignmentsOf(String agentId) {
		List<AgentRecord> assigned = new ArrayList<AgentRecord>();
		for (AgentRecord record : assignments) {
			if (record.getAgentId().equals(agentId)) {
				assigned.add(record);
			}
		}
		return assigned;
	}

	private void record(String command, String text) {
		updates.computeIfAbsent(command, key -> new ArrayList<String>()).add(text);
	}

	private static void writeAll(EncryptedOutputStream out, List<? extends Handler> items) throws IOException {
		out.writeInt(items.size());
		for (Handler item : items) {
			item.handle(out);
		}
		out.writeEncryptedString(WORD);
	}

	private static void writeStrings(EncryptedOutputStream out, List<String> texts) throws IOException {
		out.writeInt(texts.size());
		for (String text : texts) {
			out.writeEncryptedString(text);
		}
	}

	private static List<String> readStrings(EncryptedInputStream in, int count) throws IOException {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			texts.add(in.readEncryptedString());
		}
		return texts;
	}

	/** reads the length-prefixed blocks that EncryptedOutputStream.writeStream sends, up to its -1 */
	private static byte[] readStream(EncryptedInputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int length = in.readInt(); length != -1; length = in.readInt()) {
			byte[] block = new byte[length];
			in.readFully(block);
			data.write(block);
		}
		return data.toByteArray();
	}

	/** java com.britevio.boom.server.BoomServer LOGIN PASSWORD: serves that one user until stopped */
	public static void main(String[] args) throws Exception {
		BoomServer server = new BoomServer();
		User user = User.create();
		user.login = args[0].toLowerCase();
		user.password = args[1];
		server.users.add(user);
		server.start(Constants.portAgent);
		System.out.println("BOOM server stand-in on localhost:" + Constants.portAgent);
		Thread.currentThread().join();
	}
}
