/*
 * Declares one generic method that runs an AsyncTask with typed arguments.
 */
package net.fenlalor.cloudapp.zxing.common.executor;

import android.os.AsyncTask;

public interface AsyncTaskExecInterface {
  <T> void execute(AsyncTask<T, ?, ?> task, T... args);
}
