/*
 * Lays out one sheet: the business name in A1, labelled draw, date and payout in rows 1 to 3,
 * column titles in row 5 and one sale per row from row 6. Each amount is parsed as an integer
 * twice, once for its cell and once for the running total. The workbook is written and closed only
 * after every cell is added.
 */
package app.report;

import android.os.Environment;

import app.lottery.AltTextRecord;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Writes the sales report of one draw and date as the workbook "drawLabel-date.xls" in the
 * "Reporte Tiempos" folder of external storage: the header rows, one row per sale with its three
 * numbers and amount, then the total.
 */
public class ExcelReportWriter {

	public void write(List<AltTextRecord> sales, String drawLabel, String date, String business, String payout)
			throws IOException, WriteException {
		File folder = new File(Environment.getExternalStorageDirectory(), "Reporte Tiempos");
		// The result is ignored, so an existing folder is fine, and a folder that cannot be made
		// only shows up when the workbook is created.
		folder.mkdirs();
		// A second report for the same draw and date replaces the earlier file.
		WritableWorkbook workbook = Workbook.createWorkbook(new File(folder, drawLabel + "-" + date + ".xls"));
		WritableSheet sheet = workbook.createSheet("Ventas", 0);
		sheet.addCell(new Label(0, 0, business));
		sheet.addCell(new Label(0, 1, "SORTEO"));
		sheet.addCell(new Label(1, 1, drawLabel));
		sheet.addCell(new Label(0, 2, "FECHA"));
		sheet.addCell(new Label(1, 2, date));
		sheet.addCell(new Label(0, 3, "PAGAMOS"));
		sheet.addCell(new Label(1, 3, payout));
		String[] titles = {"NUMERO", "NUMERO DOS", "NUMERO TRES", "MONTO"};
		for (int column = 0; column < titles.length; column++) {
			sheet.addCell(new Label(column, 5, titles[column]));
		}
		// Starting at 6 leaves row 4 empty between the header and the titles.
		int row = 6;
		int total = 0;
		for (AltTextRecord sale : sales) {
			sheet.addCell(new Label(0, row, sale.getNumber()));
			sheet.addCell(new Label(1, row, sale.getSecondNumber()));
			sheet.addCell(new Label(2, row, sale.getThirdNumber()));
			// An amount that is not a plain integer, such as "10.5" or "", throws
			// NumberFormatException, and none of the later steps run.
			sheet.addCell(new Number(3, row, Integer.parseInt(sale.getAmount())));
			total += Integer.parseInt(sale.getAmount());
			row++;
		}
		// With no sales, TOTAL lands on row 6 with 0.
		sheet.addCell(new Label(2, row, "TOTAL"));
		sheet.addCell(new Number(3, row, total));
		// Cells exist only in memory until write, and close comes after it.
		workbook.write();
		workbook.close();
	}
}
