/*
 * Sends JSON requests over HttpURLConnection to paths resolved against one fixed base URL, and
 * parses the replies back into Java objects. Every public post, put, delete and get overload hands
 * its arguments to the matching private do-method. That method turns the request into a body
 * string and calls the static getResponse. It then decodes the reply bytes with
 * StringUtil.fromBytes and parses them with JsonUtil into the requested type. getResponse adds the
 * query string, opens the connection, writes any body and either returns the reply bytes or
 * streams them into a caller's output. The only instance state is the base URL, which is set once
 * in the constructor.
 */
package com.sencha.util.http;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.JsonUtil;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.URLUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;

public class JsonHttpClient {

  private static final Logger _logger = SenchaLogManager.getLogger();
  /**
   * Base that each call's path is resolved against through URLUtil.absolutize; the field is final
   * and no method changes it.
   */
  private final URL _url;

  public JsonHttpClient(URL serverURL) {
    _url = serverURL;
  }

  public <T> T post(String path, Class<T> type) {
    return doPost(path, null, null, type);
  }

  public <T> T post(String path, Object request, Class<T> type) {
    return doPost(path, null, request, type);
  }

  public <T> T post(String path, Map<String, Object> params, Class<T> type) {
    return doPost(path, params, null, type);
  }

  public <T> T post(String path, Map<String, Object> params, Object request, Class<T> type) {
    return doPost(path, params, request, type);
  }

  /**
   * The void overloads still parse the reply as Object.class; they only discard the result.
   */
  public void post(String path, Map<String, Object> params) {
    doPost(path, params, null, Object.class);
  }

  public void post(String path, Object request) {
    doPost(path, null, request, Object.class);
  }

  public void post(String path, Map<String, Object> params, Object request) {
    doPost(path, params, request, Object.class);
  }

  /**
   * A String request is sent as-is, a byte[] is decoded to text and anything else goes through
   * toJson. A null request becomes a null body, so getResponse sends no body at all.
   */
  private <T> T doPost(String path, Map<String, Object> params, Object request, Class<T> type) {
    String dataStr;
    if (request instanceof String) {
      dataStr = (String) request;
    } else if (request instanceof byte[]) {
      // new String(byte[]) decodes with the platform default charset.
      dataStr = new String((byte[]) request); //TODO blob support?
    } else {
      dataStr = toJson(request);
    }

    // The five-argument getResponse sets both Content-Type and Accept to application/json.
    byte[] bytes = getResponse(_url, path, "POST", params, dataStr);
    String in = StringUtil.fromBytes(bytes);

    return fromJson(in, type);
  }

  public <T> T put(String path, Class<T> type) {
    return doPut(path, null, null, type);
  }

  public <T> T put(String path, Object request, Class<T> type) {
    return doPut(path, null, request, type);
  }

  public <T> T put(String path, Map<String, Object> params, Class<T> type) {
    return doPut(path, params, null, type);
  }

  public <T> T put(String path, Map<String, Object> params, Object request, Class<T> type) {
    return doPut(path, params, request, type);
  }

  public void put(String path, Map<String, Object> params) {
    doPut(path, params, null, Object.class);
  }

  public void put(String path, Object request) {
    doPut(path, null, request, Object.class);
  }

  public void put(String path, Map<String, Object> params, Object request) {
    doPut(path, params, request, Object.class);
  }

  /**
   * Same body selection and reply parsing as doPost; only the method string differs.
   */
  private <T> T doPut(String path, Map<String, Object> params, Object request, Class<T> type) {
    String dataStr;
    if (request instanceof String) {
      dataStr = (String) request;
    } else if (request instanceof byte[]) {
      dataStr = new String((byte[]) request); //TODO blob support?
    } else {
      dataStr = toJson(request);
    }

    byte[] bytes = getResponse(_url, path, "PUT", params, dataStr);
    String in = StringUtil.fromBytes(bytes);

    return fromJson(in, type);
  }

  public <T> T delete(String path, Class<T> type) {
    return doDelete(path, null, null, type);
  }

  public <T> T delete(String path, Object request, Class<T> type) {
    return doDelete(path, null, request, type);
  }

  public <T> T delete(String path, Map<String, Object> params, Class<T> type) {
    return doDelete(path, params, null, type);
  }

  public <T> T delete(String path, Map<String, Object> params, Object request, Class<T> type) {
    return doDelete(path, params, request, type);
  }

  public void delete(String path, Map<String, Object> params) {
    doDelete(path, params, null, Object.class);
  }

  public void delete(String path, Object request) {
    doDelete(path, null, request, Object.class);
  }

  public void delete(String path, Map<String, Object> params, Object request) {
    doDelete(path, params, request, Object.class);
  }

  /**
   * Same steps as doPost, sent with the DELETE method.
   */
  private <T> T doDelete(String path, Map<String, Object> params, Object request, Class<T> type) {
    String dataStr;
    if (request instanceof String) {
      dataStr = (String) request;
    } else if (request instanceof byte[]) {
      dataStr = new String((byte[]) request); //TODO blob support?
    } else {
      dataStr = toJson(request);
    }

    byte[] bytes = getResponse(_url, path, "DELETE", params, dataStr);
    String in = StringUtil.fromBytes(bytes);

    return fromJson(in, type);
  }

  public <T> T get(String path, Class<T> type) {
    return doGet(path, null, null, type);
  }

  public <T> T get(String path, Type type) {
    return doGet(path, null, null, type);
  }

  public <T> T get(String path, Map<String, Object> params, Class<T> type) {
    return doGet(path, params, null, type);
  }

  public <T> T get(String path, Map<String, Object> params, Type type) {
    return doGet(path, params, null, type);
  }

