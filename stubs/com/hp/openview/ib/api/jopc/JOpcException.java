// Stand-in for the OVO management server's Java API (not served by any registry):
// the error its calls raise.
package com.hp.openview.ib.api.jopc;

public class JOpcException extends Exception {

	public JOpcException(String message) {
		super(message);
	}
}
