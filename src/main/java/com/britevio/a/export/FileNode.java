/*
 * A leaf node that adds a file path, an interned title and a validity flag to its TreeNode item.
 * It reports no children and throws on addChild, so TreeNode's searches stop at it and match on
 * its path or base name.
 */
package com.britevio.a.export;

public class FileNode extends TreeNode {
	
	@Override
	public FileNode clone() throws CloneNotSupportedException {
		TreeItem item = getInfo();
		// The copy gets a new SimpleItem with the same name, type and value, plus this node's
		// path, title and valid flag.
		FileNode result = new FileNode(new SimpleItem(item.getName(), item.getType(), item.getValue()),path, title);
		result.valid = valid;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		FileNode f = null;
        if (obj != null && obj instanceof FileNode) {
            // Equal only when both items exist and are equal, and the title and path, joined the
            // same way on each side, also match.
            if ((f = (FileNode)obj).info != null && info != null) {
                if ( f.info.equals(info)) {
                    String otherKey = "" + f.title + unnamed.a.a("") + f.path;
                    String key = "" + title + unnamed.a.a("") + path;
                    result = key.equals(otherKey);
                }
            }
        }
		return result;
	}
	private String path = null;
    private boolean valid = true;
	private String title=null;
    public FileNode(TreeItem ti, String srcPath, String srcTitle) {
		super(ti);
		path = srcPath;
		if (srcTitle != null) {
			title = srcTitle.intern();
		}
    }
	@Override
	public Boolean hasChildren() {return false;	}
    public String getFilePath() {	return path;	}
    public boolean hasPath() {
        Boolean result = false;
        if (path != null) {
            result = true;
        }
        return result;
    }
    public void setTitle(String s) {	title = s.intern();	}
    public String getTitle() {	return title;	}
    @Override
    public void addChild(TreeNode child) { throw new RuntimeException(unnamed.a.a("")); }
    public void setPath(String p) { path = p; }
    public boolean isValid() { return valid; }
    public void setValid(boolean s) { valid = s; }
}
