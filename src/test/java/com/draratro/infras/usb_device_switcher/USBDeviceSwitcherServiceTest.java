/*
 * Robolectric tests that drive USBDeviceSwitcherService with a sticky battery broadcast, power and
 * USB-state broadcasts, and bytes appended to the tty file. They check the results through the
 * sys.usb.config and ctl.start system properties, the app's sent broadcasts and
 * USBDeviceSwitcherIF.isUSBNetEnabled. setUp resets the properties and the tty file before each
 * test, and tearDown destroys any service still held. Work done on the service's reader thread is
 * awaited by polling, while receiver work on the main looper is asserted right after the looper
 * idles.
 */
package com.draratro.infras.usb_device_switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class USBDeviceSwitcherServiceTest {
    /**
     * Tests append frames to this file for the service to read; setUp recreates it empty.
     */
    private static final File TTY = new File("/dev/ttyGS0");
    /**
     * write counts log entries under this tag to tell that the service has read new bytes.
     */
    private static final String TAG = "USBDeviceSwitcher";
    private static final String CONFIG = "sys.usb.config";
    private static final String START = "ctl.start";
    /**
     * Service-type byte values passed to frame; malformedFramesAreDroppedAndReadingGoesOn shows
     * that a 2 here is dropped.
     */
    private static final int RNDIS = 0;
    private static final int ECM = 1;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<USBDeviceSwitcherService> service;

    @Before
    public void setUp() throws IOException {
        // Starts with neither rndis nor ecm, so a switch is visible and an unplug can be checked
        // to restore exactly this value.
        SystemProperties.set(CONFIG, "acm,hid,adb");
        SystemProperties.set(START, "");
        // Deleting before creating leaves no bytes from an earlier test in the file.
        TTY.delete();
        TTY.createNewFile();
    }

    @After
    public void tearDown() {
        // Tests that destroy the service themselves null this, so it is not destroyed twice.
        if (service != null) {
            service.destroy();
        }
        TTY.delete();
    }

    /** Android's battery service reports the plug, then Android creates the service. */
    private void start(int plugged) {
        // The intent is sticky, so it is still held when the service is created; 0 means
        // unplugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        service = Robolectric.buildService(USBDeviceSwitcherService.class).create();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the receivers before send returns, so tests can assert right
        // after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean broadcast(String action) {
        // Searches every broadcast sent during the test, so once a match is found it stays found.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private static byte[] frame(int soh, int command, int type, int eot) {
        // Ten bytes with soh at 0, command at 3, type at 8 and eot at 9; e.g. frame(1, 1, ECM, 4)
        // gives {1,0,0,1,0,0,0,1,1,4}.
        return new byte[] {(byte) soh, 0, 0, (byte) command, 0, 0, 0, 1, (byte) type, (byte) eot};
    }

    /** The PC on the cable writes; the service reads it on its own thread. */
    private static void write(byte[] bytes) throws IOException, InterruptedException {
        int reads = ShadowLog.getLogsForTag(TAG).size();
        // Opened in append mode, so the second half of a split frame follows the first instead of
        // truncating it.
        try (FileOutputStream out = new FileOutputStream(TTY, true)) {
            out.write(bytes);
        }
        // Polls for up to 250 × 20 ms = 5 s until a new log entry shows the bytes were consumed.
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag(TAG).size() == reads; i++) {
            Thread.sleep(20);
        }
        assertTrue("not read", ShadowLog.getLogsForTag(TAG).size() > reads);
    }

    private static void await(String key, String value) throws InterruptedException {
        // Same 5 s bound; needed because these properties are set from the service's own thread.
        for (int i = 0; i < 250 && !value.equals(SystemProperties.get(key)); i++) {
            Thread.sleep(20);
        }
        assertEquals(value, SystemProperties.get(key));
    }

    @Test
    public void powerConnectedStartsReadingAndDisconnectedStopsIt() throws Exception {
        // With no plug reported at creation, the service must not start the tty setup.
        start(0);
        assertEquals("", SystemProperties.get(START));

        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        await(START, "tty_setup");

        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // Checked without awaiting, so stopping happens inside the receiver on the main looper.
        assertEquals("tty_recover", SystemProperties.get(START));
    }

    @Test
    public void rndisRequestSwitchesClassAndBringsInterfaceUpAfterCheck() throws Exception {
        start(BatteryManager.BATTERY_PLUGGED_USB);
        await(START, "tty_setup");

        write(frame(1, 1, RNDIS, 4));
        await(CONFIG, "rndis,adb");
        await(START, "tty_recover");
        // The class switch alone does not report the network as connected.
        assertFalse(broadcast(USBDeviceSwitcherIF.ACTION_USB_NET_CONNECTED));

        // Advancing the main looper's clock 2 s runs the delayed check that brings the interface
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("ifup_rndis", SystemProperties.get(START));
        assertTrue(broadcast(USBDeviceSwitcherIF.ACTION_USB_NET_CONNECTED));
        assertTrue(USBDeviceSwitcherIF.isUSBNetEnabled());
    }

    @Test
    public void ecmRequestInTwoWritesIsUpOnPowerConnectedBeforeCheck() throws Exception {
        start(BatteryManager.BATTERY_PLUGGED_USB);
        await(START, "tty_setup");

        byte[] ecm = frame(1, 1, ECM, 4);
        // Split after byte 4, so the service must hold the partial frame until the rest arrives.
        write(Arrays.copyOfRange(ecm, 0, 5));
        write(Arrays.copyOfRange(ecm, 5, ecm.length));
        await(CONFIG, "ecm,adb");
        await(START, "tty_recover");

        // A power-connected broadcast before the 2 s check brings the interface up at once.
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals("ifup_ecm", SystemProperties.get(START));
        assertTrue(broadcast(USBDeviceSwitcherIF.ACTION_USB_NET_CONNECTED));
    }

    @Test
    public void malformedFramesAreDroppedAndReadingGoesOn() throws Exception {
        start(BatteryManager.BATTERY_PLUGGED_USB);
        await(START, "tty_setup");

        // Each frame breaks one field; write still asserts that it was read, so every bad frame is
        // consumed and dropped.
        write(frame(2, 1, RNDIS, 4)); // SOH
        write(frame(1, 1, RNDIS, 5)); // EOT
        write(frame(1, 2, RNDIS, 4)); // command
        write(frame(1, 1, 2, 4)); // service type
        assertEquals("acm,hid,adb", SystemProperties.get(CONFIG));

        // A valid frame after the bad ones still switches the class, showing that reading
        // continued.
        write(frame(1, 1, ECM, 4));
        await(CONFIG, "ecm,adb");
    }

    @Test
    public void startedWithEthernetOnBringsInterfaceUpAndUnplugSwitchesBack() throws Exception {
        SystemProperties.set(CONFIG, "ecm,adb");
        start(BatteryManager.BATTERY_PLUGGED_USB);
        // Asserted without waiting, so an ethernet class already set is handled during create.
        assertEquals("ifup_ecm", SystemProperties.get(START));
        assertTrue(broadcast(USBDeviceSwitcherIF.ACTION_USB_NET_CONNECTED));

        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(broadcast(USBDeviceSwitcherIF.ACTION_USB_NET_DISCONNECTED));
        assertEquals("acm,hid,adb", SystemProperties.get(CONFIG));
        assertFalse(USBDeviceSwitcherIF.isUSBNetEnabled());
    }

    @Test
    public void usbStateStopsAndRestartsReading() throws Exception {
        start(BatteryManager.BATTERY_PLUGGED_USB);
        await(START, "tty_setup");

        // Reading stops synchronously when USB is reported unconfigured.
        send(new Intent(UsbManager.ACTION_USB_STATE).putExtra(UsbManager.USB_CONFIGURED, false));
        assertEquals("tty_recover", SystemProperties.get(START));

        send(new Intent(UsbManager.ACTION_USB_STATE).putExtra(UsbManager.USB_CONFIGURED, true));
        await(START, "tty_setup");
    }

    @Test
    public void destroyedStopsReadingAndUSBEvents() throws Exception {
        start(BatteryManager.BATTERY_PLUGGED_USB);
        await(START, "tty_setup");

        service.destroy();
        // Nulled so that tearDown skips the second destroy.
        service = null;
        assertEquals("tty_recover", SystemProperties.get(START));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_POWER_CONNECTED)));
    }
}
