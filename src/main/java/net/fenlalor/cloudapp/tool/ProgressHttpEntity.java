/*
 * Wraps another HTTP entity and reports the running total of bytes written after each write to the
 * output stream. The count starts fresh for each writeTo call, and the listener runs on the thread
 * doing the upload.
 */
package net.fenlalor.cloudapp.tool;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * 包装上传内容，写出时报告已发送的字节数。
 */
public class ProgressHttpEntity extends HttpEntityWrapper {

	public interface ProgressListener {
		void transferred(long cumulativeBytes);
	}

	private final ProgressListener listener;

	public ProgressHttpEntity(HttpEntity entity, ProgressListener listener) {
		super(entity);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// Wrapping the target stream counts bytes whatever write calls the wrapped entity makes.
		wrappedEntity.writeTo(new FilterOutputStream(out) {
			// A new counter is created for each writeTo, so writing the entity again starts from
			// zero.
			private long sent = 0;

			// Overridden so a block passes through in one call instead of the byte-by-byte loop
			// FilterOutputStream would use. Example: writes of 8192 and then 100 bytes report
			// 8192, then 8292.
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				sent += len;
				listener.transferred(sent);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				listener.transferred(++sent);
			}
		});
	}
}
