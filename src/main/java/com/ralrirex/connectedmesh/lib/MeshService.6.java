package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Service exposing mesh commands. Every command first checks isReady() and returns
 * PL_MESH_NOT_JOINED without sending anything when it fails. PL_OK only means the request was
 * handed to MeshFunc. Single-unit variants pass the caller's out buffer and a destination built by
 * genUnitMask. The Group variants pass null, destination 0 and the group target.
 */
public class MeshService extends Service {
    private static final String TAG;

    public int sceneStatusGetGroup(byte group, int unit) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form: null out and destination 0, with the group selected through the true flag
        // and group.
        MeshFunc.getInstance().sendSceneStatusGet(null, (short) 0, unit, true, group);
        return Util.PL_OK;
    }

    public int sceneRecall(byte[] out, int dstAddress, byte scene, int transitionTime, int delay, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short dst = genUnitMask(dstAddress);
        MeshFunc.getInstance().sendSceneRecall(out, dst, scene, transitionTime, delay, false, step, false, null, null);
        return Util.PL_OK;
    }

    public int sceneRecallGroup(byte target, byte scene, int transitionTime, int delay, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        List<Integer> target_list = new ArrayList<>();
        // The cast sign-extends, so a group byte above 127 enters the list as a negative int, e.g.
        // (byte) 200 becomes -56.
        target_list.add((int)target);
        MeshFunc.getInstance().sendSceneRecall(null, (short)0, scene, transitionTime, delay, false, step, true, target_list, null);
        return Util.PL_OK;
    }

    /**
     * targets is handed on as given, with no null or empty check here.
     */
    public int sceneRecallGroups(List<Integer> targets, byte scene, int transitionTime, int delay, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendSceneRecall(null, (short)0, scene, transitionTime, delay, false, step, true, targets, null);
        return Util.PL_OK;
    }

    /**
     * Identical to sceneRecall except for the true flag passed as the sixth argument.
     */
    public int sceneRecallAuto(byte[] out, int dstAddress, byte scene, int transitionTime, int delay, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short dst = genUnitMask(dstAddress);
        MeshFunc.getInstance().sendSceneRecall(out, dst, scene, transitionTime, delay, true, step, false, null, null);
        return Util.PL_OK;
    }

    public int sceneRecallAutoGroup(byte target, byte scene, int transitionTime, int delay, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        List<Integer> target_list = new ArrayList<>();
        target_list.add((int)target);
        MeshFunc.getInstance().sendSceneRecall(null, (short)0, scene, transitionTime, delay, true, step, true, target_list, null);
        return Util.PL_OK;
    }

    /**
     * sceneToggle always passes true in the sixth argument, where sceneRecall passes false.
     */
    public int sceneToggle(byte[] out, int dstAddress, byte scene, int transitionTime, int delay, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short dst = genUnitMask(dstAddress);
        MeshFunc.getInstance().sendSceneToggle(out, dst, scene, transitionTime, delay, true, step, false, (byte) 0);
        return Util.PL_OK;
    }

    public int sceneToggleGroup(byte target, byte scene, int transitionTime, int delay, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendSceneToggle(null, (short)0, scene, transitionTime, delay, true, step, true, target);
        return Util.PL_OK;
    }

    public int advancedSceneGet(byte[] out) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().advancedSceneGet(out);
        return Util.PL_OK;
    }

    public int advancedSceneControl(byte[] out, byte[] value) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().advancedSceneControl(out, value);
        return Util.PL_OK;
    }

    public int advancedSceneGetChanged(byte[] out) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().advancedSceneGetChanged(out);
        return Util.PL_OK;
    }

    public int lightModeConfigGet(byte[] out) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().lightModeConfigGet(out);
        return Util.PL_OK;
    }

    public int lightModeConfigSet(byte[] out, byte ctlNum, byte mode, List<DeviceBean.LightModeItem> itemsara, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModeConfig(out, ctlNum, mode, itemsara, step, false, (byte)0);
        return Util.PL_OK;
    }

    public int lightModeConfigSetGroup(byte target, byte ctlNum, byte mode, List<DeviceBean.LightModeItem> statuslist, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModeConfig(null, ctlNum, mode, statuslist, step, true, target);
        return Util.PL_OK;
    }

    public int lightModeConfigMixSet(byte[] out, byte ctlNum, byte mode, byte[] config_mixdata, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModeConfigMix(out, ctlNum, mode, config_mixdata, step, false, (byte)0);
        return Util.PL_OK;
    }

    public int lightModeConfigMixSetGroup(byte target, byte ctlNum, byte mode, byte[] config_mixdata, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModeConfigMix(null, ctlNum, mode, config_mixdata, step, true, target);
        return Util.PL_OK;
    }

    public int lightModeStatusGet(byte[] out) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().lightModeStatusGet(out);
        return Util.PL_OK;
    }

    public int lightModeControl(byte[] out, byte mode, byte id, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModeControl(out, mode, id, step, false, (byte)0);
        return Util.PL_OK;
    }

    public int lightModeControlGroup(byte target, byte mode, byte id, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModeControl(null, mode, id, step, true, target);
        return Util.PL_OK;
    }

    public int lightModePreview(byte[] out, byte ctlNum, List<DeviceBean.LightModeItem> modeitems, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModePreview(out, ctlNum, modeitems, step, false, (byte)0);
        return Util.PL_OK;
    }

    public int lightModePreviewGroup(byte target, byte ctlNum, List<DeviceBean.LightModeItem> modeitems, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModePreview(null, ctlNum, modeitems, step, true, target);
        return Util.PL_OK;
    }

    public int lightModePreviewMix(byte[] out, byte ctlNum, byte[] mixdata, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModePreviewMix(out, ctlNum, mixdata, step, false, (byte)0);
        return Util.PL_OK;
    }

    public int lightModePreviewMixGroup(byte target, byte ctlNum, byte[] mixdata, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModePreviewMix(null, ctlNum, mixdata, step, true, target);
        return Util.PL_OK;
    }

    public int setGroups(byte[] out, int dst, List<Integer> glist, byte op) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // Java already zero-fills new arrays, so the bitmap starts empty before the bits are set.
        byte[] groups = new byte[32];
        for (int i = 0; i < 32; i++) {
            groups[i] = 0;
        }

        short _dst = genUnitMask(dst);
        // one bit per group id
        for (int i = 0; i < glist.size(); i++) {
            // The mask keeps ids in 0..255, so the offset always stays inside the 32-byte bitmap.
            // An id of 256 wraps to 0.
            int add = glist.get(i) & 0x0FF;
            int offset = add / 8;
            // Each group id owns one bit of the 32-byte bitmap (32 × 8 = 256 ids). Id 10 lands in
            // byte 10 / 8 = 1 as bit 10 % 8 = 2, so groups[1] |= 0x04. A repeated id sets the same
            // bit again, and an empty list sends an all-zero bitmap.
            groups[offset] |= 1 << (add % 8);
        }

        // Logs the unmasked dst in hex alongside the list as received.
        PlLog.w(TAG, "setGroups unit:" + Integer.toHexString(dst) + ", grouplist:" + glist);
        MeshFunc mf = MeshFunc.getInstance();
        // The payload is the 32-byte bitmap followed by the 2-byte destination at offset 32,
        // giving 34 bytes in all.
        byte[] data = new byte[34];
        PlLog.d("MeshFunc", "groupSet");
        // op picks opcode 18 for 0, 17 for 1 and 19 for 2. Any other op sends nothing but still
        // returns PL_OK.
        if (op == 0) {
            System.arraycopy(groups, 0, data, 0, 32);
            Util.short2byte(_dst, data, 32);
            mf.sendMessage(out, (short) 1, (short) 18, data, 34, false, 0);
        } else if (1 == op) {
            System.arraycopy(groups, 0, data, 0, 32);
            Util.short2byte(_dst, data, 32);
            mf.sendMessage(out, (short) 1, (short) 17, data, 34, false, 0);
        } else if (2 == op) {
            System.arraycopy(groups, 0, data, 0, 32);
            Util.short2byte(_dst, data, 32);
            mf.sendMessage(out, (short) 1, (short) 19, data, 34, false, 0);
        }
        return Util.PL_OK;
    }

    public int addGroups(byte[] out, int dstAddress, int group, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short _dst = genUnitMask(dstAddress);
        // The int group is narrowed to a byte, so only its low 8 bits are sent. true selects add
        // here, and delGroups passes false.
        MeshFunc.getInstance().sendGroupUpdate(out, _dst, (byte) group, true, step);
        return Util.PL_OK;
    }

    public int delGroups(byte[] out, int dstAddress, int group, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short _dst = genUnitMask(dstAddress);
        MeshFunc.getInstance().sendGroupUpdate(out, _dst, (byte) group, false, step);
        return Util.PL_OK;
    }

    public int getGroup(byte[] out, int index) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // The index is narrowed to a byte, keeping its low 8 bits.
        MeshFunc.getInstance().groupGet(out, (byte) index);
        return Util.PL_OK;
    }

    public int meshNameGet(byte[] out) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().meshNameGet(out);
        return Util.PL_OK;
    }

    public int meshNameSet(byte[] nwid, byte[] name, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // Names are capped at 29 bytes. The check runs after the readiness check, so a bad name
        // while not joined returns PL_MESH_NOT_JOINED, not PL_INPUT_ERR. An empty array passes.
        if (name == null || name.length > 29) {
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendMeshNameSet(nwid, name, step, false, 0);
        return Util.PL_OK;
    }

    public int meshNameSetGroup(byte target, byte[] name, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        if (name == null || name.length > 29) {
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendMeshNameSet(null, name, step, true, target);
        return Util.PL_OK;
    }

    public int deviceNameGet(byte[] out) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().deviceNameGet(out);
        return Util.PL_OK;
    }

    public int deviceNameSet(byte[] nwid, byte[] name, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        if (name == null || name.length > 29) {
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendDeviceNameSet(nwid, name, step, false, 0);
        return Util.PL_OK;
    }

    public int deviceNameSetGroup(byte target, byte[] name, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        if (name == null || name.length > 29) {
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendDeviceNameSet(null, name, step, true, target);
        return Util.PL_OK;
    }

    public int unitNameGet(byte[] out, int index) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // Only index >= 16 is rejected here. The index is then narrowed to a byte.
        if (index >= 16) {
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().unitNameGet(out, (byte) index);
        return Util.PL_OK;
    }

    public int unitNameSet(byte[] out, int index, byte[] name, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // The name and index checks are combined, so either failure gives the same PL_INPUT_ERR.
        if (name == null || name.length > 29 || index >= 16) {
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendUnitNameSet(out, index, name, step, false, (byte)0);
        return Util.PL_OK;
    }

    public int unitNameSetGroup(byte target, int index, byte[] name, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        if (name == null || name.length > 29 || index >= 16) {
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendUnitNameSet(null, index, name, step, true, target);
        return Util.PL_OK;
    }

    public int groupNameGet(byte[] out, byte index) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().groupNameGet(out, index);
        return Util.PL_OK;
    }

    public int groupNameSet(byte[] out, byte index, short version, byte[] value, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group names allow up to 30 bytes, one more than the 29-byte limit on mesh, device and
        // unit names. An empty array passes.
        if (value == null || value.length > 30) {
            return Util.PL_INPUT_ERR;
        }

        // The log decodes the name as UTF-8, while the payload below carries the raw bytes
        // unchanged.
        PlLog.w(TAG, "groupNameSet, group:" + index + ", version:" + version + ", name:" + Util.FromUtf8(value));
        MeshFunc mf = MeshFunc.getInstance();
        // group, version (2 bytes), name length, name
        byte[] data = new byte[value.length + 4];
        // A 5-byte name gives a 9-byte payload: index, 2 version bytes, the length 5, then the
        // name.
        data[0] = index;
        Util.short2byte(version, data, 1);
        // The length fits one byte because value is capped at 30 just above.
        data[3] = (byte) (value.length);
        System.arraycopy(value, 0, data, 4, value.length);
        // Only step 0 updates the local GroupNameManagement cache, before opcode 72 goes out.
        // Steps 1 and 2 send opcodes 71 and 73 without touching the cache. Any other step sends
        // nothing but still returns PL_OK.
        if (step == 0) {
            // Index and version are masked so the cache receives them as unsigned values, e.g.
            // index (byte) 0xC8 becomes 200.
            GroupNameManagement.getInstance().onGroupNameChanged(index & 0x0FF,
                    version & 0x0FFFF, Util.FromUtf8(value));
            mf.sendMessage(out, (short) 1,
                    (short) 72, data, (short) data.length, false, 0);
        } else if (1 == step) {
            mf.sendMessage(out, (short) 1,
                    (short) 71, data,
                    (short) data.length, false, 0);
        } else if (2 == step) {
            mf.sendMessage(out, (short) 1,
                    (short) 73, data,
                    (short) data.length, false, 0);
        }
        return Util.PL_OK;
    }

    public int sensorSettingSet(byte[] out, int index, byte sensorIndex, boolean wlan, short interval, byte step) {
        // Like the other sensor and condition methods, this logs before the readiness check. The
        // interval is masked so it logs as unsigned.
        PlLog.d(TAG, sensorIndex + ", sensorSet " + wlan + " " + (interval & 0x0FFFF));
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short dst = genUnitMask(index);
        MeshFunc.getInstance().sendSensorSetting(out, dst, sensorIndex, wlan, interval, step, false, 0);
        return Util.PL_OK;
    }

    public int sensorSettingSetGroup(byte target, byte sensorIndex, boolean set, short interval, byte step) {
        PlLog.d(TAG, sensorIndex + ", sensorSetGroup " + target + ", " + set + " " + (interval & 0x0FFFF));
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendSensorSetting(null, (short) 0, sensorIndex, set, interval, step, true, target);
        return Util.PL_OK;
    }

    public int sensorSettingOnoffSet(byte[] out, int index, byte sensorIndex, boolean onoff, byte step) {
        PlLog.d(TAG, sensorIndex + ", sensorSetOnoff " + onoff);
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short dst = genUnitMask(index);
        MeshFunc.getInstance().sendSensorOnoff(out, dst, sensorIndex, onoff, step, false, 0);
        return Util.PL_OK;
    }

    public int sensorSettingOnoffSetGroup(byte target, byte sensorIndex, boolean onoff, byte step) {
        PlLog.d(TAG, sensorIndex + ", sensorSetOnoffGroup " + target + ", " +onoff);
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendSensorOnoff(null, (short) 0, sensorIndex, onoff, step, true, target);
        return Util.PL_OK;
    }

    public int sensorSettingSensitivitySet(byte[] out, int index, byte sensorIndex, short sensitivity, byte step) {
        PlLog.d(TAG, sensorIndex + ", sensorSetSensitivity " + (sensitivity & 0x0FFFF));
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short dst = genUnitMask(index);
        MeshFunc.getInstance().sendSensorSensitivity(out, dst, sensorIndex, sensitivity, step, false, 0);
        return Util.PL_OK;
    }

    public int sensorSettingSensitivitySetGroup(byte target, byte sensorIndex, short sensitivity, byte step) {
        PlLog.d(TAG, sensorIndex + ", sensorSetSensitivityGroup " + target + ", " + (sensitivity & 0x0FFFF));
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendSensorSensitivity(null, (short) 0, sensorIndex, sensitivity, step, true, target);
        return Util.PL_OK;
    }

    public int sensorSettingCadenceSet(byte[] out, int unit, byte sensorIndex, int pinterval, short pcondAbove, short pdeltaAbove, short ptimeAbove, short ninterval, short ncondBelow, short ndeltaBelow, byte step) {
        PlLog.d(TAG, sensorIndex + ", sensorSettingCadenceSet ");
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short dst = genUnitMask(unit);
        MeshFunc.getInstance().sendSensorCadence(out, dst, sensorIndex, pinterval, pcondAbove, pdeltaAbove, ptimeAbove, ninterval, ncondBelow, ndeltaBelow, step, false, 0);
        return Util.PL_OK;
    }

    public int sensorSettingCadenceSetGroup(byte target, byte sensorIndex, int pinterval, short pcondAbove, short pdeltaAbove, short ptimeAbove, short ninterval, short ncondBelow, short ndeltaBelow, byte step) {
        PlLog.d(TAG, sensorIndex + ", sensorSettingCadenceSetGroup " + target);
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendSensorCadence(null, (short) 0, sensorIndex, pinterval, pcondAbove, pdeltaAbove, ptimeAbove, ninterval, ncondBelow, ndeltaBelow, step, true, target);
        return Util.PL_OK;
    }

    public int sensorSettingGet(byte[] out, int dst, byte sensorIndex) {
        PlLog.d(TAG, "sensorSettingGet ");
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short _dst = genUnitMask(dst);
        // The payload is the single sensor index byte, sent with opcode 1104.
        MeshFunc.getInstance().sendMessage(out, _dst, (short) 1104, new byte[]{sensorIndex}, 1, false, 0);
        return Util.PL_OK;
    }

    public int conditionSet(byte[] out, int dst, MeshFunc.ConditionParameter parameter, byte step) {
        PlLog.d(TAG, "conditionSet ");
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short _dst = genUnitMask(dst);
        MeshFunc.getInstance().sendConditionSet(out, _dst, parameter, step, false, 0);
        return Util.PL_OK;
    }

    public int conditionSetGroup(byte target, MeshFunc.ConditionParameter parameter, byte step) {
        PlLog.d(TAG, "conditionSetGroup " + target);
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendConditionSet(null, (short) 0, parameter, step, false, target);
        return Util.PL_OK;
    }

    public int conditionGet(byte[] out, int dst) {
        PlLog.d(TAG, "conditionGet ");
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short _dst = genUnitMask(dst);
        // No payload: null data with length 0 under opcode 1155.
        MeshFunc.getInstance().sendMessage(out, _dst, (short) 1155, null, 0, false, 0);
        return Util.PL_OK;
    }

    /**
     * Logging runs before the readiness check, so the call is logged even when it then returns
     * PL_MESH_NOT_JOINED.
     */
    public int sensorMotionActiveLimitAdd(byte[] out, int dst, int ruleId, int ruleEnable, byte[] ruleCondition, int actionType, int sceneId, int onoff, int count, byte step) {
        PlLog.d(TAG, "sensorMotionActiveLimitAdd " + ruleId + ", " + ruleEnable + ", " + Util.byte2HexStr(ruleCondition) + ", " +
                actionType + ":" + sceneId + "-" + onoff + ":" + count);
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short _dst = genUnitMask(dst);
        // Each int is narrowed to a byte, keeping only its low 8 bits (300 becomes 44). ruleEnable
        // keeps its low 16 bits. The true flag is the only difference from a call with false.
        MeshFunc.getInstance().sendMotionActiveLimit(out, _dst, true, (byte) ruleId, (short) ruleEnable, ruleCondition, (byte) actionType, (byte) sceneId, (byte) onoff, (byte) count, step, false, 0);
        return Util.PL_OK;
    }

    public int sensorMotionActiveLimitAddGroup(byte target, int ruleId, int ruleEnable, byte[] ruleCondition, int actionType, int sceneId, int onoff, int count, byte step) {
        PlLog.d(TAG, target + ", sensorMotionActiveLimitAddGroup " + ruleId + ", " + ruleEnable + ", " + Util.byte2HexStr(ruleCondition) + ", " +
                actionType + ":" + sceneId + "-" + onoff + ":" + count);
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendMotionActiveLimit(null, (short) 0, true, (byte) ruleId, (short) ruleEnable, ruleCondition, (byte) actionType, (byte) sceneId, (byte) onoff, (byte) count, step, true, target);
        return Util.PL_OK;
    }
}
