package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.FingerPrint;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import java.util.Arrays;

public class MeshService extends Service {
	private static final String TAG;

	public MeshCallback mCallback = null;

	//GATT管理类的实例对象
	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter bluetoothAdapter = null;

	public boolean g_central_joined = false;

	//连接的设备数
	public static int device_num;
	//是否允许采用非堆叠块发送
	public static boolean flow_control_enable;

	//加网状态
	public static int join_state;

	//当前连接的加网角色：0-中心，1-外设
	public static int join_mode;

	// 加网homeid 4Byte
	public static byte[] homeid;
	// 加网pwd 4Byte
	public static byte[] pwd;

	// 密码
	public static byte[] variablePwd;

	private byte pwmStatusChannel = (byte) 0xB0;

	// 是否已连接
	public static boolean connection_st;

	// fingerPrint 状态
	public int getFingerPrintState = 0;

	// 静态广播包地址
	public static final byte[] broadcast_mac_addr;

	// 本机的蓝牙MAC地址
	public String btMac;

	public Handler mHandler = new Handler();

	// 同步命令延时相关参数
	public static boolean useSyncCmd;
	public static byte[] cmdDelay;
	public static long cmdExecTime;
	public static long cmdDelayTime;
	public static long systemBaseTime;

	public static boolean need_ask_join_method;

	private boolean commandAllowed = true; //中心角色允许发送命令

