package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

/** Stand-in server actions: sign-in, sessions, users, units and residents, neighbourhoods, security company. */
final class Accounts {
    private static final Random RANDOM = new Random();

    private Accounts() {
    }

    static void register(Map<String, Action> m) {
        // ---- reference data ----
        m.put("getCountrys", r -> Req.rows(r.db.t("countries")));
        m.put("getTimezone", r -> Req.rows(r.db.t("timezones")));
        m.put("getChecksum", r -> {
            List<Object> out = new ArrayList<>();
            String[][] names = {{"country", "countries"}, {"timezone", "timezones"}};
            for (int k = 0; k < names.length; k++) {
                if (r.has("sTableName") && !r.s("sTableName").equals(names[k][0])) continue;
                out.add(Rec.of("id", k + 1, "tablename", names[k][0], "hash", Req.md5(Json.write(r.db.t(names[k][1])))));
            }
            return Req.rows(out);
        });
        m.put("getAppVersion", r -> Req.rows(r.db.where("appVersions", v -> v.s("platform").equalsIgnoreCase(r.s("sType")))));

        // ---- sign-in and sessions ----
        m.put("Login2", r -> List.of(payload(r, signIn(r, r.any("sUserName", "sEmail")))));
        m.put("Login", r -> {
            Rec u = signIn(r, r.any("sUserName", "sEmail", "sUsername"));
            Rec pl = payload(r, u), s = r.db.first("sessions", x -> x.s("token").equals(pl.s("TOKEN")));
            Rec pr = r.db.get("profiles", s.get("profileId")), c = pr == null ? null : r.db.get("companies", pr.get("companyId"));
            Rec unit = pr == null ? null : r.db.get("units", pr.get("unitId"));
            Rec top = Rec.of("token", pl.get("TOKEN"), "userid", u.get("id"), "username", u.s("name"), "usergender", u.s("gender"),
                "userphoto", u.s("photo"), "language", u.s("language"), "profilenumber", pl.get("COUNT"),
                "usertype", pr == null ? "" : pr.s("role"), "profileid", pr == null ? "" : pr.get("id"),
                "companyid", c == null ? "" : c.get("id"), "condoid", c == null ? "" : c.get("id"),
                "cloudcompanyid", c == null ? "" : c.s("cloudCompanyId"), "companytype", c == null ? "" : c.s("companyType"),
                "companypropertytype", c == null ? "" : c.s("PropertyType"), "companyname", c == null ? "" : c.s("CompanyName"),
                "companylogo", c == null ? "" : c.s("Logo"), "unitid", unit == null ? "" : unit.get("id"),
                "unitno", unit == null ? "" : unit.s("unit"), "data", List.of(pl));
            return new Msg(top);
        });
        m.put("wsLogin", r -> new Msg(Rec.of("token", payload(r, signIn(r, r.any("sUserName", "sEmail"))).get("TOKEN"))));
        m.put("Logout", r -> {
            r.db.remove("sessions", x -> x.s("token").equals(r.s("sToken")));
            return "Success";
        });
        m.put("logout", r -> {
            r.db.remove("sessions", x -> x.s("token").equals(r.s("sToken")));
            return new Msg(new Rec());
        });
        m.put("checkSession2", r -> {
            if (!r.signedIn()) return List.of(Rec.of("status", "Inactive", "belongsTo", "INB"));
            Rec pr = r.db.get("profiles", r.session().get("profileId"));
            Rec c = pr == null ? null : r.db.get("companies", pr.get("companyId"));
            return List.of(Rec.of("status", "Active", "belongsTo", c == null || c.s("belongsTo").isEmpty() ? "INB" : c.s("belongsTo")));
        });
        m.put("getUserLoginProfiles", r -> {
            List<Rec> prs = profiles(r, r.uid());
            return List.of(Rec.of("COUNT", prs.size(), "PROFILE", profileList(r, prs)));
        });
        m.put("getLoginProfileRoles", r -> Req.rows(profiles(r, r.uid()).stream().map(pr -> {
            Rec c = r.db.get("companies", pr.get("companyId"));
            return Rec.of("UserRole", pr.s("role"), "CompanyName", c == null ? "" : c.s("CompanyName"), "Logo", c == null ? "" : c.s("Logo"), "ProfileId", pr.get("id"));
        }).collect(Collectors.toList())));
        m.put("setSelectedLogin", r -> {
            Rec pr = r.db.first("profiles", x -> x.i("userId") == r.uid() && x.s("status").equals("A")
                && x.i("companyId") == r.i("iCompanyId") && (r.i("iPropertyId") == 0 || x.i("unitId") == r.i("iPropertyId")));
            if (pr == null) throw new Fail("Profile not found.");
            r.session().put("profileId", pr.get("id"));
            return "Success";
        });
        m.put("getAccountSetting", Accounts::accountSetting);

        // ---- activation of unit accounts ----
        m.put("getActivationCode", r -> {
            Rec pr = pending(r, x -> !r.s("sCode").isEmpty() && x.s("activationCode").equals(r.s("sCode")));
            Rec unit = r.db.get("units", pr.get("unitId"));
            return Rec.of("companyid", pr.get("companyId"), "propertyid", pr.get("unitId"), "occupancy", unit == null ? "" : unit.s("status"),
                "name", pr.s("name"), "email", pr.s("email"), "mobile", pr.s("mobile"), "exist", userByEmail(r, pr.s("email")) == null ? "N" : "Y");
        });
        m.put("validateEmail2", r -> Rec.of("exist", userByEmail(r, r.s("sEmail")) == null ? "N" : "Y"));
        m.put("activateResidentOwnerAcc3", r -> {
            if (userByEmail(r, r.s("sEmail")) != null) throw new Fail("Email already exist.");
            Rec pr = pending(r, x -> x.i("unitId") == r.i("iPropertyId"));
            Rec u = newUser(r, r.s("sName"), r.save("photo1", "Users"));
            activate(r, pr, u);
            return List.of(payload(r, u));
        });
        m.put("signupVisitor", r -> {
            Rec u = newUser(r, r.s("sName"), "");
            r.db.add("profiles", Rec.of("userId", u.get("id"), "role", "VISITOR", "companyId", 0, "unitId", 0, "relation", "", "status", "A"));
            return null;
        });
        m.put("activateROWithExAcc", r -> {
            Rec u = userByEmail(r, r.s("sEmail"));
            if (u == null || !u.s("password").equals(Req.pass(r.s("sPassword")))) throw new Fail("Invalid email or password.");
            activate(r, pending(r, x -> x.i("unitId") == r.i("iPropertyId")), u);
            return List.of(payload(r, u));
        });
        m.put("resetPassword", r -> {
            Rec u = userByEmail(r, r.s("sEmail"));
            if (u == null) throw new Fail("Incorrect email address.");
            r.db.add("passwordResets", Rec.of("userId", u.get("id"), "email", u.s("email"), "code", code(8), "createdTime", Dates.now()));
            return null;
        });

        // ---- own user ----
        m.put("getUser", r -> {
            Rec u = r.has("iCompanyUserId") ? r.db.get("users", r.i("iCompanyUserId")) : r.user();
            if (u == null) throw new Fail("No Record");
            Rec pr = r.db.first("profiles", x -> x.i("userId") == u.i("id") && x.i("unitId") > 0);
            Rec unit = pr == null ? null : r.db.get("units", pr.get("unitId"));
            return List.of(u.view("Name=name Mobile=mobile Telephone=telephone Email=email Sex=gender Nationality=nationality IdentityNo=identityNo Photo=photo")
                .set("CompanyId", pr == null ? "" : pr.get("companyId"), "UnitNo", unit == null ? "" : unit.s("unit")));
        });
        m.put("getUser2", r -> {
            Rec unit = r.db.get("units", r.profile().get("unitId"));
            return List.of(r.user().view("name email mobile country nationality idtype=identityType idno=identityNo photo").set("unit", unit == null ? "" : unit.s("unit")));
        });
        m.put("updtUser2", r -> {
            Rec u = r.user();
            r.fill(u, "name=sName nationality=sNationality mobile=sMobile gender=sGender identityNo=sIdentityNo");
            String photo = r.save("photo1", "Users");
            if (!photo.isEmpty()) u.put("photo", photo);
            return Rec.of("photo", u.s("photo"));
        });
        m.put("updtUserPhoto", r -> {
            r.user().put("photo", r.base + "/uploads/Users/" + r.s("sPhoto"));
            return null;
        });
        m.put("updtUserPassword", r -> {
            Rec u = r.user();
            if (!u.s("password").equals(Req.pass(r.s("sPassword")))) throw new Fail("Current password is incorrect.");
            u.put("password", Req.pass(r.s("sNewPassword")));
            return null;
        });
        m.put("updtLanguage", r -> {
            r.user().put("language", r.s("sLanguage"));
            return null;
        });
        m.put("updtPushNotification", r -> {
            device(r, r.uid(), 0, 0);
            return "Success";
        });
        m.put("updtPushNotificationVisitor", r -> {
            device(r, 0, r.i("iVisitorId"), r.i("iCompanyId"));
            return null;
        });

        // ---- units and residents ----
        m.put("getMyUnitInfo", r -> {
            Rec unit = myUnit(r);
            List<Rec> res = r.db.where("profiles", x -> x.i("unitId") == unit.i("id") && !x.s("status").equals("D"));
            List<Object> residents = new ArrayList<>();
            for (Rec pr : res) {
                Rec u = r.db.get("users", pr.get("userId"));
                residents.add(Rec.of("residentId", pr.get("userId"), "profileId", pr.get("id"), "name", u == null ? pr.s("name") : u.s("name"),
                    "email", u == null ? pr.s("email") : u.s("email"), "gender", u == null ? "" : u.s("gender"), "photo", u == null ? "" : u.s("photo"),
                    "relation", pr.s("relation"), "status", pr.s("status"), "activationCode", pr.s("activationCode")));
            }
            List<Rec> cars = r.db.where("vehicles", v -> v.i("unitId") == unit.i("id"));
            return List.of(Rec.of("unitStatus", unit.s("status"), "myRole", r.profile().s("relation"),
                "masterTenantExist", res.stream().anyMatch(x -> x.s("relation").equals("MASTERTENANT")) ? "Y" : "N",
                "Resident", nul(residents), "Contact", nul(contacts(r, unit)),
                "Vehicle", cars.isEmpty() ? "null" : List.of(Rec.of("totalMobileUser", res.size(), "Vehicle", vehicles(r, cars))))); 
        });
        m.put("getMyUnitInformation", r -> {
            Rec unit = myUnit(r), block = r.db.get("blocks", unit.get("blockId")), u = r.user();
            boolean street = block != null && block.s("type").equals("STREET");
            return List.of(Rec.of("UnitNo", unit.s("unit"), "Street", street ? block.s("name") : "", "UnitBlock", !street && block != null ? block.s("name") : "",
                "Name", u.s("name"), "Mobile", u.s("mobile")));
        });
        m.put("getMyVehicle", r -> {
            Rec v = r.db.get("vehicles", r.i("iVehicleId"));
            if (v == null) throw new Fail("No Record");
            return vehicles(r, List.of(v));
        });
        m.put("updtMyVehicle", r -> {
            Rec v = r.db.get("vehicles", r.i("iVehicleId"));
            if (v == null || v.i("unitId") != myUnit(r).i("id")) throw new Fail("No Record");
            r.fill(v, "enable=sEnable");
            List<Object> ids = v.list("mobileUsers");
            ids.clear();
            for (String id : r.s("arrMobileUser").split(",")) if (!id.isBlank()) ids.add(Rec.num(id.trim()));
            return "Success";
        });
        m.put("addUnitContact", r -> {
            Rec unit = r.has("iPropertyId") ? r.db.get("units", r.i("iPropertyId")) : myUnit(r);
            if (unit == null || unit.i("companyId") != r.cid()) throw new Fail("No Record");
            r.db.add("unitContacts", Rec.of("unitId", unit.get("id"), "priority", String.valueOf(contacts(r, unit).size() + 1), "name", r.s("sName"), "mobile", r.s("sMobile")));
            return "Success";
        });
        m.put("deleteUnitContact", r -> {
            if (r.db.remove("unitContacts", x -> x.i("id") == r.i("iContactId") && r.db.where("units", u -> u.i("id") == x.i("unitId") && u.i("companyId") == r.cid()).size() > 0) == 0)
                throw new Fail("No Record");
            return "Success";
        });
        Action leave = r -> {
            Rec unit = myUnit(r);
            boolean pending = r.action.equals("deletePendingResident");
            Rec pr = r.db.first("profiles", x -> x.i("unitId") == unit.i("id") && (r.i("iProfileId") > 0 ? x.i("id") == r.i("iProfileId") : x.i("userId") == r.i("iResidentId"))
                && (pending ? !x.s("status").equals("A") : x.s("status").equals("A")));
            if (pr == null || pr.i("userId") == r.uid()) throw new Fail("Invalid resident.");
            if (pending) r.db.t("profiles").remove(pr);
            else pr.put("status", "D");
            return null;
        };
        m.put("deleteResident", leave);
        m.put("deletePendingResident", leave);
        m.put("addResidentEntry", r -> {
            Rec pr = r.db.first("profiles", x -> x.i("userId") == r.i("iResidentId") && x.i("unitId") == r.i("iPropertyId") && x.s("status").equals("A"));
            if (pr == null || pr.i("companyId") != r.cid()) throw new Fail("Invalid resident.");
            r.db.add("residentEntries", Rec.of("companyId", r.cid(), "residentId", pr.get("userId"), "unitId", pr.get("unitId"), "type", r.s("sType"),
                "guardId", r.uid(), "createdTime", Dates.now()));
            return "Success";
        });
        m.put("updtUnitStatus", r -> {
            Rec unit = r.has("iPropertyId") ? r.db.get("units", r.i("iPropertyId")) : myUnit(r);
            if (unit == null) throw new Fail("No Record");
            unit.put("status", r.s("sUnitStatus"));
            return null;
        });
        m.put("addMyUnitResident", r -> {
            Rec unit = myUnit(r);
            String code = digits(6);
            r.db.add("profiles", Rec.of("userId", 0, "role", "RESIDENT", "companyId", unit.get("companyId"), "unitId", unit.get("id"),
                "relation", r.s("sOwnerRelationship"), "status", "P", "activationCode", code, "name", r.s("sName"), "email", "", "mobile", "", "invitedBy", r.uid()));
            return Rec.of("activationLink", r.base + "/activate?code=" + code, "activationCode", code);
        });
        m.put("getNeighbourhoodBlockStreet", r -> Req.rows(r.db.where("blocks", b -> b.i("companyId") == company(r) && r.kw(b, "name"))
            .stream().map(b -> b.view("id name type prefix")).collect(Collectors.toList())));
        m.put("getNeighbourhoodUnits2", r -> {
            List<Object> units = new ArrayList<>();
            for (Rec unit : r.db.where("units", x -> x.i("companyId") == r.cid() && (r.i("iBlockStreetId") == 0 || x.i("blockId") == r.i("iBlockStreetId")))) {
                List<Object> res = new ArrayList<>();
                Rec owner = Rec.of("name", "", "gender", "", "photo", "", "relation", "OWNER", "mobile", "", "email", "");
                for (Rec pr : r.db.where("profiles", x -> x.i("unitId") == unit.i("id") && x.s("status").equals("A"))) {
                    Rec p = r.person(pr.get("userId")).set("relation", pr.s("relation"));
                    if (pr.s("relation").equals("OWNER")) owner = p;
                    else res.add(p);
                }
                if (!r.kw(unit, "unit") && !r.kw(owner, "name")) continue;
                units.add(Rec.of("unitId", unit.get("id"), "unit", unit.s("unit"), "status", unit.s("status"), "occupancyStatus", unit.s("status"),
                    "UNIT_OWNER", owner, "RESIDENTS", nul(res)));
            }
            return List.of(Req.rows(units));
        });
        m.put("getBlockStreet", r -> Req.rows(r.db.where("blocks", b -> b.i("companyId") == company(r)).stream()
            .map(b -> b.view("BlockStreetId=id BlockStreet=name")).collect(Collectors.toList())));
        m.put("getUnitsFromBlockStreet", r -> Req.rows(r.db.where("units", u -> u.i("blockId") == r.i("iBlockStreetId") && u.i("companyId") == company(r)).stream()
            .map(u -> u.view("PropertyId=id UnitNo=unit")).collect(Collectors.toList())));
        m.put("getResidentsInSameUnit2", r -> Req.rows(r.db.where("profiles", x -> x.i("unitId") == r.i("iPropertyId") && x.s("status").equals("A")).stream()
            .map(x -> Rec.of("residentId", x.get("userId"), "residentName", r.person(x.get("userId")).s("name"))).collect(Collectors.toList())));
        m.put("getResident", r -> {
            Rec pr = r.db.first("profiles", x -> x.i("userId") == r.i("iResidentId") && (r.i("iPropertyId") == 0 || x.i("unitId") == r.i("iPropertyId")));
            if (pr == null) throw new Fail("Invalid resident.");
            Rec unit = r.db.get("units", pr.get("unitId"));
            return r.person(pr.get("userId")).set("neighbourhoodId", pr.get("companyId"), "unit", unit == null ? "" : unit.s("unit"));
        });
        m.put("getResidentDirectory", r -> Req.rows(r.db.where("blocks", b -> b.i("companyId") == company(r)).stream()
            .map(b -> Rec.of("BlockStreet", b.s("name"), "prefix", b.s("prefix"), "blockStreetId", b.get("id"), "type", b.s("type"),
                "ChildUnit", r.db.where("units", u -> u.i("blockId") == b.i("id")).stream().map(u -> directoryUnit(r, u)).collect(Collectors.toList())))
            .collect(Collectors.toList())));
        m.put("searchResidentDirectory", r -> Req.rows(r.db.where("units", u -> u.i("companyId") == r.cid()).stream()
            .map(u -> directoryUnit(r, u)).filter(d -> r.kw(d, "Unit", "Resident", "HomeTel")).collect(Collectors.toList())));
        m.put("getUnits2", r -> Req.rows(r.db.where("blocks", b -> b.i("companyId") == company(r)).stream()
            .map(b -> Rec.of("BlockStreet", b.s("name"), "blockStreetId", b.get("id"), "type", b.s("type"), "ChildUnit",
                r.db.where("units", u -> u.i("blockId") == b.i("id")).stream().map(u -> u.view("PropertyId=id UnitNo=unit Unit=unit UnitLevel=level"))
                    .collect(Collectors.toList())))
            .collect(Collectors.toList())));

        // ---- neighbourhoods ----
        m.put("getCompany", r -> {
            Rec c = r.db.get("companies", r.has("iCompanyId") ? r.i("iCompanyId") : r.cid());
            if (c == null) throw new Fail("No Record");
            return List.of(c.view("CompanyName PropertyType Logo CompanyAddress CompanyArea CompanyState CompanyCountry"));
        });
        m.put("getCompanySetting", r -> {
            Rec c = r.db.get("companies", r.i("iCompanyId"));
            if (c == null) throw new Fail("No Record");
            return List.of(c.rec("visitorForm"));
        });
        m.put("getAssistanceNumbers", r -> List.of(r.company().view("GuardHouseTel1 GuardHouseTel2")));
        m.put("getGreetingMessage", r -> {
            Rec g = r.company().rec("greeting");
            if (g == null) throw new Fail("No Record");
            return List.of(g);
        });
        m.put("getCommitteeMember2", r -> Req.rows(r.db.where("committees", x -> x.i("companyId") == r.cid())));
        m.put("getCompanyImportantContacts2", r -> folders(r, "contact", "CONTACT", "contactName", "contactDesc"));
        m.put("getCompanyImportantDocuments2", r -> folders(r, "document", "DOCUMENT", "documentName", "documentType"));
        m.put("searchNeighbourhoods", r -> Req.rows(neighbourhoods(r, c -> r.kwIn(c.s("CompanyName") + " " + c.s("CompanyArea"), "sSearchString")
            && (!r.has("sPropertyType") || r.s("sPropertyType").equalsIgnoreCase("ALL") || c.s("PropertyType").equalsIgnoreCase(r.s("sPropertyType")))
            && (!r.has("sCountry") || c.s("CompanyCountry").equalsIgnoreCase(r.s("sCountry"))))));
        m.put("getNearbyNeighbourhoods", r -> Req.rows(neighbourhoods(r, c -> !r.has("sState") || c.s("CompanyState").equalsIgnoreCase(r.s("sState")))));
        Action recent = r -> {
            List<Integer> ids = new ArrayList<>();
            for (Rec v : r.db.t("visitors")) {
                if (r.has("iCompanyUserId") && v.i("visitorUserId") == r.i("iCompanyUserId") || r.has("sDeviceId") && v.s("deviceId").equals(r.s("sDeviceId")))
                    ids.add(v.i("companyId"));
            }
            return Req.rows(neighbourhoods(r, c -> ids.contains(c.i("id"))));
        };
        m.put("getRecentVisitNeighbourhoodByDeviceId", recent);
        m.put("getRecentVisitNeighbourhoodByUserId", recent);
        m.put("addNeighbourhood", r -> {
            if (r.db.first("companies", c -> c.s("CompanyName").equalsIgnoreCase(r.s("sCompanyName"))) != null) throw new Fail("Neighbourhood name already exist.");
            String logo = r.s("sWithLogo").equals("Y") ? "Logo" + System.currentTimeMillis() + ".jpg" : "";
            r.db.add("companies", Rec.of("CompanyName", r.s("sCompanyName"), "PropertyType", r.s("sPropertyType"), "companyType", "NEIGHBOURHOOD",
                "CompanyAddress", r.s("sCompanyAddress"), "CompanyArea", r.s("sCompanyArea"), "CompanyState", r.s("sCompanyState"),
                "CompanyCountry", r.s("sCompanyCountry"), "CompanyStatus", "N", "belongsTo", "INB",
                "Logo", logo.isEmpty() ? "" : r.base + "/uploads/Logo/" + logo, "addedBy", r.signedIn() ? r.uid() : 0));
            return List.of(Rec.of("Companylogo", logo));
        });
        m.put("signupNeighbourhood", r -> {
            if (r.db.first("companies", c -> c.s("CompanyName").equalsIgnoreCase(r.s("sCompanyName"))) != null) throw new Fail("Neighbourhood name already exist.");
            Rec c = r.db.add("companies", Rec.of("CompanyName", r.s("sCompanyName"), "CompanyCountry", r.s("sCompanyCountry"), "PropertyType", "LANDED",
                "companyType", "NEIGHBOURHOOD", "CompanyStatus", "P", "belongsTo", "INB", "Logo", ""));
            masterAdmin(r, c);
            return null;
        });
        m.put("signupAddedNeighbourhood", r -> {
            Rec c = r.db.get("companies", r.i("iCompanyId"));
            if (c == null) throw new Fail("No Record");
            c.put("CompanyStatus", "P");
            masterAdmin(r, c);
            return null;
        });
        m.put("sendBuzzToManagement", r -> {
            Rec c = r.db.get("companies", r.i("iCompanyId"));
            if (c == null) throw new Fail("No Record");
            r.db.add("buzzes", Rec.of("companyId", c.get("id"), "createdTime", Dates.now()));
            r.notifyRoles(c.i("id"), "OWNER STAFF", "NEIGHBOURHOOD_BUZZ", c.get("id"), "Visitors are waiting", "Visitors asked to use " + c.s("CompanyName"));
            return null;
        });
        m.put("sendInviteNeighbourhood", r -> {
            r.db.add("neighbourhoodInvites", Rec.of("name", r.s("sName"), "neighbourhood", r.s("sNeighbourhood"), "email", r.s("sEmail"), "createdTime", Dates.now()));
            return null;
        });
        m.put("getNeighbourhoodInfo2", r -> {
            Rec c = r.company(), mg = c.rec("management") == null ? new Rec() : c.rec("management");
            Rec out = c.view("CompanyName CompanyAddress CompanyArea CompanyState CompanyPostcode CompanyCountry CompanyEmail CompanyTelephone "
                + "CompanyWebsite=CompanyUrl CompanyFacebook CompanyLogo=Logo CompanyPropertyType=PropertyType CompanyTotalUnit=TotalUnit timeZone=TimeZone "
                + "hasFacility=HasFacility hasManagement=HasManagement Contractor ContractorExpiry cpcDate=CPCDate dlpDate=DLPDate");
            if (!c.containsKey("TotalUnit")) out.put("CompanyTotalUnit", String.valueOf(r.db.where("units", u -> u.i("companyId") == c.i("id")).size()));
            for (String k : "Name RegNo Address Area State Postcode Country Email Telephone".split(" "))
                out.put("Management" + k, mg.s(Character.toLowerCase(k.charAt(0)) + k.substring(1)));
            return out.set("OPERATION_HOUR", nul(c.list("operationHours")));
        });
        m.put("updtNeighbourhoodInfo", r -> {
            Rec c = r.company();
            r.fill(c, "CompanyName=sCompanyName CompanyEmail=sCompanyEmail CompanyTelephone=sCompanyTelephone CompanyUrl=sCompanyUrl "
                + "CompanyFacebook=sCompanyFacebook TimeZone=sTimeZone CompanyAddress=sCompanyAddress CompanyArea=sCompanyArea CompanyPostcode=sCompanyPostcode "
                + "CompanyState=sCompanyState CompanyCountry=sCompanyCountry TotalUnit=iTotalUnit Contractor=sContractor ContractorExpiry=sContractorExpiry "
                + "CPCDate=sCPCDate DLPDate=sDLPDate HasFacility=sHasFacility HasManagement=sHasManagement");
            Rec mg = c.rec("management") == null ? new Rec() : c.rec("management");
            c.put("management", r.fill(mg, "name=sManagementName regNo=sManagementRegNo telephone=sManagementTelephone email=sManagementEmail "
                + "address=sManagementAddress area=sManagementArea postcode=sManagementPostcode state=sManagementState country=sManagementCountry"));
            List<Object> hours = c.list("operationHours");
            for (String id : r.s("arrDeleteOperationHourId").split(",")) hours.removeIf(h -> ((Rec) h).s("id").equals(id.trim()));
            for (String h : r.s("arrOperationHour").split("//")) {
                String[] x = h.split(",");
                if (x.length < 3) continue;
                Rec hour = (Rec) hours.stream().filter(o -> ((Rec) o).s("id").equals(x[0])).findFirst().orElse(null);
                if (hour == null) hours.add(hour = Rec.of("id", hours.stream().mapToInt(o -> ((Rec) o).i("id")).max().orElse(0) + 1, "day", x[0]));
                hour.set("startTime", Dates.show(x[1], "T"), "endTime", Dates.show(x[2], "T"));
            }
            String logo = r.save("photo1", "Logo");
            if (!logo.isEmpty()) c.put("Logo", logo);
            return Rec.of("neighbourhoodLogo", c.s("Logo"));
        });

        // ---- security company and guards ----
        m.put("getSecurityAssignedCompanys", r -> Req.rows(r.db.where("companies", c -> c.i("securityCompanyId") == r.i("iSecurityCompanyId")
            || profiles(r, r.uid()).stream().anyMatch(pr -> pr.i("companyId") == c.i("id"))).stream()
            .map(c -> c.view("CompanyId=id CompanyName Logo")).collect(Collectors.toList())));
        m.put("getSecurityCompanyInfo", r -> List.of(securityCompany(r, r.i("iCompanyId"))));
        m.put("getSecurityGuards", r -> {
            int cid = r.has("iCompanyId") ? r.i("iCompanyId") : r.cid();
            return Req.rows(r.db.where("profiles", x -> x.i("companyId") == cid && x.s("role").startsWith("SECGUARD") && x.s("status").equals("A"))
                .stream().map(pr -> r.db.get("users", pr.get("userId")).view("UserId=id Name=name Photo=photo Gender=gender Mobile=mobile Email=email Position=position"))
                .collect(Collectors.toList()));
        });
        m.put("getSecurityCompany2", r -> {
            int cid = r.has("iCompanyId") ? r.i("iCompanyId") : r.cid();
            Rec sc = securityCompany(r, cid), c = r.db.get("companies", cid);
            String full = java.util.stream.Stream.of("CompanyAddress", "CompanyArea", "CompanyPostcode", "CompanyState", "CompanyCountry").map(sc::s)
                .filter(x -> !x.isBlank()).collect(Collectors.joining(", "));
            return sc.view("companyId=id companyName=CompanyName companyRegNo=CompanyRegNo companyTelephone=CompanyTelephone companyLogo=Logo "
                + "companyLatitude=CompanyLatitude companyLongitude=CompanyLongitude companyAddress=CompanyAddress companyArea=CompanyArea "
                + "companyPostcode=CompanyPostcode companyState=CompanyState companyCountry=CompanyCountry")
                .set("fullAddress", full, "guardHouseTel", c == null ? "" : c.s("GuardHouseTel1"), "guardHouseTel2", c == null ? "" : c.s("GuardHouseTel2"));
        });
        m.put("getSecurityGuard2", r -> {
            Rec u = r.db.get("users", r.i("iSecurityGuardId"));
            if (u == null) throw new Fail("No Record");
            return u.view("name gender nationality email mobile position passport=identityNo permit=permitNo photo");
        });
        m.put("updtSecurityCompanyInfo2", r -> {
            Rec sc = securityCompany(r, r.cid());
            r.fill(sc, "CompanyName=sCompanyName CompanyTelephone=sCompanyTelephone CompanyRegNo=sCompanyRegNo CompanyAddress=sCompanyAddress "
                + "CompanyArea=sCompanyArea CompanyPostcode=sCompanyPostcode CompanyState=sCompanyState CompanyCountry=sCompanyCountry");
            r.fill(r.company(), "GuardHouseTel1=sGuardHouseTel GuardHouseTel2=sGuardHouseTel2");
            String logo = r.save("photo1", "Logo");
            if (!logo.isEmpty()) sc.put("Logo", logo);
            return "Success";
        });
        m.put("updtSecurityGuard2", r -> {
            Rec u = r.db.get("users", r.i("iSecurityGuardId"));
            if (u == null) throw new Fail("No Record");
            r.fill(u, "name=sName gender=sGender permitNo=sPermitNo mobile=sMobile email=sEmail nationality=sNationality identityNo=sPassportNo position=sPosition");
            String photo = r.save("photo1", "Users");
            if (!photo.isEmpty()) u.put("photo", photo);
            return "Success";
        });
    }

