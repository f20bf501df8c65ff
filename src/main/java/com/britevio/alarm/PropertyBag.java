package com.britevio.alarm;

import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * PropertyBag is an alarm record with an additional map of string
 * properties; the map is written and read after the base record fields.
 */
public class PropertyBag extends BaseRecord {
   public Map<String, String> properties = new HashMap<String, String>(3, 0.99F);
   public static final String KEY_01 = "";
   public static final String KEY_02 = "";
   public static final String KEY_03 = "";
   public static final String KEY_04 = "";
   public static final String KEY_05 = "";
   public static final String KEY_06 = "";
   public static final String KEY_07 = "";
   public static final String KEY_08 = "";
   public static final String KEY_09 = "";
   public static final String KEY_10 = "";
   public static final String KEY_11 = "";
   public static final String KEY_12 = "";
   public static final String KEY_13 = "";
   public static final String KEY_14 = "";
   public static final String KEY_15 = "";
   public static final String KEY_16 = "";
   public static final String KEY_17 = "";
   public static final String KEY_18 = "";
   public static final String EXTID_KEY = "EXTID";
   public static final String KEY_20 = "";
   public static final String KEY_21 = "";
   public static final String KEY_22 = "";
   public static final String KEY_23 = "";
   public static final String KEY_24 = "";
   public static final String KEY_25 = "";
   public static final String KEY_26 = "";
   public static final String KEY_27 = "";
   public static final String KEY_28 = "";
   public static final String KEY_29 = "";
   public static final String KEY_30 = "";
   public static final String KEY_31 = "";

   /**
    * Get the text1 string field
    * @return the string value or a default, not null
    */
   public String getText1() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Get the text2 string field
    * @return the string value or a default, not null
    */
   public String getText2() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Set the text1 field value
    * @param newText the new value to set
    */
   public void setText1(String newText) {
      properties.put("", newText);
   }

   /**
    * Set the text2 field value
    * @param newText the new value to set
    */
   public void setText2(String newText) {
      properties.put("", newText);
   }

   /**
    * Checks to see if there are any custom properties present on this
    * record; if so, return true. If not, return false.
    * @return see above
    */
   public boolean hasEntries1() {
      if(properties.size() > 0) {
         return true;
      }
      return false;
   }

   /**
    * Get the text3 string field
    * @return the string value or a default, not null
    */
   public String getText3() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Set the text3 field value
    * @param newText the new value to set
    */
   public void setText3(String newText) {
      properties.put("", newText);
   }

   /**
    * Get the text4 string field
    * @return the string value or a default, not null
    */
   public String getText4() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Set the text4 field value
    * @param newText the new value to set
    */
   public void setText4(String newText) {
      properties.put("", newText);
   }

   /**
    * Get the text5 string field
    * @return the string value or a default, not null
    */
   public String getText5() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Get the text6 string field
    * @return the string value or a default, not null
    */
   public String getText6() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Set the text5 field value
    * @param newText the new value to set
    */
   public void setText5(String newText) {
      properties.put("", newText);
   }

   /**
    * Set the text6 field value
    * @param newText the new value to set
    */
   public void setText6(String newText) {
      properties.put("", newText);
   }

   /**
    * Get the text7 string field
    * @return the string value or a default, not null
    */
   public String getText7() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Get the text8 string field
    * @return the string value or a default, not null
    */
   public String getText8() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Get the text9 string field
    * @return the string value or a default, not null
    */
   public String getText9() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Set the text7 field value
    * @param newText the new value to set
    */
   public void setText7(String newText) {
      properties.put("", newText);
   }

   /**
    * Get the text10 string field
    * @return the string value or a default, not null
    */
   public String getText10() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Set the text8 field value
    * @param newText the new value to set
    */
   public void setText8(String newText) {
      properties.put("", newText);
   }

