package com.ralrirex.connectedmesh.lib;

import com.ralrirex.connectedmesh.lib.storage.StorageRx;
import com.ralrirex.connectedmesh.lib.util.AttributesManagement;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.MeshStatusHandler;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.UploadStatus;
import com.ralrirex.connectedmesh.lib.util.Util;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class MeshFunc {
    private static final String TAG = "MeshFunc";


    public static final class DbgInfo {
        public static final class DbgNeighbor {
            public int seq;
            public String btAddr;
            public int meshAddr;
            public int rssi;
        }

        public static final class DbgVirtualNode {
            public int seq;
            public String vaddr;
        }

        public String deviceName;
        public boolean connected;
        List<DbgNeighbor> neighbors = new ArrayList<>();
        List<DbgVirtualNode> addresses = new ArrayList<>();
    }

    public static final class CompositeRecord {
        public static final class AddressEntry {
            private String vaddr;
            private String addr;
        }

        private int id;
        private List<AddressEntry> entries;

        public CompositeRecord() {
            new ArrayList<>();
        }
    }

    public static final class PacketSource {
        public byte unit;
        public byte addrType;
        public byte[] addr = new byte[6];

        private void print() {
            PlLog.d(TAG, "PacketSource unit:" + unit + ", addrType: " + addrType + ", addr:" + Util.byte2HexStr(addr));
        }
    }

    public static class ChannelConfigParameter {
        public byte channel;
        public byte[] btAddr = new byte[6];
    }


    public static class ScheduleParameter {
        public byte onoff;
        public byte scheduleType;
        public byte dayOfWeek;
        public byte hour;
        public byte minute;
        public byte controlTargetType;
        public byte[] controlTarget = new byte[7];
        public byte action;
        public byte actionPara;
        public byte actionTransitionTIme;
    }

    public static class MotionActiveLimit {
        public int type;
        public int luxLimit;
        public byte[] mac = new byte[6];
        public int startHour;
        public int startMinute;
        public int endHour;
        public int endMinute;
    }

    // Decodes one status message: updates the cached device state, notifies the callback
    // and then hands the message on to the status handler or the upload queue.
    private void handleStatus(final PacketSource source, short ofs, final byte[] data, final short msgLen, boolean segMsg, final short crtMeshAddr, final String dstBtAddr) {
        if (2 > msgLen - ofs) {
            PlLog.d(TAG, "len err " + (msgLen - ofs));
            return;
        }

        int i;
        short opCode;
        byte ans;
        String ss = "";
        opCode = Util.byte2short(data, ofs);
        ofs += 2;

        DeviceBean dev = null;
        if ((1 == source.addrType) || (3 == source.addrType)) {
            dev = MeshService.getInstance().API_get_device_by_vaddr(source.addr);
        } else if ((2 == source.addrType) || (4 == source.addrType)) {
            dev = MeshService.getInstance().API_get_device_by_mac(source.addr);
        }

        byte[] param = null;
        if ((msgLen - ofs) > 0) {
            param = new byte[msgLen - ofs];
            System.arraycopy(data, ofs, param, 0, (msgLen - ofs));
        }

        // opcodes 0x8000 and above are vendor messages
        if (opCode < 0) {
            PlLog.d(TAG, "vendor :0x" + Integer.toHexString(opCode & 0xffff) + ", data:" + Util.byte2HexStr(data, ofs, data.length));

            if (null != MeshService.getInstance().mCallback) {
                byte[] vendorData = new byte[data.length - ofs];
                System.arraycopy(data, ofs, vendorData, 0, data.length - ofs);
                MeshService.getInstance().mCallback.onVendorDataReceived(source.addrType, source.addr, opCode, vendorData, null);
            }
            return;
        }

        switch (opCode) {
            case 1:
                if ((null != dev) && (3 <= (msgLen - ofs))) {
                    dev.appearance = Util.byte2short(data, ofs) & 0xffff;
                    ofs += 2;
                    byte unit = data[ofs];
                    ofs ++;
                    for (i = 0; i < unit; i++) {
                        if ((dev.unitInfoList.size() > i) && (ofs < msgLen)) {
                            byte funNum = data[ofs];
                            dev.unitInfoList.get(i).functionList.clear();
                            ofs++;
                            for (int j = 0; (j < funNum) && (ofs + 2 <= msgLen); j++) {
                                dev.unitInfoList.get(i).functionList.add(Util.byte2short(data, ofs) & 0xffff);
                                ofs += 2;
                            }
                        }

                    }

                    AttributesManagement.getInstance().add(dev);
                }

                break;
            case 3:

                parsePublisherStatus(source, ofs, data, msgLen);


                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");
                }

                break;

            case 4:

                parseSubscriberStatus(source, ofs, data, msgLen);


                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");
                }

                break;

            case 6:

                parseProxyConfigStatus(source, ofs, data, msgLen);


                break;
            case 20:
                if ((null != dev) && (dev.unitInfoList.size() > source.unit) && (32 == (msgLen - ofs))) {
                    dev.unitInfoList.get(source.unit).groupList.clear();
                    for (i = 0; i < 256; i++) {
                        if (0 != (data[i / 8 + ofs] & (1 << (i % 8)))) {
                            dev.unitInfoList.get(source.unit).groupList.add(i);
                        }
                    }

                    if (null != MeshService.getInstance().mCallback) {
                        PlLog.d(TAG, "onGroupStatus# ");
                        MeshService.getInstance().mCallback.onGroupStatus(source.addrType, source.addr, (byte) 0x00, (byte) 0, dev);
                    }
                }

                break;
            case 25: {
                if (4 > (msgLen - ofs)) {
                    PlLog.e(TAG, "GROUP status len err " + (msgLen - ofs));
                    break;
                }
                ans = data[ofs];
                ofs++;
                int groupID = data[ofs] & 0xff;
                ofs++;

                short unitList = Util.byte2short(data, ofs);
                ofs += 2;
                PlLog.d(TAG, "groupId:" + groupID + ", unitMask:" + unitList);

                if (null != dev) {
                    for (int k = 0; (k < dev.unitNum) && (k < dev.unitInfoList.size()); k++) {
                        if (0 != (unitList & (1 << k))) {
                            if (false == dev.unitInfoList.get(k).groupList.contains(groupID)) {
                                dev.unitInfoList.get(k).groupList.add(groupID);
                                PlLog.d(TAG, "add to unit:" + k + ", " + dev.unitInfoList.get(k).groupList.toString());
                            }
                        } else {
                            int idx = dev.unitInfoList.get(k).groupList.indexOf(groupID);
                            if (-1 != idx) {
                                dev.unitInfoList.get(k).groupList.remove(idx);
                            }
                        }
                    }
                }

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    PlLog.d(TAG, "onGroupStatus");
                    MeshService.getInstance().mCallback.onGroupStatus(source.addrType, source.addr, ans, (byte) groupID, dev);
                }
                break;
            }

            case 51:
                ans = data[ofs];
                PlLog.d(TAG, "exit ok:" + ans);

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onDeviceExited(source.addrType, source.addr, ans);
                }

                break;
            case 55:

                ans = data[ofs];
                PlLog.d(TAG, "delete_status:" + ans);

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onDeviceDeleted(source.addrType, source.addr, ans);
                }

                break;
            case 59:
                ans = data[ofs];
                PlLog.d(TAG, "reboot_status:" + ans);

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onDeviceRebooted(source.addrType, source.addr, ans);
                }

                break;

            case 64: {
                ans = data[ofs];
                ofs++;
                byte[] ssidByte = new byte[msgLen - ofs];
                System.arraycopy(data, ofs, ssidByte, 0, msgLen - ofs);
                PlLog.d(TAG, "mesh name_status:" + ans + ", name:" + Util.FromUtf8(ssidByte));

                if (null != dev) {
                    dev.meshName = Util.FromUtf8(ssidByte);
                }

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onMeshNameChanged(source.addrType, source.addr, ans, Util.FromUtf8(ssidByte));
                }
                break;
            }
            case 69: {
                ans = data[ofs];
                ofs++;
                byte[] ssidByte = new byte[msgLen - ofs];
                System.arraycopy(data, ofs, ssidByte, 0, msgLen - ofs);
                PlLog.d(TAG, "device name_status:" + ans + ", device_name:" + Util.FromUtf8(ssidByte));

                if (null != dev) {
                    dev.setDeviceName(Util.FromUtf8(ssidByte));
                }
                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onDeviceNameChanged(source.addrType, source.addr, ans, Util.FromUtf8(ssidByte));
                }

                break;
            }
            case 74: {
                ans = data[ofs];
                ofs ++;
                byte[] ssidByte;
                int groupID = data[ofs] & 0xff;
                ofs ++;
                if (0x00 == ans){
                    int ver = Util.byte2short(data, ofs) & 0xffff;
                    ofs += 2;

                    int nlen = data[ofs] & 0xff;
                    ofs ++;
                    if ((msgLen - ofs) == nlen) {
                        ssidByte = new byte[nlen];
                        System.arraycopy(data, ofs, ssidByte, 0, nlen);
                        ss = Util.FromUtf8(ssidByte);
                        PlLog.d(TAG, "group name_status:" + ans + ", group id: " + groupID + ", ver:" + ver+ ", group_name:" + Util.FromUtf8(ssidByte));

                        GroupNameManagement.getInstance().onGroupNameChanged(groupID, ver, ss);
                    }



                }
                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onGroupNameChanged(source.addrType, source.addr, ans, groupID, ss);
                }
                break;
            }
            case 79:
            case 858:
                ans = data[ofs];
                ofs ++;
                if(4 <= (msgLen - ofs)) {
                    final short lightness_min = Util.byte2short(data, ofs);
                    ofs += 2;

                    final short lightness_max = Util.byte2short(data, ofs);
                    ofs += 2;

                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onLightnessRangeChanged(source.addrType, source.addr, ans, lightness_min, lightness_max);
                    }
                }
                break;

            case 85: {
                ans = data[ofs];
                ofs ++;

                if (0 != ((msgLen - ofs) % 7)) {
                    PlLog.e(TAG, "CHANNEL status len err " + (msgLen - ofs));
                } else {
                    int num = (msgLen - ofs) / 7;
                    List<ChannelConfigParameter> list = new ArrayList<>();
                    for (i = 0; i < num; i++) {
                        ChannelConfigParameter cp = new ChannelConfigParameter();
                        cp.channel = data[i * 7 + ofs];
                        System.arraycopy(data, i * 7 + ofs + 1, cp.btAddr, 0, 6);
                        list.add(cp);
                        PlLog.d(TAG,  i + ", channel " + cp.channel + ", addr " + Util.byte2HexStr(cp.btAddr));
                    }


                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onChannelConfigStatus(source.addrType, source.addr, source.unit, ans & 0xffff, list);
                    }

                }
                break;
            }
            case 93: {
                ans = data[ofs];
                ofs ++;
                int unitIdx = data[ofs] & 0xff;
                ofs ++;
                if ((msgLen - ofs > 0) && (null != dev) && (unitIdx < dev.unitNum)) {
                    ss = Util.FromUtf8(data, ofs, msgLen);
                    dev.unitInfoList.get(unitIdx).name = ss;
                }

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onUnitNameChanged(source.addrType, source.addr, ans, unitIdx, ss);
                }
                break;
            }
            case 99: {
                ofs ++;

                if (0 != ((msgLen - ofs) % 8)) {
                    PlLog.e(TAG, "CHANNEL mask status len err " + (msgLen - ofs));
                } else {
                    int num = (msgLen - ofs) / 8;
                    for (i = 0; i < num; i++) {
                        int c = i * 8 + ofs;
                        int channel = Util.byte2short(data, c);
                        PlLog.d(TAG,  i + ", channel " + channel + ", addr " + Util.byte2HexStr(data, c + 2, c + 8));
                    }
                }

                break;
            }

            case 102:
                StorageRx.getInstance();
                StorageRx.handleMeshAck(param);
                break;
            case 103:
                if (null != dev) {
                    StorageRx.getInstance();
                    StorageRx.handleStoreResult(dev, param, "");
                } else if (2 == source.addrType) {
                    StorageRx.getInstance();
                    StorageRx.handleStoreResult(null, param, Util.byte2BtAddr(source.addr, 0, 6));
                }

                break;
            case 104:
                if (null != dev) {
                    StorageRx.getInstance();
                    StorageRx.handleDataPacket(dev, param, "");
                } else if (2 == source.addrType) {
                    StorageRx.getInstance();
                    StorageRx.handleDataPacket(null, param, Util.byte2BtAddr(source.addr, 0, 6));
                }
                break;

            case 106:
                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onBatteryCacheStatus(source.addrType, source.addr, param);
                }

                break;

            case 112:

                if (null != MeshService.getInstance().mCallback) {
                    if(7 <= param.length) {
                        MeshService.getInstance().mCallback.on3rdBtAddrStatus(source.addrType, source.addr, param[0], Arrays.copyOfRange(param, 1, 7));
                    }
                }

                break;

            case 121:

                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onReconfigKeepSettingStatus(source.addrType, source.addr);
                }

                break;

            case 760:
                if (114 == (msgLen - ofs)) {
                    DbgInfo info = new DbgInfo();
                    info.deviceName = Util.byte2HexStrInv(data, ofs, ofs + 6);
                    info.connected = 1 == data[ofs + 6];
                    ofs += 7;
                    byte neighborNum = data[ofs];
                    ofs ++;
                    // the entries are read but their fields are not filled in
                    for (i = 0; (i < neighborNum) && ((i + 1) * 13 <= 65); i++) {
                        DbgInfo.DbgNeighbor neighbor = new DbgInfo.DbgNeighbor();
                        int pos = i * 13 + ofs;
                        Util.byte2int(data, pos);
                        Util.byte2HexStr(data, pos + 4, pos + 10);
                        Util.byte2short(data, pos + 10);
                        info.neighbors.add(neighbor);
                    }
                    ofs += 65;
                    byte nodeNum = data[ofs];
                    ofs ++;
                    for (i = 0; (i < nodeNum) && (i * 13 + ofs + 8 <= msgLen); i++) {
                        DbgInfo.DbgVirtualNode node = new DbgInfo.DbgVirtualNode();
                        int pos = i * 13 + ofs;
                        Util.byte2int(data, pos);
                        Util.byte2HexStrInv(data, pos + 4, pos + 8);
                        info.addresses.add(node);
                    }
                    PlLog.w(TAG, "dbg: " + info.deviceName + ", " + info.connected);
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onDbgInfo(info);
                    }
                }
                break;

            case 766: {
                int val = Util.byte2int(data, ofs);

                if (null != dev) {
                    MeshService.getInstance();
                    TestLog.writeData(MeshService.test_func, dev.btAddrStr + ", counter:" + val);
                }


                break;
            }

            case 769: {
                ans = data[ofs];
                ofs ++;
                List<Integer> sceneList = new ArrayList<>();
                if((0 == ans) && (32 <= (msgLen - ofs))) {
                    for(i = 0; i < 256; i ++) {
                        if (0 != (data[i / 8 + ofs] & (1 << (i % 8)))) {
                            sceneList.add(i);
                        }
                    }
                }

                PlLog.d(TAG,  "scene reg status:" + ans + ", sceneList:" + sceneList.toString());

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onSceneRegStatus(source.addrType, source.addr, source.unit, ans, sceneList);
                }
                break;
            }

            case 773:
            case 801:
                ans = data[ofs];
                ofs++;
                ofs++;
                PlLog.d(TAG,  "scene store status:" + ans);

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onSceneRegStoreStatus(source.addrType, source.addr, source.unit, ans, data[ofs - 1]);
                }
                break;

            case 777:
                ans = data[ofs];
                ofs++;
                PlLog.d(TAG,  "scene delete status:" + ans);

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onSceneRegDeleteStatus(source.addrType, source.addr, source.unit, ans, data[ofs]);
                }
                break;


            case 782: {

                if (!MeshService.getInstance().getlibCaclStatus()) {
                    if((null != dev)) {
                        UploadStatus.getInstance().notifyStatusChange(dev.btAddrStr, (short) Util.setBit(0, source.unit), false, opCode, param);
                        break;
                    }
                }
                ans = data[ofs];
                ofs ++;
                final int sceneId = data[ofs];
                ofs ++;

                int lightness;
                PlLog.d(TAG, "scene status:" + ans);

                if ((ans == 0) && (null != dev) && (dev.unitInfoList.size() > source.unit)) {
                    dev.unitInfoList.get(source.unit).sceneToggle = (short) sceneId;
                    final int functionId;
                    if(msgLen - ofs > 2) {
                        functionId = Util.byte2short(data, ofs) & 0xffff;
                        ofs += 2;
                        int len = msgLen - ofs;
                        PlLog.d(TAG, "scene status functionId:" + functionId +" " + len);
                        if((2 == functionId) && (len > 0)) {
                            dev.unitInfoList.get(source.unit).onoff = (0 != data[ofs]);
                        } else if((3 == functionId) && (len >= 2)) {
                            lightness = Util.byte2short2int(data, ofs);

                            PlLog.d(TAG, "scene status set level:" + functionId);

                            dev.unitInfoList.get(source.unit).functionId = 3;
                            dev.unitInfoList.get(source.unit).level = (lightness == 0) ? dev.unitInfoList.get(source.unit).level : lightness;
                            dev.unitInfoList.get(source.unit).onoff = (0 != lightness);
                        } else if((4 == functionId) && (len >= 6)) {
                            lightness = Util.byte2short2int(data, ofs);
                            dev.unitInfoList.get(source.unit).functionId = 4;
                            dev.unitInfoList.get(source.unit).ctl.lightness = (lightness == 0)? dev.unitInfoList.get(source.unit).ctl.lightness : lightness;
                            dev.unitInfoList.get(source.unit).onoff = (0 != lightness);
                            ofs += 2;
                            dev.unitInfoList.get(source.unit).ctl.temperature = 0xffff&(Util.byte2short(data, ofs));
                            ofs += 2;
                            dev.unitInfoList.get(source.unit).ctl.deltaUv = 0xffff&(Util.byte2short(data, ofs));
                        } else if((5 == functionId) && (len >= 6)) {
                            lightness = Util.byte2short2int(data, ofs);
                            dev.unitInfoList.get(source.unit).functionId = 5;
                            dev.unitInfoList.get(source.unit).hsl.lightness = (lightness == 0)? dev.unitInfoList.get(source.unit).hsl.lightness : lightness;
                            dev.unitInfoList.get(source.unit).onoff = (0 != lightness);
                            ofs += 2;
                            dev.unitInfoList.get(source.unit).hsl.hue = 0xffff&(Util.byte2short(data, ofs));
                            ofs += 2;
                            dev.unitInfoList.get(source.unit).hsl.saturation = 0xffff&(Util.byte2short(data, ofs));
                        }
                    }
                }
                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onSceneRecallStatus(source.addrType, source.addr, source.unit, ans, 0xff & sceneId);
                }

                break;
            }

            case 790:
                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onAdvancedSceneStatus(source.addrType, source.addr, param);
                }
                break;
            case 810:
                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onAdvancedSceneChanged(source.addrType, source.addr);
                }
                break;

            case 811:
                if ((null != MeshService.getInstance().mCallback) && (2 <= param.length)) {
                    if (0 != param[0]) {
                        MeshService.getInstance().mCallback.onSceneGetStatus(source.addrType, source.addr, source.unit, param[0], param[1] & 0xff, (short) 0, null);
                    } else if (5 <= param.length) {
                        MeshService.getInstance().mCallback.onSceneGetStatus(source.addrType, source.addr, source.unit, param[0], param[1] & 0xff, Util.byte2short(param, 2), Arrays.copyOfRange(param, 4, param.length));
                    }
                }
                break;

            case 812:
                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onSceneGetAll(source.addrType, source.addr, source.unit, param);
                }


                break;

            case 836: {
                if (!MeshService.getInstance().getlibCaclStatus()) {
                    if((null != dev)) {
                        UploadStatus.getInstance().notifyStatusChange(dev.btAddrStr, (short) Util.setBit(0, source.unit), false, opCode, param);
                        break;
                    }

                }
                ans = data[ofs];
                ofs++;

                PlLog.d(TAG, "onoff status:" + ans);

                if ((null != dev) && (dev.unitInfoList.size() > source.unit)) {
                    dev.unitInfoList.get(source.unit).onoff = (ans != 0);
                    dev.unitInfoList.get(source.unit).sceneToggle = -1;

                    if (msgLen - ofs > 2) {
                        final int functionId = Util.byte2short(data, ofs) & 0xffff;
                        ofs += 2;
                        if ((3 == functionId) && (msgLen - ofs >= 2)) {
                            dev.unitInfoList.get(source.unit).functionId = 3;
                            dev.unitInfoList.get(source.unit).level = (1 == ans) ? Util.byte2short2int(data, ofs) : dev.unitInfoList.get(source.unit).level;
                        } else if ((4 == functionId) && (msgLen - ofs >= 6)) {
                            dev.unitInfoList.get(source.unit).functionId = 4;
                            dev.unitInfoList.get(source.unit).ctl.lightness = (1 == ans) ? Util.byte2short2int(data, ofs) : dev.unitInfoList.get(source.unit).ctl.lightness;
                            ofs += 2;
                            dev.unitInfoList.get(source.unit).ctl.temperature = Util.byte2short2int(data, ofs);
                            ofs += 2;
                            dev.unitInfoList.get(source.unit).ctl.deltaUv = Util.byte2short2int(data, ofs);
                        } else if ((5 == functionId) && (msgLen - ofs >= 6)) {
                            dev.unitInfoList.get(source.unit).functionId = 5;
                            dev.unitInfoList.get(source.unit).hsl.lightness = (1 == ans) ? Util.byte2short2int(data, ofs) : dev.unitInfoList.get(source.unit).hsl.lightness;
                            ofs += 2;
                            dev.unitInfoList.get(source.unit).hsl.hue = Util.byte2short2int(data, ofs);
                            ofs += 2;
                            dev.unitInfoList.get(source.unit).hsl.saturation = Util.byte2short2int(data, ofs);
                        }
                    }
                }


                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onOnoffStatus(source.addrType, source.addr, source.unit, ans, null);
                }


                break;
            }

            case 853:
                if(null != MeshService.getInstance().mCallback) {
                    ans = data[ofs];
                    ofs ++;
                    if(4 > msgLen - ofs) {
                        MeshService.getInstance().mCallback.onLightDefaultTransitionTimeChanged(source.addrType, source.addr, ans, 0);
                    } else {
                        MeshService.getInstance().mCallback.onLightDefaultTransitionTimeChanged(source.addrType, source.addr, ans, Util.byte2int(data, ofs));
                    }
                }

                break;

            case 863:
                if (null != param) {
                    if (1 <= param.length) {
                        if (null != MeshService.getInstance().mCallback) {
                            MeshService.getInstance().mCallback.onPowerupStateChanged(source.addrType, source.addr, param[0], Arrays.copyOfRange(param, 1, param.length));
                        }
                    }
                }

                break;

            case 868: {
                if (!MeshService.getInstance().getlibCaclStatus()) {
                    if((null != dev)) {
                        UploadStatus.getInstance().notifyStatusChange(dev.btAddrStr, (short) Util.setBit(0, source.unit), false, opCode, param);
                        break;
                    }

                }
                final int level = Util.byte2short2int(data, ofs);
                ofs += 2;

                PlLog.d(TAG, "level status:" + level);

                if ((null != dev) && (dev.unitInfoList.size() > source.unit)) {
                    dev.unitInfoList.get(source.unit).functionId = 3;
                    dev.unitInfoList.get(source.unit).onoff = (level != 0);
                    dev.unitInfoList.get(source.unit).sceneToggle = -1;
                    dev.unitInfoList.get(source.unit).level = (level == 0) ? dev.unitInfoList.get(source.unit).level : level;

                    if (msgLen - ofs > 0) {

                        if (dev.appId == -3834) {
                            ans = data[ofs];
                            dev.setVendorData("autoMode", "" + ans);
                        }
                    }
                }

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onLevelStatus(source.addrType, source.addr, source.unit, (short) level);
                }

                break;
            }

            case 916: {
                if (!MeshService.getInstance().getlibCaclStatus()) {
                    if((null != dev)) {
                        UploadStatus.getInstance().notifyStatusChange(dev.btAddrStr, (short) Util.setBit(0, source.unit), false, opCode, param);
                        break;
                    }

                }
                final short ctl_lightness = Util.byte2short(data, ofs);
                ofs += 2;
                final short temperature = Util.byte2short(data, ofs);
                ofs += 2;
                final short deltaUv = Util.byte2short(data, ofs);
                ofs += 2;
                if ((null != dev) && (dev.unitInfoList.size() > source.unit)) {
                    dev.unitInfoList.get(source.unit).functionId = 4;
                    dev.unitInfoList.get(source.unit).onoff = (ctl_lightness != 0);
                    dev.unitInfoList.get(source.unit).sceneToggle = -1;

                    dev.unitInfoList.get(source.unit).ctl.lightness = (ctl_lightness == 0) ? dev.unitInfoList.get(source.unit).ctl.lightness : ctl_lightness & 0xffff;
                    dev.unitInfoList.get(source.unit).ctl.temperature =  temperature & 0xffff;
                    dev.unitInfoList.get(source.unit).ctl.deltaUv =  deltaUv & 0xffff;
                    dev.unitInfoList.get(source.unit).level = dev.unitInfoList.get(source.unit).ctl.lightness;

                    if (msgLen - ofs > 0) {

                        if (dev.appId == -3834) {
                            ans = data[ofs];
                            dev.setVendorData("autoMode", "" + ans);
                        }
                    }
                }
                PlLog.d(TAG, "ctl lightness:" + (ctl_lightness & 0xffff) + ",temperature:" + (temperature & 0xffff) + ",delta_uv:" + (deltaUv & 0xffff));

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onCTLStatus(source.addrType, source.addr, source.unit, ctl_lightness, temperature, deltaUv);
                }

                break;
            }

            case 980: {
                if (!MeshService.getInstance().getlibCaclStatus()) {
                    if((null != dev)) {
                        UploadStatus.getInstance().notifyStatusChange(dev.btAddrStr, (short) Util.setBit(0, source.unit), false, opCode, param);
                        break;
                    }
                }
                final short hsl_lightness = Util.byte2short(data, ofs);
                ofs += 2;
                final short hue = Util.byte2short(data, ofs);
                ofs += 2;
                final short saturation = Util.byte2short(data, ofs);
                ofs += 2;

                if ((null != dev) && (dev.unitInfoList.size() > source.unit)) {
                    dev.unitInfoList.get(source.unit).functionId = 5;
                    dev.unitInfoList.get(source.unit).onoff = (hsl_lightness != 0);
                    dev.unitInfoList.get(source.unit).sceneToggle = -1;

                    dev.unitInfoList.get(source.unit).hsl.lightness = (hsl_lightness == 0) ? dev.unitInfoList.get(source.unit).hsl.lightness : hsl_lightness & 0xffff;
                    dev.unitInfoList.get(source.unit).hsl.hue = hue & 0xffff;
                    dev.unitInfoList.get(source.unit).hsl.saturation = saturation  & 0xffff;
                    dev.unitInfoList.get(source.unit).level = dev.unitInfoList.get(source.unit).hsl.lightness;
                }
                PlLog.d(TAG, "hsl lightness:" + (hsl_lightness & 0xffff) + ",hue:" + (hue & 0xffff) + ",saturation:" + (saturation & 0xffff));


                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onHSLStatus(source.addrType, source.addr, source.unit, hsl_lightness, hue, saturation);
                }

                break;
            }

            case 1108:
                ans = data[ofs];
                ofs ++;

                if(1 <= (msgLen - ofs)) {
                    final byte sensorId = data[ofs];
                    ofs ++;

                    final DeviceBean.SensorCadence pcad = new DeviceBean.SensorCadence();

                    final byte sensorOn = data[ofs];
                    ofs ++;

                    final short sensitivity = Util.byte2short(data, ofs);
                    ofs += 2;

                    if(null != dev) {
                        dev.setSensorOnoff(sensorId, source.unit, (sensorOn != 0));
                        dev.setSensorSensitivity(sensorId, source.unit, 0xffff&sensitivity);
                    }

                    if((msgLen - ofs) >= 16) {
                        pcad.publishPeriod = Util.byte2int(data, ofs) & (0xffffffff);
                        ofs += 4;
                        pcad.periodDivisor = Util.byte2short(data, ofs);
                        ofs += 2;
                        pcad.deltaDown = Util.byte2short(data, ofs);
                        ofs += 2;
                        pcad.deltaUp = Util.byte2short(data, ofs);
                        ofs += 2;
                        pcad.minInterval = Util.byte2short(data, ofs);
                        ofs += 2;

                        pcad.fastLow = Util.byte2short(data, ofs);
                        ofs += 2;
                        pcad.fastHigh = Util.byte2short(data, ofs);
                        ofs += 2;

                    }

                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onSensorSettingChanged(source.addrType, source.addr, ans, sensorId, sensorOn, (short) sensitivity, pcad);
                    }
                }

                break;

            case 1116:

                if (null != MeshService.getInstance().mCallback) {
                    sensorDataTlvHandler(source, Util.subBytes(data, ofs, data.length - ofs));
                }
                break;

            case 1121:
                if(20 <= msgLen - ofs) {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onSensorMotionStepSettingChanged(source.addrType, source.addr,
                                data[ofs],
                                data[ofs + 1],
                                0xffff & Util.byte2short(data, ofs + 2),
                                Util.byte2short(data, ofs + 4),
                                0xffff & Util.byte2short(data, ofs + 6),
                                0xffff & Util.byte2short(data, ofs + 8),
                                0xffff & Util.byte2short(data, ofs + 10),
                                0xffff & Util.byte2short(data, ofs + 12),
                                0xffff & Util.byte2short(data, ofs + 14),
                                0xffff & Util.byte2short(data, ofs + 16),
                                0xffff & Util.byte2short(data, ofs + 18));
                    }
                }

                break;

            case 1126:
                if(6 <= msgLen - ofs) {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onSensorLuxTargetChanged(source.addrType, source.addr, data[ofs], data[ofs + 1], 0xffff & Util.byte2short(data, ofs + 2), 0xffff & Util.byte2short(data, ofs + 4));
                    }
                }
                break;

            case 1131: {
                if (132 != (msgLen - ofs)) {
                    PlLog.e(TAG, "ACTIVE_LIMIT len err " + (msgLen - ofs));
                } else {
                    ans = data[ofs];
                    ofs ++;

                    byte num = data[ofs];
                    ofs ++;

                    PlLog.d(TAG, "MOTION_ACTIVE_LIMIT_STATUS:" + ans + ", limitTotalNum: " + num);

                    List<MotionActiveLimit> list = new ArrayList<>();
                    for(i = 0; (i < num) && (ofs + 13 <= msgLen); i ++) {
                        MotionActiveLimit mal = new MotionActiveLimit();
                        mal.type = data[ofs];
                        ofs += 1;
                        mal.luxLimit = Util.byte2short(data, ofs);
                        ofs += 2;
                        System.arraycopy(data, ofs, mal.mac, 0, 6);
                        ofs += 6;
                        mal.startHour = data[ofs];
                        ofs += 1;
                        mal.startMinute = data[ofs];
                        ofs += 1;
                        mal.endHour = data[ofs];
                        ofs += 1;
                        mal.endMinute = data[ofs];
                        ofs += 1;

                        list.add(mal);
                    }

                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onSensorMotionActiveLimit(source.addrType, source.addr, ans, list);
                    }
                }
                break;
            }

            case 1159:
            case 1540:
                break;

            case 1172:
                PlLog.d(TAG, "PL_PROFILE_CORE_OP_TIME_STATUS " + (msgLen - ofs));
                if (null != MeshService.getInstance().mCallback) {
                    if(1 == (msgLen - ofs)) {
                        MeshService.getInstance().mCallback.onTimeStatus(source.addrType, source.addr, data[ofs], 0, 0, 0, 0, 0, 0, 0, 0);
                    } else if(9 <= (msgLen - ofs)) {
                        MeshService.getInstance().mCallback.onTimeStatus(source.addrType,
                                source.addr,
                                data[ofs],
                                Util.byte2short(data, ofs + 1),
                                data[ofs + 3] + 1,
                                data[ofs + 4],
                                data[ofs + 5],
                                data[ofs + 6],
                                data[ofs + 7],
                                data[ofs + 8],
                                (10 <= (msgLen - ofs)) ? data[ofs + 9] : 0);
                    }
                }

                break;

            case 1178:
                PlLog.d(TAG, "time sync"
                        + Util.byte2short(data, ofs)
                        + "-" + (data[ofs + 2] + 1)
                        + "-" + data[ofs + 3]
                        + " " + data[ofs + 4]
                        + ":" + data[ofs + 5]
                        + ":" + data[ofs + 6]);

                break;

            case 1179:
                // the device asks for the time: send it the current local time
                if(null != dev) {
                    MeshService.getInstance().timeSet(dev.vAddr, 0, Calendar.getInstance(), (byte) (Util.getTimeZone()), (byte) 0x00);
                }
                break;

            case 1223:
                if(null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onScheduleStatus(source.addrType, source.addr, data[ofs]);
                }

                break;
            case 1224:
            case 1225: {
                if (16*10 != (msgLen - ofs)) {
                    PlLog.e(TAG, "SCHEDULE_LIST len err " + (msgLen - ofs));
                } else {

                    List<ScheduleParameter> list = new ArrayList<>();
                    for(i = 0; i < 10; i ++) {
                        ScheduleParameter sp = new ScheduleParameter();
                        sp.onoff = data[i*16 + ofs];
                        sp.scheduleType = data[i*16 + ofs + 1];
                        sp.dayOfWeek = data[i*16 + ofs + 2];
                        sp.hour = data[i*16 + ofs + 3];
                        sp.minute = data[i*16 + ofs + 4];
                        sp.controlTargetType = data[i*16 + ofs + 5];
                        System.arraycopy(data, i * 16 + ofs + 6, sp.controlTarget, 0, 7);
                        sp.action = data[i*16 + ofs + 13];
                        sp.actionPara = data[i*16 + ofs + 14];
                        sp.actionTransitionTIme = data[i*16 + ofs + 15];
                        list.add(sp);


                    PlLog.d(TAG,  i + ", onoff " + sp.onoff + ", schedule_type " + sp.scheduleType + ", dayofweek:" + Integer.toHexString(sp.dayOfWeek & 0xff) +  ", time:" + sp.hour + ":" + sp.minute);
                    PlLog.d(TAG, "control_type " + sp.controlTargetType + ", target:" + Util.byte2HexStr(list.get(i).controlTarget) + ", action:" + sp.action + " " + sp.actionPara + ", transition:" + list.get(i).actionTransitionTIme);

                    }

                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onScheduleList(source.addrType, source.addr, (opCode == 1224) ? 0 : 1, list);
                    }
                }
                break;
            }

            case 1268: {
                ans = data[ofs];
                ofs ++;
                if (0 == (msgLen - ofs)) {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onAstroStatus(source.addrType, source.addr, ans, (byte) 0, (byte) 0, 0.0F, 0.0F, (byte) 0);
                    }
                    return;
                }

                PlLog.d(TAG, "astro status " + data[ofs] + ", " + data[ofs + 1] + ", " + Util.byte2float(data, ofs + 2) + ", " + Util.byte2float(data, ofs + 6) + ", " + data[ofs + 10]);

                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onAstroStatus(source.addrType, source.addr, ans, data[ofs], data[ofs + 1], Util.byte2float(data, ofs + 2), Util.byte2float(data, ofs + 6), data[ofs + 10]);
                }

                break;
            }

            case 1273: {
                List<DeviceBean.AstroClock> list = new ArrayList<>();
                byte type = data[ofs];
                ofs ++;
                if(0 == (msgLen - ofs)) {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onAstroRegStatus(source.addrType, source.addr, type, null);
                    }
                    return;
                }
                byte num = data[ofs];
                ofs ++;
                for (i = 0; i < num; i++) {
                    DeviceBean.AstroClock ac = new DeviceBean.AstroClock();
                    if ((msgLen - ofs) >= 11) {
                        ac.index = data[ofs];
                        ofs++;
                        ac.offsetMinute = Util.byte2short(data, ofs);
                        ofs += 2;
                        ac.funcId = Util.byte2short(data, ofs);
                        ofs += 2;
                        System.arraycopy(data, ofs, ac.funcPara, 0, 6);
                        ofs += 6;
                        list.add(ac);
                    }
                }

                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onAstroRegStatus(source.addrType, source.addr, type, list);
                }

                break;
            }

            case 1280:
                if((13 == param.length) && (null != MeshService.getInstance().mCallback)) {
                    MeshService.getInstance().mCallback.onDayNightStatus(source.addrType, source.addr, param[0], Util.byte2short2int(param, 1), Util.byte2short2int(param, 3), Util.byte2short2int(param, 5), Util.byte2short2int(param, 7), Util.byte2short2int(param, 9), Util.byte2short2int(param, 11));
                }
                break;
            case 1285:
                if((15 == param.length) && (null != MeshService.getInstance().mCallback)) {
                    MeshService.getInstance().mCallback.onDynamicStatus(source.addrType, source.addr, param[0], param[1], param[2], Util.byte2short2int(param, 3), Util.byte2short2int(param, 5), Util.byte2short2int(param, 7),
                             Util.byte2short2int(param, 9), Util.byte2short2int(param, 11), Util.byte2short2int(param, 13));
                }
                break;

            case 1348: {
                ans = data[ofs];
                ofs ++;
                int len = msgLen - ofs;
                if((0 == len) || (1 == len)) {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onClientControlTargetStatus(source.addrType, source.addr, ans, (byte) 1, null);
                    }
                } else {
                    if (8 <= len) {
                        byte ctrlType = data[ofs];
                        byte ctrlTarget[] = new byte[7];
                        System.arraycopy(data, ofs + 1, ctrlTarget, 0, 7);

                        PlLog.d(TAG, "CONTROL_TARGET_STATUS " + ctrlType + ", " + Util.byte2HexStr(ctrlTarget));

                        if (null != MeshService.getInstance().mCallback) {
                            MeshService.getInstance().mCallback.onClientControlTargetStatus(source.addrType, source.addr, ans, ctrlType, ctrlTarget);
                        }
                    }
                }

                break;
            }

            case 1473:
                if ((null != param) && (12 <= param.length)) {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onIpSettingGet(source.addrType, source.addr, param);
                    }
                }

                break;
            case 1476:
                if ((null != param) && (1 <= param.length)) {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onIpSetStatus(source.addrType, source.addr, param[0]);
                    }
                }

                break;
            case 1478:
                if ((null != param) && (14 <= param.length)) {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onIpCurrentGet(source.addrType, source.addr, param);
                    }
                }

                break;

            case 1545:
                if((null != MeshService.getInstance().mCallback) && (null != param) && (3 <= param.length)) {
                    MeshService.getInstance().mCallback.onLightModeRunningStatus(source.addrType, source.addr, param[0], param[1], param[2]);
                }

                break;

            default:
                PlLog.d(TAG, "unknow op 0x" + Integer.toHexString(opCode & 0xffff));
                break;
        }
        if (MeshService.getInstance().getlibCaclStatus()) {
            MeshStatusHandler.getInstance().handleStatus(dstBtAddr, crtMeshAddr, segMsg, opCode, param);
        } else {
            UploadStatus.getInstance().notifyStatusChange(dstBtAddr, crtMeshAddr, segMsg, opCode, param);
        }
    }

}
