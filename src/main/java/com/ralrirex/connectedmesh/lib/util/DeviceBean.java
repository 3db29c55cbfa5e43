package com.ralrirex.connectedmesh.lib.util;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One mesh device as the service keeps it in its device list, filled from ping and status replies.
 * FingerPrint stores the list with Gson, so every member is a plain field and no object points
 * back up. The list is kept sorted by virtual address.
 */
public class DeviceBean implements Comparable<DeviceBean> {
    private static final String TAG = "DeviceBean";
    private static Gson gson = new Gson();

    /** BT address "AA:BB:CC:DD:EE:FF", the key of the device list. */
    public String btAddrStr = "";
    /** Original BT address reported by a low-power device. */
    public String oriBtAddrStr = "";
    /** Mesh virtual address, 4 bytes in packet (little-endian) order. */
    public byte[] vAddr = new byte[4];
    public String deviceName = "";
    public String meshName = "";

    public short appId;
    public short companyId;
    public short productId;
    public byte versionMajor;
    public byte versionMinor;
    /** "appId major.minor" */
    public String ver = "";
    public int appearance;
    public int profileVer;

    public byte unitNum;
    public List<UnitInfo> unitInfoList = new ArrayList<>();

    public boolean online;
    /** Milliseconds from the ping (rtt) or mesh-lib version query (rtt2) to its reply. */
    public long rtt;
    public long rtt2;
    /** Scan RSSI. */
    public int rssi;
    /** RSSI setting of the device and its children ("address rssi"), from the RSSI reply. */
    public byte setting_rssi;
    public List<String> child_rssi_list = new ArrayList<>();
    public List<QuickLink> linkList = new ArrayList<>();

    public String logLevel = "";
    public String mlibVer = "";
    public String signStatus = "";
    /** Free text from version, mode and resource replies. */
    public String vendorData = "";
    /** Keyed vendor values, e.g. "autoMode", "sensorAdc", "step1Time", "step2Time". */
    public Map<String, String> vendorDataMap = new HashMap<>();

    public int mesh_changed_times;
    public int reboot_times;
    public boolean supportStorage;

    public String getBtAddrStr() {
        return btAddrStr;
    }

    public void setBtAddrStr(String btAddrStr) {
        this.btAddrStr = btAddrStr;
    }

    public byte[] getvAddr() {
        return vAddr;
    }

    public void setvAddr(byte[] vAddr) {
        this.vAddr = vAddr;
    }

    public void setRtt(long rtt) {
        this.rtt = rtt;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setVendorData(String key, String value) {
        vendorDataMap.put(key, value);
    }

    public void setSensorOnoff(byte sensorId, int unit, boolean onoff) {
        SensorSetting sensor = findSensor(sensorId, unit);
        if (sensor != null) {
            sensor.onoff = onoff;
        }
    }

    public void setSensorSensitivity(byte sensorId, int unit, int sensitivity) {
        SensorSetting sensor = findSensor(sensorId, unit);
        if (sensor != null) {
            sensor.sensitivity = sensitivity;
        }
    }

    // The sensor with this property on the unit, or null when the unit or sensor is unknown.
    private SensorSetting findSensor(byte sensorId, int unit) {
        if (unit < 0 || unit >= unitInfoList.size()) {
            return null;
        }
        for (SensorSetting sensor : unitInfoList.get(unit).sensorList) {
            if (sensor.property == sensorId) {
                return sensor;
            }
        }
        return null;
    }

    public void print() {
        PlLog.d(TAG, gson.toJson(this));
    }

    /**
     * Ascending virtual address, read as an unsigned little-endian number.
     */
    @Override
    public int compareTo(DeviceBean other) {
        return Integer.compareUnsigned(Util.byte2int(vAddr), Util.byte2int(other.vAddr));
    }

    /** State of one unit (element) of the device. */
    public static class UnitInfo {
        /** Current function: 2 on/off, 3 level, 4 CTL, 5 HSL. */
        public int functionId;
        public List<Integer> functionList = new ArrayList<>();
        public boolean onoff;
        public int level;
        public Ctl ctl = new Ctl();
        public Hsl hsl = new Hsl();
        /** State restored at power-up. */
        public int restoreFunctionId;
        public int restoreLevel;
        public Ctl restoreCtl = new Ctl();
        public Hsl restoreHsl = new Hsl();
        public List<Integer> groupList = new ArrayList<>();
        /** Scene the unit toggles with, -1 for none. */
        public short sceneToggle = -1;
        public boolean levelToggleUP;
        public boolean temperatureToggleUP;
        public String name = "";
        public List<SensorSetting> sensorList = new ArrayList<>();
    }

    /** CTL values, unsigned 16-bit. */
    public static class Ctl {
        public int lightness;
        public int temperature;
        public int deltaUv;
    }

    /** HSL values, unsigned 16-bit. */
    public static class Hsl {
        public int lightness;
        public int hue;
        public int saturation;
    }

    public static class SensorSetting {
        public byte property;
        public boolean onoff;
        public int sensitivity;
    }

    /** Sensor publish cadence from the sensor setting status. */
    public static class SensorCadence {
        public int publishPeriod;
        public short periodDivisor;
        public short deltaDown;
        public short deltaUp;
        public short minInterval;
        public short fastLow;
        public short fastHigh;
    }

    /** Astronomical clock: index, offset in minutes, function id and its 6 parameter bytes. */
    public static class AstroClock {
        public byte index;
        public short offsetMinute;
        public short funcId;
        public byte[] funcPara = new byte[6];
    }

    public static class LightSegment {
        public byte[] uuid = new byte[3];
    }

    /** Quick-link entry: virtual address and its shortcut address, as hex text. */
    public static class QuickLink {
        public String vaddr;
        public String scVaddr;
    }
}
