package server;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** The stand-in server's state: named tables of records, plus the files uploaded to it. */
final class Db {
    final Map<String, List<Rec>> tables = new LinkedHashMap<>();
    /** Uploaded files by URL path ("/uploads/Users/x.jpg"). */
    final Map<String, byte[]> files = new HashMap<>();

    private static final Pattern DAY = Pattern.compile("\\{today([+-]\\d+)?}|\\{now}");

    /**
     * Seeds the tables from the data file's top-level object: one array of records per table, and
     * "files" (URL path to text content). "{today+N}" and "{now}" in values become dates.
     */
    @SuppressWarnings("unchecked")
    Db(Rec seed) {
        for (Map.Entry<String, Object> e : seed.entrySet()) {
            Object v = dates(e.getValue());
            if (v instanceof List) {
                List<Rec> rows = new ArrayList<>();
                for (Object o : (List<Object>) v) rows.add((Rec) o);
                tables.put(e.getKey(), rows);
            } else if (e.getKey().equals("files")) {
                ((Rec) v).forEach((path, text) -> files.put(path, String.valueOf(text).getBytes(StandardCharsets.UTF_8)));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object dates(Object v) {
        if (v instanceof Map) ((Map<String, Object>) v).replaceAll((k, x) -> dates(x));
        else if (v instanceof List) ((List<Object>) v).replaceAll(Db::dates);
        else if (v instanceof String && ((String) v).contains("{")) {
            Matcher m = DAY.matcher((String) v);
            StringBuffer b = new StringBuffer();
            while (m.find()) {
                String d = m.group().equals("{now}") ? Dates.now()
                    : LocalDate.now().plusDays(m.group(1) == null ? 0 : Long.parseLong(m.group(1))).toString();
                m.appendReplacement(b, d);
            }
            return m.appendTail(b).toString();
        }
        return v;
    }

    List<Rec> t(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    Rec get(String table, Object id) {
        int n = Rec.num(id);
        for (Rec r : t(table)) if (r.i("id") == n) return r;
        return null;
    }

    List<Rec> where(String table, Predicate<Rec> p) {
        return t(table).stream().filter(p).collect(Collectors.toList());
    }

    Rec first(String table, Predicate<Rec> p) {
        for (Rec r : t(table)) if (p.test(r)) return r;
        return null;
    }

    /** Stores r, giving it the next free id when it has none. */
    Rec add(String table, Rec r) {
        if (!r.containsKey("id")) {
            int max = 0;
            for (Rec o : t(table)) max = Math.max(max, o.i("id"));
            r.put("id", max + 1);
        }
        t(table).add(r);
        return r;
    }

    int remove(String table, Predicate<Rec> p) {
        int before = t(table).size();
        t(table).removeIf(p);
        return before - t(table).size();
    }
}