    // ---- sign-in -----------------------------------------------------------------------

    /** The user with these credentials, or the failure the sign-in screens show. */
    static Rec signIn(Req r, String email) {
        Rec u = userByEmail(r, email);
        if (u == null || !u.s("password").equals(Req.pass(r.s("sPassword")))) throw new Fail("Invalid username or password.");
        List<Rec> prs = profiles(r, u.i("id"));
        List<String> others = new ArrayList<>();
        for (Rec pr : prs) {
            Rec c = r.db.get("companies", pr.get("companyId"));
            if (c != null && !c.s("belongsTo").isEmpty() && !c.s("belongsTo").equals("INB")) others.add(c.s("belongsTo"));
        }
        if (!prs.isEmpty() && others.size() == prs.size()) throw new Fail("NOT_BELONGS", Json.write(Rec.of("belongsTo", others.get(0))));
        return u;
    }

    /** Opens a session for u and returns the sign-in payload {TOKEN, COUNT, USER, PROFILE}. */
    static Rec payload(Req r, Rec u) {
        List<Rec> prs = profiles(r, u.i("id"));
        String token = Req.token();
        r.db.add("sessions", Rec.of("token", token, "userId", u.get("id"), "profileId", prs.size() == 1 ? prs.get(0).get("id") : 0,
            "deviceId", r.s("sDeviceId"), "deviceModel", r.s("sDeviceModel"), "appVersion", r.s("sAppVersion"), "createdTime", Dates.now()));
        return Rec.of("TOKEN", token, "COUNT", prs.size(),
            "USER", u.view("userId=id userName=name userGender=gender userIdentityNo=identityNo userPhoto=photo userLanguage=language userEmail=email"),
            "PROFILE", prs.isEmpty() ? "null" : profileList(r, prs));
    }

