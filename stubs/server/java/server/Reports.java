/*
 * Registers handlers in the given map under action names; each reads the request's fields through
 * Req, reads or changes records in its db tables for incident reports, defect tickets, panics and
 * emergency contacts, and returns reply rows, "Success" or null. Records keep their sub-items
 * (remarks, progress, comments, cases, inspections, replies, attachments) as nested lists of Rec,
 * and the private lookups report, ticket, panic, progress, defectCase and enquiry throw Fail("No
 * Record") when no item matches. A new nested id is either the highest such id across every
 * record's list plus one, or the list's size plus one. A defect ticket starts with status D, which
 * the tickets listing leaves out, until setDefectCompleted, which needs at least one case, sets it
 * to N; a case update or an inspection then moves N to IP, as added progress does for an incident
 * report. Times are stored from Dates.now() and shown through Dates formats, and changes send
 * notices through Req.notify and notifyRoles.
 */
package server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in server actions for reports: incident reports (remarks, progress, comments), defect
 * tickets (cases, inspections, enquiries, signature, rating), panic alerts and emergency contacts.
 * Incident status: N new, IP in progress, RS resolved, RO reopened. Defect ticket status: N, IP, PS
 * (pending signature), TC (closed).
 */
final class Reports {
    private Reports() {
    }

