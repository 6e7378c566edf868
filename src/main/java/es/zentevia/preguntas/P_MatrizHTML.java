/*
 * Builds the HTML for a matrix survey question, where a parent Campos_Encuesta holds a shared
 * answer set and a list of sub-questions. The full constructor measures the screen and then picks
 * a layout from the disposicion string. The layouts are a scrollable grid with one row per
 * sub-question, a paged grid that shows one sub-question column at a time, and an axes layout that
 * hands JSON data to a page script. Each builder first loads the previous value string into the
 * answer objects through setValue, then orders the sub-questions and answers, renders each cell
 * through getInputRespuesta, and wraps the result with formarHTML into the html field. getValue
 * writes the answered cells back in the same pubrr|valor; format that setValue reads.
 */
package es.zentevia.preguntas;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.utilidades.PreguntaOrden;
import es.zentevia.utilidades.RespuestaComparable;
import es.zentevia.utilidades.RespuestaOrden;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance builds its html once, in the constructor. Later changes to the answer objects show
 * up in getValue but not in getHtml.
 */
public class P_MatrizHTML {

	/**
	 * Output of the last builder. It stays null when only the short constructor runs, and a
	 * builder leaves it as the empty string when the campo is invisible.
	 */
	private String html;
	private Campos_Encuesta campo;
	/**
	 * Last raw string passed to setValue. getValue does not read it; it rebuilds its result from
	 * the answer objects.
	 */
	private String value = "";
	/**
	 * The builders need it for SharedPreferences and string resources. The short constructor
	 * leaves it null, and the builders are reached only from the full constructor.
	 */
	private Context context;
	/**
	 * Screen width in density-independent pixels on API 13 and up, and in raw pixels below that.
	 * Every px width written into the styles is derived from it.
	 */
	private float width  = 0;
	/**
	 * Filled only on the pre-API-13 branch; on newer devices it keeps 0.
	 */
	private float height  = 0;
	/**
	 * Width of each answer column, set by setAnchoResp in the grid layout and read by
	 * getInputRespuesta for inline widths. The paged and axes layouts never set it, so their cells
	 * fall back to min-width:50px.
	 */
	private float anchoResp = 0;
	private float altoPreg = 0;
	private int densityDpi = 0;
	private float density = 0;
	
	private static String tag= P_MatrizHTML.class.getCanonicalName();
	
	/**
	 * Only loads v into the answer objects; it neither measures the screen nor builds HTML, so
	 * getHtml returns null afterwards. An empty v is skipped, and nothing is loaded when the campo
	 * is invisible.
	 */
	public P_MatrizHTML(Campos_Encuesta c, String v){
		this.campo = c;
		if (this.campo.isVisible()){
			if(v.length() > 0){
				setValue(v);
			}
		}
	}
	
	public P_MatrizHTML(String titulo, Campos_Encuesta c, String v, String disposicion, Context c2){
		WindowManager wm = (WindowManager) c2.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    context = c2;
	    width=0;
	    height=0;
	    anchoResp = 0;
	    altoPreg = 0;
	    densityDpi = 0;
	    density = 0;
	    // HONEYCOMB_MR2 is API 13. On this branch width is converted to dp: a screen 1080 pixels
	    // wide at density 3.0 gives 360.
	    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2){
	    	DisplayMetrics dm = new DisplayMetrics();
	    	display.getMetrics(dm);
	    	density = dm.density;
			width = dm.widthPixels/dm.density;
	    }else{
	    	// Older APIs: getWidth and getHeight return raw pixels, so these sizes are not scaled
	    	// by density.
	    	width=display.getWidth();
		    height=display.getHeight();
	    }
	   
