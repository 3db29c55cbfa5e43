/*
 * Acts as the Bluetooth LE central side of the mesh. It scans in one of several modes, turns each
 * advertisement into a MeshService callback, connects to a chosen device, answers connection
 * status changes by sending setup packets, and sends encrypted data, split into fragments when it
 * exceeds the payload limit. init must run first, because it fetches the BLE service and registers
 * this object as its GATT and scan listener; until then the scan, connect and disconnect calls
 * return PL_INTERNAL_ERR. Static deviceType, set when characteristics are found, picks the service
 * and write characteristic used for every send. MeshCommon.maxPayloadSize is set from the MTU
 * callback and decides whether a packet is fragmented.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.storage.StoragePingCheck;
import com.ralrirex.connectedmesh.lib.util.AttributesManagement;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.FingerPrint;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.lib.util.UtilLog;

import java.util.ArrayList;
import java.util.UUID;

/**
 * One object serves as both GATT event listener and scan result listener, and init registers it
 * for both roles on the same BLE service.
 */
public class PlMeshCentral implements GattEventListener, ScanResultListener
{
    private static final String TAG = "PlMeshCentral";
    /**
     * Written by onCharacteristicsFound and read by sendEncrypted and sendRaw to pick between the
     * normal and LP service and write characteristic.
     */
    public static int deviceType = 0;
    public static final int DEVICE_TYPE_NORMAL = 0;
    public static final int DEVICE_TYPE_LP = 1;

    /**
     * Chooses which packet onStatusChanged sends once an ordinary join becomes ready: a 2-byte
     * type 32 packet when true, a type 22 packet with no-security data when false.
     */
    public static boolean deviceSecurity = true;
    public CentralBleService mPlBleService  = null;
    /**
     * Created when the class loads; getInstance returns this object.
     */
    private static PlMeshCentral instance = new PlMeshCentral();
    /**
     * 0 means scanning is off. The values 1 to 7 select how onDeviceFound reads each advertisement
     * and which callback it reports to.
     */
    public int g_scan_type;
    /**
     * Only read in scan mode 5: true waits to receive a shared home id, false waits for a device
     * to echo back the home id and password this side is sharing.
     */
    public boolean gIsRemoteControlSend;

    /**
     * This first Handler binds to the thread that loads the class; init replaces it with a
     * main-looper handler, so the scan check runs on the main thread.
     */
    private static  Handler mHandler               = new Handler();
    private BluetoothDevice connectedDevice;
    /**
     * Counts advertisements taken while a scan mode is active since the last restartScanCheck; the
     * scan check reads it to detect a scan that has produced nothing.
     */
    private int scanCount;
    private Runnable scanCheckRunnable;

    // Monitoring counters
    private int totalCount;
    /**
     * Advertisements that passed the address prefix filter, used only in the periodic scan log
     * alongside totalCount.
     */
    private int filteredCount;

    /**
     * Advertisement data is compared against the first four of these bytes when reading a home id
     * or device info, and against all five when reading a MAC address.
     */
    private static byte[] meshMagic   = new byte[]{(byte)0xff,(byte)0xff,(byte)0xc0,(byte)0xff,0x02};

    public static PlMeshCentral getInstance()
    {
        return instance;
    }

    public PlMeshCentral()
    {
        g_scan_type = 0;
        gIsRemoteControlSend = true;
        scanCount = 0;

        // Runs 2 s after restartScanCheck. If a scan mode is still active and no advertisement has
        // arrived, it restarts the BLE scan and rearms itself. Once any result arrives it stops
        // rearming, so it only guards a scan that has stayed silent from the start.
        scanCheckRunnable = new Runnable() {
            public void run() {
                if((g_scan_type != 0) && (0 == scanCount)) {
                    PlLog.e(TAG,"runable_scan_check re scan "+ g_scan_type);
                    mPlBleService.scanDevices( true );
                    restartScanCheck();
                }
            }
        };
    }

    /**
     * Must be called before the scan, connect, disconnect and send methods, since they need
     * mPlBleService and the main-looper handler set here.
     */
    public final void init(Context context)
    {
        mPlBleService  = CentralBleService.getInstance();
        mPlBleService.init(context);
    												
        mPlBleService.listener = this;
        mPlBleService.scanListener = this;

        mHandler               = new Handler(Looper.getMainLooper());
    										
        g_scan_type = 0;
    }

