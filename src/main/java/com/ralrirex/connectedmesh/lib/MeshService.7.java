package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Public entry points for mesh commands. Every method first checks isReady() and returns
 * Util.PL_MESH_NOT_JOINED without sending anything. Otherwise it hands the request to MeshFunc and
 * returns Util.PL_OK, which only means the call was made, not that a device answered. Most
 * commands come in two forms. The per-device form passes a mac, a unit mask, a group flag of false
 * and a group id of 0. The group form passes a null mac, a mask of 0, a group flag of true and the
 * group id. Keep that pairing when adding commands.
 */
public class MeshService extends Service {
    private static final String TAG;

    /**
     * Compared with a 4-byte mac in sceneRecall to recognise a broadcast request.
     */
    public static final byte[] broadcast_addr;

    /**
     * Sent in place of broadcast_addr when sceneRecall is given that broadcast address.
     */
    public static final byte[] broadcast_mac_addr;

    public int sensorMotionActiveLimitDel(byte[] mac, int unit_mask, byte[] op_mirror, int sensor_type, byte limit_time) {
        PlLog.d(TAG, "sensorMotionActiveLimitDel " + Util.byte2HexStr(op_mirror));
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // genUnitMask turns the int unit_mask into the short mask that the MeshFunc calls take.
        // The group forms skip it and pass 0.
        short mask = genUnitMask(unit_mask);

        // Only sensor_type, op_mirror and limit_time carry caller values. Every other numeric
        // field goes out as zero, and the third argument is false.
        MeshFunc.getInstance().sensorMotionActiveLimit(mac, mask, false, (byte) sensor_type, (short) 0,
                op_mirror, (byte) 0, (byte) 0, (byte) 0, (byte) 0, limit_time, false, 0);


        return Util.PL_OK;
    }

    /**
     * del sensorMotionActiveLimit for group devices.
     */
    public int sensorMotionActiveLimitDelGroup(byte group, byte[] op_mirror, int sensor_type, byte limit_time) {
        PlLog.d(TAG, group + ", sensorMotionActiveLimitDelGroup " + Util.byte2HexStr(op_mirror));
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // Group form of the same call: null mac, mask 0, and the group as the last argument. Other
        // fields are zeroed as in the device form.
        MeshFunc.getInstance().sensorMotionActiveLimit(null, (short) 0, false, (byte) sensor_type, (short) 0,
                op_mirror, (byte) 0, (byte) 0, (byte) 0, (byte) 0, limit_time, true,
                group);

        return Util.PL_OK;
    }


    /**
     * get sensorMotionActiveLimit.
     */
    public int sensorMotionActiveLimitGet(byte[] mac, int unit_mask) {
        PlLog.d(TAG, "sensorMotionActiveLimitGet ");
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        // Get requests like this one carry no payload: data is null and the length is 0.
        MeshFunc.getInstance().sendCommand(mac, mask, (short) 1127, null,
                0, false, 0);

        return Util.PL_OK;
    }


    public int sensorDataGet(byte[] op_mirror, int unit_mask, byte sensor_type) {
        PlLog.d(TAG, "sensorSettingGet ");
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        // The payload is the single sensor_type byte, with length 1.
        MeshFunc.getInstance().sendCommand(op_mirror, mask, (short) 1115,
                new byte[]{sensor_type}, 1, false, 0);

        return Util.PL_OK;
    }

    public int sensorDataStatus(byte[] op_mirror, int unit_mask, byte[] data) {
        PlLog.d(TAG, "sensorSettingGet ");
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        // With null data nothing is sent, yet the method still returns Util.PL_OK.
        if (data != null) {
            // The whole array is sent, and its length is taken from data.length.
            MeshFunc.getInstance().sendCommand(op_mirror, mask, (short) 1116, data,
                    data.length, false, 0);
        }

        return Util.PL_OK;
    }

    /**
     * set sensor for motion active limit.
     */
    public int sensorMotionStepSettingSet(byte[] mac, int unit_mask, byte sensor_type, short tri1, short tri2, short tri3,
                                          short nor1, short nor2, short nor3, short active_limit,
                                          short limit_set_time, short limit_interval, byte flash_duration) {
        PlLog.d(TAG, "sensorMotionStepSettingSet " + sensor_type + ", " + tri1 + ", " + tri2 + ", " + tri3 + ", " +
                nor1 + ", " + nor2 + ", " + nor3 + ", " + active_limit + ", " + limit_set_time + ", " + limit_interval);
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().sensorMotionStepSettingSet(mac, mask, (byte) sensor_type, tri1, tri2, tri3,
                nor1, nor2, nor3, active_limit, limit_set_time, limit_interval, flash_duration,
                false, 0);

        return Util.PL_OK;
    }

