/*
 * Exposes an Apache HttpResponse through the LowLevelHttpResponse getters. Status fields come from
 * the status line, and body data and its metadata come from the entity. Headers come from an array
 * snapshot taken at construction. Each getter handles a missing entity or status line by returning
 * null, -1 or 0 instead of throwing. disconnect aborts the originating request.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;

import com.google.api.client.http.LowLevelHttpResponse;

/**
 * Adapts an Apache response to LowLevelHttpResponse. Headers are indexed from 0 to
 * getHeaderCount()-1.
 */
final class ApacheHttpResponse extends LowLevelHttpResponse {

    /**
     * Original request, used to call {@link HttpRequestBase#abort()} on disconnect.
     */
    private final HttpRequestBase request;

    /**
     * The entity is looked up again on every getter call rather than cached.
     */
    private final HttpResponse response;

    /**
     * Taken once in the constructor, so headers added to the response later are not seen by the
     * index-based getters.
     */
    private final org.apache.http.Header[] headers;

    ApacheHttpResponse(HttpRequestBase request, HttpResponse response) {
      this.request = request;
      this.response = response;
      this.headers = response.getAllHeaders();
    }

    @Override
    public InputStream getContent() throws IOException {
      HttpEntity entity = response.getEntity();
      // A response without an entity has no body, so null is returned rather than an empty stream.
      return entity == null ? null : entity.getContent();
    }

    @Override
    public String getContentEncoding() {
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        org.apache.http.Header contentEncoding = entity.getContentEncoding();
        if (contentEncoding != null) {
          return contentEncoding.getValue();
        }
      }
      return null;
    }

    @Override
    public long getContentLength() {
      HttpEntity entity = response.getEntity();
      // -1 reports an unknown length, both when there is no entity and when the entity itself
      // reports -1.
      return entity == null ? -1 : entity.getContentLength();
    }

    @Override
    public String getContentType() {
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        org.apache.http.Header contentType = entity.getContentType();
        if (contentType != null) {
          return contentType.getValue();
        }
      }
      return null;
    }

    @Override
    public String getReasonPhrase() {
      StatusLine statusLine = response.getStatusLine();
      return statusLine == null ? null : statusLine.getReasonPhrase();
    }

    @Override
    public int getStatusCode() {
      StatusLine statusLine = response.getStatusLine();
      // 0 stands in for a missing status line, since 0 is not a valid HTTP status code.
      return statusLine == null ? 0 : statusLine.getStatusCode();
    }

    @Override
    public String getStatusLine() {
      StatusLine statusLine = response.getStatusLine();
      // For example, a status line of version HTTP/1.1, code 200 and phrase OK becomes "HTTP/1.1
      // 200 OK".
      return statusLine == null ? null : statusLine.toString();
    }

    @Override
    public void disconnect() {
      request.abort();
    }

    @Override
    public int getHeaderCount() {
      return headers.length;
    }

    @Override
    public String getHeaderName(int index) {
      // index is not bounds-checked. A value outside 0 to getHeaderCount()-1 throws
      // ArrayIndexOutOfBoundsException.
      return headers[index].getName();
    }

    @Override
    public String getHeaderValue(int index) {
      return headers[index].getValue();
    }
  }
