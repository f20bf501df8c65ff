/*
 * Keeps a host's configuration as a tree of named items under one root, addressed by
 * slash-separated keys that toKey builds. The tree is stored as XML through XmlTreeCodec and
 * DomUtil, either in a file named by getText inside a given directory or as one byte block on an
 * encrypted stream. updateFromText rebuilds the whole tree from key=value text, carries over the
 * time and version entries, and reports whether any value changed. saveWithVersion keeps the
 * previous file under a versioned name and records that version in the history.
 */
package com.britevio.alarm;

import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;
import com.britevio.a.export.XmlTreeCodec;
import com.britevio.a.export.SimpleItem;
import com.britevio.a.export.TreeNode;
import com.britevio.log.FileLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;

import unnamed.StringDecoder;

public class ConfigStore
implements Labeled, Handler {
    public static final String EMPTY_KEY_A = "";
    public static final String CONFIG_KEY = "CONFIG";
    public static final String SERVICES_KEY = "SERVICES";
    public static final String SWAP_KEY = "SWAP";
    public static final String EMPTY_KEY_B = "";
    public static final String DISKS_KEY = "DISKS";
    public static final String SERIAL_KEY = "SERIAL";
    public static final String EMPTY_KEY_C = "";
    public static final String VERSION_KEY = "VERSION";
    public static final String JAVA_VMVER_KEY = "JAVA.VMVER";
    public static final String HOSTNAME_KEY = "HOSTNAME";
    public static final String HW_CPUTYPE_KEY = "HW.CPUTYPE";
    public static final String NETCARDS_KEY = "NETCARDS";
    public static final String MANUFACTURER_KEY = "MANUFACTURER";
    public static final String OS_VERSION_KEY = "OS.VERSION";
    public static final String JAVA_HOME_KEY = "JAVA.HOME";
    public static final String SSH_PASSWORD_KEY = "SSH.PASSWORD";
    public static List<String> prefixedKeys = new ArrayList<>();
    public static final String VERSION_SUFFIX_KEY = "_VERSION";
    public static final String HW_CPUN_KEY = "HW.CPUN";
    /**
     * load and request replace this root outright, while copyFrom keeps it and swaps only its
     * children.
     */
    private TreeNode root = new TreeNode(new SimpleItem(StringDecoder.decode(""), "", null));
    public static final String TIME_SUFFIX_KEY = "_TIME";
    public static final String VERSION_HISTORY_SUFFIX_KEY = "_VERSION_HISTORY";
    public static final String SSH_LOGIN_KEY = "SSH.LOGIN";
    public static final String JAVA_VMNAME_KEY = "JAVA.VMNAME";
    public static final String JAVA_VMVENDOR_KEY = "JAVA.VMVENDOR";
    public static final String HW_CPUSPEED_KEY = "HW.CPUSPEED";
    public static final String OS_NAME_KEY = "OS.NAME";
    public static final String OS_ARCH_KEY = "OS.ARCH";

    /**
     * Returns the value stored under the key toKey gives for an empty name. load, save and
     * saveWithVersion use this value as the file name inside their directory.
     */
    @Override
    public String getText() {
        return this.getValue(ConfigStore.toKey(""));
    }

    /**
     * A failure while writing the XML is ignored, and the result is whatever text was produced
     * before it.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        Document document = new XmlTreeCodec().buildDocument(this.root);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            DomUtil.write(document, outputStream);
        }
        catch (Throwable throwable) {
            // empty catch block
        }
        buffer.append(outputStream.toString());
        return buffer.toString();
    }

    /**
     * Adds a new child rather than overwriting, so repeated keys can coexist. If "x" is already
     * taken under the parent, the loop tries "x1", "x2" and so on, and returns the chosen name for
     * later lookups, while the item keeps "x" as its second field. The key must contain a '/', or
     * substring(0, -1) throws. The parent path is created on demand.
     */
    public String addEntry(String key, String value) {
        TreeNode parent;
        String name;
        int slash = key.lastIndexOf('/');
        String baseName = key.substring(slash + 1);
        parent = TreeNode.buildPathNode(key.substring(0, slash), this.root);
        name = baseName;
        int suffix = 1;
        // append a running number until the name is free under the parent
        for (TreeNode node = parent; node.getChild(name) != null; node = parent) {
            name = baseName + suffix;
            ++suffix;
        }
        parent.addChild(new TreeNode(new SimpleItem(name.intern(), baseName, value)));
        return name;
    }

    /**
     * Does nothing when the directory or file is absent. On a read or parse failure the error is
     * logged at level 4 and the current root stays in place, because root is assigned only after
     * readTree returns.
     */
    public void load(File directory) {
        if (!directory.exists()) {
            return;
        }
        File file = new File(directory, this.getText());
        if (file.exists()) {
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                XmlTreeCodec xmlTreeCodec = new XmlTreeCodec();
                this.root = xmlTreeCodec.readTree(fileInputStream);
                fileInputStream.close();
            }
            catch (Throwable throwable) {
                FileLogger.log(4, throwable.getMessage());
            }
        }
    }

    /**
     * Updates the node's value in place when the key exists. Otherwise it creates the parent path
     * and adds a leaf named after the last key segment. Like addEntry, it needs a '/' in the key.
     */
    public void setValue(String key, String value) {
        TreeNode treeNode;
        if ((treeNode = this.root.findByKey(key)) != null) {
            treeNode.getInfo().setValue(value);
        } else {
            int slash = key.lastIndexOf('/');
            String name = key.substring(slash + 1);
            treeNode = TreeNode.buildPathNode(key.substring(0, slash), this.root);
            treeNode.addChild(new TreeNode(new SimpleItem(name.intern(), name, value)));
        }
    }

    public String getVersion() {
        return this.getValue(ConfigStore.toKey("_VERSION"));
    }

    public boolean hasCpu() {
        return !this.getValue(ConfigStore.toKey("HW.CPUN")).equals("");
    }

    public ConfigStore(String name) {
        TreeNode treeNode = new TreeNode(new SimpleItem("", "", name));
        this.root.addChild(treeNode);
    }

    /**
     * Never returns null: a missing node or a null value both yield "", and any other value
     * becomes text through String.valueOf.
     */
    public String getValue(String key) {
        TreeNode treeNode;
        String result = "";
        if ((treeNode = this.root.findByKey(key)) != null && treeNode.getInfo().getValue() != null) {
            result = String.valueOf(treeNode.getInfo().getValue());
        }
        return result;
    }

    /**
     * Creates the directory if needed; a write failure is logged at level 4 and not rethrown.
     */
    public void save(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(directory, this.getText());
        try {
            XmlTreeCodec xmlTreeCodec = new XmlTreeCodec();
            DomUtil.write(xmlTreeCodec.buildDocument(this.root), file);
        }
        catch (Throwable throwable) {
            FileLogger.log(4, throwable.getMessage());
        }
    }

    /**
     * When the file exists, it is renamed to its name plus "." plus the current version, and that
     * version is appended to the history, after a decoded separator if the history is not empty.
     * For example, version 1.0 with an empty history renames the file to "<name>.1.0" and sets the
     * history to "1.0". The method then stores the new version and writes the tree, so the new
     * file already carries the updated history.
     */
    public void saveWithVersion(File directory, String version) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(directory, this.getText());
        if (file.exists()) {
            try {
                file.renameTo(new File(directory, this.getText() + "." + this.getValue(ConfigStore.toKey("_VERSION"))));
                String history = this.getValue(ConfigStore.toKey("_VERSION_HISTORY"));
                if (history.length() > 0) {
                    history = history + StringDecoder.decode("");
                }
                history = history + this.getValue(ConfigStore.toKey("_VERSION"));
                this.setValue(ConfigStore.toKey("_VERSION_HISTORY"), history);
            }
            catch (Throwable throwable) {
                FileLogger.log(4, StringDecoder.decode("") + file.getName(), throwable);
            }
        }
        this.setValue(ConfigStore.toKey("_VERSION"), version);
        try {
            XmlTreeCodec xmlTreeCodec = new XmlTreeCodec();
            Document document = xmlTreeCodec.buildDocument(this.root);
            DomUtil.write(document, file);
        }
        catch (Throwable throwable) {
            FileLogger.log(4, throwable.getMessage());
        }
    }

    public TreeNode getRoot() {
        return this.root;
    }

    public String getTime() {
        return this.getValue(ConfigStore.toKey("_TIME"));
    }

    /**
     * Empties this root and adds the other store's top-level nodes, keeping this root node itself.
     */
    public void copyFrom(ConfigStore other) {
        this.root.clearChildren();
        this.root.addAll(other.root.getChildren());
    }

    public static String toKey(String name) {
        if (name == "") {
            return StringDecoder.decode("");
        }
        return StringDecoder.decode("") + name;
    }

    /**
     * Sends the tree as XML bytes in one block that request reads back. A failure while producing
     * the XML is ignored, and whatever bytes were written are sent.
     */
    @Override
    public void handle(EncryptedOutputStream output) throws IOException {
        Document document = new XmlTreeCodec().buildDocument(this.root);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            DomUtil.write(document, outputStream);
        }
        catch (Throwable throwable) {
            // empty catch block
        }
        output.writeBlock(outputStream.toByteArray());
    }

    /**
     * Takes the value in line that follows "key=", compares it with this store's value for the
     * same key, and writes it into target. When target already holds the key, addEntry stores the
     * repeat under a numbered name such as "NETCARDS1", and the old value is read back under that
     * same name, so the n-th repeat is compared with the n-th stored value. Returns true when the
     * two differ ignoring case. A RuntimeException from target is logged at level 5, and the
     * comparison still runs.
     */
    private boolean applyValue(String line, String key, ConfigStore target) {
        boolean changed = false;
        String oldValue = this.getValue(ConfigStore.toKey(key));
        // With line "HOSTNAME=srv1" and key "HOSTNAME", substring(9) yields "srv1".
        String newValue = line.substring(key.length() + 1).trim();
        try {
            // getValue returns the "" literal when the key is missing
            if (target.getValue(ConfigStore.toKey(key)) != "") {
                String addedKey = target.addEntry(ConfigStore.toKey(key), newValue);
                oldValue = this.getValue(ConfigStore.toKey(addedKey));
            } else {
                target.setValue(ConfigStore.toKey(key), newValue);
            }
        }
        catch (RuntimeException runtimeException) {
            FileLogger.log(5, "", runtimeException);
        }
        if (!newValue.equalsIgnoreCase(oldValue)) {
            changed = true;
        }
        return changed;
    }

    /**
     * Builds a fresh store, so keys absent from text disappear after copyFrom; only the time,
     * version and history entries set here survive. A store with no CPU count counts as a first
     * version: it starts at "1.0" with an empty history, and the method returns false for it even
     * when values changed. Otherwise it returns true when any key's value differs.
     */
    public boolean updateFromText(String text) {
        String[] lines;
        String currentKey;
        ConfigStore updated;
        boolean changed = false;
        boolean firstVersion = !this.hasCpu();
        updated = new ConfigStore(this.getText());
        updated.setValue(ConfigStore.toKey("_TIME"), Constants.timestampFormat.format(new Date()));
        if (firstVersion) {
            updated.setValue(ConfigStore.toKey("_VERSION"), "1.0");
            updated.setValue(ConfigStore.toKey("_VERSION_HISTORY"), "");
        } else {
            updated.setValue(ConfigStore.toKey("_VERSION"), this.getValue(ConfigStore.toKey("_VERSION")));
            updated.setValue(ConfigStore.toKey("_VERSION_HISTORY"), this.getValue(ConfigStore.toKey("_VERSION_HISTORY")));
        }
        // Angle brackets become parentheses before any value enters the XML tree.
        text = text.replace('<', '(');
        text = text.replace('>', ')');
        lines = text.split(StringDecoder.decode(""));
        currentKey = null;
        for (int i = 0; i < lines.length; ++i) {
            int equalsIndex;
            String line = lines[i];
            String trimmed = line.trim();
            if ((equalsIndex = trimmed.indexOf('=')) == -1) {
                // a line without '=' continues the value of the previous key
                if (currentKey == null) continue;
                String value = updated.getValue(ConfigStore.toKey(currentKey));
                // Here equalsIndex is -1, so substring(0) keeps the whole trimmed line, which is
                // appended to the previous key's value after a decoded separator.
                value = value + StringDecoder.decode("") + trimmed.substring(equalsIndex + 1).trim();
                updated.setValue(ConfigStore.toKey(currentKey), value);
                continue;
            }
            currentKey = trimmed.substring(0, equalsIndex).trim();
            changed |= this.applyValue(trimmed, currentKey, updated);
        }
        this.copyFrom(updated);
        if (changed && !firstVersion) {
            return true;
        }
        return false;
    }

    public String getVersionHistory() {
        return this.getValue(ConfigStore.toKey("_VERSION_HISTORY"));
    }

    /**
     * Replaces the whole tree with the one parsed from the block that handle writes.
     */
    @Override
    public Object request(EncryptedInputStream input) throws IOException {
        byte[] data = input.readByteBlock(StringDecoder.decode(""));
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        XmlTreeCodec xmlTreeCodec = new XmlTreeCodec();
        this.root = xmlTreeCodec.readTree(byteArrayInputStream);
        return this;
    }

    static {
        prefixedKeys.add(ConfigStore.toKey("_TIME"));
        prefixedKeys.add(ConfigStore.toKey("_VERSION"));
    }
}
