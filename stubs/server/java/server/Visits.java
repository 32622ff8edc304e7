package server;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in server actions for visits: invitations, pre-registrations, walk-ins, approval, check-in
 * and check-out, blacklist, the guard's and the visitor's lists, and favourite visitors.
 * Visit status: A approved, P pending, I checked in, O checked out, T expired, C cancelled, R rejected.
 */
final class Visits {
    private Visits() {
    }

    static void register(Map<String, Action> m) {
        // ---- creating visits ----
        m.put("sendInvitationToVisitor3", r -> {
            Rec v = invite(r);
            return List.of(Rec.of("qrcode", v.s("qrCode"), "sharelink", v.s("invitationLink"), "visitorToken", v.s("visitToken"), "visitorId", v.get("id")));
        });
        m.put("sendInvitationToVisitor2", r -> {
            Rec v = invite(r);
            return List.of(Rec.of("qrcode", v.s("qrCode"), "sharelink", v.s("invitationLink"), "visitorToken", v.s("visitToken"), "visitorId", v.get("id")));
        });
        m.put("sendInvitationToNeighbour", r -> {
            Rec unit = r.db.get("units", r.i("iPropertyId"));
            Rec pr = unit == null ? null : r.db.first("profiles", x -> x.i("unitId") == unit.i("id") && x.s("status").equals("A")
                && r.db.get("users", x.get("userId")).s("name").equalsIgnoreCase(r.s("sName").trim()));
            if (pr == null) throw new Fail("Unit no and resident name do not match.");
            Rec n = r.db.get("users", pr.get("userId"));
            Rec v = create(r, hostFields(r).set("visitorType", "NEIGHBOUR", "regFormType", "INVITE", "visitorUserId", n.get("id"),
                "neighbourUnitId", unit.get("id"), "status", "P"), n);
            r.notify(n.get("id"), "INVITE_NEIGHBOUR", v.get("id"), "Visit invitation", r.user().s("name") + " invited you to visit");
            return List.of(Rec.of("name", n.s("name"), "gender", n.s("gender"), "Photo", n.s("photo")));
        });
        m.put("addPreRegVisitor", r -> {
            Rec f = preRegFields(r).set("name", r.s("sVisitorName"), "identityNo", r.s("sIdentityNo"), "vehicleNo", r.s("sVehicleNo"),
                "withVehicle", r.has("sVehicleNo") ? "Y" : "N");
            recurring(f, r.s("arrRecurrings"), r.s("arrRecurringDate"));
            Rec v = create(r, f, member(r, r.i("iVisitorMemberId")));
            return List.of(Rec.of("visitorToken", v.s("visitToken"), "visitorId", v.get("id"), "qrcode", v.s("qrCode")));
        });
        m.put("addPreVisitor", r -> {
            Rec f = preRegFields(r).set("name", r.s("sVisitorName"), "email", r.s("sVisitorEmail"),
                "mobile", r.s("sVisitorContactNo"), "gender", r.s("sSex"), "nationality", r.s("sNationality"), "identityNo", r.s("sIdentityNo"),
                "withVehicle", r.s("sWithVehicle"), "vehicleNo", r.s("sVehicleNo"), "vehicleType", r.s("sVehicleType"), "checkinType", r.s("sCheckinType"));
            if (r.has("iHostId")) f.put("residentId", r.i("iHostId"));
            List<Object> group = new ArrayList<>();
            for (int k = 1; k <= 5; k++) if (r.has("sVisitor" + k)) group.add(r.s("sVisitor" + k));
            f.put("group", group);
            Rec v = create(r, f, member(r, r.i("iVisitorMemberId")));
            return List.of(Rec.of("VisitorId", v.get("id"), "TrackingNo", v.s("trackingNo"), "VisitorToken", v.s("visitToken")));
        });
        m.put("addVisitorPhoto", r -> {
            visit(r).put("photo", r.base + "/uploads/Visitor/" + r.s("sPhoto"));
            return null;
        });
        m.put("addExtraField", r -> {
            Rec v = visit(r), f = r.db.get("extraFields", r.i("iFieldId"));
            v.list("extraFields").add(Rec.of("id", r.i("iFieldId"), "title", f == null ? "" : f.s("name"), "value", r.s("sValue")));
            return null;
        });
        m.put("addRegularSchedule", r -> {
            Rec v = visit(r), rec = Rec.of("StartDate", Dates.day(r.s("sStartDate")), "EndDate", Dates.day(r.s("sEndDate")));
            for (String d : DAYS) rec.set(d, r.s("s" + d).isEmpty() ? "N" : r.s("s" + d), d + "Time", r.s("s" + d + "Time"));
            v.set("recurring", rec, "visitType", "REGULAR");
            return null;
        });
        m.put("addWalkInVisitor4", r -> {
            blacklistCheck(r, r.s("sIdentityNo"));
            Rec unit = r.db.get("units", r.i("iPropertyId"));
            boolean approval = "Y".equals(walkInSetting(r).s("requiredApproval"));
            String now = Dates.now();
            Rec f = Rec.of("companyId", r.cid(), "propertyId", r.i("iPropertyId"), "residentId", r.i("iResidentId"), "regFormType", "WALK-IN",
                "visitorType", "VISITOR", "visitType", "ONE", "status", approval ? "P" : "I", "checkin", approval ? "" : now,
                "visitDate", now.substring(0, 10), "visitTime", now.substring(11, 16), "guardId", r.uid());
            walkInFields(r, f);
            Rec v = create(r, f, null);
            if (!approval) usePass(r, v);
            if (unit != null) r.notify(r.i("iResidentId"), approval ? "WALK_IN" : "VISITOR_CHECKIN", v.get("id"),
                approval ? "Walk-in visitor" : "Visitor checked in", v.s("name") + (approval ? " is waiting for your approval" : " has checked in"));
            return "Success";
        });
        m.put("editVisitor", r -> {
            blacklistCheck(r, r.s("sIdentityNo"));
            Rec v = visit(r);
            walkInFields(r, v);
            return "Success";
        });
        m.put("createRegularVisitLog", r -> {
            Rec v = visit(r);
            if (!v.s("visitType").equals("REGULAR")) throw new Fail("Not a regular visit.");
            String today = Dates.today();
            Rec log = r.db.first("visitors", x -> x.i("parentId") == v.i("id") && x.s("visitDate").equals(today));
            if (log == null) {
                Rec copy = (Rec) Json.parse(Json.write(v));
                copy.remove("id");
                copy.set("parentId", v.get("id"), "visitType", "ONE", "visitDate", today, "departDate", today, "status", "A",
                    "checkin", "", "checkout", "", "visitToken", Req.token(), "qrCode", Accounts.code(10), "createdTime", Dates.now());
                r.db.add("visitors", copy);
            }
            return null;
        });

        // ---- status changes ----
        m.put("updtVisitorStatus2", r -> {
            Rec v = visit(r);
            String type = r.s("sType");
            String st = type.startsWith("APPROVE") ? "A" : type.startsWith("REJECT") ? "R" : type.startsWith("CANCEL") ? "C" : null;
            if (st == null) throw new Fail("Invalid type.");
            v.set("status", st, "reason", r.s("sReason"), "modifiedTime", Dates.now());
            boolean mine = type.endsWith("MY_VISIT");
            Object to = mine ? v.get("residentId") : v.get("visitorUserId");
            String what = st.equals("A") ? "accepted" : st.equals("R") ? "rejected" : "cancelled";
            String kind = mine ? (v.s("visitorType").equals("NEIGHBOUR") ? "INVITE_NEIGHBOUR_" + (st.equals("A") ? "ACCEPTED" : "REJECTED")
                : "INVITE_VISITOR_" + (st.equals("A") ? "ACCEPT" : "REJECT")) : "MY_VISIT_" + (st.equals("A") ? "ACCEPTED" : "REJECTED");
            if (Rec.num(to) > 0 && !st.equals("C")) r.notify(to, kind, v.get("id"), "Visit " + what, v.s("name") + ": visit " + what);
            else if (!mine && !st.equals("C")) r.notifyDevice(v.s("deviceId"), kind, v.get("id"), "Visit " + what, "Your visit on " + Dates.show(v.s("visitDate"), "D") + " was " + what);
            return "Success";
        });
        m.put("updtVisitorStatus", r -> {
            Rec v = visit(r);
            if (r.s("sStatus").equals("I")) checkIn(r, v);
            else if (r.s("sStatus").equals("O")) checkOut(r, v);
            else v.put("status", r.s("sStatus"));
            v.put("remark", r.s("sRemark"));
            return null;
        });
        m.put("checkInVisitor2", r -> {
            checkIn(r, visit(r));
            return "Success";
        });
        m.put("checkOutVisitor2", r -> {
            Rec v;
            try {
                v = visit(r);
            } catch (Fail f) {
                throw new Fail("Invalid visitor id/token.");
            }
            checkOut(r, v);
            return "Success";
        });
        m.put("checkInOutVisitorSecondEntry", r -> {
            Rec v = visit(r);
            boolean out = r.s("sType").toUpperCase().contains("OUT");
            v.set(out ? "checkout2" : "checkin2", Dates.now(), out ? "checkout2Remark" : "checkin2Remak", r.s("sRemark"));
            return "Success";
        });
        // sType: GUARD_BLACKLIST asks the management (visit "PB"); ADMIN_BLACKLIST and ADMIN_APPROVE_BLACKLIST
        // blacklist (visit "B", and the identity is refused from then on); ADMIN_REJECT_BLACKLIST
        // declines a request or whitelists (the visit gets its status back).
        m.put("blacklistVisitor", r -> {
            Rec v = visit(r);
            String type = r.s("sType");
            if (type.equals("ADMIN_REJECT_BLACKLIST")) {
                v.set("status", v.s("statusBeforeBlacklist").isEmpty() ? "O" : v.s("statusBeforeBlacklist"), "blacklisted", null);
                r.db.remove("blacklist", b -> b.i("visitorId") == v.i("id") || b.s("identityNo").equalsIgnoreCase(v.s("identityNo")) && b.i("companyId") == v.i("companyId"));
                return null;
            }
            if (!v.s("status").equals("B") && !v.s("status").equals("PB")) v.put("statusBeforeBlacklist", v.s("status"));
            Rec b = Rec.of("blacklistedby", r.user().s("name"), "blacklistedTime", Dates.show(Dates.now(), "DT"), "remark", r.s("sRemark"));
            if (!(type.equals("ADMIN_APPROVE_BLACKLIST") && v.get("blacklisted") instanceof Rec)) v.put("blacklisted", b);
            v.put("status", type.equals("GUARD_BLACKLIST") ? "PB" : "B");
            if (!type.equals("GUARD_BLACKLIST"))
                r.db.add("blacklist", Rec.of("companyId", v.get("companyId"), "name", v.s("name"), "identityNo", v.s("identityNo"), "visitorId", v.get("id"),
                    "type", type, "remark", ((Rec) v.get("blacklisted")).s("remark"), "by", r.uid(), "createdTime", Dates.now()));
            return null;
        });
        m.put("checkVisitorBlacklist", r -> List.of(Rec.of("blacklisted", blacklisted(r, r.s("sIdentityNo"), r.s("sVisitorName")) ? "Y" : "N")));
        Action notes = r -> {
            visit(r).put("personalNote", r.s("sNotes"));
            return null;
        };
        m.put("addVisitorPersonalNotes", notes);
        m.put("updtPersonalNotes", notes);
        m.put("notifyVisitorNeighbour", r -> {
            Rec v = visit(r);
            v.set("notified", "Y", "notifiedTime", Dates.now());
            if (v.i("visitorUserId") > 0) r.notify(v.get("visitorUserId"), "VISITATION_REMINDER_VISITOR", v.get("id"), "Visit reminder", "Your visit to " + r.user().s("name"));
            return null;
        });

        // ---- reads ----
        m.put("getVisitor2", r -> {
            Rec v = find(r);
            if (v == null) throw new Fail("Invalid QR code.");
            return List.of(detail(r, v));
        });
        m.put("getVisitors3", r -> Req.rows(r.page(list(r, v -> v.i("residentId") == r.uid() && v.i("parentId") == 0)).stream()
            .map(v -> v.view("visitorId=id regFormType visitorType visitorGender=gender visitorName=name visitorPhoto=photo visitType status visitDate@D visitTime@T checkIn=checkin@DT checkOut=checkout@DT"))
            .collect(Collectors.toList())));
        m.put("getMyVisits2", r -> Req.rows(r.page(list(r, v -> v.i("visitorUserId") == r.uid())).stream().map(v -> {
            Rec host = r.person(v.get("residentId"));
            return v.view("visitorId=id regFormType visitorType visitType status qrCode visitDate@D visitTime@T checkIn=checkin@DT checkOut=checkout@DT visitToken")
                .set("residentName", host.s("name"), "residentGender", host.s("gender"), "residentPhoto", host.s("photo"), "neighbourhoodName", company(r, v).s("CompanyName"));
        }).collect(Collectors.toList())));
        m.put("getNeighbourhoodVisitors", r -> {
            expire(r);
            String type = r.s("sType");
            Predicate<Rec> p = type.equals("BLACKLISTED") ? v -> v.get("blacklisted") instanceof Rec
                : type.equals("PRE_VISIT") ? v -> (v.s("status").equals("A") || v.s("status").equals("P")) && !v.s("visitType").equals("REGULAR")
                : type.equals("CHECKED_OUT") ? v -> v.s("status").equals("O") : v -> v.s("status").equals("I");
            return Req.rows(r.page(r.db.where("visitors", v -> v.i("companyId") == r.cid() && p.test(v) && keyword(r, v))).stream()
                .map(v -> guardRow(r, v)).collect(Collectors.toList()));
        });
        m.put("getNeighbourhoodVisitorsHistory", r -> Req.rows(r.page(r.db.where("visitors", v -> v.i("companyId") == r.cid()
            && !v.s("checkin").isEmpty() && r.within(v.s("checkin"), "sSearchFrom", "sSearchTo") && keyword(r, v))).stream()
            .map(v -> Rec.of("VISITOR", guardRow(r, v), "RESIDENT", Rec.of("name", r.person(v.get("residentId")).s("name"), "unit", unit(r, v).s("unit"))))
            .collect(Collectors.toList())));
        m.put("getInvitedVisitors", r -> {
            String day = Dates.day(r.s("sVisitDate"));
            int host = r.has("iCompanyUserId") ? r.i("iCompanyUserId") : r.uid();
            return Req.rows(list(r, v -> v.i("residentId") == host && v.s("visitDate").equals(day)).stream()
                .map(v -> v.view("VisitorId=id VisitorName=name VisitDate=visitDate VisitTime=visitTime@T VisitPurpose=visitPurpose Status=status Sex=gender Photo=photo VisitorType=visitorType"))
                .collect(Collectors.toList()));
        });
        m.put("getInvitationDates", r -> {
            int host = r.has("iCompanyUserId") ? r.i("iCompanyUserId") : r.uid();
            Set<String> days = new LinkedHashSet<>();
            for (Rec v : list(r, v -> v.i("residentId") == host || v.i("visitorUserId") == host)) if (month(r, v.s("visitDate"))) days.add(v.s("visitDate"));
            return days.stream().sorted().map(d -> Rec.of("VisitDate", d)).collect(Collectors.toList());
        });
        m.put("getNeighbourVisitor", r -> {
            Rec v = visit(r), n = r.person(v.get("visitorUserId"));
            Rec unit = r.db.get("units", v.get("neighbourUnitId"));
            return List.of(v.view("Status=status VisitType=visitType VisitPurpose=visitPurpose Remark=remark VisitDate=visitDate@D VisitTime=visitTime@T "
                + "DepartDate=departDate@D DepartTime=departTime@T VisitorToken=visitToken Notified=notified NotifiedTime=notifiedTime@DT")
                .set("Name", n.s("name"), "Gender", n.s("gender"), "Photo", n.s("photo"), "Unit", unit == null ? "" : unit.s("unit")));
        });
        m.put("getAllMyVisitors", r -> {
            List<Rec> out = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            for (Rec v : r.page(list(r, v -> v.i("residentId") == r.uid()))) {
                if (!seen.add(v.s("name").toLowerCase() + "|" + v.s("identityNo"))) continue;
                out.add(v.view("id type=visitorType name gender mobile photo date=visitDate@D").set("neighbourhood", company(r, v).s("CompanyName")));
            }
            if (out.isEmpty()) throw new Fail("No Visitor");
            return out;
        });
        m.put("getMyLatestVisitForVisitor", r -> {
            // the next visit still to come; a device a member registered (updtPushNotification) also finds his own visits
            expire(r);
            Rec device = r.has("sDeviceId") ? r.db.first("devices", d -> d.s("deviceId").equals(r.s("sDeviceId")) && d.i("userId") > 0) : null;
            Rec v = r.db.where("visitors", x -> (mineAsGuest(r, x) || device != null && x.i("visitorUserId") == device.i("userId"))
                    && (x.s("status").equals("A") || x.s("status").equals("P"))).stream()
                .min(Comparator.comparing((Rec x) -> x.s("visitDate") + x.s("visitTime"))).orElseThrow(() -> new Fail("No Record"));
            Rec c = company(r, v), host = r.person(v.get("residentId"));
            return List.of(v.view("VisitDate=visitDate VisitTime=visitTime TrackingNo=trackingNo VisitType=visitType DepartDate=departDate DepartTime=departTime")
                .set("CompanyName", c.s("CompanyName"), "CompanyLatitude", c.s("CompanyLatitude"), "CompanyLongitude", c.s("CompanyLongitude"),
                    "OwnerName", host.s("name"), "Mobile", host.s("mobile"), "Email", host.s("email")));
        });
        m.put("getMyVisitsForVisitor", r -> {
            expire(r);
            String st = r.s("sStatus");
            return Req.rows(r.page(r.db.where("visitors", v -> mineAsGuest(r, v) && (st.isEmpty() || ("," + st + ",").contains("," + v.s("status") + ","))))
                .stream().map(v -> guestRow(r, v)).collect(Collectors.toList()));
        });
        m.put("searchMyVisitsForVisitor", r -> Req.rows(r.page(r.db.where("visitors", v -> mineAsGuest(r, v)
            && (r.s("sName").isEmpty() || (v.s("name") + " " + r.person(v.get("residentId")).s("name")).toLowerCase().contains(r.s("sName").toLowerCase()))
            && r.within(v.s("visitDate"), "sStartDate", "sEndDate"))).stream().map(v -> guestRow(r, v)).collect(Collectors.toList())));
        m.put("getVisitorPreviousVisit2", r -> {
            String k = r.s("sKeyword").trim();
            List<Rec> mine = r.db.where("visitors", v -> v.i("companyId") == r.cid() && !k.isEmpty() && v.s("identityNo").equalsIgnoreCase(k));
            if (mine.isEmpty()) throw new Fail("No Record");
            mine.sort(Comparator.comparingInt((Rec v) -> v.i("id")).reversed());
            Rec v = mine.get(0), unit = unit(r, v), block = r.db.get("blocks", unit.get("blockId"));
            String result = blacklisted(r, k, "") ? "BLACKLISTED" : mine.stream().anyMatch(x -> x.s("status").equals("I")) ? "CHECKED_IN" : "ALLOW_CHECKIN";
            Object extra = Accounts.nul(v.list("extraFields"));
            Rec visitor = v.view("name gender mobile identityType identityNo identificationPhoto=IDphoto photo vehicleNo").set("EXTRA_FIELD", extra);
            Rec visitation = Rec.of("residentId", v.get("residentId"), "propertyId", v.get("propertyId"), "blockStreetId", unit.get("blockId"),
                "blockStreet", block == null ? "" : block.s("name"), "checkInType", v.s("checkinType"), "totalVisitor", v.s("totalVisitor"),
                "purpose", v.s("visitPurpose"), "unitStatus", unit.s("status"), "pendingOwnerName", "", "previousVisitDate", Dates.show(v.s("visitDate"), "D"),
                "EXTRA_FIELD", extra);
            return List.of(Rec.of("RESULT", result, "VISIT", Rec.of("Visitor_Info", visitor, "Visitation_Info", visitation)));
        });
        m.put("getCompanyVisitorPass", r -> {
            List<Rec> free = r.db.where("visitorPasses", p -> p.i("companyId") == r.cid() && p.i("inUse") == 0);
            if (free.isEmpty()) throw new Fail("No visitor pass");
            return free.stream().map(p -> p.view("id visitorPass parkingLot")).collect(Collectors.toList());
        });
        m.put("getExtraField", r -> Req.rows(r.db.where("extraFields", f -> f.i("companyId") == r.i("iCompanyId")).stream()
            .map(f -> f.view("FieldId=id FieldName=name")).collect(Collectors.toList())));

        // ---- favourites ----
        m.put("getMyFavouriteLists", r -> Req.rows(r.db.where("favourites", f -> f.i("userId") == r.uid()).stream().map(Visits::favRow).collect(Collectors.toList())));
        // a MYVISIT favourite is the host of a visit the caller made; NEIGHBOURHOOD says where to pre-register again
        m.put("getMyFavouriteList", r -> {
            Rec f = myFavourite(r), v = r.db.get("visitors", f.get("visitorId"));
            Rec unit = v == null ? null : unit(r, v), b = unit == null ? null : r.db.get("blocks", unit.get("blockId"));
            return List.of(favRow(f).set("visitType", f.s("type"), "NEIGHBOURHOOD", v == null || !f.s("type").equalsIgnoreCase("MYVISIT") ? "null"
                : Rec.of("companyId", v.get("companyId"), "neighbourhoodName", company(r, v).s("CompanyName"), "street", b == null ? "" : b.s("name"),
                    "unitNo", unit.s("unit"), "propertyId", v.get("propertyId"), "residentId", v.get("residentId"))));
        });
        m.put("addMyFavouriteList", r -> {
            Rec v = visit(r), host = r.db.get("users", v.get("residentId"));
            r.db.add("favourites", favourite(r.s("sType").equalsIgnoreCase("MYVISIT") && host != null ? host : v,
                Rec.of("userId", r.uid(), "type", r.s("sType"), "visitorId", v.get("id"))));
            return "Success";
        });
        m.put("updtMyFavouriteList", r -> {
            Rec f = myFavourite(r);
            favourite(visit(r), f).set("type", r.s("sType"), "visitorId", r.i("iVisitorId"));
            return "Success";
        });
        m.put("addMyNewFavouriteVisitor", r -> {
            r.db.add("favourites", favouriteFields(r, Rec.of("userId", r.uid(), "type", "VISITOR", "photo", r.save("photo1", "Visitor"))));
            return "Success";
        });
        m.put("editMyFavouriteList", r -> {
            Rec f = favouriteFields(r, myFavourite(r));
            String photo = r.save("photo1", "Visitor");
            if (!photo.isEmpty()) f.put("photo", photo);
            return "Success";
        });
        m.put("deleteMyFavouriteList", r -> {
            List<String> ids = List.of(r.s("arrFavouriteId").split(","));
            if (r.db.remove("favourites", f -> f.i("userId") == r.uid() && ids.contains(f.s("id"))) == 0) throw new Fail("No Record");
            return "Success";
        });

        // visit e-mails the app asks the server to send: kept in the "emails" outbox (no mail leaves this stand-in)
        Action mail = r -> {
            if (!r.s("sEmail").contains("@")) throw new Fail("Invalid email address.");
            Rec e = Rec.of("action", r.action, "createdTime", Dates.now());
            r.p.forEach((k, v) -> { if (!k.equals("sToken") && !k.equals("sAction")) e.put(k, v); });
            r.db.add("emails", e);
            return null;
        };
        for (String a : new String[]{"sendOneTimeVisitEmail", "sendMultipleVisitEmail", "sendRecurringVisitEmail"}) m.put(a, mail);
    }

