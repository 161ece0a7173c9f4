package app.lottery;

/**
 * Plain holder for four strings. The fields are null until set, and nothing is validated.
 */
public class FourTextRecord {
	private String first;
	private String second;
	private String third;
	private String fourth;
	
	public String getFirst() { return first; }
	public void setFirst(String first) { this.first = first; }
	
	public String getSecond() { return second; }
	public void setSecond(String second) { this.second = second; }
	
	public String getThird() { return third; }
	public void setThird(String third) { this.third = third; }

	public String getFourth() {	return fourth; }
	public void setFourth(String fourth) { this.fourth = fourth; }
}
