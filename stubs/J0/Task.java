// Stand-in for the on-device translation library's task type (that library is served by no registry
// here): the result of a call, complete when it is made; like the library's, each listener added
// runs later, on the main thread.
package J0;

import android.os.Handler;
import android.os.Looper;
import java.util.function.Consumer;

public final class Task<R> {
  private final R result;
  private final Exception error;

  private Task(R result, Exception error) {
    this.result = result;
    this.error = error;
  }

  public static <R> Task<R> succeeded(R result) {
    return new Task<>(result, null);
  }

  public static <R> Task<R> failed(Exception error) {
    return new Task<>(null, error);
  }

  /** Runs the listener with the result when the call succeeded. */
  public Task<R> g(Consumer<? super R> onSuccess) {
    if (error == null) post(() -> onSuccess.accept(result));
    return this;
  }

  /** Runs the listener with the error when the call failed. */
  public Task<R> e(Consumer<? super Exception> onFailure) {
    if (error != null) post(() -> onFailure.accept(error));
    return this;
  }

  /** Runs the listener with this task, whichever way the call ended. */
  public Task<R> c(Consumer<? super Task<R>> onComplete) {
    post(() -> onComplete.accept(this));
    return this;
  }

  private static void post(Runnable listener) {
    new Handler(Looper.getMainLooper()).post(listener);
  }
}
