/*
 * Runs listener.onRequest on an AsyncTask background thread, tagged with this request's type, and
 * reports back on the UI thread through progress updates. doInBackground optionally checks the
 * network, calls onRequest, and publishes a code with either the result or an error message.
 * onProgressUpdate dispatches that code to the listener, and onPostExecute clears the task. busy
 * and task together stop a second start while a request is in flight, and cancel clears both.
 */
package com.telvolin.mtsonline.network;

import android.content.Context;
import android.os.AsyncTask;

import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.NetworkUtil;

public class AsyncRequest {

    private int type;
    private Context context;

    private RequestListener listener;

    /**
     * Progress codes: succeeded sends the result to onSuccess, failed sends the error message to
     * onRequestError, noNetwork reports no network through onNoNetwork.
     */
    private final int failed = 1;
    private final int succeeded = 2;
    private final int noNetwork = 3;

    private RequestTask task;

    private boolean busy = false;

    /**
     * Read by the background thread when it begins. Set it to false to skip the network check and
     * go straight to onRequest.
     */
    public boolean checkNetwork = true;

    /**
     * Starts with a single argument, the boxed Integer 0. It returns true even when a request is
     * already running, because start then does nothing.
     */
    public boolean tryExecute() {
        try {
            this.start(0);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Does nothing while a request is busy or a task reference remains, yet still returns true.
     * Starting the task can only fail unchecked, so callers need no try block.
     */
    public boolean start(Object... params) {
        boolean flag = true;
        RuntimeException ex = null;
        try {
            if (!isRunning()) {
                busy = true;

                // A new task is needed for each run because an AsyncTask can be executed only
                // once.
                task = new RequestTask();

                task.execute(params);
            }
        } catch (RuntimeException e) {
            ex = e;
            flag = false;
        } finally {
            if (ex != null)
                throw ex;
        }

        return flag;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * task is cleared only in onPostExecute or cancel. Clearing busy in onProgressUpdate therefore
     * does not by itself allow a restart.
     */
    public boolean isRunning() {
        return busy || task != null;
    }

    /**
     * Clears both flags so start can run again right away. A task cancelled this way gets
     * onCancelled instead of onPostExecute, which is why cancel must null task itself.
     */
    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }

        busy = false;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    class RequestTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {

            Object result;

            try {

                // This check sits in its own try, so a failure while detecting the network is only
                // logged and the request still proceeds.
                if (checkNetwork) {
                    // -100: no network available
                    if (NetworkUtil.getNetworkType(context) == -100) {
                        publishProgress(noNetwork, "没有网络,请设置网络");
                        return null;
                    }
                }

            } catch (Exception e) {
                FileLog.logException("BaseConnectionTask", e);
            }

            // Any exception from onRequest becomes a failed update carrying only its message,
            // which may be null. A null result is still published as a success, and nothing is
            // published once the task is cancelled.
            try {
                result = listener.onRequest(type, params);
                if (!isCancelled()) {
                    publishProgress(succeeded, result);
                }
            } catch (Exception e) {
                String msg = e.getMessage();
                if (!isCancelled()) {
                    publishProgress(failed, msg);
                }
            }

            return null;
        }

        /**
         * values[0] is a progress code. For succeeded, the whole array is passed on, so the result
         * sits at values[1].
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            if (listener != null) {
                // The code arrives as a boxed Integer and is parsed back from its string form.
                int code = Integer.parseInt(values[0].toString());

                switch (code) {
                    case succeeded:
                        if (listener != null) {
                            listener.onSuccess(AsyncRequest.this.type, values);
                        }

                        break;
                    case failed:

                        String msg = null;
                        if (values[1] != null) {
                            msg = values[1].toString();
                        }

                        if (listener != null) {
                            listener.onRequestError(AsyncRequest.this.type, msg);
                        }

                        break;
                    case noNetwork:

                        if (listener != null) {
                            listener.onNoNetwork(AsyncRequest.this.type);
                        }

                        break;
                }
            }

            // Runs after every update, so busy is already false before onPostExecute. task stays
            // set until then.
            busy = false;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            if (task != null) {
                task.cancel(true);
                try {
                    task.finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            // Clearing both lets the next start create a new task.
            busy = false;
            task = null;
        }
    }

}
