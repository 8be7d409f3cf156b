import java.util.Hashtable;
import java.util.Vector;

// Script values: operand decoding, string variables, event states and text helpers; an instance is the pay-configuration reader.
public class ValueDecoder {

    // Operand tags: (s & 0xFFFF) >> 14, payload s & 0x3FFF.
    static final int TAG_LITERAL = 0;   // payload is the value
    static final int TAG_INT = 1;       // payload indexes the int pool
    static final int TAG_STRING = 2;    // payload indexes the string pool (string / variable name / condition)
    static final int TAG_SHORTS = 3;    // payload indexes the short[][] pool (0x3FFF = null)

    // Event states: 0 = not done, anything else = done.
    static byte[] eventStates = new byte[400];

    // Script "temp" register shown by the debug panel.
    static int scriptTemp;

    // Script string variables, name -> String.
    static Hashtable variables = new Hashtable();

    /**
     * The 0xFFFF mask stops a negative short from sign-extending, so tag is always 0..3; e.g.
     * (short) 0xC005 gives tag 3, payload 5.
     */
    static int tag(short s) {
        return (s & 0xFFFF) >> 14;
    }

    static int payload(short s) {
        return s & 0x3FFF;
    }

    // Action-script values are stored as plain literals.
    static short decodeValue(short s) {
        return s;
    }

    static int lookupInt(short s, String[] strings, int[] ints) {
        int p = payload(s);
        switch (tag(s)) {
            case TAG_LITERAL:
                return p;
            case TAG_INT:
                return ints[p];
            case TAG_STRING: {
                String name = strings[p];
                String v = (String) variables.get(name);
                // An unset variable falls back to the pool text itself, so an entry "12" yields 12
                // and any non-number yields 0.
                return parseInt(v == null ? name : v);
            }
            // Tag 3 refers to the short[][] pool, which has no int value, so it gives 0.
            default:
                return 0;
        }
    }

    // Only the string pool is passed, so tags other than 2 are inline literals.
    static boolean lookupFlag(short s, String[] strings) {
        if (tag(s) == TAG_STRING) {
            return evalCondition(strings[payload(s)]);
        }
        return payload(s) != 0;
    }

    // Only the string pool is passed, so tags other than 2 are inline literals.
    static String lookupString(short s, String[] strings) {
        if (tag(s) == TAG_STRING) {
            return strings[payload(s)];
        }
        return String.valueOf(payload(s));
    }

    static short[] lookupShorts(short s, short[][] shorts) {
        int p = payload(s);
        // Tag 3 with payload 0x3FFF, a null pool or an index past the pool all give null instead
        // of throwing.
        if (tag(s) != TAG_SHORTS || p == 0x3FFF || shorts == null || p >= shorts.length) {
            return null;
        }
        return shorts[p];
    }

    static void setStringVar(String name, String value) {
        // Hashtable rejects null keys and values, so a null name is ignored and a null value is
        // stored as "".
        if (name == null) {
            return;
        }
        variables.put(name, value == null ? "" : value);
    }

