/*
 * Builds a JSON lookup from each blog's BlogID text to that blog's own JSON object, after copying
 * up to seven fields onto it from a matching feature-group entry. Both public methods run the same
 * steps: index the blog array by BlogID, walk the index, pick a matching rule from BlogType, copy
 * the fields that are present, and store the blog in the result. Blogs of most types above 23
 * match a feature group by FeatureGroupID, and the rest map their type to a FeatureID through a
 * fixed table. The class keeps no state between calls, and the two methods differ only in whether
 * a null blog array is accepted.
 */
package com.renvino.connectandroidclient.FSG;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so calls share nothing and each result depends only on the two arrays passed in.
 */
public class FSGUtil {

    /**
     * Returns a new JSONObject whose keys are BlogID values as text and whose values are the
     * enriched blog objects; a null blog array yields an empty object. The feature-group array
     * must be non-null whenever at least one blog is indexed, since its length is read for every
     * blog.
     */
    public JSONObject getBlogLookupMutableDictionaryWithUserOrgBlogsMutableArray(JSONArray inputUserOrgBlogsMutableArray, JSONArray inputFeatureGroupsMutableArray) {

        // Result map, filled only in the walk below, with one entry per distinct BlogID key.
        JSONObject blogLookupMutableDictionary = new JSONObject();
        // Index of blogs by BlogID text; the object fetched from it is the one that receives the
        // copied fields and goes into the result.
        JSONObject blogCreatorLookupMutableDictionary = new JSONObject();

        // Second index filled with the same key and object pairs; its keys drive the walk, so the
        // fetch from the first index always returns the object being walked.
        JSONObject userOrgBlogsLookupMutableDictionary = new JSONObject();
        // A null blog array skips indexing, which leaves the index empty, skips the walk and
        // returns an empty object.
        if (null != inputUserOrgBlogsMutableArray) {
            for (int i = 0; i < inputUserOrgBlogsMutableArray.length(); i++) {
                JSONObject userOrgMutableDictionary = inputUserOrgBlogsMutableArray.optJSONObject(i);
                try {
                    // The key is String.valueOf of a double, so a BlogID of 42 becomes "42.0" and
                    // a missing or non-numeric BlogID becomes "NaN"; blogs that share a key
                    // overwrite each other, leaving the last one in array order.
                    blogCreatorLookupMutableDictionary.put(String.valueOf(userOrgMutableDictionary.optDouble("BlogID")), userOrgMutableDictionary);
                } catch (JSONException je) {
                }
                try {
                    // Same key and same object as the line above, which keeps both indexes
                    // identical.
                    userOrgBlogsLookupMutableDictionary.put(String.valueOf(userOrgMutableDictionary.optDouble("BlogID")), userOrgMutableDictionary);
                } catch (JSONException je) {
                }
            }
        }

        // With no blogs indexed, the feature-group array is never read and the empty result is
        // returned.
        if (userOrgBlogsLookupMutableDictionary.length() > 0) {
            Iterator<String> userOrgBlogsLookupMutableDictionaryKeys = userOrgBlogsLookupMutableDictionary.keys();
            while (userOrgBlogsLookupMutableDictionaryKeys.hasNext()) {
                String userOrgBlogsLookupMutableDictionaryKey = userOrgBlogsLookupMutableDictionaryKeys.next();
                JSONObject userOrgBlogsData = userOrgBlogsLookupMutableDictionary.optJSONObject(userOrgBlogsLookupMutableDictionaryKey);
                // BlogID is read again only to rebuild the key, which gives the same text that was
                // used when indexing.
                double userOrgBlogsDataBlogID = userOrgBlogsData.optDouble("BlogID");
                // BlogType picks the rule below; a blog with no BlogType reads NaN, fails the
                // greater-than-23 test and reaches the switch, where (int) NaN is 0 and no case
                // matches, so nothing is copied.
                double userOrgBlogsDataBlogType = userOrgBlogsData.optDouble("BlogType");
                // Used only by the FeatureGroupID rule; the table rule never reads it.
                double userOrgBlogsDataFeatureGroupID = userOrgBlogsData.optDouble("FeatureGroupID");
                JSONObject blogFeatureMutableDictionaryToUse;


                //get the MutableDictionary to add the blog additional information too
                blogFeatureMutableDictionaryToUse = blogCreatorLookupMutableDictionary.optJSONObject(String.valueOf(userOrgBlogsDataBlogID));

                // Types above 23 except 27 and 30 through 37 (so 24, 25, 26, 28, 29, 38 and up,
                // and fractions such as 24.5) match by FeatureGroupID; every other type, including
                // 23 and below, 27, 30 to 37 and NaN, goes to the FeatureID table.
                if ((userOrgBlogsDataBlogType > 23)
                        && (userOrgBlogsDataBlogType != 27)
                        && (userOrgBlogsDataBlogType != 30)
                        && (userOrgBlogsDataBlogType != 31)
                        && (userOrgBlogsDataBlogType != 32)
                        && (userOrgBlogsDataBlogType != 33)
                        && (userOrgBlogsDataBlogType != 34)
                        && (userOrgBlogsDataBlogType != 35)
                        && (userOrgBlogsDataBlogType != 36)
                        && (userOrgBlogsDataBlogType != 37)) {

                    // Assigned only on a match and read only inside that match, so it needs no
                    // default.
                    JSONObject blogFeatureMutableDictionaryToAdd;
                    // Scans feature groups in array order and stops at the first match.
                    for (int j = 0; j < inputFeatureGroupsMutableArray.length(); j++) {

                        JSONObject featureGroupDataTocompare = inputFeatureGroupsMutableArray.optJSONObject(j);
                        // Exact double equality: FeatureGroupID 7 and 7.0 match, but a blog or
                        // group without the field reads NaN, which equals nothing, so such a blog
                        // is stored with no fields copied.
                        if (featureGroupDataTocompare.optDouble("FeatureGroupID") == userOrgBlogsDataFeatureGroupID) {

                            blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;

                            // Each field is copied only when the feature group has that key, so an
                            // absent field leaves the blog's own value, if any, in place.
                            if (null != blogFeatureMutableDictionaryToAdd.opt("Description")) {
                                try {
                                    // Stored as text; a non-string Description is written in its
                                    // string form.
                                    blogFeatureMutableDictionaryToUse.put("Description", blogFeatureMutableDictionaryToAdd.optString("Description", ""));
                                } catch (JSONException je) {
                                }
                            }
                            if (null != blogFeatureMutableDictionaryToAdd.opt("DescriptionOverride")) {
                                try {
                                    blogFeatureMutableDictionaryToUse.put("DescriptionOverride", blogFeatureMutableDictionaryToAdd.optString("DescriptionOverride", ""));
                                } catch (JSONException je) {
                                }
                            }
                            if (null != blogFeatureMutableDictionaryToAdd.opt("FeatureGroupID")) {
                                try {
                                    // IDs are written as text, so a group FeatureGroupID of 7
                                    // replaces the blog's value with the string "7"; optDouble
                                    // still reads that string back as 7.0.
                                    blogFeatureMutableDictionaryToUse.put("FeatureGroupID", blogFeatureMutableDictionaryToAdd.optString("FeatureGroupID"));
                                } catch (JSONException je) {
                                }
                            }
                            if (null != blogFeatureMutableDictionaryToAdd.opt("FeatureID")) {
                                try {
                                    // FeatureID is likewise written as text, overwriting any
                                    // FeatureID the blog already had.
                                    blogFeatureMutableDictionaryToUse.put("FeatureID", blogFeatureMutableDictionaryToAdd.optString("FeatureID"));
                                } catch (JSONException je) {
                                }
                            }
                            if (null != blogFeatureMutableDictionaryToAdd.opt("GroupFeatureData")) {
                                try {
                                    blogFeatureMutableDictionaryToUse.put("GroupFeatureData", blogFeatureMutableDictionaryToAdd.optString("GroupFeatureData", ""));
                                } catch (JSONException je) {
                                }
                            }
                            if (null != blogFeatureMutableDictionaryToAdd.opt("MinClientVerID")) {
                                try {
                                    blogFeatureMutableDictionaryToUse.put("MinClientVerID", blogFeatureMutableDictionaryToAdd.optString("MinClientVerID", ""));
                                } catch (JSONException je) {
                                }
                            }
                            if (null != blogFeatureMutableDictionaryToAdd.opt("MinServiceVerID")) {
                                try {
                                    blogFeatureMutableDictionaryToUse.put("MinServiceVerID", blogFeatureMutableDictionaryToAdd.optString("MinServiceVerID", ""));
                                } catch (JSONException je) {
                                }
                            }
                            // Ends the scan so the first matching group wins; a later group with
                            // the same FeatureGroupID is never read.
                            break;

                        }
                    }

                    try {
                        // Runs whether or not a group matched, so every indexed blog appears in
                        // the result under its BlogID text.
                        blogLookupMutableDictionary.put(String.valueOf(userOrgBlogsDataBlogID), blogFeatureMutableDictionaryToUse);
                    } catch (JSONException je) {
                    }

                } else {

                    // Starts empty so that when no group matches, every presence check below fails
                    // and the blog is stored with nothing copied.
                    JSONObject blogFeatureMutableDictionaryToAdd = new JSONObject();
                    for (int j = 0; j < inputFeatureGroupsMutableArray.length(); j++) {

                        JSONObject featureGroupDataTocompare = inputFeatureGroupsMutableArray.optJSONObject(j);
                        // A group without FeatureID reads NaN and can satisfy no case.
                        double featureGroupDataTocompareFeatureID = featureGroupDataTocompare.optDouble("FeatureID");
                        // The cast drops any fraction, so BlogType 3.7 acts as 3; each case names
                        // the FeatureID its type needs, and types that reach here with no case,
                        // such as 0, negative values, 10 to 14, 18, 19 and 37, keep the empty
                        // object.
                        switch ((int) userOrgBlogsDataBlogType) {

                            // The switch only picks a group and the loop never breaks, so when
                            // several groups carry the wanted FeatureID the last one in the array
                            // wins, the opposite of the first-match rule above.
                            case 35:
                                // Types 22, 23, 27 and 30 to 36 need a FeatureID equal to their
                                // own number.
                                if (featureGroupDataTocompareFeatureID == 35)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 36:
                                if (featureGroupDataTocompareFeatureID == 36)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 34:
                                if (featureGroupDataTocompareFeatureID == 34)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 33:
                                if (featureGroupDataTocompareFeatureID == 33)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 27:
                                if (featureGroupDataTocompareFeatureID == 27)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 22:
                                if (featureGroupDataTocompareFeatureID == 22)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 30:
                                if (featureGroupDataTocompareFeatureID == 30)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 32:
                                if (featureGroupDataTocompareFeatureID == 32)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 31:
                                if (featureGroupDataTocompareFeatureID == 31)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            // Types 17 and 16 both need FeatureID 19, so two blog types can draw
                            // from one feature group.
                            case 17:
                                if (featureGroupDataTocompareFeatureID == 19)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 16:
                                if (featureGroupDataTocompareFeatureID == 19)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            // From here the table remaps: type 21 needs FeatureID 9, 15 needs 6
                            // and 20 needs 5.
                            case 21:
                                if (featureGroupDataTocompareFeatureID == 9)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 15:
                                if (featureGroupDataTocompareFeatureID == 6)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 20:
                                if (featureGroupDataTocompareFeatureID == 5)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 23:
                                if (featureGroupDataTocompareFeatureID == 23)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            // The table is not symmetric: type 5 needs FeatureID 15, while type 15
                            // above needs FeatureID 6.
                            case 5:
                                if (featureGroupDataTocompareFeatureID == 15)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            // A blog of type 1 facing groups with FeatureIDs 3, 8, 3 in that order
                            // takes the third group, the last one with FeatureID 3.
                            case 1:
                                if (featureGroupDataTocompareFeatureID == 3)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 2:
                                if (featureGroupDataTocompareFeatureID == 4)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 3:
                                if (featureGroupDataTocompareFeatureID == 7)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 4:
                                if (featureGroupDataTocompareFeatureID == 8)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 9:
                                if (featureGroupDataTocompareFeatureID == 16)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 6:
                                if (featureGroupDataTocompareFeatureID == 14)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 7:
                                if (featureGroupDataTocompareFeatureID == 17)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 8:
                                if (featureGroupDataTocompareFeatureID == 18)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;

                        }

                    }

                    // Same presence-checked copy as the first rule, but reading from the group the
                    // table chose.
                    if (null != blogFeatureMutableDictionaryToAdd.opt("Description")) {
                        try {
                            blogFeatureMutableDictionaryToUse.put("Description", blogFeatureMutableDictionaryToAdd.optString("Description", ""));
                        } catch (JSONException je) {
                        }
                    }
                    if (null != blogFeatureMutableDictionaryToAdd.opt("DescriptionOverride")) {
                        try {
                            blogFeatureMutableDictionaryToUse.put("DescriptionOverride", blogFeatureMutableDictionaryToAdd.optString("DescriptionOverride", ""));
                        } catch (JSONException je) {
                        }
                    }
                    if (null != blogFeatureMutableDictionaryToAdd.opt("FeatureGroupID")) {
                        try {
                            // This can give the blog a FeatureGroupID different from its own,
                            // since this rule matched on FeatureID and never compared group IDs.
                            blogFeatureMutableDictionaryToUse.put("FeatureGroupID", blogFeatureMutableDictionaryToAdd.optString("FeatureGroupID"));
                        } catch (JSONException je) {
                        }
                    }
                    if (null != blogFeatureMutableDictionaryToAdd.opt("FeatureID")) {
                        try {
                            blogFeatureMutableDictionaryToUse.put("FeatureID", blogFeatureMutableDictionaryToAdd.optString("FeatureID"));
                        } catch (JSONException je) {
                        }
                    }
                    if (null != blogFeatureMutableDictionaryToAdd.opt("GroupFeatureData")) {
                        try {
                            blogFeatureMutableDictionaryToUse.put("GroupFeatureData", blogFeatureMutableDictionaryToAdd.optString("GroupFeatureData", ""));
                        } catch (JSONException je) {
                        }
                    }
                    if (null != blogFeatureMutableDictionaryToAdd.opt("MinClientVerID")) {
                        try {
                            blogFeatureMutableDictionaryToUse.put("MinClientVerID", blogFeatureMutableDictionaryToAdd.optString("MinClientVerID", ""));
                        } catch (JSONException je) {
                        }
                    }
                    if (null != blogFeatureMutableDictionaryToAdd.opt("MinServiceVerID")) {
                        try {
                            blogFeatureMutableDictionaryToUse.put("MinServiceVerID", blogFeatureMutableDictionaryToAdd.optString("MinServiceVerID", ""));
                        } catch (JSONException je) {
                        }
                    }

                    try {
                        // Stored under the same BlogID text the indexes use, even when the table
                        // found no group.
                        blogLookupMutableDictionary.put(String.valueOf(userOrgBlogsDataBlogID), blogFeatureMutableDictionaryToUse);
                    } catch (JSONException je) {
                    }

                }

            }

        }
        // The values are the blog objects taken from the input array, and org.json's put keeps
        // references, so the caller's array holds the same copied fields.
        return blogLookupMutableDictionary;
    }


