/*
 * Holds one agent assignment record, built from a map of column values by fromMap or freshly by
 * create, and carried over an encrypted stream by handle and request, which write and read the
 * same eight fields in the same order. setLockState is the one method that derives a value: it
 * adjusts the requested lock state against the current one and stamps updateTime. Record identity
 * in equals and hashCode rests on assignment, type and agentId only. As a tree item the record
 * shows its assignment as both name and display name.
 */
package com.britevio.alarm;

import com.britevio.a.export.TreeItem;
import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;
import com.britevio.log.FileLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import unnamed.StringDecoder;

public class AgentRecord
implements TreeItem, Handler {
    private UUID uuid = null;
    private String assignment = null;
    public static final String EMPTY_KEY = "";
    private String type = null;
    public static final String TYPE_KEY = "_TYPE";
    private String agentId = null;
    public static final String AGENT_ID_KEY = "AGENT_ID";
    private String user = null;
    public static final String USER_KEY = "USER";
    private long createTime = 0;
    public static final String CREATE_TIME_KEY = "FTIME";
    private long updateTime = 0;
    public static final String UPDATE_TIME_KEY = "UTIME";
    private int lock = 0;
    public static final String LOCK_KEY = "_LOCK";
    public static final String ASSIGNMENT_KEY = "ASSIGNMENT";

    /**
     * The three checks run in this order. For a record whose type equals Constants.emptyInfix, a
     * requested 2 becomes 0 before the lock test, so it stays 0 even when the current lock is 1.
     * Otherwise, with lock 1, a requested 3 is stored as 4 and a requested 2 as 1. Every call
     * refreshes updateTime, even when the state does not change.
     */
    public void setLockState(int state) {
        if (this.lock == 1 && state == 3) {
            state = 4;
        }
        if (this.type.equals(Constants.emptyInfix) && state == 2) {
            state = 0;
        }
        if (this.lock == 1 && state == 2) {
            state = 1;
        }
        this.lock = state;
        this.updateTime = System.currentTimeMillis();
    }

    /**
     * A missing create or update time reaches parseLong as the text "null", so parsing throws
     * NumberFormatException; the method then logs at level 5 and returns null. A bad lock value is
     * handled more leniently: it is logged, and the record is still returned with lock 0.
     */
    public static AgentRecord fromMap(HashMap values) {
        AgentRecord agentRecord = new AgentRecord();
        try {
            agentRecord.uuid = UUID.fromString((String)values.get(""));
            agentRecord.assignment = (String)values.get(ASSIGNMENT_KEY);
            agentRecord.type = (String)values.get(TYPE_KEY);
            agentRecord.agentId = (String)values.get(AGENT_ID_KEY);
            agentRecord.user = (String)values.get(USER_KEY);
            agentRecord.createTime = Long.parseLong(String.valueOf(values.get(CREATE_TIME_KEY)));
            agentRecord.updateTime = Long.parseLong(String.valueOf(values.get(UPDATE_TIME_KEY)));
            agentRecord.lock = 0;
            try {
                agentRecord.lock = Integer.parseInt(String.valueOf(values.get(LOCK_KEY)));
                return agentRecord;
            }
            catch (NumberFormatException numberFormatException) {
                FileLogger.log(5, "", numberFormatException);
                return agentRecord;
            }
        }
        catch (NumberFormatException numberFormatException) {
            FileLogger.log(5, "", numberFormatException);
            return null;
        }
    }

    /**
     * Gives the record a random UUID and the current time as createTime; updateTime stays 0 until
     * setLockState or setUpdateTime runs.
     */
    public static AgentRecord create(String agentId, String assignment, String user, String type) {
        AgentRecord agentRecord = new AgentRecord();
        agentRecord.uuid = UUID.randomUUID();
        agentRecord.assignment = assignment;
        agentRecord.type = type;
        agentRecord.agentId = agentId;
        agentRecord.user = user;
        agentRecord.createTime = System.currentTimeMillis();
        agentRecord.updateTime = 0;
        agentRecord.lock = 0;
        return agentRecord;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Leaves uuid null, so getUuidText and handle need a UUID from setUuid, fromMap or request
     * before they are used.
     */
    public AgentRecord() {
        this.assignment = null;
        this.type = null;
        this.agentId = null;
        this.user = null;
        this.createTime = 0;
        this.updateTime = 0;
        this.lock = 0;
    }

    public String getType() {
        return this.type;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    @Override
    public void setName(String name) {
        this.assignment = name;
    }

    public void setUpdateTime(long time) {
        this.updateTime = time;
    }

    /**
     * Ignores the value, since the record keeps its data in its own fields and getValue returns
     * the record itself.
     */
    @Override
    public void setValue(Object value) {
    }

    /**
     * Must read in exactly the order handle writes, so a change to one side has to be mirrored in
     * the other. Assignment, type and user are interned, so equal values share one String
     * instance.
     */
    @Override
    public Object request(EncryptedInputStream input) throws IOException {
        this.agentId = input.readEncryptedString();
        this.uuid = UUID.fromString(input.readEncryptedString());
        this.assignment = input.readEncryptedString().intern();
        this.type = input.readEncryptedString().intern();
        this.user = input.readEncryptedString().intern();
        this.lock = input.readInt();
        this.createTime = input.readLong();
        this.updateTime = input.readLong();
        return this;
    }

    public long getUpdateTime() {
        return this.updateTime;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    @Override
    public Object getValue() {
        return this;
    }

    public String getAgentId() {
        return this.agentId;
    }

    @Override
    public String getName() {
        return this.assignment;
    }

    public String getUser() {
        return this.user;
    }

    @Override
    public String getDisplayName() {
        return this.assignment;
    }

    public void setUuid(String uuidText) {
        this.uuid = UUID.fromString(uuidText);
    }

    @Override
    public void handle(EncryptedOutputStream output) throws IOException {
        output.writeEncryptedString(this.getAgentId());
        output.writeEncryptedString(this.getUuidText());
        output.writeEncryptedString(this.getName());
        output.writeEncryptedString(this.getType());
        output.writeEncryptedString(this.getUser());
        output.writeInt(this.getLock());
        output.writeLong(this.getCreateTime());
        output.writeLong(this.getUpdateTime());
    }

    /**
     * Uuid, user, lock and both timestamps are ignored, so two records with the same assignment,
     * type and agent id are equal. hashCode hashes the same three fields to stay consistent with
     * this.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof AgentRecord) {
            AgentRecord other = (AgentRecord)object;
            if (this.assignment.equals(other.assignment) && this.type.equals(other.type) && this.agentId.equals(other.getAgentId())) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.assignment, this.type, this.agentId);
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Joins name, type, agentId and lock, with a decoded separator string between each pair.
     */
    @Override
    public String toString() {
        return this.getName() + StringDecoder.decode("") + this.getType() + StringDecoder.decode("") + this.getAgentId() + StringDecoder.decode("") + this.getLock();
    }

    public String getUuidText() {
        return this.uuid.toString();
    }

    public int getLock() {
        return this.lock;
    }
}
