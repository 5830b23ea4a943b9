// Stand-in for the app's back end, written for tests and local runs: the web methods of the
// organisation, its users and groups, blogs and posts, discussion forums, notifications, messages
// and images.
package connectbackend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import connectbackend.BackEndServer.Call;
import connectbackend.BackEndServer.Kind;
import connectbackend.BackEndServer.Registry;

final class SocialMethods {

    private SocialMethods() {
    }

    static void register(Registry r) {
        // organisation and users
        r.add("GetUserOrg", 1, Kind.INT, c -> c.user.optInt("OrgID"));
        r.addOpen("GetOrgConfig", 2, Kind.TEXT, SocialMethods::getOrgConfig);
        r.add("GetOrgFeatures", 1, Kind.TEXT, SocialMethods::getOrgFeatures);
        r.add("GetUserIDEnc", 1, Kind.TEXT, Call::userIDEnc);
        r.add("GetUser", 2, Kind.TEXT, SocialMethods::getUser);
        r.add("GetProfileDataRecord", 1, Kind.TEXT, c -> arrayOrEmpty(c.user.optJSONArray("Profile")));
        r.add("IsUserAdmin", 1, Kind.BOOL, c -> c.user.optBoolean("IsAdmin"));
        r.add("GetAdminMessageUsers", 1, Kind.TEXT, SocialMethods::getAdminMessageUsers);
        r.add("GetOrgGroups", 1, Kind.TEXT, SocialMethods::getOrgGroups);
        r.add("GetGroupUsers", 2, Kind.TEXT, SocialMethods::getGroupUsers);
        r.add("GetMyGroups", 1, Kind.TEXT, SocialMethods::getMyGroups);
        // blogs and posts
        r.add("GetUserOrgBlogs", 1, Kind.TEXT, c -> blogs(c, b -> !isPublic(b)));
        r.add("GetPublicUserBlogs", 2, Kind.TEXT, c -> blogs(c, b -> isPublic(b) && b.optString("Public").equalsIgnoreCase(c.s(1))));
        r.add("GetUserDiscussionForumsBlogs", 1, Kind.TEXT, c -> blogs(c, b -> !isPublic(b) && isForum(b)));
        r.add("GetBlog", 7, Kind.TEXT, c -> getBlog(c, false));
        r.add("GetBlogAlpha", 7, Kind.TEXT, c -> getBlog(c, true));
        r.add("GetBlogPosts", 2, Kind.TEXT, SocialMethods::getBlogPosts);
        r.add("GetBlogFeed", 5, Kind.TEXT, SocialMethods::getBlogFeed);
        r.add("GetBlogPost", 3, Kind.TEXT, SocialMethods::getBlogPost);
        r.add("GetPostParentComments", 7, Kind.TEXT, SocialMethods::getPostParentComments);
        r.add("AuditOpenBlogPost", 3, Kind.BOOL, SocialMethods::auditOpenBlogPost);
        r.add("AddBlogPost", 10, Kind.INT, SocialMethods::addBlogPost);
        r.add("AddPostComments", 10, Kind.INT, SocialMethods::addPostComments);
        // discussion forums
        r.add("GetModeratorDiscussionForumGroupUsersPending", 3, Kind.TEXT, c -> forumUsers(c, "PendingGroupIDEnc"));
        r.add("GetModeratorDiscussionForumGroupUsersMembers", 3, Kind.TEXT, c -> forumUsers(c, "MemberGroupIDEnc"));
        r.add("ApproveDiscussionForumPendingUser", 5, Kind.BOOL, SocialMethods::approvePendingUser);
        r.add("RemoveDiscussionForumJoinedUser", 5, Kind.BOOL, SocialMethods::removeForumUser);
        r.add("RemoveMeFromOpenGroup", 2, Kind.BOOL, SocialMethods::removeMeFromOpenGroup);
        r.add("AddUserToPendingDiscussionForumGroup", 4, Kind.BOOL, SocialMethods::addUserToPending);
        // notifications
        r.add("GetNotifications", 1, Kind.TEXT, SocialMethods::getNotifications);
        r.add("ChangeNotificationStatus", 5, Kind.BOOL, SocialMethods::changeNotificationStatus);
        r.add("ClearNewNotifications", 1, Kind.BOOL, SocialMethods::clearNewNotifications);
        // messages
        r.add("GetMyMessageStreams", 1, Kind.TEXT, SocialMethods::getMyMessageStreams);
        r.add("GetMessageStream", 6, Kind.TEXT, c -> messageStream(c, c.i(2), c.i(4), false));
        r.add("GetUnreadMessageStream", 2, Kind.TEXT, c -> messageStream(c, 0, Integer.MAX_VALUE, true));
        r.add("AddMessage", 6, Kind.BOOL, SocialMethods::addMessage);
        // binary data: pictures, attachments
        r.add("GetImage", 2, Kind.IMAGE, c -> c.s(1) == null ? null : c.store.root.optJSONObject("images").optString(c.s(1), null));
        r.add("UploadImage", 2, Kind.TEXT, SocialMethods::uploadImage);
    }

