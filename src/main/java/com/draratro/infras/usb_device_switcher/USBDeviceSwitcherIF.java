/*
 * Exposes the broadcast actions sent when the USB network comes up or goes down, and a static
 * check of whether the current USB configuration includes an Ethernet function.
 */
package com.draratro.infras.usb_device_switcher;

import android.os.SystemProperties;

public abstract class USBDeviceSwitcherIF {

    /**
     * USBネットワークが接続されたことを通知するブロードキャスト
     */
    public static final String ACTION_USB_NET_CONNECTED = "com.draratro.infras.usb_device_switcher.USB_NET_CONNECTED";
    /**
     * USBネットワークが切断されたことを通知するブロードキャスト
     */
    public static final String ACTION_USB_NET_DISCONNECTED = "com.draratro.infras.usb_device_switcher.USB_NET_DISCONNECTED";

    /**
     * ETHERNETが有効になっているか.
     * @return true:有効 false:無効
     */
    public static boolean isUSBNetEnabled() {
        boolean ret = false;
        String usb_config = SystemProperties.get("sys.usb.config");

        // True when sys.usb.config contains either "rndis" or "ecm", for example "rndis,adb"; this
        // is the same test the service uses internally.
        if (usb_config.contains("rndis") || usb_config.contains("ecm") ) {
            ret = true;
        }

        return ret;
    }
}
