/*
 * Builds and parses ADB protocol messages. The factory methods set the command and arguments and
 * attach NUL-terminated text as data, and toByteArray lays out the header and data for sending. On
 * the receiving side, decodeHeader parses the fixed 24-byte header alone; the caller then reads
 * getLength() bytes of data and attaches them with setOptionalData. getKind maps the command word
 * to a small index for dispatch.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.adb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * One message of the ADB protocol: a 24-byte little-endian header (command, arg0, arg1, data
 * length, data check, magic = command ^ 0xffffffff) followed by the data. The data check is the
 * sum of the data bytes, the value ADB daemons check.
 */
public class ADBCommand {
	private static final int A_SYNC = 0x434e5953;
	private static final int A_CNXN = 0x4e584e43;
	private static final int A_OPEN = 0x4e45504f;
	private static final int A_OKAY = 0x59414b4f;
	private static final int A_CLSE = 0x45534c43;
	private static final int A_WRTE = 0x45545257;
	/**
	 * commands by kind: the kind of a message is its index here (0 for an unknown command)
	 */
	private static final int[] COMMANDS = { 0, A_SYNC, A_CNXN, A_OPEN, A_OKAY, A_CLSE, A_WRTE };
	private static final int A_VERSION = 0x01000000;
	private static final int MAX_PAYLOAD = 4096;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private int command;
	private int arg0;
	private int arg1;
	private int length;
	private byte[] data;

	private ADBCommand(int command, int arg0, int arg1, byte[] data) {
		this.command = command;
		this.arg0 = arg0;
		this.arg1 = arg1;
		// setOptionalData keeps length equal to the data's size, or 0 without data.
		setOptionalData(data);
	}

	/**
	 * @return the C string of the text, as the daemon reads it
	 */
	private static byte[] cString(String text) {
		byte[] bytes = text.getBytes(UTF8);
		// The extra byte stays zero from array allocation and ends the string, so "abc" becomes 4
		// bytes.
		byte[] ret = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, ret, 0, bytes.length);
		return ret;
	}

	public static ADBCommand createConnect(String systemIdentity) {
		// arg0 carries the protocol version and arg1 the largest data size this side accepts.
		return new ADBCommand(A_CNXN, A_VERSION, MAX_PAYLOAD, cString(systemIdentity));
	}

	public static ADBCommand createOpen(int localId, String destination) {
		return new ADBCommand(A_OPEN, localId, 0, cString(destination));
	}

	public static ADBCommand createOkay(int localId, int remoteId) {
		return new ADBCommand(A_OKAY, localId, remoteId, null);
	}

	public static ADBCommand createClose(int remoteId) {
		return new ADBCommand(A_CLSE, 0, remoteId, null);
	}

	/**
	 * @param header
	 *            the 24 bytes of a message header
	 * @return the message without its data, or null when the magic does not match the command
	 */
	public static ADBCommand decodeHeader(byte[] header) {
		ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		// The constructor sets length to 0 for null data, so the header's length field is assigned
		// afterwards. The header must hold at least 24 bytes, otherwise getInt throws
		// BufferUnderflowException.
		ADBCommand cmd = new ADBCommand(buffer.getInt(), buffer.getInt(), buffer.getInt(), null);
		cmd.length = buffer.getInt();
		// The check value is read past, never compared with any data.
		buffer.getInt(); // the data check
		return (buffer.getInt() == (cmd.command ^ 0xffffffff)) ? cmd : null;
	}

	public void setOptionalData(byte[] data) {
		this.data = data;
		length = (data == null) ? 0 : data.length;
	}

	public byte[] toByteArray() {
		int check = 0;
		if (data != null) {
			for (byte b : data) {
				// Masking with 0xff adds each byte as unsigned: data {0x01, 0xFF} gives 1 + 255 =
				// 256, where a signed sum would give 0.
				check += b & 0xff;
			}
		}
		// The buffer has room for exactly the header plus length data bytes.
		ByteBuffer buffer = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(check).putInt(command ^ 0xffffffff);
		if (data != null) {
			buffer.put(data);
		}
		return buffer.array();
	}

	/**
	 * @return 1 SYNC, 2 CNXN, 3 OPEN, 4 OKAY, 5 CLSE, 6 WRTE, 0 for another command
	 */
	public int getKind() {
		// The search starts at 1 because index 0 holds a placeholder, so an unknown command falls
		// through to 0.
		for (int kind = 1; kind < COMMANDS.length; kind++) {
			if (COMMANDS[kind] == command) {
				return kind;
			}
		}
		return 0;
	}

	public int getArg0() {
		return arg0;
	}

	public int getArg1() {
		return arg1;
	}

	public int getLength() {
		return length;
	}

	/**
	 * @return the data as text without its ending NUL, or null without data
	 */
	public String toStringData() {
		if (data == null) {
			return null;
		}
		int end = data.length;
		// Trailing NULs are dropped: bytes "ok\0\0" give "ok", and all-NUL data gives "".
		while (end > 0 && data[end - 1] == 0) {
			end--;
		}
		return new String(data, 0, end, UTF8);
	}

	@Override
	public String toString() {
		// The command word is written back as its four little-endian bytes and read as text, which
		// gives the command's name.
		String name = new String(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(command).array(), UTF8);
		String text = toStringData();
		return name + "(" + arg0 + ", " + arg1 + ")" + ((text == null) ? "" : " " + text);
	}
}
