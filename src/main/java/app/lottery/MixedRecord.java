/*
 * Holds an id, a description, two int payouts and a block hour kept as text, with a plain getter
 * and setter per field and no validation. The ints default to 0 and the strings to null until set.
 */
package app.lottery;

public class MixedRecord {
	private int id;
	private String description;
	private int payout;
	private int secondPayout;
	/**
	 * Kept as text; nothing here parses it into a time.
	 */
	private String blockHour;

	public String getBlockHour() {
		return blockHour;
	}

	public void setBlockHour(String blockHour) {
		this.blockHour = blockHour;
	}

	public void setSecondPayout(int secondPayout) {
		this.secondPayout = secondPayout;
	}

	public int getSecondPayout() {
		return secondPayout;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}
	public void setPayout(int payout) {
		this.payout = payout;
	}
	public String getDescription() {
		return description;
	}
	public int getPayout() {
		return payout;
	}
	
}
