package com.solneria.paraninewsongs;

import android.os.AsyncTask;

/**
 * Base of the track info lookups (stream page, file and asset metadata). Callers keep the task
 * only to execute or cancel it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, DownloadResult> {
}
