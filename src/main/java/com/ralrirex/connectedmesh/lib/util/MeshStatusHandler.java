/*
 * Keeps the cached mesh device list in step with status reports and passes each report on to
 * MeshService's callback. Three entry points take a report: handleStatus takes a device address
 * string or a broadcast, handleGroupStatus takes a list of group ids, and handleMessage takes a
 * raw address or group id plus a status byte. Most opcodes become one of the TYPE_ codes and go to
 * handleSingleControl for one device, handleAllControl for every device, or handleMultiControl for
 * the units in the listed groups. Those methods rewrite the onoff, level, ctl, hsl, functionId and
 * sceneToggle fields of each matching unit in place, then call the callback. The list from
 * MeshService.API_get_list is the shared state, and the step and cycle helpers find a unit by its
 * position in that list. When mCallback is null the cache is still updated but nothing is
 * reported.
 */
package com.ralrirex.connectedmesh.lib.util;

import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Applies status messages from the mesh to the cached device list and reports them to the callback.
 */
public final class MeshStatusHandler {

  /**
   * Tag for the PlLog.d lines written when a payload is too short or a type has no case in a
   * control method.
   */
  private static final String TAG = "HandleStatus";

  //light type
  private static final short TYPE_ONOFF = 0;
  /**
   * Internal type codes. The handle methods turn opcodes into these, and the three control methods
   * switch on them. TYPE_ONOFF_OPPOSITE and TYPE_GROUP_TOGGLE flip the cached on/off state instead
   * of setting it. The _STEP and _CYCLE codes change a value relative to the one already cached.
   */
  private static final short TYPE_ONOFF_OPPOSITE = 1;
  private static final short TYPE_LEVEL = 2;
  private static final short TYPE_CTL = 3;
  private static final short TYPE_HSL = 4;
  private static final short TYPE_LEVEL_STEP = 5;
  private static final short TYPE_LEVEL_CYCLE = 6;
  private static final short TYPE_TEMPERATURE = 7;
  private static final short TYPE_TEMPERATURE_STEP = 8;
  private static final short TYPE_TEMPERATURE_CYCLE = 9;
  private static final short TYPE_SCENE_RECALL = 10;
  /**
   * Only handleGroupStatus produces this code, for opcodes 843 and 844. handleMultiControl handles
   * it together with TYPE_ONOFF_OPPOSITE and also calls onAutoOnCheckDynamic for each unit it
   * turns on.
   */
  private static final short TYPE_GROUP_TOGGLE = 11;
  /**
   * handleAllControl is the only control method with a case for this code. handleSingleControl and
   * handleMultiControl log it as unhandled and leave the cache unchanged.
   */
  private static final short TYPE_SCENE_TOGGLE = 12;

  /**
   * Equals the -1 that this class writes into a unit's sceneToggle whenever a report changes the
   * unit or a scene is cleared.
   */
  private static short NO_SCENE = -1;

  /**
   * Compared with DeviceBean.appId as a short in the onoff cases of handleAllControl and
   * handleMultiControl.
   */
  private static short ALL_DEVICES_APP_ID = (short)0xF18F;

  /**
   * Created when the class loads, so every caller of getInstance shares one handler. The handler
   * keeps no instance fields; everything it changes lives in MeshService's device list.
   */
  private static MeshStatusHandler sInstance = new MeshStatusHandler();

  public static MeshStatusHandler getInstance() {
    return sInstance;
  }

  /**
   * handle all device callback
   *
   * @param addrStr dev btMac
   * @param unitMask unit
   * @param broadcast true - No need to filter addrStr false - filter
   */
  public final void handleStatus(String addrStr, short unitMask, boolean broadcast,
      short opcode, byte[] message) {
    // A unicast report needs an address to find its device. Broadcast reports never read addrStr,
    // so it may be null or empty only when broadcast is true.
    if (!broadcast && (addrStr == null || addrStr.length() == 0)) {
      return;
    }

    // Opcodes come in sets of two, four or six that share one handling. Most become a TYPE_ code
    // and go, with the same unitMask and payload, to handleAllControl when broadcast or to
    // handleSingleControl when not. Opcodes without a case are dropped silently.
    switch (opcode) {
      case 779:
      case 780:
      case 783:
      case 784: {
        // scene recall
        if (broadcast) {
          // Scene recall changes no unit; the control method only reports the scene number taken
          // from message[0].
          handleAllControl(unitMask, TYPE_SCENE_RECALL, message);
        } else {
          handleSingleControl(addrStr, unitMask, TYPE_SCENE_RECALL, message);
        }
      }
      break;
      case 791:
      case 792:
      case 794:
      case 795: {
        // scene toggle
        if (broadcast) {
          // Only handleAllControl reports a scene toggle. A unicast toggle reaches
          // handleSingleControl, which has no case for it and only writes a log line.
          handleAllControl(unitMask, TYPE_SCENE_TOGGLE, message);
        } else {
          handleSingleControl(addrStr, unitMask, TYPE_SCENE_TOGGLE, message);
        }
      }
      break;
      case 802:
      case 803:
      case 805:
      case 806: {
        // scene off
        if (MeshService.getInstance().mCallback != null && message != null && 0 < message.length) {
          MeshService.getInstance().mCallback.onSceneOff((byte) 1, null, (byte) 0, message[0]&0xFF);
        }
      }
      break;
      case 808: {
        // clear scene
        if (message != null && 0 < message.length) {
          // Every unit of every device whose sceneToggle equals this scene id is reset to -1,
          // whatever the broadcast flag or address says. This is the same loop as
          // clearSceneToggle, and it makes no callback.
          int sceneId = message[0]&0xFF;
          List<DeviceBean> devices = MeshService.getInstance().API_get_list();
          for (int i = 0; i < devices.size(); i++) {
            for (int j = 0; j < devices.get(i).unitInfoList.size(); j++) {
              if (devices.get(i).unitInfoList.get(j).sceneToggle == sceneId) {
                devices.get(i).unitInfoList.get(j).sceneToggle = -1;
              }
            }
          }
        }
      }
      break;
      case 840:
      case 841: {
        // auto on light
        if (message != null && 0 < message.length && 1 == message[0]
            && MeshService.getInstance().mCallback != null) {
          // A broadcast auto-on is reported with type 1 and MeshService.broadcast_addr as the
          // address. The break leaves the switch, so the onoff case below is skipped and the cache
          // stays as it was.
          if (broadcast) {
            MeshService.getInstance().mCallback.onAutoOn(1, MeshService.broadcast_addr);
            break;
          }
          // Only the first six bytes of the converted address are copied, so the string must yield
          // at least six bytes or the arraycopy throws.
          byte [] mac = Util.hexStringToBytesInv(addrStr);

          // The seventh byte holds a unit index: the loop stores the lowest set bit of unitMask.
          // For unitMask 0x000C it stores 2; for unitMask 0 no bit matches and the byte stays 0.
          byte [] btAddr = new byte[7];
          System.arraycopy(mac, 0, btAddr, 0, 6);
          for (int i = 0; i < 16; i++) {
            if (Util.isBitSet(unitMask, i)) {
              btAddr[6] = (byte) i;
              break;
            }
          }
          // Reports one unit with type 1 and then breaks out. Auto-on reports never update the
          // cache themselves; only when the checks above fail does control fall through to the
          // onoff handling.
          MeshService.getInstance().mCallback.onAutoOn(1, btAddr);
          break;
        }
      }
      // not an auto-on report: handled as onoff
      case 833:
      case 834: {
        // onoff
        if (broadcast) {
          // message[0] is the on/off value: 0 turns the selected units off and any other value
          // turns them on.
          handleAllControl(unitMask, TYPE_ONOFF, message);
        } else {
          handleSingleControl(addrStr, unitMask, TYPE_ONOFF, message);
        }
      }
      break;
      case 837:
      case 838:
      case 843:
      case 844:
      case 846:
      case 847: {
        // onoff opposite
        if (broadcast) {
          // Opposite reports carry no value, so null is passed, and each selected unit's cached
          // onoff is flipped rather than set.
          handleAllControl(unitMask, TYPE_ONOFF_OPPOSITE, null);
        } else {
          handleSingleControl(addrStr, unitMask, TYPE_ONOFF_OPPOSITE, null);
        }
      }
      break;
      case 865:
      case 866: {
        // level
        if (broadcast) {
          // The first two payload bytes are the level. A level of 0 turns the units off but keeps
          // their stored level and lightness values.
          handleAllControl(unitMask, TYPE_LEVEL, message);
        } else {
          handleSingleControl(addrStr, unitMask, TYPE_LEVEL, message);
        }
      }
      break;
      case 869:
      case 870: {
        // level step
        if (broadcast) {
          // A step payload is four bytes read as one int, which adjustLevel adds to each unit's
          // current level.
          handleAllControl(unitMask, TYPE_LEVEL_STEP, message);
        } else {
          handleSingleControl(addrStr, unitMask, TYPE_LEVEL_STEP, message);
        }
      }
      break;
      case 872:
      case 873: {
        // level cycle
        if (broadcast) {
          // A cycle payload is two bytes. cycleLevel moves each unit's level by that amount in the
          // unit's current direction and reverses the direction at either end of the range.
          handleAllControl(unitMask, TYPE_LEVEL_CYCLE, message);
        } else {
          handleSingleControl(addrStr, unitMask, TYPE_LEVEL_CYCLE, message);
        }
      }
      break;
      case 913:
      case 914: {
        // ctl
        if (broadcast) {
          // CTL payloads are six bytes: lightness, temperature and deltaUv, two bytes each.
          handleAllControl(unitMask, TYPE_CTL, message);
        } else {
          handleSingleControl(addrStr, unitMask, TYPE_CTL, message);
        }
      }
      break;
      case 923:
      case 924: {
        // temperature
        if (broadcast) {
          // Sets ctl.temperature only on units whose functionId is 4 or 5; on/off and level are
          // not changed.
          handleAllControl(unitMask, TYPE_TEMPERATURE, message);
        } else {
          handleSingleControl(addrStr, unitMask, TYPE_TEMPERATURE, message);
        }
      }
      break;
      case 926:
      case 927: {
        // temperature delta
        if (broadcast) {
          // A four-byte offset that adjustTemperature adds to each unit's cached temperature,
          // clamping the result to 0..65535.
          handleAllControl(unitMask, TYPE_TEMPERATURE_STEP, message);
        } else {
          handleSingleControl(addrStr, unitMask, TYPE_TEMPERATURE_STEP, message);
        }
      }
      break;
      case 935:
      case 936: {
        // temperature Cycle
        if (broadcast) {
          // A two-byte step that cycleTemperature applies in each unit's current temperature
          // direction.
          handleAllControl(unitMask, TYPE_TEMPERATURE_CYCLE, message);
        } else {
          handleSingleControl(addrStr, unitMask, TYPE_TEMPERATURE_CYCLE, message);
        }
      }
      break;
      case 977:
      case 978: {
        //hsl
        if (broadcast) {
          // HSL payloads are six bytes: lightness, hue and saturation. Only units that
          // AttributesManagement reports as supporting function 5 take all three values.
          handleAllControl(unitMask, TYPE_HSL, message);
        } else {
          handleSingleControl(addrStr, unitMask, TYPE_HSL, message);
        }
      }
      break;
      default:
        break;
    }
  }

