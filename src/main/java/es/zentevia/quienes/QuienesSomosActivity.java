/*
 * Shows the about screen. On creation it first applies any language saved under "idioma" in the
 * private "configuracion" preferences, then inflates the layout, installs the toolbar with an up
 * button and sets custom asset fonts on the toolbar and the body text. setFooter styles the three
 * footer labels and gives two of them click handlers: one opens ContactoActivity and closes this
 * screen, the other opens the legal URL from resources in an external viewer. The toolbar up arrow
 * behaves like the system back key.
 */
package es.zentevia.quienes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.zentevia.contacto.ContactoActivity;
import es.zentevia.menuppal.R;
import es.zentevia.utilidades.Utilidades;

import java.util.Locale;

public class QuienesSomosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences configFile = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        String idioma = configFile.getString("idioma", "");
        Utilidades util =  new  Utilidades();
        // The locale is switched only when a language is stored and it differs, ignoring case,
        // from what Utilidades reports; an empty stored value keeps the current configuration.
        if (idioma.length()>0 && !idioma.equalsIgnoreCase(util.getIdioma())) {
            Locale locale = new Locale(idioma);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // This has to run before setContentView so the layout inflated next resolves its
            // strings in the new locale.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        setContentView(R.layout.activity_quienes_somos);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);// back button at left top corner toolbar


        Utilidades.changeToolbarFont(toolbar, this, "fonts/insightdisplaylight.ttf");

        TextView textView1_1 = (TextView)findViewById(R.id.textView10);
        TextView textView1_2 = (TextView)findViewById(R.id.textView11);
        TextView textView1_3 = (TextView)findViewById(R.id.textView12);

        // Each createFromAsset call builds a new Typeface, and setFooter loads the same asset
        // again for the footer labels.
        Typeface tipoLetra = Typeface.createFromAsset(getAssets(), "fonts/latoregular.ttf");
        textView1_1.setTypeface(tipoLetra);
        textView1_2.setTypeface(tipoLetra);
        textView1_3.setTypeface(tipoLetra);

        setFooter();
    }

    private void setFooter() {
        TextView contacta = (TextView) findViewById(R.id.tv_contacta);
        TextView legal = (TextView) findViewById(R.id.tv_legal);
        TextView gfk = (TextView) findViewById(R.id.tv_gfk);

        Typeface tipoLetra = Typeface.createFromAsset(getAssets(), "fonts/latoregular.ttf");
        contacta.setTypeface(tipoLetra);
        legal.setTypeface(tipoLetra);
        gfk.setTypeface(tipoLetra);

        contacta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(QuienesSomosActivity.this, ContactoActivity.class);
                startActivity(intent);
                // finish removes this screen, so backing out of the contact screen does not return
                // here.
                finish();
            }
        });
        legal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences configFile = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
                String idiomaActivo = configFile.getString("idioma", "");

                // The legal page opens in whatever app handles ACTION_VIEW for that URL, and this
                // screen stays open underneath.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_legal)));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Delegating to onBackPressed closes the screen like the back key; returning true marks
        // the up navigation as handled.
        onBackPressed();
        return true;
    }
}
