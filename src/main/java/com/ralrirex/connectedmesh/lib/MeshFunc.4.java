package com.ralrirex.connectedmesh.lib;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.MeshStatusHandler;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.UploadStatus;
import com.ralrirex.connectedmesh.lib.util.Util;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the payload for each mesh configuration opcode and hands it to sendDefaultCommand. Where
 * a mode byte is taken, 0, 1 and 2 pick the no-ack, confirm and ack opcode. Any other mode returns
 * without sending.
 */
public class MeshFunc {

    /**
     * A debug snapshot of one device, whose two lists start empty rather than null.
     */
    public static final class DbgInfo {
        public static final class DbgNeighbor {
            public int index;
            public String address;
            public int level;
            public int rssi;
        }
        public static final class DbgVirtualNode {
            public int index;
            public String vaddr;
        }
        public String deviceName;
        public boolean connected;
        List<DbgNeighbor> neighbors = new ArrayList<>();
        List<DbgVirtualNode> addresses = new ArrayList<>();
    }

    public static final class CompositeRecord {
        public static final class AddressEntry {
            private String address;
            private String vaddr;
        }
        private int index;
        private List<AddressEntry> entries;
        public CompositeRecord() {
            new ArrayList<>();
        }
    }

    public void exitDevice(byte[] whitelistAddr){
        byte[] data = new byte[1];
        data[0] = 0x01;
        sendDefaultCommand(whitelistAddr, (short) 1, (short) 48, data, 1, false, 0);
    }

    /*
    mode: 0 no ack, 1 confirm, 2 ack
     */
    public void deleteDevice(byte[] whitelistAddr, byte deleteReserseFlag, byte mode){
        // The first 4 bytes of MeshService.pwd lead the 5-byte payload, so pwd must hold at least
        // 4 bytes or arraycopy throws.
        byte[] data = new byte[5];
        short conf_op = 0;
        System.arraycopy(MeshService.pwd, 0, data, 0, 4);
        data[4] = deleteReserseFlag;
        if(0 == mode){
            conf_op = 53;
        }else if(1 == mode){
            conf_op = 52;
        }else if(2 == mode){
            conf_op = 54;
        }else{
            return;
        }
        sendDefaultCommand(whitelistAddr, (short) 1, conf_op, data, 5, false, 0);
    }

    public void rebootDevice(byte[] whitelistAddr){
        byte[] data = new byte[4];
        System.arraycopy(MeshService.pwd, 0, data, 0, 4);
        sendDefaultCommand(whitelistAddr, (short) 1, (short) 56, data, 4, false, 0);
    }

    public final void vendorSend(byte[] whitelistAddr, short dst, short vendor_op, byte[] data, boolean is_dst_group, List<Integer> addrs){
        PlLog.d("MeshFunc", "vendorSend " + Util.byte2HexStr(data));
        // A group send with null or empty addrs matches no branch below and sends nothing.
        if(is_dst_group && (null != addrs) && (1 <= addrs.size())){
            if(1 < addrs.size()){
                // Subtracting 32768 in short arithmetic flips bit 15 of the opcode, so 0x0005
                // becomes 0x8005 and 0x8005 becomes 0x0005.
                sendMultiTargetCommand(addrs, (byte) 0, (byte) 1, MeshService.own_vAddr, (short) (vendor_op - 32768), data,
                        (short) (data != null ? data.length : 0));
                return;
            }
            short op = (short) (vendor_op - 32768);
            short len = (short) (data == null ? 0 : data.length);
            // With exactly one target, that address goes out as addr_data instead of as a
            // multi-target command.
            sendDefaultCommand(whitelistAddr, dst, op, data, len, is_dst_group, addrs.get(0).intValue());
            return;
        }
        if(!is_dst_group){
            sendDefaultCommand(whitelistAddr, dst, (short) (vendor_op - 32768), data, (short) (data != null ? data.length : 0), is_dst_group, 0);
        }
    }
    
    public void advancedSceneGet(byte[] whitelistAddr){
        sendDefaultCommand(whitelistAddr, (short) 1, (short) 786, null, 0, false, 0);
    }

