package com.ralrirex.connectedmesh.lib;

import com.ralrirex.connectedmesh.lib.storage.StorageRx;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import java.util.ArrayList;
import java.util.List;

public class MeshFunc {
    public static final String TAG = "MeshFunc";

    private static final byte TLV_TYPE_MESH_REBOOT_TIMES = (byte)(-3);
    private static final byte TLV_TYPE_BASIC = 0;
    private static final byte TLV_TYPE_UNIT_STATE = 1;
    private static final byte TLV_TYPE_DEVICE_NAME = 2;
    private static final byte TLV_TYPE_GROUP_LIST = 3;
    private static final byte TLV_TYPE_GROUP_NAME_VERSION = 4;
    private static final byte TLV_TYPE_SENSOR_INFO = 5;
    private static final byte TLV_TYPE_UNIT_NAMES = 6;
    private static final byte TLV_TYPE_GROUPS = 7;
    private static final byte TLV_TYPE_RESTORE_STATE = 8;
    private static final byte TLV_TYPE_LEVEL_TOGGLE = 9;
    private static final byte TLV_TYPE_SCENE_TOGGLE = 10;
    public static final byte TLV_TYPE_MESH_MESSAGES = 12;
    private static final byte TLV_TYPE_PROFILE_VERSION = 13;
    private static final byte TLV_TYPE_ORI_MAC_ADDR = 14;

    public static final class PacketSource {
        public byte unit;
        public byte addrType;
        public byte addr[] = new byte[6];

        private void print() {
            PlLog.d(TAG, "PacketSource unit:" + unit + ", addrType: " + (int)addrType + ", addr:" + Util.byte2HexStr(addr));
        }
    }

    public static final class DbgInfo {
        public static final class DbgNeighbor {
            public int index;
            public int value;
            public int rssi;
            public String addr;
        }
        public static final class DbgVirtualNode {
            public int index;
            public String vaddr;
        }

        public String deviceName;
        public boolean connected;

        List<DbgNeighbor> neighbors = new ArrayList<>();
        List<DbgVirtualNode> addresses = new ArrayList<>();
    }

    public static final class CompositeRecord {
        public static final class AddressEntry {
            private String addr;
            private String vaddr;
        }

        private int count;
        private List<AddressEntry> entries;

        public CompositeRecord() {
            new ArrayList<>();
        }
    }

    private static void parseBasic(DeviceBean bean, byte[] data) {
        if (data.length < 15) {
            PlLog.e(TAG, "tlvBasic len err " + data.length);
            return;
        }

        int pos = 0;
        bean.appId = Util.byte2short(data, pos);
        bean.versionMajor = data[pos + 2];
        bean.versionMinor = data[pos + 3];
        bean.ver = (bean.appId & 0xffff) + " " + (bean.versionMajor & 0xff) + "." + (bean.versionMinor & 0xff);
        pos += 4;
        bean.companyId = Util.byte2short(data, pos);
        pos += 2;
        bean.productId = Util.byte2short(data, pos);
        pos += 2;
        bean.btAddrStr = Util.byte2BtAddr(data, pos, pos + 6);
        pos += 6;
        bean.unitNum = data[pos];
        bean.unitInfoList.clear();
        for (int i = 0; i < bean.unitNum; i++) {
            DeviceBean.UnitInfo unitInfo = new DeviceBean.UnitInfo();
            bean.unitInfoList.add(unitInfo);
        }
    }

