package com.ralrirex.connectedmesh.lib;

import com.ralrirex.connectedmesh.lib.util.AttributesManagement;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Builds mesh profile frames and parses device status replies.
public class MeshFunc {
    public static final class CompositeRecord {
        private int index;
        private List<AddressEntry> entries;

        public CompositeRecord() {
            // The list is created but never stored; entries stays unset.
            new ArrayList<>();
        }

        public static final class AddressEntry {
            private String vaddr;
            private String label;
        }
    }

    public static final class DbgInfo {
        public String deviceName;
        public boolean connected;
        List<DbgNeighbor> neighbors = new ArrayList<>();
        List<DbgVirtualNode> addresses = new ArrayList<>();

        public static final class DbgNeighbor {
            public int value, index;
            public String label;
            public int rssi;
        }

        public static final class DbgVirtualNode {
            public String vaddr;
            public int index;
        }
    }

    public static final class PacketSource {
        public byte unit;
        public byte addrType;
        public byte[] addr = new byte[6];

        private void print() {
            PlLog.d("MeshFunc", "PacketSource unit:" + unit + ", addrType: " + addrType + ", addr:" + Util.byte2HexStr(addr));
        }
    }

    // Control functions
    public final void sendChannelData(byte channel, short functionId, byte[] data, byte[] addr) {
        sendChannelControl(channel, (short) (functionId - 32768), data, ((data == null) ? 0 : data.length), addr);
    }

    public final void sendProfileFrame(byte[] address, short unitProfile, short functionId, byte[] para, int len, boolean is_group, int group) {
        byte[] packetData = new byte[207];
        short packetLen;
        if (!is_group) {
            if ((address != null) && (4 == address.length || 6 == address.length)) {
                if (6 == address.length) {
                    packetLen = buildUnitControlPacket(packetData, unitProfile, (byte) 0, (byte) 2, Util.hexStringToBytesInv(MeshService.getInstance().btMac), functionId, para, (short) len);
                } else {
                    packetLen = buildUnitControlPacket(packetData, unitProfile, (byte) 0, (byte) 1, MeshService.own_vAddr, functionId, para, (short) len);
                }
                if (packetLen <= 0) {
                    return;
                }
                if (6 == address.length) {
                    MeshService.getInstance().API_send_btmac_profile_data(address, packetData, packetLen);
                } else {
                    MeshService.getInstance().API_send_profile_data(address, packetData, packetLen);
                }
            }
        } else {
            byte[] srcAddr = MeshService.own_vAddr;
            sendGroupControl((byte) group, (byte) 0, (byte) 0, srcAddr, functionId, para, (short) len);
        }
    }

    public final void sendChannelControl(byte channel, short functionId, byte[] data, int len, byte[] address) {
        byte[] packetData = new byte[207];
        if (address != null && 6 != address.length) {
            return;
        }
        byte[] srcAddr = (address == null) ? Util.hexStringToBytesInv(MeshService.getInstance().btMac) : address;
        short packetLen = (short) len;
        packetLen = buildChannelPacket(channel, packetData, (byte) 0, srcAddr, functionId, data, packetLen);
        if (packetLen > 0) {
            MeshService.getInstance().API_send_profile_data(MeshService.broadcast_addr, packetData, packetLen);
        }
    }

    private static void sendGroupControl(byte group, byte packetType, byte unit, byte[] addr, short functionId, byte[] para, short len) {
        byte[] packetData = new byte[207];
        packetData[0] = 1;
        packetData[1] = 1;
        packetData[2] = group;
        packetData[3] = 0;
        packetData[4] = 1;
        // Src virtual address
        System.arraycopy(addr, 0, packetData, 5, 4);
        // Function address
        Util.short2byte(functionId, packetData, 9);
        int total = len + 11;
        if (total > 207) {
            PlLog.d("MeshFunc", "GenGroupControlPacket packet len too long " + total);
            return;
        }
        short packetLen = 11;
        if (len > 0) {
            System.arraycopy(para, 0, packetData, 11, len);
            packetLen = (short) total;
        }
        MeshService.getInstance().API_send_profile_data(MeshService.broadcast_addr, packetData, packetLen);
    }