    /**
     * Set sensor for motion active limit to group
     */

    public int sensorMotionStepSettingSetGroup(byte group_id, byte sensor_type, short tri1, short tri2, short tri3,
                                               short nor1, short nor2, short nor3, short active_limit,
                                               short limit_set_time, short limit_interval, byte flash_duration) {
        PlLog.d(TAG, "sensorMotionStepSettingSetGroup " + sensor_type + ", " + tri1 + ", " + tri2 + ", " + tri3 + ", " +
                nor1 + ", " + nor2 + ", " + nor3 + ", " + active_limit + ", " + limit_set_time + ", " + limit_interval);
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // In the group form the group id is the only addressing passed, so the mac is null and the
        // mask is 0.
        MeshFunc.getInstance().sensorMotionStepSettingSet(null, (short) 0, (byte) sensor_type, tri1, tri2, tri3,
                nor1, nor2, nor3, active_limit, limit_set_time, limit_interval, flash_duration,
                true, group_id);

        return Util.PL_OK;
    }

    /**
     * get sensor for motion setting.
     */
    public int sensorMotionStepSettingGet(byte[] mac, int unit_mask) {
        PlLog.d(TAG, "sensorMotionStepSettingGet ");
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().sensorMotionStepSettingGet(mac, mask, false, 0);

        return Util.PL_OK;
    }


    /**
     * get sensor for motion setting for group.
     */
    public int sensorMotionStepSettingGetGroup(byte group_id) {
        PlLog.d(TAG, "sensorMotionStepSettingGetGroup " + group_id);
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // Group read: no mac and no mask, just the group flag and the group id.
        MeshFunc.getInstance().sensorMotionStepSettingGet(null, (short) 0, true, group_id);

        return Util.PL_OK;
    }

    public int sensorLuxSettingSet(byte[] mac, int unit_mask, byte sensor_type, short lux_dwn, short lux_up, byte flash_dur) {
        PlLog.d(TAG, "sensorLuxSettingSet " + sensor_type + ", " + lux_dwn);
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().sensorLuxSettingSet(mac, mask, (byte) sensor_type, lux_dwn, lux_up, flash_dur,
                false, 0);

        return Util.PL_OK;
    }

    /**
     * Set sensor lux value for group
     */

    public int sensorLuxSettingSetGroup(byte group_id, byte sensor_type, short lux_dnw, short lux_up, byte flash_dur) {
        PlLog.d(TAG, "sensorLuxSettingSetGroup " + sensor_type + ", " + lux_dnw);
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // Group form of the lux setting; mac and mask are left out as in the other group forms.
        MeshFunc.getInstance().sensorLuxSettingSet(null, (short) 0, (byte) sensor_type,
                lux_dnw, lux_up, flash_dur, true, group_id);

        return Util.PL_OK;
    }

    public int sensorLuxSettingGet(byte[] mac, int unit_mask) {
        PlLog.d(TAG, "sensorLuxSettingGet ");
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().sendCommand(mac, mask, (short) 1122, null,
                0, false, 0);

        return Util.PL_OK;
    }

    public int timeGet(byte[] mac, int unit_mask) {
        PlLog.d(TAG, "timeGet ");
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().sendCommand(mac, mask, (short) 1168, null, 0, false, 0);

        return Util.PL_OK;
    }

    /**
     * The null check comes before isReady(), so a null calendar returns Util.PL_INPUT_ERR even
     * when the mesh is not joined. It also keeps the toString() in the log line from running on
     * null.
     */
    public int timeSet(byte[] mac, int unitMask, Calendar calendar, byte tz, byte dts) {
        if (calendar == null)
            return Util.PL_INPUT_ERR;
        PlLog.d(TAG, "timeSet " + calendar.toString());
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unitMask);

        // Calendar.MONTH is zero-based and is sent as is, so January goes out as 0. DAY_OF_WEEK
        // runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 sends Sunday as 0 and Saturday as
        // 6. The year is narrowed to a short.
        MeshFunc.getInstance().timeSet(mac, mask, (short) calendar.get(Calendar.YEAR),
                (byte) calendar.get(Calendar.MONTH), (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND), (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1),
                tz, dts, false, 0);

