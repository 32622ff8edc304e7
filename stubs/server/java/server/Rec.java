package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One stored record (or nested JSON object) of the stand-in server. */
public final class Rec extends LinkedHashMap<String, Object> {

    static Rec of(Object... kv) {
        return new Rec().set(kv);
    }

    /** Puts key/value pairs; returns this. */
    Rec set(Object... kv) {
        for (int k = 0; k + 1 < kv.length; k += 2) put((String) kv[k], kv[k + 1]);
        return this;
    }

    /** The value as text: "" when absent or null; whole numbers without a fraction. */
    public String s(String k) {
        return text(get(k));
    }

    static String text(Object v) {
        if (v == null) return "";
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        if (v instanceof Map || v instanceof List) return Json.write(v);
        return v.toString();
    }

    public int i(String k) {
        return num(get(k));
    }

    static int num(Object v) {
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return (int) Double.parseDouble(text(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A nested list held under k, created empty when absent. */
    @SuppressWarnings("unchecked")
    public List<Object> list(String k) {
        Object v = get(k);
        if (!(v instanceof List)) {
            v = new ArrayList<>();
            put(k, v);
        }
        return (List<Object>) v;
    }

    /** A nested object held under k, or null. */
    Rec rec(String k) {
        Object v = get(k);
        return v instanceof Rec ? (Rec) v : null;
    }

    /**
     * A reply object built from a spec of space-separated fields: "key" copies key, "out=in"
     * renames, a trailing "@D" / "@T" / "@DT" shows a stored date / time / date-time the way the
     * app reads it (see {@link Dates}). Absent fields become "".
     */
    Rec view(String spec) {
        Rec r = new Rec();
        for (String f : spec.trim().split("\\s+")) {
            String fmt = "";
            int at = f.indexOf('@');
            if (at > 0) {
                fmt = f.substring(at + 1);
                f = f.substring(0, at);
            }
            int eq = f.indexOf('=');
            String out = eq > 0 ? f.substring(0, eq) : f, in = eq > 0 ? f.substring(eq + 1) : f;
            Object v = get(in);
            if (!fmt.isEmpty()) v = Dates.show(text(v), fmt);
            r.put(out, v == null ? "" : v);
        }
        return r;
    }
}
