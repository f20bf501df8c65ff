/*
 * Compiles a route template string into a java.util.regex Pattern and, after a successful match,
 * exposes the captured groups by variable name. The constructor either compiles the text after a
 * decoded prefix directly as a raw regex, or passes the template through rewriteVariables,
 * expandBytes, tokenize and prepare and then joins the tokens and nested templates into one DOTALL
 * pattern. Angle-bracket sections become tokens, and sections that nest further brackets become
 * child RouteTemplate instances whose variable names are spliced into the parent's list in group
 * order. matches fills the values list that getGroups and getValue read, so matches must run
 * first; cached shares built instances per template string.
 */
package com.britevio.alarm;

import com.britevio.errors.FatalException;
import com.britevio.errors.FeedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

public class RouteTemplate {

    /**
     * Captured group texts by position: index i holds group i+1 of the latest matches call, which
     * replaces the list each time.
     */
    private ArrayList values;
    /**
     * Set by tokenize on a nested template from the text after the dot that follows its closing
     * bracket; a non-null name makes the parent record it and wrap the child in the named-group
     * form.
     */
    private String name;
    
    /**
     * Built lazily from values and reset to null by matches, so it always reflects the latest
     * match.
     */
    private LinkedHashMap groups;
    
    /**
     * For raw-regex templates the keys are groupPrefix plus a 1-based index, so two captured
     * groups give var1 and var2; otherwise keys are taken from variableNames by position.
     * LinkedHashMap keeps group order, and a repeated name keeps the later group's value because
     * put overwrites.
     */
    public Map getGroups() {
       if(groups == null) {
          groups = new LinkedHashMap(variableNames.size());
          // The same lowercase prefix test as the constructor's raw-regex branch; source is the
          // trimmed route, so both tests agree.
          if(source.toLowerCase().startsWith(StringDecoder.decode(""))) {
             for(int i = 0; i < values.size();i++) {
                groups.put(groupPrefix + (i + 1), values.get(i));
             }
          } else {
             for(int i = 0; i < variableNames.size();i++) {
                groups.put(variableNames.get(i), values.get(i));
             }
          }
       }
       return groups;
    }

    public Pattern getPattern() {
       return compiled;
    }
    
    /**
     * Both patterns are compiled once and reused by the loops in rewriteVariables and expandBytes;
     * a Pattern is immutable, so one compiled instance serves every call.
     */
    public static Pattern tryPattern = Pattern.compile(StringDecoder.decode(""));
    public static Pattern bytePattern = Pattern.compile(StringDecoder.decode(""));

    /**
     * Rewrites a single angle-bracket token into regex text for prepare. Three-character tokens go
     * through fixed replacements, ending with '>' turned into ')' so the closing bracket closes a
     * group. Longer tokens are matched against a two-group pattern and rebuilt with group 2 placed
     * before group 1, then may be wrapped by a second pattern; a token neither pattern fully
     * matches is returned unchanged.
     */
    public static String normalize(String s) {
        if (s.length() == 3) {
            s = s.replace(StringDecoder.decode(""), StringDecoder.decode(""));
            s = s.replace(StringDecoder.decode(""), StringDecoder.decode(""));
            s = s.replace(StringDecoder.decode(""), StringDecoder.decode(""));
            s = s.replace(StringDecoder.decode(""), StringDecoder.decode(""));
            s = s.replace("", StringDecoder.decode(""));
            s = s.replace(StringDecoder.decode(""), StringDecoder.decode(""));
            s = s.replace('>', ')');
        } else {
            Pattern p = Pattern.compile(StringDecoder.decode(""));
            Matcher m = p.matcher(s);
            if (m.matches()) {
                String x = m.group(1);
                String y = m.group(2);
                y = y.replace(StringDecoder.decode(""), "");
                y = y.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                y = y.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                y = y.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                s = s.replace("", StringDecoder.decode(""));
                s = StringDecoder.decode("") + y + StringDecoder.decode("") + x + StringDecoder.decode("");
            }
            p = Pattern.compile(StringDecoder.decode(""));
            m = p.matcher(s);
            if (m.matches()) {
                s = StringDecoder.decode("") + m.group(1) + StringDecoder.decode("");
            }
        }
        return s;
    }

