/*
 * Robolectric tests for Flujo, the page-by-page questionnaire shown in a WebView. Setup marks
 * external storage as mounted, starts the stub server, inserts user unico, downloads form 1001 and
 * persists it with an open date range, then starts Flujo with MenuTab's extras and keeps the MyCls
 * bridge. Tests answer through the bridge, move with next, back, save and saveandsend, read the
 * generated page HTML through generarDiv, and check the rows Flujo writes using their own database
 * handles. reabrir restarts Flujo on a saved questionnaire, and further tests cover GPS tracking
 * and the random list functions.
 */
package es.zentevia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static es.zentevia.Sesion.espera;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import es.zentevia.ServidorPruebas;
import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.bd.acciones.PersistirEncuesta;
import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.pasarela.Pasarela_Encuesta;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.ServidorEncuestas;

/**
 * Flujo on questionnaire 1001, downloaded from the server replacement and stored as UpDown stores
 * it, started with MenuTab's extras; answers come through the bridge "MyCls" as the page sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class FlujoTest {

	// the server the app is set to (R.string.Servidor, "localhost:N/enquest")
	String uri;
	ServidorEncuestas servidor;
	long idUsu;
	Flujo f;
	PhoneGapComunication pagina;

	@Before
	public void abre() throws Exception {
		// Set before the activity is built, so Flujo finds external storage mounted from its first
		// step.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		uri = EnquestSurvey.applicationContext.getString(R.string.Servidor);
		servidor = ServidorPruebas.arrancar(Files.createTempDirectory("srv").toFile());
		ManejadorBd manejador = new ManejadorBd(EnquestSurvey.applicationContext, "enquest", null, 1);
		SQLiteDatabase db = manejador.getWritableDatabase();
		idUsu = new UsuarioAccesoBD().insertarUsuario(db, 102, "unico", "clave2", 1, uri, 5102, "0", "usuario");
		Encuesta enc = new Pasarela_Encuesta(EnquestSurvey.applicationContext).parser_download("1001", "1", 102L, uri, "0", "usuario", "5102", "android5.7", "d", "i");
		enc.setIdpuber(1);
		enc.setActiva(1);
		enc.setParams("buscar=0;zona=3;");
		enc.setFecha_ini("0");
		enc.setFecha_fin("9999999999999");
		// The returned publication row id becomes the id extra.
		long idPub = new PersistirEncuesta(EnquestSurvey.applicationContext, enc, db, manejador).PersistirEncuestaBD(idUsu, "0");
		// The extras MenuTab gives
		Intent i = new Intent(EnquestSurvey.applicationContext, Flujo.class);
		i.putExtra("ider", "1001");
		i.putExtra("idpuber", "1");
		i.putExtra("id", (int) idPub);
		i.putExtra("idusu", Long.toString(idUsu));
		i.putExtra("uriServidor", uri);
		i.putExtra("busqueda", "-1");
		// contestada 0 starts a new questionnaire; reabrir sets it to a saved questionnaire's id
		// instead.
		i.putExtra("contestada", 0);
		i.putExtra("completo", "0");
		i.putExtra("calendar", 0);
		i.putExtra("params", "buscar=0;zona=3;");
		f = Robolectric.buildActivity(Flujo.class, i).setup().get();
		espera();
		pagina = (PhoneGapComunication) shadowOf(f.wv).getJavascriptInterface("MyCls");
	}

	@After
	public void cierra() {
		servidor.stop();
	}


	void menu(int id) throws InterruptedException {
		// Clearing the recorded dialogs first means dialogo() can only return one opened by this
		// item.
		ShadowAlertDialog.reset();
		f.onOptionsItemSelected(f.m.findItem(id));
		espera();
	}

	AlertDialog dialogo() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	String texto(AlertDialog d) {
		return ((TextView) d.findViewById(R.id.TextView01)).getText().toString();
	}

	/** Sex through the native list the page opens (and the getValue it gets back), then age and name. */
	void paginaUno(String edad) throws InterruptedException {
		// Each option in the text starts with # and a space, and the first option is the prompt,
		// so item 1 is Hombre.
		pagina.showList("102", "# Elija una opción# Hombre# Mujer");
		espera();
		ShadowAlertDialog lista = shadowOf(dialogo());
		lista.clickOnItem(1);
		espera();
		// The chosen option goes back into the page as a getValue call with the question and the
		// option text, keeping the leading space.
		assertEquals("javascript:getValue(102, ' Hombre');", shadowOf(f.wv).getLastLoadedUrl());
		// Page scripts do not run under Robolectric, so the value the page would report is fed in
		// by hand.
		pagina.showValue("102", " Hombre");
		pagina.showValue("10301", edad);
		pagina.showValue("10401", "Ana");
	}

	/** Pages 1 to 4 answered (with a car), on to page 5. */
	void hastaLaPaginaCinco() throws InterruptedException {
		paginaUno("30");
		menu(R.id.next);
		// Answers 20101 on page 2 and 30101 on page 3 follow the branch in which a car is owned.
		pagina.showValue("20101", "20101");
		menu(R.id.next);
		pagina.showValue("30101", "30101");
		menu(R.id.next);
	}

	/** Page 1 answered and saved without a note: the saved questionnaire's id. */
	int guardar() throws InterruptedException {
		paginaUno("30");
		menu(R.id.save);
		((Button) dialogo().findViewById(R.id.Button02)).performClick();
		espera();
		// max(id) picks the newest questionnaire row, which is the one just saved.
		return cuenta("select max(id) from cuestionario");
	}

	/** The saved questionnaire idc reopened from the history, as MenuTab does it. */
	Flujo reabrir(int idc) throws InterruptedException {
		// Copies the original extras and replaces only contestada with the saved id.
		Intent i = new Intent(f.getIntent());
		i.putExtra("contestada", idc);
		Flujo otra = Robolectric.buildActivity(Flujo.class, i).setup().get();
		espera();
		return otra;
	}

	void sql(String sql, Object... args) {
		SQLiteDatabase bd = new ManejadorBd(EnquestSurvey.applicationContext, "enquest", null, 1).getWritableDatabase();
		bd.execSQL(sql, args);
		bd.close();
	}

	int cuenta(String sql, String... args) {
		SQLiteDatabase bd = new ManejadorBd(EnquestSurvey.applicationContext, "enquest", null, 1).getReadableDatabase();
		int n = new AccesoBD().listarEntero(bd, args, sql);
		bd.close();
		return n;
	}

	@Test
	public void cadaTipoDePreguntaEnSuPagina() throws Exception {
		// the page the WebView loads, with the jQuery the build unpacks beside it
		assertTrue(f.getAssets().open("www/index.html").available() > 0 && f.getAssets().open("www/js/jquery.min.js").available() > 0);
		String html = f.generarDiv();
		assertTrue(html.contains("showlist('102'") && html.contains("type=\"number\" id=\"10301\"") && html.contains("id=\"10401\""));
		// the info question's image and audio
		assertTrue(html.contains("Bienvenido") && html.contains("showDialogAudio(") && html.contains("<img src=\""));
		// no question closes more blocks than it opens, which would end the page's own block
		assertTrue(html.split("</div>", -1).length <= html.split("<div", -1).length);
		paginaUno("30");
		menu(R.id.next);
		assertTrue(f.generarDiv().contains("type=\"radio\" name=\"201\""));
		pagina.showValue("20101", "20101");
		menu(R.id.next);
		html = f.generarDiv();
		assertTrue(html.contains("type=\"checkbox\" name=\"301\"") && html.contains("tiene coche: sí"));
		pagina.showValue("30101", "30101");
		menu(R.id.next);
		html = f.generarDiv();
		// Three next presses from page 1 end on page 5 when a car is owned.
		assertEquals(5, f.theForm.getPagina_actual());
		assertTrue(html.contains("showDate('date'") && html.contains("id=\"50201\"") && html.contains("id=\"n1-503\"")
				&& html.contains("setValueRadio(this.id, '50501', '505')"));
		// the date as the page asks for it: the native picker answers through setFecha
		pagina.launchDatePicker("50101", "3/5/2024/0/0", "date", "", "");
		espera();
		((Button) dialogo().findViewById(R.id.btn_ok)).performClick();
		assertEquals("javascript:setFecha(50101, '2024-3-5');", shadowOf(f.wv).getLastLoadedUrl());
		pagina.showValue("50201", "120");
		menu(R.id.next);
		html = f.generarDiv();
		assertTrue(html.contains("loadAutocomplete('n0601')") && html.contains("loadAutocomplete('n0602')") && html.contains("Zaragoza</option>")
				&& html.contains("id=\"n0603\"") && html.contains("launchQRScanner(60401)"));
		// province through its select: the chosen option's id and value; the towns of Madrid follow
		pagina.showValue("60301", "1");
		espera();
		assertTrue(f.generarDiv().contains("Alcalá de Henares</option>"));
		menu(R.id.next);
		html = f.generarDiv();
		assertTrue(html.contains("id=\"70201\"") && html.contains("id=\"70301\"") && html.contains("id=\"70401\""));
		pagina.showValue("70401", "600123123");
		menu(R.id.next);
		html = f.generarDiv();
		assertTrue(html.contains("loadFoto(80101") && html.contains("loadFirma('80201')") && html.contains("recordStop(80301)")
				&& html.contains("countdown(80401)"));
	}

	@Test
	public void mlnumConSumaMuestraUnSoloTotal() throws Exception {
		// Changes only the fields held in memory, before page 5 is built, so the page is generated
		// with the sum template.
		for (Campos_Encuesta c : f.theForm.fields)
			if (c.getPubpr() == 502)
				c.setPlantillapreg("2");	// the answers must add up: a total row follows them
		hastaLaPaginaCinco();
		// Splitting on the total's id gives exactly two parts only if that id occurs exactly once.
		assertEquals(2, f.generarDiv().split("id=\"total502\"", -1).length);
	}

	@Test
	public void cadaPosicionAceptadaSeAnadeAlRecorrido() {
		Location fijo = new Location(LocationManager.GPS_PROVIDER);
		fijo.setLatitude(40.5);
		fijo.setLongitude(-3.25);
		fijo.setAccuracy(12f);
		f.onLocationChanged(fijo);
		// Each fix is appended as latitude,longitude,accuracy followed by #; the float accuracy
		// prints as 12.0.
		assertEquals("40.5,-3.25,12.0#", f.trackGPS);
	}

	@Test
	public void unaFechaYHoraDeTardeLlegaALasCondicionesEnVeinticuatroHoras() throws Exception {
		hastaLaPaginaCinco();
		pagina.showValue("50101", "2024-03-05 14:30");
		// When the answer replaces its reference in a condition, it keeps its afternoon hour 14:30
		// instead of a 12-hour 02:30.
		assertTrue(f.reemplazarCondiciones("$p.501.50101.input > 0").startsWith("2024-03-05 14:30"));
	}

	@Test
	public void lasCopiasAlAzarNoRepitenNiSalenDeLaLista() {
		for (int k = 0; k < 40; k++) {
			String dos = f.reemplazarCondiciones("listCopyEx#(2@,0@,a#,b#,c#)");
			// The two items are always distinct, joined by #, and drawn only from b and c, in
			// either order.
			assertTrue(dos, dos.equals("b#,c") || dos.equals("c#,b"));
			String uno = f.reemplazarCondiciones("getValueEx#(a@,a#,b#,c#)");
			assertTrue(uno, uno.equals("b") || uno.equals("c"));
		}
	}

	@Test
	public void nextRechazaObligatoriaVaciaYValidacion() throws Exception {
		// Next on a blank first page stays on page 1 and shows the mandatory-answers popup.
		menu(R.id.next);
		assertEquals(1, f.theForm.getPagina_actual());
		assertEquals(f.getString(R.string.popup_preguntas_obligatorias), texto(dialogo()));
		paginaUno("110");
		menu(R.id.next);
		assertEquals(1, f.theForm.getPagina_actual());
		// An age of 110 passes the mandatory check but fails the form's validation rule, and that
		// rule's own message is shown.
		assertEquals("La edad debe ser menor de 100", texto(dialogo()));
	}

	@Test
	public void saltoYAtras() throws Exception {
		paginaUno("30");
		menu(R.id.next);
		// 20102 on page 2 takes the branch without a car.
		pagina.showValue("20102", "20102");
		menu(R.id.next);
		assertEquals(3, f.theForm.getPagina_actual());
		// without a car the brands are masked, and the jump rule of page 4 skips page 5
		assertTrue(!f.generarDiv().contains("name=\"301\"") && f.generarDiv().contains("tiene coche: no"));
		menu(R.id.next);
		// Next from page 3 lands on page 6.
		assertEquals(6, f.theForm.getPagina_actual());
		menu(R.id.back);
		// Back returns to the page actually visited before, 3, and not to 5 or 4.
		assertEquals(3, f.theForm.getPagina_actual());
		menu(R.id.back);
		assertEquals(2, f.theForm.getPagina_actual());
	}

	@Test
	public void guardarEscribeCuestionarioCrEHistorico() throws Exception {
		paginaUno("30");
		menu(R.id.save);
		assertEquals(f.getString(R.string.popup_add_nota), texto(dialogo()));
		((Button) dialogo().findViewById(R.id.Button02)).performClick();
		espera();
		assertEquals(f.getString(R.string.valoracion_guardada), texto(dialogo()));
		assertEquals(1, cuenta("select count(*) from cuestionario"));
		// The age 30 is stored as one answer row in cr.
		assertEquals(1, cuenta("select count(*) from cr where valor='30'"));
		// The history row is unsent, with estadoEnvio 0, and belongs to this user.
		assertEquals(1, cuenta("select count(*) from historico where estadoEnvio=0 and idusuario=?", Long.toString(idUsu)));
	}

	@Test
	public void reabrirUnaGuardadaMuestraSusRespuestasAunqueFalteLaPlantilla() throws Exception {
		int idc = guardar();
		// a question stored without plantillapregunta
		sql("update catalogos set plantillapreg=null where pubpr=104");
		assertTrue(reabrir(idc).generarDiv().contains("value=\"Ana\""));
	}

	@Test
	public void conCamaraPropiaYSinGaleriaLaFotoGuardadaSeVe() throws Exception {
		int idc = guardar();
		// the photo of question 801 among the saved answers
		sql("insert into cr (idc, idcat, valor) select ?, id, 'fotos/801.jpg' from catalogos where pubrr='80101'", idc);
		// commit writes the preferences synchronously, before the reopened Flujo reads them.
		f.getSharedPreferences("configuracion", 0).edit().putString("foto", "custom").putString("galeria", "false").commit();
		Flujo otra = reabrir(idc);
		// Jumps straight to page 8 and rebuilds that page's content from the saved answers.
		otra.theForm.setPagina_actual(8);
		otra.CrearContenidoContestada(otra.theForm);
		assertTrue(otra.generarDiv().contains("src=\"fotos/801.jpg\""));
	}

	@Test
	public void sinEncuestaSeAbreYSeReanudaSinPagina() {
		Intent i = new Intent(f.getIntent());
		// id 0 names no stored publication, and Flujo then starts with no form and no WebView.
		i.putExtra("id", 0);
		Flujo vacia = Robolectric.buildActivity(Flujo.class, i).setup().get();
		assertTrue(vacia.theForm == null && vacia.wv == null);
	}

	@Test
	public void guardarYEnviarSubeYMarcaEnviada() throws Exception {
		paginaUno("30");
		menu(R.id.saveandsend);
		// Waits up to 100 times for the upload to mark the history row sent; the extra wait lets
		// the closing dialog appear.
		for (int k = 0; k < 100 && cuenta("select count(*) from historico where estadoEnvio=1") == 0; k++)
			espera();
		espera();
		assertEquals(1, cuenta("select count(*) from historico where estadoEnvio=1 and idusuario=?", Long.toString(idUsu)));
		File[] subidas = servidor.getSubidas().listFiles((d, n) -> n.endsWith(".xml"));
		assertEquals(1, subidas.length);
		String xml = new String(Files.readAllBytes(subidas[0].toPath()), "ISO-8859-1");
		// The uploaded XML holds the age 30 given for question 103.
		assertTrue(xml.contains("pubpr='103'") && xml.contains("valor='30'"));
		// sent: the questionnaire's closing text (not "stored, to send later")
		assertEquals("Gracias por participar", texto(dialogo()));
	}
}
