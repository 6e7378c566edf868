package es.zentevia.cuotas;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import az.plainpie.PieView;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.ReglaCuotaAccesoBD;
import es.zentevia.enquestaudit.R;

/**
 * Shows one rule of a quota (extras idenc, idreglacuota) as a pie chart, drawn as each rule is in
 * CuotasActivity.
 */
public class ReglaCuotaActivity extends AppCompatActivity {

    private int idenc;
    private int idreglacuota;

    protected ManejadorBd manejadorbd;

    protected static final String nombreBD = "enquest";

    protected SQLiteDatabase db;

    private ReglaCuota reglacuota;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Cuota", "ReglaCuotaActivity");
        // The chart tile CuotasActivity repeats per rule is this whole screen.
        setContentView(R.layout.ll_cuota);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        idenc = getIntent().getIntExtra("idenc", -1);
        idreglacuota = getIntent().getIntExtra("idreglacuota", -1);

        // Both extras are required, as in ListadoReglaCuotasActivity.
        if(idenc != -1 && idreglacuota != -1) {
            setManejador();
            db = manejadorbd.getReadableDatabase();
            reglacuota = new ReglaCuotaAccesoBD().getReglaCuotaById(db, idreglacuota);
            manejadorbd.cerrarBasedatos(db);
            drawReglaCuota();
        }
    }

    protected void drawReglaCuota() {
        if(reglacuota == null) return;

        double total = reglacuota.getTotal();
        double llevas = Math.min(reglacuota.getLlevas() + reglacuota.getLlevas_sin(), total);
        double percent = total == 0 ? 0 : llevas / total * 100;

        PieView mPieView = (PieView) findViewById(R.id.pieView);
        // A zero share is drawn as 0.01 rather than 0, as in CuotasActivity.
        mPieView.setmPercentage(percent <= 0.0 ? 0.01f : (float) percent);
        mPieView.setInnerText(String.format("%.1f", percent) + "%");

        ((TextView) findViewById(R.id.tv_title_cuota)).setText(reglacuota.getCodigo());
        ((TextView) findViewById(R.id.tv_subtitle)).setText((int)llevas+" de "+(int)total);
    }

    protected void setManejador() {
        manejadorbd = new ManejadorBd(this, nombreBD, null, 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
