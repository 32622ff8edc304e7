package server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stand-in server actions for the neighbourhood's shared life: announcements, events, polls,
 * facilities and bookings, the calendar, notifications and community forms (with their pages).
 */
final class Community {
    private Community() {
    }

    static void register(Map<String, Action> m) {
        // ---- announcements ----
        m.put("addAnnouncement3", r -> {
            boolean now = !r.s("sPostNow").equals("N");
            String groups = r.s("sGroupList");
            Rec a = r.db.add("announcements", Rec.of("companyId", r.cid(), "senderId", r.uid(), "title", r.s("sSubject"), "content", r.s("sMessage"),
                "link", r.s("sLink"), "shareRent", r.s("sIncludeRent"), "postNow", now ? "Y" : "N", "postTime", now ? Dates.now() : Dates.dt(r.s("sPostTime")),
                "status", now ? "A" : "S", "groups", groups, "streetLevels", r.s("arrStreetLevels"), "createdTime", Dates.now(), "modifiedTime", Dates.now()));
            for (String g : new String[]{"ADMIN", "RESIDENTOWNER", "RESIDENT", "COMMITTEE", "SECURITY"})
                a.put(share(g), groups.isEmpty() || List.of(groups.split(",")).contains(g) ? "Y" : "N");
            if (now) for (Rec pr : r.db.where("profiles", x -> x.i("companyId") == r.cid() && x.s("status").equals("A") && x.i("userId") != r.uid() && sees(a, x)))
                r.notify(pr.get("userId"), "ANNOUNCEMENT", a.get("id"), a.s("title"), a.s("content"));
            return Rec.of("iAnnouncementId", a.get("id"));
        });
        m.put("editAnnouncement3", r -> {
            Rec a = announcement(r);
            a.set("title", r.s("sSubject"), "content", r.s("sMessage"), "link", r.s("sLink"), "modifiedTime", Dates.now());
            // arrAttachmentIds: the ids of the attachments the edit screen removed
            if (r.p.containsKey("arrAttachmentIds")) {
                List<String> removed = List.of(r.s("arrAttachmentIds").split(","));
                a.list("attachments").removeIf(x -> removed.contains(((Rec) x).s("attachmentId")));
            }
            r.db.where("notifications", n -> n.s("type").startsWith("ANNOUNCEMENT") && n.s("typeid").equals(a.s("id")))
                .forEach(n -> n.set("type", "ANNOUNCEMENT_EDIT", "title", a.s("title"), "content", a.s("content")));
            return "Success";
        });
        m.put("addAnnouncementAttachment", r -> {
            Rec a = announcement(r);
            attach(r, a.list("attachments"), "attachment1", "Announcement", "attachmentId");
            return "Success";
        });
        m.put("updtAnnouncementStatus2", r -> {
            Rec a = announcement(r);
            if (r.s("sStatusType").equals("DELETE")) {
                if (r.admin() || a.i("senderId") == r.uid()) r.db.t("announcements").remove(a);
                else a.list("deletedBy").add(r.uid());
            } else if (!a.list("readBy").contains(r.uid())) {
                a.list("readBy").add(r.uid());
            }
            return "Success";
        });
        m.put("getAnnouncements3", r -> Req.rows(r.page(announcements(r)).stream().map(a -> annView(r, a)).collect(Collectors.toList())));
        m.put("getAnnouncements2", r -> Req.rows(r.page(announcements(r)).stream().map(a -> {
            Rec s = r.person(a.get("senderId"));
            return a.view("id senderid=senderId title content createdtime=createdTime@DT modifiedtime=modifiedTime@DT sharemanagement=shareManagement "
                + "shareresident=shareResident sharesecurity=shareSecurity").set("sendername", s.s("name"), "gender", s.s("gender"), "userphoto", s.s("photo"),
                "read", a.list("readBy").contains(r.uid()) ? "Y" : "N");
        }).collect(Collectors.toList())));
        m.put("getAnnouncement3", r -> {
            Rec a = announcement(r), out = annView(r, a);
            Object levels = a.s("streetLevels").startsWith("[") ? Json.parse(a.s("streetLevels")) : "null";
            // the app reads the link as an ATTACHMENT entry of type LINK whose file is the URL
            List<Object> files = new ArrayList<>(a.list("attachments"));
            if (!a.s("link").isEmpty()) files.add(Rec.of("attachmentId", 0, "attachmentType", "LINK", "attachmentName", a.s("link"), "attachmentFile", a.s("link")));
            return List.of(out.set("RESIDENT", levels, "ATTACHMENT", Accounts.nul(files)));
        });
        Action unread = r -> List.of(Rec.of("count", announcements(r).stream().filter(a -> !a.list("readBy").contains(r.uid())).count()));
        m.put("alertAnnouncements2", unread);
        m.put("getAnnouncementCount2", unread);
        m.put("getAnnouncementCount", r -> {
            int uid = r.i("iCompanyUserId");
            List<Integer> cids = Accounts.profiles(r, uid).stream().map(p -> p.i("companyId")).collect(Collectors.toList());
            return List.of(Rec.of("count", r.db.where("announcements", a -> cids.contains(a.i("companyId")) && a.s("status").equals("A")
                && !a.list("readBy").contains(uid)).size()));
        });

        // ---- events ----
        m.put("addEvent", r -> {
            Rec e = eventFields(r, r.db.add("events", Rec.of("companyId", r.cid(), "creatorId", r.uid(), "eventStatus", "A", "participants", new ArrayList<>())));
            e.put("photo", r.save("attachment1", "Event"));
            r.notifyRoles(r.cid(), "RESIDENT RESIDENTOWNER", "EVENT", e.get("id"), "New event", e.s("eventName"));
            return List.of(Rec.of("eventId", e.get("id")));
        });
        m.put("EditEvent", r -> {
            Rec e = event(r);
            eventFields(r, e);
            String photo = r.save("attachment1", "Event");
            if (!photo.isEmpty()) e.put("photo", photo);
            return null;
        });
        m.put("deleteEvent", r -> {
            r.db.t("events").remove(event(r));
            return null;
        });
        m.put("addEventAttachment", r -> {
            Rec target = r.s("sType").equals("NOTICE") ? r.db.get("eventNotices", r.i("iTypeId")) : r.db.get("events", r.i("iTypeId"));
            if (target == null) throw new Fail("No Record");
            attach(r, target.list("attachments"), "attachment1", "Event", "attachmentId");
            return "Success";
        });
        m.put("deleteEventAttachment", r -> {
            int n = 0;
            for (Rec e : r.db.where("events", x -> x.i("companyId") == r.cid()))
                if (e.list("attachments").removeIf(a -> ((Rec) a).i("attachmentId") == r.i("iAttachmentId"))) n++;
            if (n == 0) throw new Fail("No Record");
            return "Success";
        });
        m.put("getEventDetail", r -> {
            Rec e = event(r);
            Rec d = e.view("eventId=id eventName eventDesc=description eventVenue=venue eventRemark=remark eventPhoto=photo eventStatus eventType "
                + "eventStartDate=startDate@d eventStartTime=startTime@T eventEndDate=endDate@d eventEndTime=endTime@T recurringDetail requiredReg "
                + "regStart=regStart@d regEnd=regEnd@d requiredFee currency amount")
                .set("participant", e.list("participants").size(), "participate", e.list("participants").stream().anyMatch(u -> Rec.num(u) == r.uid()) ? "Y" : "N");
            List<Object> people = new ArrayList<>(), asks = new ArrayList<>();
            for (Object u : e.list("participants")) {
                Rec pr = r.db.first("profiles", x -> x.i("userId") == Rec.num(u) && x.i("unitId") > 0), unit = pr == null ? null : r.db.get("units", pr.get("unitId"));
                people.add(r.person(u).view("name gender mobile email photo").set("unit", unit == null ? "" : unit.s("unit")));
            }
            boolean all = r.s("sType").equals("ADMIN") && r.admin();
            for (Rec q : r.db.where("eventInquiries", q -> q.i("eventId") == e.i("id") && (all || q.i("userId") == r.uid())))
                asks.add(r.person(q.get("userId")).view("name gender photo").set("inquiryId", q.i("id"), "message", q.s("message"), "createdtime", Dates.show(q.s("createdtime"), "DT")));
            return List.of(Rec.of("Detail", List.of(d), "Attachment", Accounts.nul(e.list("attachments").stream()
                .map(a -> ((Rec) a).view("attachmentid=attachmentId attachmentname=attachmentName attachment=attachmentFile attachmenttype=attachmentType"))
                .collect(Collectors.toList())), "Participant", Accounts.nul(people), "Inquiry", Accounts.nul(asks)));
        });
        m.put("getEventList", r -> {
            String today = Dates.today();
            List<Object> cur = new ArrayList<>(), up = new ArrayList<>(), hist = new ArrayList<>();
            for (Rec e : r.db.where("events", x -> x.i("companyId") == r.cid() && r.kw(x, "eventName", "venue") && r.within(x.s("startDate"), "sSearchFrom", "sSearchTo"))) {
                String end = e.s("endDate").isEmpty() ? e.s("startDate") : e.s("endDate");
                Rec row = e.view("eventId=id eventName eventType eventStatus eventDate=startDate@D requiredReg regEndDate=regEnd@D modifiedtime=modifiedTime@DT")
                    .set("eventPhoto", e.s("photo"),
                        "participant", e.list("participants").size(), "participate", e.list("participants").stream().anyMatch(u -> Rec.num(u) == r.uid()) ? "Y" : "N");
                (end.compareTo(today) < 0 ? hist : e.s("startDate").compareTo(today) > 0 ? up : cur).add(row);
            }
            if (cur.isEmpty() && up.isEmpty() && hist.isEmpty()) throw new Fail("No Record");
            return List.of(Rec.of("Current", Accounts.nul(cur), "Upcoming", Accounts.nul(up), "History", Accounts.nul(hist)));
        });
        m.put("addEventNotice", r -> {
            Rec e = event(r);
            Rec n = r.db.add("eventNotices", Rec.of("eventId", e.get("id"), "senderId", r.uid(), "message", r.s("sMessage"), "participant", r.s("sParticipant"),
                "createdtime", Dates.now()));
            List<Object> to = r.s("sParticipant").equals("PARTICIPANT") ? e.list("participants")
                : r.db.where("profiles", x -> x.i("companyId") == r.cid() && x.s("role").startsWith("RESIDENT") && x.s("status").equals("A")).stream()
                .map(x -> x.get("userId")).collect(Collectors.toList());
            for (Object u : new LinkedHashSet<>(to)) r.notify(u, "EVENT_NOTICE", e.get("id"), e.s("eventName"), r.s("sMessage"));
            return List.of(Rec.of("noticeId", n.get("id")));
        });
        m.put("getEventNotices", r -> Req.rows(r.db.where("eventNotices", n -> n.i("eventId") == r.i("iEventId")).stream().map(n -> {
            Rec s = r.person(n.get("senderId"));
            return n.view("noticeId=id message createdtime@DT").set("name", s.s("name"), "gender", s.s("gender"), "photo", s.s("photo"),
                "attachment", Accounts.nul(n.list("attachments").stream()
                    .map(a -> ((Rec) a).view("attachmentid=attachmentId attachmentname=attachmentName attachment=attachmentFile attachmenttype=attachmentType"))
                    .collect(Collectors.toList())));
        }).collect(Collectors.toList())));
        m.put("addEventInquiry", r -> {
            Rec e = event(r);
            Rec q = r.db.add("eventInquiries", Rec.of("eventId", e.get("id"), "userId", r.uid(), "message", r.s("sMessage"), "createdtime", Dates.now()));
            r.notify(e.get("creatorId"), "EVENT_INQUIRY", q.get("id"), e.s("eventName"), r.s("sMessage"));
            return null;
        });
        m.put("addEventInquiryResponse", r -> {
            Rec q = r.db.get("eventInquiries", r.i("iInquiryId"));
            if (q == null) throw new Fail("No Record");
            r.db.add("eventInquiryReplies", Rec.of("inquiryId", q.get("id"), "userId", r.uid(), "message", r.s("sMessage"), "createdtime", Dates.now()));
            if (q.i("userId") != r.uid()) r.notify(q.get("userId"), "EVENT_INQUIRY", q.get("id"), "Inquiry reply", r.s("sMessage"));
            return null;
        });
        m.put("getEventInquiryReplies", r -> Req.rows(r.db.where("eventInquiryReplies", x -> x.i("inquiryId") == r.i("iInquiryId")).stream()
            .map(x -> r.person(x.get("userId")).view("name gender photo").set("message", x.s("message"), "createdtime", Dates.show(x.s("createdtime"), "DT")))
            .collect(Collectors.toList())));

        // ---- polls ----
        Action addPoll = r -> {
            String[] qs = plain(r.s("sQuestions")).split("//"), os = plain(r.s("sOptions")).split("//");
            List<Object> questions = new ArrayList<>();
            int optionId = r.db.t("polls").stream().flatMap(p -> p.list("questions").stream()).flatMap(q -> ((Rec) q).list("Options").stream())
                .mapToInt(o -> ((Rec) o).i("optionId")).max().orElse(0);
            for (int k = 0; k < qs.length; k++) {
                if (qs[k].isBlank()) continue;
                List<Object> options = new ArrayList<>();
                String[] texts = k < os.length ? os[k].split("\\|\\|") : new String[0];
                for (int j = 0; j < texts.length; j++) if (!texts[j].isBlank())
                    options.add(Rec.of("optionId", ++optionId, "option", String.valueOf((char) ('A' + j)), "optionAnswer", texts[j].trim()));
                questions.add(Rec.of("questionId", k + 1, "question", qs[k].trim(), "questionDescription", "", "Options", options));
            }
            Rec p = r.db.add("polls", Rec.of("companyId", r.cid(), "creatorId", r.uid(), "title", r.any("sTitle", "sTittle"), "description", r.s("sDescription"),
                "participant", r.s("sParticipant"), "minimumResponse", r.i("sResponse"), "winPercentage", r.i("sWinPercentage"),
                "expiry", Dates.dt(r.s("sExpiryDate")), "maxResponse", r.i("iMaxResponse"), "status", "A", "questions", questions, "votes", new ArrayList<>(),
                "modifiedtime", Dates.now()));
            for (Rec pr : r.db.where("profiles", x -> x.i("companyId") == r.cid() && x.s("status").equals("A") && x.i("userId") != r.uid() && inPoll(p, x)))
                r.notify(pr.get("userId"), "EPOLLING_CREATED", p.get("id"), "New poll", p.s("title"));
            return r.action.equals("addPolling2") ? "Success" : null;
        };
        m.put("addPolling", addPoll);
        m.put("addPolling2", addPoll);
        m.put("doPolling2", r -> {
            Rec p = poll(r);
            if (!status(p).equals("A")) throw new Fail("Poll is closed.");
            if (voted(p, r.uid())) throw new Fail("You have already voted.");
            List<Object> ids = new ArrayList<>();
            for (String id : r.s("iOptionsId").split(",")) if (!id.isBlank()) ids.add(Rec.num(id.trim()));
            p.list("votes").add(Rec.of("userId", r.uid(), "optionIds", ids, "createdTime", Dates.now()));
            if (p.i("maxResponse") > 0 && p.list("votes").size() >= p.i("maxResponse")) p.put("status", "T");
            r.notify(p.get("creatorId"), "EPOLLING_VOTED", p.get("id"), "New vote", p.s("title"));
            return null;
        });
        m.put("editPolling", r -> {
            Rec p = poll(r);
            p.set("expiry", Dates.dt(r.s("sExpiryDate")), "modifiedtime", Dates.now());
            if (p.s("status").equals("T") && LocalDateTime.now().isBefore(Dates.dateTime(p.s("expiry")))) p.put("status", "A");
            return null;
        });
        m.put("cancelPolling", r -> {
            Rec p = poll(r);
            p.set("status", "C", "modifiedtime", Dates.now());
            for (Rec v : votes(p)) r.notify(v.get("userId"), "EPOLLING_CANCELLED", p.get("id"), "Poll cancelled", p.s("title"));
            return null;
        });
        m.put("deletePolling", r -> {
            r.db.t("polls").remove(poll(r));
            return null;
        });
        m.put("getPollings2", r -> Req.rows(r.db.where("polls", p -> p.i("companyId") == r.cid() && (inPoll(p, r.profile()) || p.i("creatorId") == r.uid())
            && r.kw(p, "title")).stream().sorted((a, b) -> b.i("id") - a.i("id")).map(p -> pollRow(r, p, false)).collect(Collectors.toList())));
        m.put("getPollings", r -> Req.rows(r.db.where("polls", p -> p.i("companyId") == r.cid() && r.kw(p, "title")
            && (r.s("sType").toUpperCase().startsWith("MY") ? p.i("creatorId") == r.uid() : inPoll(p, r.profile())))
            .stream().map(p -> pollRow(r, p, true)).collect(Collectors.toList())));
        m.put("getPolling2", r -> List.of(pollRow(r, poll(r), true)));
        m.put("getAdminsAndCommittee", r -> {
            List<Object> admin = new ArrayList<>(), committee = new ArrayList<>();
            for (Rec pr : r.db.where("profiles", x -> x.i("companyId") == r.cid() && x.s("status").equals("A")))
                (pr.s("role").equals("COMMITTEE") ? committee : pr.s("role").equals("OWNER") || pr.s("role").equals("STAFF") ? admin : new ArrayList<>())
                    .add(Rec.of("name", r.person(pr.get("userId")).s("name")));
            return List.of(Rec.of("admin", admin, "committee", committee));
        });
        m.put("countSelectedRecipient", r -> {
            Rec fake = Rec.of("participant", r.s("sGroupList"));
            return List.of(Rec.of("count", r.db.where("profiles", x -> x.i("companyId") == r.cid() && x.s("status").equals("A") && inPoll(fake, x)).size()));
        });

        // ---- facilities and bookings ----
        m.put("getFacilities", r -> Req.rows(r.page(r.db.where("facilities", f -> f.i("companyId") == r.cid() && r.kw(f, "name", "type"))).stream()
            .map(f -> {
                Rec out = new Rec();
                out.putAll(f);
                out.remove("courts");
                return out;
            }).collect(Collectors.toList())));
        m.put("getFacilityAvailableSlot", r -> {
            Rec f = facility(r);
            String day = Dates.day(r.s("sDate"));
            Set<Integer> taken = taken(r, f, day);
            List<Object> out = new ArrayList<>();
            for (Object c : f.list("courts")) {
                Rec court = (Rec) c;
                List<Object> free = court.list("slots").stream().filter(s -> !taken.contains(((Rec) s).i("slotid"))).collect(Collectors.toList());
                if (!free.isEmpty()) out.add(Rec.of("courtid", court.get("courtid"), "courtname", court.s("courtname"), "CourtChild", free));
            }
            if (out.isEmpty()) throw new Fail("No slot available on this date.");
            return out;
        });
        m.put("addBookFacility2", r -> {
            Rec f = facility(r);
            String day = Dates.day(r.s("sDate"));
            if (day.isEmpty()) throw new Fail("Invalid date.");
            if (!f.s("enablebooking").equals("Y")) throw new Fail("Booking is not enabled for this facility.");
            Set<Integer> taken = taken(r, f, day);
            List<Object> slots = new ArrayList<>();
            for (String id : r.s("iSlotsId").split(",")) {
                if (id.isBlank()) continue;
                if (taken.contains(Rec.num(id.trim()))) throw new Fail("The selected slot has been booked.");
                Rec[] cs = slot(f, Rec.num(id.trim()));
                if (cs == null) throw new Fail("Invalid slot.");
                slots.add(Rec.of("slotid", cs[1].get("slotid"), "slotname", cs[1].s("slotname"), "courtid", cs[0].get("courtid"), "courtname", cs[0].s("courtname")));
            }
            if (slots.isEmpty()) throw new Fail("Please select a slot.");
            Rec b = r.db.add("bookings", Rec.of("facilityId", f.get("id"), "companyId", r.cid(), "userId", r.uid(), "unitId", r.profile().get("unitId"),
                "date", day, "slots", slots, "status", f.s("autoapproval").equals("Y") ? "AT" : "P", "remark", "", "createdTime", Dates.now(), "modifiedTime", Dates.now()));
            r.notifyRoles(r.cid(), "OWNER STAFF", "FACILITY_BOOKING_ADMIN", b.get("id"), "New booking", f.s("name") + " on " + Dates.show(day, "D"));
            return "Success";
        });
        m.put("getMyFacilityBookings", r -> Req.rows(r.page(r.db.where("bookings", b -> b.i("userId") == r.uid()
            && r.kw(facilityOf(r, b), "name", "type"))).stream().map(b -> bookingRow(r, b)).collect(Collectors.toList())));
        m.put("getFacilityBooking", r -> List.of(adminRow(r, booking(r))));
        m.put("getFacilityBookings", r -> {
            if (!r.admin()) throw new Fail("No Record");
            return Req.rows(r.page(r.db.where("bookings", b -> b.i("companyId") == r.cid() && r.kw(adminRow(r, b), "facilityname", "residentname", "unit"))).stream()
                .map(b -> adminRow(r, b)).collect(Collectors.toList()));
        });
        m.put("updtBookingStatus", r -> {
            Rec b = booking(r);
            b.set("status", r.s("sStatus"), "remark", r.s("sRemark"), "modifiedTime", Dates.now());
            if (b.i("userId") != r.uid()) r.notify(b.get("userId"), "FACILITY_BOOKING", b.get("id"), "Booking updated", facilityOf(r, b).s("name"));
            else r.notifyRoles(b.i("companyId"), "OWNER STAFF", "FACILITY_BOOKING_ADMIN", b.get("id"), "Booking updated", facilityOf(r, b).s("name"));
            return null;
        });
        m.put("deleteBooking", r -> {
            r.db.t("bookings").remove(booking(r));
            return null;
        });

        // ---- calendar ----
        m.put("getEventDates", r -> {
            Set<String> days = new java.util.TreeSet<>();
            // sType: the calendar filter's "MYVISIT,VISITORS,BOOKING" (any of them; empty for all)
            List<String> t = List.of(r.s("sType").toUpperCase().split(","));
            boolean all = r.s("sType").isEmpty();
            if (all || t.contains("BOOKING")) for (Rec b : r.db.where("bookings", b -> b.i("userId") == r.uid() && !b.s("status").equals("C"))) days.add(b.s("date"));
            for (Rec v : r.db.where("visitors", v -> (all || t.contains("VISITORS")) && v.i("residentId") == r.uid()
                || (all || t.contains("MYVISIT")) && v.i("visitorUserId") == r.uid())) days.add(v.s("visitDate"));
            return days.stream().filter(d -> {
                LocalDate x = Dates.date(d);
                return x != null && (!r.has("sMonth") || x.getMonthValue() == r.i("sMonth")) && (!r.has("sYear") || x.getYear() == r.i("sYear"));
            }).map(d -> Rec.of("date", d)).collect(Collectors.toList());
        });
        m.put("getEvents", r -> {
            String day = String.format("%04d-%02d-%02d", r.i("sYear"), r.i("sMonth"), r.i("sDay"));
            // the calendar's groups: MYVISIT the user's visits to others, VISITORS those who registered or walked in
            // to visit the user, INVITE the visitors and neighbours the user invited, BOOKING the user's bookings
            Map<String, List<Object>> groups = new LinkedHashMap<>();
            for (String g : new String[]{"MYVISIT", "VISITORS", "INVITE", "BOOKING"}) groups.put(g, new ArrayList<>());
            for (Rec b : r.db.where("bookings", b -> b.i("userId") == r.uid() && b.s("date").equals(day))) {
                Rec row = bookingRow(r, b);
                String summary = b.list("slots").stream().map(s -> ((Rec) s).s("slotname") + " (" + ((Rec) s).s("courtname") + ")").collect(Collectors.joining("\n"));
                Rec first = b.list("slots").isEmpty() ? new Rec() : (Rec) b.list("slots").get(0);
                groups.get("BOOKING").add(row.set("courtname", first.s("courtname"), "slotname", first.s("slotname"), "slotsummary", summary));
            }
            for (Rec v : r.db.where("visitors", v -> (v.i("residentId") == r.uid() || v.i("visitorUserId") == r.uid()) && v.s("visitDate").equals(day))) {
                boolean host = v.i("residentId") == r.uid();
                Rec who = host ? v : r.person(v.get("residentId"));
                String g = !host ? "MYVISIT" : v.s("regFormType").equals("INVITE") ? "INVITE" : "VISITORS";
                // the rows read the time as "HH:mm:ss"; an invitation's row opens its profile by the type (VISITOR or NEIGHBOUR)
                groups.get(g).add(Rec.of("id", v.get("id"), "name", who.s("name"), "gender", who.s("gender"), "photo", who.s("photo"),
                    "time", v.s("visitTime").isEmpty() ? "" : v.s("visitTime") + ":00", "status", v.s("status"), "type", v.s("visitorType")));
            }
            List<Object> out = new ArrayList<>();
            groups.forEach((g, rows) -> {
                if (!rows.isEmpty()) out.add(Rec.of("type", g, "participants", rows));
            });
            return Req.rows(out);
        });

        // ---- notifications ----
        m.put("getNotifications2", r -> Req.rows(r.page(r.db.where("notifications", n -> n.i("userId") == r.uid())).stream()
            .map(n -> noteView(r, n)).collect(Collectors.toList())));
        m.put("getNotifications", r -> Req.rows(r.page(r.db.where("notifications", n -> n.i("userId") == r.i("iCompanyUserId")
            && (!r.s("sType").equals("EMERGENCY_HISTORY") || n.s("type").startsWith("PANIC")))).stream().map(n -> noteView(r, n)).collect(Collectors.toList())));
        m.put("getNotificationsForVisitor", r -> Req.rows(r.page(r.db.where("notifications", n -> !r.s("sDeviceToken").isEmpty()
            && n.s("deviceToken").equals(r.s("sDeviceToken")))).stream().map(n -> noteView(r, n)).collect(Collectors.toList())));
        m.put("getNotificationCount2", r -> Rec.of("count", r.db.where("notifications", n -> n.i("userId") == r.uid() && n.s("read").equals("N")).size()));
        m.put("getNotificationCountForVisitor", r -> List.of(Rec.of("count", r.db.where("notifications", n -> !r.s("sDeviceToken").isEmpty()
            && n.s("deviceToken").equals(r.s("sDeviceToken")) && n.s("read").equals("N")).size())));
        Action status = r -> {
            Rec n = r.db.get("notifications", r.i("iNotificationId"));
            boolean mine = n != null && (r.signedIn() ? n.i("userId") == r.uid() : !n.s("deviceToken").isEmpty());
            if (!mine) throw new Fail("No Record");
            if (r.s("sStatusType").equals("DELETE")) r.db.t("notifications").remove(n);
            else n.put("read", "Y");
            return r.action.equals("updtNotificationStatus2") ? "Success" : null;
        };
        m.put("updtNotificationStatus", status);
        m.put("updtNotificationStatus2", status);
        m.put("updtNotificationStatusForVisitor", status);
        m.put("deleteAllNotification", r -> {
            List<String> ids = r.has("iNotificationId") ? List.of(r.s("iNotificationId").split(",")) : List.of();
            r.db.remove("notifications", n -> n.i("userId") == r.uid() && (ids.isEmpty() || ids.contains(n.s("id"))));
            return "Success";
        });

        // ---- community forms ----
        m.put("getCommunityForms", r -> Req.rows(r.page(r.db.where("communityForms", f -> f.i("companyId") == r.cid())).stream()
            .map(f -> f.view("formId=id formName creatorId lastUpdated@DT").set("creatorName", r.person(f.get("creatorId")).s("name")))
            .collect(Collectors.toList())));
        m.put("deleteCommunityForm", r -> {
            if (r.db.remove("communityForms", f -> f.i("id") == r.i("iFormId") && f.i("companyId") == r.cid()) == 0) throw new Fail("No Record");
            return "Success";
        });
        m.put("getCommunityFormResponses", r -> {
            return Req.rows(r.page(r.db.where("formResponses", x -> x.i("companyId") == r.cid()
                && (r.admin() ? true : r.guard() ? x.s("shareGuard").equals("Y") : x.i("userId") == r.uid())
                && (r.i("iFormId") == 0 || x.i("formId") == r.i("iFormId")) && (!r.has("sStatus") || r.s("sStatus").equals("ALL") || r.s("sStatus").contains(x.s("status")))
                && r.within(x.s("createdTime"), "sStartDate", "sEndDate"))).stream()
                .map(x -> responseView(r, x)).filter(x -> r.kw(x, "formName", "creatorName", "unitNo")).collect(Collectors.toList()));
        });
        m.put("getCommunityFormResponseDetails", r -> {
            Rec x = response(r), out = responseView(r, x), u = r.person(x.get("userId"));
            Rec pr = r.db.first("profiles", p -> p.i("userId") == x.i("userId") && p.i("unitId") == x.i("unitId"));
            List<Object> progress = new ArrayList<>();
            for (Object o : x.list("progress")) {
                Rec p = (Rec) o, by = r.person(p.get("updaterId"));
                progress.add(p.view("progressId progressType progressMessage progressCreatedTime@DT").set("updaterName", by.s("name"), "updaterPhoto", by.s("photo"),
                    "updaterGender", by.s("gender"), "ATTACHMENT", Accounts.nul(p.list("attachments"))));
            }
            return Rec.of("RESPONSE", out.set("responseRemark", x.s("remark"), "responseShareGuard", x.s("shareGuard"),
                "creatorRole", pr == null ? "" : pr.s("relation"), "creatorMobile", u.s("mobile"), "PROGRESS", Accounts.nul(progress)));
        });
        m.put("updtCommunityFormResponseStatus", r -> {
            Rec x = response(r);
            // the app shows the remark as the server returns it, so it is kept as plain text
            x.set("status", r.s("sStatus"), "remark", plain(r.s("sRemark")), "modifiedTime", Dates.now());
            // the change shows in the response's progress as a LOG row, which the app words from the status
            x.list("progress").add(Rec.of("progressId", nextProgressId(r), "progressType", "LOG", "progressMessage", "",
                "progressCreatedTime", Dates.now(), "updaterId", r.uid(), "attachments", new ArrayList<>()));
            if (x.i("userId") != r.uid()) r.notify(x.get("userId"), "COMMUNITY_FORM", x.get("id"), "Community form", "Your application was updated");
            return null;
        });
        m.put("shareCommunityFormResponseToGuard", r -> {
            response(r).put("shareGuard", r.s("sShareGuard"));
            return null;
        });
        m.put("addCommunityFormResponseProgress", r -> {
            Rec x = response(r);
            int id = nextProgressId(r);
            x.list("progress").add(Rec.of("progressId", id, "progressType", r.s("sProgressType"), "progressMessage", r.s("sMessage"),
                "progressCreatedTime", Dates.now(), "updaterId", r.uid(), "attachments", new ArrayList<>()));
            if (x.i("userId") != r.uid()) r.notify(x.get("userId"), "COMMUNITY_FORM", x.get("id"), "Community form", r.s("sMessage"));
            return List.of(Rec.of("progressId", id));
        });
        m.put("addCommunityFormResponseProgressAttachment", r -> {
            for (Rec x : r.db.t("formResponses")) for (Object o : x.list("progress")) if (((Rec) o).i("progressId") == r.i("iProgressId")) {
                attach(r, ((Rec) o).list("attachments"), "attachment1", "CommunityForm", "attachmentId");
                return null;
            }
            throw new Fail("No Record");
        });
    }