    private static void sendGroupListControl(List<Integer> group_list, byte packetType, byte unit, byte[] addr, short functionId, byte[] para, short len) {
        byte[] packetData = new byte[207];
        if (group_list == null) {
            PlLog.d("MeshFunc", "groups null");
            return;
        }
        short offset = 0;
        packetData[offset++] = 1;
        // Group count followed by the groups
        packetData[offset++] = (byte) group_list.size();
        for (int i = 0; i < group_list.size(); i++) {
            packetData[offset++] = group_list.get(i).byteValue();
        }
        packetData[offset++] = 0;
        packetData[offset++] = 1;
        // Src virtual address
        System.arraycopy(addr, 0, packetData, offset, 4);
        offset += 4;
        // Function address
        Util.short2byte(functionId, packetData, offset);
        offset += 2;
        int total = offset + len;
        if (total > 207) {
            PlLog.d("MeshFunc", "GenGroupControlPacket packet len too long " + total);
            return;
        }
        if (len > 0) {
            System.arraycopy(para, 0, packetData, offset, len);
            offset = (short) total;
        }
        MeshService.getInstance().API_send_profile_data(MeshService.broadcast_addr, packetData, offset);
    }

    private static short buildUnitControlPacket(byte[] packetData, short unitProfile, byte packetType, byte addrType, byte[] addr, short functionId, byte[] para, short len) {
        int offset;
        // Profile
        packetData[0] = 0;
        Util.short2byte(unitProfile, packetData, 1);
        packetData[3] = 0;
        // Address type
        packetData[4] = addrType;

        if (2 == addrType && 194 == len) {
            packetData[0] = 6;
            packetData[1] = 0;
            packetData[2] = 0;
            packetData[3] = 0;
            offset = 4;
        } else {
            offset = 9;
            if (1 == addrType) {  //Src virtual address
                System.arraycopy(addr, 0, packetData, 5, 4);
            } else if (2 == addrType) { // Src BT address
                System.arraycopy(addr, 0, packetData, 5, 6);
                offset = 11;
            } else if (3 == addrType) {
                System.arraycopy(addr, 0, packetData, 5, 4);
                packetData[9] = 0;
                packetData[10] = 0;
                offset = 11;
            } else if (4 == addrType) {
                System.arraycopy(addr, 0, packetData, 5, 6); // src BT ADDR
                packetData[11] = 0;
                packetData[12] = 0;
                offset = 13;
            } else {
                offset = 5;
            }
        }

        // Function address
        Util.short2byte(functionId, packetData, offset);
        short packetLen = (short) (offset + 2);
        int total = packetLen + len;

        // BT address sources keep 7 extra bytes free
        if ((((2 == addrType) || (4 == addrType)) ? 7 : 0) + total > 207) {
            PlLog.d("MeshFunc", "GenUnitControlPacket packet len too long " + total);
            return 0;
        }
        if (len > 0) {
            System.arraycopy(para, 0, packetData, packetLen, len);
            packetLen = (short) total;
        }

        return packetLen;
    }

    private static short buildChannelPacket(byte channel, byte[] packetData, byte packetType, byte[] addr, short functionId, byte[] para, short len) {
        // Profile
        packetData[0] = 2;
        packetData[1] = 1;
        // Channel
        packetData[2] = channel;
        packetData[3] = 0;
        // Address type
        packetData[4] = 2;

        //Src BT address
        System.arraycopy(addr, 0, packetData, 5, 6);

        // Function address
        Util.short2byte(functionId, packetData, 11);

        int total = len + 13;
        if (total > 207) {
            PlLog.d("MeshFunc", "GenChannelControlPacket packet len too long " + total);
            return 0;
        }
        short packetLen = 13;
        if (len > 0) {
            System.arraycopy(para, 0, packetData, 13, len);
            packetLen = (short) total;
        }

        return packetLen;
    }

