package es.zentevia.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Encuesta;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.webview.ObservableWebView;
import java.util.Vector;

/**
 * Flujo del cuestionario.
 * 
 * Hereda de Activity
 * 
 */
public class Flujo extends AppCompatActivity implements LocationListener {

    /**
     * Objeto con el que se cargará la página en el view
     */
    protected ObservableWebView wv;

    
    /**
     * Número de estado de envío de encuesta
     */
    protected int estadoEnvio;

    /**
     * Identificador de la encuesta seleccionada
     */
    protected int idseleccionada;

    /**
     * Flag para indicar si se ha pulsado siguiente al cargar una encuesta
     */
    protected boolean mostrarMensaje;

    /**
     * Flag para indicar si podemos ir a la página anterior
     */
    protected boolean isPermitiratras;

    /**
     * Flag para indicar si estamos en modo depuración
     */
    protected boolean isDebug;

    /**
     * Indica si es la primera vez que se muestra el formulario
     */
    protected boolean firstDisplayForm;

    /**
     * Valor devuelto en el resultado al redirigir
     */
    protected String cidr;

    /**
     * Encuesta seleccionada
     */
    protected Encuesta theForm;

    /**
     * Tag para logs
     */
    protected String tag = Flujo.class.getName();

    /**
     * Objeto para gestión de logs
     */
    protected LogWriting lw;
    
    /**
     * Indica si la encuesta está contestada
     */
    protected int contestada;

    /**
     * Controla el flujo, registré las páginas por la que va pasando
     */
    protected Vector<Integer> camino;
    
    /**
     * Indica si debe cargar el contenido de la encuesta contestada
     */
    protected int cargaCC;

    /**
     * Menu
     */
    protected Menu m;

    /**
     * Imagen para pasar a la página siguiente
     */
    protected ImageView img_sig;

    /**
     * Si vale 1, al terminar la subida se devuelve el resultado y se cierra la actividad
     */
    protected int urlRedirect;

    /**
     * DisplayFormAsync.
     * 
     * Clase que realiza la carga del formulario.
     * 
     */
    public class DisplayFormAsync extends AsyncTask<Void, Void, Boolean> {

        private ProgressBar progressBar;
        private TextView text;
        private View view;