    // ---- announcements ------------------------------------------------------------------------

    private static String share(String group) {
        switch (group) {
            case "ADMIN": return "shareManagement";
            case "RESIDENTOWNER": return "shareResidentOwner";
            case "RESIDENT": return "shareResident";
            case "COMMITTEE": return "shareCommittee";
            default: return "shareSecurity";
        }
    }

    /** The announcement group a profile's role belongs to. */
    static String group(String role) {
        switch (role) {
            case "OWNER": case "STAFF": return "ADMIN";
            case "SECGUARD": case "SECGUARDHS": return "SECURITY";
            default: return role;
        }
    }

    private static boolean sees(Rec a, Rec profile) {
        return a.s(share(group(profile.s("role")))).equals("Y");
    }

    /** Announcements the caller may see: management sees all of its neighbourhood's; others the posted ones shared with them. */
    private static List<Rec> announcements(Req r) {
        LocalDateTime now = LocalDateTime.now();
        for (Rec a : r.db.t("announcements")) {
            LocalDateTime at = Dates.dateTime(a.s("postTime"));
            if (a.s("status").equals("S") && at != null && !at.isAfter(now)) a.put("status", "A");
        }
        Rec pr = r.profile();
        return r.db.where("announcements", a -> a.i("companyId") == pr.i("companyId") && !a.list("deletedBy").contains(r.uid())
            && (r.admin() || a.i("senderId") == r.uid() || a.s("status").equals("A") && sees(a, pr)));
    }

