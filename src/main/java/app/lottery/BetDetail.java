/*
 * Holds one sale line as ints, which buildDetailValues in LotteryDbHelper copies into the matching
 * ventatiemposdet columns; unset fields default to 0.
 */
package app.lottery;

public class BetDetail {
	/**
	 * Stored as column id. Together with the three numbers it forms that table's primary key, so
	 * repeating a combination makes insertDetail return false.
	 */
	private int rowId;
	private int numero;
	private int numeroDos;
	private int numeroTres;
	private int monto;
	
	public int getRowId() { return rowId; }
	public void setRowId(int rowId) { this.rowId = rowId; }
	
	public int getNumero() { return numero; }
	public void setNumero(int numero) { this.numero = numero; }
	
	public int getNumeroDos() { return numeroDos; }
	public void setNumeroDos(int numeroDos) { this.numeroDos = numeroDos; }
	
	public int getNumeroTres() { return numeroTres; }
	public void setNumeroTres(int numeroTres) { this.numeroTres = numeroTres; }	
	
	public int getMonto() { return monto; }
	public void setMonto(int monto) { this.monto = monto; }
}
