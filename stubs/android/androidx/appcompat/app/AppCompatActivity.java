// Stand-in for androidx.appcompat.app.AppCompatActivity: a platform Activity whose "support" calls
// hand on to the platform's own action bar, fragment manager and options menu.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity {

	private ActionBar supportActionBar;

	/** The window's action bar (or the toolbar set below), null when the theme has none. */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		if (bar == null)
			return null;
		if (supportActionBar == null || supportActionBar.bar != bar)
			supportActionBar = new ActionBar(bar);
		return supportActionBar;
	}

	/** Needs a theme without a window action bar (the platform throws otherwise). */
	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	public FragmentManager getSupportFragmentManager() {
		return new FragmentManager(getFragmentManager());
	}

	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}

	/** Up (home) from the action bar or toolbar comes here. */
	public boolean onSupportNavigateUp() {
		return super.onNavigateUp();
	}

	@Override
	public boolean onNavigateUp() {
		return onSupportNavigateUp();
	}
}
