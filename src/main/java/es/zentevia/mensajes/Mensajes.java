/*
 * Shows the locally stored messages in an expandable list and syncs them with the server each time
 * the activity resumes. onResume rebuilds the layout and runs MensajesAsync. That task shows a
 * loading dialog, reads the active user from the database, downloads and inserts new messages when
 * the network is up, and moves the "timestampMsj" watermark forward. It then reloads mensajes from
 * the database and stores the unread count as "badge". onPostExecute passes the result to
 * mostrarMensajes, which builds MyExpandableListAdapter from mensajes. Expanding an unread group
 * marks it read, and the delete icon removes a message after confirmation; the empty protected
 * hooks let subclasses change fonts, pre-features and the back target.
 */
package es.zentevia.mensajes;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.enquestaudit.LoginPrincipal;
import es.zentevia.enquestaudit.R;
import es.zentevia.pasarela.Parser_Pasarela;
import es.zentevia.utilidades.SafeURLSpan;
import es.zentevia.utilidades.Utilidades;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Mensajes extends AppCompatActivity {
	private ExpandableListAdapter mAdapter;
	/**
	 * Filled by doInBackground from the active row of the usuario table; idr or idgfk becomes the
	 * key sent to the server, and idusu is passed to each inserted message.
	 */
	private int idr,idgfk,idusu;
	/**
	 * Ordered newest first by inicializarMensajes; its indexes must match the adapter's group
	 * positions, because the expand listener, getGroupId and getGroupView all index into it by
	 * position.
	 */
	private ArrayList<Mensaje> mensajes;
	/**
	 * manejadorbd and db are replaced by each database step, which opens its own handle, uses it
	 * and closes it before the next step.
	 */
	private ManejadorBd manejadorbd;
	String tag=Mensajes.class.getName();
	private static final String nombreBD = "enquest";
	private SQLiteDatabase db;
	/**
	 * timestamp starts as an intent extra, is then replaced by the stored "timestampMsj" watermark
	 * in doInBackground, and advances to the newest inserted message date.
	 */
	private String timestamp,tipousuario,uriServidor;
	public void onCreate(android.os.Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		setPreFeatures();
		timestamp=getIntent().getStringExtra("timestamp");
		uriServidor=getApplicationContext().getString(R.string.Servidor);
		// finish() only asks the system to close the activity, so the log line below still runs in
		// that case.
		if(getIntent().getBooleanExtra("fromNotification", false) && EnquestSurvey.actualizando)
			finish();

		Log.d(tag,"onCreate timestamp:"+timestamp);
	}
	
	protected void setActionbar(){
		ActionBar actionBar= getSupportActionBar();
		actionBar.setTitle(R.string.msj_title);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);		
	}
	
	protected void setContentView() {
		Log.d(tag,"MsjENQUEST");
		setContentView(R.layout.mensajes);
	}

	protected void setManejador(){
		// Each call builds a new helper with database version 1, so callers always get a fresh
		// instance before opening db.
		manejadorbd = new ManejadorBd(Mensajes.this,nombreBD,null,1); //  1 (versionBd)
	}


	public void onResume() {
		super.onResume();
		// Layout and action bar are set on every resume rather than in onCreate, so each return to
		// the screen starts from a fresh view that the task then fills.
		setContentView();
		setActionbar();
		// A new task is created on each resume because an AsyncTask instance can be executed only
		// once.
		MensajesAsync mensajesAsync = new MensajesAsync();

		mensajesAsync.execute();
	}

	// Called when the loading task finishes. The list is built only when the task returns 1.
	private void mostrarMensajes(Integer mensajesDownload) {
		{
			if(mensajesDownload!=null && mensajesDownload==1)
			{
				ExpandableListView listaMensajes = (ExpandableListView) findViewById(R.id.expandableListView);
				mAdapter = new MyExpandableListAdapter();
				// Must run after mAdapter is assigned, since it casts mAdapter, and before
				// setAdapter, so groups is not null when the list first asks for getGroupCount.
				rellenarMyExpandableListAdapter();
				listaMensajes.setAdapter(mAdapter);
				listaMensajes.setGroupIndicator(null);//quita el icono por defecto de expansion
				listaMensajes.setScrollContainer(true);
				listaMensajes.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

				//Cuando hago click en un grupo( pongo el mensaje como leido)
				listaMensajes.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					// position is the group position, which equals the index in mensajes because
					// rellenarMyExpandableListAdapter builds the groups in the same order.
					public void onGroupExpand(int position) {
						Mensaje mensaje;
						try{
							mensaje=mensajes.get(position);
							// Only unread messages (estado 0) touch the database and the badge, so
							// expanding an already read message again changes nothing.
							if(mensaje.getEstado()==0){//lo marco leido y actualizo bd
								setManejador();
								db = manejadorbd.getWritableDatabase();

								manejadorbd.updateEstadoMsj(db, mensaje.getId());
								// Updating the in-memory estado lets getGroupView draw the group
								// as read on its next redraw without reloading from the database.
								mensaje.setEstado(1);
								manejadorbd.cerrarBasedatos(db);
								//Obtengo el valor del badge actual y lo decremento
								SharedPreferences preferencias=getSharedPreferences("configuracion", Context.MODE_PRIVATE);
								String badge=preferencias.getString("badge", "0");
								// The badge is stored as a string and only decremented when
								// nonzero, so this path never takes it below zero; for example "3"
								// becomes "2" and "0" stays "0".
								if(Integer.parseInt(badge)!=0){
									SharedPreferences.Editor editor=preferencias.edit();
									editor.putString("badge",Integer.toString(Integer.parseInt(badge)-1));
									editor.commit();
								}
							}
						}catch(android.database.sqlite.SQLiteFullException e){Log.d(tag,"Bd llena,"+e);
						manejadorbd.cerrarBasedatos(db);}
						catch(android.database.sqlite.SQLiteDiskIOException e){Log.d(tag,"Error acceso I/O a bd,"+e);
						manejadorbd.cerrarBasedatos(db);}
						catch(android.database.sqlite.SQLiteConstraintException e){Log.d(tag,"Error constraint en bd,"+e);
						manejadorbd.cerrarBasedatos(db);}
						catch(android.database.sqlite.SQLiteDatabaseCorruptException e){Log.d(tag,"Bd corupta,"+e);
						manejadorbd.cerrarBasedatos(db);}
						catch(SQLException e){Log.d(tag,"Error bd generico,"+e);
						manejadorbd.cerrarBasedatos(db);}
						catch(java.lang.Exception e){Log.e("BACKGROUND_PROC", e.getMessage());}
					}
				});
			}
		}
	}

	/**
	 * Counts unread messages and returns the count as a string; it returns "0" if the query yields
	 * no row, and count(id) returns a single row, so the loop runs once.
	 */
	private String getMensajesNoLeidos(){
		String mensajesNoLeidos = "0";
		manejadorbd=new ManejadorBd(this,nombreBD,null,1);
		db = manejadorbd.getReadableDatabase();
		Cursor c = db.rawQuery("select count(id) from mensaje where estado=0;", null);    
		//Nos aseguramos de que existe al menos un registro
		if (c.moveToFirst()) {
			//Recorremos el cursor hasta que no haya más registros
			do {
				mensajesNoLeidos = c.getString(0);
			} while(c.moveToNext());
			c.close();
		}
		manejadorbd.cerrarBasedatos(db);
		return mensajesNoLeidos;
	}
	
	/**
	 * Rebuilds mensajes from the database on every call; if a caught exception interrupts the
	 * read, mensajes keeps only the rows added before it, possibly none.
	 */
	private void inicializarMensajes(){
		mensajes = new ArrayList<Mensaje>();
		try{
			setManejador();
			db = manejadorbd.getReadableDatabase();

			// The CAST makes the order numeric: for timestamps "999" and "1000", a descending text
			// order puts "999" first, whereas the numeric order puts "1000" first.
			Cursor c = db.rawQuery("select id,title,body,timestamp,estado from mensaje order by CAST(timestamp AS INTEGER) desc;", null);

			//Nos aseguramos de que existe al menos un registro
			if (c.moveToFirst()) {
				mensajes = new ArrayList<Mensaje>();
				//Recorremos el cursor hasta que no haya más registros
				do {
					Mensaje m=new Mensaje();
					m.setId(c.getInt(0));
					m.setTitle(c.getString(1));
					m.setBody(c.getString(2));
					m.setDate(c.getString(3));
					m.setEstado(c.getInt(4));

					mensajes.add(m);

				} while(c.moveToNext());
			}
			c.close();
			manejadorbd.cerrarBasedatos(db);
		}catch(android.database.sqlite.SQLiteFullException e){Log.d(tag,"Bd llena,"+e);
		manejadorbd.cerrarBasedatos(db);}
		catch(android.database.sqlite.SQLiteDiskIOException e){Log.d(tag,"Error acceso I/O a bd,"+e);
		manejadorbd.cerrarBasedatos(db);}
		catch(android.database.sqlite.SQLiteConstraintException e){Log.d(tag,"Error constraint en bd,"+e);
		manejadorbd.cerrarBasedatos(db);}
		catch(android.database.sqlite.SQLiteDatabaseCorruptException e){Log.d(tag,"Bd corupta,"+e);
		manejadorbd.cerrarBasedatos(db);}
		catch(SQLException e){Log.d(tag,"Error bd generico,"+e);
		manejadorbd.cerrarBasedatos(db);}
		catch(java.lang.Exception e){Log.e("BACKGROUND_PROC", e.getMessage());}
	}

	/**
	 * Builds two parallel arrays in mensajes order: group i holds the HTML title plus the
	 * formatted date, and children[i] holds a single body string.
	 */
	private void  rellenarMyExpandableListAdapter(){
		MyExpandableListAdapter mAdapterMyExpandable=((MyExpandableListAdapter)mAdapter);
		String[] groups=new String[mensajes.size()];
		String[][] children=new String[mensajes.size()][1];;
		int i=0;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
		for(Mensaje mensaje:mensajes){

			// The stored date is parsed as epoch milliseconds; a date that is not a number throws
			// NumberFormatException out of this method. The paragraph markup is rendered later by
			// Html.fromHtml in getGroupView.
			String s="<p align='left'>"+mensaje.getTitle()+"</p>" +sdf.format(new Date(Long.parseLong(mensaje.getDate())));  
			groups[i]=s;
			children[i][0]=mensaje.getBody();
			i++;
		}
		mAdapterMyExpandable.setGroups(groups);
		mAdapterMyExpandable.setChildren(children);
		mAdapterMyExpandable.notifyDataSetChanged();
	}
	
	/**
	 * Holds the arrays set by rellenarMyExpandableListAdapter, but getGroupView and getGroupId
	 * also read mensajes by position, so both sources must keep the same length and order.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter  {
		// children[i] contains the children (String[]) for groups[i].
		private String[] groups;
		private String[][] children;      

		//this debes ir en todos los adapatadores
		public Object getChild(int groupPosition, int childPosition) {
			return children[groupPosition][childPosition];
		}

		public long getChildId(int groupPosition, int childPosition)
		{
			// Each group has exactly one child, so the child position alone serves as its id.
			return childPosition;
		}

		public int getChildrenCount(int groupPosition)
		{
			int count=0;
			try{
				// If children is null or the position is out of range, the exception is swallowed
				// and the group reports zero children.
				count=children[groupPosition].length;
			}catch (Exception e){}
			return count;
		}

		public TextView getGenericView() {
			TextView textView = new TextView(Mensajes.this);
			return textView;
		}

		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {


			// A new TextView is built on each call; convertView is never reused.
			TextView textView = new TextView(Mensajes.this);
			textView.setTextColor(android.graphics.Color.BLACK);
			textView.setTextSize(15);
			// The body is parsed by SafeURLSpan.parseSafeHtml, Linkify then adds web, email, phone
			// and map links, and LinkMovementMethod makes those links respond to taps.
			textView.setText(SafeURLSpan.parseSafeHtml(getChild(groupPosition, childPosition).toString()));
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			setTypeface(textView);
			Linkify.addLinks(textView, Linkify.ALL);
			try {
				int dps = 5;
				final float scale = getResources().getDisplayMetrics().density;
				// 5 dp are converted to pixels by screen density; for example, at density 2.0 the
				// padding is 10 px.
				int padding_in_px = (int) (dps * scale);
				textView.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
			} catch (Exception e) {
				e.printStackTrace();
			}  
			return textView;
		}

		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		public int getGroupCount() {
			return groups.length;
		}

		public long getGroupId(int groupPosition) {
			// Uses the message's database id, which stays tied to the message after deletions
			// shift positions, consistent with hasStableIds returning true.
			return mensajes.get(groupPosition).getId();
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			// Layout parameters for the ExpandableListView
			final Mensaje msj=mensajes.get(groupPosition);
			LinearLayout.LayoutParams lpTitulo = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,0.1f);
			LinearLayout.LayoutParams lpIcono = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,0.9f);
			LinearLayout linearLayout = new LinearLayout(Mensajes.this);
			// Unread groups get the soft grey background with orange text. Read groups have no
			// background and use the soft grey as text colour. An expanded group gets the grey
			// background.
			if(msj.getEstado()==0)//No leido
				linearLayout.setBackgroundColor(getColorBackground());
			// Checked after the unread case, so an expanded group's grey replaces the soft grey of
			// an unread one.
			if(isExpanded)
				linearLayout.setBackgroundColor(getResources().getColor(R.color.grey));
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			try {
				int dps = 8;
				final float scale = getResources().getDisplayMetrics().density;
				// 8 dp at density 3.0 gives 24 px of padding around the row.
				int padding_in_px = (int) (dps * scale);
				linearLayout.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
			} catch (Exception e) {
				e.printStackTrace();
			}
			TextView textView = new TextView(Mensajes.this);

			// Orange is the default text colour; the next check overwrites it with soft grey for
			// read messages.
			textView.setTextColor(getColorText());
			if(msj.getEstado()!=0)//Leido
				textView.setTextColor(getColorBackground());
			textView.setTextSize(15);
			textView.setText(Html.fromHtml(getGroup(groupPosition).toString()));
			textView.setPadding(5, 0, 5, 0);
			setTypeface(textView);
			ImageView imageView = new ImageView(Mensajes.this);
			imageView.setBackgroundResource(R.drawable.ic_menu_delete);
			imageView.setClickable(true);
			// The delete icon opens a confirmation dialog built from the same popup layout used by
			// the loading dialog.
			imageView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					final AlertDialog alert = new AlertDialog.Builder(Mensajes.this).create();
					

					LayoutInflater inflater = getLayoutInflater();

					View dialoglayout = inflater.inflate(R.layout.popuptxtencuesta, null);

					alert.setView(dialoglayout);
					alert.setInverseBackgroundForced(true);

					alert.setIcon(R.drawable.icon);
					alert.setTitle(R.string.app_name);
					alert.setCancelable(false);

					TextView txt = (TextView)dialoglayout.findViewById(R.id.TextView01);
					txt.setText(getString(R.string.borrar_mensajes));
					android.widget.Button boton=(Button) dialoglayout.findViewById(R.id.Button01);
					boton.setText(getText(R.string.btn_si));
					boton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//Borrar mensaje de la base de datos y del ArrayList y rrefrescar
							setManejador();
							// msj was captured when this group view was built, so the delete
							// targets that message even if positions have shifted since then.
							db = manejadorbd.getWritableDatabase();
							Log.d(tag,"Borrar Mensaje:"+msj.getId());
							manejadorbd.borrarMensaje(db,msj.getId());
							manejadorbd.cerrarBasedatos(db);
							mensajes.remove(msj);
							// Rebuilding the arrays after removing msj keeps group i aligned with
							// mensajes index i, which getGroupView and getGroupId rely on.
							rellenarMyExpandableListAdapter();
							alert.cancel();
						}
					});
					android.widget.Button boton2=(Button) dialoglayout.findViewById(R.id.Button02);
					boton2.setText(getText(R.string.btn_no));
					boton2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alert.cancel();
						}
					});
					boton2.setVisibility(Button.VISIBLE);	
					setTypeFaceText(txt);
					setTypeFaceButton(boton);
					setTypeFaceAlertTittle(alert);
					alert.show(); 
				}
			});
			textView.setLayoutParams(lpTitulo);
			imageView.setLayoutParams(lpIcono);
			linearLayout.addView(textView);
			linearLayout.addView(imageView);
			return linearLayout;
		}

		//this debes ir en todos los adapatadores
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}

		//this debes ir en todos los adapatadores
		public boolean hasStableIds() {
			return true;
		}

		public String[] getGroups() {
			return groups;
		}

		public void setGroups(String[] groups) {
			this.groups = groups;
		}

		public String[][] getChildren() {
			return children;
		}

		public void setChildren(String[][] children) {
			this.children = children;
		}

	}

	protected int getColorBackground(){
		return getResources().getColor(R.color.grey_soft);
	}

	protected int getColorText(){
		return Color.parseColor("#f2741d");
	}

	/**
	 * Loads messages off the UI thread; the Integer it returns goes to mostrarMensajes, which
	 * builds the list only when the value is 1.
	 */
	public class MensajesAsync extends AsyncTask<Void, Void, Integer>{
		private AlertDialog alert;
		private View dialoglayout;
		private TextView txt;
		private ProgressBar progressBar1;

		
		MensajesAsync(){
			 // Built in the constructor, which runs on the UI thread inside onResume, before
			 // onPreExecute configures and shows the dialog.
			 alert = new AlertDialog.Builder(Mensajes.this).create();
		}
		
		@Override
		protected void onPreExecute () {
			LayoutInflater inflater = getLayoutInflater();
			dialoglayout = inflater.inflate(R.layout.popuptxtencuesta, null);
			alert.setView(dialoglayout);
			alert.setInverseBackgroundForced(true);
			alert.setIcon(R.drawable.icon);
			alert.setTitle(R.string.app_name);
			// The dialog cannot be dismissed by the user; it stays up until doInBackground
			// dismisses it.
			alert.setCancelable(false);	
			txt = (TextView)dialoglayout.findViewById(R.id.TextView01);
			txt.setText("Cargando Mensajes...");
			progressBar1=(ProgressBar) dialoglayout.findViewById(R.id.progressBar1);
			progressBar1.setVisibility(View.VISIBLE);
			alert.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			SharedPreferences preferencias=getSharedPreferences("configuracion", Context.MODE_PRIVATE);
			// "0" is the default when no watermark has been stored yet, so the server is asked for
			// messages from the start.
			timestamp=preferencias.getString("timestampMsj","0");
			// These intent extras are only defaults; the usuario query below replaces them when an
			// active row exists.
			idusu=getIntent().getIntExtra("idusu", 0);
			idgfk=getIntent().getIntExtra("idgfk", 0);
			uriServidor=getApplicationContext().getString(R.string.Servidor);
			Log.d(tag,"onResume timestamp:"+timestamp);
			//Parseo mensajes y leo de los mensajes no leidos
			setManejador();
			db = manejadorbd.getReadableDatabase();
			// If several rows have activo=1, the loop leaves the values of the last one read.
			Cursor c = db.rawQuery("select id, idgfk, idr, tipousuario from usuario where activo=1", null);    
			//Nos aseguramos de que existe al menos un registro
			if (c.moveToFirst()) {
				//Recorremos el cursor hasta que no haya más registros
				do {
					idusu=c.getInt(0);
					idgfk=c.getInt(1);
					idr=c.getInt(2);
					tipousuario=c.getString(3);
				} while(c.moveToNext());
			}		
			c.close();
			manejadorbd.cerrarBasedatos(db);
			Utilidades utilidades= new Utilidades();
			if(utilidades.isNetworkAvailable(Mensajes.this)){
				Parser_Pasarela parser_Pasarela=new Parser_Pasarela(getApplicationContext());
				List<Mensaje>  usuariosExternos;
				try {
					// Remote users ("usuarioremoto", any case) are queried by idgfk, all others by
					// idr.
					usuariosExternos=parser_Pasarela.parser_mensajes("usuarioremoto".equalsIgnoreCase(tipousuario) ?Integer.toString(idgfk) :Integer.toString(idr) , timestamp, uriServidor, tipousuario);
					//+++++Inserto usuariosExternos descargados en la bd bbdd++++++//					
					if(usuariosExternos!=null){
						SharedPreferences.Editor editor = preferencias.edit();
						setManejador();
						db = manejadorbd.getWritableDatabase();
						//inserto mensajes
						for(int i=0;i<usuariosExternos.size();i++){
							Log.d(tag,"Inserto msj de "+ usuariosExternos.get(i).getDate());
							// insertarMensaje runs for every message, and the watermark moves only
							// when the insert returns true and the date is newer. For example,
							// starting at 100 with dates 150 then 120, it ends at 150.
							if(manejadorbd.insertarMensaje(db,usuariosExternos.get(i),idusu)==true && (Long.parseLong(timestamp)<Long.parseLong(usuariosExternos.get(i).getDate()))){
								timestamp=usuariosExternos.get(i).getDate();
								editor.putString("timestampMsj", usuariosExternos.get(i).getDate());
							}
						}
						manejadorbd.cerrarBasedatos(db);
						// The editor is committed once after the loop, and notifications are
						// cleared only when a download returned a list.
						editor.commit();
						//Quito todas las notificaciones
						NotificationManager nm = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
						nm.cancelAll();
					}	
				} catch (ParserConfigurationException e) {
					Log.d("MensajesParserConfigExc",e.toString());
				} catch (SAXException e) {
					Log.d("MensajesSAXException",e.toString());
				} catch (RuntimeException e) {
					Log.d("MensajesRuntimeExc",e.toString());
				}
			}
			//inicializo ArrayList Mensajes de la bd
			inicializarMensajes();
			//Guardo en sharedpreferences el numero de mensajes no leidos
			SharedPreferences.Editor editor = preferencias.edit();
			// Overwrites the badge with the database count, resynchronising it with the unread
			// rows.
			editor.putString("badge", getMensajesNoLeidos());
			editor.commit();
			alert.dismiss();
			// Every path that reaches the end returns 1; an exception not caught here ends the
			// task before this line.
			return 1;
			
		}
		
		@Override
	    protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mostrarMensajes(result);
		}
	}

	/**
	 * These empty hooks are overridden by subclasses to customise window features and fonts; here
	 * they do nothing.
	 */
	protected void setPreFeatures() {
		
	}
	
	protected void setTypeFaceText(TextView textview) {
		
	}
	
	protected void setTypeFaceButton(Button button) {
		
	}
	protected void setTypeface(TextView view) {
		
	}
	protected void setTypeFaceAlertTittle(AlertDialog dialog){
		
	}
	
	public boolean onOptionsItemSelected(MenuItem item) { 
		Log.d(tag,"onOptionsItemSelected:"+item.getItemId());
		switch (item.getItemId()) { 
		case android.R.id.home:
			// app icon in action bar clicked; go home
			finish();
			ActivityManager am = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );    
			List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
			// A count of 1 means this activity was the only one in its task, so setBtnAtras opens
			// LoginPrincipal; otherwise onBackPressed, which repeats the same check, handles the
			// return.
			int numActivities = taskInfo.get(0).numActivities;
			if(numActivities==1){
				Log.d(tag,"menutab creado x mensajes");
				setBtnAtras();		
			}
			else{
				Log.d(tag,"Mensajes.this.onBackPressed();");
				this.onBackPressed();
			}
			return true;
		default:
			// Any other item is reported as handled without any action.
			return true; 
		} 
	}	
	protected void setBtnAtras() {
		// Protected so subclasses can choose a different activity to open when this screen is the
		// only one in its task.
		startActivity(new Intent(this,LoginPrincipal.class));
	}
	
	@Override 
	public void onBackPressed() { 
		// super.onBackPressed is not called; the activity finishes itself and then applies the
		// same task-size check as the home button.
		finish();
		ActivityManager am = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );    
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
		int numActivities = taskInfo.get(0).numActivities;
		if(numActivities==1){
			Log.d(tag,"menutab creado x mensajes");
			setBtnAtras();		
		}
	}
}
