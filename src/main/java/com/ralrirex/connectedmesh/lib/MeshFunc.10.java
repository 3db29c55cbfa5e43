package com.ralrirex.connectedmesh.lib;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import java.util.ArrayList;
import java.util.List;

public class MeshFunc {

    public static final class DbgInfo {
        public String deviceName;
        /**
         * Both lists start empty, never null, when a DbgInfo is created.
         */
        List<DbgVirtualNode> addresses = new ArrayList<>();
        List<DbgNeighbor> neighbors = new ArrayList<>();
        public boolean connected;

        public static final class DbgVirtualNode {
            public String vaddr;
            public int index;
        };

        public static final class DbgNeighbor {
            public String address;
            public int index;
            public int level;
            public int rssi;
        };
    };

    public void testCounterAdd(byte[] toMacAddr, byte[] circleMac, boolean u) {
        // Fixed 207-byte buffer. sendProfileCommand writes into it, and the returned length is
        // passed along with it to the send call.
        byte[] payload = new byte[207];
        ArrayList<Integer> uList = new ArrayList<>();
        uList.add(0);
        // circleMac.length is read here, so circleMac must not be null.
        short plLength = sendProfileCommand(payload, unitListToMask(uList), (byte)0, (byte)0x1, MeshService.own_vAddr, (short)0x02fc, circleMac, (short)circleMac.length);

        // Nothing is sent unless the builder returns a positive length. Zero or negative skips the
        // send silently.
        if (plLength > 0) {
            // u picks which send API receives toMacAddr. The payload is the same either way.
            if (!u) {
                MeshService.getInstance().API_send_profile_data(toMacAddr, payload, plLength);
            } else {
                MeshService.getInstance().API_send_btmac_profile_data(toMacAddr, payload, plLength);
            }
        }
    }

    public void testCounterGet(byte[] addr, boolean u) {
        byte[] payload = new byte[207];
        ArrayList<Integer> uList = new ArrayList<>();
        uList.add(0);
        // A counter get has no extra data, so it passes null with length 0.
        short plLength = sendProfileCommand(payload, unitListToMask(uList), (byte)0, (byte)0x1, MeshService.own_vAddr, (short)0x02fa, null, (short)0);
        if (plLength > 0) {
            if (!u) {
                MeshService.getInstance().API_send_profile_data(addr, payload, plLength);
            } else {
                MeshService.getInstance().API_send_btmac_profile_data(addr, payload, plLength);
            }
        }
    }

    public void dbgClear(byte[] addr) {
        sendMeshCommand(addr, (short)1, (short)0x02f6, null, 0, false, 0);
    }

    public void dbgGet(byte[] addr) {
        sendMeshCommand(addr, (short)1, (short)0x02f7, null, 0, false, 0);
    }

    public void getIpInfo(byte[] addr) {
        sendMeshCommand(addr, (short)1, (short)0x05c5, null, 0, false, 0);
    }

    public void getIpSetting(byte[] addr) {
        sendMeshCommand(addr, (short)1, (short)0x05c0, null, 0, false, 0);
    }

    public void setIpDHCP(byte[] addr, byte willDHCP) {
        // A zero flag sends the command with no payload at all, not a one-byte 0.
        if (0 == willDHCP) {
            sendMeshCommand(addr, (short)1, (short)0x05c3, null, 0, false, 0);
        } else {
            byte buff[] = new byte[1];
            buff[0] = willDHCP;
            sendMeshCommand(addr, (short)1, (short)0x05c3, buff, 1, false, 0);
        }
    }

    public void setIpStatic(byte[] addr, byte[] payLoad, byte willDHCP) {
        // A null or wrongly sized payload returns without sending anything.
        if (null == payLoad) {
            return;
        }

        // the static settings must be exactly 12 bytes
        if (12 != payLoad.length) {
            return;
        }

        // A zero flag keeps the payload at 12 bytes. Any other flag gives 13 bytes, with the flag
        // at index 12.
        if (0 == willDHCP) {
            sendMeshCommand(addr, (short)1, (short)0x05c2, payLoad, payLoad.length, false, 0);
        } else {
            // settings followed by the DHCP flag byte
            byte buff[] = new byte[13];
            System.arraycopy(payLoad, 0, buff, 0, 12);
            buff[12] = willDHCP;
            sendMeshCommand(addr, (short)1, (short)0x05c2, buff, buff.length, false, 0);
        }
    }

    public static class MotionActiveLimit {
        public int type;
        public byte[] mac = new byte[6];
        public int startHour;
        public int startMinute;
        public int endHour;
        public int endMinute;
        public int luxLimit;
    }

    public static class ChannelConfigParameter
    {
        public byte channel;
        public byte[] btAddr = new byte[6];
    }

    public static class IfParameter
    {
        public int type;
        public byte[] para = new byte[2];
        public int plIf;
    }

    public static class IfPairParameter
    {
        public IfParameter if0 = new IfParameter();
        public IfParameter if1 = new IfParameter();
        public byte andOr = 0;
    }

    public static class ConditionParameter
    {
        /**
         * Both slots start null and must be filled before they are used. Only the arrays inside
         * each IfParameter are preallocated.
         */
        public IfPairParameter[] pair = new IfPairParameter[2];
        public byte andOr = 0;
    }


    public static class ScheduleParameter
    {
        public byte minute;
        public byte hour;
        public byte dayOfWeek;
        public byte onoff;
        public byte action;
        public byte actionPara;
        public byte actionTransitionTIme;
        public byte[] controlTarget = new byte[7];
        public byte controlTargetType;
        public byte scheduleType;
    }

    public static final class PacketSource {
        public byte unit;
        public byte addrType;
        public byte[] addr = new byte[6];
        private void print() {
            PlLog.d("MeshFunc", "PacketSource unit:" + unit + ", addrType: " + addrType + ", addr:" + Util.byte2HexStr(addr));
        }
    };

        public static final class CompositeRecord {
            private int index;
            private List<AddressEntry> entries;

            public CompositeRecord() {
                new ArrayList<>();
            }

            public static final class AddressEntry     {
                private String vaddr;
                private String address;
            };
        };

}
