package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.xfs.IXfsVisitor;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.pl.IShortStringConverter;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;
import com.torberel.portal.transport.ITransportDataOutput;
import com.torberel.portal.transport.TransportDataEntry;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A visitor that collects all XFS names in a visited hierarchy and writes the long names among them
 * as name mapping data.
 *
 */
public class NameMappingDataCollector extends PcdGlTransportVisitorBase implements IXfsVisitor {

	/**
	 * Set of names collected so far.
	 */
	protected Set longNames = new HashSet();
	
	private static ITrace trace = PcdGlTransportManager.getTrace();
	private static ILocation loc = PcdGlTransportManager.getTraceLocation();
	
	
	/**
	 * @see com.torberel.portal.pcd.gl.xfs.IXfsVisitor#evaluate(com.torberel.portal.pcd.gl.xfs.XfsObject, int)
	 */
	public int evaluate(XfsObject xfsObject, int scope) {
		// Each name is recorded twice, as given and in its PCD URL form, so either spelling can be
		// matched on import.
		addLongName(xfsObject.getName().toString());
		return super.evaluate(xfsObject, scope);
	}

	/**
	 * @see com.torberel.portal.pcd.gl.xfs.IXfsVisitor#isPhysical()
	 */
	public boolean isPhysical() {
		return false;
	}

	
	/**
	 * Writes the extension data to the given data output.
	 * 
	 * @param aDataOutput the data output
	 * @throws IOException in case of data output errors
	 */
	public void writeNameMappingData(ITransportDataOutput aDataOutput)
		throws IOException {
			
		int level = 4;
		if (trace.levelIsActive(level, loc)) {
			StringBuffer traceMsg = new StringBuffer(longNames.size() * 100);
			traceMsg.append("PcdTransportData.writeNameMappingData(): all collected names:");
			for (Iterator iter = longNames.iterator(); iter.hasNext();) {
				String name = (String) iter.next();
				traceMsg.append(name);
				if (iter.hasNext()) {
					traceMsg.append(", ");
				}
			}
			trace.message(level, loc, traceMsg);
		}
		IShortStringConverter shortStringConverter = PlFactory.getInstance().getShortStringConverter();
		// The set is copied into a list because storesLongStrings is passed the list and what it
		// leaves there is written out; the collected set itself stays unchanged.
		ArrayList nameList = new ArrayList(longNames);
		shortStringConverter.storesLongStrings(nameList);
		// When no names remain, no NameMappingData.dat entry is created at all.
		if (! nameList.isEmpty()) {
		    TransportDataEntry dataEntry = new TransportDataEntry("NameMappingData.dat");
		    OutputStream os = null;
		    Writer writer = null;
		    try {
		        os = aDataOutput.putNextEntry(dataEntry);
		        // Names are written as UTF-8 and separated by a newline, with no newline after the
		        // last name.
		        writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		        for (Iterator iter = nameList.iterator(); iter.hasNext();) {
		            String name = (String) iter.next();
		            writer.write(name);
		            if (trace.levelIsActive(level, loc)) {
	                    trace.message(level, loc, "PcdTransportData.writeNameMappingData(): writing name ", name);
		            }
		            if (iter.hasNext()) {
		                writer.write('\n');
		            }
		        }
		        // The flush pushes the buffered text into the entry stream before the finally
		        // block closes it. Errors raised while closing are ignored so that they do not
		        // hide an earlier exception.
		        writer.flush();
		    } finally {
		        if (writer != null) {
		            try {
		                writer.close();
		            } catch (IOException ioEx) {
		            }
		        }
		        if (os != null) {
		            try {
		                os.close();
		            } catch (IOException ioEx) {
		            }
		        }
		        
		    }
		}

	}

	/**
	 * Records the given name and its PCD URL form as long names.
	 * 
	 * @param aLongName the name
	 */
	private void addLongName(String aLongName) {
		longNames.add(aLongName);
		longNames.add(PcdGlTransportManager.nameToPcdUrl(aLongName));
	}
	
}