        return Util.PL_OK;
    }

    public int timeSetGroup(byte group_id, Calendar calendar, byte tz, byte dts) {
        if (calendar == null)
            return Util.PL_INPUT_ERR;
        PlLog.d(TAG, "timeSetGroup " + calendar.toString());
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // Same field conversion as timeSet: the zero-based month is sent unchanged and Sunday goes
        // out as 0.
        MeshFunc.getInstance().timeSet(null, (short) 0, (short) calendar.get(Calendar.YEAR),
                (byte) calendar.get(Calendar.MONTH), (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND), (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1),
                tz, dts, true, group_id);

        return Util.PL_OK;
    }


    public int timeSyncSettingSet(byte[] mac, int unit_mask, byte sync_repeat, byte sync_interval,
                                  short sync_sq, byte mcast_retrans, byte report_interval,
                                  byte utc_period, byte sensor_state) {
        PlLog.d(TAG, "timeSyncSettingSet ");
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().timeSyncSettingSet(mac, mask, sync_repeat, sync_interval, sync_sq, mcast_retrans,
                report_interval, utc_period, sensor_state, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Set time sync setting for group
     */
    public int timeSyncSettingGroup(byte group_id, byte sync_repeat, byte sync_interval,
                                    short sync_sq, byte mcast_retrans, byte report_interval,
                                    byte utc_period, byte sensor_state) {
        PlLog.d(TAG, "timeSyncSettingGroup " + group_id);
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().timeSyncSettingSet(null, (short) 0, sync_repeat, sync_interval, sync_sq, mcast_retrans,
                report_interval, utc_period, sensor_state, true, group_id);

        return Util.PL_OK;
    }



    public int scheduleOnoff(byte[] mac, int unit_mask, byte timer_id, byte enabled, byte onoff) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().scheduleOnoff(mac, mask, timer_id, enabled, onoff, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Schedule on or off for group
     */
    public int scheduleOnoffGroup(byte group_id, byte timer_id, byte enabled, byte onoff) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // Group form: addressing comes only from group_id, and the mask is 0.
        MeshFunc.getInstance().scheduleOnoff(null, (short) 0, timer_id, enabled, onoff, true, group_id);

        return Util.PL_OK;
    }


    public int scheduleSet(byte[] mac, int unit_mask, byte time_scheduler_id, byte method, byte year,
                           byte month, byte day, byte minute, byte hour, byte[] dow,
                           byte min_next, byte en_start, byte hour_end, byte min_end) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().scheduleSet(mac, mask, time_scheduler_id, method, year,
                month, day, minute, hour, dow, min_next, en_start, hour_end, min_end, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Set scheduler for group
     */
    public int scheduleSetGroup(byte group_id, byte time_scheduler_id, byte method, byte year,
                                byte month, byte day, byte minute, byte hour, byte[] dow,
                                byte min_next, byte en_start, byte hour_end, byte min_end) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // Group form of scheduleSet, with the same field order as the device form.
        MeshFunc.getInstance().scheduleSet(null, (short) 0, time_scheduler_id, method, year,
                month, day, minute, hour, dow, min_next, en_start, hour_end, min_end, true, group_id);

        return Util.PL_OK;
    }


    public int scheduleDel(byte[] mac, int unit_mask, byte timer_id, byte method) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().scheduleDel(mac, mask, timer_id, method, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Delete a schedule for group
     */
    public int scheduleDelGroup(byte group_id, byte timer_id, byte method) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().scheduleDel(null, (short) 0, timer_id, method, true, group_id);

        return Util.PL_OK;
    }

    public int scheduleGet(byte[] mac, int unit_mask) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().scheduleGet(mac, mask, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Get scheduler for group
     */
    public int scheduleGetGroup(byte group_id) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().scheduleGet(null, (short) 0, true, group_id);

        return Util.PL_OK;
    }


    public int astroSet(byte[] mac, int unit_mask, boolean daylight_save, byte daylight_start_mon,
                        byte daylight_end_mon, float latitude, float longitude, byte gmt_minute, byte gmt_hour) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().astroSet(mac, mask, daylight_save, daylight_start_mon, daylight_end_mon,
                latitude, longitude, gmt_minute, gmt_hour, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Set astronomy settings for group
     */
    public int astroSetGroup(byte group_id, boolean daylight_save, byte daylight_start_mon, byte daylight_end_mon,
                             float latitude, float longitude, byte gmt_minute, byte gmt_hour) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // Group form: latitude and longitude are passed as floats, as in the device form.
        MeshFunc.getInstance().astroSet(null, (short) 0, daylight_save, daylight_start_mon, daylight_end_mon,
                latitude, longitude, gmt_minute, gmt_hour, true, group_id);

        return Util.PL_OK;
    }

    public int astroGet(byte[] mac, int unit_mask) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().sendCommand(mac, mask, (short) 1264, null, 0, false, 0);

        return Util.PL_OK;
    }


    public int astroRegSet(byte[] mac, int unit_mask, List<DeviceBean.AstroClock> astro_clocks, byte astro_disabled) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().astroRegSet(mac, mask, astro_clocks, astro_disabled, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Set astronomical clocks for group
     */
    public int astroRegSetGroup(byte group_id, List<DeviceBean.AstroClock> astro_clocks, byte astro_disabled) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // Group form: the same astro_clocks list and astro_disabled flag are sent to the whole
        // group.
        MeshFunc.getInstance().astroRegSet(null, (short) 0, astro_clocks, astro_disabled, true, group_id);

        return Util.PL_OK;
    }

    public int astroRegGet(byte[] mac, int unit_mask, byte astro_clock_id) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        // The payload is the single astro_clock_id byte, with length 1.
        MeshFunc.getInstance().sendCommand(mac, mask, (short) 1269, new byte[]{astro_clock_id}, 1, false, 0);

        return Util.PL_OK;
    }

    public int dynamicSet(byte[] mac, int unit_mask, boolean enable, byte min_period, byte max_period,
                          int min_tmpr, int max_tmpr, int min_lux_tmpr, int max_lux_tmpr,
                          int fast_jump_tmpr, int fast_jump_applay_sq, byte fast_level) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // isReady() is checked before logging, so a call made while not joined logs nothing.
        PlLog.d(TAG, "dynamic set " + min_period + ", " + max_period + ", " + min_tmpr + ", " +
                max_tmpr + ", " + min_lux_tmpr + ", " + max_lux_tmpr + ", " + fast_jump_tmpr + ", " + fast_jump_applay_sq);

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().dynamicSet(mac, mask, enable, min_period, max_period, min_tmpr, max_tmpr,
                min_lux_tmpr, max_lux_tmpr, fast_jump_tmpr, fast_jump_applay_sq, fast_level,
                false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Set dynamic function for group
     */
    public int dynamicSetGroup(byte group_id, boolean enable, byte min_period, byte max_period,
                               int min_tmpr, int max_tmpr, int min_lux_tmpr, int max_lux_tmpr,
                               int fast_jump_tmpr, int fast_jump_applay_sq, byte fast_level) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().dynamicSet(null, (short) 0, enable, min_period, max_period, min_tmpr,
                max_tmpr, min_lux_tmpr, max_lux_tmpr, fast_jump_tmpr, fast_jump_applay_sq, fast_level,
                true, group_id);

        return Util.PL_OK;
    }



    public int dynamicGet(byte[] mac, int unit_mask) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().sendCommand(mac, mask, (short) 1281, null, 0, false, 0);

        return Util.PL_OK;
    }

    public int dynamicFastSet(byte[] mac, int unit_mask, byte fast_level, byte start_interval) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);
        MeshFunc.getInstance().dynamicFastSet(mac, mask, fast_level, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Dynamic fast set for group
     */
    public int dynamicFastSetGroup(byte group_id, byte fast_level, byte start_interval) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().dynamicFastSet(null, (short) 0, fast_level, true, group_id);

        return Util.PL_OK;
    }


    public int dynamicDayNightSet(byte[] mac, int unit_mask, int ct, int lux, int day_ct, int night_ct,
                                  int day_lux, int night_lux, byte level) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // The log follows the isReady() check, so it only records calls that are actually sent.
        PlLog.d(TAG, "dynamicDayNightSet " + ct + ", " + lux + ", " + day_ct + ", " + night_ct + ", " + day_lux + ", " + night_lux);
        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().dynamicDayNightSet(mac, mask, ct, lux, day_ct, night_ct, day_lux, night_lux,
                level, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Dynamic day_night set for group
     */
    public int dynamicDayNightSetGroup(byte group_id, int ct, int lux, int day_ct, int night_ct,
                                       int day_lux, int night_lux, byte level) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().dynamicDayNightSet(null, (short) 0, ct, lux, day_ct, night_ct, day_lux, night_lux,
                level, true, group_id);

        return Util.PL_OK;
    }


    public int dynamicDayNightGet(byte[] mac, int unit_mask) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);
        MeshFunc.getInstance().sendCommand(mac, mask, (short) 1276, null, 0, false, 0);

        return Util.PL_OK;
    }


    public int clientControlTargetSet(byte[] mac, int unit_mask, byte addr_cnt, byte[] addr_arr, byte target_auto_enable) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);
        // addr_cnt is passed as given and is not derived from addr_arr.length, so the caller has
        // to keep the two consistent.
        MeshFunc.getInstance().clientControlTargetSet(mac, mask, addr_cnt, addr_arr, target_auto_enable, false, (byte) 0);

        return Util.PL_OK;
    }

    public int clientControlTargetSetGroup(byte group_id, byte addr_cnt, byte[] addr_arr, byte target_auto_enable) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // The same rule applies here: addr_cnt and addr_arr are passed as given.
        MeshFunc.getInstance().clientControlTargetSet(null, (short) 0, addr_cnt, addr_arr, target_auto_enable, true, group_id);

        return Util.PL_OK;
    }



    public int clientControlTargetGet(byte[] mac, int unit_mask) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);
        MeshFunc.getInstance().sendCommand(mac, mask, (short) 1344, null, 0, false, 0);

        return Util.PL_OK;
    }

    public int onoffSet(byte[] mac, int unit_mask, boolean onoff, int transition_time,
                        int delay_time, byte onpowerup, boolean manual, byte[] op_mirror) {
        // op_mirror may be null here. Only its length is logged, as 0 when it is null.
        PlLog.d(TAG, "onoffSet " + onoff + ", unitIndex " + unit_mask + ", auto " + manual + ", " + (op_mirror == null ? 0 : op_mirror.length));
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        // The boolean goes out as byte 1 for on and 0 for off. The device form passes no group
        // list (null) and a group flag of false.
        MeshFunc.getInstance().onoffSet(mac, mask, (byte) (onoff ? 1 : 0), transition_time,
                delay_time, onpowerup, manual, false, null, op_mirror);

        return Util.PL_OK;
    }




    public int onoffSetGroup(byte group_id, boolean onoff, int transition_time, int delay_time, byte onpowerup,
                             boolean manual, byte[] op_mirror) {

        PlLog.d(TAG, "onoffSetGroup  " + group_id + ", " + onoff + ", auto " + manual);
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // The group form of onoffSet takes a list of groups, and this sends a one-element list.
        // Widening the byte keeps its sign, so a group id above 127 becomes a negative int; for
        // example, 0x80 becomes -128.
        List<Integer> groups = new ArrayList<Integer>();
        groups.add((int) group_id);

        MeshFunc.getInstance().onoffSet(null, (short) 0, (byte) (onoff ? 1 : 0), transition_time,
                delay_time, onpowerup, manual, true, groups, op_mirror);

        return Util.PL_OK;
    }


    public int levelSet(byte[] mac, int unit_mask, short level, int transition_time,
                        int delay_time, byte onpowerup, byte[] op_mirror) {
        // Masking with 0xFFFF logs the level as unsigned, so a level of (short) -1 appears as
        // 65535.
        PlLog.d(TAG, "levelSet " + (0xFFFF & level) + ", " + transition_time);
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);
        MeshFunc.getInstance().levelSet(mac, mask, (short) level, transition_time, delay_time, onpowerup, false, (byte) 0, op_mirror);

        return Util.PL_OK;
    }

    /**
     * Set brightness for group
     */
    public int levelSetGroup(byte group_id, short level, int transition_time, int delay_time,
                             byte onpowerup, byte[] op_mirror) {
        // Same unsigned display as levelSet: a negative short level is logged as a value from
        // 32768 to 65535.
        PlLog.d(TAG, "levelSetGroup " + group_id + ", " + (0xFFFF & level));
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        // Group form: level is passed straight through without the mask used in the log.
        MeshFunc.getInstance().levelSet(null, (short) 0, level, transition_time, delay_time,
                onpowerup, true, group_id, op_mirror);

        return Util.PL_OK;
    }


    /**
     * recall a scene; a 4-byte broadcast address is sent to the broadcast MAC address.
     */
    public int sceneRecall(byte[] mac, int unitIndex, byte scene_id,
                           int transition_time, int delay_time, byte auto_onoff,
                           boolean save_scene_id, byte[] op_mirror) {

        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unitIndex);

        // Only a mac of exactly 4 bytes that matches broadcast_addr is swapped for
        // broadcast_mac_addr. A null mac, or one of any other length, goes to MeshFunc unchanged.
        if (mac != null && 4 == mac.length && Util.byte_equal(mac, broadcast_addr, 0, 4)) {
            MeshFunc.getInstance().sceneRecall(broadcast_mac_addr, mask, scene_id, transition_time, delay_time,
                    save_scene_id, auto_onoff, false, null, op_mirror);
        } else {
            MeshFunc.getInstance().sceneRecall(mac, mask, scene_id, transition_time, delay_time,
                    save_scene_id, auto_onoff, false, null, op_mirror);
        }

        return Util.PL_OK;
    }
}
