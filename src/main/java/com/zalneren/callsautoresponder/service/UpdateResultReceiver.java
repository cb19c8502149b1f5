package com.zalneren.callsautoresponder.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class UpdateResultReceiver<T> extends ResultReceiver {
    private UpdateCallback<T> listener;

    public UpdateResultReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        UpdateCallback<T> listener = this.listener;
        if (listener != null) {
            if (resultCode == UpdateService.UPDATE_SUCCESS_RESULT) {
                listener.onResult(resultData.getBoolean("result_param"));
            } else {
                listener.onError();
            }
        }
    }

    public void setListener(UpdateCallback<T> listener) {
        this.listener = listener;
    }

    public interface UpdateCallback<T> {
        void onResult(Boolean result);

        void onError();
    }
}
