package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.storage.StoragePingCheck;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Android service that exposes the mesh API. Almost every sending call first checks isReady() and
 * returns false or PL_MESH_NOT_JOINED without sending anything when that check fails.
 */
public class MeshService extends Service {
    /**
     * Wrapped with Collections.synchronizedList, so single add, get and clear calls are atomic. A
     * size-then-get sequence is not atomic, which is why setAllOffLine catches
     * IndexOutOfBoundsException.
     */
    private List<DeviceBean> deviceList = Collections.synchronizedList(new ArrayList<DeviceBean>());

    private BluetoothAdapter bluetoothAdapter;

    final private static String TAG;
    public static final byte[] broadcast_addr;
    public static final byte[] broadcast_mac_addr;
    public static int join_mode;
    public static int nearbyRssiLimit;

    public static long startTime;

    public static String test_func;


    /**
     * Writes a static field in Util, so the level applies to every service instance and every
     * caller in the process.
     */
    public static void set_filelog_level(int level) {
        Util.g_filelog_level = level;
    }


    public boolean API_CMD_ota_data(byte[] data) {
        if (!isReady() || data == null) {
            return false;
        }

        // Frame layout: byte 0 is 0x03, bytes 1 to 4 are the 4-byte address, byte 5 is the
        // operation, and the payload starts at byte 6. A 10-byte data array gives a 16-byte frame.
        byte[] ota_data = new byte[6 + data.length];
        ota_data[0] = 0x03;
        System.arraycopy(broadcast_addr, 0, ota_data, 1, broadcast_addr.length);
        // 0xFD marks an OTA data frame. API_CMD_ota_cmd uses 0xFC for command frames, and the rest
        // of the layout is the same.
        ota_data[5] = (byte) -3;
        System.arraycopy(data, 0, ota_data, 6, data.length);

        sendMeshData(ota_data);

        return true;
    }


    public boolean API_CMD_ota_cmd(byte[] data) {
        if (!isReady() || data == null) {
            return false;
        }

        byte[] ota_data = new byte[6 + data.length];
        ota_data[0] = 0x03;
        System.arraycopy(broadcast_addr, 0, ota_data, 1, broadcast_addr.length);
        // Only this operation byte (0xFC) separates an OTA command frame from an OTA data frame
        // (0xFD).
        ota_data[5] = (byte) -4;
        System.arraycopy(data, 0, ota_data, 6, data.length);

        sendMeshData(ota_data);

        return true;
    }

    /**
     * @param dest_addr 4 byte
     * @param vir_rsp_op_id
     * @param sendData
     * @return
     */
    public boolean API_send_user_defined_data_without_vaddr(byte[] dest_addr, byte vir_rsp_op_id, byte[] sendData) {
        // dest_addr must be exactly 4 bytes. An empty sendData is accepted and gives a 6-byte
        // frame with no payload.
        if (!isReady() || dest_addr == null || isLengthMismatch(dest_addr, 4) || sendData == null) {
            Log.e(TAG, "API_send_user_defined_data_without_vaddr fail" );
            return false;
        }

        PlLog.d(TAG, "API_send no vaddr" + ", target addr " + Util.byte2HexStr(dest_addr) + " " + vir_rsp_op_id + " " + Util.byte2HexStr(sendData));

        byte[] ota_data = new byte[6 + sendData.length];
        ota_data[0] = 0x03;
        // Exactly 4 bytes are copied, which the length check above guarantees, so byte 5 is left
        // free for the operation id.
        System.arraycopy(dest_addr, 0, ota_data, 1, 4);
        ota_data[5] = (byte) (vir_rsp_op_id);
        System.arraycopy(sendData, 0, ota_data, 6, sendData.length);

        sendMeshData(ota_data);

        return true;
    }

