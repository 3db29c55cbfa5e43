package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.MeshStatusHandler;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

public class MeshService extends Service{
    private static final String TAG = MeshService.class.getSimpleName();

    public class LocalBinder extends Binder {
        private MeshService meshService = MeshService.this;
        public MeshService getMesh() {
            return meshService;
        }
    }

    public static final byte[] broadcast_addr = {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};
    public static byte[] own_vAddr = new byte[]{(byte)0xff, (byte)0xff, (byte)0xff, (byte)0x80};
    public static boolean libClearList = true;
    public static boolean libCaclStatus = true;

    public MeshCallback mCallback;
    private Context context;
    private boolean commandAllowed = true;
    public Handler mHandler = new Handler();
    private Runnable discoverableTimeoutTask;
    private boolean discoverableStopped;
    Runnable exitTask;

    public int oneCmdMultiControl(byte[] data){
        // A data block longer than 198 bytes overruns the 207-byte buffer (9 header bytes plus
        // data) and throws.
        byte[] realData = new byte[32 + 5 + 170];
        int status;
        if (isReady() && data != null)
        {
            // Leading byte 0x03 is what sets this apart from multiControl, which sends the same
            // frame with 0x04.
            realData[0] = (byte)(0x03);
            realData[1] = (byte)(0x07);
            realData[2] = (byte)(0x00);
            realData[3] = (byte)(0x00);
            realData[4] = (byte)(0x01);

            // Bytes 5..8 carry this node's own virtual address as the sender.
            System.arraycopy(own_vAddr, 0, realData, 5, 4);

            System.arraycopy(data, 0, realData, 9, data.length);

            // PL_OK only reflects readiness and a non-null argument; the result of
            // API_send_profile_data is not checked.
            status = Util.PL_OK;

            // Frame length is the 9 header bytes plus the data, e.g. 4 data bytes give 13.
            int realLen = data.length;
            realLen += 9;

            this.API_send_profile_data(broadcast_addr, realData, (short)realLen);

            // The frame is also dispatched locally, shifted by the same 6 bytes
            // API_send_profile_data puts in front, so the local copy has the broadcast layout; 13
            // bytes become 19.
            byte test[]  = new byte[32 + 5 + 170 + 6];

            System.arraycopy(realData, 0, test, 6, realLen);

            MeshFunc.getInstance().dispatchPacket((byte)0x00, test, (short)(realLen + 6), false);
        }
        else
        {
            status = Util.PL_MESH_NOT_JOINED;
        }

        return status;
    }

    public int multiControl(byte[] data){
        byte[] realData = new byte[32 + 5 + 170];
        int status;
        if (isReady() && data != null)
        {
            // Same frame as oneCmdMultiControl apart from this leading 0x04.
            realData[0] = (byte)(0x04);
            realData[1] = (byte)(0x07);
            realData[2] = (byte)(0x00);
            realData[3] = (byte)(0x00);
            realData[4] = (byte)(0x01);

            System.arraycopy(own_vAddr, 0, realData, 5, 4);

            System.arraycopy(data, 0, realData, 9, data.length);

            status = Util.PL_OK;

            // Frame length is the 9 header bytes plus the data.
            int realLen = data.length;
            realLen += 9;

            this.API_send_profile_data(broadcast_addr, realData, (short)realLen);

            // mesh publish
            byte test[]  = new byte[32 + 5 + 170 + 6];

            System.arraycopy(realData, 0, test, 6, realLen);

            MeshFunc.getInstance().dispatchPacket((byte)0x00, test, (short)(realLen + 6), false);
        }
        else
        {
            status = Util.PL_MESH_NOT_JOINED;
        }

        return status;
    }

    public int getBatterCache(byte[] dst){
        // As in the other getters here, the status only reports whether the mesh is ready, not
        // whether the device answered.
        int status = Util.PL_OK;
        boolean isGroup = false;
        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc.getInstance().getBatterCache(dst, isGroup, (byte)0);
        }