    static void register(Map<String, Action> m) {
        // ---- incident reports ----
        m.put("addReport3", r -> {
            Rec t = r.db.get("incidentTypes", r.i("iIncidentId"));
            Rec rep = r.db.add("reports", Rec.of("companyId", r.cid(), "reporterId", r.uid(), "incidentId", r.i("iIncidentId"),
                "incidentname", t == null ? "" : t.s("name"), "priority", r.s("sPriority"), "location", r.s("sLocation"),
                "locationremark", r.s("sLocationRemark"), "remark", r.s("sRemark"), "allowshare", r.s("sAllowShare"), "sharepublic", "N",
                "status", "N", "createdtime", Dates.now(), "resolvedtime", "", "modifiedtime", Dates.now()));
            rep.put("caseid", "IR" + String.format("%05d", rep.i("id")));
            r.notifyRoles(r.cid(), "OWNER STAFF", "REPORT", rep.get("id"), "New report", rep.s("incidentname"));
            return Rec.of("reportId", rep.get("id"), "caseId", rep.s("caseid"));
        });
        m.put("getIncidentTypes", r -> Req.rows(r.db.where("incidentTypes", t -> t.i("companyId") == r.cid()).stream()
            .map(t -> t.view("incidentId=id incidentName=name")).collect(Collectors.toList())));
        m.put("editReport2", r -> {
            Rec rep = report(r), t = r.db.get("incidentTypes", r.i("iIncidentId"));
            if (rep.i("reporterId") != r.uid() && !r.admin()) throw new Fail("No Record");
            r.fill(rep, "incidentId=iIncidentId priority=sPriority location=sLocation locationremark=sLocationRemark remark=sRemark allowshare=sAllowShare");
            if (t != null) rep.set("incidentId", t.get("id"), "incidentname", t.s("name"));
            touch(rep);
            return "Success";
        });
        m.put("addReportAttachment2", r -> {
            attach(r, report(r).list("attachments"));
            return "Success";
        });
        m.put("getReport", r -> {
            Rec rep = report(r), by = r.person(rep.get("reporterId"));
            List<Object> remarks = new ArrayList<>(), progress = new ArrayList<>();
            for (Object o : rep.list("remarks")) remarks.add(remarkView(r, (Rec) o));
            for (Object o : rep.list("progress")) {
                Rec p = (Rec) o, a = r.person(p.get("adminId"));
                progress.add(p.view("progressid type remark createdtime@DT").set("adminname", a.s("name"), "admingender", a.s("gender"), "adminphoto", a.s("photo"),
                    "attachment", none(p.list("attachments")), "comments", p.list("comments").stream().map(c -> commentView(r, (Rec) c)).collect(Collectors.toList())));
            }
            return List.of(rep.view("caseid incidentname priority location locationremark remark allowshare sharepublic status createdtime@DT resolvedtime@DT incidentid=incidentId reporterid=reporterId")
                // the detail screen reads "" (not "null") as "none" for these three, and for a remark's or a progress's attachments
                .set("reportedby", by.s("name"), "reportattachment", none(rep.list("attachments")), "adminremark", none(remarks), "progress", none(progress)));
        });
        m.put("getReports2", r -> {
            List<Object> mine = new ArrayList<>(), others = new ArrayList<>();
            for (Rec rep : r.db.where("reports", x -> x.i("companyId") == r.cid() && (r.i("iIncidentId") == 0 || x.i("incidentId") == r.i("iIncidentId"))
                && inType(x, r.s("sType")) && r.kw(x, "caseid", "incidentname", "location", "locationremark"))) {
                Rec row = rep.view("reportid=id caseid incidentname locationremark location reportstatus=status resolvedtime@DT createdtime@DT");
                if (rep.i("reporterId") == r.uid()) mine.add(row);
                else if (r.admin() || r.guard() || rep.s("sharepublic").equals("Y")) others.add(row);
            }
            if (mine.isEmpty() && others.isEmpty()) throw new Fail("No Record");
            return List.of(Rec.of("My Report", Accounts.nul(mine), "Others", Accounts.nul(others)));
        });
        m.put("getReportsByCategory", r -> {
            Map<Integer, List<Rec>> by = new LinkedHashMap<>();
            for (Rec rep : r.db.where("reports", x -> x.i("companyId") == r.cid() && inType(x, r.s("sType"))
                && (r.admin() || r.guard() || x.i("reporterId") == r.uid() || x.s("sharepublic").equals("Y"))))
                by.computeIfAbsent(rep.i("incidentId"), k -> new ArrayList<>()).add(rep);
            if (by.isEmpty()) throw new Fail("No Record");
            List<Object> types = new ArrayList<>();
            int total = 0;
            for (Map.Entry<Integer, List<Rec>> e : by.entrySet()) {
                Rec t = r.db.get("incidentTypes", e.getKey());
                String latest = e.getValue().stream().map(x -> x.s("createdtime")).max(String::compareTo).orElse("");
                String updated = e.getValue().stream().map(x -> x.s("modifiedtime")).max(String::compareTo).orElse("");
                total += e.getValue().size();
                types.add(Rec.of("typeId", e.getKey(), "typeName", t == null ? "" : t.s("name"), "typeStatus", r.s("sType"),
                    "latestReportTime", Dates.show(latest, "DT"), "latestUpdateTime", Dates.show(updated, "DT"), "count", e.getValue().size()));
            }
            return List.of(Rec.of("total", total, "type", types));
        });
        m.put("addReportRemark", r -> {
            Rec rep = report(r);
            int id = nextId(r, "remarks", "remarkid");
            rep.list("remarks").add(Rec.of("remarkid", id, "adminId", r.uid(), "remark", r.s("sRemark"), "createdtime", Dates.now(), "attachments", new ArrayList<>()));
            touch(rep);
            return List.of(Rec.of("remarkid", id));
        });
        m.put("getReportRemarks", r -> Req.rows(report(r).list("remarks").stream().map(o -> remarkView(r, (Rec) o)).collect(Collectors.toList())));
        m.put("addReportProgress", r -> {
            Rec rep = report(r);
            int id = nextId(r, "progress", "progressid");
            rep.list("progress").add(Rec.of("progressid", id, "adminId", r.uid(), "type", "PROGRESS", "remark", r.s("sMessage"), "createdtime", Dates.now(),
                "attachments", new ArrayList<>(), "comments", new ArrayList<>()));
            if (rep.s("status").equals("N")) rep.put("status", "IP");
            touch(rep);
            if (rep.i("reporterId") != r.uid()) r.notify(rep.get("reporterId"), "REPORT", rep.get("id"), "Report update", r.s("sMessage"));
            return List.of(Rec.of("progressid", id));
        });
        m.put("addReportAttachment", r -> {
            String type = r.s("sType");
            for (Rec rep : r.db.t("reports")) {
                List<Object> where = type.equals("REPORT") && rep.i("id") == r.i("iTypeId") ? rep.list("attachments") : null;
                for (Object o : rep.list(type.equals("REMARK") ? "remarks" : "progress"))
                    if (((Rec) o).i(type.equals("REMARK") ? "remarkid" : "progressid") == r.i("iTypeId") && !type.equals("REPORT")) where = ((Rec) o).list("attachments");
                if (where != null) {
                    attach(r, where);
                    return "Success";
                }
            }
            throw new Fail("No Record");
        });
        m.put("addProgressComment", r -> {
            Rec rep = report(r), p = progress(rep, r.i("iProgressId"));
            int id = p.list("comments").stream().mapToInt(c -> ((Rec) c).i("commentid")).max().orElse(0) + 1;
            p.list("comments").add(Rec.of("commentid", id, "userId", r.uid(), "comment", r.s("sComment"), "createdtime", Dates.now()));
            Object to = r.uid() == rep.i("reporterId") ? p.get("adminId") : rep.get("reporterId");
            r.notify(to, "REPORT", rep.get("id"), "New comment", r.s("sComment"));
            return null;
        });
        m.put("getReportComments2", r -> Req.rows(progress(report(r), r.i("iProgressId")).list("comments").stream()
            .map(c -> commentView(r, (Rec) c)).collect(Collectors.toList())));
        m.put("publishReport", r -> {
            report(r).put("sharepublic", r.s("sSharePublic"));
            return null;
        });
        m.put("updtReportStatus2", r -> {
            Rec rep = report(r);
            rep.put("status", r.s("sStatus"));
            rep.put("resolvedtime", r.s("sStatus").equals("RS") ? Dates.now() : "");
            touch(rep);
            if (rep.i("reporterId") != r.uid()) r.notify(rep.get("reporterId"), "REPORT", rep.get("id"), "Report status", rep.s("caseid"));
            return null;
        });

        // ---- defects ----
        m.put("getDefectType", r -> Req.rows(r.db.where("defectTypes", t -> t.i("companyId") == r.cid()).stream()
            .map(t -> t.view("id type").set("ITEM", Accounts.nul(t.list("ITEM")))).collect(Collectors.toList())));
        m.put("addDefectTicket", r -> {
            Rec unit = r.db.get("units", r.i("iPropertyId"));
            if (unit == null) throw new Fail("No Record");
            Rec t = r.db.add("defectTickets", Rec.of("companyId", unit.get("companyId"), "unitId", unit.get("id"), "residentId", r.i("iResidentId") > 0 ? r.i("iResidentId") : r.uid(),
                "createdBy", r.uid(), "type", r.s("sType"), "name", r.s("sName"), "relationship", r.s("sOwnerRelationship"), "location", r.s("sLocation"),
                "locationRemark", r.s("sLocationRemark"), "status", "D", "createdTime", Dates.now(), "modifiedTime", Dates.now(), "closeTime", "",
                "reopened", "N", "hadLinkedDefect", "N", "cases", new ArrayList<>(), "inspections", new ArrayList<>(), "progress", new ArrayList<>(),
                "remarks", new ArrayList<>(), "signature", "null", "rating", "null"));
            t.put("ticketNo", "DR" + LocalDate.now().toString().replace("-", "") + String.format("%04d", t.i("id")));
            return Rec.of("ticketId", t.get("id"), "ticketNo", t.s("ticketNo"));
        });
        m.put("addDefectCase", r -> {
            Rec t = ticket(r), type = r.db.get("defectTypes", r.i("iTypeId"));
            Rec item = type == null ? null : (Rec) type.list("ITEM").stream().filter(i -> ((Rec) i).i("id") == r.i("iItemId")).findFirst().orElse(null);
            int id = r.db.t("defectTickets").stream().flatMap(x -> x.list("cases").stream()).mapToInt(c -> ((Rec) c).i("id")).max().orElse(0) + 1;
            t.list("cases").add(Rec.of("id", id, "type", type == null ? "" : type.s("type"), "typeId", r.i("iTypeId"), "itemId", r.i("iItemId"),
                "code", item == null ? "" : item.s("code"), "item", item == null ? "" : item.s("item"), "remark", r.s("sRemark"), "location", r.s("sLocation"),
                "status", "N", "ATTACHMENT", new ArrayList<>()));
            return Rec.of("caseId", id);
        });
        m.put("addDefectAttachment", r -> {
            Rec c = defectCase(ticket(r), r.i("iTypeId"));
            Community.attach(r, c.list("ATTACHMENT"), "attachment1", "Defect", "attachmentId");
            return "Success";
        });
        m.put("setDefectCompleted", r -> {
            Rec t = ticket(r);
            if (t.list("cases").isEmpty()) throw new Fail("No defect item.");
            t.set("status", "N", "modifiedTime", Dates.now());
            r.notifyRoles(t.i("companyId"), "OWNER STAFF", "DEFECT_REPORT_ADMIN", t.get("id"), "New defect report", t.s("ticketNo"));
            return "Success";
        });
        m.put("getMyDefectReports", r -> Req.rows(tickets(r, t -> t.i("residentId") == r.uid() || t.i("createdBy") == r.uid())));
        m.put("getDefectReports", r -> Req.rows(tickets(r, t -> t.i("companyId") == r.cid())));
        m.put("", r -> Req.rows(r.page(r.db.where("defectTickets", t -> t.i("companyId") == r.cid() && t.s("hadLinkedDefect").equals("Y"))).stream()
            .map(t -> linkedRow(r, t)).collect(Collectors.toList())));
        m.put("getDefectReportDetail", r -> {
            Rec t = ticket(r), unit = r.db.get("units", t.get("unitId"));
            List<Rec> ins = t.list("inspections").stream().map(o -> (Rec) o).collect(Collectors.toList());
            Rec last = ins.isEmpty() ? null : ins.get(ins.size() - 1);
            return ticketRow(r, t).set("lotNo", unit == null ? "" : unit.s("lotNo"), "unitId", t.get("unitId"), "relationship", t.s("relationship"),
                "requireJointInspection", company(r, t).s("defectJointInspection").equals("N") ? "N" : "Y", "allowOwnerClose", "Y", "allowAdminForceClose", "Y",
                "attempt", ins.size(), "reopened", t.s("reopened"), "hadLinkedDefect", t.s("hadLinkedDefect"), "CASE", Accounts.nul(t.list("cases")),
                "JOINT_INSPECTION", Rec.of("hadScheduled", last == null ? "N" : "Y", "DETAIL", last == null ? "null" : inspectionView(r, last)),
                "SIGNATURE", t.get("signature"));
        });
        m.put("updtDefectCase", r -> {
            Rec t = ticket(r), c = defectCase(t, r.i("iCaseId"));
            c.put("status", r.s("sType").equals("RECTIFY") ? "A" : "N");
            // a defect admin's first act on a new ticket (marking an item) puts it in progress
            if (t.s("status").equals("N")) t.put("status", "IP");
            t.put("modifiedTime", Dates.now());
            return "Success";
        });
        m.put("updtDefectTicketStatus", r -> {
            Rec t = ticket(r);
            t.set("status", r.s("sStatus"), "modifiedTime", Dates.now());
            statusRow(r, t);
            r.notify(t.get("residentId"), "DEFECT_REPORT_RESIDENT", t.get("id"), "Defect report", t.s("ticketNo"));
            return "Success";
        });
        m.put("addDefectSignature", r -> {
            Rec t = ticket(r);
            // An owner signs under his own name; the app sends a name only for a non-owner.
            t.set("signature", Rec.of("name", r.s("sResidentType").equals("OWNER") ? r.user().s("name") : r.s("sName"),
                "relationship", r.s("sOwnerRelationship"), "type", r.s("sType"), "residentType", r.s("sResidentType"),
                "remark", r.s("sRemark"), "isForceClose", r.s("sType").equals("ADMIN") ? "Y" : "N", "createdTime", Dates.show(Dates.now(), "DT")),
                "status", "TC", "closeTime", Dates.now(), "modifiedTime", Dates.now());
            statusRow(r, t);
            r.notify(t.get("residentId"), "DEFECT_REPORT_RATING", t.get("id"), "Defect report closed", t.s("ticketNo"));
            return "Success";
        });
        m.put("addDefectRating", r -> {
            Rec t = ticket(r);
            t.put("rating", Rec.of("rating", r.s("iRating"), "remark", r.s("sRemark"), "createdTime", Dates.show(Dates.now(), "DT")));
            return "Success";
        });
        m.put("reOpenUnsolvedCase", r -> {
            Rec t = ticket(r);
            List<String> ids = List.of(r.s("arrCaseId").split(","));
            Rec copy = (Rec) Json.parse(Json.write(t));
            copy.remove("id");
            copy.list("cases").removeIf(c -> !ids.contains(((Rec) c).s("id")));
            copy.list("cases").forEach(c -> ((Rec) c).put("status", "N"));
            copy.set("status", "N", "createdTime", Dates.now(), "modifiedTime", Dates.now(), "closeTime", "", "signature", "null", "rating", "null",
                "inspections", new ArrayList<>(), "progress", new ArrayList<>(), "remarks", new ArrayList<>(), "hadLinkedDefect", "Y", "linkedTo", t.get("id"));
            r.db.add("defectTickets", copy);
            copy.put("ticketNo", t.s("ticketNo") + "-R" + copy.get("id"));
            t.set("reopened", "Y", "hadLinkedDefect", "Y");
            return Rec.of("ticketId", copy.get("id"));
        });
        m.put("addDefectInspection", r -> {
            Rec t = ticket(r);
            List<Object> sched = new ArrayList<>();
            for (int k = 1; k <= 2; k++) if (r.has("sDate" + k))
                sched.add(Rec.of("id", k, "date", Dates.day(r.s("sDate" + k)) + " " + Dates.time(r.s("sTime" + k)), "status", "P"));
            t.list("inspections").add(Rec.of("inspectionId", t.list("inspections").size() + 1, "suggestedBy", r.s("sType"), "status", "P", "remark", r.s("sRemark"),
                "userId", r.uid(), "createdTime", Dates.now(), "SCHEDULE", sched));
            if (t.s("status").equals("N")) t.put("status", "IP");
            Object to = r.s("sType").equals("ADMIN") ? t.get("residentId") : null;
            if (to != null) r.notify(to, "DEFECT_REPORT_RESIDENT", t.get("id"), "Joint inspection", t.s("ticketNo"));
            else r.notifyRoles(t.i("companyId"), "OWNER STAFF", "DEFECT_REPORT_ADMIN", t.get("id"), "Joint inspection", t.s("ticketNo"));
            return null;
        });
        m.put("approveDefectInspectionSchedule", r -> {
            Rec t = ticket(r);
            Rec in = (Rec) t.list("inspections").stream().filter(i -> ((Rec) i).i("inspectionId") == r.i("iInspectionId")).findFirst()
                .orElseThrow(() -> new Fail("No Record"));
            for (Object s : in.list("SCHEDULE")) ((Rec) s).put("status", ((Rec) s).i("id") == r.i("iScheduleId") ? "A" : "R");
            in.set("status", "A", "remark", r.has("sRemark") ? r.s("sRemark") : in.s("remark"));
            return null;
        });
        m.put("getDefectInspectionHistory", r -> Req.rows(ticket(r).list("inspections").stream().map(i -> inspectionView(r, (Rec) i)).collect(Collectors.toList())));
        m.put("addDefectEnquiry", r -> {
            Rec t = ticket(r);
            t.list("progress").add(Rec.of("id", t.list("progress").size() + 1, "userId", r.uid(), "type", "ENQUIRY", "message", r.s("sMessage"),
                "replies", new ArrayList<>(), "createdTime", Dates.now()));
            if (r.uid() == t.i("residentId")) r.notifyRoles(t.i("companyId"), "OWNER STAFF", "DEFECT_REPORT_ADMIN", t.get("id"), "Defect enquiry", r.s("sMessage"));
            else r.notify(t.get("residentId"), "DEFECT_REPORT_RESIDENT", t.get("id"), "Defect enquiry", r.s("sMessage"));
            return null;
        });
        // an enquiry's reply count under "totalReply", a status row's ticket status (IP, PS, TC) under "status"
        m.put("getDefectProgress", r -> Req.rows(r.page(ticket(r).list("progress").stream().map(o -> (Rec) o).collect(Collectors.toList())).stream()
            .map(p -> r.person(p.get("userId")).view("name gender photo").set("id", p.get("id"), "type", p.s("type"),
                "totalReply", String.valueOf(p.list("replies").size()), "message", p.s("message"), "status", p.s("code"), "createdTime", Dates.show(p.s("createdTime"), "DT")))
            .collect(Collectors.toList())));
        m.put("getDefectEnquiryReplies", r -> Req.rows(enquiry(r).list("replies").stream().map(o -> (Rec) o)
            .map(x -> r.person(x.get("userId")).view("name gender photo").set("id", x.get("id"), "message", x.s("message"), "createdTime", Dates.show(x.s("createdTime"), "DT")))
            .collect(Collectors.toList())));
        m.put("addDefectEnquiryReply", r -> {
            Rec q = enquiry(r), t = ticket(r);
            q.list("replies").add(Rec.of("id", q.list("replies").size() + 1, "userId", r.uid(), "message", r.s("sMessage"), "createdTime", Dates.now()));
            if (q.i("userId") != r.uid()) r.notify(q.get("userId"), "DEFECT_REPORT_RESIDENT", t.get("id"), "Enquiry reply", r.s("sMessage"));
            return null;
        });
        m.put("addDefectRemark", r -> {
            Rec t = ticket(r);
            t.list("remarks").add(Rec.of("id", t.list("remarks").size() + 1, "userId", r.uid(), "remark", r.s("sRemark"), "createdTime", Dates.now()));
            return null;
        });
        m.put("getDefectRemarks", r -> Req.rows(r.page(ticket(r).list("remarks").stream().map(o -> (Rec) o).collect(Collectors.toList())).stream()
            .map(x -> r.person(x.get("userId")).view("name gender photo").set("id", x.get("id"), "remark", x.s("remark"), "createdTime", Dates.show(x.s("createdTime"), "DT")))
            .collect(Collectors.toList())));

        // ---- panic ----
        m.put("sendPanicAlert", r -> {
            Rec p = r.db.add("panics", Rec.of("companyId", r.cid(), "userId", r.uid(), "unitId", r.profile().get("unitId"), "type", r.s("sType"),
                "cover", r.s("sCover"), "latitude", r.s("sLatitude"), "longitude", r.s("sLongitude"), "location", location(r), "panicStart", Dates.now(),
                "panicEnd", "", "acknowledged", "N", "acknowledgedType", "", "acknowledgedTime", "", "photos", new ArrayList<>(), "comments", new ArrayList<>()));
            String who = r.user().s("name");
            r.notifyRoles(r.cid(), "OWNER STAFF COMMITTEE SECGUARD SECGUARDHS", "PANIC", p.get("id"), "Panic alert", who + ": " + r.s("sType"));
            for (Rec e : r.db.where("emergencyContacts", e -> e.i("ownerId") == r.uid() && e.s("status").equals("A") && e.i("contactId") > 0))
                r.notify(e.get("contactId"), "PANIC", p.get("id"), "Panic alert", who + ": " + r.s("sType"));
            return List.of(Rec.of("iPanicId", p.get("id")));
        });
        m.put("updtGPSLocation", r -> {
            panic(r).set("latitude", r.s("sLatitude"), "longitude", r.s("sLongitude"), "location", location(r));
            return null;
        });
        m.put("uploadEmergencyPhotos", r -> {
            Rec p = panic(r);
            for (String part : new ArrayList<>(r.files.keySet())) if (part.startsWith("emergencyPhoto")) p.list("photos").add(r.save(part, "Emergency"));
            return "Success";
        });
        m.put("stopPanicAlert", r -> {
            Rec p = panic(r);
            p.put("panicEnd", Dates.now());
            for (Rec n : r.db.where("notifications", n -> n.s("type").equals("PANIC") && n.s("typeid").equals(p.s("id"))))
                r.notify(n.get("userId"), "PANIC_CANCEL", p.get("id"), "Panic alert stopped", r.user().s("name"));
            return null;
        });
        m.put("acknowledgePanicIncident", r -> {
            Rec p = panic(r);
            if (!p.s("acknowledged").equals("Y"))
                p.set("acknowledged", "Y", "acknowledgedType", r.role(), "acknowledgedTime", Dates.now(), "acknowledgedBy", r.uid());
            return "Success";
        });
        m.put("getPanicEventDetail2", r -> {
            Rec p = panic(r), u = r.person(p.get("userId")), unit = r.db.get("units", p.get("unitId"));
            Rec d = p.view("location latitude longitude panicStart@DT panicEnd@DT acknowledged acknowledgedType acknowledgedTime@DT type");
            for (int k = 0; k < 4; k++) d.put("photo" + (k + 1), k < p.list("photos").size() ? p.list("photos").get(k) : "");
            List<Object> contacts = r.db.where("emergencyContacts", e -> e.i("ownerId") == p.i("userId") && e.s("status").equals("A")).stream()
                .map(e -> contact(r, e)).collect(Collectors.toList());
            return List.of(Rec.of("SenderDetail", u.set("unit", unit == null ? "" : unit.s("unit"), "unitLatitude", unit == null ? "" : unit.s("latitude"),
                "unitLongitude", unit == null ? "" : unit.s("longitude")), "PanicDetail", d, "Contacts", contacts.isEmpty() ? "" : contacts));
        });
        m.put("getMyPanicEvents", r -> {
            boolean staff = r.admin() || r.guard();
            // sType MY: one's own panics; else those of the people one is an emergency contact of (staff: the company's)
            List<Rec> rows = r.db.where("panics", p -> (r.s("sType").equalsIgnoreCase("MY") ? p.i("userId") == r.uid() : staff ? p.i("companyId") == r.cid()
                : r.db.first("emergencyContacts", e -> e.i("ownerId") == p.i("userId") && e.i("contactId") == r.uid() && e.s("status").equals("A")) != null)
                && (!r.has("sEventType") || r.s("sEventType").equals("ALL") || p.s("type").equalsIgnoreCase(r.s("sEventType")))
                && r.within(p.s("panicStart"), "sSearchFrom", "sSearchTo")
                && r.kw(p, "location", "type"));
            return Req.rows(r.page(rows).stream().map(p -> {
                Rec u = r.person(p.get("userId")), unit = r.db.get("units", p.get("unitId"));
                return Rec.of("panic", p.view("panicId=id eventType=type location panicStart@DT"),
                    "user", u.view("name photo gender").set("unit", unit == null ? "" : unit.s("unit")));
            }).collect(Collectors.toList()));
        });
        m.put("addPanicComment2", r -> {
            Rec p = panic(r);
            int id = r.db.t("panics").stream().flatMap(x -> x.list("comments").stream()).mapToInt(c -> ((Rec) c).i("commentId")).max().orElse(0) + 1;
            p.list("comments").add(Rec.of("commentId", id, "userId", r.uid(), "comment", r.s("sComment"), "commentDate", Dates.now(), "attachment", "null"));
            if (p.i("userId") != r.uid()) r.notify(p.get("userId"), "PANIC_COMMENT", p.get("id"), "New comment", r.s("sComment"));
            return List.of(Rec.of("commentId", id));
        });
        m.put("addPanicCommentAttachment", r -> {
            for (Rec p : r.db.t("panics")) for (Object o : p.list("comments")) if (((Rec) o).i("commentId") == r.i("iCommentId")) {
                // a comment's attachments are a list ("null" until the first): each upload adds one
                Community.attach(r, ((Rec) o).list("attachment"), "attachment1", "Emergency", "attachmentId");
                return null;
            }
            throw new Fail("No Record");
        });
        m.put("getPanicComments2", r -> Req.rows(r.page(panic(r).list("comments").stream().map(o -> (Rec) o)
            .map(c -> Rec.of("id", c.get("commentId"), "commentId", c.get("commentId"), "userId", c.get("userId"), "comment", c.s("comment"),
                "commentDate", c.s("commentDate"), "attachment", c.get("attachment"))).collect(Collectors.toList())).stream().map(c -> {
            Rec u = r.person(c.get("userId"));
            return Rec.of("commenterName", u.s("name"), "commenterGender", u.s("gender"), "commenterPhoto", u.s("photo"), "comment", c.s("comment"),
                "commentDate", Dates.show(c.s("commentDate"), "DT"), "attachment", c.get("attachment"));
        }).collect(Collectors.toList())));

        // ---- emergency contacts ----
        m.put("searchAddNeighbourAsEmyContact", r -> {
            Rec pr = r.db.first("profiles", x -> x.i("unitId") == r.i("iPropertyId") && x.s("status").equals("A")
                && r.person(x.get("userId")).s("name").equalsIgnoreCase(r.s("sName").trim()));
            if (pr == null) throw new Fail("Unit no and resident do not match.");
            if (r.db.first("emergencyContacts", e -> e.i("ownerId") == r.uid() && e.i("contactId") == pr.i("userId") && !e.s("status").equals("R")) != null)
                throw new Fail("Already invited as your emergency contact.");
            Rec e = r.db.add("emergencyContacts", Rec.of("ownerId", r.uid(), "contactId", pr.get("userId"), "status", "P", "linktoken", Req.token(),
                "addedfrom", "NEIGHBOUR", "selected", "Y", "createdTime", Dates.now()));
            r.notify(pr.get("userId"), "EMY_NEIGHBOUR", e.get("id"), "Emergency contact request", r.user().s("name") + " asks you to be an emergency contact");
            return null;
        });
        m.put("getEmergencyContactInfo", r -> {
            Rec e = r.db.get("emergencyContacts", r.i("iEmergencyId"));
            if (e == null) throw new Fail("No Record");
            Rec u = r.person(e.get("ownerId"));
            Rec pr = r.db.first("profiles", x -> x.i("userId") == e.i("ownerId") && x.i("unitId") > 0);
            Rec unit = pr == null ? null : r.db.get("units", pr.get("unitId"));
            return List.of(Rec.of("ResidentId", e.get("ownerId"), "ResidentName", u.s("name"), "ResidentAddress", unit == null ? "" : unit.s("unit"),
                "EmergencyContactStatus", e.s("status"), "ResidentPhoto", u.s("photo"), "ResidentGender", u.s("gender"), "linktoken", e.s("linktoken")));
        });
        m.put("responseEmergencyRequest", r -> {
            Rec e = r.db.get("emergencyContacts", r.i("iEmergencyId"));
            if (e == null || !e.s("linktoken").equals(r.s("sLinkToken"))) throw new Fail("Invalid link.");
            e.set("status", r.s("sStatus"), "reason", r.s("sReason"));
            r.notify(e.get("ownerId"), "EMY_NEIGHBOUR", e.get("id"), "Emergency contact", r.user().s("name") + (r.s("sStatus").equals("A") ? " accepted" : " declined"));
            return null;
        });
        // groups: RESIDENT (the caller's own contacts), then the neighbourhood's ADMIN, GUARD (guard house) and COMMITTEE people
        m.put("getMyEmergencyContacts", r -> {
            List<Rec> groups = new ArrayList<>();
            List<Object> mine = new ArrayList<>();
            for (Rec e : r.db.where("emergencyContacts", e -> e.i("ownerId") == r.uid() && e.s("selected").equals("Y"))) {
                Rec u = contact(r, e);
                mine.add(contactRow(r, u.set("id", e.get("id"), "userid", e.get("contactId")), e.s("status"), e.s("linktoken"), e.s("addedfrom")));
            }
            if (!mine.isEmpty()) groups.add(Rec.of("type", "RESIDENT", "contacts", mine));
            for (String[] g : new String[][]{{"ADMIN", "OWNER STAFF"}, {"GUARD", "SECGUARDHS"}, {"COMMITTEE", "COMMITTEE"}}) {
                List<Object> staff = r.db.where("profiles", x -> x.i("companyId") == r.cid() && x.s("status").equals("A") && x.i("userId") != r.uid()
                    && List.of(g[1].split(" ")).contains(x.s("role"))).stream().map(x -> contactRow(r, r.person(x.get("userId")).set("userid", x.get("userId")), "A", "", g[0]))
                    .collect(Collectors.toList());
                if (!staff.isEmpty()) groups.add(Rec.of("type", g[0], "contacts", staff));
            }
            int from = Math.min(r.i("iLastId"), groups.size()), to = r.i("iLimit") > 0 ? Math.min(groups.size(), from + r.i("iLimit")) : groups.size();
            return Req.rows(new ArrayList<>(groups.subList(from, to)));
        });
        m.put("addEmergencyContact", r -> {
            if (!r.has("sName") || !r.has("sMobile")) throw new Fail("Please enter the name and mobile number.");
            r.db.add("emergencyContacts", Rec.of("ownerId", r.uid(), "contactId", 0, "name", r.s("sName"), "gender", r.s("sGender"), "mobile", r.s("sMobile"),
                "photo", "", "status", "A", "linktoken", Req.token(), "addedfrom", "NEW", "selected", "Y", "createdTime", Dates.now()));
            return null;
        });
        m.put("deleteEmergencyLink", r -> {
            if (r.db.remove("emergencyContacts", e -> e.i("id") == r.i("iEmergencyId") && e.s("linktoken").equals(r.s("sLinkToken"))
                && (e.i("ownerId") == r.uid() || e.i("contactId") == r.uid())) == 0) throw new Fail("Invalid link.");
            return null;
        });
        m.put("getEmergencyTenantSelection", r -> {
            Rec unit = Accounts.myUnit(r);
            return Req.rows(r.db.where("profiles", x -> x.i("unitId") == unit.i("id") && x.s("status").equals("A") && x.i("userId") != r.uid()).stream().map(pr -> {
                Rec u = r.person(pr.get("userId"));
                Rec e = r.db.first("emergencyContacts", x -> x.i("ownerId") == r.uid() && x.i("contactId") == pr.i("userId") && x.s("addedfrom").equals("UNIT"));
                return Rec.of("id", pr.get("userId"), "userid", pr.get("userId"), "mobile", u.s("mobile"), "status", e == null ? "" : e.s("status"), "name", u.s("name"),
                    "gender", u.s("gender"), "userphoto", u.s("photo"), "selected", e != null && e.s("selected").equals("Y") ? "Y" : "N");
            }).collect(Collectors.toList()));
        });
        m.put("setActiveEmergencyContacts", r -> {
            List<String> ids = List.of(r.s("sEmergencyUsersId").split(","));
            for (Rec pr : r.db.where("profiles", x -> x.i("unitId") == Accounts.myUnit(r).i("id") && x.i("userId") != r.uid())) {
                Rec e = r.db.first("emergencyContacts", x -> x.i("ownerId") == r.uid() && x.i("contactId") == pr.i("userId") && x.s("addedfrom").equals("UNIT"));
                if (e == null) e = r.db.add("emergencyContacts", Rec.of("ownerId", r.uid(), "contactId", pr.get("userId"), "status", "A", "linktoken", Req.token(),
                    "addedfrom", "UNIT", "createdTime", Dates.now()));
                e.put("selected", ids.contains(pr.s("userId")) ? "Y" : "N");
            }
            return null;
        });
        m.put("getEmergencyUnitsList", r -> {
            Rec mine = Accounts.myUnit(r);
            List<Object> all = new ArrayList<>(), near = new ArrayList<>();
            for (Rec u : r.db.where("units", x -> x.i("companyId") == r.cid() && x.i("id") != mine.i("id"))) {
                Rec b = r.db.get("blocks", u.get("blockId")), pr = r.db.first("profiles", x -> x.i("unitId") == u.i("id") && x.s("status").equals("A"));
                if (pr == null) continue;
                Rec row = Rec.of("PropertyType", company(r, u).s("PropertyType"), "PropertyId", u.get("id"), "UserId", pr.get("userId"), "UnitNo", u.s("unit"),
                    "Street", b == null ? "" : b.s("name"), "UnitBlock", b == null ? "" : b.s("name"), "UnitLevel", u.s("level"));
                all.add(row);
                if (u.i("blockId") == mine.i("blockId")) near.add(row);
            }
            return List.of(Rec.of("type", "Nearby", "units", near), Rec.of("type", "All", "units", all));
        });
    }

