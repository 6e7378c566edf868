// Stand-in for androidx.recyclerview.widget.RecyclerView: a vertical list (a LinearLayout) holding
// one view holder, created and bound by the adapter, per item.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {

	private Adapter adapter;
	private LayoutManager layoutManager;
	private ItemAnimator itemAnimator;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setLayoutManager(LayoutManager layout) {
		layoutManager = layout;
	}

	public void setItemAnimator(ItemAnimator animator) {
		itemAnimator = animator;
	}

	@SuppressWarnings("unchecked")
	public void setAdapter(Adapter newAdapter) {
		adapter = newAdapter;
		removeAllViews();
		if (adapter == null)
			return;
		for (int i = 0; i < adapter.getItemCount(); i++) {
			ViewHolder holder = adapter.onCreateViewHolder(this, 0);
			adapter.onBindViewHolder(holder, i);
			addView(holder.itemView);
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();
	}

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			if (itemView == null)
				throw new IllegalArgumentException("itemView may not be null");
			this.itemView = itemView;
		}
	}

	/** Places the items; only the vertical list of LinearLayoutManager is served. */
	public abstract static class LayoutManager {
	}

	/** Animates item changes; items here change only by a new adapter, without animation. */
	public abstract static class ItemAnimator {
	}
}
