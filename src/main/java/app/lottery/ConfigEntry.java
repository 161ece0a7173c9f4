/*
 * Holds one configuracion row: updateConfig writes description and parameters to the descripcion
 * and parametros columns of the row whose id equals configId.
 */
package app.lottery;

public class ConfigEntry {
	private int configId;
	private String description;
	private String parameters;
	
	public int getConfigId() { return configId;	}
	public void setConfigId(int configId) {	this.configId = configId; }
	
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	
	public String getParameters() { return parameters; }
	public void setParameters(String parameters) { this.parameters = parameters; }
	
}
