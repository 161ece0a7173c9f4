/*
 * Holds five text values: an invoice label, a draw label, an amount, an invoice id and a status.
 * Each is read and written through a plain getter and setter with no conversion or validation, so
 * unset fields stay null.
 */
package app.lottery;

public class FiveTextRecord {
	private String invoiceLabel;
	private String drawLabel;
	private String amount;
	private String invoiceId;
	private String status;

	public String getStatus() {	return status; }
	public void setStatus(String status) { this.status = status; }

	public String getInvoiceId() {	return invoiceId; }
	public void setInvoiceId(String invoiceId) { this.invoiceId = invoiceId; }

	public String getInvoiceLabel() { return invoiceLabel; }
	public void setInvoiceLabel(String invoiceLabel) { this.invoiceLabel = invoiceLabel; }
	
	public String getDrawLabel() { return drawLabel; }
	public void setDrawLabel(String drawLabel) { this.drawLabel = drawLabel; }
	
	public String getAmount() { return amount; }
	public void setAmount(String amount) { this.amount = amount; }

		
}