    static List<Object> profileList(Req r, List<Rec> prs) {
        List<Object> out = new ArrayList<>();
        for (Rec pr : prs) {
            Rec c = r.db.get("companies", pr.get("companyId")), unit = r.db.get("units", pr.get("unitId"));
            out.add(Rec.of(pr.s("role"), Rec.of("ProfileId", pr.get("id"),
                // a profile without a neighbourhood (VISITOR) gets empty company fields: the chooser's parse of this reply skips only "null", its parse of the session copy only ""
                "COMPANY", (c == null ? new Rec() : c).view("companyId=id cloudCompanyId companyType=PropertyType companyName=CompanyName companyLogo=Logo"),
                // the unit as the app keeps it in its session: "unit,block/street"
                "UNIT", unit == null ? "null" : Rec.of("unitId", unit.get("id"), "unit", unit.s("unit") + "," + r.db.get("blocks", unit.get("blockId")).s("name")))));
        }
        return out;
    }

    /** A user's active profiles. */
    static List<Rec> profiles(Req r, int userId) {
        return r.db.where("profiles", x -> x.i("userId") == userId && x.s("status").equals("A"));
    }

    static Rec userByEmail(Req r, String email) {
        return email.isEmpty() ? null : r.db.first("users", x -> x.s("email").equalsIgnoreCase(email.trim()));
    }

