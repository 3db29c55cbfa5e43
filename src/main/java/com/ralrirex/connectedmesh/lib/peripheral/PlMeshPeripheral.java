/*
 * Runs the peripheral side of a BLE mesh link as an Android GATT server callback: setupGattServer
 * publishes a primary service with a read/write characteristic for inbound packets and a notify
 * characteristic with a CCCD for outbound ones. In join mode 1, new connections start as backup
 * devices; welcome() promotes one to the single mesh peer, and that peer's disconnect tears down
 * the mesh session and sends the exit command to the remaining backups. Inbound writes are routed
 * to MeshCommon. Outbound packets go through sendPacket into commandQueue, where a single-thread
 * executor and a one-permit semaphore hold each command until onNotificationSent dequeues it. The
 * GATT objects, backup list, connected peer and flow-control counters are static, and
 * setupGattServer must run before any send or request callback.
 */
package com.ralrirex.connectedmesh.lib.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.util.Log;

import com.elvishew.xlog.libcat.internal.LogAspect;
import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshCommon.DeviceEntry;
import com.ralrirex.connectedmesh.lib.MeshJoinMethod;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.storage.StoragePingCheck;
import com.ralrirex.connectedmesh.lib.util.FingerPrint;
import com.ralrirex.connectedmesh.lib.util.GattWriteRequest;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.lib.util.UtilLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class PlMeshPeripheral extends BluetoothGattServerCallback {

    // Log.e calls are routed through the xlog LogAspect
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;

    static {
        ajc$preClinit();
    }

    /**
     * Builds the static join-point descriptors for the two Log.e overloads, with and without a
     * Throwable, that the catch blocks hand to LogAspect; it runs from the static initializer, so
     * both are set before any handler can log.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("PlMeshPeripheral.java", PlMeshPeripheral.class);
        ajc$tjp_0 = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "e", "android.util.Log",
                        "java.lang.String:java.lang.String:java.lang.Throwable", "tag:msg:tr", "", "int"), 127);
        ajc$tjp_1 = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "e", "android.util.Log",
                        "java.lang.String:java.lang.String", "tag:msg", "", "int"), 602);
    }

    private static final String TAG = PlMeshPeripheral.class.getSimpleName();

    /**
     * These are 16-bit UUIDs expanded onto the standard Bluetooth base UUID.
     */
    private static final String SERVICE_UUID              = "0000ffd0-0000-1000-8000-00805f9b34fb";

    /**
     * Writes are processed only on this characteristic; every other characteristic's write is just
     * logged and answered.
     */
    private static final String WRITE_READ_UUID = "0000ffd1-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY_UUID     = "0000ffd2-0000-1000-8000-00805f9b34fb";

    /**
     * These are static and are replaced on each setupGattServer call; sendPacket captures whatever
     * notify_char holds at the moment of the call.
     */
    private static BluetoothGattService service;
    private static BluetoothGattCharacteristic write_read_char;
    private static BluetoothGattCharacteristic notify_char;
    private static BluetoothGattDescriptor notify_char_desc;

    /**
     * Null until setupGattServer; read and write handlers, disconnectFlaggedDevices and every
     * queued command dereference it.
     */
    private static BluetoothGattServer mGattServer = null;

    /**
     * Flow-control counters: local_buffer_size counts the free slots this side advertises, and
     * remote_buffer_size accumulates credits granted by the peer. A peer disconnect resets them to
     * max_buffer_size and 0.
     */
    private static int max_buffer_size = 100;
    private static int remote_buffer_size = 0;
    private static int local_buffer_size = 100;

    /**
     * Devices connected in join mode that are not the welcomed peer, matched by address string;
     * add, remove and the checkBackupTask loop lock the list itself.
     */
    public static List<DeviceEntry> backup_devices = new ArrayList<>();
    /**
     * The welcomed mesh peer; null means no mesh session, and sendBtData(byte[]) refuses to send
     * while it is null.
     */
    public static DeviceEntry connected_device = null;
    /**
     * Address of the welcomed peer, or "" when there is none; write and disconnect handling
     * compare against it to tell the peer from backups.
     */
    private String remote_device_addr = "";

    /**
     * updateVAddr captures a virtual address into last_vaddr only while it still equals
     * default_vaddr; the peer's disconnect copies default_vaddr back, re-arming the capture.
     */
    private static byte[] last_vaddr = {0,0,0,0};
    private byte[] default_vaddr = {0,0,0,0};

    /**
     * While this is 1, new connections are neither listed nor announced, and characteristic writes
     * are answered without being processed.
     */
    public int state = 1;
    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class, so
     * that thread must have one.
     */
    private static Handler handler = new Handler();

    /**
     * The disconnect path and checkBackupTask send through this instance, so their commands land
     * in its commandQueue; onNotificationSent only drains them if this same object is the
     * registered server callback.
     */
    private static PlMeshPeripheral instance = new PlMeshPeripheral();

    public PlMeshPeripheral() {

    }

    public static PlMeshPeripheral getInstance() {
        return instance;
    }

    /**
     * True when the address matches the welcomed peer or any backup entry.
     */
    public static boolean isPeerDevice(BluetoothDevice device) {
        if (connected_device != null && connected_device.device.getAddress().equals(device.getAddress())) {
            return true;
        } else {
            for (int i = 0; i < backup_devices.size(); ++i) {
                if (device.getAddress().equals(backup_devices.get(i).device.getAddress())) {
                   return true;
                }
            }
        }
        return false;
    }

    /**
     * Linear scan by address string, so a different BluetoothDevice object for the same peer still
     * counts as present.
     */
    private static boolean isBackupDevice(BluetoothDevice device) {
        for (int i = 0; i < backup_devices.size(); ++i) {
            if (device.getAddress().equals(backup_devices.get(i).device.getAddress())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes only the first match; the break keeps the loop from indexing past the shifted list,
     * and duplicates do not arise because onConnectionStateChange adds only unlisted devices.
     */
    private static void removeBackupDevice(BluetoothDevice device) {
        synchronized (backup_devices) {
            for (int i = 0; i < backup_devices.size(); ++i) {
                if (device.getAddress().equals(backup_devices.get(i).device.getAddress())) {
                    backup_devices.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns the first entry with the same address, or null; welcome reads its state before the
     * entry is removed.
     */
    private static DeviceEntry findBackupDevice(BluetoothDevice device) {
        for (int i = 0; i < backup_devices.size(); ++i) {
            if (device.getAddress().equals(backup_devices.get(i).device.getAddress())) {
                return backup_devices.get(i);
            }
        }

        return null;
    }


    /**
     * For each GATT-server connection whose address starts with one of the two prefixes, sets
     * notify_char to exit_cmd and notifies that device directly, bypassing commandQueue. It does
     * not close the connection itself, and it needs setupGattServer to have run first.
     */
    public static void disconnectFlaggedDevices(BluetoothManager bluetoothManager) {
        if (bluetoothManager == null) {
            return;
        }

        for (int i = 0; i < bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).size(); ++i) {
            if (bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i).getAddress().startsWith("F0:AC:D7") ||
                bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i).getAddress().startsWith("EC:C5:7F")) {
                // The notification carries the characteristic's current value, so the value must
                // be set before notifying; notify_char keeps exit_cmd afterwards.
                PlMeshPeripheral.notify_char.setValue(MeshService.exit_cmd);
                try {
                    // confirm=false sends a notification rather than an indication.
                    PlMeshPeripheral.mGattServer.notifyCharacteristicChanged(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i), PlMeshPeripheral.notify_char, false);
                } catch (Exception e) {
                    // The exception is logged through LogAspect with the three-argument Log.e
                    // descriptor and then swallowed, so the remaining devices are still handled.
                    JoinPoint point = Factory.makeJP(ajc$tjp_0, null, null, new Object[]{TAG, "notify exception", e});
                    LogAspect.aspectOf().cat_Log_E_SST(point);
                }
                PlLog.w(PlMeshPeripheral.TAG, " TRY disconnect: " +
                        bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i).getAddress());
            }
        }
    }

    /**
     * The body that PlMeshPeripheral$AjcClosure1 calls for the three-argument Log.e; it logs and
     * returns Log.e's result.
     */
    static final int e_aroundBody0(String tag, String msg, Throwable tr, JoinPoint point) {
        return Log.e(tag, msg, tr);
    }

    /**
     * Copies the GATT-server connection list once, then logs each address.
     */
    public static void logConnectedDevices(BluetoothManager bluetoothManager) {
        if (bluetoothManager == null) {
            return;
        }

        List<BluetoothDevice> connected_devs = new ArrayList<>();
        connected_devs.addAll(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER));
        for (int i = 0; i < connected_devs.size(); ++i) {
            PlLog.w(PlMeshPeripheral.TAG, " found connected: " + connected_devs.get(i).getAddress());
        }
    }

    /**
     * Resets peer tracking and the send pipeline, but not the flow-control counters or the GATT
     * server. drainPermits followed by release leaves exactly one permit however many were
     * outstanding; for example, 3 permits after releasePermits become 0 and then 1.
     */
    public final void init() {
        backup_devices.clear();
        connected_device = null;
        remote_device_addr = "";

        commandQueue.clear();
        sendPermits.drainPermits();
        sendPermits.release();
    }

    /**
     * Throws IllegalArgumentException on null. Otherwise it stores the server and builds a fresh
     * service, registering it with the server; the result arrives in onServiceAdded.
     */
    public final void setupGattServer(BluetoothGattServer gattServer) {
        if (gattServer == null) {
            PlLog.e(TAG, "gattServer is null");
            throw new IllegalArgumentException("gattServer is null");
        }

        mGattServer = gattServer;

        service = new BluetoothGattService(
                UUID.fromString(SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);

        write_read_char = new BluetoothGattCharacteristic(
                UUID.fromString(WRITE_READ_UUID),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // writeReadValue is an instance field, so constructor initialization has already set it
        // here even though it is declared below.
        write_read_char.setValue(writeReadValue);
        service.addCharacteristic(write_read_char);

        notify_char = new BluetoothGattCharacteristic(
                UUID.fromString(NOTIFY_UUID),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Clients enable notifications through this CCCD. onDescriptorWriteRequest only echoes
        // what they write, so per-client subscription is not recorded here.
        notify_char_desc = new BluetoothGattDescriptor(
                Util.UUID_CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        notify_char.addDescriptor(notify_char_desc);
        notify_char.setValue(notifyValue);
        service.addCharacteristic(notify_char);


        mGattServer.addService(service);
    }

    /**
     * Read requests always answer with these fixed arrays, not with the characteristics' current
     * values. cccdEnableValue is the standard little-endian CCCD value for notifications enabled.
     */
    private final byte[] writeReadValue = new byte[] {0x44};
    private final byte[] notifyValue = new byte[] {0x66};
    private final byte[] cccdEnableValue = new byte[] {0x01, 0x00};

    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            PlLog.d(TAG, "onServiceAdded status=GATT_SUCCESS service=" + service.getUuid().toString());
        } else {
            PlLog.e(TAG, "onServiceAdded status fail");
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        PlLog.d(TAG, "onConnectionStateChange status=" + status + "->" + newState + " address: " + device.getAddress());
        boolean macRejected = false;
        // With scan_mac_check set, a device whose upper-cased address lacks both prefixes is
        // rejected, and the rest of the callback does nothing for it.
        if (MeshService.scan_mac_check) {
            if (!device.getAddress().toUpperCase().startsWith("F0:AC:D7") &&
                !device.getAddress().toUpperCase().startsWith("EC:C5:7F")) {
                    macRejected = true;
            }
        }

        // Connection changes are handled only in join mode 1; in any other mode this callback just
        // logs.
        if (MeshService.join_mode == 1 && macRejected == false) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (state == 1) {
                    return;
                }

                // Each new connection starts as a backup with state 0 and becomes the mesh peer
                // only through welcome(); a device that is already listed reports
                // MeshStatusConnected instead.
                if (!isBackupDevice(device)) {
                    DeviceEntry entry = new DeviceEntry();
                    entry.device = device;
                    entry.state = 0;

                    synchronized (backup_devices) {
                        backup_devices.add(entry);
                    }
                    PlLog.d(TAG, "@@backup dev connected: " + device.getAddress() +
                                       ", size:" + backup_devices.size());
                } else {
                    if (MeshService.getInstance().mCallback != null)
                        MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusConnected, "");
                }


            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // MeshCommon hears about every disconnect, whether from a backup, the peer or an
                // unknown device.
                MeshCommon.getInstance().deviceDisconnected(Util.hexStringToBytes(device.getAddress()));
                if (isBackupDevice(device)) {
                    removeBackupDevice(device);
                    PlLog.d(TAG, "@@backup dev disconnect: " + device.getAddress() +
                                        ", size:" + backup_devices.size());
                } else {
                    // Only the welcomed peer's disconnect tears down the session; an unlisted
                    // device that is not the peer gets nothing beyond the deviceDisconnected call.
                    if (remote_device_addr.equals(device.getAddress())) {
                        remote_device_addr = "";
                        MeshService.connection_st = false;
                        connected_device = null;
                        FingerPrint.getInstance().autoSaveFingerPrint();
                        if (MeshService.libClearList) {
                            MeshService.getInstance().API_get_list().clear();
                        }
                        PlLog.w(TAG, "@@mesh dev disconnected: " + device.getAddress());

                        UtilLog.writeData(UtilLog.refFormatNowDate() + "#Peripheral Exited");

                        System.arraycopy(default_vaddr, 0, last_vaddr, 0, 4);

                        PlLog.w(TAG, "Disconnected from local GATT server." + " remote addr: " + device.getAddress());

                        MeshService.getInstance().broadcastUpdate(MeshService.LOCAL_GATT_SERVER_DISCONNECTED, "");

                        MeshCommon.getInstance().meshExited();

                        // releasePermits releases one permit per command still queued, so
                        // CommandTasks waiting on sendPermits can proceed; the queue itself is not
                        // cleared here.
                        local_buffer_size = max_buffer_size;
                        remote_buffer_size = 0;
                        releasePermits();

                        handler.removeCallbacks(welcomeTimeoutTask);
                        handler.removeCallbacks(emptyTask);
                        // 20 is the default ATT MTU of 23 minus the 3-byte header, matching
                        // onMtuChanged's mtu - 3.
                        MeshCommon.getInstance().maxPayloadSize = 20;

                        // Each remaining backup is told to exit through the normal send queue.
                        for (int i = 0; i < backup_devices.size(); ++i) {
                            instance.sendBtData(MeshService.exit_cmd, backup_devices.get(i).device);
                            PlLog.w(TAG, "exit back" + backup_devices.get(i).device.getAddress());
                        }
                        handler.removeCallbacks(checkBackupTask);
                        MeshJoinMethod.getInstance().connectionChange(false);

                        StoragePingCheck.getInstance().stop();

                        if (MeshService.getInstance().mCallback != null)
                            MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusDisconnected, "");
                    }
                }
            }
        }
    }

    /**
     * Only the two known characteristics are answered, each with its full fixed array and the
     * request's offset; a read of any other characteristic gets no response.
     */
    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device,
                                            int requestId,
                                            int offset,
                                            BluetoothGattCharacteristic characteristic) {
        if (!(MeshService.join_mode == 1)) {
            return;
        }

        PlLog.d(TAG, "onCharacteristicReadRequest" +
                " requestId=" + requestId +
                " offset=" + offset +
                "dev :" + device.getAddress());
        if (characteristic.getUuid().equals(UUID.fromString(WRITE_READ_UUID))) {
            boolean ret = mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, writeReadValue);
            PlLog.d(TAG, "@read WRITE_READ_CHAR response: " + Util.byte2HexStr(writeReadValue) +
                                " state: " + ret);
        } else if (characteristic.getUuid().equals(UUID.fromString(NOTIFY_UUID))) {
            boolean ret = mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, notifyValue);
            PlLog.d(TAG, "@read NOTIFY_CHAR response: " + Util.byte2HexStr(notifyValue) +
                                " state: " + ret);
        }
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device,
                                             int requestId,
                                             BluetoothGattCharacteristic characteristic,
                                             boolean preRequested,
                                             boolean responseNeeded,
                                             int offset,
                                             byte[] value) {
        // Outside join mode 1, or while state is 1, the write is not processed but still receives
        // the success response at the end.
        if ((MeshService.join_mode == 1) &&
            (state != 1)) {
            if (!characteristic.getUuid().equals(UUID.fromString(WRITE_READ_UUID))) {
                PlLog.d(TAG, "wrong uuid, ignore " + characteristic.getUuid().toString());
            } else {
                // True for a write from a device other than the welcomed peer; with no peer yet,
                // every writer takes the peer path below.
                if (!("".equals(remote_device_addr)) &&
                    !(remote_device_addr.equals(device.getAddress()))) {
                    if (isBackupDevice(device)) {
                        // A write starting with bytes 1, 25 sets this backup's device state to 1
                        // before the data is processed.
                        if (value.length >= 2 && 1 == value[0] && 25 == value[1]) {
                            MeshCommon.setDeviceState(device, 1);
                        }

                        PlLog.d(TAG, "recv backup:" + Util.byte2HexStr(value) +
                                        " dev:" + device.getAddress());
                        MeshCommon.getInstance().processData(Util.hexStringToBytes((device == null)?null:device.getAddress()),
                                value, value.length);

                        // A 6-byte GET_PASSWORD from a backup in state 0 is answered with the
                        // request header, byte 0 changed to RESPONSE and four pwd bytes at offset
                        // 6. With a 4-byte pwd, the reply is 10 bytes.
                        if ((value.length == 6) && (value[0] == MeshService.CMD) && (value[1] == MeshService.GET_PASSWORD)) {
                            if (MeshCommon.getDeviceState(device) == 0) {
                                byte[] reply =  new byte[6+MeshService.pwd.length];
                                System.arraycopy(value, 0, reply, 0, 6);

                                reply[0] = MeshService.RESPONSE;
                                System.arraycopy(MeshService.pwd, 0, reply, 6, 4);
                                PlLog.d(TAG, "@@mesh backup dev GET_PASSWORD " + Util.byte2HexStr(reply));
                                sendPacket(reply, device);

                                return;
                            } else {
                                PlLog.d(TAG, "skip backup no encry get pwd");
                                return;
                            }
                        } else if ((value.length == 2) && (value[0] == MeshService.CMD) && (value[1] == MeshService.WELCOME)) {
                            byte[] welcomeReply = new byte[2];
                            welcomeReply[0] = 1;
                            welcomeReply[1] = 16;

                            PlLog.d(TAG, "@@mesh backup dev WELCOME " + Util.byte2HexStr(welcomeReply));
                            sendPacket(welcomeReply, device);
                        }

                        // writes from backup devices get no GATT response
                        return;
                    } else {
                        // A writer that is neither the peer nor a listed backup is processed like
                        // the peer.
                        PlLog.d(TAG, "peripheral "+ device.getAddress() + " recv " + Util.byte2HexStr(value));
                        MeshCommon.getInstance().processReceivedData(value, device);
                    }
                } else {
                    PlLog.d(TAG, "peripheral "+ device.getAddress() + " recv " + Util.byte2HexStr(value));
                    MeshCommon.getInstance().processReceivedData(value, device);
                }
            }
        }


        // Reached for every write except backup-device writes, and sent even when responseNeeded
        // is false.
        mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
    }

    /**
     * Reports cccdEnableValue for any descriptor, regardless of what a client wrote earlier.
     */
    @Override
    public void onDescriptorReadRequest(BluetoothDevice device,
                                        int requestId,
                                        int offset,
                                        BluetoothGattDescriptor descriptor) {

        if (!(MeshService.join_mode == 1)) {
            return;
        }

        PlLog.d(TAG, "onDescriptorReadRequest");
        mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, cccdEnableValue);
    }

    /**
     * Echoes the written value back without storing it.
     */
    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device,
                                         int requestId,
                                         BluetoothGattDescriptor descriptor,
                                         boolean preRequested,
                                         boolean responseNeeded,
                                         int offset,
                                         byte[] value) {
        if (!(MeshService.join_mode == 1)) {
            return;
        }

        PlLog.d(TAG, "onDescriptorWriteRequest " + device.getAddress());
        mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
    }

    /**
     * status is only logged: the queue head is popped whether or not the notification succeeded.
     */
    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        if (!(MeshService.join_mode == 1)) {
            return;
        }

        PlLog.d(TAG, "onNotificationSent " + "status:" + status + ", " + device.getAddress());
        synchronized (commandQueue) {
            // A notification sent outside the queue, or one whose command init() cleared, has no
            // queued command to complete.
            if (commandQueue.isEmpty()) {
                return;
            }
            // When the head command's data has more than five bytes and byte 5 is -2, the send
            // time is stamped into MeshService.startTime.
            if (commandQueue.getFirst().getData().length > 5) {
                if (commandQueue.getFirst().getData()[5] == -2) {
                    MeshService.startTime = System.currentTimeMillis();
                }
            }
            // Pops the head and returns its permit, letting the executor's next CommandTask run;
            // the nested lock on commandQueue is reentrant.
            dequeueCommand();
        }
    }

    /**
     * Runs for any device and in any join mode; for example, mtu 247 gives a payload of 244 after
     * the 3-byte ATT header.
     */
    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        PlLog.d(TAG, "onMtuChanged " + device.getAddress() + " " + mtu);
        MeshCommon.getInstance().maxPayloadSize = (mtu - 3);
    }


    /**
     * Returns 1 without a welcomed peer or with connection_st false; otherwise it queues the data
     * and returns 0 regardless of sendPacket's result.
     */
    public final int sendBtData(byte[] data) {
        if (connected_device == null || MeshService.connection_st == false) {
            PlLog.d(TAG, "sendBtData remote_device err " + MeshService.connection_st);
            return 1;
        }

        sendPacket(data,  connected_device.device);

        return 0;
    }

    /**
     * Encrypts for the peer's address through MeshCommon and queues the result; as with
     * sendBtData, it returns 0 once queued.
     */
    public int sendBtDataEncry(byte[] packet) {
        if (connected_device == null || MeshService.connection_st == false) {
            return 1;
        }

        byte[] encrypted = MeshCommon.getInstance().sendEncry(Util.hexStringToBytes(connected_device.device.getAddress()),
                                                 packet, packet.length);

        sendPacket(encrypted, connected_device.device);
        return 0;
    }

    public final int sendBtData(byte[] data, BluetoothDevice device) {
        if (device == null) {
            PlLog.d(TAG, "sendBtData device err ");
            return 1;
        }

        sendPacket(data, device);
        return 0;
    }

    /**
     * Promotes the device to mesh peer: records its address, marks the connection up and builds
     * connected_device. It then drops the device from the backups and notifies listeners,
     * optionally stopping advertising and starting backup eviction, and finally sends a
     * flow-control credit packet.
     */
    public final void welcome(BluetoothDevice device) {
        remote_device_addr = device.getAddress();

        MeshService.connection_st = true;

        connected_device = new DeviceEntry();

        if (findBackupDevice(device) != null) {
            // Must happen before removeBackupDevice below, or the backup's state would be lost; a
            // device that was never a backup gets state 1.
            connected_device.state = findBackupDevice(device).state;
        } else {
            connected_device.state = 1;
        }
        connected_device.device = device;

        PlLog.w(TAG, "@@welcome " + device.getAddress());
        removeBackupDevice(device);

        // The disconnect path cancels this delayed post through removeCallbacks.
        handler.postDelayed(welcomeTimeoutTask, 60000L);

        UtilLog.writeData(UtilLog.refFormatNowDate() + "#Peripheral WELCOME");

        for (int i = 0; i < backup_devices.size(); ++i) {
            PlLog.d(TAG, "@@mesh WELCOME backup dev : " + backup_devices.get(i).device.getAddress());
        }

        if (MeshService.libClearList) {
            MeshService.getInstance().API_get_list().clear();
        }

        MeshService.getInstance().broadcastUpdate(MeshService.LOCAL_GATT_SERVER_CONNECTED, device.getAddress());

        if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusWelcome, "");
        }

        MeshJoinMethod.getInstance().connectionChange(true);

        if (MeshService.peripheral_stop_adv_after_welcome) {
            PlLog.w(TAG, "stop adv "+MeshJoinMethod.getInstance().getJoinCheckType());
            MeshCommon.getInstance().stopAdvertise();
            handler.removeCallbacks(checkBackupTask);
            // Starts the eviction loop one second after welcome; checkBackupTask then repeats
            // every 800 ms while backups remain.
            handler.postDelayed(checkBackupTask, 1000);
        }
		
        if (MeshService.flow_control_enable) {
            // flow-control packet announcing the free local buffer slots
            byte[] flow_control_data = new byte[3];
            flow_control_data[0] = 1;
            flow_control_data[1] = 18;
            // Advertises the current free slots as a signed byte; after a reset this is [1, 18,
            // 100].
            flow_control_data[2] = (byte) local_buffer_size;

            sendBtData(flow_control_data, connected_device.device);
        }
    }

    /**
     * Builds the same GET_PASSWORD reply as the backup branch of onCharacteristicWriteRequest;
     * data needs at least 6 bytes and pwd at least 4, or arraycopy throws.
     */
    public final void sendPasswordReply(byte[] data, BluetoothDevice backupDevice) {
        byte[] reply =  new byte[6+MeshService.pwd.length];
        System.arraycopy(data, 0, reply, 0, 6);

        reply[0] = MeshService.RESPONSE;
        System.arraycopy(MeshService.pwd, 0, reply, 6, 4);
        PlLog.d(TAG, "@@mesh backup dev GET_PASSWORD " + Util.byte2HexStr(reply));
        sendPacket(reply, backupDevice);
    }

    /**
     * Counts credits only from the welcomed peer, with flow control on and at least 3 bytes of
     * data. data[2] is added as a signed byte, so [1, 18, 50] adds 50, while a byte above 127
     * subtracts.
     */
    public final void updateRemoteBufferSize(byte[] data, BluetoothDevice dev) {
        if (!remote_device_addr.equals(dev.getAddress())) {
            return;
        }

        if (!MeshService.flow_control_enable) {
            return;
        }

        if (data == null || data.length < 3) {
            return;
        }

        remote_buffer_size += data[2];
        PlLog.d(TAG, "update remote_buffer_size: "+ remote_buffer_size);
    }

    /**
     * Decrements free slots per consumed packet. Below half of max (50 with max 100), it grants
     * back the consumed count and resets: after 51 packets local is 49, so it sends 100 - 49 = 51
     * and returns to 100. Without a connected peer it keeps decrementing and sends nothing.
     */
    public final void onLocalBufferConsumed() {
        if (!MeshService.flow_control_enable) {
            return;
        }

        --local_buffer_size;
        PlLog.d(TAG, "local_buffer_size "+ local_buffer_size);

        if (local_buffer_size < max_buffer_size / 2 && (connected_device != null)) {
            PlLog.d(TAG, "---local_buffer_size "+ local_buffer_size);
            // return the consumed slots to the remote side
            byte[] flow_control_data = new byte[3];
            flow_control_data[0] = 1;
            flow_control_data[1] = 18;
            flow_control_data[2] = (byte) (max_buffer_size - local_buffer_size);

            sendBtData(flow_control_data, connected_device.device);

            local_buffer_size = max_buffer_size;
        }
    }

    /**
     * Compares addresses from index 8 onward, ignoring case, so "AA:BB:CC:DD:EE:FF" is matched on
     * ":DD:EE:FF". It needs remote_device_addr of at least 8 characters, and the stored vaddr is
     * kept until the next reset.
     */
    public final void updateVAddr(String addr, byte[] vaddr) {
        if (!(remote_device_addr.length() < 8)) {
            if (addr.substring(8).equalsIgnoreCase(remote_device_addr.substring(8))) {
                if (Util.compareVAddr(last_vaddr, default_vaddr)) {
                    System.arraycopy(vaddr, 0, last_vaddr, 0, 4);
                }
            }
        }
    }

    /**
     * Has no body; it is only a token for handler.removeCallbacks on disconnect.
     */
    private static Runnable emptyTask = new Runnable() {
        @Override
        public void run() {
        }
    };
    private Runnable welcomeTimeoutTask = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * While advertising stays stopped after welcome and backups remain, sends exit_cmd to each
     * backup under the list lock and reschedules itself. It stops rescheduling once the list
     * empties, as backups disconnect, or the flag is cleared.
     */
    Runnable checkBackupTask = new Runnable() {
        @Override
        public void run() {
            PlLog.w(TAG, "check_backup "+MeshService.peripheral_stop_adv_after_welcome+", "+
                        backup_devices.size());
            if (MeshService.peripheral_stop_adv_after_welcome) {
                if (backup_devices.size() > 0) {
                    synchronized (backup_devices) {
                        for (int i = 0; i < backup_devices.size(); ++i) {
                            try {
                                PlMeshPeripheral.getInstance().sendBtData(MeshService.exit_cmd, backup_devices.get(i).device);
                            } catch (IndexOutOfBoundsException e) {
                                PlLog.e(TAG, "check_backup IndexOutOfBoundsException");
                            }
                            PlLog.e(TAG, "check_backup exit back" + backup_devices.get(i).device.getAddress());
                        }
                    }
                    // Removing before posting keeps at most one pending copy of this task.
                    handler.removeCallbacks(checkBackupTask);
                    handler.postDelayed(checkBackupTask, 800);
                }
            }
        }
    };

    /**
     * FIFO of outbound commands whose head is the one awaiting onNotificationSent; guarded by its
     * own monitor.
     */
    private LinkedList<GattWriteRequest> commandQueue = new LinkedList<GattWriteRequest>();

    /**
     * One worker thread runs CommandTasks in submission order.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * One fair permit: a CommandTask holds it until dequeueCommand, releasePermits or init returns
     * it, so later tasks block behind it.
     */
    Semaphore sendPermits = new Semaphore(1, true);

    /**
     * Null data is dropped with PL_BT_ERR. Otherwise the command captures the current mGattServer
     * and notify_char and is queued.
     */
    private int sendPacket(byte[] data, BluetoothDevice dev) {
        if (data == null) {
            PlLog.e(TAG, "null packet");
            return Util.PL_BT_ERR;
        }

        enqueue(new DelayPeripheralCommand(data, dev, mGattServer, notify_char, 0));
        return Util.PL_OK;
    }

    private void enqueue(byte[] data, BluetoothDevice dev, int type) {
        final DelayPeripheralCommand command = new DelayPeripheralCommand(data, dev, mGattServer, notify_char, 0);
        synchronized (commandQueue) {
            commandQueue.add(command);
            executor.execute(new CommandTask(command));
        }
    }

    /**
     * Adding to the queue and submitting the task under one lock keeps the queue order equal to
     * the executor order, so the queue head matches the earliest pending task.
     */
    private void enqueue(GattWriteRequest command) {
        synchronized (commandQueue) {
            commandQueue.add(command);
            executor.execute(new CommandTask(command));
        }
    }

    /**
     * Blocks the single executor thread until a permit is free, then executes its command; it
     * never releases the permit itself.
     */
    final class CommandTask implements Runnable {

        private GattWriteRequest command;

        public CommandTask(GattWriteRequest command) {
            this.command = command;
        }

        @Override
        public final void run() {
            // Keeps waiting even if the executor thread is interrupted.
            sendPermits.acquireUninterruptibly();
            command.execute(null);
        }
    }

    /**
     * Releases one permit per queued command, so after a disconnect every blocked CommandTask can
     * acquire one and run.
     */
    private void releasePermits() {
        for (int i = 0; i < commandQueue.size(); i++) {
            sendPermits.release();
        }
    }

    /**
     * Pops the head when there is one and always releases a permit; on an empty queue, this raises
     * the permit count by one.
     */
    protected final void dequeueCommand() {
        synchronized (commandQueue) {
            if (commandQueue.size() > 0) {
                try {
                    commandQueue.pop();
                }
                catch (NoSuchElementException ex) {
                    // Logged through LogAspect with the two-argument Log.e descriptor.
                    JoinPoint point = Factory.makeJP(ajc$tjp_1, this, null, TAG, "dequeueCommand NoSuchElementException");
                    LogAspect.aspectOf().cat_Log_E_SS(point);
                }
            }
            sendPermits.release();
        }
    }

    /**
     * The body that PlMeshPeripheral$AjcClosure3 calls for the two-argument Log.e; it logs and
     * returns Log.e's result.
     */
    static final int e_aroundBody2(PlMeshPeripheral peripheral, String tag, String msg, JoinPoint point) {
        return Log.e(tag, msg);
    }
}
