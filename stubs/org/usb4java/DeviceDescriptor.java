/* Stand-in da usb4java: os ids do descritor que LibUsb (stubs/) preenche. */
package org.usb4java;

public final class DeviceDescriptor {

	short idVendor;
	short idProduct;

	public short idVendor() {
		return idVendor;
	}

	public short idProduct() {
		return idProduct;
	}
}
