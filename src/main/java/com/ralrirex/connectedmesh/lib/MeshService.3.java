package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.os.Handler;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.FingerPrint;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeshService extends Service {
    private static final String TAG;
    // when false, commands are sent without checking the connection state
    private boolean commandAllowed = true;
    public static final byte[] exit_cmd;
    public static byte[] pwd;
    public static String test_func;
    public MeshCallback mCallback;

    public static int join_state;
    public static int join_mode;
    public static boolean connection_st; // true->connected, false->disconnected

    //own virtual address in the mesh
    public static byte[] own_vAddr;
    public static final byte[] broadcast_addr;

    public int API_get_dev_num() {
        return device_num;
    }

    private List<DeviceBean> deviceList =
            Collections.synchronizedList(new ArrayList<DeviceBean>());

    /**
     * Returns the live synchronized list, not a copy. Callers iterating it must synchronize on it
     * themselves.
     */
    public List<DeviceBean> API_get_list() {
        return deviceList;
    }

    /**
     * The size check and get are not atomic on a synchronized list. Another thread can shrink it
     * in between, and a negative position also throws, so IndexOutOfBoundsException is caught and
     * null is returned.
     */
    public DeviceBean getDeviceBeanFromList(final int position) {
        if (deviceList == null) {
            return null;
        }
        if (position >= deviceList.size()) {
            return null;
        }

        DeviceBean deviceBean = null;
        try {
            deviceBean = deviceList.get(position);
        } catch (IndexOutOfBoundsException e) {
            PlLog.w(TAG, "getDeviceBeanFromList err " + position);
        }
        return deviceBean;
    }

    /**
     * Only the first 4 bytes are compared, so a longer array matches on its prefix.
     */
    public DeviceBean API_get_device_by_vaddr(byte[] vAddr) {
        if (vAddr == null || vAddr.length < 4) {
            return null;
        }

        for (int i = 0; i < getInstance().API_get_list().size(); i ++) {
            DeviceBean device = getInstance().getDeviceBeanFromList(i);
            if (null == device) {
                continue;
            }

            if (Util.byte_equal(device.getvAddr(), vAddr, 0, 4)) {
                return device;
            }
        }

        return null;
    }

    public DeviceBean API_get_device_by_mac(byte[] mac) {
        if (mac == null || mac.length < 6) {
            return null;
        }

        for (int i = 0; i < getInstance().API_get_list().size(); i ++) {
            DeviceBean device = getInstance().getDeviceBeanFromList(i);
            if (null == device) {
                continue;
            }

            // The device's address string is converted to 6 bytes before comparing, so mac must be
            // in that same byte order.
            if (Util.byte_equal(Util.hexStringToBytesInv(device.btAddrStr), mac, 0, 6)) {
                return device;
            }
        }

        return null;
    }

    /**
     * The array length selects the lookup: 4 bytes is a vAddr, 6 bytes a MAC, any other length
     * gives null.
     */
    public DeviceBean getDeviceBean(byte[] address) {
        if (address == null) {
            return null;
        }

        if (address.length == 4) {
            return API_get_device_by_vaddr(address);
        } else if (address.length == 6) {
            return API_get_device_by_mac(address);
        }

        return null;
    }

    /**
     * type 1 looks up by vAddr, 2 by MAC, anything else gives null.
     */
    public DeviceBean getDeviceBeanByType(byte type, byte[] address) {
        if (1 == type) {
            return API_get_device_by_vaddr(address);
        } else if (2 == type) {
            return API_get_device_by_mac(address);
        }

        return null;
    }

    public DeviceBean getDeviceByMac(final String macAddress) {
        if (macAddress == null) {
            return null;
        }
        // 17 characters is six two-digit hex pairs with five separators, as in
        // "AA:BB:CC:DD:EE:FF". The match ignores case.
        if (macAddress.length() != 17) {
            return null;
        }

        for (int i = 0; i < getInstance().API_get_list().size(); i ++) {
            DeviceBean device = getInstance().getDeviceBeanFromList(i);
            if (null == device) {
                continue;
            }

            if (device.btAddrStr.equalsIgnoreCase(macAddress)) {
                return device;
            }
        }

        return null;
    }

    public boolean API_ping_all() {
        if (!isReady()) {
            return false;
        }

        PlLog.d(TAG, "API_ping_all");
        byte[] cmd = new byte[10];
        // The list is emptied before the broadcast ping, so it holds only devices that answer this
        // ping.
        deviceList.clear();

        cmd[0] = 3;
        System.arraycopy(broadcast_addr, 0, cmd, 1, 4);
        cmd[5] = (byte) 0xfe;
        System.arraycopy(own_vAddr, 0, cmd, 6, 4);
        getInstance();
        TestLog.writeData(test_func,  "#  #   " + "API_ping_all ");
        sendMeshData(cmd);
        startTime = System.currentTimeMillis();
        return true;
    }

    public boolean API_ping(byte[] address) {
        // Every mesh frame built below has the same header: byte 0 is 3, bytes 1-4 are the
        // destination vAddr, byte 5 is the opcode, then the sender's own_vAddr. Ping uses opcode
        // 0xfe with own_vAddr at bytes 6-9 (10 bytes in all). The 0x11 commands put a sub-opcode
        // at byte 6, own_vAddr at 7-10 and any payload from byte 11.
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }
        byte[] cmd = new byte[10];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, address.length);
        // The length check above fixes address.length at 4, so this always writes byte 5.
        cmd[address.length + 1] = (byte) 0xfe;
        System.arraycopy(own_vAddr, 0, cmd, 6, 4);

        sendMeshData(cmd);
        return true;

    }

    public void apiClearFingerPrint(String address) {
        PlLog.d(TAG, "apiClearFingerPrint " + address);
        FingerPrint.getInstance().clearFingerPrint(address);
    }

    public boolean API_CMD_remove_device(byte[] address) {
        if (!isReady()) {
            return false;
        }

        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        byte[] cmd = new byte[15];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, address.length);
        // 17 is the same 0x11 opcode as the other commands. Sub-opcode 0x04 is followed by
        // own_vAddr at 7-10 and the 4 pwd bytes at 11-14, 15 bytes in all.
        cmd[5] = 17;
        cmd[6] = 0x04;//remove
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        System.arraycopy(pwd, 0, cmd, 11, 4);
        sendMeshData(cmd);
        return true;
    }

    /**
     * Returns true when commandAllowed is false, whatever the link state; otherwise only while
     * connection_st is true.
     */
    private boolean isReady() {
        if (commandAllowed == false) {
            return true;
        }
        if (true == connection_st) {
            return true;
        }
        return false;
    }

    public boolean API_get_rssi(byte[] address) {
        if (!isReady()) {
            return false;
        } else if (address == null || isLengthMismatch(address, 4)) {
            return false;
        }

        // For the broadcast address every device's RSSI data is reset. Otherwise only the first
        // device whose vAddr matches is reset, because the loop breaks.
        if (Util.byte_equal(address, broadcast_addr, 0, 4)) {
            for (int i = 0; i < deviceList.size(); i++) {
                deviceList.get(i).child_rssi_list.clear();
                deviceList.get(i).setting_rssi = 0;
            }
        } else {
            for (int i = 0; i < deviceList.size(); i++) {
                if (Util.byte_equal(address, deviceList.get(i).getvAddr(), 0, 4)) {
                    deviceList.get(i).child_rssi_list.clear();
                    deviceList.get(i).setting_rssi = 0;
                    break;
                }
            }
        }

        PlLog.d(TAG, "API_get_rssi");
        byte[] cmd = new byte[5 + 6];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = 0x25;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        sendMeshData(cmd);
        return true;
    }

    public boolean API_set_rssi(byte[] address, byte rssi) {
        if (!isReady()) {
            return false;
        } else if (address == null || isLengthMismatch(address, 4)) {
            return false;
        }
        PlLog.d(TAG, "API_set_rssi");
        byte[] cmd = new byte[5 + 6 + 1];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = 0x26;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        cmd[6 + 5] = rssi;
        sendMeshData(cmd);
        return true;
    }

    public boolean API_beacon_config(byte[] address, short interval, byte confirm, byte[] beacon) {
        if (!isReady()) {
            return false;
        }
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_beacon_config " + interval + ", " + confirm + ", " + Util.byte2HexStr(beacon));
        // Layout after the header: interval at 11-12, confirm at 13, beacon length at 14, beacon
        // bytes from 15. A 3-byte beacon gives an 18-byte frame.
        byte[] cmd = new byte[5 + 6 + 2 + 1 + 1 + beacon.length];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = 0x43;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        Util.short2byte(interval, cmd, 11);
        cmd[3 + 10] = confirm;

        // The length is stored in one byte, so only its low 8 bits reach the frame.
        cmd[14] = (byte) beacon.length;
        System.arraycopy(beacon, 0, cmd, 15, beacon.length);
        sendMeshData(cmd);
        return true;
    }

    public boolean API_beacon_start(byte[] address, byte isTrue) {
        if (!isReady()) {
            return false;
        }

        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_beacon_start " + isTrue);

        byte[] cmd = new byte[5 + 6 + 1];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = 0x44;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        // 1 + 5 + 6 - 1 = 11, the first payload byte.
        cmd[1 + 5 + 6 - 1] = isTrue;
        sendMeshData(cmd);
        return true;
    }

    public boolean API_beacon_check(byte[] address) {
        if (!isReady()) {
            return false;
        }

        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_beacon_check ");

        byte[] cmd = new byte[5 + 6];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = 0x45;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        sendMeshData(cmd);
        return true;
    }

    public boolean API_set_loglevel(byte[] address, byte level) {
        if (!isReady()) {
            return false;
        }
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_set_loglevel " + level);
        byte[] cmd = new byte[5 + 6 + 1];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = 0x27;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        cmd[5 + 6] = level;
        sendMeshData(cmd);
        return true;
    }


    public boolean API_get_loglevel(byte[] dest_addr) {
        if (!isReady()) {
            return false;
        }
        if ((dest_addr == null) || isLengthMismatch(dest_addr, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_get_loglevel ");

        byte[] cmd = new byte[5 + 6];
        cmd[0] = 3;
        System.arraycopy(dest_addr, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = 0x28;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        sendMeshData(cmd);
        return true;
    }

    public boolean API_get_logdata(byte[] dest_addr, byte clear) {
        if (!isReady()) {
            return false;
        }
        if ((dest_addr == null) || isLengthMismatch(dest_addr, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_get_logdata " + clear);
        byte[] cmd = new byte[5 + 6 + 1];
        cmd[0] = 3;
        System.arraycopy(dest_addr, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = 0x29;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        cmd[5 + 6] = clear;
        sendMeshData(cmd);
        return true;
    }

    public boolean apiGetSignStatus(byte[] address) {
        if (!isReady()) {
            return false;
        }
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        if (Util.byte_equal(address, broadcast_addr, 0, 4)) {
            for (int i = 0; i < deviceList.size(); i++) {
                deviceList.get(i).signStatus = "";
            }
        } else {
            for (int i = 0; i < deviceList.size(); i++) {
                if (Util.byte_equal(address, deviceList.get(i).getvAddr(), 0, 4)) {
                    deviceList.get(i).signStatus = "";
                }
            }
        }

        PlLog.d(TAG, "apiGetSignStatus");
        byte[] cmd = new byte[5 + 6];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = 0x30;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        sendMeshData(cmd);
        return true;
    }

    public boolean apiGetSyncTime() {
        if (!isReady()) {
            return false;
        }

        // Two-byte raw command sent straight over the BLE link, not as a mesh frame. join_mode 0
        // sends as central, 1 as peripheral. Any other mode sends nothing but still returns true.
        byte[] cmd = {1, 26};
        if (0 == join_mode) {
            PlMeshCentral.getInstance().sendRaw(cmd);
        } else if (1 == join_mode) {
            PlMeshPeripheral.getInstance().sendBtData(cmd);
        }
        return true;
    }

    public boolean apiGetMlibVer(byte[] address) {
        if (!isReady()) {
            return false;
        }
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        if (Util.byte_equal(address, broadcast_addr, 0, 4)) {
            for (int i = 0; i < deviceList.size(); i++) {
                deviceList.get(i).mlibVer = "";
                // The previous round-trip sample moves from rtt2 into rtt and rtt2 restarts at 0.
                // startTime is set just before sending so the reply can be timed from it.
                deviceList.get(i).rtt = deviceList.get(i).rtt2;
                deviceList.get(i).rtt2 = 0L;
            }
        } else {
            for (int i = 0; i < deviceList.size(); i++) {
                if (Util.byte_equal(address, deviceList.get(i).getvAddr(), 0, 4)) {
                    deviceList.get(i).mlibVer = "";
                    deviceList.get(i).rtt = deviceList.get(i).rtt2;
                    deviceList.get(i).rtt2 = 0L;
                }
            }
        }

        PlLog.d(TAG, "apiGetMlibVer");
        byte[] cmd = new byte[5 + 6];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = 0x24;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        startTime = System.currentTimeMillis();
        sendMeshData(cmd);
        return true;
    }

    public boolean apiGetSysResource(byte[] address, boolean enable) {
        if (!isReady()) {
            return false;
        }
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        if (Util.byte_equal(address, broadcast_addr, 0, 4)) {
            for (int i = 0; i < deviceList.size(); i++) {
                deviceList.get(i).vendorData = "";
            }
        } else {
            for (int i = 0; i < deviceList.size(); i++) {
                if (Util.byte_equal(address, deviceList.get(i).getvAddr(), 0, 4)) {
                    deviceList.get(i).vendorData = "";
                }
            }
        }

        PlLog.d(TAG, "apiGetSysResource");
        byte[] cmd = new byte[5 + 6 + 1];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = 0x2a;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        cmd[5 + 6] = (byte) (enable ? 1 : 0);
        sendMeshData(cmd);
        return true;
    }

    public boolean apiSearchOutOfRssiLimit(byte[] address, int rssiLimit) {
        if (!isReady()) {
            return false;
        }
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        PlLog.d(TAG, "apiSearchOutOfRssiLimit");
        byte[] cmd = new byte[5 + 6 + 1];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = 0x2c;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        // Only the low 8 bits are sent: -70 becomes 0xBA.
        cmd[5 + 6] = (byte) rssiLimit;
        sendMeshData(cmd);
        return true;
    }

    public boolean apiGetLink(byte[] address) {
        if (!isReady()) {
            return false;
        }
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        if (Util.byte_equal(address, broadcast_addr, 0, 4)) {
            for (int i = 0; i < deviceList.size(); i++) {
                deviceList.get(i).linkList.clear();
            }
        } else {
            for (int i = 0; i < deviceList.size(); i++) {
                if (Util.byte_equal(address, deviceList.get(i).getvAddr(), 0, 4)) {
                    deviceList.get(i).linkList.clear();
                }
            }
        }

        PlLog.d(TAG, "apiGetLink");
        byte[] cmd = new byte[5 + 6];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = 0x40;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        sendMeshData(cmd);
        return true;
    }

    public boolean apiSetLink(byte[] address, boolean enable) {
        if (!isReady()) {
            return false;
        }
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        PlLog.d(TAG, "apiSetLink " + enable);
        byte[] cmd = new byte[5 + 6 + 1];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = 0x50;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        cmd[5 + 6] = (byte) (enable ? 1 : 0);
        sendMeshData(cmd);
        return true;
    }

    /**
     * No header checks here. address must hold at least 4 bytes or arraycopy throws. This frame
     * carries syncTime at 7-10 in place of own_vAddr, then interval at 11-12, mode at 13 and
     * option at 14.
     */
    public boolean apiTagSyncSet(byte[] address, int syncTime, short interval, byte mode, byte option) {
        if (!isReady()) {
            return false;
        }

        byte[] cmd = new byte[15];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = 0x46;
        Util.int2byte(syncTime, cmd, 7);
        Util.short2byte(interval, cmd, 11);
        cmd[13] = mode;
        cmd[14] = option;
        sendMeshData(cmd);
        return true;
    }

    /**
     * Always sent to the broadcast address. tagMac must hold at least 6 bytes, copied to 11-16.
     */
    public boolean apiTagFind(byte[] tagMac, byte mode, byte option) {
        if (!isReady()) {
            return false;
        }

        byte[] cmd = new byte[19];
        cmd[0] = 3;
        System.arraycopy(broadcast_addr, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = 0x4a;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        System.arraycopy(tagMac, 0, cmd, 11, 6);
        cmd[17] = mode;
        cmd[18] = option;
        sendMeshData(cmd);
        return true;
    }

    public boolean apiGetFingerPrint() {
        if (!isReady()) {
            return false;
        }

        byte[] cmd = {1, 66};
        if (0 == join_mode) {
            PlMeshCentral.getInstance().sendRaw(cmd);
        } else if (1 == join_mode) {
            PlMeshPeripheral.getInstance().sendBtData(cmd);
        }
        return true;
    }

    public static int device_num;
    public static long startTime;

    public List<Byte> type_list = new ArrayList<>();

    /**
     * Duplicates are ignored, and both register and unregister always return true.
     */
    public boolean API_register_mesh_data_channel(byte type) {
        if (!type_list.contains(type)) {
            type_list.add(type);
        }
        return true;
    }

    /**
     * A byte argument would widen to int and pick List.remove(int index), so the index is looked
     * up first and removed by position.
     */
    public boolean API_unregister_mesh_data_channel(byte type) {
        if (type_list.contains(type)) {
            type_list.remove(type_list.indexOf(type));
        }
        return true;
    }

    public int API_get_mtu() {
        return MeshCommon.getInstance().maxPayloadSize;
    }

    public void API_register_mesh_callback(MeshCallback callback) {
        mCallback = callback;
        PlLog.d(TAG, "API_register_mesh_data_callback");
    }

    public boolean enableFingerPrint = false;

    public void apiSetFingerPrintEnable(boolean isEnable) {
        PlLog.d(TAG, "apiSetFingerPrintEnable " + isEnable);
        enableFingerPrint = isEnable;
    }

    public Handler mHandler = new Handler();
    private Runnable centralJoinTask;

    private Runnable homeidShareTimeoutTask;

    public void API_adv_homeid(byte[] homeid, byte[] meshName) {
        // 11 bytes: 0xf0 0xfa, 4 homeid bytes, 4 meshName bytes, then 1. homeid and meshName each
        // need at least 4 bytes.
        byte[] advBuffer = new byte[11];
        advBuffer[0] = (byte) 0xf0;
        advBuffer[1] = (byte) 0xfa;
        System.arraycopy(homeid, 0, advBuffer, 2, 4);
        System.arraycopy(meshName, 0, advBuffer, 6, 4);
        advBuffer[10] = 1;
        MeshCommon.getInstance().startAdvertise(advBuffer, (byte) 12);
        scanShareHomeIdResult(true, false);

        // Removing first keeps a single timeout pending, so each call restarts the 5 s window.
        mHandler.removeCallbacks(homeidShareTimeoutTask);
        mHandler.postDelayed(homeidShareTimeoutTask, 5000);
        PlLog.d(TAG, "adv homeid: " + Util.byte2HexStr(advBuffer));
    }

    public void stopRunableShareHomeid() {
        MeshCommon.getInstance().stopAdvertise();
        mHandler.removeCallbacks(homeidShareTimeoutTask);
    }

    public void resetDevice(byte[] address) {
        // Advertising is stopped first so the reset payload replaces whatever was being
        // advertised.
        MeshCommon.getInstance().stopAdvertise();
        MeshCommon.getInstance().startAdvertise(address, (byte) 7);
        PlLog.d(TAG, "adv reset");
    }

    Runnable exitTask;
    public void API_exit_cmd() {
        MeshCommon.getInstance().stopAdvertise();
        // exit_cmd is sent to each connected client individually, then once more through
        // sendBtData.
        for (int i = 0; i < PlMeshPeripheral.clientList.size(); i++) {
            PlMeshPeripheral.getInstance().sendBtDataToDevice(exit_cmd, PlMeshPeripheral.clientList.get(i).device);
            Log.d(TAG, "exit back" + PlMeshPeripheral.clientList.get(i).device.getAddress());
        }
        PlMeshPeripheral.getInstance().sendBtData(exit_cmd);
        device_num = 0;
    }

    public void API_exit_mesh() {
        PlLog.w(TAG, "API_exit_mesh ");
        // Fingerprint data is saved before leaving the mesh.
        FingerPrint.getInstance().autoSaveFingerPrint();
        libExitMesh();
    }

    public void libExitMesh() {
        // Pending join and exit tasks are cancelled first so they cannot run after the mesh is
        // left.
        mHandler.removeCallbacks(centralJoinTask);
        mHandler.removeCallbacks(exitTask);
        if (1 == join_mode) {
            // exitState is set before the exit command goes out.
            PlMeshPeripheral.getInstance().exitState = 1;
            API_exit_cmd();
            PlLog.d(TAG, "API_exit_mesh peripheral");
        } else if (0 == join_mode) {
            PlLog.d(TAG, "API_exit_mesh central");
            join_state = 0;
            PlMeshCentral.getInstance().disconnect();
        }

        // The mesh state is cleared for both join modes, and also when join_mode is neither 0 nor
        // 1.
        PlMeshCentral.getInstance().setMeshState(false, 0);
        device_num = 0;
    }

    public boolean API_get_connection_status() {
        return connection_st;
    }

    /**
     * The list can shrink while this loop runs, for example when API_ping_all clears it, so a
     * missing index is logged and skipped rather than counted.
     */
    public int getOnlineNum() {
        int tmp = 0;
        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i ++) {
            try {
                if (MeshService.getInstance().API_get_list().get(i).online) {
                    tmp++;
                }
            } catch (IndexOutOfBoundsException e) {
                PlLog.d(TAG, "online IndexOutOfBoundsException " + i + ", " + MeshService.getInstance().API_get_list().size());
            }
        }
        return tmp;
    }
}
