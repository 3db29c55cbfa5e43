package com.ralrirex.connectedmesh.lib;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import java.util.ArrayList;
import java.util.List;

public class MeshFunc {

    /**
     * pair starts as two null slots. setCondition rejects the condition until both are filled.
     */
    public static class ConditionParameter{
        public IfPairParameter pair[] = new IfPairParameter[2];
        public byte andOr = 0;
    }

    public static final class PacketSource{
        public byte unit;
        public byte addrType;
        /**
         * The address is always 6 bytes.
         */
        public byte addr[] = new byte[6];

        private void print(){
            PlLog.d("MeshFunc","PacketSource unit:"+unit+", addrType: "+addrType+", addr:"+ Util.byte2HexStr(addr));
        }
    }

    public static final class DbgInfo {
        public static final class DbgNeighbor {
            public int index;
            public String addr;
            public int rssi;
            public int count;
        }

        public static final class DbgVirtualNode {
            public int index;
            public String vaddr;
        }

        public String deviceName;
        public boolean connected;

        /**
         * These lists start empty and are not public.
         */
        List<DbgNeighbor> neighbors = new ArrayList<DbgNeighbor>();
        List<DbgVirtualNode> addresses = new ArrayList<DbgVirtualNode>();
    }

    public static final class CompositeRecord{
        public static final class AddressEntry{
            private String vaddr;
            private String addr;
        }

        private int index;
        private List<AddressEntry> entries;

        public CompositeRecord(){
            new ArrayList<AddressEntry>();
        }
    }

    /**
     * Payload is 17 bytes: index at 0, week as 4 bytes at 1, then six shorts at offsets 5 to 16.
     */
    public final void setSchedule(byte[] out, short onChan, byte index, int week, short hour_on, short minute_on, short hour_off, short minute_off,
            short hour_dim, short minute_dim, byte level, boolean unack, int future){
        byte[] para = new byte[17];
        para[0] = index;
        Util.int2byte(week, para,1);
        Util.short2byte(hour_on, para, 5);
        Util.short2byte(minute_on, para, 7);
        Util.short2byte(hour_off, para, 9);
        Util.short2byte(minute_off, para,11);
        Util.short2byte(hour_dim, para, 13);
        Util.short2byte(minute_dim, para,15);
        short cmd;
        // level chooses one of three opcodes. Any other level returns without calling packCommand.
        if(level == 0) cmd = (short)0x481;
        else if(1 == level) cmd = (short)0x480;
        else if(2 == level) cmd = (short)0x482;
        else return;
        packCommand(out, onChan, cmd, para, 17, unack, (byte) future);
    }

    public final void setState(byte[] out, short onChan, byte state, boolean unack, int future){
        byte[] para = {state};
        packCommand(out, onChan, (short)0x450, para, 1, false, 0);
    }

    public final void setCondition(byte[] out, short onChan, ConditionParameter condition, byte level, boolean unack, int future){
        byte[] para = new byte[207];

        // Requires exactly two non-null pairs. Otherwise the method logs and returns without
        // calling packCommand.
        if(null == condition || null == condition.pair || null == condition.pair[0] || null == condition.pair[1] || 2 != condition.pair.length){
            PlLog.d("MeshFunc","null condition");
            return;
        }
        short offset = 0;
        // Each pair packs 9 bytes: if0 type, plIf and 2 para bytes, the same for if1, then the
        // pair's andOr. Two pairs plus the final andOr give 19 bytes. Only offset bytes of the
        // 207-byte buffer are sent.
        for(int i = 0; i < condition.pair.length; i++){
            PlLog.d("MeshFunc", "pair"+i+"\n"+condition.pair[i].if0.type+", " + condition.pair[i].if0.plIf+", "
                    + condition.pair[i].if0.para[0]+", " + condition.pair[i].if0.para[1]+"\n"
                    + condition.pair[i].if1.type+", " + condition.pair[i].if1.plIf+", "
                    + condition.pair[i].if1.para[0]+", " + condition.pair[i].if1.para[1]);

            para[offset++] = (byte)condition.pair[i].if0.type;

            para[offset++] = (byte)condition.pair[i].if0.plIf;

            // Each if0/if1 para needs at least 2 bytes. The log line above also reads para[0] and
            // para[1].
            System.arraycopy(condition.pair[i].if0.para, 0, para, offset, 2);
            offset += 2;


            para[offset++] = (byte)condition.pair[i].if1.type;

            para[offset++] = (byte)condition.pair[i].if1.plIf;

            System.arraycopy(condition.pair[i].if1.para, 0, para, offset, 2);
            offset += 2;


            para[offset++] = condition.pair[i].andOr;
        }


        para[offset++] = condition.andOr;

        short cmd;
        // level chooses one of three opcodes. Any other level returns without calling packCommand.
        if(level == 0) cmd = (short)0x485;
        else if(1 == level) cmd = (short)0x484;
        else if(2 == level) cmd = (short)0x486;
        else return;
        packCommand(out, onChan, cmd, para, offset, false, future);
    }

