/*
 * Integration tests for AgentClient against an in-process BoomServer, which is started on a free
 * port before each test and stopped after it. Each sendWithArgs or sendWithItems call needs a
 * valid sign-on, sends one command and returns whether the server accepted it; getResult then
 * holds the reply, which can be a list, a downloaded File or a single value. The server's users,
 * files, assignments, versions, updates and actions fields serve both as fixture data and as a
 * record of what the client changed.
 */
package com.britevio.boom.ovo;

import static org.junit.jupiter.api.Assertions.*;

import com.britevio.alarm.ActionSettings;
import com.britevio.alarm.AgentRecord;
import com.britevio.alarm.Constants;
import com.britevio.alarm.Handler;
import com.britevio.alarm.User;
import com.britevio.boom.server.BoomServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentClientTest {

	BoomServer server = new BoomServer();

	/**
	 * Binding port 0 lets the system choose an unused port, which is released when the socket
	 * closes so the server can bind it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static User user(String login, String password) {
		User user = User.create();
		user.login = login;
		user.password = password;
		return user;
	}

	@BeforeEach
	void start() throws Exception {
		// Constants.portAgent is a static that the client reads to find the server, so it must
		// hold the same port the server listens on.
		Constants.portAgent = freePort();
		server.users.add(user("ann", "secret"));
		server.users.add(user("bob", "other"));
		server.start(Constants.portAgent);
	}

	@AfterEach
	void stop() throws Exception {
		server.stop();
	}

	@Test
	void asksTheServerForListsFilesAndMessages(@TempDir Path dir) throws Exception {
		// The login "Ann" signs on as the stored "ann", so its case does not matter for sign-on.
		AgentClient client = new AgentClient("localhost", "Ann", "secret");
		assertTrue(client.sendWithArgs(AgentClient.CMD_GET_USERS, null, null));
		List<?> users = (List<?>) client.getResult();
		assertEquals(2, users.size());
		// Users come back in the order they were added, ann first and bob second.
		assertEquals("bob", ((User) users.get(1)).login);

		server.files.put("linux/disk.pol", "policy text".getBytes());
		// GETFILE takes the file name, the platform folder and a target folder; the server finds
		// "linux/disk.pol", the client saves it in the target folder and returns that File, and a
		// missing file makes the call return false.
		assertTrue(client.sendWithArgs("GETFILE", null, new String[] { "disk.pol", "linux", dir + "/" }));
		assertEquals("policy text", Files.readString(((File) client.getResult()).toPath()));
		assertFalse(client.sendWithArgs("GETFILE", null, new String[] { "none.pol", "linux", dir + "/" }));
		server.files.put("policies", "all policies".getBytes());
		assertTrue(client.sendWithArgs(AgentClient.CMD_GET_POLICIES, null, null));
		// its file name is hidden, with the time behind it, in the working folder
		File policies = (File) client.getResult();
		try {
			assertEquals("all policies", Files.readString(policies.toPath()));
		} finally {
			policies.delete();
		}

		// The two ids are joined with the separator before sending, so the server stores them as a
		// single update entry.
		assertTrue(client.sendWithArgs(AgentClient.CMD_ACKN_MSG, null, new String[] { "id-1", "id-2" }));
		// the id separator is hidden (empty)
		assertEquals(List.of("id-1id-2"), server.updates.get("ACKN_MSG"));
		assertTrue(client.sendWithArgs(AgentClient.CMD_GET_ACKN_IDS, null, null));
		assertEquals(List.of("id-1id-2"), client.getResult());
		// CMD_GET_ACKN_IDSA splits the reply again, so joining its parts gives back the stored
		// text.
		assertTrue(client.sendWithArgs(AgentClient.CMD_GET_ACKN_IDSA, null, null));
		// split at the hidden (empty) separator, the ids come back a character each
		assertEquals("id-1id-2", String.join("", (List<String>) client.getResult()));

		AgentRecord assigned = AgentRecord.create("agent-1", "a1", "ann", "t");
		assigned.setName("disk");
		server.assignments.add(assigned);
		assertTrue(client.sendWithArgs(AgentClient.CMD_GET_ASSIGNED, "agent-1", null));
		// An assigned record comes back as a list of its fields, with the name at index 3; an
		// agent with no assignment makes the call fail.
		assertEquals("disk", ((List<?>) client.getResult()).get(3));
		assertFalse(client.sendWithArgs(AgentClient.CMD_GET_ASSIGNED, "agent-2", null));

		ActionSettings action = ActionSettings.createDefault();
		action.call = "restart.sh";
		assertTrue(client.sendWithItems(AgentClient.CMD_UPDATE_ACTION, "agent-1", new Handler[] { action }));
		assertEquals("restart.sh", server.actions.get(0).call);
		// The server keeps the ActionSettings it was sent, and the client's result is the
		// sessionId returned by the update.
		assertEquals(action.sessionId, client.getResult());
	}

	@Test
	void deploysOnlyToAssignedAgents() {
		server.assignments.add(AgentRecord.create("agent-1", "a1", "ann", "t"));
		AgentClient client = new AgentClient("localhost", "ann", "secret");
		// A trigger succeeds only if every listed agent is assigned, yet the refused second call
		// is still recorded in updates with its ids joined by commas, and cancel leaves that list
		// unchanged.
		assertTrue(client.sendWithArgs(AgentClient.CMD_DEPLOYMENT_TRIGGER, null, new String[] { "agent-1" }));
		assertFalse(client.sendWithArgs(AgentClient.CMD_DEPLOYMENT_TRIGGER, null, new String[] { "agent-1", "agent-2" }));
		assertTrue(client.sendWithArgs(AgentClient.CMD_DEPLOYMENT_CANCEL, null, new String[] { "agent-1" }));
		assertFalse(client.sendWithArgs(AgentClient.CMD_DEPLOYMENT_CANCEL, null, new String[] { "agent-2" }));
		assertEquals(List.of("agent-1", "agent-1,agent-2"), server.updates.get("DEPLOYMENT_TRIGGER"));
	}

	@Test
	void sortsVersionsNewestFirst() {
		server.versions.put("disk", List.of("1.2", "1.10", "1.9"));
		AgentClient client = new AgentClient("localhost", "bob", "other");
		assertTrue(client.sendWithArgs(AgentClient.CMD_GET_VERSIONS, null, new String[] { "disk", "linux" }));
		// Versions compare part by part as numbers, so 1.10 sorts above 1.9 and 1.2; an unknown
		// name makes the call fail.
		assertEquals(List.of("1.10", "1.9", "1.2"), client.getResult());
		assertFalse(client.sendWithArgs(AgentClient.CMD_GET_VERSIONS, null, new String[] { "cpu", "linux" }));
		assertFalse(client.sendWithArgs(AgentClient.CMD_GET_USER_ROLE, null, new String[] { "no-role" }));
		// A failed call can still leave a result, here the server's reason text.
		assertEquals("NO ROLE no-role", client.getResult());
	}

	@Test
	void failsWithoutSignOnOrServer() throws Exception {
		assertFalse(new AgentClient("localhost", "ann", "wrong").sendWithArgs(AgentClient.CMD_GET_USERS, null, null));
		assertFalse(new AgentClient("localhost", "eve", "secret").sendWithArgs(AgentClient.CMD_GET_USERS, null, null));
		// Nothing listens on a fresh free port, so the connection fails and the call returns false
		// instead of throwing.
		Constants.portAgent = freePort();
		assertFalse(new AgentClient("localhost", "ann", "secret").sendWithArgs(AgentClient.CMD_GET_USERS, null, null));
	}
}
