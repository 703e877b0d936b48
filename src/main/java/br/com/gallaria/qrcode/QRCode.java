package br.com.gallaria.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Gera a imagem de um QR code em arquivo.
 */
public class QRCode {

	/**
	 * Grava o texto como QR code no arquivo informado, no formato que a extensão do caminho indica
	 * (por exemplo ".bmp").
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void createQRCode(String texto, String caminhoArquivo, String charset, Map hintMap, int altura, int largura) throws Exception {
		Map<EncodeHintType, Object> dicas = new HashMap<EncodeHintType, Object>(hintMap);
		dicas.put(EncodeHintType.CHARACTER_SET, charset);
		
		BitMatrix matriz = new MultiFormatWriter().encode(texto, BarcodeFormat.QR_CODE, largura, altura, dicas);
		String formato = caminhoArquivo.substring(caminhoArquivo.lastIndexOf('.') + 1);
		MatrixToImageWriter.writeToPath(matriz, formato, new File(caminhoArquivo).toPath());
	}
}
