// Stand-in for the app's back end, written for tests and local runs: the web methods of the post
// designer and editor, which change or delete a post and attach uploaded pictures to it.
package connectbackend;

import org.json.JSONArray;
import org.json.JSONObject;

import connectbackend.BackEndServer.Call;
import connectbackend.BackEndServer.Kind;
import connectbackend.BackEndServer.Registry;

/**
 * Only a post's owner may change it. A post is made by AddBlogPost (SocialMethods); its pictures
 * are uploaded by UploadImage and then attached here.
 */
final class PostMethods {

    private PostMethods() {
    }

    static void register(Registry r) {
        r.add("UpdateBlogPost", 10, Kind.BOOL, PostMethods::updateBlogPost);
        r.add("DeleteBlogPost", 3, Kind.BOOL, PostMethods::deleteBlogPost);
        r.add("AddBlogPostImage", 4, Kind.INT, PostMethods::addBlogPostImage);
    }

    /** A top-level post of the caller's own, or null. */
    private static JSONObject ownPost(Call c, int postID) {
        JSONObject post = c.store.find("posts", "PostID", postID);
        if (post == null || post.has("ParentPostID")) {
            return null;
        }
        return Store.isUser(c.user, post.optString("UserIDEncrypted")) ? post : null;
    }

    /** UpdateBlogPost (token, postID, _, height, _, type, _, content, title, url): as AddBlogPost's. */
    private static Object updateBlogPost(Call c) {
        JSONObject post = ownPost(c, c.i(1));
        if (post == null) {
            return false;
        }
        Store.put(post, "PostHeight", c.i(3));
        Store.put(post, "PostType", c.i(5));
        Store.put(post, "PostContent", c.s(7) == null || c.s(7).isEmpty() ? "{}" : c.s(7));
        Store.put(post, "PostTitle", c.s(8) == null ? "" : c.s(8));
        post.remove("PostURL");
        Store.putText(post, "PostURL", c.s(9));
        return true;
    }

    /** DeleteBlogPost (token, postID, _): the post leaves its blog and the feed, with its comments. */
    private static Object deleteBlogPost(Call c) {
        JSONObject post = ownPost(c, c.i(1));
        if (post == null) {
            return false;
        }
        for (JSONObject p : c.store.list("posts")) {
            if (p == post || (p.has("ParentPostID") && p.optInt("ParentPostID") == c.i(1))) {
                c.store.remove("posts", p);
            }
        }
        return true;
    }

    /** AddBlogPostImage (token, postID, _, imageID): the picture's PostImageID, or -1. */
    private static Object addBlogPostImage(Call c) {
        JSONObject post = ownPost(c, c.i(1));
        if (post == null || c.s(3) == null || !c.store.root.optJSONObject("images").has(c.s(3))) {
            return -1;
        }
        JSONArray images = post.optJSONArray("Images");
        if (images == null) {
            images = new JSONArray();
            Store.put(post, "Images", images);
        }
        int postImageID = 1;
        for (JSONObject image : Store.list(images)) {
            postImageID = Math.max(postImageID, image.optInt("PostImageID") + 1);
        }
        JSONObject image = new JSONObject();
        Store.put(image, "ImageID", c.s(3));
        Store.put(image, "PostImageID", postImageID);
        images.put(image);
        return postImageID;
    }
}
