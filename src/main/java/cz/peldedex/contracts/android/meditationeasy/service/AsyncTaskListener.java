/*
 * Callback for a finished background task, identified by its AsyncId, with optional string data.
 */
package cz.peldedex.contracts.android.meditationeasy.service;

import cz.peldedex.contracts.android.meditationeasy.model.AsyncId;

public interface AsyncTaskListener {
   void onFinished(AsyncId id, String data);
}
