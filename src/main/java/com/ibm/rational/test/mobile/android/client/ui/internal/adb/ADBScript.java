/*
 * Installs, uninstalls or switches ADB off TCP by talking the ADB wire protocol to the daemon on
 * the loopback port. Each public run method follows the same order on a fresh socket: init opens
 * it, connectionHandshake must succeed first, then one operation runs, and close always follows.
 * Commands go out through send, and receiveCmd reads each reply as a 24-byte header plus payload.
 * The static flag set by checkAdbReady is read through getAdbState to decide whether this silent
 * path is available. The channel counter is static and shared by all instances.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.adb;

import android.app.Activity;
import android.os.Build;

import com.ibm.rational.test.lt.core.moeb.services.transfer.log.ComponentKind;
import com.ibm.rational.test.mobile.android.client.ui.R;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogFactory;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.LogMessage;
import com.ibm.rational.test.mobile.android.client.ui.internal.log.RMOTLog;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class ADBScript {
	/**
	 * Every script socket and the readiness probe connect to this port on 127.0.0.1.
	 */
	private static final int PORT = 5555;
	
	private Socket socket;
	private RMOTLog log;
	
	/**
	 * Static and only ever incremented, so each stream opened by any instance gets a new local id,
	 * starting at 1.
	 */
	private static int internalChannelNumber=1;
	/**
	 * Written only by checkAdbReady and read by getAdbState; it stays false when the probe is
	 * skipped or its connect fails.
	 */
	private static boolean adbReady=false;

	public ADBScript(Activity currrentActivity) {
		socket = null;
		log = LogFactory.instance(currrentActivity).getLog(ComponentKind.ADB);
	}
	
	public static int getADBPort() {
		return PORT;
	}

	/**
	 * Returns true only when the handshake and the pm install both succeed; any Throwable, socket
	 * errors included, is logged and turned into false, and the finally block closes the socket on
	 * every path.
	 */
	public boolean runInstallScript(String localApk, boolean shouldReplace) {
		try {
			init();
			if (!connectionHandshake())
				return false;
			if (!install(localApk, shouldReplace)) {
				log.error(new LogMessage(R.string.ANDR0040E_ADB_INSTALL_FAIL));
				return false;
			}
		} catch (Throwable e) {
			log.error(new LogMessage(R.string.ANDR0041E_ADB_EXCEPTION), e);
			return false;
		} finally {
			close();
		}
		return true;
	}

	/**
	 * Same sequence as runInstallScript, but the step after the handshake runs pm uninstall.
	 */
	public boolean runUninstallScript(String localPkg) {
		try {
			init();
			if (!connectionHandshake())
				return false;
			if (!uninstall(localPkg)) {
				log.error(new LogMessage(R.string.ANDR0042E_ADB_UNINSTALL_FAIL));
				return false;
			}
		} catch (Throwable e) {
			log.error(new LogMessage(R.string.ANDR0041E_ADB_EXCEPTION), e);
			return false;
		} finally {
			close();
		}
		return true;
	}

	/**
	 * Same sequence as runInstallScript, but the step after the handshake opens the usb: service.
	 */
	public boolean runDisconnectAdbTcpScript() {
		try {
			init();
			if (!connectionHandshake())
				return false;
			if (!disconnectAdbTcp()) {
				log.error(new LogMessage(R.string.ANDR0043E_ADB_DISCONNECT_FAIL));
				return false;
			}
		} catch (Throwable e) {
			log.error(new LogMessage(R.string.ANDR0041E_ADB_EXCEPTION), e);
			return false;
		} finally {
			close();
		}
		return true;
	}

	/**
	 * On API 17 and above, or when the USB command stream is connected, no probe runs: the flag is
	 * cleared and the callback runs at once on the caller's thread. Otherwise the callback runs on
	 * a new thread after the probe.
	 */
	public static void checkAdbReady(final Runnable callback) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 || ADBSocketServer.instance().isCommandStreamConnected()) {
			adbReady = false;
			callback.run();
			return;
		}
		
		// Probes the local ADB TCP port in the background
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				try {
					// Cleared before connecting, so any exception leaves the flag false; it
					// becomes true only when a plain TCP connect to the port succeeds.
					adbReady = false;
					new Socket("127.0.0.1", getADBPort()).close();
					adbReady = true;
				} catch (UnknownHostException e) {
				} catch (IOException e) {} 
				callback.run();
			}
		};
		
		new Thread(runnable).start();
	}
	
	public static boolean getAdbState(){
		return adbReady;
	}

	private int getNewInternalChannelNumber() {
		return internalChannelNumber++;
	}

	/**
	 * Wraps the argument in single quotes and turns each inner quote into '\'' so the shell sees
	 * one word; for example a'b becomes 'a'\''b', and null becomes 'null'.
	 */
	private static String shellQuote(String arg) {
		return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
	}
	
	private void init() throws IOException {
		init("127.0.0.1");
	}
	
	private void init(String hostName) throws IOException {
		socket = new Socket(hostName, getADBPort());
	}

	private void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Sends a connect for the host service and accepts only a reply of kind 2, whose data is
	 * traced. It must run once on each new socket before any stream is opened.
	 */
	private boolean connectionHandshake() throws IOException{
		send(ADBCommand.createConnect("host::"));
		boolean success = true;
		ADBCommand res = receiveCmd();
		if (res.getKind() != 2) {
			log.error(new LogMessage(R.string.ANDR0044E_ADB_HANDSHAKE_FAIL));
			success = false;
		} else {
			String msg = res.toStringData();
			log.trace(new LogMessage(R.string.ANDR0046T_ADB_CONNECTION_DISPLAY, msg != null ? msg : ""));
		}
		return success;
	}
	
	/**
	 * Opens a shell stream running pm install, with -r when replacing, then expects a reply of
	 * kind 4 followed by data packets of kind 6. The result is true only if the collected output
	 * contains Success.
	 */
	private boolean install(String localApk, boolean shouldReplace) throws IOException{
		int channelIn = getNewInternalChannelNumber();
		int channelOut;
		send(ADBCommand.createOpen(channelIn, "shell:pm install " + (shouldReplace ? "-r " : "")  + shellQuote(localApk)));
		boolean success = true;
		ADBCommand res = receiveCmd();
		if (res.getKind() != 4) {
			log.error(new LogMessage(R.string.ANDR0040E_ADB_INSTALL_FAIL));
			success = false;
		} else {		
			ADBCommand dataRes = receiveCmd();
			
			if (dataRes.getKind() != 6) {
				log.error(new LogMessage(R.string.ANDR0040E_ADB_INSTALL_FAIL));
				success = false;
			} else {
				// the package manager's output ends with Success or Failure [reason]
				String output = "";
				// Each pass takes the channel ids from the latest data packet, acknowledges it and
				// appends its text to output.
				do {
					channelOut = dataRes.getArg0();
					channelIn = dataRes.getArg1(); 
					
					String msg = dataRes.toStringData();
					log.trace(new LogMessage(R.string.ANDR0045T_ADB_DEBUG_CHANNEL, msg != null ? msg : ""));
					// The reply's arg1 and arg0 are echoed back in swapped order to acknowledge
					// this packet before the next one is read.
					send(ADBCommand.createOkay(channelIn, channelOut));
					output += (msg != null ? msg : "");
				} while (!output.contains("Success") && !output.contains("Failure") && (dataRes = receiveCmd()).getKind() == 6);
				if (!output.contains("Success")) {
					log.error(new LogMessage(R.string.ANDR0040E_ADB_INSTALL_FAIL));
					success = false;
				}
			}
		}
		return success;
	}
	
	/**
	 * Unlike install, only the first data packet is read and acknowledged, so Success has to
	 * arrive in that one message for the result to be true.
	 */
	private boolean uninstall(String localPkg) throws IOException{
		boolean success = false;
		int channelIn = getNewInternalChannelNumber();
		int channelOut;
		send(ADBCommand.createOpen(channelIn, "shell:pm uninstall " + shellQuote(localPkg)));
		ADBCommand res = receiveCmd();
		if (res.getKind() != 4){
			log.error(new LogMessage(R.string.ANDR0042E_ADB_UNINSTALL_FAIL));
		} else {
			res.getArg0();
			res = receiveCmd();
			
			if (res.getKind() != 6){
				log.error(new LogMessage(R.string.ANDR0042E_ADB_UNINSTALL_FAIL));
			} else {
			 
				channelOut = res.getArg0();
				channelIn = res.getArg1(); 
				
				String msg = res.toStringData();
				log.trace(new LogMessage(R.string.ANDR0045T_ADB_DEBUG_CHANNEL, msg != null ? msg : ""));
				send(ADBCommand.createOkay(channelIn, channelOut));
				// the package manager answers Success or Failure [reason]
				success = (msg != null && msg.contains("Success"));
			}
		}
		return success;
	}

	/**
	 * Opens the usb: service and requires, in order, a reply of kind 4, a data packet of kind 6
	 * (which is acknowledged), then a reply of kind 5. Only after all three does it send a close
	 * for the reply's channel and return true; any other kind returns false.
	 */
	private boolean disconnectAdbTcp() throws IOException {
		boolean success = false;
		int channelIn = getNewInternalChannelNumber();
		int channelOut;
		send(ADBCommand.createOpen(channelIn, "usb:"));
		ADBCommand res = receiveCmd();
		
		if (res.getKind() != 4) {
			log.error(new LogMessage(R.string.ANDR0043E_ADB_DISCONNECT_FAIL));
		} else {
			res.getArg0();
			res = receiveCmd();
			
			if (res.getKind() != 6) {
				log.error(new LogMessage(R.string.ANDR0043E_ADB_DISCONNECT_FAIL));
			} else {
				channelOut = res.getArg0();
				channelIn = res.getArg1(); 
				send(ADBCommand.createOkay(channelIn, channelOut));
				
				res = receiveCmd();
				if (res.getKind() != 5) {
					log.error(new LogMessage(R.string.ANDR0043E_ADB_DISCONNECT_FAIL));
				} else {
					send(ADBCommand.createClose(channelOut));
					success = true;
				}	
			}
		}
		return success;
	}

	public void send (ADBCommand cmd) throws IOException {
		if (cmd != null){
			socket.getOutputStream().write(cmd.toByteArray());
			log.trace(new LogMessage(R.string.ANDR0047T_ADB_SEND_DISPLAY, cmd.toString()));
		}
	}

	/**
	 * Turns end of stream into EOFException, so a reply cut short aborts receiveCmd instead of
	 * returning a partial command.
	 */
	private int readByte() throws IOException {
		int data = socket.getInputStream().read();
		if (data == -1)
			throw new EOFException();
		return data;
	}

	/**
	 * Reads exactly 24 header bytes, then getLength() payload bytes one at a time. When
	 * decodeHeader returns null, no payload is read and null is returned; a length of 0 leaves the
	 * optional data unset.
	 */
	public ADBCommand receiveCmd() throws IOException{
		// Read the header
		ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
		try {
			for(int i = 0; i < 24; i++){
				headerStream.write(readByte());
			}
			ADBCommand cmd = ADBCommand.decodeHeader(headerStream.toByteArray());
			
			if (cmd != null){
				// Read the data
				int length = cmd.getLength();
				if (length != 0){
					ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
					try {
						while(length>0){
							dataStream.write(readByte());
							length--;
						}						
						cmd.setOptionalData(dataStream.toByteArray());
					} finally {
						dataStream.close();
					}
				}
				log.trace(new LogMessage(R.string.ANDR0048T_ADB_RECV_DISPLAY, cmd.toString()));
			}
			return cmd;
		} finally {
			headerStream.close();
		}
	}
}
