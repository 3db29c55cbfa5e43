/*
 * Keeps a catalog of known appId/companyId/productId combinations, each with an appearance value
 * and a function list per unit, stored as JSON in SharedPreferences under "list" and seeded from a
 * built-in default. init must run first because it sets the preferences and editor that clear and
 * save write through. start queues the keys of listed devices missing from the catalog, and
 * process handles them one at a time: it sends composGet to a matching device and arms a 3000 ms
 * timeout. add stores an entry and advances the queue, and the timeout drops the head and advances
 * it. isFuncSupport and getApperance look entries up through isEqual, where appId 0xFFFF is a
 * wildcard.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.ArrayList;
import java.util.List;

public class AttributesManagement {

    private static final String TAG = "AttributesManagement";

    /**
     * Null until init runs; clear and save use the editor, so calling them before init fails.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * In-memory catalog that every lookup reads; init replaces it with the stored or default copy.
     */
    private AppIdAttributes appIdAttributes = new AppIdAttributes();
    private boolean dirty;
    /**
     * serializeNulls makes Gson write null fields as JSON null instead of omitting them.
     */
    private static Gson gson = new GsonBuilder().serializeNulls().create();

    /**
     * Queue of "appId_companyId_productId" keys still to query; the head is the current target.
     * start adds each key only once.
     */
    private List<String> pendingKeys = new ArrayList<>();
    private static AttributesManagement instance=new AttributesManagement();
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class.
     */
    private Handler mHandler = new Handler();
    /**
     * Runs 3000 ms after process targets a device, unless process re-arms it or finish cancels it.
     * If keys remain, the unanswered head is dropped and the next key is processed; otherwise
     * status 8 is reported and the run ends.
     */
    private Runnable timeoutTask =new Runnable() {
        @Override
        public void run() {
            if (pendingKeys.size() > 0) {
                pendingKeys.remove(0);
                process();
            } else {
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");
                }
                finish();
            }
        }
    };

    public static AttributesManagement getInstance() {

        return instance;
    }

    /**
     * Builds a fresh default catalog and returns it as JSON; a pidList holding 0xFFFF matches any
     * product id. Two entries share appId 0xf106 and companyId 0x8001 but list different pids.
     * Lookups take the first match, so pid 0 or 1 gets units [2,3], while pid 2 or 3 gets [2,3,4].
     */
    private String getDefaultAppIdAttributes() {
        AppIdAttributes appIdAttributes = new AppIdAttributes();
        appIdAttributes.appIdAttributesList.clear();

        AppIdAttribute appIdAttribute1 = new AppIdAttribute();
        appIdAttribute1.appId = 0x1111;
        appIdAttribute1.companyId = 0x05b9;
        appIdAttribute1.pidList.add(0xffff);
        appIdAttribute1.appearance = 0x07C0;
        UnitAttribute unitAttribute = new UnitAttribute();
        unitAttribute.attributesList.add(2);
        unitAttribute.attributesList.add(3);
        appIdAttribute1.unitList.add(unitAttribute);
        appIdAttributes.appIdAttributesList.add(appIdAttribute1);

        AppIdAttribute appIdAttribute3 = new AppIdAttribute();
        appIdAttribute3.appId = 0x1112;
        appIdAttribute3.companyId = 0x05b9;
        appIdAttribute3.pidList.add(0x1112);
        appIdAttribute3.appearance = 0x07C0;
        UnitAttribute unitAttribute3 = new UnitAttribute();
        unitAttribute3.attributesList.add(2);
        unitAttribute3.attributesList.add(3);
        unitAttribute3.attributesList.add(4);
        unitAttribute3.attributesList.add(5);
        appIdAttribute3.unitList.add(unitAttribute3);
        appIdAttributes.appIdAttributesList.add(appIdAttribute3);

        AppIdAttribute appIdAttribute4 = new AppIdAttribute();
        appIdAttribute4.appId = 0xf101;
        appIdAttribute4.companyId = 0x05b9;
        appIdAttribute4.pidList.add(0xf101);
        appIdAttribute4.appearance = 0x07C0;
        UnitAttribute unitAttribute4 = new UnitAttribute();
        unitAttribute4.attributesList.add(2);
        unitAttribute4.attributesList.add(3);
        unitAttribute4.attributesList.add(4);
        appIdAttribute4.unitList.add(unitAttribute4);
        appIdAttributes.appIdAttributesList.add(appIdAttribute4);

        AppIdAttribute appIdAttribute5 = new AppIdAttribute();
        appIdAttribute5.appId = 0xf102;
        appIdAttribute5.companyId = 0x05b9;
        appIdAttribute5.pidList.add(0xf102);
        appIdAttribute5.appearance = 0x07C0;
        UnitAttribute unitAttribute5 = new UnitAttribute();
        unitAttribute5.attributesList.add(2);
        unitAttribute5.attributesList.add(3);
        unitAttribute5.attributesList.add(4);
        unitAttribute5.attributesList.add(5);
        appIdAttribute5.unitList.add(unitAttribute5);
        appIdAttributes.appIdAttributesList.add(appIdAttribute5);

        AppIdAttribute appIdAttribute6 = new AppIdAttribute();
        appIdAttribute6.appId = 0xf103;
        appIdAttribute6.companyId = 0x05b9;
        appIdAttribute6.pidList.add(0xf103);
        appIdAttribute6.appearance = 0x04C2;
        UnitAttribute unitAttribute6 = new UnitAttribute();
        unitAttribute6.attributesList.add(2);
        appIdAttribute6.unitList.add(unitAttribute6);
        UnitAttribute unitAttribute6_2 = new UnitAttribute();
        unitAttribute6_2.attributesList.add(2);
        appIdAttribute6.unitList.add(unitAttribute6_2);
        appIdAttributes.appIdAttributesList.add(appIdAttribute6);

        AppIdAttribute appIdAttribute7 = new AppIdAttribute();
        appIdAttribute7.appId = 0xf104;
        appIdAttribute7.companyId = 0x05b9;
        appIdAttribute7.pidList.add(0xf104);
        appIdAttribute7.appearance = 0x0744;
        UnitAttribute unitAttribute7 = new UnitAttribute();
        unitAttribute7.attributesList.add(2);
        unitAttribute7.attributesList.add(3);
        appIdAttribute7.unitList.add(unitAttribute7);
        appIdAttributes.appIdAttributesList.add(appIdAttribute7);

        AppIdAttribute appIdAttribute8 = new AppIdAttribute();
        appIdAttribute8.appId = 0xf106;
        appIdAttribute8.companyId = 0x8001;
        appIdAttribute8.pidList.add(0);
        appIdAttribute8.pidList.add(1);
        appIdAttribute8.appearance = 0x07C0;
        UnitAttribute unitAttribute8 = new UnitAttribute();
        unitAttribute8.attributesList.add(2);
        unitAttribute8.attributesList.add(3);
        appIdAttribute8.unitList.add(unitAttribute8);
        appIdAttributes.appIdAttributesList.add(appIdAttribute8);

        AppIdAttribute appIdAttribute9 = new AppIdAttribute();
        appIdAttribute9.appId = 0xf106;
        appIdAttribute9.companyId = 0x8001;
        appIdAttribute9.pidList.add(2);
        appIdAttribute9.pidList.add(3);
        appIdAttribute9.appearance = 0x07C0;
        UnitAttribute unitAttribute9 = new UnitAttribute();
        unitAttribute9.attributesList.add(2);
        unitAttribute9.attributesList.add(3);
        unitAttribute9.attributesList.add(4);
        appIdAttribute9.unitList.add(unitAttribute9);
        appIdAttributes.appIdAttributesList.add(appIdAttribute9);

        AppIdAttribute appIdAttribute9_1 = new AppIdAttribute();
        appIdAttribute9_1.appId = 0xf107;
        appIdAttribute9_1.companyId = 0x8001;
        appIdAttribute9_1.pidList.add(4);
        appIdAttribute9_1.appearance = 0x04C2;
        UnitAttribute unitAttribute9_1 = new UnitAttribute();
        unitAttribute9_1.attributesList.add(9);
        appIdAttribute9_1.unitList.add(unitAttribute9_1);
        appIdAttributes.appIdAttributesList.add(appIdAttribute9_1);

        AppIdAttribute appIdAttribute10 = new AppIdAttribute();
        appIdAttribute10.appId = 0xf109;
        appIdAttribute10.companyId = 0x8002;
        appIdAttribute10.pidList.add(0xffff);
        appIdAttribute10.appearance = 0x07C0;
        UnitAttribute unitAttribute10 = new UnitAttribute();
        unitAttribute10.attributesList.add(2);
        unitAttribute10.attributesList.add(3);
        unitAttribute10.attributesList.add(4);
        appIdAttribute10.unitList.add(unitAttribute10);
        appIdAttributes.appIdAttributesList.add(appIdAttribute10);

        AppIdAttribute appIdAttribute11 = new AppIdAttribute();
        appIdAttribute11.appId = 0xf10a;
        appIdAttribute11.companyId = 0x8002;
        appIdAttribute11.pidList.add(256);
        appIdAttribute11.appearance = 0x07C0;
        UnitAttribute unitAttribute11 = new UnitAttribute();
        unitAttribute11.attributesList.add(2);
        unitAttribute11.attributesList.add(3);
        unitAttribute11.attributesList.add(4);
        appIdAttribute11.unitList.add(unitAttribute11);
        appIdAttributes.appIdAttributesList.add(appIdAttribute11);

        AppIdAttribute appIdAttribute12 = new AppIdAttribute();
        appIdAttribute12.appId = 0xf10f;
        appIdAttribute12.companyId = 0x8002;
        appIdAttribute12.pidList.add(257);
        appIdAttribute12.appearance = 0x04C2;
        UnitAttribute unitAttribute12 = new UnitAttribute();
        unitAttribute12.attributesList.add(9);
        appIdAttribute12.unitList.add(unitAttribute12);
        appIdAttributes.appIdAttributesList.add(appIdAttribute12);

        AppIdAttribute appIdAttribute13 = new AppIdAttribute();
        appIdAttribute13.appId = 0xf112;
        appIdAttribute13.companyId = 0x8003;
        appIdAttribute13.pidList.add(0x00);
        appIdAttribute13.appearance = 0x04C2;
        UnitAttribute unitAttribute13 = new UnitAttribute();
        unitAttribute13.attributesList.add(2);
        appIdAttribute13.unitList.add(unitAttribute13);
        UnitAttribute unitAttribute13_1 = new UnitAttribute();
        unitAttribute13_1.attributesList.add(2);
        appIdAttribute13.unitList.add(unitAttribute13_1);
        appIdAttributes.appIdAttributesList.add(appIdAttribute13);

        AppIdAttribute appIdAttribute14 = new AppIdAttribute();
        appIdAttribute14.appId = 0xf114;
        appIdAttribute14.companyId = 0x8003;
        appIdAttribute14.pidList.add(0x01);
        appIdAttribute14.appearance = 0x04C2;
        UnitAttribute unitAttribute14 = new UnitAttribute();
        unitAttribute14.attributesList.add(2);
        appIdAttribute14.unitList.add(unitAttribute14);
        UnitAttribute unitAttribute14_2 = new UnitAttribute();
        unitAttribute14_2.attributesList.add(2);
        appIdAttribute14.unitList.add(unitAttribute14_2);
        appIdAttributes.appIdAttributesList.add(appIdAttribute14);

        AppIdAttribute appIdAttribute15 = new AppIdAttribute();
        appIdAttribute15.appId = 0xf115;
        appIdAttribute15.companyId = 0x05b9;
        appIdAttribute15.pidList.add(256);
        appIdAttribute15.appearance = 0x07C0;
        UnitAttribute unitAttribute15 = new UnitAttribute();
        unitAttribute15.attributesList.add(2);
        unitAttribute15.attributesList.add(3);
        unitAttribute15.attributesList.add(4);
        appIdAttribute15.unitList.add(unitAttribute15);
        appIdAttributes.appIdAttributesList.add(appIdAttribute15);

        PlLog.d(TAG, "default "+gson.toJson(appIdAttributes, AppIdAttributes.class));
        return gson.toJson(appIdAttributes, AppIdAttributes.class);
    }

    /**
     * Rewrites the stored catalog with the default, synchronously through commit. The in-memory
     * catalog stays unchanged until the next init.
     */
    public void clear() {
        editor.putString("list", getDefaultAppIdAttributes());
        editor.commit();
    }

    public void init(Context context) {
        preferences = context.getSharedPreferences("attributesManagement", Context.MODE_PRIVATE);
        editor = preferences.edit();
        // The default JSON is used only when no "list" key is stored yet.
        String attr = preferences.getString("list", getDefaultAppIdAttributes());
        appIdAttributes = gson.fromJson(attr, AppIdAttributes.class);
        // Gson yields null for empty stored text; an empty catalog is then used, so lookups find
        // nothing instead of throwing.
        if (appIdAttributes == null){
            appIdAttributes = new AppIdAttributes();
            PlLog.d(TAG, "null appIdAttributes init " + attr);
        } else{
            PlLog.d(TAG, appIdAttributes.appIdAttributesList.size() + " attr init " + attr);
        }
    }

    /**
     * Masks every id to 16 bits, so sign-extended shorts still match. For example, appId
     * (short)0xf101 = -3839 becomes 61697, which is 0xf101. The first entry with an equal appId
     * and companyId matches if its pidList holds the pid or 0xFFFF. There is no appId wildcard
     * here.
     */
    boolean isKnownAppidCidPid(int appId, int companyId, int pid) {
        appId &= 0xFFFF;
        companyId &= 0xFFFF;
        pid &= 0xFFFF;
        for (int i = 0; i < appIdAttributes.appIdAttributesList.size(); i++) {
            if (appIdAttributes.appIdAttributesList.get(i).appId == appId && appIdAttributes.appIdAttributesList.get(i).companyId == companyId
                    && (appIdAttributes.appIdAttributesList.get(i).pidList.contains(0xFFFF)||appIdAttributes.appIdAttributesList.get(i).pidList.contains(pid))) {
                return true;
            }
        }
        return false;
    }

    /**
     * appidIndex must be a valid catalog index. Passing appId 0xFFFF matches any appId but
     * disables the entry's 0xFFFF pid wildcard. For example, companyId 0x05b9 with pid 0x1112
     * skips entry 0x1111, whose pidList is [0xffff], and matches entry 0x1112.
     */
    boolean isEqual(int appId, int companyId, int pid, int appidIndex) {
        appId &= 0xFFFF;
        return (appIdAttributes.appIdAttributesList.get(appidIndex).appId == appId || 0xFFFF == appId)
                && appIdAttributes.appIdAttributesList.get(appidIndex).companyId == (companyId & 0xFFFF) && ((0xFFFF != appId && appIdAttributes.appIdAttributesList.get(appidIndex).pidList.contains(0xFFFF)) || appIdAttributes.appIdAttributesList.get(appidIndex).pidList.contains(pid & 0xFFFF));
    }
    /**
     * Returns true at the first listed device whose masked ids are not in the catalog. Null list
     * entries are skipped, and an empty list gives false.
     */
    public boolean isUnknowDeviceFound() {
        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
            DeviceBean device = MeshService.getInstance().getDeviceBeanFromList(i);
            if (device != null) {
                if (!isKnownAppidCidPid(device.appId, device.companyId, device.productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the queue from scratch, so several devices of one unknown model are queried only
     * once.
     */
    public void start() {
        pendingKeys.clear();
        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
            DeviceBean device = MeshService.getInstance().getDeviceBeanFromList(i);
            if (device != null) {
                String ids = appIdCompanyIdProductIdCombine(device.appId, device.companyId, device.productId);
                if (!isKnownAppidCidPid(device.appId, device.companyId, device.productId)) {
                    if (!pendingKeys.contains(ids)) {
                        pendingKeys.add(ids);
                    }
                }
            }
        }
        // With nothing unknown the run ends here without calling mCallback.
        if (pendingKeys.size() == 0) {
            finish();
            return;
        }
        PlLog.d(TAG, pendingKeys.size() + " start ,unknown list " + pendingKeys.toString() );
        process();

    }

    private void process() {
        // Reached with an empty queue only after the last key was answered, timed out or dropped:
        // the run is complete.
        if (pendingKeys.size() == 0) {
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");
            }
            finish();
            return;
        }
        // Targets the first listed device whose key equals the queue head. If none matches, the
        // head key is dropped and the next one is tried.
        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
            DeviceBean deviceBean = MeshService.getInstance().getDeviceBeanFromList(i);
            if (deviceBean != null) {
                String ids = appIdCompanyIdProductIdCombine(deviceBean.appId, deviceBean.companyId, deviceBean.productId);
                PlLog.d(TAG, "process " + pendingKeys.get(0) + ", " + ids + ", " + pendingKeys.get(0).equals(ids));
                if (pendingKeys.get(0).equals(ids)) {
                    // Removing any earlier timeout before posting keeps exactly one timeout
                    // pending for the current head.
                    mHandler.removeCallbacks(timeoutTask);
                    mHandler.postDelayed(timeoutTask, 3000L);
                    MeshService.getInstance().composGet(deviceBean.vAddr, 0);
                    return;
                }
            }
        }
        // Recursion depth is bounded by the queue length, because each pass removes one key.
        pendingKeys.remove(0);
        process();
    }

    /**
     * Cancels the pending timeout and logs the catalog; pendingKeys is left as it is.
     */
    private void finish() {
        PlLog.d(TAG, appIdAttributes.appIdAttributesList.size()+ ", finish " + gson.toJson(appIdAttributes, AppIdAttributes.class));
        mHandler.removeCallbacks(timeoutTask);
    }

    /**
     * An empty catalog is never written, so it cannot overwrite stored entries; commit writes
     * synchronously.
     */
    private void save()
    {
        if (appIdAttributes.appIdAttributesList.size() == 0){
            return;
        }
        editor.putString("list", gson.toJson(appIdAttributes, AppIdAttributes.class));
        editor.commit();
        PlLog.d(TAG, "save" + ":" + gson.toJson(appIdAttributes, AppIdAttributes.class));
    }

    /**
     * Already-known devices return early without touching the queue, so the timeout then advances
     * it. A new entry holds this device's single pid and one UnitAttribute per unit. A function 4
     * or 5 adds 3 once: functions [2,5,4] give [2] → [2,5] → [2,5,3] → [2,5,3,4].
     */
    public void add(DeviceBean deviceBean) {
        String ids = appIdCompanyIdProductIdCombine(deviceBean.appId, deviceBean.companyId, deviceBean.productId);
        if (isKnownAppidCidPid(deviceBean.appId, deviceBean.companyId, deviceBean.productId)) {
            PlLog.d(TAG, ids + " already in db");
            return;
        }

        AppIdAttribute appIdAttribute = new AppIdAttribute();
        appIdAttribute.appId = deviceBean.appId & 0xffff;
        appIdAttribute.companyId = deviceBean.companyId & 0xffff;
        appIdAttribute.pidList.add(deviceBean.productId & 0xffff);
        appIdAttribute.appearance = deviceBean.appearance;
        for (int i = 0; i < deviceBean.unitInfoList.size(); i++) {
            UnitAttribute unitAttribute = new UnitAttribute();
            for (int j = 0; j < deviceBean.unitInfoList.get(i).functionList.size(); j++) {
                unitAttribute.attributesList.add(deviceBean.unitInfoList.get(i).functionList.get(j));
                if (4 == deviceBean.unitInfoList.get(i).functionList.get(j) || 5 == deviceBean.unitInfoList.get(i).functionList.get(j)) {
                    if (!unitAttribute.attributesList.contains(3)) {
                        unitAttribute.attributesList.add(3);
                    }
                }
            }
            appIdAttribute.unitList.add(unitAttribute);
        }
        appIdAttributes.appIdAttributesList.add(appIdAttribute);

        save();

        // After saving, the queue head is removed without comparing it with this device's key, and
        // the next key is processed.
        if (pendingKeys.size() > 0) {
            pendingKeys.remove(0);
            process();
        } else{
            if (MeshService.getInstance().mCallback != null){
                MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");
            }
            finish();
        }
    }

    /**
     * Masks each id to 16 bits and joins them in decimal. For example, (0xf101, 0x05b9, 0xf101)
     * becomes "61697_1465_61697", the form queued and compared in start and process.
     */
    private String appIdCompanyIdProductIdCombine(int appId, int companyId, int productId) {
        appId &= 0xFFFF;
        companyId &= 0xFFFF;
        productId &= 0xFFFF;
        return String.valueOf(appId) + "_" + String.valueOf(companyId) + "_" + String.valueOf(productId);
    }

    /**
     * Only the first isEqual match decides. If unitIndex is past that entry's units or func is not
     * listed, the result is false and later entries are not checked. For example, appId 0xf103,
     * companyId 0x05b9, pid 0xf103 has two units [2]: unit 1 with func 2 is true, and unit 2 is
     * false.
     */
    public boolean isFuncSupport(int appId, int companyId, int productId, int unitIndex, int func) {
        appId &= 0xFFFF;
        companyId &= 0xFFFF;
        productId &= 0xFFFF;
        for (int i = 0; i < appIdAttributes.appIdAttributesList.size(); i++) {
            if (isEqual(appId, companyId, productId, i)) {
                if (appIdAttributes.appIdAttributesList.get(i).unitList.size() > unitIndex) {
                    for (int j = 0; j < appIdAttributes.appIdAttributesList.get(i).unitList.get(unitIndex).attributesList.size(); j++) {
                        if ((func == appIdAttributes.appIdAttributesList.get(i).unitList.get(unitIndex).attributesList.get(j))) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Passes appId 0xFFFF so any appId matches, but the pid must be listed explicitly. Returns 0
     * when no entry matches.
     */
    public int getApperance(short companyId, short productId){
        for (int i = 0; i < appIdAttributes.appIdAttributesList.size(); i++) {
            if (isEqual(0xFFFF,companyId,productId,i)){
                return appIdAttributes.appIdAttributesList.get(i).appearance;
            }
        }
        return 0;
    }
    /**
     * A short appId of (short)0xFFFF masks to 0xFFFF inside isEqual, so it acts as the same
     * wildcard as the two-argument overload.
     */
    public int getApperance(short appId, short companyId, short productId){
        for (int i = 0; i < appIdAttributes.appIdAttributesList.size(); i++) {
            if (isEqual(appId,companyId,productId,i)){
                return appIdAttributes.appIdAttributesList.get(i).appearance;
            }
        }
        return 0;
    }

    /**
     * Gson maps these classes' public field names to JSON keys, so renaming a field changes the
     * stored format and stops older stored data from loading into it.
     */
    public static class AppIdAttributes {
        public List<AppIdAttribute> appIdAttributesList = new ArrayList<>();
    }

    public static class AppIdAttribute {
        public int appId;
        public int companyId;
        public List<Integer> pidList = new ArrayList<>();
        public int appearance;
        public List<UnitAttribute> unitList = new ArrayList<>();
    }

    public static class UnitAttribute {
        public List<Integer> attributesList = new ArrayList<>();
    }
}
