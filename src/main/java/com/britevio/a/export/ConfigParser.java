/*
 * Reads a line-based configuration file and turns it into alarm objects: a PolicySpec with a
 * Condition of ThresholdRules, or a Profile with a ConditionSet of AlertRules. parseFile (or
 * parsePath) must run first, because it sorts the lines into headerLines, rawLines and blockLines,
 * fills attributes, and hands later blocks to nested parsers. After that, parseHeader or
 * parseTypeHeader read blockLines, and parseMembers or parseClass read rawLines. The header call
 * must come before the body call on the same parser, because parseHeader sets packageName, which
 * addMember uses, and parseTypeHeader sets memberMode, which parseClass reads. Every parse method
 * splits a line into key and value the same way, logs it at level 3, and dispatches on the key
 * case-insensitively.
 */
package com.britevio.a.export;

import com.britevio.alarm.AlertRule;
import com.britevio.alarm.Condition;
import com.britevio.alarm.ConditionSet;
import com.britevio.alarm.FileLogger;
import com.britevio.alarm.PolicySpec;
import com.britevio.alarm.PolicyXmlReader;
import com.britevio.alarm.Profile;
import com.britevio.alarm.RouteTemplate;
import com.britevio.alarm.Severity;
import com.britevio.alarm.ThresholdRule;
import com.britevio.errors.FeedException;