    public final void getCondition(byte[] out, short onChan, boolean unack, int future){
        packCommand(out, onChan, (short)0x483, null, 0, false, 0);
    }

    public final void setChannelConfig(byte[] out, short onChan, boolean enBlink, byte sensorFlag, short periodBlink, byte[] settings, byte mask0, byte mask1,
                          byte mask2, byte mask3, byte level, boolean unack, int future){
        byte[] para = new byte[14];
        // The flag is inverted: enBlink true writes 0 and false writes 1.
        para[0] = (byte)(!enBlink?1:0);
        para[1] = sensorFlag;
        Util.short2byte(periodBlink,para,2);
        // settings must hold at least 6 bytes, which fill offsets 4 to 9.
        System.arraycopy(settings,0,para,4,6);
        para[10] = mask0;
        para[11] = mask1;
        para[12] = mask2;
        para[13] = mask3;
        short cmd;
        if(level == 0) cmd = (short)0x469;
        else if(1 == level) cmd = (short)0x468;
        else if(2 == level) cmd = (short)0x46a;
        else return;
        packCommand(out, onChan, cmd, para, 14, unack, (byte) future);
    }

    public final void getChannelConfig(byte[] out, short onChan, boolean unack, int future){
        packCommand(out, onChan, (short)0x467, null, 0, false, 0);
    }

    public final void setRunMode(byte[] out, short onChan, byte mode, boolean unack, int future){
        byte[] para = {mode};
        packCommand(out, onChan, (short)0x45b, para, 1, false, 0);
    }

    public final void setDeviceName(byte[] out, short onChan, byte[] name, boolean unack, int future) {
        // A null name returns without calling packCommand. Otherwise the whole array is the
        // payload.
        if(null == name) return;
        packCommand(out, onChan, (short)0x45c, name, name.length, false, 0);
    }

    /**
     * Payload is 19 bytes: index, then nine shorts at offsets 1 to 17.
     */
    public final void setTimeSchedule(byte[] out, short onChan, byte index, short offIon, short minuteOn, short minuteOff, short minutePairing,
                                     short hour1, short min1, short hour2, short min2, short hour3,
                                     byte level, boolean unack, int future) {
        byte[] para = new byte[19];
        para[0] = index;
        Util.short2byte(offIon,para,1);
        Util.short2byte(minuteOn,para,3);
        Util.short2byte(minuteOff,para,5);
        Util.short2byte(minutePairing,para,7);
        Util.short2byte(hour1, para, 9);
        Util.short2byte(min1, para,11);
        Util.short2byte(hour2, para, 13);
        Util.short2byte(min2,para,15);
        Util.short2byte(hour3, para, 17);
        short cmd;
        if(level == 0) cmd = (short)0x45f;
        else if(1 == level) cmd = (short)0x45e;
        else if(2 == level) cmd = (short)0x460;
        else return;
        packCommand(out, onChan, cmd, para, 19, unack, (byte) future);
    }

    public final void getTimeSchedule(byte[] out, short onChan, boolean unack, int future){
        packCommand(out, onChan, (short)0x45d, null, 0, unack, (byte) future);
    }

