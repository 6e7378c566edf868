/*
 * Lists every quota of a survey and opens a detail screen for the one tapped. onCreate reads
 * idenc, and initCuotas loads the quotas and closes the database. drawCuotas then binds the quotas
 * to a CuotaListViewAdapter and to a click listener that reads the same list by position.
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

public class ListadoCuotasActivity extends AppCompatActivity {

    private int idenc;

    protected ManejadorBd manejadorbd;

    protected static final String nombreBD = "enquest";

    protected SQLiteDatabase db;
    private ListView lv;

    private List<Cuota> cuotas;
    private List<String> names_cuotas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Cuota", "ListadoCuotasActivity");
        setContentView(R.layout.activity_listado_cuotas);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lv = (ListView) findViewById(R.id.lv);

        // With no idenc extra the list stays empty and no listener is set.
        idenc = getIntent().getIntExtra("idenc", -1);

        if(idenc != -1) {
            initCuotas();
            drawCuotas();


        }
    }

    private void drawCuotas() {

        // The cast requires listCuotasEncuesta to return an ArrayList; otherwise a
        // ClassCastException is thrown.
        if(cuotas != null && cuotas.size() > 0) {
            CuotaListViewAdapter cuotalistviewadapter = new CuotaListViewAdapter(ListadoCuotasActivity.this, R.layout.fragment_horario, (ArrayList<Cuota>) cuotas);
            lv.setAdapter(cuotalistviewadapter);


            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {

                    // position indexes cuotas directly because the adapter was built on that list.
                    Cuota cuota = cuotas.get(position);

                    // Quotas with many rules open as a list instead of pie charts
                    if(cuota.getReglas_cuota().size() > 10) {

                        // For example, 11 rules open ListadoReglaCuotasActivity and 10 open
                        // CuotasActivity; both receive idenc and the quota id.
                        Intent i = new Intent(ListadoCuotasActivity.this, ListadoReglaCuotasActivity.class);
                        i.putExtra("idenc", idenc);
                        i.putExtra("idcuota", cuota.getId());
                        startActivity(i);
                    } else {
                        Intent i = new Intent(ListadoCuotasActivity.this, CuotasActivity.class);
                        i.putExtra("idenc", idenc);
                        i.putExtra("idcuota", cuota.getId());
                        startActivity(i);
                    }
                }
            });
        }
    }

    protected void initCuotas() {

        setManejador();
        db = manejadorbd.getReadableDatabase();

        CuotaAccesoBD cuotaAccesoBD = new CuotaAccesoBD();

        cuotas = cuotaAccesoBD.listCuotasEncuesta(db, idenc);

        // Closed as soon as the list is read, so the adapter and listener work only from the
        // loaded objects.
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