    /**
     * Converts literal text between tokens into regex text. Only the first '[' and first ']' are
     * examined: an unescaped '[' (at index 0 or not preceded by a backslash) picks one of three
     * replacement sets, depending on whether a ']' exists and whether a '|' appears at or after
     * the '['. With no '[' or an escaped one, only a ']' can trigger a replacement. The shared
     * replacements and the final wrapping then apply to every input.
     */
    public static String normalizeSegment(String text) {
        text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
        text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
        
        int lowerBracket = text.indexOf('[');
        int upperBracket = text.indexOf(']');
        // True when there is no '[' at all, or when the first '[' is preceded by a backslash; a
        // '[' at index 0 goes to the else branch.
        if ((lowerBracket != 0) && ((lowerBracket <= 0) || (text.charAt(lowerBracket - 1) == '\\'))) {
            if (lowerBracket > 0 && (text.charAt(lowerBracket - 1) == '\\')) {
                
            } else {
                
                int upperBracket2 = text.indexOf(']');
                if (upperBracket2 != 0 && (upperBracket2 <= 0 || text.charAt(upperBracket2 - 1) == '\\')) {
                    if (upperBracket2 > 0 && text.charAt(upperBracket2 - 1) == '\\') {
                        text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                    }    
                } else {
                    text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                }
            }
        } else if (upperBracket >= 0) {
            if (text.indexOf('|', lowerBracket) != -1) {
                text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
            } else {
                text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } else {
            text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
        text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
        text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
        text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
        text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
        text = text.replace(StringDecoder.decode(""), "");
        text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
        
        text = text.replace(StringDecoder.decode(""), StringDecoder.decode(""));
        text = StringDecoder.decode("") + text + StringDecoder.decode("");
        return text;
    }

    /**
     * Final compiled form; for raw-regex templates it is the route text after the prefix, compiled
     * unchanged.
     */
    private Pattern compiled;

    /**
     * Rewrites tokens in place, since the constructor joins this same list, and collects variable
     * names in the order their groups will appear in the joined regex; getGroups relies on that
     * order to pair names with values. Nested templates with neither variables nor a name add no
     * names because the constructor emits them as non-capturing "(?:...)" groups.
     */
    public void prepare(ArrayList tokens) {
        variableNames = new ArrayList();
        values = new ArrayList();
        for (int i = 0; i < tokens.size(); i++) {
            Object token = tokens.get(i);
            if (token instanceof RouteTemplate) {
                // nested: its names follow the names before it, as its groups follow theirs
                RouteTemplate tmpl = (RouteTemplate) token;
                if (tmpl.hasVariables() || tmpl.name != null) {
                    if(tmpl.name == null) {
                       variableNames.add(StringDecoder.decode(""));
                    } else {
                       variableNames.add(tmpl.name);
                    }
                    variableNames.addAll(tmpl.variableNames);
                }
            } else {
                String string = (String) token;
                if (string.startsWith(StringDecoder.decode(""))) {
                    // extract param name
                    int lastDot = string.lastIndexOf('.');
                    // For a token shaped like <X.price>, lastDot points at the dot, so the name is
                    // the text from lastDot+1 up to the closing bracket, "price", and substring(1,
                    // lastDot) leaves "X". A dot preceded by a backslash is taken as literal, and
                    // the token keeps no name.
                    if (lastDot != -1 && string.charAt(lastDot - 1) != '\\') {
                        variableNames.add(string.substring(lastDot + 1, string.length() - 1));

                        // remove param name from token
                        string = string.substring(1, lastDot);
                        string = string.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                        string = string.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                        
                        string = StringDecoder.decode("") + string + StringDecoder.decode("");
                        tokens.set(i, string);
                    }
                    
                    // Index 1 is the character after the opening marker; tokens carrying '!' there
                    // get their own rewrite and prefix instead of normalize.
                    if (string.charAt(1) == '!') {
                        string = string.replace(string.charAt(0) + StringDecoder.decode(""), StringDecoder.decode(""));
                        string = string.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                        string = string.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                        string = StringDecoder.decode("") + string;
                        tokens.set(i, string);
                    } else {
                        string = normalize(string);
                        tokens.set(i, string);
                    }
                } else {
                    tokens.set(i, normalizeSegment(string));
                }
            }
        }
    }

    /**
     * Repeatedly matches the whole text against bytePattern, and each time replaces every
     * occurrence of group 1 with a string rebuilt from groups 4, 2, 3, 5 and 6. The loop ends only
     * when the text as a whole no longer matches, so each replacement must leave text that the
     * pattern stops matching.
     */
    private static String expandBytes(String text) {
        Matcher m;
        StringBuffer sb;
        Pattern p = bytePattern;
        
        do {
            m = p.matcher(text);
            if (!m.matches()) {
                break;
            }
            sb = new StringBuffer();
            sb.append(StringDecoder.decode("")).append(m.group(4)).append(StringDecoder.decode("")).append(m.group(2)).append(StringDecoder.decode(""));
            sb.append(m.group(3)).append(StringDecoder.decode("")).append(m.group(5)).append(StringDecoder.decode("")).append(m.group(6)).append("");
            text = text.replace(m.group(1), sb.toString());
            p = bytePattern;
            
        } while (true);
        return text;

    }

    /**
     * The route is trimmed before any test, so surrounding whitespace never reaches the regex. A
     * compile failure on either path is wrapped in FatalException with the cause attached.
     */
    public RouteTemplate(String route) {
        groups = null;
        name = null;
        route = route.trim();
        source = route;
        if (route.toLowerCase().startsWith(StringDecoder.decode(""))) {
            try {
                route = route.substring(StringDecoder.decode("").length());
                compiled = Pattern.compile(route, Pattern.DOTALL);
                return;
            } catch (RuntimeException ex) {
                throw new FatalException(StringDecoder.decode(""), ex);
            }
        }

        String prefix = "";
        String suffix = "";
        // A single leading or trailing marker character is stripped here and re-added as its
        // decoded form at the list ends after prepare, so prepare never normalizes it.
        if (route.startsWith(StringDecoder.decode(""))) {
            route = route.substring(1);
            prefix = StringDecoder.decode("");
        }
        if (route.endsWith(StringDecoder.decode(""))) {
            route = route.substring(0, route.length() - 1);
            suffix = StringDecoder.decode("");
        }
        // Order matters: tokenize must see text already rewritten by rewriteVariables and
        // expandBytes.
        route = rewriteVariables(route);
        route = expandBytes(route);
        ArrayList segments = tokenize(route);
        prepare(segments);
        
        segments.add(0, prefix);
        segments.add(suffix);
        String regexp = "";
        for (int i = 0; i < segments.size(); i++) {
            Object token = segments.get(i);
            if (token instanceof RouteTemplate) {
                RouteTemplate tmpl = (RouteTemplate) token;
                if (tmpl.hasVariables() || tmpl.name != null) {
                    // getRegex returns the child's already compiled pattern text, which tokenize
                    // built recursively when it created the child.
                    regexp += StringDecoder.decode("") + tmpl.getRegex() + StringDecoder.decode("");
                } else {
                    regexp += "(?:" + tmpl.getRegex() + ")";
                }
            } else {
                regexp += (String) segments.get(i);
            }
        }
        try {
            // The Pattern.DOTALL flag on the next line lets '.' also match line terminators.
            regexp = regexp.replace(StringDecoder.decode(""), "");
            compiled = Pattern.compile(regexp, Pattern.DOTALL);
        } catch (RuntimeException ex) {
            throw new FatalException(StringDecoder.decode(""), ex);
        }
    }

    /**
     * Builds several sample templates, prints their regexes and, after matches, the values
     * extracted by name.
     */
    public static void main(String argv[]) {
        StringDecoder.decode("");
        String route = StringDecoder.decode("");
        RouteTemplate temp = new RouteTemplate(route);
        route = "";
        temp = new RouteTemplate(route);
        System.out.println(StringDecoder.decode("") + temp.getRegex());
        route = StringDecoder.decode("");
        temp = new RouteTemplate(route);
        System.out.println(StringDecoder.decode("") + temp.getRegex());
        route = StringDecoder.decode("");
        temp = new RouteTemplate(route);
        System.out.println(StringDecoder.decode("") + temp.getRegex());
        route = StringDecoder.decode("");
        temp = new RouteTemplate(route);
        System.out.println(temp.getRegex());
        temp.matches(StringDecoder.decode(""));
        temp.values.get(0);
        System.out.println(StringDecoder.decode("") + temp.getValue(StringDecoder.decode("")) + StringDecoder.decode("") + temp.getValue("msg") + StringDecoder.decode("") + temp.getValue(StringDecoder.decode("")));
        route = StringDecoder.decode("");
        temp = new RouteTemplate(route);
        System.out.println(temp.getRegex());
        temp.matches(StringDecoder.decode(""));
        temp.values.get(0);
        System.out.println(StringDecoder.decode("") + temp.getValue(StringDecoder.decode("")) + StringDecoder.decode("") + temp.getValue("msg") + StringDecoder.decode("") + temp.getValue(StringDecoder.decode("")));
        route = StringDecoder.decode("");
        temp = new RouteTemplate(route);
        System.out.println(temp.getRegex());
        temp.matches(StringDecoder.decode(""));
        temp.values.get(0);
        System.out.println(StringDecoder.decode("") + temp.getValue(StringDecoder.decode("")) + StringDecoder.decode("") + temp.getValue("msg") + StringDecoder.decode("") + temp.getValue(StringDecoder.decode("")));
    }

    /**
     * Returns null for a key with no entry, because Map.get does; the cast expects String values.
     */
    public String getValue(String key) {
        return (String) getGroups().get(key);
    }
    
    /**
     * Key prefix for raw-regex groups: group 1 is stored as "var1".
     */
    public static final String groupPrefix = "var";
    /**
     * Initialized at declaration, so raw-regex templates, which return before prepare, keep an
     * empty list and hasVariables reports false.
     */
    private ArrayList<String> variableNames = new ArrayList<String>(1);

    public ArrayList getVariableNames() {
        return variableNames;
    }

    /**
     * Uses the same loop shape as expandBytes with tryPattern: while the whole text matches, every
     * occurrence of group 1 is replaced by a string rebuilt from groups 2, 3 and 4.
     */
    private static String rewriteVariables(String rejected) {
        Matcher m;
        StringBuffer out;
        Pattern p = tryPattern;
        do {
            m = p.matcher(rejected);
            if (!m.matches()) {
                break;
            }
            out = new StringBuffer();
            out.append(StringDecoder.decode("")).append(m.group(2)).append(StringDecoder.decode("")).append(m.group(3)).append(StringDecoder.decode(""));
            out.append(m.group(4)).append("");
            rejected = rejected.replace(m.group(1), out.toString());
            p = tryPattern;
        } while (true);
        return rejected;
    }
    /**
     * Keyed by the exact string passed in, before trimming, so two templates that differ only in
     * surrounding whitespace are stored separately.
     */
    private static HashMap<String, RouteTemplate> cache = new HashMap<String, RouteTemplate>();

    /**
     * A template that fails to build is not stored, so every later call retries the construction;
     * the FeedException thrown does not carry the original exception.
     */
    public static RouteTemplate cached(String templateString) throws FeedException {
        try {
            if (cache.containsKey(templateString)) {
                return cache.get(templateString);
            }
            RouteTemplate ct = new RouteTemplate(templateString);
            cache.put(templateString, ct);
            return ct;
        } catch (RuntimeException err) {
            throw new FeedException(StringDecoder.decode(""));
        }
    }

    /**
     * Splits text into literal runs and top-level <...> sections using a depth counter, and a '<'
     * or '>' directly after a backslash stays literal. Trace "a<[x<b>y].n>z": "a" is emitted, the
     * inner '<' sets depth 2 and was, and the final '>' at depth 1 ends "<[x<b>y].n>". The child
     * text from index 2 to the last ']' is "x<b>y", the remainder "<[].n>" gives the name "n", and
     * the result is ["a", nested template, "z"]. An unclosed section is emitted as a plain string.
     */
    public static ArrayList tokenize(String s) {
        ArrayList result = new ArrayList();
        String buffer = "";
        int count = 0;
        boolean was = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '<' || ch == '>') {
                if (i > 0 && s.charAt(i - 1) == '\\') {
                    buffer += ch;
                } else if (ch == '<') {
                    if (count == 0) {
                        if (buffer.length() > 0) {
                            result.add(buffer);
                        }
                        buffer = "";
                        count++;
                        buffer += ch;
                        continue;
                    }
                    count++;
                    buffer += ch;
                    was = true;
                } else if (count == 1) {
                    buffer += ch;
                    count--;
                    if (was) {
                        String child = buffer.substring(2, buffer.lastIndexOf(']'));
                        String restString = buffer.replace(child, "");
                        RouteTemplate nested = new RouteTemplate(child);
                        if (restString.indexOf('.') != -1) {
                            nested.name = restString.substring(restString.indexOf('.') + 1, restString.lastIndexOf('>'));
                        }
                        result.add(nested);
                        buffer = "";
                        was = false;
                    } else {
                        result.add(buffer);
                        buffer = "";
                    }
                } else {
                    count--;
                    buffer += ch;
                }
                continue;
            }
            buffer += ch;
        }
        if (buffer.length() > 0) {
            result.add(buffer);
        }
        return result;
    }


