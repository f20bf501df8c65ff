package com.britevio.alarm;

import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;
import com.britevio.log.FileLogger;

import java.io.IOException;
import java.util.ArrayList;

/**
 * BaseRecord is the base class for an AlarmRecord instance. It holds the
 * common alarm fields and writes and reads them in encrypted form.
 */
public abstract class BaseRecord implements AlarmRecord {
   public double value;
   public boolean enabled;
   public boolean acknowledged;
   public boolean activeFlag;
   public boolean clearedFlag;
   public boolean flagged;
   public boolean open;
   public String label;
   public String node;
   public String description;
   public String identifier = "";
   public String state;
   public String originalText;
   public String message;
   public int category;
   public String application;
   public String agentHost;
   public String agentIp;
   public String agentName;
   public String subject;
   public String displayName;
   public String object;
   public String group;
   public String source;
   public int level;
   public int repeatCount;
   public int code;
   public String staticText;
   public int priority;
   public int modeFlag;
   public long startTime;
   public long endTime;
   public long duration;
   public String nodeId;
   public ArrayList entries;
   public static final String EMPTY = "";

   public BaseRecord() {
      clearedFlag = false;
      activeFlag = false;
      enabled = false;
      acknowledged = false;
      flagged = false;
      staticText = "";
      message = "";
      endTime = 0L;
      state = null;
      value = -1.0;
      startTime = -1L;
      application = "";
      nodeId = "";
      object = "";
      priority = 0;
      originalText = "";
      node = "";
      group = "";
      label = "";
      agentIp = "";
      displayName = "";
      source = "";
      description = "";
      repeatCount = 120;
      agentName = "";
      duration = 0L;
      level = 0;
      code = 0;
      open = true;
      agentHost = "";
      entries = new ArrayList(0);
   }

   /**
    * Get the message field, cut to 255 characters
    * @return the message text
    */
   public String getMessage() {
      if(message.length() > 255) {
         message = message.substring(0, 255);
      }
      return message;
   }

   /**
    * Get the subject field
    * @return the subject
    */
   public String getSubject() {
      return subject;
   }

   /**
    * Get the severity string
    * @return the severity as name
    */
   public String getSeverity() {
      return Severity.levelToName(priority);
   }

   public boolean isEnabled() {
      return enabled;
   }

   /**
    * Get the category of the notification
    * @return the category field as an int
    */
   public int getCategory() {
      return category;
   }

   /**
    * Get the value field
    * @return the value field
    */
   public double getValue() {
      return value;
   }

   /**
    * Get the priority field
    * @return the priority
    */
   public int getPriority() {
      return priority;
   }

   /**
    * Set the display name field
    * @param newText the text to set
    */
   public void setDisplayName(String newText) {
      this.displayName = newText;
   }

   /**
    * Get the original message field, cut to 2048 characters
    * @return the original message field
    */
   public String getOriginalText() {
      if(originalText.length() > 2048) {
         originalText = originalText.substring(0, 2048);
      }
      return originalText;
   }

   /**
    * Get the current state value from the alarm record
    * @return the state field
    */
   public String getState() {
      return state;
   }

   /**
    * Assign the start time field
    */
   public void setStartTime(long newStartTime) {
      this.startTime = newStartTime;
   }

   /**
    * Get the node ID field
    * @return the nodeId
    */
   public String getNodeId() {
      return nodeId;
   }

   /**
    * Get the agent name field, cut to 255 characters
    * @return the agentName field
    */
   public String getAgentName() {
      if(agentName.length() > 255) {
         agentName = agentName.substring(0, 255);
      }
      return agentName;
   }

   /**
    * If this alarm record is associated with a particular node or element
    * @return true if it is, false if not.
    */
   public boolean isCleared() {
      if(node == null || node.equals("")) {
         return false;
      }
      return true;
   }

   /**
    * True when the flag is set or entries are present
    * @return the boolean value
    */
   public boolean isFlagged() {
      if(entries.size() > 0 || flagged) {
         return true;
      }
      return false;
   }

   /**
    * Get the display name field
    * @return the display name field
    */
   public String getDisplayName() {
      return displayName;
   }

   /**
    * Write this notification to a stream, serialized in encrypted form.
    * The field order must match the one used by read().
    */
   public void write(EncryptedOutputStream out) throws IOException {
      out.writeEncryptedString(getSeverity());
      out.writeInt(getCategory());
      out.writeEncryptedString(getIdentifier());
      out.writeBoolean(isCleared());
      out.writeBoolean(isActive());
      out.writeBoolean(isEnabled());
      out.writeBoolean(isAcknowledged());
      out.writeBoolean(isFlagged());
      out.writeLong(getStartTime());
      out.writeEncryptedString(getMessage());
      out.writeEncryptedString(getDisplayName());
      out.writeEncryptedString(getApplication());
      out.writeEncryptedString(getNodeId());
      out.writeDouble(getValue());
      out.writeEncryptedString(getObject());
      out.writeInt(getPriority());
      out.writeEncryptedString(getGroup());
      out.writeEncryptedString(getOriginalText());
      out.writeEncryptedString(getLabel());
      out.writeEncryptedString(getState());
      out.writeEncryptedString(getAgentIp());
      out.writeEncryptedString(getSubject());
      out.writeEncryptedString(getSource());
      out.writeEncryptedString(getDescription());
      out.writeEncryptedString(getAgentName());
      out.writeLong(getEndTime());
      out.writeEncryptedString(getAgentHost());
      out.writeEncryptedString(getNode());
      out.writeInt(getLevel());
      out.writeInt(getCode());
      out.writeBoolean(isOpen());
      out.writeLong(getDuration());

      //Write out the entry list
      out.writeInt(entries.size());
      for(int xx = 0; xx < entries.size(); xx++) {
         FileLogger.log(5, unnamed.StringDecoder.decode(""));
         out.writeEncryptedString((String) entries.get(xx));
      }
   }