  /**
   * handle group display
   *
   */
  public final void handleGroupStatus(List<Integer> groupList, short opcode, byte[] message) {
    // Every case here goes to handleMultiControl with the given group ids, so units are picked by
    // their own groupList and no unit mask is used. Unlike handleStatus, opcodes 843 and 844
    // become TYPE_GROUP_TOGGLE. There are no cases for scene toggle, scene off or scene clear, and
    // unknown opcodes are logged.
    switch (opcode) {
      case 779:
      case 780:
      case 783:
      case 784: {
        // scene recall
        handleMultiControl(groupList, TYPE_SCENE_RECALL, message);
      }
      break;
      case 833:
      case 834: {
        // onoff
        handleMultiControl(groupList, TYPE_ONOFF, message);
      }
      break;
      case 837:
      case 838:
      case 846:
      case 847: {
        // onoff opposite
        handleMultiControl(groupList, TYPE_ONOFF_OPPOSITE, null);
      }
      break;
      case 840:
      case 841: {
        //auto on
        if (message != null && 0 < message.length && 1 == message[0]
            && groupList != null && 0 < groupList.size()
            && MeshService.getInstance().mCallback != null) {
          // byteValue keeps only the low byte of each group id, so id 300 would be sent as 44. The
          // callback gets type 2 and one byte per group, in list order.
          byte[] groupArrays = new byte[groupList.size()];
          for (int i = 0; i < groupList.size(); i ++) {
            groupArrays[i] = groupList.get(i).byteValue();
          }
          MeshService.getInstance().mCallback.onAutoOn(2, groupArrays);
        } else {
          // When the first payload byte is not 1, the list is empty, or there is no callback, the
          // report is applied as a plain onoff with the same payload.
          handleMultiControl(groupList, TYPE_ONOFF, message);
        }
      }
      break;
      case 843:
      case 844: {
        // group toggle
        handleMultiControl(groupList, TYPE_GROUP_TOGGLE, null);
      }
      break;
      case 865:
      case 866: {
        // lightness
        handleMultiControl(groupList, TYPE_LEVEL, message);
      }
      break;
      case 869:
      case 870: {
        // lightness delta
        handleMultiControl(groupList, TYPE_LEVEL_STEP, message);
      }
      break;
      case 872:
      case 873: {
        // lightness cycle
        handleMultiControl(groupList, TYPE_LEVEL_CYCLE, message);
      }
      break;
      case 913:
      case 914: {
        // ctl
        handleMultiControl(groupList, TYPE_CTL, message);
      }
      break;
      case 923:
      case 924: {
        // temperature
        handleMultiControl(groupList, TYPE_TEMPERATURE, message);
      }
      break;
      case 926:
      case 927: {
        // temperature delta
        handleMultiControl(groupList, TYPE_TEMPERATURE_STEP, message);
      }
      break;
      case 935:
      case 936: {
        // temperature cycle
        handleMultiControl(groupList, TYPE_TEMPERATURE_CYCLE, message);
      }
      break;
      case 977:
      case 978: {
        //hsl
        handleMultiControl(groupList, TYPE_HSL, message);
      }
      break;
      default:{
        PlLog.d(TAG, "group msg unHandled");
      }
      break;
    }
  }

  /**
   * handle messages from mesh
   *
   * @param broadcast true - message addressed to group groupId
   */
  public final void handleMessage(byte[] addr, short unitMask,short opcode,
                  byte[] payloadParams, byte status, boolean broadcast, byte groupId) {
    // type stays -1 for any opcode not listed here, including the level and temperature step and
    // cycle opcodes, so those reports are dropped. Opcodes 840 and 841 count as plain onoff and
    // 843 and 844 as onoff opposite, the same grouping as opcodeToType.
    int type;
    switch (opcode) {
      case 779:
      case 780:
      case 783:
      case 784:{
        type = TYPE_SCENE_RECALL;
      }
      break;
      case 913:
      case 914:{
        type = TYPE_CTL;
      }
      break;
      case 923:
      case 924:{
        type = TYPE_TEMPERATURE;
      }
      break;
      case 977:
      case 978:{
        type = TYPE_HSL;
      }
      break;
      case 791:
      case 792:
      case 794:
      case 795:{
        type = TYPE_SCENE_TOGGLE;
      }
      break;
      case 833:
      case 834:
      case 840:
      case 841:{
        type = TYPE_ONOFF;
      }
      break;
      case 837:
      case 838:
      case 843:
      case 844:
      case 846:
      case 847:{
        type = TYPE_ONOFF_OPPOSITE;
      }
      break;
      case 865:
      case 866:{
        type = TYPE_LEVEL;
      }
      break;
      default:{
        type = -1;
      }
      break;
    }
    // Any nonzero status drops the report before the type or the address is looked at, so nothing
    // is applied or reported.
    if (0 != status) {//not success
      return;
    }

    if (-1 == type) {
      return;
    }

    if (broadcast) {
      // Only opcode 841, not 840, with a first payload byte of 1 becomes a group auto-on. It is
      // reported with type 2 and the one group id, the cache is left unchanged, and the method
      // returns.
      if (841 == opcode && null != payloadParams && 1 == payloadParams[0]
          && MeshService.getInstance().mCallback != null) {
        byte[] group = new byte[1];
        group[0] = groupId;
        MeshService.getInstance().mCallback.onAutoOn(2, group);
        return;
      }

      List<Integer> groupList = new ArrayList<>();
      // groupId is a signed byte, so & 0xFF widens it to 0..255 before boxing; group byte -56
      // becomes Integer 200. handleMultiControl then compares this Integer with the ids in each
      // unit's groupList.
      groupList.add(groupId & 0xFF);
      handleMultiControl(groupList, (short)type, payloadParams);

    } else {
      // A four-byte address that Util.byte_equal finds equal to MeshService.broadcast_addr targets
      // every device. Any other address is resolved through getDeviceBean and passed on as the
      // device's btAddrStr, because handleSingleControl finds devices by that string.
      if (null != addr && 4 == addr.length && Util.byte_equal(addr, MeshService.broadcast_addr, 0, 4)) {
        handleAllControl(unitMask, (short)type, payloadParams);
      } else {
        // An address that matches no cached device is dropped without a log line.
        DeviceBean deviceBean = MeshService.getInstance().getDeviceBean(addr);
        if (deviceBean != null) {
          handleSingleControl(deviceBean.btAddrStr, unitMask, (short)type, payloadParams);
        }
      }

    }
  }

