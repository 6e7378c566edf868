package es.zentevia.horario;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Encuesta;
import es.zentevia.fragments.Flujo;

import java.util.ArrayList;
import java.util.List;

/**
 * Franjas horarias de un dia (HorarioActivity): hora, estado (con su color), contestaciones y, si
 * se aplazo, el motivo. Las franjas en curso (0) o asignadas (5) tienen un boton que abre Flujo con
 * la clave de la franja (id=dia,ini,fin,intervalo;) en sus params, que es lo que se busca en los
 * cuestionarios al contar las contestadas.
 */
public class HorarioListViewAdapter extends ArrayAdapter<Hora> {

	/** Color del estado de la franja, por estado (0 a 8) */
	private static final int[] COLORES = {R.color.blue_mat1, R.color.green, R.color.red, R.color.orange,
			R.color.grey_dark, R.color.blue_mat2, R.color.grey_dark, R.color.green, R.color.orange};

	private final Context context;
	private final Dia dia;
	private final Encuesta enc;
	private final String idusu;
	private final String uri;
	private final String params;
	private final List<Boolean> seleccionados;

	public HorarioListViewAdapter(Context context, int resource, ArrayList<Hora> horas, Dia dia, Encuesta enc,
			String idusu, String uri, String params, List<Boolean> seleccionados) {
		super(context, resource, horas);
		this.context = context;
		this.dia = dia;
		this.enc = enc;
		this.idusu = idusu;
		this.uri = uri;
		this.params = params;
		this.seleccionados = seleccionados;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.row_hora, parent, false);
		}
		final Hora hora = getItem(position);
		((TextView) v.findViewById(R.id.tv_hora)).setText(hora.getHoraIni() + " - " + hora.getHoraFin());
		TextView tvEstado = (TextView) v.findViewById(R.id.tv_estado_hora);
		String estado = context.getResources().getStringArray(R.array.estados_franja)[hora.getEstado()];
		if (hora.getNum_contestaciones() > 0) {
			estado += " (" + hora.getNum_contestaciones() + ")";
		}
		tvEstado.setText(estado);
		tvEstado.setTextColor(context.getResources().getColor(COLORES[hora.getEstado()]));
		// Las aplazadas llevan el motivo en sus params: aplazada=motivo;
		TextView tvRazon = (TextView) v.findViewById(R.id.tv_razon);
		String razon = null;
		if (hora.getEncuestaParams() != null && hora.getEncuestaParams().startsWith("aplazada=")) {
			razon = hora.getEncuestaParams().substring("aplazada=".length()).replaceAll(";$", "");
		}
		tvRazon.setVisibility(razon != null ? View.VISIBLE : View.GONE);
		tvRazon.setText(razon);
		// Solo las franjas futuras (4) se marcan para aplazarlas, como hace HorarioActivity al pulsarlas
		boolean seleccionado = hora.getEstado() == 4 && position < seleccionados.size() && seleccionados.get(position);
		v.setBackgroundColor(seleccionado ? Color.LTGRAY : Color.WHITE);

		Button responder = (Button) v.findViewById(R.id.btn_responder);
		responder.setVisibility(hora.getEstado() == 0 || hora.getEstado() == 5 ? View.VISIBLE : View.GONE);
		responder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Una franja asignada trae en sus params la clave y los datos de la franja
				String paramsFranja = hora.getEstado() == 5 ? hora.getEncuestaParams()
						: "id=" + dia.getDia() + "," + hora.getHoraIni() + "," + hora.getHoraFin() + "," + dia.getIntervalo() + ";";
				Intent f = new Intent(context, Flujo.class);
				f.putExtra("ider", Integer.toString(enc.getIder()));
				f.putExtra("idpuber", Integer.toString(enc.getIdpuber()));
				f.putExtra("id", enc.getId());
				f.putExtra("idusu", idusu);
				f.putExtra("uriServidor", uri);
				f.putExtra("busqueda", "-1");
				f.putExtra("contestada", 0);
				f.putExtra("completo", "0");
				f.putExtra("calendar", 1);
				f.putExtra("params", params + paramsFranja);
				if (context instanceof Activity) {
					// HorarioActivity vuelve a calcular las franjas al recibir RESULT_OK
					((Activity) context).startActivityForResult(f, 1);
				} else {
					context.startActivity(f);
				}
			}
		});
		return v;
	}
}