    /**
     * Payload is 5 bytes: index, then timeStart and timeEnd as 2 bytes each.
     */
    public final void setTimeRange(byte[] out, short onChan, byte index, short timeStart, short timeEnd, byte level, boolean unack, int future){
        byte[] para = new byte[5];
        para[0] = index;
        Util.short2byte(timeStart,para,1);
        Util.short2byte(timeEnd,para,3);
        short cmd;
        if(level == 0) cmd = (short)0x464;
        else if(1 == level) cmd = (short)0x463;
        else if(2 == level) cmd = (short)0x465;
        else return;
        packCommand(out, onChan, cmd, para, 5, unack, (byte) future);
    }


    public final void getTimeRange(byte[] out, short onChan, boolean unack, int future){
        packCommand(out, onChan, (short)0x462, null, 0, false, 0);
    }

    public final void getTimeSet(byte[] out, short onChan, boolean unack, byte future){
        packCommand(out, onChan, (short)0x490, null, 0, false, 0);
    }

    /**
     * day takes 2 bytes. The next seven fields take one byte each, 9 bytes in all.
     */
    public final void setTime(byte[] out, short onChan, short day, byte month, byte year, byte hour, byte minute,
                              byte second, byte week, byte zone, byte level, boolean unack, int future) {
        byte[] para = new byte[9];
        Util.short2byte(day,para,0);
        para[2] = month;
        para[3] = year;
        para[4] = hour;
        para[5] = minute;
        para[6] = second;
        para[7] = week;
        para[8] = zone;
        PlLog.d("MeshFunc", "timeSet "+day + "-"+ month +"-" +year +" "+ hour +":" + minute +":" + second  +" " + week+ ", zone:"+ zone);
        short cmd;
        if(level == 0) cmd = (short)0x492;
        else if(1 == level) cmd = (short)0x491;
        else if(2 == level) cmd = (short)0x493;
        else return;
        packCommand(out, onChan, cmd, para, 9, unack, (byte) future);
    }

    /**
     * Payload is 7 bytes: two single bytes, minuteSync as 2 bytes, then hour, minute and second.
     */
    public final void setTimeSync(byte[] out, short onChan, byte timeType, byte timeSource, short minuteSync, byte hour, byte minute,
                                  byte second, byte level, boolean unack, byte future) {
        byte[] para = new byte[7];
        para[0] = timeType;
        para[1] = timeSource;
        Util.short2byte(minuteSync,para,2);
        para[4] = hour;
        para[5] = minute;
        para[6] = second;
        PlLog.d("MeshFunc", "timeSyncSettingSet "+timeType + ", "+ timeSource +", " +minuteSync +", " +hour  +":" + minute  +":" + second );
        short cmd;
        if(level == 0) cmd = (short)0x497;
        else if(1 == level) cmd = (short)0x496;
        else if(2 == level) cmd = (short)0x498;
        else return;
        packCommand(out, onChan, cmd, para, 7, unack, (byte) future);
    }

    /**
     * Payload is 2 bytes: index and onoff.
     */
    public final void setScheduleOnoff(byte[] out, short onChan, byte index, byte onoff, byte level, boolean unack, byte future) {
        byte[] para = new byte[2];
        PlLog.d("MeshFunc", "scheduleOnoff " + index + ", onoff " + onoff);
        para[0] = index;
        para[1] = onoff;
        short cmd;
        if(level == 0) cmd = (short)0x4c2;
        else if(1 == level) cmd = (short)0x4c1;
        else if(2 == level) cmd = (short)0x4c3;
        else return;
        packCommand(out, onChan, cmd, para, 2, unack, (byte) future);
    }

    public final void addSchedule(byte[] out, short onChan, byte id, byte onoff, byte jumpFlag, byte weekMask, byte hour, byte minute,
                                  byte mode, byte[] eventParas, byte dest, byte gradientTime, byte interval, byte level, boolean unack, byte future) {
        // The buffer is 207 bytes, but only the first 17 are sent.
        byte[] para = new byte[207];
        para[0] = id;
        para[1] = onoff;
        para[2] = jumpFlag;
        para[3] = weekMask;
        para[4] = hour;
        para[5] = minute;
        para[6] = mode;
        // eventParas must hold at least 7 bytes, which fill offsets 7 to 13.
        System.arraycopy(eventParas, 0, para, 7, 7);
        para[14] = dest;
        para[15] = gradientTime;
        para[16] = interval;
        PlLog.d("MeshFunc", "scheduleAdd "+hour +":" + minute + " week: "+ weekMask);
        short cmd;
        if(level == 0) cmd = (short)0x4c2;
        else if(1 == level) cmd = (short)0x4c1;
        else if(2 == level) cmd = (short)0x4c3;
        else return;
        packCommand(out, onChan, cmd, para, 17, unack, (byte) future);
    }


