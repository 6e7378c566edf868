/*
 * Launches the chosen login screen through Sesion, optionally types the credentials and waits for
 * the sync, then opens whatever activity the sync returned. mostrar lays each activity's window
 * out at the configured display size, prints its view tree through listar together with any dialog
 * that activity owns, and saves a PNG of the drawn window. listar walks the tree depth first and
 * prints only views that are visible on screen and carry text, accept input or take clicks.
 */
package es.zentevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import es.zentevia.enquestaudit.LoginPrincipal;
import es.zentevia.menuppal.Login;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts one program's launcher under Robolectric against the running server replacement and
 * shows its screen: prints the visible texts and controls and writes target/arranque-*.png.
 * -Dprograma=menuppal (Login) or enquestaudit (LoginPrincipal); with -Dusuario and -Dclave it
 * logs in, lets the sync finish and shows the next screen too. Not part of the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		String programa = System.getProperty("programa", "menuppal");
		// Any value other than "enquestaudit", including a mistyped one, starts Login.
		LoginPrincipal pantalla = Sesion.arrancar("enquestaudit".equals(programa) ? LoginPrincipal.class : Login.class);
		String usuario = System.getProperty("usuario");
		if (usuario == null) {
			mostrar(pantalla, "arranque-" + programa);
			return;
		}
		// Without -Dclave the password typed is the empty string.
		Sesion.pulsarEntrar(pantalla, usuario, System.getProperty("clave", ""));
		mostrar(pantalla, "arranque-" + programa);
		// If pressing enter started no activity for a result, the login didn't go through, so
		// there is no sync to run.
		if (shadowOf(pantalla).peekNextStartedActivityForResult() == null)
			return;
		Intent siguiente = Sesion.sincronizar(pantalla);
		System.out.println("Next screen: " + siguiente);
		if (siguiente != null) {
			// The intent is passed to the builder so the next screen gets the extras the sync put
			// in it.
			Activity otra = Robolectric.buildActivity(Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class), siguiente)
					.setup().visible().get();
			Sesion.esperar(() -> true);
			mostrar(otra, "arranque-" + programa + "-" + otra.getClass().getSimpleName());
		}
	}

	private static void mostrar(Activity actividad, String nombre) throws Exception {
		View decor = actividad.getWindow().getDecorView();
		int ancho = actividad.getResources().getDisplayMetrics().widthPixels, alto = actividad.getResources().getDisplayMetrics().heightPixels;
		// Measuring and laying out first gives every view real bounds; without it
		// getGlobalVisibleRect in listar would hide everything and the drawing would be empty.
		decor.measure(View.MeasureSpec.makeMeasureSpec(ancho, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(alto, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, ancho, alto);
		System.out.println("== " + actividad.getClass().getName());
		listar(decor, "  ");
		// Only dialogs still showing and owned by this activity are listed, so dialogs from the
		// login screen don't reappear under the next one.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.getOwnerActivity() == actividad) {
				System.out.println("  [dialog]");
				listar(d.getWindow().getDecorView(), "    ");
			}
		Bitmap imagen = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(imagen));
		// The path is relative to the working directory; if target doesn't exist, FileOutputStream
		// throws and the test fails.
		File png = new File("target", nombre + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/** Visible texts and controls, one a line, indented by depth. */
	private static void listar(View v, String sangria) {
		// Returning here also skips all children, so nothing inside a hidden or off-screen
		// container is printed.
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect()))
			return;
		String id = v.getId() > 0 ? nombreId(v) : "";
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// Password fields print one bullet per character, showing the length but not the text.
			CharSequence escrito = t.getTransformationMethod() instanceof PasswordTransformationMethod ? t.getText().toString().replaceAll(".", "•") : t.getText();
			// Text wins over the hint; a field with neither prints no quoted part.
			String texto = escrito.length() > 0 ? "\"" + escrito + "\"" : t.getHint() != null ? "hint \"" + t.getHint() + "\"" : "";
			String estado = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "";
			if (!texto.isEmpty() || v instanceof EditText || v.isClickable())
				System.out.println(sangria + v.getClass().getSimpleName() + id + estado + (v.isEnabled() ? "" : " (disabled)") + " " + texto);
		} else if (v.isClickable() && !(v instanceof ViewGroup))
			System.out.println(sangria + v.getClass().getSimpleName() + id);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				listar(((ViewGroup) v).getChildAt(i), sangria);
	}

	private static String nombreId(View v) {
		try {
			// Ids not taken from resources throw Resources.NotFoundException, a RuntimeException,
			// so such views print without a name.
			return " #" + v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}
}
