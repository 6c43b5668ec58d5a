package com.lanretro.platform.r3.util;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ServletContextAware;

/**
 * Give access to information that pertains to the application
 */
public class AppInfo implements ServletContextAware {
    
    // reference to a standard logging facility
    private static final Logger logger = LoggerFactory.getLogger(AppInfo.class);
    
    // the service servletContext
    private ServletContext servletContext = null;

    // the timestamp representing the start up time
    private final long startTime = System.currentTimeMillis();

    // cache the host name once it's retrieved
    private String hostName = null;

    // cache the application version once retrieved
    private String version = null;
    
    //service instance id this ip belongs to.
    private String serviceInstanceID;

    //siteId the service instance resides at.
    private String siteId;
    
    /**
     * Both values are stored as given and reported unchanged by toJSONObject under the keys
     * "instanceid" and "siteId".
     */
    public AppInfo(final String serviceInstanceID, final String site) {
        this.serviceInstanceID = serviceInstanceID;
        this.siteId = site;
    }
    /**
     * Returns GMT in form: <pre>yyyy-MM-dd'T'HH:mm:ss.SSS'Z'</pre>
     * @return String with current time stamp.
     */
    public String getTime() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // this method may be called concurrently.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Without this the JVM default zone would be used, while the pattern still prints a
        // literal 'Z'.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    /**
     * Returns the amount of time passed since the application instance was instantiated
     * in the format: <pre>DD:HH:MM:SS</pre>
     * @return String with formatted uptime.
     */
    public String getUptime() {
        return formatMillis(System.currentTimeMillis() - startTime);
    }

    /**
     * Example: 90061000 ms is 90061 s, which gives "01:01:01:01" (1 day, 1 hour, 1 minute, 1
     * second). Sub-second remainders are dropped, and days never wrap, so the first field widens
     * past 99.
     */
    private String formatMillis(long millis) {
        millis /= 1000;

        long secs = millis % 60;
        millis /= 60;

        long mins = millis % 60;
        millis /= 60;

        long hours = millis % 24;
        millis /= 24;

        long days = millis;

        return String.format("%02d:%02d:%02d:%02d", days, hours, mins, secs);
    }

    /**
     * Stores host name, so we don't need to recalculate the value every time this method is called.
     * @return String with host name
     */
    public String getHostName() {
        // Once set, even to "" after a failed lookup, getLocalHost is never called again.
        if (this.hostName == null) {
            try {
                InetAddress addr = InetAddress.getLocalHost();
                this.hostName = addr.getHostName();
            } catch (UnknownHostException ex) {
                logger.warn("unable to get host name", ex);
                this.hostName = "";
            }
        }
        return this.hostName;
    }


    /**
     * Attempts to read the servlet implementation version set on the manifest.mf file.
     * This works if the version is available within the manifest.mf file that is located in the
     * servlet context and the servlet has been packaged using Maven.
     * @return the implementation version string (Maven sets it to the project version) 
     * or an empty string in case it can't be found
     */
    public String getVersion() {
        // Every outcome leaves version non-null, so the manifest is read at most once. Callers get
        // "" rather than null when no version can be found.
        try {
            if (version == null) {
                if (getServletContext() == null) {
                    // No context set, nothing we can do
                    this.version = "";
                    logger.warn("unable to get servlet version, servlet context not set");
                } else {
                    // The path is resolved inside the web application, not on the classpath.
                    URL url = getServletContext().getResource("/META-INF/MANIFEST.MF");
                    if (url == null) {
                       // No manifest.mf file, nothing we can do
                        this.version = "";
                        logger.warn("unable get servlet version, missing manifest.mf");
                    } else {
                       try (InputStream in = url.openStream()) {
                           Manifest manifest = new Manifest(in);
                           this.version = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                       }
                       // Check if we were able to find a version
                       if (version == null) {
                           this.version = "";
                           logger.warn("unable to find servlet version in manifest.mf (normal for non-Maven build)");
                       }
                       
                    }
                }
            }
        } catch (Exception ex) {
            logger.warn("unable to get servlet version", ex);
            this.version = "";
        }
        return this.version;
    }

    /**
     * Returns a JSONObject with name/value pairs representing application instance information
     * @return JSONObject with application instance information
     * @throws JSONException When a problem occurs while populating 
     * the JSONObject with application instance info
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject retVal = new JSONObject();
        retVal
            .put("time", this.getTime())
            .put("uptime", this.getUptime())
            .put("host", this.getHostName())
            .put("version", this.getVersion())
            .put("instanceid", this.serviceInstanceID)
            .put("siteId",this.siteId);

        return retVal;
    }

    /**
     * Set the servlet context in order to access information that is associated with a servlet
     * @param servletContext the servlet context in which this bean is running
     */
    @Override
    public void setServletContext(ServletContext servletContext) {
        // If getVersion runs before Spring calls this, it caches "" and will not try the manifest
        // again.
        this.servletContext = servletContext;
    }
    
    
    public ServletContext getServletContext() {
        return this.servletContext;
    }

}