    /**
     * Resets all three counters and keeps at most one pending check: removeCallbacks drops any
     * earlier posting before the new 2 s one is queued.
     */
    private void restartScanCheck()
    {
        scanCount  = 0;
        totalCount = 0;
        filteredCount = 0;
        mHandler.removeCallbacks(scanCheckRunnable);
        mHandler.postDelayed(scanCheckRunnable,2000);
    }

    /**
     * Reports a state to onScanStatusChanged: 0 when stopped, 1 when a new scan starts, 2 when the
     * mode changes during a running scan. Disabling while already off returns PL_OK without
     * calling the service.
     */
    public final int setScanEnabled( boolean enabled, int type )
    {        
        if(mPlBleService == null) {
            return Util.PL_INTERNAL_ERR;
        }
        
        if(enabled == false) {
            if(g_scan_type == 0 ) {
                return Util.PL_OK;
            }
            g_scan_type = 0;
            mPlBleService.scanDevices( false );
            if(MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onScanStatusChanged(0,g_scan_type);
            }

            return Util.PL_OK;
        }
        else {
            // Already scanning, so only the mode switches. The BLE scan and its watchdog are not
            // restarted, and onDeviceFound applies the new mode to the next result.
            if(g_scan_type != 0){
                g_scan_type = type;
                if(MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onScanStatusChanged(2,g_scan_type);
                }
                return Util.PL_OK;
            }

            g_scan_type = type;
            if(MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onScanStatusChanged(1,g_scan_type);
            }

            // The watchdog is armed before the scan starts; the method's result is that of
            // scanDevices.
            restartScanCheck();
            return mPlBleService.scanDevices( true );
        }
    }

    /**
     * Both normal and LP characteristic UUIDs are requested, so either device variant can connect.
     * onCharacteristicsFound decides which one is used. connectedDevice is set before connecting
     * because the status and data callbacks read its address.
     */
    public final int connectDevice(BluetoothDevice device)
    {
        if(mPlBleService == null)
            return Util.PL_INTERNAL_ERR;
        
        ArrayList<UUID> writeUuids = new ArrayList<UUID>();
        ArrayList<UUID> notifyUuids = new ArrayList<UUID>();

        writeUuids.clear();
        writeUuids.add( Util.UUID_WRITE );
        writeUuids.add( Util.UUID_WRITE_LP );
        notifyUuids.clear();
        notifyUuids.add( Util.UUID_NOTIFY );
        notifyUuids.add( Util.UUID_NOTIFY_LP );
        
        connectedDevice = device;
        
        // Requests the largest MTU MeshService allows. The size actually granted arrives later
        // through onMtuChanged.
        return mPlBleService.connect( device, MeshService.MAX_MTU_SIZE, writeUuids, notifyUuids, null );
    }
    
    /**
     * Asks the BLE service to disconnect and returns that call's result.
     */
    public final int disconnect()
    {
        if(mPlBleService == null) {
            return Util.PL_INTERNAL_ERR;
        }
        return mPlBleService.disconnect();
    }

