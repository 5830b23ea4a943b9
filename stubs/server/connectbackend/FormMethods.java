// Stand-in for the app's back end, written for tests and local runs: the web methods of forms
// and workflows: folders, processes, form records, workflow packets, inbox and sent items,
// fulfillment buckets and shopping carts.
package connectbackend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import connectbackend.BackEndServer.Call;
import connectbackend.BackEndServer.Kind;
import connectbackend.BackEndServer.Registry;

/**
 * A process (a form of the catalog) is filled in as a record owned by a user. While "Unrouted" the
 * owner edits it; ProcessWFPacket sends it on: it becomes "Routed" to the process's RouteTo user
 * (or "Completed" when there is none) and a track row is made, which the owner sees in
 * GetSentByStatus and the recipient in GetToDoByStatus. The recipient's ProcessWFPacket completes
 * it and files the inbox row as archived (-1). Sign-ups on fulfillment buckets are pending until
 * the owner's form is sent, and lapse after 30 minutes unsent.
 */
final class FormMethods {

    private static final long PENDING_LIFETIME = 30 * 60 * 1000L;

    private FormMethods() {
    }

    static void register(Registry r) {
        r.add("GetFoldersByUser", 1, Kind.TEXT, c -> folders(c, "User"));
        r.add("GetFoldersByAdmin", 1, Kind.TEXT, c -> c.user.optBoolean("IsAdmin") ? folders(c, "Admin") : new JSONArray());
        r.add("GetSmallProcessesByDiv", 7, Kind.TEXT, FormMethods::getSmallProcessesByDiv);
        r.add("GetUnroutedByUserIdAndProcess", 2, Kind.TEXT, c -> unrouted(c, false));
        r.add("GetFreshUnroutedByUserIdAndProcess", 2, Kind.TEXT, c -> unrouted(c, true));
        r.add("GetCanDo", 1, Kind.TEXT, FormMethods::getCanDo);
        r.add("GetWFPacket", 3, Kind.TEXT, FormMethods::getWFPacket);
        r.add("PreviewWFPacket", 3, Kind.TEXT, FormMethods::getWFPacket);
        r.add("GetForm", 3, Kind.TEXT, FormMethods::getForm);
        r.add("GetFormDataRecord", 4, Kind.TEXT, c -> recordPart(c, "Data"));
        r.add("GetFormDataExtra", 4, Kind.TEXT, c -> recordPart(c, "Extra"));
        r.add("UpdateFormDataRecord", 8, Kind.BOOL, FormMethods::updateFormDataRecord);
        r.add("ProcessWFPacket", 2, Kind.TEXT, FormMethods::processWFPacket);
        r.add("GetToDoByStatus", 3, Kind.TEXT, c -> tracks(c, "ToIDEnc", "RecipientStatus"));
        r.add("GetSentByStatus", 3, Kind.TEXT, c -> tracks(c, "FromIDEnc", "SenderStatus"));
        r.add("UpdateToDoStatus", 4, Kind.BOOL, c -> updateTrack(c, "ToIDEnc", "RecipientStatus"));
        r.add("UpdateSentStatus", 4, Kind.BOOL, c -> updateTrack(c, "FromIDEnc", "SenderStatus"));
        r.add("GetBucketDataWithCommitments", 2, Kind.TEXT, c -> buckets(c, true));
        r.add("GetBucket", 2, Kind.TEXT, c -> buckets(c, false));
        r.add("AddCommitment", 5, Kind.BOOL, FormMethods::addCommitment);
        r.add("DeleteCommitment", 2, Kind.BOOL, FormMethods::deleteCommitment);
        r.add("ProcessShoppingCart", 2, Kind.INT, FormMethods::processShoppingCart);
        r.add("GetShoppingCart", 3, Kind.TEXT, FormMethods::getShoppingCart);
    }