    public final void setScheduleEnable(byte[] out, short onChan, byte enable, byte level, boolean unack, byte future) {
        byte[] para = new byte[1];
        para[0] = enable;
        short cmd;
        if(level == 0) cmd = (short)0x4c5;
        else if(1 == level) cmd = (short)0x4c4;
        else if(2 == level) cmd = (short)0x4c6;
        else return;
        packCommand(out, onChan, cmd, para, 1, unack, (byte) future);
    }

    public final void getSchedule(byte[] out, short onChan, boolean unack, byte future){
        packCommand(out, onChan, (short)0x4c0, null, 0, unack, (byte) future);
    }

    public final void setAstro(byte[] out, short onChan, boolean matchRoom, byte astroNum, byte sunrisePair, float latitude,
                               float longitude, byte timeOffset, byte level, boolean unack, byte future) {
        byte[] para = new byte[11];
        para[0] = astroNum;
        para[1] = sunrisePair;
        // latitude and longitude each take 4 bytes, at offsets 2 to 5 and 6 to 9.
        Util.float2byte(latitude, para,2);
        Util.float2byte(longitude,para,6);
        para[10] = timeOffset;
        PlLog.d("MeshFunc", "astroSet "+astroNum);
        short cmd;
        if(level == 0) cmd = (short)0x4f2;
        else if(1 == level) cmd = (short)0x4f1;
        else if(2 == level) cmd = (short)0x4f3;
        else return;
        // When matchRoom is true only astroNum (1 byte) is sent. Otherwise all 11 bytes go out.
        packCommand(out, onChan, cmd, para, matchRoom?(short)1:(short)11, unack, (byte) future);
    }

    public final void getAstro(byte[] out, short onChan){
        packCommand(out, onChan, (short)0x4f0, null, 0, false, 0);
    }

    public final void setDynamic(byte[] out, short onChan, boolean allChan, byte dynamicNum, byte funcId, int minL, int minT, int midL,
                                 int midT, int injectL, int injectT, byte level, boolean unack, byte future) {
        byte[] para = new byte[14];
        para[0] = dynamicNum;
        para[1] = funcId;
        // The int arguments are cast to short, so values outside the short range wrap. For
        // example, 70000 is sent as 4464.
        Util.short2byte((short) minL,para,2);
        Util.short2byte((short) minT,para,4);
        Util.short2byte((short) midL,para,6);
        Util.short2byte((short) midT,para,8);
        Util.short2byte((short) injectL,para,10);
        Util.short2byte((short) injectT,para,12);
        PlLog.d("MeshFunc", "dynamicSet "+dynamicNum);
        short cmd;
        if(level == 0) cmd = (short)0x503;
        else if(1 == level) cmd = (short)0x502;
        else if(2 == level) cmd = (short)0x504;
        else return;
        // When allChan is true only dynamicNum is sent. Otherwise the full 14 bytes go out.
        packCommand(out, onChan, cmd, para, allChan?1:14, unack, (byte) future);
    }

    public final void getDynamic(byte[] out, short onChan){
        packCommand(out, onChan, (short)0x501, null, 0, false, 0);
    }

    public final void setDynamicDayNight(byte[] out, short onChan, int minLevelDay, int minTempDay, int midLevelDay, int midTempDay,
                                         int injectLevel, int injectTemp, byte level, boolean unack, byte future) {
        byte[] para = new byte[12];
        // The int arguments are cast to short, so values outside the short range wrap.
        Util.short2byte((short) minLevelDay,para,0);
        Util.short2byte((short) minTempDay,para,2);
        Util.short2byte((short) midLevelDay,para,4);
        Util.short2byte((short) midTempDay,para,6);
        Util.short2byte((short) injectLevel,para,8);
        Util.short2byte((short) injectTemp,para,10);
        PlLog.d("MeshFunc", "dynamicDayNightSet "+Util.byte2HexStr(para));
        short cmd;
        if(level == 0) cmd = (short)0x4fe;
        else if(1 == level) cmd = (short)0x4fd;
        else if(2 == level) cmd = (short)0x4ff;
        else return;
        packCommand(out, onChan, cmd, para, 12, unack, (byte) future);
    }

