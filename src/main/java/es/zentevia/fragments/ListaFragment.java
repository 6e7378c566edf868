/*
 * Lists the surveys (Encuesta) of one user and project, read from the local SQLite database
 * "enquest", and reports list clicks to the host activity through OnListaSelectedListener. The
 * caller has to set idusu, idproy, historial and mostrarInactivas before onCreate runs, because
 * onCreate uses mostrarInactivas to choose the loader. With 1, every publication is loaded and a
 * display label is built for each, with inactive ones marked. Any other value loads the project's
 * publications and flags those that have cuotas. Every database access builds a new ManejadorBd
 * and closes the database afterwards. When historial is 1, a click first counts the user's saved
 * cuestionario rows for that survey. The inner adapter draws each row and its link or cuota icon.
 */
package es.zentevia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import es.zentevia.bd.CuotaAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.cuotas.ListadoCuotasActivity;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Encuesta;

import java.util.ArrayList;

public class ListaFragment extends ListFragment {
    protected String tag = ListaFragment.class.getName();

    private static final String nombreBD = "enquest";
    private ManejadorBd manejadorbd;
    private SQLiteDatabase db;

    private String idusu;
    private int idproy;
    private int idGfk;
    private int idrUsr;
    /**
     * A value of 0 sends clicks to onItemSelected and 1 sends them through the history checks;
     * with any other value a click only marks the row as checked.
     */
    private int historial;
    private int mostrarInactivas;

    private ArrayList<Encuesta> encuestas = null;
    /**
     * Holds display labels that line up by position with encuestas. Only inicializarEncuestasAll
     * fills it, so in the other mode it stays empty and the adapter shows plain form names.
     */
    private ArrayList<String> encs =new ArrayList<String>();
    private ArrayAdapter<Encuesta> adapter = null;
    private PublicacionAccesoBD publicacionAccesoBD = new PublicacionAccesoBD();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both lists are recreated here, so if a loader fails before it assigns encuestas, the
        // adapter receives an empty list instead of stale data.
        encs  =new ArrayList<String>();
        encuestas = new ArrayList<Encuesta>();

        // Only a value of 1 selects the list that includes inactive surveys; 0 and every other
        // value use the active-project loader.
        switch (mostrarInactivas) {
       	case 0:
       		inicializarEncuestas();
       		break;
       	case 1: 
       			inicializarEncuestasAll();
       		break;
       		default:
       			inicializarEncuestas();
       		break;
       	}    
         