    private static Rec announcement(Req r) {
        Rec a = r.db.get("announcements", r.i("iAnnouncementId"));
        if (a == null || a.i("companyId") != r.cid()) throw new Fail("No Record");
        return a;
    }

    private static Rec annView(Req r, Rec a) {
        Rec s = r.person(a.get("senderId"));
        return a.view("announcementId=id senderId title content status postNow postTime@DT shareRent shareManagement shareResidentOwner shareResident "
            + "shareCommittee shareSecurity createdTime@DT modifiedTime@DT").set("senderName", s.s("name"), "senderGender", s.s("gender"), "senderPhoto", s.s("photo"),
            "read", a.list("readBy").contains(r.uid()) ? "Y" : "N");
    }

    /** Keeps the file sent under part as an attachment {id, type, name, file URL} of the list. */
    static void attach(Req r, List<Object> list, String part, String folder, String idKey) {
        Req.Upload u = r.files.get(part);
        if (u == null) throw new Fail("No file.");
        String url = r.save(part, folder), ext = u.name.contains(".") ? u.name.substring(u.name.lastIndexOf('.') + 1).toLowerCase() : "";
        int id = ++r.db.attachments;
        list.add(Rec.of(idKey, id, "attachmentType", ext, "attachmentFormat", ext, "attachmentName", u.name, "attachmentFile", url, "attachmentLink", url, "attachment", url));
    }

