/*
 * JavaFX controller for the monitoring screen. initialize fills the two virtual-port lists with
 * COM1 to COM256, lists the machine's serial ports, then reads config.dat and starts monitoring
 * from it; the save button writes the same three properties back and restarts monitoring. The
 * shared Serial instance and portaMonitorar carry the chosen port between these steps, and
 * SerialUSB calls setLog through Platform.runLater for each batch of received bytes. A separate
 * action installs a pair of virtual serial ports with setupc.exe and restarts their devices with
 * devcon.exe.
 */
package br.com.gallaria.controller;

import br.com.gallaria.comunicacao.Serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

public class TelaController implements Initializable {

    @FXML
    private ComboBox<String> comboboxPorta;
    
    @FXML
    private Button buttonSalvar;
    
    @FXML
    private CheckBox checkAtivar;
    
    @FXML
    private TextArea logPorta;
    
    @FXML
    private CheckBox ativarLog;
    
    @FXML
    private ComboBox<String> serialVirtual1;
    
    @FXML
    private ComboBox<String> serialVirtual2;
    
    
    /**
     * serial is created on first use by ativaMonitoramento and reused afterwards; portaMonitorar
     * is the port it opens.
     */
    private Stage stage;
    private String portaMonitorar;
    private Serial serial;
    
    public void setStage(Stage stage) {
    	this.stage = stage;
    }
    
    /**
     * Stops monitoring, releasing the serial port and the USB session, if monitoring was ever
     * started.
     */
    public void close() {
    	if (serial != null) {
    		serial.close();
    	}
    }
    
    @Override
	public void initialize(URL location, ResourceBundle resources) {
		criarPortasSeriais();
		listarPortasSeriais();
		carregaArquivoConfiguracao();
		
		logPorta.textProperty().addListener(new ChangeListener<Object>() {
		     public void changed(ObservableValue<?> observable,
		                    Object oldValue, Object newValue) {
		    	 
		    	 // Scrolls to the end on every text change so the newest log line stays visible.
		    	 logPorta.setScrollTop(Double.MAX_VALUE);
		     }
		});
    }
    