   /**
    * Copy the values of the base record instance into this one.
    * @param baseRecord the base record to read through
    */
   public PropertyBag(BaseRecord baseRecord) {
      super();
      this.entries = baseRecord.entries;
      this.state = baseRecord.state;
      this.value = baseRecord.value;
      
      this.displayName = baseRecord.displayName.intern();
      this.description = baseRecord.description.intern();
      
      this.repeatCount = baseRecord.repeatCount;
      this.source = baseRecord.source.intern();
      this.subject = baseRecord.subject.intern();
      this.agentName = baseRecord.agentName.intern();
      this.duration = baseRecord.duration;
      this.startTime = baseRecord.startTime;
      this.level = baseRecord.level;
      this.code = baseRecord.code;
      this.open = baseRecord.open;
      this.application = baseRecord.application.intern();
      this.nodeId = baseRecord.nodeId.intern();
      this.object = baseRecord.object.intern();
      this.priority = baseRecord.priority;
      this.originalText = baseRecord.originalText;
      this.node = baseRecord.node;
      this.group = baseRecord.group.intern();
      this.label = baseRecord.label.intern();
      this.agentIp = baseRecord.agentIp.intern();
      this.category = baseRecord.category;
      this.message = baseRecord.message.intern();
      this.identifier = baseRecord.identifier.intern();
      this.endTime = baseRecord.endTime;
      this.agentHost = baseRecord.agentHost.intern();
      this.staticText = baseRecord.staticText;
      this.flagged = baseRecord.flagged;
      this.activeFlag = baseRecord.activeFlag;
      this.clearedFlag = baseRecord.clearedFlag;
      this.enabled = baseRecord.enabled;
      this.acknowledged = baseRecord.acknowledged;
   }

   public PropertyBag() {
      super();
   }

   /**
    * Get the text11 string field
    * @return the string value or a default, not null
    */
   public String getText11() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Set the text9 field value
    * @param newText the new value to set
    */
   public void setText9(String newText) {
      properties.put("", newText);
   }

   /**
    * Set the text10 field value
    * @param newText the new value to set
    */
   public void setText10(String newText) {
      properties.put("", newText);
   }

   /**
    * Set the text11 field value
    * @param newText the new value to set
    */
   public void setText11(String newText) {
      properties.put("", newText);
   }

   /**
    * Get the text12 string field
    * @return the string value or a default, not null
    */
   public String getText12() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   public void setText12(String newText) {
      properties.put("", newText);
   }

   /**
    * Get the double value set to a text field; if the value is not a double
    * then 0.0D is returned in its place.
    * @return see above
    */
   public double getDoubleText() {
      double result = 0.0;
      try {
         result = Double.parseDouble(properties.get(""));
      } catch(Throwable thr) {
         //Ignore this...we'll return a zero
      }
      return result;
   }

   /**
    * Get the text14 string field
    * @return the string value or a default, not null
    */
   public String getText14() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   public void setText13(String newText) {
      properties.put("", newText);
   }

   public void setText14(String newText) {
      properties.put("", newText);
   }

   /**
    * Get the text13 string field
    * @return the string value or a default, not null
    */
   public String getText13() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Set the double precision value on the field, stored as text.
    * @param newDouble the double value instance to set
    */
   public void setDouble(double newDouble) {
      properties.put("", Double.toString(newDouble));
   }

   /**
    * Get the long value set to a text field; if the value is not a long value
    * then zero is returned in its place
    * @return see above
    */
   public long getLongText() {
      long result = 0L;
      try {
         result = Long.parseLong(properties.get(""));
      } catch(Throwable thr) {
         //Ignore this line, we'll return a default value of zero
      }
      return result;
   }

   /**
    * Set the long value on the field, stored as text.
    * @param newLong the long value instance to set
    */
   public void setLong(long newLong) {
      properties.put("", Long.toString(newLong));
   }

   /**
    * Get the text15 string field
    * @return the string value or a default, not null
    */
   public String getText15() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Set the text15 field to a new value
    * @param newText the value to set
    */
   public void setText15(String newText) {
      properties.put("", newText);
   }

   /**
    * Get the text16 string field
    * @return the string value or a default, not null
    */
   public String getText16() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Get the text17 string field
    * @return the string value or a default, not null
    */
   public String getText17() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Get the text18 string field
    * @return the string value or a default, not null
    */
   public String getText18() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Get the text20 string field
    * @return the string value or a default, not null
    */
   public String getText20() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Get the text21 string field
    * @return the string value or a default, not null
    */
   public String getText21() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Checks to see if there are any custom properties present on this
    * record; if so, return true. If not, return false.
    * @return see above
    */
   public boolean hasEntries2() {
      if(properties.size() > 0) {
         return true;
      }
      return false;
   }

   /**
    * Set the text16 field value
    * @param newText the new value to set
    */
   public void setText16(String newText) {
      properties.put("", newText);
   }

   /**
    * Set the text17 field value
    * @param newText the new value to set
    */
   public void setText17(String newText) {
      properties.put("", newText);
   }

   /**
    * Set the text18 field to a new value
    * @param newText the value to set
    */
   public void setText18(String newText) {
      properties.put("", newText);
   }

