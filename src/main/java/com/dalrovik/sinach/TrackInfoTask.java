package com.dalrovik.sinach;

import android.os.AsyncTask;

// Base of the background tasks that look up a track's info
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