    public void advancedSceneControl(byte[] whitelistAddr, byte[] params){
        sendDefaultCommand(whitelistAddr, (short) 1, (short) 788, params, (short) (params == null ? 0 : params.length), false, 0);
    }

    public void advancedSceneGetChanged(byte[] whitelistAddr){
        sendDefaultCommand(whitelistAddr, (short) 1, (short) 809, null, 0, false, 0);
    }
    
    public void lightModeConfigGet(byte[] whitelistAddr){
        sendDefaultCommand(whitelistAddr, (short) 1, (short) 1536, null, 0, false, 0);
    }

    public final void lightModeConfigSet(byte[] whitelistAddr, byte set_config_flag, byte reserved_param, List<DeviceBean.LightSegment> segs, byte mode, boolean is_dst_group, byte addr_data){
        byte[] data = null;
        short conf_op = 0;
        // set_config_flag is compared as a signed byte, so 64 to 127 are rejected while byte
        // values 128 to 255 (negative) pass. Only 2 to 5 segments are accepted.
        if((63 < set_config_flag) || (segs == null) || (2 > segs.size()) || (5 < segs.size())){
            return;
        }
        // The payload is three header bytes plus an 8-byte record per segment, so 3 segments give
        // 27 bytes.
        int len = 8 * segs.size() + 3;
        data = new byte[len];
        data[0] = set_config_flag;
        data[1] = (byte)(segs.size());
        data[2] = reserved_param;
        for(int i = 0;i < segs.size(); i++){
            // Each record is a zero byte, the first 3 uuid bytes, then two zero shorts. Every uuid
            // must hold at least 3 bytes or arraycopy throws.
            data[8 * i + 3] = 0;
            System.arraycopy(segs.get(i).uuid, 0, data, 8 * i + 4, 3);
            Util.short2byte((short) 0, data, 8 * i + 4 + 3);
            Util.short2byte((short) 0, data, 8 * i + 4 + 3 + 2);
        }
        if(0 == mode){
            conf_op = 1538;
        }else if(1 == mode){
            conf_op = 1537;
        }else if(2 == mode){
            conf_op = 1539;
        }else{
            return;
        }
        sendDefaultCommand(whitelistAddr, (short) 1, conf_op, data, (short) len, is_dst_group, addr_data);
    }

    public final void lightModeConfigBytesSet(byte[] whitelistAddr, byte set_config_flag, byte reserved_param, byte[] param, byte mode, boolean is_dst_group, byte addr_data){
        byte[] data = null;
        short conf_op = 0;
        // The raw form accepts 4 to 40 parameter bytes.
        if((63 < set_config_flag) || (param == null) || (4 > param.length) || (40 < param.length)){
            return;
        }
        int len = param.length + 3;
        data = new byte[len];
        data[0] = set_config_flag;
        // Bit 0x40 marks the raw form, and the low bits carry the byte count halved, so 10 bytes
        // give 0x45. An odd length rounds the count down, yet all bytes are still copied.
        data[1] = (byte)(0x40 | (param.length / 2));
        data[2] = reserved_param;
        System.arraycopy(param, 0, data, 3, param.length);
        if(0 == mode){
            conf_op = 1538;
        }else if(1 == mode){
            conf_op = 1537;
        }else if(2 == mode){
            conf_op = 1539;
        }else{
            return;
        }
        sendDefaultCommand(whitelistAddr, (short) 1, conf_op, data, (short) len, is_dst_group, addr_data);
    }
    
    public void lightModeStatusGet(byte[] whitelistAddr){
        sendDefaultCommand(whitelistAddr, (short) 1, (short) 1541, null, 0, false, 0);
    }
    
    public final void lightModeSet(byte[] whitelistAddr, byte execute_flag, byte config_number, byte mode, boolean is_dst_group, byte addr_data){
        short conf_op = 0;
        byte[] data = new byte[2];
        data[0] = execute_flag;
        data[1] = config_number;
        
        if(0 == mode){
            conf_op = 1543;
        }else if(1 == mode){
            conf_op = 1542;
        }else if(2 == mode){
            conf_op = 1544;
        }else{
            return;
        }

        // The static sync flag is raised only around this one send and cleared right after, so
        // later commands go out without it.
        MeshService.useSyncCmd = true;
        sendDefaultCommand(whitelistAddr, (short) 1, conf_op, data, 2, is_dst_group, addr_data);
        MeshService.useSyncCmd = false;
    }

