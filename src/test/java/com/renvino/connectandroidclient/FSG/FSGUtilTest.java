/*
 * Checks the blog lookup that FSGUtil builds from a user's blog array and a feature array. The
 * three blogs cover a type resolved to a listed feature through a type table, a high type that
 * takes its FeatureGroupID from the blog itself, and a type with no feature at all.
 */
package com.renvino.connectandroidclient.FSG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FSGUtilTest {

    @Test
    public void blogLookupTakesFeatureByTypeTableOrByGroupForHighTypes() throws Exception {
        JSONArray blogs = new JSONArray("[{\"BlogID\":7,\"BlogType\":5},"
                + "{\"BlogID\":8,\"BlogType\":24,\"FeatureGroupID\":101},"
                + "{\"BlogID\":9,\"BlogType\":12}]");
        JSONArray features = new JSONArray("[{\"FeatureID\":15,\"FeatureGroupID\":3,\"Description\":\"Prayer Chain\"},"
                + "{\"FeatureID\":101,\"FeatureGroupID\":101,\"Description\":\"Parents\",\"GroupFeatureData\":\"{}\"}]");

        JSONObject lookup = new FSGUtil().getBlogLookupMutableDictionaryWithUserOrgBlogsMutableArray(blogs, features);

        // Lookup keys are the BlogID written as a double, so BlogID 7 becomes the key "7.0".
        assertEquals("Prayer Chain", lookup.getJSONObject("7.0").getString("Description"));
        // Blog 8 gets FeatureID 101 from its own FeatureGroupID, and the value reads back as the
        // string "101".
        assertEquals("101", lookup.getJSONObject("8.0").getString("FeatureID"));
        assertFalse(lookup.getJSONObject("9.0").has("FeatureID"));
    }
}