    /**
     * Always resets values and groups first, so a failed match leaves an empty value list. Numeric
     * criteria are checked only when the regex itself matched, and they can only turn the result
     * to false.
     */
    public boolean matches(String s) {
        values = new ArrayList(1);
        boolean matches = false;
        groups = null;
        Matcher m;
        if ((matches = (m = compiled.matcher(s)).matches()) && hasVariables()) {
            for (int i = 1; i <= m.groupCount(); i++) {
                int position = i - 1;
                String value = m.group(i);
                values.add(position, value);
                try {
                    // a variable name may carry numeric criteria that the captured value must satisfy
                    String criterion;
                    // A name without the criterion marker is skipped, but its value was already
                    // stored above, so values stays aligned with the group numbers.
                    if ((criterion = variableNames.get(position)).indexOf(StringDecoder.decode("")) == -1) {
                        continue;
                    }
                    // Commas become dots, so a captured "5,5" parses as 5.5.
                    double d = Double.parseDouble(value.replace(',', '.'));
                    String[] elements = criterion.replace(StringDecoder.decode(""), d + "").split(StringDecoder.decode(""));
                    // Elements alternate operand, operator, operand, and j steps by 2 so operands
                    // chain: with elements 1, <, 5.5, <, 10, both 1<5.5 and 5.5<10 are checked.
                    // Each operator string is compared ignoring case.
                    for (int j = 0; j + 2 < elements.length; j += 2) {
                        double subj = Double.parseDouble(elements[j].replace(',', '.'));
                        String operator = elements[j + 1];
                        double obj = Double.parseDouble(elements[j + 2].replace(',', '.'));
                        if (operator.equalsIgnoreCase(StringDecoder.decode(""))) {
                            if (!(subj <= obj)) {
                                matches = false;
                            }
                            continue;
                        }
                        if (operator.equalsIgnoreCase(StringDecoder.decode(""))) {
                            if (!(subj < obj)) {
                                matches = false;
                            }
                            continue;
                        }
                        if (operator.equalsIgnoreCase(StringDecoder.decode(""))) {
                            if (!(subj >= obj)) {
                                matches = false;
                            }
                            continue;
                        }
                        if (operator.equalsIgnoreCase(StringDecoder.decode(""))) {
                            if (!(subj > obj)) {
                                matches = false;
                            }
                            continue;
                        }
                        if (operator.equalsIgnoreCase(StringDecoder.decode(""))) {
                            if (subj != obj) {
                                matches = false;
                            }
                            continue;
                        }
                        if (operator.equalsIgnoreCase(StringDecoder.decode("")) && subj == obj) {
                            matches = false;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return matches;
        }
        // Templates without variable names, raw-regex ones included, still record their group
        // values so getGroups can key them by groupPrefix.
        if (matches && m.groupCount() > 0) {
            for (int i = 1; i <= m.groupCount(); i++) {
                int position = i - 1;
                String value = m.group(i);
                values.add(position, value);
            }
            return matches;
        }
        return matches;
    }
    /**
     * The trimmed route text; getGroups tests it to tell raw-regex templates apart.
     */
    private String source;

    public String getSource() {
        return source;
    }

    /**
     * Also used by the parent template to decide whether a nested child gets a capturing wrapper
     * and contributes names.
     */
    public boolean hasVariables() {
        if (variableNames.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Segments without '>' pass through unchanged, and the others add a wrapped first piece plus
     * the second piece when one exists.
     */
    @Deprecated
    public static ArrayList splitSegments(String input) {
        ArrayList result = new ArrayList();
        String[] segments = input.split(StringDecoder.decode(""));
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].indexOf('>') == -1) {
                result.add(segments[i]);
                continue;
            }
            String[] part = segments[i].split("");
            result.add(StringDecoder.decode("") + part[0] + "");
            if (part.length > 1) {
                result.add(part[1]);
            }
        }
        return result;
    }

    /**
     * Returns the text the Pattern was compiled from, which a parent constructor embeds when this
     * template is nested.
     */
    public String getRegex() {
        return compiled.pattern();
    }
}