    /**
     * Does nothing until connectDevice has set connectedDevice. The connected device's address,
     * parsed from hex text to bytes, is passed to MeshCommon.sendEncry as the destination, and
     * that call builds the packet actually written.
     */
    public final void sendEncrypted(byte[] data)
    {
        if(null == connectedDevice) {
            return;
        }
        byte[] dst_mac;
        byte[] send_pkt;
        int i,len;

        dst_mac = Util.hexStringToBytes(connectedDevice.getAddress());
        send_pkt = MeshCommon.getInstance().sendEncry(dst_mac, data, data.length);
        if ((null == send_pkt) || (0 == send_pkt.length)){
            return;
        }
		
        PlLog.d(TAG,send_pkt.length + "/"+MeshCommon.getInstance().maxPayloadSize+", sendBtDataEncry:" + Util.byte2HexStr_haspace(send_pkt));

        // A packet no larger than the payload limit goes out as a single write, with no fragment
        // header.
        if(MeshCommon.getInstance().maxPayloadSize >= send_pkt.length)
        {
            if (deviceType == DEVICE_TYPE_NORMAL)
                CentralBleService.getInstance().sendPacket(send_pkt, 0, true, Util.UUID_SERVICE, Util.UUID_WRITE);
            else
                CentralBleService.getInstance().sendPacket(send_pkt, 0, true, Util.UUID_SERVICE_LP, Util.UUID_WRITE_LP);
        }else {
            // Larger packets are cut into fragments, each carrying a 3-byte header (1, 33, then
            // the total and index nibbles) followed by at most maxPayloadSize-3 bytes of data,
            // with indexes starting at 1.
            byte package_no = 0;
            byte total_package = 0;

            i = 0;
            package_no = 1;
            // Example with a limit of 20 and a 40-byte packet: chunk size is 17, and 40 % 17 = 6,
            // so the total is 40/17 + 1 = 3.
            if(0 == (send_pkt.length % (MeshCommon.getInstance().maxPayloadSize-3))){
                total_package = (byte) (send_pkt.length /(MeshCommon.getInstance().maxPayloadSize-3));
            }
            else{
                total_package = (byte) (send_pkt.length /(MeshCommon.getInstance().maxPayloadSize-3) + 1);
            }

            while(i<send_pkt.length)
            {
                // A full fragment is exactly maxPayloadSize bytes. The last one is its remaining
                // data plus 3, so in the 40-byte example the fragments are 20, 20 and 9 bytes (17,
                // 17 and 6 data bytes).
                if( (send_pkt.length - i) >= (MeshCommon.getInstance().maxPayloadSize-3) )
                        len = MeshCommon.getInstance().maxPayloadSize;
                else
                    len = send_pkt.length - i + 3;

                byte[] tlv_pkt = new byte[len];
                tlv_pkt[0]=1;
                tlv_pkt[1]=33;
                tlv_pkt[2]=(byte) (((total_package&0x0f)<<4) | (package_no&0x0f)); //bit7~4 =total_package    bit3~0 = package_no
                package_no++;

                System.arraycopy(send_pkt, i, tlv_pkt, 3, len-3);
                i+=len-3;
                if (deviceType == DEVICE_TYPE_NORMAL)
                    CentralBleService.getInstance().sendPacket(tlv_pkt, 0, true, Util.UUID_SERVICE, Util.UUID_WRITE);
                else
                    CentralBleService.getInstance().sendPacket(tlv_pkt, 0, true, Util.UUID_SERVICE_LP, Util.UUID_WRITE_LP);

                // Waits 15 ms after each fragment, so the calling thread is blocked for about 15
                // ms per fragment sent.
                Util.sleep(15);
            }
        }
    }

    /**
     * Writes bytes exactly as given, with no encryption and no fragmenting. It checks only that
     * init has run, not that a device is connected.
     */
    public final void sendRaw(byte[] data)
    {
        if(mPlBleService == null)
            return;

        if (deviceType == DEVICE_TYPE_NORMAL)
            CentralBleService.getInstance().sendPacket(data,0, true,Util.UUID_SERVICE, Util.UUID_WRITE);
        else
            CentralBleService.getInstance().sendPacket(data,0, true,Util.UUID_SERVICE_LP, Util.UUID_WRITE_LP);
    }

    /**
     * Takes the TLV entry of type 0xff from the advertisement. It needs at least 9 bytes, a match
     * on the first four magic bytes, and kind byte 1 or 2; the int at offset 5 then becomes a
     * decimal string. Any other input yields null.
     */
    private String get_mesh_homeid(byte[] pkt)
    {
        String homeid =null;
        byte[] data = Util.tlvGetData(pkt, (byte) 0xff);
        if ((data != null) && (data.length >= 9) ) {
            if(Util.byte_equal(data,meshMagic, 0, 4) ){
                if(( data[4] == 1) || (data[4] == 2)){
                    int id = Util.byte2int(data,5);
                    homeid = String.valueOf(id);
                }
            }
        }
        return homeid;
    }

    /**
     * Needs at least 15 bytes and all five magic bytes. Bytes 9 to 14 are read in reverse order as
     * hex text; otherwise the result is null.
     */
    private static String getTlvMac(byte[] pkt)
    {
        String mac =null;
        byte[] data = Util.tlvGetData(pkt, (byte) 0xff);
        if ((data != null) && (data.length >= 15) ) {
            if(Util.byte_equal(data,meshMagic, 0, 5) ){
                mac = Util.byte2HexStrInv(data, 9, 15);//use inverse mac
            }
        }
        return mac;
    }

