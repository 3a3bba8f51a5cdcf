/*
 * Stand-in for the native NES emulator core that the app drives through these static members.
 * It emulates no CPU, picture or sound chip. An opened iNES file gives the background colour; a
 * marker moves one pixel a frame with the d-pad bits and takes its colour from the A, B, Select
 * and Start bits; a square tone sounds while A or B is held. The machine state is the marker's
 * position, the held keys and the frame count. A file holding less PRG ROM than its header
 * declares (byte 4 times 16 KiB after the header) still opens, but every frame fails: the core
 * runs past the end of its program. Every member is synchronized, because frames run on the
 * emulation thread while the UI thread saves, loads and resets.
 */
package com.garsario.nes;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class EmuEngine {

	private static final int WIDTH = 256;
	private static final int HEIGHT = 240;
	private static final int MARKER_SIZE = 8;
	private static final int HEADER_SIZE = 16;
	private static final int PRG_BANK_SIZE = 16384;
	private static final int FLAG6_BATTERY = 0x02;
	private static final int STATE_MAGIC = 0x4E455353;
	private static final int TONE_HZ = 440;

	private static byte[] sRom = null;
	private static String sName = null;
	private static String sPath = null;
	private static int sBackground = 0xFF000000;

	private static boolean sPal = false;
	private static boolean sSound = false;
	private static int sRate = 0;
	private static int sBits = 16;
	private static boolean sStereo = false;
	private static int sLastWritten = 0;
	private static long sSample = 0;

	private static int sX;
	private static int sY;
	private static int sKeys;
	private static int sFrames;

	public static synchronized void initEngine() {
		closeROM();
		reset();
	}

	public static synchronized void uninitEngine() {
		closeROM();
	}

	/** True for a file named *.nes whose first four bytes are "NES" 0x1A. */
	public static boolean isROM(String path) {
		if (!path.toLowerCase().endsWith(".nes")) {
			return false;
		}
		byte[] head = new byte[4];
		try (FileInputStream in = new FileInputStream(path)) {
			return in.read(head) == 4 && isINES(head);
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean isINES(byte[] data) {
		return data.length >= 4 && data[0] == 'N' && data[1] == 'E' && data[2] == 'S' && data[3] == 0x1A;
	}

	public static synchronized boolean openROM(String path) {
		File file = new File(path);
		byte[] data;
		try (FileInputStream in = new FileInputStream(file)) {
			data = in.readAllBytes();
		} catch (IOException e) {
			return false;
		}
		if (data.length < HEADER_SIZE || !isINES(data)) {
			return false;
		}
		sRom = data;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		sName = dot > 0 ? name.substring(0, dot) : name;
		sPath = file.getAbsoluteFile().getParent() + File.separator;
		sBackground = 0xFF000000 | (Arrays.hashCode(data) & 0x3F3F3F);
		reset();
		if (hasBattery()) {
			loadState(sPath + sName + ".sav");
		}
		return true;
	}

	public static synchronized void closeROM() {
		sRom = null;
		sName = null;
		sPath = null;
		sBackground = 0xFF000000;
	}

	public static synchronized boolean isOpened() {
		return sRom != null;
	}

	public static synchronized String getROMName() {
		return sName;
	}

	/** The ROM's folder, ending in a separator. */
	public static synchronized String getROMPath() {
		return sPath;
	}

	public static synchronized void setGraphicSettings(boolean pal) {
		sPal = pal;
	}

	public static synchronized int getFrameRate() {
		return sPal ? 50 : 60;
	}

	public static int getBitmapWidth() {
		return WIDTH;
	}

	public static int getBitmapHeight() {
		return HEIGHT;
	}

	public static synchronized void setSoundSettings(boolean enable, int rate, int bits, boolean stereo) {
		sSound = enable;
		sRate = rate;
		sBits = bits;
		sStereo = stereo;
		sLastWritten = 0;
	}

	/** Bytes of one frame of PCM, or -1 with sound off. */
	public static synchronized int getSoundBufferLength() {
		if (!sSound) {
			return -1;
		}
		return sRate / getFrameRate() * bytesPerSample();
	}

	public static synchronized int getSoundLastWrittenSize() {
		return sLastWritten;
	}

	private static int bytesPerSample() {
		return (sBits / 8) * (sStereo ? 2 : 1);
	}

	public static synchronized boolean doFrame(int keys, Bitmap bitmap, byte[] sound, int len) {
		if (sRom == null || sRom.length < HEADER_SIZE + (sRom[4] & 0xFF) * PRG_BANK_SIZE) {
			return false;
		}
		if ((keys & 0x10) != 0) sY--;
		if ((keys & 0x20) != 0) sY++;
		if ((keys & 0x40) != 0) sX--;
		if ((keys & 0x80) != 0) sX++;
		sX = Math.max(0, Math.min(WIDTH - MARKER_SIZE, sX));
		sY = Math.max(0, Math.min(HEIGHT - MARKER_SIZE, sY));
		sKeys = keys;
		sFrames++;
		if (bitmap != null) {
			paint(bitmap, sX, sY, sKeys);
		}
		sLastWritten = 0;
		if (sSound && sound != null) {
			writeSound(sound, Math.min(len, getSoundBufferLength()), (keys & 0x03) != 0);
		}
		return true;
	}

	private static void writeSound(byte[] sound, int len, boolean tone) {
		int step = bytesPerSample();
		int halfPeriod = Math.max(1, sRate / TONE_HZ / 2);
		int n = len - len % step;
		for (int i = 0; i < n; i += step) {
			boolean high = (sSample++ / halfPeriod) % 2 == 0;
			for (int c = 0; c < step; c += sBits / 8) {
				if (sBits == 16) {
					short v = (short) (tone ? (high ? 4000 : -4000) : 0);
					sound[i + c] = (byte) v;
					sound[i + c + 1] = (byte) (v >> 8);
				} else {
					sound[i + c] = (byte) (tone ? (high ? 0xA0 : 0x60) : 0x80);
				}
			}
		}
		sLastWritten = n;
	}

	private static void paint(Bitmap bitmap, int x, int y, int keys) {
		int color = 0xFFFFFFFF;
		if ((keys & 0x0F) != 0) {
			color = 0xFF000000
					| ((keys & 0x01) != 0 ? 0xFF0000 : 0)
					| ((keys & 0x02) != 0 ? 0x00FF00 : 0)
					| ((keys & 0x04) != 0 ? 0x0000FF : 0)
					| ((keys & 0x08) != 0 ? 0x808080 : 0);
		}
		bitmap.eraseColor(sBackground);
		int[] marker = new int[MARKER_SIZE * MARKER_SIZE];
		Arrays.fill(marker, color);
		bitmap.setPixels(marker, 0, MARKER_SIZE, x, y, MARKER_SIZE, MARKER_SIZE);
	}

	public static synchronized void reset() {
		sX = (WIDTH - MARKER_SIZE) / 2;
		sY = (HEIGHT - MARKER_SIZE) / 2;
		sKeys = 0;
		sFrames = 0;
	}

	public static synchronized boolean saveState(String path) {
		if (sRom == null) {
			return false;
		}
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
			out.writeInt(STATE_MAGIC);
			out.writeInt(sX);
			out.writeInt(sY);
			out.writeInt(sKeys);
			out.writeInt(sFrames);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Reads x, y, keys and frame count, or null when the file holds no state. */
	private static int[] readState(String path) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			if (in.readInt() != STATE_MAGIC) {
				return null;
			}
			return new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt() };
		} catch (IOException e) {
			return null;
		}
	}

	public static synchronized boolean loadState(String path) {
		if (sRom == null) {
			return false;
		}
		int[] state = readState(path);
		if (state == null) {
			return false;
		}
		sX = state[0];
		sY = state[1];
		sKeys = state[2];
		sFrames = state[3];
		return true;
	}

	public static synchronized void getStateBitmap(String path, Bitmap bitmap) {
		int[] state = readState(path);
		if (state != null) {
			paint(bitmap, state[0], state[1], state[2]);
		}
	}

	private static boolean hasBattery() {
		return (sRom[6] & FLAG6_BATTERY) != 0;
	}

	public static synchronized void flushSaveRAM() {
		if (sRom != null && hasBattery()) {
			saveState(sPath + sName + ".sav");
		}
	}
}