   /**
    * Check to see if this record is marked open
    * @return defaults to true
    */
   public boolean isOpen() {
      return open;
   }

   /**
    * Get the start time field
    * @return the time field as a long
    */
   public long getStartTime() {
      return startTime;
   }

   /**
    * Get the agent address (IP), cut to 255 characters
    * @return the IP address string, as it is present
    */
   public String getAgentIp() {
      if(agentIp.length() > 255) {
         agentIp = agentIp.substring(0, 255);
      }
      return agentIp;
   }

   /**
    * Get the agent system host name
    * @return the host name
    */
   public String getAgentHost() {
      return agentHost;
   }

   /**
    * Get the duration of the record
    * @return the duration field
    */
   public long getDuration() {
      return duration;
   }

   /**
    * Get the end time field
    * @return the end time field as a long
    */
   public long getEndTime() {
      return endTime;
   }

   /**
    * Get the level field as an int
    * @return the integer value from the level field
    */
   public int getLevel() {
      return level;
   }

   /**
    * Get the application field from this alarm, cut to 255 characters
    * @return the application name
    */
   public String getApplication() {
      if(application.length() > 255) {
         application = application.substring(0, 255);
      }
      return application;
   }

   /**
    * Get the identifier string for this alarm
    * @return the identifier value
    */
   public String getIdentifier() {
      return identifier;
   }

   /**
    * Set the end-time field
    */
   public void setEndTime(long newEndTime) {
      this.endTime = newEndTime;
   }

   /**
    * Records are equal when their state fields are equal
    * @return see name
    */
   @Override
   public boolean equals(Object obj) {
      if(obj instanceof BaseRecord) {
         return java.util.Objects.equals(state, ((BaseRecord) obj).state);
      }
      return false;
   }

   /**
    * Get the node name field
    * @return the node name field as a string
    */
   public String getNode() {
      return node;
   }

   /**
    * Get the object name field
    * @return the object name field as a string
    */
   public String getObject() {
      return object;
   }

   /**
    * Get the source field, cut to 255 characters
    * @return the source field as a string
    */
   public String getSource() {
      if(source.length() > 255) {
         source = source.substring(0, 255);
      }
      return source;
   }

   /**
    * Set the priority field
    */
   public void setPriority(int severity) {
      priority = severity;
   }

   /**
    * Get the repeat count field
    * @return the repeat count field as an integer
    */
   public int getRepeatCount() {
      return repeatCount;
   }

   /**
    * Get the description field
    * @return the description
    */
   public String getDescription() {
      return description;
   }

   /**
    * Set the duration field
    */
   public void setDuration(long newDuration) {
      this.duration = newDuration;
   }

   /**
    * Set the message field
    */
   public void setMessage(String newMessage) {
      this.message = newMessage;
   }

   /**
    * Set the note, kept in the static text field
    */
   public void setNote(String note) {
      this.staticText = note;
   }

   /**
    * Get the number of occurrences, kept in the repeat count field
    */
   public int getCount() {
      return repeatCount;
   }

   /**
    * Set the agent host field
    * @param note the value to set
    */
   public void setAgentHost(String note) {
      this.agentHost = note;
   }

   public Object read(EncryptedInputStream in) throws IOException {
      in.readEncryptedString();  //Severity name; the priority is read as an int further on
      category = in.readInt();
      identifier = in.readEncryptedString().intern();
      clearedFlag = in.readBoolean();
      activeFlag = in.readBoolean();
      enabled = in.readBoolean();
      acknowledged = in.readBoolean();
      flagged = in.readBoolean();
      startTime = in.readLong();
      message = in.readEncryptedString().intern();
      displayName = in.readEncryptedString().intern();
      application = in.readEncryptedString().intern();
      nodeId = in.readEncryptedString().intern();
      value = in.readDouble();
      if(Double.isNaN(value)) {
         value = -1.0;
      }
      object = in.readEncryptedString().intern();
      priority = in.readInt();
      group = in.readEncryptedString().intern();
      originalText = in.readEncryptedString().intern();
      label = in.readEncryptedString().intern();
      state = in.readEncryptedString();  //State is not interned
      agentIp = in.readEncryptedString().intern();
      subject = in.readEncryptedString().intern();
      source = in.readEncryptedString().intern();
      description = in.readEncryptedString().intern();
      agentName = in.readEncryptedString().intern();
      endTime = in.readLong();
      agentHost = in.readEncryptedString().intern();
      node = in.readEncryptedString().intern();
      level = in.readInt();
      code = in.readInt();
      open = in.readBoolean();
      duration = in.readLong();
      
      //Read the entry list
      int count = in.readInt();
      for(int yy = 0; yy < count; yy++) {
         entries.add(in.readEncryptedString());
      }
      return this;
   }

   public boolean isAcknowledged() {
      return acknowledged;
   }

   @Override
   public String toString() {
      return state + unnamed.StringDecoder.decode("") + originalText + unnamed.StringDecoder.decode("") + displayName;
   }

   public String getGroup() {
      if(group.length() > 255) {
         group = group.substring(0, 255);
      }
      return group;
   }

   public boolean isActive() {
      if(source == null || source.length() <= 0) {
         return false;
      }
      return true;
   }

   public int getCode() {
      return code;
   }

}
