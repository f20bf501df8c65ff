// Stand-in for the OVO management server's Java API (not served by any registry):
// there is no management server here, so write() shows each message it is given on standard output.
package com.hp.openview.ib.api.jopc;

public class JOpcInterface {

	private boolean opened = false;

	public void open(int mode, String session, int port, int flags) throws JOpcException {
		opened = true;
	}

	public void register(String application, String group, String object, String node, String text,
			long first, long second, String third, String fourth) throws JOpcException {
		if (!opened) {
			throw new JOpcException("register before open");
		}
	}

	public void write(JOpcServerMessage message) throws JOpcException {
		if (!opened) {
			throw new JOpcException("write before open");
		}
		System.out.println("JOpc write: " + message);
	}

	public void close() throws JOpcException {
		opened = false;
	}
}
