/*
 * Publishes a zip file or a folder as a new application version through a JSON-RPC style multipart
 * POST. execute checks the file and zips a folder into a temporary archive. It wraps the id and
 * name in an RpcParams envelope, signs it with HMAC-SHA256 keyed by the secret, and sends the
 * envelope together with the archive. The JSON reply is checked for an "error" object, and the
 * HTTP client and temporary zip are released before that error is raised. On success the new
 * version id is logged. Failures are rethrown through BasicException.raise.
 */
package com.sencha.command.space;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.BaseSenchaCommand;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.ZipUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

@Doc("Create a new application version in Sencha Web Application Manager.")
public class VersionCreateCommand extends BaseSenchaCommand {

    //------------------------------------------------- PUBLIC

    public String getFile() {
        return _file;
    }

    @Required
    @Doc("Path to a zip file or folder to publish as a new application version.")
    public void setFile(String file) {
        _file = file;
    }

    public String getApiKey() {
        return _apiKey;
    }

    @Required
    @Doc("The API key used to communicate with the Sencha Web Application Manager server.")
    public void setApiKey(String apiKey) {
        _apiKey = apiKey;
    }

    public String getSecret() {
        return _secret;
    }

    @Required
    @Doc("The shared secred used to encrypt traffic to the Sencha Web Application Manager server.")
    public void setSecret(String secret) {
        _secret = secret;
    }

    public String getHost() {
        return _host;
    }

    @Doc("The host URL for the Sencha Web Application Manager server.")
    public void setHost(String host) {
        _host = host;
    }

    public String getId() {
        return _id;
    }

