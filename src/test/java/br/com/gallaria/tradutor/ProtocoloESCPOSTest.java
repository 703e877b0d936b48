package br.com.gallaria.tradutor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * A tradução como SerialUSB a chama: uma ProtocoloESCPOS por porta, leitura a leitura.
 */
public class ProtocoloESCPOSTest {

	static final short PR1800_VID = (short) 0x8866, PR1800_PID = 0x0100;
	static final short PR3000_VID = 0x0471, PR3000_PID = 0x0055;

	/** GS ( k pL pH cn fn parâmetros. */
	public static byte[] comandoQR(String funcao, String dados) {
		byte[] parametros = (funcao + dados).getBytes(StandardCharsets.UTF_8);
		byte[] comando = new byte[5 + parametros.length];
		comando[0] = 0x1D;
		comando[1] = 0x28;
		comando[2] = 0x6B;
		comando[3] = (byte) (parametros.length & 0xFF);
		comando[4] = (byte) (parametros.length >> 8);
		System.arraycopy(parametros, 0, comando, 5, parametros.length);
		return comando;
	}

	public static byte[] junta(byte[]... partes) {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		for (byte[] parte : partes) {
			saida.writeBytes(parte);
		}
		return saida.toByteArray();
	}

	@Test
	public void qrArmazenadoEImpressoViraImagemEntreOsBytesPassados() throws Exception {
		String texto = "gallaria.com.br/qr?c=01";
		File bmp = new File("qrcode.bmp");
		bmp.delete();

		byte[] saida = new ProtocoloESCPOS().traducao(junta("Antes\n".getBytes(),
				comandoQR("1C", "\u0005"), comandoQR("1P0", texto), comandoQR("1Q0", ""), "Depois\n".getBytes()),
				PR1800_VID, PR1800_PID);

		var imagem = ImageIO.read(bmp);
		assertEquals(texto, leQR(bmp));

		// ESC 3 24, bandas de 24 pontos ESC * 33 com 250 colunas de 3 bytes e LF, ESC 3 30.
		int bandas = (imagem.getHeight() + 23) / 24;
		byte[] antes = "Antes\n".getBytes(), depois = "Depois\n".getBytes();
		assertEquals(antes.length + 3 + bandas * (5 + 3 * 250 + 1) + 3 + depois.length, saida.length);
		assertArrayEquals(antes, Arrays.copyOfRange(saida, 0, antes.length));
		int i = antes.length;
		assertArrayEquals(new byte[] { 0x1B, 0x33, 24 }, Arrays.copyOfRange(saida, i, i + 3));
		assertArrayEquals(new byte[] { 0x1B, 0x2A, 33, (byte) 0xFA, 0x00 }, Arrays.copyOfRange(saida, i + 3, i + 8));
		// O canto superior esquerdo do padrão de localização é preto: a primeira coluna sai cheia.
		assertEquals((byte) 0xFF, saida[i + 8]);
		assertArrayEquals(new byte[] { 0x1B, 0x33, 30 }, Arrays.copyOfRange(saida, saida.length - depois.length - 3, saida.length - depois.length));
		assertArrayEquals(depois, Arrays.copyOfRange(saida, saida.length - depois.length, saida.length));

		// Um texto curto (QR versão 1) também vira imagem.
		new ProtocoloESCPOS().traducao(comandoQR("1P0", "gallaria"), PR1800_VID, PR1800_PID);
		assertEquals("gallaria", leQR(bmp));
		// Um texto que não cabe num QR não deixa a impressão seguinte repetir o QR anterior.
		assertArrayEquals(depois, new ProtocoloESCPOS().traducao(junta(comandoQR("1P0", "x".repeat(3000)), comandoQR("1Q0", ""), depois),
				PR1800_VID, PR1800_PID));
	}

