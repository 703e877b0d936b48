/*
 * Wraps usb4java's libusb calls on the default context (null) to send bulk data to, and read it
 * from, one USB device at a time. Callers go through initUSB, open, claimInterface, write or read,
 * releaseInterface, close and finally destroyUSB. open stores the device handle and its vendor and
 * product IDs, which write and read then use to choose endpoints; one vendor and product pair
 * switches both directions to a different endpoint pair.
 */
package br.com.gallaria.comunicacao;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Iterator;

import org.usb4java.BufferUtils;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;

public class USB {
	
	//Handle do dispositivo aberto.
	private DeviceHandle handle;
	
	//Constante do endpoint de escrita
	private static final int ENDPOINT_OUT            = 0x02;
	
	//Constante do endpoint de leitura
	private static final int ENDPOINT_IN             = 0x81;
	
	/**
	 * Used instead of ENDPOINT_OUT and ENDPOINT_IN only when the opened device has vendor 0x6868
	 * and product 0x0600.
	 */
	private static final int ENDPOINT_OUT_PR_700_A   = 0x03;
	
	private static final int ENDPOINT_IN_PR_700_A    = 0x84;
	
	//Constante referente ao tempo limite de leitura e escrita.
	private static final int TIMEOUT_READ_WRITE      = 5000;

	//Constante de interface
	private static final int INTERFACE               = 0;

	/**
	 * Set only by a successful open and never cleared by close, so they keep the last opened
	 * device's IDs.
	 */
	private short vendorId;
	private short productId;
	
	public boolean initUSB() {
		final int result = LibUsb.init(null);
        if (result != LibUsb.SUCCESS) {
        	return false;
        }
        // Limits libusb's own logging to errors.
        LibUsb.setDebug(null, LibUsb.LOG_LEVEL_ERROR);
        return true;
	}
	
	public void destroyUSB() {
		LibUsb.exit(null);
	}
	
	public boolean open(short vendorId, short productId) {
		// The handle field is assigned only when a matching device is listed; if that open then
		// fails, the field is left null.
		if (findDevice(vendorId, productId)) {
			handle = LibUsb.openDeviceWithVidPid(null, vendorId, productId);
			if (handle == null) {
				return false;
			}
			
			setVendorId(vendorId);
			setProductId(productId);

			return true;
		}
		
		return false;
	}

	public boolean claimInterface() {
		int result = LibUsb.claimInterface(handle, INTERFACE);
		if (result != LibUsb.SUCCESS) {
			System.out.println("Result: " + result);
			return false;
		}
		return true;
	}

	public boolean releaseInterface() {
		int result = LibUsb.releaseInterface(handle, INTERFACE);
		if (result != LibUsb.SUCCESS) {
			return false;
		}
		return true;
	}
    
