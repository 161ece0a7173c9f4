/*
 * Carries one sale header, which buildHeaderValues in LotteryDbHelper turns field by field into a
 * ventatiemposenc row. It has no timestamp field, because the helper stamps the insert time
 * itself.
 */
package app.lottery;

public class SorteoHeader {
	private int headerId;
	private int sorteoType;
	private String clientName;
	/**
	 * Must be set before insertHeader. A null here, like a null clientName or userName, becomes
	 * NULL in a NOT NULL column and the insert fails.
	 */
	private String status;
	/**
	 * Stored as given in fechadesorteo, with no parsing here, so its format is whatever the caller
	 * supplies.
	 */
	private String drawDate;
	private String userName;
	private int amount;
		
	public int getHeaderId() { return headerId; }
	public void setHeaderId(int headerId) { this.headerId = headerId; }
	
	public int getSorteoType() { return sorteoType; }
	public void setSorteoType(int sorteoType) { this.sorteoType = sorteoType; }
		
	public void setClientName(String clientName) { this.clientName = clientName; }
	public String getClientName() { return clientName; }

	public void setStatus(String status) { this.status = status; }
	public String getStatus() { return status; }

	public void setDrawDate(String drawDate) { this.drawDate = drawDate; }
	public void setAmount(int amount) { this.amount = amount; }
	public String getDrawDate() { return drawDate; }

	public void setUserName(String userName) { this.userName = userName; }
	public String getUserName() { return userName; }

	public int getAmount() {return amount;}
}
