/*
 * Builds outgoing frames from CommMessage objects and checks incoming frames back into CommMessage
 * objects, in two protocol versions chosen by a static setting. It also reads raw frames from an
 * InputStream and converts bytes to and from 11-bit serial character groups. A frame is STX, a
 * type byte, a 2-byte frame number, a 2-byte length (both high byte first), the data, an XOR LRC,
 * and ETX or ETB. The LRC covers everything from the type through the last data byte. All state is
 * static and shared by every caller: protocol version, chunk size, send and receive frame numbers,
 * sync bytes, the queue of ETB frames awaiting their ETX frame, and the first-data-frame flag.
 * reset should therefore run before packFrames or parseFrame, and parseFrame in protocol 1 depends
 * on the order in which frames arrive.
 */
package com.landicorp.com.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

/**
 * Has no instance state. Every method reads or writes the static fields below, so all callers in
 * one class loader share one protocol setting, one pair of frame counters and one pending-frame
 * queue.
 */
public class FrameUtil {
    public static final String TAG = "FRAMEUTIL";
    public static final int RESULT_SUCCESS = 0;
    /**
     * Used in two ways. It is the number of non-data bytes in a frame (STX, type, two number
     * bytes, two length bytes, LRC, terminator). It is also the step by which packFrames and
     * packSingleFrame advance the send frame number.
     */
    public static final short FRAME_OVERHEAD = 8;
    public static final int ERR_STX = -1;
    public static final int ERR_LENGTH = -2;
    public static final int ERR_TYPE = -3;
    public static final int ERR_LRC = -4;
    public static final int ERR_ETX = -5;
    /**
     * Has the same value as ERR_FRAME_IGNORED, so callers cannot tell those two results apart by
     * value.
     */
    public static final int ERR_MESSAGE_IGNORED = -11;
    public static final int ERR_FRAME_NUMBER = -12;
    public static final int ERR_PROTOCOL = -13;
    public static final int ERR_UNKNOWN = -14;
    /**
     * RESULT_PENDING is what parseFrame returns for an accepted ETB frame that was queued.
     * RESULT_WAIT_MORE is what it returns for a frame recognised as a repeat and dropped.
     */
    public static final int RESULT_PENDING = 1;
    public static final int RESULT_WAIT_MORE = 11;
    public static final int RESULT_RESEND = 12;
    public static final int ERR_BIT_LENGTH = -6;
    public static final int ERR_BIT_CHAR = -7;
    public static final int ERR_BIT_START = -8;
    public static final int ERR_BIT_PARITY = -9;
    public static final int ERR_BIT_STOP = -10;
    public static final int ERR_FRAME_IGNORED = -11;
    /**
     * STX, ETB and ETX are the ASCII control codes 2, 23 and 3. In protocol 1, ETB ends every
     * frame of a message except the last, which ends with ETX.
     */
    private static final byte STX = 2;
    private static final byte ETB = 23;
    private static final byte ETX = 3;
    /**
     * Maximum data bytes per frame in protocol 1. It must be above zero when a message with data
     * is packed, because each pass of the split loop takes chunkSize bytes off the remaining
     * count.
     */
    private static int chunkSize = 0;
    /**
     * Both numbers are stored as unsigned 16-bit values by the setters' 0xFFFF mask, so they stay
     * within 0 to 65535.
     */
    private static int sendFrameNumber = 0;
    private static int recvFrameNumber = 0;
    /**
     * Version 0 gives one frame per message with the fixed number 0x5a5a and no number checks.
     * Version 1 gives numbered, chunked frames with number tracking. Any other value makes
     * packFrames return null and parseFrame return ERR_PROTOCOL.
     */
    private static byte protocolVersion = 0;
    /**
     * Filled by reset with ten 0x05 bytes and handed to every frame built by packFrames.
     * packSingleFrame gives its frame null instead.
     */
    private static final List<Byte> syncBytes = new ArrayList<>();
    /**
     * Holds ETB frames accepted by parseFrame, in arrival order, until an ETX frame with a
     * matching whole-message LRC clears it. packFrames in protocol 0 also clears it for any type
     * other than ACK or NAK.
     */
    private static Queue<Frame> pendingFrames = new LinkedList<>();
    /**
     * While this is true, parseFrame accepts a 'D' frame with any number and resyncs the receive
     * number to it. The first accepted 'D' frame sets it false and stores its number in
     * firstDataFrameNumber, through a short cast that makes numbers above 0x7FFF negative.
     */
    private static boolean firstFrame = true;
    private static int firstDataFrameNumber = 0;

	/**
	 * 重置参数
	 * 
	 * @param chunksize 数据域分块大小
	 * @param sendFrameNum 发送帧编号初始值
	 * @param recvFrameNum 接收帧编号初始值
	 * @param ProtocolVer 协议版本
	 */
    public static void reset(int chunksize, short sendFrameNum, short recvFrameNum, byte ProtocolVer) {
        // Leaves pendingFrames and the first-frame flag untouched. resetFirstFrame restores the
        // flag separately.
        setChunkSize(chunksize);
        // The shorts are masked to unsigned values, so passing (short) -1 stores 65535.
        setSendFrameNumber(sendFrameNum);
        setRecvFrameNumber(recvFrameNum);

        setProtocolVersion(ProtocolVer);

        // Clearing first keeps the list at exactly ten bytes however many times reset runs.
        syncBytes.clear();
        for (int i = 0; i < 10; i++) {
            syncBytes.add((byte) 0x05);
        }

    }

    /**
     * 设置协议版本
     * @param protocolVer 0:旧版本；1:新版本
     */
    public static void setProtocolVersion(byte protocolVer){
        // Read on every packFrames and parseFrame call. Changing it between the frames of one
        // message leaves any queued ETB frames in place.
        protocolVersion = protocolVer;
    }

    /**
     * 得到协议版本
     * @return 0:旧版本；1:新版本
     */
    public static byte getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * 新协议下数据域的分块大小
     * 
     * @param size
     */
    public static void setChunkSize(int size) {
        chunkSize = size;
    }

    public static int getChunkSize() {
        return chunkSize;
    }

    public static int getSendFrameNumber() {
        return sendFrameNumber;
    }

    public static void setSendFrameNumber(short number) {
        // Example: (short) -8 is stored as 0xFFF8, which is 65528.
        sendFrameNumber = 0xFFFF & number;
    }

    public static int getRecvFrameNumber() {
        return recvFrameNumber;
    }

    /**
     * Private, so outside reset the receive number changes only when parseFrame accepts a frame.
     */
    private static void setRecvFrameNumber(short number) {
        recvFrameNumber = 0xFFFF & number;
    }

	/**
     * 将第一包标志恢复为初始值
     */
    public static void resetFirstFrame() {
        // Call before a new exchange so that the next 'D' frame is accepted whatever its number,
        // and the receive number restarts from it plus one.
        firstFrame = true;
        firstDataFrameNumber = 0;
    }

    /*
    *是否是第一包
     */
    public static boolean isFirstFrame() {
        return firstFrame;
    }

