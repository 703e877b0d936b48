/*
 * Drives the whole program in-process, the way a user would. Each test first deletes config.dat
 * and the printer output file, then starts Main on a new Stage and finds controls by their fx:id.
 * It presses buttons, then reads and dismisses the alerts that follow. Every touch of the scene
 * goes through fx, so it runs on the JavaFX thread. The main and stage fields hold the running
 * instance between inicia and termina, and encerra stops it before killing the helper processes,
 * so the serial port is released first.
 */
package br.com.gallaria;

import static br.com.gallaria.tradutor.ProtocoloESCPOSTest.comandoQR;
import static br.com.gallaria.tradutor.ProtocoloESCPOSTest.junta;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.gallaria.tradutor.ProtocoloESCPOS;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * O programa como o usuário o usa: Main abre a tela, os botões são acionados e os alertas lidos.
 * A pasta de trabalho é target/ e a USB é a impressora simulada de stubs/.
 */
public class TelaTest {

	/**
	 * Relative to the working directory: the tests read it to check what Salvar wrote, and write
	 * it themselves to decide how the next start behaves.
	 */
	private final File config = new File("config.dat");
	/**
	 * LibUsb.bulkTransfer appends every outgoing transfer to the file named by impressora.arquivo,
	 * so deleting it before each test lets its length be compared from zero.
	 */
	private final File impressora = new File("impressora-teste.bin");
	private final List<Process> processos = new ArrayList<Process>();
	private Main main;
	private Stage stage;

	@BeforeAll
	public static void iniciaJavaFX() {
		// JavaFX can be started only once per JVM, so this runs once for the class rather than
		// before each test.
		Platform.startup(() -> {});
	}

	@BeforeEach
	public void limpa() {
		config.delete();
		impressora.delete();
		System.setProperty("impressora.arquivo", impressora.getPath());
	}

	@AfterEach
	public void encerra() throws Exception {
		termina();
		processos.forEach(Process::destroy);
	}

	/** Fecha a janela e encerra o programa como o JavaFX o faz (Main.stop). */
	private void termina() throws Exception {
		if (main != null) {
			// Hiding instead of closing avoids the onCloseRequest handler, whose Platform.exit
			// would shut the toolkit down for the remaining tests; stop then releases the ports as
			// it would at a real exit.
			fx(() -> { stage.hide(); main.stop(); return null; });
			main = null;
		}
	}

	/**
	 * Runs the task on the JavaFX thread and blocks up to 10 seconds for its result; a timeout
	 * throws TimeoutException and a failure inside the task comes back wrapped in
	 * ExecutionException.
	 */
	static <T> T fx(Callable<T> tarefa) throws Exception {
		FutureTask<T> futuro = new FutureTask<T>(tarefa);
		Platform.runLater(futuro);
		return futuro.get(10, TimeUnit.SECONDS);
	}

	private void inicia() throws Exception {
		main = new Main();
		// Stage must be created on the JavaFX thread, so it is built inside the task and handed
		// back.
		stage = fx(() -> { Stage novo = new Stage(); main.start(novo); return novo; });
	}

	@SuppressWarnings("unchecked")
	private <T> T no(String id) throws Exception {
		// The cast is unchecked: a missing id yields null, and a node of the wrong type fails only
		// where the caller assigns it.
		return fx(() -> (T) stage.getScene().lookup("#" + id));
	}

	private void clica(String id) throws Exception {
		Button botao = no(id);
		// Not waited on, because a button that shows an alert blocks inside fire; alerta then
		// finds the dialog by polling.
		Platform.runLater(botao::fire);
	}