    public final void getDynamicDayNight(byte[] out, short onChan){
        packCommand(out, onChan, (short)0x4fc, null, 0, false, 0);
    }

    /**
     * clocks must not be null. Its size fixes both the buffer size and the count byte.
     */
    public final void setAstroClocks(byte out[], short onChan, List<DeviceBean.AstroClock> clocks, byte level, boolean unack, byte future) {
        int length = 11;
        // The payload is 1 count byte plus 11 bytes per clock. For example, 3 clocks give 34
        // bytes.
        byte[] para = new byte[clocks.size()*length+1];

        int i = 0;
        // The count is cast to a byte, so more than 255 clocks would wrap the count.
        para[i++] = (byte)clocks.size();

        for(int j = 0; j < clocks.size(); j++){
            para[i++] = (byte)clocks.get(j).index;
            Util.short2byte((short)clocks.get(j).offsetMinute,para,i);
            i+=2;
            Util.short2byte((short)clocks.get(j).funcId,para,i);
            i+= 2;
            // Each clock's funcPara must hold at least 6 bytes.
            System.arraycopy(clocks.get(j).funcPara, 0, para, i, 6);
            i+=6;
        }
        PlLog.d("MeshFunc", "astroRegSet "+clocks.size());
        short cmd;
        if(level == 0) cmd = (short)0x4f7;
        else if(1 == level) cmd = (short)0x4f6;
        else if(2 == level) cmd = (short)0x4f8;
        else return;
        packCommand(out, onChan, cmd, para, i, unack, (byte) future);
    }

    public final void setDynamicEnable(byte out[], short onChan, byte enable, boolean unack, byte future) {
        byte[] para = new byte[1];
        para[0] = enable;
        packCommand(out, onChan, (short)0x4f5, para, 1, false, 0);
    }

    public final void setDynamicFast(byte out[], short onChan, byte enable, boolean unack, byte future) {
        byte[] para = new byte[1];
        para[0] = enable;
        PlLog.d("MeshFunc", "dynamicFastSet "+enable);
        packCommand(out, onChan, (short)0x4fa, para, 1, unack, (byte) future);
    }


    public final void setClientControlTarget(byte[] out, short onChan, byte type, byte[] mac, byte level, boolean unack, byte future){
        // mac must hold at least 7 bytes, copied after the type byte into an 8-byte payload.
        byte[] para = new byte[8];
        para[0] = type;
        System.arraycopy(mac,0,para,1,7);
        PlLog.d("MeshFunc", "clientControlTargetSet "+Util.byte2HexStr(para));
        short cmd;
        if(level == 0) cmd = (short)0x542;
        else if(1 == level) cmd = (short)0x541;
        else if(2 == level) cmd = (short)0x543;
        else return;
        packCommand(out, onChan, cmd, para, 8, unack, (byte) future);
    }

    public final void getClientControlTarget(byte[] out, short onChan, boolean unack, byte future) {
        packCommand(out, onChan, (short)0x540, null, 0, false, 0);
    }

    public void getBatterCache( byte[] out, boolean unack, byte future) {
        // This command, and the other device-level commands below, pass 1 as onChan.
        packCommand(out, (short)1, (short)0x69, null, 0, unack, future);
    }

    public void get3rdBtaddr( byte[] out, boolean unack, byte future) {
        packCommand(out, (short)1, (short)0x6e, null, 0, unack, future);
    }

    public final void set3rdBtaddr( byte[] out, byte[] btaddr, byte addrType, boolean unack, byte future) {
        byte[] para =  new byte[7];
        // Only a 6-byte address is accepted. Null or any other length returns without calling
        // packCommand.
        if(null == btaddr || 6 != btaddr.length) return;
        System.arraycopy(btaddr, 0, para, 0, 6);
        // The last byte is always written as 0x03.
        para[6] = 0x03;

        packCommand(out, (short)1, (short)0x6f, para, 7, false, 0);
    }

