/*
 * Renders a hierarchical search question as a chain of HTML selects, one per visible answer. Each
 * level lists only the search entries whose dependency matches the value chosen one level up. The
 * constructor sorts the field's answers with RespuestaComparable and marks hidden ones unanswered.
 * It renders the first level, then walks the rest, keeping the parent answer in r02. Unanswered
 * levels may be filled with a default entry, which is written into the Respuesta objects. getValue
 * and setValue carry all answered levels as pubrr;valor pairs joined by |.
 */
package es.zentevia.preguntas;

import android.util.Log;

import es.zentevia.estructura.Busqueda;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.utilidades.RespuestaComparable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class P_BusquedaHTML {
	private String html = "";

	private Campos_Encuesta campo;
	private static String tag = "es.zentevia.preguntas.P_BusquedaHTML";
	private P_GeneradorHTML_JS genHTML_JS = new P_GeneradorHTML_JS();
	private String value;

	/**
	 * value must not be null; a non-empty value is applied through setValue first, so restored
	 * answers decide which options are selected. At least one answer must exist, since the first
	 * is read without a hasNext check.
	 */
	public P_BusquedaHTML(String p, Campos_Encuesta c, String value) {
		campo = c;
		if (campo.isVisible()) {

			if (value.length() > 0)
				setValue(value);
			String trigger = (campo.isTrigger()) ? "trigger" : "";
			String input = "<div id=\"" + c.getPubpr()
					+ "\" class=\"row-fluid\" style=\"margin-top: 10px;\">";

			List respuestasList = new ArrayList(
					this.campo.getRespuestas().values());
			Collections.sort(respuestasList, new RespuestaComparable());
			// prim is set when any visible answered level already holds a level-0 entry; an
			// unanswered first level is then not filled with a default.
			boolean prim = false;
			for (Iterator respuestas_iter = respuestasList.iterator(); respuestas_iter
					.hasNext();) {
				Respuesta r0 = (Respuesta) respuestas_iter.next();

				if (r0.isVisible()) {
					if (r0.isContestada()) {
						for (Iterator busquedas_iter = r0.getBusquedas()
								.iterator(); busquedas_iter.hasNext();) {
							Busqueda bq = (Busqueda) busquedas_iter.next();
							if (bq.getNivel() == 0) {
								prim = true;
							}
						}
					}

				} else {
					// Hidden answers are marked unanswered so they drop out of getValue and of the
					// default-fill checks.
					r0.setContestada(false);
				}
			}
			Iterator respuestas_iter = respuestasList.iterator();
			// r02 is the parent used for dependency filtering; the first level sets it only when
			// one of its options matches the stored value, and while it is null later levels
			// neither list options nor get a default.
			Respuesta r02 = null;
			int cont = 0;
			Respuesta r0 = (Respuesta) respuestas_iter.next();

			if (r0.isVisible()) {

				input = input + "<select id=\"n" + cont + c.getPubpr()
						+ "\" name=\"n" + cont + r0.getPubpr()
						+ "\" class=\"inputs respuestas span12 " + trigger
						+ "\" onChange=\"getValue(this.id, this.value)\">";
				if (r0.isContestada()) {
					for (Iterator i = r0.getBusquedas().iterator(); i.hasNext();) {
						Busqueda bq = (Busqueda) i.next();
						if (bq.isActivo()) {
							Log
									.d(tag, "Niv 0 Load Busqueda "
											+ bq.toString());
							// Stored values are search ids, so valor must parse as an integer; the
							// entry with that id is selected and this level becomes the parent.
							if (bq.getIdbusq() == Integer.parseInt((r0
									.getValor()))) {
								// Entries whose getPubrr() is -1 show only the name; others are
								// prefixed by their code and a dash.
								if (bq.getPubrr() != -1)
									input = input + "<option id=\""
											+ r0.getPubrr() + "\" value=\""
											+ bq.getIdbusq()
											+ "\" class=\"respuestas\" selected=\"selected\"> "
											+ bq.getCodigo() + " - "
											+ bq.getNombre() + "</option>";
								else
									input = input + "<option id=\""
											+ r0.getPubrr() + "\" value=\""
											+ bq.getIdbusq()
											+ "\" class=\"respuestas\" selected=\"selected\"> "
											+ bq.getNombre() + "</option>";
								r02 = r0;
							} else {
								if (bq.getPubrr() != -1)
									input = input + "<option id=\""
											+ r0.getPubrr() + "\" value=\""
											+ bq.getIdbusq()
											+ "\" class=\"respuestas\"> "
											+ bq.getCodigo() + " - "
											+ bq.getNombre() + "</option>";
								else
									input = input + "<option id=\""
											+ r0.getPubrr() + "\" value=\""
											+ bq.getIdbusq()
											+ "\" class=\"respuestas\"> "
											+ bq.getNombre() + "</option>";
							}

						}

					}

				} else if (!prim) {
					int k = 0;
					for (Iterator i = r0.getBusquedas().iterator(); i.hasNext();) {
						Busqueda bq = (Busqueda) i.next();
						if (bq.isActivo()) {
							Log
									.d(tag, "Niv 0 Load Busqueda "
											+ bq.toString());
							// The first active entry becomes the default answer, so it is selected
							// and this level becomes the parent; active ids 7 then 9 store 7.
							if (k == 0) {
								r0.setContestada(true);
								r0.setValor(Integer.toString(bq.getIdbusq()));
								k++;
							}
							if (bq.getIdbusq() == Integer
									.parseInt((r0.getValor()))) {
								if (bq.getPubrr() != -1)
									input = input + "<option id=\""
											+ r0.getPubrr() + "\" value=\""
											+ bq.getIdbusq()
											+ "\" class=\"respuestas\" selected=\"selected\"> "
											+ bq.getCodigo() + " - "
											+ bq.getNombre() + "</option>";
								else
									input = input + "<option id=\""
											+ r0.getPubrr() + "\" value=\""
											+ bq.getIdbusq()
											+ "\" class=\"respuestas\" selected=\"selected\"> "
											+ bq.getNombre() + "</option>";
								r02 = r0;
							}

							else {
								if (bq.getPubrr() != -1)
									input = input + "<option id=\""
											+ r0.getPubrr() + "\" value=\""
											+ bq.getIdbusq()
											+ "\" class=\"respuestas\"> "
											+ bq.getCodigo() + " - "
											+ bq.getNombre() + "</option>";
								else
									input = input + "<option id=\""
											+ r0.getPubrr() + "\" value=\""
											+ bq.getIdbusq()
											+ "\" class=\"respuestas\"> "
											+ bq.getNombre() + "</option>";
							}

						}
					}
				}

				input = input + "</select>";

			}

			// Later selects are numbered from 1 in their id and name as n1-, n2-; the counter
			// always advances after the first level but after later ones only when visible.
			cont++;

			// Niveles siguientes: cada select se filtra por el valor del nivel anterior
			Iterator respuestas_iter2 = respuestasList.iterator();
			respuestas_iter2.next();
			while (respuestas_iter2.hasNext()) {
				boolean bsq = false;

				// bsq is set when any visible answered level holds an entry at the current level
				// number, which suppresses the default for this level; hidden answers are cleared
				// again in this pass.
				for (Iterator respuestas_iter3 = respuestasList.iterator(); respuestas_iter3
						.hasNext();) {
					Respuesta r_aux = (Respuesta) respuestas_iter3.next();
					if (r_aux.isVisible()) {
						if (r_aux.isContestada() && r_aux.isContestada()) {
							for (Iterator busquedas_iter = r_aux.getBusquedas()
									.iterator(); busquedas_iter.hasNext();) {
								Busqueda bq = (Busqueda) busquedas_iter.next();
								if (bq.getNivel() == cont) {
									bsq = true;
								}
							}
						}

					} else {
						r_aux.setContestada(false);
					}
				}

				r0 = (Respuesta) respuestas_iter2.next();
				Log.d(tag, "Respuesta:" + r0.getPubrr());
				if (r0.isVisible()) {

					input = input + "<select id=\"n" + cont + "-"
							+ c.getPubpr() + "\" name=\"n" + cont + "-"
							+ r0.getPubpr()
							+ "\" class=\"inputs respuestas span12 " + trigger
							+ " \" onChange=\"getValue(this.id, this.value)\">";
					cont++;
					if (r0.isContestada()) {

						for (Iterator i = r0.getBusquedas().iterator(); i
								.hasNext();) {
							Busqueda bq = (Busqueda) i.next();
							Log.d(tag, "Load Busqueda " + bq.toString());
							// Only active entries whose dependency equals the parent's numeric
							// value are listed; with no parent nothing is listed, yet this level
							// still becomes the next parent.
							if (bq.isActivo() && r02 != null
									&& bq.getDependencia() == Integer
											.parseInt((r02.getValor()))) {

								if (bq.getIdbusq() == Integer.parseInt((r0
										.getValor()))) {
									Log
											.d(tag, "Cont Nivel:" + (cont - 1)
													+ " Cont Dependencia:"
													+ bq.getDependencia()
													+ " valor:"
													+ r02.getValor());
									input = input + "<option id=\""
											+ r0.getPubrr() + "\" value=\""
											+ bq.getIdbusq()
											+ "\" class=\"respuestas\" selected=\"selected\"> "
											+ bq.getNombre() + "</option>";
								}

								else {
									Log
											.d(tag, "NO Cont Nivel:"
													+ (cont - 1)
													+ " Cont Dependencia:"
													+ bq.getDependencia()
													+ " valor:"
													+ r02.getValor());
									input = input + "<option id=\""
											+ r0.getPubrr() + "\" value=\""
											+ bq.getIdbusq()
											+ "\" class=\"respuestas\"> "
											+ bq.getNombre() + "</option>";
								}

							}

						}

						r02 = r0;
					} else if (!bsq && r02 != null) {
						// j stays 0 until an entry matches the parent, so each active entry before
						// it overwrites valor: with parent 5 and entries (id 10, dep 3), (11, dep
						// 5), (12, dep 5), valor goes 10 then 11, 11 is selected, 12 is listed
						// unselected. If none match, valor ends as the last active id and no
						// option is shown.
						int j = 0;
						for (Iterator busquedas2 = r0.getBusquedas()
								.iterator(); busquedas2.hasNext();) {
							Busqueda bq = (Busqueda) busquedas2.next();
							Log.d(tag, "Load Busqueda " + bq.toString());
							if (bq.isActivo()) {

								if (j == 0) {
									r0.setContestada(true);
									r0.setValor(Integer.toString(bq.getIdbusq()));
									if (bq.getDependencia() == Integer
											.parseInt((r02.getValor()))) {

										Log
												.d(tag, "j==0 Nivel:"
														+ (cont - 1)
														+ " Dependencia:"
														+ bq.getDependencia()
														+ " valor:"
														+ r02.getValor());
										input = input + "<option id=\""
												+ r0.getPubrr() + "\" value=\""
												+ bq.getIdbusq()
												+ "\" class=\"respuestas\" selected=\"selected\"> "
												+ bq.getNombre() + "</option>";
										j++;

									}
								} else {
									if (bq.getDependencia() == Integer
											.parseInt((r02.getValor()))) {

										Log
												.d(tag, "Nivel:" + (cont - 1)
														+ " Dependencia:"
														+ bq.getDependencia()
														+ " valor:"
														+ r02.getValor());
										input = input + "<option id=\""
												+ r0.getPubrr() + "\" value=\""
												+ bq.getIdbusq()
												+ "\" class=\"respuestas\"> "
												+ bq.getNombre() + "</option>";
									}

								}

							}

						}
						r02 = r0;

					}

					input = input + "</select>";

				}
			}
			input = input + "</div>";
			String inputHTML = input;
			String foto = "";

			// Same format handling as the barcode question: unknown formats are skipped, but the
			// wrapper appears whenever the list is non-empty.
			if (c.multimediaP.size() > 0) {
				String aux = "";
				for (int i = 0; i < c.multimediaP.size(); i++) {
					Multimedia m = (Multimedia) c.multimediaP.get(i);
					if (m.getFormato().equalsIgnoreCase("video")) {
						P_MultimediaVideoHTML multimediaHTML = new P_MultimediaVideoHTML(
								m.getUrlLocal());
						aux += multimediaHTML.getHtml();
					} else if (m.getFormato().equalsIgnoreCase("image")) {
						P_MultimediaImagenHTML multimediaHTML = new P_MultimediaImagenHTML(
								m.getUrlLocal());
						aux += multimediaHTML.getHtml();
					} else if (m.getFormato().equalsIgnoreCase("audio")) {
						P_MultimediaAudioHTML multimediaHTML = new P_MultimediaAudioHTML(
								m.getUrlLocal(), Integer.toString(c.getPubpr()),"");
						aux += multimediaHTML.getHtml();
					}
				}
				foto = "<div class=\"span12 fotoMult\">" + aux + "</div>";
			}

			String classOb = (c.isRequired()) ? "wellOb" : "wellNoOb";
			String htmlHead = c.formarHTML(c.getTitulo(), classOb, p, "", inputHTML, foto);
			html = htmlHead;

		}

	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * Joins every answered level in sorted order, e.g. "12;5|13;11"; a hidden or unanswered field
	 * gives an empty string.
	 */
	public String getValue() {
		String value = "";
		if (campo.isVisible()) {
			if (campo.isContestada()) {
				List respuestasList = new ArrayList(
						this.campo.getRespuestas().values());
				Collections.sort(respuestasList, new RespuestaComparable());
				int i = 0;
				for (Iterator respuestas_iter = respuestasList.iterator(); respuestas_iter
						.hasNext();) {
					Respuesta r = (Respuesta) respuestas_iter.next();
					if (r.isContestada()) {
						Log.d(tag, r.getPubrr() + " valor:" + r.getValor());
						if (i == 0)
							value += r.getPubrr() + ";" + r.getValor();
						else
							value += "|" + r.getPubrr() + ";" + r.getValor();
						i++;
					}
				}

			}
		}

		return value;
	}

	/**
	 * Each |-separated part with a semicolon names an answer key and its value; parts without one
	 * or with an unknown key are ignored, and any match marks the field answered.
	 */
	public void setValue(String i) {
		String[] value_ = i.split("\\|");
		for (int j = 0; j < value_.length; j++) {
			String value_2 = value_[j];
			if (value_2.contains(";")) {
				String value_aux[] = value_2.split("\\;");
				Respuesta r = (Respuesta) campo.getRespuestas().get(value_aux[0]);
				if (r != null) {
					r.setValor(value_aux[1]);
					r.setContestada(true);
					campo.setContestada(true);
				}
			}
		}

	}

	public Campos_Encuesta getCampo() {
		return campo;
	}

	public void setCampo(Campos_Encuesta campo) {
		this.campo = campo;
	}

}
