/*
 * Forwards batches of PropertyBag events to a message server through the JOpc gateway API, and
 * sends each event at most once per source and login. main builds the settings from command-line
 * options or a properties file, then starts a SyncThread with this instance and never returns.
 * sendEvents sorts a batch by start time and checks each event against the TimestampStore for its
 * source and login. It writes new events as JOpcServerMessage objects and returns the getState()
 * values of the events it wrote or skipped. The states map is loaded once in the constructor and
 * is shared by getState and both purge paths.
 */
package com.britevio.boom.ovo;

import com.britevio.alarm.PropertyBag;
import com.britevio.log.FileLogger;
import com.hp.openview.ib.api.jopc.JOpcConnection;
import com.hp.openview.ib.api.jopc.JOpcException;
import com.hp.openview.ib.api.jopc.JOpcInterface;
import com.hp.openview.ib.api.jopc.JOpcServerMessage;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class OVOMsi
implements Comparator {
    /**
     * Keyed by source, a decoded separator and login, as getState builds the key. It is filled
     * only by TimestampStore.loadAll in the constructor and is never added to afterwards.
     */
    protected Map<String, TimestampStore> states = null;
    /**
     * Valid values are 0 to 3. -1 means unset or out of range, and main refuses to start while
     * mode stays -1.
     */
    int mode;
    boolean verbose;
    String label;
    public static SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(""));
    String server = null;
    String sourceFile = null;
    String domain = null;
    String modeSetting = null;

    /**
     * Orders events by ascending start time and returns 0 for equal times, so the stable
     * Collections.sort keeps their incoming order. Example: start times 5000 and 3000 give 1,
     * which places the 3000 event first.
     */
    public int compare(PropertyBag o1, PropertyBag o2) {
        int result = 0;
        if (o1.getStartTime() > o2.getStartTime()) {
            result = 1;
        } else if (o1.getStartTime() < o2.getStartTime()) {
            result = -1;
        }
        return result;
    }

    /**
     * Returns the state id of each event that was written or skipped as stale or duplicate. An
     * empty batch returns an empty list before any gateway is opened. The list passed in is sorted
     * in place. Any JOpcException is logged and rethrown as a RuntimeException, so the caller gets
     * no partial list.
     */
    public List sendEvents(List events, String node, SyncThread syncer) {
        ArrayList<String> deleteIds = new ArrayList<String>();
        if (events.size() == 0) {
            return deleteIds;
        }
        long pingTime = 0L;
        try {
            // pingTime marks the last keepalive sent through syncer. It starts before connection
            // setup, so slow setup also counts toward the interval.
            pingTime = System.currentTimeMillis();
            JOpcInterface gateway = new JOpcInterface();
            JOpcConnection openConn = new JOpcConnection(StringDecoder.decode(""), StringDecoder.decode(""));
            // The gateway instance name is a decoded prefix plus the absolute hash of a key built
            // from node and syncer.login, so the same node and login always yield the same name.
            String connectionKey = StringDecoder.decode("") + node + StringDecoder.decode("") + syncer.login;
            gateway.open(6, StringDecoder.decode("") + Math.abs(connectionKey.hashCode()), 2073, 0);
            gateway.register("", "", "", "", "", 0L, 0L, "", "");
            // Sorting by start time lets the stored timestamp only move forward within a batch.
            // Unsorted, a newer event would raise the timestamp, and older events listed after it
            // would be dropped as stale.
            Collections.sort(events, this);
            // If opening and registering took more than 10 seconds, the syncer is pinged before
            // anything is sent.
            if (System.currentTimeMillis() - pingTime > 10000L) {
                FileLogger.log(3, StringDecoder.decode(""));
                syncer.pingServer();
                pingTime = System.currentTimeMillis();
            }
            for (Object item : events) {
                PropertyBag event = (PropertyBag) item;
                boolean saveState = false;
                try {
                    // The agent name, when present, replaces node as the source for the state key
                    // and for the effective-node attribute.
                    String effectiveNode = event.getAgentName();
                    if (effectiveNode == null) {
                        effectiveNode = node;
                    }
                    TimestampStore state = getState(effectiveNode, syncer.login);
                    // An event older than the last sent timestamp is logged, reported for deletion
                    // and not sent.
                    if (event.getStartTime() < state.getTimestamp()) {
                        FileLogger.log(2, StringDecoder.decode("") + event.getMessage());
                        FileLogger.log(2, StringDecoder.decode("") + dateFormat.format(new Date(state.getTimestamp())));
                        FileLogger.log(2, StringDecoder.decode("") + dateFormat.format(new Date(event.startTime)));
                        deleteIds.add(event.getState());
                        continue;
                    }
                    // At the same timestamp, the store's property keys are the ids already sent at
                    // that time. Example: with stored time 1000 and ids {A}, B at 1000 is sent and
                    // added, while a second A at 1000 is skipped.
                    if (event.getStartTime() == state.getTimestamp()) {
                        if (state.getProperties().containsKey(event.getState())) {
                            FileLogger.log(1, StringDecoder.decode("") + event.getMessage());
                            deleteIds.add(event.getState());
                            continue;
                        }
                        state.getProperties().setProperty(event.getState(), String.valueOf(event.getStartTime()));
                        saveState = true;
                    } else {
                        // A newer event starts a fresh set. Example: stored time 1000 with {A, B}
                        // and an event C at 2000 leave {C} and time 2000.
                        state.getProperties().clear();
                        state.getProperties().setProperty(event.getState(), String.valueOf(event.getStartTime()));
                        state.setTimestamp(event.getStartTime());
                        saveState = true;
                    }
                    JOpcServerMessage msg = new JOpcServerMessage(openConn);
                    // Converts milliseconds to whole seconds by integer division, so 12,345 ms
                    // becomes 12.
                    msg.setCreationTime(event.getStartTime() / 1000L);
                    msg.setGroup(event.getGroup());
                    msg.setMsgid(event.getState());
                    String mark = String.valueOf(event.getText18());
                    // A mark starting with a decoded prefix appends the message text's hash to the
                    // key, so events that share an identifier but differ in text get distinct
                    // keys.
                    if (mark.startsWith(StringDecoder.decode(""))) {
                        msg.setMsgKey(event.getIdentifier() + event.getMessage().hashCode());
                    } else {
                        msg.setMsgKey(event.getIdentifier());
                    }
                    msg.setMsgKeyRelation(event.getText19());
                    msg.setMsgtext(event.getMessage());
                    msg.setObject(event.getObject());
                    msg.setNodename(event.getNode());
                    msg.setApplication(event.getApplication());
                    // These fixed custom attributes carry the state id, the node argument, the
                    // effective node, the category, the mark, two text fields and the display
                    // name.
                    msg.setCMA(StringDecoder.decode(""), event.getState());
                    msg.setCMA("", node);
                    msg.setCMA(StringDecoder.decode(""), effectiveNode);
                    msg.setCMA(StringDecoder.decode(""), String.valueOf(event.getCategory()));
                    msg.setCMA(StringDecoder.decode(""), mark);
                    msg.setCMA(StringDecoder.decode(""), String.valueOf(event.getText20()));
                    msg.setCMA(StringDecoder.decode(""), String.valueOf(event.getText21()));
                    msg.setCMA(StringDecoder.decode(""), String.valueOf(event.getDisplayName()));
                    // custom attributes "1".."15" hold "name=value" pairs
                    for (int i = 0; i < 15; ++i) {
                        // Each entry is split at its first '=', so "team=a=b" gives the name
                        // "team" and the value "a=b". Missing entries, entries without '=' and
                        // entries with an empty name or value are skipped.
                        String num = String.valueOf(i + 1);
                        String value = event.properties.get(num);
                        if (value == null) continue;
                        int index = value.indexOf('=');
                        if (index == -1) continue;
                        String name = value.substring(0, index);
                        String attributeValue = value.substring(index + 1);
                        if (name == null || attributeValue == null || name.length() <= 0 || attributeValue.length() <= 0) continue;
                        msg.setCMA(name, attributeValue);
                    }
                    // The option variable is assembled from decoded fragments around the
                    // identifier, the node and a parent id derived from Text19.
                    StringBuffer optionVar = new StringBuffer();
                    optionVar.append(StringDecoder.decode("")).append(event.getIdentifier()).append(StringDecoder.decode(""));
                    optionVar.append(StringDecoder.decode(""));
                    optionVar.append(StringDecoder.decode("")).append(node).append(StringDecoder.decode(""));
                    String parentMsgId = event.getText19();
                    if (parentMsgId.endsWith("")) {
                        parentMsgId = parentMsgId.substring(0, parentMsgId.lastIndexOf('<'));
                        optionVar.append(StringDecoder.decode("")).append(parentMsgId).append(StringDecoder.decode(""));
                    } else if (parentMsgId.equals("")) {
                        optionVar.append(StringDecoder.decode("")).append(event.getIdentifier()).append(StringDecoder.decode(""));
                    } else {
                        optionVar.append(StringDecoder.decode("")).append(parentMsgId).append(StringDecoder.decode(""));
                    }
                    // A non-empty Text22 marks the message as log-only.
                    if (!event.getText22().equals("") && !event.getText22().equals("")) {
                        msg.setMsgLogOnly(1L);
                    }
                    msg.setOptionVar(optionVar.toString());
                    // Priority 0 gives severity 4, 1 gives 8, 2 gives 16, 3 gives 64, 4 gives 128
                    // and 5 gives 32. Negative priorities are first shifted by 6, so -1 becomes 5
                    // (severity 32) and -6 becomes 0 (severity 4). Anything still outside 0 to 5,
                    // such as 9 or -7, gets severity 4.
                    int severity = event.getPriority();
                    if (severity < 0) {
                        severity += 6;
                    }
                    switch (severity) {
                        case 0: {
                            msg.setSeverity(4L);
                            break;
                        }
                        case 1: {
                            msg.setSeverity(8L);
                            break;
                        }
                        case 2: {
                            msg.setSeverity(16L);
                            break;
                        }
                        case 3: {
                            msg.setSeverity(64L);
                            break;
                        }
                        case 4: {
                            msg.setSeverity(128L);
                            break;
                        }
                        case 5: {
                            msg.setSeverity(32L);
                            break;
                        }
                        default: {
                            msg.setSeverity(4L);
                        }
                    }
                    FileLogger.log(1, StringDecoder.decode("") + event);
                    gateway.write(msg);
                    // The id is reported and the store saved only after write returns, so a failed
                    // write leaves the state file unchanged.
                    deleteIds.add(event.getState());
                    if (saveState) {
                        state.save();
                    }
                }
                catch (JOpcException ex) {
                    // One failed event aborts the whole batch. Events already written are not
                    // reported back, because the exception replaces the return value.
                    FileLogger.log(1, StringDecoder.decode(""), ex);
                    throw new RuntimeException(StringDecoder.decode(""));
                }
                // Between events, the syncer is pinged again once more than 30 seconds have passed
                // since the last ping.
                if (System.currentTimeMillis() - pingTime <= 30000L) continue;
                FileLogger.log(3, StringDecoder.decode(""));
                syncer.pingServer();
                pingTime = System.currentTimeMillis();
            }
            gateway.close();
        }
        catch (JOpcException ex) {
            FileLogger.log(1, StringDecoder.decode(""), ex);
            throw new RuntimeException(StringDecoder.decode(""));
        }
        return deleteIds;
    }

    public static void printUsage(String server, String sourcefile, String modeSetting) {
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode(""));
    }

    public void handleEvents(List<PropertyBag> events) {
    }

    /**
     * Loads every persisted store before options are parsed, so the purge option in main or
     * loadConfig can rewrite them.
     */
    public OVOMsi() {
        this.mode = -1;
        this.states = TimestampStore.loadAll();
    }

    /**
     * Each option consumes the next argument through ++i, so an option given last throws
     * ArrayIndexOutOfBoundsException, and unrecognised arguments are ignored. Options apply in
     * order, so one given after the config option overrides the value read from the file.
     */
    public static void main(String[] args) {
        FileLogger.setLevel(1);
        OVOMsi msi = new OVOMsi();
        for (int i = 0; i < args.length; ++i) {
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                String conf = args[++i];
                msi.loadConfig(conf);
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                msi.server = args[++i];
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                msi.sourceFile = args[++i];
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                msi.domain = args[++i];
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                msi.modeSetting = args[++i];
                try {
                    // A non-numeric mode leaves the previous value in place, while a number
                    // outside 0 to 3 resets it to -1.
                    msi.mode = Integer.parseInt(msi.modeSetting);
                    if (msi.mode < 0 || msi.mode > 3) {
                        msi.mode = -1;
                    }
                }
                catch (NumberFormatException ex) {
                    // empty catch block
                }
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                String levelStr = args[++i];
                try {
                    // A bad level is ignored and the current level stays.
                    int level = Integer.parseInt(levelStr);
                    FileLogger.setLevel(level);
                }
                catch (Throwable t) {}
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                String logDir = args[++i];
                FileLogger.configure(logDir, "");
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                // Drops the first character when the value starts with a decoded prefix. Then
                // every loaded store's timestamp becomes now plus the given minutes and is saved,
                // so events starting before that time are later skipped as stale. Stores not yet
                // on disk are unaffected. Example: 5 gives now + 300,000 ms, and the int is
                // widened to long before multiplying.
                String purgeStr = args[++i];
                if (purgeStr.startsWith(StringDecoder.decode(""))) {
                    purgeStr = purgeStr.substring(1);
                }
                int purgeMinutes = Integer.parseInt(purgeStr);
                long nextTime = System.currentTimeMillis() + purgeMinutes * 60000L;
                for (TimestampStore store : msi.states.values()) {
                    store.getProperties().setProperty("", String.valueOf(nextTime));
                    store.setTimestamp(nextTime);
                    store.save();
                }
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                msi.label = args[++i];
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                String arg = args[++i];
                msi.verbose = Boolean.parseBoolean(arg);
                continue;
            }
        }
        // Server, source file, domain and a valid mode are all required. Without them, usage is
        // printed and main returns without starting anything.
        if (msi.server == null || msi.sourceFile == null || msi.domain == null || msi.mode == -1) {
            OVOMsi.printUsage(msi.server, msi.sourceFile, msi.modeSetting);
            return;
        }
        SyncThread syncer = new SyncThread(msi, StringDecoder.decode(""), msi.server, msi.sourceFile, msi.domain, msi.mode, msi.verbose, msi.label);
        syncer.start();
        // The main thread sleeps in ten-minute steps and ignores interrupts, so main never returns
        // once the SyncThread has started.
        while (true) {
            try {
                Thread.sleep(600000L);
            }
            catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Returns the preloaded store for the key, or else a new TimestampStore built from that key,
     * which reads its file if one exists. New stores are not put in the map, so each call for such
     * a key rereads the file, and state carries between calls only through save().
     */
    public TimestampStore getState(String source, String login) {
        TimestampStore store = this.states.get(source + StringDecoder.decode("") + login);
        if (store == null) {
            store = new TimestampStore(source + StringDecoder.decode("") + login);
        }
        return store;
    }

    public void onAcknowledged(List<String> ids) {
    }

    public void onEvent(PropertyBag event) {
    }

    public void onStatus(String id, String status) {
    }

    /**
     * Exits with -3 when the file is missing, with -1 when mode is missing or not a number, and
     * with -2 for any other failure, including a non-numeric purge value. An out-of-range mode
     * only becomes -1, which main then reports with the usage text.
     */
    public void loadConfig(String config) {
        File f = new File(config);
        if (!f.exists()) {
            System.err.println(StringDecoder.decode("") + config + StringDecoder.decode(""));
            System.exit(-3);
            return;
        }
        try {
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            }
            this.server = p.getProperty("");
            this.sourceFile = p.getProperty(StringDecoder.decode(""));
            this.domain = p.getProperty(StringDecoder.decode(""));
            this.modeSetting = p.getProperty(StringDecoder.decode(""));
            this.label = p.getProperty(StringDecoder.decode(""));
            try {
                this.mode = Integer.parseInt(this.modeSetting);
                if (this.mode < 0 || this.mode > 3) {
                    this.mode = -1;
                }
            }
            catch (NumberFormatException ex) {
                System.err.println(StringDecoder.decode(""));
                System.exit(-1);
            }
            String verboseStr = p.getProperty(StringDecoder.decode(""));
            if (verboseStr != null) {
                // Only the text true, after lowercasing and trimming, sets verbose; any other
                // value clears it.
                verboseStr = verboseStr.toLowerCase().trim();
                try {
                    this.verbose = Boolean.parseBoolean(verboseStr);
                }
                catch (Exception e) {
                    System.err.println(StringDecoder.decode(""));
                    System.exit(-1);
                }
            }
            String level = p.getProperty(StringDecoder.decode(""));
            try {
                int logLevel = Integer.parseInt(level);
                FileLogger.setLevel(logLevel);
            }
            catch (Throwable t) {
                // A missing or non-numeric log level only prints a message and keeps the current
                // level.
                System.err.println(StringDecoder.decode(""));
            }
            String logDir = p.getProperty(StringDecoder.decode(""));
            FileLogger.configure(logDir, "");
            String purgeMins = p.getProperty(StringDecoder.decode(""));
            if (purgeMins != null) {
                if (purgeMins.startsWith(StringDecoder.decode(""))) {
                    purgeMins = purgeMins.substring(1);
                }
                // Applies the same purge as the command-line option, and it is the last setting
                // this method reads.
                int purgeMinutes = Integer.parseInt(purgeMins);
                long nextTime = System.currentTimeMillis() + purgeMinutes * 60000L;
                for (TimestampStore store : this.states.values()) {
                    store.getProperties().setProperty("", String.valueOf(nextTime));
                    store.setTimestamp(nextTime);
                    store.save();
                }
                return;
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
            System.err.println(StringDecoder.decode("") + config);
            System.exit(-2);
            return;
        }
    }

    /**
     * Bridges the raw Comparator that Collections.sort uses to the typed compare; a
     * non-PropertyBag element throws ClassCastException.
     */
    public int compare(Object o1, Object o2) {
        return compare((PropertyBag) o1, (PropertyBag) o2);
    }

}
