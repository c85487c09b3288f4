/*
 * Pushes files over an open Bluetooth socket to a device that uses a framed, acknowledged
 * protocol. SocketThread reads raw bytes and posts them to UnpackThread. UnpackThread rebuilds
 * frames (STX, type, number, length, body, XOR LRC, ETX) and posts each frame to the control
 * thread. The control thread's handler drives the exchange state: it sends ACKs and NAKs, resends
 * on NAKs and timeouts, and wakes the caller through sendCondition and downloadCondition. The
 * caller's thread runs downloadData and sendFileData, sending one command at a time through
 * sendFile and reading each outcome from downloadState. The constructor must run before any
 * download, and endDownload tears all threads down.
 */
package com.landicorp.com.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.com.util.LogPrefix;
import com.landicorp.liu.comm.api.DownloadCallback;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance owns one socket and its three worker threads. The public download methods block the
 * calling thread until the transfer ends, and they also report through DownloadCallback on
 * separate short-lived threads.
 */
public class BluetoothDownloader {

    public static final int MODE_HALF_DUPLEX = 2;

	/**
	 * Codes returned by the download methods or passed to onDownloadError; ERROR_INVALID_PARAM,
	 * ERROR_IO and ERROR_INVALID_FILE come from this group, the rest of the codes the download
	 * paths use come from the group further down.
	 */
	public static final int ERROR_INVALID_FILE = -1;
	public static final int ERROR_INVALID_PARAM = -2;
	public static final int ERROR_CONNECT_FAILED = -3;
	public static final int ERROR_ABORTED = -4;
	public static final int ERROR_IO = -5;
	public static final int ERROR_SEND_TIMEOUT = -11;
	public static final int ERROR_RESET = -12;
	public static final int ERROR_RECV_FAILED = -13;
	public static final int ERROR_WAIT_TIMEOUT = -14;

	public static final int STATUS_OK = 1;
	public static final int STATUS_SUSPENDED = 11;
	public static final int STATUS_FAILED = 12;

	/**
	 * File types found from the 16-byte header text in downloadData; sendFileData turns each into
	 * the type byte of its opening command, for example FILE_TYPE_CTRL into 0x43 and FILE_TYPE_NLP
	 * into 0x4E.
	 */
	public static final int FILE_TYPE_CTRL = 0;
	public static final int FILE_TYPE_USER = 1;
	public static final int FILE_TYPE_PARA = 2;
	public static final int FILE_TYPE_UNS = 3;
	/* font file */
	public static final int FILE_TYPE_FONT = 4;
	/* user configuration file */
	public static final int FILE_TYPE_USCFG = 5;
	public static final int FILE_TYPE_DBCFG = 6;
	public static final int FILE_TYPE_PMPT = 7;
	public static final int FILE_TYPE_BTFW = 8;
	public static final int FILE_TYPE_GM = 9;

	/**
	 * Chosen only when the file path ends in NLP or nlp, in which case no header text is
	 * inspected.
	 */
	public static final int FILE_TYPE_NLP = 50;

	public static final int RESULT_FAILURE = -1;

	// tag
	private static final String LOG_TAG = "landiDownload";

	// version control
	private static final String VERSION = "1.1.5.0812";
	// DEFAULT MAX RETRY
	private static final int MAX_RETRIES = 3;

	/**
	 * unpackFrame requires every received frame to begin with FRAME_STX and end with FRAME_ETX and
	 * throws FrameException otherwise.
	 */
	private static final byte FRAME_STX = 0x02;
	private static final byte FRAME_ETX = 0x03;
	private static final byte FRAME_ACK_FLAG = 0x17;

	/**
	 * Current exchange phase; the control thread picks its handling of every message from this
	 * value, and the unpacker moves it from STATE_CONNECTED to STATE_RECEIVING when a frame
	 * arrives while idle.
	 */
	private int deviceState;
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_SENDING = 3;
	private static final int STATE_RECEIVING = 4;
	private static final int STATE_CLOSING = 5;
	private static final int STATE_RESET = 6;
	
	/**
	 * Codes handed to onDownloadError or returned from the download paths, e.g. ERROR_BUSY when
	 * downloadData is called while a download is still marked as running.
	 */
	public static final int ERROR_CRC_MISMATCH = -13;
	public static final int ERROR_HANDSHAKE_TIMEOUT = -12;
	public static final int ERROR_RECONNECT_LIMIT = -11;
	public static final int ERROR_INVALID_STATE = -10;
	public static final int ERROR_DEVICE_REJECTED = -9;
	public static final int ERROR_TRANSFER_ABORTED = -8;
	public static final int ERROR_BUSY = -7;
	public static final int ERROR_DEVICE_NOT_OPEN = -6;
	public static final int ERROR_BAD_ARGUMENT = -17;
	public static final int ERROR_FILE_READ = -5;
	public static final int ERROR_NO_MATCHING_FILE = -18;
	public static final int ERROR_FILE_NOT_FOUND = -4;
	public static final int ERROR_SEND_FAILED = -3;
	public static final int ERROR_UNSUPPORTED_TYPE = -2;
	public static final int ERROR_UNKNOWN = -100;

	private static boolean instanceActive = false;

	/**
	 * Timeouts of the current exchange; sendFile recomputes both for each command and
	 * resetToConnected and closeDevice put these starting values back.
	 */
	private long ackTimeoutMs = 1000;
	private long responseTimeoutMs = 5000;

	// handler of the control thread
	private static Handler controlHandler = null;
	private ControlThread controlThread = null;

	// handler of the thread that unpacks received data
	public Handler unpackHandler = null;
	private UnpackThread unpackThread = null;

	// guards the exchange state
	private Lock exchangeLock = null;
	// guards the socket while it is closed
	private Lock socketLock = null;

	/**
	 * Owns the socket streams; sendCommData writes through it, and endDownload or a disconnect
	 * closes the socket through cancel2 and sets this to null.
	 */
	private SocketThread socketThread;

	/**
	 * Only the value duplexCommMode changes behaviour: a data frame received in STATE_SENDING is
	 * then ACKed at once. It starts as defaultCommMode.
	 */
	private int commMode = 0;
	private final int defaultCommMode = 0;
	private final int duplexCommMode = 1;

	/**
	 * Set by connectSocket while a connect attempt runs; ConnectThread and the disconnect handler
	 * cancel it and clear it.
	 */
	private ConnectThread connectThread = null;
	// whether the connection succeeded
	private boolean connected = false;
	// signalled when the connect attempt is finished
	private ConditionVariable connectCondition = null;

	// state of the frame unpacker
	private ArrayList<Byte> rawData = new ArrayList<Byte>();
	/**
	 * rawData holds received bytes not yet consumed and frameData the body of the frame being
	 * parsed; together with unpackState, currentFrame and lrcAccumulator they are guarded by
	 * unpackLock and reset together after a format error.
	 */
	private ArrayList<Byte> frameData = new ArrayList<Byte>();
	private FrameState unpackState = FrameState.STX;
	private int frameNumber;
	/**
	 * Both start outside 0..65535, the only range the unpacker yields, so the first data frame can
	 * never be taken for a repeat of lastRcvFrameNumber.
	 */
	private int rcvFrameNumber = 75536;
	private int lastRcvFrameNumber = 75536;
	private short frameLength;
	private Frame currentFrame = null;
	private byte lrcAccumulator = 0;

	private Object sendLock = new Object();
	/**
	 * Guards the unpacker fields. The unpack thread takes exchangeLock while it holds this lock,
	 * so any code holding exchangeLock must release it before taking unpackLock.
	 */
	private Object unpackLock = new Object();
	private Object recvLock = new Object();

	/**
	 * deviceOpen gates sendFile and downloadData. exchanging is true from the moment sendFile
	 * starts an exchange until the control thread ends it, and a second sendFile call meanwhile
	 * returns -1.
	 */
	private boolean deviceOpen = false;
	private boolean exchanging = false;
	/**
	 * Counts resends after NAKs and timeouts and is cleared by an accepted ACK; once it reaches
	 * MAX_RETRIES the next failure gives up instead of resending.
	 */
	private int sendRetryCount = 0;
	/**
	 * Set by the unpacker on an LRC mismatch; the control thread sends a NAK for a format error
	 * only while this is true, then clears it.
	 */
	private boolean lrcError = false;
	/**
	 * True when a frame arrived while idle and the unpacker switched to STATE_RECEIVING, so the
	 * receive branch knows to restore STATE_CONNECTED for frames that carry nothing to deliver.
	 */
	private boolean lastStateConnected = false;

	// timers waiting for the ACK and for the response
	private Timer ackTimer = null;
	private Timer responseTimer = null;
	/**
	 * The last data command sendFile sent; every resend path sends this object again with the send
	 * counter rewound.
	 */
	private CommData pendingCommData = null;
	/**
	 * Closed by sendFile before it blocks; opened on an accepted ACK, on giving up after too many
	 * retries, on a disconnect while sending, and by the error path of sendCommData.
	 */
	private ConditionVariable sendCondition = new ConditionVariable();
	/**
	 * While true, sendFile also arms a response timer whose expiry posts arg1 14 to the control
	 * thread.
	 */
	private boolean noResponseExpected = true;

	/**
	 * Counts resends caused by ACKs with the wrong number; cleared by an accepted ACK, and once it
	 * reaches MAX_RETRIES the next wrong ACK gives up.
	 */
	private int wrongAckCount = 0;

	/**
	 * True from the start of a transfer in downloadData; the control thread touches downloadState
	 * and downloadCondition only while it is set.
	 */
	private boolean downloading = false;
	/**
	 * When true, an accepted ACK alone wakes the download thread; when false, the download thread
	 * waits for the device's data reply instead.
	 */
	private boolean awaitingAck = false;
	/**
	 * Created per download; the control thread opens it after writing downloadState, and the
	 * download thread blocks on it for at most 10 seconds per step.
	 */
	private ConditionVariable downloadCondition = null;
	/**
	 * Receives the first 512 bytes of each data frame that arrives while downloading; sendFileData
	 * reads both handshake replies from here.
	 */
	private byte[] recvBuffer = new byte[512];

	/**
	 * Sent as the last command of a download; its accepted ACK is what completes the run.
	 */
	private byte[] endPacket = new byte[] { 0x60, 0x55, 0x55, 0x55, 0x55 };

