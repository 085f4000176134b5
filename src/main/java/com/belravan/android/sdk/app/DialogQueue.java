package com.belravan.android.sdk.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/*
    Shows queued dialogs one at a time. Each dialog is queued with a tag that names it.
*/
public class DialogQueue {

        /**
         * dialogQueue and tagQueue are parallel lists. Every add and remove touches both at the
         * same position, and dialogQueue is also the lock for all queue state.
         */
        private List<Dialog> dialogQueue;
        private List<String> tagQueue;
        private SessionActivity host;
        private Dialog currentDialog;
        private DialogShowTask currentTask;
        private String currentTag;

        private volatile boolean showing; // the dialog will be strictly on the UI thread,
        // but it could be read from elsewhere
        public long showDelay = 100;

        public DialogQueue(SessionActivity host){
            this.host = host;
            dialogQueue = new ArrayList<>(10);
            tagQueue = new ArrayList<>(10);
            showing = false;
            currentTask = null;
            currentDialog = null;
        }

        /**
         * Does nothing while a dialog is showing. The dismiss listener clears showing and calls
         * this again, so dialogs appear in queue order one at a time. A null dialog is dequeued
         * with its tag but shows nothing, and no further dialog is shown until the next enqueue.
         */
        private void showNext() {
            if (!showing) {
                synchronized(dialogQueue){
                    if (dialogQueue.size() > 0) {
                        currentDialog = dialogQueue.remove(0);
                        currentTag = tagQueue.remove(0);
                        if (null != currentDialog) {
                            currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    currentDialog = null;
                                    currentTag = null;
                                    showing = false;
                                    showNext();
                                }
                            });
                            showing = true;
                            // Runs on the thread pool so the delay does not wait behind other
                            // AsyncTasks on the serial executor.
                            currentTask = new DialogShowTask();
                            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentDialog);
                        }
                    }
                }
            }
        }

        /**
         * The tag is cleared even when nothing is dismissed. Dismissing fires the listener, which
         * shows the next queued dialog; a dialog still in its show delay is cancelled unshown.
         */
        public void dismissCurrent() {
            synchronized(dialogQueue) {
                if (currentTask!=null){
                    currentTask.cancel(true);
                } else if ((currentDialog != null) && (host != null) && !host.isFinishing()
                        && !host.isDestroyed()) {
                    currentDialog.dismiss();
                }
                currentTag = null;
            }
        }



        /**
         * Appends to the end and shows it at once if nothing is currently showing.
         */
        public void enqueue(Dialog d, String tag) {
            synchronized(dialogQueue) {
                dialogQueue.add(d);
                tagQueue.add(tag);
            }
            showNext();
        }
/**
 * Allows the dismissal of any remaining queued dialogs. NOTE it does not dismiss the currently
 * displayed dialog.
 */
      public void clearQueue() {
            synchronized(dialogQueue) {
                // Resetting showing lets the next enqueue show a dialog immediately, even while
                // one is still on screen.
                showing = false;
                dialogQueue.clear();
                tagQueue.clear();
            }
        }

        /**
         * Moves this dialog ahead of the others but does not interrupt the one already showing.
         */
        public void enqueueFirst(Dialog d, String tag) {
            synchronized(dialogQueue) {
                dialogQueue.add(0,d);
                tagQueue.add(0,tag);
            }
            showNext();
        }

        public String getCurrentTag() {
            String result = null;
            synchronized(dialogQueue) {
                result = currentTag;
            }
            return result;
        }

        private class DialogShowTask extends AsyncTask<Dialog, Void, Integer> {

            private Dialog dialog;

            @Override
            protected Integer doInBackground(Dialog... dialogs) {
                // sleep a bit to see if any other dialogs will be put on the queue...
                try {
                    // Waits showDelay ms, 100 by default, before showing.
                    Thread.sleep(showDelay);
                } catch (InterruptedException e) {
                    // don't care. Exception will only be thrown if the task is cancelled
                }
                // nothing more to do here - delegate actual showing of dialog
                dialog = dialogs[0];
                return null;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // executes on UI thread after the "doInBackground()" method returns
                currentTask = null;
                if ( host.isInteractive()) {
                    synchronized(dialogQueue) {
                        dialog.show();
                    }
                } else {
                    clearQueue();
                }
            }
        }
}