import unnamed.StringDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigParser {
   /**
    * Shared with every nested parser that parseFile creates, so all messages from one file go to
    * the same logger.
    */
   public FileLogger logger;
   /**
    * parseFile adds lines here until the first section marker or block line, and no parse method
    * reads them.
    */
   public Vector headerLines = new Vector<>();
   /**
    * Body lines from a section marker onward; parseMembers and parseClass walk them by index, and
    * a quoted value spread over several lines uses several entries.
    */
   public Vector rawLines;
   /**
    * Filled only on the parser that parseFile was called on; nested parsers never get children of
    * their own.
    */
   public Vector nestedParsers;
   /**
    * Block lines read by parseHeader and parseTypeHeader; every entry also produced one entry in
    * attributes when it was read.
    */
   public Vector blockLines = new Vector<>();
   /**
    * First token of each block line mapped to the rest of that line, unquoted and passed through
    * convertType; a repeated name overwrites the earlier value, and applyDefaults reads the
    * result.
    */
   public Map<String, String> attributes;
   /**
    * Stays null until parseHeader sees its package key; from then on addMember copies it into each
    * threshold rule whose second extra field is still empty.
    */
   public String packageName;
   /**
    * Only the constructor sets this false, and only parseTypeHeader sets it true, so once set it
    * stays set for every later parseClass call on this parser.
    */
   public boolean memberMode;

   public ConfigParser(FileLogger logger) {
      this.rawLines = new Vector<>();
      this.nestedParsers = new Vector<>();
      this.attributes = new HashMap<>();
      this.packageName = null;
      this.memberMode = false;
      this.logger = logger;
   }

   // Fills still empty fields of the rule from the block attributes.
   private void applyDefaults(AlertRule rule, Map defaults) {
      // Each check calls length() on the rule field, so the field must be non-null. A default only
      // replaces an empty field, so values that parseClass already set take precedence over block
      // attributes. The (String) casts hold because parseFile stores only strings.
      if(rule.setApplication.length() == 0 && defaults.containsKey("")) {
         rule.setApplication = (String)defaults.get("");
      }

      if(rule.extraValue.length() == 0 && defaults.containsKey("")) {
         rule.extraValue = (String)defaults.get("");
      }

      if(rule.extraValue.length() == 0 && defaults.containsKey("")) {
         rule.extraValue = (String)defaults.get("");
      }

      if(rule.setSeverity.length() == 0 && defaults.containsKey("")) {
         rule.setSeverity = (String)defaults.get("");
      }

      // Unlike the other fields, the three lookups here do not test for emptiness between them, so
      // when several of these keys are present the last one checked wins.
      if(rule.setNode.length() == 0) {
         if(defaults.containsKey(StringDecoder.decode(""))) {
            rule.setNode = (String)defaults.get(StringDecoder.decode(""));
         }

         if(defaults.containsKey("")) {
            rule.setNode = (String)defaults.get("");
         }

         if(defaults.containsKey(StringDecoder.decode(""))) {
            rule.setNode = (String)defaults.get(StringDecoder.decode(""));
         }
      }

      // The second lookup applies only if the first key was missing or gave an empty string, so
      // for setObject, and likewise for secondaryExtra below, the first non-empty key wins.
      if(rule.setObject.length() == 0 && defaults.containsKey("")) {
         rule.setObject = (String)defaults.get("");
      }

      if(rule.setObject.length() == 0 && defaults.containsKey(StringDecoder.decode(""))) {
         rule.setObject = (String)defaults.get(StringDecoder.decode(""));
      }

      if(rule.secondaryExtra.length() == 0 && defaults.containsKey("")) {
         rule.secondaryExtra = (String)defaults.get("");
      }

      if(rule.secondaryExtra.length() == 0 && defaults.containsKey(StringDecoder.decode(""))) {
         rule.secondaryExtra = (String)defaults.get(StringDecoder.decode(""));
      }

   }

   /**
    * Builds a PolicySpec from blockLines, starting from a default spec with reset true and empty
    * names. Each line becomes a key and an optional value, and the key picks the spec field that
    * gets the value. Fixed fields are written after the loop, so lines cannot change them.
    */
   public PolicySpec parseHeader(String mode) {
      PolicySpec spec = PolicySpec.createDefault();
      spec.reset = true;
      spec.fullName = "";
      spec.application = "";
      spec.label = "";

      for(int index = 0; index < this.blockLines.size(); ++index) {
         String key = null;
         String value = null;
         String line;
         int splitAt;
         // With a double quote in the line, the key is the trimmed text before the first quote,
         // and the value runs from that quote to the end, quotes included.
         if((line = (String)this.blockLines.get(index)).indexOf('"') != -1) {
            splitAt = line.indexOf('"');
            key = line.substring(0, splitAt).trim();
            if((value = line.substring(splitAt).trim()).endsWith(StringDecoder.decode(""))) {
               this.logger.log(3, key + StringDecoder.decode("") + value);
            } else {
               int lastQuote;
               // 34 is the char code of the double quote. A last quote at index 0 or 1, or one
               // escaped with a backslash, does not count as closing, so the value is taken to go
               // on. Otherwise any text after the closing quote is dropped.
               if((lastQuote = value.lastIndexOf(34)) <= 1 || value.charAt(lastQuote - 1) == '\\') {
                  // the quoted value continues on the following lines
                  while(!value.endsWith(StringDecoder.decode(""))) {
                     ++index;
                     value = value + StringDecoder.decode("") + this.blockLines.get(index);
                  }
               } else {
                  value = value.substring(0, lastQuote + 1);
               }

               this.logger.log(3, key + StringDecoder.decode("") + value);
            }

            // Values of fewer than three characters are skipped without touching the spec.
            // Otherwise the first and last characters are stripped, so "ab" with its quotes
            // becomes ab.
            if(value.length() < 3) {
               continue;
            }

            value = value.substring(1, value.length() - 1);
         } else if((splitAt = line.lastIndexOf(' ')) == -1) {
            key = line;
            this.logger.log(3, key + StringDecoder.decode(""));
         } else {
            key = line.substring(0, splitAt).trim();
            value = line.substring(splitAt).trim();
            this.logger.log(3, key + StringDecoder.decode("") + value);
         }

         // Two substring replacements are applied to every non-null value before dispatch.
         if(value != null) {
            value = value.replace(StringDecoder.decode(""), StringDecoder.decode(""));
            value = value.replace(StringDecoder.decode(""), StringDecoder.decode(""));
         }

         // Keys are compared ignoring case. A bare key line reaches these branches with a null
         // value, so branches that store value store null.
         if(key.equalsIgnoreCase("")) {
            spec.description = value;
         } else if(key.equalsIgnoreCase("")) {
            // When the value matches this pattern, everything after its first 'm' is dropped.
            if(Pattern.matches(StringDecoder.decode(""), value)) {
               value = value.substring(0, value.indexOf('m') + 1);
            }

            // A value matching this second pattern is logged as a warning at level 1 and replaced
            // with a fixed duration.
            if(Pattern.matches(StringDecoder.decode(""), value)) {
               this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{value, spec.name});
               value = StringDecoder.decode("");
            }

            // The first parseDuration call (false) only checks the value and logs a warning on -1;
            // the value is still parsed with true. Any throwable is logged instead of raised.
            // interval keeps the text even when parsing fails, and parseMembers divides by
            // pollSeconds.
            try {
               if(PolicyXmlReader.parseDuration(value, false) == -1) {
                  this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{value, spec.name});
               }

               spec.pollSeconds = PolicyXmlReader.parseDuration(value, true);
            } catch (Throwable e) {
               this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{value, spec.name});
            }

            spec.interval = value;
         } else if(key.equalsIgnoreCase("") || key.equalsIgnoreCase("")) {
            // The key itself, not the value, becomes the type; parseMembers compares it with
            // Condition.ascendingName and Condition.descendingName.
            spec.type = key;
         } else if(key.equalsIgnoreCase("")) {
            spec.application = value;
         } else if(key.equalsIgnoreCase("")) {
            spec.label = value;
         } else if(key.equalsIgnoreCase("")) {
            spec.fullName = value;
         } else if(key.equalsIgnoreCase("")) {
            // Both this branch and the next set monitorProgram and callType together, so whichever
            // of the two keys comes later decides both fields.
            spec.monitorProgram = value;
            spec.callType = "";
         } else if(key.equalsIgnoreCase("")) {
            spec.monitorProgram = "";
            spec.callType = "";
         } else if(!key.equalsIgnoreCase(StringDecoder.decode("")) && !key.equalsIgnoreCase("")) {
            if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
               spec.reset = false;
            } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
               this.packageName = this.convertType(value);
            }
         } else {
            // The two name keys land here; spec.name is also the text used in later warnings, so
            // name lines should come before lines that can log.
            spec.name = value.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
         }
      }

      // Written after the loop, so these fields always hold these values whatever the block
      // contained; mode comes from the caller.
      spec.policyVersion = "";
      spec.mode = mode;
      spec.sourcePath = "";
      spec.fileVersion = "";
      return spec;
   }

   /**
    * Drops one character from the start when the text starts with the first marker and one from
    * the end when it ends with the second, then replaces a substring; it needs no parser state,
    * and a null text throws NullPointerException.
    */
   public static String unquote(String text) {
      if(text.startsWith(StringDecoder.decode(""))) {
         text = text.substring(1);
      }

      if(text.endsWith(StringDecoder.decode(""))) {
         text = text.substring(0, text.length() - 1);
      }

      text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
      return text;
   }

   /**
    * A null rule is ignored, which covers the first rule-start line and the final close in
    * parseMembers when no rule was opened.
    */
   private void addMember(Condition condition, ThresholdRule rule) {
      if(rule != null) {
         String extra;
         // The package is written only when the second extra field is null or empty, so an
         // explicit extra line from parseMembers wins; getExtraFields must hold at least two
         // entries.
         if(this.packageName != null && ((extra = (String)rule.getExtraFields().get(1)) == null || extra.length() == 0)) {
            rule.extraFields.set(1, StringDecoder.decode("") + this.packageName);
         }

         // thresholds must already be a list; parseMembers sets a new ArrayList before any rule is
         // added.
         condition.thresholds.add(rule);
      }

   }

   /**
    * Builds a Condition from rawLines using the spec from parseHeader for description, type,
    * reset, name, pollSeconds and interval. rule is the ThresholdRule being filled: each
    * rule-start line closes the previous rule through addMember and opens a new one. inSetSection
    * chooses which field the object key fills.
    */
   public Condition parseMembers(PolicySpec spec) {
      String description = spec.description;
      String type = spec.type;
      boolean reset = spec.reset;
      Condition condition = Condition.createDefault();
      condition.thresholds = new ArrayList<>();
      ThresholdRule rule = null;
      boolean inSetSection = false;

      for(int index = 0; index < this.rawLines.size(); ++index) {
         String key = null;
         String value = null;
         String line;
         if((line = (String)this.rawLines.get(index)).indexOf('"') != -1) {
            int quoteAt = line.indexOf('"');
            key = line.substring(0, quoteAt).trim();
            // The first branch keeps the value only when it ends with one marker but not another,
            // so the order of the checks below decides how the value is cut.
            if((value = line.substring(quoteAt).trim()).endsWith(StringDecoder.decode("")) && !value.endsWith(StringDecoder.decode(""))) {
               this.logger.log(3, key + StringDecoder.decode("") + value);
            } else {
               int lastQuote;
               if((lastQuote = value.lastIndexOf(34)) > 1 && value.charAt(lastQuote - 1) != '\\') {
                  value = value.substring(0, lastQuote + 1);
               } else if(value.endsWith(StringDecoder.decode(""))) {
                  value = value.substring(0, value.indexOf(StringDecoder.decode("")) + 1);
               } else if(!value.endsWith(StringDecoder.decode(""))) {
                  // the quoted value continues on the following lines
                  while(!value.endsWith(StringDecoder.decode("")) || value.endsWith(StringDecoder.decode(""))) {
                     ++index;
                     value = value + StringDecoder.decode("") + this.rawLines.get(index);
                  }
               } else {
                  value = value.substring(0, value.indexOf(StringDecoder.decode("")) + 1);
               }

               this.logger.log(3, key + StringDecoder.decode("") + value);
            }

            if(value.length() < 3) {
               continue;
            }

            value = value.substring(1, value.length() - 1);
         } else {
            int spaceAt;
            if((spaceAt = line.lastIndexOf(' ')) == -1) {
               key = line;
               this.logger.log(3, key + StringDecoder.decode(""));
            } else {
               key = line.substring(0, spaceAt).trim();
               value = line.substring(spaceAt).trim();
               this.logger.log(3, key + StringDecoder.decode("") + value);
            }
         }

         if(value != null) {
            value = value.replace(StringDecoder.decode(""), StringDecoder.decode(""));
            value = value.replace(StringDecoder.decode(""), StringDecoder.decode(""));
         }

         // Opens the condition: the description and reset come from the spec, and each such line
         // draws a fresh random UUID. A type that is neither name falls back to ascending mode
         // with a warning naming the policy.
         if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
            condition.description = description;
            condition.chained = reset;
            condition.conditionId = UUID.randomUUID();
            if(type.equalsIgnoreCase(Condition.ascendingName)) {
               condition.mode = Condition.ascendingMode;
            } else if(type.equalsIgnoreCase(Condition.descendingName)) {
               condition.mode = Condition.descendingMode;
            } else {
               condition.mode = Condition.ascendingMode;
               this.logger.logFormatted(1, StringDecoder.decode("") + Condition.ascendingName, new String[]{spec.name});
            }
         } else if(key.equalsIgnoreCase("")) {
            // The new rule gets the number of rules already added, so the third rule gets 2. Every
            // branch below except the one that checks for null dereferences rule, so those lines
            // must follow a rule-start line.
            this.addMember(condition, rule);
            (rule = ThresholdRule.createDefault(condition.thresholds.size())).description = value;
         } else if(key.equalsIgnoreCase("")) {
            // Setting the condition id also leaves the set section, so later object lines describe
            // the match again.
            rule.conditionId = value;
            inSetSection = false;
         } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
            inSetSection = true;
         } else if(key.startsWith("")) {
            // A key holding the separator must split into exactly three parts: the middle part is
            // the threshold and the value is a duration; any other count only logs a warning.
            if(key.indexOf(StringDecoder.decode("")) != -1) {
               String[] parts;
               if((parts = key.split(StringDecoder.decode(""))).length == 3) {
                  rule.threshold = ThresholdRule.parseThreshold(parts[1]);
                  this.logger.log(3, StringDecoder.decode("") + rule.threshold);

                  try {
                     int seconds = PolicyXmlReader.parseDuration(value, false);
                     // Integer division turns seconds into poll cycles: 300 seconds at a 60-second
                     // poll gives 5 and 90 gives 1. Below one cycle, such as 30 or a failed parse
                     // of -1, the duration is forced to 1. A zero pollSeconds throws
                     // ArithmeticException, which the catch logs.
                     rule.duration = seconds / spec.pollSeconds;
                     if(seconds < spec.pollSeconds) {
                        rule.duration = 1L;
                        this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{spec.name, rule.description, value, spec.interval});
                     } else {
                        this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{spec.name, rule.description, value, "" + rule.duration});
                     }
                  } catch (Throwable e) {
                     this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{spec.name, rule.description, value});
                  }
               } else {
                  this.logger.log(1, StringDecoder.decode(""));
               }
            } else {
               try {
                  // Without the separator the whole value is the threshold; a parse failure is
                  // logged with policy, rule and value, and the old threshold stays.
                  rule.threshold = ThresholdRule.parseThreshold(value);
               } catch (Throwable e) {
                  this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{spec.name, rule.description, value});
               }
            }

            if(rule.reset != Double.NaN) {
               rule.reset = rule.threshold;
            }
         } else if(key.equalsIgnoreCase("")) {
            rule.reset = ThresholdRule.parseThreshold(value);
         } else if(key.equalsIgnoreCase("")) {
            if(!inSetSection) {
               // Outside the set section the unquoted value is the object template, and
               // RouteTemplate.cached checks it; a FeedException is only logged, and the value is
               // kept.
               rule.object = unquote(value);

               try {
                  RouteTemplate.cached(rule.object);
               } catch (FeedException e) {
                  this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{rule.object, spec.name, rule.description});
               }
            } else {
               rule.setObject = this.convertType(unquote(value));
            }
         } else if(key.equalsIgnoreCase("")) {
            rule.severity = Severity.parseLevel(value);
         } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
            // Text from the marker on is cut before convertType runs, so the acknowledge value
            // holds only the part before it.
            int cutAt;
            if((cutAt = value.indexOf(StringDecoder.decode(""))) != -1) {
               value = value.substring(0, cutAt);
            }

            value = this.convertType(value);
            rule.ackValue = value;
         } else if(key.equalsIgnoreCase("")) {
            rule.messageTemplate = value;
         } else if(key.equalsIgnoreCase("")) {
            // The cast to long drops any fraction, so 2.9 becomes a duration of 2, replacing any
            // duration that a threshold line set.
            rule.duration = (long)ThresholdRule.parseThreshold(value);
         } else if(key.equalsIgnoreCase("")) {
            rule.helpText = value;
         } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
            rule.helpTextId = value;
         } else if(key.equalsIgnoreCase("")) {
            // The cut ends one character before the marker, so both the marker and the character
            // before it are dropped; a marker at index 0 makes substring throw
            // StringIndexOutOfBoundsException.
            if(value.indexOf(StringDecoder.decode("")) != -1) {
               value = value.substring(0, value.indexOf(StringDecoder.decode("")) - 1);
            }

            rule.opAction = value;
         } else if(key.equalsIgnoreCase("")) {
            // The two markers are cut in turn, each time dropping the character before the marker.
            if(value.indexOf(StringDecoder.decode("")) != -1) {
               value = value.substring(0, value.indexOf(StringDecoder.decode("")) - 1);
            }

            if(value.indexOf(StringDecoder.decode("")) != -1) {
               value = value.substring(0, value.indexOf(StringDecoder.decode("")) - 1);
            }

            rule.autoAction = value;
         } else if(key.equalsIgnoreCase("")) {
            rule.setApplication = this.convertType(unquote(value));
         } else if(key.equalsIgnoreCase("")) {
            rule.setGroup = this.convertType(unquote(value));
         } else if(key.equalsIgnoreCase("")) {
            value = this.convertType(value);
            rule.key = value;
         } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
            // Only the presence of the key counts; its value is ignored.
            rule.insertClosed = 1;
         } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
            // Two different keys fill setNode, so the later line wins.
            rule.setNode = this.convertType(unquote(value));
         } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
            rule.setNode = this.convertType(unquote(value));
         } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
            this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{spec.name, rule.description});
         } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
            value = this.convertType(value);
            // Only this branch checks rule for null, so this key may come before any rule-start
            // line; it writes to index 1, which addMember then leaves alone.
            if(rule != null) {
               rule.extraFields.set(1, key + StringDecoder.decode("") + value);
               this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{spec.name, rule.description});
            }
         } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
            value = this.convertType(value);
            // Index 0 of the extra fields takes key, separator and converted value; a warning
            // names the policy and rule.
            rule.extraFields.set(0, key + StringDecoder.decode("") + value);
            this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{spec.name, rule.description});
         }
      }

      // Closes the last open rule; a body with no rule-start line returns a condition with an
      // empty threshold list.
      this.addMember(condition, rule);
      return condition;
   }

   // Splits the file into header blocks and body lines; each further block gets its own nested parser.
   public void parseFile(File file) {
      // target is where the next line goes and current is the parser that owns it. sectionCount is
      // never reset, so after the first section marker every block line creates a new nested
      // parser.
      String fileName = file.getName();
      Vector target = this.headerLines;
      int sectionCount = 0;
      ConfigParser current = this;
      if(file.exists()) {
         try (BufferedReader reader = new BufferedReader(new FileReader(file))) {

            String line;
            while((line = reader.readLine()) != null) {
               // Lines are trimmed first, and when they hold the marker two substrings are
               // removed, before the prefix checks below see them.
               if((line = line.trim()).indexOf(StringDecoder.decode("")) != -1) {
                  line = line.replace(StringDecoder.decode(""), "");
                  line = line.replace(StringDecoder.decode(""), "");
               }

               // A line with none of the block prefixes stays in the current target, except that a
               // section marker turns the target into the current parser's rawLines.
               if(!line.startsWith(StringDecoder.decode("")) && !line.startsWith("") && !line.startsWith(StringDecoder.decode("")) && !line.startsWith(StringDecoder.decode("")) && !line.startsWith("")) {
                  if(line.startsWith(StringDecoder.decode("")) || line.startsWith(StringDecoder.decode(""))) {
                     ++sectionCount;
                     target = current.rawLines;
                  }
               } else {
                  // Before any section marker, block lines go to this parser's own blockLines;
                  // afterwards each one starts a new nested parser, which only this root parser
                  // lists.
                  if(sectionCount > 0) {
                     ConfigParser nested;
                     current = nested = new ConfigParser(this.logger);
                     this.nestedParsers.add(nested);
                  }

                  target = current.blockLines;
               }

               target.add(line);
               // Only block lines become attributes. split takes a regular expression, its first
               // part is the name, and the rest of the line after the name is unquoted and
               // converted.
               if(target == current.blockLines) {
                  String name = line.trim().split(StringDecoder.decode(""))[0];
                  current.attributes.put(name, this.convertType(unquote(line.substring(name.length()).trim())));
               }
            }

            // Returning from inside the try still closes the reader through try-with-resources.
            return;
         } catch (Exception e) {
            // Any exception, including one from convertType, is logged at level 3 and ends
            // reading; lines read before it stay in the vectors.
            this.logger.logThrowable(3, "", e);
         }
      } else {
         // A missing file only prints its name to standard error, and all vectors stay as they
         // were.
         System.err.println(StringDecoder.decode("") + fileName);
      }

   }

   /**
    * Builds a ConditionSet of AlertRules from rawLines, tagged with the profile's id. matchSection
    * chooses between match fields and set fields. stopBlock and keepBlock come from the last
    * section header and shape every rule opened after it. The member-mode strings collect pattern
    * parts and keys for the open rule.
    */
   public ConditionSet parseClass(Profile profile) {
      String description = profile.description;
      ConditionSet set = ConditionSet.createNew();
      set.conditions = new ArrayList<>();
      AlertRule rule = null;
      String basePattern = "";
      String patternPrefix = "";
      String patternSuffix = "";
      String memberKeys = "";
      String memberValues = "";
      boolean matchSection = true;
      boolean stopBlock = false;
      boolean keepBlock = false;

      for(int index = 0; index < this.rawLines.size(); ++index) {
         String key = null;
         String value = null;
         String line;
         if((line = (String)this.rawLines.get(index)).indexOf('"') != -1) {
            int quoteAt = line.indexOf('"');
            key = line.substring(0, quoteAt).trim();
            if((value = line.substring(quoteAt).trim()).endsWith(StringDecoder.decode("")) && !value.endsWith(StringDecoder.decode(""))) {
               this.logger.log(3, key + StringDecoder.decode("") + value);
            } else {
               int lastQuote;
               if((lastQuote = value.lastIndexOf(34)) > 1 && value.charAt(lastQuote - 1) != '\\') {
                  value = value.substring(0, lastQuote + 1);
               } else if(!value.endsWith(StringDecoder.decode(""))) {
                  // the quoted value continues on the following lines
                  while(!value.endsWith(StringDecoder.decode("")) || value.endsWith(StringDecoder.decode(""))) {
                     ++index;
                     value = value + StringDecoder.decode("") + this.rawLines.get(index);
                  }
               } else {
                  value = value.substring(0, value.indexOf(StringDecoder.decode("")) + 1);
               }

               this.logger.log(3, key + StringDecoder.decode("") + value);
            }

            if(value.length() < 3) {
               continue;
            }

            value = value.substring(1, value.length() - 1);
         } else {
            int spaceAt;
            if((spaceAt = line.lastIndexOf(' ')) == -1) {
               key = line;
               this.logger.log(3, key + StringDecoder.decode(""));
            } else {
               key = line.substring(0, spaceAt).trim();
               value = line.substring(spaceAt).trim();
               this.logger.log(3, key + StringDecoder.decode("") + value);
            }
         }

         // Beyond the two replacements in the other parsers, two more substrings are deleted from
         // every value here.
         if(value != null) {
            value = value.replace(StringDecoder.decode(""), StringDecoder.decode(""));
            value = value.replace(StringDecoder.decode(""), StringDecoder.decode(""));
            value = value.replace(StringDecoder.decode(""), "");
            value = value.replace(StringDecoder.decode(""), "");
         }

         // The three section-header keys go to the final else; every other key describes the open
         // rule.
         if(!key.equalsIgnoreCase(StringDecoder.decode("")) && !key.equalsIgnoreCase(StringDecoder.decode("")) && !key.equalsIgnoreCase(StringDecoder.decode(""))) {
            if(key.equalsIgnoreCase("")) {
               if(rule != null) {
                  // Defaults from this parser's attributes fill only fields the rule left empty,
                  // before the rule is added.
                  this.applyDefaults(rule, this.attributes);
                  if(this.memberMode) {
                     // In member mode the collected base pattern replaces any object pattern, and
                     // the key becomes member keys, a separator and member values when both lists
                     // are non-empty.
                     rule.objectPattern = basePattern;
                     if(memberKeys.length() > 0 && memberValues.length() > 0) {
                        rule.key = memberKeys + StringDecoder.decode("") + memberValues;
                     }

                     // The collected strings are cleared only when a prefix or suffix was given;
                     // otherwise the base pattern and member lists carry into the next rule.
                     if(!patternPrefix.equals("") || !patternSuffix.equals("")) {
                        rule.objectPattern = rule.objectPattern + StringDecoder.decode("") + patternPrefix + "" + patternSuffix;
                        basePattern = "";
                        patternPrefix = "";
                        patternSuffix = "";
                        memberKeys = "";
                        memberValues = "";
                     }

                     // In member mode the application and primary extra match patterns are always
                     // cleared.
                     rule.applicationPattern = "";
                     rule.primaryExtra = "";
                  }

                  set.conditions.add(rule);
               }

               (rule = AlertRule.create(set.conditions.size(), profile.profileId)).description = value;
               // Every new rule starts with an empty acknowledge key, filled only by its own
               // acknowledge line.
               rule.ackKey = "";
               // Rules in a stop block get the stop flag and a fixed action; negation is true
               // unless the header was the keep variant.
               if(stopBlock) {
                  rule.actionType = "";
                  rule.secondaryExtra = "";
                  rule.stopFlag = true;
                  rule.negation = !keepBlock;
               } else {
                  rule.actionType = "";
                  rule.stopFlag = false;
               }
            } else if(key.equalsIgnoreCase("")) {
               // Setting the condition id returns to the match section, and the key in the next
               // branch switches to the set section.
               rule.conditionId = value;
               matchSection = true;
            } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
               matchSection = false;
            } else if(key.equalsIgnoreCase("")) {
               if(value.equals("")) {
                  value = "";
               }

               if(matchSection) {
                  // In the match section the value is an object pattern checked by
                  // RouteTemplate.cached; a FeedException is logged with profile and rule, and the
                  // pattern is kept.
                  rule.objectPattern = value;

                  try {
                     RouteTemplate.cached(rule.objectPattern);
                  } catch (FeedException e) {
                     this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{rule.objectPattern, profile.profileId, rule.description});
                  }
               } else {
                  value = this.convertType(value);
                  rule.setObject = value;
               }
            } else if(key.equalsIgnoreCase("")) {
               // 32 is the char code of a space. The severity list is lowercased and its spaces
               // become '|', so "Major Critical" becomes "major|critical".
               if((value = value.toLowerCase()).indexOf(32) != -1) {
                  value = value.replace(' ', '|');
               }

               if(matchSection) {
                  rule.severityPattern = value;
               } else {
                  rule.setSeverity = value;
               }
            } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
               // Two substrings are removed and the rest after a marker is cut before conversion;
               // the result is then checked as a template, and a failure is only logged.
               value = value.replace(StringDecoder.decode(""), "");
               value = value.replace(StringDecoder.decode(""), "");
               int cutAt;
               if((cutAt = value.indexOf(StringDecoder.decode(""))) != -1) {
                  value = value.substring(0, cutAt);
               }

               value = this.convertType(value);
               rule.ackKey = value;

               try {
                  RouteTemplate.cached(rule.ackKey);
               } catch (FeedException e) {
                  this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{rule.ackKey, profile.profileId, rule.description});
               }
            } else if(key.equalsIgnoreCase("")) {
               // Here the cut keeps everything before the marker, unlike the action keys, which
               // also drop one more character.
               if(value.indexOf(StringDecoder.decode("")) != -1) {
                  value = value.substring(0, value.indexOf(StringDecoder.decode("")));
               }

               if(matchSection) {
                  rule.text = value;
                  // Outside the set section the text gets fixed text added at the ends it lacks,
                  // and it is then checked as a template.
                  if(!rule.text.startsWith(StringDecoder.decode("")) && !rule.text.endsWith(StringDecoder.decode(""))) {
                     if(!rule.text.startsWith("")) {
                        rule.text = "" + rule.text;
                     }

                     if(!rule.text.endsWith("")) {
                        rule.text = rule.text + "";
                     }
                  }

                  try {
                     RouteTemplate.cached(rule.text);
                  } catch (FeedException e) {
                     this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{rule.text, profile.profileId, rule.description});
                  }
               } else {
                  value = this.convertType(value);
                  rule.setText = value;
               }
            } else if(key.equalsIgnoreCase("")) {
               rule.helpText = value;
            } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
               rule.helpTextId = value;
            } else if(key.equalsIgnoreCase("")) {
               // Unlike parseMembers, the operator and automatic actions are passed through
               // convertType after the cut.
               if(value.indexOf(StringDecoder.decode("")) != -1) {
                  value = value.substring(0, value.indexOf(StringDecoder.decode("")) - 1);
               }

               value = this.convertType(value);
               rule.opAction = value;
            } else if(key.equalsIgnoreCase("")) {
               if(value.indexOf(StringDecoder.decode("")) != -1) {
                  value = value.substring(0, value.indexOf(StringDecoder.decode("")) - 1);
               }

               if(value.indexOf(StringDecoder.decode("")) != -1) {
                  value = value.substring(0, value.indexOf(StringDecoder.decode("")) - 1);
               }

               value = this.convertType(value);
               rule.autoAction = value;
            } else if(key.equalsIgnoreCase("")) {
               // Application and the next key each have a match field and a set field, chosen by
               // matchSection; only set fields are converted.
               if(matchSection) {
                  rule.applicationPattern = value;
               } else {
                  value = this.convertType(value);
                  rule.setApplication = value;
               }
            } else if(key.equalsIgnoreCase("")) {
               if(matchSection) {
                  rule.primaryExtra = value;
               } else {
                  value = this.convertType(value);
                  rule.extraValue = value;
               }
            } else if(!key.equalsIgnoreCase("") && !key.equalsIgnoreCase(StringDecoder.decode(""))) {
               if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
                  value = this.convertType(value);
                  // Index 1 and index 0 of rule.lines get key, separator and converted value, each
                  // with a warning naming profile and rule.
                  rule.lines.set(1, key + StringDecoder.decode("") + value);
                  this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{profile.profileId, rule.description});
               } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
                  value = this.convertType(value);
                  rule.lines.set(0, key + StringDecoder.decode("") + value);
                  this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{profile.profileId, rule.description});
               } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
                  rule.insertClosed = 1;
               } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
                  rule.setNode = this.convertType(unquote(value));
               } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
                  rule.setNode = this.convertType(unquote(value));
               } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
                  // without a value on this line, the value may follow on the next one
                  if(value == null && !(value = (String)this.rawLines.get(++index)).startsWith(StringDecoder.decode(""))) {
                     --index;
                  } else {
                     try {
                        int seconds;
                        // Durations of zero or less, including -1 from a failed parse, set
                        // suppressSeconds to 0; a thrown error is logged and leaves the field
                        // unchanged.
                        if((seconds = PolicyXmlReader.parseDuration(unquote(value), false)) > 0) {
                           rule.suppressSeconds = seconds;
                        } else {
                           rule.suppressSeconds = 0;
                        }
                     } catch (Throwable e) {
                        this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{value, profile.profileId, rule.description});
                     }
                  }
               } else if(this.memberMode && key.startsWith(StringDecoder.decode(""))) {
                  if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
                     basePattern = value;
                  } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
                     patternPrefix = value;
                  } else if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
                     patternSuffix = value;
                  } else if(Pattern.matches(StringDecoder.decode(""), key)) {
                     if(memberKeys.length() > 0) {
                        memberKeys = memberKeys + StringDecoder.decode("") + key + "";
                     } else {
                        memberKeys = StringDecoder.decode("") + key + "";
                     }

                     if(memberValues.length() > 0) {
                        memberValues = memberValues + StringDecoder.decode("") + value;
                     } else {
                        memberValues = value;
                     }
                  }
               }
            } else {
               // The two keys excluded above land here and set secondaryExtra, replacing the value
               // a stop block gave the rule.
               value = this.convertType(value);
               rule.secondaryExtra = value;
            }
         } else {
            // Each header line gives the set a new UUID, so the last header wins; its stop and
            // keep flags apply to rules opened after it.
            set.description = description;
            set.uuid = UUID.randomUUID();
            stopBlock = key.equalsIgnoreCase(StringDecoder.decode("")) || key.equalsIgnoreCase(StringDecoder.decode(""));
            keepBlock = key.equalsIgnoreCase(StringDecoder.decode(""));
         }
      }

      // Closes the last rule as the rule-start branch does, but leaves the collected strings alone
      // because nothing follows.
      if(rule != null) {
         this.applyDefaults(rule, this.attributes);
         if(this.memberMode) {
            rule.objectPattern = basePattern;
            if(memberKeys.length() > 0 && memberValues.length() > 0) {
               rule.key = memberKeys + StringDecoder.decode("") + memberValues;
            }

            if(!patternPrefix.equals("") || !patternSuffix.equals("")) {
               rule.objectPattern = rule.objectPattern + StringDecoder.decode("") + patternPrefix + "" + patternSuffix;
            }

            rule.applicationPattern = "";
            rule.primaryExtra = "";
         }

         set.conditions.add(rule);
      }

      return set;
   }

   /**
    * Builds a Profile from blockLines, with profileId null until an id line appears, so warnings
    * logged before that line name a null id. An id key can turn on memberMode for parseClass. Key
    * splitting matches parseHeader.
    */
   public Profile parseTypeHeader(String type) {
      Profile profile = Profile.createNew();
      profile.profileId = null;
      this.logger.printRaw(1, StringDecoder.decode(""));

      for(int index = 0; index < this.blockLines.size(); ++index) {
         String key = null;
         String value = null;
         String line;
         int splitAt;
         if((line = (String)this.blockLines.get(index)).indexOf('"') != -1) {
            splitAt = line.indexOf('"');
            key = line.substring(0, splitAt).trim();
            if((value = line.substring(splitAt).trim()).endsWith(StringDecoder.decode(""))) {
               this.logger.log(3, key + StringDecoder.decode("") + value);
            } else {
               int lastQuote;
               if((lastQuote = value.lastIndexOf(34)) <= 1 || value.charAt(lastQuote - 1) == '\\') {
                  // the quoted value continues on the following lines
                  while(!value.endsWith(StringDecoder.decode(""))) {
                     ++index;
                     value = value + StringDecoder.decode("") + this.blockLines.get(index);
                  }
               } else {
                  value = value.substring(0, lastQuote + 1);
               }

               this.logger.log(3, key + StringDecoder.decode("") + value);
            }

            if(value.length() < 3) {
               continue;
            }

            value = value.substring(1, value.length() - 1);
         } else if((splitAt = line.lastIndexOf(' ')) == -1) {
            key = line;
            this.logger.log(3, key + StringDecoder.decode(""));
         } else {
            key = line.substring(0, splitAt).trim();
            value = line.substring(splitAt).trim();
            this.logger.log(3, key + StringDecoder.decode("") + value);
         }

         if(value != null) {
            value = value.replace(StringDecoder.decode(""), StringDecoder.decode(""));
            value = value.replace(StringDecoder.decode(""), StringDecoder.decode(""));
         }

         if(key.equalsIgnoreCase("")) {
            profile.description = value;
         } else if(!key.equalsIgnoreCase(StringDecoder.decode("")) && !key.equalsIgnoreCase(StringDecoder.decode("")) && !key.equalsIgnoreCase("")) {
            // The command key rebuilds the command from the value wrapped in fixed text and sets
            // the mode; the edits further down work on this command.
            if(key.equalsIgnoreCase(StringDecoder.decode(""))) {
               value = value.replace(StringDecoder.decode(""), StringDecoder.decode(""));
               value = value.replace(StringDecoder.decode(""), StringDecoder.decode(""));
               profile.command = StringDecoder.decode("") + value + StringDecoder.decode("");
               profile.mode = "";
            } else if(key.equalsIgnoreCase("")) {
               if(Pattern.matches(StringDecoder.decode(""), value)) {
                  value = value.substring(0, value.indexOf('m') + 1);
               }

               if(Pattern.matches(StringDecoder.decode(""), value)) {
                  this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{value, profile.profileId});
                  value = StringDecoder.decode("");
               }

               // Unlike parseHeader, a -1 check result leaves timeout unchanged, and a parser
               // exception is not caught here.
               if(PolicyXmlReader.parseDuration(value, false) == -1) {
                  this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{value, profile.profileId});
               } else {
                  profile.timeout = PolicyXmlReader.parseDuration(value, true);
               }

               profile.duration = value;
            } else if(key.equals(StringDecoder.decode(""))) {
               if(profile.command.startsWith(StringDecoder.decode(""))) {
                  if(profile.command.endsWith(StringDecoder.decode(""))) {
                     profile.command = profile.command + StringDecoder.decode("");
                  } else {
                     profile.command = profile.command.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                  }
               }
            } else if(key.equals(StringDecoder.decode(""))) {
               if(profile.command.startsWith(StringDecoder.decode(""))) {
                  if(profile.command.endsWith(StringDecoder.decode(""))) {
                     profile.command = profile.command + StringDecoder.decode("");
                  } else {
                     profile.command = profile.command.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                  }
               }
            } else if(key.equals(StringDecoder.decode(""))) {
               if(profile.command.startsWith(StringDecoder.decode(""))) {
                  if(profile.command.endsWith(StringDecoder.decode(""))) {
                     profile.command = profile.command + StringDecoder.decode("");
                  } else {
                     profile.command = profile.command.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                  }
               }

               this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{profile.profileId});
            } else if(key.equals(StringDecoder.decode(""))) {
               // An empty command gets a fixed command and mode first, and the unquoted value is
               // then appended with one of two separators, depending on how the command ends.
               if(profile.command.length() == 0) {
                  profile.command = "";
                  profile.mode = "";
               }

               if(profile.command.startsWith(StringDecoder.decode(""))) {
                  if(!profile.command.endsWith(StringDecoder.decode("")) && !profile.command.endsWith(StringDecoder.decode(""))) {
                     profile.command = profile.command + StringDecoder.decode("") + unquote(value);
                  } else {
                     profile.command = profile.command + StringDecoder.decode("") + unquote(value);
                  }
               }

               this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{value, profile.profileId});
            } else if(key.equalsIgnoreCase(StringDecoder.decode("")) && profile.command.split(StringDecoder.decode("")).length > 1) {
               // replaces the second part of the command
               String[] parts;
               // For a command that splits into a, b and c, the parts become a, the new value and
               // c, joined with the separator. String.split drops trailing empty parts, so
               // trailing separators are lost in the rebuild.
               String previous = (parts = profile.command.split(StringDecoder.decode("")))[1];
               parts[1] = unquote(value);
               profile.command = "";

               for(int part = 0; part < parts.length; ++part) {
                  profile.command = profile.command + parts[part];
                  if(part < parts.length - 1) {
                     profile.command = profile.command + StringDecoder.decode("");
                  }
               }

               this.logger.logFormatted(1, StringDecoder.decode(""), new String[]{previous, value, profile.profileId});
            }
         } else {
            // The three id keys land here; the id keeps the value after a regular-expression
            // replacement, and one of the keys also turns on memberMode.
            profile.profileId = value.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
            if(key.equalsIgnoreCase("")) {
               this.memberMode = true;
            }
         }
      }

      // Written after the loop, so the block cannot change these fields; type comes from the
      // caller.
      profile.policyVersion = "";
      profile.type = type;
      profile.profileName = "";
      profile.version = "";
      return profile;
   }

   /**
    * Splits the text with a regular expression after removing two substrings and rebuilds it. The
    * first part is kept as is, and each later part gets a '<' back when it starts with the marker,
    * or another prefix chosen by a pattern. A null text throws NullPointerException.
    */
   private String convertType(String text) {
      text = text.replace(StringDecoder.decode(""), "");
      text = text.replace(StringDecoder.decode(""), "");
      String[] parts = text.split(StringDecoder.decode(""));
      StringBuffer result = new StringBuffer();
      result.append(parts[0]);

      for(int index = 1; index < parts.length; ++index) {
         if(parts[index].startsWith(StringDecoder.decode(""))) {
            result.append('<').append(parts[index]);
         } else {
            // The pattern is compiled again for each part; only a full match with matches()
            // selects the fixed prefix.
            Matcher matcher = Pattern.compile(StringDecoder.decode("")).matcher(parts[index]);
            if(matcher.matches()) {
               result.append(StringDecoder.decode(""));
               result.append(parts[index]);
            } else {
               result.append("");
               result.append(parts[index]);
            }
         }
      }

      text = result.toString();
      // One more substring is removed from the rebuilt text before it is returned.
      text = text.replace(StringDecoder.decode(""), "");
      return text;
   }

   /**
    * Wraps the path in a File and calls parseFile, so a missing path prints to standard error
    * instead of throwing.
    */
   public void parsePath(String path) {
      File file = new File(path);
      this.parseFile(file);
   }
}