    public final void setMeshBeacon(byte[] out, byte advChan, short advInterval, byte[] advData) {
        // Null or empty advData returns without calling packCommand.
        if(null == advData || 0 == advData.length) return;
        // The payload is advChan (1 byte), advInterval (2 bytes), then advData. For example, 20
        // bytes of advData give 23.
        int length = 3 + advData.length;
        byte[] para =  new byte[length];

        int i = 0;
        para[i++] = advChan;
        Util.short2byte(advInterval,para,i);
        i += 2;
        System.arraycopy(advData,0,para,i,advData.length);
        packCommand(out, (short) 1, (short) 0x71, para, (short) length, false, 0);
    }

    public void getMeshBeacon(byte[] out, boolean unack, byte future) {
        packCommand(out, (short)1, (short)0x72, null, 0, unack, future);
    }

    public final void setBeaconData(byte[] out, byte advChan, short advInterval, byte beaconType, byte[] uuid,
                                    byte[] dev, byte addrType, boolean unack, byte future) {
        byte[] para =  new byte[200];

        int length = 0;
        int i = 0;
        // A null or empty uuid sends a 1-byte payload that holds only advChan. Interval, type and
        // dev are then ignored.
        if(null == uuid || 0 == uuid.length){
            length = 1;
            para = new byte[length];
            para[i++] = advChan;
        }else{
            // dev holds 4-byte entries, so its length must be a multiple of 4 and at most 40,
            // which means 10 entries. For example, 12 bytes are sent as a count of 3. A uuid
            // longer than 31 bytes would overrun its fixed slot, so it is rejected.
            if(null == dev || (0 != (dev.length % 4)) || ((int)40) < dev.length || ((int)31) < uuid.length){
                return;
            }
            length = (int)78;
            para[i++] = advChan;

            Util.short2byte(advInterval,para,i);
            i += 2;

            para[i++] = beaconType;

            para[i++] = (byte)uuid.length;
            System.arraycopy(uuid,0,para,i,uuid.length);
            // the uuid field always takes 31 bytes
            i = 36;

            para[i++] = addrType;
            para[i++] = (byte)(dev.length/4);
            System.arraycopy(dev,0,para,i,dev.length);

        }

        packCommand(out, (short)1, (short)0x76, para, (short) length, false, 0);
    }

    /**
     * level chooses one of three opcodes. Any other level returns without calling
     * packChannelCommand.
     */
    public void channelOnoffSet(byte onoff, byte level, byte[] out){
        byte[] para = new byte[1];
        para[0] = onoff;

        short cmd;
        if(0 == level) cmd = (short)0x342;
        else if(1 == level) cmd = (short)0x341;
        else if(2 == level) cmd = (short)0x343;
        else return;
        packChannelCommand((byte)0, cmd, para, 1, out);

    }

    /**
     * Here level is the 4-byte value sent. type chooses one of three opcodes, and any other type
     * returns.
     */
    public void channelLevelDeltaSet(int level, byte type, byte[] out){
        byte[] para = new byte[4];
        Util.int2byte(level, para, 0);

        short cmd;
        if(0 == type) cmd = (short)0x366;
        else if(1 == type) cmd = (short)0x365;
        else if(2 == type) cmd = (short)0x367;
        else return;
        packChannelCommand((byte)0, cmd, para, 4, out);

    }

    /**
     * type chooses one of three opcodes. Any other type returns without calling
     * packChannelCommand.
     */
    public void channelTemperatureDeltaSet(int temperature, byte type, byte[] out){
        byte[] para = new byte[4];
        Util.int2byte(temperature, para, 0);
        short cmd;
        if(0 == type) cmd = (short)0x39f;
        else if(1 == type) cmd = (short)0x39e;
        else if(2 == type) cmd = (short)0x3a0;
        else return;
        packChannelCommand((byte)0, cmd, para, 4, out);
    }

    /**
     * type chooses one of three opcodes. Any other type returns without calling
     * packChannelCommand.
     */
    public void channelSceneRecall(byte sceneId, byte type, byte[] out){
        byte[] para = new byte[1];
        para[0] = sceneId;
        short cmd;
        if(0 == type) cmd = (short)0x30c;
        else if(1 == type) cmd = (short)0x30b;
        else if(2 == type) cmd = (short)0x30d;
        else return;
        packChannelCommand((byte)0, cmd, para, 1, out);

    }


}
