package com.ralrirex.connectedmesh.lib;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ralrirex.connectedmesh.lib.util.PlLog;

/**
 * Remembers how the phone joins the mesh (saved under "join_method" in the "mesh_lib"
 * preferences) and detects it: the phone joins as peripheral, then as central, and the first
 * role whose ping gets an answer is saved. While a role is tried, MeshCommon pings the mesh once
 * it is joined and routes the ping replies to pingReceived.
 */
public class MeshJoinMethod {
    private static final String TAG = "MeshJoinMethod";
    private static final String KEY_JOIN_METHOD = "join_method";
    /** Time a role gets to join and answer a ping. */
    private static final long CHECK_TIMEOUT = 10000;

    /** 0 unknown (joins as central and asks the app), 1 peripheral, 2 central. */
    public static int join_method = 0;

    private static MeshJoinMethod instance = new MeshJoinMethod();
    private SharedPreferences preferences;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /** Role being tried, as a join_method value; 0 when no detection runs. */
    private int joinCheckType = 0;

    public static MeshJoinMethod getInstance() {
        return instance;
    }

    public void init(SharedPreferences sp) {
        preferences = sp;
        join_method = sp.getInt(KEY_JOIN_METHOD, 0);
        PlLog.d(TAG, "init " + join_method);
    }

    public int getJoinCheckType() {
        return joinCheckType;
    }

    public void joinMeshMethodDetectStart(int delayMs) {
        mHandler.removeCallbacks(peripheralCheckTask);
        mHandler.removeCallbacks(centralCheckTask);
        mHandler.removeCallbacks(checkTimeoutTask);
        joinCheckType = 0;
        mHandler.postDelayed(peripheralCheckTask, delayMs);
    }

    /** A ping reply arrived while a role was tried: that role works. */
    public void pingReceived() {
        PlLog.w(TAG, "pingReceived " + joinCheckType);
        finish(joinCheckType);
    }

    /** Link state of the peripheral role; a drop while it is tried moves on to central. */
    public void connectionChange(boolean connected) {
        PlLog.d(TAG, "connectionChange " + connected + ", " + joinCheckType);
        if (!connected && 1 == joinCheckType) {
            nextCheck();
        }
    }

    private Runnable peripheralCheckTask = new Runnable() {
        @Override
        public void run() {
            joinCheckType = 1;
            mHandler.postDelayed(checkTimeoutTask, CHECK_TIMEOUT);
            MeshService.getInstance().API_peripheral_join_mesh();
        }
    };

    private Runnable centralCheckTask = new Runnable() {
        @Override
        public void run() {
            joinCheckType = 2;
            // Central from here on, so leaving the mesh takes the central path.
            MeshService.join_mode = 0;
            mHandler.postDelayed(checkTimeoutTask, CHECK_TIMEOUT);
            MeshService.getInstance().API_central_join_mesh();
        }
    };

    private Runnable checkTimeoutTask = new Runnable() {
        @Override
        public void run() {
            PlLog.w(TAG, "check timeout " + joinCheckType);
            nextCheck();
        }
    };

    // Leaves the role that failed and tries central after peripheral; after central nothing works.
    private void nextCheck() {
        mHandler.removeCallbacks(checkTimeoutTask);
        int failed = joinCheckType;
        joinCheckType = 0;
        if (2 == failed) {
            MeshService.getInstance().API_scan_connectable_dev(false);
        }
        MeshService.getInstance().libExitMesh();
        if (1 == failed) {
            mHandler.postDelayed(centralCheckTask, 300);
        } else {
            finish(0);
        }
    }

    private void finish(int method) {
        mHandler.removeCallbacks(checkTimeoutTask);
        joinCheckType = 0;
        join_method = method;
        preferences.edit().putInt(KEY_JOIN_METHOD, method).apply();
        PlLog.w(TAG, "join method " + method);
        if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onJoinMethodAutoSelect(method, 1);
        }
    }
}