	public boolean write(byte[] bufferData) {
		
		int endpointOut = ENDPOINT_OUT;
		
		if (vendorId == (short) 0x6868 && productId == (short) 0x0600) {
			endpointOut = ENDPOINT_OUT_PR_700_A;
		}
		
		if (bufferData != null && bufferData.length > 0) {
		
			// Data goes out in 64-byte bulk transfers plus one shorter transfer for the rest. For
			// 150 bytes, blocos = 2 and restanteBloco = 22, giving transfers of 64, 64 and 22
			// bytes. A null or empty array sends nothing and still returns true.
			final int BLOCK_SIZE = 64;
			byte[] bloco = new byte[BLOCK_SIZE];
			
			int blocos = bufferData.length / BLOCK_SIZE;
			int restanteBloco = bufferData.length % BLOCK_SIZE;
			int indexBloco = 0;
			
			System.out.println("Buffer: " + bufferData.length);
			System.out.println("Blocos: " + blocos);
			
			for (int i = 0; i < blocos; i++) {
				System.arraycopy(bufferData, indexBloco, bloco, 0, BLOCK_SIZE);
				indexBloco += BLOCK_SIZE;
				
				// A new direct buffer is built for each block, as usb4java's bulkTransfer takes a
				// direct ByteBuffer.
				final ByteBuffer buffer = ByteBuffer.allocateDirect(bloco.length);
				buffer.put(bloco);
				
				final IntBuffer transfered = IntBuffer.allocate(1);
		        int result = LibUsb.bulkTransfer(handle, (byte) endpointOut, buffer,
		            transfered, TIMEOUT_READ_WRITE);
		        if (result != LibUsb.SUCCESS) {
		        	// Any failed transfer ends the write at once; blocks already sent stay sent.
		        	return false;
		        }
		        
		        //Pausa a cada 64 blocos enviados.
		        try {
			        // The pause comes after block indexes 64, 128 and so on, so the first one
			        // follows the 65th block, after 4160 bytes.
			        if (i > 0 && i % 64 == 0) {
			        	Thread.sleep(500L);
			        }
		        } catch (Exception e) {}
			}
			
			if (restanteBloco > 0) {
				bloco = new byte[restanteBloco];
				System.arraycopy(bufferData, indexBloco, bloco, 0, restanteBloco);
				final ByteBuffer buffer = ByteBuffer.allocateDirect(bloco.length);
				buffer.put(bloco);

				final IntBuffer transfered = IntBuffer.allocate(1);
		        int result = LibUsb.bulkTransfer(handle, (byte) endpointOut, buffer,
		            transfered, TIMEOUT_READ_WRITE);
		        if (result != LibUsb.SUCCESS) {
		        	return false;
		        }
			}
		}
		
        return true;
    }
	
    public byte[] read(int tamanhoLeitura) {
	
    	int endpointIn = ENDPOINT_IN;
    	
    	if (vendorId == (short) 0x6868 && productId == (short) 0x0600) {
    		endpointIn = ENDPOINT_IN_PR_700_A;
    	}
    	
        
        // Reads at most tamanhoLeitura bytes in one bulk transfer; the returned array holds only
        // the count actually transferred, and null means the transfer failed or hit the 5000 ms
        // timeout.
        final ByteBuffer buffer = BufferUtils.allocateByteBuffer(tamanhoLeitura).order(
            ByteOrder.LITTLE_ENDIAN);
        final IntBuffer transferred = BufferUtils.allocateIntBuffer();
        
        //Efetua a leitura do dispositivo.
        final int result = LibUsb.bulkTransfer(handle, (byte) endpointIn, buffer, transferred,
            TIMEOUT_READ_WRITE);
        
        //Verifica se deu tudo certo na leitura.
        if (result != LibUsb.SUCCESS) {
        	return null;
        }
        
        //O buffer e direto, entao os dados sao copiados para um array.
        byte[] dados = new byte[transferred.get(0)];
        buffer.get(dados);
        
        return dados;
    }
    
    public void close() {
        // close does not release the interface; SerialUSB calls releaseInterface before it.
        if (handle != null) {
            LibUsb.close(handle);
        }
    }

    private boolean findDevice(short vendorId, short productId) {
    	boolean existe = false;
    	
        // Returns false if the list cannot be read, and also as soon as any device's descriptor
        // fails to load, even if a match would come later. The finally block frees the list and
        // unreferences its devices in every case.
        final DeviceList list = new DeviceList();
        int result = LibUsb.getDeviceList(null, list);
        if (result < 0) {
        	return false;
        }
        try {
            for (final Device device: list) {
                final DeviceDescriptor descriptor = new DeviceDescriptor();
                result = LibUsb.getDeviceDescriptor(device, descriptor);
                if (result != LibUsb.SUCCESS) {
                    return false;
                }
           
                if (descriptor.idVendor() == vendorId && descriptor.idProduct() == productId) {
                	existe = true;
                	break;
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            LibUsb.freeDeviceList(list, true);
        }
        
        return existe;
    }

	public short getVendorId() {
		return vendorId;
	}

	public void setVendorId(short vendorId) {
		this.vendorId = vendorId;
	}

	public short getProductId() {
		return productId;
	}

	public void setProductId(short productId) {
		this.productId = productId;
	}

}