    /** The pending (not yet activated) unit profile matching p, or the failure the activation screens show. */
    private static Rec pending(Req r, java.util.function.Predicate<Rec> p) {
        Rec pr = r.db.first("profiles", x -> x.s("status").equals("P") && p.test(x));
        if (pr == null) throw new Fail("Invalid activation code.");
        Rec c = r.db.get("companies", pr.get("companyId"));
        if (c != null && !c.s("belongsTo").isEmpty() && !c.s("belongsTo").equals("INB"))
            throw new Fail("NOT_BELONGS", Json.write(Rec.of("belongsTo", c.s("belongsTo"))));
        return pr;
    }

    private static void activate(Req r, Rec pr, Rec u) {
        pr.set("userId", u.get("id"), "status", "A", "activationCode", "", "email", u.s("email"));
        Rec unit = r.db.get("units", pr.get("unitId"));
        if (unit != null && r.has("sOccupancyStatus")) unit.put("status", r.s("sOccupancyStatus"));
        if (pr.i("invitedBy") > 0) r.notify(pr.get("invitedBy"), "RESIDENT_ACTIVATED", pr.get("id"), "Resident activated", u.s("name") + " has joined your unit");
    }

    private static void masterAdmin(Req r, Rec c) {
        Rec u = newUser(r, r.s("sEmail"), "");
        r.db.add("profiles", Rec.of("userId", u.get("id"), "role", "OWNER", "companyId", c.get("id"), "unitId", 0, "relation", "", "status", "A"));
    }

