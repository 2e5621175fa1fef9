/*
 * A Runnable whose run does nothing, posted by isArCoreSupported.
 */
package ibase.android.sunpharmashine.presentationController.fragments;

class NoOpRunnable implements Runnable{
    @Override
    public void run() {

    }
}