    // ---- incident reports -------------------------------------------------------------------

    private static boolean inType(Rec rep, String type) {
        if (type.equals("RESOLVED")) return rep.s("status").equals("RS");
        if (type.equals("IN_PROGRESS")) return !rep.s("status").equals("RS");
        return true;
    }

    private static Rec report(Req r) {
        Rec rep = r.db.get("reports", r.i("iReportId"));
        if (rep == null) throw new Fail("No Record");
        return rep;
    }

    /** Keeps attachment1 as a report attachment {attachmentid, attachmenttype, attachmentname, attachment}. */
    private static void attach(Req r, List<Object> where) {
        Community.attach(r, where, "attachment1", "Report", "attachmentid");
        Rec a = (Rec) where.get(where.size() - 1);
        a.set("attachmenttype", a.s("attachmentType"), "attachmentname", a.s("attachmentName"));
    }

    private static Rec progress(Rec rep, int id) {
        for (Object o : rep.list("progress")) if (((Rec) o).i("progressid") == id) return (Rec) o;
        throw new Fail("No Record");
    }

    private static int nextId(Req r, String list, String key) {
        return r.db.t("reports").stream().flatMap(x -> x.list(list).stream()).mapToInt(o -> ((Rec) o).i(key)).max().orElse(0) + 1;
    }

