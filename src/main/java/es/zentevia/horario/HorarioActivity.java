package es.zentevia.horario;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.LinePageIndicator;

import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.AplazadoAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Encuesta;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Actividad Vista donde se muestra el calendario de dias y horas de una encuesta,
 * con una pestaña por cada dia y la lista de franjas horarias de ese dia.
 */
public class HorarioActivity extends AppCompatActivity {

    /** Tag de debug */
    private static final String tag = HorarioActivity.class.getCanonicalName();

    /**
     * Fragmento para cada pestaña/dia
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Constructor vacio requerido por defecto
         */
        public PlaceholderFragment() {
        }

        /**
         * Return a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.fragment_horario, container, false);
            TextView dummyTextView = (TextView) rootView
                    .findViewById(R.id.section_label);

            // newInstance receives position + 1, so this converts it back to a zero-based index
            // into dias.
            int section = getArguments().getInt(ARG_SECTION_NUMBER) - 1;

            // The day list is static; the background load builds a new one and onPostExecute
            // publishes it. A day with no hours leaves the label unset and the list empty.
            if (dias != null && dias.size() > 0 && dias.get(section) != null && dias.get(section).getHoras() != null && dias.get(section).getHoras().size() > 0) {

                dummyTextView.setText(getString(R.string.consumo_dia) + " " + dias.get(section).getDia());

                lv = (ListView) rootView.findViewById(R.id.lv_horario);
                horas = dias.get(section).getHoras();
                // One false is appended per hour each time a page view is created, and the list is
                // shared by all pages. Click positions index into it directly.
                for (int z = 0; z < horas.size(); z++) {
                    seleccionados.add(false);
                }
                if (momentohumedo == 0) {
                    if (idusuariosuplantado == null) {
                        HorarioListViewAdapter hlv = new HorarioListViewAdapter(getActivity(), R.layout.fragment_horario, dias.get(section).getHoras(), dias.get(section), enc, idusu, uri, "", seleccionados);
                        lv.setAdapter(hlv);
                    } else {
                        // The impersonated user is passed to the adapter as a key=value;
                        // parameter.
                        HorarioListViewAdapter hlv = new HorarioListViewAdapter(getActivity(), R.layout.fragment_horario, dias.get(section).getHoras(), dias.get(section), enc, idusu, uri, "idusuariosuplantado=" + idusuariosuplantado + ";", seleccionados);
                        lv.setAdapter(hlv);
                    }

                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                            // The selection flag, highlighting and the postpone menu item react
                            // only for state 4 rows.
                            if (dias.get(section).getHoras().get(i).getEstado() == 4) {
                                if (diaActual != dias.get(section)) {
                                    // Selections made on another day are dropped first.
                                    for (int z = 0; z < seleccionados.size(); z++) {
                                        seleccionados.set(z, false);
                                    }
                                    lv.invalidateViews();
                                }
                                seleccionados.set(i, !seleccionados.get(i));
                                int count = 0;
                                for (Boolean seleccionado : seleccionados) {
                                    if (seleccionado) {
                                        count++;
                                    }
                                }
                                // The menu item is shown while at least one flag is set.
                                MenuItem item = menuActionBar.findItem(R.id.action_aplazar);
                                if (count == 0) {
                                    item.setVisible(false);
                                } else {
                                    item.setVisible(true);
                                }
                                if (seleccionados.get(i)) {
                                    view.setBackgroundColor(Color.LTGRAY);
                                } else {
                                    view.setBackgroundColor(Color.WHITE);
                                }
                                // The postpone dialog reads this day to build the keys of the
                                // selected slots.
                                diaActual = dias.get(section);
                                horas = diaActual.getHoras(); // this page's, not the page built last
                                lv = (ListView) adapterView;
                            }

                        }
                    });
                } else if (momentohumedo == 1) {
                    // In this mode rows are shown without a click listener, so nothing can be
                    // selected.
                    HorarioListViewAdapter hlv = new HorarioListViewAdapter(getActivity(), R.layout.fragment_horario, dias.get(section).getHoras(), dias.get(section), enc, idusu, uri, "", seleccionados);
                    lv.setAdapter(hlv);
                }
            }
            return rootView;
        }
    }

    /**
     * {@link FragmentPagerAdapter} derivation, which will keep every
     * loaded fragment in memory.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    /** Linear Horizontal indicator of the top tabs */
    LinePageIndicator titleIndicator;

