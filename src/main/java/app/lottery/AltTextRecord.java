package app.lottery;

/**
 * Plain holder for four strings. The fields stay null until set, and nothing is validated.
 */
public class AltTextRecord {
	
	private String alpha;
	private String beta;
	private String gamma;
	private String delta;
	
	public String getBeta() {
		return beta;
	}
	public void setBeta(String beta) {
		this.beta = beta;
	}
	public String getAlpha() {
		return alpha;
	}
	public void setAlpha(String alpha) {
		this.alpha = alpha;
	}
	public String getGamma() {
		return gamma;
	}
	public void setGamma(String gamma) {
		this.gamma = gamma;
	}
	public String getDelta() {
		return delta;
	}
	public void setDelta(String delta) {
		this.delta = delta;
	}
}
