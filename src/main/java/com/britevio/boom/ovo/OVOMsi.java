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
    protected Map<String, TimestampStore> states = null;
    int mode;
    boolean verbose;
    String label;
    public static SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(""));
    String server = null;
    String sourceFile = null;
    String domain = null;
    String modeSetting = null;

    public int compare(PropertyBag o1, PropertyBag o2) {
        int result = 0;
        if (o1.getStartTime() > o2.getStartTime()) {
            result = 1;
        } else if (o1.getStartTime() < o2.getStartTime()) {
            result = -1;
        }
        return result;
    }

    public List sendEvents(List events, String node, SyncThread wiper) {
        ArrayList<String> deleteIds = new ArrayList<String>();
        if (events.size() == 0) {
            return deleteIds;
        }
        long pingTime = 0L;
        try {
            pingTime = System.currentTimeMillis();
            JOpcInterface gateway = new JOpcInterface();
            JOpcConnection openConn = new JOpcConnection(StringDecoder.decode(""), StringDecoder.decode(""));
            String switchScreen = new StringBuilder(StringDecoder.decode("")).append(node).append(StringDecoder.decode("")).append(wiper.login).toString();
            gateway.open(6, new StringBuilder(StringDecoder.decode("")).append(Math.abs(switchScreen.hashCode())).toString(), 2073, 0);
            gateway.register("", "", "", "", "", 0L, 0L, "", "");
            Collections.sort(events, this);
            if (System.currentTimeMillis() - pingTime > 10000L) {
                FileLogger.log(3, StringDecoder.decode(""));
                wiper.pingServer();
                pingTime = System.currentTimeMillis();
            }
            for (Object item : events) {
                PropertyBag event = (PropertyBag) item;
                boolean saveState = false;
                try {
                    String serverName;
                    String effectiveNode = serverName = event.getAgentName();
                    if (serverName == null) {
                        effectiveNode = node;
                    }
                    TimestampStore state = getState(effectiveNode, wiper.login);
                    if (event.getStartTime() < state.getTimestamp()) {
                        FileLogger.log(2, new StringBuilder(StringDecoder.decode("")).append(event.getMessage()).toString());
                        FileLogger.log(2, new StringBuilder(StringDecoder.decode("")).append(dateFormat.format(new Date(state.getTimestamp()))).toString());
                        FileLogger.log(2, new StringBuilder(StringDecoder.decode("")).append(dateFormat.format(new Date(event.startTime))).toString());
                        deleteIds.add(event.getState());
                        continue;
                    }
                    if (event.getStartTime() == state.getTimestamp()) {
                        if (state.getProperties().containsKey(event.getState())) {
                            FileLogger.log(1, new StringBuilder(StringDecoder.decode("")).append(event.getMessage()).toString());
                            deleteIds.add(event.getState());
                            continue;
                        }
                        state.getProperties().setProperty(event.getState(), new StringBuilder().append(event.getStartTime()).toString());
                        saveState = true;
                    } else {
                        state.getProperties().clear();
                        state.getProperties().setProperty(event.getState(), new StringBuilder().append(event.getStartTime()).toString());
                        state.setTimestamp(event.getStartTime());
                        saveState = true;
                    }
                    JOpcServerMessage msg = new JOpcServerMessage(openConn);
                    msg.setCreationTime(event.getStartTime() / 1000L);
                    msg.setGroup(event.getGroup());
                    msg.setMsgid(event.getState());
                    String mark = new StringBuilder().append(event.getText18()).toString();
                    if (mark.startsWith(StringDecoder.decode(""))) {
                        msg.setMsgKey(new StringBuilder(String.valueOf(event.getIdentifier())).append(event.getMessage().hashCode()).toString());
                    } else {
                        msg.setMsgKey(event.getIdentifier());
                    }
                    msg.setMsgKeyRelation(event.getText19());
                    msg.setMsgtext(event.getMessage());
                    msg.setObject(event.getObject());
                    msg.setNodename(event.getNode());
                    msg.setApplication(event.getApplication());
                    msg.setCMA(StringDecoder.decode(""), event.getState());
                    msg.setCMA("", node);
                    msg.setCMA(StringDecoder.decode(""), effectiveNode);
                    msg.setCMA(StringDecoder.decode(""), new StringBuilder().append(event.getCategory()).toString());
                    msg.setCMA(StringDecoder.decode(""), mark);
                    msg.setCMA(StringDecoder.decode(""), new StringBuilder().append(event.getText20()).toString());
                    msg.setCMA(StringDecoder.decode(""), new StringBuilder().append(event.getText21()).toString());
                    msg.setCMA(StringDecoder.decode(""), new StringBuilder().append(event.getDisplayName()).toString());
                    // custom attributes "1".."15" hold "name=value" pairs
                    for (int i = 0; i < 15; ++i) {
                        String num = new StringBuilder().append(i + 1).toString();
                        String value = event.properties.get(num);
                        if (value == null) continue;
                        int index = value.indexOf(61);
                        if (index == -1) continue;
                        String name = value.substring(0, index);
                        String theval = value.substring(index + 1);
                        if (name == null || theval == null || name.length() <= 0 || theval.length() <= 0) continue;
                        msg.setCMA(name, theval);
                    }
                    StringBuffer lineBreak = new StringBuffer();
                    event.getApplication();
                    lineBreak.append(new StringBuilder(StringDecoder.decode("")).append(event.getIdentifier()).append(StringDecoder.decode("")).toString());
                    lineBreak.append(StringDecoder.decode(""));
                    lineBreak.append(StringDecoder.decode("")).append(node).append(StringDecoder.decode(""));
                    String parentMsgId = event.getText19();
                    if (parentMsgId.endsWith("")) {
                        parentMsgId = parentMsgId.substring(0, parentMsgId.lastIndexOf(60));
                        lineBreak.append(new StringBuilder(String.valueOf(StringDecoder.decode(""))).append(parentMsgId).append(StringDecoder.decode("")).toString());
                    } else if (parentMsgId.equals("")) {
                        lineBreak.append(new StringBuilder(String.valueOf(StringDecoder.decode(""))).append(event.getIdentifier()).append(StringDecoder.decode("")).toString());
                    } else {
                        lineBreak.append(new StringBuilder(String.valueOf(StringDecoder.decode(""))).append(parentMsgId).append(StringDecoder.decode("")).toString());
                    }
                    if (!event.getText22().equals("") && !event.getText22().equals("")) {
                        msg.setMsgLogOnly(1L);
                    }
                    msg.setOptionVar(lineBreak.toString());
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
                    FileLogger.log(1, new StringBuilder(String.valueOf(StringDecoder.decode(""))).append(event).toString());
                    gateway.write(msg);
                    deleteIds.add(event.getState());
                    if (saveState) {
                        state.save();
                    }
                }
                catch (JOpcException ex) {
                    FileLogger.log(1, StringDecoder.decode(""), ex);
                    throw new RuntimeException(StringDecoder.decode(""));
                }
                if (System.currentTimeMillis() - pingTime <= 30000L) continue;
                FileLogger.log(3, StringDecoder.decode(""));
                wiper.pingServer();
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

    public OVOMsi() {
        this.mode = -1;
        this.states = TimestampStore.loadAll();
    }

    public static void main(String[] args) {
        FileLogger.setLevel(1);
        OVOMsi g = new OVOMsi();
        for (int i = 0; i < args.length; ++i) {
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                String conf = args[++i];
                g.loadConfig(conf);
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                g.server = args[++i];
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                g.sourceFile = args[++i];
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                g.domain = args[++i];
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                g.modeSetting = args[++i];
                try {
                    g.mode = Integer.parseInt(g.modeSetting);
                    if (g.mode < 0 || g.mode > 3) {
                        g.mode = -1;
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
                    int level = Integer.parseInt(levelStr);
                    FileLogger.setLevel(level);
                }
                catch (Throwable t) {}
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                String logFlag = args[++i];
                FileLogger.configure(logFlag, "");
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                String purgeStr = args[++i];
                if (purgeStr.startsWith(StringDecoder.decode(""))) {
                    purgeStr = purgeStr.substring(1);
                }
                int purgeMinutes = Integer.parseInt(purgeStr);
                long nextTime = System.currentTimeMillis() + purgeMinutes * 60000L;
                for (Object lastState : g.states.values()) {
                    TimestampStore store = (TimestampStore) lastState;
                    store.getProperties().setProperty("", new StringBuilder().append(nextTime).toString());
                    store.setTimestamp(nextTime);
                    store.save();
                }
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                g.label = args[++i];
                continue;
            }
            if (args[i].equalsIgnoreCase(StringDecoder.decode(""))) {
                String arg = args[++i];
                g.verbose = Boolean.parseBoolean(arg);
                continue;
            }
        }
        if (g.server == null || g.sourceFile == null || g.domain == null || g.mode == -1) {
            OVOMsi.printUsage(g.server, g.sourceFile, g.modeSetting);
            return;
        }
        SyncThread syncer = new SyncThread(g, StringDecoder.decode(""), g.server, g.sourceFile, g.domain, g.mode, g.verbose, g.label);
        syncer.start();
        while (true) {
            try {
                Thread.sleep(600000L);
            }
            catch (InterruptedException ex) {
            }
        }
    }

    public TimestampStore getState(String source, String login) {
        TimestampStore store = (TimestampStore) this.states.get(new StringBuilder(String.valueOf(source)).append(StringDecoder.decode("")).append(login).toString());
        if (store == null) {
            store = new TimestampStore(new StringBuilder(String.valueOf(source)).append(StringDecoder.decode("")).append(login).toString());
        }
        return store;
    }

    public void onAcknowledged(List<String> ids) {
    }

    public void onEvent(PropertyBag event) {
    }

    public void onStatus(String id, String status) {
    }

    public void loadConfig(String config) {
        File f = new File(config);
        if (!f.exists()) {
            System.err.println(new StringBuilder(String.valueOf(StringDecoder.decode(""))).append(config).append(StringDecoder.decode("")).toString());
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
                System.err.println(StringDecoder.decode(""));
            }
            String logDir = p.getProperty(StringDecoder.decode(""));
            FileLogger.configure(logDir, "");
            String purgeMins = p.getProperty(StringDecoder.decode(""));
            if (purgeMins != null) {
                if (purgeMins.startsWith(StringDecoder.decode(""))) {
                    purgeMins = purgeMins.substring(1);
                }
                int purgeMinutes = Integer.parseInt(purgeMins);
                long nextTime = System.currentTimeMillis() + purgeMinutes * 60000L;
                for (Object lastState : this.states.values()) {
                    TimestampStore store = (TimestampStore) lastState;
                    store.getProperties().setProperty("", new StringBuilder().append(nextTime).toString());
                    store.setTimestamp(nextTime);
                    store.save();
                }
                return;
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
            System.err.println(new StringBuilder(String.valueOf(StringDecoder.decode(""))).append(config).toString());
            System.exit(-2);
            return;
        }
    }

    public int compare(Object o1, Object o2) {
        return compare((PropertyBag) o1, (PropertyBag) o2);
    }

}