    // term (('&&' | '||') term)*, && binds tighter; term = operand [op operand].
    static boolean evalCondition(String expr) {
        if (expr == null) {
            return false;
        }
        // Splitting on || before && makes && bind tighter: "a||b&&c" gives terms a, then (b and
        // c). Parentheses are not recognised.
        String[] ors = split(expr, "||");
        for (int i = 0; i < ors.length; i++) {
            String[] ands = split(ors[i], "&&");
            // An empty segment such as "a||" never counts as true.
            boolean all = ands.length > 0;
            for (int j = 0; j < ands.length && all; j++) {
                all = evalTerm(ands[j]);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two-character operators come before their one-character prefixes, so ">=" is not read as ">"
     * followed by "=x". The first operator in this list wins, not the leftmost one in the term.
     */
    private static final String[] OPERATORS = {"==", "!=", ">=", "<=", ">", "<"};

    private static boolean evalTerm(String term) {
        for (int i = 0; i < OPERATORS.length; i++) {
            int at = term.indexOf(OPERATORS[i]);
            if (at >= 0) {
                String a = operand(term.substring(0, at));
                String b = operand(term.substring(at + OPERATORS[i].length()));
                int c;
                if (isInt(a) && isInt(b)) {
                    int x = parseInt(a);
                    int y = parseInt(b);
                    // Explicit comparison instead of x - y, which could overflow for far-apart
                    // values.
                    c = x < y ? -1 : (x > y ? 1 : 0);
                } else {
                    // If either side is not a number, the comparison is by text, so "10" < "9a".
                    c = a.compareTo(b);
                }
                switch (i) {
                    case 0:
                        return c == 0;
                    case 1:
                        return c != 0;
                    case 2:
                        return c >= 0;
                    case 3:
                        return c <= 0;
                    case 4:
                        return c > 0;
                    default:
                        return c < 0;
                }
            }
        }
        String v = operand(term);
        // A bare term is true for a nonzero number or the exact text "true".
        return isInt(v) ? parseInt(v) != 0 : v.equals("true");
    }

    // Value of an operand: int literal, e<N> (event state N), choice (the last menu choice), true/false, or a variable name (unset = "0").
    private static String operand(String tok) {
        tok = tok.trim();
        if (isInt(tok)) {
            return tok;
        }
        if (tok.equals("true")) {
            return "1";
        }
        if (tok.equals("false")) {
            return "0";
        }
        if (tok.equals("choice")) {
            return String.valueOf(GameCanvas.chosenValue);
        }
        if (tok.length() > 1 && tok.charAt(0) == 'e' && isInt(tok.substring(1))) {
            // N must be 0..399; otherwise the eventStates index throws.
            return String.valueOf(eventStates[parseInt(tok.substring(1))]);
        }
        String v = (String) variables.get(tok);
        // An unset variable reads as "0", so it compares as zero and is false on its own.
        return v == null ? "0" : v.trim();
    }

    private static boolean isInt(String s) {
        try {
            Integer.parseInt(s.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // Literal delimiter; inner empty tokens are kept, one trailing empty token is dropped.
    static String[] split(String s, String delim) {
        Vector parts = new Vector();
        // Null or empty input gives a zero-length array.
        if (s != null && s.length() > 0) {
            int start = 0;
            int at;
            // The delimiter must be non-empty, or start never advances. Example: split("a,,b,",
            // ",") gives ["a", "", "b"].
            while ((at = s.indexOf(delim, start)) >= 0) {
                parts.addElement(s.substring(start, at));
                start = at + delim.length();
            }
            if (start < s.length()) {
                parts.addElement(s.substring(start));
            }
        }
        String[] ret = new String[parts.size()];
        parts.copyInto(ret);
        return ret;
    }

    // Pay-configuration reader: a sequential cursor over a list of values.
    private String[] list;
    private int cursor;

    public ValueDecoder(String[] list) {
        this.list = list;
        this.cursor = 0;
    }

    private boolean hasNext() {
        return list != null && cursor < list.length;
    }

    private String next() {
        if (!hasNext()) {
            // Past the end, and for null entries, this returns "" so readers never see null.
            return "";
        }
        String s = list[cursor++];
        return s == null ? "" : s;
    }

    // -1 when the list is exhausted or the value is not a number (-1 = use payPoint.txt as written).
    int readInt() {
        if (!hasNext()) {
            return -1;
        }
        try {
            return Integer.parseInt(next().trim());
        } catch (Exception e) {
            return -1;
        }
    }

    String[] readStrings(int n) {
        // A negative n throws. Once the list runs out, the remaining slots are "".
        String[] ret = new String[n];
        for (int i = 0; i < n; i++) {
            ret[i] = next();
        }
        return ret;
    }

    String readText() {
        return next();
    }

    String readCode() {
        return next();
    }

    String readFeature() {
        return next();
    }

    String readOperator() {
        return next();
    }

    String readChannel() {
        return next();
    }

    // {smsText, smsAddress} from the next two values, or null when fewer than two remain.
    String[] readPayPointRow(int ptype, int provider) {
        // Checking before reading leaves the cursor unmoved when null is returned, so a row is
        // never half-read.
        if (list == null || cursor + 2 > list.length) {
            return null;
        }
        return readStrings(2);
    }
}
