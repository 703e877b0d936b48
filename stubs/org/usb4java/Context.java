/* Stand-in da usb4java: o contexto, que LibUsb (stubs/) só recebe como null. */
package org.usb4java;

public final class Context {
}
