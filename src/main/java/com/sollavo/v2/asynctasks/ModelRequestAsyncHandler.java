/*
 * Parses a server JSON reply into a Model off the main thread and reports the outcome on the main
 * thread. doInBackground reads the string given to execute, requires status 0 and a non-empty data
 * object, and builds the model through the request. The _didFail flag carries the verdict from the
 * worker thread to onPostExecute. There the listener takes the new model before the response
 * handler hears of success, and the load state is set last, to FAILED or LOADED.
 */
package com.sollavo.v2.asynctasks;

import android.os.AsyncTask;

import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.Utils;

import org.json.JSONObject;

public class ModelRequestAsyncHandler extends AsyncTask<String, Integer, Model> {

    public interface RequestResultListener {
        Model getModel();

        void setNewModel(Model model);

        void loadStateChanged(ModelRequest.LoadState loadState);
    }

    private RequestResultListener listener;
    private ModelRequest _request;
    private ModelRequest.ResponseHandler _responseHandler;
    /**
     * Only handed to onFailure; parsing uses the string passed to execute, not this one.
     */
    private String _content;
    private boolean _didFail;

    public ModelRequestAsyncHandler(ModelRequest modelRequest, ModelRequest.ResponseHandler responseHandler, String responseContent, RequestResultListener listener) {
        super();

        _responseHandler = responseHandler;
        _request = modelRequest;
        _content = responseContent;
        this.listener = listener;
    }

    @Override
    protected Model doInBackground(String ... params) {
        // Starts as failed, so no arguments or an empty string count as a failure without further
        // checks.
        _didFail = true;

        Model outputModel = null;
        if (params.length > 0) {
            String content = params[0];

            if (content.length() > 0) {
                JSONObject response = null;

                try {
                    response = new JSONObject(content);

                    // check status: 0 is success
                    int status = response.getInt("status");

                    // A nonzero status and an empty data object both count as a refusal; a missing
                    // status or data key throws JSONException and ends in the catch instead.
                    if (status == 0 && responseDataLegal(response.getJSONObject("data"))) {
                        _didFail = false;
                        // A null from createModel still leaves _didFail false, so onPostExecute
                        // reports success and the listener receives null.
                        outputModel = _request.createModel(response.getJSONObject("data"));

                        // The optional dataHash is read as null when absent, and it is stored only
                        // when a model was built.
                        if (outputModel != null) {
                            // store the data hash
                            outputModel.dataHash = Utils.nullifyIfNull(response.optString("dataHash", null));
                        }
                    } else {
                        Logger.logE("ModelRequest: Server refused request");
                        _didFail = true;
                    }
                } catch (Exception e) {
                    // Any parse or model-building exception gives a failure with a null model.
                    _didFail = true;
                }
            }
        }

        return outputModel;
    }

    @Override
    protected void onPostExecute(Model outputModel) {
        super.onPostExecute(outputModel);

        // did we successfully parse a model from the reponse
        if (_didFail) {
            if (_responseHandler != null) {
                // On failure the handler gets null in place of a model, together with the raw
                // content from the constructor.
                _responseHandler.onFailure(_request, null, _content);
            }

            listener.loadStateChanged(ModelRequest.LoadState.FAILED);
            return;
        }

        // update our internal model
        listener.setNewModel(outputModel);

        // notify our response handler
        if (_responseHandler != null) {
            // getModel reads back what setNewModel just stored, so the listener must be updated
            // first.
            _responseHandler.onSuccess(_request, listener.getModel());
        }

        listener.loadStateChanged(ModelRequest.LoadState.LOADED);

    }

    /**
     * An object with no keys, {}, is rejected.
     */
    private boolean responseDataLegal(JSONObject data) {
        return data.length() > 0;
    }
}
