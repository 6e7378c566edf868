/*
 * Shows a filter form for the survey history: two date fields that start at today's date and four
 * status checkboxes that start checked. Tapping a date field opens a DateDialogFragment, and the
 * chosen date is written back through updateDisplay. The checkbox listeners tie Completo and
 * Incompleto to NoEnviado. Choosing the filtrar menu item copies every checkbox state and both
 * date texts into the fragment tagged "Historial", then asks the activity to handle a back press.
 * The views are looked up in onStart, so the menu handler depends on onStart having run first.
 */
package es.zentevia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import es.zentevia.enquestaudit.R;
import es.zentevia.utilidades.DateDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FiltrarHistorialFragment extends Fragment {

    protected static final String tag = FiltrarHistorialFragment.class.getName();
    /**
     * Keeps the last menu passed to onPrepareOptionsMenu; in this class it is only assigned.
     */
    protected Menu m = null;
    /**
     * The text of these fields is passed on unparsed, so it is either the zero-padded dd/MM/yyyy
     * set in onStart or the unpadded form written by updateDisplay.
     */
    protected EditText editDesde, editHasta;
    protected CheckBox checkEnviado, checkNoEnviado, checkCompleto, checkIncompleto;
    static final int DATE_DIALOG_ID = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(tag, "onCreateView");
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are never called for this
        // fragment, so the filtrar action would not appear.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.filtrar_historial, container, false);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d(tag, "onStart");
        getArguments();

        // Obtenemos la fecha en formato dia, mes, año
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String now = sdf.format(new Date());

        // edit text
        editDesde = (EditText) getView().findViewById(R.id.filtrarEditDesde);
        editDesde.setText(now);
        editDesde.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            public void onClick(View v) {

                Calendar calendar = Calendar.getInstance();
                // The picker is given a Calendar set to the current moment, not the date already
                // shown in the field.
                final DateDialogFragment ddf =
                        DateDialogFragment.newInstance(getActivity(), R.string.Servidor, calendar);
                ddf.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {

                    @Override
                    public void dateDialogFragmentDateSet(Calendar calendar) {

                        // Each listener is bound to its own field, so the same dialog code fills
                        // editDesde here and editHasta in the listener below.
                        updateDisplay(editDesde, calendar);

                    }
                });
                // The dialog is shown through the activity's platform FragmentManager, not through
                // this fragment's own manager.
                ddf.show(getActivity().getFragmentManager(), "date picker dialog fragment");
            }
        });

        // edit text
        editHasta = (EditText) getView().findViewById(R.id.filtrarEditHasta);
        editHasta.setText(now);
        editHasta.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            public void onClick(View v) {

                Calendar calendar = Calendar.getInstance();
                final DateDialogFragment ddf =
                        DateDialogFragment.newInstance(getActivity(), R.string.Servidor, calendar);
                ddf.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {

                    @Override
                    public void dateDialogFragmentDateSet(Calendar calendar) {

                        updateDisplay(editHasta, calendar);

                    }
                });
                ddf.show(getActivity().getFragmentManager(), "date picker dialog fragment");
            }
        });
        // chequeadores
        checkEnviado = (CheckBox) getView().findViewById(R.id.filtrarCheckEnviado);
        checkEnviado.setChecked(true);
        checkNoEnviado = (CheckBox) getView().findViewById(R.id.filtrarCheckNoEnviado);
        checkNoEnviado.setChecked(true);
        // The listener reads checkCompleto and checkIncompleto only when it is clicked; both are
        // assigned further down in this method, which finishes before any click can arrive.
        checkNoEnviado.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Checking NoEnviado re-enables both sub-states and checks them; unchecking it
                // clears and disables them, so they are only editable while NoEnviado is checked.
                if (checkNoEnviado.isChecked()) {
                    checkCompleto.setChecked(true);
                    checkCompleto.setEnabled(true);
                    checkIncompleto.setChecked(true);
                    checkIncompleto.setEnabled(true);
                } else {
                    checkCompleto.setChecked(false);
                    checkCompleto.setEnabled(false);
                    checkIncompleto.setChecked(false);
                    checkIncompleto.setEnabled(false);
                }

            }
        });

        checkCompleto = (CheckBox) getView().findViewById(R.id.filtrarCheckCompleto);
        checkCompleto.setChecked(true);
        checkCompleto.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Unchecking the last of the two sub-states turns NoEnviado off as well and locks
                // both boxes. For example, with Incompleto already off, unchecking Completo leaves
                // NoEnviado, Completo and Incompleto all off until NoEnviado is checked again.
                if ((!checkCompleto.isChecked()) && (!checkIncompleto.isChecked())) {
                    checkNoEnviado.setChecked(false);
                    checkCompleto.setChecked(false);
                    checkCompleto.setEnabled(false);
                    checkIncompleto.setChecked(false);
                    checkIncompleto.setEnabled(false);

                }

            }
        });

        checkIncompleto = (CheckBox) getView().findViewById(R.id.filtrarCheckIncompleto);
        checkIncompleto.setChecked(true);
        checkIncompleto.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if ((!checkCompleto.isChecked()) && (!checkIncompleto.isChecked())) {
                    checkNoEnviado.setChecked(false);
                    checkCompleto.setChecked(false);
                    checkCompleto.setEnabled(false);
                    checkIncompleto.setChecked(false);
                    checkIncompleto.setEnabled(false);

                }
            }
        });


    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(tag, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onPrepareOptionsMenu(Menu m) {
        // The menu is cleared before inflating, so repeated prepare calls do not add duplicate
        // items; clearing also drops any items added earlier by other contributors.
        this.m = m;
        m.clear();

        getActivity().getMenuInflater().inflate(R.menu.filtrar_historial, m);

        super.onPrepareOptionsMenu(m);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(tag, "onOptionsItemSelected:" + item.getItemId());
        // Only the filtrar item is handled here; the values are read from the views bound in
        // onStart.
        if (item.getItemId() == R.id.filtrar) {
            // Cogemos los editviews y los checkbox

            android.app.FragmentManager fm = getFragmentManager();
            // The target is found by the tag "Historial", so that fragment must already be
            // registered under that tag.
            ListaHistorialFragment fragment = (ListaHistorialFragment) fm.findFragmentByTag("Historial");
            fragment.setFiltrado(true);
            fragment.setEstadoEnviado(checkEnviado.isChecked());
            fragment.setEstadoNoEnviado(checkNoEnviado.isChecked());
            fragment.setEstadoCompleto(checkCompleto.isChecked());
            fragment.setEstadoIncompleto(checkIncompleto.isChecked());
            fragment.setFechaDesde(editDesde.getText().toString());
            fragment.setFechaHasta(editHasta.getText().toString());

            Class cls = fragment.getClass();

            Log.d(tag, "Clase fragment " + String.valueOf(cls));
            // Asking for a back press right after pushing the values takes the user away from the
            // filter screen.
            this.getActivity().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes day/month/year without zero padding and adds 1 because Calendar.MONTH counts from 0.
     * For example, day 5 with MONTH 2 produces "5/3/" followed by the year.
     */
    public void updateDisplay(EditText et, Calendar calendar) {
        // set date string for display
        et.setText(new StringBuilder()
        // Month is 0 based so add 1
                .append(calendar.get(Calendar.DAY_OF_MONTH)).append("/").append(calendar.get(Calendar.MONTH) + 1).append("/").append(calendar.get(Calendar.YEAR)).append(""));

    }
}
