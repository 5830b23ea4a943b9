// Stand-in for the app's back end, written for tests and local runs: the data that the web
// methods read and change, loaded from the seed on the class path.
package connectbackend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All stored data as one JSON tree (the seed's shape: arrays of users, groups, blogs, posts,
 * notifications, messages, forms, processes, records, tracks, buckets, commitments, carts and a
 * map of images). Dates are kept as epoch milliseconds; in the seed a date may also be written as
 * "now", "now-2d", "now+3h" or "now-45m", resolved when the seed is loaded.
 */
final class Store {

    private static final Pattern RELATIVE_DATE = Pattern.compile("now(?:([+-])(\\d+)([dhm]))?");

    final JSONObject root;
    private int nextId;

    private Store(JSONObject root) {
        this.root = root;
        this.nextId = root.optInt("NextID", 10000);
    }

    /** A fresh copy of the seed resource /connectbackend/seed.json. */
    static Store load() throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("/connectbackend/seed.json")) {
            if (in == null) {
                throw new IOException("seed /connectbackend/seed.json not on the class path");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject root = new JSONObject(bytes.toString("UTF-8"));
            resolveDates(root, System.currentTimeMillis());
            return new Store(root);
        } catch (JSONException e) {
            throw new IOException("seed is not valid JSON: " + e.getMessage(), e);
        }
    }

    private static Object resolve(Object value, long now) throws JSONException {
        if (value instanceof JSONObject) {
            resolveDates((JSONObject) value, now);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                array.put(i, resolve(array.get(i), now));
            }
        } else if (value instanceof String) {
            Matcher m = RELATIVE_DATE.matcher((String) value);
            if (m.matches()) {
                long offset = 0;
                if (m.group(1) != null) {
                    long unit = m.group(3).equals("d") ? 86400000L : m.group(3).equals("h") ? 3600000L : 60000L;
                    offset = Long.parseLong(m.group(2)) * unit * (m.group(1).equals("-") ? -1 : 1);
                }
                return now + offset;
            }
        }
        return value;
    }

    private static void resolveDates(JSONObject object, long now) throws JSONException {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        for (String key : keys) {
            object.put(key, resolve(object.get(key), now));
        }
    }

    // ---- ids and dates ----

    int newInt() {
        return nextId++;
    }

    String newId(String prefix) {
        return prefix + nextId++;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /** The wire form of a stored date: "/Date(<ms>)/". */
    static String date(long ms) {
        return "/Date(" + ms + ")/";
    }

    // ---- collections ----

    JSONArray all(String collection) {
        JSONArray array = root.optJSONArray(collection);
        if (array == null) {
            array = new JSONArray();
            put(root, collection, array);
        }
        return array;
    }

    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                out.add(o);
            }
        }
        return out;
    }

    List<JSONObject> list(String collection) {
        return list(all(collection));
    }

    /** First row of the collection whose key equals value (numbers by value, text ignoring case). */
    JSONObject find(String collection, String key, Object value) {
        for (JSONObject o : list(collection)) {
            if (same(o.opt(key), value)) {
                return o;
            }
        }
        return null;
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return String.valueOf(a).equalsIgnoreCase(String.valueOf(b));
    }

    void remove(String collection, JSONObject row) {
        JSONArray array = all(collection);
        for (int i = 0; i < array.length(); i++) {
            if (array.opt(i) == row) {
                array.remove(i);
                return;
            }
        }
    }

    /** A page [start, start+count) of rows; a negative start or count gives an empty page. */
    static <T> List<T> page(List<T> rows, int start, int count) {
        if (start < 0 || count <= 0 || start >= rows.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(rows.subList(start, Math.min(rows.size(), start + count)));
    }

    /** Newest first by the date key, then by the id key descending. */
    static Comparator<JSONObject> newestFirst(String dateKey, String idKey) {
        return (a, b) -> {
            int c = Long.compare(b.optLong(dateKey), a.optLong(dateKey));
            return c != 0 ? c : Long.compare(b.optLong(idKey), a.optLong(idKey));
        };
    }

    // ---- users and groups ----

    JSONObject userByToken(String token) {
        return token == null ? null : find("users", "TokenID", token);
    }

    JSONObject userByEnc(String userIDEnc) {
        return userIDEnc == null ? null : find("users", "UserIDEnc", userIDEnc);
    }

    static String enc(JSONObject user) {
        return user.optString("UserIDEnc");
    }

    static boolean isUser(JSONObject user, String userIDEnc) {
        return userIDEnc != null && enc(user).equalsIgnoreCase(userIDEnc);
    }

    static String fullName(JSONObject user) {
        return user == null ? "" : (user.optString("FirstName") + " " + user.optString("LastName")).trim();
    }

    /** "Last, First", the form the messaging screens split on the comma. */
    static String lastFirst(JSONObject user) {
        return user == null ? "" : user.optString("LastName") + ", " + user.optString("FirstName");
    }

    static boolean sameOrg(JSONObject a, JSONObject b) {
        return a != null && b != null && a.optInt("OrgID") == b.optInt("OrgID");
    }

    JSONObject group(String groupIDEnc) {
        return groupIDEnc == null ? null : find("groups", "GroupIDEnc", groupIDEnc);
    }

    static boolean isMember(JSONObject group, String userIDEnc) {
        return group != null && indexOf(group.optJSONArray("Members"), userIDEnc) >= 0;
    }

    boolean inGroup(JSONObject user, String groupIDEnc) {
        return isMember(group(groupIDEnc), enc(user));
    }

    static int indexOf(JSONArray array, String text) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equalsIgnoreCase(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Adds the user to the group; false when already a member. */
    static boolean addMember(JSONObject group, String userIDEnc) {
        if (isMember(group, userIDEnc)) {
            return false;
        }
        JSONArray members = group.optJSONArray("Members");
        if (members == null) {
            members = new JSONArray();
            put(group, "Members", members);
        }
        members.put(userIDEnc);
        return true;
    }

    /** Removes the user from the group; false when not a member. */
    static boolean removeMember(JSONObject group, String userIDEnc) {
        int i = group == null ? -1 : indexOf(group.optJSONArray("Members"), userIDEnc);
        if (i < 0) {
            return false;
        }
        group.optJSONArray("Members").remove(i);
        return true;
    }

    // ---- JSON helpers ----

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Puts a text value only when it is non-empty, so absent values stay absent keys. */
    static void putText(JSONObject o, String key, String value) {
        if (value != null && value.length() > 0) {
            put(o, key, value);
        }
    }

    /** Copies the listed keys that the source has. */
    static JSONObject copy(JSONObject from, String... keys) {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            if (from.has(key) && !from.isNull(key)) {
                put(out, key, from.opt(key));
            }
        }
        return out;
    }

    /** A value that travels as JSON text (BlogData, PostContent, FormData ...): objects as text. */
    static String text(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        return value.toString();
    }

    static JSONObject object(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    static JSONArray array(String text) {
        try {
            return new JSONArray(text);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /** Deep copy of a stored object, so a reply never shares rows with the store. */
    static JSONObject clone(JSONObject o) {
        return object(o.toString());
    }
}
