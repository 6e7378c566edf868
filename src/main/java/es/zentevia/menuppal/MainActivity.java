package es.zentevia.menuppal;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import es.zentevia.ayuda.QueHacerActivity;
import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBdCodec;
import es.zentevia.bsalida.BandejaSalida;
import es.zentevia.listadoE.OffEncuestas;
import es.zentevia.mensajes.MensajesCodec;
import es.zentevia.quienes.QuienesSomosActivity;
import es.zentevia.utilidades.Utilidades;

/**
 * Pantalla principal (la abren Login y AyudaActivity con los extras idusu e uri): un boton por
 * pantalla, que la abre con los extras que esa pantalla lee.
 */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		Utilidades.changeToolbarFont(toolbar, this, "fonts/insightdisplaylight.ttf");

		String idusu = Integer.toString(getIntent().getIntExtra("idusu", -1));
		String uriServidor = getIntent().getStringExtra("uri");

		abrir(R.id.btn_estudios, OffEncuestas.class, "idusu", idusu, "uriServidor", uriServidor);
		abrir(R.id.btn_bandeja, BandejaSalida.class, "idr", getIdr(idusu), "idusu", idusu, "uriServidor", uriServidor);
		abrir(R.id.btn_mensajes, MensajesCodec.class);
		abrir(R.id.btn_que_hacer, QueHacerActivity.class);
		abrir(R.id.btn_quienes, QuienesSomosActivity.class);
		abrir(R.id.btn_informacion, Informacion.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Mensajes sin leer: los cuenta FcmListenerService en la preferencia "badge"
		String badge = getSharedPreferences("configuracion", MODE_PRIVATE).getString("badge", "0");
		Button mensajes = findViewById(R.id.btn_mensajes);
		mensajes.setText(getString(R.string.msj_title) + ("0".equals(badge) ? "" : " (" + badge + ")"));
	}

	/** El boton id abre la pantalla con los extras, dados como pares nombre, valor. */
	private void abrir(int id, final Class<?> pantalla, final String... extras) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, pantalla);
				for (int k = 0; k < extras.length; k += 2)
					i.putExtra(extras[k], extras[k + 1]);
				startActivity(i);
			}
		});
	}

	/** Id del usuario en el servidor (usuario.idr) */
	private String getIdr(String idusu) {
		ManejadorBdCodec manejadorbd = new ManejadorBdCodec(this, "enquest", null, 1);
		SQLiteDatabase db = manejadorbd.getReadableDatabase();
		String idr = new AccesoBD().listarString(db, new String[] { idusu }, "select idr from usuario where id=?;");
		manejadorbd.cerrarBasedatos(db);
		return idr;
	}
}