    private static void touch(Rec rep) {
        rep.put("modifiedtime", Dates.now());
    }

    private static Rec remarkView(Req r, Rec x) {
        Rec a = r.person(x.get("adminId"));
        return x.view("remarkid remark createdtime@DT").set("adminname", a.s("name"), "admingender", a.s("gender"), "adminphoto", a.s("photo"),
            "attachment", none(x.list("attachments")));
    }

    private static Rec commentView(Req r, Rec c) {
        Rec u = r.person(c.get("userId"));
        return c.view("commentid comment createdtime@DT").set("name", u.s("name"), "gender", u.s("gender"), "photo", u.s("photo"));
    }

    // ---- defects --------------------------------------------------------------------------------

    private static Rec ticket(Req r) {
        Rec t = r.db.get("defectTickets", r.i("iTicketId"));
        if (t == null) throw new Fail("No Record");
        return t;
    }

    private static Rec defectCase(Rec t, int id) {
        for (Object o : t.list("cases")) if (((Rec) o).i("id") == id) return (Rec) o;
        throw new Fail("No Record");
    }

    private static Rec enquiry(Req r) {
        for (Object o : ticket(r).list("progress")) if (((Rec) o).i("id") == r.i("iEnquiryId") && ((Rec) o).s("type").equals("ENQUIRY")) return (Rec) o;
        throw new Fail("No Record");
    }