    public final void lightModeListSet(byte[] whitelistAddr, byte mode_id, List<DeviceBean.LightSegment> segs, byte mode, boolean is_dst_group, byte addr_data){
        byte[] data = null;
        short conf_op = 0;
        if((segs == null) || (2 > segs.size()) || (5 < segs.size())){
            return;
        }
        int len = 8 * segs.size() + 3;
        data = new byte[len];
        // Byte 0 is fixed at 0x03 and the mode id sits in byte 2. The segment records match
        // lightModeConfigSet.
        data[0] = 0x03;
        data[1] = (byte)(segs.size());
        data[2] = mode_id;
        for(int i = 0;i < segs.size(); i++){
            data[8 * i + 3] = 0;
            System.arraycopy(segs.get(i).uuid, 0, data, 8 * i + 4, 3);
            Util.short2byte((short) 0, data, 8 * i + 4 + 3);
            Util.short2byte((short) 0, data, 8 * i + 4 + 3 + 2);
        }
        if(0 == mode){
            conf_op = 1543;
        }else if(1 == mode){
            conf_op = 1542;
        }else if(2 == mode){
            conf_op = 1544;
        }else{
            return;
        }
        MeshService.useSyncCmd = true;
        sendDefaultCommand(whitelistAddr, (short) 1, conf_op, data, (short) len, is_dst_group, addr_data);
        MeshService.useSyncCmd = false;
    }
    
    public final void lightModeBytesSet(byte[] whitelistAddr, byte mode_id, byte[] param, byte mode, boolean is_dst_group, byte addr_data){
        byte[] data = null;
        short conf_op = 0;
        if((param == null) || (4 > param.length) || (40 < param.length)){
            return;
        }
        int len = param.length + 3;
        data = new byte[len];
        data[0] = 0x03;
        data[1] = (byte)(0x40 | (param.length / 2));
        data[2] = mode_id;
        System.arraycopy(param, 0, data, 3, param.length);
        if(0 == mode){
            conf_op = 1543;
        }else if(1 == mode){
            conf_op = 1542;
        }else if(2 == mode){
            conf_op = 1544;
        }else{
            return;
        }
        MeshService.useSyncCmd = true;
        sendDefaultCommand(whitelistAddr, (short) 1, conf_op, data, (short) len, is_dst_group, addr_data);
        MeshService.useSyncCmd = false;
    }

    public void meshNameGet(byte[] whitelistAddr){
        sendDefaultCommand(whitelistAddr, (short) 1, (short) 60, null, 0, false, 0);
    }

    /*
    mode: 0 no ack, 1 confirm, 2 ack
     */
    public final void meshNameSet(byte[] whitelistAddr, byte[] mesh_name, byte mode, boolean is_dst_group, int addr_data){
        // mesh_name must not be null, as its length is read for the send.
        short conf_op = 0;
        if(0 == mode){
            conf_op = 62;
        }else if(1 == mode){
            conf_op = 61;
        }else if(2 == mode){
            conf_op = 63;
        }else{
            return;
        }
        sendDefaultCommand(whitelistAddr, (short) 1, conf_op, mesh_name, (short) mesh_name.length, is_dst_group, addr_data);
    }

    public void groupNameGet(byte[] whitelistAddr, byte index){
        byte[] data = new byte[1];
        data[0] = index;
        sendDefaultCommand(whitelistAddr, (short) 1, (short) 70, data, 1, false, 0);
    }

    /*
    mode: 0 no ack, 1 confirm, 2 ack
     */
    public final void groupNameSet(byte[] whitelistAddr, byte group_index, short group_id, byte[] group_name, byte mode){
        // group_name must not be null. The payload is index, 2-byte group id, a length byte, then
        // the name, so "abc" gives 7 bytes. Names over 255 bytes wrap the length byte.
        short conf_op = 0;
        int len = 4 + group_name.length;
        byte[] data = new byte[len];
        data[0] = group_index;
        Util.short2byte(group_id, data, 1);
        data[3] = (byte)group_name.length;
        System.arraycopy(group_name, 0, data, 4, group_name.length);

        // Only the no-ack mode updates the local name store, and it does so before the command is
        // sent. The confirm and ack modes leave the store untouched here.
        if(0 == mode){
            // update the locally kept group name
            GroupNameManagement.getInstance().onGroupNameChanged(group_index & 0xFF, group_id & 0xFFFF, Util.FromUtf8(group_name));
            conf_op = 72;
        }else if(1 == mode){
            conf_op = 71;
        }else if(2 == mode){
            conf_op = 73;
        }else{
            return;
        }
        sendDefaultCommand(whitelistAddr, (short) 1, conf_op, data, (short) len, false, 0);
    }

