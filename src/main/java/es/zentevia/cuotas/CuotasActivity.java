/*
 * Shows one quota of a survey as a titled block of pie charts, one per rule, each giving the
 * rule's progress as a percentage and as "done of total". onCreate reads idenc and idcuota from
 * the launching intent. initCuotas loads the quota from the local database and closes it, and
 * drawCuotas then builds the views from the loaded object, so drawing never touches the database.
 */
package es.zentevia.cuotas;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import az.plainpie.PieView;

import es.zentevia.bd.CuotaAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.R;

public class CuotasActivity extends AppCompatActivity {

    final String tag = CuotasActivity.class.getName();

    private int idenc;
    private int idcuota;

    protected ManejadorBd manejadorbd;

    protected static final String nombreBD = "enquest";

    protected SQLiteDatabase db;

    private Cuota cuota;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Cuota", "CuotasActivity");
        setContentView(R.layout.activity_cuotas);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without idenc nothing is loaded or drawn; idcuota is passed on even when it is -1.
        idenc = getIntent().getIntExtra("idenc", -1);
        idcuota = getIntent().getIntExtra("idcuota", -1);

        if(idenc != -1) {
            initCuotas();
            drawCuotas();
        }
    }

    /**
     * The database name and version 1 are fixed, and each initCuotas call builds a fresh
     * ManejadorBd.
     */
    protected void setManejador() {

        manejadorbd = new ManejadorBd(this, nombreBD, null, 1);

    }
    protected void initCuotas() {

        setManejador();
        db = manejadorbd.getReadableDatabase();

        CuotaAccesoBD cuotaAccesoBD = new CuotaAccesoBD();

        cuota = cuotaAccesoBD.getCuotaEncuesta(db, idenc, idcuota);

        // Closed right after loading, before any view is built.
        manejadorbd.cerrarBasedatos(db);

    }

    protected void drawCuotas() {

        // A null quota leaves ll_content empty. A quota with no rules still shows the title block,
        // with no charts.
        if(cuota != null) {
            LinearLayout ll_content = (LinearLayout) findViewById(R.id.ll_content);



            LinearLayout ll_cuotas_2 = (LinearLayout) this.getLayoutInflater().inflate(R.layout.ll_cuotas_2, null);

            TextView tv_title = (TextView) ll_cuotas_2.findViewById(R.id.tv_title);
            if(cuota.getTexto() != null) tv_title.setText(cuota.getTexto());

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // One LayoutParams instance, centred horizontally, is reused for every row.
            LinearLayout.LayoutParams mParamsRow = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            mParamsRow.gravity = Gravity.CENTER_HORIZONTAL;

            row.setLayoutParams(mParamsRow);

            // Pie charts are laid out two per row; a trailing odd one gets its own row
            boolean addedrow = false;
            int lastindexrow = 0;
            for(int i = 0; i < cuota.getReglas_cuota().size(); i++) {
                ReglaCuota reglacuota = cuota.getReglas_cuota().get(i);

                View ll_cuota = this.getLayoutInflater().inflate(R.layout.ll_cuota, null);


                PieView mPieView = (PieView) ll_cuota.findViewById(R.id.pieView);

                double llevas = reglacuota.getLlevas() + reglacuota.getLlevas_sin();
                double total = reglacuota.getTotal();
                // Here the cap is per rule, so percent never exceeds 100. A total of 0 gives 0
                // percent instead of dividing by zero.
                if(reglacuota.getTotal() < llevas) llevas = total;


                double percent = total == 0 ? 0 : llevas / total * 100;

                // A zero share is passed to the pie as 0.01, while the inner text still reads
                // 0.0%.
                if (percent <= 0.0) {
                    mPieView.setmPercentage( 0.01f );
                } else {
                    mPieView.setmPercentage( (float) percent );
                }

                // String.format without a locale uses the device default, so the decimal separator
                // may be a comma.
                mPieView.setInnerText(String.format("%.1f", percent) + "%");


                TextView tv_title_cuota = (TextView) ll_cuota.findViewById(R.id.tv_title_cuota);
                TextView tv_subtitle = (TextView) ll_cuota.findViewById(R.id.tv_subtitle);

                tv_title_cuota.setText(reglacuota.getCodigo());
                tv_subtitle.setText((int)llevas+" de "+(int)total);

                row.addView(ll_cuota);

                // Trace for 3 rules: i=0 stays in the row; i=1 completes it, adds it and records
                // lastindexrow 1; i=2 is last and lastindexrow is size-2, so its single-chart row
                // is added. For 1 rule, i=0 is last with addedrow false, so its row is added.
                if((i+1) % 2 == 0) {
                    ll_cuotas_2.addView(row);

                    row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setLayoutParams(mParamsRow);

                    addedrow = true;
                    lastindexrow = i;

                } else {

                    if((i == cuota.getReglas_cuota().size()-1 && addedrow == false)
                            || (i == cuota.getReglas_cuota().size()-1 && lastindexrow == cuota.getReglas_cuota().size()-2)) {

                        ll_cuotas_2.addView(row);
                    }

                    addedrow = false;
                }

                Log.d(tag, reglacuota.getCodigo()+" "+percent);
            }

            ll_content.addView(ll_cuotas_2);

        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action-bar up arrow closes this activity; the item still goes on to the superclass
        // handler.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
