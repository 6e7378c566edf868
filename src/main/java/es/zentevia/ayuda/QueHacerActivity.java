package es.zentevia.ayuda;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.zentevia.contacto.ContactoActivity;
import es.zentevia.menuppal.R;
import es.zentevia.utilidades.Utilidades;

/**
 * Step-by-step guide. The button opens R.string.url_descarga, and the footer links to the contact
 * screen and the legal page.
 */
public class QueHacerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_que_tengo_hacer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Not null here, because setSupportActionBar ran on the previous line.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Utilidades.changeToolbarFont(toolbar, this, "fonts/insightdisplaylight.ttf");

        TextView queHacerTit = (TextView) findViewById(R.id.queHacerTit);
        TextView queHacerText = (TextView) findViewById(R.id.queHacerText);
        TextView queHacerPaso1 = (TextView) findViewById(R.id.queHacerPaso1);
        TextView queHacerPaso1Texto = (TextView) findViewById(R.id.queHacerPaso1Texto);
        TextView queHacerPaso2 = (TextView) findViewById(R.id.queHacerPaso2);
        TextView queHacerPaso2Texto = (TextView) findViewById(R.id.queHacerPaso2Texto);
        TextView queHacerPaso3 = (TextView) findViewById(R.id.queHacerPaso3);
        TextView queHacerPaso3Texto = (TextView) findViewById(R.id.queHacerPaso3Texto);
        TextView queHacerMasDudas = (TextView) findViewById(R.id.queHacerMasDudas);
        Button queHacerBoton = (Button) findViewById(R.id.queHacerBoton);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/latoregular.ttf");
        queHacerTit.setTypeface(typeface);
        queHacerText.setTypeface(typeface);
        queHacerPaso1Texto.setTypeface(typeface);
        queHacerPaso2Texto.setTypeface(typeface);
        queHacerPaso3Texto.setTypeface(typeface);
        queHacerMasDudas.setTypeface(typeface);
        queHacerBoton.setTypeface(typeface);

        // The variable is reused for the bold font. Only the three step headings below take it;
        // the views above keep the regular font.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/latobold.ttf");
        queHacerPaso1.setTypeface(typeface);
        queHacerPaso2.setTypeface(typeface);
        queHacerPaso3.setTypeface(typeface);

        queHacerBoton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPref = getSharedPreferences("configuracion", MODE_PRIVATE);
                String idioma = sharedPref.getString("idioma", "");

                Intent intent = new Intent(Intent.ACTION_VIEW);

                // With no app able to handle the link, startActivity throws
                // ActivityNotFoundException.
                intent.setData(Uri.parse(getString(R.string.url_descarga)));
                startActivity(intent);
            }
        });

        // Runs after setContentView, because it looks up footer views in the same layout.
        setFooter();
    }

    private void setFooter() {

        TextView tvContacta = (TextView)findViewById(R.id.tv_contacta);
        TextView tvLegal = (TextView)findViewById(R.id.tv_legal);
        TextView tvGfk = (TextView)findViewById(R.id.tv_gfk);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/latoregular.ttf");
        tvContacta.setTypeface(typeface);
        tvLegal.setTypeface(typeface);
        tvGfk.setTypeface(typeface);

        tvContacta.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QueHacerActivity.this, ContactoActivity.class);
                startActivity(intent);
                // Closing this screen means Back from the contact screen does not return here.
                finish();
            }
        });

        tvLegal.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPref = getSharedPreferences("configuracion", MODE_PRIVATE);
                String idioma = sharedPref.getString("idioma", "");

                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setData(Uri.parse(getString(R.string.url_legal)));
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back. No result code is set, unlike AyudaActivity.
        this.onBackPressed();
        return true;
    }
}
