/*
 * Builds and shows a per-day schedule of time slots for a survey publication, and sets the menu
 * buttons by user type. getDiaHoras reads publications from the local database and parses a
 * semicolon-separated params string into Dia entries. It then cuts each day into Hora slots of the
 * day's interval and gives each slot a numeric state from answer counts, postponements and the
 * current time. The result lives in the static dias list, which setMenuFragment hands to a
 * DiaListViewAdapter. setMenuView must store the user type before setMenuFragment runs, and
 * setOnResumeActions rebuilds the whole list on every resume.
 */
package es.zentevia.enquestaudit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.AplazadoAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.estructura.Encuesta;
import es.zentevia.horario.Dia;
import es.zentevia.horario.Hora;
import es.zentevia.horario.HorarioActivity;
import es.zentevia.usuarios.ListadoUsuariosActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MenuConsumo extends MenuTab {
	
	final String tag = MenuConsumo.class.getName();
	
	/**
	 * Shared by every instance of this activity; getDiaHoras replaces it with a new list on each
	 * call, and setMenuFragment passes the latest one to the adapter.
	 */
	private static ArrayList<Dia> dias;
	
	boolean actualizacion = false;
	private String tipousuario;
	/**
	 * Publication id from the intent extra idenc; -1 means none was passed, so publications are
	 * chosen by type or by user instead.
	 */
	private int idenc = -1;
	/**
	 * When non-null, the type 15 publication is read and params come from paramsusu instead of
	 * from the publication.
	 */
	private static String idusuariosuplantado;
	/**
	 * When 1, the type 14 publication is read, params come from paramsusu, time bands are parsed,
	 * and slots are rated by type 14 answers; any other value takes the ordinary path.
	 */
	private static int momentohumedo;
	private static String paramsusu;
	
	@Override
	protected void setManejador() {
		// A new handler is built on every call. Each database use below calls this first, opens
		// the database, and closes it again before the next step.
		manejadorbd = new ManejadorBd(this, "enquest", null, 1);
	}
	
    /**
     * Builds the static dias list from the first matching publication's params string. dias is
     * emptied on every call and filled only when params is non-empty.
     */
    public void getDiaHoras(){
    	
    	idenc = getIntent().getIntExtra("idenc", -1);
    	dias = new ArrayList<Dia>();
		
    	ArrayList<Encuesta> encuestas = new ArrayList<Encuesta>();
    	setManejador();
		String idusr = Integer.toString(idUsr);
		db = manejadorbd.getReadableDatabase();
		// Without idenc, the case decides the list: type 14 when momentohumedo is 1, type 15 when
		// idusuariosuplantado is set, otherwise every publication listed for the user. With idenc,
		// only that one publication is looked up, and it is added if found.
		if(idusuariosuplantado==null){
			if(idenc==-1){
				if(momentohumedo==1){
					PublicacionAccesoBD pubac = new PublicacionAccesoBD();
			    	Log.d(tag,"listPublicacionTipo "+idusr);
					encuestas = pubac.listPublicacionTipo(db, idusr, "14");
				}
				else{
					encuestas = new PublicacionAccesoBD().listPublicacion(db, idusr);
				}
			}
			else{
				Encuesta e = new PublicacionAccesoBD().findPublicacion(db, Integer.toString(idenc));
				if(e!=null){
					encuestas.add(e);
				}
			}
		}else{
			if(idenc==-1){
				PublicacionAccesoBD pubac = new PublicacionAccesoBD();
		    	Log.d(tag,"listPublicacionTipo "+idusr);
				encuestas = pubac.listPublicacionTipo(db, idusr, "15");
			}
			else{
				Encuesta e = new PublicacionAccesoBD().findPublicacion(db, Integer.toString(idenc));
				if(e!=null){
					encuestas.add(e);
				}
			}
		}
		// Closed before parsing; the slot checks below reopen the database for each query.
		manejadorbd.cerrarBasedatos(db);
		if(encuestas.size()>0){
			// Only the first publication found is used; the rest of the list is ignored.
			Encuesta enc = encuestas.get(0);
			String params = null;
			if(idusuariosuplantado==null){
				if(momentohumedo==1){
					params = paramsusu;
				}
				else{
					params = enc.getParams();
				}
				
			}
			else{
				params = paramsusu;
			}
			if(params!=null){
				if(params.length()>0){
					// Only entries containing a comma are parsed, as key=value, with keys matched
					// by contains. Example: cal=<day>,09:00,10:00,30 gives a Dia with start 09:00,
					// end 10:00 and interval 30. A cal value with fewer than four comma fields is
					// dropped. The res and val values are kept for matching below.
					String[] params_ = params.split("\\;");
		            List<String> res = new ArrayList<String>();
		            List<String> val = new ArrayList<String>();
		            for(int u=0; u<params_.length;u++){
		            	String parametros = params_[u];
		            	if(parametros.contains(",")){
		            		Dia dia = new Dia();
			        		String[] params_dia = parametros.split("\\=");
			        		if(params_dia.length>1){
			        			String tipo = params_dia[0];
			        			if(tipo.contains("cal")){
			        				String[] fechahoras =  params_dia[1].split("\\,");
			    					if(fechahoras.length>3){
			    						dia.setDia(fechahoras[0]);
			    						dia.setHoraIni(fechahoras[1]);
			    						dia.setHoraFin(fechahoras[2]);
			    						dia.setIntervalo(fechahoras[3]);
			    						dias.add(dia);
			    					}
			        			}
			        			else if(tipo.contains("res")){
			        				res.add(params_dia[1]);
			        			}
			        			else if(tipo.contains("val")){
			        				val.add(params_dia[1]);
			        			}
			        		}
		            	}
		            }
		            
		            String[] franjas = null;
		            if(momentohumedo==1){
		            	// Time bands follow the text franjas=" . The text after the first such
		            	// marker, minus its last two characters, is split on |. Without the
		            	// marker, franjas stays null.
		            	String[] franjashoras = params.split("franjas\\=\"");
		            	if(franjashoras.length>1){
		            		String lista_franjas = franjashoras[1];
		            		lista_franjas = lista_franjas.substring(0, lista_franjas.length()-2);
		            		franjas = lista_franjas.split("\\|");
		            	}
		            }
					if(dias.size()>0){
						for(int index=0;index<dias.size();index++){
							Dia d = dias.get(index);
							Calendar c;
							DateFormat sdf = new SimpleDateFormat("HH:mm");
							Date startDate;
							try {
								startDate = sdf.parse(d.getHoraIni());
								Date endDate = sdf.parse(d.getHoraFin());
								c = Calendar.getInstance();
					            c.setTime(startDate);
					            Calendar c2 = Calendar.getInstance();
					            c2.setTime(endDate);
					            // Both times are parsed as HH:mm on the same base date, so the
					            // difference is the day's length in minutes. An end before the
					            // start gives a negative value and no slots.
					            long dif = c2.getTimeInMillis()-c.getTimeInMillis();
					            long minutes = dif / (60 * 1000);
					            // Any val entry that contains the day text overwrites the day's
					            // state and state text with its second and third comma fields; the
					            // last match wins.
					            for(int u=0;u<val.size();u++){
					            	String valora = val.get(u);
					            	if(valora.contains(d.getDia())){
					            		String[] valor = valora.split("\\,");
					            		d.setEstado(Integer.parseInt(valor[1]));
					            		d.setEstado_texto(valor[2]);
					            	}
					            }
					            int intervaloDia = Integer.parseInt(d.getIntervalo());
					            String sHoraIni = sdf.format(c.getTime());
					            // one slot per interval between the start and end hours of the day
					            for(int i = intervaloDia; i<=minutes; i+=intervaloDia){
					            	// Each step moves the calendar forward by the interval, and
					            	// the slot runs from the previous end to the new time.
					            	// Example: 09:00 to 10:00 with interval 30 gives 60 minutes
					            	// and two slots, 09:00-09:30 and 09:30-10:00. A remainder
					            	// shorter than the interval gets no slot.
					            	c.add(Calendar.MINUTE, intervaloDia);
					            	Hora hora = new Hora();
					            	hora.setHoraIni(sHoraIni);
					            	hora.setHoraFin(sdf.format(c.getTime()));
					            	sHoraIni = sdf.format(c.getTime());
					            	// Three keys for the same slot. dia_param is the
					            	// =day,start,end,interval; form searched in params. dia_res is
					            	// the bare form compared with res values. dia_param_id adds id
					            	// in front and is matched against questionnaire params,
					            	// postponements and bands.
					            	String dia_param = "="+d.getDia()+","+hora.getHoraIni()+","+hora.getHoraFin()+","+d.getIntervalo()+";";
					            	String dia_res = d.getDia()+","+hora.getHoraIni()+","+hora.getHoraFin()+","+d.getIntervalo();
					            	String dia_param_id = "id"+dia_param;
					            	if(momentohumedo!=1){
					            		// Counts res values equal to this slot, ignoring case; any
					            		// match marks the slot state 1 with that count.
					            		if(res.size()>0){
					            			int contestaciones = 0;
					            			for(int j=0;j<res.size();j++){
							            		String param = res.get(j);
							            		if(param.equalsIgnoreCase(dia_res)){
							            			contestaciones++;
							            		}
							            	}
					            			if(contestaciones>0){
					            				hora.setEstado(1);
					            				hora.setNum_contestaciones(contestaciones);
					            			}
					            			else{
					            				hora.setNum_contestaciones(0);
					            			}
					            		}
					            		setManejador();
				            			db = manejadorbd.getReadableDatabase();
				            			// Counts completed questionnaires of active type 15
				            			// publications whose params contain this slot's id key;
				            			// the pattern is escaped as an SQL literal. A positive
				            			// count sets state 1 and raises the answer count to it if
				            			// it is larger.
				            			int count = new AccesoBD().listarEntero(db, null,"select count(c.id) from cuestionario c, historico h, publicacion p " +
		        								" where c.params like "+DatabaseUtils.sqlEscapeString("%"+dia_param_id+"%") +
		        								" and c.idpub = p.id " +
		        								"and p.tipo = 15 " +
		        								"and p.activa = 1 " +
		        								"and c.id = h.idc " +
		        								"and h.estadoCompleto = 1");
				            			manejadorbd.cerrarBasedatos(db);
				            			if(count>0){
		        							hora.setEstado(1);
		        							if(hora.getNum_contestaciones()<count){
		        								hora.setNum_contestaciones(count);
		        							}
		        						}
				            			else if(hora.getNum_contestaciones()==0){
				            				hora.setNum_contestaciones(0);
				            				// Any occurrence of =day,start,end,interval; in params
				            				// marks state 1, whatever key stands before it.
				            				if(params.contains(dia_param)){
				            					hora.setEstado(1);
				            				}else{
				            					setManejador();
				    							db = manejadorbd.getReadableDatabase();
				    							AplazadoAccesoBD app = new AplazadoAccesoBD();
				    							int aplazados = app.existAplazadoAplazado(db, enc.getIder(), enc.getIdpuber(), dia_param_id);
				    							manejadorbd.cerrarBasedatos(db);
				    							DateFormat sdfa = new SimpleDateFormat("dd/MM/yyyy");
				    							Date today = new Date();
				    							String now = sdfa.format(today);
				    							
				    							// Formatting now as HH:mm and parsing it back puts
				    							// it on the same base date as the slot times, so
				    							// these millisecond values compare time of day only.
				    							// The dd/MM/yyyy values below compare whole days.
				    							Date nowHours = sdf.parse(sdf.format(today));
												Calendar cal = Calendar.getInstance();
				    							cal.setTime(nowHours);
				    							long now_hour = cal.getTimeInMillis();
				    							Date hoursIni = sdf.parse(hora.getHoraIni());
				    							Calendar calini = Calendar.getInstance();
				    							calini.setTime(hoursIni);
				    							long hour_ini = calini.getTimeInMillis();

				    							Date hoursFin = sdf.parse(hora.getHoraFin());
				    							Calendar calfin = Calendar.getInstance();
				    							calfin.setTime(hoursFin);
				    							long hour_fin = calfin.getTimeInMillis();
				    							
				    							Date daya = sdfa.parse(d.getDia());
				    							Calendar caldaya = Calendar.getInstance();
				    							caldaya.setTime(daya);
				    							long day_a = caldaya.getTimeInMillis();
				    							
				    							Date nowa = sdfa.parse(now);
				    							Calendar calnow = Calendar.getInstance();
				    							calnow.setTime(nowa);
				    							long now_day = calnow.getTimeInMillis();
				    							// For a postponed slot, its reason is stored as
				    							// aplazada=<reason>; in the slot params. On the
				    							// slot's day, a time before the start gives state 8,
				    							// and from the start on gives 3. On another day, a
				    							// future date gives 8 and a past one gives 3. The
				    							// day test compares text exactly, so a differently
				    							// written equal date sets no state.
				    							if(aplazados>0){
				    								setManejador();
					    							db = manejadorbd.getReadableDatabase();
													String razon = app.getRazon(db, Integer.toString(enc.getIder()), Integer.toString(enc.getIdpuber()), dia_param_id);
					    							manejadorbd.cerrarBasedatos(db);
					    							hora.setEncuestaParams("aplazada="+razon+";");
					    							if(now.equalsIgnoreCase(d.getDia())){
					    								if(now_hour<hour_ini){
					    									hora.setEstado(8);
					    								}
					    								else if(hour_ini<=now_hour&&hour_fin>=now_hour){
					    									hora.setEstado(3);
					    								}
					    								else{
					    									hora.setEstado(3);
					    								}
					    							}
					    							else{
					    								if(now_day<day_a){
					    									hora.setEstado(8);
					    								}
					    								else if(now_day>day_a){
					    									hora.setEstado(3);
					    								}
					    							}
				    							}
				    							else{
				    								// For a slot that is not postponed, on its day:
				    								// before the start gives 4, inside the slot with
				    								// both ends included gives 0, and after it gives 2.
				    								// On another day, a future date gives 4 and a past
				    								// one gives 2. Example: at 09:45, today's
				    								// 09:30-10:00 slot gets 0.
				    								if(now.equalsIgnoreCase(d.getDia())){
					    								if(now_hour<hour_ini){
					    									hora.setEstado(4);
					    								}
					    								else if(hour_ini<=now_hour&&hour_fin>=now_hour){
					    									hora.setEstado(0);
					    								}
					    								else{
					    									hora.setEstado(2);
					    								}
					    							}
					    							else{
					    								if(now_day<day_a){
					    									hora.setEstado(4);
					    								}
					    								else if(now_day>day_a){
					    									hora.setEstado(2);
					    								}
					    							}
				    							}
				            				}
				            			}
					            	}
					            	else{
				            			
				            			setManejador();
				            			db = manejadorbd.getReadableDatabase();
				            			// Same count as above but for type 14 publications; any
				            			// completed answer sets state 7 with that count.
				            			int count = new AccesoBD().listarEntero(db, null,"select count(c.id) from cuestionario c, historico h, publicacion p " +
		        								" where c.params like "+DatabaseUtils.sqlEscapeString("%"+dia_param_id+"%") +
		        								" and c.idpub = p.id " +
		        								"and p.tipo = 14 " +
		        								"and p.activa = 1 " +
		        								"and c.id = h.idc " +
		        								"and h.estadoCompleto = 1");
				            			manejadorbd.cerrarBasedatos(db);
		        						if(count==0){
		        							hora.setNum_contestaciones(0);
		        							String id_params_enc = null;
		        							
		        							// A band containing the slot's id key is copied into
		        							// the slot params with state 5; if several match, the
		        							// last one is kept. Bands with no match, or no bands
		        							// at all, give state 6.
		        							if(franjas!=null){
		        								for(int j=0;j<franjas.length;j++){
					            					if(franjas[j].contains(dia_param_id)){
					            						id_params_enc = franjas[j];
					            						hora.setEncuestaParams(id_params_enc);
					            						hora.setEstado(5);
					            					}
					            				}
		        								if(hora.getEstado()!=5){
		        									hora.setEstado(6);
		        								}
		        								Log.d(tag,"id_params_enc != null   estado="+hora.getEstado());
		        							}
		        							else{
		        								hora.setEstado(6);
		        							}
		        						}
		        						else{
		        							hora.setNum_contestaciones(count);
		        							hora.setEstado(7);
		        						}
				            		}
					            	// Every generated slot is added, whatever state it got.
					            	d.getHoras().add(hora);
					            }
							} catch (ParseException e1) {
								// A time or date that fails to parse ends this day's slot loop.
								// Slots already added stay, and the next day is still processed.
								lw.writeExceptionLog(tag, e1);
							}
						}
					}
				}
				else{
					Log.d(tag, "No tiene parámetros!!");
				}
			}else{
				Log.d(tag, "No tiene parámetros!!");
			}
		}
		else{
			Log.d(tag, "No encuesta!!");
		}
    }


	@Override
	protected void setMenuFragment() {
    	
    	// Runs first because it refills dias, which the adapter then displays.
    	getDiaHoras();
    	ListView listview_dias = (ListView) this.findViewById(R.id.listDias);
		DiaListViewAdapter adapter = new DiaListViewAdapter(MenuConsumo.this, R.layout.fragment_horario, dias, idUsr, uriServidor);
		listview_dias.setAdapter(adapter);
		Button btn_horario = (Button) findViewById(R.id.btn_diario);
		
		// tipousuario comes from setMenuView; for any other value no click handler is set and only
		// the list is shown.
		if("usuario".equalsIgnoreCase(tipousuario)){
			btn_horario.setOnClickListener(new View.OnClickListener( ) { 
				public void onClick(View v) {
				  Intent i = new Intent(MenuConsumo.this,HorarioActivity.class);
				  i.putExtra("idusu", String.valueOf(idUsr));
				  i.putExtra("uriServidor",String.valueOf(uriServidor));
				  startActivity(i); } } ); 
		}
		else if("gestor".equalsIgnoreCase(tipousuario)){
			
			
			// On click, looks up the type 15 publication and opens the user list with opcion 1 and
			// that publication's ids; if there is none, a toast is shown.
			btn_horario.setOnClickListener(new View.OnClickListener( ) { 
				public void onClick(View v) {
					setManejador();
					db = manejadorbd.getReadableDatabase();
					PublicacionAccesoBD pubac = new PublicacionAccesoBD();
					Encuesta enc = pubac.findPublicacionTipo(db, "15");
					manejadorbd.cerrarBasedatos(db);
					if(enc!=null){
						int ider = enc.getIder();
						int idpub = enc.getIdpuber();
						Intent i = new Intent(MenuConsumo.this,ListadoUsuariosActivity.class);
						  i.putExtra("idusu", String.valueOf(idUsr));
						  i.putExtra("idusuremoto", String.valueOf(idrUsr));
						  i.putExtra("uriServidor",String.valueOf(uriServidor));
						  i.putExtra("ider",String.valueOf(ider));
						  i.putExtra("idpubr",String.valueOf(idpub));
						  i.putExtra("tipousuario",tipousuario);
						  i.putExtra("opcion",1);
						  startActivity(i);
					}
					else{
						Toast toast = Toast.makeText(getApplicationContext(), R.string.no_enc, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			});
			
			// Same as the diary button, but for the type 14 publication with opcion 2; set only
			// for gestor users.
			Button btn_historial = (Button) findViewById(R.id.btn_momentos_humedos);
			btn_historial.setOnClickListener(new View.OnClickListener( ) { 
				public void onClick(View v) {
					setManejador();
					db = manejadorbd.getReadableDatabase();
					PublicacionAccesoBD pubac = new PublicacionAccesoBD();
					Encuesta enc = pubac.findPublicacionTipo(db, "14");
					manejadorbd.cerrarBasedatos(db);
					if(enc!=null){
						int ider = enc.getIder();
						int idpub = enc.getIdpuber();
						Intent i = new Intent(MenuConsumo.this,ListadoUsuariosActivity.class);
						  i.putExtra("idusu", String.valueOf(idUsr));
						  i.putExtra("idusuremoto", String.valueOf(idrUsr));
						  i.putExtra("uriServidor",String.valueOf(uriServidor));
						  i.putExtra("ider",String.valueOf(ider));
						  i.putExtra("idpubr",String.valueOf(idpub));
						  i.putExtra("tipousuario",tipousuario);
						  i.putExtra("opcion",2);
						  startActivity(i);
					}
					else{
						Toast toast = Toast.makeText(getApplicationContext(), R.string.no_enc, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			});

		}
		
		// The stored flag is kept in actualizacion once the list and buttons are set up.
		SharedPreferences preferencias = getSharedPreferences("configuracion", MODE_PRIVATE);
		actualizacion = preferencias.getBoolean("actualizacion", false);
	}

	@Override
	protected void setMenuActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
	}


	@Override
	protected void setMenuView() {
		setManejador();
		db = manejadorbd.getReadableDatabase();
		// The active user's type decides both the layout here and the button handlers in
		// setMenuFragment; a type other than usuario or gestor sets no layout here.
		tipousuario = usuarioAccesoBD.findUsuarioActivo(db, "1").getTipoUsuario();
		manejadorbd.cerrarBasedatos(db);
		
		if("usuario".equalsIgnoreCase(tipousuario)){
			setContentView(R.layout.menu);
		}
		else if("gestor".equalsIgnoreCase(tipousuario)){
			setContentView(R.layout.menu_captacion);
		}
	}


	@Override
	protected void setOnResumeActions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Asks for the options menu to be rebuilt; the call is made only from HONEYCOMB on.
			invalidateOptionsMenu();
		}
		// The message badge is updated only when m is set.
		if(m!=null){
			setBadgeMensajes(m);
		}
		// The day list is rebuilt from the database on each resume, so answers saved elsewhere
		// appear on return.
		setMenuFragment();
	}


}
