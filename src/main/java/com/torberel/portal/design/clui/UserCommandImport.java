/*
 * Imports a design from a file. The file is read fully into memory and the bytes are handed to the
 * data manager along with the overwrite flag.
 */
package com.torberel.portal.design.clui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UserCommandImport extends UserCommand {

    public UserCommandImport (CommandLineUserInterface c) {
      super("import", "imports a design", c);
    }

    void execute (String[] args) {
      // Exactly two arguments are needed: the file path and the overwrite flag.
      if (args.length != 2) {
      	System.out.println("Usage: filename overwriteExistingDesign");
      	return;
      }

      File f = new File(args[0]);

      if (f.exists() && !f.isDirectory()) {
		try {
		  InputStream is = new BufferedInputStream(new FileInputStream(f));
		  ByteArrayOutputStream bos = new ByteArrayOutputStream();
		  OutputStream os = new BufferedOutputStream(bos);
		  
		  int b;
		  // The file is copied one byte at a time, and the buffered streams keep this from turning
		  // into one system call per byte.
		  while ((b = is.read()) != -1) {
		    os.write(b);
		  }

		  // The buffered output must be flushed before toByteArray, or the last buffered bytes
		  // would be missing from the design data.
		  os.flush();
		  os.close();

		  // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1" means
		  // the existing design is not overwritten.
		  c.getDataManager().importDesign(bos.toByteArray(), Boolean.valueOf(args[1]));

		  System.out.println("Design imported.");

		} catch (Exception ex) {
		  System.err.println("Exception caught while importing file: " + ex.getMessage());
		  ex.printStackTrace();
		}

      } else {
      	System.out.println("File \"" + args[0] + "\" doesn't exist or is not a file.");
      }
    }
}
