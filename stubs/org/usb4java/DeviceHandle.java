/* Stand-in da usb4java: o dispositivo aberto por LibUsb (stubs/). */
package org.usb4java;

public final class DeviceHandle {
}
