/*
 * Carries a category's numeric id, name and description, filled from a map of column values or
 * from an encrypted stream; handle writes id, name and description in the order request reads
 * them.
 */
package com.britevio.alarm;

import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;

import java.io.IOException;
import java.util.HashMap;

public class Category
implements Handler {
    public int id = 0;
    public String name = null;
    public String description = null;

    @Override
    public Object request(EncryptedInputStream input) throws IOException {
        this.id = input.readInt();
        this.name = input.readEncryptedString();
        this.description = input.readEncryptedString();
        return this;
    }

    /**
     * A null or empty map leaves id 0 and both strings null. Otherwise a missing or non-numeric id
     * entry makes Integer.valueOf throw NumberFormatException.
     */
    public Category(HashMap values) {
        if (values == null || values.size() == 0) {
            return;
        }
        this.id = Integer.valueOf(String.valueOf(values.get("")));
        this.name = (String)values.get("NAME");
        this.description = (String)values.get("DESCRIPTION");
    }

    @Override
    public void handle(EncryptedOutputStream output) throws IOException {
        output.writeInt(this.id);
        output.writeEncryptedString(this.name);
        output.writeEncryptedString(this.description);
    }
}
