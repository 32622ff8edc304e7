package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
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
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** The stand-in server's state: named tables of records, plus the files uploaded to it. */
final class Db {
    final Map<String, List<Rec>> tables = new LinkedHashMap<>();
    /** Uploaded files by URL path ("/uploads/Users/x.jpg"). */
    final Map<String, byte[]> files = new HashMap<>();
    /** The last attachment id given out (attachment ids are unique across the server). */
    int attachments;

    private static final Pattern DAY = Pattern.compile("\\{today([+-]\\d+)?}|\\{now}");

    /**
     * Seeds the tables from the data file's top-level object: one array of records per table, and
     * "files" (URL path to text content, or "png:RRGGBB" for a placeholder image of one colour).
     * "{today+N}" and "{now}" in values become dates.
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
                ((Rec) v).forEach((path, text) -> files.put(path, String.valueOf(text).startsWith("png:")
                    ? png(Integer.parseInt(String.valueOf(text).substring(4), 16)) : String.valueOf(text).getBytes(StandardCharsets.UTF_8)));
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

    /** A 32x32 PNG filled with one colour (0xRRGGBB). */
    static byte[] png(int rgb) {
        int n = 32;
        byte[] raw = new byte[n * (1 + n * 3)];
        for (int k = 0; k < raw.length; k++) {
            int x = k % (1 + n * 3);
            raw[k] = x == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(), z = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(n).putInt(n).put(new byte[]{8, 2, 0, 0, 0}).array());
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(raw);
            }
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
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
