/*
 * Shows a date, time or date-and-time picker dialog for a request given as a JSON array, and sends
 * the chosen value back to the activity. show reads the first JSON object's id, mode, date and
 * optional min/max limits, fills unset fields from the current time, and posts showDateDialog to
 * the UI thread. showDateDialog inflates the datetime layout, hides the picker the mode does not
 * need, applies the limits, and on OK formats the selection and passes it with the stored id to
 * the activity cast to Flujo. The id lives in a field between the two calls, so a later show call
 * replaces the id that an open dialog will report.
 */
package es.zentevia.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import es.zentevia.enquestaudit.R;
import es.zentevia.fragments.Flujo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatePickerPlugin{
	
	private final String pluginName = "DatePickerPlugin";
	/**
	 * Request id set by show and read again when OK is pressed. It is reset to null at the start
	 * of each show, so a failed parse cannot reuse an old id.
	 */
	private String pubrr;
    private static final String ACTION_DATE = "date";
    private static final String ACTION_TIME = "time";
    private static final String ACTION_DATETIME = "datetime";
    private static final String tag = "es.zentevia.plugins.DatePickerPlugin";
    /**
     * Activity from the latest show call. It must be a Flujo, because the OK handler casts it to
     * one.
     */
    private Activity activity;
    /**
     * Constructor.
     */
    public DatePickerPlugin() {}

	/**
	 * Returns true once a dialog has been posted to the UI thread. Returns false when no id was
	 * read, or when mode is not date, time or datetime (case-insensitive). The dialog appears
	 * later, so true does not mean the user has chosen a value.
	 */
	synchronized public boolean show(Activity activity, JSONArray parametros) {
        int viewYear, viewMonth, viewDay, viewHour, viewMinute;
        String min="", max="";
        Calendar c = Calendar.getInstance();
        this.activity = activity;
        String action = "date";
        // -1 marks a field the request did not set, and it is replaced by the current time below.
        // If "mode" is missing, action stays "date".
        viewYear = -1;
        viewMonth = -1;
        viewDay = -1;
        viewHour = -1;
        viewMinute = -1;
        String fecha;
        pubrr=null;
        try {
        	JSONObject objeto=parametros.getJSONObject(0);
        	pubrr=objeto.getString("id");
        	action=objeto.getString("mode");
        	fecha=objeto.getString("date");
        	// The date string is split on "/" and read in the order month, day, year, hour,
        	// minute.
        	String[] fechas=fecha.split("/");

			viewMonth=Integer.parseInt(fechas[0]);
			viewDay=Integer.parseInt(fechas[1]);
			viewYear=Integer.parseInt(fechas[2]);		 
			viewHour=Integer.parseInt(fechas[3]);		 
			viewMinute=Integer.parseInt(fechas[4]);
			// optString gives "" when "min" or "max" is absent, so the other limit is still read
			// and the date fields parsed above are kept.
			min=objeto.optString("min", "");
			max=objeto.optString("max", "");
			
		} catch (JSONException e1) {			
			// A missing key stops parsing at that key. Fields already read keep their values and
			// the rest stay -1, so only a missing id makes show fail.
			e1.printStackTrace();
		}
        if (pubrr == null) {
            Log.d(pluginName, "Missing id");
            return false;
        }
        
       
        // If no value is passed then current date is used	  
        if (viewYear == -1) { viewYear = c.get(Calendar.YEAR); }   
        // The request month is 1-based but Calendar months are 0-based, so a given 3 becomes index
        // 2. The current-month fallback is already 0-based and is not decremented.
        if (viewMonth == -1) { viewMonth = c.get(Calendar.MONTH); } else {viewMonth--;}
        if (viewDay == -1) { viewDay = c.get(Calendar.DAY_OF_MONTH); }
        if (viewHour == -1) { viewHour = c.get(Calendar.HOUR_OF_DAY); }
        if (viewMinute == -1) { viewMinute = c.get(Calendar.MINUTE); }

        if (ACTION_TIME.equalsIgnoreCase(action)) {
            // The values are copied into final locals so the anonymous Runnable can capture them.
            final int mYear = viewYear, mMonth = viewMonth, dayOfMonth = viewDay, mHour = viewHour, mMinutes = viewMinute;
            final String mMin = min, mMax = max;
            
            // The views must be built on the UI thread, so the dialog is posted there instead of
            // being shown on the caller's thread.
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    showDateDialog(ACTION_TIME, DatePickerPlugin.this.activity, mYear, mMonth, dayOfMonth, mHour, mMinutes, mMin, mMax);
                }
            });
        }
        else if (ACTION_DATE.equalsIgnoreCase(action))        {
            final int mYear = viewYear, mMonth = viewMonth, dayOfMonth = viewDay, mHour = viewHour, mMinutes = viewMinute;
            final String mMin = min, mMax = max;

            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                	showDateDialog(ACTION_DATE, DatePickerPlugin.this.activity, mYear, mMonth, dayOfMonth, mHour, mMinutes, mMin, mMax);
                }
            });
        }
        else if (ACTION_DATETIME.equalsIgnoreCase(action))        {
            final int mYear = viewYear, mMonth = viewMonth, dayOfMonth = viewDay, mHour = viewHour, mMinutes = viewMinute;
            final String mMin = min, mMax = max;

            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                	showDateDialog(ACTION_DATETIME, DatePickerPlugin.this.activity, mYear, mMonth, dayOfMonth, mHour, mMinutes, mMin, mMax);
                }
            });
        }
        else{
            Log.d(pluginName, "Unknown action. Only 'date' or 'time' are valid actions");
            return false;
        }
        return true;
	}
	
    /**
     * month is a 0-based index, as DatePicker expects. min and max are "yyyy-MM-dd" strings, or
     * empty for no limit.
     */
    private void showDateDialog(final String tipo,final Activity activity, final int year, final int month, final int day, final Integer hour, final Integer minute, final String min, final String max) {
    	View formElementsView = LayoutInflater.from(activity).inflate(R.layout.datetime, null);
	    final DatePicker datePicker = (DatePicker) formElementsView.findViewById(R.id.datePickerPlugin);
	    final TimePicker timePicker = (TimePicker) formElementsView.findViewById(R.id.timePickerPlugin);
	    final Button btn_ok = (Button) formElementsView.findViewById(R.id.btn_ok);
	    final Button btn_cancel = (Button) formElementsView.findViewById(R.id.btn_cancel);
	    final View separador= formElementsView.findViewById(R.id.separadorDate);
	    datePicker.updateDate(year, month, day);
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    	datePicker.setCalendarViewShown(false);
	    timePicker.setCurrentHour(hour);
	    timePicker.setCurrentMinute(minute); 
	    timePicker.setIs24HourView(true);
	    // Time mode hides the date picker and separator, and date mode hides the time picker.
	    // Datetime leaves both visible.
	    if (ACTION_TIME.equalsIgnoreCase(tipo)) {
	    	datePicker.setVisibility(View.GONE);
	    	separador.setVisibility(View.GONE);
	    }
	    else if (ACTION_DATE.equalsIgnoreCase(tipo)) {
	    	timePicker.setVisibility(View.GONE);
	    	separador.setVisibility(View.GONE);
	    }
	    
	    // Limits are applied only in the modes where the date picker is visible.
	    if (ACTION_DATE.equalsIgnoreCase(tipo)||ACTION_DATETIME.equalsIgnoreCase(tipo)) {
	    	final Calendar minCal = Calendar.getInstance();
	    	final Calendar maxCal = Calendar.getInstance();
	    	// A value of 0 means no limit. An empty or unparsable string leaves it at 0, and every
	    	// later step skips a limit that is not above 0.
	    	Long minDate=Long.valueOf(0);
	    	Long maxDate=Long.valueOf(0);
	    	if(min.length()>0)
	    	{
	    		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");    		    		
	    	    try {
	    	    	Date d = f.parse(min);
	    	    	minDate = d.getTime();
	    	    } 
	    	    catch (ParseException e) { Log.e(tag, "Parse fecha fin:" + e.toString());}
	    	    // minCal starts as now and is moved to the limit only when one was parsed. The
	    	    // listener on older platforms compares against it.
	    	    if(minDate>0)minCal.setTimeInMillis(minDate);
	    	}
	    	if(max.length()>0){
	    		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
	    		try {
	    			Date d = f.parse(max);
	    			maxDate = d.getTime();
	    		} 
	    		catch (ParseException e) { Log.e(tag, "Parse fecha fin:" + e.toString());}	    		
	    		if(maxDate>0)maxCal.setTimeInMillis(maxDate);
	    	}
	    	// From Honeycomb on, the picker enforces the limits itself.
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	    		if(minDate>0)datePicker.setMinDate(minDate);
	    		if(maxDate>0)datePicker.setMaxDate(maxDate);
	    	}
	    	else{
	    		final long minDateMillis = minDate;
	    		final long maxDateMillis = maxDate;
	    		// Older platforms have no min/max date, so clamp the selection manually
	    		datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
					
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// cal keeps the current time of day, while minCal and maxCal hold midnight
						// of their limit day, and the comparisons are to the millisecond. Because
						// of this, choosing the minimum day itself is not before minCal.
						Calendar cal=Calendar.getInstance();
						cal.set(year,monthOfYear,dayOfMonth);

						if (minDateMillis > 0) {
							if (cal.before(minCal)) {
								Log.d(tag,"update "+minCal.get(Calendar.YEAR)+minCal.get(Calendar.MONTH)+minCal.get(Calendar.DAY_OF_MONTH));
								// updateDate fires this listener again. The new value is the
								// minimum day with the current time, which is no longer before
								// minCal, so the correction stops after one step.
								view.updateDate(minCal.get(Calendar.YEAR), minCal.get(Calendar.MONTH), minCal.get(Calendar.DAY_OF_MONTH));
							}
						}
						if (maxDateMillis > 0) {
							if (cal.after(maxCal)) {
								Log.d(tag,"update "+maxCal.get(Calendar.YEAR)+maxCal.get(Calendar.MONTH)+maxCal.get(Calendar.DAY_OF_MONTH));
								view.updateDate(maxCal.get(Calendar.YEAR), maxCal.get(Calendar.MONTH), maxCal.get(Calendar.DAY_OF_MONTH));
							}
						}

					}
				});
	    	}
	    }

	    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(formElementsView);	    
        if(ACTION_TIME.equalsIgnoreCase(tipo))dialogBuilder.setTitle(R.string.select_time);
        else if(ACTION_DATE.equalsIgnoreCase(tipo))dialogBuilder.setTitle(R.string.select_date);
        else if(ACTION_DATETIME.equalsIgnoreCase(tipo))dialogBuilder.setTitle(R.string.select_datetime);
        dialogBuilder.setInverseBackgroundForced(true);
        dialogBuilder.setIcon(R.drawable.icon);
        // The dialog is created before the buttons are wired, because their handlers dismiss this
        // instance.
        Dialog dialogo = dialogBuilder.create();           
        final AlertDialog dialog = (AlertDialog) dialogo;
        btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String returnDate="";
				if(ACTION_DATETIME.equalsIgnoreCase(tipo)){
					// The month index is turned back to 1-based, and no field is zero-padded. For
					// example, index 2, day 5 at 9:05 gives year-3-5 9:5.
					returnDate=datePicker.getYear() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth()+" "+timePicker.getCurrentHour()+":"+timePicker.getCurrentMinute();
					Log.d(tag,"returnDate "+ returnDate);
				}
				else if(ACTION_DATE.equalsIgnoreCase(tipo)){
					returnDate=datePicker.getYear() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth();
					Log.d(tag,"returnDate "+ returnDate);
				}
				else if(ACTION_TIME.equalsIgnoreCase(tipo)){
					returnDate=timePicker.getCurrentHour()+":"+timePicker.getCurrentMinute();
					Log.d(tag,"returnDate "+ returnDate);
				}
		    	((Flujo)DatePickerPlugin.this.activity).setDateValue(pubrr, returnDate);
			    dialog.dismiss();
			}
		});
        // Cancel dismisses the dialog without calling setDateValue, so the activity receives no
        // value.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    dialog.dismiss();
			}
		});

        dialog.show();
     }
}
