package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.CommandPrinter;

import hub.StandInHub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Hub configuration over TCP: custom devices, USB ids, firmware version and download; frames the hub gets or sends; the hub closing the link. */
@RunWith(RobolectricTestRunner.class)
public class HubConfigTest {

    @Test
    public void answersConfigurationAndDownloadsFirmware() throws Exception {
        try (StandInHub hub = new StandInHub(0, 10, 40)) {
            // only a scanner open, so no printer model is known: a missing file (1008), the hub's firmware version, none, then a hub
            // firmware file (BFS) that goes to the hub unframed
            MPosControllerScanner scanner = new MPosControllerScanner();
            assertEquals(0, scanner.selectInterface(1, "127.0.0.1:" + hub.getPort()));
            assertEquals(0, scanner.openService(RuntimeEnvironment.getApplication()));
            shadowOf(Looper.getMainLooper()).idle();
            File hubFile = file(cat(Command.HEADER_FW, new byte[11]));
            // A path that does not exist returns 1008 before anything is sent.
            assertEquals(1008, scanner.mMPosControllerConfig.downloadFirmware(hubFile.getPath() + ".missing", true, 0));
            // The hub has not been told to answer the firmware-version request yet, so this
            // download fails with 1005.
            assertEquals(1005, scanner.mMPosControllerConfig.downloadFirmware(hubFile.getPath(), true, 0));
            hub.answer(0, Command.MPOS_ID_FIRMWARE_VERSION, "V1.01.01.BRI".getBytes());
            byte[] bfs = cat(Command.HEADER_FW_BFS, new byte[295]);
            assertEquals(0, scanner.mMPosControllerConfig.downloadFirmware(file(bfs).getPath(), true, 0));
            // The BFS file is sent without framing, so its bytes are rebuilt from the hub's id -1
            // frames.
            assertArrayEquals(bfs, unframed(hub, bfs.length));

            // then a BGT printer opens (its model name is stored)
            hub.setModelName("BGT-100P_Printer");
            MPosControllerPrinter printer = new MPosControllerPrinter();
            assertEquals(0, printer.openService(RuntimeEnvironment.getApplication()));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("BGT-100P_Printer", MPosControllerDevices.getServiceManager().getModelName());

            // custom devices, USB ids and the device for a type (type 40 is the scanner's, code 3)
            hub.answer(0, cat(Command.GET_CUSTOM_DEVICE, new byte[] {3}), new byte[] {0, 1, 0x15, 0x04, 0, 1});
            // The reply's first two bytes are a count of 1, then a two-byte VID and PID: 0x1504 is
            // 21*256+4 = 5380, and the PID gives 0001, hence "5380&0001".
            assertArrayEquals(new String[] {"5380&0001"}, MPosControllerConfig.getCustomDevices(40));
            hub.answer(0, Command.LIST_USB_ID, new byte[] {0, 2, 0x15, 0x04, 0, 1, 0x04, (byte) 0xB8, 0, 2});
            // A count of 2 and two pairs; 0x04B8 is 4*256+184 = 1208, so the second entry is
            // "1208&0002".
            assertArrayEquals(new String[] {"5380&0001", "1208&0002"}, MPosControllerConfig.getUSBDevices());
            // This request carries the raw type 40, not the type code 3 used by the custom-device
            // requests.
            hub.answer(0, cat(Command.FIND_DEVICE_MATCH_USB_VID_PID, new byte[] {40}), new byte[] {0x15, 0x04, 0, 3});
            assertEquals("5380&0003", MPosControllerConfig.getUSBDevice(40));

            // The VID string "1504" goes out as the two bytes 0x15, 0x04 after type code 3.
            byte[] add = cat(Command.ADD_CUSTOM_DEVICE, new byte[] {3, 0x15, 0x04, 0, 1});
            // A five-character VID is refused with 1004; the later count of 1 shows that this call
            // sent no frame.
            assertEquals(1004, MPosControllerConfig.addCustomDevice(40, "15040", "0001"));
            assertEquals(0, MPosControllerConfig.addCustomDevice(40, "1504", "0001"));
            assertEquals(0, MPosControllerConfig.delCustomDevice(40, "1504", "0001"));
            assertEquals(0, MPosControllerConfig.reInitCustomDeviceType());
            // RE_INIT is awaited for up to 2 s, after which ADD and DEL have already arrived, so
            // they are looked up with no wait.
            assertNotNull(hub.await(0, Command.RE_INIT_CUSTOM_DEVICE, 2000));
            assertArrayEquals(add, hub.await(0, Command.ADD_CUSTOM_DEVICE, 0).payload);
            assertEquals(1, count(hub, 0, Command.ADD_CUSTOM_DEVICE));
            assertArrayEquals(cat(Command.DEL_CUSTOM_DEVICE, new byte[] {3, 0x15, 0x04, 0, 1}),
                    hub.await(0, Command.DEL_CUSTOM_DEVICE, 0).payload);

            // a second transaction start sends nothing
            hub.clearFrames();
            printer.setTransaction(1);
            printer.setTransaction(1);
            printer.setTransaction(0);
            assertNotNull(hub.await(0, cat(Command.FINISH_PAGE, new byte[] {10}), 2000));
            // Two starts in a row produce one START_PAGE, and the closing call produces
            // FINISH_PAGE with device 10.
            assertEquals(1, count(hub, 0, Command.START_PAGE));
            assertEquals(0, count(hub, 0, new byte[Command.START_PAGE.length + 1]));

            // the hub's firmware version: too short, then a BGT hub firmware file (1023)
            MPosControllerConfig config = printer.mMPosControllerConfig;
            hub.answer(0, Command.MPOS_ID_FIRMWARE_VERSION, "V1.01.01.B".getBytes());
            // The same hub file again; a version string shorter than the full "V1.01.01.BRI" gives
            // 1005.
            assertEquals(1005, config.downloadFirmware(hubFile.getPath(), true, 0));
            hub.answer(0, Command.MPOS_ID_FIRMWARE_VERSION, "V1.01.01.BRI".getBytes());
            // With the full version answered and a BGT printer model stored, the hub file is
            // refused with 1023.
            assertEquals(1023, config.downloadFirmware(hubFile.getPath(), true, 0));

            // a printer firmware file with a wrong header is refused (1026); a good one goes through the hub
            // unframed, then status 2000
            BlockingQueue<Integer> status = new LinkedBlockingQueue<>();
            config.addStatusUpdateListener(e -> status.add(e.getStatus()));
            hub.answer(10, CommandPrinter.PRINTER_ID_FIRMWARE_VERSION, "V02.00 SRP-350".getBytes());
            // This header differs from the accepted one only in its sixth byte, and the file is
            // refused with 1026.
            assertEquals(1026, config.downloadFirmware(file(new byte[] {8, 35, 109, 80, 79, 0}).getPath(), false, 1));
            byte[] firmware = {8, 35, 109, 80, 79, 83, 1, 2, 3};
            // Frames are cleared so that unframed collects only this download.
            hub.clearFrames();
            assertEquals(0, config.downloadFirmware(file(firmware).getPath(), false, 1));
            // The 2000 status is delivered through the main looper, so it must be idled before
            // polling.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Integer.valueOf(2000), status.poll(2, TimeUnit.SECONDS));
            // The printer firmware reaches the hub wrapped between bypass-on with 1 and
            // bypass-off.
            byte[] raw = cat(Command.PRINTER_BYPASS_ON, new byte[] {1}, firmware, Command.PRINTER_BYPASS_OFF);
            assertArrayEquals(raw, unframed(hub, raw.length));

            // a payload whose last bytes come in a second read still reaches the reader
            BlockingQueue<byte[]> reader = MPosControllerDevices.getServiceManager().getReaderQueue();
            // Older reader data is dropped so that the poll sees only this payload.
            reader.clear();
            byte[] big = new byte[1021];
            Arrays.fill(big, (byte) 'x');
            hub.push(10, big);
            // The 1021 bytes arrive as one array in the reader queue.
            assertArrayEquals(big, reader.poll(2, TimeUnit.SECONDS));

            // the hub closes the connection: the scanner, which holds the link, reports it lost (2000)
            BlockingQueue<Integer> link = new LinkedBlockingQueue<>();
            scanner.addStatusUpdateListener(e -> link.add(e.getStatus()));
            hub.close();
            // Up to 20 rounds of 100 ms, idling the looper each round, so the lost-link status
            // posted by the reading side is delivered.
            for (int i = 0; i < 20 && link.isEmpty(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Integer.valueOf(2000), link.poll());
        }
    }

    /**
     * Counts frames on id whose payload starts with the given bytes; a payload shorter than the
     * given bytes is cut to its own length, so it never matches.
     */
    private static long count(StandInHub hub, int id, byte[] payload) {
        return hub.frames().stream().filter(f -> f.id == id && Arrays.equals(Arrays.copyOf(f.payload,
                Math.min(f.payload.length, payload.length)), payload)).count();
    }

    /**
     * Rebuilds from scratch each round, so repeated rounds never duplicate bytes, stopping once
     * length bytes are present or after 40 rounds of 50 ms. A short result is returned as is and
     * fails the caller's comparison.
     */
    private static byte[] unframed(StandInHub hub, int length) throws InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 40 && out.size() < length; i++) {
            Thread.sleep(50);
            out.reset();
            hub.frames().stream().filter(f -> f.id == -1).forEach(f -> out.write(f.payload, 0, f.payload.length));
        }
        return out.toByteArray();
    }

    private static File file(byte[] content) throws Exception {
        // Each call makes a new temporary file, which is removed when the JVM exits.
        File f = File.createTempFile("firmware", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), content);
        return f;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
