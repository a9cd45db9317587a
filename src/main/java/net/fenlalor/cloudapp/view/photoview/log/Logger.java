/*
 * The level methods v, d, i, w and e each take a tag and a message, have an overload that adds a
 * throwable, and return an int.
 */
package net.fenlalor.cloudapp.view.photoview.log;

public interface Logger {
	// Android方式
	int v(String tag, String message);

	int v(String tag, String message, Throwable tr);

	int d(String tag, String message);

	int d(String tag, String message, Throwable tr);

	int i(String tag, String message);

	int i(String tag, String message, Throwable tr);

	int w(String tag, String message);

	int w(String tag, String message, Throwable tr);

	int e(String tag, String message);

	int e(String tag, String message, Throwable tr);
}