  public <T> T get(String path, Object request, Class<T> type) {
    return doGet(path, null, request, type);
  }

  public <T> T get(String path, Object request, Type type) {
    return doGet(path, null, request, type);
  }

  public void get(String path, Map<String, Object> params) {
    doGet(path, params, null, Object.class);
  }

  public void get(String path, Object request) {
    doGet(path, null, request, Object.class);
  }

  public void get(String path, Map<String, Object> params, Object request) {
    doGet(path, params, request, Object.class);
  }

  /**
   * Unlike the other do-methods, this one passes every request through toJson, so a String or
   * byte[] request gets no raw passthrough. When type is String.class the reply text is returned
   * without being parsed.
   */
  public <T> T doGet(String path, Map<String, Object> params, Object request, Class<T> type) {
    byte[] bytes = getResponse(_url, path, "GET", params, toJson(request));
    String in = StringUtil.fromBytes(bytes);

    if (type == String.class) {
      return (T) in;
    }
    return fromJson(in, type);
  }

  /**
   * Overload for a java.lang.reflect.Type, such as a parameterized List type. The String check is
   * an identity comparison against String.class.
   */
  public <T> T doGet(String path, Map<String, Object> params, Object request, Type type) {
    byte[] bytes = getResponse(_url, path, "GET", params, toJson(request));
    String in = StringUtil.fromBytes(bytes);

    if (type == String.class) {
      return (T) in;
    }
    return fromJson(in, type);
  }

  /**
   * Returning null for a null object is what lets getResponse skip writing a body.
   */
  public String toJson(Object obj) {
    if (obj == null) {
      return null;
    }
    return JsonUtil.toJson(obj);
  }

  public <T> T fromJson(String json, Class<T> type) {
    return JsonUtil.fromJson(json, type);
  }

  public <T> T fromJson(String json, Type type) {
    return JsonUtil.fromJson(json, type);
  }

  /**
   * Sends no Accept header and no body. The reply is copied straight into output, and both streams
   * are closed afterwards.
   */
  public void download(String path, OutputStream output) {
    getResponse(_url, path, "GET", null, null, null, null, null, output);
  }

  /**
   * Writes input as an application/octet-stream body with no Accept header and no Content-Length.
   * The reply is read into bytes and dropped.
   */
  public void upload(String path, InputStream input) {
    getResponse(_url, path, "GET", null, null, "application/octet-stream", null, input, null);
  }

  public <T> T upload(String path, InputStream input, Class<T> type) {
    return upload(path, null, input, type);
  }

  public <T> T upload(String path, Map<String, Object> params, InputStream input, Class<T> type) {
    byte[] bytes = getResponse(_url, path, "GET", params, null, "application/octet-stream", null, input, null);
    String in = StringUtil.fromBytes(bytes);

    return fromJson(in, type);
  }

  /**
   * No body is sent; only Accept is set to application/json.
   */
  public static byte[] getResponse(URL url, String path, String method, Map<String, Object> params) {
    return getResponse(url, path, method, params, null, null, "application/json", null, null);
  }

  public static byte[] getResponse(URL url, String path, String method, Map<String, Object> params, String data) {
    return getResponse(url, path, method, params, data, "application/json", "application/json", null, null);
  }

  public static byte[] getResponse(URL url, String path, String method, Map<String, Object> params, String data,
    String contentType, String accept, InputStream inStream, OutputStream outStream) {

    try {

      // The query is appended only when params is non-empty and URLUtil yields a non-empty string.
      // For example, path "items" with params {q=x} becomes "items?q=x" when the query built is
      // "q=x".
      if (params != null && !params.isEmpty()) {
        String query = URLUtil.buildQueryParameters(params);
        if (!StringUtil.isNullOrEmpty(query)) {
          path += "?" + query;
        }
      }
      URL fullUrl = URLUtil.absolutize(url, path);

      _logger.trace("sending {} to {}", method, fullUrl);

      HttpURLConnection connection = (HttpURLConnection) fullUrl.openConnection();

      connection.setRequestMethod(method);
      if (!StringUtil.isNullOrEmpty(accept)) {
        connection.setRequestProperty("Accept", accept);
      }

      String length = null;
      // A caller-supplied inStream takes precedence, and data is then ignored. Content-Length is
      // only known for a String body, where it is the string's character count.
      if (data != null && inStream == null) {
        length = StringUtil.formatString("%s", data.length());
        inStream = StringUtil.getInputStream(data);
      }

      connection.setDoInput(true);
      // Output is enabled only when there is a body. Closing both streams after the copy finishes
      // writing the request before the response code is read.
      if (inStream != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);

        if (length != null) {
          connection.setRequestProperty("Content-Length", length);
        }

        StreamUtil.copyAll(inStream, connection.getOutputStream(), StreamUtil.Close.BOTH);
      }

      // For a status of 400 or more, HttpURLConnection.getInputStream throws an IOException, which
      // the catch below converts.
      int responseCode = connection.getResponseCode();

      // The error stream is read and logged only when the status is above 400 and debug logging is
      // on.
      if (responseCode > 400 && _logger.isDebugEnabled()) {
        _logger.error("Error during get operation:\n{}", StreamUtil.readAll(connection.getErrorStream()));
      }

      // In streaming mode the method returns an empty array, not null, so callers can pass the
      // result to StringUtil.fromBytes without a null check.
      if (outStream != null) {
        StreamUtil.copyAll(connection.getInputStream(), outStream, StreamUtil.Close.BOTH);
        return new byte[0];
      }

      final byte[] response = StreamUtil.readAllData(connection.getInputStream());

      return response;

    } catch (Exception ex) {
      // Every exception, checked or not, leaves as the result of BasicException.raise.
      throw BasicException.raise(ex);
    }
  }
}
