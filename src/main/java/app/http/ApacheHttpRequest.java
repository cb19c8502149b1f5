/*
 * Adapts an Apache HttpClient request to the LowLevelHttpRequest contract. Headers and timeouts
 * are written straight onto the wrapped request. execute then attaches any streaming content as an
 * entity and runs the request on the client. The result is wrapped in ApacheHttpResponse, which
 * keeps the request so it can abort it later. Because headers and timeouts live on the request
 * object, they must be set before execute to take effect.
 */
package app.http;

import com.google.api.client.util.Preconditions;

import java.io.IOException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;

final class ApacheHttpRequest extends LowLevelHttpRequest {

    /** Apache HTTP client. */
    private final HttpClient httpClient;

    /** Apache request. */
    private final HttpRequestBase request;

    /** @param httpClient Apache HTTP client
       * @param request Apache request */
    ApacheHttpRequest(HttpClient httpClient, HttpRequestBase request) {
      this.httpClient = httpClient;
      this.request = request;
    }

    @Override
    public LowLevelHttpResponse execute() throws IOException {
      // set up the request content
      if (getStreamingContent() != null) {
        // Only entity-enclosing requests, such as CustomMethodRequest, can carry a body. For any
        // other request checkArgument throws IllegalArgumentException, and the message names the
        // HTTP method.
        Preconditions.checkArgument(request instanceof HttpEntityEnclosingRequest,
            "Apache HTTP client does not support %s requests with content.",
            request.getRequestLine().getMethod());

        AbstractHttpEntity entity = new RequestContentEntity(getContentLength(), getStreamingContent());
        // Set content encoding and content type
        entity.setContentEncoding(getContentEncoding());
        entity.setContentType(getContentType());
        // unknown content length is sent chunked
        if (getContentLength() == -1) {
          entity.setChunked(true);
        }
        ((HttpEntityEnclosingRequest) request).setEntity(entity);
      }

      // execute
      return new ApacheHttpResponse(request, httpClient.execute(request));
    }

    @Override
    public void setTimeout(int connectTimeout, int readTimeout) throws IOException {
      HttpParams params = request.getParams();
      // connectTimeout is used twice: as the wait for a connection from the connection manager and
      // as the socket connect timeout. readTimeout becomes the socket read timeout.
      ConnManagerParams.setTimeout(params, connectTimeout);
      HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
      HttpConnectionParams.setSoTimeout(params, readTimeout);
    }

    @Override
    public void addHeader(String name, String value) {
      // addHeader appends, so adding the same name twice sends two headers rather than replacing
      // the first.
      request.addHeader(name, value);
    }
  }