    private static void parseUnitState(DeviceBean bean, byte[] data) {
        int pos = 0;
        for (int unit = 0; unit < bean.unitNum && data.length - pos >= 2; unit++) {
            DeviceBean.UnitInfo unitInfo = bean.unitInfoList.get(unit);
            unitInfo.functionId = 0xffff & Util.byte2short(data, pos);
            pos += 2;

            if (2 == unitInfo.functionId) {
                if (data.length - pos < 1) {
                    break;
                }
                unitInfo.onoff = data[pos++] != 0;
            } else if (3 == unitInfo.functionId) {
                if (data.length - pos < 2) {
                    break;
                }
                unitInfo.onoff = Util.byte2short2int(data, pos) != 0;
                unitInfo.level = unitInfo.onoff ? Util.byte2short2int(data, pos) : unitInfo.level;
                pos += 2;
            } else if (4 == unitInfo.functionId) {
                if (data.length - pos < 6) {
                    break;
                }
                unitInfo.onoff = Util.byte2short2int(data, pos) != 0;
                unitInfo.ctl.lightness = unitInfo.onoff ? Util.byte2short2int(data, pos) : unitInfo.ctl.lightness;
                unitInfo.level = unitInfo.ctl.lightness;
                pos += 2;
                unitInfo.ctl.temperature = Util.byte2short2int(data, pos);
                pos += 2;
                unitInfo.ctl.deltaUv = Util.byte2short2int(data, pos);
                pos += 2;
            } else if (5 == unitInfo.functionId) {
                if (data.length - pos < 6) {
                    break;
                }
                unitInfo.onoff = Util.byte2short2int(data, pos) != 0;
                unitInfo.hsl.lightness = unitInfo.onoff ? Util.byte2short2int(data, pos) : unitInfo.hsl.lightness;
                unitInfo.level = unitInfo.hsl.lightness;
                pos += 2;
                unitInfo.hsl.hue = Util.byte2short2int(data, pos);
                pos += 2;
                unitInfo.hsl.saturation = Util.byte2short2int(data, pos);
                pos += 2;
            }
        }
    }

    private static void parseRestoreState(DeviceBean bean, byte[] data) {
        int pos = 0;
        for (int unit = 0; unit < bean.unitNum && data.length - pos >= 2; unit++) {
            DeviceBean.UnitInfo unitInfo = bean.unitInfoList.get(unit);
            unitInfo.restoreFunctionId = 0xffff & Util.byte2short(data, pos);
            pos += 2;

            if (3 == unitInfo.restoreFunctionId) {
                if (data.length - pos < 2) {
                    break;
                }
                unitInfo.restoreLevel = Util.byte2short2int(data, pos);
            } else if (4 == unitInfo.functionId) {
                if (data.length - pos < 6) {
                    break;
                }
                unitInfo.restoreCtl.lightness = Util.byte2short2int(data, pos);
                pos += 2;
                unitInfo.restoreCtl.temperature = Util.byte2short2int(data, pos);
                pos += 2;
                unitInfo.restoreCtl.deltaUv = Util.byte2short2int(data, pos);
            } else if (5 == unitInfo.functionId) {
                if (data.length - pos < 6) {
                    break;
                }
                unitInfo.restoreHsl.lightness = Util.byte2short2int(data, pos);
                pos += 2;
                unitInfo.restoreHsl.hue = Util.byte2short2int(data, pos);
                pos += 2;
                unitInfo.restoreHsl.saturation = Util.byte2short2int(data, pos);
            } else {
                // unknown function: no restore values follow
                continue;
            }

            pos += 2;
        }

    }

    private static void parseToggleUp(DeviceBean bean, byte[] data) {
        int pos = 0;
        for (int unit = 0; unit < bean.unitNum && pos + 1 < data.length; unit++) {
            bean.unitInfoList.get(unit).levelToggleUP = 1 == data[pos++];
            bean.unitInfoList.get(unit).temperatureToggleUP = 1 == data[pos++];
        }
    }

    private static void parseSceneToggle(DeviceBean bean, byte[] data) {
        int pos = 0;
        for (int unit = 0; unit < bean.unitNum && pos + 1 < data.length; unit++) {
            bean.unitInfoList.get(unit).sceneToggle = Util.byte2short(data, pos);
            pos += 2;
        }
    }

    private static void parseGroupList(DeviceBean bean, byte[] data) {
        if (data.length < 1) {
            PlLog.e(TAG, "tlvGroup len err " + data.length);
            return;
        }

        byte groupLen = data[0];

        if (0 == groupLen || data.length != bean.unitNum * groupLen + 1) {
            PlLog.e(TAG, "tlvGroup group len err " + groupLen + ", total " + data.length);
            return;
        }

        int pos = 1;
        for (int unit = 0; unit < bean.unitNum; unit++) {
            DeviceBean.UnitInfo unitInfo = bean.unitInfoList.get(unit);

            byte[] groups = new byte[groupLen];
            System.arraycopy(data, pos, groups, 0, groupLen);
            pos += groupLen;

            // one bit per group id
            unitInfo.groupList.clear();
            for (int i = 0; i < groupLen * 8; i++) {
                byte b = groups[i / 8];
                if (0 != (b & (1 << i % 8))) {
                    unitInfo.groupList.add(i);
                }
            }
        }
    }

