package br.com.gallaria;

import br.com.gallaria.controller.TelaController;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Início do programa. Abre a tela, mantém o monitoramento com a janela escondida e, ao terminar,
 * libera a porta serial e a USB.
 */
public class Main extends Application {

	private TelaController telaController;
	private TrayIcon icone;

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) throws Exception {
		// minimizar() esconde a janela e o programa segue, mesmo depois de um alerta da
		// inicialização; fechar a janela encerra.
		Platform.setImplicitExit(false);
		stage.setOnCloseRequest(evento -> Platform.exit());

		FXMLLoader loader = new FXMLLoader(Main.class.getResource("view/Tela.fxml"));
		Parent tela = loader.load();
		telaController = loader.getController();
		telaController.setStage(stage);
		criaIconeBandeja(stage);

		stage.setTitle("Monitor da porta serial");
		stage.setScene(new Scene(tela));
		stage.show();
	}

	/**
	 * Põe na bandeja do sistema um ícone que mostra a janela de novo ou encerra o programa. Sem
	 * bandeja, nada é feito.
	 */
	private void criaIconeBandeja(Stage stage) throws Exception {
		if (SystemTray.isSupported() == false) {
			return;
		}

		MenuItem mostrar = new MenuItem("Mostrar");
		mostrar.addActionListener(evento -> Platform.runLater(stage::show));
		MenuItem sair = new MenuItem("Sair");
		sair.addActionListener(evento -> Platform.exit());

		PopupMenu menu = new PopupMenu();
		menu.add(mostrar);
		menu.add(sair);

		icone = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "Monitor da porta serial", menu);
		SystemTray.getSystemTray().add(icone);
	}

	@Override
	public void stop() {
		telaController.close();
		if (icone != null) {
			SystemTray.getSystemTray().remove(icone);
		}
	}
}