   /**
    * Get the text22 string field
    * @return the string value or a default, not null
    */
   public String getText22() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Set the text19 field value
    * @param newText the new value to set
    */
   public void setText19(String newText) {
      properties.put("", newText);
   }

   /**
    * Get the text24 string field
    * @return the string value or a default, not null
    */
   public String getText24() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Get the text26 string field
    * @return the string value or a default, not null
    */
   public String getText26() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Get the text25 string field
    * @return the string value or a default, not null
    */
   public String getText25() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Set the text20 field value
    * @param newText the new value to set
    */
   public void setText20(String newText) {
      properties.put("", newText);
   }

   /**
    * Set the text21 field value
    * @param newText the new value to set
    */
   public void setText21(String newText) {
      properties.put("", newText);
   }

   /**
    * Set the text22 field value
    * @param newText the new value to set
    */
   public void setText22(String newText) {
      properties.put("", newText);
   }

   /**
    * Set the text23 field value
    * @param newText the new value to set
    */
   public void setText23(String newText) {
      properties.put("", newText);
   }

   /**
    * Set the text24 field value
    * @param newText the new value to set
    */
   public void setText24(String newText) {
      properties.put("", newText);
   }

   /**
    * Set the text25 field value
    * @param newText the new value to set
    */
   public void setText25(String newText) {
      properties.put("", newText);
   }

   /**
    * Set the text26 field value
    * @param newText the new value to set
    */
   public void setText26(String newText) {
      properties.put("", newText);
   }

   /**
    * Get the text27 string field
    * @return the string value or a default, not null
    */
   public String getText27() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   /**
    * Set the text27 field value
    * @param newText the new value to set
    */
   public void setText27(String newText) {
      properties.put("", newText);
   }

   /**
    * Get the text23 string field
    * @return the string value or a default, not null
    */
   public String getText23() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }

   public String getText19() {
      String result = properties.get("");
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }
   
   /**
    * Get the external identifier field
    * @return the external identifier string value
    */
   public String getExtId() {
      String result = properties.get(EXTID_KEY);
      if(result == null) {
         result = EMPTY;
      }
      return result;
   }
   
   /**
    * Set the external identifier field 
    * @param newExtId the new value to write to the field
    */
   public void setExtId(String newExtId) {
      properties.put(EXTID_KEY, newExtId);
   }

   /**
    * Get the label; when it is missing or shorter than two characters it is
    * built from the host, display name, application, group, object and severity.
    * @return the label
    */
   public String getLabel() {
      if(label == null || label.length() < 2) {
         StringBuffer temp = new StringBuffer();
         temp.append(agentHost).append(unnamed.StringDecoder.decode(""));
         temp.append(displayName).append(unnamed.StringDecoder.decode(""));
         temp.append(application).append(unnamed.StringDecoder.decode(""));
         temp.append(group).append(unnamed.StringDecoder.decode(""));
         temp.append(object).append(unnamed.StringDecoder.decode(""));
         temp.append(getSeverity());
         label = temp.toString();
      }
      return label;
   }

   /**
    * Write out the base record followed by the elements recorded in this
    * property table.
    * @param rawOut the stream to write to
    * */
   public void writeProperties(EncryptedOutputStream rawOut) throws IOException {
      super.write(rawOut);

      //Copy the properties into an ordered map before writing
      LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
      map.putAll(properties);

      int size = map.size();
      rawOut.writeInt(size);
      Set keySet = map.keySet();
      Iterator iterator = keySet.iterator();

      while(iterator.hasNext()) {
         Object object = iterator.next();
         String key = (String) object;
         String value = (String) map.get(key);
         if(value == null) {
            value = EMPTY;
         }
         if(value.length() > 1024) {
            value = value.substring(0, 1021) + unnamed.StringDecoder.decode("");
         }
         rawOut.writeEncryptedString(key);
         rawOut.writeEncryptedString(value);
      }
   }

   /**
    * Read in the value from a data stream
    * @param rawIn the raw data stream instance to read from
    */
   public Object readProperties(EncryptedInputStream rawIn) throws IOException {
      super.read(rawIn);
      int count = rawIn.readInt();
      for(int xx = 0; xx < count; xx++) {
         String key = rawIn.readEncryptedString().intern();

         String value = rawIn.readEncryptedString();

         //Empty values are not stored
         if(value.length() == 0) {
            continue;
         }

         if(value.length() > 1024) {
            value = value.substring(0, 1021) + unnamed.StringDecoder.decode("");
         }

         //Only the value of this one key is interned
         if(key.equals("")) {
            value = value.intern();
         }

         properties.put(key, value);
      }
      return this;
   }
}
