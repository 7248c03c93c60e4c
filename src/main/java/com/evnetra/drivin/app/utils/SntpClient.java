/*
 * requestTime sends a 48-byte client packet over UDP, stamped with the local clock, and reads the
 * server's three stamps back into the same buffer. readTimeStamp and writeTimeStamp convert
 * between epoch milliseconds and NTP's 32-bit seconds plus 32-bit fraction. The listener receives
 * the corrected time together with the elapsedRealtime it belongs to, or onNtpError on any
 * failure.
 */
package com.evnetra.drivin.app.utils;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an NTP server for the time with one SNTP request, on its own thread. The answer goes to
 * the listener on that thread.
 */
public class SntpClient {

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_VERSION = 3;

    /**
     * Byte offsets of the 64-bit stamps in the packet; each stamp is 32 bits of seconds followed
     * by 32 bits of fraction.
     */
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;

    /** Seconds from 1900-01-01 (NTP) to 1970-01-01 (Unix). */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    public void requestTime(final String host, final int timeout, final SntpListener listener) {
        new Thread() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setSoTimeout(timeout);
                    InetAddress address = InetAddress.getByName(host);
                    byte[] buffer = new byte[NTP_PACKET_SIZE];
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

                    // Mode 3 goes in the low three bits and version 3 in the next three: 3 | (3 <<
                    // 3) = 27.
                    buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

                    long requestTime = System.currentTimeMillis();
                    // The round trip is timed with elapsedRealtime, so a wall-clock change during
                    // the request cannot skew it.
                    long requestTicks = SystemClock.elapsedRealtime();
                    // The server echoes this stamp back as its originate time.
                    writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
                    socket.send(request);

                    // The reply overwrites the request's buffer.
                    DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                    socket.receive(response);
                    long responseTicks = SystemClock.elapsedRealtime();
                    // The local time at the reply is derived from requestTime plus the elapsed
                    // ticks, not read from the wall clock again.
                    long responseTime = requestTime + (responseTicks - requestTicks);

                    long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
                    long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
                    long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

                    // The server's own processing time does not count in the round trip.
                    long roundTripTime = responseTicks - requestTicks - (transmitTime - receiveTime);
                    // The offset is the average of the two one-way differences; for example,
                    // originate 1000, receive 1600, transmit 1610 and response 1200 give (600 +
                    // 410) / 2 = 505.
                    long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

                    // responseTicks lets the caller carry the time forward later by adding
                    // elapsedRealtime() minus that reference.
                    listener.onNtpTimeReceived(responseTime + clockOffset, responseTicks, roundTripTime);
                } catch (Exception e) {
                    // Any exception ends here, including a timeout after the given milliseconds or
                    // an unknown host; try-with-resources closes the socket in every case.
                    listener.onNtpError();
                }
            }
        }.start();
    }

    /**
     * Reads four bytes big-endian as an unsigned value; masking with 0xFFL stops bytes above 127
     * from sign-extending.
     */
    private static long read32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }

    /** An NTP time stamp at offset, in epoch milliseconds. */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // The fraction counts units of 2^-32 s, so multiplying by 1000 and shifting right by 32
        // gives milliseconds; for example, 0x80000000 gives 500.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L + OFFSET_1900_TO_1970;
        // This is the reverse conversion: 250 ms becomes (250 << 32) / 1000 = 0x40000000.
        long fraction = ((time % 1000L) << 32) / 1000L;
        // Writes both words big-endian, starting with the lowest byte at the highest index and
        // shifting each value right by 8 per pass.
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            seconds >>>= 8;
            buffer[offset + 4 + i] = (byte) fraction;
            fraction >>>= 8;
        }
    }

    public interface SntpListener {
        void onNtpTimeReceived(long ntpTime, long ntpTimeReference, long roundTripTime);

        void onNtpError();
    }
}
