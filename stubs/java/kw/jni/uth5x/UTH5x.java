package kw.jni.uth5x;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the UTH5x USB driver and board of the HU319, HU369 and HU378 capture boxes, whose
 * vendor library is not available. The board plugged in is the system property vivacap.board
 * (HU319AE, HU319E613, HU369, HU378F or HU378D; unset: no board). The signal it captures is the
 * MPEG-TS file vivacap.ts: GetTSData hands it out in whole 188-byte packets, in real time by the
 * stream's PCR, looping at its end with PCR, PTS and DTS moved on so that the stream's clock
 * continues. vivacap.resolution is the signal's DeviceBasic.DEVICE_RESOLUTION_* code (default 5).
 * HU319 boards only identify themselves here.
 */
public final class UTH5x {
	private static final int TS_PACKET_SIZE = 188;
	private static final long TS_MASK = (1L << 33) - 1;
	private static final String[] BOARD_NAMES = { "HU319AE", "HU319E613", "HU369", "HU378F", "HU378D" };
	private static final int[] BOARD_IDS = { 8, 9, 5, 6, 6 };
	private static final int[] CROSSBAR_TYPES = { 6, 6, 2, 5, 3 };

	private static int sBoard = -1;

	// Settings are kept as the board would hold them.
	private static int sSource;
	private static final int[] sColors = new int[4];
	private static short sOutputWidth, sOutputHeight;
	private static byte sVideoFormat, sAudioFormat, sAspectFormat;
	private static final int[] sBitrates = new int[4];

	// Delivery state: the stream read ahead and the time (us after Start) each packet is due.
	private static DataInputStream sInput;
	private static String sPath;
	private static long sStartNanos;
	private static byte[] sPending = new byte[0];
	private static long[] sPendingDueUs = new long[0];
	private static int sPendingPackets;
	private static long sPacketCount, sPassPackets;
	private static int sPcrPid;
	private static long sFirstPcrUs, sPassStartUs, sLastPcrDueUs, sLastPcrPacket;
	private static double sUsPerPacket;
	// The pass's earliest PTS, the latest end of a stream and each stream's last PTS, as in the file
	// (90 kHz), and what is added to the timestamps of the packets read.
	private static long sFirstPts, sEndPts, sShift;
	private static final Map<Integer, Long> sLastPts = new HashMap<Integer, Long>();

	private UTH5x() {
	}

	/** True while a board is plugged in. */
	public static synchronized boolean Init(Context context, int resetDelay) {
		String board = System.getProperty("vivacap.board");
		sBoard = -1;
		for (int i = 0; i < BOARD_NAMES.length; i++) {
			if (BOARD_NAMES[i].equals(board)) {
				sBoard = i;
			}
		}
		return sBoard >= 0;
	}

	public static synchronized void Free() {
		Stop();
		sBoard = -1;
	}

	public static synchronized int GetBoardID() {
		return sBoard >= 0 ? BOARD_IDS[sBoard] : 0;
	}

	public static synchronized int GetCrossbarType() {
		return sBoard >= 0 ? CROSSBAR_TYPES[sBoard] : 0;
	}

	public static int GetResolution() {
		return Integer.getInteger("vivacap.resolution", 5);
	}

	/** 0 without a signal, 1 for 4:3 (480/576 lines and 640x480), 2 for 16:9. */
	public static int GetAspectRatio() {
		int resolution = GetResolution();
		if (resolution == 0) {
			return 0;
		}
		return (resolution <= 4 || resolution == 11) ? 1 : 2;
	}

	/** The signal is never HDCP protected here. */
	public static int GetHDCP() {
		return 0;
	}

	public static synchronized void SetSourceDirect(int source) {
		sSource = source;
	}

	public static synchronized void SetColor(int index, int value) {
		sColors[index] = value;
	}

	public static synchronized void SetOutputSize(short width, short height) {
		sOutputWidth = width;
		sOutputHeight = height;
	}

	public static synchronized void SetOutputFormat(byte videoFormat, byte audioFormat, byte aspect) {
		sVideoFormat = videoFormat;
		sAudioFormat = audioFormat;
		sAspectFormat = aspect;
	}