    static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    // ---- creating ---------------------------------------------------------------------------

    /** Stores a new visit with its tokens and QR code; notifies the host of pre-registrations and walk-ins. */
    private static Rec create(Req r, Rec f, Rec visitorUser) {
        String code = Accounts.code(10);
        Rec v = Rec.of("regFormType", "INVITE", "visitorType", "VISITOR", "visitType", "ONE", "status", "A", "name", "", "gender", "", "mobile", "",
            "email", "", "nationality", "", "identityType", "", "identityNo", "", "photo", "", "IDphoto", "", "withVehicle", "N", "vehicleType", "",
            "vehicleNo", "", "vehicleColor", "", "totalVisitor", "1", "visitPurpose", "", "visitDate", "", "visitTime", "", "departDate", "",
            "departTime", "", "checkin", "", "checkout", "", "checkin2", "", "checkout2", "", "checkin2Remak", "", "personalNote", "", "remark", "",
            "visitPass", "", "visitorPassId", 0, "reference", "", "notified", "N", "notifiedTime", "", "residentId", 0, "visitorUserId", 0,
            "parentId", 0, "deviceId", r.s("sDeviceId"), "visitToken", Req.token(), "qrCode", code, "trackingNo", "TRK" + Accounts.digits(8),
            "createdTime", Dates.now());
        v.putAll(f);
        if (visitorUser != null) {
            v.put("visitorUserId", visitorUser.get("id"));
            for (String k : new String[]{"name", "gender", "mobile", "email", "nationality", "identityNo", "photo"})
                if (v.s(k).isEmpty()) v.put(k, visitorUser.get(k));
        }
        v.put("invitationLink", r.base + "/visit?code=" + code);
        r.db.add("visitors", v);
        if (v.s("regFormType").equals("PRE-REG") && v.i("residentId") > 0)
            r.notify(v.get("residentId"), "PRE_REG", v.get("id"), "Visitor pre-registration", v.s("name") + " registered a visit");
        return v;
    }

