/*
 * An Android view that shows a GPS reading as a caption and two read-only boxes, for longitude and
 * latitude, inside a grey vertical layout. The value is a "longitude|latitude" string. setValue
 * splits it on '|' and fills the longitude box with the first part and the latitude box with the
 * second, while getValue returns the string as stored. The visibility given at construction, or
 * later through cambiaVisibilidad, applies to all five child views together.
 */
package es.zentevia.preguntas;

import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zentevia.enquestaudit.R;

public class P_Gps extends LinearLayout {

	String tag=P_Gps.class.getName();
	TextView label; 
	LocationManager lm;
	ImageButton boton;
	String coordenadas = null;
	String coords[] = null;
	TextView labelLong;
	EditText editTextLong;
	TextView labelLat;
	EditText editTextLat;

	/**
	 * Builds no child views; only the other constructor creates the fields that cambiaVisibilidad
	 * and setValue use.
	 */
	public P_Gps(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public P_Gps(Context context, String label2, int visibilidad) {
		super(context);
	

		LinearLayout lVertical=new LinearLayout(context);
		LinearLayout.LayoutParams p3=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		p3.setMargins(10, 0, 10, 0);
		lVertical.setLayoutParams(p3);

		lVertical.setOrientation(LinearLayout.VERTICAL);
		lVertical.setBackgroundResource(R.color.grey);
		
		label = new TextView(context);
		label.setText(label2);
		label.setTextColor(Color.BLACK);
		label.setVisibility(visibilidad);
		
		labelLong = new TextView(context);
		labelLong.setText(R.string.gps_long);
		labelLong.setTextColor(Color.BLACK);
		labelLong.setVisibility(visibilidad);
		
		// With no reading yet, both boxes start at "0.0", and getValue returns "0.0|0.0" until
		// setValue is called.
		if (coordenadas==null) coordenadas="0.0|0.0";
		coords=coordenadas.split("\\|");
		editTextLong = new EditText(context);
		editTextLong.setText(coords[0]);
		editTextLong.setEnabled(false);
		editTextLong.setVisibility(visibilidad);
		
		labelLat = new TextView(context);
		labelLat.setText(R.string.gps_lat);
		labelLat.setTextColor(Color.BLACK);
		labelLat.setVisibility(visibilidad);
		
		editTextLat = new EditText(context);
		editTextLat.setText(coords[1]);
		editTextLat.setEnabled(false);
		editTextLat.setVisibility(visibilidad);
		
		lVertical.addView(label);
		lVertical.addView(labelLong);
		lVertical.addView(editTextLong);
		lVertical.addView(labelLat);
		lVertical.addView(editTextLat);
		
		this.addView(lVertical);
	}

	public void cambiaVisibilidad(int visibilidad){
		label.setVisibility(visibilidad);
		labelLong.setVisibility(visibilidad);
		editTextLong.setVisibility(visibilidad);
		labelLat.setVisibility(visibilidad);
		editTextLat.setVisibility(visibilidad);
	}
	
	public String getValue() {
		return coordenadas;
	}

	/**
	 * Expects a part on each side of the bar: "2.17|41.38" shows 2.17 as the longitude and 41.38
	 * as the latitude.
	 */
	public void setValue(String coordenadas) {
		this.coordenadas = coordenadas;
		coords=coordenadas.split("\\|");
		editTextLong.setText(coords[0]);
		editTextLat.setText(coords[1]);
	}

	public TextView getLabel() {
		return label;
	}

	public void setLabel(TextView label) {
		this.label = label;
	}


}