        /**
         * Runs on the thread that creates the task. Both runnables are queued to the UI thread in
         * order, so the next controls are hidden before the submit button and button bar are
         * rebuilt.
         */
        public DisplayFormAsync() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (m != null) {
                            // Menu item 2 and the next arrow are disabled and hidden together
                            // while the page loads; onPostExecute enables them again.
                            m.getItem(2).setEnabled(false);
                            m.getItem(2).setVisible(false);
                            img_sig.setEnabled(false);
                            img_sig.setVisibility(View.INVISIBLE);
                            // Activity.invalidateOptionsMenu exists from API 11; older devices go
                            // through the compat calls.
                            if (Build.VERSION.SDK_INT >= 11) {
                                invalidateOptionsMenu();
                            } else {
                                ActivityCompat.invalidateOptionsMenu(Flujo.this);
                                supportInvalidateOptionsMenu();
                            }
                        }
                    } catch (Exception ex) {
                    	// If hiding fails, the next controls are enabled again so the user can
                    	// still move forward.
                    	if (m != null && m.size()>1) {
	                        m.getItem(2).setEnabled(true);
	                        img_sig.setEnabled(true);
	                        if (Build.VERSION.SDK_INT >= 11) {
	                            invalidateOptionsMenu();
	                        } else {
	                            ActivityCompat.invalidateOptionsMenu(Flujo.this);
	                            supportInvalidateOptionsMenu();
	                        }
                    	}
                        lw.writeExceptionLog(tag, ex);
                    }

                }
            });

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (m != null) {
                        CrearBotonSubmit();
                        displayLlBotonera();
                        if (Build.VERSION.SDK_INT >= 11) {
                            invalidateOptionsMenu();
                        } else {
                            ActivityCompat.invalidateOptionsMenu(Flujo.this);
                            supportInvalidateOptionsMenu();
                        }
                    }
                }
            });
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // No background work is done here; all page building happens in onPostExecute on the
            // UI thread.
            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // 0 means a new survey whose content is built from scratch. Any other value
                // rebuilds the answered content.
                if (contestada == 0) {

                    if (CrearContenido(theForm)) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                wv.loadUrl("javascript:inicializarForm();");
                            }
                        });

                    }

                } else {
                	// firstDisplayForm is cleared on first use, so saved answers (when cargaCC is
                	// 1) or the theme CSS are loaded only on the first display.
                	if(firstDisplayForm && cargaCC==1){
                		firstDisplayForm=false;                		
                		cargarContenidoContestada(theForm);
                	}else if(firstDisplayForm){
                		firstDisplayForm=false;
                		runOnUiThread(new Runnable() {
                			@Override
                			public void run() {
                				// Style key is ider and idpuber joined by "_", for example 12 and
                				// 3 give "12_3".
                				String estilo = theForm.getIder() + "_" + theForm.getIdpuber();
                				wv.loadUrl("javascript:loadCSS('" + theForm.getTemacssLocal() + "', '" + estilo + "');");
                			}
                		});
                	}
                	if(CrearContenidoContestada(theForm)) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                wv.loadUrl("javascript:inicializarForm();");
                            }
                        });
                    }

                    lw.writeStringLog(tag, "DisplayForm Camino Despues Crear" + camino.toString());
                }

            } catch (Exception ex) {
                lw.writeExceptionLog(tag, ex);
            }
            // The next controls are enabled again whatever happened above. The nested try repeats
            // the attempt once if the first one throws.
            try {
                if (m != null) {
                    m.getItem(2).setEnabled(true);
                    img_sig.setEnabled(true);
                }
            } catch (Exception ex) {
                lw.writeExceptionLog(tag, ex);
                try {
                    if (m != null) {
                        m.getItem(2).setEnabled(true);
                        img_sig.setEnabled(true);
                    }
                } catch (Exception ex2) {
                    lw.writeExceptionLog(tag, ex2);

                }
            }

        }

        @Override
        protected void onPreExecute() {
        }

    }

    /**
     * SubirHistoricosAsync.
     * 
     * Clase que realiza la subida asíncrona de la encuesta
     * 
     */

    public class SubirHistoricosAsync extends AsyncTask<Void, Void, Void> {

        private View popupView;
        private ProgressBar progressBar;
        private TextView text;
        /**
         * Built when the task is created, so the task must be created on the UI thread.
         */
        private AlertDialog alert = new AlertDialog.Builder(Flujo.this).create();

        @Override
        protected void onPreExecute() {
            popupView = getLayoutInflater().inflate(R.layout.popuptxtencuesta, null);
            alert.setView(popupView);
            alert.setInverseBackgroundForced(true);
            alert.setIcon(R.drawable.icon);
            alert.setTitle(R.string.app_name);
            // The dialog cannot be cancelled by touch or back, so only its button closes it.
            // Cancel dismisses it and runs the back action.
            alert.setCancelable(false);

            Button btn = (Button) popupView.findViewById(R.id.Button01);
            btn.setText(getText(R.string.btn_cancel));

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alert.dismiss();
                    onBackPressed();

                }

            });

            text = (TextView) popupView.findViewById(R.id.TextView01);
            text.setText(R.string.lab_subiendo_cuest);
            progressBar = (ProgressBar) popupView.findViewById(R.id.progressBar1);
            progressBar.setVisibility(View.VISIBLE);
            setTypeFaceText(text);
            setTypeFaceButton(btn);
            setTypeFaceAlertTittle(alert);
            alert.show();

        }

        @Override
        protected Void doInBackground(Void... params) {

            Boolean subida = false;

            // With no network no upload is tried, and the result counts as stored rather than
            // sent.
            if (isNetworkAvailable()) {
                subida = SubirDatos(Integer.toString(idseleccionada));
            } else {
                subida = false;
            }

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Cerramos el ProgressBar
                    progressBar.setVisibility(View.GONE);

                }
            });
            
            String msjFinal;

            // The survey's own final text is shown only when the upload succeeded and the text is
            // not blank. It is converted from HTML to plain text.
            if (theForm.getTxtfinal() != null) {

                if (theForm.getTxtfinal().trim().length() > 0) {
                    if (subida)
                        msjFinal = Html.fromHtml(theForm.getTxtfinal()).toString();
                    else
                        msjFinal = getText(R.string.valoracion_almacenada).toString();
                } else {
                    if (subida) {
                        msjFinal = getText(R.string.valoracion_transmitida).toString();
                    } else {
                        msjFinal = getText(R.string.valoracion_almacenada).toString();
                    }
                }

            } else {

                if (subida) {
                    msjFinal = getText(R.string.valoracion_transmitida).toString();
                } else {
                    msjFinal = getText(R.string.valoracion_almacenada).toString();
                }
            }

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // When urlRedirect is 1 the closing message is skipped. The activity returns
                    // result code 24 with cidr in the "cidr" extra and finishes.
                    if (urlRedirect == 1) {
                        alert.dismiss();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("cidr", cidr);
                        setResult(24, returnIntent);
                        finish();

                    } else {

                        text.setText(msjFinal);
                        Button btn = (Button) popupView.findViewById(R.id.Button01);
                        // The button is relabelled for the final screen and now closes the
                        // activity instead of going back.
                        setTextEnd(btn);
                        btn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                                finish();
                            }

                        });
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Permite definir el comportamiento de los gestos dentro de nuestra app
     * 
     * 
     */
    private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // The start event of a fling can be null, so the gesture is ignored.
            if ((e1 == null) || (e2 == null)) {
                return false;
            }

            // Gestures with more than one pointer are not handled and are left to other handlers.
            if ((e1.getPointerCount() > 1) || (e2.getPointerCount() > 1)) {
                return false;
            }

            try {

                Log.d(tag, "Action " + e1.getActionMasked() + " " + e2.getActionMasked());

                // A left swipe needs more than 300 px of travel and more than 5000 px/s. The fling
                // is consumed even when validation stops the move.
                if (e1.getX() - e2.getX() > 300 && Math.abs(velocityX) > 5000) {
                    lw.writeStringLog(tag, "Swipe Next");
                    mostrarMensaje = true;
                    if(CheckPagina() && CheckPatron() && CompruebaMaxMin()){
    					if(isDebug){
	    	            	initDebugStrs();
    					}
						if(comprobarReglaPosteriori()){
							setTimes();
							try {
			                	//Vamos guardando las páginas recorridas
			               		
			                		camino.add(theForm.getPagina_actual());
			                        // When CompruebaSalto returns false the form simply advances
			                        // one page.
			                        if (!CompruebaSalto(theForm.getPagina_actual()))
			                            theForm.setPagina_actual(theForm.getPagina_actual() + 1);
			                        // Progress is saved only while estadoEnvio is not 1 and the
			                        // survey is a new one.
			                        if(estadoEnvio!=1 && contestada==0)
			                            persistirConSiguiente();
			                	}catch (Exception ex) {
									// If advancing fails the user is told and the form is still
									// redisplayed.
									Toast.makeText(Flujo.this,R.string.lab_vuelve_next, Toast.LENGTH_SHORT).show();
									lw.writeExceptionLog(tag+" Falla ", ex);
								}
							Log.d(tag, "DisplayForm:Fling");
							DisplayForm();
						}
					}    
                return true;
                }

                if (e2.getX() - e1.getX() > 300 && Math.abs(velocityX) > 5000) {
                    lw.writeStringLog(tag, "Swipe Prev");
                    // Back is ignored on page 1 or below, past the last page, or when no pages
                    // have been recorded.
                    if ((theForm.getPagina_actual() <= 1)||(theForm.getPagina_actual() > theForm.getPages())||(camino.isEmpty())) {
                        return true;
                    }
                    if(!isPermitiratras){
                    	return true;
                    }else{
	                    if(camino.isEmpty()){
	                    	theForm.setPagina_actual(theForm.getPagina_actual() - 1);
	                    }else{
	                    	// Pops the last recorded page. For example, with camino [1, 2, 5] on
	                    	// page 7 the form goes to 5 and camino becomes [1, 2].
	                    	theForm.setPagina_actual((int) camino.lastElement());
	                    	camino.removeElementAt(camino.size()-1);
	                    }
                    }
                	Log.d(tag, "DisplayForm:back");                    
					DisplayForm();

                    return true;
                }

                // Detectamos swipe de abajo arriba
                if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 1000) {
                    // True only when scrolled to the end of the scaled content. Otherwise false,
                    // so the WebView handles the swipe as normal scrolling.
                    if (wv.getScrollY() >= (wv.getScale() * (wv.getContentHeight() - wv.getHeight()))) {
                        lw.writeStringLog(tag, "Swipe Top");
                        return true;
                    } else {
                        return false;
                    }
                }

                // Downward swipes of more than 100 px and 1000 px/s are always consumed.
                if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 1000) {
                    lw.writeStringLog(tag, "Swipe Bottom");
                    return true;
                }

            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Carga las URL dentro del propio WebView
     * 
     * 
     */
    private class InsideWebViewClient extends WebViewClient {

        public InsideWebViewClient() {
        }

        /**
         * Every link is loaded in this same WebView. Returning true tells the WebView the URL has
         * been handled.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

    }
    
}
