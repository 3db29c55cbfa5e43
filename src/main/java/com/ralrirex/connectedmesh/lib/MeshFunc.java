package com.ralrirex.connectedmesh.lib;

/**
 * Every member is a compile-time constant, so Java copies the value into each class that uses it.
 * After changing a value, rebuild every caller, or it keeps sending the old number.
 */
public class MeshFunc {

    public final static byte ACK_TYPE_NONE = 0;
    public final static byte ACK_TYPE_REMOTE = 1;
    public final static byte ACK_TYPE_ALL = 2;

    // control mode
    public final static byte CONTROL_MODE_UNIT = 0x00;
    public final static byte CONTROL_MODE_GROUP = 0x01;
    public final static byte CONTROL_MODE_CHANNEL = 0x02;
    public final static byte CONTROL_MODE_TLV_ONE_CMD_MULTI_DEVICES = 0x03;
    public final static byte CONTROL_MODE_TLV_MULTI_CMDS_MULTI_DEVICES = 0x04;
    public final static byte CONTROL_MODE_SEGMENT_PACKETS  =   0x05;
    public final static byte CONTROL_MODE_ONE_UNIT   =   0x06;
    public final static byte CONTROL_MODE_CHANNEL_WITH_UNIT = 0x07;    //given unit and channel to control
    public final static byte CONTROL_MODE_SHORT  =   0x08;
    /**
     * Same cast as the top ping types: stored as -1, below the modes 0x00 to 0x08.
     */
    public final static byte CONTROL_MODE_NONE  =   (byte)0xFF;


    public final static byte PHONE_DEFUALT_UNIT    =   0x00;

    // control tlv type
    public final static byte CONTROL_MODE_TLV_TYPE_SRC   = 0x00;
    public final static byte CONTROL_MODE_TLV_TYPE_DATA  = 0x01;
    public final static byte CONTROL_MODE_TLV_TYPE_DEVICES = 0x02;
    public final static byte CONTROL_MODE_TLV_TYPE_GROUPS = 0x03;
    public final static byte CONTROL_MODE_TLV_TYPE_DEVICE_AND_DATA  = 0x04;
    public final static byte CONTROL_MODE_TLV_TYPE_GROUP_AND_DATA  = 0x05;
    public final static byte CONTROL_MODE_TLV_TYPE_LUX  = 0x06;
    public final static byte CONTROL_MODE_TLV_TYPE_TIME_RANGE  = 0x07;
    public final static byte CONTROL_MODE_TLV_TYPE_GROUPS_ONOFF_STATUS    =   (byte)0x08;

    /**
     * Kept as int because 207 exceeds the signed byte maximum of 127; length arithmetic against it
     * stays in int.
     */
    public final static int   MAX_PACKET_LEN = 207;

    public final static byte DST_ADDRESS_TYPE_VIRTUAL  =   0x00;
    public final static byte DST_ADDRESS_TYPE_PUBLIC  =   0x01;


    public final static int PL_PROFILE_ADDRESS_PUBLIC_LEN = 6;
    public final static int PL_PROFILE_ADDRESS_VIRTUAL_LEN = 4;

    // condition state
    public final static int CONDITION_IF_NONE  =   0;  // no condition
    public final static int CONDITION_IF_SINGLE  =   1;
    public final static int CONDITION_IF_AND  =   2;
    public final static int CONDITION_IF_OR  =   3;
    /**
     * This is 4, one past CONDITION_IF_OR, so the valid states 0 to 3 are exactly those below it.
     */
    public final static int CONDITION_MAX_NUM  =  4;


    // relation
    public final static int CONDITION_SMALLER  =   3;
    /**
     * Relation codes run 1 to 4 but are not declared in value order: bigger 1, bigger-equal 2,
     * smaller 3, smaller-equal 4. No relation uses 0.
     */
    public final static int CONDITION_BIGGER  =   1;
    public final static int CONDITION_SMALLER_EQUAL  =   4;
    public final static int CONDITION_BIGGER_EQUAL  =   2;

    // condition type
    public final static int CONDITION_TYPE_LEVEL   = 1;
    public final static int CONDITION_TYPE_TIME    = 2;

    /** ping status **/
    public final static byte PING_STATUS_TYPE_BASIC    =   (byte)0x00;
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
    /**
     * 0xFD, 0xFE and 0xFF exceed the signed byte maximum of 127, hence the casts; they are stored
     * as -3, -2 and -1. A type read as unsigned (b & 0xFF) gives 253 to 255 and never equals
     * these, so compare byte with byte.
     */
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
     * Opcodes are shorts and every value in this class is below 0x8000, so each stays positive
     * when widened to int. A new one at 0x8000 or above would need a (short) cast and would come
     * out negative. 0x0000 is itself a real opcode, so zero cannot mean "no opcode".
     */
    public final static short    PL_PROFILE_CORE_OP_CONFIG_COMPOS_DATA_STATUS    = 0x0001;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_PING    = 0x0002;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_PING_STATUS    = 0x0003;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_PING_STATUS_TLV    = 0x0004;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_PING_LP    = 0x0005;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_PING_LP_STATUS    = 0x0006;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_PING_STATUS_NO_CHANGE    = 0x0007 ;

    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_GET    = 0x0010 ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_SET    = 0x0011 ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_SET_UNACK    = 0x0012     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_SET_ACKALL    = 0x0013     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS    = 0x0014     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD    = 0x0016     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD_UNACK    = 0x0017     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD_ACKALL    = 0x0018     ;
    /**
     * Declaration order does not follow value order here: 0x0015 is listed after 0x0018. All
     * opcodes in the class are distinct, and a switch with two cases of equal value will not
     * compile, so check the whole class before taking a free number.
     */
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
    /**
     * GET is 0x0069 and STATUS 0x006A, though they are listed the other way round.
     */
    public final static short    PL_PROFILE_CORE_OP_CONFIG_BATTERY_CACHE_STATUS    = 0x006A     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_GET_BATTERY_CACHE    = 0x0069     ;
    /**
     * Storage breaks the usual opcode spacing. SET plus 2 would be 0x0067, which is
     * STORAGE_STATUS, while ack-all is 0x006D, so always take each variant from its own constant,
     * never by offset.
     */
    public final static short    PL_PROFILE_CORE_OP_CONFIG_STORAGE_SET_ACKALL    = 0x006D     ;


