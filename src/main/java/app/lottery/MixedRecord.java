package app.lottery;

/**
 * Holder for three ints and two strings. The ints start at 0 and the strings at null until they
 * are set.
 */
public class MixedRecord {
	private int firstNumber;
	private String firstText;
	private int secondNumber;
	private int thirdNumber;
	private String secondText;

	public String getSecondText() {
		return secondText;
	}

	public void setSecondText(String secondText) {
		this.secondText = secondText;
	}

	public void setThirdNumber(int thirdNumber) {
		this.thirdNumber = thirdNumber;
	}

	public int getThirdNumber() {
		return thirdNumber;
	}
	public void setFirstText(String firstText) {
		this.firstText = firstText;
	}
	public void setFirstNumber(int firstNumber) {
		this.firstNumber = firstNumber;
	}
	public int getFirstNumber() {
		return firstNumber;
	}
	public void setSecondNumber(int secondNumber) {
		this.secondNumber = secondNumber;
	}
	public String getFirstText() {
		return firstText;
	}
	public int getSecondNumber() {
		return secondNumber;
	}
	
}
