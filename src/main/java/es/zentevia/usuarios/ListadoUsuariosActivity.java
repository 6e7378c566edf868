/*
 * Shows the community users of one survey and planning, both taken from the intent extras, with
 * how many questionnaires each has answered. When the network is available, ObtenerUsuarios
 * fetches users from the server and inserts or updates them in SQLite. onPostExecute then reloads
 * them from the database and calls setDatos. Offline, or on a later resume when rows exist, the
 * list is read straight from the database. setDatos adds a count from the user's params to a count
 * of local cuestionario rows, then attaches RowAdapter. Every database access builds a new
 * ManejadorBd and closes the connection right after.
 */
package es.zentevia.usuarios;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.UsuarioComunidadAccesoBD;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.UsuarioComunidad;
import es.zentevia.horario.HorarioActivity;
import es.zentevia.pasarela.Parser_Usuario_Comunidad;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.Utilidades;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Listado de los usuarios de la comunidad de una encuesta y planificación,
 * con el número de cuestionarios contestados por cada uno.
 */

public class ListadoUsuariosActivity extends ListActivity {
	/**
	 * Database name passed to every ManejadorBd created here, both in setManejador and in the
	 * background task.
	 */
	protected static final String nombreBD = "enquest";
	private static String tag = "es.zentevia.usuarios.ListadoUsuariosActivity";
	protected Context context=this;
	private RowAdapter adapter;
	protected ManejadorBd manejadorbd;
	private UsuarioComunidadAccesoBD  usuarioComBD=new UsuarioComunidadAccesoBD();
	protected SQLiteDatabase db;
	private Utilidades ut=new Utilidades();
	protected String id_usuario;
	protected String id_usuario_remoto;
	protected String uriServidor;
	protected String tipo_usuario;
	protected String id_encuesta;
	protected String id_planificacion;
	protected LogWriting lw;
	/**
	 * Current list shown on screen; each reload replaces it, and onListItemClick indexes it by
	 * position, so it must be the same list handed to the adapter.
	 */
	private List<UsuarioComunidad> usuarios=new ArrayList<UsuarioComunidad>();
	/**
	 * Comes from the "opcion" extra, defaulting to 1; it selects which extras a tap sends and
	 * where setDatos reads each user's params.
	 */
	protected int opcion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usuarios_com);
		
		lw=new LogWriting(getApplicationContext());
		
		// Mostramos el botón de navegación.
		setupActionBar();
		//Recuperamos los parámetros enviados
		id_usuario=getIntent().getStringExtra("idusu");
		id_usuario_remoto=getIntent().getStringExtra("idusuremoto");
		uriServidor=getIntent().getStringExtra("uriServidor");
		tipo_usuario=getIntent().getStringExtra("tipousuario");
		id_encuesta=getIntent().getStringExtra("ider");
		id_planificacion=getIntent().getStringExtra("idpubr");
		opcion=getIntent().getIntExtra("opcion", 1);
		
		Log.d(tag, "Usuarios BD: "+ usuarios.size());
		// Online, the screen is filled in onPostExecute after the server data is stored; offline,
		// only stored rows are shown, and the list stays empty if none match this survey and
		// planning.
		if(ut.isNetworkAvailable(getApplicationContext())){
			// Asignamos los datos al adaptador por medio de un thread asíncrono
			new ObtenerUsuarios().execute();
		}else{
			//Recuperar usuarios de la base de datos.
			this.setManejador();
			this.db=manejadorbd.getReadableDatabase();
			
			usuarios=usuarioComBD.getAllUsuariosComunidad(db,id_encuesta,id_planificacion);
			manejadorbd.cerrarBasedatos(db);
			if(usuarios.size()>0){
				this.setDatos(usuarios);
			}
				
			}
			
	}
	
	/**
	 * Stays true until the first onResume finishes; onResume runs right after onCreate, so this
	 * skips a load that would repeat the one onCreate just started.
	 */
	private boolean primera=true;
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(tag,"onResume");
		if(!primera){
		
			setManejador();
			db=manejadorbd.getReadableDatabase();
			usuarios=usuarioComBD.getAllUsuariosComunidad(db, id_encuesta,id_planificacion);
			manejadorbd.cerrarBasedatos(db);
			
			
			Log.d(tag, "Usuarios BD: "+ usuarios.size());
			
			// On later resumes, stored rows take precedence; the server is asked only when none
			// are stored, and a toast reports that no connection is possible otherwise.
			if(usuarios.size()>0){
				this.setDatos(usuarios);
			}else{
					if(ut.isNetworkAvailable(getApplicationContext()))
						new ObtenerUsuarios().execute();
					else
						Toast.makeText(getApplicationContext(), getResources().getText(R.string.popup_imposible_conexion),Toast.LENGTH_LONG).show();
			}
		}
		primera=false;
	}

	

	/**
	 * Setup de la ActionBar.
	 */
	private void setupActionBar() {
		// getActionBar is only available from Honeycomb on, so older devices keep the default
		// title bar without the up button.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle( getString( R.string.menu_ctx_usuarios));
			
		}
	}

	@Override
	protected void onListItemClick(ListView listview, View view, int position,
			long id) {
		super.onListItemClick(listview, view, position, id);
		
		// The position indexes usuarios directly, which holds because setDatos built the adapter
		// over this same list.
		UsuarioComunidad usu=usuarios.get(position);
		// With opcion 1 the chosen user's remote id is sent as idusuariosuplantado; otherwise
		// momentohumedo=1 is sent instead. Both branches pass the user's params.
		if(opcion==1){
			Intent iform=new Intent(this,HorarioActivity.class);
			iform.putExtra("idusu", id_usuario);
			iform.putExtra("uriServidor", uriServidor);
			iform.putExtra("idusuariosuplantado", Integer.toString(usu.getIdremoto()));
			iform.putExtra("paramsusu", usu.getParams());
			startActivity(iform);
		}else{
			Intent iform=new Intent(this,HorarioActivity.class);
			iform.putExtra("idusu", id_usuario);
			iform.putExtra("uriServidor", uriServidor);
			iform.putExtra("paramsusu", usu.getParams());
			iform.putExtra("momentohumedo", 1);
			startActivity(iform);
		}
		
		Toast.makeText(this,usu.getNombre()+" seleccionado",Toast.LENGTH_LONG).show();
	}

	
	/** asignamos el adaptador al ListActivity  **/
	public  void setDatos(List<UsuarioComunidad> usuarios){
		// Asignamos datos
		
		if (usuarios != null ) {
			
			//cálculamos las actividades realizadas.
			for (int i = 0; i < usuarios.size(); i++) {
				UsuarioComunidad usu=usuarios.get(i);
				Log.d(tag, "Usuarios "+usu.toString());
				// The first part of the count is the number of ';'-separated params segments
				// containing "res"; for example, "a=1;res1=x;res2=y" gives 2.
				if(opcion==1){
					int contres=0;
					String[] aux=usu.getParams().split("\\;");
					for (int j=0;j<aux.length;j++)
						if(aux[j].contains("res"))
							contres++;
					//contamos los realizados desde el dispositivo.
					this.setManejador();
					this.db=manejadorbd.getReadableDatabase();
					// This counts local questionnaires whose params hold usuariosuplantado=<id>
					// followed by a non-digit or at the very end. The two patterns keep id 12 from
					// also matching usuariosuplantado=120.
					int contgui=new AccesoBD().listarEntero(db, null, "select count(id) from cuestionario where (params glob '*usuariosuplantado="+usu.getIdremoto()+"[^0-9]*' or params glob '*usuariosuplantado="+usu.getIdremoto()+"')");
					 
					manejadorbd.cerrarBasedatos(db);
		
					int conta=contres+contgui;
					// Only a total of exactly 48 marks the user complete, which turns the row
					// green in getView.
					if(conta==48){
						usu.setCompleto(1);
					}
					usu.setContestadas(conta);
		
				}else{
					this.setManejador();
					this.db=manejadorbd.getReadableDatabase();
					// Otherwise, params come from the stored row matched by remote id, survey and
					// planning. If no row is found, the user keeps its existing counts and
					// completeness.
					UsuarioComunidad u=new UsuarioComunidadAccesoBD().getUsuarioComunidadByNoId(db, usu.getIdremoto(), usu.getIder(), usu.getIdpuber());
					manejadorbd.cerrarBasedatos(db);
					
					if(u!=null){
						int contres=0;
						String[] aux=u.getParams().split("\\;");
						for (int j=0;j<aux.length;j++)
							if(aux[j].contains("res"))
								contres++;
						//contamos los realizados desde el dispositivo.
						this.setManejador();
						this.db=manejadorbd.getReadableDatabase();
						int contgui=new AccesoBD().listarEntero(db, null, "select count(id) from cuestionario where (params glob '*usuariosuplantado="+usu.getIdremoto()+"[^0-9]*' or params glob '*usuariosuplantado="+usu.getIdremoto()+"')");
						 
						manejadorbd.cerrarBasedatos(db);
			
						int conta=contres+contgui;
						if(conta==48){
							usu.setCompleto(1);
						}
						usu.setContestadas(conta);
					
					}
				}
			}
			//Adaptador
			adapter=new RowAdapter(this,usuarios);
			setListAdapter(adapter);
		}
		
	}
	
	
		protected void setManejador(){
			// Creates a fresh helper at version 1 on each call; callers open a database from it
			// and close it immediately after use.
			manejadorbd = new ManejadorBd(this, nombreBD,null, 1);
		}	
	
	
	/** Menú de opciones  **/
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Use MenuInflater to inflate the menu view from xml
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menuactualizar, menu);
	    // Return true so that the menu pop up is opened
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Capturar el elemento pulsado del menú de opciones.
		int id = item.getItemId();
	    // The up arrow in the action bar simply closes this activity.
	    if (id == android.R.id.home) {
	    	this.finish();
	        return true;
	    }else if(id == R.id.actualizarmenuboton){
	    	try{
	    		if(ut.isNetworkAvailable(getApplicationContext()))
	    			new ObtenerUsuarios().execute();
	    		else
	    			Toast.makeText(getApplicationContext(), getResources().getText(R.string.popup_imposible_conexion),Toast.LENGTH_LONG).show();
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	
	
	
	
	/** AsyncTask.  **/
	private class ObtenerUsuarios extends AsyncTask<String, Void, Integer> {
		ProgressDialog pDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage( getResources().getString(R.string.obteniendo_datos));
			pDialog.setCancelable(true);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.show();
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			ManejadorBd manejador = new ManejadorBd(ListadoUsuariosActivity.this, nombreBD,null, 1);
			// One writable connection serves the whole task and is closed in finally, whether the
			// task succeeds or fails.
			SQLiteDatabase bd=manejador.getWritableDatabase();
			
			try {
				Parser_Usuario_Comunidad parser=new Parser_Usuario_Comunidad(getApplicationContext());
				List<UsuarioComunidad> lista=parser.parser_usuarios_comunidad(uriServidor, id_usuario_remoto,tipo_usuario,id_encuesta,id_planificacion);
				if(lista!=null){
						for (UsuarioComunidad usuario : lista) {
							// Server rows are tagged with this screen's survey and planning ids; a
							// non-numeric extra makes parseInt throw, which the catch blocks below
							// turn into -1.
							usuario.setIder(Integer.parseInt(id_encuesta));
							usuario.setIdpuber(Integer.parseInt(id_planificacion));
							
							UsuarioComunidad usux=usuarioComBD.getUsuarioComunidadById(bd, usuario.getIdremoto(),usuario.getIder(), usuario.getIdpuber());
							Log.d(tag, "UsuarioComunidad "+usux);
							// Rows are matched by remote id, survey and planning: unknown users
							// are inserted (-1 means the insert failed), and known ones keep their
							// local id and are updated.
							if(usux==null){
								int cod=(int)usuarioComBD.insertarUsuarioComunidad(bd, usuario.getId(), usuario.getIdremoto(),usuario.getLogin() ,usuario.getNombre() , usuario.getParams(), usuario.getIder(), usuario.getIdpuber());
								if(cod!=-1)
									Log.d(tag, "Usu: "+usuario.getId()+" insertado.");
							}
							else{
								usuario.setId(usux.getId());
								int cod=(int)usuarioComBD.updateUsuarioComunidad(bd, usuario.getId(), usuario.getIdremoto(),usuario.getLogin() ,usuario.getNombre() , usuario.getParams(), usuario.getIder(), usuario.getIdpuber());
								if(cod!=0)
									Log.d(tag, "Usu: "+usuario.getId()+" actualizado.");
							}
						}
					}
			} catch (ParserConfigurationException e) {
				lw.writeExceptionLog(tag+":ObtenerUsuarios:",e);
				e.printStackTrace();
				// Every failure path returns -1, yet onPostExecute ignores the code and still
				// reloads and shows whatever is stored.
				return -1;
			} catch (SAXException e) {
				lw.writeExceptionLog(tag+":ObtenerUsuarios:",e);
				e.printStackTrace();
				return -1;
			} catch (Exception e) {
				lw.writeExceptionLog(tag+":ObtenerUsuarios:",e);
				e.printStackTrace();
				return -1;
			} finally {
				manejador.cerrarBasedatos(bd);
			}
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer codresult){
			super.onPostExecute(codresult);
			
			// The dialog is dismissed and cleared so that a repeated call cannot dismiss it twice.
			if (this.pDialog != null) {
				this.pDialog.dismiss();
				this.pDialog = null;
			}
			setManejador();
			db=manejadorbd.getReadableDatabase();
			usuarios=usuarioComBD.getAllUsuariosComunidad(db,id_encuesta,id_planificacion);
			manejadorbd.cerrarBasedatos(db);
			// An empty reload keeps the previous list and adapter on screen.
			if(usuarios.size()>0){
				setDatos(usuarios);
			}
			
				
		}
	}	
	
	/**
     * Adaptador de List
     */
    public class RowAdapter extends BaseAdapter 
    { 

        private List<UsuarioComunidad> elements; 
        
        public RowAdapter(Context ctx,  List<UsuarioComunidad> elements) 
        { 
        	this.elements = elements; 
        } 
        @Override 
        public int getCount() { 
            return this.elements.size(); 
        } 
        @Override 
        public UsuarioComunidad getItem(int position) {
            return this.elements.get(position); 
        } 
        @Override 
        public long getItemId(int position) { 
            // The row position doubles as the item id; no database id is used.
            return position; 
        } 

        
        @Override 
        public View getView(final int position, View convertView, ViewGroup parent) 
        { 
        		View v=convertView;
        		UsuarioComunidad usuario=this.elements.get(position);
        		
        		try{
        	            // A recycled convertView is reused, and a row is inflated only when none
        	            // is supplied.
        	            if (v == null) { 
        	                LayoutInflater inflater = getLayoutInflater(); 
        	                v = inflater.inflate(R.layout.fila_simple, parent, false); 
        	            } 

        	            // The colour is set in both branches because recycled rows would otherwise
        	            // keep the previous user's background.
        	            if(usuario.getCompleto()==1){
        	            	v.setBackgroundColor(context.getResources().getColor(R.color.green_soft));
        	            }else{
        	            	v.setBackgroundColor(context.getResources().getColor(R.color.red_soft));
        	            }
        	            ((TextView)v.findViewById(R.id.nombre)).setText(usuario.getNombre()); 
        	            ((TextView)v.findViewById(R.id.contador)).setText(usuario.getContestadas()+" de 48");
        		}catch (Exception e) {
        			e.printStackTrace();
				} 
            return v; 
        } 
    } 
}
