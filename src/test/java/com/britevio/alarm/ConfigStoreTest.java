package com.britevio.alarm;

import static org.junit.jupiter.api.Assertions.*;

import com.britevio.a.export.FileNode;
import com.britevio.a.export.SimpleItem;
import com.britevio.a.export.TreeNode;
import com.britevio.a.export.XmlTreeCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

class ConfigStoreTest {

	@TempDir
	File dir;

	@Test
	void keepsValuesUnderTheirKeys() {
		ConfigStore store = new ConfigStore("host1");
		assertTrue(store.toString().contains("value=\"host1\""));
		store.setValue("//net/card", "eth0");
		assertEquals("eth0", store.getValue("//net/card"));
		store.setValue("//net/card", "eth2");
		assertEquals("eth2", store.getValue("//net/card"));
		assertEquals("card1", store.addEntry("//net/card", "eth1"));
		assertEquals("eth1", store.getValue("//net/card1"));
		assertEquals("", store.getValue("//net/none"));
		assertFalse(store.hasCpu());
		// the store's own keys carry a hidden (empty) prefix, so they have no '/' to split on
		assertThrows(StringIndexOutOfBoundsException.class, () -> store.updateFromText("HW.CPUN=4"));
		// its name is under a hidden key too: the tree has two top nodes, which one XML document can't hold
		assertThrows(DOMException.class, store::toString);
		store.save(dir);
		assertEquals(0, dir.list().length);
	}

	static TreeNode tree() {
		TreeNode root = new TreeNode(new SimpleItem("", "", null));
		TreeNode config = new TreeNode(new SimpleItem("config", "GRP", "v1"));
		root.addChild(config);
		TreeNode net = TreeNode.buildPathNode("//config/net", root);
		config.addChild(new FileNode(new SimpleItem("card", "MSG", "a&b<c>\u0001"), "/msg/card", null));
		net.addChild(new FileNode(new SimpleItem("pkg", "PKG", null), null, null));
		return root;
	}

	@Test
	void writesAndReadsTheTreeAsXml() throws Exception {
		Document document = new XmlTreeCodec().buildDocument(tree().getChild("config").getParent());
		assertTrue(XmlTreeCodec.containsElement(document, "ELEMENT"));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		DomUtil.write(document, xml);

		TreeNode root = new XmlTreeCodec().readTree(new ByteArrayInputStream(xml.toByteArray()));
		TreeNode config = root.getChild("config");
		assertEquals("v1", config.getInfo().getValue());
		FileNode card = (FileNode) config.getChild("card");
		assertEquals("a&b<c>", card.getInfo().getValue());
		assertEquals("/msg/card", card.getFilePath());
		assertEquals("IMAGE_MSG_LNK", card.getTitle());
		FileNode pkg = (FileNode) config.getChild("net").getChild("pkg");
		assertFalse(pkg.hasPath());
		assertEquals("PKG", pkg.getTitle());
		assertEquals("//config/net/pkg", pkg.getPath());
		assertSame(pkg, root.findByKey("//config/net/pkg"));

		assertFalse(new XmlTreeCodec().readTree(new ByteArrayInputStream("<broken".getBytes())).hasChildren());
	}

	@Test
	void keepsTheTreeConsistent() {
		TreeNode root = tree();
		TreeNode config = root.getChild("config");
		assertThrows(RuntimeException.class, () -> config.addChild(new TreeNode(new SimpleItem("net", "", null))));
		assertThrows(RuntimeException.class, () -> config.getChild("card").addChild(config));
		ArrayList leaves = TreeNode.collectLeaves(root, root);
		assertEquals(2, leaves.size());
		assertSame(config.getChild("card"), root.findLeaf("card", "MSG"));
		root.rename("card", "nic", "MSG");
		FileNode renamed = root.findLeaf("nic", "MSG");
		assertEquals("/msg/nic", renamed.getFilePath());
		assertEquals(4, root.flatten().size());
		assertSame(config, renamed.findInAncestors("GRP"));

		FileNode pkg = (FileNode) config.getChild("net").getChild("pkg");
		assertSame(pkg, root.findByPathAndVariant("//config/net/pkg", "PKG"));
		assertNull(root.findByPathAndVariant("//config/net/pkg", "MSG"));
		assertSame(config.getChild("net"), pkg.findParentByName("net"));
		assertSame(config, pkg.findParentByName("config"));
	}
}