        // A loader can replace encuestas with whatever the access class returns, so the adapter is
        // only created when that result is not null.
        if (encuestas != null) {

            adapter = new ListViewAdapter(getActivity(), R.layout.itemlistview, encuestas);

            setListAdapter(adapter);
        }
    }

    protected void setManejador() {
        // Called at the start of each database method, so every query runs through a new helper
        // instead of a shared connection.
        manejadorbd = new ManejadorBd(getActivity(), nombreBD,
                null, 1);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void inicializarEncuestas() {
    	
        try {
            setManejador();
            db = manejadorbd.getReadableDatabase();

            // idproy is passed as its decimal string, for example 12 becomes "12".
            encuestas = publicacionAccesoBD.listPublicacionProyecto(db, idusu, Integer.toString(idproy));

            // Marcar las encuestas que tienen cuotas
            for(Encuesta enc: encuestas) {
               // One cuota lookup runs per survey while the database is still open, so this loop
               // has to stay before cerrarBasedatos.
               if (new CuotaAccesoBD().checkCuotasEncuesta(db, enc.getId())) {
                   enc.setHayCuotas(true);
               }
            } 
            manejadorbd.cerrarBasedatos(db);
        } catch (SQLiteFullException e) {
            Log.d(tag, "Bd llena," + e);
            manejadorbd.cerrarBasedatos(db);
        } catch (SQLiteDiskIOException e) {
            Log.d(tag, "Error acceso I/O a bd," + e);
            manejadorbd.cerrarBasedatos(db);
        } catch (SQLiteConstraintException e) {
            Log.d(tag, "Error constraint en bd," + e);
            manejadorbd.cerrarBasedatos(db);
        } catch (SQLiteDatabaseCorruptException e) {
            Log.d(tag, "Bd corupta," + e);
            manejadorbd.cerrarBasedatos(db);
        } catch (SQLException e) {
            Log.d(tag, "Error bd generico," + e);
            manejadorbd.cerrarBasedatos(db);
        } catch (Exception e) {
            Log.e("BACKGROUND_PROC", e.toString());
        }

    }
      
    private void inicializarEncuestasAll() {
        try {

            setManejador();
            db = manejadorbd.getReadableDatabase();

            encuestas = publicacionAccesoBD.listPublicacionAllProyecto(db, idusu, Integer.toString(idproy));
            // Exactly one label is added per survey, in order, which keeps encs aligned with
            // encuestas. Surveys whose getActiva is not 1 get the historial_inactiva text
            // appended.
            for (Encuesta enc:encuestas) {
            	if (enc.getActiva() == 1) {
            		encs.add(enc.getFormName());
            	}
            	else {
            		encs.add(enc.getFormName()+ " "+ getActivity().getString(R.string.historial_inactiva));
            	}
            }
            manejadorbd.cerrarBasedatos(db);
        } catch (SQLiteFullException e) {
            Log.d(tag, "Bd llena," + e);
            manejadorbd.cerrarBasedatos(db);
        } catch (SQLiteDiskIOException e) {
            Log.d(tag, "Error acceso I/O a bd," + e);
            manejadorbd.cerrarBasedatos(db);
        } catch (SQLiteConstraintException e) {
            Log.d(tag, "Error constraint en bd," + e);
            manejadorbd.cerrarBasedatos(db);
        } catch (SQLiteDatabaseCorruptException e) {
            Log.d(tag, "Bd corupta," + e);
            manejadorbd.cerrarBasedatos(db);
        } catch (SQLException e) {
            Log.d(tag, "Error bd generico," + e);
            manejadorbd.cerrarBasedatos(db);
        } catch (Exception e) {
            Log.e("BACKGROUND_PROC", e.toString());
        }

    }

    /**
     * Returns the number of cuestionario rows stored for the current user and the given
     * publication id. It returns 0 when the cursor has no row or when any exception occurs.
     */
    private int checkHistorial(int id) {
        int count = 0;

        try {
            setManejador();
            db = manejadorbd.getReadableDatabase();

            String consulta = "select count(id) from cuestionario where idusuario=?"
                    + " and idpub=?;";

            String[] args = new String[]{idusu, String.valueOf(id)};


            Cursor c2 = db.rawQuery(consulta, args);

            // count(id) always produces one row, so moveToFirst only fails when the query itself
            // does not run normally.
            if (c2.moveToFirst()) {
                count = c2.getInt(0);
            }
            manejadorbd.cerrarBasedatos(db);
            c2.close();

        } catch (SQLiteFullException e) {
            Log.d(tag, "checkHistorial:Bd llena," + e);
            manejadorbd.cerrarBasedatos(db);
        } catch (SQLiteDiskIOException e) {
            Log.d(tag, "checkHistorial:Error acceso I/O a bd," + e);
            manejadorbd.cerrarBasedatos(db);
        } catch (SQLiteConstraintException e) {
            Log.d(tag, "checkHistorial:Error constraint en bd," + e);
            manejadorbd.cerrarBasedatos(db);
        } catch (SQLiteDatabaseCorruptException e) {
            Log.d(tag, "checkHistorial:Bd corupta," + e);
            manejadorbd.cerrarBasedatos(db);
        } catch (SQLException e) {
            Log.d(tag, "checkHistorial:Error bd generico," + e);
            manejadorbd.cerrarBasedatos(db);
        } catch (Exception e) {
            Log.e("checkHist:", e.toString());
        }
        return count;
    }

    @Override
    public void onStart() {
        Log.d(tag, "onStart");
        super.onStart();
    }

    /**
     * The container Activity must implement this interface so the frag can
     * deliver messages
     */
    public interface OnListaSelectedListener {
        /**
         * Called when a list item is selected
         */
        void onItemSelected(Encuesta position);

        void onEncHistorialSelected(Encuesta enc);

    }

    protected OnListaSelectedListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast fails with ClassCastException when the host activity does not implement the
            // interface, so a wrong host is reported at attach time rather than at the first
            // click.
            mCallback = (OnListaSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        if (historial == 0) {
            mCallback.onItemSelected(encuestas.get(position));
        } else if (historial == 1) {
            // A survey with no saved questionnaires opens nothing and shows the popup_no_datos
            // toast. For example, a count of 3 for an active survey calls onEncHistorialSelected
            // straight away.
            if (checkHistorial(encuestas.get(position).getId()) > 0) {
                if (encuestas.get(position).getActiva() == 1) {
                    mCallback.onEncHistorialSelected(encuestas.get(position));
                } else {
                	
                	    // An inactive survey needs confirmation first. The dialog cannot be
                	    // cancelled, so only its two buttons can close it.
                	    final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                        
                	    LayoutInflater vi =getActivity().getLayoutInflater();
                	    View vv = vi.inflate(R.layout.popuptxtencuesta, null);
                	    alert.setView(vv);
                        alert.setInverseBackgroundForced(true);
                        alert.setIcon(R.drawable.icon);
                        alert.setTitle(R.string.app_name);
                        alert.setCancelable(false);

                        TextView tv = (TextView) vv.findViewById(R.id.TextView01);
                        tv.setText(R.string.historial_abrir_inactiva);
                    

                        Button boton1 = (Button) vv.findViewById(R.id.Button01);
                        Button boton2 = (Button) vv.findViewById(R.id.Button02);

                        boton1.setText(getText(R.string.btn_si));
                        boton1.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                 // position is final, so this handler opens the same survey that
                                 // was tapped, even though it runs later.
                                 mCallback.onEncHistorialSelected(encuestas.get(position));
                                
                                 alert.cancel();
                            }
                        });

                        boton2.setText(getText(R.string.btn_no));
                        // 0 is View.VISIBLE, so the second button is shown as "No".
                        boton2.setVisibility(0);
                        boton2.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                alert.cancel();
                            }
                        });

                        alert.show();                
                }
            } else {
                Toast.makeText(getActivity(), getText(R.string.popup_no_datos), Toast.LENGTH_LONG).show();
            }
        }

        // The tapped row is marked as checked whichever branch ran above.
        getListView().setItemChecked(position, true);

    }

    public String getIdusu() {
        return idusu;
    }

    public void setIdusu(String idusu) {
        this.idusu = idusu;
    }

    public int getIdproy() {
        return idproy;
    }

    public void setIdproy(int idproy) {
        this.idproy = idproy;
    }

    public int getHistorial() {
        return historial;
    }

    public void setHistorial(int historial) {
        this.historial = historial;
    }

    public int getMostrarInactivas() {
        return mostrarInactivas;
    }

    public void setMostrarInactivas(int mostrarInactivas) {
        this.mostrarInactivas = mostrarInactivas;
    }
    
    /**
     * Draws each survey row. The label comes from encs when a label exists for that position;
     * otherwise the survey's form name is used.
     */
    public class ListViewAdapter extends ArrayAdapter<Encuesta> {
        private ArrayList<Encuesta> items;

        public ListViewAdapter(Context context, int textViewResourceId,
                               ArrayList<Encuesta> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflar el layout de cada elemento
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View itemView = inflater.inflate(R.layout.itemlistview, parent, false);
            // Coger la encuesta de la posicion que se le indica
            final Encuesta encuesta = items.get(position);
            if (encuesta != null) {
                TextView textView = (TextView) itemView.findViewById(R.id.tv_enc_name);
                // The size check covers the case where encs is empty or shorter than items, for
                // example after the loader stopped partway through.
                textView.setText(position < encs.size() ? encs.get(position) : encuesta.getFormName());
                final ImageView cuotaImage = (ImageView) itemView.findViewById(R.id.img_cuota);
                // Type 22 is checked first, so such a row shows the link icon even if it also has
                // cuotas.
                if (encuesta.getTipo() == 22) {
                    // Es un link
                    cuotaImage.setImageResource(R.drawable.ic_action_link);
                    cuotaImage.setVisibility(View.VISIBLE);
                } else if (encuesta.isHayCuotas()) {
                    // No es un link
                    cuotaImage.setVisibility(0);
                    
                    // The cuota icon opens ListadoCuotasActivity with the survey id in the extra
                    // "idenc".
                    cuotaImage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), ListadoCuotasActivity.class);
                            i.putExtra("idenc", encuesta.getId());
                            startActivity(i);
                        }
                    });

                } else {
                    // No es un link con cuotas.
                    cuotaImage.setVisibility(8);
                }
            }
            return itemView;
        }
    }
}