    /** Host, unit and company of the signed-in resident, with the visit dates and kind sent. */
    private static Rec hostFields(Req r) {
        Rec pr = r.profile();
        Rec f = Rec.of("companyId", pr.get("companyId"), "propertyId", pr.get("unitId"), "residentId", r.uid(),
            "visitType", r.s("sVisitType").isEmpty() ? "ONE" : r.s("sVisitType"), "visitPurpose", r.s("sVisitPurpose"),
            "totalVisitor", r.s("sTotalVisitor").isEmpty() ? "1" : r.s("sTotalVisitor"), "platform", r.s("sPlatform"));
        dates(f, r.s("sVisitDateTime"), r.s("sDepartDateTime"));
        return f;
    }

    private static Rec invite(Req r) {
        Rec f = hostFields(r).set("name", r.s("sName"), "mobile", r.s("sMobile"), "gender", r.s("sGender"), "nationality", r.s("sNationality"),
            "identityType", r.s("sIdentityType"), "identityNo", r.s("sIdentityNo"), "checkinType", r.s("sCheckinType"),
            "withVehicle", r.s("sWithVehicle").isEmpty() ? (r.has("sVehicleNo") ? "Y" : "N") : r.s("sWithVehicle"),
            "vehicleType", r.s("sVehicleType"), "vehicleNo", r.s("sVehicleNo"), "vehicleColor", r.s("sVehicleColor"), "photo", r.save("myVisitor1", "Visitor"));
        Rec member = r.db.first("users", u -> !r.s("sMobile").isEmpty() && u.s("mobile").equals(r.s("sMobile"))
            && Accounts.profiles(r, u.i("id")).stream().anyMatch(p -> p.s("role").equals("VISITOR")));
        Rec v = create(r, f, null);
        if (member != null) {
            v.put("visitorUserId", member.get("id"));
            r.notify(member.get("id"), "INVITE_VISITOR", v.get("id"), "Visit invitation", r.user().s("name") + " invited you to visit");
        }
        return v;
    }

