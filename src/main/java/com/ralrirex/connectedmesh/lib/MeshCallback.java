package com.ralrirex.connectedmesh.lib;

import android.bluetooth.BluetoothDevice;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.util.List;

/**
 * Implemented by the app and handed in with MeshService.API_register_mesh_callback. Profile status
 * methods take the source as (addrType, addr): addrType 1/3 with a 4-byte virtual address, 2/4
 * with a 6-byte MAC in packet (reversed) order; locally computed results use 1 with a null addr
 * for all devices or a group.
 */
public interface MeshCallback {

    /** Service, radio, scan and connection state. status is a MeshService.MeshStatus* code. */
    void onMeshStatusChanged(int status, String info);

    void onBluetoothAdapterChanged(int state);

    /** state 0 stopped, 1 started, 2 type changed. */
    void onScanStatusChanged(int state, int scanType);

    /** 0 when advertising started, else the error code. */
    void onAdvertiseCallback(int code);

    /**
     * joinMethod is the MeshJoinMethod.join_method in use (0 unknown, 1 peripheral, 2 central);
     * detected is 1 when this ends API_join_mesh_method_detect, else 0.
     */
    void onJoinMethodAutoSelect(int joinMethod, int detected);

    /** Bytes 0, 1 and 4 of the native provisioning event 0. */
    void onProvisionDeviceCapbility(int value0, int value1, int value4);

    /** result is Util.PL_OK or the device's failure status. */
    void onDeviceAddStatus(String btAddr, int result);

    /** Mesh frame built while sending over BLE is turned off (app-layer transport). */
    void onDataGenerated(byte[] data);

    /** Data on a channel registered with API_register_mesh_data_channel. */
    void onDataReceived(byte type, byte[] data, boolean isBroadcast);

    void onMeshLogReceived(String btAddr, byte[] data);

    void onPlLogData(String line);

    /** Scan results. */
    void onHomeidFound(String homeid, String shortName, String mac);

    void onConnectableDeviceFound(BluetoothDevice device, int rssi);

    void onDiscoverableDeviceFound(BluetoothDevice device, int rssi, int productId, int ver, int appearance, byte[] extData);

    /** kind 0 mesh connectable, 1 discoverable (with cid, pid), 2 app-id device. */
    void onNearByDeviceFound(BluetoothDevice device, int rssi, int kind, int cid, int pid);

    void onMeshDeviceFound(BluetoothDevice device, int rssi, String homeid, String mac, int flag, byte[] extra);

    void onHomeidDeviceFound(String btAddr, int rssi);

    void onHomeidShareRecv(String homeidPwdHex);

    /** result 0 sent, 1 timeout. */
    void onHomeidShareSendResult(String btAddr, int result);

    /** Replies to the service's own remote commands. */
    void onSettingRssiGot(String btAddr, byte settingRssi);

    void onLogLevelGet(byte[] vAddr, byte level);

    void onLogLevelStatus(byte[] vAddr, byte level);

    void onLogDataFinish();

    void onBeaconConfig(byte[] vAddr, int result);

    void onBeaconStart(byte[] vAddr, int result);

    /** beacon is null when the reply carries none. */
    void onBeaconCheck(byte[] vAddr, int state, short interval, int confirm, byte[] beacon);

    /** byte11, byte12 and byte21 are the raw reply bytes at those offsets. */
    void onOutOfRssiLimitDeviceFound(String deviceMac, String foundMac, int value, byte byte11, byte byte12, byte byte21);

    void onTagReport(String reporterMac, String tagMac, int value, String data);

    void onTagFound(String reporterMac, String tagMac, byte state);

    /** Device list and ping status. */
    void onPingStatusVendorHandler(DeviceBean device, byte type, short opcode, byte[] value, int len);

    void onLowPowerDeviceFound(String btAddr, int appId, int verMajor, int verMinor, int companyId, int productId, int appearance, int profileVer);

    void onGroupManagementStatusChanged(int state);

    /** Mesh storage. */
    void onStorageUpdate(int state);

    void onMeshStorageSetResult(int result, int sid, int vid);

    void onDeviceStorageSetResult(int result, String btAddr, int sid, int type);

    /** Raw status reports, when MeshService does not compute the state itself. */
    void cmdToAllChangeStatus(short cmd, byte[] status);

    void cmdToDeviceChangeStatus(String btAddr, short deviceId, short cmd, byte[] status);

    void cmdToGroupsChangeStatus(List<Integer> groups, short cmd, byte[] status);

    /** Auto-on: kind 1 with a 7-byte MAC + unit (or the broadcast address), kind 2 with group ids. */
    void onAutoOn(int kind, byte[] addr);

    void onAutoOnCheckDynamic(int kind, byte[] addr);

    /** Profile status: on/off, level, CTL, HSL, scenes. */
    void onOnoffStatus(byte addrType, byte[] addr, byte unit, byte onoff, List<Integer> groups);

    void onLevelStatus(byte addrType, byte[] addr, byte unit, short level);

    void onCTLStatus(byte addrType, byte[] addr, byte unit, short lightness, short temperature, short deltaUv);

    void onHSLStatus(byte addrType, byte[] addr, byte unit, short lightness, short hue, short saturation);

    void onLightnessRangeChanged(byte addrType, byte[] addr, byte ans, short lightnessMin, short lightnessMax);

