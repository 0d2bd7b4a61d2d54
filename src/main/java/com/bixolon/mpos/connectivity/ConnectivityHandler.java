/*
 * Keeps one shared table of up to 256 device slots and uses it to frame outgoing commands and
 * route incoming replies. Each slot is indexed by device id and holds an interface type, an
 * address, a handler and the id. checkInvalidHandler fills a slot and reports it to the
 * connectivity manager. makeMPosCommand wraps a payload in a header, an id and a length.
 * getRealData rebuilds framed replies that may span several packets and hands each finished
 * payload to the slot's handler, the service's reader queue or both, depending on the id and the
 * running process. The tables and commandMode are static, but the partial-reply buffers belong to
 * the instance, so every packet of one reply must pass through the same instance.
 */
package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.service.ServiceManager;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.Devices;
import com.bixolon.mpos.utility.MPosProcess;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ConnectivityHandler{
	/**
	 * Set on the first getInstance call; later calls return it unchanged.
	 */
	public static ConnectivityHandler connectivityHandler=null;
	private static final String TAG = ConnectivityHandler.class.getSimpleName();
	protected Context mContext;
	protected Handler mHandler;
	public static int connectListPos=0;
	/**
	 * 0 makes getRealData expect framed replies; any other value treats each packet as a whole
	 * reply, routed by the current process.
	 */
	public static int commandMode=0;
	public static int devID=0;
	/**
	 * All four tables use the same slot number, which checkInvalidHandler also stores as the
	 * device id; an index outside 0 to 255 throws.
	 */
	public static byte[] connectListID=new byte[256];
	public static byte[] connectListInterface=new byte[256];
	public static String[] connectListAddress = new String[256];
	public static Object[] connectListHandlerObj = new Object[256];

	/**
	 * revBuf, revIdPos, tempRevBuf and capacity carry a framed reply from its header packet to the
	 * packet that completes it. revBuf is set to null once a device reply is delivered, so
	 * continuation packets that arrive later are dropped.
	 */
	ByteBuffer revBuf =null ;
	int revIdPos=0;
	ByteBuffer tempRevBuf =null ;

	int capacity =0;

	public ConnectivityHandler(Context context,Handler handler){
		this.mContext = context;
		this.mHandler = handler;
	}

	/**
	 * Only the first call's context and handler are kept; the arguments of later calls are
	 * ignored.
	 */
	public static ConnectivityHandler getInstance(Context context,Handler handler){
		if(connectivityHandler==null){
			connectivityHandler=new ConnectivityHandler(context,handler);

			for(int i=0;i<(connectListID.length);i++){
			}

		}

		return connectivityHandler;
	}

	/**
	 * select CommandMode
	 * @return commandMode
	 */
	public int getSelectCommandMode(){
		return commandMode;
	}

	/**
	 * Select your command Mode
	 * @param mode
	 */
	public void selectCommandMode(int mode){
		commandMode=mode;
	}


	/**
	 * get DeviceID
	 * @return Device ID
	 */
	public int getDeviceID(int idx){
		// The id is stored as a byte, so values from 128 to 255 read back negative; for example,
		// 200 reads back as -56.
		return connectListID[idx];
	}

	/**
	 * set DeviceID
	 */
	public void setDeviceID(int id,int idx){
		this.connectListID[idx]=(byte)id;
	}


	/**
	 * get Interface
	 * @return Interface
	 */
	public byte getInterface(int idx){
		return connectListInterface[idx];
	}	

	/**
	 * set Interface
	 */
	public void setInterface(int type,int idx){
		this.connectListInterface[idx]=(byte) type;
	}


	/**
	 * get InterfaceAddress
	 * @return Interface Address
	 */
	public String getInterfaceAddress(int idx){
		return connectListAddress[idx];
	}	

	/**
	 * set InterfaceAddress
	 */
	public void setInterfaceAddress(String address,int idx){
		this.connectListAddress[idx]=address;
	}


	/**
	 * get Handler
	 * @return Handler
	 */
	public Handler getHandler(int idx){
		return (Handler)connectListHandlerObj[idx];
	}	

	/**
	 * set Handler
	 */
	public void setHandler(Handler handler,int idx){
		this.connectListHandlerObj[idx]=handler;
	}

	/**
	 * check Invalid Handler
	 * @return 0 is true
	 */
	public long checkInvalidHandler(int id,int iFace,String address,Handler handler){
		// A slot with no interface type is claimed only when it has no address, a different
		// handler and a different stored id. A slot already in use is overwritten only for ids 10
		// to 19. The id is both the slot index and the stored device id. Returns 0 on success and
		// 1001 when nothing was registered.
		if(getInterface(id)==0){	
			if(getInterfaceAddress(id)==null
					&&getHandler(id)!=handler
					&&getDeviceID(id)!=id){	
				setInterface(iFace, id);
				setInterfaceAddress(address, id);
				setHandler(handler, id);
				setDeviceID(id, id);	
				// The registration is mirrored in the connectivity manager's connected list under
				// the same id.
				MPosControllerDevices.getServiceManager().getConnectivityManager().setConnectedList(id, id);			
				return 0;
			}	
		}else{
			if(id>=10&&id<20){
				setInterface(iFace, id);
				setInterfaceAddress(address, id);
				setHandler(handler, id);
				setDeviceID(id, id);	
				MPosControllerDevices.getServiceManager().getConnectivityManager().setConnectedList(id, id);			
				return 0;		
			}
		}
		return 1001;
	}

	/**
	 * The mode argument alone decides the framing here, whatever the stored commandMode is.
	 */
	public byte[] makeMPosCommand(int deviceId, byte[] Data,int mode){
		byte[] commandData;
		ByteBuffer buff;
		// The length is written big-endian in two bytes, so 300 bytes gives {1, 44}. Only lengths
		// up to 65535 fit; beyond that the high byte keeps just its low eight bits.
		byte[] dataSize={(byte) (Data.length/256),(byte) (Data.length%256)};
		// Mode 0 wraps Data in header, device id and length; any other mode sends Data unframed.
		if(mode==0){
			// The buffer is sized exactly, so array() returns the frame with no spare bytes.
			buff = ByteBuffer.allocate(Command.HEADER.length+1+2+Data.length);
			buff.put(Command.HEADER);
			buff.put((byte)deviceId);
			buff.put(dataSize);
			buff.put(Data);
		}else{
			buff = ByteBuffer.allocate(Data.length);
			buff.put(Data);
		}
		commandData=buff.array();	
		buff=null;
		return commandData;
	}

	public void getRealData(byte[] data,byte[] Request_Data){
		// A reply that arrives after the last device closed has no service left to take it.
		if (MPosControllerDevices.mServiceManager == null)
			return;

		// The header bytes, one id byte and two length bytes; the payload starts right after them.
		int overheadLength=Command.HEADER.length+1+2;

		if(getSelectCommandMode()==0){
				// a packet shorter than a header can only continue a payload
				if (data.length>=overheadLength&&data[0]==Command.HEADER[0]&&data[1]==Command.HEADER[1]&&data[2]==Command.HEADER[2]) {
					// The length is read big-endian from indexes 4 and 5. The 0xFF masks stop
					// bytes above 127 from turning negative, so 0x01, 0x2C gives 300. A header
					// that announces 0 completes at once with an empty payload.
					capacity =((0xFF&data[4])*0x100)+(0xFF&data[5]);

					tempRevBuf = ByteBuffer.allocate(capacity);

					revBuf = ByteBuffer.allocate(capacity);

					// The id at index 3 picks the slot whose handler gets the reply; 0 and 255 are
					// handled below as hub replies.
					revIdPos=data[3]&0xFF;

					// the payload may arrive split over several packets; copy only what this one holds
					for(int i=0;i<capacity+overheadLength&&i<data.length;i++){
						if(i<overheadLength){
						}else{
							tempRevBuf.put(data[i]);
						}
					}
					// Reached when the whole payload fit in this packet; otherwise the rest
					// arrives through the continuation branch.
					if(tempRevBuf.position()==capacity){
						revBuf.put(tempRevBuf.array());
						//clear
						if (tempRevBuf!=null) {
							for (int i = 0; i < tempRevBuf.capacity(); i++) {
								tempRevBuf.put(i,(byte) 0xFF);
							}
							for (int i = 0; i < tempRevBuf.capacity(); i++) {
								tempRevBuf.put(i,(byte) 0x00);
							}
							java.lang.System.gc();
							Runtime.getRuntime().gc();
						}
						// This overwrites the caller's packet array, so the caller must not read
						// it after a reply completes.
						if(data!=null){
							Arrays.fill(data, (byte) 0xFF);
							Arrays.fill(data,(byte) 0x00);
							java.lang.System.gc();
							Runtime.getRuntime().gc();
						}

						// Without a handler, the payload is queued only while the service runs the
						// model check or one of the status processes.
						if (revIdPos!=255&&revIdPos!=0) {
							// A slot with a handler has its payload queued once, below.
							if(getHandler(revIdPos)==null && MPosControllerDevices.mServiceManager.getProcess() == MPosProcess.PROCESS_CHECK_CONNECTED_PRINTER_MODEL) {
								ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
								try {
									if (serviceManager.getReaderQueue() != null){
										// Clearing first leaves only this reply in the queue for
										// the waiting reader.
										serviceManager.getReaderQueue().clear();
										serviceManager.getReaderQueue().put(revBuf.array());
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if(getHandler(revIdPos)==null && (MPosControllerDevices.mServiceManager.getProcess()==MPosProcess.PROCESS_GET_STATUS1 || MPosControllerDevices.mServiceManager.getProcess()==MPosProcess.PROCESS_GET_STATUS2)){
								ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
								try {
									if (serviceManager.getReaderQueue() != null){
										serviceManager.getReaderQueue().clear();
										serviceManager.getReaderQueue().put(revBuf.array());
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if(getHandler(revIdPos)==null && (MPosControllerDevices.mServiceManager.getProcess() == MPosProcess.PROCESS_LABEL_GET_STATUS_1BYTE || MPosControllerDevices.mServiceManager.getProcess() == MPosProcess.PROCESS_LABEL_GET_STATUS_2BYTE)){
								ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
								try {
									if (serviceManager.getReaderQueue() != null){
										serviceManager.getReaderQueue().clear();
										serviceManager.getReaderQueue().put(revBuf.array());
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if(getHandler(revIdPos)!=null){
								getHandler(revIdPos).obtainMessage(MPosProcess.MESSAGE_READ, capacity, -1,revBuf.array()).sendToTarget();
								// A reply for slot 10 is also sent to slot 19's handler when one
								// is registered.
								if (revIdPos==10){
									if(getHandler(19)!=null)
										getHandler(19).obtainMessage(MPosProcess.MESSAGE_READ, capacity, -1,revBuf.array()).sendToTarget();
								}
								ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
								try {
									if (serviceManager.getReaderQueue() != null){
										serviceManager.getReaderQueue().clear();
										serviceManager.getReaderQueue().put(revBuf.array());
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							revBuf.clear();
							revBuf =null;
						}else{
							// During the device id search, each payload byte is added to the
							// physically connected list, one byte per device.
							if(MPosControllerDevices.mServiceManager.getProcess()==MPosProcess.PROCESS_GET_DEVICE_ID){
								for(int i = 0;i<capacity;i++){
									MPosControllerDevices.mServiceManager.getConnectivityManager().addPhysicallyconnectedList(revBuf.array()[i]);
								}
							}
							// every hub reply (the search and the configuration queries) goes to the reader queue
							ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
							try {
								if (serviceManager.getReaderQueue() != null){
									serviceManager.getReaderQueue().clear();
									serviceManager.getReaderQueue().put(revBuf.array());
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// The hub reply is also posted to the handler stored at slot 0 or 255.
							getHandler(revIdPos).obtainMessage(MPosProcess.MESSAGE_READ, capacity, -1,revBuf.array()).sendToTarget();
						}
					}
				}else {
					// continuation of a payload whose header arrived in an earlier packet
					if (tempRevBuf == null || revBuf == null || !tempRevBuf.hasRemaining()) {
						return;
					}
					// Bytes beyond the announced length are not copied, so a packet that carries
					// the tail of one reply plus extra bytes keeps only the tail.
					for (int i=0;i<data.length&&tempRevBuf.hasRemaining();i++) {
						tempRevBuf.put(data[i]);
					}
					if(tempRevBuf.position()==capacity){
						revBuf.put(tempRevBuf.array());
						//clear
						if (tempRevBuf!=null) {
							for (int i = 0; i < tempRevBuf.capacity(); i++) {
								tempRevBuf.put(i,(byte) 0xFF);
							}
							for (int i = 0; i < tempRevBuf.capacity(); i++) {
								tempRevBuf.put(i,(byte) 0x00);
							}
							java.lang.System.gc();
							Runtime.getRuntime().gc();
						}
						if(data!=null){
							Arrays.fill(data, (byte) 0xFF);
							Arrays.fill(data,(byte) 0x00);
							java.lang.System.gc();
							Runtime.getRuntime().gc();
						}
						// Unlike the single-packet path, a completed continuation reply reaches
						// the queue only when its slot has a handler.
						if(getHandler(revIdPos)!=null){
							getHandler(revIdPos).obtainMessage(MPosProcess.MESSAGE_READ, capacity, -1,revBuf.array()).sendToTarget();
							if(revIdPos==10&&getHandler(19)!=null)
								getHandler(19).obtainMessage(MPosProcess.MESSAGE_READ, capacity, -1,revBuf.array()).sendToTarget();
							ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
							try {
								if (serviceManager.getReaderQueue() != null){
									serviceManager.getReaderQueue().clear();
									serviceManager.getReaderQueue().put(revBuf.array());
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						revBuf.clear();
						revBuf =null;
					}
				}
		}else{
			// Without framing, each packet is one whole reply, copied into a new revBuf and routed
			// by the running process.
			if(MPosControllerDevices.mServiceManager.getProcess() == MPosProcess.PROCESS_GET_STATUS1 || MPosControllerDevices.mServiceManager.getProcess() == MPosProcess.PROCESS_GET_STATUS2){
				revBuf = ByteBuffer.allocate(data.length);
				revBuf.put(data);
				ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
				try {
					if (serviceManager.getReaderQueue() != null){
						serviceManager.getReaderQueue().clear();
						serviceManager.getReaderQueue().put(revBuf.array());
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else if(MPosControllerDevices.mServiceManager.getProcess() == MPosProcess.PROCESS_CHECK_CONNECTED_PRINTER_MODEL ){
				revBuf = ByteBuffer.allocate(data.length);
				revBuf.put(data);
				ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
				try {
					if (serviceManager.getReaderQueue() != null){
						serviceManager.getReaderQueue().clear();
						serviceManager.getReaderQueue().put(revBuf.array());
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The model check reply also goes to the handler of the slot named by the first
				// entry of Devices.DEVICE_10, parsed as an int.
				getHandler(Integer.parseInt(Devices.DEVICE_10[0])).obtainMessage(MPosProcess.MESSAGE_READ, capacity, -1, revBuf.array()).sendToTarget();
			}
			else if(MPosControllerDevices.mServiceManager.getProcess() == MPosProcess.PROCESS_CHECK_CONNECTED_PRINTER_FIRMWARE ){
				revBuf = ByteBuffer.allocate(data.length);
				revBuf.put(data);
				ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
				try {
					if (serviceManager.getReaderQueue() != null){
						serviceManager.getReaderQueue().clear();
						serviceManager.getReaderQueue().put(revBuf.array());
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else if(MPosControllerDevices.mServiceManager.getProcess() == MPosProcess.PROCESS_LABEL_GET_STATUS_1BYTE 
					|| MPosControllerDevices.mServiceManager.getProcess() == MPosProcess.PROCESS_LABEL_GET_STATUS_2BYTE ){
				revBuf = ByteBuffer.allocate(data.length);
				revBuf.put(data);
				ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
				try {
					if (serviceManager.getReaderQueue() != null){
						serviceManager.getReaderQueue().clear();
						serviceManager.getReaderQueue().put(revBuf.array());
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else{
				Log.e(TAG, "revIdPos"+revIdPos);
				// Any other process gets the raw packet posted to that same slot's handler,
				// without passing through the queue.
				getHandler(Integer.parseInt(Devices.DEVICE_10[0])).obtainMessage(MPosProcess.MESSAGE_READ, capacity, -1, data).sendToTarget();
			}
		}
	}
}