    /** A progress row telling that the ticket's status changed (to its current one). */
    private static void statusRow(Req r, Rec t) {
        t.list("progress").add(Rec.of("id", t.list("progress").size() + 1, "userId", r.uid(), "type", "STATUS", "code", t.s("status"), "message", "",
            "createdTime", Dates.now()));
    }

    private static List<Object> tickets(Req r, java.util.function.Predicate<Rec> p) {
        String st = r.s("sStatus");
        return r.page(r.db.where("defectTickets", t -> p.test(t) && !t.s("status").equals("D") && (st.isEmpty() || st.equals("ALL") || List.of(st.split(",")).contains(t.s("status")))
            && r.within(t.s("createdTime"), "sStartDate", "sEndDate") && (!r.has("sDayTaken") || dayBand(days(t)) == r.i("sDayTaken"))
            && (r.kw(t, "ticketNo", "name") || r.kw(unitOf(r, t), "unit")))).stream().map(t -> ticketRow(r, t)).collect(Collectors.toList());
    }

    private static Rec ticketRow(Req r, Rec t) {
        LocalDateTime created = Dates.dateTime(t.s("createdTime"));
        int due = company(r, t).i("defectDueDays");
        return t.view("ticketId=id ticketNo status createdTime@DT modifiedTime@DT closeTime@DT name").set("unit", unitOf(r, t).s("unit"), "dayTaken", days(t),
            "dueDate", created == null ? "" : Dates.show(created.toLocalDate().plusDays(due > 0 ? due : 30).toString(), "D"), "RATING", t.get("rating"));
    }