    /** A pre-registration by a visitor (status pending until the host approves). */
    private static Rec preRegFields(Req r) {
        Rec f = Rec.of("companyId", r.i("iCompanyId"), "propertyId", r.i("iPropertyId"), "residentId", r.i("iResidentId"), "regFormType", "PRE-REG",
            "status", "P", "visitType", r.s("sVisitType").isEmpty() ? "ONE" : r.s("sVisitType"), "visitPurpose", r.s("sVisitPurpose"),
            "totalVisitor", r.s("sTotalVisitor").isEmpty() ? "1" : r.s("sTotalVisitor"), "platform", r.s("sPlatform"));
        f.set("visitDate", Dates.day(r.s("sVisitDate")), "visitTime", Dates.time(r.s("sVisitTime")),
            "departDate", Dates.day(r.s("sDepartDate")), "departTime", Dates.time(r.s("sDepartTime")));
        if (f.s("departDate").isEmpty()) f.put("departDate", f.s("visitDate"));
        if (f.i("residentId") == 0 && f.i("propertyId") > 0) {
            Rec pr = r.db.first("profiles", x -> x.i("unitId") == f.i("propertyId") && x.s("status").equals("A"));
            if (pr != null) f.put("residentId", pr.get("userId"));
        }
        return f;
    }