    private static short parseUnitGroups(short position, byte[] packetData, short totalLen, DeviceBean data) {
        short len = (short) (position + 1);
        byte groupsLen = packetData[position];

        if (groupsLen >= 0 && (totalLen - len) >= (data.unitNum * groupsLen)) {
            for (int i = 0; i < data.unitNum; i++) {
                DeviceBean.UnitInfo ui = data.unitInfoList.get(i);

                byte[] groups = new byte[groupsLen];
                System.arraycopy(packetData, len, groups, 0, groupsLen);
                len += groupsLen;

                ui.groupList.clear();
                for (int j = 0; j < (groupsLen << 3); j++) {
                    if ((groups[j / 8] & (1 << (j % 8))) != 0) {
                        ui.groupList.add(j);
                    }
                }
            }
        }

        int dLen = 0;
        if ((totalLen - len) > 0) {
            dLen = packetData[len++];
        }
        if (dLen > 0 && ((totalLen - len) >= dLen)) {
            byte[] nameBytes = new byte[dLen];
            System.arraycopy(packetData, len, nameBytes, 0, dLen);
            len += dLen;
            data.setDeviceName(Util.FromUtf8(nameBytes));
        }

        int nameListLen = 0;
        if ((totalLen - len) > 0) {
            nameListLen = packetData[len] & 0xff;
            len++;
        }
        if ((totalLen - len) >= nameListLen * 3) {
            for (int i = 0; i < nameListLen; i++) {
                int g = packetData[len++] & 0xff;
                int gName = Util.byte2short(packetData, len) & 0xffff;
                len += 2;
                GroupNameManagement.getInstance().pingRespGroupNameCheck(g, gName, Util.byte2HexStr(data.vAddr), data.btAddrStr);
            }
        }

        return len;
    }

    public void pingStatusAfterHandler(DeviceBean item) {
        if (item != null) {
            for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                DeviceBean listItem = MeshService.getInstance().getDeviceBeanFromList(i);
                if (listItem == null) continue;
                if (listItem.getBtAddrStr().equals(item.btAddrStr)) {
                    try {
                        MeshService.getInstance().API_get_list().remove(i);
                    } catch (IndexOutOfBoundsException ex) {
                        PlLog.d("MeshFunc", "remove IndexOutOfBoundsException " + i + ", " + MeshService.getInstance().API_get_list().size());
                    }
                }
            }
            MeshService.getInstance().API_get_list().add(item);

            Collections.sort(MeshService.getInstance().API_get_list());
        }