    public void deviceNameGet(byte[] whitelistAddr){
        sendDefaultCommand(whitelistAddr, (short) 1, (short) 65, null, 0, false, 0);
    }

    /*
    mode: 0 no ack, 1 confirm, 2 ack
     */
    public final void deviceNameSet(byte[] whitelistAddr, byte[] device_name, byte mode, boolean is_dst_group, int addr_data){
        // device_name must not be null, since it is sent whole as the payload.
        short conf_op = 0;
        if(0 == mode){
            conf_op = 67;
        }else if(1 == mode){
            conf_op = 66;
        }else if(2 == mode){
            conf_op = 68;
        }else{
            return;
        }
        sendDefaultCommand(whitelistAddr, (short) 1, conf_op, device_name, (short) device_name.length, is_dst_group, addr_data);
    }

    public void unitNameGet(byte[] whitelistAddr, byte index){
        byte[] data = new byte[1];
        data[0] = index;
        sendDefaultCommand(whitelistAddr, (short) 1, (short) 89, data, 1, false, 0);
    }

    /*
    mode: 0 no ack, 1 confirm, 2 ack
     */
    public final void unitNameSet(byte[] whitelistAddr, int index, byte[] unit_name, byte mode, boolean is_dst_group, byte addr_data){
        // unit_name must not be null. Only the low 8 bits of index are sent.
        short conf_op = 0;
        int len = 1 + unit_name.length;
        byte[] data = new byte[len];
        data[0] = (byte)index;
        System.arraycopy(unit_name, 0, data, 1, unit_name.length);
        if(0 == mode){
            conf_op = 91;
        }else if(1 == mode){
            conf_op = 90;
        }else if(2 == mode){
            conf_op = 92;
        }else{
            return;
        }
        sendDefaultCommand(whitelistAddr, (short) 1, conf_op, data, (short) len, is_dst_group, addr_data);
    }
    
    public void groupGet(byte[] whitelistAddr, byte group_index){
        byte[] data = new byte[1];
        data[0] = group_index;
        sendDefaultCommand(whitelistAddr, (short) 1, (short) 16, data, 1, false, 0);
    }

    public final void groupSet(byte[] whitelistAddr, short subscribe_addr, byte[] group_name, byte mode){
        short conf_op = 0;
        byte[] data = new byte[32 + 2];
        // A null group_name sends nothing.
        if(group_name != null){
            PlLog.d("MeshFunc", "groupSet");
            if(0 == mode){
                conf_op = 18;
            }else if(1 == mode){
                conf_op = 17;
            }else if(2 == mode){
                conf_op = 19;
            }else{
                return;
            }
            // Exactly 32 name bytes are copied, so a group_name shorter than 32 throws and a
            // longer one is cut to 32.
            System.arraycopy(group_name, 0, data, 0,  32);
            Util.short2byte(subscribe_addr, data, 32);
            sendDefaultCommand(whitelistAddr, (short) 1, conf_op, data, 34, false, 0);
        }
    }

    public final void groupAddDel(byte[] dst, short subscribe_addr, byte group_index, boolean group_add, byte mode){
        short conf_op = 0;
        byte[] data = new byte[3];
        PlLog.d("MeshFunc", "groupAddDel " + group_index);
        if(group_add){
            if(0 == mode){
                conf_op = 23;
            }else if(1 == mode){
                conf_op = 22;
            }else if(2 == mode){
                conf_op = 24;
            }else{
                return;
            }
        }else{
            if(0 == mode){
                conf_op = 27;
            }else if(1 == mode){
                conf_op = 26;
            }else if(2 == mode){
                conf_op = 28;
            }else{
                return;
            }
        }
        data[0] = group_index;
        Util.short2byte(subscribe_addr, data, 1);
        sendDefaultCommand(dst, (short) 1, conf_op, data, 3, false, 0);
        //如果有无确认删除组，则模拟删除
        if((dst != null) && (dst.length >= 4)){
            if((Util.byte_equal(dst, MeshService.broadcast_addr, 0, 4)) && (27 == conf_op)) {
                groupDelUnackLocalHandler(subscribe_addr, group_index & 0xFF);
            }
        }
    }

