/*
 * Holds a name, a value and optional arguments whose joined toString text defines equality,
 * hashing and ordering, so two tags with the same text are equal whatever their creation time.
 * write serializes the fields to an EncryptedOutputStream.
 */
package com.britevio.boom.ovo;

import com.britevio.alarm.crypto.EncryptedOutputStream;
import unnamed.StringDecoder;

import java.io.IOException;

public class Tag
implements Comparable {
    public String name = null;
    public String value = null;
    public String[] arguments = null;
    private long creationTime = System.currentTimeMillis();

    /**
     * A null value becomes empty text, and the arguments array is kept by reference.
     */
    public Tag(String name, String value, String[] arguments) {
        this.name = name;
        this.value = value;
        if (this.value == null) {
            this.value = "";
        }
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        StringBuffer out = new StringBuffer();
        out.append(this.name);
        if (this.value != null) {
            out.append(StringDecoder.decode("")).append(this.value);
        }
        if (this.arguments != null) {
            for (int i = 0; i < this.arguments.length; ++i) {
                out.append(StringDecoder.decode("")).append(this.arguments[i]);
            }
        }
        return out.toString();
    }

    public void write(EncryptedOutputStream eos) throws IOException {
        eos.writeEncryptedString(this.name);
        eos.writeEncryptedString(this.value);
        // Null and empty arguments are both written as count 0, so a reader cannot tell them
        // apart.
        if (this.arguments == null || this.arguments.length == 0) {
            eos.writeInt(0);
        } else {
            eos.writeInt(this.arguments.length);
            for (int i = 0; i < this.arguments.length; ++i) {
                eos.writeEncryptedString(this.arguments[i]);
            }
        }
    }

    public long getAge() {
        return System.currentTimeMillis() - this.creationTime;
    }

    @Override
    public boolean equals(Object o) {
        return this.toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public int compareTo(Object o) {
        // Compares rendered text, and a null argument is compared as the text "null".
        return this.toString().compareTo(String.valueOf(o));
    }

}
