package es.zentevia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.recuperacion.RecuperacionDatos;
import es.zentevia.recuperacion.XmlWriter;
import java.util.Vector;

/**
 * Base activity for paging through a survey: page validation, jump handling, navigation buttons
 * and backups. Subclasses must set theForm, camino, m, img_ant, img_sig and lw before these
 * methods run.
 */
public class Flujo extends AppCompatActivity implements LocationListener {

	// Generales //
	protected String tag = Flujo.class.getName();
	protected int idc;
	protected Encuesta theForm;
	protected boolean isPermitiratras;
	protected Vector<Integer> camino;
	protected Menu m;
	protected ImageView img_ant, img_sig;
	protected LogWriting lw;

	protected void setCopiaSeguridadXML(Context ctx, String preg, String contestados) {
		// The backup file name is built as ider_idpuber_idc, so each form, project and record pair
		// gets its own file.
		new XmlWriter(getApplicationContext(), theForm.getIder() + "_" + theForm.getIdpuber() + "_" + idc).writeXml(contestados);
	}

	protected void setCopiaDeSeguridad() {
		try {
			new RecuperacionDatos(this).copiarBDaSD();

		} catch (Exception e1) {
			lw.writeExceptionLog(tag + " setCopiaDeSeguridad", e1);
		}
	}

	/**
	 * With no form name given, the current form's name is used and null project or date values
	 * become "". Otherwise the three arguments are returned as they are, and the repeater value
	 * takes the place of the date. Order: form, project, date/repeater.
	 */
	protected String[] setValoresHistorico(String nomform, String nomproy, String repetidor, String fecha) {
		String nombreform = "", nombrepuber = "", fecharepetidor = "";

		if (nomform == null) {
			nombreform = theForm.getFormName();
			nombrepuber = (nomproy != null) ? nomproy : "";
			fecharepetidor = (fecha != null) ? fecha : "";

		} else {
			nombreform = nomform;
			nombrepuber = nomproy;
			fecharepetidor = repetidor;
		}

		String[] datos_cuest = {nombreform, nombrepuber, fecharepetidor};
		return datos_cuest;
	}

	/**
	 * Pages are numbered from 1. Menu item 2 mirrors the next arrow and is hidden on the last
	 * page.
	 */
	protected void CrearBotonSiguiente() {
		// Si no estamos en la última página mostramos el botón sig
		if (theForm.getPagina_actual() < theForm.getPages()) {
			img_sig.setVisibility(View.VISIBLE);
			m.getItem(2).setVisible(true);

			// Si estamos en la última no lo mostramos
		} else {
			img_sig.setVisibility(View.INVISIBLE);
			m.getItem(2).setVisible(false);
		}
	}

	/**
	 * Each field on page idpagina may carry jump rules as "value-page" pairs joined by "|". For
	 * example, with "1-5|2-8" and data "2" the form moves to page 8. If several rules match, the
	 * last one scanned wins.
	 */
	protected boolean CompruebaSalto(int idpagina) {
		int salto = 0;

		boolean hasSaltado = false;

		for (int i = 0; i < theForm.fields.size(); i++) {
			if (theForm.fields.elementAt(i).getPage() == idpagina && theForm.fields.elementAt(i).getSalto() != null) {
				String[] saltos = theForm.fields.elementAt(i).getSalto().split("\\|");
				for (int k = 0; k < saltos.length; k++) {
					String[] datos = saltos[k].split("\\-");
					if (theForm.fields.elementAt(i).getData() != null && theForm.fields.elementAt(i).getData().equals(datos[0])) {
						// A matched rule without a "-page" part, or with a non-numeric page,
						// throws here. Nothing catches it in this method.
						salto = Integer.parseInt(datos[1]);
						hasSaltado = true;
					}
				}// FOR
			}
		}//FOR
		//En caso de que se produzca un salto reseteamos los campos intermedios a no contestadas y cambiamos la página actual al límite de salto indicado
		if (hasSaltado) {
			for (int j = 0; j < theForm.fields.size(); j++) {
				if (theForm.fields.elementAt(j).getPage() <= idpagina && theForm.fields.elementAt(j).getPage() >= salto) {
					theForm.fields.elementAt(j).obj = null;
				}
			}
			theForm.setPagina_actual(salto);
		}

		return hasSaltado;
	}

