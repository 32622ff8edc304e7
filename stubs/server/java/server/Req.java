package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** One web-service call: its parameters and files, the state, and the caller's session. */
final class Req {
    final String action;
    final Map<String, String> p;
    final Map<String, Upload> files;
    final Db db;
    /** "http://host:port" as the app addressed this server; uploaded files are served under it. */
    final String base;
    private Rec session;

    Req(String action, Map<String, String> p, Map<String, Upload> files, Db db, String base) {
        this.action = action;
        this.p = p;
        this.files = files;
        this.db = db;
        this.base = base;
    }

    /** A part of a multipart request that carried a file. */
    static final class Upload {
        final String name;
        final byte[] bytes;

        Upload(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    String s(String k) {
        String v = p.get(k);
        return v == null || v.equals("null") ? "" : v;
    }

    int i(String k) {
        return Rec.num(p.get(k));
    }

    boolean has(String k) {
        return !s(k).isEmpty();
    }

    /** The first non-empty of several parameter names (callers use different ones for one value). */
    String any(String... keys) {
        for (String k : keys) if (has(k)) return s(k);
        return "";
    }

    // ---- session -------------------------------------------------------------------------

    Rec session() {
        if (session == null) {
            String t = s("sToken");
            session = t.isEmpty() ? null : db.first("sessions", x -> x.s("token").equals(t));
            if (session == null) throw new Fail("Invalid token.");
        }
        return session;
    }

    boolean signedIn() {
        try {
            session();
            return true;
        } catch (Fail f) {
            return false;
        }
    }

    int uid() {
        return session().i("userId");
    }

    Rec user() {
        return db.get("users", uid());
    }

    /** The profile (role in a company) the session works in. */
    Rec profile() {
        Rec pr = db.get("profiles", session().get("profileId"));
        if (pr == null) throw new Fail("No profile selected.");
        return pr;
    }

    String role() {
        return profile().s("role");
    }

    boolean admin() {
        String r = role();
        return r.equals("OWNER") || r.equals("STAFF") || r.equals("COMMITTEE");
    }

    boolean guard() {
        return role().startsWith("SECGUARD");
    }

    int cid() {
        return profile().i("companyId");
    }

    Rec company() {
        return db.get("companies", cid());
    }

    Rec unit() {
        return db.get("units", profile().get("unitId"));
    }

    /**
     * Sets the record's fields from the parameters that were sent (an update leaves the others):
     * "field=sParam" copies, a trailing "@day" / "@time" stores a date / time the app sent.
     */
    Rec fill(Rec rec, String spec) {
        for (String f : spec.trim().split("\\s+")) {
            String conv = f.contains("@") ? f.substring(f.indexOf('@') + 1) : "";
            f = conv.isEmpty() ? f : f.substring(0, f.indexOf('@'));
            String field = f.substring(0, f.indexOf('=')), key = f.substring(f.indexOf('=') + 1);
            if (!p.containsKey(key)) continue;
            rec.put(field, conv.equals("day") ? Dates.day(s(key)) : conv.equals("time") ? Dates.time(s(key)) : s(key));
        }
        return rec;
    }

    // ---- replies ------------------------------------------------------------------------

    /** The rows, or the "No Record" failure the list screens show as empty. */
    static <T> List<T> rows(List<T> l) {
        if (l.isEmpty()) throw new Fail("No Record");
        return l;
    }

    /** Newest first, then the page after iLastId (an id shown last, or else an offset) of iLimit rows. */
    List<Rec> page(List<Rec> l) {
        return page(l, Comparator.comparingInt((Rec r) -> r.i("id")).reversed());
    }

    /** In the given order, then the page after iLastId (an id shown last, or else an offset) of iLimit rows. */
    List<Rec> page(List<Rec> l, Comparator<Rec> order) {
        List<Rec> rows = new ArrayList<>(l);
        rows.sort(order);
        int last = has("iLastId") ? i("iLastId") : i("iLastCount"), limit = i("iLimit"), from = 0;
        if (last > 0) {
            from = Math.min(last, rows.size());
            for (int k = 0; k < rows.size(); k++) if (rows.get(k).i("id") == last) from = k + 1;
        }
        int to = limit > 0 ? Math.min(rows.size(), from + limit) : rows.size();
        return new ArrayList<>(rows.subList(Math.min(from, to), to));
    }

    /** Newest first, then the page of iLimit rows after the first iLastId, an offset (the rows that the screen holds). */
    List<Rec> offsetPage(List<Rec> l) {
        List<Rec> rows = new ArrayList<>(l);
        rows.sort(Comparator.comparingInt((Rec r) -> r.i("id")).reversed());
        int from = Math.min(Math.max(i("iLastId"), 0), rows.size()), to = i("iLimit") > 0 ? Math.min(rows.size(), from + i("iLimit")) : rows.size();
        return new ArrayList<>(rows.subList(from, to));
    }

    /** True when sKeyword is empty or found (ignoring case) in one of the record's fields. */
    boolean kw(Rec r, String... keys) {
        String k = s("sKeyword").toLowerCase();
        if (k.isEmpty()) return true;
        for (String f : keys) if (r.s(f).toLowerCase().contains(k)) return true;
        return false;
    }

    /** True when the parameter key is empty or found (ignoring case) in text. */
    boolean kwIn(String text, String key) {
        return s(key).isBlank() || text.toLowerCase().contains(s(key).trim().toLowerCase());
    }

    /** True when the stored day is inside sSearchFrom..sSearchTo (either may be empty). */
    boolean within(String day, String fromKey, String toKey) {
        String d = Dates.day(day), from = Dates.day(s(fromKey)), to = Dates.day(s(toKey));
        return (from.isEmpty() || d.compareTo(from) >= 0) && (to.isEmpty() || d.compareTo(to) <= 0);
    }

    // ---- helpers ------------------------------------------------------------------------

    /** Keeps the file sent under part (if any) and returns the URL it is served at, else "". */
    String save(String part, String folder) {
        Upload u = files.get(part);
        if (u == null) return "";
        String path = "/uploads/" + folder + "/" + UUID.randomUUID().toString().substring(0, 8) + "_" + u.name.replaceAll("[^A-Za-z0-9._-]", "_");
        db.files.put(path, u.bytes);
        return base + path;
    }

    /** Name, gender, photo, mobile and e-mail of a user ("" fields when unknown). */
    Rec person(Object userId) {
        Rec u = db.get("users", userId);
        return u == null ? Rec.of("id", 0, "name", "", "gender", "", "photo", "", "mobile", "", "email", "")
            : u.view("id name gender photo mobile email");
    }

    /** Raises an in-app notification for a user (push messages are not sent by this stand-in). */
    Rec notify(Object userId, String type, Object typeId, String title, String content) {
        int sender = signedIn() ? uid() : 0;
        return db.add("notifications", Rec.of("userId", Rec.num(userId), "senderId", sender, "type", type,
            "typeid", Rec.text(typeId), "title", title, "content", content, "read", "N", "createdtime", Dates.now()));
    }

    /** Raises a notification for the guest app registered with this device id (if it registered). */
    void notifyDevice(String deviceId, String type, Object typeId, String title, String content) {
        Rec d = deviceId.isEmpty() ? null : db.first("devices", x -> x.s("deviceId").equals(deviceId) && !x.s("deviceToken").isEmpty());
        if (d != null) db.add("notifications", Rec.of("userId", 0, "deviceToken", d.s("deviceToken"), "senderId", signedIn() ? uid() : 0, "type", type,
            "typeid", Rec.text(typeId), "title", title, "content", content, "read", "N", "createdtime", Dates.now()));
    }

    /** Notifies every user holding one of the roles in company cid. */
    void notifyRoles(int cid, String roles, String type, Object typeId, String title, String content) {
        for (Rec pr : db.where("profiles", x -> x.i("companyId") == cid && x.s("status").equals("A")
            && List.of(roles.split(" ")).contains(x.s("role"))))
            notify(pr.get("userId"), type, typeId, title, content);
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What is stored for a password the app sent: it sends md5 hex (kept as is) or the typed text. */
    static String pass(String sent) {
        return sent.matches("[0-9a-f]{32}") ? sent : md5(sent);
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