    /** A new account for sEmail / sPassword, or the failure the sign-up screens compare. */
    private static Rec newUser(Req r, String name, String photo) {
        if (userByEmail(r, r.s("sEmail")) != null) throw new Fail("Email already exist.");
        return r.db.add("users", Rec.of("name", name, "email", r.s("sEmail"), "password", Req.pass(r.s("sPassword")), "gender", r.s("sGender"),
            "mobile", r.s("sMobile"), "telephone", "", "nationality", "", "identityType", "", "identityNo", "", "photo", photo, "language", "EN"));
    }

    private static void device(Req r, int userId, int visitorId, int companyId) {
        r.db.remove("devices", d -> d.s("deviceToken").equals(r.s("sDeviceToken")));
        r.db.add("devices", Rec.of("userId", userId, "visitorId", visitorId, "companyId", companyId, "deviceToken", r.s("sDeviceToken"),
            "deviceType", r.s("sDeviceType"), "channel", r.s("sChannel"), "enable", r.s("sEnable"), "deviceModel", r.s("sDeviceModel"), "deviceId", r.s("sDeviceId")));
    }

    // ---- account settings -----------------------------------------------------------------

    private static Object accountSetting(Req r) {
        Rec pr = r.db.get("profiles", r.i("iProfileId"));
        if (pr == null || pr.i("userId") != r.uid()) pr = r.profile();
        Rec c = r.db.get("companies", pr.get("companyId"));
        Rec s = c == null || c.rec("settings") == null ? new Rec() : (Rec) Json.parse(Json.write(c.rec("settings")));
        for (String k : new String[]{"FACILITY", "SMART_LOCK", "EPI_CAMERA", "BLE2", "IADV", "BLE_LIFT", "PANIC", "SYSTEM_ROLE", "MODULE_SETTING",
            "DEFECT_REPORT", "KEY_COLLECTION", "ACCOUNTING", "VISITOR_SETTING", "VISITOR_PASS", "INTERLINK_WITH_HARDWARE", "RESIDENT_SETTING"})
            s.putIfAbsent(k, "null");
        int cid = c == null ? 0 : c.i("id");
        s.put("BLOCK", blocks(r, cid));
        s.put("BLOCK_LEVEL", nul(r.db.where("blocks", b -> b.i("companyId") == cid).stream()
            .map(b -> Rec.of("blockId", b.get("id"), "block", b.s("name"), "level", b.get("levels") == null ? "null" : b.get("levels"))).collect(Collectors.toList())));
        s.put("EMERGENCY_CONTACT", nul(r.db.where("emergencyContacts", e -> e.i("ownerId") == r.uid()).stream()
            .map(e -> e.view("id userid=contactId status linktoken").set("name", r.person(e.get("contactId")).s("name"), "mobile", r.person(e.get("contactId")).s("mobile")))
            .collect(Collectors.toList())));
        Object roles = s.get("SYSTEM_ROLES");
        if (roles instanceof Rec) s.put("SYSTEM_ROLE", ((Rec) roles).containsKey(pr.s("role")) ? ((Rec) roles).get(pr.s("role")) : "null");
        s.remove("SYSTEM_ROLES");
        s.put("KEY_COLLECTION", Rec.of("isApprover", pr.s("kcApprover").equals("Y") ? "Y" : "N"));
        s.put("DEFECT_REPORT", Rec.of("defectAdminRole", pr.s("defectRole"), "AllowOwnerToReport", c == null ? "N" : c.s("allowOwnerToReportDefect")));
        if (s.get("VISITOR_SETTING") instanceof Rec)
            ((Rec) s.get("VISITOR_SETTING")).put("EXTRA_FIELD", nul(r.db.where("extraFields", f -> f.i("companyId") == cid).stream()
                .map(f -> f.view("id name")).collect(Collectors.toList())));
        if (s.get("VISITOR_PASS") instanceof List && c != null)
            s.put("VISITOR_PASS", List.of(Rec.of("available", r.db.first("visitorPasses", v -> v.i("companyId") == cid) != null ? "Y" : "N")));
        return List.of(s);
    }

