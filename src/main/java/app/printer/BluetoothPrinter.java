/*
 * Sends text to a paired Bluetooth printer as raw bytes mixed with ESC control sequences. The
 * calls must come in order: findPairedPrinter picks the bonded device whose name matches the
 * configured one, connect opens a socket to it and starts a background reader, then one print
 * method writes and calls disconnect, so each print needs a fresh connect. Printer name, charset,
 * font sizes, paper width and line ending come from the configuration table through
 * LotteryDbHelper. Each setting falls back to a built-in value when its query throws.
 */
package app.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.lottery.LotteryDbHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinter {

	BluetoothAdapter adapter;
	OutputStream output;
	InputStream input;
	/**
	 * Shared between the reader thread, which polls it, and disconnect, which sets it; volatile
	 * makes the change visible across threads.
	 */
	volatile boolean stopped;
	BluetoothDevice device;
	BluetoothSocket socket;
	Thread readerThread;
	/**
	 * Holds the bytes of the line in progress; bufferCount is the number of bytes filled.
	 */
	byte[] buffer;
	int bufferCount;

	/**
	 * The fallback name is used only when the query throws; any value the query returns is used as
	 * it stands.
	 */
	private String loadPrinterName(Activity a) {
		LotteryDbHelper helper = LotteryDbHelper.getInstance(a
				.getApplicationContext());
		try {
			String name = helper
					.queryFirstString("select parametros from configuracion where descripcion='impresora'");
			return name;
		} catch (Exception exception) {

		}
		return "MZ320";
	}

	private String loadEncoding(Activity a) {
		LotteryDbHelper helper = LotteryDbHelper.getInstance(a
				.getApplicationContext());
		try {
			String charset = helper
					.queryFirstString("select parametros from configuracion where descripcion='encoding'");
			return charset;

		} catch (Exception exception) {

		}
		return "IBM860";
	}

	private String loadLetterSize(Activity a) {
		LotteryDbHelper helper = LotteryDbHelper.getInstance(a
				.getApplicationContext());
		try {
			String letterSize = helper
					.queryFirstString("select ifnull(sum(parametros),'18') valor from configuracion where descripcion='tamanio_impre_letras'");
			return letterSize;

		} catch (Exception exception) {

		}
		return "18";
	}

	private String loadPrinterType(Activity a) {
		LotteryDbHelper helper = LotteryDbHelper.getInstance(a
				.getApplicationContext());
		try {
			String printerType = helper
					.queryFirstString("Select  parametros  from configuracion where descripcion='tipo_impresora'");
			return printerType;

		} catch (Exception exception) {

		}
		// Only the exact value "58mm" changes the ticket layout; any other value keeps the wide
		// layout.
		return "72mm";
	}

	private String loadNumberSize(Activity a) {
		LotteryDbHelper helper = LotteryDbHelper.getInstance(a
				.getApplicationContext());
		try {
			String numberSize = helper
					.queryFirstString("select ifnull(sum(parametros),'49') valor from configuracion where descripcion='tamanio_impre_nums'");
			return numberSize;

		} catch (Exception exception) {

		}
		return "49";
	}

	public Boolean findPairedPrinter(Activity a) {
		try {
			adapter = BluetoothAdapter.getDefaultAdapter();
			// The enable request runs asynchronously, so the bonded-device lookup below goes ahead
			// without waiting for the user's answer.
			if (!adapter.isEnabled()) {
				Intent enable = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				a.startActivityForResult(enable, 0);
			}
			Set<BluetoothDevice> paired = adapter.getBondedDevices();
			if (paired.size() > 0) {
				for (BluetoothDevice candidate : paired) {
					// The configured name is queried again for each bonded device; the first match
					// wins and later ones are ignored.
					if (candidate.getName().equals(loadPrinterName(a))) {
						this.device = candidate;
						return true;
					}
				}
			}
		} catch (Exception exception) {
		}
		return false;
	}

	/**
	 * Builds lines from incoming bytes. Bytes pile up in buffer, which doubles when full, until a
	 * '\n'; that line is then decoded as UTF-8 and the count is reset. The '\n' itself is never
	 * stored.
	 */
	void startReading() {
		try {
			// Bound to the main looper, so posted callbacks run on the UI thread rather than the
			// reader thread.
			final Handler messageHandler = new Handler(Looper.getMainLooper());
			stopped = false;
			bufferCount = 0;
			buffer = new byte[1024];
			readerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!Thread.currentThread().isInterrupted() && !stopped) {
						try {
							// Reads only what is already buffered, so the loop never blocks inside
							// read and can see stopped change.
							int nRead = input.available();
							if (nRead > 0) {
								byte[] b = new byte[nRead];
								input.read(b);
								for (int i = 0; i < nRead; i++) {
									if (b[i] == '\n') {
										byte[] encodedBytes = new byte[bufferCount];
										System.arraycopy(buffer, 0,
												encodedBytes, 0,
												encodedBytes.length);
										String received = new String(
												encodedBytes, "UTF-8");
										bufferCount = 0;
										messageHandler
												.post(new Runnable() {
													@Override
													public void run() {
													}
												});
									} else {
										if (bufferCount == buffer.length) {
											// Growth is by doubling: the 1025th byte of a line
											// grows the 1024-byte buffer to 2048.
											buffer = Arrays.copyOf(buffer, bufferCount * 2);
										}
										buffer[bufferCount++] = b[i];
									}
								}
							}
						} catch (IOException ex) {
							// A closed stream, for example after disconnect, throws here and ends
							// the loop.
							stopped = true;
						}
					}
				}
			});
			readerThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void printText(String message, Activity a) {
		try {
			// Sends an ESC ! print-mode command ahead of the message; the mode byte is set by the
			// OR below.
			byte[] CF = { 0x1B, 0x21, 0x00 };
			CF[2] |= 0x08;
			output.write(CF);
			String charset = loadEncoding(a);
			output.write(message.getBytes(charset));
			output.flush();
			// Reached only after a successful write; an exception leaves the connection open.
			disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void printTicket(String date, String body, String nums,
			String footer, Activity a) {
		try {
			// ESC ! n sets the print mode (size), ESC a n sets the alignment
			byte[] letras = { 0x1B, 0x21, Byte.parseByte(loadLetterSize(a)) };
			byte[] numeros = { 0x1B, 0x21, Byte.parseByte(loadNumberSize(a)) };
			byte[] normal = { 0x1B, 0x21, (byte) 0x00 };
			byte[] left = { 0x1B, 0x61, (byte) 0x30 };
			byte[] center = { 0x1B, 0x61, (byte) 0x31 };
			String charset = loadEncoding(a);
			String newLine = LotteryDbHelper
					.getInstance(a.getApplicationContext())
					.queryFirstString(
							"Select  parametros  from configuracion where descripcion='nuevalinea'");
			// Carriage return is the default; "\n" is used only when the setting is exactly
			// "nueva".
			String nLine = "\r";
			if (newLine.equals("nueva")) {
				nLine = "\n";
			}
			String guiones = "<---------------------------------------------->"
					+ nLine;
			String iguales = "========================" + nLine;
			if (loadPrinterType(a).equals("58mm")) {
				// The narrower dash rule fits 58mm paper; the equals rule stays the same for both
				// widths.
				guiones = "<------------------------------>" + nLine;
				iguales = "========================" + nLine;

			}
			String SALTO = "\n\r****Buena Suerte****\r\n\r\n\r\n";

			// The whole ticket is assembled in memory and sent in a single write, so a failure
			// while building it sends nothing.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(center);
			outputStream.write(guiones.getBytes(charset));
			// The font size is re-sent before each section because the alignment and number-size
			// commands come in between.
			outputStream.write(letras);
			outputStream.write(date.getBytes(charset));
			outputStream.write(guiones.getBytes(charset));
			outputStream.write(letras);
			outputStream.write(body.getBytes(charset));
			outputStream.write(iguales.getBytes(charset));
			outputStream.write(left);
			outputStream.write(numeros);
			outputStream.write(nums.getBytes(charset));
			outputStream.write(iguales.getBytes(charset));
			outputStream.write(center);
			outputStream.write(letras);
			outputStream.write(footer.getBytes(charset));
			outputStream.write(center);
			outputStream.write(SALTO.getBytes(loadEncoding(a)));
			outputStream.flush();
			byte bytes[] = outputStream.toByteArray();
			output.write(bytes);
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether or not printing succeeded, so the connection is always torn down after
			// a ticket.
			disconnect();
		}
	}

	/**
	 * stopped is set first so the reader thread leaves its loop. An IOException from the output's
	 * close skips the input's close, but the socket is closed in any case.
	 */
	public void disconnect() {
		try {
			stopped = true;
			try {
				output.close();
				input.close();
			} finally {
				socket.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public boolean connect(Activity a) {
		boolean success = false;
		try {
			UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

			try {
				// First attempt: a socket bound to the service UUID.
				socket = device.createRfcommSocketToServiceRecord(uuid);
				socket.connect();

			} catch (Exception ee) {
				Log.e("", "Usuario Ejemplo... intentando fallback");
				// The failed socket is closed before the fallback replaces it.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException closeError) {
						// the fallback is tried all the same
					}
				}
				// fall back to the hidden createRfcommSocket(int) on channel 1
				Class<?> clazz = device.getClass();
				Class<?>[] paramTypes = new Class<?>[] { Integer.TYPE };

				Method m = clazz.getMethod("createRfcommSocket", paramTypes);
				Object[] params = new Object[] { Integer.valueOf(1) };

				socket = (BluetoothSocket) m.invoke(device, params);
				// If the fallback also fails, the outer catch makes connect return false.
				socket.connect();

			}

			output = socket.getOutputStream();
			input = socket.getInputStream();

			// The reader starts only once both streams exist, because its loop reads input.
			startReading();
			// Set only after every step above has succeeded.
			success = true;

		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return success;
	}

	/**
	 * Writes each available charset's name, then a sample line, both encoded in that charset.
	 * Charsets that only decode are skipped. Any other exception ends the listing and skips
	 * disconnect.
	 */
	public void printCharsets(Activity a) {
		try {
			Map<String, Charset> map = Charset.availableCharsets();
			Set<String> set = map.keySet();
			for (String cset : set) {
				if (!map.get(cset).canEncode()) continue;
				// The charset's name is encoded with that same charset, so each label shows how
				// that encoding renders plain ASCII.
				output.write(cset.getBytes(cset));
				String texto = "--> \u00f1 \u00a2 \u00e1 \u00e9 \u00ed \u00f3 \u00fa $ \n\r";
				output.write((texto).getBytes(cset));

			}

			output.flush();
			disconnect();

		} catch (Exception exception) {

			exception.printStackTrace();
		}

	}

	public void printStyles(Activity a) throws IOException {
		// Loops over mode bytes 0 through 63, so 64 sample lines are printed, each after an ESC !
		// command with its own value.
		int m = 63;

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		for (int i = 0; i <= m; i++) {
			byte stylos[] = { 0x1B, 0x21, (byte) i };
			String info = "este es el estilo numero: " + String.valueOf(i)
					+ "\r\n";

			outputStream.write(stylos);
			// The encoding is queried again on every pass, which means 64 database reads.
			outputStream.write(info.getBytes(loadEncoding(a)));
		}
		outputStream.flush();
		byte bytes[] = outputStream.toByteArray();
		output.write(bytes);
		// An IOException from the write skips this call and propagates to the caller.
		disconnect();

	}
}
