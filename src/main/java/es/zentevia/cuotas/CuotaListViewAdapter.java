/*
 * Renders each quota as a list row that shows its text, its progress summed over all its rules as
 * "done/total", and a colour on the text and status icon that reflects that progress. A new row
 * view is inflated on each getView call.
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

public class CuotaListViewAdapter extends ArrayAdapter<Cuota> {

    private static final String tag = CuotaListViewAdapter.class.getName();

    private Context context;
    private ArrayList<Cuota> items;

    public CuotaListViewAdapter(Context context, int textViewResourceId, ArrayList<Cuota> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_cuota, parent, false);

        // items is the same list handed to the ArrayAdapter superclass, so position indexes it
        // directly.
        Cuota cuota = items.get(position);

        if (cuota != null) {

            TextView tv_1 = (TextView) rowView.findViewById(R.id.tv_dia_estado);
            TextView tv_2 = (TextView) rowView.findViewById(R.id.tv_dia_consumos);

            ImageView imgEstado = (ImageView) rowView.findViewById(R.id.img_dia_estado);

            tv_1.setText(cuota.getTexto());

            int llevas = 0;
            int total = 0;
            // getReglas_cuota must not be null here. Both counts add up across rules; for example,
            // rules at 3+1 of 10 and 2 of 4 give 6/14.
            for(int i = 0; i < cuota.getReglas_cuota().size(); i++) {
                ReglaCuota reglacuota = cuota.getReglas_cuota().get(i);
                llevas += reglacuota.getLlevas() + reglacuota.getLlevas_sin();
                total += reglacuota.getTotal();
            }
            // The cap applies to the sum, not to each rule: rules at 8 of 5 and 0 of 5 show 8/10,
            // not 5/10.
            if(llevas > total) llevas = total;
            tv_2.setText(Integer.toString(llevas)+"/"+total);

            // Complete is green, at least half is yellow, less (or none) is red. If total is 0,
            // llevas is capped to 0 as well.
            if(llevas != 0) {
                // Doubling avoids integer division. For 6/14, 12 < 14 gives red; for 7/14, 14 >=
                // 14 gives yellow.
                if (llevas * 2 >= total) {
                    if (total == llevas) {
                        tv_1.setTextColor(getContext().getResources().getColor(R.color.green));
                        imgEstado.setColorFilter(ContextCompat.getColor(getContext(), R.color.green));
                    } else {
                        tv_1.setTextColor(getContext().getResources().getColor(R.color.yellow));
                        imgEstado.setColorFilter(ContextCompat.getColor(getContext(), R.color.yellow));
                    }
                } else {
                    tv_1.setTextColor(getContext().getResources().getColor(R.color.red));
                    imgEstado.setColorFilter(ContextCompat.getColor(getContext(), R.color.red));
                }
            } else {
                tv_1.setTextColor(getContext().getResources().getColor(R.color.red));
                imgEstado.setColorFilter(ContextCompat.getColor(getContext(), R.color.red));
            }

        }
        return rowView;
    }
}
