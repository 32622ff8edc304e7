package server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in server actions for services: key collection, invoices and payments, BLE cards, doors,
 * lifts, boom gates and cameras, ads, the merchant directory and the push register/unregister URLs.
 * Key collection status: PENDING, APPROVED, DECLINED, CANCELLED, ABSENT, COLLECTED.
 */
final class Services {
    private Services() {
    }

    static void register(Map<String, Action> m) {
        // ---- key collection ----
        m.put("getCompanyWorkingDay", r -> {
            List<Object> days = schedule(r).list("workingDays");
            if (days.isEmpty()) throw new Fail("NO_WORKING_DAY");
            return days;
        });
        m.put("getCompanyPublicHoliday", r -> {
            List<Object> out = schedule(r).list("holidays").stream().filter(h -> {
                LocalDate d = Dates.date(((Rec) h).s("date"));
                return d != null && (!r.has("sYear") || d.getYear() == r.i("sYear")) && (!r.has("sMonth") || d.getMonthValue() == r.i("sMonth"));
            }).collect(Collectors.toList());
            if (out.isEmpty()) throw new Fail("NO_PUBLIC_HOLIDAY");
            return out;
        });
        m.put("getKeyCollectionCalendar", r -> {
            Rec s = schedule(r);
            int per = s.list("slots").stream().mapToInt(x -> ((Rec) x).i("total")).sum();
            List<Object> approved = new ArrayList<>();
            kc(r, b -> b.s("status").equals("APPROVED")).stream().map(b -> b.s("date")).distinct().sorted().forEach(d -> {
                LocalDate x = Dates.date(d);
                if (x == null || r.has("sYear") && x.getYear() != r.i("sYear") || r.has("sMonth") && x.getMonthValue() != r.i("sMonth")) return;
                long n = kc(r, b -> b.s("status").equals("APPROVED") && b.s("date").equals(d)).size();
                approved.add(Rec.of("date", d, "maximumSlot", per, "count", n, "isFull", n >= per ? "Y" : "N"));
            });
            return Rec.of("APPROVED", approved, "PENDING", kc(r, b -> b.s("status").equals("PENDING")).size());
        });
        // the slots of a day; the resident's booking screen (getVPSlot) takes the times as "HH:mm"
        m.put("getKeyCollectionSlot", r -> daySlots(r, "T"));
        m.put("getVPSlot", r -> daySlots(r, ""));
        m.put("getKCAppointmentCount", r -> {
            Rec s = schedule(r);
            return Rec.of("PENDING", kc(r, b -> b.s("status").equals("PENDING")).size(), "enableBooking", s.s("enableBooking"), "advanceBookingDay", s.s("advanceBookingDay"));
        });
        m.put("bookWalkInKCAppointment", r -> {
            Rec b = kcBook(r, r.db.get("units", r.i("iPropertyId")), r.i("iResidentId"), "APPROVED");
            r.notify(r.i("iResidentId"), "KEY_COLLECTION_CREATED", b.get("id"), "Key collection", "Appointment on " + Dates.show(b.s("date"), "D"));
            return null;
        });
        m.put("bookKCAppointment", r -> {
            Rec b = kcBook(r, Accounts.myUnit(r), r.uid(), schedule(r).s("approvalMethod").equals("MANUAL") ? "PENDING" : "APPROVED");
            r.notifyRoles(r.cid(), "OWNER STAFF", "KEY_COLLECTION_CREATED", b.get("id"), "Key collection", "Appointment request on " + Dates.show(b.s("date"), "D"));
            return null;
        });
        m.put("getKCAppointments", r -> Req.rows(kc(r, b -> matches(r, b)).stream().sorted(Comparator.comparing((Rec b) -> b.s("date")))
            .map(b -> kcRow(r, b)).collect(Collectors.toList())));
        m.put("searchKCAppointments", r -> Req.rows(r.page(kc(r, b -> matches(r, b))).stream().map(b -> kcRow(r, b)).collect(Collectors.toList())));
        m.put("getApprovedKCAppointments", r -> {
            Rec s = schedule(r);
            String day = Dates.day(r.s("sDate"));
            List<Object> out = new ArrayList<>();
            for (Object o : s.list("slots")) {
                Rec sl = (Rec) o;
                List<Rec> bs = kc(r, b -> b.s("date").equals(day) && b.i("slotId") == sl.i("id") && b.s("status").equals("APPROVED"));
                out.add(Rec.of("SLOT", Rec.of("id", sl.get("id"), "time", Dates.show(sl.s("startTime"), "T") + " - " + Dates.show(sl.s("endTime"), "T"),
                    "totalBookAvailable", sl.i("total"), "totalBooked", bs.size(), "adminInCharge", s.s("adminInCharge")),
                    "BOOKINGS", Accounts.nul(bs.stream().map(b -> kcRow(r, b).view("bookingId residentName residentMobile unit")).collect(Collectors.toList()))));
            }
            return Req.rows(out);
        });
        m.put("getKCBookingDetail", r -> {
            Rec b = kcBooking(r, r.i("iBookingId")), unit = r.db.get("units", b.get("unitId"));
            return kcRow(r, b).set("time", slotTime(r, b), "unitId", b.get("unitId"), "lotNo", unit == null ? "" : unit.s("lotNo"), "remark", b.s("remark"),
                "adminName", r.person(b.get("adminId")).s("name"), "modifiedTime", Dates.show(b.s("modifiedTime"), "DT"), "createdTime", Dates.show(b.s("createdTime"), "DT"));
        });
        m.put("getKCBookingHistory", r -> Req.rows(r.offsetPage(kc(r, b -> b.i("unitId") == r.i("iPropertyId"))).stream().map(b -> myKc(r, b)).collect(Collectors.toList())));
        m.put("getMyKCAppointment", r -> {
            Rec s = schedule(r), unit = Accounts.myUnit(r);
            double owed = outstanding(r, unit.i("id"));
            // the unit's latest booking, whatever its state (the screen shows cancelled, collected ... ones too)
            List<Rec> all = kc(r, b -> b.i("unitId") == unit.i("id")), mine = all.isEmpty() ? all : all.subList(all.size() - 1, all.size());
            boolean collected = !kc(r, b -> b.i("unitId") == unit.i("id") && b.s("status").equals("COLLECTED")).isEmpty();
            return Rec.of("DETAIL", s.view("advanceBookingDay enableBooking approvalMethod remark allowOutstanding address")
                .set("hasOutstanding", owed > 0 ? "Y" : "N", "collected", collected ? "Y" : "N", "CONTACT_PERSON", Accounts.nul(s.list("contacts"))),
                "MY_BOOKING", Accounts.nul(mine.stream().map(b -> myKc(r, b)).collect(Collectors.toList())));
        });
        m.put("getMyKCAppointmentHistory", r -> {
            Rec unit = Accounts.myUnit(r);
            return Req.rows(r.offsetPage(kc(r, b -> b.i("unitId") == unit.i("id"))).stream().map(b -> myKc(r, b)).collect(Collectors.toList()));
        });
        m.put("updtKCBooking", r -> {
            String type = r.s("sType");
            String st = Map.of("ADMIN_APPROVE", "APPROVED", "ADMIN_REJECT", "DECLINED", "ADMIN_CANCEL", "CANCELLED", "ADMIN_ABSENT", "ABSENT",
                "ADMIN_COLLECTED", "COLLECTED", "MY_CANCEL", "CANCELLED").get(type);
            if (st == null) throw new Fail("Invalid type.");
            for (String id : r.s("arrBookingId").split(",")) {
                Rec b = kcBooking(r, Rec.num(id.trim()));
                b.set("status", st, "remark", r.s("sRemark"), "adminId", type.startsWith("ADMIN") ? r.uid() : b.get("adminId"), "modifiedTime", Dates.now());
                if (type.startsWith("ADMIN")) r.notify(b.get("residentId"), st.equals("COLLECTED") ? "KEY_COLLECTION_RATING" : "KEY_COLLECTION_UPDATE", b.get("id"),
                    "Key collection", "Your appointment is " + st.toLowerCase(Locale.ROOT));
                else r.notifyRoles(b.i("companyId"), "OWNER STAFF", "KEY_COLLECTION_UPDATE", b.get("id"), "Key collection", "Appointment cancelled");
            }
            return "Success";
        });
        m.put("addKCRating", r -> {
            Rec b = kcBooking(r, r.i("iBookingId"));
            b.put("rating", Rec.of("rating", r.s("iRating"), "remark", r.s("sRemark"), "createdTime", Dates.show(Dates.now(), "DT")));
            return "Success";
        });

        // ---- invoices and payments ----
        m.put("getMyInvoices2", r -> List.of(invoices(r)));
        m.put("getMyInvoicesSQL", r -> invoices(r));
        m.put("getMyInvoicesPayment", r -> {
            List<Object> pending = myInvoices(r).stream().filter(i -> i.s("status").equals("Pending")).map(Services::invoiceRow).collect(Collectors.toList());
            return List.of(Rec.of("account", Accounts.nul(r.db.where("accounts", a -> a.i("companyId") == r.cid()).stream().map(a -> a.view("id accountName bankName bankNo"))
                .collect(Collectors.toList())), "invoice", Accounts.nul(pending)));
        });
        Action invoice = r -> {
            Rec i = myInvoices(r).stream().filter(x -> x.i("id") == r.i("iInvoiceId")).findFirst().orElseThrow(() -> new Fail("No Record"));
            // every field the detail screen reads for any template, "" where the invoice has none
            Rec out = i.view("billingItem debtorAccount principleAmount meterType consumption ICPTCharges tariffAmount powerFactorCharges "
                + "consumptionCharges currentReading previousReading payableAmount powerFactor maintBilledAmount maintPaidAmount accountCode webInvoice "
                + "waterPreviousReading waterPreviousReadingDate waterCurrentReading waterUsageAmount waterCurrentReadingDate");
            out.putAll(i);
            out.putAll(invoiceRow(i));
            Rec unit = r.db.get("units", i.get("unitId"));
            fill(out, "debtorAccount", unit == null ? "" : unit.s("unit"), "billingItem", i.s("description"), "principleAmount", i.s("invoiceAmount"),
                "maintBilledAmount", i.s("invoiceAmount"), "maintPaidAmount", String.format(Locale.ROOT, "%.2f", num(i.s("invoiceAmount")) - num(i.s("balance"))));
            out.put("payment", r.db.where("payments", p -> p.list("invoices").stream().anyMatch(x -> Rec.num(x) == i.i("id")) && p.s("status").equals("PAID")).stream()
                .map(p -> p.view("reference=referenceNo date=paymentDate@D paidType paymentType paymentAmount=totalAmount")).collect(Collectors.toList()));
            return List.of(out);
        };
        m.put("getMyInvoice", invoice);
        m.put("getMyInvoiceSQL", invoice);
        m.put("addInvoicePayment", r -> {
            List<Object> ids = new ArrayList<>();
            double sum = 0;
            // "invoiceId,amount||invoiceId,amount" (the app's Account.getSelectedInvoices)
            for (String entry : r.s("arrInvoices").replaceAll("[\\[\\]\"]", "").split("\\|\\|")) {
                String id = entry.split(",")[0];
                if (id.isBlank()) continue;
                Rec i = myInvoices(r).stream().filter(x -> x.s("id").equals(id.trim()) || x.s("invoiceNo").equals(id.trim())).findFirst()
                    .orElseThrow(() -> new Fail("Invalid invoice."));
                ids.add(i.get("id"));
                sum += Double.parseDouble(i.s("balance").isEmpty() ? "0" : i.s("balance"));
            }
            if (ids.isEmpty()) throw new Fail("No invoice selected.");
            return List.of(gateway(r, pay(r, "INVOICE", r.has("iTotalAmount") ? r.s("iTotalAmount") : String.format(Locale.ROOT, "%.2f", sum), "Invoice payment", ids)));
        });
        m.put("addOtherPayment", r -> List.of(gateway(r, pay(r, "OTHER", r.s("sAmount"), r.s("sDescription"), List.of()))));
        m.put("addPayment", r -> {
            Rec p = pay(r, "MANUAL", r.s("sAmount"), String.join(" ", r.s("sDescription1"), r.s("sDescription2"), r.s("sDescription3"), r.s("sDescription4")).trim(), List.of());
            p.set("invoiceNo", r.s("sInvoiceNo"), "remark", r.s("sRemark"));
            Rec g = gateway(r, p);
            return List.of(g.view("paymentid ordernumber serviceid password ghlgateway merchantreturnurl"));
        });
        m.put("getMyPaymentHistory", r -> Req.rows(r.page(r.db.where("payments", p -> p.i("userId") == r.uid() && !p.s("type").equals("MANUAL"))).stream().map(p -> {
            Rec a = r.db.get("accounts", p.get("accountId"));
            return p.view("paymentDate=paymentDate@DT paidType paymentType referenceNo totalAmount description email status").set("accountName", a == null ? "" : a.s("accountName"),
                "bankName", a == null ? "" : a.s("bankName"), "accountNo", a == null ? "" : a.s("bankNo"), "payerName", r.person(p.get("userId")).s("name"),
                "payerEmail", p.s("email"), "invoices", p.list("invoices").stream().map(id -> r.db.get("invoices", id)).filter(x -> x != null).map(Services::invoiceRow).collect(Collectors.toList()));
        }).collect(Collectors.toList())));
        m.put("getPayments", r -> Req.rows(r.db.where("payments", p -> p.i("userId") == r.uid() && p.s("type").equals("MANUAL")).stream().map(p -> {
            Rec unit = r.db.get("units", p.get("unitId"));
            return p.view("id paymentdate=paymentDate@D referenceno=referenceNo invoiceno=invoiceNo description remark amount=totalAmount createdtime=createdTime@DT status")
                .set("paymentmonth", p.s("paymentDate").length() >= 7 ? p.s("paymentDate").substring(0, 7) : "", "unitno", unit == null ? "" : unit.s("unit"),
                    "sharelink", r.base + "/payment/receipt?id=" + p.get("id"));
        }).collect(Collectors.toList())));
        m.put("getPaymentSubscriptionStatus", r -> {
            if (!r.company().s("paymentSubscribed").equals("Y")) throw new Fail("Not Subscribed");
            Rec b = lastBuzz(r);
            return List.of(Rec.of("subscribed", "Y", "buzzed", b == null ? "N" : "Y", "buzzedtime", b == null ? "" : Dates.show(b.s("createdTime"), "DT")));
        });
        m.put("sendPaymentBuzzToManagement", r -> {
            Rec b = r.db.add("paymentBuzzes", Rec.of("companyId", r.cid(), "unitId", r.profile().get("unitId"), "userId", r.uid(), "createdTime", Dates.now()));
            r.notifyRoles(r.cid(), "OWNER STAFF", "PAYMENT_BUZZ", b.get("id"), "Payment setup request", r.user().s("name") + " asked for online payment");
            return List.of(Rec.of("buzzedtime", Dates.show(b.s("createdTime"), "DT")));
        });
        m.put("getMyStatement", r -> {
            Rec unit = Accounts.myUnit(r);
            List<Rec> rows = r.db.where("statements", s -> s.i("unitId") == unit.i("id") && r.kw(s, "name") && r.within(s.s("date"), "sSearchFrom", "sSearchTo"));
            String latest = rows.stream().map(s -> s.s("date")).max(String::compareTo).orElse("");
            return Req.rows(r.page(rows).stream().map(s -> s.view("id name type date=date@D html").set("latest", s.s("date").equals(latest) ? "Y" : "N"))
                .collect(Collectors.toList()));
        });

        // ---- BLE cards, doors, lifts, gates, cameras ----
        m.put("getBLE2", r -> Req.rows(r.db.where("ble2", b -> b.i("companyId") == r.cid()).stream().map(b -> {
            List<Object> t = b.list("transactions");
            return b.view("BLE2Id=id BLE2Name=name BLE2Address=address").set("LAST_TRANSACTION", t.isEmpty() ? "null" : txView((Rec) t.get(t.size() - 1)));
        }).collect(Collectors.toList())));
        m.put("syncBLE2UHFNo", r -> {
            Rec b = ble2(r, r.i("iBLE2Id"));
            List<Object> cards = b.list("pendingUHF");
            if (cards.isEmpty()) return Rec.of("TransactionId", "", "UHF", "null");
            int id = r.db.t("ble2").stream().flatMap(x -> x.list("transactions").stream()).mapToInt(x -> ((Rec) x).i("id")).max().orElse(0) + 1;
            b.list("transactions").add(Rec.of("id", id, "date", Dates.now(), "totalCard", cards.size(), "status", "P", "cards", new ArrayList<>(cards)));
            return Rec.of("TransactionId", id, "UHF", cards);
        });
        m.put("completeSyncBLE2", r -> {
            for (Rec b : r.db.where("ble2", x -> x.i("companyId") == r.cid())) for (Object o : b.list("transactions")) {
                Rec t = (Rec) o;
                if (t.i("id") != r.i("iTransactionId")) continue;
                t.set("status", "S", "completedTime", Dates.now());
                b.list("pendingUHF").removeAll(t.list("cards"));
                return "Success";
            }
            throw new Fail("No Record");
        });
        m.put("getBLE2Transactions", r -> Req.rows(r.page(ble2(r, r.i("iBLE2Id")).list("transactions").stream().map(o -> (Rec) o).collect(Collectors.toList()))
            .stream().map(Services::txView).collect(Collectors.toList())));
        m.put("configBleCard", r -> Req.rows(lifts(r, r.cid(), null, null).stream().map(b -> {
            Rec out = Rec.of("blockId", b.get("blockId"), "block", b.s("block"), "level", b.get("level"));
            if (out.get("level") instanceof List) for (Object l : (List<?>) out.get("level")) {
                Rec lv = (Rec) l;
                if (lv.get("board") instanceof List) lv.put("board", ((List<?>) lv.get("board")).stream().map(x -> ((Rec) x).view("channel startId endId boardId boardAddress"))
                    .collect(Collectors.toList()));
            }
            return out;
        }).collect(Collectors.toList())));
        Action lift = r -> {
            if (r.has("iVisitorId") && !r.s("iVisitorId").equals(r.s("sType"))) {
                Rec v = Visits.visit(r);
                if (!"A I".contains(v.s("status"))) throw new Fail("No Record");
                Rec unit = r.db.get("units", v.get("propertyId"));
                return Req.rows(lifts(r, v.i("companyId"), unit, null));
            }
            return Req.rows(lifts(r, r.cid(), r.unit(), r.role()));
        };
        m.put("getBleLiftAcess", lift);
        m.put("getBleLiftAcessVisitor", lift);
        m.put("getSmartAccess", r -> {
            List<Object> locks = new ArrayList<>();
            for (Rec l : r.db.where("locks", x -> x.i("companyId") == r.cid() && (x.s("roles").isEmpty() || List.of(x.s("roles").split(",")).contains(r.role())))) {
                Rec out = l.view("id name pairingcode password serialno model type");
                if (l.s("type").equals("BOOKING")) {
                    List<Object> bs = new ArrayList<>();
                    for (Rec b : r.db.where("bookings", b -> b.i("userId") == r.uid() && b.i("facilityId") == l.i("facilityId") && "A AT".contains(b.s("status"))
                        && b.s("date").compareTo(Dates.today()) >= 0)) {
                        List<Object> times = b.list("slots").stream().map(s -> slotTimes(r, b, (Rec) s)).collect(Collectors.toList());
                        bs.add(Rec.of("bookingdate", Dates.show(b.s("date"), "D"), "allowEarlyAccess", l.s("allowEarlyAccess"), "earlyAccessDuration", l.s("earlyAccessDuration"),
                            "bookingtime", Accounts.nul(times)));
                    }
                    if (bs.isEmpty()) continue;
                    out.set("BOOKING", bs, "ACCESSGROUP", "null");
                } else {
                    out.set("ACCESSGROUP", Accounts.nul(l.list("ACCESSGROUP")), "BOOKING", "null");
                }
                locks.add(out);
            }
            List<Object> gates = r.db.where("ble2", b -> b.i("companyId") == r.cid()).stream().map(b -> b.view("id name type address")).collect(Collectors.toList());
            return List.of(Rec.of("Lock", Accounts.nul(locks), "BLE2", Accounts.nul(gates)));
        });
        m.put("getVisitorSmartLock", r -> {
            Rec v = Visits.visit(r);
            if (!"A I".contains(v.s("status"))) throw new Fail("No Record");
            return List.of(Rec.of("Lock", Accounts.nul(r.db.where("locks", l -> l.i("companyId") == v.i("companyId") && l.s("visitorAccess").equals("Y")).stream()
                .map(l -> l.view("id name pairingcode password serialno model")).collect(Collectors.toList()))));
        });
        m.put("getCameras", r -> Req.rows(r.db.where("cameras", c -> c.i("companyId") == r.cid()).stream()
            .map(c -> c.view("id name brand model location url cameraId=id cameraName=name cameraBrand=brand cameraModel=model cameraLocation=location cameraUrl=url"))
            .collect(Collectors.toList())));

        // ---- ads ----
        m.put("getIadv", r -> {
            Rec c = r.company();
            Rec ad = r.db.first("ads", a -> a.s("cloudCompanyId").equals(c.s("cloudCompanyId")) && a.s("advType").equalsIgnoreCase(r.s("sType")) && a.s("enabled").equals("Y"));
            if (ad == null) throw new Fail("No Record");
            ad.put("impressions", ad.i("impressions") + 1);
            return List.of(ad.view("advId=id advType"));
        });
    }