    /** The BLOCK section: blocks/streets with their units, residents and unit contacts. */
    static Object blocks(Req r, int cid) {
        List<Object> out = new ArrayList<>();
        for (Rec b : r.db.where("blocks", x -> x.i("companyId") == cid)) {
            List<Object> units = new ArrayList<>();
            for (Rec u : r.db.where("units", x -> x.i("blockId") == b.i("id"))) {
                List<Object> people = new ArrayList<>();
                for (Rec pr : r.db.where("profiles", x -> x.i("unitId") == u.i("id") && x.s("status").equals("A"))) {
                    Rec p = r.db.get("users", pr.get("userId"));
                    people.add(Rec.of("residentId", pr.get("userId"), "residentName", p == null ? "" : p.s("name"), "residentType", pr.s("role"),
                        "residentRelation", pr.s("relation"), "residentMobile", p == null ? "" : p.s("mobile")));
                }
                // "status" here is the unit record's (A = active; the key-collection booking takes only those), not its occupancy;
                // Resident stays a list when empty: the walk-in and key-collection screens read it as "resident not found"
                units.add(Rec.of("propertyid", u.get("id"), "unit", u.s("unit"), "status", "A", "homeTel", u.s("homeTel"),
                    "Residents", List.of(Rec.of("Resident", people, "Contact", nul(contacts(r, u))))));
            }
            out.add(Rec.of("blockStreetId", b.get("id"), "type", b.s("type"), "name", b.s("name"), "prefix", b.s("prefix"), "Unit", nul(units)));
        }
        return nul(out);
    }