	/**
	 * 发送buf的Mesh消息
	 * @param buf 待发送的Mesh消息
	 */
	private void sendMeshData(byte[] buf) {
		if ((null == buf) || 0 == buf.length) return;

		// While commands are not allowed, the buffer goes to the callback instead of the link, and
		// no delay is appended.
		if (!commandAllowed && null != mCallback) {
			mCallback.onDataGenerated(buf);
			return;
		}

		if (useSyncCmd && cmdExecTime > 0) {
			// Only commands with first byte 3, at least 6 bytes, and byte 5 equal to 20 or in
			// 32..63 get the sync delay appended. Every other buffer is sent unchanged.
			if (3 == buf[0] && (6 <= buf.length) && ((20 == buf[5]) || ((32 <= buf[5]) && (63 >= buf[5])))) { //需要附加同步延时的命令
				long now;

				// The target time is the time elapsed since systemBaseTime plus cmdExecTime. It is
				// cut to an int when it is written into cmdDelay.
				now = System.currentTimeMillis() - systemBaseTime + cmdExecTime;

				//延时以cmdDelayTime延时优先，无信息时以经验值延时
				if (0 == cmdDelayTime) {
					// With no explicit delay, allow 4 ms per connected device. For example, 10
					// devices add 40 ms.
					now += (device_num << 2);//延时，根据连接的设备数，延时参考值：节点数 << 2，经验值
				} else {
					now += cmdDelayTime;
				}

				//填充延时数据
				Util.int2byte((int) now, cmdDelay, 0);

				//重新定义buf
				byte[] delay_buf = new byte[buf.length + 16];
				System.arraycopy(buf, 0, delay_buf, 0, buf.length);
				// cmdDelay must hold at least 16 bytes. Only its leading int is rewritten here,
				// and the rest is copied as it stands. A 10-byte command becomes 26 bytes.
				System.arraycopy(cmdDelay, 0, delay_buf, buf.length, 16);

				PlLog.d(TAG, "" + join_mode + " " + (null != PlMeshPeripheral.connectedPeer ? PlMeshPeripheral.connectedPeer.securityMode : "") + ", " + now + " mesh_send_data " + Util.byte2HexStr_haspace(delay_buf));

				//取代buf
				buf = delay_buf;
			} else {
				PlLog.d(TAG, "" + join_mode + " " + (null != PlMeshPeripheral.connectedPeer ? PlMeshPeripheral.connectedPeer.securityMode : "") + ", mesh_send_data " + Util.byte2HexStr_haspace(buf));
			}
		} else {
			PlLog.d(TAG, "" + join_mode + " " + (null != PlMeshPeripheral.connectedPeer ? PlMeshPeripheral.connectedPeer.securityMode : "") + ", mesh_send_data " + Util.byte2HexStr_haspace(buf));
		}

		// join_mode 0 sends through the central, 1 through the peripheral. Any other value sends
		// nothing.
		if (0 == join_mode) {
			if (PlMeshCentral.deviceSecurity) {
				PlMeshCentral.getInstance().sendEncrypted(buf);
			} else {
				PlMeshCentral.getInstance().sendRaw(buf);
			}
		} else if (1 == join_mode) {
			if (null != PlMeshPeripheral.connectedPeer && 1 == PlMeshPeripheral.connectedPeer.securityMode) {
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
		// device_id must decode to at least 6 bytes, and scanbuf must hold at least 13 bytes when
		// a prefix matches. The result is null when there is no match.
		byte[] addr = Util.hexStringToBytesInv(device_id);

		if (((byte) 0x69 == addr[3] && (byte) 0x95 == addr[4] && (byte) 0x00 == addr[5])
				|| ((byte) 0xd7 == addr[3] && (byte) 0xac == addr[4] && (byte) 0xf0 == addr[5])) { //厂商地址前缀匹配

			// The marker byte searched for depends on flow_control_enable, so both sides must
			// agree on that flag.
			byte CIM_Platform = (flow_control_enable ? (byte) 0xc1 : (byte) 0xc0);

			for (int i = 0; i < 7; i++) {
				if ((scanbuf[i] == CIM_Platform) && (scanbuf[i + 1] == (byte) 0xff) && ((scanbuf[i + 2] == (byte) 0x82) || (scanbuf[i + 2] == (byte) 0x01) || (scanbuf[i + 2] == (byte) 0x02))) {
					byte[] id_org = new byte[4];
					id_org[0] = scanbuf[i + 3];
					id_org[1] = scanbuf[i + 4];
					id_org[2] = scanbuf[i + 5];
					id_org[3] = scanbuf[i + 6];
					// The four bytes after the marker are returned as a decimal string of their
					// int value.
					return String.valueOf(Util.byte2int(id_org));
				}
			}
		}

		return null;
	}

	public boolean API_set_mesh_info(byte[] homeid_from_mesh_scan, byte[] pwd_from_mesh_scan, byte channel) {
		// Both arrays must be exactly 4 bytes. They are copied into the static homeid and pwd
		// arrays, which must already exist.
		if (isLengthMismatch(homeid_from_mesh_scan, 4) || isLengthMismatch(pwd_from_mesh_scan, 4)) {
			return false;
		}

		PlLog.d(TAG, "API_set_mesh_info homeid:" + Util.byte2HexStr(homeid_from_mesh_scan) + ", pwd:***" + ", rssi:" + channel);

		System.arraycopy(homeid_from_mesh_scan, 0, homeid, 0, 4);

		//设置状态标示
		System.arraycopy(pwd_from_mesh_scan, 0, pwd, 0, 4);
		pwmStatusChannel = channel;

		// A fixed password and a variable password are exclusive. Setting one clears the other.
		variablePwd = null;

		g_central_joined = false;

		MeshCommon.getInstance().setHomeidPassword(homeid, pwd);

		GroupNameManagement.getInstance().initMeshGroupNameInfo(Util.byte2HexStr(homeid));

		FingerPrint.getInstance().loadFingerPrint(Util.byte2HexStr(homeid));

		return true;
	}

	public boolean apiSetVariablePwdMeshInfo(byte[] homeid_from_mesh_scan, byte[] varient_pwd_from_mesh_scan, byte channel) {
		if (isLengthMismatch(homeid_from_mesh_scan, 4)) {
			return false;
		}

		// Any length from 4 bytes up is accepted here, but genRemoteBeaconMeshSetDataLongPwd works
		// only with 8.
		if (varient_pwd_from_mesh_scan == null || varient_pwd_from_mesh_scan.length < 4) { // 密码为空的情况。
			return false;
		}

		PlLog.d(TAG, "API_set_mesh_info homeid:" + Util.byte2HexStr(homeid_from_mesh_scan) + ", pwd:***" + ", rssi:" + channel);

		System.arraycopy(homeid_from_mesh_scan, 0, homeid, 0, 4);

		//设置状态标示
		variablePwd = new byte[varient_pwd_from_mesh_scan.length];
		System.arraycopy(varient_pwd_from_mesh_scan, 0, variablePwd, 0, varient_pwd_from_mesh_scan.length);
		pwmStatusChannel = channel;

		// pwd is zeroed so that API_get_mesh_info and the 4-byte set-data builders see no stale
		// fixed password.
		pwd[0] = 0;
		pwd[1] = 0;
		pwd[2] = 0;
		pwd[3] = 0;

		g_central_joined = false;

		MeshCommon.getInstance().setHomeidVariablePassword(homeid, variablePwd, variablePwd.length);

		GroupNameManagement.getInstance().initMeshGroupNameInfo(Util.byte2HexStr(homeid));

		FingerPrint.getInstance().loadFingerPrint(Util.byte2HexStr(homeid));

		return true;
	}

	public byte[] API_get_mesh_info() {

		byte[] buf = new byte[8];

		System.arraycopy(homeid, 0, buf, 0, 4);
		System.arraycopy(pwd, 0, buf, 4, 4);

		return buf;
	}

	public void API_create_mesh() {
		// The layout is homeid(4), pwd(4), then the channel byte.
		byte[] buf = new byte[9];

		System.arraycopy(homeid, 0, buf, 0, 4);
		System.arraycopy(pwd, 0, buf, 4, 4);
		buf[8] = pwmStatusChannel;

		MeshCommon.getInstance().startAdvertise(buf, (byte) 13);

		PlLog.d(TAG, "API_create_mesh");
	}

	/**
	 * The output is 11 bytes: 8 bytes produced by genCreateData, the channel at 8, and a sum of
	 * the plain homeid and pwd bytes at 9..10. The sum is at most 8 * 255 = 2040.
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

		for (int i = 0; i < 8; i++)
			crc_value += (buf[i] & 0xff);

		Util.short2byte(crc_value, mesh_set_data, 9);

		return mesh_set_data;
	}

	public byte[] genMeshSetDataNoSecurity() {
		// The layout is homeid(4), pwd(4), then 4 bytes from the fixed default.
		byte[] data = new byte[12];

		System.arraycopy(homeid, 0, data, 0, 4);
		System.arraycopy(pwd, 0, data, 4, 4);

		final byte[] dataDefaultPwd = Util.hexStringToBytes("00000000");

		System.arraycopy(dataDefaultPwd, 0, data, 8, 4);

		return data;
	}

	public byte[] genRemoteBeaconMeshSetData(byte[] ownerBtMac) {
		byte[] adv_data = null;

		byte[] data = genMeshSetData();
		if (null == data) {
			return null;
		}

		// The AD length byte counts everything after itself. With 11 set-data bytes and a 6-byte
		// MAC, the array is 24 bytes and the length byte is 23.
		adv_data = new byte[data.length + 7 + (null == ownerBtMac ? 0 : ownerBtMac.length)];

		adv_data[0] = (byte) (data.length + 6 + (null == ownerBtMac ? 0 : ownerBtMac.length));
		adv_data[1] = (byte) 0xff;
		Util.short2byte((short) 0x05B9, adv_data, 2);
		Util.short2byte((short) 0xffc0, adv_data, 4);
		adv_data[6] = 0x21;

		System.arraycopy(data, 0, adv_data, 7, data.length);

		if (null != ownerBtMac) {
			System.arraycopy(ownerBtMac, 0, adv_data, data.length + 7, ownerBtMac.length);
		}

		PlLog.w(TAG, "genRemoteBeaconMeshSetData " + Util.byte2HexStr(adv_data));

		return adv_data;
	}

	public byte[] genRemoteBeaconMeshSetDataLongPwd() {
		byte[] data = new byte[31];
		byte[] data_temp = new byte[16];

		// The long-password beacon needs exactly 8 password bytes. homeid(4) + pwd(8) + channel(1)
		// + checksum(2) fill 15 of the 16 temp bytes, which are encrypted as two 8-byte halves.
		if (null == variablePwd || 8 != variablePwd.length) {
			return null;
		}

		// 31 bytes is the legacy BLE advertising limit. The length byte 0x1e counts the 30 bytes
		// after it.
		data[0] = 0x1e;
		data[1] = (byte) 0xff;
		Util.short2byte((short) 0x05B9, data, 2);
		Util.short2byte((short) 0xffc0, data, 4);
		data[6] = 0x23;

		//命令包广播地址
		System.arraycopy(broadcast_mac_addr, 0, data, 7, 6);

		//固定minor 0x8e2a
		Util.short2byte((short) (0x8e2a), data, 13);

		System.arraycopy(homeid, 0, data_temp, 0, 4);
		System.arraycopy(variablePwd, 0, data_temp, 4, variablePwd.length);

		data_temp[12] = pwmStatusChannel;

		short crc_value = 0;
		// This is a plain 16-bit sum of 13 unsigned bytes. The maximum is 13 * 255 = 3315, so it
		// cannot overflow.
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

	public void API_create_mesh_encry() {
		// 进行配网数据的加密处理
		byte[] data = genMeshSetData();

		if (null == data) return;

		PlLog.w(TAG, "encry adv create mesh:" + Util.byte2HexStr(data));

		MeshCommon.getInstance().startAdvertise(data, (byte) 33);
	}

	public byte[] genMeshSetData(short vendor_id, short dev_id) {
		byte buf[] = new byte[8];
		byte[] mesh_set_data = new byte[11];
		short crc_value = 0;

		// The masks stop a negative short from sign-extending. For vendor 0x1234 and dev 0x0001,
		// cidpid is 0x00011234.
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

	public void API_create_mesh_encry(short vendor_id, short dev_id) {
		// 进行配网数据的加密处理
		byte[] data = genMeshSetData(vendor_id, dev_id);

		if (null == data) return;

		PlLog.w(TAG, "encry adv create mesh:" + Util.byte2HexStr(data));

		MeshCommon.getInstance().startAdvertise(data, (byte) 36);
	}

	public void API_create_mesh_with_groupAdd(int groupID) {
		// 进行配网数据的加密处理
		byte[] data_setmesh = genMeshSetData();

		if (null == data_setmesh || 11 != data_setmesh.length) {
			PlLog.e(TAG, "genMeshSetData fail " + (null == data_setmesh ? "null" : data_setmesh.length));
			return;
		}

		// The layout is 11 set-data bytes, a fixed 2-byte value, the group, then 0xffff. Only the
		// low 8 bits of groupID are kept, so 300 becomes 44.
		byte[] data = new byte[16];
		System.arraycopy(data_setmesh, 0, data, 0, 11);

		Util.short2byte((short) 0x0017, data, 11);
		data[13] = (byte) groupID;
		Util.short2byte((short) 0xffff, data, 14);


		PlLog.w(TAG, "encry adv create mesh with_groupAdd" + groupID + Util.byte2HexStr(data));

		MeshCommon.getInstance().startAdvertise(data, (byte) 33);
	}

	//发送定时关闭广播，按键关闭处理等参数
	private byte discoverableSequence = 0;

	public void clearDiscoverableControlTimeout() {
		mHandler.removeCallbacks(discoverableStopTask);
	}

	public void discoverableControl(byte[] macaddr, short cid_pid, byte[] data) {
		// macaddr needs 6 bytes and data must be non-null. The layout is mac(6), sequence(1),
		// cid_pid(2), then the data.
		byte[] buf = new byte[9 + data.length];

		System.arraycopy(macaddr, 0, buf, 0, 6); //中心角色要把对端放到mac地址
		// The sequence byte wraps through the signed range, and 0xff is never put in a packet.
		buf[6] = (discoverableSequence++);
		if ((byte) 0xff == discoverableSequence) discoverableSequence = (byte) 0xfe;
		Util.short2byte(cid_pid, buf, 7);
		System.arraycopy(data, 0, buf, 9, data.length);

		// Cancel the pending stop before posting a new one, so an earlier 1 s timer cannot end
		// this advert early.
		clearDiscoverableControlTimeout();

		MeshCommon.getInstance().stopAdvertise();
		mHandler.postDelayed(discoverableStopTask, 1000);

		MeshCommon.getInstance().startAdvertise(buf, (byte) 35);
		PlLog.d(TAG, "discoverableControl " + Util.byte2HexStr(buf));
	}

	public static boolean g_is_add_device;
	public static String g_add_device_str;
	public static int deviceAddLevel; //rgb灯加人的方式：0-加device，1-加group，2-不加远程，仅本地

	/**
	 * getRemoteDevice throws on a malformed MAC string.
	 */
	public void API_add_device(String btMac) {
		//adapter,判空 可能会报空指针异常
		if (null == bluetoothAdapter) {
			PlLog.e(TAG, "API_add_device fail, adapter null");
			return;
		}

		g_is_add_device = true;
		g_add_device_str = btMac;

		deviceAddLevel = 0;
		//连接设备
		API_central_connect_dev(bluetoothAdapter.getRemoteDevice(g_add_device_str));
	}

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

	public void apiChooseOob(int actions, int outputSize, int inputSize, byte[] outputAction) {
		// Actions 0 and 2 carry no output action. Any other action without outputAction is
		// silently ignored.
		if (0 == actions || 2 == actions) {
			MeshCommon.getInstance().provisionSetOOb(actions, outputSize, inputSize, null, 0);
			return;
		}

		if (null == outputAction)
			return;

		MeshCommon.getInstance().provisionSetOOb(actions, outputSize, inputSize, outputAction, outputAction.length);
	}

	public void apiSetOob(byte[] oob) {
		PlLog.d(TAG, "apiSetOob ***");
		// oob must be non-null.
		MeshCommon.getInstance().provisionOobInput(oob, oob.length);
	}

	public void API_exit_create_mesh() {
		MeshCommon.getInstance().stopAdvertise();
	}

	public void clear_central_join_timeout() {
		mHandler.removeCallbacks(advJoinTimeoutTask);
	}

	public int API_join_mesh_method_detect() {
		PlLog.e(TAG, "API_join_mesh_method_detect enter  " + MeshJoinMethod.getInstance().getJoinCheckType());

		// If connected, leave the mesh first and delay detection by 500 ms.
		if (connection_st) {
			libExitMesh();
			MeshJoinMethod.getInstance().joinMeshMethodDetectStart(500);
		} else {
			MeshJoinMethod.getInstance().joinMeshMethodDetectStart(0);
		}

		return Util.PL_OK;
	}

	public int API_auto_join_mesh() {
		// An unknown method (0) is handled as central and flags that the method must be asked for.
		// Values other than 0, 1 and 2 return PL_INTERNAL_ERR.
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

	private Runnable autoJoinTask;

	public void API_auto_rejoin_mesh() {
		PlLog.w(TAG, "API_auto_rejoin_mesh");
		mHandler.removeCallbacks(autoJoinTask);

		// Drop any queued rejoin first so only one runs. A connected session is left first and
		// rejoined after 300 ms.
		if (connection_st) {
			libExitMesh();
			mHandler.postDelayed(autoJoinTask, 300);
		} else {
			API_auto_join_mesh();
		}
	}

	/**
	 * level is ignored.
	 */
	public int API_join_mesh(int level) { //忽略level信息
		return API_central_join_mesh();
	}

	public int API_central_join_mesh() {
		PlLog.w(TAG, "API_central_join_mesh " + connection_st);
		g_is_add_device = false;

		if (!connection_st) {
			if (null != mCallback) {
				mCallback.onMeshStatusChanged(13, "");
			}

			join_state = 1;
			API_scan_connectable_dev(true);

			// This only cancels the timeout, whereas API_join_mesh re-arms it.
			mHandler.removeCallbacks(advJoinTimeoutTask);

			if (null != mCallback) {
				mCallback.onMeshStatusChanged(0, "");
			}

			getFingerPrintState = 0;
		} else {
			return Util.PL_BT_ALREADY_CONNECTED;
		}

		return Util.PL_OK;
	}

	public static boolean peripheral_stop_adv_after_welcome;

	public int API_peripheral_join_mesh() {
		PlLog.w(TAG, "API_peripheral_join_mesh " + connection_st);
		g_is_add_device = false;

		if (!connection_st) {
			PlMeshPeripheral.getInstance().logConnectedDevices(bluetoothManager);

			if (null != mCallback)
				mCallback.onMeshStatusChanged(13, "");

			PlMeshPeripheral.getInstance().init();

			join_mode = 1; //外设
			// The peripheral advert is homeid(4) + own MAC(6). btMac must decode to 6 bytes.
			byte[] buf = new byte[10];

			System.arraycopy(homeid, 0, buf, 0, 4);
			byte[] mymacaddr = Util.hexStringToBytes(btMac);
			System.arraycopy(mymacaddr, 0, buf, 4, 6);

			// The stop, then a 100 ms blocking wait, comes before the new advert starts.
			MeshCommon.getInstance().stopAdvertise();
			Util.sleep(100);
			MeshCommon.getInstance().startAdvertise(buf, (byte) 5);

			if (null != mCallback) {
				mCallback.onMeshStatusChanged(11, "");
			}

			getInstance();
			PlLog.d(TAG, "API_peripheral_join_mesh: " + join_state);

			getFingerPrintState = 0;
		} else {
			PlLog.d(TAG, "API_peripheral_join_mesh fail, connected");
			return Util.PL_BT_ALREADY_CONNECTED;
		}

		return Util.PL_OK;
	}

	private Runnable peripheralJoinTask;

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

	private Runnable centralJoinTask;

	/**
	 * This exits even when not connected, then rejoins after 300 ms.
	 */
	public void API_rejoin_mesh() {
		PlLog.w(TAG, "API_rejoin_mesh");
		libExitMesh();

		mHandler.removeCallbacks(centralJoinTask);
		mHandler.postDelayed(centralJoinTask, 300);
	}

	public int API_join_mesh() {
		PlLog.w(TAG, "API_join_mesh " + connection_st);
		g_is_add_device = false;

		if (!connection_st) {
			// The timeout is 8000 ms when g_central_joined is set, otherwise 3000 ms. Setting mesh
			// info clears the flag.
			int timeout = (g_central_joined ? 8000 : 3000);

			PlLog.d(TAG, "API_join_mesh " + timeout);

			join_state = 1;
			if (null != mCallback)
				mCallback.onMeshStatusChanged(0, "");

			API_scan_connectable_dev(true);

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

	private Runnable advJoinTimeoutTask;

	//定时停止advertise
	private Runnable discoverableStopTask = new Runnable() {
		@Override
		public final void run() {
			MeshCommon.getInstance().stopAdvertise();
			PlLog.d(TAG, "discoverableControl stop");
		}
	};
}
