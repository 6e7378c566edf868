/*
 * Android view that shows a question title above a star rating bar, both in a grey vertical
 * container with 10-pixel side margins. The title and the bar share one visibility, set at
 * construction and changed together by cambiaVisibilidad, and getValue reports the current rating
 * as text.
 */
package es.zentevia.preguntas;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import es.zentevia.enquestaudit.R;
import es.zentevia.multimedia.Multimedia;

import java.util.ArrayList;

public class P_RatingBar extends LinearLayout{

	TextView label;
	RatingBar ratingBar;
	String tag = P_RatingBar.class.getName();
	
	/**
	 * Inflation constructor; it builds no children, so label and ratingBar stay null and the other
	 * methods would fail.
	 */
	public P_RatingBar(Context context, AttributeSet attrs){
		super(context, attrs);

	}
	
	public P_RatingBar( Context c, String tittle, int numStars, float defaultRating, int visibility, ArrayList<Multimedia> multimedia ){
	
		super(c);
		LinearLayout linearLayout = new LinearLayout(c);
		LayoutParams paramsLinear = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		paramsLinear.setMargins(10, 0, 10, 0);
		linearLayout.setLayoutParams(paramsLinear);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setBackgroundResource(R.color.grey);

		label = new TextView(c);
		label.setText(tittle);
		label.setTextColor(Color.BLACK);
		label.setVisibility(visibility);
		
		LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		ratingBar = new RatingBar(c);
		ratingBar.setLayoutParams(params1);
		ratingBar.setNumStars(numStars);
		ratingBar.setRating(defaultRating);
		ratingBar.setVisibility(visibility);

		linearLayout.addView(label);
		linearLayout.addView(ratingBar);
		addView(linearLayout);
	}
	
	public void cambiaVisibilidad(int visibility){
		label.setVisibility(visibility);
		ratingBar.setVisibility(visibility);
	}
	
	/**
	 * A rating of 3.5 gives "3.5", and a whole rating of 4 gives "4.0".
	 */
	public String getValue(){
		Float valor = (ratingBar.getRating());
		return new String(Float.toString(valor));
	}
	
	public TextView getLabel() {
		return label;
	}

	/**
	 * Replaces only the field; the TextView already added to the layout stays on screen.
	 */
	public void setLabel(TextView maintitle) {
		this.label = maintitle;
	}
	
	
}
