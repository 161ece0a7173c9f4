/*
 * Holds a number, a second and a third number, and an amount, all as strings. Each field has a
 * plain getter and setter with no parsing or checks, so any field stays null until it is set.
 */
package app.lottery;

public class AltTextRecord {
	
	private String number;
	private String secondNumber;
	private String thirdNumber;
	private String amount;
	
	public String getSecondNumber() {
		return secondNumber;
	}
	public void setSecondNumber(String secondNumber) {
		this.secondNumber = secondNumber;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getThirdNumber() {
		return thirdNumber;
	}
	public void setThirdNumber(String thirdNumber) {
		this.thirdNumber = thirdNumber;
	}
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
}