    private static void parseGroups(DeviceBean bean, byte[] data) {
        int pos = 0;
        for (int unit = 0; unit < bean.unitNum; unit++) {
            if (pos >= data.length) {
                break;
            }

            int groupNum = data[pos++];

            if (0 == groupNum) {
                continue;
            }

            if (groupNum > data.length - pos) {
                PlLog.e(TAG, "tlvGroups len err " + data.length + ", count " + groupNum);
                break;
            }

            DeviceBean.UnitInfo unitInfo = bean.unitInfoList.get(unit);
            unitInfo.groupList.clear();
            for (int i = 0; i < groupNum; i++) {
                unitInfo.groupList.add(data[pos++] & 0xff);
            }
        }
    }

    private static void parseGroupNameVersion(DeviceBean bean, byte[] data) {
        if (data.length < 1) {
            PlLog.e(TAG, "tlvGroupNameVer len err " + data.length);
            return;
        }

        byte groupNum = data[0];

        if (data.length != groupNum * 3 + 1) {
            PlLog.e(TAG, "tlvGroupNameVer len err " + data.length + ", count " + groupNum);
            return;
        }

        int pos = 1;
        for (int i = 0; i < groupNum; i++) {
            int groupId = data[pos++] & 0xff;
            int groupVer = 0xffff & Util.byte2short(data, pos);
            pos += 2;

            GroupNameManagement.getInstance().pingRespGroupNameCheck(groupId, groupVer,
                    Util.byte2HexStr(bean.vAddr), bean.btAddrStr);
        }
    }

    private void parseSensor(DeviceBean bean, byte[] data) {
        if (data.length % 4 != 0) {
            PlLog.e(TAG, "tlvSensor len err " + data.length);
        }

        int pos = 0;
        for (int i = 0; i < data.length / 4; i++) {
            byte id = data[pos++];
            boolean isOn = 0 != data[pos++];
            int sensitivity = Util.byte2short(data, pos) & 0xffff;
            pos += 2;

            ensureSensor(bean, 0, id);
            bean.setSensorOnoff(id, 0, isOn);
            bean.setSensorSensitivity(id, 0, sensitivity);
        }
    }

    private static void parseUnitNames(DeviceBean bean, byte[] data) {
        int pos = 0;
        for (int i = 0; i < bean.unitNum && pos < data.length; i++) {
            byte nameLen = data[pos++];
            if (nameLen < 0 || nameLen > data.length - pos) {
                PlLog.e(TAG, "tlvUnitNames len err " + data.length + ", name len " + nameLen);
                break;
            }
            DeviceBean.UnitInfo unitInfo = bean.unitInfoList.get(i);
            unitInfo.name = Util.FromUtf8(data, pos, pos + nameLen);
            pos += nameLen;

            PlLog.w(TAG, "unit " + i + ", name: " + bean.unitInfoList.get(i).name);
        }
    }