    public final void sceneStore(byte[] whitelistAddr, short dst, byte scene_id, int unicast_addr_min, short group_addr, boolean store, byte mode, boolean is_dst_group, int addr_data){
        short conf_op = 0;
        int len = 7;
        byte[] data = new byte[7];
        data[0] = scene_id;
        if(store){
            if(0 == mode) {
                conf_op = 771;
            }else if(1 == mode) {
                conf_op = 770;
            }else if(2 == mode) {
                conf_op = 772;
            }else{
                return;
            }
            // The store payload is the scene id, the 4-byte lowest unicast address and the 2-byte
            // group address.
            Util.int2byte(unicast_addr_min, data, 1);
            Util.short2byte(group_addr, data, 5);
        }else{
            // Recall and delete send only the scene id, and the other 6 allocated bytes are not
            // sent.
            len = 1;
            if(0 == mode) {
                conf_op = 775;
            }else if(1 == mode) {
                conf_op = 774;
            }else if(2 == mode) {
                conf_op = 776;
            }else{
                return;
            }
        }
        sendDefaultCommand(whitelistAddr, dst, conf_op, data, (short) len, is_dst_group, addr_data);
    }
    
    public final void sceneStoreWithParameter(byte[] whitelistAddr, short dst, byte scene_index, short device_type, byte[] param, int unicast_addr_min, short group_addr, byte mode, boolean is_dst_group, int addr_data){
        short conf_op = 0;
        int index = 9;
        if(null == param){
            return;
        }
        // The buffer holds param plus 9, which covers the longest fixed layout: index, 2-byte
        // type, 6 state bytes and 6 address bytes.
        byte[] data = new byte[param.length + 9];
        data[0] = scene_index;
        Util.short2byte(device_type, data, 1);
        // Types 2, 3, 4 and 5 copy the first 1, 2 or 6 param bytes after the type, and extra param
        // bytes are ignored. Other types put nothing there.
        if(2 == device_type){
            if(1 > param.length) {
                PlLog.d("MeshFunc", "sceneStoreWithParameter onoff err " + param.length);
                return;
            }
            data[3] = param[0];
            index = 4;
        }else if(3 == device_type){
            if(2 > param.length){
                PlLog.d("MeshFunc", "sceneStoreWithParameter level err " + param.length);
                return;
            }
            System.arraycopy(param, 0, data, 3,  2);
            index = 5;
        }else if((4 == device_type) || (5 == device_type)){
            if(6 > param.length) {
                PlLog.d("MeshFunc", "sceneStoreWithParameter ctl hsl err " + param.length);
                return;
            }
            System.arraycopy(param, 0, data, 3,  6);
        }else{
            index = 3;
        }
        // Types 0x8000 and above, read unsigned, append the whole param instead of the 6 address
        // bytes. For example, type 3 with a 2-byte param ends at 5 + 6 = 11, the full buffer. A
        // vendor type with 5 bytes sends 3 + 5 = 8 of its 14 bytes.
        if(32768 <= (device_type & 0xFFFF)) {
            System.arraycopy(param, 0, data, index, param.length);
            index += param.length;
        }else{
            Util.int2byte(unicast_addr_min, data, index);
            Util.short2byte(group_addr, data, index + 4);
            index += 6;
        }

        if(0 == mode) {
            conf_op = 799;
        }else if(1 == mode) {
            conf_op = 798;
        }else if(2 == mode) {
            conf_op = 800;
        }else{
            return;
        }
        PlLog.d("MeshFunc", "sceneStoreWithParameter " + index + " " + Util.byte2HexStr(data, 0, index));
        // Only the first index bytes of data are sent.
        sendDefaultCommand(whitelistAddr, dst, conf_op, data, (short) index, is_dst_group, addr_data);
    }

