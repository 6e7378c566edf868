/*
 * Shows the contact screen with a toolbar whose up arrow goes back, and a button that opens a mail
 * draft addressed from a string resource with the app name as its subject.
 */
package es.zentevia.contacto;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.zentevia.menuppal.R;
import es.zentevia.utilidades.Utilidades;

/**
 * Pantalla de contacto, abierta desde el pie (tv_contacta) de BandejaSalida, QueHacerActivity,
 * QuienesSomosActivity y MensajesCodec: el boton abre un correo al soporte.
 */
public class ContactoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacto);
		Toolbar toolbar = findViewById(R.id.toolbar);
		// setSupportActionBar must run before the next two lines, which configure the action bar
		// through getSupportActionBar().
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		Utilidades.changeToolbarFont(toolbar, this, "fonts/insightdisplaylight.ttf");

		findViewById(R.id.btn_escribir).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto: URI limits the choice to apps that handle mail
				// addresses.
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.contacto_correo)));
				i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				startActivity(i);
			}
		});
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up behaves exactly like the back key, returning to whichever screen opened this one
		// instead of a fixed parent.
		onBackPressed();
		return true;
	}
}
