/*
 * Runs the Android side of a single BLE central link. It does LE scanning, forwarding each
 * advertisement to a ScanResultListener, and keeps one GATT connection at a time with automatic
 * retries. connect or connectInternal records the wanted write, notify and read characteristic
 * UUIDs and the MTU, then posts connectGatt on mHandler. GattEventHandler then drives discovery,
 * notification setup, MTU negotiation and reconnects by reading and changing this object's package
 * fields. Writes pass through writeQueue, a single-thread executor and a one-permit semaphore, so
 * each write waits until completeWrite runs from the write callback. init fetches the adapter and
 * points mHandler at the main looper.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.GattWriteRequest;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public final class CentralBleService {

    static final String TAG = "PlBleService";

    /**
     * Eagerly created shared instance returned by getInstance. GattEventHandler and the task
     * classes act on whichever object is passed to them, so all connection state lives per
     * instance.
     */
    private static CentralBleService instance = new CentralBleService();

    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    BluetoothGatt gatt = null;
    BluetoothDevice device = null;
    GattEventListener listener = null;
    ScanResultListener scanListener = null;

    ArrayList<UUID> writeUuids = new ArrayList<>();
    ArrayList<UUID> readUuids = new ArrayList<>();

    ArrayList<UUID> notifyUuids = new ArrayList<>();
    int notifyIndex = 0;
    ArrayList<BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<>();

    /**
     * ATT MTU, stored as payload size plus the 3-byte ATT header, so the default 23 matches a
     * 20-byte payload. onMtuChanged and the reconnect path subtract the 3 again.
     */
    int mtu = 20 + 3;
    /**
     * 0 means the app wants the link up (set by connect) and 1 means it does not (set by
     * disconnect). GattEventHandler only retries after a drop while this is 0.
     */
    int appStatus = 1;
    /**
     * Set to 0 when the link comes up, 1 when it drops, and 2 once notifications are enabled and
     * MTU negotiation starts.
     */
    int connectionState;
    /**
     * Decremented once per scheduled reconnect. It is forced to 0 once setup finishes, so a later
     * drop is not retried.
     */
    int retriesLeft = maxRetries;
    /**
     * True from connect until setup completes or disconnect runs. While it is true and retriesLeft
     * is 0, a drop is reported as connection failure (status 6) rather than a plain disconnect.
     */
    boolean connectRequested = false;

    private static int maxRetries = 8;
    private int lastStatus;

    /**
     * Application specific objects.
     */
    private static Context appContext = null;

    /**
     * Returns the shared instance.
     *
     * @return instance of CentralBleService
     */
    public static CentralBleService getInstance() {
        return instance;
    }

    /**
     * Default constructor
     */
    public CentralBleService() {
    }

    /**
     * Keeps the context for connectGatt and switches mHandler to the main looper before checking
     * the adapter, so the handler is replaced even when Bluetooth is off and init returns early.
     * The manager and adapter are fetched only once and kept across calls.
     */
    public final void init(Context context) {
        appContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null || !defaultAdapter.isEnabled()) {

            PlLog.e(TAG, "init fail");
            return;
        }
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context
                    .BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                PlLog.e(TAG, "Bluetooth Manager is null");
                return;
            }
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                PlLog.e(TAG, "Bluetooth Adapter is null");
                return;
            }
        }
    }

    private void disconnectQuietly() {
        disconnect();
    }

    /**
     * Sets a listener which will handle the events for GATT transactions, write and read, and associated disconnections.
     *
     * @param gatt_listener is the listener that will handle the results
     */
    public final void setListener(GattEventListener gatt_listener) {
        listener = gatt_listener;
    }

    /**
     * Sets a listener which will handle the scan result.
     *
     * @param scan_listener is the listener that will handle the results
     */
    public final void setScanListener(ScanResultListener scan_listener) {
        scanListener = scan_listener;
    }


    /**
     * Posted by scanDevices rather than run directly, so a restart can be delayed and a pending
     * start can be cancelled with removeCallbacks.
     */
    private Runnable scanStartTask = new Runnable() {
        @Override
        public final void run() {
            updateScan(true);
        }
    };

    private boolean scanning = false;

    private static BluetoothLeScanner leScanner = null;

    /**
     * This is private which can NOT be called by application.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public final void onScanResult(int callbackType, ScanResult result) {
            // Forwards each result's device, raw advertisement bytes and RSSI; results are dropped
            // while no listener is set. Scan failures are only logged, and the scanning flag stays
            // as it was.
            if (scanListener != null) {
                scanListener.onDeviceFound(
                        result.getDevice(),
                        result.getScanRecord().getBytes(),
                        result.getRssi()
                );
            }
        }

        @Override
        public final void onScanFailed(int errorCode) {
            PlLog.e(TAG, "onScanFailed " + errorCode);
        }
    };

    /**
     * Starts an unfiltered low-latency scan, or stops the one tied to scanCallback. leScanner must
     * already be set, which scanDevices ensures. An IllegalStateException from the scanner is
     * logged rather than passed to the caller.
     */
    private void updateScan(boolean enable) {
        if (enable) {
            try {
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                leScanner.startScan(null, settings, scanCallback);
                Log.e(TAG, "startScan");
            } catch (IllegalStateException e) {
                e.printStackTrace();
                PlLog.e(TAG, "startScan err " + e.toString());
            }
        } else {
            try {
                leScanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                PlLog.e(TAG, "stopScan err " + e.toString());
            }
        }
    }


    /**
     * Start or stop the scan.
     *
     * @param enable Whether to start or stop scanning.
     */
    public final int scanDevices(final boolean enable) {
        // Returns PL_BT_ERR when no adapter or LE scanner is available, otherwise PL_OK; the
        // actual start happens later on mHandler. Any pending start is cancelled first, so
        // repeated calls never leave two starts queued. With true while already scanning, the scan
        // is stopped and flushed, then restarted 500 ms later. With false, it stops at once and
        // scanning becomes false.
        Log.e(TAG, "scanDevices " + enable);
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                return Util.PL_BT_ERR;
            }
        }

        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner == null) {
                return Util.PL_BT_ERR;
            }
        }

        mHandler.removeCallbacks(scanStartTask);

        if (!enable) {
            scanning = enable;
            updateScan(enable);
            flushScanner();

            Log.e(TAG, "stopScan ");
            return Util.PL_OK;
        }

        if (scanning) {
            updateScan(false);
            flushScanner();
            Log.e(TAG, "stopScan *");
            // Restart scanning after a short delay.
            mHandler.postDelayed(scanStartTask, 500);
        } else {
            scanning = enable;
            mHandler.postDelayed(scanStartTask, 0);
        }

        return Util.PL_OK;
    }

    /**
     * Shared by every task in this class and in GattEventHandler. init and scanDevicesLegacy
     * replace it with a main-looper handler.
     */
    static Handler mHandler = new Handler();

    /**
     * Callback for the older adapter scan API used by scanDevicesLegacy; it forwards the same
     * three values as scanCallback.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (scanListener != null) {
                        scanListener.onDeviceFound(device, scanRecord, rssi);
                    }
                }
            };

    /**
     * Same start, restart and stop flow as scanDevices, but stops go through the adapter's
     * stopLeScan on the main looper. Starting still goes through scanStartTask and therefore
     * updateScan.
     */
    private int scanDevicesLegacy(final boolean enable) {
        if (bluetoothAdapter == null) {
            Log.d(TAG, "!!!===!!! BLE doesn't ready");
            return Util.PL_BT_ERR;
        }

        Log.e(TAG, "scanDevices ## " + enable);

        mHandler = new Handler(Looper.getMainLooper());
        mHandler.removeCallbacks(scanStartTask);

        if (!enable) {
            scanning = enable;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            });

            Log.w(TAG, "stopScan ");
            return Util.PL_OK;
        }

        if (scanning) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            });
            Log.w(TAG, "stopScan *");
            // Restart scanning after a short delay.
            mHandler.postDelayed(scanStartTask, 500);
        } else {
            scanning = enable;
            mHandler.postDelayed(scanStartTask, 0);
        }

        return Util.PL_OK;
    }

    private BluetoothDevice getRemoteDevice(String deviceMac) {
        return bluetoothAdapter.getRemoteDevice(deviceMac);
    }

    /**
     * Calls the hidden BluetoothGatt.refresh method by reflection to drop the platform's cached
     * service table. Returns false for a null gatt, when the call fails, or when refresh itself
     * returns false. getMethod throws rather than returning null when the method is missing, so
     * that case lands in the catch.
     */
    public static boolean refreshGatt(BluetoothGatt bluetoothGatt) {
        boolean result = false;
        try {
            if (bluetoothGatt != null) {
                Method refresh = bluetoothGatt.getClass().getMethod("refresh", new Class[0]);
                if (refresh != null) {
                    result = (Boolean) refresh.invoke(bluetoothGatt, new Object[0]);
                }
            }
        } catch (Exception e) {
            PlLog.e(TAG, "An exception occured while refreshing device");
        }
        return result;
    }


    /**
     * Delivers any batched results still held for scanCallback, then invokes the scanner's hidden
     * cleanup method by reflection if present. Each step logs and swallows its own failure, so
     * stopping never throws from here. If leScanner was never created, it is fetched from the
     * adapter first.
     */
    private void flushScanner() {
        if (leScanner == null) {
            if (bluetoothAdapter == null)
                return;
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        if (leScanner != null) {
            try {
                leScanner.flushPendingScanResults(scanCallback);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                PlLog.e(TAG, "flushPendingScanResults err " + e.toString());
            }

            try {
                Method cleanup = leScanner.getClass().getMethod("cleanup", new Class[0]);
                if (cleanup != null) {
                    cleanup.invoke(leScanner, new Object[0]);
                    PlLog.w(TAG, "cleanup ok");
                }
            } catch (Exception e) {
                PlLog.e(TAG, "An exception occured while cleanup device " + e.toString());
            }
        }
    }


    // This is the GATT event handler
    private final BluetoothGattCallback gattCallback = new GattEventHandler(this);

    // Starts service discovery on the connected GATT
    Runnable discoverTask = new Runnable() {
        // Posted 100 ms after the link comes up and removed on disconnect. The null check covers a
        // disconnect that cleared gatt in between.
        @Override
        public final void run() {
            if (gatt != null) {
                gatt.discoverServices();
            }
        }
    };

    /**
     * Acts only while appStatus is 0. It spends one retry and posts a ConnectRetryTask 500 ms
     * later, which reconnects to the current device with the given size and UUID lists. device
     * must already be set by an earlier connectInternal.
     */
    void scheduleReconnect(int max_packet_size, ArrayList<UUID> write_characteristic_ids,
                                         ArrayList<UUID> notification_characteristic_ids,
                                         ArrayList<UUID> read_characteristic_ids) {
        if (appStatus != 0) {
            PlLog.w(TAG, "reconnect ret app status");
            return;
        }
        PlLog.d(TAG, "reconnect " + device.getAddress());
        retriesLeft--;
        mHandler.postDelayed(new ConnectRetryTask(this, max_packet_size, write_characteristic_ids,
                notification_characteristic_ids, read_characteristic_ids), 500);
    }

    /**
     * When a gatt already exists, it tears that link down, calls itself again 500 ms later with
     * the same arguments, and returns PL_OK at once. Otherwise it copies the UUID lists (null
     * becomes empty), stores them with the MTU, and posts connectGatt on mHandler. gatt is
     * therefore still null when this returns and is set only when the post runs. autoConnect is
     * false, so the platform makes one direct attempt.
     */
    public final int connectInternal(final BluetoothDevice device,
                                     final int max_packet_size,
                                     final ArrayList<UUID> write_characteristic_ids,
                                     final ArrayList<UUID> notification_characteristic_ids,
                                     final ArrayList<UUID> read_characteristic_ids) {
        PlLog.d(TAG, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "LE " : "NORMAL")
                + "connect_internal " + device.getAddress());

        // Connect to the bluetooth gatt server
        if (gatt != null) {
            PlLog.d(TAG, "gatt busy");
            // disconnect resets appStatus and connectRequested, so both are saved here and
            // restored before the retry. Without this, the new link would be treated as unwanted
            // and never retried.
            final int status = appStatus;
            final boolean requested = connectRequested;
            disconnect();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlLog.w(TAG, "busy connect_internal " + retriesLeft);
                    // disconnect() marked only the old link as not wanted; the new one is wanted
                    // as it was before.
                    appStatus = status;
                    connectRequested = requested;
                    connectInternal(device, max_packet_size,
                            write_characteristic_ids,
                            notification_characteristic_ids,
                            read_characteristic_ids);
                }
            }, 500);
            return Util.PL_OK;
        }

        // The copies are taken before the fields are cleared because ConnectRetryTask passes
        // owner.writeUuids and the other live lists back in as arguments; clearing first would
        // empty them.
        ArrayList<UUID> write_uuids = new ArrayList<>();
        ArrayList<UUID> read_uuids = new ArrayList<>();
        ArrayList<UUID> notify_uuids = new ArrayList<>();

        if (write_characteristic_ids != null) write_uuids.addAll(write_characteristic_ids);
        if (notification_characteristic_ids != null) notify_uuids.addAll(notification_characteristic_ids);
        if (read_characteristic_ids != null) read_uuids.addAll(read_characteristic_ids);

        // Record the MTU
        mtu = max_packet_size + 3;

        // Store the write characteristic IDs
        writeUuids.clear();
        writeUuids.addAll(write_uuids);

        // Store the notification characteristic IDs
        notifyUuids.clear();
        notifyUuids.addAll(notify_uuids);

        // Store the read characteristic IDs
        readUuids.clear();
        readUuids.addAll(read_uuids);

        // Reset the notification index
        notifyIndex = 0;

        // Record the current device
        this.device = device;

        // Connect to the BLE gatt server running on that device
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // TRANSPORT_LE, available from API 23, forces an LE link to dual-mode devices; older
            // releases lack that connectGatt overload.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    gatt = device.connectGatt(appContext, false, gattCallback,
                            BluetoothDevice.TRANSPORT_LE);
                }
            });
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    gatt = device.connectGatt(appContext, false, gattCallback);
                }
            });
        }
        return Util.PL_OK;
    }

    /**
     * Marks the connection as wanted and requested, and resets the retry budget to 8.
     * MeshService.MAX_MTU_SIZE is passed instead of max_packet_size, and null instead of
     * read_characteristic_ids, so no read characteristic is required.
     */
    public final int connect(final BluetoothDevice device,
                             final int max_packet_size,
                             final ArrayList<UUID> write_characteristic_ids,
                             final ArrayList<UUID> notification_characteristic_ids,
                             final ArrayList<UUID> read_characteristic_ids) {
        appStatus = 0;
        retriesLeft = maxRetries;
        connectRequested = true;
        PlLog.d(TAG, appStatus + " connect " + device.getAddress());

        return connectInternal(device,
                MeshService.MAX_MTU_SIZE,
                write_characteristic_ids,
                notification_characteristic_ids,
                null);
    }

    /**
     * Marks the link unwanted first, so the disconnected callback reports 1 and schedules no
     * retry. It only asks the platform to disconnect; the close happens in GattEventHandler when
     * the disconnected state arrives. Permits are then released so blocked write tasks can run.
     */
    public final int disconnect() {
        appStatus = 1;
        connectRequested = false;
        PlLog.d(TAG, appStatus + " disconnect" + ((gatt == null) ? "ignore" : ""));
        if (gatt != null) {
            gatt.disconnect();
            gatt = null;
        }

        releasePermits();

        return Util.PL_OK;
    }

    /**
     * A single fair permit means at most one GATT write is in flight, and blocked writers proceed
     * in arrival order.
     */
    Semaphore writeSemaphore = new Semaphore(1, true);

    /**
     * Releases one permit per queued packet without removing any packet, so every write task
     * waiting on the semaphore can get past acquire after a drop.
     */
    final void releasePermits() {
        // Release one permit per queued packet
        for (int i = 0; i < writeQueue.size(); i++) {
            writeSemaphore.release();
        }
    }


    /**
     * Empties the queue and resets the semaphore to exactly one permit, whatever its count was
     * (for example 0 while a write was in flight, or 3 after releasePermits).
     */
    void clearWriteQueue() {
        writeQueue.clear();
        writeSemaphore.drainPermits();
        writeSemaphore.release();
    }

    /**
     * Enabling takes two steps. setCharacteristicNotification makes Android deliver notifications
     * locally, and writing ENABLE_NOTIFICATION_VALUE to the client configuration descriptor tells
     * the peripheral to send them. Returns PL_OK only when the descriptor write was started; its
     * result arrives in onDescriptorWrite.
     */
    int enableNotification(BluetoothGattCharacteristic characteristic) {
        // Turn on notification for the characteristic on the Android side
        boolean ret = gatt.
                setCharacteristicNotification(characteristic, true);
        PlLog.d(TAG, "enableNotification result " + ret);
        if (ret) {
            // Get the configuration descriptor for the characteristic
            BluetoothGattDescriptor cccd = characteristic.getDescriptor(
                    Util.UUID_CLIENT_CONFIGURATION);
            if (cccd != null) {
                // Update the descriptor for enabling notification
                if (cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    // Request that the CCCD be updated
                    if (gatt != null && gatt.writeDescriptor(cccd)) {
                        return Util.PL_OK;
                    }
                }
            }
        }
        return Util.PL_BT_ERR;
    }

    int mtuRetries = 0;

    /**
     * Sends one request at once, then up to three more starting 200 ms later and 500 ms apart,
     * until onMtuChanged or a drop cancels them, so at most four requests go out. Setting
     * mtuRetries after posting works because both posts run later on mHandler.
     */
    void requestMtu() {
        mHandler.postDelayed(new MtuRequestTask(this), 0);
        mtuRetries = 3;
        mHandler.postDelayed(mtuRetryTask, 200);
    }

    Runnable mtuRetryTask = new Runnable() {
        @Override
        public final void run() {
            // The chain also stops once gatt is gone, since the next post is made only after a
            // request was sent.
            if (mtuRetries > 0) {
                PlLog.d(TAG, "###retry requestMtu " + mtuRetries);
                mtuRetries--;
                if (gatt != null) {
                    gatt.requestMtu(mtu);

                    mHandler.postDelayed(mtuRetryTask, 500);
                }
            }
        }
    };

    final void cancelMtuRetry() {
        mtuRetries = 0;
        mHandler.removeCallbacks(mtuRetryTask);
    }

    /**
     * Returns PL_BT_ERR when disconnected or when the service or characteristic is missing. PL_OK
     * only means the read was started; its result reaches onCharacteristicRead.
     */
    private int readCharacteristic(UUID service_id, UUID characteristic_id) {
        PlLog.d(TAG, "readChar " + characteristic_id.toString());
        if (gatt == null) {
            PlLog.e(TAG, "readChar lost connection");
            return Util.PL_BT_ERR;
        }

        BluetoothGattService service = gatt.getService(service_id);
        if (service == null) {
            PlLog.e(TAG, "readChar service not found!");
            return Util.PL_BT_ERR;
        }

        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(characteristic_id);
        if (characteristic == null) {
            PlLog.e(TAG, "readChar char not found!");
            return Util.PL_BT_ERR;
        }

        gatt.readCharacteristic(characteristic);

        return Util.PL_OK;
    }

    /**
     * Checks that the service and characteristic exist on the current gatt, then queues the packet
     * for the current device. PL_OK means queued, not written; the write runs on the executor once
     * the previous one has completed.
     */
    public final int sendPacket(byte[] packet, int writeType, boolean response, UUID service, UUID characteristic) {
        PlLog.w(TAG, "send packet:" + Util.byte2HexStr_haspace(packet));
        if (gatt == null || packet == null) {
            PlLog.e(TAG, "sendPacket lost connection");
            return Util.PL_BT_ERR;
        }

        // Get the specified service
        BluetoothGattService gatt_service = gatt.getService(service);
        if (gatt_service == null) {
            PlLog.e(TAG, "sendPacket service not found!");
            return Util.PL_BT_ERR;
        }

        // Get the characteristic on which the value will be written
        BluetoothGattCharacteristic gatt_char = gatt_service.getCharacteristic(characteristic);
        if (gatt_char == null) {
            PlLog.e(TAG, "sendPacket char not found!");
            return Util.PL_BT_ERR;
        }

        enqueue(new GattPacket(packet, device, writeType, response, service, characteristic));

        return Util.PL_OK;
    }

    private void queuePacket(byte[] packet, int writeType, boolean responseNeeded, UUID service,
                             UUID characteristic) {
        // Use a queue to ensure that the packet is processed in order
        GattPacket p = new GattPacket(packet, device, writeType, responseNeeded,
                service, characteristic);

        // Add the packet to the queue
        synchronized (writeQueue) {
            writeQueue.add(p);

            executor.execute(new PacketWriteTask(p));
        }
    }

    /**
     * Holds packets in submission order; the head is the write in flight, which completeWrite
     * removes. Access is guarded by synchronizing on the list itself.
     */
    LinkedList<GattWriteRequest> writeQueue = new LinkedList<GattWriteRequest>();

    /**
     * With a single thread, PacketWriteTasks run one after another in submission order, and a task
     * blocked on the semaphore holds up all later ones.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Trace with packets A and B: A's task takes the only permit and writes, while B's task blocks
     * on acquire. When onCharacteristicWrite calls completeWrite, A is popped and the permit
     * released, so B is written. The gatt field is read when the write runs, not when the packet
     * was queued.
     */
    final class PacketWriteTask implements Runnable {
        private GattWriteRequest packet;

        // Initialize the packet to be written
        public PacketWriteTask(GattWriteRequest p) {
            packet = p;
        }

        @Override
        public final void run() {
            // Only permit one packet to be sent at a time
            writeSemaphore.acquireUninterruptibly();
            packet.write(gatt);
        }
    }

    /**
     * Adding to the queue and submitting the task under one lock keeps queue order and executor
     * order identical.
     */
    private void enqueue(GattWriteRequest p) {
        // Add the packet to the queue
        synchronized (writeQueue) {
            writeQueue.add(p);

            executor.execute(new PacketWriteTask(p));
        }
    }

    protected final void completeWrite() {
        // Remove the completed packet and let the next one proceed
        synchronized (writeQueue) {
            // The permit is released even when the queue is already empty.
            if (writeQueue.size() > 0) {
                writeQueue.pop();
            }
            writeSemaphore.release();
        }
    }

}