    /** Undoes the app's stringByEscapingXML ("&" was sent as "&amp", without semicolon). */
    static String unescapeApp(String text) {
        return text == null ? null
                : text.replace("&gt;", ">").replace("&lt;", "<").replace("&apos;", "'").replace("&amp", "&");
    }

    // ---- folders and processes ----

    private static Object folders(Call c, String kind) {
        JSONArray out = new JSONArray();
        for (JSONObject f : c.store.list("folders")) {
            if (Store.sameOrg(c.user, f) && f.optString("Kind").equalsIgnoreCase(kind)) {
                out.put(Store.copy(f, "FolderID", "FolderName"));
            }
        }
        return out;
    }

    private static boolean canSeeFolder(Call c, JSONObject folder) {
        return folder != null && Store.sameOrg(c.user, folder)
                && (!folder.optString("Kind").equalsIgnoreCase("Admin") || c.user.optBoolean("IsAdmin"));
    }

    /** A process the caller may fill in: its folder is visible and, if it has group tags, one is the caller's. */
    private static boolean canUse(Call c, JSONObject process) {
        if (process == null || !canSeeFolder(c, c.store.find("folders", "FolderID", process.optInt("FolderID")))) {
            return false;
        }
        JSONArray tags = process.optJSONArray("ProcessGroupTags");
        if (tags == null || tags.length() == 0) {
            return true;
        }
        for (JSONObject tag : Store.list(tags)) {
            if (c.store.inGroup(c.user, tag.optString("NextGroupIDEnc"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject processJson(JSONObject p) {
        JSONObject row = Store.copy(p, "ProcessIDEnc", "ProcessTitle");
        Store.put(row, "FormData", Store.text(p.optJSONObject("FormData") == null ? new JSONObject() : p.optJSONObject("FormData")));
        if (p.has("ProcessEnd")) {
            Store.put(row, "ProcessEnd", Store.date(p.optLong("ProcessEnd")));
        }
        JSONArray tags = p.optJSONArray("ProcessGroupTags");
        if (tags != null && tags.length() > 0) {
            Store.put(row, "ProcessGroupTags", tags.toString());
        }
        return row;
    }

    /**
     * GetSmallProcessesByDiv (token, folderID, _, div, _, size, _): the processes of a folder. The
     * two numbers the app sends after the folder (4 and 2) select nothing here.
     */
    private static Object getSmallProcessesByDiv(Call c) {
        JSONObject folder = c.store.find("folders", "FolderID", c.i(1));
        if (!canSeeFolder(c, folder)) {
            return "-1";
        }
        JSONArray out = new JSONArray();
        for (JSONObject p : c.store.list("processes")) {
            if (p.optInt("FolderID") == c.i(1)) {
                out.put(processJson(p));
            }
        }
        return out;
    }

    private static JSONObject newRecord(Call c, JSONObject process) {
        int n = c.store.newInt();
        JSONObject record = new JSONObject();
        Store.put(record, "ProcessRecNumEnc", "prn-" + n);
        Store.put(record, "FormRecordID", "fr-" + n);
        Store.put(record, "ProcessIDEnc", process.optString("ProcessIDEnc"));
        Store.put(record, "OwnerIDEnc", c.userIDEnc());
        Store.put(record, "Status", "Unrouted");
        Store.put(record, "Data", new JSONArray());
        Store.put(record, "Extra", new JSONObject());
        Store.put(record, "Created", Store.now());
        c.store.all("records").put(record);
        return record;
    }

    private static JSONObject unroutedRecord(Call c, JSONObject process, boolean fresh) {
        if (!fresh) {
            JSONObject latest = null;
            for (JSONObject r : c.store.list("records")) {
                if (Store.isUser(c.user, r.optString("OwnerIDEnc")) && r.optString("Status").equals("Unrouted")
                        && r.optString("ProcessIDEnc").equalsIgnoreCase(process.optString("ProcessIDEnc"))
                        && (latest == null || r.optLong("Created") >= latest.optLong("Created"))) {
                    latest = r;
                }
            }
            if (latest != null) {
                return latest;
            }
        }
        return newRecord(c, process);
    }

    /** The caller's record in progress for the process (made if there is none, or always when fresh). */
    private static Object unrouted(Call c, boolean fresh) {
        JSONObject process = c.store.find("processes", "ProcessIDEnc", c.s(1));
        if (!canUse(c, process)) {
            return "-1";
        }
        return unroutedRecord(c, process, fresh).optString("ProcessRecNumEnc");
    }

    /** Service opportunities: the processes marked CanDo, each with the caller's record in progress. */
    private static Object getCanDo(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject p : c.store.list("processes")) {
            if (p.optBoolean("CanDo") && canUse(c, p)) {
                JSONObject row = new JSONObject();
                Store.put(row, "ProcessName", p.optString("ProcessTitle"));
                Store.put(row, "ProcessIDEnc", p.optString("ProcessIDEnc"));
                Store.put(row, "ProcessRecNumEnc", unroutedRecord(c, p, false).optString("ProcessRecNumEnc"));
                out.put(row);
            }
        }
        return out;
    }

    // ---- records and packets ----

    private static JSONObject trackOf(Store store, JSONObject record) {
        return store.find("tracks", "ProcessRecNumEnc", record.optString("ProcessRecNumEnc"));
    }

    private static boolean isOwner(Call c, JSONObject record) {
        return Store.isUser(c.user, record.optString("OwnerIDEnc"));
    }

    private static boolean isRecipient(Call c, JSONObject record) {
        JSONObject track = trackOf(c.store, record);
        return track != null && Store.isUser(c.user, track.optString("ToIDEnc"));
    }

    private static boolean canAccess(Call c, JSONObject record) {
        return record != null && (isOwner(c, record) || isRecipient(c, record));
    }

    private static JSONObject process(Store store, JSONObject record) {
        return store.find("processes", "ProcessIDEnc", record.optString("ProcessIDEnc"));
    }

    /** The process buttons the caller may press on this record now. */
    private static JSONArray buttons(Call c, JSONObject record, JSONObject process) {
        String status = record.optString("Status");
        JSONArray buttons = null;
        if (isOwner(c, record) && status.equals("Unrouted")) {
            buttons = process.optJSONArray("PanelData");
        } else if (isRecipient(c, record) && status.equals("Routed")) {
            buttons = process.optJSONArray("ReviewPanelData");
        }
        return buttons == null ? new JSONArray() : buttons;
    }

    private static JSONObject packet(Call c, JSONObject record) {
        JSONObject process = process(c.store, record);
        JSONObject packet = new JSONObject();
        Store.put(packet, "ProcessRecNumEnc", record.optString("ProcessRecNumEnc"));
        Store.put(packet, "ProcessIDEnc", record.optString("ProcessIDEnc"));
        Store.put(packet, "ProcessName", process.optString("ProcessTitle"));
        Store.put(packet, "FormID", process.optInt("FormID"));
        Store.put(packet, "FormRecordID", record.optString("FormRecordID"));
        Store.put(packet, "RecordStatus", record.optString("Status"));
        Store.put(packet, "PanelData", buttons(c, record, process).toString());
        return packet;
    }

    /** GetWFPacket / PreviewWFPacket (token, processIDEnc or "", processRecNumEnc). */
    private static Object getWFPacket(Call c) {
        JSONObject record = c.store.find("records", "ProcessRecNumEnc", c.s(2));
        if (!canAccess(c, record) || (c.s(1) != null && c.s(1).length() > 0
                && !c.s(1).equalsIgnoreCase(record.optString("ProcessIDEnc")))) {
            return "-1";
        }
        return packet(c, record);
    }

    private static Object getForm(Call c) {
        JSONObject form = c.store.find("forms", "FormID", c.i(1));
        if (form == null || !Store.sameOrg(c.user, form)) {
            return "-1";
        }
        return form.optJSONArray("Objects");
    }

    /** The record with this FormRecordID and form, if the caller may see it. */
    private static JSONObject formRecord(Call c, int formID, String formRecordID) {
        JSONObject record = c.store.find("records", "FormRecordID", formRecordID);
        if (!canAccess(c, record) || process(c.store, record).optInt("FormID") != formID) {
            return null;
        }
        return record;
    }

    /** GetFormDataRecord / GetFormDataExtra (token, formID, _, formRecordID). */
    private static Object recordPart(Call c, String part) {
        JSONObject record = formRecord(c, c.i(1), c.s(3));
        return record == null ? "-1" : record.opt(part);
    }

    /**
     * UpdateFormDataRecord (token, formRecordID, formID, _, 0, _, data, extra): stores the answers
     * [{ObjID, ObjData}] and the extra object (signers by row), both sent app-escaped.
     */
    private static Object updateFormDataRecord(Call c) {
        JSONObject record = formRecord(c, c.i(2), c.s(1));
        JSONArray data = Store.array(unescapeApp(c.s(6)));
        if (record == null || data == null) {
            return false;
        }
        Store.put(record, "Data", data);
        JSONObject extra = Store.object(unescapeApp(c.s(7)));
        if (extra != null) {
            Store.put(record, "Extra", extra);
        }
        return true;
    }

    /**
     * ProcessWFPacket (token, app-escaped packet): the owner sends an unrouted record on, or the
     * recipient completes a routed one. The reply is the packet with ProcessResponse (JSON text
     * with AckMessage and AckImage), or "-1".
     */
    private static Object processWFPacket(Call c) {
        JSONObject sent = Store.object(unescapeApp(c.s(1)));
        JSONObject record = sent == null ? null : c.store.find("records", "ProcessRecNumEnc", sent.optString("ProcessRecNumEnc"));
        if (!canAccess(c, record)) {
            return "-1";
        }
        JSONObject process = process(c.store, record);
        JSONObject ack = new JSONObject();
        if (isOwner(c, record) && record.optString("Status").equals("Unrouted")) {
            long now = Store.now();
            String to = process.optString("RouteTo");
            JSONObject track = new JSONObject();
            Store.put(track, "TrackIDEnc", c.store.newId("trk-"));
            Store.put(track, "ProcessRecNumEnc", record.optString("ProcessRecNumEnc"));
            Store.put(track, "FromIDEnc", c.userIDEnc());
            Store.put(track, "RouteDate", now);
            Store.put(track, "SenderStatus", 1);
            if (to.length() > 0) {
                Store.put(track, "ToIDEnc", to);
                Store.put(track, "RecipientStatus", 1);
                if (process.has("DueDays")) {
                    Store.put(track, "DueDate", now + process.optLong("DueDays") * 86400000L);
                }
            }
            c.store.all("tracks").put(track);
            Store.put(record, "Status", to.length() > 0 ? "Routed" : "Completed");
            commitPendingSignUps(c, process);
            Store.putText(ack, "AckMessage", process.optString("AckMessage"));
            Store.putText(ack, "AckImage", process.optString("AckImage"));
        } else if (isRecipient(c, record) && record.optString("Status").equals("Routed")) {
            Store.put(record, "Status", "Completed");
            Store.put(trackOf(c.store, record), "RecipientStatus", -1);
            Store.putText(ack, "AckMessage", process.optString("ReviewAckMessage"));
            Store.putText(ack, "AckImage", process.optString("AckImage"));
        } else {
            return "-1";
        }
        JSONObject reply = packet(c, record);
        Store.put(reply, "ProcessResponse", ack.toString());
        return reply;
    }

    // ---- inbox and sent items ----

    /** GetToDoByStatus / GetSentByStatus (token, status 1 or -1, _). */
    private static Object tracks(Call c, String userKey, String statusKey) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : c.store.list("tracks")) {
            if (Store.isUser(c.user, t.optString(userKey)) && t.optInt(statusKey) == c.i(1)) {
                rows.add(t);
            }
        }
        rows.sort(Store.newestFirst("RouteDate", "RouteDate"));
        JSONArray out = new JSONArray();
        for (JSONObject t : rows) {
            JSONObject record = c.store.find("records", "ProcessRecNumEnc", t.optString("ProcessRecNumEnc"));
            JSONObject row = Store.copy(t, "TrackIDEnc", "ProcessRecNumEnc");
            Store.put(row, "ProcessIDEnc", record.optString("ProcessIDEnc"));
            Store.put(row, "ProcessName", process(c.store, record).optString("ProcessTitle"));
            Store.put(row, "RouteDate", Store.date(t.optLong("RouteDate")));
            if (userKey.equals("ToIDEnc")) {
                Store.put(row, "NameSentTo", Store.fullName(c.store.userByEnc(t.optString("FromIDEnc"))));
                if (t.has("DueDate")) {
                    Store.put(row, "DueDate", Store.date(t.optLong("DueDate")));
                }
            }
            out.put(row);
        }
        return out;
    }

    /** UpdateToDoStatus / UpdateSentStatus (token, trackIDEnc, 1 or -1, _): files a row as active or archived. */
    private static Object updateTrack(Call c, String userKey, String statusKey) {
        JSONObject track = c.store.find("tracks", "TrackIDEnc", c.s(1));
        int status = c.i(2);
        if (track == null || !Store.isUser(c.user, track.optString(userKey)) || (status != 1 && status != -1)) {
            return false;
        }
        Store.put(track, statusKey, status);
        return true;
    }

    // ---- fulfillment buckets ----

    private static boolean isActive(JSONObject commitment) {
        return commitment.optInt("CommitmentStatus") == 2
                || Store.now() - commitment.optLong("CommitmentDate") < PENDING_LIFETIME;
    }

    private static List<JSONObject> commitments(Store store, String bucketIDEnc) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : store.list("commitments")) {
            if (m.optString("BucketIDEnc").equalsIgnoreCase(bucketIDEnc) && isActive(m)) {
                out.add(m);
            }
        }
        return out;
    }

