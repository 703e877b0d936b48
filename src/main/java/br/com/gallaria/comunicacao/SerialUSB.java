/*
 * Bridges a serial port to a USB printer: on each data-available event it reads every pending
 * byte, hands a copy to the screen log, then looks for the printer under four fixed vendor and
 * product ID pairs, translates the bytes with ProtocoloESCPOS and writes them over USB. When the
 * translator reports a reply, that reply is written back to the serial port. init must succeed
 * before the listener is registered, and destroyUSB ends the libusb session.
 */
package br.com.gallaria.comunicacao;

import br.com.gallaria.controller.TelaController;
import br.com.gallaria.tradutor.ProtocoloESCPOS;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import javafx.application.Platform;

public class SerialUSB implements SerialPortDataListener {

	private SerialPort comPort;
	private USB usb;
	private ProtocoloESCPOS protocoloESCPOS;
	private TelaController telaController;
	
	public SerialUSB(SerialPort comPort, TelaController telaController) throws Exception {
		this.comPort = comPort;
		this.telaController = telaController;
		
		usb = new USB();
		protocoloESCPOS = new ProtocoloESCPOS();
	}
	
	public void init() throws Exception {
		if (usb.initUSB() == false) {
			throw new Exception("Não foi possível iniciar a USB");
		}
	}
	
	public void destroyUSB() {
		usb.destroyUSB();
	}
	
	@Override
	public int getListeningEvents() { return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;	}
	
	@Override
	public void serialEvent(SerialPortEvent event) {

		if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
			return;
	    } 
	    
		
		byte[] newData = new byte[comPort.bytesAvailable()];
		
	    int numRead = comPort.readBytes(newData, newData.length);
	    
	    if (numRead > 0){
	    	
	    	try {
	    		// serialEvent runs on the serial library's thread, so the log update is queued to
	    		// the JavaFX application thread.
	    		Platform.runLater(() -> telaController.setLog(newData));
	    		
		    	System.out.println("Procurando a impressora");
		    	// The || chain stops at the first pair that opens, so earlier pairs take priority
		    	// over later ones.
		    	if (usb.open((short) 0x8866, (short )0x0100) || 
		    		usb.open((short) 0x6868, (short )0x0600) || 
		    		usb.open((short) 0x6868, (short )0x0200) ||
		    		usb.open((short) 0x0471, (short )0x0055)) {
		    		System.out.println("Encontrou a impressora");
		    		
		    		if (usb.claimInterface()) {
		    			
		    			if (usb.write(protocoloESCPOS.traducao(newData, usb.getVendorId(), usb.getProductId()))) {
		    				if (protocoloESCPOS.isTemResposta()) {
		    					byte[] data = protocoloESCPOS.getResposta();
		    					comPort.writeBytes(data, data.length);
		    				}
		    			} else {
		    				System.out.println("usb.write() failed");
		    			}
		    			
		    			usb.releaseInterface();
		    		} else {
		    			System.out.println("usb.claimInterface() failed");
		    		}
		    		
		    		// The handle is closed after every event, so each batch of data searches for
		    		// the printer again.
		    		usb.close();
		    	}
	    	} catch (Throwable e) {
	    		e.printStackTrace();
	    	}
	    }
	}

}
