/*
 * Holds a role's id, name, description and its list of rights. fromMap fills the first three from
 * a map of column values, while the rights arrive through setRights or through request. handle
 * writes description, name, id, the right count and then each right; request reads them back in
 * that order and passes each entry to RightEntry.
 */
package com.britevio.alarm;

import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;


public class Role
implements Handler {
    private String id = null;
    private String name = null;
    private String description = null;
    public static final String EMPTY_KEY = "";
    public static final String ROLENAME_KEY = "ROLENAME";
    public static final String DESCRIPTION_KEY = "DESCRIPTION";
    private ArrayList<RightEntry> rights = null;

    public ArrayList<RightEntry> getRights() {
        return this.rights;
    }

    public String getDescription() {
        return this.description;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.getName();
    }

    /**
     * Fills no rights, leaving the empty list the constructor made; a missing description becomes
     * "".
     */
    public static Role fromMap(HashMap values) {
        Role role = new Role();
        role.id = (String)values.get("");
        role.name = (String)values.get(ROLENAME_KEY);
        role.description = (String)values.get(DESCRIPTION_KEY);
        if (role.description == null) {
            role.description = "";
        }
        return role;
    }

    /**
     * Appends the rights it reads to the current list instead of replacing it, so any rights the
     * role already holds stay in front of the new ones.
     */
    @Override
    public Object request(EncryptedInputStream input) throws IOException {
        int index;
        this.description = input.readEncryptedString();
        this.name = input.readEncryptedString();
        this.id = input.readEncryptedString();
        int count = input.readInt();
        for (index = 0; index < count; ++index) {
            RightEntry rightEntry;
            rightEntry = new RightEntry();
            rightEntry.request(input);
            ((ArrayList) this.rights).add(rightEntry);
        }
        return this;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gives a new role a random UUID as its id, with an empty name and description.
     */
    public static Role create() {
        Role role = new Role();
        role.id = UUID.randomUUID().toString();
        role.name = "";
        role.description = "";
        return role;
    }

    public void setRights(ArrayList<RightEntry> rights) {
        this.rights = rights;
    }

    public String getId() {
        return this.id;
    }

    @Override
    public void handle(EncryptedOutputStream output) throws IOException {
        output.writeEncryptedString(this.description);
        output.writeEncryptedString(this.name);
        output.writeEncryptedString(this.id);
        int count = this.rights.size();
        output.writeInt(count);
        for (int i = 0; i < count; ++i) {
            RightEntry rightEntry = (RightEntry) ((ArrayList) this.rights).get(i);
            rightEntry.handle(output);
        }
    }

    /**
     * Starts every instance with a non-null rights list, which handle and request both use
     * directly.
     */
    private Role() {
        this.rights = new ArrayList();
    }

    public String getName() {
        return this.name;
    }
}
