/*
 * Writes the header, the sales and the total as lines ending in CRLF, to a file next to the
 * spreadsheet report of the same name. The amounts are summed as integers while the sales are
 * written, and the finally block closes the file even when a step fails.
 */
package app.report;

import android.os.Environment;

import app.lottery.AltTextRecord;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Writes the sales report of one draw and date as the text file "drawLabel-date.txt" in the
 * "Reporte Tiempos" folder of external storage.
 */
public class TextReportWriter {

	public void write(List<AltTextRecord> sales, String drawLabel, String date, String business, String payout)
			throws IOException {
		File folder = new File(Environment.getExternalStorageDirectory(), "Reporte Tiempos");
		folder.mkdirs();
		// FileWriter truncates an existing file and encodes with the platform default charset.
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File(folder, drawLabel + "-" + date + ".txt")));
		try {
			writer.write(business + "\r\n");
			writer.write("SORTEO: " + drawLabel + "\r\n");
			writer.write("FECHA: " + date + "\r\n");
			writer.write("PAGAMOS: " + payout + "\r\n");
			int total = 0;
			for (AltTextRecord sale : sales) {
				// A sale of 4, 5, 6 for 20 becomes "4,5,6\t20".
				writer.write(sale.getNumber() + "," + sale.getSecondNumber() + "," + sale.getThirdNumber() + "\t" + sale.getAmount() + "\r\n");
				// A non-integer amount throws NumberFormatException after its sale line is already
				// in the buffer; the finally block still closes the file.
				total += Integer.parseInt(sale.getAmount());
			}
			writer.write("TOTAL: " + total + "\r\n");
		} finally {
			writer.close();
		}
	}
}
