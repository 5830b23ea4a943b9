// Stand-in for the app's back end, written for tests and local runs: the web methods of the
// profile screen: the org's profile form, the caller's profile data, open groups and e-mail
// notification preferences.
package connectbackend;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import connectbackend.BackEndServer.Call;
import connectbackend.BackEndServer.Kind;
import connectbackend.BackEndServer.Registry;

/**
 * The profile form is the caller's org's row of profileForms; the data it edits is the user's
 * Profile ([{ObjID, ObjData}], read by GetProfileDataRecord). Open groups are the org's groups with
 * IsOpen, which a user joins and leaves on their own (leaving is RemoveMeFromOpenGroup). The
 * preferences are the user's row of userPrefs ({NotifyBlogPost, NotifyEmailWF, NotifyMessage},
 * values "0" or "1").
 */
final class ProfileMethods {

    private ProfileMethods() {
    }

    static void register(Registry r) {
        r.add("GetProfileForm", 1, Kind.TEXT, ProfileMethods::getProfileForm);
        r.add("UpdateProfileDataRecord", 2, Kind.BOOL, ProfileMethods::updateProfileDataRecord);
        r.add("GetOpenGroups", 1, Kind.TEXT, ProfileMethods::getOpenGroups);
        r.add("AddMeToOpenGroup", 2, Kind.BOOL, ProfileMethods::addMeToOpenGroup);
        r.add("GetUserPrefs", 1, Kind.TEXT, ProfileMethods::getUserPrefs);
        r.add("UpdateUserPrefs", 2, Kind.BOOL, ProfileMethods::updateUserPrefs);
    }

    /** GetProfileForm (token): the form elements of the caller's org's profile form. */
    private static Object getProfileForm(Call c) {
        JSONObject form = c.store.find("profileForms", "OrgID", c.user.optInt("OrgID"));
        return form == null ? new JSONArray() : form.optJSONArray("Objects");
    }

    /**
     * UpdateProfileDataRecord (token, app-escaped [{ObjID, ObjData}]): each ObjData sent replaces
     * the stored one of its ObjID; an ObjID not stored yet is added.
     */
    private static Object updateProfileDataRecord(Call c) {
        JSONArray sent = Store.array(FormMethods.unescapeApp(c.s(1)));
        if (sent == null) {
            return false;
        }
        JSONArray profile = c.user.optJSONArray("Profile");
        if (profile == null) {
            profile = new JSONArray();
            Store.put(c.user, "Profile", profile);
        }
        for (JSONObject item : Store.list(sent)) {
            JSONObject stored = null;
            for (JSONObject o : Store.list(profile)) {
                if (o.optString("ObjID").equalsIgnoreCase(item.optString("ObjID"))) {
                    stored = o;
                }
            }
            if (stored == null) {
                stored = Store.put(new JSONObject(), "ObjID", item.optString("ObjID"));
                profile.put(stored);
            }
            Store.put(stored, "ObjData", item.optString("ObjData"));
        }
        return true;
    }

    private static boolean isOpen(Call c, JSONObject group) {
        return group != null && group.optBoolean("IsOpen") && Store.sameOrg(c.user, group);
    }

    /** GetOpenGroups (token): [{GroupIDEnc, Description}] of the groups of the caller's org open to all. */
    private static Object getOpenGroups(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject g : c.store.list("groups")) {
            if (isOpen(c, g)) {
                out.put(Store.copy(g, "GroupIDEnc", "Description"));
            }
        }
        return out;
    }

    /** AddMeToOpenGroup (token, groupIDEnc): joins an open group; false when not open or already in. */
    private static Object addMeToOpenGroup(Call c) {
        JSONObject group = c.store.group(c.s(1));
        return isOpen(c, group) && Store.addMember(group, c.userIDEnc());
    }

    /** GetUserPrefs (token): the caller's preferences ({} when none are stored). */
    private static Object getUserPrefs(Call c) {
        JSONObject row = c.store.find("userPrefs", "UserIDEnc", c.userIDEnc());
        return row == null ? new JSONObject() : row.optJSONObject("Prefs");
    }

    /** UpdateUserPrefs (token, app-escaped {key: "0"/"1"}): each value sent replaces the stored one. */
    private static Object updateUserPrefs(Call c) {
        JSONObject sent = Store.object(FormMethods.unescapeApp(c.s(1)));
        if (sent == null) {
            return false;
        }
        JSONObject row = c.store.find("userPrefs", "UserIDEnc", c.userIDEnc());
        if (row == null) {
            row = Store.put(new JSONObject(), "UserIDEnc", c.userIDEnc());
            Store.put(row, "Prefs", new JSONObject());
            c.store.all("userPrefs").put(row);
        }
        JSONObject stored = row.optJSONObject("Prefs");
        for (Iterator<String> it = sent.keys(); it.hasNext(); ) {
            String key = it.next();
            Store.put(stored, key, sent.optString(key));
        }
        return true;
    }
}
