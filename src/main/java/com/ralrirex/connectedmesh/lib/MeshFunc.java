/*
 * Turns device commands into mesh profile frames and turns incoming mesh frames back into cached
 * device state and callback events. Sender methods pack their fields into a byte payload, pick an
 * opcode from a mode or status byte, and hand the result to sendProfileFrame, sendChannelControl,
 * the group senders or MeshService.oneCmdMultiControl; the private builders add the header and
 * keep every frame within 207 bytes before calling MeshService's send APIs. Incoming data enters
 * at dispatchPacket, which reads the control mode and routes to handleStatus, dispatchGroupMsg or
 * the TLV handlers. These update DeviceBean entries in MeshService's device list, notify
 * MeshService.mCallback, and then forward the message to MeshStatusHandler or UploadStatus
 * depending on getlibCaclStatus. Several senders hold the shared MeshService.useSyncCmd flag true
 * around their send.
 */
package com.ralrirex.connectedmesh.lib;

import com.ralrirex.connectedmesh.lib.storage.StoragePingCheck;
import com.ralrirex.connectedmesh.lib.storage.StorageRx;
import com.ralrirex.connectedmesh.lib.util.AttributesManagement;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.MeshStatusHandler;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.UploadStatus;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The primitive static final constants are compile-time constants, so Java copies the value into each class that uses it.
 * After changing a value, rebuild every caller, or it keeps sending the old number.
 */
public class MeshFunc {

    /**
     * The numbers line up with the mode bytes the sender methods accept: those map 0 to the _UNACK
     * opcode, 1 to the plain acknowledged opcode and 2 to the _ACKALL opcode.
     */
    public final static byte ACK_TYPE_NONE = 0;
    public final static byte ACK_TYPE_REMOTE = 1;
    public final static byte ACK_TYPE_ALL = 2;

    // control mode
    public final static byte CONTROL_MODE_UNIT = 0x00;
    /**
     * These are the control mode bytes dispatchPacket switches on: 0 unit, 1 group, 2 channel, 3
     * and 4 the two TLV forms, 8 short. Modes 5, 6 and 7 have no branch there and are logged and
     * ignored. buildUnitControlPacket writes 6 into byte 0 for its one compact layout.
     */
    public final static byte CONTROL_MODE_GROUP = 0x01;
    public final static byte CONTROL_MODE_CHANNEL = 0x02;
    public final static byte CONTROL_MODE_TLV_ONE_CMD_MULTI_DEVICES = 0x03;
    public final static byte CONTROL_MODE_TLV_MULTI_CMDS_MULTI_DEVICES = 0x04;
    public final static byte CONTROL_MODE_SEGMENT_PACKETS  =   0x05;
    public final static byte CONTROL_MODE_ONE_UNIT   =   0x06;
    public final static byte CONTROL_MODE_CHANNEL_WITH_UNIT = 0x07;    //given unit and channel to control
    public final static byte CONTROL_MODE_SHORT  =   0x08;
    public final static byte CONTROL_MODE_NONE  =   (byte)0xFF;


    /**
     * Unit 0 is also the only unit the testCounter* methods put into their unit mask through
     * unitListToMask, giving the mask 0x0001.
     */
    public final static byte PHONE_DEFUALT_UNIT    =   0x00;

    // control tlv type
    public final static byte CONTROL_MODE_TLV_TYPE_SRC   = 0x00;
    /**
     * Type bytes that follow a length byte in the multi-device frames. onoffSet, levelSet and
     * sendSceneRecall write 1 (opcode plus payload), 2 (a 6-byte address plus a 2-byte value), 3
     * (one byte per group) and 8 (the extra block). oneCmdMultiDevicesHandler reads 0, 6, 1, 2, 3
     * and 8 back, and multiCmdMultiDevicesHandler reads 4 and 5.
     */
    public final static byte CONTROL_MODE_TLV_TYPE_DATA  = 0x01;
    public final static byte CONTROL_MODE_TLV_TYPE_DEVICES = 0x02;
    public final static byte CONTROL_MODE_TLV_TYPE_GROUPS = 0x03;
    public final static byte CONTROL_MODE_TLV_TYPE_DEVICE_AND_DATA  = 0x04;
    public final static byte CONTROL_MODE_TLV_TYPE_GROUP_AND_DATA  = 0x05;
    public final static byte CONTROL_MODE_TLV_TYPE_LUX  = 0x06;
    public final static byte CONTROL_MODE_TLV_TYPE_TIME_RANGE  = 0x07;
    public final static byte CONTROL_MODE_TLV_TYPE_GROUPS_ONOFF_STATUS    =   (byte)0x08;

    /**
     * The builders and frame assemblers below use the literal 207 for their buffers and length
     * checks, so changing this constant alone changes none of those limits.
     */
    public final static int   MAX_PACKET_LEN = 207;

    /**
     * The two destination kinds correspond to the two destination lengths below.
     */
    public final static byte DST_ADDRESS_TYPE_VIRTUAL  =   0x00;
    public final static byte DST_ADDRESS_TYPE_PUBLIC  =   0x01;


    /**
     * sendProfileFrame accepts only destinations of exactly these lengths: 6 bytes go through
     * API_send_btmac_profile_data, 4 bytes through API_send_profile_data, and any other length
     * sends nothing.
     */
    public final static int PL_PROFILE_ADDRESS_PUBLIC_LEN = 6;
    public final static int PL_PROFILE_ADDRESS_VIRTUAL_LEN = 4;

    // condition state
    public final static int CONDITION_IF_NONE  =   0;  // no condition
    /**
     * CONDITION_MAX_NUM is one past the last combination kind listed here.
     */
    public final static int CONDITION_IF_SINGLE  =   1;
    public final static int CONDITION_IF_AND  =   2;
    public final static int CONDITION_IF_OR  =   3;
    public final static int CONDITION_MAX_NUM  =  4;


    // relation
    public final static int CONDITION_SMALLER  =   3;
    /**
     * The comparison codes are not in numeric order of strictness: 1 bigger, 2 bigger-or-equal, 3
     * smaller, 4 smaller-or-equal.
     */
    public final static int CONDITION_BIGGER  =   1;
    public final static int CONDITION_SMALLER_EQUAL  =   4;
    public final static int CONDITION_BIGGER_EQUAL  =   2;

    // condition type
    public final static int CONDITION_TYPE_LEVEL   = 1;
    public final static int CONDITION_TYPE_TIME    = 2;

    /** ping status **/
    public final static byte PING_STATUS_TYPE_BASIC    =   (byte)0x00;
    /**
     * These values are the same bytes as the private TLV_TYPE_* constants that handlePingStatus
     * switches on, for example 2 for the device name and 12 for the storage list. 0xFD here is the
     * same byte as TLV_TYPE_MESH_REBOOT_TIMES, which is declared as (byte) -3.
     */
    public final static byte PING_STATUS_TYPE_STATUS    =   (byte)0x01;
    public final static byte PING_STATUS_TYPE_DEVICE_NAME =   (byte)0x02;
    public final static byte PING_STATUS_TYPE_GROUP    =   (byte)0x03;
    public final static byte PING_STATUS_TYPE_GROUP_NAME_VER    =   (byte)0x04;
    public final static byte PING_STATUS_TYPE_SENSOR    =   (byte)0x05;
    public final static byte PING_STATUS_TYPE_UNIT_NAME    =   (byte)0x06;
    public final static byte PING_STATUS_TYPE_GROUP_LIST   =   (byte)0x07;
    public final static byte PING_STATUS_TYPE_RESTORE_STATUS   =   (byte)0x08;
    public final static byte PING_STATUS_TYPE_TOGGLE_STATUS    =   (byte)0x09;
    public final static byte PING_STATUS_TYPE_SCENE_TOGGLE_STATUS  =   (byte)0x0A;
    public final static byte PING_STATUS_TYPE_STORAGE  =   (byte)0x0C;
    public final static byte PING_STATUS_TYPE_PROFILE_VER  =   (byte)0x0D;
    public final static byte PING_STATUS_TYPE_ORI_ADDR = (byte)0x0E;
    public final static byte PING_STATUS_TYPE_DBG  =   (byte)0xFD;
    public final static byte PING_STATUS_TYPE_VENDOR_TUYA  =   (byte)0xFE;
    public final static byte PING_STATUS_TYPE_VENDOR   =   (byte)0xFF;

    // motion active limit
    public final static byte MOTION_ACTIVE_LIMIT_TIME_ALL  =   0;
    public final static byte MOTION_ACTIVE_LIMIT_TIME_STATIC    =   1;
    public final static byte MOTION_ACTIVE_LIMIT_TIME_DAY  =   2;
    public final static byte MOTION_ACTIVE_LIMIT_TIME_NIGHT    =   3;

    // astro clock type
    public final static byte PL_CLOCK_TYPE_ASTRO  =   0;
    public final static byte PL_CLOCK_TYPE_MANUAL = 1;

    // CONFIG msg
    public final static short    PL_PROFILE_CORE_OP_CONFIG_COMPOS_DATA_GET    = 0x0000;
    /**
     * Opcodes are shorts and every opcode in this class but PL_PROFILE_CORE_OP_VENDOR_START is below 0x8000, so each stays positive
     * when widened to int. A new one at 0x8000 or above would need a (short) cast and would come
     * out negative. 0x0000 is itself a real opcode, so zero cannot mean "no opcode".
     */
    public final static short    PL_PROFILE_CORE_OP_CONFIG_COMPOS_DATA_STATUS    = 0x0001;
    /**
     * The sender and parser methods use numeric literals, not these names. handleStatus's case 836
     * is PL_PROFILE_CORE_OP_ONOFF_STATUS and onoffSet's 833 is PL_PROFILE_CORE_OP_ONOFF_SET, so a
     * value changed here is not picked up by those methods.
     */
    public final static short    PL_PROFILE_CORE_OP_CONFIG_PING    = 0x0002;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_PING_STATUS    = 0x0003;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_PING_STATUS_TLV    = 0x0004;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_PING_LP    = 0x0005;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_PING_LP_STATUS    = 0x0006;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_PING_STATUS_NO_CHANGE    = 0x0007 ;

    /**
     * Settable items are laid out around a base opcode. For example, GROUP_SET 0x11 is followed by
     * GROUP_SET_UNACK 0x12 and GROUP_SET_ACKALL 0x13, and the senders choose among them from their
     * mode byte. STORAGE_SET_ACKALL at 0x6D is one that sits apart from its SET and _UNACK.
     */
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_GET    = 0x0010 ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_SET    = 0x0011 ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_SET_UNACK    = 0x0012     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_SET_ACKALL    = 0x0013     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS    = 0x0014     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD    = 0x0016     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD_UNACK    = 0x0017     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD_ACKALL    = 0x0018     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_GET_BY_GROUPID    = 0x0015     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS_BY_GROUPID    = 0x0019     ;

    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE    = 0x001A     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE_UNACK    = 0x001B     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE_ACKALL    = 0x001C     ;

    public final static short    PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH    = 0x0030     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_UNACK    = 0x0031     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_ACKALL    = 0x0032     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_STATUS    = 0x0033     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH    = 0x0034     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_UNACK    = 0x0035     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_ACKALL    = 0x0036     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_STATUS    = 0x0037     ;

    public final static short    PL_PROFILE_CORE_OP_CONFIG_REBOOT    = 0x0038     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_REBOOT_UNACK    = 0x0039     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_REBOOT_ACKALL    = 0x003A     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_REBOOT_STATUS    = 0x003B     ;

    public final static short    PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_GET    = 0x003C     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET    = 0x003D     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET_UNACK    = 0x003E     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET_ACKALL    = 0x003F     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_STATUS    = 0x0040     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_GET    = 0x0041     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET    = 0x0042     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET_UNACK    = 0x0043     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET_ACKALL    = 0x0044     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_STATUS    = 0x0045     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_GET    = 0x0046     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_SET    = 0x0047     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_SET_UNACK    = 0x0048     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_SET_ACKALL    = 0x0049     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_STATUS    = 0x004A     ;

    /**
     * phoneInMesh sends this opcode with a 2-byte payload.
     */
    public final static short    PL_PROFILE_CORE_OP_CLIENT_IN_MESH    =   0x0050     ;

    public final static short    PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_GET    = 0x0051     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_ADD    = 0x0052     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_ADD_UNACK    = 0x0053     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_ADD_ACKALL    = 0x0054     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_STATUS    = 0x0055     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_DEL    = 0x0056     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_DEL_UNACK    = 0x0057     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_DEL_ACKALL    = 0x0058     ;

    public final static short    PL_PROFILE_CORE_OP_CONFIG_UNIT_NAME_GET    = 0x0059     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_UNIT_NAME_SET    = 0x005A     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_UNIT_NAME_SET_UNACK    = 0x005B     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_UNIT_NAME_SET_ACKALL    = 0x005C     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_UNIT_NAME_STATUS    = 0x005D     ;

    public final static short    PL_PROFILE_CORE_OP_CONFIG_LP_GO_SLEEP    = 0x005E     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_LP_GO_SLEEP_STATUS    = 0x005F     ;

    public final static short    PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_SET    = 0x0060     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_SET_UNACK    = 0x0061     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_SET_ACKALL    = 0x0062     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_CHANNEL_MASK_STATUS    = 0x0063     ;

    public final static short    PL_PROFILE_CORE_OP_CONFIG_STORAGE_GET    = 0x0064     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_STORAGE_SET    = 0x0065     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_STORAGE_SET_UNACK    = 0x0066     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_STORAGE_STATUS    = 0x0067     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_STORAGE_OUTPUT    = 0x0068     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_BATTERY_CACHE_STATUS    = 0x006A     ;
    /**
     * GET_BATTERY_CACHE 0x69 is one below BATTERY_CACHE_STATUS 0x6A even though it is declared
     * after it. getBatterCache sends 0x69, and handleStatus decodes the status as case 106.
     */
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GET_BATTERY_CACHE    = 0x0069     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_STORAGE_SET_ACKALL    = 0x006D     ;


    public final static short    PL_PROFILE_CORE_OP_CONFIG_3RD_BTADDR_GET    = 0x006E     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_3RD_BTADDR_SET    = 0x006F     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_3RD_BTADDR_STATUS    = 0x0070     ;

    /**
     * setMeshBeacon sends REMOTE_BEACON 0x71, getMeshBeacon sends 0x72 and setBeaconData sends
     * MESH_BEACON_SET 0x76.
     */
    public final static short    PL_PROFILE_CORE_OP_CONFIG_REMOTE_BEACON    = 0x0071     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_MESH_BEACON_GET    = 0x0072     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_MESH_BEACON_STATUS    = 0x0075     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_MESH_BEACON_SET    = 0x0076     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_MESH_BEACON_SET_UNACK    = 0x0077     ;

    public final static short    PL_PROFILE_CORE_OP_CONFIG_RECONFIG_KEEP_SETTING_SET    = 0x0078     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_RECONFIG_KEEP_SETTING_STATUS    = 0x0079     ;

    /**
     * dbgClear and dbgGet send 0x2F6 and 0x2F7. handleStatus case 760 (0x2F8) decodes the reply
     * into DbgInfo.
     */
    public final static short    PL_PROFILE_CORE_OP_CONFIG_DBG_CLEAR = 0x02f6     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_DBG_GET = 0x02f7     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_DBG_STATUS = 0x02f8     ;


    /**
     * testCounterClear, testCounterAdd and testCounterGet use 0x2F9, 0x2FC (the _UNACK add) and
     * 0x2FA. Case 766 (0x2FE) writes the counter to TestLog.
     */
    public final static short    PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_CLEAR = 0x02f9     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_GET = 0x02fa     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_ADD = 0x02fb     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_ADD_UNACK = 0x02fc     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_ADD_ACKALL = 0x02fd     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_STATUS = 0x02fe     ;


    // light control msg
    public final static short PL_PROFILE_CORE_OP_CTL_SET   = 0x0391;
    /**
     * ctlSet sends 913, 914 or 915, the decimal forms of 0x391 to 0x393. handleStatus case 916
     * (0x394) parses the status.
     */
    public final static short PL_PROFILE_CORE_OP_CTL_SET_UNACK   = 0x0392;
    public final static short PL_PROFILE_CORE_OP_CTL_SET_ACKALL   = 0x0393;
    public final static short PL_PROFILE_CORE_OP_CTL_STATUS   = 0x0394;
    public final static short PL_PROFILE_CORE_OP_CTL_GET   = 0x0390;
    public final static short PL_PROFILE_CORE_OP_CTL_TEMPERATURE_SET   = 0x039B;
    public final static short PL_PROFILE_CORE_OP_CTL_TEMPERATURE_SET_UNACK   = 0x039C;
    public final static short PL_PROFILE_CORE_OP_CTL_TEMPERATURE_SET_ACKALL   = 0x039D;
    public final static short PL_PROFILE_CORE_OP_CTL_TEMPERATURE_DELTA_SET   = 0x039E;
    public final static short PL_PROFILE_CORE_OP_CTL_TEMPERATURE_DELTA_SET_UNACK   = 0x039F;
    public final static short PL_PROFILE_CORE_OP_CTL_TEMPERATURE_DELTA_SET_ACKALL   = 0x03A0;
    public final static short PL_PROFILE_CORE_OP_CTL_TEMPERATURE_TOGGLE_SET  =   0x03A7;
    public final static short PL_PROFILE_CORE_OP_CTL_TEMPERATURE_TOGGLE_SET_UNACK  =   0x03A8;
    public final static short PL_PROFILE_CORE_OP_CTL_TEMPERATURE_TOGGLE_SET_ACKALL  =   0x03A9;


    // client control target
    public final static short PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_GET   = 0x0540;
    public final static short PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_SET   = 0x0541;
    public final static short PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_SET_UNACK   = 0x0542;
    public final static short PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_SET_ACKALL   = 0x0543;
    public final static short PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_STATUS   = 0x0544;

    /**
     * These are the first byte of clientControlTargetSet's payload. When a target status carries
     * no target bytes, handleStatus case 1348 reports type 1 with a null target.
     */
    public final static byte CLIENT_CONTROL_TARGET_SINGLE = 0x01;
    public final static byte CLIENT_CONTROL_TARGET_MULTI = 0x02;


    public final static byte CLIENT_CONTROL_TYPE_ON = 0x01;
    public final static byte CLIENT_CONTROL_TYPE_OFF = 0x02;
    public final static byte CLIENT_CONTROL_TYPE_ONOFF_TOGGLE = 0x03;
    public final static byte CLIENT_CONTROL_TYPE_SCENE = 0x04;

    // dynamic control msg
    public final static short PL_PROFILE_CORE_OP_DYNAMIC_SET   = 0x0502;
    /**
     * dynamicSet picks 0x503, 0x502 or 0x504 for level 0, 1, 2. handleStatus case 1285 (0x505)
     * expects exactly 15 parameter bytes.
     */
    public final static short PL_PROFILE_CORE_OP_DYNAMIC_SET_UNACK   = 0x0503;
    public final static short PL_PROFILE_CORE_OP_DYNAMIC_SET_ACKALL   = 0x0504;
    public final static short PL_PROFILE_CORE_OP_DYNAMIC_STATUS   = 0x0505;
    public final static short PL_PROFILE_CORE_OP_DYNAMIC_GET   = 0x0501;

    // advanced scene
    public final static short PL_PROFILE_CORE_OP_ADVANCED_SCENE_GET   = 0x0312;
    /**
     * advancedSceneGet, advancedSceneControl and advancedSceneGetChanged send 786 (0x312), 788
     * (0x314) and 809 (0x329). Cases 790 and 810 report status and change notices.
     */
    public final static short PL_PROFILE_CORE_OP_ADVANCED_SCENE_CONTROL_UNACK   = 0x0314;
    public final static short PL_PROFILE_CORE_OP_ADVANCED_SCENE_STATUS   = 0x0316;
    public final static short PL_PROFILE_CORE_OP_ADVANCED_SCENE_CHANGED   = 0x032A;

    /**
     * dynamicDayNightSet sends 0x4FE, 0x4FD or 0x4FF. Case 1280 (0x500) needs exactly 13 bytes:
     * one byte followed by six 2-byte values.
     */
    public final static short PL_PROFILE_CORE_OP_DAYNIGHT_SET    = 0x04FD ;
    public final static short PL_PROFILE_CORE_OP_DAYNIGHT_SET_UNACK    = 0x04FE ;
    public final static short PL_PROFILE_CORE_OP_DAYNIGHT_SET_ACKALL    = 0x04FF ;
    public final static short PL_PROFILE_CORE_OP_DAYNIGHT_GET    = 0x04FC ;
    public final static short PL_PROFILE_CORE_OP_DAYNIGHT_STATUS    = 0x0500 ;


    public final static short PL_PROFILE_CORE_OP_ASTRO_SET    = 0x04F1 ;
    public final static short PL_PROFILE_CORE_OP_ASTRO_SET_UNACK    = 0x04F2 ;
    public final static short PL_PROFILE_CORE_OP_ASTRO_SET_ACKALL    = 0x04F3 ;
    public final static short PL_PROFILE_CORE_OP_ASTRO_STATUS    = 0x04F4 ;
    public final static short PL_PROFILE_CORE_OP_ASTRO_GET    = 0x04F0 ;
    public final static short PL_PROFILE_CORE_OP_ASTRO_REG_SET    = 0x04F6 ;
    public final static short PL_PROFILE_CORE_OP_ASTRO_REG_SET_UNACK    = 0x04F7 ;
    public final static short PL_PROFILE_CORE_OP_ASTRO_REG_SET_ACKALL    = 0x04F8 ;
    public final static short PL_PROFILE_CORE_OP_ASTRO_REG_STATUS    = 0x04F9 ;
    public final static short PL_PROFILE_CORE_OP_ASTRO_REG_GET    = 0x04F5 ;

    /**
     * dynamicFastSet sends this single opcode with a one-byte payload. It has no _UNACK or _ACKALL
     * form and takes no mode byte.
     */
    public final static short PL_PROFILE_CORE_OP_ASTRO_FAST_SET    = 0x04FA ;

    public final static short PL_PROFILE_CORE_OP_ASTRO_FAST_STATUS    = 0x04FB ;

    /**
     * sendConditionSet picks 0x485, 0x484 or 0x486 for level 0, 1, 2, and getCondition sends
     * 0x483. The status 0x487 is case 1159, which is not decoded locally.
     */
    public final static short PL_PROFILE_CORE_OP_CONDITION_SET    = 0x0484 ;
    public final static short PL_PROFILE_CORE_OP_CONDITION_SET_UNACK=0x0485 ;
    public final static short PL_PROFILE_CORE_OP_CONDITION_SET_ACKALL    = 0x0486 ;
    public final static short PL_PROFILE_CORE_OP_CONDITION_STATUS    = 0x0487 ;
    public final static short PL_PROFILE_CORE_OP_CONDITION_GET    = 0x0483 ;




    // GATEWAY
    public final static short PL_PROFILE_CORE_OP_GATEWAY_GET_IP_SET_INFO = 0x05c0;
    /**
     * getIpSetting sends 0x5C0, setIpStatic 0x5C2, setIpDHCP 0x5C3 and getIpInfo 0x5C5. Their
     * replies 0x5C1, 0x5C4 and 0x5C6 are handleStatus cases 1473, 1476 and 1478.
     */
    public final static short PL_PROFILE_CORE_OP_GATEWAY_IP_SET_INFO_RESP = 0x05c1;
    public final static short PL_PROFILE_CORE_OP_GATEWAY_SET_IP_INFO = 0x05c2;
    public final static short PL_PROFILE_CORE_OP_GATEWAY_SET_DHCP = 0x05c3;
    public final static short PL_PROFILE_CORE_OP_GATEWAY_GET_IP_CURRENT_INFO = 0x05c5;
    public final static short PL_PROFILE_CORE_OP_GATEWAY_IP_CURRENT_INFO_RESP = 0x05c6;

    // The constants below are the definitions for profile
    // operation codes, function identifiers, channels, schedule types, sensor properties, source
    // address kinds and time sync types.

    public final static short PL_PROFILE_CORE_OP_VENDOR_START                   = (short)0x8000;
    /**
     * handleStatus case 1476 is this opcode and passes the first parameter byte to onIpSetStatus.
     */
    public final static short PL_PROFILE_CORE_OP_GATEWAY_SET_IP_INFO_RESP       = (short)0x05C4;

    /* level相关 */
    public final static short PL_PROFILE_CORE_OP_LEVEL_GET                      = (short)0x0360;
    /**
     * levelSet sends 865 to 867 (0x361 to 0x363), and case 868 (0x364) parses the status.
     * levelDeltaSet, levelToggle and levelOnlySet use the 0x365, 0x368 and 0x38C groups in the
     * same 1, 0, 2 order.
     */
    public final static short PL_PROFILE_CORE_OP_LEVEL_SET                      = (short)0x0361;
    public final static short PL_PROFILE_CORE_OP_LEVEL_SET_UNACK                = (short)0x0362;
    public final static short PL_PROFILE_CORE_OP_LEVEL_SET_ACKALL               = (short)0x0363;
    public final static short PL_PROFILE_CORE_OP_LEVEL_STATUS                   = (short)0x0364;
    public final static short PL_PROFILE_CORE_OP_LEVEL_DELTA_SET                = (short)0x0365;
    public final static short PL_PROFILE_CORE_OP_LEVEL_DELTA_SET_UNACK          = (short)0x0366;
    public final static short PL_PROFILE_CORE_OP_LEVEL_DELTA_SET_ACKALL         = (short)0x0367;
    public final static short PL_PROFILE_CORE_OP_LEVEL_TOGGLE                   = (short)0x0368;
    public final static short PL_PROFILE_CORE_OP_LEVEL_TOGGLE_UNACK             = (short)0x0369;
    public final static short PL_PROFILE_CORE_OP_LEVEL_TOGGLE_ACKALL            = (short)0x036A;
    public final static short PL_PROFILE_CORE_OP_LEVEL_ONLY_SET                 = (short)0x038C;
    public final static short PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_UNACK           = (short)0x038D;
    public final static short PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_ACKALL          = (short)0x038E;

