/*
 * Runs the mesh library as an Android bound Service. onCreate sets up the Bluetooth adapter, the
 * GATT server and the adapter-state receiver. Static fields hold the mesh credentials, the phone's
 * own virtual address, the join role and the connection flag, and a synchronized list holds the
 * known devices. A join starts either central scanning through PlMeshCentral or peripheral
 * advertising through MeshCommon, and the delayed fallbacks and retries are posted on mHandler.
 * Raw frames that start with 3 and a four-byte destination go through sendMeshData, which can
 * append a sync-delay block and then picks the central or peripheral link by join_mode; the
 * profile commands check isReady, turn a unit index into a mask with genUnitMask and hand off to
 * MeshFunc. onCreate must have run, and the home id and password must be set, before a mesh is
 * created or joined.
 */
package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.storage.StoragePingCheck;
import com.ralrirex.connectedmesh.lib.util.AttributesManagement;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.MeshStatusHandler;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.lib.util.DeviceLog;
import com.ralrirex.connectedmesh.lib.util.FingerPrint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The public static fields below are read and written directly by any caller. The instance fields,
 * such as mCallback, deviceList, btMac and mHandler, belong to the object that getInstance
 * returns, which onCreate replaces with the running service.
 */
public class MeshService extends Service {
	/**
	 * broadcastUpdate sends these action strings. The Intent carries its text under an extra whose
	 * key is the action string itself. MESH_SERVICE_CREATE goes out at the end of onCreate and
	 * MESH_SERVICE_DESTROY in onDestroy.
	 */
	public final static String MESH_SERVICE_CREATE = "com.example.bluetooth.le.MESH_SERVICE_CREATE";
	public final static String MESH_SERVICE_DESTROY = "com.example.bluetooth.le.MESH_SERVICE_DESTROY";
	public final static String UPDATE_DEVICE_LIST = "com.example.bluetooth.le.UPDATE_DEVICE_LIST";
	public final static String MESHINFO_UPDATE = "com.example.bluetooth.le.MESHINFO_UPDATE";

	public static final String LOCAL_GATT_SERVER_CONNECTED = "com.example.bluetooth.le.LOCAL_GATT_SERVER_CONNECTED";
	public static final String LOCAL_GATT_SERVER_DISCONNECTED = "com.example.bluetooth.le.LOCAL_GATT_SERVER_DISCONNECTED";
	public static final String REMOTE_ADDR = "com.example.bluetooth.le.REMOTE_ADDR";
	public static final String JOIN_MESH_SUCCESS = "com.example.bluetooth.le.JOIN_MESH_SUCCESS";
	private static final String TAG = "MeshService";
	private static final int INT_MIN_FLAG = 0x80000000;
	/**
	 * genUnitMask sees the top bit set and keeps only the low 16 bits, so this value becomes the
	 * mask 0xffff, which selects all sixteen unit bits at once.
	 */
	public static final int UNIT_MASK_ALL = 0x8000ffff;
	public static final byte WELCOME = 1;
	public static final byte RESPONSE = 2;

	// 密码
	public static byte[] variablePwd;
	/**
	 * First byte of the two-byte frames that apiGetSyncTime and apiGetFingerPrint write straight
	 * to the link. DATA_EVENT has the value 3, which every frame built for sendMeshData starts
	 * with.
	 */
	public static final byte CMD = 0x01;
	public static final byte DATA_EVENT = 0x03;
	public static final byte MESH_EVENT = 0x04;
	public static final byte MESH_LOG = 0x08;

	// CMD
	public static final byte GET_PASSWORD = 0x00;
	/**
	 * Command codes. From GET_VIRTUAL_ADDR on they are written in decimal, but they continue the
	 * same one-byte numbering as the hex values above them.
	 */
	public static final byte SET_MESH = 0x03;
	public static final byte DISABLE_MESH = 0x04;
	public static final byte GET_PWM_STATUS = 0x05;
	public static final byte GET_OWN_ADDRESS = 0x06;
	public static final byte GET_DEVICE_INFO = 0x07;
	public static final byte SET_FRIENDLY_NAME = 0x08;
	public static final byte GET_FRIENDLY_NAME = 0x09;
	public static final byte GET_VIRTUAL_ADDR = 10;
	public static final byte GET_SLAVE_ROLE_INTERVAL = 11;
	public static final byte SET_MESH_NETNAME = 12;

	public static final byte SET_LINK = 0x10;

	/**
	 * Advertisement kinds, passed as the second argument of MeshCommon.startAdvertise. Their
	 * numbers overlap the command codes; ADV_RESET and GET_DEVICE_INFO are both 7. A value has to
	 * be read in the context of the call that uses it, never compared across the two groups.
	 */
	public static final byte ADV_RESET = 0x07;
	public static final byte ADV_PHONE_E1 = 0x08;
	public static final byte ADV_DISCOVERABLE = 0x09;
	public static final byte ADV_BROADCAST_E1 = 0x0A;
	public static final byte ADV_NORMAL_SETMESH_E1 = 0x0D;
	public static final byte ADV_HOMEID = 0x0C;
	public static final byte ADV_NORMAL_SETMESH_E2 = 0x21;
	public static final byte ADV_NORMAL_SETMESH_E2_CID_PID = 0x24;

	public static final byte SET_LINK_ENABLE = 0x50;

	/**
	 * Codes from here on go into byte 6 of the frames whose byte 5 is 0x11. In those frames the
	 * destination fills bytes 1 to 4 and the sender's own virtual address usually fills bytes 7 to
	 * 10.
	 */
	public static final byte GET_LINK = 0x40;
	public static final byte PUBLISH_FINGERPRINT = 0x41;
	public static final byte GET_FINGERPRINT = 0x42;
	public static final byte GET_SIGN_STATUS = 0x30;
	public static final byte SET_MESH_ENCRY = 0x22;
	public static final byte SET_MESH_ENCRY_2 = 0x31;
	/**
	 * SEND_SEGMENT and GET_MLIB_VER reuse the numbers of ADV_NORMAL_SETMESH_E2 and
	 * ADV_NORMAL_SETMESH_E2_CID_PID. apiGetMlibVer writes GET_MLIB_VER into byte 6 of its request.
	 */
	public static final byte SEND_SEGMENT = 0x21;
	public static final byte GET_MLIB_VER = 0x24;

	/**
	 * API_get_rssi, API_set_rssi, API_set_loglevel, API_get_loglevel and API_get_logdata write
	 * these codes into byte 6 of their 0x11 frames.
	 */
	public static final byte MESH_COMMAND_LOG_RSSI_GET = 0x25;
	public static final byte MESH_COMMAND_LOG_RSSI_SET = 0x26;
	public static final byte MESH_COMMAND_LOG_LEVEL_SET = 0x27;
	public static final byte MESH_COMMAND_LOG_LEVEL_GET = 0x28;
	public static final byte MESH_COMMAND_LOG_LEVEL_DATA = 0x29;

	/**
	 * The beacon methods, apiTagSyncSet and apiTagFind write these into byte 6 of their 0x11
	 * frames.
	 */
	public static final byte MESH_COMMAND_BEACON_CONFIG = 0x43;
	public static final byte MESH_COMMAND_BEACON_START = 0x44;
	public static final byte MESH_COMMAND_BEACON_CHECK = 0x45;
	public static final byte MESH_COMMAND_TAG_SYNC = 0x46;
	public static final byte MESH_COMMAND_TAG_REPORT = 0x47;
        public static final byte MESH_COMMAND_TAG_FIND = 0x4a;
        public static final byte MESH_COMMAND_TAG_FOUND = 0x4b;

	public static final byte MESH_RESPONSE_SUCCESS = 0;
	public static final byte MESH_RESPONSE_INVALID_LENGTH = 1;
	public static final byte MESH_RESPONSE_INVALID_CMD = 2;
	public static final byte MESH_RESPONSE_INVALID_PARAMETER = 3;
	/**
	 * apiSearchOutOfRssiLimit writes this code into byte 6.
	 */
	public static final byte SEARCH_OUT_OF_RSSI_LIMIT = 0x2C;
	/**
	 * sendMeshData appends the sync-delay block to a data frame whose byte 5 equals this 20.
	 * API_send_btmac_profile_data writes exactly that value, as 0x14, into byte 5.
	 */
	public static final byte CHANNEL_MAC = 20;

    /**
     * API_get_mesh_homeid_from_scan accepts any of 0x82, 0x01 and 0x02 as the third byte of its
     * marker pattern, and those are the values of ADV_CONNECTABLE, ADV_SINGLE and ADV_BROADCAST.
     */
    public static final byte ADV_BROADCAST = 0x02;
    public static final byte ADV_SINGLE = 0x01;
    public static final byte ADV_PHONE = 0x05;

    public static final byte BROADCAST_MESHINFO = 0x02;

    /**
     * 0x82 & 0xff is still 130, and the cast to byte turns it into -126. That is the same bit
     * pattern API_get_mesh_homeid_from_scan compares against with (byte) 0x82.
     */
    public static final byte ADV_CONNECTABLE = (byte)(0x82 & 0xff);
    public static final byte ADV_NORMAL = 0x03;
    public static final byte ADV_NORMAL_SETMESH = 0x04;
	public static final byte ADV_NORMAL_DISCOVERABLE_RAW = 0x23;

	public static final byte PERIPHERAL_LOGIN = 0x19;

    public static final byte CENTRAL_LOGIN = 0x16;

	/**
	 * 0x20 is also what API_send_profile_data writes as byte 5 and what
	 * API_send_btmac_profile_data writes as byte 12. Because 32 lies in the range 32 to 63 that
	 * sendMeshData checks, profile frames also get the sync-delay block in sync mode.
	 */
	public static final byte CHANNEL_0 = (byte) 0x20;

    public static final byte MESH_EVENT_SEGMENT_PACKET = 0x04;

	public static final byte MESH_COMMAND_MESH_BUSY = 0x17;
	/**
	 * CENTRAL_GET_PWD has the same value, 0x20, as CHANNEL_0.
	 */
	public static final byte CENTRAL_GET_PWD = (byte) 0x20;

	/**
	 * Byte-typed channel ids. 0xA2 cast to byte is -94, which is the literal API_CMD_send_pwm
	 * passes to MeshCommon.buildPacket.
	 */
	public static final byte DATA_CHANNEL_UART0 = (byte) 0xA0;
	public static final byte DATA_CHANNEL_UART1 = (byte) 0xA1;
	public static final byte DATA_CHANNEL_PWM = (byte) 0xA2;
	public static final byte DATA_CHANNEL_REMOTE_CMD = (byte) 0x11;
	public static final byte DATA_CHANNEL_REMOTE_RESPONSE = (byte) 0x12;
	public static final byte DATA_CHANNEL_PING_RESPONSE = (byte) 0xFF;
	/**
	 * 0xB0 is also the starting value of pwmStatusChannel, before any mesh info sets it.
	 */
	public static final byte DATA_CHANNEL_PWM_STATUS = (byte) 0xB0;

	public static final byte GET_SYNC_TIME = 0x1A;

	public static final byte SYS_RESOURCE_CHECK = 0x2A;

	/**
	 * Status codes passed to MeshCallback.onMeshStatusChanged. The join methods here report
	 * MeshStatusJoinStarted, MeshStatusScaning and MeshStatusPeripheral.
	 */
	public static final int MeshStatusScaning = 0;
	public static final int MeshStatusConnecting = 1;
	public static final int MeshStatusReconnecting = 2;
	public static final int MeshStatusConnected = 3;
	public static final int MeshStatusConnectionReady = 4;
	public static final int MeshStatusDisconnected = 5;
	public static final int MeshStatusWelcome = 6;
	public static final int MeshStatusMeshChanged = 7;
	public static final int MeshStatusMeshListChanged = 8;
	public static final int MeshStatusWrongPwd = 9;
	public static final int MeshStatusAlreadyConnected = 10;
	public static final int MeshStatusPeripheral = 11;
	public static final int MeshStatusJoinFail = 12;
	public static final int MeshStatusJoinStarted = 13;
	public static final int MeshStatusBusy = 14;

        public static final int MAX_MTU_SIZE = 214;

	//连接的设备数
        public static int device_num = 0;
	//当前连接的加网角色：0-中心，1-外设
        public static int join_mode = 0;
	//加网状态
        public static int join_state = 0;

        /**
         * Values for getFingerPrintState. API_central_join_mesh and API_peripheral_join_mesh reset
         * it to FINGER_PRINT_STATE_INIT each time a join starts.
         */
        public static final int FINGER_PRINT_STATE_INIT = 0;
        public static final int FINGER_PRINT_STATE_GET = 1;
        public static final int FINGER_PRINT_STATE_WAIT_PING = 2;
        public static final int FINGER_PRINT_STATE_FINISH = 3;

	// fingerPrint 状态
        public int getFingerPrintState = FINGER_PRINT_STATE_INIT;
        /**
         * Switched on and off through apiSetFingerPrintEnable.
         */
        public boolean enableFingerPrint = false;
    // when false, commands are sent without checking the connection state
        private boolean commandAllowed = true; //中心角色允许发送命令

        /**
         * homeid, pwd and own_vAddr each hold four bytes; broadcast_addr is the four-byte value
         * with every bit set.
         */
	// 加网homeid 4Byte
        public static byte[] homeid = {0,0,0,0};
	// 加网pwd 4Byte
        public static byte[] pwd = {0,0,0,0};
        /**
         * Wall-clock time in milliseconds of the most recent ping, API_ping_all or apiGetMlibVer
         * request. Each of those methods overwrites it.
         */
        public static long startTime = 0;
        /**
         * Chooses the fallback delay in API_join_mesh: 8000 ms when true and 3000 ms when false.
         * API_set_mesh_info and apiSetVariablePwdMeshInfo reset it to false, so a new mesh starts
         * with the short delay.
         */
        public boolean g_central_joined = false;
    //own virtual address in the mesh
	    public static byte[] own_vAddr = {0,0,0,0};
	// 是否已连接
		public static boolean connection_st = false; // true->connected, false->disconnected
		/**
		 * Destination that addresses every node. The get methods compare their address with it to
		 * decide whether to reset the cached fields of every list entry or only of the matching
		 * ones.
		 */
		public static final byte[] broadcast_addr = {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};
	// 静态广播包地址
		public static final byte[] broadcast_mac_addr = {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};
		/**
		 * API_exit_cmd sends these three bytes first to each backup peripheral device and then to
		 * the current peripheral link.
		 */
		public static final byte[] exit_cmd = {0x01 ,0x15, 0x55};
	//是否允许采用非堆叠块发送
		public static boolean flow_control_enable = false;
		/**
		 * API_auto_join_mesh sets this to true before each peripheral join it starts.
		 */
		public static boolean peripheral_stop_adv_after_welcome = true;
		public static boolean scan_mac_check = false;
		/**
		 * Written through setlibClearList; libCaclStatus is written through setlibCaclStatus and
		 * read through getlibCaclStatus.
		 */
		public static boolean libClearList = true;
		public static boolean libCaclStatus = true;
	// 同步命令延时相关参数
        public static byte[] cmdDelay = {0,0,0,0,0,0,0,0,0,0,0,0,0x2A,(byte)0x84,(byte)0xDB,0x32};
        /**
         * sendMeshData uses these only when useSyncCmd is true and cmdExecTime is above 0. The
         * send time it stamps is now - systemBaseTime + cmdExecTime, plus cmdDelayTime, or
         * device_num << 2 when cmdDelayTime is 0.
         */
        public static long cmdExecTime = 0;
        public static long cmdDelayTime = 0;
        public static long systemBaseTime = 0;
        public static boolean useSyncCmd = false;

        /**
         * Holds the same four bytes that cmdDelay ends with.
         */
        public static byte[] cmdDelayMagicNum = {0x2A,(byte)0x84,(byte)0xDB,0x32};

        /**
         * Set from the channel argument of API_set_mesh_info and apiSetVariablePwdMeshInfo. It
         * becomes byte 8 of every mesh-create block and byte 12 of the long-password block.
         */
        private byte pwmStatusChannel = (byte)0xB0;

		//mesh lib ver
        public static String lib_ver = "3.0.19";

		/**
		 * A plain constructor call gives getInstance a non-null object before the system creates
		 * the service, and onCreate swaps in the real one. Until then context is null on that
		 * object, which is why broadcastUpdate checks it.
		 */
		private static MeshService instance = new MeshService();
		public static MeshService getInstance(){
			return instance;
		}
		/**
		 * Returns the static lib_ver string, which onCreate also logs.
		 */
		public static String API_get_ver(){
		    return lib_ver;
		}
		/**
		 * Set to the service itself in onCreate. broadcastUpdate and checkLocationMode reach the
		 * system through it.
		 */
		private Context context;
		private BluetoothGattServer gattServer;
	//GATT管理类的实例对象
        private BluetoothManager bluetoothManager;
		private BluetoothAdapter bluetoothAdapter;
     	/**
     	 * Each single call on this list is synchronized, but loops that read size() and then
     	 * get(i) are not. Another thread can shrink the list between the two calls, which is why
     	 * getDeviceBeanFromList, getOnlineNum and setAllOffLine catch IndexOutOfBoundsException.
     	 */
     	private List<DeviceBean> deviceList = Collections.synchronizedList(new ArrayList<DeviceBean>());
    	/**
    	 * API_add_device sets this to true and stores the target address. API_central_join_mesh,
    	 * API_peripheral_join_mesh and API_join_mesh reset it to false.
    	 */
    	public static boolean g_is_add_device = false;
    	public static String  g_add_device_str = "";
    	public static int deviceAddLevel = 0; //rgb灯加人的方式：0-加device，1-加group，2-不加远程，仅本地
    	public static boolean test_logging = false;
    	public static String test_func = "";
    	/**
    	 * RSSI threshold for the nearby scan. API_scan_nearby_dev stores it before enabling scan
    	 * mode 7.
    	 */
    	public static int nearbyRssiLimit = -40;
    	/**
    	 * API_auto_join_mesh sets this to true when MeshJoinMethod.join_method is 0 and to false
    	 * for any other method.
    	 */
    	public static boolean need_ask_join_method = false;
	    /**
	     * Fallback posted by API_join_mesh. If join_state is still 1 when the timer ends, it stops
	     * the central scan, switches the role to peripheral and advertises the same ten-byte
	     * payload that API_peripheral_join_mesh uses.
	     */
	    private Runnable advJoinTimeoutTask = new Runnable() {
    	    @Override
    	    public void run() {
    	    	// A join that finished, or an exit through libExitMesh in central mode, leaves
    	    	// join_state other than 1, and then the fallback does nothing.
    	    	if (join_state == 1) {
	    	    	API_scan_connectable_dev(false);
	    	    	// From here on sendMeshData, apiGetSyncTime and libExitMesh treat the phone as
	    	    	// the peripheral. join_state is left at 1.
	    	    	MeshService.join_mode = 1;
	    	    	//config mac addr
		    	    byte[] adv_data = new byte[10];
		    	    System.arraycopy(MeshService.homeid,0,adv_data,0,4);
		    	    // The ten advertised bytes are the homeid in 0-3 and the six bytes of btMac in 4-9,
		    	    // as API_peripheral_join_mesh advertises them.
		    	    System.arraycopy(Util.hexStringToBytes(btMac), 0,adv_data,4,6);
	    	    	// The old advertisement stops and the thread waits 100 ms before the new one
	    	    	// starts. This runs on mHandler's thread, which is blocked for that time.
	    	    	MeshCommon.getInstance().stopAdvertise();
	    	    	Util.sleep(100);

    	    	    // The status change is reported before advertising starts, and only when a
    	    	    // callback is registered.
    	    	    if (mCallback != null) {
					    mCallback.onMeshStatusChanged(MeshStatusPeripheral, "");
    	    	    }

	    	    	MeshCommon.getInstance().startAdvertise(adv_data,ADV_PHONE);
    	    	    PlLog.d(TAG,"timeout adv join: "+join_state);
    	    	}
    	    }
    	};
    	/**
    	 * Posted 300 ms after API_rejoin_mesh. libExitMesh cancels it, so an exit that follows a
    	 * rejoin request stops the pending join.
    	 */
    	private Runnable centralJoinTask = new Runnable() {
    		@Override
    		public void run() {
    			API_central_join_mesh();
    		}
    	};
    	/**
    	 * Posted by API_peripheral_rejoin_mesh, which waits 300 ms after leaving a live link
    	 * before joining again as a peripheral.
    	 */
    	private Runnable peripheralJoinTask = new Runnable() {
    		@Override
    		public void run() {
    			API_peripheral_join_mesh();
    		}
    	};
    	/**
    	 * Posted by API_auto_rejoin_mesh, which waits 300 ms after leaving a live link before
    	 * picking the role again.
    	 */
    	private Runnable autoJoinTask = new Runnable() {
    		@Override
    		public void run() {
    			API_auto_join_mesh();
    		}
    	};

    	/**
    	 * Posted 5000 ms after API_adv_homeid. It reports a send result of 1 with an empty string,
    	 * stops the share-result scan and then stops advertising. It reads mCallback without a
    	 * null test, so a callback must be registered before API_adv_homeid is called.
    	 */
    	private Runnable homeidShareTimeoutTask = new Runnable() {
    		@Override
    		public void run() {
    			MeshService.getInstance().mCallback.onHomeidShareSendResult("", 1);
		        scanShareHomeIdResult(false,false);

				MeshCommon.getInstance().stopAdvertise();
				PlLog.d(TAG ,"API_adv_homeid timeout");
    		}
    	};