    /** The unit's main number (its owner's mobile, else the home line; empty contactId: it can't be deleted), then the contacts added to it. */
    static List<Object> contacts(Req r, Rec unit) {
        Rec pr = r.db.first("profiles", x -> x.i("unitId") == unit.i("id") && x.s("relation").equals("OWNER") && x.s("status").equals("A"));
        Rec owner = pr == null ? null : r.db.get("users", pr.get("userId"));
        List<Object> out = new ArrayList<>(List.of(Rec.of("contactId", "", "priority", "1", "name", owner == null ? unit.s("unit") : owner.s("name"), "mobile", owner == null ? unit.s("homeTel") : owner.s("mobile"))));
        r.db.where("unitContacts", x -> x.i("unitId") == unit.i("id")).forEach(x -> out.add(x.view("contactId=id priority name mobile")));
        return out;
    }

    private static List<Object> vehicles(Req r, List<Rec> cars) {
        List<Object> out = new ArrayList<>();
        for (Rec v : cars) {
            List<Object> users = new ArrayList<>();
            for (Object id : v.list("mobileUsers")) users.add(Rec.of("residentId", id, "residentName", r.person(id).s("name")));
            out.add(v.view("vehicleId=id parkingLot vehicleType vehicleNo accessNo usingLPR usingRFID usingBLE rfidNo enable").set("mobileUser", nul(users)));
        }
        return out;
    }