  //control certain device
  private void handleSingleControl(String addrStr, short unitMask, short type, byte[] message) {
    boolean isFound = false;
    DeviceBean device = null;
    int deviceIndex;
    // Linear search: the loop stops at the first list entry whose address string equals addrStr.
    // deviceIndex keeps that entry's position, which adjustLevel, cycleLevel, adjustTemperature
    // and cycleTemperature need to find the same unit again.
    for (deviceIndex = 0; deviceIndex < MeshService.getInstance().API_get_list().size(); deviceIndex++) {
      device = MeshService.getInstance().getDeviceBeanFromList(deviceIndex);
      if (device!=null && device.getBtAddrStr().equals(addrStr)) {
        isFound = true;
        break;
      }
    }
    // isFound is needed because, when no address matches, device still holds the last entry
    // checked; without the flag that device would be changed.
    if (!isFound || device == null)
      return;

    // Bit i of unitMask selects unit i of this device's unitInfoList, so unitMask 0x0005 selects
    // units 0 and 2. Every case that changes a unit also sets its sceneToggle to -1.
    switch (type) {
      //onoff
      case TYPE_ONOFF: {
        if (message != null && message.length != 0) {
          for (int i = 0; i < device.unitInfoList.size(); i++) {
            if (Util.isBitSet(unitMask, i)) {
              device.unitInfoList.get(i).onoff = message[0] == 0 ? false : true;
              device.unitInfoList.get(i).sceneToggle = -1;
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            // Single-device reports pass type 2, the address bytes from
            // hexStringToBytesInv(addrStr), the raw message[0], and null for the group list.
            MeshService.getInstance().mCallback.onOnoffStatus((byte) 2, Util.hexStringToBytesInv(addrStr), (byte) 0, message[0], null);
          }
        } else {
          PlLog.d(TAG, "single control len err " + type);
        }
      }
      break;
      //onoff opposite
      case TYPE_ONOFF_OPPOSITE: {
        for (int i = 0; i < device.unitInfoList.size(); i++) {
          if (Util.isBitSet(unitMask, i)) {
            // Each selected unit is flipped on its own, so units that differed before still
            // differ. The callback always reports value 0, whatever the new states are.
            device.unitInfoList.get(i).onoff = !device.unitInfoList.get(i).onoff;
            device.unitInfoList.get(i).sceneToggle = -1;
          }
        }

        if (MeshService.getInstance().mCallback != null) {
          MeshService.getInstance().mCallback.onOnoffStatus((byte) 2, Util.hexStringToBytesInv(addrStr), (byte) 0, (byte) 0, null);
        }
      }
      break;
      //level
      case TYPE_LEVEL: {
        if (message != null && 2 <= message.length) {
          int level = Util.byte2short2int(message, 0);

          // Example: a level of 20000 writes 20000 to level, ctl.lightness and hsl.lightness and
          // turns the unit on. A level of 0 turns it off and leaves those three fields as they
          // were.
          for (int i = 0; i < device.unitInfoList.size(); i++) {
            if (Util.isBitSet(unitMask, i)) {
              device.unitInfoList.get(i).level = (level == 0) ? device.unitInfoList.get(i).level : level;

              device.unitInfoList.get(i).ctl.lightness = (level == 0) ? device.unitInfoList.get(i).ctl.lightness : level;

              device.unitInfoList.get(i).hsl.lightness = (level == 0) ? device.unitInfoList.get(i).hsl.lightness : level;

              device.unitInfoList.get(i).onoff = (level == 0) ? false : true;
              device.unitInfoList.get(i).sceneToggle = -1;
            }
          }
          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onLevelStatus((byte) 2, Util.hexStringToBytesInv(addrStr), (byte) 0, (short) level);
          }
        } else {
          PlLog.d(TAG, "single control len err " + type);
        }
      }
      break;
      //ctl
      case TYPE_CTL: {
        if (message != null && 6 <= message.length) {
          int levelTpm = Util.byte2short2int(message, 0);

          int temperature = Util.byte2short2int(message, 2);

          int deltaUv = Util.byte2short2int(message, 4);


          for (int i = 0; i < device.unitInfoList.size(); i++) {
            if (Util.isBitSet(unitMask, i)) {
              // The payload is lightness, temperature and deltaUv, two bytes each; the last is
              // stored as ctl.deltaUv. Units in function 4 or 5 are switched to 4 and
              // take all three values. Function 2 units only follow on/off, and any other function
              // is left alone.
              if (4 == device.unitInfoList.get(i).functionId || 5 == device.unitInfoList.get(i).functionId) {
                device.unitInfoList.get(i).functionId = 4;

                // levelTpm 0 keeps level and ctl.lightness and sets onoff false, the same zero
                // rule as TYPE_LEVEL. hsl.lightness is not touched by a CTL report.
                device.unitInfoList.get(i).level = (levelTpm == 0) ? device.unitInfoList.get(i).level : levelTpm;

                device.unitInfoList.get(i).ctl.lightness = (levelTpm == 0) ? device.unitInfoList.get(i).ctl.lightness : levelTpm;

                device.unitInfoList.get(i).ctl.temperature = temperature;

                device.unitInfoList.get(i).ctl.deltaUv = deltaUv;

                device.unitInfoList.get(i).onoff = (levelTpm == 0) ? false : true;
                device.unitInfoList.get(i).sceneToggle = -1;
              } else if (2 == device.unitInfoList.get(i).functionId) {
                device.unitInfoList.get(i).onoff = (levelTpm == 0) ? false : true;

                device.unitInfoList.get(i).sceneToggle = -1;
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            // Reports the payload values cast back to short, not the cached ones. The report is
            // made even when no selected unit had function 2, 4 or 5.
            MeshService.getInstance().mCallback.onCTLStatus((byte) 2, Util.hexStringToBytesInv(addrStr), (byte) 0, (short) levelTpm, (short) temperature, (short) deltaUv);
          }
        } else {
          PlLog.d(TAG, "single control len err " + type);
        }
      }
      break;
      //hsl
      case TYPE_HSL: {
        if (message != null && 6 <= message.length) {
          int levelTpm = Util.byte2short2int(message, 0);

          int hue = Util.byte2short2int(message, 2);

          int satu = Util.byte2short2int(message, 4);


          for (int i = 0; i < device.unitInfoList.size(); i++) {
            if (Util.isBitSet(unitMask, i)) {
              // AttributesManagement decides HSL support from the device's appId, companyId and
              // productId and the unit index, not from the current functionId. A supporting unit
              // is switched to function 5, and its ctl fields are left unchanged.
              if (AttributesManagement.getInstance().isFuncSupport(device.appId,
                      device.companyId, device.productId, i, 5)) {
                device.unitInfoList.get(i).functionId = 5;

                device.unitInfoList.get(i).level = (levelTpm == 0) ? device.unitInfoList.get(i).level : levelTpm;

                device.unitInfoList.get(i).hsl.lightness = (levelTpm == 0) ? device.unitInfoList.get(i).hsl.lightness : levelTpm;

                device.unitInfoList.get(i).hsl.hue = hue;

                device.unitInfoList.get(i).hsl.saturation = satu;

                device.unitInfoList.get(i).onoff = (levelTpm == 0) ? false : true;

                device.unitInfoList.get(i).sceneToggle = -1;
              } else if (2 == device.unitInfoList.get(i).functionId) {
                device.unitInfoList.get(i).onoff = (levelTpm == 0) ? false : true;

                device.unitInfoList.get(i).sceneToggle = -1;
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onHSLStatus((byte) 2, Util.hexStringToBytesInv(addrStr), (byte) 0, (short) levelTpm, (short) hue, (short) satu);
          }
        } else {
          PlLog.d(TAG, "single control len err " + type);
        }

      }
      break;
      //level step
      case TYPE_LEVEL_STEP: {
        if (message != null && 4 <= message.length) {
          // Four bytes at offset 0 form the step. adjustLevel returns -1 only when the indices are
          // out of range, and in that case the unit is skipped.
          int levelStep = Util.byte2int(message, 0);
          int level = 0;
          for (int i = 0; i < device.unitInfoList.size(); i++) {
            if (Util.isBitSet(unitMask, i)) {
              // adjustLevel reads the cached unit by list index, so deviceIndex must still point
              // at this device in API_get_list.
              level = adjustLevel(deviceIndex, i, levelStep);

              if (0 <= level) {
                // A result of 0 turns the unit off and keeps its stored level. When profileVer is
                // above 0, an on unit stepped below zero gets 1 instead and stays on.
                device.unitInfoList.get(i).level = (level == 0) ? device.unitInfoList.get(i).level : level;

                device.unitInfoList.get(i).ctl.lightness = (level == 0) ? device.unitInfoList.get(i).ctl.lightness : level;

                device.unitInfoList.get(i).hsl.lightness = (level == 0) ? device.unitInfoList.get(i).hsl.lightness : level;

                device.unitInfoList.get(i).onoff = (level == 0) ? false : true;

                device.unitInfoList.get(i).sceneToggle = -1;
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            // Reports the level computed for the last selected unit only, or 0 when unitMask
            // selects no unit. Other selected units may have ended at different levels.
            MeshService.getInstance().mCallback.onLevelStatus((byte) 2, Util.hexStringToBytesInv(addrStr), (byte) 0, (short) level);
          }
        } else {
          PlLog.d(TAG, "single control len err " + type);
        }

      }
      break;
      //level cycle
      case TYPE_LEVEL_CYCLE: {
        int level = 0;
        if (message != null && 2 <= message.length) {
          int levelTpm = Util.byte2short2int(message, 0);

          for (int i = 0; i < device.unitInfoList.size(); i++) {
            if (Util.isBitSet(unitMask, i)) {
              // cycleLevel also flips the unit's levelToggleUP when the level reaches either end,
              // so repeated cycle reports sweep the level up and then down.
              level = cycleLevel(deviceIndex, i, levelTpm);

              if (0 <= level) {
                device.unitInfoList.get(i).level = (level == 0) ? device.unitInfoList.get(i).level : level;

                device.unitInfoList.get(i).ctl.lightness = (level == 0) ? device.unitInfoList.get(i).ctl.lightness : level;

                device.unitInfoList.get(i).hsl.lightness = (level == 0) ? device.unitInfoList.get(i).hsl.lightness : level;

                device.unitInfoList.get(i).onoff = (level == 0) ? false : true;

                device.unitInfoList.get(i).sceneToggle = -1;
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onLevelStatus((byte) 2, Util.hexStringToBytesInv(addrStr), (byte) 0, (short) level);
          }
        } else {
          PlLog.d(TAG, "single control len err " + type);
        }

      }
      break;
      //temperature
      case TYPE_TEMPERATURE: {
        if (message != null && 2 <= message.length) {
          int temperature = Util.byte2short2int(message, 0);

          for (int i = 0; i < device.unitInfoList.size(); i++) {
            if (Util.isBitSet(unitMask, i)) {
              // Temperature applies only to units in function 4 or 5 and forces them to 4; on/off,
              // level and deltaUv are unchanged.
              if ((4 == device.unitInfoList.get(i).functionId) || (5 == device.unitInfoList.get(i).functionId)) {
                device.unitInfoList.get(i).functionId = 4;

                device.unitInfoList.get(i).ctl.temperature = temperature;

                device.unitInfoList.get(i).sceneToggle = -1;
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            // The lightness and deltaUv in this report come from unit 0 of the device, whichever
            // units unitMask selected; only the temperature is the payload value.
            MeshService.getInstance().mCallback.onCTLStatus((byte) 2, Util.hexStringToBytesInv(addrStr), (byte) 0, (short) device.unitInfoList.get(0).ctl.lightness, (short) temperature, (short) device.unitInfoList.get(0).ctl.deltaUv);
          }
        } else {
          PlLog.d(TAG, "single control len err " + type);
        }

      }
      break;
      //temperature step
      case TYPE_TEMPERATURE_STEP: {
        int temperature = 0;
        if (message != null && 4 <= message.length) {
          int temperatureStep = Util.byte2int(message, 0);
          for (int i = 0; i < device.unitInfoList.size(); i++) {
            if (Util.isBitSet(unitMask, i)) {
              if ((4 == device.unitInfoList.get(i).functionId) || (5 == device.unitInfoList.get(i).functionId)) {

                // Function 4 or 5 is checked before the call, so other units are neither changed
                // nor counted in the reported temperature.
                temperature = adjustTemperature(deviceIndex, i, temperatureStep);

                if (0 <= temperature) {
                  device.unitInfoList.get(i).functionId = 4;

                  device.unitInfoList.get(i).ctl.temperature = temperature;

                  device.unitInfoList.get(i).sceneToggle = -1;
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            // Reports the last computed temperature, or 0 if no selected unit was in function 4 or
            // 5, together with unit 0's lightness and deltaUv.
            MeshService.getInstance().mCallback.onCTLStatus((byte) 2, Util.hexStringToBytesInv(addrStr), (byte) 0, (short) device.unitInfoList.get(0).ctl.lightness, (short) temperature, (short) device.unitInfoList.get(0).ctl.deltaUv);
          }
        } else {
          PlLog.d(TAG, "single control len err " + type);
        }
      }
      break;
      //temperature cycle
      case TYPE_TEMPERATURE_CYCLE: {
        int cycleTemp = 0;
        if (message != null && 2 <= message.length) {

          int temperature = Util.byte2short2int(message, 0);

          for (int i = 0; i < device.unitInfoList.size(); i++) {
            if (Util.isBitSet(unitMask, i)) {
              if ((4 == device.unitInfoList.get(i).functionId) || (5 == device.unitInfoList.get(i).functionId)) {

                // cycleTemperature flips the unit's temperatureToggleUP at either end of the
                // range, so repeated cycles sweep back and forth.
                cycleTemp = cycleTemperature(deviceIndex, i, temperature);

                if (0 <= cycleTemp) {
                  device.unitInfoList.get(i).functionId = 4;

                  device.unitInfoList.get(i).ctl.temperature = cycleTemp;

                  device.unitInfoList.get(i).sceneToggle = -1;
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onCTLStatus((byte) 2, Util.hexStringToBytesInv(addrStr), (byte) 0, (short) device.unitInfoList.get(0).ctl.lightness, (short) cycleTemp, (short) device.unitInfoList.get(0).ctl.deltaUv);
          }
        } else {
          PlLog.d(TAG, "single control len err " + type);
        }
      }
      break;
      //scene
      case TYPE_SCENE_RECALL: {
        if (MeshService.getInstance().mCallback != null) {
          // Scene recall only reports message[0] as an unsigned scene number with type 2; no unit
          // is changed.
          MeshService.getInstance().mCallback.onSceneRecallStatus((byte) 2, Util.hexStringToBytesInv(addrStr), (byte) 0, (byte) 0, message[0] & 0xFF);
        }
      }
      break;
      default: {
        // TYPE_SCENE_TOGGLE and TYPE_GROUP_TOGGLE end here: a log line is written, nothing is
        // changed and no callback is made.
        PlLog.d(TAG, "single control unHandled " + type);
      }
    }
  }

  // control all devices
  private void handleAllControl(short unitMask, short type, byte[] message) {
    // The list is read once. Every device in it is treated alike, and unitMask bit j selects unit
    // j of each device, so a device with fewer units simply has fewer units that can match.
    List<DeviceBean> devices = MeshService.getInstance().API_get_list();
    switch (type) {
      //onoff
      case TYPE_ONOFF: {
        if (message != null && message.length != 0) {
          for (int i = 0; i < devices.size(); i++) {
            // devices with app id -3697 ignore an "off" message
            if (ALL_DEVICES_APP_ID != devices.get(i).appId || message[0] != 0) {
              for (int j = 0; j < devices.get(i).unitInfoList.size(); j++) {
                if (Util.isBitSet(unitMask, j)) {
                  devices.get(i).unitInfoList.get(j).onoff = (message[0] == 0) ? false : true;

                  devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            // All-device reports pass type 1 and a null address. The reported value is message[0],
            // even for an off that devices with ALL_DEVICES_APP_ID did not apply.
            MeshService.getInstance().mCallback.onOnoffStatus((byte) 1, null, (byte) 0, message[0], null);
          }
        } else {

          PlLog.d(TAG, "all control len err " + type);
        }
      }
      break;
      //onoff opposite
      case TYPE_ONOFF_OPPOSITE: {
        for (int i = 0; i < devices.size(); i++) {
          for (int j = 0; j <devices.get(i).unitInfoList.size(); j++) {
            if (Util.isBitSet(unitMask, j)) {
              // Every selected unit of every device is flipped on its own, and the callback
              // reports value 0.
              devices.get(i).unitInfoList.get(j).onoff = !devices.get(i).unitInfoList.get(j).onoff;

              devices.get(i).unitInfoList.get(j).sceneToggle = -1;
            }
          }
        }

        if (MeshService.getInstance().mCallback != null) {
          MeshService.getInstance().mCallback.onOnoffStatus((byte) 1, null, (byte) 0, (byte) 0, null);
        }
      }
      break;
      //level
      case TYPE_LEVEL: {
        if (message != null && 2 <= message.length) {
          // The same zero rule as the single-device case: a level of 0 turns the units off and
          // keeps their stored level and lightness values.
          int level = Util.byte2short2int(message, 0);

          for (int i = 0; i < devices.size(); i++) {
            for (int j = 0; j <devices.get(i).unitInfoList.size(); j++) {
              if (Util.isBitSet(unitMask, j)) {
                devices.get(i).unitInfoList.get(j).level = (level == 0) ? devices.get(i).unitInfoList.get(j).level : level;

                devices.get(i).unitInfoList.get(j).ctl.lightness = (level == 0) ? devices.get(i).unitInfoList.get(j).ctl.lightness : level;

                devices.get(i).unitInfoList.get(j).hsl.lightness = (level == 0) ? devices.get(i).unitInfoList.get(j).hsl.lightness : level;

                devices.get(i).unitInfoList.get(j).onoff = (level == 0) ? false : true;

                devices.get(i).unitInfoList.get(j).sceneToggle = -1;
              }
            }
          }
          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onLevelStatus((byte) 1, null, (byte) 0, (short) level);
          }
        } else {
          PlLog.d(TAG, "all control len err " + type);
        }

      }
      break;
      //ctl
      case TYPE_CTL: {
        if (message != null && 6 <= message.length) {
          int levelTpm = Util.byte2short2int(message, 0);

          int temperature = Util.byte2short2int(message, 2);

          int deltaUv = Util.byte2short2int(message, 4);

          for (int i = 0; i < devices.size(); i++) {
            for (int j = 0; j < devices.get(i).unitInfoList.size(); j++) {
              if (Util.isBitSet(unitMask, j)) {
                // Units in function 4 or 5 take lightness, temperature and deltaUv and end in
                // function 4. Function 2 units only follow on/off, and units in any other function
                // are skipped.
                if (4 == devices.get(i).unitInfoList.get(j).functionId || 5 == devices.get(i).unitInfoList.get(j).functionId) {
                  devices.get(i).unitInfoList.get(j).functionId = 4;

                  devices.get(i).unitInfoList.get(j).level = (levelTpm == 0) ? devices.get(i).unitInfoList.get(j).level : levelTpm;

                  devices.get(i).unitInfoList.get(j).ctl.lightness = (levelTpm == 0) ? devices.get(i).unitInfoList.get(j).ctl.lightness : levelTpm;

                  devices.get(i).unitInfoList.get(j).ctl.temperature = temperature;

                  devices.get(i).unitInfoList.get(j).ctl.deltaUv = deltaUv;

                  devices.get(i).unitInfoList.get(j).onoff = (levelTpm == 0) ? false : true;

                  devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                } else if (2 == devices.get(i).unitInfoList.get(j).functionId) {
                  devices.get(i).unitInfoList.get(j).onoff = (levelTpm == 0) ? false : true;

                  devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onCTLStatus((byte) 1, null, (byte) 0, (short) levelTpm, (short) temperature, (short) deltaUv);
          }
        } else {
          PlLog.d(TAG, "all control len err " + type);
        }
      }
      break;
      //hsl
      case TYPE_HSL: {
        if (message != null && 6 <= message.length) {
          int levelTpm = Util.byte2short2int(message, 0);

          int hue = Util.byte2short2int(message, 2);

          int satu = Util.byte2short2int(message, 4);

          for (int i = 0; i < devices.size(); i++) {
            for (int j = 0; j <devices.get(i).unitInfoList.size(); j++) {
              if (Util.isBitSet(unitMask, j)) {
                // AttributesManagement is asked once per selected unit of each device, using that
                // device's ids and the unit index j.
                if (AttributesManagement.getInstance().isFuncSupport(devices.get(i).appId,
                        devices.get(i).companyId, devices.get(i).productId, j, 5)) {
                  devices.get(i).unitInfoList.get(j).functionId = 5;

                  devices.get(i).unitInfoList.get(j).level = (levelTpm == 0) ? devices.get(i).unitInfoList.get(j).level : levelTpm;

                  devices.get(i).unitInfoList.get(j).hsl.lightness = (levelTpm == 0) ? devices.get(i).unitInfoList.get(j).hsl.lightness : levelTpm;

                  devices.get(i).unitInfoList.get(j).hsl.hue = hue;

                  devices.get(i).unitInfoList.get(j).hsl.saturation = satu;

                  devices.get(i).unitInfoList.get(j).onoff = (levelTpm == 0) ? false : true;

                  devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                } else if (2 == devices.get(i).unitInfoList.get(j).functionId) {
                  devices.get(i).unitInfoList.get(j).onoff = (levelTpm == 0) ? false : true;

                  devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onHSLStatus((byte) 1, null, (byte) 0, (short) levelTpm, (short) hue, (short) satu);
          }
        } else {
          PlLog.d(TAG, "all control len err " + type);
        }
      }
      break;
      //level step
      case TYPE_LEVEL_STEP: {
        if (message != null && 4 <= message.length) {
          int levelStep = Util.byte2int(message, 0);
          int level = 0;
          for (int i = 0; i < devices.size(); i++) {
            for (int j = 0; j <devices.get(i).unitInfoList.size(); j++) {
              if (Util.isBitSet(unitMask, j)) {
                // adjustLevel looks the unit up again by index i in API_get_list, so the list must
                // not change order while this loop runs.
                level = adjustLevel(i, j, levelStep);
                if (0 <= level) {
                  devices.get(i).unitInfoList.get(j).level = (level == 0) ? devices.get(i).unitInfoList.get(j).level : level;

                  devices.get(i).unitInfoList.get(j).ctl.lightness = (level == 0) ? devices.get(i).unitInfoList.get(j).ctl.lightness : level;

                  devices.get(i).unitInfoList.get(j).hsl.lightness = (level == 0) ? devices.get(i).unitInfoList.get(j).hsl.lightness : level;

                  devices.get(i).unitInfoList.get(j).onoff = (level == 0) ? false : true;

                  devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            // Reports only the last level computed across all devices, or 0 if no unit was
            // selected.
            MeshService.getInstance().mCallback.onLevelStatus((byte) 1, null, (byte) 0, (short) level);
          }
        } else {
          PlLog.d(TAG, "all control len err " + type);
        }
      }
      break;
      //level cycle
      case TYPE_LEVEL_CYCLE: {
        int level = 0;
        if (message != null && 2 <= message.length) {
          int levelTpm = Util.byte2short2int(message, 0);

          for (int i = 0; i < devices.size(); i++) {
            for (int j = 0; j <devices.get(i).unitInfoList.size(); j++) {
              if (Util.isBitSet(unitMask, j)) {
                level = cycleLevel(i, j, levelTpm);

                if (0 <= level) {
                  devices.get(i).unitInfoList.get(j).level = (level == 0) ? devices.get(i).unitInfoList.get(j).level : level;

                  devices.get(i).unitInfoList.get(j).ctl.lightness = (level == 0) ? devices.get(i).unitInfoList.get(j).ctl.lightness : level;

                  devices.get(i).unitInfoList.get(j).hsl.lightness = (level == 0) ? devices.get(i).unitInfoList.get(j).hsl.lightness : level;

                  devices.get(i).unitInfoList.get(j).onoff = (level == 0) ? false : true;

                  devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onLevelStatus((byte) 1, null, (byte) 0, (short) level);
          }
        } else {
          PlLog.d(TAG, "all control len err " + type);
        }
      }
      break;
      //temperature
      case TYPE_TEMPERATURE: {
        if (message != null && 2 <= message.length) {
          int temperature = Util.byte2short2int(message, 0);

          for (int i = 0; i < devices.size(); i++) {
            for (int j = 0; j <devices.get(i).unitInfoList.size(); j++) {
              if (Util.isBitSet(unitMask, j)) {
                if (4 == devices.get(i).unitInfoList.get(j).functionId || 5 == devices.get(i).unitInfoList.get(j).functionId) {
                  devices.get(i).unitInfoList.get(j).functionId = 4;

                  devices.get(i).unitInfoList.get(j).ctl.temperature = temperature;

                  devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            // The all-device temperature report passes 0 for lightness and deltaUv, while the
            // single-device form uses unit 0's values.
            MeshService.getInstance().mCallback.onCTLStatus((byte) 1, null, (byte) 0, (short) 0, (short) temperature, (short) 0);
          }
        } else {
          PlLog.d(TAG, "all control len err " + type);
        }
      }
      break;
      //temperature step
      case TYPE_TEMPERATURE_STEP: {
        int temperature = 0;
        if (message != null && 4 <= message.length) {
          int temperatureStep = Util.byte2int(message, 0);
          for (int i = 0; i < devices.size(); i++) {
            for (int j = 0; j <devices.get(i).unitInfoList.size(); j++) {
              if (Util.isBitSet(unitMask, j)) {
                if (4 == devices.get(i).unitInfoList.get(j).functionId || 5 == devices.get(i).unitInfoList.get(j).functionId) {

                  // adjustTemperature works from each unit's own cached temperature, so units can
                  // end at different values; only the last one is reported.
                  temperature = adjustTemperature(i, j, temperatureStep);

                  if (0 <= temperature) {
                    devices.get(i).unitInfoList.get(j).functionId = 4;

                    devices.get(i).unitInfoList.get(j).ctl.temperature = temperature;

                    devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                  }
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onCTLStatus((byte) 1, null, (byte) 0, (short) 0, (short) temperature, (short) 0);
          }
        } else {
          PlLog.d(TAG, "all control len err " + type);
        }
      }
      break;
      //temperature cycle
      case TYPE_TEMPERATURE_CYCLE: {
        int cycleTemp = 0;
        if (message != null && 2 <= message.length) {

          int temperatureCycle = Util.byte2short2int(message, 0);
          for (int i = 0; i < devices.size(); i++) {
            for (int j = 0; j <devices.get(i).unitInfoList.size(); j++) {
              if (Util.isBitSet(unitMask, j)) {
                if (4 == devices.get(i).unitInfoList.get(j).functionId || 5 == devices.get(i).unitInfoList.get(j).functionId) {

                  // The cycle direction is stored per unit, so units that started in different
                  // directions keep moving in different directions.
                  cycleTemp = cycleTemperature(i, j, temperatureCycle);

                  if (0 <= cycleTemp) {
                    devices.get(i).unitInfoList.get(j).functionId = 4;

                    devices.get(i).unitInfoList.get(j).ctl.temperature = cycleTemp;

                    devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                  }
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onCTLStatus((byte) 1, null, (byte) 0, (short) 0, (short) cycleTemp, (short) 0);
          }
        } else {
          PlLog.d(TAG, "all control len err " + type);
        }
      }
      break;
      //scene
      case TYPE_SCENE_RECALL: {
        if (MeshService.getInstance().mCallback != null) {
          // Reports message[0] as an unsigned scene number with type 1 and changes no unit.
          MeshService.getInstance().mCallback.onSceneRecallStatus((byte) 1, null, (byte) 0, (byte) 0, message[0] & 0xFF);
        }
      }
      break;
      //scene toggle
      case TYPE_SCENE_TOGGLE: {
        if (MeshService.getInstance().mCallback != null) {
          // Scene toggle changes no cached state here; it only passes message[0] as an unsigned
          // scene number with type 1.
          MeshService.getInstance().mCallback.onSceneToggleStatus((byte) 1, null, (byte) 0, (byte) 0, message[0] & 0xFF);
        }
      }
      break;
      default: {
        // No caller in this class passes TYPE_GROUP_TOGGLE to this method; any type that reaches
        // here is logged and ignored.
        PlLog.d(TAG, "all control unHandled " + type);
      }
    }
  }

  //control certain group
  public final void handleMultiControl(List<Integer> groupList, short type, byte[] message) {

    // A unit matches when its own groupList contains a listed group id. The outer loop runs once
    // per listed group, so a unit in several listed groups is processed once for each of them,
    // except by the toggles, steps and cycles, which change it only for the first listed group
    // it is in.
    List<DeviceBean> devices = MeshService.getInstance().API_get_list();

    byte [] groupIds = new byte[groupList.size()];
    for (int k = 0; k < groupList.size(); k++) {
      groupIds[k] = groupList.get(k).byteValue();
    }
    // groupList must not be null, because its size is read before the switch.
    switch (type) {
      //onoff
      case TYPE_ONOFF: {
        if (message != null && message.length != 0) {
          // The k loop runs once per listed group. An absolute value written twice to a unit that
          // is in two listed groups ends the same, so this case needs no first-group check.
          for (int k = 0; k < groupList.size(); k++) {
            for (int i = 0; i < devices.size(); i++) {
              // devices with app id -3697 ignore an "off" message
              if (ALL_DEVICES_APP_ID != devices.get(i).appId || message[0] != 0) {
                for (int j = 0; j < devices.get(i).unitInfoList.size(); j++) {
                  // contains compares by Integer equality, so a unit matches only if its groupList
                  // holds the same numeric id.
                  if (devices.get(i).unitInfoList.get(j).groupList.contains(groupList.get(k))){
                    devices.get(i).unitInfoList.get(j).onoff = (message[0] == 0) ? false : true;

                    devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                  }
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            // Only the onoff and toggle reports hand groupList to the callback; the level, ctl,
            // hsl and temperature reports pass no groups.
            MeshService.getInstance().mCallback.onOnoffStatus((byte) 1, null, (byte) 0, message[0], groupList);
          }
        } else {

          PlLog.d(TAG, "multi control len err " + type);
        }
      }
      break;
      //onoff opposite, group toggle
      case TYPE_ONOFF_OPPOSITE:
      case TYPE_GROUP_TOGGLE: {
        for (int k = 0; k < groupList.size(); k++) {
          for (int i = 0; i < devices.size(); i++) {
            for (int j = 0; j < devices.get(i).unitInfoList.size(); j++) {
              // The disjoint check against the groups before k keeps a unit in several listed
              // groups from being flipped twice. With groupList [3, 7] and a unit in both, k = 0
              // flips it and k = 1 skips it because 3 is in the sublist; without the check the
              // unit would end unchanged.
              if (devices.get(i).unitInfoList.get(j).groupList.contains(groupList.get(k))
                  && Collections.disjoint(devices.get(i).unitInfoList.get(j).groupList, groupList.subList(0, k))){
                devices.get(i).unitInfoList.get(j).onoff = !devices.get(i).unitInfoList.get(j).onoff;

                devices.get(i).unitInfoList.get(j).sceneToggle = -1;

                // This fires only for a group toggle and only for a unit that is now on, so
                // onAutoOnCheckDynamic is called with type 1 once for each unit turned on.
                if (TYPE_GROUP_TOGGLE == type && devices.get(i).unitInfoList.get(j).onoff && MeshService.getInstance()
                        .mCallback != null) {

                  // 6 address bytes followed by the unit index
                  final byte [] btAddr = new byte[7];
                  System.arraycopy(Util.hexStringToBytesInv(devices.get(i).btAddrStr), 0, btAddr, 0, 6);
                  btAddr[6] = (byte) j;
                  MeshService.getInstance()
                          .mCallback.onAutoOnCheckDynamic(1, btAddr);
                }
              }
            }
          }
        }

        if (MeshService.getInstance().mCallback != null) {
          MeshService.getInstance().mCallback.onOnoffStatus((byte) 1, null, (byte) 0, (byte) 0, groupList);
        }
      }
      break;
      //level
      case TYPE_LEVEL: {
        if (message != null && 2 <= message.length) {
          // Units in any function take the level; 0 turns them off and keeps the stored level and
          // lightness values.
          int level = Util.byte2short2int(message, 0);

          for (int k = 0; k < groupList.size(); k++) {
            for (int i = 0; i < devices.size(); i++) {
              for (int j = 0; j <devices.get(i).unitInfoList.size(); j++) {
                if (devices.get(i).unitInfoList.get(j).groupList.contains(groupList.get(k))){
                  devices.get(i).unitInfoList.get(j).level = (level == 0) ? devices.get(i).unitInfoList.get(j).level : level;

                  devices.get(i).unitInfoList.get(j).ctl.lightness = (level == 0) ? devices.get(i).unitInfoList.get(j).ctl.lightness : level;

                  devices.get(i).unitInfoList.get(j).hsl.lightness = (level == 0) ? devices.get(i).unitInfoList.get(j).hsl.lightness : level;

                  devices.get(i).unitInfoList.get(j).onoff = (level == 0) ? false : true;

                  devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onLevelStatus((byte) 1, null, (byte) 0, (short) level);
          }
        } else {
          PlLog.d(TAG, "multi control len err " + type);
        }
      }
      break;
      //ctl
      case TYPE_CTL: {
        if (message != null && 6 <= message.length) {
          int levelTpm = Util.byte2short2int(message, 0);

          int temperature = Util.byte2short2int(message, 2);

          int deltaUv = Util.byte2short2int(message, 4);
          // The same function rules as the single-device CTL case, applied to every unit in a
          // listed group.
          for (int k = 0; k < groupList.size(); k++) {
            for (int i = 0; i < devices.size(); i++) {
              for (int j = 0; j < devices.get(i).unitInfoList.size(); j++) {
                if (devices.get(i).unitInfoList.get(j).groupList.contains(groupList.get(k))){
                  if (4 == devices.get(i).unitInfoList.get(j).functionId || 5 == devices.get(i).unitInfoList.get(j).functionId) {
                    devices.get(i).unitInfoList.get(j).functionId = 4;

                    devices.get(i).unitInfoList.get(j).level = (levelTpm == 0) ? devices.get(i).unitInfoList.get(j).level : levelTpm;

                    devices.get(i).unitInfoList.get(j).ctl.lightness = (levelTpm == 0) ? devices.get(i).unitInfoList.get(j).ctl.lightness : levelTpm;

                    devices.get(i).unitInfoList.get(j).ctl.temperature = temperature;

                    devices.get(i).unitInfoList.get(j).ctl.deltaUv = deltaUv;

                    devices.get(i).unitInfoList.get(j).onoff = (levelTpm == 0) ? false : true;

                    devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                  } else if (2 == devices.get(i).unitInfoList.get(j).functionId) {
                    devices.get(i).unitInfoList.get(j).onoff = (levelTpm == 0) ? false : true;

                    devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                  }
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onCTLStatus((byte) 1, null, (byte) 0, (short) levelTpm, (short) temperature, (short) deltaUv);
          }
        } else {
          PlLog.d(TAG, "all control len err " + type);
        }
      }
      break;
      //hsl
      case TYPE_HSL: {
        if (message != null && 6 <= message.length) {
          int levelTpm = Util.byte2short2int(message, 0);

          int hue = Util.byte2short2int(message, 2);

          int satu = Util.byte2short2int(message, 4);

          for (int k = 0; k < groupList.size(); k++) {
            for (int i = 0; i < devices.size(); i++) {
              for (int j = 0; j <devices.get(i).unitInfoList.size() ; j++) {
                if (devices.get(i).unitInfoList.get(j).groupList.contains(groupList.get(k))){
                  // HSL support is checked per unit through AttributesManagement with that unit's
                  // device ids and its index j.
                  if (AttributesManagement.getInstance().isFuncSupport(devices.get(i).appId,
                          devices.get(i).companyId, devices.get(i).productId, j, 5)) {
                    devices.get(i).unitInfoList.get(j).functionId = 5;

                    devices.get(i).unitInfoList.get(j).level = (levelTpm == 0) ? devices.get(i).unitInfoList.get(j).level : levelTpm;

                    devices.get(i).unitInfoList.get(j).hsl.lightness = (levelTpm == 0) ? devices.get(i).unitInfoList.get(j).hsl.lightness : levelTpm;

                    devices.get(i).unitInfoList.get(j).hsl.hue = hue;

                    devices.get(i).unitInfoList.get(j).hsl.saturation = satu;

                    devices.get(i).unitInfoList.get(j).onoff = (levelTpm == 0) ? false : true;

                    devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                  } else if (2 == devices.get(i).unitInfoList.get(j).functionId) {
                    devices.get(i).unitInfoList.get(j).onoff = (levelTpm == 0) ? false : true;

                    devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                  }
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onHSLStatus((byte) 1, null, (byte) 0, (short) levelTpm, (short) hue, (short) satu);
          }
        } else {
          PlLog.d(TAG, "all control len err " + type);
        }
      }
      break;
      //level step
      case TYPE_LEVEL_STEP: {
        if (message != null && 4 <= message.length) {
          int levelStep = Util.byte2int(message, 0);
          int level = 0;
          for (int k = 0; k < groupList.size(); k++) {
            for (int i = 0; i < devices.size(); i++) {
              for (int j = 0; j <devices.get(i).unitInfoList.size(); j++) {
                if (devices.get(i).unitInfoList.get(j).groupList.contains(groupList.get(k))
                    && Collections.disjoint(devices.get(i).unitInfoList.get(j).groupList, groupList.subList(0, k))){
                  // The first-group check matters here because a step is relative: without it a
                  // unit in two listed groups would be stepped twice.
                  level = adjustLevel(i, j, levelStep);

                  if (0 <= level) {
                    devices.get(i).unitInfoList.get(j).level = (level == 0) ? devices.get(i).unitInfoList.get(j).level : level;

                    devices.get(i).unitInfoList.get(j).ctl.lightness = (level == 0) ? devices.get(i).unitInfoList.get(j).ctl.lightness : level;

                    devices.get(i).unitInfoList.get(j).hsl.lightness = (level == 0) ? devices.get(i).unitInfoList.get(j).hsl.lightness : level;

                    devices.get(i).unitInfoList.get(j).onoff = (level == 0) ? false : true;

                    devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                  }
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onLevelStatus((byte) 1, null, (byte) 0, (short) level);
          }
        } else {
          PlLog.d(TAG, "multi control len err " + type);
        }
      }
      break;
      //level cycle
      case TYPE_LEVEL_CYCLE: {
        int level = 0;
        if (message != null && 2 <= message.length) {
          int levelTpm = Util.byte2short2int(message, 0);

          for (int k = 0; k < groupList.size(); k++) {
            for (int i = 0; i < devices.size(); i++) {
              for (int j = 0; j <devices.get(i).unitInfoList.size(); j++) {
                if (devices.get(i).unitInfoList.get(j).groupList.contains(groupList.get(k))
                    && Collections.disjoint(devices.get(i).unitInfoList.get(j).groupList, groupList.subList(0, k))){
                  // Without the first-group check, a unit in two listed groups would be cycled
                  // twice and could reverse direction twice in one report.
                  level = cycleLevel(i, j, levelTpm);
                  if (0 <= level) {
                    devices.get(i).unitInfoList.get(j).level = (level == 0) ? devices.get(i).unitInfoList.get(j).level : level;

                    devices.get(i).unitInfoList.get(j).ctl.lightness = (level == 0) ? devices.get(i).unitInfoList.get(j).ctl.lightness : level;

                    devices.get(i).unitInfoList.get(j).hsl.lightness = (level == 0) ? devices.get(i).unitInfoList.get(j).hsl.lightness : level;

                    devices.get(i).unitInfoList.get(j).onoff = (level == 0) ? false : true;

                    devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                  }
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onLevelStatus((byte) 1, null, (byte) 0, (short) level);
          }
        } else {
          PlLog.d(TAG, "multi control len err " + type);
        }

      }
      break;
      //temperature
      case TYPE_TEMPERATURE: {
        if (message != null && 2 <= message.length) {
          int temperature = Util.byte2short2int(message, 0);

          for (int k = 0; k < groupList.size(); k++) {
            for (int i = 0; i < devices.size(); i++) {
              for (int j = 0; j <devices.get(i).unitInfoList.size(); j++) {
                // The temperature is absolute, so a unit matched again for a later listed group
                // ends with the same value.
                if (devices.get(i).unitInfoList.get(j).groupList.contains(groupList.get(k))
                    && (4 == devices.get(i).unitInfoList.get(j).functionId || 5 == devices.get(i).unitInfoList.get(j).functionId)) {
                  devices.get(i).unitInfoList.get(j).functionId = 4;

                  devices.get(i).unitInfoList.get(j).ctl.temperature = temperature;

                  devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onCTLStatus((byte) 1, null, (byte) 0, (short) 0, (short) temperature, (short) 0);
          }
        } else {
          PlLog.d(TAG, "all control len err " + type);
        }

      }
      break;
      //temperature step
      case TYPE_TEMPERATURE_STEP: {
        int temperature = 0;
        if (message != null && 4 <= message.length) {
          int temperatureStep = Util.byte2int(message, 0);
          for (int k = 0; k < groupList.size(); k++) {
            for (int i = 0; i < devices.size(); i++) {
              for (int j = 0; j <devices.get(i).unitInfoList.size(); j++) {
                if (devices.get(i).unitInfoList.get(j).groupList.contains(groupList.get(k))
                    && Collections.disjoint(devices.get(i).unitInfoList.get(j).groupList, groupList.subList(0, k))
                    && (4 == devices.get(i).unitInfoList.get(j).functionId || 5 == devices.get(i).unitInfoList.get(j).functionId)) {
                  // A relative offset, so the disjoint check above ensures each unit is offset
                  // only once per report.
                  temperature = adjustTemperature(i, j, temperatureStep);
                  if (0 <= temperature) {
                    devices.get(i).unitInfoList.get(j).functionId = 4;

                    devices.get(i).unitInfoList.get(j).ctl.temperature = temperature;

                    devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                  }
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onCTLStatus((byte) 1, null, (byte) 0, (short) 0, (short) temperature, (short) 0);
          }
        } else {
          PlLog.d(TAG, "all control len err " + type);
        }
      }
      break;
      //temperature cycle
      case TYPE_TEMPERATURE_CYCLE: {
        int cycleTemp = 0;
        if (message != null && 2 <= message.length) {
          int temperatureStep = Util.byte2short2int(message, 0);
          for (int k = 0; k < groupList.size(); k++) {
            for (int i = 0; i < devices.size(); i++) {
              for (int j = 0; j <devices.get(i).unitInfoList.size(); j++) {
                if (devices.get(i).unitInfoList.get(j).groupList.contains(groupList.get(k))
                    && Collections.disjoint(devices.get(i).unitInfoList.get(j).groupList, groupList.subList(0, k))
                    && (4 == devices.get(i).unitInfoList.get(j).functionId || 5 == devices.get(i).unitInfoList.get(j).functionId)) {
                  // Cycled once per unit per report because of the disjoint check, so its stored
                  // direction also changes at most once.
                  cycleTemp = cycleTemperature(i, j, temperatureStep);

                  if (0 <= cycleTemp) {
                    devices.get(i).unitInfoList.get(j).functionId = 4;

                    devices.get(i).unitInfoList.get(j).ctl.temperature = cycleTemp;

                    devices.get(i).unitInfoList.get(j).sceneToggle = -1;
                  }
                }
              }
            }
          }

          if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onCTLStatus((byte) 1, null, (byte) 0, (short) 0, (short) cycleTemp, (short) 0);
          }
        } else {
          PlLog.d(TAG, "all control len err " + type);
        }
      }
      break;
      //scene
      case TYPE_SCENE_RECALL: {
        if (MeshService.getInstance().mCallback != null) {
          // Reports message[0] as an unsigned scene number with type 1 and changes no unit.
          MeshService.getInstance().mCallback.onSceneRecallStatus((byte) 1, null, (byte) 0, (byte) 0, message[0] & 0xFF);
        }
      }
      break;
      default: {
        // TYPE_SCENE_TOGGLE, which handleMessage can pass for a group report, ends here with a log
        // line and no state change.
        PlLog.d(TAG, "all control unHandled " + type);
      }
    }

  }

  /*******************************inner method********************************/
  private static int adjustLevel(int index, int unit, int step) {
    // Returns -1 when index or unit is outside the list; every caller skips negative results.
    if ((index >= MeshService.getInstance().API_get_list().size())
            ||
            (unit >= MeshService.getInstance().API_get_list().get(index).unitInfoList.size())) {
        return -1;
    }

    // A profileVer above 0 sets levelLimit, which keeps an on unit that is dimmed past the bottom
    // at 1 instead of 0.
    boolean levelLimit = MeshService.getInstance().API_get_list().get(index).profileVer > 0;
    // An on unit steps from its current level. An off unit starts from zero, so the step itself
    // becomes the new level, and with levelLimit a negative step on an off unit returns 0 at once.
    // Example: an off unit with step 8000 gives 8000; an on unit at 1000 with step -3000 gives
    // -2000, which becomes 1 with levelLimit or 0 without.
    if (MeshService.getInstance().API_get_list().get(index).unitInfoList.get(unit).onoff) {
      step += MeshService.getInstance().API_get_list().get(index).unitInfoList.get(unit).level;
    } else if (levelLimit && (step < 0)) {
      return 0;
    }

    // Clamps the result to 0..65535. Callers treat 0 as off and keep the stored level.
    return (step > 65535) ? 65535 : (step < 0) ? (levelLimit) ? 1 : 0 : step;
  }

  /**
   * Moves the unit's level by step in the direction held in levelToggleUP. When an end is reached
   * it writes the new direction back into the cached unit, so calling it changes state even before
   * the caller stores the level.
   */
  private static int cycleLevel(int index, int unit, int step) {
    if ((index >= MeshService.getInstance().API_get_list().size())
            ||
            (unit >= MeshService.getInstance().API_get_list().get(index).unitInfoList.size())) {
      return -1;
    }

    boolean levelLimit = MeshService.getInstance().API_get_list().get(index).profileVer > 0;


    // When the direction is down the step is negated. An off unit counts from zero, so a downward
    // cycle on an off unit goes straight to the bottom and turns the direction back up.
    if (!MeshService.getInstance().API_get_list().get(index).unitInfoList.get(unit).levelToggleUP) {
      step = -step;
    }

    if (MeshService.getInstance().API_get_list().get(index).unitInfoList.get(unit).onoff) {
      step += MeshService.getInstance().API_get_list().get(index).unitInfoList.get(unit).level;
    }

    // reverse the cycle direction at either end of the range
    if (step >= 65535) {
      // Example: level 65000, direction up, step 1000 gives 66000, so 65535 is returned and the
      // direction turns down. The next cycle with step 1000 then gives 64535.
      MeshService.getInstance().API_get_list().get(index).unitInfoList.get(unit).levelToggleUP = false;
      return 65535;
    } else if (step <= 0) {
      MeshService.getInstance().API_get_list().get(index).unitInfoList.get(unit).levelToggleUP = true;
      // At the bottom, a profileVer above 0 returns 1 so callers keep the unit on; otherwise 0 is
      // returned, which callers apply as off.
      return (levelLimit) ? 1 : 0;
    }

    return step;
  }

  /**
   * Returns -1 for an index or unit outside the list; otherwise returns the cached temperature
   * plus the offset, clamped to 0..65535.
   */
  private static int adjustTemperature(int index, int unit, int offset) {
    if ((index >= MeshService.getInstance().API_get_list().size())
            ||
            (unit >= MeshService.getInstance().API_get_list().get(index).unitInfoList.size())) {
      return -1;
    }

    // Always relative to the cached ctl.temperature, whether the unit is on or off. Example: 6000
    // with offset -7000 gives -1000, which is clamped to 0; callers store 0 as a real temperature.
    offset += MeshService.getInstance().API_get_list().get(index).unitInfoList.get(unit).ctl.temperature;

    return (offset > 65535) ? 65535 : (offset < 0) ? 0 : offset;
  }

  /**
   * The temperature counterpart of cycleLevel. It always starts from the cached temperature, and
   * it returns 0 at the bottom, with no profileVer rule.
   */
  private static int cycleTemperature(int index, int unit, int step) {
    if ((index >= MeshService.getInstance().API_get_list().size())
            ||
            (unit >= MeshService.getInstance().API_get_list().get(index).unitInfoList.size())) {
        return -1;
    }

    // A unit whose direction is down has its step negated before the step is added.
    if (!MeshService.getInstance().API_get_list().get(index).unitInfoList.get(unit).temperatureToggleUP) {
      step = -step;
    }

    step += MeshService.getInstance().API_get_list().get(index).unitInfoList.get(unit).ctl.temperature;

    // reverse the cycle direction at either end of the range
    if (step >= 65535) {
      // Example: temperature 500, direction down, step 800 gives -300, so 0 is returned and
      // temperatureToggleUP becomes true for the next cycle.
      MeshService.getInstance().API_get_list().get(index).unitInfoList.get(unit).temperatureToggleUP = false;
      step = 65535;
    } else if (step <= 0) {
      MeshService.getInstance().API_get_list().get(index).unitInfoList.get(unit).temperatureToggleUP = true;
      step = 0;
    }

    return step;
  }

  private static void clearSceneToggle(int sceneId) {
    // Resets to -1 every unit, in any device, whose sceneToggle equals sceneId; units holding
    // other scene values are left as they are.
    List<DeviceBean> devices = MeshService.getInstance().API_get_list();
    for (int i = 0; i < devices.size(); i++) {
      for (int j = 0; j < devices.get(i).unitInfoList.size(); j++) {
        if (devices.get(i).unitInfoList.get(j).sceneToggle == sceneId) {
          devices.get(i).unitInfoList.get(j).sceneToggle = -1;
        }
      }
    }
  }

  private static short opcodeToType(short opcode) {
    // The same opcode grouping as the switch in handleMessage, returned as a short with -1 for any
    // other opcode. The step, cycle, scene off and scene clear opcodes have no entry. Opcodes 840
    // and 841 map to plain onoff and 843 and 844 to onoff opposite, never to TYPE_GROUP_TOGGLE.
    switch (opcode) {
      case 779:
      case 780:
      case 783:
      case 784:{
        return TYPE_SCENE_RECALL;
      }
      case 913:
      case 914:{
        return TYPE_CTL;
      }
      case 923:
      case 924:{
        return TYPE_TEMPERATURE;
      }
      case 977:
      case 978:{
        return TYPE_HSL;
      }
      case 791:
      case 792:
      case 794:
      case 795:{
        return TYPE_SCENE_TOGGLE;
      }
      case 833:
      case 834:
      case 840:
      case 841:{
        return TYPE_ONOFF;
      }
      case 837:
      case 838:
      case 843:
      case 844:
      case 846:
      case 847:{
        return TYPE_ONOFF_OPPOSITE;
      }
      case 865:
      case 866:{
        return TYPE_LEVEL;
      }
      default:{
        return -1;
      }
    }
  }
}
