package es.zentevia.utilidades;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Dialogo de eleccion de fecha (filtro del historial): muestra la fecha dada, con el titulo dado,
 * y entrega la elegida a su listener.
 */
public class DateDialogFragment extends DialogFragment {

	private DateDialogFragmentListener listener;

	public interface DateDialogFragmentListener {
		void dateDialogFragmentDateSet(Calendar calendar);
	}

	/**
	 * The title and date go in the arguments, so a dialog rebuilt with its activity (on rotation)
	 * shows them again. It is built on the activity it is shown in, which callers also pass as
	 * context. The listener isn't kept: a date picked in a rebuilt dialog goes nowhere.
	 */
	public static DateDialogFragment newInstance(Context context, int titulo, Calendar fecha) {
		DateDialogFragment dialogo = new DateDialogFragment();
		Bundle argumentos = new Bundle();
		argumentos.putInt("titulo", titulo);
		argumentos.putSerializable("fecha", fecha);
		dialogo.setArguments(argumentos);
		return dialogo;
	}

	public void setDateDialogFragmentListener(DateDialogFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar fecha = (Calendar) getArguments().getSerializable("fecha");
		DatePickerDialog dialogo = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int anio, int mes, int dia) {
				// Se conserva la hora de la fecha de partida
				Calendar elegida = (Calendar) fecha.clone();
				elegida.set(anio, mes, dia);
				if (listener != null)
					listener.dateDialogFragmentDateSet(elegida);
			}
		}, fecha.get(Calendar.YEAR), fecha.get(Calendar.MONTH), fecha.get(Calendar.DAY_OF_MONTH));
		dialogo.setTitle(getArguments().getInt("titulo"));
		return dialogo;
	}
}