	public static synchronized void SetBitrate(int bitrate0, int bitrate1, int bitrate2, int bitrate3) {
		sBitrates[0] = bitrate0;
		sBitrates[1] = bitrate1;
		sBitrates[2] = bitrate2;
		sBitrates[3] = bitrate3;
	}

	/** Starts delivery from the start of vivacap.ts. The data is pulled through GetTSData. */
	public static synchronized void Start(TSCallback callback) {
		Stop();
		sPath = System.getProperty("vivacap.ts");
		if (sPath == null || !open()) {
			return;
		}
		sPacketCount = 0;
		sPcrPid = -1;
		sFirstPcrUs = -1;
		sPassStartUs = 0;
		sLastPcrPacket = -1;
		sUsPerPacket = 0;
		sFirstPts = -1;
		sEndPts = -1;
		sShift = 0;
		sLastPts.clear();
		sStartNanos = System.nanoTime();
	}

	public static synchronized void Stop() {
		close();
		sPendingPackets = 0;
	}

	/**
	 * Copies the next len bytes (whole packets) of the stream into buf and returns their length
	 * once all of them are due, else 0.
	 */
	public static synchronized int GetTSData(byte[] buf, int len) {
		int packets = len / TS_PACKET_SIZE;
		if (sInput == null || packets <= 0) {
			return 0;
		}
		if (sPendingDueUs.length < packets) {
			byte[] pending = new byte[packets * TS_PACKET_SIZE];
			System.arraycopy(sPending, 0, pending, 0, sPendingPackets * TS_PACKET_SIZE);
			sPending = pending;
			long[] due = new long[packets];
			System.arraycopy(sPendingDueUs, 0, due, 0, sPendingPackets);
			sPendingDueUs = due;
		}
		while (sPendingPackets < packets) {
			if (!readPacket()) {
				return 0;
			}
		}
		if (sPendingDueUs[packets - 1] > (System.nanoTime() - sStartNanos) / 1000) {
			return 0;
		}
		int bytes = packets * TS_PACKET_SIZE;
		System.arraycopy(sPending, 0, buf, 0, bytes);
		sPendingPackets -= packets;
		System.arraycopy(sPending, bytes, sPending, 0, sPendingPackets * TS_PACKET_SIZE);
		System.arraycopy(sPendingDueUs, packets, sPendingDueUs, 0, sPendingPackets);
		return bytes;
	}

	private static void close() {
		if (sInput != null) {
			try {
				sInput.close();
			} catch (IOException e) {
			}
			sInput = null;
		}
	}

	private static boolean open() {
		try {
			sInput = new DataInputStream(new BufferedInputStream(new FileInputStream(sPath)));
			sPassPackets = 0;
			return true;
		} catch (IOException e) {
			sInput = null;
			return false;
		}
	}

	/** Reads the next packet, starting the file again at its end, and works out when it is due. */
	private static boolean readPacket() {
		int offset = sPendingPackets * TS_PACKET_SIZE;
		try {
			sInput.readFully(sPending, offset, TS_PACKET_SIZE);
		} catch (EOFException e) {
			if (sPassPackets == 0) {
				return false;
			}
			// The next pass starts where this one ends in time, so the clock keeps running, and its
			// timestamps go on from the end of this one's.
			if (sEndPts > sFirstPts) {
				sShift += sEndPts - sFirstPts;
				sPassStartUs += (sEndPts - sFirstPts) * 100 / 9;
			} else {
				sPassStartUs = dueAt(sPacketCount);
			}
			sFirstPcrUs = -1;
			sFirstPts = -1;
			sEndPts = -1;
			sLastPts.clear();
			close();
			return open() && readPacket();
		} catch (IOException e) {
			return false;
		}

		long pcrUs = readPcrUs(sPending, offset);
		shift(sPending, offset);
		long due;
		if (pcrUs >= 0) {
			if (sFirstPcrUs < 0) {
				sFirstPcrUs = pcrUs;
			}
			due = sPassStartUs + pcrUs - sFirstPcrUs;
			if (pcrUs != sFirstPcrUs && due > sLastPcrDueUs) {
				sUsPerPacket = (double) (due - sLastPcrDueUs) / (sPacketCount - sLastPcrPacket);
			}
			sLastPcrDueUs = due;
			sLastPcrPacket = sPacketCount;
		} else {
			due = dueAt(sPacketCount);
		}
		sPendingDueUs[sPendingPackets++] = due;
		sPacketCount++;
		sPassPackets++;
		return true;
	}