    // ---- key collection ---------------------------------------------------------------------

    private static Rec schedule(Req r) {
        Rec s = r.db.first("kcSchedules", x -> x.i("companyId") == r.cid());
        if (s == null) throw new Fail("NO_SCHEDULE_AVAILABLE");
        return s;
    }

    private static Rec daySlots(Req r, String fmt) {
        Rec s = schedule(r);
        String day = Dates.day(r.s("sDate"));
        if (day.isEmpty() || day.compareTo(s.s("startDate")) < 0 || day.compareTo(s.s("endDate")) > 0) throw new Fail("NO_SCHEDULE_AVAILABLE");
        if (!open(s, day)) throw new Fail("CLOSED_TODAY");
        List<Object> slots = new ArrayList<>();
        for (Object o : s.list("slots")) {
            Rec sl = (Rec) o;
            int left = sl.i("total") - kc(r, b -> b.s("date").equals(day) && b.i("slotId") == sl.i("id") && "PENDING APPROVED".contains(b.s("status"))).size();
            if (left > 0) slots.add(sl.view("id startTime@" + fmt + " endTime@" + fmt).set("availableSlot", left));
        }
        if (slots.isEmpty()) throw new Fail("NO_SLOT_AVAILABLE");
        return s.view("scheduleId=id scheduleName startDate@D endDate@D").set("SLOT", slots);
    }

