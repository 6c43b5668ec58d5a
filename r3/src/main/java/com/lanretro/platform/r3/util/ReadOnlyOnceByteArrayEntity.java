package com.lanretro.platform.r3.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Byte array entity whose content can be written out only once; afterwards it is considered consumed.
 * Note that writeTo throws if the content was already consumed.
 */
public class ReadOnlyOnceByteArrayEntity implements HttpEntity {

  private byte[] content;

  private class CloseableByteArrayInputStream extends ByteArrayInputStream {

    CloseableByteArrayInputStream(byte[] buf) {
      super(buf);
    }

    @Override
    public void close() throws IOException {
      // Drops this stream's reference to the byte array, so it no longer keeps the content
      // reachable once the stream is closed.
      super.buf = null;
    }
  }

  public ReadOnlyOnceByteArrayEntity(byte[] content) {
    this.content = content;
  }


  /**
   * Not supported
   */
  @Override
  public boolean isRepeatable() {
    return false;
  }

  @Override
  public boolean isChunked() {
    return false;
  }


  @Override
  public long getContentLength() {
    if (content != null) {
      return content.length;
    } else {
      // After consumption the length is reported as -1, meaning unknown.
      return -1;
    }
  }

  @Override
  public Header getContentType() {
    return null;
  }

  @Override
  public Header getContentEncoding() {
    return null;
  }

  @Override
  public InputStream getContent() throws IOException, UnsupportedOperationException {
    if(content == null) {
      throw new IOException("ReadOnlyOnceByteArrayEntity already consumed");
    }
    // closing of underlying ByteArrayInputStream does nothing, therefore custom class was introduced
    return new CloseableByteArrayInputStream(content);
  }

  public byte[] getByteContent() {
    // Returns the held array itself, or null once the content has been consumed.
    return content;
  }

  /**
   * Upon writing all the contents of {@link #getContent()} into output stream the buffer contents are lost
   * @throws [IOException] if the content was already consumed
   */
  @Override
  public void writeTo(OutputStream outstream) throws IOException {
    if (this.content == null) {
      throw new IOException("ReadOnlyOnceByteArrayEntity already consumed");
    }

    outstream.write(content, 0, content.length);
    outstream.flush();
    // Cleared only after the write and flush succeed, so a failed write leaves the content in
    // place for another attempt.
    this.content = null;
  }

  @Override
  public boolean isStreaming() {
    return false;
  }

  @Override
  public void consumeContent() throws IOException {
    this.content = null;
  }
}
