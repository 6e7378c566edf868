/*
 * Lists the records of the historico table for the user whose idusuario arrives in the launching
 * Intent, leaving out rows whose estadoEnvio is 1, as rows under a fixed header in a TableLayout.
 * onCreate and onResume both inflate the layout again and call inicializarEncuestas, so the table
 * is rebuilt from the database each time the screen comes back to the front. Each record becomes
 * one TableRow with a date, a name and a vertical stack of three status labels. A child activity
 * that returns result code 2 closes this screen as well.
 */
package es.zentevia.listadoE;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.ManejadorBdCodec;
import es.zentevia.menuppal.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ListadoUpload extends AppCompatActivity{
	String tag = ListadoUpload.class.getName(); 
	private ManejadorBd manejadorbd;
	/**
	 * Database name passed with version 1 to a new handler on every load.
	 */
	private static final String nombreBD="enquest";
	private SQLiteDatabase db;
	/**
	 * idr, idusu and uriServidor are copied from Intent extras of the same names in onCreate; only
	 * idusu feeds the query here.
	 */
	String idr;
	String idusu;
	String uriServidor;

	/**Al crear esta Activity */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bsalida);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.bsalida_titulo);
		Intent i = getIntent(); 
		idr=i.getStringExtra("idr");
		idusu=i.getStringExtra("idusu");
		uriServidor=i.getStringExtra("uriServidor");
		TextView t = (TextView) findViewById(R.id.txtEstudios);
		t.setText(R.string.bsalida_no_enviadas);
		inicializarEncuestas();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Inflating the layout again drops the rows and the visible "none pending" text from the
		// previous build; since onResume also runs right after onCreate, the table is built twice
		// on first launch and the second build wins.
		setContentView(R.layout.bsalida);
		TextView t = (TextView) findViewById(R.id.txtEstudios);
		t.setText(R.string.bsalida_no_enviadas);
		inicializarEncuestas();
	}
	
	/**Devuelve el resultado de la act. levantada */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);   
		// Any child that finishes with code 2 closes this screen too, whatever the request code.
		if(resultCode==2){
			finish();
		}
	}
	
	private void inicializarEncuestas() {		 
		Cursor c = null;
		// The specific SQLite exceptions extend SQLException, so they must be caught before it;
		// each closes the database through the handler, and only the last catch also closes the
		// cursor and checks that the handler exists, since a failure can come before it is
		// created.
		try {  	        
			TableLayout tabla=(TableLayout)findViewById(R.id.TableLayout1);   
			// Index 0 is the header row, which is kept; with 4 children, removeViews(1, 3) leaves
			// only the header.
			if(tabla.getChildCount()>1)
				tabla.removeViews(1,tabla.getChildCount()-1); // Se elimina todas la filas menos las cabecera
			manejadorbd=new ManejadorBdCodec(this, nombreBD, null, 1);
			db=manejadorbd.getReadableDatabase();
			String[] str = new String[1];  
			str[0] = idusu;  
			// idusu is bound to the ? placeholder; the column order here fixes the indexes 0 to 4
			// read below.
			c = db.rawQuery("select nombre, timestamp, estadoFoto, estadoES, estadoEnvio" +
					" from historico" +
					" where idusuario=? and estadoEnvio <> 1;", str);
			// moveToFirst returns false on an empty result, which takes the else branch instead of
			// the loop.
			boolean haytarea=c.moveToFirst();
			if(haytarea){
				do{						
					TableRow tr = new TableRow(this);	  		
					
					TextView fecha= new TextView(this);
					fecha.setTextAppearance(this, R.style.txtEntradaTabla);
					// The timestamp column is read as epoch milliseconds and formatted in the
					// device's default time zone, with a trailing blank as column spacing.
					Date d=new Date(c.getLong(1));
					SimpleDateFormat fe= new SimpleDateFormat("dd/MM/yy HH:mm:ss");
					fecha.setText(fe.format(d) +" "); //Formateo al formato de fecha castellano y agrego un blanco para separar las columnas
					 
					TextView nombre= new TextView(this);
					nombre.setTextAppearance(this, R.style.txtEntradaTabla);
					// A name equal to NO ENCONTRADO, in any letter case, is shown as a dash.
					if(c.getString(0).equalsIgnoreCase("NO ENCONTRADO"))
						nombre.setText("-");
					else
						nombre.setText(c.getString(0) + " ");
				
					LinearLayout estados = new LinearLayout(this);
					estados.setOrientation(LinearLayout.VERTICAL);		
					TextView es= new TextView(this);
					es.setText(c.getString(3)+" ");					
					// Only the exact text ES OK, in any letter case, gets the txtEstado style;
					// every other value, including an empty one, gets txtEstadoFalse.
					if (c.getString(3).equalsIgnoreCase("ES OK")) 
						es.setTextAppearance(this, R.style.txtEstado);
					else
						es.setTextAppearance(this, R.style.txtEstadoFalse);
					
					TextView foto= new TextView(this);
					foto.setText(c.getString(2)+ " ");
					if (c.getString(2).equalsIgnoreCase("Ticket OK"))
						foto.setTextAppearance(this, R.style.txtEstado);
					else
						foto.setTextAppearance(this,R.style.txtEstadoFalse);
					
					TextView enviada= new TextView(this);
					// estadoEnvio is parsed as an integer: 0 shows No enviada and any other number
					// shows Enviada; non-numeric text throws NumberFormatException, which the
					// final catch takes, so no further rows are added.
					if (Integer.parseInt(c.getString(4))==0) 
						enviada.setText("No enviada " );
				    else	                               
				    	enviada.setText( "Enviada");
					// The style is chosen by comparing the raw column text with Enviada,
					// separately from the label chosen above.
					if (c.getString(4).equalsIgnoreCase("Enviada"))
						enviada.setTextAppearance(this, R.style.txtEstado);
					else
						enviada.setTextAppearance(this,R.style.txtEstadoFalse);
					
					tr.addView(fecha);
					tr.addView(nombre);		
					estados.addView(es);
					estados.addView(foto);
					estados.addView(enviada);
					tr.addView(estados);			
					tabla.addView(tr);
				}while(c.moveToNext());
			}
			else
			{ 
				// Shown only when the query returned no rows.
				TextView txt_enviadas=(TextView)this.findViewById(R.id.txt_enviadas);
				txt_enviadas.setVisibility(View.VISIBLE);
			}
			//Se cierra el cursor y la bd
			c.close();
			manejadorbd.cerrarBasedatos(db);	        
		}
		catch(SQLiteFullException  e){Log.d(tag, "Bd llena,"+e); manejadorbd.cerrarBasedatos(db);} 
		  catch(SQLiteDiskIOException e){Log.d(tag, "Error acceso I/O a bd,"+e); manejadorbd.cerrarBasedatos(db);}  
		  catch (SQLiteConstraintException e) {Log.d(tag, "Error constraint en bd,"+e); manejadorbd.cerrarBasedatos(db);}  
		  catch (SQLiteDatabaseCorruptException e) {Log.d(tag, "Bd corupta,"+e); manejadorbd.cerrarBasedatos(db);}  
		  catch (SQLException e) {Log.d(tag, "Error bd generico,"+e); manejadorbd.cerrarBasedatos(db);}
		  catch (Exception e) { Log.e("BACKGROUND_PROC", e.toString()); if (c != null) c.close(); if (manejadorbd != null) manejadorbd.cerrarBasedatos(db); }  	
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(tag, "onOptionsItemSelected:"+item.getItemId());	
		switch(item.getItemId()){
		    //Boton home de la barra de accion
		    case  android.R.id.home:
		    	Log.d(tag, "onOptionsItemSelected:Home");	
		    	onBackPressed();
		    	break;    
		}	        
	    return super.onOptionsItemSelected(item);
	}
	
	
	
	
}