    private static Rec directoryUnit(Req r, Rec u) {
        List<Object> people = new ArrayList<>();
        for (Rec pr : r.db.where("profiles", x -> x.i("unitId") == u.i("id") && x.s("status").equals("A"))) {
            Rec p = r.person(pr.get("userId"));
            people.add(Rec.of("residentId", pr.get("userId"), "residentName", p.s("name"), "residentType", pr.s("role"),
                "residentRelation", pr.s("relation"), "mobile", p.s("mobile"), "gender", p.s("gender"), "photo", p.s("photo")));
        }
        String names = people.stream().map(p -> ((Rec) p).s("residentName")).collect(Collectors.joining(", "));
        return Rec.of("PropertyId", u.get("id"), "UnitNo", u.s("unit"), "Unit", u.s("unit"), "HomeTel", u.s("homeTel"),
            "Resident", people.isEmpty() ? "null" : Json.write(people), "ResidentNames", names);
    }

    /** The neighbourhood named by iCompanyId (a visitor browsing another one), else the session's. */
    private static int company(Req r) {
        return r.has("iCompanyId") ? r.i("iCompanyId") : r.cid();
    }

    /** The session user's unit (residents), or the failure shown when the profile has none. */
    static Rec myUnit(Req r) {
        Rec unit = r.unit();
        if (unit == null) throw new Fail("No unit assigned.");
        return unit;
    }

    /** CONTACT_FOLDER/CONTACT_ONLY or DOCUMENT_FOLDER/DOCUMENT_ONLY of the session's neighbourhood. */
    private static Rec folders(Req r, String kind, String key, String... kwFields) {
        List<Rec> items = r.db.where(kind + "s", x -> x.i("companyId") == r.cid() && r.kw(x, kwFields));
        List<Object> folders = new ArrayList<>(), loose = new ArrayList<>();
        for (Rec f : r.db.where(kind + "Folders", x -> x.i("companyId") == r.cid())) {
            List<Object> in = new ArrayList<>(items.stream().filter(x -> x.i("folderId") == f.i("id")).collect(Collectors.toList()));
            if (!in.isEmpty() || !r.has("sKeyword")) folders.add(Rec.of("FolderId", f.get("id"), "FolderName", f.s("FolderName"), key, nul(in)));
        }
        for (Rec x : items) if (x.i("folderId") == 0) loose.add(x);
        if (folders.isEmpty() && loose.isEmpty()) throw new Fail("No Record");
        return Rec.of(key + "_FOLDER", folders, key + "_ONLY", loose); // the contacts tab reads both as arrays
    }

    private static List<Rec> neighbourhoods(Req r, java.util.function.Predicate<Rec> p) {
        List<Rec> out = new ArrayList<>();
        for (Rec c : r.db.where("companies", x -> x.s("companyType").equals("NEIGHBOURHOOD") && p.test(x))) {
            int units = (int) r.db.t("units").stream().filter(u -> u.i("companyId") == c.i("id")).count();
            boolean owner = r.db.first("profiles", x -> x.i("companyId") == c.i("id") && x.s("role").equals("OWNER") && x.s("status").equals("A")) != null;
            out.add(c.view("CompanyId=id CompanyName CompanyArea CompanyState CompanyCountry PropertyType CompanyStatus CompanyLogo=Logo CompanyLatitude CompanyLongitude")
                .set("CompanyTotalUnit", units, "hasOwner", owner ? "Y" : "N"));
        }
        return out;
    }

    /** The security company serving neighbourhood cid (or with id cid). */
    private static Rec securityCompany(Req r, int cid) {
        Rec c = r.db.get("companies", cid);
        Rec sc = r.db.get("securityCompanies", c != null ? c.get("securityCompanyId") : cid);
        if (sc == null) throw new Fail("No Record");
        sc.put("CompanySecurityGuardNo", r.db.where("profiles", x -> x.i("companyId") == cid && x.s("role").startsWith("SECGUARD") && x.s("status").equals("A")).size());
        return sc;
    }

    /** "null" for an empty list (the app's marker for an absent section), else the list. */
    static Object nul(List<?> l) {
        return l == null || l.isEmpty() ? "null" : l;
    }

    static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < n; k++) b.append(RANDOM.nextInt(10));
        return b.toString();
    }

    static String code(int n) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < n; k++) b.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return b.toString();
    }
}
