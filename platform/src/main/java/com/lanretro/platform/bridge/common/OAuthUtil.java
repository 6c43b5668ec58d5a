package com.lanretro.platform.bridge.common;

import com.lanretro.platform.bridge.tasks.BridgeConfigModule;
import com.lanretro.platform.common.db.DatabaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.common.OAuth2RefreshToken;
import org.springframework.security.oauth2.common.util.SerializationUtils;

/**
 * Process-wide holder for one access token, obtained by exchanging the refresh token stored in the
 * database with the local token endpoint and cached for up to an hour.
 */
public class OAuthUtil
{

    static final String CLIENT_ID = "CLIENT_ID";
    static final String CLIENT_SECRET = "CLIENT_SECRET";
    static final String REFRESH_TOKEN = "REFRESH_TOKEN";

    static final String HTTP_POST = "POST";

    static final String TOKEN = "TOKEN";

    /**
     * 60 * 60 * 1000 = 3,600,000 ms; a cached token older than this is replaced on the next call.
     */
    static final long TOKEN_EXPIRATION_MILLISECOND = 60 * 60 * 1000;

    static final int HTTP_OK = 200;

    private static Logger logger = LoggerFactory.getLogger(OAuthUtil.class.getName());

    private Map<String, String> oauth = new HashMap<>();
    private String cacheToken;

    private Date lastTokenGotDate;

    private static volatile OAuthUtil singleton;
    /**
     * Return the instance
     * @return
     */
    public static OAuthUtil getInstance()
    {
        // To prevent having to go through the synchronized block all the time
        // we check for the existence of the object first
        if ( singleton == null ) // This checks if an object has
        // been made to prevent the unwanted
        // synchronization
        {
            synchronized (OAuthUtil.class) // This creates a block
            // of code that cannot be
            // accessed by more than
            // one thread at a time
            {
                // Now that we know that more than one thread didn't
                // get through the first check, we will check again to
                // see if an object has been created
                if ( singleton == null )
                {
                    singleton = new OAuthUtil();
                }
            }
        }
        // If a singleton object has already been created, it will be
        // returned at this point.
        // Otherwise a new singleton object will be created and
        // returned
        return singleton;
    }

    /**
     * Get bridge access token; will either get a new one or get from the local cache
     * @return
     * @throws IOException
     * @throws SQLException
     */
    public synchronized String getBridgeAccessToken(boolean forcelyGetNewToken) throws IOException, SQLException
    {
        // The method is synchronized, so the cache fields are checked and replaced by one thread
        // at a time.
        Date currentDate = new Date();
        // On the first call there is no fetch time yet; a fixed 1970 date is used so the age check
        // below sees a very old token and fetches a new one.
        if (lastTokenGotDate == null){
            SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss");
            String dateInString = "01-01-1970 10:20:56";
            try {
               lastTokenGotDate =  sdf.parse(dateInString);
            }
           catch (Exception ex){
               logger.error(ex.getMessage());
           }
        }

        // A new token is fetched when forced, when the last fetch is more than an hour away, or
        // when the cache is blank. Math.abs also counts a clock moved back by more than an hour as
        // expired.
        if (forcelyGetNewToken || Math.abs(currentDate.getTime() - lastTokenGotDate.getTime())  > TOKEN_EXPIRATION_MILLISECOND || StringUtils.isBlank(cacheToken)) {
            logger.debug("getSepmBridgeAdminAccessToken(): getting a new one");
            oauth = getClientIdSecretRefreshToken();
            // An empty map means no matching database row; the cache is cleared and the fetch time
            // is left as it was, so the next call tries again.
            if (!oauth.isEmpty()) {
                cacheToken = getAccessToken(oauth.get(CLIENT_ID) , oauth.get(CLIENT_SECRET),  oauth.get(REFRESH_TOKEN));
                // The time is stamped even when the endpoint returned an empty token; the blank
                // check still forces a new fetch on the next call.
                lastTokenGotDate = new Date();
            } else {
                logger.error("OAuthUtil:getSepmBridgeAdminAccessToken() fail to get oauth from database");
                cacheToken = null;
            }
            logger.debug("OAuthUtil:getSepmBridgeAdminAccessToken() completed, got a new one");
        }
        if (StringUtils.isBlank(cacheToken)){
            logger.error("OAuthUtil:getSepmBridgeAdminAccessToken() cache token is null");
        }
        // May be null or empty; callers have to check before using it as a bearer token.
        return cacheToken;
    }


