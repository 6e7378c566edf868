/*
 * Overrides hooks of Mensajes to style this screen: it loads fonts from the app's assets for
 * texts, buttons and dialog titles, uses the mensajes_codec layout, and sets the background and
 * text colors. setActionbar makes the toolbar the action bar with an up arrow and then calls
 * setFooter. setFooter gives the footer links their font and their click handlers.
 */
package es.zentevia.mensajes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import es.zentevia.contacto.ContactoActivity;
import es.zentevia.menuppal.Login;
import es.zentevia.menuppal.R;
import es.zentevia.utilidades.Utilidades;

public class MensajesCodec extends Mensajes {

	@Override
	protected void setTypeFaceText(TextView text) {
		
		// A new Typeface is created from the asset file on each call.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/insightregular.ttf"); 
		text.setTypeface(font);		
		
	}

	@Override
	protected void setTypeFaceButton(Button btn) {
		
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/insightregular.ttf"); 
		btn.setTypeface(font);		
	}

	@Override
	protected void setTypeFaceAlertTittle(AlertDialog alert) {
		
		if (alert != null) {
			// Only a non-null dialog gets the custom title view, built from title_alert with the
			// light display font.
			View alertTittle = getLayoutInflater().inflate(R.layout.title_alert,null);
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/insightdisplaylight.ttf"); 
			TextView tvTittle = (TextView) alertTittle.findViewById(R.id.txt_title);
			tvTittle.setTypeface(font);
			alert.setCustomTitle(alertTittle);
		}		
	}

	@Override
	protected void setBtnAtras() {		
		// The back action opens Login rather than only closing this screen.
		startActivity(new Intent(this, Login.class)); 
	}

	@Override
	protected void setActionbar() {

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);        

		Utilidades.changeToolbarFont(toolbar, this, "fonts/insightdisplaylight.ttf");

		// setFooter runs here, so the footer views must already be in the current layout. A
		// missing one would make findViewById return null, and setTypeface would then fail.
		setFooter();	
	}
	
	private void setFooter(){
		
		TextView contacta = (TextView) findViewById(R.id.tv_contacta);
		TextView legal = (TextView) findViewById(R.id.tv_legal);
		TextView footerText = (TextView) findViewById(R.id.tv_gfk);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/latoregular.ttf"); 
		contacta.setTypeface(font);
		legal.setTypeface(font);
		footerText.setTypeface(font);
	
		contacta.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MensajesCodec.this, ContactoActivity.class);
				startActivity(intent);
				// The screen is finished after the contact screen opens, so going back does not
				// return here.
				finish();				
			}
		});
		
		legal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SharedPreferences mispreferencias = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
				String idioma = mispreferencias.getString("idioma", "");

				// The legal link opens url_legal in whatever app handles ACTION_VIEW.
				Intent i = new Intent(Intent.ACTION_VIEW);   
				i.setData(Uri.parse(getString(R.string.url_legal)));   
				startActivity(i); 					
				
			}
		});	
	}	

	@Override
	protected void setContentView() {
		
		Log.d(tag, "MsjCODEC");
		
		setContentView(R.layout.mensajes_codec);		
	}

	@Override
	protected int getColorBackground() {
		
		// The background color comes from a resource, while the text color is fixed to white.
		return getResources().getColor(R.color.orange_dora_desp);
	}

	@Override
	protected int getColorText() {
		
		return Color.WHITE;
	}

	@Override
	protected void setTypeface(TextView text) {
		
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/insightregular.ttf"); 
		text.setTypeface(font);			
	}
	
	

}