    /* onoff相关 */
    public final static short PL_PROFILE_CORE_OP_ONOFF_GET                      = (short)0x0340;
    /**
     * onoffSet uses 833 to 835 (0x341 to 0x343), or 840 to 842 (the _WITH_AUTO set) when auto is
     * true; onoffToggle uses 837 to 839. Case 836 (0x344) is the status, and dispatchGroupMsg maps
     * several of these opcodes onto MeshStatusHandler kinds.
     */
    public final static short PL_PROFILE_CORE_OP_ONOFF_SET                      = (short)0x0341;
    public final static short PL_PROFILE_CORE_OP_ONOFF_SET_UNACK                = (short)0x0342;
    public final static short PL_PROFILE_CORE_OP_ONOFF_SET_ACKALL               = (short)0x0343;
    public final static short PL_PROFILE_CORE_OP_ONOFF_STATUS                   = (short)0x0344;
    public final static short PL_PROFILE_CORE_OP_ONOFF_TOGGLE                   = (short)0x0345;
    public final static short PL_PROFILE_CORE_OP_ONOFF_TOGGLE_UNACK             = (short)0x0346;
    public final static short PL_PROFILE_CORE_OP_ONOFF_TOGGLE_ACKALL            = (short)0x0347;
    public final static short PL_PROFILE_CORE_OP_ONOFF_SET_WITH_AUTO            = (short)0x0348;
    public final static short PL_PROFILE_CORE_OP_ONOFF_SET_WITH_AUTO_UNACK      = (short)0x0349;
    public final static short PL_PROFILE_CORE_OP_ONOFF_SET_WITH_AUTO_ACKALL     = (short)0x034A;
    public final static short PL_PROFILE_CORE_OP_ONOFF_TOGGLE_WITH_AUTO         = (short)0x034B;
    public final static short PL_PROFILE_CORE_OP_ONOFF_TOGGLE_WITH_AUTO_UNACK   = (short)0x034C;
    public final static short PL_PROFILE_CORE_OP_ONOFF_TOGGLE_WITH_AUTO_ACKALL  = (short)0x034D;
    public final static short PL_PROFILE_CORE_OP_ONOFF_TOGGLE_OFF_AUTO          = (short)0x034E;
    public final static short PL_PROFILE_CORE_OP_ONOFF_TOGGLE_OFF_AUTO_UNACK    = (short)0x034F;
    public final static short PL_PROFILE_CORE_OP_ONOFF_TOGGLE_OFF_AUTO_ACKALL   = (short)0x0350;
    public final static short PL_PROFILE_CORE_OP_ONOFF_TRANS_TIME_GET           = (short)0x0351;
    public final static short PL_PROFILE_CORE_OP_ONOFF_TRANS_TIME_SET           = (short)0x0352;
    public final static short PL_PROFILE_CORE_OP_ONOFF_TRANS_TIME_SET_UNACK     = (short)0x0353;
    public final static short PL_PROFILE_CORE_OP_ONOFF_TRANS_TIME_SET_ACKALL    = (short)0x0354;
    public final static short PL_PROFILE_CORE_OP_ONOFF_TRANS_TIME_STATUS        = (short)0x0355;
    public final static short PL_PROFILE_CORE_OP_ONOFF_POWERUP_STATE_GET        = (short)0x035B;
    public final static short PL_PROFILE_CORE_OP_ONOFF_POWERUP_STATE_SET        = (short)0x035C;
    public final static short PL_PROFILE_CORE_OP_ONOFF_POWERUP_STATE_SET_UNACK  = (short)0x035D;
    public final static short PL_PROFILE_CORE_OP_ONOFF_POWERUP_STATE_SET_ACKALL = (short)0x035E;
    public final static short PL_PROFILE_CORE_OP_ONOFF_POWERUP_STATE_STATUS     = (short)0x035F;
    public final static short PL_PROFILE_CORE_OP_ONOFF_LEVEL_RANGE_GET          = (short)0x0356;
    public final static short PL_PROFILE_CORE_OP_ONOFF_LEVEL_RANGE_SET          = (short)0x0357;
    public final static short PL_PROFILE_CORE_OP_ONOFF_LEVEL_RANGE_SET_UNACK    = (short)0x0358;
    public final static short PL_PROFILE_CORE_OP_ONOFF_LEVEL_RANGE_SET_ACKALL   = (short)0x0359;
    public final static short PL_PROFILE_CORE_OP_ONOFF_LEVEL_RANGE_STATUS       = (short)0x035A;
    public final static short PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_GET            = (short)0x004B;
    public final static short PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET            = (short)0x004C;
    public final static short PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_UNACK      = (short)0x004D;
    public final static short PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_ACKALL     = (short)0x004E;
    public final static short PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_STATUS         = (short)0x004F;

    /* scene */
    public final static short PL_PROFILE_CORE_OP_SCENE_REGISTER_GET             = (short)0x0300;
    /**
     * sceneAddDel uses STORE 770 to 772 and DELETE 774 to 776. sendSceneRecall uses RECALL 779 to
     * 781 or RECALL_AUTO 783 to 785, sendSceneToggle uses TOGGLE_AUTO 794 to 796, and
     * sceneAddWithParameter uses STORE_WITH_PARAMETER 798 to 800.
     */
    public final static short PL_PROFILE_CORE_OP_SCENE_REGISTER_STATUS          = (short)0x0301;
    public final static short PL_PROFILE_CORE_OP_SCENE_STORE                    = (short)0x0302;
    public final static short PL_PROFILE_CORE_OP_SCENE_STORE_UNACK              = (short)0x0303;
    public final static short PL_PROFILE_CORE_OP_SCENE_STORE_ACKALL             = (short)0x0304;
    public final static short PL_PROFILE_CORE_OP_SCENE_STORE_STATUS             = (short)0x0305;
    public final static short PL_PROFILE_CORE_OP_SCENE_DELETE                   = (short)0x0306;
    public final static short PL_PROFILE_CORE_OP_SCENE_DELETE_UNACK             = (short)0x0307;
    public final static short PL_PROFILE_CORE_OP_SCENE_DELETE_ACKALL            = (short)0x0308;
    public final static short PL_PROFILE_CORE_OP_SCENE_DELETE_STATUS            = (short)0x0309;
    public final static short PL_PROFILE_CORE_OP_SCENE_GET                      = (short)0x030A;
    public final static short PL_PROFILE_CORE_OP_SCENE_RECALL                   = (short)0x030B;
    public final static short PL_PROFILE_CORE_OP_SCENE_RECALL_UNACK             = (short)0x030C;
    public final static short PL_PROFILE_CORE_OP_SCENE_RECALL_ACKALL            = (short)0x030D;
    public final static short PL_PROFILE_CORE_OP_SCENE_STATUS                   = (short)0x030E;
    public final static short PL_PROFILE_CORE_OP_SCENE_RECALL_AUTO              = (short)0x030F;
    public final static short PL_PROFILE_CORE_OP_SCENE_RECALL_AUTO_UNACK        = (short)0x0310;
    public final static short PL_PROFILE_CORE_OP_SCENE_RECALL_AUTO_ACKALL       = (short)0x0311;
    public final static short PL_PROFILE_CORE_OP_SCENE_TOGGLE                   = (short)0x0317;
    public final static short PL_PROFILE_CORE_OP_SCENE_TOGGLE_UNACK             = (short)0x0318;
    public final static short PL_PROFILE_CORE_OP_SCENE_TOGGLE_ACKALL            = (short)0x0319;
    public final static short PL_PROFILE_CORE_OP_SCENE_TOGGLE_AUTO              = (short)0x031A;
    public final static short PL_PROFILE_CORE_OP_SCENE_TOGGLE_AUTO_UNACK        = (short)0x031B;
    public final static short PL_PROFILE_CORE_OP_SCENE_TOGGLE_AUTO_ACKALL       = (short)0x031C;
    public final static short PL_PROFILE_CORE_OP_SCENE_STORE_WITH_PARAMETER         = (short)0x031E;
    public final static short PL_PROFILE_CORE_OP_SCENE_STORE_WITH_PARAMETER_UNACK   = (short)0x031F;
    public final static short PL_PROFILE_CORE_OP_SCENE_STORE_WITH_PARAMETER_ACKALL  = (short)0x0320;
    public final static short PL_PROFILE_CORE_OP_SCENE_STORE_WITH_PARAMETER_STATUS  = (short)0x0321;
    public final static short PL_PROFILE_CORE_OP_SCENE_OFF                          = (short)0x0322;
    public final static short PL_PROFILE_CORE_OP_SCENE_OFF_UNACK                    = (short)0x0323;
    public final static short PL_PROFILE_CORE_OP_SCENE_OFF_ACKALL                   = (short)0x0324;
    public final static short PL_PROFILE_CORE_OP_SCENE_OFF_AUTO                     = (short)0x0325;
    public final static short PL_PROFILE_CORE_OP_SCENE_OFF_AUTO_UNACK               = (short)0x0326;
    public final static short PL_PROFILE_CORE_OP_SCENE_OFF_AUTO_ACKALL              = (short)0x0327;
    public final static short PL_PROFILE_CORE_OP_SCENE_EXIT                         = (short)0x0328;
    public final static short PL_PROFILE_CORE_OP_SCENE_GET_RESULT                   = (short)0x032B;
    public final static short PL_PROFILE_CORE_OP_SCENE_GET_ALL                      = (short)0x032C;

    /* hsl */
    public final static short PL_PROFILE_CORE_OP_HSL_GET                = (short)0x03D0;
    /**
     * This group is written in decimal: 977 is 0x3D1, one above HSL_GET. The delta and toggle
     * groups follow at 990, 996, 999 and 1002.
     */
    public final static short PL_PROFILE_CORE_OP_HSL_SET                = 977;
    public final static short PL_PROFILE_CORE_OP_HSL_SET_UNACK          = 978;
    public final static short PL_PROFILE_CORE_OP_HSL_SET_ACKALL         = 979;
    public final static short PL_PROFILE_CORE_OP_HSL_STATUS             = 980;
    public final static short PL_PROFILE_CORE_OP_HSL_HUE_DELTA_SET      = 990;
    public final static short PL_PROFILE_CORE_OP_HSL_HUE_DELTA_SET_UNACK    = 991;
    public final static short PL_PROFILE_CORE_OP_HSL_HUE_DELTA_SET_ACKALL   = 992;
    public final static short PL_PROFILE_CORE_OP_HSL_SATURATION_DELTA_SET       = 996;
    public final static short PL_PROFILE_CORE_OP_HSL_SATURATION_DELTA_SET_UNACK = 997;
    public final static short PL_PROFILE_CORE_OP_HSL_SATURATION_DELTA_SET_ACKALL= 998;
    public final static short PL_PROFILE_CORE_OP_HSL_HUE_TOGGLE_SET             = 999;
    public final static short PL_PROFILE_CORE_OP_HSL_HUE_TOGGLE_SET_UNACK       = 1000;
    public final static short PL_PROFILE_CORE_OP_HSL_HUE_TOGGLE_SET_ACKALL      = 1001;
    public final static short PL_PROFILE_CORE_OP_HSL_SATURATION_TOGGLE_SET      = 1002;
    public final static short PL_PROFILE_CORE_OP_HSL_SATURATION_TOGGLE_SET_UNACK= 1003;
    public final static short PL_PROFILE_CORE_OP_HSL_SATURATION_TOGGLE_SET_ACKALL= 1004;

    //time
    public static final short PL_PROFILE_CORE_OP_TIME_GET                       = 0x0490;
    /**
     * Case 1172 decodes TIME_STATUS. TIME_SYNC_GET (0x49B) arrives as case 1179, which answers
     * with MeshService.timeSet and the current Calendar.
     */
    public static final short PL_PROFILE_CORE_OP_TIME_SET                       = 0x0491;
    public static final short PL_PROFILE_CORE_OP_TIME_SET_UNACK                 = 0x0492;
    public static final short PL_PROFILE_CORE_OP_TIME_SET_ACKALL                = 0x0493;
    public static final short PL_PROFILE_CORE_OP_TIME_STATUS                    = 0x0494;
    public static final short PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_GET          = 0x0495;
    public static final short PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_SET          = 0x0496;
    public static final short PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_SET_UNACK    = 0x0497;
    public static final short PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_SET_ACKALL   = 0x0498;
    public static final short PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_STATUS       = 0x0499;
    public static final short PL_PROFILE_CORE_OP_TIME_SYNC                      = 0x049A;
    public static final short PL_PROFILE_CORE_OP_TIME_SYNC_GET                  = 0x049B;

    //sensor
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_GET             = 0x0450;
    /**
     * sendSensorSetting, sendSensorOnoff and sendSensorSensitivity use the 0x451, 0x455 and 0x458
     * groups, written as decimal 1105 to 1114. Their shared status 0x454 is handleStatus case
     * 1108.
     */
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_SET             = 0x0451;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_SET_UNACK       = 0x0452;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_SET_ACKALL      = 0x0453;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_STATUS          = 0x0454;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_ONOFF_SET       = 0x0455;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_ONOFF_SET_UNACK = 0x0456;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_ONOFF_SET_ACKALL= 0x0457;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_SENSITIVITY_SET      = 0x0458;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_SENSITIVITY_SET_UNACK= 0x0459;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_SENSITIVITY_SET_ACKALL= 0x045A;

    public static final short PL_PROFILE_CORE_OP_SENSOR_DATA_GET                = 0x045B;
    public static final short PL_PROFILE_CORE_OP_SENSOR_DATA_STATUS             = 0x045C;
    public static final short PL_PROFILE_CORE_OP_SENSOR_MOTION_STEP_SETTING_GET       = 0x045D;
    public static final short PL_PROFILE_CORE_OP_SENSOR_MOTION_STEP_SETTING_SET       = 0x045E;
    public static final short PL_PROFILE_CORE_OP_SENSOR_MOTION_STEP_SETTING_SET_UNACK = 0x045F;
    public static final short PL_PROFILE_CORE_OP_SENSOR_MOTION_STEP_SETTING_SET_ACKALL= 0x0460;
    public static final short PL_PROFILE_CORE_OP_SENSOR_MOTION_STEP_SETTING_STATUS = 0x0461;

    public static final short PL_PROFILE_CORE_OP_SENSOR_LUX_SETTING_GET             = 0x0462;
    public static final short PL_PROFILE_CORE_OP_SENSOR_LUX_SETTING_SET             = 0x0463;
    public static final short PL_PROFILE_CORE_OP_SENSOR_LUX_SETTING_SET_UNACK       = 0x0464;
    public static final short PL_PROFILE_CORE_OP_SENSOR_LUX_SETTING_SET_ACKALL      = 0x0465;
    public static final short PL_PROFILE_CORE_OP_SENSOR_LUX_SETTING_STATUS          = 0x0466;

    public static final short PL_PROFILE_CORE_OP_SENSOR_MOTION_ACTIVE_LIMIT_GET             = 0x0467;
    public static final short PL_PROFILE_CORE_OP_SENSOR_MOTION_ACTIVE_LIMIT_SET             = 0x0468;
    public static final short PL_PROFILE_CORE_OP_SENSOR_MOTION_ACTIVE_LIMIT_SET_UNACK       = 0x0469;
    public static final short PL_PROFILE_CORE_OP_SENSOR_MOTION_ACTIVE_LIMIT_SET_ACKALL      = 0x046A;
    public static final short PL_PROFILE_CORE_OP_SENSOR_MOTION_ACTIVE_LIMIT_STATUS          = 0x046B;

    public static final short PL_PROFILE_CORE_OP_SENSOR_DATA_FUNC_ONOFF = 0x046C;
    public static final short PL_PROFILE_CORE_OP_SENSOR_DATA_FUNC_LEVEL = 0x046D;
    public static final short PL_PROFILE_CORE_OP_SENSOR_DATA_FUNC_CTL   = 0x046E;
    public static final short PL_PROFILE_CORE_OP_SENSOR_DATA_FUNC_HSL   = 0x046F;
    public static final short PL_PROFILE_CORE_OP_SENSOR_DATA_FUNC_SCENE = 0x0470;
    public static final short PL_PROFILE_CORE_OP_SENSOR_DATA_FUNC_NONE  = 0x0471;

    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_CADENCE_SET          = 0x0480;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_CADENCE_SET_UNACK    = 0x0481;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_CADENCE_SET_ACKALL    = 0x0482;

    public final static short PL_PROFILE_CORE_OP_LIGHT_MODE_CFG_GET = (short)0x0600;
    /**
     * Also written in decimal: 1537 is 0x601. sendLightModeConfig and its Mix variant use 1537 to
     * 1539, sendLightModeControl and the preview methods use 1542 to 1544, and case 1545 reads
     * three status bytes.
     */
    public final static short PL_PROFILE_CORE_OP_LIGHT_MODE_CFG_SET = 1537;
    public final static short PL_PROFILE_CORE_OP_LIGHT_MODE_CFG_SET_UNACK = 1538;
    public final static short PL_PROFILE_CORE_OP_LIGHT_MODE_CFG_SET_ACKALL = 1539;
    public final static short PL_PROFILE_CORE_OP_LIGHT_MODE_CFG_STATUS = 1540;
    public final static short PL_PROFILE_CORE_OP_LIGHT_MODE_GET = 1541;
    public final static short PL_PROFILE_CORE_OP_LIGHT_MODE_SET = 1542;
    public final static short PL_PROFILE_CORE_OP_LIGHT_MODE_SET_UNACK = 1543;
    public final static short PL_PROFILE_CORE_OP_LIGHT_MODE_SET_ACKALL = 1544;
    public final static short PL_PROFILE_CORE_OP_LIGHT_MODE_STATUS = 1545;

    //scheduler
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_GET                = 0x04C0;
    /**
     * scheduleOnoff and scheduleSet both send the SET group 0x4C1 to 0x4C3, and scheduleDel uses
     * 0x4C4 to 0x4C6. The list replies 0x4C8 and 0x4C9 are reported with list index 0 and 1.
     */
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_SET                = 0x04C1;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_SET_UNACK          = 0x04C2;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_SET_ACKALL         = 0x04C3;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_DEL                = 0x04C4;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_DEL_UNACK          = 0x04C5;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_DEL_ACKALL         = 0x04C6;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_STATUS             = 0x04C7;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_LIST               = 0x04C8;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_LIST2              = 0x04C9;


    public final static short PL_PROFILE_CORE_OP_GET_ADVANCED_SCENE_CHANGED = (short)0x0329;

    /**
     * These are the function ids as status replies carry them. parseDeviceStatus, parseUnitState
     * and the scene and onoff status cases read 2 as one on/off byte, 3 as a 2-byte level, 4 as
     * three 2-byte CTL values and 5 as three 2-byte HSL values. sceneAddWithParameter uses the
     * same numbers for device_type.
     */
    public static final int PL_PROFILE_FUNCTION_ID_INVALID = 0;
    public static final int PL_PROFILE_FUNCTION_ID_CONFIG  = 1;
    public static final int PL_PROFILE_FUNCTION_ID_ONOFF   = 2;
    public static final int PL_PROFILE_FUNCTION_ID_LEVEL   = 3;
    public static final int PL_PROFILE_FUNCTION_ID_CTL     = 4;
    public static final int PL_PROFILE_FUNCTION_ID_HSL     = 5;
    public static final int PL_PROFILE_FUNCTION_ID_SCENE   = 6;
    public static final int PL_PROFILE_FUNCTION_ID_TIME    = 7;
    public static final int PL_PROFILE_FUNCTION_ID_SCHEDULER = 8;
    public static final int PL_PROFILE_FUNCTION_ID_CLIENT  = 9;

    public static final int PL_PROFILE_FUNCTION_ID_SENSOR_SERVER        = 10;
    public static final int PL_PROFILE_FUNCTION_ID_SENSOR_CLIENT        = 11;
    public static final int PL_PROFILE_FUNCTION_ID_ASTRO                = 12;
    /**
     * As an int this is positive 32768, whereas the short opcode PL_PROFILE_CORE_OP_VENDOR_START
     * is -32768. sceneAddWithParameter compares device_type & 0xFFFF against 32768 so that both
     * readings agree.
     */
    public final static int PL_PROFILE_FUNCTION_ID_VENDOR_START = 0x8000;

    /**
     * Values 1 to 4 match PacketSource.addrType as dispatchPacket fills it: 1 is a 4-byte virtual
     * address, 2 is a 6-byte Bluetooth address, and 3 and 4 are the same two followed by a 2-byte
     * id.
     */
    public final static byte SOURCE_ADDRESS_NONE = 0x00;
    public final static byte SOURCE_ADDRESS_VIRTUAL = 0x01;
    public final static byte SOURCE_ADDRESS_PUBLIC = 0x02;
    public final static byte SOURCE_ADDRESS_VIRTUAL_WITH_UID = 0x03;
    public final static byte SOURCE_ADDRESS_PUBLIC_WITH_UID = 0x04;
    public final static byte SOURCE_ADDRESS_GROUP = 0x05;

    /**
     * 0 is the channel byte that channelOnoffSet and the other channel* senders pass to
     * sendChannelControl. SENSOR_CHANNEL is the byte 0xFF.
     */
    public final static byte REMOTE_CHANNEL = (byte)0;
    public final static byte SENSOR_CHANNEL = (byte)-1;

    /**
     * The onoff, level, CTL and HSL status cases reset a unit's sceneToggle to this value, while a
     * scene status writes the scene id instead.
     */
    public final static short SCENE_TOGGLE_INIT = (short)-1;

    public final static byte TIME_SYNC_TYPE_NONE = (byte)0x00;
    public final static byte TIME_SYNC_TYPE_PERIOD = (byte)0x01;
    public final static byte TIME_SYNC_TYPE_SCHEDULE = (byte)0x02;

    // 传感器类型定义
    public final static byte SENSOR_PROPERTY_MOTION = (byte)0x01;// 感应器类型为人体
    /**
     * Properties 1 and 2 are the two sensors that parseSensorStatus adds with addSensor, and the
     * only TLV types that sensorDataTlvHandler forwards.
     */
    public final static byte SENSOR_PROPERTY_LUMINANCE = (byte)0x02;// 感应器类型为光强度

    public final static byte SCHEDULE_TYPE_ONCE = (byte)0x01;
    public final static byte SCHEDULE_TYPE_REPEAT_MONTH = (byte)0x02;
    public final static byte SCHEDULE_TYPE_REPEAT_WEEK = (byte)0x03;
    public final static byte SCHEDULE_TYPE_REPEAT_DAY = (byte)0x04;

    public static final byte UNIT0 = 0;
    /**
     * 0xFFFF as a short is -1. Read as a unit mask by getUnitControlList, it gives all 16 units, 0
     * to 15.
     */
    public static final short UNIT_ALL = (short) 0xFFFF;