	protected void CrearBotonAnterior() {

		// Si no estamos en la primera página mostramos el botón ant
		if (theForm.getPagina_actual() > 1 && theForm.getPagina_actual() <= theForm.getPages() && !camino.isEmpty() && isPermitiratras) {
			img_ant.setVisibility(View.VISIBLE);
			m.getItem(1).setVisible(true);
			// En otro caso no lo mostramos
		} else {
			img_ant.setVisibility(View.INVISIBLE);
			m.getItem(1).setVisible(false);
		}
	}

	protected boolean CheckPatron() {
		try {
			Boolean good = true;

			for (int i = 0; i < theForm.fields.size() && good; i++) {

				if (theForm.fields.elementAt(i).getPage() == theForm.getPagina_actual()) {
					String fieldValue = (String) theForm.fields.elementAt(i).getData();
					Campos_Encuesta myCampo = theForm.fields.elementAt(i);

					if (myCampo.isVisible() && myCampo.getPatron() != null && myCampo.getPatron().length() > 0) {

						if (myCampo.getType().equalsIgnoreCase("text") || myCampo.getType().equalsIgnoreCase("numeric")) {
							// The pattern is stored as "prefix#regex" and only the part after "#"
							// is used. matches() must match the whole value, not just part of it.
							String[] vec = myCampo.getPatron().split("\\#");
							String patron = vec[1];

							if (!fieldValue.matches(patron)) {

								// A value that fails the pattern is rejected when the field is
								// required. On an optional field it is rejected only when
								// something was typed, so an empty answer still passes.
								if (myCampo.isRequired()) {
									good = false;

								} else if (!myCampo.isRequired() && fieldValue.length() > 0) {
									good = false;
								}
							}

						} else if (myCampo.getType().equalsIgnoreCase("mltext") || myCampo.getType().equalsIgnoreCase("mlnum")) {
							// Multi-line answers are encoded as "key|value;key|value". Each value
							// is checked against the pattern of the answer with that key. Keys
							// with no Respuesta are ignored.
							String[] respuestas = fieldValue.split("\\;");

							for (String res : respuestas) {
								String[] valores = res.split("\\|");
								Respuesta respuesta = myCampo.getRespuestas().get(valores[0]);

								if (respuesta != null) {
									String patron = respuesta.getPatron();

									if (!valores[1].matches(patron)) {
										good = false;
										break;
									}
								}
							}

						} else if (myCampo.getType().equalsIgnoreCase("groupbutton") && fieldValue.contains("|")) {
							String[] vec = fieldValue.split("\\|");
							Respuesta respAux = myCampo.getRespuestas().get(vec[0]);

							if (respAux != null && respAux.isOtros() && respAux.isContestada() && respAux.getPatron() != null && respAux.getPatron().length() > 0) {
								String patron = respAux.getPatron();

								if (!vec[1].matches(patron)) {
									good = false;
									break;
								}
							}

						} else if (myCampo.getType().equalsIgnoreCase("checkbox") && fieldValue.contains("|")) {
							String[] vec1 = fieldValue.split("\\;");

							for (String val : vec1) {
								String[] vec2 = val.split("\\|");
								Respuesta respAux = myCampo.getRespuestas().get(vec2[0]);

								if (respAux != null) {

									if (respAux.isOtros() && respAux.isContestada() && respAux.getPatron() != null && respAux.getPatron().length() > 0) {
										String patron = respAux.getPatron();

										if (!vec2[1].matches(patron)) {
											good = false;
											break;
										}
									}
								}
							}

						}
					}
					// Si el campo está en una página posterior y no es de control (cierre, grupo, salto, dummy), hemos terminado
				} else if (theForm.fields.elementAt(i).getPage() > theForm.getPagina_actual() && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("cierre") && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("grupo") && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("salto") && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("dummy")) {
					// Fields are assumed to be ordered by page, so the scan stops at the first
					// real question on a later page. Control fields (cierre, grupo, salto, dummy)
					// on later pages are skipped rather than ending the scan.
					break;
				}
			}
			// The dialog is built on the UI thread, so these checks can be called from a
			// background thread. Any exception above returns false without showing a dialog.
			if (!good) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();
						LayoutInflater factory = getLayoutInflater();
						final View view = factory.inflate(R.layout.popuptxtencuesta, null);
						alert.setView(view);
						alert.setInverseBackgroundForced(true);

						alert.setIcon(R.drawable.icon);
						alert.setTitle(R.string.app_name);
						// The dialog cannot be cancelled, so only the OK button closes it.
						alert.setCancelable(false);

						TextView texto = (TextView) view.findViewById(R.id.TextView01);
						texto.setText(getText(R.string.popup_patron_respuesta));

						Button bok = (Button) view.findViewById(R.id.Button01);
						bok.setText(getText(R.string.btn_ok));
						bok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alert.cancel();
							}
						});

						setTypeFaceText(texto);
						setTypeFaceButton(bok);
						setTypeFaceAlertTittle(alert);
						alert.show();
					}
				});
			}
			return good;

		} catch (Exception e) {
			Log.e(tag, "Error comprobando las obligatorias:" + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	protected boolean CheckPagina() {
		try {
			Boolean good = true;
			String aviso = "";
			Boolean otros = false;

			for (int i = 0; i < theForm.fields.size(); i++) {
				if (theForm.fields.elementAt(i).getPage() == theForm.getPagina_actual()) {
					String fieldValue = (String) theForm.fields.elementAt(i).getData();
					Campos_Encuesta myCampo = theForm.fields.elementAt(i);

					if (myCampo.isVisible()) {
						if (theForm.fields.elementAt(i).isRequired()) {

							if (fieldValue == null) {
								Log.d(tag, "Valor nulo");
								// Required INFO fields are display-only, so a null or blank value
								// is skipped instead of failing the page.
								if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("INFO")) {
									continue;
								} else {
									good = false;
									break;
								}

							} else if (fieldValue.trim().length() == 0) {
								Log.d(tag, "Valor vacío");
								if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("INFO")) {
									continue;
								} else {
									good = false;
									break;
								}

							} else if (myCampo.getType().equalsIgnoreCase("checkbox")) {
								String[] vector = fieldValue.split(";");
								for (int j = 0; j < vector.length; j++) {
									// An answer that ends in its first and only "|" means the
									// "otros" option was chosen without text. For example, "3|"
									// fails (indexOf 1 equals length-1), while "3|abc" passes.
									if (vector[j].contains("|") && vector[j].trim().indexOf("|") == vector[j].trim().length() - 1) {
										good = false;
										break;
									}
								}

							} else if (myCampo.getType().equalsIgnoreCase("groupbutton")) {
								if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
									good = false;
									break;
								}

							} else if (myCampo.getType().equalsIgnoreCase("autocomplete")) {
								Log.d(tag, "autocomplete " + fieldValue);
								Log.d(tag, "autocomplete " + myCampo.getAvisonocont());
								// The string "-1" means no option was selected.
								if (fieldValue.equalsIgnoreCase("-1")) {
									good = false;
									// Only autocomplete sets a custom warning. It is shown in
									// place of the generic required-field message.
									aviso = (myCampo.getAvisonocont() != null) ? myCampo.getAvisonocont() : "";
									break;
								}

								if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
									good = false;
									aviso = (myCampo.getAvisonocont() != null) ? myCampo.getAvisonocont() : "";
									break;
								}

							} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("CHOICE")) {

								if (fieldValue.equalsIgnoreCase("-1")) {
									good = false;
									break;
								}

								if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
									good = false;
									break;
								}

							} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("ordenacion")) {

								if (fieldValue.equalsIgnoreCase("-1")) {
									good = false;
									break;
								}

								if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
									good = false;
									break;
								}

							} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("MLTEXT") || theForm.fields.elementAt(i).getType().equalsIgnoreCase("MLNUM")) {

								for (String key : theForm.fields.elementAt(i).getRespuestas().keySet()) {
									Respuesta resp = theForm.fields.elementAt(i).getRespuestas().get(key);

									// This loop does not break, but once good is false it stays
									// false.
									if (resp.isVisible() && resp.getValor().length() == 0) {
										good = false;
									}
								}

							} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("MATRIZ")) {
								for (Campos_Encuesta encuesta : theForm.fields.elementAt(i).getPreguntasMatriz()) {

									if (!encuesta.getType().equalsIgnoreCase("info")) {
										// Lo comprobamos sólo con las visibles
										if (encuesta.getType().equalsIgnoreCase("MLTEXT") || encuesta.getType().equalsIgnoreCase("MLNUM") || encuesta.getType().equalsIgnoreCase("DATEPICKER")) {

											if (encuesta.isVisible()) {
												for (Respuesta resp : encuesta.getRespsOrdenadas()) {

													if (resp.isVisible() && resp.getValor().length() == 0) {
														good = false;
														break;
													}
												}
											}

										} else if (encuesta.getSubpreguntaValue().length() == 0 && encuesta.isVisible()) {
											good = false;
											break;
										}
									}
								}

							} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("BUSQUEDA")) {
								// Search answers are "id;value" entries joined by "|". An entry
								// whose value part is "-1" has not been answered.
								String[] preguntas = ((String) theForm.fields.elementAt(i).getData()).split("\\|");
								for (int p = 0; p < preguntas.length; p++) {
									if (preguntas[p].contains(";") && preguntas[p].split("\\;")[1].equalsIgnoreCase("-1")) {
										good = false;
										break;
									}
								}
							}

						} else if (myCampo.getType().equalsIgnoreCase("checkbox")) {
							// En las no obligatorias sólo comprobamos que las opciones "otros" marcadas tengan texto
							String[] vector = fieldValue.split(";");
							for (int j = 0; j < vector.length; j++) {
								if (vector[j].contains("|") && vector[j].trim().indexOf("|") == vector[j].trim().length() - 1) {
									good = false;
									otros = true;
									break;
								}
							}

						} else if (myCampo.getType().equalsIgnoreCase("groupbutton") || theForm.fields.elementAt(i).getType().equalsIgnoreCase("CHOICE") || myCampo.getType().equalsIgnoreCase("autocomplete")) {
							if (fieldValue == null) {
								good = false;
								otros = true;
								break;
							}

							if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
								good = false;
								otros = true;
								break;
							}

						} else {
							Log.d(tag, "Flujo :: tipo :: " + myCampo.getType());
							if (fieldValue == null) {
								fieldValue = "es nulo";
							}
							Log.d(tag, "Flujo :: fieldValue :: " + fieldValue);
							Log.d(tag, "Flujo :: good :: " + good);
							Log.d(tag, "Flujo :: otros :: " + otros);
						}
					}

					/* Si el campo está en una página posterior y no es de control
					 * (cierre, grupo, salto, dummy), hemos terminado */
				} else if (theForm.fields.elementAt(i).getPage() > theForm.getPagina_actual() && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("cierre") && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("grupo") && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("salto") && !theForm.fields.elementAt(i).getType().equalsIgnoreCase("dummy")) {
					break;
				}
			}

			if (!good) {
				final boolean otros_final = otros;
				final String mensaje_final = aviso;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						final AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();
						LayoutInflater factory = getLayoutInflater();
						final View view = factory.inflate(R.layout.popuptxtencuesta, null);
						alert.setView(view);
						alert.setInverseBackgroundForced(true);

						alert.setIcon(R.drawable.icon);
						alert.setTitle(R.string.app_name);
						alert.setCancelable(false);

						TextView texto = (TextView) view.findViewById(R.id.TextView01);
						// Message priority is: missing "otros" text first, then the field's own
						// warning, then the generic required-field message.
						if (otros_final) {
							texto.setText(getText(R.string.popup_preguntas_otros));
						} else if (mensaje_final != null && mensaje_final.length() > 0) {
							texto.setText(mensaje_final);
						} else {
							texto.setText(getText(R.string.popup_preguntas_obligatorias));
						}


						Button bok = (Button) view.findViewById(R.id.Button01);
						bok.setText(getText(R.string.btn_ok));
						bok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alert.cancel();
							}
						});

						setTypeFaceText(texto);
						setTypeFaceButton(bok);
						setTypeFaceAlertTittle(alert);
						alert.show();
					}
				});
			}
			return good;

		} catch (Exception e) {
			Log.e(tag, "Error comprobando las obligatorias:" + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	protected void setTimes() {
		//Seteamos los tiempos de las preguntas visibles de la página actual
		Campos_Encuesta myCampo;

		for (int i = 0; i < theForm.fields.size(); i++) {
			if (theForm.fields.elementAt(i).getPage() == theForm.getPagina_actual()) {
				myCampo = theForm.fields.elementAt(i);

				// Times are recorded only for visible questions. Grupo, salto and cierre fields
				// are skipped because they are control fields.
				if (myCampo.isVisible() && !myCampo.getType().equalsIgnoreCase("grupo") && !myCampo.getType().equalsIgnoreCase("salto") && !myCampo.getType().equalsIgnoreCase("cierre")) {
					myCampo.setTimes();
				}

			}
		}
	}

	/**
	 * Checks a single visible question no matter whether it is required. Invisible questions
	 * always pass. The value comes from getFormattedResult(), not getData().
	 */
	protected boolean CheckPregunta(Campos_Encuesta myCampo) {
		try {
			Boolean good = true;

			String fieldValue = myCampo.getFormattedResult();
			if (myCampo.isVisible()) {
				if (fieldValue == null) {
					good = false;

				} else if (fieldValue.trim().length() == 0) {
					good = false;

				} else if (myCampo.getType().equalsIgnoreCase("checkbox")) {
					String[] vector = fieldValue.split(";");
					for (int j = 0; j < vector.length; j++) {
						if (vector[j].contains("|") && vector[j].trim().indexOf("|") == vector[j].trim().length() - 1) {
							good = false;
							break;
						}
					}

				} else if (myCampo.getType().equalsIgnoreCase("groupbutton")) {

					if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
						good = false;
					}

				} else if (myCampo.getType().equalsIgnoreCase("autocomplete")) {

					if (fieldValue.equalsIgnoreCase("-1")) {
						good = false;
					}

					if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
						good = false;
					}

				} else if (myCampo.getType().equalsIgnoreCase("CHOICE")) {
					if (fieldValue.equalsIgnoreCase("-1")) {
						good = false;
					}

					if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
						good = false;
					}

				} else if (myCampo.getType().equalsIgnoreCase("ordenacion")) {

					if (fieldValue.equalsIgnoreCase("-1")) {
						good = false;
					}

					if (fieldValue.contains("|") && fieldValue.trim().indexOf("|") == fieldValue.trim().length() - 1) {
						good = false;
					}

				} else if (myCampo.getType().equalsIgnoreCase("MLTEXT") || myCampo.getType().equalsIgnoreCase("MLNUM")) {

					for (String key : myCampo.getRespuestas().keySet()) {
						Respuesta resp = myCampo.getRespuestas().get(key);

						if (resp.isVisible() && resp.getValor().length() == 0) {
							good = false;
							break;
						}
					}

				} else if (myCampo.getType().equalsIgnoreCase("MATRIZ")) {

					for (Campos_Encuesta encuesta : myCampo.getPreguntasMatriz()) {
						// Unlike CheckPagina, every non-info matrix subquestion must have a value,
						// whether or not it is visible.
						if (encuesta.getSubpreguntaValue().length() == 0) {
							if (!encuesta.getType().equalsIgnoreCase("info")) {
								good = false;
								break;
							}
						}
					}

				} else if (myCampo.getType().equalsIgnoreCase("BUSQUEDA")) {
					String[] preguntas = ((String) myCampo.getData()).split("\\|");
					for (int p = 0; p < preguntas.length; p++) {
						if (preguntas[p].contains(";") && preguntas[p].split("\\;")[1].equalsIgnoreCase("-1")) {
							good = false;
							break;
						}
					}
				}
			}

			return good;

		} catch (Exception e) {
			Log.e(tag, "Error comprobando las obligatorias:" + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

}
