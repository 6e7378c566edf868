package es.zentevia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import es.zentevia.enquestaudit.LoginPrincipal;
import es.zentevia.menuppal.Login;
import es.zentevia.menuppal.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Logs in and syncs through the programs' own screens, against the server replacement (started
 * by the caller with ServidorPruebas.arrancar): starts the launcher, fills user and password,
 * presses the button, runs the UpDown / UpDownCodec it starts until it finishes (closing the
 * system messages it shows with their OK) and hands its result back to the launcher.
 */
public final class Sesion {

	private static final long ESPERA_MS = 120_000;

	private Sesion() {
	}

	/** LoginPrincipal (enquestaudit): the Intent of the screen started after the sync. */
	public static Intent entrarPrincipal(String login, String clave) {
		return entrar(LoginPrincipal.class, login, clave);
	}

	/** Login (menuppal): the Intent of the screen started after the sync. */
	public static Intent entrarCodec(String login, String clave) {
		return entrar(Login.class, login, clave);
	}

	/** The launcher with login, clave typed in and the button pressed (the login runs then). */
	public static LoginPrincipal pulsarEntrar(Class<? extends LoginPrincipal> programa, String login, String clave) {
		LoginPrincipal pantalla = arrancar(programa);
		pulsarEntrar(pantalla, login, clave);
		return pantalla;
	}

	/** login, clave typed into the login form shown and its button pressed. */
	public static void pulsarEntrar(Activity pantalla, String login, String clave) {
		((TextView) pantalla.findViewById(R.id.editTxtUser)).setText(login);
		((TextView) pantalla.findViewById(R.id.editTxtPassword)).setText(clave);
		pantalla.findViewById(R.id.btn_login).performClick();
		idle();
	}

	/** The launcher started on a device with an id, the user having granted the permissions it asks for. */
	public static LoginPrincipal arrancar(Class<? extends LoginPrincipal> programa) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		dispositivo();
		LoginPrincipal pantalla = Robolectric.buildActivity(programa).setup().get();
		idle();
		return pantalla;
	}

	/** The device: an id, and a Wi-Fi connection (on a slow one the GFK search download waits for 5 provinces). */
	public static void dispositivo() {
		Context app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	static Intent entrar(Class<? extends LoginPrincipal> programa, String login, String clave) {
		LoginPrincipal pantalla = pulsarEntrar(programa, login, clave);
		if (shadowOf(pantalla).peekNextStartedActivityForResult() == null)
			throw new AssertionError("login " + login + ": " + ((TextView) pantalla.findViewById(R.id.msgError)).getText());
		return sincronizar(pantalla);
	}

	/**
	 * Runs the sync activity that pantalla started for a result until it finishes, gives its
	 * result to pantalla and returns the Intent pantalla starts next (null if none).
	 */
	public static Intent sincronizar(Activity pantalla) {
		ShadowActivity sombra = shadowOf(pantalla);
		ShadowActivity.IntentForResult pedida = sombra.getNextStartedActivityForResult();
		ActivityController<? extends Activity> controlador = Robolectric.buildActivity(clase(pedida.intent), pedida.intent).setup();
		Activity sincro = controlador.get();
		esperarFin(sincro);
		controlador.pause().stop().destroy();
		sombra.receiveResult(pedida.intent, shadowOf(sincro).getResultCode(), shadowOf(sincro).getResultIntent());
		idle();
		Intent siguiente = sombra.getNextStartedActivity();
		return siguiente == pedida.intent ? null : siguiente;
	}

	/** Lets the main looper run until the activity finishes, pressing OK on system messages. */
	public static void esperarFin(final Activity actividad) {
		esperar(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				View ok = d.isShowing() ? d.findViewById(R.id.botonIzqMsjSist) : null;
				if (ok != null)
					ok.performClick();
			}
			return actividad.isFinishing();
		});
	}

	/** Lets the main looper run (background threads working meanwhile) until hasta holds. */
	public static void esperar(BooleanSupplier hasta) {
		long limite = System.currentTimeMillis() + ESPERA_MS;
		idle();
		while (!hasta.getAsBoolean()) {
			if (System.currentTimeMillis() > limite)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
		idle();
	}

	/** Lets the main looper and the background threads run for a moment. */
	public static void espera() throws InterruptedException {
		for (int k = 0; k < 10; k++) {
			idle();
			Thread.sleep(10);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> clase(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
