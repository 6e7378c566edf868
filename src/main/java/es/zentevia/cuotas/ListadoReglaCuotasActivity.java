/*
 * Lists the rules of one quota and opens ReglaCuotaActivity for the rule tapped.
 * ListadoCuotasActivity starts it for quotas with more than ten rules. It needs both idenc and
 * idcuota, loads that quota once, and closes the database straight after. It reuses the quota list
 * layout with a ReglaCuotaListViewAdapter.
 */
package es.zentevia.cuotas;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import es.zentevia.bd.CuotaAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.R;

import java.util.ArrayList;
import java.util.List;

public class ListadoReglaCuotasActivity extends AppCompatActivity {

    private int idenc;
    private int idcuota;

    protected ManejadorBd manejadorbd;

    protected static final String nombreBD = "enquest";

    protected SQLiteDatabase db;
    private ListView lv;

    private Cuota cuota;
    private List<String> names_cuotas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Cuota", "ListadoReglaCuotasActivity");
        setContentView(R.layout.activity_listado_cuotas);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lv = (ListView) findViewById(R.id.lv);

        idenc = getIntent().getIntExtra("idenc", -1);
        idcuota = getIntent().getIntExtra("idcuota", -1);

        // If either extra is missing, nothing is loaded and the list stays empty.
        if(idenc != -1 && idcuota != -1) {
            initCuotas();
            drawCuotas();


        }
    }

    private void drawCuotas() {

        // A null quota, a null rule list or no rules leaves the list empty. The cast needs
        // getReglas_cuota to return an ArrayList.
        if(cuota != null && cuota.getReglas_cuota() != null && cuota.getReglas_cuota().size() > 0) {
            ReglaCuotaListViewAdapter reglacuotalistviewadapter = new ReglaCuotaListViewAdapter(ListadoReglaCuotasActivity.this,
                    R.layout.fragment_horario, (ArrayList<ReglaCuota>) cuota.getReglas_cuota());
            lv.setAdapter(reglacuotalistviewadapter);


            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {

                    Intent i = new Intent(ListadoReglaCuotasActivity.this, ReglaCuotaActivity.class);
                    i.putExtra("idenc", idenc);
                    // Passes the id of the rule at the tapped position, read from the same list
                    // the adapter shows.
                    i.putExtra("idreglacuota", cuota.getReglas_cuota().get(position).getId());
                    startActivity(i);
                }
            });
        }
    }

    protected void initCuotas() {

        setManejador();
        db = manejadorbd.getReadableDatabase();

        CuotaAccesoBD cuotaAccesoBD = new CuotaAccesoBD();

        cuota = cuotaAccesoBD.getCuotaEncuesta(db, idenc, idcuota);


        // Closed right after loading; the views use only the loaded Cuota.
        manejadorbd.cerrarBasedatos(db);

    }

    protected void setManejador() {

        manejadorbd = new ManejadorBd(this, nombreBD, null, 1);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
