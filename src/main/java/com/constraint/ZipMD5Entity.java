/*
 * Tracks the recorded MD5s of an extracted offline resource, kept as one JSON object in shared
 * preferences, and lists the full paths of the files that resource must contain.
 */
package com.constraint;

import android.content.SharedPreferences;

import com.xs.ZipMD5Manager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored record of an extracted offline resource: a JSON object of file name to upper-case MD5.
 */
public class ZipMD5Entity {
    public boolean isSaveSuccess;

    public ZipMD5Entity(String json) {
        // Empty or unparsable JSON counts as not saved.
        isSaveSuccess = getJSONLength(json) > 0;
    }

    public static List<String> addResourcePathList(File targetDir, OffLineSourceEnum offLine) {
        List<String> list = new ArrayList<>();
        for (String name : offLine.getFiles()) {
            list.add(new File(targetDir, name).getAbsolutePath());
        }
        return list;
    }

    public void saveMD5(JSONObject shareJson, SharedPreferences sharedPreferences, String name, String md5) {
        try {
            shareJson.put(name, md5);
            // The whole object, with this entry added or replaced, is written under one key; on a
            // JSON error the flag stays as it was.
            sharedPreferences.edit().putString(ZipMD5Manager.SP_SSOUND_SDK, shareJson.toString()).apply();
            isSaveSuccess = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String loadMD5(String json, String name) {
        try {
            // A missing name or bad JSON gives an empty string.
            return new JSONObject(json).optString(name);
        } catch (JSONException e) {
            return "";
        }
    }

    public int getJSONLength(String json) {
        try {
            return new JSONObject(json).length();
        } catch (JSONException e) {
            return 0;
        }
    }
}