	/**
	 * 将消息编码为帧队列，旧协议下只生成一帧，新协议下按分块大小拆分
	 * 
	 * @param data 要打包的消息
	 * @return 帧队列，类型不支持或协议版本未知时返回null
	 */
        public static List<Frame> packFrames(CommMessage data) {
        // In protocol 0 the list holds exactly one frame, unless an S, C, A or N message carries
        // data, in which case the result is null. In protocol 1 the do-while yields at least one
        // frame even for an empty message.
        List<Frame> commframes = new ArrayList<Frame>();

        if (getProtocolVersion() == 0) {
            Logger.verbose("FrameUtil","old protocol");

            // The size is cast to short, so payloads over 32767 bytes wrap to a negative length.
            short allData = 0;
            byte dataHeader = data.getType();
            // 'D'
            if (dataHeader == 68) {
                if (data.getData() != null) {
                    allData = (short) data.getData().size();
                }
                Logger.debug(TAG, "PackFrame Data Lenght=" + allData);

            // 'S'
            }else if (dataHeader == 83) {
                // A control type with a non-null list, even an empty one, returns null before the
                // queue is touched or any frame is built.
                allData = 0;
                Logger.debug(TAG, "PackFrame ShutDown");
                if (data.getData() != null) {
                    Logger.error(TAG, "Data and type not match");
                    return null;
                }
            // 'C'
            } else if (dataHeader == 67) {
                allData = 0;
                Logger.debug(TAG, "PackFrame Cancel");
                if (data.getData() != null) {
                    Logger.error(TAG, "Data and type not match");
                    return null;
                }
            // 'A' or 'N'
            } else if (dataHeader == 65 ||  dataHeader == 78) {
                allData = 0;
                Logger.debug(TAG, "PackFrame Command");
                if (data.getData() != null) {
                    Logger.error(TAG, "Data and type not match");
                    return null;
                }
            // 'P'
            }else if (dataHeader == 80) {
                if (data.getData() != null) {
                    allData = (short) data.getData().size();
                }
                Logger.debug(TAG, "PackFrame Paramater Length=" + allData);
            }

            //当发送其他指令时清空缓存
            if(dataHeader != 65 &&  dataHeader != 78) {
                Logger.error("LRC", "Clear Frame Queue");
                pendingFrames.clear();
            }

            Frame commFrame = new Frame();
            commFrame.setStx(STX);
            commFrame.setType(dataHeader);
            
            // Both bytes of 0x5a5a are XORed into the LRC below and cancel each other, since 0x5a
            // ^ 0x5a = 0. The protocol 0 LRC therefore reduces to type ^ length bytes ^ data.
            commFrame.setFrameNumber(0x5a5a);
            
            commFrame.setLength(allData);

            //===计算异或校验码：类型、帧号(0x5a5a)、长度
            byte headerLRC = 0;
            headerLRC = (byte) (headerLRC ^ dataHeader);
            headerLRC = (byte) (headerLRC ^ (byte) 0x5a);
            headerLRC = (byte) (headerLRC ^ (byte) 0x5a);
            headerLRC = (byte) (headerLRC ^ (byte) (0xFF&(allData>>8) ));
            headerLRC = (byte) (headerLRC ^ (byte) (0xFF & allData));

            commFrame.setData(data.getData());
            if (data.getData() != null) {
                int i = 0;
                while (i < data.getData().size()) {
                    headerLRC = (byte) (headerLRC ^ (byte) data.getData().get(i));
                    i++;
                }
            }

            commFrame.setLrc(headerLRC);
            commFrame.setEtx(ETX);

            // Frames get whatever the sync list holds at this point. Before any reset it is empty.
            commFrame.setSyncBytes(syncBytes);
            
            commframes.add(commFrame);

        } else if (getProtocolVersion() == 1) {
            Logger.verbose("FrameUtil","new protocol");
            short allData = 0;
            byte dataHeader = data.getType();

            // The send number moves ahead by 8 before every protocol 1 pack, including ACK and NAK
            // packs that then use the receive number instead. Example: a stored 0x0010 makes the
            // first frame 0x0018. A stored 0xFFF8 wraps to 0 through the short cast.
            short sFrameNumber = (short) (FrameUtil.getSendFrameNumber() + FrameUtil.FRAME_OVERHEAD);
            FrameUtil.setSendFrameNumber(sFrameNumber);
            Logger.error("LRC", "firstFrameNum = " + sFrameNumber);
            // Unlike protocol 0, S and C messages here are not rejected when they carry a list.
            // Their length is forced to 0, so no data is framed.
            if (dataHeader == 68) {
                if (data.getData() != null) {
                    allData = (short) data.getData().size();
                }
                Logger.debug(TAG, "PackFrame DATA Length=" + allData);
            }else if (dataHeader == 83) {
                Logger.info("LRC", "++ sendFrameNum(S) = " + FrameUtil.getSendFrameNumber());
                Logger.debug(TAG, "PackFrame ShutDown");
                allData = 0;
            }
            else if (dataHeader == 67) {
                Logger.info("LRC", "++ sendFrameNum(C) = " + FrameUtil.getSendFrameNumber());
                Logger.debug(TAG, "PackFrame Cancel");
                allData = 0;

            } else if (dataHeader == 65 || dataHeader == 78) {
                // ACK/NAK 使用接收帧号
                Logger.error("LRC", "=============ACK/NAK=============");
                // ACK and NAK take the current receive number, which parseFrame sets to the last
                // accepted 'D' frame number plus one.
                sFrameNumber = (short) FrameUtil.getRecvFrameNumber();
                Logger.debug(TAG, "PackFrame Command");
                allData = 0;

            } else if (dataHeader == 80) {
                if (data.getData() != null) {
                    allData = (short) data.getData().size();
                }
                Logger.debug(TAG, "PackFrame Paramater Lenght=" + allData);
            }
            else {
                // Protocol 1 returns null for any type outside D, S, C, A, N and P.
                return null;
            }
            Logger.debug(TAG, "before pack data remainderLen:"+allData);
            // The loop cuts the payload into chunkSize slices in order. Each frame gets the next
            // consecutive number, an ETB terminator and an LRC over its own bytes. Example:
            // chunkSize 4, 10 data bytes and a start number of 0x20 give frames 0x20 (4 bytes),
            // 0x21 (4 bytes) and 0x22 (2 bytes).
            byte commFrameByte = 0x00;
            int currentSendFramNumber = sFrameNumber;
            Frame commFrame;
            // len counts the payload bytes not yet placed in a frame, and index is where the next
            // slice starts.
            int len = allData;
            int index = 0;
            List<Byte> list = null;
            do{

                if(len>0){
                    if(len - chunkSize>=0){
                        // List.subList returns views backed by the message's list, not separate
                        // copies.
                        list = data.getData().subList(index, index+chunkSize);
                        index = index+list.size();
                    }else{
                        list = data.getData().subList(index, index+len);
                        index = index+list.size();
                    }
                    len = len - list.size();
                } else {
                    list = null;
                }
                Logger.debug(TAG,"remainder data length:"+len);
                commFrame = new Frame();
                commFrame.setStx(STX);
                commFrame.setType(dataHeader);
                
                commFrame.setFrameNumber(currentSendFramNumber);
                
                // The counter is an int and can pass 0xFFFF. The LRC below uses only its low 16
                // bits. The stored send number is not advanced per chunk and stays at the first
                // frame's number.
                currentSendFramNumber++;
                
                if (list != null){
                    commFrame.setLength((short) list.size());
                }else {
                    commFrame.setLength((short) 0);
                }

                commFrame.setData(list);
                commFrame.setEtx(ETB);

                commFrame.setSyncBytes(syncBytes);
                Logger.debug("LRC", "======SUB LRC=====");

                // The per-frame LRC is the XOR of type, number high and low, length high and low,
                // and the slice bytes. It stays on every ETB frame. On the last frame it is
                // overwritten by the whole-message LRC below.
                commFrameByte = 0;
                commFrameByte = (byte) (commFrameByte ^ commFrame.getType());
                Logger.debug("LRC", "LRC ^ Type:" + commFrame.getType() + " LRC =" + commFrameByte);

                commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF & (commFrame.getFrameNumber()>>8)));
                Logger.debug("LRC", "LRC ^ Num:" + (byte) (0xFF & (commFrame.getFrameNumber()>>8)) + " LRC =" + commFrameByte);
                commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF & commFrame.getFrameNumber()));
                Logger.debug("LRC", "LRC ^ Num:"  + (byte) (0xFF & commFrame.getFrameNumber()) + " LRC =" + commFrameByte);

                commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF&(commFrame.getLength()>>8) ));
                Logger.debug("LRC", "LRC ^ Type:" + (byte) (0xFF&(commFrame.getLength()>>8)) + " LRC =" + commFrameByte);
                commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF & commFrame.getLength()));
                Logger.debug("LRC", "LRC ^ Type:" +  (byte) (0xFF&(commFrame.getLength())) + " LRC =" + commFrameByte);
                if(commFrame.getData() != null){
                    Logger.verbose(TAG,"commFrame:byteSize = ["+commFrame.getData().size()+"]");
                    for (int i = 0; i < commFrame.getData().size(); i++) {
                        commFrameByte = (byte) (commFrameByte ^ commFrame.getData().get(i));
                    }
                }
                Logger.debug("LRC", "LRC = " + commFrameByte);
                commFrame.setLrc(commFrameByte);

                Logger.error(TAG, "send framNumber:" + getSendFrameNumber() +
							" except receive framNumber:" + (byte) (getSendFrameNumber() + 1));

                commframes.add(commFrame);

            }while(len > 0);
            // Only the last frame is switched to ETX. With a single frame, that frame is both
            // first and last.
            commframes.get(commframes.size()-1).setEtx(ETX);

            // 最后一帧的校验值覆盖整包数据
            Logger.debug("LRC", "======LRC=====");
            // The last frame's LRC covers type, the first frame's number, the total length and
            // every payload byte. parseFrame rebuilds exactly this when an ETX frame completes
            // queued ETB frames. For a one-frame message it equals that frame's own LRC.
            byte commFrameByte2 = (byte) 0;
            commFrameByte2 = (byte) (commFrameByte2 ^ dataHeader);//LRC校验
            Logger.debug("LRC", "LRC ^ " + dataHeader + " LRC =" + commFrameByte2);

            commFrameByte2 = (byte) (commFrameByte2 ^ (byte) (0xFF&(sFrameNumber>>8)));//LRC校验
            Logger.debug("LRC", "LRC ^ framNumber:" + (byte) (0xFF&(sFrameNumber>>8)) + " LRC =" + commFrameByte2);
            commFrameByte2 = (byte) (commFrameByte2 ^ (byte) (0xFF&sFrameNumber));//LRC校验
            Logger.debug("LRC", "LRC ^ framNumber:" + (byte) (0xFF&(sFrameNumber)) + " LRC =" + commFrameByte2);

            commFrameByte2 = (byte) (commFrameByte2 ^ (byte) (0xFF&(allData>>8) ));//LRC校验
            Logger.debug("LRC", "LRC ^ len:" + (byte) (0xFF&(allData>>8)) + " LRC =" + commFrameByte2);
            commFrameByte2 = (byte) (commFrameByte2 ^ (byte) (0xFF & allData));//LRC校验
            Logger.debug("LRC", "LRC ^len:" + (byte) (0xFF&(allData)) + " LRC =" + commFrameByte2);
            // allData is non-zero only for 'D' or 'P' with a non-null list, so getData() is not
            // null inside this loop.
            for(int i = 0; i < allData; i++){
                commFrameByte2 = (byte)(commFrameByte2 ^ data.getData().get(i));
            }
            Logger.debug("LRC", "LRC = " + commFrameByte2);
            commframes.get(commframes.size() - 1).setLrc(commFrameByte2);

        } else {
            commframes = null;
        }
        return commframes;
    }

    /**
     * Checks one complete frame held in packList, starting at STX. On success it fills data's type
     * and data, and for protocol 1 also the frame number and end flag. It returns a RESULT_ or
     * ERR_ code. Protocol 0 checks STX, type, length, LRC and ETX in turn. Protocol 1 also checks
     * the frame number against the stored counters, queues ETB frames and joins them when the ETX
     * frame arrives. Counters change only after the relevant LRC passes.
     */
    public static int parseFrame(List<Byte> packList,CommMessage data){
        int iReturnResult;
        if (getProtocolVersion() == 0) {
            // Fewer than two bytes cannot hold STX and a type.
            if(packList.size() < 2){
                iReturnResult = ERR_LENGTH;
            }else if(STX != packList.get(0)){
                iReturnResult = ERR_STX;
            }else {
                byte iCurrentType = packList.get(1);

                // Accepted type bytes are 'A', 'D', 'P', 'C', 'S', 'M' and 'N'.
                if((65 != iCurrentType) && (68 != iCurrentType) && (80 != iCurrentType)
                        &&(67 !=iCurrentType) &&(83 !=iCurrentType) && (77 !=iCurrentType)
                        &&(78 !=iCurrentType)){
                    iReturnResult = ERR_TYPE;
                }else {
                    byte commFrameByte = 0;
                    commFrameByte = (byte) (commFrameByte ^ iCurrentType);

                    // At least 8 bytes are needed to reach the LRC and ETX of a frame with no
                    // data.
                    if (packList.size() >= FRAME_OVERHEAD) {
                        // 帧号只参与校验
                        commFrameByte = (byte) (commFrameByte ^ packList.get(2));
                        commFrameByte = (byte) (commFrameByte ^ packList.get(3));

                        commFrameByte = (byte) (commFrameByte ^ packList.get(4));
                        // The length is built high byte first. Example: bytes 0x00, 0x05 give 5. A
                        // high byte of 0x80 or more sign-extends to a negative length.
                        short iLen = (short) (packList.get(4) << 8);
                        commFrameByte = (byte) (commFrameByte ^ packList.get(5));
                        iLen |= (short) (0xFF & packList.get(5));
                        int offset = 6;

                        Logger.debug(TAG,"length"+iLen);
                    	// Control frames must declare length 0. Data-bearing frames must declare
                    	// exactly size - 8, so a 'D' frame of length 3 needs exactly 11 bytes.
                    	// Extra trailing bytes fail this check.
                    	if(65 == iCurrentType || 67 == iCurrentType
                        || 83 == iCurrentType || 78 == iCurrentType) {
                        	if(iLen != 0){
                        		if(iCurrentType != 77){
                                    return ERR_LENGTH;
                        		}
                                Logger.error(TAG, "type is MESSAGE,ignore the error");
                                return ERR_MESSAGE_IGNORED;
                       		}
                        } else if(iLen != packList.size() - 8){
                            if(iCurrentType != 77){
                                Logger.debug(TAG,"PACKLIST SIZE="+packList.size()+"Length="+iLen);
                                return ERR_LENGTH;
                            }
                            Logger.error(TAG, "type is MESSAGE,ignore the error");
                            return ERR_MESSAGE_IGNORED;
                        }

						List<Byte> listData = new ArrayList<Byte>();
                        for (; offset < iLen + 6; offset++) {
                            commFrameByte = (byte) (commFrameByte ^ packList.get(offset)); //校验
                            listData.add(packList.get(offset));
                        }

                        // After the copy loop, offset equals 6 + length, which is the LRC
                        // position. The terminator is checked at the next byte.
                        if (commFrameByte != packList.get(offset)) {
                            if(iCurrentType != 77){
                                return ERR_LRC;
                            }
                            Logger.error(TAG, "type is MESSAGE,ignore the error");
                            return ERR_MESSAGE_IGNORED;
                        }
                        //说明最后一位是ETX
                        if (ETX != packList.get(offset + 1)) {
                            if(iCurrentType != 77){
                                return ERR_ETX;
                            }
                            Logger.error(TAG, "type is MESSAGE,ignore the error");
                            return ERR_MESSAGE_IGNORED;
                        }
                        // 'D', 'P' and 'M' frames hand over the copied data. Control types set the
                        // message data to null.
                        if (iCurrentType == 68) {
                        	Logger.debug(TAG,"Receive Data");
                            data.setType(iCurrentType);
                            data.setData(listData);
                        }else if(iCurrentType == 67){
                        	Logger.debug(TAG,"Receive Cancel");
                            data.setType(iCurrentType);
                            data.setData(null);
                        }else if(iCurrentType == 83) {
                        	Logger.debug(TAG,"Receive ShutDown");
                            data.setType(iCurrentType);
                            data.setData(null);
                        }else if(iCurrentType == 65 || iCurrentType == 78) {
                        	Logger.debug(TAG,"Receive Command or NAK");
                            data.setType(iCurrentType);
                            data.setData(null);
                        }else if (iCurrentType == 80) {
                        	Logger.debug(TAG,"Receive Paramater");
                            data.setType(iCurrentType);
                            data.setData(listData);
                        } else if (iCurrentType == 77) {
                        	Logger.debug(TAG,"Receive Message");
                            data.setType(iCurrentType);
                            data.setData(listData);
                        } else {
                        	data.setType(iCurrentType);
                            data.setData(listData);
                        }
                        return RESULT_SUCCESS;
                    }
                    // Reached when the frame is at least 2 but fewer than 8 bytes long.
                    iReturnResult = iCurrentType != 77 ? ERR_LENGTH : ERR_MESSAGE_IGNORED;
                }
            }

        } else if (getProtocolVersion() == 1) {
            // recvFrameNumFlag says the frame number is acceptable. ignoreError marks a repeated
            // frame, to be dropped with RESULT_WAIT_MORE. Bit 1 of frameNumberFlag asks for the
            // send number to be updated, and bit 2 for the receive number. Those updates happen
            // only after the LRC check passes.
            boolean recvFrameNumFlag = true;
            boolean ignoreError = false;

            // 0:do nothing  1: sendFrameNumIncreased  2:recvFrameNumIncreased
            int frameNumberFlag = 0;
            int frameNumber = 0;
            short sendFrameNum = 0;
            short recvFrameNum = 0;

            Frame commFrame = new Frame();
            if (packList.size() < 2) {
                Logger.error("WAV2CMD", "Unpack FRAME_LENGTH_ERROR");
                iReturnResult = ERR_LENGTH;
            } else if (STX != packList.get(0)) {
                Logger.error("WAV2CMD", "Unpack FRAME_STX_ERROR");
                iReturnResult = ERR_STX;
            } else {
                commFrame.setStx(STX);
                byte iCurrentType = packList.get(1);
                if ((65 != iCurrentType) && (68 != iCurrentType) && (80 != iCurrentType)
                        && (67 != iCurrentType) && (83 != iCurrentType) && (77 != iCurrentType)
                        && (78 != iCurrentType)) {
                    Logger.error("WAV2CMD", "Unpack FRAME_TYPE_ERROR");
                    iReturnResult = ERR_TYPE;
                } else {
                    commFrame.setType(iCurrentType);

                    if (packList.size() >= FRAME_OVERHEAD) {
                        // 帧号：高位在前
                        frameNumber = (0xFF00 & (packList.get(2) << 8)) | (0xFF & packList.get(3));
                        Logger.error(TAG, "current FrameNumber:" + frameNumber + " expect FrameNumber:" + FrameUtil.getRecvFrameNumber());
                        // An ACK is accepted when its number is one above the stored send number.
                        // An ACK equal to the send number is treated as a repeat, and any other
                        // number is rejected. The short casts make the difference wrap correctly:
                        // send 0xFFFF with ACK 0x0000 gives (short)(0 - 65535) = 1, which is
                        // accepted.
                        if (65 == iCurrentType ) {
                            if((short)(frameNumber-FrameUtil.getSendFrameNumber()) == 1){
                                frameNumberFlag = 1;
                                sendFrameNum = (short) frameNumber;
                            }else if((short)(FrameUtil.getSendFrameNumber() - frameNumber) == 0){
                                Logger.error(TAG, "\u93ba\u30e6\u6579\u95b2\u5d85\u5f42\u6434\u65c2\u74df\u951f\ufffd..\u93ba\u30e6\u6579\u9352\u626e\u6b91 frame = " + frameNumber + " \u6dc7\u6fc6\u74e8\u9428\u5246endframe = " + getSendFrameNumber());
                                ignoreError = true;
                                recvFrameNumFlag = false;
                            }else {
                                Logger.error(TAG, "\u93ba\u30e6\u6579\u95bf\u6b12\ue1e4\u6434\u65c2\u74df\u951f\ufffd..\u93ba\u30e6\u6579\u9352\u626e\u6b91 frame = " + frameNumber + " \u6dc7\u6fc6\u74e8\u9428\u5246endframe = " + getSendFrameNumber());
                                recvFrameNumFlag = false;
                            }
                        }else if(68 == iCurrentType){
                            // A 'D' frame is accepted when the first-frame flag is set or its
                            // number equals the expected receive number, which then becomes number
                            // + 1. A number one below the expected value is a repeat: expected
                            // 0x0040 with frame 0x003F is dropped.
                            if(isFirstFrame() || (short)(frameNumber - getRecvFrameNumber()) == 0){
                                frameNumberFlag = 2;
                                recvFrameNum = (short) (frameNumber+1);
                            }else if((short) (getRecvFrameNumber() - frameNumber) == 1){
                                Logger.error(TAG, "\u93ba\u30e6\u6579DATA\u95b2\u5d85\u5f42\u951f\ufffd..\u93ba\u30e6\u6579\u9352\u626e\u6b91 frame = " + frameNumber + " \u6dc7\u6fc6\u74e8\u9428\u5245ecvframe = " + getRecvFrameNumber());
                                recvFrameNumFlag = false;
                                ignoreError = true;
                            }else{
                                Logger.error(TAG, "\u93ba\u30e6\u6579DATA\u752f\u0447\u654a\u951f\ufffd..\u93ba\u30e6\u6579\u9352\u626e\u6b91 frame = " + frameNumber + " \u6dc7\u6fc6\u74e8\u9428\u5245ecvframe = " + getRecvFrameNumber());
                                recvFrameNumFlag = false;
                            }
                        }else if(80 == iCurrentType ){
                            sendFrameNum= (short) (FrameUtil.getSendFrameNumber()+1);
                            frameNumberFlag = 1;
                        }else{
                            Logger.error(TAG,"\u93ba\u30e6\u6579\u934f\u6735\u7cac\u7eeb\u8bf2\u7037\u6d93\u5d85\u57bd\u951f\ufffd..\u93ba\u30e6\u6579frame = " + frameNumber + " \u6dc7\u6fc6\u74e8recvframe = " + getRecvFrameNumber() + " \u6dc7\u6fc6\u74e8sendframe = " + getSendFrameNumber());
                        }
                        commFrame.setFrameNumber(frameNumber);
                        short iLen = (short) (packList.get(4) << 8);
                        iLen |= (short) (0xFF & packList.get(5));
                        Logger.debug(TAG, "length" + iLen);
                        if ((65 == iCurrentType) || (67 == iCurrentType)
                                || (83 == iCurrentType) || (78 == iCurrentType)) {
                            if (iLen != 0) {
                                return iCurrentType != 77 ? ERR_LENGTH : ERR_MESSAGE_IGNORED;
                            }
                        } else {
                            if (iLen != packList.size() - 8) {
                                Logger.debug(TAG, "PACKLIST SIZE=" + packList.size() + "Length=" + iLen);
                                return iCurrentType != 77 ? ERR_LENGTH : ERR_MESSAGE_IGNORED;
                            }
                        }
                        commFrame.setLength(iLen);
                        List<Byte> listData = new ArrayList<Byte>();
                        int offset = 6;
                        for (; offset < iLen + 6; offset++) {
                            listData.add(packList.get(offset));
                        }

                        commFrame.setData(listData);

                        // The LRC is only read here. ETB frames are checked against their own LRC,
                        // and ETX frames against the whole-message LRC.
                        byte lrc = packList.get(offset);
                        commFrame.setLrc(lrc);
                        // Both terminators are valid here. ETB means more frames of the same
                        // message follow.
                        if((ETB != packList.get(offset+1)) && (ETX != packList.get(offset+1))){
                            return iCurrentType != 77 ? ERR_ETX : ERR_MESSAGE_IGNORED;
                        }
                        commFrame.setEtx((byte)packList.get(offset+1));
                        Logger.debug("LRC", "^^^^^^^recv data^^^^^^");
                        //解析最后一位是0x17
                        if (ETB == packList.get(offset+1)) {
                            Logger.debug(TAG,"Recv Frame ETB");
                            List<Byte> data1 =commFrame.getData();
                            byte commFrameByte = 0x00;
                            commFrameByte = (byte) (commFrameByte ^ commFrame.getType());
                            commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF & (commFrame.getFrameNumber()>>8)));
                            commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF & commFrame.getFrameNumber()));

                            commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF&(commFrame.getLength()>>8)));

                            commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF & commFrame.getLength()));
                            for(int i = 0;i<data1.size();i++){
                                commFrameByte = (byte) (commFrameByte ^ data1.get(i));
                            }
                            if(commFrameByte != commFrame.getLrc()){
                                Logger.error("LRC", "ETB LRC WRONG " + commFrame.getType() + " LRC=" + commFrameByte + ":" + commFrame.getLrc());
                                return ERR_LRC;
                            }
                            Logger.debug("LRC", "ETB LRC OK" + commFrame.getType() + " LRC=" + commFrameByte);
                            // The end flag is set before the number decision, so data reports a
                            // non-final frame even when the frame is then rejected.
                            data.setEndFrame(false);
                            if(recvFrameNumFlag){
                                Logger.error("LRC", "ETB Add queue");
                                pendingFrames.offer(commFrame);
                                
                                data.setType(commFrame.getType());
                                data.setData(commFrame.getData());
                                data.setFrameNumber(commFrame.getFrameNumber());
                                
                                Logger.error(TAG, "ETB \u59dd\uff47\u2018");
                                // Counters move only here, after the per-frame LRC has passed. A
                                // corrupted ETB frame leaves them as they were.
                                if ((frameNumberFlag & 1) == 1) {
                                    FrameUtil.setSendFrameNumber((short) (sendFrameNum & 0xFFFF));
                                    Logger.error(TAG, "\u9359\u622f\u62f7?\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = " + getSendFrameNumber());
                                }
                                if ((frameNumberFlag & 2) == 2) {
                                    FrameUtil.setRecvFrameNumber((short) (recvFrameNum & 0xFFFF));
                                    Logger.error(TAG, "\u93ba\u30e6\u6579\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = " + getRecvFrameNumber());
                                }

                                // 第一包数据：记录第一包号
                                if((68 == iCurrentType) && isFirstFrame()){
                                    // The flag is cleared only once, so later 'D' frames must
                                    // match the receive number exactly.
                                    firstFrame = false;
                                    firstDataFrameNumber = (short) frameNumber;
                                    Logger.error(TAG, "\u95b2\u5d87\u7586\u68e3\u6827\u629a  = " + firstDataFrameNumber );
                                }
                                return RESULT_PENDING;
                            }
                            if (ignoreError){
                                return RESULT_WAIT_MORE;
                            }
                            Logger.error(TAG, "FrameNumber is Wrong");
                            return ERR_FRAME_NUMBER;
                        }
                        Logger.debug(TAG,"Recv Frame ETX");
                        data.setEndFrame(true);

                        // Rebuilds the whole-message LRC in the same way as packFrames: header
                        // bytes from the first used frame, the total length, then all data bytes
                        // in order. Example: a queued frame 0x20 with 4 bytes plus the current
                        // frame 0x21 with 2 bytes gives type ^ 0x00 ^ 0x20 ^ 0x00 ^ 0x06 ^ all 6
                        // bytes.
                        if (recvFrameNumFlag) {
                            // 合并缓存队列中的ETB帧和当前帧，校验整包数据
                            List<Byte> allData = new ArrayList<>();
                            byte commFrameByte = 0x00;
                            boolean first = true;
                            int allDataSize = 0;
                            Logger.error("LRC", "ETB num = " + pendingFrames.size());
                            // The queue is iterated in arrival order, which fixes both the data
                            // order and which frame supplies the header bytes.
                            for (Frame f : pendingFrames) {
                                if (f.getData() != null) {
                                    //判断向同一个队列中的消息类别
                                    if(f.getType() != commFrame.getType()){
                                        // A queued frame whose type differs from the ETX frame is
                                        // skipped entirely. It adds no data and cannot supply the
                                        // header bytes.
                                        Logger.error("LRC", "\u9359\u6220\u5e47\u6d93\u5d85\u6093TYPE \u951f\ufffd" + commFrame.getType() + " frameType = " + f.getType());
                                        continue;
                                    }
                                    allData.addAll(f.getData());
                                    allDataSize += f.getData().size();
                                }

                                if (first) {
                                    first = false;
                                    commFrameByte = (byte) (commFrameByte ^ f.getType());
                                    commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF & (f.getFrameNumber()>>8)));
                                    commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF & f.getFrameNumber()));

                                }
                            }
                            if(commFrame.getData()!= null) {
                                allData.addAll(commFrame.getData());
                                allDataSize += commFrame.getData().size();
                            }

                            // With no usable queued frame, as for a single-frame message, the
                            // header bytes come from the ETX frame itself.
                            if (first) {
                                commFrameByte = (byte) (commFrameByte ^ commFrame.getType());
                                commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF & (commFrame.getFrameNumber()>>8)));
                                commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF & commFrame.getFrameNumber()));
                            }

                            // Only the low 16 bits of the total size enter the LRC, matching the
                            // 2-byte length field.
                            commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF & (allDataSize >> 8)));
                            commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF & (allDataSize)));

                            Logger.error("FRAMEUTIL", "All Frame Size" + allData.size());
                            for (int i = 0; i < allData.size(); i++) {
                                commFrameByte = (byte) (commFrameByte ^ allData.get(i));
                            }
                            Logger.debug("FRAMEUTIL", "clacLRC:" + commFrameByte + " compareLRC:" + lrc);
                            if (commFrameByte == lrc) {
                                Logger.error("LRC", "Clear Frame Queue");
                                Logger.error(TAG, "ETX \u59dd\uff47\u2018");
                                // The queue is cleared only when the LRC matches. On a mismatch
                                // the queued frames stay and are joined again on the next ETX
                                // frame.
                                pendingFrames.clear();

                                data.setType(commFrame.getType());
                                data.setData(allData);

                                if ((frameNumberFlag & 1) == 1) {
                                    FrameUtil.setSendFrameNumber((short) (sendFrameNum & 0xFFFF));
                                    Logger.error(TAG, "\u9359\u622f\u62f7?\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = " + getSendFrameNumber());
                                }
                                if ((frameNumberFlag & 2) == 2) {
                                    FrameUtil.setRecvFrameNumber((short) (recvFrameNum & 0xFFFF));
                                    Logger.error(TAG, "\u93ba\u30e6\u6579\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = " + getRecvFrameNumber());
                                }
                                // 第一包数据：记录第一包号
                                if((68 == iCurrentType) && isFirstFrame()){
                                    firstFrame = false;
                                    firstDataFrameNumber = (short) frameNumber;
                                    Logger.error(TAG, "\u95b2\u5d87\u7586\u68e3\u6827\u629a  = " + firstDataFrameNumber );
                                }
                                Logger.debug("LRC", "ETX LRC OK " + commFrame.getType() + " LRC = " + commFrameByte);
                                return RESULT_SUCCESS;
                            }
                            Logger.error("LRC", "ETX LRC WRONG " + commFrame.getType());
                            return iCurrentType != 77 ? ERR_LRC : ERR_MESSAGE_IGNORED;
                        }
                        // When the number is rejected, the frame's own LRC decides. On a match the
                        // queue is cleared and the frame's data is returned, with RESULT_WAIT_MORE
                        // for a repeat and RESULT_SUCCESS otherwise. On a mismatch the result is
                        // ERR_LRC, or ERR_MESSAGE_IGNORED for 'M'.
                        Logger.error(TAG, "FrameNumber is Wrong");
                        byte commFrameByte = 0;
                        commFrameByte = (byte) (commFrameByte ^ commFrame.getType());
                        commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF & (commFrame.getFrameNumber()>>8)));
                        commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF & commFrame.getFrameNumber()));
                        commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF&(commFrame.getLength()>>8)));
                        commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF & commFrame.getLength()));
                        if (commFrame.getData() != null) {
                            for (int i = 0; i < commFrame.getData().size(); i++) {
                                commFrameByte = (byte) (commFrameByte ^ commFrame.getData().get(i));
                            }
                        }
                        if (commFrameByte == lrc) {
                            if (ignoreError){
                                //重复的数据帧，丢弃不处理
                                iReturnResult = RESULT_WAIT_MORE;
                            }
                            else {
                                Logger.error(TAG, "ETX \u752f\u0443\u5f7f\u95bf\u6b12\ue1e4\u951b\u5c7c\u7c9b\u9412\u79a8UCCESS");
                                if ((frameNumberFlag & 1) == 1) {
                                    FrameUtil.setSendFrameNumber((short) (sendFrameNum & 0xFFFF));
                                    Logger.error(TAG, "\u9359\u622f\u62f7?\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = " + getSendFrameNumber());
                                }
                                if ((frameNumberFlag & 2) == 2) {
                                    FrameUtil.setRecvFrameNumber((short) (recvFrameNum & 0xFFFF));
                                    Logger.error(TAG, "\u93ba\u30e6\u6579\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = " + getRecvFrameNumber());
                                }
                                // 第一包数据：记录第一包号
                                if ((68 == iCurrentType) && isFirstFrame()) {
                                    firstFrame = false;
                                    firstDataFrameNumber = (short) frameNumber;
                                    Logger.error(TAG, "\u95b2\u5d87\u7586\u68e3\u6827\u629a  = " + firstDataFrameNumber);
                                }
                                iReturnResult = RESULT_SUCCESS;
                            }
                            Logger.debug("LRC", " - ETX LRC OK " + commFrame.getType() + " LRC = " + commFrameByte);
                            Logger.error("LRC", "Clear Frame Queue");
                            pendingFrames.clear();
                            data.setType(commFrame.getType());
                            data.setData(commFrame.getData());
                            data.setFrameNumber(commFrame.getFrameNumber());
                            return iReturnResult;
                        }
                        Logger.error("LRC", " - ETX LRC FAIL " + commFrame.getType());
                        return iCurrentType != 77 ? ERR_LRC : ERR_MESSAGE_IGNORED;
                    }
                    // Reached for frames of 2 to 7 bytes with a valid STX and type.
                    if(iCurrentType != 77){
                        Logger.error("WAV2CMD", "Unpack FRAME_TYPE_ERROR [2]");
                        iReturnResult = ERR_LENGTH;
                    }else{
                        Logger.error("WAV2CMD", "Unpack FRAME_IGNORE_ERROR");
                        iReturnResult = ERR_MESSAGE_IGNORED;
                    }
                }
            }

        }else{
            // Any protocol version other than 0 or 1 is refused without reading packList.
            iReturnResult = ERR_PROTOCOL;
        }

        return iReturnResult;

    }

	/**
	 * 将消息打包为单一一帧，使用当前发送帧号
	 * 
	 * @param data
	 * @return 帧，类型不支持时返回null
	 */
        public static Frame packSingleFrame(CommMessage data) {

        // Builds a single ETX frame with no sync bytes, never split. Unlike packFrames, it ignores
        // the protocol version and chunk size, uses the current send number as it is, and advances
        // it by 8 only afterwards. Example: a stored 0x0010 gives frame 0x0010, and the stored
        // value becomes 0x0018. 'M' and unlisted types return null without changing the counter.
        short allData;
        byte dataHeader = data.getType();
        
        Logger.debug(TAG, "PackBluetoothFrame--commFrameType="+dataHeader);
        if (dataHeader == 68) {
            if (data.getData() != null) {
                allData = (short) data.getData().size();
            } else {
                allData = 0;
            }
            Logger.debug(TAG, "PackFrame DATA Length=" + allData);
        }else if (dataHeader == 83) {
            Logger.debug(TAG, "PackFrame ShutDown");
            allData = 0;

        } else if (dataHeader == 67) {
            Logger.debug(TAG, "PackFrame Cancel");
            allData = 0;

        }else if (dataHeader == 65) {
            Logger.debug(TAG, "PackFrame Command");
            allData = 0;

        } else if(dataHeader == 78){
            Logger.debug(TAG, "PackFrame NAK");
            allData = 0;
        }else if (dataHeader == 80) {
            if (data.getData() != null) {
                allData = (short) data.getData().size();
            } else {
                allData = 0;
            }
            Logger.debug(TAG, "PackFrame Paramater Lenght=" + allData);
        }

        else {
            return null;
        }
        // Same LRC layout as a protocol 1 frame: type, number high and low, length high and low,
        // then the data bytes.
        byte commFrameByte = 0x00;
        commFrameByte = (byte) (commFrameByte ^ dataHeader);//LRC校验
        commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF&(getSendFrameNumber()>>8)));//LRC校验
        commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF&getSendFrameNumber()));//LRC校验
        commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF&(allData>>8) ));//LRC校验
        commFrameByte = (byte) (commFrameByte ^ (byte) (0xFF & allData));//LRC校验

        // allData is above zero only for 'D' or 'P' with a non-null list, so the data list exists
        // here.
        for(int i = 0; i < allData; i++){
            commFrameByte = (byte)(commFrameByte ^ data.getData().get(i));
        }

        Frame commFrame = new Frame();
        commFrame.setStx(STX);
        commFrame.setType(dataHeader);
        
        commFrame.setFrameNumber(getSendFrameNumber());
        
        if (data.getData() != null){
            commFrame.setLength((short) data.getData().size());
        }else {
            commFrame.setLength((short) 0);
        }

        commFrame.setData(data.getData());
        commFrame.setLrc(commFrameByte);
        commFrame.setEtx(ETX);

        commFrame.setSyncBytes(null);

        // The short arithmetic wraps at 16 bits. Example: 0xFFF8 + 8 becomes 0, so the next frame
        // is numbered 0.
        short sendTempNum = (short) getSendFrameNumber();
        Logger.debug(TAG, "sendFrameNumber_this="+(sendTempNum&0xffff));
        sendTempNum = (short) (sendTempNum + FrameUtil.FRAME_OVERHEAD);
        Logger.debug(TAG, "sendFrameNumber_next="+(sendTempNum&0xffff));
        if (sendTempNum == 0)
        {
            setSendFrameNumber((short) 0);
        }
        else
        {
            setSendFrameNumber(sendTempNum);
        }

        return commFrame;
    }

	
	/**
	 * 读流解析帧数据时的状态
	 */
	private enum FrameState {
		STX,
		FRAMETYPE,
		FRAMENUMBER_HI,
		FRAMENUMBER_LO,
		FRAMELENGTH_HI,
		FRAMELENGTH_LO,
		FRAMEDATA,
		FRAMELRC,
		FRAMEETX,
		
	}

	/**
	 * 从流中按照规定的TimeOut边界读取一包数据，不解析。
	 * 先读帧头，根据帧头中的长度继续读取剩余数据
	 * 
	 * @param input
	 * @param frameBuffer
	 *            分配的数据空间
	 * @param iMaxBufferSize
	 *            允许的最大读取长度
	 * @param timeOut
	 *            超时时间
	 * 
	 * @return 读到的长度，帧头不足6字节时返回0
	 */
	public static int readFrameBytes(InputStream input, byte[] frameBuffer,
									 int iMaxBufferSize, int timeOut) {
		// Polls the stream every 10 ms until data is available or the timeout passes. It then
		// reads a header of up to 6 bytes, checks the declared length against frameBuffer, and
		// reads the remaining length + 2 bytes (data, LRC, terminator) into frameBuffer after the
		// header. The result counts header and body bytes together.
		int iTotalLen = 0;
		long beginTime = System.currentTimeMillis();
		// Buffer for the header read, sized by the caller's maximum.
		byte[] oBuffer = new byte[iMaxBufferSize];
		boolean headRead = false;
		Logger.info(TAG, "bluetoothReadMsg read...");
		int iLen = 0;
		boolean readingHead = false;
		try {
			while ((System.currentTimeMillis() - beginTime < timeOut)
					&& (iTotalLen < iMaxBufferSize)) {
				int available = input.available();
				if (available != 0) {
					if (!headRead) {
						// A read shorter than 6 bytes returns 0 and drops whatever was read, even
						// if more bytes arrive afterwards.
						iLen = input.read(oBuffer, 0, Math.min(6, oBuffer.length));
						if (iLen < 6) {
							Logger.info(TAG, "head length is less than 6");
							return 0;
						}
						// The high length byte is sign-extended, so a declared length with the top
						// bit set comes out negative and is refused by the next check. Example:
						// 0x80, 0x00 gives -32768.
						short iLenHi = (short) (oBuffer[4] << 8);
						int frameLength = (0xFF & oBuffer[5]) | iLenHi;
                        Logger.info(TAG,"framHeadBuf--recv len="+iLen+",frameLength="+frameLength);
                        // The whole frame (length + 8 bytes) must fit in frameBuffer. Otherwise
                        // the method returns 0 after consuming the header.
                        if (frameLength < 0 || frameLength + 8 > frameBuffer.length) {
                            Logger.info(TAG, "frame length out of range:" + frameLength);
                            return 0;
                        }
                        //复制帧头部分数据
                        System.arraycopy(oBuffer, 0, frameBuffer, 0, 6);

                        // 剩余数据：数据域 + LRC + ETX
                        iMaxBufferSize = frameLength + 2;
                        if(iLen >= 8){
                            if(iLen >= frameLength+8){
                                //读完这一帧所有的数据了
                                Logger.info(TAG,"all frame in one read");
                                System.arraycopy(oBuffer, 0, frameBuffer, 0, frameLength+8);
                                return iLen;
                            }
                            //读到的数据项不够总数据量，保存读到的数据
                            Logger.info(TAG,"the readed data len less than frameLength+8,continue read...");
                            System.arraycopy(oBuffer, 0, frameBuffer, 0, iLen);
                            iMaxBufferSize = frameLength + 8 - iLen;
                            readingHead = true;
                        }
					}
				} else {
					Thread.sleep(10);
				}
				// After the header pass, available is read again, so the body read uses only what
				// remains after the 6 header bytes.
				if (!headRead && available != 0) {
					available = input.available();
					headRead = true;
				}
				if (available != 0) {
					byte[] oTempBuffer;
					// The read is capped at the bytes still missing from this frame, so bytes
					// beyond this frame's declared size are not taken from the stream.
					if (available >= 0 && iTotalLen + available <= iMaxBufferSize) {
						oTempBuffer = new byte[available];
					} else
						oTempBuffer = new byte[iMaxBufferSize
								- iTotalLen];
					int read = input.read(oTempBuffer);
					Logger.info(TAG, "input.read() success,len=" + read);
					if (read != 0) {
						// In the usual case body bytes are placed at 6 + iTotalLen, right after
						// the header already copied.
						if (readingHead) {
							System.arraycopy(oTempBuffer, 0, frameBuffer, iTotalLen
									+ iLen, read);
						} else {
							System.arraycopy(oTempBuffer, 0, frameBuffer, iTotalLen
                                    + 6, read);
						}
                        iTotalLen += read;
                    }
					continue;
				}
				Thread.sleep(10);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException before any body byte sets the body count to -1. The result is
			// therefore -1 only when no header byte was read either.
			if (iTotalLen == 0) {
				iTotalLen = -1;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Logger.info(TAG, "receive length:" + iTotalLen + iLen);
		// Example: a complete frame of length 5 returns 6 + 7 = 13, which is length + 8.
		iLen += iTotalLen;

		return iLen;
	}

	/**
	 * 从流中按照规定的TimeOut边界读取单一一包数据，并解析返回
	 * 
	 * @param input
	 * @param timeOut
	 * @return
	 * @throws FrameException
	 * @throws TimeoutException
	 * @throws IOException
	 */
	public static CommMessage readFrame(InputStream input, long timeOut)
			throws FrameException, TimeoutException, IOException {
		// Fetches raw bytes with readFrameBytes and runs them through the FrameState machine,
		// XORing each field into the LRC as it passes. It returns a message at ETX, and throws
		// FrameException carrying an ERR_ code at the first bad field. State, running LRC and
		// collected data persist across passes of the outer loop. Frame numbers are neither
		// checked against nor written to the stored counters.
		List<Byte> cmdData = new ArrayList<Byte>();
		int iLen;
		byte commFrameByte = 0;
		FrameState state = FrameState.STX;
		short iFrameLength=0;
		short iFrameNumber =0;

		Frame commFrame = new Frame();
		long beginTime = System.currentTimeMillis();

		while ((System.currentTimeMillis() - beginTime) <= timeOut) {
			// A fresh buffer is allocated for each pass.
			byte[] oBuffer = new byte[65543];
			
			// Each call may itself wait up to the full timeout, and the outer time check runs only
			// between calls, so the total wait can exceed timeOut.
			iLen = readFrameBytes(input, oBuffer, 65543,
					(int) (timeOut));
			int offset = 0;

			Logger.debug(TAG, "receive data");

			// A non-positive count (timeout, short header, bad length or read error) skips
			// straight to the next outer pass.
			while (iLen > 0) {

				switch (state) {
				case STX:
					Logger.debug(TAG, "STX");
					if (oBuffer[offset] == STX) {
						commFrame.setStx(oBuffer[offset]);
						state = FrameState.FRAMETYPE;
					} else {
						FrameException e = new FrameException(
								"STX is wrong!");
						e.setErrorCode(ERR_STX);
						throw e;
					}
					break;
				case FRAMETYPE: // 'P','S','A','N','M','D','C'
					Logger.debug(TAG, "FRAMETYPE");
					if (!(oBuffer[offset] == 80
							|| oBuffer[offset] == 83
							|| oBuffer[offset] == 65
							|| oBuffer[offset] == 78
							|| oBuffer[offset] == 77
							|| oBuffer[offset] == 68 || oBuffer[offset] == 67)) {
						FrameException e = new FrameException(
								"FrameType is wrong!");
						e.setErrorCode(ERR_TYPE);
						throw e;
					}
					Logger.debug(TAG, "FRAMETYPE="+oBuffer[offset]);
					commFrameByte = (byte) (commFrameByte ^ oBuffer[offset]);
					commFrame.setType(oBuffer[offset]);
					state = FrameState.FRAMENUMBER_HI;
					break;
						case FRAMENUMBER_HI:
								Logger.debug(TAG, "FRAMENUMBER_HI");
								commFrameByte = (byte) (commFrameByte ^oBuffer[offset]);
								// Sign extension of the high byte makes every number above 0x7FFF
								// negative, which FRAMENUMBER_LO rejects. Example: 0x80, 0x01
								// throws ERR_FRAME_NUMBER.
								iFrameNumber= (short) (oBuffer[offset]<<8);
								state = FrameState.FRAMENUMBER_LO;
								break;
                        case FRAMENUMBER_LO:
                                Logger.debug(TAG, "FRAMENUMBER_LO");
                                iFrameNumber |= (short) (0xFF & oBuffer[offset]);
                                if(iFrameNumber<0){
                                    FrameException e = new FrameException(
                                            "FrameNumber is wrong!");
                                    e.setErrorCode(ERR_FRAME_NUMBER);
                                    throw e;
                                }

                                Logger.debug(TAG,"RcvFrameNumber="+iFrameNumber);
                                commFrameByte = (byte) (commFrameByte ^ oBuffer[offset]);
                                commFrame.setFrameNumber((int)iFrameNumber);
                                state = FrameState.FRAMELENGTH_HI;
                                break;
				case FRAMELENGTH_HI:
					Logger.debug(TAG, "FRAMELENGTH_HI");
					commFrameByte = (byte) (commFrameByte ^oBuffer[offset]);
					iFrameLength = (short)(oBuffer[offset]<<8);
					state = FrameState.FRAMELENGTH_LO;
					break;
				case FRAMELENGTH_LO:
					Logger.debug(TAG, "FRAMELENGTH_LO");
					iFrameLength |= (short) (0xFF & oBuffer[offset]);
					// Lengths below 0 or above 2048 are refused before any data byte is read.
					if(iFrameLength<0 || iFrameLength > 2048){
						FrameException e = new FrameException(
								"FrameLength is wrong!");
						e.setErrorCode(ERR_LENGTH);
						throw e;
					}
					Logger.debug(TAG, "frameLength="+iFrameLength);
					commFrameByte = (byte) (commFrameByte ^ oBuffer[offset]);

					commFrame.setLength(iFrameLength);
					state = FrameState.FRAMEDATA;
					break;

				case FRAMEDATA:
					// The byte that completes the data moves the state to FRAMELRC in the same
					// step, and the offset then advances onto the LRC byte.
					if(cmdData.size() < iFrameLength){
						commFrameByte = (byte) (commFrameByte ^ oBuffer[offset]);
						cmdData.add(oBuffer[offset]);
					}
					if(cmdData.size()==iFrameLength){
						Logger.debug(TAG,"FRAMEDATA");
						commFrame.setData(cmdData);
						state = FrameState.FRAMELRC;
					}
					break;
				case FRAMELRC:
					Logger.debug(TAG, "FRAMELRC");
					Logger.error(TAG, "offset:" + offset);
					// The running value at this point covers type, number bytes, length bytes and
					// data, which is the per-frame LRC that packSingleFrame and ETB frames carry.
					if (commFrameByte != oBuffer[offset]) {
						FrameException e = new FrameException(
								"FrameLRC is wrong! calcLRC:"+commFrameByte+" compareLRC:"+oBuffer[offset]);
						e.setErrorCode(ERR_LRC);
						throw e;

					} else {
						commFrame.setLrc(oBuffer[offset]);

					}
						state = FrameState.FRAMEETX;
					break;

				case FRAMEETX:
					Logger.debug(TAG, "FRAMEETX");

					// Only ETX is accepted, so an ETB frame of a multi-frame message throws
					// ERR_ETX here.
					if(oBuffer[offset] == ETX){
						commFrame.setEtx(oBuffer[offset]);
					}
					else {

						FrameException e = new FrameException("ETX is wrong!");

						e.setErrorCode(ERR_ETX);
						throw e;
					}
					CommMessage message = new CommMessage(commFrame.getType(), commFrame.getData());
					message.setFrameNumber(commFrame.getFrameNumber());
					return message;
				}
				// 数据域为空时，当前字节即为LRC，不前移
				if(state == FrameState.FRAMELRC && iFrameLength ==0){
					continue;
				}
				offset++;
				iLen--;
			}

		}
		Logger.debug(TAG, "Timeout");
		throw new TimeoutException("Unpack frame timeout");
	}

	/**
	 * 将二进制数组中转换为一个BitSet，每个字节为：开始位、8个数据位、校验位、停止位
	 * 
	 * @param source
	 *            需要转换的帧数据
	 * 
	 * @return 包含开始位，数据位，校验位和停止位的BitSet
	 */
	public static BitSet frameBytesToBits(List<Byte> source) {
		// Each byte becomes 11 bits: start 0, eight data bits with the lowest first, a parity bit
		// that is 1 when the byte has an odd number of ones, and stop 1. Example: 0x03 becomes 0 1
		// 1 0 0 0 0 0 0 0 1. The final stop bit is always set, so BitSet.length() equals 11 times
		// the byte count, and an empty source gives an empty set.
		BitSet rev = new BitSet();
		int bitindex = 0; // 当前所在位置

		Byte ToBitField = new Byte((byte) 0);
		Byte currentByte;

		int nOne = 0;
		for (int index = 0; index < source.size(); index++) {
			currentByte = source.get(index);
			nOne = 0;

			rev.set(bitindex++, false);// 开始位，恒为0

			for (int offset = 0; offset < 8; offset++) {
				// Bits 0 to 7 of the value are tested, so the sign of a negative byte does not
				// affect the result.
				if (((1 << offset) & currentByte.byteValue()) != 0) {
					rev.set(bitindex++, true);
					nOne++;
				} else {
					rev.set(bitindex++, false);
				}
			}

			if (nOne % 2 == 0) {
				rev.set(bitindex++, false);
			} else
				rev.set(bitindex++, true);

			rev.set(bitindex++, true);// set stop
		}
		return rev;
	}

	/**
	 * 将一串0,1的数组转换为普通帧List<Byte>，每11位为一个字节
	 * 
	 * @param valuesToParse
	 *            需要解析的位数组
	 * @param valuesLength
	 *            数组长度
	 * @param frameQueue
	 *            解析完毕后存放帧的队列
	 * @return 0正常，否则为错误码
	 */
	public static int bitsToFrames(int[] valuesToParse, int valuesLength,
			List<Byte> frameQueue) {
		// Decodes 0/1 values in 11-value groups back to bytes and drops a trailing partial group.
		// Example: valuesLength 25 is trimmed to 22, giving 2 bytes. valuesLength must not exceed
		// the array length.
		int needParseLength = valuesLength;
		int bitParityBit = 0;
		int errorCode = RESULT_SUCCESS;
		int[] tmpbitArray = new int[11];
		// 判断包是否是合
		if (needParseLength % 11 != 0) {
			needParseLength = needParseLength - needParseLength % 11;
		}
		int frameIndex = 0;

		// After trimming, the length is always a multiple of 11, so ERR_BIT_LENGTH is returned
		// only when fewer than 11 values were given.
		if (needParseLength != 0 && needParseLength % 11 == 0) {

			for (frameIndex = 0; frameIndex < needParseLength; frameIndex = frameIndex + 11) {
				System.arraycopy(valuesToParse, frameIndex, tmpbitArray, 0, 11);
				byte byteTmp = 0;
				bitParityBit = 0;

				// Value 0 is the start bit and must be 0. Values 1 to 8 supply data bits 0 to 7.
				// Value 9 must equal the count of ones modulo 2, and value 10 is the stop bit and
				// must be 1. Any value other than 1 counts as a zero data bit.
				for (int i = 0; i < tmpbitArray.length; i++) {
					if (i == 0 && tmpbitArray[i] != 0) {
						errorCode = ERR_BIT_START;
						break;
					}
					if (i == 9) {// parity
						if ((bitParityBit % 2 == 0 && tmpbitArray[i] != 0)
								|| (bitParityBit % 2 == 1 && tmpbitArray[i] != 1)) {
							errorCode = ERR_BIT_PARITY;
							break;
						}
					} else {
						if (i == 10 && tmpbitArray[i] != 1) {
							errorCode = ERR_BIT_STOP;
							break;
						}
						if (tmpbitArray[i] == 1) {
							bitParityBit++;
							byteTmp |= 1 << (i - 1);
						}
					}
				}
				if (errorCode != RESULT_SUCCESS) {
					break;
				}
				// Bytes decoded before a failing group stay in frameQueue.
				frameQueue.add(byteTmp);

			}
			if (errorCode != RESULT_SUCCESS) {
				Logger.error(TAG, "BIT2FRAME FAILED:" + errorCode + " "
						+ frameIndex);
			}
			// frameIndex is the start position of the failing group. A failure in groups 1 to 5
			// (frameIndex 0 to 44) becomes ERR_FRAME_IGNORED, while a failure in group 6
			// (frameIndex 55) or later keeps its specific code.
			if (errorCode != RESULT_SUCCESS
					&& frameIndex < 50) {
				errorCode = ERR_FRAME_IGNORED;
			}
		} else {
			errorCode = ERR_BIT_LENGTH;
		}

		return errorCode;
	}

	/**
	 * 将一串0,1的字符串转换为普通帧List<Byte>，每11位为一个字节
	 * 
	 * @param bitString 需要解析的二进制字符串
	 * @param frameQueue
	 *            解析完毕后存放帧的队列
	 * @return 0正常，否则为错误码
	 */
	public static int bitStringToFrames(String bitString, List<Byte> frameQueue) {
		// Performs the same decoding as bitsToFrames on a string of '0' and '1'. It returns at the
		// first bad group without any remapping of the error code. Characters past the last full
		// group are cut off before the character check, and bytes decoded before an error stay in
		// frameQueue.
		int errorCode =0;
		int needParseLength =0;
		BitSet bitSet = new BitSet();
		int bitParityBit = 0;
		BitSet tmpbitFrame = null;
		needParseLength = bitString.length();
		if (needParseLength % 11 != 0) {
			needParseLength = needParseLength - needParseLength % 11;
			bitString = bitString.substring(0, needParseLength);
		}
		if (needParseLength == 0 || needParseLength % 11 != 0)
			return ERR_BIT_LENGTH;
		for (int i = 0; i < bitString.length(); i++) {
			if (bitString.charAt(i) == '1') {
				bitSet.set(i, true);
			} else if (bitString.charAt(i) == '0') {
				bitSet.set(i, false);
			} else {
				// Any character other than '0' or '1' in the kept part fails the whole string
				// before any byte is decoded.
				return ERR_BIT_CHAR;
			}
		}
		int step = 11;
		for (int i = 0; i < (bitString.length()); i = i + step) {
			byte byteTmp = 0;
			bitParityBit = 0;
			// BitSet.get(from, to) returns a new set indexed from 0 for the group, so index j
			// lines up with the bit's position inside the 11-bit group.
			tmpbitFrame = bitSet.get(i, i + step);

			// j runs over all eleven bits of the group, including trailing zeros.
			for (int j = 0; j < step; j++) {
				if (j == 0 && tmpbitFrame.get(j)) {// start bit
					return ERR_BIT_START;
				}
				if ((j == 9)) {// 奇偶校验
					if (((bitParityBit % 2 == 0) && tmpbitFrame.get(j))
							|| ((bitParityBit % 2 == 1) && !tmpbitFrame.get(j))) {
						return ERR_BIT_PARITY;
					}
				} else {
					if (j == 10 && !tmpbitFrame.get(j)) {// stop bit err
						return ERR_BIT_STOP;
					}
					if (tmpbitFrame.get(j)) {
						bitParityBit++;
						byteTmp |= 1 << (j - 1);
					}
				}
			}
			frameQueue.add(byteTmp);
			tmpbitFrame.clear();
		}

		return errorCode;
	}

}