        /**
         * Handler() binds to the Looper of the thread that constructs the object, so every delayed
         * task in this class runs on that thread.
         */
        public Handler mHandler = new Handler();
        /**
         * True while no discoverableTimeoutTask is pending. checkLocationMode clears it and the
         * task sets it again 300 ms later, so location-mode changes are logged at most once per
         * 300 ms window.
         */
        private boolean discoverableStopped = true;
        /**
         * Ends the 300 ms window that checkLocationMode opens.
         */
        private Runnable discoverableTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    discoverableStopped = true;
                    PlLog.d(TAG, "discoverableControl stop");
                }
            };

	//定时停止advertise
		private Runnable discoverableStopTask = new Runnable() {
				@Override
				public void run() {
					MeshCommon.getInstance().stopAdvertise();
					PlLog.d(TAG ,"discoverableControl stop");
				}
			};

	//发送定时关闭广播，按键关闭处理等参数
        private byte discoverableSequence = 0;

	/**
	 * Registered data channel types. API_register_mesh_data_channel adds a value at most once, and
	 * API_unregister_mesh_data_channel removes it by element.
	 */
	public List<Byte> type_list = new ArrayList<Byte>();

	/**
	 * Nothing is sent while context is still null, as on the placeholder object created before
	 * onCreate. Receivers read the text with getStringExtra using the action name as the key.
	 */
	public void broadcastUpdate(final String action,String txt) {
		Intent intent = new Intent(action);
		intent.putExtra(action, txt);
		if(context!=null)
			context.sendBroadcast(intent);
	}

	/**
	 * Bound clients get MeshService.this through LocalBinder.getMesh and call its methods directly
	 * in the same process.
	 */
	private final IBinder binder = new LocalBinder();
	public class LocalBinder extends Binder {
		public MeshService getMesh(){
			return MeshService.this;
		}
	}
	/**
	 * callback
	 */
	public MeshCallback mCallback;
	// 本机的蓝牙MAC地址
	public String btMac;

	/**
	 * Bind
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same binder object.
		PlLog.d(TAG, "onBind");
		return binder;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		PlLog.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}
	/**
	 * Init Mesh
	 */
	@Override
	public void onCreate() {
		// The Bluetooth receiver also calls this method again when the adapter turns on, so each
		// step below runs once per adapter start as well as once per service start.
		super.onCreate();
		context = this;
		// From here on getInstance returns the system-created service instead of the placeholder
		// built when the class loaded.
		instance = this;
		// MeshJoinMethod is initialised with the private mesh_lib preferences before anything
		// reads MeshJoinMethod.join_method. The GATT setup below reads it.
		SharedPreferences sp = getSharedPreferences("mesh_lib", MODE_PRIVATE);
		// A fresh start never begins as connected, whatever a previous run left in the static
		// flag.
		MeshService.connection_st = false;
		MeshJoinMethod.getInstance().init(sp);
		// The adapter is null on hardware without Bluetooth. API_is_mesh_supported reports that,
		// and API_add_device refuses to work without it.
		bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		this.bluetoothAdapter = bluetoothManager.getAdapter();

		btMac = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), "bluetooth_address");
		// When the secure setting is missing, the fallback builds a colon-separated string from a
		// leading 01 and the month, day, hour on a 12-hour clock, minute and second, two digits
		// each. btMac then keeps the six-group shape that Util.hexStringToBytes receives in the
		// join code.
		if (btMac == null) {
			btMac = (DateFormat.format("01:MM:dd:hh:mm:ss", new java.util.Date()).toString());
		}

		// MeshCommon gets the adapter before the peripheral and central helpers are initialised.
		// The central helper receives this service.
		MeshCommon.getInstance().setBluetoothAdapter(bluetoothAdapter);
		PlMeshPeripheral.getInstance().init();
		PlMeshCentral.getInstance().init(this);

        // Group names, attributes and fingerprints are initialised with this service before any
        // mesh info is set, because API_set_mesh_info calls into GroupNameManagement and
        // FingerPrint.
        GroupNameManagement.getInstance().init(this);
        AttributesManagement.getInstance().init(this);
        FingerPrint.getInstance().init(this);

    		// PlMeshPeripheral serves as the callback object of the GATT server. If the server
    		// cannot be opened, gattServer stays null and every step inside the block is skipped.
    		gattServer = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).openGattServer(this, PlMeshPeripheral.getInstance());
    		if (gattServer != null) {
    		// Existing services are cleared before PlMeshPeripheral adds its own and logs the
    		// links the manager reports.
    		gattServer.clearServices();	
    	PlMeshPeripheral.getInstance().setupGattServer(gattServer);
    	PlMeshPeripheral.getInstance().logConnectedDevices(bluetoothManager);
					// When the stored join method is 1, the peripheral role, flagged devices are
					// disconnected during start-up.
					if(MeshJoinMethod.join_method==1){
						PlMeshPeripheral.getInstance().disconnectFlaggedDevices(bluetoothManager);
					}
    		}
		PlLog.d(TAG, "MeshService  "+lib_ver+", mac:" + btMac);
		// The create broadcast goes out only after setup, so a receiver of MESH_SERVICE_CREATE can
		// use the service at once.
		broadcastUpdate(MESH_SERVICE_CREATE, "");
		// The filter covers adapter state changes and location mode changes, and
		// bluetoothStateReceiver handles both.
		final IntentFilter intentFilter = createBluetoothStateFilter();
		registerReceiver(bluetoothStateReceiver, intentFilter);

		// The device and test log files are initialised last.
		DeviceLog.init();
        	TestLog.init();
	}
	@Override
	public void onDestroy() {

		// Scanning stops before the GATT server closes and before the destroy broadcast goes out.
		PlMeshCentral.getInstance().setScanEnabled(false, 0);
		if (gattServer != null) {
			gattServer.close();
		}

		broadcastUpdate(MESH_SERVICE_DESTROY, "");
		PlLog.d(TAG, "=== MeshService onDestroy()");
		// Removing syncTimeTask keeps it from firing after the service is gone.
		mHandler.removeCallbacks(syncTimeTask);
		// This undoes the registerReceiver in onCreate. On STATE_ON the receiver unregisters
		// itself before onCreate registers it again, so only one registration is ever active.
		unregisterReceiver(bluetoothStateReceiver);
		super.onDestroy();
	}

	// Requests the device sync time while the mesh is connected
	Runnable syncTimeTask = new Runnable() {
		@Override
		public void run() {
			if(MeshService.connection_st)
				apiGetSyncTime();
		}
	};

	/**
	 * Handles both actions in the filter from createBluetoothStateFilter and tells them apart by
	 * the action string.
	 */
	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// A missing extra gives 0, which matches none of the cases below but is still
			// forwarded to onBluetoothAdapterChanged.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				switch (state) {
					case BluetoothAdapter.STATE_OFF: 
						PlLog.e(TAG, "BT STATE_OFF");
						// Once the adapter is off, the device list is emptied and the connection
						// flag drops. Commands then fail in isReady until a new link exists.
						MeshService.getInstance().API_get_list().clear();
            MeshService.connection_st = false;
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:  
                        // Scanning is stopped while the adapter is still turning off.
                        PlMeshCentral.getInstance().setScanEnabled(false, 0);
						PlLog.e(TAG, "BT STATE_TURNING_OFF");
						break;
					case BluetoothAdapter.STATE_ON:
						PlLog.e(TAG, "BT STATE_ON");
						// Reruns the whole of onCreate each time the adapter turns on; it opens a
						// GATT server and registers this receiver anew, so the old ones go first.
						if (gattServer != null) {
							gattServer.close();
						}
						// this is the receiver itself. Unregistering it before onCreate registers
						// it again keeps a single registration.
						unregisterReceiver(this);
						onCreate();
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						PlLog.e(TAG, "BT STATE_TURNING_ON");
						break;
	    		}
	    		// Every adapter state change reaches the callback after the local handling above,
	    		// including states that no case handles.
	    		if (mCallback != null) {
	    			mCallback.onBluetoothAdapterChanged(state);
	    		}
			} else if (LocationManager.MODE_CHANGED_ACTION.equals(action)) {
				// Location mode changes go through the 300 ms window in checkLocationMode.
				checkLocationMode();
			}
		}
	};

	// True when the buffer does not have the expected length
	private static boolean isLengthMismatch(byte[] data, int expectedLength) {
		// Throws on null. Callers that accept null test for it before calling.
		return data.length != expectedLength;
	}

	/**
	 * 发送buf的Mesh消息
	 * @param buf 待发送的Mesh消息
	 */
	private void sendMeshData(byte[] buf) {
		// Single sending path for raw frames. The expected layout is byte 0 as the frame kind,
		// bytes 1 to 4 as the destination and byte 5 as the channel. A null or empty frame is
		// dropped without a log entry.
		if ((null == buf) || 0 == buf.length) return;

		// With BLE transmission turned off through setDataTransmitByBLE, the finished frame goes
		// to the callback instead of a link, and no sync-delay block is appended. If no callback
		// is registered, the frame is sent over the link as usual.
		if (!commandAllowed && null != mCallback) {
			mCallback.onDataGenerated(buf);
			return;
		}

		// The delay block needs sync mode with a known execution time. Every other frame is only
		// logged and sent as it is.
		if (useSyncCmd && cmdExecTime > 0) {
			// Only data frames qualify: byte 0 equals 3, the frame has at least six bytes, and
			// byte 5 is 20 or lies in 32 to 63. byte 5 is signed, so values from 128 up, such as
			// the ping code 0xfe, never match.
			if (3 == buf[0] && (6 <= buf.length) && ((20 == buf[5]) || ((32 <= buf[5]) && (63 >= buf[5])))) { //需要附加同步延时的命令
				long now;

				// Example: systemBaseTime 1,000,000, current time 1,000,500 and cmdExecTime 20,000
				// give 20,500. With cmdDelayTime 0 and ten connected devices, 10 << 2 adds 40,
				// giving 20,540.
				now = System.currentTimeMillis() - systemBaseTime + cmdExecTime;

				//延时以cmdDelayTime延时优先，无信息时以经验值延时
				if (0 == cmdDelayTime) {
					now += (device_num << 2);//延时，根据连接的设备数，延时参考值：节点数 << 2，经验值
				} else {
					// A known cmdDelayTime replaces the per-device estimate rather than adding to
					// it.
					now += cmdDelayTime;
				}

				//填充延时数据
				Util.int2byte((int) now, cmdDelay, 0);

				//重新定义buf
				byte[] delay_buf = new byte[buf.length + 16];
				// Only the first four bytes of the shared static cmdDelay were rewritten with the
				// stamp; the other twelve keep their values. An 11-byte frame becomes 27 bytes,
				// the frame followed by the 16-byte block.
				System.arraycopy(buf, 0, delay_buf, 0, buf.length);
				System.arraycopy(cmdDelay, 0, delay_buf, buf.length, 16);

				PlLog.d(TAG, "" + join_mode + " " + (null != PlMeshPeripheral.connected_device ? PlMeshPeripheral.connected_device.state : "") + ", " + now + " mesh_send_data " + Util.byte2HexStr_haspace(delay_buf));

				//取代buf
				buf = delay_buf;
			} else {
				PlLog.d(TAG, "" + join_mode + " " + (null != PlMeshPeripheral.connected_device ? PlMeshPeripheral.connected_device.state : "") + ", mesh_send_data " + Util.byte2HexStr_haspace(buf));
			}
		} else {
			PlLog.d(TAG, "" + join_mode + " " + (null != PlMeshPeripheral.connected_device ? PlMeshPeripheral.connected_device.state : "") + ", mesh_send_data " + Util.byte2HexStr_haspace(buf));
		}

		// join_mode 0 sends over the central link, encrypted when PlMeshCentral.deviceSecurity is
		// set. join_mode 1 sends over the peripheral link, encrypted once the connected device
		// reports state 1. Any other join_mode sends nothing.
		if (0 == join_mode) {
			if (PlMeshCentral.deviceSecurity) {
				PlMeshCentral.getInstance().sendEncrypted(buf);
			} else {
				PlMeshCentral.getInstance().sendRaw(buf);
			}
		} else if (1 == join_mode) {
			if (null != PlMeshPeripheral.connected_device && 1 == PlMeshPeripheral.connected_device.state) {
				PlMeshPeripheral.getInstance().sendBtDataEncry(buf);
			} else {
				PlMeshPeripheral.getInstance().sendBtData(buf);
			}
		}
	}

	/**
	 * 从扫描到的广播数据中获得MeshID
	 *
	 * @param device_id 设备地址
	 * @param scanbuf 待解析的数据
	 * @return MeshID字符串
	 */
	public String API_get_mesh_homeid_from_scan(String device_id, byte[] scanbuf) {
		// Returns the home id as a decimal string only for addresses whose bytes 3 to 5 match one
		// of two fixed prefixes, and null for any other address. The scan data must hold at least
		// 13 bytes, because the search reads up to index 12.
		byte[] addr = Util.hexStringToBytesInv(device_id);

		if (((byte) 0x69 == addr[3] && (byte) 0x95 == addr[4] && (byte) 0x00 == addr[5])
				|| ((byte) 0xd7 == addr[3] && (byte) 0xac == addr[4] && (byte) 0xf0 == addr[5])) { //厂商地址前缀匹配

			// The marker byte depends on flow_control_enable: 0xc1 when it is on and 0xc0 when it
			// is off. The same scan data can therefore give a home id under one setting and null
			// under the other.
			byte CIM_Platform = (flow_control_enable ? (byte) 0xc1 : (byte) 0xc0);

			// Start offsets 0 to 6 are tried in order, and the first match wins. The pattern is
			// the marker, then 0xff, then 0x82, 0x01 or 0x02, followed by the four home id bytes.
			for (int i = 0; i < 7; i++) {
				if ((scanbuf[i] == CIM_Platform) && (scanbuf[i + 1] == (byte) 0xff) && ((scanbuf[i + 2] == (byte) 0x82) || (scanbuf[i + 2] == (byte) 0x01) || (scanbuf[i + 2] == (byte) 0x02))) {
					byte[] id_org = new byte[4];
					id_org[0] = scanbuf[i + 3];
					id_org[1] = scanbuf[i + 4];
					id_org[2] = scanbuf[i + 5];
					id_org[3] = scanbuf[i + 6];
					// The four bytes after the pattern are turned into an int by Util.byte2int,
					// which decides the byte order, and String.valueOf renders that int in
					// decimal.
					return String.valueOf(Util.byte2int(id_org));
				}
			}
		}

		return null;
	}

	/**
	 * Both arguments must be non-null four-byte arrays. Any other length returns false before any
	 * state changes.
	 */
	public boolean API_set_mesh_info(byte[] homeid_from_mesh_scan, byte[] pwd_from_mesh_scan, byte channel) {
		if (isLengthMismatch(homeid_from_mesh_scan, 4) || isLengthMismatch(pwd_from_mesh_scan, 4)) {
			return false;
		}

		// The channel argument is logged under the label rssi and stored as pwmStatusChannel.
		PlLog.d(TAG, "API_set_mesh_info homeid:" + Util.byte2HexStr(homeid_from_mesh_scan) + ", pwd:***" + ", rssi:" + channel);

		// The values are copied into the existing static arrays rather than replacing them, so
		// every holder of a reference to homeid or pwd sees the new contents.
		System.arraycopy(homeid_from_mesh_scan, 0, homeid, 0, 4);

		//设置状态标示
		System.arraycopy(pwd_from_mesh_scan, 0, pwd, 0, 4);
		pwmStatusChannel = channel;

		// A fixed four-byte password replaces any variable one. genRemoteBeaconMeshSetDataLongPwd
		// returns null until apiSetVariablePwdMeshInfo runs again.
		variablePwd = null;

		// The new mesh counts as not yet joined, so the next API_join_mesh uses the 3000 ms
		// fallback.
		g_central_joined = false;

		// MeshCommon is updated first. Group names and fingerprints are then loaded for the new
		// home id, keyed by its hex string.
		MeshCommon.getInstance().setHomeidPassword(homeid, pwd);

		GroupNameManagement.getInstance().initMeshGroupNameInfo(Util.byte2HexStr(homeid));

		FingerPrint.getInstance().loadFingerPrint(Util.byte2HexStr(homeid));

		return true;
	}

	/**
	 * The home id must be four bytes and the password at least four. The password length has no
	 * upper limit here, but genRemoteBeaconMeshSetDataLongPwd accepts only eight.
	 */
	public boolean apiSetVariablePwdMeshInfo(byte[] homeid_from_mesh_scan, byte[] varient_pwd_from_mesh_scan, byte channel) {
		if (isLengthMismatch(homeid_from_mesh_scan, 4)) {
			return false;
		}

		if (varient_pwd_from_mesh_scan == null || varient_pwd_from_mesh_scan.length < 4) { // 密码为空的情况。
			return false;
		}

		PlLog.d(TAG, "API_set_mesh_info homeid:" + Util.byte2HexStr(homeid_from_mesh_scan) + ", pwd:***" + ", rssi:" + channel);

		System.arraycopy(homeid_from_mesh_scan, 0, homeid, 0, 4);

		//设置状态标示
		variablePwd = new byte[varient_pwd_from_mesh_scan.length];
		// A fresh array receives the copy, so later changes to the caller's array do not reach
		// variablePwd.
		System.arraycopy(varient_pwd_from_mesh_scan, 0, variablePwd, 0, varient_pwd_from_mesh_scan.length);
		pwmStatusChannel = channel;

		// The fixed pwd is cleared, so builders that read pwd, such as API_get_mesh_info and
		// genMeshSetData, no longer carry the old fixed password while a variable one is in use.
		pwd[0] = 0;
		pwd[1] = 0;
		pwd[2] = 0;
		pwd[3] = 0;

		g_central_joined = false;

		// MeshCommon receives the variable password together with its length, which is never below
		// 4.
		MeshCommon.getInstance().setHomeidVariablePassword(homeid, variablePwd, variablePwd.length);

		GroupNameManagement.getInstance().initMeshGroupNameInfo(Util.byte2HexStr(homeid));

		FingerPrint.getInstance().loadFingerPrint(Util.byte2HexStr(homeid));

		return true;
	}

	public byte[] API_get_mesh_info() {

		// Eight bytes: home id in 0 to 3 and fixed password in 4 to 7. They are copied, so callers
		// cannot change the static arrays through the result.
		byte[] buf = new byte[8];

		System.arraycopy(homeid, 0, buf, 0, 4);
		System.arraycopy(pwd, 0, buf, 4, 4);

		return buf;
	}

	public void API_create_mesh() {
		// Unencrypted nine-byte create advertisement: home id, fixed password, then the channel
		// byte. API_create_mesh_encry sends the encrypted eleven-byte form instead.
		byte[] buf = new byte[9];

		System.arraycopy(homeid, 0, buf, 0, 4);
		System.arraycopy(pwd, 0, buf, 4, 4);
		buf[8] = pwmStatusChannel;

		MeshCommon.getInstance().startAdvertise(buf, ADV_NORMAL_SETMESH_E1);

		PlLog.d(TAG, "API_create_mesh");
	}

	/**
	 * Builds the eleven-byte create block: the first eight bytes returned by
	 * MeshCommon.genCreateData for home id plus password, the channel byte at 8, and a two-byte
	 * checksum of the plain bytes at 9 to 10. Returns null when encryption fails; genCreateData
	 * must return at least eight bytes.
	 */
	public byte[] genMeshSetData() {
		byte buf[] = new byte[8];
		byte[] mesh_set_data = new byte[11];
		short crc_value = 0;

		System.arraycopy(homeid, 0, buf, 0, 4);
		System.arraycopy(pwd, 0, buf, 4, 4);

		byte[] data = MeshCommon.getInstance().genCreateData(buf, 8);

		if (null == data) {
			PlLog.e(TAG, "genMeshSetData fail");
			return null;
		}

		System.arraycopy(data, 0, mesh_set_data, 0, 8);

		mesh_set_data[8] = pwmStatusChannel;

		// The checksum adds the eight plain bytes as unsigned values into a short. Home id 01 02
		// 03 04 and password 05 06 07 08 sum to 36, 0x0024, and the largest possible total, 8 ×
		// 255 = 2040, still fits.
		for (int i = 0; i < 8; i++)
			crc_value += (buf[i] & 0xff);

		Util.short2byte(crc_value, mesh_set_data, 9);

		return mesh_set_data;
	}

	/**
	 * Twelve unencrypted bytes: home id, fixed password, then four bytes parsed from a fixed hex
	 * string.
	 */
	public byte[] genMeshSetDataNoSecurity() {
		byte[] data = new byte[12];

		System.arraycopy(homeid, 0, data, 0, 4);
		System.arraycopy(pwd, 0, data, 4, 4);

		final byte[] dataDefaultPwd = Util.hexStringToBytes("00000000");

		System.arraycopy(dataDefaultPwd, 0, data, 8, 4);

		return data;
	}

	/**
	 * Wraps the eleven-byte create block in a length-prefixed advertisement record, where byte 0
	 * counts every byte after itself. With a six-byte owner MAC the array is 11 + 7 + 6 = 24 bytes
	 * and byte 0 is 23; without a MAC it is 18 bytes and byte 0 is 17.
	 */
	public byte[] genRemoteBeaconMeshSetData(byte[] ownerBtMac) {
		byte[] adv_data = null;

		byte[] data = genMeshSetData();
		if (null == data) {
			return null;
		}

		adv_data = new byte[data.length + 7 + (null == ownerBtMac ? 0 : ownerBtMac.length)];

		adv_data[0] = (byte) (data.length + 6 + (null == ownerBtMac ? 0 : ownerBtMac.length));
		adv_data[1] = (byte) 0xff;
		// Bytes 2 to 5 hold two fixed shorts. Byte 6 is 0x21, the same number as
		// ADV_NORMAL_SETMESH_E2.
		Util.short2byte((short) 0x05B9, adv_data, 2);
		Util.short2byte((short) 0xffc0, adv_data, 4);
		adv_data[6] = 0x21;

		// The create block fills bytes 7 to 17. An optional owner MAC follows from byte 18, in
		// whatever length the caller gave.
		System.arraycopy(data, 0, adv_data, 7, data.length);

		if (null != ownerBtMac) {
			System.arraycopy(ownerBtMac, 0, adv_data, data.length + 7, ownerBtMac.length);
		}

		PlLog.w(TAG, "genRemoteBeaconMeshSetData " + Util.byte2HexStr(adv_data));

		return adv_data;
	}

	/**
	 * Builds a complete 31-byte advertisement for an eight-byte variable password. A null
	 * variablePwd or one of any other length returns null before anything is built.
	 */
	public byte[] genRemoteBeaconMeshSetDataLongPwd() {
		byte[] data = new byte[31];
		byte[] data_temp = new byte[16];

		if (null == variablePwd || 8 != variablePwd.length) {
			return null;
		}

		// 0x1e is 30, the number of bytes after byte 0. Byte 1 is 0xff, and bytes 2 to 5 hold the
		// same two fixed shorts as genRemoteBeaconMeshSetData.
		data[0] = 0x1e;
		data[1] = (byte) 0xff;
		Util.short2byte((short) 0x05B9, data, 2);
		Util.short2byte((short) 0xffc0, data, 4);
		// Byte 6 is 0x23, the same number as ADV_NORMAL_DISCOVERABLE_RAW. The broadcast MAC
		// follows at 7 to 12 and the fixed minor at 13 to 14.
		data[6] = 0x23;

		//命令包广播地址
		System.arraycopy(broadcast_mac_addr, 0, data, 7, 6);

		//固定minor 0x8e2a
		Util.short2byte((short) (0x8e2a), data, 13);

		// The 16-byte plain block holds the home id at 0 to 3, the variable password at 4 to 11,
		// the channel at 12 and the sum of bytes 0 to 12 at 13 to 14. Byte 15 stays 0.
		System.arraycopy(homeid, 0, data_temp, 0, 4);
		System.arraycopy(variablePwd, 0, data_temp, 4, variablePwd.length);

		data_temp[12] = pwmStatusChannel;

		short crc_value = 0;
		// The sum covers 13 bytes. Even thirteen bytes of 0xff only reach 13 × 255 = 3315, 0x0CF3,
		// which fits in a short.
		for (int i = 0; i < 13; i++)
			crc_value += (data_temp[i] & 0xff);

		Util.short2byte(crc_value, data_temp, 13);

		//加密homeid及pwd数据的前8字节
		byte[] mac_enc1 = MeshCommon.getInstance().genCreateData(data_temp, 8);
		if (null == mac_enc1 || 8 != mac_enc1.length) {
			return null;
		}

		System.arraycopy(mac_enc1, 0, data, 15, 8);

		//加密后8字节
		byte[] mac_enc2 = MeshCommon.getInstance().genCreateData(Arrays.copyOfRange(data_temp, 8, 16), 8);
		if (null == mac_enc2 || 8 != mac_enc2.length) {
			return null;
		}

		System.arraycopy(mac_enc2, 0, data, 23, 8);

		PlLog.w(TAG, "genRemoteBeaconMeshSetDataLongPwd " + Util.byte2HexStr(data));

		return data;
	}

	/**
	 * Advertises the encrypted eleven-byte create block under ADV_NORMAL_SETMESH_E2. Nothing is
	 * advertised when the block cannot be built.
	 */
	public void API_create_mesh_encry() {
		// 进行配网数据的加密处理
		byte[] data = genMeshSetData();

		if (null == data) return;

		PlLog.w(TAG, "encry adv create mesh:" + Util.byte2HexStr(data));

		MeshCommon.getInstance().startAdvertise(data, ADV_NORMAL_SETMESH_E2);
	}

	/**
	 * Same layout as genMeshSetData() but encrypted through genCreateDataCidPid with a combined
	 * vendor and device id. The checksum still covers only the eight plain bytes.
	 */
	public byte[] genMeshSetData(short vendor_id, short dev_id) {
		byte buf[] = new byte[8];
		byte[] mesh_set_data = new byte[11];
		short crc_value = 0;

		// The vendor id fills the low 16 bits and the device id the high 16. Masking each with
		// 0xffff stops sign extension, so vendor 0x8001 with device 0x0056 gives 0x00568001
		// instead of a value with the upper bits all set.
		int cidpid = (((int) vendor_id) & 0xffff) | ((((int) dev_id) & 0xffff) << 16);
		PlLog.e(TAG, "cidpid " + Integer.toHexString(cidpid) + ", " + Integer.toHexString(dev_id) + ", " + Integer.toHexString((((int) dev_id) & 0xffff)) + ", " + Integer.toHexString((((int) dev_id) & 0xffff) << 16) + ", " + Integer.toHexString(((int) vendor_id) | ((((int) dev_id) & 0xffff) << 16)));

		System.arraycopy(homeid, 0, buf, 0, 4);
		System.arraycopy(pwd, 0, buf, 4, 4);

		byte[] data = MeshCommon.getInstance().genCreateDataCidPid(buf, 8, cidpid);

		if (null == data) {
			PlLog.e(TAG, "genMeshSetData fail");
			return null;
		}

		System.arraycopy(data, 0, mesh_set_data, 0, 8);

		mesh_set_data[8] = pwmStatusChannel;

		for (int i = 0; i < 8; i++)
			crc_value += (buf[i] & 0xff);

		Util.short2byte(crc_value, mesh_set_data, 9);

		return mesh_set_data;
	}

	/**
	 * Same as API_create_mesh_encry() but with the vendor and device id mixed into the encryption,
	 * advertised under ADV_NORMAL_SETMESH_E2_CID_PID.
	 */
	public void API_create_mesh_encry(short vendor_id, short dev_id) {
		// 进行配网数据的加密处理
		byte[] data = genMeshSetData(vendor_id, dev_id);

		if (null == data) return;

		PlLog.w(TAG, "encry adv create mesh:" + Util.byte2HexStr(data));

		MeshCommon.getInstance().startAdvertise(data, ADV_NORMAL_SETMESH_E2_CID_PID);
	}

	/**
	 * Adds a group-add request to the create block in one sixteen-byte advertisement: create data
	 * at 0 to 10, a fixed short 0x0017 at 11 to 12, the group id at 13 and 0xffff at 14 to 15.
	 * groupID is cast to a byte, so only its low eight bits are sent.
	 */
	public void API_create_mesh_with_groupAdd(int groupID) {
		// 进行配网数据的加密处理
		byte[] data_setmesh = genMeshSetData();

		// The length is checked as well as null, because the copy below takes exactly eleven
		// bytes.
		if (null == data_setmesh || 11 != data_setmesh.length) {
			PlLog.e(TAG, "genMeshSetData fail " + (null == data_setmesh ? "null" : data_setmesh.length));
			return;
		}

		byte[] data = new byte[16];
		System.arraycopy(data_setmesh, 0, data, 0, 11);

		Util.short2byte((short) 0x0017, data, 11);
		data[13] = (byte) groupID;
		Util.short2byte((short) 0xffff, data, 14);


		PlLog.w(TAG, "encry adv create mesh with_groupAdd" + groupID + Util.byte2HexStr(data));

		MeshCommon.getInstance().startAdvertise(data, ADV_NORMAL_SETMESH_E2);
	}

	/**
	 * Cancels a pending timed stop of the discoverable-control advertisement without stopping the
	 * advertisement itself.
	 */
	public void clearDiscoverableControlTimeout() {
		mHandler.removeCallbacks(discoverableStopTask);
	}

	/**
	 * Advertises a short command to one device: its six-byte MAC at 0 to 5, a rolling sequence
	 * byte at 6, cid_pid at 7 to 8, then data. macaddr must hold at least six bytes and data must
	 * not be null.
	 */
	public void discoverableControl(byte[] macaddr, short cid_pid, byte[] data) {
		byte[] buf = new byte[9 + data.length];

		System.arraycopy(macaddr, 0, buf, 0, 6); //中心角色要把对端放到mac地址
		// The sequence byte counts 0 to 0xfe and starts again at 0; 0xff is never put in a packet.
		buf[6] = (discoverableSequence++);
		if ((byte) 0xff == discoverableSequence) discoverableSequence = 0;
		Util.short2byte(cid_pid, buf, 7);
		System.arraycopy(data, 0, buf, 9, data.length);

		// The earlier timed stop is cancelled and the old advertisement stopped before the new one
		// starts. Back-to-back calls each get a full second of advertising.
		clearDiscoverableControlTimeout();

		MeshCommon.getInstance().stopAdvertise();
		// The stop is scheduled before advertising starts, so the advertisement runs about 1000 ms
		// unless another call restarts it.
		mHandler.postDelayed(discoverableStopTask, 1000);

		MeshCommon.getInstance().startAdvertise(buf, ADV_NORMAL_DISCOVERABLE_RAW);
		PlLog.d(TAG, "discoverableControl " + Util.byte2HexStr(buf));
	}

	/**
	 * Marks the next central connection as an add-device attempt. A null adapter ends the call
	 * with a log entry and leaves every flag unchanged.
	 */
	public void API_add_device(String btMac) {
		//adapter,判空 可能会报空指针异常
		if (null == bluetoothAdapter) {
			PlLog.e(TAG, "API_add_device fail, adapter null");
			return;
		}

		g_is_add_device = true;
		g_add_device_str = btMac;

		// Level 0 is the default; the two-argument form stores the level it is given instead.
		// getRemoteDevice throws IllegalArgumentException for a string that is not a valid
		// Bluetooth address.
		deviceAddLevel = 0;
		//连接设备
		API_central_connect_dev(bluetoothAdapter.getRemoteDevice(g_add_device_str));
	}

	/**
	 * Same as the one-argument form, but it keeps the caller's level in the static deviceAddLevel.
	 */
	public void API_add_device(String btMac, int level) {
		if (null == bluetoothAdapter) {
			PlLog.e(TAG, "API_add_device fail, adapter null");
			return;
		}

		g_is_add_device = true;
		g_add_device_str = btMac;
		deviceAddLevel = level;

		PlLog.d(TAG, "API_add_device " + level);

		API_central_connect_dev(bluetoothAdapter.getRemoteDevice(g_add_device_str));
	}

	/**
	 * actions 0 and 2 configure OOB without output actions. Any other value needs outputAction,
	 * and a null array returns without configuring anything.
	 */
	public void apiChooseOob(int actions, int outputSize, int inputSize, byte[] outputAction) {
		if (0 == actions || 2 == actions) {
			MeshCommon.getInstance().provisionSetOOb(actions, outputSize, inputSize, null, 0);
			return;
		}

		if (null == outputAction)
			return;

		MeshCommon.getInstance().provisionSetOOb(actions, outputSize, inputSize, outputAction, outputAction.length);
	}

	/**
	 * oob must not be null, and its full length is passed on. The log line hides the value.
	 */
	public void apiSetOob(byte[] oob) {
		PlLog.d(TAG, "apiSetOob ***");
		MeshCommon.getInstance().provisionOobInput(oob, oob.length);
	}

	/**
	 * Only advertising stops; scanning and existing links stay as they are.
	 */
	public void API_exit_create_mesh() {
		MeshCommon.getInstance().stopAdvertise();
	}

	/**
	 * Cancels the pending central-to-peripheral fallback that API_join_mesh posted.
	 */
	public void clear_central_join_timeout() {
		mHandler.removeCallbacks(advJoinTimeoutTask);
	}

	/**
	 * With a live link, libExitMesh runs first and detection starts after 500 ms. Without one,
	 * detection starts at once. The result is always PL_OK.
	 */
	public int API_join_mesh_method_detect() {
		PlLog.e(TAG, "API_join_mesh_method_detect enter  " + MeshJoinMethod.getInstance().getJoinCheckType());

		if (connection_st) {
			libExitMesh();
			MeshJoinMethod.getInstance().joinMeshMethodDetectStart(500);
		} else {
			MeshJoinMethod.getInstance().joinMeshMethodDetectStart(0);
		}

		return Util.PL_OK;
	}

	/**
	 * Picks the role from MeshJoinMethod.join_method: 0 and 2 join as central, 1 as peripheral,
	 * and any other value returns PL_INTERNAL_ERR. The chosen join method's own return code is
	 * dropped, so methods 0, 1 and 2 always return PL_OK.
	 */
	public int API_auto_join_mesh() {
		if (0 == MeshJoinMethod.join_method) {
			need_ask_join_method = true;
		} else {
			need_ask_join_method = false;
		}

		if (2 == MeshJoinMethod.join_method || 0 == MeshJoinMethod.join_method) { //中心
			API_central_join_mesh();
		} else if (1 == MeshJoinMethod.join_method) { //外设
			peripheral_stop_adv_after_welcome = true;
			API_peripheral_join_mesh();
		} else //未知加网方式，无法操作
			return Util.PL_INTERNAL_ERR;

		return Util.PL_OK;
	}

	/**
	 * Any pending auto-join is cancelled first, so at most one stays queued. With a live link,
	 * libExitMesh runs and the join follows 300 ms later; without one, the join runs at once.
	 */
	public void API_auto_rejoin_mesh() {
		PlLog.w(TAG, "API_auto_rejoin_mesh");
		mHandler.removeCallbacks(autoJoinTask);

		if (connection_st) {
			libExitMesh();
			mHandler.postDelayed(autoJoinTask, 300);
		} else {
			API_auto_join_mesh();
		}
	}

	/**
	 * level is ignored; the call is the same as API_central_join_mesh.
	 */
	public int API_join_mesh(int level) { //忽略level信息
		return API_central_join_mesh();
	}

	/**
	 * Starts central scanning unless the phone is already connected, in which case it returns
	 * PL_BT_ALREADY_CONNECTED and changes nothing. Unlike API_join_mesh, it posts no timer, so no
	 * peripheral fallback follows.
	 */
	public int API_central_join_mesh() {
		PlLog.w(TAG, "API_central_join_mesh " + connection_st);
		g_is_add_device = false;

		if (!connection_st) {
			if (null != mCallback) {
				mCallback.onMeshStatusChanged(MeshStatusJoinStarted, "");
			}

			// join_state 1 marks a join in progress. advJoinTimeoutTask acts only while it is 1,
			// and libExitMesh sets it to 0 in central mode.
			join_state = 1;
			API_scan_connectable_dev(true);

			// A fallback left over from an earlier API_join_mesh is cancelled, so it cannot switch
			// this central join to peripheral.
			mHandler.removeCallbacks(advJoinTimeoutTask);

			if (null != mCallback) {
				mCallback.onMeshStatusChanged(MeshStatusScaning, "");
			}

			getFingerPrintState = FINGER_PRINT_STATE_INIT;
		} else {
			return Util.PL_BT_ALREADY_CONNECTED;
		}

		return Util.PL_OK;
	}

	/**
	 * Turns the phone into an advertising peripheral unless it is already connected. The ten-byte
	 * payload is the home id followed by the six bytes parsed from btMac.
	 */
	public int API_peripheral_join_mesh() {
		PlLog.w(TAG, "API_peripheral_join_mesh " + connection_st);
		g_is_add_device = false;

		if (!connection_st) {
			PlMeshPeripheral.getInstance().logConnectedDevices(bluetoothManager);

			if (null != mCallback)
				mCallback.onMeshStatusChanged(MeshStatusJoinStarted, "");

			// The peripheral helper is initialised again before advertising starts.
			PlMeshPeripheral.getInstance().init();

			// From here on sendMeshData, apiGetSyncTime and libExitMesh use the peripheral link.
			join_mode = 1; //外设
			byte[] buf = new byte[10];

			System.arraycopy(homeid, 0, buf, 0, 4);
			byte[] mymacaddr = Util.hexStringToBytes(btMac);
			System.arraycopy(mymacaddr, 0, buf, 4, 6);

			// Advertising stops and the calling thread sleeps 100 ms before it restarts with the
			// new payload.
			MeshCommon.getInstance().stopAdvertise();
			Util.sleep(100);
			MeshCommon.getInstance().startAdvertise(buf, ADV_PHONE);

			if (null != mCallback) {
				mCallback.onMeshStatusChanged(MeshStatusPeripheral, "");
			}

			PlLog.d(TAG, "API_peripheral_join_mesh: " + join_state);

			// The fingerprint state starts again at INIT for this join, as it does in
			// API_central_join_mesh.
			getFingerPrintState = FINGER_PRINT_STATE_INIT;
		} else {
			PlLog.d(TAG, "API_peripheral_join_mesh fail, connected");
			return Util.PL_BT_ALREADY_CONNECTED;
		}

		return Util.PL_OK;
	}

	/**
	 * Same pattern as API_auto_rejoin_mesh, but it always takes the peripheral role.
	 */
	public void API_peripheral_rejoin_mesh() {
		PlLog.w(TAG, "API_peripheral_rejoin_mesh");
		mHandler.removeCallbacks(peripheralJoinTask);

		if (connection_st) {
			libExitMesh();
			mHandler.postDelayed(peripheralJoinTask, 300);
		} else {
			API_peripheral_join_mesh();
		}
	}

	/**
	 * Leaves the mesh whether or not a link exists, then starts a central join 300 ms later.
	 */
	public void API_rejoin_mesh() {
		PlLog.w(TAG, "API_rejoin_mesh");
		libExitMesh();

		// libExitMesh has already cancelled any earlier centralJoinTask, so the post has to come
		// after it; the extra removal keeps only one task queued.
		mHandler.removeCallbacks(centralJoinTask);
		mHandler.postDelayed(centralJoinTask, 300);
	}

	/**
	 * Central join with a fallback. Scanning starts, and if join_state is still 1 when the timer
	 * ends, advJoinTimeoutTask switches to peripheral advertising. The timer is 3000 ms for a
	 * fresh mesh and 8000 ms once g_central_joined is true.
	 */
	public int API_join_mesh() {
		PlLog.w(TAG, "API_join_mesh " + connection_st);
		g_is_add_device = false;

		if (!connection_st) {
			int timeout = (g_central_joined ? 8000 : 3000);

			PlLog.d(TAG, "API_join_mesh " + timeout);

			join_state = 1;
			if (null != mCallback)
				mCallback.onMeshStatusChanged(MeshStatusScaning, "");

			API_scan_connectable_dev(true);

			// An earlier timer is cancelled, so only the newest one can fire.
			mHandler.removeCallbacks(advJoinTimeoutTask);
			//给中心角色增加"超时时间"
			// 第一次登陆需要处理的时间长点
			mHandler.postDelayed(advJoinTimeoutTask, timeout);
		} else {
			PlLog.e(TAG, "API_join_mesh fail, connected");
			return Util.PL_BT_ALREADY_CONNECTED;
		}

		return Util.PL_OK;
	}

    /**
     * Reads the static count that API_exit_cmd and libExitMesh reset to 0.
     */
    public int API_get_dev_num() {
        return device_num;
    }

    /**
     * Returns the live synchronized list, not a copy. Iterating it safely needs a synchronized
     * block on the list, as with any Collections.synchronizedList.
     */
    public List<DeviceBean> API_get_list() {
        return deviceList;
    }

    /**
     * Returns null for an index at or past the end. The size check and get are separate calls, so
     * a list that shrinks in between, or a negative index, lands in the catch and also gives null.
     */
    public DeviceBean getDeviceBeanFromList(final int position) {
        if (deviceList == null) {
            return null;
        }
        if (position >= deviceList.size()) {
            return null;
        }

        DeviceBean deviceBean = null;
        try {
            deviceBean = deviceList.get(position);
        } catch (IndexOutOfBoundsException e) {
            PlLog.w(TAG, "getDeviceBeanFromList err " + position);
        }
        return deviceBean;
    }

    /**
     * Linear search for the first entry whose virtual address matches the first four bytes of
     * vAddr. Bytes beyond four are ignored, and null results from a shrinking list are skipped.
     */
    public DeviceBean API_get_device_by_vaddr(byte[] vAddr) {
        if (vAddr == null || vAddr.length < 4) {
            return null;
        }

        for (int i = 0; i < getInstance().API_get_list().size(); i ++) {
            DeviceBean device = getInstance().getDeviceBeanFromList(i);
            if (null == device) {
                continue;
            }

            if (Util.byte_equal(device.getvAddr(), vAddr, 0, 4)) {
                return device;
            }
        }

        return null;
    }

    /**
     * Linear search on the first six bytes of mac. Each entry's btAddrStr is converted with
     * Util.hexStringToBytesInv before comparing, so mac must use the byte order that conversion
     * produces.
     */
    public DeviceBean API_get_device_by_mac(byte[] mac) {
        if (mac == null || mac.length < 6) {
            return null;
        }

        for (int i = 0; i < getInstance().API_get_list().size(); i ++) {
            DeviceBean device = getInstance().getDeviceBeanFromList(i);
            if (null == device) {
                continue;
            }

            if (Util.byte_equal(Util.hexStringToBytesInv(device.btAddrStr), mac, 0, 6)) {
                return device;
            }
        }

        return null;
    }

    /**
     * Picks the lookup by length: four bytes search by virtual address and six by MAC. Null or any
     * other length gives null.
     */
    public DeviceBean getDeviceBean(byte[] address) {
        if (address == null) {
            return null;
        }

        if (address.length == 4) {
            return API_get_device_by_vaddr(address);
        } else if (address.length == 6) {
            return API_get_device_by_mac(address);
        }

        return null;
    }

    /**
     * type 1 searches by virtual address and type 2 by MAC. Any other type gives null.
     */
    public DeviceBean getDeviceBeanByType(byte type, byte[] address) {
        if (1 == type) {
            return API_get_device_by_vaddr(address);
        } else if (2 == type) {
            return API_get_device_by_mac(address);
        }

        return null;
    }

    /**
     * Searches only for 17-character strings, the length of six two-digit groups with five
     * separators, and compares without regard to letter case. Any other length gives null without
     * searching.
     */
    public DeviceBean getDeviceByMac(final String macAddress) {
        if (macAddress == null) {
            return null;
        }
        if (macAddress.length() != 17) {
            return null;
        }

        for (int i = 0; i < getInstance().API_get_list().size(); i ++) {
            DeviceBean device = getInstance().getDeviceBeanFromList(i);
            if (null == device) {
                continue;
            }

            if (device.btAddrStr.equalsIgnoreCase(macAddress)) {
                return device;
            }
        }

        return null;
    }

    /**
     * Empties the device list before broadcasting, so the list is rebuilt from scratch after this
     * ping. Frame: 3, broadcast address at 1 to 4, 0xfe at 5 and own address at 6 to 9. startTime
     * is taken after the send.
     */
    public boolean API_ping_all() {
        if (!isReady()) {
            return false;
        }

        PlLog.d(TAG, "API_ping_all");
        byte[] cmd = new byte[10];
        deviceList.clear();

        cmd[0] = 3;
        System.arraycopy(broadcast_addr, 0, cmd, 1, 4);
        cmd[5] = (byte) 0xfe;
        System.arraycopy(own_vAddr, 0, cmd, 6, 4);
        TestLog.writeData(test_func,  "#  #   " + "API_ping_all ");
        sendMeshData(cmd);
        startTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Sends the same ten-byte ping as API_ping_all to one four-byte address. It neither checks
     * isReady nor clears the list, and it leaves startTime unchanged.
     */
    public boolean API_ping(byte[] address) {
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }
        byte[] cmd = new byte[10];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, address.length);
        // address.length is 4 at this point, so this writes byte 5.
        cmd[address.length + 1] = (byte) 0xfe;
        System.arraycopy(own_vAddr, 0, cmd, 6, 4);

        sendMeshData(cmd);
        return true;

    }

    /**
     * Forwards the address string to FingerPrint.clearFingerPrint.
     */
    public void apiClearFingerPrint(String address) {
        PlLog.d(TAG, "apiClearFingerPrint " + address);
        FingerPrint.getInstance().clearFingerPrint(address);
    }

    /**
     * Fifteen-byte removal request: destination at 1 to 4, channel 17 (0x11) at 5, operation 0x04
     * at 6, own address at 7 to 10 and the fixed four-byte password at 11 to 14.
     */
    public boolean API_CMD_remove_device(byte[] address) {
        if (!isReady()) {
            return false;
        }

        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        byte[] cmd = new byte[15];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, address.length);
        cmd[5] = 17;
        cmd[6] = 0x04;//remove
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        System.arraycopy(pwd, 0, cmd, 11, 4);
        sendMeshData(cmd);
        return true;
    }

    /**
     * Commands may go out when BLE transmission is off, because sendMeshData then hands them to
     * the callback, or when a mesh link is up. Otherwise callers return false or
     * PL_MESH_NOT_JOINED.
     */
    private boolean isReady() {
        if (commandAllowed == false) {
            return true;
        }
        if (true == connection_st) {
            return true;
        }
        return false;
    }

    /**
     * Clears cached RSSI data before asking for new readings: every entry for the broadcast
     * address, otherwise only the first entry whose address matches.
     */
    public boolean API_get_rssi(byte[] address) {
        if (!isReady()) {
            return false;
        } else if (address == null || isLengthMismatch(address, 4)) {
            return false;
        }

        if (Util.byte_equal(address, broadcast_addr, 0, 4)) {
            for (int i = 0; i < deviceList.size(); i++) {
                deviceList.get(i).child_rssi_list.clear();
                deviceList.get(i).setting_rssi = 0;
            }
        } else {
            for (int i = 0; i < deviceList.size(); i++) {
                if (Util.byte_equal(address, deviceList.get(i).getvAddr(), 0, 4)) {
                    deviceList.get(i).child_rssi_list.clear();
                    deviceList.get(i).setting_rssi = 0;
                    // The break stops at the first match, unlike apiGetSignStatus and
                    // apiGetMlibVer, which reset every matching entry.
                    break;
                }
            }
        }

        PlLog.d(TAG, "API_get_rssi");
        // Eleven bytes: 3, destination, 0x11, the code, then own address.
        byte[] cmd = new byte[5 + 6];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = MESH_COMMAND_LOG_RSSI_GET;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        sendMeshData(cmd);
        return true;
    }

    /**
     * Twelve bytes, with the new RSSI value as the last byte at index 11.
     */
    public boolean API_set_rssi(byte[] address, byte rssi) {
        if (!isReady()) {
            return false;
        } else if (address == null || isLengthMismatch(address, 4)) {
            return false;
        }
        PlLog.d(TAG, "API_set_rssi");
        byte[] cmd = new byte[5 + 6 + 1];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = MESH_COMMAND_LOG_RSSI_SET;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        cmd[6 + 5] = rssi;
        sendMeshData(cmd);
        return true;
    }

    /**
     * beacon must be non-null and at most 255 bytes, because its length is stored in one byte at
     * index 14 and the beacon data follows from 15. interval fills 11 to 12 and confirm sits at
     * 13.
     */
    public boolean API_beacon_config(byte[] address, short interval, byte confirm, byte[] beacon) {
        if (!isReady()) {
            return false;
        }
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_beacon_config " + interval + ", " + confirm + ", " + Util.byte2HexStr(beacon));
        byte[] cmd = new byte[5 + 6 + 2 + 1 + 1 + beacon.length];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = MESH_COMMAND_BEACON_CONFIG;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        Util.short2byte(interval, cmd, 11);
        cmd[3 + 10] = confirm;

        cmd[14] = (byte) beacon.length;
        System.arraycopy(beacon, 0, cmd, 15, beacon.length);
        sendMeshData(cmd);
        return true;
    }

    public boolean API_beacon_start(byte[] address, byte isTrue) {
        if (!isReady()) {
            return false;
        }

        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_beacon_start " + isTrue);

        byte[] cmd = new byte[5 + 6 + 1];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = MESH_COMMAND_BEACON_START;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        // 1 + 5 + 6 - 1 is 11, the last byte of the twelve-byte frame.
        cmd[1 + 5 + 6 - 1] = isTrue;
        sendMeshData(cmd);
        return true;
    }

    /**
     * Eleven-byte request with no argument after the sender address.
     */
    public boolean API_beacon_check(byte[] address) {
        if (!isReady()) {
            return false;
        }

        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_beacon_check ");

        byte[] cmd = new byte[5 + 6];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = MESH_COMMAND_BEACON_CHECK;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        sendMeshData(cmd);
        return true;
    }

    /**
     * The level goes in the last byte, index 11.
     */
    public boolean API_set_loglevel(byte[] address, byte level) {
        if (!isReady()) {
            return false;
        }
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_set_loglevel " + level);
        byte[] cmd = new byte[5 + 6 + 1];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = MESH_COMMAND_LOG_LEVEL_SET;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        cmd[5 + 6] = level;
        sendMeshData(cmd);
        return true;
    }


    /**
     * Eleven-byte request with no argument after the sender address.
     */
    public boolean API_get_loglevel(byte[] dest_addr) {
        if (!isReady()) {
            return false;
        }
        if ((dest_addr == null) || isLengthMismatch(dest_addr, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_get_loglevel ");

        byte[] cmd = new byte[5 + 6];
        cmd[0] = 3;
        System.arraycopy(dest_addr, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = MESH_COMMAND_LOG_LEVEL_GET;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        sendMeshData(cmd);
        return true;
    }

    /**
     * The clear flag goes in the last byte, index 11.
     */
    public boolean API_get_logdata(byte[] dest_addr, byte clear) {
        if (!isReady()) {
            return false;
        }
        if ((dest_addr == null) || isLengthMismatch(dest_addr, 4)) {
            return false;
        }

        PlLog.d(TAG, "API_get_logdata " + clear);
        byte[] cmd = new byte[5 + 6 + 1];
        cmd[0] = 3;
        System.arraycopy(dest_addr, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = MESH_COMMAND_LOG_LEVEL_DATA;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        cmd[5 + 6] = clear;
        sendMeshData(cmd);
        return true;
    }

    /**
     * Resets signStatus to an empty string on every entry for the broadcast address, or on each
     * entry whose address matches. Duplicates with the same address are all reset.
     */
    public boolean apiGetSignStatus(byte[] address) {
        if (!isReady()) {
            return false;
        }
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        if (Util.byte_equal(address, broadcast_addr, 0, 4)) {
            for (int i = 0; i < deviceList.size(); i++) {
                deviceList.get(i).signStatus = "";
            }
        } else {
            for (int i = 0; i < deviceList.size(); i++) {
                if (Util.byte_equal(address, deviceList.get(i).getvAddr(), 0, 4)) {
                    deviceList.get(i).signStatus = "";
                }
            }
        }

        PlLog.d(TAG, "apiGetSignStatus");
        byte[] cmd = new byte[5 + 6];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = GET_SIGN_STATUS;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        sendMeshData(cmd);
        return true;
    }

    /**
     * Sends the two-byte frame straight to the link without sendMeshData, so neither encryption,
     * the sync-delay block nor callback routing applies. With BLE transmission off, isReady is
     * true and the frame still goes to the link that join_mode names. syncTimeTask calls this
     * while connected.
     */
    public boolean apiGetSyncTime() {
        if (!isReady()) {
            return false;
        }

        byte[] cmd = {CMD, GET_SYNC_TIME};
        if (0 == join_mode) {
            PlMeshCentral.getInstance().sendRaw(cmd);
        } else if (1 == join_mode) {
            PlMeshPeripheral.getInstance().sendBtData(cmd);
        }
        return true;
    }

    /**
     * For each targeted entry, mlibVer is cleared and rtt takes the previous rtt2, which starts
     * again at 0.
     */
    public boolean apiGetMlibVer(byte[] address) {
        if (!isReady()) {
            return false;
        }
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        if (Util.byte_equal(address, broadcast_addr, 0, 4)) {
            for (int i = 0; i < deviceList.size(); i++) {
                deviceList.get(i).mlibVer = "";
                deviceList.get(i).rtt = deviceList.get(i).rtt2;
                deviceList.get(i).rtt2 = 0L;
            }
        } else {
            for (int i = 0; i < deviceList.size(); i++) {
                if (Util.byte_equal(address, deviceList.get(i).getvAddr(), 0, 4)) {
                    deviceList.get(i).mlibVer = "";
                    deviceList.get(i).rtt = deviceList.get(i).rtt2;
                    deviceList.get(i).rtt2 = 0L;
                }
            }
        }

        PlLog.d(TAG, "apiGetMlibVer");
        byte[] cmd = new byte[5 + 6];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = GET_MLIB_VER;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        // startTime is set before the send here, while API_ping_all sets it after.
        startTime = System.currentTimeMillis();
        sendMeshData(cmd);
        return true;
    }

    /**
     * Clears vendorData on the targeted entries first. enable goes out as 1 or 0 at byte 11.
     */
    public boolean apiGetSysResource(byte[] address, boolean enable) {
        if (!isReady()) {
            return false;
        }
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        if (Util.byte_equal(address, broadcast_addr, 0, 4)) {
            for (int i = 0; i < deviceList.size(); i++) {
                deviceList.get(i).vendorData = "";
            }
        } else {
            for (int i = 0; i < deviceList.size(); i++) {
                if (Util.byte_equal(address, deviceList.get(i).getvAddr(), 0, 4)) {
                    deviceList.get(i).vendorData = "";
                }
            }
        }

        PlLog.d(TAG, "apiGetSysResource");
        byte[] cmd = new byte[5 + 6 + 1];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = SYS_RESOURCE_CHECK;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        cmd[5 + 6] = (byte) (enable ? 1 : 0);
        sendMeshData(cmd);
        return true;
    }

    /**
     * rssiLimit is cut to its low byte, so -70 goes out as 0xBA.
     */
    public boolean apiSearchOutOfRssiLimit(byte[] address, int rssiLimit) {
        if (!isReady()) {
            return false;
        }
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        PlLog.d(TAG, "apiSearchOutOfRssiLimit");
        byte[] cmd = new byte[5 + 6 + 1];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = SEARCH_OUT_OF_RSSI_LIMIT;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        cmd[5 + 6] = (byte) rssiLimit;
        sendMeshData(cmd);
        return true;
    }

    /**
     * Empties linkList on every targeted entry before the request goes out.
     */
    public boolean apiGetLink(byte[] address) {
        if (!isReady()) {
            return false;
        }
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        if (Util.byte_equal(address, broadcast_addr, 0, 4)) {
            for (int i = 0; i < deviceList.size(); i++) {
                deviceList.get(i).linkList.clear();
            }
        } else {
            for (int i = 0; i < deviceList.size(); i++) {
                if (Util.byte_equal(address, deviceList.get(i).getvAddr(), 0, 4)) {
                    deviceList.get(i).linkList.clear();
                }
            }
        }

        PlLog.d(TAG, "apiGetLink");
        byte[] cmd = new byte[5 + 6];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = GET_LINK;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        sendMeshData(cmd);
        return true;
    }

    /**
     * enable goes out as 1 or 0 at byte 11.
     */
    public boolean apiSetLink(byte[] address, boolean enable) {
        if (!isReady()) {
            return false;
        }
        if ((address == null) || isLengthMismatch(address, 4)) {
            return false;
        }

        PlLog.d(TAG, "apiSetLink " + enable);
        byte[] cmd = new byte[5 + 6 + 1];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = SET_LINK_ENABLE;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        cmd[5 + 6] = (byte) (enable ? 1 : 0);
        sendMeshData(cmd);
        return true;
    }

    /**
     * address is not validated here and must hold at least four bytes. This 0x11 frame carries no
     * sender address: syncTime fills 7 to 10, interval 11 to 12, mode 13 and option 14.
     */
    public boolean apiTagSyncSet(byte[] address, int syncTime, short interval, byte mode, byte option) {
        if (!isReady()) {
            return false;
        }

        byte[] cmd = new byte[15];
        cmd[0] = 3;
        System.arraycopy(address, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = MESH_COMMAND_TAG_SYNC;
        Util.int2byte(syncTime, cmd, 7);
        Util.short2byte(interval, cmd, 11);
        cmd[13] = mode;
        cmd[14] = option;
        sendMeshData(cmd);
        return true;
    }

    /**
     * Always goes to the broadcast address. tagMac must hold at least six bytes; they fill 11 to
     * 16, followed by mode at 17 and option at 18.
     */
    public boolean apiTagFind(byte[] tagMac, byte mode, byte option) {
        if (!isReady()) {
            return false;
        }

        byte[] cmd = new byte[19];
        cmd[0] = 3;
        System.arraycopy(broadcast_addr, 0, cmd, 1, 4);
        cmd[5] = 0x11;
        cmd[6] = MESH_COMMAND_TAG_FIND;
        System.arraycopy(own_vAddr, 0, cmd, 7, 4);
        System.arraycopy(tagMac, 0, cmd, 11, 6);
        cmd[17] = mode;
        cmd[18] = option;
        sendMeshData(cmd);
        return true;
    }

    /**
     * Like apiGetSyncTime, it writes a two-byte frame straight to the link that join_mode names.
     */
    public boolean apiGetFingerPrint() {
        if (!isReady()) {
            return false;
        }

        byte[] cmd = {CMD, GET_FINGERPRINT};
        if (0 == join_mode) {
            PlMeshCentral.getInstance().sendRaw(cmd);
        } else if (1 == join_mode) {
            PlMeshPeripheral.getInstance().sendBtData(cmd);
        }
        return true;
    }

    /**
     * contains and add box the byte to a Byte, so a type already present is not added again. The
     * result is always true.
     */
    public boolean API_register_mesh_data_channel(byte type) {
        if (!type_list.contains(type)) {
            type_list.add(type);
        }
        return true;
    }

    public boolean API_unregister_mesh_data_channel(byte type) {
        if (type_list.contains(type)) {
            // remove(type) would widen the byte to an int and remove by position. Looking up
            // indexOf first removes the element itself.
            type_list.remove(type_list.indexOf(type));
        }
        return true;
    }

    /**
     * The value comes from MeshCommon.maxPayloadSize.
     */
    public int API_get_mtu() {
        return MeshCommon.getInstance().maxPayloadSize;
    }

    /**
     * Replaces any earlier callback. Null is accepted, and the null checks elsewhere then skip
     * notifications, but homeidShareTimeoutTask needs a callback.
     */
    public void API_register_mesh_callback(MeshCallback callback) {
        mCallback = callback;
        PlLog.d(TAG, "API_register_mesh_data_callback");
    }

    /**
     * Only the flag is stored; it is logged but not acted on here.
     */
    public void apiSetFingerPrintEnable(boolean isEnable) {
        PlLog.d(TAG, "apiSetFingerPrintEnable " + isEnable);
        enableFingerPrint = isEnable;
    }

    /**
     * The homeid parameter shadows the static field, so the caller's array is advertised, not the
     * current mesh's. Eleven bytes: 0xf0, 0xfa, home id at 2 to 5, the first four bytes of
     * meshName at 6 to 9, and 1. Both arrays need at least four bytes.
     */
    public void API_adv_homeid(byte[] homeid, byte[] meshName) {
        byte[] advBuffer = new byte[11];
        advBuffer[0] = (byte) 0xf0;
        advBuffer[1] = (byte) 0xfa;
        System.arraycopy(homeid, 0, advBuffer, 2, 4);
        System.arraycopy(meshName, 0, advBuffer, 6, 4);
        advBuffer[10] = 1;
        MeshCommon.getInstance().startAdvertise(advBuffer, ADV_HOMEID);
        // While advertising, the share-result scan, mode 5, runs with remote-control sending off,
        // and a 5000 ms timeout replaces any earlier one.
        scanShareHomeIdResult(true, false);

        mHandler.removeCallbacks(homeidShareTimeoutTask);
        mHandler.postDelayed(homeidShareTimeoutTask, 5000);
        PlLog.d(TAG, "adv homeid: " + Util.byte2HexStr(advBuffer));
    }

    /**
     * Stops advertising and the pending share timeout. The share-result scan started by
     * API_adv_homeid keeps its state.
     */
    public void stopRunableShareHomeid() {
        MeshCommon.getInstance().stopAdvertise();
        mHandler.removeCallbacks(homeidShareTimeoutTask);
    }

    /**
     * The address bytes become the advertisement payload under the ADV_RESET kind. The
     * advertisement keeps running until something stops it.
     */
    public void resetDevice(byte[] address) {
        MeshCommon.getInstance().stopAdvertise();
        MeshCommon.getInstance().startAdvertise(address, ADV_RESET);
        PlLog.d(TAG, "adv reset");
    }
    /**
     * Stops advertising, sends exit_cmd to every backup device and then to the current peripheral
     * link, and zeroes the device count.
     */
    public void API_exit_cmd() {
        MeshCommon.getInstance().stopAdvertise();
        for (int i = 0; i < PlMeshPeripheral.backup_devices.size(); i++) {
            PlMeshPeripheral.getInstance().sendBtData(exit_cmd, PlMeshPeripheral.backup_devices.get(i).device);
            Log.d(TAG, "exit back" + PlMeshPeripheral.backup_devices.get(i).device.getAddress());
        }
        PlMeshPeripheral.getInstance().sendBtData(exit_cmd);
        device_num = 0;
    }

    public void API_exit_mesh() {
        PlLog.w(TAG, "API_exit_mesh ");
        // Fingerprints are saved before the link is left. The internal rejoin paths call
        // libExitMesh directly and skip this save.
        FingerPrint.getInstance().autoSaveFingerPrint();
        libExitMesh();
    }

    public void libExitMesh() {
        // Pending join and sync-time tasks are cancelled first so they cannot run after the mesh is
        // left.
        mHandler.removeCallbacks(centralJoinTask);
        mHandler.removeCallbacks(syncTimeTask);
        if (1 == join_mode) {
            // state 1 makes the GATT server ignore new connections and writes before the exit command goes out.
            PlMeshPeripheral.getInstance().state = 1;
            API_exit_cmd();
            PlLog.d(TAG, "API_exit_mesh peripheral");
        } else if (0 == join_mode) {
            PlLog.d(TAG, "API_exit_mesh central");
            // Only the central branch resets join_state to 0. The peripheral branch leaves it as
            // it was.
            join_state = 0;
            PlMeshCentral.getInstance().disconnect();
        }

        // Scanning is stopped for both join modes, and also when join_mode is neither 0 nor
        // 1.
        PlMeshCentral.getInstance().setScanEnabled(false, 0);
        device_num = 0;
    }

    /**
     * Returns the static flag; true only while a mesh link is up.
     */
    public boolean API_get_connection_status() {
        return connection_st;
    }

    /**
     * Counts entries marked online. The catch covers a list that shrinks between the size check
     * and get, and that index is then left out of the count.
     */
    public int getOnlineNum() {
        int onlineNum = 0;
        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i ++) {
            try {
                if (MeshService.getInstance().API_get_list().get(i).online) {
                    onlineNum++;
                }
            } catch (IndexOutOfBoundsException e) {
                PlLog.d(TAG, "online IndexOutOfBoundsException " + i + ", " + MeshService.getInstance().API_get_list().size());
            }
        }
        return onlineNum;
    }


    public static void set_filelog_level(int level) {
        Util.g_filelog_level = level;
    }


    /**
     * Broadcast frame: 3, broadcast address, (byte) -3, which is 0xFD, at byte 5, then the data
     * unchanged. Null data returns false.
     */
    public boolean API_CMD_ota_data(byte[] data) {
        if (!isReady() || data == null) {
            return false;
        }

        byte[] ota_data = new byte[6 + data.length];
        ota_data[0] = 0x03;
        System.arraycopy(broadcast_addr, 0, ota_data, 1, broadcast_addr.length);
        ota_data[5] = (byte) -3;
        System.arraycopy(data, 0, ota_data, 6, data.length);

        sendMeshData(ota_data);

        return true;
    }


    /**
     * Same as API_CMD_ota_data, but byte 5 is (byte) -4, which is 0xFC.
     */
    public boolean API_CMD_ota_cmd(byte[] data) {
        if (!isReady() || data == null) {
            return false;
        }

        byte[] ota_data = new byte[6 + data.length];
        ota_data[0] = 0x03;
        System.arraycopy(broadcast_addr, 0, ota_data, 1, broadcast_addr.length);
        ota_data[5] = (byte) -4;
        System.arraycopy(data, 0, ota_data, 6, data.length);

        sendMeshData(ota_data);

        return true;
    }

    /**
     * @param dest_addr 4 byte
     * @param vir_rsp_op_id
     * @param sendData
     * @return
     */
    public boolean API_send_user_defined_data_without_vaddr(byte[] dest_addr, byte vir_rsp_op_id, byte[] sendData) {
        // Writes the four-byte destination and the caller's operation id at byte 5 with no sender
        // address. The data follows from byte 6.
        if (!isReady() || dest_addr == null || isLengthMismatch(dest_addr, 4) || sendData == null) {
            Log.e(TAG, "API_send_user_defined_data_without_vaddr fail" );
            return false;
        }

        PlLog.d(TAG, "API_send no vaddr" + ", target addr " + Util.byte2HexStr(dest_addr) + " " + vir_rsp_op_id + " " + Util.byte2HexStr(sendData));

        byte[] ota_data = new byte[6 + sendData.length];
        ota_data[0] = 0x03;
        System.arraycopy(dest_addr, 0, ota_data, 1, 4);
        ota_data[5] = vir_rsp_op_id;
        System.arraycopy(sendData, 0, ota_data, 6, sendData.length);

        sendMeshData(ota_data);

        return true;
    }

    /**
     * @param dest_addr 4 byte
     * @param vir_op_id
     * @param sendData
     * @return
     */
    public boolean API_send_user_defined_data(byte[] dest_addr, byte vir_op_id, byte[] sendData) {
        if (!isReady() || dest_addr == null || isLengthMismatch(dest_addr, 4) || sendData == null) {
            PlLog.e(TAG, "API_send_user_defined_data fail" );
            return false;
        }

        PlLog.d(TAG, "API_send with vaddr" + ", target addr " + Util.byte2HexStr(dest_addr) + " " + vir_op_id + " " + Util.byte2HexStr(sendData));

        // MeshCommon.buildPacket lays out the frame from address, operation id and data.
        // sendMeshData then handles it like any raw frame.
        byte[] send_data = MeshCommon.buildPacket(dest_addr, vir_op_id, sendData);
        sendMeshData(send_data);

        return true;
    }


    /**
     * whether the device is pairedable.
     *
     * @param device_addr
     * @return
     */
    public boolean API_is_in_discoverable(byte[] device_addr) {
        // Util.is_device_discoverable returns -1 when the address is not discoverable, and any
        // other value counts as true.
        return (Util.is_device_discoverable(device_addr) == -1) ? false : true;
    }


    /**
     * set scan enabled
     *
     * @param enable true/false
     * @return errcode
     */
    public int API_scan_homeid(boolean enable) {
        // Mode 1 of PlMeshCentral.setScanEnabled. The other scan methods here use 2 (connectable),
        // 3 (discoverable), 4 (same home id), 5 (share result), 6 (mesh devices) and 7 (nearby).
        PlLog.d(TAG, "API_scan_homeid:" + enable);

        PlMeshCentral.getInstance().setScanEnabled(enable, 1);
        return Util.PL_OK;
    }

    /**
     * scan connectable devices
     *
     * @return errcode
     */
    public int API_scan_connectable_dev(boolean enable) {
        PlLog.d(TAG, "API_scan_connectable_dev " + enable);
        PlMeshCentral.getInstance().setScanEnabled(enable, 2);
        return Util.PL_OK;
    }


    /**
     * scan discoverable devices
     *
     * @return errcode
     */
    public int API_scan_discoverable_dev(boolean enable) {
        PlLog.d(TAG, "API_scan_discoverable_dev " + enable);
        PlMeshCentral.getInstance().setScanEnabled(enable, 3);
        return Util.PL_OK;
    }


    /**
     * scan nearby devies
     *
     * @param enable     enable or disable
     * @param rssi_limit rssi limits, the devices' rssi must be bigger than this to be scanned
     * @return
     */
    public int API_scan_nearby_dev(boolean enable, int rssi_limit) {
        PlLog.d(TAG, "API_scan_nearby_dev " + enable + ", " + rssi_limit);
        // The limit is stored before the scan is switched, so it is already in place when scanning
        // starts.
        nearbyRssiLimit = rssi_limit;
        PlMeshCentral.getInstance().setScanEnabled(enable, 7);
        return Util.PL_OK;
    }

    /**
     * get devices with same home id, not paired yet
     */
    public int API_scan_homeid_dev(boolean enable) {
        PlLog.d(TAG, "API_scan_homeid_dev " + enable);
        PlMeshCentral.getInstance().setScanEnabled(enable, 4);
        return Util.PL_OK;
    }

    /**
     * scan devices from which devices could be shared the home id
     */
    public int scanShareHomeIdResult(boolean enable, boolean is_remote_control_send) {
        PlLog.d(TAG, "scanShareHomeIdResult " + enable + " " + is_remote_control_send);

        // The remote-control flag is set on PlMeshCentral before the scan mode changes.
        PlMeshCentral.getInstance().gIsRemoteControlSend = is_remote_control_send;

        PlMeshCentral.getInstance().setScanEnabled(enable, 5);
        return Util.PL_OK;
    }

    /**
     * only scan the mesh devices
     */
    public int scanMeshDevies(boolean enable) {
        PlLog.d(TAG, " scanMeshDevies " + enable);

        PlMeshCentral.getInstance().setScanEnabled(enable, 6);

        return Util.PL_OK;
    }

    /**
     * set central to connect device.
     *
     * @param device_info
     */
    public int API_central_connect_dev(BluetoothDevice device_info) {
        // Switches to the central role. MeshCommon.meshInfo keeps the address of the device being
        // connected.
        join_mode = 0;//normal mode
        MeshCommon.meshInfo = device_info.getAddress();
        PlLog.e(TAG, "API_central_connect_dev " + device_info.getAddress());
        PlMeshCentral.getInstance().connectDevice(device_info);
        return Util.PL_OK;
    }


    /**
     * get BLE is supported.
     *
     * @return true if BLE support, false if not
     */
    public boolean API_is_mesh_supported() {
        // A null adapter, as on hardware without Bluetooth, means no mesh support.
        if (bluetoothAdapter == null) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * set mesh CMD on pwm.
     *
     * @param targetAddr: 4 byte target address
     * @param sendData:   4 byte pwm data
     */
    public boolean API_CMD_send_pwm(byte[] targetAddr, byte[] sendData) {

        // Both arrays must be exactly four bytes. (byte) -94 is 0xA2, the DATA_CHANNEL_PWM value.
        if (!isReady() || targetAddr == null || isLengthMismatch(targetAddr, 4) || sendData == null || isLengthMismatch(sendData, 4)) {
            return false;
        }

        byte[] send_data = MeshCommon.buildPacket(targetAddr, (byte) -94, sendData);
        sendMeshData(send_data);

        return true;
    }

    /**
     * Send a compos get request to a device unit.
     *
     * @param device_addr: the device address
     * @param unit_index:  the unit index
     * @return errcode
     */
    public int composGet(byte[] device_addr, int unit_index) {
        // The unit index goes through genUnitMask, so unit 3 becomes the mask 0x0008.
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short target_addr = genUnitMask(unit_index);

        MeshFunc.getInstance().composGet(device_addr, target_addr, false, (byte) 0);


        return Util.PL_OK;
    }

    /**
     * Send a compos get request by group mask(group id) on vheader
     *
     * @param group_id: the id of the group.
     * @return errcode
     */
    public int composGetGroup(byte group_id) {
        // Group form: there is no address or mask, and the group id alone selects the targets.
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        MeshFunc.getInstance().composGet(null, (short) 0, true, group_id);

        return Util.PL_OK;
    }


    /**
     * Ping device.
     *
     * @param device_addr: the destination ID
     * @return errcode
     */
    public int ping(byte[] device_addr) {
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        // The four-byte check happens after isReady, so PL_MESH_NOT_JOINED takes priority over
        // PL_INPUT_ERR.
        if ((null == device_addr) || (4 != device_addr.length))
            return Util.PL_INPUT_ERR;

        // A ping stops the periodic group name update and the storage ping check before it goes
        // out, then records startTime.
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();

        MeshFunc.getInstance().ping(device_addr, null, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Ping group
     *
     * @param group_id: the group ID
     * @return errcode
     */
    public int pingGroup(byte group_id) {
        // Same as ping(byte[]) but addressed by group id instead of address.
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;


        //ping cancels other operations.
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();

        MeshFunc.getInstance().ping(null, null, true, group_id);

        return Util.PL_OK;
    }


    /**
     * ping all
     *
     * @return errcode
     */
    public int pingAll() {
        // Empties the device list, then pings the broadcast address through MeshFunc.
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;


        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();


        deviceList.clear();
        startTime = System.currentTimeMillis();

        TestLog.writeData(test_func, "#  #   pingAll ");

        MeshFunc.getInstance().ping(MeshService.broadcast_addr, null, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * ping device; pinging the broadcast address clears the list
     *
     * @param ttl the ttl of the packet.
     * @return errcode
     */
    public int ping(byte[] device_addr, byte ttl) {
        // One byte of ping data: the TTL.
        byte[] ttlData = new byte[1];
        ttlData[0] = ttl;
        if (!isReady())//messager mode, device not joined in network
            return Util.PL_MESH_NOT_JOINED;

        if ((null == device_addr) || (4 != device_addr.length))
            return Util.PL_INPUT_ERR;

        // For the broadcast address, TTL 3 keeps the entries but marks them all offline, while any
        // other TTL empties the list.
        if (Util.byte_equal(device_addr, MeshService.broadcast_addr, 0, 4)) {
            if (3 == ttl) {
                setAllOffLine();
            } else {
                deviceList.clear();
            }
        }

        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();

        MeshFunc.getInstance().ping(device_addr, ttlData, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Ping group
     *
     * @param group_id: the group ID
     * @return errcode
     */
    public int pingGroup(byte group_id, byte ttl) {
        // Group ping that carries the TTL as one data byte.
        byte[] ttlData = new byte[1];
        ttlData[0] = ttl;
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;


        //ping cancels other operations.
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();

        MeshFunc.getInstance().ping(null, ttlData, true, group_id);

        return Util.PL_OK;
    }


    /**
     * ping device
     *
     * @param device_addr the destination address.
     * @param ttl         the ttl of the packet.
     * @param delay       the delays through reliable layer
     * @return
     */
    public int ping(byte[] device_addr, byte ttl, short delay) {
        // Three bytes of ping data: TTL at 0 and delay at 1 to 2.
        byte[] pingData = new byte[1 + 2];
        pingData[0] = ttl;
        Util.short2byte(delay, pingData, 1);

        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        if ((null == device_addr) || (4 != device_addr.length))
            return Util.PL_INPUT_ERR;

        if (Util.byte_equal(device_addr, MeshService.broadcast_addr, 0, 4)) {
            if (3 == ttl) {
                setAllOffLine();
            } else {
                deviceList.clear();
            }
        }

        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();

        MeshFunc.getInstance().ping(device_addr, pingData, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * ping group devices
     *
     * @param group_id the group_id
     * @param ttl      the ttl of the packet.
     * @param delay    the delays through reliable layer
     * @return
     */
    public int pingGroup(byte group_id, byte ttl, short delay) {
        // Group ping with the same three-byte data as the address form.
        byte[] ttlData = new byte[1 + 2];
        ttlData[0] = ttl;

        Util.short2byte(delay, ttlData, 1);

        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;


        //ping cancels other operations.
        GroupNameManagement.getInstance().stopGroupNameUpdate();
        StoragePingCheck.getInstance().stop();

        startTime = System.currentTimeMillis();

        MeshFunc.getInstance().ping(null, ttlData, true, group_id);

        return Util.PL_OK;

    }


    /**
     * Set all devices off-line.
     */
    public void setAllOffLine() {
        // Stops at the first IndexOutOfBoundsException, which means the list shrank meanwhile.
        // Entries before that point stay marked offline.
        for (int i = 0; i < getInstance().API_get_list().size(); i++) {
            try {
                getInstance().API_get_list().get(i).online = false;
            } catch (IndexOutOfBoundsException e) {
                PlLog.d(TAG, "setAllOffLine ");
                break;
            }

        }
    }


    /**
     * Ping all low power gatt devices
     */
    public int pingLowPowerAll() {
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        // Uses the six-byte broadcast MAC instead of the four-byte broadcast address.
        MeshFunc.getInstance().pingLowPower(MeshService.broadcast_mac_addr);

        return Util.PL_OK;
    }


    /**
     * let the Low power gatt fall sleep
     *
     * @param target_addr
     * @param mac_hash
     * @return
     */
    public int lowPowerGoSleep(byte[] target_addr, int mac_hash) {
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        // mac_hash is cut to its low 16 bits.
        MeshFunc.getInstance().lowPowerGoSleep(target_addr, (short) mac_hash);

        return Util.PL_OK;
    }

    /**
     * Test Count Clear
     */
    public int testCountClear() {
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        TestLog.writeData(test_func, "##testCountClear");

        MeshFunc.getInstance().testCounterClear(MeshService.broadcast_addr, false);

        return Util.PL_OK;
    }


    /**
     * TEST Count add
     * 在发包端修改发包的数据长度，可以实现不同数据包发送以及发包统计；
     * 发包：该 API 端设置 testBuffer 的内容。
     *
     * @param valueHigh: length of the test buffer, also the value of each byte
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     * PL_INPUT_ERR input is bigger than 200
     */
    public int testCountAdd(short valueHigh) {
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        // Lengths above 200 are refused. A value of 5 builds five bytes of 0x05, sent to every
        // node.
        if (valueHigh > 200)
            return Util.PL_INPUT_ERR;

        byte[] testBuffer = new byte[valueHigh];

        for (int i = 0; i < valueHigh; i++) {
            testBuffer[i] = (byte) valueHigh;
        }

        MeshFunc.getInstance().testCounterAdd(MeshService.broadcast_addr, testBuffer, false);

        return Util.PL_OK;
    }

    /**
     * Test count get
     */
    public int testCountGet() {
        // Broadcasts the counter request after a test log entry.
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        TestLog.writeData(test_func, "##testCountGet ");

        MeshFunc.getInstance().testCounterGet(MeshService.broadcast_addr, false);

        return Util.PL_OK;
    }


    /**
     * dbg clear
     *
     * @param addr
     */

    public void dbgClear(byte[] addr) {
        // No isReady check here; the address goes straight to MeshFunc.
        MeshFunc.getInstance().dbgClear(addr);
    }

    /**
     * dbg get
     *
     * @param addr
     */
    public void dbgGet(byte[] addr) {
        // No isReady check here; the address goes straight to MeshFunc.
        MeshFunc.getInstance().dbgGet(addr);
    }


    // generic onoff control


    /**
     * set the on off status.
     *
     * @param device_id: the id of the device.
     * @param on:        true/false
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int onoffSet(byte[] device_id, int unit_index, boolean on, int vendorCmd, int delay, byte ttl) {
        // unit_index selects one bit through genUnitMask, and on maps to state 1 or 0. The manual
        // and group flags are both false.
        PlLog.d(TAG, "onoffSet " + on + ", unitIndex " + unit_index);
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);

        byte state = on ? (byte) 1 : 0;
        MeshFunc.getInstance().onoffSet(device_id, targetId, state, vendorCmd, delay, ttl, false, false, null, null);

        return Util.PL_OK;
    }

    /**
     * set the on off status with group.
     *
     * @param group_id
     * @param on
     * @param delay
     * @param ttl
     * @return
     */
    public int onoffSetGroup(byte group_id, boolean on, int vendorCmd, int delay, byte ttl) {
        PlLog.d(TAG, "onoffSetGroup " + group_id + ", " + on);
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        // A single group is wrapped in a one-element list for MeshFunc.
        List<Integer> group_list = new ArrayList<Integer>();
        group_list.add((int) group_id);

        byte state = on ? (byte) 1 : 0;
        MeshFunc.getInstance().onoffSet(null, (short) 0, state, vendorCmd, delay, ttl, false, true, group_list, null);

        return Util.PL_OK;
    }

    /**
     * set the on off status with groups.
     *
     * @param group_list
     * @param on
     * @param delay
     * @param ttl
     * @return
     */
    public int onoffSetGroups(List<Integer> group_list, boolean on, int vendorCmd, int delay, byte ttl) {
        // group_list goes to MeshFunc unchanged; it is not checked for null or empty.
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        byte state = on ? (byte) 1 : 0;
        MeshFunc.getInstance().onoffSet(null, (short) 0, state, vendorCmd, delay, ttl, false, true, group_list, null);

        return Util.PL_OK;
    }


    /**
     * Toggle the on_off status.
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int onoffToggle(byte[] device_id, int unit_index, byte ttl) {
        // Single-target toggle; the unit index becomes a mask through genUnitMask.
        PlLog.d(TAG, "onoffToggle ");
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);
        MeshFunc.getInstance().onoffToggle(device_id, targetId, ttl, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Toggle the on_off status with group_id.
     *
     * @param group_id: the group id
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int onoffToggleGroup(byte group_id, byte ttl) {
        // Group toggle; no address or mask is passed.
        PlLog.d(TAG, "onoffToggleGroup " + group_id);
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        MeshFunc.getInstance().onoffToggle(null, (short) 0, ttl, true, group_id);

        return Util.PL_OK;
    }


    /**
     * set the onoff status in auto with onoff mode.
     *
     * @param device_id: the id of the device.
     * @param on:        true/false
     * @param delay
     * @param ttl
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int onoffSetWithAuto(byte[] device_id, int unit_index, boolean on, int vendorCmd, int delay, byte ttl) {
        // Identical to onoffSet except that the seventh argument, the manual flag in the longer
        // onoffSet overload, is true.
        PlLog.d(TAG, "onoffSet with auto " + on + ", unitIndex " + unit_index);
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);

        byte state = on ? (byte) 1 : 0;
        MeshFunc.getInstance().onoffSet(device_id, targetId, state, vendorCmd, delay, ttl, true, false, null, null);

        return Util.PL_OK;
    }

    /**
     * set the onoff status in auto mode with group.
     *
     * @param group_id
     * @param on
     * @param delay
     * @param ttl
     * @return
     */
    public int onoffSetWithAutoGroup(byte group_id, boolean on, int vendorCmd, int delay, byte ttl) {
        // Group form of onoffSetWithAuto, wrapping the one group id in a list.
        PlLog.d(TAG, "onoffSetGroup  with auto " + group_id + ", " + on);
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        List<Integer> group_list = new ArrayList<Integer>();
        group_list.add((int) group_id);

        byte state = on ? (byte) 1 : 0;
        MeshFunc.getInstance().onoffSet(null, (short) 0, state, vendorCmd, delay, ttl, true, true, group_list, null);

        return Util.PL_OK;
    }

    /////~~~~~~tranition

    /**
     * get the onoff default transition
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int lightDefaultTransitionTimeGet(byte[] device_id, int unit_index) {
        PlLog.d(TAG, "lightDefaultTransitionTimeGet ");
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);

        // Reads go through sendProfileFrame with no payload. The short selects the profile
        // command.
        MeshFunc.getInstance().sendProfileFrame(device_id, targetId, (short) 849, null, 0, false, 0);

        return Util.PL_OK;
    }

    /**
     * set the onoff default transition
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int lightDefaultTransitionTimeSet(byte[] device_id, int unit_index, int transition_time, byte ttl) {
        // The transition time and TTL go to MeshFunc for the masked units.
        PlLog.d(TAG, "lightDefaultTransitionTimeSet " + transition_time);
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);

        MeshFunc.getInstance().lightDefaultTransitionTimeSet(device_id, targetId, transition_time, ttl, false, 0);

        return Util.PL_OK;
    }


    /**
     * Group form; the group id replaces the address and mask.
     */
    public int lightDefaultTransitionTimeSetGroup(byte group_id, int transition_time, byte ttl) {
        PlLog.d(TAG, "lightDefaultTransitionTimeSetGroup " + group_id + ", " + transition_time);
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        MeshFunc.getInstance().lightDefaultTransitionTimeSet(null, (short) 0, transition_time, ttl, true, group_id);

        return Util.PL_OK;

    }


    /////~~~~~level

    /**
     * get the level range
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int lightLevelRangeGet(byte[] device_id, int unit_index) {
        // Profile read with no payload.
        PlLog.d(TAG, "lightLevelRangeGet ");
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);
        MeshFunc.getInstance().sendProfileFrame(device_id, targetId, (short) 854, null, 0, false, 0);

        return Util.PL_OK;

    }

    /**
     * set the level range; min and max are compared as unsigned values
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     * PL_INPUT_ERR
     */
    public int lightLevelRangeSet(byte[] device_id, int unit_index, short min, short max, byte ttl) {
        // Compared as unsigned 16-bit values: min (short) -1 is 65535 and fails against any max,
        // and equal values fail too. The range check comes before isReady, so bad input reports
        // PL_INPUT_ERR even when not joined.
        int minValue = min & 0xffff;
        int maxValue = max & 0xffff;
        PlLog.d(TAG, "lightLevelRangeSet " + minValue + " " + maxValue);
        if (minValue >= maxValue) {
            PlLog.w(TAG, "input err, min:" + minValue + ", max:" + maxValue);
            return Util.PL_INPUT_ERR;
        }

        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);

        MeshFunc.getInstance().lightLevelRangeSet(device_id, targetId, min, max, ttl, false, 0);

        return Util.PL_OK;
    }


    /**
     * set the level range with groudp; min and max are compared as unsigned values
     *
     * @param group_id: the group id
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     * PL_INPUT_ERR
     */
    public int lightLevelRangeSetGroup(byte group_id, short min, short max, byte ttl) {
        // Same unsigned range check as lightLevelRangeSet, for a group.
        int minValue = min & 0xffff;
        int maxValue = max & 0xffff;
        PlLog.d(TAG, "lightLevelRangeSetGroup " + group_id + ", " + minValue + " " + maxValue);
        if (minValue >= maxValue) {
            PlLog.w(TAG, "input err, min:" + minValue + ", max:" + maxValue);
            return Util.PL_INPUT_ERR;
        }

        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        MeshFunc.getInstance().lightLevelRangeSet(null, (short) 0, min, max, ttl, true, group_id);

        return Util.PL_OK;
    }

    /////~~~~~~powerup

    /**
     * get the power up state
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int powerupStateGet(byte[] device_id, int unit_index) {
        // Profile read with no payload.
        PlLog.d(TAG, "powerupStateGet ");
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);

        MeshFunc.getInstance().sendProfileFrame(device_id, targetId, (short) 859, null, 0, false, 0);

        return Util.PL_OK;
    }


    /**
     * set the power up
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int powerupStateSet(byte[] device_id, int unit_index, byte[] value, byte ttl) {
        // isReady is checked before the null test, so a null value gives PL_INPUT_ERR only while
        // ready.
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;
        if (value == null)
            return Util.PL_INPUT_ERR;


        PlLog.d(TAG, "powerupStateSet " + Util.byte2HexStr(value));

        short targetId = genUnitMask(unit_index);

        MeshFunc.getInstance().powerupStateSet(device_id, targetId, value, ttl, false, 0);

        return Util.PL_OK;
    }


    /**
     * set the power up with group
     *
     * @param group_id: the group id
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int powerupStateSetGroup(byte group_id, byte[] value, byte ttl) {

        // Group form with the same order of checks.
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;
        if (value == null)
            return Util.PL_INPUT_ERR;

        PlLog.d(TAG, "powerupStateSetGroup " + group_id + ", " + Util.byte2HexStr(value));

        MeshFunc.getInstance().powerupStateSet((byte[]) null, (short) 0, value, ttl, true, (int) group_id);

        return Util.PL_OK;

    }

    ////////~~~~~~~~level

    /**
     * get level
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int levelGet(byte[] device_id, int unit_index) {
        // The log label says ctlGet, but the request below is the level read.
        PlLog.d(TAG, "ctlGet ");
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);

        MeshFunc.getInstance().sendProfileFrame(device_id, targetId, (short) 864, null, 0, false, 0);

        return Util.PL_OK;
    }


    /**
     * set level
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int levelSet(byte[] device_id, int unit_index, short level, int transition_time, int delay, byte ttl) {

        // level is logged as an unsigned 16-bit value.
        PlLog.d(TAG, "levelSet " + (level & 0xffff) + ", " + transition_time);

        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;


        short targetId = genUnitMask(unit_index);

        MeshFunc.getInstance().levelSet(device_id, targetId, level, transition_time, delay, ttl, false, (byte) 0, null);

        return Util.PL_OK;
    }


    /**
     * set level with group
     *
     * @param group_id: the group id
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int levelSetGroup(byte group_id, short level, int transition_time, int delay_ms, byte ttl) {
        // Group form; level is logged as unsigned.
        PlLog.d(TAG, "levelSetGroup " + group_id + ", " + (0xffff & level));

        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        MeshFunc.getInstance().levelSet(null, (short) 0, level, transition_time, delay_ms, ttl, true, group_id, null);

        return Util.PL_OK;
    }

    /**
     * set level delta
     *
     * @param device_id: the id of the device.
     * @return PL_OK
     * PL_MESH_NOT_JOINED
     */
    public int levelDeltaSet(byte[] device_id, int unit_index, int level_delta, byte ttl) {

        // Delta form for masked units.
        if (!isReady())//check ble status
            return Util.PL_MESH_NOT_JOINED;

        short targetId = genUnitMask(unit_index);

        MeshFunc.getInstance().levelDeltaSet(device_id, targetId, level_delta, ttl, false, null);

        return Util.PL_OK;
    }


    /**
     * Level Delta Set Group
     * @param group group address
     * @param delta delta
     * @param ack ack mode
     * @return  PL_OK for normal, non-PL_OK if any error
     */
    public int levelDeltaSetGroup(byte group, int delta, byte ack) {
        // Wraps the one group id in a list. The result stays PL_OK unless isReady fails.
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            List<Integer> groups = new ArrayList<Integer>();
            groups.add((int) group);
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
        // The list goes to MeshFunc unchanged.
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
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
        // ack selects one of three profile codes, and any other value sends nothing but still
        // returns PL_OK. The level goes out as four bytes.
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc meshFunc = MeshFunc.getInstance();
            byte[] buffer = new byte[4];
            Util.int2byte(level, buffer, 0);
            if (0 == ack) {
                meshFunc.sendProfileFrame(dstAddr, mask, (short) 873, buffer, 4, false, 0);
            } else if (1 == ack) {
                meshFunc.sendProfileFrame(dstAddr, mask, (short) 872, buffer, 4, false, 0);
            } else if (2 == ack) {
                meshFunc.sendProfileFrame(dstAddr, mask, (short) 874, buffer, 4, false, 0);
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
            // level is cast to short, so values above 65535 lose their upper bits.
            MeshFunc.getInstance().ctlTemperatureSet(dstAddr, mask, (short) level, whichTemperature, useDefaultGen, ack, false, (byte) 0);
        }
        return re;
    }

    /**
     * Group form with the same short cast of level.
     */
    public int ctlTemperatureSetGroup(byte group, int level, int whichTemperature, int useDefaultGen, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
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
        // Delta form for masked units.
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().ctlTemperatureDeltaSet(dstAddr, mask, temperatureDurationRatio, ack, false, null);
        }
        return re;
    }

    /**
     * Wraps the one group id in a list.
     */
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

    /**
     * The list goes to MeshFunc unchanged.
     */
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
        // Toggle for masked units.
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().ctlTemperatureToggle(dstAddr, mask, toggle, ack, false, null);
        }
        return re;
    }

    /**
     * Wraps the one group id in a list.
     */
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

    /**
     * The list goes to MeshFunc unchanged.
     */
    public int ctlTemperatureToggleGroups(List<Integer> groups, short toggle, byte ack) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().ctlTemperatureToggle(null, (short) 0, toggle, ack, true, groups);
        }
        return re;
    }

    /**
     * Sets only the level, for masked units.
     */
    public int levelOnlySet(byte[] dstAddr, int unitMask, short level, byte ack) {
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

    /**
     * Group form of levelOnlySet.
     */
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
        // The three levels are logged as unsigned 16-bit values.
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

    /**
     * Group form of ctlSet.
     */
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

    /**
     * Profile read with no payload.
     */
    public int ctlGet(byte[] dstAddr, int unitMask) {
        PlLog.d(TAG, "ctlGet ");
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().sendProfileFrame(dstAddr, mask, (short) 912, null, 0, false, 0);
        }
        return re;
    }

    /**
     * Profile read with no payload.
     */
    public int configLightnessRangeGet(byte[] dstAddr, int unitMask) {
        PlLog.d(TAG, "configLightnessRangeGet ");
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().sendProfileFrame(dstAddr, mask, (short) 75, null, 0, false, 0);
        }
        return re;
    }

    public int configLightnessRangeSet(byte[] dstAddr, int unitMask, short min, short max, byte ack) {
        int _min = min & 0xffff;
        int _max = max & 0xffff;
        PlLog.d(TAG, "configLightnessRangeSet " + _min + " " + _max);
        // Same unsigned range check as lightLevelRangeSet; it runs before isReady.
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

    /**
     * Group form of the same unsigned check.
     */
    public int configLightnessRangeSetGroup(byte group, short min, short max, byte ack) {
        int _min = min & 0xffff;
        int _max = max & 0xffff;
        PlLog.d(TAG, "configLightnessRangeSetGroup " + group + ", " + _min + " " + _max);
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
        // Forwards the friend value for the masked units.
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().phoneInMesh(dstAddr, mask, friend, false, (byte) 0);
        }
        return re;
    }

    /**
     * Group form of phoneInMesh.
     */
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
        // Channel read for masked units.
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().channelGet(dstAddr, mask, false, (byte) 0);
        }
        return re;
    }

    /**
     * Group form of channelGet.
     */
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
        // The caller's unit index goes through genUnitMask before MeshFunc.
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
            // The group form passes the caller's mask unchanged, without genUnitMask.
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
        // The unit index goes through genUnitMask.
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().channelSet(dstAddr, mask, channelId, devId, devType, false, (byte) 0);
        }
        return re;
    }

    /**
     * The group form passes the caller's mask unchanged.
     */
    public int channelSetGroup(byte group, short mask, short channelId, byte[] devId, byte devType) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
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
            // Three bytes in the order store type, group, key, while storageSet writes group
            // before store type. The unit mask is always 1.
            byte[] buffer = new byte[3];
            buffer[0] = store_type;
            buffer[1] = group;
            buffer[2] = key;
            MeshFunc.getInstance().sendProfileFrame(dstAddr, (short) 1, (short) 100, buffer, 3, false, 0);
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
            // The header is thirteen bytes: group at 0, store type at 1, key at 2, timeout at 3 to
            // 4, value at 5 to 8 and the current time in whole seconds since the epoch at 9 to 12.
            // Optional data follows from 13.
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
            Util.int2byte((int) (System.currentTimeMillis() / 1000), buffer, 9);
            if (data != null) {
                System.arraycopy(data, 0, buffer, 13, data.length);
            }

            MeshFunc meshFunc = MeshFunc.getInstance();
            // step selects one of three codes, and other values send nothing but return PL_OK. The
            // unit mask is always 1.
            if (0 == step) {
                meshFunc.sendProfileFrame(dstAddr, (short) 1, (short) 102, buffer, (short) len, false, 0);
            } else if (1 == step) {
                meshFunc.sendProfileFrame(dstAddr, (short) 1, (short) 101, buffer, (short) len, false, 0);
            } else if (2 == step) {
                meshFunc.sendProfileFrame(dstAddr, (short) 1, (short) 109, buffer, (short) len, false, 0);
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
            // MeshFunc.hslSet takes level before hue and saturation, the reverse of this method's
            // parameter order.
            MeshFunc.getInstance().hslSet(dstAddr, mask, level, hue, saturation, ack, false, (byte) 0);
        }
        return re;
    }

    /**
     * Group form; the log label says ctlSetGroup.
     */
    public int hslSetGroup(byte group, short hue, short saturation, short level, byte ack) {
        PlLog.d(TAG, "ctlSetGroup " + group + ", " + (hue & 0xffff) + " " + (saturation & 0xffff) + " " + (level & 0xffff));
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            MeshFunc.getInstance().hslSet(null, (short) 0, level, hue, saturation, ack, true, group);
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
            // ack selects one of three codes for a four-byte delta. Any other ack sends nothing.
            if (0 == ack) {
                meshFunc.sendProfileFrame(dstAddr, mask, (short) 991, buffer, 4, false, 0);
            } else if (1 == ack) {
                meshFunc.sendProfileFrame(dstAddr, mask, (short) 990, buffer, 4, false, 0);
            } else if (2 == ack) {
                meshFunc.sendProfileFrame(dstAddr, mask, (short) 992, buffer, 4, false, 0);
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
            Util.short2byte(toggle, buffer, 0);
            // Same three-code choice for a two-byte toggle value.
            if (0 == ack) {
                meshFunc.sendProfileFrame(dstAddr, mask, (short) 1000, buffer, 2, false, 0);
            } else if (1 == ack) {
                meshFunc.sendProfileFrame(dstAddr, mask, (short) 999, buffer, 2, false, 0);
            } else if (2 == ack) {
                meshFunc.sendProfileFrame(dstAddr, mask, (short) 1001, buffer, 2, false, 0);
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
        // Same three-code choice as hslHueDeltaSet, for saturation.
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc meshFunc = MeshFunc.getInstance();
            byte[] buffer = new byte[4];
            Util.int2byte(delta, buffer, 0);
            if (0 == ack) {
                meshFunc.sendProfileFrame(dstAddr, mask, (short) 997, buffer, 4, false, 0);
            } else if (1 == ack) {
                meshFunc.sendProfileFrame(dstAddr, mask, (short) 996, buffer, 4, false, 0);
            } else if (2 == ack) {
                meshFunc.sendProfileFrame(dstAddr, mask, (short) 998, buffer, 4, false, 0);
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
        // Same three-code choice as hslHueToggleSet, for saturation.
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc meshFunc = MeshFunc.getInstance();
            byte[] buffer = new byte[2];
            Util.short2byte(toggle, buffer, 0);
            if (0 == ack) {
                meshFunc.sendProfileFrame(dstAddr, mask, (short) 1003, buffer, 2, false, 0);
            } else if (1 == ack) {
                meshFunc.sendProfileFrame(dstAddr, mask, (short) 1002, buffer, 2, false, 0);
            } else if (2 == ack) {
                meshFunc.sendProfileFrame(dstAddr, mask, (short) 1004, buffer, 2, false, 0);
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
        // Exit request for one address through MeshFunc.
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
        // Sends the exit request to the broadcast address.
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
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
            // unitMask is cast to a byte rather than passed through genUnitMask, so 0x1FF becomes
            // 0xFF.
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
        // Reboot request through MeshFunc.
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
            // cmdType is cast to short before it goes to MeshFunc.
            MeshFunc.getInstance().vendorSend(dstAddr, mask, (short) cmdType, data, false, null);
        }
        return re;
    }

    /**
     * Wraps the one group id in a list.
     */
    public int vendorSendGroup(byte group, short cmdType, byte[] data) {
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            List<Integer> groups = new ArrayList<Integer>();
            groups.add((int) group);
            MeshFunc.getInstance().vendorSend(null, (short) 0, cmdType, data, true, groups);
        }
        return re;
    }

    /**
     * The list goes to MeshFunc unchanged.
     */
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
            // sceneAddDel with true adds the scene. sceneDel passes false with zero value and zero
            // time.
            MeshFunc.getInstance().sceneAddDel(dstAddr, mask, sceneId, sceneValue, transTime, true, ack, false, 0);
        }
        return re;
    }

    /**
     * Group form of sceneAdd.
     */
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
            // The delete form passes 0 for value and transition time.
            MeshFunc.getInstance().sceneAddDel(dstAddr, mask, sceneId, 0, (short) 0, false, ack, false, 0);
        }
        return re;
    }

    /**
     * Group form of sceneDel.
     */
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
            // transTime is cut to short.
            MeshFunc.getInstance().sceneAddWithParameter(dstAddr, mask, sceneId, (short) transTime, parBuffer, parLen, delayTime, ack, false, 0);
        }
        return re;
    }

    /**
     * Group form; transTime is cut to short.
     */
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
        // Scene register read for masked units.
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().sceneRegGet(dstAddr, mask, false, 0);
        }
        return re;
    }

    /**
     * Group form of sceneRegGet.
     */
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
        // Scene status read; onoff is passed through as given.
        int re = Util.PL_OK;
        if (!isReady()) {
            re = Util.PL_MESH_NOT_JOINED;
        } else {
            short mask = genUnitMask(unitMask);
            MeshFunc.getInstance().sceneStatusGet(dstAddr, mask, onoff, false, 0);
        }
        return re;
    }


    /**
     * Group form of sceneStatusGet.
     */
    public int sceneStatusGetGroup(byte group, int unit) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sceneStatusGet(null, (short) 0, unit, true, group);
        return Util.PL_OK;
    }

    public int sceneRecall(byte[] out, int unitIndex, byte scene, int transitionTime, int delay, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short dst = genUnitMask(unitIndex);
        // The sixth argument is false here and true in sceneRecallAuto; otherwise the two calls
        // match.
        MeshFunc.getInstance().sendSceneRecall(out, dst, scene, transitionTime, delay, false, step, false, null, null);
        return Util.PL_OK;
    }

    /**
     * Wraps the one group id in a list.
     */
    public int sceneRecallGroup(byte target, byte scene, int transitionTime, int delay, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        List<Integer> target_list = new ArrayList<>();
        target_list.add((int)target);
        MeshFunc.getInstance().sendSceneRecall(null, (short)0, scene, transitionTime, delay, false, step, true, target_list, null);
        return Util.PL_OK;
    }

    /**
     * The list goes to MeshFunc unchanged.
     */
    public int sceneRecallGroups(List<Integer> targets, byte scene, int transitionTime, int delay, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendSceneRecall(null, (short)0, scene, transitionTime, delay, false, step, true, targets, null);
        return Util.PL_OK;
    }

    public int sceneRecallAuto(byte[] out, int unitIndex, byte scene, int transitionTime, int delay, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short dst = genUnitMask(unitIndex);
        // Same as sceneRecall except that the sixth argument is true.
        MeshFunc.getInstance().sendSceneRecall(out, dst, scene, transitionTime, delay, true, step, false, null, null);
        return Util.PL_OK;
    }

    /**
     * Group form of sceneRecallAuto.
     */
    public int sceneRecallAutoGroup(byte target, byte scene, int transitionTime, int delay, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        List<Integer> target_list = new ArrayList<>();
        target_list.add((int)target);
        MeshFunc.getInstance().sendSceneRecall(null, (short)0, scene, transitionTime, delay, true, step, true, target_list, null);
        return Util.PL_OK;
    }

    /**
     * Scene toggle for masked units.
     */
    public int sceneToggle(byte[] out, int unitIndex, byte scene, int transitionTime, int delay, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short dst = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendSceneToggle(out, dst, scene, transitionTime, delay, true, step, false, (byte) 0);
        return Util.PL_OK;
    }

    /**
     * Group form of sceneToggle.
     */
    public int sceneToggleGroup(byte target, byte scene, int transitionTime, int delay, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendSceneToggle(null, (short)0, scene, transitionTime, delay, true, step, true, target);
        return Util.PL_OK;
    }

    /**
     * Advanced scene read through MeshFunc.
     */
    public int advancedSceneGet(byte[] out) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().advancedSceneGet(out);
        return Util.PL_OK;
    }

    /**
     * The value array goes to MeshFunc as given.
     */
    public int advancedSceneControl(byte[] out, byte[] value) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().advancedSceneControl(out, value);
        return Util.PL_OK;
    }

    /**
     * Reads changed advanced scenes through MeshFunc.
     */
    public int advancedSceneGetChanged(byte[] out) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().advancedSceneGetChanged(out);
        return Util.PL_OK;
    }

    /**
     * Light mode config read through MeshFunc.
     */
    public int lightModeConfigGet(byte[] out) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().lightModeConfigGet(out);
        return Util.PL_OK;
    }

    /**
     * Light mode config for one address, group flag false.
     */
    public int lightModeConfigSet(byte[] out, byte ctlNum, byte mode, List<DeviceBean.LightSegment> itemsara, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModeConfig(out, ctlNum, mode, itemsara, step, false, (byte)0);
        return Util.PL_OK;
    }

    /**
     * Group form of lightModeConfigSet.
     */
    public int lightModeConfigSetGroup(byte target, byte ctlNum, byte mode, List<DeviceBean.LightSegment> statuslist, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModeConfig(null, ctlNum, mode, statuslist, step, true, target);
        return Util.PL_OK;
    }

    /**
     * Mixed-data form for one address.
     */
    public int lightModeConfigMixSet(byte[] out, byte ctlNum, byte mode, byte[] config_mixdata, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModeConfigMix(out, ctlNum, mode, config_mixdata, step, false, (byte)0);
        return Util.PL_OK;
    }

    /**
     * Group form of lightModeConfigMixSet.
     */
    public int lightModeConfigMixSetGroup(byte target, byte ctlNum, byte mode, byte[] config_mixdata, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModeConfigMix(null, ctlNum, mode, config_mixdata, step, true, target);
        return Util.PL_OK;
    }

    /**
     * Light mode status read through MeshFunc.
     */
    public int lightModeStatusGet(byte[] out) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().lightModeStatusGet(out);
        return Util.PL_OK;
    }

    /**
     * Light mode control for one address.
     */
    public int lightModeControl(byte[] out, byte mode, byte id, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModeControl(out, mode, id, step, false, (byte)0);
        return Util.PL_OK;
    }

    /**
     * Group form of lightModeControl.
     */
    public int lightModeControlGroup(byte target, byte mode, byte id, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModeControl(null, mode, id, step, true, target);
        return Util.PL_OK;
    }

    /**
     * Preview for one address.
     */
    public int lightModePreview(byte[] out, byte ctlNum, List<DeviceBean.LightSegment> modeitems, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModePreview(out, ctlNum, modeitems, step, false, (byte)0);
        return Util.PL_OK;
    }

    /**
     * Group form of lightModePreview.
     */
    public int lightModePreviewGroup(byte target, byte ctlNum, List<DeviceBean.LightSegment> modeitems, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModePreview(null, ctlNum, modeitems, step, true, target);
        return Util.PL_OK;
    }

    /**
     * Mixed preview for one address.
     */
    public int lightModePreviewMix(byte[] out, byte ctlNum, byte[] mixdata, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModePreviewMix(out, ctlNum, mixdata, step, false, (byte)0);
        return Util.PL_OK;
    }

    /**
     * Group form of lightModePreviewMix.
     */
    public int lightModePreviewMixGroup(byte target, byte ctlNum, byte[] mixdata, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendLightModePreviewMix(null, ctlNum, mixdata, step, true, target);
        return Util.PL_OK;
    }

    public int setGroups(byte[] out, int dst, List<Integer> glist, byte op) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // A 32-byte bitmap gives 256 bits, one per possible group id. glist must not be null,
        // because it is read before op is looked at.
        byte[] groups = new byte[32];
        for (int i = 0; i < 32; i++) {
            groups[i] = 0;
        }

        short _dst = genUnitMask(dst);
        // one bit per group id
        for (int i = 0; i < glist.size(); i++) {
            // Group ids use only their low eight bits: id 10 sets bit 2 of byte 1, 0x04, and id
            // 255 sets bit 7 of byte 31.
            int add = glist.get(i) & 0x0FF;
            int offset = add / 8;
            groups[offset] |= 1 << (add % 8);
        }

        PlLog.w(TAG, "setGroups unit:" + Integer.toHexString(dst) + ", grouplist:" + glist);
        MeshFunc mf = MeshFunc.getInstance();
        byte[] data = new byte[34];
        PlLog.d("MeshFunc", "groupSet");
        // op 0, 1 and 2 send the same 34-byte body, bitmap then unit mask at 32 to 33, under three
        // different codes. Any other op sends nothing but returns PL_OK. The frame's own unit mask
        // is always 1.
        if (op == 0) {
            System.arraycopy(groups, 0, data, 0, 32);
            Util.short2byte(_dst, data, 32);
            mf.sendProfileFrame(out, (short) 1, (short) 18, data, 34, false, 0);
        } else if (1 == op) {
            System.arraycopy(groups, 0, data, 0, 32);
            Util.short2byte(_dst, data, 32);
            mf.sendProfileFrame(out, (short) 1, (short) 17, data, 34, false, 0);
        } else if (2 == op) {
            System.arraycopy(groups, 0, data, 0, 32);
            Util.short2byte(_dst, data, 32);
            mf.sendProfileFrame(out, (short) 1, (short) 19, data, 34, false, 0);
        }
        return Util.PL_OK;
    }

    /**
     * The unit index becomes a mask, and the group id is cut to a byte.
     */
    public int addGroups(byte[] out, int unitIndex, int group, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short _dst = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendGroupUpdate(out, _dst, (byte) group, true, step);
        return Util.PL_OK;
    }

    /**
     * Same as addGroups but removes the group.
     */
    public int delGroups(byte[] out, int unitIndex, int group, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short _dst = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendGroupUpdate(out, _dst, (byte) group, false, step);
        return Util.PL_OK;
    }

    /**
     * index is cut to a byte.
     */
    public int getGroup(byte[] out, int index) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().groupGet(out, (byte) index);
        return Util.PL_OK;
    }

    /**
     * Mesh name read through MeshFunc.
     */
    public int meshNameGet(byte[] out) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().meshNameGet(out);
        return Util.PL_OK;
    }

    public int meshNameSet(byte[] nwid, byte[] name, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // Names may be at most 29 bytes. Longer names or null return PL_INPUT_ERR.
        if (name == null || name.length > 29) {
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendMeshNameSet(nwid, name, step, false, 0);
        return Util.PL_OK;
    }

    public int meshNameSetGroup(byte target, byte[] name, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // Same 29-byte limit for the group form.
        if (name == null || name.length > 29) {
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendMeshNameSet(null, name, step, true, target);
        return Util.PL_OK;
    }

    /**
     * Device name read through MeshFunc.
     */
    public int deviceNameGet(byte[] out) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().deviceNameGet(out);
        return Util.PL_OK;
    }

    public int deviceNameSet(byte[] nwid, byte[] name, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // Same 29-byte limit as meshNameSet.
        if (name == null || name.length > 29) {
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendDeviceNameSet(nwid, name, step, false, 0);
        return Util.PL_OK;
    }

    public int deviceNameSetGroup(byte target, byte[] name, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // Same 29-byte limit for the group form.
        if (name == null || name.length > 29) {
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendDeviceNameSet(null, name, step, true, target);
        return Util.PL_OK;
    }

    public int unitNameGet(byte[] out, int index) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // Only unit indices below 16 are accepted.
        if (index >= 16) {
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().unitNameGet(out, (byte) index);
        return Util.PL_OK;
    }

    public int unitNameSet(byte[] out, int index, byte[] name, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // Name up to 29 bytes and unit index below 16.
        if (name == null || name.length > 29 || index >= 16) {
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendUnitNameSet(out, index, name, step, false, (byte)0);
        return Util.PL_OK;
    }

    public int unitNameSetGroup(byte target, int index, byte[] name, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // Same limits for the group form.
        if (name == null || name.length > 29 || index >= 16) {
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendUnitNameSet(null, index, name, step, true, target);
        return Util.PL_OK;
    }

    /**
     * Group name read through MeshFunc.
     */
    public int groupNameGet(byte[] out, byte index) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().groupNameGet(out, index);
        return Util.PL_OK;
    }

    public int groupNameSet(byte[] out, byte index, short version, byte[] value, byte step) {
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // value may be at most 30 bytes. The frame is the group at 0, version at 1 to 2, name
        // length at 3 and the name from 4.
        if (value == null || value.length > 30) {
            return Util.PL_INPUT_ERR;
        }

        PlLog.w(TAG, "groupNameSet, group:" + index + ", version:" + version + ", name:" + Util.FromUtf8(value));
        MeshFunc mf = MeshFunc.getInstance();
        // group, version (2 bytes), name length, name
        byte[] data = new byte[value.length + 4];
        data[0] = index;
        Util.short2byte(version, data, 1);
        data[3] = (byte) (value.length);
        System.arraycopy(value, 0, data, 4, value.length);
        // Only step 0 also records the name locally, with group and version read as unsigned
        // (group 0xFF becomes 255), and this happens before sending.
        if (step == 0) {
            GroupNameManagement.getInstance().onGroupNameChanged(index & 0x0FF,
                    version & 0x0FFFF, Util.FromUtf8(value));
            mf.sendProfileFrame(out, (short) 1,
                    (short) 72, data, (short) data.length, false, 0);
        } else if (1 == step) {
            mf.sendProfileFrame(out, (short) 1,
                    (short) 71, data,
                    (short) data.length, false, 0);
        } else if (2 == step) {
            mf.sendProfileFrame(out, (short) 1,
                    (short) 73, data,
                    (short) data.length, false, 0);
        }
        return Util.PL_OK;
    }

    /**
     * Sensor setting for masked units; interval is logged as unsigned.
     */
    public int sensorSettingSet(byte[] out, int index, byte sensorIndex, boolean wlan, short interval, byte step) {
        PlLog.d(TAG, sensorIndex + ", sensorSet " + wlan + " " + (interval & 0x0FFFF));
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short dst = genUnitMask(index);
        MeshFunc.getInstance().sendSensorSetting(out, dst, sensorIndex, wlan, interval, step, false, 0);
        return Util.PL_OK;
    }

    /**
     * Group form of sensorSettingSet.
     */
    public int sensorSettingSetGroup(byte target, byte sensorIndex, boolean set, short interval, byte step) {
        PlLog.d(TAG, sensorIndex + ", sensorSetGroup " + target + ", " + set + " " + (interval & 0x0FFFF));
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendSensorSetting(null, (short) 0, sensorIndex, set, interval, step, true, target);
        return Util.PL_OK;
    }

    /**
     * Sensor on/off for masked units.
     */
    public int sensorSettingOnoffSet(byte[] out, int index, byte sensorIndex, boolean onoff, byte step) {
        PlLog.d(TAG, sensorIndex + ", sensorSetOnoff " + onoff);
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short dst = genUnitMask(index);
        MeshFunc.getInstance().sendSensorOnoff(out, dst, sensorIndex, onoff, step, false, 0);
        return Util.PL_OK;
    }

    /**
     * Group form of sensorSettingOnoffSet.
     */
    public int sensorSettingOnoffSetGroup(byte target, byte sensorIndex, boolean onoff, byte step) {
        PlLog.d(TAG, sensorIndex + ", sensorSetOnoffGroup " + target + ", " +onoff);
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendSensorOnoff(null, (short) 0, sensorIndex, onoff, step, true, target);
        return Util.PL_OK;
    }

    /**
     * sensitivity is logged as unsigned.
     */
    public int sensorSettingSensitivitySet(byte[] out, int index, byte sensorIndex, short sensitivity, byte step) {
        PlLog.d(TAG, sensorIndex + ", sensorSetSensitivity " + (sensitivity & 0x0FFFF));
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short dst = genUnitMask(index);
        MeshFunc.getInstance().sendSensorSensitivity(out, dst, sensorIndex, sensitivity, step, false, 0);
        return Util.PL_OK;
    }

    /**
     * Group form of sensorSettingSensitivitySet.
     */
    public int sensorSettingSensitivitySetGroup(byte target, byte sensorIndex, short sensitivity, byte step) {
        PlLog.d(TAG, sensorIndex + ", sensorSetSensitivityGroup " + target + ", " + (sensitivity & 0x0FFFF));
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendSensorSensitivity(null, (short) 0, sensorIndex, sensitivity, step, true, target);
        return Util.PL_OK;
    }

    /**
     * All cadence values go to MeshFunc for the masked units.
     */
    public int sensorSettingCadenceSet(byte[] out, int unit, byte sensorIndex, int pinterval, short pcondAbove, short pdeltaAbove, short ptimeAbove, short ninterval, short ncondBelow, short ndeltaBelow, byte step) {
        PlLog.d(TAG, sensorIndex + ", sensorSettingCadenceSet ");
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short dst = genUnitMask(unit);
        MeshFunc.getInstance().sendSensorCadence(out, dst, sensorIndex, pinterval, pcondAbove, pdeltaAbove, ptimeAbove, ninterval, ncondBelow, ndeltaBelow, step, false, 0);
        return Util.PL_OK;
    }

    /**
     * Group form of sensorSettingCadenceSet.
     */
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
        // The sensor index is the single payload byte.
        MeshFunc.getInstance().sendProfileFrame(out, _dst, (short) 1104, new byte[]{sensorIndex}, 1, false, 0);
        return Util.PL_OK;
    }

    /**
     * The parameter object goes to MeshFunc unchanged.
     */
    public int conditionSet(byte[] out, int dst, MeshFunc.ConditionParameter parameter, byte step) {
        PlLog.d(TAG, "conditionSet ");
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short _dst = genUnitMask(dst);
        MeshFunc.getInstance().sendConditionSet(out, _dst, parameter, step, false, 0);
        return Util.PL_OK;
    }

    /**
     * Group form of conditionSet.
     */
    public int conditionSetGroup(byte target, MeshFunc.ConditionParameter parameter, byte step) {
        PlLog.d(TAG, "conditionSetGroup " + target);
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        MeshFunc.getInstance().sendConditionSet(null, (short) 0, parameter, step, true, target);
        return Util.PL_OK;
    }

    public int conditionGet(byte[] out, int dst) {
        PlLog.d(TAG, "conditionGet ");
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short _dst = genUnitMask(dst);
        // Condition read with no payload.
        MeshFunc.getInstance().sendProfileFrame(out, _dst, (short) 1155, null, 0, false, 0);
        return Util.PL_OK;
    }

    public int sensorMotionActiveLimitAdd(byte[] out, int dst, int ruleId, int ruleEnable, byte[] ruleCondition, int actionType, int sceneId, int onoff, int count, byte step) {
        PlLog.d(TAG, "sensorMotionActiveLimitAdd " + ruleId + ", " + ruleEnable + ", " + Util.byte2HexStr(ruleCondition) + ", " +
                actionType + ":" + sceneId + "-" + onoff + ":" + count);
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        short _dst = genUnitMask(dst);
        // The int arguments are cut to a byte each and ruleEnable to a short before they go to
        // MeshFunc.
        MeshFunc.getInstance().sensorMotionActiveLimit(out, _dst, true, (byte) ruleId, (short) ruleEnable, ruleCondition, (byte) actionType, (byte) sceneId, (byte) onoff, (byte) count, step, false, 0);
        return Util.PL_OK;
    }

    public int sensorMotionActiveLimitAddGroup(byte target, int ruleId, int ruleEnable, byte[] ruleCondition, int actionType, int sceneId, int onoff, int count, byte step) {
        PlLog.d(TAG, target + ", sensorMotionActiveLimitAddGroup " + ruleId + ", " + ruleEnable + ", " + Util.byte2HexStr(ruleCondition) + ", " +
                actionType + ":" + sceneId + "-" + onoff + ":" + count);
        if (!isReady())
            return Util.PL_MESH_NOT_JOINED;
        // Group form with the same casts.
        MeshFunc.getInstance().sensorMotionActiveLimit(null, (short) 0, true, (byte) ruleId, (short) ruleEnable, ruleCondition, (byte) actionType, (byte) sceneId, (byte) onoff, (byte) count, step, true, target);
        return Util.PL_OK;
    }


    public int sensorMotionActiveLimitDel(byte[] mac, int unit_mask, byte[] op_mirror, int sensor_type, byte limit_time) {
        PlLog.d(TAG, "sensorMotionActiveLimitDel " + Util.byte2HexStr(op_mirror));
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        // Deletion reuses sensorMotionActiveLimit with false. sensor_type takes the rule id
        // position and limit_time the step position, with zeros for the action fields.
        MeshFunc.getInstance().sensorMotionActiveLimit(mac, mask, false, (byte) sensor_type, (short) 0,
                op_mirror, (byte) 0, (byte) 0, (byte) 0, (byte) 0, limit_time, false, 0);


        return Util.PL_OK;
    }

    /**
     * del sensorMotionActiveLimit for group devices.
     */
    public int sensorMotionActiveLimitDelGroup(byte group, byte[] op_mirror, int sensor_type, byte limit_time) {
        // Group form of the same deletion call.
        PlLog.d(TAG, group + ", sensorMotionActiveLimitDelGroup " + Util.byte2HexStr(op_mirror));
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().sensorMotionActiveLimit(null, (short) 0, false, (byte) sensor_type, (short) 0,
                op_mirror, (byte) 0, (byte) 0, (byte) 0, (byte) 0, limit_time, true,
                group);

        return Util.PL_OK;
    }


    /**
     * get sensorMotionActiveLimit.
     */
    public int sensorMotionActiveLimitGet(byte[] mac, int unit_mask) {
        // Profile read with no payload.
        PlLog.d(TAG, "sensorMotionActiveLimitGet ");
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().sendProfileFrame(mac, mask, (short) 1127, null,
                0, false, 0);

        return Util.PL_OK;
    }


    /**
     * The sensor type is the single payload byte; the log label says sensorSettingGet.
     */
    public int sensorDataGet(byte[] mac, int unit_mask, byte sensor_type) {
        PlLog.d(TAG, "sensorSettingGet ");
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().sendProfileFrame(mac, mask, (short) 1115,
                new byte[]{sensor_type}, 1, false, 0);

        return Util.PL_OK;
    }

    public int sensorDataStatus(byte[] mac, int unit_mask, byte[] data) {
        PlLog.d(TAG, "sensorSettingGet ");
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        // Null data sends nothing but still returns PL_OK.
        if (data != null) {
            MeshFunc.getInstance().sendProfileFrame(mac, mask, (short) 1116, data,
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
        // The step values are logged as signed shorts.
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
        // Group form of sensorMotionStepSettingSet.
        PlLog.d(TAG, "sensorMotionStepSettingSetGroup " + sensor_type + ", " + tri1 + ", " + tri2 + ", " + tri3 + ", " +
                nor1 + ", " + nor2 + ", " + nor3 + ", " + active_limit + ", " + limit_set_time + ", " + limit_interval);
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().sensorMotionStepSettingSet(null, (short) 0, (byte) sensor_type, tri1, tri2, tri3,
                nor1, nor2, nor3, active_limit, limit_set_time, limit_interval, flash_duration,
                true, group_id);

        return Util.PL_OK;
    }

    /**
     * get sensor for motion setting.
     */
    public int sensorMotionStepSettingGet(byte[] mac, int unit_mask) {
        // Read for masked units.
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
        // Group form of the read.
        PlLog.d(TAG, "sensorMotionStepSettingGetGroup " + group_id);
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().sensorMotionStepSettingGet(null, (short) 0, true, group_id);

        return Util.PL_OK;
    }

    /**
     * Lux thresholds for masked units.
     */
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
        // Group form of sensorLuxSettingSet.
        PlLog.d(TAG, "sensorLuxSettingSetGroup " + sensor_type + ", " + lux_dnw);
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().sensorLuxSettingSet(null, (short) 0, (byte) sensor_type,
                lux_dnw, lux_up, flash_dur, true, group_id);

        return Util.PL_OK;
    }

    /**
     * Profile read with no payload.
     */
    public int sensorLuxSettingGet(byte[] mac, int unit_mask) {
        PlLog.d(TAG, "sensorLuxSettingGet ");
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().sendProfileFrame(mac, mask, (short) 1122, null,
                0, false, 0);

        return Util.PL_OK;
    }

    /**
     * Profile read with no payload.
     */
    public int timeGet(byte[] mac, int unit_mask) {
        PlLog.d(TAG, "timeGet ");
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().sendProfileFrame(mac, mask, (short) 1168, null, 0, false, 0);

        return Util.PL_OK;
    }

    public int timeSet(byte[] mac, int unitMask, Calendar calendar, byte tz, byte dts) {
        // A null calendar returns PL_INPUT_ERR before isReady is checked.
        if (calendar == null)
            return Util.PL_INPUT_ERR;
        PlLog.d(TAG, "timeSet " + calendar.toString());
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unitMask);

        // Calendar.MONTH counts from 0, so January goes out as 0, and DAY_OF_WEEK minus one maps
        // Sunday to 0 and Saturday to 6. The year is cast to short.
        MeshFunc.getInstance().timeSet(mac, mask, (short) calendar.get(Calendar.YEAR),
                (byte) calendar.get(Calendar.MONTH), (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND), (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1),
                tz, dts, false, 0);

        return Util.PL_OK;
    }

    /**
     * Group form with the same field conversions.
     */
    public int timeSetGroup(byte group_id, Calendar calendar, byte tz, byte dts) {
        if (calendar == null)
            return Util.PL_INPUT_ERR;
        PlLog.d(TAG, "timeSetGroup " + calendar.toString());
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().timeSet(null, (short) 0, (short) calendar.get(Calendar.YEAR),
                (byte) calendar.get(Calendar.MONTH), (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND), (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1),
                tz, dts, true, group_id);

        return Util.PL_OK;
    }


    /**
     * All sync fields go to MeshFunc for the masked units.
     */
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
        // Group form of timeSyncSettingSet.
        PlLog.d(TAG, "timeSyncSettingGroup " + group_id);
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().timeSyncSettingSet(null, (short) 0, sync_repeat, sync_interval, sync_sq, mcast_retrans,
                report_interval, utc_period, sensor_state, true, group_id);

        return Util.PL_OK;
    }



    /**
     * Schedule on/off for masked units.
     */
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
        // Group form of scheduleOnoff.
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().scheduleOnoff(null, (short) 0, timer_id, enabled, onoff, true, group_id);

        return Util.PL_OK;
    }


    /**
     * All schedule fields go to MeshFunc unchanged.
     */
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
        // Group form of scheduleSet.
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().scheduleSet(null, (short) 0, time_scheduler_id, method, year,
                month, day, minute, hour, dow, min_next, en_start, hour_end, min_end, true, group_id);

        return Util.PL_OK;
    }


    /**
     * Schedule removal for masked units.
     */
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
        // Group form of scheduleDel.
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().scheduleDel(null, (short) 0, timer_id, method, true, group_id);

        return Util.PL_OK;
    }

    /**
     * Schedule read for masked units.
     */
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
        // Group form of scheduleGet.
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().scheduleGet(null, (short) 0, true, group_id);

        return Util.PL_OK;
    }


    /**
     * Astronomical settings for masked units.
     */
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
        // Group form of astroSet.
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().astroSet(null, (short) 0, daylight_save, daylight_start_mon, daylight_end_mon,
                latitude, longitude, gmt_minute, gmt_hour, true, group_id);

        return Util.PL_OK;
    }

    /**
     * Profile read with no payload.
     */
    public int astroGet(byte[] mac, int unit_mask) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().sendProfileFrame(mac, mask, (short) 1264, null, 0, false, 0);

        return Util.PL_OK;
    }


    /**
     * The clock list goes to MeshFunc unchanged.
     */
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
        // Group form of astroRegSet.
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().astroRegSet(null, (short) 0, astro_clocks, astro_disabled, true, group_id);

        return Util.PL_OK;
    }

    public int astroRegGet(byte[] mac, int unit_mask, byte astro_clock_id) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        // The clock id is the single payload byte.
        MeshFunc.getInstance().sendProfileFrame(mac, mask, (short) 1269, new byte[]{astro_clock_id}, 1, false, 0);

        return Util.PL_OK;
    }

    /**
     * All dynamic values go to MeshFunc for the masked units.
     */
    public int dynamicSet(byte[] mac, int unit_mask, boolean enable, byte min_period, byte max_period,
                          int min_tmpr, int max_tmpr, int min_lux_tmpr, int max_lux_tmpr,
                          int fast_jump_tmpr, int fast_jump_applay_sq, byte fast_level) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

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
        // Group form of dynamicSet.
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().dynamicSet(null, (short) 0, enable, min_period, max_period, min_tmpr,
                max_tmpr, min_lux_tmpr, max_lux_tmpr, fast_jump_tmpr, fast_jump_applay_sq, fast_level,
                true, group_id);

        return Util.PL_OK;
    }



    /**
     * Profile read with no payload.
     */
    public int dynamicGet(byte[] mac, int unit_mask) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        MeshFunc.getInstance().sendProfileFrame(mac, mask, (short) 1281, null, 0, false, 0);

        return Util.PL_OK;
    }

    /**
     * The fast level goes to MeshFunc for the masked units.
     */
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
        // Group form of dynamicFastSet.
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().dynamicFastSet(null, (short) 0, fast_level, true, group_id);

        return Util.PL_OK;
    }


    /**
     * Day and night values for masked units.
     */
    public int dynamicDayNightSet(byte[] mac, int unit_mask, int ct, int lux, int day_ct, int night_ct,
                                  int day_lux, int night_lux, byte level) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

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
        // Group form of dynamicDayNightSet.
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().dynamicDayNightSet(null, (short) 0, ct, lux, day_ct, night_ct, day_lux, night_lux,
                level, true, group_id);

        return Util.PL_OK;
    }


    /**
     * Profile read with no payload.
     */
    public int dynamicDayNightGet(byte[] mac, int unit_mask) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);
        MeshFunc.getInstance().sendProfileFrame(mac, mask, (short) 1276, null, 0, false, 0);

        return Util.PL_OK;
    }


    /**
     * The address array and its count go to MeshFunc as given.
     */
    public int clientControlTargetSet(byte[] mac, int unit_mask, byte addr_cnt, byte[] addr_arr, byte target_auto_enable) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);
        MeshFunc.getInstance().clientControlTargetSet(mac, mask, addr_cnt, addr_arr, target_auto_enable, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Group form of clientControlTargetSet.
     */
    public int clientControlTargetSetGroup(byte group_id, byte addr_cnt, byte[] addr_arr, byte target_auto_enable) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().clientControlTargetSet(null, (short) 0, addr_cnt, addr_arr, target_auto_enable, true, group_id);

        return Util.PL_OK;
    }



    /**
     * Profile read with no payload.
     */
    public int clientControlTargetGet(byte[] mac, int unit_mask) {
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);
        MeshFunc.getInstance().sendProfileFrame(mac, mask, (short) 1344, null, 0, false, 0);

        return Util.PL_OK;
    }

    public int onoffSet(byte[] mac, int unit_mask, boolean onoff, int transition_time,
                        int delay_time, byte onpowerup, boolean manual, byte[] op_mirror) {
        PlLog.d(TAG, "onoffSet " + onoff + ", unitIndex " + unit_mask + ", auto " + manual + ", " + (op_mirror == null ? 0 : op_mirror.length));
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);

        // Longer form that carries transition, delay, power-up value, manual flag and op_mirror.
        // The group flag is false.
        MeshFunc.getInstance().onoffSet(mac, mask, (byte) (onoff ? 1 : 0), transition_time,
                delay_time, onpowerup, manual, false, null, op_mirror);

        return Util.PL_OK;
    }




    /**
     * Group form wrapping the one group id in a list.
     */
    public int onoffSetGroup(byte group_id, boolean onoff, int transition_time, int delay_time, byte onpowerup,
                             boolean manual, byte[] op_mirror) {

        PlLog.d(TAG, "onoffSetGroup  " + group_id + ", " + onoff + ", auto " + manual);
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        List<Integer> groups = new ArrayList<Integer>();
        groups.add((int) group_id);

        MeshFunc.getInstance().onoffSet(null, (short) 0, (byte) (onoff ? 1 : 0), transition_time,
                delay_time, onpowerup, manual, true, groups, op_mirror);

        return Util.PL_OK;
    }


    public int levelSet(byte[] mac, int unit_mask, short level, int transition_time,
                        int delay_time, byte onpowerup, byte[] op_mirror) {
        PlLog.d(TAG, "levelSet " + (0xFFFF & level) + ", " + transition_time);
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short mask = genUnitMask(unit_mask);
        // Longer form that carries power-up value and op_mirror, with the group flag false.
        MeshFunc.getInstance().levelSet(mac, mask, (short) level, transition_time, delay_time, onpowerup, false, (byte) 0, op_mirror);

        return Util.PL_OK;
    }

    /**
     * Set brightness for group
     */
    public int levelSetGroup(byte group_id, short level, int transition_time, int delay_time,
                             byte onpowerup, byte[] op_mirror) {
        // Group form of the longer levelSet.
        PlLog.d(TAG, "levelSetGroup " + group_id + ", " + (0xFFFF & level));
        if (!isReady()) {
            return Util.PL_MESH_NOT_JOINED;
        }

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

        // A four-byte broadcast address is replaced by the six-byte broadcast MAC. Every other
        // address passes through unchanged.
        if (mac != null && 4 == mac.length && Util.byte_equal(mac, broadcast_addr, 0, 4)) {
            MeshFunc.getInstance().sendSceneRecall(broadcast_mac_addr, mask, scene_id, transition_time, delay_time,
                    save_scene_id, auto_onoff, false, null, op_mirror);
        } else {
            MeshFunc.getInstance().sendSceneRecall(mac, mask, scene_id, transition_time, delay_time,
                    save_scene_id, auto_onoff, false, null, op_mirror);
        }

        return Util.PL_OK;
    }

    public int oneCmdMultiControl(byte[] data){
        // The buffer holds 207 bytes, so data may be at most 198 bytes, because it starts at
        // offset 9.
        byte[] realData = new byte[32 + 5 + 170];
        int status;
        if (isReady() && data != null)
        {
            // The header bytes are 0x03, 0x07, 0, 0, 1, followed by the phone's own address at 5
            // to 8.
            realData[0] = (byte)(0x03);
            realData[1] = (byte)(0x07);
            realData[2] = (byte)(0x00);
            realData[3] = (byte)(0x00);
            realData[4] = (byte)(0x01);

            System.arraycopy(own_vAddr, 0, realData, 5, 4);

            System.arraycopy(data, 0, realData, 9, data.length);

            status = Util.PL_OK;

            int realLen = data.length + 9;

            // Sent through API_send_profile_data to the broadcast address, which adds its own
            // six-byte header. The frame is also dispatched locally below.
            this.API_send_profile_data(broadcast_addr, realData, (short)realLen);

            // The local copy leaves six leading bytes at zero, so the body sits at offset 6, as in
            // the frame API_send_profile_data builds. Its length is realLen + 6.
            byte localFrame[]  = new byte[32 + 5 + 170 + 6];

            System.arraycopy(realData, 0, localFrame, 6, realLen);

            MeshFunc.getInstance().dispatchPacket((byte)0x00, localFrame, (short)(realLen + 6), false);
        }
        else
        {
            status = Util.PL_MESH_NOT_JOINED;
        }

        return status;
    }

    /**
     * Same as oneCmdMultiControl, except that the first header byte is 0x04 instead of 0x03.
     */
    public int multiControl(byte[] data){
        byte[] realData = new byte[32 + 5 + 170];
        int status;
        if (isReady() && data != null)
        {
            realData[0] = (byte)(0x04);
            realData[1] = (byte)(0x07);
            realData[2] = (byte)(0x00);
            realData[3] = (byte)(0x00);
            realData[4] = (byte)(0x01);

            System.arraycopy(own_vAddr, 0, realData, 5, 4);

            System.arraycopy(data, 0, realData, 9, data.length);

            status = Util.PL_OK;

            int realLen = data.length + 9;

            this.API_send_profile_data(broadcast_addr, realData, (short)realLen);

            // mesh publish
            byte localFrame[]  = new byte[32 + 5 + 170 + 6];

            System.arraycopy(realData, 0, localFrame, 6, realLen);

            MeshFunc.getInstance().dispatchPacket((byte)0x00, localFrame, (short)(realLen + 6), false);
        }
        else
        {
            status = Util.PL_MESH_NOT_JOINED;
        }

        return status;
    }

    /**
     * Battery cache read for one address.
     */
    public int getBatterCache(byte[] dst){
        int status = Util.PL_OK;
        boolean isGroup = false;
        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc.getInstance().getBatterCache(dst, isGroup, (byte)0);
        }

        return status;
    }

    /**
     * Reads the third-party Bluetooth address of one target.
     */
    public int get3rdBtaddr(byte[] dst){
        int status = Util.PL_OK;
        boolean isGroup = false;
        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc.getInstance().get3rdBtaddr(dst, isGroup, (byte)0);
        }

        return status;
    }

    public int set3rdBtaddr(byte[] dst, byte[] addr){
        int status = Util.PL_OK;
        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            boolean isGroup = false;
            MeshFunc meshFunc = MeshFunc.getInstance();

            byte[] payload = new byte[7];
            int payload_len = 0;

            // A MAC of any length other than six sends nothing, yet the result is PL_OK. The
            // payload is the MAC followed by a fixed 3.
            if (addr != null && 6 == addr.length)
            {
                System.arraycopy(addr, 0, payload, payload_len, 6);
                payload_len += 6;
                payload[payload_len] = 3;
                payload_len += 1;
                meshFunc.sendProfileFrame(dst, (short)1, (short)111, payload, (short)payload_len, isGroup, 0);
            }
        }

        return status;
    }

    public int startRemoteBeacon(byte[] dst, byte stopTime, short eventId, byte[] data)
    {
        int status = Util.PL_OK;
        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            boolean isGroup = false;
            MeshFunc meshFunc = MeshFunc.getInstance();

            // Null or empty data sends nothing. Otherwise the payload is stopTime at 0, eventId at
            // 1 to 2 and the data from 3.
            if (data != null && 0 != data.length)
            {
                int payload_len = 0;
                byte[] payload = new byte[data.length + 3] ;

                payload[0] = stopTime;
                payload_len += 1;

                Util.short2byte(eventId, payload, payload_len);
                payload_len += 2;

                System.arraycopy(data, 0, payload, payload_len, data.length);
                payload_len += data.length;

                meshFunc.sendProfileFrame(dst, (short)1, (short)113, payload, (short)payload_len, isGroup, 0);
            }
        }

        return status;
    }

    /**
     * Mesh beacon read for one address.
     */
    public int getMeshBeacon(byte[] dst)
    {
        int status = Util.PL_OK;
        boolean isGroup = false;
        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc.getInstance().getMeshBeacon(dst, isGroup, (byte)0);
        }

        return status;
    }

    public int setMeshBeacon(byte[] dst, byte stopTime, short eventId, byte beacon_mode, byte[] ts, byte[] payload, byte repeat_cnt)
    {
        int status = Util.PL_OK;
        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            boolean isGroup = false;
            MeshFunc meshFunc = MeshFunc.getInstance();
            byte[] data = new byte[200];
            int data_len = 0;
            // Without ts, only a one-byte stop request carrying stopTime goes out. Otherwise
            // payload must be a multiple of 4 and at most 40 bytes, and ts at most 31 bytes, or
            // nothing is sent and the result is still PL_OK.
            if (ts == null || ts.length == 0)
            {
                data = new byte[] {stopTime};
                data_len += 1;
                meshFunc.sendProfileFrame(dst, (short)1, (short)118, data, (short)data_len, isGroup, 0);
            }
            else if (payload != null && payload.length % 4 == 0 && 40 >= payload.length && 31 >= ts.length)
            {
                // Fixed 78-byte layout: stopTime at 0, eventId at 1 to 2, mode at 3, ts length at
                // 4, ts at 5 to 35, repeat count at 36, payload word count at 37 and payload at 38
                // to 77. Unused ts and payload space stays zero.
                data[0] = stopTime;
                Util.short2byte(eventId, data, 1);
                data[3] = beacon_mode;

                data[4] = (byte)ts.length;
                System.arraycopy(ts, 0, data, 5, ts.length);

                // fixed layout: ts field holds up to 31 bytes, payload up to 40 bytes
                data[36] = repeat_cnt;
                // Counts four-byte words, so a 40-byte payload gives 10.
                data[37] = (byte)(payload.length / 4);

                System.arraycopy(payload, 0, data, 38, payload.length);
                data_len = 78;
                meshFunc.sendProfileFrame(dst, (short)1, (short)118, data, (short)data_len, isGroup, 0);
            }
        }

        return status;
    }

    /**
     * Request with no payload.
     */
    public int setReconfigKeepSetting(byte[] dst)
    {
        int status = Util.PL_OK;
        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            boolean isGroup = false;
            MeshFunc meshFunc = MeshFunc.getInstance();

            meshFunc.sendProfileFrame(dst, (short)1, (short)120, null, (short)0, isGroup, 0);
        }

        return status;
    }

    /**
     * IP info read through MeshFunc.
     */
    public int getIpInfo(byte[] dst)
    {
        int status = Util.PL_OK;

        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            meshFunc.getIpInfo(dst);
        }

        return status;
    }

    /**
     * IP setting read through MeshFunc.
     */
    public int getIpSetting(byte[] dst)
    {
        int status = Util.PL_OK;

        if (!isReady()) {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            meshFunc.getIpSetting(dst);
        }

        return status;
    }

    /**
     * enable goes to MeshFunc unchanged.
     */
    public int setIpDHCP(byte[] dst, byte enable)
    {
        int status = Util.PL_OK;

        if (!isReady())
        {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            meshFunc.setIpDHCP(dst, enable);
        }

        return status;
    }

    /**
     * ip_adrs goes to MeshFunc unchanged.
     */
    public int setIpStatic(byte[] dst, byte[] ip_adrs, byte enable)
    {
        int status = Util.PL_OK;

        if (!isReady())
        {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            meshFunc.setIpStatic(dst, ip_adrs, enable);
        }

        return status;
    }

    public int channelOnoffSet(byte ep, byte value, byte[] dst)
    {
        int status = Util.PL_OK;

        if (!isReady())
        {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            // MeshFunc.channelOnoffSet takes value before ep, the reverse of this method's order.
            meshFunc.channelOnoffSet(value, ep, dst);
        }

        return status;
    }

    /**
     * Passes level, ep and dst in that order.
     */
    public int channelLevelDeltaSet(int level, byte ep, byte[] dst)
    {
        int status = Util.PL_OK;

        if (!isReady())
        {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            meshFunc.channelLevelDeltaSet(level, ep, dst);
        }

        return status;
    }

    /**
     * Passes temperature, ep and dst in that order.
     */
    public int channelTemperatureDeltaSet(int temperature, byte ep, byte[] dst)
    {
        int status = Util.PL_OK;

        if (!isReady())
        {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            meshFunc.channelTemperatureDeltaSet(temperature, ep, dst);
        }

        return status;
    }

    /**
     * MeshFunc takes scene before ep.
     */
    public int channelSceneRecall(byte ep, byte scene, byte[] dst)
    {
        int status = Util.PL_OK;

        if (!isReady())
        {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            meshFunc.channelSceneRecall(scene, ep, dst);
        }

        return status;
    }

    public int channelVendorSend(byte ep, short event, byte[] parm, byte[] dst)
    {
        int status = Util.PL_OK;

        if (!isReady())
        {
            status = Util.PL_MESH_NOT_JOINED;
        }
        else
        {
            MeshFunc meshFunc = MeshFunc.getInstance();

            // A null parm counts as length 0.
            int payloadLen = (parm == null) ? 0 :parm.length;
            // Subtracting (short) 0x8000, which is -32768, and narrowing to short flips bit 15:
            // 0x8005 becomes 0x0005 and 0x0005 becomes 0x8005.
            event = (short)(event - (short)0x8000);

            meshFunc.sendChannelControl(ep, event, parm, payloadLen, dst);
        }

        return status;
    }

    /**
     * Updates only the cached state of a listed device; nothing is sent. Uses function 2 with a
     * one-byte value.
     */
    public boolean setDeviceOnoff(String mac, int unit, byte onoff)
    {
        byte[] data = new byte[1];
        short unitmask = genUnitMask(unit);

        data[0] = onoff;

        return setDeviceStatus(mac, unitmask, 2, data);
    }

    /**
     * The level goes in as two bytes under function 3.
     */
    public boolean setDeviceLevel(String mac, int unit, int level)
    {
        byte[] data = new byte[2];
        short unitmask = genUnitMask(unit);

        Util.short2byte((short)level, data, 0);

        return setDeviceStatus(mac, unitmask, 3, data);
    }

    public boolean setDeviceCtl(String mac, int unit, int temperature, int detaUV)
    {
        // Packs three shorts: temperature, delta UV, then 0, and passes them under function 4.
        byte[] data = new byte[6];
        short unitmask = genUnitMask(unit);

        Util.short2byte((short)temperature, data, 0);
        Util.short2byte((short)detaUV, data, 2);
        Util.short2byte((short)0, data, 4);

        return setDeviceStatus(mac, unitmask, 4, data);
    }

    public boolean setDeviceHsl(String mac, int unit, int lightness, int hue, int saturation)
    {
        // Packs lightness, hue and saturation as three shorts under function 5.
        byte[] data = new byte[6];
        short unitmask = genUnitMask(unit);

        Util.short2byte((short)lightness, data, 0);
        Util.short2byte((short)hue, data, 2);
        Util.short2byte((short)saturation, data, 4);

        return setDeviceStatus(mac, unitmask, 5, data);
    }


    /**
     * Hands a one-byte value for a single address to MeshStatusHandler.handleMultiControl with
     * mask 0.
     */
    public void setGroupOnoff(int dstAddr, byte onoff){
        List<Integer> vaddrs = new ArrayList<Integer>();
        byte data[] = new byte[1];

        data[0] = onoff;
        vaddrs.add(dstAddr);

        MeshStatusHandler.getInstance().handleMultiControl(vaddrs, (short)0, data);
    }

    public boolean setDeviceSceneToggle(String mac, int unit, short scene_toggle)
    {
        DeviceBean dev = getDeviceByMac(mac);

        // unit must be below the size of the device's unit list, or the call returns false.
        if (dev == null || dev.unitInfoList.size() <= unit) {
            PlLog.d(TAG, "setDeviceSceneToggleStatus not found " + mac);
            return false;
        }

        dev.unitInfoList.get(unit).sceneToggle = scene_toggle;

        return true;
    }

    public short getDeviceSceneToggle(String mac, int unit)
    {
        DeviceBean dev = getDeviceByMac(mac);

        // -1 means an unknown MAC or a unit index past the list.
        if (dev == null || dev.unitInfoList.size() <= unit) {
            PlLog.d(TAG, "getDeviceSceneToggle not found " + mac);
            return -1;
        }

        return dev.unitInfoList.get(unit).sceneToggle;
    }

    // functionId: 2 onoff, 3 level, 4 ctl, 5 hsl
    private boolean setDeviceStatus(String mac, short unitmask, int functionId, byte[] value)
    {
        DeviceBean dev = getDeviceByMac(mac);

        // Returns false only for an unknown MAC or a value that is too short. An unknown
        // functionId is logged and still returns true.
        if (dev == null) {
            PlLog.d(TAG, "setDeviceStatus not found " + mac);
            return false;
        }

        switch(functionId)
        {
            case 2:

                if (value == null || value.length == 0)
                {
                    PlLog.d(TAG, "setDeviceStatus len err " + functionId);
                    return false;
                }

                // Only units whose bit is set in unitmask are touched. Mask bits beyond the size
                // of the unit list have no effect.
                for (int i = 0; i < dev.unitInfoList.size(); i++)
                {
                    if (Util.isBitSet(unitmask, i))
                    {
                        dev.unitInfoList.get(i).onoff = value[0] == 0 ? false : true;
                    }
                }

                break;

            case 3:
            {
                if (value == null || 2 > value.length)
                {
                    PlLog.d(TAG, "setDeviceStatus len err " + functionId);
                    return false;
                }

                // A level of 0 keeps the stored level and both lightness fields but switches onoff
                // off. 500 sets level and both lightness values to 500 and onoff on.
                int level = Util.byte2short2int(value, 0);

                for (int i = 0; i < dev.unitInfoList.size(); i++)
                {
                    if (Util.isBitSet(unitmask, i))
                    {
                        dev.unitInfoList.get(i).level = level == 0 ? dev.unitInfoList.get(i).level : level;
                        dev.unitInfoList.get(i).ctl.lightness = level == 0 ? dev.unitInfoList.get(i).ctl.lightness : level;
                        dev.unitInfoList.get(i).hsl.lightness = level == 0 ? dev.unitInfoList.get(i).hsl.lightness : level;
                        dev.unitInfoList.get(i).onoff = level == 0 ? false : true;

                        PlLog.d(TAG, mac + "#" + i + ", setDeviceStatus level " + level);
                    }
                }
            }
                break;

            case 4:
            {
                if (value == null || 6 > value.length)
                {
                    PlLog.d(TAG, "setDeviceStatus len err " + functionId);
                    return false;
                }

                int lightness = Util.byte2short2int(value, 0);
                int temperature = Util.byte2short2int(value, 2);
                int deltaUV = Util.byte2short2int(value, 4);

                for (int i = 0; i < dev.unitInfoList.size(); i++)
                {
                    if (Util.isBitSet(unitmask, i))
                    {
                        // A CTL update also marks the unit's functionId as 4. Lightness 0 keeps
                        // the stored level and lightness but still writes temperature and delta
                        // UV.
                        dev.unitInfoList.get(i).functionId = 4;
                        dev.unitInfoList.get(i).level = lightness == 0 ? dev.unitInfoList.get(i).level : lightness;
                        dev.unitInfoList.get(i).ctl.lightness = lightness == 0 ? dev.unitInfoList.get(i).ctl.lightness : lightness;
                        dev.unitInfoList.get(i).ctl.temperature = temperature;
                        dev.unitInfoList.get(i).ctl.deltaUv = deltaUV;
                        dev.unitInfoList.get(i).onoff = lightness == 0 ? false : true;

                        PlLog.d(TAG, mac + "#" + i + ", setDeviceStatus ctl " + lightness + ", " + temperature);
                    }
                }
            }
            break;

            case 5:
            {
                if (value == null || 6 > value.length)
                {
                    PlLog.d(TAG, "setDeviceStatus len err " + functionId);
                    return false;
                }

                int lightness = Util.byte2short2int(value, 0);
                int hue = Util.byte2short2int(value, 2);
                int saturation = Util.byte2short2int(value, 4);

                for (int i = 0; i < dev.unitInfoList.size(); i++)
                {
                    if (Util.isBitSet(unitmask, i))
                    {
                        // An HSL update marks functionId 5. Hue and saturation are always written,
                        // while lightness 0 keeps the old level and lightness.
                        dev.unitInfoList.get(i).functionId = 5;
                        dev.unitInfoList.get(i).level = lightness == 0 ? dev.unitInfoList.get(i).level : lightness;
                        dev.unitInfoList.get(i).hsl.lightness = lightness == 0 ? dev.unitInfoList.get(i).hsl.lightness : lightness;
                        dev.unitInfoList.get(i).hsl.hue = hue;
                        dev.unitInfoList.get(i).hsl.saturation = saturation;

                        dev.unitInfoList.get(i).onoff = lightness == 0 ? false : true;

                        PlLog.d(TAG, mac + "#" + i + ", setDeviceStatus hsl " + lightness + ", " + hue + ", " + saturation);
                    }
                }
            }
            break;

            default:
                PlLog.d(TAG, "setDeviceStatus unHandled " + functionId);
                break;
        }

        return true;
    }

    /**
     * Example: unit 2 gives 0x0004. Indices 16 to 31 shift past bit 15 and narrow to 0. When the
     * top bit is set, the low 16 bits are taken as the mask, so UNIT_MASK_ALL gives 0xffff.
     */
    public short genUnitMask(int unit)
    {
        short unitmask = 0;

        // high bit set: the value already is a unit mask
        if ((unit & 0x80000000) == 0)
        {
            unitmask |= 1 << unit;
        }
        else
        {
            unitmask = (short)unit;
        }

        return unitmask;
    }


    public void init(boolean isBtEnabled, int power_level){

    }

    public void setDataTransmitByBLE(boolean onbool){
        // false makes isReady succeed without a link and, while a callback is registered, sends
        // every frame built by sendMeshData to onDataGenerated instead of a link.
        commandAllowed = onbool;
        Log.e(TAG, "setDataTransmitByBLE " + onbool);
    }

    public void appLayerRecvData(byte[] data)
    {
        // Passes the bytes straight to MeshCommon.processReceivedData, with null as the second
        // argument.
        MeshCommon.getInstance().processReceivedData(data, null);
    }

    public void setlibClearList(boolean onbool){
        libClearList = onbool;
    }

    public boolean getlibCaclStatus(){
        return libCaclStatus;
    }

    public void setlibCaclStatus(boolean onbool){
        libCaclStatus = onbool;
    }

    public void groupNameManagementEnable(boolean enable)
    {
        // Writes the flag directly on the GroupNameManagement singleton.
        GroupNameManagement.getInstance().group_management_enable = enable;
    }

    public void groupNameManagementClear(String groupname)
    {
        GroupNameManagement.getInstance().clearMeshGroupNameInfo(groupname);
    }

    public void groupNameManagementClear(String groupname, int gid)
    {
        GroupNameManagement.getInstance().clearMeshGroupNameInfo(groupname, gid);
    }

    public GroupNameManagement.MeshGroupNameInfo groupNameManagementGet(String groupname)
    {
        return GroupNameManagement.getInstance().getMeshGroupNameInfo(groupname);
    }

    public boolean API_send_profile_data(byte[] mesh_addr, byte[] data, short length) {
        // length bytes are copied from data, so length must not exceed data.length. With length 10
        // the frame is 16 bytes: 3, address, 0x20, data.
        if (isReady() && mesh_addr != null && !isLengthMismatch(mesh_addr, 4) && data != null) {
            byte[] local_cmd = new byte[length + 6];
            // header: cmd id, mesh address (4), profile marker
            local_cmd[0] = (byte)0x03;
            System.arraycopy(mesh_addr, 0, local_cmd, 1, 4);
            local_cmd[5] = (byte)0x20;
            System.arraycopy(data, 0, local_cmd, 6, length);
            sendMeshData(local_cmd);

            return true;
        }

        Log.e(TAG, "API_send_profile_data fail");
        return false;
    }

    public boolean API_send_btmac_profile_data(byte[] loc_mac, byte[] data, short length) {
        // Thirteen-byte header: 3, broadcast address, 0x14 at 5, target MAC at 6 to 11 and 0x20 at
        // 12. Because byte 5 is 20, sendMeshData appends the sync-delay block in sync mode.
        if (isReady() && loc_mac != null && !isLengthMismatch(loc_mac, 6) && data != null) {
            PlLog.d(TAG, "API_send_btmac_profile_data " + Util.byte2HexStr(loc_mac) + " " + Util.byte2HexStr(data, 0, length));
            byte[] local_cmd = new byte[length + 13];

            // header: cmd id, broadcast address (4), bt mac marker, bt mac (6), profile marker
            local_cmd[0] = (byte)0x03;

            System.arraycopy(broadcast_addr, 0, local_cmd, 1, 4);
            local_cmd[5] = (byte)0x14;
            System.arraycopy(loc_mac, 0, local_cmd, 6, 6);
            local_cmd[12] = (byte)0x20;
            System.arraycopy(data, 0, local_cmd, 13, length);

            sendMeshData(local_cmd);

            return true;
        }

        Log.e(TAG, "API_send_btmac_profile_data fail");
        return false;
    }

    public int getParentVaddr() {
        // Reads own_vAddr as 2-bit levels from the low end. If Util.isBitSet reports bit 1 set, it
        // returns the address with that bit cleared. Otherwise it keeps the levels up to the first
        // empty one and drops the last non-empty level.
        int myVaddr = Util.byte2int(own_vAddr);

        if (Util.isBitSet(myVaddr, 1))
        {
            return Util.clearBit(myVaddr, 1);
        }

        // keep every 2-bit level up to the last non-empty one, minus that last level
        int mask = 0;
        // Example: 0x19, where bit 1 is clear, has levels 1, 2, 1 and then 0. The mask grows 0x3,
        // 0xF, 0x3F and is cut back to 0xF at the empty level, so the result is 0x09.
        for (int i = 0; i < 16; i++)
        {
            int shift = 2*i;
            int row = (myVaddr >> shift) & 0x03;

            if (0 == row)
            {
                mask &= ~(0x03 << (2*(i-1)));
                break;
            }
            else
            {
                mask |= (0x03 << shift);
            }

        }

        return myVaddr & mask;
    }




    /**
     * Both actions share one filter, and the receiver tells them apart by action string.
     */
    private static IntentFilter createBluetoothStateFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        return filter;
    }

    private void checkLocationMode() {
        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        int locationMode;
        try {
            // When LOCATION_MODE is missing, the fallback is 1 if the GPS or network provider is
            // enabled and 0 otherwise.
            locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();

            locationMode = 0;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationMode = 1;
            }
        }

        // The mode is only logged. With a callback registered and no window open, a 300 ms window
        // starts, and changes inside it are not logged.
        if (discoverableStopped && mCallback != null) {
            discoverableStopped = false;
            mHandler.postDelayed(discoverableTimeoutTask, 300);
            PlLog.d(TAG, "gps " + locationMode);
        }
    }

    final void postSyncTimeTask() {
        // Removing first leaves a single pending syncTimeTask, so each call restarts the 5-second
        // countdown rather than adding another.
        mHandler.removeCallbacks(syncTimeTask);
        mHandler.postDelayed(syncTimeTask, 5000);
    }
	}