    public static final byte[] CLIENT_CONTROL_ACTION_DATA_NONE = {0,0,0,0,0,0,0};
    /**
     * Seven bytes, the same size as the target field clientControlTargetSet copies from its mac
     * argument.
     */
    public static final byte[] CLIENT_CONTROL_ALL = {(byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 0};

    /**
     * Builds a 16-bit unit mask with bit n set for each unit n in the list: [0, 2] gives 0x0005
     * and an empty list gives 0. The compound |= narrows to short, so units 16 to 31 set nothing
     * and unit 15 makes the mask negative. Java takes the shift count modulo 32, so a unit of 32
     * sets bit 0. A null list throws.
     */
    public static short unitListToMask(ArrayList<Integer> uList)
    {
        short unitMask = 0;
        for(int i = 0; i < uList.size(); i ++)
        {
            int unit = uList.get(i);
            unitMask |= 1 << unit;
        }

        return unitMask;
    }

    /**
     * Created when the class loads, and getInstance always returns this object. Every method keeps
     * its packet buffers in locals, so the instance itself holds no per-call state.
     */
    private static MeshFunc instance = new MeshFunc();

    public static MeshFunc getInstance() {
        return instance;
    }
    /**
     * Sends COMPOS_DATA_GET (opcode 0) with vid as the unit mask. bOneHop goes into
     * sendProfileFrame's group flag, so when it is true the frame goes to group rspMax instead of
     * vAddr. handleStatus case 1 decodes the composition status.
     */
    public final void composGet(byte[] vAddr, short vid, boolean bOneHop, byte rspMax) {
        sendProfileFrame(vAddr, vid, (short) 0, null, 0, bOneHop, rspMax);
    }

    /**
     * Sends PING (2) with unit mask 1 and an optional payload; a null payload sends length 0. As
     * in composGet, bOneHop true makes it a group send to rspMax. The matching status opcodes 3
     * and 4 are decoded by parseDeviceStatus and handlePingStatus.
     */
    public final void ping(byte vAddr[], byte payload[], boolean bOneHop, byte rspMax) {
        sendProfileFrame(vAddr, (short) 1, (short) 2, payload, payload == null ? 0 : payload.length, bOneHop, rspMax);
    }

    /**
     * Sends PING_LP (5) as a unicast with no payload. Its status, opcode 6, is decoded by
     * handleLowPowerStatus.
     */
    public void pingLowPower(byte[] vAddr) {
        sendProfileFrame(vAddr, (short) 1, (short) 5, null, 0, false, 0);
    }

    /**
     * Sends LP_GO_SLEEP (94, 0x5E) with sleepTime as a 2-byte payload written by Util.short2byte.
     */
    public void lowPowerGoSleep(byte[] vAddr, short sleepTime) {
        byte payload[] = new byte[2];
        Util.short2byte(sleepTime, payload, 0);
        sendProfileFrame(vAddr, (short) 1, (short) 94, payload, 2, false, 0);
    }

    /**
     * Builds the 7-byte payload and opcode, then takes one of three routes with
     * MeshService.useSyncCmd held true. The packed one-command frame goes to
     * MeshService.oneCmdMultiControl when cmdpayload is usable; otherwise bConcurrent gives a
     * group or group-list send, and its absence a unicast to vAddr. Only the single-group and
     * unicast routes hand the command to UploadStatus.dispatchStatus or
     * MeshStatusHandler.handleMessage, picked by getlibCaclStatus, and they do it before the flag
     * is cleared.
     */
    public final void onoffSet(final byte[] vAddr, final short vid, final byte onoff, final int transitionTime, final int delay, final byte status, final boolean auto, final boolean bConcurrent, List<Integer> vAddrList,final byte[] cmdpayload) {

            // Payload layout: onoff at 0, transitionTime in bytes 1–4, the low 16 bits of delay in bytes
            // 5–6.
            byte payload[]= new byte[7];
                payload[0] = onoff;
                Util.int2byte(transitionTime, payload, 1);
                Util.short2byte((short) delay, payload, 5);

            int cmd = 0x0;
            if (auto) {
                // auto picks the 840–842 set, otherwise 833–835. Within a set, status 1 takes the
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


        // Set only after a valid status has chosen cmd, so the early returns above leave the flag
        // untouched. It is cleared at the end on every route below, including the one that sends
        // nothing.
        MeshService.useSyncCmd = true;

        // The packed route needs a non-empty, even-length cmdpayload, plus either bConcurrent or a
        // 6-byte vAddr. The even length matters because oneCmdMultiDevicesHandler reads a type-8
        // block as one-byte pairs. A 4-byte vAddr or a missing cmdpayload falls to the per-target
        // sends below.
        if (cmdpayload != null && cmdpayload.length > 0 && cmdpayload.length % 2 == 0 &&
                ((bConcurrent == false && vAddr != null && 6 == vAddr.length) || bConcurrent == true))
        {
            // one-command multi-control frame: header, command payload, target block, raw payload block
            byte[] commandInfo = new byte[207];

            // Byte 0 is the length of the command TLV: the type byte, the 2-byte opcode and the
            // 7-byte payload make 10. Byte 1 is type 1 (CONTROL_MODE_TLV_TYPE_DATA). The payload
            // fills bytes 4 to 10, so the next TLV starts at 11.
            commandInfo[0] = 10;
            commandInfo[1] = 1;
            Util.short2byte((short) cmd, commandInfo, 2);
            System.arraycopy(payload, 0, commandInfo, 4, payload.length);

            int pos = 11;

            // Group target: a length of group count plus one for the type byte, then type 3, then
            // one byte per group; for groups [5, 9], bytes 11 to 14 are 3, 3, 5, 9. bConcurrent
            // with a null or empty list writes no target block at all.
            if (bConcurrent == true && vAddrList != null && 1<=vAddrList.size()) {
                commandInfo[pos++] = (byte)(vAddrList.size()+1);
                commandInfo[pos++] = 3;
                for (int i=0; i<vAddrList.size(); i++)
                    commandInfo[pos++] = vAddrList.get(i).byteValue();
            }
            else if (bConcurrent == false) {
                // Device target: length 9 covers the type byte, the 6-byte vAddr and the 2-byte
                // vid. The 6-byte length was already checked in the route condition.
                commandInfo[pos++] = 9;
                commandInfo[pos++] = 2;
                System.arraycopy(vAddr, 0, commandInfo, pos, vAddr.length);
                pos += vAddr.length;
                Util.short2byte(vid, commandInfo, pos);
                pos += 2;
            }

            // Extra block: length cmdpayload.length + 1, then type 8. With groups [5, 9] and a
            // 4-byte cmdpayload it fills 15 to 20, pos ends at 21 and 21 bytes are sent. pos is
            // not bounded here, so the group list and cmdpayload must fit in 207 bytes or a write
            // throws ArrayIndexOutOfBoundsException.
            commandInfo[pos++] = (byte)(cmdpayload.length+1);
            commandInfo[pos++] = 8;
            System.arraycopy(cmdpayload, 0, commandInfo, pos, cmdpayload.length);
            pos += cmdpayload.length;

            // Only the used part of the buffer is passed on. This route makes no local status
            // dispatch.
            MeshService.getInstance().oneCmdMultiControl(Arrays.copyOf(commandInfo, pos));
        }
        else {
            // Concurrent with several targets goes out as one list send from own_vAddr, with no
            // status dispatch. With exactly one target, that entry is sendProfileFrame's last argument
            // and is also passed as a byte to the status dispatch. Concurrent with a null or empty
            // list sends nothing.
            if (bConcurrent == true && vAddrList != null && 1<=vAddrList.size()) {
                if (1 < vAddrList.size()) {
                    sendGroupListControl(vAddrList, (byte) 0, (byte) 1, MeshService.own_vAddr,
                            (short) cmd, payload, (short) payload.length);
                }
                else {
                    // bConcurrent is true here, so sendProfileFrame sends a group frame to the
                    // single listed group and does not read vAddr. The same group number, narrowed
                    // to a byte, goes to the status dispatch.
                    sendProfileFrame(vAddr, vid, (short) cmd, payload, payload.length, bConcurrent, vAddrList.get(0).intValue());
                    if(MeshService.getInstance().getlibCaclStatus() == false)
                        UploadStatus.getInstance().dispatchStatus(vAddr, vid, (short)cmd, payload, status, bConcurrent, vAddrList.get(0).byteValue());
                    else
                        MeshStatusHandler.getInstance().handleMessage(vAddr, vid, (short)cmd, payload, status, bConcurrent, vAddrList.get(0).byteValue());
                }
            }
            else if (bConcurrent == false) {
                // The status dispatch below runs whether or not sendProfileFrame accepted vAddr's
                // length.
                sendProfileFrame(vAddr, vid, (short) cmd, payload, payload.length, bConcurrent, 0);
                if(MeshService.getInstance().getlibCaclStatus() == false)
                    UploadStatus.getInstance().dispatchStatus(vAddr, vid, (short)cmd, payload, status, bConcurrent, (byte) 0);
                else
                    MeshStatusHandler.getInstance().handleMessage(vAddr, vid, (short)cmd, payload, status, bConcurrent, (byte) 0);
            }
        }
        MeshService.useSyncCmd = false;
    }

    /**
     * Sends a toggle with no payload to vAddr, or to group rspMax when nack is true. Unlike
     * onoffSet, the local status dispatch at the end runs after useSyncCmd has been cleared and
     * runs for every valid status.
     */
    public final void onoffToggle(byte[] vAddr, short vid, byte status, boolean nack, byte rspMax) {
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
        // nack is passed in sendProfileFrame's one-hop position. Status 1, 0, 2 map to 837, 838, 839.
        sendProfileFrame(vAddr, vid, (short) cmd, null, 0, nack, rspMax);
        MeshService.useSyncCmd = false;
        if(MeshService.getInstance().getlibCaclStatus() == false)
            UploadStatus.getInstance().dispatchStatus(vAddr, vid, (short)cmd, null, status, nack, rspMax);
        else
            MeshStatusHandler.getInstance().handleMessage(vAddr, vid, (short)cmd, null, status, nack, rspMax);
    }

    /**
     * Sends the 4-byte transitionTime with TRANS_TIME_SET 850, _UNACK 851 or _ACKALL 852 for
     * status 1, 0, 2; any other status sends nothing. bOneHop true makes it a group send to
     * timeout narrowed to a byte, and case 853 of handleStatus reads the status.
     */
    public final void lightDefaultTransitionTimeSet(byte[] vAddr, short vid, int transitionTime, byte status, boolean bOneHop, int timeout) {
        byte payload[] = new byte[4];
        Util.int2byte(transitionTime, payload, 0);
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

        sendProfileFrame(vAddr, vid, (short) cmd, payload, 4, bOneHop, timeout);
    }

    /**
     * Sends TRANS_TIME_GET (849) as a unicast request with no payload, so vAddr must be 4 or 6
     * bytes long.
     */
    public final void lightDefaultTransitionTimeGet(final byte[] vAddr, final short vid, final boolean nack, final int seq) {
        sendProfileFrame(vAddr, vid, (short) 849, null, 0, false, 0);
    }

    /**
     * Sends ONOFF_LEVEL_RANGE_GET (854) as a unicast request. Case 858 of handleStatus reads min
     * and max from the status, in the same branch as the lightness range status 79.
     */
    public final void lightLevelRangeGet(final byte[] vAddr, final short vid, final boolean nack, final int seq) {
        sendProfileFrame(vAddr, vid, (short) 854, null, 0, false, 0);
    }

    /**
     * Payload is min then max, 2 bytes each. Status 1, 0, 2 picks 855, 856, 857, and bOneHop true
     * sends to group timeout.
     */
    public final void lightLevelRangeSet(byte[] vAddr, short vid, short min, short max, byte status, boolean bOneHop, int timeout) {

        byte payload[] = new byte[4];
        Util.short2byte(min, payload, 0);
        Util.short2byte(max, payload, 2);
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
        sendProfileFrame(vAddr, vid, (short)cmd, payload, 4, bOneHop, timeout);
    }

    /**
     * Sends POWERUP_STATE_GET (859) as a unicast with no payload. Case 863 passes the first status
     * byte and the rest to onPowerupStateChanged.
     */
    public final void powerupStateGet(byte[] vAddr, short vid, boolean bOneHop, int timeout) {
        byte payload[] = null;
        sendProfileFrame(vAddr, vid, (short) 859, payload, 0x0, false, 0x0);
    }

    /**
     * The caller supplies the whole payload, and null gives length 0. Status 1, 0, 2 picks 860,
     * 861, 862.
     */
    public final void powerupStateSet(byte[] vAddr, short vid, byte[] payload, byte status, boolean bOneHop, int timeout) {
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
        sendProfileFrame(vAddr, vid, (short)cmd, payload,(short) (payload == null ? 0 : payload.length), bOneHop, timeout);
    }

    /**
     * Sends LEVEL_GET (864) as a unicast. Case 868 reads a 2-byte level from the status.
     */
    public final void levelGet(byte[] vAddr, short vid, boolean bOneHop, byte timeout) {
        byte payload[] = null;
        sendProfileFrame(vAddr, vid, (short) 864, payload, 0, false, 0);
    }

    /**
     * Payload is level in bytes 0–1, transitionTime in 2–5 and the low 16 bits of delay in 6–7. Status 1,
     * 0, 2 map to 865, 866, 867. Any other status returns before the sync flag is set.
     */
    public final void levelSet(byte[] vAddr, short vid, short level, int transitionTime, int delay, byte status, boolean bOneHop, byte timeout, byte[] cmdpayload) {
        int cmd = 0x0;
        byte[] payload;
        payload= new byte[8];
        Util.short2byte(level, payload, 0);
        Util.int2byte(transitionTime, payload, 2);
        Util.short2byte((short) delay, payload, 6);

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

        // Same packed route as onoffSet, but keyed on bOneHop: one-hop needs no address check,
        // otherwise vAddr must be 6 bytes long.
        if (cmdpayload != null && cmdpayload.length > 0 && cmdpayload.length % 2 == 0 &&
                ((bOneHop == false && vAddr != null && 6 == vAddr.length) || bOneHop == true))
        {
            // one-command multi-control frame: header, command payload, target block, raw payload block
            byte[] commandInfo = new byte[207];

            // Command TLV length 11 is the type byte, the 2-byte opcode and the 8-byte payload, so
            // the target block starts at 12.
            commandInfo[0] = 11;
            commandInfo[1] = 1;
            Util.short2byte((short) cmd, commandInfo, 2);
            System.arraycopy(payload, 0, commandInfo, 4, payload.length);

            int pos = 12;

            // One-hop target: length 2, type 3, and a single group byte taken from timeout, the
            // same value sendProfileFrame uses as the group number on the fallback route.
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
            sendProfileFrame(vAddr, vid, (short)cmd, payload, payload.length, bOneHop, timeout);

        MeshService.useSyncCmd = false;
        // Unlike onoffSet, the status dispatch here runs on every route, packed included, and only
        // after useSyncCmd is cleared.
        if(MeshService.getInstance().getlibCaclStatus() == false)
            UploadStatus.getInstance().dispatchStatus(vAddr, vid, (short)cmd, payload, status, bOneHop, timeout);
        else
            MeshStatusHandler.getInstance().handleMessage(vAddr, vid, (short)cmd, payload, status, bOneHop, timeout);
    }

    /**
     * Sends a 4-byte delta with LEVEL_DELTA_SET 869, _UNACK 870 or _ACKALL 871 for status 1, 0, 2.
     * Unlike levelSet, it neither sets useSyncCmd nor calls the status dispatch.
     */
    public final void levelDeltaSet(byte[] vAddr, short vid, int delta, byte status, boolean bOneHop, List<Integer> vAddrList) {
        byte payload[] = new byte[4];
        Util.int2byte(delta, payload, 0);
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
        // exactly one entry, that entry is sendProfileFrame's last argument. One-hop with a null or
        // empty list sends nothing.
        if (bOneHop == true && vAddrList != null && 1<=vAddrList.size()) {
            if (1 < vAddrList.size()) {
                sendGroupListControl(vAddrList, (byte) 0, (byte) 1, MeshService.own_vAddr,
                        (short) cmd, payload, (short) payload.length);
            }
            else
                sendProfileFrame(vAddr, vid, (short)cmd, payload, payload.length, bOneHop, vAddrList.get(0).intValue());
        }
        else if (bOneHop == false)
            sendProfileFrame(vAddr, vid, (short)cmd, payload, payload.length, bOneHop, 0);
    }

    /**
     * Sends LEVEL_TOGGLE 872, _UNACK 873 or _ACKALL 874 for status 1, 0, 2, with level as a 4-byte
     * payload. It always goes as a unicast to vAddr.
     */
    public final void levelToggle(byte[] vAddr, short vid, int level, byte status, boolean bOneHop, byte maxTTL) {
        byte payload[] = new byte[4];
        Util.int2byte(level, payload, 0);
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

        sendProfileFrame(vAddr, vid, (short)cmd, payload, 4, false, 0);
    }

    /**
     * Sends a 2-byte value with LEVEL_ONLY_SET 908, 909 or 910 for status 1, 0, 2. bOneHop true
     * sends to group timeout.
     */
    public final void levelOnlySet(byte[] vAddr, short vid, short value, byte status, boolean bOneHop, byte timeout) {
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
        sendProfileFrame(vAddr, vid, (short)cmd, payload, 2, bOneHop, timeout);
    }

    /**
     * Sends CTL_GET (912) as a unicast. The status, case 916, carries lightness, temperature and
     * deltaUv as 2-byte values.
     */
    public final void ctlGet(byte[] vAddr, short vid, boolean bOneHop, byte timeout) {
        byte payload[] = null;
        sendProfileFrame(vAddr, vid, (short) 912, payload,0, false, 0);
    }

    /**
     * Status 1, 0, 2 picks CTL_SET 913, _UNACK 914 or _ACKALL 915. The frame is sent with
     * useSyncCmd set; after clearing it, the same command is handed to UploadStatus or
     * MeshStatusHandler, as levelSet does.
     */
    public final void ctlSet(byte[] vAddr, short vid, short lightness, short temperature, short deltaUv, int transitionTime, int delay, byte status, boolean bOneHop, byte timeout) {
        // Layout: lightness in 0–1, temperature in 2–3, deltaUv in 4–5, transitionTime in 6–9, the low
        // 16 bits of delay in 10–11. The length 12 passed below must match this size.
        byte payload[] = new byte[12];
        Util.short2byte(lightness, payload, 0);
        Util.short2byte(temperature, payload, 2);
        Util.short2byte(deltaUv, payload, 4);
        Util.int2byte(transitionTime, payload, 6);
        Util.short2byte((short) delay, payload, 10);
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
        sendProfileFrame(vAddr, vid, (short)cmd, payload, 12, bOneHop, timeout);
        MeshService.useSyncCmd = false;
        if(MeshService.getInstance().getlibCaclStatus() == false)
            UploadStatus.getInstance().dispatchStatus(vAddr, vid, (short)cmd, payload, status, bOneHop, timeout);
        else
            MeshStatusHandler.getInstance().handleMessage(vAddr, vid, (short)cmd, payload, status, bOneHop, timeout);
    }

    /**
     * Status 1, 0, 2 picks 923, 924, 925, the TEMPERATURE_SET group. The send and the status
     * dispatch follow ctlSet.
     */
    public final void ctlTemperatureSet(byte[] vAddr, short vid, short temperature, int transitionTime, int delay, byte status, boolean bOneHop, byte timeout) {
        // Layout: temperature in 0–1, transitionTime in 2–5, the low 16 bits of delay in 6–7.
        byte payload[] = new byte[8];
        Util.short2byte(temperature, payload, 0);
        Util.int2byte(transitionTime, payload, 2);
        Util.short2byte((short) delay, payload, 6);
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
        sendProfileFrame(vAddr, vid, (short)cmd, payload, 8, bOneHop, timeout);
        MeshService.useSyncCmd = false;
        if(MeshService.getInstance().getlibCaclStatus() == false)
            UploadStatus.getInstance().dispatchStatus(vAddr, vid, (short)cmd, payload, status, bOneHop, timeout);
        else
            MeshStatusHandler.getInstance().handleMessage(vAddr, vid, (short)cmd, payload, status, bOneHop, timeout);
    }

    /**
     * Sends a 4-byte delta with 926, 927 or 928 for status 1, 0, 2. Neither useSyncCmd nor the
     * status dispatch is involved.
     */
    public final void ctlTemperatureDeltaSet(byte[] vAddr, short vid, int delta, byte status, boolean bOneHop, List<Integer> vAddrList) {
        byte payload[] = new byte[4];
        Util.int2byte(delta, payload, 0);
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
        // Same routing as levelDeltaSet: list send for several entries, a single send for one,
        // nothing for one-hop with an empty or null list.
        if (bOneHop == true && vAddrList != null && 1<=vAddrList.size()) {
            if (1 < vAddrList.size()) {
                sendGroupListControl(vAddrList, (byte) 0, (byte) 1, MeshService.own_vAddr,
                        (short) cmd, payload, (short) payload.length);
            }
            else
                sendProfileFrame(vAddr, vid, (short)cmd, payload, payload.length, bOneHop, vAddrList.get(0).intValue());
        }
        else if (bOneHop == false)
            sendProfileFrame(vAddr, vid, (short)cmd, payload, payload.length, bOneHop, 0);
    }

    /**
     * Sends a 2-byte toggle value with 935, 936 or 937 for status 1, 0, 2. Routing matches
     * levelDeltaSet: several list entries become one list frame from own_vAddr, and one entry
     * becomes a group frame. bOneHop false gives a unicast to vAddr, and bOneHop true with no list
     * sends nothing.
     */
    public final void ctlTemperatureToggle(byte[] vAddr, short vid, short toggle, byte status, boolean bOneHop, List<Integer> vAddrList) {
        byte payload[] = new byte[2];
        Util.short2byte(toggle, payload, 0);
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
                sendGroupListControl(vAddrList, (byte) 0, (byte) 1, MeshService.own_vAddr,
                        (short) cmd, payload, (short) payload.length);
            }
            else
                sendProfileFrame(vAddr, vid, (short)cmd, payload, payload.length, bOneHop, vAddrList.get(0).intValue());
        }
        else if (bOneHop == false)
            sendProfileFrame(vAddr, vid, (short)cmd, payload, payload.length, bOneHop, 0);
    }

    /**
     * Status 1, 0, 2 picks 977, 978, 979. The frame is sent with useSyncCmd set and then
     * dispatched locally as in ctlSet; case 980 decodes the status.
     */
    public final void hslSet(byte[] vAddr, short vid, short lightness, short hue, short saturation, byte status, boolean bOneHop, byte timeout) {
        // lightness, hue and saturation fill three 2-byte fields at offsets 0, 2 and 4.
        byte payload[] = new byte[6];
        Util.short2byte(lightness, payload, 0);
        Util.short2byte(hue, payload, 2);
        Util.short2byte(saturation, payload, 4);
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
        sendProfileFrame(vAddr, vid, (short)cmd, payload, 6, bOneHop, timeout);
        MeshService.useSyncCmd = false;
        if(MeshService.getInstance().getlibCaclStatus() == false)
            UploadStatus.getInstance().dispatchStatus(vAddr, vid, (short)cmd, payload, status, bOneHop, timeout);
        else
            MeshStatusHandler.getInstance().handleMessage(vAddr, vid, (short)cmd, payload, status, bOneHop, timeout);
    }


    /**
     * Sends a 4-byte delta with 990, 991 or 992 for status 1, 0, 2, always as a unicast to vAddr.
     */
    public final void hslHueDeltaSet(byte[] vAddr, short vid, int delta, byte status, boolean bOneHop, byte timeout) {
        int cmd = 0x0;
        byte payload[] = new byte[4];
        Util.int2byte(delta, payload, 0);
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
        sendProfileFrame(vAddr, vid, (short) cmd, payload, 4, false, 0);
      }

    /**
     * Sends a 2-byte toggle with 999, 1000 or 1001 for status 1, 0, 2, as a unicast only.
     */
    public final void hslHueToggleSet(byte[] vAddr, short vid, short toggle, byte status, boolean bOneHop, byte timeout) {
        byte payload[] = new byte[2];
        Util.short2byte(toggle, payload, 0);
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
        sendProfileFrame(vAddr, vid, (short)cmd, payload, 2, false, 0);
    }

    /**
     * Sends a 4-byte delta with 996, 997 or 998 for status 1, 0, 2, as a unicast only.
     */
    public final void hslSaturationDeltaSet(byte[] vAddr, short vid, int delta, byte status, boolean bOneHop, byte timeout) {
        byte payload[] = new byte[4];
        Util.int2byte(delta, payload, 0);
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
        sendProfileFrame(vAddr, vid, (short)cmd, payload, 4, false, 0);
    }

    /**
     * Sends a 2-byte toggle with 1002, 1003 or 1004 for status 1, 0, 2, as a unicast only.
     */
    public final void hslSaturationToggleSet(byte[] vAddr, short vid, short toggle, byte status, boolean bOneHop, byte timeout) {
        byte payload[] = new byte[2];
        Util.short2byte(toggle, payload, 0);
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
        sendProfileFrame(vAddr, vid, (short)cmd, payload, 2, false, 0);
    }

   
    /**
     * Sends LIGHTNESS_RANGE_GET (75) as a unicast. Case 79 decodes the status in the same branch
     * as the level range status 858.
     */
    public final void configLightnessRangeGet(byte[] vAddr, short vid, boolean bOneHop, int timeout) {
        byte payload[] = null;
        sendProfileFrame(vAddr, vid, (short) 75, payload,0, false, 0);
    }

   

    /**
     * Sends min and max as two 2-byte fields with 76, 77 or 78 for status 1, 0, 2. bOneHop true
     * sends to group timeout.
     */
    public final void configLightnessRangeSet( byte[] vAddr, short vid, short min, short max, byte status, boolean bOneHop, int timeout) {
        byte payload[] = new byte[4];
        Util.short2byte(min, payload, 0);
        Util.short2byte(max, payload, 2);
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
        sendProfileFrame(vAddr, vid, (short)cmd, payload, 4, bOneHop, timeout);
    }

    /**
     * Sends CLIENT_IN_MESH (80) to vAddr with vid as the unit mask, or to group timeout when
     * bOneHop is true.
     */
    public final void phoneInMesh(byte[] vAddr, short vid, int friend, boolean bOneHop, byte timeout) {
        // Only the low 16 bits of friend are sent: 0x12345 goes out as 0x2345.
        byte payload[] = new byte[2];
        Util.short2byte((short) friend, payload, 0);
        sendProfileFrame(vAddr, vid, (short) 80, payload, 2, bOneHop, timeout);
    }

    /**
     * Sends CHANNEL_CONFIG_GET (81). The frame carries unit mask 1, and the vid argument travels
     * in the 2-byte payload. Case 85 of handleStatus decodes the 7-byte channel records of the
     * status.
     */
    public final void channelGet(byte[] vAddr, short vid, boolean bOneHop, byte timeout) {
        byte payload[] = new byte[2];
        Util.short2byte(vid, payload, 0);
        sendProfileFrame(vAddr, (short) 1, (short) 81, payload, 2, bOneHop, timeout);
    }

    /**
     * bOneHop picks the command set (82–84 or 86–88), while bConcurrent is what reaches
     * sendProfileFrame's one-hop argument. The command is addressed with vid 1, and the caller's vid
     * travels in the payload.
     */
    public final void channelAddDel(byte[] vAddr, short vid, byte count, byte[] backupDeviceList, boolean bOneHop, byte status, boolean bConcurrent, byte timeout) {

        // Payload: vid at 0 to 1, count at 2 and the address at 3 to 8. backupDeviceList must hold
        // at least 6 bytes.
        byte payload[] = new byte[9];
        Util.short2byte(vid, payload, 0);
        payload[2] = count;
        // the 6-byte address is written in reverse byte order
        for (int i = 0; i < 6; i++)
            payload[i + 3] = backupDeviceList[5 - i];
        int cmd = 0x0;
        // 82 to 84 are the CHANNEL_CONFIG_ADD group and 86 to 88 the CHANNEL_CONFIG_DEL group,
        // both in 1, 0, 2 order.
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
        sendProfileFrame(vAddr, (short) 1, (short)cmd, payload, 9, bConcurrent, timeout);
    }


   

    public final void channelSet(byte[] vAddr, short vid, short value, byte sn[], byte status, boolean bOneHop, byte timeout) {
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
        sendProfileFrame(vAddr, (short) 1, (short)cmd, payload, 10, bOneHop, timeout);
    }

    public final void storageGet(byte[] vAddr, byte payload[], boolean bOneHop, byte timeout) {
        // The length is always 3 regardless of payload.length, and sendProfileFrame always gets false
        // and 0 for the last two arguments.
        sendProfileFrame(vAddr, (short) 1, (short) 100, payload, 3, false, 0);
    }

    public final void storageSet(byte[] vAddr, byte payload[], byte status, boolean bOneHop, byte timeout) {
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
        sendProfileFrame(vAddr, (short) 1, (short)cmd, payload, (short) payload.length, false, 0x0);
    }

    /*
     * Builds the payload for each mesh configuration opcode and hands it to sendProfileFrame. Where
     * a mode byte is taken, 0, 1 and 2 pick the no-ack, confirm and ack opcode. Any other mode returns
     * without sending.
     */

    public static final class DbgInfo {
        public static final class DbgNeighbor {
            public int index;
            public String address;
            public int level;
            public int rssi;
            public int seq;
            public String addr;
            public String label;
            public String btAddr;
            public int value;
            public int count;
            public int meshAddr;
        }
        public static final class DbgVirtualNode {
            public int index;
            public String vaddr;
            public int seq;
        }
        public String deviceName;
        public boolean connected;
        List<DbgNeighbor> neighbors = new ArrayList<>();
        List<DbgVirtualNode> addresses = new ArrayList<>();
    }

    public void exitDevice(byte[] dstAddr){
        byte[] data = new byte[1];
        data[0] = 0x01;
        sendProfileFrame(dstAddr, (short) 1, (short) 48, data, 1, false, 0);
    }

    /*
    mode: 0 no ack, 1 confirm, 2 ack
     */
    public void deleteDevice(byte[] dstAddr, byte deleteReserseFlag, byte mode){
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
        sendProfileFrame(dstAddr, (short) 1, conf_op, data, 5, false, 0);
    }

    public void rebootDevice(byte[] dstAddr){
        byte[] data = new byte[4];
        System.arraycopy(MeshService.pwd, 0, data, 0, 4);
        sendProfileFrame(dstAddr, (short) 1, (short) 56, data, 4, false, 0);
    }

    public final void vendorSend(byte[] dstAddr, short dst, short vendor_op, byte[] data, boolean is_dst_group, List<Integer> addrs){
        PlLog.d("MeshFunc", "vendorSend " + Util.byte2HexStr(data));
        if(is_dst_group && (null != addrs) && (1 <= addrs.size())){
            if(1 < addrs.size()){
                sendGroupListControl(addrs, (byte) 0, (byte) 1, MeshService.own_vAddr, (short) (vendor_op - 32768), data,
                        (short) (data != null ? data.length : 0));
                return;
            }
            short op = (short) (vendor_op - 32768);
            short len = (short) (data == null ? 0 : data.length);
            sendProfileFrame(dstAddr, dst, op, data, len, is_dst_group, addrs.get(0).intValue());
            return;
        }
        if(!is_dst_group){
            sendProfileFrame(dstAddr, dst, (short) (vendor_op - 32768), data, (short) (data != null ? data.length : 0), is_dst_group, 0);
        }
    }
    
    public void advancedSceneGet(byte[] dstAddr){
        sendProfileFrame(dstAddr, (short) 1, (short) 786, null, 0, false, 0);
    }

    public void advancedSceneControl(byte[] dstAddr, byte[] params){
        sendProfileFrame(dstAddr, (short) 1, (short) 788, params, (short) (params == null ? 0 : params.length), false, 0);
    }

    public void advancedSceneGetChanged(byte[] dstAddr){
        sendProfileFrame(dstAddr, (short) 1, (short) 809, null, 0, false, 0);
    }
    
    public void lightModeConfigGet(byte[] dstAddr){
        sendProfileFrame(dstAddr, (short) 1, (short) 1536, null, 0, false, 0);
    }

    public final void sendLightModeConfig(byte[] dstAddr, byte set_config_flag, byte reserved_param, List<DeviceBean.LightSegment> segs, byte mode, boolean is_dst_group, byte addr_data){
        byte[] data = null;
        short conf_op = 0;
        if((63 < set_config_flag) || (segs == null) || (2 > segs.size()) || (5 < segs.size())){
            return;
        }
        int len = 8 * segs.size() + 3;
        data = new byte[len];
        data[0] = set_config_flag;
        data[1] = (byte)(segs.size());
        data[2] = reserved_param;
        for(int i = 0;i < segs.size(); i++){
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
        sendProfileFrame(dstAddr, (short) 1, conf_op, data, (short) len, is_dst_group, addr_data);
    }

    public final void sendLightModeConfigMix(byte[] dstAddr, byte set_config_flag, byte reserved_param, byte[] param, byte mode, boolean is_dst_group, byte addr_data){
        byte[] data = null;
        short conf_op = 0;
        if((63 < set_config_flag) || (param == null) || (4 > param.length) || (40 < param.length)){
            return;
        }
        int len = param.length + 3;
        data = new byte[len];
        data[0] = set_config_flag;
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
        sendProfileFrame(dstAddr, (short) 1, conf_op, data, (short) len, is_dst_group, addr_data);
    }
    
    public void lightModeStatusGet(byte[] dstAddr){
        sendProfileFrame(dstAddr, (short) 1, (short) 1541, null, 0, false, 0);
    }
    
    public final void sendLightModeControl(byte[] dstAddr, byte execute_flag, byte config_number, byte mode, boolean is_dst_group, byte addr_data){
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

        MeshService.useSyncCmd = true;
        sendProfileFrame(dstAddr, (short) 1, conf_op, data, 2, is_dst_group, addr_data);
        MeshService.useSyncCmd = false;
    }

    public final void sendLightModePreview(byte[] dstAddr, byte mode_id, List<DeviceBean.LightSegment> segs, byte mode, boolean is_dst_group, byte addr_data){
        byte[] data = null;
        short conf_op = 0;
        if((segs == null) || (2 > segs.size()) || (5 < segs.size())){
            return;
        }
        int len = 8 * segs.size() + 3;
        data = new byte[len];
        // Byte 0 is fixed at 0x03 and the mode id sits in byte 2. The segment records match
        // sendLightModeConfig.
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
        sendProfileFrame(dstAddr, (short) 1, conf_op, data, (short) len, is_dst_group, addr_data);
        MeshService.useSyncCmd = false;
    }
    
    public final void sendLightModePreviewMix(byte[] dstAddr, byte mode_id, byte[] param, byte mode, boolean is_dst_group, byte addr_data){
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
        sendProfileFrame(dstAddr, (short) 1, conf_op, data, (short) len, is_dst_group, addr_data);
        MeshService.useSyncCmd = false;
    }

    public void meshNameGet(byte[] dstAddr){
        sendProfileFrame(dstAddr, (short) 1, (short) 60, null, 0, false, 0);
    }

    /*
    mode: 0 no ack, 1 confirm, 2 ack
     */
    public final void sendMeshNameSet(byte[] dstAddr, byte[] mesh_name, byte mode, boolean is_dst_group, int addr_data){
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
        sendProfileFrame(dstAddr, (short) 1, conf_op, mesh_name, (short) mesh_name.length, is_dst_group, addr_data);
    }

    public void groupNameGet(byte[] dstAddr, byte index){
        byte[] data = new byte[1];
        data[0] = index;
        sendProfileFrame(dstAddr, (short) 1, (short) 70, data, 1, false, 0);
    }

    /*
    mode: 0 no ack, 1 confirm, 2 ack
     */
    public final void groupNameSet(byte[] dstAddr, byte group_index, short group_id, byte[] group_name, byte mode){
        short conf_op = 0;
        int len = 4 + group_name.length;
        byte[] data = new byte[len];
        data[0] = group_index;
        Util.short2byte(group_id, data, 1);
        data[3] = (byte)group_name.length;
        System.arraycopy(group_name, 0, data, 4, group_name.length);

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
        sendProfileFrame(dstAddr, (short) 1, conf_op, data, (short) len, false, 0);
    }

    public void deviceNameGet(byte[] dstAddr){
        sendProfileFrame(dstAddr, (short) 1, (short) 65, null, 0, false, 0);
    }

    /*
    mode: 0 no ack, 1 confirm, 2 ack
     */
    public final void sendDeviceNameSet(byte[] dstAddr, byte[] device_name, byte mode, boolean is_dst_group, int addr_data){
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
        sendProfileFrame(dstAddr, (short) 1, conf_op, device_name, (short) device_name.length, is_dst_group, addr_data);
    }

    public void unitNameGet(byte[] dstAddr, byte index){
        byte[] data = new byte[1];
        data[0] = index;
        sendProfileFrame(dstAddr, (short) 1, (short) 89, data, 1, false, 0);
    }

    /*
    mode: 0 no ack, 1 confirm, 2 ack
     */
    public final void sendUnitNameSet(byte[] dstAddr, int index, byte[] unit_name, byte mode, boolean is_dst_group, byte addr_data){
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
        sendProfileFrame(dstAddr, (short) 1, conf_op, data, (short) len, is_dst_group, addr_data);
    }
    
    public void groupGet(byte[] dstAddr, byte group_index){
        byte[] data = new byte[1];
        data[0] = group_index;
        sendProfileFrame(dstAddr, (short) 1, (short) 16, data, 1, false, 0);
    }

    public final void groupSet(byte[] dstAddr, short subscribe_addr, byte[] group_name, byte mode){
        short conf_op = 0;
        byte[] data = new byte[32 + 2];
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
            System.arraycopy(group_name, 0, data, 0,  32);
            Util.short2byte(subscribe_addr, data, 32);
            sendProfileFrame(dstAddr, (short) 1, conf_op, data, 34, false, 0);
        }
    }

    public final void sendGroupUpdate(byte[] dst, short subscribe_addr, byte group_index, boolean group_add, byte mode){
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
        sendProfileFrame(dst, (short) 1, conf_op, data, 3, false, 0);
        //如果有无确认删除组，则模拟删除
        if((dst != null) && (dst.length >= 4)){
            if((Util.byte_equal(dst, MeshService.broadcast_addr, 0, 4)) && (27 == conf_op)) {
                groupDelUnackLocalHandler(subscribe_addr, group_index & 0xFF);
            }
        }
    }

    public final void sceneAddDel(byte[] dstAddr, short dst, byte scene_id, int unicast_addr_min, short group_addr, boolean store, byte mode, boolean is_dst_group, int addr_data){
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
            Util.int2byte(unicast_addr_min, data, 1);
            Util.short2byte(group_addr, data, 5);
        }else{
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
        sendProfileFrame(dstAddr, dst, conf_op, data, (short) len, is_dst_group, addr_data);
    }
    
    public final void sceneAddWithParameter(byte[] dstAddr, short dst, byte scene_index, short device_type, byte[] param, int unicast_addr_min, short group_addr, byte mode, boolean is_dst_group, int addr_data){
        short conf_op = 0;
        int index = 9;
        if(null == param){
            return;
        }
        byte[] data = new byte[param.length + 9];
        data[0] = scene_index;
        Util.short2byte(device_type, data, 1);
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
        sendProfileFrame(dstAddr, dst, conf_op, data, (short) index, is_dst_group, addr_data);
    }

    public final void sceneRegGet(byte[] dstAddr, short dst, boolean is_dst_group, int addr_data){
        sendProfileFrame(dstAddr, dst, (short) 768, null, 0, is_dst_group, addr_data);
    }

    public final void sceneStatusGet(byte[] dstAddr, short dst, int value, boolean addr_flag, int addr_data){
        // values above one byte are sent without a parameter
        if(255 < value){
            sendProfileFrame(dstAddr, dst, (short) 778, null, 0, addr_flag, addr_data);
            return;
        }
        byte[] data = new byte[1];
        data[0] = (byte) value;
        sendProfileFrame(dstAddr, dst, (short) 778, data, 1, addr_flag, addr_data);
    }
    
    public final void sendSceneRecall(byte[] dstAddr, short dst, byte sceneId, int transitionTime, int delay, boolean auto, byte mode, boolean is_dst_group, List<Integer> addrs, byte[] color){
        // The payload is sceneId, the 4-byte transitionTime, then delay cut to 16
        // bits.
        byte[] data = new byte[7];
        short conf_op = 0;
        data[0] = sceneId;
        Util.int2byte(transitionTime, data, 1);
        Util.short2byte((short) delay, data, 5);
        if(auto){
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
        // either is_dst_group set or a 6-byte dstAddr. Anything else falls through to the
        // per-target sends below.
        if((null != color) && (0 < color.length) && (0 == (color.length % 2)) && (((false == is_dst_group) && (null != dstAddr) && (6 == dstAddr.length)) || (true == is_dst_group))) {
            byte[] frame = new byte[207];

            frame[0] = (byte) 0x0A;
            frame[1] = 0x01;
            Util.short2byte(conf_op, frame, 2);
            System.arraycopy(data, 0, frame, 4, data.length);
            int index = 4 + data.length;
            // With is_dst_group set but null or empty addrs, no target entry is written and only the
            // color entry follows the header.
            if((true == is_dst_group) && (null != addrs) && (1 <= addrs.size())){
                frame[index++] = (byte)(addrs.size() + 1);
                frame[index++] = 3;
                for(int i = 0; i < addrs.size(); i++){
                    frame[index++] = (byte) addrs.get(i).intValue();
                }
            }else if(false == is_dst_group){
                // Type 2 carries the 6-byte dstAddr and the 2-byte dst, so its length
                // byte is 9.
                frame[index++] = (byte)9;
                frame[index++] = 2;
                System.arraycopy(dstAddr, 0, frame, index,  6);
                index += 6;
                Util.short2byte(dst, frame, index);
                index += 2;
            }
            frame[index++] = (byte)(color.length + 1);
            frame[index++] = 8;
            System.arraycopy(color, 0, frame, index,  color.length);
            index += color.length;
            MeshService.getInstance().oneCmdMultiControl(Arrays.copyOf(frame, index));
        } else if((true == is_dst_group) && (null != addrs) && (1 <= addrs.size())){
            if(1 < addrs.size()){
                sendGroupListControl(addrs, (byte) 0, (byte) 1, MeshService.own_vAddr, conf_op, data, (short) 7);
            }else{
                sendProfileFrame(dstAddr, dst, conf_op, data, 7, is_dst_group, addrs.get(0).intValue());
                if(!MeshService.getInstance().getlibCaclStatus()) {
                    UploadStatus.getInstance().dispatchStatus(dstAddr, dst, conf_op, data, mode, is_dst_group, addrs.get(0).byteValue());
                }else{
                    MeshStatusHandler.getInstance().handleMessage(dstAddr, dst, conf_op, data, mode, is_dst_group, addrs.get(0).byteValue());
                }
            }
        }else if(false == is_dst_group){
            sendProfileFrame(dstAddr, dst, conf_op, data, 7, is_dst_group, 0);
            if(!MeshService.getInstance().getlibCaclStatus()) {
                UploadStatus.getInstance().dispatchStatus(dstAddr, dst, conf_op, data, mode, is_dst_group, (byte) 0);
            }else{
                MeshStatusHandler.getInstance().handleMessage(dstAddr, dst, conf_op, data, mode, is_dst_group, (byte) 0);
            }
        }
        MeshService.useSyncCmd = false;
    }

    public final void sendSceneToggle(byte[] dstAddr, short dst, byte sceneId, int transitionTime, int delay, boolean auto, byte mode, boolean is_dst_group, byte addr){
        byte[] data = new byte[7];
        short conf_op = 0;
        data[0] = sceneId;
        Util.int2byte(transitionTime, data, 1);
        Util.short2byte((short) delay, data, 5);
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
        sendProfileFrame(dstAddr, dst, conf_op, data, 7, is_dst_group, addr);
        MeshService.useSyncCmd = false;
    }

    public final void sendSensorSetting(byte[] dstAddr, short dst, byte sensorIndex, boolean enable, short sensitivity, byte mode, boolean is_dst_group, int addr){
        byte[] data = new byte[4];
        short conf_op = 0;
        data[0] = sensorIndex;
        data[1] = enable ? (byte) 1 : (byte) 0;
        Util.short2byte(sensitivity, data, 2);

        if(0 == mode){
            conf_op = 1106;
        }else if(1 == mode){
            conf_op = 1105;
        }else if(2 == mode){
            conf_op = 1107;
        }else{
            return;
        }

        // Only the low 8 bits of addr are passed on, and sendSensorOnoff and sendSensorSensitivity do the same.
        sendProfileFrame(dstAddr, dst, conf_op, data, 4, is_dst_group, (byte) addr);
    }

    public final void sendSensorOnoff(byte[] dstAddr, short dst, byte sensorIndex, boolean enable, byte mode, boolean is_dst_group, int addr){
        byte[] data = new byte[2];
        short conf_op = 0;
        data[0] = sensorIndex;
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

        sendProfileFrame(dstAddr, dst, conf_op, data, 2, is_dst_group, (byte) addr);
    }

    public final void sendSensorSensitivity(byte[] dstAddr, short dst, byte sensorIndex, short sensitivity, byte mode, boolean is_dst_group, int addr){
        byte[] data = new byte[3];
        short conf_op = 0;
        data[0] = sensorIndex;
        Util.short2byte(sensitivity, data, 1);

        if(0 == mode){
            conf_op = 1113;
        }else if(1 == mode){
            conf_op = 1112;
        }else if(2 == mode){
            conf_op = 1114;
        }else{
            return;
        }

        sendProfileFrame(dstAddr, dst, conf_op, data, 3, is_dst_group, (byte) addr);
    }

    public static final class PacketSource {
        public byte unit;
        public byte addrType;
        public byte[] addr = new byte[6];

        private void print() {
            PlLog.d(TAG, "PacketSource unit:" + unit + ", addrType: " + addrType + ", addr:" + Util.byte2HexStr(addr));
        }
    }

    /**
     * Payload is 17 bytes: index at 0, publishPeriod as 4 bytes at 1, then six shorts at offsets 5 to 16.
     */
    public final void sendSensorCadence(byte[] out, short onChan, byte index, int publishPeriod, short periodDivisor, short deltaDown, short deltaUp, short minInterval,
            short fastLow, short fastHigh, byte level, boolean unack, int future){
        byte[] para = new byte[17];
        para[0] = index;
        Util.int2byte(publishPeriod, para,1);
        Util.short2byte(periodDivisor, para, 5);
        Util.short2byte(deltaDown, para, 7);
        Util.short2byte(deltaUp, para, 9);
        Util.short2byte(minInterval, para,11);
        Util.short2byte(fastLow, para, 13);
        Util.short2byte(fastHigh, para,15);
        short cmd;
        // level chooses one of three opcodes. Any other level returns without calling sendProfileFrame.
        if(level == 0) cmd = (short)0x481;
        else if(1 == level) cmd = (short)0x480;
        else if(2 == level) cmd = (short)0x482;
        else return;
        sendProfileFrame(out, onChan, cmd, para, 17, unack, (byte) future);
    }

    public final void sensorSettingGet(byte[] out, short onChan, byte sensorIndex, boolean unack, int future){
        byte[] para = {sensorIndex};
        sendProfileFrame(out, onChan, (short)0x450, para, 1, false, 0);
    }

    public final void sendConditionSet(byte[] out, short onChan, ConditionParameter condition, byte level, boolean unack, int future){
        byte[] para = new byte[207];

        // Requires exactly two non-null pairs. Otherwise the method logs and returns without
        // calling sendProfileFrame.
        if(null == condition || null == condition.pair || null == condition.pair[0] || null == condition.pair[1] || 2 != condition.pair.length){
            PlLog.d("MeshFunc","null condition");
            return;
        }
        short offset = 0;
        for(int i = 0; i < condition.pair.length; i++){
            PlLog.d("MeshFunc", "pair"+i+"\n"+condition.pair[i].if0.type+", " + condition.pair[i].if0.plIf+", "
                    + condition.pair[i].if0.para[0]+", " + condition.pair[i].if0.para[1]+"\n"
                    + condition.pair[i].if1.type+", " + condition.pair[i].if1.plIf+", "
                    + condition.pair[i].if1.para[0]+", " + condition.pair[i].if1.para[1]);

            para[offset++] = (byte)condition.pair[i].if0.type;

            para[offset++] = (byte)condition.pair[i].if0.plIf;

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
        // level chooses one of three opcodes. Any other level returns without calling sendProfileFrame.
        if(level == 0) cmd = (short)0x485;
        else if(1 == level) cmd = (short)0x484;
        else if(2 == level) cmd = (short)0x486;
        else return;
        sendProfileFrame(out, onChan, cmd, para, offset, unack, future);
    }

    public final void getCondition(byte[] out, short onChan, boolean unack, int future){
        sendProfileFrame(out, onChan, (short)0x483, null, 0, false, 0);
    }

    public final void sensorMotionActiveLimit(byte[] out, short onChan, boolean enBlink, byte sensorFlag, short periodBlink, byte[] settings, byte mask0, byte mask1,
                          byte mask2, byte mask3, byte level, boolean unack, int future){
        byte[] para = new byte[14];
        para[0] = (byte)(!enBlink?1:0);
        para[1] = sensorFlag;
        Util.short2byte(periodBlink,para,2);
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
        sendProfileFrame(out, onChan, cmd, para, 14, unack, (byte) future);
    }

    public final void sensorMotionActiveLimitGet(byte[] out, short onChan, boolean unack, int future){
        sendProfileFrame(out, onChan, (short)0x467, null, 0, false, 0);
    }

    public final void sensorDataGet(byte[] out, short onChan, byte sensorType, boolean unack, int future){
        byte[] para = {sensorType};
        sendProfileFrame(out, onChan, (short)0x45b, para, 1, false, 0);
    }

    public final void sensorDataStatus(byte[] out, short onChan, byte[] data, boolean unack, int future) {
        // Null data returns without calling sendProfileFrame. Otherwise the whole array is the
        // payload.
        if(null == data) return;
        sendProfileFrame(out, onChan, (short)0x45c, data, data.length, false, 0);
    }

    /**
     * Payload is 19 bytes: sensorType, then nine shorts at offsets 1 to 17.
     */
    public final void sensorMotionStepSettingSet(byte[] out, short onChan, byte sensorType, short tri1, short tri2, short tri3, short nor1,
                                     short nor2, short nor3, short activeLimit, short limitSetTime, short limitInterval,
                                     byte level, boolean unack, int future) {
        byte[] para = new byte[19];
        para[0] = sensorType;
        Util.short2byte(tri1,para,1);
        Util.short2byte(tri2,para,3);
        Util.short2byte(tri3,para,5);
        Util.short2byte(nor1,para,7);
        Util.short2byte(nor2, para, 9);
        Util.short2byte(nor3, para,11);
        Util.short2byte(activeLimit, para, 13);
        Util.short2byte(limitSetTime,para,15);
        Util.short2byte(limitInterval, para, 17);
        short cmd;
        if(level == 0) cmd = (short)0x45f;
        else if(1 == level) cmd = (short)0x45e;
        else if(2 == level) cmd = (short)0x460;
        else return;
        sendProfileFrame(out, onChan, cmd, para, 19, unack, (byte) future);
    }

    public final void sensorMotionStepSettingGet(byte[] out, short onChan, boolean unack, int future){
        sendProfileFrame(out, onChan, (short)0x45d, null, 0, unack, (byte) future);
    }

    /**
     * Payload is 5 bytes: sensorType, then luxDown and luxUp as 2 bytes each.
     */
    public final void sensorLuxSettingSet(byte[] out, short onChan, byte sensorType, short luxDown, short luxUp, byte level, boolean unack, int future){
        byte[] para = new byte[5];
        para[0] = sensorType;
        Util.short2byte(luxDown,para,1);
        Util.short2byte(luxUp,para,3);
        short cmd;
        if(level == 0) cmd = (short)0x464;
        else if(1 == level) cmd = (short)0x463;
        else if(2 == level) cmd = (short)0x465;
        else return;
        sendProfileFrame(out, onChan, cmd, para, 5, unack, (byte) future);
    }


    public final void sensorLuxSettingGet(byte[] out, short onChan, boolean unack, int future){
        sendProfileFrame(out, onChan, (short)0x462, null, 0, false, 0);
    }

    public final void timeGet(byte[] out, short onChan, boolean unack, byte future){
        sendProfileFrame(out, onChan, (short)0x490, null, 0, false, 0);
    }

    /**
     * year takes 2 bytes. The next seven fields take one byte each, 9 bytes in all.
     */
    public final void timeSet(byte[] out, short onChan, short year, byte month, byte day, byte hour, byte minute,
                              byte second, byte week, byte zone, byte level, boolean unack, int future) {
        byte[] para = new byte[9];
        Util.short2byte(year,para,0);
        para[2] = month;
        para[3] = day;
        para[4] = hour;
        para[5] = minute;
        para[6] = second;
        para[7] = week;
        para[8] = zone;
        PlLog.d("MeshFunc", "timeSet "+year + "-"+ month +"-" +day +" "+ hour +":" + minute +":" + second  +" " + week+ ", zone:"+ zone);
        short cmd;
        if(level == 0) cmd = (short)0x492;
        else if(1 == level) cmd = (short)0x491;
        else if(2 == level) cmd = (short)0x493;
        else return;
        sendProfileFrame(out, onChan, cmd, para, 9, unack, (byte) future);
    }

    public final void timeSyncSettingSet(byte[] out, short onChan, byte timeType, byte timeSource, short minuteSync, byte hour, byte minute,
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
        sendProfileFrame(out, onChan, cmd, para, 7, unack, (byte) future);
    }

    public final void scheduleOnoff(byte[] out, short onChan, byte index, byte onoff, byte level, boolean unack, byte future) {
        byte[] para = new byte[2];
        PlLog.d("MeshFunc", "scheduleOnoff " + index + ", onoff " + onoff);
        para[0] = index;
        para[1] = onoff;
        short cmd;
        if(level == 0) cmd = (short)0x4c2;
        else if(1 == level) cmd = (short)0x4c1;
        else if(2 == level) cmd = (short)0x4c3;
        else return;
        sendProfileFrame(out, onChan, cmd, para, 2, unack, (byte) future);
    }

    public final void scheduleSet(byte[] out, short onChan, byte id, byte onoff, byte jumpFlag, byte weekMask, byte hour, byte minute,
                                  byte mode, byte[] eventParas, byte dest, byte gradientTime, byte interval, byte level, boolean unack, byte future) {
        byte[] para = new byte[207];
        para[0] = id;
        para[1] = onoff;
        para[2] = jumpFlag;
        para[3] = weekMask;
        para[4] = hour;
        para[5] = minute;
        para[6] = mode;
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
        sendProfileFrame(out, onChan, cmd, para, 17, unack, (byte) future);
    }


    public final void scheduleDel(byte[] out, short onChan, byte enable, byte level, boolean unack, byte future) {
        byte[] para = new byte[1];
        para[0] = enable;
        short cmd;
        if(level == 0) cmd = (short)0x4c5;
        else if(1 == level) cmd = (short)0x4c4;
        else if(2 == level) cmd = (short)0x4c6;
        else return;
        sendProfileFrame(out, onChan, cmd, para, 1, unack, (byte) future);
    }

    public final void scheduleGet(byte[] out, short onChan, boolean unack, byte future){
        sendProfileFrame(out, onChan, (short)0x4c0, null, 0, unack, (byte) future);
    }

    public final void astroSet(byte[] out, short onChan, boolean matchRoom, byte astroNum, byte sunrisePair, float latitude,
                               float longitude, byte timeOffset, byte level, boolean unack, byte future) {
        byte[] para = new byte[11];
        para[0] = astroNum;
        para[1] = sunrisePair;
        Util.float2byte(latitude, para,2);
        Util.float2byte(longitude,para,6);
        para[10] = timeOffset;
        PlLog.d("MeshFunc", "astroSet "+astroNum);
        short cmd;
        if(level == 0) cmd = (short)0x4f2;
        else if(1 == level) cmd = (short)0x4f1;
        else if(2 == level) cmd = (short)0x4f3;
        else return;
        sendProfileFrame(out, onChan, cmd, para, matchRoom?(short)1:(short)11, unack, (byte) future);
    }

    public final void getAstro(byte[] out, short onChan){
        sendProfileFrame(out, onChan, (short)0x4f0, null, 0, false, 0);
    }

    public final void dynamicSet(byte[] out, short onChan, boolean allChan, byte dynamicNum, byte funcId, int minL, int minT, int midL,
                                 int midT, int injectL, int injectT, byte level, boolean unack, byte future) {
        byte[] para = new byte[14];
        para[0] = dynamicNum;
        para[1] = funcId;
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
        sendProfileFrame(out, onChan, cmd, para, allChan?1:14, unack, (byte) future);
    }

    public final void getDynamic(byte[] out, short onChan){
        sendProfileFrame(out, onChan, (short)0x501, null, 0, false, 0);
    }

    public final void dynamicDayNightSet(byte[] out, short onChan, int minLevelDay, int minTempDay, int midLevelDay, int midTempDay,
                                         int injectLevel, int injectTemp, byte level, boolean unack, byte future) {
        byte[] para = new byte[12];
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
        sendProfileFrame(out, onChan, cmd, para, 12, unack, (byte) future);
    }

    public final void getDynamicDayNight(byte[] out, short onChan){
        sendProfileFrame(out, onChan, (short)0x4fc, null, 0, false, 0);
    }

    public final void astroRegSet(byte out[], short onChan, List<DeviceBean.AstroClock> clocks, byte level, boolean unack, byte future) {
        int length = 11;
        byte[] para = new byte[clocks.size()*length+1];

        int i = 0;
        para[i++] = (byte)clocks.size();

        for(int j = 0; j < clocks.size(); j++){
            para[i++] = (byte)clocks.get(j).index;
            Util.short2byte((short)clocks.get(j).offsetMinute,para,i);
            i+=2;
            Util.short2byte((short)clocks.get(j).funcId,para,i);
            i+= 2;
            System.arraycopy(clocks.get(j).funcPara, 0, para, i, 6);
            i+=6;
        }
        PlLog.d("MeshFunc", "astroRegSet "+clocks.size());
        short cmd;
        if(level == 0) cmd = (short)0x4f7;
        else if(1 == level) cmd = (short)0x4f6;
        else if(2 == level) cmd = (short)0x4f8;
        else return;
        sendProfileFrame(out, onChan, cmd, para, i, unack, (byte) future);
    }

    public final void astroRegGet(byte out[], short onChan, byte clockId, boolean unack, byte future) {
        byte[] para = new byte[1];
        para[0] = clockId;
        sendProfileFrame(out, onChan, (short)0x4f5, para, 1, false, 0);
    }

    public final void dynamicFastSet(byte out[], short onChan, byte enable, boolean unack, byte future) {
        byte[] para = new byte[1];
        para[0] = enable;
        PlLog.d("MeshFunc", "dynamicFastSet "+enable);
        sendProfileFrame(out, onChan, (short)0x4fa, para, 1, unack, (byte) future);
    }


    public final void clientControlTargetSet(byte[] out, short onChan, byte type, byte[] mac, byte level, boolean unack, byte future){
        byte[] para = new byte[8];
        para[0] = type;
        System.arraycopy(mac,0,para,1,7);
        PlLog.d("MeshFunc", "clientControlTargetSet "+Util.byte2HexStr(para));
        short cmd;
        if(level == 0) cmd = (short)0x542;
        else if(1 == level) cmd = (short)0x541;
        else if(2 == level) cmd = (short)0x543;
        else return;
        sendProfileFrame(out, onChan, cmd, para, 8, unack, (byte) future);
    }

    public final void getClientControlTarget(byte[] out, short onChan, boolean unack, byte future) {
        sendProfileFrame(out, onChan, (short)0x540, null, 0, false, 0);
    }

    public void getBatterCache( byte[] out, boolean unack, byte future) {
        sendProfileFrame(out, (short)1, (short)0x69, null, 0, unack, future);
    }

    public void get3rdBtaddr( byte[] out, boolean unack, byte future) {
        sendProfileFrame(out, (short)1, (short)0x6e, null, 0, unack, future);
    }

    public final void set3rdBtaddr( byte[] out, byte[] btaddr, byte addrType, boolean unack, byte future) {
        byte[] para =  new byte[7];
        // Only a 6-byte address is accepted. Null or any other length returns without calling
        // sendProfileFrame.
        if(null == btaddr || 6 != btaddr.length) return;
        System.arraycopy(btaddr, 0, para, 0, 6);
        para[6] = 0x03;

        sendProfileFrame(out, (short)1, (short)0x6f, para, 7, false, 0);
    }

    public final void setMeshBeacon(byte[] out, byte advChan, short advInterval, byte[] advData) {
        // Null or empty advData returns without calling sendProfileFrame.
        if(null == advData || 0 == advData.length) return;
        int length = 3 + advData.length;
        byte[] para =  new byte[length];

        int i = 0;
        para[i++] = advChan;
        Util.short2byte(advInterval,para,i);
        i += 2;
        System.arraycopy(advData,0,para,i,advData.length);
        sendProfileFrame(out, (short) 1, (short) 0x71, para, (short) length, false, 0);
    }

    public void getMeshBeacon(byte[] out, boolean unack, byte future) {
        sendProfileFrame(out, (short)1, (short)0x72, null, 0, unack, future);
    }

    public final void setBeaconData(byte[] out, byte advChan, short advInterval, byte beaconType, byte[] uuid,
                                    byte[] dev, byte addrType, boolean unack, byte future) {
        byte[] para =  new byte[200];

        int length = 0;
        int i = 0;
        if(null == uuid || 0 == uuid.length){
            length = 1;
            para = new byte[length];
            para[i++] = advChan;
        }else{
            if(null == dev || (0 != (dev.length % 4)) || 40 < dev.length || 31 < uuid.length){
                return;
            }
            length = 78;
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

        sendProfileFrame(out, (short)1, (short)0x76, para, (short) length, false, 0);
    }

    /**
     * level chooses one of three opcodes. Any other level returns without calling
     * sendChannelControl.
     */
    public void channelOnoffSet(byte onoff, byte level, byte[] out){
        byte[] para = new byte[1];
        para[0] = onoff;

        short cmd;
        if(0 == level) cmd = (short)0x342;
        else if(1 == level) cmd = (short)0x341;
        else if(2 == level) cmd = (short)0x343;
        else return;
        sendChannelControl((byte)0, cmd, para, 1, out);

    }

    public void channelLevelDeltaSet(int level, byte type, byte[] out){
        byte[] para = new byte[4];
        Util.int2byte(level, para, 0);

        short cmd;
        if(0 == type) cmd = (short)0x366;
        else if(1 == type) cmd = (short)0x365;
        else if(2 == type) cmd = (short)0x367;
        else return;
        sendChannelControl((byte)0, cmd, para, 4, out);

    }

    /**
     * type chooses one of three opcodes. Any other type returns without calling
     * sendChannelControl.
     */
    public void channelTemperatureDeltaSet(int temperature, byte type, byte[] out){
        byte[] para = new byte[4];
        Util.int2byte(temperature, para, 0);
        short cmd;
        if(0 == type) cmd = (short)0x39f;
        else if(1 == type) cmd = (short)0x39e;
        else if(2 == type) cmd = (short)0x3a0;
        else return;
        sendChannelControl((byte)0, cmd, para, 4, out);
    }

    /**
     * type chooses one of three opcodes. Any other type returns without calling
     * sendChannelControl.
     */
    public void channelSceneRecall(byte sceneId, byte type, byte[] out){
        byte[] para = new byte[1];
        para[0] = sceneId;
        short cmd;
        if(0 == type) cmd = (short)0x30c;
        else if(1 == type) cmd = (short)0x30b;
        else if(2 == type) cmd = (short)0x30d;
        else return;
        sendChannelControl((byte)0, cmd, para, 1, out);

    }


    // Builds mesh profile frames and parses device status replies.
    public static final class CompositeRecord {
        private int index;
        private int count;
        private int id;
        private List<AddressEntry> entries;

        public CompositeRecord() {
            // The list is created but never stored; entries stays unset.
            new ArrayList<>();
        }

        public static final class AddressEntry {
            private String vaddr;
            private String label;
            private String address;
            private String addr;
            private String name;
        }
    }

    // Control functions
    public final void sendChannelData(byte channel, short functionId, byte[] data, byte[] addr) {
        sendChannelControl(channel, (short) (functionId - 32768), data, ((data == null) ? 0 : data.length), addr);
    }

    public final void sendProfileFrame(byte[] address, short unitProfile, short functionId, byte[] para, int len, boolean is_group, int group) {
        byte[] packetData = new byte[207];
        short packetLen;
        if (!is_group) {
            if ((address != null) && (4 == address.length || 6 == address.length)) {
                if (6 == address.length) {
                    packetLen = buildUnitControlPacket(packetData, unitProfile, (byte) 0, (byte) 2, Util.hexStringToBytesInv(MeshService.getInstance().btMac), functionId, para, (short) len);
                } else {
                    packetLen = buildUnitControlPacket(packetData, unitProfile, (byte) 0, (byte) 1, MeshService.own_vAddr, functionId, para, (short) len);
                }
                if (packetLen <= 0) {
                    return;
                }
                if (6 == address.length) {
                    MeshService.getInstance().API_send_btmac_profile_data(address, packetData, packetLen);
                } else {
                    MeshService.getInstance().API_send_profile_data(address, packetData, packetLen);
                }
            }
        } else {
            byte[] srcAddr = MeshService.own_vAddr;
            sendGroupControl((byte) group, (byte) 0, (byte) 0, srcAddr, functionId, para, (short) len);
        }
    }

    public final void sendChannelControl(byte channel, short functionId, byte[] data, int len, byte[] address) {
        byte[] packetData = new byte[207];
        if (address != null && 6 != address.length) {
            return;
        }
        byte[] srcAddr = (address == null) ? Util.hexStringToBytesInv(MeshService.getInstance().btMac) : address;
        short packetLen = (short) len;
        packetLen = buildChannelPacket(channel, packetData, (byte) 0, srcAddr, functionId, data, packetLen);
        if (packetLen > 0) {
            MeshService.getInstance().API_send_profile_data(MeshService.broadcast_addr, packetData, packetLen);
        }
    }

    private static void sendGroupControl(byte group, byte packetType, byte unit, byte[] addr, short functionId, byte[] para, short len) {
        byte[] packetData = new byte[207];
        packetData[0] = 1;
        packetData[1] = 1;
        packetData[2] = group;
        packetData[3] = 0;
        packetData[4] = 1;
        // Src virtual address
        System.arraycopy(addr, 0, packetData, 5, 4);
        // Function address
        Util.short2byte(functionId, packetData, 9);
        int total = len + 11;
        if (total > 207) {
            PlLog.d("MeshFunc", "GenGroupControlPacket packet len too long " + total);
            return;
        }
        short packetLen = 11;
        if (len > 0) {
            System.arraycopy(para, 0, packetData, 11, len);
            packetLen = (short) total;
        }
        MeshService.getInstance().API_send_profile_data(MeshService.broadcast_addr, packetData, packetLen);
    }

    private static void sendGroupListControl(List<Integer> group_list, byte packetType, byte unit, byte[] addr, short functionId, byte[] para, short len) {
        byte[] packetData = new byte[207];
        if (group_list == null) {
            PlLog.d("MeshFunc", "groups null");
            return;
        }
        short offset = 0;
        packetData[offset++] = 1;
        // Group count followed by the groups
        packetData[offset++] = (byte) group_list.size();
        for (int i = 0; i < group_list.size(); i++) {
            packetData[offset++] = group_list.get(i).byteValue();
        }
        packetData[offset++] = 0;
        packetData[offset++] = 1;
        // Src virtual address
        System.arraycopy(addr, 0, packetData, offset, 4);
        offset += 4;
        // Function address
        Util.short2byte(functionId, packetData, offset);
        offset += 2;
        int total = offset + len;
        if (total > 207) {
            PlLog.d("MeshFunc", "GenGroupControlPacket packet len too long " + total);
            return;
        }
        if (len > 0) {
            System.arraycopy(para, 0, packetData, offset, len);
            offset = (short) total;
        }
        MeshService.getInstance().API_send_profile_data(MeshService.broadcast_addr, packetData, offset);
    }

    private static short buildUnitControlPacket(byte[] packetData, short unitProfile, byte packetType, byte addrType, byte[] addr, short functionId, byte[] para, short len) {
        int offset;
        // Profile
        packetData[0] = 0;
        Util.short2byte(unitProfile, packetData, 1);
        packetData[3] = 0;
        // Address type
        packetData[4] = addrType;

        if (2 == addrType && 194 == len) {
            packetData[0] = 6;
            packetData[1] = 0;
            packetData[2] = 0;
            packetData[3] = 0;
            offset = 4;
        } else {
            offset = 9;
            if (1 == addrType) {  //Src virtual address
                System.arraycopy(addr, 0, packetData, 5, 4);
            } else if (2 == addrType) { // Src BT address
                System.arraycopy(addr, 0, packetData, 5, 6);
                offset = 11;
            } else if (3 == addrType) {
                System.arraycopy(addr, 0, packetData, 5, 4);
                packetData[9] = 0;
                packetData[10] = 0;
                offset = 11;
            } else if (4 == addrType) {
                System.arraycopy(addr, 0, packetData, 5, 6); // src BT ADDR
                packetData[11] = 0;
                packetData[12] = 0;
                offset = 13;
            } else {
                offset = 5;
            }
        }

        // Function address
        Util.short2byte(functionId, packetData, offset);
        short packetLen = (short) (offset + 2);
        int total = packetLen + len;

        // BT address sources keep 7 extra bytes free
        if ((((2 == addrType) || (4 == addrType)) ? 7 : 0) + total > 207) {
            PlLog.d("MeshFunc", "GenUnitControlPacket packet len too long " + total);
            return 0;
        }
        if (len > 0) {
            System.arraycopy(para, 0, packetData, packetLen, len);
            packetLen = (short) total;
        }

        return packetLen;
    }

    private static short buildChannelPacket(byte channel, byte[] packetData, byte packetType, byte[] addr, short functionId, byte[] para, short len) {
        // Profile
        packetData[0] = 2;
        packetData[1] = 1;
        // Channel
        packetData[2] = channel;
        packetData[3] = 0;
        // Address type
        packetData[4] = 2;

        //Src BT address
        System.arraycopy(addr, 0, packetData, 5, 6);

        // Function address
        Util.short2byte(functionId, packetData, 11);

        int total = len + 13;
        if (total > 207) {
            PlLog.d("MeshFunc", "GenChannelControlPacket packet len too long " + total);
            return 0;
        }
        short packetLen = 13;
        if (len > 0) {
            System.arraycopy(para, 0, packetData, 13, len);
            packetLen = (short) total;
        }

        return packetLen;
    }

    private static short parseUnitGroups(short position, byte[] packetData, short totalLen, DeviceBean data) {
        short len = (short) (position + 1);
        byte groupsLen = packetData[position];

        if (groupsLen >= 0 && (totalLen - len) >= (data.unitNum * groupsLen)) {
            for (int i = 0; i < data.unitNum; i++) {
                DeviceBean.UnitInfo ui = data.unitInfoList.get(i);

                byte[] groups = new byte[groupsLen];
                System.arraycopy(packetData, len, groups, 0, groupsLen);
                len += groupsLen;

                ui.groupList.clear();
                for (int j = 0; j < (groupsLen << 3); j++) {
                    if ((groups[j / 8] & (1 << (j % 8))) != 0) {
                        ui.groupList.add(j);
                    }
                }
            }
        }

        int dLen = 0;
        if ((totalLen - len) > 0) {
            dLen = packetData[len++];
        }
        if (dLen > 0 && ((totalLen - len) >= dLen)) {
            byte[] nameBytes = new byte[dLen];
            System.arraycopy(packetData, len, nameBytes, 0, dLen);
            len += dLen;
            data.setDeviceName(Util.FromUtf8(nameBytes));
        }

        int nameListLen = 0;
        if ((totalLen - len) > 0) {
            nameListLen = packetData[len] & 0xff;
            len++;
        }
        if ((totalLen - len) >= nameListLen * 3) {
            for (int i = 0; i < nameListLen; i++) {
                int g = packetData[len++] & 0xff;
                int gName = Util.byte2short(packetData, len) & 0xffff;
                len += 2;
                GroupNameManagement.getInstance().pingRespGroupNameCheck(g, gName, Util.byte2HexStr(data.vAddr), data.btAddrStr);
            }
        }

        return len;
    }

    public void pingStatusAfterHandler(DeviceBean item) {
        if (item != null) {
            for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                DeviceBean listItem = MeshService.getInstance().getDeviceBeanFromList(i);
                if (listItem == null) continue;
                if (listItem.getBtAddrStr().equals(item.btAddrStr)) {
                    try {
                        MeshService.getInstance().API_get_list().remove(i);
                    } catch (IndexOutOfBoundsException ex) {
                        PlLog.d("MeshFunc", "remove IndexOutOfBoundsException " + i + ", " + MeshService.getInstance().API_get_list().size());
                    }
                }
            }
            MeshService.getInstance().API_get_list().add(item);

            Collections.sort(MeshService.getInstance().API_get_list());
        }

        // All devices online: start attribute handling, the group name update and the storage check of
        // the items the ping statuses listed, and save a pending fingerprint
        if (MeshService.getInstance().getOnlineNum() == MeshService.getInstance().API_get_dev_num()) {
            AttributesManagement.getInstance().start();
            if (GroupNameManagement.getInstance().needGroupNameUpdate()) GroupNameManagement.getInstance().startGroupNameUpdate();
            StoragePingCheck.getInstance().start();

            if (MeshService.FINGER_PRINT_STATE_WAIT_PING == MeshService.getInstance().getFingerPrintState) {
                MeshCommon.getInstance().saveFingerPrint();
                MeshService.getInstance().getFingerPrintState = MeshService.FINGER_PRINT_STATE_FINISH;
            }
        }
    }

    private static void addSensor(DeviceBean device, int unit, byte property) {
        boolean exist = false;
        for (int i = 0; i < device.unitInfoList.get(0).sensorList.size(); i++) {
            if (property == device.unitInfoList.get(0).sensorList.get(i).property) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            DeviceBean.SensorSetting sensorSetting = new DeviceBean.SensorSetting();
            sensorSetting.property = property;
            sensorSetting.onoff = false;
            sensorSetting.sensitivity = 0;
            device.unitInfoList.get(0).sensorList.add(sensorSetting);
        }
    }

    private void parseSensorStatus(PacketSource packetSource, short position, byte[] packetData, short totalLen, DeviceBean device) {
        int len = parseUnitGroups(position, packetData, totalLen, device);

        addSensor(device, 0, (byte) 1);
        addSensor(device, 0, (byte) 2);

        DeviceBean.UnitInfo ui = device.unitInfoList.get(0);
        ui.functionId = Util.byte2short2int(packetData, len);
        len += 2;
        if (3 == ui.functionId) {
            ui.level = Util.byte2short2int(packetData, len);
            len += 2;
            ui.onoff = (0 != ui.level);
        } else if (4 == ui.functionId) {
            ui.ctl.lightness = Util.byte2short2int(packetData, len);
            len += 2;
            ui.ctl.temperature = Util.byte2short2int(packetData, len);
            len += 2;
            ui.ctl.deltaUv = Util.byte2short2int(packetData, len);
            len += 2;
            ui.onoff = (0 != ui.ctl.lightness);
        }
        if (ui.sensorList.size() >= 2) {
            DeviceBean.SensorSetting ss = ui.sensorList.get(0);
            ss.onoff = (1 == packetData[len++]) ? true : false;
            ss = ui.sensorList.get(1);
            ss.onoff = (1 == packetData[len++]) ? true : false;
        } else {
            len += 2;
        }
        if ((totalLen - len) >= 4) {
            device.setVendorData("sensorAdc", "" + packetData[len++]);
            if (ui.sensorList.size() > 0) {
                ui.sensorList.get(0).sensitivity = Util.byte2short(packetData, len) & 0xffff;
            }
            len += 2;
            device.setVendorData("autoMode", "" + packetData[len++]);
        }

        if ((totalLen - len) >= 4) {
            device.setVendorData("step1Time", "" + (Util.byte2short(packetData, len) & 0xffff));
            len += 2;
            device.setVendorData("step2Time", "" + (Util.byte2short(packetData, len) & 0xffff));
            len += 2;
        }

        if (((totalLen - len) >= 2) && (ui.sensorList.size() >= 2)) {
            ui.sensorList.get(1).sensitivity = Util.byte2short(packetData, len) & 0xffff;
        }

        pingStatusAfterHandler(device);
    }

    private void parseVersionStatus(PacketSource packetSource, short position, byte[] packetData, short totalLen, DeviceBean device) {
        int len = parseUnitGroups(position, packetData, totalLen, device);

        if ((packetData.length - len) >= 16) {
            String key = Util.FromUtf8(packetData, len, len + 16);
            len += 16;
            String mVer = "";
            if ((packetData.length - len) > 0) {
                mVer = Util.FromUtf8(packetData, len, packetData.length);
            }
            device.vendorData = "PRO_KEY:" + key + " MCU_ver:" + mVer;
        }

        pingStatusAfterHandler(device);
    }

    private void parseModeStatus(PacketSource packetSource, short position, byte[] packetData, short totalLen, DeviceBean device) {
        int len = parseUnitGroups(position, packetData, totalLen, device);

        byte mode = packetData[len];
        if (0 == mode) {
            device.vendorData = "Normal";
        } else if (1 == mode) {
            device.vendorData = "Gateway";
        } else if (2 == mode) {
            device.vendorData = "Gateway_T";
        } else {
            device.vendorData = "Unkonwn";
        }

        pingStatusAfterHandler(device);
    }

    // Parses the status reply of one device.
    private void parseDeviceStatus(PacketSource packetSource, short position, byte[] packetData, short totalLen) {
        DeviceBean device = new DeviceBean();
        device.rtt = System.currentTimeMillis() - MeshService.startTime;
        int len = position;

        if ((1 == packetSource.addrType) || (3 == packetSource.addrType)) {
            System.arraycopy(packetSource.addr, 0, device.vAddr, 0, 4);
        }

        // Application Id
        device.appId = Util.byte2short(packetData, len);
        len += 2;
        device.versionMajor = packetData[len++];
        device.versionMinor = packetData[len++];
        device.ver = (device.appId & 0xffff) + " " + (device.versionMajor & 0xff) + "." + (device.versionMinor & 0xff);
        device.companyId = Util.byte2short(packetData, len);
        len += 2;

        device.productId = Util.byte2short(packetData, len);
        len += 2;

        device.btAddrStr = Util.byte2BtAddr(packetData, len, len + 6);
        len += 6;

        device.unitNum = packetData[len++];
        device.unitInfoList.clear();

        for (int i = 0; i < device.unitNum; i++) {
            DeviceBean.UnitInfo ui = new DeviceBean.UnitInfo();
            device.unitInfoList.add(ui);
        }

        // Application ids with their own reply layout
        if (-3834 == device.appId) {
            parseSensorStatus(packetSource, (short) len, packetData, totalLen, device);
            return;
        } else if (-3835 == device.appId) {
            parseVersionStatus(packetSource, (short) len, packetData, totalLen, device);
            return;
        } else if (-3827 == device.appId) {
            parseModeStatus(packetSource, (short) len, packetData, totalLen, device);
            return;
        }

        byte groupsLen = packetData[len++];
        if (groupsLen > 0) {

            if ((totalLen - len) >= (device.unitNum * groupsLen)) {
                for (int i = 0; i < device.unitNum; i++) {
                    DeviceBean.UnitInfo ui = device.unitInfoList.get(i);

                    byte[] groups = new byte[groupsLen];
                    System.arraycopy(packetData, len, groups, 0, groupsLen);
                    len += groupsLen;

                    ui.groupList.clear();
                    for (int j = 0; j < (groupsLen << 3); j++) {
                        if ((groups[j / 8] & (1 << (j % 8))) != 0) {
                            ui.groupList.add(j);
                        }
                    }
                }
            }

            for (int i = 0; (i < device.unitNum); i++) {
                if ((totalLen - len) <= 0) break;

                DeviceBean.UnitInfo ui = device.unitInfoList.get(i);

                ui.functionId = (Util.byte2short(packetData, len) & 0xffff);
                len += 2;

                if (2 == ui.functionId) {
                    ui.onoff = ((packetData[len++] != 0) ? true : false);
                } else if (3 == ui.functionId) {
                    ui.onoff = (Util.byte2short2int(packetData, len) != 0) ? true : false;
                    ui.level = ui.onoff ? Util.byte2short2int(packetData, len) : ui.level;
                    len += 2;
                } else if (4 == ui.functionId) {
                    ui.onoff = (Util.byte2short2int(packetData, len) != 0) ? true : false;
                    ui.ctl.lightness = ui.onoff ? Util.byte2short2int(packetData, len) : ui.ctl.lightness;
                    len += 2;
                    ui.ctl.temperature = Util.byte2short2int(packetData, len);
                    len += 2;
                    ui.ctl.deltaUv = Util.byte2short2int(packetData, len);
                    len += 2;
                } else if (5 == ui.functionId) {
                    ui.onoff = ((Util.byte2short(packetData, len) & 0xffff) != 0) ? true : false;
                    ui.hsl.lightness = ui.onoff ? Util.byte2short2int(packetData, len) : ui.hsl.lightness;
                    len += 2;
                    ui.hsl.hue = (Util.byte2short(packetData, len) & 0xffff);
                    len += 2;
                    ui.hsl.saturation = (Util.byte2short(packetData, len) & 0xffff);
                    len += 2;
                }
            }

            int dLen = 0;

            if ((totalLen - len) > 0) {
                dLen = packetData[len++];
            }

            if (dLen > 0 && ((totalLen - len) >= dLen)) {
                byte[] nameBytes = new byte[dLen];
                System.arraycopy(packetData, len, nameBytes, 0, dLen);
                len += dLen;
                device.setDeviceName(Util.FromUtf8(nameBytes));
            }

            int nameListLen = 0;
            if ((totalLen - len) > 0) {
                nameListLen = packetData[len++] & 0xff;
            }
            if ((totalLen - len) >= (nameListLen * 3)) {
                for (int i = 0; i < nameListLen; i++) {
                    int g = packetData[len++] & 0xff;
                    int gName = Util.byte2short(packetData, len) & 0xffff;
                    len += 2;
                    GroupNameManagement.getInstance().pingRespGroupNameCheck(g, gName, Util.byte2HexStr(device.vAddr),
                            device.btAddrStr);
                }
            }
        }

        device.online = true;

        device.print();

        pingStatusAfterHandler(device);
    }
    public static final String TAG = "MeshFunc";

    private static final byte TLV_TYPE_MESH_REBOOT_TIMES = (byte)(-3);
    private static final byte TLV_TYPE_BASIC = 0;
    private static final byte TLV_TYPE_UNIT_STATE = 1;
    private static final byte TLV_TYPE_DEVICE_NAME = 2;
    private static final byte TLV_TYPE_GROUP_LIST = 3;
    private static final byte TLV_TYPE_GROUP_NAME_VERSION = 4;
    private static final byte TLV_TYPE_SENSOR_INFO = 5;
    private static final byte TLV_TYPE_UNIT_NAMES = 6;
    private static final byte TLV_TYPE_GROUPS = 7;
    private static final byte TLV_TYPE_RESTORE_STATE = 8;
    private static final byte TLV_TYPE_LEVEL_TOGGLE = 9;
    private static final byte TLV_TYPE_SCENE_TOGGLE = 10;
    public static final byte TLV_TYPE_MESH_MESSAGES = 12;
    private static final byte TLV_TYPE_PROFILE_VERSION = 13;
    private static final byte TLV_TYPE_ORI_MAC_ADDR = 14;

    private static void parseBasic(DeviceBean bean, byte[] data) {
        if (data.length < 15) {
            PlLog.e(TAG, "tlvBasic len err " + data.length);
            return;
        }

        int pos = 0;
        bean.appId = Util.byte2short(data, pos);
        bean.versionMajor = data[pos + 2];
        bean.versionMinor = data[pos + 3];
        bean.ver = (bean.appId & 0xffff) + " " + (bean.versionMajor & 0xff) + "." + (bean.versionMinor & 0xff);
        pos += 4;
        bean.companyId = Util.byte2short(data, pos);
        pos += 2;
        bean.productId = Util.byte2short(data, pos);
        pos += 2;
        bean.btAddrStr = Util.byte2BtAddr(data, pos, pos + 6);
        pos += 6;
        bean.unitNum = data[pos];
        bean.unitInfoList.clear();
        for (int i = 0; i < bean.unitNum; i++) {
            DeviceBean.UnitInfo unitInfo = new DeviceBean.UnitInfo();
            bean.unitInfoList.add(unitInfo);
        }
    }

    private static void parseUnitState(DeviceBean bean, byte[] data) {
        int pos = 0;
        for (int unit = 0; unit < bean.unitNum && data.length - pos >= 2; unit++) {
            DeviceBean.UnitInfo unitInfo = bean.unitInfoList.get(unit);
            unitInfo.functionId = 0xffff & Util.byte2short(data, pos);
            pos += 2;

            if (2 == unitInfo.functionId) {
                if (data.length - pos < 1) {
                    break;
                }
                unitInfo.onoff = data[pos++] != 0;
            } else if (3 == unitInfo.functionId) {
                if (data.length - pos < 2) {
                    break;
                }
                unitInfo.onoff = Util.byte2short2int(data, pos) != 0;
                unitInfo.level = unitInfo.onoff ? Util.byte2short2int(data, pos) : unitInfo.level;
                pos += 2;
            } else if (4 == unitInfo.functionId) {
                if (data.length - pos < 6) {
                    break;
                }
                unitInfo.onoff = Util.byte2short2int(data, pos) != 0;
                unitInfo.ctl.lightness = unitInfo.onoff ? Util.byte2short2int(data, pos) : unitInfo.ctl.lightness;
                unitInfo.level = unitInfo.ctl.lightness;
                pos += 2;
                unitInfo.ctl.temperature = Util.byte2short2int(data, pos);
                pos += 2;
                unitInfo.ctl.deltaUv = Util.byte2short2int(data, pos);
                pos += 2;
            } else if (5 == unitInfo.functionId) {
                if (data.length - pos < 6) {
                    break;
                }
                unitInfo.onoff = Util.byte2short2int(data, pos) != 0;
                unitInfo.hsl.lightness = unitInfo.onoff ? Util.byte2short2int(data, pos) : unitInfo.hsl.lightness;
                unitInfo.level = unitInfo.hsl.lightness;
                pos += 2;
                unitInfo.hsl.hue = Util.byte2short2int(data, pos);
                pos += 2;
                unitInfo.hsl.saturation = Util.byte2short2int(data, pos);
                pos += 2;
            }
        }
    }

    private static void parseRestoreState(DeviceBean bean, byte[] data) {
        int pos = 0;
        for (int unit = 0; unit < bean.unitNum && data.length - pos >= 2; unit++) {
            DeviceBean.UnitInfo unitInfo = bean.unitInfoList.get(unit);
            unitInfo.restoreFunctionId = 0xffff & Util.byte2short(data, pos);
            pos += 2;

            if (3 == unitInfo.restoreFunctionId) {
                if (data.length - pos < 2) {
                    break;
                }
                unitInfo.restoreLevel = Util.byte2short2int(data, pos);
            } else if (4 == unitInfo.restoreFunctionId) {
                if (data.length - pos < 6) {
                    break;
                }
                unitInfo.restoreCtl.lightness = Util.byte2short2int(data, pos);
                pos += 2;
                unitInfo.restoreCtl.temperature = Util.byte2short2int(data, pos);
                pos += 2;
                unitInfo.restoreCtl.deltaUv = Util.byte2short2int(data, pos);
            } else if (5 == unitInfo.restoreFunctionId) {
                if (data.length - pos < 6) {
                    break;
                }
                unitInfo.restoreHsl.lightness = Util.byte2short2int(data, pos);
                pos += 2;
                unitInfo.restoreHsl.hue = Util.byte2short2int(data, pos);
                pos += 2;
                unitInfo.restoreHsl.saturation = Util.byte2short2int(data, pos);
            } else {
                // unknown function: no restore values follow
                continue;
            }

            pos += 2;
        }

    }

    private static void parseToggleUp(DeviceBean bean, byte[] data) {
        int pos = 0;
        for (int unit = 0; unit < bean.unitNum && pos + 1 < data.length; unit++) {
            bean.unitInfoList.get(unit).levelToggleUP = 1 == data[pos++];
            bean.unitInfoList.get(unit).temperatureToggleUP = 1 == data[pos++];
        }
    }

    private static void parseSceneToggle(DeviceBean bean, byte[] data) {
        int pos = 0;
        for (int unit = 0; unit < bean.unitNum && pos + 1 < data.length; unit++) {
            bean.unitInfoList.get(unit).sceneToggle = Util.byte2short(data, pos);
            pos += 2;
        }
    }

    private static void parseGroupList(DeviceBean bean, byte[] data) {
        if (data.length < 1) {
            PlLog.e(TAG, "tlvGroup len err " + data.length);
            return;
        }

        byte groupLen = data[0];

        if (0 == groupLen || data.length != bean.unitNum * groupLen + 1) {
            PlLog.e(TAG, "tlvGroup group len err " + groupLen + ", total " + data.length);
            return;
        }

        int pos = 1;
        for (int unit = 0; unit < bean.unitNum; unit++) {
            DeviceBean.UnitInfo unitInfo = bean.unitInfoList.get(unit);

            byte[] groups = new byte[groupLen];
            System.arraycopy(data, pos, groups, 0, groupLen);
            pos += groupLen;

            // one bit per group id
            unitInfo.groupList.clear();
            for (int i = 0; i < groupLen * 8; i++) {
                byte b = groups[i / 8];
                if (0 != (b & (1 << i % 8))) {
                    unitInfo.groupList.add(i);
                }
            }
        }
    }

    private static void parseGroups(DeviceBean bean, byte[] data) {
        int pos = 0;
        for (int unit = 0; unit < bean.unitNum; unit++) {
            if (pos >= data.length) {
                break;
            }

            int groupNum = data[pos++];

            if (0 == groupNum) {
                continue;
            }

            if (groupNum > data.length - pos) {
                PlLog.e(TAG, "tlvGroups len err " + data.length + ", count " + groupNum);
                break;
            }

            DeviceBean.UnitInfo unitInfo = bean.unitInfoList.get(unit);
            unitInfo.groupList.clear();
            for (int i = 0; i < groupNum; i++) {
                unitInfo.groupList.add(data[pos++] & 0xff);
            }
        }
    }

    private static void parseGroupNameVersion(DeviceBean bean, byte[] data) {
        if (data.length < 1) {
            PlLog.e(TAG, "tlvGroupNameVer len err " + data.length);
            return;
        }

        byte groupNum = data[0];

        if (data.length != groupNum * 3 + 1) {
            PlLog.e(TAG, "tlvGroupNameVer len err " + data.length + ", count " + groupNum);
            return;
        }

        int pos = 1;
        for (int i = 0; i < groupNum; i++) {
            int groupId = data[pos++] & 0xff;
            int groupVer = 0xffff & Util.byte2short(data, pos);
            pos += 2;

            GroupNameManagement.getInstance().pingRespGroupNameCheck(groupId, groupVer,
                    Util.byte2HexStr(bean.vAddr), bean.btAddrStr);
        }
    }

    private void parseSensor(DeviceBean bean, byte[] data) {
        if (data.length % 4 != 0) {
            PlLog.e(TAG, "tlvSensor len err " + data.length);
        }

        int pos = 0;
        for (int i = 0; i < data.length / 4; i++) {
            byte id = data[pos++];
            boolean isOn = 0 != data[pos++];
            int sensitivity = Util.byte2short(data, pos) & 0xffff;
            pos += 2;

            addSensor(bean, 0, id);
            bean.setSensorOnoff(id, 0, isOn);
            bean.setSensorSensitivity(id, 0, sensitivity);
        }
    }

    private static void parseUnitNames(DeviceBean bean, byte[] data) {
        int pos = 0;
        for (int i = 0; i < bean.unitNum && pos < data.length; i++) {
            byte nameLen = data[pos++];
            if (nameLen < 0 || nameLen > data.length - pos) {
                PlLog.e(TAG, "tlvUnitNames len err " + data.length + ", name len " + nameLen);
                break;
            }
            DeviceBean.UnitInfo unitInfo = bean.unitInfoList.get(i);
            unitInfo.name = Util.FromUtf8(data, pos, pos + nameLen);
            pos += nameLen;

            PlLog.w(TAG, "unit " + i + ", name: " + bean.unitInfoList.get(i).name);
        }
    }

    private void handleTlv(DeviceBean bean, byte type, short index, byte[] data, int len) {
        byte[] value = new byte[Math.max(len, 0)];
        if (len > 0 ) {
            System.arraycopy(data, index, value, 0, len);
        }

        switch (type) {
            case TLV_TYPE_MESH_REBOOT_TIMES:
                if (len >= 4) {
                    bean.reboot_times = Util.byte2short2int(value, 0);
                    bean.mesh_changed_times = Util.byte2short2int(value, 2);
                }
                break;

            case TLV_TYPE_BASIC:
                parseBasic(bean, value);
                break;

            case TLV_TYPE_UNIT_STATE:
                parseUnitState(bean, value);
                break;

            case TLV_TYPE_DEVICE_NAME:
                bean.setDeviceName(Util.FromUtf8(value));
                break;

            case TLV_TYPE_GROUP_NAME_VERSION:
                parseGroupNameVersion(bean, value);
                break;

            case TLV_TYPE_RESTORE_STATE:
                parseRestoreState(bean, value);
                break;

            case TLV_TYPE_GROUP_LIST:
                parseGroupList(bean, value);
                break;

            case TLV_TYPE_SENSOR_INFO:
                parseSensor(bean, value);
                break;

            case TLV_TYPE_GROUPS:
                parseGroups(bean, value);
                break;

            case TLV_TYPE_UNIT_NAMES:
                parseUnitNames(bean, value);
                break;

            case TLV_TYPE_LEVEL_TOGGLE:
                parseToggleUp(bean, value);
                break;

            case TLV_TYPE_SCENE_TOGGLE:
                parseSceneToggle(bean, value);
                break;

            case TLV_TYPE_MESH_MESSAGES:
                {
                    bean.supportStorage = true;
                    StorageRx.handleStorageList(bean, value, "");
                }
                break;

            case TLV_TYPE_PROFILE_VERSION:
                if (len >= 2) {
                    bean.profileVer = Util.byte2short2int(value, 0);
                }
                break;

            case TLV_TYPE_ORI_MAC_ADDR:
                if (len >= 6) {
                    bean.oriBtAddrStr = Util.byte2BtAddr(value, 0, 6);
                }
                break;

            default:
                {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onPingStatusVendorHandler(bean, type, (short) 0, len > 0 ? value : null, len);
                    }
                    else {
                        PlLog.d(TAG, "vendor: " + Util.byte2HexStr(data, index, index + len));
                    }
                }
                break;
        }
    }

    private static void handleLowPowerTlv(DeviceBean bean, PacketSource src, byte type, short index, byte[] data, int len) {
        byte[] value = new byte[len];
        System.arraycopy(data, index, value, 0, len);

        switch (type) {
            case TLV_TYPE_BASIC:
                if (10 <= len) {
                    bean.btAddrStr = Util.byte2BtAddr(src.addr, 0, 6);
                    bean.appId = Util.byte2short(value, 0);
                    bean.versionMajor = value[2];
                    bean.versionMinor = value[3];
                    bean.companyId = Util.byte2short(value, 4);
                    bean.productId = Util.byte2short(value, 6);
                    bean.appearance = Util.byte2short(value, 8);
                }
                break;

            case TLV_TYPE_MESH_MESSAGES:
                {
                    if (0 < bean.btAddrStr.length()) {
                        StorageRx.handleStorageList(null, value, bean.btAddrStr);
                    }
                }
                break;

            case TLV_TYPE_PROFILE_VERSION:
                if (len >= 2) {
                    bean.profileVer = Util.byte2short2int(value, 0);
                }
                break;

            default:
                PlLog.d(TAG, "lp ping status default: " + Util.byte2HexStr(value));
                break;
        }
    }

    private void handlePingStatus(PacketSource src, short off, byte[] data, short end) {
        DeviceBean bean = new DeviceBean();
        long now = System.currentTimeMillis();
        bean.rtt = now - MeshService.startTime;

        if (1 == src.addrType || 3 == src.addrType) {
            System.arraycopy(src.addr, 0, bean.vAddr, 0, 4);
        }

        while (end - off >= 2) {
            int len = data[off++] & 0xff;   //len
            byte type = data[off++];

            if (0 == len) {
                break;
            } else {
                len--;
            }

            if (len > end - off || len > data.length - off) {
                PlLog.e(TAG, "tlv len err " + len + ", remain " + (end - off));
                break;
            }

            byte[] value = new byte[len];
            if (len > 0 ) {
                System.arraycopy(data, off, value, 0, len);
            }

            switch (type) {
                case TLV_TYPE_MESH_REBOOT_TIMES:
                    if (len >= 4) {
                        bean.reboot_times = Util.byte2short2int(value, 0);
                        bean.mesh_changed_times = Util.byte2short2int(value, 2);
                    }
                    break;

                case TLV_TYPE_BASIC:
                    parseBasic(bean, value);
                    break;

                case TLV_TYPE_UNIT_STATE:
                    parseUnitState(bean, value);
                    break;

                case TLV_TYPE_DEVICE_NAME:
                    bean.setDeviceName(Util.FromUtf8(value));
                    break;

                case TLV_TYPE_GROUP_NAME_VERSION:
                    parseGroupNameVersion(bean, value);
                    break;

                case TLV_TYPE_RESTORE_STATE:
                    parseRestoreState(bean, value);
                    break;

                case TLV_TYPE_GROUP_LIST:
                    parseGroupList(bean, value);
                    break;

                case TLV_TYPE_SENSOR_INFO:
                    parseSensor(bean, value);
                    break;

                case TLV_TYPE_GROUPS:
                    parseGroups(bean, value);
                    break;

                case TLV_TYPE_UNIT_NAMES:
                    parseUnitNames(bean, value);
                    break;

                case TLV_TYPE_LEVEL_TOGGLE:
                    parseToggleUp(bean, value);
                    break;

                case TLV_TYPE_SCENE_TOGGLE:
                    parseSceneToggle(bean, value);
                    break;

                case TLV_TYPE_MESH_MESSAGES:
                    {
                        bean.supportStorage = true;
                        StorageRx.handleStorageList(bean, value, "");
                    }
                    break;

                case TLV_TYPE_PROFILE_VERSION:
                    if (len >= 2) {
                        bean.profileVer = Util.byte2short2int(value, 0);
                    }
                    break;

                case TLV_TYPE_ORI_MAC_ADDR:
                    if (len >= 6) {
                        bean.oriBtAddrStr = Util.byte2BtAddr(value, 0, 6);
                    }
                    break;

                default:
                    {
                        if (null != MeshService.getInstance().mCallback) {
                            MeshService.getInstance().mCallback.onPingStatusVendorHandler(bean, type, (short) 0, len > 0 ? value : null, len);
                        }
                        else {
                            PlLog.d(TAG, "vendor: " + Util.byte2HexStr(data, off, off + len));
                        }
                    }
                    break;
            }

            off += len;
        }

        bean.online = true;
        bean.print();

        if (0 == bean.appId && 0 == bean.companyId && bean.productId == 0) {
            PlLog.e(TAG, "basic not get, " + Util.byte2HexStr(data, off, end));
        }
        else {
            pingStatusAfterHandler(bean);
        }
    }

    private void handleLowPowerStatus(PacketSource src, short off, byte[] data, short end) {
        DeviceBean bean = new DeviceBean();

        while (end - off >= 3) {
            int len = data[off++] & 0xff;   //len
            byte type = data[off++];
            if (0 == len || len - 1 > end - off || len - 1 > data.length - off) {
                PlLog.e(TAG, "lp tlv len err " + len + ", remain " + (end - off));
                break;
            }
            byte[] value = new byte[--len];
            System.arraycopy(data, off, value, 0, len);
            off += len;

            switch (type) {
                case TLV_TYPE_BASIC:
                    if (10 <= len) {
                        bean.btAddrStr = Util.byte2BtAddr(src.addr, 0, 6);
                        bean.appId = Util.byte2short(value, 0);
                        bean.versionMajor = value[2];
                        bean.versionMinor = value[3];
                        bean.companyId = Util.byte2short(value, 4);
                        bean.productId = Util.byte2short(value, 6);
                        bean.appearance = Util.byte2short(value, 8);
                    }
                    break;

                case TLV_TYPE_MESH_MESSAGES:
                    {
                        if (0 < bean.btAddrStr.length()) {
                            StorageRx.handleStorageList(null, value, bean.btAddrStr);
                        }
                    }
                    break;

                case TLV_TYPE_PROFILE_VERSION:
                    if (len >= 2) {
                        bean.profileVer = Util.byte2short2int(value, 0);
                    }
                    break;

                default:
                    PlLog.d(TAG, "lp ping status default: " + Util.byte2HexStr(value));
                    break;
            }
        }

        if (null != MeshService.getInstance().mCallback) {
            MeshService.getInstance().mCallback.onLowPowerDeviceFound(bean.btAddrStr, bean.appId & 0xffff,
                    bean.versionMajor & 0xff, bean.versionMinor & 0xff, bean.companyId & 0xffff, bean.productId & 0xffff,
                    bean.appearance & 0xffff, bean.profileVer & 0xffff);
        }
    }

    public void sensorDataTlvHandler(PacketSource src, byte[] data) {
        int off = 0;

        while (data.length - off >= 3) {
            int len = data[off++] & 0xff;   //len
            byte type = data[off++];

            if (0 == len || len - 1 > data.length - off) {
                PlLog.e(TAG, "sensor tlv len err " + len + ", remain " + (data.length - off));
                break;
            }

            if (1 == type || 2 == type) {
                MeshService.getInstance().mCallback.onSensorDataReceived(src.addrType, src.addr, type,
                        Util.subBytes(data, off, len - 1));
            }

            off += len - 1;
        }
    }
    public static class ChannelConfigParameter {
        public byte channel;
        public byte[] btAddr = new byte[6];
    }


    public static class ScheduleParameter {
        public byte onoff;
        public byte scheduleType;
        public byte dayOfWeek;
        public byte hour;
        public byte minute;
        public byte controlTargetType;
        public byte[] controlTarget = new byte[7];
        public byte action;
        public byte actionPara;
        public byte actionTransitionTIme;
    }

    public static class MotionActiveLimit {
        public int type;
        public int luxLimit;
        public byte[] mac = new byte[6];
        public int startHour;
        public int startMinute;
        public int endHour;
        public int endMinute;
    }

    // Decodes one status message: updates the cached device state, notifies the callback
    // and then hands the message on to the status handler or the upload queue.
    private void handleStatus(final PacketSource source, short ofs, final byte[] data, final short msgLen, boolean segMsg, final short crtMeshAddr, final String dstBtAddr) {
        if (2 > msgLen - ofs) {
            PlLog.d(TAG, "len err " + (msgLen - ofs));
            return;
        }

        int i;
        short opCode;
        byte ans;
        String name = "";
        opCode = Util.byte2short(data, ofs);
        ofs += 2;

        DeviceBean dev = null;
        if ((1 == source.addrType) || (3 == source.addrType)) {
            dev = MeshService.getInstance().API_get_device_by_vaddr(source.addr);
        } else if ((2 == source.addrType) || (4 == source.addrType)) {
            dev = MeshService.getInstance().API_get_device_by_mac(source.addr);
        }

        byte[] param = null;
        if ((msgLen - ofs) > 0) {
            param = new byte[msgLen - ofs];
            System.arraycopy(data, ofs, param, 0, (msgLen - ofs));
        }

        // opcodes 0x8000 and above are vendor messages
        if (opCode < 0) {
            PlLog.d(TAG, "vendor :0x" + Integer.toHexString(opCode & 0xffff) + ", data:" + Util.byte2HexStr(data, ofs, data.length));

            if (null != MeshService.getInstance().mCallback) {
                byte[] vendorData = new byte[data.length - ofs];
                System.arraycopy(data, ofs, vendorData, 0, data.length - ofs);
                MeshService.getInstance().mCallback.onVendorDataReceived(source.addrType, source.addr, opCode, vendorData, null);
            }
            return;
        }

        switch (opCode) {
            case 1:
                if ((null != dev) && (3 <= (msgLen - ofs))) {
                    dev.appearance = Util.byte2short(data, ofs) & 0xffff;
                    ofs += 2;
                    byte unit = data[ofs];
                    ofs ++;
                    for (i = 0; i < unit; i++) {
                        if ((dev.unitInfoList.size() > i) && (ofs < msgLen)) {
                            byte funNum = data[ofs];
                            dev.unitInfoList.get(i).functionList.clear();
                            ofs++;
                            for (int j = 0; (j < funNum) && (ofs + 2 <= msgLen); j++) {
                                dev.unitInfoList.get(i).functionList.add(Util.byte2short(data, ofs) & 0xffff);
                                ofs += 2;
                            }
                        }

                    }

                    AttributesManagement.getInstance().add(dev);
                }

                break;
            case 3:

                parseDeviceStatus(source, ofs, data, msgLen);


                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                }

                break;

            case 4:

                handlePingStatus(source, ofs, data, msgLen);


                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                }

                break;

            case 6:

                handleLowPowerStatus(source, ofs, data, msgLen);


                break;
            case 20:
                if ((null != dev) && (dev.unitInfoList.size() > source.unit) && (32 == (msgLen - ofs))) {
                    dev.unitInfoList.get(source.unit).groupList.clear();
                    for (i = 0; i < 256; i++) {
                        if (0 != (data[i / 8 + ofs] & (1 << (i % 8)))) {
                            dev.unitInfoList.get(source.unit).groupList.add(i);
                        }
                    }

                    if (null != MeshService.getInstance().mCallback) {
                        PlLog.d(TAG, "onGroupStatus# ");
                        MeshService.getInstance().mCallback.onGroupStatus(source.addrType, source.addr, (byte) 0x00, (byte) 0, dev);
                    }
                }

                break;
            case 25: {
                if (4 > (msgLen - ofs)) {
                    PlLog.e(TAG, "GROUP status len err " + (msgLen - ofs));
                    break;
                }
                ans = data[ofs];
                ofs++;
                int groupID = data[ofs] & 0xff;
                ofs++;

                short unitList = Util.byte2short(data, ofs);
                ofs += 2;
                PlLog.d(TAG, "groupId:" + groupID + ", unitMask:" + unitList);

                if (null != dev) {
                    for (int k = 0; (k < dev.unitNum) && (k < dev.unitInfoList.size()); k++) {
                        if (0 != (unitList & (1 << k))) {
                            if (false == dev.unitInfoList.get(k).groupList.contains(groupID)) {
                                dev.unitInfoList.get(k).groupList.add(groupID);
                                PlLog.d(TAG, "add to unit:" + k + ", " + dev.unitInfoList.get(k).groupList.toString());
                            }
                        } else {
                            int idx = dev.unitInfoList.get(k).groupList.indexOf(groupID);
                            if (-1 != idx) {
                                dev.unitInfoList.get(k).groupList.remove(idx);
                            }
                        }
                    }
                }

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    PlLog.d(TAG, "onGroupStatus");
                    MeshService.getInstance().mCallback.onGroupStatus(source.addrType, source.addr, ans, (byte) groupID, dev);
                }
                break;
            }

            case 51:
                ans = data[ofs];
                PlLog.d(TAG, "exit ok:" + ans);

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onDeviceExited(source.addrType, source.addr, ans);
                }