    /**
     * Runs the same indexing, matching and copying as the method above and returns the same shape
     * of result, but reads the blog array with no null check, so a null blog array throws
     * NullPointerException instead of giving an empty result.
     */
    public JSONObject getBlogLookupMutableDictionaryWithUserOrgBlogsMutableArrayNoDetails(JSONArray inputUserOrgBlogsMutableArray, JSONArray inputFeatureGroupsMutableArray) {


        // Result map from BlogID text to enriched blog, one entry per distinct key.
        JSONObject blogLookupMutableDictionary = new JSONObject();
        // Index whose objects receive the copied fields; keyed exactly as the walk index below.
        JSONObject blogCreatorLookupMutableDictionary = new JSONObject();

        // Holds the same pairs as the index above; iterating its keys visits each distinct BlogID
        // once.
        JSONObject userOrgBlogsLookupMutableDictionary = new JSONObject();
        // Reads the length straight from the blog array, with no guard before it.
        for (int i = 0; i < inputUserOrgBlogsMutableArray.length(); i++) {
            JSONObject userOrgMutableDictionary = inputUserOrgBlogsMutableArray.optJSONObject(i);
            try {
                // Two blogs with BlogID 5 both map to "5.0", so the second replaces the first and
                // only the second is enriched and returned.
                blogCreatorLookupMutableDictionary.put(String.valueOf(userOrgMutableDictionary.optDouble("BlogID")), userOrgMutableDictionary);
            } catch (JSONException je) {
            }
            try {
                // Kept in step with the put above so every fetch by a walk key finds its object.
                userOrgBlogsLookupMutableDictionary.put(String.valueOf(userOrgMutableDictionary.optDouble("BlogID")), userOrgMutableDictionary);
            } catch (JSONException je) {
            }
        }


        // An empty blog array gives an empty index, so the walk and every read of the
        // feature-group array are skipped.
        if (userOrgBlogsLookupMutableDictionary.length() > 0) {
            Iterator<String> userOrgBlogsLookupMutableDictionaryKeys = userOrgBlogsLookupMutableDictionary.keys();
            while (userOrgBlogsLookupMutableDictionaryKeys.hasNext()) {
                String userOrgBlogsLookupMutableDictionaryKey = userOrgBlogsLookupMutableDictionaryKeys.next();
                JSONObject userOrgBlogsData = userOrgBlogsLookupMutableDictionary.optJSONObject(userOrgBlogsLookupMutableDictionaryKey);
                // Rebuilding the key from this double gives back the exact index text, so the
                // fetch returns this same object.
                double userOrgBlogsDataBlogID = userOrgBlogsData.optDouble("BlogID");
                // BlogType decides the rule; a string value such as "28" is parsed by optDouble
                // and goes to the FeatureGroupID rule.
                double userOrgBlogsDataBlogType = userOrgBlogsData.optDouble("BlogType");
                // Read once per blog and compared against each group in the first rule.
                double userOrgBlogsDataFeatureGroupID = userOrgBlogsData.optDouble("FeatureGroupID");
                JSONObject blogFeatureMutableDictionaryToUse;


                //get the MutableDictionary to add the blog additional information too
                blogFeatureMutableDictionaryToUse = blogCreatorLookupMutableDictionary.optJSONObject(String.valueOf(userOrgBlogsDataBlogID));

                // Type 29 passes every test and uses the FeatureGroupID rule, while type 30 fails
                // the != 30 test and uses the table.
                if ((userOrgBlogsDataBlogType > 23)
                        && (userOrgBlogsDataBlogType != 27)
                        && (userOrgBlogsDataBlogType != 30)
                        && (userOrgBlogsDataBlogType != 31)
                        && (userOrgBlogsDataBlogType != 32)
                        && (userOrgBlogsDataBlogType != 33)
                        && (userOrgBlogsDataBlogType != 34)
                        && (userOrgBlogsDataBlogType != 35)
                        && (userOrgBlogsDataBlogType != 36)
                        && (userOrgBlogsDataBlogType != 37)) {

                    JSONObject blogFeatureMutableDictionaryToAdd;
                    // Linear scan, so the work grows with the number of blogs times the number of
                    // groups.
                    for (int j = 0; j < inputFeatureGroupsMutableArray.length(); j++) {

                        JSONObject featureGroupDataTocompare = inputFeatureGroupsMutableArray.optJSONObject(j);
                        // With groups whose FeatureGroupIDs are 12, 4, 12 and a blog
                        // FeatureGroupID of 12, only the first group's fields are copied.
                        if (featureGroupDataTocompare.optDouble("FeatureGroupID") == userOrgBlogsDataFeatureGroupID) {

                            blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;

                            // The fields copied are Description, DescriptionOverride,
                            // FeatureGroupID, FeatureID, GroupFeatureData, MinClientVerID and
                            // MinServiceVerID, each only when the group has it.
                            if (null != blogFeatureMutableDictionaryToAdd.opt("Description")) {
                                try {
                                    blogFeatureMutableDictionaryToUse.put("Description", blogFeatureMutableDictionaryToAdd.optString("Description", ""));
                                } catch (JSONException je) {
                                }
                            }
                            if (null != blogFeatureMutableDictionaryToAdd.opt("DescriptionOverride")) {
                                try {
                                    blogFeatureMutableDictionaryToUse.put("DescriptionOverride", blogFeatureMutableDictionaryToAdd.optString("DescriptionOverride", ""));
                                } catch (JSONException je) {
                                }
                            }
                            if (null != blogFeatureMutableDictionaryToAdd.opt("FeatureGroupID")) {
                                try {
                                    // The string form replaces the blog's FeatureGroupID, so a
                                    // group value of 12 appears on the blog as "12".
                                    blogFeatureMutableDictionaryToUse.put("FeatureGroupID", blogFeatureMutableDictionaryToAdd.optString("FeatureGroupID"));
                                } catch (JSONException je) {
                                }
                            }
                            if (null != blogFeatureMutableDictionaryToAdd.opt("FeatureID")) {
                                try {
                                    blogFeatureMutableDictionaryToUse.put("FeatureID", blogFeatureMutableDictionaryToAdd.optString("FeatureID"));
                                } catch (JSONException je) {
                                }
                            }
                            if (null != blogFeatureMutableDictionaryToAdd.opt("GroupFeatureData")) {
                                try {
                                    blogFeatureMutableDictionaryToUse.put("GroupFeatureData", blogFeatureMutableDictionaryToAdd.optString("GroupFeatureData", ""));
                                } catch (JSONException je) {
                                }
                            }
                            if (null != blogFeatureMutableDictionaryToAdd.opt("MinClientVerID")) {
                                try {
                                    blogFeatureMutableDictionaryToUse.put("MinClientVerID", blogFeatureMutableDictionaryToAdd.optString("MinClientVerID", ""));
                                } catch (JSONException je) {
                                }
                            }
                            if (null != blogFeatureMutableDictionaryToAdd.opt("MinServiceVerID")) {
                                try {
                                    blogFeatureMutableDictionaryToUse.put("MinServiceVerID", blogFeatureMutableDictionaryToAdd.optString("MinServiceVerID", ""));
                                } catch (JSONException je) {
                                }
                            }
                            // Stopping after the first hit keeps a later group with a duplicate ID
                            // from overriding the copy.
                            break;

                        }
                    }

                    try {
                        // Also reached when no group matched, storing the blog with its fields as
                        // they were.
                        blogLookupMutableDictionary.put(String.valueOf(userOrgBlogsDataBlogID), blogFeatureMutableDictionaryToUse);
                    } catch (JSONException je) {
                    }

                } else {

                    // The empty default lets an unmatched type copy nothing instead of reading
                    // from a missing object.
                    JSONObject blogFeatureMutableDictionaryToAdd = new JSONObject();
                    for (int j = 0; j < inputFeatureGroupsMutableArray.length(); j++) {

                        JSONObject featureGroupDataTocompare = inputFeatureGroupsMutableArray.optJSONObject(j);
                        // Read for every group whatever the case; only the case for this blog's
                        // type uses it.
                        double featureGroupDataTocompareFeatureID = featureGroupDataTocompare.optDouble("FeatureID");
                        // BlogType 9 enters case 9 and takes each group whose FeatureID is 16,
                        // keeping the last such group.
                        switch ((int) userOrgBlogsDataBlogType) {

                            case 35:
                                if (featureGroupDataTocompareFeatureID == 35)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 36:
                                if (featureGroupDataTocompareFeatureID == 36)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 34:
                                if (featureGroupDataTocompareFeatureID == 34)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 33:
                                if (featureGroupDataTocompareFeatureID == 33)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 27:
                                if (featureGroupDataTocompareFeatureID == 27)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 22:
                                if (featureGroupDataTocompareFeatureID == 22)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 30:
                                if (featureGroupDataTocompareFeatureID == 30)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 32:
                                if (featureGroupDataTocompareFeatureID == 32)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 31:
                                if (featureGroupDataTocompareFeatureID == 31)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            // Types 17 and 16 share FeatureID 19 here as well.
                            case 17:
                                if (featureGroupDataTocompareFeatureID == 19)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 16:
                                if (featureGroupDataTocompareFeatureID == 19)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 21:
                                if (featureGroupDataTocompareFeatureID == 9)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 15:
                                if (featureGroupDataTocompareFeatureID == 6)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 20:
                                if (featureGroupDataTocompareFeatureID == 5)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 23:
                                if (featureGroupDataTocompareFeatureID == 23)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 5:
                                if (featureGroupDataTocompareFeatureID == 15)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            // Types 1 to 4 need FeatureIDs 3, 4, 7 and 8, and types 6 to 9 below
                            // need 14, 17, 18 and 16.
                            case 1:
                                if (featureGroupDataTocompareFeatureID == 3)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 2:
                                if (featureGroupDataTocompareFeatureID == 4)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 3:
                                if (featureGroupDataTocompareFeatureID == 7)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 4:
                                if (featureGroupDataTocompareFeatureID == 8)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 9:
                                if (featureGroupDataTocompareFeatureID == 16)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 6:
                                if (featureGroupDataTocompareFeatureID == 14)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 7:
                                if (featureGroupDataTocompareFeatureID == 17)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;
                            case 8:
                                if (featureGroupDataTocompareFeatureID == 18)
                                    blogFeatureMutableDictionaryToAdd = featureGroupDataTocompare;
                                break;

                        }

                    }

                    // Copies from the group the table chose, or nothing when the object stayed
                    // empty.
                    if (null != blogFeatureMutableDictionaryToAdd.opt("Description")) {
                        try {
                            blogFeatureMutableDictionaryToUse.put("Description", blogFeatureMutableDictionaryToAdd.optString("Description", ""));
                        } catch (JSONException je) {
                        }
                    }
                    if (null != blogFeatureMutableDictionaryToAdd.opt("DescriptionOverride")) {
                        try {
                            blogFeatureMutableDictionaryToUse.put("DescriptionOverride", blogFeatureMutableDictionaryToAdd.optString("DescriptionOverride", ""));
                        } catch (JSONException je) {
                        }
                    }
                    if (null != blogFeatureMutableDictionaryToAdd.opt("FeatureGroupID")) {
                        try {
                            // Overwrites the blog's FeatureGroupID with the group's, which the
                            // table rule never checked, so the two may differ before this line.
                            blogFeatureMutableDictionaryToUse.put("FeatureGroupID", blogFeatureMutableDictionaryToAdd.optString("FeatureGroupID"));
                        } catch (JSONException je) {
                        }
                    }
                    if (null != blogFeatureMutableDictionaryToAdd.opt("FeatureID")) {
                        try {
                            blogFeatureMutableDictionaryToUse.put("FeatureID", blogFeatureMutableDictionaryToAdd.optString("FeatureID"));
                        } catch (JSONException je) {
                        }
                    }
                    if (null != blogFeatureMutableDictionaryToAdd.opt("GroupFeatureData")) {
                        try {
                            blogFeatureMutableDictionaryToUse.put("GroupFeatureData", blogFeatureMutableDictionaryToAdd.optString("GroupFeatureData", ""));
                        } catch (JSONException je) {
                        }
                    }
                    if (null != blogFeatureMutableDictionaryToAdd.opt("MinClientVerID")) {
                        try {
                            blogFeatureMutableDictionaryToUse.put("MinClientVerID", blogFeatureMutableDictionaryToAdd.optString("MinClientVerID", ""));
                        } catch (JSONException je) {
                        }
                    }
                    if (null != blogFeatureMutableDictionaryToAdd.opt("MinServiceVerID")) {
                        try {
                            blogFeatureMutableDictionaryToUse.put("MinServiceVerID", blogFeatureMutableDictionaryToAdd.optString("MinServiceVerID", ""));
                        } catch (JSONException je) {
                        }
                    }

                    try {
                        // Every indexed blog lands in the result, matched or not.
                        blogLookupMutableDictionary.put(String.valueOf(userOrgBlogsDataBlogID), blogFeatureMutableDictionaryToUse);
                    } catch (JSONException je) {
                    }

                }

            }

        }
        // Returns the map; its values are the input blog objects, now carrying any copied fields.
        return blogLookupMutableDictionary;
    }


}
