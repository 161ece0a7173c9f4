package app.lottery;

/**
 * Holder for three ints and two strings. The ints start at 0 and the strings at null until they
 * are set.
 */
public class MixedRecord {
	private int intA;
	private String stringB;
	private int intC;
	private int intD;
	private String stringE;

	public String getStringE() {
		return stringE;
	}

	public void setStringE(String stringE) {
		this.stringE = stringE;
	}

	public void setIntD(int intD) {
		this.intD = intD;
	}

	public int getIntD() {
		return intD;
	}
	public void setStringB(String stringB) {
		this.stringB = stringB;
	}
	public void setIntA(int intA) {
		this.intA = intA;
	}
	public int getIntA() {
		return intA;
	}
	public void setIntC(int intC) {
		this.intC = intC;
	}
	public String getStringB() {
		return stringB;
	}
	public int getIntC() {
		return intC;
	}
	
}
