package app.lottery;

/**
 * Plain holder for five strings with no validation. Every field stays null until it is set.
 */
public class FiveTextRecord {
	private String first;
	private String second;
	private String third;
	private String fourth;
	private String fifth;

	public String getFifth() {	return fifth; }
	public void setFifth(String fifth) { this.fifth = fifth; }

	public String getFourth() {	return fourth; }
	public void setFourth(String fourth) { this.fourth = fourth; }

	public String getFirst() { return first; }
	public void setFirst(String first) { this.first = first; }
	
	public String getSecond() { return second; }
	public void setSecond(String second) { this.second = second; }
	
	public String getThird() { return third; }
	public void setThird(String third) { this.third = third; }

		
}
