package es.zentevia.fragments;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.recuperacion.LogWriting;
import java.util.Vector;

public class Flujo extends AppCompatActivity implements LocationListener {

	protected int idc;
	protected Encuesta theForm;
	protected ManejadorBd manejadorbd;
	protected String idusu;
	protected boolean mostrarMensaje;
	protected Vector<Integer> camino;
	protected Menu m;
	protected LogWriting lw;
	protected int contestada;
	protected int estadoEnvio;
	protected boolean isDebug;
	protected boolean isVideoPlaySelected;
	protected String tag = Flujo.class.getName();
	protected SQLiteDatabase db;

	protected void setTextEnd(Button btnNext) {
		// Accepts null so callers without a next button can call this.
		if(btnNext ==null) return;
		btnNext.setText(getText(R.string.btn_finalizar));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so the save branch can reach menu items by position. It must be set before any item
		// is selected.
		this.m = menu;
		setMenuFlujo(menu);
		super.onCreateOptionsMenu(menu);
		CrearBotonSubmit();
        displayLlBotonera();
        return true;
	}

    protected void setMenuFlujo(Menu menu) {
        getMenuInflater().inflate(R.menu.flujo, menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handling here never consumes the event; the result always comes from super.
		setOptionsItemSelected(item);
		return super.onOptionsItemSelected(item);
	}

	protected void setOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // While isVideoPlaySelected is set, Home shows no dialog here, but
            // super.onOptionsItemSelected still runs.
            if(!isVideoPlaySelected){
                LayoutInflater layoutInflater = getLayoutInflater();
                View view = layoutInflater.inflate(R.layout.popuptxtencuesta, null);
                final AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setView(view);
                alert.setInverseBackgroundForced(true);
                alert.setIcon(R.drawable.icon);
                alert.setTitle(R.string.app_name);
                // Not cancelable, so only the two buttons close the dialog.
                alert.setCancelable(false);

                Button boton = (Button) view.findViewById(R.id.Button01);
                boton.setText(getText(R.string.btn_si));
                boton.setOnClickListener(new Button.OnClickListener() {

                    public void onClick(View v) {
                        alert.dismiss();
                        // An idc of -1 or 0 closes at once. Any other value first offers to store
                        // a note in the history.
                        if (idc == -1 || idc == 0) {
                            finish();
                        } else {
                            guardarNotaHistorico();
                        }
                    }
                });
                Button boton2 = (Button) view.findViewById(R.id.Button02);
                boton2.setText(getText(R.string.btn_no));
                boton2.setOnClickListener(new Button.OnClickListener() {

                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
                boton2.setVisibility(View.VISIBLE);

                TextView texto = (TextView) view.findViewById(R.id.TextView01);
                // contestada chooses which exit warning text is shown.
                if (contestada == 0) {
                    texto.setText(R.string.lab_salir_sin_guardar_no_hist);
                } else {
                    texto.setText(R.string.lab_salir_sin_guardar);
                }
                ProgressBar progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
                progressBar1.setVisibility(View.GONE);

                setTypeFaceText(texto);
                setTypeFaceButton(boton);
                setTypeFaceButton(boton2);
                setTypeFaceAlertTittle(alert);
                alert.show();
            }
        }else if (item.getItemId() == R.id.back) {
            // camino works as a stack of visited pages. With no history, Back just steps to the
            // previous page number.
            if (camino.isEmpty()) {
                theForm.setPagina_actual(theForm.getPagina_actual() - 1);
            } else {
                theForm.setPagina_actual(camino.lastElement());
                camino.removeElementAt(camino.size() - 1);
            }
            Log.d(tag, "DisplayForm:back");
            DisplayForm();
	    } else if (item.getItemId() == R.id.next) {
            // Set before the checks, so they run with it on. The && chain stops at the first check
            // that fails.
            mostrarMensaje = true;
            if (CheckPagina() && CheckPatron() && CompruebaMaxMin()) {
                if (isDebug) {
                    initDebugStrs();
                }
                if (comprobarReglaPosteriori()) {
                    setTimes();
                    try {
                        // The current page is pushed before any jump or advance, so Back returns
                        // to the page just left. If a later step throws, the page is already on
                        // the stack.
                        camino.add(theForm.getPagina_actual());
                        // The page advances by one only when CompruebaSalto returns false. A true
                        // result leaves pagina_actual as it is after that call.
                        if (!CompruebaSalto(theForm.getPagina_actual())) {
                            theForm.setPagina_actual(theForm.getPagina_actual() + 1);
                        }
                        Log.d(tag, "DisplayForm:next");
                        // Intermediate saving runs only while estadoEnvio is not 1 and contestada
                        // is 0.
                        if (estadoEnvio != 1 && (contestada == 0)) {
                            persistirConSiguiente();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.lab_vuelve_next, Toast.LENGTH_SHORT).show();
                        lw.writeExceptionLog(tag + " Falla ", e);
                    }
                    // Runs even after the exception toast, so the form is redrawn with whatever
                    // page state was reached.
                    DisplayForm();
                }
            }
        } else if (item.getItemId() == R.id.save) {
            // En la última página, el cuestionario queda completo si los campos de la página pasan las comprobaciones
            // (vale el resultado del último campo de la página)
            int obligatorio = 0;

            // Outside the last page obligatorio stays 0, so saving mid-form always stores the
            // questionnaire as incomplete.
            if (theForm.getPagina_actual() == theForm.getPages()) {
                for (Campos_Encuesta campos : theForm.getFields()) {
                    if (campos.getPage() == theForm.getPagina_actual()) {
                        if (comprobarReglaPosteriori() && CheckPagina() && CheckPatron() && CompruebaMaxMin()) {
                            obligatorio = 1;
                        } else {
                            obligatorio = 0;
                        }
                    }
                }
            }
            //actualiza la lista de páginas: simulamos que se ha ido siguiendo el path y se han consultado
            //todas las páginas restantes
            for (int i = theForm.getPagina_actual(); i <= theForm.getPages(); i++) {
                camino.add(i);
            }

            item.setEnabled(false);
            // Disables the menu item at position 3 by index, not by id, so reordering the menu
            // resource changes which item this reaches.
            m.getItem(3).setEnabled(false);
            guardarNotaHistorico(obligatorio);
        } else if (item.getItemId() == R.id.saveandsend) {
        	persistirEnviarCuestionario(item);
        }
    }

	/** Pregunta si se quiere añadir una nota; si se añade, la guarda en el histórico y cierra la actividad
	 */
	protected void guardarNotaHistorico() {
		LayoutInflater layoutInflater = getLayoutInflater();
		final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();
		final View v = layoutInflater.inflate(R.layout.popuptxtencuesta, null);
		alert.setView(v);
		alert.setInverseBackgroundForced(true);
		alert.setIcon(R.drawable.icon);
		alert.setTitle(R.string.app_name);
		alert.setCancelable(false);
		TextView texto2 = (TextView) v.findViewById(R.id.TextView01);
		texto2.setText(R.string.popup_add_nota);

		final Button boton = (Button) v.findViewById(R.id.Button01);
		final Button boton2 = (Button) v.findViewById(R.id.Button02);

		boton.setText(getText(R.string.btn_si));
		boton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View view) {
				final EditText editPassword = (EditText) v.findViewById(R.id.editPassword);
				editPassword.setVisibility(View.VISIBLE);
				editPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				boton2.setText(R.string.btn_cancel);
				boton.setText(R.string.btn_ok);

				boton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View view2) {
						String nota = editPassword.getText().toString();
						// guardar la nota en la bd
						setManejador();
						// The database is opened only around this write and closed before finish.
						db = manejadorbd.getWritableDatabase();
						// idusu must hold a decimal integer, or Integer.parseInt throws
						// NumberFormatException.
						manejadorbd.updateHistoricoEstadoES(db, idc, Integer.parseInt(idusu), nota);
						manejadorbd.cerrarBasedatos(db);
						finish();
					}
				});
				setTypeFaceButton(boton);
			}
		});

		boton2.setText(getText(R.string.btn_no));
		boton2.setVisibility(View.VISIBLE);
		boton2.setOnClickListener(new Button.OnClickListener() {

			// Button02 is relabelled as cancel after the first tap, but its listener stays the
			// same: it closes without storing anything.
			public void onClick(View view) {
				alert.cancel();
				finish();
			}
		});
		setTypeFaceText(texto2);
		setTypeFaceButton(boton);
		setTypeFaceButton(boton2);
		setTypeFaceAlertTittle(alert);
		alert.show();
	}

	/**
	 * Same two-step note dialog, but both answers store the questionnaire with completo. No stores
	 * it with a null note. The activity closes only after a successful store; on failure the user
	 * stays on the form.
	 */
	protected void guardarNotaHistorico(final int completo) {
		LayoutInflater layoutInflater = getLayoutInflater();
		final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();
		final View v = layoutInflater.inflate(R.layout.popuptxtencuesta, null);
		alert.setView(v);
		alert.setInverseBackgroundForced(true);
		alert.setIcon(R.drawable.icon);
		alert.setTitle(R.string.app_name);
		alert.setCancelable(false);
		TextView texto2 = (TextView) v.findViewById(R.id.TextView01);
		texto2.setText(R.string.popup_add_nota);

		final Button boton = (Button) v.findViewById(R.id.Button01);
		final Button boton2 = (Button) v.findViewById(R.id.Button02);

		boton.setText(getText(R.string.btn_si));
		boton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View view) {
				final EditText editPassword = (EditText) v.findViewById(R.id.editPassword);
				editPassword.setVisibility(View.VISIBLE);
				editPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				boton2.setText(R.string.btn_cancel);
				boton.setText(R.string.btn_ok);

				boton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View view1) {
						boolean resultado;
						String nota = editPassword.getText().toString();
						// The note dialog is closed whatever the result, before the outcome dialog
						// opens.
						resultado = PersistirCuestionario(completo, nota);
						alert.cancel();

						if (resultado) {
							final AlertDialog alert2 = new AlertDialog.Builder(Flujo.this).create();
							LayoutInflater layoutInflater = getLayoutInflater();
							View v2 = layoutInflater.inflate(R.layout.popuptxtencuesta, null);
							alert2.setView(v2);
							alert2.setInverseBackgroundForced(true);
							alert2.setIcon(R.drawable.icon);
							alert2.setTitle(theForm.getFormName());
							alert2.setCancelable(false);
							TextView texto2 = (TextView) v2.findViewById(R.id.TextView01);
							texto2.setText(getText(R.string.valoracion_guardada));
							Button boton = (Button) v2.findViewById(R.id.Button01);
							boton.setText(getText(R.string.btn_ok));
							boton.setOnClickListener(new Button.OnClickListener() {
								public void onClick(View v) {
									alert2.dismiss();
									finish();
								}
							});

							alert2.show();
						} else {
							final AlertDialog alert2 = new AlertDialog.Builder(Flujo.this).create();
							LayoutInflater layoutInflater = getLayoutInflater();
							View v2 = layoutInflater.inflate(R.layout.popuptxtencuesta, null);
							alert2.setView(v2);
							alert2.setInverseBackgroundForced(true);
							alert2.setIcon(R.drawable.icon);
							alert2.setTitle(theForm.getFormName());
							alert2.setCancelable(false);
							TextView texto2 = (TextView) v2.findViewById(R.id.TextView01);
							texto2.setText("No se ha podido almacenar la valoración en el dispositivo");
							Button boton = (Button) v2.findViewById(R.id.Button01);
							boton.setText(getText(R.string.btn_ok));
							boton.setOnClickListener(new Button.OnClickListener() {
								public void onClick(View v) {
									// On failure only the message closes, so the questionnaire
									// remains open and can be saved again.
									alert2.dismiss();
								}
							});
							alert2.show();
						}
					}
				});
			}
		});

		boton2.setText(getText(R.string.btn_no));
		boton2.setVisibility(View.VISIBLE);
		boton2.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View view) {
				alert.cancel();
				boolean resultado = PersistirCuestionario(completo, null);
				if (resultado) {
					final AlertDialog alert2 = new AlertDialog.Builder(Flujo.this).create();
					LayoutInflater layoutInflater = getLayoutInflater();
					View v2 = layoutInflater.inflate(R.layout.popuptxtencuesta, null);
					alert2.setView(v2);
					alert2.setInverseBackgroundForced(true);
					alert2.setIcon(R.drawable.icon);
					alert2.setTitle(theForm.getFormName());
					alert2.setCancelable(false);
					TextView texto2 = (TextView) v2.findViewById(R.id.TextView01);
					texto2.setText(getText(R.string.valoracion_guardada));

					Button boton = (Button) v2.findViewById(R.id.Button01);
					boton.setText(getText(R.string.btn_ok));
					boton.setOnClickListener(new Button.OnClickListener() {
						public void onClick(View v) {
							alert2.dismiss();
							finish();
						}
					});

					alert2.show();
				} else {
					final AlertDialog alert2 = new AlertDialog.Builder(Flujo.this).create();
					LayoutInflater layoutInflater = getLayoutInflater();
					View v2 = layoutInflater.inflate(R.layout.popuptxtencuesta, null);
					alert2.setView(v2);
					alert2.setInverseBackgroundForced(true);
					alert2.setIcon(R.drawable.icon);
					alert2.setTitle(theForm.getFormName());
					alert2.setCancelable(false);
					TextView texto2 = (TextView) v2.findViewById(R.id.TextView01);
					texto2.setText("No se ha podido almacenar la valoración en el dispositivo");
					Button boton = (Button) v2.findViewById(R.id.Button01);
					boton.setText(getText(R.string.btn_ok));
					boton.setOnClickListener(new Button.OnClickListener() {
						public void onClick(View v) {
							alert2.dismiss();
						}
					});
					alert2.show();
				}

			}
		});

		alert.show();

	}

	/**
	 * Runs only when getSubmitTo() equals "loopback" and all page checks pass; otherwise nothing
	 * happens and no message is shown.
	 */
	protected void persistirEnviarCuestionario(MenuItem item) {
		if ((comprobarReglaPosteriori() && theForm.getSubmitTo().equals("loopback") && CheckPagina() &&
				CheckPatron() && CompruebaMaxMin())) {
			// Records the last page in the path before storing, as the next and save branches do.
			camino.add(theForm.getPagina_actual());
			if (item != null) {
				// item may be null; when given, it stays disabled whatever the store result.
				item.setEnabled(false);
			}
			// Stored as complete (1) with no note. The upload task starts only after the local
			// store succeeds.
			if (PersistirCuestionario(1, null)) {
				SubirHistoricosAsync subirHistoricos = new SubirHistoricosAsync();
				subirHistoricos.execute();
			} else {
				final AlertDialog alert2 = new AlertDialog.Builder(Flujo.this).create();
				LayoutInflater layoutInflater = getLayoutInflater();
				View v2 = layoutInflater.inflate(R.layout.popuptxtencuesta, null);
				alert2.setView(v2);
				alert2.setInverseBackgroundForced(true);
				alert2.setIcon(R.drawable.icon);
				alert2.setTitle(theForm.getFormName());
				alert2.setCancelable(false);
				TextView texto2 = (TextView) v2.findViewById(R.id.TextView01);
				texto2.setText("No se ha podido almacenar la valoración en el dispositivo");
				Button boton = (Button) v2.findViewById(R.id.Button01);
				boton.setText(getText(R.string.btn_ok));
				boton.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						alert2.dismiss();
					}
				});
				setTypeFaceText(texto2);
				setTypeFaceButton(boton);
				setTypeFaceAlertTittle(alert2);
				alert2.show();
			}
		}
	}
}
