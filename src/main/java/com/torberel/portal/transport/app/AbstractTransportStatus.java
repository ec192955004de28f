/*
 * Holds the state of one transport operation: its status code, object counters, start and end
 * times, error texts and per-object detail items. From this state it derives a progress
 * percentage, duration parts and an XML report. Subclasses fill the protected fields, and the copy
 * constructor makes a snapshot with its own detail list and map but the same item objects. Status
 * changes go through setStatusCode, which logs a warning on an out-of-order transition but applies
 * it anyway. toXml builds a TransportReport tree with one Process element and one Object element
 * per detail item, then writes it to a stream as indented UTF-8.
 */
package com.torberel.portal.transport.app;

import com.torberel.portal.transport.ILogger;
import com.torberel.portal.transport.Logger;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base implementation of ITransportStatus whose protected fields are written by subclasses and
 * read by the getters here.
 */
public abstract class AbstractTransportStatus implements ITransportStatus {

    /**
     * Used only to warn about invalid status transitions in setStatusCode.
     */
    private static ILogger logger = Logger.getLogger(AbstractTransportStatus.class.getName());

    protected String id;

    protected String processId;

    protected ITransportStatus.StatusCode status;

    /**
     * Detail items in the order they were added; getStatusDetails reads them from an index onward
     * and toXml casts each to ITransportStatusItem.
     */
    protected List detailsList;

    /**
     * The same detail items keyed by item id, read by getDetailItem; refresh in
     * ClientTransportStatusImpl adds to the list and this map together.
     */
    protected Map detailsMap;

    /**
     * Both are null until set; the duration then reads 0, and toXml leaves out the process endTime
     * attribute while it is null.
     */
    protected Date startTime, endTime;

    protected int totalObjectsCount, errorObjectsCount, warningObjectsCount,
                  processedObjectsCount;

    protected String errorMessage, errorDetails;

    protected int errorReasonId;

    protected String userId, packageUrl, fileName, processType;

    protected int statusDetailLevel = DEFAULT_STATUS_DETAIL_LEVEL;

    /**
     * Starts in INITIAL, so the first setStatusCode call compares against INITIAL and never
     * against null.
     */
    protected AbstractTransportStatus() {
        detailsList = new ArrayList();
        detailsMap = new HashMap();
        status = ITransportStatus.StatusCode.INITIAL;
        statusDetailLevel = DEFAULT_STATUS_DETAIL_LEVEL;
    }

    /**
     * The copy gets its own list and map, so items added to one later do not appear in the other,
     * but both hold the same item objects.
     */
    protected AbstractTransportStatus(AbstractTransportStatus
                                      aTransportStatus) {
        this.id = aTransportStatus.id;
        this.processId = aTransportStatus.processId;
        this.processType = aTransportStatus.processType;
        this.status = aTransportStatus.status;
        this.userId = aTransportStatus.userId;
        this.fileName = aTransportStatus.fileName;
        this.packageUrl = aTransportStatus.packageUrl;
        this.totalObjectsCount = aTransportStatus.totalObjectsCount;
        this.processedObjectsCount = aTransportStatus.processedObjectsCount;
        this.errorObjectsCount = aTransportStatus.errorObjectsCount;
        this.warningObjectsCount = aTransportStatus.warningObjectsCount;
        this.startTime = aTransportStatus.startTime;
        this.endTime = aTransportStatus.endTime;
        this.errorMessage = aTransportStatus.errorMessage;
        this.errorDetails = aTransportStatus.errorDetails;
        this.statusDetailLevel = aTransportStatus.statusDetailLevel;
        this.detailsList = new ArrayList(aTransportStatus.detailsList);
        this.detailsMap = new HashMap(aTransportStatus.detailsMap);
    }

    /**
     * @return StatusCode
     */
    public synchronized StatusCode getStatusCode() {
        // Synchronized so that it pairs with the synchronized stopOperation; every is* check reads
        // the status through this method.
        return status;
    }

    public int getTotalObjectsCount() {
        return totalObjectsCount;
    }

    public int getProcessedObjectsCount() {
        return processedObjectsCount;
    }

    public int getErrorObjectsCount() {
        return errorObjectsCount;
    }