	/**
	 * Carrega as configurações salvas e ativa o monitoramento.
	 */
	private void carregaArquivoConfiguracao() {
		try {
			Properties prop = new Properties();
			
			File arquivoConf = new File("config.dat");

			// Without config.dat nothing is loaded and monitoring is not started at launch.
			if (arquivoConf.exists()) {
				FileInputStream fis = new FileInputStream(arquivoConf);
				prop.load(fis);
				fis.close();

				// A missing key yields null and leaves that control unchanged.
				String porta = (String) prop.get("PORTA_ESCOLHIDA");
				String ativadoDesativado = (String) prop.get("ATIVACAO");
				String logAtivado = (String) prop.get("LOG_ATIVADO");
				
				if (porta != null) {
					portaMonitorar = porta;
					comboboxPorta.setValue(porta);
				}
				
				if (ativadoDesativado != null) {
					// Any value other than Ativado, in any letter case, unchecks the box.
					if (ativadoDesativado.equalsIgnoreCase("Ativado")) {
						checkAtivar.setSelected(true);
					} else {
						checkAtivar.setSelected(false);
					}
				}
				
				if (logAtivado != null) {
					if (logAtivado.equalsIgnoreCase("Ativado")) {
						ativarLog.setSelected(true);
					} else {
						ativarLog.setSelected(false);
					}
				}
				
				ativaMonitoramento();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reinicia a observação da porta serial escolhida.
	 */
	private boolean ativaMonitoramento() {
		try {
			// Any existing session is closed first, so an unchecked box simply stops monitoring
			// and a checked one reopens portaMonitorar from scratch.
			if (serial == null) {
				serial = new Serial();
			} else {
				serial.close();
			}
			
			if (checkAtivar.isSelected()) {
				if (serial.open(portaMonitorar) == false) {
					throw new Exception("N\u00e3o foi poss\u00edvel abrir a porta " + portaMonitorar + ".");
				}
				serial.addDataListener(this);
			}
			return true;
		} catch (Exception e) {
			// A port that does not open, or a USB initialization failure raised by
			// addDataListener, is shown here as an alert.
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Aviso");
			alert.setContentText(e.getMessage());
			alert.setHeaderText("");
			alert.showAndWait();
			return false;
		}
	}
	
	/**
	 * Acrescenta ao log os bytes recebidos, em hexadecimal.
	 */
	public void setLog(byte[] dados) {
		// When logging is off the bytes are dropped, not buffered.
		if (ativarLog.isSelected()) {
			StringBuilder textoAtual = new StringBuilder(logPorta.getText());
			for (int i = 0; i < dados.length; i++) {
				// Each byte becomes two lowercase hex digits, masked with 0xFF so negative bytes
				// print correctly: {0x1B, -1} is logged as 1b,ff followed by a newline.
				textoAtual.append(String.format("%02x", dados[i] & 0xFF));
				
				if (i + 1 < dados.length) {
					textoAtual.append(",");
				}
			}
			textoAtual.append("\n");
			logPorta.setText(textoAtual.toString());
		}
	}

    @FXML
    private void minimizar() {
    	stage.hide();
    }
    
    /**
     * Salvar as configurações.
     */
    @FXML
    private void salvarConfiguracoes() {
    	
    	try {
	    	// Saving is refused when no port is chosen; nothing is written in that case.
	    	if (comboboxPorta.getValue() == null || comboboxPorta.getValue().equals("")) {
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("Aviso");
				alert.setContentText("Informe a porta serial a ser monitorada.");
				alert.setHeaderText("");
				alert.showAndWait();
				return;
	    	}
	    	
	    	Properties prop = new Properties();
	    	
	    	File arquivoConf = new File("config.dat");
	    	
	    	//Caso nao exista o arquivo de configuração, este será criado.
	    	if (arquivoConf.exists() == false) {
	    		arquivoConf.createNewFile();
	    	}
	    	
	    	Alert alert = new Alert(AlertType.INFORMATION);
			alert.setTitle("Aviso");
			
	    	prop.setProperty("PORTA_ESCOLHIDA", comboboxPorta.getValue());
	    	// Updated before ativaMonitoramento runs so the restart opens the newly chosen port.
	    	portaMonitorar = comboboxPorta.getValue();
	    	
	    	if (checkAtivar.isSelected()) {
	    		prop.setProperty("ATIVACAO", "Ativado");
	    		alert.setContentText("Monitoramento ativado");
	    	} else {
	    		prop.setProperty("ATIVACAO", "Desativado");
	    		alert.setContentText("Monitoramento desativado");
	    	}
	    	
	    	if (ativarLog.isSelected()) {
	    		prop.setProperty("LOG_ATIVADO", "Ativado");
	    	} else {
	    		prop.setProperty("LOG_ATIVADO", "Desativado");
	    	}
	    	
	    	// The whole file is rewritten with the three keys that carregaArquivoConfiguracao
	    	// reads back.
	    	FileOutputStream fos = new FileOutputStream(arquivoConf);
	    	prop.store(fos, "Configura\u00c3\u00a7\u00c3\u00b5es salvas");
	    	fos.close();
	    	
	    	// Restarts monitoring with the new settings before the confirmation alert appears. A
	    	// failure shows its own alert instead.
	    	if (ativaMonitoramento() == false) {
	    		return;
	    	}
	    	
	    	//Exibe os dados informados.
	    	alert.setHeaderText("");
	    	alert.showAndWait();
    	} catch (Exception e) {
    		Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Aviso");
			alert.setContentText(e.getMessage());
			alert.setHeaderText("");
			alert.showAndWait();
    	}
    }
    
    /**
     * Listar as portas seriais disponíveis no computador
     */
    @FXML
    private void listarPortasSeriais() {

    	// A separate Serial is enough here because listPorts uses no instance state; the
    	// monitoring instance in the field is untouched.
    	Serial serial = new Serial();
		
		String portas[] = serial.listPorts();		
		comboboxPorta.getItems().clear();
		
		// listPorts returns null when no port exists, which leaves the list empty.
		if (portas != null) {
			for (int i = 0; i < portas.length; i++) {
				comboboxPorta.getItems().add(portas[i]);
			}
		}
    }
    
    private void criarPortasSeriais() {
    	serialVirtual1.getItems().clear();
		serialVirtual2.getItems().clear();
		
		// Offers fixed names COM1 through COM256 in both lists, whether or not those ports exist.
		for (int i = 1; i <= 256; i++) {
			serialVirtual1.getItems().add("COM" + i);
			serialVirtual2.getItems().add("COM" + i);
		}
    }
    
    @FXML
    private void criarParPortas() {
    
    	if (serialVirtual1.getValue() == null || serialVirtual1.getValue().equals("")) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Aviso");
			alert.setContentText("Informe a porta virtual 1.");
			alert.setHeaderText("");
			alert.showAndWait();
			serialVirtual1.show();
			return;
    	}
    	
    	if (serialVirtual2.getValue() == null || serialVirtual2.getValue().equals("")) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Aviso");
			alert.setContentText("Informe a porta virtual 2.");
			alert.setHeaderText("");
			alert.showAndWait();
			serialVirtual2.show();
			return;
    	}
    	
    	// Goes no further unless setupc.exe exists in one of three install folders.
    	if (new File("C:\\Program Files (x86)\\com0com\\setupc.exe").exists() == false &&
    		new File("C:\\Program Files\\com0com\\setupc.exe").exists() == false &&
    		new File("C:\\Arquivos de programas\\com0com\\setupc.exe").exists() == false) {
    			
    			Alert alert = new Alert(AlertType.ERROR);
    			alert.setTitle("Aviso");
    			alert.setContentText("N\u00e3o foi encontrado o software com0com instalado na m\u00e1quina.");
    			alert.setHeaderText("");
    			alert.showAndWait();
    			return;
    	}
    	
    	File diretorio = new File("C:\\Program Files (x86)\\com0com\\");
    	File arquivo = new File("C:\\Program Files (x86)\\com0com\\setupc.exe");
    	
    	// Picks the first folder that has setupc.exe, checked in the same order as above, and runs
    	// it from that folder.
    	if (arquivo.exists() == false) {
    		arquivo = new File("C:\\Program Files\\com0com\\setupc.exe");
    		if (arquivo.exists()) {
    			diretorio = new File("C:\\Program Files\\com0com\\");
    		} else {
    			arquivo = new File("C:\\Arquivos de programas\\com0com\\setupc.exe");
    			if (arquivo.exists()) {
        			diretorio = new File("C:\\Arquivos de programas\\com0com\\");
        		}
    		}
    	}
    	
    	try {
    		String comando = arquivo.getAbsolutePath();
    		// The install word and both port names go to setupc.exe as separate arguments. The call
    		// blocks until the process exits, and an exit code other than 0 is shown as an error.
    		ProcessBuilder pb = new ProcessBuilder(comando, "install", "PortName=" + serialVirtual1.getValue(), "PortName=" + serialVirtual2.getValue());
    		pb.directory(diretorio);
	    	Process p = pb.start();
	    	if (p.waitFor() != 0) {
	    		throw new Exception("N\u00e3o foi poss\u00edvel criar o par de portas virtuais (setupc.exe terminou com c\u00f3digo " + p.exitValue() + ").");
	    	}
	    	
	    	// ProgramFiles(X86) is defined only on 64-bit Windows, so its presence selects the x64
	    	// copy of devcon.exe; both paths are relative to the current working directory.
	    	if (System.getenv("ProgramFiles(X86)") == null) {
	    		comando = new File("./x86/devcon.exe").getCanonicalPath(); 
	    		diretorio = new File("./x86");
	    	} else {
	    		comando = new File("./x64/devcon.exe").getCanonicalPath();
	    		diretorio = new File("./x64");
	    	}
	    	
	    	Alert alert = new Alert(AlertType.INFORMATION);
			alert.setTitle("Aviso");
			alert.setHeaderText("Par de portas virtuais criadas com sucesso");
			alert.showAndWait();
	    	
	    	// Restarts the devices matching the hardware ID given as the last argument; its exit
	    	// code is not checked. The port list is refreshed afterwards so the new pair can be
	    	// chosen.
	    	pb = new ProcessBuilder(comando, "restart", "ROOT\\com0com");
	    	pb.directory(diretorio);
	    	p = pb.start();
	    	p.waitFor();
	    	
	    	listarPortasSeriais();
    	} catch (Throwable e) {
    		// Throwable also covers an interrupted waitFor and a failure to start either process.
    		Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Aviso");
			alert.setContentText(e.getMessage());
			alert.setHeaderText("");
			alert.showAndWait();
    	}
    	
    }

}
