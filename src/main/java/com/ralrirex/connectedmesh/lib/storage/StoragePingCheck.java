/*
 * Works out which stored items must be fetched after devices report their storage lists, then
 * fetches them one at a time. addDevice and addMeshItems queue items that are newer than the local
 * record or have no record, and setRemoteItems keeps the parent's list so start can fetch mesh
 * items from the parent instead. start drives a loop: process requests the head item and arms a
 * 5-second timeout, then onPingResult or timeoutTask calls advance to drop that item. process then
 * runs again, until both queues are empty and finish fires. Device items are always served before
 * mesh items.
 */
package com.ralrirex.connectedmesh.lib.storage;

import android.os.Handler;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

public final class StoragePingCheck
{
    private static final String TAG = "StoragePingCheck";
    /**
     * Eagerly created singleton, so queue state carries across runs: start does not clear the
     * queues, and devices and meshItems shrink only through stop, advance and removeInfoFor.
     */
    private static StoragePingCheck instance = new StoragePingCheck();

    /**
     * Per-device work queue; the head device's head item is the one in flight. A device is added
     * only with at least one item and removed as soon as its items run out.
     */
    List<DeviceCheck> devices = new ArrayList<>();
    /**
     * Mesh-wide items, each remembering the address and hex virtual address to fetch from; they
     * are served only after the device queue drains.
     */
    private List<MeshCheckItem> meshItems = new ArrayList<>();
    /**
     * Versions last reported by the parent node. start consumes entries from it when it redirects
     * mesh items to the parent.
     */
    List<ItemVersion> remoteItems = new ArrayList<>();

    /**
     * Set by start and cleared by stop and finish. While it is false, onPingResult and process do
     * nothing, so late replies after a run ends are ignored.
     */
    boolean running = false;
    /**
     * Fetched lazily from MeshService by postTimeout, stop and finish, which all share this
     * lookup.
     */
    private Handler mHandler = null;

    /**
     * Timeouts already spent on the current head item; reset to 0 on success or when the item is
     * given up.
     */
    int retryCount;
    /**
     * True while a broadcast request for item 0 is outstanding; onPingResult then ticks devices
     * off by address instead of by queue order.
     */
    boolean waitingDevInfo = false;
    /**
     * When more devices than this still owe item 0, start sends one broadcast instead of
     * per-device requests.
     */
    private int devInfoThreshold = 10;

    // Retries the current request a few times, then reports failure and moves on
    private Runnable timeoutTask = new Runnable() {
        @Override
        public final void run() {
            // Any timeout ends the broadcast wait, so the next process falls back to per-device
            // requests for the item-0 entries that remain.
            waitingDevInfo = false;
            // The head request is re-sent while retryCount is below 3; the counter is cleared when
            // onPingResult gets a success or the item is given up.
            if (3 > retryCount) {
                PlLog.e(TAG, "timeout ");
                retryCount++;
                process();
                return;
            }

            // Give up on the head item. With a limit of 3 re-sends, this is the fourth 5-second
            // timeout, about 20 seconds after the first request.
            PlLog.e(TAG, "fail " + (devices.size() > 0 ? (devices.get(0).address + ", " + devices.get(0).items.get(0).id) : ""));
            if (MeshService.getInstance().mCallback != null) {
                // 2 reports an item dropped after failing; start reports 0 and finish reports 1.
                MeshService.getInstance().mCallback.onStorageUpdate(2);
            }
            retryCount = 0;

            // advance returns true only when it finished the run, so process runs only while work
            // remains.
            if (!advance()) {
                process();
            }
        }
    };

    public static StoragePingCheck getInstance()
    {
        return instance;
    }

