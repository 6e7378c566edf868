/*
 * Shows every row of the usuario table in a ListView through an ArrayAdapter subclass and lets the
 * user change or remove the active account. Tapping a row clears activo on all users, sets it to 1
 * on the tapped one and closes the screen. Each row carries a delete icon that opens a
 * confirmation dialog; confirming deletes that user through the handler and closes the screen. A
 * menu item opens LoginPrincipal to add a user, and every database access first builds a fresh
 * handler through setManejador, sharing the db field.
 */
package es.zentevia.listadoE;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.LoginPrincipal;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Usuario;

import java.util.ArrayList;

public class ListadoUsuarios extends AppCompatActivity{
	String tag = ListadoUsuarios.class.getName(); 
	/**
	 * Replaced by setManejador before each database access; db holds whichever database that
	 * handler last opened.
	 */
	private ManejadorBd manejadorbd;
	private static final String nombreBD="enquest";
	private SQLiteDatabase db;
	
	/**
	 * Starts as the empty list the adapter is built on; inicializarUsuarios replaces it with a new
	 * list when the table has rows.
	 */
	private ArrayList<Usuario> usuarios = null;
	private IconListViewAdapter m_adapter; 
	private ListView lista;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view);
		lista= (ListView)findViewById(R.id.listaUsu);
		ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayShowHomeEnabled(true);
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setTitle(R.string.menu_ctx_usuarios);
    	TextView t = (TextView) findViewById(R.id.txtEstudios);
		t.setText(R.string.txt_usuarios);
									
		usuarios = new ArrayList<Usuario>();	   
		m_adapter = new IconListViewAdapter(this,
				R.layout.icon_row, // Estilo de la fila
				usuarios); // Lista de usuarios a mostrar
		// Asignar el adapter al ListView
	  	lista.setAdapter(m_adapter);
		// The first update has no where clause, so it sets activo to 0 on every user; the second
		// then sets 1 on the tapped id only, leaving at most one active user. The id is joined
		// into the where text. A SQLException is only logged, and the database is closed and the
		// screen finished either way.
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int posicion, long id) {
				setManejador();
       			db=manejadorbd.getWritableDatabase();
        		ContentValues values;
        		try{
	        		//Activar usuario
	        		values = new ContentValues();
					values.put("activo",0);
					db.update("usuario", values, null, null);
	        		Usuario u = (Usuario)parent.getItemAtPosition(posicion); //Usuario seleccionado					
	        		u.setActivo(1);
	        		values = new ContentValues();
					values.put("activo",1);
					db.update("usuario", values, "id="+u.getId(), null);
        		}catch(SQLException e){
        			Log.e(tag,e.toString());
        		}
        		
        		manejadorbd.cerrarBasedatos(db);
        		finish();
			}	   
		});
		inicializarUsuarios();
	}
	
	/**
	 * Builds a new handler on the enquest database, version 1, each time it is called.
	 */
	protected void setManejador(){
		manejadorbd=new ManejadorBd(this, nombreBD, null, 1);
	}

	/**Se ejecuta cuando termina la actividad que acaba de llamar con "startActivityForResult" */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child that returns code 2 closes this screen, whatever the request code.
		if(resultCode==2){
			finish();
		}
	}
	
	private void inicializarUsuarios() { 
		Cursor c = null;
		// The SQLite catches come before SQLException because they extend it; each closes the
		// database, and only the final catch also closes the cursor.
		try {  	
			setManejador();  
			db=manejadorbd.getReadableDatabase();
			//Obtenemos todas los usuarios
			c = db.rawQuery("select id,idr,login,pass,activo,url from usuario order by id;", null);
			boolean haytarea = c.moveToFirst();
			if(haytarea){
				// When there are no rows this is skipped, so usuarios stays the adapter's own
				// empty list and the copy below adds nothing.
				usuarios = new ArrayList<Usuario>();
				Usuario u;
				do {
					u = new Usuario();
					u.setId(c.getInt(0));
					u.setIdr(c.getInt(1));
					u.setLogin(c.getString(2));
					u.setPass(c.getString(3));
					u.setActivo(c.getInt(4));
					u.setUrl(c.getString(5));
					usuarios.add(u);									
				} while (c.moveToNext());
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
		  catch (Exception e) { Log.e("BACKGROUND_PROC", e.getMessage()); if (c != null) c.close(); manejadorbd.cerrarBasedatos(db); }
	 	// Each loaded user is appended with add, which puts it into the list the adapter was built
	 	// with; getView reads that same list through items.
	 	if (usuarios != null && usuarios.size() > 0){
	  		for (int i = 0; i < usuarios.size(); i++){
	  			m_adapter.add(usuarios.get(i));
	  		} 	   
		}
		m_adapter.notifyDataSetChanged(); 
	 }
	
	/**
	 * Inner non-static class, so it reaches the activity's services, setManejador and finish.
	 */
	public class IconListViewAdapter extends ArrayAdapter<Usuario>  { 
		 private ArrayList<Usuario> items;
	 
	 /**
	  * The list is kept so getView can fetch the user by row position.
	  */
	 public IconListViewAdapter(Context context,int textViewResourceId, ArrayList<Usuario> items) {
	  super(context, textViewResourceId, items);
	  this.items = items;
	 }
	 
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {      
	  View v = convertView;       //Ponemos nuestra vista personalizada
	  // Only a view that is not being reused is inflated; a reused view keeps its children, so the
	  // delete icon added earlier is found by its tag and replaced.
	  if (v == null) {          //Si no hay una vista que "reciclar"
	   LayoutInflater vi = (LayoutInflater) getSystemService(
	     Context.LAYOUT_INFLATER_SERVICE);
	   v = vi.inflate(R.layout.icon_row_user, parent, false);  
	  }
	  //Rellenamos con los datos del usuario
	  Usuario u = items.get(position);   
	  if (u != null) {   
	   //Sacamos el texto y el icono de la fila
	   TextView topText = (TextView) v.findViewById(R.id.row_toptext_user);   
	   ImageView icon = (ImageView) v.findViewById(R.id.icon_user);  
	 
	   if (icon != null) {
		   // A coloured icon marks the user whose activo is 1, and a grey one marks all others.
		   if(u.getActivo()==1)//Usuario Activo
			   icon.setImageResource(R.drawable.user);   
		   else
			   icon.setImageResource(R.drawable.user_bn);
		   /* Centrar el titulo */
		   RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// New layout params replace the title's XML params on every call, placing it to the
			// right of the icon.
			params.addRule(RelativeLayout.RIGHT_OF, icon.getId());
			params.addRule(RelativeLayout.LEFT_OF,topText.getId());
			topText.setLayoutParams(params);
			
			/** Layout de la fila donde se anade el icono de borrado*/
            RelativeLayout mainLayout = (RelativeLayout) v.findViewById(R.id.icon_row_user_layout);

            /** Borrar Usuario*/
            RelativeLayout.LayoutParams params_txt = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params_txt.addRule(RelativeLayout.RIGHT_OF, topText.getId());
            View imgAnterior = mainLayout.findViewWithTag("icono_borrar_usuario");
            if (imgAnterior != null) {
                mainLayout.removeView(imgAnterior);
            }
            ImageView img = new ImageView(ListadoUsuarios.this);
            img.setTag("icono_borrar_usuario");
            img.setBackgroundResource(R.drawable.eliminar);
            img.setLayoutParams(params_txt);
            img.setClickable(true);
            // The confirmation dialog is not cancelable, so only its two buttons close it.
            img.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					//Popup borrar usuario
					final AlertDialog alert = new AlertDialog.Builder(ListadoUsuarios.this).create();
					LayoutInflater inflater=ListadoUsuarios.this.getLayoutInflater();
            		// v is reassigned to the inflated popup, so the view lookups below search the
            		// dialog, not the clicked icon.
            		v = inflater.inflate(R.layout.popuptxtencuesta,null);
            		alert.setView(v);
            		alert.setInverseBackgroundForced(true);
            		alert.setIcon(R.drawable.icon);
            		alert.setTitle(ListadoUsuarios.this.getText(R.string.app_name));
            		alert.setCancelable(false);
            		TextView log = (TextView) v.findViewById(R.id.TextView01);
            		log.setText(ListadoUsuarios.this.getText(R.string.popup_cambiar_usr));
            		Button enviar=(Button) v.findViewById(R.id.Button01); //Boton confirmar
            		enviar.setText(ListadoUsuarios.this.getText(R.string.btn_si));
            		enviar.setOnClickListener(new View.OnClickListener()
            		{      			
            			@Override
            			public void onClick(View v) {
            				// u is the user of the row whose icon was built, captured when getView
            				// ran; after deleting, the activity finishes instead of refreshing the
            				// list.
            				setManejador(); //Creamos manejador de la bd
		        			db=manejadorbd.getWritableDatabase();
		        			manejadorbd.borrarUsuario(db,u.getId());
		        			manejadorbd.cerrarBasedatos(db);
		        			finish();						
            			}
            		});
            		Button cancelar=(Button) v.findViewById(R.id.Button02); 
            		cancelar.setText(ListadoUsuarios.this.getText(R.string.btn_no));
            		// The second button is made visible, so the shared popup layout shows both a
            		// yes and a no choice here.
            		cancelar.setVisibility(View.VISIBLE);
            		cancelar.setOnClickListener(new View.OnClickListener()
            		{      			
            			@Override
            			public void onClick(View v) {
            				alert.cancel();						
            			}
            		});
            		alert.show(); 
				}
            });
            mainLayout.addView(img); 
	   }
	   // The title is the correo text followed by the login and a line break.
	   if (topText != null) {
		    topText.setText(ListadoUsuarios.this.getText(R.string.correo) + u.getLogin() +"\n");
	   }   
	  }   
	  return v;  
	 }
	}  
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**Creacion del menu, se llama esta funcion la primera vez que abrimos el menu, o si borramos las opciones con "menu.clear" */
	@Override
	public boolean onCreateOptionsMenu(Menu  menu) {
		// Clearing first means a repeated call rebuilds the menu rather than duplicating its
		// items.
		menu.clear();  
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.usuarios, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**Captura de la seleccion de los item del menu. Al apretar un item del menu se ejecuta esta funcion */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			onBackPressed();
		}
		else if(item.getItemId() == R.id.add_usuario){
			//Se abre el login para anadir un usuario
			Intent i=new Intent(this, LoginPrincipal.class);
			// The add_usuario flag is passed to LoginPrincipal, and this screen is finished, so
			// going back does not return to the old list.
			i.putExtra("add_usuario", true);
			startActivity(i);
			finish();
		}        
	    return super.onOptionsItemSelected(item);
	}

	
}
