/*
 * Wraps an Android AsyncTask by composition rather than by inheritance. Each instance owns one
 * InnerTask, which forwards its worker-thread and UI-thread callbacks back to the overridable
 * methods declared here. Control calls such as cancel, get, getStatus and isCancelled pass
 * straight through to that inner task. Because the inner task is created once per wrapper and
 * AsyncTask can run only once, a given instance can be started only once.
 */
package com.fenvinor.android.sdk.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.fenvinor.android.sdk.AppDavis;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 非同期処理の親クラス
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {

    /**
     * Created together with the wrapper and holding a reference back to it, so its callbacks reach
     * subclass overrides; it is never replaced, so execute and executeOnExecutor act on the same
     * single task.
     */
    private InnerTask<Params, Progress, Result> mTask = new InnerTask<Params, Progress, Result>(this);

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mTask.cancel(mayInterruptIfRunning);
    }

    /**
     * サポートされているOSのバージョンに合わせて処理を実行する。
     * @param params 処理のパラメータ
     * @return 非同期処理
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BaseAsyncTask<Params, Progress, Result> execute(Params... params) {
        // From API 11 on, the task runs on the SDK's shared AppDavis.ADVSFixedThreadPool rather
        // than the platform's default executor; older versions only offer the plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // APIレベル11以上
            mTask.executeOnExecutor(AppDavis.ADVSFixedThreadPool,
                    params);
        } else {
            // APIレベル11未満
            mTask.execute(params);
        }
        // Returns the wrapper, not the inner task, so callers can chain get or cancel on the same
        // object.
        return this;
    }

    /**
     * パラメータで指定されたExecutorで処理を実行する。
     * @param exec Executorオブジェクト
     * @param params 処理のパラメータ
     * @return 非同期処理
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BaseAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // Unlike execute there is no API-level branch here, so this path needs API 11 or later,
        // where AsyncTask.executeOnExecutor exists.
        mTask.executeOnExecutor(exec, params);
        return this;
    }

    public Result get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Blocks the calling thread until the result is ready or the timeout elapses, throwing
        // TimeoutException in the latter case.
        return mTask.get(timeout, unit);
    }

    public Result get()
            throws InterruptedException, ExecutionException {
        return mTask.get();
    }

    public AsyncTask.Status getStatus() {
        return mTask.getStatus();
    }

    public boolean isCancelled() {
        return mTask.isCancelled();
    }

    /**
     * Runs on the worker thread; its return value reaches onPostExecute on the UI thread, or
     * onCancelled(Result) if the task was cancelled.
     */
    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {}

    protected void onPostExecute(Result result) {}

    protected void onProgressUpdate(Progress... values) {}

    /**
     * Hands off to onCancelled(), as AsyncTask's own default does.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {}

    protected final void publishProgress(Progress... values) {
        // AsyncTask.publishProgress is protected and this class is not a subclass, so the call
        // goes through InnerTask.callPublishProgress.
        mTask.callPublishProgress(values);
    }

    /**
     * Declared static, so it reaches the wrapper only through mWrapper and carries no implicit
     * outer reference.
     */
    private static class InnerTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

        private BaseAsyncTask<Params, Progress, Result> mWrapper = null;

        InnerTask(BaseAsyncTask<Params, Progress, Result> wrapper) {
            mWrapper = wrapper;
        }

        @Override
        protected Result doInBackground(Params... params) {
            // Every override forwards unchanged to the wrapper's method of the same name, so all
            // behaviour lives in the BaseAsyncTask subclass.
            return mWrapper.doInBackground(params);
        }

        @Override
        protected void onPreExecute() {
            mWrapper.onPreExecute();
        }

        @Override
        protected void onPostExecute(Result result) {
            mWrapper.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            mWrapper.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(Result result) {
            mWrapper.onCancelled(result);
        }

        @Override
        protected void onCancelled() {
            mWrapper.onCancelled();
        }

        void callPublishProgress(Progress... values) {
            publishProgress(values);
        }
    }

}
