/*
 * Plain JUnit tests with no Robolectric runner that pin down the contracts of utility and
 * native-wrapper classes. Two byte rings run through one shared script. The other tests cover byte
 * splitting in a USB setup packet, DeviceType value conversion, ThreadManager's stop and reset
 * cycle, the SHA-1 and ping helpers, and an XmlCoder round trip. Each test works only through the
 * public calls of its class and asserts what they return.
 */
package kw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kw.device.DeviceBasic.DeviceType;
import kw.jni.uth5x.UTRingBuffer;
import kw.jni.uth5x.fmb_hw_usb_setup_packet;
import kw.utils.CommonUtils;
import kw.utils.RingBuffer;
import kw.utils.ThreadManager;
import kw.utils.XmlCoder;

import org.junit.Test;

/** Rules of the plain Java parts that capture, playback and recording rest on. */
public class RulesTest {
    /**
     * Lets one script drive both RingBuffer and UTRingBuffer, whose methods have different names;
     * each call returns the number of bytes moved.
     */
    interface Ring {
        int write(byte[] data, int len);
        int read(byte[] data, int len);
    }

    /**
     * Builds count consecutive byte values starting at from, so each write in the script can be
     * told apart when it is read back; bytes(20, 4) is 20, 21, 22, 23.
     */
    private static byte[] bytes(int from, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) b[i] = (byte) (from + i);
        return b;
    }

    /** A ring of 8 bytes: holds 7, refuses whole writes and reads that don't fit, keeps order across its end. */
    private static void checkRingOfEight(Ring ring) {
        byte[] out = new byte[8];
        assertEquals(0, ring.read(out, 1));                  // empty
        assertEquals(0, ring.write(bytes(0, 8), 8));         // more than the 7 it holds
        assertEquals(7, ring.write(bytes(0, 7), 7));
        assertEquals(0, ring.write(bytes(7, 1), 1));         // full
        assertEquals(0, ring.read(out, 8));                  // more than it holds: nothing is taken
        assertEquals(5, ring.read(out, 5));
        assertArrayEquals(bytes(0, 5), Arrays.copyOf(out, 5));
        // The write runs over the end of the array (1 byte there, 4 at the start).
        assertEquals(5, ring.write(bytes(7, 5), 5));
        assertEquals(0, ring.write(bytes(12, 1), 1));        // full again
        // The read runs over the end too and gives the bytes in the order written.
        assertEquals(7, ring.read(out, 7));
        // Bytes 5 and 6, left over from the first write, come before 7 to 11 from the wrapped
        // write, which gives the run 5 to 11.
        assertArrayEquals(bytes(5, 7), Arrays.copyOf(out, 7));
        assertEquals(0, ring.read(out, 1));
        // A write that ends exactly at the array end, then one that starts at index 0.
        assertEquals(4, ring.write(bytes(20, 4), 4));
        // The read of 7 moved the read index from 5 to 12 mod 8 = 4, so the 4 bytes fill indexes 4
        // to 7 and the next 3 go to 0 to 2.
        assertEquals(3, ring.write(bytes(24, 3), 3));
        assertEquals(7, ring.read(out, 7));
        assertArrayEquals(bytes(20, 7), Arrays.copyOf(out, 7));
        // Zero and negative lengths are expected to move nothing and return 0 rather than fail.
        assertEquals(0, ring.write(out, 0));
        assertEquals(0, ring.read(out, -1));
    }

    @Test
    public void ringBuffersHoldSizeLessOneAndMoveAllOrNothing() {
        // A capacity of 0 makes create return null, so a caller has to check the result.
        assertNull(RingBuffer.create(0));
        final RingBuffer rb = RingBuffer.create(8);
        checkRingOfEight(new Ring() {
            public int write(byte[] d, int n) { return rb.writeData(d, n); }
            public int read(byte[] d, int n) { return rb.readData(d, n); }
        });
        // Six bytes in a ring of eight leave one usable slot, since it holds at most seven;
        // releaseUsedSpace is expected to drop the held bytes and free all seven.
        rb.writeData(bytes(0, 6), 6);
        assertEquals(6, rb.getUsedSize());
        assertEquals(1, rb.getAvailableSize());
        rb.releaseUsedSpace();
        assertEquals(0, rb.getUsedSize());
        assertEquals(7, rb.getAvailableSize());

        // UTRingBuffer runs the same script; after that, clear must empty it so that a full 7-byte
        // write fits again.
        final UTRingBuffer ut = new UTRingBuffer(8);
        checkRingOfEight(new Ring() {
            public int write(byte[] d, int n) { return ut.write(d, n); }
            public int read(byte[] d, int n) { return ut.read(d, n); }
        });
        ut.write(bytes(0, 7), 7);
        ut.clear();
        assertEquals(0, ut.read(new byte[1], 1));
        assertEquals(7, ut.write(bytes(0, 7), 7));
    }

    @Test
    public void setupPacketSplitsWordsIntoLittleEndianBytes() {
        fmb_hw_usb_setup_packet p = new fmb_hw_usb_setup_packet();
        // The setter puts the low byte in the L field and the high byte in the H field, so 0x1234
        // gives 0x34 and 0x12.
        p.set_wValueLH((short) 0x1234);
        assertEquals(0x34, p.wValueL);
        assertEquals(0x12, p.wValueH);
        assertEquals(0x1234, p.get_wValueLH());
        // A low byte with its top bit set must not spread into the high byte.
        p.set_wIndexLH((short) 0x0080);
        assertEquals((byte) 0x80, p.wIndexL);
        assertEquals(0, p.wIndexH);
        assertEquals(0x0080, p.get_wIndexLH());
        // 0xABCD has its top bit set, so the short is negative and each field holds a signed byte;
        // the asserts compare through byte and short casts.
        p.set_wLengthLH((short) 0xABCD);
        assertEquals((byte) 0xCD, p.wLengthL);
        assertEquals((byte) 0xAB, p.wLengthH);
        assertEquals((short) 0xABCD, p.get_wLengthLH());
    }

    @Test
    public void deviceTypeValuesRoundTripAndOthersAreUnknown() {
        // Each enum constant must turn into its value and back through convert; 31901 and -1 are
        // expected to give DEVICE_TYPE_UNKNOWN.
        for (DeviceType type : DeviceType.values()) {
            assertEquals(type, DeviceType.convert(type.getValue()));
        }
        assertEquals(DeviceType.DEVICE_TYPE_UNKNOWN, DeviceType.convert(31901));
        assertEquals(DeviceType.DEVICE_TYPE_UNKNOWN, DeviceType.convert(-1));
    }

    @Test(timeout = 20000)
    public void threadManagerStopsItsThreadsAndRefusesNewOnesUntilReset() throws Exception {
        final ThreadManager manager = new ThreadManager();
        final AtomicInteger ended = new AtomicInteger();
        ThreadManager.IThreadCallback loop = new ThreadManager.IThreadCallback() {
            public void OnRun(AtomicBoolean stop) {
                while (!stop.get()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                manager.IsRunning(0);   // a thread may call its manager while it is released
                ended.incrementAndGet();
            }
        };
        // Two looping threads wait for their stop flag and a third returns at once. The ended
        // counter is read right after ReleaseThread and Release, so both calls are expected to
        // block until the callbacks have returned.
        int first = manager.CreateThread(loop);
        int second = manager.CreateThread(loop);
        manager.CreateThread(new ThreadManager.IThreadCallback() {
            public void OnRun(AtomicBoolean stop) {
            }
        });
        // A thread whose callback has returned no longer counts.
        long end = System.currentTimeMillis() + 5000;
        while (manager.GetThreadCount() != 2 && System.currentTimeMillis() < end) Thread.sleep(5);
        assertEquals(2, manager.GetThreadCount());

        manager.ReleaseThread(first);
        assertEquals(1, ended.get());
        assertFalse(manager.IsRunning(first));
        assertTrue(manager.IsRunning(second));

        manager.Release();
        assertEquals(2, ended.get());
        assertEquals(0, manager.GetThreadCount());
        // After Release the manager refuses new threads with -1 until Reset; after that it hands
        // out an ID above 0 again.
        assertEquals(-1, manager.CreateThread(loop));
        manager.Reset();
        assertTrue(manager.CreateThread(loop) > 0);
        manager.Release();
        assertEquals(3, ended.get());
    }

    @Test(timeout = 20000)
    public void sha1AndPingTakeTheirWholeInput() throws Exception {
        // The text holds non-ASCII letters, so the digests match only if GetSHA1 hashes the UTF-8
        // bytes; the hex is compared without regard to case.
        String text = "Gr\u00f6\u00dfe";
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        assertTrue(hex.toString().equalsIgnoreCase(CommonUtils.GetSHA1(text)));

        // The loopback address is expected to answer; a name under the reserved .invalid domain
        // cannot resolve, so that ping must fail.
        assertTrue(CommonUtils.PingIP("127.0.0.1", 1, 2));
        assertFalse(CommonUtils.PingIP("nohost.invalid", 1, 2));
    }

    @Test
    public void xmlCoderReadsBackWhatItWrites() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to UTC and restored in finally, so the Date comes back the same
        // whatever zone the machine uses.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Hashtable<String, Object> in = new Hashtable<String, Object>();
            // One value of each type, including a long beyond int range; Hashtable equality holds
            // only if each value comes back with its own Java type.
            in.put("count", 7);
            in.put("size", 5000000000L);
            in.put("when", new Date(1700000000000L));
            in.put("rate", 29.97);
            in.put("name", "HD Video Cap");
            Hashtable<String, Object> out = new Hashtable<String, Object>();
            XmlCoder.convertStringToHashtable(XmlCoder.convertHashtableToString(in), out);
            assertEquals(in, out);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
