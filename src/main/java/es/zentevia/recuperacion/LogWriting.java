/*
 * Sends each log entry to three places: Logcat, Firebase Crashlytics and an append-only text file.
 * The file is chosen once in the constructor, either a relative path or enquestsurvey.log in the
 * app's external files folder, and every write opens, appends to and closes it, so separate
 * instances pointing at the same file add to it in turn. All three write methods report the entry
 * to Logcat and Crashlytics before touching the file, and return false instead of throwing when
 * the file cannot be opened or written.
 */
package es.zentevia.recuperacion;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.zentevia.enquestaudit.EnquestSurvey;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class LogWriting {

	private static final String tag = LogWriting.class.getName();
	
	File logFile;
	Process process;
	
	public LogWriting(){
		// A relative path, resolved against the process working directory rather than any Context
		// folder.
		logFile = new File("sdcard/enquestlog.file");
		
	}
	
	public LogWriting(Context context) {
		File log;
		log = getExternalStorage(context);
		
		logFile = new File(log, "enquestsurvey.log" );
	
	}
	
	public File getExternalStorage(Context context){
		
		// A null context falls back to the static application context held in EnquestSurvey.
		if (context == null) context = EnquestSurvey.applicationContext;
        File externalStorage = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; the fallback builds
        // the usual per-app path under the external storage root by hand without creating it.
        if (externalStorage==null){
	        externalStorage = new File(Environment.getExternalStorageDirectory(), "/Android/data/"+context.getPackageName()+"/files");
	        Log.d(tag, "External storage"+externalStorage.getAbsolutePath());
        }
        
        return externalStorage;
	}
	
	public boolean writeStringLog(String tag, String message){

		//Write in Log
		Log.d(tag, message);
		// Crashlytics receives the message prefixed with D/ and the tag, mirroring the Logcat
		// debug line.
		FirebaseCrashlytics.getInstance().log("D/"+tag +": " + message);
		//Write in File
		try {
			
			// FileWriter in append mode keeps earlier entries and creates the file if it is
			// missing, provided its folder exists.
			BufferedWriter buf = new BufferedWriter(new FileWriter(
					logFile, true)); 
			try {
				buf.append(tag + ": " + message);
				buf.newLine();
			} finally {
				// Closing in finally flushes the buffered text even when append throws.
				buf.close();
			}
		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
		
	}
	
	public boolean writeExceptionLog(String tag, Exception e){
		
		e.printStackTrace();

		FirebaseCrashlytics.getInstance().recordException(e);

		// The stack trace is rendered into a string so the tag and the whole trace go into the
		// file as one entry.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		try {
			
			BufferedWriter buf = new BufferedWriter(new FileWriter(
					logFile, true)); 
			try {
				buf.append(tag + ": " + sw.toString());
				buf.newLine();
			} finally {
				buf.close();
			}
			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}

		
		return true;
		
	}
	
	public boolean writeThrowableLog(String tag, Throwable e){
		
		// Same steps as writeExceptionLog, but accepting any Throwable, so Errors can be logged as
		// well.
		e.printStackTrace();
		
		FirebaseCrashlytics.getInstance().recordException(e);
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		try {
			
			BufferedWriter buf = new BufferedWriter(new FileWriter(
					logFile, true)); 
			try {
				buf.append(tag + ": " + sw.toString());
				buf.newLine();
			} finally {
				buf.close();
			}
			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		
		
		return true;
		
	}
	
}
