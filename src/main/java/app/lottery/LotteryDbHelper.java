/*
 * Owns the app's single SQLite database, which on first open is created with five tables (draw
 * types, sale headers, sale lines, configuration and number restrictions) and seeded with default
 * settings and eight draw types. Callers get the one shared helper through getInstance. They then
 * write sales by turning SorteoHeader and BetDetail objects into ContentValues rows, update
 * configuracion from a ConfigEntry, or run arbitrary SQL and queries. Every public method first
 * fetches the database from the helper into one shared field. Insert failures are appended to a
 * text log on external storage, and the boolean results only say whether the statement threw.
 */
package app.lottery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LotteryDbHelper extends SQLiteOpenHelper {
	/**
	 * Set on the first getInstance call and kept in this static field, so later calls reuse it
	 * whatever context they pass.
	 */
	private static LotteryDbHelper instance;
	/**
	 * Holds the last handle fetched; each public method overwrites it before use, so none relies
	 * on a value left by another.
	 */
	private SQLiteDatabase database;
	
	private LotteryDbHelper(Context context) {
		// Opens the database file NumberPos at schema version 1. onCreate runs only when the file
		// does not exist yet.
		super(context, "NumberPos", null, 1);
	}

	public static LotteryDbHelper getInstance(Context context) {
		   if (instance == null) {
			  // Keeps the application context rather than the caller's, so the static field holds
			  // no reference to the calling activity or service.
			  instance = new LotteryDbHelper(context.getApplicationContext());
		   }
		   return instance;
	}

	// appends an error line to the log file on external storage
	private void writeLog(String table, String message) {
		// Both the folder and the file are resolved against the external storage root. If mkdir
		// fails or is refused, opening the file below throws, and the error is only printed as a
		// stack trace.
		File folder = Environment.getExternalStorageDirectory();
		File subFolder = new File(folder, "/Reporte Tiempos");
		if (subFolder.exists() == false) {
			try {
				subFolder.mkdir();
			} catch (SecurityException e) { }
		}
		String filePath = "/Reporte Tiempos" + "/" + "log_errores.txt";
		BufferedWriter writer = null;

		try {
			File file = new File(folder, filePath);
			// Append mode adds each entry after earlier ones instead of replacing the file; for
			// example, table ventatiemposenc with message m writes "ventatiemposenc: m".
			writer = new BufferedWriter(new FileWriter(file, true));
			writer.write(table + ": " + message + "\n\r");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs in finally so the file handle is released whether or not the write threw;
				// any error on close is ignored.
				writer.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Column names must match the ventatiemposdet definition in onCreate, or insertOrThrow fails
	 * for every row.
	 */
	private ContentValues buildDetailValues(BetDetail detail) {
		ContentValues row = new ContentValues();
		row.put("id", detail.getRowId());
		row.put("numero", detail.getNumero());
		row.put("numero_dos", detail.getNumeroDos());
		row.put("numero_tres", detail.getNumeroTres());
		row.put("monto", detail.getMonto());
		return row;
	}

	/**
	 * Builds a ventatiemposenc row from a SorteoHeader; the tstamp value is the moment of this
	 * call, not anything carried by the header.
	 */
	private ContentValues buildHeaderValues(SorteoHeader header) {
		ContentValues row = new ContentValues();
		row.put("id", header.getHeaderId());
		row.put("tiposorteo", header.getSorteoType());
		// A null name is stored as an explicit NULL, which the NOT NULL column rejects instead of
		// using its default, so insertHeader returns false; the same holds for estado and usuario.
		row.put("cliente", header.getClientName());
		row.put("estado", header.getStatus());
		// String.valueOf turns a null drawDate into the text "null", so the NOT NULL fechadesorteo
		// column accepts the row.
		row.put("fechadesorteo", String.valueOf(header.getDrawDate()));
		// Day-month-year with a 12-hour clock and an AM/PM marker; Locale.US keeps the marker as
		// AM or PM whatever the device language. Stored as text in this order, string comparison
		// of tstamp values does not follow time order.
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy h:mm a", Locale.US);
		String tstamp = format.format(new Date());
		row.put("tstamp", tstamp);
		row.put("usuario", header.getUserName());
		row.put("monto", header.getAmount());
		return row;
	}

	/**
	 * Returns true whenever update does not throw, including when no row has that id and nothing
	 * changes.
	 */
	public boolean updateConfig(ConfigEntry entry) {
		database = this.getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("descripcion", entry.getDescription());
		row.put("parametros", entry.getParameters());
		int flag = 0;
		try {
			String clause = "id=" + entry.getConfigId();
			database.update("configuracion", row, clause, null);
			flag = 1;
		} catch (Exception e) {
			flag = 0;
		}
		return flag == 1;
	}

	/**
	 * A sale line that repeats the (id, numero, numero_dos, numero_tres) key makes insertOrThrow
	 * raise; the error is logged under the table name and the method returns false.
	 */
	public boolean insertDetail(BetDetail detail) {
		database = this.getWritableDatabase();
		int flag = 0;
		try {
			ContentValues row = buildDetailValues(detail);
			database.insertOrThrow("ventatiemposdet", null, row);
			flag = 1;
		} catch (SQLException e) {
			writeLog("ventatiemposdet", e.getMessage());
			flag = 0;
		}
		return flag == 1;
	}

	/**
	 * insertOrThrow, unlike insert, raises on a constraint failure such as a repeated id, so the
	 * failure reaches the catch and the log file.
	 */
	public boolean insertHeader(SorteoHeader header) {
		database = this.getWritableDatabase();
		int flag = 0;
		try {
			ContentValues row = buildHeaderValues(header);
			database.insertOrThrow("ventatiemposenc", null, row);
			flag = 1;
		} catch (SQLException e) {
			writeLog("ventatiemposenc", e.getMessage());
			flag = 0;
		}
		return flag == 1;
	}

	/**
	 * Runs one statement that returns no rows; true means no SQLException was thrown.
	 */
	public boolean executeSql(String sql) {
		database = this.getWritableDatabase();
		int flag = 0;
		try {
			database.execSQL(sql);
			flag = 1;
		} catch (SQLException e) {
			flag = 0;
		}
		return flag == 1;
	}

	/**
	 * Returns column 0 of the first row as a string, or the text "error" when the query yields no
	 * rows; exceptions from rawQuery propagate. For example, "select count(*) from configuracion"
	 * on a freshly created database returns "26".
	 */
	public String queryFirstString(String sql) {
		database = this.getReadableDatabase();
		String result = "error";
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = cursor.getString(0);
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Returns the open cursor without closing it, so the caller owns it and must close it.
	 */
	public Cursor rawQuery (String sql){
		database = this.getReadableDatabase(); 		            
		return database.rawQuery(sql, null);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the NumberPos file is first created. Tables and seed rows changed here
		// reach only fresh databases, and an existing file is left as it is unless the
		// constructor's version is raised and onUpgrade handles it.
		db.execSQL("CREATE TABLE tipossorteo ("+
				  "   id int(11) NOT NULL ,"+
				  "   descripcion varchar(100) NOT NULL,"+
				  "   retorno int(11) NOT NULL,"+
				  "   retornosegundo int(11) NOT NULL,"+
				  "   retornotercero int(11) NOT NULL,"+
				  "   usuario_modifica varchar(45) DEFAULT NULL,"+
				  "   hora_bloqueo varchar(10),"+
				  "   tstamp timestamp NULL DEFAULT CURRENT_TIMESTAMP,"+
				  "   PRIMARY KEY (id) "+
				")");
		// Sale headers, at most one row per id, each pointing through tiposorteo at a draw type
		// id.
		db.execSQL("CREATE TABLE ventatiemposenc  ("+
				  "    id  int(11) NOT NULL,"+
				  "    tiposorteo  int(11) NOT NULL,"+
				  "    cliente  varchar(200) NOT NULL DEFAULT 'Contado',"+
				  "    estado  varchar(1) NOT NULL DEFAULT 'V',"+
				  "    fechadesorteo  date NOT NULL,"+
				  "    tstamp  timestamp,"+
				  "    usuario  varchar(45) NOT NULL DEFAULT 'vendedor',"+
				  "    monto  int(11) NOT NULL,"+
				  "   PRIMARY KEY ( id )"+
				  "   FOREIGN KEY ( tiposorteo ) REFERENCES  tipossorteo( id ) "+
				")");

		// The composite key lets one sale id hold many lines, but only one per combination of
		// three numbers; for example, id 5 with numbers 12, 0, 0 can be stored once.
		db.execSQL("CREATE TABLE ventatiemposdet ("+
				  "   id int(11) NOT NULL,"+
				  "   numero int(11) NOT NULL,"+
				  "   numero_dos int(11) NOT NULL,"+
				  "   numero_tres int(11) NOT NULL,"+
				  "   monto int(11) NOT NULL,"+
				  "   PRIMARY KEY (id,numero,numero_dos,numero_tres) "+
				")");
		
		db.execSQL("CREATE TABLE configuracion ("+
				  "   id int(11) NOT NULL ,"+
				  "   descripcion varchar(100) NOT NULL,"+
				  "   parametros varchar(200) NOT NULL,"+
				  "   PRIMARY KEY (id) "+
				")");

		// At most one restriction per draw and number; numero is text here, unlike the int numbers
		// in ventatiemposdet.
		db.execSQL("CREATE TABLE numsrestring ("+
				  "   sorteo int(11) NOT NULL ,"+
				  "   numero varchar(100) NOT NULL,"+
				  "   porcentaje int(11),"+
				  "   bloquear TEXT NOT NULL DEFAULT 'N',"+
				  "   montopermitido int(11),"+
				  "   tstamp timestamp NULL DEFAULT CURRENT_TIMESTAMP,"+
				  "   PRIMARY KEY (sorteo,numero)"+
				  "   FOREIGN KEY ( sorteo ) REFERENCES  tipossorteo( id ) "+
				")");

		// Default settings looked up by id. Ids 13, 27 and 28 are not seeded, so lookups by them
		// find no row until something inserts one.
		db.execSQL("insert into configuracion values(1,'impresora','IMPRETIEMPOS')");
		db.execSQL("insert into configuracion values(2,'tipo_impresora','58mm')");
		db.execSQL("insert into configuracion values(3,'webservices','http://203.0.113.10:8585/')");
		db.execSQL("insert into configuracion values(4,'negocio','Tiempos SU NOMBRE')");	
		db.execSQL("insert into configuracion values(5,'telefono','')");
		db.execSQL("insert into configuracion values(6,'unaodosfacturas','uno')");
		db.execSQL("insert into configuracion values(7,'sumarmontos','si')");		
		db.execSQL("insert into configuracion values(8,'nuevalinea','nueva')");
		db.execSQL("insert into configuracion values(9,'encoding','IBM860')");
		db.execSQL("insert into configuracion values(10,'estilo','movil')");	
		db.execSQL("insert into configuracion values(11,'fecha_ingreso','30/11/88')");	
		db.execSQL("insert into configuracion values(12,'imagen_perfil','No Configurado')");
		db.execSQL("insert into configuracion values(14,'tamanio_impre_letras','14')");
		db.execSQL("insert into configuracion values(15,'tamanio_impre_nums','56')");	
		db.execSQL("insert into configuracion values(16,'comodin','0')");		
		///////tickets
		db.execSQL("insert into configuracion values(17,'usa_impre','no')");
		db.execSQL("insert into configuracion values(18,'msj_impre','Es responsabilidad del cliente revisar que fecha,sorteo y numeros sean los correctos')");
		//////ftp
		db.execSQL("insert into configuracion values(19,'usuarioftp','usuarioftp')");		
		db.execSQL("insert into configuracion values(20,'passftp','passftp')");
		db.execSQL("insert into configuracion values(21,'urlftp','urlftp')");	
		db.execSQL("insert into configuracion values(22,'redonventas','si')");		
		////para ver cuanto es el banquero si es 1/75 o 1/80 etc.
		db.execSQL("insert into configuracion values(23,'monto_banquero','75')");
		db.execSQL("insert into configuracion values(24,'agrupa_nums','no')");
		db.execSQL("insert into configuracion values(25,'nom_cliente','contado')");
		db.execSQL("insert into configuracion values(26,'vende_pri_nums','no')");	
		db.execSQL("insert into configuracion values(29,'estado','activo')");
		
		//estos son de los tiempos
		db.execSQL("insert into tipossorteo(id,descripcion,retorno,retornosegundo,retornotercero) values(1,'Dia Orden',750,0,0)");
		db.execSQL("insert into tipossorteo(id,descripcion,retorno,retornosegundo,retornotercero) values(2,'Dia Desorden',100,0,0)");
		db.execSQL("insert into tipossorteo(id,descripcion,retorno,retornosegundo,retornotercero) values(3,'Dia Orden Desorden',500,25,0)");
		db.execSQL("insert into tipossorteo(id,descripcion,retorno,retornosegundo,retornotercero) values(4,'Dia Orden Últimos Dos',500,15,0)");
		db.execSQL("insert into tipossorteo(id,descripcion,retorno,retornosegundo,retornotercero) values(5,'Noche Orden',750,0,0)");
		db.execSQL("insert into tipossorteo(id,descripcion,retorno,retornosegundo,retornotercero) values(6,'Noche Desorden',100,0,0)");
		db.execSQL("insert into tipossorteo(id,descripcion,retorno,retornosegundo,retornotercero) values(7,'Noche Orden Desorden',500,25,0)");
		db.execSQL("insert into tipossorteo(id,descripcion,retorno,retornosegundo,retornotercero) values(8,'Noche Orden Últimos Dos',500,15,0)");

	}

	/**
	 * Called only when the constructor's version exceeds the one stored in the file; with the
	 * version fixed at 1, it does not run.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
