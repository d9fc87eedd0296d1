/*
 * Runs as a sticky Android service that switches the USB gadget into an Ethernet mode when a
 * command arrives over the USB serial port. USB power and USB_STATE broadcasts are fed as events
 * into a StateManager. LocalOperator carries out the resulting actions by rewriting the
 * sys.usb.config property and starting init services through ctl.start. A ReadThread polls
 * /dev/ttyGS0 and parses framed commands; a valid switch command sets mDevice and raises
 * evChangeDeviceClass on that thread. A delayed Handler check later confirms the reconnection.
 */
package com.draratro.infras.usb_device_switcher;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class USBDeviceSwitcherService extends Service {
    private static final String TAG = "USBDeviceSwitcher";
    private static final String PROP_KEY = "sys.usb.config";
    private static final boolean DEBUG_DUMP = true;
    private static final String SCRIPT = "/system/bin/USBDeviceSwitcher.sh";
    private static final String START_SVC_KEY = "ctl.start";

    /** USB接続チェック遅延時間(2000msec) */
    private static final int USB_CN_CHECK_DELAY_TIME_MSEC = 2000;

    private LocalReceiver mReceiver;
    private StateManager mStateManager;
    /**
     * Created with the no-argument constructor, so delayed checks run on the looper of the thread
     * that constructs the service.
     */
    private Handler mHandler = new Handler();
    private ReadThread mThread;
    /**
     * Either "rndis" or "ecm". It is set in onCreate when Ethernet is already on, or by ReadThread
     * from a command, and read by enableEthernet and upInterface.
     */
    private String mDevice;

    private boolean isEthernetEnabled() {
        String usb_config = SystemProperties.get(PROP_KEY, "");
        boolean ret = false;
        if (usb_config.contains("rndis") || usb_config.contains("ecm")) {
            ret = true;
        }
        return ret;
    }

    private boolean isUSBPlugged() {
        boolean ret = false;
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without subscribing, and EXTRA_PLUGGED tells whether the power source is USB.
        Intent intent = registerReceiver(null, filter);
        if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_USB) {
            ret = true;
        }
        return ret;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        mStateManager = new StateManager(new LocalOperator());

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(UsbManager.ACTION_USB_STATE);
        mReceiver = new LocalReceiver();
        registerReceiver(mReceiver, filter);

        // Syncs the state machine with a cable that is already plugged at startup, using the force
        // methods so that no exitState runs on the initial NoConnection state.
        if (isUSBPlugged() == true) {
            if (isEthernetEnabled() == true) {
                mDevice = SystemProperties.get(PROP_KEY, "").contains("rndis") ? "rndis" : "ecm";
                mStateManager.forceStateChangeToEthernetEnabled();
            } else {
                mStateManager.forceStateChangeToWaitingForCommand();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (mThread != null) {
            mThread.finishThread();
            mThread = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    private void setupSerialPort() {
        // Writing a name to ctl.start asks init to start the service with that name; tty_recover
        // below is started the same way when reading ends.
        SystemProperties.set(START_SVC_KEY, "tty_setup");
    }

    private void recoverSerialPort() {
        SystemProperties.set(START_SVC_KEY, "tty_recover");
    }

    private class ReadThread extends Thread {
        private static final String DEV_FILE = "/dev/ttyGS0";
        private static final int BUFF_SIZE = 32;
        private volatile boolean mRunning;
        /**
         * Collects bytes across reads until checkCommand recognizes or rejects a whole frame.
         */
        private List<Byte> mRevCommandBuffer;

        private ReadThread() {
            mRunning = true;
            mRevCommandBuffer = new ArrayList<Byte>();
        }

        /**
         * Expects a frame of SOH (1) at index 0, a big-endian command at 2-3, a big-endian length
         * at 4-7, a payload from index 8, and EOT (4) at 8+length; byte 1 is not checked. For
         * example, 1,0,0,1,0,0,0,1,0,4 gives command 1, length 1 and payload 0, which selects
         * RNDIS.
         */
        private void checkCommand() {
            try {
                if (mRevCommandBuffer.get(0) != 1) {
                    // SOH error
                    mRevCommandBuffer.clear();
                    return;
                }

                int command = (mRevCommandBuffer.get(2) & 0xFF) * 256
                        + (mRevCommandBuffer.get(3) & 0xFF);

                // The top byte shifted left by 24 can make the value negative, which the range
                // check below rejects.
                int length = ((mRevCommandBuffer.get(4) & 0xFF) << 24)
                        | ((mRevCommandBuffer.get(5) & 0xFF) << 16)
                        | ((mRevCommandBuffer.get(6) & 0xFF) << 8)
                        | (mRevCommandBuffer.get(7) & 0xFF);

                if (length < 0 || length > BUFF_SIZE) {
                    // Length error
                    mRevCommandBuffer.clear();
                    return;
                }

                // If the frame is not fully received yet, this or an earlier get throws
                // IndexOutOfBoundsException. The buffer is then kept so the next read can complete
                // it.
                if (mRevCommandBuffer.get(8 + length) != 4) {
                    // EOT error
                    mRevCommandBuffer.clear();
                    return;
                }
                switch (command) {
                    case 0x01:
                        {
                            // The Byte is unboxed and widened, so the payload value is compared as
                            // a signed number.
                            int servicetype = mRevCommandBuffer.get(8);
                            if (servicetype == 0) {
                                // USBEthernet ON(RNDIS)
                                mRunning = false;
                                mDevice = "rndis";
                                mStateManager.evChangeDeviceClass();
                                return;
                            } else if (servicetype == 1) {
                                // USBEthernet ON(ECM)
                                mRunning = false;
                                mDevice = "ecm";
                                mStateManager.evChangeDeviceClass();
                                return;
                            }
                        }
                    default:
                        break;
                }
                mRevCommandBuffer.clear();
            } catch (IndexOutOfBoundsException ex) {
                Log.w(TAG, "Not complete...");
            }
        }

        /**
         * Only acts while running. The interrupt cuts short the 200 ms sleep in the poll loop, and
         * join waits until the finally block has closed the port and started tty_recover.
         */
        public void finishThread() {
            if (mRunning == true) {
                mRunning = false;
                this.interrupt();
                try {
                    this.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "Start Read Thread---");
            // Starts tty_setup before opening the device file.
            setupSerialPort();
            File f = new File(DEV_FILE);
            byte[] buf = new byte[BUFF_SIZE];
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                // Polls available() and sleeps 200 ms when nothing is pending, so mRunning is
                // rechecked at least that often.
                while (this.mRunning) {
                    int bufflen = fis.available();
                    if (bufflen <= 0) {
                        try {
                            sleep(200);
                        } catch (InterruptedException ex) {
                            // Woken up to re-check mRunning
                        }
                        continue;
                    }
                    // Reads at most 32 bytes per pass; remaining bytes stay available for the next
                    // iteration.
                    if (bufflen > buf.length) {
                        bufflen = buf.length;
                    }
                    int readed = fis.read(buf, 0, bufflen);
                    if (DEBUG_DUMP == true) {
                        String str = "";
                        for (int i = 0; i < readed; i++) {
                            str += buf[i] + " ";
                        }
                        Log.d(TAG, str);
                    }
                    for (int i = 0; i < readed; i++) {
                        mRevCommandBuffer.add(buf[i]);
                    }

                    checkCommand();
               }
            } catch (FileNotFoundException ex) {
                Log.e(TAG, "File Not Found.");
                ex.printStackTrace();
            } catch (IOException ex) {
                Log.e(TAG, "I/O Error.");
                ex.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                        // Nothing to do.
                    }
                }
                // Runs on every exit path, including a failure to open the device, so the recover
                // service is always requested once the loop ends.
                recoverSerialPort();
            }
            Log.d(TAG, "---finish Read Thread(" + mRunning + ")");
        }
    }

    private class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.w(TAG, "Rev. USB event(" + action + ")");
            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                mStateManager.evUSBConnected();
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                mStateManager.evUSBDisconnected();
            } else if (action.equals(UsbManager.ACTION_USB_STATE)) {
                // USB_CONFIGURED defaults to false, so a USB_STATE intent without the extra counts
                // as lost negotiation.
                boolean configured = intent.getBooleanExtra(
                        UsbManager.USB_CONFIGURED, false);
                Log.w(TAG, "Negosiation State(" + configured + ")");
                if (configured == true) {
                    mStateManager.evNegotiated();
                } else {
                    mStateManager.evLostNegotiation();
                }
            }
        }
    }

    private class LocalOperator implements StateManager.Operator {

        /**
         * Swaps the Ethernet function back to the serial and HID functions, for example
         * "rndis,adb" becomes "acm,hid,adb"; setting the property makes the gadget reconfigure.
         */
        @Override
        public void disableEthernet() {
            String usb_config = SystemProperties.get(PROP_KEY);
            String new_config = null;
            if (usb_config != null) {
                new_config = usb_config.replace("ecm", "acm,hid");
                new_config = new_config.replace("rndis", "acm,hid");

                SystemProperties.set(PROP_KEY, new_config);
            }
        }

        @Override
        public void enableEthernet() {
            try {
                // Waits 500 ms before reconfiguring; an interrupt only shortens the wait.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // noop
            }
            String usb_config = SystemProperties.get(PROP_KEY);
            String new_config = null;
            if (usb_config != null) {
                // Inverse of disableEthernet: with mDevice "ecm", "acm,hid,adb" becomes "ecm,adb".
                // If "acm,hid" is absent, the value is written back unchanged.
                new_config = usb_config.replace("acm,hid", mDevice);
                SystemProperties.set(PROP_KEY, new_config);
            }
            Log.w(TAG, "Enable Ethernet Device [" + mDevice + "]");
        }

        @Override
        public void notifyConnected() {
            Intent intent = new Intent(USBDeviceSwitcherIF.ACTION_USB_NET_CONNECTED);
            sendBroadcast(intent);
        }

        @Override
        public void notifyDisconnected() {
            Intent intent = new Intent(USBDeviceSwitcherIF.ACTION_USB_NET_DISCONNECTED);
            sendBroadcast(intent);
        }

        @Override
        public void startUSBDisconnectionTimeoutChecker() {
            // Each call posts a new one-shot check 2000 ms later; earlier posts are not removed.
            mHandler.postDelayed(new DelayedUSBConnectionCheck(), USB_CN_CHECK_DELAY_TIME_MSEC);
        }

        @Override
        public void startWaitingForCommand() {
            // At most one reader thread exists at a time, so repeated starts from evNegotiated are
            // no-ops while one is running.
            if (mThread == null) {
                mThread = new ReadThread();
                mThread.start();
            }
        }

        @Override
        public void stopWaitingForCommand() {
            if (mThread != null) {
                mThread.finishThread();
                mThread = null;
            }
        }

        @Override
        public void upInterface() {
            Log.w(TAG, "Up Interface [" + mDevice + "]");
            String action;
            // Any value other than "rndis" starts the ECM interface service.
            if (mDevice.equals("rndis")) {
                action = "ifup_rndis";
            } else {
                action = "ifup_ecm";
            }
            SystemProperties.set(START_SVC_KEY, action);
        }

    }

    /**
     * Raises the timeout event only if USB power is still present after the delay. Otherwise
     * nothing happens, and the machine waits in ToEthernetEnabled for a USB connect event.
     */
    private class DelayedUSBConnectionCheck implements Runnable {
        @Override
        public void run() {
            if (isUSBPlugged() == true) {
                Log.w(TAG, "Deylayed USB Connection Check is true");
                mStateManager.evUSBDisconnectionTimeout();
            }
        }
    }
}
