/*
 * Translates a byte stream bound for a receipt printer: it answers a few status and identity
 * queries and, for every device but one, replaces QR code commands with a bit-image rendering.
 * traducao first runs comandosStatus, which only scans the bytes and keeps a reply for the caller
 * to fetch through isTemResposta and getResposta, then comandosQRCode, which rebuilds the stream.
 * Both scanners keep their match state in fields, so a command split across two calls is still
 * recognized, and one instance should serve one stream. Data stored by one command lives in the
 * file ./qrcode.bmp until a print command reads it back and getImage turns it into ESC * bands.
 */
package br.com.gallaria.tradutor;

import br.com.gallaria.qrcode.QRCode;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ProtocoloESCPOS {

	/**
	 * Set when a query has been answered and cleared only by getResposta, so a later query
	 * overwrites resposta if it is not read first.
	 */
	private boolean temResposta = false;
	private byte[] resposta = null;
	/**
	 * detectadoComando1DStatus is kept apart from detectadoComando1D so the status scanner and the
	 * code scanner can each be partway through the same 0x1D.
	 */
	private boolean detectadoComando10 = false;
	private boolean detectadoComando4 = false;
	/**
	 * Match state for 0x1D 0x28 0x6B in comandosQRCode: three header flags, then the low and the
	 * high length byte.
	 */
	private boolean detectadoComando1D = false;
	private boolean detectadoComando1DStatus = false;
	private boolean detectadoComando28 = false;
	private boolean detectadoComando6B = false;
	private boolean detectadoComando49 = false;
	private boolean detectadoByteBaixo = false;
	private boolean detectadoByteAlto = false;
	private byte byteBaixoComando;
	private byte byteAltoComando;
	/**
	 * Counts down the parameter bytes still to read, while indexParametros fills parametrosComando
	 * from the front.
	 */
	private short tamanhoParametroComando;
	private byte[] parametrosComando;
	private int indexParametros;
	
	private final byte[] SELECT_BIT_IMAGE_MODE = new byte[] { 0x1B, 0x2A };
	private final byte[] SET_LINE_SPACING = new byte[]{ 0x1B, 0x33 };
	private final byte[] PRINT_AND_FEED_PAPER = new byte[] { 0x0A }; 
	
	
	/**
	 * The status scan sees the raw input, so queries are answered even when the returned stream
	 * comes out null.
	 */
	public byte[] traducao(byte[] dados, short vendorId, short productId)
	{
		comandosStatus(dados,vendorId,productId);

		/**
		 * Vendor id e id do dispositivo da PR 3000, ambos em decimal
		 */
		if(vendorId != 1137 || productId != 85) {
			dados = comandosQRCode(dados);
		}
		return dados;
	}
	
	/**
	 * Copies every byte to the output except 0x1D 0x28 0x6B commands, which are consumed whole; a
	 * matching store command writes the image file and a matching print command inserts its raster
	 * in their place.
	 */
	private byte[] comandosQRCode(byte[] dados)
	{
		byte[] comandoEnviar = null;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		
		
		for(int i = 0; i < dados.length; i++) {
			
			if(dados[i] == 0x1D && !detectadoComando1D) {
				detectadoComando1D = true;
			} else if(detectadoComando1D && dados[i] == 0x28 && !detectadoComando28) {
				detectadoComando28 = true;
			} else if(detectadoComando28 && dados[i] == 0x6B && !detectadoComando6B) {
				detectadoComando6B = true;
			} else if(detectadoComando1D && detectadoComando28 && detectadoComando6B && !detectadoByteBaixo) {
				detectadoByteBaixo = true;
				byteBaixoComando = dados[i];
			} else if(detectadoComando1D && detectadoComando28 && detectadoComando6B && !detectadoByteAlto) {
				detectadoByteAlto = true;
				byteAltoComando = dados[i];
				
				// The signed sum can go negative: pL 0x80 with pH 0 gives 0 + (-128) = -128.
				tamanhoParametroComando = byteAltoComando;
				tamanhoParametroComando <<= 8;
				tamanhoParametroComando += byteBaixoComando;

				
				// Such a sum is recomputed unsigned, so -128 becomes 128; lengths of 32768 or more
				// still wrap negative as a short and are cut to 0 below.
				if(tamanhoParametroComando > 4 || tamanhoParametroComando < 0) {
					tamanhoParametroComando = (short)((byteBaixoComando & 0xFF) + (byteAltoComando & 0xFF) * 256);
				}
				if(tamanhoParametroComando < 0) {
					tamanhoParametroComando = 0;
				}
				parametrosComando = new byte[tamanhoParametroComando];
				indexParametros = 0;
				
			} else if(detectadoComando1D && detectadoComando28 && detectadoComando6B && detectadoByteAlto && tamanhoParametroComando > 0) {
				
				parametrosComando[indexParametros] = dados[i];
				indexParametros++;
				tamanhoParametroComando--;
				
				// Once all parameters are in, the first bytes pick the action; every branch clears
				// the header flags, so the command never reaches the output.
				if(tamanhoParametroComando == 0) {
					if(parametrosComando.length >= 2 && parametrosComando[0] == 0x31 && parametrosComando[1] == 0x41) {
						detectadoComando1D = false;
						detectadoComando28 = false;
						detectadoComando6B = false;
						detectadoByteBaixo = false;
						detectadoByteAlto = false;
					} else if(parametrosComando.length >= 2 && parametrosComando[0] == 0x31 && parametrosComando[1] == 0x43) {
						detectadoComando1D = false;
						detectadoComando28 = false;
						detectadoComando6B = false;
						detectadoByteBaixo = false;
						detectadoByteAlto = false;
					} else if(parametrosComando.length >= 2 && parametrosComando[0] == 0x31 && parametrosComando[1] == 0x45) {
						detectadoComando1D = false;
						detectadoComando28 = false;
						detectadoComando6B = false;
						detectadoByteBaixo = false;
						detectadoByteAlto = false;
					} else if(parametrosComando.length >= 3 && parametrosComando[0] == 0x31 && parametrosComando[1] == 0x50 && parametrosComando[2] == 0x30) {

						detectadoComando1D = false;
						detectadoComando28 = false;
						detectadoComando6B = false;
						detectadoByteBaixo = false;
						detectadoByteAlto = false;
						// Bytes after the three selector bytes are the code's data: parameters 31
						// 50 30 41 42 give the text "AB".
						byte[] qrCode = new byte[parametrosComando.length-3];
						System.arraycopy(parametrosComando, 3, qrCode, 0, qrCode.length);
						
						geraQRcode(qrCode);
						
					} else if(parametrosComando.length >= 3 && parametrosComando[0] == 0x31 && parametrosComando[1] == 0x51 && parametrosComando[2] == 0x30) {

						detectadoComando1D = false;
						detectadoComando28 = false;
						detectadoComando6B = false;
						detectadoByteBaixo = false;
						detectadoByteAlto = false;
								
						// The image takes the place of the print command; if the file is absent or
						// unreadable, nothing is written.
						try {
							if((new File("./qrcode.bmp")).exists()) {
								bao.write(getImage(ImageIO.read(new File("./qrcode.bmp"))));
							}
						} catch (Exception e) {}

					} else if(parametrosComando.length >= 3 && parametrosComando[0] == 0x31 && parametrosComando[1] == 0x52 && parametrosComando[2] == 0x30) {
						detectadoComando1D = false;
						detectadoComando28 = false;
						detectadoComando6B = false;
						detectadoByteBaixo = false;
						detectadoByteAlto = false;
					} else {
						detectadoComando1D = false;
						detectadoComando28 = false;
						detectadoComando6B = false;
						detectadoByteBaixo = false;
						detectadoByteAlto = false;
					}
				}
				
			} else {

				// The held 0x1D, and the 0x28 after it, are written back when the sequence turns
				// out not to be a code command.
				if(detectadoComando1D)
					bao.write(0x1D);
				if(detectadoComando28)
					bao.write(0x28);
				
				detectadoComando1D = false;
				detectadoComando28 = false;
				detectadoComando6B = false;
				detectadoByteBaixo = false;
				detectadoByteAlto = false;
				
				bao.write(dados[i]);
				
			}
			
		} // fecha for
		
		// Null, not an empty array, is returned when no byte was written, including for empty
		// input.
		if(bao.size()>0) {
			comandoEnviar = bao.toByteArray();
			try {
				bao.close();
			} catch (Exception e) {}
		}
		return comandoEnviar;
	}
	
	/**
	 * Looks for 0x10 0x04 n and 0x1D 0x49 n without changing dados, keeping only the last reply
	 * found.
	 */
	private void comandosStatus(byte[] dados,short vendorId, short productId)
	{
		for(int ii = 0; ii < dados.length; ii++) {
			
			if(dados[ii] == 0x10 && !detectadoComando10) {
				detectadoComando10 = true;
			} else if(dados[ii] == 0x1D && !detectadoComando1DStatus) {
				detectadoComando1DStatus = true;
			} else if(detectadoComando1DStatus && dados[ii] == 0x49 && !detectadoComando49) {
				detectadoComando49 = true;
			} else if(detectadoComando1DStatus && dados[ii] == 0x41 && detectadoComando49) {
				// The byte after 0x1D 0x49 picks the reply text, and clearing the flags lets the
				// next query start fresh.
				resposta= "1.0".getBytes();
				detectadoComando1DStatus = false;
				detectadoComando49 = false;
				temResposta = true;
			} else if(detectadoComando1DStatus && dados[ii] == 0x42 && detectadoComando49) {
				resposta= "CIS".getBytes();
				detectadoComando1DStatus = false;
				detectadoComando49 = false;
				temResposta = true;
			} else if(detectadoComando1DStatus && dados[ii] == 0x43 && detectadoComando49) {

				/**
				 * 
				 * descrever os outros modelos, ID do dispositivo, impressora e vendor id
				 * 
				 */
				if (vendorId == (short)0x8866 && productId == 0x0100) {
					resposta= "PR 1800".getBytes();
				} else if ((vendorId == (short)0x6868 && productId == 0x0600) || (vendorId == (short)0x6868 && productId == 0x0200)) {
					resposta= "PR 700".getBytes();
				}else if(vendorId == (short)0x0471 && productId == 0x0055) {
					resposta= "PR 3000".getBytes();
				}
				
				detectadoComando1DStatus = false;
				detectadoComando49 = false;
				temResposta = true;
			} else if(detectadoComando1DStatus && dados[ii] == 0x44 && detectadoComando49) {
				resposta= "000000000001".getBytes();
				detectadoComando1DStatus = false;
				detectadoComando49 = false;
				temResposta = true;
			} else if(detectadoComando10 && dados[ii] == 0x04 && !detectadoComando4) {
				detectadoComando4 = true;
			}  else if(detectadoComando10 && detectadoComando4) {
				
				// Any n from 1 to 4 is answered with the single byte 0x12; other values end the
				// match with no reply.
				if(dados[ii] == 0x01 || dados[ii] == 0x02 || dados[ii] == 0x03 || dados[ii] == 0x04) {
					resposta= new byte[1];
					resposta[0] = 0x12;
					temResposta = true;
				}
				detectadoComando10 = false;
				detectadoComando4 = false;
			} else {
				// Any other byte drops both partial matches.
				detectadoComando10 = false;
				detectadoComando4 = false;
				detectadoComando1DStatus = false;
				detectadoComando49 = false;
				
			}
		} // fecha for
	}
	/**
	 * Renders the data as a 250 by 250 code with medium error correction and no margin into
	 * ./qrcode.bmp, decoding the bytes as UTF-8.
	 */
	private void geraQRcode(byte[] qrCode) {
		try {
			QRCode qrCodeWriter = new QRCode();
			String charset = "UTF-8";
			Map hintMap = new HashMap();
			hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
			hintMap.put(EncodeHintType.MARGIN, 0);
			qrCodeWriter.createQRCode(new String(qrCode, charset), "./qrcode.bmp", charset, hintMap, 250, 250);
		}catch (Exception e) {
			e.printStackTrace(); 
			// Without an image a later print sends nothing, rather than the previous code.
			new File("./qrcode.bmp").delete();
		}

	}
	
	public boolean isTemResposta()
	{
		return this.temResposta;
	}
	
	/**
	 * Clears the flag, so isTemResposta stays false until the next query, while the same array is
	 * still returned.
	 */
	public byte[] getResposta()
	{
		this.temResposta = false;
		return resposta;
	}
	
	
	
	
	/**
	 * Packs one bit per pixel in row order at index y * width + x, set when the pixel is dark:
	 * pure red gives 255 * 0.3 = 76, below 127, so it prints black.
	 */
	private BitSet getBitsImageData(BufferedImage image) {
		final int THRESHOLD = 127;
		int index = 0;
		int dimenssions = image.getWidth() * image.getHeight();
		BitSet imageBitsData = new BitSet(dimenssions);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int color = image.getRGB(x, y);
				int red = (color & 0x00ff0000) >> 16;
				int green = (color & 0x0000ff00) >> 8;
				int blue = color & 0x000000ff;
				int luminance = (int) (red * 0.3 + green * 0.59 + blue * 0.11);
				imageBitsData.set(index, luminance < THRESHOLD);
				index++;
			}
		}
		return imageBitsData;
	}

	// custom method to build an array of POS commands from params
	private byte[] buildPOSCommand(byte[] command, byte... args) {
		// Example: SELECT_BIT_IMAGE_MODE with 0x21, 0xFA, 0x00 gives 1B 2A 21 FA 00.
		byte[] posCommand = new byte[command.length + args.length];
		System.arraycopy(command, 0, posCommand, 0, command.length);
		System.arraycopy(args, 0, posCommand, command.length, args.length);
		return posCommand;
	}
	
	/**
	 * Prints the image in bands 24 dots high, each one a bit-image header, 3 bytes per column and
	 * a line feed, with line spacing at 24 so the bands touch.
	 */
	public byte[] getImage(BufferedImage image) {
		byte[] dados=null;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		
		try {
			int offset = 0;
			BitSet imageBits = getBitsImageData(image);
			byte widthLSB = (byte) (image.getWidth() & 0xff);
			byte widthMSB = (byte) ((image.getWidth() >> 8) & 0xff);

			// Mode 0x21 takes 3 bytes per column, and the width goes low byte first: 250 gives
			// 0xFA, 0x00.
			byte[] selectBitImageModeCommand = buildPOSCommand(SELECT_BIT_IMAGE_MODE, (byte) 0x21, widthLSB, widthMSB);
			byte[] setLineSpacing24Dots = buildPOSCommand(SET_LINE_SPACING, (byte) 24);
			byte[] setLineSpacing30Dots = buildPOSCommand(SET_LINE_SPACING, (byte) 30);
			
			
			bao.write(setLineSpacing24Dots);

			while (offset < image.getHeight()) {
				bao.write(selectBitImageModeCommand);
				int imageDataLineIndex = 0;
				byte[] imageDataLine = new byte[3 * image.getWidth()];// 3 bytes por coluna: 24 pontos verticais
				for (int x = 0; x < image.getWidth(); x++) {
					for (int k = 0; k < 3; k++) {
						byte slice = 0;
						for (int b = 0; b < 8; b++) {
							// offset is a multiple of 24, so y is offset + 8k + b: offset 24, k 1
							// and b 2 give row 34, and bit 7 of each byte is the top dot.
							int y = (((offset / 8) + k) * 8) + b;
							int i = (y * image.getWidth()) + x;
							boolean v = false;
							// Indices at or past the last dark pixel, rows below the image among
							// them, read as white.
							if (i < imageBits.length()) {
								v = imageBits.get(i);
							}
							slice |= (v ? 1 : 0) << (7 - b);
						}
						imageDataLine[imageDataLineIndex + k] = slice;
					}
					imageDataLineIndex += 3;
				}
				bao.write(imageDataLine);
				// A 250-row image takes 11 bands, the last padded with 14 white rows.
				offset += 24;
				bao.write(PRINT_AND_FEED_PAPER);
			}
			bao.write(setLineSpacing30Dots);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Returns null when nothing was written; after an exception, whatever bytes were already
		// written are returned.
		if(bao.size()>0) {
			dados = bao.toByteArray();
		}
		return dados;
	}
	
}
