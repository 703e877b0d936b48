/* Stand-in da usb4java: a lista de dispositivos que LibUsb (stubs/) preenche. */
package org.usb4java;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DeviceList implements Iterable<Device> {

	final List<Device> dispositivos = new ArrayList<Device>();

	@Override
	public Iterator<Device> iterator() {
		return dispositivos.iterator();
	}
}
