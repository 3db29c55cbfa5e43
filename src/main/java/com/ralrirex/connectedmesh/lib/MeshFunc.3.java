package com.ralrirex.connectedmesh.lib;

import com.ralrirex.connectedmesh.lib.util.MeshStatusHandler;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.UploadStatus;
import com.ralrirex.connectedmesh.lib.util.Util;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MeshFunc
{
    public static final byte UNIT0 = 0;
    /**
     * All 16 unit bits set; as a short this value is -1, the same as a mask from units 0 through
     * 15.
     */
    public static final short UNIT_ALL = (short) 0xFFFF;

    public static final byte[] CLIENT_CONTROL_ACTION_DATA_NONE = {0,0,0,0,0,0,0};
    public static final byte[] CLIENT_CONTROL_ALL = {(byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 0};

    /**
     * Builds a 16-bit mask with bit n set for each unit n in the list. A null list or a null entry
     * throws NullPointerException on unboxing.
     */
    public static short unitListToMask(ArrayList<Integer> uList)
    {
        short unitMask = 0;
        for(int i = 0; i < uList.size(); i ++)
        {
            int unit = uList.get(i);
            // The compound assignment narrows to short, so only units 0–15 land in the mask. Unit
            // 16 gives 1 << 16, which narrows to 0, and Java takes the shift count mod 32. Unit 15
            // sets the sign bit. For units [0, 3] the mask is 0x0009; duplicates change nothing
            // and an empty list gives 0.
            unitMask |= 1 << unit;
        }

        return unitMask;
    }

    public static final class DbgInfo{
        public boolean connected;
        public String deviceName;
        List<DbgNeighbor> neighbors = new ArrayList<DbgNeighbor>();
        List<DbgVirtualNode> addresses = new ArrayList<DbgVirtualNode>();
        
        public static final class DbgNeighbor {
            public String address;
            public int index;
            public int rssi;
            public int value;
        }

        public static final class DbgVirtualNode {
            public int index;
            public String vaddr;
        }
    }

    public static final class CompositeRecord {
        private List<CompositeRecord.AddressEntry> entries;
        private int index;

        public CompositeRecord() {
            new ArrayList<CompositeRecord.AddressEntry>();
        }

        public static final class AddressEntry {
            private String address;
            private String vaddr;
        }
    }

    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static MeshFunc instance = new MeshFunc();

    public static MeshFunc getInstance() {
        return instance;
    }
    public final void sendDefaultCommand(byte[] vAddr, short vid, boolean bOneHop, byte rspMax) {
        sendCommand(vAddr, vid, (short) 0, null, 0, bOneHop, rspMax);
    }

    public final static class PacketSource {
        public byte unit;
        public byte addrType;
        public byte addr[] = new byte[6];

        private void print() {
            PlLog.d("MeshFunc", "PacketSource " + "unit:" + this.unit + ", addrType: " + this.addrType + ", addr:"+Util.byte2HexStr(this.addr));
        }
    }

    public final void sendPayloadCommand(byte vAddr[], byte payload[], boolean bOneHop, byte rspMax) {
        // Goes to vid 1 as command 2; a null payload is sent with length 0.
        sendCommand(vAddr, (short) 1, (short) 2, payload, payload == null ? 0 : payload.length, bOneHop, rspMax);
    }

    public void pingLowPower(byte[] vAddr) {
        sendCommand(vAddr, (short) 1, (short) 5, null, 0, false, 0);
    }

    public void lowPowerGoSleep(byte[] vAddr, short sleepTime) {
        // sleepTime fills the 2-byte payload of command 94, sent to vid 1.
        byte payload[] = new byte[2];
        Util.short2byte(sleepTime, payload, 0);
        sendCommand(vAddr, (short) 1, (short) 94, payload, 2, false, 0);
    }

    public final void sendMultiTargetCommand(final byte[] vAddr, final short vid, final byte unit, final int seq, final int inHwType, final byte status, final boolean nack, final boolean bConcurrent, List<Integer> vAddrList,final byte[] cmdpayload) {

            // Payload layout: unit at 0, seq in bytes 1–4, the low 16 bits of inHwType in bytes
            // 5–6.
            byte payload[]= new byte[7];
                payload[0] = unit;
                Util.int2byte(seq, payload, 1);
                Util.short2byte((short) inHwType, payload, 5);

            int cmd = 0x0;
            if (nack) {
                // nack picks the 840–842 set, otherwise 833–835. Within a set, status 1 takes the
                // lowest code, 0 the middle and 2 the highest. Any other status returns without
                // sending.
                switch (status) {
                    case 0:
                        cmd = 841;
                        break;
                    case 1:
                        cmd = 840;
                        break;
                    case 2:
                        cmd = 842;
                        break;
                    default:
                        return;
                }
            } else {
                switch (status) {
                    case 0:
                        cmd = 834;
                        break;
                    case 1:
                        cmd = 833;
                        break;
                    case 2:
                        cmd = 835;
                        break;
                    default:
                        return;
                }
            }


        // The sync flag is a static on MeshService and stays set for the whole send. The
        // invalid-status returns above leave before it is set.
        MeshService.useSyncCmd = true;

        // The single-frame path is taken only for a non-empty, even-length cmdpayload and, when
        // not concurrent, only with a 6-byte vAddr. Everything else falls back to the per-command
        // sends below. The whole frame must fit the 207-byte buffer: with the address block the
        // blocks before cmdpayload end at 23, leaving 184 bytes for it; with a list of n targets
        // they end at 15 + n.
        if (cmdpayload != null && cmdpayload.length > 0 && cmdpayload.length % 2 == 0 &&
                ((bConcurrent == false && vAddr != null && 6 == vAddr.length) || bConcurrent == true))
        {
            // one-command multi-control frame: header, command payload, target block, raw payload block
            byte[] commandInfo = new byte[207];

            // Each block of the frame is length, type, data, where the length counts the type byte
            // plus the data. This header block is type 1 with the 2-byte command and the 7-byte
            // payload, so its length is 1 + 2 + 7 = 10 and the next block starts at 11.
            commandInfo[0] = 10;
            commandInfo[1] = 1;
            Util.short2byte((short) cmd, commandInfo, 2);
            System.arraycopy(payload, 0, commandInfo, 4, payload.length);

            int pos = 11;

            // The type 3 block holds one byte per target, the low 8 bits of each list entry, so
            // its length is size + 1. If bConcurrent is true but the list is null or empty, no
            // target block is written and the payload block follows the header directly.
            if (bConcurrent == true && vAddrList != null && 1<=vAddrList.size()) {
                commandInfo[pos++] = (byte)(vAddrList.size()+1);
                commandInfo[pos++] = 3;
                for (int i=0; i<vAddrList.size(); i++)
                    commandInfo[pos++] = vAddrList.get(i).byteValue();
            }
            else if (bConcurrent == false) {
                // The type 2 block is the 6-byte vAddr plus the 2-byte vid, so its length is 1 + 6
                // + 2 = 9.
                commandInfo[pos++] = 9;
                commandInfo[pos++] = 2;
                System.arraycopy(vAddr, 0, commandInfo, pos, vAddr.length);
                pos += vAddr.length;
                Util.short2byte(vid, commandInfo, pos);
                pos += 2;
            }

            commandInfo[pos++] = (byte)(cmdpayload.length+1);
            commandInfo[pos++] = 8;
            System.arraycopy(cmdpayload, 0, commandInfo, pos, cmdpayload.length);
            pos += cmdpayload.length;

            // Only the first pos bytes are sent. This path dispatches no status, unlike the
            // fallback sends.
            MeshService.getInstance().oneCmdMultiControl(Arrays.copyOf(commandInfo, pos));
        }
        else {
            // Concurrent with several targets goes out as one list send from own_vAddr, with no
            // status dispatch. With exactly one target, that entry is sendCommand's last argument
            // and is also passed as a byte to the status dispatch. Concurrent with a null or empty
            // list sends nothing.
            if (bConcurrent == true && vAddrList != null && 1<=vAddrList.size()) {
                if (1 < vAddrList.size()) {
                    sendCommandToList(vAddrList, (byte) 0, (byte) 1, MeshService.own_vAddr,
                            (short) cmd, payload, (short) payload.length);
                }
                else {
                    sendCommand(vAddr, vid, (short) cmd, payload, payload.length, bConcurrent, vAddrList.get(0).intValue());
                    // Status is dispatched here while the sync flag is still set; it is cleared
                    // only at the end of the method.
                    if(MeshService.getInstance().getlibCaclStatus() == false)
                        UploadStatus.getInstance().dispatchStatus(vAddr, vid, (short)cmd, payload, status, bConcurrent, vAddrList.get(0).byteValue());
                    else
                        MeshStatusHandler.getInstance().handleMessage(vAddr, vid, (short)cmd, payload, status, bConcurrent, vAddrList.get(0).byteValue());
                }
            }
            else if (bConcurrent == false) {
                sendCommand(vAddr, vid, (short) cmd, payload, payload.length, bConcurrent, 0);
                if(MeshService.getInstance().getlibCaclStatus() == false)
                    UploadStatus.getInstance().dispatchStatus(vAddr, vid, (short)cmd, payload, status, bConcurrent, (byte) 0);
                else
                    MeshStatusHandler.getInstance().handleMessage(vAddr, vid, (short)cmd, payload, status, bConcurrent, (byte) 0);
            }
        }
        MeshService.useSyncCmd = false;
    }

    public final void sendModeCommand(byte[] vAddr, short vid, byte status, boolean nack, byte rspMax) {
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 838;
                break;
            case 1:
                cmd = 837;
                break;
            case 2:
                cmd = 839;
                break;
            default:
                return;
        }
        MeshService.useSyncCmd = true;
        // nack is passed in sendCommand's one-hop position. Status 1, 0, 2 map to 837, 838, 839.
        sendCommand(vAddr, vid, (short) cmd, null, 0, nack, rspMax);
        MeshService.useSyncCmd = false;
        // Status goes to UploadStatus when getlibCaclStatus is false and to MeshStatusHandler
        // otherwise. It is dispatched after the sync flag is cleared.
        if(MeshService.getInstance().getlibCaclStatus() == false)
            UploadStatus.getInstance().dispatchStatus(vAddr, vid, (short)cmd, null, status, nack, rspMax);
        else
            MeshStatusHandler.getInstance().handleMessage(vAddr, vid, (short)cmd, null, status, nack, rspMax);
    }

    public final void sendIntParamCommand(byte[] vAddr, short vid, int p1, byte status, boolean bOneHop, int timeout) {
        byte payload[] = new byte[4];
        Util.int2byte(p1, payload, 0);
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 851;
                break;
            case 1:
                cmd = 850;
                break;
            case 2:
                cmd = 852;
                break;
            default:
                return;
        }

        sendCommand(vAddr, vid, (short) cmd, payload, 4, bOneHop, timeout);
    }

    public final void sendCommand849(final byte[] vAddr, final short vid, final boolean nack, final int seq) {
        // Sent with no payload, one-hop false and 0, whatever nack and seq hold.
        sendCommand(vAddr, vid, (short) 849, null, 0, false, 0);
    }

    public final void sendCommand854(final byte[] vAddr, final short vid, final boolean nack, final int seq) {
        sendCommand(vAddr, vid, (short) 854, null, 0, false, 0);
    }

    public final void sendShortPairCommand(byte[] vAddr, short vid, short p1, short p2, byte status, boolean bOneHop, int timeout) {

        byte payload[] = new byte[4];
        Util.short2byte(p1, payload, 0);
        Util.short2byte(p2, payload, 2);
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 856;
                break;
            case 1:
                cmd = 855;
                break;
            case 2:
                cmd = 857;
                break;
            default:
                return;
        }
        sendCommand(vAddr, vid, (short)cmd, payload, 4, bOneHop, timeout);
    }

    public final void sendCommand859(byte[] vAddr, short vid, boolean bOneHop, int timeout) {
        byte payload[] = null;
        sendCommand(vAddr, vid, (short) 859, payload, 0x0, false, 0x0);
    }

    public final void sendBytesCommand(byte[] vAddr, short vid, byte[] payload, byte status, boolean bOneHop, int timeout) {
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 861;
                break;
            case 1:
                cmd = 860;
                break;
            case 2:
                cmd = 862;
                break;
            default:
                return;
        }
        // A null payload is sent with length 0.
        sendCommand(vAddr, vid, (short)cmd, payload,(short) (payload == null ? 0 : payload.length), bOneHop, timeout);
    }

    public final void sendCommand864(byte[] vAddr, short vid, boolean bOneHop, byte timeout) {
        byte payload[] = null;
        sendCommand(vAddr, vid, (short) 864, payload, 0, false, 0);
    }

    /**
     * Payload is cmd_id in bytes 0–1, seq in 2–5 and the low 16 bits of inHwType in 6–7. Status 1,
     * 0, 2 map to 865, 866, 867. Any other status returns before the sync flag is set.
     */
    public final void sendStructCommand(byte[] vAddr, short vid, short cmd_id, int seq, int inHwType, byte status, boolean bOneHop, byte timeout, byte[] cmdpayload) {
        int cmd = 0x0;
        byte[] payload;
        payload= new byte[8];
        Util.short2byte(cmd_id, payload, 0);
        Util.int2byte(seq, payload, 2);
        Util.short2byte((short) inHwType, payload, 6);

        switch (status) {
            case 0:
                cmd = 866;
                break;
            case 1:
                cmd = 865;
                break;
            case 2:
                cmd = 867;
                break;
            default:
                return;
        }
        MeshService.useSyncCmd = true;

        if (cmdpayload != null && cmdpayload.length > 0 && cmdpayload.length % 2 == 0 &&
                ((bOneHop == false && vAddr != null && 6 == vAddr.length) || bOneHop == true))
        {
            // one-command multi-control frame: header, command payload, target block, raw payload block
            byte[] commandInfo = new byte[207];

            // Header block length 11 = type byte + 2-byte command + 8-byte payload, so the next
            // block starts at 12.
            commandInfo[0] = 11;
            commandInfo[1] = 1;
            Util.short2byte((short) cmd, commandInfo, 2);
            System.arraycopy(payload, 0, commandInfo, 4, payload.length);

            int pos = 12;

            // The one-hop target block is type 3 with the single timeout byte, length 2. The
            // blocks before cmdpayload then end at 17, leaving 190 bytes. On the address path they
            // end at 24, leaving 183, so at most 182 since the length must be even.
            if (bOneHop == true) {
                commandInfo[pos++] = 2;
                commandInfo[pos++] = 3;
                commandInfo[pos++] = timeout;
            }
            else if (bOneHop == false) {
                commandInfo[pos++] = 9;
                commandInfo[pos++] = 2;
                System.arraycopy(vAddr, 0, commandInfo, pos, vAddr.length);
                pos += vAddr.length;
                Util.short2byte(vid, commandInfo, pos);
                pos += 2;
            }

            commandInfo[pos++] = (byte)(cmdpayload.length+1);
            commandInfo[pos++] = 8;
            System.arraycopy(cmdpayload, 0, commandInfo, pos, cmdpayload.length);
            pos += cmdpayload.length;

            MeshService.getInstance().oneCmdMultiControl(Arrays.copyOf(commandInfo, pos));
        }
        else
            sendCommand(vAddr, vid, (short)cmd, payload, payload.length, bOneHop, timeout);

        // Here status is dispatched on both paths, and only after the sync flag is cleared.
        MeshService.useSyncCmd = false;
        if(MeshService.getInstance().getlibCaclStatus() == false)
            UploadStatus.getInstance().dispatchStatus(vAddr, vid, (short)cmd, payload, status, bOneHop, timeout);
        else
            MeshStatusHandler.getInstance().handleMessage(vAddr, vid, (short)cmd, payload, status, bOneHop, timeout);
    }

    public final void sendIntToGroup870(byte[] vAddr, short vid, int unixtime, byte status, boolean bOneHop, List<Integer> vAddrList) {
        byte payload[] = new byte[4];
        Util.int2byte(unixtime, payload, 0);
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 870;
                break;
            case 1:
                cmd = 869;
                break;
            case 2:
                cmd = 871;
                break;
            default:
                return;
        }

        // One-hop with several list entries becomes a single list send from own_vAddr. With
        // exactly one entry, that entry is sendCommand's last argument. One-hop with a null or
        // empty list sends nothing.
        if (bOneHop == true && vAddrList != null && 1<=vAddrList.size()) {
            if (1 < vAddrList.size()) {
                sendCommandToList(vAddrList, (byte) 0, (byte) 1, MeshService.own_vAddr,
                        (short) cmd, payload, (short) payload.length);
            }
            else
                sendCommand(vAddr, vid, (short)cmd, payload, payload.length, bOneHop, vAddrList.get(0).intValue());
        }
        else if (bOneHop == false)
            sendCommand(vAddr, vid, (short)cmd, payload, payload.length, bOneHop, 0);
    }

    public final void sendIntCommand872(byte[] vAddr, short vid, int mask, byte status, boolean bOneHop, byte maxTTL) {
        byte payload[] = new byte[4];
        Util.int2byte(mask, payload, 0);
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 873;
                break;
            case 1:
                cmd = 872;
                break;
            case 2:
                cmd = 874;
                break;
            default:
                return;
        }

        // Sent with one-hop false and 0 whatever bOneHop and maxTTL hold.
        sendCommand(vAddr, vid, (short)cmd, payload, 4, false, 0);
    }

    public final void sendShortCommand908(byte[] vAddr, short vid, short value, byte status, boolean bOneHop, byte timeout) {
        byte payload[] = new byte[2];
        Util.short2byte(value, payload, 0);
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 909;
                break;
            case 1:
                cmd = 908;
                break;
            case 2:
                cmd = 910;
                break;
            default:
                return;
        }
        sendCommand(vAddr, vid, (short)cmd, payload, 2, bOneHop, timeout);
    }

    public final void sendCommand912(byte[] vAddr, short vid, boolean bOneHop, byte timeout) {
        byte payload[] = null;
        sendCommand(vAddr, vid, (short) 912, payload,0, false, 0);
    }

    public final void sendWideCommand913(byte[] vAddr, short vid, short p1, short p2, short p3, int seq, int inHwType, byte status, boolean bOneHop, byte timeout) {
        // Layout: p1 in 0–1, p2 in 2–3, p3 in 4–5, seq in 6–9, the low 16 bits of inHwType in
        // 10–11. The length 12 passed below must match this size.
        byte payload[] = new byte[12];
        Util.short2byte(p1, payload, 0);
        Util.short2byte(p2, payload, 2);
        Util.short2byte(p3, payload, 4);
        Util.int2byte(seq, payload, 6);
        Util.short2byte((short) inHwType, payload, 10);
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 914;
                break;
            case 1:
                cmd = 913;
                break;
            case 2:
                cmd = 915;
                break;
            default:
                return;
        }
        MeshService.useSyncCmd = true;
        sendCommand(vAddr, vid, (short)cmd, payload, 12, bOneHop, timeout);
        MeshService.useSyncCmd = false;
        if(MeshService.getInstance().getlibCaclStatus() == false)
            UploadStatus.getInstance().dispatchStatus(vAddr, vid, (short)cmd, payload, status, bOneHop, timeout);
        else
            MeshStatusHandler.getInstance().handleMessage(vAddr, vid, (short)cmd, payload, status, bOneHop, timeout);
    }

    public final void sendCommand923(byte[] vAddr, short vid, short inputNumber, int seq, int inHwType, byte status, boolean bOneHop, byte timeout) {
        // Layout: inputNumber in 0–1, seq in 2–5, the low 16 bits of inHwType in 6–7.
        byte payload[] = new byte[8];
        Util.short2byte(inputNumber, payload, 0);
        Util.int2byte(seq, payload, 2);
        Util.short2byte((short) inHwType, payload, 6);
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 924;
                break;
            case 1:
                cmd = 923;
                break;
            case 2:
                cmd = 925;
                break;
            default:
                return;
        }
        MeshService.useSyncCmd = true;
        sendCommand(vAddr, vid, (short)cmd, payload, 8, bOneHop, timeout);
        MeshService.useSyncCmd = false;
        if(MeshService.getInstance().getlibCaclStatus() == false)
            UploadStatus.getInstance().dispatchStatus(vAddr, vid, (short)cmd, payload, status, bOneHop, timeout);
        else
            MeshStatusHandler.getInstance().handleMessage(vAddr, vid, (short)cmd, payload, status, bOneHop, timeout);
    }

    public final void sendIntToGroup926(byte[] vAddr, short vid, int mask, byte status, boolean bOneHop, List<Integer> vAddrList) {
        byte payload[] = new byte[4];
        Util.int2byte(mask, payload, 0);
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 927;
                break;
            case 1:
                cmd = 926;
                break;
            case 2:
                cmd = 928;
                break;
            default:
                return;
        }
        // Same routing as sendIntToGroup870: list send for several entries, a single send for one,
        // nothing for one-hop with an empty or null list.
        if (bOneHop == true && vAddrList != null && 1<=vAddrList.size()) {
            if (1 < vAddrList.size()) {
                sendCommandToList(vAddrList, (byte) 0, (byte) 1, MeshService.own_vAddr,
                        (short) cmd, payload, (short) payload.length);
            }
            else
                sendCommand(vAddr, vid, (short)cmd, payload, payload.length, bOneHop, vAddrList.get(0).intValue());
        }
        else if (bOneHop == false)
            sendCommand(vAddr, vid, (short)cmd, payload, payload.length, bOneHop, 0);
    }

    public final void sendShortToGroup935(byte[] vAddr, short vid, short mask, byte status, boolean bOneHop, List<Integer> vAddrList) {
        byte payload[] = new byte[2];
        Util.short2byte(mask, payload, 0);
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 936;
                break;
            case 1:
                cmd = 935;
                break;
            case 2:
                cmd = 937;
                break;
            default:
                return;
        }

        if (bOneHop == true && vAddrList != null && 1<=vAddrList.size()) {
            if (1 < vAddrList.size()) {
                sendCommandToList(vAddrList, (byte) 0, (byte) 1, MeshService.own_vAddr,
                        (short) cmd, payload, (short) payload.length);
            }
            else
                sendCommand(vAddr, vid, (short)cmd, payload, payload.length, bOneHop, vAddrList.get(0).intValue());
        }
        else if (bOneHop == false)
            sendCommand(vAddr, vid, (short)cmd, payload, payload.length, bOneHop, 0);
    }

    public final void sendCommand977(byte[] vAddr, short vid, short animationId, short p2, short p3, byte status, boolean bOneHop, byte timeout) {
        // animationId, p2 and p3 fill three 2-byte fields at offsets 0, 2 and 4.
        byte payload[] = new byte[6];
        Util.short2byte(animationId, payload, 0);
        Util.short2byte(p2, payload, 2);
        Util.short2byte(p3, payload, 4);
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 978;
                break;
            case 1:
                cmd = 977;
                break;
            case 2:
                cmd = 979;
                break;
            default:
                return;
        }
        MeshService.useSyncCmd = true;
        sendCommand(vAddr, vid, (short)cmd, payload, 6, bOneHop, timeout);
        MeshService.useSyncCmd = false;
        if(MeshService.getInstance().getlibCaclStatus() == false)
            UploadStatus.getInstance().dispatchStatus(vAddr, vid, (short)cmd, payload, status, bOneHop, timeout);
        else
            MeshStatusHandler.getInstance().handleMessage(vAddr, vid, (short)cmd, payload, status, bOneHop, timeout);
    }


    public final void sendIntCommand990(byte[] vAddr, short vid, int unicastAddr, byte status, boolean bOneHop, byte timeout) {
        int cmd = 0x0;
        byte payload[] = new byte[4];
        Util.int2byte(unicastAddr, payload, 0);
        switch (status) {
            case 0:
                cmd = 991;
                break;
            case 1:
                cmd = 990;
                break;
            case 2:
                cmd = 992;
                break;
            default:
                return;
        }
        sendCommand(vAddr, vid, (short) cmd, payload, 4, false, 0);
      }

    public final void sendShortCommand999(byte[] vAddr, short vid, short mergeCode, byte status, boolean bOneHop, byte timeout) {
        byte payload[] = new byte[2];
        Util.short2byte(mergeCode, payload, 0);
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 1000;
                break;
            case 1:
                cmd = 999;
                break;
            case 2:
                cmd = 1001;
                break;
            default:
                return;
        }
        sendCommand(vAddr, vid, (short)cmd, payload, 2, false, 0);
    }

    public final void sendIntCommand996(byte[] vAddr, short vid, int unicastAddr, byte status, boolean bOneHop, byte timeout) {
        byte payload[] = new byte[4];
        Util.int2byte(unicastAddr, payload, 0);
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 997;
                break;
            case 1:
                cmd = 996;
                break;
            case 2:
                cmd = 998;
                break;
            default:
                return;
        }
        sendCommand(vAddr, vid, (short)cmd, payload, 4, false, 0);
    }

    public final void sendShortCommand1002(byte[] vAddr, short vid, short mergeCode, byte status, boolean bOneHop, byte timeout) {
        byte payload[] = new byte[2];
        Util.short2byte(mergeCode, payload, 0);
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 1003;
                break;
            case 1:
                cmd = 1002;
                break;
            case 2:
                cmd = 1004;
                break;
            default:
                return;
        }
        sendCommand(vAddr, vid, (short)cmd, payload, 2, false, 0);
    }

   
    public final void sendCommand75(byte[] vAddr, short vid, boolean bOneHop, int timeout) {
        byte payload[] = null;
        sendCommand(vAddr, vid, (short) 75, payload,0, false, 0);
    }

   

    public final void sendShortPairCommand77( byte[] vAddr, short vid, short p1, short p2, byte status, boolean bOneHop, int timeout) {
        byte payload[] = new byte[4];
        Util.short2byte(p1, payload, 0);
        Util.short2byte(p2, payload, 2);
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 77;
                break;
            case 1:
                cmd = 76;
                break;
            case 2:
                cmd = 78;
                break;
            default:
                return;
        }
        sendCommand(vAddr, vid, (short)cmd, payload, 4, bOneHop, timeout);
    }

    public final void sendIntCommand80(byte[] vAddr, short vid, int usrAgent, boolean bOneHop, byte timeout) {
        // Only the low 16 bits of usrAgent are sent: 0x12345 goes out as 0x2345.
        byte payload[] = new byte[2];
        Util.short2byte((short) usrAgent, payload, 0);
        sendCommand(vAddr, vid, (short) 80, payload, 2, bOneHop, timeout);
    }

    public final void sendCommand81(byte[] vAddr, short vid, boolean bOneHop, byte timeout) {
        byte payload[] = new byte[2];
        // The caller's vid goes in the payload, while the command is addressed with vid 1.
        Util.short2byte(vid, payload, 0);
        sendCommand(vAddr, (short) 1, (short) 81, payload, 2, bOneHop, timeout);
    }

    /**
     * bOneHop picks the command set (82–84 or 86–88), while bConcurrent is what reaches
     * sendCommand's one-hop argument. The command is addressed with vid 1, and the caller's vid
     * travels in the payload.
     */
    public final void sendMacCommand83(byte[] vAddr, short vid, byte count, byte[] backupDeviceList, boolean bOneHop, byte status, boolean bConcurrent, byte timeout) {

        // Layout: vid in bytes 0–1, count at 2, address in 3–8. backupDeviceList needs at least 6
        // bytes; {1,2,3,4,5,6} lands in bytes 3–8 as 6,5,4,3,2,1.
        byte payload[] = new byte[9];
        Util.short2byte(vid, payload, 0);
        payload[2] = count;
        // the 6-byte address is written in reverse byte order
        for (int i = 0; i < 6; i++)
            payload[i + 3] = backupDeviceList[5 - i];
        int cmd = 0x0;
        if (bOneHop) {
            switch (status) {
                case 0:
                    cmd = 83;
                    break;
                case 1:
                    cmd = 82;
                    break;
                case 2:
                    cmd = 84;
                    break;
                default:
                    return;
            }
        } else {
            switch (status) {
                case 0:
                    cmd = 87;
                    break;
                case 1:
                    cmd = 86;
                    break;
                case 2:
                    cmd = 88;
                    break;
                default:
                    return;
            }

        }
        sendCommand(vAddr, (short) 1, (short)cmd, payload, 9, bConcurrent, timeout);
    }


   

    public final void sendCommand96(byte[] vAddr, short vid, short value, byte sn[], byte status, boolean bOneHop, byte timeout) {
        // Layout: vid in 0–1, value in 2–3, sn in 4–9, so sn needs at least 6 bytes. The command
        // itself is addressed with vid 1.
        byte payload[] = new byte[10];
        Util.short2byte(vid, payload, 0);
        Util.short2byte(value, payload, 2);
        // the 6-byte serial number is written in reverse byte order
        for (int i=0; i<6; i ++) {
            payload[i+4] = sn[5-i];
        }
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 97;
                break;
            case 1:
                cmd = 96;
                break;
            case 2:
                cmd = 98;
                break;
            default:
                return;
        }
        sendCommand(vAddr, (short) 1, (short)cmd, payload, 10, bOneHop, timeout);
    }

    public final void sendCommand100(byte[] vAddr, byte payload[], boolean bOneHop, byte timeout) {
        // The length is always 3 regardless of payload.length, and sendCommand always gets false
        // and 0 for the last two arguments.
        sendCommand(vAddr, (short) 1, (short) 100, payload, 3, false, 0);
    }

    public final void sendCommand101(byte[] vAddr, byte payload[], byte status, boolean bOneHop, byte timeout) {
        int cmd = 0x0;
        switch (status) {
            case 0:
                cmd = 102;
                break;
            case 1:
                cmd = 101;
                break;
            case 2:
                cmd = 109;
                break;
            default:
                return;
        }
        // payload is dereferenced for its length, so a null payload throws NullPointerException.
        // Status 1, 0, 2 map to 101, 102, 109.
        sendCommand(vAddr, (short) 1, (short)cmd, payload, (short) payload.length, false, 0x0);
    }

}
