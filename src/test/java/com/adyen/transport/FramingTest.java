/*
 * Drives MessageHandler instances over in-memory pipes. Two handlers are wired back to back, each
 * one's output piped into the other's input, and carry a UrlPostClient request through a local
 * HttpServer and back. A handler whose output blocks checks that restarting after close works
 * while the old sender is still alive. The last test checks CRC8 and AbstractMessage.parse on
 * hand-made frames. Each handler is started before anything is submitted, and the finally blocks
 * close the handlers and the server even when an assertion fails.
 */
package com.adyen.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.adyen.transport.message.AbstractMessage;
import com.adyen.transport.message.MessageType;
import com.adyen.transport.message.PingRequest;
import com.adyen.transport.message.UrlPostData;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/** The link under job 10: frames (type, connId, length, data, CRC8) between the phone and the terminal. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {

    /**
     * The phone's UrlPostClient posts through its handler to a second handler (the terminal's side), whose
     * UrlPostServer forwards it over HTTP; the body goes out in 1024- and 200-byte chunks (both long length
     * forms) and the reply comes back in three chunks (two full ones). A post the terminal side cannot
     * forward fails on the phone.
     */
    @Test
    public void postCrossesTheLinkBothWays() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server writes the X-Tag header and then the body twice. The reply (4 + 2 × 1224 =
        // 2452 bytes) is therefore longer than the request, and it proves the header map crossed
        // the link as well.
        http.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(exchange.getRequestHeaders().getFirst("X-Tag").getBytes(StandardCharsets.UTF_8));
            reply.write(body);
            reply.write(body);
            exchange.sendResponseHeaders(200, reply.size());
            exchange.getResponseBody().write(reply.toByteArray());
            exchange.close();
        });
        http.start();
        // 64 KiB pipe buffers (1 << 16) are far larger than this exchange of a few kilobytes plus
        // frame overhead.
        PipedInputStream phoneIn = new PipedInputStream(1 << 16);
        PipedInputStream terminalIn = new PipedInputStream(1 << 16);
        MessageHandler phone = new MessageHandler("phone");
        MessageHandler terminal = new MessageHandler("terminal");
        // The pipes are crossed: the phone writes into terminalIn and the terminal writes into
        // phoneIn.
        phone.start(null, phoneIn, new PipedOutputStream(terminalIn), null);
        terminal.start(null, terminalIn, new PipedOutputStream(phoneIn), null);
        try {
            // 1224 = 1024 + 200, the two chunk sizes named in the test's comment.
            byte[] body = new byte[1224];
            for (int i = 0; i < body.length; i++) {
                // Since 7 is odd, i * 7 alone would repeat every 256 bytes. Adding i / 256 makes
                // byte i and byte i + 256 differ by 1, so a chunk placed at a wrong offset changes
                // the result.
                body[i] = (byte) (i * 7 + i / 256);
            }
            byte[] answer = new UrlPostClient().postToUrl(phone,
                    "http://127.0.0.1:" + http.getAddress().getPort() + "/post",
                    Collections.singletonMap("X-Tag", "tag:"), body, 15000);

            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            expected.write("tag:".getBytes(StandardCharsets.UTF_8));
            expected.write(body);
            expected.write(body);
            assertArrayEquals(expected.toByteArray(), answer);

            // Binding a ServerSocket and closing it at once gives a local port with nothing
            // listening. The terminal side cannot forward the post there, and the phone sees an
            // IOException.
            ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            closed.close();
            try {
                new UrlPostClient().postToUrl(phone, "http://127.0.0.1:" + closed.getLocalPort() + "/post",
                        null, body, 15000);
                fail("post to a closed port succeeded");
            } catch (IOException e) {
                assertEquals("Connection failed", e.getMessage());
            }
        } finally {
            phone.close();
            terminal.close();
            http.stop(0);
        }
    }

    /**
     * A reconnect while the stopped connection's sender is still stuck in a write: when that sender dies at last,
     * the new connection stays up and answers a ping.
     */
    @Test
    public void aStoppedSenderThatDiesLateLeavesTheNewConnectionUp() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // release keeps the stuck write blocked until after the reconnect. The one-element array
        // lets the anonymous stream publish the thread it blocks.
        CountDownLatch release = new CountDownLatch(1);
        Thread[] stuck = new Thread[1];
        OutputStream stuckOut = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                stuck[0] = Thread.currentThread();
                // Interrupts are swallowed and the wait resumes, so the write stays blocked
                // whatever close does, until release counts down.
                while (release.getCount() > 0) {
                    try {
                        release.await();
                    } catch (InterruptedException ignored) {
                    }
                }
                throw new IOException("Broken pipe");
            }
        };
        MessageHandler phone = new MessageHandler("phone");
        // The empty input stream gives end of stream at once on the read side, so only the output
        // is busy.
        phone.start(null, new ByteArrayInputStream(new byte[0]), stuckOut, null);
        PingRequest ping = new PingRequest();
        ping.setConnectionId((byte) 1);
        phone.submitToRemote(ping);
        // Polls up to 500 × 10 ms = 5 s for the sender to enter write, so close runs while that
        // thread is blocked.
        for (int i = 0; stuck[0] == null && i < 500; i++) {
            Thread.sleep(10);
        }
        phone.close();

        PipedInputStream phoneIn = new PipedInputStream(1 << 16);
        PipedInputStream terminalIn = new PipedInputStream(1 << 16);
        MessageHandler terminal = new MessageHandler("terminal");
        // The same phone handler is restarted on fresh pipes while its old sender thread is still
        // inside write.
        phone.start(null, phoneIn, new PipedOutputStream(terminalIn), null);
        terminal.start(null, terminalIn, new PipedOutputStream(phoneIn), null);
        try {
            // Counting down makes the old sender throw "Broken pipe". join waits up to 5 s for it
            // to end. After that the phone must still be running and answer a ping, showing the
            // old thread's failure did not tear down the new connection.
            release.countDown();
            stuck[0].join(5000);
            assertTrue(phone.isRunning());
            assertTrue(phone.ping() >= 0);
        } finally {
            phone.close();
            terminal.close();
        }
    }

    /** A flipped data bit fails the CRC check; an unknown type id is a parse error at offset 1. */
    @Test
    public void corruptFramesAreRejected() throws Exception {
        CRC8 crc = new CRC8();
        crc.update("123456789".getBytes(StandardCharsets.US_ASCII), 0, 9);
        // The nine ASCII digits are the usual CRC check input, and 0xF4 pins the polynomial and
        // start value that the frames use.
        assertEquals(0xF4, crc.getValue());

        byte[] frame = new UrlPostData(MessageType.urlPostResponseData, (byte) 5, new byte[] {1, 2, 3}).construct();
        // The frame is type 9, connId 5, length 3, the three data bytes, and the CRC last.
        // frame[6] is copied from the frame itself, since only the CRC's position is asserted, not
        // its value.
        assertArrayEquals(new byte[] {9, 5, 3, 1, 2, 3, frame[6]}, frame);
        // XOR with 0x10 turns the second data byte from 2 into 0x12 and leaves the CRC byte as it
        // was, so the check must fail.
        frame[4] ^= 0x10;
        try {
            AbstractMessage.parse(new ByteArrayInputStream(frame));
            fail("corrupted frame parsed");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("CRC ERROR"));
        }
        try {
            // 'U' is 85, which is not a known type. Parse fails after reading that one byte, hence
            // offset 1.
            AbstractMessage.parse(new ByteArrayInputStream(new byte[] {'U', 1, 0, 0}));
            fail("unknown type parsed");
        } catch (ParseException e) {
            assertEquals(1, e.getErrorOffset());
            assertEquals("Unknown messageType 85", e.getMessage());
        }
        try {
            // The stream ends after type and connId, so reading the length returns -1 (end of
            // stream), which is reported as an invalid length.
            AbstractMessage.parse(new ByteArrayInputStream(new byte[] {9, 5}));
            fail("frame cut off before its length parsed");
        } catch (IOException e) {
            assertEquals("Invalid message length -1", e.getMessage());
        }
    }
}