    /**
     * Builds "homeid,mac,number,extra" for scan mode 6, which splits it on commas and expects
     * exactly four fields. The literal "null" marks absent extra data, and a null result means the
     * advertisement doesn't qualify.
     */
    private static String buildDeviceInfo(byte[] pkt,BluetoothDevice device)
    {
        String info = null;

        byte[] data = Util.tlvGetData(pkt, (byte) 0xff);
        if ((data != null) && (data.length >= 5) ) {
            if(Util.byte_equal(data, meshMagic, 0, 4)){
                byte type = data[4];
                if( 1 == type) {   //TLV format scan response with homeid, mac taken from the advertiser
                    // Kind 1 takes the MAC from the advertiser's address, with colons removed, and
                    // the number 1. Extra is hex from byte 9 on when longer than 10 bytes; at 9 or
                    // 10 bytes it is "null".
                    if(data.length > 10) {
                        info =   Util.byte2int(data, 5) + "," + device.getAddress().replace(":","").toUpperCase()+",1," +
                                Util.byte2HexStr(data, 9, data.length);
                    } else if(data.length >= 9) {
                        info =   Util.byte2int(data, 5) + "," + device.getAddress().replace(":","").toUpperCase()+",1,null";
                    }
                } else if(2 == type){ //TLV format scan response with homeid+insert mac
                    // Kind 2 needs 17 bytes: the MAC is bytes 9 to 14 reversed, the number is the
                    // short at offset 15, and extra starts at byte 17, or is "null" when nothing
                    // follows.
                    if(data.length >= 17) {
                        info =   Util.byte2int(data, 5) + "," + Util.byte2HexStrInv(data, 9, 15).toUpperCase() + "," + Util.byte2short(data, 15)
                                + "," + ((data.length == 17)?"null":Util.byte2HexStr(data, 17, data.length));
                    }
                }
            }
        }
        return info;
    }

