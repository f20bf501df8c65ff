/*
 * Converts between a TreeNode tree and XML. buildDocument walks the tree, and appendNode writes
 * each FileNode as an ELEMENT leaf and every other node as a GROUP carrying name, type, link and
 * value attributes. readTree parses a stream and wraps the document element in a new top node.
 * readChildren then rebuilds GROUP elements as TreeNodes and every other element as a FileNode,
 * choosing an image key from its type.
 */
package com.britevio.a.export;

import com.britevio.alarm.Constants;
import com.britevio.alarm.DomUtil;
import com.britevio.log.FileLogger;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class XmlTreeCodec {
/**
 * These tag and attribute names are public static non-final fields shared by writing and reading,
 * so reassigning one changes both directions at runtime.
 */
public static String ELEMENT_TAG = "ELEMENT";
public static String GROUP_TAG = "GROUP";
public static String NAME_ATTR = "name";
public static String TYPE_ATTR = "type";
public static String LINK_ATTR = "link";
public static String VALUE_ATTR = "value";

/**
 * The root itself is not written; each child becomes a top-level element on the document. A DOM
 * document holds one document element, so this works for a root with at most one child, which is
 * the shape readTree returns.
 */
public Document buildDocument(TreeNode root) {
	Document doc;

	try {
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		ArrayList<TreeNode> children = root.getChildren();
		TreeNode child;
		for (int i = 0; i < children.size(); i++) {
			child = children.get(i);
			appendNode(doc, null, child);
		}
	} catch (ParserConfigurationException e) {
		// Callers must handle a null document; the cause is only logged.
		doc = null;
		FileLogger.log(2, "", e);
	}

	return doc;
}

public static boolean containsElement(Document doc, String elementName) {
	return DomUtil.containsElement(doc, elementName);
}

public TreeNode readTree(InputStream inputStream) {
	// The returned root is a synthetic node whose single child mirrors the document element. Any
	// failure is logged, and the root is returned as far as it was built, possibly without
	// children.
	TreeNode root = new TreeNode(new SimpleItem(StringDecoder.decode(""), Constants.emptyHost, null));
	try {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities are never resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Entity references stay as separate nodes, and readChildren skips every node that is not
		// an Element, so they never reach the tree.
		factory.setExpandEntityReferences(false);
		Document doc = factory.newDocumentBuilder().parse(inputStream);
		Element rootElement = doc.getDocumentElement();

		String type = rootElement.getAttribute(TYPE_ATTR);
		if (type == null)
			type = Constants.emptyHost;
		String value = rootElement.getAttribute(VALUE_ATTR);
		TreeNode modifiedRoot = new TreeNode(new SimpleItem(rootElement.getAttribute(NAME_ATTR), type, value));
		root.addChild(modifiedRoot);
		readChildren(rootElement, modifiedRoot);
		// Runs once after the whole tree is read, so children are added in document order and
		// reordered only here.
		root.sortRecursively();
	} catch (Throwable e) {
		FileLogger.log(6, StringDecoder.decode("") + e.getMessage());
		FileLogger.log(2, "", e);
	}
	return root;
}

/**
 * Recursive. A FileNode becomes an ELEMENT leaf and its children are not visited; any other node
 * becomes a GROUP, with its children appended under it in list order. A null parent means the
 * element goes straight onto the document.
 */
public void appendNode(Document doc, Node xmlParentNode, TreeNode currentNode) {
	if (currentNode instanceof FileNode) {
		FileNode file = (FileNode) currentNode;
		Element xmlChildNode = doc.createElement(ELEMENT_TAG);
		xmlChildNode.setAttribute(NAME_ATTR, file.getBaseName());
		xmlChildNode.setAttribute(TYPE_ATTR, file.getInfo().getType());
		String link = file.getFilePath();
		if (link != null) {
			xmlChildNode.setAttribute(LINK_ATTR, DomUtil.escape(link));
		}
		Object value = file.getInfo().getValue();
		if (value != null) {
			// Non-String values are left out, so they do not survive a write and read round trip,
			// where every value comes back as a String.
			if (value instanceof String) {
				xmlChildNode.setAttribute(VALUE_ATTR, DomUtil.escape((String) value));
			}
		}

		if (xmlParentNode == null) {
			doc.appendChild(xmlChildNode);
		} else {
			xmlParentNode.appendChild(xmlChildNode);
		}
	} else {
		Element xmlChildNode = doc.createElement(GROUP_TAG);
		xmlChildNode.setAttribute(NAME_ATTR, DomUtil.escape(currentNode.getBaseName()));
		if (xmlParentNode == null) {
			doc.appendChild(xmlChildNode);
		} else {
			xmlParentNode.appendChild(xmlChildNode);
		}

		// A GROUP always gets a type attribute, falling back to Constants.emptyHost, the same
		// default readTree uses.
		String type = currentNode.getInfo().getType();
		if (type != null)
			xmlChildNode.setAttribute(TYPE_ATTR, type);
		else {
			xmlChildNode.setAttribute(TYPE_ATTR, Constants.emptyHost);
		}

		Object value = currentNode.getInfo().getValue();

		if (value != null) {
			if (value instanceof String) {
				xmlChildNode.setAttribute(VALUE_ATTR, DomUtil.escape((String) value));
			}
		}

		ArrayList<TreeNode> children = currentNode.getChildren();
		TreeNode child;
		for (int i = 0; i < children.size(); i++) {
			child = children.get(i);
			appendNode(doc, xmlChildNode, child);
		}
	}
}

/**
 * Only direct Element children are examined. GROUP recurses, and any other tag becomes a leaf
 * whatever its name, so elements nested under a leaf are never read.
 */
protected void readChildren(Element rootElement, TreeNode modifiedRoot) {
	NodeList allChildren = rootElement.getChildNodes();

	int nodeCount = allChildren.getLength();

	for (int i = 0; i < nodeCount; i++) {
		Node child = allChildren.item(i);
		if (!(child instanceof Element))
			continue;
		Element element = (Element) child;
		if (child.getNodeName().equals(GROUP_TAG)) {
			String name = element.getAttribute(NAME_ATTR);
			String type = element.getAttribute(TYPE_ATTR);
			if (type == null)
				type = Constants.emptyHost;
			String value = element.getAttribute(VALUE_ATTR);
			TreeNode groupNode = new TreeNode(new SimpleItem(name, type, value));
			modifiedRoot.addChild(groupNode);
			readChildren(element, groupNode);
		} else {
			NamedNodeMap attributes = child.getAttributes();
			if (attributes == null)
				continue;
			String name = element.getAttribute(NAME_ATTR);
			String type = element.getAttribute(TYPE_ATTR);
			String link = null;
			String linkStr = element.getAttribute(LINK_ATTR);
			// A whitespace-only link is treated as no link; for example, link="  " becomes null.
			if (linkStr != null) {
				link = linkStr;
				if (link.trim().length() == 0)
					link = null;
			}

			String value = element.getAttribute(VALUE_ATTR);

			TreeItem item = new SimpleItem(name, type, value);

			// Three known types get an image key, switched to a linked variant when link is set;
			// any other type keeps a null key.
			String imageKey = null;
			if (type.equals(Constants.emptyTarget)) {
				imageKey = "IMAGE_MON";
				if (link != null) {
					imageKey = "";
				}
			} else if (type.equals(Constants.msgFolder)) {
				imageKey = "IMAGE_MSG";
				if (link != null) {
					imageKey = "IMAGE_MSG_LNK";
				}
			} else if (type.equals(Constants.pkgTag)) {
				imageKey = Constants.pkgTag;
				if (link != null) {
					imageKey = "IMAGE_PKG_LNK";
				}
			}

			FileNode file = new FileNode(item, link, imageKey);
			modifiedRoot.addChild(file);
			FileLogger.log(6, name + StringDecoder.decode("") + type);
		}
	}
}

}