    private static int committed(Store store, String bucketIDEnc) {
        int sum = 0;
        for (JSONObject m : commitments(store, bucketIDEnc)) {
            sum += m.optInt("CommitmentQty");
        }
        return sum;
    }

    private static JSONObject bucketOf(Call c, String bucketIDEnc) {
        JSONObject bucket = c.store.find("buckets", "BucketIDEnc", bucketIDEnc);
        JSONObject form = bucket == null ? null : c.store.find("forms", "FormID", bucket.optInt("FormID"));
        return Store.sameOrg(c.user, form) ? bucket : null;
    }

    /** GetBucketDataWithCommitments / GetBucket (token, fulfillment ObjGuid): the object's buckets. */
    private static Object buckets(Call c, boolean withCommitments) {
        JSONArray out = new JSONArray();
        for (JSONObject b : c.store.list("buckets")) {
            if (!b.optString("ObjGuid").equalsIgnoreCase(c.s(1)) || bucketOf(c, b.optString("BucketIDEnc")) == null) {
                continue;
            }
            JSONObject row = Store.copy(b, "BucketIDEnc", "Description", "Location", "Comments", "ReqQty", "Duration");
            Store.put(row, "CommitQty", committed(c.store, b.optString("BucketIDEnc")));
            if (b.has("DateStart")) {
                Store.put(row, "DateStart", Store.date(b.optLong("DateStart")));
            }
            if (withCommitments) {
                JSONArray list = new JSONArray();
                for (JSONObject m : commitments(c.store, b.optString("BucketIDEnc"))) {
                    JSONObject item = Store.copy(m, "CommitmentIDEnc", "CommitmentStatus", "CommitmentQty");
                    Store.put(item, "CommitmentData", Store.fullName(c.store.userByEnc(m.optString("UserIDEnc"))));
                    Store.put(item, "CommitmentDate", Store.date(m.optLong("CommitmentDate")));
                    Store.put(item, "CommitmentOwner", String.valueOf(Store.isUser(c.user, m.optString("UserIDEnc"))));
                    Store.putText(item, "Comments", m.optString("Comments"));
                    list.put(item);
                }
                Store.put(row, "CommitmentList", list);
            }
            out.put(row);
        }
        return out;
    }

