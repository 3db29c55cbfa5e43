/*
 * Keeps one fingerprint record per home id, holding a fingerprint string and a device list, stored
 * as JSON in SharedPreferences with the home id as key. The single instance needs init before any
 * other call, since prefs and editor are set only there. loadFingerPrint fills data from storage.
 * saveFingerPrint and autoSaveFingerPrint copy MeshService's device list into data and persist it.
 * load copies the stored devices back into that list. The saved flag links these calls:
 * checkFingerPrint accepts a match only once autoSaveFingerPrint has set it.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.ArrayList;
import java.util.List;

public final class FingerPrint {
    private static final String TAG = "FingerPrint";

    /**
     * serializeNulls makes null fields appear as JSON null rather than being left out.
     */
    private static Gson gson = new GsonBuilder().serializeNulls().create();
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Created eagerly; prefs and editor stay null until init runs.
     */
    private static FingerPrint instance = new FingerPrint();
    public static FingerPrint getInstance() {return instance;}

    private String pendingHomeId;

    public static class FingerPrintRecord
    {
        public String homeId;
        public String fingerPrint;
        public List<DeviceBean> devices;
        /**
         * Set true only by autoSaveFingerPrint and reset to false by load and saveFingerPrint.
         */
        public boolean saved;

        public FingerPrintRecord()
        {
            homeId = "";
            fingerPrint = "";
            devices = new ArrayList<>();
        }
    }

    public FingerPrintRecord data = new FingerPrintRecord();

    public final void init(Context context) {
        prefs = context.getSharedPreferences("pl_finger_print", Context.MODE_PRIVATE);
        editor = prefs.edit();

        PlLog.d(TAG, "init");
    }

    /**
     * The all-zero value is rejected even if it matches the stored one; otherwise the comparison
     * ignores case, so "ab12" matches "AB12".
     */
    public final boolean checkFingerPrint(String fingerPrint) {
        if (fingerPrint.equals("0000000000000000")) {
            PlLog.d(TAG, "fingerPrint null");
            return false;
        }
        if (!data.saved) {
            PlLog.d(TAG, "fingerPrint invalid");
            return false;
        }
        if (fingerPrint.equalsIgnoreCase(data.fingerPrint)) {
            PlLog.d(TAG, "fingerPrint ok");
            return true;
        }
        PlLog.d(TAG, "fingerPrint fail");
        return false;
    }

    public final void loadFingerPrint(String homeId) {
        String json = prefs.getString(homeId, "");
        // Gson returns null for the empty string used as the default and written by
        // clearFingerPrint, so a missing or cleared home falls to the reset branch and keeps the
        // given homeId.
        if (gson.fromJson(json, FingerPrintRecord.class) != null) {
            data = gson.fromJson(json, FingerPrintRecord.class);
        } else {
            data.homeId = homeId;
            data.fingerPrint = "";
            data.devices.clear();
            data.saved = false;
        }
        PlLog.d(TAG, "initMeshFingerPrint:" + homeId + ", " + gson.toJson(data, FingerPrintRecord.class));
    }

    /**
     * The stored entry becomes "", so the next loadFingerPrint for this home resets it. The
     * in-memory data is cleared only when it belongs to the same home, and its saved flag is left
     * as it was.
     */
    public final void clearFingerPrint(String homeId) {
        editor.putString(homeId, "");
        editor.commit();

        if (data.homeId.equals(homeId)) {
            data.devices.clear();
            data.fingerPrint = "";
            PlLog.d(TAG, "clearFingerPrint ok " + homeId + " " + data.homeId);
        } else {
            PlLog.d(TAG, "clearFingerPrint misMatch " + homeId + " " + data.homeId);
        }
    }

    public final void load()
    {
        // Replaces MeshService's list with the stored devices, then clears saved and rewrites the
        // record so that a later autoSaveFingerPrint stores the list again.
        MeshService.getInstance().API_get_list().clear();
        MeshService.getInstance().API_get_list().addAll(data.devices);
        data.saved = false;
        editor.putString(data.homeId, gson.toJson(data, FingerPrintRecord.class));
        editor.commit();
        PlLog.d(TAG, "load:" + data.devices.size() + ", " + MeshService.getInstance().API_get_list().size());
    }

    public final void saveFingerPrint(String fingerPrint)
    {
        // Does nothing until loadFingerPrint has set a home id.
        if (data.homeId.length() == 0) return;

        data.fingerPrint = fingerPrint;
        data.devices.clear();
        data.devices.addAll(MeshService.getInstance().API_get_list());
        // With saved false, checkFingerPrint refuses the new value until autoSaveFingerPrint has
        // run once.
        data.saved = false;
        editor.putString(data.homeId, gson.toJson(data, FingerPrintRecord.class));
        editor.commit();
        PlLog.d(TAG, "#save:" + gson.toJson(data, FingerPrintRecord.class));
    }

    public final void autoSaveFingerPrint()
    {
        if (!MeshService.getInstance().enableFingerPrint) return;

        // Skipped when no home is loaded, no fingerprint has been saved or the mesh list is empty.
        if (data.homeId.length() == 0 ||
                data.fingerPrint.length() == 0 ||
                MeshService.getInstance().API_get_list().size() == 0) return;

        // Only one write happens until load or saveFingerPrint clears the flag.
        if (data.saved) {
            PlLog.d(TAG, "+save ignore");
            return;
        }
        data.devices.clear();
        data.devices.addAll(MeshService.getInstance().API_get_list());
        data.saved = true;
        editor.putString(data.homeId, gson.toJson(data, FingerPrintRecord.class));
        editor.commit();
        PlLog.d(TAG, "+save:" + gson.toJson(data, FingerPrintRecord.class));
    }
}