    void onLightDefaultTransitionTimeChanged(byte addrType, byte[] addr, byte ans, int transitionTime);

    void onPowerupStateChanged(byte addrType, byte[] addr, byte ans, byte[] param);

    void onSceneRegStatus(byte addrType, byte[] addr, byte unit, byte ans, List<Integer> sceneList);

    void onSceneRegStoreStatus(byte addrType, byte[] addr, byte unit, byte ans, byte sceneId);

    void onSceneRegDeleteStatus(byte addrType, byte[] addr, byte unit, byte ans, byte sceneId);

    void onSceneRecallStatus(byte addrType, byte[] addr, byte unit, byte ans, int sceneId);

    void onSceneToggleStatus(byte addrType, byte[] addr, byte unit, byte ans, int sceneId);

    void onSceneOff(byte addrType, byte[] addr, byte unit, int sceneId);

    void onSceneGetStatus(byte addrType, byte[] addr, byte unit, byte ans, int sceneId, short functionId, byte[] param);

    void onSceneGetAll(byte addrType, byte[] addr, byte unit, byte[] param);

    void onAdvancedSceneStatus(byte addrType, byte[] addr, byte[] param);

    void onAdvancedSceneChanged(byte addrType, byte[] addr);

    void onLightModeRunningStatus(byte addrType, byte[] addr, byte param0, byte param1, byte param2);

    /** Profile status: device, groups, names, channels. */
    void onGroupStatus(byte addrType, byte[] addr, byte ans, byte groupId, DeviceBean dev);

    void onGroupNameChanged(byte addrType, byte[] addr, byte ans, int groupId, String name);

    void onMeshNameChanged(byte addrType, byte[] addr, byte ans, String name);

    void onDeviceNameChanged(byte addrType, byte[] addr, byte ans, String name);

    void onUnitNameChanged(byte addrType, byte[] addr, byte ans, int unitIdx, String name);

    void onDeviceExited(byte addrType, byte[] addr, byte ans);

    void onDeviceDeleted(byte addrType, byte[] addr, byte ans);

    void onDeviceRebooted(byte addrType, byte[] addr, byte ans);

    void onReconfigKeepSettingStatus(byte addrType, byte[] addr);

    void onBatteryCacheStatus(byte addrType, byte[] addr, byte[] param);

    void on3rdBtAddrStatus(byte addrType, byte[] addr, byte ans, byte[] btAddr);

    void onChannelConfigStatus(byte addrType, byte[] addr, byte unit, int ans, List<MeshFunc.ChannelConfigParameter> list);

    void onChannelMsgReceived(String btAddr, byte channelId, byte[] data);

    void onVendorDataReceived(byte addrType, byte[] addr, short opcode, byte[] data, List<Integer> groups);

    void onDbgInfo(MeshFunc.DbgInfo info);

    void onIpSettingGet(byte addrType, byte[] addr, byte[] param);

    void onIpSetStatus(byte addrType, byte[] addr, byte ans);

    void onIpCurrentGet(byte addrType, byte[] addr, byte[] param);

    /** Profile status: sensors. */
    void onSensorSettingChanged(byte addrType, byte[] addr, byte ans, byte sensorId, byte sensorOn, short sensitivity, DeviceBean.SensorCadence cadence);

    void onSensorMotionStepSettingChanged(byte addrType, byte[] addr, byte ans, byte sensorType, int tri1, short tri2, int tri3,
                                          int nor1, int nor2, int nor3, int activeLimit, int limitSetTime, int limitInterval);

    void onSensorLuxTargetChanged(byte addrType, byte[] addr, byte ans, byte sensorType, int luxDown, int luxUp);

    void onSensorMotionActiveLimit(byte addrType, byte[] addr, byte ans, List<MeshFunc.MotionActiveLimit> list);

    void onSensorDataReceived(byte addrType, byte[] addr, byte type, byte[] data);

    void onSensorRawDataReceived(byte addrType, byte[] addr, byte[] data);

    /** Profile status: time, schedules, astro clock, dynamic modes, client control. */
    void onTimeStatus(byte addrType, byte[] addr, byte ans, int year, int month, int day, int hour, int minute, int second,
                      int dayOfWeek, int timeZone);

    /** listType 0 or 1 for the two schedule list replies. */
    void onScheduleList(byte addrType, byte[] addr, int listType, List<MeshFunc.ScheduleParameter> list);

    void onScheduleStatus(byte addrType, byte[] addr, byte ans);

    void onAstroStatus(byte addrType, byte[] addr, byte ans, byte param0, byte param1, float latitude, float longitude, byte param10);

    /** list is null when the reply carries no clocks. */
    void onAstroRegStatus(byte addrType, byte[] addr, byte type, List<DeviceBean.AstroClock> list);

    void onDayNightStatus(byte addrType, byte[] addr, byte ans, int ct, int lux, int dayCt, int nightCt, int dayLux, int nightLux);

    void onDynamicStatus(byte addrType, byte[] addr, byte enable, byte minPeriod, byte maxPeriod, int minTemperature,
                         int maxTemperature, int minLuxTemperature, int maxLuxTemperature, int fastJumpTemperature, int fastJumpApplySq);

    void onClientControlTargetStatus(byte addrType, byte[] addr, byte ans, byte ctrlType, byte[] ctrlTarget);
}