	private static String leQR(File bmp) throws Exception {
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(bmp)))),
				Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	@Test
	public void pedidosDeStatusEIdentificacaoTemResposta() {
		Object[][] casos = {
				{ new byte[] { 0x10, 0x04, 0x01 }, PR1800_VID, PR1800_PID, new byte[] { 0x12 } },
				{ new byte[] { 0x10, 0x04, 0x05 }, PR1800_VID, PR1800_PID, null },
				{ new byte[] { 0x1D, 0x49, 0x41 }, PR1800_VID, PR1800_PID, "1.0".getBytes() },
				{ new byte[] { 0x1D, 0x49, 0x42 }, PR1800_VID, PR1800_PID, "CIS".getBytes() },
				{ new byte[] { 0x1D, 0x49, 0x43 }, PR1800_VID, PR1800_PID, "PR 1800".getBytes() },
				{ new byte[] { 0x1D, 0x49, 0x43 }, (short) 0x6868, (short) 0x0600, "PR 700".getBytes() },
				{ new byte[] { 0x1D, 0x49, 0x44 }, PR1800_VID, PR1800_PID, "000000000001".getBytes() },
		};
		for (Object[] caso : casos) {
			ProtocoloESCPOS protocolo = new ProtocoloESCPOS();
			byte[] pedido = (byte[]) caso[0];
			// O pedido segue para a impressora como veio.
			assertArrayEquals(pedido, protocolo.traducao(pedido, (short) caso[1], (short) caso[2]));
			assertEquals(caso[3] != null, protocolo.isTemResposta(), Arrays.toString(pedido));
			if (caso[3] != null) {
				assertArrayEquals((byte[]) caso[3], protocolo.getResposta());
				assertFalse(protocolo.isTemResposta());
			}
		}
	}

	@Test
	public void naPR3000OsComandosQRPassamSemTraducao() {
		ProtocoloESCPOS protocolo = new ProtocoloESCPOS();
		byte[] dados = junta(comandoQR("1P0", "gallaria.com.br/qr?c=01"), comandoQR("1Q0", ""), new byte[] { 0x1D, 0x49, 0x43 });

		assertArrayEquals(dados, protocolo.traducao(dados, PR3000_VID, PR3000_PID));
		assertArrayEquals("PR 3000".getBytes(), protocolo.getResposta());
	}

	@Test
	public void comandosGSPartidosOuDesconhecidos() {
		ProtocoloESCPOS protocolo = new ProtocoloESCPOS();

		// A GS V 0: corte de papel partido entre duas leituras da serial.
		assertArrayEquals(new byte[] { 0x41 }, protocolo.traducao(new byte[] { 0x41, 0x1D }, PR1800_VID, PR1800_PID));
		assertArrayEquals(new byte[] { 0x1D, 0x56, 0x00 }, protocolo.traducao(new byte[] { 0x56, 0x00 }, PR1800_VID, PR1800_PID));
		// Um QR partido no GS também é retirado.
		assertArrayEquals(new byte[] { 0x42 }, protocolo.traducao(new byte[] { 0x42, 0x1D }, PR1800_VID, PR1800_PID));
		assertNull(protocolo.traducao(Arrays.copyOfRange(comandoQR("1C", "\u0005"), 1, 8), PR1800_VID, PR1800_PID));
		// GS ( A (teste de impressão) partido depois do GS ( também chega inteiro.
		assertArrayEquals(new byte[] { 0x43 }, protocolo.traducao(new byte[] { 0x43, 0x1D, 0x28 }, PR1800_VID, PR1800_PID));
		assertArrayEquals(new byte[] { 0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02 }, protocolo.traducao(new byte[] { 0x41, 0x02, 0x00, 0x00, 0x02 }, PR1800_VID, PR1800_PID));
		// Um GS ( k de outra função (PDF417) é retirado sem deixar um GS para trás.
		assertArrayEquals("D".getBytes(), protocolo.traducao(junta(comandoQR("0A", "\u0000"), "D".getBytes()), PR1800_VID, PR1800_PID));
	}
}