    /** AddCommitment (token, bucketIDEnc, comment, quantity, _): a pending sign-up, if the bucket has room. */
    private static Object addCommitment(Call c) {
        JSONObject bucket = bucketOf(c, c.s(1));
        int quantity = c.i(3);
        if (bucket == null || quantity < 1 || committed(c.store, c.s(1)) + quantity > bucket.optInt("ReqQty")) {
            return false;
        }
        JSONObject commitment = new JSONObject();
        Store.put(commitment, "CommitmentIDEnc", c.store.newId("cmt-"));
        Store.put(commitment, "BucketIDEnc", bucket.optString("BucketIDEnc"));
        Store.put(commitment, "UserIDEnc", c.userIDEnc());
        Store.put(commitment, "CommitmentQty", quantity);
        Store.put(commitment, "CommitmentStatus", 1);
        Store.put(commitment, "CommitmentDate", Store.now());
        Store.putText(commitment, "Comments", c.s(2));
        c.store.all("commitments").put(commitment);
        return true;
    }

    private static Object deleteCommitment(Call c) {
        JSONObject commitment = c.store.find("commitments", "CommitmentIDEnc", c.s(1));
        if (commitment == null || !Store.isUser(c.user, commitment.optString("UserIDEnc"))) {
            return false;
        }
        c.store.remove("commitments", commitment);
        return true;
    }

