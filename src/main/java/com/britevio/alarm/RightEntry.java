/*
 * Describes one access right as a name, an integer value and a level from 0 to 3. An entry is
 * built from a map of column values or read from an encrypted stream in the same name, value,
 * level order that handle writes.
 */
package com.britevio.alarm;

import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;

import java.io.IOException;
import java.util.HashMap;

import unnamed.StringDecoder;

public class RightEntry
implements Handler {
    private String name = null;
    private int value = 0;
    private int level = 0;
    public static final int FLAG_SET = 1;

    public String getName() {
        return this.name;
    }

    public int getLevel() {
        return this.level;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Left empty so that Role.request can create an entry and then fill it through request.
     */
    RightEntry() {
    }

    /**
     * The level comes from three flags, given either as Booleans or as numeric text, and the first
     * flag set to 1 wins. Flags false, true, true give level 2, and no set flag leaves level 0.
     * Only the first flag's type is checked. The value entry must be numeric, or Integer.valueOf
     * throws NumberFormatException.
     */
    public RightEntry(HashMap values) {
        Boolean flag;
        this.name = (String)values.get("");
        this.value = Integer.valueOf(String.valueOf(values.get(StringDecoder.decode(""))));
        Object firstFlag = values.get(StringDecoder.decode(""));
        Integer first = new Integer(0);
        Integer second = new Integer(0);
        Integer third = new Integer(0);
        if (firstFlag instanceof Boolean) {
            flag = (Boolean)values.get(StringDecoder.decode(""));
            if (flag.booleanValue()) {
                first = new Integer(1);
            }
            flag = (Boolean)values.get(StringDecoder.decode(""));
            if (flag.booleanValue()) {
                second = new Integer(1);
            }
            flag = (Boolean)values.get(StringDecoder.decode(""));
            if (flag.booleanValue()) {
                third = new Integer(1);
            }
        } else {
            first = Integer.valueOf(String.valueOf(values.get(StringDecoder.decode(""))));
            second = Integer.valueOf(String.valueOf(values.get(StringDecoder.decode(""))));
            third = Integer.valueOf(String.valueOf(values.get(StringDecoder.decode(""))));
        }
        // The Integer objects are unboxed when compared with 1, so these tests compare values, not
        // identity.
        if (first == 1) {
            this.level = 1;
        } else if (second == 1) {
            this.level = 2;
        } else if (third == 1) {
            this.level = 3;
        }
    }

    public RightEntry(String name, int value, int level) {
        this.name = name;
        this.value = value;
        this.level = level;
    }

    @Override
    public Object request(EncryptedInputStream input) throws IOException {
        this.name = input.readEncryptedString();
        this.value = input.readInt();
        this.level = input.readInt();
        return this;
    }

    @Override
    public void handle(EncryptedOutputStream output) throws IOException {
        output.writeEncryptedString(this.name);
        output.writeInt(this.value);
        output.writeInt(this.level);
    }
}
