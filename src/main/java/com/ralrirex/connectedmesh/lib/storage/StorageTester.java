/*
 * Developer helpers that drive the storage layer through the StorageManager singleton. Some write
 * phony records, broadcasts or low-power device entries, one logs the stored state for an address,
 * and one starts the ping check. They keep no state of their own, so they can run in any order.
 */
package com.ralrirex.connectedmesh.lib.storage;

import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.List;

/**
 * @brief   Developer Tests for Storage
 */
public final class StorageTester {
	private final static String TAG = "StorageTest";

	/**
	 * Eager singleton, created when the class loads.
	 */
	private static StorageTester instance = new StorageTester();
	private static StorageTester getInstance()
	{
		return instance;
	}

	/**
	 * Logs one line per entry as "label [id] name"; an empty list logs nothing.
	 */
	private static void printDevices(String label, List<StorageManager.NamedEntry> list)
	{
		for (int i=0; i<list.size(); i++)
		{
			PlLog.d(TAG, label
					+ " [" + list.get(i).id + "] "
					+ list.get(i).name
			);
		}
	}

	/**
	 * Logs the list size first, then one line per entry with its index, label, address, flags and
	 * name.
	 */
	private static void printLowPowerDevices(String label, List<StorageManager.DeviceEntry> list)
	{
		PlLog.d(TAG, "printLowpowerDevices "+list.size());
		for (int i=0; i<list.size(); i++)
		{
			PlLog.d(TAG, i+", " + label
					+ " [" + list.get(i).address + "] "
					+ list.get(i).flags + ", "
					+ list.get(i).name
					+ "");
		}
	}

	/**
	 * Dump local database contents to log
	 */
	private void dumpState(String addrHex)
	{
		// Reads each stored category in a fixed order and logs it. The theme, name, unit-name,
		// key-byte and group queries take addrHex; the device-name, local-name and device-list
		// queries do not.
		int theme = StorageManager.getInstance().getTheme();
		int themeFlag = StorageManager.getInstance().getThemeFlag();
		PlLog.d(TAG, "theme "+theme+", meshType: "+themeFlag);

		String name = StorageManager.getInstance().getStringValue(addrHex);
		PlLog.d(TAG, "device name "+name);

		List<StorageManager.NamedEntry> unitNameList = StorageManager.getInstance().getNameList(addrHex);
		printDevices("unitNames", unitNameList);

		byte[] groupIds = StorageManager.getInstance().getKeyBytes(addrHex);
		// The raw bytes are logged as hex text through Util.byte2HexStr.
		PlLog.d(TAG, "SwGroups " + Util.byte2HexStr(groupIds));

		List<StorageManager.NamedEntry> swBtnList = StorageManager.getInstance().getGroupList(addrHex);
		printDevices("SwBtnName", swBtnList);

		List<StorageManager.NamedEntry> groupNameList = StorageManager.getInstance().getDeviceNames();
		printDevices("groupNames", groupNameList);

		List<StorageManager.NamedEntry> sceneNameList = StorageManager.getInstance().getLocalNames();
		printDevices("sceneNames", sceneNameList);

		List<StorageManager.DeviceEntry> lowPowerDevices = StorageManager.getInstance().getDeviceList();
		PlLog.d(TAG, "lowpower "+lowPowerDevices.size());
		printLowPowerDevices("lowPowerDevices", lowPowerDevices);
	}

	/** Construct phony data packet
	 */
	private static void sendPayload(byte[] vaddr, String address)
	{
		StorageManager.getInstance().storeRecord(
				vaddr,
				address,
				0, 0,
				(byte) -128,
				Util.toUtf8("123"),
				true
	    );
	}

	/** Send a phony broadcast record
	 *
	 * @param add selects the operation: set (-128) when true, delete (-127) otherwise
	 */
	private static void sendGroupTest(boolean add)
	{
		// The bound is inclusive and equals the start, so the body runs exactly once: one
		// broadcast, then Util.sleep(300). Raising the bound repeats the same payload with the
		// pause between sends.
		for (int i = 0; i <= 0; i++)
		{
			StorageManager.getInstance().storeBroadcast(
					add ? (byte) -128 : (byte) -127,
					(byte) 0,
					Util.toUtf8("组测试示例集团0")
			);

			Util.sleep(300);
		}
	}

	/** Construct phony data for a low power device
	 *
	 */
	private static void sendLowPowerDevice(boolean add)
	{
		// Every field is a fixed literal, so repeated calls send an identical device record. Only
		// the leading op byte changes with add.
		String    addrHex = "F0:AC:D7:11:22:33";
		short group       = 0x0001;
		byte  level       = 0x02;
		byte  zone        = 0x03;

		short major    = 0x04;
		short minor    = 0x05;
		byte  vid      = 0x06;


		StorageManager.getInstance().setLowpowerDevice(
				add ?  (byte) -128 : (byte) -127,
						addrHex, group, level, zone, major, minor, vid, Util.toUtf8("低功耗")
		);
	}

	private static void startTest()
	{
		StoragePingCheck.getInstance().start();
	}

	private void sendData(byte[] vaddr, String address)
	{
		// Makes the same storeRecord call as sendPayload, but from an instance method.
		StorageManager.getInstance().storeRecord(
				vaddr,
				address,
				0, 0,
				(byte) -128,
				Util.toUtf8("123"),
				true
		);
	}
}
