package es.zentevia.enquestaudit;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.zentevia.horario.Dia;
import es.zentevia.horario.Hora;
import es.zentevia.horario.HorarioActivity;

import java.util.ArrayList;

/**
 * Lista de dias del calendario (MenuConsumo): cada fila muestra el dia con su franja, el estado
 * del dia (parametro val) y cada franja horaria con su estado. Al pulsar una fila se abre
 * HorarioActivity en la pagina de ese dia.
 */
public class DiaListViewAdapter extends ArrayAdapter<Dia> {

	private final Context context;
	private final int idUsr;
	private final String uri;

	public DiaListViewAdapter(Context context, int resource, ArrayList<Dia> dias, int idUsr, String uri) {
		// Sin parametros de calendario MenuConsumo no llega a crear la lista de dias
		super(context, resource, dias != null ? dias : new ArrayList<Dia>());
		this.context = context;
		this.idUsr = idUsr;
		this.uri = uri;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.row_dia, parent, false);
		}
		Dia dia = getItem(position);
		((TextView) v.findViewById(R.id.tv_dia)).setText(context.getString(R.string.consumo_dia) + " " + dia.getDia()
				+ " (" + dia.getHoraIni() + " - " + dia.getHoraFin() + ")");
		TextView tvEstado = (TextView) v.findViewById(R.id.tv_estado_dia);
		tvEstado.setVisibility(dia.getEstado_texto() != null ? View.VISIBLE : View.GONE);
		tvEstado.setText(dia.getEstado_texto());
		String[] estados = context.getResources().getStringArray(R.array.estados_franja);
		StringBuilder franjas = new StringBuilder();
		for (Hora hora : dia.getHoras()) {
			if (franjas.length() > 0) {
				franjas.append('\n');
			}
			franjas.append(hora.getHoraIni()).append(" - ").append(hora.getHoraFin()).append("  ")
					.append(estados[hora.getEstado()]);
		}
		((TextView) v.findViewById(R.id.tv_franjas)).setText(franjas);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(context, HorarioActivity.class);
				i.putExtra("idusu", String.valueOf(idUsr));
				i.putExtra("uriServidor", uri);
				i.putExtra("pos", position);
				context.startActivity(i);
			}
		});
		return v;
	}
}