    private static Rec member(Req r, int id) {
        if (id > 0) return r.db.get("users", id);
        return r.signedIn() ? r.user() : null;
    }

    private static void dates(Rec f, String arrive, String depart) {
        String a = Dates.dt(arrive), d = Dates.dt(depart);
        f.set("visitDate", a.isEmpty() ? Dates.today() : a.substring(0, 10), "visitTime", a.isEmpty() ? "" : a.substring(11, 16),
            "departDate", d.isEmpty() ? (a.isEmpty() ? Dates.today() : a.substring(0, 10)) : d.substring(0, 10), "departTime", d.isEmpty() ? "23:59" : d.substring(11, 16));
    }

    /** arrRecurrings: the weekdays of a REGULAR visit with their times ("MON,07:45 PM//THU,08:15 AM"); arrRecurringDate: its dates. */
    private static void recurring(Rec f, String days, String dates) {
        if (days.isEmpty() && dates.isEmpty()) return;
        Rec rec = Rec.of("StartDate", f.s("visitDate"), "EndDate", f.s("departDate"));
        String[] ds = dates.split("[,;]");
        if (ds.length > 0 && !Dates.day(ds[0]).isEmpty()) rec.set("StartDate", Dates.day(ds[0]), "EndDate", Dates.day(ds[ds.length - 1]));
        for (String d : DAYS) rec.set(d, "N", d + "Time", "");
        for (String entry : days.split("//")) {
            String[] dayTime = entry.split(",", 2);
            for (String d : DAYS) {
                if (!dayTime[0].trim().isEmpty() && d.toLowerCase().startsWith(dayTime[0].trim().toLowerCase()))
                    rec.set(d, "Y", d + "Time", Dates.time(dayTime.length > 1 ? dayTime[1] : ""));
            }
        }
        f.set("recurring", rec, "visitType", "REGULAR");
    }

