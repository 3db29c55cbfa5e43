/*
 * Decodes, dispatches and sends the packets of a Bluetooth LE mesh link, and starts and stops the
 * phone's LE advertising. Bytes from the link enter processReceivedData, which reassembles
 * segmented PDUs, passes them through the native processData and routes the result by its first
 * byte to handlers for data events, device commands and responses. Those handlers update
 * MeshService's shared static fields and device list, then report through MeshService's mCallback.
 * sendData routes an outgoing packet to PlMeshCentral or PlMeshPeripheral by join_mode. A
 * fingerprint check spans several calls: a device-count change requests it and starts a timeout, a
 * 0x42 response settles it, and ping responses can finish it.
 */
package com.ralrirex.connectedmesh.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.DeviceLog;
import com.ralrirex.connectedmesh.lib.util.FingerPrint;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.lib.util.UtilLog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

/**
 * MeshCommon
 */
public class MeshCommon {
    private static final String TAG = "MeshCommon";


    private static int defaultFlag = 1;
    /**
     * Passed as the second argument of buildAdvertiseSettings from startAdvertise.
     */
    private static int connectionMode = 2;

    /**
     * Pairs a BluetoothDevice with a state in PlMeshPeripheral.backup_devices. State starts at 0,
     * setDeviceState raises it to 1, and handleDeviceCommand sends a password reply for command
     * 0x00 only while it is still 0.
     */
    public static final class DeviceEntry {
        public BluetoothDevice device;
        public int state = 0;
    }

    private static int retryLimit = 3;

    private static int fingerPrintMode;

    private static int send_flag = 1;

    public static String meshInfo;

    // Singleton instance
    private static MeshCommon instance = new MeshCommon();

    /**
     * Set by setBluetoothAdapter; startAdvertise reports code 101 while this is null.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Fetched lazily from the adapter by the first startAdvertise that has an adapter, then cached
     * for later starts and for stopAdvertise.
     */
    private BluetoothLeAdvertiser bleAdvertiser;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the singleton, so the
     * class must first be loaded on a thread with a Looper; both timer runnables run on that
     * thread.
     */
    private Handler mHandler = new Handler();

    private static int sequence_counter;
    private static int pendingCount;

    public int maxPayloadSize = 20;
    /**
     * Hex form of the node fingerprint from the last 0x42 response that did not match the stored
     * one; saveFingerPrint persists it once every device has answered a ping.
     */
    private String fingerPrintValue = "";

    /**
     * Reassembly state for segmented PDUs: segmentLength counts the filled bytes of the 255-byte
     * buffer, and segmentSeq is the last accepted sequence number, with 0 meaning no sequence in
     * progress.
     */
    private byte[] segmentBuffer = new byte[255];
    private int segmentLength = 0;
    private int segmentSeq = 0;

    /**
     * Returns the instance that static initialisation creates eagerly.
     */
    public static MeshCommon getInstance() {
        return instance;
    }

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native String helloFromJNI();

    /**
     * These native methods are bound from native-lib, which the static block loads.
     */
    public native void setHomeidPassword(byte[] homeid, byte[] password);

    public native void setHomeidVariablePassword(byte[] homeid, byte[] password, int variableLen);

    public native void provisionInit(byte[] vAddr, int device_num);

    public native void provisionSetOOb(int funcMask, int count, int fineCount, byte[] device_vaddrs, int device_num);

    public native void provisionOobInput(byte[] device_vaddrs, int device_num);

    public native void meshNumChanged(byte[] device_vaddrs, int device_num);

    public native byte[] genCreateData(byte vAddr[], int random_level);

    public native void deviceDisconnected(byte[] addr);

    /**
     * Takes the sender's address as bytes and a received payload, and returns the bytes to
     * dispatch; processReceivedData treats a null or empty result as consumed by native code.
     */
    public native byte[] processData(byte[] device_id, byte[] msgData, int len);

    public native byte[] genCreateDataCidPid(byte[] myAddr, int cid, int pid);

    public native byte[] sendEncry(byte[] destAddr, byte[] data, int len);

    public native void meshExited();

    // load the mesh native library
    static {
        // Static initialisers run in text order, so the singleton is constructed before this load
        // runs; field and constructor code must not call native methods.
        System.loadLibrary("native-lib");
    }

    /**
     * Must be called before startAdvertise, or advertising reports 101 and nothing starts.
     */
    public final void setBluetoothAdapter(BluetoothAdapter mBTAdapter) {
        this.bluetoothAdapter = mBTAdapter;
    }

    /**
     * Lays out a data-event packet as type byte 0x03, destination address from byte 1, cmd right
     * after it, the own virtual address at bytes 6..9 and data from byte 10. The fixed offsets fit
     * a 4-byte address, giving the layout handleDataEvent reads: with 3 data bytes the result is
     * 13 bytes, and cmd sits at byte 5, the channel byte.
     */
    public static byte[] buildPacket(byte[] address, byte cmd, byte[] data) {
        byte[] packet = new byte[10 + data.length];
        if (packet.length < 8) return null;

        packet[0] = 0x03;

        System.arraycopy(address, 0, packet, 1, address.length);
        packet[address.length + 1] = cmd;
        // own_vAddr must hold at least 4 bytes; device command 0x0A fills it.
        System.arraycopy(MeshService.own_vAddr, 0, packet, 6, 4);
        System.arraycopy(data, 0, packet, 10, data.length);

        return packet;
    }

