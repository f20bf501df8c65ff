// Stand-in for the OVO management server's Java API (not served by any registry):
// a connection to the management server, kept as its two settings.
package com.hp.openview.ib.api.jopc;

public class JOpcConnection {

	private final String server;
	private final String user;

	public JOpcConnection(String server, String user) {
		this.server = server;
		this.user = user;
	}

	@Override
	public String toString() {
		return server + "/" + user;
	}
}
