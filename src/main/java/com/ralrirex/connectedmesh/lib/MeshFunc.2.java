package com.ralrirex.connectedmesh.lib;

// This file is an excerpt of a larger class. It holds the constant definitions for profile
// operation codes, function identifiers, channels, schedule types, sensor properties, source
// address kinds and time sync types.
public class MeshFunc {
    private static final String TAG = "MeshFunc";

    /**
     * Java's short is signed, so 0x8000 only fits with the cast. Its value is -32768. An opcode
     * read as an unsigned 16-bit number into an int is 32768 and will not equal this constant
     * unless both sides are masked with & 0xFFFF first.
     */
    public final static short PL_PROFILE_CORE_OP_VENDOR_START                   = (short)0x8000;
    /**
     * This response code (0x05C4) stands apart from the other numbered blocks in this class.
     */
    public final static short PL_PROFILE_CORE_OP_GATEWAY_SET_IP_INFO_RESP       = (short)0x05C4;

    /* level相关 */
    public final static short PL_PROFILE_CORE_OP_LEVEL_GET                      = (short)0x0360;
    /**
     * Every set-type opcode in this class is followed by its _UNACK form at +1 and its _ACKALL
     * form at +2, as in 0x0361, 0x0362 and 0x0363. Keep each triple contiguous when adding one.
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
    /**
     * The level-only codes restart at 0x038C rather than following TOGGLE_ACKALL at 0x036A.
     */
    public final static short PL_PROFILE_CORE_OP_LEVEL_ONLY_SET                 = (short)0x038C;
    public final static short PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_UNACK           = (short)0x038D;
    public final static short PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_ACKALL          = (short)0x038E;

    /* onoff相关 */
    public final static short PL_PROFILE_CORE_OP_ONOFF_GET                      = (short)0x0340;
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
    /**
     * The power-up state codes (0x035B to 0x035F) are declared here, but they sit numerically
     * after the level-range codes (0x0356 to 0x035A) declared below. The declaration order does
     * not follow the value order.
     */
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
    /**
     * These lightness-range codes (0x004B to 0x004F) are grouped with onoff. They lie far below
     * the 0x0340 onoff block, so a range check on 0x0340 to 0x035F will not match them.
     */
    public final static short PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_GET            = (short)0x004B;
    public final static short PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET            = (short)0x004C;
    public final static short PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_UNACK      = (short)0x004D;
    public final static short PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_ACKALL     = (short)0x004E;
    public final static short PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_STATUS         = (short)0x004F;

    /* scene */
    public final static short PL_PROFILE_CORE_OP_SCENE_REGISTER_GET             = (short)0x0300;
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
     * These decimal values carry on the hex numbering of HSL_GET. 977 is 0x03D1, 990 is 0x03DE,
     * 996 is 0x03E4, 999 is 0x03E7 and 1004 is 0x03EC. Check for collisions in hex when adding
     * codes here.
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

    /**
     * These values follow on from the sensor opcode numbering. NONE is 0x0471, not 0, so a zero
     * value does not stand for "no function" here.
     */
    public static final short PL_PROFILE_CORE_OP_SENSOR_DATA_FUNC_ONOFF = 0x046C;
    public static final short PL_PROFILE_CORE_OP_SENSOR_DATA_FUNC_LEVEL = 0x046D;
    public static final short PL_PROFILE_CORE_OP_SENSOR_DATA_FUNC_CTL   = 0x046E;
    public static final short PL_PROFILE_CORE_OP_SENSOR_DATA_FUNC_HSL   = 0x046F;
    public static final short PL_PROFILE_CORE_OP_SENSOR_DATA_FUNC_SCENE = 0x0470;
    public static final short PL_PROFILE_CORE_OP_SENSOR_DATA_FUNC_NONE  = 0x0471;

    /**
     * The cadence codes start at 0x0480 and form the usual SET, _UNACK and _ACKALL triple. No GET
     * or STATUS code is defined next to them.
     */
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_CADENCE_SET          = 0x0480;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_CADENCE_SET_UNACK    = 0x0481;
    public static final short PL_PROFILE_CORE_OP_SENSOR_SETTING_CADENCE_SET_ACKALL    = 0x0482;

