/*
 * Holds four strings, invoice, client, amount and profit, through plain accessors. Amount and
 * profit are kept as text, and nothing here parses or checks them.
 */
package app.lottery;

public class FourTextRecord {
	private String invoice;
	private String client;
	private String amount;
	private String profit;
	
	public String getInvoice() { return invoice; }
	public void setInvoice(String invoice) { this.invoice = invoice; }
	
	public String getClient() { return client; }
	public void setClient(String client) { this.client = client; }
	
	public String getAmount() { return amount; }
	public void setAmount(String amount) { this.amount = amount; }

	public String getProfit() {	return profit; }
	public void setProfit(String profit) { this.profit = profit; }
}