    static JSONArray arrayOrEmpty(JSONArray a) {
        return a == null ? new JSONArray() : a;
    }

    // ---- organisation and users ----

    private static Object getOrgConfig(Call c) {
        JSONObject org = c.store.find("orgs", "OrgID", c.i(0));
        if (org == null) {
            return "-1";
        }
        JSONObject config = Store.clone(org.optJSONObject("Config"));
        if (config.has("MenuDefinition")) {
            Store.put(config, "MenuDefinition", Store.text(config.opt("MenuDefinition")));
        }
        return config;
    }

    private static Object getOrgFeatures(Call c) {
        JSONObject org = c.store.find("orgs", "OrgID", c.user.optInt("OrgID"));
        JSONArray out = new JSONArray();
        for (JSONObject feature : Store.list(org == null ? null : org.optJSONArray("Features"))) {
            JSONObject f = Store.clone(feature);
            if (f.has("GroupFeatureData")) {
                Store.put(f, "GroupFeatureData", Store.text(f.opt("GroupFeatureData")));
            }
            out.put(f);
        }
        return out;
    }

    private static Object getUser(Call c) {
        JSONObject other = c.store.userByEnc(c.s(1));
        if (!Store.sameOrg(c.user, other)) {
            return "-1";
        }
        JSONObject out = Store.copy(other, "UserIDEnc", "FirstName", "LastName");
        Store.putText(out, "ImageID", other.optString("ImageID"));
        return out;
    }

    private static JSONObject userRow(JSONObject user) {
        JSONObject row = new JSONObject();
        Store.put(row, "UserIDEnc", Store.enc(user));
        Store.put(row, "Description", Store.lastFirst(user));
        Store.put(row, "UserStatus", user.optInt("UserStatus", 1));
        return row;
    }