	/**
	 * Outcome of the current download step, written by the control thread before it opens
	 * downloadCondition and read by the download thread after each wait.
	 */
	private DownloadState downloadState = DownloadState.DOWNLOAD_START;
	/**
	 * Records which state the last disconnect message was handled in.
	 */
	private int lastDisconnectState = -1;

	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR,
	};

	/**
	 * One step per field of a received frame, in wire order: STX, type, frame number high and low
	 * byte, length high and low byte, body, LRC, ETX.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX,
	}

	/**
	 * Each numbered frame carries up to frameSize bytes of file data, sent as frameSize /
	 * packetSize = 2 packets; a file of n bytes needs (n + 4095) / 4096 frames.
	 */
	private final int frameSize = 4096;
	private final int packetSize = 2048;

	private final int FILE_MODE_NORMAL = 0;
	private final int FILE_MODE_NLP = 1;
	/**
	 * Set at the start of each download call from the file name; FILE_MODE_NLP skips header
	 * detection in downloadData.
	 */
	private int fileMode = FILE_MODE_NORMAL;

	/**
	 * Reused for every outgoing command and cleared before each one is built.
	 */
	private List<Byte> sendBuffer = new ArrayList<Byte>();
	private int downloadedBytes = 0;
	
	/**
	 * frameCallback is set once a transfer really starts and receives progress, completion and
	 * transfer errors; downloadCallback receives errors found before that, such as an unreadable
	 * file.
	 */
	private DownloadCallback frameCallback = null;
	private DownloadCallback downloadCallback = null;

	/**
	 * For an UNS package totalFrames is the frame count of all sub files and sentFrames the frames
	 * of sub files already finished, so progress runs across the whole package.
	 */
	private int totalFrames = 0;
	private int sentFrames = 0;
	private boolean unsFile = false;
	
	/**
	 * Values read by the progress-reporting threads started in sendFileData.
	 */
	private int progressFrame = 0;
	private int progressTotal = 0;

	private SocketThread socketThreadHolder() {
		return socketThread;
	}

	private void setDeviceState(int newDeviceStatus) {
		this.deviceState = newDeviceStatus;
	}

	private int getDeviceState() {
		return this.deviceState;
	}

	/**
	 * Connects the given socket on its own thread and reports through the connected flag and
	 * connectCondition, which connectSocket waits on.
	 */
	private class ConnectThread extends Thread {
		private BluetoothSocket socket;

		@SuppressLint("NewApi")
		public ConnectThread(BluetoothSocket socket) {
			this.socket = socket;
		}

		@Override
		@SuppressLint("NewApi")
		public void run() {
			Logger.info(LOG_TAG, "BEGIN ConnectThread ");
			boolean outcome = false;
			try {
				if (socket == null) {
					Logger.error(LOG_TAG, "mmSocket == null--1--");
					outcome = false;
				} else {
					Thread.sleep(3000);
					Logger.debug(LOG_TAG, "BEGIN mmSocket.connect()");
					// Blocks until the link is up; a failure arrives as IOException and leaves
					// outcome false.
					socket.connect();
					outcome = true;
				}
			} catch (IOException e) {
				Logger.error(LOG_TAG, "connect failed--1--IOException--message=" + e.getMessage());
				outcome = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
				Logger.error(LOG_TAG, "connect failed--1--InterruptedException");
				outcome = false;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				outcome = false;
			} catch (NullPointerException e) {
				e.printStackTrace();
				Logger.error(LOG_TAG, "connect failed--2--NullPointerException");
				outcome = false;
			}

			// On failure the socket is closed through the connectThread field and the field
			// cleared, so connectSocket finds nothing left to cancel; in both outcomes
			// connectCondition is opened to release the waiting thread.
			if (outcome == false) {
				Logger.error(LOG_TAG, "connect failed");
				if (connectThread != null) {
					connectThread.cancel3();
				}
				connectThread = null;
				connected = false;
				connectCondition.open();
			} else {
				Logger.error(LOG_TAG, "connect ok");
				connected = true;
				connectCondition.open();
			}
		}

		/**
		 * Waits up to one second for socketLock but closes the socket whether or not it got the
		 * lock; the lock is released only if it was acquired.
		 */
		public void cancel3() {
			try {
				Logger.debug(LOG_TAG, "SetupConnectionThread--cancel()");
				boolean socketObjectLock = false;
				try {
					socketObjectLock = socketLock.tryLock(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Logger.debug(LOG_TAG, "SetupConnectionThread--cancel()--get socketObjectLock");

				if (socket != null) {
					socket.close();
					socket = null;
				}

				if (socketObjectLock) {
					socketLock.unlock();
				}
			} catch (IOException e) {
				Logger.exception(LOG_TAG, "unable to close socket,socket during connection failure", e);
			}
		}
	}

	// handles received frames, timeouts and disconnects
	private class ControlThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			// The handler is created after Looper.prepare on this thread, so every message from
			// the unpacker, the timers and failed writes is handled here one at a time. It takes
			// exchangeLock on entry and its branches release it, some before firing callbacks or
			// waking the download thread.
			controlHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Logger.error(LOG_TAG, "CtrlThread handleMessage result:" + msg.arg1);
					exchangeLock.lock();
					Logger.error(LOG_TAG, "CtrlThread  lock 1");

					// arg1 0 is a parsed frame from the unpacker and arg1 20 a failed socket
					// write; other values, 5 from AckTimeoutTask, 7 from an unpack error and 14
					// from ResponseTimeoutTask, go to the last branch.
					if (msg.arg1 == 0) {// received frame
						CommData recvCommData = (CommData) msg.obj;
						if (recvCommData == null) {
							Logger.error(LOG_TAG, "recvCommData==null");
						}
						Logger.error(LOG_TAG, "Device state:" + getDeviceState());
						// Frames received while disconnected, connecting or idle in
						// STATE_CONNECTED are dropped; an idle frame normally arrives here already
						// switched to STATE_RECEIVING by the unpacker.
						switch (getDeviceState()) {
						case STATE_DISCONNECTED:
							exchangeLock.unlock();
							break;

						case STATE_CONNECTING:
							exchangeLock.unlock();
							break;

						case STATE_CONNECTED:
							exchangeLock.unlock();
							break;

						// In STATE_SENDING the caller is blocked in sendFile, waiting for the ACK
						// of pendingCommData.
						case STATE_SENDING:
							// In duplex mode a data frame (command 68) is ACKed at once with a
							// number one past its own, and the send counter is saved and restored
							// around that ACK so the outgoing sequence is not disturbed.
							if (commMode == duplexCommMode && recvCommData.getCommand() == 68) {
								Logger.debug(LOG_TAG, "in state_sending--MODE_DUPLEX--receive data");
								rcvFrameNumber = recvCommData.getFrameNum();
								Logger.debug(LOG_TAG, "recvData framNum=" + rcvFrameNumber);
								byte[] recvData = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									recvData[i] = recvCommData.getData().get(i).byteValue();
								}

								CommData comdata_d = new CommData((byte) 65, null);
								int framenum_save = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (rcvFrameNumber+1));
								sendCommData(comdata_d);
								FrameUtil.setSendFrameNumber((short) framenum_save);

								if (rcvFrameNumber == lastRcvFrameNumber) {
									Logger.debug(LOG_TAG, "in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
								} else {
									lastRcvFrameNumber = rcvFrameNumber;
								}

								exchangeLock.unlock();
								break;
							}

							// Command 65 is what this class sends as an ACK and what it logs as
							// one when received.
							if (recvCommData.getCommand() == 65) {
								int result = 0;
								Logger.warn(LOG_TAG, "received ACK:FrameNum=" + recvCommData.getFrameNum() + ",last send data framNUM=" + (FrameUtil.getSendFrameNumber() - 8));
								// the ACK must carry the number of the last sent frame plus one
								if (FrameUtil.getSendFrameNumber() >= 0 && FrameUtil.getSendFrameNumber() <= 7)
								{
									// The current send counter minus 8 is taken as the number of
									// the frame just sent. For a counter of 0..7 that is negative,
									// so 65536 is added: with counter 7, temp is 65535 and an ACK
									// numbered 0 is accepted; with counter 3, temp is 65531 and
									// ++temp requires 65532.
									int temp = 256 * 256 + FrameUtil.getSendFrameNumber() - 8;
									if ((recvCommData.getFrameNum() == 0) && (temp == 65535))// frame number wrapped around
									{
										result = 1;
									} else if (recvCommData.getFrameNum() == ++temp) {
										result = 1;
									} else {
										result = 0;
									}
								} else {
									// Example: a counter of 20 means the last frame went out as
									// 12, so only an ACK numbered 13 is accepted.
									if (recvCommData.getFrameNum() == FrameUtil.getSendFrameNumber() - 8 + 1) {
										result = 1;
									} else
										result = 0;
								}

								// An accepted ACK clears both retry counters, ends the exchange,
								// moves to STATE_RECEIVING for a possible reply, stops the ACK
								// timer and releases sendFile. The response timer armed by
								// sendFile keeps running, so a reply that never comes still
								// produces arg1 14.
								if (result == 1) {
									sendRetryCount = 0;
									wrongAckCount = 0;
									exchanging = false;

									setDeviceState(STATE_RECEIVING);

									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}

									Logger.warn(LOG_TAG, "send open 2");
									sendCondition.open();
									sendRetryCount = 0;
									//for download
									if(downloading){
										downloadState = DownloadState.DOWNLOAD_SEND_OK;
										if(awaitingAck){
											downloadCondition.open();
											Logger.debug(LOG_TAG, "mDownLoadCondition open--0");
										}
									}
								} else {
									// With MAX_RETRIES 3, a wrong ACK is answered with up to three
									// resends; the next wrong one ends the exchange, releases
									// sendFile and, when downloading, reports DOWNLOAD_ERROR and
									// ERROR_TRANSFER_ABORTED.
									if (wrongAckCount >= MAX_RETRIES) {
										wrongAckCount = 0;

										resetToConnected();

										Logger.warn(LOG_TAG, "STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");

										Logger.warn(LOG_TAG, "send open 9");
										sendCondition.open();

										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										if(downloading){
											downloadState = DownloadState.DOWNLOAD_ERROR;
											downloadCondition.open();
											Logger.debug(LOG_TAG, "mDownLoadCondition open--1");
											// Callbacks run on a new thread, so user code runs off
											// the control thread and cannot stall message
											// handling.
											new Thread() {  
												@Override  
												public void run() {  
													if(frameCallback != null){
														frameCallback.onDownloadError(ERROR_TRANSFER_ABORTED);
													}
												}  
											}.start();
										}
									} else {
										Logger.error(LOG_TAG, "received wrong ACK, resend data");
										// The counter is moved back by 8, the same offset the ACK
										// check uses for the last sent frame, before
										// pendingCommData is packed again, and is restored
										// afterwards; a fresh ACK timer covers the resend.
										int framenum_save = FrameUtil.getSendFrameNumber();
										FrameUtil.setSendFrameNumber((short) (framenum_save-8));
										Logger.error(LOG_TAG, "resend data framNumber=" + FrameUtil.getSendFrameNumber());
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										ackTimer = new Timer();
										ackTimer.schedule(new AckTimeoutTask(), ackTimeoutMs);
										sendCommData(pendingCommData);
										FrameUtil.setSendFrameNumber((short) framenum_save);
										wrongAckCount++;
									}
								}
							} else if (recvCommData.getCommand() == 78) {

								if (sendRetryCount >= MAX_RETRIES) {
									sendRetryCount = 0;
									resetToConnected();
									Logger.warn(LOG_TAG, "STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
									Logger.warn(LOG_TAG, "send open 3");
									sendCondition.open();

									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (responseTimer != null) {
										responseTimer.cancel();
										responseTimer = null;
									}
									if(downloading){
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										Logger.debug(LOG_TAG, "mDownLoadCondition open--2");
										new Thread() {  
											@Override  
											public void run() {  
												if(frameCallback != null){
													frameCallback.onDownloadError(ERROR_TRANSFER_ABORTED);
												}
											}  
										}.start();
									}
								} else {
									Logger.error(LOG_TAG, "received NAK, resend data");
									// reset send data
									int framenum_save = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (framenum_save-8));
									Logger.error(LOG_TAG, "resend data framNumber=" + FrameUtil.getSendFrameNumber());
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									ackTimer = new Timer();
									ackTimer.schedule(new AckTimeoutTask(), ackTimeoutMs);
									sendCommData(pendingCommData);
									FrameUtil.setSendFrameNumber((short) framenum_save);
									sendRetryCount++;
								}
							} else if (recvCommData.getCommand() == 68 || recvCommData.getCommand() == 77) {
								Logger.debug(LOG_TAG, "received data or message in sending state");
								
								if (recvCommData.getCommand() == 68 &&lastRcvFrameNumber == recvCommData.getFrameNum()) //for ACK is lost, the device send the data again.
								{
									CommData comdata_d = new CommData((byte) 65, null);
									int framenum_save = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (rcvFrameNumber+1));
									sendCommData(comdata_d);
									FrameUtil.setSendFrameNumber((short) framenum_save);
								}
							}else if(recvCommData.getCommand() == 80){
								Logger.debug(LOG_TAG, "receive paramater fram in sending state,abandon");
							}else {
								Logger.debug(LOG_TAG, "unknoe commond,abandon...");
							}

							exchangeLock.unlock();

							break;

						// Entered after an accepted ACK, or by the unpacker when a frame arrives
						// while idle; most paths below return to STATE_CONNECTED.
						case STATE_RECEIVING:
							if (recvCommData == null) {
								Logger.debug(LOG_TAG, "recvCommData==null in ctrl thread");
							}
							if (recvCommData.getData() == null) {
								Logger.debug(LOG_TAG, "recvCommData.getData()==null in ctrl thread");
							}

							Logger.debug(LOG_TAG, "SUCCESS STATE_RECVING");
							rcvFrameNumber = recvCommData.getFrameNum();
							Logger.debug(LOG_TAG, "SUCCESS STATE_RECVING,FrameNum= " + rcvFrameNumber);
							// ACK, NAK and command 80 frames carry nothing to deliver. If the
							// frame came in while idle the state goes back to STATE_CONNECTED;
							// otherwise it stays STATE_RECEIVING and the response timer keeps
							// running.
							if (recvCommData.getCommand() == 65 || recvCommData.getCommand() == 78
									|| recvCommData.getCommand() == 80) {
								Logger.debug(LOG_TAG, "COMMAND/NAK/PARAMATER ABANDON");
								if(lastStateConnected == true){
									Logger.debug(LOG_TAG, "lastStateIsConnected=true,set it false--1");
									lastStateConnected = false;
									setDeviceState(STATE_CONNECTED);
								}
								exchangeLock.unlock();
							} else if (recvCommData.getCommand() == 68) {
								if(lastStateConnected == true){
									Logger.debug(LOG_TAG, "lastStateIsConnected=true,set it false--2");
									lastStateConnected = false;
								}
								
								// The body is copied out; while downloading, its first 512 bytes
								// also land in recvBuffer for the handshake checks in
								// sendFileData.
								byte[] recvData = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									recvData[i] = recvCommData.getData().get(i).byteValue();
									if (downloading && i < recvBuffer.length) {
										recvBuffer[i] = recvCommData.getData().get(i).byteValue();
									}
								}

								// Every data frame is ACKed with its own number plus one, repeats
								// included, using the same save and restore of the send counter.
								CommData comdata_d = new CommData((byte) 65, null);
								int framenum_save = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (rcvFrameNumber+1));
								sendCommData(comdata_d);
								FrameUtil.setSendFrameNumber((short) framenum_save);

								// A repeat of the last delivered frame only returns to
								// STATE_CONNECTED and does not wake the download thread; a new
								// frame also cancels the response timer and, when downloading,
								// wakes it with DOWNLOAD_RECEIVE.
								if (rcvFrameNumber == lastRcvFrameNumber) {
									Logger.debug(LOG_TAG, "received same fram,but we have received it last time,abandon it now");
									resetToConnected();

									exchangeLock.unlock();
								} else {
									lastRcvFrameNumber = rcvFrameNumber;
									
									resetToConnected();

									if (responseTimer != null) {
										responseTimer.cancel();
										responseTimer = null;
									}

									// The lock is released before the download thread is woken,
									// because its next sendFile call takes exchangeLock.
									exchangeLock.unlock();
									Logger.debug(LOG_TAG, "downloadFlag=" + downloading + ",commMode=" + commMode);
									if (downloading) {
										downloadedBytes = recvData.length;
										downloadState = DownloadState.DOWNLOAD_RECEIVE;
										downloadCondition.open();
										Logger.debug(LOG_TAG, "mDownLoadCondition open--3");
									}
								}
							} else if (recvCommData.getCommand() == 77) {
								if(lastStateConnected == true){
									Logger.debug(LOG_TAG, "lastStateIsConnected=true,set it false--3");
									lastStateConnected = false;
								}
								byte[] recvData = new byte[recvCommData.getData().size()];
								for (int i = 0; i < recvCommData.getData().size(); i++) {
									recvData[i] = recvCommData.getData().get(i).byteValue();
								}

								if (downloading) {
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									if (responseTimer != null) {
										responseTimer.cancel();
										responseTimer = null;
									}
									
									resetToConnected();
									exchangeLock.unlock();

									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									Logger.debug(LOG_TAG, "mDownLoadCondition open--333");
									new Thread() {  
										@Override  
										public void run() {  
											if(frameCallback != null){
												frameCallback.onDownloadError(ERROR_DEVICE_REJECTED);
											}
										}  
									}.start();
								} else {
									exchangeLock.unlock();
								}
							} else {
								// Any other frame type the unpacker accepts, such as 0x53 or 0x43,
								// stops both timers, returns to STATE_CONNECTED and fails a
								// running download as rejected.
								if(lastStateConnected == true){
									Logger.debug(LOG_TAG, "lastStateIsConnected=true,set it false--4");
									lastStateConnected = false;
								}
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								if (responseTimer != null) {
									responseTimer.cancel();
									responseTimer = null;
								}

								resetToConnected();

								exchangeLock.unlock();
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									Logger.debug(LOG_TAG, "mDownLoadCondition open--4");
									new Thread() {  
										@Override  
										public void run() {  
											if(frameCallback != null){
												frameCallback.onDownloadError(ERROR_DEVICE_REJECTED);
											}
										}  
									}.start();
								}
							}
							break;

						default:
							break;

						}
					} else if (msg.arg1 == 20) {// write failed, link lost
						Logger.error(LOG_TAG, "ctrl thread--disconnect,deviceState=" + getDeviceState());
						// Teardown depends on the state, and each branch does nothing more once
						// deviceOpen is false.
						switch (getDeviceState()) {
						case STATE_DISCONNECTED:
							lastDisconnectState = STATE_DISCONNECTED;
							exchangeLock.unlock();
							break;

						case STATE_CONNECTING:
							// A lost link while connecting releases the connectSocket waiter with
							// connected false.
							connected = false;
							exchangeLock.unlock();
							connectCondition.open();
							lastDisconnectState = STATE_CONNECTING;
							break;

						case STATE_CONNECTED:
							if (deviceOpen == false) {
								Logger.error(LOG_TAG, "already closed device");
								exchangeLock.unlock();
								break;
							}

							// Tears down every worker: the connect and socket threads, the unpack
							// looper and finally this thread's own looper. controlHandler is
							// cleared first, so timer tasks and the unpacker find it null and stop
							// posting.
							if (connectThread != null) {
								connectThread.cancel3();
								connectThread = null;
							}

							if (socketThread != null) {
								socketThread.cancel2();
								socketThread = null;
							}

							controlHandler = null;
							controlThread = null;

							if (unpackHandler != null) {
								unpackHandler.removeMessages(0);
								unpackHandler.getLooper().quit();
								unpackHandler = null;
								unpackThread = null;
							}

							if (ackTimer != null) {
								ackTimer.cancel();
								ackTimer = null;
							}
							getLooper().quit();
							lastDisconnectState = STATE_CONNECTED;
							exchangeLock.unlock();

							break;

						case STATE_SENDING:
							if (deviceOpen == false) {
								Logger.error(LOG_TAG, "already closed device");
								exchangeLock.unlock();
								break;
							}

							if (connectThread != null) {
								connectThread.cancel3();
								connectThread = null;
							}

							if (socketThread != null) {
								socketThread.cancel2();
								socketThread = null;
							}

							controlHandler = null;
							controlThread = null;

							if (unpackHandler != null) {
								unpackHandler.removeMessages(0);
								unpackHandler.getLooper().quit();
								unpackHandler = null;
								unpackThread = null;
							}

							if (ackTimer != null) {
								ackTimer.cancel();
								ackTimer = null;
							}

							Logger.debug(LOG_TAG, "send open 7");
							// Opening sendCondition lets the caller blocked in sendFile return;
							// the response timer is not cancelled, but its post is skipped since
							// controlHandler is now null.
							sendCondition.open();
							getLooper().quit();
							exchangeLock.unlock();
							lastDisconnectState = STATE_SENDING;
							break;

						case STATE_RECEIVING:
							if (deviceOpen == false) {
								Logger.error(LOG_TAG, "already closed device");
								exchangeLock.unlock();
								break;
							}

							if (connectThread != null) {
								connectThread.cancel3();
								connectThread = null;
							}

							if (socketThread != null) {
								socketThread.cancel2();
								socketThread = null;
							}

							controlHandler = null;
							controlThread = null;

							if (unpackHandler != null) {
								unpackHandler.removeMessages(0);
								unpackHandler.getLooper().quit();
								unpackHandler = null;
								unpackThread = null;
							}

							if (ackTimer != null) {
								ackTimer.cancel();
								ackTimer = null;
							}
							getLooper().quit();
							exchangeLock.unlock();
							lastDisconnectState = STATE_RECEIVING;
							break;

						default:
							break;
						}

					} else {
						DeviceError errorReport = new DeviceError(8, "Unknown Error, call closeResource and open device again.");
						errorReport.setErrorCode(msg.arg1);
						errorReport.setDetailCode(msg.arg1);

						// recvframenum keeps the number of the frame that failed to unpack, read
						// before currentFrame is replaced, so a NAK can be numbered one past it.
						int recvframenum = 0;
						if (msg.arg1 == 7) {// frame format error
							Logger.error(LOG_TAG, "ctrlThead--FRAMEFORMAT ERROR,code=" + msg.arg1);
							
							// exchangeLock is released before unpackLock is taken because the
							// unpacker takes exchangeLock while holding unpackLock; taking the two
							// in the opposite order could deadlock.
							exchangeLock.unlock();
							
							synchronized (unpackLock) {
								// clear all data
								unpackState = FrameState.STX;
								// All partly parsed data is dropped, including any bytes that
								// followed the bad one in rawData, and parsing restarts at STX
								// with a zeroed accumulator.
								rawData.clear();
								frameData.clear();
								recvframenum = currentFrame.getFrameNumber();
								Logger.error(LOG_TAG, "ctrlThead--FRAMEFORMAT ERROR"+",frameNum ="+recvframenum);
								currentFrame = new Frame();
								lrcAccumulator = 0;
							}
							exchangeLock.lock();
						}
						Logger.warn(LOG_TAG, "DeviceState=" + getDeviceState());
						switch (getDeviceState()) {
						case STATE_DISCONNECTED:
							exchangeLock.unlock();
							break;

						case STATE_CONNECTING:
							exchangeLock.unlock();
							break;

						case STATE_CONNECTED:
							// A format error while idle sends a NAK only for an LRC failure; a bad
							// STX, type, length or ETX needs nothing beyond the reset above.
							if (msg.arg1 == 7) {
								Logger.debug(LOG_TAG, "STATE_CONNECTED--lrcError=" + lrcError);
								if (lrcError) {
									Logger.debug(LOG_TAG, "STATE_CONNECTED--LRC ERROR,send NAK");
									CommData comdata_d = new CommData((byte) 78, null);
									int framenum_save = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (recvframenum+1));
									sendCommData(comdata_d);
									FrameUtil.setSendFrameNumber((short) framenum_save);
									lrcError = false;
								}

								exchangeLock.unlock();
								break;
							}
							
							// Timeouts while idle stop the ACK timer and, when downloading, report
							// DOWNLOAD_ERROR to the waiting thread without a callback.
							if (ackTimer != null) {
								ackTimer.cancel();
								ackTimer = null;
							}

							exchangeLock.unlock();
							
							if (downloading) {
								downloadState = DownloadState.DOWNLOAD_ERROR;
								downloadCondition.open();
								Logger.debug(LOG_TAG, "mDownLoadCondition open--9");
							}
							
							break;

						case STATE_SENDING:

							if (msg.arg1 == 14) {
								Logger.debug(LOG_TAG, "wait data timeout--state=STATE_SENDING");
							}
							
							// Ack timeouts (5), response timeouts (14) and format errors (7) all
							// lead to a resend while sendRetryCount is below MAX_RETRIES. Giving
							// up releases sendFile and, when downloading, reports
							// ERROR_RECONNECT_LIMIT.
							if (sendRetryCount >= MAX_RETRIES) {
								resetToConnected();
								Logger.debug(LOG_TAG, "STATE_SEND-reconnect--send reach max 2");
								sendCondition.open();
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}

								if (responseTimer != null) {
									responseTimer.cancel();
									responseTimer = null;
								}
								Logger.error(LOG_TAG, "reconnect--send reach max 2, set STATE_DISCONNECT");
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									Logger.debug(LOG_TAG, "mDownLoadCondition open--11");
									new Thread() {  
											@Override  
											public void run() {  
												if(frameCallback != null){
													frameCallback.onDownloadError(ERROR_RECONNECT_LIMIT);
												}
											}  
										}.start();
								}
							} else {
								Logger.error(LOG_TAG, "timeout, resend data");
								// reset send data
								int framenum_save = FrameUtil.getSendFrameNumber();
								// Same rewind-by-8 and restore of the send counter as the NAK
								// path, with a new ACK timer for the resend.
								FrameUtil.setSendFrameNumber((short) (framenum_save-8));
								Logger.error(LOG_TAG, "resend data framNumber=" + FrameUtil.getSendFrameNumber());
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								ackTimer = new Timer();
								ackTimer.schedule(new AckTimeoutTask(), ackTimeoutMs);
								sendCommData(pendingCommData);
								FrameUtil.setSendFrameNumber((short) framenum_save);
								sendRetryCount++;
							}

							exchangeLock.unlock();
							break;

						case STATE_RECEIVING:
							// An LRC failure while waiting for the device's reply is NAKed with
							// the failed frame's number plus one and the wait goes on; other
							// format errors are ignored here.
							if (msg.arg1 == 7) {
								Logger.debug(LOG_TAG, "STATE_RECVING--lrcError=" + lrcError);
								if (lrcError) {
									Logger.debug(LOG_TAG, "STATE_RECVING--LRC ERROR,send NAK");
									CommData comdata_d = new CommData((byte) 78, null);
									int framenum_save = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (recvframenum+1));
									sendCommData(comdata_d);
									FrameUtil.setSendFrameNumber((short) framenum_save);
									lrcError = false;
								}

								exchangeLock.unlock();
								break;
							}
							
							// Any timeout ends the wait and returns to STATE_CONNECTED. Only a
							// response timeout (14) maps to DOWNLOAD_TIMEOUT and
							// ERROR_HANDSHAKE_TIMEOUT; others, such as an ACK timeout, become
							// DOWNLOAD_ERROR with ERROR_UNKNOWN.
							resetToConnected();

							if (ackTimer != null) {
								ackTimer.cancel();
								ackTimer = null;
							}
							if (responseTimer != null) {
								responseTimer.cancel();
								responseTimer = null;
							}

							exchangeLock.unlock();

							if (msg.arg1 == 14) {
								Logger.debug(LOG_TAG, "wait data timeout--state=STATE_RECVING");
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_TIMEOUT;
									downloadCondition.open();
									Logger.debug(LOG_TAG, "mDownLoadCondition open--12");
									new Thread() {  
										@Override  
										public void run() {  
											if(frameCallback != null){
												Logger.debug(LOG_TAG, "call download callback--DOWNLOAD_ERROR_HANDSHARK_TIMEOUT");
												frameCallback.onDownloadError(ERROR_HANDSHAKE_TIMEOUT);
											}else{
												Logger.debug(LOG_TAG, "dlCallback==null");
											}
										}  
									}.start();
								}
							}else{
								if (downloading) {
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									Logger.debug(LOG_TAG, "mDownLoadCondition open--13");
									new Thread() {  
										@Override  
										public void run() {  
											if(frameCallback != null){
												frameCallback.onDownloadError(ERROR_UNKNOWN);
											}
										}  
									}.start();
								}
							}
							break;

						default:
							break;
						}
					}
				}
			};
			// Loops until endDownload or a disconnect quits this looper.
			Looper.loop();
		}
	}

	/**
	 * Runs unpackFrame for each chunk posted by SocketThread, one at a time on its own looper; any
	 * FrameException becomes arg1 7 for the control thread, which resets the unpacker.
	 */
	private class UnpackThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			unpackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Logger.debug(LOG_TAG, "UnpackDataThread handleMessage data len=:" + msg.arg1);
					switch (msg.what) {
					case 2:
						byte[] recvData = (byte[]) msg.obj;
						Logger.debug(LOG_TAG, "data len=" + (recvData.length));
						try {
							// The array's own length is passed because SocketThread posts an
							// exact-size copy of each read.
							unpackFrame(recvData, recvData.length);
						} catch (FrameException e) {
							Logger.error(LOG_TAG, e.toString());
							if (controlHandler != null) {
								Message result = controlHandler.obtainMessage();
								result.arg1 = 7;
								result.obj = null;
								result.sendToTarget();
							}
						}
						break;
					default:
						break;
					}
				}
			};
			Looper.loop();
		}
	}

	// writes frames to the socket and hands the bytes it reads to unpackHandler
	private class SocketThread extends Thread {
		private final InputStream inputStream;
		private final OutputStream outputStream;
		private BluetoothSocket socket;

		/**
		 * The streams are fetched once here; if that throws, both stay null.
		 */
		public SocketThread(BluetoothSocket socket) {
			Logger.debug(LOG_TAG, "create ExchangeThread");
			InputStream tempIn = null;
			OutputStream tempOut = null;
			this.socket = socket;

			try {
				tempIn = socket.getInputStream();
				tempOut = socket.getOutputStream();
			} catch (IOException e) {
				Logger.exception(LOG_TAG, "temp sockets not created", e);
			}
			this.inputStream = tempIn;
			this.outputStream = tempOut;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			try {
				// Reads until read returns 0 or -1 or throws, as it does when cancel2 closes the
				// socket. Each chunk is copied because buffer is reused by the next read while the
				// unpack thread may still hold the previous message; bytes read while
				// unpackHandler is null are dropped.
				for (int n; (n = inputStream.read(buffer)) > 0;) {
					if (unpackHandler != null) {
						unpackHandler.obtainMessage(2, n, 0, java.util.Arrays.copyOf(buffer, n)).sendToTarget();
					}
				}
			} catch (IOException e) {
				Logger.exception(LOG_TAG, "Exception during read", e);
			}
		}

		/**
		 * Runs on the caller's or the control thread, not on this one; a failed write posts arg1
		 * 20 so the control thread tears the link down.
		 */
		public void write(byte[] buffer) {
			try {
				outputStream.write(buffer);
			} catch (IOException e) {
				Logger.exception(LOG_TAG, "Exception during write", e);
				if (controlHandler != null) {
					Message msg = controlHandler.obtainMessage();
					msg.arg1 = 20;
					msg.obj = null;
					msg.sendToTarget();
				}
			}

		}

		/**
		 * Closing the socket also ends the blocking read in run.
		 */
		public void cancel2() {
			try {
				socket.close();
			} catch (IOException e) {
				Logger.exception(LOG_TAG, "close() of socket failed", e);
			}
		}
	}

	// Response Timeout task
	private class ResponseTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's own thread and only posts arg1 14, leaving all handling to the
			// control thread.
			exchangeLock.lock();
			if (controlHandler != null) {
				Message msg = controlHandler.obtainMessage();
				msg.arg1 = 14;
				msg.obj = null;
				msg.sendToTarget();
			}
			exchangeLock.unlock();
		}
	}

	// Ack Timeout task
	private class AckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's own thread and only posts arg1 5, leaving all handling to the
			// control thread.
			exchangeLock.lock();
			if (controlHandler != null) {
				Logger.debug(LOG_TAG, "WaitAckTimeoutTask-send ack timeout error handle event");
				Message msg = controlHandler.obtainMessage();
				msg.arg1 = 5;
				msg.obj = null;
				msg.sendToTarget();
			}
			exchangeLock.unlock();
		}
	}

	
	/**
	 * Ends an exchange: default timeouts, STATE_CONNECTED and exchanging false so the next
	 * sendFile may start. Timers and retry counters are left to the caller.
	 */
	private void resetToConnected() {
		ackTimeoutMs = 1000;
		responseTimeoutMs = 5000;
		setDeviceState(STATE_CONNECTED);
		exchanging = false;
	}

	/**
	 * Also clears deviceOpen, after which sendFile returns -2 and downloadData reports
	 * ERROR_DEVICE_NOT_OPEN.
	 */
	private void closeDevice() {
		ackTimeoutMs = 1000;
		responseTimeoutMs = 5000;
		setDeviceState(STATE_DISCONNECTED);
		exchanging = false;
		deviceOpen = false;
	}

	/**
	 * Starts a ConnectThread and waits for its result. Returns 0 when connected; otherwise closes
	 * the socket, sets STATE_DISCONNECTED and returns -2.
	 */
	private int connectSocket(BluetoothSocket socket) {
		int result = 0;
		connected = false;
		connectCondition = new ConditionVariable();

		connectThread = new ConnectThread(socket);
		connectThread.start();

		// Returns early once ConnectThread or the disconnect handler opens the condition; after 60
		// seconds without either, connected is still false.
		connectCondition.block(60000);
		connectCondition.close();
		connectCondition = null;

		if (connected) {
			Logger.error(LOG_TAG, "connecting bluetooth success");
		} else {
			setDeviceState(STATE_DISCONNECTED);
			if (connectThread != null) {
				connectThread.cancel3();
				connectThread = null;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Logger.error(LOG_TAG, "connecting bluetooth failed");
			result = -2;
		}
		return result;
	}

	
	/**
	 * Sends one data command (68) and blocks until the control thread releases sendCondition.
	 * Returns -2 if the device is closed, -1 if another exchange is in progress, and otherwise 0
	 * whatever happened; the download code learns the outcome from downloadState.
	 */
	private int sendFile(List<Byte> senddata, long timeout) {
		int sendsession = 0;
		exchangeLock.lock();
		Logger.error(LOG_TAG,"exchange timeout:"+timeout);

		if (deviceOpen == false) {
			Logger.error(LOG_TAG, "exhangeData Device is not open");
			exchangeLock.unlock();
			sendsession = -2;
			return sendsession;
		}

		if (exchanging == false) {
			Logger.debug(LOG_TAG, "Enter Sending!");

			// Claimed under exchangeLock, so two callers cannot start exchanges at the same time.
			exchanging = true;

			setDeviceState(STATE_SENDING);
			byte[] sendbuff = null;
			int length = 0;
			sendbuff = new byte[senddata.size()];
			for (int i = 0; i < senddata.size(); i++) {
				sendbuff[i] = senddata.get(i).byteValue();
			}

			length = senddata.size();
			// Allows one extra second per full 3072 bytes on top of 1500 ms: a 2052-byte packet
			// gets 1500 ms and a 7000-byte one 2 * 1000 + 1500 = 3500 ms.
			ackTimeoutMs = ((length / 3072) * 1000) + 1500;

			Logger.debug(LOG_TAG, "mAckTimeout = " + ackTimeoutMs);
			if (ackTimer != null) {
				ackTimer.cancel();
				ackTimer = null;
			}

			ackTimer = new Timer();
			// Armed before the write; the control thread cancels it when it accepts an ACK and
			// re-arms it on each resend.
			ackTimer.schedule(new AckTimeoutTask(), ackTimeoutMs);

			// The response wait is the larger of the given timeout and ackTimeoutMs, so timeout
			// 1000 with ackTimeoutMs 1500 gives 1500.
			if (timeout > ackTimeoutMs) {
				responseTimeoutMs = timeout;
			} else {
				responseTimeoutMs = ackTimeoutMs;
			}

			if (noResponseExpected) {
				if (responseTimer != null) {
					responseTimer.cancel();
					responseTimer = null;
				}

				responseTimer = new Timer();
				responseTimer.schedule(new ResponseTimeoutTask(), responseTimeoutMs);
			}

			pendingCommData = new CommData((byte) 68, senddata);
			sendCommData(pendingCommData);

			// The close must come before the unlock: an ACK may already be queued, but the control
			// thread needs exchangeLock to handle it, so its open cannot be erased by this close,
			// and an open that comes before block still releases it.
			sendCondition.close();

			exchangeLock.unlock();

			Logger.warn(LOG_TAG, "mSendFrameBlockConditione block");
			// Blocks without a time limit; release depends on the control thread's ACK,
			// retry-limit and disconnect paths or on the error path of sendCommData.
			sendCondition.block();

			Logger.error(LOG_TAG, "mSendFrameBlockConditione block and close...");

		} else {
			Logger.error(LOG_TAG, "exchanging data,can't enter exchanging data");

			exchangeLock.unlock();
			sendsession = -1;
			return sendsession;
		}
		return sendsession;

	}

	/**
	 * Packs data into one frame with FrameUtil, using the send counter the callers adjust, and
	 * writes it. A write IOException is handled inside SocketThread.write. A NullPointerException,
	 * as when socketThread is null after teardown, wakes sendFile after 200 ms and reports
	 * ERROR_UNKNOWN. Returns 0 in every case.
	 */
	private int sendCommData(CommData data) {

		try {
			Frame sendFrame = FrameUtil.packSingleFrame(data);
			socketThread.write(sendFrame.toBytes());

		} catch (NullPointerException e) {
			Logger.error(LOG_TAG, "exchangeData(CommData commdata)--NullPointerException");
			new Thread() {  
				@Override  
				public void run() {  
					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					sendCondition.open();
					if(frameCallback  != null){
						frameCallback.onDownloadError(ERROR_UNKNOWN);
					}
				}  
			}.start();
		}
		return 0;
	}

	// unpacks received bytes into frames, checking the XOR LRC
	public void unpackFrame(byte[] data, int len) throws FrameException {
		// Appends the chunk to rawData and consumes one byte per step, so a frame may span any
		// number of chunks and one chunk may hold several frames. The XOR covers the type, number,
		// length and body bytes, not STX, LRC or ETX. On an exception parsing stops with the rest
		// of the chunk still in rawData, and the control thread's arg1 7 handling clears it.
		int i;

		synchronized (unpackLock) {
			
			for (i = 0; i < len; i++) {
				rawData.add(data[i]);
			}
			Logger.debug(LOG_TAG, "UnPackBluetoothFrame, rawDataList.size=" + rawData.size() + ",curUnpackState=" + unpackState);

			while (rawData.size() != 0) {
				switch (unpackState) {
				case STX:
					Logger.debug(LOG_TAG, "STX");
					// Any byte other than STX where a frame should begin is an error; this method
					// does not skip ahead to the next STX.
					if (rawData.get(0).byteValue() == FRAME_STX) {
						currentFrame.setStx(rawData.get(0).byteValue());
						rawData.remove(0);
						unpackState = FrameState.FRAMETYPE;
					} else {
						Logger.debug(LOG_TAG, "STX is wrong!");
						FrameException fe = new FrameException("STX is wrong!");
						fe.setErrorCode(-1);
						throw fe;
					}
					break;

				case FRAMETYPE:
					Logger.debug(LOG_TAG, "FRAMETYPE");
					Logger.debug(LOG_TAG, "FRAMETYPE=" + rawData.get(0));
					// Only the type bytes 0x50, 0x53, 0x41, 0x4E, 0x4D, 0x44 and 0x43 are
					// accepted.
					if (rawData.get(0).byteValue() == 0x50 || rawData.get(0).byteValue() == 0x53 || rawData.get(0).byteValue() == 0x41
							  || rawData.get(0).byteValue() == 0x4E || rawData.get(0).byteValue() == 0x4D || rawData.get(0).byteValue() == 0x44 || rawData.get(0).byteValue() == 0x43) {
						// CALC LRC
						lrcAccumulator = (byte) (lrcAccumulator ^ rawData.get(0).byteValue());
						currentFrame.setType(rawData.get(0).byteValue());
						rawData.remove(0);
						unpackState = FrameState.FRAMENUMBER_HI;
					} else {
						Logger.debug(LOG_TAG, "FrameType is wrong!");
						FrameException fe = new FrameException("FrameType is wrong!");
						fe.setErrorCode(-3);
						throw fe;
					}
					break;

				case FRAMENUMBER_HI:
					Logger.debug(LOG_TAG, "FRAMENUMBER_HI,FRAMENUMBER_HI=" + (rawData.get(0).byteValue() & 0xFF));
					lrcAccumulator = (byte) (lrcAccumulator ^ rawData.get(0).byteValue());
					frameNumber = 0;
					// The frame number is big-endian: bytes 0x12 0x34 give 0x1234 = 4660; the
					// masks keep a byte of 0x80 or more from sign-extending.
					frameNumber = (rawData.get(0).byteValue() << 8) & 0xFF00;
					rawData.remove(0);
					unpackState = FrameState.FRAMENUMBER_LO;
					break;
				case FRAMENUMBER_LO:
					Logger.debug(LOG_TAG, "FRAMENUMBER_LO,FRAMENUMBER_LO=" + (rawData.get(0).byteValue() & 0xFF));
					frameNumber = frameNumber | (rawData.get(0).byteValue() & 0xff);
					
					Logger.debug(LOG_TAG, "RcvFrameNumber=" + frameNumber);
					lrcAccumulator = (byte) (lrcAccumulator ^ rawData.get(0).byteValue());
					rawData.remove(0);
					currentFrame.setFrameNumber(frameNumber);
					unpackState = FrameState.FRAMELENGTH_HI;
					break;

				case FRAMELENGTH_HI:
					Logger.debug(LOG_TAG, "FRAMELENGTH_HI");
					lrcAccumulator = (byte) (lrcAccumulator ^ rawData.get(0).byteValue());
					frameLength = 0;
					// The high byte is shifted without a mask, so a high byte of 0x80 or more
					// gives a negative short that the check below rejects; valid lengths run
					// 0..32767, e.g. 0x01 0x00 gives 256.
					frameLength = (short) (rawData.get(0).byteValue() << 8);
					rawData.remove(0);
					unpackState = FrameState.FRAMELENGTH_LO;
					break;

				case FRAMELENGTH_LO:
					Logger.debug(LOG_TAG, "FRAMELENGTH_LO");
					frameLength = (short) (frameLength | (rawData.get(0).byteValue()&0xff));
					Logger.debug(LOG_TAG, "frameLength=" + frameLength);
					
					if (frameLength < 0 || frameLength > 65534) {
						Logger.debug(LOG_TAG, "FrameLength is wrong!");
						FrameException fe = new FrameException("FrameLength is wrong!");
						fe.setErrorCode(-2);
						throw fe;
					} else {
						lrcAccumulator = (byte) (lrcAccumulator ^ rawData.get(0).byteValue());
						rawData.remove(0);
						currentFrame.setLength(frameLength);
						unpackState = FrameState.FRAMEDATA;
					}
					break;

				case FRAMEDATA:
					// One body byte per step; the state moves on when the body is complete. With
					// length 0 it moves on without consuming, but only once another byte is in
					// rawData, since the loop runs only while rawData is non-empty.
					if (frameData.size() < currentFrame.getLength()) {
						lrcAccumulator = (byte) (lrcAccumulator ^ rawData.get(0).byteValue());
						frameData.add(rawData.get(0));
						rawData.remove(0);
					}
					if (frameData.size() == currentFrame.getLength()) {
						Logger.debug(LOG_TAG, "FRAMEDATA--read all data=" + frameData.size());
						currentFrame.setData(frameData);
						unpackState = FrameState.FRAMELRC;
					}
					break;

				case FRAMELRC:
					Logger.debug(LOG_TAG, "FRAMELRC");
					byte frameLRC = rawData.get(0).byteValue();
					rawData.remove(0);
					Logger.debug(LOG_TAG, " calcLRC:" + (lrcAccumulator & 0xFF) + " compareLRC:" + (frameLRC & 0xFF));
					
					// On a mismatch the accumulator is left as it is; the control thread's reset
					// after arg1 7 zeroes it.
					if (lrcAccumulator != frameLRC) {
						FrameException fe = new FrameException("FrameLRC is wrong!" + " calcLRC:" + (lrcAccumulator & 0xFF) + " compareLRC:" + (frameLRC & 0xFF));
						// remembered so that a NAK is sent
						exchangeLock.lock();
						lrcError = true;
						exchangeLock.unlock();
						fe.setErrorCode(-4);
						throw fe;
					} else {
						currentFrame.setLrc(frameLRC);
						// Zeroed only after a good LRC, ready for the next frame.
						lrcAccumulator = 0;
						unpackState = FrameState.FRAMEETX;
					}
					break;

				case FRAMEETX:
					Logger.debug(LOG_TAG, "FRAMEETX");
					if (rawData.get(0).byteValue() == FRAME_ETX) {
						currentFrame.setEtx(rawData.get(0).byteValue());
						rawData.remove(0);
						Logger.debug(LOG_TAG, "rawDataList size=" + rawData.size());
						// frameData is cleared and reused just below, so the CommData gets its own
						// copy of the body.
						ArrayList<Byte> cpyList = new ArrayList<Byte>();
						for (int j = 0; j < frameData.size(); j++) {
							cpyList.add(frameData.get(j));
						}

						CommData commData = new CommData(currentFrame.getType(), cpyList);
						commData.setFrameNum(currentFrame.getFrameNumber());
						frameData.clear();
						unpackState = FrameState.STX;
						currentFrame = new Frame();

						exchangeLock.lock();
						
						// hand the received frame to the control thread
						if (controlHandler != null) {
							// A frame arriving while idle switches to STATE_RECEIVING before the
							// control thread sees it, so the receive branch handles it, and
							// lastStateConnected tells that branch to restore STATE_CONNECTED for
							// frames with nothing to deliver.
							if (getDeviceState() == STATE_CONNECTED) {
								setDeviceState(STATE_RECEIVING);
								lastStateConnected = true;
							}

							Logger.debug(LOG_TAG, "UnPackBluetoothFrame-send data handle event");
							Message msg = controlHandler.obtainMessage();
							msg.arg1 = 0;
							msg.obj = commData;
							msg.sendToTarget();
						}

						exchangeLock.unlock();

					} else {
						Logger.debug(LOG_TAG, "ETX is wrong!");
						FrameException fe = new FrameException("ETX is wrong!");
						fe.setErrorCode(-5);
						throw fe;
					}
					break;

				}
			}
		}
	}

	/**
	 * Reads the socket's streams at once, resets all exchange and unpacker state, and starts the
	 * socket, control and unpack threads before marking the device open in STATE_CONNECTED.
	 */
	public BluetoothDownloader(BluetoothSocket socket, String options) {
		Logger.debug(LOG_TAG, LogPrefix.get() + "landiDownload version=" + VERSION);

		controlThread = null;
		unpackThread = null;
		currentFrame = null;
		lrcAccumulator = 0;
		deviceOpen = false;
		exchanging = false;
		lrcError = false;
		controlHandler = null;
		lastStateConnected = false;
		unpackHandler = null;	
		sendRetryCount = 0;
		ackTimer = null;
		responseTimer = null;
		pendingCommData = null;
		noResponseExpected = true;
		sendCondition = new ConditionVariable();
		instanceActive = false;
		wrongAckCount = 0;
		downloading = false;
		awaitingAck = false;

		unpackState = FrameState.STX;

		exchangeLock = new ReentrantLock();
		socketLock = new ReentrantLock();
		rawData.clear();
		frameData.clear();
		currentFrame = new Frame();
		try {
			// Derives a starting send frame number: rand.nextInt() % 0x100 lies in -255..255 and
			// the byte cast keeps its low 8 bits; it is passed with packetSize to FrameUtil.reset.
			Random rand = new Random(0x100);
			int i = rand.nextInt();
			byte framNum = (byte) (i % 0x100);
			Logger.debug(LOG_TAG, LogPrefix.get() + "creator fun--framNum =" + framNum);
			FrameUtil.reset(packetSize, (short) framNum, (short) 0, (byte) 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		synchronized (unpackLock) {
			unpackState = FrameState.STX;
			rawData.clear();
			frameData.clear();
			currentFrame = new Frame();
			lrcAccumulator = 0;
		}

		// SocketThread starts first; any bytes it reads before unpackHandler exists are dropped.
		socketThread = new SocketThread(socket);
		socketThread.start();

		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		Logger.error(LOG_TAG, LogPrefix.get() + "creat CtrlThread");
		controlThread = new ControlThread();
		controlThread.start();

		Logger.error(LOG_TAG, LogPrefix.get() + "creat UnpackDataThread");
		unpackThread = new UnpackThread();
		unpackThread.start();

		// The control and unpack threads assign their handlers asynchronously after
		// Looper.prepare; this pause gives them time to do so, but nothing here checks that they
		// did.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Only from here on do sendFile and downloadData proceed.
		deviceOpen = true;
		exchanging = false;
		setDeviceState(STATE_CONNECTED);
	}

	/**
	 * Stops both timers, quits the control and unpack loopers, closes the socket and clears the
	 * download flags. Nothing in this class starts these threads again afterwards.
	 */
	public void endDownload(){
		Logger.error(LOG_TAG, LogPrefix.get() + "downloadEnd begin");
		if (responseTimer != null) {
			responseTimer.cancel();
			responseTimer = null;
		}
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		
		if (controlHandler != null) {
			controlHandler.removeMessages(0);
			controlHandler.getLooper().quit();
			controlHandler = null;
			controlThread = null;
		}
		
		if (unpackHandler != null) {
			unpackHandler.removeMessages(0);
			unpackHandler.getLooper().quit();
			unpackHandler = null;
			unpackThread = null;
		}
		
		if (socketThread != null) {
			socketThread.cancel2();
			socketThread = null;
		}

		sendBuffer.clear();

		downloading = false;
		awaitingAck = false;
		downloadedBytes = 0;
		noResponseExpected = true;
		downloadState = DownloadState.DOWNLOAD_END;
		Logger.error(LOG_TAG, LogPrefix.get() + "downloadEnd end");
	}
	
	/**
	 * Same file checks as download, then filterByConfig narrows an UNS package to the sub files
	 * for hardcfg before downloadData runs. Returns downloadData's result or a negative code.
	 */
	public int downloadWithConfig(String filePath, DownloadCallback dlCallback, String hardcfg) {
		int downLoadOK = ERROR_ABORTED;
		Logger.warn(LOG_TAG, LogPrefix.get() + "downLoad(path, dlCB, hardcfg) begin");
		Logger.warn(LOG_TAG, LogPrefix.get() + "filePath=" + filePath + ",hardcfg=" + hardcfg);
		fileMode = FILE_MODE_NORMAL;
		
		downloadCallback = dlCallback;
		// NLP files are sent as one image
		if (filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
			Logger.warn(LOG_TAG, LogPrefix.get() + "newLand download--0");
			fileMode = FILE_MODE_NLP;
		}
		
		byte[] rawFileData = readFile(filePath);
		int fileLen = rawFileData.length;
		// readFile reports failure as a one-byte array and its value picks the callback: 1 returns
		// ERROR_SEND_FAILED, while 2 leaves the result at ERROR_ABORTED.
		if (fileLen == 1) {
			Logger.warn(LOG_TAG, LogPrefix.get() + "downLoad FileNotFoundException");
			switch (rawFileData[0]) {
			case (byte) 0x01: {
				new Thread() { 
					@Override  
					public void run() {  
						if(downloadCallback != null){
							downloadCallback.onDownloadError(ERROR_FILE_NOT_FOUND);
						}
					}  
				}.start();
			}	
				downLoadOK = ERROR_SEND_FAILED;
				break;
			case (byte) 0x02: {
				new Thread() {  
					@Override  
					public void run() {  
						if(downloadCallback != null){
							downloadCallback.onDownloadError(ERROR_FILE_READ);
						}
					}  
				}.start();
			}
				break;
			default:
				break;
			}
		} else if (fileLen < 16) {
			Logger.error(LOG_TAG, LogPrefix.get() + "fileLen<16, no surport this file");
			new Thread() {  
				@Override  
				public void run() {  
					if(downloadCallback != null){
						downloadCallback.onDownloadError(ERROR_INVALID_FILE);
					}
				}  
			}.start();
			downLoadOK = ERROR_INVALID_FILE;
		} else {
			byte[] newFileData = filterByConfig(rawFileData, hardcfg);
			// A one-byte {1} from filterByConfig means the config was not accepted or no sub file
			// matched it.
			if ((newFileData.length == 1) && (newFileData[0] == (byte) 0x01)) {
				Logger.error(LOG_TAG, LogPrefix.get() + "NOT_FIND_MATCH_FILE");
				new Thread() {  
					@Override  
					public void run() {  
						if(downloadCallback != null){
							// no matching file
							downloadCallback.onDownloadError(ERROR_NO_MATCHING_FILE);
						}
					}  
				}.start();
				downLoadOK = RESULT_FAILURE;
			} else {
				downLoadOK = downloadData(newFileData, dlCallback);
			}
		}

		return downLoadOK;
	}
	
	// downloads a file
	public int download(String filePath,  DownloadCallback dlCallback) {
		// Reads the file and passes it whole to downloadData, after the same one-byte status and
		// short-file checks as downloadWithConfig.
		int downLoadOK = ERROR_ABORTED;
		Logger.warn(LOG_TAG, LogPrefix.get() + "downLoad(path, dlCB");
		fileMode = FILE_MODE_NORMAL;
		downloadCallback = dlCallback;

		// NLP files are sent as one image
		if (filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
			Logger.warn(LOG_TAG, LogPrefix.get() + "newLand download--0");
			fileMode = FILE_MODE_NLP;
		}

		byte[] rawFileData = readFile(filePath);
		int fileLen = rawFileData.length;
		if (fileLen == 1) {
			Logger.warn(LOG_TAG, LogPrefix.get() + "downLoad FileNotFoundException");
			switch (rawFileData[0]) {
			case (byte) 0x01: {
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(ERROR_FILE_NOT_FOUND);
						}
					}
				}.start();
			}
			downLoadOK = ERROR_SEND_FAILED;
			break;
			case (byte) 0x02: {
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(ERROR_FILE_READ);
						}
					}
				}.start();
			}
				break;
			default:
				break;
			}
		} else if (fileLen < 16) {
			Logger.error(LOG_TAG, LogPrefix.get() + "fileLen<16, no surport this file");
			new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(ERROR_INVALID_FILE);
					}
				}
			}.start();
			downLoadOK = ERROR_INVALID_FILE;
		} else {
			downLoadOK = downloadData(rawFileData, dlCallback);
		}

		return downLoadOK;
	}

	// main download procedure
	private int downloadData(byte[] rawfileData, DownloadCallback fileDownloadCallback) {
		// Runs a whole download on the caller's thread: find the file type, send the 'p' command
		// with a CRC16, send each file through sendFileData, then send endPacket and wait for its
		// ACK. Every wait on downloadCondition lasts at most 10 seconds, and its outcome is read
		// from downloadState. Error paths clear the download flags and mostly report through
		// frameCallback on a new thread.
		int result = 0;
		int fileLen = rawfileData.length;

		downloadCallback = fileDownloadCallback;

		// A closed device fails at once with ERROR_DEVICE_NOT_OPEN, before any flag is set.
		if (deviceOpen == false) {
			Logger.error(LOG_TAG, LogPrefix.get() + "Device is not open");

			sendBuffer.clear();

			downloading = false;
			awaitingAck = false;
			downloadedBytes = 0;
			noResponseExpected = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {  
				@Override  
				public void run() {  
					if(downloadCallback != null){
						downloadCallback.onDownloadError(ERROR_DEVICE_NOT_OPEN);
					}
				}  
			}.start();
			result = ERROR_DEVICE_NOT_OPEN;
		} else if (downloading == true) {
			Logger.error(LOG_TAG, LogPrefix.get() + "is downloading state,you cann't download again");
			new Thread() {  
				@Override  
				public void run() {  
					if(downloadCallback != null){
						downloadCallback.onDownloadError(ERROR_BUSY);
					}
				}  
			}.start();
			result = ERROR_BUSY;
		} else {
			// A fresh condition for each download; from here on, frameCallback receives the
			// transfer's reports.
			downloadCondition = new ConditionVariable();

			frameCallback = fileDownloadCallback;

			downloading = true;
			downloadState = DownloadState.DOWNLOAD_START;
			noResponseExpected = false;
			awaitingAck = false;
			downloadedBytes = 0;
			for (int i = 0; i < recvBuffer.length; i++) {
				recvBuffer[i] = 0x00;
			}
			
			// detect the file type from the header
			int fileType = -1;
			byte[] fileTypeBuf = new byte[16];

			if (fileMode == FILE_MODE_NORMAL) {
				// Callers reject files under 16 bytes, so these reads stay in bounds.
				for (int i = 0; i < 16; i++) {
					fileTypeBuf[i] = rawfileData[i];
				}
				try {
					// The header is decoded as UTF-8 and searched for tags in this order, first
					// match wins; e.g. a header containing both PAR and FONT counts as PARA. UTF-8
					// must be supported by every Java platform, so the catch branch is not
					// expected to run.
					String fileTypeString = new String(fileTypeBuf, new String("UTF-8"));
					Logger.debug(LOG_TAG, LogPrefix.get() + "fileTypeString=" + fileTypeString);
					if (fileTypeString.contains("CTRL")) {
						Logger.debug(LOG_TAG, LogPrefix.get() + "file is CTRL file");
						fileType = FILE_TYPE_CTRL;
					} else if (fileTypeString.contains("USER")) {
						Logger.debug(LOG_TAG, LogPrefix.get() + "file is USER file");
						fileType = FILE_TYPE_USER;
					} else if (fileTypeString.contains("PAR")) {
						Logger.debug(LOG_TAG, LogPrefix.get() + "file is PARA file");
						fileType = FILE_TYPE_PARA;
					} else if (fileTypeString.contains("LANDI-UNS")) {
						Logger.debug(LOG_TAG, LogPrefix.get() + "file is UNS file");
						fileType = FILE_TYPE_UNS;
					} else if (fileTypeString.contains("FONT")) {
						Logger.debug(LOG_TAG, LogPrefix.get() + "file is FONT file");
						fileType = FILE_TYPE_FONT;
					} else if (fileTypeString.contains("USCFG")) {
						Logger.debug(LOG_TAG, LogPrefix.get() + "file is USCFG file");
						fileType = FILE_TYPE_USCFG;
					} else if (fileTypeString.contains("DBCFG")) {
						Logger.debug(LOG_TAG, LogPrefix.get() + "file is DBCFG file");
						fileType = FILE_TYPE_DBCFG;
					} else if (fileTypeString.contains("PMPT")) {
						Logger.debug(LOG_TAG, LogPrefix.get() + "file is PROMPT file");
						fileType = FILE_TYPE_PMPT;
					} else if (fileTypeString.contains("BTFW")) {
						Logger.debug(LOG_TAG, LogPrefix.get() + "file is BTFW file");
						fileType = FILE_TYPE_BTFW;
					}else if(fileTypeString.contains("GM")){
						Logger.debug(LOG_TAG, LogPrefix.get() + "file is GM file");
						fileType = FILE_TYPE_GM;
					} else {
						Logger.error(LOG_TAG, LogPrefix.get() + "no surport type--0");
						sendBuffer.clear();
						downloading = false;
						awaitingAck = false;
						downloadedBytes = 0;
						noResponseExpected = true;
						downloadState = DownloadState.DOWNLOAD_END;

						new Thread() {
							@Override
							public void run() {
								if (frameCallback != null) {
									frameCallback.onDownloadError(ERROR_INVALID_FILE);
								}
							}
						}.start();
						return RESULT_FAILURE;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Logger.error(LOG_TAG, LogPrefix.get() + "UnsupportedEncodingException");

					fileType = -1;
				}
			} else if (fileMode == FILE_MODE_NLP) {
				fileType = FILE_TYPE_NLP;
			}
			// UNS layout as read here: bytes 16 and 17 hold the stored CRC16 low and high byte,
			// bytes 18 and 19 the sub file count little-endian, and from byte 128 one 32-byte
			// directory entry per sub file with a little-endian offset in its first 4 bytes and
			// the length in the next 4.
			if (fileType == FILE_TYPE_UNS) {
				unsFile = true;

				byte uns_CRC16_hi;
				byte uns_CRC16_low;
				byte[] rawSubFileData = null;

				uns_CRC16_low = rawfileData[16];
				uns_CRC16_hi = rawfileData[17];

				// Example: bytes 18 and 19 of 0x03 0x00 give 3 sub files.
				int fileNum = ((rawfileData[18]) & 0xff) + ((rawfileData[19]&0xff) & 0xff) * 256;
				Logger.debug(LOG_TAG, LogPrefix.get() + "rawFileData[16]=" + rawfileData[16] + ",rawFileData[17]=" + rawfileData[17] + ",rawFileData[18]=" + rawfileData[18] + ",rawFileData[19]=" + rawfileData[19]);
				Logger.debug(LOG_TAG, LogPrefix.get() + "((int)rawFileData[18])&0xff=" + (((int)rawfileData[18])&0xff));
				Logger.debug(LOG_TAG, LogPrefix.get() + "fileNum=" + fileNum);
				Logger.debug(LOG_TAG, LogPrefix.get() + "uns_CRC16_hi=" + uns_CRC16_hi + ",uns_CRC16_low=" + uns_CRC16_low);
				// The CRC covers everything from byte 18 to the end, count and directory included;
				// a mismatch with bytes 16 and 17 stops before anything is sent.
				rawSubFileData = new byte[fileLen - 18];
				for (int j = 18; j < fileLen; j++) {
					rawSubFileData[j - 18] = rawfileData[j];
				}
				short unsCRC16 = new Crc16().calculate(rawSubFileData);
				byte cac_uns_CRC16_low = (byte) (unsCRC16 & 0xFF);
				byte cac_uns_CRC16_hi = (byte) ((unsCRC16 >> 8) & 0xFF);
				Logger.debug(LOG_TAG, LogPrefix.get() + "cac_uns_CRC16_hi=" + ( cac_uns_CRC16_hi&0xff)+ ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low&0xff)+ ",cac_uns_CRC16=" + (unsCRC16&0xFFFF));
				// uns file crc check
				if ((cac_uns_CRC16_low != uns_CRC16_low) || (cac_uns_CRC16_hi != uns_CRC16_hi)) {
					Logger.error(LOG_TAG, LogPrefix.get() + "uns CRC wrong");

					sendBuffer.clear();

					downloading = false;
					awaitingAck = false;
					downloadedBytes = 0;
					noResponseExpected = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread() {  
						@Override  
						public void run() {  
							if(frameCallback != null){
								frameCallback.onDownloadError(ERROR_CRC_MISMATCH);
							}
						}  
					}.start();
					return RESULT_FAILURE;
				}

				// count the frames of all sub files
				totalFrames = 0;
				// This first pass only counts frames for progress and rejects unknown sub file
				// types before anything is sent.
				sentFrames = 0;
				for (int k = 0; k < fileNum; k++) {
					// Entry k starts at 128 + 32k; for k = 1 the offset is read from bytes
					// 160..163, so bytes 0x00 0x10 0x00 0x00 give 4096.
					int fileOffSet = ((rawfileData[k * 32 + 128 + 3]) & 0xff) * 256 * 256 * 256 + (((int)rawfileData[k * 32 + 128 + 2]) &0xff) * 256 * 256 + (((int)rawfileData[k * 32 + 128 + 1]) &0xff) * 256
							+ (((int)rawfileData[k * 32 + 128]) &0xff);
					int fileLen2 = (rawfileData[k * 32 + 128 + 3 + 4]&0xff) * 256 * 256 * 256+ (((int)rawfileData[k * 32 + 128 + 2 + 4])&0xff) * 256 * 256 
							+ (((int)rawfileData[k * 32 + 128 + 1 + 4])&0xff) * 256 + (((int)rawfileData[k * 32 + 128 + 4])&0xff);
					Logger.debug(LOG_TAG, LogPrefix.get() + "k=" + k + ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen2);
					for (int j = 0; j < 16; j++) {
						fileTypeBuf[j] = rawfileData[j + fileOffSet];
					}
					try {
						String fileTypeString = new String(fileTypeBuf, new String("UTF-8"));
						Logger.debug(LOG_TAG, LogPrefix.get() + "k=" + k + ",fileTypeString=" + fileTypeString);
						if (fileTypeString.contains("CTRL")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "k=" + k + ",file is CTRL file");
						} else if (fileTypeString.contains("USER")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "k=" + k + ",file is USER file");
						} else if (fileTypeString.contains("PAR")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "k=" + k + ",file is PARA file");

							// parameter files are sent with at most 8192 bytes
							if (fileLen2 > 8192) {
								Logger.debug(LOG_TAG, LogPrefix.get() + "k=" + k + ",PARA file--fileLen=" + fileLen2 + ",set it to 8192");
								// The count uses the same 8192-byte cap that the send pass
								// applies, so totalFrames matches what is sent.
								fileLen2 = 8192;
							} else {
								Logger.debug(LOG_TAG, LogPrefix.get() + "k=" + k + ",PARA file--fileLen=" + fileLen2);
							}

						} else if (fileTypeString.contains("FONT")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "k=" + k + ",file is FONT file");
						} else if (fileTypeString.contains("USCFG")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "k=" + k + ",file is USCFG file");
						} else if (fileTypeString.contains("DBCFG")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "k=" + k + ",file is DBCFG file");
						} else if (fileTypeString.contains("PMPT")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "k=" + k + ",file is PROMPT file");
						} else if (fileTypeString.contains("BTFW")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "k=" + k + ",file is BTFW file");
						} else if (fileTypeString.contains("GM")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "k=" + k + ",file is GM file");
						}else {
							Logger.error(LOG_TAG, LogPrefix.get() + "k=" + k + ",no surport type--0");
							sendBuffer.clear();
							downloading = false;
							awaitingAck = false;
							downloadedBytes = 0;
							noResponseExpected = true;
							downloadState = DownloadState.DOWNLOAD_END;

							new Thread() {
								@Override
								public void run() {
									if (frameCallback != null) {
										frameCallback.onDownloadError(ERROR_UNSUPPORTED_TYPE);
									}
								}
							}.start();
							return RESULT_FAILURE;
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						Logger.error(LOG_TAG, LogPrefix.get() + "i=" + 0 + ",UnsupportedEncodingException--11");
					}
					// Frames per sub file, rounded up: 5000 bytes give (5000 + 4095) / 4096 = 2.
					int bitLen = (fileLen2 + frameSize - 1) / frameSize;
					totalFrames = totalFrames + bitLen;
					Logger.debug(LOG_TAG, LogPrefix.get() + "k=" + k + ",fileLen=" + fileLen2 + ",singleFileTotalFrame=" + bitLen);
				}
				Logger.debug(LOG_TAG, LogPrefix.get() + "AllFileTotalFrame=" + totalFrames);

				// send uns file command
				sendBuffer.clear();
				// The 'p' command carries the package CRC high byte first, the reverse of its
				// order in the file; with awaitingAck set, the ACK alone completes this step.
				sendBuffer.add((byte) 'p');
				sendBuffer.add(uns_CRC16_hi);
				sendBuffer.add(uns_CRC16_low);

				awaitingAck = true;
				noResponseExpected = false;
				if (sendFile(sendBuffer, 1000) < 0) {
					Logger.debug(LOG_TAG, LogPrefix.get() + "downloadSendData failed--222222");
					sendBuffer.clear();

					downloading = false;
					awaitingAck = false;
					downloadedBytes = 0;
					noResponseExpected = true;
					downloadState = DownloadState.DOWNLOAD_END;
					new Thread() {  
						@Override  
						public void run() {  
							if(frameCallback != null){
								frameCallback.onDownloadError(ERROR_SEND_FAILED);
							}
						}  
					}.start();
					return ERROR_INVALID_PARAM;
				}
				Logger.debug(LOG_TAG, LogPrefix.get() + "mDownLoadCondition block--3333333");
				// An open that arrived before this wait still releases it, and close rearms the
				// condition for the next step; only DOWNLOAD_SEND_OK lets the download go on.
				downloadCondition.block(10000);
				downloadCondition.close();
				Logger.debug(LOG_TAG, LogPrefix.get() + "mDownLoadCondition close--333333333");
				Logger.debug(LOG_TAG, LogPrefix.get() + "mDownloadState=" + downloadState);
				switch (downloadState) {
				case DOWNLOAD_SEND_OK:
					break;
				case DOWNLOAD_TIMEOUT:
					Logger.error(LOG_TAG, LogPrefix.get() + "DOWNLOAD_TIMEOUT--3");
					sendBuffer.clear();

					downloading = false;
					awaitingAck = false;
					downloadedBytes = 0;
					noResponseExpected = true;
					downloadState = DownloadState.DOWNLOAD_END;
					return ERROR_INVALID_PARAM;
				case DOWNLOAD_ERROR:
					Logger.error(LOG_TAG, LogPrefix.get() + "DOWNLOAD_ERROR--3");
					sendBuffer.clear();

					downloading = false;
					awaitingAck = false;
					downloadedBytes = 0;
					noResponseExpected = true;
					downloadState = DownloadState.DOWNLOAD_END;
					return ERROR_INVALID_PARAM;
				default:
					Logger.error(LOG_TAG, LogPrefix.get() + "default--DOWNLOAD_ERROR--3");
					sendBuffer.clear();

					downloading = false;
					awaitingAck = false;
					downloadedBytes = 0;
					noResponseExpected = true;
					downloadState = DownloadState.DOWNLOAD_END;
					return ERROR_INVALID_PARAM;
				}

				// send the sub files one after another
				int k = 0;
				// Second pass: each sub file is copied out, typed from its own first 16 bytes and
				// sent in order, stopping at the first failure.
				for (k = 0; k < fileNum; k++) {
					int fileOffSet = (((int)rawfileData[k * 32 + 128 + 3]) & 0xff) * 256 * 256 * 256 + ((int)rawfileData[k * 32 + 128 + 2]&0xff) * 256 * 256 + (((int)rawfileData[k * 32 + 128 + 1])&0xff) * 256
							 + (((int)rawfileData[k * 32 + 128])&0xff);

					int fileLen2 = (((int)rawfileData[k * 32 + 128 + 3 + 4])&0xff) * 256 * 256 * 256 + (((int)rawfileData[k * 32 + 128 + 2 + 4])&0xff) * 256 * 256 + (((int)rawfileData[k * 32 + 128 + 1 + 4])&0xff) * 256
							+ (((int)rawfileData[k * 32 + 128 + 4])&0xff);
					Logger.debug(LOG_TAG, LogPrefix.get() + "i=" + k + ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen2);

					// The directory offset is relative to the start of the package, so the body is
					// copied straight out of rawfileData.
					rawSubFileData = new byte[fileLen2];
					for (int j = fileOffSet; j < fileOffSet + fileLen2; j++) {
						rawSubFileData[j - fileOffSet] = rawfileData[j];
					}

					for (int j = 0; j < 16; j++) {
						fileTypeBuf[j] = rawSubFileData[j];
					}
					fileType = -1;
					try {
						String fileTypeString = new String(fileTypeBuf, new String("UTF-8"));
						Logger.debug(LOG_TAG, LogPrefix.get() + "i=" + k + ",fileTypeString=" + fileTypeString);
						if (fileTypeString.contains("CTRL")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "i=" + k + ",file is CTRL file");
							fileType = FILE_TYPE_CTRL;
						} else if (fileTypeString.contains("USER")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "i=" + k + ",file is USER file");
							fileType = FILE_TYPE_USER;
						} else if (fileTypeString.contains("PAR")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "i=" + k + ",file is PARA file");
							fileType = FILE_TYPE_PARA;

							// parameter files are sent with at most 8192 bytes
							if (fileLen2 > 8192) {
								Logger.debug(LOG_TAG, LogPrefix.get() + "i=" + k + ",PARA file--fileLen=" + fileLen2 + ",set it to 8192");
								fileLen2 = 8192;
							} else {
								Logger.debug(LOG_TAG, LogPrefix.get() + "i=" + k + ",PARA file--fileLen=" + fileLen2);
							}

						} else if (fileTypeString.contains("FONT")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "i=" + k + ",file is FONT file");
							fileType = FILE_TYPE_FONT;
						} else if (fileTypeString.contains("USCFG")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "i=" + k + ",file is USCFG file");
							fileType = FILE_TYPE_USCFG;
						} else if (fileTypeString.contains("DBCFG")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "i=" + k + ",file is DBCFG file");
							fileType = FILE_TYPE_DBCFG;
						} else if (fileTypeString.contains("PMPT")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "i=" + k + ",file is PROMPT file");
							fileType = FILE_TYPE_PMPT;
						} else if (fileTypeString.contains("BTFW")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "i=" + k + ",file is BTFW file");
							fileType = FILE_TYPE_BTFW;
						} else if (fileTypeString.contains("GM")) {
							Logger.debug(LOG_TAG, LogPrefix.get() + "i=" + k + ",file is GM file");
							fileType = FILE_TYPE_GM;
						}else {
							Logger.error(LOG_TAG, LogPrefix.get() + "i=" + k + ",no surport type--0");
							sendBuffer.clear();
							downloading = false;
							awaitingAck = false;
							downloadedBytes = 0;
							noResponseExpected = true;
							downloadState = DownloadState.DOWNLOAD_END;

							new Thread() {
								@Override
								public void run() {
									if (frameCallback != null) {
										frameCallback.onDownloadError(ERROR_UNSUPPORTED_TYPE);
									}
								}
							}.start();
							return RESULT_FAILURE;
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						Logger.error(LOG_TAG, LogPrefix.get() + "i=" + k + ",UnsupportedEncodingException--11");
					}

					// A PARA sub file sends only its first fileLen2 bytes, at most 8192.
					if (fileType == FILE_TYPE_PARA) {
						byte[] subFileData = new byte[fileLen2];
						for (int j = 0; j < fileLen2; j++) {
							subFileData[j] = rawSubFileData[j];
						}

						result = sendFileData(subFileData, fileType, fileLen2);
						if (result != 0) {
							break;
						}
					} else {
						result = sendFileData(rawSubFileData, fileType, fileLen2);
						if (result != 0) {
							break;
						}
					}
					// sentFrames grows by this sub file's frames, so the next file's progress
					// continues from there.
					int bitLen = (fileLen2 + frameSize - 1) / frameSize;
					sentFrames = sentFrames + bitLen;
				}
				// k reaches fileNum only when no sub file failed; a break keeps k below fileNum
				// and result holds the error from sendFileData. With a count of 0, only the end
				// packet is sent.
				if (k >= fileNum) {
					result = 0;
				}
				Logger.debug(LOG_TAG, LogPrefix.get() + "fileNum=" + fileNum + ",i=" + k);
				if (k == fileNum) {
					// The end packet goes out only after every sub file succeeded, and its ACK
					// alone completes the step.
					sendBuffer.clear();
					for (int i = 0; i < endPacket.length; i++) {
						sendBuffer.add(endPacket[i]);
					}

					awaitingAck = true;
					noResponseExpected = false;
					if (sendFile(sendBuffer, 1000) < 0) {
						Logger.debug(LOG_TAG, LogPrefix.get() + "downloadSendData failed--5");
						sendBuffer.clear();

						downloading = false;
						awaitingAck = false;
						downloadedBytes = 0;
						noResponseExpected = true;
						downloadState = DownloadState.DOWNLOAD_END;
						new Thread() {  
							@Override  
							public void run() {  
								if(frameCallback != null){
									frameCallback.onDownloadError(ERROR_UNKNOWN);
								}
							}  
						}.start();
						return ERROR_TRANSFER_ABORTED;
					}
					Logger.debug(LOG_TAG, LogPrefix.get() + "mDownLoadCondition block--5");
					downloadCondition.block(10000);
					downloadCondition.close();
					Logger.debug(LOG_TAG, LogPrefix.get() + "mDownLoadCondition close--5");
					Logger.debug(LOG_TAG, LogPrefix.get() + "mDownloadState=" + downloadState);
					switch (downloadState) {
					case DOWNLOAD_SEND_OK:
						break;
					case DOWNLOAD_TIMEOUT:
						Logger.error(LOG_TAG, LogPrefix.get() + "DOWNLOAD_TIMEOUT--5");
						sendBuffer.clear();

						downloading = false;
						awaitingAck = false;
						downloadedBytes = 0;
						noResponseExpected = true;
						downloadState = DownloadState.DOWNLOAD_END;
						return ERROR_TRANSFER_ABORTED;
					case DOWNLOAD_ERROR:
						Logger.error(LOG_TAG, LogPrefix.get() + "DOWNLOAD_ERROR--5");
						sendBuffer.clear();

						downloading = false;
						awaitingAck = false;
						downloadedBytes = 0;
						noResponseExpected = true;
						downloadState = DownloadState.DOWNLOAD_END;
						return ERROR_TRANSFER_ABORTED;
					default:
						Logger.error(LOG_TAG, LogPrefix.get() + "default--DOWNLOAD_ERROR--5");
						sendBuffer.clear();

						downloading = false;
						awaitingAck = false;
						downloadedBytes = 0;
						noResponseExpected = true;
						downloadState = DownloadState.DOWNLOAD_END;
						return ERROR_TRANSFER_ABORTED;
					}
					Logger.debug(LOG_TAG, LogPrefix.get() + "Download successful");
					// On success the download flags stay set; endDownload is what clears
					// downloading.
					new Thread() {  
						@Override  
						public void run() {  
							if(frameCallback  != null){
								frameCallback.onDownloadComplete();
							}
						}  
					}.start();
					result = 0;
				} else {
					Logger.debug(LOG_TAG, LogPrefix.get() + "Download failed--" + k + " files downloaded");
				}
			} else {
				// A single file: the 'p' command carries the CRC16 of the whole file. fileNum and
				// k are set to 1 and 1 on success or 1 and 0 on failure, so the end-packet step
				// below mirrors the UNS path.
				Logger.debug(LOG_TAG, LogPrefix.get() + "not uns file");
				short CRC16 = new Crc16().calculate(rawfileData);
				byte uns_CRC16_hi;
				byte uns_CRC16_low;
				uns_CRC16_low = (byte) (CRC16 & 0xFF);
				uns_CRC16_hi = (byte) ((CRC16 >> 8) & 0xFF);
				Logger.debug(LOG_TAG, LogPrefix.get() + "0x70+crc-- data_CRC16 = " + (CRC16&0xffff) + ",data_CRC16_hi=" + (uns_CRC16_hi&0xff) + ",data_CRC16_low=" + (uns_CRC16_low&0xff));

				sendBuffer.clear();
				sendBuffer.add((byte) 'p');
				sendBuffer.add(uns_CRC16_hi);
				sendBuffer.add(uns_CRC16_low);

				awaitingAck = true;
				noResponseExpected = false;
				if (sendFile(sendBuffer, 1000) < 0) {
					Logger.debug(LOG_TAG, LogPrefix.get() + "downloadSendData failed--3333333");
					sendBuffer.clear();

					downloading = false;
					awaitingAck = false;
					downloadedBytes = 0;
					noResponseExpected = true;
					downloadState = DownloadState.DOWNLOAD_END;
					new Thread() {  
						@Override  
						public void run() {  
							if(frameCallback != null){
								frameCallback.onDownloadError(ERROR_SEND_FAILED);
							}
						}  
					}.start();
					return ERROR_INVALID_PARAM;
				}
				Logger.debug(LOG_TAG, LogPrefix.get() + "mDownLoadCondition block--44444444");
				downloadCondition.block(10000);
				downloadCondition.close();
				Logger.debug(LOG_TAG, LogPrefix.get() + "mDownLoadCondition close--44444444444");
				Logger.debug(LOG_TAG, LogPrefix.get() + "mDownloadState=" + downloadState);
				switch (downloadState) {
				case DOWNLOAD_SEND_OK:
					break;
				case DOWNLOAD_TIMEOUT:
					Logger.error(LOG_TAG, LogPrefix.get() + "DOWNLOAD_TIMEOUT--3");
					sendBuffer.clear();

					downloading = false;
					awaitingAck = false;
					downloadedBytes = 0;
					noResponseExpected = true;
					downloadState = DownloadState.DOWNLOAD_END;
					return ERROR_INVALID_PARAM;
				case DOWNLOAD_ERROR:
					Logger.error(LOG_TAG, LogPrefix.get() + "DOWNLOAD_ERROR--3");
					sendBuffer.clear();

					downloading = false;
					awaitingAck = false;
					downloadedBytes = 0;
					noResponseExpected = true;
					downloadState = DownloadState.DOWNLOAD_END;
					return ERROR_INVALID_PARAM;
				default:
					Logger.error(LOG_TAG, LogPrefix.get() + "default--DOWNLOAD_ERROR--3");
					sendBuffer.clear();

					downloading = false;
					awaitingAck = false;
					downloadedBytes = 0;
					noResponseExpected = true;
					downloadState = DownloadState.DOWNLOAD_END;
					return ERROR_INVALID_PARAM;
				}

				sentFrames = 0;
				unsFile = false;
				int fileNum;
				int k;
				int bitLen = 0;
				// A PARA file is capped at 8192 bytes, which is at most 2 frames.
				if (fileType == FILE_TYPE_PARA) {
					// parameter files are sent with at most 8192 bytes
					if (fileLen > 8192) {
						Logger.debug(LOG_TAG, LogPrefix.get() + "PARA file--size=" + fileLen + ",set it to 8192");
						fileLen = 8192;
					} else {
						Logger.debug(LOG_TAG, LogPrefix.get() + "PARA file--fileLen=" + fileLen);
					}

					bitLen = (fileLen + frameSize - 1) / frameSize;
					totalFrames = bitLen;
					Logger.debug(LOG_TAG, LogPrefix.get() + "AllFileTotalFrame=" + totalFrames);

					byte[] subFileData = new byte[fileLen];
					for (int j = 0; j < fileLen; j++) {
						subFileData[j] = rawfileData[j];
					}
					result = sendFileData(subFileData, fileType, fileLen);
					if (result == 0) {
						fileNum = 1;
						k = 1;
					} else {
						fileNum = 1;
						k = 0;
					}
				} else {
					bitLen = (fileLen + frameSize - 1) / frameSize;
					totalFrames = bitLen;
					Logger.debug(LOG_TAG, LogPrefix.get() + "AllFileTotalFrame=" + totalFrames);

					// The whole file goes out as one transfer; progress counts frame_i + 1 out of
					// bitLen, since unsFile was cleared above.
					result = sendFileData(rawfileData, fileType, fileLen);
					if (result == 0) {
						fileNum = 1;
						k = 1;
					} else {
						fileNum = 1;
						k = 0;
					}

				}
				Logger.debug(LOG_TAG, LogPrefix.get() + "fileNum=" + fileNum + ",i=" + k);
				if (k == fileNum) {
					sendBuffer.clear();
					for (int i = 0; i < endPacket.length; i++) {
						sendBuffer.add(endPacket[i]);
					}

					awaitingAck = true;
					noResponseExpected = false;
					if (sendFile(sendBuffer, 1000) < 0) {
						Logger.debug(LOG_TAG, LogPrefix.get() + "downloadSendData failed--5");
						sendBuffer.clear();

						downloading = false;
						awaitingAck = false;
						downloadedBytes = 0;
						noResponseExpected = true;
						downloadState = DownloadState.DOWNLOAD_END;
						new Thread() {  
							@Override  
							public void run() {  
								if(frameCallback != null){
									frameCallback.onDownloadError(ERROR_UNKNOWN);
								}
							}  
						}.start();
						return ERROR_TRANSFER_ABORTED;
					}
					Logger.debug(LOG_TAG, LogPrefix.get() + "mDownLoadCondition block--5");
					downloadCondition.block(10000);
					downloadCondition.close();
					Logger.debug(LOG_TAG, LogPrefix.get() + "mDownLoadCondition close--5");
					Logger.debug(LOG_TAG, LogPrefix.get() + "mDownloadState=" + downloadState);
					switch (downloadState) {
					case DOWNLOAD_SEND_OK:
						break;
					case DOWNLOAD_TIMEOUT:
						Logger.error(LOG_TAG, LogPrefix.get() + "DOWNLOAD_TIMEOUT--5");
						sendBuffer.clear();

						downloading = false;
						awaitingAck = false;
						downloadedBytes = 0;
						noResponseExpected = true;
						downloadState = DownloadState.DOWNLOAD_END;
						return ERROR_TRANSFER_ABORTED;
					case DOWNLOAD_ERROR:
						Logger.error(LOG_TAG, LogPrefix.get() + "DOWNLOAD_ERROR--5");
						sendBuffer.clear();

						downloading = false;
						awaitingAck = false;
						downloadedBytes = 0;
						noResponseExpected = true;
						downloadState = DownloadState.DOWNLOAD_END;
						return ERROR_TRANSFER_ABORTED;
					default:
						Logger.error(LOG_TAG, LogPrefix.get() + "default--DOWNLOAD_ERROR--5");
						sendBuffer.clear();

						downloading = false;
						awaitingAck = false;
						downloadedBytes = 0;
						noResponseExpected = true;
						downloadState = DownloadState.DOWNLOAD_END;
						return ERROR_TRANSFER_ABORTED;
					}
					Logger.debug(LOG_TAG, LogPrefix.get() + "Download successful");
					new Thread() {  
						@Override  
						public void run() {  
							if(frameCallback != null){
								frameCallback.onDownloadComplete();
							}
						}  
					}.start();
					result = 0;
				} else {
					Logger.debug(LOG_TAG, LogPrefix.get() + "Download failed--" + k + " files downloaded");
				}
			}
		}
		return result;
	}

	/**
	 * Sends one file in three steps, each waiting on downloadCondition. First a 0x50 command with
	 * a type byte, answered by a reply starting 0x50 with the device's CRC and frame number. Then
	 * a 7-byte 0x06 command with this file's CRC16 and length, answered by a reply starting 0x06.
	 * Then the data frames. Returns 0 after all frames, otherwise a negative code after clearing
	 * the download flags.
	 */
	private int sendFileData(byte[] subFileData, int fileType, int fileLen) {
		Logger.warn(LOG_TAG, LogPrefix.get() + "begin,type=" + fileType);
		
		// Reset for each file, so if the first wait times out with no signal at all it lands in
		// the default error case.
		downloadState = DownloadState.DOWNLOAD_START;
		noResponseExpected = false;
		awaitingAck = false;
		downloadedBytes = 0;

		for (int i = 0; i < recvBuffer.length; i++) {
			recvBuffer[i] = 0x00;
		}

		sendBuffer.clear();
		sendBuffer.add((byte) 0x50);
		// The type byte follows: e.g. CTRL gives 0x43, PARA 0x50 and NLP 0x4E; any other type
		// fails before anything is sent.
		if (fileType == FILE_TYPE_CTRL) {
			sendBuffer.add((byte) 0x43);
		} else if (fileType == FILE_TYPE_USER) {
			sendBuffer.add((byte) 0x55);
		} else if (fileType == FILE_TYPE_PARA) {
			sendBuffer.add((byte) 0x50);
		} else if (fileType == FILE_TYPE_FONT) {
			sendBuffer.add((byte) 0x44);
		} else if (fileType == FILE_TYPE_USCFG) {
			sendBuffer.add((byte) 0x47);
		} else if (fileType == FILE_TYPE_DBCFG) {
			sendBuffer.add((byte) 0x48);
		} else if (fileType == FILE_TYPE_PMPT) {
			sendBuffer.add((byte) 0x4f);
		} else if (fileType == FILE_TYPE_BTFW) {
			sendBuffer.add((byte) 0x51);
		} else if (fileType == FILE_TYPE_GM) {
			sendBuffer.add((byte) 0x49);
		} else if (fileType == FILE_TYPE_NLP) {
			sendBuffer.add((byte) 0x4E);
		}else {
			Logger.error(LOG_TAG, LogPrefix.get() + "no surport type--2");
			sendBuffer.clear();

			downloading = false;
			awaitingAck = false;
			downloadedBytes = 0;
			noResponseExpected = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {
				@Override
				public void run() {
					if (frameCallback != null) {
						frameCallback.onDownloadError(ERROR_INVALID_FILE);
					}
				}
			}.start();
			return RESULT_FAILURE;
		}

		// Arms a response timer in sendFile: max(5000, ackTimeoutMs) gives 5000 ms for this short
		// command, and its expiry while in STATE_RECEIVING becomes DOWNLOAD_TIMEOUT.
		noResponseExpected = true;

		// awaitingAck is false, so the ACK does not wake this thread; the device's data reply
		// does, as DOWNLOAD_RECEIVE.
		if (sendFile(sendBuffer, 5000) < 0) {
			Logger.error(LOG_TAG, LogPrefix.get() + "downloadSendData failed--1");
			sendBuffer.clear();

			downloading = false;
			awaitingAck = false;
			downloadedBytes = 0;
			noResponseExpected = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {  
				@Override  
				public void run() {  
					if(frameCallback != null){
						frameCallback.onDownloadError(ERROR_SEND_FAILED);
					}
				}  
			}.start();
			return ERROR_INVALID_PARAM;
		}
		Logger.debug(LOG_TAG, LogPrefix.get() + "mDownLoadCondition block--1");
		downloadCondition.block(10000);
		downloadCondition.close();
		Logger.debug(LOG_TAG, LogPrefix.get() + "mDownLoadCondition close--1");
		Logger.debug(LOG_TAG, LogPrefix.get() + "mDownloadState=" + downloadState);
		switch (downloadState) {
		case DOWNLOAD_RECEIVE:
			break;
		case DOWNLOAD_TIMEOUT:
			Logger.error(LOG_TAG, LogPrefix.get() + "DOWNLOAD_TIMEOUT--1");
			sendBuffer.clear();

			downloading = false;
			awaitingAck = false;
			downloadedBytes = 0;
			noResponseExpected = true;
			downloadState = DownloadState.DOWNLOAD_END;

			new Thread() {  
				@Override  
				public void run() {  
					if(frameCallback != null){
						frameCallback.onDownloadError(ERROR_SEND_FAILED);
					}
				}  
			}.start();
			return ERROR_INVALID_PARAM;
		case DOWNLOAD_ERROR:
			Logger.error(LOG_TAG, LogPrefix.get() + "DOWNLOAD_ERROR--1");
			sendBuffer.clear();

			downloading = false;
			awaitingAck = false;
			downloadedBytes = 0;
			noResponseExpected = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {  
				@Override  
				public void run() {  
					if(frameCallback != null){
						frameCallback.onDownloadError(ERROR_SEND_FAILED);
					}
				}  
			}.start();
			return ERROR_INVALID_PARAM;
		default:
			Logger.error(LOG_TAG, LogPrefix.get() + "default--DOWNLOAD_ERROR--1");
			sendBuffer.clear();

			downloading = false;
			awaitingAck = false;
			downloadedBytes = 0;
			noResponseExpected = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {  
				@Override  
				public void run() {  
					if(frameCallback != null){
						frameCallback.onDownloadError(ERROR_SEND_FAILED);
					}
				}  
			}.start();
			return ERROR_INVALID_PARAM;
		}

		if (recvBuffer[0] == 0x50) {
			byte rcv_CRC16_hi;
			byte rcv_CRC16_low;
			int rcvframenum;
			rcv_CRC16_hi = recvBuffer[1];
			rcv_CRC16_low = recvBuffer[2];
			// The device's frame number is big-endian: bytes 0x01 0x02 give 258, and 0xFF 0xFF
			// gives 0xFFFF, which is taken as 0.
			rcvframenum = ((recvBuffer[3] * 256) & 0xff00) + (recvBuffer[4] & 0xff);
			if (rcvframenum == 0xFFFF)
				rcvframenum = 0;
			Logger.debug(LOG_TAG, LogPrefix.get() + "rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low+",rcvFrameno="+rcvframenum);
			sendBuffer.clear();
			
			int frame_i = 0;
			byte[] sendData = new byte[20];
			sendData[0] = 0x06;
			short CRC16 = new Crc16().calculate(subFileData);
			byte data_CRC16_low = (byte) (CRC16 & 0xFF);
			byte data_CRC16_hi = (byte) ((CRC16 >> 8) & 0xFF);
			Logger.debug(LOG_TAG, LogPrefix.get() + "data_CRC16 = " + (CRC16&0xFFFF) + ",data_CRC16_hi=" + (data_CRC16_hi&0xff) + ",data_CRC16_low=" + (data_CRC16_low&0xFF));
			// with a matching CRC the frames the device already has are skipped
			boolean continue_resend=true;
			// Example: with a matching CRC and rcvframenum 3, frames 0..2 are neither sent nor
			// reported; any CRC difference sends every frame from 0.
			if((data_CRC16_hi==rcv_CRC16_hi)&&(data_CRC16_low==rcv_CRC16_low))
				continue_resend=false;

			sendData[1] = data_CRC16_hi;
			sendData[2] = data_CRC16_low;
			int bitLen = (fileLen + frameSize - 1) / frameSize;
			Logger.debug(LOG_TAG, LogPrefix.get() + "size = " + fileLen + ",totalframe="+ bitLen+",rcvFrameno="+rcvframenum);
			// The file length goes out big-endian: 5000 becomes 0x00 0x00 0x13 0x88.
			sendData[3] = (byte) ((fileLen >> 24) & 0xFF);
			sendData[4] = (byte) ((fileLen >> 16) & 0xFF);
			sendData[5] = (byte) ((fileLen >> 8) & 0xFF);
			sendData[6] = (byte) ((fileLen) & 0xFF);

			// Only the first 7 of the 20 bytes in sendData are sent: 0x06, CRC high, CRC low and
			// the 4 length bytes.
			for (int i = 0; i < 7; i++) {
				sendBuffer.add(sendData[i]);
			}
			noResponseExpected = true;

			if (sendFile(sendBuffer, 5000) < 0) {
				sendBuffer.clear();

				downloading = false;
				awaitingAck = false;
				downloadedBytes = 0;
				noResponseExpected = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {  
					@Override  
					public void run() {  
						if(frameCallback != null){
							frameCallback.onDownloadError(ERROR_SEND_FAILED);
						}
					}  
				}.start();
				return ERROR_INVALID_PARAM;
			}
			Logger.debug(LOG_TAG, LogPrefix.get() + "mDownLoadCondition block--2");
			downloadCondition.block(10000);
			downloadCondition.close();
			Logger.debug(LOG_TAG, LogPrefix.get() + "mDownLoadCondition close--2");
			Logger.debug(LOG_TAG, LogPrefix.get() + "mDownloadState=" + downloadState);
			switch (downloadState) {
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_TIMEOUT:
				Logger.error(LOG_TAG, LogPrefix.get() + "DOWNLOAD_TIMEOUT--1");
				sendBuffer.clear();

				downloading = false;
				awaitingAck = false;
				downloadedBytes = 0;
				noResponseExpected = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {  
					@Override  
					public void run() {  
						if(frameCallback != null){
							frameCallback.onDownloadError(ERROR_SEND_FAILED);
						}
					}  
				}.start();
				return ERROR_INVALID_PARAM;
			case DOWNLOAD_ERROR:
				Logger.error(LOG_TAG, LogPrefix.get() + "DOWNLOAD_ERROR--1");
				sendBuffer.clear();

				downloading = false;
				awaitingAck = false;
				downloadedBytes = 0;
				noResponseExpected = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {  
					@Override  
					public void run() {  
						if(frameCallback != null){
							frameCallback.onDownloadError(ERROR_SEND_FAILED);
						}
					}  
				}.start();
				return ERROR_INVALID_PARAM;
			default:
				Logger.error(LOG_TAG, LogPrefix.get() + "default--DOWNLOAD_ERROR--1");
				sendBuffer.clear();

				downloading = false;
				awaitingAck = false;
				downloadedBytes = 0;
				noResponseExpected = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {  
					@Override  
					public void run() {  
						if(frameCallback != null){
							frameCallback.onDownloadError(ERROR_SEND_FAILED);
						}
					}  
				}.start();
				return ERROR_INVALID_PARAM;
			}

			// Only a second reply starting 0x06 lets the data transfer begin; any other first byte
			// fails the file.
			if (recvBuffer[0] == 0x06) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					Logger.debug(LOG_TAG, LogPrefix.get() + "downLoad IOException--2");

					sendBuffer.clear();

					downloading = false;
					awaitingAck = false;
					downloadedBytes = 0;
					noResponseExpected = true;
					downloadState = DownloadState.DOWNLOAD_END;
					new Thread() {  
						@Override  
						public void run() {  
							if(frameCallback != null){
								frameCallback.onDownloadError(ERROR_UNKNOWN);
							}
						}  
					}.start();
					return ERROR_TRANSFER_ABORTED;
				}

				// send the data, each frame in two packets
				byte[] sendData1 = new byte[packetSize];
				// sendData2 holds 4 header bytes before the data: frame index high and low byte, a
				// last-packet flag and a zero byte.
				byte[] sendData2 = new byte[packetSize + 4];
				int sendLen = 0;
				int sendLeft=0;

				sendLeft = fileLen;

				// Example with fileLen 5000, bitLen 2: frame 0 sends 2048 bytes with flag 0x00 and
				// then 2048 with flag 0x01; frame 1 sends the last 904 bytes with flag 0x01 and
				// skips its empty second half.
				for (frame_i = 0; frame_i < bitLen; frame_i++) {
					Logger.debug(LOG_TAG, LogPrefix.get() + "totalFrame="+ bitLen+",rcvFrameno="+rcvframenum+",i="+ frame_i);

					// h takes 0 and 2048, the two halves of a frame.
					for (int h = 0; h < frameSize; h = h + packetSize) {
						awaitingAck = true;

						int truncationLen = 0;
						if (sendLeft > packetSize) {
							truncationLen = packetSize;
						} else {
							truncationLen = sendLeft;
						}
						Logger.debug(LOG_TAG, LogPrefix.get() + " h=0" + ",sendLen="+sendLen+",sendLeft="+sendLeft);
						int j = 0;
						for (j = 0; j < truncationLen; j++) {
							sendData1[j] = subFileData[j + sendLen];
						}
						// sendLen and sendLeft advance even for frames that are skipped, so later
						// frames still read from the right offset.
						sendLen = sendLen + j;
						sendLeft = fileLen - sendLen;

						// j > 0 skips the empty second half of a short last frame.
						if ((continue_resend || frame_i >= rcvframenum) && j > 0) {
							sendData2[0] = (byte) (frame_i / 256);
							sendData2[1] = (byte) (frame_i % 256);
							Logger.debug(LOG_TAG, LogPrefix.get() + "sendData[0]=" + sendData2[0] + ",sendData[1]=" + sendData2[1]+",realsize="+j);

							// 0x01 marks the last packet of a frame
							if ((h != frameSize/2 && truncationLen >= packetSize && sendLeft >= 1)) {
								sendData2[2] = 0x00;
							} else {
								sendData2[2] = 0x01;
							}
							sendData2[3] = 0x00;

							System.arraycopy(sendData1, 0, sendData2, 4, j);

							sendBuffer.clear();
							for (int i = 0; i < j + 4; i++) {
								sendBuffer.add(sendData2[i]);
							}

							// No response timer is armed for data packets, only the ACK timer, and
							// because awaitingAck is true the ACK itself wakes this thread with
							// DOWNLOAD_SEND_OK.
							noResponseExpected = false;
							if (sendFile(sendBuffer, 1000) < 0) {
								Logger.debug(LOG_TAG, LogPrefix.get() + "downloadSendData failed--2");
								sendBuffer.clear();

								downloading = false;
								awaitingAck = false;
								downloadedBytes = 0;
								noResponseExpected = true;
								downloadState = DownloadState.DOWNLOAD_END;
								new Thread() {  
									@Override  
									public void run() {  
										if(frameCallback != null){
											frameCallback.onDownloadError(ERROR_UNKNOWN);
										}
									}  
								}.start();
								return ERROR_IO;
							}

							Logger.debug(LOG_TAG, LogPrefix.get() + "mDownLoadCondition block--3");
							downloadCondition.block(10000);
							downloadCondition.close();
							Logger.debug(LOG_TAG, LogPrefix.get() + "mDownLoadCondition close--3");
							Logger.debug(LOG_TAG, LogPrefix.get() + "mDownloadState=" + downloadState);
							switch (downloadState) {
							case DOWNLOAD_SEND_OK:
								break;
							case DOWNLOAD_TIMEOUT:
								Logger.error(LOG_TAG, LogPrefix.get() + "DOWNLOAD_TIMEOUT--3");
								sendBuffer.clear();

								downloading = false;
								awaitingAck = false;
								downloadedBytes = 0;
								noResponseExpected = true;
								downloadState = DownloadState.DOWNLOAD_END;
								return ERROR_IO;
							case DOWNLOAD_ERROR:
								Logger.error(LOG_TAG, LogPrefix.get() + "DOWNLOAD_ERROR--3");
								sendBuffer.clear();

								downloading = false;
								awaitingAck = false;
								downloadedBytes = 0;
								noResponseExpected = true;
								downloadState = DownloadState.DOWNLOAD_END;
								return ERROR_IO;
							default:
								Logger.error(LOG_TAG, LogPrefix.get() + "default--DOWNLOAD_ERROR--3");
								sendBuffer.clear();

								downloading = false;
								awaitingAck = false;
								downloadedBytes = 0;
								noResponseExpected = true;
								downloadState = DownloadState.DOWNLOAD_END;
								return ERROR_IO;
							}
						}
					}
					
					// Frames skipped because the device already holds them report no progress.
					if(!continue_resend&&(frame_i<rcvframenum))
						continue;
					
					// report progress
					if (unsFile) {
						progressFrame = frame_i;
						progressTotal = sentFrames;
						new Thread() {  
							@Override  
							public void run() {  
								if(frameCallback != null){
									int currentFrame = progressFrame + 1 + progressTotal;
									frameCallback.onDownloadProgress(currentFrame, totalFrames);
								}
							}  
						}.start();
					} else {
						progressFrame = frame_i;
						progressTotal = bitLen;
						new Thread() {  
							@Override  
							public void run() {  
								if(frameCallback != null){
									int currentFrame = progressFrame + 1;
									frameCallback.onDownloadProgress(currentFrame, progressTotal);
								}
							}  
						}.start();
					}
				}

				// frame_i equals bitLen once the loop has run through every frame.
				if (frame_i == bitLen) {
					return 0;
				} else {
					return ERROR_TRANSFER_ABORTED;
				}
			} else {
				Logger.debug(LOG_TAG, LogPrefix.get() + "hand shake failed,tmprcv!=0x06");
				sendBuffer.clear();

				downloading = false;
				awaitingAck = false;
				downloadedBytes = 0;
				noResponseExpected = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {  
					@Override  
					public void run() {  
						if(frameCallback != null){
							frameCallback.onDownloadError(ERROR_SEND_FAILED);
						}
					}  
				}.start();
				return ERROR_INVALID_PARAM;
			}
		} else {
			Logger.debug(LOG_TAG, LogPrefix.get() + "hand shake failed,tmprcv!=0x50");
			sendBuffer.clear();

			downloading = false;
			awaitingAck = false;
			downloadedBytes = 0;
			noResponseExpected = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {  
				@Override  
				public void run() {  
					if(frameCallback != null){
						frameCallback.onDownloadError(ERROR_SEND_FAILED);
					}
				}  
			}.start();
			return ERROR_INVALID_PARAM;
		}
	}

	// returns the file content, or {1} if missing and {2} on a read error
	private byte[] readFile(String filePath) {
		// The size comes from available(), and a single read must return exactly that many bytes;
		// a shorter read returns {2}.
		Logger.warn(LOG_TAG, LogPrefix.get() + "filePath=" + filePath);

		FileInputStream fins = null;

		try {
			fins = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Logger.warn(LOG_TAG, LogPrefix.get() + "downLoad FileNotFoundException--1");
			return (new byte[] { 0x01 });
		}
		int size2 = 0;
		try {
			size2 = fins.available();
		} catch (IOException e) {
			e.printStackTrace();
			Logger.warn(LOG_TAG, LogPrefix.get() + "downLoad IOException--1");
			try {
				fins.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return (new byte[] { 0x02 });
		}

		byte[] data2 = new byte[size2];

		int readLen;
		try {
			readLen = fins.read(data2);
		} catch (IOException e) {
			e.printStackTrace();
			Logger.error(LOG_TAG, LogPrefix.get() + "is.read failed--IOException--");
			try {
				fins.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return (new byte[] { 0x02 });
		}
		if (readLen != size2) {
			Logger.error(LOG_TAG, LogPrefix.get() + "file size!=readLen,size=" + size2 + ",readLen=" + readLen);
			try {
				fins.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return (new byte[] { 0x02 });
		}

		try {
			fins.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			Logger.error(LOG_TAG, LogPrefix.get() + " is.close() failed--IOException--");
			return (new byte[] { 0x02 });
		}

		return data2;
	}

	// keeps only the sub files matching the hardware config; returns {1} if none matches
	private byte[] filterByConfig(byte[] rawfileData, String hardcfg) {
		// Builds a smaller package with the same layout: the first 128 header bytes, a directory
		// of only the matching entries, then their bodies back to back, with offsets, count and
		// CRC rewritten. The input must be a UNS package of at least 128 bytes.
		Logger.debug(LOG_TAG, LogPrefix.get() + "config=" + hardcfg);

		int fileLen = rawfileData.length;
		// The sub file count is the little-endian value in bytes 18 and 19, as in downloadData.
		int fileNum2 = (rawfileData[18]&0xff) | ((rawfileData[19]&0xff)&0xff)<<8;
		Logger.debug(LOG_TAG, LogPrefix.get() + "readLen=" + fileLen + ",fileNum2=" + fileNum2);
		byte[] newFileData = new byte[fileLen];
		byte[] subFilesData = new byte[fileLen];

		System.arraycopy(rawfileData, 0, newFileData, 0, 128);

		String strcfg = "";
		int count = 0;
		// The first tag found in hardcfg picks the name to match: H1S1 and H2S2 compare 4 bytes of
		// each sub file against the tag itself.
		if (hardcfg.contains("H1S1")) {
			count = "H1S1".length();
			strcfg = "H1S1";
		} else if (hardcfg.contains("H2S2")) {
			count = "H2S2".length();
			strcfg = "H2S2";
		} else if (hardcfg.contains("H3S3")) {
			// For H3S3 the name is hardcfg from index 5 on, padded to 3 characters: "H3S3_AB"
			// gives "AB " and "H3S3_ABC" gives "ABC"; 3 bytes are compared.
			if (hardcfg.length() >= 7) {
				count = 3;
				strcfg = hardcfg.substring(5);
				if(strcfg.length() < 3){
					strcfg = strcfg + " ";
				}
			} else {
				Logger.debug(LOG_TAG, LogPrefix.get() + "the parameter config is illegal--config.length()<7");
				return ((new byte[] { 0x01 }));
			}

		} else {
			Logger.debug(LOG_TAG, LogPrefix.get() + "the parameter config is illegal");
			return ((new byte[] { 0x01 }));
		}

		Logger.debug(LOG_TAG, LogPrefix.get() + "strcfg=" + strcfg);
		int newSubOffSet = 0;
		int flag = 0;
		int subFilesLen = 0;
		String strFileName;
		byte[] fileData = new byte[count];
		for (int k = 0; k < fileNum2; k++) {
			int subFileHead = k * 32 + 128;
			Logger.debug(LOG_TAG, LogPrefix.get() + "subFileHead=" + subFileHead);
			int addr = ((((rawfileData[subFileHead + 3]&0xff) & 0xff) << 8 | (rawfileData[subFileHead + 2]&0xff)) << 8
					| (rawfileData[subFileHead + 1]&0xff)) << 8 | (rawfileData[subFileHead]&0xff);
			Logger.debug(LOG_TAG, LogPrefix.get() + "addr=" + addr);
			int singleFileLen = ((((rawfileData[subFileHead +  7]&0xff) & 0xff) << 8 | (rawfileData[subFileHead +  6]&0xff)) << 8
					| (rawfileData[subFileHead +  5]&0xff)) << 8 | (rawfileData[subFileHead +  4]&0xff);
			Logger.debug(LOG_TAG, LogPrefix.get() + "singleFileLen=" + singleFileLen);
			// Offset 5 inside the sub file is used only when hardcfg equals H1S1 or H2S2 exactly;
			// every other config compares the bytes at offset 48.
			if ((hardcfg.compareTo("H1S1") == 0) || (hardcfg.compareTo("H2S2") == 0)) {
				System.arraycopy(rawfileData, addr + 5, fileData, 0, count);
			} else {
				System.arraycopy(rawfileData, addr + 48, fileData, 0, count);
			}

			try {
				strFileName = new String(fileData, new String("UTF-8"));
				Logger.debug(LOG_TAG, LogPrefix.get() + "strFileName=" + strFileName + ".");
				if (strFileName.compareTo(strcfg) == 0) {
					// A match copies the whole 32-byte directory entry into the next free slot,
					// then overwrites its offset with the position inside the kept bodies.
					System.arraycopy(rawfileData, subFileHead, newFileData, 128 + flag * 32, 32);

					// the address field of the copied header gets the offset inside the kept data
					int curOffSet = 128 + flag * 32;
					for (int i = 0; i < 4; i++) {
						byte newAddByte = (byte) ((newSubOffSet >> (8 * i)) & 0xFF);
						newFileData[curOffSet + i] = newAddByte;
					}

					// The kept bodies are packed back to back; newSubOffSet is both the next write
					// position and the total kept length.
					System.arraycopy(rawfileData, addr, subFilesData, newSubOffSet, singleFileLen);
					newSubOffSet = newSubOffSet + singleFileLen;

					flag++;
				}
			} catch (UnsupportedEncodingException e) {
				Logger.debug(LOG_TAG,LogPrefix.get() + "get hardconfig UnsupportedEncodingException");
				e.printStackTrace();
			}
		}
		if (flag < 1) {
			Logger.debug(LOG_TAG,LogPrefix.get() + "not find bin files");
			return (new byte[] { 0x01 });
		} else {
			// The new sub file count is written little-endian into bytes 18 and 19.
			newFileData[18] = (byte) (flag & 0xFF);
			newFileData[19] = (byte) ((flag >> 8) & 0xFF);
			Logger.debug(LOG_TAG,LogPrefix.get() + "subFileNum=" + flag +",newFileData[18]="+newFileData[18]+",newFileData[19]="+newFileData[19]);

			// The bodies go right after the shortened directory, so each offset is shifted by 128
			// + 32 * flag: with two matches of 1000 and 500 bytes, offsets 0 and 1000 become 192
			// and 1192, and the package is 1692 bytes.
			System.arraycopy(subFilesData, 0, newFileData, 128 + flag * 32, newSubOffSet);
			subFilesLen = 128 + flag * 32 + newSubOffSet;
			Logger.debug(LOG_TAG,LogPrefix.get() + "subFilesLen=" + newSubOffSet);
			int subFileHead;
			for (int k = 0; k < flag; k++) {
				subFileHead = k * 32 + 128;
				int addr = ((((newFileData[subFileHead + 3]&0xff) & 0xff) << 8 | newFileData[subFileHead + 2]&0xff) << 8
						| newFileData[subFileHead + 1]&0xff) << 8 | newFileData[subFileHead]&0xff;
				int fileCLen = ((((newFileData[subFileHead + 7]&0xff) & 0xff) << 8 | newFileData[subFileHead + 6]&0xff) << 8
						| newFileData[subFileHead + 5]&0xff) << 8 | newFileData[subFileHead + 4]&0xff;
				addr = addr +(flag * 32 + 128);
				Logger.debug(LOG_TAG,LogPrefix.get() + "addr=" + addr +",subfileLen=" + fileCLen);
				newFileData[subFileHead + 3] = (byte) ((addr >> 24) & 0xFF);
				newFileData[subFileHead + 2] = (byte) ((addr >> 16) & 0xFF);
				newFileData[subFileHead + 1] = (byte) ((addr >> 8) & 0xFF);
				newFileData[subFileHead] =     (byte) ((addr) & 0xFF);

			}
			// The new CRC covers bytes 18 to the end and is stored low byte at 16 and high byte at
			// 17, the layout downloadData checks.
			int calc_CRC_Len = subFilesLen - 18;
			byte[] fileD = new byte[calc_CRC_Len];
			System.arraycopy(newFileData, 18, fileD, 0, calc_CRC_Len);
			short CRC16 = new Crc16().calculate(fileD);
			newFileData[16] = (byte) (CRC16 & 0xFF);
			newFileData[17] = (byte) ((CRC16 >> 8) & 0xFF);

			// Trimmed to the real length, since newFileData was allocated at the input's size.
			byte[] new_fileData = new byte[subFilesLen];
			System.arraycopy(newFileData, 0, new_fileData, 0, subFilesLen);

			return new_fileData;
		}
	}

}
