/*
 * Stand-in da usb4java (org.usb4java) para máquinas sem impressora USB: só os membros que
 * br.com.gallaria.comunicacao.USB usa. Apresenta uma impressora cujos ids vêm das propriedades
 * impressora.vid e impressora.pid (hexadecimais; por padrão 8866 e 0100, o primeiro par que
 * SerialUSB procura), acrescenta cada transferência de saída ao arquivo da propriedade
 * impressora.arquivo (por padrão impressora.bin) e não tem nada a enviar na entrada.
 * Entra só pelos testes e pelo perfil impressora-simulada do pom.xml.
 */
package org.usb4java;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public final class LibUsb {

	public static final int SUCCESS = 0;
	public static final int ERROR_IO = -1;
	public static final int ERROR_TIMEOUT = -7;
	public static final int LOG_LEVEL_ERROR = 1;

	private LibUsb() {
	}

	private static short id(String propriedade, String padrao) {
		return (short) Integer.parseInt(System.getProperty(propriedade, padrao), 16);
	}

	public static int init(Context contexto) {
		return SUCCESS;
	}

	public static void setDebug(Context contexto, int nivel) {
	}

	public static void exit(Context contexto) {
	}

	public static int getDeviceList(Context contexto, DeviceList lista) {
		lista.dispositivos.add(new Device(id("impressora.vid", "8866"), id("impressora.pid", "0100")));
		return lista.dispositivos.size();
	}

	public static int getDeviceDescriptor(Device dispositivo, DeviceDescriptor descritor) {
		descritor.idVendor = dispositivo.idVendor;
		descritor.idProduct = dispositivo.idProduct;
		return SUCCESS;
	}

	public static void freeDeviceList(DeviceList lista, boolean liberarDispositivos) {
		lista.dispositivos.clear();
	}

	public static DeviceHandle openDeviceWithVidPid(Context contexto, short vendorId, short productId) {
		if (vendorId == id("impressora.vid", "8866") && productId == id("impressora.pid", "0100")) {
			return new DeviceHandle();
		}
		return null;
	}

	public static int claimInterface(DeviceHandle handle, int interfaceNumber) {
		return SUCCESS;
	}

	public static int releaseInterface(DeviceHandle handle, int interfaceNumber) {
		return SUCCESS;
	}

	/**
	 * Na saída grava o buffer inteiro, da posição 0 à capacidade, como a biblioteca real envia o
	 * buffer direto. Na entrada espera em vão.
	 */
	public static int bulkTransfer(DeviceHandle handle, byte endpoint, ByteBuffer dados, IntBuffer transferidos, long timeout) {
		if ((endpoint & 0x80) != 0) {
			return ERROR_TIMEOUT;
		}
		byte[] bytes = new byte[dados.capacity()];
		dados.get(0, bytes);
		try (FileOutputStream arquivo = new FileOutputStream(System.getProperty("impressora.arquivo", "impressora.bin"), true)) {
			arquivo.write(bytes);
		} catch (IOException e) {
			return ERROR_IO;
		}
		transferidos.put(0, bytes.length);
		return SUCCESS;
	}

	public static void close(DeviceHandle handle) {
	}
}
