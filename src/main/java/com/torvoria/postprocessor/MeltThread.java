/*
 * Writes a bash script from the given pipeline text, plus an optional trailing curl line, into the
 * directory, then runs it either directly or inside a Docker container that mounts that directory.
 * The constructor builds the script, key and command; run() executes the command once. It appends
 * stdout and stderr to /tmp files named by the key, and blocks until the process exits.
 */
package com.torvoria.postprocessor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class MeltThread implements Runnable {
	private String key;
	private String [] command;

	public MeltThread(String meltPipe, String dir, String meltDockerImage, String curl) {
		try {
			File file = new File(dir+"/melt_pipe.sh");
			FileWriter fout = new FileWriter(file);
			fout.write("#!/bin/bash\n"+meltPipe);
			if(curl != null ) {
				fout.write("\n\n"+curl);
			}
			fout.close();
			if(file.setExecutable(true))
				System.out.println("chmod +x melt_pipe.sh succeded");
			
			// String.split drops trailing empty strings, so both /data/rec42 and /data/rec42/ give
			// the key rec42.
			String [] pathParts = dir.split("/");
			String name = pathParts[pathParts.length-1];
			
			this.key = name;
			if(meltDockerImage != null && !meltDockerImage.equals("")) {
				// The directory is mounted at the same path, so the script's absolute path
				// resolves inside the container, which is named by the key.
				String dockerrun = "docker run -t --rm --init --name "+shellQuote(name)+" -v "+shellQuote(dir+":"+dir)+" "+meltDockerImage+" ";
				command = new String [] {"bash", "-c", dockerrun+shellQuote(dir+"/melt_pipe.sh")};
			}else
				command = new String [] {"bash", "-c", shellQuote(dir+"/melt_pipe.sh")};
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each embedded quote becomes '\'' (close, escaped quote, reopen), so bash -c sees one literal
	 * word: it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	@Override
	public void run() {
		System.out.println("Executing: "+Arrays.toString(command));
		ProcessBuilder pb = new ProcessBuilder(command);
		// appendTo keeps the output of earlier runs that share this key.
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("/tmp/melt_"+key+".out")));
		pb.redirectError(ProcessBuilder.Redirect.appendTo(new File("/tmp/melt_"+key+".err")));
		try {
			Process p = pb.start();
		
			// run() returns only after the script has finished.
			p.waitFor();
			
			System.out.println("Done executing "+Arrays.toString(command));

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
	}

}