	/** Between PCRs the time runs on at the rate of the last two. */
	private static long dueAt(long packet) {
		if (sLastPcrPacket < 0) {
			return sPassStartUs;
		}
		return sLastPcrDueUs + (long) ((packet - sLastPcrPacket) * sUsPerPacket);
	}

	/** The PCR of a packet of the PCR PID (the first PID that carries one) in us, else -1. */
	private static long readPcrUs(byte[] p, int o) {
		int pid = ((p[o + 1] & 0x1F) << 8) | (p[o + 2] & 0xFF);
		if ((p[o + 3] & 0x20) == 0 || (p[o + 4] & 0xFF) < 7 || (p[o + 5] & 0x10) == 0
				|| (sPcrPid >= 0 && pid != sPcrPid)) {
			return -1;
		}
		sPcrPid = pid;
		long base = ((p[o + 6] & 0xFFL) << 25) | ((p[o + 7] & 0xFF) << 17) | ((p[o + 8] & 0xFF) << 9)
				| ((p[o + 9] & 0xFF) << 1) | ((p[o + 10] & 0xFF) >> 7);
		return base * 100 / 9;
	}

	/**
	 * Moves the PCR, PTS and DTS of the packet at o on by sShift (90 kHz, modulo 2^33), noting
	 * its PTS as read. A stream ends one PTS step after its last.
	 */
	private static void shift(byte[] p, int o) {
		int pos = o + 4;
		if ((p[o + 3] & 0x20) != 0) {
			if ((p[o + 4] & 0xFF) >= 7 && (p[o + 5] & 0x10) != 0) {
				long pcr = ((p[o + 6] & 0xFFL) << 25) | ((p[o + 7] & 0xFF) << 17) | ((p[o + 8] & 0xFF) << 9)
						| ((p[o + 9] & 0xFF) << 1) | ((p[o + 10] & 0xFF) >> 7);
				pcr = (pcr + sShift) & TS_MASK;
				p[o + 6] = (byte) (pcr >> 25);
				p[o + 7] = (byte) (pcr >> 17);
				p[o + 8] = (byte) (pcr >> 9);
				p[o + 9] = (byte) (pcr >> 1);
				p[o + 10] = (byte) ((p[o + 10] & 0x7F) | ((pcr & 1) << 7));
			}
			pos += 1 + (p[o + 4] & 0xFF);
		}
		// A PES header at the start of the payload: 00 00 01, an audio or video stream id.
		if ((p[o + 1] & 0x40) == 0 || (p[o + 3] & 0x10) == 0 || pos + 19 > o + TS_PACKET_SIZE
				|| p[pos] != 0 || p[pos + 1] != 0 || p[pos + 2] != 1) {
			return;
		}
		int id = p[pos + 3] & 0xFF;
		if (id != 0xBD && (id < 0xC0 || id > 0xEF)) {
			return;
		}
		int flags = (p[pos + 7] & 0xFF) >> 6;
		for (int n = 0; n < (flags == 3 ? 2 : flags == 2 ? 1 : 0); n++) {
			int t = pos + 9 + n * 5;
			long v = (((p[t] >> 1) & 7L) << 30) | ((p[t + 1] & 0xFF) << 22) | (((p[t + 2] & 0xFF) >> 1) << 15)
					| ((p[t + 3] & 0xFF) << 7) | ((p[t + 4] & 0xFF) >> 1);
			if (n == 0) {
				Long last = sLastPts.put(((p[o + 1] & 0x1F) << 8) | (p[o + 2] & 0xFF), v);
				sFirstPts = sFirstPts < 0 ? v : Math.min(sFirstPts, v);
				if (last != null && v > last) {
					sEndPts = Math.max(sEndPts, 2 * v - last);
				}
			}
			v = (v + sShift) & TS_MASK;
			p[t] = (byte) ((p[t] & 0xF1) | ((v >> 29) & 0x0E));
			p[t + 1] = (byte) (v >> 22);
			p[t + 2] = (byte) ((v >> 14) | 1);
			p[t + 3] = (byte) (v >> 7);
			p[t + 4] = (byte) ((v << 1) | 1);
		}
	}
}