    private static void walkInFields(Req r, Rec f) {
        r.fill(f, "name=sVisitorName mobile=sVisitorContactNo mobile=sMobile gender=sGender identityType=sIdentityType identityNo=sIdentityNo "
            + "withVehicle=sWithVehicle vehicleNo=sVehicleNo visitorPassId=iVisitorPassId reference=sReference visitPurpose=sVisitPurpose "
            + "totalVisitor=sTotalVisitor totalVisitor=iTotalVisitor");
        if (!r.has("sWithVehicle") && r.p.containsKey("sVehicleNo")) f.put("withVehicle", r.has("sVehicleNo") ? "Y" : "N");
        Rec pass = r.db.get("visitorPasses", r.i("iVisitorPassId"));
        if (pass != null || r.has("sReference")) f.put("visitPass", pass == null ? r.s("sReference") : pass.s("visitorPass"));
        String photo = r.save("visitorPhoto1", "Visitor"), idPhoto = r.save("identityPhoto1", "Visitor");
        if (!photo.isEmpty()) f.put("photo", photo);
        if (!idPhoto.isEmpty()) f.put("IDphoto", idPhoto);
        if (r.has("arrExtraField")) {
            List<Object> extra = new ArrayList<>();
            Object parsed;
            try {
                parsed = Json.parse(r.s("arrExtraField"));
            } catch (RuntimeException e) {
                parsed = extraPairs(r, r.s("arrExtraField"));
            }
            if (parsed instanceof List) for (Object o : (List<?>) parsed) {
                if (!(o instanceof Rec)) continue;
                Rec e = (Rec) o;
                extra.add(Rec.of("id", e.get("id"), "title", e.containsKey("title") ? e.s("title") : e.s("name"), "name", e.s("name"), "value", e.s("value")));
            }
            f.put("extraFields", extra);
        }
    }

    /** The guard's walk-in form sends its extra fields as "fieldId,value//fieldId,value". */
    private static List<Object> extraPairs(Req r, String text) {
        List<Object> out = new ArrayList<>();
        for (String pair : text.split("//")) {
            int comma = pair.indexOf(',');
            Rec f = comma < 0 ? null : r.db.get("extraFields", pair.substring(0, comma).trim());
            if (f == null) throw new Fail("Invalid extra fields.");
            out.add(Rec.of("id", f.get("id"), "name", f.s("name"), "value", pair.substring(comma + 1)));
        }
        return out;
    }

    private static Rec walkInSetting(Req r) {
        Rec s = r.company().rec("settings"), vs = s == null ? null : s.rec("VISITOR_SETTING");
        Rec w = vs == null ? null : vs.rec("WALKIN_SETTING");
        return w == null ? new Rec() : w;
    }

    // ---- state changes ----------------------------------------------------------------------

    private static void checkIn(Req r, Rec v) {
        if (v.get("blacklisted") instanceof Rec) throw new Fail("IDENTITY_BLACKLISTED");
        String st = v.s("status");
        if (!st.equals("A") && !st.equals("P") && !(st.equals("O") && v.s("visitType").equals("MULTIPLE")))
            throw new Fail(st.equals("I") ? "Visitor already checked in." : "Visit is not valid for check-in.");
        v.set("status", "I", "checkin", Dates.now(), "checkout", "", "guardId", r.uid());
        if (r.has("sReference")) {
            Rec pass = r.db.first("visitorPasses", p -> p.i("companyId") == v.i("companyId") && p.s("visitorPass").equalsIgnoreCase(r.s("sReference").trim()));
            v.set("reference", r.s("sReference"), "visitPass", r.s("sReference"), "visitorPassId", pass == null ? v.get("visitorPassId") : pass.get("id"));
        }
        usePass(r, v);
        if (v.i("residentId") > 0) r.notify(v.get("residentId"), "VISITOR_CHECKIN", v.get("id"), "Visitor checked in", v.s("name") + " has checked in");
    }

