// Stand-in for the app's back end, written for tests and local runs: the web methods of the login
// screen, which take no token: logging in, asking for a password by email, registering.
package connectbackend;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import connectbackend.BackEndServer.Call;
import connectbackend.BackEndServer.Kind;
import connectbackend.BackEndServer.Registry;

/**
 * A user logs in with the stored UserName (ignoring case) and Password. A user's primary email is
 * the profile value 00000000-0000-0000-0000-000000000002. A registration gives the new user a
 * password; it and a password request "send" the user's password the way this stand-in keeps its
 * mail: as a record of the address and the password in the collection mail (nothing is sent).
 */
final class AccountMethods {

    static final String PRIMARY_EMAIL = "00000000-0000-0000-0000-000000000002";
    private static final String FIRST_NAME = "00000000-0000-0000-0000-000000000001";

    private AccountMethods() {
    }

    static void register(Registry r) {
        r.addOpen("AuthenticateUser", 2, Kind.TEXT, AccountMethods::authenticateUser);
        r.addOpen("RequestPasswordWithEmail", 3, Kind.BOOL, AccountMethods::requestPasswordWithEmail);
        r.addOpen("OpenRegistration", 6, Kind.TEXT, AccountMethods::openRegistration);
    }

    /** AuthenticateUser (user name, password): the user's token, or "-1" when refused. */
    private static Object authenticateUser(Call c) {
        JSONObject user = c.store.find("users", "UserName", c.s(0));
        if (user == null || c.s(1) == null || c.s(1).isEmpty() || !c.s(1).equals(user.optString("Password"))) {
            return "-1";
        }
        return user.optString("TokenID");
    }

    /** The user of the organisation whose primary email is email (ignoring case), or null. */
    static JSONObject userByEmail(Store store, int orgID, String email) {
        for (JSONObject u : store.list("users")) {
            if (u.optInt("OrgID") != orgID) {
                continue;
            }
            for (JSONObject field : Store.list(u.optJSONArray("Profile"))) {
                if (field.optString("ObjID").equals(PRIMARY_EMAIL) && field.optString("ObjData").equalsIgnoreCase(email)) {
                    return u;
                }
            }
        }
        return null;
    }

    /** RequestPasswordWithEmail (email, OrgID, specified): true, and the password mailed, for a known email. */
    private static Object requestPasswordWithEmail(Call c) {
        JSONObject user = userByEmail(c.store, c.i(1), c.s(0));
        if (user == null) {
            return false;
        }
        mailPassword(c.store, c.s(0), user);
        return true;
    }

    private static void mailPassword(Store store, String email, JSONObject user) {
        JSONObject mail = new JSONObject();
        Store.put(mail, "To", email);
        Store.put(mail, "UserIDEnc", Store.enc(user));
        Store.put(mail, "Password", user.optString("Password"));
        Store.put(mail, "SentDate", Store.now());
        store.all("mail").put(mail);
    }

    /**
     * OpenRegistration (email, OrgID, specified, last, first, middle initial): a new user of the
     * organisation with a new password, mailed to it, and logged in: its token. "-1" for an unknown
     * organisation or an email in use.
     */
    private static Object openRegistration(Call c) {
        String email = c.s(0);
        int orgID = c.i(1);
        if (email == null || c.store.find("orgs", "OrgID", orgID) == null || userByEmail(c.store, orgID, email) != null
                || c.store.find("users", "UserName", email) != null) {
            return "-1";
        }
        JSONObject user = new JSONObject();
        Store.put(user, "UserIDEnc", c.store.newId("enc-"));
        Store.put(user, "TokenID", c.store.newId("tok-"));
        Store.put(user, "UserName", email);
        Store.put(user, "Password", UUID.randomUUID().toString().substring(0, 8));
        Store.put(user, "FirstName", c.s(4));
        Store.put(user, "LastName", c.s(3));
        Store.putText(user, "MidInitial", c.s(5));
        Store.put(user, "OrgID", orgID);
        Store.put(user, "IsAdmin", false);
        Store.put(user, "UserStatus", 1);
        JSONArray profile = new JSONArray();
        profile.put(field(FIRST_NAME, c.s(4)));
        profile.put(field(PRIMARY_EMAIL, email));
        Store.put(user, "Profile", profile);
        c.store.all("users").put(user);
        mailPassword(c.store, email, user);
        return user.optString("TokenID");
    }

    private static JSONObject field(String objID, String objData) {
        JSONObject field = new JSONObject();
        Store.put(field, "ObjID", objID);
        Store.put(field, "ObjData", objData == null ? "" : objData);
        return field;
    }
}
