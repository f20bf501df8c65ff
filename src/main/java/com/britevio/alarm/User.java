/*
 * Holds a user account, created blank by create, filled from a map of column values by fromMap, or
 * moved over an encrypted stream. There handle writes eleven fields that request reads back in the
 * same order, starting with active and ending with id. fromMap, request and handle each lowercase
 * the login.
 */
package com.britevio.alarm;

import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

public class User
implements Handler {
    public String id = null;
    public String login = null;
    public static final String AGENT_ID_KEY = "LOGIN";
    public String password = null;
    public static final String AGENT_NAME_KEY = "PASSWORD";
    public String roleId = null;
    public static final String ROLE_ID_KEY = "ROLE_ID";
    public String roleName = null;
    public static final String ROLENAME_KEY = "ROLENAME";
    public String firstName = null;
    public static final String FIRSTNAME_KEY = "FIRSTNAME";
    public String lastName = null;
    public static final String LASTNAME_KEY = "LASTNAME";
    public String email = null;
    public static final String EMAIL_KEY = "EMAIL";
    public String pager = null;
    public static final String PAGER_KEY = "PAGER";
    public String phone = null;
    public static final String PHONE_KEY = "PHONE";
    /**
     * fromMap and create set 1 for active and 0 for inactive; fromMap can also store any other
     * integer it parses.
     */
    public int active = 0;
    public static final String ACTIVE_KEY = "ACTIVE";
    public static final String EMPTY_KEY = "";

    /**
     * Overwrites every field, so it can fill a bare new User().
     */
    @Override
    public Object request(EncryptedInputStream input) throws IOException {
        this.active = input.readInt();
        this.email = input.readEncryptedString();
        this.firstName = input.readEncryptedString();
        this.lastName = input.readEncryptedString();
        this.login = input.readEncryptedString().toLowerCase();
        this.pager = input.readEncryptedString();
        this.phone = input.readEncryptedString();
        this.password = input.readEncryptedString();
        this.roleId = input.readEncryptedString();
        this.roleName = input.readEncryptedString();
        this.id = input.readEncryptedString();
        return this;
    }

    public User() {
    }

    /**
     * The login entry is required, because toLowerCase runs on it directly. Every other text field
     * except id falls back to "" when missing.
     */
    public static User fromMap(HashMap values) {
        User user = new User();
        user.id = (String)values.get("");
        user.login = ((String)values.get(AGENT_ID_KEY)).toLowerCase();
        user.password = (String)values.get(AGENT_NAME_KEY);
        if (user.password == null) {
            user.password = "";
        }
        user.firstName = (String)values.get(FIRSTNAME_KEY);
        if (user.firstName == null) {
            user.firstName = "";
        }
        user.lastName = (String)values.get(LASTNAME_KEY);
        if (user.lastName == null) {
            user.lastName = "";
        }
        user.roleName = (String)values.get(ROLENAME_KEY);
        if (user.roleName == null) {
            user.roleName = "";
        }
        user.roleId = (String)values.get(ROLE_ID_KEY);
        if (user.roleId == null) {
            user.roleId = "";
        }
        user.email = (String)values.get(EMAIL_KEY);
        if (user.email == null) {
            user.email = "";
        }
        user.phone = (String)values.get(PHONE_KEY);
        if (user.phone == null) {
            user.phone = "";
        }
        user.pager = (String)values.get(PAGER_KEY);
        if (user.pager == null) {
            user.pager = "";
        }
        Object v;
        // Checked as a Boolean first, because the map may carry either a Boolean or a numeric
        // value here. Any other non-null value is parsed as an integer, and non-numeric text makes
        // Integer.valueOf throw. An absent entry leaves active at 0.
        if ((v = values.get(ACTIVE_KEY)) instanceof Boolean) {
            Boolean activeFlag = (Boolean)v;
            if (activeFlag.booleanValue()) {
                user.active = 1;
            } else {
                user.active = 0;
            }
        } else if (v != null) {
            user.active = Integer.valueOf(String.valueOf(values.get(ACTIVE_KEY)));
        }
        return user;
    }

    /**
     * Must keep the exact order request reads, or the fields land in the wrong places. The login
     * is lowercased again, so a login set directly on the public field still goes out in
     * lowercase.
     */
    @Override
    public void handle(EncryptedOutputStream output) throws IOException {
        output.writeInt(this.active);
        output.writeEncryptedString(this.email);
        output.writeEncryptedString(this.firstName);
        output.writeEncryptedString(this.lastName);
        output.writeEncryptedString(this.login.toLowerCase());
        output.writeEncryptedString(this.pager);
        output.writeEncryptedString(this.phone);
        output.writeEncryptedString(this.password);
        output.writeEncryptedString(this.roleId);
        output.writeEncryptedString(this.roleName);
        output.writeEncryptedString(this.id);
    }

    /**
     * Unlike the no-argument constructor, which leaves every string null and active 0, this sets a
     * random UUID id, empty strings and active 1.
     */
    public static User create() {
        User user = new User();
        user.id = UUID.randomUUID().toString();
        user.login = "";
        user.password = "";
        user.roleId = "";
        user.roleName = "";
        user.firstName = "";
        user.lastName = "";
        user.email = "";
        user.pager = "";
        user.phone = "";
        user.active = 1;
        return user;
    }
}
