package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Public command API of the mesh service. Every method first checks isReady() and sends nothing if
 * it is false, returning PL_MESH_NOT_JOINED. Otherwise it returns PL_OK without inspecting any
 * result of the MeshFunc call, so PL_OK means only that a send was attempted. Methods ending in
 * Group or Groups address group numbers instead of one device: they pass a null destination, a
 * mask of 0 and the group flag set to true.
 */
public class MeshService extends Service {

	private static final String TAG;

	/**
	 * Destination handed to exitDevice by exitDeviceAll, so one call reaches every device instead
	 * of a single address.
	 */
	public static final byte[] broadcast_addr;

    /**
     * Level Delta Set Group
     * @param group group address
     * @param delta delta
     * @param ack ack mode
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int levelDeltaSetGroup(byte group, int delta, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            List<Integer> groups = new ArrayList<Integer>();
            // Widening a byte to int sign-extends it, so group bytes 0x80 to 0xFF are stored as
            // negative Integers, e.g. 0x80 becomes -128.
            groups.add((int) group);
            // Group path: the destination is null and the mask 0, because the one-element group
            // list selects the targets.
            MeshFunc.getInstance().levelDeltaSet(null, (short) 0, delta, ack, true, groups);
        }
        return re;
    }

    /**
     * Level Delta Set Groups
     * @param groups group list
     * @param delta delta
     * @param ack ack mode
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int levelDeltaSetGroups(List<Integer> groups, int delta, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            // The caller's list is passed on as given, without copying or checking it here.
            MeshFunc.getInstance().levelDeltaSet(null, (short) 0, delta, ack, true, groups);
        }
        return re;
    }

    /**
     * Set light level toggle
     * @param dstAddr Target address
     * @param unitMask mask of units to include values in mesh command
     * @param level Element level
     * @param ack ack mode, selects one of three commands (0, 1, 2)
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int levelToggle(byte[] dstAddr, int unitMask, int level, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc meshFunc = MeshFunc.getInstance();
            byte[] buffer = new byte[4];
            Util.int2byte(level, buffer, 0);
            // The level goes out as a 4-byte payload. ack selects among three opcodes; any value
            // other than 0, 1 or 2 sends nothing yet still returns PL_OK.
            if (0 == ack) {
                meshFunc.sendMeshCmd(dstAddr, mask, (short) 873, buffer, 4, false, 0);
            } else if (1 == ack) {
                meshFunc.sendMeshCmd(dstAddr, mask, (short) 872, buffer, 4, false, 0);
            } else if (2 == ack) {
                meshFunc.sendMeshCmd(dstAddr, mask, (short) 874, buffer, 4, false, 0);
            }
        }
        return re;
    }

    /**
     * 色温设置
     * @param dstAddr Target address
     * @param unitMask mask of units to include values in mesh command
     * @param level Element level
     * @param whichTemperature which temperature to set
     * @param useDefaultGen use default gen
     * @param ack ack mode
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int ctlTemperatureSet(byte[] dstAddr, int unitMask, int level, int whichTemperature, int useDefaultGen, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            // level is narrowed to 16 bits, so only its low two bytes are kept; 0x12345 becomes
            // 0x2345.
            MeshFunc.getInstance().ctlTemperatureSet(dstAddr, mask, (short) level, whichTemperature, useDefaultGen, ack, false, (byte) 0);
        }
        return re;
    }

    public int ctlTemperatureSetGroup(byte group, int level, int whichTemperature, int useDefaultGen, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            // Unlike the delta and toggle variants, this group call passes the single group byte
            // directly instead of a list.
            MeshFunc.getInstance().ctlTemperatureSet(null, (short) 0, (short) level, whichTemperature, useDefaultGen, ack, true, group);
        }
        return re;
    }

    /**
     * 色温设置（单步）
     * @param dstAddr Target address
     * @param unitMask mask of units to include values in mesh command
     * @param temperatureDurationRatio temperature delta
     * @param ack ack mode
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int ctlTemperatureDeltaSet(byte[] dstAddr, int unitMask, int temperatureDurationRatio, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().ctlTemperatureDeltaSet(dstAddr, mask, temperatureDurationRatio, ack, false, null);
        }
        return re;
    }

    public int ctlTemperatureDeltaSetGroup(byte group, int temperatureDurationRatio, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            List<Integer> groups = new ArrayList<Integer>();
            groups.add((int) group);
            MeshFunc.getInstance().ctlTemperatureDeltaSet(null, (short) 0, temperatureDurationRatio, ack, true, groups);
        }
        return re;
    }

    public int ctlTemperatureDeltaSetGroups(List<Integer> groups, int temperatureDurationRatio, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().ctlTemperatureDeltaSet(null, (short) 0, temperatureDurationRatio, ack, true, groups);
        }
        return re;
    }

    /**
     * 色温设置（TOGGLE）
     * @param dstAddr Target address
     * @param unitMask mask of units to include values in mesh command
     * @param toggle toggle value
     * @param ack ack mode
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int ctlTemperatureToggle(byte[] dstAddr, int unitMask, short toggle, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().ctlTemperatureToggle(dstAddr, mask, toggle, ack, false, null);
        }
        return re;
    }

    public int ctlTemperatureToggleGroup(byte groupAddr, short toggle, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            List<Integer> groups = new ArrayList<Integer>();
            groups.add((int) groupAddr);
            MeshFunc.getInstance().ctlTemperatureToggle(null, (short) 0, toggle, ack, true, groups);
        }
        return re;
    }

    public int ctlTemperatureToggleGroups(List<Integer> groups, short toggle, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().ctlTemperatureToggle(null, (short) 0, toggle, ack, true, groups);
        }
        return re;
    }

    public int levelOnlySet(byte[] dstAddr, int unitMask, short level, byte ack) {
        // Masking with 0xffff logs the level as unsigned, so (short)0xFFFF prints 65535 rather
        // than -1.
        PlLog.d(TAG, "levelOnlySet " + (level & 0xffff));
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().levelOnlySet(dstAddr, mask, level, ack, false, (byte) 0);
        }
        return re;
    }

    public int levelOnlySetGroup(byte group, short level, byte ack) {
        PlLog.d(TAG, "levelOnlySetGroup " + group + ", " + (level & 0xffff));
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().levelOnlySet(null, (short) 0, level, ack, true, group);
        }
        return re;
    }

    /**
     * Set light CTL
     *
     * @param dstAddr    Target address
     * @param unitMask   mask of units to include values in mesh command
     * @param levelLight lightness level
     * @param levelTemp  temperature level
     * @param levelDuv   delta UV level
     * @param width      width
     * @param delayM     delay time
     * @param ack        ack mode
     * @return PL_OK for normal, non-PL_OK if any error
     */
    public int ctlSet(byte[] dstAddr, int unitMask, short levelLight, short levelTemp, short levelDuv, int width, int delayM, byte ack) {
        PlLog.d(TAG, "ctlSet " + (levelLight & 0xffff) + " " + (levelTemp & 0xffff) + " " + (levelDuv & 0xffff));
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().ctlSet(dstAddr, mask, levelLight, levelTemp, levelDuv, width, delayM, ack, false, (byte) 0);
        }
        return re;
    }

    public int ctlSetGroup(byte groupAddr, short levelLight, short levelTemp, short levelDuv, int width, int delayM, byte ack) {
        PlLog.d(TAG, "ctlSetGroup " + groupAddr + ", " + (levelLight & 0xffff) + " " + (levelTemp & 0xffff) + " " + (levelDuv & 0xffff));
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().ctlSet(null, (short) 0, levelLight, levelTemp, levelDuv, width, delayM, ack, true, groupAddr);
        }
        return re;
    }

    public int ctlGet(byte[] dstAddr, int unitMask) {
        PlLog.d(TAG, "ctlGet ");
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            // A get request carries no payload, so the buffer is null and the length 0.
            MeshFunc.getInstance().sendMeshCmd(dstAddr, mask, (short) 912, null, 0, false, 0);
        }
        return re;
    }

    public int configLightnessRangeGet(byte[] dstAddr, int unitMask) {
        PlLog.d(TAG, "configLightnessRangeGet ");
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            // Same empty-payload form as ctlGet, with a different opcode.
            MeshFunc.getInstance().sendMeshCmd(dstAddr, mask, (short) 75, null, 0, false, 0);
        }
        return re;
    }

    public int configLightnessRangeSet(byte[] dstAddr, int unitMask, short min, short max, byte ack) {
        int _min = min & 0xffff;
        int _max = max & 0xffff;
        PlLog.d(TAG, "configLightnessRangeSet " + _min + " " + _max);
        // The range is compared as unsigned 16-bit values. For example, min (short)0x8000 counts
        // as 32768, not -32768, and min equal to max is rejected. This check runs before the
        // readiness check, so a bad range returns PL_INPUT_ERR even when the mesh is not joined.
        if (_min >= _max) {
            PlLog.w(TAG, "input err, min:" + _min + ", max:" + _max);
            return Util.PL_INPUT_ERR;
        }
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().configLightnessRangeSet(dstAddr, mask, min, max, ack, false, 0);
        }
        return re;
    }

    public int configLightnessRangeSetGroup(byte group, short min, short max, byte ack) {
        int _min = min & 0xffff;
        int _max = max & 0xffff;
        PlLog.d(TAG, "configLightnessRangeSetGroup " + group + ", " + _min + " " + _max);
        // Same unsigned check as the single-device version, also made before readiness, so group
        // and device calls reject the same inputs.
        if (_min >= _max) {
            PlLog.w(TAG, "input err, min:" + _min + ", max:" + _max);
            return Util.PL_INPUT_ERR;
        }
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().configLightnessRangeSet(null, (short) 0, min, max, ack, true, group);
        }
        return re;
    }

    /**
     * Set phone in mesh status
     * @param dstAddr Target address
     * @param unitMask mask of units to include values in mesh command
     * @param friend friend status
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int phoneInMesh(byte[] dstAddr, int unitMask, int friend) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().phoneInMesh(dstAddr, mask, friend, false, (byte) 0);
        }
        return re;
    }

    public int phoneInMeshGroup(byte group, int friend) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().phoneInMesh(null, (short) 0, friend, true, group);
        }
        return re;
    }

    /**
     * Get device channel
     * @param dstAddr Target address
     * @param unitMask mask of units to include values in mesh command
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int channelGet(byte[] dstAddr, int unitMask) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().channelGet(dstAddr, mask, false, (byte) 0);
        }
        return re;
    }

    public int channelGetGroup(byte group) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().channelGet(null, (short) 0, true, group);
        }
        return re;
    }

    /**
     * Channel add or delete.
     * @param dstAddr Target address
     * @param unitMask mask of units to include values in mesh command
     * @param channelId channel id
     * @param devList device list
     * @param ack reliable or unreliable
     * @param ack_cmd command flags
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int channelAddDel(byte[] dstAddr, int unitMask, byte channelId, byte[] devList, boolean ack, byte ack_cmd) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().channelAddDel(dstAddr, mask, channelId, devList, ack, ack_cmd, false, (byte) 0);
        }
        return re;
    }

    public int channelAddDelGroup(byte group, short mask, byte channelId, byte[] devList, boolean ack, byte ack_cmd) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            // The group variant takes a raw short mask and passes it on without genUnitMask,
            // unlike the single-device version, which converts unitMask first.
            MeshFunc.getInstance().channelAddDel(null, mask, channelId, devList, ack, ack_cmd, true, group);
        }
        return re;
    }

    /**
     * Channel set.
     * @param dstAddr Target address
     * @param unitMask mask of units to include values in mesh command
     * @param channelId channel id
     * @param devId device id
     * @param devType device type
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int channelSet(byte[] dstAddr, int unitMask, short channelId, byte[] devId, byte devType) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().channelSet(dstAddr, mask, channelId, devId, devType, false, (byte) 0);
        }
        return re;
    }

    public int channelSetGroup(byte group, short mask, short channelId, byte[] devId, byte devType) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            // As in channelAddDelGroup, the caller's short mask is used unchanged rather than
            // built by genUnitMask.
            MeshFunc.getInstance().channelSet(null, mask, channelId, devId, devType, true, group);
        }
        return re;
    }

    /**
     * 获取相关掉电存储数据
     * @param dstAddr 目的地址
     * @param group Group ID
     * @param store_type Store type
     * @param key Key
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int storageGet(byte[] dstAddr, byte group, byte store_type, byte key) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            // The storageGet frame puts store_type first and group second, the reverse of the
            // first two bytes in storageSet. Keep each order matched to its own opcode.
            byte[] buffer = new byte[3];
            buffer[0] = store_type;
            buffer[1] = group;
            buffer[2] = key;
            // Storage commands always use unit mask 1 and never go through genUnitMask, so there
            // is no unitMask parameter to pass.
            MeshFunc.getInstance().sendMeshCmd(dstAddr, (short) 1, (short) 100, buffer, 3, false, 0);
        }
        return re;
    }

    /**
     * Storage设置.
     * @param dstAddr 目的地址
     * @param group Group ID
     * @param store_type Store type
     * @param key Key
     * @param timeout Expire time
     * @param value Value to save
     * @param data extra data appended after the header, may be null
     * @param step ack mode, selects one of three commands (0, 1, 2)
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int storageSet(byte[] dstAddr, byte group, byte store_type, byte key, short timeout, int value, byte[] data, byte step) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            // Storage frame layout: group at 0, store_type at 1, key at 2, timeout in bytes 3-4,
            // value in bytes 5-8, current time in bytes 9-12, optional data from 13. For example,
            // 5 data bytes give len 18 and the data occupies offsets 13-17. With null data the
            // frame is exactly 13 bytes.
            int len;
            if (data != null) {
                len = 13 + data.length;
            } else {
                len = 13;
            }
            byte[] buffer = new byte[len];
            buffer[0] = group;
            buffer[1] = store_type;
            buffer[2] = key;
            Util.short2byte(timeout, buffer, 3);
            Util.int2byte(value, buffer, 5);
            // Unix time in seconds, taken at send time rather than supplied by the caller, so two
            // calls with identical arguments produce different frames.
            Util.int2byte((int) (System.currentTimeMillis() / 1000), buffer, 9);
            if (data != null) {
                System.arraycopy(data, 0, buffer, 13, data.length);
            }

            MeshFunc meshFunc = MeshFunc.getInstance();
            // step picks one of three opcodes for the same frame. Any other step value builds the
            // buffer but sends nothing, and the method still returns PL_OK.
            if (0 == step) {
                meshFunc.sendMeshCmd(dstAddr, (short) 1, (short) 102, buffer, (short) len, false, 0);
            } else if (1 == step) {
                meshFunc.sendMeshCmd(dstAddr, (short) 1, (short) 101, buffer, (short) len, false, 0);
            } else if (2 == step) {
                meshFunc.sendMeshCmd(dstAddr, (short) 1, (short) 109, buffer, (short) len, false, 0);
            }
        }
        return re;
    }

    public int hslSet(byte[] dstAddr, int unitMask, short hue, short saturation, short level, byte ack) {
        PlLog.d(TAG, "hslSet " + (hue & 0xffff) + " " + (saturation & 0xffff) + " " + (level & 0xffff));
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().hslSet(dstAddr, mask, hue, saturation, level, ack, false, (byte) 0);
        }
        return re;
    }

    public int hslSetGroup(byte group, short hue, short saturation, short level, byte ack) {
        PlLog.d(TAG, "ctlSetGroup " + group + ", " + (hue & 0xffff) + " " + (saturation & 0xffff) + " " + (level & 0xffff));
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().hslSet(null, (short) 0, hue, saturation, level, ack, true, group);
        }
        return re;
    }

    /**
     * HSL Hue delta set
     * @param dstAddr Target address
     * @param unitMask mask of units to include values in mesh command
     * @param delta delta
     * @param ack ack mode, selects one of three commands (0, 1, 2)
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int hslHueDeltaSet(byte[] dstAddr, int unitMask, int delta, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc meshFunc = MeshFunc.getInstance();
            byte[] buffer = new byte[4];
            Util.int2byte(delta, buffer, 0);
            // Same three-way ack selection as levelToggle, with a 4-byte delta payload. Any other
            // ack sends nothing.
            if (0 == ack) {
                meshFunc.sendMeshCmd(dstAddr, mask, (short) 991, buffer, 4, false, 0);
            } else if (1 == ack) {
                meshFunc.sendMeshCmd(dstAddr, mask, (short) 990, buffer, 4, false, 0);
            } else if (2 == ack) {
                meshFunc.sendMeshCmd(dstAddr, mask, (short) 992, buffer, 4, false, 0);
            }
        }
        return re;
    }

    /**
     * HSL Hue toggle set
     * @param dstAddr Target address
     * @param unitMask mask of units to include values in mesh command
     * @param toggle toggle value
     * @param ack ack mode, selects one of three commands (0, 1, 2)
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int hslHueToggleSet(byte[] dstAddr, int unitMask, short toggle, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc meshFunc = MeshFunc.getInstance();
            byte[] buffer = new byte[2];
            // The toggle is written as 2 bytes at offset 0, filling the whole buffer.
            Util.short2byte(toggle, buffer, 0);
            // The toggle is a 2-byte payload, half the size of the delta commands. Any ack outside
            // 0..2 sends nothing.
            if (0 == ack) {
                meshFunc.sendMeshCmd(dstAddr, mask, (short) 1000, buffer, 2, false, 0);
            } else if (1 == ack) {
                meshFunc.sendMeshCmd(dstAddr, mask, (short) 999, buffer, 2, false, 0);
            } else if (2 == ack) {
                meshFunc.sendMeshCmd(dstAddr, mask, (short) 1001, buffer, 2, false, 0);
            }
        }
        return re;
    }

    /**
     * HSL saturation delta set
     * @param dstAddr Target address
     * @param unitMask mask of units to include values in mesh command
     * @param delta delta
     * @param ack ack mode, selects one of three commands (0, 1, 2)
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int hslSaturationDeltaSet(byte[] dstAddr, int unitMask, int delta, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc meshFunc = MeshFunc.getInstance();
            byte[] buffer = new byte[4];
            Util.int2byte(delta, buffer, 0);
            // Saturation delta uses the same 4-byte payload and ack rule as the hue delta, only
            // with its own opcodes.
            if (0 == ack) {
                meshFunc.sendMeshCmd(dstAddr, mask, (short) 997, buffer, 4, false, 0);
            } else if (1 == ack) {
                meshFunc.sendMeshCmd(dstAddr, mask, (short) 996, buffer, 4, false, 0);
            } else if (2 == ack) {
                meshFunc.sendMeshCmd(dstAddr, mask, (short) 998, buffer, 4, false, 0);
            }
        }
        return re;
    }

    /**
     * HSL saturation toggle set
     * @param dstAddr Target address
     * @param unitMask mask of units to include values in mesh command
     * @param toggle toggle value
     * @param ack ack mode, selects one of three commands (0, 1, 2)
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int hslSaturationToggleSet(byte[] dstAddr, int unitMask, short toggle, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc meshFunc = MeshFunc.getInstance();
            byte[] buffer = new byte[2];
            Util.short2byte(toggle, buffer, 0);
            // Saturation toggle mirrors the hue toggle: a 2-byte payload, and nothing is sent for
            // an ack outside 0..2.
            if (0 == ack) {
                meshFunc.sendMeshCmd(dstAddr, mask, (short) 1003, buffer, 2, false, 0);
            } else if (1 == ack) {
                meshFunc.sendMeshCmd(dstAddr, mask, (short) 1002, buffer, 2, false, 0);
            } else if (2 == ack) {
                meshFunc.sendMeshCmd(dstAddr, mask, (short) 1004, buffer, 2, false, 0);
            }
        }
        return re;
    }

    /**
     * Exit the address from mesh.
     * @param dstAddr Target address
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int exitDevice(byte[] dstAddr) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().exitDevice(dstAddr);
        }
        return re;
    }

    /**
     * Exit all devices from mesh.
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int exitDeviceAll() {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            // Exit is sent to broadcast_addr, so every device receives it, not one address.
            MeshFunc.getInstance().exitDevice(broadcast_addr);
        }
        return re;
    }

    /**
     * Delete device address from mesh
     * @param dstAddr Target address
     * @param unitMask unit mask, passed on as a byte
     * @param ack ack mode
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int deleteDevice(byte[] dstAddr, int unitMask, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            // unitMask is cut to its low byte here instead of going through genUnitMask; e.g.
            // 0x1FF becomes 0xFF.
            MeshFunc.getInstance().deleteDevice(dstAddr, (byte) unitMask, ack);
        }
        return re;
    }

    /**
     * Reboot device remotely.
     * @param dstAddr Target address
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int rebootDevice(byte[] dstAddr) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().rebootDevice(dstAddr);
        }
        return re;
    }

    /**
     * 厂商自定义数据发送
     * @param dstAddr 目的设备地址
     * @param unitMask mask of units to include values in mesh command
     * @param cmdType command type
     * @param data Value to send
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int vendorSend(byte[] dstAddr, int unitMask, int cmdType, byte[] data) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            // cmdType is narrowed to short, dropping its upper bits: 0x12345 is sent as 0x2345.
            MeshFunc.getInstance().vendorSend(dstAddr, mask, (short) cmdType, data, false, null);
        }
        return re;
    }

    public int vendorSendGroup(byte group, short cmdType, byte[] data) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            List<Integer> groups = new ArrayList<Integer>();
            groups.add((int) group);
            // The group variants already take cmdType as a short, so no narrowing happens on this
            // path.
            MeshFunc.getInstance().vendorSend(null, (short) 0, cmdType, data, true, groups);
        }
        return re;
    }

    public int vendorSendGroups(List<Integer> groups, short cmdType, byte[] data) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().vendorSend(null, (short) 0, cmdType, data, true, groups);
        }
        return re;
    }

    /**
     * 添加场景
     * @param dstAddr 目的设备地址
     * @param unitMask mask of units to include values in mesh command
     * @param sceneId Scene ID
     * @param sceneValue Scene value
     * @param transTime Transition time
     * @param ack ack mode
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int sceneAdd(byte[] dstAddr, int unitMask, byte sceneId, int sceneValue, short transTime, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            // true marks this as an add; the same MeshFunc call with false performs a delete.
            MeshFunc.getInstance().sceneAddDel(dstAddr, mask, sceneId, sceneValue, transTime, true, ack, false, 0);
        }
        return re;
    }

    public int sceneAddGroup(byte group, byte sceneId, int sceneValue, short transTime, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().sceneAddDel(null, (short) 0, sceneId, sceneValue, transTime, true, ack, true, group);
        }
        return re;
    }


    /**
     * 删除场景
     * @param dstAddr 目的设备地址
     * @param unitMask mask of units to include values in mesh command
     * @param sceneId Scene ID
     * @param ack ack mode
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int sceneDel(byte[] dstAddr, int unitMask, byte sceneId, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            // A delete sends scene value 0 and transition time 0 with the add flag false; only
            // sceneId identifies what is removed.
            MeshFunc.getInstance().sceneAddDel(dstAddr, mask, sceneId, 0, (short) 0, false, ack, false, 0);
        }
        return re;
    }

    public int sceneDelGroup(byte group, byte sceneId, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().sceneAddDel(null, (short) 0, sceneId, 0, (short) 0, false, ack, true, group);
        }
        return re;
    }

    /**
     * 添加场景-带参数
     * @param dstAddr 目的设备地址
     * @param unitMask mask of units to include values in mesh command
     * @param sceneId Scene ID
     * @param transTime Transition time
     * @param parBuffer Parameter buffer
     * @param parLen Parameter buffer length
     * @param delayTime Delay time
     * @param ack ack mode
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int sceneAddWithParameter(byte[] dstAddr, int unitMask, byte sceneId, int transTime, byte[] parBuffer, int parLen, short delayTime, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            // transTime is accepted as int but sent as a short, so only its low 16 bits survive.
            MeshFunc.getInstance().sceneAddWithParameter(dstAddr, mask, sceneId, (short) transTime, parBuffer, parLen, delayTime, ack, false, 0);
        }
        return re;
    }

    public int sceneAddWithParameterGroup(byte group, byte sceneId, int transTime, byte[] parBuffer, int parLen, short delayTime, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().sceneAddWithParameter(null, (short) 0, sceneId, (short) transTime, parBuffer, parLen, delayTime, ack, true, group);
        }
        return re;
    }

    /**
     * 查看最大支持的场景数
     * @param dstAddr 目标设备地址
     * @param unitMask mask of units to include values in mesh command
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int sceneRegGet(byte[] dstAddr, int unitMask) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().sceneRegGet(dstAddr, mask, false, 0);
        }
        return re;
    }

    public int sceneRegGetGroup(byte group) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().sceneRegGet(null, (short) 0, true, group);
        }
        return re;
    }


    /**
     * 查看当前生效的场景
     * @param dstAddr 目标设备地址
     * @param unitMask mask of units to include values in mesh command
     * @param onoff on/off value
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int sceneStatusGet(byte[] dstAddr, int unitMask, int onoff) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            // onoff is passed through unchanged; this method adds no range check.
            MeshFunc.getInstance().sceneStatusGet(dstAddr, mask, onoff, false, 0);
        }
        return re;
    }

}
