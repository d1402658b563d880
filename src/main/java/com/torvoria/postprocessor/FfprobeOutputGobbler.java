/*
 * Reads a text stream line by line on its own thread and keeps one float parsed from it. Each line
 * containing "=" overwrites duration, so the last such line wins. Read getDuration only after run
 * has finished, for example after joining the thread.
 */
package com.torvoria.postprocessor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FfprobeOutputGobbler implements Runnable{
	
	   private InputStream inputStream;
	   private float duration = 0;

	   public FfprobeOutputGobbler(InputStream inputStream) {
	       this.inputStream = inputStream;
	   }

	   /**
	    * This method is executed in a different thread by calling new Thread().
	    */
	   @Override
	   public void run() {
	       String line = null;
	       BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
	       try {
	           duration = 0;
	           while ((line = br.readLine()) != null) {
	        	   
	        	   if(line.contains("=")) {
	        		   // Takes the text between the first and second "=" and strips double quotes.
	        		   // For example, duration="12.5" yields "12.5" with its quotes, which becomes
	        		   // 12.5. A non-numeric value throws, and the catch ends the reading.
	        		   duration = Float.parseFloat(line.split("=")[1].replace("\"", ""));
	        		   
	        	   }
	               
	           }
	           br.close();

	       } catch (Exception e) {
	           e.printStackTrace();
	       }
	   }

	public float getDuration() {
		return duration;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}
	   
	   
	

}
