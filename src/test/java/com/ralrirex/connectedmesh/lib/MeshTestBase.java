package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs MeshService in Robolectric the way an app does (created, bound, a MeshCallback registered)
 * and plays the mesh device at the other end of the radio: scan results, the device's GATT
 * service and notifications for the central side, a connected central and its writes for the
 * peripheral side.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MeshTestBase {
    static final String PHONE_MAC = "AA:BB:CC:DD:EE:FF";
    static final String DEVICE_MAC = "F0:AC:D7:11:22:33";
    static final byte[] HOMEID = {0x11, 0x22, 0x33, 0x44};
    static final byte[] PWD = {0x01, 0x02, 0x03, 0x04};
    static final UUID SERVICE = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    ServiceController<MeshService> controller;
    MeshService mesh;
    BluetoothAdapter adapter;
    /** Every callback the library made, as the method name followed by its arguments. */
    final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());
    BluetoothGatt gatt;
    BluetoothGattCharacteristic notifyChar;

    @Before
    public void startService() {
        StaticState.restore();
        RadioShadows.written.clear();
        RadioShadows.notified.clear();
        RadioShadows.failNextNotify = false;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "bluetooth_address", PHONE_MAC);
        controller = Robolectric.buildService(MeshService.class).create();
        mesh = ((MeshService.LocalBinder) controller.get().onBind(new Intent())).getMesh();
        mesh.API_register_mesh_callback((MeshCallback) Proxy.newProxyInstance(MeshCallback.class.getClassLoader(),
                new Class<?>[]{MeshCallback.class}, (proxy, method, args) -> {
                    Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                    call[0] = method.getName();
                    if (args != null) System.arraycopy(args, 0, call, 1, args.length);
                    calls.add(call);
                    return null;
                }));
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    /** The calls of one callback method, each as its arguments. */
    List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) found.add(Arrays.copyOfRange(call, 1, call.length));
            }
        }
        return found;
    }

    /** The first argument of each call of one callback method. */
    List<Object> firstArgs(String name) {
        List<Object> found = new ArrayList<>();
        for (Object[] args : calls(name)) found.add(args[0]);
        return found;
    }

    Object[] last(String name) {
        List<Object[]> found = calls(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, n, p.length);
            n += p.length;
        }
        return out;
    }

    /** The MAC as the mesh carries it: least significant byte first. */
    static byte[] macBytes(String mac) {
        byte[] b = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) b[i] = (byte) Integer.parseInt(parts[5 - i], 16);
        return b;
    }

    /** One advertising structure: length, type, data. */
    static byte[] adStructure(int type, byte[] data) {
        return concat(bytes(data.length + 1, type), data);
    }

    /** A mesh node's advert: manufacturer data ff ff c0 ff, the format byte, homeid, reversed MAC, extra. */
    static byte[] meshAdv(int format, byte[] homeid, String mac, byte[] extra) {
        return adStructure(0xff, concat(bytes(0xff, 0xff, 0xc0, 0xff, format), homeid, macBytes(mac), extra));
    }

    /** Hands a scan result to every scan the library has running. */
    void scanResult(String mac, byte[] adv, int rssi) {
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, adv));
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), record, rssi, 0);
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings_CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static final int ScanSettings_CALLBACK_TYPE_ALL_MATCHES = 1;

    /** A mesh node with the ffd0 service (write ffd1, notify ffd2 with its 2902 descriptor). */
    BluetoothDevice meshNode(String mac) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(notify);
        });
        return device;
    }

    /** The node accepts the connection the library asked for; discovery, notifications and MTU follow. */
    void acceptConnection(String mac) {
        idle();
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        notifyChar = gatt.getService(SERVICE) == null ? null : gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        shadowOf(gatt).notifyConnection(mac);
        idleFor(100);
        idle();
        if (notifyChar == null) {
            notifyChar = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        }
    }

    /** The node notifies these bytes. */
    void deviceNotifies(byte[] data) {
        notifyChar.setValue(data);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyChar);
        idle();
    }

    /** Waits for the library's write queue to write at least count packets and returns them all. */
    static List<byte[]> awaitWritten(int count) {
        return await(RadioShadows.written, count);
    }

    /** Waits for the GATT server to notify at least count packets and returns them all. */
    List<byte[]> awaitNotified(int count) {
        long end = System.currentTimeMillis() + 3000;
        while (RadioShadows.notified.size() < count && System.currentTimeMillis() < end) {
            idle();
            sleep(5);
        }
        idle();
        return snapshot(RadioShadows.notified);
    }

    static List<byte[]> await(List<byte[]> list, int count) {
        long end = System.currentTimeMillis() + 3000;
        while (list.size() < count && System.currentTimeMillis() < end) sleep(5);
        return snapshot(list);
    }

    private static List<byte[]> snapshot(List<byte[]> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets the mesh info, joins as central through a node that answers the login with a welcome. */
    void joinAsCentral() {
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        mesh.API_central_join_mesh();
        idle();
        meshNode(DEVICE_MAC);
        scanResult(DEVICE_MAC, meshAdv(2, HOMEID, DEVICE_MAC, bytes(0, 0)), -50);
        acceptConnection(DEVICE_MAC);
        awaitWritten(1);
        deviceNotifies(bytes(0x02, 0x16, 0x00));
    }

    /** The phone's GATT server, where a central node connects and writes when the phone is peripheral. */
    BluetoothGattServer gattServer() {
        return ReflectionHelpers.getField(mesh, "gattServer");
    }

    /** A node connects to the phone's GATT server as central. */
    BluetoothDevice nodeConnects(String mac) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(gattServer()).notifyConnection(device);
        idle();
        return device;
    }

    /** The node writes these bytes to the phone's ffd1 characteristic. */
    void nodeWrites(BluetoothDevice device, byte[] data) {
        BluetoothGattCharacteristic write = gattServer().getService(SERVICE).getCharacteristic(WRITE);
        shadowOf(gattServer()).notifyOnCharacteristicWriteRequest(device, 1, write, false, true, 0, data);
        idle();
    }

    /** Sets the mesh info and joins as peripheral: a node connects, gets the password and welcomes the phone. */
    BluetoothDevice joinAsPeripheral() {
        assertTrue(mesh.API_set_mesh_info(HOMEID, PWD, (byte) 0));
        mesh.API_peripheral_join_mesh();
        idle();
        BluetoothDevice node = nodeConnects(DEVICE_MAC);
        nodeWrites(node, bytes(0x01, 0x00, 0x01, 0x02, 0x03, 0x04));
        awaitNotified(1);
        nodeWrites(node, bytes(0x01, 0x01));
        return node;
    }

    /** The manufacturer data the phone advertises last: C0|C1, FF, the advert command, its data. */
    byte[] advert() {
        return shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getManufacturerSpecificData().get(0);
    }

    /**
     * Puts every static field of the library back to the value it had when its class was
     * initialised, and gives each singleton a new instance, so each test starts as a new process
     * would.
     */
    static final class StaticState {
        private static final String[] CLASSES = {"MeshService", "MeshCommon", "MeshFunc", "MeshJoinMethod",
                "central.CentralBleService", "central.PlMeshCentral", "peripheral.PlMeshPeripheral",
                "storage.StorageManager", "storage.StorageManager2", "storage.StorageRx", "storage.StorageResend",
                "storage.StoragePingCheck", "storage.StorageTester", "util.Util", "util.PlLog", "util.TestLog",
                "util.DeviceLog", "util.MeshStatusHandler", "util.UploadStatus", "util.FingerPrint",
                "util.GroupNameManagement", "util.AttributesManagement"};
        private static Map<Field, Object> initial;
        private static final List<Field> singletons = new ArrayList<>();

        static void restore() {
            try {
                if (initial == null) {
                    initial = new HashMap<>();
                    for (String name : CLASSES) {
                        for (Field f : Class.forName("com.ralrirex.connectedmesh.lib." + name).getDeclaredFields()) {
                            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                            f.setAccessible(true);
                            if (f.getType() == f.getDeclaringClass()) {
                                singletons.add(f);
                            } else {
                                Object v = f.get(null);
                                initial.put(f, v instanceof byte[] ? ((byte[]) v).clone() : v);
                            }
                        }
                    }
                }
                for (Map.Entry<Field, Object> e : initial.entrySet()) {
                    Object v = e.getValue();
                    if (v instanceof Collection) {
                        ((Collection<?>) e.getKey().get(null)).clear();
                    } else if (v instanceof Map) {
                        ((Map<?, ?>) e.getKey().get(null)).clear();
                    } else {
                        e.getKey().set(null, v instanceof byte[] ? ((byte[]) v).clone() : v);
                    }
                }
                for (Field f : singletons) {
                    Constructor<?> c = f.getType().getDeclaredConstructor();
                    c.setAccessible(true);
                    f.set(null, c.newInstance());
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