    /** A key-collection booking of the unit on sDate in slot iSlotId, unless the unit has one or the slot is full. */
    private static Rec kcBook(Req r, Rec unit, int residentId, String status) {
        if (unit == null) throw new Fail("No Record");
        if (!kc(r, b -> b.i("unitId") == unit.i("id") && b.s("status").equals("PENDING")).isEmpty()) throw new Fail("PENDING_BOOKING_EXIST");
        if (!kc(r, b -> b.i("unitId") == unit.i("id") && b.s("status").equals("APPROVED")).isEmpty()) throw new Fail("APPROVED_BOOKING_EXIST");
        daySlots(r, "");
        String day = Dates.day(r.s("sDate"));
        Rec slot = (Rec) schedule(r).list("slots").stream().filter(x -> ((Rec) x).i("id") == r.i("iSlotId")).findFirst().orElseThrow(() -> new Fail("NO_SLOT_AVAILABLE"));
        if (kc(r, b -> b.s("date").equals(day) && b.i("slotId") == slot.i("id") && "PENDING APPROVED".contains(b.s("status"))).size() >= slot.i("total"))
            throw new Fail("NO_SLOT_AVAILABLE");
        return r.db.add("kcBookings", Rec.of("companyId", r.cid(), "unitId", unit.get("id"), "residentId", residentId, "date", day, "slotId", slot.get("id"),
            "status", status, "remark", "", "adminId", status.equals("APPROVED") && r.admin() ? r.uid() : 0, "rating", "null", "createdTime", Dates.now(),
            "modifiedTime", Dates.now()));
    }