    private static void checkOut(Req r, Rec v) {
        if (!v.s("status").equals("I")) throw new Fail("Visitor is not checked in.");
        v.set("status", "O", "checkout", Dates.now());
        for (Rec p : r.db.where("visitorPasses", p -> p.i("inUse") == v.i("id"))) p.put("inUse", 0);
        if (v.i("residentId") > 0) r.notify(v.get("residentId"), "VISITOR_CHECKOUT", v.get("id"), "Visitor checked out", v.s("name") + " has checked out");
    }

    private static void usePass(Req r, Rec v) {
        Rec pass = r.db.get("visitorPasses", v.get("visitorPassId"));
        if (pass != null) pass.put("inUse", v.get("id"));
    }

    private static boolean blacklisted(Req r, String identityNo, String name) {
        int cid = r.signedIn() ? r.cid() : 0;
        return r.db.first("blacklist", b -> (cid == 0 || b.i("companyId") == cid) && (!identityNo.isEmpty() && b.s("identityNo").equalsIgnoreCase(identityNo.trim())
            || identityNo.isEmpty() && !name.isEmpty() && b.s("name").equalsIgnoreCase(name.trim()))) != null;
    }

    private static void blacklistCheck(Req r, String identityNo) {
        if (!identityNo.isEmpty() && blacklisted(r, identityNo, "")) throw new Fail("IDENTITY_BLACKLISTED");
    }

    /** Visits past their departure (or their day) that were never used expire. */
    static void expire(Req r) {
        LocalDateTime now = LocalDateTime.now();
        for (Rec v : r.db.t("visitors")) if ((v.s("status").equals("A") || v.s("status").equals("P")) && end(v).isBefore(now)) v.put("status", "T");
    }

    private static LocalDateTime end(Rec v) {
        LocalDate d = Dates.date(v.s("departDate").isEmpty() ? v.s("visitDate") : v.s("departDate"));
        if (d == null) return LocalDateTime.MAX;
        if (v.get("recurring") instanceof Rec) {
            LocalDate e = Dates.date(((Rec) v.get("recurring")).s("EndDate"));
            if (e != null && e.isAfter(d)) d = e;
        }
        String t = v.s("departTime").isEmpty() ? "23:59" : v.s("departTime");
        return d.atTime(java.time.LocalTime.parse(t.length() == 4 ? "0" + t : t));
    }

    // ---- reads ------------------------------------------------------------------------------

    /** Visits matching p, within the status groups of sType and the sKeyword / date filters. */
    private static List<Rec> list(Req r, Predicate<Rec> p) {
        expire(r);
        LocalDateTime now = LocalDateTime.now();
        List<String> groups = r.has("sType") ? List.of(r.s("sType").split(",")) : List.of();
        return r.db.where("visitors", v -> p.test(v) && keyword(r, v) && r.within(v.s("visitDate"), "sSearchFrom", "sSearchTo")
            && (groups.isEmpty() || groups.stream().anyMatch(g -> group(v, g.trim(), !end(v).isBefore(now)))));
    }

    private static boolean group(Rec v, String g, boolean upcoming) {
        String st = v.s("status");
        switch (g) {
            case "APPROVED": return st.equals("A");
            case "PENDING": return st.equals("P");
            case "UPCOMING_REJECTED": return st.equals("R") && upcoming;
            case "UPCOMING_CANCELLED": return st.equals("C") && upcoming;
            case "CHECKED_IN": return st.equals("I");
            case "CHECKED_OUT": return st.equals("O");
            case "EXPIRED": return st.equals("T");
            case "HISTORY_REJECTED": return st.equals("R") && !upcoming;
            case "HISTORY_CANCELLED": return st.equals("C") && !upcoming;
            default: return g.isEmpty() || g.equals("ALL") || g.equals(st);
        }
    }

    private static boolean keyword(Req r, Rec v) {
        return r.kw(v, "name", "identityNo", "vehicleNo", "mobile", "visitPass");
    }

    private static boolean month(Req r, String day) {
        LocalDate d = Dates.date(day);
        return d != null && (!r.has("sMonth") || d.getMonthValue() == r.i("sMonth")) && (!r.has("sYear") || d.getYear() == r.i("sYear"));
    }

    /** The visit named by iVisitorId (or its visit token), checked against sVisitorToken when sent. */
    static Rec visit(Req r) {
        String id = r.s("iVisitorId");
        Rec v = r.db.first("visitors", x -> x.s("id").equals(id) || !id.isEmpty() && x.s("visitToken").equals(id));
        if (v == null || r.has("sVisitorToken") && !v.s("visitToken").equals(r.s("sVisitorToken"))) throw new Fail("Invalid visitor id/token.");
        return v;
    }

    /** The visit a guard scanned or a screen opened: by sQRCode, sVisitorPassNo or iVisitorId. */
    private static Rec find(Req r) {
        expire(r);
        // a guest's pass (the guest screens) carries the tracking number
        if (r.has("sQRCode")) return r.db.first("visitors", v -> v.s("qrCode").equals(r.s("sQRCode").trim()) || v.s("visitToken").equals(r.s("sQRCode").trim())
            || v.s("trackingNo").equals(r.s("sQRCode").trim()));
        if (r.has("sVisitorPassNo"))
            return r.db.first("visitors", v -> v.s("status").equals("I") && v.s("visitPass").equalsIgnoreCase(r.s("sVisitorPassNo").trim()));
        try {
            return visit(r);
        } catch (Fail f) {
            return null;
        }
    }

    /** A stored schedule with each day's time shown the way the screens show times. */
    private static Rec recurringView(Rec stored) {
        Rec out = new Rec();
        out.putAll(stored);
        for (String d : DAYS) out.put(d + "Time", Dates.show(stored.s(d + "Time"), "T"));
        return out;
    }

