package es.zentevia.preguntas;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import es.zentevia.enquestaudit.R;
import es.zentevia.multimedia.Multimedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class P_MatrizMultiple extends LinearLayout{
	String tag=P_MatrizMultiple.class.getName();
	String pregs[];
	String tipospregs[];
	int columnaMostrada=1;
	TextView signoA, signoB;
	LinearLayout llPreguntas;
	LinearLayout llPreg;
	TableLayout tbl;
	TextView label;//TextView que mostrará el label
	TextView numero;
	List<String> resps=new ArrayList<String>();//guarda las distintas respuestas
	//controles de cada pregunta (columna)
	HashMap<Integer,List<View>> pregsBotones=new HashMap<Integer,List<View>>();
	//tipos de control de cada pregunta (columna)
	HashMap<Integer,String[]> tiposResp=new HashMap<Integer,String[]>();

	public P_MatrizMultiple(Context context, AttributeSet attrs) {
		super(context, attrs);
   	}

	public P_MatrizMultiple(final Context contexto, 
			String label,String pregs,String resps,String tiposresps,int visible,String fin,String inicio,ArrayList<Multimedia> multimedia){
		super(contexto);
		
		LinearLayout llVer=new LinearLayout(contexto);
		tbl=new TableLayout(contexto);
		LayoutParams layoutParams=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		//ponemos margen izdo. y drcho. de 10
		layoutParams.setMargins(10,0,10,0);
		llVer.setLayoutParams(layoutParams);
		llVer.setOrientation(LinearLayout.VERTICAL);
		llVer.setBackgroundResource(R.color.grey);
		//alineamos en el centro vertical y horizontal
		tbl.setVerticalGravity(Gravity.CENTER);
		tbl.setHorizontalGravity(Gravity.CENTER);

		//obtenemos el tamaño de la pantalla
		WindowManager wm = (WindowManager) contexto.getSystemService(contexto.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;

		this.label=new TextView(contexto);
		if (fin!=null && inicio!=null)
			this.label.setText(label+"\n"+"("+inicio+"-"+fin+")");
		else{
			this.label.setText(label);
		}
		this.label.setTextColor(Color.BLACK);
		this.label.setVisibility(visible);
		TextView label2=new TextView(contexto);
		label2.setText("");//para que se visualice el TextView como una linea vacia

		this.pregs = pregs.split("\\|");
		String[] aux = resps.split("\\|");
		for(int i=0;i<aux.length;i++){
			if (!this.resps.contains(aux[i])){
				this.resps.add(aux[i]);
			}
		}
		this.tipospregs = tiposresps.split("\\|");
		for (int i=0;i<this.tipospregs.length;i++){
			String[] tiposResp=this.tipospregs[i].split("\\-");
			for (int k=0;k<tiposResp.length;k++)
				tiposResp[k]=tiposResp[k].trim();
			this.tiposResp.put(i, tiposResp);
		}
		try{
			llVer.addView(this.label);
			llVer.addView(label2);

			//recorremos todas las preguntas
			TableRow table=new TableRow(contexto);
			table.setWeightSum(1f);//HABRÁ 60% DE PREGUNTAS Y 40% DE RESPUESTAS
			//recupero el controles de la matriz
			RadioButton botonR;
			CheckBox botonC;
			EditText texto;
			//relleno primera columna vacia
			TextView pregunta= new TextView(contexto);
			pregunta.setText(" ");//para que se visualice el TextView como una linea vacia
			pregunta.setTextColor(Color.BLACK);
			table.addView(pregunta);
			for (int i=0;i<this.pregs.length;i++){
				//Creamos los textos pregunta en cada columna
				pregunta= new TextView(contexto);
				pregunta.setText(" "+this.pregs[i]+" ");
				pregunta.setTextColor(Color.BLACK);
				if (i %2==0) {
					pregunta.setBackgroundResource(R.color.blue_mat3);
				}else{
					pregunta.setBackgroundResource(R.color.blue_mat4);
				}
				TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1f/this.pregs.length);
				pregunta.setLayoutParams(params);

				int sizeTxt=(int)(width*0.6)-10;
				pregunta.setWidth(sizeTxt);
				table.addView(pregunta);
			}
			tbl.addView(table);//incluimos fila de preguntas
			botonR=new RadioButton(contexto);
			botonC=new CheckBox(contexto);
			texto=new EditText(contexto);
			//y por cada respuesta una fila con sus distintos tipos de respuestas
			for (int j=0;j<this.resps.size();j++){	
				table=new TableRow(contexto);
				table.setWeightSum(1f);
				for (int i=0;i<this.pregs.length+1;i++){
					final HashMap<Integer,List<View>> pregsBot=this.pregsBotones;//referencia usada por los listeners
					String tipo;
					if (i==0){//primera columna respuestas
						TextView respuesta= new TextView(contexto);
						respuesta.setText(this.resps.get(j)+" ");
						respuesta.setTextColor(Color.BLACK);
						respuesta.setGravity(Gravity.CENTER_VERTICAL);
						if (j %2==0) {
							table.setBackgroundResource(R.color.blue_mat3);
						}else{
							table.setBackgroundResource(R.color.blue_mat4);
						}
						//seteamos el tamaño del texto
						int sizeTxt=(int)(width*0.4)-10;
						respuesta.setWidth(sizeTxt);
						table.addView(respuesta);
					}
					else{//demás columnas (i=i-1 puesto que i=0 sería la primera columna donde
						//están las respuestas y no las preguntas, por tanto partimos de i=0
						//guardamos los datos de los controles creados
						tipo=this.tiposResp.get(i-1)[j].trim();
						if (tipo.equalsIgnoreCase("radiobutton")){

							List<View> boton;
							boton=this.pregsBotones.get(i-1);
							if (boton==null){
								boton=new ArrayList<View>();
							}
							//creamos boton con id de la pregunta
							botonR=new RadioButton(contexto);
							botonR.setId(i-1);
							botonR.setGravity(Gravity.CENTER_HORIZONTAL);
							if (j %2==0) {
								botonR.setBackgroundResource(R.color.blue_mat1);
							}else{
								botonR.setBackgroundResource(R.color.blue_mat2);
							}
							botonR.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View vista) {
									//hace redirección de los eventos de las vistas de texto
									//a la vista del griddata para que sea ésta la que
									//reciba los eventos y perda el foco el EditText
									//y se produzca el evento onFocusChangeListener en 
									//el editText correspondiente
									requestFocus();
					 				List<View> view=pregsBot.get(vista.getId());//obtenemos la pregunta
					 				//vamos recorriendo todas las respuestas de esa pregunta
					 				for(int i=0;i<view.size();i++){ 
											if (view.get(i).getTag()==null){
							 					if (view.get(i).getId()!=-1)
								 					((RadioButton)view.get(i)).setChecked(false);
							 				}else{
							 					((EditText)view.get(i)).setText("");
							 				}
					 					}
					 				((RadioButton)vista).setChecked(true);
								}
							});
							if (i>1)
								tbl.setColumnCollapsed(i,true);
							boton.add(botonR);
							pregsBot.put(i-1, boton);
							table.addView(botonR);
						//checkbox
						}else if (tipo.equalsIgnoreCase("checkbox")){
							List<View> boton;
							boton=this.pregsBotones.get(i-1);
							if (boton==null){
								boton=new ArrayList<View>();
							}
							botonC=new CheckBox(contexto);
							botonC.setGravity(Gravity.CENTER_HORIZONTAL);
							if (j %2==0) {
								botonC.setBackgroundResource(R.color.blue_mat1);
							}else{
								botonC.setBackgroundResource(R.color.blue_mat2);
							}
							
							if (i>1)
								tbl.setColumnCollapsed(i,true);
							boton.add(botonC);
							pregsBot.put(i-1, boton);
							table.addView(botonC);
						}
						else if (tipo.equalsIgnoreCase("text")){
							List<View> textView;
							textView=this.pregsBotones.get(i-1);
							if (textView==null){
								textView=new ArrayList<View>();
							}
							texto=new EditText(contexto);
							
							//si la respuesta anterior es un radioButton
							if ((j-1>=0) && (this.tiposResp.get(i-1)[j-1].trim().equalsIgnoreCase("radiobutton"))){
								texto.setId(i-1);
								texto.setTag("editText"+Integer.toString(i-1));
								texto.setOnFocusChangeListener(new OnFocusChangeListener(){
									@Override
									public void onFocusChange(View vista, boolean hasFocus) {
										//recuperamos el controles pulsado
										List<View> view=pregsBot.get(vista.getId());
										//vamos recorriendo todas las respuestas
											for(int i=0;i<view.size();i++){ 
												if (view.get(i).getTag()==null){
								 					if (view.get(i).getId()!=-1)
									 					((RadioButton)view.get(i)).setChecked(false);
												}
											}
									}
								});
							}
							//pongo que el tamaño vaya en % de la pantalla
							int sizeTxt=(int)(width*0.4)-20;
							texto.setWidth(sizeTxt);
							setFocusableInTouchMode(true);
							texto.setGravity(Gravity.CENTER_HORIZONTAL);
							if (i>1)
								tbl.setColumnCollapsed(i,true);//se ocultan las columnas de las demás preguntas
							requestFocus();
							textView.add(texto);
							pregsBot.put(i-1, textView);
							table.addView(texto);
						}else if (tipo.equalsIgnoreCase("numeric")){
							List<View> numericView;
							numericView=this.pregsBotones.get(i-1);
							if (numericView==null){
								numericView=new ArrayList<View>();
							}
							texto=new EditText(contexto);
							
							//si la respuesta anterior es un radioButton
							if ((j-1>=0) && (this.tiposResp.get(i-1)[j-1].trim().equalsIgnoreCase("radiobutton"))){
								texto.setId(i-1);
								texto.setTag("editText"+Integer.toString(i-1));
							
								texto.setOnFocusChangeListener(new OnFocusChangeListener(){
									@Override
									public void onFocusChange(View vista, boolean hasFocus) {
										//recuperamos el controles pulsado
										List<View> view=pregsBot.get(vista.getId());
										//vamos recorriendo todas las respuestas
											for(int i=0;i<view.size();i++){ 
												if (view.get(i).getTag()==null){
								 					if (view.get(i).getId()!=-1)
									 					((RadioButton)view.get(i)).setChecked(false);
												}
											}
									}
								});

							}
							texto.setGravity(Gravity.CENTER_HORIZONTAL);
							texto.setKeyListener(new DigitsKeyListener (false, false));
							texto.setMaxWidth(50);
							
							int sizeTxt=(int)(width*0.4)-20;
							texto.setWidth(sizeTxt);
							if (i>1)
								tbl.setColumnCollapsed(i,true);//se ocultan las columnas de las demás preguntas
							numericView.add(texto);
							pregsBot.put(i-1,numericView);
							table.addView(texto);
						}
						
					}
				}
				tbl.addView(table);
			}
		}
		catch(Exception e){
			Log.e(tag,"Error creando los matriz "+e);
		}
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins(0,1,0,0);
		llPreguntas=new LinearLayout(contexto);
		llPreguntas.setOrientation(LinearLayout.HORIZONTAL);
		llPreguntas.setGravity(Gravity.CENTER_HORIZONTAL);
		llPreguntas.setLayoutParams(lp);
		LayoutParams lpTV = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.2f);
		LayoutParams lpLL = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.6f);
		lpLL.setMargins(2,0,2, 0);
		signoA=new TextView(contexto);
		signoB=new TextView(contexto);
		numero=new TextView(contexto);
		TextView slash=new TextView(contexto);
		TextView nPreguntas=new TextView(contexto);
		
		signoA.setText(" <");
		signoA.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		signoA.setTextColor(Color.BLACK);
		signoA.setBackgroundResource(R.color.blue_mat1);
		signoA.setLayoutParams(lpTV);
		signoA.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vista){
				cambiaVisibilidadAntColumna();
				}
			});
		signoA.setVisibility(View.INVISIBLE);
		llPreguntas.addView(signoA);
		
		llPreg=new LinearLayout(contexto);
		llPreg.setOrientation(LinearLayout.HORIZONTAL);
		llPreg.setLayoutParams(lpLL);
		llPreg.setGravity(Gravity.CENTER_HORIZONTAL);
		llPreg.setBackgroundResource(R.color.blue_mat2);
		
		numero.setText("1");
		numero.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		numero.setTextColor(Color.BLACK);
		llPreg.addView(numero);
		slash.setText(" / ");
		slash.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		slash.setTextColor(Color.BLACK);
		llPreg.addView(slash);
		nPreguntas.setText(Integer.toString(this.pregs.length));
		nPreguntas.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		nPreguntas.setTextColor(Color.BLACK);
		llPreg.addView(nPreguntas);
		
		llPreguntas.addView(llPreg);

		signoB.setText("> ");
		signoB.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		signoB.setTextColor(Color.BLACK);
		signoB.setGravity(Gravity.RIGHT);
		if (this.pregs.length>1){//fondo activo si hay más de una pregunta
			signoB.setBackgroundResource(R.color.blue_mat1);
		}else{
			signoB.setBackgroundResource(R.color.grey_dark);
		}
		signoB.setLayoutParams(lpTV);
		signoB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vista){
				cambiaVisibilidadSigColumna();
			}
		});
		llPreguntas.addView(signoB);
		
		//Añadimos la tabla al linear layout
		llVer.addView(tbl);
		llVer.addView(llPreguntas);//para las preguntas
		this.addView(llVer);
	}
	
	public void cambiaVisibilidad(int visible){		
		this.label.setVisibility(visible);
		for (int i=0;i<tbl.getChildCount();i++){
			tbl.getChildAt(i).setVisibility(visible);
		}
	}
	
	public void cambiaVisibilidadSigColumna(){
		if (columnaMostrada>=this.pregs.length)
			return;
		signoA.setVisibility(View.VISIBLE);
		//escondo la columna actual y muestro la columna siguiente, para que así el usuario vea solo una columna
		int o=0;
		TableRow fila=(TableRow)tbl.getChildAt(o);
		int noColumna=fila.getChildCount();//obtengo numero de columnas total
		tbl.setColumnCollapsed(columnaMostrada,true);//escondo columna mostrada actual
		columnaMostrada++;//paso a la columna siguiente
		tbl.setColumnCollapsed(columnaMostrada,false);//muestro la columna actual
		numero.setText(Integer.toString(columnaMostrada));
		if (noColumna-1==columnaMostrada)
			signoB.setVisibility(View.INVISIBLE);
	}
	
	public void cambiaVisibilidadAntColumna(){
		signoB.setVisibility(View.VISIBLE);
		//escondo la columna actual y muestro la columna anterior, para que así el usuario vea solo una columna
		tbl.setColumnCollapsed(columnaMostrada,true);//escondo columna mostrado actual
		columnaMostrada--;//paso a la columna anterior
		tbl.setColumnCollapsed(columnaMostrada, false);//muestro la columna actual
		numero.setText(Integer.toString(columnaMostrada));
		if (columnaMostrada==1)
			signoA.setVisibility(View.INVISIBLE);
	}
	
	public String getValue() {
		//Recuperamos el numero total de respuestas de la matriz (resps.size())
		//Recuperamos el numero total de preguntas de la matriz (pregs.length)
		String returnValue = new String();
		
		List<View> botones;
		String[] tiposBotones;
		for (int i =0; i<this.pregs.length;i++){//recorre cada pregunta
			botones = pregsBotones.get(i);
			tiposBotones = tiposResp.get(i);
			for (int j=0;j<resps.size();j++){//por cada respuesta
				if (tiposBotones[j].equalsIgnoreCase("radiobutton")){
					//si hay un control checked lo recuperamos
					if (((RadioButton)botones.get(j)).isChecked()){
						//vamos concatenando las diferentes respuestas
						returnValue+=resps.get(j)+";";
					}
					
				}
				else if(tiposBotones[j].equalsIgnoreCase("checkbox")){//recogemos los checkbox que estem marcats
					if (((CheckBox)botones.get(j)).isChecked()){
						//vamos concatenando las diferentes respuestas
						returnValue+=resps.get(j)+";";
					}
				}
				else if (tiposBotones[j].equalsIgnoreCase("text")|| tiposBotones[j].equalsIgnoreCase("numeric")){
					EditText v=((EditText)botones.get(j));
					
					if (v.getText().length()>0){
						returnValue+=v.getText().toString()+";";
					}else
						returnValue+="#;";
				}
			}
		}
		return returnValue;
	}
	
	public String getValuePorPregunta() {
		//Recuperamos el numero total de respuestas de la matriz (resps.size())
		//Recuperamos el numero total de preguntas de la matriz (pregs.length)
		String returnValue = new String();
		
		List<View> botones;
		String[] tiposBotones;
		for (int i =0; i<this.pregs.length;i++){//recorre cada pregunta
			botones = pregsBotones.get(i);
			tiposBotones = tiposResp.get(i);
			for (int j=0;j<resps.size();j++){//por cada respuesta
				if (tiposBotones[j].equalsIgnoreCase("radiobutton")){
					//si hay un control checked lo recuperamos
					if (((RadioButton)botones.get(j)).isChecked()){
						//vamos concatenando las diferentes respuestas
						returnValue+=resps.get(j)+";";
					}
					
				}
				else if(tiposBotones[j].equalsIgnoreCase("checkbox")){//recogemos los checkbox que estem marcats
					if (((CheckBox)botones.get(j)).isChecked()){
						//vamos concatenando las diferentes respuestas
						returnValue+=resps.get(j)+";";
					}
				}
				else if (tiposBotones[j].equalsIgnoreCase("text")|| tiposBotones[j].equalsIgnoreCase("numeric")){
					EditText v=((EditText)botones.get(j));
					
					if (v.getText().length()>0){
						returnValue+=v.getText().toString()+";";
					}else
						returnValue+="#;";
				}
			}
			returnValue+="|";
		}
		return returnValue;
	}

	public String[] getPregs() {//para sacar las preguntas de la matriz
		return pregs;
	}

	public TextView getLabel() {
		return label;
	}

	public void setLabel(TextView label) {
		this.label = label;
	}
}