    /** Dias con las horas marcadas **/
    private static ArrayList<Dia> dias;

    /** Dias cargados en segundo plano, pendientes de publicar en el hilo de la vista **/
    private ArrayList<Dia> diasCargados;
    
    /**
     * Horas seleccionadas en la lista
     */
    private static List<Boolean> seleccionados = new ArrayList<Boolean>();
    
    private static ArrayList<Hora> horas = new ArrayList<Hora>();
    
    private static Menu menuActionBar;

    /**
     * Modo de la vista (1: se usan las publicaciones de tipo 14 y los parametros recibidos)
     */
    private static int momentohumedo;

    /**
     * ID del usuario
     */
    private static String idusu;

    /**
     * ID del usuario suplantado
     */
    private static String idusuariosuplantado;

    /**
     * Paramaetros de la encuesta
     */
    private static String paramsusu;

    /**
     * URI del servidor
     */
    private static String uri;

    /**
     * Mostrar un spinner que indique al usuario que el horario se esta
     * cargando
     */
    private ProgressBar pb;

    /**
     * Mostrar un mensaje indicando que no hay horario
     */
    private TextView tv;

    /**
     * Posicion actual
     */
    private static int pos;

    /**
     * Encuesta
     */
    private static Encuesta enc;
    
    private static ListView lv;
    
    private static Dia diaActual;

    /** Nombre de la base de datos **/
    protected static final String nombreBD = "enquest";
    /** Manejador de la base de datos **/
    protected SQLiteDatabase db;
    protected ManejadorBd manejadorbd;