    private void handleTlv(DeviceBean bean, byte type, short index, byte[] data, int len) {
        byte[] value = new byte[Math.max(len, 0)];
        if (len > 0 ) {
            System.arraycopy(data, index, value, 0, len);
        }

        switch (type) {
            case TLV_TYPE_MESH_REBOOT_TIMES:
                if (len >= 4) {
                    bean.reboot_times = Util.byte2short2int(value, 0);
                    bean.mesh_changed_times = Util.byte2short2int(value, 2);
                }
                break;

            case TLV_TYPE_BASIC:
                parseBasic(bean, value);
                break;

            case TLV_TYPE_UNIT_STATE:
                parseUnitState(bean, value);
                break;

            case TLV_TYPE_DEVICE_NAME:
                bean.setDeviceName(Util.FromUtf8(value));
                break;

            case TLV_TYPE_GROUP_NAME_VERSION:
                parseGroupNameVersion(bean, value);
                break;

            case TLV_TYPE_RESTORE_STATE:
                parseRestoreState(bean, value);
                break;

            case TLV_TYPE_GROUP_LIST:
                parseGroupList(bean, value);
                break;

            case TLV_TYPE_SENSOR_INFO:
                parseSensor(bean, value);
                break;

            case TLV_TYPE_GROUPS:
                parseGroups(bean, value);
                break;

            case TLV_TYPE_UNIT_NAMES:
                parseUnitNames(bean, value);
                break;

            case TLV_TYPE_LEVEL_TOGGLE:
                parseToggleUp(bean, value);
                break;

            case TLV_TYPE_SCENE_TOGGLE:
                parseSceneToggle(bean, value);
                break;

            case TLV_TYPE_MESH_MESSAGES:
                {
                    bean.supportStorage = true;
                    StorageRx.initialize();
                    StorageRx.handleStorageList(bean, value, "");
                }
                break;

            case TLV_TYPE_PROFILE_VERSION:
                if (len >= 2) {
                    bean.profileVer = Util.byte2short2int(value, 0);
                }
                break;

            case TLV_TYPE_ORI_MAC_ADDR:
                if (len >= 6) {
                    bean.oriBtAddrStr = Util.byte2BtAddr(value, 0, 6);
                }
                break;

            default:
                {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onPingStatusVendorHandler(bean, type, (short) 0, len > 0 ? value : null, len);
                    }
                    else {
                        PlLog.d(TAG, "vendor: " + Util.byte2HexStr(data, index, index + len));
                    }
                }
                break;
        }
    }

    private static void handleLowPowerTlv(DeviceBean bean, PacketSource src, byte type, short index, byte[] data, int len) {
        byte[] value = new byte[len];
        System.arraycopy(data, index, value, 0, len);

        switch (type) {
            case TLV_TYPE_BASIC:
                if (10 <= len) {
                    bean.btAddrStr = Util.byte2BtAddr(src.addr, 0, 6);
                    bean.appId = Util.byte2short(value, 0);
                    bean.versionMajor = value[2];
                    bean.versionMinor = value[3];
                    bean.companyId = Util.byte2short(value, 4);
                    bean.productId = Util.byte2short(value, 6);
                    bean.appearance = Util.byte2short(value, 8);
                }
                break;

            case TLV_TYPE_MESH_MESSAGES:
                {
                    if (0 < bean.btAddrStr.length()) {
                        StorageRx.initialize();
                        StorageRx.handleStorageList(null, value, bean.btAddrStr);
                    }
                }
                break;

            case TLV_TYPE_PROFILE_VERSION:
                if (len >= 2) {
                    bean.profileVer = Util.byte2short2int(value, 0);
                }
                break;

            default:
                PlLog.d(TAG, "lp ping status default: " + Util.byte2HexStr(value));
                break;
        }
    }

    private void handlePingStatus(PacketSource src, short off, byte[] data, short end) {
        DeviceBean bean = new DeviceBean();
        long now = System.currentTimeMillis();
        bean.rtt = now - MeshService.startTime;

        if (1 == src.addrType || 3 == src.addrType) {
            System.arraycopy(src.addr, 0, bean.vAddr, 0, 4);
        }

        while (end - off >= 2) {
            int len = data[off++] & 0xff;   //len
            byte type = data[off++];

            if (0 == len) {
                break;
            } else {
                len--;
            }

            if (len > end - off || len > data.length - off) {
                PlLog.e(TAG, "tlv len err " + len + ", remain " + (end - off));
                break;
            }

            byte[] value = new byte[len];
            if (len > 0 ) {
                System.arraycopy(data, off, value, 0, len);
            }

            switch (type) {
                case TLV_TYPE_MESH_REBOOT_TIMES:
                    if (len >= 4) {
                        bean.reboot_times = Util.byte2short2int(value, 0);
                        bean.mesh_changed_times = Util.byte2short2int(value, 2);
                    }
                    break;

                case TLV_TYPE_BASIC:
                    parseBasic(bean, value);
                    break;

                case TLV_TYPE_UNIT_STATE:
                    parseUnitState(bean, value);
                    break;

                case TLV_TYPE_DEVICE_NAME:
                    bean.setDeviceName(Util.FromUtf8(value));
                    break;

                case TLV_TYPE_GROUP_NAME_VERSION:
                    parseGroupNameVersion(bean, value);
                    break;

                case TLV_TYPE_RESTORE_STATE:
                    parseRestoreState(bean, value);
                    break;

                case TLV_TYPE_GROUP_LIST:
                    parseGroupList(bean, value);
                    break;

                case TLV_TYPE_SENSOR_INFO:
                    parseSensor(bean, value);
                    break;

                case TLV_TYPE_GROUPS:
                    parseGroups(bean, value);
                    break;

                case TLV_TYPE_UNIT_NAMES:
                    parseUnitNames(bean, value);
                    break;

                case TLV_TYPE_LEVEL_TOGGLE:
                    parseToggleUp(bean, value);
                    break;

                case TLV_TYPE_SCENE_TOGGLE:
                    parseSceneToggle(bean, value);
                    break;

                case TLV_TYPE_MESH_MESSAGES:
                    {
                        bean.supportStorage = true;
                        StorageRx.initialize();
                        StorageRx.handleStorageList(bean, value, "");
                    }
                    break;

                case TLV_TYPE_PROFILE_VERSION:
                    if (len >= 2) {
                        bean.profileVer = Util.byte2short2int(value, 0);
                    }
                    break;

                case TLV_TYPE_ORI_MAC_ADDR:
                    if (len >= 6) {
                        bean.oriBtAddrStr = Util.byte2BtAddr(value, 0, 6);
                    }
                    break;

                default:
                    {
                        if (null != MeshService.getInstance().mCallback) {
                            MeshService.getInstance().mCallback.onPingStatusVendorHandler(bean, type, (short) 0, len > 0 ? value : null, len);
                        }
                        else {
                            PlLog.d(TAG, "vendor: " + Util.byte2HexStr(data, off, off + len));
                        }
                    }
                    break;
            }

            off += len;
        }

        bean.online = true;
        bean.print();

        if (0 == bean.appId && 0 == bean.companyId && bean.productId == 0) {
            PlLog.e(TAG, "basic not get, " + Util.byte2HexStr(data, off, end));
        }
        else {
            pingStatusAfterHandler(bean);
        }
    }

    private void handleLowPowerStatus(PacketSource src, short off, byte[] data, short end) {
        DeviceBean bean = new DeviceBean();

        while (end - off >= 3) {
            int len = data[off++] & 0xff;   //len
            byte type = data[off++];
            if (0 == len || len - 1 > end - off || len - 1 > data.length - off) {
                PlLog.e(TAG, "lp tlv len err " + len + ", remain " + (end - off));
                break;
            }
            byte[] value = new byte[--len];
            System.arraycopy(data, off, value, 0, len);
            off += len;

            switch (type) {
                case TLV_TYPE_BASIC:
                    if (10 <= len) {
                        bean.btAddrStr = Util.byte2BtAddr(src.addr, 0, 6);
                        bean.appId = Util.byte2short(value, 0);
                        bean.versionMajor = value[2];
                        bean.versionMinor = value[3];
                        bean.companyId = Util.byte2short(value, 4);
                        bean.productId = Util.byte2short(value, 6);
                        bean.appearance = Util.byte2short(value, 8);
                    }
                    break;

                case TLV_TYPE_MESH_MESSAGES:
                    {
                        if (0 < bean.btAddrStr.length()) {
                            StorageRx.initialize();
                            StorageRx.handleStorageList(null, value, bean.btAddrStr);
                        }
                    }
                    break;

                case TLV_TYPE_PROFILE_VERSION:
                    if (len >= 2) {
                        bean.profileVer = Util.byte2short2int(value, 0);
                    }
                    break;

                default:
                    PlLog.d(TAG, "lp ping status default: " + Util.byte2HexStr(value));
                    break;
            }
        }

        if (null != MeshService.getInstance().mCallback) {
            MeshService.getInstance().mCallback.onLowPowerDeviceFound(bean.btAddrStr, bean.appId & 0xffff,
                    bean.versionMajor & 0xff, bean.versionMinor & 0xff, bean.companyId & 0xffff, bean.productId & 0xffff,
                    bean.appearance & 0xffff, bean.profileVer & 0xffff);
        }
    }

    public void sensorDataTlvHandler(PacketSource src, byte[] data) {
        int off = 0;

        while (data.length - off >= 3) {
            int len = data[off++] & 0xff;   //len
            byte type = data[off++];

            if (0 == len || len - 1 > data.length - off) {
                PlLog.e(TAG, "sensor tlv len err " + len + ", remain " + (data.length - off));
                break;
            }

            if (1 == type || 2 == type) {
                MeshService.getInstance().mCallback.onSensorDataReceived(src.addrType, src.addr, type,
                        Util.subBytes(data, off, len - 1));
            }

            off += len - 1;
        }
    }
}