    /** Sending a form confirms the sender's pending sign-ups on the buckets of that form. */
    private static void commitPendingSignUps(Call c, JSONObject process) {
        for (JSONObject m : c.store.list("commitments")) {
            JSONObject bucket = c.store.find("buckets", "BucketIDEnc", m.optString("BucketIDEnc"));
            if (bucket != null && bucket.optInt("FormID") == process.optInt("FormID")
                    && Store.isUser(c.user, m.optString("UserIDEnc")) && m.optInt("CommitmentStatus") == 1 && isActive(m)) {
                Store.put(m, "CommitmentStatus", 2);
            }
        }
    }

    // ---- shopping carts ----

    /**
     * ProcessShoppingCart (token, packet as plain JSON): stores the packet as an unpaid invoice and
     * returns its cart id, or -1. This stand-in has no payment provider: nothing marks a cart paid.
     */
    private static Object processShoppingCart(Call c) {
        JSONObject packet = Store.object(c.s(1));
        JSONObject record = packet == null ? null : c.store.find("records", "ProcessRecNumEnc", packet.optString("ProcessRecNumEnc"));
        if (!canAccess(c, record)) {
            return -1;
        }
        JSONObject cart = new JSONObject();
        Store.put(cart, "CartID", c.store.newInt());
        Store.put(cart, "OwnerIDEnc", c.userIDEnc());
        Store.put(cart, "ProcessRecNumEnc", record.optString("ProcessRecNumEnc"));
        Store.put(cart, "CartStatus", "Invoiced");
        Store.put(cart, "CartData", packet);
        Store.put(cart, "Created", Store.now());
        c.store.all("carts").put(cart);
        return cart.optInt("CartID");
    }

    /** GetShoppingCart (token, cartID, _): the caller's cart with its packet as JSON text. */
    private static Object getShoppingCart(Call c) {
        JSONObject cart = c.store.find("carts", "CartID", c.i(1));
        if (cart == null || !Store.isUser(c.user, cart.optString("OwnerIDEnc"))) {
            return "-1";
        }
        JSONObject out = Store.copy(cart, "CartID", "CartStatus");
        Store.put(out, "CartData", Store.text(cart.opt("CartData")));
        return out;
    }
}
