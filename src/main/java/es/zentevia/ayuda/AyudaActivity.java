package es.zentevia.ayuda;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import es.zentevia.menuppal.MainActivity;
import es.zentevia.menuppal.R;
import es.zentevia.utilidades.Utilidades;

/**
 * Help pager of three slides. The button on the last slide clears the "firsttime" preference and
 * opens MainActivity, passing on the "idusu" and "uri" extras received here.
 */
public class AyudaActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private MyViewPagerAdapter myViewPagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    private int[] layouts;
    private String uriServidor;
    private int idUsr;
    private int vista_inicio = 0;
    /**
     * Result code set only when the screen is left through the toolbar Up action.
     */
    private static final int NO_LAUNCH_AYUDA = -99;
    private int contacto = 0;
    private int idenc = -1;

    /**
     * Recolours the dots whenever the user settles on a page.
     */
    ViewPager.OnPageChangeListener  viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        int posicion = 0;

        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }
    };

    /**
     * Hook that onCreate runs after reading the intent extras and before building the layouts
     * array. It is empty here, and a subclass can override it.
     */
    protected void setGetIntent () {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ayuda3);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Utilidades.changeToolbarFont(toolbar, this, "fonts/insightdisplaylight.ttf");

        setFooter();

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);

        Intent i = getIntent();
        if (i != null) {
            // "inicio" picks the starting slide and defaults to 0. It must lie in 0..2, or
            // addBottomDots throws ArrayIndexOutOfBoundsException.
            vista_inicio = i.getIntExtra("inicio", vista_inicio);
        }
        // These two values are only passed on to MainActivity. idusu defaults to -1 when absent.
        this.uriServidor = getIntent().getStringExtra("uri");
        this.idUsr = getIntent().getIntExtra("idusu", -1);

        this.setGetIntent();
        // layouts of all welcome sliders
        layouts = new int[]{
                R.layout.ayuda1,
                R.layout.ayuda2,
                R.layout.ayuda3};


        // adding bottom dots
        addBottomDots(vista_inicio);

        // The adapter and addBottomDots both read layouts, so the array must be assigned before
        // either runs.
        myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        // The listener is added only after the initial jump, so this call does not redraw the dots
        // that were already drawn for vista_inicio.
        viewPager.setCurrentItem(vista_inicio);

        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
    }

    /**
     * Mantener, es el footer
     */
    private void setFooter() {

        // Only the legal text gets a click handler here. It opens R.string.url_legal in whatever
        // app handles ACTION_VIEW.
        TextView tvContacta = (TextView)findViewById(R.id.tv_contacta);
        TextView tvLegal = (TextView)findViewById(R.id.tv_legal);
        TextView tvGfk = (TextView)findViewById(R.id.tv_gfk);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/latoregular.ttf");
        tvContacta.setTypeface(typeface);
        tvLegal.setTypeface(typeface);
        tvGfk.setTypeface(typeface);

        tvLegal.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPref = getSharedPreferences("configuracion", MODE_PRIVATE);
                String idioma = sharedPref.getString("idioma", "");

                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setData(Uri.parse(getString(R.string.url_legal)));
                // If no app can open the link, startActivity throws ActivityNotFoundException.
                startActivity(intent);
            }
        });
    }

    /**
     * Rebuilds the whole row: one bullet per layout, all light, with currentPage dark. currentPage
     * must be below layouts.length.
     */
    private void addBottomDots(int currentPage) {
        dots = new TextView[layouts.length];

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(50);
            dots[i].setTextColor(getResources().getColor(R.color.dot_light_screen1));
            dotsLayout.addView(dots[i]);
        }

        // This guard covers only an empty layouts array, not an out-of-range page.
        if (dots.length > 0)
            dots[currentPage].setTextColor(getResources().getColor(R.color.dot_dark_screen1));
    }

    /**
     * Returns the current page plus an offset, with no bounds check. For example, page 1 with i =
     * 1 gives 2.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    /**
     * Making notification bar transparent
     */
    private void changeStatusBarColor() {
        // setStatusBarColor exists from API 21. Older versions keep their status bar unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }


    /**
     * Builds slides on demand. ViewPager may destroy and recreate a page, so instantiateItem can
     * run several times for one position, and each run reinflates the view and reattaches
     * listeners.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        public MyViewPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The typeface is reloaded from assets on every page creation.
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(layouts[position], container, false);
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/latoregular.ttf");

            // Branching on the resource id rather than the position keeps each slide's setup
            // correct if the layouts array is reordered.
            if (layouts[position] == R.layout.ayuda1) {
                TextView tvTexto = (TextView) view.findViewById(R.id.tv_1_1);
                tvTexto.setTypeface(typeface);

            } else if (layouts[position] == R.layout.ayuda2) {
                TextView tvTit = (TextView) view.findViewById(R.id.tv_2_1);
                TextView tvTexto1 = (TextView) view.findViewById(R.id.tv_2_2);
                TextView tvTexto2 = (TextView) view.findViewById(R.id.tv_2_3);
                TextView tvTexto3 = (TextView) view.findViewById(R.id.tv_2_4);

                tvTit.setTypeface(typeface);
                tvTexto1.setTypeface(typeface);
                tvTexto2.setTypeface(typeface);
                tvTexto3.setTypeface(typeface);

            } else if (layouts[position] == R.layout.ayuda3) {
                TextView tvTit = (TextView) view.findViewById(R.id.tv_3_1);
                TextView tvTexto = (TextView) view.findViewById(R.id.tv_3_2);
                Button btn = (Button) view.findViewById(R.id.btn_comenzar);

                tvTit.setTypeface(typeface);
                tvTexto.setTypeface(typeface);
                btn.setTypeface(typeface);

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor editor = getSharedPreferences("configuracion",
                                Context.MODE_PRIVATE).edit();
                        // apply() writes in the background. The flag is already false in memory
                        // before MainActivity starts.
                        editor.putBoolean("firsttime", false);
                        editor.apply();

                        // finish() only marks this activity to close, so the startActivity below
                        // still runs from it.
                        finish();
                        Intent i = new Intent(AyudaActivity.this, MainActivity.class);
                        i.putExtra("idusu", idUsr);
                        i.putExtra("uri", uriServidor);
                        startActivity(i);
                    }
                });
            }

            // The view was inflated with attachToRoot false, so it is added here. The returned
            // view is the key that isViewFromObject compares against.
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Set before onBackPressed finishes the activity, so the result is delivered with it.
        setResult(NO_LAUNCH_AYUDA);
        this.onBackPressed();
        return true;
    }

}