    public int getWarningObjectsCount() {
        return warningObjectsCount;
    }

    public Throwable getErrorCause() {
        return null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public int getErrorReasonId() {
        return errorReasonId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public List getStatusDetails(int fromIndex) {
        // Returns a copy, so the caller cannot change the internal list; with 5 items, fromIndex 3
        // yields items 3 and 4, fromIndex 5 yields an empty list, and an index outside 0..size
        // throws IndexOutOfBoundsException.
        return new ArrayList(detailsList.subList(fromIndex, detailsList.size()));
    }

    public boolean isRunning() {
        // Calling equals on the constant makes a null status yield false instead of throwing.
        return ITransportStatus.StatusCode.RUNNING.equals(getStatusCode());
    }

    public boolean isFinished() {
        return ITransportStatus.StatusCode.FINISHED.equals(getStatusCode());
    }

    public boolean isInterrupted() {
        return ITransportStatus.StatusCode.INTERRUPTED.equals(getStatusCode());
    }

    public boolean isStopped() {
        return ITransportStatus.StatusCode.STOPPED.equals(getStatusCode());
    }

    public boolean isInitial() {
        return ITransportStatus.StatusCode.INITIAL.equals(getStatusCode());
    }

    public boolean isError() {
        return ITransportStatus.StatusCode.ERROR.equals(getStatusCode());
    }

    /**
     * Returns the progress in percent; unfinished operations report at most 97 percent.
     */
    public double getProgressPercentage() {
        if (isInitial())
            return 0;
        if (isFinished())
            return 100;
        try {
            // Without this check the double division would give NaN or Infinity rather than an
            // exception.
            if (getTotalObjectsCount() == 0)
                return 0;
            // For 30 of 40 objects this gives 75.0; for 40 of 40 while still running it gives
            // min(97, 100) = 97, so only FINISHED reports 100.
            return Math.min(97,
                            (double) getProcessedObjectsCount() /
                            getTotalObjectsCount() * 100);
        } catch (NullPointerException ex) {
            return 0;
        }
    }

    public long getDurationMillisTotal() {
        long result = 0;
        try {
            // Gives 0 while either time is null, and a negative value if the end lies before the
            // start.
            result = getEndTime().getTime() - getStartTime().getTime();
        } catch (NullPointerException ex) {
            // start or end time not set yet
        }
        return result;
    }

    public int getDurationMillisModSec() {
        // The cast applies before the modulo; 3,723,456 ms gives 456 here, and the methods below
        // give 3723 seconds, 3 seconds of the minute, 62 minutes, 2 minutes of the hour and 1
        // hour.
        return (int) getDurationMillisTotal() % 1000;
    }

    public int getDurationSecTotal() {
        return (int) getDurationMillisTotal() / 1000;
    }

    public int getDurationSecModMin() {
        return getDurationSecTotal() % 60;
    }

    public int getDurationMinTotal() {
        return getDurationSecTotal() / 60;
    }

    public int getDurationMinModHours() {
        return getDurationMinTotal() % 60;
    }

    public int getDurationHoursTotal() {
        return getDurationMinTotal() / 60;
    }

    public String getId() {
        return id;
    }

    public ITransportStatusItem getDetailItem(String aItemId) {
        // Returns null for an unknown id.
        return (ITransportStatusItem) detailsMap.get(aItemId);
    }

    public String getNameInNamespace() {
        return getId();
    }

    public synchronized void stopOperation() {
        // Going through setStatusCode keeps the transition check; INTERRUPTED is set only from
        // INITIAL or RUNNING.
        if (isInitial() || isRunning())
            setStatusCode(ITransportStatus.StatusCode.INTERRUPTED);
        // -- else: nothing can be stopped, because the operation has finished already.
    }

    /**
     *
     * @return String
     */
    public String getProcessId() {
        return processId;
    }

    /**
     * @return int
     */
    public int getStatusDetailLevel() {
        return statusDetailLevel;
    }

    //**** protected methods **********************************************************************

    protected void setStatusCode(ITransportStatus.StatusCode aStatusCode) {
        // The checks below only log: the assignment after them runs in every case, so an invalid
        // transition is still applied; a null argument throws NullPointerException here when the
        // current status is not null.
        if (status != null) {
            // Status code transition check, part 1: the status code order must not be violated,
            // e.g. the status code can only grow to higher values.
            if ((status.getByteValue() > aStatusCode.getByteValue()) ||
                 // Status code transition check, part 2: the STOPPED state is final, and may only
                 // be overwritten by the ERROR state.
                 (status.equals(ITransportStatus.StatusCode.STOPPED) &&
                   !aStatusCode.equals(ITransportStatus.StatusCode.ERROR) &&
                   !aStatusCode.equals(status))) {

                // The guard skips building the message when warnings are not logged.
                if (logger.isWarning()) {
                    logger.warning("Warning: invalid status code change: " +
                                   status.getByteValue() + " -> " +
                                   aStatusCode.getByteValue());
                }
            }
        }
        status = aStatusCode;
    }

    @Override
    public String toString() {
        // Produces "id=<id>; state=<status>; (total,processed,error,warning)", e.g. "(40,30,1,2)"
        // for 40 total, 30 processed, 1 error and 2 warning objects.
        StringBuilder sb = new StringBuilder(100);
        sb.append("id=").append(id);
        sb.append("; state=").append(status);
        sb.append("; (").append(totalObjectsCount);
        sb.append(",").append(processedObjectsCount);
        sb.append(",").append(errorObjectsCount);
        sb.append(",").append(warningObjectsCount);
        sb.append(")");
        return sb.toString();
    }


    /**
     * @return String
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return String
     */
    public String getPackageUrl() {
        return packageUrl;
    }

    /**
     * @return String
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param aFileName String
     */
    public void setFileName(String aFileName) {
        this.fileName = aFileName;
    }

    /**
     * @param aPackageUrl String
     */
    public void setPackageUrl(String aPackageUrl) {
        this.packageUrl = aPackageUrl;
    }

    /**
     * @param aUserId String
     */
    public void setUserId(String aUserId) {
        this.userId = aUserId;
    }

    /**
     * @return String
     */
    public String getProcessType() {
        return processType;
    }

    /**
     * Creates the XML version of this objects status report.
     * 
     * @param os OutputStream
     * @throws ParserConfigurationException
     * @throws TransformerException
     */
    public void toXml(OutputStream os) throws
        ParserConfigurationException, TransformerException {

        // Look up the JAXP factories with this class's classloader as context classloader.
        DocumentBuilderFactory documentBuilderFactory = null;
        TransformerFactory transformerFactory = null;
        ClassLoader oldClassLoader =
            Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(getClass().
                getClassLoader());
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            transformerFactory = TransformerFactory.newInstance();
        } finally {
            // Restored in finally, so the thread gets its previous context class loader back even
            // when a factory lookup throws.
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
        DocumentBuilder documentBuilder = documentBuilderFactory.
                                          newDocumentBuilder();
        Document document = documentBuilder.newDocument();
        Element el, reportEl, processEl, msgEl;
        Iterator it;
        CDATASection msgData;
        ITransportStatusItem item;
        String objStateStr;

        // Create the XML document 

        reportEl = document.createElement(XML_E_TRANSPORTREPORT);
        // The root carries the report format version.
        reportEl.setAttribute(XML_A_VERSION, XML_CURRENT_VERSION);
        document.appendChild(reportEl);

        processEl = document.createElement(XML_E_PROCESS);
        reportEl.appendChild(processEl);

        // Attribute values must not be null. A null processId, processType or userId, or a null
        // start time passed to formatToXsdDateTime, can fail here. The end time, packageUrl and
        // fileName are checked and left out when null.
        processEl.setAttribute(XML_A_ID, getProcessId());
        processEl.setAttribute(XML_A_TYPE, getProcessType());
        processEl.setAttribute(XML_A_STATE, getStatusCode().toString());
        processEl.setAttribute(XML_A_USER, getUserId());
        processEl.setAttribute(XML_A_STARTTIME,
                               formatToXsdDateTime(getStartTime()));
        if (getEndTime() != null) {
            processEl.setAttribute(XML_A_ENDTIME, formatToXsdDateTime(getEndTime()));
        }
        processEl.setAttribute(XML_A_TOTALOBJ,
                               Integer.toString(getTotalObjectsCount()));
        processEl.setAttribute(XML_A_PROCESSEDOBJ,
                               Integer.toString(getProcessedObjectsCount()));
        processEl.setAttribute(XML_A_ERROROBJ,
                               Integer.toString(getErrorObjectsCount()));
        processEl.setAttribute(XML_A_WARNINGOBJ,
                               Integer.toString(getWarningObjectsCount()));
        // These two read the fields directly and are written only when set.
        if (this.packageUrl != null) {
            processEl.setAttribute(XML_A_PACKAGEURL, this.packageUrl);
        }
        if (this.fileName != null) {
            processEl.setAttribute(XML_A_FILE, this.fileName);
        }

        // Error texts go into CDATA sections so that markup characters in them stay as written.
        if (this.errorMessage != null) {
            msgEl = document.createElement(XML_E_SHORTMSG);
            processEl.appendChild(msgEl); 
            msgData = document.createCDATASection(this.errorMessage);
            msgEl.appendChild(msgData);             
        }

        if (this.errorDetails != null) {
            msgEl = document.createElement(XML_E_LONGMSG);
            processEl.appendChild(msgEl);             
            msgData = document.createCDATASection(this.errorDetails);
            msgEl.appendChild(msgData);             
        }

        // One Object element per detail item, in list order; detailsMap plays no part in the
        // report.
        it = detailsList.iterator();
        while (it.hasNext()) {
            item = (ITransportStatusItem) it.next();

            el = document.createElement(XML_E_OBJECT);
            processEl.appendChild(el);

            el.setAttribute(XML_A_URL, item.getObjectUrl());
            el.setAttribute(XML_A_TYPE, item.getObjectType());

            // Item states 0 to 5 and 8 map to names, e.g. 8 gives "WARNING"; any other value such
            // as 6 throws IllegalStateException, and because the tree is written only at the end,
            // nothing reaches the stream then.
            switch (item.getState()) {
            case 0:
                objStateStr = "OK";
                break;
            case 1:
                objStateStr = "ERROR";
                break;
            case 2:
                objStateStr = "EXISTS_ALREADY";
                break;
            case 3:
                objStateStr = "NO_PERMISSION";
                break;
            case 4:
                objStateStr = "NOT_FOUND";
                break;
            case 5:
                objStateStr = "NOT_TRANSPORTABLE";
                break;
            case 8:
                objStateStr = "WARNING";
                break;
            default:
                throw new IllegalStateException(
                    "toXml(): illegal transport item state: " + item.getState());
            }
            el.setAttribute(XML_A_STATE, objStateStr);

            // Item times are formatted without a null check, unlike the process end time.
            el.setAttribute(XML_A_STARTTIME,
                            formatToXsdDateTime(item.getStartTime()));
            el.setAttribute(XML_A_ENDTIME,
                            formatToXsdDateTime(item.getEndTime()));

            // messages are only written for items not in the OK state
            if (item.getState() != 0) {
                // Message goes to ShortMessage and error details to LongMessage, each only when
                // not null.
                if (item.getMessage() != null) {
                    msgEl = document.createElement(XML_E_SHORTMSG);
                    el.appendChild(msgEl); 
                    msgData = document.createCDATASection(item.getMessage());
                    msgEl.appendChild(msgData);                     
                }
                if (item.getErrorDetails() != null) {
                    msgEl = document.createElement(XML_E_LONGMSG);
                    el.appendChild(msgEl);
                    msgData = document.createCDATASection(item.getErrorDetails());
                    msgEl.appendChild(msgData);                                         
                }
            }
        }
        
        // Without a stylesheet the transformer copies the DOM as it is, so only the output
        // properties below shape the text.
        Transformer transformer = transformerFactory.newTransformer();

        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
        
        DOMSource domSource = new DOMSource(document);
        StreamResult streamResult = new StreamResult(os);

        // Serializing happens only here, after the whole tree has been built.
        transformer.transform(domSource, streamResult);
    }

    //**** private static method ******************************************************************

    /**
     * A private helper method that can be used to format dates in an XSD date format string, e.g.
     * "2001-10-26T21:32:52.000+02:00". The "Z" literal for indicating UTC is not supported, and all
     * date/times are formatted with the current time zone offset.
     * 
     * @param aDate Date
     * @return String
     */
    private static synchronized String formatToXsdDateTime(Date aDate) {
        // Builds date, 'T', time and then a numeric offset of the default time zone at that
        // instant.
        StringBuilder sb = new StringBuilder(30);
        // The shared SimpleDateFormat instances are not thread-safe, so this method is
        // synchronized to keep concurrent calls from different threads apart.
        sb.append(XSD_DATE_FORMAT.format(aDate));
        sb.append("T");
        sb.append(XSD_TIME_FORMAT.format(aDate));

        // The calendar splits the date into local fields so that getOffset can include daylight
        // saving for that day; the last argument is milliseconds into the local day.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(aDate);
        TimeZone tz = TimeZone.getDefault();
        int offsetMillis = tz.getOffset(calendar.get(Calendar.ERA),
                                        calendar.get(Calendar.YEAR),
                                        calendar.get(Calendar.MONTH),
                                        calendar.get(Calendar.DAY_OF_MONTH),
                                        calendar.get(Calendar.DAY_OF_WEEK),
                                        calendar.get(Calendar.HOUR_OF_DAY) *
                                        3600000 +
                                        calendar.get(Calendar.MINUTE) *
                                        60000 +
                                        calendar.get(Calendar.SECOND) * 1000 +
                                        calendar.get(Calendar.MILLISECOND));

        // Integer division truncates toward zero and the minutes are taken as absolute: an offset
        // of +7,200,000 ms gives "+02:00", and -12,600,000 ms gives hours -3 and minutes
        // abs(-1,800,000) / 60000 = 30, so "-03:30".
        int offsetHours = offsetMillis / 3600000;
        int offsetMinutes = Math.abs(offsetMillis % 3600000) / 60000;
        sb.append(XSD_TZ_HOURS_NUMBERFORMAT.format(offsetHours));
        sb.append(":");
        sb.append(XSD_TZ_MINUTES_NUMBERFORMAT.format(offsetMinutes));

        return sb.toString();
    }

    //**** constants ******************************************************************************

    // XML constants

    public static final String XML_E_TRANSPORTREPORT = "TransportReport",
        XML_E_PROCESS = "Process",
        XML_E_SHORTMSG = "ShortMessage",
        XML_E_LONGMSG = "LongMessage",
        XML_E_OBJECT = "Object",
        XML_A_ID = "id",
        XML_A_TYPE = "type",
        XML_A_STATE = "state",
        XML_A_USER = "user",
        XML_A_STARTTIME = "startTime",
        XML_A_ENDTIME = "endTime",
        XML_A_TOTALOBJ = "totalObjects",
        XML_A_PROCESSEDOBJ = "processedObjects",
        XML_A_ERROROBJ = "errorObjects",
        XML_A_WARNINGOBJ = "warningObjects",
        XML_A_FILE = "file",
        XML_A_PACKAGEURL = "packageUrl",
        XML_A_URL = "url",
        XML_A_VERSION = "version",
        XML_VERSION_1_0 ="1.0",
        XML_CURRENT_VERSION = XML_VERSION_1_0;

    // XSD date/time formatting constants

    /* The date part and the time part (with milliseconds) of an XSD date/time string. The 'T'
     * separator and the time zone offset are appended by formatToXsdDateTime().
     */
    public static final DateFormat XSD_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    
    /**
     * HH is the 24-hour clock and SSS the milliseconds, so 9:05:07 and 42 ms in the evening prints
     * "21:05:07.042".
     */
    public static final DateFormat XSD_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
    
    /**
     * The positive and negative patterns put an explicit sign before two digits: 2 prints "+02"
     * and -3 prints "-03".
     */
    private static final NumberFormat XSD_TZ_HOURS_NUMBERFORMAT = new DecimalFormat("+00;-00");

    /**
     * Pads to two digits, so 5 prints "05".
     */
    private static final NumberFormat XSD_TZ_MINUTES_NUMBERFORMAT = new DecimalFormat("00");

}
