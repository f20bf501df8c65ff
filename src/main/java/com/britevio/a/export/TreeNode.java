/*
 * Builds and searches a tree of typed, named nodes whose path is the chain of base names from the
 * root, each preceded by Constants.pathSeparator. buildPath and buildPathNode split a key with
 * separator and create folder nodes for the segments from index 2 on, and FileNode leaves hang
 * below these folders. addChild and addAll keep children sorted case-insensitively by display
 * name. Every attach sets the parent link that getPath and the ancestor searches walk.
 */
package com.britevio.a.export;

import com.britevio.alarm.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class TreeNode implements Cloneable, Comparable {
    // Pattern used to split a key into its path segments
    private static final String separator = unnamed.a.a("") + Constants.pathSeparator + unnamed.a.a("");
    /**
     * Skips split segments 0 and 1. Each later segment reuses the current node's child of that
     * base name, or else creates a folder typed Constants.emptyHost, so segments [s0, s1, a, b]
     * ensure root/a/b. Two or fewer segments change nothing.
     */
    public static void buildPath(String key, TreeNode root) {
		String[] path = key.split(separator);
		if (path.length > 2) {
			TreeNode parent = root;
			for (int i = 2; i < path.length; i++) {
				TreeNode tmp = parent.getChild(path[i]);
				if (tmp == null) {
					tmp = new TreeNode(new SimpleItem(path[i], Constants.emptyHost, null));
					parent.addChild(tmp);
				}
				parent = tmp;
			}
		}
	}
	/**
	 * Appends each reachable FileNode whose file path equals key, in child order. The caller's
	 * list is passed down through the recursion and returned.
	 */
	public ArrayList collectByPath(String key, ArrayList result) {
		if (!(this instanceof FileNode)) {
			Iterator it = children.iterator();
			while (it.hasNext()) {
				result = ((TreeNode)it.next()).collectByPath(key, result);
			}
		} else {
			FileNode t = ((FileNode)this);
			if (t.hasPath()&& key.equals(t.getFilePath())) {
				result.add(this);
			}
		}
		return result;
	}
	/**
	 * Skips subtrees whose path is not a prefix of key and returns the first node whose full path
	 * equals key, ignoring variant, or null.
	 */
	@Deprecated
	public TreeNode findByKey(String key) {
		TreeNode result = null;
		if (key.startsWith(getPath())) {
			if (key.equals(getPath())) {
				result = this;
			} else {
				if (hasChildren()) {
					ArrayList nodes = getChildren();
					for ( int i=0; i<nodes.size(); i++ ) {
						TreeNode tmp = ((TreeNode)nodes.get(i)).findByKey(key);
						if (tmp != null) {
							result = tmp;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	static public ArrayList collectLeaves(Object parent, TreeNode root) {
		ArrayList result = new ArrayList();
		if (!(parent instanceof TerminalNode)) {
            if (!(parent instanceof FileNode)) {
                ArrayList children = ((TreeNode) parent).getChildren();
                Iterator it = children.iterator();
                while (it.hasNext()) {
                    ArrayList tmp = collectLeaves(it.next(), root);
                    result.addAll(tmp);
                }
            } else {
                result.add((FileNode) parent);
            }
        }
		return result;
	}
	/**
	 * Pre-order list of descendants, not including this node. A plain FileNode is added without
	 * descending, while folders and TerminalNodes are added and then followed by their own
	 * flattened children.
	 */
	public ArrayList<TreeNode> flatten() {
		ArrayList result = new ArrayList();
		for ( int i=0; i < children.size(); i++) {
			TreeNode child = ((TreeNode)children.get(i));
			if ( child instanceof FileNode && !(child instanceof TerminalNode)) {
				result.add(child);
			} else {
				result.add(child);
				result.addAll(child.flatten());
			}
		}
		return result;
	}
	public ArrayList getChildren() { return children; }

    public TreeNode(TreeItem ti) {
		super();
		info = ti;
		children = new ArrayList(0);
	}
	public String getUniqueKey() {
		return getBaseName() + unnamed.a.a("") + getVariant();
	}
	public TreeNode getRoot() {
		TreeNode result = this;
		TreeNode parent = this;
		do {
			result = parent;
			parent = parent.parent;
		} while (parent != null);
		return result;
	}
	/**
	 * Reaches every FileNode whose type equals variant and whose base name equals name, and
	 * renames it to path. If its file path ends with name, the part after the last '/' is replaced
	 * by path, so "dir/old" with name "old" and path "new" becomes "dir/new". With no '/',
	 * lastIndexOf gives -1, the prefix is empty and the file path becomes just path.
	 */
	public void rename(String name, String path, String variant) {
      if (!(this instanceof FileNode)) {
          Iterator it = children.iterator();
          while (it.hasNext()) {
              TreeNode child = (TreeNode)it.next();
              child.rename(name, path, variant);
          }
      } else {
          FileNode t = ((FileNode)this);
          if (variant.equals(t.getInfo().getType()) && name.equals(t.getBaseName())) {
              String p = t.getFilePath();
              if (p != null && p.endsWith(""+name)) {
                  String newPrefix = p.substring(0, p.lastIndexOf('/')+1);
                  t.setPath(newPrefix+path);
              }
              t.setName(path);
          }
      }
	}
	public TreeItem getInfo() { return info; }
	/**
	 * Returns the first FileNode, depth-first in child order, whose type equals variant and whose
	 * base name equals path. Folder nodes are never returned.
	 */
	public FileNode findLeaf(String path, String variant) {
		FileNode result = null;

		if (!(this instanceof FileNode)) {
			Iterator it = children.iterator();
			while (it.hasNext()) {
				result = ((TreeNode)it.next()).findLeaf(path,variant);
                if (result != null) { break; }
			}
		} else {
			FileNode t = ((FileNode)this);
			if (variant.equals(t.getInfo().getType()) && path.equals(t.getBaseName())) {
				result = t;
			}
		}
        return result;
	}
	public TreeNode getParent() { return parent; }
	/**
	 * Searches direct children only and returns the first match by base name. Variant is ignored,
	 * so of two same-named children with different types the earlier one wins.
	 */
	public TreeNode getChild(String name) {
		TreeNode result = null;
		Iterator it = children.iterator();
		while (it.hasNext()) {
            TreeNode t = (TreeNode) it.next();
			if (t.getBaseName() != null && t.getBaseName().equals(name)) {
				result = t;
				break;
			}
		}
		return result;
	}
    protected TreeItem info = null;
    /**
     * Raw list of TreeNode. addChild keeps it sorted, while appendChild and linkChild append at
     * the end.
     */
    protected ArrayList children = null;
    protected TreeNode parent = null;
	public void sortChildren() { Collections.sort(children); }
	/**
	 * Any child that findChildByKey finds already has an equal unique key, so a duplicate name and
	 * variant always throws. No sort happens here, which lets addAll sort once at the end.
	 */
	public void appendChild(TreeNode child) {
		if (child == null) { return; }
		TreeNode existing = findChildByKey(child.getBaseName(), child.getVariant());
		if (existing == null || !existing.getUniqueKey().equals(child.getUniqueKey())) {
			children.add(child);
			child.parent = this;
		} else {
			throw new RuntimeException(unnamed.a.a("")+child.getBaseName()+unnamed.a.a("")+getPath());
		}
	}
	public TreeNode findChildByKey(String name, String variant) {
		TreeNode result  = null;
		String key = name+unnamed.a.a("")+variant;
		Iterator it = children.iterator();
		while (it.hasNext()) {
			TreeNode child = (TreeNode)it.next();
			if (key.equals(child.getUniqueKey())) {
				result = child;
				break;
			}
		}
		return result;
	}
	public void sortRecursively() {
		Collections.sort(children);
		for ( int i=0; i < children.size(); i++) {
			TreeNode child = ((TreeNode)children.get(i));
            if (child.hasChildren()) {
				child.sortRecursively();
			}
		}
	}
	/**
	 * Gives "" instead of null when the item or its type is missing, so the variant part of keys
	 * and comparisons is never null.
	 */
	public String getVariant() {
		String result = "";
		if (info != null && info.getType() != null) {
			result = info.getType();
		}
		return result;
	}
	/**
	 * Includes this node. A node whose type equals variant is returned if its name matches, and
	 * its children are not searched either way. Other nodes are searched depth-first.
	 */
	public TreeNode findDescendant(String name, String variant) {
		TreeNode result = null;
		if (!variant.equals(getInfo().getType())) {
			Iterator it = children.iterator();
			while (it.hasNext()) {
                TreeNode child = (TreeNode)it.next();
				result = child.findDescendant(name,variant);
                if (result != null) {
                    break;
                }
			}
		} else {
			if (name.equals(getBaseName()) ) {
				result = this;
			}
		}
		return result;
	}
	/**
	 * Searches descendants only. Each child's name is tested before its subtree is searched, so a
	 * match deep in an earlier branch beats a shallow match in a later branch.
	 */
	public TreeNode findDescendantByName(String name) {
		TreeNode result = null;
		Iterator it = children.iterator();
		while (it.hasNext()) {
            Object rawChild = it.next();
			if (rawChild instanceof TreeNode) {
				TreeNode child = (TreeNode)rawChild;
                if (name.equals(child.getBaseName())) {
                    result = child;
                    break;
                }
                TreeNode innerResult = child.findDescendantByName(name);
                if (innerResult != null) {
                    result = innerResult;
                    break;
                }
			}
		}
		return result;
	}
	/**
	 * Same walk as buildPath, but returns the deepest node reached, or root when there are two or
	 * fewer segments. A candidate node is built at each step and dropped if the child already
	 * exists.
	 */
	public static TreeNode buildPathNode(String path, TreeNode root) {
		TreeNode result = null;
		String[] pathList = path.split(separator);
		result = root;
		if (pathList.length > 2) {
			TreeNode parent = root;
			for (int i = 2; i < pathList.length; i++) {	
				TreeNode tmp = new TreeNode(new SimpleItem(pathList[i], Constants.emptyHost, null));
				TreeNode existing = parent.getChild(pathList[i]);
				if (existing == null) {
					parent.addChild(tmp);
				} else {
					tmp = existing;
				}
				parent = tmp;
			}
			result = parent;
		}
		return result;
	}
    public void setName(String name) { info.setName(name); }
	public void reserve(int count) {
		children.ensureCapacity(count);
	}
	/**
	 * Throws when a child with the same base name and variant already exists. Otherwise it
	 * re-sorts the whole list after every insert. FileNode overrides this to always throw.
	 */
	public void addChild(TreeNode child) {
		if (child == null) { return;}
		TreeNode searchResult = findChildByKey(child.getBaseName(), child.getVariant());
		if (searchResult == null) {
			children.add(child);
			Collections.sort(children);
			child.parent = this;
		} else {
			throw new RuntimeException(unnamed.a.a("")+child.getBaseName()+unnamed.a.a("")+getPath());
		}
	}

	public String getBaseName() { return info.getName();	}
	public Boolean hasChildren() {
		Boolean result = false;
		if (children.size() > 0 ) {
			result = true;
		}
		return result;
	}
	/**
	 * Deep copy with new SimpleItem objects. Children are cloned recursively and attached through
	 * addChild, so the copy is sorted and has no parent.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		TreeNode result = new TreeNode(new SimpleItem(getBaseName(),getInfo().getType(),getInfo().getValue()));
		Iterator it = children.iterator();
		while (it.hasNext()) {
			TreeNode srcChild = (TreeNode)it.next();
			result.addChild((TreeNode)srcChild.clone());
		}
		return result;
	}
	public void addAll(ArrayList<TreeNode> nodes) {
		Iterator it = nodes.iterator();
		while (it.hasNext()) {
            appendChild((TreeNode) it.next());
		}
		sortChildren();
	}
	/**
	 * Returns the nearest node whose item type equals type, starting with this one, or null once
	 * it passes the root.
	 */
	public TreeNode findInAncestors(String type) {
		TreeNode result = null;
		if ( getInfo().getType().equals(type)) {
			result = this;
		} else {
			TreeNode parentNode = getParent();
			if (parentNode != null) {
				result = parentNode.findInAncestors(type);
			}
		}
		return result;
	}
	/**
	 * Needs both the full path and the variant. A node with the right path but another variant
	 * searches its children, whose longer paths fail the prefix test, so the search moves on to
	 * siblings; same-named children of different types are told apart this way.
	 */
	public TreeNode findByPathAndVariant(String path, String variant) {
		TreeNode result = null;
		if (path.startsWith(getPath())) {
			if (path.equals(getPath()) && variant.equals(getVariant())) {
				result = this;
			} else {
				if (hasChildren()) {
					ArrayList nodes = getChildren();
					for ( int i=0; i<nodes.size(); i++ ) {
						TreeNode tmp = ((TreeNode)nodes.get(i)).findByPathAndVariant(path, variant);
						if (tmp != null) {
							result = tmp;
							break;
						}
					}
				}
			}
		}
		return result;
	}
	public void linkChild(TreeNode child) {
		if (child == null) {
            return;
        }
		children.add(child);
		child.parent = this;
	}
	public int getChildCount() { return children.size(); }
	/**
	 * Tests strict ancestors by item name, from the parent upward. This node itself is never
	 * checked.
	 */
	public TreeNode findParentByName(String name) {
		TreeNode result = null;
		TreeNode p = this;
		TreeNode fp = this;
		while (p.parent != null) {
			if (fp.parent.getInfo().getName().equals(name)) {
				result = fp.parent;
				break;
			}
			p = fp.parent;
			fp = p;
		}
		return result;
	}
	public ArrayList collectByPrefix(String prefix, ArrayList result) {
		if (!(this instanceof FileNode)) {
			Iterator it = children.iterator();
			while (it.hasNext()) {
                result = ((TreeNode)it.next()).collectByPrefix(prefix, result);
			}
		} else {
			FileNode t = ((FileNode)this);
			if (t.hasPath()&& t.getFilePath().startsWith(prefix)) {
				result.add(this);
			}
		}
		return result;
	}
	/**
	 * Recomputed recursively on every call, adding Constants.pathSeparator and the base name at
	 * each level. A root r with child c gives separator, r, separator, c, and the cost grows with
	 * depth.
	 */
	public String getPath() {
		String result = "";
		TreeNode p = getParent();
		if (p != null) {
			result = p.getPath();
		}
		result += Constants.pathSeparator+getBaseName();
		return result;
	}
	/**
	 * Parent links are cleared so the removed nodes no longer build their paths through this node.
	 */
	public void clearChildren() {
		Iterator it = children.iterator();
		while (it.hasNext()) {
			((TreeNode)it.next()).parent = null;
		}
		children.clear();
	}
	public void removeChild(TreeNode child) {
		if (child == null) { return; }
		child.parent = null;
		children.remove(child);
	}
    /**
     * Compares display names case-insensitively, with nulls first. Any exception, for instance
     * from a non-TreeNode argument or a null item, returns 1, so this node sorts after the other.
     */
    @Override
    public int compareTo(Object other) {
        try {
            return java.util.Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(info.getDisplayName(), ((TreeNode) other).info.getDisplayName());
        } catch( Throwable t ) {
            return 1;
        }
    }
	/**
	 * Equality is by full path only, ignoring type and value. FileNode replaces this test with its
	 * own.
	 */
	@Override
	public boolean equals(Object obj) {
		return getPath().equals(((TreeNode)obj).getPath());
	}
	/**
	 * Works like findParentByName, but the ancestor's item type must also equal variant.
	 */
	public TreeNode findParentByKey(String name, String variant) {
		TreeNode result = null;
		TreeNode p = this;
		TreeNode fp = this;
		while (p.parent != null) {
			if (fp.parent.getBaseName().equals(name) && fp.parent.getInfo().getType().equals(variant)) {
				result = fp.parent;
				break;
			}
			p = fp.parent;
			fp = p;
		}
		return result;
	}
	@Override
	public String toString() {
		return getBaseName();
	}
}