    /**
     * @param dest_addr 4 byte
     * @param vir_op_id
     * @param sendData
     * @return
     */
    public boolean API_send_user_defined_data(byte[] dest_addr, byte vir_op_id, byte[] sendData) {
        if (!isReady() || dest_addr == null || isLengthMismatch(dest_addr, 4) || sendData == null) {
            PlLog.e(TAG, "API_send_user_defined_data fail" );
            return false;
        }

        PlLog.d(TAG, "API_send with vaddr" + ", target addr " + Util.byte2HexStr(dest_addr) + " " + vir_op_id + " " + Util.byte2HexStr(sendData));

        // Unlike the variant without vaddr, the frame here comes from MeshCommon.buildPacket
        // instead of the fixed 0x03 header built by hand.
        byte[] send_data = MeshCommon.buildPacket(dest_addr, vir_op_id, sendData);
        sendMeshData(send_data);

        return true;
    }


    /**
     * whether the device is pairedable.
     *
     * @param device_addr
     * @return
     */
    public boolean API_is_in_discoverable(byte[] device_addr) {
        // Any result other than -1 counts as discoverable.
        return (Util.is_device_discoverable(device_addr) == -1) ? false : true;
    }


    /**
     * set scan enabled
     *
     * @param enable true/false
     * @return errcode
     */
    public int API_scan_homeid(boolean enable) {
        PlLog.d(TAG, "API_scan_homeid:" + enable);

        // The second argument selects the scan mode. This class uses 1 for home id, 2 for
        // connectable, 3 for discoverable, 4 for home-id devices, 5 for share-home-id results, 6
        // for mesh devices and 7 for nearby devices.
        PlMeshCentral.getInstance().setScanEnabled(enable, 1);
        return Util.PL_OK;
    }

    /**
     * scan connectable devices
     *
     * @return errcode
     */
    public int API_scan_connectable_dev(boolean enable) {
        PlLog.d(TAG, "API_scan_connectable_dev " + enable);
        PlMeshCentral.getInstance().setScanEnabled(enable, 2);
        return Util.PL_OK;
    }


    /**
     * scan discoverable devices
     *
     * @return errcode
     */
    public int API_scan_discoverable_dev(boolean enable) {
        PlLog.d(TAG, "API_scan_discoverable_dev " + enable);
        PlMeshCentral.getInstance().setScanEnabled(enable, 3);
        return Util.PL_OK;
    }


    /**
     * scan nearby devies
     *
     * @param enable     enable or disable
     * @param rssi_limit rssi limits, the devices' rssi must be bigger than this to be scanned
     * @return
     */
    public int API_scan_nearby_dev(boolean enable, int rssi_limit) {
        PlLog.d(TAG, "API_scan_nearby_dev " + enable + ", " + rssi_limit);
        // Stored in a static field before the scan is switched on, so the limit is already set
        // when nearby scanning starts. It is also overwritten when enable is false.
        nearbyRssiLimit = rssi_limit;
        PlMeshCentral.getInstance().setScanEnabled(enable, 7);
        return Util.PL_OK;
    }

    /**
     * get devices with same home id, not paired yet
     */
    public int API_scan_homeid_dev(boolean enable) {
        PlLog.d(TAG, "API_scan_homeid_dev " + enable);
        PlMeshCentral.getInstance().setScanEnabled(enable, 4);
        return Util.PL_OK;
    }

    /**
     * scan devices from which devices could be shared the home id
     */
    public int scanShareHomeIdResult(boolean enable, boolean is_remote_control_send) {
        PlLog.d(TAG, "scanShareHomeIdResult " + enable + " " + is_remote_control_send);

        // The flag is set before the scan is enabled so it is already in place once mode 5
        // scanning starts.
        PlMeshCentral.getInstance().gIsRemoteControlSend = is_remote_control_send;

        PlMeshCentral.getInstance().setScanEnabled(enable, 5);
        return Util.PL_OK;
    }

    /**
     * only scan the mesh devices
     */
    public int scanMeshDevies(boolean enable) {
        PlLog.d(TAG, " scanMeshDevies " + enable);

        PlMeshCentral.getInstance().setScanEnabled(enable, 6);

        return Util.PL_OK;
    }

    /**
     * set central to connect device.
     *
     * @param device_info
     */
    public int API_central_connect_dev(BluetoothDevice device_info) {
        // join_mode is reset to normal before every connect. device_info must not be null, because
        // getAddress() is called on it before any check.
        join_mode = 0;//normal mode
        // Records the MAC string of the device being connected.
        MeshCommon.lastStatus = device_info.getAddress();
        PlLog.e(TAG, "API_central_connect_dev " + device_info.getAddress());
        PlMeshCentral.getInstance().connectDevice(device_info);
        return Util.PL_OK;
    }