    // ---- events -------------------------------------------------------------------------------

    private static Rec eventFields(Req r, Rec e) {
        return r.fill(e, "eventName=sEventName venue=sVenue eventType=sEventType startDate=sStartDate@day startTime=sStartTime@time endDate=sEndDate@day "
            + "endTime=sEndTime@time recurringDetail=sRecurringDetail requiredReg=sRequiredReg regStart=sRegStartDate@day regEnd=sRegEndDate@day "
            + "requiredFee=sRequiredFee currency=sCurrency amount=iAmount description=sDescription remark=sRemark").set("modifiedTime", Dates.now());
    }

    private static Rec event(Req r) {
        Rec e = r.db.get("events", r.i("iEventId"));
        if (e == null) throw new Fail("No Record");
        return e;
    }

    // ---- polls ----------------------------------------------------------------------------------

    /** Text the app passed through its encoder (URL encoding), as plain text. */
    static String plain(String s) {
        try {
            return s.contains("%") || s.contains("+") ? URLDecoder.decode(s, StandardCharsets.UTF_8) : s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static Rec poll(Req r) {
        Rec p = r.db.get("polls", r.i("iPollingId"));
        if (p == null) throw new Fail("No Record");
        return p;
    }

    private static boolean inPoll(Rec p, Rec profile) {
        String parts = p.s("participant");
        return parts.isEmpty() || List.of(parts.split(",")).contains(group(profile.s("role"))) || List.of(parts.split(",")).contains(profile.s("role"));
    }

    private static List<Rec> votes(Rec p) {
        return p.list("votes").stream().map(v -> (Rec) v).collect(Collectors.toList());
    }

    private static boolean voted(Rec p, int uid) {
        return votes(p).stream().anyMatch(v -> v.i("userId") == uid);
    }

    /** A, or T once expired, or the stored C/T. */
    private static String status(Rec p) {
        LocalDateTime exp = Dates.dateTime(p.s("expiry"));
        if (p.s("status").equals("A") && exp != null && exp.isBefore(LocalDateTime.now())) p.put("status", "T");
        return p.s("status");
    }

    private static Rec pollRow(Req r, Rec p, boolean full) {
        String st = status(p);
        LocalDateTime exp = Dates.dateTime(p.s("expiry"));
        long days = exp == null ? 0 : Math.max(0, Duration.between(LocalDateTime.now(), exp).toDays());
        Rec c = r.person(p.get("creatorId"));
        int total = p.list("votes").size();
        boolean voted = voted(p, r.uid());
        Rec out = Rec.of("pollingId", p.get("id"), "pollingTittle", p.s("title"), "pollingDesc", p.s("description"), "minimumResponse", p.i("minimumResponse"),
            "totalResponse", total, "winPercentage", p.i("winPercentage"), "pollingStatus", st, "expiryDays", days, "modifiedtime", Dates.show(p.s("modifiedtime"), "DnT"),
            "canVote", inPoll(p, r.profile()) ? "Y" : "N", "voted", voted ? "Y" : "N", "creatorId", p.get("creatorId"),
            "creatorName", c.s("name"), "creatorGender", c.s("gender"), "creatorPhoto", c.s("photo"), "pollingExpiry", Dates.show(p.s("expiry"), "DnT"),
            "maximunResponse", p.i("maxResponse"));
        for (String g : new String[]{"Admin", "Committee", "ResidentOwner", "Resident"})
            out.put("has" + g, p.s("participant").isEmpty() || List.of(p.s("participant").split(",")).contains(g.equals("Admin") ? "ADMIN" : g.toUpperCase()) ? "Y" : "N");
        if (!full) return out;
        Rec mine = votes(p).stream().filter(v -> v.i("userId") == r.uid()).findFirst().orElse(null);
        List<Object> qs = new ArrayList<>();
        for (Object o : p.list("questions")) {
            Rec q = (Rec) o;
            List<Object> opts = new ArrayList<>();
            Object answer = "";
            for (Object oo : q.list("Options")) {
                Rec opt = (Rec) oo;
                long n = votes(p).stream().filter(v -> v.list("optionIds").stream().anyMatch(id -> Rec.num(id) == opt.i("optionId"))).count();
                opts.add(opt.view("optionId option optionAnswer").set("optionResponse", n, "responsePercentage", total == 0 ? 0 : Math.round(n * 100.0 / total)));
                if (mine != null && mine.list("optionIds").stream().anyMatch(id -> Rec.num(id) == opt.i("optionId")))
                    answer = Rec.of("selectedOptionId", opt.get("optionId"));
            }
            qs.add(Rec.of("questionId", q.get("questionId"), "question", q.s("question"), "questionDescription", q.s("questionDescription"), "answer", answer, "Options", opts));
        }
        return out.set("Questions", qs);
    }

    // ---- facilities ---------------------------------------------------------------------------

    private static Rec facility(Req r) {
        Rec f = r.db.get("facilities", r.i("iFacilityId"));
        if (f == null) throw new Fail("No Record");
        return f;
    }

    private static Rec facilityOf(Req r, Rec b) {
        Rec f = r.db.get("facilities", b.get("facilityId"));
        return f == null ? new Rec() : f;
    }

    /** The slot ids already held on day by bookings that are not cancelled, rejected or expired. */
    private static Set<Integer> taken(Req r, Rec f, String day) {
        Set<Integer> out = new LinkedHashSet<>();
        for (Rec b : r.db.where("bookings", b -> b.i("facilityId") == f.i("id") && b.s("date").equals(day) && "P A AT".contains(b.s("status"))))
            for (Object s : b.list("slots")) out.add(((Rec) s).i("slotid"));
        return out;
    }

    private static Rec[] slot(Rec f, int id) {
        for (Object c : f.list("courts")) for (Object s : ((Rec) c).list("slots")) if (((Rec) s).i("slotid") == id) return new Rec[]{(Rec) c, (Rec) s};
        return null;
    }

    private static Rec booking(Req r) {
        Rec b = r.db.get("bookings", r.i("iBookingId"));
        if (b == null || b.i("userId") != r.uid() && !(r.admin() && b.i("companyId") == r.cid())) throw new Fail("No Record");
        return b;
    }

    private static Rec bookingRow(Req r, Rec b) {
        Rec f = facilityOf(r, b);
        return Rec.of("bookingid", b.get("id"), "facilityid", b.get("facilityId"), "bookingstatus", b.s("status"), "bookingremark", b.s("remark"),
            "bookingdate", Dates.show(b.s("date"), "D"), "facilityname", f.s("name"), "facilitytype", f.s("type"), "facilityicon", f.s("icon"),
            "latesttime", Dates.show(b.s("modifiedTime"), "DT"), "slot", b.list("slots"));
    }

    /** A booking with who made it, as management sees it. */
    private static Rec adminRow(Req r, Rec b) {
        Rec u = r.person(b.get("userId")), unit = r.db.get("units", b.get("unitId"));
        return bookingRow(r, b).set("residentname", u.s("name"), "unit", unit == null ? "" : unit.s("unit"));
    }

    // ---- notifications --------------------------------------------------------------------------

    private static Rec noteView(Req r, Rec n) {
        Rec s = r.person(n.get("senderId"));
        return n.view("id title createdtime@DT content read type typeid senderid=senderId").set("userphoto", s.s("photo"), "gender", s.s("gender"));
    }

    // ---- community forms ----------------------------------------------------------------------

    private static int nextProgressId(Req r) {
        return r.db.t("formResponses").stream().flatMap(y -> y.list("progress").stream()).mapToInt(p -> ((Rec) p).i("progressId")).max().orElse(0) + 1;
    }

    private static Rec response(Req r) {
        Rec x = r.db.get("formResponses", r.i("iResponseId"));
        if (x == null) throw new Fail("No Record");
        return x;
    }

    private static Rec responseView(Req r, Rec x) {
        Rec f = r.db.get("communityForms", x.get("formId")), u = r.person(x.get("userId")), unit = r.db.get("units", x.get("unitId"));
        Rec block = unit == null ? null : r.db.get("blocks", unit.get("blockId"));
        return Rec.of("responseId", x.get("id"), "responseStatus", x.s("status"), "responseCreatedTime", Dates.show(x.s("createdTime"), "DT"),
            "formId", x.get("formId"), "formName", f == null ? "" : f.s("formName"), "creatorName", u.s("name"), "creatorPhoto", u.s("photo"),
            "creatorGender", u.s("gender"), "unitNo", unit == null ? "" : unit.s("unit"), "unitBlock", block == null ? "" : block.s("name"));
    }

    /**
     * The community-form pages the app opens in a WebView: a form's details, its application form
     * (a submit stores a response), a response, and its edit form. Each tells the app the outcome
     * through its JavaScript bridge AndroidFunction.action(code).
     */
    static String formPage(String path, Req r) {
        String page = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>");
        Rec form;
        Rec x = null;
        if (page.startsWith("community_form_response_view") || page.startsWith("community_form_application_edit")) {
            x = r.db.get("formResponses", r.i("iResponseId"));
            if (x == null) return null;
            form = r.db.get("communityForms", x.get("formId"));
        } else {
            form = r.db.get("communityForms", r.i("iFormId"));
        }
        if (form == null) return null;
        h.append("<h2>").append(esc(form.s("formName"))).append("</h2><p>").append(esc(form.s("description"))).append("</p>");
        boolean submit = r.s("submit").equals("1");
        if (page.startsWith("community_form_application")) {
            if (submit) {
                boolean empty = true;
                Rec answers = new Rec();
                for (Object o : form.list("fields")) {
                    String k = ((Rec) o).s("name");
                    answers.put(k, r.s(k));
                    empty &= r.s(k).isBlank();
                }
                String code;
                if (empty) {
                    code = "ACTION_FAIL_EMPTY_FORM";
                } else if (x != null) {
                    x.set("answers", answers, "modifiedTime", Dates.now());
                    code = "ACTION_SAVED";
                } else {
                    Rec pr = r.db.first("profiles", p -> p.i("userId") == r.i("g_userid") && p.s("status").equals("A"));
                    Rec resp = r.db.add("formResponses", Rec.of("formId", form.get("id"), "companyId", form.get("companyId"), "userId", r.i("g_userid"),
                        "unitId", r.i("g_propertyid"), "role", r.s("g_userrole"), "status", "N", "answers", answers, "remark", "", "shareGuard", "N",
                        "progress", new ArrayList<>(), "createdTime", Dates.now()));
                    for (Rec a : r.db.where("profiles", p -> p.i("companyId") == form.i("companyId") && (p.s("role").equals("OWNER") || p.s("role").equals("STAFF"))))
                        r.db.add("notifications", Rec.of("userId", a.get("userId"), "senderId", pr == null ? 0 : pr.get("userId"), "type", "COMMUNITY_FORM",
                            "typeid", resp.s("id"), "title", form.s("formName"), "content", "New application", "read", "N", "createdtime", Dates.now()));
                    code = "ACTION_SUCCESS";
                }
                return h.append("<p>").append(code).append("</p><script>AndroidFunction.action('").append(code).append("');</script></body></html>").toString();
            }
            h.append("<form method=\"post\">");
            for (Map.Entry<String, String> e : r.p.entrySet()) if (e.getKey().startsWith("g_") || e.getKey().startsWith("i"))
                h.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\">");
            for (Object o : form.list("fields")) {
                Rec f = (Rec) o;
                String v = x == null || x.rec("answers") == null ? "" : x.rec("answers").s(f.s("name"));
                h.append("<p><label>").append(esc(f.s("label"))).append("<br><input name=\"").append(esc(f.s("name"))).append("\" value=\"").append(esc(v)).append("\"></label></p>");
            }
            h.append("<input type=\"hidden\" name=\"submit\" value=\"1\"><button type=\"submit\">Submit</button></form>");
        } else if (x != null) {
            Rec a = x.rec("answers");
            for (Object o : form.list("fields"))
                h.append("<p><b>").append(esc(((Rec) o).s("label"))).append("</b><br>").append(esc(a == null ? "" : a.s(((Rec) o).s("name")))).append("</p>");
        }
        return h.append("</body></html>").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