                break;
            case 55:

                ans = data[ofs];
                PlLog.d(TAG, "delete_status:" + ans);

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onDeviceDeleted(source.addrType, source.addr, ans);
                }

                break;
            case 59:
                ans = data[ofs];
                PlLog.d(TAG, "reboot_status:" + ans);

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onDeviceRebooted(source.addrType, source.addr, ans);
                }

                break;

            case 64: {
                ans = data[ofs];
                ofs++;
                byte[] nameBytes = new byte[msgLen - ofs];
                System.arraycopy(data, ofs, nameBytes, 0, msgLen - ofs);
                PlLog.d(TAG, "mesh name_status:" + ans + ", name:" + Util.FromUtf8(nameBytes));

                if (null != dev) {
                    dev.meshName = Util.FromUtf8(nameBytes);
                }

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onMeshNameChanged(source.addrType, source.addr, ans, Util.FromUtf8(nameBytes));
                }
                break;
            }
            case 69: {
                ans = data[ofs];
                ofs++;
                byte[] nameBytes = new byte[msgLen - ofs];
                System.arraycopy(data, ofs, nameBytes, 0, msgLen - ofs);
                PlLog.d(TAG, "device name_status:" + ans + ", device_name:" + Util.FromUtf8(nameBytes));

                if (null != dev) {
                    dev.setDeviceName(Util.FromUtf8(nameBytes));
                }
                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onDeviceNameChanged(source.addrType, source.addr, ans, Util.FromUtf8(nameBytes));
                }

                break;
            }
            case 74: {
                ans = data[ofs];
                ofs ++;
                byte[] nameBytes;
                int groupID = data[ofs] & 0xff;
                ofs ++;
                if (0x00 == ans){
                    int ver = Util.byte2short(data, ofs) & 0xffff;
                    ofs += 2;

                    int nlen = data[ofs] & 0xff;
                    ofs ++;
                    if ((msgLen - ofs) == nlen) {
                        nameBytes = new byte[nlen];
                        System.arraycopy(data, ofs, nameBytes, 0, nlen);
                        name = Util.FromUtf8(nameBytes);
                        PlLog.d(TAG, "group name_status:" + ans + ", group id: " + groupID + ", ver:" + ver+ ", group_name:" + Util.FromUtf8(nameBytes));

                        GroupNameManagement.getInstance().onGroupNameChanged(groupID, ver, name);
                    }



                }
                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onGroupNameChanged(source.addrType, source.addr, ans, groupID, name);
                }
                break;
            }
            case 79:
            case 858:
                ans = data[ofs];
                ofs ++;
                if(4 <= (msgLen - ofs)) {
                    final short lightness_min = Util.byte2short(data, ofs);
                    ofs += 2;

                    final short lightness_max = Util.byte2short(data, ofs);
                    ofs += 2;

                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onLightnessRangeChanged(source.addrType, source.addr, ans, lightness_min, lightness_max);
                    }
                }
                break;

            case 85: {
                ans = data[ofs];
                ofs ++;

                if (0 != ((msgLen - ofs) % 7)) {
                    PlLog.e(TAG, "CHANNEL status len err " + (msgLen - ofs));
                } else {
                    int num = (msgLen - ofs) / 7;
                    List<ChannelConfigParameter> list = new ArrayList<>();
                    for (i = 0; i < num; i++) {
                        ChannelConfigParameter cp = new ChannelConfigParameter();
                        cp.channel = data[i * 7 + ofs];
                        System.arraycopy(data, i * 7 + ofs + 1, cp.btAddr, 0, 6);
                        list.add(cp);
                        PlLog.d(TAG,  i + ", channel " + cp.channel + ", addr " + Util.byte2HexStr(cp.btAddr));
                    }


                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onChannelConfigStatus(source.addrType, source.addr, source.unit, ans & 0xffff, list);
                    }

                }
                break;
            }
            case 93: {
                ans = data[ofs];
                ofs ++;
                int unitIdx = data[ofs] & 0xff;
                ofs ++;
                if ((msgLen - ofs > 0) && (null != dev) && (unitIdx < dev.unitNum)) {
                    name = Util.FromUtf8(data, ofs, msgLen);
                    dev.unitInfoList.get(unitIdx).name = name;
                }

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onUnitNameChanged(source.addrType, source.addr, ans, unitIdx, name);
                }
                break;
            }
            case 99: {
                ofs ++;

                if (0 != ((msgLen - ofs) % 8)) {
                    PlLog.e(TAG, "CHANNEL mask status len err " + (msgLen - ofs));
                } else {
                    int num = (msgLen - ofs) / 8;
                    for (i = 0; i < num; i++) {
                        int c = i * 8 + ofs;
                        int channel = Util.byte2short(data, c);
                        PlLog.d(TAG,  i + ", channel " + channel + ", addr " + Util.byte2HexStr(data, c + 2, c + 8));
                    }
                }

                break;
            }

            case 102:
                StorageRx.handleMeshAck(param);
                break;
            case 103:
                if (null != dev) {
                    StorageRx.handleStoreResult(dev, param, "");
                } else if (2 == source.addrType) {
                    StorageRx.handleStoreResult(null, param, Util.byte2BtAddr(source.addr, 0, 6));
                }

                break;
            case 104:
                if (null != dev) {
                    StorageRx.handleDataPacket(dev, param, "");
                } else if (2 == source.addrType) {
                    StorageRx.handleDataPacket(null, param, Util.byte2BtAddr(source.addr, 0, 6));
                }
                break;

            case 106:
                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onBatteryCacheStatus(source.addrType, source.addr, param);
                }

                break;

            case 112:

                if (null != MeshService.getInstance().mCallback) {
                    if(7 <= param.length) {
                        MeshService.getInstance().mCallback.on3rdBtAddrStatus(source.addrType, source.addr, param[0], Arrays.copyOfRange(param, 1, 7));
                    }
                }

                break;

            case 121:

                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onReconfigKeepSettingStatus(source.addrType, source.addr);
                }

                break;

            case 760:
                if (114 == (msgLen - ofs)) {
                    DbgInfo info = new DbgInfo();
                    info.deviceName = Util.byte2HexStrInv(data, ofs, ofs + 6);
                    info.connected = 1 == data[ofs + 6];
                    ofs += 7;
                    byte neighborNum = data[ofs];
                    ofs ++;
                    // the entries are read but their fields are not filled in
                    for (i = 0; (i < neighborNum) && ((i + 1) * 13 <= 65); i++) {
                        DbgInfo.DbgNeighbor neighbor = new DbgInfo.DbgNeighbor();
                        int pos = i * 13 + ofs;
                        Util.byte2int(data, pos);
                        Util.byte2HexStr(data, pos + 4, pos + 10);
                        Util.byte2short(data, pos + 10);
                        info.neighbors.add(neighbor);
                    }
                    ofs += 65;
                    byte nodeNum = data[ofs];
                    ofs ++;
                    for (i = 0; (i < nodeNum) && (i * 8 + ofs + 8 <= msgLen); i++) {
                        DbgInfo.DbgVirtualNode node = new DbgInfo.DbgVirtualNode();
                        int pos = i * 8 + ofs;
                        Util.byte2int(data, pos);
                        Util.byte2HexStrInv(data, pos + 4, pos + 8);
                        info.addresses.add(node);
                    }
                    PlLog.w(TAG, "dbg: " + info.deviceName + ", " + info.connected);
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onDbgInfo(info);
                    }
                }
                break;

            case 766: {
                int val = Util.byte2int(data, ofs);

                if (null != dev) {
                    TestLog.writeData(MeshService.test_func, dev.btAddrStr + ", counter:" + val);
                }


                break;
            }

            case 769: {
                ans = data[ofs];
                ofs ++;
                List<Integer> sceneList = new ArrayList<>();
                if((0 == ans) && (32 <= (msgLen - ofs))) {
                    for(i = 0; i < 256; i ++) {
                        if (0 != (data[i / 8 + ofs] & (1 << (i % 8)))) {
                            sceneList.add(i);
                        }
                    }
                }

                PlLog.d(TAG,  "scene reg status:" + ans + ", sceneList:" + sceneList.toString());

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onSceneRegStatus(source.addrType, source.addr, source.unit, ans, sceneList);
                }
                break;
            }

            case 773:
            case 801:
                ans = data[ofs];
                ofs++;
                ofs++;
                PlLog.d(TAG,  "scene store status:" + ans);

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onSceneRegStoreStatus(source.addrType, source.addr, source.unit, ans, data[ofs - 1]);
                }
                break;

            case 777:
                ans = data[ofs];
                ofs++;
                PlLog.d(TAG,  "scene delete status:" + ans);

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onSceneRegDeleteStatus(source.addrType, source.addr, source.unit, ans, data[ofs]);
                }
                break;


            case 782: {

                if (!MeshService.getInstance().getlibCaclStatus()) {
                    if((null != dev)) {
                        UploadStatus.getInstance().notifyStatusChange(dev.btAddrStr, (short) Util.setBit(0, source.unit), false, opCode, param);
                        return;
                    }
                }
                ans = data[ofs];
                ofs ++;
                final int sceneId = data[ofs];
                ofs ++;

                int lightness;
                PlLog.d(TAG, "scene status:" + ans);

                if ((ans == 0) && (null != dev) && (dev.unitInfoList.size() > source.unit)) {
                    dev.unitInfoList.get(source.unit).sceneToggle = (short) sceneId;
                    final int functionId;
                    if(msgLen - ofs > 2) {
                        functionId = Util.byte2short(data, ofs) & 0xffff;
                        ofs += 2;
                        int len = msgLen - ofs;
                        PlLog.d(TAG, "scene status functionId:" + functionId +" " + len);
                        if((2 == functionId) && (len > 0)) {
                            dev.unitInfoList.get(source.unit).onoff = (0 != data[ofs]);
                        } else if((3 == functionId) && (len >= 2)) {
                            lightness = Util.byte2short2int(data, ofs);

                            PlLog.d(TAG, "scene status set level:" + functionId);

                            dev.unitInfoList.get(source.unit).functionId = 3;
                            dev.unitInfoList.get(source.unit).level = (lightness == 0) ? dev.unitInfoList.get(source.unit).level : lightness;
                            dev.unitInfoList.get(source.unit).onoff = (0 != lightness);
                        } else if((4 == functionId) && (len >= 6)) {
                            lightness = Util.byte2short2int(data, ofs);
                            dev.unitInfoList.get(source.unit).functionId = 4;
                            dev.unitInfoList.get(source.unit).ctl.lightness = (lightness == 0)? dev.unitInfoList.get(source.unit).ctl.lightness : lightness;
                            dev.unitInfoList.get(source.unit).onoff = (0 != lightness);
                            ofs += 2;
                            dev.unitInfoList.get(source.unit).ctl.temperature = 0xffff&(Util.byte2short(data, ofs));
                            ofs += 2;
                            dev.unitInfoList.get(source.unit).ctl.deltaUv = 0xffff&(Util.byte2short(data, ofs));
                        } else if((5 == functionId) && (len >= 6)) {
                            lightness = Util.byte2short2int(data, ofs);
                            dev.unitInfoList.get(source.unit).functionId = 5;
                            dev.unitInfoList.get(source.unit).hsl.lightness = (lightness == 0)? dev.unitInfoList.get(source.unit).hsl.lightness : lightness;
                            dev.unitInfoList.get(source.unit).onoff = (0 != lightness);
                            ofs += 2;
                            dev.unitInfoList.get(source.unit).hsl.hue = 0xffff&(Util.byte2short(data, ofs));
                            ofs += 2;
                            dev.unitInfoList.get(source.unit).hsl.saturation = 0xffff&(Util.byte2short(data, ofs));
                        }
                    }
                }
                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onSceneRecallStatus(source.addrType, source.addr, source.unit, ans, 0xff & sceneId);
                }

                break;
            }

            case 790:
                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onAdvancedSceneStatus(source.addrType, source.addr, param);
                }
                break;
            case 810:
                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onAdvancedSceneChanged(source.addrType, source.addr);
                }
                break;

            case 811:
                if ((null != MeshService.getInstance().mCallback) && (2 <= param.length)) {
                    if (0 != param[0]) {
                        MeshService.getInstance().mCallback.onSceneGetStatus(source.addrType, source.addr, source.unit, param[0], param[1] & 0xff, (short) 0, null);
                    } else if (5 <= param.length) {
                        MeshService.getInstance().mCallback.onSceneGetStatus(source.addrType, source.addr, source.unit, param[0], param[1] & 0xff, Util.byte2short(param, 2), Arrays.copyOfRange(param, 4, param.length));
                    }
                }
                break;

            case 812:
                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onSceneGetAll(source.addrType, source.addr, source.unit, param);
                }


                break;

            case 836: {
                if (!MeshService.getInstance().getlibCaclStatus()) {
                    if((null != dev)) {
                        UploadStatus.getInstance().notifyStatusChange(dev.btAddrStr, (short) Util.setBit(0, source.unit), false, opCode, param);
                        return;
                    }

                }
                ans = data[ofs];
                ofs++;

                PlLog.d(TAG, "onoff status:" + ans);

                if ((null != dev) && (dev.unitInfoList.size() > source.unit)) {
                    dev.unitInfoList.get(source.unit).onoff = (ans != 0);
                    dev.unitInfoList.get(source.unit).sceneToggle = -1;

                    if (msgLen - ofs > 2) {
                        final int functionId = Util.byte2short(data, ofs) & 0xffff;
                        ofs += 2;
                        if ((3 == functionId) && (msgLen - ofs >= 2)) {
                            dev.unitInfoList.get(source.unit).functionId = 3;
                            dev.unitInfoList.get(source.unit).level = (1 == ans) ? Util.byte2short2int(data, ofs) : dev.unitInfoList.get(source.unit).level;
                        } else if ((4 == functionId) && (msgLen - ofs >= 6)) {
                            dev.unitInfoList.get(source.unit).functionId = 4;
                            dev.unitInfoList.get(source.unit).ctl.lightness = (1 == ans) ? Util.byte2short2int(data, ofs) : dev.unitInfoList.get(source.unit).ctl.lightness;
                            ofs += 2;
                            dev.unitInfoList.get(source.unit).ctl.temperature = Util.byte2short2int(data, ofs);
                            ofs += 2;
                            dev.unitInfoList.get(source.unit).ctl.deltaUv = Util.byte2short2int(data, ofs);
                        } else if ((5 == functionId) && (msgLen - ofs >= 6)) {
                            dev.unitInfoList.get(source.unit).functionId = 5;
                            dev.unitInfoList.get(source.unit).hsl.lightness = (1 == ans) ? Util.byte2short2int(data, ofs) : dev.unitInfoList.get(source.unit).hsl.lightness;
                            ofs += 2;
                            dev.unitInfoList.get(source.unit).hsl.hue = Util.byte2short2int(data, ofs);
                            ofs += 2;
                            dev.unitInfoList.get(source.unit).hsl.saturation = Util.byte2short2int(data, ofs);
                        }
                    }
                }


                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onOnoffStatus(source.addrType, source.addr, source.unit, ans, null);
                }


                break;
            }

            case 853:
                if(null != MeshService.getInstance().mCallback) {
                    ans = data[ofs];
                    ofs ++;
                    if(4 > msgLen - ofs) {
                        MeshService.getInstance().mCallback.onLightDefaultTransitionTimeChanged(source.addrType, source.addr, ans, 0);
                    } else {
                        MeshService.getInstance().mCallback.onLightDefaultTransitionTimeChanged(source.addrType, source.addr, ans, Util.byte2int(data, ofs));
                    }
                }

                break;

            case 863:
                if (null != param) {
                    if (1 <= param.length) {
                        if (null != MeshService.getInstance().mCallback) {
                            MeshService.getInstance().mCallback.onPowerupStateChanged(source.addrType, source.addr, param[0], Arrays.copyOfRange(param, 1, param.length));
                        }
                    }
                }

                break;

            case 868: {
                if (!MeshService.getInstance().getlibCaclStatus()) {
                    if((null != dev)) {
                        UploadStatus.getInstance().notifyStatusChange(dev.btAddrStr, (short) Util.setBit(0, source.unit), false, opCode, param);
                        return;
                    }

                }
                final int level = Util.byte2short2int(data, ofs);
                ofs += 2;

                PlLog.d(TAG, "level status:" + level);

                if ((null != dev) && (dev.unitInfoList.size() > source.unit)) {
                    dev.unitInfoList.get(source.unit).functionId = 3;
                    dev.unitInfoList.get(source.unit).onoff = (level != 0);
                    dev.unitInfoList.get(source.unit).sceneToggle = -1;
                    dev.unitInfoList.get(source.unit).level = (level == 0) ? dev.unitInfoList.get(source.unit).level : level;

                    if (msgLen - ofs > 0) {

                        if (dev.appId == -3834) {
                            ans = data[ofs];
                            dev.setVendorData("autoMode", "" + ans);
                        }
                    }
                }

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onLevelStatus(source.addrType, source.addr, source.unit, (short) level);
                }

                break;
            }

            case 916: {
                if (!MeshService.getInstance().getlibCaclStatus()) {
                    if((null != dev)) {
                        UploadStatus.getInstance().notifyStatusChange(dev.btAddrStr, (short) Util.setBit(0, source.unit), false, opCode, param);
                        return;
                    }

                }
                final short ctl_lightness = Util.byte2short(data, ofs);
                ofs += 2;
                final short temperature = Util.byte2short(data, ofs);
                ofs += 2;
                final short deltaUv = Util.byte2short(data, ofs);
                ofs += 2;
                if ((null != dev) && (dev.unitInfoList.size() > source.unit)) {
                    dev.unitInfoList.get(source.unit).functionId = 4;
                    dev.unitInfoList.get(source.unit).onoff = (ctl_lightness != 0);
                    dev.unitInfoList.get(source.unit).sceneToggle = -1;

                    dev.unitInfoList.get(source.unit).ctl.lightness = (ctl_lightness == 0) ? dev.unitInfoList.get(source.unit).ctl.lightness : ctl_lightness & 0xffff;
                    dev.unitInfoList.get(source.unit).ctl.temperature =  temperature & 0xffff;
                    dev.unitInfoList.get(source.unit).ctl.deltaUv =  deltaUv & 0xffff;
                    dev.unitInfoList.get(source.unit).level = dev.unitInfoList.get(source.unit).ctl.lightness;

                    if (msgLen - ofs > 0) {

                        if (dev.appId == -3834) {
                            ans = data[ofs];
                            dev.setVendorData("autoMode", "" + ans);
                        }
                    }
                }
                PlLog.d(TAG, "ctl lightness:" + (ctl_lightness & 0xffff) + ",temperature:" + (temperature & 0xffff) + ",delta_uv:" + (deltaUv & 0xffff));

                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onCTLStatus(source.addrType, source.addr, source.unit, ctl_lightness, temperature, deltaUv);
                }

                break;
            }

            case 980: {
                if (!MeshService.getInstance().getlibCaclStatus()) {
                    if((null != dev)) {
                        UploadStatus.getInstance().notifyStatusChange(dev.btAddrStr, (short) Util.setBit(0, source.unit), false, opCode, param);
                        return;
                    }
                }
                final short hsl_lightness = Util.byte2short(data, ofs);
                ofs += 2;
                final short hue = Util.byte2short(data, ofs);
                ofs += 2;
                final short saturation = Util.byte2short(data, ofs);
                ofs += 2;

                if ((null != dev) && (dev.unitInfoList.size() > source.unit)) {
                    dev.unitInfoList.get(source.unit).functionId = 5;
                    dev.unitInfoList.get(source.unit).onoff = (hsl_lightness != 0);
                    dev.unitInfoList.get(source.unit).sceneToggle = -1;

                    dev.unitInfoList.get(source.unit).hsl.lightness = (hsl_lightness == 0) ? dev.unitInfoList.get(source.unit).hsl.lightness : hsl_lightness & 0xffff;
                    dev.unitInfoList.get(source.unit).hsl.hue = hue & 0xffff;
                    dev.unitInfoList.get(source.unit).hsl.saturation = saturation  & 0xffff;
                    dev.unitInfoList.get(source.unit).level = dev.unitInfoList.get(source.unit).hsl.lightness;
                }
                PlLog.d(TAG, "hsl lightness:" + (hsl_lightness & 0xffff) + ",hue:" + (hue & 0xffff) + ",saturation:" + (saturation & 0xffff));


                if ((null != MeshService.getInstance().mCallback) && (0 != source.addrType)) {
                    MeshService.getInstance().mCallback.onHSLStatus(source.addrType, source.addr, source.unit, hsl_lightness, hue, saturation);
                }

                break;
            }

            case 1108:
                ans = data[ofs];
                ofs ++;

                if(4 <= (msgLen - ofs)) {
                    final byte sensorId = data[ofs];
                    ofs ++;

                    final DeviceBean.SensorCadence pcad = new DeviceBean.SensorCadence();

                    final byte sensorOn = data[ofs];
                    ofs ++;

                    final short sensitivity = Util.byte2short(data, ofs);
                    ofs += 2;

                    if(null != dev) {
                        dev.setSensorOnoff(sensorId, source.unit, (sensorOn != 0));
                        dev.setSensorSensitivity(sensorId, source.unit, 0xffff&sensitivity);
                    }

                    if((msgLen - ofs) >= 16) {
                        pcad.publishPeriod = Util.byte2int(data, ofs) & (0xffffffff);
                        ofs += 4;
                        pcad.periodDivisor = Util.byte2short(data, ofs);
                        ofs += 2;
                        pcad.deltaDown = Util.byte2short(data, ofs);
                        ofs += 2;
                        pcad.deltaUp = Util.byte2short(data, ofs);
                        ofs += 2;
                        pcad.minInterval = Util.byte2short(data, ofs);
                        ofs += 2;

                        pcad.fastLow = Util.byte2short(data, ofs);
                        ofs += 2;
                        pcad.fastHigh = Util.byte2short(data, ofs);
                        ofs += 2;

                    }

                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onSensorSettingChanged(source.addrType, source.addr, ans, sensorId, sensorOn, (short) sensitivity, pcad);
                    }
                }

                break;

            case 1116:

                if (null != MeshService.getInstance().mCallback) {
                    sensorDataTlvHandler(source, Util.subBytes(data, ofs, data.length - ofs));
                }
                break;

            case 1121:
                if(20 <= msgLen - ofs) {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onSensorMotionStepSettingChanged(source.addrType, source.addr,
                                data[ofs],
                                data[ofs + 1],
                                0xffff & Util.byte2short(data, ofs + 2),
                                Util.byte2short(data, ofs + 4),
                                0xffff & Util.byte2short(data, ofs + 6),
                                0xffff & Util.byte2short(data, ofs + 8),
                                0xffff & Util.byte2short(data, ofs + 10),
                                0xffff & Util.byte2short(data, ofs + 12),
                                0xffff & Util.byte2short(data, ofs + 14),
                                0xffff & Util.byte2short(data, ofs + 16),
                                0xffff & Util.byte2short(data, ofs + 18));
                    }
                }

                break;

            case 1126:
                if(6 <= msgLen - ofs) {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onSensorLuxTargetChanged(source.addrType, source.addr, data[ofs], data[ofs + 1], 0xffff & Util.byte2short(data, ofs + 2), 0xffff & Util.byte2short(data, ofs + 4));
                    }
                }
                break;

            case 1131: {
                if (132 != (msgLen - ofs)) {
                    PlLog.e(TAG, "ACTIVE_LIMIT len err " + (msgLen - ofs));
                } else {
                    ans = data[ofs];
                    ofs ++;

                    byte num = data[ofs];
                    ofs ++;

                    PlLog.d(TAG, "MOTION_ACTIVE_LIMIT_STATUS:" + ans + ", limitTotalNum: " + num);

                    List<MotionActiveLimit> list = new ArrayList<>();
                    for(i = 0; (i < num) && (ofs + 13 <= msgLen); i ++) {
                        MotionActiveLimit mal = new MotionActiveLimit();
                        mal.type = data[ofs];
                        ofs += 1;
                        mal.luxLimit = Util.byte2short(data, ofs);
                        ofs += 2;
                        System.arraycopy(data, ofs, mal.mac, 0, 6);
                        ofs += 6;
                        mal.startHour = data[ofs];
                        ofs += 1;
                        mal.startMinute = data[ofs];
                        ofs += 1;
                        mal.endHour = data[ofs];
                        ofs += 1;
                        mal.endMinute = data[ofs];
                        ofs += 1;

                        list.add(mal);
                    }

                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onSensorMotionActiveLimit(source.addrType, source.addr, ans, list);
                    }
                }
                break;
            }

            case 1159:
            case 1540:
                break;

            case 1172:
                PlLog.d(TAG, "PL_PROFILE_CORE_OP_TIME_STATUS " + (msgLen - ofs));
                if (null != MeshService.getInstance().mCallback) {
                    if(1 == (msgLen - ofs)) {
                        MeshService.getInstance().mCallback.onTimeStatus(source.addrType, source.addr, data[ofs], 0, 0, 0, 0, 0, 0, 0, 0);
                    } else if(9 <= (msgLen - ofs)) {
                        MeshService.getInstance().mCallback.onTimeStatus(source.addrType,
                                source.addr,
                                data[ofs],
                                Util.byte2short(data, ofs + 1),
                                data[ofs + 3] + 1,
                                data[ofs + 4],
                                data[ofs + 5],
                                data[ofs + 6],
                                data[ofs + 7],
                                data[ofs + 8],
                                (10 <= (msgLen - ofs)) ? data[ofs + 9] : 0);
                    }
                }

                break;

            case 1178:
                PlLog.d(TAG, "time sync"
                        + Util.byte2short(data, ofs)
                        + "-" + (data[ofs + 2] + 1)
                        + "-" + data[ofs + 3]
                        + " " + data[ofs + 4]
                        + ":" + data[ofs + 5]
                        + ":" + data[ofs + 6]);

                break;

            case 1179:
                // the device asks for the time: send it the current local time
                if(null != dev) {
                    MeshService.getInstance().timeSet(dev.vAddr, 0, Calendar.getInstance(), (byte) (Util.getTimeZone()), (byte) 0x00);
                }
                break;

            case 1223:
                if(null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onScheduleStatus(source.addrType, source.addr, data[ofs]);
                }

                break;
            case 1224:
            case 1225: {
                if (16*10 != (msgLen - ofs)) {
                    PlLog.e(TAG, "SCHEDULE_LIST len err " + (msgLen - ofs));
                } else {

                    List<ScheduleParameter> list = new ArrayList<>();
                    for(i = 0; i < 10; i ++) {
                        ScheduleParameter sp = new ScheduleParameter();
                        sp.onoff = data[i*16 + ofs];
                        sp.scheduleType = data[i*16 + ofs + 1];
                        sp.dayOfWeek = data[i*16 + ofs + 2];
                        sp.hour = data[i*16 + ofs + 3];
                        sp.minute = data[i*16 + ofs + 4];
                        sp.controlTargetType = data[i*16 + ofs + 5];
                        System.arraycopy(data, i * 16 + ofs + 6, sp.controlTarget, 0, 7);
                        sp.action = data[i*16 + ofs + 13];
                        sp.actionPara = data[i*16 + ofs + 14];
                        sp.actionTransitionTIme = data[i*16 + ofs + 15];
                        list.add(sp);


                    PlLog.d(TAG,  i + ", onoff " + sp.onoff + ", schedule_type " + sp.scheduleType + ", dayofweek:" + Integer.toHexString(sp.dayOfWeek & 0xff) +  ", time:" + sp.hour + ":" + sp.minute);
                    PlLog.d(TAG, "control_type " + sp.controlTargetType + ", target:" + Util.byte2HexStr(list.get(i).controlTarget) + ", action:" + sp.action + " " + sp.actionPara + ", transition:" + list.get(i).actionTransitionTIme);

                    }

                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onScheduleList(source.addrType, source.addr, (opCode == 1224) ? 0 : 1, list);
                    }
                }
                break;
            }

            case 1268: {
                ans = data[ofs];
                ofs ++;
                if (0 == (msgLen - ofs)) {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onAstroStatus(source.addrType, source.addr, ans, (byte) 0, (byte) 0, 0.0F, 0.0F, (byte) 0);
                    }
                    break;
                }

                PlLog.d(TAG, "astro status " + data[ofs] + ", " + data[ofs + 1] + ", " + Util.byte2float(data, ofs + 2) + ", " + Util.byte2float(data, ofs + 6) + ", " + data[ofs + 10]);

                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onAstroStatus(source.addrType, source.addr, ans, data[ofs], data[ofs + 1], Util.byte2float(data, ofs + 2), Util.byte2float(data, ofs + 6), data[ofs + 10]);
                }

                break;
            }

            case 1273: {
                List<DeviceBean.AstroClock> list = new ArrayList<>();
                byte type = data[ofs];
                ofs ++;
                if(0 == (msgLen - ofs)) {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onAstroRegStatus(source.addrType, source.addr, type, null);
                    }
                    break;
                }
                byte num = data[ofs];
                ofs ++;
                for (i = 0; i < num; i++) {
                    DeviceBean.AstroClock ac = new DeviceBean.AstroClock();
                    if ((msgLen - ofs) >= 11) {
                        ac.index = data[ofs];
                        ofs++;
                        ac.offsetMinute = Util.byte2short(data, ofs);
                        ofs += 2;
                        ac.funcId = Util.byte2short(data, ofs);
                        ofs += 2;
                        System.arraycopy(data, ofs, ac.funcPara, 0, 6);
                        ofs += 6;
                        list.add(ac);
                    }
                }

                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onAstroRegStatus(source.addrType, source.addr, type, list);
                }

                break;
            }

            case 1280:
                if((13 == param.length) && (null != MeshService.getInstance().mCallback)) {
                    MeshService.getInstance().mCallback.onDayNightStatus(source.addrType, source.addr, param[0], Util.byte2short2int(param, 1), Util.byte2short2int(param, 3), Util.byte2short2int(param, 5), Util.byte2short2int(param, 7), Util.byte2short2int(param, 9), Util.byte2short2int(param, 11));
                }
                break;
            case 1285:
                if((15 == param.length) && (null != MeshService.getInstance().mCallback)) {
                    MeshService.getInstance().mCallback.onDynamicStatus(source.addrType, source.addr, param[0], param[1], param[2], Util.byte2short2int(param, 3), Util.byte2short2int(param, 5), Util.byte2short2int(param, 7),
                             Util.byte2short2int(param, 9), Util.byte2short2int(param, 11), Util.byte2short2int(param, 13));
                }
                break;

            case 1348: {
                ans = data[ofs];
                ofs ++;
                int len = msgLen - ofs;
                if((0 == len) || (1 == len)) {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onClientControlTargetStatus(source.addrType, source.addr, ans, (byte) 1, null);
                    }
                } else {
                    if (8 <= len) {
                        byte ctrlType = data[ofs];
                        byte ctrlTarget[] = new byte[7];
                        System.arraycopy(data, ofs + 1, ctrlTarget, 0, 7);

                        PlLog.d(TAG, "CONTROL_TARGET_STATUS " + ctrlType + ", " + Util.byte2HexStr(ctrlTarget));

                        if (null != MeshService.getInstance().mCallback) {
                            MeshService.getInstance().mCallback.onClientControlTargetStatus(source.addrType, source.addr, ans, ctrlType, ctrlTarget);
                        }
                    }
                }

                break;
            }

            case 1473:
                if ((null != param) && (12 <= param.length)) {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onIpSettingGet(source.addrType, source.addr, param);
                    }
                }

                break;
            case 1476:
                if ((null != param) && (1 <= param.length)) {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onIpSetStatus(source.addrType, source.addr, param[0]);
                    }
                }

                break;
            case 1478:
                if ((null != param) && (14 <= param.length)) {
                    if (null != MeshService.getInstance().mCallback) {
                        MeshService.getInstance().mCallback.onIpCurrentGet(source.addrType, source.addr, param);
                    }
                }

                break;

            case 1545:
                if((null != MeshService.getInstance().mCallback) && (null != param) && (3 <= param.length)) {
                    MeshService.getInstance().mCallback.onLightModeRunningStatus(source.addrType, source.addr, param[0], param[1], param[2]);
                }

                break;

            default:
                PlLog.d(TAG, "unknow op 0x" + Integer.toHexString(opCode & 0xffff));
                break;
        }
        if (MeshService.getInstance().getlibCaclStatus()) {
            MeshStatusHandler.getInstance().handleStatus(dstBtAddr, crtMeshAddr, segMsg, opCode, param);
        } else {
            UploadStatus.getInstance().notifyStatusChange(dstBtAddr, crtMeshAddr, segMsg, opCode, param);
        }
    }
	
    public String timeStamp2Date(long timestamp) {
        long time = timestamp*1000;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(time);
        return sdf.format(date);
    } 
    
    public void oneCmdMultiDevicesHandler(byte[] srcData, boolean fromDirect)
    {
    	final int CONTROL_MODE_TLV_TYPE_SRC = 0;
    	final int CONTROL_MODE_TLV_TYPE_DSTS = 2;
    	final int CONTROL_MODE_TLV_TYPE_DSTG = 3;	
    	final int CONTROL_MODE_TLV_TYPE_DSTCHAN = 8;
    	 
    	int pos = 0, tlvLen;
    	PacketSource packetSrc = new PacketSource();

    	PlLog.d("MeshFunc", "oneCmdMultiDevicesHandler " + Util.byte2HexStr(srcData));

    	// parse source address
    	if (srcData.length < 2)
    	{
    		PlLog.d("MeshFunc", "CONTROL_MODE_TLV_TYPE_SRC err len " + srcData.length);
    		return;
    	}
    	tlvLen = (0x00FF & srcData[pos++]);
    	
    	if (srcData[pos] != CONTROL_MODE_TLV_TYPE_SRC || 3 > tlvLen || tlvLen - 3 > packetSrc.addr.length || (srcData.length - 1) < tlvLen)
    	{
    		PlLog.d("MeshFunc", "CONTROL_MODE_TLV_TYPE_SRC err type " + srcData[pos] + ", len " + tlvLen);
    		return;
    	}
    	
    	pos++;
        
    	packetSrc.unit = srcData[pos++];
    	packetSrc.addrType = srcData[pos++]; 
    	int i = 0;
    	while(i < tlvLen - 3)
    		packetSrc.addr[i++] = srcData[pos++]; 
 	
    	PlLog.d("MeshFunc", "src " + packetSrc.unit + ", " + packetSrc.addrType + ", " + Util.byte2HexStr(packetSrc.addr));
    	
    	// parse values
    	if (2 > srcData.length - pos)
    	{
    		PlLog.d("MeshFunc", "CONTROL_MODE_TLV_TYPE_DATA err len " + (srcData.length - pos));
    		return;
    	}
    	tlvLen = (0x00FF & srcData[pos++]);
    	
    	if (6 == srcData[pos])
    	{
    		if (3 > srcData.length - pos || tlvLen + 2 > srcData.length - pos)
    		{
    			PlLog.d("MeshFunc", "lux err len " + tlvLen);
    			return;
    		}
    		int temps = Util.byte2short(srcData, ++pos);
        	PlLog.d("MeshFunc", "lux " + temps);
        	tlvLen--;
        	pos = pos + tlvLen;
        	tlvLen = (0x00FF & srcData[pos++]);
    	}
   	
    	if (1 != srcData[pos] || 2 > tlvLen || (srcData.length - ++pos)< tlvLen - 1)
    	{
    		PlLog.d("MeshFunc", "CONTROL_MODE_TLV_TYPE_DATA err len " + tlvLen);
    		return;
    	}
     	    	
    	byte[] valBuf = Arrays.copyOfRange(srcData, pos, pos + tlvLen - 1);
    	pos = pos + tlvLen - 1;
    	PlLog.d("MeshFunc", "cmd " + Util.byte2HexStr(valBuf));
    	if(valBuf.length >= 2)
    	{
        	int cmd = Util.byte2short(valBuf, 0);
        	if(836 == cmd || 868 == cmd || 916 == cmd || 980 == cmd || 782 == cmd)
        	{
            	handleStatus(packetSrc, (short)0, valBuf, (short)valBuf.length, false, (short)0, "");
        	}
        }
 	
    	boolean broadcast = false;
    	while (true)
    	{    		
    		if(3 > srcData.length - pos)
    			break;
    		tlvLen = (0x00FF & srcData[pos++]);
    		if(tlvLen - 1> srcData.length - pos)
    			break;
    	
    		
    		if (tlvLen - 1 > srcData.length - pos - 1)
    			break;
    		if (CONTROL_MODE_TLV_TYPE_DSTS == srcData[pos++] && 0 == (tlvLen - 1) % 8)
    		{
            	// each entry: 6 byte mac address followed by a 2 byte uid
            	int number = (tlvLen - 1) / 8;
            	for(i = 0; i < number; i++)
            	{
           		 broadcast = Util.byte_equal(MeshService.broadcast_mac_addr, srcData, pos + i * 8, 6);
           		 handleStatus(packetSrc, (short)0, valBuf, (short)valBuf.length, broadcast,
           				 Util.byte2short(srcData, pos + i*8 + 6), Util.byte2BtAddr(srcData, pos + i*8, pos + i*8 + 6));
                } 
        	}
        	else if (CONTROL_MODE_TLV_TYPE_DSTG == srcData[pos-1])
        	{
            	List<Integer> groupList = new ArrayList<Integer>();
            	for(i = 0; i < tlvLen - 1; i++)
            		groupList.add(Integer.valueOf(srcData[pos + i]&0x000000ff));
            	PlLog.d("MeshFunc", "one cmd multi groups: " + groupList.toString());
            	
            	//group msg dispatch
            	dispatchGroupMsg(packetSrc, groupList, (short)0, valBuf, (short)valBuf.length);
        	}
        	else if(CONTROL_MODE_TLV_TYPE_DSTCHAN == srcData[pos - 1] && 0 == (tlvLen - 1) % 2)
        	{
        		for(i = 0; i < (tlvLen - 1) / 2; i++)
        		{
        			PlLog.d("MeshFunc", "[" + (0x00FF & srcData[pos + i*2]) + "] onoff: " + (0x00FF & srcData[pos + i*2 + 1]));
        		}
        	}
        	pos = pos + tlvLen -1;
    	}	
    }
  
    public void multiCmdMultiDevicesHandler(byte[] srcData, boolean fromDirect)
    {
    	final int CONTROL_MODE_TLV_TYPE_SRC = 0;
    	final int CONTROL_MODE_TLV_TYPE_DSTMS = 4;
    	final int CONTROL_MODE_TLV_TYPE_DSTMG = 5;
    	final int CONTROL_MODE_TLV_TYPE_DSTCHAN = 8;
 
    	int pos = 0, tlvLen;
    	PacketSource packetSrc = new PacketSource();

    	PlLog.d("MeshFunc", "multiCmdMultiDevicesHandler " + Util.byte2HexStr(srcData));

    	// parse source address
    	if (srcData.length < 2)
    	{
    		PlLog.d("MeshFunc", "CONTROL_MODE_TLV_TYPE_SRC err len " + srcData.length);
    		return;
    	}
    	tlvLen = (0x00FF & srcData[pos++]);
    	
    	if (srcData[pos] != CONTROL_MODE_TLV_TYPE_SRC || 3 > tlvLen || tlvLen - 3 > packetSrc.addr.length || (srcData.length - 1) < tlvLen)
    	{
    		PlLog.d("MeshFunc", "CONTROL_MODE_TLV_TYPE_SRC err type " + srcData[pos] + ", len " + tlvLen);
    		return;
    	}
    	
    	pos++;
        
    	packetSrc.unit = srcData[pos++];
    	packetSrc.addrType = srcData[pos++]; 
    	int i = 0;
    	while(i < tlvLen - 3)
    		packetSrc.addr[i++] = srcData[pos++]; 
 	
    	PlLog.d("MeshFunc", "src " + packetSrc.unit + ", " + packetSrc.addrType + ", " + Util.byte2HexStr(packetSrc.addr));
    	  	
    	while (true)
    	{
    		if(3 > srcData.length - pos)
    			break;
    		tlvLen = (0x00FF & srcData[pos++]);
    		if(tlvLen - 1> srcData.length - pos)
    			break;
    		     		
        	if (tlvLen - 1 > srcData.length - pos - 1)
        		break;
        	if (CONTROL_MODE_TLV_TYPE_DSTMS == srcData[pos++])
        	{
        		if(10 <= tlvLen - 1)
        		{
            		byte[] valBuf = Arrays.copyOfRange(srcData, pos + 8, pos + tlvLen - 1);
            		handleStatus(packetSrc, (short)0, valBuf, (short)valBuf.length, false, Util.byte2short(srcData, pos + 6), Util.byte2BtAddr(srcData, pos, pos + 6));
            		PlLog.d("MeshFunc", "multi cmd multi devices: " + Util.byte2BtAddr(srcData, pos, pos + 6) + "," +
            		Util.byte2short(srcData, pos + 6) + ", " + Util.byte2HexStr(valBuf));
        		}
        	}
        	else if (CONTROL_MODE_TLV_TYPE_DSTMG == srcData[pos-1] && 1 < tlvLen)
        	{
            	List<Integer> groupList = new ArrayList<Integer>();
            	groupList.add(Integer.valueOf(srcData[pos]&0x000000ff));
            	byte[] valBuf = Arrays.copyOfRange(srcData, pos + 1, pos + tlvLen - 1);
            	PlLog.d("MeshFunc", valBuf.length + ", multi cmd multi groups: " + groupList.toString() + ", " + Util.byte2HexStr(valBuf));
            	
            	//group msg dispatch
            	dispatchGroupMsg(packetSrc, groupList, (short)0, valBuf, (short)valBuf.length);
        	}
        	else if(CONTROL_MODE_TLV_TYPE_DSTCHAN == srcData[pos - 1] && 0 == (tlvLen - 1) % 2)
        	{
        		for(i = 0; i < (tlvLen - 1) / 2; i++)
        		{
        			PlLog.d("MeshFunc", "[" + (0x00FF & srcData[pos + i*2]) + "] onoff: " + (0x00FF & srcData[pos + i*2 + 1]));
        		}
        	}
        	pos = pos + tlvLen - 1;
    	}	
    }
    
    private boolean handleCtrlFrame(byte[] srcData, short packetLen, short pos, String meshChannelDevAddr)
    {
        PacketSource packetSrc = new PacketSource();

        // fixed layout of a public channel frame in single device control mode
        if (0 == srcData[13])
        {
        	short cmd = Util.byte2short(srcData, 14);
        	packetSrc.addrType = srcData[17]; 
       	               
    		if (2 != packetSrc.addrType && 4 != packetSrc.addrType)
    			return false;
    			        		
    		System.arraycopy(srcData, 18, packetSrc.addr, 0, 6);
    			
    		int statusPos = 24;
      	
    		// address type 4 carries a 2 byte uid after the address
    		if(4 == packetSrc.addrType)
    			statusPos = 26;
    			
           	int statusCmd = Util.byte2short(srcData, statusPos);
          	
          	if(834 == statusCmd || 841 == statusCmd || 866 == statusCmd || 914 == statusCmd || 978 == statusCmd)
          	{
          		handleStatus(packetSrc, (short)statusPos, srcData, packetLen, false, cmd, meshChannelDevAddr);
          		return true;
          	}
        }
    	
    	return false;
    }
    
    public final void dispatchPacket(byte msgType, byte[] srcData, short packetLen, boolean fromDirect)
    {
    	int pos = 0, statusCmd = 0, number;
    	short cmd = 0;
    	byte byteData = 0, meshControlMode = 0;
    	List<Integer> groupList;
        PacketSource packetSrc = new PacketSource();
        String meshChannelDevAddr = "";

       	//public channel frame
        if (1 == msgType)
        {
        	pos = 13;
        	
            meshChannelDevAddr = Util.byte2BtAddr(srcData, 6, 12);

            if (32 != srcData[12])
            {
            	PlLog.d("MeshFunc", "public channel fail " + srcData[12]);
            	return;
            }

            if (!meshChannelDevAddr.equals("FF:FF:FF:FF:FF:FF"))
            {
            	if (!meshChannelDevAddr.equals(MeshService.getInstance().btMac))
            	{
            		if(handleCtrlFrame(srcData, packetLen, (short)pos, meshChannelDevAddr))
            			return;
            	
            		boolean found = false;
                    for (int i = 0; i < MeshService.getInstance().API_get_list().size(); ++i) 
                    {
                        DeviceBean device  = MeshService.getInstance().getDeviceBeanFromList(i);
                        if (device != null) 
                        {
                            if (device.getBtAddrStr().equals(meshChannelDevAddr)) 
                            {
                            	found = true;
                            }
                        }
                    }
                    	
                    if(!found)
                    {
                       	PlLog.d("MeshFunc", "public not found " + meshChannelDevAddr);
        				
                        if (0 == srcData[13])
                        {
                        	packetSrc.addrType = srcData[17]; 
                        	               
                    		if (2 != packetSrc.addrType)
                    			return;
                    			
                    		System.arraycopy(srcData, 18, packetSrc.addr, 0, 6);
                    			
                           	int opCode = Util.byte2short(srcData, 24);
                            if (PL_PROFILE_CORE_OP_SENSOR_DATA_STATUS == opCode)
                            {
                            	int dataLen = packetLen - 26;
                            	if(dataLen > 0)
                            	{
                            		byte[] data = new byte[dataLen];
                            		System.arraycopy(srcData, 26, data, 0, dataLen);
                            		
                                	if (4 == dataLen && 3 == data[0] && 2 == data[1])
                                	{
                                		MeshService.getInstance().mCallback.onSensorDataReceived((byte) 2, packetSrc.addr, data[1], Util.subBytes(data, 2, 2));
                                	}
                                	else
                                	{
                            			MeshService.getInstance().mCallback.onSensorRawDataReceived((byte) 2, packetSrc.addr, data);
                                	}			
                            	}
                            }
                        }
                    }
                    else
                       	PlLog.d("MeshFunc", "public ignore " + meshChannelDevAddr);
                    return;
            	}
            	fromDirect = false;
            }
        }
        else
        	pos = 6;
	
        meshControlMode = srcData[pos++];

        if (0 == meshControlMode)
        {
        	cmd = Util.byte2short(srcData, pos);
        	pos += 2;
        	packetSrc.unit = srcData[pos++];
        	packetSrc.addrType = srcData[pos++];
  	
        	if(1 == packetSrc.addrType)
        	{
    			System.arraycopy(srcData, pos, packetSrc.addr, 0, 4);
    			pos += 4;
    	        handleStatus(packetSrc, (short)pos, srcData, packetLen, fromDirect, cmd, meshChannelDevAddr);
            	return;
        	}
        	else if(2 == packetSrc.addrType)
        	{
    			System.arraycopy(srcData, pos, packetSrc.addr, 0, 6);
    			pos += 6;
    	        handleStatus(packetSrc, (short)pos, srcData, packetLen, fromDirect, cmd, meshChannelDevAddr);
            	return;
        	}
        	else if(3 == packetSrc.addrType)
        	{
    			System.arraycopy(srcData, pos, packetSrc.addr, 0, 4);
    			pos += 4;
    			int uid = Util.byte2short(srcData, pos) & 0xFFFF;
    			PlLog.d("MeshFunc", "src with uid " + uid);
    	        handleStatus(packetSrc, (short)(pos + 2), srcData, packetLen, fromDirect, cmd, meshChannelDevAddr);
            	return;
        	}
        	else if(4 == packetSrc.addrType)
        	{
    			System.arraycopy(srcData, pos, packetSrc.addr, 0, 6);
    			pos += 6;
    			int uid = Util.byte2short(srcData, pos) & 0xFFFF;
    			PlLog.d("MeshFunc", "src with uid " + uid);
    	        handleStatus(packetSrc, (short)(pos + 2), srcData, packetLen, fromDirect, cmd, meshChannelDevAddr);
            	return;
        	}
        	else
        	{
        		PlLog.d("MeshFunc", "packetSrc addrType err: " + packetSrc.addrType);
        		return;
        	}
        }
        else if (1 == meshControlMode)
        {
            number = srcData[pos++] & 0xFF;
        	groupList = new ArrayList<Integer>();
        	for(int i = 0; i < number; i++)
        		groupList.add(Integer.valueOf(srcData[pos++]&0x000000ff));

            packetSrc.unit = srcData[pos++];
        	packetSrc.addrType = srcData[pos++];

        	if(1 == packetSrc.addrType)
        	{
        		System.arraycopy(srcData, pos, packetSrc.addr, 0, 4);
        		pos = pos + 4;
        	}
        	else if(2 == packetSrc.addrType)
        	{
        		System.arraycopy(srcData, pos, packetSrc.addr, 0, 6);
        		pos = pos + 6;
        	}
        	else if(3 == packetSrc.addrType)
        	{
        		System.arraycopy(srcData, pos, packetSrc.addr, 0, 4);
        		pos = pos + 6;
        	}
        	else if(4 == packetSrc.addrType)
        	{
        		System.arraycopy(srcData, pos, packetSrc.addr, 0, 6);
        		pos = pos + 8;
        	}
        	else
        	{
        		PlLog.e("MeshFunc", "group packetSrc addrType err: " + packetSrc.addrType);
        	}
        	//group msg dispatch
        	dispatchGroupMsg(packetSrc, groupList, (short)pos, srcData, packetLen);

        	return;
        }
        else if (2 == meshControlMode)
        {
            int channelId = 0;

            number = srcData[pos++];
            for(int i = 0; i < number; i++)
                channelId = srcData[pos++];

            packetSrc.unit = srcData[pos++];
        	packetSrc.addrType = srcData[pos++];
        	
        	if (2 != packetSrc.addrType)
        		return;
        			
        	PlLog.d("MeshFunc", channelId + " channel addr " + Util.byte2BtAddr(srcData, pos, pos + 6));
    		if(MeshService.getInstance().mCallback != null)
    		{
    			byte[] data = new byte[packetLen - pos - 6];
    			System.arraycopy(srcData, pos + 6, data, 0, data.length);
    			MeshService.getInstance().mCallback.onChannelMsgReceived(Util.byte2BtAddr(srcData, pos, pos + 6), (byte)channelId, data);
    		}
 
        	return;
        }
        else if (3 == meshControlMode)
        {
        	//one command multi devices
        	oneCmdMultiDevicesHandler(Arrays.copyOfRange(srcData, pos, srcData.length), fromDirect);

        	return;
        }
		else if (4 == meshControlMode)
		{
			//multi command multi devices
			multiCmdMultiDevicesHandler(Arrays.copyOfRange(srcData, pos, srcData.length), fromDirect);
		
			return;
		}
		else if (8 == meshControlMode)
		{
			//short control mode
	        if(13 > packetLen - pos)
	        {
        		PlLog.d("MeshFunc", "CONTROL_MODE_SHORT len err " + (packetLen - pos));
	        	return;
	        }

	        byte[] value = new byte[4];
	        String shAddrStr = Util.byte2BtAddr(srcData, pos, (pos = pos + 6));
	        System.arraycopy(srcData, pos, value, 0, 4);
	        pos = pos + 4;
	        byteData = srcData[pos++];
	        statusCmd = Util.byte2short(srcData, (short)(pos));
	        PlLog.d("MeshFunc", MeshService.getInstance().API_get_list().size() + ", CONTROL_MODE_SHORT " + shAddrStr + ", " + Util.byte2HexStr(value) + ", " + byteData + ", " + statusCmd);
	        
	        if(7 == statusCmd)
	        {
	        	for (int j = 0; j < MeshService.getInstance().API_get_list().size(); ++j)
		        {
	        		try
	        		{
	        			if (MeshService.getInstance().API_get_list().get(j).getBtAddrStr().equals(shAddrStr))
	        			{
	        				MeshService.getInstance().API_get_list().get(j).online = true;
	        			}
		            }
		            catch(IndexOutOfBoundsException ex)
		            {
		                PlLog.d("MeshFunc", "set online IndexOutOfBoundsException " + j + ", " + MeshService.getInstance().API_get_list().size());
		            }
		        }
	        	pingStatusAfterHandler(null);
	        	
	    		if(MeshService.getInstance().mCallback != null)
	        	{
	        		MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
	        	}
	        }
        	
			return;
		}
		else
		{
			PlLog.d("MeshFunc", "ignore controlMode " + meshControlMode);
			return;
		}
    }
 
    public void groupDelUnackLocalHandler(short unitList, int groupId)
    {
    	List<DeviceBean> obtainedDevList;
        obtainedDevList = MeshService.getInstance().API_get_list();
            
        for(int j = 0; j < obtainedDevList.size(); j++)
        {
            for(int i = 0; i < obtainedDevList.get(j).unitInfoList.size(); i++)
            {
            	int index = obtainedDevList.get(j).unitInfoList.get(i).groupList.indexOf(Integer.valueOf(groupId)); 
        		   if(Util.isBitSet(unitList, i)  && -1 != index)
                   {
            	       obtainedDevList.get(j).unitInfoList.get(i).groupList.remove(index);
                   }
            }
        }
    	if(MeshService.getInstance().mCallback != null)
    	{
    		MeshService.getInstance().mCallback.onGroupStatus((byte) 1, null, (byte)0, (byte)groupId, null);
    	}
     }
    
    private static void dispatchGroupMsg(PacketSource src, List<Integer> groupList, short pos, byte[] data, short packetLen)
    {
   	    short cmd = 0;
   	    int tmpLen, i;
        byte[] tmpStatus = null;
        
  	    if (data.length - pos < 2)
  	    {
  	    	PlLog.d("MeshFunc", "group msg len err " + (data.length - pos));
  	    	return;
  	    }
  	    cmd = Util.byte2short(data, pos);
       	pos += 2;

        tmpLen = packetLen - pos;
        if(tmpLen > 0)
        {
            tmpStatus = new byte[tmpLen];
            System.arraycopy(data, pos, tmpStatus, 0, tmpLen);
        }

    	// vendor commands are passed on unparsed
    	if ((cmd & 0xFFFF) >= 0x8000)
    	{
    		if (MeshService.getInstance().mCallback != null)
    		{
    			byte[] valData = new byte[data.length - pos];
    			System.arraycopy(data, pos, valData, 0, valData.length);
    			MeshService.getInstance().mCallback.onVendorDataReceived(src.addrType, src.addr, cmd, valData, groupList);
    		}
    		return;
    	}
    	
        if(!MeshService.getInstance().getlibCaclStatus())
        	UploadStatus.getInstance().notifyGroupsStatusChange(groupList, cmd, tmpStatus);
        else
        {
        	MeshStatusHandler mMeshStatusHandler =MeshStatusHandler.getInstance();

	        switch (cmd)
	        {
                case 779:
	            case 780:
	            case 783:
	            case 784:
	            	mMeshStatusHandler.handleMultiControl(groupList, (short)10, tmpStatus);
	            	break;
	            case 833:
                case 834:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)0, tmpStatus);
                	break;
                case 837:
                case 838:
                case 846:
                case 847:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)1, null);
                	break;
                case 840:
                case 841:
                	if(null != tmpStatus && tmpStatus.length > 0 && 1 == tmpStatus[0]
                			&& null != groupList && groupList.size() > 0 && MeshService.getInstance().mCallback != null)
                	{
                        byte[] resultGroupIds = new byte[groupList.size()];
                        for (i = 0; i < groupList.size(); i++)
                        {
                            resultGroupIds[i] = (byte)(groupList.get(i).intValue());
                        }
                    	MeshService.getInstance().mCallback.onAutoOn(2, resultGroupIds);
                    }
                	else
                	{
                		mMeshStatusHandler.handleMultiControl(groupList, (short)0, tmpStatus);
                	}
                	break;
                case 843:
                case 844:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)11, null);
                	break;
                case 865:
                case 866:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)2, tmpStatus);
                	break;
	            case 869:
	            case 870:
	            	mMeshStatusHandler.handleMultiControl(groupList, (short)5, tmpStatus);
	            	break;
	            case 872:
                case 873:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)6, tmpStatus);
                	break;
	            case 913:
                case 914:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)3, tmpStatus);
                	break;
	            case 923:
                case 924:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)7, tmpStatus);
                	break;
	            case 926:
                case 927:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)8, tmpStatus);
                	break;
	            case 935:
                case 936:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)9, tmpStatus);
                	break;
	            case 977:
                case 978:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)4, tmpStatus);
                	break;
	            default:
	                PlLog.d("HandleStatus", "group msg unHandled");
	                break;
	        }
        }

    	if(1116 == cmd && null != tmpStatus && MeshService.getInstance().mCallback != null)
    	{
            if(4 == tmpStatus.length && 3 == tmpStatus[0] && 2 == tmpStatus[1])
            {
            	MeshService.getInstance().mCallback.onSensorDataReceived(src.addrType, src.addr, tmpStatus[1], Util.subBytes(tmpStatus, 2, 2));
            }
            else
            {
            	MeshService.getInstance().mCallback.onSensorRawDataReceived(src.addrType, src.addr, tmpStatus);
            }
    	}
    	else
    		PlLog.d("MeshFunc", "group msg unHandled");
    }
    
    public List<Integer> getUnitControlList(short unitList)
    {
    	List<Integer> list = new ArrayList<Integer>();
    	for(int i = 0; i < 16; i++)
    	{
    		int x = 1 << i;
    		if((unitList & x) != 0)
    			list.add(Integer.valueOf(i));
    	}
    	
    	return list;
    }
    
    public void testCounterClear(byte[] dst_addr, boolean viaBtMac)
    {
        byte[] msg = new byte[200 + 7];
        ArrayList<Integer> listForUnit = new ArrayList<Integer>();
        listForUnit.add(Integer.valueOf(0));
        short msgsize = buildUnitControlPacket(msg, unitListToMask(listForUnit), (byte)0, (byte)1, MeshService.own_vAddr, (short) 0x02F9, null, (short)0);
        if (msgsize > 0)
        {
            if (false == viaBtMac)
    			 MeshService.getInstance().API_send_profile_data(dst_addr, msg, msgsize);
            else
            	 MeshService.getInstance().API_send_btmac_profile_data(dst_addr, msg, msgsize);
        }
    }

    public void testCounterAdd(byte[] dstAddr, byte[] testData, boolean viaBtMac) {
        // Fixed 207-byte buffer. buildUnitControlPacket writes into it, and the returned length is
        // passed along with it to the send call.
        byte[] payload = new byte[207];
        ArrayList<Integer> uList = new ArrayList<>();
        uList.add(0);
        // testData.length is read here, so testData must not be null.
        short plLength = buildUnitControlPacket(payload, unitListToMask(uList), (byte)0, (byte)0x1, MeshService.own_vAddr, (short)0x02fc, testData, (short)testData.length);

        if (plLength > 0) {
            // viaBtMac picks which send API receives dstAddr. The payload is the same either way.
            if (!viaBtMac) {
                MeshService.getInstance().API_send_profile_data(dstAddr, payload, plLength);
            } else {
                MeshService.getInstance().API_send_btmac_profile_data(dstAddr, payload, plLength);
            }
        }
    }

    public void testCounterGet(byte[] addr, boolean viaBtMac) {
        byte[] payload = new byte[207];
        ArrayList<Integer> uList = new ArrayList<>();
        uList.add(0);
        short plLength = buildUnitControlPacket(payload, unitListToMask(uList), (byte)0, (byte)0x1, MeshService.own_vAddr, (short)0x02fa, null, (short)0);
        if (plLength > 0) {
            if (!viaBtMac) {
                MeshService.getInstance().API_send_profile_data(addr, payload, plLength);
            } else {
                MeshService.getInstance().API_send_btmac_profile_data(addr, payload, plLength);
            }
        }
    }

    public void dbgClear(byte[] addr) {
        sendProfileFrame(addr, (short)1, (short)0x02f6, null, 0, false, 0);
    }

    public void dbgGet(byte[] addr) {
        sendProfileFrame(addr, (short)1, (short)0x02f7, null, 0, false, 0);
    }

    public void getIpInfo(byte[] addr) {
        sendProfileFrame(addr, (short)1, (short)0x05c5, null, 0, false, 0);
    }

    public void getIpSetting(byte[] addr) {
        sendProfileFrame(addr, (short)1, (short)0x05c0, null, 0, false, 0);
    }

    public void setIpDHCP(byte[] addr, byte willDHCP) {
        if (0 == willDHCP) {
            sendProfileFrame(addr, (short)1, (short)0x05c3, null, 0, false, 0);
        } else {
            byte buff[] = new byte[1];
            buff[0] = willDHCP;
            sendProfileFrame(addr, (short)1, (short)0x05c3, buff, 1, false, 0);
        }
    }

    public void setIpStatic(byte[] addr, byte[] payLoad, byte willDHCP) {
        if (null == payLoad) {
            return;
        }

        // the static settings must be exactly 12 bytes
        if (12 != payLoad.length) {
            return;
        }

        if (0 == willDHCP) {
            sendProfileFrame(addr, (short)1, (short)0x05c2, payLoad, payLoad.length, false, 0);
        } else {
            // settings followed by the DHCP flag byte
            byte buff[] = new byte[13];
            System.arraycopy(payLoad, 0, buff, 0, 12);
            buff[12] = willDHCP;
            sendProfileFrame(addr, (short)1, (short)0x05c2, buff, buff.length, false, 0);
        }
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

    /**
     * pair starts as two null slots. sendConditionSet rejects the condition until both are filled.
     */
    public static class ConditionParameter
    {
        public IfPairParameter[] pair = new IfPairParameter[2];
        public byte andOr = 0;
    }
}
