/*
 * Writes each uncaught exception's stack trace, G.additionalInfo and a timestamp to a
 * ".stacktrace" file under G.FILES_PATH and logs it. It then passes the exception to the handler
 * that was in place before. The file name is the app version, a dash and the UTC time in the
 * pattern yyyyMMdd_HHmmssSSS, so crashes in different milliseconds get different files.
 */
package com.eldatia.core;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/*
 * DefaultExceptionHandler class that implements Thread.UncaughtExceptionHandler.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Previously installed handler; when null, nothing is chained.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
  
    // constructor
    public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
        defaultExceptionHandler = pDefaultExceptionHandler;
    }
  
 // default method executed when an uncaugth exception occured in our application
    public void uncaughtException(Thread t, Throwable e){
        final Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        //add some useful Informations ...
        printWriter.append(G.additionalInfo);
        printWriter.append(Util.getTimeStamp() +"\n");
        // Locale.US keeps the digits ASCII, and UTC keeps names independent of the device time
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String outFile = G.FILES_PATH + "/" + G.APP_VERSION + 
                "-" + format.format(new Date()) + ".stacktrace";
        
        Log.d("EldaTia.ExHandler","Writing unhandled exception to: " +outFile);
        
        // A write failure is only printed; chaining to the earlier handler still happens
        // afterwards.
        try {
            BufferedWriter bos = new BufferedWriter(new FileWriter(outFile));
            bos.write(result.toString());
            bos.flush();
            bos.close();
            Log.d("EldaTia.ExHandler",result.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        //call the original handler
        if (defaultExceptionHandler != null)
        	defaultExceptionHandler.uncaughtException(t, e);
    }
}