    @Required
    @Doc("The id of the Sencha Web Application Manager application.")
    public void setId(String id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    @Required
    @Doc("The name of the version to create.")
    public void setName(String name) {
        _name = name;
    }

    public void execute() {
        try {
            // A missing path fails at once, with the path in the message. A null or empty file
            // value skips this check.
            if (!StringUtil.isNullOrEmpty(_file) && (!PathUtil.exists(_file))) {
                throw new ExState("File not found: {0}", _file).raise();
            }
            
            File theFile = new File(getFile());
            File zipFile = null;
            // A folder is zipped into a temporary file so it is uploaded as one archive.
            // deleteOnExit is a fallback, since the normal path deletes the zip after the
            // response.
            if (theFile.isDirectory())
            {
                zipFile = FileUtil.createTmpFile("swam.version.create");
                ZipUtil.zip(zipFile, theFile);
                theFile = zipFile;
                FileUtil.deleteOnExit(zipFile);
            }
            
            String service = "version";
            String method = "create";

            
            Date date = new Date();
            
            // This one formatted UTC string goes into both the Date header and the signed text, so
            // the two always carry the same value.
            final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
            
            SimpleDateFormat sdf = new SimpleDateFormat(ISO_FORMAT);
            TimeZone utc = TimeZone.getTimeZone("UTC");
            sdf.setTimeZone(utc);
            
            String dateStr = sdf.format(date);
            

            HttpClient httpclient = HttpClients.createDefault();
            HttpPost httppost = new HttpPost(getHost());
            
            httppost.addHeader("Date", dateStr);

            RpcParams params = new RpcParams();
            VersionCreateParams apiParams = new VersionCreateParams();

            apiParams.id = getId();
            apiParams.name = getName();
            
            params.auth =  getApiKey();
            params.service = service;
            params.method = method;
            params.params = apiParams;
            
            // The request is signed with an HMAC over key, service, method, params and date
            String hashInput = StringUtil.formatString("%s|%s|%s|%s|%s", getApiKey(), service , method , JsonUtil.toJson(apiParams), dateStr);

            // The signed text has the form "<key>|version|create|<params JSON>|<date>", built from
            // the same apiParams later sent in the envelope. The secret's bytes key the
            // HMAC-SHA256, and the Base64 digest becomes the signature. getBytes without a charset
            // uses the platform default encoding for both the secret and the text.
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(getSecret().getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            params.signature = Base64.encodeBase64String(sha256_HMAC.doFinal(hashInput.getBytes()));
            
            // The request has two parts: "jsonrpc" carries the signed envelope as UTF-8 JSON, and
            // "my_file" carries the archive as application/zip under its own file name.
            HttpEntity multiPartEntity = MultipartEntityBuilder.create()
                            .addPart("jsonrpc", new StringBody(
                                            JsonUtil.toJson(params), ContentType
                                                            .create("application/json", "UTF-8")))
                            .addBinaryBody("my_file", theFile,
                                            ContentType.create("application/zip"), theFile.getName())
                            .build();
            
            

            httppost.setEntity(multiPartEntity);

            _logger.debug("Executing request " + httppost.getRequestLine());
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity resEntity = response.getEntity();
            // The whole body is read into a string before the entity is consumed, so it can still
            // be logged and parsed afterwards.
            String jsonData = EntityUtils.toString(resEntity);

            _logger.debug("Response code: {}", response.getStatusLine());
            if (resEntity != null) {
                _logger.debug("Response : {}", jsonData );
            }
            if (resEntity != null) {
                resEntity.consumeContent();
            }

            String throwError = null;
            Map<String, Object> result = (Map<String, Object>)JsonUtil.fromJson(jsonData, Map.class);
            // An "error" object in the reply becomes a message built from its code, error and
            // message fields. The message is logged at once and held until cleanup is done.
            if (result.containsKey("error")) {
                Map<String, Object> error = (Map<String, Object>)result.get("error");
                throwError = StringUtil.formatString("Sencha Web Application Manager returned error %s => %s : %s", 
                                error.get("code"), error.get("error"), error.get("message"));
                _logger.error(throwError);
            }

            // The client is shut down and the temporary zip deleted before the held error is
            // thrown, so a server-reported error still releases both.
            httpclient.getConnectionManager().shutdown();
            
            if (zipFile != null) {
                FileUtil.delete(zipFile);
            }
            
            if (throwError != null) {
                throw new ExState(throwError);
            }
            
            // On success the "result" object holds the new version's id, which is only logged.
            Map<String, Object> subResult = (Map<String, Object>)result.get("result");
            _logger.info("Successfully published {} as version {} to {}", getFile(), subResult.get("id") , getHost());
        } catch (Exception ex) {
            // Every exception raised in the body, whether HTTP, crypto, JSON or state, leaves
            // through BasicException.raise.
            throw BasicException.raise(ex);
        }
    }
    
    /**
     * Empty base type, used as the declared type of RpcParams.params.
     */
    private class BaseApiParams
    {
    }

    /**
     * Parameters of the version create call. They are serialized by JsonUtil both into the signed
     * text and into the envelope.
     */
    private class VersionCreateParams extends BaseApiParams
    {
        private String id;
        private String name;
        private String pathToArchive = null;
    }
    
    /**
     * Envelope sent as the "jsonrpc" part: a fixed request id of 1, the API key as auth, the
     * service and method names, the call parameters and the Base64 signature.
     */
    private class RpcParams
    {
        public int id = 1
                        ;
        public String auth;
        public String service;
        public String method;
        public BaseApiParams params;
        public String signature;
    }
    
    //------------------------------------------------- PRIVATE
    
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    /**
     * Path from the file switch; it may name a zip file or a folder.
     */
    private String _file;
    /**
     * The API key used to communicate with the Sencha Web Application Manager server.
     */
    private String _apiKey;
    /**
     * The shared secret used to sign requests to the Sencha Web Application Manager server.
     */
    private String _secret;
    /**
     * The host URL for the Sencha Web Application Manager server.
     */
    private String _host = "https://api.appmanager.example/json.rpc";
    /**
     * The id of the Sencha Web Application Manager application
     */
    private String _id;
    /**
     * The name of the version to create.
     */
    private String _name;
}
