/*
 * Builds one row per ReglaCuota from the list it was given, showing the rule's code and its
 * progress as done/total, and colours the code text and the status icon by how close the rule is
 * to its total.
 */
package es.zentevia.cuotas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.zentevia.enquestaudit.R;

import java.util.ArrayList;

/**
 * One list row per rule of a quota (row_cuota), coloured like CuotaListViewAdapter's rows.
 */
public class ReglaCuotaListViewAdapter extends ArrayAdapter<ReglaCuota> {

    private Context context;
    private ArrayList<ReglaCuota> items;

    public ReglaCuotaListViewAdapter(Context context, int textViewResourceId, ArrayList<ReglaCuota> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored, so no recycled row
        // keeps stale text or colour filters.
        View rowView = LayoutInflater.from(context).inflate(R.layout.row_cuota, parent, false);
        ReglaCuota reglacuota = items.get(position);

        TextView tv_1 = (TextView) rowView.findViewById(R.id.tv_dia_estado);
        TextView tv_2 = (TextView) rowView.findViewById(R.id.tv_dia_consumos);
        ImageView imgEstado = (ImageView) rowView.findViewById(R.id.img_dia_estado);

        tv_1.setText(reglacuota.getCodigo());
        // llevas and llevas_sin both count, capped at the total.
        int total = reglacuota.getTotal();
        // Example: total 10, llevas 7 and llevas_sin 5 give min(12, 10) = 10, shown as 10/10.
        int llevas = Math.min(reglacuota.getLlevas() + reglacuota.getLlevas_sin(), total);
        tv_2.setText(llevas + "/" + total);

        // Complete is green, at least half is yellow, less (or none) is red.
        int color = llevas <= 0 ? R.color.red : llevas == total ? R.color.green : llevas * 2 >= total ? R.color.yellow : R.color.red;
        // With total 10: 10 is green, 5 or 6 is yellow (5*2 >= 10), 4 is red, and 0 is red even
        // when total is 0, because the first test wins.
        tv_1.setTextColor(ContextCompat.getColor(context, color));
        imgEstado.setColorFilter(ContextCompat.getColor(context, color));
        return rowView;
    }
}
