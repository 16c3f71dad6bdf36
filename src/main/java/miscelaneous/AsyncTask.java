package miscelaneous;

/**
 * The app's name for android.os.AsyncTask, used by the food list's picture downloads.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