    /**
     * Byte 2 carries this segment's sequence number in its low nibble and the final sequence
     * number in its high nibble; the data starts at byte 3. For example, 0x31, 0x32 and 0x33
     * carrying 10, 10 and 5 bytes give null, null and then a 25-byte payload.
     */
    public byte[] processSegmentPDU(final byte[] packet) {
        if (packet.length < 3) {
            PlLog.e(TAG, "segment packet len err " + packet.length);
            return null;
        }

        // The shift sign-extends a negative byte, but the mask keeps only the nibble, so 0xF3
        // still yields 15.
        int seq = packet[2] & 0xf;
        int last_seq = (packet[2] >> 4) & 0xf;

        PlLog.d(TAG, "segment packet, in seq:" + seq + ", local seq:" + this.segmentSeq);
        // Sequence 1 always starts over and drops any partial message, so a restarted sender is
        // never appended to stale data.
        if (seq == 1) {
            this.segmentSeq = 0;
            this.segmentLength = 0;
        }
        // Only the next expected number is accepted. A gap or a repeat falls through to return
        // null and keeps the buffer, so after 1 a stray 3 is ignored and a later 2 still
        // continues. Sequence 0 never matches, because segmentSeq is never -1.
        if (seq == (this.segmentSeq + 1)) {
            // Data that would pass the 255-byte buffer discards the whole message and resets, so
            // the sender has to restart from sequence 1.
            if (packet.length - 3 > this.segmentBuffer.length - this.segmentLength) {
                PlLog.e(TAG, "segment packet overflow, len:" + this.segmentLength + " + " + (packet.length - 3));
                this.segmentSeq = 0;
                this.segmentLength = 0;
                return null;
            }
            System.arraycopy(packet, 3, this.segmentBuffer, this.segmentLength, packet.length - 3);
            this.segmentLength = this.segmentLength + (packet.length - 3);
            this.segmentSeq = seq;

            // A segment whose own number equals the announced last number completes the message,
            // and a copy of exactly the filled bytes is returned.
            if (last_seq == seq) {
                byte[] payload = new byte[this.segmentLength];
                System.arraycopy(this.segmentBuffer, 0, payload, 0, this.segmentLength);
                PlLog.d(TAG, "unsegment ok." + Util.byte2HexStr(payload));

                // The reset after delivery means the next message must again begin with sequence
                // 1.
                this.segmentSeq = 0;
                this.segmentLength = 0;
                return payload;
            }
        }

        return null;
    }