        // All devices online: start attribute handling and save a pending fingerprint
        if (MeshService.getInstance().getOnlineNum() == MeshService.getInstance().API_get_dev_num()) {
            AttributesManagement.getInstance().start();

            if (2 == MeshService.getInstance().getFingerPrintState) {
                MeshCommon.getInstance().saveFingerPrint();
                MeshService.getInstance().getFingerPrintState = 3;
            }
        }
    }

    private static void addSensor(DeviceBean device, int unit, byte property) {
        boolean exist = false;
        for (int i = 0; i < device.unitInfoList.get(0).sensorList.size(); i++) {
            if (property == device.unitInfoList.get(0).sensorList.get(i).property) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            DeviceBean.SensorSetting sensorSetting = new DeviceBean.SensorSetting();
            sensorSetting.property = property;
            sensorSetting.onoff = false;
            sensorSetting.sensitivity = 0;
            device.unitInfoList.get(0).sensorList.add(sensorSetting);
        }
    }

    private void parseSensorStatus(PacketSource packetSource, short position, byte[] packetData, short totalLen, DeviceBean device) {
        int len = parseUnitGroups(position, packetData, totalLen, device);

        addSensor(device, 0, (byte) 1);
        addSensor(device, 0, (byte) 2);

        DeviceBean.UnitInfo ui = device.unitInfoList.get(0);
        ui.functionId = Util.byte2short2int(packetData, len);
        len += 2;
        if (3 == ui.functionId) {
            ui.level = Util.byte2short2int(packetData, len);
            len += 2;
            ui.onoff = (0 != ui.level);
        } else if (4 == ui.functionId) {
            ui.ctl.lightness = Util.byte2short2int(packetData, len);
            len += 2;
            ui.ctl.temperature = Util.byte2short2int(packetData, len);
            len += 2;
            ui.ctl.deltaUv = Util.byte2short2int(packetData, len);
            len += 2;
            ui.onoff = (0 != ui.ctl.lightness);
        }
        if (ui.sensorList.size() >= 2) {
            DeviceBean.SensorSetting ss = ui.sensorList.get(0);
            ss.onoff = (1 == packetData[len++]) ? true : false;
            ss = ui.sensorList.get(1);
            ss.onoff = (1 == packetData[len++]) ? true : false;
        } else {
            len += 2;
        }
        if ((totalLen - len) >= 4) {
            device.setVendorData("sensorAdc", "" + packetData[len++]);
            if (ui.sensorList.size() > 0) {
                ui.sensorList.get(0).sensitivity = Util.byte2short(packetData, len) & 0xffff;
            }
            len += 2;
            device.setVendorData("autoMode", "" + packetData[len++]);
        }

        if ((totalLen - len) >= 4) {
            device.setVendorData("step1Time", "" + (Util.byte2short(packetData, len) & 0xffff));
            len += 2;
            device.setVendorData("step2Time", "" + (Util.byte2short(packetData, len) & 0xffff));
            len += 2;
        }

        if (((totalLen - len) >= 2) && (ui.sensorList.size() >= 2)) {
            ui.sensorList.get(1).sensitivity = Util.byte2short(packetData, len) & 0xffff;
        }

        pingStatusAfterHandler(device);
    }

    private void parseVersionStatus(PacketSource packetSource, short position, byte[] packetData, short totalLen, DeviceBean device) {
        int len = parseUnitGroups(position, packetData, totalLen, device);

        if ((packetData.length - len) >= 16) {
            String key = Util.FromUtf8(packetData, len, len + 16);
            len += 16;
            String mVer = "";
            if ((packetData.length - len) > 0) {
                mVer = Util.FromUtf8(packetData, len, packetData.length);
            }
            device.vendorData = "PRO_KEY:" + key + " MCU_ver:" + mVer;
        }

        pingStatusAfterHandler(device);
    }

    private void parseModeStatus(PacketSource packetSource, short position, byte[] packetData, short totalLen, DeviceBean device) {
        int len = parseUnitGroups(position, packetData, totalLen, device);

        byte mode = packetData[len];
        if (0 == mode) {
            device.vendorData = "Normal";
        } else if (1 == mode) {
            device.vendorData = "Gateway";
        } else if (2 == mode) {
            device.vendorData = "Gateway_T";
        } else {
            device.vendorData = "Unkonwn";
        }

        pingStatusAfterHandler(device);
    }

    // Parses the status reply of one device.
    private void parseDeviceStatus(PacketSource packetSource, short position, byte[] packetData, short totalLen) {
        DeviceBean device = new DeviceBean();
        device.rtt = System.currentTimeMillis() - MeshService.startTime;
        int len = position;

        if ((1 == packetSource.addrType) || (3 == packetSource.addrType)) {
            System.arraycopy(packetSource.addr, 0, device.vAddr, 0, 4);
        }

        // Application Id
        device.appId = Util.byte2short(packetData, len);
        len += 2;
        device.versionMajor = packetData[len++];
        device.versionMinor = packetData[len++];
        device.ver = (device.appId & 0xffff) + " " + (device.versionMajor & 0xff) + "." + (device.versionMinor & 0xff);
        device.companyId = Util.byte2short(packetData, len);
        len += 2;

        device.productId = Util.byte2short(packetData, len);
        len += 2;

        device.btAddrStr = Util.byte2BtAddr(packetData, len, len + 6);
        len += 6;

        device.unitNum = packetData[len++];
        device.unitInfoList.clear();

        for (int i = 0; i < device.unitNum; i++) {
            DeviceBean.UnitInfo ui = new DeviceBean.UnitInfo();
            device.unitInfoList.add(ui);
        }

        // Application ids with their own reply layout
        if (-3834 == device.appId) {
            parseSensorStatus(packetSource, (short) len, packetData, totalLen, device);
            return;
        } else if (-3835 == device.appId) {
            parseVersionStatus(packetSource, (short) len, packetData, totalLen, device);
            return;
        } else if (-3827 == device.appId) {
            parseModeStatus(packetSource, (short) len, packetData, totalLen, device);
            return;
        }

        byte groupsLen = packetData[len++];
        if (groupsLen > 0) {

            if ((totalLen - len) >= (device.unitNum * groupsLen)) {
                for (int i = 0; i < device.unitNum; i++) {
                    DeviceBean.UnitInfo ui = device.unitInfoList.get(i);

                    byte[] groups = new byte[groupsLen];
                    System.arraycopy(packetData, len, groups, 0, groupsLen);
                    len += groupsLen;

                    ui.groupList.clear();
                    for (int j = 0; j < (groupsLen << 3); j++) {
                        if ((groups[j / 8] & (1 << (j % 8))) != 0) {
                            ui.groupList.add(j);
                        }
                    }
                }
            }

            for (int i = 0; (i < device.unitNum); i++) {
                if ((totalLen - len) <= 0) break;

                DeviceBean.UnitInfo ui = device.unitInfoList.get(i);

                ui.functionId = (Util.byte2short(packetData, len) & 0xffff);
                len += 2;

                if (2 == ui.functionId) {
                    ui.onoff = ((packetData[len++] != 0) ? true : false);
                } else if (3 == ui.functionId) {
                    ui.onoff = (Util.byte2short2int(packetData, len) != 0) ? true : false;
                    ui.level = ui.onoff ? Util.byte2short2int(packetData, len) : ui.level;
                    len += 2;
                } else if (4 == ui.functionId) {
                    ui.onoff = (Util.byte2short2int(packetData, len) != 0) ? true : false;
                    ui.ctl.lightness = ui.onoff ? Util.byte2short2int(packetData, len) : ui.ctl.lightness;
                    len += 2;
                    ui.ctl.temperature = Util.byte2short2int(packetData, len);
                    len += 2;
                    ui.ctl.deltaUv = Util.byte2short2int(packetData, len);
                    len += 2;
                } else if (5 == ui.functionId) {
                    ui.onoff = ((Util.byte2short(packetData, len) & 0xffff) != 0) ? true : false;
                    ui.hsl.lightness = ui.onoff ? Util.byte2short2int(packetData, len) : ui.hsl.lightness;
                    len += 2;
                    ui.hsl.hue = (Util.byte2short(packetData, len) & 0xffff);
                    len += 2;
                    ui.hsl.saturation = (Util.byte2short(packetData, len) & 0xffff);
                    len += 2;
                }
            }

            int dLen = 0;

            if ((totalLen - len) > 0) {
                dLen = packetData[len++];
            }

            if (dLen > 0 && ((totalLen - len) >= dLen)) {
                byte[] nameBytes = new byte[dLen];
                System.arraycopy(packetData, len, nameBytes, 0, dLen);
                len += dLen;
                device.setDeviceName(Util.FromUtf8(nameBytes));
            }

            int nameListLen = 0;
            if ((totalLen - len) > 0) {
                nameListLen = packetData[len++] & 0xff;
            }
            if ((totalLen - len) >= (nameListLen * 3)) {
                for (int i = 0; i < nameListLen; i++) {
                    int g = packetData[len++] & 0xff;
                    int gName = Util.byte2short(packetData, len) & 0xffff;
                    len += 2;
                    GroupNameManagement.getInstance().pingRespGroupNameCheck(g, gName, Util.byte2HexStr(device.vAddr),
                            device.btAddrStr);
                }
            }
        }

        device.online = true;

        device.print();

        pingStatusAfterHandler(device);
    }
}
