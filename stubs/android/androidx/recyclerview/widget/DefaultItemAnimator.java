// Stand-in for androidx.recyclerview.widget.DefaultItemAnimator: the default item animator.
package androidx.recyclerview.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