    private static Rec detail(Req r, Rec v) {
        Rec unit = unit(r, v), host = r.person(v.get("residentId")), c = company(r, v);
        Rec visitor = v.view("id name gender photo IDphoto mobile email nationality IDType=identityType IDNo=identityNo withVehicle vehicleNo vehicleType vehicleColor visitToken")
            .set("EXTRA_FIELD", Accounts.nul(v.list("extraFields")));
        Rec visitation = v.view("residentId unitId=propertyId regFormType visitType visitorType totalVisitor visitPurpose status visitPass visitorPassId "
            + "invitationLink qrCode visitDate@D visitTime@T departDate@D departTime@T checkin@DT checkout@DT checkin2@DT checkout2@DT checkin2Remak "
            + "personalNote remark checkInFootage reason trackingNo")
            .set("neighbourhoodId", v.get("companyId"), "residentName", host.s("name"), "blockstreetId", unit.get("blockId"), "blockStreetId", unit.get("blockId"),
                "unit", unitInBlock(r, unit), "checkedInDuration", duration(v.s("checkin"), "", v.s("status").equals("I")),
                "stayDuration", duration(v.s("checkin"), v.s("checkout"), false),
                "BLACKLISTED", v.get("blacklisted") instanceof Rec ? v.get("blacklisted") : "null",
                "RECURRING", v.get("recurring") instanceof Rec ? recurringView((Rec) v.get("recurring")) : "null", "blacklisted", v.get("blacklisted") instanceof Rec ? "Y" : "N");
        Rec resident = Rec.of("residentName", host.s("name"), "residentGender", host.s("gender"), "residentMobile", host.s("mobile"),
            "residentEmail", host.s("email"), "residentPhoto", host.s("photo"), "neighbourhoodName", c.s("CompanyName"),
            "neighbourhoodAddress", c.s("CompanyAddress"), "neighbourhoodLatitude", c.s("CompanyLatitude"), "neighbourhoodLongitude", c.s("CompanyLongitude"),
            "unit", unit.s("unit"));
        Rec neighbourUnit = r.db.get("units", v.get("neighbourUnitId"));
        return Rec.of("VISITOR", visitor, "VISITATION", visitation, "RESIDENT_DETAIL", resident, "NEIGHBOUR_DETAIL", neighbourUnit == null ? "null" : Rec.of("unit", neighbourUnit.s("unit")));
    }

    private static Rec guardRow(Req r, Rec v) {
        return v.view("id name gender photo identityPhoto=IDphoto status identityType identityNo vehicleType vehicleNo visitDate@D visitTime@T "
            + "checkIn=checkin@DT checkOut=checkout@DT visitorPass=visitPass visitToken visitType visitPurpose")
            .set("checkedInDuration", duration(v.s("checkin"), "", v.s("status").equals("I")), "stayDuration", duration(v.s("checkin"), v.s("checkout"), false),
                "unit", unit(r, v).s("unit"), "residentName", r.person(v.get("residentId")).s("name"));
    }

    private static Rec guestRow(Req r, Rec v) {
        Rec host = r.person(v.get("residentId"));
        return v.view("VisitorId=id VisitDate=visitDate@D VisitTime=visitTime@T TrackingNo=trackingNo Status=status VisitToken=visitToken")
            .set("OwnerName", host.s("name"), "OwnerGender", host.s("gender"), "Photo", host.s("photo"), "CompanyName", company(r, v).s("CompanyName"));
    }

    /** A visit belongs to the caller of the guest screens by device id, or by the signed-in user. */
    private static boolean mineAsGuest(Req r, Rec v) {
        return r.has("sDeviceId") && v.s("deviceId").equals(r.s("sDeviceId")) || r.signedIn() && v.i("visitorUserId") == r.uid();
    }

    private static String duration(String from, String to, boolean running) {
        LocalDateTime a = Dates.dateTime(from), b = to.isEmpty() ? (running ? LocalDateTime.now() : null) : Dates.dateTime(to);
        if (a == null || b == null) return "";
        long min = Math.max(0, Duration.between(a, b).toMinutes());
        return (min / 60) + "h " + (min % 60) + "m";
    }

    /** "unit, block/street" (the guard's scan screens take the block street after the comma). */
    private static String unitInBlock(Req r, Rec unit) {
        Rec b = r.db.get("blocks", unit.get("blockId"));
        return b == null ? unit.s("unit") : unit.s("unit") + ", " + b.s("name");
    }

    private static Rec unit(Req r, Rec v) {
        Rec u = r.db.get("units", v.get("propertyId"));
        return u == null ? new Rec() : u;
    }

    private static Rec company(Req r, Rec v) {
        Rec c = r.db.get("companies", v.get("companyId"));
        return c == null ? new Rec() : c;
    }

    private static Rec myFavourite(Req r) {
        Rec f = r.db.first("favourites", x -> x.i("id") == r.i("iFavouriteId") && x.i("userId") == r.uid());
        if (f == null) throw new Fail("No Record");
        return f;
    }

    private static Rec favourite(Rec v, Rec f) {
        for (String k : new String[]{"name", "gender", "photo", "mobile", "email", "nationality", "identityType", "identityNo", "vehicleType", "vehicleNo", "vehicleColor"})
            f.put(k, v.s(k));
        return f;
    }

    private static Rec favRow(Rec f) {
        return Rec.of("id", f.get("id"), "PERSONAL", f.view("name gender photo mobile email nationality identityType identityNo"),
            "VEHICLE", f.s("vehicleNo").isEmpty() ? "" : f.view("vehicleType vehicleNo vehicleColor"));
    }

    private static Rec favouriteFields(Req r, Rec f) {
        return r.fill(f, "name=sName mobile=sMobile email=sEmail gender=sGender nationality=sNationality identityType=sIdentityType identityNo=sIdentityNo "
            + "vehicleType=sVehicleType vehicleNo=sVehicleNo vehicleColor=sVehicleColor");
    }
}
