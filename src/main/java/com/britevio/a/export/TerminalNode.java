/*
 * A FileNode subtype that collectLeaves skips and that flatten descends into.
 */
package com.britevio.a.export;

public class TerminalNode extends FileNode {
	
	public TerminalNode(TreeItem ti, String srcPath, String srcTitle) {
		super(ti, srcPath, srcTitle);
	}
}
