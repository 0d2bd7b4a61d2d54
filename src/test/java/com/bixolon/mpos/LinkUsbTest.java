/*
 * Opens a scanner controller over USB, and tests the connectivity reader and the model-name table
 * directly. The first test builds a printer-class USB device with one bulk IN and one bulk OUT
 * endpoint and registers it with the shadow UsbManager. A connection shadow links the library to
 * the hub through two pipes: OUT transfers go in one direction and IN transfers come back the
 * other way. The open must send PnP disable and a device-info read with mode 1. Closing sends mode
 * 2 and releases the interface. The second test puts its own ServiceManager in the static slot,
 * reads bytes through the ConnectivityManager, then restores the state.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.service.ServiceManager;
import com.bixolon.mpos.utility.Command;

import hub.StandInHub;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** A controller opened over USB (the hub plays the device's side of the endpoints), and the reader's and model tables' slips. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LinkUsbTest.DeviceSide.class)
public class LinkUsbTest {

    /** The device's side of the connection: OUT transfers go to the hub, IN transfers read from it. */
    @Implements(UsbDeviceConnection.class)
    public static class DeviceSide extends ShadowUsbDeviceConnection {
        /**
         * Static because Robolectric creates the shadow instance; the test wires these pipes
         * before openService runs.
         */
        static PipedOutputStream toHub;
        static PipedInputStream fromHub;
        static PipedOutputStream hubOut;
        /**
         * Volatile because the library sets it on its own thread while the test reads it.
         */
        static volatile boolean released;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    // Only the first length bytes of the buffer are sent; the full length is
                    // returned as the count transferred.
                    toHub.write(buffer, 0, length);
                    toHub.flush();
                    return length;
                }
                // Blocks until the hub writes. It returns -1 once hubOut is closed and the pipe is
                // empty.
                return fromHub.read(buffer, 0, length);
            } catch (IOException e) {
                // A pipe failure is reported as -1, the same as a failed bulk transfer.
                return -1;
            }
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            released = true;
            return true;
        }

        @Implementation
        protected void close() throws IOException {
            // Closing the hub's writer ends any IN transfer that is waiting on fromHub.
            hubOut.close();
        }
    }

    @Test
    public void opensOverUsbAndReleasesOnClose() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // IN endpoint 1 and OUT endpoint 2, both bulk with 512-byte packets; the library finds
        // them through the interface below.
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        // A printer-class interface with two endpoints, the shape the library looks for.
        UsbInterface printer = new UsbInterface(0, 0, "hub", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "hub", 0, 0);
        configuration.setInterfaces(new Parcelable[] {printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 5380, 1, 0, 0, 0, "maker", "hub", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // The true flag grants permission, so the open needs no permission request.
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);

        try (StandInHub hub = new StandInHub(0, 40)) {
            // The library's writes go through toHub into hubIn, which the hub reads; the hub's
            // writes go into hubOut and come out of fromHub. Each pipe buffers 4096 bytes.
            PipedInputStream hubIn = new PipedInputStream(4096);
            DeviceSide.toHub = new PipedOutputStream(hubIn);
            DeviceSide.hubOut = new PipedOutputStream();
            DeviceSide.fromHub = new PipedInputStream(DeviceSide.hubOut, 4096);
            hub.serve(hubIn, DeviceSide.hubOut);

            MPosControllerScanner scanner = new MPosControllerScanner();
            // Interface 16 is selected with an empty address; the device comes from the UsbManager
            // list.
            assertEquals(0, scanner.selectInterface(16, ""));
            assertEquals(0, scanner.openService(ctx));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(scanner.isOpen());
            assertEquals(40, scanner.getDeviceId());
            assertNotNull(hub.await(0, Command.PNP_DISABLE, 0));
            byte[] readMode = {Command.READ_DEVICE_INFO[0], Command.READ_DEVICE_INFO[1], Command.READ_DEVICE_INFO[2], 40, 1};
            assertNotNull(hub.await(0, readMode, 2000));

            // closing the last device gives the interface back
            assertFalse(DeviceSide.released);
            assertEquals(0, scanner.closeService(0));
            // Reuses the array: the close sends the same device-info command with last byte 2.
            readMode[4] = 2;
            assertNotNull(hub.await(0, readMode, 2000));
            // The interface is released only because this was the last open device.
            assertTrue(DeviceSide.released);
        }
    }

    @Test
    public void readerPassesRawBytesOnceAndModelNamesAreStored() throws Exception {
        // Placed in the static field so the connectivity code finds this manager; the finally
        // block puts null back.
        ServiceManager sm = new ServiceManager(RuntimeEnvironment.getApplication(), null);
        MPosControllerDevices.mServiceManager = sm;
        ConnectivityManager cm = sm.getConnectivityManager();
        List<byte[]> got = new ArrayList<>();
        // Each message's obj is collected as the byte array passed on.
        cm.setHandler(new Handler(Looper.getMainLooper(), m -> got.add((byte[]) m.obj)), 10);
        try {
            // command mode 1, automatic status back pending (process 104): the bytes just read, once
            cm.selectCommandMode(1);
            // With command mode 1 and process 104, read must pass the two bytes on as they are,
            // exactly once.
            sm.setProcess(104);
            cm.read(new byte[] {0x14, 0x00});
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, got.size());
            assertArrayEquals(new byte[] {0x14, 0x00}, got.get(0));
        } finally {
            // Restores command mode 0, the handler and the static manager so later tests start
            // clean.
            cm.selectCommandMode(0);
            cm.setHandler(null, 10);
            MPosControllerDevices.mServiceManager = null;
        }

        // model names (each reply carries one byte after the name)
        sm.setPrinterModel("BGT-100P_Printer\0");
        assertEquals("BGT-100P_Printer", sm.getModelName());
        sm.setPrinterModel("SRP-Q302_Printer\0");
        assertEquals("SRP-Q302_Printer", sm.getModelName());
        sm.setPrinterModel("SPP-R200III\0");
        assertEquals("SPP-R200III", sm.getModelName());
        sm.setPrinterModel("SPP-R200II\0");
        assertEquals("SPP-R200II", sm.getModelName());
        sm.setPrinterModel("SRP-F310\0");
        // SRP-F310 is checked through the stored code, read by reflection, which must be 70310.
        Field model = ServiceManager.class.getDeclaredField("mPrinterModel");
        model.setAccessible(true);
        assertEquals(70310, model.getInt(sm));
    }
}
