package br.com.gallaria.comunicacao;

import br.com.gallaria.controller.TelaController;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Keeps one serial port and its USB bridge; close() releases both.
 */
public class Serial {
	
	private SerialPort comPort;
	private SerialUSB serialUSB;
	
	/**
	 * Abre a porta serial para observaçao.
	 */
	public boolean open(String nome) {
    	// False both when the port refuses to open and when the lookup throws.
    	try {   		
    		comPort = SerialPort.getCommPort(nome);
    		if (comPort.openPort() == false) {
    			comPort = null;
    			return false;
    		}
    		return true;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return false;
  	}
    
	/**
	 * Faz observacao na porta serial e trata o evento de leitura
	 */
	public void addDataListener(TelaController telaController) throws Exception {
		serialUSB = new SerialUSB(comPort, telaController);
		serialUSB.init();
		comPort.addDataListener(serialUSB);
	}
  	
    /**
     * Detaches the listener, then shuts down the USB context and closes the port. comPort is set
     * to null, so a second call does nothing.
     */
    public void close() {
    	if (comPort != null) {
        	comPort.removeDataListener();
    		serialUSB.destroyUSB();
	  		comPort.closePort();
	  		comPort = null;
    	}
	}
  
    /**
     * Returns system port names in enumeration order, or null (not an empty array) when no port is
     * found.
     */
    public String[] listPorts() {
    	
    	String portas [] = null;
    	
    	SerialPort listaSeriais[] = SerialPort.getCommPorts();
    	
    	if (listaSeriais != null) {
    		if (listaSeriais.length > 0) {
    			portas = new String[listaSeriais.length];
    			
    			for (int i = 0; listaSeriais != null && i < listaSeriais.length; i++) {
    			  	System.out.println(listaSeriais[i].getDescriptivePortName());
    			  	System.out.println(listaSeriais[i].getSystemPortName());
    			  	portas[i] = listaSeriais[i].getSystemPortName();
    			}
    		}
    	}
    	
    	return portas;
    }

}
