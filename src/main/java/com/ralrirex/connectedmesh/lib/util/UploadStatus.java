/*
 * Filters status reports by command code and passes them to the callback held by MeshService,
 * addressed to all devices, to a list of groups or to one device. notifyStatusChange and
 * notifyGroupsStatusChange take a target chosen by the caller, while dispatchStatus works out the
 * target from the group flag and the address bytes. Nothing is forwarded while mCallback is null.
 * Codes outside isKnownCmd are dropped, except that notifyStatusChange also lets isSpecialCmd
 * codes through for a single device.
 */
package com.ralrirex.connectedmesh.lib.util;

import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.ArrayList;
import java.util.List;

public final class UploadStatus {
    private static final String TAG = "UploadStatus";

    public static UploadStatus getInstance() {return instance;}
    private static UploadStatus instance = new UploadStatus();

    /**
     * A broadcast report needs a known code, while a single-device report may use a known or
     * special code, so 0x030e is forwarded only when broadcast is false.
     */
    public final void notifyStatusChange(String addr, short deviceId, boolean broadcast, short cmd, byte[] status) {
        if (broadcast) {
            if (!isKnownCmd(cmd)) return;
        } else if (!isKnownCmd(cmd) && !isSpecialCmd(cmd)) return;

        if (MeshService.getInstance().mCallback == null) return;
        if (broadcast) {
            MeshService.getInstance().mCallback.cmdToAllChangeStatus(cmd, status);
            return;
        }
        MeshService.getInstance().mCallback.cmdToDeviceChangeStatus(addr, deviceId, cmd, status);
    }

    public final void notifyGroupsStatusChange(List<Integer>groups, short cmd, byte[] status) {
        if (!isKnownCmd(cmd)) return;
        if (MeshService.getInstance().mCallback == null) return;

        MeshService.getInstance().mCallback.cmdToGroupsChangeStatus(groups, cmd, status);
    }

    /**
     * Only reports with hops equal to zero go on, and special codes are not accepted here. The
     * target is chosen in order: group first, then broadcast address, then device lookup.
     */
    public final void dispatchStatus(byte[] btAddr, short targetDeviceId, short category, byte[] data, byte hops, boolean targetGroup, byte targetGroupId) {
        if (hops != 0) return;
        if (!isKnownCmd(category)) return;
        if (MeshService.getInstance().mCallback == null) return;

        if (targetGroup) {
            List<Integer> groupList = new ArrayList<>();
            // The mask turns the signed byte into 0 to 255, so (byte)0x80 becomes group 128 and
            // not -128.
            groupList.add(targetGroupId&0xFF);
            MeshService.getInstance().mCallback.cmdToGroupsChangeStatus(groupList, category, data);
            return;
        }

        // A broadcast is a 4-byte address equal to broadcast_addr or a 6-byte one equal to
        // broadcast_mac_addr, and any other length goes to the device lookup.
        if (btAddr != null &&
                ((btAddr.length == 4 && Util.byte_equal(btAddr, MeshService.broadcast_addr, 0, 4)) ||
                        (btAddr.length == 6 && Util.byte_equal(btAddr, MeshService.broadcast_mac_addr, 0, 6)))) {
            MeshService.getInstance().mCallback.cmdToAllChangeStatus(category, data);
            return;
        }
        // A report whose address matches no device bean is dropped without notice. A match is
        // passed on with the bean's string address.
        DeviceBean device = MeshService.getInstance().getDeviceBean(btAddr);
        if (device != null) {
            MeshService.getInstance().mCallback.cmdToDeviceChangeStatus(device.btAddrStr, targetDeviceId, category, data);
        }
    }

    /**
     * These codes are accepted only by the single-device path of notifyStatusChange.
     */
    private static boolean isSpecialCmd(short category) {
        return (category == 0x030e ||
                category == 0x0344 ||
                category == 0x0364 ||
                category == 0x0394 ||
                category == 0x03d4);
    }

    /**
     * All three public methods use this list, and any code not listed returns false, so its report
     * is dropped.
     */
    private static boolean isKnownCmd(short category) {
        switch (category) {
            case 0x030b:
            case 0x030c:
            case 0x030f:
            case 0x0310:
            case 0x0317:
            case 0x0318:
            case 0x031a:
            case 0x031b:
            case 0x0322:
            case 0x0323:
            case 0x0325:
            case 0x0326:
            case 0x0341:
            case 0x0342:
            case 0x0345:
            case 0x0346:
            case 0x0348:
            case 0x0349:
            case 0x034b:
            case 0x034c:
            case 0x034e:
            case 0x034f:
            case 0x0361:
            case 0x0362:
            case 0x0365:
            case 0x0366:
            case 0x0368:
            case 0x0369:
            case 0x0391:
            case 0x0392:
            case 0x039b:
            case 0x039c:
            case 0x039e:
            case 0x039f:
            case 0x03a7:
            case 0x03a8:
            case 0x03d1:
            case 0x03d2:
                return true;
            default:
                return false;
        }
    }
}