    /**
     * Status 2 is handled as ready, 0 as connected and 5 as reconnecting. Every other value tears
     * the connection down, and 6, 3 and 4 are first reported as a join failure. The callbacks read
     * connectedDevice, so they rely on connectDevice having set it.
     */
    @Override
    public final void onStatusChanged( String deviceAddress, int status)
    {
    	PlLog.d(TAG, "onDeviceStatusChanged status:" + status + ", addr:" + deviceAddress);

        if(status == 2)
        {
            // While a device is being added, deviceAddLevel picks the first packet: level 4 sends
            // 12 bytes of no-security set data as type 3; levels up to 1 send 11 bytes of set data
            // as type 34; any other level resets provisioning for the home id and sends type 49.
            if(MeshService.g_is_add_device) {
                PlLog.d(TAG, "start add device " + MeshService.deviceAddLevel);
                if(4 == MeshService.deviceAddLevel ) {

                    byte[] pkt = new byte[14];
                    pkt[0] = 1;
                    pkt[1] = 3;
                    byte[] no_sec_data = MeshService.getInstance().genMeshSetDataNoSecurity();
                    System.arraycopy(no_sec_data, 0, pkt, 2, 12);
                    sendRaw(pkt);
                } else if(MeshService.deviceAddLevel<=1) {
                    // With no set data to send, the add is abandoned through libExitMesh and
                    // neither the ready state nor the callback is reached.
                    byte[] data = MeshService.getInstance().genMeshSetData();
                    if(data == null) {
                        MeshService.getInstance().libExitMesh();
                        return;
                    }
                    byte[] pkt = new byte[13];
                    pkt[0] = 1;
                    pkt[1] = 34;
                    System.arraycopy(data, 0, pkt, 2, 11);
                    PlLog.e(TAG, "add " + deviceAddress + ", addlevel:" + MeshService.deviceAddLevel+ ", add_flag:"+ MeshService.g_is_add_device);
                    sendRaw(pkt);
                }else {
                    MeshCommon.getInstance().provisionInit(MeshService.homeid,4);
                    byte[] pkt = new byte[3];
                    pkt[0] = 1;
                    pkt[1] = 49;
                    pkt[2] = 0;
                    sendRaw(pkt);
                }
            }
            else {
                // An ordinary join marks the link as up, sends the packet chosen by
                // deviceSecurity, then sets g_central_joined and reports the connection as ready.
                MeshService.connection_st = true;
                if(deviceSecurity)
                {
                    byte[] pkt = new byte[2];
                    pkt[0] = 1;
                    pkt[1] = 32;
                    sendRaw(pkt);
                }
                else
                {
                    byte[] data = MeshService.getInstance().genMeshSetDataNoSecurity();
                    byte[] pkt = new byte[11];
                    pkt[0] = 1;
                    pkt[1] = 22;
                    pkt[2] = 0x01;
                    System.arraycopy(data, 0, pkt, 3, 8);
                    sendRaw(pkt);
                }

                MeshService.getInstance().g_central_joined = true;
                UtilLog.writeData(UtilLog.refFormatNowDate() + "#Central READY");
                if(MeshService.getInstance().mCallback != null)
                {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusConnectionReady, connectedDevice.getAddress());
                }
            }
        } else if(status == 0) {
            // Status 0 only reports the connected state. Setup packets wait until status 2.
            if(MeshService.getInstance().mCallback != null)
            {
                MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusConnected, connectedDevice.getAddress());
            }
        } else if(status == 5) {
            if(MeshService.getInstance().mCallback != null)
            {
                MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusReconnecting, connectedDevice.getAddress());
            }
        } else {
            // Teardown order: clear the connection flag, end the mesh session, broadcast the
            // disconnect, reset the payload limit, stop group name updates and ping checks, save
            // the fingerprint, clear the device list if configured, and finally report the
            // disconnect with an empty address.
            if( 6 == status || 3 == status  || 4 == status) {
                if(MeshService.getInstance().mCallback != null)
                {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusJoinFail, connectedDevice.getAddress());
                }
            }
            MeshService.connection_st = false;
            MeshCommon.getInstance().meshExited();
            MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.LOCAL_GATT_SERVER_DISCONNECTED", "");
            PlLog.w(TAG, "Central Exited "+status);
            UtilLog.writeData(UtilLog.refFormatNowDate() + "#Central Exited");
            // Returns the payload limit to 20 until onMtuChanged reports a new one after the next
            // connection.
            MeshCommon.getInstance().maxPayloadSize = 20;
            GroupNameManagement.getInstance().stopGroupNameUpdate();
            StoragePingCheck.getInstance().stop();

            FingerPrint.getInstance().autoSaveFingerPrint();

            if(MeshService.libClearList) {
                MeshService.getInstance().API_get_list().clear();
            }

            if(MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusDisconnected, "");
            }
        }
    	
    }
    
    /**
     * Both this and onStopped ignore the event; scan state is kept in g_scan_type and the scan
     * check instead.
     */
    public final void onStarted()
    {

    }
    
    public final void onStopped()
    {

    }

    
    /**
     * Sets deviceType from the write characteristics the device offers. The normal UUID wins when
     * both are present, and if neither is found the normal type is kept after logging an error.
     */
    @Override
    public final void onCharacteristicsFound( ArrayList<UUID> writeChars, ArrayList<UUID> readChars, ArrayList<UUID> notifyChars )
    {
        Log.w(TAG, "onCharFound write:" + writeChars.toString() + ", read:" + readChars.toString() + ", notify:" + notifyChars.toString() );

        if(writeChars.contains(Util.UUID_WRITE) )
        {
            deviceType = DEVICE_TYPE_NORMAL;
        }
        else if(writeChars.contains(Util.UUID_WRITE_LP))
        {
            deviceType = DEVICE_TYPE_LP;
        }
        else
        {
            PlLog.e(TAG, "char err");
            deviceType = DEVICE_TYPE_NORMAL;
        }
    }

    /**
     * The reported MTU becomes the limit that decides in sendEncrypted between one write and
     * fragments, and the size of each fragment.
     */
    @Override
    public final void onMtuChanged(int mtu)
    {
        MeshCommon.getInstance().maxPayloadSize = mtu;
    }
    
    /**
     * Received bytes go straight to MeshCommon, together with the connected device.
     */
    @Override
    public final void onDataReceived( byte[] data )
    {
        MeshCommon.getInstance().processReceivedData(data, connectedDevice);
    
    }
    
    /**
     * Each result is logged on a throttled schedule, then, if a mode is active, counted and passed
     * through the address filter. The remaining handling depends on g_scan_type.
     */
    @Override
    public final void onDeviceFound(BluetoothDevice device, byte[] adv, int rssi)
    {
        // totalCount grows even when scanning is off. Logs are written for the first result, every
        // third result below 20, and every hundredth after that.
        totalCount++;
        if (totalCount == 1) {
        	 Log.d(TAG,g_scan_type + " **scan sth "+(MeshService.getInstance().mCallback == null ? "cb null":"cb"));
        } else if ((totalCount<20) && ((totalCount%3)==0)) {
        	Log.d(TAG,g_scan_type + "**scan sth "+ filteredCount + "/" + totalCount +(MeshService.getInstance().mCallback == null ? "cb null":"cb"));
        } else if ((totalCount%100)==0) {
        	Log.d(TAG,g_scan_type + "**scan sth "+ filteredCount + "/" + totalCount +(MeshService.getInstance().mCallback == null ? "cb null":"cb"));
        }
        
        if( 0 == g_scan_type)
            return;
        
        // Any result in an active mode, filtered or not, counts for the scan check and so stops it
        // from restarting the scan.
        ++scanCount;
        // with scan_mac_check set, only addresses with these vendor prefixes pass
        if(  (!MeshService.scan_mac_check ) || (device.getAddress().toUpperCase().startsWith("F0:AC:D7"))
                || (device.getAddress().toUpperCase().startsWith("EC:C5:7F")) || (device.getAddress().toUpperCase().startsWith("00:95:69")))
        {
            ++filteredCount;

            // Without a callback there is nowhere to report, so the filtered result is dropped
            // here after being counted.
            if(MeshService.getInstance().mCallback == null)
                return;

            // Mode 1 lists home ids. The short name is the advertised name without its "m_"
            // prefix, or empty when there is no such prefix. The MAC needs the same 15-byte,
            // five-magic-byte check as getTlvMac, and stays null when that fails.
            if( 1 == g_scan_type) {
                String homeid = get_mesh_homeid(adv);
                String name = Util.getAdvName(adv);
                String shortName = "";
                if(name.startsWith("m_")) {
                    shortName = name.substring(2);
                }
                if(homeid != null) {
                    byte[] data = Util.tlvGetData(adv, (byte)0xff);
                    String mac = null;
                    if( (data != null) && (data.length >= 15) ){
                        if(Util.byte_equal(data, meshMagic, 0, 5) ){
                            mac = Util.byte2HexStrInv(data, 9, 15);//use inverse mac
                        }
                    }

                    MeshService.getInstance().mCallback.onHomeidFound(homeid, shortName, mac);
                }
            }
            else if ( 2 == g_scan_type) {
                // Mode 2 looks for devices connectable to the current mesh info. When join_state
                // is 1, the first match stops the scan, clears the join timeout, moves to join
                // state 2 and connects. Otherwise each match is only reported.
                if(Util.isMeshConnectable(adv,MeshService.getInstance().API_get_mesh_info())) {
                    PlLog.d(TAG,"##device found " + device.getAddress());
                    if(MeshService.join_state == 1) {
                        PlLog.d(TAG,"device found, central join " + device.getAddress());
                        setScanEnabled( false, 0);
                        MeshService.getInstance().clear_central_join_timeout();
                        MeshService.join_state = 2;
                        MeshService.join_mode = 0;

                        MeshCommon.meshInfo = device.getAddress();
                        if(MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusConnecting,device.getAddress());
                        }

                        PlLog.e(TAG, "onDeviceFound connect " + device.getAddress());
                        connectDevice(device);
                        return;
                    } else {
                        if(MeshService.getInstance().mCallback != null) {
                            MeshService.getInstance().mCallback.onConnectableDeviceFound(device, rssi);
                        }
                    }
                }
            }
            else if( 3 == g_scan_type) {

                // Mode 3 reports discoverable devices; -1 from the discoverable check means the
                // advertisement is not one.
                int ver = Util.is_device_discoverable(adv);
                if( -1 != ver) {
                    int productid = Util.getProducID(adv);         
                    int apperance = Util.getApperance(adv);       
                    byte[] extend_data = Util.getDiscoverableExtendedData(adv);

                    // Without an advertised appearance, it is looked up from the product id's low
                    // and high 16 bits: 0x00020001 gives getApperance(0x0001, 0x0002).
                    if( (0 == apperance) && (0 != productid))
                    {
                        apperance  = AttributesManagement.getInstance().getApperance((short)productid,(short)(productid>>16));
                    }

                    if(MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onDiscoverableDeviceFound(device, rssi,
                                Util.getProducID(adv),
                                ver,
                                apperance,
                                extend_data);
                    }
                }
            }
            else if(4 == g_scan_type)
            {
                // Mode 4 accepts only advertisements whose home id equals this mesh's home id,
                // written as the same decimal text.
                String scan_homeid = get_mesh_homeid(adv);
                if( (scan_homeid != null) && scan_homeid.equals(""+Util.byte2int(MeshService.homeid))) {
                    // Copies the rssi to the first list entry whose address matches, then reports
                    // the device whether or not such an entry exists.
                    for(int i=0;i<MeshService.getInstance().API_get_list().size();i++) {
                        DeviceBean bean = MeshService.getInstance().getDeviceBeanFromList(i);
                        if(bean != null) {
                            if(device.getAddress().equals(bean.btAddrStr)){
                                bean.rssi = rssi;
                                break;
                            }
                        }
                    }
                    
                    if(scan_homeid != null) {
                        MeshService.getInstance().mCallback.onHomeidDeviceFound(device.getAddress(), rssi);
                    }
                }
            }
            else if(5 == g_scan_type)
            {
                // Mode 5 compares against the upper-case hex of the home id followed by the
                // password. An empty string from the share check means the advertisement carries
                // no share.
                String send_homeid = (Util.byte2HexStr(MeshService.homeid)+ Util.byte2HexStr(MeshService.pwd)).toUpperCase();
                String receive_homeid;
                receive_homeid = Util.isShareAdvFromRemoteControl(adv,gIsRemoteControlSend);
                if(receive_homeid.length() > 0) {
                    // When sending, only an echo of this side's own home id and password counts as
                    // success. When receiving, any share is accepted. Either case ends the share
                    // scan and stops its runnable.
                    if ((gIsRemoteControlSend == false) && (receive_homeid.toUpperCase().equals(send_homeid))){// send remote,match the current remote
                        MeshService.getInstance().mCallback.onHomeidShareSendResult(device.getAddress(), 0);
                        MeshService.getInstance().scanShareHomeIdResult(false,gIsRemoteControlSend);
                        MeshService.getInstance(). stopRunableShareHomeid();
                    } else if (gIsRemoteControlSend == true){                        // receive
                        MeshService.getInstance().mCallback.onHomeidShareRecv(receive_homeid);
                        MeshService.getInstance().scanShareHomeIdResult(false,gIsRemoteControlSend);
                        MeshService.getInstance(). stopRunableShareHomeid();
                    }
                }

            } else if ( 6 == g_scan_type )
            {
                String info = buildDeviceInfo(adv, device);
                if(info != null) {
                    String[] fields = info.split(",");
                    // Only a four-field info string is reported. The third field becomes an int,
                    // and "null" in the fourth becomes a null byte array.
                    if( (fields != null) && (fields.length == 4))
                    {
                        MeshService.getInstance().mCallback.onMeshDeviceFound(device,rssi, fields[0], fields[1], Integer.parseInt(fields[2]), fields[3].equals("null") ? null:Util.hexStringToBytes(fields[3]));
                    }
                }
            } else if(7 == g_scan_type) {
                // Mode 7 reports nearby devices by kind. A discoverable device is reported as kind
                // 1 with the product id's low and high halves, whatever its rssi.
                boolean isMeshConnectable = Util.isMeshConnectable(adv,null);
                int pre_ver = Util.is_device_discoverable(adv);
                if( -1 != pre_ver) {
                    int pid = Util.getProducID(adv);
                    MeshService.getInstance().mCallback.onNearByDeviceFound(device, rssi,1,(pid&0xffff),((pid>>16)&0xffff));
                } else {
                    // Other devices need an rssi of at least nearbyRssiLimit, so with a limit of
                    // -60 a result at -70 is dropped. Mesh-connectable devices are reported as
                    // kind 0, and those matching app id 0xf18d as kind 2.
                    if(rssi >= MeshService.nearbyRssiLimit){
                        if( isMeshConnectable || (Util.isAppIDDevice(adv,(short)0xf18d)))
                        {
                            if(isMeshConnectable) {
                                MeshService.getInstance().mCallback.onNearByDeviceFound(device, rssi,0,0,0);
                            } else if( Util.isAppIDDevice(adv,(short)0xf18d)) {
                                MeshService.getInstance().mCallback.onNearByDeviceFound(device, rssi,2,0,0);
                            }
                        }
                    }
                }
            }
        }
    }

}