    private static boolean open(Rec s, String day) {
        LocalDate d = Dates.date(day);
        String dow = d.getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, Locale.ENGLISH).toUpperCase(Locale.ROOT);
        boolean working = s.list("workingDays").stream().anyMatch(w -> ((Rec) w).s("day").equalsIgnoreCase(dow) && ((Rec) w).s("open").equals("Y"));
        return working && s.list("holidays").stream().noneMatch(h -> Dates.day(((Rec) h).s("date")).equals(day));
    }

    private static List<Rec> kc(Req r, java.util.function.Predicate<Rec> p) {
        int cid = r.cid();
        return r.db.where("kcBookings", b -> b.i("companyId") == cid && p.test(b));
    }

    private static Rec kcBooking(Req r, int id) {
        Rec b = r.db.get("kcBookings", id);
        if (b == null || b.i("companyId") != r.cid()) throw new Fail("No Record");
        return b;
    }

    private static boolean matches(Req r, Rec b) {
        String st = r.s("sStatus");
        Rec row = kcRow(r, b);
        return (st.isEmpty() || st.equals("ALL") || st.equals(b.s("status"))) && r.kw(row, "residentName", "unit", "residentMobile");
    }

    private static Rec kcRow(Req r, Rec b) {
        Rec u = r.person(b.get("residentId")), unit = r.db.get("units", b.get("unitId"));
        return Rec.of("bookingId", b.get("id"), "date", Dates.show(b.s("date"), "D"), "status", b.s("status"), "residentName", u.s("name"), "residentMobile", u.s("mobile"),
            "unit", unit == null ? "" : unit.s("unit"), "outstandingAmount", String.format(Locale.ROOT, "%.2f", outstanding(r, b.i("unitId"))));
    }

    private static Rec myKc(Req r, Rec b) {
        return b.view("id date@D status remark createdTime@DT modifiedTime@DT").set("time", slotTime(r, b), "adminName", r.person(b.get("adminId")).s("name"),
            "RATING", b.get("rating") == null ? "null" : b.get("rating"));
    }

    private static String slotTime(Req r, Rec b) {
        Rec s = r.db.first("kcSchedules", x -> x.i("companyId") == b.i("companyId"));
        if (s == null) return "";
        return s.list("slots").stream().map(o -> (Rec) o).filter(x -> x.i("id") == b.i("slotId"))
            .map(x -> Dates.show(x.s("startTime"), "T") + " - " + Dates.show(x.s("endTime"), "T")).findFirst().orElse("");
    }

    // ---- invoices and payments ----------------------------------------------------------------

    private static List<Rec> myInvoices(Req r) {
        Rec unit = Accounts.myUnit(r);
        return r.db.where("invoices", i -> i.i("unitId") == unit.i("id"));
    }

    private static double outstanding(Req r, int unitId) {
        return r.db.where("invoices", i -> i.i("unitId") == unitId && i.s("status").equals("Pending")).stream()
            .mapToDouble(i -> Double.parseDouble(i.s("balance").isEmpty() ? "0" : i.s("balance"))).sum();
    }

    private static Rec invoiceRow(Rec i) {
        return i.view("accountId invoiceId=id invoiceNo description balance invoiceDate@D dueDate@D status templateType invoiceAmount");
    }

    /** {subscribed, setupOthPayment, invoices} of the caller's unit, by sType PAID / PENDING and invoice date; newest invoice date ("yyyy-MM-dd") first. */
    private static Rec invoices(Req r) {
        String t = r.s("sType");
        List<Rec> rows = myInvoices(r).stream().filter(i -> (t.isEmpty() || t.equals("PAID") == i.s("status").equals("Paid"))
            && r.within(i.s("invoiceDate"), "sSearchFrom", "sSearchTo")).collect(Collectors.toList());
        List<Object> out = r.page(rows, Comparator.comparing((Rec i) -> i.s("invoiceDate")).thenComparingInt(i -> i.i("id")).reversed()).stream()
            .map(Services::invoiceRow).collect(Collectors.toList());
        Rec c = r.company();
        return Rec.of("subscribed", c.s("paymentSubscribed").equals("Y") ? "Y" : "N", "setupOthPayment", c.s("otherPayment").equals("Y") ? "Y" : "N", "invoices", Accounts.nul(out));
    }

    /** Records a payment the gateway will take; the stand-in gateway never pays, so it stays PENDING. */
    private static Rec pay(Req r, String type, String amount, String description, List<Object> invoiceIds) {
        Rec p = r.db.add("payments", Rec.of("companyId", r.cid(), "userId", r.uid(), "unitId", r.profile().get("unitId"), "type", type, "totalAmount", amount,
            "description", description, "email", r.has("sEmail") ? r.s("sEmail") : r.user().s("email"), "accountId", r.i("iAccountId"), "invoices", invoiceIds,
            "paidType", type, "paymentType", type.equals("OTHER") ? "GHL-oth" : "GHL-inv", "status", "PENDING", "paymentDate", Dates.now(), "createdTime", Dates.now()));
        p.put("referenceNo", "ORD" + String.format("%08d", p.i("id")));
        return p;
    }

    private static Rec gateway(Req r, Rec p) {
        Rec u = r.user();
        return Rec.of("paymentid", p.get("id"), "ordernumber", p.s("referenceNo"), "serviceid", "SIT", "password", Req.md5("SIT" + p.s("referenceNo")),
            "merchantreturnurl", r.base + "/payment/return?id=" + p.get("id"), "ghlgateway", "https://pay.example/ipg/payment.aspx",
            "name", u.s("name"), "mobile", u.s("mobile"), "email", p.s("email"), "custip", "127.0.0.1", "amount", p.s("totalAmount"));
    }

    private static Rec lastBuzz(Req r) {
        return r.db.where("paymentBuzzes", b -> b.i("unitId") == r.profile().i("unitId") && b.i("companyId") == r.cid()).stream()
            .max(Comparator.comparingInt(b -> b.i("id"))).orElse(null);
    }

    // ---- BLE, lifts ---------------------------------------------------------------------------

    private static Rec ble2(Req r, int id) {
        Rec b = r.db.get("ble2", id);
        if (b == null || b.i("companyId") != r.cid()) throw new Fail("No Record");
        return b;
    }

    private static Rec txView(Rec t) {
        return t.view("id date@DT totalCard status");
    }

    /**
     * Lift blocks of a neighbourhood with their levels and boards. With a unit, only that unit's
     * block, its level and the common levels (residents and visitors); management and guards get all.
     */
    private static List<Rec> lifts(Req r, int cid, Rec unit, String role) {
        boolean all = unit == null && role != null || role != null && !role.startsWith("RESIDENT");
        List<Rec> out = new ArrayList<>();
        for (Rec l : r.db.where("lifts", x -> x.i("companyId") == cid && (all || unit == null || x.i("blockId") == unit.i("blockId")))) {
            Rec b = r.db.get("blocks", l.get("blockId"));
            List<Object> levels = l.list("levels").stream().filter(lv -> all || unit == null || ((Rec) lv).s("common").equals("Y")
                || ((Rec) lv).s("levelNo").equals(unit.s("level"))).map(lv -> {
                Rec x = (Rec) Json.parse(Json.write(lv));
                x.remove("common");
                x.put("board", Accounts.nul(x.list("board")));
                return x;
            }).collect(Collectors.toList());
            out.add(Rec.of("blockId", l.get("blockId"), "block", b == null ? "" : b.s("name"), "level", Accounts.nul(levels)));
        }
        return out;
    }

    private static Rec slotTimes(Req r, Rec b, Rec s) {
        Rec f = r.db.get("facilities", b.get("facilityId"));
        if (f != null) for (Object c : f.list("courts")) for (Object o : ((Rec) c).list("slots"))
            if (((Rec) o).i("slotid") == s.i("slotid")) return Rec.of("starttime", Dates.show(((Rec) o).s("startTime"), "T").toLowerCase(Locale.ROOT),
                "endtime", Dates.show(((Rec) o).s("endTime"), "T").toLowerCase(Locale.ROOT));
        return Rec.of("starttime", "", "endtime", "");
    }

    // ---- other URLs -----------------------------------------------------------------------------

    /** The push server's register/unregister URLs: keeps or drops the registration id; answers 200. */
    static Object push(String path, Map<String, String> p, Db db) {
        String id = p.getOrDefault("regId", "");
        if (path.endsWith("/unregister")) db.remove("pushRegistrations", x -> x.s("regId").equals(id));
        else db.add("pushRegistrations", Rec.of("regId", id, "createdTime", Dates.now()));
        return Rec.of("status", "Success", "data", "Success");
    }

    /** The URL shortener: POST {longUrl} gives {id: a short link}; a short link redirects to its long URL. */
    static Object shortUrl(String path, Req r) {
        if (path.startsWith("/s/")) {
            Rec x = r.db.first("shortUrls", s -> s.s("code").equals(path.substring(3)));
            return x == null ? null : java.net.URI.create(x.s("longUrl"));
        }
        if (!r.has("longUrl")) return Rec.of("error", Rec.of("code", 400, "message", "Required longUrl"));
        Rec x = r.db.first("shortUrls", s -> s.s("longUrl").equals(r.s("longUrl")));
        if (x == null) x = r.db.add("shortUrls", Rec.of("code", Accounts.code(6), "longUrl", r.s("longUrl")));
        return Rec.of("kind", "urlshortener#url", "id", r.base + "/s/" + x.s("code"), "longUrl", x.s("longUrl"));
    }

    /** The ad page shown in a WebView for ad.php?iCompany=&iAdId=. */
    static Object adPage(Req r) {
        Rec ad = r.db.first("ads", a -> a.s("id").equals(r.s("iAdId")) && a.s("cloudCompanyId").equals(r.s("iCompany")));
        if (ad == null) return null;
        ad.put("views", ad.i("views") + 1);
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body style=\"margin:0\">"
            + "<a href=\"" + ad.s("link") + "\"><div style=\"background:#1565c0;color:#fff;padding:12px;font-family:sans-serif\"><b>" + ad.s("title") + "</b><br>"
            + ad.s("body") + "</div></a></body></html>";
    }

    /** The merchant directory's REST URLs (nearby stores, categories, products, store details). */
    static Object merchantRest(String path, Req r) {
        if (path.endsWith("/category.php")) return Rec.of("category", r.db.t("categories"));
        if (path.endsWith("/manage_products.php"))
            return Rec.of("Products", r.db.where("products", x -> x.s("storeid").equals(r.s("storeid"))).stream().map(x -> x.view("name image price quantity")).collect(Collectors.toList()));
        if (path.endsWith("/nearbystore.php")) {
            double lat = num(r.s("lat")), lng = num(r.s("long"));
            List<Rec> rows = r.db.where("stores", s -> (!r.has("category_id") || s.s("categoery_id").equals(r.s("category_id")))
                && (!r.has("search") || (s.s("name") + " " + s.s("address")).toLowerCase().contains(r.s("search").toLowerCase()))).stream()
                .map(s -> s.view("store_id storelogo name address latitude=lat longitude=long featured thumbnail ratting").set("overall", s.s("ratting"),
                    "distance", String.format(Locale.ROOT, "%.2f", km(lat, lng, num(s.s("lat")), num(s.s("long"))))))
                .sorted(Comparator.comparingDouble(s -> num(s.s("distance")))).collect(Collectors.toList());
            int from = Math.min(r.i("from"), rows.size()), to = r.has("to") ? Math.min(Math.max(from, r.i("to")), rows.size()) : rows.size();
            return Rec.of("Stores", rows.subList(from, to));
        }
        if (path.endsWith("/detail_store.php")) {
            if (r.s("action").equals("getStoreListing"))
                return Rec.of("data", r.db.where("stores", s -> s.s("mallId").equals(r.s("iMallId"))).stream()
                    .map(s -> s.view("store_name=name thumb_img=thumbnail store_id branch_id")).collect(Collectors.toList()));
            List<Object> out = new ArrayList<>();
            // branch 0: the app names no branch (a store opened from a list), so any branch of the store
            for (Rec s : r.db.where("stores", s -> s.s("store_id").equals(r.s("store_id")) && (!r.has("branch_id") || r.s("branch_id").equals("0") || s.s("branch_id").equals(r.s("branch_id"))))) {
                Rec d = new Rec();
                d.putAll(s);
                LocalDateTime at = r.has("datetime") ? Dates.dateTime(r.s("datetime")) : null;
                d.put("openstatus", openNow(s, at == null ? LocalDateTime.now() : at) ? "Open" : "Closed");
                d.put("total_review", s.list("reviews").size());
                out.add(d);
            }
            return Rec.of("Stores", out);
        }
        return null;
    }

    /** The merchant web service (ineighbour.php): a review is stored on its store. */
    static Object merchantService(Req r) {
        if (r.s("sAction").equals("updateReview")) {
            Rec s = r.db.first("stores", x -> x.s("store_id").equals(r.any("iStoreId", "store_id")));
            if (s == null) return Rec.of("status", "Failed", "data", "No Record");
            s.list("reviews").add(Rec.of("rating", r.any("iRating", "rating"), "review", r.any("sReview", "review"), "createdTime", Dates.now()));
            double avg = s.list("reviews").stream().mapToDouble(x -> num(((Rec) x).s("rating"))).average().orElse(0);
            s.put("ratting", String.format(Locale.ROOT, "%.1f", avg));
            return Rec.of("status", "Success", "data", "Success");
        }
        return Rec.of("status", "Failed", "data", "Unknown action " + r.s("sAction"));
    }

    private static boolean openNow(Rec s, LocalDateTime at) {
        String dow = at.getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, Locale.ENGLISH);
        for (Object o : s.list("businesshours")) {
            Rec h = (Rec) o;
            if (!h.s("days").toLowerCase().contains(dow.toLowerCase()) && !h.s("days").equalsIgnoreCase("Everyday")) continue;
            String t = at.toLocalTime().toString();
            if (t.compareTo(h.s("hours_from")) >= 0 && t.compareTo(h.s("hours_to")) < 0) return true;
        }
        return false;
    }

    /** Puts each key / value pair where out holds no text under that key. */
    private static void fill(Rec out, Object... kv) {
        for (int k = 0; k + 1 < kv.length; k += 2) if (out.s((String) kv[k]).isEmpty()) out.put((String) kv[k], kv[k + 1]);
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
