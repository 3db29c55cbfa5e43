/*
 * Keeps a per-home cache of mesh group names and their version numbers, stored as JSON in shared
 * preferences under the home id, and runs a one-at-a-time refresh of names from devices. Ping
 * replies go to pingRespGroupNameCheck, which queues groups whose reported version is newer than
 * the cached one. startGroupNameUpdate then asks MeshService for the name of the group at the head
 * of the queue. Each matching onGroupNameChanged reply stores the name, removes the head and
 * schedules the next request 50 ms later. A 5 second timeout, re-armed on each reply, ends the run
 * if no reply comes. When the run finishes, groups found on devices but never named are added with
 * empty names before the finish status is sent.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.ArrayList;
import java.util.List;

public class GroupNameManagement {
    private static final String TAG = "GroupNameManagement";
    /**
     * serializeNulls makes a null name show up in the stored JSON as null instead of being left
     * out.
     */
    private static Gson gson = new GsonBuilder().serializeNulls().create();
    private static GroupNameManagement instance = new GroupNameManagement();
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Set from the first request in startGroupNameUpdate until stopGroupNameUpdate. While it is
     * set, onGroupNameChanged treats replies as progress through the queue.
     */
    boolean updateInProgress = false;
    /**
     * When false, ping checks, replies and startGroupNameUpdate all return at once.
     */
    public boolean group_management_enable = true;
    /**
     * Status codes passed to the callback's onGroupManagementStatusChanged.
     */
    public final static int GroupNameManagementStart = 0;
    public final static int GroupNameManagementFinish = 1;
    public final static int GroupNameManagementTimeout = 2;

    //handler
    private Handler mHandler = new Handler();

    /**
     * One pending fetch: the reported group id and version, plus vAddress, the hex string given to
     * groupNameGet. btAddress is only stored and logged.
     */
    public static class GroupNameUpdate{
        GroupNameInfo groupInfo = new GroupNameInfo();
        String vAddress;
        String btAddress;
    }
    /**
     * First-in, first-out queue. Index 0 is the group whose name request is currently out.
     */
    public List<GroupNameUpdate> groupUpdateList = new ArrayList<>();

    public static class GroupNameInfo{
        public int groupId;
        public int version;
        public String name;
    }

    public static class MeshGroupNameInfo{
        public String homeId = "";
        public List<GroupNameInfo> groupList = new ArrayList<>();
    }
    public MeshGroupNameInfo meshGroupNameInfo = new MeshGroupNameInfo();

    public static GroupNameManagement getInstance() {
        return instance;
    }

    /**
     * Must run before any method that reads or writes preferences. The one editor is kept and
     * reused for every commit.
     */
    public void init(Context context) {
        preferences = context.getSharedPreferences("pl_group_name", Context.MODE_PRIVATE);
        editor = preferences.edit();
        PlLog.d( TAG, "init");
    }

    /**
     * A missing key returns "" and Gson gives null for empty input, so the cache falls back to an
     * empty list for homeId. Only the flag is reset here; queued updates and pending callbacks are
     * left as they are.
     */
    public void initMeshGroupNameInfo(String homeId){
        updateInProgress = false;
        String json = preferences.getString( homeId, "" );
        MeshGroupNameInfo info = gson.fromJson( json, MeshGroupNameInfo.class );
        if( info != null) {
            meshGroupNameInfo = info;
        }else{
            meshGroupNameInfo.homeId = homeId;
            meshGroupNameInfo.groupList.clear();
        }
        PlLog.d( TAG, "initMeshGroupNameInfo:" + homeId + ", groupInfo:" + gson.toJson( meshGroupNameInfo, MeshGroupNameInfo.class ));
    }

    /**
     * Holds the caller's GroupNameInfo objects, not copies, so later version changes here also
     * change the caller's entries. The list is saved at once.
     */
    public void initMeshGroupNameInfo(String homeId, List<GroupNameInfo> groupList){
        updateInProgress = false;
        meshGroupNameInfo.homeId = homeId;
        meshGroupNameInfo.groupList.clear();
        meshGroupNameInfo.groupList.addAll( groupList );
        saveMeshGroupNameInfo();
        PlLog.d( TAG, "app initMeshGroupNameInfo:" + homeId + ", groupInfo:" + gson.toJson( meshGroupNameInfo, MeshGroupNameInfo.class ));
    }

    /**
     * Reads the stored copy without touching the in-memory cache. It gives null when the key is
     * missing or holds "".
     */
    public MeshGroupNameInfo getMeshGroupNameInfo(String homeId){
        String json = preferences.getString( homeId, "" );
        return gson.fromJson( json, MeshGroupNameInfo.class );
    }

    /**
     * Writes "" instead of removing the key, so a later load yields null and starts empty. For the
     * current home it also ends any running update without sending a status.
     */
    public void clearMeshGroupNameInfo(String homeId){
        editor.putString(homeId, "");
        editor.commit();
        if(meshGroupNameInfo.homeId.equals( homeId )) {
            meshGroupNameInfo.groupList.clear();
            stopGroupNameUpdate();
        }
    }

    /**
     * Removes only the first entry with this id. The update is stopped and the cache saved even
     * when nothing matched.
     */
    public void clearMeshGroupNameInfo(String homeId, int groupId){
        if(meshGroupNameInfo.homeId.equals( homeId )) {
            for( int i=0;i<meshGroupNameInfo.groupList.size();i++){
                if( meshGroupNameInfo.groupList.get( i ).groupId == groupId ){
                    PlLog.d( TAG, "clearMeshGroupNameInfo remove group" + groupId );
                    meshGroupNameInfo.groupList.remove( i );                    
                    break;
                }
            }
            stopGroupNameUpdate();
            saveMeshGroupNameInfo();
        }else{
            PlLog.d( TAG, "clearMeshGroupNameInfo homeid err" + homeId + " / "+meshGroupNameInfo.homeId );
        }
    }    

    public void saveMeshGroupNameInfo(){
        // Nothing is written until a home id is set by one of the initMeshGroupNameInfo methods.
        if(meshGroupNameInfo.homeId.length() == 0) return;
        editor.putString( meshGroupNameInfo.homeId, gson.toJson( meshGroupNameInfo, MeshGroupNameInfo.class ));
        editor.commit();
        PlLog.d( TAG, "save:" + gson.toJson( meshGroupNameInfo, MeshGroupNameInfo.class ));
    }

    /**
     * Raises the version in memory only; the caller must save to keep it. For example, a stored 3
     * returns 4. An unknown group returns 0.
     */
    public int getNextGroupNameVersion( int id ){
        for( int i=0;i<meshGroupNameInfo.groupList.size();i++){
            if( meshGroupNameInfo.groupList.get( i ).groupId == id ){
                meshGroupNameInfo.groupList.get( i ).version++;
                return meshGroupNameInfo.groupList.get( i ).version;
            }
        }
        return 0;
    }    

    /**
     * Returns 0 for an unknown group, the same as for a group added with no name.
     */
    public int getCurrentGroupNameVersion( int id ){
        for( int i=0;i<meshGroupNameInfo.groupList.size();i++){
            if( meshGroupNameInfo.groupList.get( i ).groupId == id ){
                return meshGroupNameInfo.groupList.get( i ).version;
            }
        }
        return 0;
    }
    
    /**
     * Goes through every unit of every device in MeshService's list. Any group id not yet cached
     * is added with version 0 and name "", and the cache is saved after each add. A group shared
     * by two units is added once, because the second check finds the first add.
     */
    private void addEmpty(){
        List<DeviceBean> list = MeshService.getInstance().API_get_list();
        for( int i=0;i<list.size();i++) {
            for (int j = 0; j < list.get(i).unitNum; j++) {
                for (int k = 0; k < list.get(i).unitInfoList.get(j).groupList.size(); k++) {
                    boolean found = false;
                    for (int m = 0; m < meshGroupNameInfo.groupList.size(); m++) {
                        if (meshGroupNameInfo.groupList.get(m).groupId == list.get(i).unitInfoList.get(j).groupList.get(k)) {
                            found = true;
                            break;
                        }
                    }
                    if(!found){
                        PlLog.d( TAG, "add noname group " + list.get(i).unitInfoList.get(j).groupList.get(k));
                        GroupNameInfo info = new GroupNameInfo();
                        info.groupId = list.get(i).unitInfoList.get(j).groupList.get(k);
                        info.version = 0;
                        info.name = "";
                        meshGroupNameInfo.groupList.add( info );
                        saveMeshGroupNameInfo();                        
                    }
                }
            }
        }
    }
    
    /**
     * During a run, only a reply for the queue head counts; any other reply is dropped and not
     * cached. An accepted reply re-arms the 5 s timeout, removes the head, and then either ends
     * the run or requests the next group 50 ms later.
     */
    public void onGroupNameChanged( int groupId, int version, String name ) {
        if( group_management_enable == false ) return;

        boolean finish = false;
        if(updateInProgress == true){
            if(groupId != groupUpdateList.get( 0 ).groupInfo.groupId) return;
            mHandler.removeCallbacks( timeoutRunnable );
            mHandler.postDelayed( timeoutRunnable, 5000);
            groupUpdateList.remove( 0 );
            if( groupUpdateList.size() <= 0 ){
                finish = true;
                // The run ends here, but the finish flag holds back addEmpty and the callback
                // until this reply's name is stored.
                stopGroupNameUpdate();
            }else {
                mHandler.postDelayed( groupNameRunnable, 50 );
            }
        }
        // Updates the existing entry in place and takes the given version as is, even if it is
        // lower than the cached one.
        for( int i=0;i<meshGroupNameInfo.groupList.size();i++){
            if( meshGroupNameInfo.groupList.get( i ).groupId == groupId ){
                meshGroupNameInfo.groupList.get( i ).version = version;
                meshGroupNameInfo.groupList.get( i ).name = name;
                saveMeshGroupNameInfo();
                if(finish == true){
                    addEmpty();
                    if (MeshService.getInstance().mCallback != null)
                        MeshService.getInstance().mCallback.onGroupManagementStatusChanged(GroupNameManagementFinish);
                }
                return;
            }
        }
        // A group that is not cached yet is appended as a new entry.
        GroupNameInfo info = new GroupNameInfo();
        info.groupId = groupId;
        info.version = version;
        info.name = name;
        meshGroupNameInfo.groupList.add( info );
        saveMeshGroupNameInfo();
        if(finish == true){
            addEmpty();
            if (MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onGroupManagementStatusChanged( GroupNameManagementFinish );
        }
    }

    /**
     * Keeps one entry per group. A newer version updates the queued one in its place, so a
     * request in flight at the queue head keeps its reply; an equal or older version is ignored.
     */
    public void addGroupNameUpdateList(int groupId, int version, String vAddress, String btAddress){
        // For example, queued version 2 and a new report of 5 gives 5 with the new addresses. A
        // repeat report of 2 changes nothing.
        for(int i=0; i<groupUpdateList.size();i++ ){
            if( groupUpdateList.get( i ).groupInfo.groupId == groupId ){
                if(groupUpdateList.get( i ).groupInfo.version < version) {
                    groupUpdateList.get( i ).groupInfo.version = version;
                    groupUpdateList.get( i ).vAddress = vAddress;
                    groupUpdateList.get( i ).btAddress = btAddress;
                }
                return;
            }
        }
        // A first report for a group goes to the tail, so names are fetched in the order groups
        // were reported.
        GroupNameUpdate update = new GroupNameUpdate();
        update.groupInfo.groupId = groupId;
        update.groupInfo.version = version;
        update.vAddress = vAddress;
        update.btAddress = btAddress;
        groupUpdateList.add( update );
    }

    /**
     * Queues the group when its pinged version is newer than the cached one. It also queues a
     * group that is not cached at all, whatever version is reported, 0 included.
     */
    public void pingRespGroupNameCheck(int groupId, int version, String vAddress, String btAddress){
        if( group_management_enable == false ) return;
        for( int i=0;i<meshGroupNameInfo.groupList.size();i++){
            if( meshGroupNameInfo.groupList.get( i ).groupId == groupId ){
                if(meshGroupNameInfo.groupList.get( i ).version < version)
                    addGroupNameUpdateList( groupId, version, vAddress, btAddress );
                return;
            }
        }
        addGroupNameUpdateList( groupId, version, vAddress, btAddress);
    }

    public boolean needGroupNameUpdate(){
        if( group_management_enable && groupUpdateList.size() > 0 ){
            return true;
        }
        PlLog.d( TAG, "noneed:" + group_management_enable + ", " + groupUpdateList.size());
        return false;
    }

    /**
     * Requests the name for the current head. The checks turn a run after stopGroupNameUpdate into
     * a no-op.
     */
    private Runnable groupNameRunnable = new Runnable() {
        @Override
        public void run() {
            if( updateInProgress == true && groupUpdateList.size()>0 ) {
                PlLog.d(TAG, "runable get name:" + groupUpdateList.get(0).groupInfo.groupId);
                MeshService.getInstance().groupNameGet(Util.hexStringToBytes(groupUpdateList.get(0).vAddress), (byte) groupUpdateList.get(0).groupInfo.groupId);
            }
        }
    };

    /**
     * Runs 5 s after the start or after the last accepted reply if nothing else arrives. It drops
     * the queue and reports a timeout.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopGroupNameUpdate();
            if (MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onGroupManagementStatusChanged( GroupNameManagementTimeout );
        }
    };

    /**
     * Relies on earlier ping checks to fill the queue. With an empty queue, no request is sent:
     * gaps are filled with empty names and finish is reported at once.
     */
    public void startGroupNameUpdate(){
        if( group_management_enable == false ) return;
        PlLog.d( TAG, "startGroupNameUpdate size:" + groupUpdateList.size() );
        if(groupUpdateList.size() > 0){
            mHandler.postDelayed( timeoutRunnable, 5000 );
            if (MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onGroupManagementStatusChanged( GroupNameManagementStart );

            for(int i=0 ;i<groupUpdateList.size(); i++){
                PlLog.d( TAG, "group:" + groupUpdateList.get(i).groupInfo.groupId + ", ver:" + groupUpdateList.get(i).groupInfo.version +"vAddr:"+groupUpdateList.get(i).vAddress+", btAddr:"+groupUpdateList.get(i).btAddress );
            }
            // Must be set before the first reply arrives, or onGroupNameChanged would not move the
            // queue forward.
            updateInProgress = true;
            MeshService.getInstance().groupNameGet(Util.hexStringToBytes(groupUpdateList.get(0).vAddress), (byte) groupUpdateList.get(0).groupInfo.groupId );
        }else{
            addEmpty();
            if (MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onGroupManagementStatusChanged( GroupNameManagementFinish );
            stopGroupNameUpdate();
            PlLog.d( TAG, gson.toJson( meshGroupNameInfo, MeshGroupNameInfo.class ));
        }

    }
    
    /**
     * Cancels both pending runnables and empties the queue. It sends no status, so callers report
     * one themselves when needed.
     */
    public void stopGroupNameUpdate(){
        mHandler.removeCallbacks( groupNameRunnable );
        mHandler.removeCallbacks( timeoutRunnable );
        groupUpdateList.clear();
        updateInProgress = false;
    }
}