    public final static short PL_PROFILE_CORE_OP_LIGHT_MODE_CFG_GET = (short)0x0600;
    /**
     * 1537 is 0x0601, so the light-mode codes run from 0x0600 to 0x0609 without gaps.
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
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_SET                = 0x04C1;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_SET_UNACK          = 0x04C2;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_SET_ACKALL         = 0x04C3;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_DEL                = 0x04C4;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_DEL_UNACK          = 0x04C5;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_DEL_ACKALL         = 0x04C6;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_STATUS             = 0x04C7;
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_LIST               = 0x04C8;
    /**
     * LIST2 takes the next value after LIST, at the end of the 0x04C0 schedule block.
     */
    public static final short PL_PROFILE_CORE_OP_SCHEDULE_LIST2              = 0x04C9;


    /**
     * 0x0329 sits inside the scene numbering, between SCENE_EXIT (0x0328) and SCENE_GET_RESULT
     * (0x032B). Treat it as taken when assigning new scene codes.
     */
    public final static short PL_PROFILE_CORE_OP_GET_ADVANCED_SCENE_CHANGED = (short)0x0329;

    /**
     * Function ids run from 0 to 12 in single steps, and 0 marks an invalid id. Vendor ids start
     * at 0x8000, far above that range.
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
     * This is an int, so it holds 32768. The opcode VENDOR_START above holds -32768 as a short.
     * They share the bit pattern 0x8000 but compare unequal once widened to int, so do not compare
     * one against the other directly.
     */
    public final static int PL_PROFILE_FUNCTION_ID_VENDOR_START = 0x8000;

    /**
     * The source address kinds take the values 0x00 to 0x05. 0x00 stands for no source address.
     */
    public final static byte SOURCE_ADDRESS_NONE = 0x00;
    public final static byte SOURCE_ADDRESS_VIRTUAL = 0x01;
    public final static byte SOURCE_ADDRESS_PUBLIC = 0x02;
    public final static byte SOURCE_ADDRESS_VIRTUAL_WITH_UID = 0x03;
    public final static byte SOURCE_ADDRESS_PUBLIC_WITH_UID = 0x04;
    public final static byte SOURCE_ADDRESS_GROUP = 0x05;

    /**
     * Channel 0 and channel -1 (0xFF) are the two ends of the byte range, so they can never
     * collide with each other.
     */
    public final static byte REMOTE_CHANNEL = (byte)0;
    /**
     * As an unsigned byte on the wire this is 0xFF. It reads as -1 in Java, so take the & 0xFF of
     * a received byte before comparing it with this constant.
     */
    public final static byte SENSOR_CHANNEL = (byte)-1;

    /**
     * -1 as a short is 0xFFFF when seen as an unsigned 16-bit value. A stored toggle value equal
     * to this constant means none has been set yet.
     */
    public final static short SCENE_TOGGLE_INIT = (short)-1;

    /**
     * The time sync types take the values 0x00 to 0x02, and 0x00 stands for no sync.
     */
    public final static byte TIME_SYNC_TYPE_NONE = (byte)0x00;
    public final static byte TIME_SYNC_TYPE_PERIOD = (byte)0x01;
    public final static byte TIME_SYNC_TYPE_SCHEDULE = (byte)0x02;

    // 传感器类型定义
    public final static byte SENSOR_PROPERTY_MOTION = (byte)0x01;// 感应器类型为人体
    public final static byte SENSOR_PROPERTY_LUMINANCE = (byte)0x02;// 感应器类型为光强度

    /**
     * The schedule types start at 0x01, so a zero byte matches none of them.
     */
    public final static byte SCHEDULE_TYPE_ONCE = (byte)0x01;
    public final static byte SCHEDULE_TYPE_REPEAT_MONTH = (byte)0x02;
    public final static byte SCHEDULE_TYPE_REPEAT_WEEK = (byte)0x03;
    public final static byte SCHEDULE_TYPE_REPEAT_DAY = (byte)0x04;

}