    public final void sceneGetWithParameter(byte[] whitelistAddr, short dst, boolean is_dst_group, int addr_data){
        sendDefaultCommand(whitelistAddr, dst, (short) 768, null, 0, is_dst_group, addr_data);
    }

    public final void sendValueCmd(byte[] whitelistAddr, short dst, int value, boolean addr_flag, int addr_data){
        // values above one byte are sent without a parameter
        if(255 < value){
            sendDefaultCommand(whitelistAddr, dst, (short) 778, null, 0, addr_flag, addr_data);
            return;
        }
        // Negative values pass the check above, and only their low byte is sent.
        byte[] data = new byte[1];
        data[0] = (byte) value;
        sendDefaultCommand(whitelistAddr, dst, (short) 778, data, 1, addr_flag, addr_data);
    }
    
    public final void sendMultiControl(byte[] whitelistAddr, short dst, byte unicast_addr, int unicast_addr_min, int addr_data, boolean rgb_flag, byte mode, boolean confirm, List<Integer> addrs, byte[] color){
        // The payload is unicast_addr, the 4-byte lowest unicast address, then addr_data cut to 16
        // bits.
        byte[] data = new byte[7];
        short conf_op = 0;
        data[0] = unicast_addr;
        Util.int2byte(unicast_addr_min, data, 1);
        Util.short2byte((short) addr_data, data, 5);
        if(rgb_flag){
            if(0 == mode){
                conf_op = 784;
            }else if(1 == mode){
                conf_op = 783;
            }else if(2 == mode){
                conf_op = 785;
            }else{
                return;
            }
        }else{
            if(0 == mode){
                conf_op = 780;
            }else if(1 == mode){
                conf_op = 779;
            }else if(2 == mode){
                conf_op = 781;
            }else{
                return;
            }
        }
        MeshService.useSyncCmd = true;
        // The packed single-command form is used only with a non-empty, even-length color and
        // either confirm set or a 6-byte whitelist address. Anything else falls through to the
        // per-target sends below.
        if((null != color) && (0 < color.length) && (0 == (color.length % 2)) && (((false == confirm) && (null != whitelistAddr) && (6 == whitelistAddr.length)) || (true == confirm))) {
            // This is a fixed 207-byte scratch buffer. Content past it throws
            // ArrayIndexOutOfBoundsException, and copyOf trims the result to the bytes actually
            // written.
            byte[] test = new byte[207];

            // The header is 0x0A, 0x01, the 2-byte opcode and the 7 data bytes. After it come
            // entries, each a length byte (type byte plus values), a type byte and the values.
            test[0] = (byte) 0x0A;
            test[1] = 0x01;
            Util.short2byte(conf_op, test, 2);
            System.arraycopy(data, 0, test, 4, data.length);
            int index = 4 + data.length;
            // With confirm set but null or empty addrs, no target entry is written and only the
            // color entry follows the header.
            if((true == confirm) && (null != addrs) && (1 <= addrs.size())){
                // Type 3 lists the target addresses, one byte each, keeping only their low 8 bits.
                // Three targets and a 4-byte color give 11 + 5 + 6 = 22 bytes.
                test[index++] = (byte)(addrs.size() + 1);
                test[index++] = 3;
                for(int i = 0; i < addrs.size(); i++){
                    test[index++] = (byte) addrs.get(i).intValue();
                }
            }else if(false == confirm){
                // Type 2 carries the 6-byte whitelist address and the 2-byte dst, so its length
                // byte is 9.
                test[index++] = (byte)9;
                test[index++] = 2;
                System.arraycopy(whitelistAddr, 0, test, index,  6);
                index += 6;
                Util.short2byte(dst, test, index);
                index += 2;
            }
            test[index++] = (byte)(color.length + 1);
            test[index++] = 8;
            System.arraycopy(color, 0, test, index,  color.length);
            index += color.length;
            MeshService.getInstance().oneCmdMultiControl(Arrays.copyOf(test, index));
        } else if((true == confirm) && (null != addrs) && (1 <= addrs.size())){
            if(1 < addrs.size()){
                // Several targets go out as one multi-target command, and no local status is
                // dispatched for them.
                sendMultiTargetCommand(addrs, (byte) 0, (byte) 1, MeshService.own_vAddr, conf_op, data, (short) 7);
            }else{
                sendDefaultCommand(whitelistAddr, dst, conf_op, data, 7, confirm, addrs.get(0).intValue());
                // Status is mirrored locally right after sending, through UploadStatus or
                // MeshStatusHandler depending on getlibCaclStatus.
                if(!MeshService.getInstance().getlibCaclStatus()) {
                    UploadStatus.getInstance().dispatchStatus(whitelistAddr, dst, conf_op, data, mode, confirm, addrs.get(0).byteValue());
                }else{
                    MeshStatusHandler.getInstance().handleMessage(whitelistAddr, dst, conf_op, data, mode, confirm, addrs.get(0).byteValue());
                }
            }
        }else if(false == confirm){
            sendDefaultCommand(whitelistAddr, dst, conf_op, data, 7, confirm, 0);
            if(!MeshService.getInstance().getlibCaclStatus()) {
                UploadStatus.getInstance().dispatchStatus(whitelistAddr, dst, conf_op, data, mode, confirm, (byte) 0);
            }else{
                MeshStatusHandler.getInstance().handleMessage(whitelistAddr, dst, conf_op, data, mode, confirm, (byte) 0);
            }
        }
        MeshService.useSyncCmd = false;
    }

