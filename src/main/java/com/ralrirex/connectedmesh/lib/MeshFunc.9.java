package com.ralrirex.connectedmesh.lib;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.MeshStatusHandler;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.UploadStatus;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MeshFunc {
	
    public String timeStamp2Date(long timestapm) {
        long time = timestapm*1000;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(time);
        String dateStr = sdf.format(date);
        return dateStr;
    } 
    
    public void oneCmdMultiDevicesHandler(byte[] srcData, boolean fromDirect)
    {
    	final int CONTROL_MODE_TLV_TYPE_SRC = 0;
    	final int CONTROL_MODE_TLV_TYPE_DSTS = 2;
    	final int CONTROL_MODE_TLV_TYPE_DSTG = 3;	
    	final int CONTROL_MODE_TLV_TYPE_DSTCHAN = 8;
    	 
    	int pos = 0, tlvLen;
    	byte[] temp;
    	PacketSource packetSrc = new PacketSource();

    	PlLog.d("MeshFunc", "oneCmdMultiDevicesHandler " + Util.byte2HexStr(srcData));

    	// parse source address
    	if (srcData.length < 2)
    	{
    		PlLog.d("MeshFunc", "CONTROL_MODE_TLV_TYPE_SRC err len " + srcData.length);
    		return;
    	}
    	temp = srcData;
    	tlvLen = (0x00FF & temp[pos++]);
    	
    	if (srcData[pos] != CONTROL_MODE_TLV_TYPE_SRC || 3 > tlvLen || tlvLen - 3 > packetSrc.addr.length || (srcData.length - 1) < tlvLen)
    	{
    		PlLog.d("MeshFunc", "CONTROL_MODE_TLV_TYPE_SRC err type " + (int)srcData[pos] + ", len " + (int)tlvLen);
    		return;
    	}
    	
    	pos++;
        
    	packetSrc.unit = srcData[pos++];
    	packetSrc.addrType = srcData[pos++]; 
    	int i = 0;
    	while(i < tlvLen - 3)
    		packetSrc.addr[i++] = srcData[pos++]; 
 	
    	PlLog.d("MeshFunc", "src " + (int)packetSrc.unit + ", " + (int)packetSrc.addrType + ", " + Util.byte2HexStr(packetSrc.addr));
    	
    	// parse values
    	if (2 > srcData.length - pos)
    	{
    		PlLog.d("MeshFunc", "CONTROL_MODE_TLV_TYPE_DATA err len " + (int)(srcData.length - pos));
    		return;
    	}
    	tlvLen = (0x00FF & srcData[pos++]);
    	
    	if (6 == srcData[pos])
    	{
    		if (3 > srcData.length - pos || tlvLen + 2 > srcData.length - pos)
    		{
    			PlLog.d("MeshFunc", "lux err len " + (int)tlvLen);
    			return;
    		}
    		int temps = Util.byte2short(srcData, ++pos);
        	PlLog.d("MeshFunc", "lux " + temps);
        	tlvLen--;
        	pos = pos + tlvLen;
        	tlvLen = (0x00FF & srcData[pos++]);
    	}
   	
    	if (1 != srcData[pos] || 2 > tlvLen || (srcData.length - ++pos)< tlvLen - 2)
    	{
    		PlLog.d("MeshFunc", "CONTROL_MODE_TLV_TYPE_DATA err len " + (int)tlvLen);
    		return;
    	}
     	    	
    	byte[] valBuf = Arrays.copyOfRange(srcData, pos, pos + tlvLen - 1);
    	pos = pos + tlvLen - 1;
    	PlLog.d("MeshFunc", "cmd " + Util.byte2HexStr(valBuf));
    	if(valBuf.length >= 2)
    	{
        	int cmd = Util.byte2short(valBuf, 0);
        	if(836 == cmd || 868 == cmd || 916 == cmd || 980 == cmd || 782 == cmd)
        	{
            	handleStatus(packetSrc, (short)0, valBuf, (short)valBuf.length, false, (short)0, "");
        	}
        }
 	
    	boolean broadcast = false;
    	while (true)
    	{    		
    		if(3 > srcData.length - pos)
    			break;
    		tlvLen = (0x00FF & srcData[pos++]);
    		if(tlvLen - 1> srcData.length - pos)
    			break;
    	
    		
    		if (tlvLen - 1 > srcData.length - pos - 1)
    			break;
    		if (CONTROL_MODE_TLV_TYPE_DSTS == srcData[pos++] && 0 == (tlvLen - 1) % 8)
    		{
            	// each entry: 6 byte mac address followed by a 2 byte uid
            	int number = (tlvLen - 1) / 8;
            	for(i = 0; i < number; i++)
            	{
           		 if(Util.byte_equal(MeshService.broadcast_mac_addr, srcData, pos + i * 8, 6))
           			 broadcast = true;
           		 handleStatus(packetSrc, (short)0, valBuf, (short)valBuf.length, broadcast,
           				 Util.byte2short(srcData, pos + i*8 + 6), Util.byte2BtAddr(srcData, pos + i*8, pos + i*8 + 6));
                } 
        	}
        	else if (CONTROL_MODE_TLV_TYPE_DSTG == srcData[pos-1])
        	{
            	List<Integer> groupList = new ArrayList<Integer>();
            	for(i = 0; i < tlvLen - 1; i++)
            		groupList.add(Integer.valueOf(srcData[pos + i]&0x000000ff));
            	PlLog.d("MeshFunc", "one cmd multi groups: " + groupList.toString());
            	
            	//group msg dispatch
            	dispatchGroupMsg(packetSrc, groupList, (short)0, valBuf, (short)valBuf.length);
        	}
        	else if(CONTROL_MODE_TLV_TYPE_DSTCHAN == srcData[pos - 1] && 0 == (tlvLen - 1) % 2)
        	{
        		for(i = 0; i < (tlvLen - 1) / 2; i++)
        		{
        			PlLog.d("MeshFunc", "[" + (0x00FF & srcData[pos + i*2]) + "] onoff: " + (0x00FF & srcData[pos + i*2 + 1]));
        		}
        	}
        	pos = pos + tlvLen -1;
    	}	
    }
  
    public void multiCmdMultiDevicesHandler(byte[] srcData, boolean fromDirect)
    {
    	final int CONTROL_MODE_TLV_TYPE_SRC = 0;
    	final int CONTROL_MODE_TLV_TYPE_DSTMS = 4;
    	final int CONTROL_MODE_TLV_TYPE_DSTMG = 5;
    	final int CONTROL_MODE_TLV_TYPE_DSTCHAN = 8;
 
    	int pos = 0, tlvLen;
    	byte[] temp;
    	PacketSource packetSrc = new PacketSource();

    	PlLog.d("MeshFunc", "multiCmdMultiDevicesHandler " + Util.byte2HexStr(srcData));

    	// parse source address
    	if (srcData.length < 2)
    	{
    		PlLog.d("MeshFunc", "CONTROL_MODE_TLV_TYPE_SRC err len " + srcData.length);
    		return;
    	}
    	temp = srcData;
    	tlvLen = (0x00FF & temp[pos++]);
    	
    	if (srcData[pos] != CONTROL_MODE_TLV_TYPE_SRC || 3 > tlvLen || tlvLen - 3 > packetSrc.addr.length || (srcData.length - 1) < tlvLen)
    	{
    		PlLog.d("MeshFunc", "CONTROL_MODE_TLV_TYPE_SRC err type " + (int)srcData[pos] + ", len " + (int)tlvLen);
    		return;
    	}
    	
    	pos++;
        
    	packetSrc.unit = srcData[pos++];
    	packetSrc.addrType = srcData[pos++]; 
    	int i = 0;
    	while(i < tlvLen - 3)
    		packetSrc.addr[i++] = srcData[pos++]; 
 	
    	PlLog.d("MeshFunc", "src " + (int)packetSrc.unit + ", " + (int)packetSrc.addrType + ", " + Util.byte2HexStr(packetSrc.addr));
    	  	
    	while (true)
    	{
    		if(3 > srcData.length - pos)
    			break;
    		tlvLen = (0x00FF & srcData[pos++]);
    		if(tlvLen - 1> srcData.length - pos)
    			break;
    		     		
        	if (tlvLen - 1 > srcData.length - pos - 1)
        		break;
        	if (CONTROL_MODE_TLV_TYPE_DSTMS == srcData[pos++])
        	{
        		if(10 <= tlvLen - 1)
        		{
            		byte[] valBuf = Arrays.copyOfRange(srcData, pos + 8, pos + tlvLen - 1);
            		handleStatus(packetSrc, (short)0, valBuf, (short)valBuf.length, false, Util.byte2short(srcData, pos + 6), Util.byte2BtAddr(srcData, pos, pos + 6));
            		PlLog.d("MeshFunc", "multi cmd multi devices: " + Util.byte2BtAddr(srcData, pos, pos + 6) + "," +
            		(int)Util.byte2short(srcData, pos + 6) + ", " + Util.byte2HexStr(valBuf));
        		}
        	}
        	else if (CONTROL_MODE_TLV_TYPE_DSTMG == srcData[pos-1] && 1 < tlvLen)
        	{
            	List<Integer> groupList = new ArrayList<Integer>();
            	groupList.add(Integer.valueOf(srcData[pos]&0x000000ff));
            	byte[] valBuf = Arrays.copyOfRange(srcData, pos + 1, pos + tlvLen - 1);
            	PlLog.d("MeshFunc", valBuf.length + ", multi cmd multi groups: " + groupList.toString() + ", " + Util.byte2HexStr(valBuf));
            	
            	//group msg dispatch
            	dispatchGroupMsg(packetSrc, groupList, (short)0, valBuf, (short)valBuf.length);
        	}
        	else if(CONTROL_MODE_TLV_TYPE_DSTCHAN == srcData[pos - 1] && 0 == (tlvLen - 1) % 2)
        	{
        		for(i = 0; i < (tlvLen - 1) / 2; i++)
        		{
        			PlLog.d("MeshFunc", "[" + (0x00FF & srcData[pos + i*2]) + "] onoff: " + (0x00FF & srcData[pos + i*2 + 1]));
        		}
        	}
        	pos = pos + tlvLen - 1;
    	}	
    }
    
    private boolean handleCtrlFrame(byte[] srcData, short packetLen, short pos, String meshChannelDevAddr)
    {
        PacketSource packetSrc = new PacketSource();

        // fixed layout of a public channel frame in single device control mode
        if (0 == srcData[13])
        {
        	short cmd = Util.byte2short(srcData, 14);
        	packetSrc.addrType = srcData[17]; 
       	               
    		if (2 != packetSrc.addrType && 4 != packetSrc.addrType)
    			return false;
    			        		
    		System.arraycopy(srcData, 18, packetSrc.addr, 0, 6);
    			
    		int statusPos = 24;
      	
    		// address type 4 carries a 2 byte uid after the address
    		if(4 == packetSrc.addrType)
    			statusPos = 26;
    			
           	int statusCmd = Util.byte2short(srcData, statusPos);
          	
          	if(834 == statusCmd || 841 == statusCmd || 866 == statusCmd || 914 == statusCmd || 978 == statusCmd)
          	{
          		handleStatus(packetSrc, (short)statusPos, srcData, packetLen, false, cmd, meshChannelDevAddr);
          		return true;
          	}
        }
    	
    	return false;
    }
    
    public final void dispatchPacket(byte msgType, byte[] srcData, short packetLen, boolean fromDirect)
    {
    	int pos = 0, statusCmd = 0, number;
    	short cmd = 0;
    	byte byteData = 0, meshControlMode = 0;
    	List<Integer> groupList;
        PacketSource packetSrc = new PacketSource();
        String meshChannelDevAddr = "";

       	//public channel frame
        if (1 == msgType)
        {
        	pos = 13;
        	
            meshChannelDevAddr = Util.byte2BtAddr(srcData, 6, 12);

            if (32 != srcData[12])
            {
            	PlLog.d("MeshFunc", "public channel fail " + (int)srcData[12]);
            	return;
            }

            if (!meshChannelDevAddr.equals("FF:FF:FF:FF:FF:FF"))
            {
            	if (!meshChannelDevAddr.equals(MeshService.getInstance().btMac))
            	{
            		if(handleCtrlFrame(srcData, packetLen, (short)pos, meshChannelDevAddr))
            			return;
            	
            		boolean found = false;
                    for (int i = 0; i < MeshService.getInstance().API_get_list().size(); ++i) 
                    {
                        DeviceBean mInfo  = MeshService.getInstance().getDeviceBeanFromList(i);
                        if (mInfo != null) 
                        {
                            if (mInfo.getBtAddrStr().equals(meshChannelDevAddr)) 
                            {
                            	found = true;
                            }
                        }
                    }
                    	
                    if(!found)
                    {
                       	PlLog.d("MeshFunc", "public not found " + meshChannelDevAddr);
        				
                        if (0 == srcData[13])
                        {
                        	packetSrc.addrType = srcData[17]; 
                        	               
                    		if (2 != packetSrc.addrType)
                    			return;
                    			
                    		System.arraycopy(srcData, 18, packetSrc.addr, 0, 6);
                    			
                           	int cmd11 = Util.byte2short(srcData, 24);
                            if (1116 == cmd11)
                            {
                            	int dataLen = packetLen - 26;
                            	if(dataLen > 0)
                            	{
                            		byte[] data = new byte[dataLen];
                            		System.arraycopy(srcData, 26, data, 0, dataLen);
                            		
                                	if (4 == dataLen && 3 == data[0] && 2 == data[1])
                                	{
                                		MeshService.getInstance().mCallback.onSensorDataReceived((byte) 2, packetSrc.addr, (byte)data[1], Util.subBytes(data, 2, 2));
                                	}
                                	else
                                	{
                            			MeshService.getInstance().mCallback.onSensorRawDataReceived((byte) 2, packetSrc.addr, data);
                                	}			
                            	}
                            }
                        }
                    }
                    else
                       	PlLog.d("MeshFunc", "public ignore " + meshChannelDevAddr);
                    return;
            	}
            	fromDirect = false;
            }
        }
        else
        	pos = 6;
	
        meshControlMode = srcData[pos++];

        if (0 == meshControlMode)
        {
        	cmd = Util.byte2short(srcData, pos);
        	pos += 2;
        	packetSrc.unit = srcData[pos++];
        	packetSrc.addrType = srcData[pos++];
  	
        	if(1 == packetSrc.addrType)
        	{
    			System.arraycopy(srcData, pos, packetSrc.addr, 0, 4);
    			pos += 4;
    	        handleStatus(packetSrc, (short)pos, srcData, packetLen, fromDirect, cmd, meshChannelDevAddr);
            	return;
        	}
        	else if(2 == packetSrc.addrType)
        	{
    			System.arraycopy(srcData, pos, packetSrc.addr, 0, 6);
    			pos += 6;
    	        handleStatus(packetSrc, (short)pos, srcData, packetLen, fromDirect, cmd, meshChannelDevAddr);
            	return;
        	}
        	else if(3 == packetSrc.addrType)
        	{
    			System.arraycopy(srcData, pos, packetSrc.addr, 0, 4);
    			pos += 4;
    			int uid = Util.byte2short(srcData, pos) & 0xFFFF;
    			PlLog.d("MeshFunc", "src with uid " + uid);
    	        handleStatus(packetSrc, (short)(pos + 2), srcData, packetLen, fromDirect, cmd, meshChannelDevAddr);
            	return;
        	}
        	else if(4 == packetSrc.addrType)
        	{
    			System.arraycopy(srcData, pos, packetSrc.addr, 0, 6);
    			pos += 6;
    			int uid = Util.byte2short(srcData, pos) & 0xFFFF;
    			PlLog.d("MeshFunc", "src with uid " + uid);
    	        handleStatus(packetSrc, (short)(pos + 2), srcData, packetLen, fromDirect, cmd, meshChannelDevAddr);
            	return;
        	}
        	else
        	{
        		PlLog.d("MeshFunc", "packetSrc addrType err: " + packetSrc.addrType);
        		return;
        	}
        }
        else if (1 == meshControlMode)
        {
            number = srcData[pos++] & 0xFF;
        	groupList = new ArrayList<Integer>();
        	for(int i = 0; i < number; i++)
        		groupList.add(Integer.valueOf(srcData[pos++]&0x000000ff));

            packetSrc.unit = srcData[pos++];
        	packetSrc.addrType = srcData[pos++];

        	if(1 == packetSrc.addrType)
        	{
        		System.arraycopy(srcData, pos, packetSrc.addr, 0, 4);
        		pos = pos + 4;
        	}
        	else if(2 == packetSrc.addrType)
        	{
        		System.arraycopy(srcData, pos, packetSrc.addr, 0, 6);
        		pos = pos + 6;
        	}
        	else if(3 == packetSrc.addrType)
        	{
        		System.arraycopy(srcData, pos, packetSrc.addr, 0, 4);
        		pos = pos + 6;
        	}
        	else if(4 == packetSrc.addrType)
        	{
        		System.arraycopy(srcData, pos, packetSrc.addr, 0, 6);
        		pos = pos + 8;
        	}
        	else
        	{
        		PlLog.e("MeshFunc", "group packetSrc addrType err: " + packetSrc.addrType);
        	}
        	//group msg dispatch
        	dispatchGroupMsg(packetSrc, groupList, (short)pos, srcData, packetLen);

        	return;
        }
        else if (2 == meshControlMode)
        {
            int channelId = 0;

            number = srcData[pos++];
            for(int i = 0; i < number; i++)
                channelId = srcData[pos++];

            packetSrc.unit = srcData[pos++];
        	packetSrc.addrType = srcData[pos++];
        	
        	if (2 != packetSrc.addrType)
        		return;
        			
        	PlLog.d("MeshFunc", channelId + " channel addr " + Util.byte2BtAddr(srcData, pos, pos + 6));
    		if(MeshService.getInstance().mCallback != null)
    		{
    			byte[] data = new byte[packetLen - pos - 6];
    			System.arraycopy(srcData, pos + 6, data, 0, data.length);
    			MeshService.getInstance().mCallback.onChannelMsgReceived(Util.byte2BtAddr(srcData, pos, pos + 6), (byte)channelId, data);
    		}
 
        	return;
        }
        else if (3 == meshControlMode)
        {
        	//one command multi devices
        	oneCmdMultiDevicesHandler(Arrays.copyOfRange(srcData, pos, srcData.length), fromDirect);

        	return;
        }
		else if (4 == meshControlMode)
		{
			//multi command multi devices
			multiCmdMultiDevicesHandler(Arrays.copyOfRange(srcData, pos, srcData.length), fromDirect);
		
			return;
		}
		else if (8 == meshControlMode)
		{
			//short control mode
	        if(13 > packetLen - pos)
	        {
        		PlLog.d("MeshFunc", "CONTROL_MODE_SHORT len err " + (int)(packetLen - pos));
	        	return;
	        }

	        byte[] value = new byte[4];
	        String shAddrStr = Util.byte2BtAddr(srcData, pos, (pos = pos + 6));
	        System.arraycopy(srcData, pos, value, 0, 4);
	        pos = pos + 4;
	        byteData = srcData[pos++];
	        statusCmd = Util.byte2short(srcData, (short)(pos));
	        PlLog.d("MeshFunc", MeshService.getInstance().API_get_list().size() + ", CONTROL_MODE_SHORT " + shAddrStr + ", " + Util.byte2HexStr(value) + ", " + byteData + ", " + statusCmd);
	        
	        if(7 == statusCmd)
	        {
	        	for (int j = 0; j < MeshService.getInstance().API_get_list().size(); ++j)
		        {
	        		try
	        		{
	        			if (((DeviceBean) MeshService.getInstance().API_get_list().get(j)).getBtAddrStr().equals(shAddrStr))
	        			{
	        				((DeviceBean) MeshService.getInstance().API_get_list().get(j)).online = true;
	        			}
		            }
		            catch(IndexOutOfBoundsException ex)
		            {
		                PlLog.d("MeshFunc", "set online IndexOutOfBoundsException " + j + ", " + MeshService.getInstance().API_get_list().size());
		            }
		        }
	        	pingStatusAfterHandler(null);
	        	
	    		if(MeshService.getInstance().mCallback != null)
	        	{
	        		MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");
	        	}
	        }
        	
			return;
		}
		else
		{
			PlLog.d("MeshFunc", "ignore controlMode " + meshControlMode);
			return;
		}
    }
 
    public void groupDelUnackLocalHandler(short unitList, int groupId)
    {
    	List<DeviceBean> obtainedDevList;
        obtainedDevList = MeshService.getInstance().API_get_list();
            
        for(int j = 0; j < obtainedDevList.size(); j++)
        {
            for(int i = 0; i < obtainedDevList.get(j).unitInfoList.size(); i++)
            {
            	int index = obtainedDevList.get(j).unitInfoList.get(i).groupList.indexOf(Integer.valueOf(groupId)); 
        		   if(Util.isBitSet(unitList, i)  && -1 != index)
                   {
            	       obtainedDevList.get(j).unitInfoList.get(i).groupList.remove(index);
                   }
            }
        }
    	if(MeshService.getInstance().mCallback != null)
    	{
    		MeshService.getInstance().mCallback.onGroupStatus((byte) 1, null, (byte)0, (byte)groupId, null);
    	}
     }
    
    private static void dispatchGroupMsg(PacketSource src, List<Integer> groupList, short pos, byte[] data, short packetLen)
    {
   	    short cmd = 0;
   	    int tmpLen, i;
        byte[] tmpStatus = null;
        
  	    if (data.length - pos < 2)
  	    {
  	    	PlLog.d("MeshFunc", "group msg len err " + (int)(data.length - pos));
  	    	return;
  	    }
  	    cmd = Util.byte2short(data, pos);
       	pos += 2;

        tmpLen = packetLen - pos;
        if(tmpLen > 0)
        {
            tmpStatus = new byte[tmpLen];
            System.arraycopy(data, pos, tmpStatus, 0, tmpLen);
        }

    	// vendor commands are passed on unparsed
    	if ((cmd & 0xFFFF) >= 0x8000)
    	{
    		if (MeshService.getInstance().mCallback != null)
    		{
    			byte[] valData = new byte[data.length - pos];
    			System.arraycopy(data, pos, valData, 0, valData.length);
    			MeshService.getInstance().mCallback.onVendorDataReceived(src.addrType, src.addr, cmd, valData, groupList);
    		}
    		return;
    	}
    	
        if(!MeshService.getInstance().getlibCaclStatus())
        	UploadStatus.getInstance().notifyGroupsStatusChange(groupList, cmd, tmpStatus);
        else
        {
        	MeshStatusHandler mMeshStatusHandler =MeshStatusHandler.getInstance();

	        switch (cmd)
	        {
                case 779:
	            case 780:
	            case 783:
	            case 784:
	            	mMeshStatusHandler.handleMultiControl(groupList, (short)10, tmpStatus);
	            	break;
	            case 833:
                case 834:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)0, tmpStatus);
                	break;
                case 837:
                case 838:
                case 846:
                case 847:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)1, null);
                	break;
                case 840:
                case 841:
                	if(null != tmpStatus && tmpStatus.length > 0 && 1 == tmpStatus[0]
                			&& null != groupList && groupList.size() > 0 && MeshService.getInstance().mCallback != null)
                	{
                        byte[] resultGroupIds = new byte[groupList.size()];
                        for (i = 0; i < groupList.size(); i++)
                        {
                            resultGroupIds[i] = (byte)(groupList.get(i).intValue());
                        }
                    	MeshService.getInstance().mCallback.onAutoOn(2, resultGroupIds);
                    }
                	else
                	{
                		mMeshStatusHandler.handleMultiControl(groupList, (short)0, tmpStatus);
                	}
                	break;
                case 843:
                case 844:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)11, null);
                	break;
                case 865:
                case 866:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)2, tmpStatus);
                	break;
	            case 869:
	            case 870:
	            	mMeshStatusHandler.handleMultiControl(groupList, (short)5, tmpStatus);
	            	break;
	            case 872:
                case 873:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)6, tmpStatus);
                	break;
	            case 913:
                case 914:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)3, tmpStatus);
                	break;
	            case 923:
                case 924:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)7, tmpStatus);
                	break;
	            case 926:
                case 927:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)8, tmpStatus);
                	break;
	            case 935:
                case 936:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)9, tmpStatus);
                	break;
	            case 977:
                case 978:
                	mMeshStatusHandler.handleMultiControl(groupList, (short)4, tmpStatus);
                	break;
	            default:
	                PlLog.d("HandleStatus", "group msg unHandled");
	                break;
	        }
        }

    	if(1116 == cmd && null != tmpStatus)
    	{
            if(4 == tmpStatus.length && 3 == tmpStatus[0] && 2 == tmpStatus[1])
            {
            	MeshService.getInstance().mCallback.onSensorDataReceived((byte)src.addrType, src.addr, (byte)tmpStatus[1], Util.subBytes(tmpStatus, 2, 2));
            }
            else
            {
            	MeshService.getInstance().mCallback.onSensorRawDataReceived((byte)src.addrType, src.addr, tmpStatus);
            }
    	}
    	else
    		PlLog.d("MeshFunc", "group msg unHandled");
    }
    
    public List<Integer> getUnitControlList(short unitList)
    {
    	List<Integer> list = new ArrayList<Integer>();
    	for(int i = 0; i < 16; i++)
    	{
    		int x = 1 << i;
    		if((unitList & x) != 0)
    			list.add(Integer.valueOf(i));
    	}
    	
    	return list;
    }
    
    public void testCounterClear(byte[] dst_addr, boolean api_ret)
    {
        byte[] msg = new byte[200 + 7];
        ArrayList<Integer> listForUnit = new ArrayList<Integer>();
        listForUnit.add(Integer.valueOf(0));
        byte req = 0;
        short msgsize = 0;
    	msgsize = packProfileMsg(msg, (short)unitListToMask(listForUnit), (byte)req, (byte)1, MeshService.own_vAddr, (short) 0x02F9, null, (short)0);
        if (msgsize > 0)
        {
            if (false == api_ret)
    			 MeshService.getInstance().API_send_profile_data(dst_addr, msg, msgsize);
            else
            	 MeshService.getInstance().API_send_btmac_profile_data(dst_addr, msg, msgsize);
        }
    }
	
	public static final class CompositeRecord 
	{
		private int count;
		private List<AddressEntry> entries;
		public CompositeRecord()
		{
			new ArrayList<AddressEntry>();
		}

		public static final class AddressEntry 
		{
			private String name;
			private String vaddr;
		}
	}
	
	public static final class PacketSource 
	{
		public byte unit;
		public byte addrType;
		public byte[] addr = new byte[6];
		private void print()
		{
			 PlLog.d("MeshFunc", "PacketSource unit:" + unit
	            		+ ", addrType: " + addrType
	            		+ ", addr:" + Util.byte2HexStr(addr));
		}
	}
}