    /**
     * Runs a received packet through segment reassembly, native processing and optional trailer
     * removal, then dispatches it. A null device is passed to native code as a null address.
     */
    public final void processReceivedData(byte[] packet, BluetoothDevice bluetoothDevice) {
        if (packet.length == 0) return;

        byte[] payload;

        // A 0x01 0x19 packet marks the sender's DeviceEntry as state 1 before native processing,
        // so later password requests from that device are skipped.
        if (0x01 == packet[0] && 0x19 == packet[1]) {
            setDeviceState(bluetoothDevice, 1);
        }

        payload = packet;
        // A 0x04 0x04 prefix marks a segment; the method continues only with a completed message
        // and returns quietly while segments are still arriving.
        if ((0x04 == packet[0]) && (0x04 == packet[1])) {
            payload = processSegmentPDU(packet);
            if (payload == null) {
                PlLog.d(TAG, "segment return");
                return;
            }
        }

        // The pre-native bytes are kept only to log what native code consumed.
        byte[] received = payload;
        payload = processData(Util.hexStringToBytes(bluetoothDevice == null ? null : bluetoothDevice.getAddress()), payload, payload.length);
        if ((payload == null) || (payload.length == 0)) {
            PlLog.d(TAG, "jni processed: " + Util.byte2HexStr_haspace(received));
            return;
        }

        // ping responses are not logged
        if ((payload.length != 6) || (0x02 != payload[0]) || (0x1A != payload[1])) {
            PlLog.d(TAG, payload.length + ", mesh recv: " + Util.byte2HexStr_haspace(payload));
        }

        // A payload over 16 bytes whose last 4 bytes equal cmdDelayMagicNum loses its trailing 16
        // bytes: a 30-byte payload ending in the magic keeps its first 14 bytes.
        if ((payload.length > 16) && Util.byte_equal(MeshService.cmdDelayMagicNum, payload, payload.length - 4, 4)) {
            payload = Arrays.copyOf(payload, payload.length - 16);
            PlLog.d(TAG, payload.length + ", sync mesh recv: " + Util.byte2HexStr_haspace(payload));
        }

        // The first byte chooses the handler. 0x08 sends the rest of the payload, without that
        // byte, to onMeshLogReceived, and any other value is dropped.
        switch (payload[0]) {
            case 0x03:
                // In join mode 1, PlMeshPeripheral is told once per data event, before the event
                // is handled.
                if ((MeshService.join_mode == 0x01)) {
                    PlMeshPeripheral.getInstance().onLocalBufferConsumed();
                }

                handleDataEvent(payload);
                break;
            case 0x01:
                handleDeviceCommand(payload, bluetoothDevice);
                break;
            case 0x02:
                handleResponse(payload);
                break;
            case 0x08:
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onMeshLogReceived(
                            bluetoothDevice == null ? null : bluetoothDevice.getAddress(),
                            Arrays.copyOfRange(payload, 1, payload.length)
                    );
                }
                break;
            default:
                break;
        }
    }

    /**
     * Byte 1 selects the command. Several branches act only in join mode 1 and do nothing in other
     * modes.
     */
    private void handleDeviceCommand(byte[] packet, BluetoothDevice bluetoothDevice) {
        if (packet.length < 2) return;

        switch (packet[1]) {
            // Only a device still in state 0 gets a password reply.
            case 0x00:
                if ((MeshService.join_mode == 0x01)) {
                    if (getDeviceState(bluetoothDevice) == 0) {
                        PlMeshPeripheral.getInstance().sendPasswordReply(packet, bluetoothDevice);
                    } else {
                        PlLog.d(TAG, "skip no encry get pwd");
                    }
                }
                break;
            case 0x01:
                if ((MeshService.join_mode == 0x01)) {
                    PlMeshPeripheral.getInstance().welcome(bluetoothDevice);
                }
                break;
            case 0x02:
                // The device count is read from bytes 8 and 9, low byte first, so the packet must
                // hold at least 10 bytes. Bytes 0x05 and 0x01 give 0x0105 = 261, and a count of 0
                // is stored as 1.
                MeshService.device_num = ((packet[9] & 0xFF) << 8) | (packet[8] & 0xFF);
                if (MeshService.device_num == 0) MeshService.device_num = 1;

                MeshService.getInstance().apiGetSyncTime();
                meshNumChanged(packet, packet.length);
                PlLog.w(TAG, "mesh dev_num: " + MeshService.device_num);
                UtilLog.writeData(UtilLog.refFormatNowDate() + "#mesh dev_num: " + MeshService.device_num);
                GroupNameManagement.getInstance().stopGroupNameUpdate();

                // One of three follow-ups runs: an active join check pings all devices; an enabled
                // fingerprint check in its INIT state moves to GET, requests the fingerprint and
                // starts a 500 ms timeout; otherwise the mesh change is reported at once. GET is
                // set before the request so the 0x42 response is accepted.
                if (MeshJoinMethod.getInstance().getJoinCheckType() != 0) {
                    MeshService.getInstance().API_ping_all();
                } else if (MeshService.getInstance().enableFingerPrint && MeshService.getInstance().getFingerPrintState == MeshService.FINGER_PRINT_STATE_INIT) {
                    MeshService.getInstance().getFingerPrintState = MeshService.FINGER_PRINT_STATE_GET;
                    MeshService.getInstance().apiGetFingerPrint();

                    startFingerPrintTimer();

                } else {
                    MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.MESHINFO_UPDATE", "");
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshChanged, "");
                    }
                }
                break;
            case 0x0A:
                // Bytes 2..5 become the own virtual address that buildPacket writes into every
                // outgoing data event.
                System.arraycopy(packet, 2, MeshService.own_vAddr, 0, 4);
                PlLog.d(TAG, "get own vaddr " + Util.byte2HexStr(packet, 2, 6));
                break;
            case 0x12:
                if (1 == MeshService.join_mode) {

                    PlMeshPeripheral.getInstance().updateRemoteBufferSize(packet, bluetoothDevice);
                }
                break;
            case 0x19:
                if (1 == MeshService.join_mode) {
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusWrongPwd, "");
                    }
                }
                break;
            default:
                PlLog.e(TAG, "Unknow CMD " + Integer.toHexString(packet[1] & 0xFF) + " " + Util.byte2HexStr(packet));
                break;
        }
    }


    /**
     * Byte 1 selects the response type, and most types also need a minimum length or an add in
     * progress.
     */
    private void handleResponse(byte[] packet) {
        if (packet.length < 2) {
            PlLog.e(TAG, "process_mesh_response len err " + packet.length);
            return;
        }

        switch (packet[1]) {
            case 0x16:
                // Used only in join mode 0. Status 0 marks the connection up, optionally clears
                // the device list and reports the welcome, and can ask for automatic join-method
                // selection; 0x08 reports an existing connection; every other status is reported
                // as a wrong password.
                if (packet.length >= 3 && MeshService.join_mode == 0x00) {
                    if (0x00 == packet[2]) {
                        MeshService.connection_st = true;
                        if (MeshService.libClearList)
                            MeshService.getInstance().API_get_list().clear();
                        MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.LOCAL_GATT_SERVER_CONNECTED", "");
                        if (MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusWelcome, "");
                            if (MeshService.need_ask_join_method)
                                MeshService.getInstance().mCallback.onJoinMethodAutoSelect(0x00, 0x00);
                        }
                        PlLog.w(TAG, "Central Welcome ");
                        UtilLog.writeData(UtilLog.refFormatNowDate() + "#Central Welcome");
                    } else if (0x08 == packet[2]) {
                        PlLog.w(TAG, "Already Connected ");
                        if (MeshService.getInstance().mCallback != null)
                            MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusAlreadyConnected, "");
                    } else {
                        if (MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusWrongPwd, "");
                        }
                    }
                }
                break;
            case 0x03:
                // The add status is reported and the central link is disconnected, but only when a
                // callback is registered, because both calls sit inside that check.
                if (3 <= packet.length && MeshService.g_is_add_device) {

                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, packet[2]);
                        PlMeshCentral.getInstance().disconnect();
                    }
                }
                break;
            case 0x22:
                // Status 0 ends the add. With deviceType 0 the link is marked ready, 0x01 0x20 is
                // sent raw and ready is reported; other device types only get the OK status. A
                // nonzero status exits the mesh before the status is reported.
                if (packet.length >= 3 && MeshService.g_is_add_device) {
                    if (packet[2] == 0) {
                        PlLog.w(TAG, "Add success ");
                        MeshService.g_is_add_device = false;

                        if (PlMeshCentral.deviceType == 0) {
                            MeshService.connection_st = true;
                            byte data[] = new byte[]{(byte) 0x01, (byte) 0x20};
                            PlMeshCentral.getInstance().sendRaw(data);
                            MeshService.getInstance().g_central_joined = true;
                            UtilLog.writeData(UtilLog.refFormatNowDate() + "#Central READY");

                            if (MeshService.getInstance().mCallback != null) {
                                MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, Util.PL_OK);
                                MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusConnectionReady, "");
                            }

                        } else {
                            if (MeshService.getInstance().mCallback != null) {
                                MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, Util.PL_OK);
                            }
                        }
                    } else {
                        MeshService.getInstance().libExitMesh();
                        if (MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, packet[2]);
                        }
                    }
                }
                break;
            case 0x31:
                // Status 0x08 succeeds along the same path as deviceType 0 above. Status 0x09 with
                // a fourth byte exits the mesh and reports that byte as the error, and other
                // statuses are only logged.
                if (packet.length >= 3 && MeshService.g_is_add_device) {
                    if (packet[2] == 0x08) {
                        PlLog.w(TAG, "Add success ");
                        MeshService.g_is_add_device = false;
                        MeshService.connection_st = true;
                        byte data[] = new byte[]{(byte) 0x01, (byte) 0x20};
                        PlMeshCentral.getInstance().sendRaw(data);
                        MeshService.getInstance().g_central_joined = true;
                        UtilLog.writeData(UtilLog.refFormatNowDate() + "#Central READY");

                        if (MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, Util.PL_OK);
                            MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusConnectionReady, "");
                        }
                    } else if (packet[2] == 0x09 && packet.length >= 4) {
                        MeshService.getInstance().libExitMesh();
                        if (MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, packet[3]);
                        }
                    } else {
                        PlLog.w(TAG, "Add unknown data ");
                    }
                }
                break;
            case 0x1A:
                // A 4-byte execution time from byte 2 is widened without sign, so -1 becomes
                // 4294967295, and it is paired with the local clock. The sync task is removed
                // before it is re-posted so only one run stays pending, 5 seconds after the latest
                // time response.
                if (packet.length >= 6) {
                    long execTime = Util.byte2int(packet, 2);
                    execTime = execTime & 0xffffffffL;
                    MeshService.cmdExecTime = execTime;
                    MeshService.systemBaseTime = System.currentTimeMillis();

                    MeshService service = MeshService.getInstance();
                    service.mHandler.removeCallbacks(service.syncTimeTask);
                    service.mHandler.postDelayed(service.syncTimeTask, 5 * 1000);
                }
                break;
            case 0x20:
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusWrongPwd, "");
                }
                break;
            case 0x42:
                // The 8-byte fingerprint at bytes 2..9 becomes 16 hex characters. The timeout is
                // stopped in every state, but the value is judged only in GET. A zero value, an
                // unsaved local record or a different value (compared ignoring case) all count as
                // a mismatch.
                if (packet.length >= 10) {
                    PlLog.w(TAG, MeshService.getInstance().getFingerPrintState + " GET_FINGERPRINT " + Util.byte2HexStr(packet, 2, 10));
                    stopFingerPrintTimer();
                    if (MeshService.FINGER_PRINT_STATE_GET == MeshService.getInstance().getFingerPrintState) {
                        FingerPrint fp = FingerPrint.getInstance();
                        String nodeFpstr = Util.byte2HexStr(packet, 2, 10);
                        boolean fingerPrintOk = false;

                        if (nodeFpstr.equals("0000000000000000")) {
                            PlLog.d("FingerPrint", "fingerPrint null");
                        } else if (fp.data.saved == false) {
                            PlLog.d("FingerPrint", "fingerPrint invalid");
                        } else if (nodeFpstr.equalsIgnoreCase(fp.data.fingerPrint)) {
                            fingerPrintOk = true;
                            PlLog.d("FingerPrint", "fingerPrint ok");
                        } else {
                            PlLog.d("FingerPrint", "fingerPrint fail");
                        }

                        // A match ends the check and reloads the stored fingerprint. A mismatch
                        // keeps the node's value and moves to WAIT_PING, and the ping handler
                        // later saves it once every device has answered.
                        if (fingerPrintOk) {
                            MeshService.getInstance().getFingerPrintState = MeshService.FINGER_PRINT_STATE_FINISH;
                            FingerPrint.getInstance().load();
                            if (MeshService.getInstance().mCallback != null) {
                                MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                            }
                        } else {
                            fingerPrintValue = Util.byte2HexStr(packet, 2, 10);
                            MeshService.getInstance().getFingerPrintState = MeshService.FINGER_PRINT_STATE_WAIT_PING;
                            if (MeshService.getInstance().mCallback != null) {
                                MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshChanged, "");
                            }
                        }
                    }
                }
                break;
            default:
                PlLog.w(TAG, "unhandled response");
                break;
        }
    }

    /**
     * Fires when no 0x42 response arrives within 500 ms. It finishes the check without comparing
     * anything and reports the mesh as changed, so the caller proceeds as if no fingerprint
     * existed.
     */
    private Runnable runableFingerPrintTimeout = new Runnable() {
        @Override
        public void run() {
            PlLog.w(TAG, "runableFingerPrintTimeout ");
            MeshService.getInstance().getFingerPrintState = MeshService.FINGER_PRINT_STATE_FINISH;
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshChanged, "");
            }
        }
    };

    /**
     * Removing before posting restarts the countdown, so repeated starts leave a single pending
     * timeout.
     */
    public void startFingerPrintTimer() {
        mHandler.removeCallbacks(runableFingerPrintTimeout);
        mHandler.postDelayed(runableFingerPrintTimeout, 500);
    }

    public void stopFingerPrintTimer() {
        mHandler.removeCallbacks(runableFingerPrintTimeout);
    }


    /**
     * Persists the value captured by the last mismatched 0x42 response.
     */
    public void saveFingerPrint() {
        PlLog.w(TAG, "saveFingerPrint " + fingerPrintValue);
        FingerPrint.getInstance().saveFingerPrint(fingerPrintValue);
    }

    /* mesh data event
      1 byte message type
      4 byte VA
      1 byte channel
      n byte data
    */
    private void handleDataEvent(byte[] packet) {
        // At least 6 bytes are needed to read the address and channel. A channel listed in
        // type_list, with a callback set, goes whole to onDataReceived and skips all internal
        // handling.
        if (packet.length < 6) {
            PlLog.e(TAG, "process_mesh_data_event len err " + packet.length);
            return;
        }

        byte vaddr[] = Arrays.copyOfRange(packet, 1, 1 + 4);
        boolean is_broadcast = false;
        // Matching the broadcast address only sets a flag for the callbacks and MeshFunc; the
        // packet is handled the same way either way.
        if (Util.compareVAddr(MeshService.broadcast_addr, vaddr)) {
            is_broadcast = true;
        }

        if ((MeshService.getInstance().mCallback != null) && MeshService.getInstance().type_list.contains(packet[5])) {
            byte type = packet[5];
            byte[] data = Arrays.copyOfRange(packet, 6, packet.length);
            MeshService.getInstance().mCallback.onDataReceived(type, data, is_broadcast);

        } else {
            switch (packet[5]) {
                case 0x12:
                    // The subcommand is at byte 6, and most branches read the device's virtual
                    // address at bytes 7..10 and a value at byte 11.
                    switch (packet[6]) {
                        case 0x25:
                            handleRssiResponse(packet);
                            break;
                        case 0x28:
                            // Exactly 12 bytes are required. The level is stored as an unsigned
                            // decimal string, so 0xFF becomes "255". The list-changed report needs
                            // a known device, while onLogLevelGet fires whenever a callback
                            // exists.
                            if (packet.length == 12) {
                                byte logVaddr[] = Arrays.copyOfRange(packet, 6 + 1, 6 + 1 + 4);

                                DeviceBean device = MeshService.getInstance().API_get_device_by_vaddr(logVaddr);
                                if (device != null) {
                                    device.logLevel = "" + (packet[11] & 0xFF);
                                    if (MeshService.getInstance().mCallback != null) {
                                        MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                                    }
                                }
                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onLogLevelGet(logVaddr, packet[11]);
                                }
                            }
                            break;

                        case 0x27:

                            if (packet.length == 12) {
                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onLogLevelStatus(Arrays.copyOfRange(packet, 6 + 1,
                                            6 + 1 + 4), packet[11]);
                                }
                            }
                            break;

                        case 0x29:
                            // Bytes 7..12 give the device address and byte 13 the log type, the
                            // timestamp starts at byte 14, and byte 18 must equal the log length
                            // from byte 20. A 25-byte packet needs byte 18 = 5. Type 1 is written
                            // as UTF-8, type 2 as hex, and others are dropped.
                            if (packet.length > 18) {
                                byte[] devAddr = Arrays.copyOfRange(packet, 6 + 1, 6 + 1 + 6);
                                byte logType = packet[6 + 1 + 6];
                                int timeStampSec = Util.byte2int(packet, 20 - 6);

                                if ((packet[14 + 4] & 0xff) == packet.length - 20) {
                                    if (logType == 0x01) {
                                        DeviceLog.writeLog(timeStampSec, Util.byte2HexStrInv(packet, 6 + 1, 6 + 1 + 6), Util.FromUtf8(packet, 20, packet.length));
                                    } else if (logType == 0x02) {
                                        DeviceLog.writeLog(timeStampSec, Util.byte2HexStrInv(packet, 6 + 1, 6 + 1 + 6), Util.byte2HexStr(packet, 20, packet.length));
                                    }
                                }

                                // Every log packet pushes the finish task 1 second further, so
                                // onLogDataFinish fires once, 1 second after the last packet.
                                mHandler.removeCallbacks(logFinishTask);
                                mHandler.postDelayed(logFinishTask, 1000);
                            }
                            break;

                        case 0x24:
                            byte verVaddr[] = Arrays.copyOfRange(packet, 6 + 1, 6 + 1 + 4);
                            DeviceBean device = MeshService.getInstance().API_get_device_by_vaddr(verVaddr);
                            if (device != null) {
                                long now = System.currentTimeMillis();

                                // The round trip is measured from MeshService.startTime, and the
                                // version string is UTF-8 from byte 11 to the end.
                                device.rtt2 = now - MeshService.startTime;
                                PlLog.d(TAG, "rtt2 " + device.rtt2);
                                device.mlibVer = Util.FromUtf8(packet, 6 + 1 + 4, packet.length);

                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                                }
                            }

                            break;
                        case 0x30:
                            byte[] mac = Arrays.copyOfRange(packet, 6 + 1, 6 + 1 + 6);
                            DeviceBean signDevice = MeshService.getInstance().API_get_device_by_mac(mac);

                            if (signDevice != null) {
                                // Byte 13 equal to zero means unsigned; any other value means
                                // signed.
                                if (packet[13] == 0) {
                                    signDevice.signStatus = "unsign";
                                } else {
                                    signDevice.signStatus = "signed";
                                }

                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                                }
                            }

                            break;
                        case 0x40:
                            // The link table is attached to the first device in the list, and
                            // nothing is stored when the list is empty. Entries are appended to
                            // linkList, which keeps any earlier links.
                            DeviceBean devicelink = MeshService.getInstance().API_get_list().isEmpty() ? null : MeshService.getInstance().API_get_list().get(0);
                            PlLog.w(TAG, "get link " + packet.length + " " + (devicelink != null));

                            if (devicelink != null) {

                                // the table holds MAX vaddrs followed by MAX shortcut vaddrs
                                int MAX = (packet.length - 8) / 4 / 2;
                                int n = packet[8 - 1] & 0xFF;
                                String log = "size " + n + "\n";
                                for (int i = 0; i < n; i++) {
                                    DeviceBean.QuickLink link = new DeviceBean.QuickLink();
                                    link.vaddr = Util.byte2HexStrInv(packet, 8 + (i << 2), 8 + ((i + 1) << 2));
                                    link.scVaddr = Util.byte2HexStrInv(packet, 8 + ((i + MAX) << 2), 8 + ((i + MAX + 1) << 2));
                                    devicelink.linkList.add(link);
                                    log += "(" + link.vaddr + ", " + link.scVaddr + ")\n";
                                }

                                PlLog.w(TAG, "link " + log);

                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                                }
                            }

                            break;
                        case 0x50:
                            PlLog.w(TAG, "link enable" + packet[11]);
                            break;
                        case 0x41:
                            PlLog.w(TAG, "PUBLISH_FINGERPRINT ");
                            break;
                        case 0x43:
                            // Needs 12 bytes: the virtual address at 7..10 and an unsigned value
                            // at byte 11.
                            if (packet.length >= 12) {
                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onBeaconConfig(Arrays.copyOfRange(packet, 6 + 1,
                                            6 + 1 + 4), packet[11] & 0xFF);
                                }
                            }
                            break;

                        case 0x44:
                            if (packet.length >= 12) {
                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onBeaconStart(Arrays.copyOfRange(packet, 6 + 1,
                                            6 + 1 + 4), packet[11] & 0xFF);
                                }
                            }
                            break;

                        case 0x45:
                            // Needs 15 bytes: the address, byte 11, a short from byte 12 and byte
                            // 14. Bytes from 16 on are passed only when at least one exists, so a
                            // 16-byte packet passes null; byte 15 is never passed.
                            if (packet.length >= 15) {
                                if (MeshService.getInstance().mCallback != null) {
                                    if (packet.length >= 17) {
                                        MeshService.getInstance().mCallback.onBeaconCheck(Arrays.copyOfRange(packet, 6 + 1,
                                                        6 + 1 + 4), packet[11] & 0xFF, Util.byte2short(packet, 16 - 4), packet[14] & 0xFF,
                                                Arrays.copyOfRange(packet, 16, packet.length));
                                    } else {
                                        MeshService.getInstance().mCallback.onBeaconCheck(Arrays.copyOfRange(packet, 6 + 1,
                                                        6 + 1 + 4), packet[11] & 0xFF, Util.byte2short(packet, 16 - 4), packet[14] & 0xFF,
                                                null);
                                    }
                                }
                            }
                            break;

                        case 0x2a:
                            // Three shorts at bytes 11, 13 and 15 and 4 hex bytes from 17 are
                            // formatted into the device's vendorData text.
                            if (packet.length >= 21) {
                                byte resourceVaddr[] = Arrays.copyOfRange(packet, 6 + 1, 6 + 1 + 4);
                                DeviceBean resourceDevice = MeshService.getInstance().API_get_device_by_vaddr(resourceVaddr);
                                if (resourceDevice != null) {
                                    resourceDevice.vendorData = "total: " + Util.byte2short(packet, 11) +
                                            ", free: " + Util.byte2short(packet, 13) +
                                            ", max: " + Util.byte2short(packet, 15) +
                                            ", time: " + Util.byte2HexStr(packet, 17, 17 + 4);

                                    if (MeshService.getInstance().mCallback != null) {
                                        MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                                    }
                                }
                            }
                            break;
                        case 0x2c:
                            // Needs 22 bytes and a known device. The report carries the device's
                            // address without colons, the 6 bytes at 15..20, a value from byte 13,
                            // and bytes 11, 12 and 21.
                            if (packet.length >= 22) {
                                byte rssiVaddr[] = Arrays.copyOfRange(packet, 6 + 1, 6 + 1 + 4);
                                DeviceBean rssiDevice = MeshService.getInstance().API_get_device_by_vaddr(rssiVaddr);
                                if ((MeshService.getInstance().mCallback != null) && (rssiDevice != null)) {
                                    MeshService.getInstance().mCallback.onOutOfRssiLimitDeviceFound(
                                            rssiDevice.btAddrStr.replace(":", ""), Util.byte2HexStrInv(packet, 15,
                                                    15 + 6), Util.byte2short2int(packet, 16 - 3), packet[11], packet[12], packet[21]);
                                }
                            }
                            break;
                        case 0x04:
                            // Reported with the fixed first argument 0x01, the address at 7..10
                            // and byte 11.
                            if (packet.length >= 12) {
                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onDeviceDeleted((byte) 0x01, Arrays.copyOfRange(packet,
                                            6 + 1, 6 + 1 + 4), packet[11]);
                                }
                            }
                            break;
                    }
                    break;
                case (byte) 0xFF: // ping response
                    // While a join check is active, ping responses only feed MeshJoinMethod and
                    // leave the device list alone. Otherwise the list is updated, and when its
                    // size reaches the device count during WAIT_PING the pending fingerprint is
                    // saved: with 3 devices, the third new responder completes the check.
                    if (MeshJoinMethod.getInstance().getJoinCheckType() != 0) {
                        MeshJoinMethod.getInstance().pingReceived();
                    } else {
                        handlePingResponse(packet);

                        MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.UPDATE_DEVICE_LIST", "");
                        if (MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                        }

                        if ((MeshService.getInstance().API_get_list().size() == MeshService.getInstance().API_get_dev_num())
                                && (MeshService.FINGER_PRINT_STATE_WAIT_PING == MeshService.getInstance().getFingerPrintState)) {
                            saveFingerPrint();
                            MeshService.getInstance().getFingerPrintState = MeshService.FINGER_PRINT_STATE_FINISH;
                        }
                    }
                    break;

                case 0x11:
                    // The subcommand is at byte 6, so at least 7 bytes are needed.
                    if (packet.length > 6) {
                        switch (packet[6]) {
                            case 0x47:
                                // The report begins at byte 7 with a 6-byte reporter address,
                                // followed by 26-byte records: a 6-byte address, a 4-byte integer
                                // and 16 bytes shown as hex. A 58-byte report gives (58 - 6) / 26
                                // = 2 records, and a trailing partial record is skipped. 39 bytes
                                // ensure at least one record.
                                if (packet.length >= 39) {
                                    byte report[] = Arrays.copyOfRange(packet, 6 + 1, packet.length);
                                    for (int i = 0; i < (report.length - 6) / 26; i++) {
                                        if (MeshService.getInstance().mCallback != null) {
                                            MeshService.getInstance().mCallback.onTagReport(Util.byte2BtAddr(report, 0, 6),
                                                    Util.byte2BtAddr(report, 6 + i * 26, 6 + i * 26 + 6),
                                                    Util.byte2int(report, 6 + i * 26 + 6), Util.byte2HexStr(report, 6 + i * 26 + 10, 6 + (i + 1) * 26));
                                        }
                                    }
                                }
                                break;
                            case 0x17:
                                if (MeshService.getInstance().mCallback != null) {
                                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusBusy, "");
                                } else {
                                    PlLog.d(TAG, "mesh busy ");
                                }
                                break;
                            case 0x4B:
                                // 20 bytes give a 13-byte report: two 6-byte addresses and one
                                // value byte.
                                if (packet.length >= 20) {
                                    byte report[] = Arrays.copyOfRange(packet, 6 + 1, packet.length);
                                    if (MeshService.getInstance().mCallback != null) {
                                        MeshService.getInstance().mCallback.onTagFound(Util.byte2BtAddr(report, 0, 6),
                                                Util.byte2BtAddr(report, 6, 6 + 6), report[12]);
                                    }
                                }
                                break;
                        }
                    }
                    break;
                case 0x14:
                    // Channels 0x14 and 0x20 go whole to MeshFunc, marked 1 and 0 respectively,
                    // along with the broadcast flag.
                    MeshFunc.getInstance().dispatchPacket((byte) 1, packet, (short) packet.length, is_broadcast);
                    break;
                case 0x20:
                    MeshFunc.getInstance().dispatchPacket((byte) 0, packet, (short) packet.length, is_broadcast);
                    break;
                default:
                    PlLog.d(TAG, "ignore channel " + Integer.toHexString(packet[5] & 0xFF) + " " + Util.byte2HexStr(packet));
                    break;
            }
        }//if
    }


    /**
     * Needs 20 bytes: the sender's address at 6..11, its virtual address at 12..15 and version
     * bytes at 16..19. A known address updates its vaddr and round trip. A new one is added with a
     * version such as "258 3.4" from bytes 0x02, 0x01, 3, 4, where bytes 18 and 19 print as signed
     * values.
     */
    private static int handlePingResponse(byte[] packet) {
        if (packet.length < 20) return 0;

        byte[] btAddrBytes = new byte[6];
        System.arraycopy(packet, 6, btAddrBytes, 0, 6);
        String btAddrStr = Util.byte2BtAddr(btAddrBytes, 0, 6);
        long rtt = System.currentTimeMillis() - MeshService.startTime;

        byte[] vaddr = new byte[4];
        System.arraycopy(packet, 12, vaddr, 0, 4);

        // In join mode 1, the peripheral side also learns the address-to-vaddr mapping before the
        // list is updated.
        if (MeshService.getInstance().join_mode == 0x01) {
            PlMeshPeripheral.getInstance().updateVAddr(btAddrStr, vaddr);
        }

        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
            DeviceBean device = MeshService.getInstance().getDeviceBeanFromList(i);
            if (device != null && device.getBtAddrStr().equals(btAddrStr)) {
                System.arraycopy(packet, 12, vaddr, 0, 4);
                device.setvAddr(vaddr);
                device.setRtt(rtt);
                // The list is re-sorted after every change to keep it in DeviceBean's natural
                // order.
                Collections.sort(MeshService.getInstance().API_get_list());
                return 1;
            }
        }

        DeviceBean device = new DeviceBean();
        device.setvAddr(vaddr);
        device.ver = String.valueOf(((0xff & packet[17]) << 8) | (0x00ff & packet[16])) + " "
                + String.valueOf(packet[18]) + "." + String.valueOf(packet[19]);
        device.setBtAddrStr(btAddrStr);
        device.setRtt(rtt);
        MeshService.getInstance().API_get_list().add(device);
        Collections.sort(MeshService.getInstance().API_get_list());
        PlLog.d(TAG, "ping response received, size:" + MeshService.getInstance().API_get_list().size() + ", rtt   " + rtt);

        TestLog.writeData(MeshService.test_func, "#  #   @@ping_resp" + " in " + rtt + "ms" + ", list size: " + MeshService.getInstance().API_get_list().size() + "/" + MeshService.device_num);

        return 1;
    }

    /**
     * Reads up to byte 18 without a length check, so the packet must hold at least 19 bytes. Only
     * the first device with a matching vaddr is updated. A child entry is added only when packet
     * bytes 15..17 are not all zero, formatted as its address, a space and the rssi from byte 18.
     */
    private static void handleRssiResponse(byte[] packet) {
        byte vaddrBytes[] = new byte[4];
        System.arraycopy(packet, 7, vaddrBytes, 0, 4);
        byte settingRssi = packet[11];

        byte entry_addr[] = new byte[6];
        System.arraycopy(packet, 12, entry_addr, 0, 6);
        String child_item = Util.byte2BtAddr(entry_addr) + " " + packet[18];

        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
            DeviceBean device = MeshService.getInstance().getDeviceBeanFromList(i);
            if (device != null && Util.byte_equal(vaddrBytes, device.getvAddr(), 0, 4)) {
                device.setting_rssi = settingRssi;

                if ((entry_addr[5] != 0) || (entry_addr[4] != 0) || (entry_addr[3] != 0)) {
                    device.child_rssi_list.add(child_item);
                }

                PlLog.d(TAG, "rssi:" + device.setting_rssi + ", child:" + device.child_rssi_list);

                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onSettingRssiGot(device.btAddrStr, settingRssi);
                }
                return;
            }
        }
    }

    /**
     * Posted and re-posted by log packets; it runs only once no log packet has arrived for 1
     * second.
     */
    private Runnable logFinishTask = new Runnable() {
        @Override
        public void run() {
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onLogDataFinish();
            }
        }//run
    };

    /**
     * The same callback object serves every start and stop. It forwards 0 on success or the
     * platform's error code on failure.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            PlLog.d(TAG, "AdvertiseCallback onStartSuccess");
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onAdvertiseCallback(0);
            }
        }

        @Override
        public void onStartFailure(int errorCode) {
            PlLog.e(TAG, "AdvertiseCallback onStartFailure errorCode=" + errorCode);
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onAdvertiseCallback(errorCode);
            }
        }
    };

    /**
     * Sets state 1 on every backup entry whose address matches, including duplicates. An unknown
     * device leaves the list unchanged.
     */
    public static void setDeviceState(BluetoothDevice device, int state) {
        for (int i = 0; i < PlMeshPeripheral.backup_devices.size(); i++) {
            if (device.getAddress().equals(PlMeshPeripheral.backup_devices.get(i).device.getAddress())) {
                PlMeshPeripheral.backup_devices.get(i).state = 1;
            }
        }
    }

    /**
     * Returns the state of the first matching entry, or 0 for an unknown device, so unknown
     * senders are treated like new ones.
     */
    public static int getDeviceState(BluetoothDevice device) {
        for (int i = 0; i < PlMeshPeripheral.backup_devices.size(); i++) {
            if (device.getAddress().equals(PlMeshPeripheral.backup_devices.get(i).device.getAddress())) {
                return PlMeshPeripheral.backup_devices.get(i).state;
            }
        }
        return 0;
    }

    /**
     * Low-latency, connectable, high-power advertising; a timeout of 0 keeps it running until
     * stopAdvertise.
     */
    private static AdvertiseSettings buildAdvertiseSettings(boolean defaultMode, int connecableMode) {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setConnectable(true);
        settingsBuilder.setTimeout(0);
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        return settingsBuilder.build();
    }

    /**
     * In join mode 0 every packet goes to the central link whatever its destination. In mode 1 the
     * first backup device whose address matches the first 6 destination bytes receives it,
     * otherwise PlMeshPeripheral's default send is used. Other modes send nothing, and packetLen
     * limits only the logged bytes.
     */
    static void sendData(byte destAddress[], byte[] packet, int packetLen) {
        PlLog.d(TAG, Util.byte2HexStr(destAddress) + ", jni send: " + Util.byte2HexStr_haspace(packet, 0, packetLen));
        if (MeshService.getInstance().join_mode == 0x00) {
            PlMeshCentral.getInstance().sendRaw(packet);
        } else if (0x01 == MeshService.getInstance().join_mode) {
            for (int i = 0; i < PlMeshPeripheral.backup_devices.size(); i++) {
                if (Util.byte_equal(destAddress, Util.hexStringToBytes(PlMeshPeripheral.backup_devices.get(i).device.getAddress()), 0, 6)) {
                    PlMeshPeripheral.getInstance().sendBtData(packet, PlMeshPeripheral.backup_devices.get(i).device);
                    return;
                }
            }

            PlMeshPeripheral.getInstance().sendBtData(packet);
        }
    }

    static void ProcessEvent(short event, byte[] data, int len) {
        PlLog.d(TAG, "jni event " + event + ", " + Util.byte2HexStr(data, 0, len));
        // Only event 0 is acted on: bytes 0, 1 and 4 are reported unsigned, so data must hold at
        // least 5 bytes. Other events are only logged.
        if (event == 0 && MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onProvisionDeviceCapbility(data[0] & 0xff, data[1] & 0xff, data[4] & 0xff);
        }
    }

    /**
     * Builds manufacturer data with ID 0x0000: 0xC1 or 0xC0 by flow control, 0xFF, the command,
     * then data. Five data bytes give an 8-byte payload. The 32-byte buffer holds at most 29 data
     * bytes; more throw BufferOverflowException.
     */
    private static AdvertiseData buildAdvertiseData(byte[] data, byte meshCmd) {
        ByteBuffer mAdvBuffer = ByteBuffer.allocate(32);
        mAdvBuffer.clear();
        if (MeshService.getInstance().flow_control_enable)
            mAdvBuffer.put((byte) 0xC1);
        else
            mAdvBuffer.put((byte) 0xC0);
        mAdvBuffer.put((byte) 0xFF);
        mAdvBuffer.put(meshCmd);
        for (int i = 0; i < data.length; i++) {
            mAdvBuffer.put(data[i]);
        }

        // flip sets the limit to the bytes written and the position to 0, so the copy below takes
        // exactly the written payload.
        mAdvBuffer.flip();
        byte[] databuf = new byte[mAdvBuffer.limit()];
        mAdvBuffer.get(databuf, mAdvBuffer.position(), mAdvBuffer.limit());

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        dataBuilder.addManufacturerData(0x0000, databuf);
        return dataBuilder.build();
    }

    /**
     * Any command other than ADV_NORMAL_DISCOVERABLE_RAW clears the discoverable timeout first.
     * Failures report 101 for no adapter, 102 for a disabled adapter and 103 for no advertiser; a
     * disabled adapter with no advertiser reports both 102 and 103.
     */
    public final void startAdvertise(byte[] data, byte cmd) {
        if (cmd != MeshService.ADV_NORMAL_DISCOVERABLE_RAW) {
            MeshService.getInstance().clearDiscoverableControlTimeout();
        }

        if (bluetoothAdapter != null) {
            if (bleAdvertiser == null)
                bleAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();

            if (!bluetoothAdapter.isEnabled()) {
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onAdvertiseCallback(102);
                }
            }

            if (bleAdvertiser != null && bluetoothAdapter.isEnabled()) {
                // Starting phone advertising resets the peripheral's state to 0 first.
                if (cmd == MeshService.ADV_PHONE) {
                    PlMeshPeripheral.getInstance().state = 0;
                }

                // Because the callback is shared, starting again while still advertising is
                // reported through onStartFailure; call stopAdvertise first.
                bleAdvertiser.startAdvertising(buildAdvertiseSettings(true, connectionMode), buildAdvertiseData(data, cmd), advertiseCallback);
            } else {
                if (MeshService.getInstance().mCallback != null && bleAdvertiser == null) {
                    MeshService.getInstance().mCallback.onAdvertiseCallback(103);
                }
                PlLog.e(TAG, "mBTAdvertiser = null. can't use mesh function.");
            }

        } else {
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onAdvertiseCallback(101);
            }
            PlLog.e(TAG, "mBTAdapter is null.");
        }
    }

    public void stopAdvertise() {
        // bleAdvertiser is only ever set while an adapter exists, so the adapter is non-null here.
        // Nothing is stopped while Bluetooth is off or before any start.
        if ((bleAdvertiser != null) && bluetoothAdapter.isEnabled()) {
            PlLog.d(TAG, "stopAdvertise");
            bleAdvertiser.stopAdvertising(advertiseCallback);
        }
    }
}
