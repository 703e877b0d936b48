/* Stand-in da usb4java: buffers diretos, como LibUsb (stubs/) os recebe. */
package org.usb4java;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public final class BufferUtils {

	private BufferUtils() {
	}

	public static ByteBuffer allocateByteBuffer(int tamanho) {
		return ByteBuffer.allocateDirect(tamanho);
	}

	public static IntBuffer allocateIntBuffer() {
		return ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
	}
}