    public final static short    PL_PROFILE_CORE_OP_CONFIG_3RD_BTADDR_GET    = 0x006E     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_3RD_BTADDR_SET    = 0x006F     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_3RD_BTADDR_STATUS    = 0x0070     ;

    public final static short    PL_PROFILE_CORE_OP_CONFIG_REMOTE_BEACON    = 0x0071     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_MESH_BEACON_GET    = 0x0072     ;
    /**
     * Status sits between get 0x0072 and set 0x0076 here, so the SET-1 rule for finding GET does
     * not apply to the beacon family.
     */
    public final static short    PL_PROFILE_CORE_OP_CONFIG_MESH_BEACON_STATUS    = 0x0075     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_MESH_BEACON_SET    = 0x0076     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_MESH_BEACON_SET_UNACK    = 0x0077     ;

    public final static short    PL_PROFILE_CORE_OP_CONFIG_RECONFIG_KEEP_SETTING_SET    = 0x0078     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_RECONFIG_KEEP_SETTING_STATUS    = 0x0079     ;

    public final static short    PL_PROFILE_CORE_OP_CONFIG_DBG_CLEAR = 0x02f6     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_DBG_GET = 0x02f7     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_DBG_STATUS = 0x02f8     ;


    public final static short    PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_CLEAR = 0x02f9     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_GET = 0x02fa     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_ADD = 0x02fb     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_ADD_UNACK = 0x02fc     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_ADD_ACKALL = 0x02fd     ;
    public final static short    PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_STATUS = 0x02fe     ;


    // light control msg
    public final static short PL_PROFILE_CORE_OP_CTL_SET   = 0x0391;
    /**
     * Most set families use SET, SET+1 for the unacknowledged form and SET+2 for ack-all, as in
     * 0x0391, 0x0392, 0x0393. The matching GET is often SET-1 (0x0390). The same holds for
     * dynamic, astro, day/night, condition and client target.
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

    public final static byte CLIENT_CONTROL_TARGET_SINGLE = 0x01;
    public final static byte CLIENT_CONTROL_TARGET_MULTI = 0x02;


    public final static byte CLIENT_CONTROL_TYPE_ON = 0x01;
    public final static byte CLIENT_CONTROL_TYPE_OFF = 0x02;
    public final static byte CLIENT_CONTROL_TYPE_ONOFF_TOGGLE = 0x03;
    public final static byte CLIENT_CONTROL_TYPE_SCENE = 0x04;

    // dynamic control msg
    public final static short PL_PROFILE_CORE_OP_DYNAMIC_SET   = 0x0502;
    public final static short PL_PROFILE_CORE_OP_DYNAMIC_SET_UNACK   = 0x0503;
    public final static short PL_PROFILE_CORE_OP_DYNAMIC_SET_ACKALL   = 0x0504;
    public final static short PL_PROFILE_CORE_OP_DYNAMIC_STATUS   = 0x0505;
    public final static short PL_PROFILE_CORE_OP_DYNAMIC_GET   = 0x0501;

    // advanced scene
    public final static short PL_PROFILE_CORE_OP_ADVANCED_SCENE_GET   = 0x0312;
    public final static short PL_PROFILE_CORE_OP_ADVANCED_SCENE_CONTROL_UNACK   = 0x0314;
    public final static short PL_PROFILE_CORE_OP_ADVANCED_SCENE_STATUS   = 0x0316;
    public final static short PL_PROFILE_CORE_OP_ADVANCED_SCENE_CHANGED   = 0x032A;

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

    public final static short PL_PROFILE_CORE_OP_ASTRO_FAST_SET    = 0x04FA ;

    public final static short PL_PROFILE_CORE_OP_ASTRO_FAST_STATUS    = 0x04FB ;

    public final static short PL_PROFILE_CORE_OP_CONDITION_SET    = 0x0484 ;
    public final static short PL_PROFILE_CORE_OP_CONDITION_SET_UNACK=0x0485 ;
    public final static short PL_PROFILE_CORE_OP_CONDITION_SET_ACKALL    = 0x0486 ;
    public final static short PL_PROFILE_CORE_OP_CONDITION_STATUS    = 0x0487 ;
    public final static short PL_PROFILE_CORE_OP_CONDITION_GET    = 0x0483 ;




    // GATEWAY
    public final static short PL_PROFILE_CORE_OP_GATEWAY_GET_IP_SET_INFO = 0x05c0;
    /**
     * Each gateway GET has its _RESP at the next value: 0x05c0 to 0x05c1, and 0x05c5 to 0x05c6.
     */
    public final static short PL_PROFILE_CORE_OP_GATEWAY_IP_SET_INFO_RESP = 0x05c1;
    public final static short PL_PROFILE_CORE_OP_GATEWAY_SET_IP_INFO = 0x05c2;
    public final static short PL_PROFILE_CORE_OP_GATEWAY_SET_DHCP = 0x05c3;
    public final static short PL_PROFILE_CORE_OP_GATEWAY_GET_IP_CURRENT_INFO = 0x05c5;
    public final static short PL_PROFILE_CORE_OP_GATEWAY_IP_CURRENT_INFO_RESP = 0x05c6;

}