    /**
     * Es la primera vez que se entra
     */
    private boolean primera = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horario);

        uri = getIntent().getStringExtra("uriServidor");
        idusu = getIntent().getStringExtra("idusu");
        idusuariosuplantado = getIntent().getStringExtra("idusuariosuplantado");
        paramsusu = getIntent().getStringExtra("paramsusu");
        momentohumedo = getIntent().getIntExtra("momentohumedo", 0);
        pos = getIntent().getIntExtra("pos", 0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        titleIndicator = (LinePageIndicator) findViewById(R.id.indicator);

        // Start
        new Sinc_Enc_Dias_Async().execute();
    }

    /**
     * Generación de los dias y horas que se van a mostrar a partir de los
     * parametros de la encuesta o de los parametros recibidos
     */
    public void getDiaHoras() {
        ArrayList<Encuesta> encs = new ArrayList<Encuesta>();
        // The database is opened only for this query and closed straight after. Each later query
        // below reopens it the same way.
        setManejador();
        db = manejadorbd.getReadableDatabase();
        // Obtenemos las encuestas segun el tipo: 14 con momentohumedo,
        // 15 con usuario suplantado
        if (idusuariosuplantado == null) {
            if (momentohumedo == 1) {
                PublicacionAccesoBD paccbd = new PublicacionAccesoBD();
                Log.d(tag, "listPublicacionTipo " + idusu);
                encs = paccbd.listPublicacionTipo(db, idusu, "14");
            } else {
                encs = new PublicacionAccesoBD().listPublicacion(db, idusu);
            }
        } else {
            PublicacionAccesoBD paccbd = new PublicacionAccesoBD();
            Log.d(tag, "listPublicacionTipo " + idusu);
            encs = paccbd.listPublicacionTipo(db, idusu, "15");
        }
        manejadorbd.cerrarBasedatos(db);


        // Aunque solo exista uno, en la anterior sentencia lo recuperamos en un
        // array
        // asi que obtenemos el unico que exista, si existe.
        if (encs.size() > 0) {
            // Only the first publication returned is used.
            Encuesta enc2 = encs.get(0);
            enc = enc2;
            String cadenaTotal = "";
            // Con momentohumedo o usuario suplantado no se usan los parámetros de la
            // encuesta sino los parámetros recibidos
            if (idusuariosuplantado == null) {
                if (momentohumedo == 1) {
                    cadenaTotal = paramsusu;
                } else {
                    cadenaTotal = enc2.getParams();
                }
            } else {
                cadenaTotal = paramsusu;
            }

            // Comprobamos que tenga parametros
            if (cadenaTotal != null) {
                if (cadenaTotal.length() > 0) {
                    // The day list is replaced only when there is a non-empty parameter string.
                    // With no publication or no parameters, the previous list stays as it was.
                    ArrayList<Dia> dias = new ArrayList<Dia>();
                    // Parameters are separated by ; and each is key=value. Only entries containing
                    // a comma are read, and only the text between the first and second = is kept
                    // as the value.
                    String[] splitPEncuestas = cadenaTotal.split("\\;");
                    List<String> reservadas = new ArrayList<String>();
                    List<String> valides = new ArrayList<String>();
                    // Obtenemos y separamos los parametros
                    for (int i = 0; i < splitPEncuestas.length; i++) {
                        // Si el parametro tiene una coma, es un parametro que necesitamos
                        if (splitPEncuestas[i].contains(",")) {

                            Dia diah = new Dia();
                            String day;
                            // Separamos clave y valor
                            String[] splitsEncuestas = splitPEncuestas[i].split("\\=");
                            // Verificamos si al menos existen dos cadenas previas
                            if (splitsEncuestas.length > 1) {
                                String valuehora = splitsEncuestas[0];
                                // Keys are tested with contains, in the order cal, res, val. A key
                                // holding more than one of these goes to the first match.
                                if (valuehora.contains("cal")) {
                                    // Obtenemos el dia, la hora inicial, la hora final y el intervalo
                                    String[] infenc = splitsEncuestas[1].split("\\,");

                                    // A cal value needs at least four comma fields: day, start
                                    // HH:mm, end HH:mm and interval in minutes. Extra fields are
                                    // ignored, and shorter values drop the day.
                                    if (infenc.length > 3) {
                                        day = infenc[0];
                                        diah.setDia(day);
                                        diah.setHoraIni(infenc[1]);
                                        diah.setHoraFin(infenc[2]);
                                        diah.setIntervalo(infenc[3]);
                                        dias.add(diah);
                                    }
                                } else if (valuehora.contains("res")) {
                                    reservadas.add(splitsEncuestas[1]);
                                } else if (valuehora.contains("val")) {
                                    valides.add(splitsEncuestas[1]);
                                }
                            }
                        }
                    }

                    // Con momentohumedo obtenemos la lista de franjas
                    String[] ids = null;
                    if (momentohumedo == 1) {
                        String[] split = cadenaTotal.split("franjas\\=\"");
                        if (split.length > 1) {
                            String idEnq = split[1];
                            // This assumes franjas is the last parameter and its value ends with a
                            // quote plus one more character. For example, franjas="A|B"; leaves
                            // A|B, which splits into A and B. A remainder shorter than two
                            // characters throws here.
                            ids = idEnq.substring(0, idEnq.length() - 2).split("\\|");
                        }
                    }


                    // Verificamos si los dias obtenidos tienen que mostrar horas
                    if (dias.size() > 0) {
                        // Por cada dia, obtenemos las horas en la que debería realizarse
                        for (int i = 0; i < dias.size(); i++) {
                            Dia diah = dias.get(i);

                            SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");
                            try {
                                Date hi = df2.parse(diah.getHoraIni());
                                Date hf = df2.parse(diah.getHoraFin());

                                Calendar horainiciocal = Calendar.getInstance();
                                horainiciocal.setTime(hi);

                                Calendar horafincal = Calendar.getInstance();
                                horafincal.setTime(hf);

                                // Obtenemos la diferencia en minutos entre las dos horas
                                long minutes = (horafincal.getTimeInMillis() - horainiciocal.getTimeInMillis()) / 60000L;

                                for (int j = 0; j < valides.size(); j++) {
                                    String valpeque = valides.get(j);
                                    if (valpeque.contains(diah.getDia())) {
                                        String[] queeslo = valpeque.split("\\,");
                                        // A val entry applies to every day whose text it contains.
                                        // It needs at least three comma fields with an integer
                                        // second field. Otherwise the parse throws an unchecked
                                        // exception, which the ParseException handler does not
                                        // catch.
                                        diah.setEstado(Integer.parseInt(queeslo[1]));

                                        diah.setEstado_texto(queeslo[2]);
                                    }
                                }

                                // A non-numeric interval throws NumberFormatException, which the
                                // ParseException handler below does not catch.
                                int intervaloDia = Integer.parseInt(diah.getIntervalo());
                                String iu = df2.format(horainiciocal.getTime());
                                int intervalo = intervaloDia;
                                // Each pass emits one slot of intervaloDia minutes, so the day
                                // gets floor(minutes / intervalo) slots and any leftover is
                                // dropped. For example, 09:00 to 10:00 with interval 25 gives
                                // 09:00-09:25 and 09:25-09:50, and the last 10 minutes get no
                                // slot. The interval must be positive for this loop to end.
                                while (intervalo <= minutes) {
                                    horainiciocal.add(Calendar.MINUTE, intervaloDia);
                                    Hora hors2 = new Hora();
                                    hors2.setHoraIni(iu);
                                    hors2.setHoraFin(df2.format(horainiciocal.getTime()));
                                    iu = df2.format(horainiciocal.getTime());

                                    // The slot key has the form =day,ini,fin,intervalo; and idsss
                                    // prefixes it with id. The same format is built when a slot is
                                    // postponed, so the lookups below find those records.
                                    String idu2 = "=" + diah.getDia() + "," + hors2.getHoraIni() + "," + hors2.getHoraFin()
                                            + "," + diah.getIntervalo() + ";";
                                    String vvb = diah.getDia() + "," + hors2.getHoraIni() + "," + hors2.getHoraFin() + "," + diah.getIntervalo();
                                    String idsss = "id" + idu2;
                                    // Valor escapado para el literal SQL
                                    String idsssSql = idsss.replace("'", "''");

                                    if (momentohumedo == 1) {
                                        setManejador();
                                        db = manejadorbd.getReadableDatabase();
                                        AccesoBD as = new AccesoBD();
                                        // A slot counts as answered when an active type-14
                                        // publication has a completed questionnaire whose params
                                        // contain the slot key. Answered slots get state 7.
                                        // Unanswered ones get 5 if a franja carries the key, or 6
                                        // otherwise.
                                        int c = as.listarEntero(db, null, "select count(c.id) from cuestionario c, historico h, publicacion p  where c.params like '%" + idsssSql + "%' and c.idpub = p.id and p.tipo = 14 and p.activa = 1 and c.id = h.idc and h.estadoCompleto = 1");
                                        manejadorbd.cerrarBasedatos(db);
                                        if (c == 0) {
                                            hors2.setNum_contestaciones(0);
                                            if (ids != null) {
                                                for (int cc = 0; cc < ids.length; cc++) {
                                                    // Matching uses contains, and the loop does not
                                                    // stop, so the last franja containing the key
                                                    // supplies the params.
                                                    if (ids[cc].contains(idsss)) {
                                                        hors2.setEncuestaParams(ids[cc]);
                                                        hors2.setEstado(5);
                                                    }
                                                }
                                                // A slot with no matching franja falls back to state
                                                // 6.
                                                if (hors2.getEstado() != 5) {
                                                    hors2.setEstado(6);
                                                }
                                                Log.d(tag, "id_params_enc != null   estado=" + hors2.getEstado());
                                            } else {
                                                hors2.setEstado(6);
                                            }
                                        } else {
                                            hors2.setNum_contestaciones(c);
                                            hors2.setEstado(7);
                                        }
                                    } else {
                                        // A reservation matches only when its value equals
                                        // day,ini,fin,intervalo ignoring case. The number of
                                        // matches becomes the answer count.
                                        if (reservadas.size() > 0) {
                                            int num_enc = 0;
                                            for (int j = 0; j < reservadas.size(); j++) {
                                                if (reservadas.get(j).equalsIgnoreCase(vvb)) {
                                                    num_enc++;
                                                }
                                            }
                                            if (num_enc > 0) {
                                                hors2.setEstado(1);
                                                hors2.setNum_contestaciones(num_enc);
                                            } else {
                                                hors2.setNum_contestaciones(0);
                                            }
                                        }
                                        setManejador();
                                        db = manejadorbd.getReadableDatabase();
                                        AccesoBD as = new AccesoBD();
                                        // Completed type-15 answers raise the count to the larger
                                        // of this number and the reserved count, and mark the slot
                                        // as state 1.
                                        int c = as.listarEntero(db, null, "select count(c.id) from cuestionario c, historico h, publicacion p  where c.params like '%" + idsssSql + "%' and c.idpub = p.id and p.tipo = 15 and p.activa = 1 and c.id = h.idc and h.estadoCompleto = 1");
                                        manejadorbd.cerrarBasedatos(db);
                                        if (c > 0) {
                                            hors2.setEstado(1);
                                            if (hors2.getNum_contestaciones() < c) {
                                                hors2.setNum_contestaciones(c);
                                            }
                                        } else if (hors2.getNum_contestaciones() == 0) {
                                            hors2.setNum_contestaciones(0);

                                            // A slot key written into the parameter string itself
                                            // also marks the slot as answered (state 1), with no
                                            // further date checks.
                                            if (cadenaTotal.contains(idu2)) {
                                                //La encuesta se ha contestado por el usuario debe ir en rojo
                                                hors2.setEstado(1);
                                            } else {
                                                setManejador();
                                                db = manejadorbd.getReadableDatabase();
                                                AplazadoAccesoBD eAccesoBD = new AplazadoAccesoBD();
                                                int aplazado_aplazado = eAccesoBD.existAplazadoAplazado(db, enc.getIder(), enc.getIdpuber(), idsss);
                                                manejadorbd.cerrarBasedatos(db);

                                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                                Date date2 = new Date();
                                                String comparable = sdf.format(date2);
                                                // Formatting and reparsing with HH:mm puts the
                                                // current time on the same reference day as the slot
                                                // bounds, so d1 can be compared with hor_ini_mili
                                                // and hor_fin_mili directly.
                                                Date d2 = df2.parse(df2.format(date2));
                                                Calendar c1 = Calendar.getInstance();
                                                c1.setTime(d2);

                                                long d1 = c1.getTimeInMillis();
                                                Date date = df2.parse(hors2.getHoraIni());

                                                c1 = Calendar.getInstance();
                                                c1.setTime(date);

                                                long hor_ini_mili = c1.getTimeInMillis();

                                                date = df2.parse(hors2.getHoraFin());
                                                c1 = Calendar.getInstance();
                                                c1.setTime(date);

                                                long hor_fin_mili = c1.getTimeInMillis();

                                                // Parsing with dd/MM/yyyy gives midnight for both
                                                // the slot day and today, so dia_mili and hoy_mili
                                                // compare whole days only. A day in another format
                                                // throws ParseException. That ends this day's loop,
                                                // and slots already added stay.
                                                date = sdf.parse(diah.getDia());
                                                c1 = Calendar.getInstance();
                                                c1.setTime(date);

                                                long dia_mili = c1.getTimeInMillis();
                                                date = sdf.parse(comparable);
                                                c1 = Calendar.getInstance();
                                                c1.setTime(date);
                                                long hoy_mili = c1.getTimeInMillis();

                                                // Si existe el aplazamiento, la hora se ha autoaplazado
                                                if (aplazado_aplazado > 0) {
                                                    setManejador();
                                                    db = manejadorbd.getReadableDatabase();
                                                    String razon = eAccesoBD.getRazon(db, Integer.toString(enc.getIder()), Integer.toString(enc.getIdpuber()), idsss);
                                                    manejadorbd.cerrarBasedatos(db);
                                                    hors2.setEncuestaParams("aplazada=" + razon + ";");
                                                    // Postponed slots get 8 while the slot is still
                                                    // ahead and 3 once it has started or passed. On the
                                                    // same day, the in-slot case and the after-slot case
                                                    // both give 3.
                                                    if (comparable.equalsIgnoreCase(diah.getDia())) {
                                                        //es ese dia pero aun no es la hora
                                                        if (d1 < hor_ini_mili) {
                                                            hors2.setEstado(8);
                                                        } else if (hor_ini_mili <= d1 && hor_fin_mili >= d1) {
                                                            hors2.setEstado(3);
                                                        } else {
                                                            hors2.setEstado(3);
                                                        }
                                                    } else {
                                                        if (hoy_mili < dia_mili) {
                                                            //la encuesta ha sido autoaplazada y no ha llegado el dia de comienzo
                                                            hors2.setEstado(8);
                                                        } else if (hoy_mili > dia_mili) {
                                                            //la encuesta ha sido autoaplazada y ha expirado sin haber sido respondida
                                                            hors2.setEstado(3);
                                                        }
                                                    }
                                                } else {

                                                    // The same-day test compares text, so the day must
                                                    // be written exactly as dd/MM/yyyy with zero
                                                    // padding. A day that parses to today but is written
                                                    // differently matches neither branch below, and no
                                                    // state is set here.
                                                    if (comparable.equalsIgnoreCase(diah.getDia())) {
                                                        //es ese dia pero aun no es la hora asi que es nuevo
                                                        if (d1 < hor_ini_mili) {
                                                            hors2.setEstado(4);
                                                        } else if (hor_ini_mili <= d1 && hor_fin_mili >= d1) {
                                                            hors2.setEstado(0);
                                                        } else {
                                                            hors2.setEstado(2);
                                                        }
                                                    } else {
                                                        if (hoy_mili < dia_mili) {
                                                            //la encuesta no se ha autoaplazado y no ha llegado el dia de comienzo
                                                            hors2.setEstado(4);
                                                        } else if (hoy_mili > dia_mili) {
                                                            //la encuesta no se ha autoaplazado y ha expirado sin haber sido respondida
                                                            hors2.setEstado(2);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    diah.getHoras().add(hors2);
                                    intervalo = intervalo + intervaloDia;
                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    diasCargados = dias;
                } else {
                    Log.d(tag, "No tiene parametros!!");
                }
            } else {
                Log.d(tag, "No tiene parametros!!");
            }
        } else {
            Log.d(tag, "No encuesta!!");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(tag, "onResume");
        // Si no es la primera vez, sincronizar los datos
        if (!primera) {
            new Sinc_Enc_Dias_Resume_Async().execute();
        }
        primera = false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(tag, "onActivityResult");
        // Solo se actualiza si el resultado es RESULT_OK
        if (resultCode != RESULT_OK) {
            return;
        } else {
            new Sinc_Enc_Dias_Async().execute();
        }
    }

    /**
     * Pintar el horario con los nuevos dias y horas
     */
    public void redrawHorario() {
        Log.d(tag, "redrawHorario");
        // Quitar el spinner de carga de horario
        pb.setVisibility(View.GONE);
        if (dias != null && dias.size() > 0) {
            Log.d(tag, "redrawHorario dias != null && dias.size() > 0");
            // Quitamos el texto indicando que no hay datos
            tv.setVisibility(View.GONE);
            // The adapter is set again on every redraw so the pages are rebuilt from the new day
            // list.
            mViewPager.setAdapter(mSectionsPagerAdapter);
            // ViewPager clamps an out-of-range pos to the available pages.
            mViewPager.setCurrentItem(pos);
            // bind the indicator to the adapter
            titleIndicator.setViewPager(mViewPager);
            titleIndicator.setCurrentItem(pos);
        } else {
            Log.d(tag, "redrawHorario else");

            // Pintamos el texto indicando que no hay datos
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pintar el horario con los nuevos dias y horas para cuando vuelve a la
     * vista
     */
    public void redrawHorarioResume() {
        Log.d(tag, "redrawHorarioResume");
        // Only the most recently created page's list is refreshed.
        lv.invalidateViews();
    }


    /**
     * Inicializar el manejador de sqlite o acceso a la base de datos
     */
    protected void setManejador() {
        // A new helper is created on every call, with database version 1.
        manejadorbd = new ManejadorBd(this, nombreBD, null, 1);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(tag, "getItem " + position);
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Requires the day list to be non-null. One page is shown per day.
            return dias.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            // Only the first three positions have a title, and later pages get null.
            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_section2).toUpperCase(l);
                case 2:
                    return getString(R.string.title_section3).toUpperCase(l);
            }
            return null;
        }
    }

    /**
     * Sincronizar los datos de las encuestas sin cerrar la vista
     */
    public class Sinc_Enc_Dias_Async extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Mientras se sincroniza, aparece el spinner de carga a pantalla completa
            pb = (ProgressBar) findViewById(R.id.pb_horario);
            pb.setVisibility(View.VISIBLE);
            pb.showContextMenu();
            // Tambien se oculta el mensaje de no hay datos
            tv = (TextView) findViewById(R.id.tv_no_horario);
            tv.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Sincronizar datos
            if (idusu != null) {
                // Obtener todos las dias y horas del dia vinculados
                getDiaHoras();
            } else {
                Log.d(tag, "IDUSU == null");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (diasCargados != null) dias = diasCargados;
            // Notificamos al fragment que han cambiado los datos
            mSectionsPagerAdapter.notifyDataSetChanged();
            // Luego redibujo la información
            redrawHorario();

        }
    }

    /**
     * Sincronizar los datos de las encuestas al volver a la vista
     */
    public class Sinc_Enc_Dias_Resume_Async extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Sincronizar datos
            if (idusu != null) {
                // Obtener todos las dias y horas del dia vinculados
                getDiaHoras();
            } else {
                Log.d(tag, "IDUSU == null");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (diasCargados != null) dias = diasCargados;
            // Notificamos al fragment que han cambiado los datos
            mSectionsPagerAdapter.notifyDataSetChanged();
            // Luego redibujo la información
            redrawHorario();

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.horario, menu);
        // The menu is kept so that list clicks can show or hide the postpone item.
        menuActionBar = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_aplazar) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.alert_txt_mssg));
            // Set up the input
            final EditText input = new EditText(this);

            input.setLines(4);

            builder.setView(input);

            // Set up the buttons
            builder.setPositiveButton(getString(R.string.aplazar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String m_Text = input.getText().toString();

                    Log.d(tag, "Texto introducido: "+m_Text+" dia "+diaActual.getDia());

                    for (int z = 0; z < seleccionados.size(); z++) {
                        if (seleccionados.get(z)) {
                            Hora hora = diaActual.getHoras().get(z);

                            // The row shows as postponed (state 3) right away, before the next
                            // load recomputes states.
                            hora.setEstado(3);
                            lv.invalidateViews();

                            setManejador();
                            db = manejadorbd.getWritableDatabase();
                            AplazadoAccesoBD eAccesoBD = new AplazadoAccesoBD();
                            // The key uses the same id=day,ini,fin,intervalo; format as the load,
                            // so the stored record matches the slot on the next load.
                            String id_params_autoaplazado = "id=" + diaActual.getDia() + "," + hora.getHoraIni() + "," + hora.getHoraFin() + "," + diaActual.getIntervalo() + ";";

                            String autoaplazado_txt = m_Text;
                            eAccesoBD.insertarAplazado(db, enc.getIder(), enc.getIdpuber(), id_params_autoaplazado, 1, autoaplazado_txt);
                            db.close();
                        }
                    }
                    Log.d(tag,"tam: "+diaActual.getHoras().size());
                    // All selections are cleared and the menu item hidden once the selected slots
                    // are stored.
                    for(int z = 0;z < seleccionados.size();z++){
                        seleccionados.set(z, false);
                    }
                    menuActionBar.findItem(R.id.action_aplazar).setVisible(false);
                    Toast.makeText(getApplicationContext(),getString(R.string.alert_txt_aplazadas_ok), Toast.LENGTH_LONG).show();
                }
            });
            builder.setNegativeButton(getString(R.string.alert_txt_cancelar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
