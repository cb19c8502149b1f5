/*
 * Sends any HTTP method name, including ones Apache has no class for, as a request that may carry
 * a body, by returning the stored name from getMethod.
 */
package app.http;

import com.google.api.client.util.Preconditions;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

final class CustomMethodRequest extends HttpEntityEnclosingRequestBase {

    /** HTTP method. */
    private final String method;

    /**
     * @param method HTTP method
     * @param url request URL
     */
    public CustomMethodRequest(String method, String url) {
      // A null method throws NullPointerException, and a malformed url makes URI.create throw
      // IllegalArgumentException.
      this.method = Preconditions.checkNotNull(method);
      setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
      return method;
    }
  }