    /**
     * Begins a run with whatever addDevice, addMeshItems and setRemoteItems have queued; it does
     * nothing unless storage is persistent.
     */
    public final void start()
    {
        int meshIndex;
        int remoteIndex;
        if (!StorageManager.getInstance().isPersistent()) {
            return;
        }
        else {
            this.running = true;

            // For each queued mesh item, the parent's list is searched for the same id at an equal
            // or higher version. On a match the fetch is redirected to the parent and that remote
            // entry is consumed, so one remote entry serves at most one mesh item. Example: item
            // id 3 version 7 from device A and a parent entry for id 3 version 8 make item 3 be
            // fetched from the parent.
            for(meshIndex = 0; meshIndex < this.meshItems.size(); ++meshIndex) {
                for(remoteIndex = 0; remoteIndex < this.remoteItems.size(); ++remoteIndex) {
                    if (this.meshItems.get(meshIndex).id == this.remoteItems.get(remoteIndex).id && this.meshItems.get(meshIndex).version <= this.remoteItems.get(remoteIndex).version) {
                        byte[] parentAddr = new byte[4];
                        // The parent's int virtual address is packed into 4 bytes to look up its
                        // DeviceBean; if no bean is found, the item keeps its original source.
                        Util.int2byte(MeshService.getInstance().getParentVaddr(), parentAddr, 0);
                        DeviceBean parent = MeshService.getInstance().getDeviceBean(parentAddr);
                        if (parent != null) {
                            this.meshItems.get(meshIndex).vaddr = Util.byte2HexStr(parentAddr);
                            this.meshItems.get(meshIndex).address = parent.btAddrStr;
                            PlLog.d(TAG, "sync use remote " + this.meshItems.get(meshIndex).id);
                            // The break right after the removal stops the inner index loop from
                            // reading the shifted list.
                            this.remoteItems.remove(remoteIndex);
                            break;
                        }
                    }
                }
            }

            // Nothing queued: finish reports completion at once, without ever arming a timeout.
            if (this.devices.size() == 0 && this.meshItems.size() == 0) {
                this.finish();
                return;
            }

            // 0 marks the start of a run.
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onStorageUpdate(0);
            }

            // With more than devInfoThreshold (10) devices still owing item 0, their slot 0 is
            // dropped and one broadcast get replaces the per-device requests. onPingResult resumes
            // process() once every such device has answered, or the timeout does.
            if (this.devInfoThreshold < this.countDevicesWithInfo()) {
                this.waitingDevInfo = true;

                for(int i = 0; i < this.devices.size(); ++i) {
                    // The slot is cleared for every queued device, including ones that do not owe
                    // item 0.
                    StorageManager2.getInstance().removeDeviceSlot(this.devices.get(i).address, 0);
                }

                // The broadcast goes to MeshService.broadcast_addr, and the timeout armed next
                // bounds the wait for replies.
                MeshService.getInstance().storageGet(MeshService.broadcast_addr, (byte)0, (byte)1, (byte)10);
                this.postTimeout();
            } else {
                this.process();
            }

        }
    }

    /**
     * Cancels a run by clearing all three queues and any pending timeout; retryCount and
     * waitingDevInfo are not reset here.
     */
    public final void stop()
    {
        this.running = false;
        this.devices.clear();
        this.meshItems.clear();
        this.remoteItems.clear();
        if (this.mHandler == null) {
            this.mHandler = MeshService.getInstance().mHandler;
        }

        this.mHandler.removeCallbacks(this.timeoutTask);
    }

    /**
     * Receives each fetch outcome. A reply for anything other than the head item is ignored. A
     * failed reply for the head item only re-arms the timeout, which leaves the retries to
     * timeoutTask.
     */
    public final void onPingResult(String address, int sid, boolean success)
    {
        if (!this.running) {
            return;
        }
        PlLog.d(TAG, "handler " + address + ", " + sid + ", " + success);
        // During the broadcast wait, each successful item-0 reply ticks its device off. The timer
        // is re-armed on every reply, so the wait ends only after 5 seconds pass with no reply.
        // Example: 12 devices owing item 0 need 12 such replies before process resumes.
        if (this.waitingDevInfo && sid == 0 && success) {
            this.postTimeout();
            this.removeInfoFor(address);
            if (this.countDevicesWithInfo() != 0) {
                return;
            }

            this.waitingDevInfo = false;
            PlLog.d(TAG, "gBroadcastForDeviceInfo end");
            // Execution continues into the head-item check below, which can match this same reply.
            this.process();
        }
        // Matches the head device's head item first and, failing that, the head mesh item, by both
        // address and id.
        if (this.devices.size() > 0 && this.devices.get(0).items.size() > 0 && address.equals(this.devices.get(0).address) && sid == this.devices.get(0).items.get(0).id) {
            this.postTimeout();
            if (success) {
                PlLog.d(TAG, "dev finish " + (this.devices.get(0).address + ", " + this.devices.get(0).items.get(0).id));
                this.retryCount = 0;
                if (!this.advance()) {
                    this.process();
                }
            }
        } else if (this.meshItems.size() > 0 && address.equals(this.meshItems.get(0).address) && sid == this.meshItems.get(0).id) {
            this.postTimeout();
            if (success) {
                PlLog.d(TAG, "mesh finish " + (this.meshItems.get(0).address + ", " + this.meshItems.get(0).id));
                this.retryCount = 0;
                if (!this.advance()) {
                    this.process();
                }
            }
        }
    }

    /**
     * Queues one device's items for fetching, in the order they were reported; null or empty
     * versions add nothing.
     */
    public final void addDevice(String address, String vaddr, List<ItemVersion> versions)
    {
        if (versions != null && versions.size() != 0) {
            // With no local records for the address, every reported item is queued. Otherwise only
            // items newer than the stored version, or missing from the records, are queued.
            // Example: reported [id 0 v5, id 1 v2] against records [id 0 v5] queues only id 1.
            List<StorageManager2.StorageRecord> records = StorageManager2.getInstance().getDeviceRecords(address);
            DeviceCheck check = new DeviceCheck();
            check.address = address;
            check.vaddr = vaddr;
            int recordIndex;
            if (records == null) {
                check.items.addAll(versions);
                this.devices.add(check);
                // Queue contents are logged only when API_get_list() holds exactly device_num - 1
                // entries.
                if (MeshService.getInstance().API_get_list().size() == MeshService.device_num - 1) {
                    PlLog.d(TAG, "check dev null " + this.devices.size() + ", " + check.items.size());
                    this.logDevices();
                }

            } else {
                for(int i = 0; i < versions.size(); ++i) {
                    boolean found = false;

                    for(recordIndex = 0; recordIndex < records.size(); ++recordIndex) {
                        if (versions.get(i).id == records.get(recordIndex).sid) {
                            found = true;
                            if (versions.get(i).version > records.get(recordIndex).version) {
                                ItemVersion newer = new ItemVersion();
                                newer.id = versions.get(i).id;
                                newer.version = versions.get(i).version;
                                check.items.add(newer);
                            }
                            break;
                        }
                    }

                    if (!found) {
                        ItemVersion missing = new ItemVersion();
                        missing.id = versions.get(i).id;
                        missing.version = versions.get(i).version;
                        check.items.add(missing);
                    }
                }

                // A device with nothing newer is not queued, which keeps every queued device
                // non-empty.
                if (check.items.size() > 0) {
                    this.devices.add(check);
                }

                if (MeshService.getInstance().API_get_list().size() == MeshService.device_num - 1) {
                    PlLog.d(TAG, "check dev " + this.devices.size() + ", " + check.items.size());
                    this.logDevices();
                }
            }

        }
    }

    /**
     * Queues mesh-wide items reported by one device, and removes entries from the versions list it
     * receives.
     */
    public final void addMeshItems(String address, String vaddr, List<ItemVersion> versions)
    {
        List<StorageManager2.StorageRecord> records = StorageManager2.getInstance().getMeshRecords();

        // Merge versions already queued; a newer version only raises the queued one
        for(int i = 0; i < versions.size(); ++i) {
            for(int meshIndex = 0; meshIndex < this.meshItems.size(); ++meshIndex) {
                if (versions.get(i).id == this.meshItems.get(meshIndex).id) {
                    if (versions.get(i).version > this.meshItems.get(meshIndex).version) {
                        this.meshItems.get(meshIndex).version = versions.get(i).version;
                        // The removal plus the --i below makes the loop re-examine index i, which
                        // now holds the next reported item. Example: versions [id 2 v5, id 3 v1]
                        // with id 2 queued at v4 raises the queued item to v5 and leaves versions
                        // as [id 3 v1].
                        versions.remove(i);
                    } else {
                        versions.remove(i);
                    }

                    --i;
                    break;
                }
            }
        }

        // Items not already queued are added when they are newer than the local mesh record or
        // absent from it, with this device as the fetch source.
        for(int i = 0; i < versions.size(); ++i) {
            boolean found = false;

            for(int recordIndex = 0; recordIndex < records.size(); ++recordIndex) {
                if (versions.get(i).id == records.get(recordIndex).sid) {
                    found = true;
                    if (versions.get(i).version > records.get(recordIndex).version) {
                        MeshCheckItem newer = new MeshCheckItem();
                        newer.address = address;
                        newer.vaddr = vaddr;
                        newer.id = versions.get(i).id;
                        newer.version = versions.get(i).version;
                        this.meshItems.add(newer);
                    }
                    break;
                }
            }

            if (!found) {
                MeshCheckItem missing = new MeshCheckItem();
                missing.address = address;
                missing.vaddr = vaddr;
                missing.id = versions.get(i).id;
                missing.version = versions.get(i).version;
                this.meshItems.add(missing);
            }
        }

        if (MeshService.getInstance().API_get_list().size() == MeshService.device_num - 1) {
            PlLog.d(TAG, "check mesh " + this.meshItems.size() + ", " + versions.size());
            this.logMeshItems();
        }

    }

    /**
     * ArrayList.addAll copies the entries' references into remoteItems, so later removals from the
     * caller's list leave remoteItems intact.
     */
    public final void setRemoteItems(List<ItemVersion> versions)
    {
        PlLog.d(TAG, "remoteCheck " + versions.size());
        this.remoteItems.clear();
        this.remoteItems.addAll(versions);
    }

    /**
     * Redirects matching mesh items to the parent, the same way start does before its first
     * request.
     */
    private void useRemoteDevices()
    {
        for(int meshIndex = 0; meshIndex < this.meshItems.size(); ++meshIndex) {
            for(int remoteIndex = 0; remoteIndex < this.remoteItems.size(); ++remoteIndex) {
                if (this.meshItems.get(meshIndex).id == this.remoteItems.get(remoteIndex).id && this.meshItems.get(meshIndex).version <= this.remoteItems.get(remoteIndex).version) {
                    byte[] parentAddr = new byte[4];
                    Util.int2byte(MeshService.getInstance().getParentVaddr(), parentAddr, 0);
                    DeviceBean parent = MeshService.getInstance().getDeviceBean(parentAddr);
                    if (parent != null) {
                        this.meshItems.get(meshIndex).vaddr = Util.byte2HexStr(parentAddr);
                        this.meshItems.get(meshIndex).address = parent.btAddrStr;
                        PlLog.d(TAG, "sync use remote " + this.meshItems.get(meshIndex).id);
                        this.remoteItems.remove(remoteIndex);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Requests the head item, decoding its hex vaddr back into bytes, and arms the timeout. With
     * both queues empty it sends nothing and arms nothing.
     */
    private void process()
    {
        if (this.running) {
            if (this.devices.size() > 0 && (this.devices.get(0)).items.size() > 0) {
                PlLog.d(TAG, "process dev " + (this.devices.get(0)).address + ", " + (this.devices.get(0)).items.get(0).id);
                StorageManager.requestGetByName(Util.hexStringToBytes((this.devices.get(0)).vaddr), (this.devices.get(0)).address, (this.devices.get(0)).items.get(0).id);
                this.postTimeout();
            } else if (this.meshItems.size() > 0) {
                PlLog.d(TAG, "process mesh " + (this.meshItems.get(0)).address + ", " + (this.meshItems.get(0)).id);
                StorageManager.requestGetByName(Util.hexStringToBytes((this.meshItems.get(0)).vaddr), (this.meshItems.get(0)).address, (this.meshItems.get(0)).id);
                this.postTimeout();
            }

        }
    }

    /**
     * Drops the head item, and also the head device once it has no items left. Returns true only
     * when that emptied both queues and finish has run.
     */
    private boolean advance()
    {
        if (this.devices.size() > 0 && (this.devices.get(0)).items.size() > 0) {
            (this.devices.get(0)).items.remove(0);
            if ((this.devices.get(0)).items.size() == 0) {
                this.devices.remove(0);
                if (this.devices.size() == 0 && this.meshItems.size() == 0) {
                    this.finish();
                    return true;
                }
            }
        } else if (this.meshItems.size() > 0) {
            this.meshItems.remove(0);
            if (this.meshItems.size() == 0) {
                this.finish();
                return true;
            }
        }

        return false;
    }

    /**
     * Only one timeout is pending at a time: the old one is cancelled before a new 5000 ms one is
     * posted, so every call restarts the full wait.
     */
    private void postTimeout()
    {
        if (this.mHandler == null) {
            this.mHandler = MeshService.getInstance().mHandler;
        }

        this.mHandler.removeCallbacks(this.timeoutTask);
        this.mHandler.postDelayed(this.timeoutTask, 5000L);
    }

    /**
     * Ends the run, cancels the timeout and reports 1 to the callback.
     */
    private void finish()
    {
        PlLog.d(TAG, "finish");
        this.running = false;
        if (this.mHandler == null) {
            this.mHandler = MeshService.getInstance().mHandler;
        }

        this.mHandler.removeCallbacks(this.timeoutTask);
        if (MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onStorageUpdate(1);
        }

    }

    /**
     * Counts devices, not items: each device holding at least one id-0 item adds 1.
     */
    private int countDevicesWithInfo()
    {
        int count = 0;
        for (int deviceIndex = 0; deviceIndex < this.devices.size(); ++deviceIndex) {
            for (int itemIndex = 0; itemIndex < (this.devices.get(deviceIndex)).items.size(); ++itemIndex) {
                if ((this.devices.get(deviceIndex)).items.get(itemIndex).id == 0) {
                    ++count;
                    break;
                }
            }
        }

        PlLog.d(TAG, "getDevicesInfoNum " + count);
        return count;
    }

    /**
     * Removes the first id-0 item of the first device with this address, and drops the device if
     * that empties it; an unknown address changes nothing.
     */
    private void removeInfoFor(String address)
    {
        for (int deviceIndex = 0; deviceIndex < this.devices.size(); ++deviceIndex) {
            if (address.equals((this.devices.get(deviceIndex)).address)) {
                for (int itemIndex = 0; itemIndex < (this.devices.get(deviceIndex)).items.size(); ++itemIndex) {
                    if ((this.devices.get(deviceIndex)).items.get(itemIndex).id == 0) {
                        (this.devices.get(deviceIndex)).items.remove(itemIndex);
                        if ((this.devices.get(deviceIndex)).items.size() == 0) {
                            this.devices.remove(deviceIndex);
                        }
                        break;
                    }
                }
                break;
            }
        }

    }

    /**
     * Logs every queued device with its [id, version] pairs.
     */
    private void logDevices()
    {
        for (int deviceIndex = 0; deviceIndex < this.devices.size(); ++deviceIndex) {
            String itemsText = "";

            for (int itemIndex = 0; itemIndex < (this.devices.get(deviceIndex)).items.size(); ++itemIndex) {
                itemsText = itemsText + "[" + (this.devices.get(deviceIndex)).items.get(itemIndex).id + ", " + (this.devices.get(deviceIndex)).items.get(itemIndex).version + "] ";
            }

            PlLog.d(TAG, "dev " + (this.devices.get(deviceIndex)).address + itemsText);
        }

    }

    private void logMeshItems()
    {
        for (int i = 0; i < this.meshItems.size(); ++i) {
            PlLog.d(TAG, "mesh [" + meshItems.get(i).address + ", " + this.meshItems.get(i).id + ", " + this.meshItems.get(i).version + "]");
        }

    }

    /**
     * address and vaddr name the node to fetch from; vaddr is a hex string that process decodes.
     */
    public static final class MeshCheckItem
    {
        String address;
        String vaddr;
        int id;
        int version;
    }

    /**
     * items is ordered, and index 0 is the next one to fetch.
     */
    public static final class DeviceCheck
    {
        String address;
        String vaddr;
        List<ItemVersion> items = new ArrayList<>();
    }

    /**
     * id holds the unsigned storage id byte, and version the 16-bit version that StorageRx reads.
     */
    public static final class ItemVersion
    {
        int id;
        short version;
    }
}