		// The key is compared ignoring case. Any value other than pagporresp, nopag or ejes falls
		// back to the non-paged grid.
		if(disposicion.equalsIgnoreCase("pagporresp")){
			crearMatPaginadaPorRespuesta(titulo,c,v,disposicion);
		}else{
			if(disposicion.equalsIgnoreCase("nopag")){
				crearMatNoPaginada(titulo,c,v,disposicion);
			}else{
				if(disposicion.equalsIgnoreCase("ejes")){
					crearMatEjes(titulo,c,v,disposicion);
				}else{
					crearMatNoPaginada(titulo,c,v,disposicion);
				}
			}
			
		}
	}
    
	/**
	 * Grid layout with sub-questions as rows and the matrix answers as columns. The campo c must
	 * already carry its sub-questions and answers.
	 */
	private void crearMatNoPaginada(String titulo, Campos_Encuesta c, String v, String disposicion){
		html = "";
		String fotos = "";
		this.campo=c;
		// An invisible campo leaves html as the empty string.
		if (this.campo.isVisible()){
			if(v.length() > 0){
				setValue(v);
			}
			String m = "";
			
			// Below API 11 the container gets the overthrow class and a max-width of width minus
			// 50. Newer versions use CSS overflow:auto at full width. Both cap the height at
			// height minus 300.
			if(android.os.Build.VERSION.SDK_INT < 11){
				m = "<div id='matdiv' class=\"row-fluid overthrow\" style=\"margin-top: 10px;max-height:"+ (height-300) +"px;max-width:"+(width-50)+"px;\">";
			}else{
				m = "<div id='matdiv' class=\"row-fluid\" style=\"margin-top: 10px;max-height:"+ (height-300) +"px;width:100%;overflow:auto;\">";
			}
			// The empty first cell sits above the column of row labels.
			m = m + "<table class=\"table\"><tr><td></td>";
			// Works on a new ArrayList, so reordering it leaves the list held by campo in its own
			// order.
			List<Campos_Encuesta> campos = new ArrayList<Campos_Encuesta>(this.campo.getPreguntasMatriz());
			PreguntaOrden po = new PreguntaOrden();
			List<Campos_Encuesta> preguntas;
			
			// Uses the configured question order when there is one; otherwise the campo's order is
			// kept.
			if(c.getOrdenpreguntas()!=null){
				preguntas = po.reordenar(campos, c.getOrdenpreguntas());
			}else{
				preguntas = campos;
			}
			
			setAltoPreg(preguntas.size());

			List<Respuesta> respuestas;
			// The matrix answer order is computed once per campo. The first build reorders or
			// sorts the answers and caches them with setOrdenado(true), and later builds reuse
			// getRespsOrdenadas, so a changed ordenrespuestas has no effect while the flag stays
			// set.
			if(!this.campo.isOrdenado()){
				respuestas = new ArrayList<Respuesta>(this.campo.getRespuestas().values());
				
				if(this.campo.getOrdenrespuestas()!=null){
					RespuestaOrden ro = new RespuestaOrden();
					respuestas = ro.reordenar(respuestas, this.campo.getOrdenrespuestas());
				}else{
					Collections.sort(respuestas, new RespuestaComparable());
				}
				
				this.campo.setRespsOrdenadas(respuestas);
				this.campo.setOrdenado(true);
			}else{
				respuestas = this.campo.getRespsOrdenadas();
			}
			
			// Reads the configuracion preferences in mode 0. The values are stored as strings, so
			// a non-numeric mostrarescala makes parseInt throw NumberFormatException.
			SharedPreferences sharedPreferences = context.getSharedPreferences("configuracion", 0 );
			int mostrar = Integer.parseInt(sharedPreferences.getString("mostrarescala", "1"));
			String ver = "";
			// Counts all answers, visible or not. For example, width 400 with 5 answers gives (400
			// - 100) / 5 = 60 per column.
			setAnchoResp(respuestas.size());
			// When mostrar is 1, the legend opens only when the bulb is tapped. Any other value
			// adds a zero-size image whose onload calls showLeyendaMatriz, so the legend opens as
			// soon as that image loads.
			if(mostrar==1){
				ver =  "<table><tr><td style=\"width:8%;vertical-align:bottom;\"><img id=\"bulb" + this.campo.getPubpr() + "\" src='img/bulb.png' onClick=\"showLeyendaMatriz('"+ this.campo.getPubpr() +"')\"/></td>";
			}else{
				ver =  "<table><tr><td style=\"width:8%;vertical-align:bottom;\"><img  src='img/bulb.png' width='0' height='0' onload=\"showLeyendaMatriz('"+ this.campo.getPubpr() +"')\"/><img id=\"bulb" + this.campo.getPubpr() + "\" src='img/bulb.png' onClick=\"showLeyendaMatriz('"+ this.campo.getPubpr() +"')\"/></td>";
			}
			ver +=  "<td style=\"width:46%;vertical-align:top;\">";
			// Header row: one cell per visible answer, in the cached order. Hidden answers get no
			// column.
			for (Respuesta r : respuestas){
				
					if(r.isVisible()){
						m = m + "<td style=\"padding-top:10px;width:0px;\">" + r.getLabel() + "</td>";
						
					}
					
			}
			ver += "</table>";
			// One table row per visible sub-question. Its label cell takes a quarter of the width.
			for (Campos_Encuesta p : preguntas){
				
					if(p.isVisible()){
						m += "<tr class=\""+ p.getPubrr() +" respuestaMatriz\">";
						m+= "<td style=\"width: 25%;padding-top:10px;\">" + p.getLabel() + "</td>";
						// Unlike the matrix answers, each sub-question's answers are reordered on
						// every build and written back with setOrdenado(true).
						List<Respuesta> respsOrden = new ArrayList<Respuesta>(p.getRespuestas().values());

						if(p.getOrdenrespuestas()!=null){
							RespuestaOrden ro = new RespuestaOrden();
							respsOrden = ro.reordenar(respsOrden, p.getOrdenrespuestas());
						}else{
							Collections.sort(respsOrden, new RespuestaComparable());
						}
						
						p.setRespsOrdenadas(respsOrden);
						p.setOrdenado(true);
						
						List<Respuesta> resps = p.getRespsOrdenadas();
						int fila = 0;
						// escalamatriz sets the first number shown in each cell's ayudaMat label,
						// and the number rises by one per visible answer. With escalamatriz 1 and
						// three visible answers the labels read 1, 2, 3; the default 0 gives 0, 1,
						// 2. A non-numeric value throws NumberFormatException.
						int escala = Integer.parseInt(sharedPreferences.getString("escalamatriz", "0"));
						fila = escala;
						// With more than one answer, fila numbers each visible cell in turn. A
						// single-answer question shows only the starting value.
						if(resps.size()>1){
							for (Respuesta r : resps){
								if(r.isVisible()){
									if (p.multimediaR.size()>0){
										Multimedia extra = (Multimedia) p.getMultimediaR().get(r.getPubrr());
										
										if(extra != null){
											String html = "<div class=\"span3\">";
										
												if(extra.getFormato().equalsIgnoreCase("video")){
													P_MultimediaVideoHTML pvideo = new P_MultimediaVideoHTML(extra.getUrlLocal());
													html +=pvideo.getHtml();
												}else if(extra.getFormato().equalsIgnoreCase("image")){
													float h = 40;
													float w = 40;
													P_MultimediaImagenHTML pimagen = new P_MultimediaImagenHTML(extra.getUrlLocal(),h,w);
													html +=pimagen.getHtml();
												}else if(extra.getFormato().equalsIgnoreCase("audio")){
													P_MultimediaAudioHTML paudio = new P_MultimediaAudioHTML(extra.getUrlLocal(),Integer.toString(p.getPubpr()),p.getPubrr());
													html +=paudio.getHtml();
												}
												
											html+="</div>";
										}
										
									}
									
									// The cell class joins the matrix pubpr and the row's position
									// in preguntas, so the first sub-question of matrix 12 gets
									// col12-0. fill is the matrix pubpr, so all inputs of one
									// matrix share the same ayuda class.
									m = m + "<td id=\""+p.getPubpr()+"\" class=\"col" + c.getPubpr() + "-" + preguntas.indexOf(p) + "\">" + getInputRespuesta(p, r, v, disposicion, Integer.toString(fila), this.campo.getPubpr()) + "</td>";
									
									fila ++;
								}
							}
						}else{
							for (Respuesta r : resps){
								if(r.isVisible()){
									if (p.multimediaR.size()>0){
										Multimedia extra = (Multimedia) p.getMultimediaR().get(r.getPubrr());
										
										if(extra != null){
											String html = "<div class=\"span3\">";
										
												if(extra.getFormato().equalsIgnoreCase("video")){
													P_MultimediaVideoHTML pvideo = new P_MultimediaVideoHTML(extra.getUrlLocal());
													html +=pvideo.getHtml();
												}else if(extra.getFormato().equalsIgnoreCase("image")){
													float h = 40;
													float w = 40;
													P_MultimediaImagenHTML pimagen = new P_MultimediaImagenHTML(extra.getUrlLocal(),h,w);
													html +=pimagen.getHtml();
												}else if(extra.getFormato().equalsIgnoreCase("audio")){
													P_MultimediaAudioHTML paudio = new P_MultimediaAudioHTML(extra.getUrlLocal(),Integer.toString(p.getPubpr()),p.getPubrr());
													html +=paudio.getHtml();
												}
												
											html+="</div>";
										}
										
									}
									
									m = m + "<td id=\""+p.getPubpr()+"\" class=\"col" + c.getPubpr() + "-" + preguntas.indexOf(p) + "\">" + getInputRespuesta(p, r, v, disposicion, Integer.toString(fila), this.campo.getPubpr()) + "</td>";
									
								}
							}
						}
						
						m+= "</tr>";
					}
					
				}
			
			// Closes the last row, the table and the scroll container.
			m = m + "</tr></table></div>";
			// Media attached to the matrix itself: video, image and audio each append their HTML,
			// and any other format is skipped. The wrapped block is passed to formarHTML as fotos.
			if(c.multimediaP.size()>0){
				
				for(int i=0;i<c.multimediaP.size();i++){
					
					Multimedia m_aux = c.multimediaP.get(i);
					
					if(m_aux.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML pvideo = new P_MultimediaVideoHTML(m_aux.getUrlLocal());
						fotos += pvideo.getHtml();
					}else if(m_aux.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML pimagen = new P_MultimediaImagenHTML(m_aux.getUrlLocal());
						fotos += pimagen.getHtml();
					}else if(m_aux.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML paudio = new P_MultimediaAudioHTML(m_aux.getUrlLocal(),Integer.toString(c.getPubpr()),"");
						fotos += paudio.getHtml();
					}
					
					
				}
				fotos = "<div class=\"span12 fotoMult\">"+fotos+"</div>";
			}
			String clase = "";
			// Required questions get the wellOb class, all others wellNoOb.
			clase = this.campo.isRequired() ? "wellOb" : "wellNoOb";
			// The header part joins an empty div carrying the matrix id, the title and the legend
			// table; the grid goes in as the body.
			html = this.campo.formarHTML(c.getTitulo(), clase , "<div id=\""+c.getPubpr()+"\"></div>" + titulo + ver , "" , m , fotos);
		}
	}
	
	/**
	 * Divides the screen height by the row count. Float division means an empty list gives NaN or
	 * infinity instead of throwing.
	 */
	private void setAltoPreg(int size) {
		this.altoPreg = height / size;
		
	}

	private void setAnchoResp(int size) {
		// Keeps a quarter of the width for the label column and splits the rest evenly. For
		// example, width 400 with 4 answers gives 300 / 4 = 75; zero answers gives infinity.
		this.anchoResp = (float) (((width - (width*0.25))) / size );
		
	}

	/**
	 * Transposed, paged layout: each sub-question is a column and each matrix answer is a row.
	 * Only one column is shown at a time, and the aumentarColumna and disminuirColumna calls
	 * switch between them.
	 */
	private void crearMatPaginadaPorRespuesta(String titulo, Campos_Encuesta c, String v, String disposicion){
		html = "";

		this.campo=c;
		if (this.campo.isVisible()){
			if(v.length() > 0){
				setValue(v);
			}
			// Unlike the grid, the wrapper div carries the matrix id and has no height limit.
			String m = "<div id=\""+ c.getPubpr() +"\" class=\"row-fluid\" style=\"margin-top: 10px;\">";
			m = m + "<table class=\"table\"><tr><td></td>";
			List<Campos_Encuesta> campos = new ArrayList<Campos_Encuesta>(this.campo.getPreguntasMatriz());
			PreguntaOrden po = new PreguntaOrden();
			List<Campos_Encuesta> preguntas;
			
			if(c.getOrdenpreguntas()!=null){
				preguntas = po.reordenar(campos, c.getOrdenpreguntas());
			}else{
				preguntas = campos;
			}
			
			List<Respuesta> respuestas;
			if(!this.campo.isOrdenado()){
				respuestas = new ArrayList<Respuesta>(this.campo.getRespuestas().values());
				
				if(this.campo.getOrdenrespuestas()!=null){
					RespuestaOrden ro = new RespuestaOrden();
					respuestas = ro.reordenar(respuestas, this.campo.getOrdenrespuestas());
				}else{
					Collections.sort(respuestas, new RespuestaComparable());
				}
				
				this.campo.setRespsOrdenadas(respuestas);
				this.campo.setOrdenado(true);
			}else{
				respuestas = this.campo.getRespsOrdenadas();
			}
				String nombres = "";
				
				// Header row: every sub-question gets a cell, invisible ones included, with its
				// own media placed before the label. nombres collects the labels, each followed by
				// a semicolon, for the page buttons.
				for (Campos_Encuesta p : preguntas){
					String fotos = "";
					
					if (p.multimediaP.size()>0){
						
						for(int i=0;i<p.multimediaP.size();i++){
							
							Multimedia m_aux = p.multimediaP.get(i);
							
							if(m_aux.getFormato().equalsIgnoreCase("video")){
								P_MultimediaVideoHTML pvideo = new P_MultimediaVideoHTML(m_aux.getUrlLocal());
								fotos += pvideo.getHtml();
							}else if(m_aux.getFormato().equalsIgnoreCase("image")){
								P_MultimediaImagenHTML pimagen = new P_MultimediaImagenHTML(m_aux.getUrlLocal());
								fotos += pimagen.getHtml();
							}else if(m_aux.getFormato().equalsIgnoreCase("audio")){
								P_MultimediaAudioHTML paudio = new P_MultimediaAudioHTML(m_aux.getUrlLocal(),Integer.toString(p.getPubpr()),"");
								fotos += paudio.getHtml();
							}
							
							
						}
						fotos = "<div class=\"span12 fotoMult\">"+fotos+"</div>";
					}
					
					// Only index 0 starts as display:block, so the first sub-question's column is
					// the one shown at first.
					if(preguntas.indexOf(p) ==0){
						m = m + "<td class=\""+p.getPubpr()+" columna" + c.getPubpr() + " " + p.getType() + "\" id=\""+ c.getPubpr()+"-"+ preguntas.indexOf(p) +"\" style=\"display:block; width: 75%\">"+ fotos + p.getLabel() +"</td>";
						nombres+=p.getLabel()+";";
					}else{
						m = m + "<td class=\""+p.getPubpr()+" columna" + c.getPubpr() + " " + p.getType() + "\" id=\""+ c.getPubpr()+"-"+ preguntas.indexOf(p) +"\" style=\"display:none; width: 75%\">"+ fotos + p.getLabel() +"</td>";
						nombres+=p.getLabel()+";";
					}
					
				}
				
			m = m + "</tr>";
			// j is the row number, and it indexes the same position in every sub-question's
			// ordered answers.
			int j = 0;
			// Cada fila usa la respuesta que ocupa la misma posición en cada pregunta
			for (Respuesta r : respuestas){
				
						m+= "<tr class=\""+ r.getPubrr() +" respuestaMatriz\">";
						m+= "<td style=\"width: 25%;padding-top:10px;\">" + r.getLabel() + "</td>";
						int fila1 = 0;
						for (Campos_Encuesta p : preguntas){
						// The per-question ordering is redone for every row, so each sub-question
						// is reordered once per matrix answer.
						List<Respuesta> respsOrden = new ArrayList<Respuesta>(p.getRespuestas().values());

						
						if(p.getOrdenrespuestas()!=null){
							RespuestaOrden ro = new RespuestaOrden();
							respsOrden = ro.reordenar(respsOrden, p.getOrdenrespuestas());
						}else{
							Collections.sort(respsOrden, new RespuestaComparable());
						}
						
						p.setRespsOrdenadas(respsOrden);
						p.setOrdenado(true);
						
						List<Respuesta> resps = p.getRespsOrdenadas();
						// Cells are emitted only for sub-questions with more than one answer. Each
						// such sub-question needs at least as many answers as the matrix, because
						// get(j) throws IndexOutOfBoundsException past its end.
						if(resps.size()>1){
									
									String div = "";
									Respuesta r2 = resps.get(j);
										
										// Media attached to this answer goes into a div that
										// floats right, placed before the input. Images are
										// created with 40 for both height and width.
										if (p.multimediaR.size()>0){
											Multimedia extra = (Multimedia) p.getMultimediaR().get(r2.getPubrr());
											
											if(extra != null){
												div = "<div class=\"span3\">";
												
													if(extra.getFormato().equalsIgnoreCase("video")){
														P_MultimediaVideoHTML pvideo = new P_MultimediaVideoHTML(extra.getUrlLocal());
														div +=pvideo.getHtml();
													}else if(extra.getFormato().equalsIgnoreCase("image")){
														float h = 40;
														float w = 40;
														P_MultimediaImagenHTML pimagen = new P_MultimediaImagenHTML(extra.getUrlLocal(),h,w);
														div +=pimagen.getHtml();
													}else if(extra.getFormato().equalsIgnoreCase("audio")){
														P_MultimediaAudioHTML paudio = new P_MultimediaAudioHTML(extra.getUrlLocal(),Integer.toString(p.getPubpr()),p.getPubrr());
														div +=paudio.getHtml();
													}
													
												div+="</div>";
											}
											
										}
										
										// Only cells of the first sub-question start visible,
										// matching the header. The empty alineamiento_id leaves
										// the ayudaMat label blank.
										if(fila1 == 0){
											m = m + "<td id=\""+p.getPubpr()+"\" class=\"col" + c.getPubpr() + "-" + preguntas.indexOf(p) + "\" style=\"display:block;\"><div style='float:right'>"+div + "</div>" + getInputRespuesta(p, r2, v, disposicion, "", this.campo.getPubpr()) + "</td>";
											
										}else{
											m = m + "<td id=\""+p.getPubpr()+"\" class=\"col" + c.getPubpr() + "-" + preguntas.indexOf(p) + "\" style=\"display:none;\"><div style='float:right'>"+div + "</div>" + getInputRespuesta(p, r2, v, disposicion, "", this.campo.getPubpr()) + "</td>";
											
										}
						}
						// fila1 counts every sub-question, even one that produced no cell, so
						// column visibility follows the sub-question's position.
						fila1++;
					} // fin for preguntas
					
				j++;
			}
			
			m = m + "</tr></table></div>";
			
			/**
			 * Cambio de pregunta
			 */
			
			
			try {
				// URL-encoding lets the names sit inside the single-quoted onclick arguments:
				// "Precio;Calidad;" becomes "Precio%3BCalidad%3B", and spaces become plus signs.
				// If encoding fails, the raw string is kept.
				nombres = URLEncoder.encode(nombres, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			m += "<div style=\"width:100%\">";
			
			// The back button starts hidden because the first column is the one showing.
			m += "<div style=\"float:left;width:10%\"><input id=\"ant"+ c.getPubpr() +"\" type=\"image\" value=\"<<\"  src=\"img/ic_menu_back.png\" style=\"visibility:hidden;\" onclick=\"disminuirColumna(this,"+ c.getPubpr() +", '"+ nombres + "');\"></div>";
			// The page indicator starts at 1 out of the number of sub-questions, invisible ones
			// included.
			m += "<div style=\"float:left;width:80%;text-align:center;\"><p id=\"numpag"+c.getPubpr()+"\" style=\"padding-top:10%;\">1/"+preguntas.size()+"</p></div>";
			// With a single sub-question no forward button is written.
			if(preguntas.size()>1){
				m += "<div style=\"float:right;width:10%\"><input id=\"sig"+ c.getPubpr() +"\" type=\"image\" value=\">>\"  src=\"img/ic_menu_forward.png\" onclick=\"aumentarColumna('"+ preguntas.size() +"', this, "+ c.getPubpr() +", '"+ nombres + "');\"></div>";
			}
			
			String fotos = "";
			if(c.multimediaP.size()>0){
				
				for(int i=0;i<c.multimediaP.size();i++){
					
					Multimedia m_aux = c.multimediaP.get(i);
					
					if(m_aux.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML pvideo = new P_MultimediaVideoHTML(m_aux.getUrlLocal());
						fotos += pvideo.getHtml();
					}else if(m_aux.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML pimagen = new P_MultimediaImagenHTML(m_aux.getUrlLocal());
						fotos += pimagen.getHtml();
					}else if(m_aux.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML paudio = new P_MultimediaAudioHTML(m_aux.getUrlLocal(),Integer.toString(c.getPubpr()),"");
						fotos += paudio.getHtml();
					}
					
					
				}
				fotos = "<div class=\"span12 fotoMult\">"+fotos+"</div>";
			}
			
			String clase = "";
			clase = this.campo.isRequired() ? "wellOb" : "wellNoOb";
			// Here the header part is only the title, with no legend.
			html = this.campo.formarHTML(c.getTitulo(), clase , titulo, "" , m, fotos);
		}
	}
	
	/**
	 * Axes layout: instead of a table it writes a placeholder div and a hidden input, plus JSON
	 * for the sub-questions, answers and scale captions, which loadCuadrant receives.
	 */
	private void crearMatEjes(String titulo, Campos_Encuesta c, String v, String disposicion){
		html = "";
		String fotos = "";
		this.campo=c;
		if (this.campo.isVisible()){
			if(v.length() > 0){
				setValue(v);
			}
				
			String m = "<div id=\"eje" + this.campo.getPubpr() + "\" style=\"max-width:800px;margin:0 auto;\"></div>\n<input type=\"hidden\" name=\"eje" + this.campo.getPubpr() + "\" id=\"" + this.campo.getPubpr() + "\"/>";
			
			List<Campos_Encuesta> campos = new ArrayList<Campos_Encuesta>(this.campo.getPreguntasMatriz());
			PreguntaOrden po = new PreguntaOrden();
			List<Campos_Encuesta> preguntas;
			
			if(c.getOrdenpreguntas()!=null){
				preguntas = po.reordenar(campos, c.getOrdenpreguntas());
			}else{
				preguntas = campos;
			}
			
			List<Respuesta> respuestas;
			if(!this.campo.isOrdenado()){
				respuestas = new ArrayList<Respuesta>(this.campo.getRespuestas().values());
				
				if(this.campo.getOrdenrespuestas()!=null){
					RespuestaOrden ro = new RespuestaOrden();
					respuestas = ro.reordenar(respuestas, this.campo.getOrdenrespuestas());
				}else{
					Collections.sort(respuestas, new RespuestaComparable());
				}
				
				this.campo.setRespsOrdenadas(respuestas);
				this.campo.setOrdenado(true);
			}else{
				respuestas = this.campo.getRespsOrdenadas();
			}
			String resps = "";
			String escalas = "";
			int fila = 0;
			// An answer label may hold up to three parts split on '#': the name, then one or two
			// scale captions. "Calidad#Baja#Alta" gives the label "Calidad" with captions "Baja"
			// and "Alta". Spaces become &nbsp; in every part.
			for (Respuesta r : respuestas){
				String label [] = r.getLabel().split("\\#");
				resps+="{\"label\":\""+label[0].replace(" ", "&nbsp;")+"\"}";
				if(label.length>1){
					// Captions from the second answer on are prefixed with a comma, and each extra
					// caption within one answer carries its own leading comma, so the array never
					// starts with one.
					if(fila>0){
	        			escalas+=",";
	        		}
					escalas+="{\"escala\":\""+label[1].replace(" ", "&nbsp;")+"\"}";
				}else{
					if(fila>0){
	        			escalas+=",";
	        		}
					
					if(fila == 0){
						escalas+="{\"escala\":\""+context.getString(R.string.debil).replace(" ", "&nbsp;")+"\"}";
						escalas+=",{\"escala\":\""+context.getString(R.string.fuerte).replace(" ", "&nbsp;")+"\"}";
					}else{
						escalas+="{\"escala\":\""+context.getString(R.string.negativa).replace(" ", "&nbsp;")+"\"}";
						escalas+=",{\"escala\":\""+context.getString(R.string.postitiva).replace(" ", "&nbsp;")+"\"}";
					}
					
				}
					
				if(label.length>2){
					escalas+=",{\"escala\":\""+label[2].replace(" ", "&nbsp;")+"\"}";
					
				}
				
				// A comma follows every answer but the last, so the answers array has no trailing
				// comma.
				if(fila < respuestas.size()-1){
					resps+=",";
				}
				
				fila++;
			}
			
			
			
			String preg = "";
			
			// Only visible sub-questions are listed. img holds the local URL of the first attached
			// media, or the empty string.
			for(Campos_Encuesta p : preguntas){
				
					if(p.isVisible()){
						
						if(p.multimediaP.size() >0){
							preg+="{\"id\":\""+p.getPubpr()+"\",\"name\":\""+p.getLabel().replace(" ", "&nbsp;")+"\",\"shortName\":\""+p.getLabel().replace(" ", "&nbsp;")+"\",\"img\":\""+p.multimediaP.get(0).getUrlLocal()+"\"}";
						}else{
							preg+="{\"id\":\""+p.getPubpr()+"\",\"name\":\""+p.getLabel().replace(" ", "&nbsp;")+"\",\"shortName\":\""+p.getLabel().replace(" ", "&nbsp;")+"\",\"img\":\"\"}";
						}
						Log.d(tag, "multi "+p.multimediaP.toString());
						
						// Every entry ends with a comma; the substring below drops the last one.
						preg +=",";
					}
					
			}
			Log.d(tag, "Preguntas "+preg);
			
			try {
				// Requires at least one visible sub-question. With none, preg is empty and
				// substring(0, -1) throws StringIndexOutOfBoundsException, which neither catch
				// handles.
				preg = preg.substring(0, preg.length()-1);
				
				// Parsing the hand-built strings into JSONArray checks their syntax. If any of
				// them does not parse, the JSONException is printed and the loader image below is
				// not added.
				JSONArray preguntas1 = new JSONArray("["+preg+"]");
				JSONArray respuestas1 = new JSONArray("["+resps+"]");
				JSONArray escalas1 = new JSONArray("["+escalas+"]");
				JSONObject labels = new JSONObject();
				// The three label texts are sent as empty strings.
				labels.put("arrastra", "");
				labels.put("noelem", "");
				labels.put("instrucc", "");
				
				// The zero-size image exists for its onload, which calls loadCuadrant with the
				// matrix id and the four URL-encoded JSON strings once the image loads.
				m += "<img  src='img/bulb.png' width='0' height='0' onload=\"loadCuadrant('"+this.campo.getPubpr()+"', '"+URLEncoder.encode(preguntas1.toString(), "utf-8")+"', '"+URLEncoder.encode(respuestas1.toString(), "utf-8")+"', '"+URLEncoder.encode(escalas1.toString(), "utf-8")+"', '"+URLEncoder.encode(labels.toString(), "utf-8")+"')\" />";
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			
			if(c.multimediaP.size()>0){
				
				for(int i=0;i<c.multimediaP.size();i++){
					
					Multimedia m_aux = c.multimediaP.get(i);
					
					if(m_aux.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML pvideo = new P_MultimediaVideoHTML(m_aux.getUrlLocal());
						fotos += pvideo.getHtml();
					}else if(m_aux.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML pimagen = new P_MultimediaImagenHTML(m_aux.getUrlLocal());
						fotos += pimagen.getHtml();
					}else if(m_aux.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML paudio = new P_MultimediaAudioHTML(m_aux.getUrlLocal(),Integer.toString(c.getPubpr()),"");
						fotos += paudio.getHtml();
					}
					
					
				}
				fotos = "<div class=\"span12 fotoMult\">"+fotos+"</div>";
			}
			
			String clase = "";
			clase = this.campo.isRequired() ? "wellOb" : "wellNoOb";
			// The header part ends with a closing table tag after the title.
			html = this.campo.formarHTML(c.getTitulo(), clase , "<div id=\""+c.getPubpr()+"\"></div>" + titulo + "</table>" , "" , m, fotos);
				
			
			
		}
	}
	
	/**
	 * 
	 * @param p pregunta a procesar
	 * @param r respuesta padre de la matriz
	 * @param v datos anteriores
	 * @return codigo de la pregunta
	 */
	
	private String getInputRespuesta(Campos_Encuesta p, Respuesta r,  String v, String disposicion, String alineamiento_id, int fill){
		
		// Builds the markup for one cell from the sub-question's type, compared ignoring case:
		// info, mltext, mlnum, datepicker, checkbox or groupbutton. Any other type returns the
		// empty string.
		String codigoHTML = "";
		String clase = "";
		String tam = "";
		// The paged layout styles inputs with the span5 class; the grid gives them an inline width
		// of anchoResp with a 50px floor.
		boolean pag = disposicion.equalsIgnoreCase("pagporresp");
		if(!pag){
			tam = "style='width:"+anchoResp+"px;min-width:50px;'";
			
		}else{
			clase = "span5";
		}
		// info cells show the sub-question's label as markup instead of an input.
		if(p.getType().equalsIgnoreCase("info")){
			codigoHTML = p.getLabel();
			
		}else if(p.getType().equalsIgnoreCase("mltext") || p.getType().equalsIgnoreCase("mlnum")){
			String tipo = null;
			if(p.getType().equalsIgnoreCase("mltext")){
				tipo = "text";
			}else if(p.getType().equalsIgnoreCase("mlnum")){
				tipo = "number";
			}
			
			String valorCodificado = r.getValor();
			
			try {
				valorCodificado = URLEncoder.encode(valorCodificado, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// Ids join the question and answer ids with '|', so question 7 with answer 31 gives
			// 7|31. The wrapper div repeats that id with a div prefix so the focus handlers can
			// resize it.
			codigoHTML = "<div id=\"div" +  p.getPubpr() + "|" + r.getPubrr() + "\" class=\"row-fluid\" style=\"margin-top: 5px;width:"+anchoResp+"px;min-width:50px;\">";
			codigoHTML += "<label class='ayudaMat ayuda"+fill+"'>" + alineamiento_id + "</label>";
			// The value is HTML-escaped, and getValue runs on every key release. Focus widens the
			// wrapper to width/2 minus anchoResp and blur restores anchoResp: width 400 with
			// anchoResp 75 gives 125 on focus.
			codigoHTML+= "<input type=\""+ tipo +"\" id=\"" + p.getPubpr() + "|" + r.getPubrr() + "\" name=\"" + p.getPubpr() + "\" value=\""+ TextUtils.htmlEncode(r.getValor()) +"\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" onfocus=\"aumentarInput('div" +  p.getPubpr() + "|" + r.getPubrr() + "', "+ (width/2 - anchoResp) +");\" onBlur=\"disminuirInput('div" +  p.getPubpr() + "|" + r.getPubrr() + "', "+anchoResp+");\" class=\"inputs "+ clase +"\" "+tam+"/>";
			codigoHTML += "</div>";
			
		}else if(p.getType().equalsIgnoreCase("datepicker")){
			String min = "";
			String max = "";
			// min and max are passed only when both are non-null, and an empty one stays as the
			// empty string.
			if(p.getMax()!=null && p.getMin()!=null){
				if(p.getMax().length()>0 && p.getMin().length()>0){
					min =  p.getMin();
					max = p.getMax();
				}else if(p.getMin().length()>0 && p.getMax().length()==0){
					min =  p.getMin();
				}else if(p.getMin().length()==0 && p.getMax().length()>0){
					max = p.getMax();
				}
			}
			String dato = "";
			
			if(p.getDato()!=null){
				dato = p.getDato();
			}
			String r_img = "";
			// A green calendar icon shows once the answer has a value, and a blue one while it is
			// empty.
			if(r.getValor().length()>0){
				r_img = "img/calendario_64_verde.png";
			}else{
				r_img = "img/calendario_64_azul.png";
			}
			
			// The format comes from the dato mask: any space means datetime, exactly hh:mm in any
			// case means time, and anything else means date. For example, "dd/mm/yyyy hh:mm" gives
			// datetime.
			String formato = "date";
			if(dato.contains(" ")){
				formato = "datetime";
			}else if(dato.equalsIgnoreCase("hh:mm")){
				formato = "time";
			}else{
				formato = "date";
			}
			
			codigoHTML= "<div class=\"row-fluid\" style=\"margin-top: 10px;;width:"+anchoResp+"px;min-width:50px;\">";
			// The icon's id uses the answer's own pubpr rather than p's.
			codigoHTML+= "<img  id=\"" + r.getPubpr() + "|" + r.getPubrr() + "\"  name=\""+ TextUtils.htmlEncode(r.getValor()) +"\" class=\"ui-state-default\" onclick=\"showDate('"+formato+"' , '"+min+"', '"+max+"', '"+ r.getPubpr() + "|" + r.getPubrr() +"', '')\" src=\""+ r_img +"\"/>";
			codigoHTML+="</div>";
			
		}else if(p.getType().equalsIgnoreCase("checkbox")){
				
			// The icon follows isContestada, and the hidden input mirrors it as the text true or
			// false. That input is named by the answer's pubpr, so every answer of one question
			// shares a name.
			boolean trigger =  p.isTrigger();
			
			String imagenCheck = "";
			if(r.isContestada()){
				imagenCheck = "img/check_on.png";
			}else{
				imagenCheck = "img/check_off.png";
			}
			
			
			if (trigger){
				codigoHTML = "<div class=\"row-fluid\" style=\"margin-top: 5px;width:"+anchoResp+"px;min-width:50px;\"><label class='ayudaMat ayuda"+fill+"'>" + alineamiento_id + "</label><img width='auto' height='auto' class='checkMat' id=\"" + r.getPubpr() + "|" + r.getPubrr() + "\" name='' onclick=\"setValueCheck(this.id, '" + r.getPubrr() + "', '" + r.getPubpr() + "');\" src=\""+ imagenCheck +"\"/><input  id=\"hidden" + r.getPubpr() + "|" + r.getPubrr() + "\" type='hidden' name='" + r.getPubpr() + "' value='" + r.isContestada() + "'/></div>";
			}else{
				codigoHTML = "<div class=\"row-fluid\" style=\"margin-top: 5px;width:"+anchoResp+"px;min-width:50px;\"><label class='ayudaMat ayuda"+fill+"'>" + alineamiento_id + "</label><img width='auto' height='auto' class='checkMat' id=\"" + r.getPubpr() + "|" + r.getPubrr() + "\" name='' onclick=\"setValueCheck(this.id, '" + r.getPubrr() + "', '" + r.getPubpr() + "');\" src=\""+ imagenCheck +"\"/><input  id=\"hidden" + r.getPubpr() + "|" + r.getPubrr() + "\" type='hidden' name='" + r.getPubpr() + "' value='" + r.isContestada() + "'/></div>";
			}
		}else if(p.getType().equalsIgnoreCase("groupbutton")){
			// Same markup as the checkbox, but with radio icons and setValueRadio, which receives
			// the answer and question ids.
			boolean trigger =  p.isTrigger();
			
			String imagenCheck = "";
			if(r.isContestada()){
				imagenCheck = "img/radio_on.png";
			}else{
				imagenCheck = "img/radio_off.png";
			}
			
			if (trigger){
				codigoHTML = "<div class=\"row-fluid\" style=\"margin-top: 5px;width:"+anchoResp+"px;min-width:50px;\"><label class='ayudaMat ayuda"+fill+"'>" + alineamiento_id + "</label><img width='auto' height='auto' id=\"" + r.getPubpr() + "|" + r.getPubrr() + "\" name='' onclick=\"setValueRadio(this.id, '" + r.getPubrr() + "', '" + r.getPubpr() + "');\" src=\""+ imagenCheck +"\"/><input  id=\"hidden" + r.getPubpr() + "|" + r.getPubrr() + "\" type='hidden' name='" + r.getPubpr() + "' value='" + r.isContestada() + "'/></div>";
			}else{
				
				codigoHTML = "<div class=\"row-fluid\" style=\"margin-top: 5px;width:"+anchoResp+"px;min-width:50px;\"><label class='ayudaMat ayuda"+fill+"'>" + alineamiento_id + "</label><img width='auto' height='auto' id=\"" + r.getPubpr() + "|" + r.getPubrr() + "\" name='' onclick=\"setValueRadio(this.id, '" + r.getPubrr() + "', '" + r.getPubpr() + "');\" src=\""+ imagenCheck +"\"/><input  id=\"hidden" + r.getPubpr() + "|" + r.getPubrr() + "\" type='hidden' name='" + r.getPubpr() + "' value='" + r.isContestada() + "'/></div>";
			}
		}
		
		return codigoHTML;
		
		
	}
	


	public String getHtml(){
		return this.html;
	}
	
	public void setHtml(String h){
		this.html = h;
	}

	/**
	 * Writes every answered cell that has a non-empty value as pubrr|valor; in the order the
	 * answer maps iterate, for example "31|5;32|si;". Returns the empty string when the campo is
	 * invisible or nothing is answered.
	 */
	public String getValue() {
		String respuestas = "";
		
		if(this.campo.isVisible()){
			for(Campos_Encuesta p : this.campo.getPreguntasMatriz()){
				for(Respuesta r : p.getRespuestas().values()){
					if(r.isContestada() && r.getValor().length()>0){
						
						respuestas+= r.getPubrr() + "|" + r.getValor() + ";";
					}
				}
			}
		}
		return respuestas;
	}

	/**
	 * Splits on ';' and then on '|'. Each pair sets the value and the answered flag on every
	 * answer whose pubrr matches ignoring case, and marks both the question and the matrix as
	 * answered.
	 */
	public void setValue(String value) {
		Log.d(tag,"setvalue "+value);
		this.value = value;
		// split drops trailing empty strings, so a final ';' adds no entry.
		String [] tmp = value.split("\\;");
		for (String v : tmp) {
			String aux[] = v.split("\\|");
			for(Campos_Encuesta p : this.campo.getPreguntasMatriz()){
				for(Respuesta r : p.getRespuestas().values()){
					if(r.getPubrr().equalsIgnoreCase(aux[0])){
						// Entries without '|' change nothing, and only the text between the first
						// and second '|' is stored. Answers missing from the string keep their
						// previous state.
						if (aux.length>1){
						r.setValor(aux[1]);
						r.setContestada(true);
						this.campo.setContestada(true);
						p.setContestada(true);
						}
					}
				}
			}
		}
	}

	public Campos_Encuesta getCampo() {
		return campo;
	}

	public void setCampo(Campos_Encuesta campo) {
		this.campo = campo;
	}
	

	
}
