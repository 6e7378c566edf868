/*
 * Shows a help screen as an expandable list whose five headings and their HTML-formatted texts
 * come from string resources. onCreate inflates the layout, turns on the action bar's up arrow and
 * attaches the inner adapter. The adapter serves titles from groups and texts from the parallel
 * children array. Pressing the up arrow runs the normal back navigation.
 */
package es.zentevia.menuppal;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class Informacion extends AppCompatActivity {
    final String tag = Informacion.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.informacion);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.menu_info);
        // Clearing the group indicator removes the default expand arrow beside each heading.
        ExpandableListView expandableListView =  findViewById(R.id.expandableListView);
        MyExpandableListAdapter mAdapter = new MyExpandableListAdapter();
        expandableListView.setGroupIndicator(null);
        expandableListView.setAdapter(mAdapter);
        expandableListView.setScrollContainer(true);
        expandableListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    public class MyExpandableListAdapter extends BaseExpandableListAdapter {
        // children[i] contains the children (String[]) for groups[i].
        private String[] groups = {getString(R.string.menu_infotitulo1),
                getString(R.string.menu_infotitulo2),
                getString(R.string.menu_infotitulo3),
                getString(R.string.menu_infotitulo4),
                getString(R.string.menu_infotitulo5)};
        private String[][] children = {
                {getString(R.string.menu_infohijo1)},
                {getString(R.string.menu_infohijo2)},
                {getString(R.string.menu_infohijo3)},
                {},
                {getString(R.string.menu_infohijo5)}
        };

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return children[groupPosition][childPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int rdo = 0;
            // A group position past the end of children throws inside the try, and the count falls
            // back to 0.
            try {
                rdo = children[groupPosition].length;
            }
            catch (Exception e) {

            }
            return rdo;
        }

        public TextView getGenericView() {
            TextView textView = new TextView(Informacion.this);
            return textView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            TextView textView = new TextView(Informacion.this);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(12);
            textView.setText(Html.fromHtml(getChild(groupPosition, childPosition).toString()));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setPadding(0,5,0,5);
            return textView;}

        @Override
        public Object getGroup(int groupPosition) {
            return groups[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return groups.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are the array positions, which hasStableIds can promise because the arrays never
            // change after construction.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            TextView textView = new TextView(Informacion.this);
            textView.setTextColor(Color.parseColor("#f2741d"));
            textView.setTextSize(12);

            textView.setText(Html.fromHtml(getGroup(groupPosition).toString()));
            return textView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(tag, "onOptionsItemSelected:" + item.getItemId());
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(tag, "onOptionsItemSelected:Home");
                // After going back, the item is still passed to the superclass, so the method
                // returns whatever the superclass returns.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