    public final void sendSyncControl(byte[] whitelistAddr, short dst, byte unicast_addr, int unicast_addr_min, int addr_data, boolean rgb_flag, byte mode, boolean confirm, byte addr){
        byte[] data = new byte[7];
        short conf_op = 0;
        data[0] = unicast_addr;
        Util.int2byte(unicast_addr_min, data, 1);
        Util.short2byte((short) addr_data, data, 5);
        if(0 == mode){
            conf_op = 795;
        }else if(1 == mode){
            conf_op = 794;
        }else if(2 == mode){
            conf_op = 796;
        }else{
            return;
        }
        MeshService.useSyncCmd = true;
        sendDefaultCommand(whitelistAddr, dst, conf_op, data, 7, confirm, addr);
        MeshService.useSyncCmd = false;
    }

    public final void syncConfigSet(byte[] whitelistAddr, short dst, byte sync_number, boolean enable, short value, byte mode, boolean confirm, int addr){
        byte[] data = new byte[4];
        short conf_op = 0;
        data[0] = sync_number;
        data[1] = enable ? (byte) 1 : (byte) 0;
        Util.short2byte(value, data, 2);

        if(0 == mode){
            conf_op = 1106;
        }else if(1 == mode){
            conf_op = 1105;
        }else if(2 == mode){
            conf_op = 1107;
        }else{
            return;
        }

        // Only the low 8 bits of addr are passed on, and syncEnableSet and syncInset do the same.
        sendDefaultCommand(whitelistAddr, dst, conf_op, data, 4, confirm, (byte) addr);
    }

    public final void syncEnableSet(byte[] whitelistAddr, short dst, byte sync_number, boolean enable, byte mode, boolean confirm, int addr){
        byte[] data = new byte[2];
        short conf_op = 0;
        data[0] = sync_number;
        data[1] = enable ? (byte) 1 : (byte) 0;

        if(0 == mode){
            conf_op = 1110;
        }else if(1 == mode){
            conf_op = 1109;
        }else if(2 == mode){
            conf_op = 1111;
        }else{
            return;
        }

        sendDefaultCommand(whitelistAddr, dst, conf_op, data, 2, confirm, (byte) addr);
    }

    public final void syncInset(byte[] whitelistAddr, short dst, byte remote_control_number, short repeat_control_time, byte mode, boolean confirm, int addr){
        byte[] data = new byte[3];
        short conf_op = 0;
        data[0] = remote_control_number;
        Util.short2byte(repeat_control_time, data, 1);

        if(0 == mode){
            conf_op = 1113;
        }else if(1 == mode){
            conf_op = 1112;
        }else if(2 == mode){
            conf_op = 1114;
        }else{
            return;
        }

        sendDefaultCommand(whitelistAddr, dst, conf_op, data, 3, confirm, (byte) addr);
    }
}