    /** A linked-ticket row: the ticket row with the date, reporter, status word and days that screen reads. */
    private static Rec linkedRow(Req r, Rec t) {
        String word = Map.of("N", "New", "IP", "In-Progress", "PS", "PendingSignature", "TC", "Closed").getOrDefault(t.s("status"), t.s("status"));
        Rec row = ticketRow(r, t);
        return row.set("date", Dates.show(t.s("createdTime"), "DHa"), "reporter", t.s("name"), "status", word, "day", row.s("dayTaken"));
    }

    /** The listing's day-taken filter: 1 up to 10 days, 2 for 11-20, 3 for 21-30, 4 over 30. */
    private static int dayBand(long days) {
        return days <= 10 ? 1 : days <= 20 ? 2 : days <= 30 ? 3 : 4;
    }

    private static long days(Rec t) {
        LocalDateTime a = Dates.dateTime(t.s("createdTime")), b = t.s("closeTime").isEmpty() ? LocalDateTime.now() : Dates.dateTime(t.s("closeTime"));
        return a == null || b == null ? 0 : ChronoUnit.DAYS.between(a, b);
    }

    private static Rec unitOf(Req r, Rec t) {
        Rec u = r.db.get("units", t.get("unitId"));
        return u == null ? new Rec() : u;
    }