    private static Object getAdminMessageUsers(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject u : c.store.list("users")) {
            if (Store.sameOrg(c.user, u) && u.optBoolean("IsAdmin") && u != c.user) {
                out.put(userRow(u));
            }
        }
        return out;
    }

    private static Object getOrgGroups(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject g : c.store.list("groups")) {
            if (Store.sameOrg(c.user, g)) {
                out.put(Store.copy(g, "GroupIDEnc", "Description", "GroupType"));
            }
        }
        return out;
    }

    private static Object getGroupUsers(Call c) {
        JSONObject group = c.store.group(c.s(1));
        if (!Store.sameOrg(c.user, group)) {
            return "-1";
        }
        JSONArray out = new JSONArray();
        for (JSONObject u : c.store.list("users")) {
            if (Store.isMember(group, Store.enc(u))) {
                out.put(userRow(u));
            }
        }
        return out;
    }

    /** Every group the caller is in, pending forum groups included; GroupType as {TypeID}. */
    private static Object getMyGroups(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject g : c.store.list("groups")) {
            if (Store.isMember(g, c.userIDEnc())) {
                JSONObject row = Store.copy(g, "GroupIDEnc", "Description");
                Store.put(row, "GroupType", Store.put(new JSONObject(), "TypeID", g.optInt("GroupType")));
                out.put(row);
            }
        }
        return out;
    }

    // ---- blogs ----

    private interface BlogFilter {
        boolean keep(JSONObject blog);
    }

    static boolean isPublic(JSONObject blog) {
        return blog.optString("Public").length() > 0;
    }

    static boolean isForum(JSONObject blog) {
        return blog.optInt("BlogType") == 27;
    }

    static JSONObject blogData(JSONObject blog) {
        JSONObject data = blog.optJSONObject("BlogData");
        return data == null ? new JSONObject() : data;
    }

    private static Object blogs(Call c, BlogFilter filter) {
        JSONArray out = new JSONArray();
        for (JSONObject b : c.store.list("blogs")) {
            if (Store.sameOrg(c.user, b) && filter.keep(b)) {
                JSONObject row = Store.copy(b, "BlogID", "BlogType", "BlogDesc", "FeatureGroupID");
                Store.put(row, "BlogData", Store.text(blogData(b)));
                out.put(row);
            }
        }
        return out;
    }

    static boolean isModerator(JSONObject user, JSONObject blog) {
        return Store.isUser(user, blogData(blog).optString("ModeratorIDEnc"));
    }

    /** A blog of the caller's organisation; a forum's posts only for its members and moderator. */
    static boolean canRead(Store store, JSONObject user, JSONObject blog) {
        if (!Store.sameOrg(user, blog)) {
            return false;
        }
        return !isForum(blog) || isModerator(user, blog) || store.inGroup(user, blogData(blog).optString("MemberGroupIDEnc"));
    }

    private static JSONObject readableBlog(Call c, int blogID) {
        JSONObject blog = c.store.find("blogs", "BlogID", blogID);
        return blog != null && canRead(c.store, c.user, blog) ? blog : null;
    }

    /** A top-level post the caller may read, or null. */
    private static JSONObject readablePost(Call c, int postID) {
        JSONObject post = c.store.find("posts", "PostID", postID);
        if (post == null || post.has("ParentPostID")) {
            return null;
        }
        return readableBlog(c, post.optInt("BlogID")) == null ? null : post;
    }

    private static List<JSONObject> topPosts(Store store, int blogID) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : store.list("posts")) {
            if (!p.has("ParentPostID") && p.optInt("BlogID") == blogID) {
                out.add(p);
            }
        }
        return out;
    }

    private static List<JSONObject> children(Store store, int postID) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : store.list("posts")) {
            if (p.has("ParentPostID") && p.optInt("ParentPostID") == postID) {
                out.add(p);
            }
        }
        return out;
    }

    /** A comment or like as the app reads it: its text in PostContent (and PostTitle if any). */
    private static JSONObject commentJson(JSONObject comment) {
        JSONObject out = Store.copy(comment, "PostID", "ParentPostID", "PostType");
        Store.put(out, "PostContent", Store.text(comment.opt("PostContent")));
        Store.putText(out, "PostTitle", comment.optString("PostTitle"));
        Store.put(out, "UserIDEncrypted", comment.optString("UserIDEncrypted"));
        Store.put(out, "PostDate", Store.date(comment.optLong("PostDate")));
        return out;
    }

    /** A post as the app reads it: PostContent as JSON text, Images and Comments always present. */
    private static JSONObject postJson(Store store, JSONObject post) {
        JSONObject out = Store.copy(post, "PostID", "BlogID", "PostType", "PostTitle");
        Store.putText(out, "PostURL", post.optString("PostURL"));
        Store.put(out, "PostHeight", post.optInt("PostHeight"));
        Store.put(out, "PostDate", Store.date(post.optLong("PostDate")));
        Store.put(out, "UserIDEncrypted", post.optString("UserIDEncrypted"));
        Store.put(out, "PostContent", post.has("PostContent") ? Store.text(post.opt("PostContent")) : "{}");
        Store.put(out, "Images", post.optJSONArray("Images") == null ? new JSONArray() : post.optJSONArray("Images"));
        List<JSONObject> comments = children(store, post.optInt("PostID"));
        comments.sort(Store.newestFirst("PostDate", "PostID").reversed());
        JSONArray list = new JSONArray();
        for (JSONObject comment : comments) {
            list.put(commentJson(comment));
        }
        Store.put(out, "Comments", list);
        return out;
    }

    private static JSONArray postsJson(Store store, List<JSONObject> posts) {
        JSONArray out = new JSONArray();
        for (JSONObject p : posts) {
            out.put(postJson(store, p));
        }
        return out;
    }

    /** GetBlog / GetBlogAlpha (token, blogID, _, start, _, count, _): newest first, or by title. */
    private static Object getBlog(Call c, boolean alphabetical) {
        JSONObject blog = readableBlog(c, c.i(1));
        if (blog == null) {
            return "-1";
        }
        List<JSONObject> posts = topPosts(c.store, c.i(1));
        posts.sort(alphabetical
                ? Comparator.comparing((JSONObject p) -> p.optString("PostTitle").toLowerCase()).thenComparing(p -> p.optInt("PostID"))
                : Store.newestFirst("PostDate", "PostID"));
        return postsJson(c.store, Store.page(posts, c.i(3), c.i(5)));
    }

    /** GetBlogPosts (token, SubBlogPosts): the posts listed, ids separated by commas or spaces. */
    private static Object getBlogPosts(Call c) {
        List<JSONObject> posts = new ArrayList<>();
        for (String id : String.valueOf(c.s(1)).split("[,;\\s]+")) {
            if (id.matches("\\d+")) {
                JSONObject post = readablePost(c, Integer.parseInt(id));
                if (post != null) {
                    posts.add(post);
                }
            }
        }
        return postsJson(c.store, posts);
    }

    /** GetBlogFeed (token, start, _, count, _): newest posts of the organisation's news and social blogs. */
    private static Object getBlogFeed(Call c) {
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject blog : c.store.list("blogs")) {
            if (Store.sameOrg(c.user, blog) && !isPublic(blog) && blog.optBoolean("InFeed", true)) {
                posts.addAll(topPosts(c.store, blog.optInt("BlogID")));
            }
        }
        posts.sort(Store.newestFirst("PostDate", "PostID"));
        return postsJson(c.store, Store.page(posts, c.i(1), c.i(3)));
    }

    private static Object getBlogPost(Call c) {
        JSONObject post = readablePost(c, c.i(1));
        return post == null ? "-1" : postJson(c.store, post);
    }

    /** GetPostParentComments (token, postID, _, start, _, count, _): comments, newest first. */
    private static Object getPostParentComments(Call c) {
        if (readablePost(c, c.i(1)) == null) {
            return "-1";
        }
        List<JSONObject> comments = new ArrayList<>();
        for (JSONObject comment : children(c.store, c.i(1))) {
            if (comment.optInt("PostType") == 2) {
                comments.add(comment);
            }
        }
        comments.sort(Store.newestFirst("PostDate", "PostID"));
        JSONArray out = new JSONArray();
        for (JSONObject comment : Store.page(comments, c.i(3), c.i(5))) {
            out.put(commentJson(comment));
        }
        return out;
    }

    private static Object auditOpenBlogPost(Call c) {
        if (readablePost(c, c.i(1)) == null) {
            return false;
        }
        JSONObject audit = new JSONObject();
        Store.put(audit, "PostID", c.i(1));
        Store.put(audit, "UserIDEnc", c.userIDEnc());
        Store.put(audit, "AuditDate", Store.now());
        c.store.all("audits").put(audit);
        return true;
    }

    /**
     * AddBlogPost (token, blogID, _, height, _, type, _, content, title, url): the new PostID; no
     * result when the caller may not post there (the caller tests the result for null).
     */
    private static Object addBlogPost(Call c) {
        JSONObject blog = readableBlog(c, c.i(1));
        if (blog == null) {
            return null;
        }
        JSONObject post = new JSONObject();
        Store.put(post, "PostID", c.store.newInt());
        Store.put(post, "BlogID", c.i(1));
        Store.put(post, "PostType", c.i(5));
        Store.put(post, "PostTitle", c.s(8) == null ? "" : c.s(8));
        Store.putText(post, "PostURL", c.s(9));
        Store.put(post, "PostHeight", c.i(3));
        Store.put(post, "PostDate", Store.now());
        Store.put(post, "UserIDEncrypted", c.userIDEnc());
        Store.put(post, "PostContent", c.s(7) == null || c.s(7).isEmpty() ? "{}" : c.s(7));
        Store.put(post, "Images", new JSONArray());
        c.store.all("posts").put(post);
        return post.optInt("PostID");
    }

    /**
     * AddPostComments (token, postID, _, height, _, type, _, content, title, url): adds a comment
     * (type 2) or a like/prayer (type 3, once per user) to a post; the comment's id, or -1.
     */
    private static Object addPostComments(Call c) {
        JSONObject parent = readablePost(c, c.i(1));
        if (parent == null) {
            return -1;
        }
        int type = c.i(5);
        if (type == 3) {
            for (JSONObject like : children(c.store, c.i(1))) {
                if (like.optInt("PostType") == 3 && Store.isUser(c.user, like.optString("UserIDEncrypted"))) {
                    return like.optInt("PostID");
                }
            }
        }
        JSONObject comment = new JSONObject();
        Store.put(comment, "PostID", c.store.newInt());
        Store.put(comment, "ParentPostID", c.i(1));
        Store.put(comment, "BlogID", parent.optInt("BlogID"));
        Store.put(comment, "PostType", type);
        Store.put(comment, "PostContent", c.s(7) == null ? "" : c.s(7));
        Store.putText(comment, "PostTitle", c.s(8));
        Store.putText(comment, "PostURL", c.s(9));
        Store.put(comment, "PostHeight", c.i(3));
        Store.put(comment, "PostDate", Store.now());
        Store.put(comment, "UserIDEncrypted", c.userIDEnc());
        c.store.all("posts").put(comment);
        return comment.optInt("PostID");
    }

    // ---- discussion forums ----

    private static JSONObject forum(Call c, int blogID) {
        JSONObject blog = c.store.find("blogs", "BlogID", blogID);
        return blog != null && isForum(blog) && Store.sameOrg(c.user, blog) ? blog : null;
    }

    /** Pending users (moderator only) or members (moderator and members) of a forum. */
    private static Object forumUsers(Call c, String groupKey) {
        JSONObject blog = forum(c, c.i(1));
        if (blog == null) {
            return "-1";
        }
        boolean moderator = isModerator(c.user, blog);
        if (!moderator && (groupKey.startsWith("Pending") || !canRead(c.store, c.user, blog))) {
            return "-1";
        }
        JSONObject group = c.store.group(blogData(blog).optString(groupKey));
        JSONArray out = new JSONArray();
        for (JSONObject u : c.store.list("users")) {
            if (Store.isMember(group, Store.enc(u))) {
                JSONObject row = new JSONObject();
                Store.put(row, "UserIDEnc", Store.enc(u));
                Store.put(row, "Description", Store.fullName(u));
                out.put(row);
            }
        }
        return out;
    }

    /** The forum's member or pending group named by the argument, if the caller moderates it. */
    private static JSONObject moderatedGroup(Call c, JSONObject blog, String groupIDEnc) {
        if (blog == null || !isModerator(c.user, blog)) {
            return null;
        }
        JSONObject data = blogData(blog);
        if (!data.optString("MemberGroupIDEnc").equalsIgnoreCase(groupIDEnc)
                && !data.optString("PendingGroupIDEnc").equalsIgnoreCase(groupIDEnc)) {
            return null;
        }
        return c.store.group(groupIDEnc);
    }

    /** Approve (token, blogID, _, groupIDEnc, userIDEnc): a pending user joins the given group. */
    private static Object approvePendingUser(Call c) {
        JSONObject blog = forum(c, c.i(1));
        JSONObject group = moderatedGroup(c, blog, c.s(3));
        JSONObject target = c.store.userByEnc(c.s(4));
        if (group == null || target == null
                || !c.store.inGroup(target, blogData(blog).optString("PendingGroupIDEnc"))) {
            return false;
        }
        Store.addMember(group, Store.enc(target));
        return true;
    }

    /** Remove (token, blogID, _, groupIDEnc, userIDEnc): takes a user out of a forum group. */
    private static Object removeForumUser(Call c) {
        JSONObject blog = forum(c, c.i(1));
        JSONObject group = moderatedGroup(c, blog, c.s(3));
        JSONObject target = c.store.userByEnc(c.s(4));
        if (group == null || target == null || isModerator(target, blog)) {
            return false;
        }
        return Store.removeMember(group, Store.enc(target));
    }

    /** RemoveMeFromOpenGroup (token, groupIDEnc): leaves a group; a forum's moderator cannot. */
    private static Object removeMeFromOpenGroup(Call c) {
        JSONObject group = c.store.group(c.s(1));
        if (group == null) {
            return false;
        }
        for (JSONObject blog : c.store.list("blogs")) {
            if (isForum(blog) && isModerator(c.user, blog)
                    && blogData(blog).optString("MemberGroupIDEnc").equalsIgnoreCase(c.s(1))) {
                return false;
            }
        }
        return Store.removeMember(group, c.userIDEnc());
    }

    /** AddUserToPendingDiscussionForumGroup (token, pendingGroupIDEnc, blogID, _): asks to join. */
    private static Object addUserToPending(Call c) {
        JSONObject blog = forum(c, c.i(2));
        if (blog == null || !blogData(blog).optString("PendingGroupIDEnc").equalsIgnoreCase(c.s(1))
                || canRead(c.store, c.user, blog)) {
            return false;
        }
        JSONObject group = c.store.group(c.s(1));
        if (group == null) {
            return false;
        }
        Store.addMember(group, c.userIDEnc());
        return true;
    }

    // ---- notifications ----

    private static List<JSONObject> myNotifications(Call c) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : c.store.list("notifications")) {
            if (Store.isUser(c.user, n.optString("RecipientIDEnc"))) {
                out.add(n);
            }
        }
        return out;
    }

    private static Object getNotifications(Call c) {
        List<JSONObject> mine = myNotifications(c);
        mine.sort(Store.newestFirst("NotificationDate", "NotificationID"));
        JSONArray out = new JSONArray();
        for (JSONObject n : mine) {
            JSONObject row = Store.clone(n);
            row.remove("RecipientIDEnc");
            Store.put(row, "NotificationDate", Store.date(n.optLong("NotificationDate")));
            JSONObject blog = n.has("BlogID") ? c.store.find("blogs", "BlogID", n.optInt("BlogID")) : null;
            if (blog != null) {
                if (!row.has("BlogType")) {
                    Store.put(row, "BlogType", blog.optInt("BlogType"));
                }
                if (!row.has("BlogData")) {
                    Store.put(row, "BlogData", Store.text(blogData(blog)));
                }
            }
            out.put(row);
        }
        return out;
    }

    private static Object changeNotificationStatus(Call c) {
        for (JSONObject n : myNotifications(c)) {
            if (n.optInt("NotificationID") == c.i(1)) {
                Store.put(n, "NotificationStatus", c.i(3));
                return true;
            }
        }
        return false;
    }

    /** Status 1 (new) becomes 2 (seen, not yet opened). */
    private static Object clearNewNotifications(Call c) {
        for (JSONObject n : myNotifications(c)) {
            if (n.optInt("NotificationStatus") == 1) {
                Store.put(n, "NotificationStatus", 2);
            }
        }
        return true;
    }

    // ---- messages ----

    private static boolean between(JSONObject m, String a, String b) {
        String from = m.optString("UserIDFromEnc");
        String to = m.optString("UserIDToEnc");
        return (from.equalsIgnoreCase(a) && to.equalsIgnoreCase(b)) || (from.equalsIgnoreCase(b) && to.equalsIgnoreCase(a));
    }

    private static JSONObject messageJson(JSONObject m) {
        JSONObject out = Store.copy(m, "MessageID", "HeaderID", "MessageBody", "UserIDFromEnc", "UserIDToEnc");
        Store.put(out, "MessageDate", Store.date(m.optLong("MessageDate")));
        return out;
    }

    /** One row per conversation of the caller: its latest message; MessageStatus 1 when unread. */
    private static Object getMyMessageStreams(Call c) {
        List<JSONObject> latest = new ArrayList<>();
        List<JSONObject> messages = c.store.list("messages");
        messages.sort(Store.newestFirst("MessageDate", "MessageID"));
        for (JSONObject m : messages) {
            if (!Store.isUser(c.user, m.optString("UserIDFromEnc")) && !Store.isUser(c.user, m.optString("UserIDToEnc"))) {
                continue;
            }
            boolean seen = false;
            for (JSONObject l : latest) {
                seen |= l.optInt("HeaderID") == m.optInt("HeaderID");
            }
            if (!seen) {
                latest.add(m);
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject m : latest) {
            JSONObject row = messageJson(m);
            Store.put(row, "UserNameFrom", Store.lastFirst(c.store.userByEnc(m.optString("UserIDFromEnc"))));
            Store.put(row, "UserNameTo", Store.lastFirst(c.store.userByEnc(m.optString("UserIDToEnc"))));
            boolean unread = false;
            for (JSONObject other : messages) {
                unread |= other.optInt("HeaderID") == m.optInt("HeaderID") && !other.optBoolean("Read")
                        && Store.isUser(c.user, other.optString("UserIDToEnc"));
            }
            Store.put(row, "MessageStatus", unread ? 1 : 2);
            out.put(row);
        }
        return out;
    }

    /**
     * GetMessageStream (token, partner, start, _, count, _) and GetUnreadMessageStream (token,
     * partner): the conversation with the partner, newest first; what is returned counts as read.
     */
    private static Object messageStream(Call c, int start, int count, boolean unreadOnly) {
        JSONObject partner = c.store.userByEnc(c.s(1));
        if (!Store.sameOrg(c.user, partner)) {
            return "-1";
        }
        List<JSONObject> messages = new ArrayList<>();
        for (JSONObject m : c.store.list("messages")) {
            if (between(m, c.userIDEnc(), Store.enc(partner))
                    && (!unreadOnly || (!m.optBoolean("Read") && Store.isUser(c.user, m.optString("UserIDToEnc"))))) {
                messages.add(m);
            }
        }
        messages.sort(Store.newestFirst("MessageDate", "MessageID"));
        JSONArray out = new JSONArray();
        for (JSONObject m : Store.page(messages, start, count)) {
            if (Store.isUser(c.user, m.optString("UserIDToEnc"))) {
                Store.put(m, "Read", true);
            }
            out.put(messageJson(m));
        }
        return out;
    }

    /** AddMessage (token, toUserIDEnc, type, _, body, data): true when sent. */
    private static Object addMessage(Call c) {
        JSONObject to = c.store.userByEnc(c.s(1));
        if (!Store.sameOrg(c.user, to) || c.s(4) == null || c.s(4).trim().isEmpty()) {
            return false;
        }
        int header = -1;
        for (JSONObject m : c.store.list("messages")) {
            if (between(m, c.userIDEnc(), Store.enc(to))) {
                header = m.optInt("HeaderID");
            }
        }
        JSONObject message = new JSONObject();
        Store.put(message, "MessageID", c.store.newInt());
        Store.put(message, "HeaderID", header >= 0 ? header : c.store.newInt());
        Store.put(message, "UserIDFromEnc", c.userIDEnc());
        Store.put(message, "UserIDToEnc", Store.enc(to));
        Store.put(message, "MessageBody", c.s(4));
        Store.putText(message, "MessageData", c.s(5));
        Store.put(message, "MessageType", c.i(2));
        Store.put(message, "MessageDate", Store.now());
        Store.put(message, "Read", false);
        c.store.all("messages").put(message);
        return true;
    }

    // ---- binary data ----

    /** UploadImage (token, Base64 data): the new image id, under which GetImage serves the data. */
    private static Object uploadImage(Call c) {
        String id = c.store.newId("img-");
        Store.put(c.store.root.optJSONObject("images"), id, c.s(1));
        return id;
    }
}
