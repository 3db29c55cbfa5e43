package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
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
import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.AttributesManagement;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.lib.util.DeviceLog;
import com.ralrirex.connectedmesh.lib.util.FingerPrint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeshService extends Service {
	public final static String MESH_SERVICE_CREATE = "com.example.bluetooth.le.MESH_SERVICE_CREATE";
	public final static String MESH_SERVICE_DESTROY = "com.example.bluetooth.le.MESH_SERVICE_DESTROY";
	public final static String UPDATE_DEVICE_LIST = "com.example.bluetooth.le.UPDATE_DEVICE_LIST";
	public final static String MESHINFO_UPDATE = "com.example.bluetooth.le.MESHINFO_UPDATE";

	public static final String LOCAL_GATT_SERVER_CONNECTED = "com.example.bluetooth.le.LOCAL_GATT_SERVER_CONNECTED";
	public static final String LOCAL_GATT_SERVER_DISCONNECTED = "com.example.bluetooth.le.LOCAL_GATT_SERVER_DISCONNECTED";
	public static final String REMOTE_ADDR = "com.example.bluetooth.le.REMOTE_ADDR";
	public static final String JOIN_MESH_SUCCESS = "com.example.bluetooth.le.JOIN_MESH_SUCCESS";
	private static final String TAG = "MeshService";
	/**
	 * Only the sign bit is set, which is Integer.MIN_VALUE.
	 */
	private static final int INT_MIN_FLAG = 0x80000000;
	/**
	 * Sets the top bit and all 16 low bits.
	 */
	public static final int UNIT_MASK_ALL = 0x8000ffff;
	public static final byte WELCOME = 1;
	public static final byte RESPONSE = 2;

	public static byte[] variablePwd;
	public static final byte CMD = 0x01;
	public static final byte DATA_EVENT = 0x03;
	public static final byte MESH_EVENT = 0x04;
	public static final byte MESH_LOG = 0x08;

	// CMD
	public static final byte GET_PASSWORD = 0x00;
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
	 * Several constants share a value with another family, such as ADV_RESET and GET_DEVICE_INFO
	 * at 0x07, or ADV_NORMAL_SETMESH_E2 and SEND_SEGMENT at 0x21; a value is only meaningful
	 * together with the field or channel it is sent in.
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

	public static final byte GET_LINK = 0x40;
	public static final byte PUBLISH_FINGERPRINT = 0x41;
	public static final byte GET_FINGERPRINT = 0x42;
	public static final byte GET_SIGN_STATUS = 0x30;
	public static final byte SET_MESH_ENCRY = 0x22;
	public static final byte SET_MESH_ENCRY_2 = 0x31;
	public static final byte SEND_SEGMENT = 0x21;
	public static final byte GET_MLIB_VER = 0x24;

	public static final byte MESH_COMMAND_LOG_RSSI_GET = 0x25;
	public static final byte MESH_COMMAND_LOG_RSSI_SET = 0x26;
	public static final byte MESH_COMMAND_LOG_LEVEL_SET = 0x27;
	public static final byte MESH_COMMAND_LOG_LEVEL_GET = 0x28;
	public static final byte MESH_COMMAND_LOG_LEVEL_DATA = 0x29;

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
	public static final byte SEARCH_OUT_OF_RSSI_LIMIT = 0x2C;
	public static final byte CHANNEL_MAC = 20;

    public static final byte ADV_BROADCAST = 0x02;
    public static final byte ADV_SINGLE = 0x01;
    public static final byte ADV_PHONE = 0x05;

    public static final byte BROADCAST_MESHINFO = 0x02;

    public static final byte ADV_CONNECTABLE = (byte)(0x82 & 0xff);
    public static final byte ADV_NORMAL = 0x03;
    public static final byte ADV_NORMAL_SETMESH = 0x04;
	public static final byte ADV_NORMAL_DISCOVERABLE_RAW = 0x23;

	public static final byte PERIPHERAL_LOGIN = 0x19;

    public static final byte CENTRAL_LOGIN = 0x16;

	public static final byte CHANNEL_0 = (byte) 0x20;

    public static final byte MESH_EVENT_SEGMENT_PACKET = 0x04;

	public static final byte MESH_COMMAND_MESH_BUSY = 0x17;
	public static final byte CENTRAL_GET_PWD = (byte) 0x20;

	/**
	 * Values above 0x7F need the byte cast and become negative in Java, so compare them against
	 * bytes, not ints.
	 */
	public static final byte DATA_CHANNEL_UART0 = (byte) 0xA0;
	public static final byte DATA_CHANNEL_UART1 = (byte) 0xA1;
	public static final byte DATA_CHANNEL_PWM = (byte) 0xA2;
	public static final byte DATA_CHANNEL_REMOTE_CMD = (byte) 0x11;
	public static final byte DATA_CHANNEL_REMOTE_RESPONSE = (byte) 0x12;
	public static final byte DATA_CHANNEL_PING_RESPONSE = (byte) 0xFF;
	public static final byte DATA_CHANNEL_PWM_STATUS = (byte) 0xB0;

	public static final byte GET_SYNC_TIME = 0x1A;

	public static final byte SYS_RESOURCE_CHECK = 0x2A;

	/**
	 * Consecutive status codes 0 to 14 passed to onMeshStatusChanged.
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

        public static int device_num = 0;
        public static int join_mode = 0;
        public static int join_state = 0;

        /**
         * Fingerprint progress runs from INIT through GET and WAIT_PING to FINISH, values 0 to 3.
         */
        public static final int FINGER_PRINT_STATE_INIT = 0;
        public static final int FINGER_PRINT_STATE_GET = 1;
        public static final int FINGER_PRINT_STATE_WAIT_PING = 2;
        public static final int FINGER_PRINT_STATE_FINISH = 3;

        public int getFingerPrintState = FINGER_PRINT_STATE_INIT;
        public boolean enableFingerPrint = false;
        private boolean commandAllowed = true;

        /**
         * homeid, pwd and own_vAddr each hold four bytes; broadcast_addr is the four-byte value
         * with every bit set.
         */
        public static byte[] homeid = {0,0,0,0};
        public static byte[] pwd = {0,0,0,0};
        public static long startTime = 0;
        public boolean g_central_joined = false;
	    public static byte[] own_vAddr = {0,0,0,0};
		public static boolean connection_st = false;
		public static final byte[] broadcast_addr = {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};
		public static final byte[] broadcast_mac_addr = {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};
		public static final byte[] exit_cmd = {0x01 ,0x15, 0x55};
		public static boolean flow_control_enable = false;
		public static boolean peripheral_stop_adv_after_welcome = true;
		public static boolean scan_mac_check = false;
		public static boolean libClearList = true;
		public static boolean libCaclStatus = true;
        /**
         * The last four bytes here equal cmdDelayMagicNum; change both together.
         */
        public static byte[] cmdDelay = {0,0,0,0,0,0,0,0,0,0,0,0,0x2A,(byte)0x84,(byte)0xDB,0x32};
        public static long cmdExecTime = 0;
        public static long cmdDelayTime = 0;
        public static long systemBaseTime = 0;
        public static boolean useSyncCmd = false;

        public static byte[] cmdDelayMagicNum = {0x2A,(byte)0x84,(byte)0xDB,0x32};

        private byte pwmStatusChannel = (byte)0xB0;

		//mesh lib ver
        public static String lib_ver = "3.0.19";

		/**
		 * This static instance is built with new, outside the framework, so it has no context and
		 * broadcastUpdate does nothing through it; onCreate replaces it with the service the
		 * system creates.
		 */
		private static MeshService instance = new MeshService();
		public static MeshService getInstance(){
			return instance;
		}
		public static String API_get_ver(){
		    return lib_ver;
		}
		private Context context;
		private BluetoothGattServer gattServer;
        private BluetoothManager bluetoothManager;
		private BluetoothAdapter bluetoothAdapter;
     	/**
     	 * The wrapper locks single calls only; iterating this list still needs a synchronized
     	 * block on it.
     	 */
     	private List<DeviceBean> deviceList = Collections.synchronizedList(new ArrayList<DeviceBean>());
    	public static boolean g_is_add_device = false;
    	public static String  g_add_device_str = "";
    	public static int deviceAddLevel = 0;
    	public static boolean test_logging = false;
    	public static String test_func = "";
    	public static int nearbyRssiLimit = -40;
    	public static boolean need_ask_join_method = false;
	    private Runnable advJoinTimeoutTask = new Runnable() {
    	    @Override
    	    public void run() {
    	    	// Acts only if join_state is still 1 when the timeout fires; any other state means
    	    	// the join has moved on, so the task does nothing.
    	    	if (join_state == 1) {
	    	    	API_scan_connectable_dev(false);
	    	    	MeshService.join_mode = 1;
	    	    	//config mac addr
		    	    byte[] adv_data = new byte[10];
		    	    System.arraycopy(MeshService.homeid,0,adv_data,0,4);
		    	    // The ten advertised bytes are the homeid in 0-3 and six bytes of the
		    	    // converted btMac, taken from its second byte on, in 4-9; the converted array
		    	    // needs at least seven bytes or arraycopy throws IndexOutOfBoundsException.
		    	    System.arraycopy(Util.hexStringToBytes(btMac), 1,adv_data,4,6);
	    	    	MeshCommon.getInstance().stopAdvertise();
	    	    	// The 100 ms pause separates stopping the old advertisement from starting the
	    	    	// ADV_PHONE one.
	    	    	Util.sleep(100);

    	    	    if (mCallback != null) {
					    mCallback.onMeshStatusChanged(MeshStatusPeripheral, "");
    	    	    }

	    	    	MeshCommon.getInstance().startAdvertise(adv_data,ADV_PHONE);
    	    	    PlLog.d(TAG,"timeout adv join: "+join_state);
    	    	}
    	    }
    	};
    	private Runnable centralJoinTask = new Runnable() {
    		@Override
    		public void run() {
    			API_central_join_mesh();
    		}
    	};
    	private Runnable peripheralJoinTask = new Runnable() {
    		@Override
    		public void run() {
    			API_peripheral_join_mesh();
    		}
    	};
    	private Runnable autoJoinTask = new Runnable() {
    		@Override
    		public void run() {
    			API_auto_join_mesh();
    		}
    	};

    	private Runnable homeidShareTimeoutTask = new Runnable() {
    		@Override
    		public void run() {
    			// Reports the share as failed with result code 1, ends the share scan and stops
    			// the homeid advertisement.
    			MeshService.getInstance().mCallback.onHomeidShareSendResult("", 1);
		        scanShareHomeIdResult(false,false);

				MeshCommon.getInstance().stopAdvertise();
				PlLog.d(TAG ,"API_adv_homeid timeout");
    		}
    	};

        /**
         * Handler() binds to the looper of the thread that constructs this object and throws if
         * that thread has none.
         */
        public Handler mHandler = new Handler();
        private boolean discoverableStopped = true;
        private Runnable discoverableTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // Only sets the flag; advertising is stopped by discoverableStopTask.
                    discoverableStopped = true;
                    PlLog.d(TAG, "discoverableControl stop");
                }
            };

		private Runnable discoverableStopTask = new Runnable() {
				@Override
				public void run() {
					MeshCommon.getInstance().stopAdvertise();
					PlLog.d(TAG ,"discoverableControl stop");
				}
			};

        private byte discoverableSequence = 0;

	public List<Byte> type_list = new ArrayList<Byte>();

	public void broadcastUpdate(final String action,String txt) {
		// The extra is stored under the action string itself, so receivers read it with the same
		// key as the action.
		Intent intent = new Intent(action);
		intent.putExtra(action, txt);
		// Does nothing until onCreate has set the context.
		if(context!=null)
			context.sendBroadcast(intent);
	}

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
	public String btMac;

	/**
	 * Bind
	 */
	@Override
	public IBinder onBind(Intent intent) {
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
		super.onCreate();
		context = this;
		instance = this;
		SharedPreferences sp = getSharedPreferences("mesh_lib", MODE_PRIVATE);
		MeshService.connection_st = false;
		// Must run before the join_method check below, which reads the value this loads.
		MeshJoinMethod.getInstance().init(sp);
		bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		this.bluetoothAdapter = bluetoothManager.getAdapter();

		btMac = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), "bluetooth_address");
		if (btMac == null) {
			// Fallback when the secure setting gives no address: a colon-separated string whose
			// first field is always 01 and whose other five fields are the current month, day,
			// hour, minute and second.
			btMac = (DateFormat.format("01:MM:dd:hh:mm:ss", new java.util.Date()).toString());
		}

		MeshCommon.getInstance().setBluetoothAdapter(bluetoothAdapter);
		PlMeshPeripheral.getInstance().init();
		PlMeshCentral.getInstance().init(this);

        GroupNameManagement.getInstance().init(this);
        AttributesManagement.getInstance().init(this);
        FingerPrint.getInstance().init(this);

    		// Returns null when no GATT server can be opened; the service then runs without the
    		// peripheral GATT setup below.
    		gattServer = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).openGattServer(this, PlMeshPeripheral.getInstance());
    		if (gattServer != null) {
    		// Clears any services left on the server before setupGattServer adds its own, so they
    		// are not registered twice.
    		gattServer.clearServices();	
    	PlMeshPeripheral.getInstance().setupGattServer(gattServer);
    	PlMeshPeripheral.getInstance().logConnectedDevices(bluetoothManager);
					// Only when join_method is 1 are the flagged devices disconnected.
					if(MeshJoinMethod.join_method==1){
						PlMeshPeripheral.getInstance().disconnectFlaggedDevices(bluetoothManager);
					}
    		}
		PlLog.d(TAG, "MeshService  "+lib_ver+", mac:" + btMac);
		broadcastUpdate(MESH_SERVICE_CREATE, "");
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bluetoothStateReceiver, intentFilter);

		DeviceLog.init();
        	TestLog.init();
	}
	@Override
	public void onDestroy() {

		// Scanning stops before the GATT server closes.
		PlMeshCentral.getInstance().setScanEnabled(false, 0);
		if (gattServer != null) {
			gattServer.close();
		}

		broadcastUpdate(MESH_SERVICE_DESTROY, "");
		PlLog.d(TAG, "=== MeshService onDestroy()");
		// Removing exitTask keeps it from firing after the service is gone.
		mHandler.removeCallbacks(exitTask);
		unregisterReceiver(bluetoothStateReceiver);
		super.onDestroy();
	}

	// Requests the device sync time while the mesh is connected
	private Runnable exitTask = new Runnable() {
		@Override
		public void run() {
			if(MeshService.connection_st)
				apiGetSyncTime();
		}
	};

	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Defaults to 0, which matches no case, but the callback below is still told about it.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				switch (state) {
					case BluetoothAdapter.STATE_OFF: 
						PlLog.e(TAG, "BT STATE_OFF");
						// With the adapter off, the device list is emptied and the connection is
						// marked down.
						MeshService.getInstance().API_get_list().clear();
            MeshService.connection_st = false;
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:  
                        // Scanning is stopped while the adapter is still going down, before it
                        // reaches STATE_OFF.
                        PlMeshCentral.getInstance().setScanEnabled(false, 0);
						PlLog.e(TAG, "BT STATE_TURNING_OFF");
						break;
					case BluetoothAdapter.STATE_ON:
						PlLog.e(TAG, "BT STATE_ON");
						// Reruns the whole of onCreate each time the adapter turns on, so every
						// step there, including receiver registration and GATT server setup,
						// repeats once per Bluetooth on.
						onCreate();
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						PlLog.e(TAG, "BT STATE_TURNING_ON");
						break;
	    		}
	    		if (mCallback != null) {
	    			mCallback.onBluetoothAdapterChanged(state);
	    		}
			} else if (LocationManager.MODE_CHANGED_ACTION.equals(action)) {
				checkLocationMode();
			}
		}
	};

	// True when the buffer does not have the expected length
	private static boolean isLengthMismatch(byte[] data, int expectedLength) {
		return data.length != expectedLength;
	}
	}