    /**
     * Get access token from SEPM
     * @param clientId
     * @param clientSecret
     * @param refreshToken
     * @return
     * @throws IOException
     */
    private String getAccessToken(String clientId, String clientSecret, String refreshToken) throws IOException{
        String uriFormat = "https://localhost:%s/sepm/oauth/token?grant_type=refresh_token&refresh_token=%s&client_id=%s&client_secret=%s";
        String adminAccessToken = "";
        // All three values are required; a blank one throws before any connection is opened.
        if ( StringUtils.isBlank(clientId) || StringUtils.isBlank(clientSecret) || StringUtils.isBlank(refreshToken)){
            throw new IllegalArgumentException("One or more arguments is missing");
        }
        String rmmPort = BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort();
        String uri = String.format(uriFormat, rmmPort, refreshToken, clientId, clientSecret) ;
        // the uri carries the client secret and refresh token, so only the port is logged
        logger.debug("OAuthUtil:getAccessToken rmm port : {}",rmmPort);
        // setup a https connection and get access token
        URL url = new URL(uri);
        HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection();
        // to ignore ssl error of the local host on this connection only.
        TlsUtil.ignoreSSLcertificate(httpsCon);
        // The parameters travel in the query string; no request body is written.
        httpsCon.setDoOutput(true);
        httpsCon.setRequestMethod(HTTP_POST);

        try {
            // Reading the response code sends the request.
            int responseCode = httpsCon.getResponseCode();
            if (responseCode == HTTP_OK)
            {
                // Create JSONObject and JSONTokener from the InputStream
                try (InputStream in = httpsCon.getInputStream()) {
                    JSONObject json = new JSONObject(new JSONTokener(in));
                    // Throws if access_token is missing, and ClassCastException if it is not a JSON
                    // string.
                    adminAccessToken = (String) json.get("access_token");
                }
            }  else {
                logger.error("OAuthUtil:getAccessToken response code : {}", responseCode);
                logger.error("OAuthUtil:getAccessToken - fail to get token");
            }
        } finally {
            httpsCon.disconnect();
        }

        // Empty string when the endpoint did not answer 200.
        return adminAccessToken;
    }

    /**
     * Get client ID and client secret from database; get refresh token from SEPM Token
     *
     * @return a map representation of OAuth, including client id, client secret and refresh token
     * @throws SQLException
     */
    private Map<String, String> getClientIdSecretRefreshToken() throws SQLException
    {
        final String BRIDGE_LOGIN = "bridge_v1_" + DatabaseHelper.getLocalSiteId(); // the OAuth app name has the form "<domain name>/bridge_v1_<site id>:web"
        String sepmDomainId = EnrollmentUtil.getEnrollmentInfo().getSepmDomainId();
        logger.debug("OAuthUtil>getClientIdSecretRefreshToken()>> domain id = "+ sepmDomainId);

        // single quotes are doubled so the values stay inside the SQL string literals
        String GET_DOMAIN_NAME_SQL = " select NAME FROM BASIC_METADATA where TYPE ='SemDomain' and DOMAIN_ID ='"+StringUtils.replace(sepmDomainId, "'", "''")+"'";
        // StringBuilder so the anonymous callback can fill it. If no row matches, it stays empty
        // and the app name below becomes "/bridge_v1_<site id>:web".
        final StringBuilder sepmDomainName = new StringBuilder();

        DatabaseHelper.executeQuery(GET_DOMAIN_NAME_SQL, new DatabaseHelper.SQLCallback() {
            @Override
            public void callback(Connection conn, ResultSet rset) throws SQLException {
                sepmDomainName.append(rset.getString("NAME"));
                logger.debug("OAuthUtil:getClientIdSecretRefreshToken- Name of Enrolled SEPM Domain :" + sepmDomainName.toString());
            }
        });

        // Client details are joined to the refresh token through the creating user and the domain.
        // The N prefix marks the app name as a Unicode literal; single quotes are doubled as in
        // the query above.
        String sql = "select OCD.CLIENT_ID, OCD.CLIENT_SECRET, ORT.TOKEN from OAUTH_CLIENT_DETAILS AS OCD, OAUTH_REFRESH_TOKEN AS ORT "+
                "  where OCD.APP_NAME = N'"+sepmDomainName.toString().replace("'", "''")+"/"+ BRIDGE_LOGIN+":web' " +
                "AND OCD.CREATED_BY = ORT.USER_ID  AND ORT.DOMAIN_ID =  '"+StringUtils.replace(sepmDomainId, "'", "''")+"'";

        // Filled by the callback; it stays empty when no row matches, which the caller treats as
        // failure. If several rows come back, later ones overwrite earlier ones.
        final Map<String, String> oauthMap = new HashMap<>();
        DatabaseHelper.executeQuery(sql, new DatabaseHelper.SQLCallback() {
            @Override
            public void callback(Connection conn, ResultSet rset) throws SQLException {
                // The TOKEN column holds a serialized OAuth2RefreshToken; it is deserialized to
                // read its value.
                OAuth2RefreshToken token = (OAuth2RefreshToken)SerializationUtils.deserialize(rset.getBytes("TOKEN"));
                String refreshTokenValue = token.getValue();

                oauthMap.put(CLIENT_ID , rset.getString("CLIENT_ID"));
                oauthMap.put(CLIENT_SECRET , rset.getString("CLIENT_SECRET"));
                oauthMap.put( REFRESH_TOKEN , refreshTokenValue);
            }
        });

        return oauthMap;
    }
}