	/** Espera o alerta, devolve cabeçalho e texto e o fecha com OK. */
	private String alerta() throws Exception {
		// Up to 100 tries of 100 ms, about 10 seconds, before failing.
		for (int i = 0; i < 100; i++) {
			DialogPane painel = fx(() -> Window.getWindows().stream()
					.filter(janela -> janela.isShowing() && janela.getScene().getRoot() instanceof DialogPane)
					.map(janela -> (DialogPane) janela.getScene().getRoot()).findFirst().orElse(null));
			if (painel != null) {
				return fx(() -> {
					((Button) painel.lookupButton(ButtonType.OK)).fire();
					// Header and content are joined with "|", so an assertion such as "|texto"
					// expects an empty header.
					return painel.getHeaderText() + "|" + painel.getContentText();
				});
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nenhum alerta");
	}

	@Test
	public void inicioAbreATelaComAsListasDePortas() throws Exception {
		inicia();

		assertTrue(fx(stage::isShowing));
		ComboBox<String> virtual1 = no("serialVirtual1"), virtual2 = no("serialVirtual2"), porta = no("comboboxPorta");
		assertEquals(256, virtual1.getItems().size());
		assertEquals("COM256", virtual2.getItems().get(255));
		List<String> sistema = new ArrayList<String>();
		for (SerialPort serial : SerialPort.getCommPorts()) {
			sistema.add(serial.getSystemPortName());
		}
		assertEquals(sistema, porta.getItems());

		// Atualizar portas recarrega a lista do sistema.
		fx(() -> porta.getItems().add("/nao/existe"));
		// Runnables posted with runLater run in order, so the fx call on the next line sees the
		// list only after the button has finished.
		clica("buttonListar");
		assertEquals(sistema, fx(() -> new ArrayList<String>(porta.getItems())));
	}

	@Test
	public void salvarGravaConfigDatEUmNovoInicioRestaura() throws Exception {
		inicia();
		clica("buttonSalvar");
		// With no port chosen, Salvar only warns and writes nothing.
		assertEquals("|Informe a porta serial a ser monitorada.", alerta());
		assertFalse(config.exists());

		ComboBox<String> porta = no("comboboxPorta");
		CheckBox monitorar = no("checkAtivar"), log = no("ativarLog");
		// Uma porta que não abre dá o alerta de erro no lugar da confirmação.
		fx(() -> { porta.setValue("/nao/existe"); monitorar.setSelected(true); return null; });
		clica("buttonSalvar");
		assertEquals("|N\u00e3o foi poss\u00edvel abrir a porta /nao/existe.", alerta());

		fx(() -> { porta.getItems().add("/dev/ttyTeste"); porta.getSelectionModel().select("/dev/ttyTeste"); monitorar.setSelected(false); log.setSelected(true); return null; });
		clica("buttonSalvar");
		assertEquals("|Monitoramento desativado", alerta());

		Properties salvas = new Properties();
		try (FileInputStream arquivo = new FileInputStream(config)) {
			salvas.load(arquivo);
		}
		assertEquals("/dev/ttyTeste", salvas.getProperty("PORTA_ESCOLHIDA"));
		assertEquals("Desativado", salvas.getProperty("ATIVACAO"));
		assertEquals("Ativado", salvas.getProperty("LOG_ATIVADO"));

		// A fresh Main reads config.dat and must restore all three choices.
		termina();
		inicia();
		ComboBox<String> restaurada = no("comboboxPorta");
		CheckBox ativar = no("checkAtivar"), logRestaurado = no("ativarLog");
		assertEquals("/dev/ttyTeste", fx(restaurada::getValue));
		assertFalse(fx(ativar::isSelected));
		assertTrue(fx(logRestaurado::isSelected));
	}

	@Test
	public void parDePortasVirtuais() throws Exception {
		File setupc = new File("C:\\Program Files (x86)\\com0com\\setupc.exe");
		File log = new File("com0com.log");
		setupc.delete();
		log.delete();
		inicia();
		ComboBox<String> virtual1 = no("serialVirtual1"), virtual2 = no("serialVirtual2");

		clica("buttonCriarPar");
		assertEquals("|Informe a porta virtual 1.", alerta());
		assertTrue(fx(virtual1::isShowing));
		fx(() -> { virtual1.hide(); virtual1.setValue("COM3"); return null; });

		clica("buttonCriarPar");
		assertEquals("|Informe a porta virtual 2.", alerta());
		assertTrue(fx(virtual2::isShowing));
		fx(() -> { virtual2.hide(); virtual2.setValue("COM4"); return null; });

		clica("buttonCriarPar");
		assertEquals("|N\u00e3o foi encontrado o software com0com instalado na m\u00e1quina.", alerta());

		// The script must exit with 0; after it runs, the same click reaches the success path.
		assertEquals(0, new ProcessBuilder("sh", "../stubs/com0com/instalar.sh").inheritIO().start().waitFor());
		ComboBox<String> porta = no("comboboxPorta");
		fx(() -> porta.getItems().add("/nao/existe"));
		clica("buttonCriarPar");
		assertEquals("Par de portas virtuais criadas com sucesso|", alerta());
		// The port list is refreshed after the success alert, so this waits up to 5 seconds for
		// the dummy entry to vanish.
		for (int i = 0; i < 50 && fx(() -> porta.getItems().contains("/nao/existe")); i++) {
			Thread.sleep(100);
		}
		assertFalse(fx(() -> porta.getItems().contains("/nao/existe")));
		assertEquals(List.of("setupc.exe install PortName=COM3 PortName=COM4", "devcon.exe restart ROOT\\com0com"),
				Files.readAllLines(log.toPath()));

		// O mesmo par de novo: o setupc.exe recusa, e o erro aparece no lugar do sucesso.
		clica("buttonCriarPar");
		assertEquals("|N\u00e3o foi poss\u00edvel criar o par de portas virtuais (setupc.exe terminou com c\u00f3digo 1).", alerta());
	}

	@Test
	public void ponteDaSerialParaAImpressoraComATelaMinimizada() throws Exception {
		Path pasta = Files.createTempDirectory("ponte");
		String programa = pasta.resolve("programa").toString(), caixa = pasta.resolve("caixa").toString();
		// socat links two pseudo-terminals: the program listens on one path, and the test writes
		// to the other as the point-of-sale side.
		processos.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + programa, "pty,raw,echo=0,link=" + caixa).start());
		// Waits up to 5 seconds for the link to appear before opening it.
		for (int i = 0; i < 50 && !new File(caixa).exists(); i++) {
			Thread.sleep(100);
		}
		// Written before inicia so that monitoring starts already active, with logging on.
		Files.writeString(config.toPath(), "PORTA_ESCOLHIDA=" + programa + "\nATIVACAO=Ativado\nLOG_ATIVADO=Ativado\n");
		inicia();
		CheckBox ativar = no("checkAtivar");
		assertTrue(fx(ativar::isSelected));
		clica("buttonMinimizar");

		SerialPort pdv = SerialPort.getCommPort(caixa);
		assertTrue(pdv.openPort());
		pdv.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 5000, 0);
		try {
			byte[] cupom = junta("Linha\n".getBytes(), comandoQR("1P0", "gallaria.com.br/qr?c=01"), comandoQR("1Q0", ""));
			// Calculado antes do envio: as duas traduções gravam o mesmo ./qrcode.bmp.
			byte[] esperado = new ProtocoloESCPOS().traducao(cupom, (short) 0x8866, (short) 0x0100);
			pdv.writeBytes(cupom, cupom.length);
			// Polls up to 10 seconds until the printer file is at least as long as the expected
			// translation.
			for (int i = 0; i < 100 && impressora.length() < esperado.length; i++) {
				Thread.sleep(100);
			}
			assertArrayEquals(esperado, Files.readAllBytes(impressora.toPath()));
			assertFalse(fx(stage::isShowing));

			// GS I C asks for the model; LibUsb reports the ids 8866/0100 unless properties set
			// others, and for those the answer is "PR 1800".
			byte[] pedido = { 0x1D, 0x49, 0x43 };
			pdv.writeBytes(pedido, pedido.length);
			byte[] resposta = new byte[7];
			assertEquals(7, pdv.readBytes(resposta, 7));
			assertEquals("PR 1800", new String(resposta));
			TextArea log = no("logPorta");
			// The log shows the bytes as comma-separated hex: "Linha\n" followed by the start of
			// GS ( k.
			assertTrue(fx(log::getText).contains("4c,69,6e,68,61,0a,1d,28,6b"));

			// Encerrado o programa, a porta é liberada e nada mais chega à impressora.
			termina();
			// Any growth after termina would mean the serial port was still forwarding data to
			// USB.
			long tamanho = impressora.length();
			pdv.writeBytes(pedido, pedido.length);
			Thread.sleep(1000);
			assertEquals(tamanho, impressora.length());
		} finally {
			// The test's own end of the pair is closed even if an assertion fails.
			pdv.closePort();
		}
	}
}
