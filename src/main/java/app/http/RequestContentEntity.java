/*
 * Wraps StreamingContent as an Apache entity whose body is written directly to the output stream
 * instead of being read from an InputStream. Because the entity is not repeatable, its body can be
 * sent only once. The stored length, negative for unknown, is reported unchanged.
 */
package app.http;

import com.google.api.client.util.Preconditions;
import com.google.api.client.util.StreamingContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

final class RequestContentEntity extends AbstractHttpEntity {

    /** Content length potentially less than 0 to indicate "unknown". */
    private final long contentLength;

    /** Streaming content. */
    private final StreamingContent content;

    RequestContentEntity(long contentLength, StreamingContent content) {
      this.contentLength = contentLength;
      this.content = Preconditions.checkNotNull(content);
    }

    @Override
    public boolean isRepeatable() {
      return false;
    }

    @Override
    public boolean isStreaming() {
      return true;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
      // A zero length skips the write entirely, so content is never asked to produce an empty
      // body.
      if (contentLength != 0) {
        content.writeTo(out);
      }
    }

    @Override
    public InputStream getContent() {
      // Only writeTo can supply the body; callers asking for a stream get
      // UnsupportedOperationException.
      throw new UnsupportedOperationException();
    }

    @Override
    public long getContentLength() {
      return contentLength;
    }
  }