        return status;
    }

    public int get3rdBtaddr(byte[] dst){
        int status = Util.PL_OK;
        boolean isGroup = false;
        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc.getInstance().get3rdBtaddr(dst, isGroup, (byte)0);
        }

        return status;
    }

    public int set3rdBtaddr(byte[] dst, byte[] addr){
        int status = Util.PL_OK;
        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            boolean isGroup = false;
            MeshFunc meshFunc = MeshFunc.getInstance();

            byte[] payload = new byte[7];
            int payload_len = 0;

            // Only a 6-byte address is sent; any other length sends nothing yet still returns
            // PL_OK.
            if (addr != null && 6 == addr.length)
            {
                System.arraycopy(addr, 0, payload, payload_len, 6);
                payload_len += 6;
                // The 7th payload byte is always 3.
                payload[payload_len] = 3;
                payload_len += 1;
                meshFunc.sendCommand96(dst, (short)1, (short)111, payload, (short)payload_len, isGroup, 0);
            }
        }

        return status;
    }

    public int startRemoteBeacon(byte[] dst, byte stopTime, short eventId, byte[] data)
    {
        int status = Util.PL_OK;
        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            boolean isGroup = false;
            MeshFunc meshFunc = MeshFunc.getInstance();

            // Null or empty data sends nothing but still returns PL_OK.
            if (data != null && 0 != data.length)
            {
                int payload_len = 0;
                // Payload layout: stopTime (1), eventId (2), then the data, so 5 data bytes give
                // 8.
                byte[] payload = new byte[data.length + 3] ;

                payload[0] = stopTime;
                payload_len += 1;

                Util.short2byte(eventId, payload, payload_len);
                payload_len += 2;

                System.arraycopy(data, 0, payload, payload_len, data.length);
                payload_len += data.length;

                meshFunc.sendCommand96(dst, (short)1, (short)113, payload, (short)payload_len, isGroup, 0);
            }
        }

        return status;
    }

    public int getMeshBeacon(byte[] dst)
    {
        int status = Util.PL_OK;
        boolean isGroup = false;
        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc.getInstance().getMeshBeacon(dst, isGroup, (byte)0);
        }

        return status;
    }

    public int setMeshBeacon(byte[] dst, byte stopTime, short eventId, byte beacon_mode, byte[] ts, byte[] payload, byte repeat_cnt)
    {
        int status = Util.PL_OK;
        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            boolean isGroup = false;
            MeshFunc meshFunc = MeshFunc.getInstance();
            byte[] data = new byte[200];
            int data_len = 0;
            // Without a ts block only the 1-byte stopTime is sent, under the same command 118.
            if (ts == null || ts.length == 0)
            {
                data = new byte[] {stopTime};
                data_len += 1;
                meshFunc.sendCommand96(dst, (short)1, (short)118, data, (short)data_len, isGroup, 0);
            }
            else if (payload != null && payload.length % 4 == 0 && 40 >= payload.length && 31 >= ts.length)
            {
                data[0] = stopTime;
                Util.short2byte(eventId, data, 1);
                data[3] = beacon_mode;

                // Offset 4 holds the real ts length; unused ts bytes up to offset 35 stay zero.
                data[4] = (byte)ts.length;
                System.arraycopy(ts, 0, data, 5, ts.length);

                // fixed layout: ts field holds up to 31 bytes, payload up to 40 bytes
                data[36] = repeat_cnt;
                // Payload length is counted in 4-byte words, e.g. 12 bytes are stored as 3.
                data[37] = (byte)(payload.length / 4);

                System.arraycopy(payload, 0, data, 38, payload.length);
                // Always 78 bytes (38 fixed bytes plus the 40-byte payload area), whatever the
                // real payload length.
                data_len = 78;
                meshFunc.sendCommand96(dst, (short)1, (short)118, data, (short)data_len, isGroup, 0);
            }
        }

        return status;
    }

    public int setReconfigKeepSetting(byte[] dst)
    {
        int status = Util.PL_OK;
        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            boolean isGroup = false;
            MeshFunc meshFunc = MeshFunc.getInstance();

            // Command 120 carries no payload.
            meshFunc.sendCommand96(dst, (short)1, (short)120, null, (short)0, isGroup, 0);
        }

        return status;
    }

    public int getIpInfo(byte[] dst)
    {
        int status = Util.PL_OK;

        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            meshFunc.getIpInfo(dst);
        }

        return status;
    }

    public int getIpSetting(byte[] dst)
    {
        int status = Util.PL_OK;

        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            meshFunc.getIpSetting(dst);
        }

        return status;
    }

    public int setIpDHCP(byte[] dst, byte enable)
    {
        int status = Util.PL_OK;

        if (!isReady())
        {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            meshFunc.setIpDHCP(dst, enable);
        }

        return status;
    }

    public int setIpStatic(byte[] dst, byte[] ip_adrs, byte enable)
    {
        int status = Util.PL_OK;

        if (!isReady())
        {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            meshFunc.setIpStatic(dst, ip_adrs, enable);
        }

        return status;
    }

    public int channelOnoffSet(byte ep, byte value, byte[] dst)
    {
        int status = Util.PL_OK;

        if (!isReady())
        {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            meshFunc.channelOnoffSet(ep, value, dst);
        }

        return status;
    }

    public int channelLevelDeltaSet(int level, byte ep, byte[] dst)
    {
        int status = Util.PL_OK;

        if (!isReady())
        {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            meshFunc.channelLevelDeltaSet(level, ep, dst);
        }

        return status;
    }

    public int channelTemperatureDeltaSet(int temperature, byte ep, byte[] dst)
    {
        int status = Util.PL_OK;

        if (!isReady())
        {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            meshFunc.channelTemperatureDeltaSet(temperature, ep, dst);
        }

        return status;
    }

    public int channelSceneRecall(byte ep, byte scene, byte[] dst)
    {
        int status = Util.PL_OK;

        if (!isReady())
        {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            meshFunc.channelSceneRecall(ep, scene, dst);
        }

        return status;
    }

    public int channelVendorSend(byte ep, short event, byte[] parm, byte[] dst)
    {
        int status = Util.PL_OK;

        if (!isReady())
        {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            // A null parm is sent as an empty payload.
            int payloadLen = (parm == null) ? 0 :parm.length;
            // Subtracting 0x8000 as a short flips the top bit: 0x8005 becomes 0x0005 and 0x0005
            // becomes 0x8005.
            event = (short)(event - (short)0x8000);

            meshFunc.sendVendorCommand(ep, event, parm, payloadLen, dst);
        }

        return status;
    }

    /**
     * Like the other setDevice methods below, this updates only the locally cached DeviceBean and
     * sends nothing; false means the mac is unknown.
     */
    public boolean setDeviceOnoff(String mac, int unit, byte onoff)
    {
        byte[] data = new byte[1];
        short unitmask = genUnitMask(unit);

        data[0] = onoff;

        return setDeviceStatus(mac, unitmask, 2, data);
    }

    public boolean setDeviceLevel(String mac, int unit, int level)
    {
        byte[] data = new byte[2];
        short unitmask = genUnitMask(unit);

        Util.short2byte((short)level, data, 0);

        return setDeviceStatus(mac, unitmask, 3, data);
    }

    public boolean setDeviceCtl(String mac, int unit, int temperature, int detaUV)
    {
        byte[] data = new byte[6];
        short unitmask = genUnitMask(unit);

        Util.short2byte((short)temperature, data, 0);
        Util.short2byte((short)detaUV, data, 2);
        Util.short2byte((short)0, data, 4);

        return setDeviceStatus(mac, unitmask, 4, data);
    }

    public boolean setDeviceHsl(String mac, int unit, int lightness, int hue, int saturation)
    {
        byte[] data = new byte[6];
        short unitmask = genUnitMask(unit);

        Util.short2byte((short)lightness, data, 0);
        Util.short2byte((short)hue, data, 2);
        Util.short2byte((short)saturation, data, 4);

        return setDeviceStatus(mac, unitmask, 5, data);
    }


    public void setGroupOnoff(int dstAddr, byte onoff){
        List<Integer> vaddrs = new ArrayList<Integer>();
        byte data[] = new byte[1];

        data[0] = onoff;
        vaddrs.add(dstAddr);

        MeshStatusHandler.getInstance().handleMultiControl(vaddrs, (short)0, data);
    }

    public boolean setDeviceSceneToggle(String mac, int unit, short scene_toggle)
    {
        DeviceBean dev = getDeviceByMac(mac);

        // A negative unit passes this check and makes get() throw.
        if (dev == null || dev.unitInfoList.size() <= unit) {
            PlLog.d(TAG, "setDeviceSceneToggleStatus not found " + mac);
            return false;
        }

        dev.unitInfoList.get(unit).sceneToggle = scene_toggle;

        return true;
    }

    public short getDeviceSceneToggle(String mac, int unit)
    {
        DeviceBean dev = getDeviceByMac(mac);

        if (dev == null || dev.unitInfoList.size() <= unit) {
            PlLog.d(TAG, "getDeviceSceneToggle not found " + mac);
            return -1;
        }

        return dev.unitInfoList.get(unit).sceneToggle;
    }

    // functionId: 2 onoff, 3 level, 4 ctl, 5 hsl
    private boolean setDeviceStatus(String mac, short unitmask, int functionId, byte[] value)
    {
        DeviceBean dev = getDeviceByMac(mac);

        if (dev == null) {
            PlLog.d(TAG, "setDeviceStatus not found " + mac);
            return false;
        }

        switch(functionId)
        {
            case 2:

                if (value == null || value.length == 0)
                {
                    PlLog.d(TAG, "setDeviceStatus len err " + functionId);
                    return false;
                }

                for (int i = 0; i < dev.unitInfoList.size(); i++)
                {
                    if (Util.isBitSet(unitmask, i))
                    {
                        // Only the first value byte counts; any non-zero value means on.
                        dev.unitInfoList.get(i).onoff = value[0] == 0 ? false : true;
                    }
                }

                break;

            case 3:
            {
                if (value == null || 2 > value.length)
                {
                    PlLog.d(TAG, "setDeviceStatus len err " + functionId);
                    return false;
                }

                int level = Util.byte2short2int(value, 0);

                for (int i = 0; i < dev.unitInfoList.size(); i++)
                {
                    if (Util.isBitSet(unitmask, i))
                    {
                        // A level of 0 only turns the unit off and keeps the last non-zero level
                        // and lightness, so a later on restores them.
                        dev.unitInfoList.get(i).level = level == 0 ? dev.unitInfoList.get(i).level : level;
                        dev.unitInfoList.get(i).ctl.lightness = level == 0 ? dev.unitInfoList.get(i).ctl.lightness : level;
                        dev.unitInfoList.get(i).hsl.lightness = level == 0 ? dev.unitInfoList.get(i).hsl.lightness : level;
                        dev.unitInfoList.get(i).onoff = level == 0 ? false : true;

                        PlLog.d(TAG, mac + "#" + i + ", setDeviceStatus level " + level);
                    }
                }
            }
                break;

            case 4:
            {
                if (value == null || 6 > value.length)
                {
                    PlLog.d(TAG, "setDeviceStatus len err " + functionId);
                    return false;
                }

                int lightness = Util.byte2short2int(value, 0);
                int temperature = Util.byte2short2int(value, 2);
                int deltaUV = Util.byte2short2int(value, 4);

                for (int i = 0; i < dev.unitInfoList.size(); i++)
                {
                    if (Util.isBitSet(unitmask, i))
                    {
                        dev.unitInfoList.get(i).functionId = 4;
                        // Zero lightness leaves the stored lightness unchanged but still turns the
                        // unit off; temperature and deltaUv are always overwritten.
                        dev.unitInfoList.get(i).level = lightness == 0 ? dev.unitInfoList.get(i).level : lightness;
                        dev.unitInfoList.get(i).ctl.lightness = lightness == 0 ? dev.unitInfoList.get(i).ctl.lightness : lightness;
                        dev.unitInfoList.get(i).ctl.temperature = temperature;
                        dev.unitInfoList.get(i).ctl.deltaUv = deltaUV;
                        dev.unitInfoList.get(i).onoff = lightness == 0 ? false : true;

                        PlLog.d(TAG, mac + "#" + i + ", setDeviceStatus ctl " + lightness + ", " + temperature);
                    }
                }
            }
            break;

            case 5:
            {
                if (value == null || 6 > value.length)
                {
                    PlLog.d(TAG, "setDeviceStatus len err " + functionId);
                    return false;
                }

                int lightness = Util.byte2short2int(value, 0);
                int hue = Util.byte2short2int(value, 2);
                int saturation = Util.byte2short2int(value, 4);

                for (int i = 0; i < dev.unitInfoList.size(); i++)
                {
                    if (Util.isBitSet(unitmask, i))
                    {
                        dev.unitInfoList.get(i).functionId = 5;
                        // Same rule as ctl: zero lightness keeps the old lightness, hue and
                        // saturation are always overwritten.
                        dev.unitInfoList.get(i).level = lightness == 0 ? dev.unitInfoList.get(i).level : lightness;
                        dev.unitInfoList.get(i).hsl.lightness = lightness == 0 ? dev.unitInfoList.get(i).hsl.lightness : lightness;
                        dev.unitInfoList.get(i).hsl.hue = hue;
                        dev.unitInfoList.get(i).hsl.saturation = saturation;

                        dev.unitInfoList.get(i).onoff = lightness == 0 ? false : true;

                        PlLog.d(TAG, mac + "#" + i + ", setDeviceStatus hsl " + lightness + ", " + hue + ", " + saturation);
                    }
                }
            }
            break;

            default:
                // An unknown functionId changes nothing but still returns true.
                PlLog.d(TAG, "setDeviceStatus unHandled " + functionId);
                break;
        }

        return true;
    }

    public short genUnitMask(int unit)
    {
        short unitmask = 0;

        // high bit set: the value already is a unit mask
        if ((unit & 0x80000000) == 0)
        {
            // unit 3 gives 0x0008; units 16 and above fall outside the short and give 0.
            unitmask |= 1 << unit;
        }
        else
        {
            // Only the low 16 bits survive, e.g. 0x80000005 becomes the mask 0x0005.
            unitmask = (short)unit;
        }

        return unitmask;
    }


    public void init(boolean isBtEnabled, int power_level){

    }

    public void setDataTransmitByBLE(boolean onbool){
        commandAllowed = onbool;
        Log.e(TAG, "setDataTransmitByBLE " + onbool);
    }

    public void appLayerRecvData(byte[] data)
    {
        MeshCommon.getInstance().processReceivedData(data, null);
    }

    public void setlibClearList(boolean onbool){
        libClearList = onbool;
    }

    public boolean getlibCaclStatus(){
        return libCaclStatus;
    }

    public void setlibCaclStatus(boolean onbool){
        libCaclStatus = onbool;
    }

    public void groupNameManagementEnable(boolean enable)
    {
        GroupNameManagement.getInstance().group_management_enable = enable;
    }

    public void groupNameManagementClear(String groupname)
    {
        GroupNameManagement.getInstance().clearMeshGroupNameInfo(groupname);
    }

    public void groupNameManagementClear(String groupname, int gid)
    {
        GroupNameManagement.getInstance().clearMeshGroupNameInfo(groupname, gid);
    }

    public GroupNameManagement.MeshGroupNameInfo groupNameManagementGet(String groupname)
    {
        return GroupNameManagement.getInstance().getMeshGroupNameInfo(groupname);
    }

    public boolean API_send_profile_data(byte[] mesh_addr, byte[] data, short length) {
        // length must not exceed data.length or the copy throws.
        if (isReady() && mesh_addr != null && !isInvalidAddress(mesh_addr, 4) && data != null) {
            // Frame is 6 header bytes plus the data, e.g. length 13 gives 19 bytes.
            byte[] local_cmd = new byte[length + 6];
            // header: cmd id, mesh address (4), profile marker
            local_cmd[0] = (byte)0x03;
            System.arraycopy(mesh_addr, 0, local_cmd, 1, 4);
            local_cmd[5] = (byte)0x20;
            System.arraycopy(data, 0, local_cmd, 6, length);
            sendMeshData(local_cmd);

            return true;
        }

        Log.e(TAG, "API_send_profile_data fail");
        return false;
    }

    public boolean API_send_btmac_profile_data(byte[] loc_mac, byte[] data, short length) {
        if (isReady() && loc_mac != null && !isInvalidAddress(loc_mac, 6) && data != null) {
            String val = Util.byte2HexStr(loc_mac) + " " + Util.byte2HexStr(data, 0, length);
            PlLog.d(TAG, "API_send_btmac_profile_data " + val);
            // Frame is 13 header bytes plus the data; the target is carried as a 6-byte MAC behind
            // the broadcast address.
            byte[] local_cmd = new byte[length + 13];

            // header: cmd id, broadcast address (4), bt mac marker, bt mac (6), profile marker
            local_cmd[0] = (byte)0x03;

            System.arraycopy(broadcast_addr, 0, local_cmd, 1, 4);
            local_cmd[5] = (byte)0x14;
            System.arraycopy(loc_mac, 0, local_cmd, 6, 6);
            local_cmd[12] = (byte)0x20;
            System.arraycopy(data, 0, local_cmd, 13, length);

            sendMeshData(local_cmd);

            return true;
        }

        Log.e(TAG, "API_send_btmac_profile_data fail");
        return false;
    }

    public int getParentVaddr() {
        int myVaddr = Util.byte2int(own_vAddr);

        // With bit 1 set (as Util.isBitSet counts bits) the parent is the same address with that
        // bit cleared.
        if (Util.isBitSet(myVaddr, 1))
        {
            int parent = Util.clearBit(myVaddr, 1);

            return parent;
        }

        // keep every 2-bit level up to the last non-empty one, minus that last level
        int mask = 0;
        // The address is read as up to 16 levels of 2 bits each, lowest level first, ending at the
        // first empty level. For 0x25 the levels are 01, 01, 10, then 00, so the mask grows to
        // 0x3F, drops the top level to 0x0F, and the parent is 0x05.
        for (int i = 0; i < 16; i++)
        {
            int shift = 2*i;
            int row = (myVaddr >> shift) & 0x03;

            if (0 == row)
            {
                // If level 0 is already empty the shift count is -2, which Java reduces to 30, so
                // mask stays 0 and the parent is 0.
                mask &= ~(0x03 << (2*(i-1)));
                break;
            }
            else
            {
                mask |= (0x03 << shift);
            }

        }

        // When all 16 levels are non-zero the mask stays all ones and the parent equals the own
        // address.
        int parent = myVaddr & mask;

        return parent;
    }




    private static IntentFilter createBluetoothStateFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    private void checkLocationMode() {
        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        int locationMode;
        try {
            // LOCATION_MODE is read first; the provider check is only the fallback when the
            // setting is missing.
            locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();

            locationMode = 0;
            // In the fallback, 1 means GPS or network location is enabled, 0 that neither is.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationMode = 1;
            }
        }

        // Clearing the flag first lets only one discoverable timeout be posted per stop, and only
        // while a callback is registered.
        if (discoverableStopped && mCallback != null) {
            discoverableStopped = false;
            mHandler.postDelayed(discoverableTimeoutTask, 300);
            PlLog.d(TAG, "gps " + locationMode);
        }
    }

    final void postLocationTimeout() {
        // Removing first leaves a single pending exitTask, so each call restarts the 5-second
        // countdown rather than adding another.
        mHandler.removeCallbacks(exitTask);
        mHandler.postDelayed(exitTask, 5000);
    }
}