    private static Rec company(Req r, Rec x) {
        Rec c = r.db.get("companies", x.get("companyId"));
        return c == null ? new Rec() : c;
    }

    private static Rec inspectionView(Req r, Rec i) {
        Rec u = r.person(i.get("userId"));
        List<Object> sched = new ArrayList<>();
        for (Object o : i.list("SCHEDULE")) sched.add(((Rec) o).view("id status").set("date", Dates.show(((Rec) o).s("date"), "DsT")));
        return i.view("inspectionId suggestedBy status remark createdTime@DT").set("SCHEDULE", sched, "name", u.s("name"), "gender", u.s("gender"), "photo", u.s("photo"));
    }

    // ---- panic and emergency contacts ---------------------------------------------------------

    /** The person an emergency contact names: a user, or the name/gender/mobile stored with it. */
    private static Rec contact(Req r, Rec e) {
        return e.i("contactId") > 0 ? r.person(e.get("contactId")) : e.view("name gender photo mobile email");
    }

    private static Rec contactRow(Req r, Rec u, String status, String linkToken, String from) {
        Rec pr = u.i("userid") > 0 ? r.db.first("profiles", x -> x.i("userId") == u.i("userid") && x.i("unitId") > 0) : null, unit = pr == null ? null : r.db.get("units", pr.get("unitId"));
        return Rec.of("id", u.get("id"), "userid", u.get("userid"), "mobile", u.s("mobile"),
            "status", status, "name", u.s("name"), "gender", u.s("gender"), "userphoto", u.s("photo"), "linktoken", linkToken, "addedfrom", from,
            "unitno", unit == null ? "" : unit.s("unit"), "hasDevices", u.i("userid") > 0 && r.db.first("devices", d -> d.i("userId") == u.i("userid")) != null ? "Y" : "N");
    }

    private static Rec panic(Req r) {
        Rec p = r.db.get("panics", r.i("iPanicId"));
        if (p == null) throw new Fail("No Record");
        return p;
    }

    /** "unit, neighbourhood" of the sender (the stand-in does no reverse geocoding). */
    private static String location(Req r) {
        Rec unit = r.unit(), c = r.company();
        return (unit == null ? "" : unit.s("unit") + ", ") + (c == null ? "" : c.s("CompanyName"));
    }

    static Object none(List<?> l) {
        return l == null || l.isEmpty() ? "" : l;
    }
}
