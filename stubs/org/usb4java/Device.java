/* Stand-in da usb4java: o dispositivo que LibUsb (stubs/) apresenta. */
package org.usb4java;

public final class Device {

	final short idVendor;
	final short idProduct;

	Device(short idVendor, short idProduct) {
		this.idVendor = idVendor;
		this.idProduct = idProduct;
	}
}
