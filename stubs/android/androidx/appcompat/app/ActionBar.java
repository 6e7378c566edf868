// Stand-in for androidx.appcompat.app.ActionBar: wraps the platform android.app.ActionBar, tabs
// included; tab listeners get the platform's fragment transaction, committed by the platform.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentTransaction;

public class ActionBar {

	public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;

	final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		bar.setDisplayShowHomeEnabled(showHome);
	}

	public void setHomeButtonEnabled(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	public void setTitle(CharSequence title) {
		bar.setTitle(title);
	}

	public void setTitle(int resId) {
		bar.setTitle(resId);
	}

	public void setNavigationMode(int mode) {
		bar.setNavigationMode(mode);
	}

	public Tab newTab() {
		return new Tab(bar.newTab());
	}

	public void addTab(Tab tab) {
		bar.addTab(tab.tab);
	}

	public interface TabListener {
		void onTabSelected(Tab tab, FragmentTransaction ft);
		void onTabUnselected(Tab tab, FragmentTransaction ft);
		void onTabReselected(Tab tab, FragmentTransaction ft);
	}

	public static class Tab {
		final android.app.ActionBar.Tab tab;

		Tab(android.app.ActionBar.Tab tab) {
			this.tab = tab;
		}

		public Tab setText(CharSequence text) {
			tab.setText(text);
			return this;
		}

		public Tab setTag(Object tag) {
			tab.setTag(tag);
			return this;
		}

		public Object getTag() {
			return tab.getTag();
		}

		public Tab setTabListener(final TabListener listener) {
			tab.setTabListener(new android.app.ActionBar.TabListener() {
				public void onTabSelected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
					// The listener gets a new wrapper around the platform's transaction, which the
					// platform commits after the call. AppCompat instead passes a transaction
					// begun on the activity's support fragment manager.
					listener.onTabSelected(Tab.this, ft == null ? null : new FragmentTransaction(ft));
				}

				public void onTabUnselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
					listener.onTabUnselected(Tab.this, ft == null ? null : new FragmentTransaction(ft));
				}

				public void onTabReselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
					listener.onTabReselected(Tab.this, ft == null ? null : new FragmentTransaction(ft));
				}
			});
			return this;
		}
	}
}