    /**
     * get BLE is supported.
     *
     * @return true if BLE support, false if not
     */
    public boolean API_is_mesh_supported() {
        // This only checks that a BluetoothAdapter was obtained.
        if (bluetoothAdapter == null) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * set mesh CMD on pwm.
     *
     * @param targetAddr: 4 byte target address
     * @param sendData:   4 byte pwm data
     */
    public boolean API_CMD_send_pwm(byte[] targetAddr, byte[] sendData) {

        // Both the target address and the PWM data must be exactly 4 bytes. Otherwise nothing is
        // sent.
        if (!isReady() || targetAddr == null || isLengthMismatch(targetAddr, 4) || sendData == null || isLengthMismatch(sendData, 4)) {
            return false;
        }

        // Operation 0xA2 carries the PWM data.
        byte[] send_data = MeshCommon.buildPacket(targetAddr, (byte) -94, sendData);
        sendMeshData(send_data);

        return true;
    }

    /**
     * Send a compos get request to a device unit.
     *
     * @param device_addr: the device address
     * @param unit_index:  the unit index
     * @return errcode
     */
    public int composGet(byte[] device_addr, int unit_index) {
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short target_addr = genUnitMask(unit_index);

        MeshFunc.getInstance().sendDefaultCommand(device_addr, target_addr, false, (byte) 0);


        return Util.PL_OK;
    }

    /**
     * Send a compos get request by group mask(group id) on vheader
     *
     * @param group_id: the id of the group.
     * @return errcode
     */
    public int composGetGroup(byte group_id) {
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        // The group form passes no address and a zero target. The true flag together with group_id
        // selects the receivers.
        MeshFunc.getInstance().sendDefaultCommand(null, (short) 0, true, group_id);

        return Util.PL_OK;
    }


    /**
     * Ping device.
     *
     * @param device_addr: the destination ID
     * @return errcode
     */
    public int ping(byte[] device_addr) {
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        // The readiness check comes first, so a bad address while not joined reports
        // PL_MESH_NOT_JOINED, not PL_INPUT_ERR.
        if ((null == device_addr) || (4 != device_addr.length))
            return Util.PL_INPUT_ERR;

        // Other background work is stopped before the ping goes out, as in every ping variant.
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        // startTime is static and shared by all ping variants, so each new ping overwrites the
        // value set by the previous one.
        startTime = System.currentTimeMillis();

        MeshFunc.getInstance().sendPayloadCommand(device_addr, null, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Ping group
     *
     * @param group_id: the group ID
     * @return errcode
     */
    public int pingGroup(byte group_id) {
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;


        //ping cancels other operations.
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();

        MeshFunc.getInstance().sendPayloadCommand(null, null, true, group_id);

        return Util.PL_OK;
    }


    /**
     * ping all
     *
     * @return errcode
     */
    public int pingAll() {
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;


        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();


        // pingAll always empties the device list. The ttl variants of ping only do this for the
        // broadcast address.
        deviceList.clear();
        startTime = System.currentTimeMillis();

        TestLog.writeData(getInstance().test_func, "#  #   pingAll ");

        // Reaches every device by sending to the broadcast address with no payload.
        MeshFunc.getInstance().sendPayloadCommand(MeshService.broadcast_addr, null, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * ping device; pinging the broadcast address clears the list
     *
     * @param ttl the ttl of the packet.
     * @return errcode
     */
    public int ping(byte[] device_addr, byte ttl) {
        // ttlData is built before the checks, so it is simply discarded when the call returns
        // early.
        byte[] ttlData = new byte[1];
        ttlData[0] = ttl;
        if (!isReady())//messager mode, device not joined in network
            return Util.PL_MESH_NOT_JOINED;

        if ((null == device_addr) || (4 != device_addr.length))
            return Util.PL_INPUT_ERR;

        // Only a ping to the broadcast address touches the device list. With ttl 3 the entries are
        // kept and marked offline. Any other ttl empties the list.
        if (Util.byte_equal(device_addr, MeshService.broadcast_addr, 0, 4)) {
            if (3 == ttl) {
                setAllOffLine();
            } else {
                deviceList.clear();
            }
        }

        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();

        MeshFunc.getInstance().sendPayloadCommand(device_addr, ttlData, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Ping group
     *
     * @param group_id: the group ID
     * @return errcode
     */
    public int pingGroup(byte group_id, byte ttl) {
        byte[] ttlData = new byte[1];
        ttlData[0] = ttl;
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;


        //ping cancels other operations.
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();

        MeshFunc.getInstance().sendPayloadCommand(null, ttlData, true, group_id);

        return Util.PL_OK;
    }


    /**
     * ping device
     *
     * @param device_addr the destination address.
     * @param ttl         the ttl of the packet.
     * @param delay       the delays through reliable layer
     * @return
     */
    public int ping(byte[] device_addr, byte ttl, short delay) {
        // Payload layout: byte 0 is the ttl and bytes 1 to 2 hold the delay, written by
        // Util.short2byte. That makes 3 bytes in total.
        byte[] pingData = new byte[1 + 2];
        pingData[0] = ttl;
        int pos = 1;
        Util.short2byte(delay, pingData, pos);

        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        if ((null == device_addr) || (4 != device_addr.length))
            return Util.PL_INPUT_ERR;

        // Same list handling as the two-argument ping: ttl 3 marks devices offline, other ttls
        // clear the list.
        if (Util.byte_equal(device_addr, MeshService.broadcast_addr, 0, 4)) {
            if (3 == ttl) {
                setAllOffLine();
            } else {
                deviceList.clear();
            }
        }

        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();

        MeshFunc.getInstance().sendPayloadCommand(device_addr, pingData, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * ping group devices
     *
     * @param group_id the group_id
     * @param ttl      the ttl of the packet.
     * @param delay    the delays through reliable layer
     * @return
     */
    public int pingGroup(byte group_id, byte ttl, short delay) {
        // Payload has the same 3-byte layout as ping with a delay: the ttl, then the 2-byte delay.
        byte[] ttlData = new byte[1 + 2];
        ttlData[0] = ttl;

        int pos = 1;
        Util.short2byte(delay, ttlData, pos);

        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;


        //ping cancels other operations.
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();

        MeshFunc.getInstance().sendPayloadCommand(null, ttlData, true, group_id);

        return Util.PL_OK;

    }


    /**
     * Set all devices off-line.
     */
    public void setAllOffLine() {
        // size() is read again on every pass, and the catch ends the loop if the list shrinks
        // between size() and get(). A concurrent clear therefore stops the loop instead of
        // throwing.
        for (int i = 0; i < getInstance().API_get_list().size(); i++) {
            try {
                ((DeviceBean) getInstance().API_get_list().get(i)).online = false;
            } catch (IndexOutOfBoundsException e) {
                PlLog.d(TAG, "setAllOffLine ");
                break;
            }

        }
    }


    /**
     * Ping all low power gatt devices
     */
    public int pingLowPowerAll() {
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        // Low-power devices are pinged through the broadcast MAC address, not the 4-byte mesh
        // broadcast address.
        MeshFunc.getInstance().pingLowPower(MeshService.broadcast_mac_addr);

        return Util.PL_OK;
    }


    /**
     * let the Low power gatt fall sleep
     *
     * @param target_addr
     * @param mac_hash
     * @return
     */
    public int lowPowerGoSleep(byte[] target_addr, int mac_hash) {
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        // Only the low 16 bits of mac_hash are sent. For example, 0x12345 becomes 0x2345.
        MeshFunc.getInstance().lowPowerGoSleep(target_addr, (short) mac_hash);

        return Util.PL_OK;
    }

    /**
     * Test Count Clear
     */
    public int testCountClear() {
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        TestLog.writeData(getInstance().test_func, "##testCountClear");

        MeshFunc.getInstance().testCounterClear(MeshService.broadcast_addr, false);

        return Util.PL_OK;
    }


    /**
     * TEST Count add
     * 在发包端修改发包的数据长度，可以实现不同数据包发送以及发包统计；
     * 发包：该 API 端设置 testBuffer 的内容。
     *
     * @param valueHigh: length of the test buffer, also the value of each byte
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     * PL_INPUT_ERR input is bigger than 200
     */
    public int testCountAdd(short valueHigh) {
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        // A length of 0 passes this check and sends an empty buffer.
        if (valueHigh > 200)
            return Util.PL_INPUT_ERR;

        // Every byte holds the length cast to byte. For example, 5 gives five bytes of 0x05, and
        // 200 gives 200 bytes of 0xC8.
        byte[] testBuffer = new byte[valueHigh];

        for (int i = 0; i < valueHigh; i++) {
            testBuffer[i] = (byte) valueHigh;
        }

        MeshFunc.getInstance().testCounterAdd(MeshService.broadcast_addr, testBuffer, false);

        return Util.PL_OK;
    }

    /**
     * Test count get
     */
    public int testCountGet() {
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        TestLog.writeData(getInstance().test_func, "##testCountGet ");

        MeshFunc.getInstance().testCounterGet(MeshService.broadcast_addr, false);

        return Util.PL_OK;
    }


    /**
     * dbg clear
     *
     * @param addr
     */

    public void dbgClear(byte[] addr) {
        MeshFunc.getInstance().dbgClear(addr);
    }

    /**
     * dbg get
     *
     * @param addr
     */
    public void dbgGet(byte[] addr) {
        MeshFunc.getInstance().dbgGet(addr);
    }


    // generic onoff control


    /**
     * set the on off status.
     *
     * @param device_id: the id of the device.
     * @param on:        true/false
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int onoffSet(byte[] device_id, int unit_index, boolean on, int vendorCmd, int delay, byte ttl) {
        PlLog.d(TAG, "onoffSet " + on + ", unitIndex " + unit_index);
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);

        // On is sent as 1 and off as 0.
        byte state = on ? (byte) 1 : 0;
        // The auto flag is false and the group flag is false. onoffSetWithAuto differs from this
        // call only by the auto flag being true.
        MeshFunc.getInstance().sendMultiTargetCommand(device_id, targetId, state, vendorCmd, delay, ttl, false, false, null, null);

        return Util.PL_OK;
    }

    /**
     * set the on off status with group.
     *
     * @param group_id
     * @param on
     * @param delay
     * @param ttl
     * @return
     */
    public int onoffSetGroup(byte group_id, boolean on, int vendorCmd, int delay, byte ttl) {
        PlLog.d(TAG, "onoffSetGroup " + group_id + ", " + on);
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        // A single group is wrapped in a list so it shares the multi-group path used by
        // onoffSetGroups.
        List<Integer> group_list = new ArrayList<Integer>();
        group_list.add((int) group_id);

        byte state = on ? (byte) 1 : 0;
        MeshFunc.getInstance().sendMultiTargetCommand(null, (short) 0, state, vendorCmd, delay, ttl, false, true, group_list, null);

        return Util.PL_OK;
    }

    /**
     * set the on off status with groups.
     *
     * @param group_list
     * @param on
     * @param delay
     * @param ttl
     * @return
     */
    public int onoffSetGroups(List<Integer> group_list, boolean on, int vendorCmd, int delay, byte ttl) {
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        byte state = on ? (byte) 1 : 0;
        MeshFunc.getInstance().sendMultiTargetCommand(null, (short) 0, state, vendorCmd, delay, ttl, false, true, group_list, null);

        return Util.PL_OK;
    }


    /**
     * Toggle the on_off status.
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int onoffToggle(byte[] device_id, int unit_index, byte ttl) {
        PlLog.d(TAG, "onoffToggle ");
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);
        // Toggle sends no state byte. The device flips its current state.
        MeshFunc.getInstance().sendModeCommand(device_id, targetId, ttl, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Toggle the on_off status with group_id.
     *
     * @param group_id: the group id
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int onoffToggleGroup(byte group_id, byte ttl) {
        PlLog.d(TAG, "onoffToggleGroup " + group_id);
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        MeshFunc.getInstance().sendModeCommand(null, (short) 0, ttl, true, group_id);

        return Util.PL_OK;
    }


    /**
     * set the onoff status in auto with onoff mode.
     *
     * @param device_id: the id of the device.
     * @param on:        true/false
     * @param delay
     * @param ttl
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int onoffSetWithAuto(byte[] device_id, int unit_index, boolean on, int vendorCmd, int delay, byte ttl) {
        PlLog.d(TAG, "onoffSet with auto " + on + ", unitIndex " + unit_index);
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);

        byte state = on ? (byte) 1 : 0;
        // The auto flag is true here. Otherwise this call is the same as onoffSet.
        MeshFunc.getInstance().sendMultiTargetCommand(device_id, targetId, state, vendorCmd, delay, ttl, true, false, null, null);

        return Util.PL_OK;
    }

    /**
     * set the onoff status in auto mode with group.
     *
     * @param group_id
     * @param on
     * @param delay
     * @param ttl
     * @return
     */
    public int onoffSetWithAutoGroup(byte group_id, boolean on, int vendorCmd, int delay, byte ttl) {
        PlLog.d(TAG, "onoffSetGroup  with auto " + group_id + ", " + on);
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        List<Integer> group_list = new ArrayList<Integer>();
        group_list.add((int) group_id);

        byte state = on ? (byte) 1 : 0;
        MeshFunc.getInstance().sendMultiTargetCommand(null, (short) 0, state, vendorCmd, delay, ttl, true, true, group_list, null);

        return Util.PL_OK;
    }

    /////~~~~~~tranition

    /**
     * get the onoff default transition
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int lightDefaultTransitionTimeGet(byte[] device_id, int unit_index) {
        PlLog.d(TAG, "lightDefaultTransitionTimeGet ");
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);

        // The get requests differ only in this code: 849 here, 854 for level range, 859 for
        // power-up state and 864 for level.
        MeshFunc.getInstance().sendCommand96(device_id, targetId, (short) 849, null, 0, false, 0);

        return Util.PL_OK;
    }

    /**
     * set the onoff default transition
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int lightDefaultTransitionTimeSet(byte[] device_id, int unit_index, int transition_time, byte ttl) {
        PlLog.d(TAG, "lightDefaultTransitionTimeSet " + transition_time);
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);

        MeshFunc.getInstance().sendIntParamCommand(device_id, targetId, transition_time, ttl, false, 0);

        return Util.PL_OK;
    }


    public int lightDefaultTransitionTimeSetGroup(byte group_id, int transition_time, byte ttl) {
        PlLog.d(TAG, "lightDefaultTransitionTimeSetGroup " + group_id + ", " + transition_time);
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        MeshFunc.getInstance().sendIntParamCommand(null, (short) 0, transition_time, ttl, true, group_id);

        return Util.PL_OK;

    }


    /////~~~~~level

    /**
     * get the level range
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int lightLevelRangeGet(byte[] device_id, int unit_index) {
        PlLog.d(TAG, "lightLevelRangeGet ");
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);
        MeshFunc.getInstance().sendCommand96(device_id, targetId, (short) 854, null, 0, false, 0);

        return Util.PL_OK;

    }

    /**
     * set the level range; min and max are compared as unsigned values
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     * PL_INPUT_ERR
     */
    public int lightLevelRangeSet(byte[] device_id, int unit_index, short min, short max, byte ttl) {
        // min and max are widened as unsigned 16-bit values. For example, (short) -1 becomes
        // 65535, so min 0xFFFF with max 1 is rejected even though -1 < 1 when signed. Equal values
        // are rejected too.
        int minValue = min & 0xffff;
        int maxValue = max & 0xffff;
        PlLog.d(TAG, "lightLevelRangeSet " + minValue + " " + maxValue);
        // Input is checked before readiness, so a bad range reports PL_INPUT_ERR even when the
        // mesh is not joined.
        if (minValue >= maxValue) {
            PlLog.w(TAG, "input err, min:" + minValue + ", max:" + maxValue);
            return Util.PL_INPUT_ERR;
        }

        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);

        // The original shorts are sent, not the widened ints. Those are used only for the
        // comparison and the log.
        MeshFunc.getInstance().sendShortPairCommand(device_id, targetId, min, max, ttl, false, 0);

        return Util.PL_OK;
    }


    /**
     * set the level range with groudp; min and max are compared as unsigned values
     *
     * @param group_id: the group id
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     * PL_INPUT_ERR
     */
    public int lightLevelRangeSetGroup(byte group_id, short min, short max, byte ttl) {
        // Same unsigned comparison as lightLevelRangeSet. For example, min 0x8000 with max 0x7FFF
        // is rejected.
        int minValue = min & 0xffff;
        int maxValue = max & 0xffff;
        PlLog.d(TAG, "lightLevelRangeSetGroup " + group_id + ", " + minValue + " " + maxValue);
        if (minValue >= maxValue) {
            PlLog.w(TAG, "input err, min:" + minValue + ", max:" + maxValue);
            return Util.PL_INPUT_ERR;
        }

        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        MeshFunc.getInstance().sendShortPairCommand(null, (short) 0, min, max, ttl, true, group_id);

        return Util.PL_OK;
    }

    /////~~~~~~powerup

    /**
     * get the power up state
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int powerupStateGet(byte[] device_id, int unit_index) {
        PlLog.d(TAG, "powerupStateGet ");
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);

        MeshFunc.getInstance().sendCommand96(device_id, targetId, (short) 859, null, 0, false, 0);

        return Util.PL_OK;
    }


    /**
     * set the power up
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int powerupStateSet(byte[] device_id, int unit_index, byte[] value, byte ttl) {
        if (!isReady() || value == null)//check ble status
            return Util.PL_MESH_NOT_JOINED;


        PlLog.d(TAG, "powerupStateSet " + Util.byte2HexStr(value));

        short targetId = genUnitMask(unit_index);

        MeshFunc.getInstance().sendBytesCommand(device_id, targetId, value, ttl, false, 0);

        return Util.PL_OK;
    }


    /**
     * set the power up with group
     *
     * @param group_id: the group id
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int powerupStateSetGroup(byte group_id, byte[] value, byte ttl) {

        if (!isReady() || value == null)//check ble status
            return Util.PL_MESH_NOT_JOINED;

        PlLog.d(TAG, "powerupStateSetGroup " + group_id + ", " + Util.byte2HexStr(value));

        // The group form sends no address and a zero target, and the group id is widened to int.
        MeshFunc.getInstance().sendBytesCommand((byte[]) null, (short) 0, value, ttl, true, (int) group_id);

        return Util.PL_OK;

    }

    ////////~~~~~~~~level

    /**
     * get level
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int levelGet(byte[] device_id, int unit_index) {
        PlLog.d(TAG, "ctlGet ");
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);

        MeshFunc.getInstance().sendCommand96(device_id, targetId, (short) 864, null, 0, false, 0);

        return Util.PL_OK;
    }


    /**
     * set level
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int levelSet(byte[] device_id, int unit_index, short level, int transition_time, int delay, byte ttl) {

        // Logs the level as unsigned, so (short) -1 appears as 65535. The raw short is what gets
        // sent.
        PlLog.d(TAG, "levelSet " + (level & 0xffff) + ", " + transition_time);

        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;


        short targetId = genUnitMask(unit_index);

        MeshFunc.getInstance().sendStructCommand(device_id, targetId, level, transition_time, delay, ttl, false, (byte) 0, null);

        return Util.PL_OK;
    }


    /**
     * set level with group
     *
     * @param group_id: the group id
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int levelSetGroup(byte group_id, short level, int transition_time, int delay_ms, byte ttl) {
        PlLog.d(TAG, "levelSetGroup " + group_id + ", " + (0xffff & level));

        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        // Group form: the null address and zero target mean the group flag and group_id alone
        // choose the receivers.
        MeshFunc.getInstance().sendStructCommand(null, (short) 0, level, transition_time, delay_ms, ttl, true, group_id, null);

        return Util.PL_OK;
    }

    /**
     * set level delta
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int levelDeltaSet(byte[] device_id, int unit_index, int level_delta, byte ttl) {

        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);

        MeshFunc.getInstance().sendIntToGroup870(device_id, targetId, level_delta, ttl, false, null);

        return Util.PL_OK;
    }
}
